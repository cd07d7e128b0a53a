/*
 * Parses lines of a delimited bibliographic export and turns single tagged field values (AB, AU,
 * C1, CR, DE, PY, TC and others) into cleaned strings, lists, numbers and Reference objects. For a
 * whole line, detectDelimiter picks the separator and parseDelimitedLine sends the line to the tab
 * scanner or to the quote-aware comma/semicolon scanner, which return the field strings. Each
 * parseXX method then handles one field value on its own. parseCR is the longest path: it splits
 * cited references into parts, guesses which part is author, year, source, volume, page or DOI,
 * cleans each part with the static pattern tables and builds a match key through makeMatchKey. The
 * only shared state is the static final pattern tables. Most parseXX methods map an empty value to
 * null or an empty list, while parsePY uses -1 and parseTC uses 0.
 */
package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.PatternMatcher;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds only static members. The pattern tables are built once when the class loads and are shared
 * by every call, and the order of entries in each array is the order in which parseCR applies the
 * rewrites.
 */
public class WOSFileParser extends BibliographicFileParser
{
  /**
   * detectDelimiter checks these in this order, so a tab anywhere in the line wins over a comma
   * and a comma wins over a semicolon. The tab is also the fallback.
   */
  public static final char[] DELIMITERS = new char[] {'\t', ',', ';'};

  /**
   * Guard patterns: parseCR tests these before running the matching clean patterns, so each
   * rewrite only runs on values that show the trait it handles.
   */
  public static final PatternMatcher CONTAINS_PATTERN_SPACE = new PatternMatcher("\\s");
  public static final PatternMatcher CONTAINS_PATTERN_MULTIPLE_SPACES = new PatternMatcher("\\s{2,}");
  public static final PatternMatcher CONTAINS_PATTERN_DOT_BUT_NO_SPACES = new PatternMatcher("^(?!.*\\s).*[.].*$");
  public static final PatternMatcher CONTAINS_PATTERN_DOT_AND_ENDS_WITH_CAPITAL_LETTER_OR_SPACE_OR_DOT = new PatternMatcher("^.*[.][A-Z\\s[.]]*$");
  public static final PatternMatcher CONTAINS_PATTERN_DOT_AND_DASH = new PatternMatcher("[.][-]");
  public static final PatternMatcher CONTAINS_PATTERN_SPACE_AND_DASH = new PatternMatcher("([-]\\s)|(\\s[-])");
  public static final PatternMatcher CONTAINS_PATTERN_BEGINS_WITH_BRACKET = new PatternMatcher("^\\[.*$");
  public static final PatternMatcher CONTAINS_PATTERN_ENDS_WITH_SPACE_AND_AT_MOST_FIVE_CHARACTERS = new PatternMatcher("^(.+)(\\s\\w{1,5})$");

  /**
   * Top-level field lists are split on a semicolon plus whitespace, and the parts inside one
   * address or cited reference on a comma with optional whitespace.
   */
  public static final PatternMatcher SPLIT_PATTERN_AU = new PatternMatcher(";\\s+");
  public static final PatternMatcher SPLIT_PATTERN_C1 = new PatternMatcher(";\\s+");
  public static final PatternMatcher SPLIT_PATTERN_C1_ORGANIZATION = new PatternMatcher(",\\s*");
  public static final PatternMatcher SPLIT_PATTERN_CR = new PatternMatcher(";\\s+");
  public static final PatternMatcher SPLIT_PATTERN_CR_CITED_REFERENCE = new PatternMatcher(",\\s*");
  public static final PatternMatcher SPLIT_PATTERN_CR_AUTHOR = new PatternMatcher( "\\s+");
  /**
   * These classify the parts of one cited reference: a DOI part starts with 'DOI ', page parts
   * with P or p, volume parts with V. The loose PAGE1 and VOLUME1 forms are used once the year
   * position is known. The stricter PAGE2 and VOLUME2 forms, which need a digit after P or V, are
   * used otherwise.
   */
  public static final PatternMatcher SPLIT_PATTERN_CR_DOI = new PatternMatcher("^DOI\\s.*");
  public static final PatternMatcher SPLIT_PATTERN_CR_DOI_LIST = new PatternMatcher("\\s+10");
  public static final PatternMatcher SPLIT_PATTERN_CR_PAGE1 = new PatternMatcher("^[Pp].*");
  public static final PatternMatcher SPLIT_PATTERN_CR_PAGE2 = new PatternMatcher("(^[P][0-9]\\S*)|(^[p]\\S*)");
  public static final PatternMatcher SPLIT_PATTERN_CR_VOLUME1 = new PatternMatcher("^V.*");
  public static final PatternMatcher SPLIT_PATTERN_CR_VOLUME2 = new PatternMatcher("^[V][0-9]\\S*");
  public static final PatternMatcher SPLIT_PATTERN_DE = new PatternMatcher(";\\s+");
  public static final PatternMatcher SPLIT_PATTERN_ID = new PatternMatcher(";\\s+");

