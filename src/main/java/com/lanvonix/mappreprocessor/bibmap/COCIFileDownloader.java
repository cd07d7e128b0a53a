/*
 * Fetches COCI metadata for a DOI and appends each returned item to the inherited itemObjects, so
 * successive calls build up one array. Connection failures, an internal server error and a body
 * that is not a JSON array all leave as IOException, each with its own message.
 */
package com.lanvonix.mappreprocessor.bibmap;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.HttpRequest;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * JSON file downloader for the OpenCitations COCI index. Several DOIs can be joined with "__".
 */
public class COCIFileDownloader extends JSONFileDownloader {

    public static final String URI = "https://w3id.org/oc/index/coci/api/v1";
    /**
     * Sent as the json query parameter, it names operations on the author, citation and reference
     * fields of the answer.
     */
    public static final String QUERY_STRING = "array(\"; \",author).dict(\", \",author,family_name,given_name,orcid).array(\"; \",citation).array(\"; \",reference)";

    @Override
    public void downloadDOI(String DOI) throws IOException {
        try {
            // URLEncoder encodes spaces as "+", which is turned into "%20" for the query string;
            // the DOI fills the {DOI} placeholder through routeParam.
            HttpRequest request = Unirest.get(URI + "/metadata/{DOI}?json=" + URLEncoder.encode(QUERY_STRING, "UTF-8").replace("+", "%20"))
                    .header("accept", "application/json")
                    .routeParam("DOI", DOI);
            HttpResponse<String> response = request.asString();
            if (response == null) {
                throw new IOException("Error while downloading COCI data: Connection problem.");
            }
            // Only status 500 is rejected here; another non-success answer reaches the parser and,
            // unless its body is a JSON array, ends as the invalid-format error.
            if (response.getStatus() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new IOException("Error while downloading COCI data: Internal Server Error.");
            }
            // The raw body is decoded as UTF-8 and must hold a JSON array at its top level.
            JSONTokener tokener = new JSONTokener(new InputStreamReader(response.getRawBody(), "UTF-8"));
            JSONArray itemsArray = new JSONArray(tokener);
            for (int i = 0; i < itemsArray.length(); i++) {
                itemObjects.put(itemsArray.get(i));
            }
        } catch (UnirestException e) {
            throw new IOException("Error while downloading COCI data: Connection problem.");
        } catch (JSONException e) {
            throw new IOException("Error while downloading COCI data: Invalid JSON data format.");
        }
    }
}
