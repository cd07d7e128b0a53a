/*
 * Collects bibliographic records for one wizard step in one of four ways, each on its own tab: a
 * raw API request URL, a search form, DOI files whose records are then downloaded, or JSON files
 * saved earlier. When the user leaves the step, exitPanelNext reads the selected tab and that
 * tab's API combo box, and hands a matching downloader, reader and writer to one of the process
 * methods. Those methods validate the input, download or read the records, and store the result in
 * the data field together with the raw JSON in itemObjects. The data field acts as a cache: a
 * later visit with the same source and inputs skips the download and only redoes the optional JSON
 * save. exitPanelFinish runs the same loading, then picks an analysis from the fields the reader
 * found, builds a map preprocessor and trims it to at most 1000 items. All text fields share one
 * cut/copy/paste popup and select-all-on-focus behaviour through the listener methods.
 */
package com.lanvonix;

import com.lanvonix.mappreprocessor.Thesaurus;
import com.lanvonix.mappreprocessor.bibmap.BibCoupDocumentsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.BibliographicMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.COCIFileDownloader;
import com.lanvonix.mappreprocessor.bibmap.COCIFileParser;
import com.lanvonix.mappreprocessor.bibmap.COCIFileReader;
import com.lanvonix.mappreprocessor.bibmap.COCIFileWriter;
import com.lanvonix.mappreprocessor.bibmap.CitDocumentsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CoAuthorshipAuthorsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CoAuthorshipOrganizationsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CoOccurrenceKeywordsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CrossrefFileDownloader;
import com.lanvonix.mappreprocessor.bibmap.CrossrefFileParser;
import com.lanvonix.mappreprocessor.bibmap.CrossrefFileReader;
import com.lanvonix.mappreprocessor.bibmap.CrossrefFileWriter;
import com.lanvonix.mappreprocessor.bibmap.DOIFileReader;
import com.lanvonix.mappreprocessor.bibmap.Document;
import com.lanvonix.mappreprocessor.bibmap.Documents;
import com.lanvonix.mappreprocessor.bibmap.EuropePMCFileDownloader;
import com.lanvonix.mappreprocessor.bibmap.EuropePMCFileParser;
import com.lanvonix.mappreprocessor.bibmap.EuropePMCFileReader;
import com.lanvonix.mappreprocessor.bibmap.EuropePMCFileWriter;
import com.lanvonix.mappreprocessor.bibmap.JSONFileAdvancedDownloader;
import com.lanvonix.mappreprocessor.bibmap.JSONFileDownloader;
import com.lanvonix.mappreprocessor.bibmap.JSONFileReader;
import com.lanvonix.mappreprocessor.bibmap.JSONFileWriter;
import com.lanvonix.mappreprocessor.bibmap.OCCFileDownloader;
import com.lanvonix.mappreprocessor.bibmap.OCCFileParser;
import com.lanvonix.mappreprocessor.bibmap.OCCFileReader;
import com.lanvonix.mappreprocessor.bibmap.OCCFileWriter;
import com.lanvonix.mappreprocessor.bibmap.OpenAlexFileDownloader;
import com.lanvonix.mappreprocessor.bibmap.OpenAlexFileReader;
import com.lanvonix.mappreprocessor.bibmap.OpenAlexFileWriter;
import com.lanvonix.mappreprocessor.bibmap.SemanticScholarFileDownloader;
import com.lanvonix.mappreprocessor.bibmap.SemanticScholarFileReader;
import com.lanvonix.mappreprocessor.bibmap.SemanticScholarFileWriter;
import com.lanvonix.mappreprocessor.bibmap.WikidataFileDownloader;
import com.lanvonix.mappreprocessor.bibmap.WikidataFileParser;
import com.lanvonix.mappreprocessor.bibmap.WikidataFileReader;
import com.lanvonix.mappreprocessor.bibmap.WikidataFileWriter;
import com.lanvonix.ui.ComboBoxFileChooser;
import com.lanvonix.ui.ComboBoxFileChooserException;
import com.lanvonix.ui.HelpLabel;
import com.lanvonix.ui.SpringUtilities;
import com.lanvonix.wizard.WizardPanel;
import com.lanvonix.wizard.WizardPanelInputException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.JTextComponent;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;

/**
 * Wizard panel that listens to its own combo boxes, text fields and popup menu items. The process
 * methods report progress through the getWizard() busy setters. checkFileToSave blocks on
 * SwingUtilities.invokeAndWait, which cannot be called from the event dispatch thread, so
 * exitPanelNext and exitPanelFinish must be called from another thread whenever a save target
 * already exists.
 */
public class CreateMapWizardPanel3bc extends WizardPanel implements ActionListener, FocusListener, MouseListener
{
	/**
	 * Same value as the identifier passed to the superclass constructor.
	 */
	public static final String IDENTIFIER = "3bc";

	/**
	 * Tab indices in the order the tabs are added to fileTabbedPane, and also indices into
	 * API_OPTION_TITLE and API_OPTION_MNEMONIC. exitPanelNext compares getSelectedIndex() against
	 * them, so tab order and these numbers must change together.
	 */
	public static final int REQUEST_API_OPTION = 0;
	public static final int SEARCH_API_OPTION = 1;
	public static final int DOI_API_OPTION = 2;
	public static final int JSON_API_OPTION = 3;
	public static final String[] API_OPTION_TITLE = {"API Request", "Search Query", "DOI", "JSON"};
	public static final char[] API_OPTION_MNEMONIC = {'R', 'S', 'D', 'J'};
	/**
	 * Positions in API_LABEL. Each picks a DATA_SOURCE_LABEL index, and that index is the same
	 * data source number exitPanelNext passes to the process methods: OPENALEX to 10, CROSSREF to
	 * 8, EUROPE_PMC to 9, SEMANTIC_SCHOLAR to 11, OCC to 12, COCI to 13 and WIKIDATA to 14.
	 */
	public static final int OPENALEX = 0;
	public static final int CROSSREF = 1;
	public static final int EUROPE_PMC = 2;
	public static final int SEMANTIC_SCHOLAR = 3;
	public static final int OCC = 4;
	public static final int COCI = 5;
	public static final int WIKIDATA = 6;
	/**
	 * These strings are the combo box items. exitPanelNext and updateSearchControls identify the
	 * chosen API by comparing the selected item with them, so the labels must stay distinct or the
	 * first matching else-if branch wins.
	 */
	public static final String[] API_LABEL = {CreateMapWizardDataBibliographicMap.DATA_SOURCE_LABEL[10],
		CreateMapWizardDataBibliographicMap.DATA_SOURCE_LABEL[8],
		CreateMapWizardDataBibliographicMap.DATA_SOURCE_LABEL[9],
		CreateMapWizardDataBibliographicMap.DATA_SOURCE_LABEL[11],
		CreateMapWizardDataBibliographicMap.DATA_SOURCE_LABEL[12],
		CreateMapWizardDataBibliographicMap.DATA_SOURCE_LABEL[13],
		CreateMapWizardDataBibliographicMap.DATA_SOURCE_LABEL[14]};

	/**
	 * Its selected index decides which of the four process methods exitPanelNext calls.
	 */
	private JTabbedPane fileTabbedPane;
	private JComboBox<String> requestAPIComboBox;
	private HelpLabel requestRequestLabel;
	/**
	 * Holds the request URL; processRequest trims it and rejects an empty value.
	 */
	private JTextArea requestRequestTextArea;
	/**
	 * HTML example link for the selected API, filled in by updateSearchControls.
	 */
	private JTextPane requestExampleTextPane;
	private JTextPane requestInfoTextPane;
	/**
	 * Its value is recorded in the data object for every source, but only the Europe PMC
	 * downloader receives it, and only Europe PMC compares it when deciding whether to download
	 * again.
	 */
	private JCheckBox requestDownloadReferenceDataCheckBox;
	private HelpLabel requestDownloadReferenceDataHelpLabel;
	private JPanel requestDownloadReferenceDataPanel;
	/**
	 * Optional target for the raw JSON. Empty text means nothing is saved.
	 */
	private ComboBoxFileChooser requestSaveJSONComboBoxFileChooser;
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
	 * The three scope buttons share one ButtonGroup. Crossref ignores them, OpenAlex maps them to
	 * title, abstract or fulltext filters, and Europe PMC widens the query field by field.
	 */
	private JRadioButton searchTextTitleRadioButton;
	private JRadioButton searchTextTitleAndAbstractRadioButton;
	private JRadioButton searchTextFullTextRadioButton;
	private JTextField searchBeginYearField;
	private JTextField searchEndYearField;
	private JCheckBox searchDownloadReferenceDataCheckBox;
	private HelpLabel searchDownloadReferenceDataHelpLabel;
	private JPanel searchDownloadReferenceDataPanel;
	private ComboBoxFileChooser searchSaveJSONComboBoxFileChooser;
	private JComboBox<String> DOIAPIComboBox;
	/**
	 * Chooser that accepts several files; processDOIFiles reads them with getFiles and checks that
	 * each one exists.
	 */
	private ComboBoxFileChooser DOIOpenDOIComboBoxFileChooser;
	private JCheckBox DOIDownloadReferenceDataCheckBox;
	private HelpLabel DOIDownloadReferenceDataHelpLabel;
	private JPanel DOIDownloadReferenceDataPanel;
	private ComboBoxFileChooser DOISaveJSONComboBoxFileChooser;
	private JComboBox<String> JSONAPIComboBox;
	private ComboBoxFileChooser JSONOpenJSONComboBoxFileChooser;
	/**
	 * Text component the popup was last opened on or acted on. focusGained compares the focus
	 * source with it to skip the automatic select-all once, then clears it, so focus returning
	 * after a menu action keeps the user's selection.
	 */
	private JComponent contextMenuInvoker;
	/**
	 * One popup shared by all text fields; mousePressed sets its invoker and actionPerformed casts
	 * that invoker back to JTextComponent.
	 */
	private JPopupMenu copyPasteMenu;
	private JMenuItem cutMenuItem;
	private JMenuItem copyMenuItem;
	private JMenuItem pasteMenuItem;
	private JMenuItem deleteMenuItem;
	/**
	 * Passed to every reader, to DOIFileReader and to each Thesaurus built in exitPanelFinish.
	 */
	private FileSettings fileSettings;
	/**
	 * Result of the last successful load. It is null until a process method finishes its loading
	 * branch. Each later call compares against it to decide whether to load again, and
	 * exitPanelFinish and getData read it.
	 */
	private CreateMapWizardDataBibliographicMap data;
	/**
	 * Raw JSON records of the last download. They are kept so a later Next can still write them to
	 * a JSON file without downloading again. processJSONFiles does not change them.
	 */
	private JSONArray itemObjects;