  /**
   * Clean patterns take their replacement as the second argument.
   * CLEAN_PATTERN_DELIMITED_LINE_PART unwraps one pair of surrounding double quotes and leaves the
   * inner text as is.
   */
  public static final PatternMatcher CLEAN_PATTERN_MULTIPLE_SPACES = new PatternMatcher("\\s+", " ");
  public static final PatternMatcher CLEAN_PATTERN_DELIMITED_LINE_PART = new PatternMatcher("^\"(.*)\"$", "$1");
  public static final PatternMatcher CLEAN_PATTERN_AU = new PatternMatcher("([A-Z])([.])([A-Z])", "$1, $3");
  /**
   * Removes each bracketed author list and the whitespace after it, so the rest of an address
   * starts with its organization.
   */
  public static final PatternMatcher CLEAN_PATTERN_C1 = new PatternMatcher("\\[.+?\\]\\s+", "");
  /**
   * parseC1Countries applies the four country rules in this order: drop a trailing dot, reduce any
   * text ending in USA to USA, then map a two-letter code, alone or followed by five digits, to
   * USA.
   */
  public static final PatternMatcher CLEAN_PATTERN_C1_COUNTRY1 = new PatternMatcher("^(.*)([.])$", "$1");
  public static final PatternMatcher CLEAN_PATTERN_C1_COUNTRY2 = new PatternMatcher("(.*\\s)([Uu][Ss][Aa])", "$2");
  public static final PatternMatcher CLEAN_PATTERN_C1_COUNTRY3 = new PatternMatcher("^[A-Za-z][A-Za-z]\\s[0-9][0-9][0-9][0-9][0-9]$", "USA");
  public static final PatternMatcher CLEAN_PATTERN_C1_COUNTRY4 = new PatternMatcher("^[A-Za-z][A-Za-z]$", "USA");
  /**
   * Applied in order to the whole CR field before it is split. 'DOI DOI' is collapsed first so the
   * next entry can find a bracketed DOI, and the IN PRESS variants are removed so they do not end
   * up as separate parts.
   */
  public static final PatternMatcher CLEAN_PATTERN_CR[] = new PatternMatcher[]
  {
    new PatternMatcher("DOI DOI", "DOI"),
    new PatternMatcher(", DOI \\[DOI 10", ", DOI [10"),
    new PatternMatcher(", 10[.]", " 10."),
    new PatternMatcher(", part. no.", ""),
    new PatternMatcher("(IN PRE)(SS||SSS) ", ""),
    new PatternMatcher(", IN PRESS;", ";"),
    new PatternMatcher(", IN PRESS$", ""),
    new PatternMatcher("IN PRESS;", ";"),
    new PatternMatcher("IN PRESS$", ""),
    new PatternMatcher(" IN PRESS,", ",")
  };
  /**
   * parseCR applies the AUTHOR1 to AUTHOR7 groups to an author part in numeric order, each only
   * when its guard matches. AUTHOR1 joins a dash to the letters on either side of it.
   */
  public static final PatternMatcher CLEAN_PATTERN_CR_AUTHOR1[] = new PatternMatcher[]
  {
    new PatternMatcher("[-]\\s", "-"),
    new PatternMatcher("\\s[-]", "-")
  };
  public static final PatternMatcher CLEAN_PATTERN_CR_AUTHOR2 = new PatternMatcher("[.]", " ");
  public static final PatternMatcher CLEAN_PATTERN_CR_AUTHOR3[] = new PatternMatcher[]
  {
    new PatternMatcher("[.]$", ""),
    new PatternMatcher("[.][-]", ""),
    new PatternMatcher("[.]\\s", ""),
    new PatternMatcher("[.]", "")
  };
  public static final PatternMatcher CLEAN_PATTERN_CR_AUTHOR4[] = new PatternMatcher[]
  {
    new PatternMatcher("[.][-]", ""),
    new PatternMatcher("[.]\\s", ""),
    new PatternMatcher("[.]", "")
  };
  public static final PatternMatcher CLEAN_PATTERN_CR_AUTHOR5 = new PatternMatcher("[.][-]", "");
  /**
   * Removes one space that sits between two lone letters, so 'SMITH J K' becomes 'SMITH JK'.
   */
  public static final PatternMatcher CLEAN_PATTERN_CR_AUTHOR6 = new PatternMatcher("(?<=(?<!\\pL)\\pL) (?=\\pL(?!\\pL))", "");
  /**
   * Inserts a comma before the last word so makeMatchKey can separate surname from initials. Entry
   * 0 handles a final word of up to five characters. Entry 1 handles a two-to-sixteen-character
   * prefix followed by a longer word. A leading asterisk stops both.
   */
  public static final PatternMatcher CLEAN_PATTERN_CR_AUTHOR7[] = new PatternMatcher[]
  {
    new PatternMatcher("^([^*].*)(\\s\\w{1,5})$", "$1,$2"),
    new PatternMatcher("^([^*].{1,15})(\\s\\w{1,})$", "$1,$2")
  };
  /**
   * Strips a leading '[' and any question marks right after it from a source.
   */
  public static final PatternMatcher CLEAN_PATTERN_CR_SOURCE1 = new PatternMatcher("^(\\[\\?*)(.*?)$", "$2");
  /**
   * Drops a tail of three capital letters or up to four digits that follows two spaces, then
   * collapses the remaining whitespace runs to single spaces.
   */
  public static final PatternMatcher CLEAN_PATTERN_CR_SOURCE2[] = new PatternMatcher[]
  {
    new PatternMatcher("(.)(\\s{2})([A-Z]{3}$)", "$1"),
    new PatternMatcher("(.)(\\s{2})([0-9]{1,4}$)", "$1"),
    new PatternMatcher("\\s+", " ")
  };
  /**
   * Reduces a volume part to a compact number or range. It removes markup tags and VOL, VOLS and
   * NO prefixes, turns spelled and Roman numbers up to twenty into digits, joins ranges with '-'
   * and finally removes all whitespace. Example: 'VOL 3 AND 4' becomes '3 AND 4', then '3 - 4',
   * then '3-4'.
   */
  public static final PatternMatcher CLEAN_PATTERN_CR_VOLUME[] = new PatternMatcher[]
  {
    new PatternMatcher("\\<[^>]*>", ""),
    new PatternMatcher("^[V][Oo][Ll][Ss]\\s+", ""),
    new PatternMatcher("^[V][Oo][Ll]((\\s+)|([.]\\s*))", ""),
    new PatternMatcher("^[V]", ""),
    new PatternMatcher("^[Nn][Oo](([\\s+])|([.]\\s*))", ""),
    new PatternMatcher("\\b[Oo][Nn][Ee]\\b", "1"),
    new PatternMatcher("\\b[Tt][Ww][Oo]\\b", "2"),
    new PatternMatcher("\\b[Aa][Nn][Dd]\\b", "-"),
    new PatternMatcher("\\s*[&]\\s*", "-"),
    new PatternMatcher("\\s*[-]\\s*", "-"),
    new PatternMatcher("^[A-Za-z]+[-]", ""),
    new PatternMatcher("^[A-Za-z]\\s+", ""),
    new PatternMatcher("\\b[Ii]\\b", "1"),
    new PatternMatcher("\\b[Ii][Ii]\\b", "2"),
    new PatternMatcher("\\b[Ii][Ii][Ii]\\b", "3"),
    new PatternMatcher("\\b[Ii][Vv]\\b", "4"),
    new PatternMatcher("\\b[Vv]\\b", "5"),
    new PatternMatcher("\\b[Vv][Ii]\\b", "6"),
    new PatternMatcher("\\b[Vv][Ii][Ii]\\b", "7"),
    new PatternMatcher("\\b[Vv][Ii][Ii][Ii]\\b", "8"),
    new PatternMatcher("\\b[Ii][Xx]\\b", "9"),
    new PatternMatcher("\\b[Xx]\\b", "10"),
    new PatternMatcher("\\b[Xx][Ii]\\b", "11"),
    new PatternMatcher("\\b[Xx][Ii][Ii]\\b", "12"),
    new PatternMatcher("\\b[Xx][Ii][Ii][Ii]\\b", "13"),
    new PatternMatcher("\\b[Xx][Ii][Vv]\\b", "14"),
    new PatternMatcher("\\b[Xx][Vv]\\b", "15"),
    new PatternMatcher("\\b[Xx][Vv][Ii]\\b", "16"),
    new PatternMatcher("\\b[Xx][Vv][Ii][Ii]\\b", "17"),
    new PatternMatcher("\\b[Xx][Vv][Ii][Ii][Ii]\\b", "18"),
    new PatternMatcher("\\b[Xx][Ii][Xx]\\b", "19"),
    new PatternMatcher("\\b[Xx][Xx]\\b", "20"),
    new PatternMatcher("\\s+", "")
  };
  /**
   * Reduces a page part. It drops a leading P or '[' and a 'PP ' prefix, maps Roman numerals up to
   * twenty to digits, and keeps only the first of two space-separated numbers. For example, 'P34'
   * becomes '34'.
   */
  public static final PatternMatcher CLEAN_PATTERN_CR_PAGE[] = new PatternMatcher[]
  {
    new PatternMatcher("^[Pp]", ""),
    new PatternMatcher("^[\\[]", ""),
    new PatternMatcher("^[Pp][Pp]\\s+", ""),
    new PatternMatcher("\\b[Ii]\\b", "1"),
    new PatternMatcher("\\b[Ii][Ii]\\b", "2"),
    new PatternMatcher("\\b[Ii][Ii][Ii]\\b", "3"),
    new PatternMatcher("\\b[Ii][Vv]\\b", "4"),
    new PatternMatcher("\\b[Vv]\\b", "5"),
    new PatternMatcher("\\b[Vv][Ii]\\b", "6"),
    new PatternMatcher("\\b[Vv][Ii][Ii]\\b", "7"),
    new PatternMatcher("\\b[Vv][Ii][Ii][Ii]\\b", "8"),
    new PatternMatcher("\\b[Ii][Xx]\\b", "9"),
    new PatternMatcher("\\b[Xx]\\b", "10"),
    new PatternMatcher("\\b[Xx][Ii]\\b", "11"),
    new PatternMatcher("\\b[Xx][Ii][Ii]\\b", "12"),
    new PatternMatcher("\\b[Xx][Ii][Ii][Ii]\\b", "13"),
    new PatternMatcher("\\b[Xx][Ii][Vv]\\b", "14"),
    new PatternMatcher("\\b[Xx][Vv]\\b", "15"),
    new PatternMatcher("\\b[Xx][Vv][Ii]\\b", "16"),
    new PatternMatcher("\\b[Xx][Vv][Ii][Ii]\\b", "17"),
    new PatternMatcher("\\b[Xx][Vv][Ii][Ii][Ii]\\b", "18"),
    new PatternMatcher("\\b[Xx][Ii][Xx]\\b", "19"),
    new PatternMatcher("\\b[Xx][Xx]\\b", "20"),
    new PatternMatcher("(^[0-9]+)([\\s])([0-9]+$)", "$1")
  };
  /**
   * DOI1 removes a 'DOI ' prefix or a resolver URL prefix, DOI2 a leading '[', and DOI3 whitespace
   * and bracket tails. parseCR runs them in that order, with a check between them that the value
   * starts with '10'.
   */
  public static final PatternMatcher CLEAN_PATTERN_CR_DOI1[] = new PatternMatcher[]
  {
    new PatternMatcher("^DOI\\s+", ""),
    new PatternMatcher("^http://dx.doi.org/", ""),
    new PatternMatcher("^http://doi.acm.org/", "")
  };
  public static final PatternMatcher CLEAN_PATTERN_CR_DOI2 = new PatternMatcher("^\\[", "");
  public static final PatternMatcher CLEAN_PATTERN_CR_DOI3[] = new PatternMatcher[]
  {
    new PatternMatcher("\\s+", ""),
    new PatternMatcher("\\);IN\\]$", ""),
    new PatternMatcher("_\\]$", ""),
    new PatternMatcher("\\]$", "")
  };

