/*
 * Prepares a bibliographic coupling map in which each document is an item. Every distinct cited
 * reference match key gets one row of occurrenceMatrix listing the indices of the documents that
 * cite it, so two documents share a row once for each reference they both cite. A second pass
 * builds each item's label, HTML description table and DOI link.
 */
package com.lanvonix.mappreprocessor.bibmap;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

public class BibCoupDocumentsMapPreprocessor extends CoOccurrenceMapPreprocessor {
	public BibCoupDocumentsMapPreprocessor(Documents documents, boolean fractionalCounting) {
		super(documents, fractionalCounting);
	}

	@Override
	public void performAnalysis() {
		TreeMap<Integer, Double> avgNCitationsPerYear = documents.getAvgNCitationsPerYear();
		ArrayList<String> citedReferenceMatchKeys = documents.getUniqueCitedReferenceMatchKeys();

		nItems = documents.getNDocuments();
		nItemsRemoved = 0;
		removed = new boolean[nItems];
		nOccurrences = new int[nItems];
		nCitations = new int[nItems];
		normNCitations = new double[nItems];
		avgPublicationYear = new double[nItems];
		labels = new String[nItems];
		descriptions = new String[nItems];
		URLs = new URL[nItems];

		// Row positions follow the key list, and the binarySearch below relies on that list being
		// sorted and holding every non-null reference key.
		occurrenceMatrix = new ArrayList[citedReferenceMatchKeys.size()];
		for (int i = 0; i < citedReferenceMatchKeys.size(); i++) {
			occurrenceMatrix[i] = new ArrayList<Integer>();
		}

		for (int i = 0; i < documents.getNDocuments(); i++) {
			Document document = documents.getDocument(i);
			
			nOccurrences[i] = 1;
			nCitations[i] = document.nCitations;
			
			// The value is unboxed directly, so the map needs an entry for every document year,
			// including -1.
			double avgNCitations = avgNCitationsPerYear.get(document.year);
			
			// For example, 6 citations against a year average of 3.0 gives 2.0; an average of zero
			// gives 1.0 instead of dividing by zero.
			normNCitations[i] = (avgNCitations != 0.0) ? ((double) document.nCitations) / avgNCitations : 1.0;
			
			avgPublicationYear[i] = document.year;
			
			ArrayList<Reference> citedReferences = document.references;
			
			for (int j = 0; j < citedReferences.size(); j++) {
				if(citedReferences.get(j).matchKey != null) {
					occurrenceMatrix[Collections.binarySearch(citedReferenceMatchKeys, citedReferences.get(j).matchKey)].add(i);
				}
			}
		}
		
		for(int i = 0; i < nItems; i ++) {
			Document document = documents.getDocument(i);
			
			String firstAuthor = (document.authors.size() > 0) ? document.authors.get(0) : "no author data";
			// Cuts at a comma or at a space followed by a single letter and a period, so "Smith,
			// J." and "Smith J.A." both give "Smith" before lowercasing.
			String[] firstAuthorSplitted  = firstAuthor.split("([,])|(\\s[A-Za-z][.])");
			labels[i] = firstAuthorSplitted[0].toLowerCase();
			
			if(document.year != -1) {
				labels[i] += " (" + document.year + ")";
			}

			descriptions[i] = "<table>";
			if (document.authors.size() > 0) {
				descriptions[i] += "<tr><td>Authors:</td><td>" + document.authors.get(0).toLowerCase();
				for (int k = 1; k < document.authors.size(); k++) {
					descriptions[i] += "; " + document.authors.get(k).toLowerCase();
				}
				descriptions[i] += "</td></tr>";
			}
			if (document.title != null) {
				descriptions[i] += "<tr><td>Title:</td><td>" + document.title.toLowerCase() + "</td></tr>";
			}
			String source = "";
			if (document.source != null) {
				source += document.source.toLowerCase();
			}
			// For source "J", volume "12", issue "3" and pages "45" to "67" this builds "j, 12(3),
			// 45-67"; an end page appears only after a begin page.
			if (document.volume != null || document.issue != null || document.beginPage != null) {
				source += ", ";
			}
			if (document.volume != null) {
				source += document.volume.toLowerCase();
			}
			if (document.issue != null) {
				source += "(" + document.issue.toLowerCase() + ")";
			}
			if (document.beginPage != null) {
				source += ", " + document.beginPage.toLowerCase();
			}
			if (document.beginPage != null && document.endPage != null) {
				source += "-" + document.endPage.toLowerCase();
			}
			if (source.isEmpty() == false) {
				descriptions[i] += "<tr><td>Source:</td><td>" + source + "</td></tr>";
			}
			
			if(document.year != -1) {
				descriptions[i] += "<tr><td>Year:</td><td>" + document.year + "</td></tr>";
			}
			descriptions[i] += "</table>";
			
			if(document.doi != null) {
				try {
					URLs[i] = new URL("http://dx.doi.org/" + document.doi);
				} catch (MalformedURLException e) {
					URLs[i] = null;
				}
			} else {
				URLs[i] = null;
			}
		}
	}
}
