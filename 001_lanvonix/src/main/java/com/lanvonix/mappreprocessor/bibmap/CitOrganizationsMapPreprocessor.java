/*
 * Builds a citation network between organizations. Each unique organization becomes an item, and a
 * link is recorded whenever a document listing one organization cites, through a matched
 * reference, a document listing another. References are resolved to documents by DOI first and by
 * match key second, using lookup maps built from the document set before the main pass. The same
 * pass fills the per-item statistics and the occurrence lists that
 * CitationMapPreprocessor.getNetwork and getTotalLinkStrength2 read afterwards, so performAnalysis
 * must run before those methods.
 */
package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.mappreprocessor.Thesaurus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

/**
 * A pre-processor for citations between organizations.
 */
public class CitOrganizationsMapPreprocessor extends CitationMapPreprocessor
{
    /**
     * Handed to documents.getUniqueOrganizations when the item list is built; it is not otherwise
     * used here.
     */
    private Thesaurus thesaurus;


    /**
     * Creates a pre-processor for citations between organizations.
     *
     * @param documents  the documents
     * @param thesaurus  the thesaurus file
     */
    public CitOrganizationsMapPreprocessor(Documents documents, Thesaurus thesaurus)
    {
        super(documents);
        this.thesaurus = thesaurus;
    }


    /**
     * Allocates fresh per-item arrays on each call, so calling it again recomputes from scratch
     * instead of adding to earlier counts.
     */
    @Override
    public void performAnalysis()
    {
        // Average citation count per publication year, used below to normalise each citing
        // document's citations by looking up the document's year.
        TreeMap<Integer,Double> avgNCitationsPerYear = documents.getAvgNCitationsPerYear();

        // Map each DOI and match key to the id of the first document that has it.
        TreeMap<String,Integer> documentDOI = new TreeMap<String,Integer>();
        TreeMap<String,Integer> documentMatchKey = new TreeMap<String,Integer>();
        for (int i=0; i < documents.getNDocuments(); i++)
        {
            Document document = documents.getDocument(i);
            // A later document with the same DOI or match key is skipped, so a reference resolves
            // to the lowest document index that carries the key.
            if (document.doi != null)
                if (documentDOI.get(document.doi) == null)
                    documentDOI.put(document.doi, i);
            if (document.matchKey != null)
                if (documentMatchKey.get(document.matchKey) == null)
                    documentMatchKey.put(document.matchKey, i);
        }

        // Item ids are positions in this list. The binary searches below give valid ids only if
        // the list is sorted in natural String order and holds every organization looked up, as
        // Collections.binarySearch requires.
        ArrayList<String> organizations = documents.getUniqueOrganizations(thesaurus);
        nItems = organizations.size();
        nItemsRemoved = 0;
        removed = new boolean[nItems];
        nOccurrences = new int[nItems];
        nCitations = new int[nItems];
        normNCitations = new double[nItems];
        avgPublicationYear = new double[nItems];
        labels = new String[nItems];
        // Organization items get no descriptions or URLs.
        descriptions = null;
        URLs = null;
        // Indexed by cited organization id. Each list holds citing organization ids, with one
        // entry per citing document, cited document and organization pair, so repeated citations
        // add repeated entries.
        occurrenceMatrix = new ArrayList[nItems];
        for (int i=0; i < nItems; i++)
            occurrenceMatrix[i] = new ArrayList<Integer>();
        for (int i=0; i < documents.getNDocuments(); i++)
        {
            Document citingDocument = documents.getDocument(i);
            ArrayList<String> citingOrganizations = citingDocument.organizations;
            ArrayList<Integer> citingOrganizationIds = new ArrayList<Integer>(citingOrganizations.size());
            for (int j=0; j < citingOrganizations.size(); j++)
            {
                String citingOrganization = citingOrganizations.get(j);
                if (citingOrganization != null)
                {
                    int citingOrganizationId = Collections.binarySearch(organizations,citingOrganization);
                    // Counts an organization once per document even when the document lists it
                    // several times. citingOrganizationIds also serves as the citing side of the
                    // link step further down.
                    if (!citingOrganizationIds.contains(citingOrganizationId))
                    {
                        // Update the statistics.
                        nOccurrences[citingOrganizationId]++;
                        nCitations[citingOrganizationId] += citingDocument.nCitations;
                        double avgNCitations = (double)(avgNCitationsPerYear.get(citingDocument.year));
                        // Example: a document with 6 citations from a year whose average is 3.0
                        // adds 2.0. When the year average is 0, the document adds 1.0 instead of
                        // dividing by zero.
                        normNCitations[citingOrganizationId] += (avgNCitations != 0) ? ((double)(citingDocument.nCitations)/avgNCitations) : 1.0;
                        // Years are summed here and divided by nOccurrences after the loop to give
                        // a mean.
                        avgPublicationYear[citingOrganizationId] += (double)(citingDocument.year);
                        citingOrganizationIds.add(citingOrganizationId);
                    }
                }
            }
            // A document without organizations contributes no links, because there would be no
            // citing side.
            if (!citingOrganizations.isEmpty())
            {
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
                    // The match key is only a fallback, consulted when the reference has no DOI or
                    // its DOI matched no document.
                    if (citedDocumentId == null && citedReference.matchKey != null)
                    {
                        citedDocumentId = documentMatchKey.get(citedReference.matchKey);
                    }
                    if (citedDocumentId != null)
                    {
                        ArrayList<String> citedOrganizations = documents.getDocument(citedDocumentId).organizations;
                        // Deduplicated so that each cited organization of this document receives
                        // one entry per citing organization.
                        ArrayList<Integer> citedOrganizationIds = new ArrayList<Integer>(citedOrganizations.size());
                        for (int k=0; k < citedOrganizations.size(); k++)
                        {
                            String citedOrganization = citedOrganizations.get(k);
                            if (citedOrganization != null)
                            {
                                int citedOrganizationId = Collections.binarySearch(organizations,citedOrganization);
                                if (!citedOrganizationIds.contains(citedOrganizationId))
                                    citedOrganizationIds.add(citedOrganizationId);
                            }
                        }
                        // Every citing organization is linked to every cited organization; for
                        // example, citing {A, B} and cited {C} add A and B to C's list. An
                        // organization on both sides yields a self entry, which the base class
                        // skips.
                        for (int k=0; k < citingOrganizationIds.size(); k++)
                            for (int l=0; l < citedOrganizationIds.size(); l++)
                            {
                                occurrenceMatrix[citedOrganizationIds.get(l)].add(citingOrganizationIds.get(k));
                            }                        
                    }     
                }
            }
        }
        for (int i=0; i < nItems; i++)
        {
            // Organizations with no occurrence keep an average of 0, because the divisor is forced
            // to 1 instead of 0.
            avgPublicationYear[i] /= (double)((nOccurrences[i] != 0) ? nOccurrences[i]:1);
            // Label i belongs to item id i, matching the indexing of every array filled above.
            labels[i] = organizations.get(i);
        }
    }
}
