/*
 * Static helpers for delimited text and Pajek-style files: opening a stream from a URI, detecting
 * a line's delimiter, splitting lines with quote handling, checking field values, and formatting
 * numbers and strings for output. Delimiter detection calls parseDelimitedLine with each candidate
 * in DELIMITERS order. The value parsers turn a bad field into a FileReadException carrying the
 * line number, and most of them treat "" and "null" as empty through isEmptyString. formatString
 * quotes a field that holds a quote or any delimiter, using the doubled-quote form that
 * parseDelimitedLine reads back.
 */
package com.lanvonix;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

public class FileParser {
  public static final char TAB_DELIMITER = '\t';
  public static final char SEMICOLON_DELIMITER = ';';
  public static final char COMMA_DELIMITER = ',';
  public static final char DEFAULT_DELIMITER = TAB_DELIMITER;
  /**
   * Order matters: detectLineDelimiter tries tab, then semicolon, then comma, and formatString
   * quotes any text containing one of the three.
   */
  public static final char DELIMITERS[] = {TAB_DELIMITER, SEMICOLON_DELIMITER, COMMA_DELIMITER};

  /**
   * Any failure, including a URI that cannot become a URL or a failed connection, surfaces as an
   * IOException with a fixed message.
   */
  public static InputStream getInputStream(URI uri) throws IOException {
    InputStream inputStream = null;
    try{
      inputStream = uri.toURL().openConnection().getInputStream();

    }
    catch (Exception e){
      throw new IOException("File cannot be found.");
    }
    return inputStream;
  }

  public static char detectHeaderLineDelimiter(String line) throws IOException {
    return detectLineDelimiter(line);
  }

  /**
   * Returns the first delimiter that splits the line into more than one field; a quote error under
   * one delimiter just moves on to the next. For "a;b,c", tab gives 1 field and semicolon gives 2,
   * so ';' is returned. A single-column line falls back to tab.
   */
  public static char detectLineDelimiter(String line) throws IOException {
    for (int i=0; i<DELIMITERS.length; i++) {
      try {
        if(parseDelimitedLine(line, DELIMITERS[i], -1).size() > 1)return DELIMITERS[i];
      }catch(IOException e) {
      }
    }
    return DEFAULT_DELIMITER;
  }

  // Splits a line on the delimiter; fields may be quoted, with a doubled quote standing for a literal quote.
  public static Vector<String> parseDelimitedLine(String delimitedLine, char delimiter, int lineNumber) throws IOException {
    // A null line gives null rather than an empty vector.
    if(delimitedLine == null)return null;
    Vector<String> parsedLine = new Vector<String>();
    int j, k, i=0;
    StringBuilder s;
    boolean finished = false, quotedFinished;
    while(!finished) {
      while(i < delimitedLine.length() && delimitedLine.charAt(i) == ' ')i++;
      // Reaching the end adds an empty field, so an empty line gives [""] and "a,b," gives
      // ["a","b",""].
      if(i >= delimitedLine.length()) {
        parsedLine.add("");
        finished = true;
      }else if(delimitedLine.charAt(i) == '\"') {
        s = new StringBuilder();
        quotedFinished = false;
        while(!quotedFinished) {
          i++;
          if(i >= delimitedLine.length())throw new FileReadException("Incorrect use of quotes.", lineNumber);
          if(delimitedLine.charAt(i) == '\"') {
            i++;
            if(i < delimitedLine.length() && delimitedLine.charAt(i) == '\"')s.append('\"');
            else quotedFinished = true;
          }else{
            s.append(delimitedLine.charAt(i));
          }
        }
        parsedLine.add(s.toString());
        while(i < delimitedLine.length() && delimitedLine.charAt(i) == ' ')i++;
        if(i >= delimitedLine.length())finished = true;
        else if(delimitedLine.charAt(i) == delimiter)i++;
        else throw new FileReadException("Incorrect use of quotes.", lineNumber);
      }else{
        // k tracks the last non-space character, which trims trailing spaces: "a b  ,c" gives "a
        // b". For an empty field such as the middle of ",,", k stays at j-1 and the substring is
        // "".
        j=i;
        k=i-1;
        while(i < delimitedLine.length() && delimitedLine.charAt(i) != delimiter) {
          // A quote inside an unquoted field is an error.
          if(delimitedLine.charAt(i) == '\"')throw new FileReadException("Incorrect use of quotes.", lineNumber);
          if(delimitedLine.charAt(i) != ' ')k = i;
          i++;
        }
        parsedLine.add(delimitedLine.substring(j, k+1));
        if(i >= delimitedLine.length())finished = true;
        else  i++;
      }
    }
    return parsedLine;
  }

