/*
 * Reads a PubMed-style tagged text file into Document objects added to the inherited documents
 * object. openFile rejects an empty file, then reopens it and streams it through readPubMedFile.
 * That method collects each record's tag values in a buffer array and hands them to addDocument
 * when a new PMID tag begins or the input ends. addDocument parses the buffers with
 * PubMedFileParser, clears them and sets flags in hasField, which the has...Field accessors
 * report. parseFieldsForTermMapOnly decides which tags are kept: abstract and title when true,
 * affiliation, author and keyword tags when false, date and PMID always.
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

public class PubMedFileReader extends BibliographicFileReader {
	/**
	 * Lower-cased five-character tag prefixes. Each *_FIELD_INDEX constant is a tag's position
	 * here and also its slot in the record buffers and in hasField, so the constants and this
	 * array must keep the same order.
	 */
	public static final String[] FIELD_NAMES = 
		new String[] { "ab  -", "ad  -", "au  -", "dp  -", "mh  -", "ot  -", "pmid-", "ti  -" };
	public static final int AB_FIELD_INDEX = 0;
	public static final int AD_FIELD_INDEX = 1;
	public static final int AU_FIELD_INDEX = 2;
	public static final int DP_FIELD_INDEX = 3;
	public static final int MH_FIELD_INDEX = 4;
	public static final int OT_FIELD_INDEX = 5;
	public static final int PMID_FIELD_INDEX = 6;
	public static final int TI_FIELD_INDEX = 7;
	
	public PubMedFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly) {
		this(fileSettings, parseFieldsForTermMapOnly, false);
	}

	public PubMedFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly, 
		boolean removeCopyrightStatements) {
		super(fileSettings, parseFieldsForTermMapOnly, removeCopyrightStatements);
		// One flag per tag, set by addDocument once any record of the file has carried that tag;
		// this class never resets it.
		hasField = new boolean[FIELD_NAMES.length];
	}

	/**
	 * Any failure, including the empty-file check, is rethrown as an IOException naming the file.
	 * A FileReadException with a line number other than -1 adds "(line n)" to the message.
	 */
	public void openFile(File file) throws IOException {
		BufferedReader reader = null;
		
		try {
			reader = new BufferedReader(new CharsetInputStreamReader(
					FileParser.getInputStream(file.toURI()), fileSettings));
			// Only the first line is read, to reject an empty file; the stream is then closed and
			// a fresh one is opened for the full pass.
			String firstLine = reader.readLine();
			reader.close();
		
			if (firstLine == null)
				throw new FileReadException("File is empty.");
			
			readPubMedFile(FileParser.getInputStream(file.toURI()));
		} catch (Exception e) {
			if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1)
				throw new IOException("Error while reading PubMed file '" + 
					FileParser.formatFileNameForErrorMessage(file.getName()) + "' (line " + 
					((FileReadException) e).getLineNumber() + "): " + e.getMessage());
			else
				throw new IOException("Error while reading PubMed file '" + 
					FileParser.formatFileNameForErrorMessage(file.getName()) + "': " + e.getMessage());
		} finally {
			if (reader != null)
				reader.close();
		}
	}
	
	public boolean hasAbstractField() {
		return hasField(AB_FIELD_INDEX);
	}
	
	public boolean hasAffiliationsField() {
		return hasField(AD_FIELD_INDEX);
	}
	
	public boolean hasAuthorsField() {
		return hasField(AU_FIELD_INDEX);
	}
	
	public boolean hasAuthorKeywordsField() {
		return hasField(OT_FIELD_INDEX);
	}
	
	public boolean hasDatabaseKeywordsField() {
		return hasField(MH_FIELD_INDEX);
	}
	
	public boolean hasPublicationYearField() {
		return hasField(DP_FIELD_INDEX);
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
		return hasField(TI_FIELD_INDEX);
	}

	private void readPubMedFile(InputStream inputStream) throws IOException {
		LineNumberReader reader = null;
		StringBuffer[] fields = new StringBuffer[FIELD_NAMES.length];
		int currentFieldIndex = -1;
		String line;
		
		try {
			reader = new LineNumberReader(new CharsetInputStreamReader(inputStream, fileSettings));
			line = reader.readLine();
		
			if (line == null)
				throw new FileReadException("File is empty.");

			for (; line != null; line = reader.readLine()) {
				// A line counts only when it has at least five characters and a dash or space at
				// index 4. Other lines, such as blank separators, are skipped without changing
				// currentFieldIndex. A non-space at index 5, as in "AB  -x", fails the file with
				// its line number.
				if (line.length() >= 5 && (line.charAt(4) == '-' || line.charAt(4) == ' ')) {
					if (line.length() >= 6 && line.charAt(5) != ' ')
						throw new FileReadException("File is invalid.", reader.getLineNumber());
					
					// For "AB  - First part" the tag is "ab  -" and the value is "First part". A
					// following "      second part" yields tag "     " and is appended below,
					// giving "First part second part".
					String field = line.substring(0, 5).toLowerCase();
					String value = line.substring(5).trim();
					
					// Tags not kept under the current parseFieldsForTermMapOnly setting fall to
					// the final else, like unknown tags. Abstract, title and date may occur once
					// per record, because addDocument clears the buffers; a second one stops the
					// read.
					if (parseFieldsForTermMapOnly && field.equals(FIELD_NAMES[AB_FIELD_INDEX])) {
						if (fields[AB_FIELD_INDEX] != null)
							throw new FileReadException("Multiple AB fields.", reader.getLineNumber());
						fields[AB_FIELD_INDEX] = new StringBuffer(value);
						currentFieldIndex = AB_FIELD_INDEX;
					} else if (!parseFieldsForTermMapOnly && field.equals(FIELD_NAMES[AD_FIELD_INDEX])) {
						// Repeated affiliation, author and keyword lines share one buffer joined
						// by "; ", so AU lines "Smith J" and "Lee K" become "Smith J; Lee K".
						if (fields[AD_FIELD_INDEX] == null)
							fields[AD_FIELD_INDEX] = new StringBuffer(value);
						else
							fields[AD_FIELD_INDEX].append("; " + value);
						
						currentFieldIndex = AD_FIELD_INDEX;
					} else if (!parseFieldsForTermMapOnly && field.equals(FIELD_NAMES[AU_FIELD_INDEX])) {
						if (fields[AU_FIELD_INDEX] == null)
							fields[AU_FIELD_INDEX] = new StringBuffer(value);
						else
							fields[AU_FIELD_INDEX].append("; " + value);
						
						currentFieldIndex = AU_FIELD_INDEX;
					} else if (field.equals(FIELD_NAMES[DP_FIELD_INDEX])) {
						if (fields[DP_FIELD_INDEX] != null)
							throw new FileReadException("Multiple DP fields.", reader.getLineNumber());

						fields[DP_FIELD_INDEX] = new StringBuffer(value);
						currentFieldIndex = DP_FIELD_INDEX;
					} else if (!parseFieldsForTermMapOnly && field.equals(FIELD_NAMES[MH_FIELD_INDEX])) {
						if (fields[MH_FIELD_INDEX] == null)
							fields[MH_FIELD_INDEX] = new StringBuffer(value);
						else
							fields[MH_FIELD_INDEX].append("; " + value);
						
						currentFieldIndex = MH_FIELD_INDEX;
					} else if (!parseFieldsForTermMapOnly && field.equals(FIELD_NAMES[OT_FIELD_INDEX])) {
						if (fields[OT_FIELD_INDEX] == null)
							fields[OT_FIELD_INDEX] = new StringBuffer(value);
						else
							fields[OT_FIELD_INDEX].append("; " + value);
						
						currentFieldIndex = OT_FIELD_INDEX;
					} else if (parseFieldsForTermMapOnly && field.equals(FIELD_NAMES[TI_FIELD_INDEX])) {
						if (fields[TI_FIELD_INDEX] != null)
							throw new FileReadException("Multiple TI fields.", reader.getLineNumber());
						
						fields[TI_FIELD_INDEX] = new StringBuffer(value);
						currentFieldIndex = TI_FIELD_INDEX;
					} else if (field.equals(FIELD_NAMES[PMID_FIELD_INDEX])) {
						// A PMID starts a record, so an already buffered PMID means the previous
						// record is complete and is emitted before the new one is stored. Tags
						// read before the first PMID stay buffered and join the first record.
						if (fields[PMID_FIELD_INDEX] != null)
							addDocument(fields);
						
						fields[PMID_FIELD_INDEX] = new StringBuffer(value);					
						currentFieldIndex = PMID_FIELD_INDEX;
					} else if (field.equals("     ")) {
						// Only abstract, affiliation and title text continues across lines, joined
						// by one space; continuation lines of other tags are ignored.
						if (currentFieldIndex == AB_FIELD_INDEX)
							fields[AB_FIELD_INDEX].append(" " + value);
						else if (currentFieldIndex == AD_FIELD_INDEX)
							fields[AD_FIELD_INDEX].append(" " + value);
						else if (currentFieldIndex == TI_FIELD_INDEX)
							fields[TI_FIELD_INDEX].append(" " + value);
					} else {
						// Clearing the current field keeps continuation lines after an unknown or
						// excluded tag from extending the field read before it.
						currentFieldIndex = -1;
					}
				}
			}

			reader.close();
			// This flushes the last record, if a PMID started one.
			if (fields[PMID_FIELD_INDEX] != null)
				addDocument(fields);
		} finally {
			if (reader != null)
				reader.close();
		}
	}
	
	/**
	 * Each present buffer is parsed into its Document member, its hasField flag is set and its
	 * slot is nulled, so the same array starts empty for the next record. Absent tags leave that
	 * member untouched.
	 */
	private void addDocument(StringBuffer[] fields) {
		Document document = new Document();
		
		if (fields[AB_FIELD_INDEX] != null) {
			document.docAbstract = PubMedFileParser.parseAB(fields[AB_FIELD_INDEX].toString(), removeCopyrightStatements);
			hasField[AB_FIELD_INDEX] = true;
			fields[AB_FIELD_INDEX] = null;
		}
		if (fields[AD_FIELD_INDEX] != null) {
			document.organizations = PubMedFileParser.parseAD(fields[AD_FIELD_INDEX].toString());
			hasField[AD_FIELD_INDEX] = true;
			fields[AD_FIELD_INDEX] = null;
		}
		if (fields[AU_FIELD_INDEX] != null) {
			document.authors = PubMedFileParser.parseAU(fields[AU_FIELD_INDEX].toString());
			hasField[AU_FIELD_INDEX] = true;
			fields[AU_FIELD_INDEX] = null;
		}
		if (fields[DP_FIELD_INDEX] != null) {
			document.year = PubMedFileParser.parseDP(fields[DP_FIELD_INDEX].toString());
			hasField[DP_FIELD_INDEX] = true;
			fields[DP_FIELD_INDEX] = null;
		}
		if (fields[MH_FIELD_INDEX] != null) {
			document.databaseKeywords = PubMedFileParser.parseMH(fields[MH_FIELD_INDEX].toString());
			hasField[MH_FIELD_INDEX] = true;
			fields[MH_FIELD_INDEX] = null;
		}
		if (fields[OT_FIELD_INDEX] != null) {
			document.authorKeywords = PubMedFileParser.parseOT(fields[OT_FIELD_INDEX].toString());
			hasField[OT_FIELD_INDEX] = true;
			fields[OT_FIELD_INDEX] = null;
		}
		if (fields[PMID_FIELD_INDEX] != null) {
			document.id = PubMedFileParser.parsePMID(fields[PMID_FIELD_INDEX].toString());
			hasField[PMID_FIELD_INDEX] = true;
			fields[PMID_FIELD_INDEX] = null;
		}
		if (fields[TI_FIELD_INDEX] != null) {
			document.title = PubMedFileParser.parseTI(fields[TI_FIELD_INDEX].toString());
			hasField[TI_FIELD_INDEX] = true;
			fields[TI_FIELD_INDEX] = null;
		}
		
		documents.addDocument(document);
	}
}
