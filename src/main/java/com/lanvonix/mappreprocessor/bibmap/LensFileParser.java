package com.lanvonix.mappreprocessor.bibmap;

import java.util.ArrayList;

/**
 * Parses the columns of a Lens CSV export. The delimiter, the lines, the abstract, authors, DOI,
 * title and volume are parsed as BibliographicFileParser does.
 */
public class LensFileParser extends BibliographicFileParser
{
	public static int parseCitingWorksCount(String citingWorksCount)
	{
		return parseCount(citingWorksCount);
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
	 * The Lens IDs of the cited works.
	 */
	public static ArrayList<Reference> parseReferences(String references)
	{
		return parseIdReferences(references);
	}

	public static String parseSourceTitle(String sourceTitle)
	{
		return parseText(sourceTitle);
	}

	public static String parseStartPage(String startPage)
	{
		return parseText(startPage);
	}
}
