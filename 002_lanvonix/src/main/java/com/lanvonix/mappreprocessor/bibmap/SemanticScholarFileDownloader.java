/*
 * Looks up one paper by DOI in the Semantic Scholar Graph API and appends its JSON object to
 * itemObjects. A missing response or a 500 status fails at once, while 429 and 403 get a single
 * delayed retry. Transport and JSON errors are rethrown as IOException with a fixed message, so
 * callers see one exception type apart from InterruptedException from the wait. An answer marked
 * as an error or message is dropped without adding anything.
 */
package com.lanvonix.mappreprocessor.bibmap;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.HttpRequest;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SemanticScholarFileDownloader extends JSONFileDownloader {

    public static final String URI = "https://api.semanticscholar.org/graph/v1";

    @Override
    public void downloadDOI(String DOI) throws IOException, InterruptedException {
        try {
            // The DOI fills the {DOI} path segment, and the fields list names what the parser
            // reads later, including nested author and reference fields.
            HttpRequest request = Unirest.get(URI + "/paper/{DOI}")
                    .header("accept", "application/json")
                    .routeParam("DOI", DOI)
                    .queryString("fields", "paperId,externalIds,url,title,abstract,venue,year,referenceCount,citationCount,fieldsOfStudy,authors.name,authors.affiliations,references.paperId,references.title,references.venue,references.year,references.authors");
            // The built request is kept so the same call can be sent again after a throttling
            // wait.
            HttpResponse<String> response = request.asString();
            if (response == null) {
                throw new IOException("Error while downloading Semantic Scholar data: Connection problem.");
            }
            if (response.getStatus() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new IOException("Error while downloading Semantic Scholar data: Internal Server Error.");
            }
            // 429 and 403 are both treated as throttling. The method waits, then sends the
            // request once more; a second refusal or failure ends in an IOException.
            if (response.getStatus() == 429 || response.getStatus() == 403) {
                Long waitSeconds;
                // A header value of 5 gives a 5000 ms sleep; with no header the wait is 30
                // seconds.
                String retryHeader = response.getHeaders().getFirst("Retry-After");
                if (retryHeader != null) {
                    waitSeconds = Long.valueOf(retryHeader);
                } else {
                    waitSeconds = 30l;
                }
                Thread.sleep(waitSeconds * 1000);
                response = request.asString();
                // A refused or failed second answer is not parsed as a paper.
                if (response == null || response.getStatus() == 429 || response.getStatus() == 403
                        || response.getStatus() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    throw new IOException("Error while downloading Semantic Scholar data: Request refused by server.");
                }
            }
            // The raw body stream is decoded as UTF-8 and parsed straight into a JSON object.
            JSONTokener tokener = new JSONTokener(new InputStreamReader(response.getRawBody(), "UTF-8"));
            JSONObject item = new JSONObject(tokener);
            if (item != null && (!item.has("error") && !item.has("message"))) { // if item is not 'not found'
                // A citations array is reduced to its length under citationCount and then removed,
                // so three entries become citationCount 3 and the parser only needs a number.
                if (item.has("citations")) {
                    int citationCount = item.getJSONArray("citations").length();
                    item.put("citationCount", citationCount);
                    item.remove("citations");
                }
                itemObjects.put(item);
            }
        } catch (UnirestException e) {
            throw new IOException("Error while downloading Semantic Scholar data: Connection problem.");
        } catch (JSONException e) {
            throw new IOException("Error while downloading Semantic Scholar data: Invalid JSON data format.");
        }
    }
}