	/**
	 * Builds all four tabs and hands directorySettings to every file chooser. The panel is marked
	 * finishable, so exitPanelFinish can be reached directly from this step.
	 */
	public CreateMapWizardPanel3bc(DirectorySettings directorySettings, FileSettings fileSettings)
	{
		super("3bc", "Specify API request or search query, or select files");
		setFinishable(true);
		this.fileSettings = fileSettings;

		JLabel requestAPILabel = new JLabel("API:");
		// The request and search tabs offer only OpenAlex, Crossref and Europe PMC, matching the
		// three branches exitPanelNext has for these tabs. The DOI and JSON tabs offer all seven
		// sources.
		requestAPIComboBox = new JComboBox<String>(new String[] {API_LABEL[OPENALEX], API_LABEL[CROSSREF], API_LABEL[EUROPE_PMC]});
		requestAPIComboBox.setAlignmentX(JComboBox.LEFT_ALIGNMENT);
		// Changing the API re-runs updateSearchControls for this tab, which swaps the help text,
		// example and info links.
		requestAPIComboBox.addActionListener(this);
		requestRequestLabel = new HelpLabel("Request URL (required):", "Enter a request URL.", true);
		requestRequestTextArea = new JTextArea();
		requestRequestTextArea.setMargin(new Insets(2, 4, 2, 4));
		requestRequestTextArea.setLineWrap(true);
		// The focus and mouse listeners give the area select-all-on-focus and the right-click
		// popup. The handlers cast the event source to JTextComponent, so only text components may
		// be registered with them.
		requestRequestTextArea.addFocusListener(this);
		requestRequestTextArea.addMouseListener(this);
		JScrollPane requestRequestScrollPane = new JScrollPane(requestRequestTextArea);
		requestRequestScrollPane.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
		requestRequestScrollPane.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TabbedPane.light")));
		// Keeps the computed preferred width but fixes the height at 60 pixels, so a wrapped URL
		// gets a few visible lines.
		requestRequestScrollPane.setPreferredSize(new Dimension(requestRequestScrollPane.getPreferredSize().width, 60));
		requestExampleTextPane = new JTextPane();
		requestExampleTextPane.setOpaque(false);
		requestExampleTextPane.setBorder(BorderFactory.createEmptyBorder());
		requestExampleTextPane.setEditable(false);
		requestExampleTextPane.setFocusable(false);
		requestExampleTextPane.setMargin(new Insets(0, 0, 0, 0));
		requestExampleTextPane.setContentType("text/html");
		// Both panes are read-only HTML, so their links fire hyperlink events. An ACTIVATED event
		// opens the link through URLUtilities; hover events are ignored.
		requestExampleTextPane.addHyperlinkListener(new HyperlinkListener()
		{
			@Override
			public void hyperlinkUpdate(HyperlinkEvent evt)
			{
				if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
					URLUtilities.openURL(evt.getURL().toString());
			}
		});
		requestInfoTextPane = new JTextPane();
		requestInfoTextPane.setOpaque(false);
		requestInfoTextPane.setBorder(BorderFactory.createEmptyBorder());
		requestInfoTextPane.setEditable(false);
		requestInfoTextPane.setFocusable(false);
		requestInfoTextPane.setMargin(new Insets(0, 0, 0, 0));
		requestInfoTextPane.setContentType("text/html");
		requestInfoTextPane.addHyperlinkListener(new HyperlinkListener()
		{
			@Override
			public void hyperlinkUpdate(HyperlinkEvent evt)
			{
				if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
					URLUtilities.openURL(evt.getURL().toString());
			}
		});
		requestDownloadReferenceDataCheckBox = new JCheckBox("Download reference data");
		requestDownloadReferenceDataCheckBox.setBorder(BorderFactory.createEmptyBorder(1, 0, 3, 3));
		requestDownloadReferenceDataCheckBox.setOpaque(false);
		// Selected by default. The panel holding it starts hidden and is shown by
		// updateSearchControls only while Europe PMC is selected.
		requestDownloadReferenceDataCheckBox.setSelected(true);
		requestDownloadReferenceDataHelpLabel = new HelpLabel("Include reference data in the data downloaded through the API. "
			+ "This will enable citation-based maps to be created, but it will also increase the download time.", true);
		HelpLabel requestSaveJSONFileLabel = new HelpLabel("JSON file (optional):", "If a JSON file is selected, "
			+ "data downloaded through the API will be saved in the JSON file.", true);
		// The second argument is false for every save chooser and true for the DOI and JSON open
		// choosers, which are the ones read through getFiles.
		requestSaveJSONComboBoxFileChooser = new ComboBoxFileChooser("Select JSON File", false, directorySettings);
		requestSaveJSONComboBoxFileChooser.setFileFilter("json", "JSON files");

		JLabel searchAPILabel = new JLabel("API:");
		searchAPIComboBox = new JComboBox<String>(new String[] {API_LABEL[OPENALEX], API_LABEL[CROSSREF], API_LABEL[EUROPE_PMC]});
		searchAPIComboBox.setAlignmentX(JComboBox.LEFT_ALIGNMENT);
		searchAPIComboBox.addActionListener(this);
		searchAuthorLabel = new JLabel("Author:");
		searchAuthorField = new JTextField();
		// Enter in a text field fires actionPerformed, which has no branch for text fields, so it
		// only moves through the listener without effect.
		searchAuthorField.addActionListener(this);
		searchAuthorField.addFocusListener(this);
		searchAuthorField.addMouseListener(this);
		searchAuthorHelpLabel = new HelpLabel("Enter the first name (or initials) of an author followed by the last name of the author (e.g., 'James Smith').", false);
		searchORCIDLabel = new JLabel("ORCID:");
		searchORCIDField = new JTextField();
		searchORCIDField.addActionListener(this);
		searchORCIDField.addFocusListener(this);
		searchORCIDField.addMouseListener(this);
		searchORCIDHelpLabel = new HelpLabel("Enter the ORCID of an author (e.g., '0000-0002-1825-0097').", false);
		searchAffiliationLabel = new JLabel("Affiliation:");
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
		// Placeholder help text. updateSearchControls replaces it right after construction with
		// the text for the selected API.
		searchTextHelpLabel = new HelpLabel("The text must consist of only one word.", false);
		searchTextTitleRadioButton = new JRadioButton("Title");
		// Title is the initial scope. For Crossref, updateSearchControls forces the selection back
		// to it.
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
		// This size is overwritten later in the constructor by the shared 40-pixel year-field
		// width.
		searchEndYearField.setPreferredSize(new Dimension(searchAuthorField.getPreferredSize().width, searchAuthorField.getPreferredSize().height));
		searchEndYearField.addActionListener(this);
		searchEndYearField.addFocusListener(this);
		searchEndYearField.addMouseListener(this);
		searchDownloadReferenceDataCheckBox = new JCheckBox("Download reference data");
		searchDownloadReferenceDataCheckBox.setBorder(BorderFactory.createEmptyBorder(1, 0, 3, 3));
		searchDownloadReferenceDataCheckBox.setOpaque(false);
		searchDownloadReferenceDataCheckBox.setSelected(true);
		searchDownloadReferenceDataHelpLabel = new HelpLabel("Include reference data in the data downloaded through the API. "
			+ "This will enable citation-based maps to be created, but it will also increase the download time.", true);
		HelpLabel searchSaveJSONFileLabel = new HelpLabel("JSON file (optional):", "If a JSON file is selected, "
			+ "data downloaded through the API will be saved in the JSON file.", true);
		searchSaveJSONFileLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		searchSaveJSONComboBoxFileChooser = new ComboBoxFileChooser("Select JSON File", false, directorySettings);
		searchSaveJSONComboBoxFileChooser.setAlignmentX(JComboBox.LEFT_ALIGNMENT);
		searchSaveJSONComboBoxFileChooser.setFileFilter("json", "JSON files");

		JLabel DOIAPILabel = new JLabel("API:");
		// Every source can resolve DOIs, so this tab lists all seven APIs in the same order as the
		// JSON tab.
		DOIAPIComboBox = new JComboBox<String>(new String[] {API_LABEL[OPENALEX], API_LABEL[CROSSREF], API_LABEL[EUROPE_PMC], API_LABEL[SEMANTIC_SCHOLAR], API_LABEL[OCC], API_LABEL[COCI], API_LABEL[WIKIDATA]});
		DOIAPIComboBox.setAlignmentX(JComboBox.LEFT_ALIGNMENT);
		DOIAPIComboBox.addActionListener(this);
		// Help text describing how several DOI files can be entered at once in the chooser.
		HelpLabel DOIOpenDOIFileLabel = new HelpLabel("DOI files (required):", "Select one or more DOI files. "
			+ "Any text file that contains Digital Object Identifiers (DOIs) can be used as a DOI file. "
			+ "To select multiple DOI files, enclose each file name within double quotes and separate consecutive names using a space. "
			+ "Alternatively, click the Browse button and use the Control key to select multiple files.", true);
		DOIOpenDOIComboBoxFileChooser = new ComboBoxFileChooser("Select DOI Files", true, directorySettings);
		// Two filters are registered, so the browse dialog can show either CSV or plain text
		// files.
		DOIOpenDOIComboBoxFileChooser.setFileFilter("csv", "Comma-separated values files");
		DOIOpenDOIComboBoxFileChooser.setFileFilter("txt", "Text files");
		DOIDownloadReferenceDataCheckBox = new JCheckBox("Download reference data");
		DOIDownloadReferenceDataCheckBox.setBorder(BorderFactory.createEmptyBorder(1, 0, 3, 3));
		DOIDownloadReferenceDataCheckBox.setOpaque(false);
		DOIDownloadReferenceDataCheckBox.setSelected(true);
		DOIDownloadReferenceDataHelpLabel = new HelpLabel("Include reference data in the data downloaded through the API. "
			+ "This will enable citation-based maps to be created, but it will also increase the download time.", true);
		HelpLabel DOISaveJSONFileLabel = new HelpLabel("JSON file (optional):", "If a JSON file is selected, "
			+ "data downloaded through the API will be saved in the JSON file.", true);
		DOISaveJSONComboBoxFileChooser = new ComboBoxFileChooser("Select JSON File", false, directorySettings);
		DOISaveJSONComboBoxFileChooser.setFileFilter("json", "JSON files");

		JLabel JSONAPILabel = new JLabel("API:");
		JSONAPIComboBox = new JComboBox<String>(new String[] {API_LABEL[OPENALEX], API_LABEL[CROSSREF], API_LABEL[EUROPE_PMC],
			API_LABEL[SEMANTIC_SCHOLAR], API_LABEL[OCC], API_LABEL[COCI], API_LABEL[WIKIDATA]});
		JSONAPIComboBox.setAlignmentX(JComboBox.LEFT_ALIGNMENT);
		JSONAPIComboBox.addActionListener(this);
		HelpLabel JSONOpenJSONFileLabel = new HelpLabel("JSON files:", "Select one or more JSON files. " 
			+ "To select multiple files, enclose each file name within double quotes and separate consecutive names using a space. "
			+ "Alternatively, click the Browse button and use the Control key to select multiple files.", true);
		// Multi-file chooser. processJSONFiles reads every selected file into a single reader.
		JSONOpenJSONComboBoxFileChooser = new ComboBoxFileChooser("Select JSON Files", true, directorySettings);
		JSONOpenJSONComboBoxFileChooser.setFileFilter("json", "JSON files");

		// Each menu item reports to actionPerformed, which applies the action to the popup's
		// current invoker.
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

		// A 3-row, 1-column grid: the example pane, a 3-pixel strut, then the info pane.
		JPanel requestExampleAndInfoPanel = new JPanel();
		requestExampleAndInfoPanel.setLayout(new SpringLayout());
		requestExampleAndInfoPanel.setOpaque(false);
		requestExampleAndInfoPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		requestExampleAndInfoPanel.add(requestExampleTextPane);
		requestExampleAndInfoPanel.add(Box.createVerticalStrut(3));
		requestExampleAndInfoPanel.add(requestInfoTextPane);
		SpringUtilities.makeCompactGrid(requestExampleAndInfoPanel, 3, 1, 0, 0, 0, 0);

		// Checkbox, help label and horizontal glue in one row, with a 12-pixel top gap. It is
		// hidden here and shown only for Europe PMC.
		requestDownloadReferenceDataPanel = new JPanel();
		requestDownloadReferenceDataPanel.setLayout(new SpringLayout());
		requestDownloadReferenceDataPanel.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
		requestDownloadReferenceDataPanel.setOpaque(false);
		requestDownloadReferenceDataPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		requestDownloadReferenceDataPanel.add(requestDownloadReferenceDataCheckBox);
		requestDownloadReferenceDataPanel.add(requestDownloadReferenceDataHelpLabel);
		requestDownloadReferenceDataPanel.add(Box.createHorizontalGlue());
		SpringUtilities.makeCompactGrid(requestDownloadReferenceDataPanel, 1, 3, 0, 0, 0, 0);
		requestDownloadReferenceDataPanel.setVisible(false);

		JPanel requestPanel = new JPanel();
		requestPanel.setLayout(new BoxLayout(requestPanel, BoxLayout.Y_AXIS));
		requestPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		requestPanel.add(requestAPILabel);
		requestPanel.add(Box.createVerticalStrut(3));
		requestPanel.add(requestAPIComboBox);
		requestPanel.add(Box.createVerticalStrut(15));
		requestPanel.add(requestRequestLabel);
		requestPanel.add(Box.createVerticalStrut(3));
		requestPanel.add(requestRequestScrollPane);
		requestPanel.add(Box.createVerticalStrut(3));
		requestPanel.add(requestExampleAndInfoPanel);
		requestPanel.add(requestDownloadReferenceDataPanel);
		requestPanel.add(Box.createVerticalStrut(12));
		requestPanel.add(requestSaveJSONFileLabel);
		requestPanel.add(Box.createVerticalStrut(3));
		requestPanel.add(requestSaveJSONComboBoxFileChooser);
		// A BorderLayout JPanel at the end of a vertical BoxLayout takes the leftover height,
		// keeping the controls above packed at the top. The same filler closes the other three
		// tabs.
		requestPanel.add(new JPanel(new BorderLayout()));

		// The two label columns of the search grid are equalized separately. maxLabelWidth1
		// becomes the widest left label (Author, Affiliation, Journal, Text) and maxLabelWidth2
		// the widest right label (ORCID, ROR ID, ISSN, Year); both start at 10 pixels as a floor.
		int maxLabelWidth1 = 10;
		int maxLabelWidth2 = 10;
		if (searchAuthorLabel.getPreferredSize().width > maxLabelWidth1)
			maxLabelWidth1 = searchAuthorLabel.getPreferredSize().width;
		if (searchORCIDLabel.getPreferredSize().width > maxLabelWidth2)
			maxLabelWidth2 = searchORCIDLabel.getPreferredSize().width;
		if (searchAffiliationLabel.getPreferredSize().width > maxLabelWidth1)
			maxLabelWidth1 = searchAffiliationLabel.getPreferredSize().width;
		if (searchRORIDLabel.getPreferredSize().width > maxLabelWidth2)
			maxLabelWidth2 = searchRORIDLabel.getPreferredSize().width;
		if (searchJournalLabel.getPreferredSize().width > maxLabelWidth1)
			maxLabelWidth1 = searchJournalLabel.getPreferredSize().width;
		if (searchISSNLabel.getPreferredSize().width > maxLabelWidth2)
			maxLabelWidth2 = searchISSNLabel.getPreferredSize().width;
		if (searchTextLabel.getPreferredSize().width > maxLabelWidth1)
			maxLabelWidth1 = searchTextLabel.getPreferredSize().width;
		if (searchYearLabel.getPreferredSize().width > maxLabelWidth2)
			maxLabelWidth2 = searchYearLabel.getPreferredSize().width;
		// All eight labels take the author label's height, so the rows line up. Widths are fixed
		// from the texts present now, before updateSearchControls renames some labels.
		searchAuthorLabel.setPreferredSize(new Dimension(maxLabelWidth1, searchAuthorLabel.getPreferredSize().height));
		searchORCIDLabel.setPreferredSize(new Dimension(maxLabelWidth2, searchAuthorLabel.getPreferredSize().height));
		searchAffiliationLabel.setPreferredSize(new Dimension(maxLabelWidth1, searchAuthorLabel.getPreferredSize().height));
		searchRORIDLabel.setPreferredSize(new Dimension(maxLabelWidth2, searchAuthorLabel.getPreferredSize().height));
		searchJournalLabel.setPreferredSize(new Dimension(maxLabelWidth1, searchAuthorLabel.getPreferredSize().height));
		searchISSNLabel.setPreferredSize(new Dimension(maxLabelWidth2, searchAuthorLabel.getPreferredSize().height));
		searchTextLabel.setPreferredSize(new Dimension(maxLabelWidth1, searchAuthorLabel.getPreferredSize().height));
		searchYearLabel.setPreferredSize(new Dimension(maxLabelWidth2, searchAuthorLabel.getPreferredSize().height));

		// 220 pixels for free-text fields, 100 for identifier fields, 40 for each year box.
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

		// One row of five cells: begin year, 6-pixel strut, "to", 6-pixel strut, end year.
		JPanel searchYearFieldsPanel = new JPanel();
		searchYearFieldsPanel.setLayout(new SpringLayout());
		searchYearFieldsPanel.setOpaque(false);
		searchYearFieldsPanel.add(searchBeginYearField);
		searchYearFieldsPanel.add(Box.createHorizontalStrut(6));
		searchYearFieldsPanel.add(searchYearToLabel);
		searchYearFieldsPanel.add(Box.createHorizontalStrut(6));
		searchYearFieldsPanel.add(searchEndYearField);
		SpringUtilities.makeCompactGrid(searchYearFieldsPanel, 1, 5, 0, 0, 0, 0);
		// The group makes the three scope buttons mutually exclusive; with Title preselected,
		// exactly one is always selected.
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

		// Search form grid. Each labelled row is label, strut, field, strut, help, 24-pixel gap,
		// then the same five cells for the right column, giving 11 cells. Odd rows hold fields and
		// even rows are spacer rows of struts.
		JPanel searchFieldsPanel = new JPanel();
		searchFieldsPanel.setLayout(new SpringLayout());
		searchFieldsPanel.setOpaque(false);
		searchFieldsPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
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

		// Spacer row: two trailing struts fill cells 10 and 11 of the row above. Then a 6-pixel
		// vertical strut and eight horizontal struts make up the next 11 cells.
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

		// The last field row puts the year panel in the right-hand field column, in place of an
		// identifier field.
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
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		// The scope radio buttons occupy column 3 of the final row, directly under the text field,
		// with struts filling the rest.
		searchFieldsPanel.add(searchTextRadioButtonsPanel);
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(24));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		// Exactly 88 components must have been added for 8 rows of 11 columns. Adding or removing
		// a cell above without balancing the row shifts every later component.
		SpringUtilities.makeCompactGrid(searchFieldsPanel, 8, 11, 0, 0, 0, 0);

