/*
 * Builds a citation network between sources, where each document has at most one source. Each
 * unique source becomes an item, and each reference from a document with a source to a matched
 * document with a source adds the citing source to the cited source's list. References resolve to
 * documents by DOI first and by match key second, through first-occurrence maps built before the
 * main pass. Statistics and links are both gated on the citing document having a source, and
 * CitationMapPreprocessor later reads the lists filled here.
 */
package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.mappreprocessor.Thesaurus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

/**
 * A pre-processor for citations between sources.
 */
public class CitSourcesMapPreprocessor extends CitationMapPreprocessor
{
    /**
     * Handed to documents.getUniqueSources when the item list is built.
     */
    private Thesaurus thesaurus;


    /**
     * Creates a pre-processor for citations between sources.
     *
     * @param documents  the documents
     * @param thesaurus  the thesaurus file
     */
    public CitSourcesMapPreprocessor(Documents documents, Thesaurus thesaurus)
    {
        super(documents);
        this.thesaurus = thesaurus;
    }


    @Override
    public void performAnalysis()
    {
        TreeMap<Integer,Double> avgNCitationsPerYear = documents.getAvgNCitationsPerYear();

        // Map each DOI and match key to the id of the first document that has it.
        TreeMap<String,Integer> documentDOI = new TreeMap<String,Integer>();
        TreeMap<String,Integer> documentMatchKey = new TreeMap<String,Integer>();
        for (int i=0; i < documents.getNDocuments(); i++)
        {
            Document document = documents.getDocument(i);
            // The first document with a given DOI or match key wins, so references resolve to the
            // lowest matching index.
            if (document.doi != null)
                if (documentDOI.get(document.doi) == null)
                    documentDOI.put(document.doi, i);
            if (document.matchKey != null)
                if (documentMatchKey.get(document.matchKey) == null)
                    documentMatchKey.put(document.matchKey, i);
        }

        // Item ids are positions in this list, so it must be sorted in natural String order and
        // contain every source looked up for Collections.binarySearch to return a valid id.
        ArrayList<String> sources = documents.getUniqueSources(thesaurus);
        nItems = sources.size();
        nItemsRemoved = 0;
        removed = new boolean[nItems];
        nOccurrences = new int[nItems];
        nCitations = new int[nItems];
        normNCitations = new double[nItems];
        avgPublicationYear = new double[nItems];
        labels = new String[nItems];
        descriptions = null;
        URLs = null;
        // Indexed by cited source id. A source cited through several references gets repeated
        // entries, and a source citing itself adds its own id, which the base class skips.
        occurrenceMatrix = new ArrayList[nItems];
        for (int i=0; i < nItems; i++)
            occurrenceMatrix[i] = new ArrayList<Integer>();
        for (int i=0; i < documents.getNDocuments(); i++)
        {
            Document citingDocument = documents.getDocument(i);
            String citingSource = citingDocument.source;
            // A document without a source adds no statistics and no links, even when its
            // references resolve.
            if (citingSource != null)
            {
                int citingSourceId = Collections.binarySearch(sources,citingSource);
                // Update the statistics.
                nOccurrences[citingSourceId]++;
                nCitations[citingSourceId] += citingDocument.nCitations;
                double avgNCitations = (double)(avgNCitationsPerYear.get(citingDocument.year));
                // Adds the document's citations divided by its year's average, or 1.0 when that
                // average is 0.
                normNCitations[citingSourceId] += (avgNCitations != 0) ? ((double)(citingDocument.nCitations)/avgNCitations) : 1.0;
                avgPublicationYear[citingSourceId] += (double)(citingDocument.year);
                ArrayList<Reference> citedReferences = citingDocument.references;
                for (int j=0; j < citedReferences.size(); j++)
                {
                    Reference citedReference = citedReferences.get(j);
                    // Get the id of the cited document.
                    Integer citedDocumentId = null;
                    if (citedReference.doi != null)
                    {
                        citedDocumentId = documentDOI.get(citedReference.doi);
                    }
                    // Match key lookup only runs when the DOI is absent or matched nothing.
                    if (citedDocumentId == null && citedReference.matchKey != null)
                    {
                        citedDocumentId = documentMatchKey.get(citedReference.matchKey);
                    }
                    if (citedDocumentId != null)
                    {
                        String citedSource = documents.getDocument(citedDocumentId).source;
                        // A matched document without a source produces no entry.
                        if (citedSource != null)
                        {
                            int citedSourceId = Collections.binarySearch(sources,citedSource);
                            occurrenceMatrix[citedSourceId].add(citingSourceId);
                        }
                    }     
                }
            }
        }
        for (int i=0; i < nItems; i++)
        {
            // Turns the year sum into a mean; the divisor is 1 for sources with no occurrences,
            // which leaves them at 0.
            avgPublicationYear[i] /= (double)((nOccurrences[i] != 0) ? nOccurrences[i]:1);
            labels[i] = sources.get(i);
        }
    }
}