  /**
   * Splits on runs of tabs and spaces rather than one delimiter, so no empty fields appear and a
   * blank line gives an empty vector. Quoting works as in parseDelimitedLine, but errors are plain
   * IOExceptions without a line number.
   */
  public static Vector<String> parseDelimitedLinePajekFile(String delimitedLine) throws IOException {
    if(delimitedLine == null)return null;
    Vector<String> parsedLine = new Vector<String>();
    int j, i=0;
    StringBuilder s;
    boolean finished = false, quotedFinished;
    while(!finished) {
      while(i < delimitedLine.length() && (delimitedLine.charAt(i) == '\t' || delimitedLine.charAt(i) == ' '))i++;
      // Unlike parseDelimitedLine, the end of the line adds no trailing empty field.
      if(i >= delimitedLine.length())finished = true;
      else if(delimitedLine.charAt(i) == '\"') {
        s = new StringBuilder();
        quotedFinished = false;
        while(!quotedFinished) {
          i++;
          if(i >= delimitedLine.length())throw new IOException("Incorrect use of quotes.");
          if(delimitedLine.charAt(i) == '\"') {
            i++;
            if(i < delimitedLine.length() && delimitedLine.charAt(i) == '\"') s.append('\"');
            else {
              // A closing quote must be followed by a tab, a space or the end, so "\"a\"b" throws.
              if(i < delimitedLine.length() && delimitedLine.charAt(i) != '\t' && delimitedLine.charAt(i) != ' ')throw new IOException("Incorrect use of quotes.");
              quotedFinished = true;
            }
          }else{
            s.append(delimitedLine.charAt(i));
          }
        }
        parsedLine.add(s.toString());
      }else{
        j=i;
        while(i<delimitedLine.length() && delimitedLine.charAt(i) != '\t' && delimitedLine.charAt(i) != ' ') {
          if(delimitedLine.charAt(i) == '\"')throw new IOException("Incorrect use of quotes.");
          i++;
        }
        parsedLine.add(delimitedLine.substring(j, i));
      }
    }
    return parsedLine;
  }

  /**
   * Returns the first line that is neither blank nor a comment starting with '%', or null at the
   * end of the stream.
   */
  public static String skipEmptyLinesPajekFile(LineNumberReader reader) throws IOException {
    String line = reader.readLine();
    while((line!= null) && (isEmptyString(line.trim()) || line.trim().startsWith("%")))line = reader.readLine();
    return line;
  }

  /**
   * Checks the given line first, then reads on until a trimmed line starts with the tag, ignoring
   * case; tag "*Vertices" matches "*vertices 10". Returns null if the stream ends first.
   */
  public static String skipLinesPajekFile(LineNumberReader reader, String line, String tag) throws IOException {
    tag = tag.toLowerCase();
    while ((line != null) && !line.trim().toLowerCase().startsWith(tag)) line = reader.readLine();
    return line;
  }

  public static String parseId(String s, int lineNumber) throws FileReadException {
    // Rejects "" and "null" in any case; s must not be null because isEmptyString calls equals on
    // it.
    if(isEmptyString(s))throw new FileReadException("Item without ID.", lineNumber);
    return s;
  }

  public static URL parseURL(String s, int lineNumber) throws FileReadException {
    URL url;
    try {
      // An empty field gives a null URL rather than an error.
      if(isEmptyString(s))url = null;
      else url = new URL(s);
    } catch (MalformedURLException e) {
      throw new FileReadException("Invalid URL.", lineNumber);
    }
    return url;
  }

  public static double parseCoordinate(String s, int lineNumber) throws FileReadException {
    double coordinate;
    try {
      coordinate = Double.parseDouble(s);
      // Double.parseDouble accepts "NaN" and "Infinity", so they are rejected here; the thrown
      // NumberFormatException is caught below and rethrown with the line number.
      if(Double.isInfinite(coordinate) || Double.isNaN(coordinate))throw new NumberFormatException();
    } catch	(NumberFormatException e) {
      throw new FileReadException("Coordinates must be numbers.", lineNumber);
    }
    return coordinate;
  }

