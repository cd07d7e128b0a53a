/*
 * Wizard step that collects bibliographic records for a term map from one of three sources, chosen
 * by tab: a field-based search sent to a web API, lists of DOIs whose records are downloaded, or
 * JSON files saved earlier. On Next, exitPanelNext reads the selected tab and API combo box,
 * builds the matching downloader, reader and writer objects and hands them to processSearchQuery,
 * processDOIFiles or processJSONFiles, which validate the input, load the documents and store the
 * outcome in the data field. That field also works as a cache: a later call with the same source
 * and the same query or file list skips downloading and parsing. On Finish, the panel also runs
 * term extraction through the panel registered as "5c", trims the term list and passes the result
 * to the wizard. All text fields share one cut/copy/paste/delete popup, and the focus and mouse
 * handlers coordinate select-all behavior with it.
 */
package com.lanvonix;

import com.lanvonix.mappreprocessor.Thesaurus;
import com.lanvonix.mappreprocessor.bibmap.COCIFileDownloader;
import com.lanvonix.mappreprocessor.bibmap.COCIFileReader;
import com.lanvonix.mappreprocessor.bibmap.COCIFileWriter;
import com.lanvonix.mappreprocessor.bibmap.CrossrefFileDownloader;
import com.lanvonix.mappreprocessor.bibmap.CrossrefFileReader;
import com.lanvonix.mappreprocessor.bibmap.CrossrefFileWriter;
import com.lanvonix.mappreprocessor.bibmap.DOIFileReader;
import com.lanvonix.mappreprocessor.bibmap.Document;
import com.lanvonix.mappreprocessor.bibmap.Documents;
import com.lanvonix.mappreprocessor.bibmap.EuropePMCFileDownloader;
import com.lanvonix.mappreprocessor.bibmap.EuropePMCFileReader;
import com.lanvonix.mappreprocessor.bibmap.EuropePMCFileWriter;
import com.lanvonix.mappreprocessor.bibmap.JSONFileAdvancedDownloader;
import com.lanvonix.mappreprocessor.bibmap.JSONFileDownloader;
import com.lanvonix.mappreprocessor.bibmap.JSONFileReader;
import com.lanvonix.mappreprocessor.bibmap.JSONFileWriter;
import com.lanvonix.mappreprocessor.bibmap.OCCFileDownloader;
import com.lanvonix.mappreprocessor.bibmap.OCCFileReader;
import com.lanvonix.mappreprocessor.bibmap.OCCFileWriter;
import com.lanvonix.mappreprocessor.bibmap.OpenAlexFileDownloader;
import com.lanvonix.mappreprocessor.bibmap.OpenAlexFileReader;
import com.lanvonix.mappreprocessor.bibmap.OpenAlexFileWriter;
import com.lanvonix.mappreprocessor.bibmap.SemanticScholarFileDownloader;
import com.lanvonix.mappreprocessor.bibmap.SemanticScholarFileReader;
import com.lanvonix.mappreprocessor.bibmap.SemanticScholarFileWriter;
import com.lanvonix.mappreprocessor.bibmap.WikidataFileDownloader;
import com.lanvonix.mappreprocessor.bibmap.WikidataFileReader;
import com.lanvonix.mappreprocessor.bibmap.WikidataFileWriter;
import com.lanvonix.ui.ComboBoxFileChooser;
import com.lanvonix.ui.ComboBoxFileChooserException;
import com.lanvonix.ui.HelpLabel;
import com.lanvonix.ui.SpringUtilities;
import com.lanvonix.wizard.WizardPanel;
import com.lanvonix.wizard.WizardPanelInputException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import org.json.JSONArray;

/**
 * The panel is its own listener for the combo boxes, text fields and popup menu items, so
 * actionPerformed, focusGained and mousePressed branch on the event source to tell these apart.
 */
public class CreateMapWizardPanel3cd extends WizardPanel implements ActionListener, FocusListener, MouseListener {
	/**
	 * Key under which the wizard knows this panel; it is passed to the WizardPanel constructor.
	 */
	public static final String IDENTIFIER = "3cd";

	/**
	 * These constants serve both as tab positions, because the constructor adds the tabs in this
	 * order, and as indices into API_OPTION_TITLE and API_OPTION_MNEMONIC. Reordering the tabs
	 * therefore means reordering these values and arrays as well.
	 */
	public static final int SEARCH_API_OPTION = 0;
	public static final int DOI_API_OPTION = 1;
	public static final int JSON_API_OPTION = 2;
	public static final String[] API_OPTION_TITLE = { "Search Query", "DOI", "JSON" };
	public static final char[] API_OPTION_MNEMONIC = { 'S', 'D', 'J' };

	/**
	 * Positions in API_LABEL and in the combo box item lists. They do not follow data source code
	 * order: OPENALEX (1) takes the label for code 11 and EUROPE_PMC (2) the label for code 10.
	 * exitPanelNext passes the code matching each label, so the two mappings must be kept in step.
	 */
	public static final int CROSSREF = 0;
	public static final int OPENALEX = 1;
	public static final int EUROPE_PMC = 2;
	public static final int SEMANTIC_SCHOLAR = 3;
	public static final int OCC = 4;
	public static final int COCI = 5;
	public static final int WIKIDATA = 6;
	// Data source codes: 9 Crossref, 10 Europe PMC, 11 OpenAlex, 12 Semantic Scholar, 13 OCC, 14 COCI, 15 Wikidata
	public static final String API_LABEL[] = {
			CreateMapWizardDataTermMap.DATA_SOURCE_LABEL[9],
			CreateMapWizardDataTermMap.DATA_SOURCE_LABEL[11],
			CreateMapWizardDataTermMap.DATA_SOURCE_LABEL[10],
			CreateMapWizardDataTermMap.DATA_SOURCE_LABEL[12],
			CreateMapWizardDataTermMap.DATA_SOURCE_LABEL[13],
			CreateMapWizardDataTermMap.DATA_SOURCE_LABEL[14],
			CreateMapWizardDataTermMap.DATA_SOURCE_LABEL[15] };

	/**
	 * Its selected index decides which of the three process methods exitPanelNext runs.
	 */
	private JTabbedPane fileTabbedPane;
	/**
	 * Lists only the first three APIs; each change reruns updateSearchControls, which enables
	 * fields and rewrites help texts for the chosen API.
	 */
	private JComboBox<String> searchAPIComboBox;
	private JLabel searchAuthorLabel;
	private JTextField searchAuthorField;
	private HelpLabel searchAuthorHelpLabel;
	private JLabel searchORCIDLabel;
	private JTextField searchORCIDField;
	private HelpLabel searchORCIDHelpLabel;
	private JLabel searchAffiliationLabel;
	private JTextField searchAffiliationField;
	private HelpLabel searchAffiliationHelpLabel;
	private JLabel searchRORIDLabel;
	private JTextField searchRORIDField;
	private HelpLabel searchRORIDHelpLabel;
	private JLabel searchJournalLabel;
	private JTextField searchJournalField;
	private HelpLabel searchJournalHelpLabel;
	private JLabel searchISSNLabel;
	private JTextField searchISSNField;
	private HelpLabel searchISSNHelpLabel;
	private JLabel searchTextLabel;
	private JTextField searchTextField;
	private HelpLabel searchTextHelpLabel;
	/**
	 * The choice matters only for Europe PMC, where it decides which record fields the text is
	 * matched in. For the other two APIs updateSearchControls disables these two buttons and
	 * forces Title.
	 */
	private JRadioButton searchTextTitleRadioButton;
	private JRadioButton searchTextTitleAndAbstractRadioButton;
	private JRadioButton searchTextFullTextRadioButton;
	private JTextField searchBeginYearField;
	private JTextField searchEndYearField;
	/**
	 * Optional target for the raw downloaded items; when its text is empty, nothing is saved.
	 */
	private ComboBoxFileChooser searchSaveJSONComboBoxFileChooser;
	private JComboBox<String> DOIAPIComboBox;
	private ComboBoxFileChooser DOIOpenDOIComboBoxFileChooser;
	private ComboBoxFileChooser DOISaveJSONComboBoxFileChooser;
	private JComboBox<String> JSONAPIComboBox;
	private ComboBoxFileChooser JSONOpenJSONComboBoxFileChooser;
	/**
	 * Text field whose next focus gain must not trigger select-all. mousePressed sets it on a
	 * right click, and cut, copy and paste set it again; focusGained clears it once it has been
	 * matched.
	 */
	private JComponent contextMenuInvoker;
	private JPopupMenu copyPasteMenu;
	private JMenuItem cutMenuItem;
	private JMenuItem copyMenuItem;
	private JMenuItem pasteMenuItem;
	private JMenuItem deleteMenuItem;

	/**
	 * Passed to every reader, to the DOI file reader and to the Thesaurus used on Finish.
	 */
	private FileSettings fileSettings;
	/**
	 * Data from the last successful load. The process methods compare it with the new request to
	 * decide whether they can skip loading, and they replace it only after a load succeeds.
	 */
	private CreateMapWizardDataTermMap data;
	/**
	 * Raw item array from the most recent download; the save step writes it to JSON even when the
	 * cache was reused. The JSON tab leaves it unchanged.
	 */
	private JSONArray itemObjects;

