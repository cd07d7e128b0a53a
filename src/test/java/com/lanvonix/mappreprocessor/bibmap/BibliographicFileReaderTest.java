/*
 * Reads sample files of each supported format with the matching `BibliographicFileReader`
 * subclass, as the wizard does, and checks the parsed `Document` and `Reference` fields and the
 * optional fields each reader reports. The parsed documents are then cloned into map preprocessors
 * to check the link strengths the analysis panel would get, so citation matching by match key, DOI
 * or publication id is tested from end to end. The last test checks that empty or malformed files
 * raise an `IOException` whose message ends with the offending line.
 */
package com.lanvonix.mappreprocessor.bibmap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvonix.CreateMapWizardDataBibliographicMap;
import com.lanvonix.FileSettings;
import com.lanvonix.mappreprocessor.Thesaurus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each format is read as the wizard's file panels read it, and mapped as the analysis panel maps it.
 */
class BibliographicFileReaderTest
{
	/**
	 * Shared by every reader and thesaurus in this class.
	 */
	static final FileSettings FILE_SETTINGS = new FileSettings();

	<T extends BibliographicFileReader> T read(T reader, String name) throws Exception
	{
		// The resource name resolves against this class's package, so the sample files sit next to
		// it on the classpath. The reader comes back with its own type so that callers can use its
		// format-specific methods.
		reader.openFile(new File(getClass().getResource(name).toURI()));
		return reader;
	}

	static Thesaurus thesaurus()
	{
		return new Thesaurus(FILE_SETTINGS);
	}

	static double[] linkStrengths(BibliographicMapPreprocessor preprocessor)
	{
		// `performAnalysis` has to run before the link strengths exist; every caller here passes a
		// fresh preprocessor.
		preprocessor.performAnalysis();
		return preprocessor.getTotalLinkStrength();
	}

	static CoAuthorshipAuthorsMapPreprocessor coAuthorship(BibliographicFileReader reader)
	{
		// The documents are cloned because a preprocessor rewrites the documents it is given, and
		// the reader's documents must stay as read. `false` selects full counting.
		return new CoAuthorshipAuthorsMapPreprocessor(reader.getDocuments().clone(), false, thesaurus(), CreateMapWizardDataBibliographicMap.ANONYMOUS_AUTHOR_STRINGS);
	}

	@Test
	void webOfScienceTaggedFileLinksCitationsByMatchKeyAndDOI() throws Exception
	{
		WOSFileReader reader = read(new WOSFileReader(FILE_SETTINGS, false), "wos.txt");
		Documents documents = reader.getDocuments();
		assertEquals(3, documents.getNDocuments());
		Document document = documents.getDocument(0);
		assertEquals(List.of("Smith, J", "Doe, A"), document.authors);
		assertEquals(List.of("Leiden Univ", "Univ Amsterdam"), document.organizations);
		assertEquals(List.of("Netherlands"), document.countries);
		assertEquals(List.of("bibliometrics", "science mapping"), document.authorKeywords);
		assertEquals(List.of("CITATION ANALYSIS", "NETWORKS"), document.databaseKeywords);
		assertEquals("10.1000/doc1", document.doi);
		// Year 2010, 5 times cited, and 2 references.
		assertEquals(List.of(2010, 5, 2), List.of(document.year, document.nCitations, document.references.size()));
		assertEquals(List.of("USA"), documents.getDocument(2).countries);
		assertTrue(reader.hasReferencesField() && reader.hasAffiliationsField() && reader.hasTimesCitedField());

		// Document 1 cites document 2 by its match key, document 3 cites document 1 by its DOI.
		assertEquals(documents.getDocument(1).matchKey, document.references.get(1).matchKey);
		// The two citation links both touch document 1, so it has strength 2 and the other two
		// documents have 1 each.
		assertArrayEquals(new double[] {2, 1, 1}, linkStrengths(new CitDocumentsMapPreprocessor(documents.clone())));
		// As the analysis panel does for Web of Science authors.
		assertEquals("Smith, J", WOSFileParser.reduceFirstNamesToInitials("Smith, John"));
	}

	@Test
	void webOfScienceTabDelimitedFileReportsOnlyFilledColumns() throws Exception
	{
		WOSFileReader reader = read(new WOSFileReader(FILE_SETTINGS, false), "wos-tab.txt");
		// The DE column is there but empty in every row.
		assertFalse(reader.hasAuthorKeywordsField());
		assertTrue(reader.hasDatabaseKeywordsField() && reader.hasAuthorsField());
		assertEquals(List.of("NETWORKS", "CITATION ANALYSIS"), reader.getDocuments().getDocument(1).databaseKeywords);
		CoAuthorshipAuthorsMapPreprocessor preprocessor = coAuthorship(reader);
		// The strengths follow the label order, and the labels come out lowercased and sorted
		// alphabetically.
		assertArrayEquals(new double[] {3, 4, 3}, linkStrengths(preprocessor));
		assertArrayEquals(new String[] {"brown, b", "doe, a", "smith, j"}, preprocessor.getLabels());
	}

