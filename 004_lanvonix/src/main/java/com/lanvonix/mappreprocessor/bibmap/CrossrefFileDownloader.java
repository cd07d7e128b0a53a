package com.lanvonix.mappreprocessor.bibmap;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.HttpRequest;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Class for downloading Crossref JSON files.
 */
public class CrossrefFileDownloader extends JSONFileCursorDownloader {
    /**
     * The URI of the Crossref API.
     */
    public static final String URI = "https://api.crossref.org";
    /**
     * The user agent for the Crossref REST API.
     */
    public static final String USER_AGENT = "LanvoNix (https://www.mapping-tool.example; mailto:contact@mapping-tool.example)";

    /**
     * Downloads the JSON file for a DOI.
     * @param DOI The DOI.
     * @throws IOException A problem arose in downloading the file.
     */
    @Override
    public void downloadDOI(String DOI) throws IOException {
        HttpResponse<String> response;
        JSONTokener tokener;
        JSONObject object, messageObject;

        try {
            // The DOI fills the {DOI} placeholder in the path. Only this request sends the user
            // agent; the two query requests below send just the accept header.
            HttpRequest request = Unirest.get(URI + "/works/{DOI}")
                    .header("user-agent", USER_AGENT)
                    .header("accept", "application/json")
                    .routeParam("DOI", DOI);
            response = request.asString();
            if (response == null) {
                throw new IOException("Error while downloading Crossref data: Connection problem.");
            }
            // Only status 500 is rejected here. Any other non-success status falls through to
            // parsing. A body without "message" then ends as the invalid-format IOException.
            if (response.getStatus() == 500) {
                throw new IOException("Error while downloading Crossref data: Internal Server Error.");
            }
            // The raw body bytes are decoded as UTF-8 before tokenizing, rather than using the
            // string body.
            tokener = new JSONTokener(new InputStreamReader(response.getRawBody(), "UTF-8"));
            object = new JSONObject(tokener);
            // A Crossref response wraps the work record in a "message" object. Only that inner
            // object is kept.
            if (object == null || !object.has("message")) {
                throw new IOException("Error while downloading Crossref data: Invalid JSON data format.");
            }
            messageObject = object.getJSONObject("message");
            // Items accumulate in the inherited itemObjects across calls. Nothing here clears it.
            itemObjects.put(messageObject);
        } catch (UnirestException e) {
            throw new IOException("Error while downloading Crossref data: Connection problem.");
        } catch (JSONException e) {
            throw new IOException("Error while downloading Crossref data: Invalid JSON data format.");
        }
    }

    /**
     * Downloads the JSON file for a query.
     * @param query The query as a filter string.
     * @param pageSize The size of the page.
     * @param cursor The cursor. Generally set this to "*" for a new query and then keep following the next-cursor value.
     * @return The cursor for the next page. Returns null if no next page is available.
     * @throws IOException A problem arose in downloading the file.
     */
    @Override
    public String downloadQuery(String query, int pageSize, String cursor) throws IOException {
        // The single "filter" entry is handed to the Map overload. TreeMap keeps any parameters in
        // key order.
        Map<String, Object> queryString = new TreeMap<>();
        queryString.put("filter", query);
        return downloadQuery(queryString, pageSize, cursor);
    }

    /**
     * Gets the number of results for a query.
     * @param query The query as a filter string.
     * @return The number of results.
     * @throws IOException A problem arose in downloading the file.
     */
    @Override
    public int getNResultsQuery(String query) throws IOException {
        Map<String, Object> queryString = new TreeMap<>();
        queryString.put("filter", query);
        return getNResultsQuery(queryString);
    }

