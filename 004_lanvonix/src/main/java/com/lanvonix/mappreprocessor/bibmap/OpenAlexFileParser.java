/*
 * Turns one OpenAlex work, given as a JSON object, into a Document. It reads the id, DOI, authors
 * with their institutions and countries, title, host venue, year, page and issue data and citation
 * count. The parseFieldsForTermMapOnly flag splits the work between two modes. When it is true,
 * the abstract is rebuilt and references and concepts are skipped; when it is false, the reverse
 * happens. The two PatternMatcher constants are the only shared state, and they are used for
 * line-break removal and for the anonymous-author check.
 */
package com.lanvonix.mappreprocessor.bibmap;

import com.lanvonix.PatternMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OpenAlex file parser.
 */
public class OpenAlexFileParser
{
	/** REGULAR EXPRESSION patterns */
	public static final PatternMatcher CLEAN_PATTERN_LINE_BREAK = new PatternMatcher("[\\r\\n]+", "");
	/**
	 * Matches the whole name, ignoring case, against one of three placeholder forms: "anonymous",
	 * "anonymous anonymous" or "anon. anon.".
	 */
	public static final PatternMatcher CONTAINS_PATTERN_ANONYMOUS = new PatternMatcher("^(?i)(anonymous|anonymous\\sanonymous|anon[.]\\sanon[.])$", "");

