/*
 * Holds the shared helpers of the wizard tests, which the other test classes take in through
 * static imports, and tests the network-map route of Create Map. find walks a component tree;
 * button, click, waitUntil and answer build on it and on waitFor to press buttons on the event
 * dispatch thread and poll until the interface catches up. The route tests open the wizard, type
 * network files into the choosers of a format tab, answer the wizard's questions and check the
 * items, layout and clusters of the finished map.
 */
package com.lanvonix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

import com.lanvonix.ui.ComboBoxFileChooser;
import com.lanvonix.ui.NumberSpinner;
import com.lanvonix.wizard.Wizard;
import com.lanvonix.wizard.WizardPanel;

class CreateMapWizardTest
{
	/**
	 * Depth-first search in getComponents order: a component's children are searched before its
	 * later siblings, the container itself is never tested, and null comes back when nothing
	 * matches. A predicate that is always false visits every component, which the choosers
	 * collection in other tests relies on.
	 */
	static <T extends Component> T find(Container container, Class<T> type, Predicate<T> test)
	{
		for (Component component : container.getComponents())
		{
			if (type.isInstance(component) && test.test(type.cast(component)))
				return type.cast(component);
			if (component instanceof Container)
			{
				T found = find((Container)component, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Matches by substring, so the first button in tree order whose text contains the given text
	 * wins.
	 */
	static AbstractButton button(Container container, String text)
	{
		return find(container, AbstractButton.class, b -> b.getText().contains(text));
	}

	/**
	 * invokeAndWait, so the button's action listeners have run by the time this returns.
	 */
	static void click(AbstractButton button) throws Exception
	{
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/**
	 * waitFor polls until it gets a non-null value, so true is mapped to Boolean.TRUE and false to
	 * null to keep it polling.
	 */
	static void waitUntil(java.util.function.BooleanSupplier condition) throws Exception
	{
		LanvoNixTest.waitFor(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
	}

	/**
	 * showWizard runs later on the event dispatch thread, and the future is completed with its
	 * return value when it returns. The helper returns once the wizard is showing; Cancel is
	 * expected to complete the future with null.
	 */
	static CompletableFuture<Object> show(Wizard wizard) throws Exception
	{
		CompletableFuture<Object> result = new CompletableFuture<Object>();
		SwingUtilities.invokeLater(() -> result.complete(wizard.showWizard()));
		waitUntil(wizard::isShowing);
		return result;
	}

	/**
	 * Builds a path next to the networkmap/map.txt resource; the named file need not exist, as the
	 * missing-file test shows.
	 */
	static String file(String name) throws Exception
	{
		return new File(CreateMapWizardTest.class.getResource("networkmap/map.txt").toURI()).getParent() + File.separator + name;
	}

	/**
	 * Opens File > Create Map in the window.
	 */
	static Wizard openWizard(LanvoNix window) throws Exception
	{
		SwingUtilities.invokeLater(() -> window.getJMenuBar().getMenu(0).getItem(0).doClick());
		Wizard wizard = LanvoNixTest.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof Wizard && w.getOwner() == window && w.isShowing())
					return (Wizard)w;
			return null;
		});
		// Waiting for Next to be enabled means the first panel is ready to take input.
		waitUntil(button(wizard, "Next")::isEnabled);
		return wizard;
	}

	/**
	 * Opens File > Create Map in the window, goes on to the network files panel and types the
	 * files into the choosers on the format's tab.
	 */
	static Wizard createNetworkMap(LanvoNix window, int format, String... files) throws Exception
	{
		Wizard wizard = openWizard(window);
		// Next is pressed with the first panel's default choice, which leads to the network files
		// panel 2a.
		click(button(wizard, "Next"));
		WizardPanel panel2a = wizard.getPanel(CreateMapWizardPanel2a.IDENTIFIER);
		waitUntil(panel2a::isShowing);
		SwingUtilities.invokeAndWait(() -> {
			JTabbedPane tabs = find(panel2a, JTabbedPane.class, t -> true);
			tabs.setSelectedIndex(format);
			int i = 0;
			// Only direct children of the selected tab are checked. Choosers are filled in order,
			// one file each, so extra choosers keep their text and extra files are ignored.
			for (Component component : ((Container)tabs.getSelectedComponent()).getComponents())
				if (component instanceof ComboBoxFileChooser && i < files.length)
					((JTextComponent)find((Container)component, JComboBox.class, c -> true).getEditor().getEditorComponent()).setText(files[i++]);
		});
		return wizard;
	}

	static void answer(String option) throws Exception
	{
		// Waits for an option pane and presses its button whose text contains the option.
		click(button(LanvoNixTest.waitFor(LanvoNixTest::findOptionPane), option));
	}

	static FileData finish(LanvoNix window, Wizard wizard) throws Exception
	{
		click(button(wizard, "Finish"));
		// Unlike the bibliographic helper, this one does not check for a layout or clusters.
		return LanvoNixTest.waitFor(window::getFileData);
	}

	/**
	 * The clusters of items 1 to 9 that the map holds, each named by a letter in order of first
	 * appearance: "aabb" for two items in one cluster and two in another.
	 */
	static String clusters(FileData fileData)
	{
		// Items are looked up by the labels 1 to 9, and missing ones are skipped, so eight items
		// give eight letters. For example, clusters 5, 5, 2, 2 give "aabb".
		StringBuilder clusters = new StringBuilder();
		List<Integer> seen = new ArrayList<Integer>();
		for (int id = 1; id <= 9; id++)
		{
			int i = MapFilesTest.index(fileData, "" + id);
			if (i < 0)
				continue;
			if (!seen.contains(fileData.getCluster(i)))
				seen.add(fileData.getCluster(i));
			clusters.append((char)('a' + seen.indexOf(fileData.getCluster(i))));
		}
		return clusters.toString();
	}

	@Test
	void nextFollowsTheChoiceToRegisteredPanelsAndBackReturns() throws Exception
	{
		// A one-element array carries the wizard out of the lambda, which may only capture
		// effectively final variables; the wizard and its panels are built on the event dispatch
		// thread.
		Wizard[] wizards = new Wizard[1];
		SwingUtilities.invokeAndWait(() ->
		{
			// No owner window, the title, and the identifier of the first panel shown.
			wizards[0] = new Wizard(null, "Create Map", CreateMapWizardPanel1.IDENTIFIER);
			wizards[0].addPanel(new CreateMapWizardPanel1());
			wizards[0].addPanel(new CreateMapWizardPanel2b());
			wizards[0].addPanel(new CreateMapWizardPanel2c());
		});
		Wizard wizard = wizards[0];
		WizardPanel panel1 = wizard.getPanel("1");
		CompletableFuture<Object> result = show(wizard);
		AbstractButton next = button(wizard, "Next");

		// The network choice leads to "2a", which is not registered.
		assertFalse(next.isEnabled());
		click(button(panel1, "bibliographic"));
		waitUntil(next::isEnabled);
		click(next);
		WizardPanel panel2b = wizard.getPanel("2b");
		waitUntil(panel2b::isShowing);
		// The identifier is compared by reference, so panel 2b must have been handed the first
		// panel's identifier object as its way back.
		assertSame(panel1.getIdentifier(), panel2b.getBackPanelIdentifier());
		assertFalse(next.isEnabled());
		// On panel 2b, whose own next panel is not registered, neither Next nor Finish is enabled.
		assertFalse(button(wizard, "Finish").isEnabled());

		click(button(wizard, "Back"));
		assertTrue(panel1.isShowing());
		click(find(panel1, JRadioButton.class, b -> b.getText().contains("text data")));
		waitUntil(next::isEnabled);
		click(next);
		waitUntil(wizard.getPanel("2c")::isShowing);

		click(button(wizard, "Cancel"));
		// A timed get makes the test fail with TimeoutException rather than hang if the wizard
		// does not close.
		assertNull(result.get(10, TimeUnit.SECONDS));
	}

	@Test
	void mapAndNetworkFilesKeepTheChosenCoordinatesAndLoseItemsBelowTheThreshold() throws Exception
	{
		LanvoNix window = MapFilesTest.runCommandLine();
		Wizard wizard = createNetworkMap(window, CreateMapWizardPanel2a.LANVONIX_FILE_FORMAT, file("map.txt"), file("network.txt"));
		click(button(wizard, "Next"));
		// The coordinates of the map file are kept, its clusters are not.
		answer("Yes");
		// No refuses the clusters of the map file, so the wizard computes its own, giving
		// "aaaabbbb" below.
		answer("No");
		WizardPanel panel3a = wizard.getPanel(CreateMapWizardPanel3a.IDENTIFIER);
		waitUntil(panel3a::isShowing);
		assertFalse(button(wizard, "Next").isEnabled());
		// A threshold of 2 drops one of the nine items, item 9, which the label confirms before
		// finishing.
		SwingUtilities.invokeAndWait(() -> find(panel3a, NumberSpinner.class, s -> true).setValue(2.0));
		waitUntil(() -> find(panel3a, JLabel.class, l -> "Of the 9 items, 8 meet the threshold.".equals(l.getText())) != null);
		FileData fileData = finish(window, wizard);

		assertEquals(8, fileData.getNItems());
		assertEquals(-1, MapFilesTest.index(fileData, "9"));
		assertEquals("four", fileData.getLabel(MapFilesTest.index(fileData, "4")));
		// Item 6 keeps the coordinates (3, 1) from the map file.
		assertArrayEquals(new double[] {3, 1}, fileData.getLayout().getCoordinates(MapFilesTest.index(fileData, "6")));
		assertEquals("aaaabbbb", clusters(fileData));
	}

	@Test
	void aJSONFileFinishedOnTheFilesPanelKeepsEveryItemAndIsLaidOutAndClustered() throws Exception
	{
		LanvoNix window = MapFilesTest.runCommandLine();
		FileData fileData = finish(window, createNetworkMap(window, CreateMapWizardPanel2a.JSON_FILE_FORMAT, file("network.json")));

		assertEquals(9, fileData.getNItems());
		// Items 1 and 2 share cluster a while item 7 is in cluster b, and the layout places 1
		// nearer to 2 than to 7.
		assertTrue(MapFilesTest.distance(fileData, 1, 2) < MapFilesTest.distance(fileData, 1, 7));
		assertEquals("aaaabbbbb", clusters(fileData));
	}

	@Test
	void aGMLFileFinishedAtTheDefaultThresholdKeepsEveryItemWhenATypedOneIsOutOfRange() throws Exception
	{
		LanvoNix window = MapFilesTest.runCommandLine();
		Wizard wizard = createNetworkMap(window, CreateMapWizardPanel2a.GML_FILE_FORMAT, file("network.gml"));
		click(button(wizard, "Next"));
		WizardPanel panel3a = wizard.getPanel(CreateMapWizardPanel3a.IDENTIFIER);
		waitUntil(panel3a::isShowing);
		waitUntil(() -> find(panel3a, JLabel.class, l -> "Of the 9 items, 9 meet the threshold.".equals(l.getText())) != null);
		// A threshold typed outside the range is refused, as Enter and leaving the field commit it.
		NumberSpinner spinner = find(panel3a, NumberSpinner.class, s -> true);
		JFormattedTextField textField = ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField();
		SwingUtilities.invokeAndWait(() -> {
			textField.setText("100");
			// The out-of-range text makes commitEdit throw ParseException, so the spinner keeps
			// its value of 0.0; the call runs on the event dispatch thread like other Swing
			// changes.
			assertThrows(ParseException.class, textField::commitEdit);
		});
		assertEquals(0.0, spinner.getValue());
		FileData fileData = finish(window, wizard);

		assertEquals(9, fileData.getNItems());
		// Item 9 keeps the label n9 from the GML file, as a threshold of 0 keeps all nine items.
		assertEquals("n9", fileData.getLabel(MapFilesTest.index(fileData, "9")));
		assertEquals("aaaabbbbb", clusters(fileData));
	}

	@Test
	void pajekFilesKeepThePartitionsClusters() throws Exception
	{
		LanvoNix window = MapFilesTest.runCommandLine();
		FileData fileData = finish(window, createNetworkMap(window, CreateMapWizardPanel2a.PAJEK_FILE_FORMAT, file("network.net"), file("network.clu")));

		assertEquals(9, fileData.getNItems());
		assertTrue(fileData.layoutIsAvailable());
		// The .clu partition file gives three clusters of sizes 2, 3 and 4.
		assertEquals("aabbbcccc", clusters(fileData));
	}

	@Test
	void aMissingFileIsReportedAndTheWizardStaysOnTheFilesPanel() throws Exception
	{
		LanvoNix window = MapFilesTest.runCommandLine();
		// The map file is left empty and the network file does not exist.
		Wizard wizard = createNetworkMap(window, CreateMapWizardPanel2a.LANVONIX_FILE_FORMAT, "", file("missing.txt"));
		click(button(wizard, "Next"));
		JOptionPane optionPane = LanvoNixTest.waitFor(LanvoNixTest::findOptionPane);
		assertEquals("LanvoNix network file cannot be found.", optionPane.getMessage());
		// Disposing the message's window closes it without pressing a button; the wizard must stay
		// on panel 2a.
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(optionPane).dispose());
		assertTrue(wizard.getPanel(CreateMapWizardPanel2a.IDENTIFIER).isShowing());

		click(button(wizard, "Cancel"));
		assertNull(window.getFileData());
	}
}
