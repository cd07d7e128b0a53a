/*
 * Downloads the same ten works from each API source through the local server, reads the items with
 * the matching reader and checks the reported fields, chosen values and the citation pairs a
 * citation map finds. It then saves the items with the matching writer and checks that reading the
 * file back gives the same documents. startStandIn must run before any test, as every download
 * goes to that server. The helpers turn reader output into strings and lists that compare
 * directly, and the last test checks the error messages for a file of another layout, a blank file
 * and an item the reader refuses.
 */
package com.lanvonix.mappreprocessor.bibmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvonix.FileSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JSON readers on the items that the downloaders get from the stand-in for the web APIs, as
 * the API panels call them, and on the files that the writers save. The stand-in's ten works, one a
 * year from 2014 to 2023, cite each other in the same way in every source.
 */
class JSONFileReaderTest
{
	/**
	 * The citations between the ten works, as citing year-cited year.
	 */
	static final Set<String> CITATIONS = Set.of("2015-2014", "2016-2014", "2017-2014", "2017-2016", "2018-2014", "2018-2015", "2018-2017",
		"2019-2016", "2020-2015", "2020-2018", "2021-2018", "2021-2019", "2021-2020", "2022-2017", "2022-2020", "2022-2021", "2023-2016",
		"2023-2021", "2023-2022");
	/**
	 * The DOIs of the ten works in year order, 2014 first. The OpenAlex test joins them with |
	 * into one query, Semantic Scholar fetches them one by one and the loop over the last three
	 * sources joins them with __.
	 */
	static final List<String> DOIS = List.of("10.5555/lvx.2014.001", "10.5555/lvx.2015.002", "10.5555/lvx.2016.003", "10.5555/lvx.2017.004",
		"10.5555/lvx.2018.005", "10.5555/lvx.2019.006", "10.5555/lvx.2020.007", "10.5555/lvx.2021.008", "10.5555/lvx.2022.009", "10.5555/lvx.2023.010");

	@BeforeAll
	static void startStandIn() throws IOException
	{
		APIDownloaderTest.startStandIn();
	}

	/**
	 * The citations that a citation map of the documents finds.
	 */
	static Set<String> citations(Documents documents)
	{
		CitDocumentsMapPreprocessor preprocessor = new CitDocumentsMapPreprocessor(documents.clone());
		// performAnalysis has to run before getNetwork, which supplies the edges read below.
		preprocessor.performAnalysis();
		// edges[0] and edges[1] are parallel arrays of document indices, so pair i joins documents
		// edges[0][i] and edges[1][i].
		int[][] edges = preprocessor.getNetwork().getEdges();
		Set<String> citations = new TreeSet<String>();
		// The later year is always written first, so each pair reads citing-cited whichever
		// direction the network stores it in. For example, an edge between the 2014 and 2017 works
		// gives "2017-2014". An edge between works of the same year would be dropped, but with one
		// work a year none exists. The TreeSet merges duplicates, and set equality ignores order
		// when this is compared with CITATIONS.
		for (int i = 0; i < edges[0].length; i++)
			if (documents.getDocument(edges[0][i]).year > documents.getDocument(edges[1][i]).year)
				citations.add(documents.getDocument(edges[0][i]).year + "-" + documents.getDocument(edges[1][i]).year);
		return citations;
	}

	/**
	 * Returns the first document of the given year, or null if none has it. With one work a year
	 * the match is unique.
	 */
	static Document byYear(Documents documents, int year)
	{
		for (int i = 0; i < documents.getNDocuments(); i++)
			if (documents.getDocument(i).year == year)
				return documents.getDocument(i);
		return null;
	}

	/**
	 * The fields that the reader reports, which decide the maps that the panels offer.
	 */
	static String fields(BibliographicFileReader reader)
	{
		// The flags and the names below are parallel arrays, so hasFields[i] belongs to names[i]
		// and both must keep the same order.
		boolean[] hasFields = {reader.hasAbstractField(), reader.hasAffiliationsField(), reader.hasAuthorsField(), reader.hasAuthorKeywordsField(),
			reader.hasDatabaseKeywordsField(), reader.hasPublicationYearField(), reader.hasReferencesField(), reader.hasSourceField(),
			reader.hasTimesCitedField(), reader.hasTitleField()};
		String[] names = {"abstract", "affiliations", "authors", "author keywords", "database keywords", "year", "references", "source", "times cited", "title"};
		// Joins the names of the set flags in that fixed order, so abstract and title alone give
		// "abstract, title" and no flags give an empty string.
		StringJoiner fields = new StringJoiner(", ");
		for (int i = 0; i < names.length; i++)
			if (hasFields[i])
				fields.add(names[i]);
		return fields.toString();
	}

