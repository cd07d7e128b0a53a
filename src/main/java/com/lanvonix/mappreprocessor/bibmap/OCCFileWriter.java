package com.lanvonix.mappreprocessor.bibmap;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;

/**
 * Writes OCC items as a bare JSON array, the layout of the API's answer, which OCCFileReader reads.
 */
public class OCCFileWriter extends JSONFileWriter {

    @Override
    public void saveJSONFile(File JSONFile, JSONArray itemObjects) throws IOException {
        writeJSON(JSONFile, itemObjects, "OCC");
    }
}
