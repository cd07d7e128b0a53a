package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.FileSettings;

/**
 * Reads OpenAlex works: a JSON file {"results":[...]}, the layout of an OpenAlex list answer, or the
 * works that OpenAlexFileDownloader has downloaded. Concepts are the database keywords; there are
 * no author keywords. The abstract is read for term maps only, concepts and references for
 * bibliographic maps only.
 */
public class OpenAlexFileReader extends JSONFileReader {

    public OpenAlexFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly) {
        super(fileSettings, parseFieldsForTermMapOnly, "OpenAlex", "/results", OpenAlexFileParser::parseItem);
    }
}
