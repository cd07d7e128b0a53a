/*
 * Turns the text fields of a delimited bibliographic export into normalized values and parses the
 * cited-references field into Reference objects. parseDelimitedLine splits a row into fields,
 * honouring quotes, and detectDelimiter picks the separator. The per-field parse methods turn
 * empty text into null, an empty list or a default number, and split lists of authors, keywords
 * and affiliations; parseAffiliationsCountries also reduces each affiliation to a country.
 * parseReferences compares two splitters to choose the old-format or new-format parser. Each
 * format strips accents, splits the field into single references and extracts fields through
 * cascades of regexes, then builds a match key with makeMatchKey. All shared state is static final
 * patterns, so the static methods depend on no call order.
 */
package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.PatternMatcher;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public class ScopusFileParser {

	/**
	 * detectDelimiter tries these in array order, so a line containing both a comma and a
	 * semicolon is treated as comma-delimited.
	 */
	public static final char[] DELIMITERS = {',', ';', '\t'};
	
    /**
     * Used together with CONTAINS_PATTERN_ONLY_NON_NUMERIC in the old-format source cascade to
     * decide whether a captured volume is really text, such as a supplement name, that belongs in
     * the source.
     */
    public static final PatternMatcher CONTAINS_PATTERN_ONLY_UPPER_CASE =
    		new PatternMatcher("^[A-Z]+$");
    	
    public static final PatternMatcher CONTAINS_PATTERN_ONLY_NON_NUMERIC =
    		new PatternMatcher("^[^0-9]+$");

    /**
     * Tests whether the author part in front of a parenthesized year holds any digit, which sends
     * it through the stricter author cleaning.
     */
    public static final PatternMatcher CONTAINS_PATTERN_NUMERIC =
    		new PatternMatcher("[0-9]");		

    public static final PatternMatcher CONTAINS_PATTERN_DOT_AND_COMMA =
    		new PatternMatcher("[.][,]");

    /**
     * Matches text whose last two characters are a period followed by a comma, as in an author
     * list ending "Doe, J.,"; the old-format parser uses it on the part before the year.
     */
    public static final PatternMatcher ENDS_WITH_PATTERN_DOT_AND_COMMA =
    		new PatternMatcher("^(.*)([.][,])$");
    
    /**
     * The (?i) flag makes the placeholder match in any letter case. parseAuthors and
     * parseAuthorFullNames use it to return an empty list instead of a one-element list holding
     * the placeholder.
     */
    public static final PatternMatcher CONTAINS_PATTERN_ANONYMOUS =
    		new PatternMatcher("^(?i)(\\[no author name available\\])$", "");

    /**
     * Two separator forms: a semicolon followed by whitespace, or whitespace then a parenthesized
     * number with any trailing semicolons and spaces. An identifier after each full name is
     * therefore consumed as part of the separator rather than kept in the name.
     */
    public static final PatternMatcher SPLIT_PATTERN_AUTHOR_FULL_NAMES =
    		new PatternMatcher(";\\s+|\\s+\\(\\d+\\);*\\s*");

    public static final PatternMatcher SPLIT_PATTERN_AUTHOR_KEYWORDS =
    		new PatternMatcher(";\\s+");

	/**
	 * The lookbehind requires a period just before the comma or semicolon, so "Doe J., Roe A."
	 * splits into "Doe J." and "Roe A.", while the comma in "Doe, J." never splits, because a
	 * letter precedes it.
	 */
	public static final PatternMatcher SPLIT_PATTERN_AUTHORS =
			new PatternMatcher("(?<=[.])([,;]\\s+)");

    public static final PatternMatcher SPLIT_PATTERN_AFFILIATIONS =
    		new PatternMatcher("([;]\\s+)");

    /**
     * Runs before CLEAN_PATTERN_AFFILIATIONS2: turning each CR or LF into a space can leave double
     * spaces, which the second pattern then collapses.
     */
    public static final PatternMatcher CLEAN_PATTERN_AFFILIATIONS1 =
    		new PatternMatcher("[\\r\\n]", " ");

    public static final PatternMatcher CLEAN_PATTERN_AFFILIATIONS2 =
    		new PatternMatcher("\\s{2,}", " ");
    			
    /**
     * Splits one affiliation on commas; the caller keeps only the last piece, which it treats as
     * the country part.
     */
    public static final PatternMatcher SPLIT_PATTERN_AFFILIATIONS_COUNTRY =
    		new PatternMatcher(",\\s*");

	/**
	 * Removes one trailing period, so "China." becomes "China" before the later patterns run.
	 */
	public static final PatternMatcher CLEAN_PATTERN_AFFILIATIONS_COUNTRY1 =
			new PatternMatcher("^(.*)([.])$", "$1");

    /**
     * Any text containing "china" in any letter case is reduced to just that word in its original
     * case, e.g. "Beijing China" gives "China".
     */
    public static final PatternMatcher CLEAN_PATTERN_AFFILIATIONS_COUNTRY2 =
    		new PatternMatcher("(.*)([Cc][Hh][Ii][Nn][Aa])(.*)", "$2");

    public static final PatternMatcher CLEAN_PATTERN_AFFILIATIONS_COUNTRY3 =
    		new PatternMatcher("(.*)([Cc][Aa][Nn][Aa][Dd][Aa])(.*)", "$2");

    /**
     * Applies only when the text has at least three whitespace runs, and then keeps the part after
     * the last run. E.g. "New York NY 10001 USA" gives group 7 = "USA", because group 5 must be
     * non-empty and be followed by whitespace.
     */
    public static final PatternMatcher CLEAN_PATTERN_AFFILIATIONS_COUNTRY4 =
    		new PatternMatcher("(.*?)(\\s+)(.+)(\\s+)(.+)(\\s+)(.*)", "$7");

   	/**
   	 * This and the next three patterns rewrite leftovers that look like a two-letter code with a
   	 * ZIP code, text ending in five digits, or a bare two-letter code to "United States". They run
   	 * after COUNTRY4, so they see only short strings.
   	 */
   	public static final PatternMatcher CLEAN_PATTERN_AFFILIATIONS_COUNTRY5 =
    		new PatternMatcher("^[A-Za-z][A-Za-z]\\s[0-9][0-9][0-9][0-9][0-9][-][0-9][0-9][0-9][0-9]$",
    				"United States");

   	public static final PatternMatcher CLEAN_PATTERN_AFFILIATIONS_COUNTRY6 =
    		new PatternMatcher("^[A-Za-z][A-Za-z]\\s[0-9][0-9][0-9][0-9][0-9]$",
    				"United States");

    public static final PatternMatcher CLEAN_PATTERN_AFFILIATIONS_COUNTRY7 =
    		new PatternMatcher("^[^0-9]*[0-9][0-9][0-9][0-9][0-9]$",
    				"United States");

   	public static final PatternMatcher CLEAN_PATTERN_AFFILIATIONS_COUNTRY8 =
    		new PatternMatcher("^[A-Za-z][A-Za-z]$",
    				"United States");

    public static final PatternMatcher SPLIT_PATTERN_INDEX_KEYWORDS =
    		new PatternMatcher(";\\s+");

	/**
	 * Accepts a single "Surname, I." author: no digits, parentheses, brackets, colons or quotes,
	 * then a comma, a space, one letter, an optional r or h and a period. "Doe, J." and "Doe, Ch."
	 * match; "Doe, J. (2001)" does not.
	 */
	public static final PatternMatcher CONTAINS_PATTERN_REFERENCE_AUTHOR_INITIAL =
            new PatternMatcher("^([^0-9()\\[\\]:\"]+)([,]\\s[A-Za-z][rh]?[.])([^0-9()\\[\\]:\"]*)" +
                    "$");

    /**
     * Separators between references in one field: "; ", and notes such as " (unpublished)" with
     * trailing semicolons. The remaining alternatives are zero-width lookbehind/lookahead pairs
     * that split where a new "Surname, I." starts directly after a URL, a closing "(1999)",
     * "note", " print", " from" or a ", pp. 12-34" page range. Because nothing is consumed there,
     * the next reference keeps its first author.
     */
    public static final PatternMatcher SPLIT_PATTERN_REFERENCES =
    	    new PatternMatcher("(\\s*;\\s+)|"
					+ "(\\s[(][u][n][p][u][b][l][i][s][h][e][d][)][;]*)|"
					+ "(\\s[(][p][r][i][v][a][t][e][ ][c][o][m][m][u][n][i][c][a][t][i][o][n][)][;]*)|"
					+ "(\\s[(][t][o][ ][b][e][ ][p][u][b][l][i][s][h][e][d][)][;]*)|"
					+ "(((?<=[hH][tT][tT][pP][:][/][/].{1,200}[a-z0-9/)])(?=[A-Z][A-Za-z[-]]+[,][ ][A-Z][.])))|"
            		+ "((?<=[1-2][0-9][0-9][0-9][)])(?=[A-Z][A-Za-z[-]]+[,][ ][A-Z][.]))|"
					+ "((?<=note)(?=[A-Z][A-Za-z[-]]+[,][ ][A-Z][.]))|"
					+ "((?<=\\sprint)(?=[A-Z][A-Za-z[-]]+[,][ ][A-Z][.]))|"
					+ "((?<=\\sfrom)(?=[A-Z][A-Za-z[-]]+[,][ ][A-Z][.]))|"
					+ "((?<=[,]\\s[pP]{1,2}[.]\\s[0-9[-]]{1,10})(?=[A-Z][A-Za-z[-]\\s]+[,][ ][A-Z][.]))");
    
    /**
     * The four year forms: " (1999) ", " (1999), ", " (1999). " and a leading "(1999) ". The
     * old-format parser tests them in this order, so a reference containing several forms takes
     * the first branch that matches.
     */
    public static final PatternMatcher SPLIT_PATTERN_REFERENCE_YEAR1 =
    		new PatternMatcher("\\s+[(][1-2][0-9][0-9][0-9][)]\\s+");

    public static final PatternMatcher SPLIT_PATTERN_REFERENCE_YEAR2 =
    		new PatternMatcher("\\s+[(][1-2][0-9][0-9][0-9][)][,]\\s+");

    public static final PatternMatcher SPLIT_PATTERN_REFERENCE_YEAR3 =
    		new PatternMatcher("\\s+[(][1-2][0-9][0-9][0-9][)][.]\\s+");

    public static final PatternMatcher SPLIT_PATTERN_REFERENCE_YEAR4 =
    		new PatternMatcher("^[(][1-2][0-9][0-9][0-9][)]\\s+");

    /**
     * Five groups for a reference with two parenthesized years: text, first year, text starting
     * with a letter, second year, rest. AUTHORS_AND_TITLE keeps groups 1-3 and SOURCE1 keeps only
     * group 5, the text after the second year.
     */
    public static final String REGEX_STRING_REFERENCE_YEAR_IN_PAPER_TITLE =
    		"(.*)(\\s*[(][1-2][0-9][0-9][0-9][)]\\s*)([A-Za-z].*)(\\s*[(][1-2][0-9][0-9][0-9][)]\\s*)"
    				+ "([A-Za-z].*)";

    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_AUTHORS_AND_TITLE =
    		new PatternMatcher(REGEX_STRING_REFERENCE_YEAR_IN_PAPER_TITLE, "$1$2$3");

    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE1 =
    		new PatternMatcher(REGEX_STRING_REFERENCE_YEAR_IN_PAPER_TITLE, "$5");

    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE2 =
    		new PatternMatcher("^([(][1-2][0-9][0-9][0-9][)]\\s+)(.*)$", "$2");

    /**
     * Splits an author list after an initial: a letter with an optional H, D, U, A or J and a
     * period, preceded by a period, space or hyphen. The separator is ", " or ". " with an
     * optional "& ", so "Doe, J., Roe, A." gives "Doe, J." and "Roe, A.".
     */
    public static final PatternMatcher SPLIT_PATTERN_REFERENCE_AUTHORS =
    		new PatternMatcher("(?<=[.\\s\\-][A-Za-z][HhDdUuAaJj]{0,1}[.])([,.]\\s)(&\\s)?");

    /**
     * Keeps group 3, the four digits of the first " (yyyy) " occurrence; the old-format parser
     * uses this only in the branch where SPLIT_PATTERN_REFERENCE_YEAR1 matched.
     */
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_YEAR =
            new PatternMatcher("^(.*)(\\s+[(])([1-2][0-9][0-9][0-9])([)]\\s+)(.*)$", "$3");

    /**
     * Keeps group 2, the author prefix: text without digits or colons that ends in an initial
     * followed by a comma, or by a space before "(". An optional leading "http...," token in group
     * 1 is dropped.
     */
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_AUTHORS1 =
            new PatternMatcher("^([Hh][Tt][Tt][Pp][^\\s]*[,]\\s)?([^:0-9]*[.\\s\\-][A-Za-z][HhDdUuAaJj]" +
                    "{0,1}[.](([,])|(\\s(?=[(]))))(.*)$", "$2");

    /**
     * Removes one trailing comma or whitespace character, so "Doe, J.," becomes "Doe, J." before
     * the author split.
     */
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_AUTHORS2 =
    		new PatternMatcher("^(.*)([,\\s])$", "$1");

	/**
	 * Drops the space after each initial, so "Doe, J. A." becomes "Doe, J.A.".
	 */
	public static final PatternMatcher CLEAN_PATTERN_REFERENCE_AUTHOR =
			new PatternMatcher("(\\b[A-Za-z][HhDdUuAaJj]{0,1}[.])(\\s)", "$1");

    /**
     * Keeps group 2: "10.", four digits, a slash and at least five more characters from the class.
     * The greedy group 1 makes the last such occurrence win.
     */
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_DOI =
            new PatternMatcher("^(.*)([1][0][.][0-9][0-9][0-9][0-9]/[0-9a-zA-z./[-]/%]{5,})(.*)$", "$2");

    /**
     * Keeps group 2: an http or https URL with at least eight following characters. Spaces are
     * allowed in the class, so the captured URL can run on into later text.
     */
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_URL =
            new PatternMatcher("^(.*)([Hh][Tt][Tt][Pp][Ss]{0,1}[:][/][/][0-9a-zA-z./[-]/%?=&:\\s]{8,})" +
                    "(.*)$", "$2");

	/**
	 * Source form with two commas in a row (", , "); only the text before them is kept as the
	 * source.
	 */
	public static final String REGEX_STRING_REFERENCE_SOURCE_STRING_0 =
    		"^(.*)([,]\\s+[,]\\s+)(.*)$";

    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_0_SOURCE =
    		new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_0, "$1");

