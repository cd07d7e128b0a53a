/*
 * Reads an RIS-style tagged text file into Document objects added to the inherited documents
 * object. openFile rejects an empty file, then reopens it and passes the stream to readRISFile.
 * That method buffers tag values per record and, on each ER tag, parses them with RISFileParser
 * into one Document and clears the buffers. Four data items have two tag forms (AU/A1, AB/N2,
 * PY/Y1, TI/T1). When both occur, the first of the pair wins, and hasField marks only the form
 * actually used, so the matching accessors combine both flags.
 */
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

public class RISFileReader extends BibliographicFileReader {
	/**
	 * Lower-cased five-character tag prefixes. Each *_FIELD_INDEX constant is a tag's position
	 * here and its slot in the record buffers and in hasField, so the constants and this array
	 * must keep the same order.
	 */
	public static final String[] FIELD_NAMES = 
		new String[] { "a1  -", "ab  -", "au  -", "er  -", "kw  -", "n2  -", "py  -", "t1  -", "ti  -", "y1  -" };
	public static final int A1_FIELD_INDEX = 0;
	public static final int AB_FIELD_INDEX = 1;
	public static final int AU_FIELD_INDEX = 2;
	public static final int ER_FIELD_INDEX = 3;
	public static final int KW_FIELD_INDEX = 4;
	public static final int N2_FIELD_INDEX = 5;
	public static final int PY_FIELD_INDEX = 6;
	public static final int T1_FIELD_INDEX = 7;
	public static final int TI_FIELD_INDEX = 8;
	public static final int Y1_FIELD_INDEX = 9;
	
