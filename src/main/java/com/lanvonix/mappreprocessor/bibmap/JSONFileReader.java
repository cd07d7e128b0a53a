package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.CharsetInputStreamReader;
import com.lanvonix.FileParser;
import com.lanvonix.FileReadException;
import com.lanvonix.FileSettings;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Base class of the readers of JSON data from web APIs: saved JSON files (openFile) or the items
 * that a downloader has just downloaded (openJSONData). A reader that names its source, the item
 * array of its files and its item parser in the constructor gets openFile, openJSONData and the
 * field flags from here; the others read and flag the fields themselves.
 */
public abstract class JSONFileReader extends BibliographicFileReader {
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

    protected int nDocumentsWithAbstract;
    protected int nDocumentsWithReferences;
    private String sourceName;
    private String itemsPointer;
    private ItemParser itemParser;

    /**
     * Converts one item of the source into a document, as the parseItem methods of the parsers do.
     */
    protected interface ItemParser {
        Document parseItem(JSONObject item, boolean parseFieldsForTermMapOnly) throws IOException;
    }

    public JSONFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly) {
        super(fileSettings, parseFieldsForTermMapOnly);
    }

    /**
     * @param sourceName The name of the source in error messages, such as "Crossref".
     * @param itemsPointer JSON pointer to the item array in a file, such as "/message/items", or ""
     * when the file is the array.
     * @param itemParser The parser of an item.
     */
    protected JSONFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly, String sourceName, String itemsPointer, ItemParser itemParser) {
        super(fileSettings, parseFieldsForTermMapOnly);
        this.sourceName = sourceName;
        this.itemsPointer = itemsPointer;
        this.itemParser = itemParser;
        hasField = new boolean[10];
    }

    /**
     * Opens a JSON file as the JSONFileWriter of the source writes it. The documents are added to
     * those of the files opened before.
     * @param file input file
     * @throws IOException
     */
    @Override
    public void openFile(File file) throws IOException {
        try {
            readJSONData(readJSONFile(file, itemsPointer));
        } catch (Exception e) {
            throw new IOException("Error while reading " + sourceName + " JSON file '" + FileParser.formatFileNameForErrorMessage(file.getName()) + "': " + e.getMessage());
        }
    }

    /**
     * Opens the downloaded item objects.
     * @param itemObjects The item objects.
     * @throws IOException The items are not in the format of the source.
     */
    public void openJSONData(JSONArray itemObjects) throws IOException {
        try {
            // The downloader decodes the items as UTF-8.
            fileSettings.setCharset(StandardCharsets.UTF_8);
            readJSONData(itemObjects);
        } catch (Exception e) {
            throw new IOException("Error while processing " + sourceName + " data: " + e.getMessage());
        }
    }

    /**
     * Reads the item array of a JSON file in the detected charset, which becomes the charset of
     * the file settings unless the user has set one.
     * @param itemsPointer JSON pointer to the item array in the file, such as "/results", or "" when
     * the file is the array.
     */
    protected JSONArray readJSONFile(File file, String itemsPointer) throws IOException {
        Charset charset = fileSettings.detectCharset(FileParser.getInputStream(file.toURI()));
        if (!fileSettings.isUserDefinedCharset()) {
            fileSettings.setCharset(charset);
        }
        Object data;
        try (Reader reader = new CharsetInputStreamReader(FileParser.getInputStream(file.toURI()), charset)) {
            JSONTokener tokener = new JSONTokener(reader);
            if (tokener.nextClean() == 0) {
                throw new FileReadException("File is empty.");
            }
            tokener.back();
            data = tokener.nextValue();
        }
        Object items = itemsPointer.isEmpty() ? data : (data instanceof JSONObject) ? ((JSONObject) data).optQuery(itemsPointer) : null;
        if (!(items instanceof JSONArray)) {
            throw new IOException("Invalid JSON data format.");
        }
        return (JSONArray) items;
    }

    /**
     * Parses the items into documents and records which fields occur in at least one document. An
     * empty item array is invalid. Fields that the parser of a source never fills stay unflagged.
     */
    private void readJSONData(JSONArray itemObjects) throws IOException {
        if (itemObjects.length() == 0) {
            throw new IOException("Invalid JSON data format.");
        }
        for (int i = 0; i < itemObjects.length(); i++) {
            Document document = itemParser.parseItem(itemObjects.getJSONObject(i), parseFieldsForTermMapOnly);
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
}