	@Test
	void scopusFileWithMultiLineCellsGivesBibliographicCoupling() throws Exception
	{
		ScopusFileReader reader = read(new ScopusFileReader(FILE_SETTINGS, false), "scopus.csv");
		Documents documents = reader.getDocuments();
		assertEquals(3, documents.getNDocuments());
		Document document = documents.getDocument(0);
		assertEquals(List.of("Smith J.", "Doe A."), document.authors);
		// The affiliation cell runs over two lines.
		assertEquals(List.of("Leiden University, Leiden, Netherlands", "University of Amsterdam, Amsterdam, Netherlands"), document.organizations);
		assertEquals(List.of("Netherlands"), document.countries);
		assertEquals(List.of("bibliometrics", "science mapping"), document.authorKeywords);
		// `id` holds the record identifier given in the file.
		assertEquals(List.of(2010, 5, "10.1000/sco1", "2-s2.0-1"), List.of(document.year, document.nCitations, document.doi, document.id));
		// An empty times-cited cell gives 0.
		assertEquals(0, documents.getDocument(1).nCitations);
		assertTrue(reader.hasReferencesField() && reader.hasDatabaseKeywordsField());

		// Documents 1 and 2 share the reference of 2001, and document 2 cites document 1.
		assertEquals(document.matchKey, documents.getDocument(1).references.get(1).matchKey);
		// Coupling: documents 1 and 2 share one reference, so each has strength 1 and document 3
		// has 0. Citation: the one link, from document 2 to document 1, gives the same values.
		assertArrayEquals(new double[] {1, 1, 0}, linkStrengths(new BibCoupDocumentsMapPreprocessor(documents.clone(), false)));
		assertArrayEquals(new double[] {1, 1, 0}, linkStrengths(new CitDocumentsMapPreprocessor(documents.clone())));
	}

	@Test
	void dimensionsFileLinksCitationsByPublicationId() throws Exception
	{
		// A semicolon-delimited file whose "About the data" line holds a comma.
		DimensionsFileReader reader = read(new DimensionsFileReader(FILE_SETTINGS, false), "dimensions.csv");
		Documents documents = reader.getDocuments();
		assertEquals(3, documents.getNDocuments());
		Document document = documents.getDocument(0);
		assertEquals(List.of("Smith, John", "Doe, Anna"), document.authors);
		assertEquals(List.of("Leiden University", "University of Amsterdam"), document.organizations);
		assertEquals(List.of("Netherlands"), document.countries);
		// For this reader the match key is the publication id, and the pages are kept as text.
		assertEquals(List.of("pub.1000000001", "10.1000/dim1", 2010, 5, "100", "110"),
			List.of(document.matchKey, document.doi, document.year, document.nCitations, document.beginPage, document.endPage));
		Reference reference = document.references.get(1);
		assertEquals(List.of("pub.1000000009", "2001", "Scientometrics", "10"), List.of(reference.matchKey, reference.year, reference.source, reference.page));
		assertEquals(List.of("Brown, Bob", "Green, Carl"), reference.authors);
		// This reference has no DOI, so it can only be matched through its publication id.
		assertNull(reference.doi);
		Document document3 = documents.getDocument(2);
		// A non-numeric page such as "e7" is kept as text, and a missing end page stays null.
		assertEquals(List.of(0, "e7"), List.of(document3.nCitations, document3.beginPage));
		assertNull(document3.endPage);
		assertTrue(reader.hasFullReferences() && reader.hasAffiliationsField() && reader.hasSourceField());

		// The same pattern as before: document 1 ends two citation links, and documents 2 and 3
		// end one each.
		assertArrayEquals(new double[] {2, 1, 1}, linkStrengths(new CitDocumentsMapPreprocessor(documents.clone())));
		// The first name "John" is reduced to "J".
		assertEquals("Smith, J", DimensionsFileParser.reduceFirstNamesToInitials(document.authors.get(0)));
	}

