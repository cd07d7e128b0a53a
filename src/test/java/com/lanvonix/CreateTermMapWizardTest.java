/*
 * Each test opens the Create Map wizard of a new window, chooses text data and a source on panel
 * 2c, and goes through the panels of that source to a term map. The helpers chain in a fixed
 * order: chooseSource, next for each panel, type and selectTab to fill the choosers, and finish,
 * which presses Finish and answers the question about unconnected items. Swing changes run on the
 * event dispatch thread, while the test thread polls for panels, labels, dialogs and files. Checks
 * cover the terms kept, their occurrences, the score attributes and a terms file exported from the
 * verification table.
 */
package com.lanvonix;

import static com.lanvonix.CreateMapWizardTest.button;
import static com.lanvonix.CreateMapWizardTest.click;
import static com.lanvonix.CreateMapWizardTest.find;
import static com.lanvonix.CreateMapWizardTest.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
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
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanvonix.mappreprocessor.bibmap.JSONFileDownloader;
import com.lanvonix.standin.ApiStandIn;
import com.lanvonix.ui.ComboBoxFileChooser;
import com.lanvonix.ui.NumberSpinner;
import com.lanvonix.wizard.Wizard;
import com.lanvonix.wizard.WizardPanel;

/**
 * Term maps made through the Create Map wizard of the main window, one route a test.
 */
class CreateTermMapWizardTest
{
	/**
	 * A fresh directory for each test, holding the empty corpus, the DOI list and the exported
	 * terms file.
	 */
	@TempDir
	Path dir;

	/**
	 * Builds a path next to the mappreprocessor/termmap/corpus.txt resource, so sibling files are
	 * named directly.
	 */
	static String file(String name) throws Exception
	{
		return new File(CreateTermMapWizardTest.class.getResource("mappreprocessor/termmap/corpus.txt").toURI()).getParent() + File.separator + name;
	}

	/**
	 * Opens the wizard, chooses a text map and the data source whose radio button holds the text.
	 */
	static Wizard chooseSource(LanvoNix window, String source) throws Exception
	{
		// The text-data button is clicked on panel 1 before Next, and the source button is clicked
		// on panel 2c once it is showing.
		Wizard wizard = CreateMapWizardTest.openWizard(window);
		click(button(wizard.getPanel(CreateMapWizardPanel1.IDENTIFIER), "text data"));
		click(button(next(wizard, CreateMapWizardPanel2c.IDENTIFIER), source));
		return wizard;
	}