    /**
     * Downloads the JSON file for a query.
     * @param query The query parameters as a Map.
     * @param pageSize The size of the page.
     * @param cursor The cursor. Generally set this to "*" for a new query and then keep following the next-cursor value.
     * @return The cursor for the next page. Returns null if no next page is available.
     * @throws IOException A problem arose in downloading the file.
     */
    @Override
    public String downloadQuery(Map<String, Object> query, int pageSize, String cursor) throws IOException {
        HttpResponse<String> response;
        JSONTokener tokener;
        JSONObject object, messageObject;
        JSONArray itemsArray;
        String nextCursor = null;

        try {
            // A null cursor starts a new query, the same as passing "*".
            if (cursor == null) {
                cursor = "*";
            }
            HttpRequest request = Unirest.get(URI + "/works")
                    .header("accept", "application/json")
                    .queryString(query)
                    .queryString("rows", pageSize)
                    .queryString("cursor", cursor);
            response = request.asString();
            if (response == null) {
                throw new IOException("Error while downloading Crossref data: Connection problem.");
            }
            if (response.getStatus() == 500) {
                throw new IOException("Error while downloading Crossref data: Internal Server Error.");
            }
            tokener = new JSONTokener(new InputStreamReader(response.getRawBody(), "UTF-8"));
            object = new JSONObject(tokener);
            if (object == null || !object.has("message")) {
                throw new IOException("Error while downloading Crossref data: Invalid JSON data format.");
            }
            messageObject = object.getJSONObject("message");
            if (!messageObject.has("items")) {
                throw new IOException("Error while downloading Crossref data: Invalid JSON data format.");
            }
            itemsArray = messageObject.getJSONArray("items");
            for (int i = 0; i < itemsArray.length(); i++) {
                itemObjects.put(itemsArray.get(i));
            }

            // Get next cursor.
            if (!messageObject.has("next-cursor")) {
                // A missing next-cursor counts as a format error, even when the page is empty.
                throw new IOException("Error while downloading Crossref data: Invalid JSON data format.");
            }
            // An empty page ends paging by returning null, even though the server still sends a
            // cursor. For example, 250 results with pageSize 100 give pages of 100, 100 and 50,
            // then an empty page that returns null.
            if (!itemsArray.isEmpty()) {
                nextCursor = messageObject.getString("next-cursor");
            }
            return nextCursor;
        } catch (UnirestException e) {
            throw new IOException("Error while downloading Crossref data: Connection problem.");
        } catch (JSONException e) {
            throw new IOException("Error while downloading Crossref data: Invalid JSON data format.");
        }
    }

    /**
     * Gets the number of results for a query.
     * @param query The query parameters as a Map.
     * @return The number of results.
     * @throws IOException A problem arose in downloading the file.
     */
    @Override
    public int getNResultsQuery(Map<String, Object> query) throws IOException {
        HttpResponse<String> response;
        JSONTokener tokener;
        JSONObject object, messageObject;
        int nResults = 0;

        try {
            // Setting rows to 0 asks for the total only. No items are returned or stored.
            HttpRequest request = Unirest.get(URI + "/works")
                    .header("accept", "application/json")
                    .queryString(query)
                    .queryString("rows", 0);
            response = request.asString();
            if (response == null) {
                throw new IOException("Error while downloading Crossref data: Connection problem.");
            }
            if (response.getStatus() == 500) {
                throw new IOException("Error while downloading Crossref data: Internal Server Error.");
            }
            tokener = new JSONTokener(new InputStreamReader(response.getRawBody(), "UTF-8"));
            object = new JSONObject(tokener);
            if (object == null || !object.has("message")) {
                throw new IOException("Error while downloading Crossref data: Invalid JSON data format.");
            }
            messageObject = object.getJSONObject("message");
            if (!messageObject.has("total-results")) {
                throw new IOException("Error while downloading Crossref data: Invalid JSON data format.");
            }
            nResults = messageObject.getInt("total-results");
            return nResults;
        } catch (UnirestException e) {
            throw new IOException("Error while downloading Crossref data: Connection problem.");
        } catch (JSONException e) {
            throw new IOException("Error while downloading Crossref data: Invalid JSON data format.");
        }
    }
}