	static List<String> summary(Documents documents)
	{
		List<String> summary = new ArrayList<String>();
		for (int i = 0; i < documents.getNDocuments(); i++)
		{
			Document d = documents.getDocument(i);
			// One string per document with every compared field, followed by one per reference.
			// Comparing two such lists checks the values and also the order of documents and
			// references.
			summary.add(Arrays.asList(d.id, d.doi, d.matchKey, d.title, d.docAbstract, d.authors, d.organizations, d.countries, d.authorKeywords,
				d.databaseKeywords, d.source, d.year, d.volume, d.issue, d.beginPage, d.endPage, d.nCitations, d.url).toString());
			for (Reference r : d.references)
				summary.add(Arrays.asList(r.referenceString, r.authors, r.source, r.year, r.volume, r.page, r.doi, r.matchKey).toString());
		}
		return summary;
	}

	/**
	 * Saves the items with the writer, reads the file with the reader and checks that this gives
	 * the documents that were read from the items. Returns the file.
	 */
	static File assertSameDocumentsFromFile(JSONFileWriter writer, JSONFileReader reader, JSONArray items, Documents documents, Path folder) throws IOException
	{
		// The file is named after the writer class, for example CrossrefFileWriter.json, so each
		// writer in the loop of the last source test gets its own file in the folder.
		File file = folder.resolve(writer.getClass().getSimpleName() + ".json").toFile();
		writer.saveJSONFile(file, items);
		reader.openFile(file);
		// The caller passes a new reader, so the summaries only match if the saved file alone
		// carries everything that the items did.
		assertEquals(summary(documents), summary(reader.getDocuments()));
		return file;
	}

	@Test
	void crossrefSearchResultsAndSavedFileGiveCitingDocuments(@TempDir Path folder) throws Exception
	{
		CrossrefFileDownloader downloader = new CrossrefFileDownloader();
		Map<String, Object> query = Map.of("filter", "from-pub-date:2014-01-01");
		downloader.reset();
		while (!downloader.downloadQuery(query, 4));
		// The false flag selects reading for citation maps, with references and without abstracts;
		// the term reader below passes true.
		CrossrefFileReader reader = new CrossrefFileReader(new FileSettings(), false);
		reader.openJSONData(downloader.getItemObjects());
		Documents documents = reader.getDocuments();
		assertEquals(10, documents.getNDocuments());
		assertEquals("affiliations, authors, year, references, source, times cited, title", fields(reader));
		Document document = byYear(documents, 2021);
		assertEquals(List.of("10.5555/lvx.2021.008", "Overlay visualization of publication years on science maps", "Journal of Science Mapping", "8", "3", "140", "158"),
			Arrays.asList(document.matchKey, document.title, document.source, document.volume, document.issue, document.beginPage, document.endPage));
		assertEquals(List.of("Kowalczyk, Daniel", "Whitfield, James R."), document.authors);
		assertEquals(List.of("Westmoor University, Westmoor, United Kingdom", "Riverside Research Center, Riverside, United States"), document.organizations);
		assertEquals(2, document.nCitations);
		// The upper-case DOI of the cited work is lower-cased, as the work's own DOI is.
		Reference reference = document.references.get(1);
		assertEquals(List.of("Tanaka Y (2019) Term co-occurrence maps of abstracts. Scientometr Methods Rev 7:310-327", "[Tanaka]", "Scientometric Methods Review",
			"2019", "7", "310", "10.5555/lvx.2019.006", "10.5555/lvx.2019.006"), Arrays.asList(reference.referenceString, reference.authors.toString(), reference.source,
			reference.year, reference.volume, reference.page, reference.doi, reference.matchKey));
		// The 2019 work's own DOI equals the lower-cased DOI in the reference above, which is what
		// lets the citation map link the two.
		assertEquals("10.5555/lvx.2019.006", byYear(documents, 2019).doi);
		assertEquals(CITATIONS, citations(documents));

		// The returned file is read again below with the term-map reader.
		File file = assertSameDocumentsFromFile(new CrossrefFileWriter(), new CrossrefFileReader(new FileSettings(), false), downloader.getItemObjects(), documents, folder);
		// A text map reads the abstracts, without their JATS tags, and no references.
		CrossrefFileReader termReader = new CrossrefFileReader(new FileSettings(), true);
		termReader.openFile(file);
		// With true, references drop out of the field list and abstract comes in.
		assertEquals("abstract, affiliations, authors, year, source, times cited, title", fields(termReader));
		assertEquals("Colours on a science map can show the average publication year of each item. Such overlays reveal emerging topics in a citation map.",
			byYear(termReader.getDocuments(), 2021).docAbstract);
	}

