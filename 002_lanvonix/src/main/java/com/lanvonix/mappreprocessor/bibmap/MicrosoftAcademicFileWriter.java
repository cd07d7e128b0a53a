package com.lanvonix.mappreprocessor.bibmap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

public class MicrosoftAcademicFileWriter extends JSONFileWriter {
    /**
     * Writes data to a Microsoft Academic JSON file.
     * @param JSONFile JSON file to write to
     * @param itemObjects data to store in the JSON file
     * @throws IOException
     */
    @Override
    public void saveJSONFile(File JSONFile, JSONArray itemObjects) throws IOException {
        try {
            JSONObject dataObject = new JSONObject();
            // Wraps the array under "entities", the key MicrosoftAcademicFileReader requires.
            dataObject.put("entities", itemObjects);
            
            // Output is always UTF-8. The character 65279 (U+FEFF) written first becomes the UTF-8
            // byte order mark. The JSON is indented 4 spaces per level.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(JSONFile), Charset.forName("UTF-8")));
            try {
                // write BOM for UTF-8
                writer.write(65279);
                // write JSON object
                dataObject.write(writer, 4, 0);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            throw new IOException("Error while writing Microsoft Academic JSON file: " + e.getMessage());
        }
    }
}