// E.g.: , Arctic, Antarctic, and Alpine Research, 21 (3), pp. 321-326, 1989

    public static final String REGEX_STRING_REFERENCE_SOURCE_STRING_1 =
    		"^(.*)([,]\\s)([A-Za-z0-9[-]\\s]+)(\\s[(])([A-Za-z0-9[-]\\s[.]]+)([)][,]\\s[p]{1,2}[.]\\s)"
                    + "([A-Za-z0-9]+)(.*)$";

    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_1_SOURCE =
    		new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_1, "$1");

    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_1_VOLUME =
    		new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_1, "$3");

    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_1_ISSUE =
    		new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_1, "$5");

    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_1_BEGIN_PAGE =
    		new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_1, "$7");

// E.g.: , Academy of Management Review, Vol. 18, pp. 728-763, 1993

    public static final String REGEX_STRING_REFERENCE_SOURCE_STRING_2 =
    		"^(.*)([,]\\s[(]?)([A-Za-z0-9[-]\\s[.]]+)([)]?[,]\\s[p]{1,2}[.]\\s)"
                    + "([A-Za-z0-9]+)(.*)$";

    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_2_SOURCE =
    		new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_2, "$1");

    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_2_VOLUME =
    		new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_2, "$3");

    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_2_BEGIN_PAGE =
    		new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_2, "$5");

