package com.lanvonix.mappreprocessor.bibmap;

import java.util.ArrayList;

/**
 * Class that represents a document.
 */
public class Document implements Cloneable {
    /**
     * The ID of the document.
     */
    public String id;
    /**
     * The title of the document.
     */
    public String title;
    /**
     * The abstract of the document.
     */
    public String docAbstract;
    /**
     * The author keywords.
     */
    public ArrayList<String> authorKeywords = new ArrayList<>();
    /**
     * The database keywords.
     */
    public ArrayList<String> databaseKeywords = new ArrayList<>();
    /**
     * The authors.
     */
    public ArrayList<String> authors = new ArrayList<>();
    /**
     * The organizations.
     */
    public ArrayList<String> organizations = new ArrayList<>();
    /**
     * The countries.
     */
    public ArrayList<String> countries = new ArrayList<>();
    /**
     * The name of the source.
     */
    public String source;
    /**
     * The year of publication.
     */
    public int year = -1;
    /**
     * The volume of the source.
     */
    public String volume;
    /**
     * The issue of the source.
     */
    public String issue;
    /**
     * The article number of the source.
     */
    public String artNo;
    /**
     * The begin page of the document.
     */
    public String beginPage;
    /**
     * The end page of the document.
     */
    public String endPage;
    /**
     * The references of the document.
     */
    public ArrayList<Reference> references = new ArrayList<>();
    /**
     * The number of citations.
     */
    public int nCitations;
    /**
     * The URL of the record.
     */
    public String url;
    /**
     * The DOI.
     */
    public String doi;
    /**
     * The match key.
     */
    public String matchKey;
    /**
     * The family ID.
     */
    public String familyId;

    /**
     * Returns a deep copy of the document.
     * @return The copy.
     */
    @Override
    public Document clone() {
        Document clone;

        try {
            // This copies every field shallowly. Strings and ints are then shared or copied by
            // value, and the lists are replaced below.
            clone = (Document) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen, because the class implements Cloneable.
            return null;
        }

        // Each list is copied so that adding to or removing from the copy leaves the original
        // unchanged. The string elements themselves are shared.
        clone.authorKeywords = (ArrayList<String>) authorKeywords.clone();
        clone.databaseKeywords = (ArrayList<String>) databaseKeywords.clone();
        clone.authors = (ArrayList<String>) authors.clone();
        clone.organizations = (ArrayList<String>) organizations.clone();
        clone.countries = (ArrayList<String>) countries.clone();
        // Unlike the string lists, references are copied element by element through each
        // Reference's clone.
        clone.references = new ArrayList(references.size());
        for (int i = 0; i < references.size(); i++) {
            clone.references.add(references.get(i).clone());
        }
        return clone;
    }

    /**
     * Prints the document with details.
     */
    public void print() {
        System.out.println("Title: " + title);
        System.out.println("Source: " + source);
        // This prints -1 when the year was never set, since that is the field's default.
        System.out.println("Year: " + year);
        System.out.println("Volume: " + volume);
        System.out.println("Issue: " + issue);
        System.out.println("Begin page: " + beginPage);
        System.out.println("End page: " + endPage);
        // Only list sizes are printed, not their contents.
        System.out.println("No. of authors: " + authors.size());
        System.out.println("No. of organizations: " + organizations.size());
        System.out.println("No. of author keywords: " + authorKeywords.size());
        System.out.println("No. of database keywords: " + databaseKeywords.size());
        System.out.println("No. of references: " + references.size());
        System.out.println("No. of citations: " + nCitations);
        System.out.println();
    }

}
