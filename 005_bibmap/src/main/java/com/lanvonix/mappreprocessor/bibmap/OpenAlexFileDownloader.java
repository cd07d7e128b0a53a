/*
 * Fetches scholarly work records from the OpenAlex API over HTTP with Unirest and parses each JSON
 * response with org.json. Every record received is appended to the inherited itemObjects, so
 * results pile up across calls. This covers both a single work looked up by DOI and a page of
 * query results. Query downloads go page by page with a cursor: the caller passes a cursor, gets
 * back the next one, and stops when null comes back. The count methods ask for a one-item page and
 * read only the total from the metadata. Rejections, unexpected statuses, connection failures and
 * malformed JSON all become an IOException with a fixed message prefix.
 */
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

public class OpenAlexFileDownloader extends JSONFileCursorDownloader {
    public static final String URI = "https://api.openalex.org";
    /**
     * Sent as the user-agent header on each of the three requests this class builds.
     */
    public static final String USER_AGENT = "LanvoNix (https://www.mapping-tool.example; mailto:contact@mapping-tool.example)";

    /**
     * Looks up one work by DOI and appends the returned object to itemObjects; a 404 or 500 reply
     * adds nothing and returns without error.
     */
    @Override
    public void downloadDOI(String DOI) throws IOException, InterruptedException {
        try {
            // routeParam URL-encodes the DOI itself.
            HttpRequest request = Unirest.get("https://api.openalex.org/works/doi:{DOI}")
                    .header("user-agent", USER_AGENT)
                    .header("accept", "application/json")
                    .routeParam("DOI", DOI);

            // A null response is treated the same as a UnirestException: both surface as a
            // connection problem.
            HttpResponse<String> response = request.asString();
            if (response == null) {
                String errorMessage = "Error while downloading OpenAlex data: Connection problem.";
                throw new IOException(errorMessage);
            } else if (response.getStatus() == 200) {
                // The body is read again as a raw stream decoded as UTF-8 rather than taken from
                // the string body; the whole response becomes one JSON object appended as it is.
                JSONTokener tokener = new JSONTokener(new InputStreamReader(response.getRawBody(), "UTF-8"));
                JSONObject item = new JSONObject(tokener);
                itemObjects.put(item);
            } else if (response.getStatus() == 403) {
                // A 403 body is parsed as JSON and its "error" text, if present, goes into the
                // exception message; a body that is not JSON ends in the invalid-format message
                // through the JSONException handler.
                JSONTokener tokener = new JSONTokener(new InputStreamReader(response.getRawBody(), "UTF-8"));
                JSONObject responseObject = new JSONObject(tokener);

                if (responseObject.has("error")) {
                    String errorMessage = "Error while downloading OpenAlex data: " + responseObject.getString("error");
                    throw new IOException(errorMessage);
                } else {
                    String errorMessage = "Error while downloading OpenAlex data: " + "Unexpected error.";
                    throw new IOException(errorMessage);
                }
            } else if (response.getStatus() == 404 || response.getStatus() == 500) {
                // Do nothing
            } else {
                // Any other status, such as 400 or 429, is fatal here.
                String errorMessage = "Error while downloading OpenAlex data: " + "Unexpected error.";
                throw new IOException(errorMessage);
            }
        } catch (UnirestException e) {
            // The caught exception is not attached as a cause, so only the fixed message reaches
            // the caller.
            String errorMessage = "Error while downloading OpenAlex data: Connection problem.";
            throw new IOException(errorMessage);
        } catch (JSONException e) {
            String errorMessage = "Error while downloading OpenAlex data: Invalid JSON data format.";
            throw new IOException(errorMessage);
        }
    }

    /**
     * Wraps a bare filter into the map form; pageSize and cursor pass through unchanged.
     */
    @Override
    public String downloadQuery(String filterString, int pageSize, String cursor) throws IOException, InterruptedException {
        // A TreeMap iterates its keys in sorted order, so "filter" precedes "search" when the map
        // is added to the query string.
        Map<String, Object> queryString = new TreeMap<String, Object>();
        queryString.put("filter", filterString);

        return downloadQuery(queryString, pageSize, cursor);
    }

