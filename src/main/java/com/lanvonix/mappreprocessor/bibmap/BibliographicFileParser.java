package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.PatternMatcher;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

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
	public static final PatternMatcher CLEAN_PATTERN_TAGS = new PatternMatcher("<[^>]+>", " ");
	public static final PatternMatcher CLEAN_PATTERN_SPACES = new PatternMatcher("\\s+", " ");

	public static final PatternMatcher SPLIT_PATTERN_LIST = new PatternMatcher("\\s*;\\s*");
	private static final Pattern YEAR_PATTERN = Pattern.compile("(?<![0-9])[0-9]{4}(?![0-9])");

	/**
	 * Returns the trimmed text, or null when nothing is left.
	 */
	protected static String parseText(String text) {
		text = text.trim();
		return text.isEmpty() ? null : text;
	}

	/**
	 * Splits a list separated by semicolons into its trimmed, non-empty entries, in order. With
	 * unique set, an entry that was seen before is left out.
	 */
	protected static ArrayList<String> parseList(String text, boolean unique) {
		ArrayList<String> entries = new ArrayList<>();
		for (String entry : SPLIT_PATTERN_LIST.split(text.trim()))
			if (!entry.isEmpty() && !(unique && entries.contains(entry)))
				entries.add(entry);
		return entries;
	}

	/**
	 * Returns the first four-digit number in the text as the year, e.g. 2015 for "2015 Jan 12" or
	 * "2015/01/12/", or -1 when there is none.
	 */
	protected static int parseYear(String text) {
		Matcher matcher = YEAR_PATTERN.matcher(text);
		return matcher.find() ? Integer.parseInt(matcher.group()) : -1;
	}

	/**
	 * Returns the count, or 0 when the text is empty or not a number.
	 */
	protected static int parseCount(String text) {
		try {
			return Math.max(0, Integer.parseInt(text.trim()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Returns the trimmed abstract, or null when it is empty. With removeCopyrightStatement set, the
	 * first pattern of CLEAN_PATTERN_ABSTRACT that matches removes a copyright statement.
	 */
	public static String parseAbstract(String text, boolean removeCopyrightStatement) {
		text = parseText(text);
		if ((text != null) && removeCopyrightStatement)
			for (PatternMatcher pattern : CLEAN_PATTERN_ABSTRACT)
				if (pattern.isMatch(text))
					return parseText(pattern.replace(text));
		return text;
	}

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

	/**
	 * The trimmed text at a JSON pointer, such as "/container-title/0", or null when nothing, null
	 * or an empty text is there. A number gives its digits.
	 */
	protected static String getString(JSONObject object, String pointer) {
		Object value = object.optQuery(pointer);
		String string = JSONObject.NULL.equals(value) ? "" : value.toString().trim();
		return string.isEmpty() ? null : string;
	}

	/**
	 * Turns markup tags, such as the JATS tags of an abstract, into spaces and runs of white space
	 * into one space. An empty text gives null.
	 */
	protected static String cleanText(String text) {
		String cleanedText = CLEAN_PATTERN_SPACES.replace(CLEAN_PATTERN_TAGS.replace(text)).trim();
		return cleanedText.isEmpty() ? null : cleanedText;
	}

	/**
	 * Joins the values that are not null with ", ", giving null when all are null.
	 */
	protected static String join(String... values) {
		StringBuilder joinedValues = new StringBuilder();
		for (String value : values)
			if (value != null)
				joinedValues.append((joinedValues.length() > 0) ? ", " : "").append(value);
		return (joinedValues.length() > 0) ? joinedValues.toString() : null;
	}

	/**
	 * Tab, else comma, else semicolon, whichever the line of a CSV export holds first in that order;
	 * a comma for a line that holds none or for no line at all.
	 */
	public static char detectDelimiter(String line) {
		if (line != null)
			for (char delimiter : WOSFileParser.DELIMITERS)
				if (line.indexOf(delimiter) >= 0)
					return delimiter;
		return ',';
	}

	public static ArrayList<String> parseDelimitedLine(String delimitedLine, char delimiter, int lineNumber) {
		return WOSFileParser.parseDelimitedLine(delimitedLine, delimiter, lineNumber);
	}

	public static String parseAbstract(String docAbstract) {
		return parseText(docAbstract);
	}

	/**
	 * Authors separated by semicolons, such as "Smith, John; Doe, Jane" or "John Smith; Jane Doe".
	 */
	public static ArrayList<String> parseAuthors(String authors) {
		return parseList(authors, false);
	}

	/**
	 * Lower case, as the DOIs of cited references.
	 */
	public static String parseDOI(String doi) {
		doi = parseText(doi);
		return (doi != null) ? doi.toLowerCase() : null;
	}

	public static String parseTitle(String title) {
		return parseText(title);
	}

	public static String parseVolume(String volume) {
		return parseText(volume);
	}

	/**
	 * Ids of cited works separated by semicolons, each once. Each becomes a reference with the id as
	 * its match key, as the documents have.
	 */
	protected static ArrayList<Reference> parseIdReferences(String ids) {
		ArrayList<Reference> references = new ArrayList<>();
		for (String id : parseList(ids, true)) {
			Reference reference = new Reference();
			reference.referenceString = id;
			reference.matchKey = id;
			references.add(reference);
		}
		return references;
	}
}
