/*
 * Reads a Scopus export file, a delimited text table with one header row, into the document
 * collection inherited from BibliographicFileReader. openFile passes the file's stream to
 * readScopusFile and turns any failure into an IOException that names the file. readScopusFile
 * maps each recognised header column to a slot in FIELD_NAMES, then turns each data row into a
 * Document through ScopusFileParser. While it reads, it sets the inherited hasField flags, which
 * the has*Field methods report afterwards. The flags therefore only carry meaning once openFile
 * has returned.
 */
package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.CharsetInputStreamReader;
import com.lanvonix.FileParser;
import com.lanvonix.FileReadException;
import com.lanvonix.FileSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.util.ArrayList;

/**
 * Column-driven reader: only header names listed in FIELD_NAMES are used, and any other column in
 * the file is ignored.
 */
public class ScopusFileReader extends BibliographicFileReader {
    /**
     * Lower-case header names compared exactly against each lower-cased header cell; each entry's
     * position must equal its *_FIELD_INDEX constant below, since both arrays are indexed by those
     * constants.
     */
    public static final String[] FIELD_NAMES =
            new String[] {"abstract", "affiliations", "art. no.", "author keywords", "authors", "cited by", "doi", "eid", "index keywords", "issue", "page start", "page end", "references", "source title", "title", "volume", "year"};
    /**
     * Slot numbers into FIELD_NAMES, fieldIndices and hasField; for example SOURCE_FIELD_INDEX 13
     * selects "source title" and TITLE_FIELD_INDEX 14 selects "title".
     */
    public static final int ABSTRACT_FIELD_INDEX = 0;
    public static final int AFFILIATIONS_FIELD_INDEX = 1;
    public static final int ART_NO_FIELD_INDEX = 2;
    public static final int AUTHOR_KEYWORDS_FIELD_INDEX = 3;
    public static final int AUTHORS_FIELD_INDEX = 4;
    public static final int CITED_BY_FIELD_INDEX = 5;
    public static final int DOI_FIELD_INDEX = 6;
    public static final int EID_FIELD_INDEX = 7;
    public static final int INDEX_KEYWORDS_FIELD_INDEX = 8;
    public static final int ISSUE_FIELD_INDEX = 9;
    public static final int PAGE_START_FIELD_INDEX = 10;
    public static final int PAGE_END_FIELD_INDEX = 11;
    public static final int REFERENCES_FIELD_INDEX = 12;
    public static final int SOURCE_FIELD_INDEX = 13;
    public static final int TITLE_FIELD_INDEX = 14;
    public static final int VOLUME_FIELD_INDEX = 15;
    public static final int YEAR_FIELD_INDEX = 16;

