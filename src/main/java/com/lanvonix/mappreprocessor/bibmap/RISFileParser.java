package com.lanvonix.mappreprocessor.bibmap;

import java.util.ArrayList;

/**
 * Parses the fields of a tagged reference-manager record (RIS, and the EndNote and RefWorks
 * formats, whose fields hold the same values). The readers join repeated tags with "; ".
 */
public class RISFileParser extends BibliographicFileParser {
	public static String parseABN2(String ab, boolean removeCopyrightStatement) {
		return parseAbstract(ab, removeCopyrightStatement);
	}

	/**
	 * Authors as written, such as "Smith, John".
	 */
	public static ArrayList<String> parseAUA1(String au) {
		return parseList(au, false);
	}

	/**
	 * Keywords, each once; a tag may also hold several keywords separated by semicolons.
	 */
	public static ArrayList<String> parseKW(String kw) {
		return parseList(kw, true);
	}

	/**
	 * The year of a date such as "2015/01/12/" or "2015", or -1.
	 */
	public static int parsePYY1(String py) {
		return parseYear(py);
	}

	public static String parseTIT1(String ti) {
		return parseText(ti);
	}
}
