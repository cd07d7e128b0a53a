/*
 * Prepares a direct citation map among the documents of the set. Each reference is matched to a
 * document by DOI, or by match key when that fails. The citing document's index is then added to
 * the cited document's row of occurrenceMatrix, keeping at most one link per pair of documents.
 * The same pass fills citation counts and years, and a second pass builds labels, HTML-escaped
 * descriptions and DOI links. updateLabels can later rebuild the labels of the items not removed,
 * adding letters to tell equal ones apart.
 */
package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.mappreprocessor.MutableInteger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.TreeMap;

public class CitDocumentsMapPreprocessor extends CitationMapPreprocessor {
	public CitDocumentsMapPreprocessor(Documents documents) {
		super(documents);
	}

	@Override
	public void performAnalysis() {
		TreeMap<Integer, Double> avgNCitationsPerYear = documents.getAvgNCitationsPerYear();

		// Each DOI and match key maps to the first document index that carries it; later documents
		// with the same value are not entered.
		TreeMap<String, Integer> documentDOI = new TreeMap();
		TreeMap<String, Integer> documentMatchKey = new TreeMap();
		for (int i = 0; i < documents.getNDocuments(); i++) {
			Document document = documents.getDocument(i);
			if(document.doi != null && documentDOI.get(document.doi) == null) {
				documentDOI.put(document.doi, i);
			}
			if(document.matchKey != null && documentMatchKey.get(document.matchKey) == null) {
				documentMatchKey.put(document.matchKey, i);
			}
		}
		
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

		// One row per document, indexed by the cited document.
		occurrenceMatrix = new ArrayList[nItems];
		for (int i = 0; i < nItems; i++) {
			occurrenceMatrix[i] = new ArrayList<Integer>();
		}
		
		for (int citingDocumentId = 0; citingDocumentId < documents.getNDocuments(); citingDocumentId++) {
			Document citingDocument = documents.getDocument(citingDocumentId);
			
			nOccurrences[citingDocumentId] = 1;
			nCitations[citingDocumentId] = citingDocument.nCitations;
			
			// As in the coupling map, this needs an entry for every year, -1 included; a zero
			// average gives a score of 1.0.
			double avgNCitations = avgNCitationsPerYear.get(citingDocument.year);
			normNCitations[citingDocumentId] = (avgNCitations != 0.0) ? ((double) citingDocument.nCitations) / avgNCitations : 1.0;
			
			avgPublicationYear[citingDocumentId] = citingDocument.year;

			ArrayList<Reference> citedReferences = citingDocument.references;
			for (int j = 0; j < citedReferences.size(); j++) {
				Reference citedReference = citedReferences.get(j);
				Integer citedDocumentId = null;
				if(citedReference.doi != null) {
					citedDocumentId = documentDOI.get(citedReference.doi);
				}
				if(citedDocumentId == null && citedReference.matchKey != null) {
					citedDocumentId = documentMatchKey.get(citedReference.matchKey);
				}
				
				// The link is kept in one direction only: if document 0 cites 1, row 1 gets 0, and
				// when document 1 later cites 0, the check on row 1 finds 0 and nothing is added
				// to row 0. Repeated references to the same document are also added once.
				if(citedDocumentId != null && (!occurrenceMatrix[citedDocumentId].contains(citingDocumentId)) && (!occurrenceMatrix[citingDocumentId].contains(citedDocumentId))) {
					occurrenceMatrix[citedDocumentId].add(citingDocumentId);
				}
			}
		}

		for(int i = 0; i < nItems; i ++) {
			Document document = documents.getDocument(i);
			
			String firstAuthor = (document.authors.size() > 0) ? document.authors.get(0) : "anonymous";
			String[] firstAuthorSplitted  = firstAuthor.split("([,])|(\\s[A-Za-z][.])");
			labels[i] = firstAuthorSplitted[0].toLowerCase();

			if(document.year != -1) {
				labels[i] += " (" + document.year + ")";
			}

			descriptions[i] = "<table>";
			if (document.authors.size() > 0) {
				// Text fields pass through escapeHtml before going into the table; the year is an
				// int and is appended as is.
				descriptions[i] += "<tr><td>Authors:</td><td>" + BibCoupDocumentsMapPreprocessor.escapeHtml(document.authors.get(0).toLowerCase());
				for (int k = 1; k < document.authors.size(); k++) {
					descriptions[i] += "; " + BibCoupDocumentsMapPreprocessor.escapeHtml(document.authors.get(k).toLowerCase());
				}
				descriptions[i] += "</td></tr>";
			}

			if (document.title != null) {
				descriptions[i] += "<tr><td>Title:</td><td>" + BibCoupDocumentsMapPreprocessor.escapeHtml(document.title.toLowerCase()) + "</td></tr>";
			}
			String source = "";
			if (document.source != null) {
				source += document.source.toLowerCase();
			}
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
				descriptions[i] += "<tr><td>Source:</td><td>" + BibCoupDocumentsMapPreprocessor.escapeHtml(source) + "</td></tr>";
			}

			if(document.year != -1) {
				descriptions[i] += "<tr><td>Year:</td><td>" + document.year + "</td></tr>";
			}
			descriptions[i] += "</table>";
			
			if(document.doi != null) {
				try {
					URLs[i] = new URL("https://doi.org/" + document.doi);
				} catch (MalformedURLException e) {
					URLs[i] = null;
				}
			} else {
				URLs[i] = null;
			}
		}
	}

	/**
	 * If there are items with the same label, then the characters
	 * a, b, c, ..., are appended to the labels.
	 */
	public void updateLabels() {
		// Entries of these arrays are set only for kept items; the method reads the removed flags
		// and documents set up by performAnalysis, so it must run after that.
		String[] baseLabels = new String[nItems];
		String[] yearStrings = new String[nItems];
		int[] labelIndices = new int[nItems];
		TreeMap<String, MutableInteger> labelOccurrences = new TreeMap<String, MutableInteger>();

		// Only kept items take part, so removed documents use up no suffix letters.
		for (int i = 0; i < nItems; i++) {
			if (!removed[i]) {
				Document document = documents.getDocument(i);
				String firstAuthor = (document.authors.size() > 0) ? document.authors.get(0) : "anonymous";
				baseLabels[i] = firstAuthor.split("([,])|(\\s[A-Za-z][.])")[0].toLowerCase();
				yearStrings[i] = (document.year != -1) ? "" + document.year : "";

				// labelIndices holds each item's position within its group of equal labels.
				MutableInteger nLabelOccurrences = labelOccurrences.get(baseLabels[i] + yearStrings[i]);
				if (nLabelOccurrences != null) {
					labelIndices[i] = nLabelOccurrences.getValue();
					nLabelOccurrences.setValue(nLabelOccurrences.getValue() + 1);
				} else {
					// The first item of a group keeps the array's default index 0 and starts the
					// count at 1.
					labelOccurrences.put(baseLabels[i] + yearStrings[i], new MutableInteger(1));
				}
			}
		}

		for (int i = 0; i < nItems; i++) {
			if (!removed[i]) {
				int nLabelOccurrences = labelOccurrences.get(baseLabels[i] + yearStrings[i]).getValue();
				// For two kept items "smith" of 2010, the count is 2 and the indices 0 and 1 give
				// "smith (2010a)" and "smith (2010b)". A unique item gives "smith (2010)", or just
				// "smith" with no year; groups larger than 26 get no letters at all.
				String suffix = (nLabelOccurrences > 1 && nLabelOccurrences <= 26) ? "" + (char) ('a' + labelIndices[i]) : "";
				labels[i] = baseLabels[i];
				// Parentheses are added when there is a year or a letter, so two yearless "smith"
				// items become "smith (a)" and "smith (b)".
				if (!yearStrings[i].isEmpty() || nLabelOccurrences > 1) {
					labels[i] += " (" + yearStrings[i] + suffix + ")";
				}
			}
		}
	}
}
