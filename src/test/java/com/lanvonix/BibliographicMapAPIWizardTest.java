/*
 * Drives the create-map wizard end to end against a local ApiStandIn server that answers the web
 * API requests. Each test starts the program and opens the API panel on one tab with an API
 * chosen. It then fills in a request URL, search field, DOI file or JSON file, goes Next to the
 * verify table and waits for its rows. Finally it finishes and compares the labels of the
 * resulting map. Component changes are made inside invokeAndWait, so they run on the event
 * dispatch thread while the test thread waits.
 */
package com.lanvonix;

import static com.lanvonix.BibliographicMapWizardTest.file;
import static com.lanvonix.BibliographicMapWizardTest.finish;
import static com.lanvonix.BibliographicMapWizardTest.labels;
import static com.lanvonix.BibliographicMapWizardTest.next;
import static com.lanvonix.BibliographicMapWizardTest.open;
import static com.lanvonix.BibliographicMapWizardTest.type;
import static com.lanvonix.CreateMapWizardTest.button;
import static com.lanvonix.CreateMapWizardTest.click;
import static com.lanvonix.CreateMapWizardTest.find;
import static com.lanvonix.CreateMapWizardTest.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.lanvonix.mappreprocessor.bibmap.JSONFileDownloader;
import com.lanvonix.standin.ApiStandIn;
import com.lanvonix.wizard.Wizard;
import com.lanvonix.wizard.WizardPanel;

/**
 * Bibliographic maps from the web APIs, downloaded from the stand-in for them.
 */
class BibliographicMapAPIWizardTest
{
	/**
	 * Starts the stand-in on a free port unless another test class has started one: the
	 * downloaders read its address once, and it runs until the tests end.
	 */
	@BeforeAll
	static void startStandIn() throws IOException
	{
		// Locking on the downloader class makes the check and the setting of the property one step
		// for every class that locks the same way, so two of them cannot both see it unset and
		// start two servers.
		synchronized (JSONFileDownloader.class)
		{
			if (System.getProperty(JSONFileDownloader.STAND_IN_PROPERTY) == null)
			{
				ApiStandIn standIn = new ApiStandIn(0, new File(ApiStandIn.DEFAULT_DATA_FOLDER));
				standIn.start();
				// The property must be set before any download, since the downloaders read the
				// address only once.
				System.setProperty(JSONFileDownloader.STAND_IN_PROPERTY, "http://127.0.0.1:" + standIn.getPort());
			}
		}
	}

	/**
	 * Opens the API panel on a tab (API request, search query, DOI or JSON) with the API chosen.
	 */
	static WizardPanel openAPI(LanvoNix window, int tab, String api) throws Exception
	{
		// The result of open is asked for panel 3bc by its identifier, so that the panel's
		// components can be searched.
		WizardPanel panel3bc = open(window, "API", CreateMapWizardPanel3bc.IDENTIFIER, tab).getPanel(CreateMapWizardPanel3bc.IDENTIFIER);
		// The API choice is taken to be a showing combo box that is not editable.
		SwingUtilities.invokeAndWait(() -> find(panel3bc, JComboBox.class, c -> c.isShowing() && !c.isEditable()).setSelectedItem(api));
		return panel3bc;
	}