	public RISFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly) {
		this(fileSettings, parseFieldsForTermMapOnly, false);
	}

	public RISFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly, 
		boolean removeCopyrightStatements) {
		super(fileSettings, parseFieldsForTermMapOnly, removeCopyrightStatements);
		hasField = new boolean[FIELD_NAMES.length];
	}

	/**
	 * Any failure becomes an IOException naming the file. "(line n)" is added only when a
	 * FileReadException carries a line number other than -1; the no-documents check in readRISFile
	 * is thrown without one.
	 */
	public void openFile(File file) throws IOException {
		BufferedReader reader = null;
		
		try {
			reader = new BufferedReader(new CharsetInputStreamReader(
					FileParser.getInputStream(file.toURI()), fileSettings));
			// Only the first line is read, to reject an empty file; a fresh stream is opened for
			// the full pass.
			String firstLine = reader.readLine();
			reader.close();
		
			if (firstLine == null)
				throw new FileReadException("File is empty.");
			
			readRISFile(FileParser.getInputStream(file.toURI()));
		} catch (Exception e) {
			if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1)
				throw new IOException("Error while reading RIS file '" + 
					FileParser.formatFileNameForErrorMessage(file.getName()) + "' (line " + 
					((FileReadException) e).getLineNumber() + "): " + e.getMessage());
			else
				throw new IOException("Error while reading RIS file '" + 
					FileParser.formatFileNameForErrorMessage(file.getName()) + "': " + e.getMessage());
		} finally {
			if (reader != null)
				reader.close();
		}
	}

	public boolean hasAbstractField() {
		// Non-short-circuit OR of the two tag forms: true once any record's abstract was taken
		// from AB or from N2.
		return hasField(AB_FIELD_INDEX) | hasField(N2_FIELD_INDEX);
	}
	
	/**
	 * RIS records never supply affiliations, database keywords, references, source or times-cited
	 * data here, so those accessors report false.
	 */
	public boolean hasAffiliationsField() {
		return false;
	}
	
	public boolean hasAuthorsField() {
		return hasField(AU_FIELD_INDEX) | hasField(A1_FIELD_INDEX);
	}
	
	public boolean hasAuthorKeywordsField() {
		return hasField(KW_FIELD_INDEX);
	}
	
	public boolean hasDatabaseKeywordsField() {
		return false;
	}
	
	public boolean hasPublicationYearField() {
		return hasField(PY_FIELD_INDEX) | hasField(Y1_FIELD_INDEX);
	}
	
	public boolean hasReferencesField() {
		return false;
	}
	
	public boolean hasSourceField() {
		return false;
	}
	
	public boolean hasTimesCitedField() {
		return false;
	}
	
	public boolean hasTitleField() {
		return hasField(TI_FIELD_INDEX) | hasField(T1_FIELD_INDEX);
	}

	private void readRISFile(InputStream inputStream) throws IOException {
		LineNumberReader reader = null;
		StringBuffer[] fields = new StringBuffer[FIELD_NAMES.length];
		String line;
		int nDocuments = 0;
		
		try {
			reader = new LineNumberReader(new CharsetInputStreamReader(inputStream, fileSettings));
			line = reader.readLine();
		
			if (line == null)
				throw new FileReadException("File is empty.");

			for (; line != null; line = reader.readLine()) {
				// A line is a tag line only when characters 2 to 4 are two spaces and a dash.
				// Every other line is ignored, so wrapped text never extends a value.
				if (line.length() >= 5 && line.substring(2, 5).equals("  -")) {
					// A non-space right after the dash, as in "AU  -x", fails the file with its
					// line number.
					if (line.length() >= 6 && line.charAt(5) != ' ')
						throw new FileReadException("File is invalid.", reader.getLineNumber());
					
					// For "AU  - Smith, J." the tag is "au  -" and the value is "Smith, J.". Tags
					// outside FIELD_NAMES, such as "TY  -", match no branch and are dropped.
					String field = line.substring(0, 5).toLowerCase();
					String value = line.substring(5).trim();
					
					// Author and keyword tags are kept only when parseFieldsForTermMapOnly is
					// false, abstract and title tags only when it is true. PY, Y1 and ER are
					// handled in both modes.
					if (!parseFieldsForTermMapOnly && field.equals(FIELD_NAMES[A1_FIELD_INDEX])) {
						// Repeated A1, AU or KW lines are joined with "; ", so "Smith, J." and
						// "Lee, K." become "Smith, J.; Lee, K.".
						if (fields[A1_FIELD_INDEX] == null)
							fields[A1_FIELD_INDEX] = new StringBuffer(value);
						else
							fields[A1_FIELD_INDEX].append("; " + value);
					} else if (parseFieldsForTermMapOnly && field.equals(FIELD_NAMES[AB_FIELD_INDEX])) {
						// Abstract, title and year tags may occur once per record. Buffers are
						// cleared at each ER, so a second one before the next ER stops the read
						// with its line number.
						if (fields[AB_FIELD_INDEX] != null)
							throw new FileReadException("Multiple AB fields.", reader.getLineNumber());
						
						fields[AB_FIELD_INDEX] = new StringBuffer(value);
					} else if (!parseFieldsForTermMapOnly && field.equals(FIELD_NAMES[AU_FIELD_INDEX])) {
						if (fields[AU_FIELD_INDEX] == null)
							fields[AU_FIELD_INDEX] = new StringBuffer(value);
						else
							fields[AU_FIELD_INDEX].append("; " + value);
					} else if (!parseFieldsForTermMapOnly && field.equals(FIELD_NAMES[KW_FIELD_INDEX])) {
						if (fields[KW_FIELD_INDEX] == null)
							fields[KW_FIELD_INDEX] = new StringBuffer(value);
						else
							fields[KW_FIELD_INDEX].append("; " + value);
					} else if (parseFieldsForTermMapOnly && field.equals(FIELD_NAMES[N2_FIELD_INDEX])) {
						if (fields[N2_FIELD_INDEX] != null)
							throw new FileReadException("Multiple N2 fields.", reader.getLineNumber());
						
						fields[N2_FIELD_INDEX] = new StringBuffer(value);
					} else if (field.equals(FIELD_NAMES[PY_FIELD_INDEX])) {
						if (fields[PY_FIELD_INDEX] != null)
							throw new FileReadException("Multiple PY fields.", reader.getLineNumber());
						
						fields[PY_FIELD_INDEX] = new StringBuffer(value);
					} else if (parseFieldsForTermMapOnly && field.equals(FIELD_NAMES[T1_FIELD_INDEX])) {
						if (fields[T1_FIELD_INDEX] != null)
							throw new FileReadException("Multiple T1 fields.", reader.getLineNumber());
						
						fields[T1_FIELD_INDEX] = new StringBuffer(value);
					} else if (parseFieldsForTermMapOnly && field.equals(FIELD_NAMES[TI_FIELD_INDEX])) {
						if (fields[TI_FIELD_INDEX] != null)
							throw new FileReadException("Multiple TI fields.", reader.getLineNumber());
						
						fields[TI_FIELD_INDEX] = new StringBuffer(value);
					} else if (field.equals(FIELD_NAMES[Y1_FIELD_INDEX])) {
						if (fields[Y1_FIELD_INDEX] != null)
							throw new FileReadException("Multiple Y1 fields.", reader.getLineNumber());
						
						fields[Y1_FIELD_INDEX] = new StringBuffer(value);
					} else if (field.equals(FIELD_NAMES[ER_FIELD_INDEX])) {
						// ER closes a record and always adds a Document, even if every buffer is
						// empty. Tags collected after the last ER never become a document.
						Document document = new Document();
						
						// AU takes precedence over A1: when both are buffered only AU is parsed
						// and flagged, and A1 is nulled too so it cannot carry into the next
						// record. The same rule picks AB over N2, PY over Y1 and TI over T1.
						if (fields[AU_FIELD_INDEX] != null) {
							document.authors = RISFileParser.parseAUA1(fields[AU_FIELD_INDEX].toString());
							hasField[AU_FIELD_INDEX] = true;
							fields[AU_FIELD_INDEX] = null;
							fields[A1_FIELD_INDEX] = null;
						} else if (fields[A1_FIELD_INDEX] != null) {
							document.authors = RISFileParser.parseAUA1(fields[A1_FIELD_INDEX].toString());
							hasField[A1_FIELD_INDEX] = true;
							fields[A1_FIELD_INDEX] = null;
						}
						if (fields[AB_FIELD_INDEX] != null) {
							document.docAbstract = RISFileParser.parseABN2(
								fields[AB_FIELD_INDEX].toString(), removeCopyrightStatements);
							hasField[AB_FIELD_INDEX] = true;
							fields[AB_FIELD_INDEX] = null;
							fields[N2_FIELD_INDEX] = null;
						} else if (fields[N2_FIELD_INDEX] != null) {
							document.docAbstract = RISFileParser.parseABN2(
								fields[N2_FIELD_INDEX].toString(), removeCopyrightStatements);
							hasField[N2_FIELD_INDEX] = true;
							fields[N2_FIELD_INDEX] = null;
						}
						if (fields[KW_FIELD_INDEX] != null) {
							document.authorKeywords = RISFileParser.parseKW(fields[KW_FIELD_INDEX].toString());
							hasField[KW_FIELD_INDEX] = true;
							fields[KW_FIELD_INDEX] = null;
						}
						if (fields[PY_FIELD_INDEX] != null) {
							document.year = RISFileParser.parsePYY1(fields[PY_FIELD_INDEX].toString());
							hasField[PY_FIELD_INDEX] = true;
							fields[PY_FIELD_INDEX] = null;
							fields[Y1_FIELD_INDEX] = null;
						} else if (fields[Y1_FIELD_INDEX] != null) {
							document.year = RISFileParser.parsePYY1(fields[Y1_FIELD_INDEX].toString());
							hasField[Y1_FIELD_INDEX] = true;
							fields[Y1_FIELD_INDEX] = null;
						}
						if (fields[TI_FIELD_INDEX] != null) {
							document.title = RISFileParser.parseTIT1(fields[TI_FIELD_INDEX].toString());
							hasField[TI_FIELD_INDEX] = true;
							fields[TI_FIELD_INDEX] = null;
							fields[T1_FIELD_INDEX] = null;
						} else if (fields[T1_FIELD_INDEX] != null) {
							document.title = RISFileParser.parseTIT1(fields[T1_FIELD_INDEX].toString());
							hasField[T1_FIELD_INDEX] = true;
							fields[T1_FIELD_INDEX] = null;
						}

						documents.addDocument(document);
						// Counts ER tags seen, so the check after the loop can tell whether any
						// record was closed.
						nDocuments++;
					}
				}
			}

			reader.close();
			
			// A file that has lines but no ER tag yields no documents and is rejected. Because no
			// line number is given, openFile reports it without one.
			if (nDocuments == 0)
				throw new FileReadException("File is invalid.");
		} finally {
			if (reader != null)
				reader.close();
		}
	}
}
