/*
 * Reads a Web of Science export into Document objects, added to the inherited documents
 * collection, and sets one hasField flag per tag that was found. The file is either delimited,
 * with a header row naming the columns, or tagged, with a two-letter tag on each line and ER
 * closing each record. openFile reads the first line to pick the layout, then opens a new stream
 * for readDelimitedWOSFile or readTaggedWOSFile. Both readers use the same tag filter: with
 * parseFieldsForTermMapOnly set, only AB, PY, TC, TI and UT are read; otherwise every tag except
 * AB and ER is read.
 */
package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.CharsetInputStreamReader;
import com.lanvonix.FileParser;
import com.lanvonix.FileReadException;
import com.lanvonix.FileSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.util.ArrayList;

/**
 * Web of Science file reader
 */
public class WOSFileReader extends BibliographicFileReader
{
	/**
	 * Names of all Web of Science file fields
	 */
	public static final String[] FIELD_NAMES = {"ab", "au", "bp", "c1", "cr", "de", "di", "ep", "er", "id", "is", "py", "so", "tc", "ti", "ut", "vl"};
	
	/**
	 * Each constant is the position of its tag in FIELD_NAMES, which is in alphabetical order, so
	 * FIELD_NAMES[PY_FIELD_INDEX] is "py" at position 11. If an entry is added to or moved in the
	 * array, every constant after it must be changed to match. The readers index fieldIndices,
	 * fields and hasField with these constants.
	 */
	public static final int AB_FIELD_INDEX = 0;
	public static final int AU_FIELD_INDEX = 1;
	public static final int BP_FIELD_INDEX = 2;
	public static final int C1_FIELD_INDEX = 3;
	public static final int CR_FIELD_INDEX = 4;
	public static final int DE_FIELD_INDEX = 5;
	public static final int DI_FIELD_INDEX = 6;
	public static final int EP_FIELD_INDEX = 7;
	public static final int ER_FIELD_INDEX = 8;
	public static final int ID_FIELD_INDEX = 9;
	public static final int IS_FIELD_INDEX = 10;
	public static final int PY_FIELD_INDEX = 11;
	public static final int SO_FIELD_INDEX = 12;
	public static final int TC_FIELD_INDEX = 13;
	public static final int TI_FIELD_INDEX = 14;
	public static final int UT_FIELD_INDEX = 15;
	public static final int VL_FIELD_INDEX = 16;
	
