/*
 * Reads a Dimensions publication export, a delimited text file with a header row, into Document
 * objects added to the inherited document collection, and reports which bibliographic fields the
 * file actually supplied. openFile drives three passes, each over a fresh input stream: charset
 * detection, then checkDimensionsFile to find the delimiter, an optional leading "About the data"
 * line and the column position of each known header name, then readDimensionsFile to parse every
 * data row with Commons CSV. The header pass must run before the row pass, which relies on the
 * delimiter, column count, field positions and about-line flag left in the instance fields. The
 * has...Field queries mean something only after openFile, because the row pass is what sets the
 * inherited hasField flags.
 */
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

public class DimensionsFileReader extends BibliographicFileReader
{
	/**
	 * Lowercase header names to look for; each entry sits at the position given by the matching
	 * *_FIELD_INDEX constant, and that same position indexes fieldIndices and hasField, so all
	 * three must stay aligned when a field is added or moved.
	 */
	public static final String[] FIELD_NAMES;
	public static final int ABSTRACT_FIELD_INDEX = 0;
	public static final int AUTHORS_FIELD_INDEX = 1;
	public static final int AUTHORS_AFFILIATIONS_COUNTRY_FIELD_INDEX = 2;
	public static final int AUTHORS_AFFILIATIONS_ORGANIZATION_FIELD_INDEX = 3;
	public static final int CITED_REFERENCES_FIELD_INDEX = 4;
	public static final int DIMENSIONS_URL_FIELD_INDEX = 5;
	public static final int DOI_FIELD_INDEX = 6;
	public static final int ISSUE_FIELD_INDEX = 7;
    public static final int PAGINATION_FIELD_INDEX = 8;
    public static final int PUBLICATION_ID_FIELD_INDEX = 9;
    public static final int PUBLICATION_IDS_CITED_REFERENCES_FIELD_INDEX = 10;
    public static final int PUB_YEAR_FIELD_INDEX = 11;
    public static final int SOURCE_ANTHOLOGY_TITLE_FIELD_INDEX = 12;
    public static final int TIMES_CITED_FIELD_INDEX = 13;
    public static final int TITLE_FIELD_INDEX = 14;
    public static final int VOLUME_FIELD_INDEX = 15;
    
	static
	{
		FIELD_NAMES = new String[]{"abstract",
									"authors",
									"authors affiliations - country of research organization",
									"authors affiliations - name of research organization",
									"cited references",
									"dimensions url",
									"doi",
									"issue",
									"pagination",
									"publication id",
									"publication ids of cited references",
									"pubyear",
									"source title/anthology title",
									"times cited",
									"title",
									"volume"};
	}
    
    /**
     * Column separator found by checkDimensionsFile and passed to the CSV parser; the comma set in
     * the constructor is only the value before any file is opened.
     */
    private char delimiter;
    /**
     * Width of the header row; a data row is turned into a Document only when it has exactly this
     * many fields.
     */
    private int nColumns;
    /**
     * Header column position of each field, in FIELD_NAMES order, or -1 when the header lacks that
     * column or the current mode does not recognize it.
     */
    private int[] fieldIndices;
    /**
     * True when an "About the data" line precedes the header, so the row pass must skip two
     * leading records instead of one.
     */
    private boolean hasAboutTheDataLine;
    					
