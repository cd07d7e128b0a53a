package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.CharsetInputStreamReader;
import com.lanvonix.FileParser;
import com.lanvonix.FileReadException;
import com.lanvonix.FileSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Reader for Scopus CSV files, based on the Apache Commons CSV parser.
 */
public class ScopusFileReader extends BibliographicFileReader
{
	/**
	 * Field names.
	 */
	public static final String[] FIELD_NAMES = {
			"abstract",
			"affiliations",
			"art. no.",
			"author keywords",
			"authors",
			"cited by",
			"doi",
			"eid",
			"index keywords",
			"issue",
			"page start",
			"page end",
			"references",
			"source title",
			"title",
			"volume",
			"year"
	};
	
	/**
	 * These indices must follow the order of FIELD_NAMES; fieldIndices and hasField are indexed by
	 * them.
	 */
	public static final int ABSTRACT_FIELD_INDEX = 0;
	public static final int AFFILIATIONS_FIELD_INDEX = 1;
	public static final int ART_NO_FIELD_INDEX = 2;
	public static final int AUTHOR_KEYWORDS_FIELD_INDEX = 3;
	public static final int AUTHORS_FIELD_INDEX = 4;
	public static final int CITED_BY_FIELD_INDEX = 5;
	public static final int DOI_FIELD_INDEX = 6;
	public static final int EID_FIELD_INDEX = 7;
	public static final int INDEX_KEYWORDS_FIELD_INDEX = 8;
	public static final int ISSUE_FIELD_INDEX = 9;
	public static final int PAGE_START_FIELD_INDEX = 10;
	public static final int PAGE_END_FIELD_INDEX = 11;
	public static final int REFERENCES_FIELD_INDEX = 12;
	public static final int SOURCE_FIELD_INDEX = 13;
	public static final int TITLE_FIELD_INDEX = 14;
	public static final int VOLUME_FIELD_INDEX = 15;
	public static final int YEAR_FIELD_INDEX = 16;
	/**
	 * Field indices.
	 */
	private int[] fieldIndices;
	
	/**
	 * Delimiter.
	 */
	private char delimiter;
	
	/**
	 * Number of columns.
	 */
	private int nColumns;
	
