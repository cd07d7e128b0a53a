/*
 * Saves the item array wrapped as {"data": [...]}, the shape the reader's openFile requires, as
 * UTF-8 with a byte order mark and four-space indentation. Write errors are rethrown as
 * IOException with a Semantic Scholar prefix.
 */
package com.lanvonix.mappreprocessor.bibmap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

public class SemanticScholarFileWriter extends JSONFileWriter {

    @Override
    public void saveJSONFile(File JSONFile, JSONArray itemObjects) throws IOException {
        try {
            JSONObject dataObject = new JSONObject();
            dataObject.put("data", itemObjects);
            // try-with-resources closes the writer even when writing fails.
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(JSONFile), Charset.forName("UTF-8")))) {
                writer.write('\uFEFF');
                dataObject.write(writer, 4, 0);
            }
        } catch (IOException e) {
            throw new IOException("Error while writing Semantic Scholar JSON file: " + e.getMessage());
        }
    }
}
