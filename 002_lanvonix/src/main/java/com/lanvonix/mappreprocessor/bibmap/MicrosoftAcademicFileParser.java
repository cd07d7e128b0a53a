/*
 * Turns one Microsoft Academic JSON entity into a Document, reading each known key only when it is
 * present and leaving the other fields unset. MicrosoftAcademicFileReader calls parseItem once for
 * each entry of the "entities" array. It then checks which Document fields were filled to decide
 * which fields the data set offers. The flag splits the work: term-map parsing keeps the abstract
 * but skips references and field-of-study keywords, and the other mode does the opposite.
 */
package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.PatternMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MicrosoftAcademicFileParser {
    /**
     * Applied to the rebuilt abstract to strip carriage returns and line feeds, so the text stays
     * on one line.
     */
    public static final PatternMatcher CLEAN_PATTERN_LINE_BREAK = new PatternMatcher("[\\r\\n]+", "");

    /**
     * Matched only when an author list has exactly one entry; a match empties the list, so a
     * placeholder name is not counted as an author.
     */
    public static final PatternMatcher CONTAINS_PATTERN_ANONYMOUS = new PatternMatcher("^(?i)(&na;|&na;,\\s&na;)$", "");
    
    /** 
     * Parses the JSON item.
     * @param item input JSON document
     * @param parseFieldsForTermMapOnly specifies if only fields needed to create a term map should be parsed
     * @return document with the parsed data
     * @throws java.io.IOException
     */
    public static Document parseItem(JSONObject item, boolean parseFieldsForTermMapOnly) throws IOException {
        // A null item yields a null Document, which the reader skips.
        Document document = null;
        if (item != null) {
            document = new Document();
            // document ID
            if (!item.has("Id")) {
                // Id is the only required key; without it the whole item fails instead of
                // producing a Document with no identity.
                throw new IOException("Invalid JSON data format.");
            }
            // The numeric Id becomes a string that also serves as the match key, so it has the
            // same form as the RId values turned into reference keys below.
            document.id = "" + item.getLong("Id");
            // match key
            document.matchKey = document.id;
            // DOI
            if (item.has("DOI")) {
                document.doi = item.getString("DOI").trim().toLowerCase();
            }
            // family ID
            if (item.has("FamId")) {
                document.familyId = "" + item.getLong("FamId");
            }
            // authors and affiliations
            if (item.has("AA")) {
                // Names are deduplicated in first-seen order, so an author listed twice with
                // different affiliations appears once. Affiliations come from the same AA objects
                // and are deduplicated the same way.
                ArrayList<String> authors = new ArrayList<>();
                ArrayList<String> organizations = new ArrayList<>();
                
                JSONArray authorArray = item.getJSONArray("AA");
                
                for (int i = 0; i < authorArray.length(); i++) {
                    JSONObject authorObject = authorArray.getJSONObject(i);
                    
                    if (authorObject.has("AuN")) {
                        String author = authorObject.getString("AuN").trim();
                        if (!authors.contains(author)) {
                            authors.add(author);
                        }
                    }
                    
                    if (authorObject.has("AfN")) {
                        String affiliation = authorObject.getString("AfN").trim();
                        if (!organizations.contains(affiliation)) {
                            organizations.add(affiliation);
                        }
                    }
                }
                
                // Checked after deduplication, so several copies of the placeholder collapse to
                // one entry and are still dropped.
                if (authors.size() == 1 && CONTAINS_PATTERN_ANONYMOUS.isMatch(authors.get(0))) {
                    authors = new ArrayList<>();
                }
                
                document.authors = authors;
                document.organizations = organizations; 
            }
            // references
            if (!parseFieldsForTermMapOnly && item.has("RId")) {
                ArrayList<Reference> references = new ArrayList<>();
                JSONArray referenceArray = item.getJSONArray("RId");
                for (int i = 0; i < referenceArray.length(); i++) {
                    Reference reference = new Reference();
                    reference.matchKey = "" + referenceArray.getLong(i);
                    references.add(reference);
                }
                document.references = references;
            }
            // title
            if (item.has("DN")) {
                document.title = item.getString("DN").trim();
            } else if (item.has("Ti")) {
                document.title = item.getString("Ti").trim();
            }
            // abstract
            if (parseFieldsForTermMapOnly && item.has("IA")) {
                JSONObject invertedAbstractObject = item.getJSONObject("IA");
                if (invertedAbstractObject.has("InvertedIndex") && invertedAbstractObject.has("IndexLength")) {
                    int nAbstractWords = invertedAbstractObject.getInt("IndexLength");
                    String[] abstractWords = new String[nAbstractWords];
                    
                    JSONObject invertedIndexObject = invertedAbstractObject.getJSONObject("InvertedIndex");
                    Map<String, Object> invertedIndexMap = invertedIndexObject.toMap();
                    
                    for (Map.Entry<String, Object> invertedIndexEntry : invertedIndexMap.entrySet()) {
                        String word = invertedIndexEntry.getKey();
                        Object wordIndices = invertedIndexEntry.getValue();
                        
                        // toMap turns each JSON array of positions into an ArrayList; values of
                        // any other type are skipped.
                        if (wordIndices instanceof ArrayList) {
                            @SuppressWarnings("unchecked") ArrayList<Integer> wordIndices2 = (ArrayList<Integer>) wordIndices;
                            for (int i = 0; i < wordIndices2.size(); i++) {
                                int wordIndex = wordIndices2.get(i);
                                if (wordIndex >= 0 && wordIndex < nAbstractWords) {
                                    abstractWords[wordIndex] = word;
                                }
                            }
                        }
                    }
                    
                    StringBuffer abstractText = new StringBuffer();
                    for (int i = 0; i < nAbstractWords; i++) {
                        abstractText.append(abstractWords[i] + " ");
                    }
                    
                    String abstractText2 = CLEAN_PATTERN_LINE_BREAK.replace(abstractText.toString().trim());
                    // An abstract that ends up empty leaves docAbstract unset, so the reader does
                    // not count this document as having one.
                    if (!abstractText2.isEmpty()) {
                        document.docAbstract = abstractText2;
                    }
                }
            }
            // database keywords
            if (!parseFieldsForTermMapOnly && item.has("F")) {
                ArrayList<String> databaseKeywords = new ArrayList<>();
                
                JSONArray fieldOfStudyArray = item.getJSONArray("F");
                for (int i = 0; i < fieldOfStudyArray.length(); i++) {
                    JSONObject fieldOfStudyObject = fieldOfStudyArray.getJSONObject(i);
                    if (fieldOfStudyObject.has("FN")) {
                        databaseKeywords.add(fieldOfStudyObject.getString("FN"));
                    }
                }
                
                document.databaseKeywords = databaseKeywords;
            }
            // source
            String source = null;
            if (item.has("VFN")) {
                source = item.getString("VFN").trim();
            }
            if (source == null && item.has("BV")) {
                source = item.getString("BV").trim();
            }
            if (source == null && item.has("J")) {
                JSONObject journalObject = item.getJSONObject("J");
                if (journalObject.has("JN")) {
                    source = journalObject.getString("JN").trim();
                }
            }
            if (source == null && item.has("C")) {
                JSONObject journalObject = item.getJSONObject("C");
                if (journalObject.has("CN")) {
                    source = journalObject.getString("CN").trim();
                }
            }
            if (source != null && !source.isEmpty()) {
                document.source = source;
            }
            // publication year
            int year = -1;
            if (item.has("Y")) {
                year = item.getInt("Y");
                
                if (year < -1) {
                    year = -1;
                }
            }
            document.year = year;
            // volume
            if (item.has("V")) {
                // Volume, issue and pages must be JSON integers here and are stored as their
                // decimal text.
                document.volume =  "" + item.getInt("V");
            }
            // issue
            if (item.has("I")) {
                document.issue =  "" + item.getInt("I");
            }
            // pages
            if (item.has("FP")) {
                document.beginPage = "" + item.getInt("FP");
            }
            if (item.has("LP")) {
                document.endPage =  "" + item.getInt("LP");
            }
            // times cited
            if (item.has("CC")) {
                // The reader treats only a count above zero as times-cited data.
                document.nCitations = item.getInt("CC");
            }
        }
        
        return document;
    }
}
