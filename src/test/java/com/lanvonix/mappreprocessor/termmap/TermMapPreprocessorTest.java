/*
 * Tests the noun-phrase pipeline on tiny documents. The `extract` helper feeds each text to a
 * fresh `TermMapPreprocessor`, and `count` reads a phrase's total from the frequency array at that
 * phrase's index in `getNPs`. Each test then changes the phrase set in place, by removing labels,
 * applying a thesaurus, removing a phrase from a clone or filtering by relevance, so each test
 * builds its own preprocessor.
 */
package com.lanvonix.mappreprocessor.termmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvonix.CreateMapWizardDataTermMap;
import com.lanvonix.FileSettings;
import com.lanvonix.mappreprocessor.SparseMatrixElementInteger;
import com.lanvonix.mappreprocessor.Thesaurus;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class TermMapPreprocessorTest
{
	/**
	 * Holds "citation networks" twice and "citation data" once in a single document, so counting
	 * per document and counting every occurrence give different numbers.
	 */
	static final String NETWORKS = "Citation networks are studied with citation data and citation networks.";
	/**
	 * Upper-case labels ending in a colon, as in a structured abstract; extraction is expected to
	 * keep them as the phrases "background" and "methods" until the labels are removed.
	 */
	static final String STRUCTURED = "BACKGROUND: Citation networks grow every year. METHODS: We counted the citations.";

	static TermMapPreprocessor extract(String... documents)
	{
		TermMapPreprocessor preprocessor = new TermMapPreprocessor();
		for (String document : documents)
			preprocessor.extractNPsFromDocument(document, null);
		return preprocessor;
	}

	static int count(TermMapPreprocessor preprocessor, String NP, boolean binaryCounting)
	{
		// A phrase that was not extracted gives index -1, so the array access throws and the test
		// fails with an exception rather than an assertion message.
		return preprocessor.getNPTotalOccurrenceFrequencies(binaryCounting)[Arrays.asList(preprocessor.getNPs()).indexOf(NP)];
	}

	String resource(String name) throws Exception
	{
		return getClass().getResource(name).toURI().toString();
	}

	@Test
	void extractsNounPhrasesAndDropsStructuredAbstractLabels()
	{
		TermMapPreprocessor preprocessor = extract("We propose a new method for social network analysis.", STRUCTURED);
		List<String> NPs = Arrays.asList(preprocessor.getNPs());
		assertTrue(NPs.containsAll(List.of("new method", "social network analysis", "citation networks", "background", "methods")), NPs.toString());
		for (String word : List.of("we", "propose", "a", "for", "grow", "every", "counted", "the"))
			assertTrue(NPs.stream().noneMatch(NP -> Arrays.asList(NP.split(" ")).contains(word)), word);

		CreateMapWizardDataTermMap.removeStructuredAbstractLabels(preprocessor);
		NPs = Arrays.asList(preprocessor.getNPs());
		assertFalse(NPs.contains("background") || NPs.contains("methods"), NPs.toString());
		assertTrue(NPs.contains("citation networks"));
	}

	@Test
	void countsBinaryOrFullAndBuildsTheMatrices()
	{
		TermMapPreprocessor preprocessor = extract(NETWORKS, STRUCTURED);
		assertEquals(2, count(preprocessor, "citation networks", true));
		// With NETWORKS and STRUCTURED, two occurrences in the first document plus one in the
		// second make 3, while binary counting gives one per document, 2.
		assertEquals(3, count(preprocessor, "citation networks", false));

		int networks = Arrays.asList(preprocessor.getNPs()).indexOf("citation networks");
		int data = Arrays.asList(preprocessor.getNPs()).indexOf("citation data");
		Vector<SparseMatrixElementInteger> binaryRow = preprocessor.getNPCooccurrenceMatrix(true)[data];
		Vector<SparseMatrixElementInteger> fullRow = preprocessor.getNPCooccurrenceMatrix(false)[data];
		// "citation data" shares one document with "citation networks", so the binary value is 1;
		// the full row has only that entry, with value 2, so no other phrase shares a document
		// with "citation data".
		assertEquals(List.of(networks, 1), List.of(binaryRow.get(0).index, binaryRow.get(0).value));
		assertEquals(List.of(1, 2), List.of(fullRow.size(), fullRow.get(0).value));
		Vector<SparseMatrixElementInteger>[] occurrences = preprocessor.getNPOccurrenceMatrix(1);
		assertEquals(2, occurrences.length);
		assertEquals(2, occurrences[0].stream().filter(e -> e.index == networks).findFirst().get().value);

		TermMapPreprocessor clone = preprocessor.clone();
		clone.removeNP("citation networks");
		assertEquals(preprocessor.getNNPs() - 1, clone.getNNPs());
		// The original still counts 3 after its clone lost the phrase, so removing from a clone
		// must leave the original untouched.
		assertEquals(3, count(preprocessor, "citation networks", false));
	}

	@Test
	void thesaurusMergesVariantsAndDropsIgnoredTerms() throws Exception
	{
		TermMapPreprocessor preprocessor = extract(NETWORKS, STRUCTURED);
		Thesaurus thesaurus = new Thesaurus(new FileSettings());
		thesaurus.importThesaurusFile(resource("thesaurus.txt"));
		preprocessor.applyThesaurus(thesaurus);

		List<String> NPs = Arrays.asList(preprocessor.getNPs());
		assertFalse(NPs.contains("citation data") || NPs.contains("citations"), NPs.toString());
		// The full count rises from 3 to 4 under the thesaurus, but the binary count stays 2
		// because both documents already held the phrase.
		assertEquals(4, count(preprocessor, "citation networks", false));
		assertEquals(2, count(preprocessor, "citation networks", true));

		// A replacement that is itself a label, in another case, would chain.
		IOException e = assertThrows(IOException.class, () -> new Thesaurus(new FileSettings()).importThesaurusFile(resource("thesaurus-chain.txt")));
		assertTrue(e.getMessage().contains("line 2"), e.getMessage());
	}

	@Test
	void specificTermsAreMoreRelevantThanGeneralOnes()
	{
		TermMapPreprocessor preprocessor = extract(
			"The study reports results on neural networks and deep learning.",
			"Our study discusses the results for neural networks and image recognition.",
			"The study reports results on gene expression and cancer cells.",
			"Our study discusses the results for gene expression and cancer cells.");
		// "study" and "results" occur in all four documents and each specific phrase in only two,
		// so only the general phrases are expected to go.
		preprocessor.removeIrrelevantNPs(2, 2, true);
		List<String> NPs = Arrays.asList(preprocessor.getNPs());
		assertFalse(NPs.contains("study") || NPs.contains("results"), NPs.toString());
		assertTrue(NPs.containsAll(List.of("neural networks", "gene expression", "cancer cells")), NPs.toString());
	}
}
