/*
 * Builds document-level map data in which each document is one item. occurrenceMatrix records, for
 * each distinct cited-reference key, the indices of the documents that cite it. performAnalysis
 * also gives each document a first-author-and-year label, an HTML table description built with
 * escapeHtml, and a DOI link. updateLabels rebuilds the labels of items not marked removed and
 * adds letters where several share author and year. It reads nItems and removed, which
 * performAnalysis sets.
 */
package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.mappreprocessor.MutableInteger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

/**
 * Preprocessor that produces map data based on bibliographic coupling of documents. 
 *
 */
public class BibCoupDocumentsMapPreprocessor extends CoOccurrenceMapPreprocessor {

	public BibCoupDocumentsMapPreprocessor(Documents documents, boolean fractionalCounting) {
		super(documents, fractionalCounting);
	}

	public void performAnalysis() {
		int i, j;
		Document document;
		ArrayList<Reference> documentReferences;
		ArrayList<String> citedReferenceMatchKeys;
		TreeMap<Integer, Double> avgNCitationsPerYear;
		double avgNCitations;

		avgNCitationsPerYear = documents.getAvgNCitationsPerYear();
		citedReferenceMatchKeys = documents.getUniqueCitedReferenceMatchKeys();

		nItems = documents.getNDocuments();
		nItemsRemoved = 0;

		removed = new boolean[nItems];
		nOccurrences = new int[nItems];
		nCitations = new int[nItems];
		normNCitations = new double[nItems];
		avgPublicationYear = new double[nItems];
		this.labels = new String[nItems];
		descriptions = new String[nItems];
		URLs = new URL[nItems];

		occurrenceMatrix = new ArrayList[citedReferenceMatchKeys.size()];
		for (i=0; i<citedReferenceMatchKeys.size(); i++)
			occurrenceMatrix[i] = new ArrayList<Integer>();

		for (i=0; i<documents.getNDocuments(); i++) {
			document = documents.getDocument(i);

			// Each document is a single item, so its counts are its own values rather than sums.
			nOccurrences[i] = 1;
			nCitations[i] = document.nCitations;
			avgNCitations = avgNCitationsPerYear.get(document.year);
			// Example: 10 citations against a year mean of 5 gives 2; a mean of zero gives 1.
			normNCitations[i] = (avgNCitations != 0.0) ? document.nCitations/avgNCitations : 1;
			avgPublicationYear[i] = document.year;

			documentReferences = document.references;
			for (j=0; j<documentReferences.size(); j++)
				if (documentReferences.get(j).matchKey != null)
					occurrenceMatrix[Collections.binarySearch(citedReferenceMatchKeys, documentReferences.get(j).matchKey)].add(i);
		}

		for (i=0; i<nItems; i++) {
			document = documents.getDocument(i);

			// Set label
			String firstAuthor = (document.authors.size()>0) ? document.authors.get(0) : "anonymous";
			// Keeps the text before the first comma or before a space-letter-period initial, so
			// "Smith, J." and "Smith J. A." both give "smith". A document with no authors uses
			// "anonymous", and a year of -1 is left out.
			String[] firstAuthorSplitted = firstAuthor.split("([,])|(\\s[A-Za-z][.])");
			this.labels[i] = firstAuthorSplitted[0].toLowerCase();
			if (document.year != -1) {
				this.labels[i] += " (" + document.year + ")";
			}


			// Table rows are added only for fields that are present. Author, title and source text
			// is lower-cased and HTML-escaped.
			this.descriptions[i] = "<table>";
			if (document.authors.size()>0) {
				this.descriptions[i] += "<tr><td>Authors:</td><td>";
				this.descriptions[i] += escapeHtml(document.authors.get(0).toLowerCase());
				for (int k=1; k<document.authors.size(); k++) {
					this.descriptions[i] += "; " + escapeHtml(document.authors.get(k).toLowerCase());
				}
				this.descriptions[i] += "</td></tr>";
			}
			if (document.title != null) {
				this.descriptions[i] += "<tr><td>Title:</td><td>" + escapeHtml(document.title.toLowerCase()) + "</td></tr>";
			}
			// Example: source "J Inf", volume 5, issue 2 and pages 10 to 20 give "j inf, 5(2),
			// 10-20". An end page is shown only together with a begin page.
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
			if (!source.isEmpty()) {
				this.descriptions[i] += "<tr><td>Source:</td><td>" + escapeHtml(source) + "</td></tr>";
			}
			if (document.year != -1) {
				this.descriptions[i] += "<tr><td>Year:</td><td>" + document.year + "</td></tr>";
			}
			this.descriptions[i] += "</table>";

			// A DOI that cannot form a URL leaves the link null instead of failing the analysis.
			if (document.doi != null) {
				try {
					this.URLs[i] = new URL("https://doi.org/" + document.doi);
				} catch (MalformedURLException e) {
					this.URLs[i] = null;
				}
			} else {
				this.URLs[i] = null;
			}
		}
	}

	/**
	 * Replaces the five HTML-special characters with entities, so "a<b & c" becomes "a&lt;b &amp;
	 * c".
	 */
	static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int k=0; k<text.length(); k++) {
			char c = text.charAt(k);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * If there are items with the same label, then the characters
	 * a, b, c, ..., are appended to the labels.
	 */
	public void updateLabels() {
		Document document;
		String[] baseLabels = new String[nItems];
		String[] yearStrings = new String[nItems];
		int[] labelIndices = new int[nItems];
		TreeMap<String,MutableInteger> labelOccurrences = new TreeMap<String,MutableInteger>();
		MutableInteger nLabelOccurrences;

		// Get base labels and label occurrences
		for (int i=0; i<nItems; i++) {
			if (!removed[i]) {
				document = documents.getDocument(i);

				// Set label
				String firstAuthor = (document.authors.size()>0) ? document.authors.get(0) : "anonymous";
				String[] firstAuthorSplitted = firstAuthor.split("([,])|(\\s[A-Za-z][.])");
				baseLabels[i] = firstAuthorSplitted[0].toLowerCase();
				yearStrings[i] = (document.year != -1) ? ""+document.year : "";

				// The key joins the base label and the year. The first document with a key keeps
				// index 0 from the array default, and later ones get 1, 2 and so on.
				String uniqueLabel = baseLabels[i] + yearStrings[i];
				nLabelOccurrences = labelOccurrences.get(uniqueLabel);
				if (nLabelOccurrences != null) {
					labelIndices[i] = nLabelOccurrences.getValue();
					nLabelOccurrences.setValue(nLabelOccurrences.getValue()+1);
				} else
					labelOccurrences.put(uniqueLabel, new MutableInteger(1));
			}
		}

		for (int i=0; i<nItems; i++) {
			// Removed items are skipped here and keep whatever label they had.
			if (!removed[i]) {
				labels[i] = baseLabels[i];
				nLabelOccurrences = labelOccurrences.get(baseLabels[i] + yearStrings[i]);
				String suffix = "";
				// Example: three non-removed smith documents from 2015 become "smith (2015a)",
				// "smith (2015b)" and "smith (2015c)". Two smith documents without a year become
				// "smith (a)" and "smith (b)", and a single one without a year stays "smith".
				// Groups of more than 26 get no letters.
				if (nLabelOccurrences.getValue()>1 && nLabelOccurrences.getValue() <= 26) suffix += (char)('a' + labelIndices[i]);
				if (!yearStrings[i].isEmpty() || nLabelOccurrences.getValue()>1)
					this.labels[i] += " (" + yearStrings[i] + suffix + ")";
			}
		}
	}

}
