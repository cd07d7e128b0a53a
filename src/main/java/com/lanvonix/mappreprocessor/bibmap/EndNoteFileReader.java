package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.CharsetInputStreamReader;
import com.lanvonix.FileParser;
import com.lanvonix.FileReadException;
import com.lanvonix.FileSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;

/**
 * Reads an EndNote tagged (refer) export. A tag line is '%', a character and a space, as in
 * "%A Smith, John". A line without a tag continues the previous field: a keyword per line under %K,
 * or a wrapped title or abstract. A blank line or a %0 line (the reference type) ends a record.
 * RefWorksFileReader reads RefWorks exports, which hold their records in the same way, through
 * this class under their own tags.
 */
public class EndNoteFileReader extends BibliographicFileReader {
	public static final String[] FIELD_NAMES = new String[] { "%a", "%d", "%k", "%t", "%x" };
	public static final int A_FIELD_INDEX = 0;
	public static final int D_FIELD_INDEX = 1;
	public static final int K_FIELD_INDEX = 2;
	public static final int T_FIELD_INDEX = 3;
	public static final int X_FIELD_INDEX = 4;
	private String formatName;
	private String[] fieldNames;
	private String recordTypeTag;

	public EndNoteFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly) {
		this(fileSettings, parseFieldsForTermMapOnly, false);
	}

	public EndNoteFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly,
		boolean removeCopyrightStatements) {
		this(fileSettings, parseFieldsForTermMapOnly, removeCopyrightStatements, "EndNote", FIELD_NAMES, "%0");
	}

	/**
	 * For a format whose records are laid out as EndNote ones under other tags.
	 * @param formatName The name of the format in error messages.
	 * @param fieldNames The lower-case tags of the author, year, keyword, title and abstract fields,
	 * in that order.
	 * @param recordTypeTag The start of the line that gives the reference type and starts a record.
	 */
	protected EndNoteFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly,
		boolean removeCopyrightStatements, String formatName, String[] fieldNames, String recordTypeTag) {
		super(fileSettings, parseFieldsForTermMapOnly, removeCopyrightStatements);
		this.formatName = formatName;
		this.fieldNames = fieldNames;
		this.recordTypeTag = recordTypeTag;
		hasField = new boolean[fieldNames.length];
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

			readTaggedFile(FileParser.getInputStream(file.toURI()));
		} catch (Exception e) {
			if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1)
				throw new IOException("Error while reading " + formatName + " file '" +
					FileParser.formatFileNameForErrorMessage(file.getName()) + "' (line " +
					((FileReadException) e).getLineNumber() + "): " + e.getMessage());
			else
				throw new IOException("Error while reading " + formatName + " file '" +
					FileParser.formatFileNameForErrorMessage(file.getName()) + "': " + e.getMessage());
		} finally {
			if (reader != null)
				reader.close();
		}
	}

	@Override
	public boolean hasAbstractField() {
		return hasField(X_FIELD_INDEX);
	}

	@Override
	public boolean hasAffiliationsField() {
		return false;
	}

	@Override
	public boolean hasAuthorsField() {
		return hasField(A_FIELD_INDEX);
	}

	@Override
	public boolean hasAuthorKeywordsField() {
		return hasField(K_FIELD_INDEX);
	}

	@Override
	public boolean hasDatabaseKeywordsField() {
		return false;
	}

	@Override
	public boolean hasPublicationYearField() {
		return hasField(D_FIELD_INDEX);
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
		return hasField(T_FIELD_INDEX);
	}

	private void readTaggedFile(InputStream inputStream) throws IOException {
		LineNumberReader reader = null;
		StringBuffer[] fields = new StringBuffer[fieldNames.length];
		int currentFieldIndex = -1;
		boolean inRecord = false;
		int nDocuments = 0;

		try {
			reader = new LineNumberReader(new CharsetInputStreamReader(inputStream, fileSettings));

			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.trim().isEmpty() || line.startsWith(recordTypeTag)) {
					if (inRecord) {
						addDocument(fields);
						nDocuments++;
					}
					inRecord = line.startsWith(recordTypeTag);
					currentFieldIndex = -1;
				} else if (isTagLine(line, reader.getLineNumber())) {
					inRecord = true;
					currentFieldIndex = getFieldIndex(line.substring(0, 2).toLowerCase());
					if (currentFieldIndex != -1) {
						String value = line.substring(2).trim();

						// Authors and keywords repeat and are joined with "; "; a second year,
						// title or abstract in one record is an error.
						if (fields[currentFieldIndex] == null)
							fields[currentFieldIndex] = new StringBuffer(value);
						else if (currentFieldIndex == A_FIELD_INDEX || currentFieldIndex == K_FIELD_INDEX)
							fields[currentFieldIndex].append("; " + value);
						else
							throw new FileReadException("Multiple " + fieldNames[currentFieldIndex].toUpperCase() +
								" fields.", reader.getLineNumber());
					}
				} else if (currentFieldIndex != -1) {
					fields[currentFieldIndex].append(((currentFieldIndex == K_FIELD_INDEX) ? "; " : " ") + line.trim());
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
	 * Tells if a line starts with a tag. A line that starts with '%' but not with a tag makes the
	 * file invalid.
	 */
	protected boolean isTagLine(String line, int lineNumber) throws FileReadException {
		if (!line.startsWith("%"))
			return false;
		if (line.length() < 2 || (line.length() > 2 && line.charAt(2) != ' '))
			throw new FileReadException("File is invalid.", lineNumber);
		return true;
	}

	/**
	 * Returns the index of a tag that is read, or -1. As in RISFileReader, the title and abstract
	 * are read only for a term map, authors and keywords only for other maps, the year always.
	 */
	private int getFieldIndex(String tag) {
		for (int i = 0; i < fieldNames.length; i++)
			if (tag.equals(fieldNames[i]))
				return ((i == D_FIELD_INDEX) || (parseFieldsForTermMapOnly == (i == T_FIELD_INDEX || i == X_FIELD_INDEX))) ? i : -1;
		return -1;
	}

	/**
	 * Turns the fields of a record into a document and clears them for the next record.
	 */
	private void addDocument(StringBuffer[] fields) {
		Document document = new Document();

		if (fields[A_FIELD_INDEX] != null)
			document.authors = RISFileParser.parseAUA1(fields[A_FIELD_INDEX].toString());
		if (fields[D_FIELD_INDEX] != null)
			document.year = RISFileParser.parsePYY1(fields[D_FIELD_INDEX].toString());
		if (fields[K_FIELD_INDEX] != null)
			document.authorKeywords = RISFileParser.parseKW(fields[K_FIELD_INDEX].toString());
		if (fields[T_FIELD_INDEX] != null)
			document.title = RISFileParser.parseTIT1(fields[T_FIELD_INDEX].toString());
		if (fields[X_FIELD_INDEX] != null)
			document.docAbstract = RISFileParser.parseABN2(fields[X_FIELD_INDEX].toString(), removeCopyrightStatements);
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] != null)
				hasField[i] = true;
			fields[i] = null;
		}

		documents.addDocument(document);
	}
}
