package com.lanvonix.mappreprocessor.termmap;

import com.lanvonix.CharsetInputStreamReader;
import com.lanvonix.FileDataValues;
import com.lanvonix.FileParser;
import com.lanvonix.FileReadException;
import com.lanvonix.FileSettings;
import com.lanvonix.PatternMatcher;

import java.io.IOException;
import java.io.LineNumberReader;
import java.net.URI;
import java.util.List;
import java.util.Vector;

/**
 * Reads a LanvoNix corpus file, a text file with one document on each line, and optionally a
 * LanvoNix scores file: a header of SCORE or SCORE&lt;label&gt; columns and a row of scores for
 * each document, in the order of the corpus file, or without a header a score on each line. An
 * empty score is missing (NaN).
 */
public class TermMapFileReader {

	private static final String SCORE_COLUMN_HEADER = "score";

	/**
	 * A copyright statement: from a sentence that starts with a copyright sign or with
	 * "copyright" and a sign or a year, to the end of the document.
	 */
	private static final PatternMatcher CLEAN_PATTERN_COPYRIGHT = new PatternMatcher("(^|(?<=[.!?]))\\s*(\u00a9|\\([cC]\\)|(?i:copyright)\\s*(\u00a9|\\([cC]\\)|\\d{4})).*$", "");

	private FileSettings fileSettings;
	private boolean ignoreCopyrightStatements;
	private Vector<String> documents = new Vector<String>();
	private FileDataValues scores = new FileDataValues(SCORE_COLUMN_HEADER);

	public TermMapFileReader(FileSettings fileSettings, boolean ignoreCopyrightStatements) {
		this.fileSettings = fileSettings;
		this.ignoreCopyrightStatements = ignoreCopyrightStatements;
	}

	public void openFiles(String corpusFile, String scoresFile) throws IOException {
		documents = new Vector<String>();
		scores = new FileDataValues(SCORE_COLUMN_HEADER);
		try {
			readCorpusFile(new URI(corpusFile));
		} catch (Exception e) {
			throw readException("LanvoNix corpus file", e);
		}
		if (scoresFile != null)
			try {
				readScoresFile(new URI(scoresFile));
			} catch (Exception e) {
				throw readException("LanvoNix scores file", e);
			}
	}

	public int getNDocuments() {
		return documents.size();
	}

	public Vector<String> getDocuments() {
		return documents;
	}

	/**
	 * The scores of the documents; without a scores file there are none, and getValues gives null
	 * for every document.
	 */
	public FileDataValues getScores() {
		return scores;
	}

	private LineNumberReader openReader(URI uri) throws IOException {
		// One stream detects the charset, a fresh one is read from the start.
		return new LineNumberReader(new CharsetInputStreamReader(FileParser.getInputStream(uri), fileSettings.detectCharset(FileParser.getInputStream(uri))));
	}

	private void readCorpusFile(URI uri) throws IOException {
		try (LineNumberReader reader = openReader(uri)) {
			String line = reader.readLine();
			if (line == null)
				throw new FileReadException("File is empty.");
			while (line != null) {
				if (ignoreCopyrightStatements && CLEAN_PATTERN_COPYRIGHT.isMatch(line))
					line = CLEAN_PATTERN_COPYRIGHT.replace(line);
				documents.add(line);
				line = reader.readLine();
			}
		}
	}

	private void readScoresFile(URI uri) throws IOException {
		try (LineNumberReader reader = openReader(uri)) {
			String headerLine = reader.readLine();
			char delimiter = FileParser.detectHeaderLineDelimiter(headerLine);
			Vector<String> parsedHeaderLine = FileParser.parseDelimitedLine(headerLine, delimiter, reader.getLineNumber());
			if (parsedHeaderLine == null)
				throw new FileReadException("File is empty.");
			// A first line that is not a header holds the score of the first document, in one
			// unlabelled column.
			Vector<String> parsedFirstLine = null;
			if (!parsedHeaderLine.get(0).toLowerCase().matches("score([<].+[>])?")) {
				parsedFirstLine = parsedHeaderLine;
				parsedHeaderLine = new Vector<String>(List.of(SCORE_COLUMN_HEADER));
			}
			int nColumns = parsedHeaderLine.size();
			Vector<Vector<Double>> values = new Vector<Vector<Double>>();
			for (int i = 0; i < nColumns; i++) {
				String header = parsedHeaderLine.get(i).toLowerCase();
				if (!header.equals(SCORE_COLUMN_HEADER) && !header.matches("score[<].+[>]"))
					throw new FileReadException(FileParser.formatFileNameForErrorMessage(header.toUpperCase()) + " is not a valid column header.", reader.getLineNumber());
				values.add(new Vector<Double>(documents.size()));
			}

			Vector<String> parsedLine = (parsedFirstLine != null) ? parsedFirstLine : FileParser.parseDelimitedLine(reader.readLine(), delimiter, reader.getLineNumber());
			while (parsedLine != null) {
				if (values.get(0).size() == documents.size())
					throw new FileReadException("The scores file has more rows than the corpus file has lines.", reader.getLineNumber());
				if (parsedLine.size() != nColumns)
					throw new FileReadException("Incorrect number of columns.", reader.getLineNumber());
				for (int i = 0; i < nColumns; i++)
					values.get(i).add(FileParser.parseScore(parsedLine.get(i), true, reader.getLineNumber()));
				parsedLine = FileParser.parseDelimitedLine(reader.readLine(), delimiter, reader.getLineNumber());
			}
			if (values.get(0).size() < documents.size())
				throw new FileReadException("The scores file has fewer rows than the corpus file has lines.", reader.getLineNumber());

			for (int i = 0; i < nColumns; i++) {
				// The label is the text between the first < and the last >.
				String header = parsedHeaderLine.get(i);
				scores.addAttribute(header.equalsIgnoreCase(SCORE_COLUMN_HEADER) ? null : header.replaceFirst("(.*?[<])(.*)([>])", "$2"), values.get(i));
			}
		}
	}

	/**
	 * The error, with its line number in the message when it has one, as a FileReadException.
	 */
	private static FileReadException readException(String file, Exception e) {
		int lineNumber = (e instanceof FileReadException) ? ((FileReadException)e).getLineNumber() : -1;
		return new FileReadException("Error while reading " + file + ((lineNumber != -1) ? " (line " + lineNumber + "): " : ": ") + e.getMessage(), lineNumber);
	}
}
