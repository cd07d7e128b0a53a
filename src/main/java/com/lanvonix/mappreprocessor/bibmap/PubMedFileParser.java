package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.PatternMatcher;

import java.util.ArrayList;

/**
 * Parses the fields of a PubMed (MEDLINE) tagged record. The reader joins repeated tags with "; ".
 */
public class PubMedFileParser extends BibliographicFileParser {
	/**
	 * An e-mail address, with the "Electronic address:" label before it, at the end of an
	 * affiliation.
	 */
	public static final PatternMatcher CLEAN_PATTERN_AD_EMAIL = new PatternMatcher("\\s*(Electronic address:)?\\s*\\S+@\\S+$", "");
	public static final PatternMatcher CLEAN_PATTERN_AD_END = new PatternMatcher("[.\\s]+$", "");
	/**
	 * Subheadings and the asterisk of a major topic: "Neoplasms/*drug therapy" gives "Neoplasms".
	 */
	public static final PatternMatcher CLEAN_PATTERN_MH = new PatternMatcher("/.*$|[*]", "");

	public static String parseAB(String ab, boolean removeCopyrightStatement) {
		return parseAbstract(ab, removeCopyrightStatement);
	}

	/**
	 * Each affiliation becomes an organization once, without a trailing e-mail address or period.
	 */
	public static ArrayList<String> parseAD(String ad) {
		ArrayList<String> organizations = new ArrayList<>();
		for (String affiliation : parseList(ad, false)) {
			affiliation = CLEAN_PATTERN_AD_END.replace(CLEAN_PATTERN_AD_EMAIL.replace(affiliation));
			if (!affiliation.isEmpty() && !organizations.contains(affiliation))
				organizations.add(affiliation);
		}
		return organizations;
	}

	/**
	 * Authors as written in AU, such as "Smith JA".
	 */
	public static ArrayList<String> parseAU(String au) {
		return parseList(au, false);
	}

	/**
	 * The year of a publication date such as "2015 Jan 12", or -1.
	 */
	public static int parseDP(String dp) {
		return parseYear(dp);
	}

	/**
	 * MeSH descriptors without subheadings and asterisks, each once.
	 */
	public static ArrayList<String> parseMH(String mh) {
		ArrayList<String> descriptors = new ArrayList<>();
		for (String heading : parseList(mh, true)) {
			String descriptor = CLEAN_PATTERN_MH.replace(heading).trim();
			if (!descriptor.isEmpty() && !descriptors.contains(descriptor))
				descriptors.add(descriptor);
		}
		return descriptors;
	}

	/**
	 * Other terms, usually the author keywords, without the asterisk of a major topic.
	 */
	public static ArrayList<String> parseOT(String ot) {
		return parseList(ot.replace("*", ""), true);
	}

	public static String parsePMID(String pmid) {
		return parseText(pmid);
	}

	public static String parseTI(String ti) {
		return parseText(ti);
	}
}
