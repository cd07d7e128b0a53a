/*
 * Prepares co-citation analysis of cited authors. Each unique author named in the documents' cited
 * references, apart from anonymous strings, becomes an item. For each citing document, the ids of
 * all authors across all of its references form one row of occurrenceMatrix. Only occurrence
 * counts and labels are filled; citation totals, normalised citations and average years keep their
 * initial zeros.
 */
package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.mappreprocessor.Thesaurus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * A pre-processor for the co-citation of cited authors.
 */
public class CoCitAuthorsMapPreprocessor extends CoOccurrenceMapPreprocessor
{
    private Thesaurus thesaurus;
    /**
     * Sorted private copy, so Arrays.binarySearch can test names.
     */
    private String[] anonymousAuthorStrings;


    /**
     * Creates a pre-processor for the co-citations of cited authors.
     *
     * @param documents             the documents
     * @param fractionalCounting    the fractional counting option
     * @param thesaurus             the thesaurus file
     * @param anonymousAuthorStrings  the strings that represent anonymous authors
     */
    public CoCitAuthorsMapPreprocessor(Documents documents, boolean fractionalCounting, Thesaurus thesaurus, String[] anonymousAuthorStrings)
    {
        super(documents, fractionalCounting);
        this.thesaurus = thesaurus;
        this.anonymousAuthorStrings = anonymousAuthorStrings.clone();
        Arrays.sort(this.anonymousAuthorStrings);
    }


    @Override
    public void performAnalysis()
    {
        // Item ids are positions in this list, which must be sorted and hold every non-anonymous
        // cited author for Collections.binarySearch to return valid ids.
        ArrayList<String> authors = documents.getUniqueCitedReferenceAuthors(thesaurus,anonymousAuthorStrings);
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
        occurrenceMatrix = new ArrayList[documents.getNDocuments()];
        for (int i=0; i < documents.getNDocuments(); i++)
        {
            ArrayList<Reference> citedReferences = documents.getDocument(i).references;
            // Row i gathers author ids from every reference of document i.
            occurrenceMatrix[i] = new ArrayList<Integer>(citedReferences.size());
            for (int j=0; j < citedReferences.size(); j++)
            {
                ArrayList<String> citedReferenceAuthors = citedReferences.get(j).authors;
                for (int k=0; k < citedReferenceAuthors.size(); k++)
                {
                    String author = citedReferenceAuthors.get(k);
                    if (author != null)
                        if (Arrays.binarySearch(anonymousAuthorStrings,author) < 0)
                        {
                            // No deduplication: an author named in three references of one
                            // document adds 3 to nOccurrences and appears three times in that row.
                            int id = Collections.binarySearch(authors,author);
                            nOccurrences[id]++;
                            occurrenceMatrix[i].add(id);
                        }
                }
            }
        }
        // Only labels are set after the loop, since there is no year sum to average.
        for (int i=0; i < nItems; i++)
        {
            labels[i] = authors.get(i);
        }
    }
}
