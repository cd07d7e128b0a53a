/*
 * Runs the bibliographic downloaders, the DOI file reader and the JSON file writers against a
 * local HTTP server from `ApiStandIn`, calling them in the order the API panels use.
 * `startStandIn` publishes the server address in a system property before any downloader is
 * created. `downloadAllPages` repeats `downloadQuery` until it reports the end, and `strings`
 * pulls one field out of the downloaded items. A downloader keeps adding to its item list across
 * `reset`, `downloadQuery` and `downloadDOI`, so later checks read from an offset past the earlier
 * items.
 */
package com.lanvonix.mappreprocessor.bibmap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvonix.CharsetInputStreamReader;
import com.lanvonix.FileSettings;
import com.lanvonix.standin.ApiStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The downloaders against the stand-in for the web APIs, called as the API panels call them.
 */
class APIDownloaderTest
{
	/**
	 * Null until the first `startStandIn` call; because it is static, one server serves every test
	 * in this class.
	 */
	private static ApiStandIn standIn;

	/**
	 * Starts the stand-in once for all test classes, because the downloaders read its address once.
	 * It runs until the tests end.
	 */
	@BeforeAll
	static synchronized void startStandIn() throws IOException
	{
		// The null check inside a synchronized method means only one server is started, however
		// often this runs.
		if (standIn == null)
		{
			// Port 0 is passed and the real port is read back from `getPort` when the address is
			// built.
			standIn = new ApiStandIn(0, new File(ApiStandIn.DEFAULT_DATA_FOLDER));
			standIn.start();
			// Set only after `start`, so the address carries the port actually in use.
			System.setProperty(JSONFileDownloader.STAND_IN_PROPERTY, "http://127.0.0.1:" + standIn.getPort());
		}
	}

	/**
	 * Downloads every page of a query, as the panels do, and returns the number of pages asked for.
	 */
	private static int downloadAllPages(JSONFileAdvancedDownloader downloader, Map<String, Object> query, int pageSize) throws Exception
	{
		downloader.reset();
		int nPages = 0;
		boolean stop = false;
		// `downloadQuery` returns true once the query is finished, and the call that returns true
		// is counted too. For example, 6 OpenAlex results in pages of 4 take 3 calls: 4 items, 2
		// items, then an empty page.
		while (!stop)
		{
			stop = downloader.downloadQuery(query, pageSize);
			nPages++;
		}
		return nPages;
	}

	/**
	 * Starts at `from` so that callers can skip the items left by earlier downloads on the same
	 * downloader.
	 */
	private static List<String> strings(JSONArray items, int from, String key)
	{
		List<String> strings = new ArrayList<String>();
		for (int i = from; i < items.length(); i++)
			strings.add(items.getJSONObject(i).getString(key));
		return strings;
	}

	@Test
	void crossrefDownloadsDOIFileAndSearchQuery(@TempDir Path folder) throws Exception
	{
		File DOIFile = folder.resolve("dois.txt").toFile();
		// The content holds a byte order mark, a blank line, a padded DOI URL in upper case, and a
		// `doi:` prefix. The expected list shows all of these stripped or skipped, the DOIs
		// lowercased, and the unknown DOI still kept.
		Files.writeString(DOIFile.toPath(), "\uFEFF10.5555/lvx.2014.001\n\n  https://doi.org/10.5555/LVX.2019.006 \ndoi:10.5555/unknown\n");
		DOIFileReader DOIReader = new DOIFileReader(new FileSettings());
		DOIReader.openFile(DOIFile);
		assertEquals(List.of("10.5555/lvx.2014.001", "10.5555/lvx.2019.006", "10.5555/unknown"), DOIReader.getDOIs());

		CrossrefFileDownloader downloader = new CrossrefFileDownloader();
		downloader.reset();
		// All three DOIs go in one request joined as `doi:a,doi:b,doi:c`. The unknown DOI returns
		// nothing, and the returned DOI keeps the server's casing ("LVX").
		downloader.downloadQuery("doi:" + String.join(",doi:", DOIReader.getDOIs()), 1000);
		assertEquals(List.of("10.5555/lvx.2014.001", "10.5555/LVX.2019.006"), strings(downloader.getItemObjects(), 0, "DOI"));

		Map<String, Object> query = Map.of("query.bibliographic", "citation", "filter", "from-pub-date:2016-01-01");
		assertEquals(4, downloader.getNResultsQuery(query));
		// The 4 results fit in one page of 500, yet 2 calls are expected: the final call is the
		// one that reports the end.
		assertEquals(2, downloadAllPages(downloader, query, 500));
		// reset() starts a new query but keeps the items downloaded before.
		assertEquals(List.of("10.5555/lvx.2016.003", "10.5555/lvx.2018.005", "10.5555/lvx.2020.007", "10.5555/lvx.2023.010"), strings(downloader.getItemObjects(), 2, "DOI"));
	}

