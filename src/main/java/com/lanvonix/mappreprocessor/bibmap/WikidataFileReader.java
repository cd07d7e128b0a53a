package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.FileSettings;

/**
 * Reads items of the OpenCitations Wikidata index: a JSON file holding a bare array, the layout of
 * the API's answer, or the items that WikidataFileDownloader has downloaded. The items have no
 * abstracts, affiliations or keywords.
 */
public class WikidataFileReader extends JSONFileReader {

    public WikidataFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly) {
        super(fileSettings, parseFieldsForTermMapOnly, "Wikidata", "", WikidataFileParser::parseItem);
    }
}
