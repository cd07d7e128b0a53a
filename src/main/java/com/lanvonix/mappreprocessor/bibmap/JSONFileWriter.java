package com.lanvonix.mappreprocessor.bibmap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class of the writers of downloaded JSON items, in the layout that the reader of the same
 * source reads.
 */
public abstract class JSONFileWriter {

    public abstract void saveJSONFile(File JSONFile, JSONArray itemObjects) throws IOException;

    /**
     * Writes a JSON array or object in UTF-8 with a byte order mark, indented 4 spaces per level.
     * @param dataSourceLabel Name of the source for the error message.
     */
    protected static void writeJSON(File JSONFile, Object data, String dataSourceLabel) throws IOException {
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(JSONFile), StandardCharsets.UTF_8))) {
            writer.write('\uFEFF');
            if (data instanceof JSONArray) {
                ((JSONArray) data).write(writer, 4, 0);
            } else {
                ((JSONObject) data).write(writer, 4, 0);
            }
        } catch (IOException e) {
            throw new IOException("Error while writing " + dataSourceLabel + " JSON file: " + e.getMessage());
        }
    }
}
