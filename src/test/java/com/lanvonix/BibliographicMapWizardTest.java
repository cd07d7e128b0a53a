/*
 * Drives the Create Map wizard of a LanvoNix main window through its bibliographic route, from
 * File > Create Map to the finished map, and checks the labels and link strengths of the FileData
 * the window ends up holding. The static helpers are called in a fixed order: open picks the
 * source and tab, openFiles types a data file, analysis goes on to panel 5b and ticks radio
 * buttons, and finish clicks Finish and waits for the map. All Swing changes run on the event
 * dispatch thread through invokeAndWait or invokeLater, while the test thread polls with waitFor
 * and waitUntil. Each test starts its own window, and the temporary directory holds generated
 * input and exported files.
 */
package com.lanvonix;

import static com.lanvonix.CreateMapWizardTest.answer;
import static com.lanvonix.CreateMapWizardTest.button;
import static com.lanvonix.CreateMapWizardTest.click;
import static com.lanvonix.CreateMapWizardTest.find;
import static com.lanvonix.CreateMapWizardTest.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.lanvonix.ui.ComboBoxFileChooser;
import com.lanvonix.wizard.Wizard;
import com.lanvonix.wizard.WizardPanel;

class BibliographicMapWizardTest
{
	/**
	 * JUnit gives each test a fresh directory here; tests write generated data files and the
	 * exported keyword list into it.
	 */
	@TempDir
	Path dir;

	/**
	 * Resolves a resource relative to this class's package to a file system path; for a missing
	 * resource getResource returns null and the chained toURI call throws NullPointerException.
	 */
	static String file(String name) throws Exception
	{
		return new File(BibliographicMapWizardTest.class.getResource(name).toURI()).getPath();
	}

