package com.lanvonix.mappreprocessor.termmap;

import com.lanvonix.mappreprocessor.SparseMatrixElementInteger;
import com.lanvonix.mappreprocessor.Thesaurus;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.tokenize.TokenizerME;
import opennlp.tools.tokenize.TokenizerModel;

/**
 * Extracts the noun phrases (NPs) of the documents of a text map and counts them. NP indices are
 * term ids: they run from 0 to getNNPs() - 1 and are renumbered when NPs are removed or merged.
 * Under binary counting an NP counts once per document, under full counting as often as it occurs.
 */
public class TermMapPreprocessor implements Cloneable {

	/**
	 * The English models of the tokenizer and the part-of-speech tagger (Universal Dependencies
	 * tags), at the root of the model jars.
	 */
	private static final String TOKENIZER_MODEL = "/opennlp-en-ud-ewt-tokens-1.3-2.5.4.bin";
	private static final String POS_MODEL = "/opennlp-en-ud-ewt-pos-1.3-2.5.4.bin";

	private static TokenizerModel tokenizerModel;
	private static POSModel posModel;

	/**
	 * Not thread-safe, so each preprocessor makes its own, on first use.
	 */
	private TokenizerME tokenizer;
	private POSTaggerME tagger;

	private ArrayList<String> NPs = new ArrayList<String>();
	private HashMap<String,Integer> NPIndices = new HashMap<String,Integer>();
	/**
	 * Per document, the indices of its NPs in ascending order and, parallel to them, their
	 * frequencies in the document. The arrays are replaced, never changed, so clones share them.
	 */
	private ArrayList<int[]> documentNPs = new ArrayList<int[]>();
	private ArrayList<int[]> documentNPFrequencies = new ArrayList<int[]>();
	/**
	 * Per document, its scores, or null when it has none.
	 */
	private ArrayList<double[]> documentScores = new ArrayList<double[]>();

	public TermMapPreprocessor() {
	}

