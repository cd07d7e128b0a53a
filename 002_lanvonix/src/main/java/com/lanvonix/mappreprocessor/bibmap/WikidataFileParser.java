/*
 * Builds a Document from one Wikidata metadata object, keyed by its lower-cased DOI. Authors
 * become "family, given" strings, references are Reference objects carrying only a DOI, and page
 * ranges are split into begin and end pages. In term-map mode, references and the source title are
 * skipped, while title, year and the other bibliographic fields are read in both modes.
 * reduceFirstNamesToInitials is a separate helper that shortens "Last, First Names" to "Last,
 * Initials".
 */
package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.PatternMatcher;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WikidataFileParser {
    
    public static final PatternMatcher CLEAN_PATTERN_LINE_BREAK = new PatternMatcher("[\\r\\n]+", "");
    /**
     * Both patterns split at the last comma, because the greedy first group takes everything
     * before it, so "Smith, Jr., John" gives "Smith, Jr." and "John".
     */
    public static final PatternMatcher CLEAN_PATTERN_LAST_NAME = new PatternMatcher("^(.*)([,]\\s*)(.*?)$", "$1");
    public static final PatternMatcher CLEAN_PATTERN_FIRST_NAMES = new PatternMatcher("^(.*)([,]\\s*)(.*?)$", "$3");
    public static final PatternMatcher[] CLEAN_PATTERN_INITIALS = new PatternMatcher[] {
        new PatternMatcher("[(][^\\s()]+[)]", ""),  // characters between brackets
        new PatternMatcher("[.]+", " "),  // dots
        new PatternMatcher("([\\s-]*)([^\\s-])[^\\s-]*", "$1$2"),  // first letter of each part (ie between space or hyphen)
        new PatternMatcher("[\\s-]", ""),  // spaces and hyphens
    };
    public static final PatternMatcher CONTAINS_PATTERN_ANONYMOUS = new PatternMatcher("^(?i)(&na;|&na;,\\s&na;)$", "");
    
    /**
     * Returns null for a null item and throws IOException when doi is missing, since the DOI
     * serves as the matchKey.
     */
    public static Document parseItem(JSONObject item, boolean parseFieldsForTermMapOnly) throws IOException {
        Document document = null;
        if (item != null) {
            document = new Document();
            if(!item.has("doi")) {
                throw new IOException("Invalid JSON data format.");
            }
            document.doi = item.getString("doi").trim().toLowerCase();
            document.matchKey = document.doi;
            if (item.has("author")) {
                ArrayList<String> authors = new ArrayList<String>();
                JSONArray authorArray = item.getJSONArray("author");
                for (int i = 0; i < authorArray.length(); i++) {
                    JSONObject authorObject = authorArray.getJSONObject(i);
                    String authorFamily = null;
                    if(authorObject.has("family_name")) {
                        authorFamily = authorObject.getString("family_name").trim();
                    }
                    String authorGiven = null;
                    if(authorObject.has("given_name")) {
                        authorGiven = authorObject.getString("given_name").trim();
                    }
                    // A family name and a given name are joined, so "Smith" and "Mary" give
                    // "Smith, Mary". A family name alone is kept, while a given name without a
                    // family name is dropped.
                    if(authorFamily != null && authorGiven != null) {
                        authors.add(authorFamily + ", " + authorGiven);
                    } else if(authorFamily != null) {
                        authors.add(authorFamily);
                    }
                }
                if (authors.size() == 1 && CONTAINS_PATTERN_ANONYMOUS.isMatch(authors.get(0))) {
                    authors = new ArrayList<String>();
                }
                document.authors = authors;
            }
            if (!parseFieldsForTermMapOnly && item.has("reference")) {
                ArrayList<Reference> references = new ArrayList<Reference>();
                JSONArray referenceArray = item.getJSONArray("reference");
                for (int i = 0; i < referenceArray.length(); i++) {
                    Reference reference = new Reference();
                    // Reference DOIs are lower-cased like the document DOI, so matchKeys from both
                    // sides compare exactly.
                    reference.doi = referenceArray.getString(i).trim().toLowerCase();
                    reference.matchKey = reference.doi;
                    references.add(reference);
                }
                document.references = references;
            }
            if (item.has("title")) {
                document.title = CLEAN_PATTERN_LINE_BREAK.replace(item.getString("title").trim());
            }
            if (!parseFieldsForTermMapOnly && item.has("source_title")) {
                document.source = item.getString("source_title").trim();
            }
            int year = -1;
            if(item.has("year")) {
                try {
                    // The year arrives as text. Anything unparseable leaves -1, and values below
                    // -1 are raised to -1, so "n/a" and "-5" both give -1.
                    year = Integer.parseInt(item.getString("year").trim());
                    if(year < -1) {
                        year = -1;
                    }
                } catch (NumberFormatException e) {}
            }
            document.year = year;
            if (item.has("volume")) {
                document.volume = item.getString("volume").trim();
            }
            if (item.has("issue")) {
                document.issue = item.getString("issue").trim();
            }
            if(item.has("page")) {
                String page = item.getString("page").trim();
                String beginPage = page;
                String endPage = null;
                // Only a single hyphen splits the range: "12-34" gives 12 and 34, while "12" or
                // "12-34-56" keeps the whole text as the begin page with no end page.
                String[] splittedPage = page.split("-");
                if(splittedPage.length == 2) {
                    beginPage = splittedPage[0];
                    endPage = splittedPage[1];
                }
                document.beginPage = beginPage;
                document.endPage = endPage;
            }
            if (item.has("citation_count")) {
                document.nCitations = item.getInt("citation_count");
            }
        }
        return document;
    }
    
    /**
     * Returns null for an empty name and returns a name without a comma unchanged. Otherwise the
     * part after the last comma goes through the initials patterns in order, so "Smith, Mary Ann"
     * becomes "Smith, MA". For "Dupont, J.-P.", the dots turn into spaces, each part is cut to its
     * first letter and the separators are removed, giving "Dupont, JP".
     */
    public static String reduceFirstNamesToInitials(String authorName) {
        if(authorName.isEmpty()) {
            return null;
        }
        if(!CLEAN_PATTERN_FIRST_NAMES.isMatch(authorName)) {
            return authorName;
        }
        String cleanedLastName = CLEAN_PATTERN_LAST_NAME.replace(authorName);
        String cleanedFirstNames = CLEAN_PATTERN_FIRST_NAMES.replace(authorName);
        for(int i = 0; i < CLEAN_PATTERN_INITIALS.length; i++) {
            cleanedFirstNames = CLEAN_PATTERN_INITIALS[i].replace(cleanedFirstNames);
        }
        return cleanedLastName + ", "  + cleanedFirstNames;
    }
    
}
