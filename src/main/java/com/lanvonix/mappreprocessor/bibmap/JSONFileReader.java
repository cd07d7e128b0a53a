package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.CharsetInputStreamReader;
import com.lanvonix.FileParser;
import com.lanvonix.FileReadException;
import com.lanvonix.FileSettings;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Base class of the readers of JSON data from web APIs: saved JSON files (openFile) or the items
 * that a downloader has just downloaded (openJSONData).
 */
public abstract class JSONFileReader extends BibliographicFileReader {
    protected int nDocumentsWithAbstract;
    protected int nDocumentsWithReferences;

    public JSONFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly) {
        super(fileSettings, parseFieldsForTermMapOnly);
    }

    /**
     * Opens the downloaded item objects.
     * @param itemObjects The item objects.
     * @throws IOException The items are not in the format of the source.
     */
    public abstract void openJSONData(JSONArray itemObjects) throws IOException;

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
}
