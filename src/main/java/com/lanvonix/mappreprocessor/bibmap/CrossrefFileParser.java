package com.lanvonix.mappreprocessor.bibmap;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts one Crossref work item into a Document. The lower-cased DOI is the id and match key of
 * a work. A cited reference's match key is its lower-cased DOI, else the lower-cased key of its
 * first author, year, source, volume and first page, else its lower-cased text.
 */
public class CrossrefFileParser extends BibliographicFileParser {

    /**
     * Parses the JSON item. An item without a DOI aborts with an IOException.
     * @param item input JSON work item
     * @param parseFieldsForTermMapOnly specifies if only fields needed to create a term map should be parsed
     * @return document with the parsed data, or null for a null item
     */
    public static Document parseItem(JSONObject item, boolean parseFieldsForTermMapOnly) throws IOException {
        Document document = null;
        if (item != null) {
            document = new Document();
            String DOI = getString(item, "/DOI");
            if (DOI == null) {
                throw new IOException("Invalid JSON data format.");
            }
            document.doi = DOI.toLowerCase();
            document.id = document.doi;
            document.matchKey = document.doi;
            // Authors become "family, given", or "family". Affiliation names are the
            // organizations, without duplicates.
            JSONArray authorArray = item.optJSONArray("author");
            for (int i = 0; (authorArray != null) && (i < authorArray.length()); i++) {
                JSONObject authorObject = authorArray.getJSONObject(i);
                String authorFamily = getString(authorObject, "/family");
                String authorGiven = getString(authorObject, "/given");
                if (authorFamily != null) {
                    document.authors.add((authorGiven != null) ? authorFamily + ", " + authorGiven : authorFamily);
                }
                JSONArray affiliationArray = authorObject.optJSONArray("affiliation");
                for (int j = 0; (affiliationArray != null) && (j < affiliationArray.length()); j++) {
                    String organization = getString(affiliationArray.getJSONObject(j), "/name");
                    if ((organization != null) && !document.organizations.contains(organization)) {
                        document.organizations.add(organization);
                    }
                }
            }
            String title = getString(item, "/title/0");
            if (title != null) {
                document.title = cleanText(title);
            }
            String docAbstract = getString(item, "/abstract");
            if (parseFieldsForTermMapOnly && (docAbstract != null)) {
                document.docAbstract = cleanText(docAbstract);
            }
            document.source = getString(item, "/container-title/0");
            // The year of issue: the earliest of the print and online publication.
            Object year = item.optQuery("/issued/date-parts/0/0");
            if (!(year instanceof Number)) {
                year = item.optQuery("/published/date-parts/0/0");
            }
            if ((year instanceof Number) && (((Number) year).intValue() >= 0)) {
                document.year = ((Number) year).intValue();
            }
            document.volume = getString(item, "/volume");
            document.issue = getString(item, "/issue");
            document.artNo = getString(item, "/article-number");
            // "12-34" gives begin and end page; any other text is the begin page.
            String page = getString(item, "/page");
            if (page != null) {
                String[] splittedPage = page.split("-");
                document.beginPage = (splittedPage.length == 2) ? splittedPage[0] : page;
                document.endPage = (splittedPage.length == 2) ? splittedPage[1] : null;
            }
            document.nCitations = item.optInt("is-referenced-by-count", 0);
            JSONArray referenceArray = item.optJSONArray("reference");
            for (int i = 0; !parseFieldsForTermMapOnly && (referenceArray != null) && (i < referenceArray.length()); i++) {
                JSONObject referenceObject = referenceArray.getJSONObject(i);
                Reference reference = new Reference();
                // Crossref gives only the first author of a cited reference.
                String author = getString(referenceObject, "/author");
                if (author != null) {
                    reference.authors.add(author);
                }
                reference.year = getString(referenceObject, "/year");
                reference.source = getString(referenceObject, "/journal-title");
                if (reference.source == null) {
                    reference.source = getString(referenceObject, "/volume-title");
                }
                reference.volume = getString(referenceObject, "/volume");
                reference.page = getString(referenceObject, "/first-page");
                String referenceDOI = getString(referenceObject, "/DOI");
                if (referenceDOI != null) {
                    reference.doi = referenceDOI.toLowerCase();
                }
                String key = join(author, reference.year, reference.source, reference.volume, reference.page);
                String unstructured = getString(referenceObject, "/unstructured");
                reference.referenceString = (unstructured != null) ? unstructured : (key != null) ? key : reference.doi;
                if (reference.doi != null) {
                    reference.matchKey = reference.doi;
                } else if ((key != null) || (unstructured != null)) {
                    reference.matchKey = ((key != null) ? key : unstructured).toLowerCase();
                }
                document.references.add(reference);
            }
        }
        return document;
    }
}