	/**
	 * parseFieldsForTermMapOnly decides which header columns checkDimensionsFile recognizes; the
	 * inherited hasField array gets one flag per FIELD_NAMES entry, all starting false.
	 */
	public DimensionsFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly)
	{
		super(fileSettings, parseFieldsForTermMapOnly);
		
		hasField = new boolean[FIELD_NAMES.length];
		delimiter = ',';
		nColumns = 0;
		fieldIndices = new int[FIELD_NAMES.length];
		for (int i = 0; i < fieldIndices.length; i++)
			fieldIndices[i] = -1;
		hasAboutTheDataLine = false;
	}
	
	/**
	 * Each step opens its own stream from the file URI because the detection and header passes
	 * consume theirs. The detected charset is written into the settings only when the user has not
	 * chosen one. Any exception is rewrapped as an IOException naming the file, with the line
	 * number added when it is a FileReadException whose line number is not -1, so callers handle a
	 * single exception type.
	 */
	public void openFile(File inputFile) throws IOException
	{
		try
		{
			Charset detectedCharset = fileSettings.detectCharset(FileParser.getInputStream(inputFile.toURI()));
			if (!fileSettings.isUserDefinedCharset())
				fileSettings.setCharset(detectedCharset);
			checkDimensionsFile(FileParser.getInputStream(inputFile.toURI()), detectedCharset);
			readDimensionsFile(FileParser.getInputStream(inputFile.toURI()), detectedCharset);
		}
		catch (Exception e)
		{
			if ((e instanceof FileReadException) && (((FileReadException)e).getLineNumber() != -1))
			{
				throw new IOException("Error while reading Dimensions file '" +
						FileParser.formatFileNameForErrorMessage(inputFile.getName()) +
						"' (line " + ((FileReadException)e).getLineNumber() + "): " +
						e.getMessage());
			}
			else
			{
				throw new IOException("Error while reading Dimensions file '" +
						FileParser.formatFileNameForErrorMessage(inputFile.getName()) + "': " + e.getMessage());
			}
		}
	}
	
	public boolean hasAbstractField()
	{
		return hasField(ABSTRACT_FIELD_INDEX);
	}
	
	/**
	 * True if either affiliation column, country or organization, produced a value in at least one
	 * row.
	 */
	public boolean hasAffiliationsField()
	{
		return hasField(AUTHORS_AFFILIATIONS_COUNTRY_FIELD_INDEX) ||
				hasField(AUTHORS_AFFILIATIONS_ORGANIZATION_FIELD_INDEX);
	}
	
	public boolean hasAuthorsField()
	{
		return hasField(AUTHORS_FIELD_INDEX);
	}
	
	/**
	 * No keyword column appears in FIELD_NAMES, so this query and hasDatabaseKeywordsField simply
	 * return false.
	 */
	public boolean hasAuthorKeywordsField()
	{
		return false;
	}
	
	public boolean hasDatabaseKeywordsField()
	{
		return false;
	}
	
	public boolean hasPublicationYearField()
	{
		return hasField(PUB_YEAR_FIELD_INDEX);
	}
	
	/**
	 * True for either form of references; hasFullReferences below tells the full cited-reference
	 * text apart from the column of cited publication ids.
	 */
	public boolean hasReferencesField()
	{
		return hasField(CITED_REFERENCES_FIELD_INDEX) ||
				hasField(PUBLICATION_IDS_CITED_REFERENCES_FIELD_INDEX);
	}
	
	public boolean hasSourceField()
	{
		return hasField(SOURCE_ANTHOLOGY_TITLE_FIELD_INDEX);
	}
	
	public boolean hasTimesCitedField()
	{
		return hasField(TIMES_CITED_FIELD_INDEX);
	}
	
	public boolean hasTitleField()
	{
		return hasField(TITLE_FIELD_INDEX);
	}
	
	public boolean hasFullReferences()
	{
		return hasField(CITED_REFERENCES_FIELD_INDEX);
	}
	
	/**
	 * Reads only the first one or two lines of the file. Field positions and the about-line flag
	 * are reset first so a reader reused for another file keeps no columns from the previous one.
	 * Header names are compared after lowercasing, so "PubYear" matches "pubyear"; unknown columns
	 * are ignored, and a recognized name seen twice throws a FileReadException carrying the
	 * header's line number.
	 */
	private void checkDimensionsFile(InputStream inputStream, Charset charset) throws IOException
	{
		LineNumberReader reader = null;
		
		fieldIndices = new int[FIELD_NAMES.length];
		for (int i = 0; i < fieldIndices.length; i++)
			fieldIndices[i] = -1;
		hasAboutTheDataLine = false;
		
		try
		{
			reader = new LineNumberReader(new CharsetInputStreamReader(inputStream, charset));
			String line = reader.readLine();
			// The delimiter is detected from the very first line, and again from the header when
			// the first line is the "About the data" line.
			delimiter = DimensionsFileParser.detectDelimiter(line);
			ArrayList<String> columns = DimensionsFileParser.parseDelimitedLine(line,
					delimiter, reader.getLineNumber());
			if (columns == null)
				throw new FileReadException("File is empty.");
			// Some exports start with an "About the data" line before the header line
			if (columns.get(0).startsWith("About the data"))
			{
				hasAboutTheDataLine = true;
				line = reader.readLine();
				delimiter = DimensionsFileParser.detectDelimiter(line);
				columns = DimensionsFileParser.parseDelimitedLine(line,
						delimiter, reader.getLineNumber());
				if (columns == null)
					throw new FileReadException("File is empty.");
			}
			// Example outside term-map mode: header "Title,PubYear,Authors" gives
			// fieldIndices[TITLE_FIELD_INDEX]=0, fieldIndices[PUB_YEAR_FIELD_INDEX]=1,
			// fieldIndices[AUTHORS_FIELD_INDEX]=2, every other entry -1, and nColumns=3. Term-map
			// mode recognizes only abstract, publication id, pubyear, times cited and title; the
			// other mode recognizes every name except abstract.
			for (int i = 0; i < columns.size(); i++)
			{
				// The names are tested in an else-if chain, so each column fills at most one field
				// slot.
				String lowercaseColumn = columns.get(i).toLowerCase();
				if (parseFieldsForTermMapOnly && lowercaseColumn.equals(FIELD_NAMES[ABSTRACT_FIELD_INDEX]))
				{
					if (fieldIndices[ABSTRACT_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple ABSTRACT fields.", reader.getLineNumber());
					fieldIndices[ABSTRACT_FIELD_INDEX] = i;
				}
				else if (!parseFieldsForTermMapOnly && lowercaseColumn.equals(FIELD_NAMES[AUTHORS_FIELD_INDEX]))
				{
					if (fieldIndices[AUTHORS_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple AUTHORS fields.", reader.getLineNumber());
					fieldIndices[AUTHORS_FIELD_INDEX] = i;
				}
				else if (!parseFieldsForTermMapOnly && lowercaseColumn.equals(FIELD_NAMES[AUTHORS_AFFILIATIONS_COUNTRY_FIELD_INDEX]))
				{
					if (fieldIndices[AUTHORS_AFFILIATIONS_COUNTRY_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple AUTHORS AFFILIATIONS - COUNTRY OF RESEARCH ORGANIZATION fields.", reader.getLineNumber());
					fieldIndices[AUTHORS_AFFILIATIONS_COUNTRY_FIELD_INDEX] = i;
				}
				else if (!parseFieldsForTermMapOnly && lowercaseColumn.equals(FIELD_NAMES[AUTHORS_AFFILIATIONS_ORGANIZATION_FIELD_INDEX]))
				{
					if (fieldIndices[AUTHORS_AFFILIATIONS_ORGANIZATION_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple AUTHORS AFFILIATIONS - NAME OF RESEARCH ORGANIZATION fields.", reader.getLineNumber());
					fieldIndices[AUTHORS_AFFILIATIONS_ORGANIZATION_FIELD_INDEX] = i;
				}
				else if (!parseFieldsForTermMapOnly && lowercaseColumn.equals(FIELD_NAMES[DOI_FIELD_INDEX]))
				{
					if (fieldIndices[DOI_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple DOI fields.", reader.getLineNumber());
					fieldIndices[DOI_FIELD_INDEX] = i;
				}
				else if (!parseFieldsForTermMapOnly && lowercaseColumn.equals(FIELD_NAMES[CITED_REFERENCES_FIELD_INDEX]))
				{
					if (fieldIndices[CITED_REFERENCES_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple CITED REFERENCES fields.", reader.getLineNumber());
					fieldIndices[CITED_REFERENCES_FIELD_INDEX] = i;
				}
				else if (!parseFieldsForTermMapOnly && lowercaseColumn.equals(FIELD_NAMES[DIMENSIONS_URL_FIELD_INDEX]))
				{
					if (fieldIndices[DIMENSIONS_URL_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple DIMENSIONS URL fields.", reader.getLineNumber());
					fieldIndices[DIMENSIONS_URL_FIELD_INDEX] = i;
				}
				else if (!parseFieldsForTermMapOnly && lowercaseColumn.equals(FIELD_NAMES[ISSUE_FIELD_INDEX]))
				{
					if (fieldIndices[ISSUE_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple ISSUE fields.", reader.getLineNumber());
					fieldIndices[ISSUE_FIELD_INDEX] = i;
				}
				else if (!parseFieldsForTermMapOnly && lowercaseColumn.equals(FIELD_NAMES[PAGINATION_FIELD_INDEX]))
				{
					if (fieldIndices[PAGINATION_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple PAGINATION fields.", reader.getLineNumber());
					fieldIndices[PAGINATION_FIELD_INDEX] = i;
				}
				else if (lowercaseColumn.equals(FIELD_NAMES[PUBLICATION_ID_FIELD_INDEX]))
				{
					if (fieldIndices[PUBLICATION_ID_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple PUBLICATION ID fields.", reader.getLineNumber());
					fieldIndices[PUBLICATION_ID_FIELD_INDEX] = i;
				}
				else if (!parseFieldsForTermMapOnly && lowercaseColumn.equals(FIELD_NAMES[PUBLICATION_IDS_CITED_REFERENCES_FIELD_INDEX]))
				{
					if (fieldIndices[PUBLICATION_IDS_CITED_REFERENCES_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple PUBLICATION IDS OF CITED REFERENCES fields.", reader.getLineNumber());
					fieldIndices[PUBLICATION_IDS_CITED_REFERENCES_FIELD_INDEX] = i;
				}
				else if (lowercaseColumn.equals(FIELD_NAMES[PUB_YEAR_FIELD_INDEX]))
				{
					if (fieldIndices[PUB_YEAR_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple PUBYEAR fields.", reader.getLineNumber());
					fieldIndices[PUB_YEAR_FIELD_INDEX] = i;
				}
				else if (!parseFieldsForTermMapOnly && lowercaseColumn.equals(FIELD_NAMES[SOURCE_ANTHOLOGY_TITLE_FIELD_INDEX]))
				{
					if (fieldIndices[SOURCE_ANTHOLOGY_TITLE_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple SOURCE TITLE/ANTHOLOGY TITLE fields.", reader.getLineNumber());
					fieldIndices[SOURCE_ANTHOLOGY_TITLE_FIELD_INDEX] = i;
				}
				else if (lowercaseColumn.equals(FIELD_NAMES[TIMES_CITED_FIELD_INDEX]))
				{
					if (fieldIndices[TIMES_CITED_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple TIMES CITED fields.", reader.getLineNumber());
					fieldIndices[TIMES_CITED_FIELD_INDEX] = i;
				}
				else if (lowercaseColumn.equals(FIELD_NAMES[TITLE_FIELD_INDEX]))
				{
					if (fieldIndices[TITLE_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple TITLE fields.", reader.getLineNumber());
					fieldIndices[TITLE_FIELD_INDEX] = i;
				}
				else if (!parseFieldsForTermMapOnly && lowercaseColumn.equals(FIELD_NAMES[VOLUME_FIELD_INDEX]))
				{
					if (fieldIndices[VOLUME_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple VOLUME fields.", reader.getLineNumber());
					fieldIndices[VOLUME_FIELD_INDEX] = i;
				}
			}
			nColumns = columns.size();
			// Closing here and nulling the reference keeps the finally block from closing the
			// reader a second time; when an exception escapes, the finally block does the close
			// instead.
			reader.close();
			reader = null;
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
	}
	
	/**
	 * Second pass over the whole file, driven by the state checkDimensionsFile left behind. Each
	 * row whose width equals nColumns becomes a Document holding values only for columns that have
	 * a position in fieldIndices; all other Document fields keep their defaults.
	 */
	private void readDimensionsFile(InputStream inputStream, Charset charset) throws IOException
	{
		CSVParser parser = null;
		try
		{
			parser = new CSVParser(new CharsetInputStreamReader(inputStream, charset),
					CSVFormat.EXCEL.withDelimiter(delimiter).withSkipHeaderRecord().withIgnoreSurroundingSpaces());
			Iterator<CSVRecord> recordIterator = parser.iterator();
			// The iterator is moved past the header record, and first past the about line when one
			// exists; checkDimensionsFile has already read these leading lines from the same file.
			recordIterator.next();
			if (hasAboutTheDataLine)
				recordIterator.next();
			while (recordIterator.hasNext())
			{
				CSVRecord record = recordIterator.next();
				if (record.size() == nColumns)
				{
					Document document = new Document();
					// hasField is set only when at least one record yields a value: a non-empty
					// list, a text other than null, a year other than -1. A column present in the
					// header but empty in every row therefore counts as absent, except times
					// cited, whose empty value is a count of 0.
					if (fieldIndices[ABSTRACT_FIELD_INDEX] != -1)
					{
						document.docAbstract = DimensionsFileParser.
								parseAbstract(record.get(fieldIndices[ABSTRACT_FIELD_INDEX]));
						if (document.docAbstract != null)
							hasField[ABSTRACT_FIELD_INDEX] = true;
					}
					if (fieldIndices[AUTHORS_FIELD_INDEX] != -1)
					{
						document.authors = DimensionsFileParser.
								parseAuthors(record.get(fieldIndices[AUTHORS_FIELD_INDEX]));
						if (!document.authors.isEmpty())
							hasField[AUTHORS_FIELD_INDEX] = true;
					}
					if (fieldIndices[AUTHORS_AFFILIATIONS_COUNTRY_FIELD_INDEX] != -1)
					{
						document.countries = DimensionsFileParser.
								parseAuthorsAffiliationsCountry(record.get(fieldIndices[AUTHORS_AFFILIATIONS_COUNTRY_FIELD_INDEX]));
						if (!document.countries.isEmpty())
							hasField[AUTHORS_AFFILIATIONS_COUNTRY_FIELD_INDEX] = true;
					}
					if (fieldIndices[AUTHORS_AFFILIATIONS_ORGANIZATION_FIELD_INDEX] != -1)
					{
						document.organizations = DimensionsFileParser.
								parseAuthorsAffiliationsOrganization(record.get(fieldIndices[AUTHORS_AFFILIATIONS_ORGANIZATION_FIELD_INDEX]));
						if (!document.organizations.isEmpty())
							hasField[AUTHORS_AFFILIATIONS_ORGANIZATION_FIELD_INDEX] = true;
					}
					// When both reference columns exist, only the full cited-reference text is
					// parsed, and the flag for the id column stays false.
					if (fieldIndices[CITED_REFERENCES_FIELD_INDEX] != -1)
					{
						document.references = DimensionsFileParser.
								parseCitedReferences(record.get(fieldIndices[CITED_REFERENCES_FIELD_INDEX]));
						if (!document.references.isEmpty())
							hasField[CITED_REFERENCES_FIELD_INDEX] = true;
					}
					else if (fieldIndices[PUBLICATION_IDS_CITED_REFERENCES_FIELD_INDEX] != -1)
					{
						document.references = DimensionsFileParser.
								parsePublicationIdsCitedReferences(record.get(fieldIndices[PUBLICATION_IDS_CITED_REFERENCES_FIELD_INDEX]));
						if (!document.references.isEmpty())
							hasField[PUBLICATION_IDS_CITED_REFERENCES_FIELD_INDEX] = true;
					}
					if (fieldIndices[DIMENSIONS_URL_FIELD_INDEX] != -1)
					{
						document.url = DimensionsFileParser.
								parseDimensionsURL(record.get(fieldIndices[DIMENSIONS_URL_FIELD_INDEX]));
						if (document.url != null)
							hasField[DIMENSIONS_URL_FIELD_INDEX] = true;
					}
					if (fieldIndices[DOI_FIELD_INDEX] != -1)
					{
						document.doi = DimensionsFileParser.
								parseDOI(record.get(fieldIndices[DOI_FIELD_INDEX]));
						if (document.doi != null)
							hasField[DOI_FIELD_INDEX] = true;
					}
					if (fieldIndices[ISSUE_FIELD_INDEX] != -1)
					{
						document.issue = DimensionsFileParser.
								parseIssue(record.get(fieldIndices[ISSUE_FIELD_INDEX]));
						if (document.issue != null)
							hasField[ISSUE_FIELD_INDEX] = true;
					}
					if (fieldIndices[PAGINATION_FIELD_INDEX] != -1)
					{
						// Begin and end page both come from the one pagination column; the field
						// counts as present when either half yields a value.
						document.beginPage = DimensionsFileParser.
								parsePaginationBeginPage(record.get(fieldIndices[PAGINATION_FIELD_INDEX]));
						if (document.beginPage != null)
							hasField[PAGINATION_FIELD_INDEX] = true;
						document.endPage = DimensionsFileParser.
								parsePaginationEndPage(record.get(fieldIndices[PAGINATION_FIELD_INDEX]));
						if (document.endPage != null)
							hasField[PAGINATION_FIELD_INDEX] = true;
					}
					if (fieldIndices[PUBLICATION_ID_FIELD_INDEX] != -1)
					{
						document.id = DimensionsFileParser.
								parsePublicationId(record.get(fieldIndices[PUBLICATION_ID_FIELD_INDEX]));
						if (document.id != null)
							hasField[PUBLICATION_ID_FIELD_INDEX] = true;
					}
					if (fieldIndices[PUB_YEAR_FIELD_INDEX] != -1)
					{
						document.year = DimensionsFileParser.
								parsePubYear(record.get(fieldIndices[PUB_YEAR_FIELD_INDEX]));
						if (document.year != -1)
							hasField[PUB_YEAR_FIELD_INDEX] = true;
					}
					if (fieldIndices[SOURCE_ANTHOLOGY_TITLE_FIELD_INDEX] != -1)
					{
						document.source = DimensionsFileParser.
								parseSourceAnthologyTitle(record.get(fieldIndices[SOURCE_ANTHOLOGY_TITLE_FIELD_INDEX]));
						if (document.source != null)
							hasField[SOURCE_ANTHOLOGY_TITLE_FIELD_INDEX] = true;
					}
					if (fieldIndices[TIMES_CITED_FIELD_INDEX] != -1)
					{
						document.nCitations = DimensionsFileParser.
								parseTimesCited(record.get(fieldIndices[TIMES_CITED_FIELD_INDEX]));
						if (document.nCitations != -1)
							hasField[TIMES_CITED_FIELD_INDEX] = true;
					}
					if (fieldIndices[TITLE_FIELD_INDEX] != -1)
					{
						document.title = DimensionsFileParser.
								parseTitle(record.get(fieldIndices[TITLE_FIELD_INDEX]));
						if (document.title != null)
							hasField[TITLE_FIELD_INDEX] = true;
					}
					if (fieldIndices[VOLUME_FIELD_INDEX] != -1)
					{
						document.volume = DimensionsFileParser.
								parseVolume(record.get(fieldIndices[VOLUME_FIELD_INDEX]));
						if (document.volume != null)
							hasField[VOLUME_FIELD_INDEX] = true;
					}
					// The publication id serves as the match key, so the key is null when the
					// header has no publication id column or the row's id parses to null.
					document.matchKey = document.id;
					documents.addDocument(document);
				}
				else
				{
					// A row of the wrong width is skipped silently only when it is blank, meaning
					// no fields or a single empty field; otherwise reading stops with the parser's
					// current line number. Example: with nColumns=3, a row "a,b" throws "Incorrect
					// number of columns.".
					if (record.size() != 0 && !(record.size() == 1 && record.get(0).isEmpty()))
						throw new FileReadException("Incorrect number of columns.", (int)parser.getCurrentLineNumber());
				}
			}
			// As in checkDimensionsFile, nulling after close keeps the finally block from closing
			// the parser again.
			parser.close();
			parser = null;
		}
		catch (IOException e)
		{
			// FileReadExceptions already carry a line number and pass through unchanged; any other
			// I/O error raised while the parser exists is rewrapped with the parser's current
			// line, and an error from creating the parser itself is rethrown as it is.
			if (e instanceof FileReadException)
				throw e;
			if (parser != null)
				throw new FileReadException(e.getMessage() + ".", (int)parser.getCurrentLineNumber());
			throw e;
		}
		finally
		{
			if (parser != null)
				parser.close();
		}
	}
}
