/*
 * Prepares co-authorship analysis between organizations. Each unique organization becomes an item,
 * and each document's distinct organization ids become one row of occurrenceMatrix.
 * Per-organization occurrences, citations, normalised citations and mean publication year are
 * accumulated in the same loop, counting each document once per organization. The rows are left
 * for CoOccurrenceMapPreprocessor, constructed with the fractional counting flag.
 */
package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.mappreprocessor.Thesaurus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

/**
 * A pre-processor for co-authorship between organizations.
 */
public class CoAuthorshipOrganizationsMapPreprocessor extends CoOccurrenceMapPreprocessor
{
    private Thesaurus thesaurus;


    /**
     * Creates a pre-processor for co-authorship between organizations.
     *
     * @param documents             the documents
     * @param fractionalCounting    the fractional counting option
     * @param thesaurus             the thesaurus file
     */
    public CoAuthorshipOrganizationsMapPreprocessor(Documents documents, boolean fractionalCounting, Thesaurus thesaurus)
    {
        super(documents, fractionalCounting);
        this.thesaurus = thesaurus;
    }
    
    
    @Override
    public void performAnalysis()
    {
        TreeMap<Integer,Double> avgNCitationsPerYear = documents.getAvgNCitationsPerYear();
        // Ids are positions in this list, which must be sorted in natural String order and contain
        // every organization looked up for Collections.binarySearch to return valid ids.
        ArrayList<String> organizations = documents.getUniqueOrganizations(thesaurus);
        nItems = organizations.size();
        nItemsRemoved = 0;
        removed = new boolean[nItems];
        nOccurrences = new int[nItems];
        nCitations = new int[nItems];
        normNCitations = new double[nItems];
        avgPublicationYear = new double[nItems];
        labels = new String[nItems];
        descriptions = null;
        URLs = null;
        // Row i holds the organization ids of document i, so its length is the document count, not
        // nItems.
        occurrenceMatrix = new ArrayList[documents.getNDocuments()];
        for (int i=0; i < documents.getNDocuments(); i++)
        {
            ArrayList<String> documentOrganizations = documents.getDocument(i).organizations;
            ArrayList<Integer> ids = new ArrayList<Integer>(documentOrganizations.size());
            for (int j=0; j < documentOrganizations.size(); j++)
            {
                String organization = documentOrganizations.get(j);
                if (organization != null)
                {
                    int id = Collections.binarySearch(organizations,organization);
                    // Repeated organizations within one document are counted once and stored once.
                    if (!ids.contains(id))
                    {
                        // Update the statistics.
                        nOccurrences[id]++;
                        nCitations[id] += documents.getDocument(i).nCitations;
                        double avgNCitations = (double)(avgNCitationsPerYear.get(documents.getDocument(i).year));
                        // Example: 9 citations in a year averaging 3.0 adds 3.0. A year average of
                        // 0 adds 1.0 instead of dividing by zero.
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
            // Converts the year sum into a mean; organizations with no occurrences stay at 0.
            avgPublicationYear[i] /= (double)((nOccurrences[i] != 0) ? nOccurrences[i]:1);
            labels[i] = organizations.get(i);
        }
    }
}