	/**
	 * Builds all three tab panels up front. Every search text field registers this panel as its
	 * action, focus and mouse listener, so all of them share the popup and the select-all-on-focus
	 * behavior. The search fields are laid out in SpringLayout grids, and each tab is a vertical
	 * BoxLayout.
	 */
	public CreateMapWizardPanel3cd(DirectorySettings directorySettings, FileSettings fileSettings) {
		super(IDENTIFIER, "Specify search query or select files");
		// Allows Finish on this panel; exitPanelFinish then builds the term map results without
		// visiting later panels.
		setFinishable(true);

		this.fileSettings = fileSettings;

		JLabel searchAPILabel = new JLabel("API:");
		searchAPIComboBox = new JComboBox<>(new String[] { API_LABEL[CROSSREF], API_LABEL[OPENALEX], API_LABEL[EUROPE_PMC] });
		searchAPIComboBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		searchAPIComboBox.addActionListener(this);

		searchAuthorLabel = new JLabel("Author:");
		searchAuthorField = new JTextField();
		searchAuthorField.addActionListener(this);
		searchAuthorField.addFocusListener(this);
		searchAuthorField.addMouseListener(this);
		// Starting help text only; updateSearchControls rewrites it, or hides it, for the selected
		// API.
		searchAuthorHelpLabel = new HelpLabel("Enter the first name (or initials) of an author followed by the last name of the author (e.g., 'James Smith').", false);
		searchORCIDLabel = new JLabel("ORCID:");
		searchORCIDField = new JTextField();
		searchORCIDField.addActionListener(this);
		searchORCIDField.addFocusListener(this);
		searchORCIDField.addMouseListener(this);
		searchORCIDHelpLabel = new HelpLabel("Enter the ORCID of an author (e.g., '0000-0001-2345-6789').", false);

		// Starts with the OpenAlex wording; updateSearchControls switches the text to
		// "Affiliation:" for the other APIs.
		searchAffiliationLabel = new JLabel("Institution ID:");
		searchAffiliationField = new JTextField();
		searchAffiliationField.addActionListener(this);
		searchAffiliationField.addFocusListener(this);
		searchAffiliationField.addMouseListener(this);
		searchAffiliationHelpLabel = new HelpLabel("Enter the name of an organization (e.g., 'Leiden University').", false);
		searchRORIDLabel = new JLabel("ROR ID:");
		searchRORIDField = new JTextField();
		searchRORIDField.addActionListener(this);
		searchRORIDField.addFocusListener(this);
		searchRORIDField.addMouseListener(this);
		searchRORIDHelpLabel = new HelpLabel("Enter the ROR ID of an organization (e.g., '027bh9e22').", false);

		searchJournalLabel = new JLabel("Journal:");
		searchJournalField = new JTextField();
		searchJournalField.addActionListener(this);
		searchJournalField.addFocusListener(this);
		searchJournalField.addMouseListener(this);
		searchJournalHelpLabel = new HelpLabel("Enter the name of a journal (e.g., 'Quantitative Science Studies').", false);
		searchISSNLabel = new JLabel("ISSN:");
		searchISSNField = new JTextField();
		searchISSNField.addActionListener(this);
		searchISSNField.addFocusListener(this);
		searchISSNField.addMouseListener(this);
		searchISSNHelpLabel = new HelpLabel("Enter the ISSN of a journal (e.g., '2641-3337').", false);

		searchTextLabel = new JLabel("Text:");
		searchTextField = new JTextField();
		searchTextField.addActionListener(this);
		searchTextField.addFocusListener(this);
		searchTextField.addMouseListener(this);
		// Crossref's one-word rule, which processSearchQuery enforces by rejecting text that
		// contains a space; the other APIs get their own text from updateSearchControls.
		searchTextHelpLabel = new HelpLabel("The text must consist of only one word.", false);
		// Title is the default; the three buttons are joined in a ButtonGroup below, so exactly
		// one of them stays selected.
		searchTextTitleRadioButton = new JRadioButton("Title");
		searchTextTitleRadioButton.setSelected(true);
		searchTextTitleAndAbstractRadioButton = new JRadioButton("Title and abstract");
		searchTextFullTextRadioButton = new JRadioButton("Full text");

		JLabel searchYearLabel = new JLabel("Year:");
		JLabel searchYearToLabel = new JLabel("to");
		searchBeginYearField = new JTextField();
		searchBeginYearField.addActionListener(this);
		searchBeginYearField.addFocusListener(this);
		searchBeginYearField.addMouseListener(this);
		searchEndYearField = new JTextField();
		searchEndYearField.setPreferredSize(new Dimension(searchAuthorField.getPreferredSize().width, searchAuthorField.getPreferredSize().height));
		searchEndYearField.addActionListener(this);
		searchEndYearField.addFocusListener(this);
		searchEndYearField.addMouseListener(this);

		HelpLabel searchSaveJSONFileLabel = new HelpLabel("JSON file (optional):", "If a JSON file is selected, data downloaded through the API will be saved in the JSON file.", true);
		searchSaveJSONFileLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The boolean is false here and true for the DOI and JSON open choosers, whose help texts
		// describe selecting several files.
		searchSaveJSONComboBoxFileChooser = new ComboBoxFileChooser("Select JSON File", false, directorySettings);
		searchSaveJSONComboBoxFileChooser.setAlignmentX(Component.LEFT_ALIGNMENT);
		searchSaveJSONComboBoxFileChooser.setFileFilter("json", "JSON files");

		JLabel DOIAPILabel = new JLabel("API:");
		// The DOI and JSON tabs offer all seven sources, unlike the search tab.
		DOIAPIComboBox = new JComboBox<>(new String[] { API_LABEL[CROSSREF], API_LABEL[OPENALEX], API_LABEL[EUROPE_PMC], API_LABEL[SEMANTIC_SCHOLAR], API_LABEL[OCC], API_LABEL[COCI], API_LABEL[WIKIDATA] });
		DOIAPIComboBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		DOIAPIComboBox.addActionListener(this);

		// The quoting rule in this help text is what DOIOpenDOIComboBoxFileChooser.getFiles parses
		// in processDOIFiles.
		HelpLabel DOIOpenDOIFileLabel = new HelpLabel("DOI files (required):", "Select one or more DOI files. Any text file that contains Digital Object Identifiers (DOIs) can be used as a DOI file. To select multiple DOI files, enclose each file name within double quotes and separate consecutive names using a space. Alternatively, click the Browse button and use the Control key to select multiple files.", true);
		DOIOpenDOIComboBoxFileChooser = new ComboBoxFileChooser("Select DOI Files", true, directorySettings);
		DOIOpenDOIComboBoxFileChooser.setFileFilter("csv", "Comma-separated values files");
		DOIOpenDOIComboBoxFileChooser.setFileFilter("txt", "Text files");

		HelpLabel DOISaveJSONFileLabel = new HelpLabel("JSON file (optional):", "If a JSON file is selected, data downloaded through the API will be saved in the JSON file.", true);
		DOISaveJSONComboBoxFileChooser = new ComboBoxFileChooser("Select JSON File", false, directorySettings);
		DOISaveJSONComboBoxFileChooser.setFileFilter("json", "JSON files");

		JLabel JSONAPILabel = new JLabel("API:");
		JSONAPIComboBox = new JComboBox<>(new String[] { API_LABEL[CROSSREF], API_LABEL[OPENALEX], API_LABEL[EUROPE_PMC], API_LABEL[SEMANTIC_SCHOLAR], API_LABEL[OCC], API_LABEL[COCI], API_LABEL[WIKIDATA] });
		JSONAPIComboBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		JSONAPIComboBox.addActionListener(this);

		HelpLabel JSONOpenJSONFileLabel = new HelpLabel("JSON files:", "Select one or more JSON files. To select multiple files, enclose each file name within double quotes and separate consecutive names using a space. Alternatively, click the Browse button and use the Control key to select multiple files.", true);
		JSONOpenJSONComboBoxFileChooser = new ComboBoxFileChooser("Select JSON Files", true, directorySettings);
		JSONOpenJSONComboBoxFileChooser.setFileFilter("json", "JSON files");

		// All four items report to actionPerformed, which finds the target field through the
		// popup's invoker.
		cutMenuItem = new JMenuItem("Cut");
		cutMenuItem.addActionListener(this);
		copyMenuItem = new JMenuItem("Copy");
		copyMenuItem.addActionListener(this);
		pasteMenuItem = new JMenuItem("Paste");
		pasteMenuItem.addActionListener(this);
		deleteMenuItem = new JMenuItem("Delete");
		deleteMenuItem.addActionListener(this);

		copyPasteMenu = new JPopupMenu();
		copyPasteMenu.add(cutMenuItem);
		copyPasteMenu.add(copyMenuItem);
		copyPasteMenu.add(pasteMenuItem);
		copyPasteMenu.add(deleteMenuItem);

		// The grid has two label columns: maxLabelWidth1 covers the left labels (Author,
		// Institution ID, Journal, Text) and maxLabelWidth2 the right ones (ORCID, ROR ID, ISSN,
		// Year). Each starts at 10 px as a floor and grows to the widest label in its column, so
		// the fields after the labels line up.
		int maxLabelWidth1 = 10;
		int maxLabelWidth2 = 10;

		if (searchAuthorLabel.getPreferredSize().width > maxLabelWidth1) {
			maxLabelWidth1 = searchAuthorLabel.getPreferredSize().width;
		}

		if (searchORCIDLabel.getPreferredSize().width > maxLabelWidth2) {
			maxLabelWidth2 = searchORCIDLabel.getPreferredSize().width;
		}

		if (searchAffiliationLabel.getPreferredSize().width > maxLabelWidth1) {
			maxLabelWidth1 = searchAffiliationLabel.getPreferredSize().width;
		}

		if (searchRORIDLabel.getPreferredSize().width > maxLabelWidth2) {
			maxLabelWidth2 = searchRORIDLabel.getPreferredSize().width;
		}

		if (searchJournalLabel.getPreferredSize().width > maxLabelWidth1) {
			maxLabelWidth1 = searchJournalLabel.getPreferredSize().width;
		}

		if (searchISSNLabel.getPreferredSize().width > maxLabelWidth2) {
			maxLabelWidth2 = searchISSNLabel.getPreferredSize().width;
		}

		if (searchTextLabel.getPreferredSize().width > maxLabelWidth1) {
			maxLabelWidth1 = searchTextLabel.getPreferredSize().width;
		}

		if (searchYearLabel.getPreferredSize().width > maxLabelWidth2) {
			maxLabelWidth2 = searchYearLabel.getPreferredSize().width;
		}

		// Every label takes its column's maximum width and the author label's height. Fixing the
		// preferred size also keeps the layout from shifting when updateSearchControls later
		// changes label texts such as "Venue ID:".
		searchAuthorLabel.setPreferredSize(new Dimension(maxLabelWidth1, searchAuthorLabel.getPreferredSize().height));
		searchORCIDLabel.setPreferredSize(new Dimension(maxLabelWidth2, searchAuthorLabel.getPreferredSize().height));
		searchAffiliationLabel.setPreferredSize(new Dimension(maxLabelWidth1, searchAuthorLabel.getPreferredSize().height));
		searchRORIDLabel.setPreferredSize(new Dimension(maxLabelWidth2, searchAuthorLabel.getPreferredSize().height));
		searchJournalLabel.setPreferredSize(new Dimension(maxLabelWidth1, searchAuthorLabel.getPreferredSize().height));
		searchISSNLabel.setPreferredSize(new Dimension(maxLabelWidth2, searchAuthorLabel.getPreferredSize().height));
		searchTextLabel.setPreferredSize(new Dimension(maxLabelWidth1, searchAuthorLabel.getPreferredSize().height));
		searchYearLabel.setPreferredSize(new Dimension(maxLabelWidth2, searchAuthorLabel.getPreferredSize().height));

		// Preferred field widths: 220 px for the left column, 100 px for the short identifier
		// fields on the right, and 40 px for each four-digit year field.
		int PreferredFieldWidth1 = 220;
		int PreferredFieldWidth2 = 100;
		int PreferredFieldWidth3 = 40;

		searchAuthorField.setPreferredSize(new Dimension(PreferredFieldWidth1, searchAuthorField.getPreferredSize().height));
		searchORCIDField.setPreferredSize(new Dimension(PreferredFieldWidth2, searchAuthorField.getPreferredSize().height));
		searchAffiliationField.setPreferredSize(new Dimension(PreferredFieldWidth1, searchAuthorField.getPreferredSize().height));
		searchRORIDField.setPreferredSize(new Dimension(PreferredFieldWidth2, searchAuthorField.getPreferredSize().height));
		searchJournalField.setPreferredSize(new Dimension(PreferredFieldWidth1, searchAuthorField.getPreferredSize().height));
		searchISSNField.setPreferredSize(new Dimension(PreferredFieldWidth2, searchAuthorField.getPreferredSize().height));
		searchTextField.setPreferredSize(new Dimension(PreferredFieldWidth1, searchAuthorField.getPreferredSize().height));
		searchBeginYearField.setPreferredSize(new Dimension(PreferredFieldWidth3, searchAuthorField.getPreferredSize().height));
		searchEndYearField.setPreferredSize(new Dimension(PreferredFieldWidth3, searchAuthorField.getPreferredSize().height));

		// One row of five cells: begin year, 6 px gap, "to", 6 px gap, end year; this panel then
		// occupies a single field cell in the main grid.
		JPanel searchYearFieldsPanel = new JPanel();
		searchYearFieldsPanel.setLayout(new SpringLayout());
		searchYearFieldsPanel.setOpaque(false);
		searchYearFieldsPanel.add(searchBeginYearField);
		searchYearFieldsPanel.add(Box.createHorizontalStrut(6));
		searchYearFieldsPanel.add(searchYearToLabel);
		searchYearFieldsPanel.add(Box.createHorizontalStrut(6));
		searchYearFieldsPanel.add(searchEndYearField);
		SpringUtilities.makeCompactGrid(searchYearFieldsPanel, 1, 5, 0, 0, 0, 0);

		// Grouping makes the three text scope buttons mutually exclusive.
		ButtonGroup group = new ButtonGroup();
		group.add(searchTextTitleRadioButton);
		group.add(searchTextTitleAndAbstractRadioButton);
		group.add(searchTextFullTextRadioButton);

		JPanel searchTextRadioButtonsPanel = new JPanel();
		searchTextRadioButtonsPanel.setLayout(new SpringLayout());
		searchTextRadioButtonsPanel.setOpaque(false);
		searchTextRadioButtonsPanel.add(searchTextTitleRadioButton);
		searchTextRadioButtonsPanel.add(Box.createHorizontalStrut(3));
		searchTextRadioButtonsPanel.add(searchTextTitleAndAbstractRadioButton);
		searchTextRadioButtonsPanel.add(Box.createHorizontalStrut(3));
		searchTextRadioButtonsPanel.add(searchTextFullTextRadioButton);
		SpringUtilities.makeCompactGrid(searchTextRadioButtonsPanel, 1, 5, 0, 0, 0, 0);

		// Filled row by row into an 8 x 11 grid of 88 cells. Content rows alternate with spacer
		// rows, whose third cell is a 6 px vertical strut. A content row holds label, gap, field,
		// gap, help, a 24 px gap between the two column groups, then label, gap, field, gap, help.
		// Any added or removed component must keep every row at exactly 11 cells, or
		// makeCompactGrid shifts all later cells.
		JPanel searchFieldsPanel = new JPanel();
		searchFieldsPanel.setLayout(new SpringLayout());
		searchFieldsPanel.setOpaque(false);
		searchFieldsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		searchFieldsPanel.add(searchAuthorLabel);
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(searchAuthorField);
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(searchAuthorHelpLabel);
		searchFieldsPanel.add(Box.createHorizontalStrut(24));
		searchFieldsPanel.add(searchORCIDLabel);
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(searchORCIDField);
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(searchORCIDHelpLabel);
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		// Spacer row: the vertical strut sets the 6 px gap between content rows, and the
		// horizontal struts fill the remaining ten cells.
		searchFieldsPanel.add(Box.createVerticalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(searchAffiliationLabel);
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(searchAffiliationField);
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(searchAffiliationHelpLabel);
		searchFieldsPanel.add(Box.createHorizontalStrut(24));
		searchFieldsPanel.add(searchRORIDLabel);
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(searchRORIDField);
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(searchRORIDHelpLabel);
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createVerticalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(searchJournalLabel);
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(searchJournalField);
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(searchJournalHelpLabel);
		searchFieldsPanel.add(Box.createHorizontalStrut(24));
		searchFieldsPanel.add(searchISSNLabel);
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(searchISSNField);
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(searchISSNHelpLabel);
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createVerticalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		// Text row: the right group holds the year panel in the field position, followed by two
		// struts where a help label would go.
		searchFieldsPanel.add(searchTextLabel);
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(searchTextField);
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(searchTextHelpLabel);
		searchFieldsPanel.add(Box.createHorizontalStrut(24));
		searchFieldsPanel.add(searchYearLabel);
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(searchYearFieldsPanel);
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		// Last row places the radio buttons in the third column, directly under the text field,
		// and pads the other ten cells.
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(searchTextRadioButtonsPanel);
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(24));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		// The row and column counts must match the 88 components added above.
		SpringUtilities.makeCompactGrid(searchFieldsPanel, 8, 11, 0, 0, 0, 0);

		// Vertical stack: API chooser, search grid, then the optional JSON save chooser.
		JPanel searchPanel = new JPanel();
		searchPanel.setLayout(new BoxLayout(searchPanel, BoxLayout.Y_AXIS));
		searchPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		searchPanel.add(searchAPILabel);
		searchPanel.add(Box.createVerticalStrut(3));
		searchPanel.add(searchAPIComboBox);
		searchPanel.add(Box.createVerticalStrut(15));
		searchPanel.add(searchFieldsPanel);
		searchPanel.add(Box.createVerticalStrut(12));
		searchPanel.add(searchSaveJSONFileLabel);
		searchPanel.add(Box.createVerticalStrut(3));
		searchPanel.add(searchSaveJSONComboBoxFileChooser);
		// Empty filler that takes the leftover height in the BoxLayout, so the controls above stay
		// at the top; the DOI and JSON panels end the same way.
		searchPanel.add(new JPanel(new BorderLayout()));

		JPanel DOIPanel = new JPanel();
		DOIPanel.setLayout(new BoxLayout(DOIPanel, BoxLayout.Y_AXIS));
		DOIPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		DOIPanel.add(DOIAPILabel);
		DOIPanel.add(Box.createVerticalStrut(3));
		DOIPanel.add(DOIAPIComboBox);
		DOIPanel.add(Box.createVerticalStrut(15));
		DOIPanel.add(DOIOpenDOIFileLabel);
		DOIPanel.add(Box.createVerticalStrut(3));
		DOIPanel.add(DOIOpenDOIComboBoxFileChooser);
		DOIPanel.add(Box.createVerticalStrut(12));
		DOIPanel.add(DOISaveJSONFileLabel);
		DOIPanel.add(Box.createVerticalStrut(3));
		DOIPanel.add(DOISaveJSONComboBoxFileChooser);
		DOIPanel.add(new JPanel(new BorderLayout()));

		JPanel JSONPanel = new JPanel();
		JSONPanel.setLayout(new BoxLayout(JSONPanel, BoxLayout.Y_AXIS));
		JSONPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		JSONPanel.add(JSONAPILabel);
		JSONPanel.add(Box.createVerticalStrut(3));
		JSONPanel.add(JSONAPIComboBox);
		JSONPanel.add(Box.createVerticalStrut(15));
		JSONPanel.add(JSONOpenJSONFileLabel);
		JSONPanel.add(Box.createVerticalStrut(3));
		JSONPanel.add(JSONOpenJSONComboBoxFileChooser);
		JSONPanel.add(new JPanel(new BorderLayout()));

		// Sets the enabled state and help texts for the default first item, Crossref. The widget
		// changes themselves run later on the event thread through invokeLater.
		updateSearchControls(SEARCH_API_OPTION);

		fileTabbedPane = new JTabbedPane();
		fileTabbedPane.add(API_OPTION_TITLE[SEARCH_API_OPTION], searchPanel);
		fileTabbedPane.add(API_OPTION_TITLE[DOI_API_OPTION], DOIPanel);
		fileTabbedPane.add(API_OPTION_TITLE[JSON_API_OPTION], JSONPanel);
		// Tab indices equal the option constants because the tabs were added in that order just
		// above.
		fileTabbedPane.setMnemonicAt(SEARCH_API_OPTION, API_OPTION_MNEMONIC[SEARCH_API_OPTION]);
		fileTabbedPane.setMnemonicAt(DOI_API_OPTION, API_OPTION_MNEMONIC[DOI_API_OPTION]);
		fileTabbedPane.setMnemonicAt(JSON_API_OPTION, API_OPTION_MNEMONIC[JSON_API_OPTION]);

		this.setLayout(new BorderLayout());
		this.add(fileTabbedPane, BorderLayout.CENTER);
	}

