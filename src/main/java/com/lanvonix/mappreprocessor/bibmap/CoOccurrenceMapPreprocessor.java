package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.mappreprocessor.SparseMatrixElementInteger;
import com.lanvonix.networkhelper.NetworkHelper;
import nl.cwts.networkanalysis.Network;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * A pre-processor for an analysis in which items are linked by occurring together.
 */
public abstract class CoOccurrenceMapPreprocessor extends BibliographicMapPreprocessor {
	protected boolean fractionalCounting;
	/**
	 * Each row (a document or a cited reference) lists the ids of the items that occur in it.
	 */
	protected ArrayList<Integer>[] occurrenceMatrix;

	public CoOccurrenceMapPreprocessor(Documents documents, boolean fractionalCounting) {
		super(documents);
		this.fractionalCounting = fractionalCounting;
	}

	/**
	 * Every pair of entries of a row with two different kept items adds a link of weight 1, or of
	 * weight 1/(n-1) under fractional counting, n being the length of the row. Under fractional
	 * counting each entry of a row thus adds at most 1 in total.
	 */
	@Override
	public Network getNetwork() {
		NetworkHelper networkHelper = new NetworkHelper(getNItems());
		// Maps each kept item to a consecutive network index.
		int[] indices = new int[nItems];
		int k = 0;
		for (int i = 0; i < nItems; i++)
			if (!removed[i])
				indices[i] = k++;
		for (ArrayList<Integer> row : occurrenceMatrix) {
			double weight = getLinkWeight(row);
			for (int j = 0; j < row.size(); j++)
				for (int l = j + 1; l < row.size(); l++) {
					int i1 = row.get(j), i2 = row.get(l);
					if ((i1 != i2) && !removed[i1] && !removed[i2])
						networkHelper.addEdge(indices[i1], indices[i2], weight);
				}
		}
		return networkHelper.getNetwork();
	}

	@Override
	protected double[] getTotalLinkStrength2() {
		double[] totalLinkStrength = new double[nItems];
		for (ArrayList<Integer> row : occurrenceMatrix) {
			double weight = getLinkWeight(row);
			for (int j = 0; j < row.size(); j++)
				for (int l = j + 1; l < row.size(); l++) {
					int i1 = row.get(j), i2 = row.get(l);
					if ((i1 != i2) && !removed[i1] && !removed[i2]) {
						totalLinkStrength[i1] += weight;
						totalLinkStrength[i2] += weight;
					}
				}
		}
		return totalLinkStrength;
	}

	/**
	 * Returns for each row the kept items that occur in it, as (item id, number of times).
	 */
	public ArrayList<SparseMatrixElementInteger>[] getOccurrences() {
		ArrayList<SparseMatrixElementInteger>[] occurrences = new ArrayList[occurrenceMatrix.length];
		for (int i = 0; i < occurrenceMatrix.length; i++) {
			TreeMap<Integer, Integer> nOccurrencesPerItem = new TreeMap<>();
			for (int id : occurrenceMatrix[i])
				if (!removed[id])
					nOccurrencesPerItem.merge(id, 1, Integer::sum);
			occurrences[i] = new ArrayList<>(nOccurrencesPerItem.size());
			for (Map.Entry<Integer, Integer> entry : nOccurrencesPerItem.entrySet())
				occurrences[i].add(new SparseMatrixElementInteger(entry.getKey(), entry.getValue()));
		}
		return occurrences;
	}

	private double getLinkWeight(ArrayList<Integer> row) {
		return fractionalCounting ? 1.0 / (row.size() - 1) : 1.0;
	}
}