	/**
	 * Passes false for removeCopyrightStatements, so parseAB gets false for that argument when the
	 * abstract is read.
	 */
	public WOSFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly)
	{
		this(fileSettings, parseFieldsForTermMapOnly, false);
	}
	
	public WOSFileReader(FileSettings fileSettings, boolean parseFieldsForTermMapOnly, boolean removeCopyrightStatements)
	{
		super(fileSettings, parseFieldsForTermMapOnly, removeCopyrightStatements);
		
		// One flag per entry of FIELD_NAMES, indexed by the *_FIELD_INDEX constants. Every flag
		// starts false, and only the readers set flags to true.
		hasField = new boolean[FIELD_NAMES.length];
	}
	
	/**
	 * Opens the file twice. The first stream is read for one line only, to choose the layout. The
	 * chosen reader then gets a new stream from getInputStream, so it reads from the start again,
	 * including the header or first tag line.
	 */
	public void openFile(File bibliographicFile) throws IOException
	{
		BufferedReader bufferedReader = null;
		
		try
		{
			// Read first line in file.
			bufferedReader = new BufferedReader(new CharsetInputStreamReader(FileParser.getInputStream(bibliographicFile.toURI()), fileSettings));
		
			String firstLine = bufferedReader.readLine();
			
			// Closed as soon as the first line is read, because the chosen reader opens its own
			// stream. The second close in finally runs on a reader that is already closed, and
			// BufferedReader.close has no effect then.
			bufferedReader.close();
			
			if (firstLine == null)
				throw new FileReadException("File is empty.");
			
			// Uses the delimited reader when the character that detectDelimiter picks for the
			// first line occurs in that line, and the tagged reader otherwise. For example, a
			// header row with that delimiter between its column names goes to
			// readDelimitedWOSFile. A first line with no such character goes to readTaggedWOSFile.
			if (firstLine.indexOf(WOSFileParser.detectDelimiter(firstLine)) >= 0)
				readDelimitedWOSFile(FileParser.getInputStream(bibliographicFile.toURI()));
			else
				readTaggedWOSFile(FileParser.getInputStream(bibliographicFile.toURI()));
		}
		catch (Exception e)
		{
			if ((e instanceof FileReadException) && (((FileReadException) e).getLineNumber() != -1))
				throw new IOException("Error while reading Web of Science file '" + FileParser.formatFileNameForErrorMessage(bibliographicFile.getName()) +
					"' (line " + ((FileReadException) e).getLineNumber() + "): " + e.getMessage());
			else
				throw new IOException("Error while reading Web of Science file '" + FileParser.formatFileNameForErrorMessage(bibliographicFile.getName()) +
					"': " + e.getMessage());
		}
		finally
		{
			if (bufferedReader != null)
				bufferedReader.close();
		}
	}
	
	/**
	 * Each of these queries passes the index of its tag to the inherited hasField. The answer
	 * depends on the flags that the last read set, so it is only meaningful after openFile.
	 */
	public boolean hasAbstractField()
	{
		return hasField(AB_FIELD_INDEX);
	}
	
	public boolean hasAffiliationsField()
	{
		return hasField(C1_FIELD_INDEX);
	}
	
	public boolean hasAuthorsField()
	{
		return hasField(AU_FIELD_INDEX);
	}
	
	public boolean hasAuthorKeywordsField()
	{
		return hasField(DE_FIELD_INDEX);
	}
	
	public boolean hasDatabaseKeywordsField()
	{
		return hasField(ID_FIELD_INDEX);
	}
	
	public boolean hasPublicationYearField()
	{
		return hasField(PY_FIELD_INDEX);
	}
	
	public boolean hasReferencesField()
	{
		return hasField(CR_FIELD_INDEX);
	}
	
	public boolean hasSourceField()
	{
		return hasField(SO_FIELD_INDEX);
	}
	
	public boolean hasTimesCitedField()
	{
		return hasField(TC_FIELD_INDEX);
	}
	
	public boolean hasTitleField()
	{
		return hasField(TI_FIELD_INDEX);
	}
	
	private void readDelimitedWOSFile(InputStream inputStream) throws IOException
	{
		LineNumberReader lineNumberReader = null;
		
		/** Indices of AB, AU, BP, C1, CR, DE, DI, EP, ID, IS, PY, SO, TC, TI, UT, VL fields */
		int[] fieldIndices = new int[FIELD_NAMES.length];
		
		// Initialize array.
		for (int i = 0; i < fieldIndices.length; i++)
			fieldIndices[i] = -1;
		
		try
		{
			// Read first line of file.
			lineNumberReader = new LineNumberReader(new CharsetInputStreamReader(inputStream, fileSettings));
			
			// The first line is the header row. Every column index recorded below refers to this
			// header's order, and fieldIndices keeps -1 for each tag that has no column.
			String line = lineNumberReader.readLine();
			
			// The delimiter is found once, from the header, and reused to split every later row.
			char delimiter = WOSFileParser.detectDelimiter(line);
			
			ArrayList<String> fieldNames = WOSFileParser.parseDelimitedLine(line, delimiter, lineNumberReader.getLineNumber());
			
			// A null result from parsing the first line is reported as an empty file, with no line
			// number.
			if (fieldNames == null)
				throw new FileReadException("File is empty.");
			
			// Store indices of AB, AU, BP, C1, CR, DE, DI, EP, ID, IS, PY, SO, TC, TI, UT, and VL fields.
			for (int i = 0; i < fieldNames.size(); i++)
			{
				// The variable line is reused here to hold the header name in lower case, so "PY"
				// and "py" both match. The chain records a column only for tags allowed in the
				// current mode. Headers that match no allowed tag, including ER, are ignored.
				line = fieldNames.get(i).toLowerCase();
				
				if (parseFieldsForTermMapOnly && line.equals(FIELD_NAMES[AB_FIELD_INDEX]))
				{
					// A tag named twice in the header is an error, reported at the header's line
					// number. This check repeats in each branch.
					if (fieldIndices[AB_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple AB fields.", lineNumberReader.getLineNumber());
					
					fieldIndices[AB_FIELD_INDEX] = i;
				}
				else if ((! parseFieldsForTermMapOnly) && line.equals(FIELD_NAMES[AU_FIELD_INDEX]))
				{
					if (fieldIndices[AU_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple AU fields.", lineNumberReader.getLineNumber());
					
					fieldIndices[AU_FIELD_INDEX] = i;
				}
				else if ((! parseFieldsForTermMapOnly) && line.equals(FIELD_NAMES[BP_FIELD_INDEX]))
				{
					if (fieldIndices[BP_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple BP fields.", lineNumberReader.getLineNumber());
					
					fieldIndices[BP_FIELD_INDEX] = i;
				}
				else if ((! parseFieldsForTermMapOnly) && line.equals(FIELD_NAMES[C1_FIELD_INDEX]))
				{
					if (fieldIndices[C1_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple C1 fields.", lineNumberReader.getLineNumber());
					
					fieldIndices[C1_FIELD_INDEX] = i;
				}
				else if ((! parseFieldsForTermMapOnly) && line.equals(FIELD_NAMES[CR_FIELD_INDEX]))
				{
					if (fieldIndices[CR_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple CR fields.", lineNumberReader.getLineNumber());
					
					fieldIndices[CR_FIELD_INDEX] = i;
				}
				else if ((! parseFieldsForTermMapOnly) && line.equals(FIELD_NAMES[DE_FIELD_INDEX]))
				{
					if (fieldIndices[DE_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple DE fields.", lineNumberReader.getLineNumber());
					
					fieldIndices[DE_FIELD_INDEX] = i;
				}
				else if ((! parseFieldsForTermMapOnly) && line.equals(FIELD_NAMES[DI_FIELD_INDEX]))
				{
					if (fieldIndices[DI_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple DI fields.", lineNumberReader.getLineNumber());
					
					fieldIndices[DI_FIELD_INDEX] = i;
				}
				else if ((! parseFieldsForTermMapOnly) && line.equals(FIELD_NAMES[EP_FIELD_INDEX]))
				{
					if (fieldIndices[EP_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple EP fields.", lineNumberReader.getLineNumber());
					
					fieldIndices[EP_FIELD_INDEX] = i;
				}
				else if ((! parseFieldsForTermMapOnly) && line.equals(FIELD_NAMES[ID_FIELD_INDEX]))
				{
					if (fieldIndices[ID_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple ID fields.", lineNumberReader.getLineNumber());
					
					fieldIndices[ID_FIELD_INDEX] = i;
				}
				else if ((! parseFieldsForTermMapOnly) && line.equals(FIELD_NAMES[IS_FIELD_INDEX]))
				{
					if (fieldIndices[IS_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple IS fields.", lineNumberReader.getLineNumber());
					
					fieldIndices[IS_FIELD_INDEX] = i;
				}
				else if (line.equals(FIELD_NAMES[PY_FIELD_INDEX]))
				{
					if (fieldIndices[PY_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple PY fields.", lineNumberReader.getLineNumber());
					
					fieldIndices[PY_FIELD_INDEX] = i;
				}
				else if ((! parseFieldsForTermMapOnly) && line.equals(FIELD_NAMES[SO_FIELD_INDEX]))
				{
					if (fieldIndices[SO_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple SO fields.", lineNumberReader.getLineNumber());
					
					fieldIndices[SO_FIELD_INDEX] = i;
				}
				else if (line.equals(FIELD_NAMES[TC_FIELD_INDEX]))
				{
					if (fieldIndices[TC_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple TC fields.", lineNumberReader.getLineNumber());
					
					fieldIndices[TC_FIELD_INDEX] = i;
				}
				else if (line.equals(FIELD_NAMES[TI_FIELD_INDEX]))
				{
					if (fieldIndices[TI_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple TI fields.", lineNumberReader.getLineNumber());
					
					fieldIndices[TI_FIELD_INDEX] = i;
				}
				else if (line.equals(FIELD_NAMES[UT_FIELD_INDEX]))
				{
					if (fieldIndices[UT_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple UT fields.", lineNumberReader.getLineNumber());
					
					fieldIndices[UT_FIELD_INDEX] = i;
				}
				else if ((! parseFieldsForTermMapOnly) && line.equals(FIELD_NAMES[VL_FIELD_INDEX]))
				{
					if (fieldIndices[VL_FIELD_INDEX] != -1)
						throw new FileReadException("Multiple VL fields.", lineNumberReader.getLineNumber());
					
					fieldIndices[VL_FIELD_INDEX] = i;
				}
			}
			
			// nColumns is the header width. Each data row is checked against it before any cell is
			// read by index.
			int nColumns = fieldNames.size();
			
			// Read rest of file.
			ArrayList<String> columns = WOSFileParser.parseDelimitedLine(lineNumberReader.readLine(), delimiter, lineNumberReader.getLineNumber());
			
			while (columns != null)
			{
				// Rows with two or more cells must have at least as many cells as the header. With
				// a 3-column header, ["a","b"] throws, while a one-cell row such as [""] passes
				// this check and is skipped below.
				if ((columns.size() > 1) && (columns.size() < nColumns))
					throw new FileReadException("Incorrect number of columns.", lineNumberReader.getLineNumber());
				
				// Extra cells are accepted only when every cell past the header width is empty.
				// With a 3-column header, ["a","b","c",""] is accepted and ["a","b","c","x"]
				// throws. The loop stops at the first non-empty extra cell.
				if (columns.size() > nColumns)
				{
					boolean extraColumnsAreEmpty = true;
					
					// Check whether columns beyond the header's column count are empty.
					for (int i = nColumns; extraColumnsAreEmpty && (i < columns.size()); i++)
					{
						if (! columns.get(i).isEmpty())
							extraColumnsAreEmpty = false;
					}
							
					if (! extraColumnsAreEmpty)
						throw new FileReadException("Incorrect number of columns.", lineNumberReader.getLineNumber());
				}
				
				// Only rows with more than one cell become documents, so a one-cell row adds
				// nothing and raises no error.
				if (columns.size() > 1) // columns may only contain one empty column
				{
					// Each kept row becomes a new Document. Only the fields whose column was found
					// in the header are assigned.
					Document document = new Document();
					
					if (fieldIndices[AB_FIELD_INDEX] != -1)
					{
						String docAbstract = WOSFileParser.parseAB(columns.get(fieldIndices[AB_FIELD_INDEX]), removeCopyrightStatements);
						
						document.docAbstract = docAbstract;
						
						// In the delimited reader a hasField flag is set only when the parsed
						// value is present: non-null for text, non-empty for lists,
						// not -1 for numbers. A column that is blank in every row leaves its field
						// reported as absent.
						if (docAbstract != null)
							hasField[AB_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[AU_FIELD_INDEX] != -1)
					{
						ArrayList<String> authors = WOSFileParser.parseAU(columns.get(fieldIndices[AU_FIELD_INDEX]));
	
						document.authors = authors;
	
						if (!authors.isEmpty())
							hasField[AU_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[BP_FIELD_INDEX] != -1)
					{
						String beginPage = WOSFileParser.parseBP(columns.get(fieldIndices[BP_FIELD_INDEX]));
						
						document.beginPage = beginPage;
						
						if (beginPage != null)
							hasField[BP_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[C1_FIELD_INDEX] != -1)
					{
						// The same C1 cell is parsed twice, once for organizations and once for
						// countries. The flag is set if either list is non-empty.
						ArrayList<String> organizations = WOSFileParser.parseC1Organizations(columns.get(fieldIndices[C1_FIELD_INDEX]));
						
						document.organizations = organizations;
						
						
						ArrayList<String> countries = WOSFileParser.parseC1Countries(columns.get(fieldIndices[C1_FIELD_INDEX]));
						
						document.countries = countries;
						
						if (!organizations.isEmpty() || !countries.isEmpty())
							hasField[C1_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[CR_FIELD_INDEX] != -1)
					{
						// Each row's cited references are parsed from the CR cell as a list of
						// Reference objects.
						ArrayList<Reference> citedReferences = WOSFileParser.parseCR(columns.get(fieldIndices[CR_FIELD_INDEX]), false);
						
						document.references = citedReferences;
						
						if (!citedReferences.isEmpty())
							hasField[CR_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[DE_FIELD_INDEX] != -1)
					{
						ArrayList<String> authorKeywords = WOSFileParser.parseDE(columns.get(fieldIndices[DE_FIELD_INDEX]));
						
						document.authorKeywords = authorKeywords;
						
						if (!authorKeywords.isEmpty())
							hasField[DE_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[DI_FIELD_INDEX] != -1)
					{
						String doi = WOSFileParser.parseDI(columns.get(fieldIndices[DI_FIELD_INDEX]));
						
						document.doi = doi;
						
						if (doi != null)
							hasField[DI_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[EP_FIELD_INDEX] != -1)
					{
						String endPage = WOSFileParser.parseEP(columns.get(fieldIndices[EP_FIELD_INDEX]));
						
						document.endPage = endPage;
						
						if (endPage != null)
							hasField[EP_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[ID_FIELD_INDEX] != -1)
					{
						ArrayList<String> databaseKeywords = WOSFileParser.parseID(columns.get(fieldIndices[ID_FIELD_INDEX]));
						
						document.databaseKeywords = databaseKeywords;
						
						if (!databaseKeywords.isEmpty())
							hasField[ID_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[IS_FIELD_INDEX] != -1)
					{
						String issue = WOSFileParser.parseIS(columns.get(fieldIndices[IS_FIELD_INDEX]));
						
						document.issue = issue;
						
						if (issue != null)
							hasField[IS_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[PY_FIELD_INDEX] != -1)
					{
						// parsePY gives -1 when no year is produced, so the PY flag stays unset
						// for that row.
						int year = WOSFileParser.parsePY(columns.get(fieldIndices[PY_FIELD_INDEX]));
						
						document.year = year;
						
						if (year != -1)
							hasField[PY_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[SO_FIELD_INDEX] != -1)
					{
						String source = WOSFileParser.parseSO(columns.get(fieldIndices[SO_FIELD_INDEX]));
						
						document.source = source;
						
						if (source != null)
							hasField[SO_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[TC_FIELD_INDEX] != -1)
					{
						int nCitations = WOSFileParser.parseTC(columns.get(fieldIndices[TC_FIELD_INDEX]));
						
						document.nCitations = nCitations;
						
						if (nCitations != -1)
							hasField[TC_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[TI_FIELD_INDEX] != -1)
					{
						String title = WOSFileParser.parseTI(columns.get(fieldIndices[TI_FIELD_INDEX]));
						
						document.title = title;
						
						if (title != null)
							hasField[TI_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[UT_FIELD_INDEX] != -1)
					{
						String id = WOSFileParser.parseUT(columns.get(fieldIndices[UT_FIELD_INDEX]));
						
						document.id = id;
						
						if (id != null)
							hasField[UT_FIELD_INDEX] = true;
					}
					
					if (fieldIndices[VL_FIELD_INDEX] != -1)
					{
						String volume = WOSFileParser.parseVL(columns.get(fieldIndices[VL_FIELD_INDEX]));
						
						document.volume = volume;
						
						if (volume != null)
							hasField[VL_FIELD_INDEX] = true;
					}
		
					// The match key is built only when the document has a first author. The year
					// is turned into text by concatenation, so 2005 becomes "2005" and -1 becomes
					// "-1".
					if (!document.authors.isEmpty())
					{
						// Create match key from first author, year, source, volume, and begin page
						document.matchKey = WOSFileParser.makeMatchKey(document.authors.get(0), document.year + "", document.source, document.volume, document.beginPage);
					}
					
					// Documents are added in row order.
					documents.addDocument(document);
				}
				
				// Reads the next row and splits it with the header's delimiter. The loop ends when
				// parseDelimitedLine returns null.
				columns = WOSFileParser.parseDelimitedLine(lineNumberReader.readLine(), delimiter, lineNumberReader.getLineNumber());
			}
			
			// The reader is closed here after a full read, and again in finally. The second close
			// has no effect on a closed reader.
			lineNumberReader.close();
		}
		finally
		{
			if (lineNumberReader != null)
				lineNumberReader.close();
		}
	}
	
	private void readTaggedWOSFile(InputStream inputStream) throws IOException
	{
		LineNumberReader lineNumberReader = null;
		
		/** Contents of the fields of the record being read, indexed like FIELD_NAMES */
		StringBuffer[] fields = new StringBuffer[FIELD_NAMES.length];
		
		// Despite its name, this holds the FIELD_NAMES index of the last tag accepted, not a line
		// number. It is -1 when no field is open. Continuation lines are added to the field it
		// points to.
		int lineNumberParsed = -1;
		
		try
		{
			// Read first line of file.
			lineNumberReader = new LineNumberReader(new CharsetInputStreamReader(inputStream, fileSettings));
			
			String line = lineNumberReader.readLine();
			
			// Only a file with no lines at all fails here. A file with lines but no ER fails after
			// the loop.
			if (line == null)
				throw new FileReadException("File is empty.");
			
			// Counts the records closed by ER.
			int nDocuments = 0;
			
			while (line != null)
			{
				// Lines shorter than two characters are skipped and do not reset lineNumberParsed.
				// So a blank line inside a field that spans several lines does not end that field.
				if (line.length() >= 2)
				{
					// A line of three or more characters must have a space as its third character.
					// "AU Smith, J" passes, and "AUSmith" throws "File is invalid."
					if (line.length() >= 3) 
					{
						// check whether third character is white space
						if (line.charAt(2) != ' ')
							throw new FileReadException("File is invalid.", lineNumberReader.getLineNumber());
					}
					
					// The tag is the first two characters in lower case. The value is the rest
					// with surrounding spaces trimmed. "AU Smith, J" gives tag "au" and value
					// "Smith, J". "   Jones, K" gives tag "  " and value "Jones, K".
					String tag = line.substring(0, 2).toLowerCase();
					String value = line.substring(2).trim();
					
					// The tags accepted here follow the same mode filter as the delimited header.
					// Any other tag, including a filtered one such as AU in term-map mode, goes to
					// the final else. That else sets lineNumberParsed to -1, so the tag's
					// continuation lines are dropped.
					if (parseFieldsForTermMapOnly && tag.equals(FIELD_NAMES[AB_FIELD_INDEX]))
					{
						// A tag repeated within one record throws, reported at the current line.
						// The same tag may appear again in the next record, because ER sets the
						// buffers back to null.
						if (fields[AB_FIELD_INDEX] != null)
							throw new FileReadException("Multiple AB fields.", lineNumberReader.getLineNumber());
						
						fields[AB_FIELD_INDEX] = new StringBuffer(value);
						lineNumberParsed = AB_FIELD_INDEX;
					}
					else if ((! parseFieldsForTermMapOnly) && tag.equals(FIELD_NAMES[AU_FIELD_INDEX]))
					{
						if (fields[AU_FIELD_INDEX] != null)
							throw new FileReadException("Multiple AU fields.", lineNumberReader.getLineNumber());
						
						fields[AU_FIELD_INDEX] = new StringBuffer(value);
						lineNumberParsed = AU_FIELD_INDEX;
					}
					else if ((! parseFieldsForTermMapOnly) && tag.equals(FIELD_NAMES[BP_FIELD_INDEX]))
					{
						if (fields[BP_FIELD_INDEX] != null)
							throw new FileReadException("Multiple BP fields.", lineNumberReader.getLineNumber());
						
						fields[BP_FIELD_INDEX] = new StringBuffer(value);
						lineNumberParsed = BP_FIELD_INDEX;
					}
					else if ((! parseFieldsForTermMapOnly) && tag.equals(FIELD_NAMES[C1_FIELD_INDEX]))
					{
						if (fields[C1_FIELD_INDEX] != null)
							throw new FileReadException("Multiple C1 fields.", lineNumberReader.getLineNumber());
						
						fields[C1_FIELD_INDEX] = new StringBuffer(value);
						lineNumberParsed = C1_FIELD_INDEX;
					}
					else if ((! parseFieldsForTermMapOnly) && tag.equals(FIELD_NAMES[CR_FIELD_INDEX]))
					{
						if (fields[CR_FIELD_INDEX] != null)
							throw new FileReadException("Multiple CR fields.", lineNumberReader.getLineNumber());
						
						fields[CR_FIELD_INDEX] = new StringBuffer(value);
						lineNumberParsed = CR_FIELD_INDEX;
					}
					else if ((! parseFieldsForTermMapOnly) && tag.equals(FIELD_NAMES[DE_FIELD_INDEX]))
					{
						if (fields[DE_FIELD_INDEX] != null)
							throw new FileReadException("Multiple DE fields.", lineNumberReader.getLineNumber());
						
						fields[DE_FIELD_INDEX] = new StringBuffer(value);
						lineNumberParsed = DE_FIELD_INDEX;
					}
					else if ((! parseFieldsForTermMapOnly) && tag.equals(FIELD_NAMES[DI_FIELD_INDEX]))
					{
						if (fields[DI_FIELD_INDEX] != null)
							throw new FileReadException("Multiple DI fields.", lineNumberReader.getLineNumber());
						
						fields[DI_FIELD_INDEX] = new StringBuffer(value);
						lineNumberParsed = DI_FIELD_INDEX;
					}
					else if ((! parseFieldsForTermMapOnly) && tag.equals(FIELD_NAMES[EP_FIELD_INDEX]))
					{
						if (fields[EP_FIELD_INDEX] != null)
							throw new FileReadException("Multiple EP fields.", lineNumberReader.getLineNumber());
						
						fields[EP_FIELD_INDEX] = new StringBuffer(value);
						lineNumberParsed = EP_FIELD_INDEX;
					}
					else if ((! parseFieldsForTermMapOnly) && tag.equals(FIELD_NAMES[ID_FIELD_INDEX]))
					{
						if (fields[ID_FIELD_INDEX] != null)
							throw new FileReadException("Multiple ID fields.", lineNumberReader.getLineNumber());
						
						fields[ID_FIELD_INDEX] = new StringBuffer(value);
						lineNumberParsed = ID_FIELD_INDEX;
					}
					else if ((! parseFieldsForTermMapOnly) && tag.equals(FIELD_NAMES[IS_FIELD_INDEX]))
					{
						if (fields[IS_FIELD_INDEX] != null)
							throw new FileReadException("Multiple IS fields.", lineNumberReader.getLineNumber());
						
						fields[IS_FIELD_INDEX] = new StringBuffer(value);
						lineNumberParsed = IS_FIELD_INDEX;
					}
					else if (tag.equals(FIELD_NAMES[PY_FIELD_INDEX]))
					{
						if (fields[PY_FIELD_INDEX] != null)
							throw new FileReadException("Multiple PY fields.", lineNumberReader.getLineNumber());
						
						fields[PY_FIELD_INDEX] = new StringBuffer(value);
						lineNumberParsed = PY_FIELD_INDEX;
					}
					else if ((! parseFieldsForTermMapOnly) && tag.equals(FIELD_NAMES[SO_FIELD_INDEX]))
					{
						if (fields[SO_FIELD_INDEX] != null)
							throw new FileReadException("Multiple SO fields.", lineNumberReader.getLineNumber());
						
						fields[SO_FIELD_INDEX] = new StringBuffer(value);
						lineNumberParsed = SO_FIELD_INDEX;
					}
					else if (tag.equals(FIELD_NAMES[TC_FIELD_INDEX]))
					{
						if (fields[TC_FIELD_INDEX] != null)
							throw new FileReadException("Multiple TC fields.", lineNumberReader.getLineNumber());
						
						fields[TC_FIELD_INDEX] = new StringBuffer(value);
						lineNumberParsed = TC_FIELD_INDEX;
					}
					else if (tag.equals(FIELD_NAMES[TI_FIELD_INDEX]))
					{
						if (fields[TI_FIELD_INDEX] != null)
							throw new FileReadException("Multiple TI fields.", lineNumberReader.getLineNumber());
						
						fields[TI_FIELD_INDEX] = new StringBuffer(value);
						lineNumberParsed = TI_FIELD_INDEX;
					}
					else if (tag.equals(FIELD_NAMES[UT_FIELD_INDEX]))
					{
						if (fields[UT_FIELD_INDEX] != null)
							throw new FileReadException("Multiple UT fields.", lineNumberReader.getLineNumber());
						
						fields[UT_FIELD_INDEX] = new StringBuffer(value);
						lineNumberParsed = UT_FIELD_INDEX;
					}
					else if ((! parseFieldsForTermMapOnly) && tag.equals(FIELD_NAMES[VL_FIELD_INDEX]))
					{
						if (fields[VL_FIELD_INDEX] != null)
							throw new FileReadException("Multiple VL fields.", lineNumberReader.getLineNumber());
						
						fields[VL_FIELD_INDEX] = new StringBuffer(value);
						lineNumberParsed = VL_FIELD_INDEX;
					}
					else if (tag.equals("  "))
					{
						// Field spans multiple lines
						if (lineNumberParsed == AB_FIELD_INDEX)
							fields[AB_FIELD_INDEX].append(" " + value);
						else if ((! parseFieldsForTermMapOnly) && (lineNumberParsed == AU_FIELD_INDEX))
							fields[AU_FIELD_INDEX].append("; " + value);
						else if ((! parseFieldsForTermMapOnly) && (lineNumberParsed == C1_FIELD_INDEX))
							fields[C1_FIELD_INDEX].append("; " + value);
						else if ((! parseFieldsForTermMapOnly) && (lineNumberParsed == CR_FIELD_INDEX))
							fields[CR_FIELD_INDEX].append("; " + value);
						else if ((! parseFieldsForTermMapOnly) && (lineNumberParsed == DE_FIELD_INDEX))
							fields[DE_FIELD_INDEX].append(" " + value);
						else if ((! parseFieldsForTermMapOnly) && (lineNumberParsed == ID_FIELD_INDEX))
							fields[ID_FIELD_INDEX].append(" " + value);
						else if (lineNumberParsed == TI_FIELD_INDEX)
							fields[TI_FIELD_INDEX].append(" " + value);
					}
					else if (tag.equals(FIELD_NAMES[ER_FIELD_INDEX]))
					{
						// End of record: build document from collected fields
						Document document = new Document();
						
						// ER builds a document from the buffered fields. In this reader a flag is
						// set whenever its tag appeared in the record, even if the parser then
						// gives null, an empty list or -1. Each buffer is set back to null after
						// use, so the next record starts empty.
						if (fields[AB_FIELD_INDEX] != null)
						{
							document.docAbstract = WOSFileParser.parseAB(fields[AB_FIELD_INDEX].toString(), removeCopyrightStatements);
							hasField[AB_FIELD_INDEX] = true;
							fields[AB_FIELD_INDEX] = null;
						}
						
						if (fields[AU_FIELD_INDEX] != null)
						{
							document.authors = WOSFileParser.parseAU(fields[AU_FIELD_INDEX].toString());
							hasField[AU_FIELD_INDEX] = true;
							fields[AU_FIELD_INDEX] = null;
						}
						
						if (fields[BP_FIELD_INDEX] != null)
						{
							document.beginPage = WOSFileParser.parseBP(fields[BP_FIELD_INDEX].toString());
							hasField[BP_FIELD_INDEX] = true;
							fields[BP_FIELD_INDEX] = null;
						}
						
						if (fields[C1_FIELD_INDEX] != null)
						{
							document.organizations = WOSFileParser.parseC1Organizations(fields[C1_FIELD_INDEX].toString());
							// The C1 text is parsed twice from the same buffer, once for
							// organizations and once for countries.
							document.countries = WOSFileParser.parseC1Countries(fields[C1_FIELD_INDEX].toString());
							hasField[C1_FIELD_INDEX] = true;
							fields[C1_FIELD_INDEX] = null;
						}
						
						if (fields[CR_FIELD_INDEX] != null)
						{
							document.references = WOSFileParser.parseCR(fields[CR_FIELD_INDEX].toString(), false);
							hasField[CR_FIELD_INDEX] = true;
							fields[CR_FIELD_INDEX] = null;
						}
						
						if (fields[DE_FIELD_INDEX] != null)
						{
							document.authorKeywords = WOSFileParser.parseDE(fields[DE_FIELD_INDEX].toString());
							hasField[DE_FIELD_INDEX] = true;
							fields[DE_FIELD_INDEX] = null;
						}
						
						if (fields[DI_FIELD_INDEX] != null)
						{
							document.doi = WOSFileParser.parseDI(fields[DI_FIELD_INDEX].toString());
							hasField[DI_FIELD_INDEX] = true;
							fields[DI_FIELD_INDEX] = null;
						}
						
						if (fields[EP_FIELD_INDEX] != null)
						{
							document.endPage = WOSFileParser.parseEP(fields[EP_FIELD_INDEX].toString());
							hasField[EP_FIELD_INDEX] = true;
							fields[EP_FIELD_INDEX] = null;
						}
						
						if (fields[ID_FIELD_INDEX] != null)
						{
							document.databaseKeywords = WOSFileParser.parseID(fields[ID_FIELD_INDEX].toString());
							hasField[ID_FIELD_INDEX] = true;
							fields[ID_FIELD_INDEX] = null;
						}
						
						if (fields[IS_FIELD_INDEX] != null)
						{
							document.issue = WOSFileParser.parseIS(fields[IS_FIELD_INDEX].toString());
							hasField[IS_FIELD_INDEX] = true;
							fields[IS_FIELD_INDEX] = null;
						}
						
						if (fields[PY_FIELD_INDEX] != null)
						{
							// The year is parsed from the whole PY value. Whatever parsePY returns
							// is stored, including -1.
							document.year = WOSFileParser.parsePY(fields[PY_FIELD_INDEX].toString());
							hasField[PY_FIELD_INDEX] = true;
							fields[PY_FIELD_INDEX] = null;
						}
						
						
						
						if (fields[SO_FIELD_INDEX] != null)
						{
							document.source = WOSFileParser.parseSO(fields[SO_FIELD_INDEX].toString());
							hasField[SO_FIELD_INDEX] = true;
							fields[SO_FIELD_INDEX] = null;
						}
						
						if (fields[TC_FIELD_INDEX] != null)
						{
							document.nCitations = WOSFileParser.parseTC(fields[TC_FIELD_INDEX].toString());
							hasField[TC_FIELD_INDEX] = true;
							fields[TC_FIELD_INDEX] = null;
						}
						
						if (fields[TI_FIELD_INDEX] != null)
						{
							document.title = WOSFileParser.parseTI(fields[TI_FIELD_INDEX].toString());
							hasField[TI_FIELD_INDEX] = true;
							fields[TI_FIELD_INDEX] = null;
						}
						
						if (fields[UT_FIELD_INDEX] != null)
						{
							document.id = WOSFileParser.parseUT(fields[UT_FIELD_INDEX].toString());
							hasField[UT_FIELD_INDEX] = true;
							fields[UT_FIELD_INDEX] = null;
						}
						
						if (fields[VL_FIELD_INDEX] != null)
						{
							document.volume = WOSFileParser.parseVL(fields[VL_FIELD_INDEX].toString());
							hasField[VL_FIELD_INDEX] = true;
							fields[VL_FIELD_INDEX] = null;
						}
			
						
						// As in the delimited reader, a match key is built only when there is a
						// first author. Without an AU line, authors keeps the default that
						// Document gives it.
						if (!document.authors.isEmpty())
						{
							// Create match key from first author, year, source, volume, and begin page
							document.matchKey = WOSFileParser.makeMatchKey(document.authors.get(0), document.year + "", document.source, document.volume, document.beginPage);
						}
						
						
						// Only records closed by an ER line are added. Fields collected after the
						// last ER are never turned into a document.
						documents.addDocument(document);
						
						nDocuments++;
						// Resetting here stops a continuation line right after ER from being
						// appended to a buffer that has just been set to null.
						lineNumberParsed = -1;
					}
					else
						lineNumberParsed = -1;
				}
				
				// Reads the next line. LineNumberReader keeps the count used in error messages up
				// to date.
				line = lineNumberReader.readLine();
			}
			
			lineNumberReader.close();
			
			// A file with lines but no ER line fails with "File is invalid." No line number is
			// given, so openFile uses the message form without one.
			if (nDocuments == 0)
				throw new FileReadException("File is invalid.");
		}
		finally
		{
			if (lineNumberReader != null)
				lineNumberReader.close();
		}
	}
}
