package com.lanvonix.mappreprocessor.bibmap;

import java.util.ArrayList;

/**
 * Parses the columns of a Dimensions CSV export. The delimiter, the lines, the abstract, authors,
 * DOI, title and volume are parsed as BibliographicFileParser does.
 */
public class DimensionsFileParser extends BibliographicFileParser
{
	/**
	 * The countries of the authors' organizations, each once.
	 */
	public static ArrayList<String> parseAuthorsAffiliationsCountry(String countries)
	{
		return parseList(countries, true);
	}

	/**
	 * The names of the authors' organizations, each once.
	 */
	public static ArrayList<String> parseAuthorsAffiliationsOrganization(String organizations)
	{
		return parseList(organizations, true);
	}

	/**
	 * Cited references separated by semicolons outside square brackets. Each reference holds, split
	 * by '|', the authors in square brackets, the year, the publication id, the source title, the
	 * volume, the issue, the pagination and the DOI:
	 * "[Smith, John; Doe, Jane]|2015|pub.1000000001|Journal of Informetrics|9|2|100-110|10.1016/x".
	 * The publication id is the match key, as it is for the documents.
	 */
	public static ArrayList<Reference> parseCitedReferences(String citedReferences)
	{
		ArrayList<Reference> references = new ArrayList<>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i <= citedReferences.length(); i++)
		{
			char c = (i < citedReferences.length()) ? citedReferences.charAt(i) : ';';
			if (c == '[')
				depth++;
			else if (c == ']')
				depth = Math.max(0, depth - 1);
			else if ((c == ';') && ((depth == 0) || (i == citedReferences.length())))
			{
				String referenceString = citedReferences.substring(start, i).trim();
				start = i + 1;
				if (!referenceString.isEmpty())
					references.add(parseCitedReference(referenceString));
			}
		}
		return references;
	}

	private static Reference parseCitedReference(String referenceString)
	{
		String[] parts = referenceString.split("\\|", -1);
		Reference reference = new Reference();
		reference.referenceString = referenceString;
		reference.authors = parseList(parts[0].replaceAll("^\\s*\\[|\\]\\s*$", ""), false);
		reference.year = (parts.length > 1) ? parseText(parts[1]) : null;
		reference.matchKey = (parts.length > 2) ? parsePublicationId(parts[2]) : null;
		reference.source = (parts.length > 3) ? parseText(parts[3]) : null;
		reference.volume = (parts.length > 4) ? parseText(parts[4]) : null;
		reference.page = (parts.length > 6) ? parsePaginationBeginPage(parts[6]) : null;
		reference.doi = (parts.length > 7) ? parseDOI(parts[7]) : null;
		return reference;
	}

	/**
	 * Publication ids separated by semicolons; each becomes a reference with that match key.
	 */
	public static ArrayList<Reference> parsePublicationIdsCitedReferences(String publicationIds)
	{
		return parseIdReferences(publicationIds);
	}

	public static String parseDimensionsURL(String url)
	{
		return parseText(url);
	}

	public static String parseIssue(String issue)
	{
		return parseText(issue);
	}

	/**
	 * The page before the hyphen of "100-110", or the whole pagination.
	 */
	public static String parsePaginationBeginPage(String pagination)
	{
		return parseText(pagination.replaceAll("-.*$", ""));
	}

	/**
	 * The page after the hyphen of "100-110", or null.
	 */
	public static String parsePaginationEndPage(String pagination)
	{
		int i = pagination.indexOf('-');
		return (i >= 0) ? parseText(pagination.substring(i + 1)) : null;
	}

	public static String parsePublicationId(String publicationId)
	{
		return parseText(publicationId);
	}

	public static int parsePubYear(String pubYear)
	{
		return parseYear(pubYear);
	}

	public static String parseSourceAnthologyTitle(String sourceTitle)
	{
		return parseText(sourceTitle);
	}

	public static int parseTimesCited(String timesCited)
	{
		return parseCount(timesCited);
	}
}
