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
 * Class for downloading OpenAlex JSON files.
 */
public class OpenAlexFileDownloader extends JSONFilePageDownloader {
    /**
     * The URI of the OpenAlex API.
     */
    public static final String URI = "https://api.openalex.org";
    /**
     * The user agent for the OpenAlex REST API.
     */
    public static final String USER_AGENT = "LanvoNix (https://www.mapping-tool.example; mailto:contact@mapping-tool.example)";

    /**
     * Downloads the JSON file for a DOI.
     * @param DOI The DOI.
     * @throws IOException A problem arose in downloading the file.
     * @throws InterruptedException The process was interrupted.
     */
    @Override
    public void downloadDOI(String DOI) throws IOException, InterruptedException {
        HttpResponse<String> response;
        JSONTokener tokener;
        JSONObject object, item;

        try {
            // routeParam URL-encodes the DOI itself.
            HttpRequest request = Unirest.get(URI + "/works/doi:{DOI}")
                    .header("user-agent", USER_AGENT)
                    .header("accept", "application/json")
                    .routeParam("DOI", DOI);
            response = request.asString();
            if (response == null) {
                throw new IOException("Error while downloading OpenAlex data: Connection problem.");
            }
            // On 200, the whole body is the work object with no wrapper, so it is stored as is.
            if (response.getStatus() == 200) {
                tokener = new JSONTokener(new InputStreamReader(response.getRawBody(), "UTF-8"));
                item = new JSONObject(tokener);
                itemObjects.put(item);
            } else if (response.getStatus() == 403) {
                tokener = new JSONTokener(new InputStreamReader(response.getRawBody(), "UTF-8"));
                object = new JSONObject(tokener);
                if (object.has("error")) {
                    throw new IOException("Error while downloading OpenAlex data: " + object.getString("error"));
                } else {
                    throw new IOException("Error while downloading OpenAlex data: Unexpected error.");
                }
            } else if (response.getStatus() == 404 || response.getStatus() == 500) {
                return;
            } else {
                throw new IOException("Error while downloading OpenAlex data: Unexpected error.");
            }
        } catch (UnirestException e) {
            throw new IOException("Error while downloading OpenAlex data: Connection problem.");
        } catch (JSONException e) {
            throw new IOException("Error while downloading OpenAlex data: Invalid JSON data format.");
        }
    }

    /**
     * Downloads the JSON file for a query.
     * @param query The query as a filter string.
     * @param pageSize The size of the page.
     * @param page The number of the page.
     * @throws IOException A problem arose in downloading the file.
     * @throws InterruptedException The process was interrupted.
     */
    @Override
    public void downloadQuery(String query, int pageSize, int page) throws IOException, InterruptedException {
        Map<String, Object> queryString = new TreeMap<>();
        // The single "filter" entry is handed to the Map overload.
        queryString.put("filter", query);
        downloadQuery(queryString, pageSize, page);
    }

    /**
     * Gets the number of results for a query.
     * @param query The query as a filter string.
     * @return The number of results.
     * @throws IOException A problem arose in downloading the file.
     * @throws InterruptedException The process was interrupted.
     */
    @Override
    public int getNResultsQuery(String query) throws IOException, InterruptedException {
        Map<String, Object> queryString = new TreeMap<>();
        queryString.put("filter", query);
        return getNResultsQuery(queryString);
    }

