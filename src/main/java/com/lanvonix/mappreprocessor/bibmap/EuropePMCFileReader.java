package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.FileSettings;

/**
 * Reads Europe PMC search results: a JSON file {"resultList":{"result":[...]}}, the layout of a
 * Europe PMC search answer, or the results that EuropePMCFileDownloader has downloaded, with their
 * reference lists when it was asked for them. Keywords are the author keywords, MeSH headings the
 * database keywords. The abstract is read for term maps only, keywords and references for
 * bibliographic maps only.
 */
public class EuropePMCFileReader extends JSONFileReader {

    public EuropePMCFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly) {
        super(fileSettings, parseFieldsForTermMapOnly, "Europe PMC", "/resultList/result", EuropePMCFileParser::parseItem);
    }
}
