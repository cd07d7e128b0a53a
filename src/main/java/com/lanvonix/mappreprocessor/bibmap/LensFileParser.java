package com.lanvonix.mappreprocessor.bibmap;

import java.util.ArrayList;

/**
 * Parses the columns of a Lens CSV export.
 */
public class LensFileParser extends BibliographicFileParser
{
	/**
	 * Tab, else comma, else semicolon, whichever the line holds first in that order; a comma for a
	 * line that holds none or for no line at all.
	 */
	public static char detectDelimiter(String line)
	{
		if (line != null)
			for (char delimiter : WOSFileParser.DELIMITERS)
				if (line.indexOf(delimiter) >= 0)
					return delimiter;
		return ',';
	}

	public static ArrayList<String> parseDelimitedLine(String delimitedLine, char delimiter, int lineNumber)
	{
		return WOSFileParser.parseDelimitedLine(delimitedLine, delimiter, lineNumber);
	}

	public static String parseAbstract(String docAbstract)
	{
		return parseText(docAbstract);
	}

	/**
	 * Authors separated by semicolons, such as "John Smith; Jane Doe".
	 */
	public static ArrayList<String> parseAuthors(String authors)
	{
		return parseList(authors, false);
	}

	public static int parseCitingWorksCount(String citingWorksCount)
	{
		return parseCount(citingWorksCount);
	}

	/**
	 * Lower case, as the DOIs that other sources cite.
	 */
	public static String parseDOI(String doi)
	{
		doi = parseText(doi);
		return (doi != null) ? doi.toLowerCase() : null;
	}

	public static String parseEndPage(String endPage)
	{
		return parseText(endPage);
	}

	/**
	 * The first of the URLs separated by semicolons.
	 */
	public static String parseExternalURL(String externalURL)
	{
		ArrayList<String> urls = parseList(externalURL, false);
		return urls.isEmpty() ? null : urls.get(0);
	}

	public static String parseIssueNumber(String issueNumber)
	{
		return parseText(issueNumber);
	}

	public static ArrayList<String> parseKeywords(String keywords)
	{
		return parseList(keywords, true);
	}

	public static String parseLensID(String lensID)
	{
		return parseText(lensID);
	}

	public static ArrayList<String> parseMeSHTerms(String meshTerms)
	{
		return parseList(meshTerms, true);
	}

	public static int parsePublicationYear(String publicationYear)
	{
		return parseYear(publicationYear);
	}

	/**
	 * The Lens IDs of the cited works, separated by semicolons. Each becomes a reference with the
	 * Lens ID as its match key, as the documents have.
	 */
	public static ArrayList<Reference> parseReferences(String references)
	{
		ArrayList<Reference> citedReferences = new ArrayList<>();
		for (String lensID : parseList(references, true))
		{
			Reference reference = new Reference();
			reference.referenceString = lensID;
			reference.matchKey = lensID;
			citedReferences.add(reference);
		}
		return citedReferences;
	}

	public static String parseSourceTitle(String sourceTitle)
	{
		return parseText(sourceTitle);
	}

	public static String parseStartPage(String startPage)
	{
		return parseText(startPage);
	}

	public static String parseTitle(String title)
	{
		return parseText(title);
	}

	public static String parseVolume(String volume)
	{
		return parseText(volume);
	}
}
