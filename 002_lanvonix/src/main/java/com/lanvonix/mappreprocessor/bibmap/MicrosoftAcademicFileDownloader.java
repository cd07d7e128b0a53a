/*
 * Fetches publication records from the academic search web API over HTTP with Unirest and appends
 * the returned entities to the inherited itemObjects array. The string-based methods wrap the
 * query in a map under the key "expr" and delegate to the map-based versions. downloadQuery calls
 * the evaluate endpoint with a page size and offset, and getNResultsQuery calls calchistogram for
 * the total match count. Both share the same status handling, and every failure surfaces as an
 * IOException with a fixed message prefix.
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

public class MicrosoftAcademicFileDownloader extends JSONFileOffsetDownloader
{
	
	/**
	 * Base address; each request appends its endpoint path.
	 */
	public static final String URI = "https://api.labs.cognitive.microsoft.com/academic/v1.0";
	
	/**
	 * Sent as the subscription key header on every request.
	 */
	private String APIKey;
	
	public MicrosoftAcademicFileDownloader(String APIKey)
	{
		this.APIKey = APIKey;
	}
	
	@Override
	public void downloadDOI(String DOI) throws IOException, InterruptedException
	{
		// The DOI is quoted inside the expression, e.g. DOI='10.1/x'. Only the first page of up to
		// 100 matches is fetched.
		downloadQuery("DOI='" + DOI + "'", 100, 0);
	}
	
	@Override
	public void downloadQuery(String queryString, int pageSize, int offset) throws IOException, InterruptedException
	{
		// A single-entry map holding the expression, which is passed as the request's query
		// parameters.
		Map<String, Object> expressionParams = new TreeMap<String, Object>();
		expressionParams.put("expr", queryString);
		
		downloadQuery(expressionParams, pageSize, offset);
	}

	@Override
	public int getNResultsQuery(String queryString) throws IOException, InterruptedException
	{
		Map<String, Object> expressionParams = new TreeMap<String, Object>();
		expressionParams.put("expr", queryString);
		
		return getNResultsQuery(expressionParams);
	}

	@Override
	public void downloadQuery(Map<String, Object> queryString, int pageSize, int offset) throws IOException, InterruptedException
	{
		try
		{
			// Adds paging (count, offset) and a fixed attribute list to the expression parameters.
			HttpRequest request = Unirest.get(URI + "/evaluate")
	                .header("Ocp-Apim-Subscription-Key", APIKey)
	                .header("accept", "application/json")
	                .queryString(queryString)
	                .queryString("count", (Integer)pageSize)
	                .queryString("offset", (Integer)offset)
	                .queryString("attributes", "AA.AfN,AA.AuN,AA.S,BV,C.CN,CC,DN,DOI,F.FN,FamId,FP,I,IA,Id,J.JN,LP,RId,Ti,V,VFN,VSN,W,Y");
			
	        HttpResponse<String> response = request.asString();
	        
	        // Checks run in order: no response, 500, 401, 429, then any other non-200 status; only
	        // a 200 reaches the body parsing below.
	        if (response == null)
	        	throw new IOException("Error while downloading Microsoft Academic data: Connection problem.");
	        else if (response.getStatus() == 500)
	        	throw new IOException("Error while downloading Microsoft Academic data: Internal Server Error.");
	        else if (response.getStatus() == 401)
				throw new IOException("Error while downloading Microsoft Academic data: Invalid API key.");
	        else if (response.getStatus() == 429)
	        {
	        	// Too many requests.
	        	String retryHeader = response.getHeaders().getFirst("Retry-After");
	        	
	        	// Retry-After must be an integer number of seconds, since Long.valueOf throws
	        	// NumberFormatException otherwise; without the header the wait is 1 s, and "3"
	        	// sleeps 3000 ms.
	        	Long waitSeconds;
	        	if (retryHeader != null)
	        		waitSeconds = Long.valueOf(retryHeader);
	        	else
	        		waitSeconds = 1L;
	        	
	        	Thread.sleep(waitSeconds * 1000);
	        	
	        	// Retries with the same parameters, and each further 429 waits and recurses again.
	        	// The return keeps the 429 body from being parsed as data.
	        	downloadQuery(queryString, pageSize, offset);
	        	return;
	        }
	        else if (response.getStatus() != 200)
	        {
	        	// The error body is expected to be JSON with error.message; a body that is not
	        	// JSON ends in the JSONException handler as "Invalid JSON data format".
	        	JSONTokener tokener = new JSONTokener(new InputStreamReader(response.getRawBody(), "UTF-8"));
		        JSONObject responseObject = new JSONObject(tokener);
		        
		        if (responseObject == null
		        		|| !responseObject.has("error")
		        		|| !responseObject.getJSONObject("error").has("message"))
		        	throw new IOException("Error while downloading Microsoft Academic data: Unexpected error.");
		        else
		        	throw new IOException("Error while downloading Microsoft Academic data: " + responseObject.getJSONObject("error").getString("message"));
	        }
	        
	        // A 200 body can still report an aborted request or an error, and is valid only if it
	        // holds "entities".
	        JSONTokener tokener = new JSONTokener(new InputStreamReader(response.getRawBody(), "UTF-8"));
	        JSONObject responseObject = new JSONObject(tokener);
	        
	        if (responseObject != null && responseObject.has("aborted") && responseObject.getBoolean("aborted"))
	        	throw new IOException("Error while downloading Microsoft Academic data: Request timed out.");
	        else if (responseObject != null && responseObject.has("error") && responseObject.getJSONObject("error").has("message"))
	        	throw new IOException("Error while downloading Microsoft Academic data: " + responseObject.getJSONObject("error").getString("message"));
	        else if (responseObject == null || !responseObject.has("entities"))
	        	throw new IOException("Error while downloading Microsoft Academic data: Invalid JSON data format.");
	        
	        JSONArray entitiesArray = responseObject.getJSONArray("entities");
	        // Entities are appended, not replaced, so calls with increasing offsets accumulate
	        // pages in the shared array.
	        for (int i = 0; i < entitiesArray.length(); i++)
	        	itemObjects.put(entitiesArray.get(i));
		}
		catch (UnirestException e)
		{
			// The Unirest exception's own message is dropped; only a fixed text reaches the
			// caller.
			throw new IOException("Error while downloading Microsoft Academic data: Connection problem.");
		}
		catch (JSONException e)
		{
			throw new IOException("Error while downloading Microsoft Academic data: Invalid JSON data format.");
		}
	}

	@Override
	public int getNResultsQuery(Map<String, Object> queryString) throws IOException, InterruptedException
	{
		try
		{
			// No paging or attribute parameters; only the match count is read from the reply.
			HttpRequest request = Unirest.get(URI + "/calchistogram")
	                .header("Ocp-Apim-Subscription-Key", APIKey)
	                .header("accept", "application/json")
	                .queryString(queryString);
			
	        HttpResponse<String> response = request.asString();
	        
	        if (response == null)
	        	throw new IOException("Error while downloading Microsoft Academic data: Connection problem.");
	        else if (response.getStatus() == 500)
	        	throw new IOException("Error while downloading Microsoft Academic data: Internal Server Error.");
	        else if (response.getStatus() == 401)
				throw new IOException("Error while downloading Microsoft Academic data: Invalid API key.");
	        else if (response.getStatus() == 429)
	        {
	        	// Too many requests.
	        	String retryHeader = response.getHeaders().getFirst("Retry-After");
	        	
	        	Long waitSeconds;
	        	if (retryHeader != null)
	        		waitSeconds = Long.valueOf(retryHeader);
	        	else
	        		waitSeconds = 1L;
	        	
	        	Thread.sleep(waitSeconds * 1000);
	        	
	        	// The retried call's count is returned directly.
	        	return getNResultsQuery(queryString);
	        }
	        else if (response.getStatus() != 200)
	        {
	        	JSONTokener tokener = new JSONTokener(new InputStreamReader(response.getRawBody(), "UTF-8"));
		        JSONObject responseObject = new JSONObject(tokener);
		        
		        if (responseObject == null
		        		|| !responseObject.has("error")
		        		|| !responseObject.getJSONObject("error").has("message"))
		        	throw new IOException("Error while downloading Microsoft Academic data: Unexpected error.");
		        else
		        	throw new IOException("Error while downloading Microsoft Academic data: " + responseObject.getJSONObject("error").getString("message"));
	        }
	        
	        JSONTokener tokener = new JSONTokener(new InputStreamReader(response.getRawBody(), "UTF-8"));
	        JSONObject responseObject = new JSONObject(tokener);
	        
	        if (responseObject != null && responseObject.has("aborted") && responseObject.getBoolean("aborted"))
	        	throw new IOException("Error while downloading Microsoft Academic data: Request timed out.");
	        else if (responseObject != null && responseObject.has("error") && responseObject.getJSONObject("error").has("message"))
	        	throw new IOException("Error while downloading Microsoft Academic data: " + responseObject.getJSONObject("error").getString("message"));
	        else if (responseObject == null || !responseObject.has("histograms") || !responseObject.has("num_entities"))
	        	throw new IOException("Error while downloading Microsoft Academic data: Invalid JSON data format.");
	        
	        int nResults = responseObject.getInt("num_entities");
	        
	        return nResults;
		}
		catch (UnirestException e)
		{
			throw new IOException("Error while downloading Microsoft Academic data: Connection problem.");
		}
		catch (JSONException e)
		{
			throw new IOException("Error while downloading Microsoft Academic data: Invalid JSON data format.");
		}
	}
	
}
