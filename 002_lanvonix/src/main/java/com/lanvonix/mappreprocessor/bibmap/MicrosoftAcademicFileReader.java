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

/**
 * Reads Microsoft Academic data into documents. It records which fields occur in at least one
 * document, for the has...Field queries.
 */
public class MicrosoftAcademicFileReader extends JSONFileReader {
    public static final int ABSTRACT_FIELD_INDEX = 0;
    public static final int AFFILIATION_FIELD_INDEX = 1;
    public static final int AUTHOR_FIELD_INDEX = 2;
    public static final int DATABASE_KEYWORDS_FIELD_INDEX = 3;
    public static final int PUBLICATION_YEAR_FIELD_INDEX = 4;
    public static final int REFERENCE_FIELD_INDEX = 5;
    public static final int SOURCE_FIELD_INDEX = 6;
    public static final int TIMES_CITED_FIELD_INDEX = 7;
    public static final int TITLE_FIELD_INDEX = 8;

    public MicrosoftAcademicFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly) {
        super(fileSettings, parseFieldsForTermMapOnly);
        
        // There is one flag per *_FIELD_INDEX constant, so the size must stay one above the
        // highest index.
        hasField = new boolean[9];
    }

    /** 
     * Opens a JSON file containing Microsoft Academic data. 
     * @param file input file
     * @throws IOException
     */
    @Override
    public void openFile(File file) throws IOException {
        BufferedReader reader = null;
        
        // Every failure below is rethrown as an IOException naming the file. A line number is
        // added only when a FileReadException carries one other than -1.
        try {
            // detect charset
            Charset charset = fileSettings.detectCharset(FileParser.getInputStream(file.toURI()));
            // use detected charset if the charset is not defined by the user
            if (!fileSettings.isUserDefinedCharset()) {
                fileSettings.setCharset(charset);
            }
            // create new reader with the correct charset
            reader = new BufferedReader(new CharsetInputStreamReader(FileParser.getInputStream(file.toURI()), charset));
            
            // The first line is read only to tell an empty file apart from malformed JSON. This
            // reader is closed before the file is opened again for parsing.
            String firstLine = reader.readLine();
            
            reader.close();

            if (firstLine == null) {
                throw new FileReadException("File is empty.");
            }
            
            reader = new BufferedReader(new CharsetInputStreamReader(FileParser.getInputStream(file.toURI()), charset));
            JSONTokener tokener = new JSONTokener(reader);
            JSONObject dataObject = new JSONObject(tokener);
            
            // The file must hold one object with an "entities" array, which is the layout
            // MicrosoftAcademicFileWriter produces.
            if (dataObject == null || !dataObject.has("entities")) {
                throw new IOException("Invalid JSON data format.");
            }
            
            JSONArray itemObjects = dataObject.getJSONArray("entities");
            
            readJSONData(itemObjects);
        } catch (Exception e) {
            // line number (optional)
            if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1) {
                throw new IOException("Error while reading Microsoft Academic JSON file '"
                                      + FileParser.formatFileNameForErrorMessage(file.getName())
                                      + "' (line "
                                      + ((FileReadException) e).getLineNumber()
                                      + "): "
                                      + e.getMessage());
            }
            // no line number
            throw new IOException("Error while reading Microsoft Academic JSON file '"
                                  + FileParser.formatFileNameForErrorMessage(file.getName())
                                  + "': "
                                  + e.getMessage());
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
    
    /** 
     * Opens an array with Microsoft Academic JSON data. 
     * @param itemObjects input item objects
     * @throws IOException
     */
    @Override
    public void openJSONData(JSONArray itemObjects) throws IOException {
        // Data handed over in memory has no file encoding to detect, so UTF-8 is recorded.
        try {
            // set charset
            fileSettings.setCharset(Charset.forName("UTF-8"));
            
            readJSONData(itemObjects);
        } catch (Exception e) {
            throw new IOException("Error while processing Microsoft Academic data: " + e.getMessage());
        }
    }
    
    /**
     * Returns true if the data contains abstracts.
     * @return true if the data contains abstracts
     */
    @Override
    public boolean hasAbstractField() {
        return hasField(ABSTRACT_FIELD_INDEX);
    }

    /**
     * Returns true if the data contains organizations (e.g. affiliations, authenticity or university).
     * @return true if the data contains organizations
     */
    @Override
    public boolean hasAffiliationsField() {
        return hasField(AFFILIATION_FIELD_INDEX);
    }

    /**
     * Returns true if the data contains authors (e.g. full names).
     * @return true if the data contains authors
     */
    @Override
    public boolean hasAuthorsField() {
        return hasField(AUTHOR_FIELD_INDEX);
    }

    /**
     * Returns true if the data contains author keywords.
     * @return true if the data contains author keywords
     */
    @Override
    public boolean hasAuthorKeywordsField() {
        // Author keywords are never reported for this source.
        return false;
    }

    /**
     * Returns true if the data contains database keywords.
     * @return true if the data contains database keywords
     */
    @Override
    public boolean hasDatabaseKeywordsField() {
        return hasField(DATABASE_KEYWORDS_FIELD_INDEX);
    }

    /**
     * Returns true if the data contains years.
     * @return true if the data contains years
     */
    @Override
    public boolean hasPublicationYearField() {
        return hasField(PUBLICATION_YEAR_FIELD_INDEX);
    }

    /**
     * Returns true if the data contains references.
     * @return true if the data contains references
     */
    @Override
    public boolean hasReferencesField() {
        return hasField(REFERENCE_FIELD_INDEX);
    }

    /**
     * Returns true if the data contains sources.
     * @return true if the data contains sources
     */
    @Override
    public boolean hasSourceField() {
        return hasField(SOURCE_FIELD_INDEX);
    }

    /**
     * Returns true if the data contains times cited.
     * @return true if the data contains times cited
     */
    @Override
    public boolean hasTimesCitedField() {
        return hasField(TIMES_CITED_FIELD_INDEX);
    }

    /**
     * Returns true if the data contains titles of publications.
     * @return true if the data contains titles of publications
     */
    @Override
    public boolean hasTitleField() {
        return hasField(TITLE_FIELD_INDEX);
    }
    
    ///////////////////////////
    // Private
    
    /**
     * Reads JSON objects.
     * @param itemObjects input JSON document objects
     * @throws IOException
     */
    private void readJSONData(JSONArray itemObjects) throws IOException {
        // check if JSON data is valid
        if (itemObjects == null || itemObjects.length() == 0) {
            // An empty array is rejected as invalid rather than read as zero documents.
            throw new IOException("Invalid JSON data format.");
        }
        // read all items
        for (int i = 0; i < itemObjects.length(); i++) {
            // read item
            Document document = MicrosoftAcademicFileParser.parseItem(itemObjects.getJSONObject(i), parseFieldsForTermMapOnly);
            // do not add item if parsing failed
            if (document == null) {
                // parseItem returns null only for a null item.
                continue;
            }
            // add item to the collection
            documents.addDocument(document);
            // check which fields are available
            if (document.docAbstract != null) {
                // A flag stays set once any document has the field. The counters count documents,
                // not values.
                hasField[ABSTRACT_FIELD_INDEX] = true;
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
            if (document.year != -1) {
                // Year -1 is the parser's marker for a missing or negative year.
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
                // Zero counts do not count as present, so data where every count is 0 reports no
                // times-cited field.
                hasField[TIMES_CITED_FIELD_INDEX] = true;
            }
            if (document.title != null) {
                hasField[TITLE_FIELD_INDEX] = true;
            }
        }
    }

}