	@Test
	void csvFilesSkipBlankLinesAndEachFileIsReadWithItsOwnHeader(@TempDir Path directory) throws Exception
	{
		ScopusFileReader scopus = new ScopusFileReader(FILE_SETTINGS, false);
		// The blank line between the two records is skipped, so 2 documents remain.
		scopus.openFile(Files.writeString(directory.resolve("scopus.csv"), "Authors,Title\nSmith J.,A\n\nDoe A.,B\n").toFile());
		assertEquals(2, scopus.getDocuments().getNDocuments());
		LensFileReader lens = new LensFileReader(FILE_SETTINGS, false);
		lens.openFile(Files.writeString(directory.resolve("lens.csv"), "Lens ID,Title\n000-1,A\n\n000-2,B\n").toFile());
		assertEquals(2, lens.getDocuments().getNDocuments());

		// After a file with an "About the data" line, a file without one keeps its first record.
		DimensionsFileReader dimensions = read(new DimensionsFileReader(FILE_SETTINGS, false), "dimensions.csv");
		List<String> lines = Files.readAllLines(Path.of(getClass().getResource("dimensions.csv").toURI()));
		// Drops the first line of the sample file and writes the rest to a new file, which the
		// same reader then opens.
		dimensions.openFile(Files.write(directory.resolve("dimensions.csv"), lines.subList(1, lines.size())).toFile());
		// 3 documents from the sample plus 3 from the copy: the copy's first data row must not be
		// skipped as if it were the "About the data" line.
		assertEquals(6, dimensions.getDocuments().getNDocuments());
	}

	@Test
	void lensFileCouplesDocumentsByLensIds() throws Exception
	{
		LensFileReader reader = read(new LensFileReader(FILE_SETTINGS, false), "lens.csv");
		Documents documents = reader.getDocuments();
		Document document = documents.getDocument(0);
		assertEquals(List.of("John Smith", "Anna Doe"), document.authors);
		assertEquals(List.of("Humans", "Bibliometrics"), document.databaseKeywords);
		// For this reader the match key is the Lens ID.
		assertEquals(List.of("000-000-000-001", "10.1000/lens1", "https://example.org/1", 2010, 5),
			List.of(document.matchKey, document.doi, document.url, document.year, document.nCitations));
		assertEquals(0, documents.getDocument(2).nCitations);
		assertTrue(reader.hasReferencesField() && reader.hasAuthorKeywordsField() && reader.hasDatabaseKeywordsField());
		assertFalse(reader.hasAffiliationsField());

		// All three cite 000-000-000-009; document 1 cites 2, document 3 cites 1.
		assertArrayEquals(new double[] {2, 2, 2}, linkStrengths(new BibCoupDocumentsMapPreprocessor(documents.clone(), false)));
		// Document 1 ends both citation links, so it has 2, and documents 2 and 3 have 1 each. In
		// the coupling above, each document shares one reference with each of the other two, which
		// gives 1 + 1 = 2 apiece.
		assertArrayEquals(new double[] {2, 1, 1}, linkStrengths(new CitDocumentsMapPreprocessor(documents.clone())));
	}

	@Test
	void pubMedFileGivesCoAuthorshipAndMeSHTerms() throws Exception
	{
		PubMedFileReader reader = read(new PubMedFileReader(FILE_SETTINGS, false), "pubmed.txt");
		Documents documents = reader.getDocuments();
		assertEquals(3, documents.getNDocuments());
		Document document = documents.getDocument(0);
		assertEquals(List.of("Smith J", "Doe A"), document.authors);
		assertEquals(List.of("Leiden University, Leiden, Netherlands", "University of Amsterdam, Amsterdam, Netherlands"), document.organizations);
		assertEquals(List.of("Humans", "Neoplasms"), document.databaseKeywords);
		assertEquals(List.of("bibliometrics", "science mapping"), document.authorKeywords);
		assertEquals(List.of("10000001", 2015), List.of(document.id, document.year));
		assertTrue(reader.hasAffiliationsField() && reader.hasDatabaseKeywordsField());
		// No title or reference field is reported when the reader is built with `false`.
		assertFalse(reader.hasTitleField() || reader.hasReferencesField());

		CoAuthorshipAuthorsMapPreprocessor preprocessor = coAuthorship(reader);
		assertArrayEquals(new double[] {3, 4, 3}, linkStrengths(preprocessor));
		// Author names are lowercased as written in the file, without the comma that other formats
		// use.
		assertArrayEquals(new String[] {"brown b", "doe a", "smith j"}, preprocessor.getLabels());

		// A file of another format holds no PubMed record.
		assertEquals(0, read(new PubMedFileReader(FILE_SETTINGS, false), "ris.txt").getDocuments().getNDocuments());
	}

