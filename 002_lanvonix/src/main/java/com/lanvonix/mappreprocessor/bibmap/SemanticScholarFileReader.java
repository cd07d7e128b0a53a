/*
 * Loads Semantic Scholar data, either from a file holding an object with a "data" array or from an
 * array passed in directly, and turns each item into a Document through SemanticScholarFileParser.
 * While adding documents it sets one flag per field whenever at least one document carries that
 * field, and it counts documents with abstracts and with references. The has*Field methods answer
 * from those flags, so they are only meaningful after openFile or openJSONData has run. Every
 * failure reaches the caller as an IOException with a source-specific prefix.
 */
package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.CharsetInputStreamReader;
import com.lanvonix.FileParser;
import com.lanvonix.FileReadException;
import com.lanvonix.FileSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SemanticScholarFileReader extends JSONFileReader {

    /**
     * Each index names a slot in the nine-element hasField array, so a new field needs both a new
     * index and a larger array.
     */
    public static final int ABSTRACT_FIELD_INDEX = 0;
    public static final int AFFILIATION_FIELD_INDEX = 1;
    public static final int AUTHOR_FIELD_INDEX = 2;
    public static final int DATABASE_KEYWORDS_FIELD_INDEX = 3;
    public static final int PUBLICATION_YEAR_FIELD_INDEX = 4;
    public static final int REFERENCE_FIELD_INDEX = 5;
    public static final int SOURCE_FIELD_INDEX = 6;
    public static final int TIMES_CITED_FIELD_INDEX = 7;
    public static final int TITLE_FIELD_INDEX = 8;

    public SemanticScholarFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly) {
        super(fileSettings, parseFieldsForTermMapOnly);
        hasField = new boolean[9];
    }
    
    @Override
    public void openFile(File file) throws IOException {
        BufferedReader reader = null;
        try {
            // The charset is detected from its own stream and stored in the settings only when the
            // user has not fixed one; the value returned here is what both readers below use.
            Charset charset = fileSettings.detectCharset(FileParser.getInputStream(file.toURI()));
            if (!fileSettings.isUserDefinedCharset()) {
                fileSettings.setCharset(charset);
            }
            reader = new BufferedReader(new CharsetInputStreamReader(FileParser.getInputStream(file.toURI()), charset));
            // A separate stream is read for just the first line, so an empty file gives a clear
            // message instead of a JSON error; that stream is closed before the one for parsing is
            // opened.
            String firstLine = reader.readLine(); // read first line to check if file contains data
            reader.close();
            if(firstLine == null) {
                throw new FileReadException("File is empty.");
            }
            reader = new BufferedReader(new CharsetInputStreamReader(FileParser.getInputStream(file.toURI()), charset));
            JSONTokener tokener = new JSONTokener(reader);
            JSONObject dataObject = new JSONObject(tokener);
            // A top-level object without a "data" key is rejected as an invalid format.
            if (dataObject != null && dataObject.has("data")) {
                JSONArray itemObjects = dataObject.getJSONArray("data");
                readJSONData(itemObjects);
            } else {
                throw new IOException("Invalid JSON data format.");
            }
        } catch (Exception e) {
            // Only a FileReadException with a real line number, not -1, adds the line to the
            // message; every other error, including JSON errors, gets the file-name prefix alone.
            if(e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1) {
                throw new IOException("Error while reading Semantic Scholar JSON file '" + FileParser.formatFileNameForErrorMessage(file.getName()) + "' (line " + ((FileReadException) e).getLineNumber() + "): " + e.getMessage());
            } else {
                throw new IOException("Error while reading Semantic Scholar JSON file '" + FileParser.formatFileNameForErrorMessage(file.getName()) + "': " + e.getMessage());
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    @Override
    public void openJSONData(JSONArray itemObjects) throws IOException {
        try {
            // Data passed in as JSON objects has no file to detect an encoding from, so UTF-8 is
            // recorded as the charset.
            fileSettings.setCharset(Charset.forName("UTF-8"));
            readJSONData(itemObjects);
        } catch (Exception e) {
            throw new IOException("Error while processing Semantic Scholar data: " + e.getMessage());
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

    /**
     * The parser never fills author keywords for this source, so there is no flag and the answer
     * is fixed.
     */
    @Override
    public boolean hasAuthorKeywordsField() {
        return false;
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
     * Throws for a null or empty array, so a data set with no items is an error rather than an
     * empty result.
     */
    private void readJSONData(JSONArray itemObjects) throws IOException {
        if (itemObjects == null || itemObjects.length() == 0) {
            throw new IOException("Invalid JSON data format.");
        }
        for (int i = 0; i < itemObjects.length(); i++) {
            Document document = SemanticScholarFileParser.parseItem(itemObjects.getJSONObject(i), parseFieldsForTermMapOnly);
            if (document != null) {
                documents.addDocument(document);
                if (document.docAbstract != null) {
                    hasField[ABSTRACT_FIELD_INDEX] = true;
                    // nDocumentsWithAbstract only grows in term-map mode, since the parser reads
                    // abstracts only then.
                    nDocumentsWithAbstract++;
                }
                if (!document.organizations.isEmpty()) {
                    hasField[AFFILIATION_FIELD_INDEX] = true;
                }
                if (!document.authors.isEmpty()) {
                    hasField[AUTHOR_FIELD_INDEX] = true;
                }
                if (!document.databaseKeywords.isEmpty()) {
                    hasField[DATABASE_KEYWORDS_FIELD_INDEX] = true;
                }
                // -1 is the parser's marker for a missing year.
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
                // A count of 0 does not set the flag, so data in which every paper has zero
                // citations reports no times-cited field.
                if (document.nCitations > 0) {
                    hasField[TIMES_CITED_FIELD_INDEX] = true;
                }
                if (document.title != null) {
                    hasField[TITLE_FIELD_INDEX] = true;
                }
            }
        }
    }
}
