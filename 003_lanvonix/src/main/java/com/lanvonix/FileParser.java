/*
 * Splits delimited and Pajek-style text lines into fields, turns field text into checked values,
 * and formats values back into field text. parseDelimitedLine splits on one delimiter, which
 * detectLineDelimiter can guess by trying tab, semicolon and comma in turn; Pajek lines are split
 * on runs of spaces and tabs, and the Pajek reader helpers skip blank, '%' comment or untagged
 * lines. Each parse method returns a value or throws FileReadException with the line number. The
 * format methods write US decimal points and double and wrap quotes the way parseDelimitedLine
 * undoes them. All members are static and keep no state.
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
	 * The order matters: detectLineDelimiter tries these in turn, so a line holding both tabs and
	 * commas is taken as tab-delimited, and formatString quotes any value containing any of the
	 * three.
	 */
	public static final char DELIMITERS[] = new char[] { TAB_DELIMITER,SEMICOLON_DELIMITER,COMMA_DELIMITER };

	/**
	 * Any failure while converting the URI or opening the connection becomes an IOException with a
	 * fixed message, and the underlying cause is not kept; the caller must close the returned
	 * stream.
	 */
	public static InputStream getInputStream(URI uri) throws IOException {
		InputStream inputStream = null;
		try {
			inputStream = uri.toURL().openConnection().getInputStream();
			return inputStream;
		} catch (Exception e) {
			throw new IOException("File cannot be found.");
		}
	}

	public static char detectHeaderLineDelimiter(String line) throws IOException {
		return detectLineDelimiter(line);
	}

	// Returns the first delimiter that splits the line into more than one field
	public static char detectLineDelimiter(String line) throws IOException {
		for (int i = 0; i < DELIMITERS.length; i++) {
			try {
				// Parse errors are caught below, so -1 stands as the line number. Example: "a;b"
				// gives one field with tab and is skipped, then gives ["a","b"] with ';', so ';'
				// is returned. A line with an unbalanced quote fails for every delimiter and falls
				// back to tab.
				if (parseDelimitedLine(line,DELIMITERS[i],-1).size()<=1)
					continue;
				return DELIMITERS[i];
			} catch (IOException e) {
			}
		}
		return DEFAULT_DELIMITER;
	}

	/**
	 * Splits on the delimiter, trimming spaces (not tabs) around each field. The result always has
	 * at least one field: an empty line gives [""], and a trailing delimiter adds a final "".
	 * Example with ',': a, "b""c" , gives ["a", "b\"c", ""].
	 */
	public static Vector<String> parseDelimitedLine(String delimitedLine, char delimiter, int lineNumber) throws IOException {
		if (delimitedLine==null)
			return null;
		Vector<String> parsedLine = new Vector<String>();
		int i = 0;
		boolean finished1 = false;
		while(!finished1) {
			while((i<delimitedLine.length()) && (delimitedLine.charAt(i)==' '))
				i++;
			// The end is reached here only at the start of a field, so a blank line or a delimiter
			// at the very end yields one empty field.
			if (i>=delimitedLine.length()) {
				parsedLine.add("");
				finished1 = true;
			} else if (delimitedLine.charAt(i)=='"') {
				// Quoted field; a doubled quote stands for a literal quote
				StringBuilder s = new StringBuilder();
				boolean finished2 = false;
				while (!finished2) {
					i++;
					if (i>=delimitedLine.length())
						throw new FileReadException("Incorrect use of quotes.",lineNumber);
					if (delimitedLine.charAt(i)=='"') {
						i++;
						if ((i<delimitedLine.length()) && (delimitedLine.charAt(i)=='"'))
							s.append('"');
						else
							finished2 = true;
					} else
						s.append(delimitedLine.charAt(i));
				}
				parsedLine.add(s.toString());
				while((i<delimitedLine.length()) && (delimitedLine.charAt(i)==' '))
					i++;
				// After a closing quote only spaces may come before the delimiter or the line end;
				// any other character is an error.
				if (i>=delimitedLine.length())
					finished1 = true;
				else if (delimitedLine.charAt(i)==delimiter)
					i++;
				else
					throw new FileReadException("Incorrect use of quotes.",lineNumber);
			} else {
				// Unquoted field; trailing spaces are dropped
				int j = i;
				// k marks the last non-space character, so trailing spaces are cut; if the
				// delimiter comes right away, k stays at i-1 and the field is "".
				int k = i-1;
				while((i<delimitedLine.length()) && (delimitedLine.charAt(i)!=delimiter)) {
					if (delimitedLine.charAt(i)=='"')
						throw new FileReadException("Incorrect use of quotes.",lineNumber);
					else if (delimitedLine.charAt(i)!=' ')
						k = i;
					i++;
				}
				parsedLine.add(delimitedLine.substring(j,k+1));
				if (i>=delimitedLine.length())
					finished1 = true;
				else
					i++;
			}
		}
		return parsedLine;
	}

	/**
	 * Pajek variant: fields are separated by any run of spaces and tabs, so no empty fields occur
	 * and a blank line gives an empty vector. Errors are plain IOExceptions without a line number.
	 */
	public static Vector<String> parseDelimitedLinePajekFile(String delimitedLine) throws IOException {
		if (delimitedLine==null)
			return null;
		Vector<String> parsedLine = new Vector<String>();
		int i = 0;
		boolean finished1 = false;
		while(!finished1) {
			while ((i<delimitedLine.length()) && ((delimitedLine.charAt(i)=='\t') || (delimitedLine.charAt(i)==' ')))
				i++;
			if (i>=delimitedLine.length()) {
				finished1 = true;
			} else if (delimitedLine.charAt(i)=='"') {
				StringBuilder s = new StringBuilder();
				boolean finished2 = false;
				while (!finished2) {
					i++;
					if (i>=delimitedLine.length())
						throw new IOException("Incorrect use of quotes.");
					if (delimitedLine.charAt(i)=='"') {
						i++;
						// A closing quote must be followed by a space, a tab or the line end; a
						// doubled quote is a literal quote.
						if ((i<delimitedLine.length()) && (delimitedLine.charAt(i)=='"'))
							s.append('"');
						else if ((i<delimitedLine.length()) && (delimitedLine.charAt(i)!='\t') && (delimitedLine.charAt(i)!=' '))
							throw new IOException("Incorrect use of quotes.");
						else
							finished2 = true;
					} else
						s.append(delimitedLine.charAt(i));
				}
				parsedLine.add(s.toString());
			} else {
				int j = i;
				while ((i<delimitedLine.length()) && (delimitedLine.charAt(i)!='\t') && (delimitedLine.charAt(i)!=' ')) {
					if (delimitedLine.charAt(i)=='"')
						throw new IOException("Incorrect use of quotes.");
					i++;
				}
				parsedLine.add(delimitedLine.substring(j,i));
			}
		}
		return parsedLine;
	}

	// Skips empty lines and comment lines starting with '%'
	public static String skipEmptyLinesPajekFile(LineNumberReader reader) throws IOException {
		String line = reader.readLine();
		// Trimming makes whitespace-only lines count as empty, and isEmptyString also counts the
		// text null. Returns null at the end of the stream.
		while((line!=null) && (isEmptyString(line.trim()) || line.trim().startsWith("%")))
			line = reader.readLine();
		return line;
	}

	/**
	 * Checks the given line first, then reads forward until a trimmed line starts with the tag,
	 * ignoring case; returns null if the stream ends first.
	 */
	public static String skipLinesPajekFile(LineNumberReader reader, String line, String tag) throws IOException {
		tag = tag.toLowerCase();
		while((line!=null) && !line.trim().toLowerCase().startsWith(tag))
			line = reader.readLine();
		return line;
	}

	public static String parseId(String s, int lineNumber) throws FileReadException {
		if (isEmptyString(s))
			throw new FileReadException("Item without ID.",lineNumber);
		return s;
	}

	/**
	 * An empty field gives null rather than a URL; only a malformed non-empty value is an error.
	 */
	public static URL parseURL(String s, int lineNumber) throws FileReadException {
		try {
			if (isEmptyString(s))
				return null;
			return new URL(s);
		} catch (MalformedURLException e) {
			throw new FileReadException("Invalid URL.",lineNumber);
		}
	}

	public static double parseCoordinate(String s, int lineNumber) throws FileReadException {
		try {
			double coordinate = Double.parseDouble(s);
			// Double.parseDouble accepts texts such as "Infinity" and "NaN", so these are rejected
			// explicitly here.
			if (Double.isInfinite(coordinate) || Double.isNaN(coordinate))
				throw new NumberFormatException();
			return coordinate;
		} catch (NumberFormatException e) {
			throw new FileReadException("Coordinates must be numbers.",lineNumber);
		}
	}

	public static double parseWeight(String s, int lineNumber) throws FileReadException {
		try {
			double weight = Double.parseDouble(s);
			if ((weight<0) || Double.isInfinite(weight) || Double.isNaN(weight))
				throw new NumberFormatException();
			return weight;
		} catch (NumberFormatException e) {
			throw new FileReadException("Weights must be non-negative numbers.",lineNumber);
		}
	}

	public static double parseNormalizedWeight(String s, int lineNumber) throws FileReadException {
		try {
			double normalizedWeight = Double.parseDouble(s);
			if ((normalizedWeight<0) || Double.isInfinite(normalizedWeight) || Double.isNaN(normalizedWeight))
				throw new NumberFormatException();
			return normalizedWeight;
		} catch (NumberFormatException e) {
			throw new FileReadException("Normalized weights must be non-negative numbers.",lineNumber);
		}
	}

	/**
	 * An empty field, when allowed, gives NaN. The text "NaN" also parses to NaN and is not
	 * rejected, while infinities are.
	 */
	public static double parseScore(String s, boolean emptyIsAllowed, int lineNumber) throws FileReadException {
		try {
			double score;
			if (emptyIsAllowed && isEmptyString(s))
				score = Double.NaN;
			else {
				score = Double.parseDouble(s);
				if ((score==Double.NEGATIVE_INFINITY) || (score==Double.POSITIVE_INFINITY))
					throw new NumberFormatException();
			}
			return score;
		} catch (NumberFormatException e) {
			throw new FileReadException("Scores must be numbers.",lineNumber);
		}
	}

	/**
	 * The value must be a whole number within [minNClusters, maxNClusters] and is then shifted
	 * down by one, and a result below zero becomes null. Example with range 0 to 5: "3" gives 2,
	 * "2.0" gives 1, and "0" gives null, meaning no cluster.
	 */
	public static Integer parseCluster(String s, boolean emptyIsAllowed, int minNClusters, int maxNClusters, int lineNumber) throws FileReadException {
		try {
			Integer cluster;
			if (emptyIsAllowed && isEmptyString(s))
				cluster = null;
			else {
				double d = Double.valueOf(s);
				if ((d%1)!=0)
					throw new NumberFormatException();
				cluster = (int)d;
				if ((cluster<minNClusters) || (cluster>maxNClusters) || Double.isNaN(cluster))
					throw new NumberFormatException();
				// Convert to a zero-based cluster index
				cluster--;
				if (cluster<0)
					cluster = null;
			}
			return cluster;
		} catch (NumberFormatException e) {
			throw new FileReadException("Cluster numbers must be integers between "+minNClusters+" and "+maxNClusters+".",lineNumber);
		}
	}

	/**
	 * All three fields empty gives null. Otherwise each must be a whole number from 0 to 255, so a
	 * single empty component fails in Double.valueOf. Example: "255", "128.0", "0" gives
	 * Color(255,128,0).
	 */
	public static Color parseColor(String s1, String s2, String s3, int lineNumber) throws FileReadException {
		try {
			Color color;
			if (isEmptyString(s1) && isEmptyString(s2) && isEmptyString(s3))
				color = null;
			else {
				double d1 = Double.valueOf(s1);
				double d2 = Double.valueOf(s2);
				double d3 = Double.valueOf(s3);
				if (((d1%1)!=0) || ((d2%1)!=0) || ((d3%1)!=0))
					throw new NumberFormatException();
				int red = (int)d1;
				int green = (int)d2;
				int blue = (int)d3;
				if ((red<0) || (red>255) || (green<0) || (green>255) || (blue<0) || (blue>255))
					throw new NumberFormatException();
				color = new Color(red,green,blue);
			}
			return color;
		} catch (NumberFormatException e) {
			throw new FileReadException("Color components must be integers between 0 and 255.",lineNumber);
		}
	}

	public static Integer parseColor(String s, int lineNumber) throws FileReadException {
		try {
			Integer color;
			if (isEmptyString(s))
				color = null;
			else {
				double d = Double.valueOf(s);
				if ((d%1)!=0)
					throw new NumberFormatException();
				color = (int)d;
				if ((color<0) || (color>255))
					throw new NumberFormatException();
			}
			return color;
		} catch (NumberFormatException e) {
			throw new FileReadException("Color components must be integers between 0 and 255.",lineNumber);
		}
	}

	/**
	 * Range 0 to 1 inclusive; the text "NaN" passes both comparisons and is returned as NaN.
	 */
	public static double parseColorValue(String s, boolean emptyIsAllowed, int lineNumber) throws FileReadException {
		try {
			double colorValue;
			if (emptyIsAllowed && isEmptyString(s))
				colorValue = Double.NaN;
			else {
				colorValue = Double.parseDouble(s);
				if ((colorValue<0) || (colorValue>1))
					throw new NumberFormatException();
			}
			return colorValue;
		} catch (NumberFormatException e) {
			throw new FileReadException("Color values must be numbers between 0 and 1.",lineNumber);
		}
	}

	public static double parseCooccurrence(String s, int lineNumber) throws FileReadException {
		try {
			double cooccurrence = Double.parseDouble(s);
			if ((cooccurrence<0) || Double.isInfinite(cooccurrence) || Double.isNaN(cooccurrence))
				throw new NumberFormatException();
			return cooccurrence;
		} catch (NumberFormatException e) {
			throw new FileReadException("The strength of the link between two items must be a non-negative number.",lineNumber);
		}
	}

	public static boolean isEmptyString(String s) {
		// The text null, in any case, counts as empty as well as "".
		if (s.equals("") || s.equalsIgnoreCase("null"))
			return true;
		return false;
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
		if (Double.isNaN(d))
			return "";
		// At most four decimals, no grouping, US decimal point: 3.14159 gives "3.1416" and 2.0
		// gives "2". NaN gives "", the same empty field that parseScore and parseColorValue read
		// as NaN.
		return (new DecimalFormat("0.####",new DecimalFormatSymbols(Locale.US))).format(d);
	}

	public static String formatDouble(double d, int nDecimals) {
		if (Double.isNaN(d))
			return "";
		// The number instance comes from the default locale, so grouping is switched off and the
		// symbols are replaced with US ones to keep '.' as the decimal point. Example: 2.5 with
		// three decimals gives "2.500".
		DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getNumberInstance();
		decimalFormat.setMinimumFractionDigits(nDecimals);
		decimalFormat.setMaximumFractionDigits(nDecimals);
		decimalFormat.setGroupingUsed(false);
		decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
		return decimalFormat.format(d);
	}

	public static String formatInt(int i) {
		return ""+i;
	}

	public static String formatString(String s) {
		return formatString(s,false);
	}

	/**
	 * Doubles each quote, then wraps the value in quotes if asked to or if it held a quote or any
	 * delimiter: a"b becomes "a""b" and x,y becomes "x,y". null gives "".
	 */
	public static String formatString(String s, boolean alwaysBetweenQuotes) {
		if (s==null)
			return "";
		boolean containsQuotes = s.indexOf("\"")!=-1;
		if (containsQuotes)
			s = s.replaceAll("\"","\"\"");
		boolean containsDelimitter = false;
		int i = 0;
		while (!containsDelimitter && (i<DELIMITERS.length)) {
			containsDelimitter = s.indexOf(DELIMITERS[i])!=-1;
			i++;
		}
		if (alwaysBetweenQuotes || containsQuotes || containsDelimitter)
			return "\""+s+"\"";
		return s;
	}

	public static String formatFileNameForErrorMessage(String s) {
		// Longer names are cut to 47 characters plus "...", so the result is at most 50
		// characters.
		if (s.length()<=50)
			return s;
		return s.substring(0,47)+"...";
	}
}
