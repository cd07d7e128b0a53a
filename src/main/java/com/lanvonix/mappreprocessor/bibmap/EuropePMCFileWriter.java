package com.lanvonix.mappreprocessor.bibmap;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes Europe PMC results as {"resultList":{"result":[...]}}, the layout of a Europe PMC search
 * answer.
 */
public class EuropePMCFileWriter extends JSONFileWriter {

    @Override
    public void saveJSONFile(File JSONFile, JSONArray itemObjects) throws IOException {
        JSONObject resultListObject = new JSONObject();
        resultListObject.put("result", itemObjects);
        JSONObject dataObject = new JSONObject();
        dataObject.put("resultList", resultListObject);
        writeJSON(JSONFile, dataObject, "Europe PMC");
    }
}