    /**
     * The two flags are kept by the superclass and read by readScopusFile: one selects which
     * columns are parsed, the other is passed on to abstract parsing.
     */
    public ScopusFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly, boolean removeCopyrightStatements) {
        super(fileSettings, parseFieldsForTermMapOnly, removeCopyrightStatements);

        // One flag per FIELD_NAMES entry; a flag turns true once any row yields a value for that
        // column.
        this.hasField = new boolean[FIELD_NAMES.length];
    }

    /**
     * Any exception from opening or parsing, including runtime ones, is rethrown as an IOException
     * carrying the formatted file name and the original message.
     */
    @Override
    public void openFile(File file) throws IOException {
        try {
            this.readScopusFile(FileParser.getInputStream(file.toURI()));
        } catch (Exception e) {
            if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1) {
                throw new IOException("Error while reading Scopus file '" + FileParser.formatFileNameForErrorMessage(file.getName()) + "' (line " + ((FileReadException) e).getLineNumber() + "): " + e.getMessage());
            } else {
                throw new IOException("Error while reading Scopus file '" + FileParser.formatFileNameForErrorMessage(file.getName()) + "': " + e.getMessage());
            }
        }
    }

    /**
     * Each has*Field method reports the flag that readScopusFile set for its column, so it
     * reflects only the file read most recently.
     */
    @Override
    public boolean hasAbstractField() {
        return this.hasField(ABSTRACT_FIELD_INDEX);
    }

    @Override
    public boolean hasAffiliationsField() {
        return this.hasField(AFFILIATIONS_FIELD_INDEX);
    }

    @Override
    public boolean hasAuthorsField() {
        return this.hasField(AUTHORS_FIELD_INDEX);
    }

    @Override
    public boolean hasAuthorKeywordsField() {
        return this.hasField(AUTHOR_KEYWORDS_FIELD_INDEX);
    }

    /**
     * Database keywords correspond to the Scopus "index keywords" column.
     */
    @Override
    public boolean hasDatabaseKeywordsField() {
        return this.hasField(INDEX_KEYWORDS_FIELD_INDEX);
    }

    @Override
    public boolean hasPublicationYearField() {
        return this.hasField(YEAR_FIELD_INDEX);
    }

    @Override
    public boolean hasReferencesField() {
        return this.hasField(REFERENCES_FIELD_INDEX);
    }

    @Override
    public boolean hasSourceField() {
        return this.hasField(SOURCE_FIELD_INDEX);
    }

    /**
     * Times cited corresponds to the "cited by" column, which is flagged only when parseCitedBy
     * returns something other than -1 for some row.
     */
    @Override
    public boolean hasTimesCitedField() {
        return this.hasField(CITED_BY_FIELD_INDEX);
    }

    @Override
    public boolean hasTitleField() {
        return this.hasField(TITLE_FIELD_INDEX);
    }

    /**
     * Parses the header, then reads row by row until the line parser returns null, adding one
     * Document per row whose field count matches the header. Errors raised as FileReadException
     * carry the current reader line number.
     */
    private void readScopusFile(InputStream inputStream) throws IOException {
        LineNumberReader reader = null;
        // Column position in the file for each FIELD_NAMES slot; -1 means the column was not found
        // or is not parsed in the current mode.
        int[] fieldIndices = new int[FIELD_NAMES.length];
        for (int i = 0; i < fieldIndices.length; i++) {
            fieldIndices[i] = -1;
        }

        try {
            // LineNumberReader lets each error report the physical line being read; decoding
            // follows the charset in fileSettings.
            reader = new LineNumberReader(new CharsetInputStreamReader(inputStream, this.fileSettings));

            String headerLine = reader.readLine();
            // The delimiter is detected once from the header and reused for every data row, so all
            // rows must use the same separator.
            char delimiter = ScopusFileParser.detectDelimiter(headerLine);
            java.util.ArrayList<String> parsedHeaderLine = ScopusFileParser.parseDelimitedLine(headerLine, delimiter, reader.getLineNumber());
            // A null result from the header parse is taken to mean the file has no content at all.
            if (parsedHeaderLine == null) {
                throw new FileReadException("File is empty.");
            }

            // Matches header cells to slots. With parseFieldsForTermMapOnly set, only abstract,
            // cited by, eid, title and year are recorded. Otherwise every field except abstract is
            // recorded. For example, the header "Authors,Title,Year" in full mode gives authors 0,
            // title 1, year 2.
            for (int i = 0; i < parsedHeaderLine.size(); i++) {
                // Lower-casing makes header matching case-insensitive, so "Source title" and
                // "SOURCE TITLE" both match; surrounding spaces are not trimmed here.
                String s = parsedHeaderLine.get(i).toLowerCase();

                // Each branch stores the first column index and fails on a second column with the
                // same name, so a duplicated header is never silently resolved to either column.
                if (this.parseFieldsForTermMapOnly && s.equals(FIELD_NAMES[ABSTRACT_FIELD_INDEX])) {
                    if (fieldIndices[ABSTRACT_FIELD_INDEX] != -1) {
                        throw new FileReadException("Multiple ABSTRACT fields.", reader.getLineNumber());
                    } else {
                        fieldIndices[ABSTRACT_FIELD_INDEX] = i;
                    }
                } else if (!this.parseFieldsForTermMapOnly && s.equals(FIELD_NAMES[AFFILIATIONS_FIELD_INDEX])) {
                    if (fieldIndices[AFFILIATIONS_FIELD_INDEX] != -1) {
                        throw new FileReadException("Multiple AFFILIATIONS fields.", reader.getLineNumber());
                    } else {
                        fieldIndices[AFFILIATIONS_FIELD_INDEX] = i;
                    }
                } else if (!this.parseFieldsForTermMapOnly && s.equals(FIELD_NAMES[ART_NO_FIELD_INDEX])) {
                    if (fieldIndices[ART_NO_FIELD_INDEX] != -1) {
                        throw new FileReadException("Multiple ART. NO. fields.", reader.getLineNumber());
                    } else {
                        fieldIndices[ART_NO_FIELD_INDEX] = i;
                    }
                } else if (!this.parseFieldsForTermMapOnly && s.equals(FIELD_NAMES[AUTHOR_KEYWORDS_FIELD_INDEX])) {
                    if (fieldIndices[AUTHOR_KEYWORDS_FIELD_INDEX] != -1) {
                        throw new FileReadException("Multiple AUTHOR KEYWORDS fields.", reader.getLineNumber());
                    } else {
                        fieldIndices[AUTHOR_KEYWORDS_FIELD_INDEX] = i;
                    }
                } else if (!this.parseFieldsForTermMapOnly && s.equals(FIELD_NAMES[AUTHORS_FIELD_INDEX])) {
                    if (fieldIndices[AUTHORS_FIELD_INDEX] != -1) {
                        throw new FileReadException("Multiple AUTHORS fields.", reader.getLineNumber());
                    } else {
                        fieldIndices[AUTHORS_FIELD_INDEX] = i;
                    }
                } else if (s.equals(FIELD_NAMES[CITED_BY_FIELD_INDEX])) {
                    if (fieldIndices[CITED_BY_FIELD_INDEX] != -1) {
                        throw new FileReadException("Multiple CITED BY fields.", reader.getLineNumber());
                    } else {
                        fieldIndices[CITED_BY_FIELD_INDEX] = i;
                    }
                } else if (!this.parseFieldsForTermMapOnly && s.equals(FIELD_NAMES[DOI_FIELD_INDEX])) {
                    if (fieldIndices[DOI_FIELD_INDEX] != -1) {
                        throw new FileReadException("Multiple DOI fields.", reader.getLineNumber());
                    } else {
                        fieldIndices[DOI_FIELD_INDEX] = i;
                    }
                } else if (s.equals(FIELD_NAMES[EID_FIELD_INDEX])) {
                    if (fieldIndices[EID_FIELD_INDEX] != -1) {
                        throw new FileReadException("Multiple EID fields.", reader.getLineNumber());
                    } else {
                        fieldIndices[EID_FIELD_INDEX] = i;
                    }
                } else if (!this.parseFieldsForTermMapOnly && s.equals(FIELD_NAMES[INDEX_KEYWORDS_FIELD_INDEX])) {
                    if (fieldIndices[INDEX_KEYWORDS_FIELD_INDEX] != -1) {
                        throw new FileReadException("Multiple INDEX KEYWORDS fields.", reader.getLineNumber());
                    } else {
                        fieldIndices[INDEX_KEYWORDS_FIELD_INDEX] = i;
                    }
                } else if (!this.parseFieldsForTermMapOnly && s.equals(FIELD_NAMES[ISSUE_FIELD_INDEX])) {
                    if (fieldIndices[ISSUE_FIELD_INDEX] != -1) {
                        throw new FileReadException("Multiple ISSUE fields.", reader.getLineNumber());
                    } else {
                        fieldIndices[ISSUE_FIELD_INDEX] = i;
                    }
                } else if (!this.parseFieldsForTermMapOnly && s.equals(FIELD_NAMES[PAGE_START_FIELD_INDEX])) {
                    if (fieldIndices[PAGE_START_FIELD_INDEX] != -1) {
                        throw new FileReadException("Multiple PAGE START fields.", reader.getLineNumber());
                    } else {
                        fieldIndices[PAGE_START_FIELD_INDEX] = i;
                    }
                } else if (!this.parseFieldsForTermMapOnly && s.equals(FIELD_NAMES[PAGE_END_FIELD_INDEX])) {
                    if (fieldIndices[PAGE_END_FIELD_INDEX] != -1) {
                        throw new FileReadException("Multiple PAGE END fields.", reader.getLineNumber());
                    } else {
                        fieldIndices[PAGE_END_FIELD_INDEX] = i;
                    }
                } else if (!this.parseFieldsForTermMapOnly && s.equals(FIELD_NAMES[REFERENCES_FIELD_INDEX])) {
                    if (fieldIndices[REFERENCES_FIELD_INDEX] != -1) {
                        throw new FileReadException("Multiple REFERENCES fields.", reader.getLineNumber());
                    } else {
                        fieldIndices[REFERENCES_FIELD_INDEX] = i;
                    }
                } else if (s.equals(FIELD_NAMES[TITLE_FIELD_INDEX])) {
                    if (fieldIndices[TITLE_FIELD_INDEX] != -1) {
                        throw new FileReadException("Multiple TITLE fields.", reader.getLineNumber());
                    } else {
                        fieldIndices[TITLE_FIELD_INDEX] = i;
                    }
                } else if (!this.parseFieldsForTermMapOnly && s.equals(FIELD_NAMES[SOURCE_FIELD_INDEX])) {
                    if (fieldIndices[SOURCE_FIELD_INDEX] != -1) {
                        throw new FileReadException("Multiple SOURCE TITLE fields.", reader.getLineNumber());
                    } else {
                        fieldIndices[SOURCE_FIELD_INDEX] = i;
                    }
                } else if (!this.parseFieldsForTermMapOnly && s.equals(FIELD_NAMES[VOLUME_FIELD_INDEX])) {
                    if (fieldIndices[VOLUME_FIELD_INDEX] != -1) {
                        throw new FileReadException("Multiple VOLUME fields.", reader.getLineNumber());
                    } else {
                        fieldIndices[VOLUME_FIELD_INDEX] = i;
                    }
                } else if (s.equals(FIELD_NAMES[YEAR_FIELD_INDEX])) {
                    if (fieldIndices[YEAR_FIELD_INDEX] != -1) {
                        throw new FileReadException("Multiple YEAR fields.", reader.getLineNumber());
                    } else {
                        fieldIndices[YEAR_FIELD_INDEX] = i;
                    }
                }
            }

            // Every data row must split into exactly this many fields, because fieldIndices refer
            // to header positions.
            int nColumns = parsedHeaderLine.size();

            // The first data row is parsed before the loop, and the next row at the end of each
            // pass, so the loop test sees null as soon as the parser reports no more rows.
            String line = reader.readLine();
            java.util.ArrayList<String> parsedLine = ScopusFileParser.parseDelimitedLine(line, delimiter, reader.getLineNumber());
            while (parsedLine != null) {
                // Rows with the header's field count become documents; rows that parse to zero
                // fields are skipped; any other count aborts the whole read.
                if (parsedLine.size() == nColumns) {
                    Document document = new Document();

                    // For each recorded column, the cell is parsed and stored on the document, and
                    // the column flag is set only when the parser returns a real value: null for
                    // text and lists, -1 for numbers.
                    if (fieldIndices[ABSTRACT_FIELD_INDEX] != -1) {
                        String s = ScopusFileParser.parseAbstract(parsedLine.get(fieldIndices[ABSTRACT_FIELD_INDEX]), this.removeCopyrightStatements);
                        document.docAbstract = s;
                        if (s != null) {
                            this.hasField[ABSTRACT_FIELD_INDEX] = true;
                        }
                    }
                    // The same affiliations cell is parsed twice, once into organization names and
                    // once into country names.
                    if (fieldIndices[AFFILIATIONS_FIELD_INDEX] != -1) {
                        java.util.ArrayList<String> organizations = ScopusFileParser.parseAffiliationsOrganizations(parsedLine.get(fieldIndices[AFFILIATIONS_FIELD_INDEX]));
                        document.organizations = organizations;
                        java.util.ArrayList<String> countries = ScopusFileParser.parseAffiliationsCountries(parsedLine.get(fieldIndices[AFFILIATIONS_FIELD_INDEX]));
                        document.countries = countries;
                        // The flag is set when organizations is non-null or the country list is
                        // non-empty; countries is dereferenced here without a null check.
                        if ((organizations != null) || (!countries.isEmpty())) {
                            this.hasField[AFFILIATIONS_FIELD_INDEX] = true;
                        }
                    }
                    if (fieldIndices[ART_NO_FIELD_INDEX] != -1) {
                        String s = ScopusFileParser.parseArtNo(parsedLine.get(fieldIndices[ART_NO_FIELD_INDEX]));
                        document.artNo = s;
                        if (s != null) {
                            this.hasField[ART_NO_FIELD_INDEX] = true;
                        }
                    }
                    if (fieldIndices[AUTHOR_KEYWORDS_FIELD_INDEX] != -1) {
                        java.util.ArrayList<String> authorKeywords = ScopusFileParser.parseAuthorKeywords(parsedLine.get(fieldIndices[AUTHOR_KEYWORDS_FIELD_INDEX]));
                        document.authorKeywords = authorKeywords;
                        if (authorKeywords != null) {
                            this.hasField[AUTHOR_KEYWORDS_FIELD_INDEX] = true;
                        }
                    }
                    if (fieldIndices[AUTHORS_FIELD_INDEX] != -1) {
                        java.util.ArrayList<String> authors = ScopusFileParser.parseAuthors(parsedLine.get(fieldIndices[AUTHORS_FIELD_INDEX]));
                        document.authors = authors;
                        if (authors != null) {
                            this.hasField[AUTHORS_FIELD_INDEX] = true;
                        }
                    }
                    // -1 is the no-value result for citation counts and is stored on the document
                    // as is.
                    if (fieldIndices[CITED_BY_FIELD_INDEX] != -1) {
                        int nCitations = ScopusFileParser.parseCitedBy(parsedLine.get(fieldIndices[CITED_BY_FIELD_INDEX]));
                        document.nCitations = nCitations;
                        if (nCitations != -1) {
                            this.hasField[CITED_BY_FIELD_INDEX] = true;
                        }
                    }
                    if (fieldIndices[DOI_FIELD_INDEX] != -1) {
                        String s = ScopusFileParser.parseDOI(parsedLine.get(fieldIndices[DOI_FIELD_INDEX]));
                        document.doi = s;
                        if (s != null) {
                            this.hasField[DOI_FIELD_INDEX] = true;
                        }
                    }
                    // The EID becomes the document identifier.
                    if (fieldIndices[EID_FIELD_INDEX] != -1) {
                        String s = ScopusFileParser.parseEID(parsedLine.get(fieldIndices[EID_FIELD_INDEX]));
                        document.id = s;
                        if (s != null) {
                            this.hasField[EID_FIELD_INDEX] = true;
                        }
                    }
                    if (fieldIndices[INDEX_KEYWORDS_FIELD_INDEX] != -1) {
                        java.util.ArrayList<String> indexKeywords = ScopusFileParser.parseIndexKeywords(parsedLine.get(fieldIndices[INDEX_KEYWORDS_FIELD_INDEX]));
                        document.databaseKeywords = indexKeywords;
                        if (indexKeywords != null) {
                            this.hasField[INDEX_KEYWORDS_FIELD_INDEX] = true;
                        }
                    }
                    if (fieldIndices[ISSUE_FIELD_INDEX] != -1) {
                        String s = ScopusFileParser.parseIssue(parsedLine.get(fieldIndices[ISSUE_FIELD_INDEX]));
                        document.issue = s;
                        if (s != null) {
                            this.hasField[ISSUE_FIELD_INDEX] = true;
                        }
                    }
                    if (fieldIndices[PAGE_START_FIELD_INDEX] != -1) {
                        String s = ScopusFileParser.parsePageStart(parsedLine.get(fieldIndices[PAGE_START_FIELD_INDEX]));
                        document.beginPage = s;
                        if (s != null) {
                            this.hasField[PAGE_START_FIELD_INDEX] = true;
                        }
                    }
                    if (fieldIndices[PAGE_END_FIELD_INDEX] != -1) {
                        String s = ScopusFileParser.parsePageEnd(parsedLine.get(fieldIndices[PAGE_END_FIELD_INDEX]));
                        document.endPage = s;
                        if (s != null) {
                            this.hasField[PAGE_END_FIELD_INDEX] = true;
                        }
                    }
                    // References are parsed into Reference objects rather than strings.
                    if (fieldIndices[REFERENCES_FIELD_INDEX] != -1) {
                        java.util.ArrayList<Reference> references = ScopusFileParser.parseReferences(parsedLine.get(fieldIndices[REFERENCES_FIELD_INDEX]));
                        document.references = references;
                        if (references != null) {
                            this.hasField[REFERENCES_FIELD_INDEX] = true;
                        }
                    }
                    if (fieldIndices[TITLE_FIELD_INDEX] != -1) {
                        String s = ScopusFileParser.parseTitle(parsedLine.get(fieldIndices[TITLE_FIELD_INDEX]));
                        document.title = s;
                        if (s != null) {
                            this.hasField[TITLE_FIELD_INDEX] = true;
                        }
                    }
                    if (fieldIndices[SOURCE_FIELD_INDEX] != -1) {
                        String s = ScopusFileParser.parseSourceTitle(parsedLine.get(fieldIndices[SOURCE_FIELD_INDEX]));
                        document.source = s;
                        if (s != null) {
                            this.hasField[SOURCE_FIELD_INDEX] = true;
                        }
                    }
                    if (fieldIndices[VOLUME_FIELD_INDEX] != -1) {
                        String s = ScopusFileParser.parseVolume(parsedLine.get(fieldIndices[VOLUME_FIELD_INDEX]));
                        document.volume = s;
                        if (s != null) {
                            this.hasField[VOLUME_FIELD_INDEX] = true;
                        }
                    }
                    // The year follows the same -1 convention as the citation count.
                    if (fieldIndices[YEAR_FIELD_INDEX] != -1) {
                        int year = ScopusFileParser.parseYear(parsedLine.get(fieldIndices[YEAR_FIELD_INDEX]));
                        document.year = year;
                        if (year != -1) {
                            this.hasField[YEAR_FIELD_INDEX] = true;
                        }
                    }

                    // A match key is built only when at least one author was parsed, using the
                    // first author. The year is turned into text by concatenation, so 2015 gives
                    // "2015" and a missing year of -1 gives "-1". The remaining parts pass through
                    // as they are, possibly null.
                    if ((document.authors != null) && !document.authors.isEmpty()) {
                        document.matchKey = ScopusFileParser.makeMatchKey(document.authors.get(0), document.year + "", document.source, document.volume, document.beginPage, document.artNo);
                    }

                    // A document is added even when none of its fields produced a value.
                    this.documents.addDocument(document);
                } else if (parsedLine.size() != 0) {
                    // The error names the line just read, so a row with 5 fields under a 6-column
                    // header fails at that row's line.
                    throw new FileReadException("Incorrect number of columns.", reader.getLineNumber());
                }

                // The line number passed is the one after this read, matching the row about to be
                // parsed.
                line = reader.readLine();
                parsedLine = ScopusFileParser.parseDelimitedLine(line, delimiter, reader.getLineNumber());
            }
            reader.close();
        } finally {
            // Closing here also covers every path that throws before the close inside the try
            // block.
            if (reader != null) {
                reader.close();
            }
        }
    }
}
