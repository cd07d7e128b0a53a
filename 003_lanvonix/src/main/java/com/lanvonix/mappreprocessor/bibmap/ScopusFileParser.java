/*
 * Turns rows of a delimited bibliographic export into typed values. detectDelimiter picks the
 * separator from a sample line, parseDelimitedLine splits a row into field strings while honouring
 * double quotes, and each parse method turns one raw field into a value, mostly mapping an empty
 * field to null, an empty list, 0 or -1. parseReferences does the heavy work: it strips
 * diacritics, cuts the combined reference field into single references, separates authors from
 * source by the position of a parenthesised year, splits the source into title, volume and first
 * page, picks up a DOI or URL, and asks makeMatchKey for a comparison key. Everything is static
 * and the only shared data are the final pattern constants, so calls need no order. Except
 * parseDelimitedLine, the parse methods call isEmpty on their argument and so need a non-null
 * string.
 */
package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.PatternMatcher;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds no instance state. parseAbstract reads CLEAN_PATTERN_ABSTRACT, which is not declared here
 * and is not imported, so it comes from the superclass.
 */
public class ScopusFileParser extends BibliographicFileParser
{
    /**
     * Order matters: detectDelimiter returns the first of these that occurs in the line, so a line
     * holding both commas and tabs is treated as comma-separated, and the comma is also the
     * fallback.
     */
    public static final char[] DELIMITERS = {
            ',',		// comma separated file
            ';',		// semicolon separated file
            '\t'		// tab separated file
    };

    /**
     * These four tests are used by parseReferences: the first two judge whether an extracted
     * volume is really a volume, and the next two judge the text before a year marker.
     */
    public static final PatternMatcher CONTAINS_PATTERN_ONLY_UPPER_CASE =
            new PatternMatcher("^[A-Z]+$");
    public static final PatternMatcher CONTAINS_PATTERN_ONLY_NON_NUMERIC =
            new PatternMatcher("^[^0-9]+$");
    public static final PatternMatcher CONTAINS_PATTERN_NUMERIC =
            new PatternMatcher("[0-9]");
    public static final PatternMatcher CONTAINS_PATTERN_DOT_AND_COMMA =
            new PatternMatcher("[.][,]");
    /**
     * Marks an author list that ends in a period followed by a comma, such as "Smith, J.,".
     */
    public static final PatternMatcher ENDS_WITH_PATTERN_DOT_AND_COMMA =
            new PatternMatcher("^(.*)([.][,])$");

    /**
     * Splits only on a semicolon that is followed by whitespace; a bare "a;b" stays one keyword.
     */
    public static final PatternMatcher SPLIT_PATTERN_AUTHOR_KEYWORDS =
            new PatternMatcher(";\\s+");
    /**
     * The lookbehind keeps the period with the preceding author and consumes only the comma and
     * spaces, so "Smith J., Doe A." yields "Smith J." and "Doe A.".
     */
    public static final PatternMatcher SPLIT_PATTERN_AUTHORS =
            new PatternMatcher("(?<=[.])([,]\\s+)");
    public static final PatternMatcher SPLIT_PATTERN_AFFILIATIONS =
            new PatternMatcher("([;]\\s+)");
    /**
     * The last comma-separated piece of one affiliation is taken as its country candidate.
     */
    public static final PatternMatcher SPLIT_PATTERN_AFFILIATIONS_COUNTRY =
            new PatternMatcher(",\\s*");
    /**
     * The eight country patterns run in this order in parseAffiliationsCountries: 1 drops a
     * trailing period, 2 and 3 reduce text containing either named country to the name as written,
     * 4 keeps only the text after the last of three or more whitespace gaps, and 5 to 8 map a
     * two-letter code with a five or nine digit number, text ending in five digits, or a bare
     * two-letter code to "United States".
     */
    public static final PatternMatcher CLEAN_PATTERN_AFFILIATIONS_COUNTRY1 =
            new PatternMatcher("^(.*)([.])$", "$1");
    public static final PatternMatcher CLEAN_PATTERN_AFFILIATIONS_COUNTRY2 =
            new PatternMatcher("(.*)([Cc][Hh][Ii][Nn][Aa])(.*)", "$2");
    public static final PatternMatcher CLEAN_PATTERN_AFFILIATIONS_COUNTRY3 =
            new PatternMatcher("(.*)([Cc][Aa][Nn][Aa][Dd][Aa])(.*)", "$2");
    /**
     * Running before 5 to 8 matters: "New York NY 10027" is first cut to "10027", which then
     * matches pattern 7 and becomes "United States".
     */
    public static final PatternMatcher CLEAN_PATTERN_AFFILIATIONS_COUNTRY4 =
            new PatternMatcher("(.*?)(\\s+)(.+)(\\s+)(.+)(\\s+)(.*)", "$7");
    public static final PatternMatcher CLEAN_PATTERN_AFFILIATIONS_COUNTRY5 =
            new PatternMatcher("^[A-Za-z][A-Za-z]\\s[0-9][0-9][0-9][0-9][0-9][-][0-9][0-9][0-9][0-9]$", "United States");
    public static final PatternMatcher CLEAN_PATTERN_AFFILIATIONS_COUNTRY6 =
            new PatternMatcher("^[A-Za-z][A-Za-z]\\s[0-9][0-9][0-9][0-9][0-9]$", "United States");
    public static final PatternMatcher CLEAN_PATTERN_AFFILIATIONS_COUNTRY7 =
            new PatternMatcher("^[^0-9]*[0-9][0-9][0-9][0-9][0-9]$", "United States");
    public static final PatternMatcher CLEAN_PATTERN_AFFILIATIONS_COUNTRY8 =
            new PatternMatcher("^[A-Za-z][A-Za-z]$", "United States");