  public static double parseWeight(String s, int lineNumber) throws FileReadException {
    double weight;
    try {
      weight = Double.parseDouble(s);
      // Zero is allowed; negatives, infinities and NaN are rejected.
      if(weight < 0 || Double.isInfinite(weight) || Double.isNaN(weight))throw new NumberFormatException();
    } catch	(NumberFormatException e) {
      throw new FileReadException("Weights must be non-negative numbers.", lineNumber);
    }
    return weight;
  }

  public static double parseNormalizedWeight(String s, int lineNumber) throws FileReadException {
    double normalizedWeight;
    try {
      normalizedWeight = Double.parseDouble(s);
      if(normalizedWeight < 0 || Double.isInfinite(normalizedWeight) || Double.isNaN(normalizedWeight))throw new NumberFormatException();
    } catch	(NumberFormatException e) {
      throw new FileReadException("Normalized weights must be non-negative numbers.", lineNumber);
    }
    return normalizedWeight;
  }

  public static double parseScore(String s, boolean emptyIsAllowed, int lineNumber) throws FileReadException {
    double score;
    try {
      // When empty is allowed, "" or "null" gives NaN; only infinite values are rejected after
      // parsing.
      if(emptyIsAllowed && isEmptyString(s)) return Double.NaN;
      score = (double)Double.parseDouble(s);
      if(Double.isInfinite(score))throw new NumberFormatException();
    } catch (NumberFormatException e) {
      throw new FileReadException("Scores must be numbers.", lineNumber);
    }
    return score;
  }

  public static Integer parseCluster(String s, boolean emptyIsAllowed, int minNClusters, int maxNClusters, int lineNumber) throws FileReadException {
    Integer cluster;
    try {
      if(emptyIsAllowed && isEmptyString(s))cluster = null;
      else {
        // Whole numbers written as decimals such as "3.0" pass, while "2.5" fails the remainder
        // check; NaN and infinity also fail it, since their remainder is NaN.
        double d = Double.valueOf(s);

        if(d % 1 != 0)
          throw new NumberFormatException();
        cluster = (int)d;
        if(cluster < minNClusters || cluster > maxNClusters || Double.isNaN(cluster))throw new NumberFormatException();
        // The range check applies to the 1-based input, which is then made 0-based: "3" with range
        // 1 to 10 returns 2. When minNClusters is 0, input 0 becomes -1 and null is returned.
        cluster--;
        if(cluster < 0)cluster = null;
      }
    } catch (NumberFormatException e) {
      throw new FileReadException("Cluster numbers must be integers between "+minNClusters+" and "+maxNClusters+".", lineNumber);
    }
    return cluster;
  }

  public static Color parseColor(String redString, String greenString, String blueString, int lineNumber) throws FileReadException {
    Color color;
    try {
      // All three empty gives null. Otherwise each must be a whole number from 0 to 255, such as
      // "128.0". A mix of empty and filled fields fails, because Double.valueOf throws on "" or
      // "null".
      if(isEmptyString(redString) && isEmptyString(greenString) && isEmptyString(blueString))color = null;
      else {
        double d1 = Double.valueOf(redString);
        double d2 = Double.valueOf(greenString);
        double d3 = Double.valueOf(blueString);
        if(d1 % 1 != 0 || d2 % 1 != 0 || d3 % 1 != 0)
          throw new NumberFormatException();

        int red = (int)d1;
        int green = (int)d2;
        int blue = (int)d3;
        if(red < 0 || red > 255 || green < 0 || green > 255 || blue < 0 || blue > 255)throw new NumberFormatException();
        color = new Color(red, green, blue);
      }
    } catch (NumberFormatException e) {
      throw new FileReadException("Color components must be integers between 0 and 255.", lineNumber);
    }
    return color;
  }

  public static Integer parseColor(String s, int lineNumber) throws FileReadException {
    Integer color;
    try {
      // An empty field gives null; otherwise it must be a whole number from 0 to 255.
      if(isEmptyString(s))  color = null;
      else{
        double d = Double.valueOf(s);

        if(d % 1 != 0)
          throw new NumberFormatException();
        color = (int)d;
        if(color < 0 || color > 255)throw new NumberFormatException();
      }
    } catch (NumberFormatException e) {
      throw new FileReadException("Color components must be integers between 0 and 255.", lineNumber);
    }
    return color;
  }

  public static double parseColorValue(String s, boolean emptyIsAllowed, int lineNumber) throws FileReadException {
    double colorValue;
    try {
      // Accepts values from 0 to 1 inclusive; when empty is allowed, "" or "null" gives NaN.
      if(emptyIsAllowed && isEmptyString(s))  colorValue = Double.NaN;
      else{
        colorValue = Double.parseDouble(s);
        if(colorValue < 0 || colorValue > 1)  throw new NumberFormatException();
      }
    } catch (NumberFormatException e) {
      throw new FileReadException("Color values must be numbers between 0 and 1.", lineNumber);
    }
    return colorValue;
  }

