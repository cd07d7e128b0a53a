/*
 * Prepares co-authorship analysis between authors. Each unique author name, apart from strings
 * standing for anonymous authors, becomes an item. Each document's distinct author ids form one
 * row of occurrenceMatrix, and the per-author statistics are gathered in the same pass, counting a
 * document once per author. The rows are left for CoOccurrenceMapPreprocessor, which receives the
 * fractional counting flag through the constructor.
 */
package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.mappreprocessor.Thesaurus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;

/**
 * A pre-processor for co-authorship between authors.
 */
public class CoAuthorshipAuthorsMapPreprocessor extends CoOccurrenceMapPreprocessor
{
    private Thesaurus thesaurus;
    /**
     * Kept sorted so that Arrays.binarySearch can test whether a name is anonymous.
     */
    private String[] anonymousAuthorStrings;


    /**
     * Creates a pre-processor for co-authorship between authors.
     *
     * @param documents             the documents
     * @param fractionalCounting    the fractional counting option
     * @param thesaurus             the thesaurus file
     * @param anonymousAuthorStrings  the strings that represent anonymous authors
     */
    public CoAuthorshipAuthorsMapPreprocessor(Documents documents, boolean fractionalCounting, Thesaurus thesaurus, String[] anonymousAuthorStrings)
    {
        super(documents, fractionalCounting);
        this.thesaurus = thesaurus;
        // Cloned before sorting so the caller's array keeps its own order and later changes to it
        // have no effect here.
        this.anonymousAuthorStrings = anonymousAuthorStrings.clone();
        Arrays.sort(this.anonymousAuthorStrings);
    }


    @Override
    public void performAnalysis()
    {
        TreeMap<Integer,Double> avgNCitationsPerYear = documents.getAvgNCitationsPerYear();
        // Item ids are positions in this list. It must be sorted in natural order and contain
        // every non-anonymous author found below for Collections.binarySearch to yield valid ids.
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
        // Rows are per document, unlike the citation variants; row i holds the distinct author ids
        // of document i.
        occurrenceMatrix = new ArrayList[documents.getNDocuments()];
        for (int i=0; i < documents.getNDocuments(); i++)
        {
            ArrayList<String> documentAuthors = documents.getDocument(i).authors;
            ArrayList<Integer> ids = new ArrayList<Integer>(documentAuthors.size());
            for (int j=0; j < documentAuthors.size(); j++)
            {
                String author = documentAuthors.get(j);
                if (author != null)
                    if (Arrays.binarySearch(anonymousAuthorStrings,author) < 0)
                    {
                        int id = Collections.binarySearch(authors,author);
                        // An author listed twice on one document is counted once and appears once
                        // in the row.
                        if (!ids.contains(id))
                        {
                            // Update the statistics.
                            nOccurrences[id]++;
                            nCitations[id] += documents.getDocument(i).nCitations;
                            double avgNCitations = (double)(avgNCitationsPerYear.get(documents.getDocument(i).year));
                            // Example: 4 citations in a year averaging 2.0 adds 2.0; a year
                            // average of 0 adds 1.0 instead.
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
            // Turns the year sum into a mean, leaving 0 for authors with no occurrences because
            // the divisor becomes 1.
            avgPublicationYear[i] /= (double)((nOccurrences[i] != 0) ? nOccurrences[i]:1);
            labels[i] = authors.get(i);
        }
    }
}