	@Override
	public TermMapPreprocessor clone() {
		try {
			TermMapPreprocessor clone = (TermMapPreprocessor)super.clone();
			clone.tokenizer = null;
			clone.tagger = null;
			clone.NPs = new ArrayList<String>(NPs);
			clone.NPIndices = new HashMap<String,Integer>(NPIndices);
			clone.documentNPs = new ArrayList<int[]>(documentNPs);
			clone.documentNPFrequencies = new ArrayList<int[]>(documentNPFrequencies);
			clone.documentScores = new ArrayList<double[]>(documentScores);
			return clone;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * Adds the next document. Its NPs are the runs of adjectives followed by at least one noun
	 * (common or proper), for example "social network analysis"; adjectives after a noun start
	 * the next NP. Words must contain a letter and have at least two characters. NPs are
	 * lower-cased. The scores of the document may be null.
	 */
	public void extractNPsFromDocument(String text, double[] scores) {
		TreeMap<Integer,Integer> frequencies = new TreeMap<Integer,Integer>();
		String[] tokens, tags;
		int i, start, end;

		if (text != null && !text.isBlank()) {
			if (tagger == null) {
				loadModels();
				tokenizer = new TokenizerME(tokenizerModel);
				tagger = new POSTaggerME(posModel);
			}
			tokens = tokenizer.tokenize(text);
			tags = tagger.tag(tokens);
			i = 0;
			while (i < tokens.length) {
				start = i;
				while (i < tokens.length && isNPWord(tokens[i]) && tags[i].equals("ADJ"))
					i++;
				end = i;
				while (end < tokens.length && isNPWord(tokens[end]) && (tags[end].equals("NOUN") || tags[end].equals("PROPN")))
					end++;
				if (end > i) {
					frequencies.merge(getNPIndex(String.join(" ", Arrays.copyOfRange(tokens, start, end)).toLowerCase()), 1, Integer::sum);
					i = end;
				} else if (i == start)
					i++;
			}
		}
		addDocument(frequencies, scores);
	}

	public int getNNPs() {
		return NPs.size();
	}

	public String[] getNPs() {
		return NPs.toArray(new String[NPs.size()]);
	}

	public int[] getNPTotalOccurrenceFrequencies(boolean binaryCounting) {
		return getNPTotalOccurrenceFrequencies(binaryCounting, false);
	}

	/**
	 * As getNPTotalOccurrenceFrequencies, counting only the documents that have scores.
	 */
	public int[] getNPTotalOccurrenceFrequenciesScores(boolean binaryCounting) {
		return getNPTotalOccurrenceFrequencies(binaryCounting, true);
	}

	/**
	 * For each NP and score, the average score of the documents in which the NP occurs, weighted
	 * by the NP's frequency there under full counting. Documents without scores and missing (NaN)
	 * scores are left out. The average is NaN when fewer than minNScoreOccurrences occurrences
	 * have the score.
	 */
	public double[][] getNPScores(boolean binaryCounting, int minNScoreOccurrences) {
		int nScores = 0;
		for (double[] scores : documentScores)
			if (scores != null)
				nScores = Math.max(nScores, scores.length);
		double[][] NPScores = new double[NPs.size()][nScores];
		int[][] nScoreOccurrences = new int[NPs.size()][nScores];
		for (int d = 0; d < documentNPs.size(); d++) {
			double[] scores = documentScores.get(d);
			if (scores == null)
				continue;
			int[] ids = documentNPs.get(d), frequencies = documentNPFrequencies.get(d);
			for (int k = 0; k < ids.length; k++) {
				int weight = binaryCounting ? 1 : frequencies[k];
				for (int j = 0; j < scores.length; j++)
					if (!Double.isNaN(scores[j])) {
						NPScores[ids[k]][j] += weight * scores[j];
						nScoreOccurrences[ids[k]][j] += weight;
					}
			}
		}
		for (int i = 0; i < NPs.size(); i++)
			for (int j = 0; j < nScores; j++)
				NPScores[i][j] = (nScoreOccurrences[i][j] >= Math.max(minNScoreOccurrences, 1)) ? NPScores[i][j] / nScoreOccurrences[i][j] : Double.NaN;
		return NPScores;
	}

	/**
	 * The relevance of an NP tells how much its co-occurrences concentrate on a few other NPs.
	 * Let c(i,j) be the co-occurrences of NPs i and j (getNPCooccurrenceMatrix), p(j) = c(i,j) /
	 * sum of c(i,.) the co-occurrence distribution of NP i, and q(j) the share of NP j in all
	 * co-occurrences of the NPs other than i. An NP that co-occurs with all others as often as
	 * their own co-occurrences lead one to expect (p = q), as general NPs do, is not relevant. The
	 * relevance is (sum over j of p(j)^k q(j)^(1-k))^(1/(k-1)), the exponential of the Renyi
	 * divergence of order k (k > 1) of p from q: 1 when p = q, larger the more p concentrates.
	 * An NP without co-occurrences gets 0.
	 */
	public double[] getNPRelevanceScores(int k, boolean binaryCounting) {
		int nNPs = NPs.size();
		double[] relevanceScores = new double[nNPs];
		long[] totalCooccurrences = new long[nNPs];
		long allCooccurrences = 0;
		for (int d = 0; d < documentNPs.size(); d++) {
			int[] ids = documentNPs.get(d), frequencies = documentNPFrequencies.get(d);
			long documentWeight = 0;
			for (int m = 0; m < ids.length; m++)
				documentWeight += binaryCounting ? 1 : frequencies[m];
			for (int m = 0; m < ids.length; m++) {
				int weight = binaryCounting ? 1 : frequencies[m];
				totalCooccurrences[ids[m]] += weight * (documentWeight - weight);
			}
		}
		for (int i = 0; i < nNPs; i++)
			allCooccurrences += totalCooccurrences[i];

		int[][] NPDocuments = getNPDocuments();
		long[] row = new long[nNPs];
		int[] columns = new int[nNPs];
		for (int i = 0; i < nNPs; i++) {
			int nColumns = getCooccurrences(i, NPDocuments, binaryCounting, row, columns);
			double sum = 0;
			for (int m = 0; m < nColumns; m++) {
				int j = columns[m];
				double p = (double)row[j] / totalCooccurrences[i];
				double q = (double)totalCooccurrences[j] / (allCooccurrences - totalCooccurrences[i]);
				sum += Math.pow(p, k) * Math.pow(q, 1 - k);
				row[j] = 0;
			}
			relevanceScores[i] = (nColumns > 0) ? Math.pow(sum, 1.0 / (k - 1)) : 0;
		}
		return relevanceScores;
	}

	/**
	 * Removes the nNPsToRemove NPs with the lowest relevance scores (see getNPRelevanceScores);
	 * of equal scores the earlier NP goes first.
	 */
	public void removeIrrelevantNPs(int nNPsToRemove, int k, boolean binaryCounting) {
		if (nNPsToRemove <= 0)
			return;
		double[] relevanceScores = getNPRelevanceScores(k, binaryCounting);
		Integer[] order = new Integer[NPs.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		Arrays.sort(order, (a, b) -> Double.compare(relevanceScores[a], relevanceScores[b]));
		boolean[] remove = new boolean[NPs.size()];
		for (int i = 0; i < Math.min(nNPsToRemove, order.length); i++)
			remove[order[i]] = true;
		removeNPs(remove);
	}

	public void removeInfrequentNPs(int minTotalNOccurrences, boolean binaryCounting) {
		int[] totalNOccurrences = getNPTotalOccurrenceFrequencies(binaryCounting);
		boolean[] remove = new boolean[NPs.size()];
		for (int i = 0; i < remove.length; i++)
			remove[i] = totalNOccurrences[i] < minTotalNOccurrences;
		removeNPs(remove);
	}

	public void removeNP(String NP) {
		Integer index = NPIndices.get(NP);
		if (index != null) {
			boolean[] remove = new boolean[NPs.size()];
			remove[index] = true;
			removeNPs(remove);
		}
	}

	/**
	 * Replaces each NP by the thesaurus's replacement (lower case) and drops those it maps to
	 * nothing. NPs that end up equal are merged: their frequencies in a document add up.
	 */
	public void applyThesaurus(Thesaurus thesaurus) {
		LinkedHashMap<String,Integer> newIndices = new LinkedHashMap<String,Integer>();
		int[] newIndex = new int[NPs.size()];
		for (int i = 0; i < newIndex.length; i++) {
			String NP = thesaurus.replaceBy(NPs.get(i));
			if (NP == null)
				newIndex[i] = -1;
			else {
				newIndices.putIfAbsent(NP, newIndices.size());
				newIndex[i] = newIndices.get(NP);
			}
		}
		renumberNPs(newIndex, new ArrayList<String>(newIndices.keySet()));
	}

	/**
	 * Per document, its NPs (index and frequency) that occur at least minFrequency times in it.
	 */
	public Vector<SparseMatrixElementInteger>[] getNPOccurrenceMatrix(int minFrequency) {
		Vector<SparseMatrixElementInteger>[] occurrenceMatrix = new Vector[documentNPs.size()];
		for (int d = 0; d < occurrenceMatrix.length; d++) {
			int[] ids = documentNPs.get(d), frequencies = documentNPFrequencies.get(d);
			occurrenceMatrix[d] = new Vector<SparseMatrixElementInteger>();
			for (int k = 0; k < ids.length; k++)
				if (frequencies[k] >= minFrequency)
					occurrenceMatrix[d].add(new SparseMatrixElementInteger(ids[k], frequencies[k]));
		}
		return occurrenceMatrix;
	}

	/**
	 * Per NP i, the other NPs j it co-occurs with, in ascending order, and the number of
	 * co-occurrences: the number of documents that contain both (binary counting), or the sum over
	 * those documents of the product of their frequencies (full counting). The matrix is
	 * symmetric and has no diagonal.
	 */
	public Vector<SparseMatrixElementInteger>[] getNPCooccurrenceMatrix(boolean binaryCounting) {
		int nNPs = NPs.size();
		Vector<SparseMatrixElementInteger>[] cooccurrenceMatrix = new Vector[nNPs];
		int[][] NPDocuments = getNPDocuments();
		long[] row = new long[nNPs];
		int[] columns = new int[nNPs];
		for (int i = 0; i < nNPs; i++) {
			int nColumns = getCooccurrences(i, NPDocuments, binaryCounting, row, columns);
			Arrays.sort(columns, 0, nColumns);
			cooccurrenceMatrix[i] = new Vector<SparseMatrixElementInteger>(nColumns);
			for (int m = 0; m < nColumns; m++) {
				cooccurrenceMatrix[i].add(new SparseMatrixElementInteger(columns[m], (int)row[columns[m]]));
				row[columns[m]] = 0;
			}
		}
		return cooccurrenceMatrix;
	}

	private static synchronized void loadModels() {
		if (posModel == null)
			try (InputStream tokenizerStream = TermMapPreprocessor.class.getResourceAsStream(TOKENIZER_MODEL);
				InputStream posStream = TermMapPreprocessor.class.getResourceAsStream(POS_MODEL)) {
				tokenizerModel = new TokenizerModel(tokenizerStream);
				posModel = new POSModel(posStream);
			} catch (IOException e) {
				throw new UncheckedIOException("Cannot load the part-of-speech tagger.", e);
			}
	}

	private static boolean isNPWord(String token) {
		return token.length() >= 2 && token.chars().anyMatch(Character::isLetter);
	}

	private int getNPIndex(String NP) {
		Integer index = NPIndices.get(NP);
		if (index == null) {
			index = NPs.size();
			NPs.add(NP);
			NPIndices.put(NP, index);
		}
		return index;
	}

	private void addDocument(TreeMap<Integer,Integer> frequencies, double[] scores) {
		documentNPs.add(null);
		documentNPFrequencies.add(null);
		documentScores.add(scores);
		setDocument(documentNPs.size() - 1, frequencies);
	}

	private void setDocument(int d, TreeMap<Integer,Integer> frequencies) {
		int[] ids = new int[frequencies.size()], NPFrequencies = new int[frequencies.size()];
		int k = 0;
		for (Map.Entry<Integer,Integer> entry : frequencies.entrySet()) {
			ids[k] = entry.getKey();
			NPFrequencies[k++] = entry.getValue();
		}
		documentNPs.set(d, ids);
		documentNPFrequencies.set(d, NPFrequencies);
	}

	private int[] getNPTotalOccurrenceFrequencies(boolean binaryCounting, boolean scoredDocumentsOnly) {
		int[] totalNOccurrences = new int[NPs.size()];
		for (int d = 0; d < documentNPs.size(); d++)
			if (!scoredDocumentsOnly || documentScores.get(d) != null) {
				int[] ids = documentNPs.get(d), frequencies = documentNPFrequencies.get(d);
				for (int k = 0; k < ids.length; k++)
					totalNOccurrences[ids[k]] += binaryCounting ? 1 : frequencies[k];
			}
		return totalNOccurrences;
	}

	private void removeNPs(boolean[] remove) {
		ArrayList<String> newNPs = new ArrayList<String>();
		int[] newIndex = new int[NPs.size()];
		for (int i = 0; i < newIndex.length; i++)
			if (remove[i])
				newIndex[i] = -1;
			else {
				newIndex[i] = newNPs.size();
				newNPs.add(NPs.get(i));
			}
		renumberNPs(newIndex, newNPs);
	}

	/**
	 * Gives NP i the index newIndex[i], or drops it when that is -1; NPs given the same index are
	 * merged into newNPs's NP of that index.
	 */
	private void renumberNPs(int[] newIndex, ArrayList<String> newNPs) {
		for (int d = 0; d < documentNPs.size(); d++) {
			int[] ids = documentNPs.get(d), frequencies = documentNPFrequencies.get(d);
			TreeMap<Integer,Integer> newFrequencies = new TreeMap<Integer,Integer>();
			for (int k = 0; k < ids.length; k++)
				if (newIndex[ids[k]] != -1)
					newFrequencies.merge(newIndex[ids[k]], frequencies[k], Integer::sum);
			setDocument(d, newFrequencies);
		}
		NPs = newNPs;
		NPIndices = new HashMap<String,Integer>();
		for (int i = 0; i < NPs.size(); i++)
			NPIndices.put(NPs.get(i), i);
	}

	/**
	 * Per NP, the documents in which it occurs, in ascending order.
	 */
	private int[][] getNPDocuments() {
		int[] nDocuments = new int[NPs.size()];
		for (int[] ids : documentNPs)
			for (int id : ids)
				nDocuments[id]++;
		int[][] NPDocuments = new int[NPs.size()][];
		for (int i = 0; i < NPDocuments.length; i++)
			NPDocuments[i] = new int[nDocuments[i]];
		Arrays.fill(nDocuments, 0);
		for (int d = 0; d < documentNPs.size(); d++)
			for (int id : documentNPs.get(d))
				NPDocuments[id][nDocuments[id]++] = d;
		return NPDocuments;
	}

	/**
	 * Adds the co-occurrences of NP i with each other NP j to row[j], which must be 0 on entry,
	 * and lists those j in columns (unsorted). Returns their number.
	 */
	private int getCooccurrences(int i, int[][] NPDocuments, boolean binaryCounting, long[] row, int[] columns) {
		int nColumns = 0;
		for (int d : NPDocuments[i]) {
			int[] ids = documentNPs.get(d), frequencies = documentNPFrequencies.get(d);
			int weight = binaryCounting ? 1 : frequencies[Arrays.binarySearch(ids, i)];
			for (int k = 0; k < ids.length; k++)
				if (ids[k] != i) {
					if (row[ids[k]] == 0)
						columns[nColumns++] = ids[k];
					row[ids[k]] += weight * (binaryCounting ? 1 : frequencies[k]);
				}
		}
		return nColumns;
	}
}
