/*
 * Builds citation links between the items of documents, such as authors or countries, and per-item
 * statistics. A subclass supplies the sorted list of unique items and each document's items. A
 * reference is resolved to a document of the set by DOI first, then by match key. The row of a
 * cited item lists the id of each citing item, once for every citing document and cited document
 * pair. performAnalysis fills the arrays that the getters and removal methods of
 * BibliographicMapPreprocessor read.
 */
package com.lanvonix.mappreprocessor.bibmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;

/**
 * A pre-processor for citations between the authors or the countries of documents, the items.
 */
public abstract class CitItemsMapPreprocessor extends CitationMapPreprocessor
{
    /**
     * The items that are left out, sorted for the Arrays.binarySearch below.
     */
    protected String[] excludedItems;


    /**
     * Creates a pre-processor for citations between items.
     *
     * @param documents  the documents
     * @param excludedItems  the items that are left out
     */
    public CitItemsMapPreprocessor(Documents documents, String[] excludedItems)
    {
        super(documents);
        // The copy is sorted so the caller's array keeps its order; Arrays.binarySearch below
        // needs sorted input.
        this.excludedItems = excludedItems.clone();
        Arrays.sort(this.excludedItems);
    }


    /**
     * Returns the items of all documents, sorted and each once.
     */
    protected abstract ArrayList<String> getUniqueItems();


    /**
     * Returns the items of a document.
     */
    protected abstract ArrayList<String> getItems(Document document);


    /**
     * Builds per-item statistics and, for each reference that resolves to a document in the set,
     * records the citing items against the cited ones. Excluded items are left out.
     */
    @Override
    public void performAnalysis()
    {
        TreeMap<Integer,Double> avgNCitationsPerYear = documents.getAvgNCitationsPerYear();

        // The two maps send a DOI or a match key to the first document holding it. Later documents
        // with the same key are not stored, so a reference always resolves to the earliest one.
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

        ArrayList<String> items = getUniqueItems();
        nItems = items.size();
        nItemsRemoved = 0;
        removed = new boolean[nItems];
        nOccurrences = new int[nItems];
        nCitations = new int[nItems];
        normNCitations = new double[nItems];
        avgPublicationYear = new double[nItems];
        labels = new String[nItems];
        descriptions = null;
        URLs = null;
        // One row per item, holding the ids of the items that cite it.
        occurrenceMatrix = new ArrayList[nItems];
        for (int i=0; i < nItems; i++)
            occurrenceMatrix[i] = new ArrayList<Integer>();
        for (int i=0; i < documents.getNDocuments(); i++)
        {
            Document citingDocument = documents.getDocument(i);
            ArrayList<String> citingItems = getItems(citingDocument);
            ArrayList<Integer> citingItemIds = new ArrayList<Integer>(citingItems.size());
            for (int j=0; j < citingItems.size(); j++)
            {
                String citingItem = citingItems.get(j);
                // Null and excluded items are skipped; any other item has to be in the sorted
                // list, as its id is its position there.
                if (citingItem != null && Arrays.binarySearch(excludedItems,citingItem) < 0)
                {
                    int citingItemId = Collections.binarySearch(items,citingItem);
                    // An item listed twice in one document is counted once for that document.
                    if (!citingItemIds.contains(citingItemId))
                    {
                        nOccurrences[citingItemId]++;
                        nCitations[citingItemId] += citingDocument.nCitations;
                        double avgNCitations = (double)(avgNCitationsPerYear.get(citingDocument.year));
                        // For example, a document with 6 citations in a year averaging 4 adds 1.5;
                        // a year averaging 0 adds 1.
                        normNCitations[citingItemId] += (avgNCitations != 0) ? ((double)(citingDocument.nCitations)/avgNCitations) : 1.0;
                        avgPublicationYear[citingItemId] += (double)(citingDocument.year);
                        citingItemIds.add(citingItemId);
                    }
                }
            }
            // A document with no items cannot cite on behalf of any item, so its references are
            // not looked at.
            if (!citingItems.isEmpty())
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
                    // The match key is tried only when the reference has no DOI or its DOI matches
                    // no document of the set.
                    if (citedDocumentId == null && citedReference.matchKey != null)
                    {
                        citedDocumentId = documentMatchKey.get(citedReference.matchKey);
                    }
                    if (citedDocumentId != null)
                    {
                        ArrayList<String> citedItems = getItems(documents.getDocument(citedDocumentId));
                        ArrayList<Integer> citedItemIds = new ArrayList<Integer>(citedItems.size());
                        for (int k=0; k < citedItems.size(); k++)
                        {
                            String citedItem = citedItems.get(k);
                            if (citedItem != null && Arrays.binarySearch(excludedItems,citedItem) < 0)
                            {
                                int citedItemId = Collections.binarySearch(items,citedItem);
                                // Cited items are deduplicated in the same way, so each pair below
                                // appears once per reference.
                                if (!citedItemIds.contains(citedItemId))
                                    citedItemIds.add(citedItemId);
                            }
                        }
                        // For example, two citing authors and three cited authors add six entries.
                        // A document citing work of its own items puts an item's own id in its
                        // row.
                        for (int k=0; k < citingItemIds.size(); k++)
                            for (int l=0; l < citedItemIds.size(); l++)
                            {
                                occurrenceMatrix[citedItemIds.get(l)].add(citingItemIds.get(k));
                            }
                    }
                }
            }
        }
        for (int i=0; i < nItems; i++)
        {
            // The sum of years becomes the mean; an item with no counted documents keeps 0 through
            // the divisor of 1.
            avgPublicationYear[i] /= (double)((nOccurrences[i] != 0) ? nOccurrences[i]:1);
            labels[i] = items.get(i);
        }
    }
}
