/*
 * Converts one Semantic Scholar paper object into a Document, reading each field only when its key
 * is present and not JSON null. Authors and affiliations come from the authors array. Each
 * reference becomes a Reference with a display string from makeReferenceString, and the abstract
 * is cleaned by parseAbstract. The parseFieldsForTermMapOnly flag decides the extra work: when
 * true the abstract is kept and references and fields of study are skipped, and when false it is
 * the reverse. Identity, authors, title, venue, year, url and citation count are read in either
 * mode.
 */
package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.PatternMatcher;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SemanticScholarFileParser {

    /**
     * parseAbstract applies these in declaration order: tags become spaces, whitespace runs shrink
     * to one space, and the edge patterns then strip the single space left at each end.
     */
    public static final PatternMatcher CLEAN_PATTERN_XML_TAGS = new PatternMatcher("<[^>]+>", " ");
    public static final PatternMatcher CLEAN_PATTERN_MULTIPLE_SPACES = new PatternMatcher("\\s+", " ");
    public static final PatternMatcher CLEAN_PATTERN_LEADING_SPACES = new PatternMatcher("^(\\s+)(.*)$", "$2");
    public static final PatternMatcher CLEAN_PATTERN_TRALING_SPACES = new PatternMatcher("^(.*)(\\s+)$", "$1");
    public static final PatternMatcher CLEAN_PATTERN_LINE_BREAK = new PatternMatcher("[\\r\\n]+", "");
    /**
     * Matches a name that is exactly &na; or &na;, &na; in any case, and is used to empty an
     * author list holding only that marker.
     */
    public static final PatternMatcher CONTAINS_PATTERN_ANONYMOUS = new PatternMatcher("^(?i)(&na;|&na;,\\s&na;)$", "");

    /**
     * Returns null for a null item and throws IOException when paperId is missing, since that
     * value becomes both id and matchKey.
     */
    public static Document parseItem(JSONObject item, boolean parseFieldsForTermMapOnly) throws IOException {
        Document document = null;
        if (item != null) {
            document = new Document();
            if (!item.has("paperId")) {
                throw new IOException("Invalid JSON data format.");
            }
            document.id = item.getString("paperId").trim();
            // References take their paperId as matchKey, so a document and a reference pointing at
            // the same paper share a key.
            document.matchKey = document.id;
            if (item.has("externalIds") && !item.isNull("externalIds")) {
                JSONObject externalIdsObject = item.getJSONObject("externalIds");
                if (externalIdsObject.has("DOI") && !externalIdsObject.isNull("DOI")) {
                    // Both document and reference DOIs are lower-cased, so they compare without
                    // regard to case.
                    document.doi = externalIdsObject.getString("DOI").trim().toLowerCase();
                }
            }
            if (item.has("authors") && !item.isNull("authors")) {
                ArrayList<String> authors = new ArrayList<String>();
                JSONArray authorsArray = item.getJSONArray("authors");
                // Affiliations are pooled over all authors, with blank ones skipped and repeats
                // kept once in first-seen order, so two authors at the same institution yield one
                // entry.
                ArrayList<String> organizations = new ArrayList<String>();
                for (int i = 0; i < authorsArray.length(); i++) {
                    JSONObject authorObject = authorsArray.getJSONObject(i);
                    if (authorObject.has("name") && !authorObject.isNull("name")) {
                        authors.add(authorObject.getString("name").trim());
                    }
                    if (authorObject.has("affiliations") && !authorObject.isNull("affiliations")) {
                        JSONArray affiliationsArray = authorObject.getJSONArray("affiliations");
                        for (int j = 0; j < affiliationsArray.length(); j++) {
                            String affiliation = affiliationsArray.getString(j).trim();
                            if (!affiliation.isEmpty() && !organizations.contains(affiliation)) {
                                organizations.add(affiliation);
                            }
                        }
                    }
                }
                // Only a list whose sole entry is the anonymous marker is cleared; the marker
                // alongside real names stays.
                if (authors.size() == 1 && CONTAINS_PATTERN_ANONYMOUS.isMatch(authors.get(0))) {
                    authors = new ArrayList<String>();
                }
                document.authors = authors;
                document.organizations = organizations;
            }
            // References are skipped entirely when only term-map fields are wanted.
            if (!parseFieldsForTermMapOnly && (item.has("references") && !item.isNull("references"))) {
                ArrayList<Reference> references = new ArrayList<Reference>();
                JSONArray referenceArray = item.getJSONArray("references");
                for (int i = 0; i < referenceArray.length(); i++) {
                    JSONObject referenceObject = referenceArray.getJSONObject(i);
                    Reference reference = new Reference();
                    if (referenceObject.has("authors") && !referenceObject.isNull("authors")) {
                        ArrayList<String> referenceAuthors = new ArrayList<String>();
                        JSONArray refertenceAuthorArray = referenceObject.getJSONArray("authors");
                        for (int j = 0; j < refertenceAuthorArray.length(); j++) {
                            JSONObject referenceAuthorObject = refertenceAuthorArray.getJSONObject(j);
                            if (referenceAuthorObject.has("name") && !referenceAuthorObject.isNull("name")) {
                                referenceAuthors.add(referenceAuthorObject.getString("name").trim());
                            }
                        }
                        if (referenceAuthors.size() == 1 && CONTAINS_PATTERN_ANONYMOUS.isMatch(referenceAuthors.get(0))) {
                            referenceAuthors = new ArrayList<String>();
                        }
                        reference.authors = referenceAuthors;
                    }
                    if (referenceObject.has("venue") && !referenceObject.isNull("venue")) {
                        String venue = referenceObject.getString("venue").trim();
                        if (!venue.isEmpty()) {
                            reference.source = venue;
                        }
                    }
                    if (referenceObject.has("year") && !referenceObject.isNull("year")) {
                        // The numeric year is stored as text, so 2019 becomes "2019".
                        reference.year = referenceObject.getInt("year") + "";
                    }
                    if (referenceObject.has("doi") && !referenceObject.isNull("doi")) {
                        reference.doi = referenceObject.getString("doi").trim().toLowerCase();
                    }
                    if (referenceObject.has("paperId") && !referenceObject.isNull("paperId")) {
                        String paperId = referenceObject.getString("paperId").trim();
                        if (!paperId.isEmpty()) {
                            reference.matchKey = paperId;
                        }
                    }
                    // Without a usable paperId, the lower-cased DOI serves as the reference's key
                    // instead.
                    if (reference.matchKey == null && reference.doi != null) {
                        reference.matchKey = reference.doi;
                    }
                    String title = referenceObject.has("title") && !referenceObject.isNull("title") ? referenceObject.getString("title") : null;
                    // The title is read only to build this string and is not stored on the
                    // reference.
                    reference.referenceString = makeReferenceString(reference.authors, reference.year, title, reference.source);
                    references.add(reference);
                }
                document.references = references;
            }
            if (item.has("title") && !item.isNull("title")) {
                // Line breaks are deleted with no space put in their place, so "Deep\nNets"
                // becomes "DeepNets".
                document.title = CLEAN_PATTERN_LINE_BREAK.replace(item.getString("title").trim());
            }
            // The abstract is parsed only in term-map mode, and parseAbstract turns an empty one
            // into null.
            if (parseFieldsForTermMapOnly && (item.has("abstract") && !item.isNull("abstract"))) {
                document.docAbstract = parseAbstract(item.getString("abstract").trim());
            }
            // Each field of study is trimmed and kept in order as a database keyword.
            if (!parseFieldsForTermMapOnly && (item.has("fieldsOfStudy") && !item.isNull("fieldsOfStudy"))) {
                ArrayList<String> databaseKeywords = new ArrayList<String>();
                JSONArray fieldsOfStudyArray = item.getJSONArray("fieldsOfStudy");
                for (int i = 0; i < fieldsOfStudyArray.length(); i++) {
                    databaseKeywords.add(fieldsOfStudyArray.getString(i).trim());
                }
                document.databaseKeywords = databaseKeywords;
            }
            if (item.has("venue") && !item.isNull("venue")) {
                String venue = item.getString("venue").trim();
                if (!venue.isEmpty()) {
                    document.source = venue;
                }
            }
            // A missing year is stored as -1, the value the reader treats as no year.
            int year = -1;
            if(item.has("year") && !item.isNull("year")) {
                year = item.getInt("year");
            }
            document.year = year;
            if (item.has("url") && !item.isNull("url")) {
                String url = item.getString("url").trim();
                if (!url.isEmpty()) {
                    document.url = url;
                }
            }
            // citationCount either comes in the API answer or is set by the downloader from the
            // length of a citations array.
            if (item.has("citationCount") && !item.isNull("citationCount")) {
                document.nCitations = item.getInt("citationCount");
            }
        }
        return document;
    }

    /**
     * Returns null for empty input; otherwise it applies the cleaning patterns in a fixed order,
     * because collapsing whitespace first leaves at most one space for the leading and trailing
     * patterns to remove. For example, "<p>Deep  nets</p>" becomes " Deep  nets " after tag
     * removal, " Deep nets " after collapsing, and "Deep nets" after trimming.
     */
    public static String parseAbstract(String docAbstract) {
        if (docAbstract.isEmpty()) {
            return null;
        }
        docAbstract = CLEAN_PATTERN_XML_TAGS.replace(docAbstract);
        docAbstract = CLEAN_PATTERN_MULTIPLE_SPACES.replace(docAbstract);
        docAbstract = CLEAN_PATTERN_LEADING_SPACES.replace(docAbstract);
        docAbstract = CLEAN_PATTERN_TRALING_SPACES.replace(docAbstract);
        docAbstract = CLEAN_PATTERN_LINE_BREAK.replace(docAbstract);
        return docAbstract;
    }

    /**
     * Builds "first author [et al.] (year). title. source". For example, ["Smith, J", "Lee, K"],
     * "2020", "Deep nets", "Nature" gives "Smith, J et al. (2020). Deep nets. Nature", while no
     * authors, no year and only a title gives "anonymous . Deep nets".
     */
    public static String makeReferenceString(ArrayList<String> authors, String year, String title, String source) {
        StringBuilder referenceStringBuilder = new StringBuilder();
        if (authors != null && !authors.isEmpty()) {
            referenceStringBuilder.append(authors.get(0));
            if (authors.size() > 1) {
                referenceStringBuilder.append(" et al.");
            }
        } else {
            referenceStringBuilder.append("anonymous");
        }
        if (year != null) {
            referenceStringBuilder.append(" (" + year + ").");
        } else {
            referenceStringBuilder.append(" .");
        }
        if (source != null && title != null) {
            referenceStringBuilder.append(" " + title + ". " + source);
        } else if(source != null) {
            referenceStringBuilder.append(" " +  source);
        } else if (title != null) {
            referenceStringBuilder.append(" " + title);
        }
        return referenceStringBuilder.toString();
    }
}
