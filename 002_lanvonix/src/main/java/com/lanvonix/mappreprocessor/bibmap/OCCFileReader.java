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
import org.json.JSONTokener;

/**
 * Supports reading JSON files exported by OCC.
 */
public class OCCFileReader extends JSONFileReader {
    /**
     * Flag indices into hasField. OCC data has no abstract, affiliation or keyword fields, so
     * those have no index and always report false.
     */
    public static final int AUTHOR_FIELD_INDEX = 0;
    public static final int PUBLICATION_YEAR_FIELD_INDEX = 1;
    public static final int REFERENCE_FIELD_INDEX = 2;
    public static final int SOURCE_FIELD_INDEX = 3;
    public static final int TIMES_CITED_FIELD_INDEX = 4;
    public static final int TITLE_FIELD_INDEX = 5;

    public OCCFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly) {
        super(fileSettings, parseFieldsForTermMapOnly);
        
        // The size must cover every index from 0 to 5.
        hasField = new boolean[6];
    }

    /** 
     * Opens a JSON file containing OCC data. 
     * @param file input file
     * @throws IOException
     */
    @Override
    public void openFile(File file) throws IOException {
        BufferedReader reader = null;
        
        // All failures are rethrown as an IOException naming the file. The line number is included
        // only when a FileReadException carries one other than -1.
        try {
            // detect charset
            Charset charset = fileSettings.detectCharset(FileParser.getInputStream(file.toURI()));
            // use detected charset if the charset is not defined by the user
            if (!fileSettings.isUserDefinedCharset()) {
                fileSettings.setCharset(charset);
            }
            // create new reader with the correct charset
            reader = new BufferedReader(new CharsetInputStreamReader(FileParser.getInputStream(file.toURI()), charset));
            
            // Read only to detect an empty file. The file is opened again below for parsing.
            String firstLine = reader.readLine();
            
            reader.close();

            if (firstLine == null) {
                throw new FileReadException("File is empty.");
            }
            // read JSON array
            reader = new BufferedReader(new CharsetInputStreamReader(FileParser.getInputStream(file.toURI()), charset));
            JSONTokener tokener = new JSONTokener(reader);
            // The top level is a bare array of items, with no wrapping object.
            JSONArray itemObjects = new JSONArray(tokener);
            
            readJSONData(itemObjects);
        } catch (Exception e) {
            // line number (optional)
            if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1) {
                throw new IOException("Error while reading OCC JSON file '"
                                      + FileParser.formatFileNameForErrorMessage(file.getName())
                                      + "' (line "
                                      + ((FileReadException) e).getLineNumber()
                                      + "): "
                                      + e.getMessage());
            }
            // no line number
            throw new IOException("Error while reading OCC JSON file '"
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
     * Opens an array with OCC JSON data. 
     * @param itemObjects input item objects
     * @throws IOException
     */
    @Override
    public void openJSONData(JSONArray itemObjects) throws IOException {
        // In-memory data has no encoding to detect, so UTF-8 is recorded.
        try {
            // set charset
            fileSettings.setCharset(Charset.forName("UTF-8"));
            
            readJSONData(itemObjects);
        } catch (Exception e) {
            throw new IOException("Error while processing OCC data: " + e.getMessage());
        }
    }

    /**
     * Returns true if the data contains abstracts (not available).
     * @return false
     */
    @Override
    public boolean hasAbstractField() {
        return false;
    }

    /**
     * Returns true if the data contains organizations (e.g. affiliations, authenticity or university) (not available).
     * @return false
     */
    @Override
    public boolean hasAffiliationsField() {
        return false;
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
     * Returns true if the data contains author keywords (not available).
     * @return false
     */
    @Override
    public boolean hasAuthorKeywordsField() {
        return false;
    }

    /**
     * Returns true if the data contains database keywords (not available).
     * @return false
     */
    @Override
    public boolean hasDatabaseKeywordsField() {
        return false;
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
            Document document = OCCFileParser.parseItem(itemObjects.getJSONObject(i), parseFieldsForTermMapOnly);
            // do not add item if parsing failed
            if (document == null) {
                continue;
            }
            // add item to the collection
            documents.addDocument(document);
            // check which fields are available
            if (!document.authors.isEmpty()) {
                // Each flag stays set once any document has the field.
                hasField[AUTHOR_FIELD_INDEX] = true;
            }
            if (document.year != -1) {
                // -1 marks a missing, unparsable or negative year.
                hasField[PUBLICATION_YEAR_FIELD_INDEX] = true;
            }
            if (!document.references.isEmpty()) {
                hasField[REFERENCE_FIELD_INDEX] = true;
                // Counts documents that have references, not the references themselves.
                nDocumentsWithReferences++;
            }
            if (document.source != null) {
                hasField[SOURCE_FIELD_INDEX] = true;
            }
            if (document.nCitations > 0) {
                // A count of 0 is not treated as present.
                hasField[TIMES_CITED_FIELD_INDEX] = true;
            }
            if (document.title != null) {
                hasField[TITLE_FIELD_INDEX] = true;
            }
        }
    }
}
