/*
 * Collects bibliographic input on four tabs (an API request URL, a structured search, DOI files,
 * or saved JSON files) and turns it into documents for building a term map. On leaving the panel,
 * exitPanelNext reads the selected tab and API, creates a matching downloader, reader and writer,
 * and passes them to one process method. That method validates the input, downloads or reads the
 * data, parses it into documents and can save the raw JSON. The last successful result stays in
 * the data and itemObjects fields and is reused while the source and request key are unchanged.
 * exitPanelFinish runs the same step, then has panel 5c extract terms and trims them to a default
 * count.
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
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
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
 * The class is its own ActionListener, FocusListener and MouseListener. One actionPerformed,
 * focusGained and mousePressed therefore serve every combo box, text field and popup item
 * registered with this, and each handler tells them apart by comparing the event source with the
 * fields.
 */
public class CreateMapWizardPanel3cd extends WizardPanel implements ActionListener, FocusListener, MouseListener {

	/**
	 * Identifier passed to the WizardPanel constructor. It is the same kind of key that
	 * getNextPanelIdentifier returns and that getWizard().getPanel looks up.
	 */
	public final static String IDENTIFIER = "3cd";

	/**
	 * The tabs are added in this order, so each constant is both the value
	 * fileTabbedPane.getSelectedIndex() returns and the index into API_OPTION_TITLE and
	 * API_OPTION_MNEMONIC. Changing the order in which tabs are added means renumbering these
	 * together.
	 */
	public final static int REQUEST_API_OPTION = 0;
	public final static int SEARCH_API_OPTION = 1;
	public final static int DOI_API_OPTION = 2;
	public final static int JSON_API_OPTION = 3;

	public final static String[] API_OPTION_TITLE = { "API Request", "Search Query", "DOI", "JSON" };
	public final static char[] API_OPTION_MNEMONIC = { 'R', 'S', 'D', 'J' };

	/**
	 * These are indices into API_LABEL, not the data source numbers the process methods receive.
	 * exitPanelNext turns each selected label into its number, for example OPENALEX into 11 and
	 * CROSSREF into 9.
	 */
	public final static int OPENALEX = 0;
	public final static int CROSSREF = 1;
	public final static int EUROPE_PMC = 2;
	public final static int SEMANTIC_SCHOLAR = 3;
	public final static int OCC = 4;
	public final static int COCI = 5;
	public final static int WIKIDATA = 6;

	/**
	 * Each label is the DATA_SOURCE_LABEL entry at the same index that exitPanelNext later passes
	 * as dataSource for that API. OPENALEX shows entry 11 and is processed with 11, CROSSREF uses
	 * 9, EUROPE_PMC 10, and so on through WIKIDATA at 15. The combo boxes hold these strings, and
	 * the selected API is recognised by string equality against them.
	 */
	public final static String[] API_LABEL = { CreateMapWizardDataTermMap.DATA_SOURCE_LABEL[11], CreateMapWizardDataTermMap.DATA_SOURCE_LABEL[9], CreateMapWizardDataTermMap.DATA_SOURCE_LABEL[10], CreateMapWizardDataTermMap.DATA_SOURCE_LABEL[12], CreateMapWizardDataTermMap.DATA_SOURCE_LABEL[13], CreateMapWizardDataTermMap.DATA_SOURCE_LABEL[14], CreateMapWizardDataTermMap.DATA_SOURCE_LABEL[15] };

	/**
	 * Its selected index alone decides which of the four process methods exitPanelNext calls.
	 */
	private JTabbedPane fileTabbedPane;

	/**
	 * Request tab controls. updateSearchControls rewrites the help text of requestRequestLabel and
	 * the two HTML panes whenever the API selection changes.
	 */
	private JComboBox<String> requestAPIComboBox;
	private HelpLabel requestRequestLabel;
	private JTextArea requestRequestTextArea;
	private JTextPane requestExampleTextPane;
	private JTextPane requestInfoTextPane;
	private JCheckBox requestExcludeNonEnglishDocumentsCheckBox;
	private HelpLabel requestExcludeNonEnglishDocumentsHelpLabel;
	private JPanel requestExcludeNonEnglishDocumentsPanel;
	/**
	 * Optional target for the raw downloaded JSON. Empty chooser text means nothing is written.
	 */
	private ComboBoxFileChooser requestSaveJSONComboBoxFileChooser;

	/**
	 * Search tab controls. updateSearchControls sets their enabled state, labels and help text
	 * from the selected API. processSearchQuery reads every field whether it is enabled or not and
	 * turns the non-empty ones into clauses for that API.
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
	private JRadioButton searchTextTitleRadioButton;
	private JRadioButton searchTextTitleAndAbstractRadioButton;
	private JRadioButton searchTextFullTextRadioButton;
	private JTextField searchBeginYearField;
	private JTextField searchEndYearField;
	private JCheckBox searchExcludeNonEnglishDocumentsCheckBox;
	private HelpLabel searchExcludeNonEnglishDocumentsHelpLabel;
	private JPanel searchExcludeNonEnglishDocumentsPanel;
	private ComboBoxFileChooser searchSaveJSONComboBoxFileChooser;

	/**
	 * DOI tab controls. Only the visibility of the language panel depends on the API choice.
	 */
	private JComboBox<String> DOIAPIComboBox;
	private ComboBoxFileChooser DOIOpenDOIComboBoxFileChooser;
	private JCheckBox DOIExcludeNonEnglishDocumentsCheckBox;
	private HelpLabel DOIExcludeNonEnglishDocumentsHelpLabel;
	private JPanel DOIExcludeNonEnglishDocumentsPanel;
	private ComboBoxFileChooser DOISaveJSONComboBoxFileChooser;

	/**
	 * JSON tab controls. It has no save chooser, because these files are read as they are and
	 * nothing is downloaded.
	 */
	private JComboBox<String> JSONAPIComboBox;
	private ComboBoxFileChooser JSONOpenJSONComboBoxFileChooser;

	/**
	 * Holds the text component on which a right-click opened the popup, or whose popup action just
	 * ran. The deferred focusGained handler reads it once to skip its select-all and then clears
	 * it.
	 */
	private JComponent contextMenuInvoker;
	/**
	 * One popup menu shared by every text field. Its items act on whichever component the menu was
	 * last shown on.
	 */
	private javax.swing.JPopupMenu copyPasteMenu;
	private javax.swing.JMenuItem cutMenuItem;
	private javax.swing.JMenuItem copyMenuItem;
	private javax.swing.JMenuItem pasteMenuItem;
	private javax.swing.JMenuItem deleteMenuItem;

	/**
	 * Passed to every reader, to DOIFileReader and to the Thesaurus, so all parsing uses the same
	 * settings.
	 */
	private FileSettings fileSettings;

	/**
	 * Result of the last successful processing. The process methods compare a new request against
	 * it and skip downloading when the data source and request key match. It is replaced only
	 * after downloading and all checks succeed, so a failed attempt leaves the earlier result in
	 * place.
	 */
	private CreateMapWizardDataTermMap data;
	/**
	 * Raw JSON items behind data. They are kept so that saving to a JSON file still works when the
	 * cached result is reused and nothing is downloaded. processJSONFiles never changes this
	 * field.
	 */
	private JSONArray itemObjects;

