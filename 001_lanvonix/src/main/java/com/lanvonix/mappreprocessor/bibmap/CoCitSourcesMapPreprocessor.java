/*
 * Prepares co-citation analysis of cited sources. Each unique source found in cited references
 * becomes an item, and each citing document's reference sources form one row of occurrenceMatrix.
 * Only occurrence counts and labels are filled, while the citation and year arrays stay at zero.
 * CoOccurrenceMapPreprocessor, constructed with the fractional counting flag, is left to use the
 * rows.
 */
package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.mappreprocessor.Thesaurus;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A pre-processor for the co-citation of sources.
 */
public class CoCitSourcesMapPreprocessor extends CoOccurrenceMapPreprocessor
{
    private Thesaurus thesaurus;


    /**
     * Creates a pre-processor for the co-citations of sources.
     *
     * @param documents             the documents
     * @param fractionalCounting    the fractional counting option
     * @param thesaurus             the thesaurus file
     */
    public CoCitSourcesMapPreprocessor(Documents documents, boolean fractionalCounting, Thesaurus thesaurus)
    {
        super(documents, fractionalCounting);
        this.thesaurus = thesaurus;
    }


    @Override
    public void performAnalysis()
    {
        // Ids are positions in this list, which must be sorted and contain every source looked up
        // for Collections.binarySearch to give valid ids.
        ArrayList<String> sources = documents.getUniqueCitedReferenceSources(thesaurus);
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
        occurrenceMatrix = new ArrayList[documents.getNDocuments()];
        for (int i=0; i < documents.getNDocuments(); i++)
        {
            ArrayList<Reference> citedReferences = documents.getDocument(i).references;
            // Row i collects the source ids of document i's references.
            occurrenceMatrix[i] = new ArrayList<Integer>(citedReferences.size());
            for (int j=0; j < citedReferences.size(); j++)
            {
                String source = citedReferences.get(j).source;
                // References without a source add nothing.
                if (source != null)
                {
                    int id = Collections.binarySearch(sources,source);
                    // Not deduplicated: a document citing two works from one source adds 2 to that
                    // source and lists its id twice in the row.
                    nOccurrences[id]++;
                    occurrenceMatrix[i].add(id);
                }
            }
        }
        for (int i=0; i < nItems; i++)
        {
            labels[i] = sources.get(i);
        }
    }
}