  /**
   * Returns the first DELIMITERS entry found in the line, or a tab when none is present. For
   * example, 'a,b;c' gives ',' and 'abc' gives a tab. A null line throws from indexOf.
   */
  public static char detectDelimiter(String line)
  {
    char delimiter;
    int i;
    boolean found;

    // Initialization
    found = false;
    delimiter = DELIMITERS[0];

    // Detection
    for(i = 0; !found && i < DELIMITERS.length; i++)
    {
      if(line.indexOf(DELIMITERS[i]) >= 0)
      {
        delimiter = DELIMITERS[i];
        found = true;
      }
    }

    // Return delimiter
    return delimiter;
  }

  public static ArrayList<String> parseDelimitedLine(String delimitedLine, char delimiter, int lineNumber)
  {
    ArrayList<String> parsedLine;

    // Tab-separated lines only need quotes unwrapped, so they use the simpler scanner. Commas and
    // semicolons go through the quote-aware scanner. lineNumber is passed through unchanged.
    if(delimiter == '\t')
    {
      parsedLine = parseTabDelimitedLine(delimitedLine, lineNumber);
    }
    else
    {
      parsedLine = parseCommaSemicolonDelimitedLine(delimitedLine, delimiter, lineNumber);
    }

    return parsedLine;
  }

