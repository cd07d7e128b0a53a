/*
 * Builds organization-level map data, with each distinct organization from getUniqueOrganizations
 * as one item. Its counts and mean year are summed over the documents that list it. For each
 * distinct cited-reference key, occurrenceMatrix collects the organization ids of every citing
 * document.
 */
package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.mappreprocessor.Thesaurus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

/**
 * Preprocessor that produces map data based on bibliographic coupling of organizations. 
 *
 */
public class BibCoupOrganizationsMapPreprocessor extends CoOccurrenceMapPreprocessor {

	private Thesaurus thesaurus;
	
	public BibCoupOrganizationsMapPreprocessor(Documents documents, boolean fractionalCounting, Thesaurus thesaurus) {
		super(documents, fractionalCounting);

		this.thesaurus = thesaurus;
	}
	
	public void performAnalysis() {
		int i, j, id;
		Document document;
		ArrayList<String> documentOrganizations, organizations, citedReferenceMatchKeys;
		ArrayList<Reference> documentReferences;
		TreeMap<Integer, Double> avgNCitationsPerYear;
		double avgNCitations;
		String organization;
		ArrayList<Integer> ids;

		avgNCitationsPerYear = documents.getAvgNCitationsPerYear();
		organizations = documents.getUniqueOrganizations(thesaurus);
		citedReferenceMatchKeys = documents.getUniqueCitedReferenceMatchKeys();

		nItems = organizations.size();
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

			documentOrganizations = document.organizations;
			ids = new ArrayList<Integer>(documentOrganizations.size());
			for (j=0; j<documentOrganizations.size(); j++) {
				organization = documentOrganizations.get(j);
				if (organization != null) {
					// Requires organizations to be sorted and to include every non-null
					// organization string of each document; otherwise binarySearch yields a
					// negative index.
					id = Collections.binarySearch(organizations, organization);
					// An organization listed twice on one document counts once for it.
					if (!ids.contains(id)) {
						nOccurrences[id]++;
						nCitations[id] += document.nCitations;
						avgNCitations = avgNCitationsPerYear.get(document.year);
						// Example: 9 citations where the year's mean is 3 add 3; a mean of zero
						// adds 1.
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
			// Takes the mean of the summed years, so 2011, 2012 and 2016 give 2013; zero
			// occurrences leave 0.
			avgPublicationYear[i] /= (nOccurrences[i] != 0) ? nOccurrences[i] : 1;
			labels[i] = organizations.get(i);
		}
	}
	
}
