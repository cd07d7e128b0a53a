package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.mappreprocessor.Thesaurus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;

/**
 * A pre-processor for citations between authors.
 */
public class CitAuthorsMapPreprocessor extends CitationMapPreprocessor
{
    private Thesaurus thesaurus;
    private String[] anonymousAuthorStrings;


    /**
     * Creates a pre-processor for citations between authors.
     *
     * @param documents  the documents
     * @param thesaurus  the thesaurus file
     * @param anonymousAuthorStrings  the strings that represent anonymous authors
     */
    public CitAuthorsMapPreprocessor(Documents documents, Thesaurus thesaurus, String[] anonymousAuthorStrings)
    {
        super(documents);
        this.thesaurus = thesaurus;
        // Sorted copy for the Arrays.binarySearch below.
        this.anonymousAuthorStrings = anonymousAuthorStrings.clone();
        Arrays.sort(this.anonymousAuthorStrings);
    }


    /**
     * Builds per-author statistics and, for each reference that resolves to a document in the
     * set, records the citing authors against the cited ones. Anonymous authors are left out.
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

        ArrayList<String> authors = documents.getUniqueAuthors(thesaurus,anonymousAuthorStrings);
        nItems = authors.size();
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
            ArrayList<String> citingAuthors = citingDocument.authors;
            ArrayList<Integer> citingAuthorIds = new ArrayList<Integer>(citingAuthors.size());
            for (int j=0; j < citingAuthors.size(); j++)
            {
                String citingAuthor = citingAuthors.get(j);
                if (citingAuthor != null && Arrays.binarySearch(anonymousAuthorStrings,citingAuthor) < 0)
                {
                    int citingAuthorId = Collections.binarySearch(authors,citingAuthor);
                    if (!citingAuthorIds.contains(citingAuthorId))
                    {
                        nOccurrences[citingAuthorId]++;
                        nCitations[citingAuthorId] += citingDocument.nCitations;
                        double avgNCitations = (double)(avgNCitationsPerYear.get(citingDocument.year));
                        normNCitations[citingAuthorId] += (avgNCitations != 0) ? ((double)(citingDocument.nCitations)/avgNCitations) : 1.0;
                        avgPublicationYear[citingAuthorId] += (double)(citingDocument.year);
                        citingAuthorIds.add(citingAuthorId);
                    }
                }
            }
            if (!citingAuthors.isEmpty())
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
                        ArrayList<String> citedAuthors = documents.getDocument(citedDocumentId).authors;
                        ArrayList<Integer> citedAuthorIds = new ArrayList<Integer>(citedAuthors.size());
                        for (int k=0; k < citedAuthors.size(); k++)
                        {
                            String citedAuthor = citedAuthors.get(k);
                            if (citedAuthor != null && Arrays.binarySearch(anonymousAuthorStrings,citedAuthor) < 0)
                            {
                                int citedAuthorId = Collections.binarySearch(authors,citedAuthor);
                                if (!citedAuthorIds.contains(citedAuthorId))
                                    citedAuthorIds.add(citedAuthorId);
                            }
                        }
                        for (int k=0; k < citingAuthorIds.size(); k++)
                            for (int l=0; l < citedAuthorIds.size(); l++)
                            {
                                occurrenceMatrix[citedAuthorIds.get(l)].add(citingAuthorIds.get(k));
                            }                        
                    }     
                }
            }
        }
        for (int i=0; i < nItems; i++)
        {
            avgPublicationYear[i] /= (double)((nOccurrences[i] != 0) ? nOccurrences[i]:1);
            labels[i] = authors.get(i);
        }
    }
}