	@Test
	void europePMCSearchResultsWithReferenceListsGiveCitingDocuments(@TempDir Path folder) throws Exception
	{
		EuropePMCFileDownloader downloader = new EuropePMCFileDownloader(true);
		Map<String, Object> query = Map.of("query", "PUB_YEAR:[2014 TO 2023]");
		downloader.reset();
		while (!downloader.downloadQuery(query, 500));
		EuropePMCFileReader reader = new EuropePMCFileReader(new FileSettings(), false);
		reader.openJSONData(downloader.getItemObjects());
		Documents documents = reader.getDocuments();
		assertEquals(10, documents.getNDocuments());
		assertEquals("affiliations, authors, author keywords, database keywords, year, references, source, times cited, title", fields(reader));
		Document document = byYear(documents, 2018);
		// The id keeps its upper-case prefix while the match key is its lower-case form.
		assertEquals(List.of("MED/31000005", "med/31000005", "10.5555/lvx.2018.005", "A layout algorithm for large citation maps.", "Journal of Science Mapping", "5", "2", "88", "104"),
			Arrays.asList(document.id, document.matchKey, document.doi, document.title, document.source, document.volume, document.issue, document.beginPage, document.endPage));
		assertEquals(List.of("van Dam, Pieter", "Lindqvist, Maria"), document.authors);
		// reduceFirstNamesToInitials keeps the surname and cuts the given name to its initial,
		// without a period.
		assertEquals("van Dam, P", EuropePMCFileParser.reduceFirstNamesToInitials(document.authors.get(0)));
		assertEquals(List.of("University of Eastbrook, Eastbrook, Netherlands", "Northfield Institute of Technology, Northfield, Sweden"), document.organizations);
		assertEquals(List.of("layout algorithm", "citation map", "gradient descent"), document.authorKeywords);
		assertEquals(List.of("Algorithms", "Bibliometrics"), document.databaseKeywords);
		assertEquals(2, document.nCitations);
		// A reference that Europe PMC has matched to a record has the record's match key.
		Reference reference = document.references.get(0);
		// The expected match key is taken from the 2014 document, so the check holds whatever key
		// the reader builds for that record.
		assertEquals(List.of("van Dam P, 2014, Citation networks as maps of science, J Sci Mapp, 1, 1", "[van Dam P, Marchetti S]", byYear(documents, 2014).matchKey),
			Arrays.asList(reference.referenceString, reference.authors.toString(), reference.matchKey));
		assertEquals(CITATIONS, citations(documents));

		assertSameDocumentsFromFile(new EuropePMCFileWriter(), new EuropePMCFileReader(new FileSettings(), false), downloader.getItemObjects(), documents, folder);
	}

	@Test
	void openAlexWorksForDOIsAndSavedFileGiveCitingDocuments(@TempDir Path folder) throws Exception
	{
		OpenAlexFileDownloader downloader = new OpenAlexFileDownloader();
		downloader.reset();
		// One call with all ten DOIs joined by | is made, with no loop around it.
		downloader.downloadQuery("doi:" + String.join("|", DOIS), 200);
		OpenAlexFileReader reader = new OpenAlexFileReader(new FileSettings(), false);
		reader.openJSONData(downloader.getItemObjects());
		Documents documents = reader.getDocuments();
		assertEquals(10, documents.getNDocuments());
		assertEquals("affiliations, authors, database keywords, year, references, source, times cited, title", fields(reader));
		Document document = byYear(documents, 2018);
		// Here the match key is the work's URL and the DOI keeps its resolver URL prefix, unlike
		// the other sources.
		assertEquals(List.of("https://openalex.org/W4210000005", "https://doi.org/10.5555/lvx.2018.005", "Journal of Science Mapping", "88", "104"),
			Arrays.asList(document.matchKey, document.doi, document.source, document.beginPage, document.endPage));
		assertEquals(List.of("Pieter van Dam", "Maria Lindqvist"), document.authors);
		// Countries are checked here instead of organizations.
		assertEquals(List.of("Netherlands", "Sweden"), document.countries);
		assertEquals(List.of("Graph drawing", "Citation analysis"), document.databaseKeywords);
		assertEquals(CITATIONS, citations(documents));

		assertSameDocumentsFromFile(new OpenAlexFileWriter(), new OpenAlexFileReader(new FileSettings(), false), downloader.getItemObjects(), documents, folder);
	}

