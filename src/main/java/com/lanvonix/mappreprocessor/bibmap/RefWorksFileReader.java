package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.FileSettings;
import com.lanvonix.PatternMatcher;

/**
 * Reads a RefWorks tagged export. A tag line is two capitals or digits and a space, as in
 * "A1 Smith, John". A line without a tag continues the previous field. A blank line or an RT line
 * (the reference type) ends a record. The records are laid out as EndNote ones, so the
 * EndNoteFileReader reads them under these tags.
 */
public class RefWorksFileReader extends EndNoteFileReader {
	/**
	 * The tags in the order of EndNoteFileReader.FIELD_NAMES: author, year, keyword, title, abstract.
	 */
	public static final String[] FIELD_NAMES = new String[] { "a1", "yr", "k1", "t1", "ab" };
	public static final int A1_FIELD_INDEX = 0;
	public static final int YR_FIELD_INDEX = 1;
	public static final int K1_FIELD_INDEX = 2;
	public static final int T1_FIELD_INDEX = 3;
	public static final int AB_FIELD_INDEX = 4;
	public static final PatternMatcher CONTAINS_PATTERN_TAG = new PatternMatcher("^[A-Z][A-Z0-9]( |$)");

	public RefWorksFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly) {
		this(fileSettings, parseFieldsForTermMapOnly, false);
	}

	public RefWorksFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly,
		boolean removeCopyrightStatements) {
		super(fileSettings, parseFieldsForTermMapOnly, removeCopyrightStatements, "RefWorks", FIELD_NAMES, "RT ");
	}

	@Override
	protected boolean isTagLine(String line, int lineNumber) {
		return CONTAINS_PATTERN_TAG.isMatch(line);
	}
}
