package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.PatternMatcher;

/**
 * Helpers shared by the parsers of bibliographic files.
 */
public abstract class BibliographicFileParser {
	/**
	 * Patterns of a copyright statement at the end of an abstract, tried in order; the first that
	 * matches removes the statement, e.g. "... results. (C) 2015 Elsevier Ltd. All rights
	 * reserved." gives "... results.".
	 */
	public static final PatternMatcher[] CLEAN_PATTERN_ABSTRACT = new PatternMatcher[] {
		new PatternMatcher("(?i)\\s*(copyright\\s*)?(\\u00a9|\\(c\\))\\s*(\\d{4}|copyright)\\b.*$", ""),
		new PatternMatcher("(?i)\\s*copyright\\s+\\d{4}\\b.*$", ""),
		new PatternMatcher("(?i)\\s*all rights reserved\\.?\\s*$", "")
	};
	/**
	 * The greedy first group splits at the last comma: "Smith, John" gives "Smith" and "John".
	 */
	public static final PatternMatcher CLEAN_PATTERN_LAST_NAME = new PatternMatcher("^(.*)([,]\\s*)(.*?)$", "$1");
	public static final PatternMatcher CLEAN_PATTERN_FIRST_NAMES = new PatternMatcher("^(.*)([,]\\s*)(.*?)$", "$3");
	/**
	 * Drop parenthesised tokens, turn dots into spaces, keep each word's first character, then
	 * delete spaces and hyphens: "John-Paul (JP) K." becomes "JPK".
	 */
	public static final PatternMatcher[] CLEAN_PATTERN_INITIALS = new PatternMatcher[] {
		new PatternMatcher("[(][^\\s()]+[)]", ""),
		new PatternMatcher("[.]+", " "),
		new PatternMatcher("([\\s-]*)([^\\s-])[^\\s-]*", "$1$2"),
		new PatternMatcher("[\\s-]", "")
	};

	/**
	 * Reduces the first names of an author name to initials: "Smith, John Paul" gives "Smith, JP".
	 * A name without a comma is returned as it is, and an empty name gives null.
	 */
	public static String reduceFirstNamesToInitials(String authorName) {
		if (authorName.isEmpty())
			return null;
		if (!CLEAN_PATTERN_FIRST_NAMES.isMatch(authorName))
			return authorName;
		String cleanedFirstNames = CLEAN_PATTERN_FIRST_NAMES.replace(authorName);
		for (int i = 0; i < CLEAN_PATTERN_INITIALS.length; i++)
			cleanedFirstNames = CLEAN_PATTERN_INITIALS[i].replace(cleanedFirstNames);
		return CLEAN_PATTERN_LAST_NAME.replace(authorName) + ", " + cleanedFirstNames;
	}
}
