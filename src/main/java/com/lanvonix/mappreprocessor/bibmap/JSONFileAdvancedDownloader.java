package com.lanvonix.mappreprocessor.bibmap;

import java.io.IOException;
import java.util.Map;

/**
 * Downloader of the results of a query, page by page.
 */
public abstract class JSONFileAdvancedDownloader extends JSONFileDownloader {
    /**
     * Starts a new query at its first page. The item objects downloaded so far are kept.
     */
    public abstract void reset();

    /**
     * Downloads the next page of results of a query.
     * @return True when there are no more pages.
     */
    public abstract boolean downloadQuery(Map<String, Object> query, int pageSize) throws IOException, InterruptedException;

    /**
     * Downloads the next page of results of a query.
     * @return True when there are no more pages.
     */
    public abstract boolean downloadQuery(String query, int pageSize) throws IOException, InterruptedException;

    public abstract int getNResultsQuery(Map<String, Object> query) throws IOException, InterruptedException;

    public abstract int getNResultsQuery(String query) throws IOException, InterruptedException;
}
