/*
 * Reads a delimited bibliographic export, one publication per row, into Document objects in the
 * inherited documents collection, then reports which fields held data. openFile opens the file
 * three times. The first pass detects the charset. checkLensFile then reads the header row to
 * choose the delimiter, count the columns and map each recognised column name to its position.
 * readLensFile then parses the data rows with Commons CSV and converts the cells through
 * LensFileParser. The has*Field methods read flags that readLensFile sets, so they only mean
 * something after openFile.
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

/**
 * Relies on inherited state: fileSettings, parseFieldsForTermMapOnly, the hasField flag array and
 * the documents collection that parsed rows are added to.
 */
public class LensFileReader extends BibliographicFileReader {
	
	/**
	 * Lower-case header names; checkLensFile lower-cases each header before comparing, so "Lens
	 * ID" matches "lens id", but the comparison is otherwise exact. The position of a name here is
	 * its field index, shared by fieldIndices and hasField.
	 */
	public static final String[] FIELD_NAMES = new String[]
			{
			"abstract",
			"author/s",
			"citing works count",
			"doi",
			"end page",
			"external url",
			"issue number",
			"keywords",
			"lens id",
			"mesh terms",
			"publication year",
			"references",
			"source title",
			"start page",
			"title",
			"volume"
			};
	
	/**
	 * These constants must follow the order of FIELD_NAMES, e.g. FIELD_NAMES[8] is "lens id" and
	 * LENS_ID_FIELD_INDEX is 8.
	 */
	public static final int ABSTRACT_FIELD_INDEX = 0;
	public static final int AUTHORS_FIELD_INDEX = 1;
	public static final int CITING_WORKS_COUNT_FIELD_INDEX = 2;
	public static final int DOI_FIELD_INDEX = 3;
	public static final int END_PAGE_FIELD_INDEX = 4;
	public static final int EXTERNAL_URL_FIELD_INDEX = 5;
	public static final int ISSUE_NUMBER_FIELD_INDEX = 6;
	public static final int KEYWORDS_FIELD_INDEX = 7;
	public static final int LENS_ID_FIELD_INDEX = 8;
	public static final int MESH_TERMS_FIELD_INDEX = 9;
	public static final int PUBLICATION_YEAR_FIELD_INDEX = 10;
	public static final int REFERENCES_FIELD_INDEX = 11;
	public static final int SOURCE_TITLE_FIELD_INDEX = 12;
	public static final int START_PAGE_FIELD_INDEX = 13;
	public static final int TITLE_FIELD_INDEX = 14;
	public static final int VOLUME_FIELD_INDEX = 15;
	
	/**
	 * Starts as a comma and is replaced by the delimiter detected from the header line;
	 * readLensFile builds its CSV format from it.
	 */
	private char delimiter;
	/**
	 * Width of the header row; only data rows with exactly this many cells become documents.
	 */
	private int nColumns;
	
	/**
	 * Column position of each field, indexed like FIELD_NAMES; -1 means the column is absent or
	 * not wanted in the current mode.
	 */
	private int[] fieldIndices;