	@Test
	void referenceManagerFilesGiveCoAuthorshipAndKeywords() throws Exception
	{
		for (BibliographicFileReader reader : List.of(read(new RISFileReader(FILE_SETTINGS, false), "ris.txt"),
			read(new EndNoteFileReader(FILE_SETTINGS, false), "endnote.txt"), read(new RefWorksFileReader(FILE_SETTINGS, false), "refworks.txt")))
		{
			Documents documents = reader.getDocuments();
			assertEquals(3, documents.getNDocuments());
			assertEquals(List.of("Smith, John", "Doe, Anna"), documents.getDocument(0).authors);
			assertEquals(List.of("bibliometrics", "science mapping"), documents.getDocument(0).authorKeywords);
			assertEquals(List.of(2015, 2016, 2017), List.of(documents.getDocument(0).year, documents.getDocument(1).year, documents.getDocument(2).year));
			// What the analysis panel offers these formats.
			assertTrue(reader.hasAuthorsField() && reader.hasAuthorKeywordsField() && reader.hasPublicationYearField());
			assertFalse(reader.hasAffiliationsField() || reader.hasDatabaseKeywordsField() || reader.hasReferencesField() || reader.hasTitleField());

			// The same co-authorship strengths are expected from all three formats, since they
			// describe the same records.
			assertArrayEquals(new double[] {2, 2, 2}, linkStrengths(coAuthorship(reader)));
			// The two flags select author keywords (on) and database keywords (off), in the same
			// order as the flags in `BibliographicMapPreprocessorTest`.
			CoOccurrenceKeywordsMapPreprocessor keywords = new CoOccurrenceKeywordsMapPreprocessor(documents.clone(), false, thesaurus(), true, false);
			assertArrayEquals(new double[] {2, 2, 2}, linkStrengths(keywords), reader.getClass().getSimpleName());
			assertArrayEquals(new String[] {"bibliometrics", "citations", "science mapping"}, keywords.getLabels());
		}

		// For a term map the title and abstract are read instead, the abstract without its copyright
		// statement.
		EndNoteFileReader reader = read(new EndNoteFileReader(FILE_SETTINGS, true, true), "endnote.txt");
		Document document = reader.getDocuments().getDocument(0);
		assertEquals(List.of("Mapping science with networks", "An abstract."), List.of(document.title, document.docAbstract));
		// In this mode the authors are not read.
		assertTrue(document.authors.isEmpty() && reader.hasAbstractField());
	}

	@Test
	void unreadableFilesAreReportedWithTheirLine(@TempDir Path directory) throws Exception
	{
		File empty = Files.createFile(directory.resolve("empty.txt")).toFile();
		for (BibliographicFileReader reader : List.of(new WOSFileReader(FILE_SETTINGS, false), new ScopusFileReader(FILE_SETTINGS, false),
			new DimensionsFileReader(FILE_SETTINGS, false), new LensFileReader(FILE_SETTINGS, false), new PubMedFileReader(FILE_SETTINGS, false),
			new RISFileReader(FILE_SETTINGS, false), new EndNoteFileReader(FILE_SETTINGS, false), new RefWorksFileReader(FILE_SETTINGS, false)))
		{
			// Each of the 8 readers refuses an empty file with the same message ending, naming the
			// file in quotes.
			IOException e = assertThrows(IOException.class, () -> reader.openFile(empty));
			assertTrue(e.getMessage().endsWith(" file 'empty.txt': File is empty."), e.getMessage());
		}

		// The second TI tag within one record is reported at the line where it appears.
		assertError(new WOSFileReader(FILE_SETTINGS, false), directory, "PT J\nTI A\nTI B\nER\n", "(line 3): Multiple TI fields.");
		// The data row has 3 cells under a 2-column header.
		assertError(new ScopusFileReader(FILE_SETTINGS, false), directory, "Authors,Title\nSmith J.,A,B\n", "(line 2): Incorrect number of columns.");
		assertError(new PubMedFileReader(FILE_SETTINGS, false), directory, "PMID- 1\nPMID-2\n", "(line 2): File is invalid.");
		assertError(new EndNoteFileReader(FILE_SETTINGS, false), directory, "%A Smith, John\n%Dx 2015\n", "(line 2): File is invalid.");
		assertError(new RefWorksFileReader(FILE_SETTINGS, false), directory, "A1 Smith\nYR 2015\nYR 2016\n", "(line 3): Multiple YR fields.");
		// Here the message ends straight after the quoted file name, with no line number.
		assertError(new RISFileReader(FILE_SETTINGS, false), directory, "TY  - JOUR\nAU  - Smith, John\n", "': File is invalid.");
	}

	static void assertError(BibliographicFileReader reader, Path directory, String content, String messageEnd) throws Exception
	{
		// Each call writes `file.txt` anew, replacing the content of the previous call.
		File file = Files.writeString(directory.resolve("file.txt"), content).toFile();
		IOException e = assertThrows(IOException.class, () -> reader.openFile(file));
		assertTrue(e.getMessage().endsWith(messageEnd), e.getMessage());
	}
}
