package com.lanvonix.mappreprocessor.bibmap;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes OpenAlex works as {"results":[...]}, the layout of an OpenAlex list answer.
 */
public class OpenAlexFileWriter extends JSONFileWriter {

    @Override
    public void saveJSONFile(File JSONFile, JSONArray itemObjects) throws IOException {
        JSONObject dataObject = new JSONObject();
        dataObject.put("results", itemObjects);
        writeJSON(JSONFile, dataObject, "OpenAlex");
    }
}