	@Override
	public Object getNextPanelIdentifier() {
		// Identifier of the panel the wizard shows after Next from here.
		return "4c";
	}

	@Override
	public void enterPanelNext() {
	}

	@Override
	public void exitPanelNext() throws Throwable {
		// A fresh data object is created on every call, and the process method writes the data
		// source code into it. It replaces the cached field only when data is actually loaded; on
		// a cache hit it is discarded. Exceptions are not caught here, so they reach the caller
		// and leave the cache unchanged.
		CreateMapWizardDataTermMap data = new CreateMapWizardDataTermMap();

		// Dispatch first on the tab, then on the selected label, so each label is tied to its
		// source code (9 to 15, see the codes listed with API_LABEL) and to that source's reader,
		// writer and downloader.
		if (fileTabbedPane.getSelectedIndex() == SEARCH_API_OPTION) {
			if (searchAPIComboBox.getSelectedItem().equals(API_LABEL[CROSSREF])) {
				processSearchQuery(data, 9, new CrossrefFileDownloader(), new CrossrefFileReader(fileSettings, true), new CrossrefFileWriter());
			} else if (searchAPIComboBox.getSelectedItem().equals(API_LABEL[OPENALEX])) {
				processSearchQuery(data, 11, new OpenAlexFileDownloader(), new OpenAlexFileReader(fileSettings, true), new OpenAlexFileWriter());
			} else if (searchAPIComboBox.getSelectedItem().equals(API_LABEL[EUROPE_PMC])) {
				processSearchQuery(data, 10, new EuropePMCFileDownloader(), new EuropePMCFileReader(fileSettings, true), new EuropePMCFileWriter());
			}
		} else if (fileTabbedPane.getSelectedIndex() == DOI_API_OPTION) {
			// For code 9, processDOIFiles casts the downloader to CrossrefFileDownloader, and it
			// batches codes 13 to 15 differently. The code and the downloader passed in each
			// branch must therefore belong to the same source.
			if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[CROSSREF])) {
				processDOIFiles(data, 9, new CrossrefFileDownloader(), new CrossrefFileReader(fileSettings, true), new CrossrefFileWriter());
			} else if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[OPENALEX])) {
				processDOIFiles(data, 11, new OpenAlexFileDownloader(), new OpenAlexFileReader(fileSettings, true), new OpenAlexFileWriter());
			} else if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[EUROPE_PMC])) {
				processDOIFiles(data, 10, new EuropePMCFileDownloader(), new EuropePMCFileReader(fileSettings, true), new EuropePMCFileWriter());
			} else if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[SEMANTIC_SCHOLAR])) {
				processDOIFiles(data, 12, new SemanticScholarFileDownloader(), new SemanticScholarFileReader(fileSettings, true), new SemanticScholarFileWriter());
			} else if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[OCC])) {
				processDOIFiles(data, 13, new OCCFileDownloader(), new OCCFileReader(fileSettings, true), new OCCFileWriter());
			} else if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[COCI])) {
				processDOIFiles(data, 14, new COCIFileDownloader(), new COCIFileReader(fileSettings, true), new COCIFileWriter());
			} else if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[WIKIDATA])) {
				processDOIFiles(data, 15, new WikidataFileDownloader(), new WikidataFileReader(fileSettings, true), new WikidataFileWriter());
			}
		} else if (fileTabbedPane.getSelectedIndex() == JSON_API_OPTION) {
			// Files are read locally, so this tab needs only a reader; nothing is downloaded or
			// written.
			if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[CROSSREF])) {
				processJSONFiles(data, 9, new CrossrefFileReader(fileSettings, true));
			} else if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[OPENALEX])) {
				processJSONFiles(data, 11, new OpenAlexFileReader(fileSettings, true));
			} else if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[EUROPE_PMC])) {
				processJSONFiles(data, 10, new EuropePMCFileReader(fileSettings, true));
			} else if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[SEMANTIC_SCHOLAR])) {
				processJSONFiles(data, 12, new SemanticScholarFileReader(fileSettings, true));
			} else if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[OCC])) {
				processJSONFiles(data, 13, new OCCFileReader(fileSettings, true));
			} else if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[COCI])) {
				processJSONFiles(data, 14, new COCIFileReader(fileSettings, true));
			} else if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[WIKIDATA])) {
				processJSONFiles(data, 15, new WikidataFileReader(fileSettings, true));
			}
		}
	}

	@Override
	public void exitPanelFinish() throws Throwable {
		// Performs the same loading as Next, so that this.data holds the documents for the current
		// input before term extraction.
		exitPanelNext();

		CreateMapWizardPanel5c panel5c = (CreateMapWizardPanel5c) getWizard().getPanel("5c");
		// Panel 5c does the term extraction. It receives a clone of this panel's data together
		// with the deselected documents, text fields and two ignore flags stored on that same
		// data.
		panel5c.extractTerms(getData().clone(), this.data.getDeselectedDocuments(), this.data.getTextFields(), this.data.getIgnoreStructuredAbstractLabels(), this.data.getIgnoreCopyrightStatements());
		// From here on, the local data shadows the field and refers to the clone of panel 5c's
		// data, not to this panel's cache.
		CreateMapWizardDataTermMap data = panel5c.getData().clone();

		// The thesaurus is applied before any counting, so the frequencies used below reflect its
		// merges or removals.
		data.getTermMapPreprocessor().applyThesaurus(new Thesaurus(fileSettings));

		if (data.getIgnoreStructuredAbstractLabels()) {
			CreateMapWizardDataTermMap.removeStructuredAbstractLabels(data.getTermMapPreprocessor());
		}

		// The threshold step below reads the third-largest frequency, so at least three terms must
		// exist first.
		if (data.getTermMapPreprocessor().getNNPs() < 3) {
			throw new WizardPanelInputException("Insufficient number of terms. There must be at least three terms.");
		}

		getWizard().setBusyDescription("Calculating relevance scores...");

		int[] sortedTotalNOccurrences = data.getTermMapPreprocessor().getNPTotalOccurrenceFrequencies(true);
		Arrays.sort(sortedTotalNOccurrences);
		// Lowers the configured threshold to the third-largest total frequency when needed.
		// Example: sorted frequencies 1, 2, 4, 6, 9 give index 2, value 4; with a setting of 5 the
		// threshold becomes 4, and three terms (4, 6, 9) are at or above it.
		int minTotalNOccurrences = Math.min(data.getMinTotalNOccurrences(), sortedTotalNOccurrences[sortedTotalNOccurrences.length - 3]);
		data.setMinTotalNOccurrences(minTotalNOccurrences);
		data.getTermMapPreprocessor().removeInfrequentNPs(minTotalNOccurrences, true);

		// Keeps 60 percent of the remaining terms, rounded, with a floor of three. Example: 10
		// terms give (int) 6.5 = 6; 4 terms give (int) 2.9 = 2, raised to 3.
		int nTerms = Math.max((int) (0.6 * data.getTermMapPreprocessor().getNNPs() + 0.5), 3);
		data.setNTerms(nTerms);
		// The first argument is the count beyond nTerms: with 10 terms left and nTerms 6 it passes
		// 4.
		data.getTermMapPreprocessor().removeIrrelevantNPs(data.getTermMapPreprocessor().getNNPs() - nTerms, 2, true);

		// Clears the busy text before the results are handed to the wizard.
		getWizard().setBusyDescription(null);
		getWizard().setResults(data);
	}

	@Override
	public void exitPanelCancel() {
	}

	@Override
	public void resetPanel() {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();

		if (source == searchAPIComboBox) {
			updateSearchControls(SEARCH_API_OPTION);
		} else if (source == DOIAPIComboBox) {
			updateSearchControls(DOI_API_OPTION);
		} else if (source == JSONAPIComboBox) {
			updateSearchControls(JSON_API_OPTION);
		} else if (source == cutMenuItem) {
			JTextField textField = (JTextField) copyPasteMenu.getInvoker();
			textField.cut();
			// Marks the field so the focusGained that follows when focus returns from the popup
			// keeps the current selection instead of selecting all text.
			contextMenuInvoker = textField;
		} else if (source == copyMenuItem) {
			JTextField textField = (JTextField) copyPasteMenu.getInvoker();
			textField.copy();
			contextMenuInvoker = textField;
		} else if (source == pasteMenuItem) {
			JTextField textField = (JTextField) copyPasteMenu.getInvoker();
			textField.paste();
			// Returns focus to the field after pasting; contextMenuInvoker, set just below, stops
			// the resulting focus gain from selecting everything.
			textField.requestFocusInWindow();
			contextMenuInvoker = textField;
		} else if (source == deleteMenuItem) {
			// Removes the selection without touching the clipboard. Example: "abcdef" with
			// selection 2 to 4 becomes "abef", with the caret at 2.
			JTextField textField = (JTextField) copyPasteMenu.getInvoker();
			int selectionStart = textField.getSelectionStart();
			int selectionEnd = textField.getSelectionEnd();
			textField.setText(textField.getText().substring(0, selectionStart) + textField.getText().substring(selectionEnd));
			textField.setSelectionStart(selectionStart);
			textField.setSelectionEnd(selectionStart);
			textField.requestFocusInWindow();
		}
	}

	@Override
	public void focusGained(FocusEvent e) {
		Object source = e.getSource();

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (source != contextMenuInvoker) {
					((JTextField) source).selectAll();
				} else {
					contextMenuInvoker = null;
				}
			}
		});
	}

	@Override
	public void focusLost(FocusEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// The test is for equality, so it applies only to a plain right-button press; a right
		// press with Shift or Control held falls to the else branch and just hides the popup.
		if (e.getModifiers() == InputEvent.BUTTON3_MASK) {
			JTextField textField = (JTextField) e.getComponent();
			contextMenuInvoker = textField;

			// The deferred select-all in focusGained is suppressed for this field because
			// contextMenuInvoker was just set. An unfocused field is therefore selected here, so
			// the menu operates on its whole text.
			if (!textField.hasFocus()) {
				textField.selectAll();
			}

			textField.requestFocusInWindow();

			int selectionStart = textField.getSelectionStart();
			int selectionEnd = textField.getSelectionEnd();

			// Cut, copy and delete need a non-empty selection; otherwise they are disabled.
			if (selectionStart != selectionEnd) {
				copyMenuItem.setEnabled(true);
				cutMenuItem.setEnabled(true);
				deleteMenuItem.setEnabled(true);
			} else {
				copyMenuItem.setEnabled(false);
				cutMenuItem.setEnabled(false);
				deleteMenuItem.setEnabled(false);
			}

			Transferable clipboardContents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);

			// Paste is offered only when the system clipboard holds something readable as a
			// string.
			if (clipboardContents != null && clipboardContents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				pasteMenuItem.setEnabled(true);
			} else {
				pasteMenuItem.setEnabled(false);
			}

			copyPasteMenu.show(textField, e.getX(), e.getY());
			// actionPerformed casts getInvoker() to JTextField, so the invoker must be the clicked
			// field.
			copyPasteMenu.setInvoker(textField);
		} else {
			// Any other press closes a popup that is still open.
			copyPasteMenu.setVisible(false);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	public CreateMapWizardDataTermMap getData() {
		// Null until a process method has completed a load; exitPanelFinish clones it for panel
		// 5c.
		return data;
	}

	// Auxiliary methods

	private void updateSearchControls(int APIOption) {
		// Only the search tab has per-API controls; the DOI and JSON options fall through without
		// changes. The API flags are read now and captured as finals, and the widget updates run
		// later on the event thread.
		if (APIOption == SEARCH_API_OPTION) {
			final boolean Crossref = searchAPIComboBox.getSelectedItem().equals(API_LABEL[CROSSREF]);
			final boolean OpenAlex = searchAPIComboBox.getSelectedItem().equals(API_LABEL[OPENALEX]);
			final boolean EuropePMC = searchAPIComboBox.getSelectedItem().equals(API_LABEL[EUROPE_PMC]);

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Author and affiliation are enabled only for OpenAlex and Europe PMC, which
					// matches processSearchQuery: its Crossref branch does not use those two
					// fields.
					searchAuthorLabel.setEnabled(OpenAlex | EuropePMC);
					searchAuthorLabel.setText(OpenAlex ? "Author ID:" : "Author:");
					searchAuthorField.setEnabled(OpenAlex | EuropePMC);

					// Crossref gets no author help text; the help label is hidden below instead.
					if (OpenAlex) {
						searchAuthorHelpLabel.setHelpText("Enter the OpenAlex ID of an author (e.g., 'A123456789').", false);
					} else if (EuropePMC) {
						searchAuthorHelpLabel.setHelpText("Enter the last name of an author followed by a space and the initials of the author (e.g., 'Smith AB'). Author names can be combined using the OR operator (e.g., 'Brown J OR Smith AB').", true);
					}

					searchAuthorHelpLabel.setVisible(OpenAlex | EuropePMC);

					if (Crossref || OpenAlex) {
						searchORCIDHelpLabel.setHelpText("Enter the ORCID of an author (e.g., '0000-0001-2345-6789').", false);
					} else if (EuropePMC) {
						searchORCIDHelpLabel.setHelpText("Enter the ORCID of an author (e.g., '0000-0001-2345-6789'). ORCIDs can be combined using the OR operator (e.g., '0000-0001-2345-6789 OR 0000-0002-3456-7890').", true);
					}

					searchAffiliationLabel.setEnabled(OpenAlex | EuropePMC);
					// OpenAlex expects an institution identifier here, which processSearchQuery
					// sends as institutions.id, while Europe PMC takes organization names.
					searchAffiliationLabel.setText(OpenAlex ? "Institution ID:" : "Affiliation:");
					searchAffiliationField.setEnabled(OpenAlex | EuropePMC);

					if (OpenAlex) {
						searchAffiliationHelpLabel.setHelpText("Enter the OpenAlex ID of an institution (e.g., 'I121797337').", false);
					} else if (EuropePMC) {
						searchAffiliationHelpLabel.setHelpText("Enter the name of an organization (e.g., 'Leiden University'). Organization names can be combined using the OR operator (e.g., 'Leiden University OR Utrecht University').", true);
					}

					searchAffiliationHelpLabel.setVisible(OpenAlex | EuropePMC);

					// ROR IDs are used only by the Crossref and OpenAlex query branches, so the
					// field is disabled for Europe PMC.
					searchRORIDLabel.setEnabled(Crossref || OpenAlex);
					searchRORIDField.setEnabled(Crossref || OpenAlex);

					if (Crossref || OpenAlex) {
						searchRORIDHelpLabel.setHelpText("Enter the ROR ID of an organization (e.g., '027bh9e22').", false);
					}

					searchRORIDHelpLabel.setVisible(Crossref || OpenAlex);

					// For OpenAlex the journal field carries a venue identifier, which is sent as
					// host_venue.id.
					searchJournalLabel.setText(OpenAlex ? "Venue ID:" : "Journal:");

					if (Crossref) {
						searchJournalHelpLabel.setHelpText("Enter the name of a journal (e.g., 'Quantitative Science Studies'). The journal name is case sensitive.", true);
					} else if (OpenAlex) {
						searchJournalHelpLabel.setHelpText("Enter the OpenAlex ID of a venue (e.g., 'V148561398').", false);
					} else if (EuropePMC) {
						searchJournalHelpLabel.setHelpText("Enter the name of a journal (e.g., 'Quantitative Science Studies'). Journal names can be combined using the OR operator (e.g., 'Quantitative Science Studies OR Scientometrics').", true);
					}

					if (Crossref || OpenAlex) {
						searchISSNHelpLabel.setHelpText("Enter the ISSN of a journal (e.g., '2641-3337').", false);
					} else if (EuropePMC) {
						searchISSNHelpLabel.setHelpText("Enter the ISSN of a journal (e.g., '2641-3337'). ISSNs can be combined using the OR operator (e.g., '2641-3337 OR 0138-9130').", true);
					}

					if (Crossref) {
						searchTextHelpLabel.setHelpText("Enter a search term. The search term must consist of only one word (e.g., 'malaria').", true);
					} else if (OpenAlex) {
						searchTextHelpLabel.setHelpText("Enter a search term (e.g., 'malaria' or 'diabetes mellitus').", false);
					} else if (EuropePMC) {
						searchTextHelpLabel.setHelpText("Enter a search term (e.g., 'malaria' or 'diabetes mellitus'). Search terms can be combined using the OR operator (e.g., 'type 2 diabetes OR diabetes mellitus type 2').", true);
					}

					// Only the Europe PMC branch in processSearchQuery looks at these buttons.
					searchTextTitleAndAbstractRadioButton.setEnabled(EuropePMC);
					searchTextFullTextRadioButton.setEnabled(EuropePMC);

					// When switching to Crossref or OpenAlex with a wider scope selected, the
					// choice falls back to Title, so the selection never rests on a disabled
					// button.
					if ((Crossref || OpenAlex) && (searchTextTitleAndAbstractRadioButton.isSelected() || searchTextFullTextRadioButton.isSelected())) {
						searchTextTitleRadioButton.setSelected(true);
					}
				}
			});
		}
	}

	/**
	 * Validates the search fields, turns them into a parameter map for the chosen API, and
	 * downloads and parses matching records unless the cached data already holds the same source
	 * and query. Malformed input, an empty query, too many or no matches and empty parsed data
	 * raise IOException; parsed data lacking both title and abstract raises
	 * WizardPanelInputException. It ends by writing the raw items to the optional JSON file.
	 */
	private void processSearchQuery(CreateMapWizardDataTermMap data, int dataSource, final JSONFileAdvancedDownloader downloader, JSONFileReader reader, JSONFileWriter writer) throws IOException, InterruptedException, WizardPanelInputException {
		data.setDataSource(dataSource);

		String authorString = searchAuthorField.getText().trim();
		String authorIDString = searchORCIDField.getText().trim();
		String affiliationString = searchAffiliationField.getText().trim();
		String affiliationIDString = searchRORIDField.getText().trim();
		String journalString = searchJournalField.getText().trim();
		String journalIDString = searchISSNField.getText().trim();
		String textString = searchTextField.getText().trim();
		String beginYearString = searchBeginYearField.getText().trim();
		String endYearString = searchEndYearField.getText().trim();

		// Only Europe PMC accepts several ORCIDs or ISSNs combined with OR
		if (!authorIDString.isEmpty()) {
			// An ORCID here is four hyphen-separated groups of four digits, where the last group
			// may instead be three digits followed by X. Europe PMC also allows a list joined by
			// uppercase OR with whitespace around each OR.
			if (dataSource != 10 && !authorIDString.matches("^\\d{4}-\\d{4}-\\d{4}-(\\d{3}X|\\d{4})$")) {
				throw new IOException("ORCID is not valid.");
			} else if (dataSource == 10 && !authorIDString.matches("^(\\d{4}-\\d{4}-\\d{4}-(\\d{3}X|\\d{4}))(\\s+[O][R]\\s+\\d{4}-\\d{4}-\\d{4}-(\\d{3}X|\\d{4}))*$")) {
				throw new IOException("ORCID is not valid.");
			}
		}

		// A ROR ID must be exactly nine lowercase letters or digits, as in the help text example.
		if (!affiliationIDString.isEmpty() && !affiliationIDString.matches("^[a-z0-9]{9}$")) {
			throw new IOException("ROR ID is not valid.");
		}

		if (!journalIDString.isEmpty()) {
			// An ISSN is four digits, a hyphen, three digits and a check character that is a digit
			// or x/X; Europe PMC again allows an OR-joined list.
			if (dataSource != 10 && !journalIDString.matches("^\\d{4}-\\d{3}[0-9xX]$")) {
				throw new IOException("ISSN is not valid.");
			} else if (dataSource == 10 && !journalIDString.matches("^(\\d{4}-\\d{3}[0-9xX])(\\s+OR\\s+\\d{4}-\\d{3}[0-9xX])*$")) {
				throw new IOException("ISSN is not valid.");
			}
		}

		// Years must be exactly four digits, which is also what makes the string comparison below
		// correct.
		if (!beginYearString.isEmpty() && !beginYearString.matches("^[0-9][0-9][0-9][0-9]$")) {
			throw new IOException("Begin year is not valid.");
		}

		if (!endYearString.isEmpty() && !endYearString.matches("^[0-9][0-9][0-9][0-9]$")) {
			throw new IOException("End year is not valid.");
		}

		// Comparing the strings works because both are four-digit strings, so lexicographic order
		// equals numeric order; equal years are accepted.
		if (!beginYearString.isEmpty() && !endYearString.isEmpty() && beginYearString.compareTo(endYearString) > 0) {
			throw new IOException("Begin year cannot be greater than end year.");
		}

		// A TreeMap keeps the keys sorted, so toString gives the same text for the same
		// parameters. That text is stored with setSearchQuery and compared through sameSearchQuery
		// for the cache.
		Map<String, Object> searchQuery = new TreeMap<>();

		// Crossref: a single word goes into query.bibliographic, and the other criteria are joined
		// with commas into one filter value. Author and affiliation names are not used.
		if (dataSource == 9) {
			if (!textString.isEmpty()) {
				if (textString.contains(" ")) {
					throw new IOException("Text must consist of only one word.");
				} else {
					// Cleans the word with a pattern matching runs of characters that are not
					// ASCII letters, digits or whitespace, with an empty replacement; the title
					// filter after the download applies the same cleaning.
					PatternMatcher m = new PatternMatcher("[^A-Za-z0-9\\s]+", "");
					String cleanedTextString = m.replace(textString);

					searchQuery.put("query.bibliographic", cleanedTextString);
				}
			}

			String queryString = "";

			if (!authorIDString.isEmpty()) {
				// Each part adds a comma only when something is already in the string, so the
				// parts are separated by commas with none at either end.
				queryString += (!queryString.isEmpty() ? "," : "") + "orcid:" + authorIDString;
			}

			if (!affiliationIDString.isEmpty()) {
				queryString += (!queryString.isEmpty() ? "," : "") + "ror-id:" + affiliationIDString;
			}

			if (!journalString.isEmpty()) {
				queryString += (!queryString.isEmpty() ? "," : "") + "container-title:" + journalString;
			}

			if (!journalIDString.isEmpty()) {
				queryString += (!queryString.isEmpty() ? "," : "") + "issn:" + journalIDString;
			}

			if (!beginYearString.isEmpty()) {
				// The begin year becomes from-pub-date at the first day of that year, and the end
				// year becomes until-pub-date at its last day, so both years are included in full.
				queryString += (!queryString.isEmpty() ? "," : "") + "from-pub-date:" + beginYearString + "-01-01";
			}

			if (!endYearString.isEmpty()) {
				queryString += (!queryString.isEmpty() ? "," : "") + "until-pub-date:" + endYearString + "-12-31";
			}

			if (!queryString.isEmpty()) {
				searchQuery.put("filter", queryString);
			}
		} else if (dataSource == 11) {
			String queryString = "";

			if (!authorString.isEmpty()) {
				queryString += (!queryString.isEmpty() ? "," : "") + "author.id:" + authorString;
			}

			if (!authorIDString.isEmpty()) {
				// ORCID and ROR values are sent as full identifier URLs, formed by putting each
				// resolver's address in front of the entered value.
				queryString += (!queryString.isEmpty() ? "," : "") + "author.orcid:https://orcid.org/" + authorIDString;
			}

			if (!affiliationString.isEmpty()) {
				queryString += (!queryString.isEmpty() ? "," : "") + "institutions.id:" + affiliationString;
			}

			if (!affiliationIDString.isEmpty()) {
				queryString += (!queryString.isEmpty() ? "," : "") + "institutions.ror:https://ror.org/" + affiliationIDString;
			}

			if (!journalString.isEmpty()) {
				queryString += (!queryString.isEmpty() ? "," : "") + "host_venue.id:" + journalString;
			}

			if (!journalIDString.isEmpty()) {
				queryString += (!queryString.isEmpty() ? "," : "") + "host_venue.issn:" + journalIDString;
			}

			if (!textString.isEmpty()) {
				queryString += (!queryString.isEmpty() ? "," : "") + "title.search:" + textString;
			}

			if (!beginYearString.isEmpty()) {
				int beginYear = Integer.parseInt(beginYearString);
				// The bounds are widened by one so both years are included. Example: begin year
				// 2000 gives publication_year:>1999, and end year 2010 gives publication_date:<
				// the first day of 2011.
				queryString += (!queryString.isEmpty() ? "," : "") + "publication_year:>" + (beginYear - 1);
			}

			if (!endYearString.isEmpty()) {
				int endYear = Integer.parseInt(endYearString);
				queryString += (!queryString.isEmpty() ? "," : "") + "publication_date:<" + (endYear + 1) + "-01-01";
			}

			if (!queryString.isEmpty()) {
				searchQuery.put("filter", queryString);
			}
		} else if (dataSource == 10) {
			String queryString = "";

			if (!authorString.isEmpty()) {
				// Double quotes become spaces so that each term can be wrapped in quotes, and
				// whitespace is collapsed. The split recognizes OR only as a separate uppercase
				// word. Example: "Brown J OR Smith AB" gives (AUTH:"brown j" OR AUTH:"smith ab");
				// the lowercase "or" in "Taylor" or in a name is not split.
				String cleanedAuthorString = authorString.replaceAll("[\"]", " ");
				cleanedAuthorString = cleanedAuthorString.replaceAll("\\s+", " ");
				cleanedAuthorString = cleanedAuthorString.trim();
				String[] splittedSearchString = cleanedAuthorString.split("([ ]OR[ ])|(^OR[ ])|([ ]OR$)");
				String subQueryString = "";

				for (int i = 0; i < splittedSearchString.length; i++) {
					String searchTerm = splittedSearchString[i].trim().toLowerCase();

					if (!searchTerm.isEmpty()) {
						subQueryString += (!subQueryString.isEmpty() ? " OR " : "") + "AUTH:\"" + searchTerm + "\"";
					}
				}

				if (!subQueryString.isEmpty()) {
					queryString += (!queryString.isEmpty() ? " AND " : "") + "(" + subQueryString + ")";
				}
			}

			if (!authorIDString.isEmpty()) {
				String cleanedAuthorIDString = authorIDString.replaceAll("\\s+", " ");
				cleanedAuthorIDString = cleanedAuthorIDString.trim();
				// Splitting on the bare letters OR is enough here, because the validation above
				// limits this string to ORCID digit groups joined by OR.
				String[] splittedSearchString = cleanedAuthorIDString.split("OR");
				String subQueryString = "";

				for (int i = 0; i < splittedSearchString.length; i++) {
					String searchTerm = splittedSearchString[i].trim().toLowerCase();

					if (!searchTerm.isEmpty()) {
						subQueryString += (!subQueryString.isEmpty() ? " OR " : "") + "AUTHORID:\"" + searchTerm + "\"";
					}
				}

				if (!subQueryString.isEmpty()) {
					queryString += (!queryString.isEmpty() ? " AND " : "") + "(" + subQueryString + ")";
				}
			}

			if (!affiliationString.isEmpty()) {
				String cleanedAffiliationString = affiliationString.replaceAll("[\"]", " ");
				cleanedAffiliationString = cleanedAffiliationString.replaceAll("\\s+", " ");
				cleanedAffiliationString = cleanedAffiliationString.trim();
				String[] splittedSearchString = cleanedAffiliationString.split("([ ]OR[ ])|(^OR[ ])|([ ]OR$)");
				String subQueryString = "";

				for (int i = 0; i < splittedSearchString.length; i++) {
					String searchTerm = splittedSearchString[i].trim().toLowerCase();

					if (!searchTerm.isEmpty()) {
						subQueryString += (!subQueryString.isEmpty() ? " OR " : "") + "AFF:\"" + searchTerm + "\"";
					}
				}

				if (!subQueryString.isEmpty()) {
					queryString += (!queryString.isEmpty() ? " AND " : "") + "(" + subQueryString + ")";
				}
			}

			if (!journalString.isEmpty()) {
				String cleanedJournalString = journalString.replaceAll("[\"]", " ");
				cleanedJournalString = cleanedJournalString.replaceAll("\\s+", " ");
				cleanedJournalString = cleanedJournalString.trim();
				String[] splittedSearchString = cleanedJournalString.split("([ ]OR[ ])|(^OR[ ])|([ ]OR$)");
				String subQueryString = "";

				for (int i = 0; i < splittedSearchString.length; i++) {
					String searchTerm = splittedSearchString[i].trim().toLowerCase();

					if (!searchTerm.isEmpty()) {
						subQueryString += (!subQueryString.isEmpty() ? " OR " : "") + "JOURNAL:\"" + searchTerm + "\"";
					}
				}

				if (!subQueryString.isEmpty()) {
					queryString += (!queryString.isEmpty() ? " AND " : "") + "(" + subQueryString + ")";
				}
			}

			if (!journalIDString.isEmpty()) {
				String cleanedJournalIDString = journalIDString.replaceAll("[\"]", " ");
				cleanedJournalIDString = cleanedJournalIDString.replaceAll("\\s+", " ");
				cleanedJournalIDString = cleanedJournalIDString.trim();
				// As with ORCIDs, the ISSN validation leaves only digit groups, x/X and OR, so a
				// plain split on OR separates the entries.
				String[] splittedSearchString = cleanedJournalIDString.split("OR");
				String subQueryString = "";

				for (int i = 0; i < splittedSearchString.length; i++) {
					String searchTerm = splittedSearchString[i].trim().toLowerCase();

					if (!searchTerm.isEmpty()) {
						subQueryString += (!subQueryString.isEmpty() ? " OR " : "") + "ISSN:\"" + searchTerm + "\"";
					}
				}

				if (!subQueryString.isEmpty()) {
					queryString += (!queryString.isEmpty() ? " AND " : "") + "(" + subQueryString + ")";
				}
			}

			if (!textString.isEmpty()) {
				// Decomposes the text to NFD and drops the combining marks, so that accented
				// letters become their base letter, for example é becomes e.
				String cleanedTextString = Normalizer.normalize(textString, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
				cleanedTextString = cleanedTextString.replaceAll("[\"]", " ");
				cleanedTextString = cleanedTextString.replaceAll("\\s+", " ");
				cleanedTextString = cleanedTextString.trim();
				// The extra alternative covers text that is only OR: it then yields no usable
				// term, and no text clause is added.
				String[] splittedSearchString = cleanedTextString.split("([ ]OR[ ])|(^OR[ ])|([ ]OR$)|(^OR$)");
				String subQueryString = "";

				for (int i = 0; i < splittedSearchString.length; i++) {
					String searchTerm = splittedSearchString[i].trim().toLowerCase();

					if (!searchTerm.isEmpty()) {
						// The selected scope widens each term: Title gives TITLE:"t"; Title and
						// abstract gives TITLE:"t" OR ABSTRACT:"t"; Full text also adds BODY:"t".
						// All of these stay inside the one parenthesized group.
						if (searchTextTitleRadioButton.isSelected()) {
							subQueryString += (!subQueryString.isEmpty() ? " OR " : "") + "TITLE:\"" + searchTerm + "\"";
						} else if (searchTextTitleAndAbstractRadioButton.isSelected()) {
							subQueryString += (!subQueryString.isEmpty() ? " OR " : "") + "TITLE:\"" + searchTerm + "\" OR ABSTRACT:\"" + searchTerm + "\"";
						} else {
							subQueryString += (!subQueryString.isEmpty() ? " OR " : "") + "TITLE:\"" + searchTerm + "\" OR ABSTRACT:\"" + searchTerm + "\" OR BODY:\"" + searchTerm + "\"";
						}
					}
				}

				if (!subQueryString.isEmpty()) {
					queryString += (!queryString.isEmpty() ? " AND " : "") + "(" + subQueryString + ")";
				}
			}

			// Both years give a closed PUB_YEAR range; a missing end uses 9999 and a missing begin
			// uses 0 as open bounds.
			if (!beginYearString.isEmpty() && !endYearString.isEmpty()) {
				queryString += (!queryString.isEmpty() ? " AND " : "") + "PUB_YEAR:[" + beginYearString + " TO " + endYearString + "]";
			} else if (!beginYearString.isEmpty()) {
				queryString += (!queryString.isEmpty() ? " AND " : "") + "PUB_YEAR:[" + beginYearString + " TO 9999]";
			} else if (!endYearString.isEmpty()) {
				queryString += (!queryString.isEmpty() ? " AND " : "") + "PUB_YEAR:[0 TO " + endYearString + "]";
			}

			if (!queryString.isEmpty()) {
				searchQuery.put("query", queryString);
			}
		}

		// At least one criterion must have produced a query parameter.
		if (searchQuery.isEmpty()) {
			throw new IOException("No search criteria have been specified.");
		}

		// Loads again unless the cached data is from the same source, has a reader and was built
		// from the identical query text; on a hit, only the JSON save below runs.
		if (this.data == null || this.data.getBibFileReader() == null || this.data.getDataSource() != data.getDataSource() || !this.data.sameSearchQuery(searchQuery.toString())) {
			getWizard().setBusyDeterminate(true);
			getWizard().setBusyProgressBar(0);
			getWizard().setBusyDescription("Downloading data...");

			// The count is checked before any paging, so an oversized query fails without
			// downloading items. The limit is 10000 for OpenAlex and 50000 for the other APIs.
			int nResults = downloader.getNResultsQuery(searchQuery);
			int maxResults = (dataSource == 11 ? 10000 : 50000);

			if (nResults > maxResults) {
				throw new IOException("Number of documents matching the search criteria (" + nResults + ") exceeds the maximum number of documents (" + maxResults + ").");
			}

			if (nResults > 0) {
				// When the count is 0 no pages are requested, and the item count check below
				// reports that nothing matched.
				downloader.reset();

				// Pages of 50 for OpenAlex and 500 otherwise; downloadQuery returns true when
				// paging should stop. Progress is pages times page size over the count: with 1500
				// results and 500 per page it reads 33, 66 and 100.
				int pageSize = (dataSource == 11 ? 50 : 500);
				int page = 0;
				boolean stop = false;

				while (!stop) {
					stop = downloader.downloadQuery(searchQuery, pageSize);
					getWizard().setBusyProgressBar((int) ((page + 1d) * pageSize / nResults * 100));
					page++;
				}
			}

			if (downloader.getNItemObjects() == 0) {
				throw new IOException("There are no documents that match the search criteria.");
			}

			getWizard().setBusyDescription("Processing data...");
			JSONArray downloadedItemObjects = downloader.getItemObjects();

			// The reader parses the downloaded array into documents; hasTitleField and
			// hasAbstractField are checked on it below.
			reader.openJSONData(downloadedItemObjects);

			Documents documents = reader.getDocuments();

			// For Crossref the results are narrowed to documents whose title contains the cleaned
			// word, ignoring case; documents without a title are removed as well.
			if (dataSource == 9 && !textString.isEmpty()) {
				PatternMatcher m = new PatternMatcher("[^A-Za-z0-9\\s]+", "");
				String cleanedTextString = m.replace(textString).toLowerCase();
				ArrayList<Document> documentsToRemove = new ArrayList<>();

				for (int i = 0; i < documents.getNDocuments(); i++) {
					Document document = documents.getDocument(i);

					if (document.title == null || !document.title.toLowerCase().contains(cleanedTextString)) {
						documentsToRemove.add(document);
					}
				}

				documents.removeDocuments(documentsToRemove);
			}

			int nDocuments = documents.getNDocuments();

			// Parsing can still yield no documents, for example after the Crossref title filter;
			// this is reported as an error, not stored as an empty map.
			if (nDocuments == 0) {
				throw new IOException("Error while processing " + data.getDataSourceLabel() + " data: No data available.");
			} else if (!reader.hasTitleField() && !reader.hasAbstractField()) {
				throw new WizardPanelInputException("Error while processing " + data.getDataSourceLabel() + " data: Cannot find title or abstract field.");
			}

			// The cache is updated only at the end, so any exception above leaves the previous
			// data, reader and items in place.
			data.setSearchQuery(searchQuery.toString());
			data.setBibFileReader(reader);
			itemObjects = downloadedItemObjects;

			this.data = data;
		}

		// The save runs on cache hits too, using itemObjects from the download that filled the
		// cache.
		String JSONFileString = searchSaveJSONComboBoxFileChooser.getText();
		File JSONFile = null;

		if (!JSONFileString.isEmpty()) {
			// checkFileToSave adds the extension when needed and returns null when the user
			// declines to overwrite; null means nothing is written.
			JSONFile = checkFileToSave(searchSaveJSONComboBoxFileChooser.getFile(JSONFileString), "json");
		}

		if (JSONFile != null) {
			getWizard().setBusyDescription("Saving data in JSON file...");
			writer.saveJSONFile(JSONFile, itemObjects);
		}

		if (JSONFile != null) {
			// The chooser remembers the file name only when a file was actually written.
			searchSaveJSONComboBoxFileChooser.saveText(JSONFileString);
		}
	}

	/**
	 * Reads DOIs from one or more files, downloads a record for each through the chosen API, and
	 * parses the results, skipping all of this when the cache already holds the same source and
	 * file list. It then saves the raw items to the optional JSON file and remembers the chosen
	 * file names.
	 */
	private void processDOIFiles(CreateMapWizardDataTermMap data, int dataSource, JSONFileDownloader downloader, JSONFileReader reader, JSONFileWriter writer) throws IOException, InterruptedException, WizardPanelInputException {
		data.setDataSource(dataSource);

		String DOIFileString = DOIOpenDOIComboBoxFileChooser.getText();

		if (DOIFileString.isEmpty()) {
			throw new WizardPanelInputException("Enter the name of a DOI file.");
		}

		Vector<File> DOIFiles = null;

		try {
			// The chooser parses the quoted multi-file syntax; its parse errors are rethrown as
			// input errors so the wizard can show the message.
			DOIFiles = DOIOpenDOIComboBoxFileChooser.getFiles(DOIFileString);
		} catch (ComboBoxFileChooserException e) {
			throw new WizardPanelInputException(e.getMessage());
		}

		// Every listed file must exist; this is checked before the cache test, so a file that has
		// been removed is reported even on a cache hit.
		for (int i = 0; i < DOIFiles.size(); i++) {
			File DOIFile = DOIFiles.get(i);

			if (!DOIFile.isFile()) {
				throw new WizardPanelInputException("DOI file '" + FileParser.formatFileNameForErrorMessage(DOIFile.getName()) + "' cannot be found.");
			}
		}

		if (this.data == null || this.data.getBibFileReader() == null || this.data.getDataSource() != data.getDataSource() || !this.data.sameBibFiles(DOIFiles)) {
			getWizard().setBusyDescription("Reading DOI file" + (DOIFiles.size() > 1 ? "s" : "") + "...");

			// A single reader gathers the DOIs of all files in order, so several files form one
			// combined DOI list.
			DOIFileReader doiFileReader = new DOIFileReader(fileSettings);

			for (int i = 0; i < DOIFiles.size(); i++) {
				doiFileReader.openFile(DOIFiles.get(i));
			}

			ArrayList<String> DOIs = doiFileReader.getDOIs();
			int nDOIs = DOIs.size();

			getWizard().setBusyDeterminate(true);
			getWizard().setBusyProgressBar(0);
			getWizard().setBusyDescription("Downloading data...");

			// Crossref: DOIs are packed into comma-joined doi: filters. DOIs are appended while
			// the URL-encoded string is shorter than 3000 characters, so the last one added can
			// push a batch past that length. Progress after a batch is (i + 1) over the total,
			// where i is the index of the next DOI.
			if (dataSource == 9) {
				CrossrefFileDownloader CrossrefDownloader = (CrossrefFileDownloader) downloader;

				for (int i = 0; i < nDOIs;) {
					String queryString = "doi:" + doiFileReader.getDOIs().get(i++);

					while (i < nDOIs && URLEncoder.encode(queryString, "UTF-8").length() < 3000) {
						queryString += ",doi:" + doiFileReader.getDOIs().get(i++);
					}

					CrossrefDownloader.reset();
					CrossrefDownloader.downloadQuery(queryString, 1000);
					getWizard().setBusyProgressBar((int) ((i + 1d) / nDOIs * 100));
				}
			} else if (dataSource == 13 || dataSource == 14 || dataSource == 15) {
				for (int i = 0; i < nDOIs;) {
					String doiString = doiFileReader.getDOIs().get(i++);

					while (i < nDOIs && URLEncoder.encode(doiString, "UTF-8").length() < 1000) {
						doiString += "__" + doiFileReader.getDOIs().get(i++);
					}

					downloader.downloadDOI(doiString);
					getWizard().setBusyProgressBar((int) ((i + 1d) / nDOIs * 100));
				}
			} else {
				// The remaining APIs download one DOI per call.
				for (int i = 0; i < nDOIs;) {
					downloader.downloadDOI(doiFileReader.getDOIs().get(i++));
					getWizard().setBusyProgressBar((int) ((i + 1d) / nDOIs * 100));
				}
			}

			// An empty item list means none of the DOIs were found; this is checked before
			// parsing.
			if (downloader.getNItemObjects() == 0) {
				throw new IOException("Error while downloading data through the " + data.getDataSourceLabel() + " API: DOIs have not been found.");
			}

			getWizard().setBusyDescription("Processing data...");
			JSONArray downloadedItemObjects = downloader.getItemObjects();

			reader.openJSONData(downloadedItemObjects);

			Documents documents = reader.getDocuments();
			int nDocuments = documents.getNDocuments();

			if (nDocuments == 0) {
				throw new IOException("Error while processing " + data.getDataSourceLabel() + " data: No data available.");
			} else if (!reader.hasTitleField() && !reader.hasAbstractField()) {
				throw new WizardPanelInputException("Error while processing " + data.getDataSourceLabel() + " data: Cannot find title or abstract field.");
			}

			// The file list, not a query, is stored as the cache key for sameBibFiles; this.data
			// is assigned last, so a failure leaves the old cache intact.
			data.setBibFiles(DOIFiles);
			data.setBibFileReader(reader);
			itemObjects = downloadedItemObjects;

			this.data = data;
		}

		String JSONFileString = DOISaveJSONComboBoxFileChooser.getText();
		File JSONFile = null;

		if (!JSONFileString.isEmpty()) {
			JSONFile = checkFileToSave(DOISaveJSONComboBoxFileChooser.getFile(JSONFileString), "json");
		}

		if (JSONFile != null) {
			getWizard().setBusyDescription("Saving data in JSON file...");
			writer.saveJSONFile(JSONFile, itemObjects);
		}

		// The DOI file text is remembered after any successful call; the JSON name only when a
		// file was written.
		DOIOpenDOIComboBoxFileChooser.saveText(DOIFileString);

		if (JSONFile != null) {
			DOISaveJSONComboBoxFileChooser.saveText(JSONFileString);
		}
	}

	/**
	 * Loads previously saved JSON files for the chosen source into a reader, skipping the work
	 * when the cache already holds the same source and file list. No download or save happens, so
	 * itemObjects is left unchanged.
	 */
	private void processJSONFiles(CreateMapWizardDataTermMap data, int dataSource, JSONFileReader reader) throws IOException, WizardPanelInputException {
		data.setDataSource(dataSource);

		String JSONFileString = JSONOpenJSONComboBoxFileChooser.getText();

		if (JSONFileString.isEmpty()) {
			throw new WizardPanelInputException("Enter the name of a " + data.getDataSourceFileLabel() + " file.");
		}

		Vector<File> JSONFiles = null;

		try {
			JSONFiles = JSONOpenJSONComboBoxFileChooser.getFiles(JSONFileString);
		} catch (ComboBoxFileChooserException e) {
			throw new WizardPanelInputException(e.getMessage());
		}

		for (int i = 0; i < JSONFiles.size(); i++) {
			File JSONFile = JSONFiles.get(i);

			if (!JSONFile.isFile()) {
				throw new WizardPanelInputException(data.getDataSourceFileLabel() + " file '" + FileParser.formatFileNameForErrorMessage(JSONFile.getName()) + "' cannot be found.");
			}
		}

		if (this.data == null || this.data.getBibFileReader() == null || this.data.getDataSource() != data.getDataSource() || !this.data.sameBibFiles(JSONFiles)) {
			// A single file shows only a busy text; several files switch the busy indicator to
			// determinate, with progress equal to files read over files given.
			if (JSONFiles.size() == 1) {
				getWizard().setBusyDescription("Reading JSON file...");
				reader.openFile(JSONFiles.get(0));
			} else {
				getWizard().setBusyDeterminate(true);
				getWizard().setBusyProgressBar(0);
				getWizard().setBusyDescription("Reading JSON files...");

				for (int i = 0; i < JSONFiles.size(); i++) {
					reader.openFile(JSONFiles.get(i));
					getWizard().setBusyProgressBar((int) ((i + 1d) / JSONFiles.size() * 100));
				}
			}

			Documents documents = reader.getDocuments();
			int nDocuments = documents.getNDocuments();

			if (nDocuments == 0) {
				// The message grammar follows the file count, for example "files: Files are
				// empty." for two or more files.
				throw new IOException("Error while reading " + data.getDataSourceFileLabel() + " file" + (JSONFiles.size() > 1 ? "s: Files are" : ": File is") + " empty.");
			} else if (!reader.hasAbstractField() && !reader.hasTitleField()) {
				throw new WizardPanelInputException("Error while reading " + data.getDataSourceFileLabel() + " file" + (JSONFiles.size() > 1 ? "s" : "") + ": Cannot find title or abstract field.");
			}

			data.setBibFiles(JSONFiles);
			data.setBibFileReader(reader);

			// Replaced only after the checks pass, so an empty or unusable file keeps the earlier
			// cache.
			this.data = data;
		}

		// Remembered after success, including on a cache hit.
		JSONOpenJSONComboBoxFileChooser.saveText(JSONFileString);
	}

	/**
	 * Returns the file to write, with the expected extension, or null when the user declines to
	 * replace an existing file. Because it uses SwingUtilities.invokeAndWait, it must not be
	 * called on the event dispatch thread, where that call throws an Error.
	 */
	private File checkFileToSave(File file, String filterExtension) {
		String fileExtension = AdvancedFileFilter.getExtension(file);

		// The extension is appended rather than swapped: "results" becomes "results.json", and
		// "results.txt" becomes "results.txt.json".
		if (fileExtension == null || !fileExtension.equals(filterExtension)) {
			file = new File(file.getPath() + "." + filterExtension);
		}

		boolean replaceFile = true;

		if (file.exists()) {
			String fileName = FileParser.formatFileNameForErrorMessage(file.getName());
			// The confirmation dialog must run on the event thread, so it is wrapped in a
			// FutureTask, run through invokeAndWait, and its answer is read back with get.
			FutureTask<Integer> dialogTask = new FutureTask<>(new Callable<Integer>() {
				@Override
				public Integer call() {
					return JOptionPane.showOptionDialog(CreateMapWizardPanel3cd.this, "The file '" + fileName + "' already exists. Do you want to replace it?", "Replace File", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
				}
			});
			// Defaults to NO, so an interrupted or failed dialog results in not overwriting; the
			// empty catch blocks rely on this default.
			int option = JOptionPane.NO_OPTION;

			try {
				SwingUtilities.invokeAndWait(dialogTask);
				option = dialogTask.get();
			} catch (InvocationTargetException e) {
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
			}

			// Only an explicit Yes counts; closing the dialog returns a different option and is
			// treated as No.
			replaceFile = option == JOptionPane.YES_OPTION;
		}

		// A file that does not exist is returned as is; an existing one only if replacing it was
		// confirmed.
		if (!file.exists() || file.exists() && replaceFile) {
			return file;
		}

		return null;
	}
}