		searchDownloadReferenceDataPanel = new JPanel();
		searchDownloadReferenceDataPanel.setLayout(new SpringLayout());
		searchDownloadReferenceDataPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
		searchDownloadReferenceDataPanel.setOpaque(false);
		searchDownloadReferenceDataPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		searchDownloadReferenceDataPanel.add(searchDownloadReferenceDataCheckBox);
		searchDownloadReferenceDataPanel.add(searchDownloadReferenceDataHelpLabel);
		searchDownloadReferenceDataPanel.add(Box.createHorizontalGlue());
		SpringUtilities.makeCompactGrid(searchDownloadReferenceDataPanel, 1, 3, 0, 0, 0, 0);

		JPanel searchPanel = new JPanel();
		searchPanel.setLayout(new BoxLayout(searchPanel, BoxLayout.Y_AXIS));
		searchPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		searchPanel.add(searchAPILabel);
		searchPanel.add(Box.createVerticalStrut(3));
		searchPanel.add(searchAPIComboBox);
		searchPanel.add(Box.createVerticalStrut(15));
		searchPanel.add(searchFieldsPanel);
		// The reference-data row follows the grid; its visibility is set by updateSearchControls.
		searchPanel.add(searchDownloadReferenceDataPanel);
		searchPanel.add(Box.createVerticalStrut(12));
		searchPanel.add(searchSaveJSONFileLabel);
		searchPanel.add(Box.createVerticalStrut(3));
		searchPanel.add(searchSaveJSONComboBoxFileChooser);
		searchPanel.add(new JPanel(new BorderLayout()));

		DOIDownloadReferenceDataPanel = new JPanel();
		DOIDownloadReferenceDataPanel.setLayout(new SpringLayout());
		DOIDownloadReferenceDataPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
		DOIDownloadReferenceDataPanel.setOpaque(false);
		DOIDownloadReferenceDataPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		DOIDownloadReferenceDataPanel.add(DOIDownloadReferenceDataCheckBox);
		DOIDownloadReferenceDataPanel.add(DOIDownloadReferenceDataHelpLabel);
		DOIDownloadReferenceDataPanel.add(Box.createHorizontalGlue());
		SpringUtilities.makeCompactGrid(DOIDownloadReferenceDataPanel, 1, 3, 0, 0, 0, 0);
		// Hidden until updateSearchControls sees Europe PMC selected in the DOI tab.
		DOIDownloadReferenceDataPanel.setVisible(false);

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
		DOIPanel.add(DOIDownloadReferenceDataPanel);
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

		// Applies the labels, help texts and visibility that fit the initial combo selections. The
		// work is queued with invokeLater, so it takes effect after the constructor returns. The
		// JSON tab has nothing to adjust.
		updateSearchControls(REQUEST_API_OPTION);
		updateSearchControls(SEARCH_API_OPTION);
		updateSearchControls(DOI_API_OPTION);

