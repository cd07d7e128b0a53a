package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.FileParser;
import com.lanvonix.FileSettings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

/**
 * Reads Europe PMC search results: a JSON file {"resultList":{"result":[...]}}, the layout of a
 * Europe PMC search answer, or the results that EuropePMCFileDownloader has downloaded, with their
 * reference lists when it was asked for them. Keywords are the author keywords, MeSH headings the
 * database keywords. The abstract is read for term maps only, keywords and references for
 * bibliographic maps only.
 */
public class EuropePMCFileReader extends JSONFileReader {
    public static final int ABSTRACT_FIELD_INDEX = 0;
    public static final int AFFILIATION_FIELD_INDEX = 1;
    public static final int AUTHOR_FIELD_INDEX = 2;
    public static final int AUTHOR_KEYWORDS_FIELD_INDEX = 3;
    public static final int DATABASE_KEYWORDS_FIELD_INDEX = 4;
    public static final int PUBLICATION_YEAR_FIELD_INDEX = 5;
    public static final int REFERENCE_FIELD_INDEX = 6;
    public static final int SOURCE_FIELD_INDEX = 7;
    public static final int TIMES_CITED_FIELD_INDEX = 8;
    public static final int TITLE_FIELD_INDEX = 9;

    public EuropePMCFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly) {
        super(fileSettings, parseFieldsForTermMapOnly);
        hasField = new boolean[10];
    }

    /**
     * Opens a JSON file as EuropePMCFileWriter writes it. The documents are added to those of
     * the files opened before.
     * @param file input file
     * @throws IOException
     */
    @Override
    public void openFile(File file) throws IOException {
        try {
            readJSONData(readJSONFile(file, "/resultList/result"));
        } catch (Exception e) {
            throw new IOException("Error while reading Europe PMC JSON file '" + FileParser.formatFileNameForErrorMessage(file.getName()) + "': " + e.getMessage());
        }
    }

    /**
     * Opens the item objects that EuropePMCFileDownloader has downloaded.
     * @param itemObjects input item objects
     * @throws IOException
     */
    @Override
    public void openJSONData(JSONArray itemObjects) throws IOException {
        try {
            // The downloader decodes the items as UTF-8.
            fileSettings.setCharset(StandardCharsets.UTF_8);
            readJSONData(itemObjects);
        } catch (Exception e) {
            throw new IOException("Error while processing Europe PMC data: " + e.getMessage());
        }
    }

    @Override
    public boolean hasAbstractField() {
        return hasField(ABSTRACT_FIELD_INDEX);
    }

    @Override
    public boolean hasAffiliationsField() {
        return hasField(AFFILIATION_FIELD_INDEX);
    }

    @Override
    public boolean hasAuthorsField() {
        return hasField(AUTHOR_FIELD_INDEX);
    }

    @Override
    public boolean hasAuthorKeywordsField() {
        return hasField(AUTHOR_KEYWORDS_FIELD_INDEX);
    }

    @Override
    public boolean hasDatabaseKeywordsField() {
        return hasField(DATABASE_KEYWORDS_FIELD_INDEX);
    }

    @Override
    public boolean hasPublicationYearField() {
        return hasField(PUBLICATION_YEAR_FIELD_INDEX);
    }

    @Override
    public boolean hasReferencesField() {
        return hasField(REFERENCE_FIELD_INDEX);
    }

    @Override
    public boolean hasSourceField() {
        return hasField(SOURCE_FIELD_INDEX);
    }

    @Override
    public boolean hasTimesCitedField() {
        return hasField(TIMES_CITED_FIELD_INDEX);
    }

    @Override
    public boolean hasTitleField() {
        return hasField(TITLE_FIELD_INDEX);
    }

    /**
     * Parses the items into documents and records which fields occur in at least one document. An
     * empty item array is invalid.
     */
    private void readJSONData(JSONArray itemObjects) throws IOException {
        if (itemObjects.length() == 0) {
            throw new IOException("Invalid JSON data format.");
        }
        for (int i = 0; i < itemObjects.length(); i++) {
            Document document = EuropePMCFileParser.parseItem(itemObjects.getJSONObject(i), parseFieldsForTermMapOnly);
            documents.addDocument(document);
            if (document.docAbstract != null) {
                hasField[ABSTRACT_FIELD_INDEX] = true;
                nDocumentsWithAbstract++;
            }
            if (!document.organizations.isEmpty()) {
                hasField[AFFILIATION_FIELD_INDEX] = true;
            }
            if (!document.authors.isEmpty()) {
                hasField[AUTHOR_FIELD_INDEX] = true;
            }
            if (!document.authorKeywords.isEmpty()) {
                hasField[AUTHOR_KEYWORDS_FIELD_INDEX] = true;
            }
            if (!document.databaseKeywords.isEmpty()) {
                hasField[DATABASE_KEYWORDS_FIELD_INDEX] = true;
            }
            if (document.year != -1) {
                hasField[PUBLICATION_YEAR_FIELD_INDEX] = true;
            }
            if (!document.references.isEmpty()) {
                hasField[REFERENCE_FIELD_INDEX] = true;
                nDocumentsWithReferences++;
            }
            if (document.source != null) {
                hasField[SOURCE_FIELD_INDEX] = true;
            }
            if (document.nCitations > 0) {
                hasField[TIMES_CITED_FIELD_INDEX] = true;
            }
            if (document.title != null) {
                hasField[TITLE_FIELD_INDEX] = true;
            }
        }
    }
}
