/*
 * Reads a three-document corpus and its scores file with TermMapFileReader, extracts noun phrases
 * per document with that document's score row, and checks counts and average scores, then a scores
 * file without a header and one with too few rows. resource turns a test resource into the URI
 * string that openFiles takes, and getValues(i) gives the score row for document i.
 */
package com.lanvonix.mappreprocessor.termmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvonix.FileDataValues;
import com.lanvonix.FileReadException;
import com.lanvonix.FileSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TermMapFileReaderTest
{
	String resource(String name) throws Exception
	{
		// getResource returns null for a missing resource, so a missing test file fails here with
		// a NullPointerException.
		return getClass().getResource(name).toURI().toString();
	}

	@Test
	void corpusWithScoresGivesTermAverages() throws Exception
	{
		TermMapFileReader reader = new TermMapFileReader(new FileSettings(), true);
		reader.openFiles(resource("corpus.txt"), resource("scores.txt"));
		FileDataValues scores = reader.getScores();
		assertEquals(3, reader.getNDocuments());
		assertEquals("citations", scores.getAttributeLabel(1));
		// The third document has no score row, so getValues gives null for it.
		assertNull(scores.getValues(2));

		// As the corpus tab of the wizard extracts the terms.
		TermMapPreprocessor preprocessor = new TermMapPreprocessor();
		for (int i = 0; i < reader.getNDocuments(); i++)
			preprocessor.extractNPsFromDocument(reader.getDocuments().get(i), scores.getValues(i));
		List<String> NPs = Arrays.asList(preprocessor.getNPs());
		// Neither phrase may appear among the noun phrases, and the whole list is printed if one
		// does.
		assertFalse(NPs.contains("elsevier ltd.") || NPs.contains("rights"), NPs.toString());

		int networks = NPs.indexOf("citation networks");
		// The phrase is counted 3 times in all but only 2 times in documents with scores, so the
		// averages with true come from those two.
		assertEquals(3, preprocessor.getNPTotalOccurrenceFrequencies(true)[networks]);
		assertEquals(2, preprocessor.getNPTotalOccurrenceFrequenciesScores(true)[networks]);
		double[] averages = preprocessor.getNPScores(true, 1)[networks];
		assertEquals(2015, averages[0], 1e-9);
		assertEquals(4, averages[1], 1e-9);
		// With false the average weighs the occurrences, here two of 2010 and one of 2020, giving
		// (4020 + 2020) / 3, about 2013.33.
		assertEquals((2 * 2010 + 2020) / 3.0, preprocessor.getNPScores(false, 1)[networks][0], 1e-9);
		assertTrue(Double.isNaN(preprocessor.getNPScores(true, 2)[networks][1]));
	}

	@Test
	void scoresFileWithoutAHeaderIsOneUnlabelledColumn(@TempDir Path dir) throws Exception
	{
		TermMapFileReader reader = new TermMapFileReader(new FileSettings(), false);
		// With no header the scores form one column without a label, and the empty third line
		// reads as NaN.
		reader.openFiles(resource("corpus.txt"), Files.write(dir.resolve("scores.txt"), List.of("2010", "2020", "")).toUri().toString());
		FileDataValues scores = reader.getScores();
		assertEquals(1, scores.getNAttributes());
		assertNull(scores.getAttributeLabel(0));
		assertEquals(List.of(2010.0, 2020.0, Double.NaN), scores.getAttributeValues(0));
	}

	@Test
	void scoresFileWithTooFewRowsIsReported() throws Exception
	{
		TermMapFileReader reader = new TermMapFileReader(new FileSettings(), false);
		FileReadException e = assertThrows(FileReadException.class, () -> reader.openFiles(resource("corpus.txt"), resource("scores-short.txt")));
		// The line number is reported both by getLineNumber and inside the message.
		assertEquals(3, e.getLineNumber());
		assertTrue(e.getMessage().startsWith("Error while reading LanvoNix scores file (line 3)"), e.getMessage());
	}
}
