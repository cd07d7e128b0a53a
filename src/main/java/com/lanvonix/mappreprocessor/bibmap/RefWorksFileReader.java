package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.CharsetInputStreamReader;
import com.lanvonix.FileParser;
import com.lanvonix.FileReadException;
import com.lanvonix.FileSettings;
import com.lanvonix.PatternMatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;

/**
 * Reads a RefWorks tagged export. A tag line is two capitals or digits and a space, as in
 * "A1 Smith, John". A line without a tag continues the previous field. A blank line or an RT line
 * (the reference type) ends a record.
 */
public class RefWorksFileReader extends BibliographicFileReader {
	public static final String[] FIELD_NAMES = new String[] { "a1", "ab", "k1", "t1", "yr" };
	public static final int A1_FIELD_INDEX = 0;
	public static final int AB_FIELD_INDEX = 1;
	public static final int K1_FIELD_INDEX = 2;
	public static final int T1_FIELD_INDEX = 3;
	public static final int YR_FIELD_INDEX = 4;
	public static final PatternMatcher CONTAINS_PATTERN_TAG = new PatternMatcher("^[A-Z][A-Z0-9]( |$)");

	public RefWorksFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly) {
		this(fileSettings, parseFieldsForTermMapOnly, false);
	}

	public RefWorksFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly,
		boolean removeCopyrightStatements) {
		super(fileSettings, parseFieldsForTermMapOnly, removeCopyrightStatements);
		hasField = new boolean[FIELD_NAMES.length];
	}

	@Override
	public void openFile(File file) throws IOException {
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new CharsetInputStreamReader(
					FileParser.getInputStream(file.toURI()), fileSettings));
			String firstLine = reader.readLine();
			reader.close();

			if (firstLine == null)
				throw new FileReadException("File is empty.");

			readRefWorksFile(FileParser.getInputStream(file.toURI()));
		} catch (Exception e) {
			if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1)
				throw new IOException("Error while reading RefWorks file '" +
					FileParser.formatFileNameForErrorMessage(file.getName()) + "' (line " +
					((FileReadException) e).getLineNumber() + "): " + e.getMessage());
			else
				throw new IOException("Error while reading RefWorks file '" +
					FileParser.formatFileNameForErrorMessage(file.getName()) + "': " + e.getMessage());
		} finally {
			if (reader != null)
				reader.close();
		}
	}

	@Override
	public boolean hasAbstractField() {
		return hasField(AB_FIELD_INDEX);
	}

	@Override
	public boolean hasAffiliationsField() {
		return false;
	}

	@Override
	public boolean hasAuthorsField() {
		return hasField(A1_FIELD_INDEX);
	}

	@Override
	public boolean hasAuthorKeywordsField() {
		return hasField(K1_FIELD_INDEX);
	}

	@Override
	public boolean hasDatabaseKeywordsField() {
		return false;
	}

	@Override
	public boolean hasPublicationYearField() {
		return hasField(YR_FIELD_INDEX);
	}

	@Override
	public boolean hasReferencesField() {
		return false;
	}

	@Override
	public boolean hasSourceField() {
		return false;
	}

	@Override
	public boolean hasTimesCitedField() {
		return false;
	}

	@Override
	public boolean hasTitleField() {
		return hasField(T1_FIELD_INDEX);
	}

	private void readRefWorksFile(InputStream inputStream) throws IOException {
		LineNumberReader reader = null;
		StringBuffer[] fields = new StringBuffer[FIELD_NAMES.length];
		int currentFieldIndex = -1;
		boolean inRecord = false;
		int nDocuments = 0;

		try {
			reader = new LineNumberReader(new CharsetInputStreamReader(inputStream, fileSettings));

			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.trim().isEmpty() || line.startsWith("RT ")) {
					if (inRecord) {
						addDocument(fields);
						nDocuments++;
					}
					inRecord = line.startsWith("RT ");
					currentFieldIndex = -1;
				} else if (CONTAINS_PATTERN_TAG.isMatch(line)) {
					inRecord = true;
					currentFieldIndex = getFieldIndex(line.substring(0, 2).toLowerCase());
					if (currentFieldIndex != -1) {
						String value = line.substring(2).trim();

						// Authors and keywords repeat and are joined with "; "; a second year,
						// title or abstract in one record is an error.
						if (fields[currentFieldIndex] == null)
							fields[currentFieldIndex] = new StringBuffer(value);
						else if (currentFieldIndex == A1_FIELD_INDEX || currentFieldIndex == K1_FIELD_INDEX)
							fields[currentFieldIndex].append("; " + value);
						else
							throw new FileReadException("Multiple " + FIELD_NAMES[currentFieldIndex].toUpperCase() +
								" fields.", reader.getLineNumber());
					}
				} else if (currentFieldIndex != -1) {
					fields[currentFieldIndex].append(((currentFieldIndex == K1_FIELD_INDEX) ? "; " : " ") + line.trim());
				}
			}

			if (inRecord) {
				addDocument(fields);
				nDocuments++;
			}
			reader.close();

			if (nDocuments == 0)
				throw new FileReadException("File is invalid.");
		} finally {
			if (reader != null)
				reader.close();
		}
	}

	/**
	 * Returns the index of a tag that is read, or -1. As in RISFileReader, the title and abstract
	 * are read only for a term map, authors and keywords only for other maps, the year always.
	 */
	private int getFieldIndex(String tag) {
		for (int i = 0; i < FIELD_NAMES.length; i++)
			if (tag.equals(FIELD_NAMES[i]))
				return ((i == YR_FIELD_INDEX) || (parseFieldsForTermMapOnly == (i == T1_FIELD_INDEX || i == AB_FIELD_INDEX))) ? i : -1;
		return -1;
	}

	/**
	 * Turns the fields of a record into a document and clears them for the next record.
	 */
	private void addDocument(StringBuffer[] fields) {
		Document document = new Document();

		if (fields[A1_FIELD_INDEX] != null)
			document.authors = RISFileParser.parseAUA1(fields[A1_FIELD_INDEX].toString());
		if (fields[YR_FIELD_INDEX] != null)
			document.year = RISFileParser.parsePYY1(fields[YR_FIELD_INDEX].toString());
		if (fields[K1_FIELD_INDEX] != null)
			document.authorKeywords = RISFileParser.parseKW(fields[K1_FIELD_INDEX].toString());
		if (fields[T1_FIELD_INDEX] != null)
			document.title = RISFileParser.parseTIT1(fields[T1_FIELD_INDEX].toString());
		if (fields[AB_FIELD_INDEX] != null)
			document.docAbstract = RISFileParser.parseABN2(fields[AB_FIELD_INDEX].toString(), removeCopyrightStatements);
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] != null)
				hasField[i] = true;
			fields[i] = null;
		}

		documents.addDocument(document);
	}
}
