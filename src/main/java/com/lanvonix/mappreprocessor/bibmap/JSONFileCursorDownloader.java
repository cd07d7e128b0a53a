package com.lanvonix.mappreprocessor.bibmap;

import java.io.IOException;
import java.util.Map;

/**
 * Downloader of query results that pages with a cursor. "*" asks for the first page; each page
 * returns the cursor of the next one, or null when there is none.
 */
public abstract class JSONFileCursorDownloader extends JSONFileAdvancedDownloader {
    private String cursor = "*";

    public abstract String downloadQuery(String query, int pageSize, String cursor) throws IOException, InterruptedException;

    public abstract String downloadQuery(Map<String, Object> query, int pageSize, String cursor) throws IOException, InterruptedException;

    @Override
    public void reset() {
        cursor = "*";
    }

    @Override
    public boolean downloadQuery(Map<String, Object> query, int pageSize) throws IOException, InterruptedException {
        cursor = downloadQuery(query, pageSize, cursor);
        return cursor == null;
    }

    @Override
    public boolean downloadQuery(String query, int pageSize) throws IOException, InterruptedException {
        cursor = downloadQuery(query, pageSize, cursor);
        return cursor == null;
    }
}