  /**
   * Splits on every tab, including tabs inside quotes. It trims spaces around each field and
   * unwraps one pair of surrounding quotes. An empty line gives one empty field, a trailing tab
   * adds a final empty field, and null returns null. Example: '  x \t"y"\t' gives ['x', 'y', ''].
   */
  public static ArrayList<String> parseTabDelimitedLine(String delimitedLine, int lineNumber)
  {
    boolean finished;
    int j, k, i;
    String delimitedLinePart;
    ArrayList<String> parsedLine;

    // Check if delimitedLine is null
    if(delimitedLine == null)
    {
      return null;
    }

    // Initialization
    parsedLine = new ArrayList<>();
    i = 0;
    finished = false;

    // Parsing
    while(!finished)
    {
      // Skip all spaces
      while(i < delimitedLine.length() && delimitedLine.charAt(i) == ' ')
      {
        i++;
      }

      // Check if field is empty
      if(i >= delimitedLine.length())
      {
        parsedLine.add("");
        finished = true;
      }
      else
      {
        // Record positions
        j = i;
        // k tracks the last non-space character, so substring(j, k + 1) drops trailing spaces. A
        // field of only spaces leaves k + 1 == j and gives an empty string.
        k = i - 1;

        // Read field
        while(i < delimitedLine.length() && delimitedLine.charAt(i) != '\t')
        {
          if(delimitedLine.charAt(i) != ' ')
            k = i;
          i++;
        }

        // Extract field
        delimitedLinePart = delimitedLine.substring(j, (k + 1));

        // Clean field
        delimitedLinePart = CLEAN_PATTERN_DELIMITED_LINE_PART.replace(delimitedLinePart);

        // Store field in parsedLine
        parsedLine.add(delimitedLinePart);

        // Stop if no characters left, otherwise skip the tab
        if(i >= delimitedLine.length())
        {
          finished = true;
        }
        else
        {
          // Step past the tab. If it was the last character, the next pass reaches the end and
          // adds an empty field.
          i++;
        }
      }
    }

    return parsedLine;
  }

  /**
   * Splits in CSV style. A field that starts with a quote runs to the closing quote, may contain
   * the delimiter, and keeps a doubled quote as one quote. Malformed input returns an empty list
   * rather than partial fields: an unclosed quote, anything but spaces between a closing quote and
   * the delimiter, or a quote inside an unquoted field. Example with ',': '"a ""b""", c' gives ['a
   * "b"', 'c'].
   */
  public static ArrayList<String> parseCommaSemicolonDelimitedLine(String delimitedLine, char delimiter, int lineNumber)
  {
    boolean finished1, finished2;
    int j, k, i;
    StringBuilder s;
    ArrayList<String> parsedLine;

    // Check if delimitedLine is null
    if(delimitedLine == null)
    {
      return null;
    }

    // Initialization
    parsedLine = new ArrayList<String>();
    i = 0;
    finished1 = false;

    // Parsing
    while(!finished1)
    {
      // Skip all spaces
      while((i < delimitedLine.length()) && (delimitedLine.charAt(i) == ' '))
      {
        i++;
      }

      // Check if field is empty
      if(i >= delimitedLine.length())
      {
        parsedLine.add("");
        finished1 = true;
      }
      else
      {
        // Read field
        if(delimitedLine.charAt(i) == '\"')
        {
          // Initialization
          s = new StringBuilder();
          finished2 = false;

          // Read field
          while(!finished2)
          {
            // Read next input char
            i++;

            // Check if input line is long enough
            if(i >= delimitedLine.length())
            {
              return new ArrayList<String>();
            }

            // Check if input char is a quotation mark
            if(delimitedLine.charAt(i) == '\"')
            {
              // Read next input char
              i++;

              // Check if input char is a quotation mark
              if((i < delimitedLine.length()) && (delimitedLine.charAt(i) == '\"'))
              {
                // A doubled quote stands for one literal quote. The next loop pass increments i
                // past its second half.
                s.append('\"');
              }
              else
              {
                // A single quote closes the field, and i now points just past it.
                finished2 = true;
              }
            }
            else
            {
              // Append current char
              s.append(delimitedLine.charAt(i));
            }
          }

          // Add field to parsed line
          parsedLine.add(s.toString());

          // Skip all spaces
          while((i < delimitedLine.length()) && (delimitedLine.charAt(i) == ' '))
          {
            i++;
          }

          // Check if more characters left
          if(i >= delimitedLine.length())
          {
            finished1 = true;
          }
          else
          {
            // Check if next char is delimiter
            if(delimitedLine.charAt(i) == delimiter)
            {
              i++;
            }
            else
            {
              return new ArrayList<String>();
            }
          }
        }
        else
        {
          // Record positions
          j = i;
          // k tracks the last non-space character, as in the tab scanner, so trailing spaces
          // before the delimiter are dropped.
          k = i - 1;

          // Read field
          while((i < delimitedLine.length()) && (delimitedLine.charAt(i) != delimiter))
          {
            if(delimitedLine.charAt(i) == '\"')
            {
              return new ArrayList<String>();
            }

            if(delimitedLine.charAt(i) != ' ')
              k = i;
            i++;
          }

          // Store field
          parsedLine.add(delimitedLine.substring(j, (k + 1)));

          // Move to next field if no delimiters left
          if(i >= delimitedLine.length())
          {
            finished1 = true;
          }
          else
          {
            i++;
          }
        }
      }
    }

    return parsedLine;
  }


