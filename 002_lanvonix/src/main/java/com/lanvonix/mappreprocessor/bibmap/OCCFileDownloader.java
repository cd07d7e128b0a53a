package com.lanvonix.mappreprocessor.bibmap;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.HttpRequest;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * JSON file downloader for OCC data.
 */
public class OCCFileDownloader extends JSONFileDownloader {
    public static final String URI = "https://w3id.org/oc/api/v1";
    /**
     * These post-processing instructions make the API split author, doi_reference and
     * occ_reference on "; " into arrays. Each author is split on ", " into family_name and
     * given_name, which is the shape OCCFileParser reads.
     */
    public static final String QUERY_STRING = "array(\"; \",author).dict(\", \",author,family_name,given_name).array(\"; \",doi_reference).array(\"; \",occ_reference)";
    
    /** 
     * Downloads and parses a JSON object with OCC data. 
     * @param DOI DOI of the document you wish to download
     * @throws IOException
     */
    @Override
    public void downloadDOI(String DOI) throws IOException {
        try {
            // URLEncoder applies form encoding, which turns spaces into "+". These are replaced by
            // "%20" so the query keeps its spaces.
            HttpRequest request = Unirest
                // API
                .get(OCCFileDownloader.URI + "/metadata/{DOI}" + "?json=" + URLEncoder.encode(QUERY_STRING, "UTF-8").replace("+", "%20"))
                // specify that we are requesting a JSON result
                .header("accept", "application/json")
                // route parameters
                .routeParam("DOI", DOI);
            
            // send request to OCC (generates JSON array)
            HttpResponse<String> response = request.asString();
            
            // Only status 500 is rejected here. Other responses go on to parsing, where a body
            // that is not a JSON array ends in the invalid-format IOException.
            if (response == null) {
                throw new IOException("Error while downloading OCC data: Connection problem.");
            } else if (response.getStatus() == 500) {
                throw new IOException("Error while downloading OCC data: Internal Server Error.");
            }
            
            // The raw body is decoded as UTF-8 whatever the response headers say.
            JSONTokener tokener = new JSONTokener(new InputStreamReader(response.getRawBody(), "UTF-8"));
            JSONArray itemsArray = new JSONArray(tokener);
            // Items are appended to the inherited itemObjects, so successive calls accumulate
            // results.
            for (int i = 0; i < itemsArray.length(); i++) {
                // add item to list with item objects
                itemObjects.put(itemsArray.get(i));
            }
        } catch (UnirestException e) {
            throw new IOException("Error while downloading OCC data: Connection problem.");
        } catch (JSONException e) {
            throw new IOException("Error while downloading OCC data: Invalid JSON data format.");
        }
    }

}
