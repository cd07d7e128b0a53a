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
 * Class for downloading Europe PMC JSON files.
 */
public class EuropePMCFileDownloader extends JSONFileCursorDownloader {
    /**
     * The URI of the Europe PMC API.
     */
    public static final String URI = "https://www.ebi.ac.uk/europepmc/webservices/rest";
    /**
     * When true, each search result triggers one extra request for its references.
     */
    private boolean includeReferences;

    /**
     * Constructor.
     */
    public EuropePMCFileDownloader() {
        // By default, references are not fetched.
        this(false);
    }

    /**
     * Constructor.
     * @param includeReferences Should references be included?
     */
    public EuropePMCFileDownloader(boolean includeReferences) {
        super();
        this.includeReferences = includeReferences;
    }

    /**
     * Downloads the JSON file for a DOI.
     * @param DOI The DOI.
     * @throws IOException A problem arose in downloading the file.
     */
    @Override
    public void downloadDOI(String DOI) throws IOException {
        // The DOI runs as a "doi:" search for the first page of up to 100 results. Every match is
        // appended, and the returned cursor is discarded.
        downloadQuery("doi:" + DOI, 100, "*");
    }

    /**
     * Downloads the JSON file for a query.
     * @param query The query string.
     * @param pageSize The size of the page.
     * @param cursor The cursor. Generally set this to "*" for a new query and then keep following the next-cursor value.
     * @return The cursor for the next page. Returns null if no next page is available.
     * @throws IOException A problem arose in downloading the file.
     */
    @Override
    public String downloadQuery(String query, int pageSize, String cursor) throws IOException {
        Map<String, Object> queryString = new TreeMap<>();
        // Europe PMC takes the search under the "query" key, where Crossref and OpenAlex use
        // "filter".
        queryString.put("query", query);
        return downloadQuery(queryString, pageSize, cursor);
    }

    /**
     * Gets the number of results for a query.
     * @param query The query string.
     * @return The number of results.
     * @throws IOException A problem arose in downloading the file.
     */
    @Override
    public int getNResultsQuery(String query) throws IOException {
        Map<String, Object> queryString = new TreeMap<>();
        queryString.put("query", query);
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
        HttpResponse<String> response, responseReferences;
        JSONTokener tokener, tokenerReferences;
        JSONObject object, resultListObject, objectReferences;
        JSONArray array;
        String nextCursor = null;
        JSONObject itemObject;

        try {
            // A null cursor starts a new query, the same as passing "*".
            if (cursor == null) {
                cursor = "*";
            }
            // "core" asks for full records. Paging follows "cursorMark".
            HttpRequest request = Unirest.get(URI + "/search")
                    .header("accept", "application/json")
                    .queryString(query)
                    .queryString("pageSize", pageSize)
                    .queryString("resultType", "core")
                    .queryString("format", "json")
                    .queryString("cursorMark", cursor);
            response = request.asString();
            if (response == null) {
                throw new IOException("Error while downloading Europe PMC data: Connection problem.");
            }
            // Only status 500 is rejected here. Other statuses reach parsing and fail there if
            // "resultList" or "result" is absent.
            if (response.getStatus() == 500) {
                throw new IOException("Error while downloading Europe PMC data: Internal Server Error.");
            }
            tokener = new JSONTokener(new InputStreamReader(response.getRawBody(), "UTF-8"));
            object = new JSONObject(tokener);
            if (object == null || !object.has("resultList")) {
                throw new IOException("Error while downloading Europe PMC data: Invalid JSON data format.");
            }
            resultListObject = object.getJSONObject("resultList");
            if (!resultListObject.has("result")) {
                throw new IOException("Error while downloading Europe PMC data: Invalid JSON data format.");
            }
            array = resultListObject.getJSONArray("result");
            for (int i = 0; i < array.length(); i++) {
                // Each result is expected to be a JSON object, because it is cast directly.
                itemObject = (JSONObject)array.get(i);
                // With references enabled, a page of 20 results costs 21 requests: one search plus
                // one per result that has both "source" and "id".
                if (includeReferences && itemObject.has("source") && itemObject.has("id")) {
                    // One page of up to 1000 references is fetched per item. Further reference
                    // pages are not requested.
                    HttpRequest requestReferences = Unirest.get(URI + "/" + itemObject.getString("source") + "/" + itemObject.getString("id") + "/references")
                            .header("accept", "application/json")
                            .queryString("pageSize", 1000)
                            .queryString("format", "json");
                    responseReferences = requestReferences.asString();
                    // A failed or non-200 reference request leaves the item without
                    // "referenceList", and the item is still stored. Malformed reference JSON,
                    // however, aborts the whole page through the JSONException handler.
                    if (responseReferences != null && responseReferences.getStatus() == 200) {
                        tokenerReferences = new JSONTokener(new InputStreamReader(responseReferences.getRawBody(), "UTF-8"));
                        objectReferences = new JSONObject(tokenerReferences);
                        if (objectReferences != null && objectReferences.has("referenceList")) {
                            // The reference list is attached to the item before it is stored, so
                            // later processing sees both in one object.
                            itemObject.put("referenceList", objectReferences.getJSONObject("referenceList"));
                        }
                    }
                }
                itemObjects.put(itemObject);
            }

            // Get next cursor.
            if (!array.isEmpty() && object.has("nextCursorMark")) {
                nextCursor = object.getString("nextCursorMark");
            }
            return nextCursor;
        } catch (UnirestException e) {
            throw new IOException("Error while downloading Europe PMC data: Connection problem.");
        } catch (JSONException e) {
            throw new IOException("Error while downloading Europe PMC data: Invalid JSON data format.");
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
        JSONObject object;
        int nResults = 0;

        try {
            HttpRequest request = Unirest.get(URI + "/search")
                    .header("accept", "application/json")
                    .queryString(query)
                    .queryString("resultType", "idlist")
                    .queryString("format", "json");
            response = request.asString();
            if (response == null) {
                throw new IOException("Error while downloading Europe PMC data: Connection problem.");
            }
            if (response.getStatus() == 500) {
                throw new IOException("Error while downloading Europe PMC data: Internal Server Error.");
            }
            tokener = new JSONTokener(new InputStreamReader(response.getRawBody(), "UTF-8"));
            object = new JSONObject(tokener);
            if (object == null || !object.has("resultList")) {
                throw new IOException("Error while downloading Europe PMC data: Invalid JSON data format.");
            }
            if (!object.has("hitCount")) {
                throw new IOException("Error while downloading Europe PMC data: Invalid JSON data format.");
            }
            nResults = object.getInt("hitCount");
            return nResults;
        } catch (UnirestException e) {
            throw new IOException("Error while downloading Europe PMC data: Connection problem.");
        } catch (JSONException e) {
            throw new IOException("Error while downloading Europe PMC data: Invalid JSON data format.");
        }
    }

    /**
     * Gets whether references should be included.
     * @return Whether references should be included.
     */
    public boolean getIncludeReferences() {
        return includeReferences;
    }

    /**
     * Sets whether references should be included.
     * @param includeReferences Should references be included?
     */
    public void setIncludeReferences(boolean includeReferences) {
        this.includeReferences = includeReferences;
    }

}