  public static String parseAB(String ab, boolean removeCopyrightStatement)
  {
    int i;
    boolean cleaned;

    if(ab.isEmpty())
    {
      return null;
    }
    else
    {
      if(removeCopyrightStatement)
      {
        i = 0;
        cleaned = false;

        while(!cleaned && i < CLEAN_PATTERN_ABSTRACT.length)
        {
          if(CLEAN_PATTERN_ABSTRACT[i].isMatch(ab))
          {
            ab = CLEAN_PATTERN_ABSTRACT[i].replace(ab);
            cleaned = true;
          }

          i++;
        }
      }

      return ab;
    }
  }

  /**
   * Rewrites letter-dot-letter as letter-comma-space-letter across the whole field, then splits
   * authors on a semicolon plus whitespace. An empty field gives an empty list.
   */
  public static ArrayList<String> parseAU(String au)
  {
    if(au.isEmpty())
    {
      return new ArrayList<>();
    }
    else
    {
      au = CLEAN_PATTERN_AU.replace(au);

      return new ArrayList<>(Arrays.asList(SPLIT_PATTERN_AU.split(au)));
    }
  }

  /**
   * parseIS, parseSO, parseTI, parseUT and parseVL follow the same rule as parseBP: an empty value
   * becomes null and anything else is returned unchanged.
   */
  public static String parseBP(String bp)
  {
    if(bp.isEmpty())
    {
      return null;
    }
    else
    {
      return bp;
    }
  }


  /**
   * After bracketed author lists are removed, takes the text before the first comma of each
   * address as its organization. Each name is kept once, in first-seen order.
   */
  public static ArrayList<String> parseC1Organizations(String c1)
  {
    int i;
    String cleanedC1;
    String organization[], splittedC1[];
    ArrayList<String> organizations;

    if(c1.isEmpty())
    {
      return new ArrayList<>();
    }
    else
    {
      cleanedC1 = CLEAN_PATTERN_C1.replace(c1);
      splittedC1 = SPLIT_PATTERN_C1.split(cleanedC1);
      organizations = new ArrayList<>();
      for(i = 0; i < splittedC1.length; i++)
      {
        organization = SPLIT_PATTERN_C1_ORGANIZATION.split(splittedC1[i]);
        if(!organizations.contains(organization[0]))
        {
          organizations.add(organization[0]);
        }
      }

      return organizations;
    }
  }

  /**
   * Takes the text after the last comma of each address as its country and normalises it with the
   * four country patterns in order. Each result is kept once, in first-seen order, so 'NY 10027'
   * and 'Boston, MA USA.' both add a single 'USA'.
   */
  public static ArrayList<String> parseC1Countries(String c1)
  {
    int i;
    String cleanedC1, country;
    String organization[], splittedC1[];
    ArrayList<String> countries;

    if(c1.isEmpty())
    {
      return new ArrayList<>();
    }
    else
    {
      cleanedC1 = CLEAN_PATTERN_C1.replace(c1);
      splittedC1 = SPLIT_PATTERN_C1.split(cleanedC1);
      countries = new ArrayList<>();
      for(i = 0; i < splittedC1.length; i++)
      {
        organization = SPLIT_PATTERN_C1_ORGANIZATION.split(splittedC1[i]);
        country = organization[organization.length - 1];
        country = CLEAN_PATTERN_C1_COUNTRY1.replace(country);
        country = CLEAN_PATTERN_C1_COUNTRY2.replace(country);
        country = CLEAN_PATTERN_C1_COUNTRY3.replace(country);
        country = CLEAN_PATTERN_C1_COUNTRY4.replace(country);
        if(!countries.contains(country))
        {
          countries.add(country);
        }
      }

      return countries;
    }
  }