	/**
	 * Types the text into the search field that the label names.
	 */
	static void search(WizardPanel panel3bc, String label, String text) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			JLabel fieldLabel = find(panel3bc, JLabel.class, l -> l.isShowing() && label.equals(l.getText()));
			// The field is matched by position: it must share the label's parent and top edge and
			// lie to its right, so a layout that shifts them vertically would make find miss it.
			find(fieldLabel.getParent(), JTextField.class, f -> (f.getY() == fieldLabel.getY()) && (f.getX() > fieldLabel.getX())).setText(text);
		});
	}

	/**
	 * Goes on to the verify documents panel, waits for its table of the documents and returns it.
	 */
	static JTable documents(Wizard wizard, int nDocuments) throws Exception
	{
		JTable table = find(next(wizard, CreateMapWizardPanel4b.IDENTIFIER), JTable.class, t -> true);
		// The table may not yet hold every row when next returns, so its row count is polled until
		// it reaches the expected number.
		waitUntil(() -> table.getRowCount() == nDocuments);
		return table;
	}

	/**
	 * Each row gives the tab, the API, a request URL or a file under bibliographicmap, the
	 * expected number of documents and the expected map labels joined by |.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = ';', value = {
		"0; OpenAlex; https://api.openalex.org/works?filter=title.search:maps; 5; james r. whitfield|pieter van dam|yuki tanaka",
		"0; Europe PMC; https://www.ebi.ac.uk/europepmc/webservices/rest/search?query=TITLE:maps; 5; tanaka, y|van dam, p|whitfield, jr",
		"2; Semantic Scholar; dois.txt; 5; pieter van dam|sofia marchetti|yuki tanaka",
		"2; OCC; dois.txt; 5; marchetti, s|tanaka, y|van dam, p",
		"2; COCI; dois.txt; 5; marchetti, s|tanaka, y|van dam, p",
		"2; Wikidata; dois.txt; 5; marchetti, s|tanaka, y|van dam, p"})
	void eachAPIMakesAMapOfTheDocumentsItRetrieves(int tab, String api, String request, int nDocuments, String labels) throws Exception
	{
		LanvoNix window = MapFilesTest.runCommandLine();
		WizardPanel panel3bc = openAPI(window, tab, api);
		// The request tab takes the URL in its text area; the other rows type the path of the DOI
		// file into the panel's first field instead.
		if (tab == CreateMapWizardPanel3bc.REQUEST_API_OPTION)
			SwingUtilities.invokeAndWait(() -> find(panel3bc, JTextArea.class, a -> true).setText(request));
		else
			type(panel3bc, 0, file("bibliographicmap/" + request));
		Wizard wizard = panel3bc.getWizard();
		documents(wizard, nDocuments);
		next(wizard, CreateMapWizardPanel5b.IDENTIFIER);
		FileData fileData = finish(window, wizard, null);

		// The pipe is escaped because split takes a regular expression, in which a bare | matches
		// the empty string and would split between every character.
		assertEquals(Arrays.asList(labels.split("\\|")), labels(fileData));
	}

	@ParameterizedTest
	@CsvSource(delimiter = ';', value = {
		"Europe PMC; https://www.ebi.ac.uk/europepmc/webservices/rest/search?query=TITLE:\"science maps\"",
		"Crossref; https://api.crossref.org/works?query.bibliographic=\"science maps\""})
	void quotesInARequestURLSearchForAPhrase(String api, String request) throws Exception
	{
		LanvoNix window = MapFilesTest.runCommandLine();
		WizardPanel panel3bc = openAPI(window, CreateMapWizardPanel3bc.REQUEST_API_OPTION, api);
		SwingUtilities.invokeAndWait(() -> find(panel3bc, JTextArea.class, a -> true).setText(request));
		// Two titles hold "science maps"; a third holds both words ("maps of science").
		documents(panel3bc.getWizard(), 2);
		click(button(panel3bc.getWizard(), "Cancel"));
	}

	@Test
	void aSearchQueryLeavesOutTheDocumentsUntickedInTheVerifyTable() throws Exception
	{
		LanvoNix window = MapFilesTest.runCommandLine();
		WizardPanel panel3bc = openAPI(window, CreateMapWizardPanel3bc.SEARCH_API_OPTION, "Crossref");
		search(panel3bc, "Journal:", "Journal of Science Mapping");
		JTable table = documents(panel3bc.getWizard(), 4);
		SwingUtilities.invokeAndWait(() -> {
			// Column 4 is compared with the text "2021", and column 0 is the tick box; unticking
			// those rows leaves their documents out of the map.
			for (int row = 0; row < table.getRowCount(); row++)
				if (table.getValueAt(row, 4).equals("2021"))
					table.setValueAt(false, row, 0);
		});
		next(panel3bc.getWizard(), CreateMapWizardPanel5b.IDENTIFIER);
		FileData fileData = finish(window, panel3bc.getWizard(), "No");

		// Whitfield's only document is unticked.
		assertEquals(Arrays.asList("kowalczyk, d", "lindqvist, m", "marchetti, s", "okafor, h", "van dam, p"), labels(fileData));
	}

	@Test
	void downloadedDataSavedAsJSONMakeTheSameMapAgain(@TempDir Path dir) throws Exception
	{
		LanvoNix window = MapFilesTest.runCommandLine();
		WizardPanel panel3bc = openAPI(window, CreateMapWizardPanel3bc.DOI_API_OPTION, "Crossref");
		type(panel3bc, 0, file("bibliographicmap/dois.txt"));
		// The output name is given without an extension; the check below expects .json to have
		// been added.
		type(panel3bc, 1, dir.resolve("crossref").toString());
		documents(panel3bc.getWizard(), 5);
		FileData fileData = finish(window, panel3bc.getWizard(), null);
		assertTrue(Files.exists(dir.resolve("crossref.json")));

		// A second program run reads the saved JSON back, so equal labels show that the saved file
		// reproduces the same map.
		LanvoNix window2 = MapFilesTest.runCommandLine();
		WizardPanel panel3bc2 = openAPI(window2, CreateMapWizardPanel3bc.JSON_API_OPTION, "Crossref");
		type(panel3bc2, 0, dir.resolve("crossref.json").toString());
		documents(panel3bc2.getWizard(), 5);
		FileData fileData2 = finish(window2, panel3bc2.getWizard(), null);

		assertEquals(Arrays.asList("marchetti, s", "tanaka, y", "van dam, p"), labels(fileData));
		assertEquals(labels(fileData), labels(fileData2));
	}

	@Test
	void aQueryWithNoResultsIsReportedAndTheWizardStaysOnTheAPIPanel() throws Exception
	{
		LanvoNix window = MapFilesTest.runCommandLine();
		WizardPanel panel3bc = openAPI(window, CreateMapWizardPanel3bc.SEARCH_API_OPTION, "OpenAlex");
		search(panel3bc, "Text:", "nonexistent");
		// Next runs the panel's exit work on the wizard's background thread; it fails, so the
		// wizard shows the message instead of moving on.
		click(button(panel3bc.getWizard(), "Next"));
		JOptionPane optionPane = LanvoNixTest.waitFor(LanvoNixTest::findOptionPane);
		// The Error: prefix is what the Wizard adds to failures that are not a
		// WizardPanelInputException, so an empty result is reported as an error, not as invalid
		// input.
		assertEquals("Error: There are no documents that match the search criteria.", optionPane.getMessage());
		// Disposing the dialog's window closes the modal message so that the wizard can be used
		// again.
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(optionPane).dispose());
		assertTrue(panel3bc.isShowing());

		click(button(panel3bc.getWizard(), "Cancel"));
		// Cancel leaves no map behind, so the window holds no file data.
		assertNull(window.getFileData());
	}
}