		// Tabs are added in option order, so tab indices equal the *_API_OPTION constants.
		fileTabbedPane = new JTabbedPane();
		fileTabbedPane.add(API_OPTION_TITLE[REQUEST_API_OPTION], requestPanel);
		fileTabbedPane.add(API_OPTION_TITLE[SEARCH_API_OPTION], searchPanel);
		fileTabbedPane.add(API_OPTION_TITLE[DOI_API_OPTION], DOIPanel);
		fileTabbedPane.add(API_OPTION_TITLE[JSON_API_OPTION], JSONPanel);
		fileTabbedPane.setMnemonicAt(REQUEST_API_OPTION, API_OPTION_MNEMONIC[REQUEST_API_OPTION]);
		fileTabbedPane.setMnemonicAt(SEARCH_API_OPTION, API_OPTION_MNEMONIC[SEARCH_API_OPTION]);
		fileTabbedPane.setMnemonicAt(DOI_API_OPTION, API_OPTION_MNEMONIC[DOI_API_OPTION]);
		fileTabbedPane.setMnemonicAt(JSON_API_OPTION, API_OPTION_MNEMONIC[JSON_API_OPTION]);
		setLayout(new BorderLayout());
		add(fileTabbedPane, BorderLayout.CENTER);
	}

	/**
	 * Every tab leads to the same next panel.
	 */
	@Override
	public Object getNextPanelIdentifier()
	{
		return "4b";
	}
   
	@Override
	public void enterPanelNext()
	{
	}

	/**
	 * Builds a fresh data object and dispatches on the selected tab, then on the API label. Each
	 * branch passes the data source number for that label and a new downloader, reader and writer
	 * of the same family. Europe PMC's downloader also gets that tab's reference-data checkbox.
	 * The process method decides whether this object replaces the field data or is discarded
	 * because the cached result still matches.
	 */
	@Override
	public void exitPanelNext() throws Throwable
	{
		// This local shadows the field of the same name. Only the process methods assign the
		// field.
		CreateMapWizardDataBibliographicMap data = new CreateMapWizardDataBibliographicMap();
		if (fileTabbedPane.getSelectedIndex() == REQUEST_API_OPTION)
		{
			if (requestAPIComboBox.getSelectedItem().equals(API_LABEL[CROSSREF]))
				processRequest(data, 8, new CrossrefFileDownloader(), new CrossrefFileReader(fileSettings, false), new CrossrefFileWriter());
			else if (requestAPIComboBox.getSelectedItem().equals(API_LABEL[OPENALEX]))
				processRequest(data, 10, new OpenAlexFileDownloader(), new OpenAlexFileReader(fileSettings, false), new OpenAlexFileWriter());
			else if (requestAPIComboBox.getSelectedItem().equals(API_LABEL[EUROPE_PMC]))
				processRequest(data, 9, new EuropePMCFileDownloader(requestDownloadReferenceDataCheckBox.isSelected()), new EuropePMCFileReader(fileSettings, false), new EuropePMCFileWriter());
		}
		else if (fileTabbedPane.getSelectedIndex() == SEARCH_API_OPTION)
		{
			if (searchAPIComboBox.getSelectedItem().equals(API_LABEL[CROSSREF]))
				processSearchQuery(data, 8, new CrossrefFileDownloader(), new CrossrefFileReader(fileSettings, false), new CrossrefFileWriter());
			else if (searchAPIComboBox.getSelectedItem().equals(API_LABEL[OPENALEX]))
				processSearchQuery(data, 10, new OpenAlexFileDownloader(), new OpenAlexFileReader(fileSettings, false), new OpenAlexFileWriter());
			else if (searchAPIComboBox.getSelectedItem().equals(API_LABEL[EUROPE_PMC]))
				processSearchQuery(data, 9, new EuropePMCFileDownloader(searchDownloadReferenceDataCheckBox.isSelected()), new EuropePMCFileReader(fileSettings, false), new EuropePMCFileWriter());
		}
		else if (fileTabbedPane.getSelectedIndex() == DOI_API_OPTION)
		{
			if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[CROSSREF]))
				processDOIFiles(data, 8, new CrossrefFileDownloader(), new CrossrefFileReader(fileSettings, false), new CrossrefFileWriter());
			else if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[OPENALEX]))
				processDOIFiles(data, 10, new OpenAlexFileDownloader(), new OpenAlexFileReader(fileSettings, false), new OpenAlexFileWriter());
			else if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[EUROPE_PMC]))
				processDOIFiles(data, 9, new EuropePMCFileDownloader(DOIDownloadReferenceDataCheckBox.isSelected()), new EuropePMCFileReader(fileSettings, false), new EuropePMCFileWriter());
			else if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[SEMANTIC_SCHOLAR]))
				processDOIFiles(data, 11, new SemanticScholarFileDownloader(), new SemanticScholarFileReader(fileSettings, false), new SemanticScholarFileWriter());
			else if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[OCC]))
				processDOIFiles(data, 12, new OCCFileDownloader(), new OCCFileReader(fileSettings, false), new OCCFileWriter());
			else if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[COCI]))
				processDOIFiles(data, 13, new COCIFileDownloader(), new COCIFileReader(fileSettings, false), new COCIFileWriter());
			else if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[WIKIDATA]))
				processDOIFiles(data, 14, new WikidataFileDownloader(), new WikidataFileReader(fileSettings, false), new WikidataFileWriter());
		}
		else if (fileTabbedPane.getSelectedIndex() == JSON_API_OPTION)
		{
			// The JSON tab needs no downloader or writer. Its last argument is the message
			// appended when the files contain none of the usable fields; Europe PMC's message
			// mentions only the author field.
			if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[CROSSREF]))
				processJSONFiles(data, 8, new CrossrefFileReader(fileSettings, false), "Cannot find author or reference field.");
			else if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[OPENALEX]))
				processJSONFiles(data, 10, new OpenAlexFileReader(fileSettings, false), "Cannot find author or reference field.");
			else if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[EUROPE_PMC]))
				processJSONFiles(data, 9, new EuropePMCFileReader(fileSettings, false), "Cannot find author field.");
			else if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[SEMANTIC_SCHOLAR]))
				processJSONFiles(data, 11, new SemanticScholarFileReader(fileSettings, false), "Cannot find author field or reference field.");
			else if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[OCC]))
				processJSONFiles(data, 12, new OCCFileReader(fileSettings, false), "Cannot find author or reference field.");
			else if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[COCI]))
				processJSONFiles(data, 13, new COCIFileReader(fileSettings, false), "Cannot find author or reference field.");
			else if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[WIKIDATA]))
				processJSONFiles(data, 14, new WikidataFileReader(fileSettings, false), "Cannot find author or reference field.");
		}
	}

	/**
	 * Loads data exactly as Next would, then works on the field data, which now holds either the
	 * new result or the still-matching cached one. It selects the analysis, builds and runs the
	 * preprocessor, trims items by occurrences and link strength, and hands the data object to the
	 * wizard as results. Any exception thrown along the way leaves the wizard results unset.
	 */
	@Override
	public void exitPanelFinish() throws Throwable
	{
		exitPanelNext();
		BibliographicMapPreprocessor bibMapPreprocessor;
		// The analysis follows the first field found, in this order: authors (type 0),
		// affiliations (1), author and database keywords together (3), author keywords alone (4),
		// database keywords alone (5). Otherwise it falls back to bibliographic coupling of
		// documents (11).
		if (data.getBibFileReader().hasAuthorsField())
		{
			data.setAnalysisType(0);
			Documents documents = data.getBibFileReader().getDocuments().clone();
			// First names are reduced to initials only for Crossref, Europe PMC, OCC, COCI and
			// Wikidata (8, 9, 12, 13, 14), and only when the data object asks for it. OpenAlex and
			// Semantic Scholar names pass through unchanged.
			if (((data.getDataSource() == 8) || (data.getDataSource() == 9) ||
				(data.getDataSource() == 12) || (data.getDataSource() == 13) ||
				(data.getDataSource() == 14)) && (data.getReduceFirstNamesToInitials()))
			{
				documents = data.getBibFileReader().getDocuments().clone();
				for (int i = 0; i < documents.getNDocuments(); i++)
				{
					// The authors list of each document is edited in place with set, so the
					// clone() taken above is what receives the reduced names, not the reader's own
					// Documents object.
					ArrayList<String> authors = documents.getDocument(i).authors;
					for (int j = 0; j < authors.size(); j++)
					{
						String authorName = authors.get(j);
						String cleanedAuthorName;
						// Each source uses its own parser's rule. Wikidata is reached through the
						// final else, because the outer condition already limits the source to
						// these five numbers.
						if (data.getDataSource() == 8)
							cleanedAuthorName = CrossrefFileParser.reduceFirstNamesToInitials(authorName);
						else if (data.getDataSource() == 9)
							cleanedAuthorName = EuropePMCFileParser.reduceFirstNamesToInitials(authorName);
						else if (data.getDataSource() == 12)
							cleanedAuthorName = OCCFileParser.reduceFirstNamesToInitials(authorName);
						else if (data.getDataSource() == 13)
							cleanedAuthorName = COCIFileParser.reduceFirstNamesToInitials(authorName);
						else
							cleanedAuthorName = WikidataFileParser.reduceFirstNamesToInitials(authorName);
						authors.set(j, cleanedAuthorName);
					}
				}
			}
			// Optional removal of documents by author count, using the maximum stored in the data
			// object.
			if (data.getIgnoreDocumentsBasedOnNAuthors())
				documents.removeDocumentsBasedOnNAuthors(data.getMaxNAuthorsPerDocument());
			bibMapPreprocessor = new CoAuthorshipAuthorsMapPreprocessor(documents, data.getFractionalCounting(), new Thesaurus(fileSettings), CreateMapWizardDataBibliographicMap.ANONYMOUS_AUTHOR_STRINGS);
		}
		else if (data.getBibFileReader().hasAffiliationsField())
		{
			data.setAnalysisType(1);
			Documents documents;
			// A clone is made only when documents are to be removed. Otherwise the reader's own
			// Documents object is passed to the preprocessor.
			if  (data.getIgnoreDocumentsBasedOnNOrganizations())
			{
				documents = data.getBibFileReader().getDocuments().clone();
				documents.removeDocumentsBasedOnNOrganizations(data.getMaxNOrganizationsPerDocument());
			}
			else
				documents = data.getBibFileReader().getDocuments();
			bibMapPreprocessor = new CoAuthorshipOrganizationsMapPreprocessor(documents, data.getFractionalCounting(), new Thesaurus(fileSettings));
		}
		else if (data.getBibFileReader().hasAuthorKeywordsField() && data.getBibFileReader().hasDatabaseKeywordsField())
		{
			// The two booleans select author keywords and database keywords; the next two branches
			// pass only one of them as true.
			data.setAnalysisType(3);
			bibMapPreprocessor = new CoOccurrenceKeywordsMapPreprocessor(data.getBibFileReader().getDocuments(), data.getFractionalCounting(), new Thesaurus(fileSettings), true, true);
		}
		else if (data.getBibFileReader().hasAuthorKeywordsField())
		{
			data.setAnalysisType(4);
			bibMapPreprocessor = new CoOccurrenceKeywordsMapPreprocessor(data.getBibFileReader().getDocuments(), data.getFractionalCounting(), new Thesaurus(fileSettings), true, false);
		}
		else if (data.getBibFileReader().hasDatabaseKeywordsField())
		{
			data.setAnalysisType(5);
			bibMapPreprocessor = new CoOccurrenceKeywordsMapPreprocessor(data.getBibFileReader().getDocuments(), data.getFractionalCounting(), new Thesaurus(fileSettings), false, true);
		}
		else
		{
			data.setAnalysisType(11);
			bibMapPreprocessor = new BibCoupDocumentsMapPreprocessor(data.getBibFileReader().getDocuments(), data.getFractionalCounting());
		}
		// performAnalysis must run before getNItems and getNOccurrences are read below.
		bibMapPreprocessor.performAnalysis();
		// A map needs at least three items. The message uses the plural item label from the data
		// object, lowercased.
		if (bibMapPreprocessor.getNItems() < 3)
		{
			String itemType = (data.getItemTypeLabel(true)).toLowerCase();
			throw new WizardPanelInputException("Insufficient number of " + itemType + ". There must be at least three " + itemType + ".");
		}
		// Occurrence thresholding applies to every analysis type except 6 and 11, which are
		// document-based.
		if ((data.getAnalysisType() != 6) && (data.getAnalysisType() != 11))
		{
			int minTotalNOccurrences = 5;
			int[] sortedTotalNOccurrences = bibMapPreprocessor.getNOccurrences();
			// After the ascending sort, index length-3 holds the third-largest count. Example:
			// counts 1, 2, 2, 4, 7 give index 2, value 2, so the default threshold of 5 drops to
			// 2. The check above guarantees length is at least 3.
			Arrays.sort(sortedTotalNOccurrences);
			// Lower the threshold if needed so that at least three items remain
			minTotalNOccurrences = Math.min(minTotalNOccurrences, sortedTotalNOccurrences[sortedTotalNOccurrences.length - 3]);
			data.setMinTotalNOccurrences(minTotalNOccurrences);
			bibMapPreprocessor.removeItemsBasedOnNOccurrences(minTotalNOccurrences);
		}
		// Caps the map at 1000 items by removing the surplus by total link strength. Example: 1500
		// items give nItems 1000 and 500 removals; 800 items give nItems 800 and 0 removals.
		int nItems = Math.min(1000, bibMapPreprocessor.getNItems());
		data.setNItems(nItems);
		bibMapPreprocessor.removeItemsBasedOnTotalLinkStrength(bibMapPreprocessor.getNItems() - nItems);
		// Document maps refresh their labels after trimming. The casts rely on type 6 and 11 being
		// built as these preprocessor classes.
		if (data.getAnalysisType() == 6)
			((CitDocumentsMapPreprocessor) bibMapPreprocessor).updateLabels();
		else if (data.getAnalysisType() == 11)
			((BibCoupDocumentsMapPreprocessor) bibMapPreprocessor).updateLabels();
		// The preprocessor is stored on the field data, and the wizard receives that object as its
		// results.
		data.setBibMapPreprocessor(bibMapPreprocessor);
		getWizard().setResults(data);
	}
   
	@Override
	public void exitPanelCancel()
	{
	}
   
	@Override
	public void resetPanel()
	{
	}

	/**
	 * Combo box events refresh the matching tab's controls. The JSON tab's combo reaches
	 * updateSearchControls but has no branch there, so nothing on screen changes. Menu items act
	 * on the popup's invoker, which mousePressed set to the right-clicked text component.
	 */
	@Override
   public void actionPerformed(ActionEvent e)
   {
		Object source = e.getSource();
		if (source == requestAPIComboBox)
			updateSearchControls(REQUEST_API_OPTION);
		else if (source == searchAPIComboBox)
			updateSearchControls(SEARCH_API_OPTION);
		else if (source == DOIAPIComboBox)
			updateSearchControls(DOI_API_OPTION);
		else if (source == JSONAPIComboBox)
			updateSearchControls(JSON_API_OPTION);
		else if (source == cutMenuItem)
		{
			// Setting contextMenuInvoker makes the next focusGained on this component skip
			// selectAll, so focus returning from the closed popup keeps the caret where the edit
			// left it.
			JTextComponent textField = (JTextComponent) copyPasteMenu.getInvoker();
			textField.cut();
			contextMenuInvoker = textField;
		}
		else if (source == copyMenuItem)
		{
			JTextComponent textField = (JTextComponent) copyPasteMenu.getInvoker();
			textField.copy();
			contextMenuInvoker = textField;
		}
		else if (source == pasteMenuItem)
		{
			JTextComponent textField = (JTextComponent) copyPasteMenu.getInvoker();
			textField.paste();
			// Paste also pulls focus back into the field, which is why contextMenuInvoker is set
			// right after.
			textField.requestFocusInWindow();
			contextMenuInvoker = textField;
		}
		else if (source == deleteMenuItem)
		{
			// Deletes the selected span by splicing the text around it, then collapses the caret
			// at the old start. Example: text "abcdef" with selection 1..3 becomes "adef" with the
			// caret at 1.
			JTextComponent textField = (JTextComponent) copyPasteMenu.getInvoker();
			int selectionStart = textField.getSelectionStart();
			int selectionEnd = textField.getSelectionEnd();
			textField.setText(textField.getText().substring(0, selectionStart) + textField.getText().substring(selectionEnd));
			textField.setSelectionStart(selectionStart);
			textField.setSelectionEnd(selectionStart);
			textField.requestFocusInWindow();
		}
   }

	/**
	 * invokeLater defers the select-all until pending events, such as the mouse press that moved
	 * focus, have been handled, so the whole text ends up selected. When the focus source is
	 * contextMenuInvoker, the select-all is skipped once and the marker is cleared.
	 */
	@Override
	public void focusGained(FocusEvent e)
	{
		final Object source = e.getSource();
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (source != contextMenuInvoker)
					((JTextComponent) source).selectAll();
				else
					contextMenuInvoker = null;
			}
		});
	}

	@Override
	public void focusLost(FocusEvent e)
	{
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}  

	/**
	 * Right press only when getModifiers() equals BUTTON3_MASK exactly. A right press with Shift
	 * or Ctrl held does not match and, like any other press, just hides the popup.
	 */
	@Override
	public void mousePressed(MouseEvent e)
	{
		if (e.getModifiers() == InputEvent.BUTTON3_MASK)
		{
			JTextComponent textField = (JTextComponent) e.getComponent();
			contextMenuInvoker = textField;
			// An unfocused field gets all its text selected first, so Copy, Cut and Delete act on
			// the whole value. contextMenuInvoker, set just above, stops focusGained from
			// selecting all a second time.
			if (!textField.hasFocus())
				textField.selectAll();
			textField.requestFocusInWindow();
			int selectionStart = textField.getSelectionStart();
			int selectionEnd = textField.getSelectionEnd();
			// Copy, Cut and Delete are enabled only when a non-empty selection exists.
			if (selectionStart != selectionEnd)
			{
				copyMenuItem.setEnabled(true);
				cutMenuItem.setEnabled(true);
				deleteMenuItem.setEnabled(true);
			}
			else
			{
				copyMenuItem.setEnabled(false);
				cutMenuItem.setEnabled(false);
				deleteMenuItem.setEnabled(false);
			}
			// Paste is enabled only when the system clipboard has contents offering plain string
			// data. A null result from getContents disables it.
			Transferable clipboardContents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
			if (clipboardContents != null)
			{
				if (clipboardContents.isDataFlavorSupported(DataFlavor.stringFlavor))
					pasteMenuItem.setEnabled(true);
				else
					pasteMenuItem.setEnabled(false);
			}
			else
				pasteMenuItem.setEnabled(false);
			copyPasteMenu.show(textField, e.getX(), e.getY());
			// Setting the invoker after show keeps getInvoker pointing at this component, which
			// actionPerformed casts back to JTextComponent.
			copyPasteMenu.setInvoker(textField);
		}
		else
			copyPasteMenu.setVisible(false);
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
	}

	/**
	 * Returns the cached result of the last successful load, or null if no load has completed yet.
	 */
	public CreateMapWizardDataBibliographicMap getData()
	{
		return data;
	}

	/**
	 * Reads the combo selection on the calling thread into final booleans, then queues the UI
	 * changes with invokeLater. Several calls in a row are therefore applied in order after the
	 * current event finishes. There is no branch for JSON_API_OPTION.
	 */
	private void updateSearchControls(final int APIOption)
	{
		if (APIOption == REQUEST_API_OPTION)
		{
			final boolean Crossref = requestAPIComboBox.getSelectedItem().equals(API_LABEL[CROSSREF]);
			final boolean OpenAlex = requestAPIComboBox.getSelectedItem().equals(API_LABEL[OPENALEX]);
			final boolean EuropePMC = requestAPIComboBox.getSelectedItem().equals(API_LABEL[EUROPE_PMC]);
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					if (Crossref)
					{
						// Each API gets its own help text and an example URL in the same host and
						// path format that processRequest accepts. The HTML body takes its font
						// from the look and feel's Label.font, so it matches the surrounding
						// labels.
						requestRequestLabel.setHelpText("Enter a request URL. Only the 'query' and 'filter' parameters will be considered. Other parameters will be ignored.", true);
						Font font = UIManager.getFont("Label.font");
						requestExampleTextPane.setText("<html><body style=\"font-family: " + font.getFamily() + "; font-size: " + font.getSize() + "pt; text-align: justify; line-height: " + 50 + "px;\">Example: <a href=\"https://api.crossref.org/works?query.bibliographic=lanvonix&filter=type:journal-article\">https://api.crossref.org/works?query.bibliographic=lanvonix&filter=type:journal-article</a></body></html>");
						requestInfoTextPane.setText("<html><body style=\"font-family: " + font.getFamily() + "; font-size: " + font.getSize() + "pt; text-align: justify; line-height: " + 50 + "px;\">See the <a href=\"https://api.crossref.org\">Crossref API documentation</a> for more information.</body></html>");
					}
					else if (OpenAlex)
					{
						requestRequestLabel.setHelpText("Enter a request URL. Only the 'search' and 'filter' parameters will be considered. Other parameters will be ignored.", true);
						Font font = UIManager.getFont("Label.font");
						requestExampleTextPane.setText("<html><body style=\"font-family: " + font.getFamily() + "; font-size: " + font.getSize() + "pt; text-align: justify; line-height: " + 50 + "px;\">Example: <a href=\"https://api.openalex.org/works?search=lanvonix&filter=type:article,language:en\">https://api.openalex.org/works?search=lanvonix&filter=type:article,language:en</a></body></html>");
						requestInfoTextPane.setText("<html><body style=\"font-family: " + font.getFamily() + "; font-size: " + font.getSize() + "pt; text-align: justify; line-height: " + 50 + "px;\">See the <a href=\"https://docs.openalex.org/how-to-use-the-api/api-overview\">OpenAlex API documentation</a> for more information.</body></html>");
					}
					else if (EuropePMC)
					{
						requestRequestLabel.setHelpText("Enter a request URL. Only the 'query' parameter will be considered. Other parameters will be ignored.", true);
						Font font = UIManager.getFont("Label.font");
						requestExampleTextPane.setText("<html><body style=\"font-family: " + font.getFamily() + "; font-size: " + font.getSize() + "pt; text-align: justify; line-height: " + 50 + "px;\">Example: <a href='https://www.ebi.ac.uk/europepmc/webservices/rest/search?query=(TITLE:\"lanvonix\")'>https://www.ebi.ac.uk/europepmc/webservices/rest/search?query=(TITLE:\"lanvonix\")</a></body></html>");
						requestInfoTextPane.setText("<html><body style=\"font-family: " + font.getFamily() + "; font-size: " + font.getSize() + "pt; text-align: justify; line-height: " + 50 + "px;\">See the <a href=\"https://europepmc.org/RestfulWebService\">Europe PMC API documentation</a> for more information.</body></html>");
					}
					// The reference-data row is shown only for Europe PMC, the only request
					// downloader that takes the flag.
					requestDownloadReferenceDataPanel.setVisible(EuropePMC);
				}
			});
		}
		else if (APIOption == SEARCH_API_OPTION)
		{
			final boolean Crossref = searchAPIComboBox.getSelectedItem().equals(API_LABEL[CROSSREF]);
			final boolean OpenAlex = searchAPIComboBox.getSelectedItem().equals(API_LABEL[OPENALEX]);
			final boolean EuropePMC = searchAPIComboBox.getSelectedItem().equals(API_LABEL[EUROPE_PMC]);
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// Author search is enabled for OpenAlex and Europe PMC. OpenAlex expects
					// author IDs, hence the "Author ID:" label matching the author.id filter built
					// in processSearchQuery. Crossref leaves the field disabled and its help
					// hidden.
					searchAuthorLabel.setEnabled(OpenAlex || EuropePMC);
					searchAuthorLabel.setText(OpenAlex ? "Author ID:" : "Author:");
					searchAuthorField.setEnabled(OpenAlex || EuropePMC);
					if (OpenAlex)
						searchAuthorHelpLabel.setHelpText("Enter the OpenAlex ID of an author (e.g., 'A1234567890'). Author IDs can be combined using the OR operator (e.g., 'A1234567890 OR A2345678901').", true);
					else if (EuropePMC)
						searchAuthorHelpLabel.setHelpText("Enter the last name of an author followed by a space and the initials of the author (e.g., 'Smith AB'). Author names can be combined using the OR operator (e.g., 'Brown J OR Smith AB').", true);
					searchAuthorHelpLabel.setVisible(OpenAlex || EuropePMC);
					// Crossref accepts a single ORCID and its help label is created with false.
					// The others accept several joined by OR, matching the two ORCID patterns
					// checked in processSearchQuery.
					if (Crossref)
						searchORCIDHelpLabel.setHelpText("Enter the ORCID of an author (e.g., '0000-0002-1825-0097').", false);
					else if (OpenAlex || EuropePMC)
						searchORCIDHelpLabel.setHelpText("Enter the ORCID of an author (e.g., '0000-0002-1825-0097'). ORCIDs can be combined using the OR operator (e.g., '0000-0002-1825-0097 OR 0000-0003-1415-9269').", true);
					// Affiliation search is disabled for Crossref. processSearchQuery builds no
					// Crossref filter from it.
					searchAffiliationLabel.setEnabled(OpenAlex || EuropePMC);
					searchAffiliationField.setEnabled(OpenAlex || EuropePMC);
					if (OpenAlex || EuropePMC)
						searchAffiliationHelpLabel.setHelpText("Enter the name of an organization (e.g., 'Leiden University'). Organization names can be combined using the OR operator (e.g., 'Leiden University OR Utrecht University').", true);
					searchAffiliationHelpLabel.setVisible(OpenAlex || EuropePMC);
					// ROR ID is enabled for Crossref and OpenAlex only; processSearchQuery
					// validates and uses it for those two.
					searchRORIDLabel.setEnabled(Crossref || OpenAlex);
					searchRORIDField.setEnabled(Crossref || OpenAlex);
					if (Crossref)
						searchRORIDHelpLabel.setHelpText("Enter the ROR ID of an organization (e.g., '027bh9e22').", false);
					else if (OpenAlex)
						searchRORIDHelpLabel.setHelpText("Enter the ROR ID of an organization (e.g., '027bh9e22'). ROR IDs can be combined using the OR operator (e.g., '027bh9e22 OR 04pp8hn57').", true);
					searchRORIDHelpLabel.setVisible(Crossref || OpenAlex);
					// OpenAlex searches by source ID, matching the primary_location.source.id
					// filter. Crossref and Europe PMC search by journal name.
					searchJournalLabel.setText(OpenAlex ? "Source ID:" : "Journal:");
					if (Crossref)
						searchJournalHelpLabel.setHelpText("Enter the name of a journal (e.g., 'Quantitative Science Studies'). The journal name is case sensitive.", true);
					else if (OpenAlex)
						searchJournalHelpLabel.setHelpText("Enter the OpenAlex ID of a source (e.g., 'S4210195326'). Source IDs can be combined using the OR operator (e.g., 'S4210195326 OR S148561398').", true);
					else if (EuropePMC)
						searchJournalHelpLabel.setHelpText("Enter the name of a journal (e.g., 'Quantitative Science Studies'). Journal names can be combined using the OR operator (e.g., 'Quantitative Science Studies OR Scientometrics').", true);
					if (Crossref)
						searchISSNHelpLabel.setHelpText("Enter the ISSN of a journal (e.g., '2641-3337').", false);
					else if (OpenAlex || EuropePMC)
						searchISSNHelpLabel.setHelpText("Enter the ISSN of a journal (e.g., '2641-3337'). ISSNs can be combined using the OR operator (e.g., '2641-3337 OR 0138-9130').", true);
					if (Crossref)
						searchTextHelpLabel.setHelpText("Enter a search term. The search term must consist of only one word (e.g., 'malaria').", true);
					else if (OpenAlex || EuropePMC)
						searchTextHelpLabel.setHelpText("Enter a search term (e.g., 'malaria' or 'diabetes mellitus'). Search terms can be combined using the OR operator (e.g., 'type 2 diabetes OR diabetes mellitus type 2').", true);
					// For OpenAlex the middle scope is "Abstract" because it maps to
					// abstract.search alone. Crossref disables the wider scopes and moves a
					// selection back to Title, since the Crossref path only keeps documents whose
					// title contains the word.
					searchTextTitleAndAbstractRadioButton.setText(OpenAlex ? "Abstract" : "Title and abstract");
					searchTextTitleAndAbstractRadioButton.setEnabled(OpenAlex || EuropePMC);
					searchTextFullTextRadioButton.setEnabled(OpenAlex || EuropePMC);
					if (Crossref)
					{
						if (searchTextTitleAndAbstractRadioButton.isSelected() || searchTextFullTextRadioButton.isSelected())
							searchTextTitleRadioButton.setSelected(true);
					}
					// The search tab shows its reference-data row only for Europe PMC.
					searchDownloadReferenceDataPanel.setVisible(EuropePMC);
				}
			});
		}
		else if (APIOption == DOI_API_OPTION)
		{
			// The DOI tab's only dependent control is the Europe PMC reference-data row.
			final boolean EuropePMC = DOIAPIComboBox.getSelectedItem().equals(API_LABEL[EUROPE_PMC]);
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					DOIDownloadReferenceDataPanel.setVisible(EuropePMC);
				}
			});
		}
	}

	/**
	 * Validates the request URL for the chosen API and reduces its query string to the parameters
	 * that API uses. It downloads every page unless the same request was loaded last time, then
	 * optionally writes the raw JSON. data and the field are updated only when a new download
	 * succeeds; a failure throws and leaves the previous cache in place.
	 */
	private void processRequest(CreateMapWizardDataBibliographicMap data, int dataSource, JSONFileAdvancedDownloader downloader, JSONFileReader reader, JSONFileWriter writer) throws WizardPanelInputException, IOException, InterruptedException
	{
		// Set before any check, so that getDataSourceLabel in the error messages below already
		// names this API.
		data.setDataSource(dataSource);
		// Trimmed text; an empty request is rejected before any parsing.
		String requestString = requestRequestTextArea.getText().trim();
		if (requestString.isEmpty())
			throw new WizardPanelInputException("No request URL has been specified.");
		// TreeMap keeps the keys sorted, so the same parameters in any order give the same
		// toString. That string is what sameRequestURL compares and setRequestURL stores. Example:
		// "?query=x&filter=y" and "?filter=y&query=x" both become "{filter=y, query=x}".
		Map<String, Object> requestQuery = new TreeMap<String, Object>();
		if (dataSource == 8)
		{
			String queryString = null;

			try
			{
				URL url = new URL(requestString);
				// Host and path are matched case-insensitively; the scheme, port and any fragment
				// are not checked. A URL that fails to parse ends in the same message through the
				// catch below.
				if ((!url.getHost().equalsIgnoreCase("api.crossref.org")) || (!url.getPath().equalsIgnoreCase("/works")))
					throw new WizardPanelInputException("Invalid request URL. The request URL must have the format 'https://api.crossref.org/works?filter=...', "
						+ "'https://api.crossref.org/works?query=...', or 'https://api.crossref.org/works?query.*=...'.");
				queryString = url.getQuery();
			}
			catch (MalformedURLException e)
			{
				throw new WizardPanelInputException("Invalid request URL. The request URL must have the format 'https://api.crossref.org/works?filter=...', "
					+ "'https://api.crossref.org/works?query=...', or 'https://api.crossref.org/works?query.*=...'.");
			}

			// Quotes are encoded first, as the parser would take a bare quote as quoting and drop it.
			List<NameValuePair> parsedQueryString = URLEncodedUtils.parse(queryString != null ? queryString.replace("\"", "%22") : null, Charset.forName("UTF-8"));
			// Names are lowercased before matching, so "Filter" counts as "filter", and a repeated
			// name keeps its last value. Example:
			// query.bibliographic=x&filter=type:journal-article&rows=5 yields
			// {filter=type:journal-article, query.bibliographic=x}, and rows is dropped.
			for (int i = 0; i < parsedQueryString.size(); i++)
			{
				String parameterName = parsedQueryString.get(i).getName().toLowerCase();
				if (parameterName.equals("filter") || parameterName.equals("query") || parameterName.startsWith("query."))
					requestQuery.put(parameterName, parsedQueryString.get(i).getValue());
			}
			if (requestQuery.isEmpty())
				throw new WizardPanelInputException("Invalid URL. The request URL must have the format 'https://api.crossref.org/works?filter=...', "
					+ "'https://api.crossref.org/works?query=...', or 'https://api.crossref.org/works?query.*=...'.");

		}
		else if (dataSource == 10)
		{
			String queryString = null;

			try
			{
				URL url = new URL(requestString);
				// Both api.openalex.org and openalex.org are accepted, each only with the /works
				// path.
				if (((!url.getHost().equalsIgnoreCase("api.openalex.org")) && (!url.getHost().equalsIgnoreCase("openalex.org"))) || (!url.getPath().equalsIgnoreCase("/works")))
					throw new WizardPanelInputException("Invalid request URL. The request URL must have the format 'https://api.openalex.org/works?filter=...' or 'https://api.openalex.org/works?search=...'.");
				queryString = url.getQuery();
			}
			catch (MalformedURLException e)
			{
				throw new WizardPanelInputException("Invalid request URL. The request URL must have the format 'https://api.openalex.org/works?filter=...' or 'https://api.openalex.org/works?search=...'.");
			}

			// Quotes are encoded first, as the parser would take a bare quote as quoting and drop it.
			List<NameValuePair> parsedQueryString = URLEncodedUtils.parse(queryString != null ? queryString.replace("\"", "%22") : null, Charset.forName("UTF-8"));
			for (int i = 0; i < parsedQueryString.size(); i++)
			{
				String parameterName = parsedQueryString.get(i).getName().toLowerCase();
				// For OpenAlex only filter and search survive; paging or sorting parameters in the
				// URL are dropped.
				if (parameterName.equals("filter") || parameterName.equals("search"))
					requestQuery.put(parameterName, parsedQueryString.get(i).getValue());
			}
			if (requestQuery.isEmpty())
				throw new WizardPanelInputException("Invalid URL. The request URL must have the format 'https://api.openalex.org/works?filter=...' or "
					+ "'https://api.openalex.org/works?search=...'.");
		}
		else if (dataSource == 9)
		{
			String queryString = null;

			try
			{
				URL url = new URL(requestString);
				if (((!url.getHost().equalsIgnoreCase("www.ebi.ac.uk")) || (!url.getPath().equalsIgnoreCase("/europepmc/webservices/rest/search"))) &&
					((!url.getHost().equalsIgnoreCase("europepmc.org")) || (!url.getPath().equalsIgnoreCase("/search"))))
					throw new WizardPanelInputException("Invalid request URL. The request URL must have the format "
						+ "'https://www.ebi.ac.uk/europepmc/webservices/rest/search?query=...'.");
				queryString = url.getQuery();
			}
			catch (MalformedURLException e)
			{
				throw new WizardPanelInputException("Invalid request URL. The request URL must have the format "
					+ "'https://www.ebi.ac.uk/europepmc/webservices/rest/search?query=...'.");
			}

			// Quotes are encoded first, as the parser would take a bare quote as quoting and drop it.
			List<NameValuePair> parsedQueryString = URLEncodedUtils.parse(queryString != null ? queryString.replace("\"", "%22") : null, Charset.forName("UTF-8"));
			for (int i = 0; i < parsedQueryString.size(); i++)
			{
				String parameterName = parsedQueryString.get(i).getName().toLowerCase();
				if (parameterName.equals("query"))
					requestQuery.put(parameterName, parsedQueryString.get(i).getValue());
			}
			if (requestQuery.isEmpty())
				throw new WizardPanelInputException("Invalid request URL. The request URL must have the format "
					+ "'https://www.ebi.ac.uk/europepmc/webservices/rest/search?query=...'.");

		}
		if (requestQuery.isEmpty())
			throw new IOException("Invalid request URL.");

		// Recorded for every source, but compared below only when the source is Europe PMC (9).
		data.setDownloadReferenceData(requestDownloadReferenceDataCheckBox.isSelected());

		// A new download happens when nothing is cached, the cache has no reader, the source
		// differs, the normalized query differs, or, for Europe PMC, the reference-data choice
		// changed. Otherwise the cached data and itemObjects are reused.
		if ((this.data == null) || (this.data.getBibFileReader() == null) || (this.data.getDataSource() != data.getDataSource()) ||
			(!this.data.sameRequestURL(requestQuery.toString())) || ((dataSource == 9) && (this.data.getDownloadReferenceData() != data.getDownloadReferenceData())))
		{
			getWizard().setBusyDeterminate(true);
			getWizard().setBusyProgressBar(0);
			getWizard().setBusyDescription("Downloading data...");
			// The total is fetched first, so requests above 50000 results fail before any page is
			// downloaded.
			int nResults = downloader.getNResultsQuery(requestQuery);
			int maxResults = 50000;
			if (nResults > maxResults)
				throw new IOException("Number of documents for the API request (" + nResults + ") exceeds the maximum number of documents (" + maxResults + ").");
			if (nResults > 0)
			{
				downloader.reset();
				// OpenAlex pages hold 100 records; Crossref and Europe PMC pages hold 500.
				int pageSize = ((dataSource == 10) ? 100 : 500);
				int page = 0;
				boolean stop = false;
				while (!stop)
				{
					// The loop ends when downloadQuery returns true. Progress is pages done times
					// page size over the total, for example 1000 results at 500 per page report 50
					// and then 100.
					stop = downloader.downloadQuery(requestQuery, pageSize);
					getWizard().setBusyProgressBar((int) ((page + 1.0) * pageSize / nResults * 100));
					page++;
				}
			}

			// A zero count skips the page loop, so this check then throws, as it does when the
			// pages held no records.
			if (downloader.getNItemObjects() == 0)
				throw new IOException("API request has yielded no results.");

			getWizard().setBusyDescription("Processing data...");
			JSONArray downloadedItemObjects = downloader.getItemObjects();
			// The reader turns the raw records into Documents and reports which fields are
			// present.
			reader.openJSONData(downloadedItemObjects);
			Documents documents = reader.getDocuments();
			int nDocuments = documents.getNDocuments();
			if (nDocuments == 0)
				throw new IOException("Error while processing " + data.getDataSourceLabel() + " data: No data available.");
			// At least one of references, authors, affiliations, author keywords or database
			// keywords must exist, or no analysis in exitPanelFinish can use the data.
			if (!reader.hasReferencesField() && !reader.hasAuthorsField() && !reader.hasAffiliationsField() && !reader.hasAuthorKeywordsField() && !reader.hasDatabaseKeywordsField())
				throw new WizardPanelInputException("Error while processing " + data.getDataSourceLabel() + " data: Cannot find author, keyword, or cited reference field.");

			// The request string, reader and raw records are stored before the field is replaced,
			// so the field never points at a partly filled object.
			data.setRequestURL(requestQuery.toString());
			data.setBibFileReader(reader);
			itemObjects = downloadedItemObjects;
			this.data = data;
		}

		// Runs on both paths. On a cache hit it writes the itemObjects kept from the earlier
		// download.
		String JSONFileString = requestSaveJSONComboBoxFileChooser.getText();
		File JSONFile = null;
		if (!JSONFileString.isEmpty())
			JSONFile = checkFileToSave(requestSaveJSONComboBoxFileChooser.getFile(JSONFileString), "json");
		if (JSONFile != null)
		{
			getWizard().setBusyDescription("Saving data in JSON file...");
			writer.saveJSONFile(JSONFile, itemObjects);
		}
		// The chooser remembers the typed name only after a save was attempted.
		if (JSONFile != null)
			requestSaveJSONComboBoxFileChooser.saveText(JSONFileString);
	}

	/**
	 * Validates the search fields, translates them into each API's query form in a sorted map, and
	 * downloads and caches the same way as processRequest, but compares with sameSearchQuery.
	 * Crossref results are then narrowed to documents whose title contains the search word. Fields
	 * disabled for an API are still read, but only the branch for that API uses them.
	 */
	private void processSearchQuery(CreateMapWizardDataBibliographicMap data, int dataSource, JSONFileAdvancedDownloader downloader, JSONFileReader reader, JSONFileWriter writer) throws IOException, InterruptedException, WizardPanelInputException
	{
		data.setDataSource(dataSource);
		String authorString = searchAuthorField.getText().trim();
		String ORCIDString = searchORCIDField.getText().trim();
		String affiliationString = searchAffiliationField.getText().trim();
		String RORIDString = searchRORIDField.getText().trim();
		String journalString = searchJournalField.getText().trim();
		String ISSNString = searchISSNField.getText().trim();
		String textString = searchTextField.getText().trim();
		String beginYearString = searchBeginYearField.getText().trim();
		String endYearString = searchEndYearField.getText().trim();

		// Crossref takes one ORCID, such as 0000-0002-1825-0097. The others also accept several
		// joined by an upper-case OR with surrounding whitespace. A final X is allowed only in the
		// check digit.
		if (!ORCIDString.isEmpty())
		{
			if (dataSource == 8)
			{
				if (!ORCIDString.matches("^\\d{4}-\\d{4}-\\d{4}-(\\d{3}X|\\d{4})$"))
					throw new IOException("ORCID is not valid.");
			}
			else
			{
				if (!ORCIDString.matches("^(\\d{4}-\\d{4}-\\d{4}-(\\d{3}X|\\d{4}))(\\s+[O][R]\\s+\\d{4}-\\d{4}-\\d{4}-(\\d{3}X|\\d{4}))*$"))
					throw new IOException("ORCID is not valid.");
			}
		}
		// Nine lower-case letters or digits, such as 027bh9e22. No pattern is checked for Europe
		// PMC, whose ROR field is disabled and unused.
		if (!RORIDString.isEmpty())
		{
			if (dataSource == 8)
			{
				if (!RORIDString.matches("^[a-z0-9]{9}$"))
					throw new IOException("ROR ID is not valid.");
			}
			else if (dataSource == 10)
			{
				if (!RORIDString.matches("^([a-z0-9]{9})(\\s+OR\\s+[a-z0-9]{9})*$"))
					throw new IOException("ROR ID is not valid.");
			}
		}
		// Four digits, a hyphen, three digits and a check character of 0-9, x or X, such as
		// 2641-3337. Only Crossref is limited to a single ISSN.
		if (!ISSNString.isEmpty())
		{
			if (dataSource == 8)
			{
				if (!ISSNString.matches("^\\d{4}-\\d{3}[0-9xX]$"))
					throw new IOException("ISSN is not valid.");
			}
			else
			{
				if (!ISSNString.matches("^(\\d{4}-\\d{3}[0-9xX])(\\s+OR\\s+\\d{4}-\\d{3}[0-9xX])*$"))
					throw new IOException("ISSN is not valid.");
			}
		}
		// Years must be exactly four digits. Because both strings then have the same length,
		// compareTo orders them numerically: "2021" after "2019" is rejected as a begin year
		// against an end of 2019.
		if (!beginYearString.isEmpty() && !beginYearString.matches("^[0-9][0-9][0-9][0-9]$"))
			throw new IOException("Begin year is not valid.");
		if (!endYearString.isEmpty() && !endYearString.matches("^[0-9][0-9][0-9][0-9]$"))
			throw new IOException("End year is not valid.");
		if (!beginYearString.isEmpty() && !endYearString.isEmpty() && (beginYearString.compareTo(endYearString) > 0))
			throw new IOException("Begin year cannot be greater than end year.");

		Map<String, Object> searchQuery = new TreeMap<String, Object>();
		// Crossref uses query.bibliographic for the text and a single comma-separated filter for
		// the rest. Author and affiliation are not used here.
		if (dataSource == 8)
		{
			if (!textString.isEmpty())
			{
				// Any space rejects the text. It is then passed through a PatternMatcher built
				// from the non-alphanumeric pattern before becoming query.bibliographic.
				if (textString.contains(" "))
					throw new IOException("Text must consist of only one word.");
				PatternMatcher m = new PatternMatcher("[^A-Za-z0-9\\s]+", "");
				String cleanedTextString = m.replace(textString);
				searchQuery.put("query.bibliographic", cleanedTextString);
			}
			// Example: ORCID 0000-0002-1825-0097 and begin year 2018 give
			// "orcid:0000-0002-1825-0097,from-pub-date:2018-01-01". The end year becomes a 31
			// December until-pub-date.
			String queryString = "";
			if (!ORCIDString.isEmpty())
				queryString += (!queryString.isEmpty() ? "," : "") + "orcid:" + ORCIDString;
			if (!RORIDString.isEmpty())
				queryString += (!queryString.isEmpty() ? "," : "") + "ror-id:" + RORIDString;
			if (!journalString.isEmpty())
				queryString += (!queryString.isEmpty() ? "," : "") + "container-title:" + journalString;
			if (!ISSNString.isEmpty())
				queryString += (!queryString.isEmpty() ? "," : "") + "issn:" + ISSNString;
			if (!beginYearString.isEmpty())
				queryString += (!queryString.isEmpty() ? "," : "") + "from-pub-date:" + beginYearString + "-01-01";
			if (!endYearString.isEmpty())
				queryString += (!queryString.isEmpty() ? "," : "") + "until-pub-date:" + endYearString + "-12-31";
			if (!queryString.isEmpty())
				searchQuery.put("filter", queryString);
		}
		else if (dataSource == 10)
		{
			// OpenAlex combines every field into one filter string. Within a field, terms are
			// lowercased and joined with "|" after a single prefix; fields are joined with ",".
			// Example: "A1234567890 OR A2345678901" becomes "author.id:a1234567890|a2345678901".
			String filterString = "";
			if (!authorString.isEmpty())
			{
				String cleanedAuthorString = authorString.replaceAll("\\s+", " ");
				cleanedAuthorString = cleanedAuthorString.trim();
				// The plain "OR" split also cuts inside a token, which suits ID fields but not
				// names. Affiliation and text instead use a pattern that splits only on OR as a
				// whole word.
				String[] splittedSearchString = cleanedAuthorString.split("OR");
				String subFilterString = "";
				for (int i = 0; i < splittedSearchString.length; i++)
				{
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty())
						subFilterString += (subFilterString.isEmpty() ? "author.id:" : "|") + searchTerm;
				}
				if (!subFilterString.isEmpty())
					filterString += (!filterString.isEmpty() ? "," : "") + subFilterString;
			}
			if (!ORCIDString.isEmpty())
			{
				String cleanedORCIDString = ORCIDString.replaceAll("\\s+", " ");
				cleanedORCIDString = cleanedORCIDString.trim();
				String[] splittedSearchString = cleanedORCIDString.split("OR");
				String subFilterString = "";
				for (int i = 0; i < splittedSearchString.length; i++)
				{
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty())
						subFilterString += (subFilterString.isEmpty() ? "author.orcid:" : "|") + searchTerm;
				}
				if (!subFilterString.isEmpty())
					filterString += (!filterString.isEmpty() ? "," : "") + subFilterString;
			}
			if (!affiliationString.isEmpty())
			{
				// Double quotes become spaces because each term is wrapped in quotes below. The
				// split pattern keeps "Oregon State University" whole, and "Leiden University OR
				// Utrecht University" gives raw_affiliation_string.search:"leiden
				// university"|"utrecht university".
				String cleanedAffiliationString = affiliationString.replaceAll("[\"]", " ");
				cleanedAffiliationString = cleanedAffiliationString.replaceAll("\\s+", " ");
				cleanedAffiliationString = cleanedAffiliationString.trim();
				String[] splittedSearchString = cleanedAffiliationString.split("([ ]OR[ ])|(^OR[ ])|([ ]OR$)|(^OR$)");
				String subFilterString = "";
				for (int i = 0; i < splittedSearchString.length; i++)
				{
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty())
						subFilterString += (subFilterString.isEmpty() ? "raw_affiliation_string.search:" : "|") + "\"" + searchTerm + "\"";
				}
				if (!subFilterString.isEmpty())
					filterString += (!filterString.isEmpty() ? "," : "") + subFilterString;
			}
			if (!RORIDString.isEmpty())
			{
				String cleanedRORIDString = RORIDString.replaceAll("\\s+", " ");
				cleanedRORIDString = cleanedRORIDString.trim();
				String[] splittedSearchString = cleanedRORIDString.split("OR");
				String subFilterString = "";
				for (int i = 0; i < splittedSearchString.length; i++)
				{
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty())
						subFilterString += (subFilterString.isEmpty() ? "institutions.ror:" : "|") + searchTerm;
				}
				if (!subFilterString.isEmpty())
					filterString += (!filterString.isEmpty() ? "," : "") + subFilterString;
			}
			if (!journalString.isEmpty())
			{
				String cleanedJournalString = journalString.replaceAll("\\s+", " ");
				cleanedJournalString = cleanedJournalString.trim();
				String[] splittedSearchString = cleanedJournalString.split("OR");
				String subFilterString = "";
				for (int i = 0; i < splittedSearchString.length; i++)
				{
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty())
						subFilterString += (subFilterString.isEmpty() ? "primary_location.source.id:" : "|") + searchTerm;
				}
				if (!subFilterString.isEmpty())
					filterString += (!filterString.isEmpty() ? "," : "") + subFilterString;
			}
			if (!ISSNString.isEmpty())
			{
				String cleanedISSNString = ISSNString.replaceAll("\\s+", " ");
				cleanedISSNString = cleanedISSNString.trim();
				String[] splittedSearchString = cleanedISSNString.split("OR");
				String subFilterString = "";
				for (int i = 0; i < splittedSearchString.length; i++)
				{
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty())
						subFilterString += (subFilterString.isEmpty() ? "primary_location.source.issn:" : "|") + searchTerm;
				}
				if (!subFilterString.isEmpty())
					filterString += (!filterString.isEmpty() ? "," : "") + subFilterString;
			}
			if (!textString.isEmpty())
			{
				String cleanedTextString = textString.replaceAll("[\"]", " ");
				cleanedTextString = cleanedTextString.replaceAll("\\s+", " ");
				cleanedTextString = cleanedTextString.trim();
				String[] splittedSearchString = cleanedTextString.split("([ ]OR[ ])|(^OR[ ])|([ ]OR$)|(^OR$)");
				String subFilterString = "";
				for (int i = 0; i < splittedSearchString.length; i++)
				{
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty())
					{
						// The selected scope picks the filter key: title.search, abstract.search
						// (labelled "Abstract" for OpenAlex) or fulltext.search. Every term in the
						// field uses the same key.
						if (searchTextTitleRadioButton.isSelected())
							subFilterString += (subFilterString.isEmpty() ? "title.search:" : "|") + "\"" + searchTerm + "\"";
						else if (searchTextTitleAndAbstractRadioButton.isSelected())
							subFilterString += (subFilterString.isEmpty() ? "abstract.search:" : "|") + "\"" + searchTerm + "\"";
						else
							subFilterString += (subFilterString.isEmpty() ? "fulltext.search:" : "|") + "\"" + searchTerm + "\"";
					}
				}
				if (!subFilterString.isEmpty())
					filterString += (!filterString.isEmpty() ? "," : "") + subFilterString;
			}
			if (!beginYearString.isEmpty())
			{
				// parseInt turns the validated four-digit string into the year printed in
				// from_publication_date; the end year gets 31 December.
				int beginYear = Integer.parseInt(beginYearString);
				filterString += (!filterString.isEmpty() ? "," : "") + "from_publication_date:" + beginYear + "-01-01";
			}
			if (!endYearString.isEmpty())
			{
				int endYear = Integer.parseInt(endYearString);
				filterString += (!filterString.isEmpty() ? "," : "") + "to_publication_date:" + endYear + "-12-31";
			}
			if (!filterString.isEmpty())
				searchQuery.put("filter", filterString);
		}
		else if (dataSource == 9)
		{
			// Europe PMC uses one query string. Each field becomes a parenthesized group of
			// field:"term" parts joined with OR, and groups are joined with AND. Example: author
			// "Smith AB" and years 2015 to 2020 give (AUTH:"smith ab") AND PUB_YEAR:[2015 TO
			// 2020].
			String queryString = "";
			if (!authorString.isEmpty())
			{
				String cleanedAuthorString = authorString.replaceAll("[\"]", " ");
				cleanedAuthorString = cleanedAuthorString.replaceAll("\\s+", " ");
				cleanedAuthorString = cleanedAuthorString.trim();
				// Only OR as a separate word splits names. A field holding just "OR" is not
				// matched by this pattern, unlike the OpenAlex and Europe PMC text patterns.
				String[] splittedSearchString = cleanedAuthorString.split("([ ]OR[ ])|(^OR[ ])|([ ]OR$)");
				String subQueryString = "";
				for (int i = 0; i < splittedSearchString.length; i++)
				{
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty())
						subQueryString += (!subQueryString.isEmpty() ? " OR " : "") + "AUTH:\"" + searchTerm + "\"";
				}
				if (!subQueryString.isEmpty())
					queryString += (!queryString.isEmpty() ? " AND " : "") + "(" + subQueryString + ")";
			}
			if (!ORCIDString.isEmpty())
			{
				String cleanedORCIDString = ORCIDString.replaceAll("\\s+", " ");
				cleanedORCIDString = cleanedORCIDString.trim();
				String[] splittedSearchString = cleanedORCIDString.split("OR");
				String subQueryString = "";
				for (int i = 0; i < splittedSearchString.length; i++)
				{
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty())
						subQueryString += (!subQueryString.isEmpty() ? " OR " : "") + "AUTHORID:\"" + searchTerm + "\"";
				}
				if (!subQueryString.isEmpty())
					queryString += (!queryString.isEmpty() ? " AND " : "") + "(" + subQueryString + ")";
			}
			if (!affiliationString.isEmpty())
			{
				String cleanedAffiliationString = affiliationString.replaceAll("[\"]", " ");
				cleanedAffiliationString = cleanedAffiliationString.replaceAll("\\s+", " ");
				cleanedAffiliationString = cleanedAffiliationString.trim();
				String[] splittedSearchString = cleanedAffiliationString.split("([ ]OR[ ])|(^OR[ ])|([ ]OR$)");
				String subQueryString = "";
				for (int i = 0; i < splittedSearchString.length; i++)
				{
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty())
						subQueryString += (!subQueryString.isEmpty() ? " OR " : "") + "AFF:\"" + searchTerm + "\"";
				}
				if (!subQueryString.isEmpty())
					queryString += (!queryString.isEmpty() ? " AND " : "") + "(" + subQueryString + ")";
			}
			if (!journalString.isEmpty())
			{
				String cleanedJournalString = journalString.replaceAll("[\"]", " ");
				cleanedJournalString = cleanedJournalString.replaceAll("\\s+", " ");
				cleanedJournalString = cleanedJournalString.trim();
				String[] splittedSearchString = cleanedJournalString.split("([ ]OR[ ])|(^OR[ ])|([ ]OR$)");
				String subQueryString = "";
				for (int i = 0; i < splittedSearchString.length; i++)
				{
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty())
						subQueryString += (!subQueryString.isEmpty() ? " OR " : "") + "JOURNAL:\"" + searchTerm + "\"";
				}
				if (!subQueryString.isEmpty())
					queryString += (!queryString.isEmpty() ? " AND " : "") + "(" + subQueryString + ")";
			}
			if (!ISSNString.isEmpty())
			{
				String cleanedISSNString = ISSNString.replaceAll("[\"]", " ");
				cleanedISSNString = cleanedISSNString.replaceAll("\\s+", " ");
				cleanedISSNString = cleanedISSNString.trim();
				String[] splittedSearchString = cleanedISSNString.split("OR");
				String subQueryString = "";
				for (int i = 0; i < splittedSearchString.length; i++)
				{
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty())
						subQueryString += (!subQueryString.isEmpty() ? " OR " : "") + "ISSN:\"" + searchTerm + "\"";
				}
				if (!subQueryString.isEmpty())
					queryString += (!queryString.isEmpty() ? " AND " : "") + "(" + subQueryString + ")";
			}
			if (!textString.isEmpty())
			{
				// NFD decomposition followed by removal of combining marks strips diacritics, so
				// "café" is searched as "cafe". This happens before quotes and whitespace are
				// cleaned.
				String cleanedTextString = Normalizer.normalize(textString, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+",  "");
				cleanedTextString = cleanedTextString.replaceAll("[\"]", " ");
				cleanedTextString = cleanedTextString.replaceAll("\\s+", " ");
				cleanedTextString = cleanedTextString.trim();
				String[] splittedSearchString = cleanedTextString.split("([ ]OR[ ])|(^OR[ ])|([ ]OR$)|(^OR$)");
				String subQueryString = "";
				for (int i = 0; i < splittedSearchString.length; i++)
				{
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty())
					{
						// Wider scopes add fields per term: Title gives TITLE only, the middle
						// option adds ABSTRACT, and Full text adds ABSTRACT and BODY, all joined
						// by OR inside the group.
						if (searchTextTitleRadioButton.isSelected())
							subQueryString += (!subQueryString.isEmpty() ? " OR " : "") + "TITLE:\"" + searchTerm + "\"";
						else if (searchTextTitleAndAbstractRadioButton.isSelected())
							subQueryString += (!subQueryString.isEmpty() ? " OR " : "") + "TITLE:\"" + searchTerm + "\" OR ABSTRACT:\"" + searchTerm + "\"";
						else
							subQueryString += (!subQueryString.isEmpty() ? " OR " : "") + "TITLE:\"" + searchTerm + "\" OR ABSTRACT:\"" + searchTerm + "\" OR BODY:\"" + searchTerm + "\"";
					}
				}
				if (!subQueryString.isEmpty())
					queryString += (!queryString.isEmpty() ? " AND " : "") + "(" + subQueryString + ")";
			}
			// A missing end is filled with 9999 and a missing begin with 0, so one year alone
			// still gives a closed range such as PUB_YEAR:[2018 TO 9999].
			if (!beginYearString.isEmpty() && !endYearString.isEmpty())
				queryString += (!queryString.isEmpty() ? " AND " : "") + "PUB_YEAR:[" + beginYearString + " TO " + endYearString + "]";
			else if (!beginYearString.isEmpty())
				queryString += (!queryString.isEmpty() ? " AND " : "") + "PUB_YEAR:[" + beginYearString + " TO 9999]";
			else if (!endYearString.isEmpty())
				queryString += (!queryString.isEmpty() ? " AND " : "") + "PUB_YEAR:[0 TO " + endYearString + "]";
			if (!queryString.isEmpty())
				searchQuery.put("query", queryString);
		}
		// Fields that only produce empty terms, such as a field holding just "OR", leave the map
		// empty and end here.
		if (searchQuery.isEmpty())
			throw new IOException("No search criteria have been specified.");
		
		data.setDownloadReferenceData(searchDownloadReferenceDataCheckBox.isSelected());

		// Same cache rule as processRequest, but keyed on the sorted search map's string.
		if ((this.data == null) || (this.data.getBibFileReader() == null) || (this.data.getDataSource() != data.getDataSource()) ||
			(!this.data.sameSearchQuery(searchQuery.toString())) || ((dataSource == 9) && (this.data.getDownloadReferenceData() != data.getDownloadReferenceData())))
		{
			getWizard().setBusyDeterminate(true);
			getWizard().setBusyProgressBar(0);
			getWizard().setBusyDescription("Downloading data...");
			int nResults = downloader.getNResultsQuery(searchQuery);
			int maxResults = 50000;
			if (nResults > maxResults)
				throw new IOException("Number of documents matching the search criteria (" + nResults + ") exceeds the maximum number of documents (" + maxResults + ").");
			if (nResults > 0)
			{
				downloader.reset();
				// OpenAlex pages hold 100 records and the others 500; the loop and progress
				// formula match processRequest.
				int pageSize = ((dataSource == 10) ? 100 : 500);
				int page = 0;
				boolean stop = false;
				while (!stop)
				{
					stop = downloader.downloadQuery(searchQuery, pageSize);
					getWizard().setBusyProgressBar((int) ((page + 1.0) * pageSize / nResults * 100));
					page++;
				}
			}
			if (downloader.getNItemObjects() == 0)
				throw new IOException("There are no documents that match the search criteria.");

			getWizard().setBusyDescription("Processing data...");
			JSONArray downloadedItemObjects = downloader.getItemObjects();
			reader.openJSONData(downloadedItemObjects);
			Documents documents = reader.getDocuments();
			// Crossref matches the text loosely, so keep only documents whose title contains it
			if ((dataSource == 8) && (!textString.isEmpty()))
			{
				// Same cleaning as when the query was built, plus lower-casing. Documents with a
				// null title are removed as well, and removal happens before the count below, so
				// an empty result still reports "No data available".
				PatternMatcher m = new PatternMatcher("[^A-Za-z0-9\\s]+", "");
				String cleanedTextString = m.replace(textString).toLowerCase();
				ArrayList<Document> documentsToRemove = new ArrayList<Document>();
				for (int i = 0; i < documents.getNDocuments(); i++)
				{
					Document document = documents.getDocument(i);
					if ((document.title == null) || (!document.title.toLowerCase().contains(cleanedTextString)))
						documentsToRemove.add(document);
				}
				documents.removeDocuments(documentsToRemove);
			}

			int nDocuments = documents.getNDocuments();
			if (nDocuments == 0)
				throw new IOException("Error while processing " + data.getDataSourceLabel() + " data: No data available.");
			if (!reader.hasReferencesField() && !reader.hasAuthorsField() && !reader.hasAffiliationsField() && !reader.hasAuthorKeywordsField() && !reader.hasDatabaseKeywordsField())
				throw new WizardPanelInputException("Error while processing " + data.getDataSourceLabel() + " data: Cannot find author, keyword, or cited reference field.");

			data.setSearchQuery(searchQuery.toString());
			data.setBibFileReader(reader);
			itemObjects = downloadedItemObjects;
			this.data = data;
		}

		// Optional save of the raw JSON, on a new download or a cache hit alike.
		String JSONFileString = searchSaveJSONComboBoxFileChooser.getText();
		File JSONFile = null;
		if (!JSONFileString.isEmpty())
			JSONFile = checkFileToSave(searchSaveJSONComboBoxFileChooser.getFile(JSONFileString), "json");
		if (JSONFile != null)
		{
			getWizard().setBusyDescription("Saving data in JSON file...");
			writer.saveJSONFile(JSONFile, itemObjects);
		}
		if (JSONFile != null)
			searchSaveJSONComboBoxFileChooser.saveText(JSONFileString);
	}

	/**
	 * Checks that the chosen DOI files exist, reads all their DOIs, downloads the matching records
	 * in batches shaped for each API, and caches by source, file list and, for Europe PMC, the
	 * reference-data choice. The raw JSON can then be saved. The DOI file text is remembered in
	 * its chooser once everything succeeds.
	 */
	private void processDOIFiles(CreateMapWizardDataBibliographicMap data, int dataSource, JSONFileDownloader downloader, JSONFileReader reader, JSONFileWriter writer) throws IOException, InterruptedException, WizardPanelInputException
	{
		data.setDataSource(dataSource);
		String DOIFileString = DOIOpenDOIComboBoxFileChooser.getText();
		if (DOIFileString.isEmpty())
			throw new WizardPanelInputException("Enter the name of a DOI file.");

		Vector<File> DOIFiles = null;
		try
		{
			// Chooser parsing errors are rethrown as input errors, so their message reaches the
			// user.
			DOIFiles = DOIOpenDOIComboBoxFileChooser.getFiles(DOIFileString);
		}
		catch (ComboBoxFileChooserException e)
		{
			throw new WizardPanelInputException(e.getMessage());
		}
		// Every file must exist before anything is read or downloaded.
		for (int i = 0; i < DOIFiles.size(); i++)
		{
			File DOIFile = DOIFiles.get(i);
			if (!DOIFile.isFile())
				throw new WizardPanelInputException("DOI file '" + FileParser.formatFileNameForErrorMessage(DOIFile.getName()) + "' cannot be found.");
		}
		
		data.setDownloadReferenceData(DOIDownloadReferenceDataCheckBox.isSelected());

		// The cache compares the list of DOI files, not their contents. Editing a file and
		// pressing Next again with the same files reuses the earlier download.
		if ((this.data == null) || (this.data.getBibFileReader() == null) || (this.data.getDataSource() != data.getDataSource()) ||
			(!this.data.sameBibFiles(DOIFiles)) || ((dataSource == 9) && (this.data.getDownloadReferenceData() != data.getDownloadReferenceData())))
		{
			getWizard().setBusyDescription("Reading DOI file" + ((DOIFiles.size() > 1) ? "s" : "") + "...");
			// One reader collects the DOIs from all files into one list, read in file order.
			DOIFileReader doiFileReader = new DOIFileReader(fileSettings);
			for (int i = 0; i< DOIFiles.size(); i++)
				doiFileReader.openFile(DOIFiles.get(i));
			ArrayList<String> DOIs = doiFileReader.getDOIs();
			int nDOIs = DOIs.size();

			getWizard().setBusyDeterminate(true);
			getWizard().setBusyProgressBar(0);
			getWizard().setBusyDescription("Downloading data...");
			// DOIs are sent in batches, limited by the length of the encoded request
			if (dataSource == 8)
			{
				// Crossref batches start with one DOI and append ",doi:" plus the next DOI while
				// the URL-encoded string is still under 3000 characters. The test runs before
				// appending, so a batch can pass 3000 by its last DOI. Progress uses i, which
				// already points past the batch: 120 DOIs with a batch ending at 60 report 50.
				CrossrefFileDownloader CrossrefDownloader = ((CrossrefFileDownloader) downloader);
				int i = 0;
				while (i < nDOIs)
				{
					String queryString = ("doi:" + doiFileReader.getDOIs().get(i));
					i++;
					while ((i < nDOIs) && (URLEncoder.encode(queryString, "UTF-8").length() < 3000))
					{
						queryString += ",doi:" + doiFileReader.getDOIs().get(i);
						i++;
					}
					CrossrefDownloader.reset();
					CrossrefDownloader.downloadQuery(queryString, 1000);
					getWizard().setBusyProgressBar((int) ((i + 1.0) / nDOIs * 100));
				}
			}
			else if (dataSource == 10)
			{
				// OpenAlex writes "doi:" once and joins further DOIs with "|". A batch stops at 50
				// DOIs or when the encoded string reaches 3000 characters. Example: 120 short DOIs
				// go out as batches of 50, 50 and 20.
				OpenAlexFileDownloader OpenAlexDownloader = ((OpenAlexFileDownloader) downloader);
				int i = 0;
				while (i < nDOIs)
				{
					String filterString = "doi:" + doiFileReader.getDOIs().get(i);
					int nDOIsInFilterString = 1;
					i++;
					while ((i < nDOIs) && (nDOIsInFilterString < 50) && (URLEncoder.encode(filterString, "UTF-8").length() < 3000))
					{
						filterString += "|" + doiFileReader.getDOIs().get(i);
						nDOIsInFilterString++;
						i++;
					}
					OpenAlexDownloader.reset();
					OpenAlexDownloader.downloadQuery(filterString, 200);
					getWizard().setBusyProgressBar((int) ((i + 1.0) / nDOIs * 100));
				}
			}
			else if ((dataSource == 12) || (dataSource == 13) || (dataSource == 14))
			{
				// OCC, COCI and Wikidata take several DOIs joined by "__" in one downloadDOI call,
				// with batches capped near 1000 encoded characters.
				int i = 0;
				while (i < nDOIs)
				{
					String doiString = doiFileReader.getDOIs().get(i);
					i++;
					while ((i < nDOIs) && (URLEncoder.encode(doiString, "UTF-8").length() < 1000))
					{
						doiString += "__" + doiFileReader.getDOIs().get(i);
						i++;
					}
					downloader.downloadDOI(doiString);
					getWizard().setBusyProgressBar((int) ((i + 1.0) / nDOIs * 100));
				}
			}
			else
			{
				// Europe PMC and Semantic Scholar fetch one DOI per call, advancing the progress
				// bar after each.
				int i = 0;
				while (i < nDOIs)
				{
					downloader.downloadDOI(doiFileReader.getDOIs().get(i));
					i++;
					getWizard().setBusyProgressBar((int) ((i+ 1.0) / nDOIs * 100));
				}
			}
			// Zero records after every batch means none of the DOIs was found by this API.
			if (downloader.getNItemObjects() == 0)
				throw new IOException("Error while downloading data through the " + data.getDataSourceLabel() + " API: DOIs have not been found.");

			getWizard().setBusyDescription("Processing data...");
			JSONArray downloadedItemObjects = downloader.getItemObjects();
			reader.openJSONData(downloadedItemObjects);
			Documents documents = reader.getDocuments();
			int nDocuments = documents.getNDocuments();
			if (nDocuments == 0)
				throw new IOException("Error while processing " + data.getDataSourceLabel() + " data: No data available.");
			if (!reader.hasReferencesField() && !reader.hasAuthorsField() && !reader.hasAffiliationsField() && !reader.hasAuthorKeywordsField() && !reader.hasDatabaseKeywordsField())
				throw new WizardPanelInputException("Error while processing " + data.getDataSourceLabel() + " data: Cannot find author, keyword, or cited reference field.");

			// The file list is what sameBibFiles compares on the next visit.
			data.setBibFiles(DOIFiles);
			data.setBibFileReader(reader);
			itemObjects = downloadedItemObjects;
			this.data = data;
		}
		String JSONFileString = DOISaveJSONComboBoxFileChooser.getText();
		File JSONFile = null;
		if (!JSONFileString.isEmpty())
			JSONFile = checkFileToSave(DOISaveJSONComboBoxFileChooser.getFile(JSONFileString), "json");
		if (JSONFile != null)
		{
			getWizard().setBusyDescription("Saving data in JSON file...");
			writer.saveJSONFile(JSONFile, itemObjects);
		}
		// The DOI file text is remembered on every successful pass. The JSON target is remembered
		// only when a save was attempted.
		DOIOpenDOIComboBoxFileChooser.saveText(DOIFileString);
		if (JSONFile != null)
			DOISaveJSONComboBoxFileChooser.saveText(JSONFileString);
	}

	/**
	 * Reads previously saved JSON files with the reader for the chosen source. It caches by source
	 * and file list only, since no download and no reference-data choice are involved.
	 * dataSourceFieldException ends the message shown when the files contain none of the usable
	 * fields.
	 */
	private void processJSONFiles(CreateMapWizardDataBibliographicMap data, int dataSource, JSONFileReader reader, String dataSourceFieldException) throws IOException, WizardPanelInputException
	{
		data.setDataSource(dataSource);
		String JSONFileString = JSONOpenJSONComboBoxFileChooser.getText();
		// The message names the source's file label from the data object, set just above.
		if (JSONFileString.isEmpty())
			throw new WizardPanelInputException("Enter the name of a " + data.getDataSourceFileLabel() + " file.");
		
		Vector<File> JSONFiles = null;
		try
		{
			JSONFiles = JSONOpenJSONComboBoxFileChooser.getFiles(JSONFileString);
		}
		catch (ComboBoxFileChooserException e)
		{
			throw new WizardPanelInputException(e.getMessage());
		}
		for (int i = 0; i < JSONFiles.size(); i++)
		{
			File JSONFile = JSONFiles.get(i);
			if (!JSONFile.isFile())
				throw new WizardPanelInputException(data.getDataSourceFileLabel() + " file '" + FileParser.formatFileNameForErrorMessage(JSONFile.getName()) + "' cannot be found.");
		}

		// No reference-data comparison here, unlike the download tabs.
		if ((this.data == null) || (this.data.getBibFileReader() == null) || (this.data.getDataSource() != data.getDataSource()) || (!this.data.sameBibFiles(JSONFiles)))
		{
			// A single file shows only a description. Several files switch to a determinate bar
			// advanced per file, for example 25, 50, 75, 100 for four files.
			if (JSONFiles.size() == 1)
			{
				getWizard().setBusyDescription("Reading JSON file...");
				reader.openFile(JSONFiles.get(0));
			}
			else
			{
				getWizard().setBusyDeterminate(true);
				getWizard().setBusyProgressBar(0);
				getWizard().setBusyDescription("Reading JSON files...");
				for (int i=0; i< JSONFiles.size(); i++)
				{
					reader.openFile(JSONFiles.get(i));
					getWizard().setBusyProgressBar((int) ((i + 1.0) / JSONFiles.size() * 100));
				}
			}
			Documents documents = reader.getDocuments();
			int nDocuments = documents.getNDocuments();
			// Zero documents across all files is reported as empty files, with the wording
			// adjusted for one or several files.
			if (nDocuments == 0)
				throw new IOException("Error while reading " + data.getDataSourceFileLabel() + " file" + ((JSONFiles.size() > 1) ? "s: Files are" : ": File is") + " empty.");
			if (!reader.hasReferencesField() && !reader.hasAuthorsField() && !reader.hasAffiliationsField() && !reader.hasAuthorKeywordsField() && !reader.hasDatabaseKeywordsField())
				throw new WizardPanelInputException("Error while reading " + data.getDataSourceFileLabel() + " file" + ((JSONFiles.size() > 1) ? "s" : "") + ": " + dataSourceFieldException);

			data.setBibFiles(JSONFiles);
			data.setBibFileReader(reader);
			// Replaced only after the checks pass, so a failed read keeps the earlier cache.
			this.data = data;
		}
		JSONOpenJSONComboBoxFileChooser.saveText(JSONFileString);
	}
   
	/**
	 * Returns the file to write, with the expected extension added when missing, or null if the
	 * file exists and the user declined to replace it. Example: "results" becomes "results.json",
	 * "results.txt" becomes "results.txt.json", and "results.json" is kept.
	 */
	private File checkFileToSave(File file, String filterExtension)
	{
		String fileExtension = AdvancedFileFilter.getExtension(file);
		if ((fileExtension == null) || (!fileExtension.equals(filterExtension)))
			file = new File(file.getPath() + "." + filterExtension);

		boolean replaceFile = true;
		if (file.exists())
		{
			final String fileName = FileParser.formatFileNameForErrorMessage(file.getName());
			// The confirmation dialog runs on the event dispatch thread through a FutureTask.
			// invokeAndWait blocks the calling thread until the user answers, and get then reads
			// the chosen option.
			FutureTask<Integer> dialogTask = new FutureTask<Integer>(new Callable<Integer>()
			{
				@Override
				public Integer call()
				{
					return JOptionPane.showOptionDialog(CreateMapWizardPanel3bc.this, "The file '" + fileName + "' already exists. Do you want to replace it?", "Replace File", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
				}
			});
			// NO is the default, so an interrupted wait or a failed dialog, whose exceptions are
			// swallowed below, counts as declining and the method returns null.
			int option = JOptionPane.NO_OPTION;
			try
			{
				SwingUtilities.invokeAndWait(dialogTask);
				option = dialogTask.get();
			}
			catch (InvocationTargetException | InterruptedException | ExecutionException e)
			{
			}
			replaceFile = (option == JOptionPane.YES_OPTION);
		}

		// A file that does not exist is returned as is; an existing one only when the user chose
		// Yes.
		if (!file.exists() || (file.exists() && replaceFile))
			return file;
		else
			return null;
	}
}
