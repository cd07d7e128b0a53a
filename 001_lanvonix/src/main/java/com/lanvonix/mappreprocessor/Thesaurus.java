/*
 * Loads a two-column delimited mapping file into a lower-cased map and uses it to rewrite labels.
 * The constructor only stores the FileSettings. importThesaurusFile opens the file from a URI
 * string, detects its charset and passes both to readThesaurusFile. readThesaurusFile checks the
 * header and every row and installs the new map only after all checks pass, so a failed import
 * keeps any earlier map. replaceBy can be called before any import, and then it only lower-cases.
 */
package com.lanvonix.mappreprocessor;

import com.lanvonix.CharsetInputStreamReader;
import com.lanvonix.FileParser;
import com.lanvonix.FileReadException;
import com.lanvonix.FileSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Contains a mapping data structure (a thesaurus).
 */
public class Thesaurus {

	/**
	 * Header cells are lower-cased before they are compared with these, so these names must stay
	 * lower case to match.
	 */
	public static final String LABEL_COLUMN_HEADER = "label", REPLACE_BY_COLUMN_HEADER="replace by";
	
	/**
	 * Null until an import succeeds; keys and values are lower case.
	 */
	private TreeMap<String,String> thesaurus;
	private FileSettings fileSettings;

	public Thesaurus(FileSettings fileSettings) {
		this.fileSettings = fileSettings;
	}

	/**
	 * Example with nyc mapped to "new york" and anon mapped to an empty cell: "NYC" gives "new
	 * york", "Anon" gives null so the label is dropped, and "Paris" gives "paris" because unmapped
	 * labels pass through lower-cased.
	 */
	public String replaceBy(String label) {
		String replaceBy;

		if (label == null)
			return null;
		else
			label = label.toLowerCase();

		if (thesaurus == null)
			return label;
		else {
			replaceBy = thesaurus.get(label);
			if (replaceBy == null)
				return label;
			else if (replaceBy.equals(""))
				return null;
			else
				return replaceBy;
		}
	}

	/**
	 * The URI is opened twice: the first stream goes to charset detection and the second is read
	 * with the detected charset.
	 */
	public void importThesaurusFile(String thesaurusFile) throws IOException {
		URI thesaurusFileURI;

		try {
			thesaurusFileURI = new URI(thesaurusFile);
			readThesaurusFile(
				FileParser.getInputStream(thesaurusFileURI),
				fileSettings.detectCharset(
					FileParser.getInputStream(thesaurusFileURI)
				)
			);
		} catch (Exception e) {
			// Any failure, including a malformed URI, becomes an IOException. The line number is
			// added only when a FileReadException carries one other than -1.
			if (e instanceof FileReadException
				&&
				((FileReadException)e).getLineNumber() != -1)
				throw new IOException(
					"Error while reading LanvoNix thesaurus file (line " + ((FileReadException)e).getLineNumber() + "): " + e.getMessage()
				);
			else
				throw new IOException(
					"Error while reading LanvoNix thesaurus file: " + e.getMessage()
				);
		}
	}

	private void readThesaurusFile(InputStream inputStream, Charset charset) throws IOException {
		LineNumberReader reader = null;
		Vector<String> parsedLine, parsedHeaderLine;
		String headerLine, headerElement;
		Vector<Vector<String> > parsedLines = new Vector<Vector<String> >();
		Vector<Integer> lineNumbers = new Vector<Integer>();
		char delimiter;
		int i, labelColumn = -1, replaceByColumn = -1, nColumns, nLines;
		String label;
		String replaceBy;

		// Read the thesaurus file
		try {
			reader = new LineNumberReader(
				new CharsetInputStreamReader(inputStream, charset)
			);

			headerLine = reader.readLine();
			// The delimiter found in the header is reused for every data row.
			delimiter = FileParser.detectHeaderLineDelimiter(headerLine);
			parsedHeaderLine = FileParser.parseDelimitedLine(
				headerLine,
				delimiter,
				reader.getLineNumber()
			);
			if (parsedHeaderLine == null)
				throw new FileReadException("File is empty.");

			// Each header cell must be exactly one of the two names and neither may repeat, and
			// both are required below, so a valid file has exactly two columns in either order.
			for (i=0; i<parsedHeaderLine.size(); i++) {
				headerElement = parsedHeaderLine.get(i).toLowerCase();
				if (headerElement.equals(""))
					throw new FileReadException(
						"Column header is empty.",
						reader.getLineNumber()
					);
				else if (headerElement.equals(LABEL_COLUMN_HEADER)) {
					if (labelColumn != -1)
						throw new FileReadException(
							"Multiple LABEL columns.",
							reader.getLineNumber()
						);
					else
						labelColumn = i;
				} else if (headerElement.equals(REPLACE_BY_COLUMN_HEADER)) {
					if (replaceByColumn != -1)
						throw new FileReadException(
							"Multiple REPLACE BY columns.",
							reader.getLineNumber()
						);
					else
						replaceByColumn = i;
				} else
					throw new FileReadException(
						FileParser.formatFileNameForErrorMessage(headerElement.toUpperCase()) + " is not a valid column header.",
						reader.getLineNumber()
					);
			}
			if (labelColumn == -1)
				throw new FileReadException(
					"There must be a LABEL column.",
					reader.getLineNumber()
				);
			if (replaceByColumn == -1)
				throw new FileReadException(
					"There must be a REPLACE BY column.",
					reader.getLineNumber()
				);

			nColumns = parsedHeaderLine.size();
			parsedLine = FileParser.parseDelimitedLine(
				reader.readLine(),
				delimiter,
				reader.getLineNumber()
			);
			while (parsedLine != null) {
				// Each data row must have as many cells as the header, which means two.
				if (parsedLine.size() != nColumns)
					throw new FileReadException(
						"Incorrect number of columns.",
						reader.getLineNumber()
					);
				parsedLines.add(parsedLine);
				// Kept parallel to parsedLines so the later chain check can report the file line
				// of the row that fails.
				lineNumbers.add(reader.getLineNumber());

				parsedLine = FileParser.parseDelimitedLine(
					reader.readLine(),
					delimiter,
					reader.getLineNumber()
				);
			}
			reader.close();
		} finally {
			if (reader != null)
				reader.close();
		}

		// Parse thesaurus data
		TreeMap<String,String> newThesaurus = new TreeMap<String,String>();
		nLines = parsedLines.size();
		for (i=0; i<nLines; i++) {
			parsedLine = parsedLines.get(i);
			label = parsedLine.get(labelColumn).toLowerCase();
			replaceBy = parsedLine.get(replaceByColumn).toLowerCase();
			// A row whose two cells are equal after lower-casing adds nothing. When a label
			// repeats, the later row's replacement overwrites the earlier one.
			if (!label.equals(replaceBy))
				newThesaurus.put(label, replaceBy);
		}

		// Rejects a row whose REPLACE BY value is also a LABEL key, so that replacements do not
		// chain. Keys are lower case, so the value is lower-cased before the look-up.
		for (i=0; i<nLines; i++)
			if (newThesaurus.containsKey(parsedLines.get(i).get(replaceByColumn).toLowerCase()))
				throw new FileReadException(
					"A label cannot be both in the LABEL column and in the REPLACE BY column.",
					lineNumbers.get(i)
				);
		thesaurus = newThesaurus;
	}

}