	/**
	 * Constructs a Scopus file reader.
	 * 
	 * @param fileSettings file settings
	 * @param parseFieldsForTermMapOnly true to parse only the fields needed for a term map, false otherwise
	 */
	public ScopusFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly)
	{
		super(fileSettings, parseFieldsForTermMapOnly);
		// One flag per field. A flag is set only while records are read, and only when some record
		// yields a value for that field.
		hasField = new boolean[FIELD_NAMES.length];
		delimiter = ',';
		nColumns = 0;
		fieldIndices = new int[FIELD_NAMES.length];
		for (int i = 0; i < fieldIndices.length; i++)
			fieldIndices[i] = -1;
	}
	
	/**
	 * Opens a file.
	 * 
	 * @param file a file
	 * @throws IOException Input/output exception
	 */
	@Override
	public void openFile(File file) throws IOException
	{
		try
		{
			// The file is opened three times, once each for charset detection, the header check
			// and the full read, because each step consumes its stream.
			Charset charset = fileSettings.detectCharset(FileParser.getInputStream(file.toURI())); 
			// A charset the user chose is not overwritten in the settings.
			if (!fileSettings.isUserDefinedCharset())
				fileSettings.setCharset(charset);
			// The header check must run before the read, since it sets the delimiter, nColumns and
			// fieldIndices that the read depends on.
			checkScopusFile(FileParser.getInputStream(file.toURI()), charset);
			readScopusFile(FileParser.getInputStream(file.toURI()), charset); 
		}
		catch (Exception e)
		{
			// A line number of -1 means none is known, so the message then leaves out the line.
			if (e instanceof FileReadException && ((FileReadException)e).getLineNumber() != -1)
				throw new IOException("Error while reading Scopus file '" + FileParser.formatFileNameForErrorMessage(file.getName()) +
						"' (line " + ((FileReadException)e).getLineNumber() + "): " + e.getMessage());
			else
				throw new IOException("Error while reading Scopus file '" + FileParser.formatFileNameForErrorMessage(file.getName()) + "': " +
						e.getMessage());
		}
	}
	
	/**
	 * Returns true if this file contains the Abstract field, false otherwise.
	 * 
	 * @return true if this file contains the Abstract field, false otherwise
	 */
	@Override
	public boolean hasAbstractField()
	{
		return hasField(ABSTRACT_FIELD_INDEX);
	}
	
	/**
	 * Returns true if this file contains the Affiliations field, false otherwise.
	 * 
	 * @return true if this file contains the Affiliations field, false otherwise
	 */
	@Override
	public boolean hasAffiliationsField()
	{
		return hasField(AFFILIATIONS_FIELD_INDEX);
	}
	
	/**
	 * Returns true if this file contains the Authors field, false otherwise.
	 * 
	 * @return true if this file contains the Authors field, false otherwise
	 */
	@Override
	public boolean hasAuthorsField()
	{
		return hasField(AUTHORS_FIELD_INDEX);
	}
	
	/**
	 * Returns true if this file contains the Author Keywords field, false otherwise.
	 * 
	 * @return true if this file contains the Author Keywords field, false otherwise
	 */
	@Override
	public boolean hasAuthorKeywordsField()
	{
		return hasField(AUTHOR_KEYWORDS_FIELD_INDEX);
	}
	
	/**
	 * Returns true if this file contains the Database Keywords field, false otherwise.
	 * 
	 * @return true if this file contains the Database Keywords field, false otherwise
	 */
	@Override
	public boolean hasDatabaseKeywordsField()
	{
		return hasField(INDEX_KEYWORDS_FIELD_INDEX);
	}
	
	/**
	 * Returns true if this file contains the Publication Year field, false otherwise.
	 * 
	 * @return true if this file contains the Publication Year field, false otherwise
	 */
	@Override
	public boolean hasPublicationYearField()
	{
		return hasField(YEAR_FIELD_INDEX);
	}
	
	/**
	 * Returns true if this file contains the References field, false otherwise.
	 * 
	 * @return true if the file contains the References field, false otherwise
	 */
	@Override
	public boolean hasReferencesField()
	{
		return hasField(REFERENCES_FIELD_INDEX);
	}
	
	/**
	 * Returns true if this file contains the Source field, false otherwise.
	 * 
	 * @return true if this file contains the Source field, false otherwise
	 */
	@Override
	public boolean hasSourceField()
	{
		return hasField(SOURCE_FIELD_INDEX);
	}
	
	/**
	 * Returns true if this file contains the Times Cited field, false otherwise.
	 * 
	 * @return true if this file contains the Times Cited field, false otherwise
	 */
	@Override
	public boolean hasTimesCitedField()
	{
		return hasField(CITED_BY_FIELD_INDEX);
	}
	
	/**
	 * Returns true if this file contains the Title field, false otherwise.
	 * 
	 * @return true if the file contains the Title field, false otherwise
	 */
	@Override
	public boolean hasTitleField()
	{
		return hasField(TITLE_FIELD_INDEX);
	}

	/**
	 * Checks the Scopus file.
	 * 
	 * @param inputStream an input stream
	 * @param charset a charset
	 * @throws IOException Input/output exception
	 */
	private void checkScopusFile(InputStream inputStream, Charset charset) throws IOException
	{
		LineNumberReader reader = null;
		String headerLine;
		ArrayList<String> parsedHeaderLine;
		String header;
		
		// initialize the field indices
		fieldIndices = new int[FIELD_NAMES.length];
		for (int i = 0; i < fieldIndices.length; i++)
			fieldIndices[i] = -1;

		try
		{
			// open a file for reading
			reader = new LineNumberReader(new CharsetInputStreamReader(inputStream, charset));
			
			// get header line
			headerLine = reader.readLine();

			if (headerLine == null)
				throw new FileReadException("File is empty.");

			// detect delimiter
			delimiter = ScopusFileParser.detectDelimiter(headerLine);
			
			// parse header line
			parsedHeaderLine = ScopusFileParser.parseDelimitedLine(headerLine, delimiter, reader.getLineNumber());

			// throw an exception if no columns are found
			if (parsedHeaderLine == null)
				throw new FileReadException("File is empty.");
			
			// check for fields
			for (int i = 0; i < parsedHeaderLine.size(); i++)
			{
				// Header names are matched case-insensitively but otherwise exactly, with no
				// trimming.
				header = parsedHeaderLine.get(i).toLowerCase();
				// Abstract
				if (parseFieldsForTermMapOnly && header.equals(FIELD_NAMES[0]))
				{
					// A repeated header aborts the read, reporting the header line number.
					if (fieldIndices[0] != -1)
						throw new FileReadException("Multiple ABSTRACT fields.", reader.getLineNumber());
					fieldIndices[0] = i;
				}
				else if (!parseFieldsForTermMapOnly && header.equals(FIELD_NAMES[1])) // affiliations
				{
					if (fieldIndices[1] != -1)
						throw new FileReadException("Multiple AFFILIATIONS fields.", reader.getLineNumber());
					fieldIndices[1] = i;
				}
				// Art. No.
				else if (!parseFieldsForTermMapOnly && header.equals(FIELD_NAMES[2]))
				{
					if (fieldIndices[2] != -1)
						throw new FileReadException("Multiple ART. NO. fields.", reader.getLineNumber());
					fieldIndices[2] = i;
				}
				else if (!parseFieldsForTermMapOnly && header.equals(FIELD_NAMES[3])) // Author Keywords
				{
					if (fieldIndices[3] != -1)
						throw new FileReadException("Multiple AUTHOR KEYWORDS fields.", reader.getLineNumber());
					fieldIndices[3] = i;
				}
				else if (!parseFieldsForTermMapOnly && header.equals(FIELD_NAMES[4])) // Authors
				{
					if (fieldIndices[4] != -1)
						throw new FileReadException("Multiple AUTHORS fields.", reader.getLineNumber());
					fieldIndices[4] = i;
				}
				else if (header.equals(FIELD_NAMES[5])) // Cited by
				{
					if (fieldIndices[5] != -1)
						throw new FileReadException("Multiple CITED BY fields.", reader.getLineNumber());
					fieldIndices[5] = i;
				}
				// DOI
				else if (!parseFieldsForTermMapOnly && header.equals(FIELD_NAMES[6]))
				{
					if (fieldIndices[6] != -1)
						throw new FileReadException("Multiple DOI fields.", reader.getLineNumber());
					fieldIndices[6] = i;
				}
				else if (header.equals(FIELD_NAMES[7])) // EID
				{
					if (fieldIndices[7] != -1)
						throw new FileReadException("Multiple EID fields.", reader.getLineNumber());
					fieldIndices[7] = i;
				}
				// Index Keywords
				else if (!parseFieldsForTermMapOnly && header.equals(FIELD_NAMES[8]))
				{
					if (fieldIndices[8] != -1)
						throw new FileReadException("Multiple INDEX KEYWORDS fields.", reader.getLineNumber());
					fieldIndices[8] = i;
				}
				// Issue
				else if (!parseFieldsForTermMapOnly && header.equals(FIELD_NAMES[9]))
				{
					if (fieldIndices[9] != -1)
						throw new FileReadException("Multiple ISSUE fields.", reader.getLineNumber());
					fieldIndices[9] = i;
				}
				// Page start
				else if (!parseFieldsForTermMapOnly && header.equals(FIELD_NAMES[10]))
				{
					if (fieldIndices[10] != -1)
						throw new FileReadException("Multiple PAGE START fields.", reader.getLineNumber());
					fieldIndices[10] = i;
				}
				// Page end
				else if (!parseFieldsForTermMapOnly && header.equals(FIELD_NAMES[11]))
				{
					if (fieldIndices[11] != -1)
						throw new FileReadException("Multiple PAGE END fields.", reader.getLineNumber());
					fieldIndices[11] = i;
				}
				// References
				else if (!parseFieldsForTermMapOnly && header.equals(FIELD_NAMES[12]))
				{
					if (fieldIndices[12] != -1)
						throw new FileReadException("Multiple REFERENCES fields.", reader.getLineNumber());
					fieldIndices[12] = i;
				}
				else if (header.equals(FIELD_NAMES[14])) // Title
				{
					if (fieldIndices[14] != -1)
						throw new FileReadException("Multiple TITLE fields.", reader.getLineNumber());
					fieldIndices[14] = i;
				}
				// Source title
				else if (!parseFieldsForTermMapOnly && header.equals(FIELD_NAMES[13]))
				{
					if (fieldIndices[13] != -1)
						throw new FileReadException("Multiple SOURCE TITLE fields.", reader.getLineNumber());
					fieldIndices[13] = i;
				}
				// Volume
				else if (!parseFieldsForTermMapOnly && header.equals(FIELD_NAMES[15]))
				{
					if (fieldIndices[15] != -1)
						throw new FileReadException("Multiple VOLUME fields.", reader.getLineNumber());
					fieldIndices[15] = i;
				}
				else if (header.equals(FIELD_NAMES[16])) // Year
				{
					if (fieldIndices[16] != -1)
						throw new FileReadException("Multiple YEAR fields.", reader.getLineNumber());
					fieldIndices[16] = i;
				}
			}

			// Every data record must have exactly this many columns.
			nColumns = parsedHeaderLine.size();
			
			reader.close();
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
	}
	
	/**
	 * Reads the Scopus file.
	 * 
	 * @param inputStream an input stream
	 * @param charset a charset
	 * @throws IOException Input/output exception
	 */
	private void readScopusFile(InputStream inputStream, Charset charset) throws IOException
	{
		CSVParser parser = null;
		CSVRecord record;
		Iterator<CSVRecord> records;
		Document document;
		
		try {
			// create the parser
			parser = new CSVParser(
					new CharsetInputStreamReader(inputStream, charset),
					CSVFormat.EXCEL.withDelimiter(delimiter).withSkipHeaderRecord().withIgnoreSurroundingSpaces());

			// get list of records
			records = parser.iterator();
			// skip first line
			records.next();
			
			// read file
			while (records.hasNext())
			{
				record = records.next();
				// test the number of columns
				if (record.size() != nColumns)
				{
					// A record with no columns is skipped; any other column-count mismatch aborts
					// the read with the current line number.
					if (record.size() == 0 || (record.size() == 1 && record.get(0).isEmpty())) continue; // ignore empty lines
					else throw new FileReadException("Incorrect number of columns.", (int)parser.getCurrentLineNumber());
				}
					
				document = new Document();
				
				// A hasField flag stays false when the column exists but no record has a value, so
				// the has...Field methods report content rather than header presence.
				if (fieldIndices[ABSTRACT_FIELD_INDEX] != -1)
				{
					String docAbstract = ScopusFileParser.parseAbstract(record.get(fieldIndices[ABSTRACT_FIELD_INDEX]));
					document.docAbstract = docAbstract;
					if (docAbstract != null)
						hasField[0] = true;
				}
				
				// Affiliations field present?
				if (fieldIndices[AFFILIATIONS_FIELD_INDEX] != -1)
				{
					// parse organisation
					ArrayList<String> organizations = ScopusFileParser.parseAffiliationsOrganizations(record.get(fieldIndices[AFFILIATIONS_FIELD_INDEX]));
					document.organizations = organizations;
					// parse country
					ArrayList<String> countries = ScopusFileParser.parseAffiliationsCountries(record.get(fieldIndices[AFFILIATIONS_FIELD_INDEX]));
					document.countries = countries;
					// Affiliations count as present when either organizations or countries were
					// found.
					if (!organizations.isEmpty() || !countries.isEmpty())
						hasField[AFFILIATIONS_FIELD_INDEX] = true;
				}
				
				if (fieldIndices[ART_NO_FIELD_INDEX] != -1)
				{
					String artNo = ScopusFileParser.parseArtNo(record.get(fieldIndices[ART_NO_FIELD_INDEX]));
					document.artNo = artNo;
					if (artNo != null)
						hasField[ART_NO_FIELD_INDEX] = true;
				}

				// Author keywords field present?
				if (fieldIndices[AUTHOR_KEYWORDS_FIELD_INDEX] != -1)
				{
					ArrayList<String> authorKeywords = ScopusFileParser.parseAuthorKeywords(record.get(fieldIndices[AUTHOR_KEYWORDS_FIELD_INDEX]));
					document.authorKeywords = authorKeywords;
					if (!authorKeywords.isEmpty())
						hasField[AUTHOR_KEYWORDS_FIELD_INDEX] = true;
				}
				
				// Authors field present?
				if (fieldIndices[AUTHORS_FIELD_INDEX] != -1)
				{
					ArrayList<String> authors = ScopusFileParser.parseAuthors(record.get(fieldIndices[AUTHORS_FIELD_INDEX]));
					document.authors = authors;
					if (!authors.isEmpty())
						hasField[AUTHORS_FIELD_INDEX] = true;
				}
				
				// Times Cited field present?
				if (fieldIndices[CITED_BY_FIELD_INDEX] != -1)
				{
					int nCitations = ScopusFileParser.parseCitedBy(record.get(fieldIndices[CITED_BY_FIELD_INDEX]));
					document.nCitations = nCitations;
					// An empty count is 0, so this flag tells only that the column is there.
					if (nCitations != -1)
						hasField[CITED_BY_FIELD_INDEX] = true;
				}
				
				if (fieldIndices[DOI_FIELD_INDEX] != -1)
				{
					String doi = ScopusFileParser.parseDOI(record.get(fieldIndices[DOI_FIELD_INDEX]));
					document.doi = doi;
					if (doi != null)
						hasField[DOI_FIELD_INDEX] = true;
				}
				
				if (fieldIndices[EID_FIELD_INDEX] != -1)
				{
					String eid = ScopusFileParser.parseEID(record.get(fieldIndices[EID_FIELD_INDEX]));
					// The EID becomes the document ID.
					document.id = eid;
					if (eid != null)
						hasField[EID_FIELD_INDEX] = true;
				}
				
				// Index keywords field present?
				if (fieldIndices[INDEX_KEYWORDS_FIELD_INDEX] != -1)
				{
					ArrayList<String> indexKeywords = ScopusFileParser.parseIndexKeywords(record.get(fieldIndices[INDEX_KEYWORDS_FIELD_INDEX]));
					document.databaseKeywords = indexKeywords;
					if (!indexKeywords.isEmpty())
						hasField[INDEX_KEYWORDS_FIELD_INDEX] = true;
				}
				
				// Issue field present?
				if (fieldIndices[ISSUE_FIELD_INDEX] != -1)
				{
					String issue = ScopusFileParser.parseIssue(record.get(fieldIndices[ISSUE_FIELD_INDEX]));
					document.issue = issue;
					if (issue != null)
						hasField[ISSUE_FIELD_INDEX] = true;
				}
				
				if (fieldIndices[PAGE_START_FIELD_INDEX] != -1)
				{
					String pageStart = ScopusFileParser.parsePageStart(record.get(fieldIndices[PAGE_START_FIELD_INDEX]));
					document.beginPage = pageStart;
					if (pageStart != null)
						hasField[PAGE_START_FIELD_INDEX] = true;
				}
				
				if (fieldIndices[PAGE_END_FIELD_INDEX] != -1)
				{
					String pageEnd = ScopusFileParser.parsePageEnd(record.get(fieldIndices[PAGE_END_FIELD_INDEX]));
					document.endPage = pageEnd;
					if (pageEnd != null)
						hasField[PAGE_END_FIELD_INDEX] = true;
				}
				
				// References field present?
				if (fieldIndices[REFERENCES_FIELD_INDEX] != -1)
				{
					ArrayList<Reference> references = ScopusFileParser.parseReferences(record.get(fieldIndices[REFERENCES_FIELD_INDEX]));
					document.references = references;
					if (!references.isEmpty())
						hasField[REFERENCES_FIELD_INDEX] = true;
				}

				if (fieldIndices[TITLE_FIELD_INDEX] != -1)
				{
					String title = ScopusFileParser.parseTitle(record.get(fieldIndices[TITLE_FIELD_INDEX]));
					document.title = title;
					if (title != null)
						hasField[TITLE_FIELD_INDEX] = true;
				}
				
				if (fieldIndices[SOURCE_FIELD_INDEX] != -1)
				{
					String source = ScopusFileParser.parseSourceTitle(record.get(fieldIndices[SOURCE_FIELD_INDEX]));
					document.source = source;
					if (source != null)
						hasField[SOURCE_FIELD_INDEX] = true;
				}
				
				// Volume field present?
				if (fieldIndices[VOLUME_FIELD_INDEX] != -1)
				{
					String volume = ScopusFileParser.parseVolume(record.get(fieldIndices[VOLUME_FIELD_INDEX]));
					document.volume = volume;
					if (volume != null)
						hasField[VOLUME_FIELD_INDEX] = true;
				}
				
				// Publication year field present?
				if (fieldIndices[YEAR_FIELD_INDEX] != -1)
				{
					int year = ScopusFileParser.parseYear(record.get(fieldIndices[YEAR_FIELD_INDEX]));
					document.year = year;
					if (year != -1)
						hasField[YEAR_FIELD_INDEX] = true;
				}
				
				// create a match key
				if (!document.authors.isEmpty())
					document.matchKey = ScopusFileParser.makeMatchKey(document.authors.get(0), document.year + "", document.source, document.volume, document.beginPage, document.artNo);
				
				// add document to the document collection
				documents.addDocument(document);
			}

			parser.close();
		}
		catch (IOException e)
		{
			// A FileReadException passes through unchanged; other I/O errors are wrapped with the
			// parser's current line number so that openFile can report the line.
			if (e instanceof FileReadException)
				throw e;
			else if (parser != null)
				throw new FileReadException(e.getMessage() + ".", (int)parser.getCurrentLineNumber());
			else
				throw e;
		}
		finally
		{
			if (parser != null)
				parser.close();
		}
	}
}