  /**
   * Splits the CR field into references and returns one Reference for each entry with at least
   * three comma-separated parts; shorter entries are dropped. Part positions decide the fields:
   * year first, author then year, or, when neither of the first two parts is an integer, positions
   * inferred from where a DOI, volume or page part appears. Example: 'SMITH J, 2001, J APPL PHYS,
   * V12, P34' gives author 'SMITH J', year '2001', source 'J APPL PHYS', volume 'V12' and page
   * 'P34'.
   */
  public static ArrayList<Reference> parseCR(String cr, boolean saveMatchFieldsOnly)
  {
    int i, j;
    String author, year, source, volume, page, doi, citedReferenceString, matchKey;
    String cleanedCitedReferenceString, cleanedAuthor, cleanedSource, cleanedVolume, cleanedPage, cleanedDoi;
    String cleanedCR, splittedCleanedAuthor[], splittedCleanedDoi[], splittedCitedReferenceString[], splittedCR[];
    Reference citedReference;
    ArrayList<Reference> citedReferences;

    if(cr.isEmpty())
    {
      return new ArrayList<>();
    }
    else
    {
      // Clean the whole field before splitting, so IN PRESS markers and split DOIs do not create
      // or break the boundaries between references.
      cleanedCR = cr;
      for(i = 0; i < CLEAN_PATTERN_CR.length; i++)
      {
        cleanedCR = CLEAN_PATTERN_CR[i].replace(cleanedCR);
      }
      splittedCR = SPLIT_PATTERN_CR.split(cleanedCR);
      citedReferences = new ArrayList<>();
      for(i = 0; i < splittedCR.length; i++)
      {
        citedReferenceString = splittedCR[i];

        splittedCitedReferenceString = SPLIT_PATTERN_CR_CITED_REFERENCE.split(citedReferenceString);

        if(splittedCitedReferenceString.length > 2)
        {
          // Initialization
          author = null;
          // All six parts are reset for every entry, so nothing carries over from the previous
          // reference.
          year = null;
          source = null;
          volume = null;
          page = null;
          doi = null;

          // Parsing; a reference may start with the year when no author is given
          if(isInt(splittedCitedReferenceString[0]))
          {
            year = splittedCitedReferenceString[0];
            source = splittedCitedReferenceString[1];
            for(j = 2; j < splittedCitedReferenceString.length; j++)
            {
              // DOI is tested before page and volume, and a later part of the same kind overwrites
              // an earlier one.
              if(SPLIT_PATTERN_CR_DOI.isMatch(splittedCitedReferenceString[j]))
              {
                doi = splittedCitedReferenceString[j];
              }
              else if(SPLIT_PATTERN_CR_PAGE1.isMatch(splittedCitedReferenceString[j]))
              {
                page = splittedCitedReferenceString[j];
              }
              else if(SPLIT_PATTERN_CR_VOLUME1.isMatch(splittedCitedReferenceString[j]))
              {
                volume = splittedCitedReferenceString[j];
              }
            }
          }

          else if(isInt(splittedCitedReferenceString[1]))
          {
            author = splittedCitedReferenceString[0];
            year = splittedCitedReferenceString[1];
            source = splittedCitedReferenceString[2];
            for(j = 3; j < splittedCitedReferenceString.length; j++)
            {
              if(SPLIT_PATTERN_CR_DOI.isMatch(splittedCitedReferenceString[j]))
              {
                doi = splittedCitedReferenceString[j];
              }
              else if(SPLIT_PATTERN_CR_PAGE1.isMatch(splittedCitedReferenceString[j]))
              {
                page = splittedCitedReferenceString[j];
              }
              else if(SPLIT_PATTERN_CR_VOLUME1.isMatch(splittedCitedReferenceString[j]))
              {
                volume = splittedCitedReferenceString[j];
              }
            }
          }
          else{
            // With no integer year, author and source come from where a recognised part sits. A
            // DOI or volume at index 2 makes parts 0 and 1 author and source. A volume at index 1
            // makes part 0 the source with no author. A page seen before any volume also takes
            // parts 0 and 1. Year stays null, so makeMatchKey returns null here.
            for(j = 1; j < splittedCitedReferenceString.length; j++)
            {
              if(SPLIT_PATTERN_CR_DOI.isMatch(splittedCitedReferenceString[j]))
              {
                doi = splittedCitedReferenceString[j];
                if(j == 2)
                {
                  author = splittedCitedReferenceString[0];
                  source = splittedCitedReferenceString[1];
                }
              }
              else if(SPLIT_PATTERN_CR_VOLUME2.isMatch(splittedCitedReferenceString[j]))
              {
                volume = splittedCitedReferenceString[j];
                if(j == 1)
                {
                  source = splittedCitedReferenceString[0];
                }
                else if(j == 2)
                {
                  author = splittedCitedReferenceString[0];
                  source = splittedCitedReferenceString[1];
                }
              }
              else if(SPLIT_PATTERN_CR_PAGE2.isMatch(splittedCitedReferenceString[j]))
              {
                page = splittedCitedReferenceString[j];
                if(volume == null)
                {
                  author = splittedCitedReferenceString[0];
                  source = splittedCitedReferenceString[1];
                }
              }
            }
          }

          // Clean cited reference string
          cleanedCitedReferenceString = citedReferenceString;
          if(cleanedCitedReferenceString != null)
          {
            // Runs of spaces are collapsed and the ends trimmed only when a run of two or more
            // spaces is present.
            if(CONTAINS_PATTERN_MULTIPLE_SPACES.isMatch(cleanedCitedReferenceString))
            {
              cleanedCitedReferenceString = CLEAN_PATTERN_MULTIPLE_SPACES.replace(cleanedCitedReferenceString);
              cleanedCitedReferenceString = cleanedCitedReferenceString.trim();
            }
          }

          // Clean author
          cleanedAuthor = author;
          if(cleanedAuthor != null)
          {
            if(CONTAINS_PATTERN_MULTIPLE_SPACES.isMatch(cleanedAuthor))
            {
              cleanedAuthor = CLEAN_PATTERN_MULTIPLE_SPACES.replace(cleanedAuthor);
              cleanedAuthor = cleanedAuthor.trim();
            }
            if(CONTAINS_PATTERN_SPACE_AND_DASH.isMatch(cleanedAuthor))
            {
              for(j = 0; j < CLEAN_PATTERN_CR_AUTHOR1.length; j++)
              {
                cleanedAuthor = CLEAN_PATTERN_CR_AUTHOR1[j].replace(cleanedAuthor);
              }
            }
            if(CONTAINS_PATTERN_DOT_BUT_NO_SPACES.isMatch(cleanedAuthor))
            {
              cleanedAuthor = CLEAN_PATTERN_CR_AUTHOR2.replace(cleanedAuthor);
            }
            // The trailing-dot entry, AUTHOR3[0], is the guard for the whole AUTHOR3 group.
            if(CLEAN_PATTERN_CR_AUTHOR3[0].isMatch(cleanedAuthor))
            {
              for(j = 0; j < CLEAN_PATTERN_CR_AUTHOR3.length; j++)
              {
                cleanedAuthor = CLEAN_PATTERN_CR_AUTHOR3[j].replace(cleanedAuthor);
              }
            }
            if(CONTAINS_PATTERN_DOT_AND_ENDS_WITH_CAPITAL_LETTER_OR_SPACE_OR_DOT.isMatch(cleanedAuthor))
            {
              for(j = 0; j < CLEAN_PATTERN_CR_AUTHOR4.length; j++)
              {
                cleanedAuthor = CLEAN_PATTERN_CR_AUTHOR4[j].replace(cleanedAuthor);
              }
            }
            if(CONTAINS_PATTERN_DOT_AND_DASH.isMatch(cleanedAuthor))
            {
              cleanedAuthor = CLEAN_PATTERN_CR_AUTHOR5.replace(cleanedAuthor);
            }
            cleanedAuthor = cleanedAuthor.trim();
            // Split the trimmed name on whitespace to check whether it ends in two single-letter
            // initials, which AUTHOR6 then joins.
            splittedCleanedAuthor = SPLIT_PATTERN_CR_AUTHOR.split(cleanedAuthor);
            if((splittedCleanedAuthor.length > 1) && (splittedCleanedAuthor[splittedCleanedAuthor.length - 1].length() == 1) && (splittedCleanedAuthor[splittedCleanedAuthor.length - 2].length() == 1))
            {
              cleanedAuthor = CLEAN_PATTERN_CR_AUTHOR6.replace(cleanedAuthor);
            }
            // Adds the surname/initials comma. For example, 'SMITH JK' becomes 'SMITH, JK', which
            // makeMatchKey reduces to 'smithj'.
            if(CONTAINS_PATTERN_ENDS_WITH_SPACE_AND_AT_MOST_FIVE_CHARACTERS.isMatch(cleanedAuthor))
            {
              cleanedAuthor = CLEAN_PATTERN_CR_AUTHOR7[0].replace(cleanedAuthor);
            }
            else
            {
              cleanedAuthor = CLEAN_PATTERN_CR_AUTHOR7[1].replace(cleanedAuthor);
            }
          }

          // Clean source
          cleanedSource = source;
          if(cleanedSource != null)
          {
            if(CONTAINS_PATTERN_BEGINS_WITH_BRACKET.isMatch(cleanedSource))
            {
              cleanedSource = CLEAN_PATTERN_CR_SOURCE1.replace(cleanedSource);
            }
            if(CONTAINS_PATTERN_MULTIPLE_SPACES.isMatch(cleanedSource))
            {
              for(j = 0; j < CLEAN_PATTERN_CR_SOURCE2.length; j++)
              {
                cleanedSource = CLEAN_PATTERN_CR_SOURCE2[j].replace(cleanedSource);
              }
            }
            cleanedSource = cleanedSource.trim();
          }

          // Clean volume
          cleanedVolume = volume;
          if(cleanedVolume != null)
          {
            for(j = 0; j < CLEAN_PATTERN_CR_VOLUME.length; j++)
            {
              cleanedVolume = CLEAN_PATTERN_CR_VOLUME[j].replace(cleanedVolume);
            }
          }

          // Clean page
          cleanedPage = page;
          // A page part starting with 'Patent' matched the page pattern only through its leading P
          // and is dropped.
          if(cleanedPage != null && cleanedPage.startsWith("Patent"))
          {
            cleanedPage = null;
          }
          if(cleanedPage != null)
          {
            for(j = 0; j < CLEAN_PATTERN_CR_PAGE.length; j++)
            {
              cleanedPage = CLEAN_PATTERN_CR_PAGE[j].replace(cleanedPage);
            }
            cleanedPage = cleanedPage.trim();
            // A page that still contains whitespace after cleaning is not a single page number and
            // is dropped.
            if(CONTAINS_PATTERN_SPACE.isMatch(cleanedPage))
            {
              cleanedPage = null;
            }
          }

          // Clean DOI
          cleanedDoi = doi;
          // Example: 'DOI [10.1/x]' loses 'DOI ' and does not start with '10', so it keeps only
          // the text before any whitespace followed by '10'. It then loses the '[', and DOI3 drops
          // the trailing ']', giving '10.1/x'. A value that still does not start with '10' becomes
          // null.
          if(cleanedDoi != null && (cleanedDoi.startsWith("DOI")))
          {
            for(j = 0; j < CLEAN_PATTERN_CR_DOI1.length; j++)
            {
              cleanedDoi = CLEAN_PATTERN_CR_DOI1[j].replace(cleanedDoi);
            }
            if(!cleanedDoi.startsWith("10"))
            {
              splittedCleanedDoi = cleanedDoi.split("\\s+10");
              cleanedDoi = splittedCleanedDoi[0];
              cleanedDoi = CLEAN_PATTERN_CR_DOI2.replace(cleanedDoi);
              if(!cleanedDoi.startsWith("10"))
              {
                cleanedDoi = null;
              }
            }
            if(cleanedDoi != null)
            {
              for(j = 0; j < CLEAN_PATTERN_CR_DOI3.length; j++)
              {
                cleanedDoi = CLEAN_PATTERN_CR_DOI3[j].replace(cleanedDoi);
              }
              cleanedDoi = cleanedDoi.toLowerCase().trim();
            }
          }

          // Make match key
          matchKey = makeMatchKey(cleanedAuthor, year, cleanedSource, cleanedVolume, cleanedPage);

          // Create cited reference and store
          citedReference = new Reference();
          // With saveMatchFieldsOnly set, only the DOI and match key are filled in. Otherwise the
          // stored volume and page are the parts as split, before the volume and page cleaning.
          if(!saveMatchFieldsOnly)
          {
            citedReference.referenceString = cleanedCitedReferenceString;
            citedReference.authors.add(cleanedAuthor);
            citedReference.source = cleanedSource;
            citedReference.year = year;
            citedReference.volume = volume;
            citedReference.page = page;
          }
          citedReference.doi = cleanedDoi;
          citedReference.matchKey = matchKey;
          citedReferences.add(citedReference);

        }
      }

      // Return results
      return citedReferences;
    }
  }

