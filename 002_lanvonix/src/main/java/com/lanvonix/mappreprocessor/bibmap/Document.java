/*
 * Holds the bibliographic data of one publication as public mutable fields that file readers fill
 * in directly, together with matching keys. Lists start empty and year starts at -1, the value
 * readers test for a missing year, while strings stay null until set. clone yields a copy whose
 * lists can be changed without touching the original.
 */
package com.lanvonix.mappreprocessor.bibmap;

import java.util.ArrayList;

public class Document implements Cloneable
{
	public String id;
	public String title;
	public String docAbstract;
	public ArrayList<String> authorKeywords;
	public ArrayList<String> databaseKeywords;
	public ArrayList<String> authors;
	public ArrayList<String> organizations;
	public ArrayList<String> countries;
	public String source;
	public int year;
	public String volume;
	public String issue;
	public String artNo;
	public String beginPage;
	public String endPage;
	public ArrayList<Reference> references;
	public int nCitations;
	public String url;
	public String doi;
	
	public String matchKey;
	public String familyId;
	
	public Document()
	{
		authorKeywords = new ArrayList<String>();
		databaseKeywords = new ArrayList<String>();
		authors = new ArrayList<String>();
		organizations = new ArrayList<String>();
		countries = new ArrayList<String>();
		year = -1;
		references = new ArrayList<Reference>();
	}
	
	/**
	 * super.clone copies every field; the lists are then copied so the clone owns them while
	 * sharing their String entries, and each Reference is copied through its own clone. The catch
	 * cannot run because the class implements Cloneable.
	 */
	public Document clone()
	{
		Document clone = null;
		try
		{
			clone = (Document)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
		clone.authorKeywords = (ArrayList<String>)authorKeywords.clone();
		clone.databaseKeywords = (ArrayList<String>)databaseKeywords.clone();
		clone.authors = (ArrayList<String>)authors.clone();
		clone.organizations = (ArrayList<String>)organizations.clone();
		clone.countries = (ArrayList<String>)countries.clone();
		clone.references = new ArrayList<Reference>(references.size());
		for (int i = 0; i < references.size(); i++)
			clone.references.add(references.get(i).clone());
		return clone;
	}
	
	/**
	 * Debug dump to standard output; lists appear only as counts, and id, abstract, url and the
	 * two keys are not printed.
	 */
	public void print()
	{
		System.out.println("Title: " + title);
		System.out.println("Source: " + source);
		System.out.println("Year: " + year);
		System.out.println("Volume: " + volume);
		System.out.println("Issue: " + issue);
		System.out.println("Begin page: " + beginPage);
		System.out.println("End page: " + endPage);
		System.out.println("DOI: " + doi);
		System.out.println("No. of authors: " + authors.size());
		System.out.println("No. of organizations: " + organizations.size());
		System.out.println("No. of author keywords: " + authorKeywords.size());
		System.out.println("No. of database keywords: " + databaseKeywords.size());
		System.out.println("No. of references: " + references.size());
		System.out.println("No. of citations: " + nCitations);
		System.out.println();
	}
}
