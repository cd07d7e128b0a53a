package com.lanvonix.mappreprocessor.bibmap;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Converts one item of the OpenCitations COCI index into a Document. The COCI and Wikidata indexes
 * answer in the same record shape (doi, author, reference DOIs, citation_count, ...), so the items
 * are parsed as WikidataFileParser does: the lower-cased DOI is the match key of a work and of a
 * cited reference.
 */
public class COCIFileParser extends BibliographicFileParser {

    /**
     * Parses the JSON item. An item without a DOI aborts with an IOException.
     * @param item input JSON item
     * @param parseFieldsForTermMapOnly specifies if only fields needed to create a term map should be parsed
     * @return document with the parsed data, or null for a null item
     */
    public static Document parseItem(JSONObject item, boolean parseFieldsForTermMapOnly) throws IOException {
        return WikidataFileParser.parseItem(item, parseFieldsForTermMapOnly);
    }
}