	@Test
	void semanticScholarPapersForDOIsGiveCitingDocumentsWithTheirDOIs(@TempDir Path folder) throws Exception
	{
		SemanticScholarFileDownloader downloader = new SemanticScholarFileDownloader();
		// Each DOI is downloaded with its own call.
		for (String DOI : DOIS)
			downloader.downloadDOI(DOI);
		SemanticScholarFileReader reader = new SemanticScholarFileReader(new FileSettings(), false);
		reader.openJSONData(downloader.getItemObjects());
		Documents documents = reader.getDocuments();
		// No document count is asserted, but the citation check below needs all ten works to
		// match.
		assertEquals("affiliations, authors, database keywords, year, references, source, times cited, title", fields(reader));
		Document document = byYear(documents, 2018);
		assertEquals(List.of("bfc7fa2b5f36263c5bd0f80530921c4f7194e3bc", "10.5555/lvx.2018.005", "Journal of Science Mapping"),
			Arrays.asList(document.matchKey, document.doi, document.source));
		assertEquals(List.of("University of Eastbrook", "Northfield Institute of Technology"), document.organizations);
		assertEquals(CITATIONS, citations(documents));

		assertSameDocumentsFromFile(new SemanticScholarFileWriter(), new SemanticScholarFileReader(new FileSettings(), false), downloader.getItemObjects(), documents, folder);
	}

	@Test
	void openCitationsItemsForJoinedDOIsGiveCitingDocuments(@TempDir Path folder) throws Exception
	{
		// A local record lets one loop run the same checks on three sources. The reader is a
		// Supplier because each pass needs one reader for the items and a new one for the saved
		// file, while one downloader and one writer serve each pass.
		record Source(JSONFileDownloader downloader, Supplier<JSONFileReader> reader, JSONFileWriter writer, String matchKey) {}
		for (Source source : List.of(new Source(new OCCFileDownloader(), () -> new OCCFileReader(new FileSettings(), false), new OCCFileWriter(), "br/06204"),
			new Source(new COCIFileDownloader(), () -> new COCIFileReader(new FileSettings(), false), new COCIFileWriter(), "10.5555/lvx.2017.004"),
			new Source(new WikidataFileDownloader(), () -> new WikidataFileReader(new FileSettings(), false), new WikidataFileWriter(), "10.5555/lvx.2017.004")))
		{
			// All ten DOIs go into a single call, joined by __.
			source.downloader().downloadDOI(String.join("__", DOIS));
			JSONFileReader reader = source.reader().get();
			reader.openJSONData(source.downloader().getItemObjects());
			Documents documents = reader.getDocuments();
			assertEquals("authors, year, references, source, times cited, title", fields(reader));
			Document document = byYear(documents, 2017);
			assertEquals(List.of(source.matchKey(), "Information Networks Quarterly", "201", "219"), Arrays.asList(document.matchKey, document.source, document.beginPage, document.endPage));
			assertEquals(List.of("Whitfield, James R.", "Ferreira, Ana"), document.authors);
			assertEquals(2, document.nCitations);
			// The writer's class name is the failure message, which shows which source failed.
			assertEquals(CITATIONS, citations(documents), source.writer().getClass().getSimpleName());

			assertSameDocumentsFromFile(source.writer(), source.reader().get(), source.downloader().getItemObjects(), documents, folder);
		}
	}

	@Test
	void readersRefuseFilesOfAnotherLayoutEmptyFilesAndItemsWithoutIdentifier(@TempDir Path folder) throws Exception
	{
		File file = folder.resolve("works.json").toFile();
		// The file holds one item in another source's layout with only an id, which the Crossref
		// reader must refuse.
		new OpenAlexFileWriter().saveJSONFile(file, new JSONArray().put(new JSONObject().put("id", "https://openalex.org/W1")));
		IOException exception = assertThrows(IOException.class, () -> new CrossrefFileReader(new FileSettings(), false).openFile(file));
		assertEquals("Error while reading Crossref JSON file 'works.json': Invalid JSON data format.", exception.getMessage());
		// A byte-order mark, a space and a newline count as an empty file, not as invalid JSON.
		Files.writeString(file.toPath(), "\uFEFF \n");
		exception = assertThrows(IOException.class, () -> new COCIFileReader(new FileSettings(), false).openFile(file));
		assertEquals("Error while reading COCI JSON file 'works.json': File is empty.", exception.getMessage());
		// Errors from openJSONData say "processing ... data" and name no file, unlike errors from
		// openFile.
		exception = assertThrows(IOException.class, () -> new EuropePMCFileReader(new FileSettings(), false).openJSONData(new JSONArray().put(new JSONObject().put("doi", "10.1/x"))));
		assertEquals("Error while processing Europe PMC data: Invalid JSON data format.", exception.getMessage());
	}
}
