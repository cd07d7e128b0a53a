package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.FileSettings;

/**
 * Reads items of the OpenCitations COCI index: a JSON file holding a bare array, the layout of the
 * API's answer, or the items that COCIFileDownloader has downloaded. The items have no abstracts,
 * affiliations or keywords.
 */
public class COCIFileReader extends JSONFileReader {

    public COCIFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly) {
        super(fileSettings, parseFieldsForTermMapOnly, "COCI", "", COCIFileParser::parseItem);
    }
}