    /**
     * Same as the filter-only overload, but also sends a "search" parameter alongside the filter.
     */
    public String downloadQuery(String filterString, String searchString, int pageSize, String cursor) throws IOException, InterruptedException {
        Map<String, Object> queryString = new TreeMap<String, Object>();
        queryString.put("filter", filterString);
        queryString.put("search", searchString);

        return downloadQuery(queryString, pageSize, cursor);
    }

    @Override
    public int getNResultsQuery(String filterString) throws IOException, InterruptedException {
        Map<String, Object> queryString = new TreeMap<String, Object>();
        queryString.put("filter", filterString);

        return getNResultsQuery(queryString);
    }

    /**
     * Counts matches for a filter combined with a search term, through the map-based overload.
     */
    public int getNResultsQuery(String filterString, String searchString) throws IOException, InterruptedException {
        Map<String, Object> queryString = new TreeMap<String, Object>();
        queryString.put("filter", filterString);
        queryString.put("search", searchString);

        return getNResultsQuery(queryString);
    }

    /**
     * Fetches one page of /works matching the given parameters, appends each result to itemObjects
     * and returns the cursor for the following page. A caller loops by feeding each returned
     * cursor into the next call until null comes back.
     */
    @Override
    public String downloadQuery(Map<String, Object> queryString, int pageSize, String cursor) throws IOException, InterruptedException {
        // A null return means there is no further page: it stays null on a 404 and when a
        // page has no results.
        String nextCursor = null;

        try {
            // per-page sets how many results the page holds and cursor selects the page; both are
            // added after the caller's own parameters.
            HttpRequest request = Unirest.get("https://api.openalex.org/works")
                    .header("user-agent", USER_AGENT)
                    .header("accept", "application/json")
                    .queryString(queryString)
                    .queryString("per-page", Integer.valueOf(pageSize))
                    .queryString("cursor", cursor);

            HttpResponse<String> response = request.asString();
            if (response == null) {
                String errorMessage = "Error while downloading OpenAlex data: Connection problem.";
                throw new IOException(errorMessage);
            } else if (response.getStatus() == 200) {
                JSONTokener tokener = new JSONTokener(new InputStreamReader(response.getRawBody(), "UTF-8"));
                JSONObject responseObject = new JSONObject(tokener);
                // A 200 body without the "results" array or the "meta" object is rejected before
                // anything is appended.
                if (responseObject == null || !responseObject.has("results") || !responseObject.has("meta")) {
                    String errorMessage = "Error while downloading OpenAlex data: Invalid JSON data format.";
                    throw new IOException(errorMessage);
                }

                JSONArray resultsArray = responseObject.getJSONArray("results");

                // Results are appended before meta is checked for next_cursor, so a page whose
                // meta lacks it still leaves its items in itemObjects when the exception is
                // thrown.
                for (int i = 0; i < resultsArray.length(); ++i) {
                    itemObjects.put(resultsArray.get(i));
                }

                JSONObject metaObject = responseObject.getJSONObject("meta");
                if (!metaObject.has("next_cursor")) {
                    String errorMessage = "Error while downloading OpenAlex data: Invalid JSON data format.";
                    throw new IOException(errorMessage);
                } else if (!resultsArray.isEmpty()) {
                    // Example: a page with 25 results returns the server's next_cursor, while a
                    // later page with 0 results leaves nextCursor null and ends the loop, whatever
                    // next_cursor then holds.
                    nextCursor = metaObject.getString("next_cursor");
                }
            } else if (response.getStatus() == 403) {
                // As in downloadDOI, a 403 body's "error" text becomes the exception message.
                JSONTokener tokener = new JSONTokener(new InputStreamReader(response.getRawBody(), "UTF-8"));
                JSONObject responseObject = new JSONObject(tokener);

                if (responseObject.has("error")) {
                    String errorMessage = "Error while downloading OpenAlex data: " + responseObject.getString("error");
                    throw new IOException(errorMessage);
                } else {
                    String errorMessage = "Error while downloading OpenAlex data: " + "Unexpected error.";
                    throw new IOException(errorMessage);
                }
            } else if (response.getStatus() == 404) {
                // Do nothing
            } else {
                // Unlike the other two request methods, a 500 is not tolerated here and throws
                // like any other unexpected status.
                String errorMessage = "Error while downloading OpenAlex data: " + "Unexpected error.";
                throw new IOException(errorMessage);
            }
        } catch (UnirestException e) {
            String errorMessage = "Error while downloading OpenAlex data: Connection problem.";
            throw new IOException(errorMessage);
        } catch (JSONException e) {
            String errorMessage = "Error while downloading OpenAlex data: Invalid JSON data format.";
            throw new IOException(errorMessage);
        }

        // Reached only after a 200 or a 404; every other path throws.
        return nextCursor;
    }

