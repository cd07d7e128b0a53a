/*
 * Prepares co-authorship analysis between countries. Each unique country becomes an item, and each
 * document contributes one row of occurrenceMatrix holding its distinct country ids. Occurrence
 * counts, citation totals, normalised citations and mean publication years are accumulated in the
 * same pass, once per document and country. The rows are left for CoOccurrenceMapPreprocessor,
 * which was given the fractional counting flag.
 */
package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.mappreprocessor.Thesaurus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

/**
 * A pre-processor for country co-authorship.
 */
public class CoAuthorshipCountriesMapPreprocessor extends CoOccurrenceMapPreprocessor
{
    private Thesaurus thesaurus;


    /**
     * Creates a pre-processor for country co-authorship.
     *
     * @param documents             the documents
     * @param fractionalCounting    the fractional counting option
     * @param thesaurus             the thesaurus file
     */
    public CoAuthorshipCountriesMapPreprocessor(Documents documents, boolean fractionalCounting, Thesaurus thesaurus)
    {
        super(documents, fractionalCounting);
        this.thesaurus = thesaurus;
    }


    @Override
    public void performAnalysis()
    {
        TreeMap<Integer,Double> avgNCitationsPerYear = documents.getAvgNCitationsPerYear();
        // Country ids are positions in this list, which must be sorted and contain every country
        // looked up for Collections.binarySearch to return valid ids.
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
        // One row per document rather than per item.
        occurrenceMatrix = new ArrayList[documents.getNDocuments()];
        for (int i=0; i < documents.getNDocuments(); i++)
        {
            ArrayList<String> documentCountries = documents.getDocument(i).countries;
            ArrayList<Integer> ids = new ArrayList<Integer>(documentCountries.size());
            for (int j=0; j < documentCountries.size(); j++)
            {
                String country = documentCountries.get(j);
                if (country != null)
                {
                    int id = Collections.binarySearch(countries,country);
                    // Deduplication keeps a country listed several times on one document to a
                    // single count and a single row entry.
                    if (!ids.contains(id))
                    {
                        // Update the statistics.
                        nOccurrences[id]++;
                        nCitations[id] += documents.getDocument(i).nCitations;
                        double avgNCitations = (double)(avgNCitationsPerYear.get(documents.getDocument(i).year));
                        // Adds citations divided by the year's average, or 1.0 when that average
                        // is 0.
                        normNCitations[id] += (avgNCitations != 0) ? ((double)(documents.getDocument(i).nCitations)/avgNCitations) : 1.0;
                        avgPublicationYear[id] += (double)(documents.getDocument(i).year);
                        ids.add(id);
                    }
                }
            }
            occurrenceMatrix[i] = ids;
        }
        for (int i=0; i < nItems; i++)
        {
            // Mean year; countries without occurrences keep 0 because the divisor is forced to 1.
            avgPublicationYear[i] /= (double)((nOccurrences[i] != 0) ? nOccurrences[i]:1);
            labels[i] = countries.get(i);
        }
    }
}