	/**
	 * Builds the four tab panels and registers this object as the listener for combo boxes, text
	 * fields and menu items. directorySettings is shared by every file chooser. No data is loaded
	 * here; all downloading and reading happens in exitPanelNext.
	 */
	public CreateMapWizardPanel3cd(DirectorySettings directorySettings, FileSettings fileSettings) {
		super(IDENTIFIER, "Specify API request or search query, or select files");
		setFinishable(true);
		this.fileSettings = fileSettings;

		JLabel requestAPILabel = new JLabel("API:");
		// The request and search tabs offer only the first three APIs, with OpenAlex first, so
		// OpenAlex is the initial selection and its language panels start visible. The DOI and
		// JSON tabs list all seven APIs.
		requestAPIComboBox = new JComboBox<>(new String[] { API_LABEL[OPENALEX], API_LABEL[CROSSREF], API_LABEL[EUROPE_PMC] });
		requestAPIComboBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		requestAPIComboBox.addActionListener(this);
		requestRequestLabel = new HelpLabel("Request URL (required):", "Enter a request URL.", true);
		requestRequestTextArea = new JTextArea();
		requestRequestTextArea.setMargin(new Insets(2, 4, 2, 4));
		requestRequestTextArea.setLineWrap(true);
		requestRequestTextArea.addFocusListener(this);
		requestRequestTextArea.addMouseListener(this);

		JScrollPane requestRequestScrollPane = new JScrollPane(requestRequestTextArea);
		requestRequestScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		requestRequestScrollPane.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TabbedPane.light")));
		// Keeps the default preferred width but fixes the height at 60 pixels, so a wrapped URL
		// shows a few lines and scrolls beyond that.
		requestRequestScrollPane.setPreferredSize(new Dimension(requestRequestScrollPane.getPreferredSize().width, 60));

		requestExampleTextPane = new JTextPane();
		requestExampleTextPane.setOpaque(false);
		requestExampleTextPane.setBorder(BorderFactory.createEmptyBorder());
		requestExampleTextPane.setEditable(false);
		requestExampleTextPane.setFocusable(false);
		requestExampleTextPane.setMargin(new Insets(0, 0, 0, 0));
		requestExampleTextPane.setContentType("text/html");
		// Only ACTIVATED events, which are clicks, open the link. Hover enter and exit events fall
		// through and do nothing.
		requestExampleTextPane.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent evt) {
				if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
					URLUtilities.openURL((evt.getURL()).toString());
			}
		});

		requestInfoTextPane = new JTextPane();
		requestInfoTextPane.setOpaque(false);
		requestInfoTextPane.setBorder(BorderFactory.createEmptyBorder());
		requestInfoTextPane.setEditable(false);
		requestInfoTextPane.setFocusable(false);
		requestInfoTextPane.setMargin(new Insets(0, 0, 0, 0));
		requestInfoTextPane.setContentType("text/html");
		requestInfoTextPane.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent evt) {
				if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
					URLUtilities.openURL((evt.getURL()).toString());
			}
		});

		// All three exclude-non-English checkboxes start selected. Their panels start hidden and
		// are shown only while OpenAlex is selected on that tab.
		requestExcludeNonEnglishDocumentsCheckBox = new JCheckBox("Exclude non-English documents");
		requestExcludeNonEnglishDocumentsCheckBox.setBorder(BorderFactory.createEmptyBorder(1, 0, 3, 3));
		requestExcludeNonEnglishDocumentsCheckBox.setOpaque(false);
		requestExcludeNonEnglishDocumentsCheckBox.setSelected(true);
		requestExcludeNonEnglishDocumentsHelpLabel = new HelpLabel("Exclude non-English documents from the data downloaded through the API.", true);

		HelpLabel requestSaveJSONFileLabel = new HelpLabel("JSON file (optional):", "If a JSON file is selected, data downloaded through the API will be saved in the JSON file.", true);
		// Save choosers are built with false and read with getFile. The DOI and JSON open choosers
		// are built with true and read with getFiles, which returns several files.
		requestSaveJSONComboBoxFileChooser = new ComboBoxFileChooser("Select JSON File", false, directorySettings);
		requestSaveJSONComboBoxFileChooser.setFileFilter("json", "JSON files");

		JLabel searchAPILabel = new JLabel("API:");
		searchAPIComboBox = new JComboBox<>(new String[] { API_LABEL[OPENALEX], API_LABEL[CROSSREF], API_LABEL[EUROPE_PMC] });
		searchAPIComboBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		searchAPIComboBox.addActionListener(this);
		searchAuthorLabel = new JLabel("Author:");
		searchAuthorField = new JTextField();
		searchAuthorField.addActionListener(this);
		searchAuthorField.addFocusListener(this);
		searchAuthorField.addMouseListener(this);
		searchAuthorHelpLabel = new HelpLabel("Enter the first name (or initials) of an author followed by the last name of the author (e.g., 'James Smith').", false);
		searchORCIDLabel = new JLabel("ORCID:");
		searchORCIDField = new JTextField();
		searchORCIDField.addActionListener(this);
		searchORCIDField.addFocusListener(this);
		searchORCIDField.addMouseListener(this);
		searchORCIDHelpLabel = new HelpLabel("Enter the ORCID of an author (e.g., '0000-0001-2345-6789').", false);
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
		searchTextHelpLabel = new HelpLabel("The text must consist of only one word.", false);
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
		searchExcludeNonEnglishDocumentsCheckBox = new JCheckBox("Exclude non-English documents");
		searchExcludeNonEnglishDocumentsCheckBox.setBorder(BorderFactory.createEmptyBorder(1, 0, 3, 3));
		searchExcludeNonEnglishDocumentsCheckBox.setOpaque(false);
		searchExcludeNonEnglishDocumentsCheckBox.setSelected(true);
		searchExcludeNonEnglishDocumentsHelpLabel = new HelpLabel("Exclude non-English documents from the data downloaded through the API.", true);

		HelpLabel searchSaveJSONFileLabel = new HelpLabel("JSON file (optional):", "If a JSON file is selected, data downloaded through the API will be saved in the JSON file.", true);
		searchSaveJSONFileLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		searchSaveJSONComboBoxFileChooser = new ComboBoxFileChooser("Select JSON File", false, directorySettings);
		searchSaveJSONComboBoxFileChooser.setAlignmentX(Component.LEFT_ALIGNMENT);
		searchSaveJSONComboBoxFileChooser.setFileFilter("json", "JSON files");

		JLabel DOIAPILabel = new JLabel("API:");
		// Offers all seven APIs. exitPanelNext has a processDOIFiles branch for each label.
		DOIAPIComboBox = new JComboBox<>(new String[] { API_LABEL[OPENALEX], API_LABEL[CROSSREF], API_LABEL[EUROPE_PMC], API_LABEL[SEMANTIC_SCHOLAR], API_LABEL[OCC], API_LABEL[COCI], API_LABEL[WIKIDATA] });
		DOIAPIComboBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		DOIAPIComboBox.addActionListener(this);
		HelpLabel DOIOpenDOIFileLabel = new HelpLabel("DOI files (required):", "Select one or more DOI files. " + "Any text file that contains Digital Object Identifiers (DOIs) can be used as a DOI file. " + "To select multiple DOI files, enclose each file name within double quotes and separate consecutive names using a space. " + "Alternatively, click the Browse button and use the Control key to select multiple files.", true);
		// The DOI chooser filters on csv and txt, but processDOIFiles reads whatever files are
		// named, whatever their extension.
		DOIOpenDOIComboBoxFileChooser = new ComboBoxFileChooser("Select DOI Files", true, directorySettings);
		DOIOpenDOIComboBoxFileChooser.setFileFilter("csv", "Comma-separated values files");
		DOIOpenDOIComboBoxFileChooser.setFileFilter("txt", "Text files");
		DOIExcludeNonEnglishDocumentsCheckBox = new JCheckBox("Exclude non-English documents");
		DOIExcludeNonEnglishDocumentsCheckBox.setBorder(BorderFactory.createEmptyBorder(1, 0, 3, 3));
		DOIExcludeNonEnglishDocumentsCheckBox.setOpaque(false);
		DOIExcludeNonEnglishDocumentsCheckBox.setSelected(true);
		DOIExcludeNonEnglishDocumentsHelpLabel = new HelpLabel("Exclude non-English documents from the data downloaded through the API.", true);

		HelpLabel DOISaveJSONFileLabel = new HelpLabel("JSON file (optional):", "If a JSON file is selected, data downloaded through the API will be saved in the JSON file.", true);
		DOISaveJSONComboBoxFileChooser = new ComboBoxFileChooser("Select JSON File", false, directorySettings);
		DOISaveJSONComboBoxFileChooser.setFileFilter("json", "JSON files");

		JLabel JSONAPILabel = new JLabel("API:");
		JSONAPIComboBox = new JComboBox<>(new String[] { API_LABEL[OPENALEX], API_LABEL[CROSSREF], API_LABEL[EUROPE_PMC], API_LABEL[SEMANTIC_SCHOLAR], API_LABEL[OCC], API_LABEL[COCI], API_LABEL[WIKIDATA] });
		JSONAPIComboBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		JSONAPIComboBox.addActionListener(this);
		HelpLabel JSONOpenJSONFileLabel = new HelpLabel("JSON files:", "Select one or more JSON files. " + "To select multiple files, enclose each file name within double quotes and separate consecutive names using a space. " + "Alternatively, click the Browse button and use the Control key to select multiple files.", true);
		// The file choice alone does not say which API the JSON came from. The selected
		// JSONAPIComboBox label decides which reader parses the files.
		JSONOpenJSONComboBoxFileChooser = new ComboBoxFileChooser("Select JSON Files", true, directorySettings);
		JSONOpenJSONComboBoxFileChooser.setFileFilter("json", "JSON files");

		// All four items report to actionPerformed, which applies them to
		// copyPasteMenu.getInvoker(). mousePressed enables or disables each item just before the
		// menu is shown.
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

		JPanel requestExampleAndInfoPanel = new JPanel();
		requestExampleAndInfoPanel.setLayout(new SpringLayout());
		requestExampleAndInfoPanel.setOpaque(false);
		requestExampleAndInfoPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		requestExampleAndInfoPanel.add(requestExampleTextPane);
		requestExampleAndInfoPanel.add(Box.createVerticalStrut(3));
		requestExampleAndInfoPanel.add(requestInfoTextPane);
		// A compact grid of three rows and one column: the example pane, a 3-pixel strut, then the
		// info pane.
		SpringUtilities.makeCompactGrid(requestExampleAndInfoPanel, 3, 1, 0, 0, 0, 0);

		requestExcludeNonEnglishDocumentsPanel = new JPanel();
		requestExcludeNonEnglishDocumentsPanel.setLayout(new SpringLayout());
		requestExcludeNonEnglishDocumentsPanel.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
		requestExcludeNonEnglishDocumentsPanel.setOpaque(false);
		requestExcludeNonEnglishDocumentsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		requestExcludeNonEnglishDocumentsPanel.add(requestExcludeNonEnglishDocumentsCheckBox);
		requestExcludeNonEnglishDocumentsPanel.add(requestExcludeNonEnglishDocumentsHelpLabel);
		requestExcludeNonEnglishDocumentsPanel.add(Box.createHorizontalGlue());
		SpringUtilities.makeCompactGrid(requestExcludeNonEnglishDocumentsPanel, 1, 3, 0, 0, 0, 0);
		// Starts hidden. The updateSearchControls call queued at the end of the constructor shows
		// it when OpenAlex is selected.
		requestExcludeNonEnglishDocumentsPanel.setVisible(false);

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
		requestPanel.add(requestExcludeNonEnglishDocumentsPanel);
		requestPanel.add(Box.createVerticalStrut(12));
		requestPanel.add(requestSaveJSONFileLabel);
		requestPanel.add(Box.createVerticalStrut(3));
		requestPanel.add(requestSaveJSONComboBoxFileChooser);
		// An empty JPanel, whose maximum size is unbounded, is last in the vertical BoxLayout and
		// takes the leftover height, so the controls above stay packed at the top.
		requestPanel.add(new JPanel(new BorderLayout()));

		// Two label column widths, starting at 10 pixels and raised to the widest label in each
		// column. The left column holds Author, Affiliation, Journal and Text; the right holds
		// ORCID, ROR ID, ISSN and Year. Giving every label in a column the same width lines up the
		// fields beside them.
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

		// Every label takes the author label's height, so all rows of the grid have the same
		// height.
		searchAuthorLabel.setPreferredSize(new Dimension(maxLabelWidth1, searchAuthorLabel.getPreferredSize().height));
		searchORCIDLabel.setPreferredSize(new Dimension(maxLabelWidth2, searchAuthorLabel.getPreferredSize().height));
		searchAffiliationLabel.setPreferredSize(new Dimension(maxLabelWidth1, searchAuthorLabel.getPreferredSize().height));
		searchRORIDLabel.setPreferredSize(new Dimension(maxLabelWidth2, searchAuthorLabel.getPreferredSize().height));
		searchJournalLabel.setPreferredSize(new Dimension(maxLabelWidth1, searchAuthorLabel.getPreferredSize().height));
		searchISSNLabel.setPreferredSize(new Dimension(maxLabelWidth2, searchAuthorLabel.getPreferredSize().height));
		searchTextLabel.setPreferredSize(new Dimension(maxLabelWidth1, searchAuthorLabel.getPreferredSize().height));
		searchYearLabel.setPreferredSize(new Dimension(maxLabelWidth2, searchAuthorLabel.getPreferredSize().height));

		// Preferred field widths: 220 for the left-column fields, 100 for the right-column fields,
		// and 40 for each year box. The height is always the author field's.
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

		// Lays out begin year, a 6-pixel strut, the word "to", another strut and end year as one
		// 1-by-5 grid cell.
		JPanel searchYearFieldsPanel = new JPanel();
		searchYearFieldsPanel.setLayout(new SpringLayout());
		searchYearFieldsPanel.setOpaque(false);
		searchYearFieldsPanel.add(searchBeginYearField);
		searchYearFieldsPanel.add(Box.createHorizontalStrut(6));
		searchYearFieldsPanel.add(searchYearToLabel);
		searchYearFieldsPanel.add(Box.createHorizontalStrut(6));
		searchYearFieldsPanel.add(searchEndYearField);
		SpringUtilities.makeCompactGrid(searchYearFieldsPanel, 1, 5, 0, 0, 0, 0);

		// The ButtonGroup makes the three text-scope buttons mutually exclusive, so exactly one of
		// them is selected at any time, starting with Title.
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
		// The grid has 8 rows and 11 columns, filled row by row, so exactly 88 components must be
		// added in order. Rows one, three, five and seven each hold label, strut, field, strut and
		// help label, a 24-pixel gap, then the same five for the right column. Rows two, four and
		// six are spacers whose third cell is a 6-pixel vertical strut. Adding or removing one
		// component shifts every later cell.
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
		// Spacer row of eleven cells. Its third cell is the vertical strut that separates this
		// field row from the next.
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
		// In the last row the radio buttons sit in the third column, directly under the text field
		// they qualify. The other ten cells are struts.
		searchFieldsPanel.add(searchTextRadioButtonsPanel);
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(24));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		searchFieldsPanel.add(Box.createHorizontalStrut(6));
		// The row and column counts passed here must match the 88 components added above, or the
		// grid assignment goes wrong.
		SpringUtilities.makeCompactGrid(searchFieldsPanel, 8, 11, 0, 0, 0, 0);

		searchExcludeNonEnglishDocumentsPanel = new JPanel();
		searchExcludeNonEnglishDocumentsPanel.setLayout(new SpringLayout());
		searchExcludeNonEnglishDocumentsPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
		searchExcludeNonEnglishDocumentsPanel.setOpaque(false);
		searchExcludeNonEnglishDocumentsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		searchExcludeNonEnglishDocumentsPanel.add(searchExcludeNonEnglishDocumentsCheckBox);
		searchExcludeNonEnglishDocumentsPanel.add(searchExcludeNonEnglishDocumentsHelpLabel);
		searchExcludeNonEnglishDocumentsPanel.add(Box.createHorizontalGlue());
		SpringUtilities.makeCompactGrid(searchExcludeNonEnglishDocumentsPanel, 1, 3, 0, 0, 0, 0);
		searchExcludeNonEnglishDocumentsPanel.setVisible(false);

		JPanel searchPanel = new JPanel();
		searchPanel.setLayout(new BoxLayout(searchPanel, BoxLayout.Y_AXIS));
		searchPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		searchPanel.add(searchAPILabel);
		searchPanel.add(Box.createVerticalStrut(3));
		searchPanel.add(searchAPIComboBox);
		searchPanel.add(Box.createVerticalStrut(15));
		searchPanel.add(searchFieldsPanel);
		searchPanel.add(searchExcludeNonEnglishDocumentsPanel);
		searchPanel.add(Box.createVerticalStrut(12));
		searchPanel.add(searchSaveJSONFileLabel);
		searchPanel.add(Box.createVerticalStrut(3));
		searchPanel.add(searchSaveJSONComboBoxFileChooser);
		searchPanel.add(new JPanel(new BorderLayout()));

		DOIExcludeNonEnglishDocumentsPanel = new JPanel();
		DOIExcludeNonEnglishDocumentsPanel.setLayout(new SpringLayout());
		DOIExcludeNonEnglishDocumentsPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
		DOIExcludeNonEnglishDocumentsPanel.setOpaque(false);
		DOIExcludeNonEnglishDocumentsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		DOIExcludeNonEnglishDocumentsPanel.add(DOIExcludeNonEnglishDocumentsCheckBox);
		DOIExcludeNonEnglishDocumentsPanel.add(DOIExcludeNonEnglishDocumentsHelpLabel);
		DOIExcludeNonEnglishDocumentsPanel.add(Box.createHorizontalGlue());
		SpringUtilities.makeCompactGrid(DOIExcludeNonEnglishDocumentsPanel, 1, 3, 0, 0, 0, 0);
		DOIExcludeNonEnglishDocumentsPanel.setVisible(false);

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
		DOIPanel.add(DOIExcludeNonEnglishDocumentsPanel);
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

		// Queues the first API-dependent updates for the request, search and DOI tabs. The JSON
		// tab has no API-dependent controls, so it is not updated.
		updateSearchControls(REQUEST_API_OPTION);
		updateSearchControls(SEARCH_API_OPTION);
		updateSearchControls(DOI_API_OPTION);
		// Tabs are added in the order fixed by the API option constants, and the mnemonics below
		// are looked up with the same constants.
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
	 * Always leads to panel 4c, whichever tab was used.
	 */
	@Override
	public Object getNextPanelIdentifier() {
		return "4c";
	}

	/**
	 * Does nothing on entry, so the tab, the field contents and the cached data survive returning
	 * to this panel.
	 */
	@Override
	public void enterPanelNext() {
	}

	/**
	 * Builds a fresh CreateMapWizardDataTermMap, then dispatches on the selected tab and API label
	 * to one process method, creating a new downloader, reader and writer for each call.
	 * Exceptions from those methods reach the wizard, so leaving the panel fails on invalid input
	 * or a failed download. The local data shadows the field; the process methods store it in
	 * this.data only when they load new content.
	 */
	@Override
	public void exitPanelNext() throws Throwable {
		CreateMapWizardDataTermMap data = new CreateMapWizardDataTermMap();

		// Process the request URL entered by the user
		if (fileTabbedPane.getSelectedIndex() == REQUEST_API_OPTION) {
			// The number passed matches the DATA_SOURCE_LABEL index behind the compared label, for
			// example API_LABEL[CROSSREF] is entry 9 and Crossref is processed with 9. Every
			// reader is built with fileSettings and true.
			if (requestAPIComboBox.getSelectedItem().equals(API_LABEL[CROSSREF]))
				processRequest(data, 9, new CrossrefFileDownloader(), new CrossrefFileReader(fileSettings, true), new CrossrefFileWriter());
			else if (requestAPIComboBox.getSelectedItem().equals(API_LABEL[OPENALEX]))
				processRequest(data, 11, new OpenAlexFileDownloader(), new OpenAlexFileReader(fileSettings, true), new OpenAlexFileWriter());
			else if (requestAPIComboBox.getSelectedItem().equals(API_LABEL[EUROPE_PMC]))
				processRequest(data, 10, new EuropePMCFileDownloader(), new EuropePMCFileReader(fileSettings, true), new EuropePMCFileWriter());
		}

		// Process the search query parameters entered by the user
		else if (fileTabbedPane.getSelectedIndex() == SEARCH_API_OPTION) {
			if (searchAPIComboBox.getSelectedItem().equals(API_LABEL[CROSSREF]))
				processSearchQuery(data, 9, new CrossrefFileDownloader(), new CrossrefFileReader(fileSettings, true), new CrossrefFileWriter());
			else if (searchAPIComboBox.getSelectedItem().equals(API_LABEL[OPENALEX]))
				processSearchQuery(data, 11, new OpenAlexFileDownloader(), new OpenAlexFileReader(fileSettings, true), new OpenAlexFileWriter());
			else if (searchAPIComboBox.getSelectedItem().equals(API_LABEL[EUROPE_PMC]))
				processSearchQuery(data, 10, new EuropePMCFileDownloader(), new EuropePMCFileReader(fileSettings, true), new EuropePMCFileWriter());
		}

		// Process the DOI files selected by the user
		else if (fileTabbedPane.getSelectedIndex() == DOI_API_OPTION) {
			if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[CROSSREF]))
				processDOIFiles(data, 9, new CrossrefFileDownloader(), new CrossrefFileReader(fileSettings, true), new CrossrefFileWriter());
			else if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[OPENALEX]))
				processDOIFiles(data, 11, new OpenAlexFileDownloader(), new OpenAlexFileReader(fileSettings, true), new OpenAlexFileWriter());
			else if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[EUROPE_PMC]))
				processDOIFiles(data, 10, new EuropePMCFileDownloader(), new EuropePMCFileReader(fileSettings, true), new EuropePMCFileWriter());
			else if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[SEMANTIC_SCHOLAR]))
				processDOIFiles(data, 12, new SemanticScholarFileDownloader(), new SemanticScholarFileReader(fileSettings, true), new SemanticScholarFileWriter());
			else if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[OCC]))
				processDOIFiles(data, 13, new OCCFileDownloader(), new OCCFileReader(fileSettings, true), new OCCFileWriter());
			else if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[COCI]))
				processDOIFiles(data, 14, new COCIFileDownloader(), new COCIFileReader(fileSettings, true), new COCIFileWriter());
			else if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[WIKIDATA]))
				processDOIFiles(data, 15, new WikidataFileDownloader(), new WikidataFileReader(fileSettings, true), new WikidataFileWriter());
		}

		// Process the JSON files selected by the user
		else if (fileTabbedPane.getSelectedIndex() == JSON_API_OPTION) {
			// The JSON tab creates only readers, because the data is read from files rather than
			// downloaded or written.
			if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[CROSSREF]))
				processJSONFiles(data, 9, new CrossrefFileReader(fileSettings, true));
			else if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[OPENALEX]))
				processJSONFiles(data, 11, new OpenAlexFileReader(fileSettings, true));
			else if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[EUROPE_PMC]))
				processJSONFiles(data, 10, new EuropePMCFileReader(fileSettings, true));
			else if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[SEMANTIC_SCHOLAR]))
				processJSONFiles(data, 12, new SemanticScholarFileReader(fileSettings, true));
			else if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[OCC]))
				processJSONFiles(data, 13, new OCCFileReader(fileSettings, true));
			else if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[COCI]))
				processJSONFiles(data, 14, new COCIFileReader(fileSettings, true));
			else if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[WIKIDATA]))
				processJSONFiles(data, 15, new WikidataFileReader(fileSettings, true));
		}
	}

	/**
	 * Lets the user finish from this panel. It repeats exitPanelNext, then drives panel 5c's term
	 * extraction and applies default thresholds directly, without the panels in between.
	 */
	@Override
	public void exitPanelFinish() throws Throwable {
		exitPanelNext();

		// Looks up panel 5c by identifier and casts it. Extraction uses the cached this.data, just
		// refreshed or kept by exitPanelNext, passing a clone together with the deselected
		// documents, text fields and the two flags stored in it.
		CreateMapWizardPanel5c panel5c = (CreateMapWizardPanel5c) getWizard().getPanel("5c");
		panel5c.extractTerms(getData().clone(), this.data.getDeselectedDocuments(), this.data.getTextFields(), this.data.getIgnoreStructuredAbstractLabels(), this.data.getIgnoreCopyrightStatements());
		// The steps below work on the object that clone() returns, not on panel 5c's own data
		// object.
		CreateMapWizardDataTermMap data = panel5c.getData().clone();

		// The thesaurus is applied before structured-abstract labels are removed and before any
		// counting, so merged or removed terms affect the occurrence totals used below.
		data.getTermMapPreprocessor().applyThesaurus(new Thesaurus(fileSettings));
		if (data.getIgnoreStructuredAbstractLabels())
			CreateMapWizardDataTermMap.removeStructuredAbstractLabels(data.getTermMapPreprocessor());

		// Requires at least three terms before the threshold step reads the entry three from the
		// end of the sorted totals.
		if (data.getTermMapPreprocessor().getNNPs() < 3)
			throw new WizardPanelInputException("Insufficient number of terms. There must be at least three terms.");

		// Compute relevance scores
		getWizard().setBusyDescription("Calculating relevance scores...");

		// Set minimum total number of occurrences
		int[] sortedTotalNOccurrences = data.getTermMapPreprocessor().getNPTotalOccurrenceFrequencies(true);
		// After an ascending sort, index length - 3 holds the third-largest total. Taking the
		// smaller of that and the stored minimum keeps the threshold at or below a value that at
		// least three terms reach. Example: totals {8, 1, 5, 2, 2} sort to {1, 2, 2, 5, 8}; index
		// 2 gives 2, so a stored minimum of 10 becomes 2, while a stored minimum of 1 stays 1.
		Arrays.sort(sortedTotalNOccurrences);
		int minTotalNOccurrences = Math.min(data.getMinTotalNOccurrences(), sortedTotalNOccurrences[sortedTotalNOccurrences.length - 3]);
		data.setMinTotalNOccurrences(minTotalNOccurrences);
		data.getTermMapPreprocessor().removeInfrequentNPs(minTotalNOccurrences, true);

		// Set number of terms
		int nTerms = Math.max((int) (0.60 * data.getTermMapPreprocessor().getNNPs() + 0.50), 3);
		// The term count is 60 percent of the remaining terms, rounded by adding 0.5 before the
		// int cast, and never less than three. With 10 terms, 6.5 truncates to 6. With 4 terms,
		// 2.9 truncates to 2, which is raised to 3.
		data.setNTerms(nTerms);
		// The first argument is the surplus beyond nTerms, for example 10 - 6 = 4, so about nTerms
		// terms are left afterwards.
		data.getTermMapPreprocessor().removeIrrelevantNPs(data.getTermMapPreprocessor().getNNPs() - nTerms, 2, true);
		// Clears the busy text set before the relevance step, before the results are handed to the
		// wizard.
		getWizard().setBusyDescription(null);

		getWizard().setResults(data);
	}

	@Override
	public void exitPanelCancel() {
	}

	@Override
	public void resetPanel() {
	}

	/**
	 * A combo-box change re-runs updateSearchControls for its own tab. Pressing Enter in a search
	 * field also arrives here but matches no branch. Popup items act on
	 * copyPasteMenu.getInvoker(), the field the menu was shown on.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();

		if (source == requestAPIComboBox)
			updateSearchControls(REQUEST_API_OPTION);
		else if (source == searchAPIComboBox)
			updateSearchControls(SEARCH_API_OPTION);
		else if (source == DOIAPIComboBox)
			updateSearchControls(DOI_API_OPTION);
		else if (source == JSONAPIComboBox)
			updateSearchControls(JSON_API_OPTION);
		else if (source == cutMenuItem) {
			// The cast assumes the menu was shown on a text component. This holds because
			// mousePressed is registered only on text fields and the request text area.
			JTextComponent textField = (JTextComponent) copyPasteMenu.getInvoker();
			textField.cut();
			// Marking the field again lets the focusGained that follows the closing menu skip its
			// select-all, so the result of the cut does not turn into a full selection.
			contextMenuInvoker = textField;
		} else if (source == copyMenuItem) {
			JTextComponent textField = (JTextComponent) copyPasteMenu.getInvoker();
			textField.copy();
			contextMenuInvoker = textField;
		} else if (source == pasteMenuItem) {
			JTextComponent textField = (JTextComponent) copyPasteMenu.getInvoker();
			textField.paste();
			textField.requestFocusInWindow();
			contextMenuInvoker = textField;
		} else if (source == deleteMenuItem) {
			JTextComponent textField = (JTextComponent) copyPasteMenu.getInvoker();
			int selectionStart = textField.getSelectionStart();
			int selectionEnd = textField.getSelectionEnd();
			// Removes the selected text and puts the caret at the selection's start. "abcdef" with
			// selection 2 to 4 becomes "abef" with the caret at 2. With an empty selection the
			// text is unchanged.
			textField.setText(textField.getText().substring(0, selectionStart) + textField.getText().substring(selectionEnd));
			textField.setSelectionStart(selectionStart);
			textField.setSelectionEnd(selectionStart);
			textField.requestFocusInWindow();
		}
	}

	/**
	 * Selects all text in the field that gained focus, deferred with invokeLater so the selection
	 * is applied after the focus event has been handled. When the focus came from a right-click or
	 * a popup action, contextMenuInvoker equals the source, so the current selection is kept and
	 * the marker is cleared, which makes the skip apply once only.
	 */
	@Override
	public void focusGained(FocusEvent e) {
		final Object source = e.getSource();
		// The cast inside assumes that only text components register this focus listener. Every
		// addFocusListener(this) call in the constructor is on a text field or the request text
		// area.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Do not select all text if mouse button was pressed to invoke
				// a context menu
				if (source != contextMenuInvoker)
					((JTextComponent) source).selectAll();
				else
					contextMenuInvoker = null;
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

	/**
	 * Reacts only when the modifiers equal BUTTON3_MASK exactly, which is a plain right-button
	 * press; any other press hides the menu. It records the field as contextMenuInvoker before
	 * requesting focus, so the focusGained that follows keeps the selection made here.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		if (e.getModifiers() == java.awt.event.InputEvent.BUTTON3_MASK) {
			JTextComponent textField = (JTextComponent) e.getComponent();
			// Mouse button was pressed to invoke a context menu
			contextMenuInvoker = textField;

			// A field that does not yet have focus gets all its text selected, so a right-click on
			// an unfocused field offers Cut, Copy and Delete for the whole text.
			if (!textField.hasFocus())
				textField.selectAll();
			textField.requestFocusInWindow();

			int selectionStart = textField.getSelectionStart();
			int selectionEnd = textField.getSelectionEnd();
			// Cut, Copy and Delete are enabled only for a non-empty selection, so the delete
			// handler is never offered an empty range from this menu.
			if (selectionStart != selectionEnd) {
				copyMenuItem.setEnabled(true);
				cutMenuItem.setEnabled(true);
				deleteMenuItem.setEnabled(true);
			} else {
				copyMenuItem.setEnabled(false);
				cutMenuItem.setEnabled(false);
				deleteMenuItem.setEnabled(false);
			}
			// Paste is enabled only when the system clipboard holds something readable as a
			// string. Null contents, which getContents may return, disable it as well.
			Transferable clipboardContents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
			if (clipboardContents != null && clipboardContents.isDataFlavorSupported(DataFlavor.stringFlavor))
				pasteMenuItem.setEnabled(true);
			else
				pasteMenuItem.setEnabled(false);

			// The menu opens at the press point, and the field is set as invoker so the item
			// handlers can reach it through getInvoker.
			copyPasteMenu.show(textField, e.getX(), e.getY());
			copyPasteMenu.setInvoker(textField);
		} else
			copyPasteMenu.setVisible(false);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	/**
	 * Returns the cached result of the last successful process method, or null if none has
	 * succeeded yet.
	 */
	public CreateMapWizardDataTermMap getData() {
		return data;
	}

	/**
	 * Reads the current combo selection right away into final booleans, then applies label,
	 * help-text, enabled-state and visibility changes in a Runnable queued with invokeLater.
	 * JSON_API_OPTION matches no branch, so a JSON combo change has no visible effect.
	 */
	private void updateSearchControls(int APIOption) {
		if (APIOption == REQUEST_API_OPTION) {
			// Determine API
			final boolean Crossref = requestAPIComboBox.getSelectedItem().equals(API_LABEL[CROSSREF]);
			final boolean OpenAlex = requestAPIComboBox.getSelectedItem().equals(API_LABEL[OPENALEX]);
			final boolean EuropePMC = requestAPIComboBox.getSelectedItem().equals(API_LABEL[EUROPE_PMC]);

			// Each branch rewrites the help text to list the query parameters processRequest keeps
			// for that API, and shows a clickable example URL and an information link in the two
			// HTML panes.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Update text in the request URL label and the text field
					// displaying an example request URL
					if (Crossref) {
						requestRequestLabel.setHelpText("Enter a request URL. Only the 'query' and 'filter' parameters will be considered. Other parameters will be ignored.", true);

						// The HTML body takes the family and size of the Label.font UI default, so
						// the panes match the surrounding Swing labels.
						Font font = UIManager.getFont("Label.font");
						requestExampleTextPane
								.setText("<html><body style=\"font-family: " + font.getFamily() + "; font-size: " + font.getSize() + "pt; text-align: justify; line-height: 50px;\">" + "Example: <a href=\"https://api.crossref.org/works?query.bibliographic=lanvonix&filter=type:journal-article\">https://api.crossref.org/works?query.bibliographic=lanvonix&filter=type:journal-article</a>" + "</body></html>");

						requestInfoTextPane.setText("<html><body style=\"font-family: " + font.getFamily() + "; font-size: " + font.getSize() + "pt; text-align: justify; line-height: 50px;\">" + "See the <a href=\"https://api.crossref.org\">Crossref API documentation</a> for more information.</body></html>");
					} else if (OpenAlex) {
						requestRequestLabel.setHelpText("Enter a request URL. Only the 'search' and 'filter' parameters will be considered. Other parameters will be ignored.", true);

						Font font = UIManager.getFont("Label.font");
						requestExampleTextPane
								.setText("<html><body style=\"font-family: " + font.getFamily() + "; font-size: " + font.getSize() + "pt; text-align: justify; line-height: 50px;\">" + "Example: <a href=\"https://api.openalex.org/works?search=lanvonix&filter=type:article,language:en\">https://api.openalex.org/works?search=lanvonix&filter=type:article,language:en</a>" + "</body></html>");

						requestInfoTextPane.setText("<html><body style=\"font-family: " + font.getFamily() + "; font-size: " + font.getSize() + "pt; text-align: justify; line-height: 50px;\">" + "See the <a href=\"https://docs.openalex.org/how-to-use-the-api/api-overview\">OpenAlex API documentation</a> for more information.</body></html>");
					} else if (EuropePMC) {
						requestRequestLabel.setHelpText("Enter a request URL. Only the 'query' parameter will be considered. Other parameters will be ignored.", true);

						Font font = UIManager.getFont("Label.font");
						requestExampleTextPane.setText("<html><body style=\"font-family: " + font.getFamily() + "; font-size: " + font.getSize() + "pt; text-align: justify; line-height: 50px;\">" + "Example: <a href='https://www.ebi.ac.uk/europepmc/webservices/rest/search?query=(TITLE:\"lanvonix\")'>https://www.ebi.ac.uk/europepmc/webservices/rest/search?query=(TITLE:\"lanvonix\")</a>" + "</body></html>");

						requestInfoTextPane
								.setText("<html><body style=\"font-family: " + font.getFamily() + "; font-size: " + font.getSize() + "pt; text-align: justify; line-height: 50px;\">" + "See the <a href=\"https://europepmc.org/RestfulWebService\">Europe PMC API documentation</a> for more information.</body></html>");
					}

					// Show or hide panel with checkbox for excluding
					// non-English documents
					requestExcludeNonEnglishDocumentsPanel.setVisible(OpenAlex);
				}
			});
		} else if (APIOption == SEARCH_API_OPTION) {
			// Determine API
			final boolean Crossref = searchAPIComboBox.getSelectedItem().equals(API_LABEL[CROSSREF]);
			final boolean OpenAlex = searchAPIComboBox.getSelectedItem().equals(API_LABEL[OPENALEX]);
			final boolean EuropePMC = searchAPIComboBox.getSelectedItem().equals(API_LABEL[EUROPE_PMC]);

			// Crossref disables the author and affiliation inputs, and Europe PMC disables ROR ID.
			// This mirrors which fields each branch of processSearchQuery turns into clauses,
			// since the Crossref branch ignores author and affiliation and the Europe PMC branch
			// ignores ROR ID.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Update author ID label and help label
					searchAuthorLabel.setEnabled(OpenAlex || EuropePMC);
					// For OpenAlex the author field takes author IDs, which processSearchQuery
					// sends as author.id, hence the label "Author ID:".
					searchAuthorLabel.setText(OpenAlex ? "Author ID:" : "Author:");
					searchAuthorField.setEnabled(OpenAlex || EuropePMC);
					if (OpenAlex)
						searchAuthorHelpLabel.setHelpText("Enter the OpenAlex ID of an author (e.g., 'A1234567890'). Author IDs can be combined using the OR operator (e.g., 'A1234567890 OR A2345678901').", true);
					else if (EuropePMC)
						searchAuthorHelpLabel.setHelpText("Enter the last name of an author followed by a space and the initials of the author (e.g., 'Smith AB'). Author names can be combined using the OR operator (e.g., 'Brown J OR Smith AB').", true);
					searchAuthorHelpLabel.setVisible(OpenAlex || EuropePMC);

					// Update ORCID help label
					if (Crossref)
						searchORCIDHelpLabel.setHelpText("Enter the ORCID of an author (e.g., '0000-0001-2345-6789').", false);
					else if (OpenAlex || EuropePMC)
						searchORCIDHelpLabel.setHelpText("Enter the ORCID of an author (e.g., '0000-0001-2345-6789'). ORCIDs can be combined using the OR operator (e.g., '0000-0001-2345-6789 OR 0000-0002-9876-5432').", true);

					// Update affiliation and help labels
					searchAffiliationLabel.setEnabled(OpenAlex || EuropePMC);
					// Affiliation is used only by the OpenAlex and Europe PMC branches, so it is
					// disabled for Crossref and its help label hidden.
					searchAffiliationField.setEnabled(OpenAlex || EuropePMC);
					if (OpenAlex || EuropePMC)
						searchAffiliationHelpLabel.setHelpText("Enter the name of an organization (e.g., 'Leiden University'). Organization names can be combined using the OR operator (e.g., 'Leiden University OR Utrecht University').", true);
					searchAffiliationHelpLabel.setVisible(OpenAlex || EuropePMC);

					// Update ROR ID label and help label
					searchRORIDLabel.setEnabled(Crossref || OpenAlex);
					// ROR ID is used only by the Crossref and OpenAlex branches, and
					// processSearchQuery validates its format only for those two sources.
					searchRORIDField.setEnabled(Crossref || OpenAlex);
					if (Crossref)
						searchRORIDHelpLabel.setHelpText("Enter the ROR ID of an organization (e.g., '027bh9e22').", false);
					else if (OpenAlex)
						searchRORIDHelpLabel.setHelpText("Enter the ROR ID of an organization (e.g., '027bh9e22'). ROR IDs can be combined using the OR operator (e.g., '027bh9e22 OR 04pp8hn57').", true);
					searchRORIDHelpLabel.setVisible(Crossref || OpenAlex);

					// Update journal label and help label
					searchJournalLabel.setText(OpenAlex ? "Source ID:" : "Journal:");
					// For OpenAlex the journal field holds source IDs, which processSearchQuery
					// sends as primary_location.source.id. That is why the label was just switched
					// to "Source ID:".
					if (Crossref)
						searchJournalHelpLabel.setHelpText("Enter the name of a journal (e.g., 'Quantitative Science Studies'). The journal name is case sensitive.", true);
					else if (OpenAlex)
						searchJournalHelpLabel.setHelpText("Enter the OpenAlex ID of a source (e.g., 'S4210195326'). Source IDs can be combined using the OR operator (e.g., 'S4210195326 OR S148561398').", true);
					else if (EuropePMC)
						searchJournalHelpLabel.setHelpText("Enter the name of a journal (e.g., 'Quantitative Science Studies'). Journal names can be combined using the OR operator (e.g., 'Quantitative Science Studies OR Scientometrics').", true);

					// Update ISSN help label
					if (Crossref)
						searchISSNHelpLabel.setHelpText("Enter the ISSN of a journal (e.g., '2641-3337').", false);
					else if (OpenAlex || EuropePMC)
						searchISSNHelpLabel.setHelpText("Enter the ISSN of a journal (e.g., '2641-3337'). ISSNs can be combined using the OR operator (e.g., '2641-3337 OR 0138-9130').", true);

					// Update text help label
					if (Crossref)
						searchTextHelpLabel.setHelpText("Enter a search term. The search term must consist of only one word (e.g., 'malaria').", true);
					else if (OpenAlex || EuropePMC)
						searchTextHelpLabel.setHelpText("Enter a search term (e.g., 'malaria' or 'diabetes mellitus'). Search terms can be combined using the OR operator (e.g., 'type 2 diabetes OR diabetes mellitus type 2').", true);
					// For OpenAlex the middle button maps to abstract.search alone, so it is
					// labelled "Abstract". For Europe PMC it produces TITLE OR ABSTRACT clauses.
					searchTextTitleAndAbstractRadioButton.setText(OpenAlex ? "Abstract" : "Title and abstract");
					searchTextTitleAndAbstractRadioButton.setEnabled(OpenAlex || EuropePMC);
					searchTextFullTextRadioButton.setEnabled(OpenAlex || EuropePMC);
					// Crossref offers only title search, so its other two buttons are disabled and
					// an earlier choice among them is reset to Title. After downloading, the
					// Crossref results are filtered on titles.
					if (Crossref && (searchTextTitleAndAbstractRadioButton.isSelected() || searchTextFullTextRadioButton.isSelected()))
						searchTextTitleRadioButton.setSelected(true);

					// Show or hide panel with checkbox for excluding
					// non-English documents
					searchExcludeNonEnglishDocumentsPanel.setVisible(OpenAlex);
				}
			});
		} else if (APIOption == DOI_API_OPTION) {
			// Determine API
			final boolean OpenAlex = DOIAPIComboBox.getSelectedItem().equals(API_LABEL[OPENALEX]);

			// On the DOI tab only the language panel depends on the API, and it is shown only for
			// OpenAlex, the one DOI branch that appends a language filter.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Show or hide panel with checkbox for excluding
					// non-English documents
					DOIExcludeNonEnglishDocumentsPanel.setVisible(OpenAlex);
				}
			});
		}
	}

	/**
	 * Validates the request URL for the chosen API and reduces it to a sorted map of the
	 * parameters that API branch keeps. The map's toString() is the cache key, compared through
	 * sameRequestURL. On a mismatch it checks the result count, downloads every page, parses the
	 * items and stores key, reader and raw items. On a match nothing is downloaded and the data
	 * object built by the caller is dropped in favour of this.data. The optional JSON save follows
	 * in both cases.
	 */
	private void processRequest(CreateMapWizardDataTermMap data, int dataSource, JSONFileAdvancedDownloader downloader, JSONFileReader reader, JSONFileWriter writer) throws WizardPanelInputException, IOException, InterruptedException {
		data.setDataSource(dataSource);

		// Trimmed first, so a URL made only of whitespace is reported as missing.
		String requestString = requestRequestTextArea.getText().trim();
		if (requestString.isEmpty())
			throw new WizardPanelInputException("No request URL has been specified.");
		// TreeMap keeps parameter names sorted, so toString() gives the same key whatever their
		// order in the URL. Both ...?query=x&filter=y and ...?filter=y&query=x become {filter=y,
		// query=x}. A repeated name overwrites the earlier one, so only its last value counts.
		Map<String, Object> requestQuery = new TreeMap<>();

		// Extract request query parameters from the request URL
		if (dataSource == 9) {
			// For Crossref only the host, which must be api.crossref.org, and the path, which must
			// be /works, are compared, both case-insensitively. A string the URL constructor
			// cannot parse becomes the same input error.
			String queryString = null;
			try {
				// Create a URL object
				URL url = new URL(requestString);

				// Check host name and path
				if (!url.getHost().equalsIgnoreCase("api.crossref.org") || !url.getPath().equalsIgnoreCase("/works"))
					throw new WizardPanelInputException("Invalid request URL. The request URL must have the format 'https://api.crossref.org/works?filter=...', 'https://api.crossref.org/works?query=...', or 'https://api.crossref.org/works?query.*=...'.");

				// Get query parameters
				queryString = url.getQuery();
			} catch (MalformedURLException e) {
				throw new WizardPanelInputException("Invalid request URL. The request URL must have the format 'https://api.crossref.org/works?filter=...', 'https://api.crossref.org/works?query=...', or 'https://api.crossref.org/works?query.*=...'.");
			}

			// The parsed parameters are UTF-8 decoded, so percent-encoded values are stored
			// decoded.
			// Quotes are encoded first, as the parser would take a bare quote as quoting and drop it.
			List<NameValuePair> parsedQueryString = URLEncodedUtils.parse(queryString != null ? queryString.replace("\"", "%22") : null, Charset.forName("UTF-8"));
			// Names are lower-cased before matching, so Filter=... is accepted and stored as
			// filter. The kept names are filter, query and any query.<field>, such as
			// query.bibliographic.
			for (int i = 0; i < parsedQueryString.size(); i++) {
				String parameterName = parsedQueryString.get(i).getName().toLowerCase();
				if ((parameterName.equals("filter")) || (parameterName.equals("query")) || (parameterName.startsWith("query.")))
					requestQuery.put(parameterName, parsedQueryString.get(i).getValue());
			}
			// A URL whose query has none of the kept names, such as ?rows=20, ends up with an
			// empty map and is rejected here.
			if (requestQuery.isEmpty())
				throw new WizardPanelInputException("Invalid URL. The request URL must have the format 'https://api.crossref.org/works?filter=...', 'https://api.crossref.org/works?query=...', or 'https://api.crossref.org/works?query.*=...'.");
		} else if (dataSource == 11) {
			// OpenAlex accepts either api.openalex.org or openalex.org as host, with /works as
			// path.
			String queryString = null;
			try {
				// Create a URL object
				URL url = new URL(requestString);

				// Check host name and path
				if ((!url.getHost().equalsIgnoreCase("api.openalex.org") && !url.getHost().equalsIgnoreCase("openalex.org")) || !url.getPath().equalsIgnoreCase("/works"))
					throw new WizardPanelInputException("Invalid request URL. The request URL must have the format 'https://api.openalex.org/works?filter=...' or 'https://api.openalex.org/works?search=...'.");

				// Get query parameters
				queryString = url.getQuery();
			} catch (

			MalformedURLException e) {
				throw new WizardPanelInputException("Invalid request URL. The request URL must have the format 'https://api.openalex.org/works?filter=...' or 'https://api.openalex.org/works?search=...'.");
			}

			// Only filter and search are kept for OpenAlex.
			// Quotes are encoded first, as the parser would take a bare quote as quoting and drop it.
			List<NameValuePair> parsedQueryString = URLEncodedUtils.parse(queryString != null ? queryString.replace("\"", "%22") : null, Charset.forName("UTF-8"));
			for (int i = 0; i < parsedQueryString.size(); i++) {
				String parameterName = parsedQueryString.get(i).getName().toLowerCase();
				// Only filter and search are kept. Paging or sorting parameters in the URL are
				// dropped, because paging comes from the pageSize passed to the downloader below.
				if (parameterName.equals("filter")) {
					String filterString = parsedQueryString.get(i).getValue();
					boolean excludeNonEnglishDocuments = requestExcludeNonEnglishDocumentsCheckBox.isSelected();
					// With the checkbox selected, language:en is appended to the filter value,
					// after a comma if the value has content. type:article becomes
					// type:article,language:en, and an empty filter value becomes language:en.
					// This changes the stored value, so toggling the checkbox also changes the
					// cache key and forces a new download.
					if (excludeNonEnglishDocuments)
						filterString = filterString + (!filterString.isEmpty() ? "," : "") + "language:en";
					requestQuery.put(parameterName, filterString);
				} else if (parameterName.equals("search")) {
					requestQuery.put(parameterName, parsedQueryString.get(i).getValue());
				}
			}
			if (requestQuery.isEmpty())
				throw new WizardPanelInputException("Invalid URL. The request URL must have the format 'https://api.openalex.org/works?filter=...' or 'https://api.openalex.org/works?search=...'.");
		} else if (dataSource == 10) {
			String queryString = null;
			try {
				// Create a URL object
				URL url = new URL(requestString);

				// Check host name and path
				if ((!url.getHost().equalsIgnoreCase("www.ebi.ac.uk") || !url.getPath().equalsIgnoreCase("/europepmc/webservices/rest/search")) && (!url.getHost().equalsIgnoreCase("europepmc.org") || !url.getPath().equalsIgnoreCase("/search")))
					throw new WizardPanelInputException("Invalid request URL. The request URL must have the format 'https://www.ebi.ac.uk/europepmc/webservices/rest/search?query=...'.");

				// Get query parameters
				queryString = url.getQuery();
			} catch (MalformedURLException e) {
				throw new WizardPanelInputException("Invalid request URL. The request URL must have the format 'https://www.ebi.ac.uk/europepmc/webservices/rest/search?query=...'.");
			}

			// Quotes are encoded first, as the parser would take a bare quote as quoting and drop it.
			List<NameValuePair> parsedQueryString = URLEncodedUtils.parse(queryString != null ? queryString.replace("\"", "%22") : null, Charset.forName("UTF-8"));
			for (int i = 0; i < parsedQueryString.size(); i++) {
				String parameterName = parsedQueryString.get(i).getName().toLowerCase();
				// Only query survives for Europe PMC. Any other parameter in the URL, including
				// paging, is ignored.
				if (parameterName.equals("query"))
					requestQuery.put(parameterName, parsedQueryString.get(i).getValue());
			}
			if (requestQuery.isEmpty())
				throw new WizardPanelInputException("Invalid request URL. The request URL must have the format 'https://www.ebi.ac.uk/europepmc/webservices/rest/search?query=...'.");
		}
		// Also reached when dataSource is none of 9, 11 and 10, because then no branch has filled
		// the map.
		if (requestQuery.isEmpty())
			throw new IOException("Invalid request URL.");
		// Takes the request tab's checkbox whichever API is selected, including the hidden
		// checkbox under Crossref and Europe PMC.
		data.setExcludeNonEnglishDocuments(requestExcludeNonEnglishDocumentsCheckBox.isSelected());

		// Downloads again when nothing is cached, when the cache has no reader, when the data
		// source differs, or when the cached key differs from requestQuery.toString(). Otherwise
		// the cached documents and itemObjects are reused.
		if (this.data == null || this.data.getBibFileReader() == null || (this.data.getDataSource() != data.getDataSource()) || !this.data.sameRequestURL(requestQuery.toString())) {
			getWizard().setBusyDeterminate(true);
			getWizard().setBusyProgressBar(0);
			getWizard().setBusyDescription("Downloading data...");

			// Check number of documents for the API request
			int nResults = downloader.getNResultsQuery(requestQuery);
			// A request with more than 50000 results is refused before any page is fetched.
			// Exactly 50000 is allowed.
			int maxResults = 50000;
			if (nResults > maxResults)
				throw new IOException("Number of documents for the API request (" + nResults + ") exceeds the maximum number of documents (" + maxResults + ").");

			// Download data through the API
			if (nResults > 0) {
				// The downloader is reset before paging. downloadQuery is then called until it
				// returns true, so the number of pages is bounded only by that return value.
				downloader.reset();
				// Pages hold 100 items for OpenAlex (data source 11) and 500 for the other two
				// APIs.
				int pageSize = (dataSource == 11) ? 100 : 500;
				int page = 0;
				boolean stop = false;
				while (!stop) {
					stop = downloader.downloadQuery(requestQuery, pageSize);
					// Progress assumes every page is full. With page size 100 and 1000 results,
					// page index 0 shows 10 percent and index 9 shows 100 percent.
					getWizard().setBusyProgressBar((int) ((page + 1.0) * pageSize / nResults * 100));
					page++;
				}
			}
			// This check also runs when nResults was zero. In that case no page was fetched and
			// the request is reported as yielding no results.
			if (downloader.getNItemObjects() == 0)
				throw new IOException("API request has yielded no results.");

			// Process data
			getWizard().setBusyDescription("Processing data...");
			JSONArray newItemObjects = downloader.getItemObjects();
			// The raw items are parsed into documents. They must contain at least one document and
			// a title or abstract field before anything is cached.
			reader.openJSONData(newItemObjects);
			Documents documents = reader.getDocuments();
			int nDocuments = documents.getNDocuments();

			// Check if documents are available
			if (nDocuments == 0)
				throw new IOException("Error while processing " + data.getDataSourceLabel() + " data: No data available.");
			// Check if the data contains a title field or an abstract field
			if (!reader.hasTitleField() && !reader.hasAbstractField())
				throw new WizardPanelInputException("Error while processing " + data.getDataSourceLabel() + " data: Cannot find title or abstract field.");

			// The key, raw items and reader are stored only after every check has passed, so a
			// failed download or parse leaves the previous cache untouched.
			data.setRequestURL(requestQuery.toString());
			itemObjects = newItemObjects;
			data.setBibFileReader(reader);
			this.data = data;
		}

		// Empty chooser text skips saving. Otherwise checkFileToSave may add the .json extension
		// and asks before overwriting; if it returns null, nothing is written and the text is not
		// remembered.
		String JSONFileString = requestSaveJSONComboBoxFileChooser.getText();
		File JSONFile = null;
		if (!JSONFileString.isEmpty())
			JSONFile = checkFileToSave(requestSaveJSONComboBoxFileChooser.getFile(JSONFileString), "json");

		if (JSONFile != null) {
			getWizard().setBusyDescription("Saving data in JSON file...");
			writer.saveJSONFile(JSONFile, itemObjects);
		}
		// Reached only if saveJSONFile did not throw, so the chooser records a file name only
		// after a successful write.
		if (JSONFile != null)
			requestSaveJSONComboBoxFileChooser.saveText(JSONFileString);
	}

	/**
	 * Validates the search fields and builds a search map whose keys and syntax depend on the data
	 * source: query.bibliographic and filter for Crossref, filter for OpenAlex, query for Europe
	 * PMC. It then downloads, parses and caches as processRequest does, keyed by
	 * searchQuery.toString() through sameSearchQuery. After parsing, Crossref results are also
	 * filtered on title text.
	 */
	private void processSearchQuery(CreateMapWizardDataTermMap data, int dataSource, JSONFileAdvancedDownloader downloader, JSONFileReader reader, JSONFileWriter writer) throws IOException, InterruptedException, WizardPanelInputException {
		data.setDataSource(dataSource);

		// Every field is trimmed and read, including fields that updateSearchControls has
		// disabled. Only the branch for the selected source decides which of them are used.
		String authorString = searchAuthorField.getText().trim();
		String ORCIDString = searchORCIDField.getText().trim();
		String affiliationString = searchAffiliationField.getText().trim();
		String RORIDString = searchRORIDField.getText().trim();
		String journalString = searchJournalField.getText().trim();
		String ISSNString = searchISSNField.getText().trim();
		String textString = searchTextField.getText().trim();
		String beginYearString = searchBeginYearField.getText().trim();
		String endYearString = searchEndYearField.getText().trim();

		// Check ORCID format
		if (!ORCIDString.isEmpty()) {
			if (dataSource == 9) {
				// Crossref accepts a single ORCID: four dash-separated groups of four digits, with
				// X allowed as the last character, as in 0000-0001-2345-6789 or
				// 0000-0001-2345-678X. Other sources also accept several ORCIDs joined by
				// whitespace, an upper-case OR and whitespace.
				if (!ORCIDString.matches("^\\d{4}-\\d{4}-\\d{4}-(\\d{3}X|\\d{4})$"))
					throw new IOException("ORCID is not valid.");
			} else if (dataSource != 9) {
				if (!ORCIDString.matches("^(\\d{4}-\\d{4}-\\d{4}-(\\d{3}X|\\d{4}))(\\s+[O][R]\\s+\\d{4}-\\d{4}-\\d{4}-(\\d{3}X|\\d{4}))*$"))
					throw new IOException("ORCID is not valid.");
			}
		}

		// Check ROR ID format
		if (!RORIDString.isEmpty()) {
			if (dataSource == 9) {
				// A ROR ID is exactly nine lower-case letters or digits, such as 027bh9e22, and
				// OpenAlex also accepts several joined by OR. No check is made for Europe PMC,
				// whose branch does not read the ROR ID.
				if (!RORIDString.matches("^[a-z0-9]{9}$"))
					throw new IOException("ROR ID is not valid.");
			} else if (dataSource == 11) {
				if (!RORIDString.matches("^([a-z0-9]{9})(\\s+OR\\s+[a-z0-9]{9})*$"))
					throw new IOException("ROR ID is not valid.");
			}
		}

		// Check ISSN format
		if (!ISSNString.isEmpty()) {
			if (dataSource == 9) {
				// An ISSN is four digits, a dash, three digits, then a digit or x or X, as in
				// 2641-3337. Sources other than Crossref also accept several joined by OR.
				if (!ISSNString.matches("^\\d{4}-\\d{3}[0-9xX]$"))
					throw new IOException("ISSN is not valid.");
			} else if (dataSource != 9) {
				if (!ISSNString.matches("^(\\d{4}-\\d{3}[0-9xX])(\\s+OR\\s+\\d{4}-\\d{3}[0-9xX])*$"))
					throw new IOException("ISSN is not valid.");
			}
		}

		// Check begin and end year format
		if (!beginYearString.isEmpty()) {
			// Years must be exactly four ASCII digits, so "95" and "2020a" are both rejected.
			if (!beginYearString.matches("^[0-9][0-9][0-9][0-9]$"))
				throw new IOException("Begin year is not valid.");
		}
		if (!endYearString.isEmpty()) {
			if (!endYearString.matches("^[0-9][0-9][0-9][0-9]$"))
				throw new IOException("End year is not valid.");
		}

		// Check that the begin year does not exceed the end year
		if (!beginYearString.isEmpty() && !endYearString.isEmpty()) {
			// Because both years are exactly four digits, comparing them as strings orders them
			// like numbers. A begin of 2020 with an end of 2010 is rejected, while equal years are
			// allowed.
			if (beginYearString.compareTo(endYearString) > 0)
				throw new IOException("Begin year cannot be greater than end year.");
		}
		// Sorted for the same reason as in processRequest, so the cache key does not depend on
		// insertion order.
		Map<String, Object> searchQuery = new TreeMap<>();

		if (dataSource == 9) {
			if (!textString.isEmpty()) {
				// Check that the text comprises only one word
				if (textString.contains(" "))
					throw new IOException("Text must consist of only one word.");

				// Remove all characters except letters, numbers, and white
				// space
				PatternMatcher patternMatcher = new PatternMatcher("[^A-Za-z0-9\\s]+", "");
				String cleanedTextString = patternMatcher.replace(textString);

				// The cleaned word goes into its own query.bibliographic entry, separate from
				// filter, so a Crossref search map can hold two entries.
				searchQuery.put("query.bibliographic", cleanedTextString);
			}

			// The Crossref filter is a comma-separated list of name:value clauses, each preceded
			// by a comma only if something comes before it. ORCID 0000-0001-2345-6789 with years
			// 2010 to 2020 gives
			// orcid:0000-0001-2345-6789,from-pub-date:2010-01-01,until-pub-date:2020-12-31.
			String queryString = "";
			if (!ORCIDString.isEmpty())
				queryString = queryString + (!queryString.isEmpty() ? "," : "") + "orcid:" + ORCIDString;
			if (!RORIDString.isEmpty())
				queryString = queryString + (!queryString.isEmpty() ? "," : "") + "ror-id:" + RORIDString;
			if (!journalString.isEmpty())
				queryString = queryString + (!queryString.isEmpty() ? "," : "") + "container-title:" + journalString;
			if (!ISSNString.isEmpty())
				queryString = queryString + (!queryString.isEmpty() ? "," : "") + "issn:" + ISSNString;
			if (!beginYearString.isEmpty())
				queryString = queryString + (!queryString.isEmpty() ? "," : "") + "from-pub-date:" + beginYearString + "-01-01";
			if (!endYearString.isEmpty())
				queryString = queryString + (!queryString.isEmpty() ? "," : "") + "until-pub-date:" + endYearString + "-12-31";
			// The filter entry is added only when at least one clause was built, so a Crossref
			// search with only text has a single map entry.
			if (!queryString.isEmpty())
				searchQuery.put("filter", queryString);
		} else if (dataSource == 11) {
			// OpenAlex gets a single comma-separated filter. Within one field, the field name
			// appears once, the alternatives are joined with |, and every value is lower-cased.
			String filterString = "";
			if (!authorString.isEmpty()) {
				String cleanedAuthorString = authorString.replaceAll("\\s+", " ");
				cleanedAuthorString = cleanedAuthorString.trim();
				// Splits on the letters OR wherever they occur, after whitespace has been
				// collapsed. A1234567890 OR A2345678901 becomes author.id:a1234567890|a2345678901.
				// Empty pieces are skipped, so a leading or trailing OR adds nothing.
				String[] splittedSearchString = cleanedAuthorString.split("OR");
				String subFilterString = "";
				for (int i = 0; i < splittedSearchString.length; i++) {
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty()) {
						subFilterString = subFilterString + (subFilterString.isEmpty() ? "author.id:" : "|") + searchTerm;
					}
				}
				if (!subFilterString.isEmpty())
					filterString = filterString + (!filterString.isEmpty() ? "," : "") + subFilterString;
			}
			if (!ORCIDString.isEmpty()) {
				String cleanedORCIDString = ORCIDString.replaceAll("\\s+", " ");
				cleanedORCIDString = cleanedORCIDString.trim();
				String[] splittedSearchString = cleanedORCIDString.split("OR");
				String subFilterString = "";
				for (int i = 0; i < splittedSearchString.length; i++) {
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty()) {
						subFilterString = subFilterString + (subFilterString.isEmpty() ? "author.orcid:" : "|") + searchTerm;
					}
				}
				if (!subFilterString.isEmpty())
					filterString = filterString + (!filterString.isEmpty() ? "," : "") + subFilterString;
			}
			if (!affiliationString.isEmpty()) {
				// Double quotes become spaces because every value is wrapped in quotes below. The
				// split takes only an upper-case OR bounded by spaces or string ends, so names
				// containing those letters inside a word stay whole. Leiden University OR Utrecht
				// University gives raw_affiliation_string.search:"leiden university"|"utrecht
				// university".
				String cleanedAffiliationString = affiliationString.replaceAll("[\"]", " ");
				cleanedAffiliationString = cleanedAffiliationString.replaceAll("\\s+", " ");
				cleanedAffiliationString = cleanedAffiliationString.trim();
				String[] splittedSearchString = cleanedAffiliationString.split("([ ]OR[ ])|(^OR[ ])|([ ]OR$)|(^OR$)");
				String subFilterString = "";
				for (int i = 0; i < splittedSearchString.length; i++) {
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty()) {
						subFilterString = subFilterString + (subFilterString.isEmpty() ? "raw_affiliation_string.search:" : "|") + "\"" + searchTerm + "\"";
					}
				}
				if (!subFilterString.isEmpty())
					filterString = filterString + (!filterString.isEmpty() ? "," : "") + subFilterString;
			}
			if (!RORIDString.isEmpty()) {
				String cleanedRORIDString = RORIDString.replaceAll("\\s+", " ");
				cleanedRORIDString = cleanedRORIDString.trim();
				String[] splittedSearchString = cleanedRORIDString.split("OR");
				String subFilterString = "";
				for (int i = 0; i < splittedSearchString.length; i++) {
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty()) {
						subFilterString = subFilterString + (subFilterString.isEmpty() ? "institutions.ror:" : "|") + searchTerm;
					}
				}
				if (!subFilterString.isEmpty())
					filterString = filterString + (!filterString.isEmpty() ? "," : "") + subFilterString;
			}
			if (!journalString.isEmpty()) {
				String cleanedJournalString = journalString.replaceAll("\\s+", " ");
				cleanedJournalString = cleanedJournalString.trim();
				String[] splittedSearchString = cleanedJournalString.split("OR");
				String subFilterString = "";
				for (int i = 0; i < splittedSearchString.length; i++) {
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty()) {
						// Source IDs, not journal names, go into primary_location.source.id, which
						// matches the "Source ID:" label set for OpenAlex.
						subFilterString = subFilterString + (subFilterString.isEmpty() ? "primary_location.source.id:" : "|") + searchTerm;
					}
				}
				if (!subFilterString.isEmpty())
					filterString = filterString + (!filterString.isEmpty() ? "," : "") + subFilterString;
			}
			if (!ISSNString.isEmpty()) {
				String cleanedISSNString = ISSNString.replaceAll("\\s+", " ");
				cleanedISSNString = cleanedISSNString.trim();
				String[] splittedSearchString = cleanedISSNString.split("OR");
				String subFilterString = "";
				for (int i = 0; i < splittedSearchString.length; i++) {
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty()) {
						subFilterString = subFilterString + (subFilterString.isEmpty() ? "primary_location.source.issn:" : "|") + searchTerm;
					}
				}
				if (!subFilterString.isEmpty())
					filterString = filterString + (!filterString.isEmpty() ? "," : "") + subFilterString;
			}
			if (!textString.isEmpty()) {
				String cleanedTextString = textString.replaceAll("[\"]", " ");
				cleanedTextString = cleanedTextString.replaceAll("\\s+", " ");
				cleanedTextString = cleanedTextString.trim();
				String[] splittedSearchString = cleanedTextString.split("([ ]OR[ ])|(^OR[ ])|([ ]OR$)|(^OR$)");
				String subFilterString = "";
				for (int i = 0; i < splittedSearchString.length; i++) {
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty()) {
						// The selected radio button picks the field: title.search, abstract.search
						// or fulltext.search. Only the first alternative carries the field name,
						// so all alternatives in one clause search the same field.
						if (searchTextTitleRadioButton.isSelected())
							subFilterString = subFilterString + (subFilterString.isEmpty() ? "title.search:" : "|") + "\"" + searchTerm + "\"";
						else if (searchTextTitleAndAbstractRadioButton.isSelected())
							subFilterString = subFilterString + (subFilterString.isEmpty() ? "abstract.search:" : "|") + "\"" + searchTerm + "\"";
						else
							subFilterString = subFilterString + (subFilterString.isEmpty() ? "fulltext.search:" : "|") + "\"" + searchTerm + "\"";
					}
				}
				if (!subFilterString.isEmpty())
					filterString = filterString + (!filterString.isEmpty() ? "," : "") + subFilterString;
			}
			if (!beginYearString.isEmpty()) {
				// The four-digit year is parsed and expanded to a full date: 2010 gives
				// from_publication_date:2010-01-01, and an end year of 2020 gives
				// to_publication_date:2020-12-31.
				int beginYear = Integer.parseInt(beginYearString);
				filterString = filterString + (!filterString.isEmpty() ? "," : "") + "from_publication_date:" + beginYear + "-01-01";
			}
			if (!endYearString.isEmpty()) {
				int endYear = Integer.parseInt(endYearString);
				filterString = filterString + (!filterString.isEmpty() ? "," : "") + "to_publication_date:" + endYear + "-12-31";
			}
			boolean excludeNonEnglishDocuments = searchExcludeNonEnglishDocumentsCheckBox.isSelected();
			// With the checkbox on, language:en is appended even when every field is empty. A
			// blank OpenAlex form therefore still yields a filter and passes the no-criteria check
			// below.
			if (excludeNonEnglishDocuments)
				filterString = filterString + (!filterString.isEmpty() ? "," : "") + "language:en";
			if (!filterString.isEmpty())
				searchQuery.put("filter", filterString);
		} else if (dataSource == 10) {
			// Europe PMC gets a single query string. Each field contributes a parenthesised group
			// of alternatives joined by OR, and the groups are joined by AND.
			String queryString = "";
			if (!authorString.isEmpty()) {
				String cleanedAuthorString = authorString.replaceAll("[\"]", " ");
				cleanedAuthorString = cleanedAuthorString.replaceAll("\\s+", " ");
				cleanedAuthorString = cleanedAuthorString.trim();
				// Values are lower-cased and quoted, so Smith AB OR Brown J becomes (AUTH:"smith
				// ab" OR AUTH:"brown j").
				String[] splittedSearchString = cleanedAuthorString.split("([ ]OR[ ])|(^OR[ ])|([ ]OR$)");
				String subQueryString = "";
				for (int i = 0; i < splittedSearchString.length; i++) {
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty())
						subQueryString = subQueryString + (!subQueryString.isEmpty() ? " OR " : "") + "AUTH:\"" + searchTerm + "\"";
				}
				if (!subQueryString.isEmpty())
					queryString = queryString + (!queryString.isEmpty() ? " AND " : "") + "(" + subQueryString + ")";
			}
			if (!ORCIDString.isEmpty()) {
				String cleanedORCIDString = ORCIDString.replaceAll("\\s+", " ");
				cleanedORCIDString = cleanedORCIDString.trim();
				String[] splittedSearchString = cleanedORCIDString.split("OR");
				String subQueryString = "";
				for (int i = 0; i < splittedSearchString.length; i++) {
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty()) {
						subQueryString = subQueryString + (!subQueryString.isEmpty() ? " OR " : "") + "AUTHORID:\"" + searchTerm + "\"";
					}
				}
				if (!subQueryString.isEmpty())
					queryString = queryString + (!queryString.isEmpty() ? " AND " : "") + "(" + subQueryString + ")";
			}
			if (!affiliationString.isEmpty()) {
				String cleanedAffiliationString = affiliationString.replaceAll("[\"]", " ");
				cleanedAffiliationString = cleanedAffiliationString.replaceAll("\\s+", " ");
				cleanedAffiliationString = cleanedAffiliationString.trim();
				String[] splittedSearchString = cleanedAffiliationString.split("([ ]OR[ ])|(^OR[ ])|([ ]OR$)");
				String subQueryString = "";
				for (int i = 0; i < splittedSearchString.length; i++) {
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty())
						subQueryString = subQueryString + (!subQueryString.isEmpty() ? " OR " : "") + "AFF:\"" + searchTerm + "\"";
				}
				if (!subQueryString.isEmpty())
					queryString = queryString + (!queryString.isEmpty() ? " AND " : "") + "(" + subQueryString + ")";
			}
			if (!journalString.isEmpty()) {
				String cleanedJournalString = journalString.replaceAll("[\"]", " ");
				cleanedJournalString = cleanedJournalString.replaceAll("\\s+", " ");
				cleanedJournalString = cleanedJournalString.trim();
				String[] splittedSearchString = cleanedJournalString.split("([ ]OR[ ])|(^OR[ ])|([ ]OR$)");
				String subQueryString = "";
				for (int i = 0; i < splittedSearchString.length; i++) {
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty())
						subQueryString = subQueryString + (!subQueryString.isEmpty() ? " OR " : "") + "JOURNAL:\"" + searchTerm + "\"";
				}
				if (!subQueryString.isEmpty())
					queryString = queryString + (!queryString.isEmpty() ? " AND " : "") + "(" + subQueryString + ")";
			}
			if (!ISSNString.isEmpty()) {
				String cleanedISSNString = ISSNString.replaceAll("[\"]", " ");
				cleanedISSNString = cleanedISSNString.replaceAll("\\s+", " ");
				cleanedISSNString = cleanedISSNString.trim();
				String[] splittedSearchString = cleanedISSNString.split("OR");
				String subQueryString = "";
				for (int i = 0; i < splittedSearchString.length; i++) {
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty())
						subQueryString = subQueryString + (!subQueryString.isEmpty() ? " OR " : "") + "ISSN:\"" + searchTerm + "\"";
				}
				if (!subQueryString.isEmpty())
					queryString = queryString + (!queryString.isEmpty() ? " AND " : "") + "(" + subQueryString + ")";
			}
			if (!textString.isEmpty()) {
				// NFD normalisation splits accented letters into a base letter plus combining
				// marks, and the marks are then removed, so café is searched as cafe. Only the
				// text field gets this treatment.
				String cleanedTextString = Normalizer.normalize(textString, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
				cleanedTextString = cleanedTextString.replaceAll("[\"]", " ");
				cleanedTextString = cleanedTextString.replaceAll("\\s+", " ");
				cleanedTextString = cleanedTextString.trim();
				String[] splittedSearchString = cleanedTextString.split("([ ]OR[ ])|(^OR[ ])|([ ]OR$)|(^OR$)");
				String subQueryString = "";
				for (int i = 0; i < splittedSearchString.length; i++) {
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty()) {
						// Title alone gives TITLE:"x". "Title and abstract" gives TITLE:"x" OR
						// ABSTRACT:"x", and "Full text" adds OR BODY:"x". Every alternative shares
						// one pair of parentheses.
						if (searchTextTitleRadioButton.isSelected())
							subQueryString = subQueryString + (!subQueryString.isEmpty() ? " OR " : "") + "TITLE:\"" + searchTerm + "\"";
						else if (searchTextTitleAndAbstractRadioButton.isSelected())
							subQueryString = subQueryString + (!subQueryString.isEmpty() ? " OR " : "") + "TITLE:\"" + searchTerm + "\" OR ABSTRACT:\"" + searchTerm + "\"";
						else
							subQueryString = subQueryString + (!subQueryString.isEmpty() ? " OR " : "") + "TITLE:\"" + searchTerm + "\" OR ABSTRACT:\"" + searchTerm + "\" OR BODY:\"" + searchTerm + "\"";
					}
				}
				if (!subQueryString.isEmpty())
					queryString = queryString + (!queryString.isEmpty() ? " AND " : "") + "(" + subQueryString + ")";
			}
			// The year range becomes PUB_YEAR:[begin TO end]. A missing side is filled with 9999
			// or 0, so a begin year of 2015 alone gives PUB_YEAR:[2015 TO 9999].
			if (!beginYearString.isEmpty() && !endYearString.isEmpty())
				queryString = queryString + (!queryString.isEmpty() ? " AND " : "") + "PUB_YEAR:[" + beginYearString + " TO " + endYearString + "]";
			else if (!beginYearString.isEmpty())
				queryString = queryString + (!queryString.isEmpty() ? " AND " : "") + "PUB_YEAR:[" + beginYearString + " TO 9999]";
			else if (!endYearString.isEmpty())
				queryString = queryString + (!queryString.isEmpty() ? " AND " : "") + "PUB_YEAR:[0 TO " + endYearString + "]";
			if (!queryString.isEmpty())
				searchQuery.put("query", queryString);
		}
		// Reached when every field was empty or produced no clause, for example Crossref with only
		// an author, which that branch ignores.
		if (searchQuery.isEmpty())
			throw new IOException("No search criteria have been specified.");
		// Takes the search tab's checkbox whatever the API, including the hidden checkbox under
		// Crossref and Europe PMC.
		data.setExcludeNonEnglishDocuments(searchExcludeNonEnglishDocumentsCheckBox.isSelected());

		// Same reuse rule as processRequest, keyed by searchQuery.toString(). Because the OpenAlex
		// language clause is part of the filter text, toggling the checkbox forces a new download.
		if (this.data == null || this.data.getBibFileReader() == null || (this.data.getDataSource() != data.getDataSource()) || !this.data.sameSearchQuery(searchQuery.toString())) {
			getWizard().setBusyDeterminate(true);
			getWizard().setBusyProgressBar(0);
			getWizard().setBusyDescription("Downloading data...");

			// Check number of documents matching the search criteria
			int nResults = downloader.getNResultsQuery(searchQuery);
			int maxResults = 50000;
			if (nResults > maxResults)
				throw new IOException("Number of documents matching the search criteria (" + nResults + ") exceeds the maximum number of documents (" + maxResults + ").");

			// Download data through the API
			if (nResults > 0) {
				downloader.reset();
				int pageSize = (dataSource == 11) ? 100 : 500;
				int page = 0;
				boolean stop = false;
				while (!stop) {
					stop = downloader.downloadQuery(searchQuery, pageSize);
					getWizard().setBusyProgressBar((int) ((page + 1.0) * pageSize / nResults * 100));
					page++;
				}
			}
			if (downloader.getNItemObjects() == 0)
				throw new IOException("There are no documents that match the search criteria.");

			// Process data
			getWizard().setBusyDescription("Processing data...");
			JSONArray newItemObjects = downloader.getItemObjects();
			reader.openJSONData(newItemObjects);
			Documents documents = reader.getDocuments();

			// After parsing, Crossref documents are kept only if their lower-cased title contains
			// the cleaned, lower-cased word; documents with a null title are removed. The matches
			// are collected first and removed in one batch after the loop, so the indices stay
			// valid while iterating.
			if (dataSource == 9 && !textString.isEmpty()) {
				// Only keep documents matching the text string in the title

				// Remove all characters except letters, numbers, and white
				// space
				PatternMatcher patternMatcher = new PatternMatcher("[^A-Za-z0-9\\s]+", "");
				String cleanedTextString = patternMatcher.replace(textString).toLowerCase();

				ArrayList<Document> documentsToRemove = new ArrayList<Document>();
				for (int i = 0; i < documents.getNDocuments(); i++) {
					Document document = documents.getDocument(i);
					if (document.title == null || !document.title.toLowerCase().contains(cleanedTextString))
						documentsToRemove.add(document);
				}
				// Documents are counted after this removal, so a Crossref search whose titles all
				// miss the word ends with the no-data error.
				documents.removeDocuments(documentsToRemove);
			}

			int nDocuments = documents.getNDocuments();

			// Check if documents are available
			if (nDocuments == 0)
				throw new IOException("Error while processing " + data.getDataSourceLabel() + " data: No data available.");
			// Check if the data contains a title field or an abstract field
			if (!reader.hasTitleField() && !reader.hasAbstractField())
				throw new WizardPanelInputException("Error while processing " + data.getDataSourceLabel() + " data: Cannot find title or abstract field.");

			// The search key, raw items and reader are stored only after all checks pass. The raw
			// items still include any Crossref documents removed by the title filter.
			data.setSearchQuery(searchQuery.toString());
			itemObjects = newItemObjects;
			data.setBibFileReader(reader);
			this.data = data;
		}

		String JSONFileString = searchSaveJSONComboBoxFileChooser.getText();
		File JSONFile = null;
		if (!JSONFileString.isEmpty())
			JSONFile = checkFileToSave(searchSaveJSONComboBoxFileChooser.getFile(JSONFileString), "json");

		if (JSONFile != null) {
			getWizard().setBusyDescription("Saving data in JSON file...");
			writer.saveJSONFile(JSONFile, itemObjects);
		}
		if (JSONFile != null)
			searchSaveJSONComboBoxFileChooser.saveText(JSONFileString);
	}

	/**
	 * Reads DOIs from the selected files and fetches their records in batches whose form depends
	 * on the API, then parses and caches them as the other process methods do. The cache key is
	 * the file list, compared through sameBibFiles. For OpenAlex only, a change in the language
	 * flag also forces a new download, since the file names do not reflect it.
	 */
	private void processDOIFiles(CreateMapWizardDataTermMap data, int dataSource, JSONFileDownloader downloader, JSONFileReader reader, JSONFileWriter writer) throws IOException, InterruptedException, WizardPanelInputException {
		data.setDataSource(dataSource);

		// Open DOI files
		String DOIFileString = DOIOpenDOIComboBoxFileChooser.getText();
		if (DOIFileString.isEmpty())
			throw new WizardPanelInputException("Enter the name of a DOI file.");
		Vector<File> DOIFiles = null;
		try {
			DOIFiles = DOIOpenDOIComboBoxFileChooser.getFiles(DOIFileString);
		} catch (ComboBoxFileChooserException e) {
			throw new WizardPanelInputException(e.getMessage());
		}
		// Every named file must exist as a regular file, so a directory or a missing name fails
		// before anything is read.
		for (int i = 0; i < DOIFiles.size(); i++) {
			File DOIFile = DOIFiles.get(i);
			if (!DOIFile.isFile())
				throw new WizardPanelInputException("DOI file '" + FileParser.formatFileNameForErrorMessage(DOIFile.getName()) + "' cannot be found.");
		}
		data.setExcludeNonEnglishDocuments(DOIExcludeNonEnglishDocumentsCheckBox.isSelected());

		if (this.data == null || this.data.getBibFileReader() == null || (this.data.getDataSource() != data.getDataSource()) || !this.data.sameBibFiles(DOIFiles) || (dataSource == 11 && this.data.getExcludeNonEnglishDocuments() != data.getExcludeNonEnglishDocuments())) {
			getWizard().setBusyDescription("Reading DOI file" + (DOIFiles.size() > 1 ? "s" : "") + "...");
			// openFile is called on one reader for each file in turn, and getDOIs is read
			// afterwards for the combined list.
			DOIFileReader DOIReader = new DOIFileReader(fileSettings);
			for (int fileIndex = 0; fileIndex < DOIFiles.size(); fileIndex++)
				DOIReader.openFile(DOIFiles.get(fileIndex));
			ArrayList<String> DOIs = DOIReader.getDOIs();
			int nDOIs = DOIs.size();

			getWizard().setBusyDeterminate(true);
			getWizard().setBusyProgressBar(0);
			getWizard().setBusyDescription("Downloading data...");

			if (dataSource == 9) {
				// Download data through the Crossref API

				CrossrefFileDownloader CrossrefDownloader = (CrossrefFileDownloader) downloader;

				// Crossref DOIs are joined into one filter string, doi:a,doi:b,..., and more are
				// added while the URL-encoded string is under 3000 characters. The length is
				// checked before each addition, so a batch can end slightly over 3000. Progress is
				// the fraction of DOIs used, so 250 of 1000 shows 25 percent.
				int doiIndex = 0;
				while (doiIndex < nDOIs) {
					String queryString = "doi:" + DOIReader.getDOIs().get(doiIndex);
					doiIndex++;
					while (doiIndex < nDOIs && URLEncoder.encode(queryString, "UTF-8").length() < 3000) {
						queryString = queryString + "," + "doi:" + DOIReader.getDOIs().get(doiIndex);
						doiIndex++;
					}
					CrossrefDownloader.reset();
					CrossrefDownloader.downloadQuery(queryString, 1000);
					getWizard().setBusyProgressBar((int) ((double) doiIndex / nDOIs * 100));
				}
			} else if (dataSource == 11) {
				// Download data through the OpenAlex API

				OpenAlexFileDownloader OpenAlexDownloader = (OpenAlexFileDownloader) downloader;

				int doiIndex = 0;
				while (doiIndex < nDOIs) {
					String filterString = "doi:" + DOIReader.getDOIs().get(doiIndex);
					int nDOIsInFilterString = 1;
					doiIndex++;
					// OpenAlex batches stop at 50 DOIs or 3000 encoded characters, whichever comes
					// first. Only the first DOI carries the doi: prefix and the rest are joined
					// with |, giving doi:a|b|c. The language clause is appended after batching, so
					// it does not count toward the length limit.
					while (doiIndex < nDOIs && nDOIsInFilterString < 50 && URLEncoder.encode(filterString, "UTF-8").length() < 3000) {
						filterString = filterString + "|" + DOIReader.getDOIs().get(doiIndex);
						nDOIsInFilterString++;
						doiIndex++;
					}
					boolean excludeNonEnglishDocuments = DOIExcludeNonEnglishDocumentsCheckBox.isSelected();
					if (excludeNonEnglishDocuments)
						filterString = filterString + (!filterString.isEmpty() ? "," : "") + "language:en";
					OpenAlexDownloader.reset();
					OpenAlexDownloader.downloadQuery(filterString, 200);
					getWizard().setBusyProgressBar((int) ((double) doiIndex / nDOIs * 100));
				}
			} else if (dataSource == 13 || dataSource == 14 || dataSource == 15) {
				// Download data through the OCC, COCI, or Wikidata API

				int doiIndex = 0;
				while (doiIndex < nDOIs) {
					String doiString = DOIReader.getDOIs().get(doiIndex);
					doiIndex++;
					// For OCC, COCI and Wikidata, DOIs are joined with two underscores, a__b__c,
					// while the encoded string is under 1000 characters. Each batch goes to
					// downloadDOI.
					while (doiIndex < nDOIs && URLEncoder.encode(doiString, "UTF-8").length() < 1000) {
						doiString = doiString + "__" + DOIReader.getDOIs().get(doiIndex);
						doiIndex++;
					}
					downloader.downloadDOI(doiString);
					getWizard().setBusyProgressBar((int) ((double) doiIndex / nDOIs * 100));
				}
			} else {
				// Download data through the Europe PMC or Semantic Scholar API

				int doiIndex = 0;
				// Europe PMC and Semantic Scholar, and any other source falling into this branch,
				// get one downloadDOI call per DOI, so progress advances per DOI.
				while (doiIndex < nDOIs) {
					downloader.downloadDOI(DOIReader.getDOIs().get(doiIndex));
					doiIndex++;
					getWizard().setBusyProgressBar((int) ((double) doiIndex / nDOIs * 100));
				}
			}
			// An empty result counts as none of the DOIs being found, even when the DOI files
			// contained DOIs.
			if (downloader.getNItemObjects() == 0)
				throw new IOException("Error while downloading data through the " + data.getDataSourceLabel() + " API: DOIs have not been found.");

			// Process data
			getWizard().setBusyDescription("Processing data...");
			JSONArray newItemObjects = downloader.getItemObjects();
			reader.openJSONData(newItemObjects);
			Documents documents = reader.getDocuments();
			int nDocuments = documents.getNDocuments();

			// Check if documents are available
			if (nDocuments == 0)
				throw new IOException("Error while processing " + data.getDataSourceLabel() + " data: No data available.");
			// Check if the data contains a title field or an abstract field
			if (!reader.hasTitleField() && !reader.hasAbstractField())
				throw new WizardPanelInputException("Error while processing " + data.getDataSourceLabel() + " data: Cannot find title or abstract field.");

			// The file list is stored as the cache key only after parsing has succeeded.
			data.setBibFiles(DOIFiles);
			itemObjects = newItemObjects;
			data.setBibFileReader(reader);
			this.data = data;
		}

		String JSONFileString = DOISaveJSONComboBoxFileChooser.getText();
		File JSONFile = null;
		if (!JSONFileString.isEmpty())
			JSONFile = checkFileToSave(DOISaveJSONComboBoxFileChooser.getFile(JSONFileString), "json");

		if (JSONFile != null) {
			getWizard().setBusyDescription("Saving data in JSON file...");
			writer.saveJSONFile(JSONFile, itemObjects);
		}
		// The DOI file text is remembered whenever the method completes, while the save-file text
		// is remembered only after a write.
		DOIOpenDOIComboBoxFileChooser.saveText(DOIFileString);
		if (JSONFile != null)
			DOISaveJSONComboBoxFileChooser.saveText(JSONFileString);
	}

	/**
	 * Reads saved JSON files directly with the reader; there is no download, JSON save or language
	 * filter. Results are cached by data source and file list, and itemObjects is left unchanged.
	 */
	private void processJSONFiles(CreateMapWizardDataTermMap data, int dataSource, JSONFileReader reader) throws IOException, WizardPanelInputException {
		data.setDataSource(dataSource);

		// Open JSON files
		String JSONFileString = JSONOpenJSONComboBoxFileChooser.getText();
		if (JSONFileString.isEmpty())
			throw new WizardPanelInputException("Enter the name of a " + data.getDataSourceFileLabel() + " file.");
		Vector<File> JSONFiles = null;
		try {
			JSONFiles = JSONOpenJSONComboBoxFileChooser.getFiles(JSONFileString);
		} catch (ComboBoxFileChooserException e) {
			throw new WizardPanelInputException(e.getMessage());
		}
		for (int i = 0; i < JSONFiles.size(); i++) {
			File JSONFile = JSONFiles.get(i);
			if (!JSONFile.isFile())
				throw new WizardPanelInputException(data.getDataSourceFileLabel() + " file '" + FileParser.formatFileNameForErrorMessage(JSONFile.getName()) + "' cannot be found.");
		}

		if (this.data == null || this.data.getBibFileReader() == null || (this.data.getDataSource() != data.getDataSource()) || !this.data.sameBibFiles(JSONFiles)) {
			// A single file shows only a description. Several files get a determinate bar advanced
			// per file, so four files show 25, 50, 75 and 100 percent.
			if (JSONFiles.size() == 1) {
				getWizard().setBusyDescription("Reading JSON file...");
				reader.openFile(JSONFiles.get(0));
			} else {
				getWizard().setBusyDeterminate(true);
				getWizard().setBusyProgressBar(0);
				getWizard().setBusyDescription("Reading JSON files...");
				for (int fileIndex = 0; fileIndex < JSONFiles.size(); fileIndex++) {
					reader.openFile(JSONFiles.get(fileIndex));
					getWizard().setBusyProgressBar((int) ((fileIndex + 1.0) / JSONFiles.size() * 100));
				}
			}
			Documents documents = reader.getDocuments();
			int nDocuments = documents.getNDocuments();
			// Check if documents are available
			if (nDocuments == 0) {
				throw new IOException("Error while reading " + data.getDataSourceFileLabel() + " file" + (JSONFiles.size() > 1 ? "s: Files are" : ": File is") + " empty.");
			}
			// Check if the data contains a title field or an abstract field
			if ((!reader.hasAbstractField()) && (!reader.hasTitleField())) {
				throw new WizardPanelInputException("Error while reading " + data.getDataSourceFileLabel() + " file" + (JSONFiles.size() > 1 ? "s" : "") + ": Cannot find title or abstract field.");
			}

			// The file list and reader become the cache key only after the non-empty and
			// title-or-abstract checks have passed.
			data.setBibFiles(JSONFiles);
			data.setBibFileReader(reader);
			this.data = data;
		}

		// The typed file text is remembered only when reading succeeded or the cache was reused.
		JSONOpenJSONComboBoxFileChooser.saveText(JSONFileString);
	}

	/**
	 * Returns the file to write with its extension forced to filterExtension, or null when that
	 * file exists and the user did not confirm replacing it.
	 */
	private File checkFileToSave(File file, String filterExtension) {
		// Adjust file extension if necessary
		String fileExtension = AdvancedFileFilter.getExtension(file);
		// The extension is compared exactly with filterExtension and appended when it differs or
		// is missing. out gives out.json, and out.txt gives out.txt.json.
		if (fileExtension == null || !fileExtension.equals(filterExtension))
			file = new File(file.getPath() + "." + filterExtension);

		// Warn the user that the file exists and ask the user to confirm the
		// overwriting of the file
		boolean replaceFile = true;
		if (file.exists()) {
			final String fileName = FileParser.formatFileNameForErrorMessage(file.getName());
			// The dialog is wrapped in a FutureTask and run with invokeAndWait, so it opens on the
			// event dispatch thread while the calling thread blocks for the answer. invokeAndWait
			// throws if called on the event dispatch thread, so callers must run elsewhere.
			FutureTask<Integer> dialogTask = new FutureTask<Integer>(new Callable<Integer>() {
				@Override
				public Integer call() {
					return JOptionPane.showOptionDialog(CreateMapWizardPanel3cd.this, "The file '" + fileName + "' already exists. Do you want to replace it?", "Replace File", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
				}
			});
			int option = JOptionPane.NO_OPTION;
			try {
				SwingUtilities.invokeAndWait(dialogTask);
				option = dialogTask.get();
			} catch (InvocationTargetException | InterruptedException | ExecutionException e) {
			}
			// Only Yes allows replacing. If the wait is interrupted or the task fails, option
			// stays NO_OPTION, and closing the dialog returns CLOSED_OPTION; both count as no.
			replaceFile = (option == JOptionPane.YES_OPTION);
		}
		// Returns null exactly when the file exists and replacing was not confirmed. A file that
		// does not exist is returned with no prompt.
		if ((file.exists() && (!file.exists() || !replaceFile))) {
			return null;
		}

		return file;
	}
}