  public static ArrayList<String> parseDE(String de)
  {
    if(de.isEmpty())
    {
      return new ArrayList<>();
    }
    else
    {
      // Keywords are split on a semicolon plus whitespace. An empty field gives an empty list.
      return new ArrayList<>(Arrays.asList(SPLIT_PATTERN_DE.split(de)));
    }
  }

  public static String parseDI(String di)
  {
    if(di.isEmpty())
    {
      return null;
    }
    else
    {
      // Lowercased, matching the case of the DOIs that parseCR produces.
      return di.toLowerCase();
    }
  }

  public static String parseEP(String ep)
  {
    // An empty value or a lone '+' or '&' is treated as having no end page.
    if(ep.isEmpty() || ep.equals("+") || ep.equals("&"))
    {
      return null;
    }
    else
    {
      return ep;
    }
  }

  public static ArrayList<String> parseID(String id)
  {
    if(id.isEmpty())
    {
      return new ArrayList<>();
    }
    else
    {
      // Uses the same semicolon-plus-whitespace split as parseDE.
      return new ArrayList<>(Arrays.asList(SPLIT_PATTERN_DE.split(id)));
    }
  }

  public static String parseIS(String is)
  {
    if(is.isEmpty())
    {
      return null;
    }
    else
    {
      return is;
    }
  }

