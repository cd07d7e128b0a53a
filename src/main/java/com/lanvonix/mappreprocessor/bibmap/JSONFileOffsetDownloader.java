/*
 * Adapts offset paging to the page-by-page downloadQuery contract: each call fetches pageSize
 * items from the stored offset, then advances it by pageSize, and reset returns it to 0. The last
 * page is detected by counting how many items the call added to the shared itemObjects.
 */
package com.lanvonix.mappreprocessor.bibmap;

import java.io.IOException;
import java.util.Map;

/**
 * Downloader of query results that pages with an offset. Paging stops at a page that is not full.
 */
public abstract class JSONFileOffsetDownloader extends JSONFileAdvancedDownloader {
    private int offset = 0;

    public abstract void downloadQuery(String query, int pageSize, int offset) throws IOException, InterruptedException;

    public abstract void downloadQuery(Map<String, Object> query, int pageSize, int offset) throws IOException, InterruptedException;

    @Override
    public void reset() {
        offset = 0;
    }

    @Override
    public boolean downloadQuery(Map<String, Object> query, int pageSize) throws IOException, InterruptedException {
        // The count is taken first because itemObjects keeps growing across calls, so only the
        // difference gives this page's size.
        int nItemObjects = getNItemObjects();
        downloadQuery(query, pageSize, offset);
        offset += pageSize;
        // With pageSize 100, a page adding 40 items returns true. A full last page takes one more
        // call, which adds 0 items.
        return getNItemObjects() - nItemObjects < pageSize;
    }

    @Override
    public boolean downloadQuery(String query, int pageSize) throws IOException, InterruptedException {
        int nItemObjects = getNItemObjects();
        downloadQuery(query, pageSize, offset);
        offset += pageSize;
        return getNItemObjects() - nItemObjects < pageSize;
    }
}
