package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.FileSettings;

/**
 * Reads Crossref work items: a JSON file {"message":{"items":[...]}}, the layout of a Crossref API
 * list answer, or the items that CrossrefFileDownloader has downloaded. The abstract is read for
 * term maps only, the references for bibliographic maps only. No keywords are read: Crossref
 * subjects are those of the journal.
 */
public class CrossrefFileReader extends JSONFileReader {

    public CrossrefFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly) {
        super(fileSettings, parseFieldsForTermMapOnly, "Crossref", "/message/items", CrossrefFileParser::parseItem);
    }
}