	/**
	 * Opens File > Create Map, chooses bibliographic data and the source whose option names it,
	 * goes on to the source's panel and shows its tab.
	 */
	static Wizard open(LanvoNix window, String source, String identifier, int tab) throws Exception
	{
		// invokeLater is used here rather than invokeAndWait because the menu action shows the
		// wizard and may not return until the wizard closes, which would block this thread.
		SwingUtilities.invokeLater(() -> window.getJMenuBar().getMenu(0).getItem(0).doClick());
		// Polls the open windows for a showing Wizard owned by this window, so a wizard belonging
		// to another window never matches.
		Wizard wizard = LanvoNixTest.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof Wizard && w.getOwner() == window && w.isShowing())
					return (Wizard)w;
			return null;
		});
		// button matches by substring, so the first button in tree order whose text contains
		// "bibliographic" is clicked.
		click(button(wizard.getPanel(CreateMapWizardPanel1.IDENTIFIER), "bibliographic"));
		next(wizard, CreateMapWizardPanel2b.IDENTIFIER);
		click(button(wizard.getPanel(CreateMapWizardPanel2b.IDENTIFIER), source));
		WizardPanel panel = next(wizard, identifier);
		// The tab decides which file choosers are showing, and type later picks among the showing
		// ones by index; the first JTabbedPane found on the panel is the one switched.
		SwingUtilities.invokeAndWait(() -> find(panel, JTabbedPane.class, t -> true).setSelectedIndex(tab));
		return wizard;
	}

	/**
	 * Opens the database or reference-manager files panel on the format's tab and types the file
	 * into its chooser.
	 */
	static Wizard openFiles(LanvoNix window, boolean referenceManager, int format, String file) throws Exception
	{
		// Reference-manager data goes to panel 3bb and database files to 3ba; format is used
		// directly as the tab index on that panel.
		String identifier = referenceManager ? CreateMapWizardPanel3bb.IDENTIFIER : CreateMapWizardPanel3ba.IDENTIFIER;
		Wizard wizard = open(window, referenceManager ? "reference manager" : "bibliographic database", identifier, format);
		// The file always goes into the first showing chooser of the files panel.
		type(wizard.getPanel(identifier), 0, file);
		return wizard;
	}

	/**
	 * Types the file name into the panel's shown file chooser with the index.
	 */
	static void type(WizardPanel panel, int index, String file) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			// The search collects every shown chooser, in order, and finds none.
			List<ComboBoxFileChooser> choosers = new ArrayList<ComboBoxFileChooser>();
			// Because add returns true, the negated predicate is false for every chooser, so find
			// walks the whole tree depth-first. An index past the number of showing choosers
			// throws inside the event thread, and invokeAndWait rethrows it wrapped in
			// InvocationTargetException.
			find(panel, ComboBoxFileChooser.class, c -> c.isShowing() && !choosers.add(c));
			((JTextComponent)find(choosers.get(index), JComboBox.class, c -> true).getEditor().getEditorComponent()).setText(file);
		});
	}

	/**
	 * Waits for Next to be enabled before clicking, so a click is not lost while the current panel
	 * is still busy. It then waits until the panel registered under identifier is showing, so
	 * later lookups that test isShowing find its components.
	 */
	static WizardPanel next(Wizard wizard, String identifier) throws Exception
	{
		waitUntil(button(wizard, "Next")::isEnabled);
		click(button(wizard, "Next"));
		WizardPanel panel = wizard.getPanel(identifier);
		waitUntil(panel::isShowing);
		return panel;
	}

	/**
	 * Goes on from the files panel to the analysis panel and chooses the type of analysis, its
	 * unit and the counting method.
	 */
	static WizardPanel analysis(Wizard wizard, String type, String unit, boolean fractional) throws Exception
	{
		// Each text is polled for until a showing radio button has exactly that text, so a button
		// that appears only after an earlier click is still found; type is clicked before unit,
		// and counting comes last.
		WizardPanel panel5b = next(wizard, CreateMapWizardPanel5b.IDENTIFIER);
		for (String text : new String[] {type, unit, fractional ? "Fractional counting" : "Full counting"})
		{
			AbstractButton radioButton = LanvoNixTest.waitFor(() -> find(panel5b, JRadioButton.class, b -> b.isShowing() && b.getText().equals(text)));
			click(radioButton);
		}
		return panel5b;
	}

	/**
	 * Finishes the wizard, answers the question about unconnected items when one is given, and
	 * returns the map that the window takes.
	 */
	static FileData finish(LanvoNix window, Wizard wizard, String unconnectedItemsAnswer) throws Exception
	{
		// A null answer means no question is expected after Finish. Otherwise the option pane
		// button whose text contains the answer is clicked before the map is waited for.
		click(button(wizard, "Finish"));
		if (unconnectedItemsAnswer != null)
			answer(unconnectedItemsAnswer);
		// getFileData stays null until the window takes the map, which is what waitFor polls on;
		// the assertion then requires both a layout and clusters.
		FileData fileData = LanvoNixTest.waitFor(window::getFileData);
		assertTrue(fileData.layoutIsAvailable() && fileData.clustersAreAvailable());
		return fileData;
	}

	/**
	 * Labels are sorted so the comparison does not depend on item order in the map; for example
	 * the items smith, j and doe, a become [doe, a, smith, j].
	 */
	static List<String> labels(FileData fileData)
	{
		String[] labels = new String[fileData.getNItems()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = fileData.getLabel(i);
		Arrays.sort(labels);
		return Arrays.asList(labels);
	}

	/**
	 * Linear search returning the first item with the exact label, or -1 when none has it.
	 */
	static int index(FileData fileData, String label)
	{
		for (int i = 0; i < fileData.getNItems(); i++)
			if (fileData.getLabel(i).equals(label))
				return i;
		return -1;
	}

	/**
	 * Looks for j among the neighbors of i in the unnormalized network and returns the edge weight
	 * at the same position, so the value is the raw link strength, such as 1.5 under fractional
	 * counting; two items that are not neighbors give 0.
	 */
	static double linkStrength(FileData fileData, String label1, String label2)
	{
		int i = index(fileData, label1), j = index(fileData, label2);
		int[] neighbors = fileData.getUnnormalizedNetwork().getNeighbors(i);
		for (int k = 0; k < neighbors.length; k++)
			if (neighbors[k] == j)
				return fileData.getUnnormalizedNetwork().getEdgeWeights(i)[k];
		return 0;
	}

	/**
	 * Columns are: reference-manager flag; tab index on the files panel; file under
	 * mappreprocessor/bibmap; unit, left empty so JUnit passes null; and the expected sorted
	 * labels joined by vertical bars.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = ';', value = {
		"false; 0; wos.txt; ; brown, b|doe, a|smith, j",
		"false; 1; scopus.csv; ; brown b.|doe a.|smith j.",
		"false; 2; dimensions.csv; ; brown, b|doe, a|smith, j",
		"false; 3; lens.csv; ; anna doe|bob brown|john smith",
		"false; 4; pubmed.txt; ; brown b|doe a|smith j",
		"true; 0; ris.txt; Keywords; bibliometrics|citations|science mapping",
		"true; 1; endnote.txt; Keywords; bibliometrics|citations|science mapping",
		"true; 2; refworks.txt; Authors; brown, bob|doe, anna|smith, john"})
	void eachFormatMakesAMap(boolean referenceManager, int format, String file, String unit, String labels) throws Exception
	{
		// Each test uses a window of its own, so getFileData starts unset.
		LanvoNix window = MapFilesTest.runCommandLine();
		Wizard wizard = openFiles(window, referenceManager, format, file("mappreprocessor/bibmap/" + file));
		// The files panels finish with co-authorship of authors; the reference-manager files go
		// on to choose the analysis.
		if (unit != null)
			analysis(wizard, unit.equals("Keywords") ? "Co-occurrence" : "Co-authorship", unit, false);
		// No option pane is expected after Finish on these routes, so no answer is passed.
		FileData fileData = finish(window, wizard, null);

		// split takes a regular expression, so the vertical bar is escaped; unescaped it would
		// match the empty string and split into single characters.
		assertEquals(Arrays.asList(labels.split("\\|")), labels(fileData));
	}

	@Test
	void coAuthorshipMergesTheThesaurusNamesAndCountsFractionally() throws Exception
	{
		LanvoNix window = MapFilesTest.runCommandLine();
		// WOS_FILE_FORMAT serves as the tab index of the Web of Science tab on panel 3ba.
		Wizard wizard = openFiles(window, false, CreateMapWizardPanel3ba.WOS_FILE_FORMAT, file("bibliographicmap/wos.txt"));
		WizardPanel panel5b = analysis(wizard, "Co-authorship", "Authors", true);
		// The thesaurus chooser is the first showing chooser on panel 5b once the analysis has
		// been chosen.
		type(panel5b, 0, file("bibliographicmap/thesaurus.txt"));
		FileData fileData = finish(window, wizard, null);

		// White is merged into Green, who then has three documents as Doe and Smith have; Brown
		// has two and falls below the threshold. Smith and Doe share one document with three
		// authors (1/2) and one with two (1).
		assertEquals(Arrays.asList("doe, a", "green, c", "smith, j"), labels(fileData));
		// The figures in the comment above fit a weight of 1/(n-1) per document with n authors:
		// 1/2 for three authors plus 1 for two gives 1.5. The tolerance absorbs floating-point
		// rounding of the half.
		assertEquals(1.5, linkStrength(fileData, "doe, a", "smith, j"), 1e-9);
	}

	@Test
	void coOccurrenceKeepsTheItemsOverTheThresholdTheNumberChosenAndTheTickedOnes() throws Exception
	{
		LanvoNix window = MapFilesTest.runCommandLine();
		Wizard wizard = openFiles(window, false, CreateMapWizardPanel3ba.WOS_FILE_FORMAT, file("bibliographicmap/wos.txt"));
		analysis(wizard, "Co-occurrence", "Author keywords", false);

		// Raising the occurrence threshold to 2 leaves five of the six keywords. Waiting for the
		// label confirms the count has been redone before Next is pressed.
		WizardPanel panel6b = next(wizard, CreateMapWizardPanel6b.IDENTIFIER);
		SwingUtilities.invokeAndWait(() -> find(panel6b, JSpinner.class, s -> s.isShowing()).setValue(2.0));
		waitUntil(() -> find(panel6b, JLabel.class, l -> "Of the 6 keywords, 5 meet the threshold.".equals(l.getText())) != null);
		WizardPanel panel7b = next(wizard, CreateMapWizardPanel7b.IDENTIFIER);
		// Panel 7b limits the selection to four keywords, which is why the table on panel 8b is
		// waited on for exactly four rows.
		SwingUtilities.invokeAndWait(() -> find(panel7b, JSpinner.class, s -> true).setValue(4.0));
		WizardPanel panel8b = next(wizard, CreateMapWizardPanel8b.IDENTIFIER);
		JTable table = find(panel8b, JTable.class, t -> true);
		waitUntil(() -> table.getRowCount() == 4);
		// Column 1 holds the keyword and column 0 its tick box; unticking citations removes it
		// from both the export and the map.
		SwingUtilities.invokeAndWait(() -> {
			for (int row = 0; row < table.getRowCount(); row++)
				if (table.getValueAt(row, 1).equals("citations"))
					table.setValueAt(false, row, 0);
		});

		// Exporting the ticked keywords as a comma-separated values file.
		SwingUtilities.invokeAndWait(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_MASK, 10, 10, 1, true)));
		// The right-button press at (10, 10) is meant to open the table's context menu; its item
		// is then searched for within the wizard's component tree until it is showing.
		JMenuItem exportItem = LanvoNixTest.waitFor(() -> find(wizard, JMenuItem.class, m -> m.isShowing() && m.getText().equals("Export selected keywords...")));
		// invokeLater, because the item opens a file chooser dialog, and invokeAndWait would block
		// until that dialog closes.
		SwingUtilities.invokeLater(exportItem::doClick);
		// Searches every showing JDialog for one holding a JFileChooser, which is the export
		// dialog.
		JFileChooser chooser = LanvoNixTest.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && find((JDialog)w, JFileChooser.class, c -> true) != null)
					return find((JDialog)w, JFileChooser.class, c -> true);
			return null;
		});
		// The name is given without an extension; choosing the filter whose description starts
		// with "Comma" makes the export write keywords.csv, the path that is awaited below.
		SwingUtilities.invokeAndWait(() -> {
			for (FileFilter filter : chooser.getChoosableFileFilters())
				if (filter.getDescription().startsWith("Comma"))
					chooser.setFileFilter(filter);
			chooser.setSelectedFile(dir.resolve("keywords").toFile());
			chooser.approveSelection();
		});
		Path export = dir.resolve("keywords.csv");
		// The file is written after the dialog is approved, so its existence is polled for before
		// it is read.
		waitUntil(() -> Files.exists(export));
		FileData fileData = finish(window, wizard, null);

		// Altmetrics has the least link strength of the five, citations is unticked.
		assertEquals(Arrays.asList("bibliometrics", "networks", "science mapping"), labels(fileData));
		// bibliographics and science mapping co-occur in three documents, counted in full.
		assertEquals(3, linkStrength(fileData, "bibliometrics", "science mapping"));
		// The file starts with the UTF-8 byte order mark U+FEFF, and its columns are separated by
		// tabs. It holds a header and the three ticked keywords with their ids, occurrences and
		// total link strength; citations, unticked, is absent.
		assertEquals(Arrays.asList("\uFEFFid\tkeyword\toccurrences\ttotal link strength", "2\tbibliometrics\t4\t6", "5\tnetworks\t3\t5", "6\tscience mapping\t4\t5"),
				Files.readAllLines(export, StandardCharsets.UTF_8));
	}

	@Test
	void afterBackAnotherAnalysisGetsAThresholdWithinItsRange() throws Exception
	{
		// Three keywords occur three times each; of the four authors, three have two documents.
		Path ris = Files.write(dir.resolve("ris.txt"), Arrays.asList("TY  - JOUR", "AU  - Smith, John", "AU  - Doe, Anna", "KW  - a; b; c", "ER  - ",
				"TY  - JOUR", "AU  - Doe, Anna", "AU  - Brown, Bob", "KW  - a; b; c", "ER  - ",
				"TY  - JOUR", "AU  - Brown, Bob", "AU  - Smith, John", "AU  - Green, Carl", "KW  - a; b; c", "ER  - "));
		LanvoNix window = MapFilesTest.runCommandLine();
		// Tab 0 of the reference-manager panel is the RIS tab, as in the parameterized test.
		Wizard wizard = openFiles(window, true, 0, ris.toString());
		analysis(wizard, "Co-occurrence", "Keywords", false);
		WizardPanel panel6b = next(wizard, CreateMapWizardPanel6b.IDENTIFIER);
		// The spinner is found once and reused after Back, because getPanel returns the same panel
		// 6b instance when the wizard comes back to it.
		JSpinner spinner = find(panel6b, JSpinner.class, s -> s.isShowing());
		// The default threshold follows the data: 3.0 here, since every keyword occurs three
		// times.
		waitUntil(() -> spinner.getValue().equals(3.0));

		// Going back and choosing co-authorship of authors makes panel 6b redo its counts for a
		// unit whose largest count is 2.
		click(button(wizard, "Back"));
		WizardPanel panel5b = wizard.getPanel(CreateMapWizardPanel5b.IDENTIFIER);
		for (String text : new String[] {"Co-authorship", "Authors"})
			click(LanvoNixTest.waitFor(() -> find(panel5b, JRadioButton.class, b -> b.isShowing() && b.getText().equals(text))));
		next(wizard, CreateMapWizardPanel6b.IDENTIFIER);
		waitUntil(() -> find(panel6b, JLabel.class, l -> "Of the 4 authors, 3 meet the threshold.".equals(l.getText())) != null);
		// A threshold of 3 would exceed the two documents the most productive authors have, so the
		// spinner now shows 2.0, and only Green, with one document, is dropped.
		assertEquals(2.0, spinner.getValue());
		assertEquals(Arrays.asList("brown, bob", "doe, anna", "smith, john"), labels(finish(window, wizard, null)));
	}

	@Test
	void citationOfDocumentsLinksCitingAndCitedDocumentsAndKeepsTheConnectedOnes() throws Exception
	{
		LanvoNix window = MapFilesTest.runCommandLine();
		Wizard wizard = openFiles(window, false, CreateMapWizardPanel3ba.WOS_FILE_FORMAT, file("bibliographicmap/wos.txt"));
		analysis(wizard, "Citation", "Documents", false);
		// Yes is the answer to the question about unconnected items that Finish raises on this
		// route.
		FileData fileData = finish(window, wizard, "Yes");

		assertEquals(Arrays.asList("doe (2011)", "green (2014)", "smith (2010)", "smith (2012)"), labels(fileData));
		assertEquals(1, linkStrength(fileData, "doe (2011)", "smith (2012)"));
		// 0 means the two documents are not neighbors in the network.
		assertEquals(0, linkStrength(fileData, "smith (2010)", "green (2014)"));
	}

	@Test
	void bibliographicCouplingOfDocumentsCountsSharedReferencesFractionally() throws Exception
	{
		LanvoNix window = MapFilesTest.runCommandLine();
		Wizard wizard = openFiles(window, false, CreateMapWizardPanel3ba.WOS_FILE_FORMAT, file("bibliographicmap/wos.txt"));
		analysis(wizard, "Bibliographic coupling", "Documents", true);
		FileData fileData = finish(window, wizard, "Yes");

		// The first and the fourth document share a reference of four citing documents (1/3)
		// and one of two (1).
		assertEquals(4, fileData.getNItems());
		// Following the comment above, 1/3 + 1 = 4/3: a reference shared by n citing documents
		// adds 1/(n-1) to each pair.
		assertEquals(4 / 3.0, linkStrength(fileData, "smith (2010)", "smith (2013)"), 1e-9);
	}

	@Test
	void coCitationOfCitedReferencesKeepsTheMostCited() throws Exception
	{
		LanvoNix window = MapFilesTest.runCommandLine();
		Wizard wizard = openFiles(window, false, CreateMapWizardPanel3ba.WOS_FILE_FORMAT, file("bibliographicmap/wos.txt"));
		analysis(wizard, "Co-citation", "Cited references", false);
		FileData fileData = finish(window, wizard, null);

		assertEquals(Arrays.asList("old a, 2001, scientometrics, v50, p10", "older b, 1999, j doc, v5, p1", "smith j, 2010, j informetr, v4, p100, doi 10.1000/m1"),
				labels(fileData));
		// Under full counting, a link strength of 2 means the two references are cited together by
		// two documents.
		assertEquals(2, linkStrength(fileData, "old a, 2001, scientometrics, v50, p10", "older b, 1999, j doc, v5, p1"));
	}

	@Test
	void anEmptyOrUnreadableFileIsReportedAndTheWizardStaysOnTheFilesPanel() throws Exception
	{
		LanvoNix window = MapFilesTest.runCommandLine();
		Path empty = Files.createFile(dir.resolve("empty.csv"));
		Path unknown = Files.write(dir.resolve("unknown.csv"), Arrays.asList("Name,Value", "a,1"));
		// An empty name is typed first; each pass of the loop below overwrites it in the Scopus
		// chooser.
		Wizard wizard = openFiles(window, false, CreateMapWizardPanel3ba.SCOPUS_FILE_FORMAT, "");
		WizardPanel panel3ba = wizard.getPanel(CreateMapWizardPanel3ba.IDENTIFIER);
		for (Path file : new Path[] {empty, unknown})
		{
			type(panel3ba, 0, file.toString());
			click(button(wizard, "Next"));
			JOptionPane optionPane = LanvoNixTest.waitFor(LanvoNixTest::findOptionPane);
			String message = (String)optionPane.getMessage();
			// The message is also the assertion's failure text, so a mismatch shows what was
			// reported; endsWith allows for a prefix before the cause.
			assertTrue(message.endsWith((file == empty) ? "File is empty." : "Cannot find AUTHOR KEYWORDS, AUTHORS, AFFILIATIONS, INDEX KEYWORDS, or REFERENCES field."), message);
			// Disposing the message's window closes it without pressing any of its buttons, after
			// which the files panel must still be showing.
			SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(optionPane).dispose());
			assertTrue(panel3ba.isShowing());
		}

		click(button(wizard, "Cancel"));
		// Cancelling leaves the window without a map.
		assertNull(window.getFileData());
	}
}
