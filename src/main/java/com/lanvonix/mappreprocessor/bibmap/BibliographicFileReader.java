package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.FileSettings;

import java.io.File;
import java.io.IOException;

/**
 * Base of the readers of bibliographic files. openFile may be called once per file; the documents
 * and the field flags build up across the calls.
 */
public abstract class BibliographicFileReader {
	protected FileSettings fileSettings;
	/**
	 * When set, only the fields that a term map needs are read.
	 */
	protected boolean parseFieldsForTermMapOnly;
	protected boolean removeCopyrightStatements;
	/**
	 * One flag per field of the format, sized by the subclass.
	 */
	protected boolean[] hasField;
	protected Documents documents = new Documents();

	public BibliographicFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly) {
		this(fileSettings, parseFieldsForTermMapOnly, false);
	}

	public BibliographicFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly, boolean removeCopyrightStatements) {
		this.fileSettings = fileSettings;
		this.parseFieldsForTermMapOnly = parseFieldsForTermMapOnly;
		this.removeCopyrightStatements = removeCopyrightStatements;
	}

	public abstract void openFile(File file) throws IOException;

	public boolean hasField(int fieldIndex) {
		return hasField[fieldIndex];
	}

	public Documents getDocuments() {
		return documents;
	}

	public abstract boolean hasAbstractField();

	public abstract boolean hasAffiliationsField();

	public abstract boolean hasAuthorsField();

	public abstract boolean hasAuthorKeywordsField();

	public abstract boolean hasDatabaseKeywordsField();

	public abstract boolean hasPublicationYearField();

	public abstract boolean hasReferencesField();

	public abstract boolean hasSourceField();

	public abstract boolean hasTimesCitedField();

	public abstract boolean hasTitleField();
}
