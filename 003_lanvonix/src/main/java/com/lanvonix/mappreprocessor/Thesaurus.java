/*
 * Maps labels to replacement labels read from a delimited file, matching everything in lower case.
 * importThesaurusFile opens the file through FileParser and passes the stream to
 * readThesaurusFile. That method detects the delimiter from the header and requires exactly one
 * LABEL and one REPLACE BY column and no others. It then reads every row and checks that no
 * replacement is itself a replaced label. replaceBy looks labels up in the resulting map; until a
 * file has been read, it only lowercases its input.
 */
package com.lanvonix.mappreprocessor;

import com.lanvonix.CharsetInputStreamReader;
import com.lanvonix.FileParser;
import com.lanvonix.FileReadException;
import com.lanvonix.FileSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.net.URI;
import java.util.TreeMap;
import java.util.Vector;

public class Thesaurus {
	public static final String LABEL_COLUMN_HEADER = "label";
	public static final String REPLACE_BY_COLUMN_HEADER = "replace by";
	
	private FileSettings fileSettings;
	/**
	 * Keyed by lowercased label; it stays null until a file has been read without error, and is
	 * then replaced as a whole.
	 */
	private TreeMap<String, String> thesaurus;
	
	public Thesaurus(FileSettings fileSettings) {
		this.fileSettings = fileSettings;
	}
	
	public String replaceBy(String label) {
		if (label == null) return null;
		
		label = label.toLowerCase();
		if(thesaurus == null) {
			return label;
		}
		String replaceBy = thesaurus.get(label);
		// For example, with an entry "foo" mapped to "bar", "FOO" gives "bar"; an entry mapped to
		// the empty string gives null; an unmapped "Baz" comes back as "baz".
		return replaceBy == null ? label : replaceBy.equals("") ? null : replaceBy;
	}
	
	public void importThesaurusFile(String thesaurusFile) throws IOException {
		try {
			 readThesaurusFile(FileParser.getInputStream(new URI(thesaurusFile)));
		} catch (Exception e) {
			// A line number of -1 means the error has no line, so the line is left out of the
			// message; every other failure, including a bad URI, becomes a plain IOException
			// carrying the original message.
			if(e instanceof FileReadException && ((FileReadException)e).getLineNumber() != -1) {
				throw new IOException("Error while reading LanvoNix thesaurus file (line " + ((FileReadException)e).getLineNumber() + "): " + e.getMessage());
			} else {
				throw new IOException("Error while reading LanvoNix thesaurus file: " + e.getMessage());
			}
		}
	}
	
	private void readThesaurusFile(InputStream inputStream) throws IOException {
		LineNumberReader reader = null;
		Vector<Vector<String>> parsedLines = new Vector();
		Vector<Integer> lineNumbers = new Vector();
		int labelColumn = -1;
		int replaceByColumn = -1;
		try {
			reader = new LineNumberReader(new CharsetInputStreamReader(inputStream, fileSettings));
			String headerLine = reader.readLine();
			char delimiter = FileParser.detectHeaderLineDelimiter(headerLine);
			Vector<String> parsedHeaderLine = FileParser.parseDelimitedLine(headerLine, delimiter, reader.getLineNumber());
			if(parsedHeaderLine == null) {
				throw new FileReadException("File is empty.");
			}
			for(int i = 0; i < parsedHeaderLine.size(); i ++) {
				String header = parsedHeaderLine.get(i).toLowerCase();
				
				if(header.equals("")) {
					throw new FileReadException("Column header is empty.", reader.getLineNumber());
				} else if (header.equals(LABEL_COLUMN_HEADER)) {
					if(labelColumn != -1) {
						throw new FileReadException("Multiple LABEL columns.", reader.getLineNumber());
					}
					labelColumn = i;
				} else if(header.equals(REPLACE_BY_COLUMN_HEADER)) {
					if(replaceByColumn != -1) {
						throw new FileReadException("Multiple REPLACE BY columns.", reader.getLineNumber());
					}
					replaceByColumn = i;
				} else {
					throw new FileReadException(FileParser.formatFileNameForErrorMessage(header.toUpperCase()) + " is not a valid column header.", reader.getLineNumber());
				}
			}
			
			if(labelColumn == -1) {
				throw new FileReadException("There must be a LABEL column.", reader.getLineNumber());
			}
			if(replaceByColumn == -1) {
				throw new FileReadException("There must be a REPLACE BY column.", reader.getLineNumber());
			}
			
			int nColumns = parsedHeaderLine.size();
			for(Vector<String> parsedLine = FileParser.parseDelimitedLine(reader.readLine(), delimiter, reader.getLineNumber()); parsedLine != null; parsedLine = FileParser.parseDelimitedLine(reader.readLine(), delimiter, reader.getLineNumber())) {
				if(parsedLine.size() != nColumns) {
					throw new FileReadException("Incorrect number of columns.", reader.getLineNumber());
				}
				
				parsedLines.add(parsedLine);
				// Kept in step with parsedLines so the chain check below can report the file line
				// of the offending row.
				lineNumbers.add(reader.getLineNumber());
			}
			
			reader.close();
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		
		TreeMap<String, String> newThesaurus = new TreeMap();
		
		int nLines = parsedLines.size();
		for(int i = 0; i < nLines; i ++) {
			Vector<String> parsedLine = parsedLines.get(i);
			String label = parsedLine.get(labelColumn).toLowerCase();
			String replaceBy = parsedLine.get(replaceByColumn).toLowerCase();
			
			// Rows that map a label to itself are not stored; for a repeated label, the later row
			// wins.
			if(label.equals(replaceBy) == false) {
				newThesaurus.put(label, replaceBy);
			}
		}
		
		for(int i = 0; i < nLines; i ++) {
			// Rejects chains: with rows a to b and b to c, the row a to b fails because b is a
			// key. Identity rows are checked too.
			if(newThesaurus.containsKey(parsedLines.get(i).get(replaceByColumn).toLowerCase())) {
				throw new FileReadException("A label cannot be both in the LABEL column and in the REPLACE BY column.", lineNumbers.get(i));
			}
		}
		// Assigned only after every check passes, so a failed import leaves the earlier map in
		// use.
		thesaurus = newThesaurus;
	}
}