	/**
	 * Waits for Next to be enabled, presses it, and waits until the named panel is showing, so
	 * later searches for showing components find its choosers.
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
	 * Types the text into the file chooser with the index among those shown on the panel.
	 */
	static void type(Container panel, int index, String text) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			List<ComboBoxFileChooser> choosers = new ArrayList<ComboBoxFileChooser>();
			// The negated add keeps find from stopping, so every showing chooser is collected in
			// depth-first order before index picks one.
			find(panel, ComboBoxFileChooser.class, c -> c.isShowing() && !choosers.add(c));
			((JTextComponent)find(choosers.get(index), JComboBox.class, c -> true).getEditor().getEditorComponent()).setText(text);
		});
	}

	static void selectTab(Container panel, int index) throws Exception
	{
		// The first JTabbedPane found on the panel is switched, which changes the set of showing
		// choosers.
		SwingUtilities.invokeAndWait(() -> find(panel, JTabbedPane.class, t -> true).setSelectedIndex(index));
	}

	static int index(FileData fileData, String label)
	{
		// Linear search returning the first item with the exact label, or -1 when none has it.
		for (int i = 0; i < fileData.getNItems(); i++)
			if (fileData.getLabel(i).equals(label))
				return i;
		return -1;
	}

	static List<String> labels(FileData fileData)
	{
		// Labels stay in map order, unsorted, so the list comparisons below also check the order
		// of the terms.
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < fileData.getNItems(); i++)
			labels.add(fileData.getLabel(i));
		return labels;
	}

	static double occurrences(FileData fileData, String label)
	{
		// Reads the Occurrences attribute of the map's weights for the item with the label.
		return fileData.getWeights().getAttributeValue("Occurrences", index(fileData, label));
	}

	/**
	 * Finishes the wizard and keeps all the terms when the window asks about unconnected ones.
	 */
	static FileData finish(LanvoNix window, Wizard wizard) throws Exception
	{
		click(button(wizard, "Finish"));
		// Each poll first looks for an option pane whose dialog is titled Unconnected Items and
		// presses No on it to keep those terms; any other pane is left alone. Polling ends once
		// the window holds a map.
		return LanvoNixTest.waitFor(() -> {
			JOptionPane optionPane = LanvoNixTest.findOptionPane();
			if (optionPane != null && "Unconnected Items".equals(((JDialog)SwingUtilities.getWindowAncestor(optionPane)).getTitle()))
				button(optionPane, "No").doClick();
			return window.getFileData();
		});
	}

	/**
	 * Right-clicks the table and clicks the item of the context menu; returns at once, as the item
	 * may open a modal dialog.
	 */
	static void contextMenu(JTable table, String item) throws Exception
	{
		// A right-button press at (5, 5), marked as a popup trigger, that should open the table's
		// context menu.
		SwingUtilities.invokeAndWait(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
		// Every window is searched, since the popup menu may show in a window of its own; the item
		// is matched by the start of its text.
		JMenuItem menuItem = LanvoNixTest.waitFor(() -> {
			for (Window window : Window.getWindows())
			{
				JMenuItem found = find(window, JMenuItem.class, m -> m.isShowing() && m.getText().startsWith(item));
				if (found != null)
					return found;
			}
			return null;
		});
		// invokeLater, because the item may open a modal dialog that would block invokeAndWait.
		SwingUtilities.invokeLater(menuItem::doClick);
	}

	@Test
	void aCorpusWithAScoresFileMakesAMapThatCarriesTheScores() throws Exception
	{
		LanvoNix window = MapFilesTest.runCommandLine();
		Wizard wizard = chooseSource(window, "LanvoNix files");
		WizardPanel panel3ca = next(wizard, CreateMapWizardPanel3ca.IDENTIFIER);
		type(panel3ca, 0, file("corpus.txt"));
		type(panel3ca, 1, file("scores.txt"));
		WizardPanel panel6c = next(wizard, CreateMapWizardPanel6c.IDENTIFIER);
		// Full counting is chosen on panel 6c, and the thesaurus goes into its first showing
		// chooser.
		click(button(panel6c, "Full counting"));
		type(panel6c, 0, file("thesaurus.txt"));
		FileData fileData = finish(window, wizard);

		// The thesaurus merges "citation data" into "citation networks" and drops "citations".
		List<String> labels = labels(fileData);
		assertTrue(labels.contains("citation networks") && !labels.contains("citation data") && !labels.contains("citations"), labels.toString());
		assertTrue(!labels.contains("background") && !labels.contains("methods"), labels.toString());
		// Counted in full in the two documents that have scores, and the average of their scores.
		assertEquals(4, occurrences(fileData, "citation networks"));
		assertEquals("year", fileData.getScores().getAttributeLabel(0));
		// The score is an occurrence-weighted average: three occurrences in documents from 2010
		// and one from 2020 give (3 * 2010 + 2020) / 4 = 2012.5.
		assertEquals((3 * 2010 + 2020) / 4.0, fileData.getScores().getAttributeValue("year", index(fileData, "citation networks")), 1e-9);
		assertTrue(fileData.layoutIsAvailable() && fileData.clustersAreAvailable());
	}

	@Test
	void anEmptyCorpusIsReportedAndTheWizardStaysOnTheFilesPanel() throws Exception
	{
		// A zero-byte corpus file.
		Files.write(dir.resolve("empty.txt"), new byte[0]);
		LanvoNix window = MapFilesTest.runCommandLine();
		Wizard wizard = chooseSource(window, "LanvoNix files");
		WizardPanel panel3ca = next(wizard, CreateMapWizardPanel3ca.IDENTIFIER);
		type(panel3ca, 0, dir.resolve("empty.txt").toString());
		click(button(wizard, "Next"));
		JOptionPane optionPane = LanvoNixTest.waitFor(LanvoNixTest::findOptionPane);
		// The reader's message is wrapped twice, once naming the corpus file and once with the
		// Error prefix.
		assertEquals("Error: Error while reading LanvoNix corpus file: File is empty.", optionPane.getMessage());
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(optionPane).dispose());
		assertTrue(panel3ca.isShowing());

		click(button(wizard, "Cancel"));
		assertNull(window.getFileData());
	}

	@Test
	void theTitlesAndAbstractsOfADatabaseFileGoThroughEveryPanelAndTheVerifiedTermsAreExported() throws Exception
	{
		LanvoNix window = MapFilesTest.runCommandLine();
		Wizard wizard = chooseSource(window, "bibliographic database files");
		// The database file goes into the first chooser of panel 3cb; 5c and 6c are passed with
		// their defaults.
		type(next(wizard, CreateMapWizardPanel3cb.IDENTIFIER), 0, file("wos-abstracts.txt"));
		next(wizard, CreateMapWizardPanel5c.IDENTIFIER);
		next(wizard, CreateMapWizardPanel6c.IDENTIFIER);
		WizardPanel panel7c = next(wizard, CreateMapWizardPanel7c.IDENTIFIER);
		// A threshold of 2 leaves four of the fourteen terms, which the label confirms before
		// going on.
		SwingUtilities.invokeAndWait(() -> find(panel7c, NumberSpinner.class, s -> true).setValue(2.0));
		waitUntil(() -> find(panel7c, JLabel.class, l -> "Of the 14 terms, 4 meet the threshold.".equals(l.getText())) != null);
		WizardPanel panel8c = next(wizard, CreateMapWizardPanel8c.IDENTIFIER);
		// The number of terms is set to 4, so the verification table on panel 9c is waited on for
		// four rows.
		SwingUtilities.invokeAndWait(() -> find(panel8c, NumberSpinner.class, s -> true).setValue(4.0));
		WizardPanel panel9c = next(wizard, CreateMapWizardPanel9c.IDENTIFIER);
		JTable table = find(panel9c, JTable.class, t -> true);
		waitUntil(() -> table.getRowCount() == 4);
		// Column 1 holds the term and column 0 its tick box; unticking science removes it from
		// both the export and the map.
		SwingUtilities.invokeAndWait(() -> {
			for (int row = 0; row < table.getRowCount(); row++)
				if (table.getValueAt(row, 1).equals("science"))
					table.setValueAt(false, row, 0);
		});

		// Exported as a comma-separated values file, the name keeps its extension.
		contextMenu(table, "Export selected terms");
		// Any window may hold the chooser, so every window is searched for a showing JFileChooser.
		JFileChooser chooser = LanvoNixTest.waitFor(() -> {
			for (Window window2 : Window.getWindows())
			{
				JFileChooser found = find(window2, JFileChooser.class, c -> c.isShowing());
				if (found != null)
					return found;
			}
			return null;
		});
		SwingUtilities.invokeAndWait(() -> {
			for (FileFilter filter : chooser.getChoosableFileFilters())
				if (filter.getDescription().startsWith("Comma"))
					chooser.setFileFilter(filter);
			// The name already ends in .csv, and the test expects exactly that path, with no
			// second extension.
			chooser.setSelectedFile(dir.resolve("terms.csv").toFile());
			chooser.approveSelection();
		});
		Path exported = dir.resolve("terms.csv");
		waitUntil(() -> Files.exists(exported));
		// The file can exist before it is complete, so polling continues until it has four lines,
		// the header and the three ticked terms; a read error counts as not ready yet.
		waitUntil(() -> {
			try
			{
				return Files.readAllLines(exported).size() == 4;
			}
			catch (IOException e)
			{
				return false;
			}
		});
		// The first data row starts with id 1, then the term, the number of occurrences and the
		// remaining column, separated by tabs.
		assertTrue(Files.readAllLines(exported).get(1).matches("1\t.+\t\\d+\t.+"));

		FileData fileData = finish(window, wizard);
		// Three terms in map order; science is gone because it was unticked.
		assertEquals(Arrays.asList("citation networks", "term maps", "research areas"), labels(fileData));
		assertEquals(3, occurrences(fileData, "citation networks"));
		assertEquals("Avg. pub. year", fileData.getScores().getAttributeLabel(0));
	}

	@Test
	void theTitlesOfAReferenceManagerFileMakeAMapFinishedOnTheFieldsPanel() throws Exception
	{
		LanvoNix window = MapFilesTest.runCommandLine();
		Wizard wizard = chooseSource(window, "reference manager files");
		WizardPanel panel3cc = next(wizard, CreateMapWizardPanel3cc.IDENTIFIER);
		selectTab(panel3cc, 1);
		type(panel3cc, 0, file("endnote-abstracts.enw"));
		WizardPanel panel5c = next(wizard, CreateMapWizardPanel5c.IDENTIFIER);
		// The panel's title changes to name the EndNote fields once it has read the file, and that
		// is waited for before a field is chosen.
		waitUntil(() -> "Choose EndNote fields".equals(panel5c.getTitle()));
		// Only the title field is used, so terms from the abstracts are not counted.
		click(button(panel5c, "Title field"));
		FileData fileData = finish(window, wizard);

		// "journals" is in one title and in two abstracts.
		assertEquals(Arrays.asList("journals", "term maps", "science"), labels(fileData));
		// Only the title counts, so journals has one occurrence.
		assertEquals(1, occurrences(fileData, "journals"));
	}

	@Test
	void documentsDownloadedThroughTheAPIAndLeftSelectedMakeTheMap() throws Exception
	{
		// When the property is unset, an ApiStandIn is started and the property is pointed at its
		// port on the loopback address; system properties last for the whole JVM, so later tests
		// reuse it.
		if (System.getProperty(JSONFileDownloader.STAND_IN_PROPERTY) == null)
		{
			ApiStandIn standIn = new ApiStandIn(0, new File(ApiStandIn.DEFAULT_DATA_FOLDER));
			standIn.start();
			System.setProperty(JSONFileDownloader.STAND_IN_PROPERTY, "http://127.0.0.1:" + standIn.getPort());
		}
		// Four DOIs, one per line, as the DOI tab reads them.
		Files.write(dir.resolve("dois.txt"), Arrays.asList("10.5555/lvx.2014.001", "10.5555/lvx.2017.004", "10.5555/lvx.2018.005", "10.5555/lvx.2020.007"));
		LanvoNix window = MapFilesTest.runCommandLine();
		Wizard wizard = chooseSource(window, "Download data through API");
		WizardPanel panel3cd = next(wizard, CreateMapWizardPanel3cd.IDENTIFIER);
		selectTab(panel3cd, CreateMapWizardPanel3cd.DOI_API_OPTION);
		type(panel3cd, 0, dir.resolve("dois.txt").toString());
		WizardPanel panel4c = next(wizard, CreateMapWizardPanel4c.IDENTIFIER);
		// The label confirms all four documents have been retrieved before the table is changed.
		waitUntil(() -> find(panel4c, JLabel.class, l -> "4 documents have been retrieved.".equals(l.getText())) != null);
		JTable table = find(panel4c, JTable.class, t -> true);
		// Column 2 holds the title; the document whose title starts with "Comparing clustering" is
		// unticked, leaving three selected.
		SwingUtilities.invokeAndWait(() -> {
			for (int row = 0; row < table.getRowCount(); row++)
				if (((String)table.getValueAt(row, 2)).startsWith("Comparing clustering"))
					table.setValueAt(false, row, 0);
		});
		// The cast gives access to the panel's data, whose preprocessor is checked after
		// finishing.
		CreateMapWizardPanel5c panel5c = (CreateMapWizardPanel5c)next(wizard, CreateMapWizardPanel5c.IDENTIFIER);
		FileData fileData = finish(window, wizard);

		// The terms come from the three documents left selected.
		assertEquals(3, panel5c.getData().getTermMapPreprocessor().getNPOccurrenceMatrix(1).length);
		// The number of terms is not fixed, only that there are at least three and that the map
		// was laid out.
		assertTrue(fileData.getNItems() >= 3 && fileData.layoutIsAvailable());
	}
}