// E.g.: , Thinking and Reasoning, Vol. 1, pp. 3-36, 1995

    public static final String REGEX_STRING_REFERENCE_SOURCE_STRING_3 =
    		"^(.*)([,]\\s[Vv][Oo][Ll][.]\\s)([A-Za-z0-9[-]\\s]+)([,]\\s[p]{1,2}[.]\\s)"
                    + "([A-Za-z0-9]+)(.*)$";

    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_3_SOURCE =
    		new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_3, "$1");

    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_3_VOLUME =
    		new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_3, "$3");

    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_3_BEGIN_PAGE =
    		new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_3, "$5");    

// E.g.: String Quarterly, pp. 104-134, 1977

    public static final String REGEX_STRING_REFERENCE_SOURCE_STRING_4 =
    		"^(.*)([,]\\s[p]{1,2}[.]\\s)([A-Za-z0-9]+)(.*)$";

    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_4_SOURCE =
    		new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_4, "$1");

    /**
     * Like form 1 but without pages: ", volume (issue)" then anything, keeping only the text
     * before as the source.
     */
    public static final String REGEX_STRING_REFERENCE_SOURCE_STRING_5 =
    		"^(.*)([,]\\s)([A-Za-z0-9[-]\\s]+)(\\s[(])([A-Za-z0-9[-]\\s]+)([)].*)$";

    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_5_SOURCE =
    		new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_5, "$1");

    /**
     * Forms 7-9 expect a ". , " sequence. Form 7 reads source, volume, a numeric or parenthesized
     * part, and a begin page ending in a period; form 8 reads source, volume and a number; form 9
     * keeps only the source before a number.
     */
    public static final String REGEX_STRING_REFERENCE_SOURCE_STRING_7 =
    		"^(.*)([,]\\s)([A-Za-z0-9[-]\\s]+)([.]\\s[,]\\s)([0-9[(][)]]+)([,]\\s)"
                    + "([A-Za-z0-9]+)([.].*)$";

    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_7_SOURCE =
    		new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_7, "$1");

    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_7_VOLUME =
    		new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_7, "$3");

    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_7_BEGIN_PAGE =
    		new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_7, "$7");

    public static final String REGEX_STRING_REFERENCE_SOURCE_STRING_8 =
    		"^(.*)([,]\\s)([A-Za-z0-9[-]\\s]+)([.]\\s[,]\\s)([0-9]+)([.].*)$";

    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_8_SOURCE =
    		new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_8, "$1");

    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_8_VOLUME =
    		new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_8, "$3");

    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_8_BEGIN_PAGE =
    		new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_8, "$5");

    public static final String REGEX_STRING_REFERENCE_SOURCE_STRING_9 =
    		"^(.*)([,]\\s)([0-9]+)([.]\\s[,]\\s)(.*)$";

    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_9_SOURCE =
    		new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_9, "$1");

    /**
     * The reluctant group stops at the first ", ", so this fallback keeps only the text before it
     * and matches almost any source string; it must stay last in the cascade.
     */
    public static final String REGEX_STRING_REFERENCE_SOURCE_STRING_10 =
    		"^(.*?)([,]\\s.*)$";

    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_10_SOURCE =
    		new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_10, "$1");

    /**
     * These two splitters are used only to count pieces in parseReferences. The old one splits
     * after any digits followed by "; ", the new one after a year with its closing parenthesis,
     * "2001); ".
     */
    public static final PatternMatcher OLD_SPLIT_PATTERN_REFERENCES =
    		new PatternMatcher("(\\d+;\\s+)");

	public static final PatternMatcher NEW_SPLIT_PATTERN_REFERENCES =
			new PatternMatcher("([1-2][0-9][0-9][0-9][)];\\s+)");

	/**
	 * The ten new-format layouts each start with an author group ending in " al" or a capital
	 * letter, with an optional period, e.g. "Doe J., Roe A., et al.". The group is greedy, so it
	 * reaches the last ", " preceded by such an ending. The layouts differ in which of volume,
	 * issue, "pp." pages and "(yyyy)" follow the title/source group.
	 */
	public static final java.util.regex.Pattern NEW_REGEX_PATTERN_REFERENCE1 =
			Pattern.compile("^(.+(?:\\sal|[A-Z])\\.?),\\s(.+?),\\s(\\d+),\\s(\\d+(?:-\\d+)?),\\spp\\.\\s" +
					"(\\d+-\\d+),\\s\\((\\d{4})\\)$");

	public static final java.util.regex.Pattern NEW_REGEX_PATTERN_REFERENCE2 =
			Pattern.compile("^(.+(?:\\sal|[A-Z])\\.?),\\s(.+?),\\s(\\d+(?:-\\d+)?),\\spp\\.\\s" +
					"(\\d+-\\d+),\\s\\((\\d{4})\\)$");

	public static final java.util.regex.Pattern NEW_REGEX_PATTERN_REFERENCE3 =
			Pattern.compile("^(.+(?:\\sal|[A-Z])\\.?),\\s(.+?),\\spp\\.\\s(\\d+-\\d+),\\s\\((\\d{4})\\)$");

	public static final java.util.regex.Pattern NEW_REGEX_PATTERN_REFERENCE4 =
			Pattern.compile("^(.+(?:\\sal|[A-Z])\\.?),\\s(.+?),\\s(\\d+),\\s(\\d+(?:-\\d+)?),\\s\\((\\d{4})\\)$");

	public static final java.util.regex.Pattern NEW_REGEX_PATTERN_REFERENCE5 =
			Pattern.compile("^(.+(?:\\sal|[A-Z])\\.?),\\s(.+?),\\s(\\d+(?:-\\d+)?),\\s\\((\\d{4})\\)$");

	/**
	 * The shortest layout: authors followed directly by ", (yyyy)", with no title or source group.
	 */
	public static final java.util.regex.Pattern NEW_REGEX_PATTERN_REFERENCE6 =
			Pattern.compile("^(.+(?:\\sal|[A-Z])\\.?),\\s\\((\\d{4})\\)$");

	public static final java.util.regex.Pattern NEW_REGEX_PATTERN_REFERENCE7 =
			Pattern.compile("^(.+(?:\\sal|[A-Z])\\.?),\\s(.+?),\\s\\((\\d{4})\\)$");

	public static final java.util.regex.Pattern NEW_REGEX_PATTERN_REFERENCE8 =
			Pattern.compile("^(.+(?:\\sal|[A-Z])\\.?),\\s(.+?),\\s(\\d+),\\s(\\d+(?:-\\d+)?),\\s" +
					"pp\\.\\s(\\d+-\\d+)$");

	public static final java.util.regex.Pattern NEW_REGEX_PATTERN_REFERENCE9 =
			Pattern.compile("^(.+(?:\\sal|[A-Z])\\.?),\\s(.+?),\\s(\\d+(?:-\\d+)?),\\spp\\.\\s(\\d+-\\d+)$");

	public static final java.util.regex.Pattern NEW_REGEX_PATTERN_REFERENCE10 =
			Pattern.compile("^(.+(?:\\sal|[A-Z])\\.?),\\s(.+?),\\spp\\.\\s(\\d+-\\d+)$");

	/**
	 * Title/source splitting starts on every ", "; the second splitter only cuts where a capital
	 * letter follows, which ignores commas inside a title like "Cats, dogs and mice".
	 */
	public static final PatternMatcher NEW_SPLIT_PATTERN_REFERENCE_TITLE_SOURCE_STRING1 =
			new PatternMatcher(",\\s");

	public static final PatternMatcher NEW_SPLIT_PATTERN_REFERENCE_TITLE_SOURCE_STRING2 =
			new PatternMatcher(",\\s(?=[A-Z])");

	/**
	 * Fallbacks when neither splitter gives two parts: the title ends at "?" or ")", then at a
	 * lowercase word, and finally at the last ", ". The greedy first group makes the split fall at
	 * the last qualifying comma.
	 */
	public static final java.util.regex.Pattern NEW_REGEX_PATTERN_REFERENCE_TITLE_SOURCE_STRING1 =
			Pattern.compile("^(.+[\\?\\)]),\\s(.+?)$");

	public static final java.util.regex.Pattern NEW_REGEX_PATTERN_REFERENCE_TITLE_SOURCE_STRING2 =
			Pattern.compile("^(.+\\b[a-z]+),\\s(.+?)$");

	public static final java.util.regex.Pattern NEW_REGEX_PATTERN_REFERENCE_TITLE_SOURCE_STRING3 =
			Pattern.compile("^(.+),\\s(.+?)$");

	/**
	 * Group 1 is the begin page of a range, e.g. "45-67" gives "45".
	 */
	public static final java.util.regex.Pattern NEW_REGEX_PATTERN_REFERENCE_PAGES_STRING =
			Pattern.compile("(\\d+)-(\\d+)");

    /**
     * Both patterns use the same regex; the greedy first group puts the split at the last comma.
     * "Doe, John Paul" gives last name "Doe" and first names "John Paul".
     */
    public static final PatternMatcher CLEAN_PATTERN_LAST_NAME =
    		new PatternMatcher("^(.*)([,]\\s*)(.*?)$", "$1");

    public static final PatternMatcher CLEAN_PATTERN_FIRST_NAMES =
    		new PatternMatcher("^(.*)([,]\\s*)(.*?)$", "$3");
    
    /**
     * Applied in order to the first names: remove a trailing " Jr" or " Sr", remove parenthesized
     * tokens, turn periods into spaces, shrink each word or hyphen part to its first character,
     * then drop spaces and hyphens. "John Paul Jr" gives "J P" after step four and "JP" at the
     * end.
     */
    public static final PatternMatcher[] CLEAN_PATTERN_INITIALS = {
    	new PatternMatcher("\\s+(Jr|Sr)$", ""),
    	new PatternMatcher("[(][^\\s()]+[)]", ""),
    	new PatternMatcher("[.]+", " "),
    	new PatternMatcher("([\\s-]*)([^\\s-])[^\\s-]*", "$1$2"),
    	new PatternMatcher("[\\s-]", "")
    };

    /**
     * Searches the whole raw line, quoted text included, and returns the first delimiter in array
     * order that occurs anywhere. With none present it falls back to the comma. A null line throws
     * NullPointerException from indexOf.
     */
    public static char detectDelimiter(String line)
	{
    	for (int i = 0; i < DELIMITERS.length; i++) {
    		if (line.indexOf(DELIMITERS[i]) >= 0)
    			return DELIMITERS[i];  		
    	}
    	return DELIMITERS[0];
	}


    /**
     * Splits one row into fields, trimming leading and trailing spaces around unquoted fields.
     * Inside quotes, a doubled quote becomes one quote character. Returns null for null input and
     * an empty list for a malformed row. lineNumber does not affect the result.
     */
    public static ArrayList<String> parseDelimitedLine(String delimitedLine,
														char delimiter, int lineNumber)
    {
    	if (delimitedLine == null) {
    		return null;
    	}

		ArrayList<String> parsedLine = new ArrayList<>();
		int i = 0;
		boolean finished1 = false;

		// Each pass reads one field. Reaching the end right after a delimiter adds an empty field,
		// so "a," gives ["a", ""] and an empty line gives [""].
		while (!finished1) {
			while (i < delimitedLine.length() && delimitedLine.charAt(i) == ' ') {
				i++;
			}

			if (i >= delimitedLine.length()) {
				parsedLine.add("");
				finished1 = true;
			} else if (delimitedLine.charAt(i) == '\"') {
				StringBuilder s = new StringBuilder();
				boolean finished2 = false;

				while (!finished2) {
					i++;

					// The closing quote never came, so the whole row is rejected with an empty
					// list instead of a partial one.
					if (i >= delimitedLine.length()) {
						return new ArrayList<>();
					}

					if (delimitedLine.charAt(i) == '\"') {
						i++;
						// The first quote has already been skipped; if another quote follows, the
						// pair stands for a literal quote and the loop's next i++ moves past it.
						// Otherwise the field ends, with i on the character after the closing
						// quote.
						if (i < delimitedLine.length() && delimitedLine.charAt(i) == '\"') {
							s.append('\"');
						} else {
							finished2 = true;
						}
					} else {
						s.append(delimitedLine.charAt(i));
					}
				}

				parsedLine.add(s.toString());

				while (i < delimitedLine.length() && delimitedLine.charAt(i) == ' ') {
					i++;
				}

				// After a quoted field only spaces and then the delimiter or the end of the line
				// may follow; anything else, as in "\"a\"b,c", rejects the row.
				if (i >= delimitedLine.length()) {
					finished1 = true;
				} else if (delimitedLine.charAt(i) == delimiter) {
					i++;
				} else {
					return new ArrayList<>();
				}
			} else {
				// k tracks the last non-space character, starting at i-1 so an all-space or empty
				// field gives substring(j, j) = "". For "a ,b" the first field is "a", without the
				// trailing space.
				int j = i;
				int k = i-1;

				while (i < delimitedLine.length() && delimitedLine.charAt(i) != delimiter) {
					// A quote inside an unquoted field makes the row invalid, and an empty list is
					// returned.
					if (delimitedLine.charAt(i) == '\"') {
						return new ArrayList<>();
					}

					if (delimitedLine.charAt(i) != ' ') {
						k = i;
					}
					i++;
				}

				parsedLine.add(delimitedLine.substring(j, k+1));

				if (i >= delimitedLine.length()) {
					finished1 = true;
				} else {
					i++;
				}			
			}
		}

		return parsedLine;
    }

    
    
    /**
     * Empty text and the placeholder, matched in any letter case, both become null. A null
     * argument throws from isEmpty, as it does in the other parse methods taking a String.
     */
    public static String parseAbstract(String docAbstract)
    {
    	if (docAbstract.isEmpty()
    			|| docAbstract.equalsIgnoreCase("[No abstract available]")) {
    		return null;
    	} else {
    		return docAbstract;
    	}
    }

    
    
    public static ArrayList<String> parseAffiliationsOrganizations(String affiliations)
    {
    	if (affiliations.isEmpty()) {
    		return new ArrayList<>();
    	} else {

    		// The organization and country parsers both clean line breaks and repeated spaces
    		// before splitting on "; ", so an affiliation wrapped across lines stays one item.
    		String cleanedAffiliations = CLEAN_PATTERN_AFFILIATIONS1.replace(affiliations);
    		cleanedAffiliations = CLEAN_PATTERN_AFFILIATIONS2.replace(cleanedAffiliations);

    		return new ArrayList<>(Arrays.asList(SPLIT_PATTERN_AFFILIATIONS.split(cleanedAffiliations)));
    	}
    }
    

    
    /**
     * Returns one country per affiliation, each distinct value once, in first-seen order. E.g.
     * "Lab, Beijing, China." gives "China" after the trailing period is stripped, and "Dept, Univ,
     * Springfield, IL 62701" gives "IL 62701", which COUNTRY6 maps to "United States".
     */
    public static ArrayList<String> parseAffiliationsCountries(String affiliations)
    {
    	if (affiliations.isEmpty()) {
    		return new ArrayList<>();
    	} else {
    		String cleanedAffiliations = CLEAN_PATTERN_AFFILIATIONS1.replace(affiliations);
    		cleanedAffiliations = CLEAN_PATTERN_AFFILIATIONS2.replace(cleanedAffiliations);
    		String[] splittedAffifilation = SPLIT_PATTERN_AFFILIATIONS.split(cleanedAffiliations);
    		ArrayList<String> countries = new ArrayList<>();

    		for (int i = 0; i < splittedAffifilation.length; i++) {    			
    			String[] organization = SPLIT_PATTERN_AFFILIATIONS_COUNTRY.split(splittedAffifilation[i]);
    			// The last comma-separated piece is the country candidate; an affiliation with no
    			// comma is used whole.
    			String country = organization[organization.length-1];

				// The order matters: the trailing period goes first so the later anchored patterns
				// can match, and COUNTRY4 shortens long tails before the postal-code patterns test
				// what remains.
				country = CLEAN_PATTERN_AFFILIATIONS_COUNTRY1.replace(country);
				country = CLEAN_PATTERN_AFFILIATIONS_COUNTRY2.replace(country);
				country = CLEAN_PATTERN_AFFILIATIONS_COUNTRY3.replace(country);
                country = CLEAN_PATTERN_AFFILIATIONS_COUNTRY4.replace(country);
                country = CLEAN_PATTERN_AFFILIATIONS_COUNTRY5.replace(country);
                country = CLEAN_PATTERN_AFFILIATIONS_COUNTRY6.replace(country);
                country = CLEAN_PATTERN_AFFILIATIONS_COUNTRY7.replace(country);
                country = CLEAN_PATTERN_AFFILIATIONS_COUNTRY8.replace(country);

    			// Deduplication compares the cleaned strings exactly, so "China" and "CHINA" are
    			// kept as two entries.
    			if (!countries.contains(country)) {
    				countries.add(country);
    			}
    		}
    		return countries;
    	}
    }

    

    public static String parseArtNo(String artNo)
    {
    	if (artNo.isEmpty()) {
    		return null;
    	} else {
    		return artNo;
    	}
    }

    

    public static ArrayList<String> parseAuthorFullNames(String authorFullNames)
    {
    	if (authorFullNames.isEmpty()
    			|| CONTAINS_PATTERN_ANONYMOUS.isMatch(authorFullNames)) {
    		return new ArrayList<>();
    	} else {
    		// E.g. "Doe, John (111); Roe, Ann (222)": each parenthesized number and the "; " after
    		// it are consumed by the separator, leaving "Doe, John" and "Roe, Ann" as names.
    		return new ArrayList<>(Arrays.asList(SPLIT_PATTERN_AUTHOR_FULL_NAMES.split(authorFullNames)));
    	}
    }


	public static ArrayList<String> parseAuthorKeywords(String authorKeywords)
    {
		if (authorKeywords.isEmpty()) {
    		return new ArrayList<>();
    	} else {
			return new ArrayList<>(Arrays.asList(SPLIT_PATTERN_AUTHOR_KEYWORDS.split(authorKeywords)));
    	}
    }

    

	public static ArrayList<String> parseAuthors(String authors)
    {
		if (authors.isEmpty()
    			|| CONTAINS_PATTERN_ANONYMOUS.isMatch(authors)) {
    		return new ArrayList<>();
    	} else {
    		return new ArrayList<>(Arrays.asList(SPLIT_PATTERN_AUTHORS.split(authors)));
    	}
    }

	
	
	/**
	 * Empty or unparseable text such as "1,234" gives 0; any value Integer.parseInt accepts,
	 * including a negative one, is returned as is.
	 */
	public static int parseCitedBy(String citedBy)
    {
    	int nCitations = 0;

    	if (!citedBy.isEmpty()) {
    		try {
        		nCitations = Integer.parseInt(citedBy);
    		} catch (NumberFormatException e) {
    		}
    	}
    	return nCitations;
    }

    
    
    public static String parseDOI(String doi)
    {
    	if (doi.isEmpty()) {
    		return null;
    	} else {	
    		// Lowercased so it compares equal to the reference DOIs, which both reference parsers
    		// also lowercase.
    		return doi.toLowerCase();
    	}
    }

    

    public static String parseEID(String eid)
    {
    	if (eid.isEmpty()) {
    		return null;
    	} else {	
    		return eid;
    	}
    }

    
    
    public static ArrayList<String> parseIndexKeywords(String indexKeywords)
    {
        if (indexKeywords.isEmpty()) {
    		return new ArrayList<>();
    	} else {
    		return new ArrayList<>(Arrays.asList(SPLIT_PATTERN_INDEX_KEYWORDS.split(indexKeywords)));
    	}
    }


    
    public static String parseIssue(String issue)
    {
    	if (issue.isEmpty()) {
    		return null;
    	} else {	
    		return issue;
    	}
    }
    

    
    public static String parsePageStart(String pageStart)
    {
    	if (pageStart.isEmpty()) {
    		return null;
    	} else {
    		return pageStart;
    	}
    }


    
    public static String parsePageEnd(String pageEnd)
    {
    	if (pageEnd.isEmpty()) {
    		return null;
    	} else {
    		return pageEnd;
    	}
    }



    public static String parseSourceTitle(String sourceTitle)
    {
    	if (sourceTitle.isEmpty()) {
    		return null;
    	} else {	
    		return sourceTitle;
    	}
    }
    

    
    public static String parseTitle(String title)
    {
    	if (title.isEmpty()) {
    		return null;
    	} else {	
    		return title;
    	}   	
    }

    
    
    public static String parseVolume(String volume)
    {
    	if (volume.isEmpty()) {
    		return null;
    	} else {
    		return volume;
    	}
    }
    

    
    /**
     * Returns -1 for empty or non-integer text and raises any value below -1 to -1; 0 and every
     * larger value pass through unchanged.
     */
    public static int parseYear(String year)
    {
    	int pubYear = -1;

    	if (!year.isEmpty()) {
    		try {
    			pubYear = Integer.parseInt(year);
    			if (pubYear < -1) {
            		pubYear = -1;
    			}
    		} catch (NumberFormatException e) {
    		}
    	}
    	return pubYear;
    }


    
	/**
	 * Chooses a format by counting pieces: the new splitter cuts only after "yyyy); ", the old one
	 * after any digits followed by "; ". E.g. "A (2001); B (2002); C" gives 3 new pieces against 1
	 * old, so the new parser runs; a tie also goes to the new parser.
	 */
	public static ArrayList<Reference> parseReferences(String referencesString)
    {
		if (referencesString.isEmpty()) {
			return new ArrayList<>();
		}

        if (NEW_SPLIT_PATTERN_REFERENCES.split(referencesString).length >=
                OLD_SPLIT_PATTERN_REFERENCES.split(referencesString).length) {
            return parseReferencesNewFormat(referencesString);
        } else {
            return parseReferencesOldFormat(referencesString);
        }
    }

    

    /**
     * Returns null for empty input and the name unchanged when it has no comma; otherwise "Last,
     * Initials". E.g. "Doe, John Paul Jr" gives "Doe, JP".
     */
    public static String reduceFirstNamesToInitials(String authorName)
    {
    	String cleanedLastName = null;
    	String cleanedFirstNames = null;
    	
    	if (authorName.isEmpty()) {
    		return null;
    		
    	} else if (!CLEAN_PATTERN_FIRST_NAMES.isMatch(authorName)) {
    		return authorName;
    		
    	} else {
			// Both replaces run on the original name, so a comma inside the first names cannot
			// occur: the greedy split already put everything up to the last comma into the last
			// name.
			cleanedLastName = CLEAN_PATTERN_LAST_NAME.replace(authorName);
			cleanedFirstNames = CLEAN_PATTERN_FIRST_NAMES.replace(authorName);
            for (int i = 0; i < CLEAN_PATTERN_INITIALS.length; i++) {
	    		cleanedFirstNames = CLEAN_PATTERN_INITIALS[i].replace(cleanedFirstNames);
            }
    		return cleanedLastName + ", " + cleanedFirstNames;
    	}	
    }
    

    
    /**
     * Builds a key such as "doej_2001_12_45" from first author, year and volume plus begin page,
     * or from a three-character source prefix. Returns null when the author or year is null, when
     * the author reduces to no letters, or when no accepted field combination is present.
     */
    public static String makeMatchKey(String firstAuthor, String year,
				String source, String volume, String beginPage, String artNo)
    {
    	if (firstAuthor == null || year == null) {
    		return null;
    	}

		// Splits on ", " or on a space not preceded by a comma that comes before an initial, so
		// "Doe, J.A." and "Doe J.A." both split into "Doe" and "J.A.".
		String[] splittedFirstAuthor = firstAuthor.split("([,]\\s)|((?<=[^,]))([ ])(?=[A-Za-z][.])");
		String author;

		if (splittedFirstAuthor.length > 1) {
			StringBuilder authorBuilder = new StringBuilder();

			// All pieces except the last are joined without separators, then only the first
			// character of the last piece is added; both examples above give "DoeJ", which becomes
			// "doej" after the next cleanup.
			for (int j = 0; j < splittedFirstAuthor.length-1; j++) {
				authorBuilder.append(splittedFirstAuthor[j]);
			}

			authorBuilder.append(splittedFirstAuthor[splittedFirstAuthor.length-1].substring(0, 1));
			author = authorBuilder.toString();

		} else {
			author = firstAuthor;
		}

		// Only lowercase ASCII letters survive; a name made only of other characters gives an
		// empty string and a null key.
		author = author.toLowerCase().replaceAll("[^a-z]", "");

		if (author.isEmpty()) {
			return null;
		}

		if (source != null) {
			// Source is reduced to at most its first three letters or digits, e.g. "J. Appl.
			// Phys." gives "jap", so abbreviations of one title share a key.
			source = source.replaceAll("\\s+", "");
			source = source.toLowerCase().replaceAll("[^a-z0-9]", "");

			if (source.length() > 3) {
				source = source.substring(0, 3);
			}
		}

		if (volume != null) {
			volume = volume.toLowerCase().replaceAll("\\s+", "");
		}

		if (beginPage != null) {
			beginPage = beginPage.toLowerCase().replaceAll("\\s+", "");
		}

		if (artNo != null) {
			artNo = artNo.toLowerCase().replaceAll("\\s+", "");
		}

		StringBuilder matchKeyBuilder = new StringBuilder(author);
		matchKeyBuilder.append("_"+year);

		// Branches are tried in order: volume with begin page, volume with article number, source
		// without volume plus an optional begin page. A volume with neither page nor article
		// number gives null. Both reference parsers here pass null for artNo, so the second branch
		// is never taken from them.
		if (volume != null && beginPage != null) {
			matchKeyBuilder.append("_"+volume);
			matchKeyBuilder.append("_"+beginPage);
		} else if (volume != null && artNo != null) {
			matchKeyBuilder.append("_"+volume);
			matchKeyBuilder.append("_"+artNo);
		} else if (source != null && volume == null) {
			matchKeyBuilder.append("_"+source);
			if (beginPage != null) {
				matchKeyBuilder.append("_"+beginPage);
			}
		} else {
			return null;
		}
		return matchKeyBuilder.toString();
    }

    
    
    private static ArrayList<Reference> parseReferencesOldFormat(String referencesString)
    {
    	if (referencesString.isEmpty()) {
    		return new ArrayList<>();
    	}

    	// NFD splits accented letters into base letter plus combining mark, and the replaceAll
    	// removes the marks, so "é" becomes "e" before any pattern runs.
    	referencesString = Normalizer.normalize(referencesString, Normalizer.Form.NFD);
    	referencesString = referencesString.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");

    	String[] splittedReferencesString = SPLIT_PATTERN_REFERENCES.split(referencesString);
    	ArrayList<Reference> scopusReferences = new ArrayList<>();

    	for (int i = 0; i < splittedReferencesString.length; i++) {
    		String referenceString = splittedReferencesString[i];
    		String year = null;
    		String authorsString = null;
    		String sourceString = null;

    		if (SPLIT_PATTERN_REFERENCE_YEAR1.isMatch(referenceString)) { // year in parentheses followed by whitespace
    			// The year is taken only in this branch; in the YEAR2, YEAR3 and YEAR4 branches
    			// year stays null, so makeMatchKey returns null and the key falls back to the DOI
    			// or the raw string.
    			year = CLEAN_PATTERN_REFERENCE_YEAR.replace(referenceString);

    			String[] splittedReferenceString2 = SPLIT_PATTERN_REFERENCE_YEAR1.split(referenceString);

    			// Two pieces means a single year: authors and title before it, source after. If
    			// the author part contains digits, or does not end in ".,", it is cleaned with
    			// AUTHORS1 and kept only when it passes the single-author check; otherwise it is
    			// taken unchanged.
    			if (splittedReferenceString2.length == 2){
    				if (ENDS_WITH_PATTERN_DOT_AND_COMMA.isMatch(splittedReferenceString2[0])) {
    					
    					if (CONTAINS_PATTERN_NUMERIC.isMatch(splittedReferenceString2[0])) {

                            String cleanedAuthorsString = CLEAN_PATTERN_REFERENCE_AUTHORS1.replace(splittedReferenceString2[0]);
    
                            if (CONTAINS_PATTERN_REFERENCE_AUTHOR_INITIAL.isMatch(cleanedAuthorsString)) {
                                authorsString = cleanedAuthorsString;
    						}
    						sourceString = splittedReferenceString2[1];

    					} else {				
        					authorsString = splittedReferenceString2[0];
        					sourceString = splittedReferenceString2[1];				    					
    					}  				

    				} else {
                        String cleanedAuthorsString = CLEAN_PATTERN_REFERENCE_AUTHORS1.replace(splittedReferenceString2[0]);
    		
                        if (CONTAINS_PATTERN_REFERENCE_AUTHOR_INITIAL.isMatch(cleanedAuthorsString)) {
                            authorsString = cleanedAuthorsString;
    					}
						sourceString = splittedReferenceString2[1];
    				}

    			} else if (splittedReferenceString2.length == 3){				
    				if (!CONTAINS_PATTERN_DOT_AND_COMMA.isMatch(splittedReferenceString2[1]) 
                            && CLEAN_PATTERN_REFERENCE_AUTHORS_AND_TITLE.isMatch(referenceString)) {
                        String authorsAndTitleString = CLEAN_PATTERN_REFERENCE_AUTHORS_AND_TITLE.replace(referenceString);
                        authorsString = CLEAN_PATTERN_REFERENCE_AUTHORS1.replace(authorsAndTitleString);
                        sourceString = CLEAN_PATTERN_REFERENCE_SOURCE1.replace(referenceString);
    				}  				    			
    			}

    		} else if (SPLIT_PATTERN_REFERENCE_YEAR2.isMatch(referenceString)) { // year in parentheses followed by a comma
    			
    			if (CLEAN_PATTERN_REFERENCE_AUTHORS1.isMatch(referenceString)) {
    		    	authorsString = CLEAN_PATTERN_REFERENCE_AUTHORS1.replace(referenceString);
	    		} 	    
    			    		
	    	} else if (SPLIT_PATTERN_REFERENCE_YEAR3.isMatch(referenceString)) {
	    		// year in parentheses followed by a period: nothing is extracted
    			
    		} else if (SPLIT_PATTERN_REFERENCE_YEAR4.isMatch(referenceString)) { // reference starting with a year
    			sourceString = CLEAN_PATTERN_REFERENCE_SOURCE2.replace(referenceString);
    				
    		} else if (CLEAN_PATTERN_REFERENCE_AUTHORS1.isMatch(referenceString)) { // authors only
    			authorsString = CLEAN_PATTERN_REFERENCE_AUTHORS1.replace(referenceString);
    		}
    		
    		ArrayList<String> authors = new ArrayList<>();
    		
    		// A trailing comma is trimmed before splitting so the last author does not keep it,
    		// and every piece gets the spaces after its initials removed.
    		if (authorsString != null) {
				String cleanedAuthorsString = CLEAN_PATTERN_REFERENCE_AUTHORS2.replace(authorsString);
				String[] splittedAuthorsString = SPLIT_PATTERN_REFERENCE_AUTHORS.split(cleanedAuthorsString);


				for (int j = 0; j < splittedAuthorsString.length; j++) {

					if (CLEAN_PATTERN_REFERENCE_AUTHOR.isMatch(splittedAuthorsString[j])) {
						splittedAuthorsString[j] = CLEAN_PATTERN_REFERENCE_AUTHOR.replace(splittedAuthorsString[j]);
					}
				}
				authors = new ArrayList<>(Arrays.asList(splittedAuthorsString));
			}
    			
    		String source = null;
    		String volume = null;
    		String beginPage = null;
    			
	    	// The source patterns are tried from most to least specific and the first match wins;
	    	// moving the loose form 10 earlier would mask all forms after it.
	    	if (sourceString != null) {
	    		
	    		if (CLEAN_PATTERN_REFERENCE_SOURCE_STRING_0_SOURCE.isMatch(sourceString)) {
	    			source = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_0_SOURCE.replace(sourceString);
	    			
	    		} else if (CLEAN_PATTERN_REFERENCE_SOURCE_STRING_1_SOURCE.isMatch(sourceString)) {	    				
	    			// Tracing the example above form 1 gives source ", Arctic, Antarctic, and
	    			// Alpine Research", volume "21" and begin page "321"; the leading ", "
	    			// disappears later in makeMatchKey.
	    			source = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_1_SOURCE.replace(sourceString);
	    			volume = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_1_VOLUME.replace(sourceString);	   
	    			beginPage = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_1_BEGIN_PAGE.replace(sourceString);
	    			
	    			// A volume without digits that is not all capitals, such as "Suppl", is moved
	    			// back into the source with its issue as "source, Suppl (2)", and volume
	    			// becomes null. An all-capital volume such as "A" stays a volume.
	    			if (CONTAINS_PATTERN_ONLY_NON_NUMERIC.isMatch(volume)
    					&& !CONTAINS_PATTERN_ONLY_UPPER_CASE.isMatch(volume)) {		    				
	    				String issue = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_1_ISSUE.replace(sourceString);	
				    	source += ", " + volume + " (" + issue + ")";
				    	volume = null;
				    	issue = null;
	    			}	
	    			
	    		} else if (CLEAN_PATTERN_REFERENCE_SOURCE_STRING_2_SOURCE.isMatch(sourceString)) {	    				
	    			source = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_2_SOURCE.replace(sourceString);
	    			volume = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_2_VOLUME.replace(sourceString);	   
	    			beginPage = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_2_BEGIN_PAGE.replace(sourceString);
	    			
	    			// In form 2 any volume without digits joins the source, with no all-capitals
	    			// exception.
	    			if (CONTAINS_PATTERN_ONLY_NON_NUMERIC.isMatch(volume)) {
				    	source += ", " + volume;
				    	volume = null;
	    			}	
	    		
	    		} else if (CLEAN_PATTERN_REFERENCE_SOURCE_STRING_3_SOURCE.isMatch(sourceString)) {	    				
	    			source = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_3_SOURCE.replace(sourceString);
	    			volume = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_3_VOLUME.replace(sourceString);	   
	    			beginPage = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_3_BEGIN_PAGE.replace(sourceString);

				} else if (CLEAN_PATTERN_REFERENCE_SOURCE_STRING_4_SOURCE.isMatch(sourceString)) {
			    	source = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_4_SOURCE.replace(sourceString);

				} else if (CLEAN_PATTERN_REFERENCE_SOURCE_STRING_5_SOURCE.isMatch(sourceString)) {
					source = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_5_SOURCE.replace(sourceString);

				} else if (CLEAN_PATTERN_REFERENCE_SOURCE_STRING_7_SOURCE.isMatch(sourceString)) {
					source = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_7_SOURCE.replace(sourceString);
					volume = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_7_VOLUME.replace(sourceString);
					beginPage = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_7_BEGIN_PAGE.replace(sourceString);

				} else if (CLEAN_PATTERN_REFERENCE_SOURCE_STRING_8_SOURCE.isMatch(sourceString)) {
					source = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_8_SOURCE.replace(sourceString);
					volume = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_8_VOLUME.replace(sourceString);
					beginPage = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_8_BEGIN_PAGE.replace(sourceString);

				} else if (CLEAN_PATTERN_REFERENCE_SOURCE_STRING_9_SOURCE.isMatch(sourceString)) {
					source = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_9_SOURCE.replace(sourceString);

				} else if (CLEAN_PATTERN_REFERENCE_SOURCE_STRING_10_SOURCE.isMatch(sourceString)) {
					source = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_10_SOURCE.replace(sourceString);

    			} else {
    				source = sourceString;
    			}
    		}

    		String doi = null;
    		String url = null;

			// A DOI is looked for first; a URL is recorded only when no DOI was found.
			if (CLEAN_PATTERN_REFERENCE_DOI.isMatch(referenceString)) {
	    		doi = CLEAN_PATTERN_REFERENCE_DOI.replace(referenceString);
	    		doi = doi.toLowerCase().trim();

			} else if (CLEAN_PATTERN_REFERENCE_URL.isMatch(referenceString)) {
	    		url = CLEAN_PATTERN_REFERENCE_URL.replace(referenceString);

			}

			// Pieces of 25 characters or fewer, such as leftovers of the split, produce no
			// Reference at all.
			if (referenceString.length() > 25) {
				String firstAuthor = !authors.isEmpty() ?  authors.get(0) : null;
				String matchKey = makeMatchKey(firstAuthor, year, source, volume, beginPage, null);

				// The key falls back from the structured key to the DOI and then to the
				// lowercased, trimmed reference text, so every stored reference has a non-null
				// key.
				if (matchKey == null) {
					matchKey = doi;
				}

				if (matchKey == null) {
					matchKey = referenceString.toLowerCase().trim();
				}

				Reference scopusReference = new Reference();

				scopusReference.referenceString = referenceString;
				scopusReference.authors = authors;
				scopusReference.source = source;
				scopusReference.year = year;
				scopusReference.volume = volume;
				scopusReference.page = beginPage;
				scopusReference.url = url;
				scopusReference.doi = doi;
				scopusReference.matchKey = matchKey;
				scopusReferences.add(scopusReference);
    		}
    	}
    	return scopusReferences;
    }


    private static ArrayList<Reference> parseReferencesNewFormat(String referencesString)
    {
        if (referencesString.isEmpty()) {
            return new ArrayList<>();
        }

        referencesString = Normalizer.normalize(referencesString, Normalizer.Form.NFD);
        referencesString = referencesString.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");

        // This uses the same separators as the old format; the new-format splitter served only to
        // choose this path.
        String[] splittedReferencesString = SPLIT_PATTERN_REFERENCES.split(referencesString);
        ArrayList<Reference> scopusReferences = new ArrayList<>();

        for (int i = 0; i < splittedReferencesString.length; i++) {
            String referenceString = splittedReferencesString[i];
            String authorsString = null;
            String titleSourceString = null;
            String volumeString = null;
            String issueString = null;
            String pagesString = null;
            String yearString = null;

            // The layouts are tried from richest to poorest and the first full match wins. find()
            // on an anchored pattern that already matched succeeds, so the groups can be read. If
            // no layout matches, every field stays null and the key falls back to the DOI or the
            // text.
            if (referenceString.matches(NEW_REGEX_PATTERN_REFERENCE1.pattern())) {
                java.util.regex.Matcher matcher = NEW_REGEX_PATTERN_REFERENCE1.matcher(referenceString);

                if(matcher.find()) {
                    authorsString = matcher.group(1);
                    titleSourceString = matcher.group(2);
                    volumeString = matcher.group(3);
                    issueString = matcher.group(4);
                    pagesString = matcher.group(5);
                    yearString = matcher.group(6);
                }

            } else if (referenceString.matches(NEW_REGEX_PATTERN_REFERENCE2.pattern())) {
                java.util.regex.Matcher matcher = NEW_REGEX_PATTERN_REFERENCE2.matcher(referenceString);

                if(matcher.find()) {
                    authorsString = matcher.group(1);
                    titleSourceString = matcher.group(2);
                    volumeString = matcher.group(3);
                    pagesString = matcher.group(4);
                    yearString = matcher.group(5);
                }

            } else if (referenceString.matches(NEW_REGEX_PATTERN_REFERENCE3.pattern())) {
                java.util.regex.Matcher matcher = NEW_REGEX_PATTERN_REFERENCE3.matcher(referenceString);

                if(matcher.find()) {
                    authorsString = matcher.group(1);
                    titleSourceString = matcher.group(2);
                    pagesString = matcher.group(3);
                    yearString = matcher.group(4);
                }
            } else if (referenceString.matches(NEW_REGEX_PATTERN_REFERENCE4.pattern())) {
                java.util.regex.Matcher matcher = NEW_REGEX_PATTERN_REFERENCE4.matcher(referenceString);

                if(matcher.find()) {
                    authorsString = matcher.group(1);
                    titleSourceString = matcher.group(2);
                    volumeString = matcher.group(3);
                    issueString = matcher.group(4);
                    yearString = matcher.group(5);
                }
            } else if (referenceString.matches(NEW_REGEX_PATTERN_REFERENCE5.pattern())) {
                java.util.regex.Matcher matcher = NEW_REGEX_PATTERN_REFERENCE5.matcher(referenceString);

                if(matcher.find()) {
                    authorsString = matcher.group(1);
                    titleSourceString = matcher.group(2);
                    volumeString = matcher.group(3);
                    yearString = matcher.group(4);
                }
            } else if (referenceString.matches(NEW_REGEX_PATTERN_REFERENCE6.pattern())) {
                java.util.regex.Matcher matcher = NEW_REGEX_PATTERN_REFERENCE6.matcher(referenceString);

                if(matcher.find()) {
                    authorsString = matcher.group(1);
                    yearString = matcher.group(2);
                }
            } else if (referenceString.matches(NEW_REGEX_PATTERN_REFERENCE7.pattern())) {
                java.util.regex.Matcher matcher = NEW_REGEX_PATTERN_REFERENCE7.matcher(referenceString);

                if(matcher.find()) {
                    authorsString = matcher.group(1);
                    titleSourceString = matcher.group(2);
                    yearString = matcher.group(3);
                }
            } else if (referenceString.matches(NEW_REGEX_PATTERN_REFERENCE8.pattern())) {
                java.util.regex.Matcher matcher = NEW_REGEX_PATTERN_REFERENCE8.matcher(referenceString);

                if(matcher.find()) {
                    authorsString = matcher.group(1);
                    titleSourceString = matcher.group(2);
                    volumeString = matcher.group(3);
                    issueString = matcher.group(4);
                    pagesString = matcher.group(5);
                }
            } else if (referenceString.matches(NEW_REGEX_PATTERN_REFERENCE9.pattern())) {
                java.util.regex.Matcher matcher = NEW_REGEX_PATTERN_REFERENCE9.matcher(referenceString);

                if(matcher.find()) {
                    authorsString = matcher.group(1);
                    titleSourceString = matcher.group(2);
                    volumeString = matcher.group(3);
                    pagesString = matcher.group(4);
                }
            } else if (referenceString.matches(NEW_REGEX_PATTERN_REFERENCE10.pattern())) {
                java.util.regex.Matcher matcher = NEW_REGEX_PATTERN_REFERENCE10.matcher(referenceString);

                if(matcher.find()) {
                    authorsString = matcher.group(1);
                    titleSourceString = matcher.group(2);
                    pagesString = matcher.group(3);
                }
            }

            ArrayList<String> authors = new ArrayList<>();

            // Authors are split on every ", " and "et al." entries, in any letter case, are
            // dropped. E.g. "Doe J., Roe A., et al." gives ["Doe J.", "Roe A."].
            if (authorsString != null) {
                String regex = ",\\s";
                java.util.regex.Pattern pattern = Pattern.compile(regex);
                String[] splittedAuthorsString = pattern.split(authorsString);

                for (int j = 0; j < splittedAuthorsString.length; j++) {

                    if (!splittedAuthorsString[j].equalsIgnoreCase("et al.")) {
                        authors.add(splittedAuthorsString[j]);
                    }
                }
            }

            String title = null;
            String source = null;

            if (titleSourceString != null) {
                String[] splittedTitleSourceString = NEW_SPLIT_PATTERN_REFERENCE_TITLE_SOURCE_STRING1.split(titleSourceString);

                // One piece becomes the source with no title; two pieces are title and source.
                // With more, the capital-letter split is tried, then the three regex fallbacks in
                // order; if none matches, title and source stay null.
                if (splittedTitleSourceString.length == 1) {
                    source = splittedTitleSourceString[0];

                } else if (splittedTitleSourceString.length == 2) {
                    title = splittedTitleSourceString[0];
                    source = splittedTitleSourceString[1];

                } else {
                    String[] splittedTitleAndSource2 =
                            NEW_SPLIT_PATTERN_REFERENCE_TITLE_SOURCE_STRING2.split(titleSourceString);

                    if (splittedTitleAndSource2.length == 2) {
                        title = splittedTitleAndSource2[0];
                        source = splittedTitleAndSource2[1];

                    } else {
                        java.util.regex.Matcher matcher1 = NEW_REGEX_PATTERN_REFERENCE_TITLE_SOURCE_STRING1.
                                matcher(titleSourceString);
                        java.util.regex.Matcher matcher2 = NEW_REGEX_PATTERN_REFERENCE_TITLE_SOURCE_STRING2.
                                matcher(titleSourceString);
                        java.util.regex.Matcher matcher3 = NEW_REGEX_PATTERN_REFERENCE_TITLE_SOURCE_STRING3.
                                matcher(titleSourceString);

                        if (matcher1.find()) {
                            title = matcher1.group(1);
                            source = matcher1.group(2);

                        } else if (matcher2.find()) {
                            title = matcher2.group(1);
                            source = matcher2.group(2);

                        } else if (matcher3.find()) {
                            title = matcher3.group(1);
                            source = matcher3.group(2);

                        }
                    }
                }
            }
            String year = yearString;
            String volume = volumeString;
            String issue = issueString;
            String beginPage = null;

            // Only a full "start-end" range gives a begin page, e.g. "45-67" gives "45".
            if (pagesString != null && pagesString.matches(
                    NEW_REGEX_PATTERN_REFERENCE_PAGES_STRING.pattern())) {
                java.util.regex.Matcher matcher =
                        NEW_REGEX_PATTERN_REFERENCE_PAGES_STRING.matcher(pagesString);

                if(matcher.find()) {
                    beginPage = matcher.group(1);
                }

            }

            // Without a page range, the issue number becomes the begin page used in the match key,
            // e.g. layout 4 "..., 12, 3, (2001)" gives volume "12" and page "3".
            if (beginPage == null) {
                beginPage = issue;
            }

            String doi = null;
            String url = null;

            if (CLEAN_PATTERN_REFERENCE_DOI.isMatch(referenceString)) {
                doi = CLEAN_PATTERN_REFERENCE_DOI.replace(referenceString);
                doi = doi.toLowerCase().trim();

            } else if (CLEAN_PATTERN_REFERENCE_URL.isMatch(referenceString)) {
                url = CLEAN_PATTERN_REFERENCE_URL.replace(referenceString);

            }

            // Same rules as the old format: the length filter, the DOI-before-URL order and the
            // three-step key fallback.
            if (referenceString.length() > 25) {
                String firstAuthor = !authors.isEmpty() ?  authors.get(0) : null;
                String matchKey = makeMatchKey(firstAuthor, year, source, volume, beginPage, null);

                if (matchKey == null) {
                    matchKey = doi;
                }

                if (matchKey == null) {
                    matchKey = referenceString.toLowerCase().trim();
                }

                Reference scopusReference = new Reference();

                scopusReference.referenceString = referenceString;
                scopusReference.authors = authors;
                scopusReference.source = source;
                scopusReference.year = year;
                scopusReference.volume = volume;
                scopusReference.page = beginPage;
                scopusReference.url = url;
                scopusReference.doi = doi;
                scopusReference.matchKey = matchKey;
                scopusReferences.add(scopusReference);
            }
        }
        return scopusReferences;
    }

}
