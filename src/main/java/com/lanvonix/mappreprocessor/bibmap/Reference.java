package com.lanvonix.mappreprocessor.bibmap;

import java.util.ArrayList;

/**
 * Class that represents a cited reference of a document.
 */
public class Reference implements Cloneable {
	/**
	 * The reference as it is written in the data.
	 */
	public String referenceString;
	public String source;
	public String year;
	public String volume;
	public String page;
	public String doi;
	public String url;
	/**
	 * The key that links the reference to a document with the same match key.
	 */
	public String matchKey;
	public ArrayList<String> authors = new ArrayList<>();

	/**
	 * Returns a copy of the reference with its own list of authors.
	 */
	@Override
	public Reference clone() {
		Reference clone;

		try {
			clone = (Reference) super.clone();
		} catch (CloneNotSupportedException e) {
			// This cannot happen, because the class implements Cloneable.
			return null;
		}
		clone.authors = (ArrayList<String>) authors.clone();
		return clone;
	}
}
