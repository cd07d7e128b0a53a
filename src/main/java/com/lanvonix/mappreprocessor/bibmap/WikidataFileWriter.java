package com.lanvonix.mappreprocessor.bibmap;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;

/**
 * Writes Wikidata items as a bare JSON array, the layout of the API's answer, which WikidataFileReader reads.
 */
public class WikidataFileWriter extends JSONFileWriter {

    @Override
    public void saveJSONFile(File JSONFile, JSONArray itemObjects) throws IOException {
        writeJSON(JSONFile, itemObjects, "Wikidata");
    }
}
