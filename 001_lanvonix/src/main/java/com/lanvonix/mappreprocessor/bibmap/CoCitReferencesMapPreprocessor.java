/*
 * Prepares co-citation analysis of whole cited reference strings. Each unique reference string
 * becomes an item, and each citing document's references, looked up by string, form one row of
 * occurrenceMatrix. Only occurrence counts and labels are filled; the citation and year arrays
 * keep their zeros. The rows are left for CoOccurrenceMapPreprocessor, which was given the
 * fractional counting flag.
 */
package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.mappreprocessor.Thesaurus;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A pre-processor for the co-citation of cited references (i.e. whole reference strings).
 */
public class CoCitReferencesMapPreprocessor extends CoOccurrenceMapPreprocessor
{
    private Thesaurus thesaurus;


    /**
     * Creates a pre-processor for the co-citations of cited references.
     *
     * @param documents             the documents
     * @param fractionalCounting    the fractional counting option
     * @param thesaurus             the thesaurus file
     */
    public CoCitReferencesMapPreprocessor(Documents documents, boolean fractionalCounting, Thesaurus thesaurus)
    {
        super(documents, fractionalCounting);
        this.thesaurus = thesaurus;
    }
    
    
    @Override
    public void performAnalysis()
    {
        // Item ids are positions in this list, which must be sorted and contain every reference
        // string looked up for Collections.binarySearch to return valid ids.
        ArrayList<String> citedReferences = documents.getUniqueCitedReferences(thesaurus);
        nItems = citedReferences.size();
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
            ArrayList<Reference> documentReferences = documents.getDocument(i).references;
            // One row per citing document, sized for its reference count.
            occurrenceMatrix[i] = new ArrayList<Integer>(documentReferences.size());
            for (int j=0; j < documentReferences.size(); j++)
            {
                String citedReference = documentReferences.get(j).referenceString;
                // References without a reference string are skipped entirely.
                if (citedReference != null)
                {
                    int id = Collections.binarySearch(citedReferences,citedReference);
                    // Not deduplicated: the same string cited twice by one document counts 2 and
                    // appears twice in the row.
                    nOccurrences[id]++;
                    occurrenceMatrix[i].add(id);
                }
            }
        }
        for (int i=0; i < nItems; i++)
        {
            // Label i is the reference string for item id i.
            labels[i] = citedReferences.get(i);
        }
    }
}