    /**
     * Returns the total number of works matching the query without downloading them; nothing is
     * appended to itemObjects here.
     */
    @Override
    public int getNResultsQuery(Map<String, Object> queryString) throws IOException, InterruptedException {
        int nResults = 0;

        try {
            // Asking for a one-item page keeps the response small, since only meta.count is read.
            HttpRequest request = Unirest.get("https://api.openalex.org/works")
                    .header("user-agent", USER_AGENT)
                    .header("accept", "application/json")
                    .queryString(queryString)
                    .queryString("per-page", Integer.valueOf(1));

            HttpResponse<String> response = request.asString();
            if (response == null) {
                String errorMessage = "Error while downloading OpenAlex data: Connection problem.";
                throw new IOException(errorMessage);
            } else if (response.getStatus() == 200) {
                JSONTokener tokener = new JSONTokener(new InputStreamReader(response.getRawBody(), "UTF-8"));
                JSONObject responseObject = new JSONObject(tokener);
                if (responseObject == null || !responseObject.has("meta")) {
                    String errorMessage = "Error while downloading OpenAlex data: Invalid JSON data format.";
                    throw new IOException(errorMessage);
                }

                JSONObject metaObject = responseObject.getJSONObject("meta");
                if (!metaObject.has("count")) {
                    String errorMessage = "Error while downloading OpenAlex data: Invalid JSON data format.";
                    throw new IOException(errorMessage);
                } else {
                    // getInt throws a JSONException if count is not numeric, which the handler
                    // below reports as invalid format.
                    nResults = metaObject.getInt("count");
                }
            } else if (response.getStatus() == 403) {
                JSONTokener tokener = new JSONTokener(new InputStreamReader(response.getRawBody(), "UTF-8"));
                JSONObject responseObject = new JSONObject(tokener);

                if (responseObject.has("error")) {
                    String errorMessage = "Error while downloading OpenAlex data: " + responseObject.getString("error");
                    throw new IOException(errorMessage);
                } else {
                    String errorMessage = "Error while downloading OpenAlex data: " + "Unexpected error.";
                    throw new IOException(errorMessage);
                }
            } else if (response.getStatus() == 404 || response.getStatus() == 500) {
                // Do nothing
            } else {
                String errorMessage = "Error while downloading OpenAlex data: " + "Unexpected error.";
                throw new IOException(errorMessage);
            }
        } catch (UnirestException e) {
            String errorMessage = "Error while downloading OpenAlex data: Connection problem.";
            throw new IOException(errorMessage);
        } catch (JSONException e) {
            String errorMessage = "Error while downloading OpenAlex data: Invalid JSON data format.";
            throw new IOException(errorMessage);
        }

        // Stays 0 after a 404 or 500, so those replies read the same as zero matching works.
        return nResults;
    }
}