    /**
     * Downloads the JSON file for a query.
     * @param query The query parameters as a Map.
     * @param pageSize The size of the page.
     * @param page The number of the page.
     * @throws IOException A problem arose in downloading the file.
     * @throws InterruptedException The process was interrupted.
     */
    @Override
    public void downloadQuery(Map<String, Object> query, int pageSize, int page) throws IOException, InterruptedException {
        HttpResponse<String> response;
        JSONTokener tokener;
        JSONObject object;
        JSONArray array;

        try {
            // Paging uses page numbers, not cursors. Each call fetches exactly one page of
            // pageSize items.
            HttpRequest request = Unirest.get(URI + "/works")
                    .header("user-agent", USER_AGENT)
                    .header("accept", "application/json")
                    .queryString(query)
                    .queryString("per-page", pageSize)
                    .queryString("page", page);
            response = request.asString();
            if (response == null) {
                throw new IOException("Error while downloading OpenAlex data: Connection problem.");
            }
            if (response.getStatus() == 200) {
                tokener = new JSONTokener(new InputStreamReader(response.getRawBody(), "UTF-8"));
                object = new JSONObject(tokener);
                // "results" is required on a 200 response, but an empty array simply stores
                // nothing.
                if (object == null || !object.has("results")) {
                    throw new IOException("Error while downloading OpenAlex data: Invalid JSON data format.");
                }
                array = object.getJSONArray("results");
                for (int i = 0; i < array.length(); i++) {
                    itemObjects.put(array.get(i));
                }
            } else if (response.getStatus() == 403) {
                tokener = new JSONTokener(new InputStreamReader(response.getRawBody(), "UTF-8"));
                object = new JSONObject(tokener);
                if (object.has("error")) {
                    throw new IOException("Error while downloading OpenAlex data: " + object.getString("error"));
                } else {
                    throw new IOException("Error while downloading OpenAlex data: Unexpected error.");
                }
            } else if (response.getStatus() == 404 || response.getStatus() == 500) {
                return;
            } else {
                throw new IOException("Error while downloading OpenAlex data: Unexpected error.");
            }
        } catch (UnirestException e) {
            throw new IOException("Error while downloading OpenAlex data: Connection problem.");
        } catch (JSONException e) {
            throw new IOException("Error while downloading OpenAlex data: Invalid JSON data format.");
        }
    }

    /**
     * Gets the number of results for a query.
     * @param query The query parameters as a Map.
     * @return The number of results.
     * @throws IOException A problem arose in downloading the file.
     * @throws InterruptedException The process was interrupted.
     */
    @Override
    public int getNResultsQuery(Map<String, Object> query) throws IOException, InterruptedException {
        HttpResponse<String> response;
        JSONTokener tokener;
        JSONObject object, metaObject;
        int nResults = 0;

        try {
            HttpRequest request = Unirest.get(URI + "/works")
                    .header("user-agent", USER_AGENT)
                    .header("accept", "application/json")
                    .queryString(query)
                    .queryString("per-page", 1);
            response = request.asString();
            if (response == null) {
                throw new IOException("Error while downloading OpenAlex data: Connection problem.");
            }
            if (response.getStatus() == 200) {
                tokener = new JSONTokener(new InputStreamReader(response.getRawBody(), "UTF-8"));
                object = new JSONObject(tokener);
                if (object == null || !object.has("meta")) {
                    throw new IOException("Error while downloading OpenAlex data: Invalid JSON data format.");
                }
                metaObject = object.getJSONObject("meta");
                if (!metaObject.has("count")) {
                    throw new IOException("Error while downloading OpenAlex data: Invalid JSON data format.");
                }
                nResults = metaObject.getInt("count");
            } else if (response.getStatus() == 403) {
                tokener = new JSONTokener(new InputStreamReader(response.getRawBody(), "UTF-8"));
                object = new JSONObject(tokener);
                if (object.has("error")) {
                    throw new IOException("Error while downloading OpenAlex data: " + object.getString("error"));
                } else {
                    throw new IOException("Error while downloading OpenAlex data: Unexpected error.");
                }
            } else if (response.getStatus() == 404 || response.getStatus() == 500) {
                return nResults;
            } else {
                throw new IOException("Error while downloading OpenAlex data: Unexpected error.");
            }
            return nResults;
        } catch (UnirestException e) {
            throw new IOException("Error while downloading OpenAlex data: Connection problem.");
        } catch (JSONException e) {
            throw new IOException("Error while downloading OpenAlex data: Invalid JSON data format.");
        }
    }

}