	@Test
	void aCSVFileGivesTheDOIsInItsLines(@TempDir Path folder) throws Exception
	{
		File DOIFile = Files.writeString(folder.resolve("dois.csv"),
				"doi,title\n10.5555/lvx.2014.001,citation networks as maps of science\n\"https://doi.org/10.5555/LVX.2019.006\";\"term maps\"\n").toFile();
		DOIFileReader DOIReader = new DOIFileReader(new FileSettings());
		DOIReader.openFile(DOIFile);
		// The header line gives no DOI. One line is comma-separated and the other is
		// semicolon-separated with quoted cells, and both yield their DOI in normalized form.
		assertEquals(List.of("10.5555/lvx.2014.001", "10.5555/lvx.2019.006"), DOIReader.getDOIs());
	}

	@Test
	void twoDOIFilesGiveEachSharedDOIOnce(@TempDir Path folder) throws Exception
	{
		DOIFileReader DOIReader = new DOIFileReader(new FileSettings());
		DOIReader.openFile(Files.writeString(folder.resolve("a.txt"), "10.5555/lvx.2014.001\n10.5555/lvx.2015.002\n").toFile());
		DOIReader.openFile(Files.writeString(folder.resolve("b.txt"), "10.5555/LVX.2015.002\n10.5555/lvx.2014.001\n10.5555/lvx.2016.003\n").toFile());
		// The second file's DOIs that are already known, even in a different case, are not added
		// again, and the order of first appearance is kept.
		assertEquals(List.of("10.5555/lvx.2014.001", "10.5555/lvx.2015.002", "10.5555/lvx.2016.003"), DOIReader.getDOIs());
	}

	@Test
	void europePMCDownloadsSearchQueryWithReferences() throws Exception
	{
		// Built with `true`, the items carry a `referenceList`, which is checked on item 1 below.
		EuropePMCFileDownloader downloader = new EuropePMCFileDownloader(true);
		Map<String, Object> query = Map.of("query", "(AUTH:\"lindqvist m\" OR AUTH:\"tanaka y\") AND PUB_YEAR:[2015 TO 2020]");
		assertEquals(4, downloader.getNResultsQuery(query));
		// 4 results in pages of 3 take 3 calls: 3 items, then 1, then the call that ends the
		// query.
		assertEquals(3, downloadAllPages(downloader, query, 3));
		assertEquals(List.of("10.5555/lvx.2015.002", "10.5555/lvx.2018.005", "10.5555/LVX.2019.006", "10.5555/lvx.2020.007"), strings(downloader.getItemObjects(), 0, "doi"));
		assertEquals(3, downloader.getItemObjects().getJSONObject(1).getJSONObject("referenceList").getJSONArray("reference").length());

		// `downloadDOI` appends after the 4 query items, so the new item is at index 4.
		downloader.downloadDOI("10.5555/lvx.2014.001");
		assertEquals(List.of("10.5555/lvx.2014.001"), strings(downloader.getItemObjects(), 4, "doi"));
	}

	@Test
	void openAlexDownloadsSearchInPagesAndDOIs() throws Exception
	{
		OpenAlexFileDownloader downloader = new OpenAlexFileDownloader();
		Map<String, Object> query = Map.of("filter", "title.search:\"citation\"");
		int nResults = downloader.getNResultsQuery(query);
		assertEquals(6, nResults);
		// Pages of 4 and 2 works, then an empty page that ends the query.
		assertEquals(3, downloadAllPages(downloader, query, 4));
		// Each of the 6 results was stored exactly once over the three pages.
		assertEquals(nResults, downloader.getNItemObjects());

		downloader.downloadDOI("10.5555/LVX.2019.006");
		downloader.reset();
		// After `reset`, the pipe-separated DOI query adds two items behind the one from
		// `downloadDOI`. All three sit after the `nResults` earlier items, and their `doi` field
		// is the full doi.org URL.
		downloader.downloadQuery("doi:10.5555/lvx.2014.001|10.5555/lvx.2023.010", 200);
		assertEquals(List.of("https://doi.org/10.5555/LVX.2019.006", "https://doi.org/10.5555/lvx.2014.001", "https://doi.org/10.5555/lvx.2023.010"),
			strings(downloader.getItemObjects(), nResults, "doi"));
	}