    public static final PatternMatcher SPLIT_PATTERN_INDEX_KEYWORDS =
            new PatternMatcher(";\\s+");

    /**
     * Accepts an author string only if it has no digits, parentheses, brackets, colons or quotes
     * and contains an initial after a comma, such as "Smith, J." or "Smith, Jr.".
     */
    public static final PatternMatcher CONTAINS_PATTERN_REFERENCE_AUTHOR_INITIAL =
            new PatternMatcher("^([^0-9()\\[\\]:\"]+)([,]\\s[A-Za-z][rh]?[.])([^0-9()\\[\\]:\"]*)$");
    /**
     * Separators are "; ", the markers " (unpublished)", " (private communication)" and " (to be
     * published)" with any trailing semicolons, and zero-width points before an author-like "Name,
     * X." that directly follows a URL, a ")" closing a year, "note", " print", " from" or a ", p.
     * 12-34" page range. Zero-width splits consume nothing, so both neighbouring references keep
     * all their text.
     */
    public static final PatternMatcher SPLIT_PATTERN_REFERENCES =
            new PatternMatcher("(;\\s+)|(\\s[(][u][n][p][u][b][l][i][s][h][e][d][)][;]*)|(\\s[(][p][r][i][v][a][t][e][ ][c][o][m][m][u][n][i][c][a][t][i][o][n][)][;]*)|" +
                    "(\\s[(][t][o][ ][b][e][ ][p][u][b][l][i][s][h][e][d][)][;]*)|(((?<=[hH][tT][tT][pP][:][/][/].{1,200}[a-z0-9/)])(?=[A-Z][A-Za-z[-]]+[,][ ][A-Z][.])))|" +
                    "((?<=[1-2][0-9][0-9][0-9][)])(?=[A-Z][A-Za-z[-]]+[,][ ][A-Z][.]))|((?<=note)(?=[A-Z][A-Za-z[-]]+[,][ ][A-Z][.]))|" +
                    "((?<=\\sprint)(?=[A-Z][A-Za-z[-]]+[,][ ][A-Z][.]))|((?<=\\sfrom)(?=[A-Z][A-Za-z[-]]+[,][ ][A-Z][.]))|" +
                    "((?<=[,]\\s[pP]{1,2}[.]\\s[0-9[-]]{1,10})(?=[A-Z][A-Za-z[-]\\s]+[,][ ][A-Z][.]))");
    /**
     * The four year forms are tested in this order by parseReferences: " (2001) ", " (2001), ", "
     * (2001). " and a year at the very start.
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
     * Matches a reference with two parenthesised years, each followed by a letter, as when a title
     * itself contains a year; groups 1 to 3 give authors, first year and title, and group 5 gives
     * what follows the second year.
     */
    public static final String REGEX_STRING_REFERENCE_YEAR_IN_PAPER_TITLE =
            "(.*)(\\s*[(][1-2][0-9][0-9][0-9][)]\\s*)([A-Za-z].*)(\\s*[(][1-2][0-9][0-9][0-9][)]\\s*)([A-Za-z].*)";
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_AUTHORS_AND_TITLE =
            new PatternMatcher(REGEX_STRING_REFERENCE_YEAR_IN_PAPER_TITLE, "$1$2$3");
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE1 =
            new PatternMatcher(REGEX_STRING_REFERENCE_YEAR_IN_PAPER_TITLE, "$5");
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE2 =
            new PatternMatcher("^([(][1-2][0-9][0-9][0-9][)]\\s+)(.*)$", "$2");
    /**
     * Splits after an initial such as "J." or "Ch." that is preceded by a period, space or hyphen,
     * consuming ", " or ". " and an optional "& ", so "Smith, J., Doe, A." gives "Smith, J." and
     * "Doe, A.".
     */
    public static final PatternMatcher SPLIT_PATTERN_REFERENCE_AUTHORS =
            new PatternMatcher("(?<=[.\\s\\-][A-Za-z][HhDdUuAaJj]{0,1}[.])([,.]\\s)(&\\s)?");
    /**
     * Group 3 is the four digits, so "Smith, J., (2001) Title" gives "2001".
     */
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_YEAR =
            new PatternMatcher("^(.*)(\\s+[(])([1-2][0-9][0-9][0-9])([)]\\s+)(.*)$", "$3");
    /**
     * Skips an optional leading "http...," piece, then keeps the longest stretch without colons or
     * digits that ends in an initial followed by a comma, or by a space before "(".
     */
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_AUTHORS1 =
            new PatternMatcher("^([Hh][Tt][Tt][Pp][^\\s]*[,]\\s)?([^:0-9]*[.\\s\\-][A-Za-z][HhDdUuAaJj]{0,1}[.](([,])|(\\s(?=[(]))))(.*)$", "$2");
    /**
     * Drops one trailing comma or whitespace character, so the last author does not carry a
     * separator into the split.
     */
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_AUTHORS2 =
            new PatternMatcher("^(.*)([,\\s])$", "$1");
    /**
     * Removes the space after each initial, turning "Smith, J. A." into "Smith, J.A.".
     */
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_AUTHOR =
            new PatternMatcher("(\\b[A-Za-z][HhDdUuAaJj]{0,1}[.])(\\s)", "$1");
    /**
     * Extracts the DOI-shaped part: "10.", four digits, "/", then at least five of the allowed
     * characters.
     */
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_DOI =
            new PatternMatcher("^(.*)([1][0][.][0-9][0-9][0-9][0-9]/[0-9a-zA-z./[-]/%]{5,})(.*)$", "$2");
    /**
     * Extracts an http or https address followed by at least eight of the allowed characters,
     * spaces included.
     */
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_URL =
            new PatternMatcher("^(.*)([Hh][Tt][Tt][Pp][Ss]{0,1}[:][/][/][0-9a-zA-z./[-]/%?=&:\\s]{8,})(.*)$", "$2");
    /**
     * Pattern 0 catches an empty field written as ", , " and keeps only the text before it as the
     * source.
     */
    public static final String REGEX_STRING_REFERENCE_SOURCE_STRING_0 =
            "^(.*)([,]\\s+[,]\\s+)(.*)$";
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_0_SOURCE =
            new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_0, "$1");
    /**
     * For "Title, 12 (3), pp. 45-67" the groups give source "Title", volume "12", issue "3" and
     * begin page "45".
     */
    public static final String REGEX_STRING_REFERENCE_SOURCE_STRING_1 =
            "^(.*)([,]\\s)([A-Za-z0-9[-]\\s]+)(\\s[(])([A-Za-z0-9[-]\\s[.]]+)([)][,]\\s[p]{1,2}[.]\\s)([A-Za-z0-9]+)(.*)$";
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_1_SOURCE =
            new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_1, "$1");
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_1_VOLUME =
            new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_1, "$3");
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_1_ISSUE =
            new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_1, "$5");
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_1_BEGIN_PAGE =
            new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_1, "$7");
    /**
     * The parentheses are optional here: "Title, 12, p. 45" and "Title, (12), pp. 45" both give
     * volume "12" and page "45".
     */
    public static final String REGEX_STRING_REFERENCE_SOURCE_STRING_2 =
            "^(.*)([,]\\s[(]?)([A-Za-z0-9[-]\\s[.]]+)([)]?[,]\\s[p]{1,2}[.]\\s)([A-Za-z0-9]+)(.*)$";
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_2_SOURCE =
            new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_2, "$1");
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_2_VOLUME =
            new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_2, "$3");
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_2_BEGIN_PAGE =
            new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_2, "$5");
    /**
     * Handles an explicit label: "Title, Vol. 12, pp. 45" gives volume "12" and page "45".
     */
    public static final String REGEX_STRING_REFERENCE_SOURCE_STRING_3 =
            "^(.*)([,]\\s[Vv][Oo][Ll][.]\\s)([A-Za-z0-9[-]\\s]+)([,]\\s[p]{1,2}[.]\\s)([A-Za-z0-9]+)(.*)$";
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_3_SOURCE =
            new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_3, "$1");
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_3_VOLUME =
            new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_3, "$3");
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_3_BEGIN_PAGE =
            new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_3, "$5");
    /**
     * Only a page is present, as in "Title, pp. 45"; just the title before it is kept.
     */
    public static final String REGEX_STRING_REFERENCE_SOURCE_STRING_4 =
            "^(.*)([,]\\s[p]{1,2}[.]\\s)([A-Za-z0-9]+)(.*)$";
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_4_SOURCE =
            new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_4, "$1");
    /**
     * A volume and a parenthesised part with no page, as in "Title, 12 (3)"; just the title is
     * kept.
     */
    public static final String REGEX_STRING_REFERENCE_SOURCE_STRING_5 =
            "^(.*)([,]\\s)([A-Za-z0-9[-]\\s]+)(\\s[(])([A-Za-z0-9[-]\\s]+)([)].*)$";
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_5_SOURCE =
            new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_5, "$1");
    /**
     * For "Title, 12. , 3(4), 45." the groups give source "Title", volume "12" and begin page
     * "45".
     */
    public static final String REGEX_STRING_REFERENCE_SOURCE_STRING_7 =
            "^(.*)([,]\\s)([A-Za-z0-9[-]\\s]+)([.]\\s[,]\\s)([0-9[(][)]]+)([,]\\s)([A-Za-z0-9]+)([.].*)$";
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_7_SOURCE =
            new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_7, "$1");
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_7_VOLUME =
            new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_7, "$3");
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_7_BEGIN_PAGE =
            new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_7, "$7");
    /**
     * For "Title, 12. , 45." the groups give source "Title", volume "12" and begin page "45".
     */
    public static final String REGEX_STRING_REFERENCE_SOURCE_STRING_8 =
            "^(.*)([,]\\s)([A-Za-z0-9[-]\\s]+)([.]\\s[,]\\s)([0-9]+)([.].*)$";
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_8_SOURCE =
            new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_8, "$1");
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_8_VOLUME =
            new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_8, "$3");
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_8_BEGIN_PAGE =
            new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_8, "$5");
    /**
     * For "Title, 12. , rest" only the title before the number is kept.
     */
    public static final String REGEX_STRING_REFERENCE_SOURCE_STRING_9 =
            "^(.*)([,]\\s)([0-9]+)([.]\\s[,]\\s)(.*)$";
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_9_SOURCE =
            new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_9, "$1");
    // For example: "BMC Public Health, 1471-2458, 13, 1"
    public static final String REGEX_STRING_REFERENCE_SOURCE_STRING_10 =
            "^(.*?)([,]\\s.*)$";
    /**
     * The lazy first group cuts at the first ", ", so only the text before the first comma becomes
     * the source.
     */
    public static final PatternMatcher CLEAN_PATTERN_REFERENCE_SOURCE_STRING_10_SOURCE =
            new PatternMatcher(REGEX_STRING_REFERENCE_SOURCE_STRING_10, "$1");

    /**
     * Scans the whole line, quoted text included. For "a;b,c" the comma is tried first and found,
     * so ',' is returned; a line with none of the three still yields ','. A null line throws
     * NullPointerException.
     */
    public static char detectDelimiter(String line)
    {
        int i;
        for (i = 0; i < DELIMITERS.length; i++)
        {
            if (line.indexOf(DELIMITERS[i]) >= 0)
            {
                return DELIMITERS[i];
            }
        }
        return DELIMITERS[0];
    }

    /**
     * Returns null for a null line and an empty list for a malformed one: an unterminated quote,
     * anything but spaces and the delimiter after a closing quote, or a quote inside an unquoted
     * field. Trace of ` "a ""b""" , c ,` with ',': the leading space is skipped, the quoted field
     * gives `a "b"`, the spaces and comma are passed, "c" is trimmed on the right, and the
     * trailing comma leaves an empty last field, giving [`a "b"`, "c", ""]. lineNumber is not
     * read.
     */
    public static ArrayList<String> parseDelimitedLine(String delimitedLine, char delimiter, int lineNumber)
    {
        if (delimitedLine == null)
        {
            return null;
        }

        ArrayList<String> parsedLine = new ArrayList<>();
        int i = 0;
        boolean finished = false;
        while (!finished)
        {
            // Leading spaces before every field are skipped, whether or not the field is quoted.
            while (i < delimitedLine.length() && delimitedLine.charAt(i) == ' ')
            {
                i++;
            }
            // Reaching the end here means the line ended right after a delimiter or was blank, so
            // one empty field is added; an empty line yields [""].
            if (i >= delimitedLine.length())
            {
                parsedLine.add("");
                finished = true;
            }
            else if (delimitedLine.charAt(i) == '"')
            {
                StringBuilder field = new StringBuilder();
                boolean quoteEnded = false;
                while (!quoteEnded)
                {
                    // Incrementing first steps past the opening quote, and later past the second
                    // quote of an escaped pair.
                    i++;
                    if (i >= delimitedLine.length())
                    {
                        // end of quoted field is not found
                        return new ArrayList<>();
                    }
                    else if (delimitedLine.charAt(i) == '"')
                    {
                        i++;
                        // A doubled quote inside a quoted field stands for one quote; i stays on
                        // the second quote and the next pass of the loop moves beyond it.
                        if (i < delimitedLine.length() && delimitedLine.charAt(i) == '"')
                        {
                            // double quote
                            field.append('"');
                        }
                        else
                        {
                            // i now points just past the closing quote.
                            quoteEnded = true;
                        }
                    }
                    else
                    {
                        field.append(delimitedLine.charAt(i));
                    }

                }
                parsedLine.add(field.toString());
                // Spaces between the closing quote and the delimiter are allowed and dropped.
                while (i < delimitedLine.length() && delimitedLine.charAt(i) == ' ')
                {
                    i++;
                }
                if (i >= delimitedLine.length())
                {
                    finished = true;
                }
                else if (delimitedLine.charAt(i) == delimiter)
                {
                    i++;
                }
                else
                {
                    // delimiter expected
                    return new ArrayList<>();
                }
            }
            else
            {
                int start = i;
                // Starting end one before start makes an empty field, such as a delimiter met at
                // once, give substring(i, i) = "".
                int end = i-1;
                while (i < delimitedLine.length() && (delimitedLine.charAt(i) != delimiter))
                {
                    if (delimitedLine.charAt(i) == '"')
                    {
                        // quotes not allowed in unquoted string
                        return new ArrayList<>();
                    }
                    if  (delimitedLine.charAt(i) != ' ')
                    {
                        // end only moves on non-space characters, so trailing spaces are trimmed
                        // while inner spaces stay.
                        end = i;
                    }
                    i++;
                }
                parsedLine.add(delimitedLine.substring(start, end+1));
                if (i >= delimitedLine.length())
                {
                    finished = true;
                }
                else
                {
                    i++;
                }
            }
        }
        return parsedLine;
    }

    public static String parseAbstract(String docAbstract, boolean removeCopyrightStatement)
    {
        // The placeholder text is compared ignoring case; both it and an empty field give null.
        if (docAbstract.isEmpty() || docAbstract.equalsIgnoreCase("[No abstract available]"))
        {
            return null;
        }
        else
        {
            if (removeCopyrightStatement)
            {
                boolean cleaned = false;
                // Only the first pattern in CLEAN_PATTERN_ABSTRACT that matches is applied; later
                // patterns are not tried once one has replaced the text.
                for (int i = 0; i < CLEAN_PATTERN_ABSTRACT.length && !cleaned; i++)
                {
                    if (CLEAN_PATTERN_ABSTRACT[i].isMatch(docAbstract))
                    {
                        docAbstract = CLEAN_PATTERN_ABSTRACT[i].replace(docAbstract);
                        cleaned = true;
                    }
                }
            }
            return docAbstract;
        }
    }

    public static ArrayList<String> parseAffiliationsOrganizations(String affiliations)
    {
        if (affiliations.isEmpty())
        {
            return new ArrayList<>();
        }
        else
        {
            // Affiliations are separated by a semicolon plus whitespace; each piece is kept whole,
            // commas included.
            String[] splittedAffiliations = SPLIT_PATTERN_AFFILIATIONS.split(affiliations);
            return new ArrayList<>(Arrays.asList(splittedAffiliations));
        }
    }

    public static ArrayList<String> parseAffiliationsCountries(String affiliations)
    {
        if (affiliations.isEmpty())
        {
            return new ArrayList<>();
        }
        else
        {
            // Each affiliation yields one country candidate, which is normalised and then added
            // only if not already present.
            String[] splittedAffifilation = SPLIT_PATTERN_AFFILIATIONS.split(affiliations);
            ArrayList<String> countries = new ArrayList<>();
            for (int i = 0; i < splittedAffifilation.length; i++)
            {
                String[] organization = SPLIT_PATTERN_AFFILIATIONS_COUNTRY.split(splittedAffifilation[i]);
                // The piece after the last comma is used; an affiliation with no comma is used
                // whole.
                String country = organization[organization.length-1];
                country = CLEAN_PATTERN_AFFILIATIONS_COUNTRY1.replace(country);
                country = CLEAN_PATTERN_AFFILIATIONS_COUNTRY2.replace(country);
                country = CLEAN_PATTERN_AFFILIATIONS_COUNTRY3.replace(country);
                country = CLEAN_PATTERN_AFFILIATIONS_COUNTRY4.replace(country);
                country = CLEAN_PATTERN_AFFILIATIONS_COUNTRY5.replace(country);
                country = CLEAN_PATTERN_AFFILIATIONS_COUNTRY6.replace(country);
                country = CLEAN_PATTERN_AFFILIATIONS_COUNTRY7.replace(country);
                country = CLEAN_PATTERN_AFFILIATIONS_COUNTRY8.replace(country);
                // contains compares with equals, so different spellings survive as separate
                // entries: "China" and "CHINA" are both kept because pattern 2 keeps the name as
                // written. First-seen order is kept.
                if (!countries.contains(country))
                {
                    countries.add(country);
                }
            }
            return countries;
        }
    }

    /**
     * Maps an empty field to null and returns any other value unchanged; parseEID, parseIssue,
     * parsePageStart, parsePageEnd, parseSourceTitle, parseTitle and parseVolume do the same for
     * their fields.
     */
    public static String parseArtNo(String artNo)
    {
        if (artNo.isEmpty())
        {
            return null;
        }
        else
        {
            return artNo;
        }
    }

    public static ArrayList<String> parseAuthorKeywords(String authorKeywords)
    {
        if (authorKeywords.isEmpty())
        {
            return new ArrayList<>();
        }
        else
        {
            String[] splittedKeywords = SPLIT_PATTERN_AUTHOR_KEYWORDS.split(authorKeywords);
            return new ArrayList<>(Arrays.asList(splittedKeywords));
        }
    }

    public static ArrayList<String> parseAuthors(String authors)
    {
        if (authors.isEmpty())
        {
            return new ArrayList<>();
        }
        else
        {
            // Authors are cut only at a comma that follows a period, so a name without a trailing
            // period stays joined to the next one.
            String[] splittedAuthors = SPLIT_PATTERN_AUTHORS.split(authors);
            return new ArrayList<>(Arrays.asList(splittedAuthors));
        }
    }

    /**
     * Returns 0 for an empty field or one Integer.parseInt rejects, such as "1,024" or " 12", but
     * a negative text like "-3" is returned as -3.
     */
    public static int parseCitedBy(String citedBy)
    {
        int nCitations = 0;
        if (!citedBy.isEmpty())
        {
            try
            {
                nCitations = Integer.parseInt(citedBy);
            }
            catch (NumberFormatException e)
            {
                // do nothing
            }
        }
        return nCitations;
    }

    public static String parseDOI(String doi)
    {
        if (doi.isEmpty())
        {
            return null;
        }
        else
        {
            // Lowercasing uses the default locale, so the same DOI in different case yields the
            // same string.
            return doi.toLowerCase();
        }
    }

    public static String parseEID(String eid)
    {
        if (eid.isEmpty())
        {
            return null;
        }
        else
        {
            return eid;
        }
    }

    public static ArrayList<String> parseIndexKeywords(String indexKeywords)
    {
        if (indexKeywords.isEmpty())
        {
            return new ArrayList<>();
        }
        else
        {
            String[] splittedKeywords = SPLIT_PATTERN_INDEX_KEYWORDS.split(indexKeywords);
            return new ArrayList<>(Arrays.asList(splittedKeywords));
        }
    }

    public static String parseIssue(String issue)
    {
        if (issue.isEmpty())
        {
            return null;
        }
        else
        {
            return issue;
        }
    }

    public static String parsePageStart(String pageStart)
    {
        if (pageStart.isEmpty())
        {
            return null;
        }
        else
        {
            return pageStart;
        }
    }

    public static String parsePageEnd(String pageEnd)
    {
        if (pageEnd.isEmpty())
        {
            return null;
        }
        else
        {
            return pageEnd;
        }
    }

    public static String parseSourceTitle(String sourceTitle)
    {
        if (sourceTitle.isEmpty())
        {
            return null;
        }
        else
        {
            return sourceTitle;
        }
    }

    public static String parseTitle(String title)
    {
        if (title.isEmpty())
        {
            return null;
        }
        else
        {
            return title;
        }
    }

    public static String parseVolume(String volume)
    {
        if (volume.isEmpty())
        {
            return null;
        }
        else
        {
            return volume;
        }
    }

    /**
     * Returns -1 for an empty or non-integer field and for any value below -1; "0" gives 0 and
     * "-5" gives -1.
     */
    public static int parseYear(String year)
    {
        int pubYear = -1;
        if (!year.isEmpty())
        {
            try
            {
                pubYear = Integer.parseInt(year);
                if (pubYear < -1) pubYear = -1;
            }
            catch (NumberFormatException e)
            {
                // do nothing
            }
        }
        return pubYear;
    }

    public static ArrayList<Reference> parseReferences(String referencesString)
    {
        if (referencesString.isEmpty())
        {
            return new ArrayList<Reference>();
        }
        else
        {
            // Decomposing to NFD and then deleting combining marks turns "é" into "e", so the
            // ASCII letter classes in the patterns match accented names.
            referencesString = Normalizer.normalize(referencesString, Normalizer.Form.NFD);
            referencesString = referencesString.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");

            // split references.
            String[] splittedReferencesString = SPLIT_PATTERN_REFERENCES.split(referencesString);

            // parse reference source string
            ArrayList<Reference> scopusReferences = new ArrayList<>();
            // Each piece is classified by the first of the four year forms it matches; only the
            // YEAR1 form sets a year, so references of the other forms always get a null match
            // key.
            for (int i = 0; i < splittedReferencesString.length; i++)
            {
                String referenceString = splittedReferencesString[i];
                String year = null;
                String authorsString = null;
                String sourceString = null;

                if (SPLIT_PATTERN_REFERENCE_YEAR1.isMatch(referenceString))
                {
                    year = CLEAN_PATTERN_REFERENCE_YEAR.replace(referenceString);

                    String[] splittedReferenceString = SPLIT_PATTERN_REFERENCE_YEAR1.split(referenceString);
                    // A split into two pieces means one year marker: the left piece is the author
                    // candidate and the right piece the source.
                    if (splittedReferenceString.length == 2)
                    {
                        if (ENDS_WITH_PATTERN_DOT_AND_COMMA.isMatch(splittedReferenceString[0]))
                        {
                            // A left piece ending in ".," with no digits is taken whole as
                            // authors; otherwise it must pass the initial test after a leading URL
                            // is cut off.
                            if (!CONTAINS_PATTERN_NUMERIC.isMatch(splittedReferenceString[0]))
                            {
                                authorsString = splittedReferenceString[0];
                                sourceString = splittedReferenceString[1];
                            }
                            else
                            {
                                // authors format may be missing in http://ideas.repec.org: remove url (if any)
                                String cleanedAuthorsString = CLEAN_PATTERN_REFERENCE_AUTHORS1.replace(splittedReferenceString[0]);

                                if (CONTAINS_PATTERN_REFERENCE_AUTHOR_INITIAL.isMatch(cleanedAuthorsString))
                                {
                                    authorsString = cleanedAuthorsString;
                                }
                                // The source is taken even when the author candidate is rejected.
                                sourceString = splittedReferenceString[1];
                            }
                        }
                        else
                        {
                            // authors format may be missing: remove url (if any)
                            String cleanedAuthorsString = CLEAN_PATTERN_REFERENCE_AUTHORS1.replace(splittedReferenceString[0]);

                            if (CONTAINS_PATTERN_REFERENCE_AUTHOR_INITIAL.isMatch(cleanedAuthorsString))
                            {
                                authorsString = cleanedAuthorsString;
                            }
                            sourceString = splittedReferenceString[1];
                        }
                    }
                    else if (splittedReferenceString.length == 3)
                    {
                        if (!CONTAINS_PATTERN_DOT_AND_COMMA.isMatch(splittedReferenceString[1]) &&
                                CLEAN_PATTERN_REFERENCE_AUTHORS_AND_TITLE.isMatch(referenceString))
                        {
                            String authorsAndTitleString = CLEAN_PATTERN_REFERENCE_AUTHORS_AND_TITLE.replace(referenceString);
                            authorsString = CLEAN_PATTERN_REFERENCE_AUTHORS1.replace(authorsAndTitleString);
                            sourceString = CLEAN_PATTERN_REFERENCE_SOURCE1.replace(referenceString);
                        }
                    }
                }
                else if (SPLIT_PATTERN_REFERENCE_YEAR2.isMatch(referenceString))
                {
                    // authors format may be missing in http://ideas.repec.org: remove url (if any)
                    if (CLEAN_PATTERN_REFERENCE_AUTHORS1.isMatch(referenceString))
                    {
                        authorsString = CLEAN_PATTERN_REFERENCE_AUTHORS1.replace(referenceString);
                    }
                }
                else if (SPLIT_PATTERN_REFERENCE_YEAR3.isMatch(referenceString))
                {
                    // no authors: no harm
                }
                else if (SPLIT_PATTERN_REFERENCE_YEAR4.isMatch(referenceString))
                {

                    // With the year leading, the rest is the source and there are no authors.
                    sourceString = CLEAN_PATTERN_REFERENCE_SOURCE2.replace(referenceString);
                }
                else
                {
                    // authors format may be missing in http://ideas.repec.org: remove url (if any)
                    if (CLEAN_PATTERN_REFERENCE_AUTHORS1.isMatch(referenceString))
                    {
                        authorsString = CLEAN_PATTERN_REFERENCE_AUTHORS1.replace(referenceString);
                    }
                }

                // parse authors
                ArrayList<String> authors = new ArrayList<>();
                if (authorsString != null)
                {
                    String cleanedAuthorsString = CLEAN_PATTERN_REFERENCE_AUTHORS2.replace(authorsString);
                    // Example: "Smith, J. A., Doe, B.," loses its final comma, splits into "Smith,
                    // J. A." and "Doe, B.", and the loop below makes the first "Smith, J.A.".
                    String[] splittedAuthorsString = SPLIT_PATTERN_REFERENCE_AUTHORS.split(cleanedAuthorsString);

                    for (int j = 0; j < splittedAuthorsString.length; j++)
                    {
                        boolean matchWithAuthorRegex = CLEAN_PATTERN_REFERENCE_AUTHOR.isMatch(splittedAuthorsString[j]);
                        if (matchWithAuthorRegex)
                            splittedAuthorsString[j] = CLEAN_PATTERN_REFERENCE_AUTHOR.replace(splittedAuthorsString[j]);
                    }
                    authors = new ArrayList<>(Arrays.asList(splittedAuthorsString));
                }

                // parse source string
                String source = null;
                String volume = null;
                String beginPage = null;
                if (sourceString != null)
                {
                    // The first matching source pattern wins, so order matters: pattern 4 would
                    // also match most inputs of 1 to 3 but yields no volume, and pattern 10
                    // matches any text containing ", ".
                    if (CLEAN_PATTERN_REFERENCE_SOURCE_STRING_0_SOURCE.isMatch(sourceString))
                    {
                        source = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_0_SOURCE.replace(sourceString);
                    }
                    else if (CLEAN_PATTERN_REFERENCE_SOURCE_STRING_1_SOURCE.isMatch(sourceString))
                    {
                        source = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_1_SOURCE.replace(sourceString);
                        volume = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_1_VOLUME.replace(sourceString);
                        beginPage = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_1_BEGIN_PAGE.replace(sourceString);
                        // A volume with no digits that is not all capitals is folded back into the
                        // title with its issue: "Title, Part B (3), p. 5" gives source "Title,
                        // Part B (3)" and no volume, while "IV" stays a volume. The begin page is
                        // kept either way.
                        if (CONTAINS_PATTERN_ONLY_NON_NUMERIC.isMatch(volume) && !CONTAINS_PATTERN_ONLY_UPPER_CASE.isMatch(volume))
                        {
                            String issue = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_1_ISSUE.replace(sourceString);
                            source = source + ", " + volume + " (" + issue + ")";
                            volume = null;
                            issue = null;
                        }
                    }
                    else if (CLEAN_PATTERN_REFERENCE_SOURCE_STRING_2_SOURCE.isMatch(sourceString))
                    {
                        source = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_2_SOURCE.replace(sourceString);
                        volume = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_2_VOLUME.replace(sourceString);
                        beginPage = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_2_BEGIN_PAGE.replace(sourceString);

                        // Unlike pattern 1, any digit-free volume is folded in here, capitals
                        // included.
                        if (CONTAINS_PATTERN_ONLY_NON_NUMERIC.isMatch(volume))
                        {
                            source = source + ", " + volume;
                            volume = null;

                        }

                    }
                    else if (CLEAN_PATTERN_REFERENCE_SOURCE_STRING_3_SOURCE.isMatch(sourceString))
                    {
                        source = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_3_SOURCE.replace(sourceString);
                        volume = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_3_VOLUME.replace(sourceString);
                        beginPage = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_3_BEGIN_PAGE.replace(sourceString);
                    }
                    else if (CLEAN_PATTERN_REFERENCE_SOURCE_STRING_4_SOURCE.isMatch(sourceString))
                    {
                        source = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_4_SOURCE.replace(sourceString);
                    }
                    else if (CLEAN_PATTERN_REFERENCE_SOURCE_STRING_5_SOURCE.isMatch(sourceString))
                    {
                        source = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_5_SOURCE.replace(sourceString);
                    }
                    else if (CLEAN_PATTERN_REFERENCE_SOURCE_STRING_7_SOURCE.isMatch(sourceString))
                    {
                        source = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_7_SOURCE.replace(sourceString);
                        volume = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_7_VOLUME.replace(sourceString);
                        beginPage = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_7_BEGIN_PAGE.replace(sourceString);
                    }
                    else if (CLEAN_PATTERN_REFERENCE_SOURCE_STRING_8_SOURCE.isMatch(sourceString))
                    {
                        source = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_8_SOURCE.replace(sourceString);
                        volume = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_8_VOLUME.replace(sourceString);
                        beginPage = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_8_BEGIN_PAGE.replace(sourceString);
                    }
                    else if (CLEAN_PATTERN_REFERENCE_SOURCE_STRING_9_SOURCE.isMatch(sourceString))
                    {
                        source = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_9_SOURCE.replace(sourceString);
                    }
                    else if (CLEAN_PATTERN_REFERENCE_SOURCE_STRING_10_SOURCE.isMatch(sourceString))
                    {
                        source = CLEAN_PATTERN_REFERENCE_SOURCE_STRING_10_SOURCE.replace(sourceString);
                    }
                    else
                    {
                        source = sourceString;
                    }
                }

                // parse doi or url
                String doi = null;
                String url = null;
                // The DOI and URL are searched in the whole reference string, not in the source; a
                // URL is kept only when no DOI is found.
                if (CLEAN_PATTERN_REFERENCE_DOI.isMatch(referenceString))
                {
                    doi = CLEAN_PATTERN_REFERENCE_DOI.replace(referenceString);
                }
                else if (CLEAN_PATTERN_REFERENCE_URL.isMatch(referenceString))
                {
                    url = CLEAN_PATTERN_REFERENCE_URL.replace(referenceString);
                }

                // add reference
                String artNo = null;
                // A reference is kept if it has authors, a source or a DOI; a URL alone is not
                // enough.
                if (!authors.isEmpty() || source != null || doi != null)
                {
                    String firstAuthor = null;
                    if (!authors.isEmpty())
                    {
                        firstAuthor = authors.get(0);
                    }
                    // The key is null when the first author or year is missing, among other cases
                    // in makeMatchKey.
                    String matchKey = makeMatchKey(firstAuthor, year, source, volume, beginPage, artNo);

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

    /**
     * Example: "Smith, J.A.", "2001", volume "12", page "45" splits into "Smith" and "J.A.", keeps
     * the first letter of the last piece to give "SmithJ", and returns "smithj_2001_12_45". With
     * no volume and source "Journal of Tests", spaces are removed and the first three characters
     * used, giving "smithj_2001_jou_45". Null is returned when author or year is missing, when the
     * name has no ASCII letters, or when the fields fall in the last case below.
     */
    public static String makeMatchKey(String firstAuthor, String year, String source, String volume, String beginPage, String artNo)
    {
        if (firstAuthor == null || year == null)
        {
            return null;
        }

        // Splits at ", " or at a space not preceded by a comma and followed by an initial; "van
        // Dijk, A." splits only at the comma, so the key starts "vandijka".
        String[] splittedFirstAuthor = firstAuthor.split("([,]\\s)|((?<=[^,]))([ ])(?=[A-Za-z][.])");
        // A single-piece name, such as "Smith", is used as is and gives "smith".
        if (splittedFirstAuthor.length > 1)
        {
            StringBuilder authorBuilder = new StringBuilder();
            for (int j = 0; j < splittedFirstAuthor.length - 1; j++)
            {
                authorBuilder.append(splittedFirstAuthor[j]);
            }
            authorBuilder.append(splittedFirstAuthor[splittedFirstAuthor.length - 1].substring(0, 1));
            firstAuthor = authorBuilder.toString();
        }

        // Lowercasing and then deleting all non a-z characters removes spaces, hyphens and
        // periods.
        StringBuilder matchKeyBuilder = new StringBuilder(firstAuthor.toLowerCase().replaceAll("[^a-z]", ""));
        if (matchKeyBuilder.length() == 0)
        {
            return null;
        }
        matchKeyBuilder.append("_" + year);
        if (volume != null && beginPage != null)
        {
            // Volume and page are lowercased so that "IV" and "iv" give the same key.
            matchKeyBuilder.append("_" + volume.toLowerCase());
            matchKeyBuilder.append("_" + beginPage.toLowerCase());
        }
        else if (volume != null && artNo != null)
        {
            matchKeyBuilder.append("_" + volume.toLowerCase());
            matchKeyBuilder.append("_" + artNo.toLowerCase());
        }
        else if (source != null && volume == null)
        {
            source = source.replaceAll("\\s+", "");
            matchKeyBuilder.append("_" + source.toLowerCase().substring(0, source.length() > 3 ? 3 : source.length()));
            if (beginPage != null)
            {
                matchKeyBuilder.append("_" + beginPage.toLowerCase());
            }
        }
        else
        {
            return null;
        }
        return matchKeyBuilder.toString();
    }

}
