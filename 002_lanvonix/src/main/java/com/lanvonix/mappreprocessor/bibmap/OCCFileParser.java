/*
 * Turns one OCC JSON item into a Document, reading each key only when present, and offers a helper
 * that shortens the given names in an author string to initials. OCCFileReader calls parseItem
 * once per array element and then checks which Document fields were filled. Term-map mode only
 * drops the references here, and no abstract is read. CLEAN_PATTERN_FIRST_NAMES,
 * CLEAN_PATTERN_LAST_NAME and CLEAN_PATTERN_INITIALS are used together by
 * reduceFirstNamesToInitials.
 */
package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.PatternMatcher;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OCCFileParser {
    ///////////////////////////
    // Constants
    
    public static final PatternMatcher CLEAN_PATTERN_LINE_BREAK = new PatternMatcher("[\\r\\n]+", "");
    /**
     * Both patterns split a name at its last comma, because the leading group is greedy: "Smith,
     * Jr., John" gives last name "Smith, Jr." and first names "John".
     */
    public static final PatternMatcher CLEAN_PATTERN_LAST_NAME = new PatternMatcher("^(.*)([,]\\s*)(.*?)$", "$1");
    public static final PatternMatcher CLEAN_PATTERN_FIRST_NAMES = new PatternMatcher("^(.*)([,]\\s*)(.*?)$", "$3");
    // (?i) = ignore case
    public static final PatternMatcher CONTAINS_PATTERN_ANONYMOUS = new PatternMatcher("^(?i)(&na;|&na;,\\s&na;)$", "");
    /**
     * Applied in order to the first names: drop parenthesized tokens, turn dots into spaces, cut
     * each space- or hyphen-separated word to its first character, then remove the separators. For
     * example, "J.-P." becomes "J -P ", is unchanged by the third step, and ends as "JP".
     */
    public static final PatternMatcher[] CLEAN_PATTERN_INITIALS = new PatternMatcher[] {
        new PatternMatcher("[(][^\\s()]+[)]", ""),
        new PatternMatcher("[.]+", " "),
        new PatternMatcher("([\\s-]*)([^\\s-])[^\\s-]*", "$1$2"),
        new PatternMatcher("[\\s-]", "")
    };
    
    /** 
     * Parses the JSON item.
     * @param item input JSON document
     * @param parseFieldsForTermMapOnly specifies if only fields needed to create a term map should be parsed
     * @return document with the parsed data
     * @throws java.io.IOException
     */
    public static Document parseItem(JSONObject item, boolean parseFieldsForTermMapOnly) throws IOException {
        Document document = null;
        if (item != null) {
            document = new Document();
            // document ID
            if (!item.has("occ_id")) {
                throw new IOException("Invalid JSON data format.");
            }
            // The identifier is trimmed and lower-cased so it matches reference keys normalized
            // the same way below.
            document.id = item.getString("occ_id").trim().toLowerCase();
            // match key
            document.matchKey = document.id;
            // DOI
            if (item.has("doi")) {
                document.doi = item.getString("doi").trim().toLowerCase();
            }
            // authors
            if (item.has("author")) {
                ArrayList<String> authors = new ArrayList<>();
                
                JSONArray authorArray = item.getJSONArray("author");
                
                for (int i = 0; i < authorArray.length(); i++) {
                    JSONObject authorObject = authorArray.getJSONObject(i);
                    
                    // last name
                    String authorFamily = null;
                    if (authorObject.has("family_name")) {
                        authorFamily = authorObject.getString("family_name").trim();
                    }
                    
                    // first names
                    String authorGiven = null;
                    if (authorObject.has("given_name")) {
                        authorGiven = authorObject.getString("given_name").trim();
                    }
                    
                    // last name, first names
                    if (authorFamily != null && authorGiven != null) {
                        authors.add(authorFamily + ", " + authorGiven);
                    // last name only
                    } else if (authorFamily != null) {
                        authors.add(authorFamily);
                    }
                }
                
                // A single author matching the placeholder pattern empties the list, so it is not
                // reported as author data.
                if (authors.size() == 1 && CONTAINS_PATTERN_ANONYMOUS.isMatch(authors.get(0))) {
                    authors = new ArrayList<>();
                }
                   
                document.authors = authors;
            }
            // references
            if (!parseFieldsForTermMapOnly && item.has("occ_reference")) {
                ArrayList<Reference> references = new ArrayList<>();
                JSONArray referenceArray = item.getJSONArray("occ_reference");
                for (int i = 0; i < referenceArray.length(); i++) {
                    Reference reference = new Reference();
                    // Each key is trimmed and lower-cased so it compares equal to another item's
                    // occ_id match key; references are skipped in term-map mode.
                    reference.matchKey = referenceArray.getString(i).trim().toLowerCase();
                    references.add(reference);
                }
                document.references = references;
            }
            // title
            if (item.has("title")) {
                // Line breaks are removed so the title stays on one line.
                document.title = CLEAN_PATTERN_LINE_BREAK.replace(item.getString("title").trim());
            }
            // source
            if (item.has("source_title")) {
                // Unlike the title check elsewhere, an empty source_title is still stored, as an
                // empty string.
                document.source =  item.getString("source_title").trim();
            }
            // publication year
            int year = -1;
            if (item.has("year")) {
                // The year arrives as text. A value that does not parse leaves -1 (unknown), and
                // values below -1 are clamped to -1.
                try {
                    year =  Integer.parseInt(item.getString("year").trim());
                    
                    if (year < -1) {
                        year = -1;
                    }
                } catch (NumberFormatException e) {
                }
            }
            document.year = year;
            // volume
            if (item.has("volume")) {
                document.volume =  item.getString("volume").trim();
            }
            // issue
            if (item.has("issue")) {
                document.issue =  item.getString("issue").trim();
            }
            // pages
            if (item.has("page")) {
                String page = item.getString("page").trim();
                String beginPage = page;
                String endPage = null;
                
                // Pages are split on hyphens: "12-19" gives begin 12 and end 19, "12" gives begin
                // 12 with no end, and "1-2-3" keeps the whole string as the begin page with no
                // end.
                String[] splittedPage = page.split("-");
                if (splittedPage.length == 2) {
                    beginPage = splittedPage[0];
                    endPage = splittedPage[1];
                }
                
                document.beginPage = beginPage;
                document.endPage = endPage;
            }
            // times cited
            if (item.has("citation_count")) {
                // citation_count must be a JSON integer, or getInt throws.
                document.nCitations = item.getInt("citation_count");
            }
        }
        
        return document;
    }

    /**
     * Removes first names from the input author name so only initials remain.
     * @param authorName the author name
     * @return author name with only initials for the first names
     */
    public static String reduceFirstNamesToInitials(String authorName) {
        // An empty name yields null rather than an empty string.
        if (authorName.isEmpty()) {
            return null;
        }
        
        // if no first names are present, simply returns the full name
        if (!CLEAN_PATTERN_FIRST_NAMES.isMatch(authorName)) {
            return authorName;
        }
        
        // reduce first names to initials
        String cleanedLastName = CLEAN_PATTERN_LAST_NAME.replace(authorName);
        String cleanedFirstNames = CLEAN_PATTERN_FIRST_NAMES.replace(authorName);
        for (int i = 0; i < CLEAN_PATTERN_INITIALS.length; i++) {
            cleanedFirstNames = CLEAN_PATTERN_INITIALS[i].replace(cleanedFirstNames);
        }
        
        // Worked example: "Smith, John Paul" splits into "Smith" and "John Paul"; the initials
        // steps give "J P" and then "JP", so the result is "Smith, JP".
        return cleanedLastName + ", " + cleanedFirstNames;
    }
}