	public LensFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly)
	{
		super(fileSettings, parseFieldsForTermMapOnly);
		
		// One flag per field name, so every index constant is a valid slot; all stay false until a
		// record supplies a value.
		hasField = new boolean[FIELD_NAMES.length];
		
		delimiter = ',';
		nColumns = 0;
		fieldIndices = new int[FIELD_NAMES.length];
		for (int i = 0; i < fieldIndices.length; i++)
			fieldIndices[i] = -1;
	}
	
	@Override
	public void openFile(File file) throws IOException
	{
		try
		{
			// Detecting the charset consumes a stream, so each pass opens a fresh stream from the
			// file URI.
			Charset charset = fileSettings.detectCharset(FileParser.getInputStream(file.toURI()));
			
			// A user-chosen charset is kept in the settings, but the detected charset is the one
			// used for both passes below.
			if (!fileSettings.isUserDefinedCharset())
				fileSettings.setCharset(charset);
			
			// The header check must come first: readLensFile depends on the delimiter, nColumns
			// and fieldIndices that it sets.
			checkLensFile(FileParser.getInputStream(file.toURI()), charset);
			readLensFile(FileParser.getInputStream(file.toURI()), charset);
		}
		catch (Exception e)
		{
			if (e instanceof FileReadException && ((FileReadException)e).getLineNumber() != -1)
				throw new IOException("Error while reading Lens file '" + FileParser.formatFileNameForErrorMessage(file.getName()) + "' (line " + ((FileReadException)e).getLineNumber() + "): " + e.getMessage());
			else
				throw new IOException("Error while reading Lens file '" + FileParser.formatFileNameForErrorMessage(file.getName()) + "': " + e.getMessage());
		}
	}
	
	@Override
	public boolean hasAbstractField()
	{
		// True only if the abstract column was mapped, which happens only in term-map mode, and at
		// least one row gave a non-null abstract.
		return hasField(ABSTRACT_FIELD_INDEX);
	}

	@Override
	public boolean hasAffiliationsField()
	{
		// FIELD_NAMES has no affiliations column, so this is always false.
		return false;
	}

	@Override
	public boolean hasAuthorsField()
	{
		return hasField(AUTHORS_FIELD_INDEX);
	}
	
	@Override
	public boolean hasAuthorKeywordsField()
	{
		// Author keywords come from the "keywords" column; database keywords from the "mesh terms"
		// column below.
		return hasField(KEYWORDS_FIELD_INDEX);
	}
	
	@Override
	public boolean hasDatabaseKeywordsField()
	{
		return hasField(MESH_TERMS_FIELD_INDEX);
	}
	
	@Override
	public boolean hasPublicationYearField()
	{
		return hasField(PUBLICATION_YEAR_FIELD_INDEX);
	}
	
	@Override
	public boolean hasReferencesField()
	{
		return hasField(REFERENCES_FIELD_INDEX);
	}

	@Override
	public boolean hasSourceField()
	{
		return hasField(SOURCE_TITLE_FIELD_INDEX);
	}
	
	@Override
	public boolean hasTimesCitedField()
	{
		// Times cited is taken from the citing works count column.
		return hasField(CITING_WORKS_COUNT_FIELD_INDEX);
	}
	
	@Override
	public boolean hasTitleField()
	{
		return hasField(TITLE_FIELD_INDEX);
	}
	
	private void checkLensFile(InputStream inputStream, Charset charset) throws IOException
	{
		LineNumberReader reader = null;
		// Reset on every call so that mappings from an earlier file cannot leak into this one.
		fieldIndices = new int[FIELD_NAMES.length];
		for (int i = 0; i < fieldIndices.length; i++)
			fieldIndices[i] = -1;
		
		try
		{
			reader = new LineNumberReader(new CharsetInputStreamReader(inputStream, charset));
			
			// The header is read with a plain line reader; a null result from parseDelimitedLine
			// is treated as an empty file.
			String headerLine = reader.readLine();
			delimiter = LensFileParser.detectDelimiter(headerLine);
			ArrayList<String> parsedHeaderLine = LensFileParser.parseDelimitedLine(headerLine, delimiter, reader.getLineNumber());
			if (parsedHeaderLine == null)
				throw new FileReadException("File is empty.");
			
			// Each header fills at most one field. A second column for a wanted field throws, e.g.
			// "Title,Lens ID,Title" maps title to 0 and lens id to 1, then fails with "Multiple
			// TITLE fields." Unknown headers and fields not wanted in this mode are ignored,
			// duplicates included.
			for (int i = 0; i < parsedHeaderLine.size(); i++)
			{
				String header = parsedHeaderLine.get(i).toLowerCase();
				
				// The abstract is mapped only in term-map mode, the opposite of most fields, which
				// are mapped only outside it.
				if (parseFieldsForTermMapOnly && header.equals(FIELD_NAMES[ABSTRACT_FIELD_INDEX]))
				{
					if (fieldIndices[ABSTRACT_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple ABSTRACT fields.", reader.getLineNumber());
					fieldIndices[ABSTRACT_FIELD_INDEX] = i;
				}
				else if (!parseFieldsForTermMapOnly && header.equals(FIELD_NAMES[AUTHORS_FIELD_INDEX]))
				{
					if (fieldIndices[AUTHORS_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple AUTHOR/S fields.", reader.getLineNumber());
					fieldIndices[AUTHORS_FIELD_INDEX] = i;
				}
				else if (header.equals(FIELD_NAMES[CITING_WORKS_COUNT_FIELD_INDEX]))
				{
					if (fieldIndices[CITING_WORKS_COUNT_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple CITING WORKS COUNT fields.", reader.getLineNumber());
					fieldIndices[CITING_WORKS_COUNT_FIELD_INDEX] = i;
				}
				else if (!parseFieldsForTermMapOnly && header.equals(FIELD_NAMES[DOI_FIELD_INDEX]))
				{
					if (fieldIndices[DOI_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple DOI fields.", reader.getLineNumber());
					fieldIndices[DOI_FIELD_INDEX] = i;
				}
				else if (!parseFieldsForTermMapOnly && header.equals(FIELD_NAMES[END_PAGE_FIELD_INDEX]))
				{
					if (fieldIndices[END_PAGE_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple END PAGE fields.", reader.getLineNumber());
					fieldIndices[END_PAGE_FIELD_INDEX] = i;
				}
				else if (!parseFieldsForTermMapOnly && header.equals(FIELD_NAMES[EXTERNAL_URL_FIELD_INDEX]))
				{
					if (fieldIndices[EXTERNAL_URL_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple EXTERNAL URL fields.", reader.getLineNumber());
					fieldIndices[EXTERNAL_URL_FIELD_INDEX] = i;
				}
				else if (!parseFieldsForTermMapOnly && header.equals(FIELD_NAMES[ISSUE_NUMBER_FIELD_INDEX]))
				{
					if (fieldIndices[ISSUE_NUMBER_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple ISSUE NUMBER fields.", reader.getLineNumber());
					fieldIndices[ISSUE_NUMBER_FIELD_INDEX] = i;
				}
				else if (!parseFieldsForTermMapOnly && header.equals(FIELD_NAMES[KEYWORDS_FIELD_INDEX]))
				{
					if (fieldIndices[KEYWORDS_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple KEYWORDS fields.", reader.getLineNumber());
					fieldIndices[KEYWORDS_FIELD_INDEX] = i;
				}
				else if (header.equals(FIELD_NAMES[LENS_ID_FIELD_INDEX]))
				{
					if (fieldIndices[LENS_ID_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple LENS ID fields.", reader.getLineNumber());
					fieldIndices[LENS_ID_FIELD_INDEX] = i;
				}
				else if (!parseFieldsForTermMapOnly && header.equals(FIELD_NAMES[MESH_TERMS_FIELD_INDEX]))
				{
					if (fieldIndices[MESH_TERMS_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple MESH TERMS fields.", reader.getLineNumber());
					fieldIndices[MESH_TERMS_FIELD_INDEX] = i;
				}
				else if (header.equals(FIELD_NAMES[PUBLICATION_YEAR_FIELD_INDEX]))
				{
					if (fieldIndices[PUBLICATION_YEAR_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple PUBLICATION YEAR fields.", reader.getLineNumber());
					fieldIndices[PUBLICATION_YEAR_FIELD_INDEX] = i;
				}
				else if (!parseFieldsForTermMapOnly && header.equals(FIELD_NAMES[REFERENCES_FIELD_INDEX]))
				{
					if (fieldIndices[REFERENCES_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple REFERENCES fields.", reader.getLineNumber());
					fieldIndices[REFERENCES_FIELD_INDEX] = i;
				}
				else if (!parseFieldsForTermMapOnly && header.equals(FIELD_NAMES[SOURCE_TITLE_FIELD_INDEX]))
				{
					if (fieldIndices[SOURCE_TITLE_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple SOURCE TITLE fields.", reader.getLineNumber());
					fieldIndices[SOURCE_TITLE_FIELD_INDEX] = i;
				}
				else if (!parseFieldsForTermMapOnly && header.equals(FIELD_NAMES[START_PAGE_FIELD_INDEX]))
				{
					if (fieldIndices[START_PAGE_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple START PAGE fields.", reader.getLineNumber());
					fieldIndices[START_PAGE_FIELD_INDEX] = i;
				}
				else if (header.equals(FIELD_NAMES[TITLE_FIELD_INDEX]))
				{
					if (fieldIndices[TITLE_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple TITLE fields.", reader.getLineNumber());
					fieldIndices[TITLE_FIELD_INDEX] = i;
				}
				else if (!parseFieldsForTermMapOnly && header.equals(FIELD_NAMES[VOLUME_FIELD_INDEX]))
				{
					if (fieldIndices[VOLUME_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple VOLUME fields.", reader.getLineNumber());
					fieldIndices[VOLUME_FIELD_INDEX] = i;
				}
			}
			
			// Counts every header column, recognised or not, so data rows must match the full
			// width.
			nColumns = parsedHeaderLine.size();
			
			reader.close();
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
	}
	
	private void readLensFile(InputStream inputStream, Charset charset) throws IOException
	{
		CSVParser parser = null;
		try
		{
			// EXCEL quoting with the detected delimiter and surrounding spaces trimmed. Columns
			// are addressed by the positions found in checkLensFile, and the header row is
			// consumed by the explicit next() call below.
			parser = new CSVParser(new CharsetInputStreamReader(inputStream, charset), CSVFormat.EXCEL.withDelimiter(delimiter).withSkipHeaderRecord().withIgnoreSurroundingSpaces());
			
			Iterator<CSVRecord> records = parser.iterator();
			// Skip the header line.
			records.next();
			while (records.hasNext())
			{
				CSVRecord record = records.next();
				
				// A row of any other width is either skipped as blank or rejected below.
				if (record.size() == nColumns)
				{
					// A fresh Document per row; fields whose columns are unmapped keep the
					// Document's defaults.
					Document document = new Document();
					
					// A field is parsed only when its column was found. Its hasField flag is set
					// once any record yields a value, where null, an empty list or -1 means no
					// value. A column that is empty in every row is therefore reported as absent,
					// except the citing works count, whose empty value is a count of 0.
					if (fieldIndices[ABSTRACT_FIELD_INDEX] != -1)
					{
						String docAbstract = LensFileParser.parseAbstract(record.get(fieldIndices[ABSTRACT_FIELD_INDEX]));
						document.docAbstract = docAbstract;
						if (docAbstract != null)
							hasField[ABSTRACT_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[AUTHORS_FIELD_INDEX] != -1)
					{
						ArrayList<String> authors = LensFileParser.parseAuthors(record.get(fieldIndices[AUTHORS_FIELD_INDEX]));
						document.authors = authors;
						if (!authors.isEmpty())
							hasField[AUTHORS_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[CITING_WORKS_COUNT_FIELD_INDEX] != -1)
					{
						int nCitations = LensFileParser.parseCitingWorksCount(record.get(fieldIndices[CITING_WORKS_COUNT_FIELD_INDEX]));
						document.nCitations = nCitations;
						if (nCitations != -1)
							hasField[CITING_WORKS_COUNT_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[DOI_FIELD_INDEX] != -1)
					{
						String doi = LensFileParser.parseDOI(record.get(fieldIndices[DOI_FIELD_INDEX]));
						document.doi = doi;
						if (doi != null)
							hasField[DOI_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[END_PAGE_FIELD_INDEX] != -1)
					{
						String endPage = LensFileParser.parseEndPage(record.get(fieldIndices[END_PAGE_FIELD_INDEX]));
						document.endPage = endPage;
						if (endPage != null)
							hasField[END_PAGE_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[EXTERNAL_URL_FIELD_INDEX] != -1)
					{
						String externalURL = LensFileParser.parseExternalURL(record.get(fieldIndices[EXTERNAL_URL_FIELD_INDEX]));
						document.url = externalURL;
						if (externalURL != null)
							hasField[EXTERNAL_URL_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[ISSUE_NUMBER_FIELD_INDEX] != -1)
					{
						String issue = LensFileParser.parseIssueNumber(record.get(fieldIndices[ISSUE_NUMBER_FIELD_INDEX]));
						document.issue = issue;
						if (issue != null)
							hasField[ISSUE_NUMBER_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[KEYWORDS_FIELD_INDEX] != -1)
					{
						ArrayList<String> keywords = LensFileParser.parseKeywords(record.get(fieldIndices[KEYWORDS_FIELD_INDEX]));
						document.authorKeywords = keywords;
						if (!keywords.isEmpty())
							hasField[KEYWORDS_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[LENS_ID_FIELD_INDEX] != -1)
					{
						String lensId = LensFileParser.parseLensID(record.get(fieldIndices[LENS_ID_FIELD_INDEX]));
						document.id = lensId;
						if (lensId != null)
							hasField[LENS_ID_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[MESH_TERMS_FIELD_INDEX] != -1)
					{
						ArrayList<String> meshTerms = LensFileParser.parseMeSHTerms(record.get(fieldIndices[MESH_TERMS_FIELD_INDEX]));
						document.databaseKeywords = meshTerms;
						if (!meshTerms.isEmpty())
							hasField[MESH_TERMS_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[PUBLICATION_YEAR_FIELD_INDEX] != -1)
					{
						int publicationYear = LensFileParser.parsePublicationYear(record.get(fieldIndices[PUBLICATION_YEAR_FIELD_INDEX]));
						document.year = publicationYear;
						if (publicationYear != -1)
							hasField[PUBLICATION_YEAR_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[REFERENCES_FIELD_INDEX] != -1)
					{
						ArrayList<Reference> references = LensFileParser.parseReferences(record.get(fieldIndices[REFERENCES_FIELD_INDEX]));
						document.references = references;
						if (!references.isEmpty())
							hasField[REFERENCES_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[SOURCE_TITLE_FIELD_INDEX] != -1)
					{
						String sourceTitle = LensFileParser.parseSourceTitle(record.get(fieldIndices[SOURCE_TITLE_FIELD_INDEX]));
						document.source = sourceTitle;
						if (sourceTitle != null)
							hasField[SOURCE_TITLE_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[START_PAGE_FIELD_INDEX] != -1)
					{
						String startPage = LensFileParser.parseStartPage(record.get(fieldIndices[START_PAGE_FIELD_INDEX]));
						document.beginPage = startPage;
						if (startPage != null)
							hasField[START_PAGE_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[TITLE_FIELD_INDEX] != -1)
					{
						String title = LensFileParser.parseTitle(record.get(fieldIndices[TITLE_FIELD_INDEX]));
						document.title = title;
						if (title != null)
							hasField[TITLE_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[VOLUME_FIELD_INDEX] != -1)
					{
						String volume = LensFileParser.parseVolume(record.get(fieldIndices[VOLUME_FIELD_INDEX]));
						document.volume = volume;
						if (volume != null)
							hasField[VOLUME_FIELD_INDEX] = true;
					}
					
					// The lens id is the match key; without a lens id column it stays null for
					// every document.
					document.matchKey = document.id;
					
					// Appends to the inherited collection, so rows keep their file order.
					documents.addDocument(document);
				}
				else if (record.size() != 0 && !(record.size() == 1 && record.get(0).isEmpty()))
				{
					throw new FileReadException("Incorrect number of columns.", (int)parser.getCurrentLineNumber());
				}
			}
			
			parser.close();
		}
		catch (IOException e)
		{
			// FileReadException already carries a line number and passes through unchanged. Other
			// IO errors are rewrapped with the parser's current line, or rethrown as is if the
			// parser was never built.
			if (e instanceof FileReadException)
				throw e;
			else if (parser != null)
				throw new FileReadException(e.getMessage() + ".", (int)parser.getCurrentLineNumber());
			else
				throw e;
		}
		finally
		{
			// Closing in finally also releases the stream when a row is rejected mid-file.
			if (parser != null)
				parser.close();
		}
	}

}
