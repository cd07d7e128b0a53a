/*
 * Builds small `Documents` sets in memory and runs the bibliographic map preprocessors on them.
 * The tests cover full and fractional counting, thesaurus rewriting, every analysis type, item
 * removal, citation matching, labels, cloning, the occurrence rows, document removal and the
 * parser's name and abstract helpers. The helpers `document`, `reference` and `documents` set only
 * the fields the tests need. Each preprocessor is constructed, then `performAnalysis` runs before
 * any getter or removal, and because a preprocessor rewrites the documents it receives, a clone is
 * passed wherever the originals are used again.
 */
package com.lanvonix.mappreprocessor.bibmap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvonix.CreateMapWizardDataBibliographicMap;
import com.lanvonix.FileSettings;
import com.lanvonix.mappreprocessor.SparseMatrixElementInteger;
import com.lanvonix.mappreprocessor.Thesaurus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.cwts.networkanalysis.Network;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BibliographicMapPreprocessorTest
{
	/**
	 * Passed to every author-based preprocessor; an author such as "[Anonymous]" is left out of
	 * the links.
	 */
	static final String[] ANONYMOUS = CreateMapWizardDataBibliographicMap.ANONYMOUS_AUTHOR_STRINGS;

	static Document document(String doi, int year, int nCitations, String source, String... authors)
	{
		Document document = new Document();
		document.doi = doi;
		document.year = year;
		document.nCitations = nCitations;
		document.source = source;
		// Appends to the document's own author list; with no authors given, the list is left
		// empty.
		document.authors.addAll(Arrays.asList(authors));
		return document;
	}

	static Reference reference(String doi, String matchKey)
	{
		Reference reference = new Reference();
		reference.doi = doi;
		reference.matchKey = matchKey;
		// The reference text is set to the match key, so that every reference has some text.
		reference.referenceString = matchKey;
		return reference;
	}

	static Documents documents(Document... documents)
	{
		Documents result = new Documents();
		for (Document document : documents)
			result.addDocument(document);
		return result;
	}

	/**
	 * A thesaurus with nothing imported, so labels differ from the input only by lowercasing.
	 */
	static Thesaurus emptyThesaurus()
	{
		return new Thesaurus(new FileSettings());
	}

	@Test
	void coAuthorshipLinksUnderFullAndFractionalCounting()
	{
		for (boolean fractional : new boolean[] {false, true})
		{
			// Document 2 has no year (-1) and lists an anonymous author, which must be ignored.
			Documents documents = documents(document(null, 2010, 4, null, "A", "B", "C"), document(null, -1, 0, null, "A", "B", "[Anonymous]"));
			CoAuthorshipAuthorsMapPreprocessor preprocessor = new CoAuthorshipAuthorsMapPreprocessor(documents, fractional, emptyThesaurus(), ANONYMOUS);
			preprocessor.performAnalysis();
			assertArrayEquals(new String[] {"a", "b", "c"}, preprocessor.getLabels());
			Network network = preprocessor.getNetwork();
			// Full: a-b 2, a-c 1, b-c 1. Fractional: the first document's pairs weigh 1/2 (its row
			// holds three authors), the second document's pair 1 (the anonymous author is left out).
			double[] expected = fractional ? new double[] {2, 2, 1} : new double[] {3, 3, 2};
			assertArrayEquals(expected, network.getTotalEdgeWeightPerNode(), 1e-9);
			assertArrayEquals(expected, preprocessor.getTotalLinkStrength(), 1e-9);
			// Full counting: a-b 1 + 1, a-c 1 and b-c 1 make 4. Fractional counting: a-b 1/2 + 1,
			// a-c 1/2 and b-c 1/2 make 2.5. Per node, a gets 1/2 + 1/2 + 1 = 2 and c gets 1/2 +
			// 1/2 = 1.
			assertEquals(fractional ? 2.5 : 4, network.getTotalEdgeWeight(), 1e-9);
		}
	}

	@Test
	void thesaurusMergesVariantsInPlaceAndKeywordKindsCombine(@TempDir Path directory) throws Exception
	{
		Path thesaurusFile = directory.resolve("thesaurus.txt");
		// A tab-separated thesaurus with a header line. "Network-Analysis" is replaced by "network
		// analysis", and "noise" is replaced by nothing, which removes it.
		Files.writeString(thesaurusFile, "label\treplace by\nNetwork-Analysis\tnetwork analysis\nnoise\t\n");
		Thesaurus thesaurus = new Thesaurus(new FileSettings());
		thesaurus.importThesaurusFile(thesaurusFile.toUri().toString());
		Document document1 = document(null, 2000, 0, null);
		document1.authorKeywords.addAll(List.of("Network Analysis", "Noise", "bibliometrics"));
		document1.databaseKeywords.add("bibliometrics");
		Document document2 = document(null, 2001, 0, null);
		document2.authorKeywords.add("network-analysis");
		document2.databaseKeywords.add("citations");
		Documents original = documents(document1, document2);
		// The preprocessor rewrites this clone in place, and the original is kept for the second
		// run and the final check.
		Documents documents = original.clone();

		CoOccurrenceKeywordsMapPreprocessor preprocessor = new CoOccurrenceKeywordsMapPreprocessor(documents, false, thesaurus, true, true);
		preprocessor.performAnalysis();
		assertArrayEquals(new String[] {"bibliometrics", "citations", "network analysis"}, preprocessor.getLabels());
		// A keyword that is both an author and a database keyword of a document counts once.
		assertArrayEquals(new int[] {1, 1, 2}, preprocessor.getNOccurrences());
		// "network-analysis" matches the thesaurus entry regardless of case and is rewritten in
		// the document itself.
		assertEquals(List.of("network analysis", "citations"), List.of(documents.getDocument(1).authorKeywords.get(0), documents.getDocument(1).databaseKeywords.get(0)));
		// The removed "Noise" keyword stays in the list as null, so the positions of the other
		// keywords do not move.
		assertNull(documents.getDocument(0).authorKeywords.get(1));
		// The clone was rewritten, the original was not.
		assertEquals("network-analysis", original.getDocument(1).authorKeywords.get(0));

		// Author keywords off and database keywords on, so only "bibliometrics" and "citations"
		// remain.
		preprocessor = new CoOccurrenceKeywordsMapPreprocessor(original.clone(), false, thesaurus, false, true);
		preprocessor.performAnalysis();
		assertArrayEquals(new String[] {"bibliometrics", "citations"}, preprocessor.getLabels());
	}

	@Test
	void everyAnalysisTypeGivesANetworkMatchingItsLinkStrengths()
	{
		Documents documents = new Documents();
		for (int i = 0; i < 4; i++)
		{
			// Documents share authors, sources, organizations, countries and keywords through `i %
			// 2` and `i % 3`, so every analysis type has overlaps to link.
			Document document = document("10.1/" + i, 2000 + i % 2, i, "Source " + i % 3, "Author " + i % 3, "Author " + (i + 1) % 3, "Anon");
			document.matchKey = "key" + i;
			document.organizations.addAll(List.of("Org " + i % 2, "Org 2"));
			document.countries.addAll(List.of("Country " + i % 2, "Country 2"));
			document.authorKeywords.addAll(List.of("k" + i % 2, "k2"));
			document.databaseKeywords.addAll(List.of("k" + i % 3, "k4"));
			// Document i cites every earlier document j. Only even j carry a DOI, so some
			// citations can match by DOI and the rest only by match key.
			for (int j = 0; j < i; j++)
			{
				Reference reference = reference((j % 2 == 0) ? "10.1/" + j : null, "key" + j);
				reference.source = "Source " + j;
				reference.authors.addAll(List.of("Author " + j, "Anonymous"));
				document.references.add(reference);
			}
			documents.addDocument(document);
		}
		// Analysis types 0 to 18, each under both counting methods.
		for (int analysisType = 0; analysisType <= 18; analysisType++)
			for (boolean fractional : new boolean[] {false, true})
			{
				Documents clone = documents.clone();
				Thesaurus thesaurus = emptyThesaurus();
				BibliographicMapPreprocessor preprocessor = switch (analysisType)
				{
					case 0 -> new CoAuthorshipAuthorsMapPreprocessor(clone, fractional, thesaurus, ANONYMOUS);
					case 1 -> new CoAuthorshipOrganizationsMapPreprocessor(clone, fractional, thesaurus);
					case 2 -> new CoAuthorshipCountriesMapPreprocessor(clone, fractional, thesaurus);
					// Type 3 uses both keyword kinds, type 4 only author keywords, and type 5 only
					// database keywords.
					case 3, 4, 5 -> new CoOccurrenceKeywordsMapPreprocessor(clone, fractional, thesaurus, analysisType != 5, analysisType != 4);
					case 6 -> new CitDocumentsMapPreprocessor(clone);
					case 7 -> new CitSourcesMapPreprocessor(clone, thesaurus);
					case 8 -> new CitAuthorsMapPreprocessor(clone, thesaurus, ANONYMOUS);
					case 9 -> new CitOrganizationsMapPreprocessor(clone, thesaurus);
					case 10 -> new CitCountriesMapPreprocessor(clone, thesaurus);
					case 11 -> new BibCoupDocumentsMapPreprocessor(clone, fractional);
					case 12 -> new BibCoupSourcesMapPreprocessor(clone, fractional, thesaurus);
					case 13 -> new BibCoupAuthorsMapPreprocessor(clone, fractional, thesaurus, ANONYMOUS);
					case 14 -> new BibCoupOrganizationsMapPreprocessor(clone, fractional, thesaurus);
					case 15 -> new BibCoupCountriesMapPreprocessor(clone, fractional, thesaurus);
					case 16 -> new CoCitReferencesMapPreprocessor(clone, fractional, thesaurus);
					case 17 -> new CoCitSourcesMapPreprocessor(clone, fractional, thesaurus);
					default -> new CoCitAuthorsMapPreprocessor(clone, fractional, thesaurus, ANONYMOUS);
				};
				preprocessor.performAnalysis();
				// Removing the first item checks that the link strengths and the network still
				// agree after a removal.
				preprocessor.removeItem(preprocessor.getIds()[0]);
				double[] totalLinkStrength = preprocessor.getTotalLinkStrength();
				assertEquals(preprocessor.getNItems(), totalLinkStrength.length);
				// At least two items must still have links, so the agreement checked next is not
				// just between empty arrays.
				assertTrue(Arrays.stream(totalLinkStrength).filter(strength -> strength > 0).count() >= 2, "analysis type " + analysisType);
				assertArrayEquals(totalLinkStrength, preprocessor.getNetwork().getTotalEdgeWeightPerNode(), 1e-9, "analysis type " + analysisType);
			}
	}

	@Test
	void removalKeepsIdsLabelsAndStatisticsPaired()
	{
		Documents documents = documents(
			document(null, 2000, 1, null, "A", "B"),
			document(null, 2000, 3, null, "B", "C", "D"),
			document(null, 2002, 5, null, "B", "D"),
			document(null, 2002, 0, null, "D"));
		CoAuthorshipAuthorsMapPreprocessor preprocessor = new CoAuthorshipAuthorsMapPreprocessor(documents, false, emptyThesaurus(), ANONYMOUS);
		// Normalized citations divide each document's citations by the mean of its year and sum
		// over each author's documents. The documents score 1/2, 3/2, 5/2.5 = 2 and 0; for
		// example, b has documents 1 to 3, giving 0.5 + 1.5 + 2.
		preprocessor.performAnalysis();
		// Year averages: 2000 -> 2, 2002 -> 2.5.
		assertArrayEquals(new double[] {0.5, 0.5 + 1.5 + 2, 1.5, 1.5 + 2 + 0}, preprocessor.getNormNCitations(), 1e-9);
		int[] sorted = preprocessor.getNOccurrences();
		// `getNOccurrences` hands out an array that sorting does not change inside the
		// preprocessor: a and c occur once, b and d three times.
		Arrays.sort(sorted);
		assertArrayEquals(new int[] {1, 3, 1, 3}, preprocessor.getNOccurrences());

		// A minimum of 2 occurrences keeps b and d, which keep their original ids 1 and 3. Their
		// citations sum to 1 + 3 + 5 = 9 for b and 3 + 5 + 0 = 8 for d.
		preprocessor.removeItemsBasedOnNOccurrences(2);
		assertArrayEquals(new int[] {1, 3}, preprocessor.getIds());
		assertArrayEquals(new String[] {"b", "d"}, preprocessor.getLabels());
		assertArrayEquals(new int[] {9, 8}, preprocessor.getNCitations());
		assertArrayEquals(new double[] {(2000 + 2000 + 2002) / 3.0, (2000 + 2002 + 2002) / 3.0}, preprocessor.getAvgPublicationYear(), 1e-9);
		assertEquals(2, preprocessor.getNetwork().getNNodes());

		// With a minimum of 9 citations, d with 8 is dropped and only b remains.
		preprocessor.removeItemsBasedOnNOccurrencesAndNCitations(1, 9);
		assertArrayEquals(new String[] {"b"}, preprocessor.getLabels());

		// In a fresh run on a clone, the links are a-b 1, b-c 1, b-d 2 and c-d 1, which give the
		// strengths listed below.
		preprocessor = new CoAuthorshipAuthorsMapPreprocessor(documents.clone(), false, emptyThesaurus(), ANONYMOUS);
		preprocessor.performAnalysis();
		// Link strengths a 1, b 4, c 2, d 3: the two weakest go.
		preprocessor.removeItemsBasedOnTotalLinkStrength(2);
		assertArrayEquals(new String[] {"b", "d"}, preprocessor.getLabels());
	}

	@Test
	void citationLinksResolveByDoiThenMatchKey()
	{
		Document cited1 = document("10.1/a", 2010, 2, "J. Tests", "Smith, J.");
		cited1.title = "Less <than> more";
		Document cited2 = document(null, 2010, 1, "J. Tests", "Smith A.");
		cited2.matchKey = "smith2010";
		Document citing = document(null, 2011, 0, "Annals", "Jones, B.", "Smith, J.");
		// The first reference matches `cited1` by DOI. The second has an unknown DOI but matches
		// `cited2` through its match key. The third matches nothing.
		citing.references.addAll(List.of(reference("10.1/a", null), reference("10.1/unknown", "smith2010"), reference("10.9/z", "other")));
		// A mutual citation is stored once.
		cited1.references.add(reference(null, "jones2011"));
		citing.matchKey = "jones2011";

		// `cited1` and `citing` cite each other, yet the assertion expects one link between them:
		// `citing` has 2 links and the two cited documents have 1 each.
		CitDocumentsMapPreprocessor documentsPreprocessor = new CitDocumentsMapPreprocessor(documents(cited1, cited2, citing));
		documentsPreprocessor.performAnalysis();
		assertArrayEquals(new double[] {1, 1, 2}, documentsPreprocessor.getNetwork().getTotalEdgeWeightPerNode(), 1e-9);
		// The description is an HTML table with lowercased values, and the title's angle brackets
		// are escaped.
		assertEquals("<table><tr><td>Authors:</td><td>smith, j.</td></tr><tr><td>Title:</td><td>less &lt;than&gt; more</td></tr>"
			+ "<tr><td>Source:</td><td>j. tests</td></tr><tr><td>Year:</td><td>2010</td></tr></table>", documentsPreprocessor.getDescriptions()[0]);
		assertEquals("https://doi.org/10.1/a", documentsPreprocessor.getURLs()[0].toString());

		CitSourcesMapPreprocessor sourcesPreprocessor = new CitSourcesMapPreprocessor(documents(cited1, cited2, citing).clone(), emptyThesaurus());
		sourcesPreprocessor.performAnalysis();
		assertArrayEquals(new String[] {"annals", "j. tests"}, sourcesPreprocessor.getLabels());
		// Three matched citations link the two sources: two from "annals" to "j. tests" and one
		// back. Unlike the document map, these add up to a weight of 3.
		assertEquals(3, sourcesPreprocessor.getNetwork().getTotalEdgeWeight(), 1e-9);

		// Authors cite authors; the self-citation of smith, j. adds no link.
		CitAuthorsMapPreprocessor authorsPreprocessor = new CitAuthorsMapPreprocessor(documents(cited1, cited2, citing).clone(), emptyThesaurus(), ANONYMOUS);
		authorsPreprocessor.performAnalysis();
		assertArrayEquals(new String[] {"jones, b.", "smith a.", "smith, j."}, authorsPreprocessor.getLabels());
		// Counted per citation: jones has 1 link to each smith and 1 back from smith, j., giving
		// 3. Smith a. has 2 and smith, j. has 3. The self-citations of smith, j. add nothing.
		assertArrayEquals(new double[] {3, 2, 3}, authorsPreprocessor.getTotalLinkStrength(), 1e-9);
	}

	@Test
	void updateLabelsDistinguishesEqualAuthorYearLabels()
	{
		Documents documents = documents(document(null, 2010, 0, null, "Smith, J."), document(null, 2010, 0, null, "Smith A."),
			document(null, 2011, 0, null, "Jones, B."), document(null, -1, 0, null));
		CitDocumentsMapPreprocessor preprocessor = new CitDocumentsMapPreprocessor(documents);
		preprocessor.performAnalysis();
		preprocessor.updateLabels();
		// A label is the first author's lowercased surname and the year. The two "smith (2010)"
		// labels get the suffixes a and b, and a document with no author and no year becomes
		// "anonymous".
		assertArrayEquals(new String[] {"smith (2010a)", "smith (2010b)", "jones (2011)", "anonymous"}, preprocessor.getLabels());

		BibliographicMapPreprocessor clone = preprocessor.clone();
		// Once item 0 is gone from the clone, only one smith label for 2010 is left, so it loses
		// its suffix. The original must keep its own labels.
		clone.removeItem(0);
		((CitDocumentsMapPreprocessor)clone).updateLabels();
		assertArrayEquals(new String[] {"smith (2010)", "jones (2011)", "anonymous"}, clone.getLabels());
		assertEquals("smith (2010a)", preprocessor.getLabels()[0]);
	}

	@Test
	void wizardDataCloneLeavesTheOriginalPreprocessor()
	{
		CreateMapWizardDataBibliographicMap data = new CreateMapWizardDataBibliographicMap();
		BibCoupDocumentsMapPreprocessor preprocessor = new BibCoupDocumentsMapPreprocessor(documents(document(null, 2000, 0, null, "A"),
			document(null, 2001, 0, null, "B"), document(null, 2002, 0, null, "C")), false);
		preprocessor.performAnalysis();
		data.setBibMapPreprocessor(preprocessor);
		CreateMapWizardDataBibliographicMap clone = data.clone();
		// Removing an item through the cloned wizard data must leave the original preprocessor's 3
		// items alone.
		clone.getBibMapPreprocessor().removeItem(1);
		((BibCoupDocumentsMapPreprocessor)clone.getBibMapPreprocessor()).updateLabels();
		assertEquals(2, clone.getBibMapPreprocessor().getNItems());
		assertEquals(3, data.getBibMapPreprocessor().getNItems());
		assertArrayEquals(new int[0], data.getDeselectedDocuments());
	}

	@Test
	void couplingAndCoCitationRowsFollowTheCitedReferences()
	{
		Document document1 = document(null, 2000, 0, "Alpha", "A");
		// Document 1 cites r1 twice, so r1 carries a count of 2 in its occurrence row.
		document1.references.addAll(List.of(reference(null, "r1"), reference(null, "r2"), reference(null, "r1")));
		Document document2 = document(null, 2001, 0, "Beta", "B");
		document2.references.addAll(List.of(reference(null, "r1"), reference(null, "r3")));
		Document document3 = document(null, 2002, 0, "Beta", "C");
		document3.references.add(reference(null, "r3"));

		// r1 is cited twice by document1 and once by document2; r3 by the two Beta documents.
		BibCoupSourcesMapPreprocessor sourcesPreprocessor = new BibCoupSourcesMapPreprocessor(documents(document1, document2, document3), false, emptyThesaurus());
		sourcesPreprocessor.performAnalysis();
		// "Alpha" has document 1 and "Beta" has documents 2 and 3, which gives 1 and 2
		// occurrences.
		assertArrayEquals(new String[] {"alpha", "beta"}, sourcesPreprocessor.getLabels());
		assertArrayEquals(new int[] {1, 2}, sourcesPreprocessor.getNOccurrences());
		// The Alpha-Beta weight of 2 comes from r1, cited twice by document 1 and once by document
		// 2. The r3 that documents 2 and 3 share lies within one source and adds no link.
		assertEquals(2, sourcesPreprocessor.getNetwork().getTotalEdgeWeight(), 1e-9);

		CoCitReferencesMapPreprocessor referencesPreprocessor = new CoCitReferencesMapPreprocessor(documents(document1, document2, document3).clone(), false, emptyThesaurus());
		referencesPreprocessor.performAnalysis();
		// Removes the item with id 1; the rows below still use ids 0 and 2 rather than renumbering
		// them.
		referencesPreprocessor.removeItem(1);
		ArrayList<SparseMatrixElementInteger>[] occurrences = referencesPreprocessor.getOccurrences();
		// Each row belongs to one document and lists "item id x count": document 1 keeps only r1
		// with count 2, because the removed item is gone.
		assertEquals(List.of("0x2"), rowToStrings(occurrences[0]));
		assertEquals(List.of("0x1", "2x1"), rowToStrings(occurrences[1]));
		assertEquals(List.of("2x1"), rowToStrings(occurrences[2]));
	}

	static List<String> rowToStrings(ArrayList<SparseMatrixElementInteger> row)
	{
		// Formats one row element as its index and value joined by "x".
		return row.stream().map(element -> element.index + "x" + element.value).toList();
	}

	@Test
	void documentsAreRemovedByIndexAndByNumberOfUnits()
	{
		Documents documents = documents(document("0", 0, 0, null, "A"), document("1", 0, 0, null, "A", "B", "C"), document("2", 0, 0, null),
			document("3", 0, 0, null, "A", "B"), document("4", 0, 0, null));
		Documents clone = documents.clone();
		// The indices are given out of order, and the remaining documents keep their relative
		// order.
		clone.removeDocuments(new int[] {0, 4, 2});
		assertEquals(List.of("1", "3"), List.of(clone.getDocument(0).doi, clone.getDocument(1).doi));
		// The author counts are 1, 3, 0, 2 and 0. Only documents with more than 1 author go, so
		// documents "0", "2" and "4" remain, and "2" is at position 1.
		documents.removeDocumentsBasedOnNAuthors(1);
		assertEquals(3, documents.getNDocuments());
		assertEquals("2", documents.getDocument(1).doi);
	}

	@Test
	void parserHelpersReduceNamesAndCleanAbstracts()
	{
		// Each first name becomes one initial, so "John Paul" gives "JP". A name with no comma is
		// kept as it is, and an empty string gives null.
		assertEquals("Smith, JP", BibliographicFileParser.reduceFirstNamesToInitials("Smith, John Paul"));
		assertEquals("Smith", BibliographicFileParser.reduceFirstNamesToInitials("Smith"));
		assertNull(BibliographicFileParser.reduceFirstNamesToInitials(""));
		for (String statement : new String[] {" (C) 2015 Elsevier Ltd. All rights reserved.", " \u00a9 2015 The Authors.", " Copyright 2015 Wiley."})
		{
			String cleaned = "We map (c) three fields." + statement;
			for (int i = 0; i < BibliographicFileParser.CLEAN_PATTERN_ABSTRACT.length; i++)
				if (BibliographicFileParser.CLEAN_PATTERN_ABSTRACT[i].isMatch(cleaned))
				{
					cleaned = BibliographicFileParser.CLEAN_PATTERN_ABSTRACT[i].replace(cleaned);
					break;
				}
			assertEquals("We map (c) three fields.", cleaned);
		}
	}
}
