package com.lanvonix.mappreprocessor.bibmap;

import com.mashape.unirest.http.Unirest;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;

/**
 * Base class of the downloaders of JSON data from web APIs. The downloaded items build up in
 * itemObjects across calls.
 */
public abstract class JSONFileDownloader {
    /**
     * System property with the address of a local stand-in for the web APIs, for example
     * http://127.0.0.1:8089. When it is set, every request goes there, with its path, query and
     * Host header unchanged.
     */
    public static final String STAND_IN_PROPERTY = "lanvonix.api.standin";

    private static boolean standInPropertyRead = false;

    protected JSONArray itemObjects;

    public JSONFileDownloader() {
        readStandInProperty();
        itemObjects = new JSONArray();
    }

    /**
     * Reads the stand-in property once, before the first download.
     */
    private static synchronized void readStandInProperty() {
        if (standInPropertyRead) {
            return;
        }
        standInPropertyRead = true;
        String standIn = System.getProperty(STAND_IN_PROPERTY);
        if (standIn != null && !standIn.trim().isEmpty()) {
            HttpRoute standInRoute = new HttpRoute(HttpHost.create(standIn.trim()));
            Unirest.setHttpClient(HttpClients.custom().setRoutePlanner((target, request, context) -> standInRoute).build());
        }
    }

    /**
     * Downloads the items for a DOI and adds them to the item objects.
     * @param DOI The DOI.
     * @throws IOException A problem arose in downloading the data.
     * @throws InterruptedException The download was interrupted.
     */
    public abstract void downloadDOI(String DOI) throws IOException, InterruptedException;

    public JSONArray getItemObjects() {
        return itemObjects;
    }

    public int getNItemObjects() {
        return itemObjects.length();
    }
}
