/*
 * Holds one bibliographic record as public fields, with list fields starting empty rather than
 * null. clone gives a copy with its own list objects, filling the reference list through
 * Reference.clone.
 */
package com.lanvonix.mappreprocessor.bibmap;

import java.util.ArrayList;

public class Document implements Cloneable {
    public String id;
    public String title;
    public String docAbstract;
    public ArrayList<String> authorKeywords = new ArrayList<String>();
    public ArrayList<String> databaseKeywords = new ArrayList<String>();
    public ArrayList<String> authors = new ArrayList<String>();
    public ArrayList<String> organizations = new ArrayList<String>();
    public ArrayList<String> countries = new ArrayList<String>();
    public String source;
    /**
     * -1 means the year is unknown; the map preprocessors then leave it out of labels and
     * descriptions.
     */
    public int year = -1;
    public String volume;
    public String issue;
    public String artNo;
    public String beginPage;
    public String endPage;
    public int nCitations;
    public ArrayList<Reference> references = new ArrayList<Reference>();
    public String doi;
    public String matchKey;
    
    @Override
    public Document clone() {
    	Document clone;
    	try {
			clone = (Document)super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen in practice, since the class implements Cloneable.
			return null;
		}
    	clone.authorKeywords = (ArrayList<String>)authorKeywords.clone();
    	clone.databaseKeywords = (ArrayList<String>)databaseKeywords.clone();
    	clone.authors = (ArrayList<String>)authors.clone();
    	clone.organizations = (ArrayList<String>)organizations.clone();
    	clone.countries = (ArrayList<String>)countries.clone();

    	// Unlike the string lists, which are copied with their elements shared, references are
    	// each passed through Reference.clone.
    	clone.references = new ArrayList<Reference> (references.size());
    	for(int i = 0; i < references.size(); i ++) {
    		clone.references.add(references.get(i).clone());
    	}
    	
    	return clone;
    }
}