	/**
	 * Parses a JSON object. If the value of the ID field is missing or null, throws an IOException.
	 * 
	 * @param item a JSON object
	 * @param parseFieldsForTermMapOnly true to parse only the fields needed for a term map, false otherwise
	 * @return a document, or null if the JSON object is null
	 * @throws IOException Input/output exception
	 */
	public static Document parseItem(JSONObject item, boolean parseFieldsForTermMapOnly) throws IOException
	{
		Document document = null;
		// A null item gives a null result instead of an exception; only a missing or null id is
		// treated as a format error.
		if (item != null)
		{
			document = new Document();

			// JSON ID string
			if (item.has("id") && !item.isNull("id"))
				document.id = item.getString("id");
			else
				throw new IOException("Invalid JSON data format.");
			// The id is used as the match key, and each reference's match key is taken from the
			// same kind of id string in referenced_works, so citing and cited works can be joined
			// on identical strings.
			document.matchKey = document.id;

			// JSON DOI string
			if (item.has("doi") && !item.isNull("doi"))
				document.doi = item.getString("doi").trim().toLowerCase();

			// JSON author name and affiliation field
			if (item.has("authorships"))
			{
				ArrayList<String> authors = new ArrayList<String>();
				ArrayList<String> organizations = new ArrayList<String>();
				ArrayList<String> countries = new ArrayList<String>();

				JSONArray authorshipsArray = item.getJSONArray("authorships");

				for (int i = 0; i < authorshipsArray.length(); i++)
				{
					JSONObject authorshipObject = authorshipsArray.getJSONObject(i);

					// JSON Author name
					if (authorshipObject.has("author"))
					{
						JSONObject authorObject = authorshipObject.getJSONObject("author");

						if (authorObject.has("display_name") && !authorObject.isNull("display_name"))
						{
							String author = authorObject.getString("display_name").trim();
							// Duplicates are dropped while first-seen order is kept; contains is a
							// linear scan, so the cost grows quadratically with the number of
							// authors.
							if (!authors.contains(author)) authors.add(author);
						}
					}

					// JSON affiliation field
					if (authorshipObject.has("institutions"))
					{
						JSONArray institutionsArray = authorshipObject.getJSONArray("institutions");

						for (int j = 0; j < institutionsArray.length(); j++)
						{
							JSONObject institutionObject = institutionsArray.getJSONObject(j);

							// JSON affiliation organization string
							if (institutionObject.has("display_name") && !institutionObject.isNull("display_name"))
							{
								String institution = institutionObject.getString("display_name").trim();
								if (!organizations.contains(institution)) organizations.add(institution);
							}

							// JSON affiliation country string
							if (institutionObject.has("country_code") && !institutionObject.isNull("country_code"))
							{
								String countryCode = institutionObject.getString("country_code").trim();
								// A locale built with an empty language and only a country code
								// lets the JDK supply the country name. For example, "NL" gives
								// "Netherlands" in US English, and a code with no known name comes
								// back as the code itself.
								Locale countryCodeLocale = new Locale("", countryCode);
								String country = countryCodeLocale.getDisplayCountry(new Locale("en", "US"));
								if (!countries.contains(country)) countries.add(country);
							}
						}
					}
				}

				// Remove author name if it is "Anonymous"
				if ((authors.size() == 1) && CONTAINS_PATTERN_ANONYMOUS.isMatch(authors.get(0)))
					authors = new ArrayList<String>();

				// These lists are assigned only when "authorships" exists, so works without it
				// keep whatever defaults Document has.
				document.authors = authors;
				document.organizations = organizations;
				document.countries = countries;
			}

			// Cited references
			if (!parseFieldsForTermMapOnly && item.has("referenced_works"))
			{
				ArrayList<Reference> references = new ArrayList<Reference>();
				JSONArray referenceArray = item.getJSONArray("referenced_works");

				for (int i = 0; i < referenceArray.length(); i++)
				{
					Reference reference = new Reference();
					reference.matchKey = referenceArray.getString(i);
					references.add(reference);
				}

				document.references = references;
			}

			// JSON title string
			if (item.has("title") && !item.isNull("title"))
				document.title = item.getString("title").trim();
			else if (item.has("display_name") && !item.isNull("display_name"))
				document.title = item.getString("display_name").trim();
			
			// JSON abstract field
			if (parseFieldsForTermMapOnly && item.has("abstract_inverted_index") && !item.isNull("abstract_inverted_index"))
			{
				ArrayList<String> abstractWords = new ArrayList<String>();

				// The abstract arrives as an inverted index that maps each word to its positions.
				// It is rebuilt by placing each word at every one of its positions in a list. For
				// example, {"a":[0,2],"b":[1]} becomes "a b a".
				JSONObject abstractInvertedIndexObject = item.getJSONObject("abstract_inverted_index");
				Map<String, Object> invertedIndexMap = abstractInvertedIndexObject.toMap();
				
				for (Map.Entry<String, Object> invertedIndexEntry : invertedIndexMap.entrySet())
				{
					String word = invertedIndexEntry.getKey();
					Object wordIndices = invertedIndexEntry.getValue();
					
					// Only values that toMap turned into lists are used; any other shape for a
					// word's positions is ignored.
					if (wordIndices instanceof ArrayList)
					{
						@SuppressWarnings("unchecked")
						ArrayList<Integer> indexList = (ArrayList<Integer>)wordIndices;
						
						for (int i = 0; i < indexList.size(); i++)
						{
							int wordIndex = indexList.get(i);
							// Negative positions are skipped, and the list is padded with nulls up
							// to the highest position seen, so a missing position leaves a gap
							// instead of failing on set.
							if (wordIndex >= 0)
							{
								while (abstractWords.size() < wordIndex + 1)
									abstractWords.add(null);

								abstractWords.set(wordIndex, word);
							}
						}
					}
				}

				StringBuffer abstractText = new StringBuffer();
				// Null gaps are skipped, so missing positions close up and do not leave double
				// spaces.
				for (int i = 0; i < abstractWords.size(); i++)
					if (abstractWords.get(i) != null)
						abstractText.append(abstractWords.get(i) + " ");

				// Line breaks are removed after trimming. If nothing is left, docAbstract stays
				// unset rather than becoming an empty string.
				String cleanedAbstract = CLEAN_PATTERN_LINE_BREAK.replace(abstractText.toString().trim());
				if (!cleanedAbstract.isEmpty())
					document.docAbstract = cleanedAbstract;
			}

			// JSON database keywords field
			if (!parseFieldsForTermMapOnly && item.has("concepts"))
			{
				ArrayList<String> databaseKeywords = new ArrayList<String>();
				JSONArray conceptsArray = item.getJSONArray("concepts");

				for (int i = 0; i < conceptsArray.length(); i++)
				{
					JSONObject conceptObject = conceptsArray.getJSONObject(i);

					if (conceptObject.has("display_name") && !conceptObject.isNull("display_name"))
						databaseKeywords.add(conceptObject.getString("display_name"));
				}

				// Concept names are stored as given, without trimming or removing duplicates,
				// unlike authors and organizations.
				document.databaseKeywords = databaseKeywords;
			}

			// JSON host venue field
			if (item.has("host_venue"))
			{
				JSONObject hostVenueObject = item.getJSONObject("host_venue");

				if (hostVenueObject.has("display_name") && !hostVenueObject.isNull("display_name"))
					document.source = hostVenueObject.getString("display_name").trim();
			}

			// JSON publication year field
			int year = -1;
			if (item.has("publication_year"))
			{
				year = item.getInt("publication_year");
				// -1 means unknown, so any smaller value is clamped to it; a missing field also
				// ends up as -1.
				if (year < -1) year = -1;
			}
			document.year = year;

			// JSON publication info field
			if (item.has("biblio"))
			{
				JSONObject biblioObject = item.getJSONObject("biblio");

				if (biblioObject.has("volume") && !biblioObject.isNull("volume"))
					document.volume = biblioObject.getString("volume");
				if (biblioObject.has("issue") && !biblioObject.isNull("issue"))
					document.issue = biblioObject.getString("issue");
				if (biblioObject.has("first_page") && !biblioObject.isNull("first_page"))
					document.beginPage = biblioObject.getString("first_page");
				if (biblioObject.has("last_page") && !biblioObject.isNull("last_page"))
					document.endPage = biblioObject.getString("last_page");
			}

			// JSON Times Cited field
			if (item.has("cited_by_count"))
				document.nCitations = item.getInt("cited_by_count");
		}

		return document;
	}
}
