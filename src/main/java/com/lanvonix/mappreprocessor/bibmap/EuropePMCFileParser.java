package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.PatternMatcher;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts one Europe PMC search result (resultType core) into a Document, with the cited
 * references that EuropePMCFileDownloader puts under "referenceList". The match key of a work is
 * its lower-cased "source/id", such as "med/31000001". A cited reference that Europe PMC has
 * matched to a record carries that record's source and id and gets the same key; another
 * reference's key is its lower-cased DOI, else the lower-cased key of its first author, year,
 * source, volume and first page.
 */
public class EuropePMCFileParser extends BibliographicFileParser {

    public static final PatternMatcher CLEAN_PATTERN_TRAILING_DOT = new PatternMatcher("\\s*[.]$", "");

    /**
     * Parses the JSON item. An item without id or source aborts with an IOException.
     * @param item input JSON result item
     * @param parseFieldsForTermMapOnly specifies if only fields needed to create a term map should be parsed
     * @return document with the parsed data, or null for a null item
     */
    public static Document parseItem(JSONObject item, boolean parseFieldsForTermMapOnly) throws IOException {
        Document document = null;
        if (item != null) {
            document = new Document();
            String id = getString(item, "/id");
            String source = getString(item, "/source");
            if ((id == null) || (source == null)) {
                throw new IOException("Invalid JSON data format.");
            }
            document.id = source + "/" + id;
            document.matchKey = document.id.toLowerCase();
            String DOI = getString(item, "/doi");
            if (DOI != null) {
                document.doi = DOI.toLowerCase();
            }
            // Authors become "last name, first names" (or initials), or a collective name.
            // Affiliations, without a final dot, are the organizations, without duplicates.
            JSONArray authorArray = (JSONArray) item.optQuery("/authorList/author");
            for (int i = 0; (authorArray != null) && (i < authorArray.length()); i++) {
                JSONObject authorObject = authorArray.getJSONObject(i);
                String lastName = getString(authorObject, "/lastName");
                String firstNames = getString(authorObject, "/firstName");
                if (firstNames == null) {
                    firstNames = getString(authorObject, "/initials");
                }
                if (lastName != null) {
                    document.authors.add((firstNames != null) ? lastName + ", " + firstNames : lastName);
                } else if (getString(authorObject, "/collectiveName") != null) {
                    document.authors.add(getString(authorObject, "/collectiveName"));
                }
                JSONArray affiliationArray = (JSONArray) authorObject.optQuery("/authorAffiliationDetailsList/authorAffiliation");
                for (int j = 0; (affiliationArray != null) && (j < affiliationArray.length()); j++) {
                    String organization = getString(affiliationArray.getJSONObject(j), "/affiliation");
                    if (organization != null) {
                        organization = CLEAN_PATTERN_TRAILING_DOT.replace(organization);
                        if (!document.organizations.contains(organization)) {
                            document.organizations.add(organization);
                        }
                    }
                }
            }
            String title = getString(item, "/title");
            if (title != null) {
                document.title = cleanText(title);
            }
            String docAbstract = getString(item, "/abstractText");
            if (parseFieldsForTermMapOnly && (docAbstract != null)) {
                document.docAbstract = cleanText(docAbstract);
            }
            document.source = getString(item, "/journalInfo/journal/title");
            try {
                document.year = Math.max(Integer.parseInt(getString(item, "/pubYear")), -1);
            } catch (NumberFormatException e) {
            }
            document.volume = getString(item, "/journalInfo/volume");
            document.issue = getString(item, "/journalInfo/issue");
            // "12-34" gives begin and end page; any other text is the begin page.
            String page = getString(item, "/pageInfo");
            if (page != null) {
                String[] splittedPage = page.split("-");
                document.beginPage = (splittedPage.length == 2) ? splittedPage[0] : page;
                document.endPage = (splittedPage.length == 2) ? splittedPage[1] : null;
            }
            document.nCitations = item.optInt("citedByCount", 0);
            if (!parseFieldsForTermMapOnly) {
                JSONArray keywordArray = (JSONArray) item.optQuery("/keywordList/keyword");
                for (int i = 0; (keywordArray != null) && (i < keywordArray.length()); i++) {
                    document.authorKeywords.add(keywordArray.getString(i).trim());
                }
                // The MeSH headings are the database keywords.
                JSONArray meshHeadingArray = (JSONArray) item.optQuery("/meshHeadingList/meshHeading");
                for (int i = 0; (meshHeadingArray != null) && (i < meshHeadingArray.length()); i++) {
                    String meshHeading = getString(meshHeadingArray.getJSONObject(i), "/descriptorName");
                    if (meshHeading != null) {
                        document.databaseKeywords.add(meshHeading);
                    }
                }
                JSONArray referenceArray = (JSONArray) item.optQuery("/referenceList/reference");
                for (int i = 0; (referenceArray != null) && (i < referenceArray.length()); i++) {
                    document.references.add(parseReference(referenceArray.getJSONObject(i)));
                }
            }
        }
        return document;
    }

    /**
     * Parses a reference of the Europe PMC references endpoint. Its author string, such as
     * "van Dam P, Marchetti S.", gives the authors.
     */
    private static Reference parseReference(JSONObject referenceObject) {
        Reference reference = new Reference();
        String authorString = getString(referenceObject, "/authorString");
        if (authorString != null) {
            for (String author : CLEAN_PATTERN_TRAILING_DOT.replace(authorString).split(",")) {
                if (!author.trim().isEmpty()) {
                    reference.authors.add(author.trim());
                }
            }
        }
        reference.year = getString(referenceObject, "/pubYear");
        reference.source = getString(referenceObject, "/journalAbbreviation");
        reference.volume = getString(referenceObject, "/volume");
        String page = getString(referenceObject, "/pageInfo");
        if (page != null) {
            reference.page = page.split("-")[0];
        }
        String DOI = getString(referenceObject, "/doi");
        if (DOI != null) {
            reference.doi = DOI.toLowerCase();
        }
        String firstAuthor = reference.authors.isEmpty() ? null : reference.authors.get(0);
        String key = join(firstAuthor, reference.year, reference.source, reference.volume, reference.page);
        String title = getString(referenceObject, "/title");
        String referenceString = join(firstAuthor, reference.year, (title != null) ? CLEAN_PATTERN_TRAILING_DOT.replace(title) : null, reference.source, reference.volume, reference.page);
        reference.referenceString = (referenceString != null) ? referenceString : reference.doi;
        String id = getString(referenceObject, "/id");
        String source = getString(referenceObject, "/source");
        if ((id != null) && (source != null)) {
            reference.matchKey = (source + "/" + id).toLowerCase();
        } else if (reference.doi != null) {
            reference.matchKey = reference.doi;
        } else if (key != null) {
            reference.matchKey = key.toLowerCase();
        }
        return reference;
    }
}
