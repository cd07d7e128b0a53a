package com.lanvonix.mappreprocessor.bibmap;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes Crossref work items as {"message":{"items":[...]}}, the layout of a Crossref API list
 * answer.
 */
public class CrossrefFileWriter extends JSONFileWriter {

    @Override
    public void saveJSONFile(File JSONFile, JSONArray itemObjects) throws IOException {
        JSONObject messageObject = new JSONObject();
        messageObject.put("items", itemObjects);
        JSONObject dataObject = new JSONObject();
        dataObject.put("message", messageObject);
        writeJSON(JSONFile, dataObject, "Crossref");
    }
}
