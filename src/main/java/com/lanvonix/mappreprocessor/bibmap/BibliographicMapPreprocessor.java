package com.lanvonix.mappreprocessor.bibmap;

import nl.cwts.networkanalysis.Network;

import java.net.URL;
import java.util.Arrays;

/**
 * Base of the preprocessors that turn documents into the items and links of a bibliographic map.
 *
 * performAnalysis fills the per-item arrays, indexed by item id. Items are then removed by id;
 * the getters return the kept items only, in ascending id order, as fresh arrays.
 */
public abstract class BibliographicMapPreprocessor implements Cloneable {
	protected Documents documents;
	protected int nItems, nItemsRemoved;
	protected boolean[] removed;
	protected int[] nOccurrences, nCitations;
	protected double[] normNCitations, avgPublicationYear;
	/**
	 * descriptions and URLs may be null when the items have none.
	 */
	protected String[] labels, descriptions;
	protected URL[] URLs;

	public BibliographicMapPreprocessor(Documents documents) {
		this.documents = documents;
	}

	public abstract void performAnalysis();

	/**
	 * Returns the network of the kept items; node k is the k-th kept item.
	 */
	public abstract Network getNetwork();

	/**
	 * Returns the total link strength of each kept item within the kept items, indexed by item id.
	 */
	protected abstract double[] getTotalLinkStrength2();

	public int getNItems() {
		return nItems - nItemsRemoved;
	}

	public int[] getIds() {
		int[] ids = new int[getNItems()];
		int j = 0;
		for (int i = 0; i < nItems; i++)
			if (!removed[i])
				ids[j++] = i;
		return ids;
	}

	public String[] getLabels() {
		return pack(labels);
	}

	public String[] getDescriptions() {
		return pack(descriptions);
	}

	public URL[] getURLs() {
		return pack(URLs);
	}

	public int[] getNOccurrences() {
		return Arrays.stream(getIds()).map(i -> nOccurrences[i]).toArray();
	}

	public int[] getNCitations() {
		return Arrays.stream(getIds()).map(i -> nCitations[i]).toArray();
	}

	public double[] getNormNCitations() {
		return pack(normNCitations);
	}

	public double[] getAvgPublicationYear() {
		return pack(avgPublicationYear);
	}

	public double[] getTotalLinkStrength() {
		return pack(getTotalLinkStrength2());
	}

	public void removeItem(int id) {
		if (!removed[id]) {
			removed[id] = true;
			nItemsRemoved++;
		}
	}

	/**
	 * Removes the items that occur fewer than minNOccurrences times.
	 */
	public void removeItemsBasedOnNOccurrences(int minNOccurrences) {
		for (int i = 0; i < nItems; i++)
			if (nOccurrences[i] < minNOccurrences)
				removeItem(i);
	}

	/**
	 * Keeps only the items that meet both thresholds.
	 */
	public void removeItemsBasedOnNOccurrencesAndNCitations(int minNOccurrences, int minNCitations) {
		for (int i = 0; i < nItems; i++)
			if ((nOccurrences[i] < minNOccurrences) || (nCitations[i] < minNCitations))
				removeItem(i);
	}

	/**
	 * Removes the nItemsToRemove kept items with the lowest total link strength; among equal
	 * strengths the lower ids go first.
	 */
	public void removeItemsBasedOnTotalLinkStrength(int nItemsToRemove) {
		double[] totalLinkStrength = getTotalLinkStrength2();
		Integer[] ids = Arrays.stream(getIds()).boxed().toArray(Integer[]::new);
		Arrays.sort(ids, (id1, id2) -> Double.compare(totalLinkStrength[id1], totalLinkStrength[id2]));
		for (int i = 0; i < nItemsToRemove; i++)
			removeItem(ids[i]);
	}

	/**
	 * Returns a copy whose removals and labels are its own; the documents are shared.
	 */
	@Override
	public BibliographicMapPreprocessor clone() {
		BibliographicMapPreprocessor clone;

		try {
			clone = (BibliographicMapPreprocessor) super.clone();
		} catch (CloneNotSupportedException e) {
			// This cannot happen, because the class implements Cloneable.
			return null;
		}
		clone.removed = removed.clone();
		clone.nOccurrences = nOccurrences.clone();
		clone.nCitations = nCitations.clone();
		clone.normNCitations = normNCitations.clone();
		clone.avgPublicationYear = avgPublicationYear.clone();
		clone.labels = labels.clone();
		clone.descriptions = (descriptions != null) ? descriptions.clone() : null;
		clone.URLs = (URLs != null) ? URLs.clone() : null;
		return clone;
	}

	private <T> T[] pack(T[] values) {
		if (values == null)
			return null;
		T[] packedValues = Arrays.copyOf(values, getNItems());
		int j = 0;
		for (int i = 0; i < nItems; i++)
			if (!removed[i])
				packedValues[j++] = values[i];
		return packedValues;
	}

	private double[] pack(double[] values) {
		return Arrays.stream(getIds()).mapToDouble(i -> values[i]).toArray();
	}
}
