package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.mappreprocessor.Thesaurus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

/**
 * A pre-processor for citations between countries.
 */
public class CitCountriesMapPreprocessor extends CitationMapPreprocessor
{
    private Thesaurus thesaurus;


    /**
     * Creates a pre-processor for citations between countries.
     *
     * @param documents  the documents
     * @param thesaurus  the thesaurus file
     */
    public CitCountriesMapPreprocessor(Documents documents, Thesaurus thesaurus)
    {
        super(documents);
        this.thesaurus = thesaurus;
    }


    /**
     * Builds per-country statistics and, for each reference that resolves to a document in
     * the set, records the citing countries against the cited ones.
     */
    @Override
    public void performAnalysis()
    {
        TreeMap<Integer,Double> avgNCitationsPerYear = documents.getAvgNCitationsPerYear();

        TreeMap<String,Integer> documentDOI = new TreeMap<String,Integer>();
        TreeMap<String,Integer> documentMatchKey = new TreeMap<String,Integer>();
        for (int i=0; i < documents.getNDocuments(); i++)
        {
            Document document = documents.getDocument(i);
            if (document.doi != null)
                if (documentDOI.get(document.doi) == null)
                    documentDOI.put(document.doi, i);
            if (document.matchKey != null)
                if (documentMatchKey.get(document.matchKey) == null)
                    documentMatchKey.put(document.matchKey, i);
        }

        ArrayList<String> countries = documents.getUniqueCountries(thesaurus);
        nItems = countries.size();
        nItemsRemoved = 0;
        removed = new boolean[nItems];
        nOccurrences = new int[nItems];
        nCitations = new int[nItems];
        normNCitations = new double[nItems];
        avgPublicationYear = new double[nItems];
        labels = new String[nItems];
        descriptions = null;
        URLs = null;
        occurrenceMatrix = new ArrayList[nItems];
        for (int i=0; i < nItems; i++)
            occurrenceMatrix[i] = new ArrayList<Integer>();
        for (int i=0; i < documents.getNDocuments(); i++)
        {
            Document citingDocument = documents.getDocument(i);
            ArrayList<String> citingCountries = citingDocument.countries;
            ArrayList<Integer> citingCountryIds = new ArrayList<Integer>(citingCountries.size());
            for (int j=0; j < citingCountries.size(); j++)
            {
                String citingCountry = citingCountries.get(j);
                if (citingCountry != null)
                {
                    int citingCountryId = Collections.binarySearch(countries,citingCountry);
                    if (!citingCountryIds.contains(citingCountryId))
                    {
                        nOccurrences[citingCountryId]++;
                        nCitations[citingCountryId] += citingDocument.nCitations;
                        double avgNCitations = (double)(avgNCitationsPerYear.get(citingDocument.year));
                        normNCitations[citingCountryId] += (avgNCitations != 0) ? ((double)(citingDocument.nCitations)/avgNCitations) : 1.0;
                        avgPublicationYear[citingCountryId] += (double)(citingDocument.year);
                        citingCountryIds.add(citingCountryId);
                    }
                }
            }
            if (!citingCountries.isEmpty())
            {
                ArrayList<Reference> citedReferences = citingDocument.references;
                for (int j=0; j < citedReferences.size(); j++)
                {
                    Reference citedReference = citedReferences.get(j);
                    Integer citedDocumentId = null;
                    if (citedReference.doi != null)
                    {
                        citedDocumentId = documentDOI.get(citedReference.doi);
                    }
                    if (citedDocumentId == null && citedReference.matchKey != null)
                    {
                        citedDocumentId = documentMatchKey.get(citedReference.matchKey);
                    }
                    if (citedDocumentId != null)
                    {
                        ArrayList<String> citedCountries = documents.getDocument(citedDocumentId).countries;
                        ArrayList<Integer> citedCountryIds = new ArrayList<Integer>(citedCountries.size());
                        for (int k=0; k < citedCountries.size(); k++)
                        {
                            String citedCountry = citedCountries.get(k);
                            if (citedCountry != null)
                            {
                                int citedCountryId = Collections.binarySearch(countries,citedCountry);
                                if (!citedCountryIds.contains(citedCountryId))
                                    citedCountryIds.add(citedCountryId);
                            }
                        }
                        for (int k=0; k < citingCountryIds.size(); k++)
                            for (int l=0; l < citedCountryIds.size(); l++)
                            {
                                occurrenceMatrix[citedCountryIds.get(l)].add(citingCountryIds.get(k));
                            }                        
                    }     
                }
            }
        }
        for (int i=0; i < nItems; i++)
        {
            avgPublicationYear[i] /= (double)((nOccurrences[i] != 0) ? nOccurrences[i]:1);
            labels[i] = countries.get(i);
        }
    }
}
