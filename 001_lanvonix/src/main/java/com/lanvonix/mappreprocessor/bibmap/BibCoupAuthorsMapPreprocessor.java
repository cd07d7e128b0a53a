/*
 * Builds author-level map data from a document set, with each distinct author from
 * getUniqueAuthors as one item. For each author it sums occurrences, citations and year-normalized
 * citations, then averages publication years. For each distinct cited-reference key,
 * occurrenceMatrix records the author ids of every document citing that key. Anonymous author
 * strings are skipped both when counting and when filling the matrix.
 */
package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.mappreprocessor.Thesaurus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;

/**
 * Preprocessor that produces map data based on bibliographic coupling of authors. 
 *
 */
public class BibCoupAuthorsMapPreprocessor extends CoOccurrenceMapPreprocessor {

	private Thesaurus thesaurus;
	private String[] anonymousAuthorStrings;
	
	public BibCoupAuthorsMapPreprocessor(Documents documents, boolean fractionalCounting, Thesaurus thesaurus, String[] anonymousAuthorStrings) {
		super(documents, fractionalCounting);
		
		this.thesaurus = thesaurus;
		// Copied so the caller's array keeps its order, then sorted because the binarySearch below
		// needs sorted input.
		this.anonymousAuthorStrings = (String[])anonymousAuthorStrings.clone();
		Arrays.sort(this.anonymousAuthorStrings);
	}
	
	public void performAnalysis() {
		int i, j, id;
		Document document;
		ArrayList<String> documentAuthors, authors, citedReferenceMatchKeys;
		ArrayList<Reference> documentReferences;
		TreeMap<Integer, Double> avgNCitationsPerYear;
		double avgNCitations;
		String author;
		ArrayList<Integer> ids;
		
		avgNCitationsPerYear = documents.getAvgNCitationsPerYear();
		authors = documents.getUniqueAuthors(thesaurus, anonymousAuthorStrings);
		citedReferenceMatchKeys = documents.getUniqueCitedReferenceMatchKeys();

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

		occurrenceMatrix = new ArrayList[citedReferenceMatchKeys.size()];
		for (i=0; i<citedReferenceMatchKeys.size(); i++)
			occurrenceMatrix[i] = new ArrayList<Integer>();

		for (i=0; i<documents.getNDocuments(); i++) {
			document = documents.getDocument(i);

			documentAuthors = document.authors;
			ids = new ArrayList<Integer>(documentAuthors.size());
			for (j=0; j<documentAuthors.size(); j++) {
				author = documentAuthors.get(j);
				if (
					author != null
					&&
					Arrays.binarySearch(anonymousAuthorStrings, author) < 0 // Discard anonymous authors
				) {
					// authors must be sorted and contain this exact string; otherwise binarySearch
					// returns a negative index and the array access fails.
					id = Collections.binarySearch(authors, author);
					// An author listed twice on one document is counted once for it.
					if (!ids.contains(id)) {
						nOccurrences[id]++;
						nCitations[id] += document.nCitations;
						avgNCitations = avgNCitationsPerYear.get(document.year);
						// Example: 6 citations in a year whose mean is 3 adds 2; a year with a
						// mean of 0 adds 1.
						normNCitations[id] += (avgNCitations != 0.0) ? document.nCitations/avgNCitations : 1;
						avgPublicationYear[id] += document.year;
						ids.add(id);
					}
				}
			}
			
			documentReferences = document.references;
			for (j=0; j<documentReferences.size(); j++)
				if (documentReferences.get(j).matchKey != null)
					occurrenceMatrix[Collections.binarySearch(citedReferenceMatchKeys, documentReferences.get(j).matchKey)].addAll(ids);
		}
		
		for (i=0; i<nItems; i++) {
			// Turns the summed years into a mean, so 2010 and 2014 give 2012; an author with no
			// occurrences keeps 0.
			avgPublicationYear[i] /= (nOccurrences[i] != 0) ? nOccurrences[i] : 1;
			labels[i] = authors.get(i);
		}
	}
	
}
