package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.mappreprocessor.Thesaurus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

/**
 * A pre-processor for the co-occurrence of keywords.
 */
public class CoOccurrenceKeywordsMapPreprocessor extends CoOccurrenceMapPreprocessor
{
    private Thesaurus thesaurus;
    private boolean authorKeywords;
    private boolean databaseKeywords;


    /**
     * Creates a pre-processor for the co-occurrence of keywords.
     *
     * @param documents             the documents
     * @param fractionalCounting    the fractional counting option
     * @param thesaurus             the thesaurus file
     * @param authorKeywords        whether the author keywords are used
     * @param databaseKeywords      whether the database keywords are used
     */
    public CoOccurrenceKeywordsMapPreprocessor(Documents documents, boolean fractionalCounting, Thesaurus thesaurus, boolean authorKeywords, boolean databaseKeywords)
    {
        super(documents, fractionalCounting);
        this.thesaurus = thesaurus;
        this.authorKeywords = authorKeywords;
        this.databaseKeywords = databaseKeywords;
    }


    /**
     * Each row of occurrenceMatrix is one document and lists the distinct ids of its keywords of
     * the chosen kinds.
     */
    @Override
    public void performAnalysis()
    {
        TreeMap<Integer,Double> avgNCitationsPerYear = documents.getAvgNCitationsPerYear();
        ArrayList<String> keywords = documents.getUniqueKeywords(thesaurus,authorKeywords,databaseKeywords);
        nItems = keywords.size();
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
            Document document = documents.getDocument(i);
            ArrayList<String> documentKeywords = new ArrayList<String>();
            if (authorKeywords)
                documentKeywords.addAll(document.authorKeywords);
            if (databaseKeywords)
                documentKeywords.addAll(document.databaseKeywords);
            ArrayList<Integer> ids = new ArrayList<Integer>(documentKeywords.size());
            for (int j=0; j < documentKeywords.size(); j++)
            {
                String keyword = documentKeywords.get(j);
                if (keyword != null)
                {
                    int id = Collections.binarySearch(keywords,keyword);
                    // A keyword that is both an author and a database keyword counts once.
                    if (!ids.contains(id))
                    {
                        nOccurrences[id]++;
                        nCitations[id] += document.nCitations;
                        double avgNCitations = (double)(avgNCitationsPerYear.get(document.year));
                        normNCitations[id] += (avgNCitations != 0) ? ((double)(document.nCitations)/avgNCitations) : 1.0;
                        avgPublicationYear[id] += (double)(document.year);
                        ids.add(id);
                    }
                }
            }
            occurrenceMatrix[i] = ids;
        }
        for (int i=0; i < nItems; i++)
        {
            avgPublicationYear[i] /= (double)((nOccurrences[i] != 0) ? nOccurrences[i]:1);
            labels[i] = keywords.get(i);
        }
    }
}