  /**
   * Returns -1 for empty, non-numeric or out-of-int-range input and for any value below -1, so a
   * missing year is always -1. For example, '2001' gives 2001 and 'n.d.' gives -1.
   */
  public static int parsePY(String py)
  {
    int year;

    if(py.isEmpty())
    {
      year = -1;
    }
    else
    {
      try
      {
        year = Integer.parseInt(py);

        if(year < -1)
        {
          year = -1;
        }
      }
      catch(NumberFormatException e)
      {
        year = -1;
      }
    }

    return year;
  }

  public static String parseSO(String so)
  {
    if(so.isEmpty())
    {
      return null;
    }
    else
    {
      return so;
    }
  }

  /**
   * Empty or non-numeric counts become 0. Negative numbers are returned as parsed.
   */
  public static int parseTC(String tc)
  {
    int nCitations;

    if(tc.isEmpty())
    {
      nCitations = 0;
    }
    else
    {
      try
      {
        nCitations = Integer.parseInt(tc);
      }
      catch(NumberFormatException e)
      {
        nCitations = 0;
      }
    }

    return nCitations;
  }

  public static String parseTI(String ti)
  {
    if(ti.isEmpty())
    {
      return null;
    }
    else
    {
      return ti;
    }
  }

  public static String parseUT(String ut)
  {
    if(ut.isEmpty())
    {
      return null;
    }
    else
    {
      return ut;
    }
  }

  public static String parseVL(String vl)
  {
    if(vl.isEmpty())
    {
      return null;
    }
    else
    {
      return vl;
    }
  }



  /**
   * Builds a lowercase key of the form author_year_... . It returns null when author or year is
   * missing, when the author has no letters a-z, when a volume comes without a begin page, or when
   * source and volume are both missing. Examples: ('SMITH, J', '2001', any, '12', '34') gives
   * 'smithj_2001_12_34'; ('SMITH, J', '2001', 'J Appl Phys', null, null) gives 'smithj_2001_jap'.
   */
  public static String makeMatchKey(String firstAuthor, String year, String source, String volume, String beginPage)
  {
    int j;
    String author;
    String splittedFirstAuthor[];
    StringBuilder matchKeyBuilder;

    if(firstAuthor == null || year == null)
    {
      return null;
    }
    else
    {
      // Splits on a comma followed by whitespace, the separator that the AUTHOR7 patterns insert.
      // All pieces but the last are joined, followed by the first letter of the last piece.
      splittedFirstAuthor = firstAuthor.split("[,]\\s");
      if(splittedFirstAuthor.length > 1)
      {
        StringBuilder authorBuilder = new StringBuilder();
        for(j = 0; j < splittedFirstAuthor.length - 1; j++)
        {
          authorBuilder.append(splittedFirstAuthor[j]);
        }
        authorBuilder.append(splittedFirstAuthor[splittedFirstAuthor.length - 1].substring(0, 1));
        author = authorBuilder.toString();
      }
      else
        author = firstAuthor;

      // Only ASCII a-z survives, so digits, accented letters and punctuation vanish. A name made
      // only of such characters gives no key.
      matchKeyBuilder = new StringBuilder(author.toLowerCase().replaceAll("[^a-z]", ""));
      if(matchKeyBuilder.length() == 0)
      {
        return null;
      }
      matchKeyBuilder.append("_" + year);
      if(volume != null && beginPage != null)
      {
        matchKeyBuilder.append("_" + volume.toLowerCase());
        matchKeyBuilder.append("_" + beginPage.toLowerCase());
      }
      else if(source != null && volume == null)
      {
        source = source.replaceAll("\\s+", "");
        // The source shrinks to its first three non-space characters, or fewer if it is shorter.
        matchKeyBuilder.append("_" + source.toLowerCase().substring(0, source.length() > 3 ? 3 : source.length()));
        if(beginPage != null)
        {
          matchKeyBuilder.append("_" + beginPage.toLowerCase());
        }
      }
      else
        return null;
    }

    return matchKeyBuilder.toString();
  }

  /**
   * True when Integer.parseInt accepts the text, which allows a leading sign but no spaces.
   * parseCR uses it to find the year part of a cited reference.
   */
  private static boolean isInt(String s)
  {
    try
    {
      Integer.parseInt(s);
      return true;
    }
    catch(NumberFormatException e)
    {
      return false;
    }
  }
}