  public static double parseCooccurrence(String s, int lineNumber) throws FileReadException {
    double cooccurrence;
    try {
      cooccurrence = Double.parseDouble(s);
      // Zero is allowed; negatives, infinities and NaN are rejected.
      if(cooccurrence < 0 || Double.isInfinite(cooccurrence) || Double.isNaN(cooccurrence))throw new NumberFormatException();
    } catch	(NumberFormatException e) {
      throw new FileReadException("The strength of the link between two items must be a non-negative number.", lineNumber);
    }
    return cooccurrence;
  }

  public static boolean isEmptyString(String s) {
    // Text "null" in any case, such as "NULL", counts as empty.
    return s.equals("") || s.equalsIgnoreCase("null");
  }

  public static boolean isDouble(String s) {
    try {
      Double.parseDouble(s);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  public static boolean isInt(String s) {
    try {
      Integer.parseInt(s);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  public static String formatDouble(double d) {
    // Gives up to four decimals without trailing zeros and always uses '.', so 2.5 gives "2.5" and
    // 1.23456 gives "1.2346". NaN gives "", the empty form parseScore can accept.
    if(Double.isNaN(d)) return "";
    return new DecimalFormat("0.####", new DecimalFormatSymbols(Locale.US)).format(d);
  }

  public static String formatDouble(double d, int nDecimals) {
    if(Double.isNaN(d)) return "";
    // Fixed decimals with grouping off and US symbols, so 12345.6 with 2 decimals gives
    // "12345.60".
    DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getNumberInstance();
    decimalFormat.setMinimumFractionDigits(nDecimals);
    decimalFormat.setMaximumFractionDigits(nDecimals);
    decimalFormat.setGroupingUsed(false);
    decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
    return decimalFormat.format(d);
  }

  public static String formatInt(int i) {
    return i+"";
  }

  public static String formatJSON(String s) {
    if(s == null) return "";
    String escapeCharacter = "\\\\";
    boolean containsBackslashes = s.indexOf("\\") != -1;
    // Backslashes are doubled before quotes are escaped; the other order would double the
    // backslash added before each quote. For example, a"b\c gives "a\"b\\c".
    if(containsBackslashes)s = s.replaceAll("\\\\", escapeCharacter+"\\\\");
    boolean containsQuotes = s.indexOf("\"") != -1;
    if(containsQuotes)s = s.replaceAll("\"", escapeCharacter+"\"");

    return "\""+s+"\"";
  }

  public static String formatString(String s) {
    return formatString(s, false);
  }

  public static String formatString(String s, boolean alwaysBetweenQuotes) {
    return formatString(s, "\"", alwaysBetweenQuotes);
  }

  /**
   * By default each quote is doubled; the result is wrapped in quotes when requested or when it
   * holds a quote or any delimiter. So a,b gives "a,b" and say "hi" gives "say ""hi""". A null
   * gives "".
   */
  public static String formatString(String s, String escapeCharacter, boolean alwaysBetweenQuotes) {
    if(s == null) return "";
    boolean containsQuotes = s.indexOf("\"") != -1;
    if(containsQuotes)s = s.replaceAll("\"", escapeCharacter+"\"");
    boolean containsDelimiter = false;
    for (int i=0; !containsDelimiter && i<DELIMITERS.length; i++) containsDelimiter = s.indexOf(DELIMITERS[i]) != -1;
    if(alwaysBetweenQuotes || containsQuotes || containsDelimiter)s = "\""+s+"\"";

    return s;
  }

  public static String formatFileNameForErrorMessage(String s) {
    // Longer names are cut to 47 characters plus "...", which makes 50 in total.
    if(s.length() <= 50)  return s;
    else return s.substring(0,47)+"...";
  }

  public static boolean containsCJKVCharacter(String s) {
    boolean containsCJKVCharacter = false;
    int codepoint;
    // Steps by code point, so a surrogate pair counts as one character, and stops at the first
    // ideographic one.
    for (int i=0; !containsCJKVCharacter && i<s.length(); i+=Character.charCount(codepoint)) {
      codepoint =	s.codePointAt(i);
      containsCJKVCharacter = Character.isIdeographic(codepoint);
    }
    return containsCJKVCharacter;
  }
}
