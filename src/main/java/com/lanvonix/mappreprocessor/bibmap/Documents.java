package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.mappreprocessor.Thesaurus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The documents read from bibliographic data.
 *
 * The getUnique* methods apply the thesaurus in place: each value in the documents is replaced by
 * thesaurus.replaceBy(value), which is lower case or null for a dropped value. They return the
 * distinct non-null values in natural order, so the preprocessors can binary search the fields.
 */
public class Documents implements Cloneable {
	private ArrayList<Document> documents = new ArrayList<>();

	public void addDocument(Document document) {
		documents.add(document);
	}

	public int getNDocuments() {
		return documents.size();
	}

	public Document getDocument(int i) {
		return documents.get(i);
	}

	/**
	 * Removes the documents at the given indices, which refer to the order before the removal.
	 */
	public void removeDocuments(int[] indices) {
		int[] sortedIndices = indices.clone();
		Arrays.sort(sortedIndices);
		// From the highest index down, so the lower indices still point at the same documents.
		for (int i = sortedIndices.length - 1; i >= 0; i--)
			if ((i == sortedIndices.length - 1) || (sortedIndices[i] != sortedIndices[i + 1]))
				documents.remove(sortedIndices[i]);
	}

	public void removeDocuments(ArrayList<Document> documentsToRemove) {
		documents.removeAll(documentsToRemove);
	}

	/**
	 * Removes the documents with more than maxNAuthors authors.
	 */
	public void removeDocumentsBasedOnNAuthors(int maxNAuthors) {
		documents.removeIf(document -> document.authors.size() > maxNAuthors);
	}

	public void removeDocumentsBasedOnNOrganizations(int maxNOrganizations) {
		documents.removeIf(document -> document.organizations.size() > maxNOrganizations);
	}

	public void removeDocumentsBasedOnNCountries(int maxNCountries) {
		documents.removeIf(document -> document.countries.size() > maxNCountries);
	}

	/**
	 * Returns for every publication year, -1 (unknown) included, the average number of citations
	 * of the documents of that year.
	 */
	public TreeMap<Integer, Double> getAvgNCitationsPerYear() {
		TreeMap<Integer, Double> totalNCitations = new TreeMap<>();
		TreeMap<Integer, Integer> nDocuments = new TreeMap<>();
		for (Document document : documents) {
			totalNCitations.merge(document.year, (double) document.nCitations, Double::sum);
			nDocuments.merge(document.year, 1, Integer::sum);
		}
		TreeMap<Integer, Double> avgNCitationsPerYear = new TreeMap<>();
		for (Integer year : totalNCitations.keySet())
			avgNCitationsPerYear.put(year, totalNCitations.get(year) / nDocuments.get(year));
		return avgNCitationsPerYear;
	}

	public ArrayList<String> getUniqueAuthors(Thesaurus thesaurus, String[] anonymousAuthorStrings) {
		TreeSet<String> authors = new TreeSet<>();
		for (Document document : documents)
			replaceAll(document.authors, thesaurus, anonymousAuthorStrings, authors);
		return new ArrayList<>(authors);
	}

	public ArrayList<String> getUniqueOrganizations(Thesaurus thesaurus) {
		TreeSet<String> organizations = new TreeSet<>();
		for (Document document : documents)
			replaceAll(document.organizations, thesaurus, null, organizations);
		return new ArrayList<>(organizations);
	}

	public ArrayList<String> getUniqueCountries(Thesaurus thesaurus) {
		TreeSet<String> countries = new TreeSet<>();
		for (Document document : documents)
			replaceAll(document.countries, thesaurus, null, countries);
		return new ArrayList<>(countries);
	}

	/**
	 * Returns the keywords of the chosen kinds: author keywords, database keywords or both.
	 */
	public ArrayList<String> getUniqueKeywords(Thesaurus thesaurus, boolean authorKeywords, boolean databaseKeywords) {
		TreeSet<String> keywords = new TreeSet<>();
		for (Document document : documents) {
			if (authorKeywords)
				replaceAll(document.authorKeywords, thesaurus, null, keywords);
			if (databaseKeywords)
				replaceAll(document.databaseKeywords, thesaurus, null, keywords);
		}
		return new ArrayList<>(keywords);
	}

	public ArrayList<String> getUniqueSources(Thesaurus thesaurus) {
		TreeSet<String> sources = new TreeSet<>();
		for (Document document : documents) {
			document.source = thesaurus.replaceBy(document.source);
			if (document.source != null)
				sources.add(document.source);
		}
		return new ArrayList<>(sources);
	}

	public ArrayList<String> getUniqueCitedReferences(Thesaurus thesaurus) {
		TreeSet<String> citedReferences = new TreeSet<>();
		for (Document document : documents)
			for (Reference reference : document.references) {
				reference.referenceString = thesaurus.replaceBy(reference.referenceString);
				if (reference.referenceString != null)
					citedReferences.add(reference.referenceString);
			}
		return new ArrayList<>(citedReferences);
	}

	public ArrayList<String> getUniqueCitedReferenceSources(Thesaurus thesaurus) {
		TreeSet<String> sources = new TreeSet<>();
		for (Document document : documents)
			for (Reference reference : document.references) {
				reference.source = thesaurus.replaceBy(reference.source);
				if (reference.source != null)
					sources.add(reference.source);
			}
		return new ArrayList<>(sources);
	}

	public ArrayList<String> getUniqueCitedReferenceAuthors(Thesaurus thesaurus, String[] anonymousAuthorStrings) {
		TreeSet<String> authors = new TreeSet<>();
		for (Document document : documents)
			for (Reference reference : document.references)
				replaceAll(reference.authors, thesaurus, anonymousAuthorStrings, authors);
		return new ArrayList<>(authors);
	}

	/**
	 * Returns the match keys of the cited references as they are (no thesaurus).
	 */
	public ArrayList<String> getUniqueCitedReferenceMatchKeys() {
		TreeSet<String> matchKeys = new TreeSet<>();
		for (Document document : documents)
			for (Reference reference : document.references)
				if (reference.matchKey != null)
					matchKeys.add(reference.matchKey);
		return new ArrayList<>(matchKeys);
	}

	/**
	 * Returns a deep copy: the documents and their references are copied.
	 */
	@Override
	public Documents clone() {
		Documents clone = new Documents();
		for (Document document : documents)
			clone.addDocument(document.clone());
		return clone;
	}

	/**
	 * Replaces each value by its thesaurus replacement and adds the non-null ones that are not
	 * excluded to uniqueValues.
	 */
	private static void replaceAll(ArrayList<String> values, Thesaurus thesaurus, String[] excludedValues, TreeSet<String> uniqueValues) {
		for (int i = 0; i < values.size(); i++) {
			String value = thesaurus.replaceBy(values.get(i));
			values.set(i, value);
			if ((value != null) && ((excludedValues == null) || !Arrays.asList(excludedValues).contains(value)))
				uniqueValues.add(value);
		}
	}
}