	@Test
	void semanticScholarDownloadsPaperByDOI() throws Exception
	{
		SemanticScholarFileDownloader downloader = new SemanticScholarFileDownloader();
		downloader.downloadDOI("10.5555/lvx.2018.005");
		// An unknown DOI adds no item, so the count stays 1.
		downloader.downloadDOI("10.5555/unknown");
		assertEquals(1, downloader.getNItemObjects());
		JSONObject paper = downloader.getItemObjects().getJSONObject(0);
		assertEquals("A layout algorithm for large citation maps", paper.getString("title"));
		assertEquals(2, paper.getInt("citationCount"));
		assertEquals(List.of("Pieter van Dam", "Maria Lindqvist"), strings(paper.getJSONArray("authors"), 0, "name"));
		assertEquals(3, paper.getJSONArray("references").length());
	}

	@Test
	void openCitationsDownloadJoinedDOIs() throws Exception
	{
		for (JSONFileDownloader downloader : List.of(new OCCFileDownloader(), new COCIFileDownloader(), new WikidataFileDownloader()))
		{
			// Three DOIs are joined by "__" in one call. The unknown one is dropped and the
			// upper-case DOI comes back lowercased, for each of the three downloaders.
			downloader.downloadDOI("10.5555/lvx.2018.005__10.5555/unknown__10.5555/LVX.2019.006");
			assertEquals(List.of("10.5555/lvx.2018.005", "10.5555/lvx.2019.006"), strings(downloader.getItemObjects(), 0, "doi"));
			JSONObject item = downloader.getItemObjects().getJSONObject(0);
			assertEquals("van Dam", item.getJSONArray("author").getJSONObject(0).getString("family_name"));
			// Only the items of `OCCFileDownloader` keep their references under `occ_reference`.
			assertEquals(3, item.getJSONArray((downloader instanceof OCCFileDownloader) ? "occ_reference" : "reference").length());
		}
	}

	@Test
	void unknownDOIsAndQueriesWithoutHitsGiveNoItems() throws Exception
	{
		CrossrefFileDownloader crossref = new CrossrefFileDownloader();
		Map<String, Object> query = Map.of("query.bibliographic", "unknownword");
		assertEquals(0, crossref.getNResultsQuery(query));
		// A query with no hits still takes one call, which reports the end straight away.
		assertEquals(1, downloadAllPages(crossref, query, 500));
		OpenAlexFileDownloader openAlex = new OpenAlexFileDownloader();
		openAlex.downloadDOI("10.5555/unknown");
		EuropePMCFileDownloader europePMC = new EuropePMCFileDownloader();
		europePMC.downloadDOI("10.5555/unknown");
		assertEquals(0, crossref.getNItemObjects() + openAlex.getNItemObjects() + europePMC.getNItemObjects());
	}

	@Test
	void writtenFilesReadBackAsTheSameItems(@TempDir Path folder) throws Exception
	{
		// The accented title checks that non-ASCII text survives writing and reading in UTF-8; the
		// second item has only a DOI.
		JSONArray items = new JSONArray().put(new JSONObject().put("doi", "10.5555/lvx.2014.001").put("title", "Café maps")).put(new JSONObject().put("doi", "10.5555/x"));
		// Each writer with the place of the items in its file (empty: the file is the array).
		Map<JSONFileWriter, String> writers = Map.of(new CrossrefFileWriter(), "/message/items", new EuropePMCFileWriter(), "/resultList/result",
			new OpenAlexFileWriter(), "/results", new SemanticScholarFileWriter(), "/data",
			new OCCFileWriter(), "", new COCIFileWriter(), "", new WikidataFileWriter(), "");
		// `Map.of` iterates in no fixed order, which is fine because each writer is checked on its
		// own.
		for (Map.Entry<JSONFileWriter, String> writer : writers.entrySet())
		{
			File file = folder.resolve(writer.getKey().getClass().getSimpleName() + ".json").toFile();
			writer.getKey().saveJSONFile(file, items);
			// Each file must start with the three bytes of the UTF-8 byte order mark.
			assertArrayEquals(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, Arrays.copyOf(Files.readAllBytes(file.toPath()), 3));
			try (Reader reader = new CharsetInputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
			{
				Object data = new JSONTokener(reader).nextValue();
				// A writer with a non-empty path wraps the items in an object, and the JSON
				// pointer query digs the array out of it.
				Object readItems = writer.getValue().isEmpty() ? data : ((JSONObject) data).query(writer.getValue());
				// `similar` compares the content regardless of key order; the file name labels any
				// failure.
				assertTrue(items.similar(readItems), file.getName());
			}
		}
	}
}
