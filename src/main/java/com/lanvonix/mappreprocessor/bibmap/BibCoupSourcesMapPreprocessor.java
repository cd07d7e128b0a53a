/*
 * Computes per-source statistics and the rows that link sources by the references they share, for
 * the co-occurrence base class to read through occurrenceMatrix. Item ids are positions in the
 * list from getUniqueSources, and each document's source is found there by binary search. Each row
 * belongs to one cited reference match key and lists the ids of the sources whose documents cite
 * it. performAnalysis must run before the getters and removal methods of
 * BibliographicMapPreprocessor, because they read the arrays filled here.
 */
package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.mappreprocessor.Thesaurus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

/**
 * Preprocessor that produces map data based on bibliographic coupling of sources. 
 *
 */
public class BibCoupSourcesMapPreprocessor extends CoOccurrenceMapPreprocessor {

	private Thesaurus thesaurus;
	
	public BibCoupSourcesMapPreprocessor(Documents documents, boolean fractionalCounting, Thesaurus thesaurus) {
		super(documents, fractionalCounting);

		this.thesaurus = thesaurus;
	}
	
	public void performAnalysis() {
		int i, j, id;
		Document document;
		ArrayList<String> sources, citedReferenceMatchKeys;
		ArrayList<Reference> documentReferences;
		TreeMap<Integer, Double> avgNCitationsPerYear;
		double avgNCitations;

		avgNCitationsPerYear = documents.getAvgNCitationsPerYear();
		sources = documents.getUniqueSources(thesaurus);
		citedReferenceMatchKeys = documents.getUniqueCitedReferenceMatchKeys();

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

		// There is one row per cited reference match key, holding the source ids of the documents
		// that cite it.
		occurrenceMatrix = new ArrayList[citedReferenceMatchKeys.size()];
		for (i=0; i<citedReferenceMatchKeys.size(); i++)
			occurrenceMatrix[i] = new ArrayList<Integer>();

		for (i=0; i<documents.getNDocuments(); i++) {
			document = documents.getDocument(i);

			// A document without a source adds nothing.
			if (document.source != null) {
				// The id is the position of the source in sources; the binary search needs that
				// list sorted and holding every document source.
				id = Collections.binarySearch(sources, document.source);
				nOccurrences[id]++;
				nCitations[id] += document.nCitations;
				avgNCitations = avgNCitationsPerYear.get(document.year);
				// For example, 6 citations in a year whose average is 3 adds 2.0; a year whose
				// average is 0 adds 1.
				normNCitations[id] += (avgNCitations != 0.0) ? document.nCitations/avgNCitations : 1;
				avgPublicationYear[id] += document.year;

				documentReferences = document.references;
				// A source is added once per citing reference, so two documents of one source
				// citing the same key put its id twice in that row.
				for (j=0; j<documentReferences.size(); j++)
					if (documentReferences.get(j).matchKey != null)
						occurrenceMatrix[Collections.binarySearch(citedReferenceMatchKeys, documentReferences.get(j).matchKey)].add(id);
			}
		}
		
		for (i=0; i<nItems; i++) {
			// The sum of years becomes the mean; a source with no counted documents keeps 0
			// through the divisor of 1.
			avgPublicationYear[i] /= (nOccurrences[i] != 0) ? nOccurrences[i] : 1;
			labels[i] = sources.get(i);
		}
	}
	
}
