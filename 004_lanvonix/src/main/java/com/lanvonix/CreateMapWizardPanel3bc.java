/*
 * Wizard step that collects bibliographic records in one of three ways, chosen by the selected
 * tab: a search query sent to one of three web APIs, DOIs read from text files and downloaded
 * through one of seven APIs, or JSON files saved earlier. Pressing Next (exitPanelNext) sends the
 * chosen tab and API to processSearchQuery, processDOIFiles or processJSONFiles. Each of these
 * validates the input, fetches or reads JSON item objects, hands them to a reader, and stores the
 * outcome in the data and itemObjects fields, so unchanged input is not fetched again. Finishing
 * runs the same step, then builds a map preprocessor from the fields the reader found, prunes its
 * items and passes the data to the wizard. All search text fields share one cut/copy/paste/delete
 * popup. The focus and mouse handlers coordinate through contextMenuInvoker, so focusing a field
 * selects its text except when focus comes back from the popup.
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
import javax.swing.JCheckBox;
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
 * Registered as the action, focus and mouse listener of its own controls. Each listener method
 * dispatches on the event source, so one instance serves every combo box, text field and popup
 * item.
 */
public class CreateMapWizardPanel3bc extends WizardPanel implements ActionListener, FocusListener, MouseListener {
	
	public static final String IDENTIFIER = "3bc";
	
	/**
	 * These option values double as tab indices. The tabs are added in this order, so
	 * getSelectedIndex, setMnemonicAt, API_OPTION_TITLE and API_OPTION_MNEMONIC all depend on the
	 * values 0, 1 and 2 staying aligned.
	 */
	public static final int SEARCH_API_OPTION = 0;
	public static final int DOI_API_OPTION = 1;
	public static final int JSON_API_OPTION = 2;
	public static final String [] API_OPTION_TITLE = {"Search Query", "DOI", "JSON"};
	public static final char [] API_OPTION_MNEMONIC = {'S', 'D', 'J'};
	
	/**
	 * These constants index API_LABEL, not the data-source codes. Each API_LABEL entry is taken
	 * from DATA_SOURCE_LABEL at the code later passed to setDataSource. So CROSSREF (0) maps to
	 * code 8, OPENALEX (1) to 10, EUROPE_PMC (2) to 9, and SEMANTIC_SCHOLAR, OCC, COCI and
	 * WIKIDATA map to 11 through 14 in that order.
	 */
	public static final int CROSSREF = 0;
	public static final int OPENALEX = 1;
	public static final int EUROPE_PMC = 2;
	public static final int SEMANTIC_SCHOLAR = 3;
	public static final int OCC = 4;
	public static final int COCI = 5;
	public static final int WIKIDATA = 6;
	public static final String [] API_LABEL = {CreateMapWizardDataBibliographicMap.DATA_SOURCE_LABEL[8], CreateMapWizardDataBibliographicMap.DATA_SOURCE_LABEL[10], CreateMapWizardDataBibliographicMap.DATA_SOURCE_LABEL[9], CreateMapWizardDataBibliographicMap.DATA_SOURCE_LABEL[11], CreateMapWizardDataBibliographicMap.DATA_SOURCE_LABEL[12], CreateMapWizardDataBibliographicMap.DATA_SOURCE_LABEL[13], CreateMapWizardDataBibliographicMap.DATA_SOURCE_LABEL[14]};
	
	/**
	 * Holds the Search Query, DOI and JSON tabs. Its selected index decides which process method
	 * exitPanelNext calls.
	 */
	private JTabbedPane fileTabbedPane;
	
	/**
	 * Offers only Crossref, OpenAlex and Europe PMC. A change triggers updateSearchControls, which
	 * enables, relabels and re-documents the search fields for that API.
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
	/**
	 * Each year field must be empty or exactly four digits; processSearchQuery rejects anything
	 * else before building a query.
	 */
	private JTextField searchBeginYearField;
	private JTextField searchEndYearField;
	
	/**
	 * Visible only while Europe PMC is selected. Its state is stored through
	 * setDownloadReferenceData, and the Europe PMC downloader is the only one constructed with it.
	 */
	private JCheckBox searchDownloadReferenceDataCheckBox;
	private HelpLabel searchDownloadReferenceDataHelpLabel;
	private JPanel searchDownloadReferenceDataPanel;
	
	/**
	 * Optional destination for the downloaded items. An empty entry means nothing is written.
	 */
	private ComboBoxFileChooser searchSaveJSONComboBoxFileChooser;
	
	private JComboBox<String> DOIAPIComboBox;
	private ComboBoxFileChooser DOIOpenDOIComboBoxFileChooser;
	
	private JCheckBox DOIDownloadReferenceDataCheckBox;
	private HelpLabel DOIDownloadReferenceDataHelpLabel;
	private JPanel DOIDownloadReferenceDataPanel;
	
	private ComboBoxFileChooser DOISaveJSONComboBoxFileChooser;
	
	private JComboBox<String> JSONAPIComboBox;
	private ComboBoxFileChooser JSONOpenJSONComboBoxFileChooser;
	
	/**
	 * Text field that the popup menu was last opened on or acted on. focusGained skips its
	 * select-all once for this field and then clears it, so returning focus after a menu action
	 * keeps the user's selection or caret.
	 */
	private JComponent contextMenuInvoker;
	private JPopupMenu copyPasteMenu;
	private JMenuItem cutMenuItem;
	private JMenuItem copyMenuItem;
	private JMenuItem pasteMenuItem;
	private JMenuItem deleteMenuItem;
	
	/**
	 * Passed to every file reader, the DOI reader and each Thesaurus created here.
	 */
	private FileSettings fileSettings;

	/**
	 * Result of the last successful load, kept across visits. Each process method compares the new
	 * input with it and skips reloading when source and input match; exitPanelFinish and getData
	 * read it.
	 */
	private CreateMapWizardDataBibliographicMap data;
	
	/**
	 * Raw JSON items from the last download, kept beside data. A later pass that reuses the cached
	 * download can still save them to a JSON file. processJSONFiles never changes it.
	 */
	private JSONArray itemObjects;
	
	/**
	 * Builds all three tabs and registers this panel as the listener for the combo boxes, search
	 * text fields and popup items. It also sizes and aligns the search grid. The panel is marked
	 * finishable, so the wizard can end here through exitPanelFinish.
	 */
	public CreateMapWizardPanel3bc(DirectorySettings directorySettings, FileSettings fileSettings) {
		super(IDENTIFIER, "Specify search query or select files");
		setFinishable(true);
		
		this.fileSettings = fileSettings;
		
		JLabel searchAPILabel = new JLabel("API:");
		searchAPIComboBox = new JComboBox<String>(new String[] {API_LABEL[CROSSREF], API_LABEL[OPENALEX], API_LABEL[EUROPE_PMC]});
		searchAPIComboBox.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		searchAPIComboBox.addActionListener(this);
		
		searchAuthorLabel = new JLabel("Author:");
		searchAuthorField = new JTextField();
		// Each search text field registers all three listener roles. Focus selects its text, and a
		// plain right press opens the shared copy/paste popup.
		searchAuthorField.addActionListener(this);
		searchAuthorField.addFocusListener(this);
		searchAuthorField.addMouseListener(this);
		searchAuthorHelpLabel = new HelpLabel("Enter the first name (or initials) of an author followed by the last name of the author (e.g., 'James Smith').", false);
		
		searchORCIDLabel = new JLabel("ORCID:");
		searchORCIDField = new JTextField();
		searchORCIDField.addActionListener(this);
		searchORCIDField.addFocusListener(this);
		searchORCIDField.addMouseListener(this);
		searchORCIDHelpLabel = new HelpLabel("Enter the ORCID of an author (e.g., '0000-0001-8448-4521').", false);
		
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
		searchTextHelpLabel = new HelpLabel("The text must consist of only one word.", false);
		// Title is the default text scope. The other two scopes are enabled only for Europe PMC.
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
		
		searchDownloadReferenceDataCheckBox = new JCheckBox("Download reference data");
		searchDownloadReferenceDataCheckBox.setBorder(BorderFactory.createEmptyBorder(1, 0, 3, 3));
		searchDownloadReferenceDataCheckBox.setOpaque(false);
		// Reference data is requested by default on both the search and DOI tabs.
		searchDownloadReferenceDataCheckBox.setSelected(true);
		searchDownloadReferenceDataHelpLabel = new HelpLabel("Include reference data in the data downloaded through the API. This will enable citation-based maps to be created, but it will also increase the download time.", true);
		
		HelpLabel searchSaveJSONFileLabel = new HelpLabel("JSON file (optional):", "If a JSON file is selected, data downloaded through the API will be saved in the JSON file.", true);
		searchSaveJSONFileLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		// The false argument makes this a single-file chooser. The DOI and JSON open choosers pass
		// true and accept several files.
		searchSaveJSONComboBoxFileChooser = new ComboBoxFileChooser("Select JSON File", false, directorySettings);
		searchSaveJSONComboBoxFileChooser.setAlignmentX(ComboBoxFileChooser.LEFT_ALIGNMENT);
		searchSaveJSONComboBoxFileChooser.setFileFilter("json", "JSON files");
		
		JLabel DOIAPILabel = new JLabel("API:");
		// The DOI and JSON tabs offer all seven APIs, in API_LABEL order. The search tab offers
		// only the first three.
		DOIAPIComboBox = new JComboBox<String>(new String[] {API_LABEL[CROSSREF], API_LABEL[OPENALEX], API_LABEL[EUROPE_PMC], API_LABEL[SEMANTIC_SCHOLAR], API_LABEL[OCC], API_LABEL[COCI], API_LABEL[WIKIDATA]});
		DOIAPIComboBox.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		DOIAPIComboBox.addActionListener(this);
		HelpLabel DOIOpenDOIFileLabel = new HelpLabel("DOI files (required):", "Select one or more DOI files. Any text file that contains Digital Object Identifiers (DOIs) can be used as a DOI file. To select multiple DOI files, enclose each file name within double quotes and separate consecutive names using a space. Alternatively, click the Browse button and use the Control key to select multiple files.", true);
		// Both csv and txt filters are registered on the multi-file DOI chooser.
		DOIOpenDOIComboBoxFileChooser = new ComboBoxFileChooser("Select DOI Files", true, directorySettings);
		DOIOpenDOIComboBoxFileChooser.setFileFilter("csv", "Comma-separated values files");
		DOIOpenDOIComboBoxFileChooser.setFileFilter("txt", "Text files");
		
		DOIDownloadReferenceDataCheckBox = new JCheckBox("Download reference data");
		DOIDownloadReferenceDataCheckBox.setBorder(BorderFactory.createEmptyBorder(1, 0, 3, 3));
		DOIDownloadReferenceDataCheckBox.setOpaque(false);
		DOIDownloadReferenceDataCheckBox.setSelected(true);
		DOIDownloadReferenceDataHelpLabel = new HelpLabel("Include reference data in the data downloaded through the API. This will enable citation-based maps to be created, but it will also increase the download time.", true);
		
		HelpLabel DOISaveJSONFileLabel = new HelpLabel("JSON file (optional):", "If a JSON file is selected, data downloaded through the API will be saved in the JSON file.", true);
		DOISaveJSONComboBoxFileChooser = new ComboBoxFileChooser("Select JSON File", false, directorySettings);
		DOISaveJSONComboBoxFileChooser.setFileFilter("json", "JSON files");
		
		JLabel JSONAPILabel = new JLabel("API:");
		JSONAPIComboBox = new JComboBox<String>(new String[] {API_LABEL[CROSSREF], API_LABEL[OPENALEX], API_LABEL[EUROPE_PMC], API_LABEL[SEMANTIC_SCHOLAR], API_LABEL[OCC], API_LABEL[COCI], API_LABEL[WIKIDATA]});
		JSONAPIComboBox.setAlignmentX(JLabel.LEFT_ALIGNMENT);
		JSONAPIComboBox.addActionListener(this);
		HelpLabel JSONOpenJSONFileLabel = new HelpLabel("JSON files:", "Select one or more JSON files. To select multiple files, enclose each file name within double quotes and separate consecutive names using a space. Alternatively, click the Browse button and use the Control key to select multiple files.", true);
		JSONOpenJSONComboBoxFileChooser = new ComboBoxFileChooser("Select JSON Files", true, directorySettings);
		JSONOpenJSONComboBoxFileChooser.setFileFilter("json", "JSON files");
		
		// One popup is shared by every search text field. actionPerformed finds the target field
		// through the popup's invoker, which mousePressed sets.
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
		
		// The two label columns are aligned separately. The left column holds Author,
		// Institution/Affiliation, Journal and Text; the right column holds ORCID, ROR ID, ISSN
		// and Year. Each column takes its widest label's preferred width, and never less than 10
		// pixels.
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
		
		// Every label takes the Author label's height so the rows line up. These widths are fixed
		// now, so later text changes made by updateSearchControls (e.g. 'Author ID:' or 'Venue
		// ID:') do not resize the columns.
		searchAuthorLabel.setPreferredSize(new Dimension(maxLabelWidth1, searchAuthorLabel.getPreferredSize().height));
		searchORCIDLabel.setPreferredSize(new Dimension(maxLabelWidth2, searchAuthorLabel.getPreferredSize().height));
		searchAffiliationLabel.setPreferredSize(new Dimension(maxLabelWidth1, searchAuthorLabel.getPreferredSize().height));
		searchRORIDLabel.setPreferredSize(new Dimension(maxLabelWidth2, searchAuthorLabel.getPreferredSize().height));
		searchJournalLabel.setPreferredSize(new Dimension(maxLabelWidth1, searchAuthorLabel.getPreferredSize().height));
		searchISSNLabel.setPreferredSize(new Dimension(maxLabelWidth2, searchAuthorLabel.getPreferredSize().height));
		searchTextLabel.setPreferredSize(new Dimension(maxLabelWidth1, searchAuthorLabel.getPreferredSize().height));
		searchYearLabel.setPreferredSize(new Dimension(maxLabelWidth2, searchAuthorLabel.getPreferredSize().height));
		
		// Fixed field widths: 220 pixels for the wide left-hand fields, 100 for the identifier
		// fields, 40 for each year field.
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
		
		// Begin year, gap, 'to', gap and end year, laid out in a one-row, five-column grid.
		JPanel searchYearFieldsPanel = new JPanel();
		searchYearFieldsPanel.setLayout(new SpringLayout());
		searchYearFieldsPanel.setOpaque(false);
		searchYearFieldsPanel.add(searchBeginYearField);
		searchYearFieldsPanel.add(Box.createHorizontalStrut(6));
		searchYearFieldsPanel.add(searchYearToLabel);
		searchYearFieldsPanel.add(Box.createHorizontalStrut(6));
		searchYearFieldsPanel.add(searchEndYearField);
		SpringUtilities.makeCompactGrid(searchYearFieldsPanel, 1, 5, 0, 0, 0, 0);
		
		// The button group keeps exactly one text scope selected at a time.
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
		
		// This is an 8 by 11 SpringLayout grid, so components must be added row by row in groups
		// of exactly 11. Each field row holds label, gap, field, gap, help, 24-pixel gap, second
		// label, gap, field, gap and help. Each of the first three field rows is followed by a
		// spacer row whose single vertical strut sets the row gap. Adding or removing one
		// component shifts every later cell.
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
		// The text/year row has only nine real cells; the two struts after the year panel complete
		// it.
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
		// The last row holds two struts, then the radio buttons in column three (directly under
		// the text field), then eight struts to fill the row.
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
		SpringUtilities.makeCompactGrid(searchFieldsPanel, 8, 11, 0, 0, 0, 0);
		
		// Checkbox, help icon and horizontal glue sit in one row, so both stay at the left edge.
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
		searchPanel.add(searchDownloadReferenceDataPanel);
		searchPanel.add(Box.createVerticalStrut(12));
		searchPanel.add(searchSaveJSONFileLabel);
		searchPanel.add(Box.createVerticalStrut(3));
		searchPanel.add(searchSaveJSONComboBoxFileChooser);
		// An empty panel at the end of the vertical box takes the leftover height, so the controls
		// above stay at the top.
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
		// Hidden at first because the DOI combo box starts on Crossref. The DOI branch of
		// updateSearchControls shows it only for Europe PMC.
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

		// Applies the initial Crossref selection to the search fields. The work is queued on the
		// event thread, so it takes effect after the constructor returns.
		updateSearchControls(SEARCH_API_OPTION);
		
		// Tabs are added in option order, so each tab index equals its option constant.
		fileTabbedPane = new JTabbedPane();
		fileTabbedPane.add(API_OPTION_TITLE[SEARCH_API_OPTION], searchPanel);
		fileTabbedPane.add(API_OPTION_TITLE[DOI_API_OPTION], DOIPanel);
		fileTabbedPane.add(API_OPTION_TITLE[JSON_API_OPTION], JSONPanel);
		fileTabbedPane.setMnemonicAt(SEARCH_API_OPTION, API_OPTION_MNEMONIC[SEARCH_API_OPTION]);
		fileTabbedPane.setMnemonicAt(DOI_API_OPTION, API_OPTION_MNEMONIC[DOI_API_OPTION]);
		fileTabbedPane.setMnemonicAt(JSON_API_OPTION, API_OPTION_MNEMONIC[JSON_API_OPTION]);

		setLayout(new BorderLayout());
		add(fileTabbedPane, BorderLayout.CENTER);
	}
	
	/**
	 * Next always leads to the panel with identifier 4b, whichever tab or API is chosen.
	 */
	@Override
	public Object getNextPanelIdentifier() {
		return "4b";
	}
	
	@Override
	public void enterPanelNext() {
		// Do nothing
	}
	
	/**
	 * Creates a new data object and sends it, by tab and API, to one process method along with the
	 * data-source code matching that API's label index. The process method assigns the object to
	 * this.data only when it reloads. Otherwise this.data keeps the earlier object and the new one
	 * is discarded. Validation, download and read errors are thrown to the caller.
	 */
	@Override
	public void exitPanelNext() throws Throwable {
		CreateMapWizardDataBibliographicMap data = new CreateMapWizardDataBibliographicMap();
		if (fileTabbedPane.getSelectedIndex()==SEARCH_API_OPTION) {
			if (searchAPIComboBox.getSelectedItem().equals(API_LABEL[CROSSREF])) {
				processSearchQuery(data, 8, new CrossrefFileDownloader(), new CrossrefFileReader(fileSettings, false), new CrossrefFileWriter());
			} else if (searchAPIComboBox.getSelectedItem().equals(API_LABEL[OPENALEX])) {
				processSearchQuery(data, 10, new OpenAlexFileDownloader(), new OpenAlexFileReader(fileSettings, false), new OpenAlexFileWriter());
			} else if (searchAPIComboBox.getSelectedItem().equals(API_LABEL[EUROPE_PMC])) {
				// The Europe PMC downloader is the only one built with the reference-data flag;
				// the other downloaders take no arguments.
				processSearchQuery(data, 9, new EuropePMCFileDownloader(searchDownloadReferenceDataCheckBox.isSelected()), new EuropePMCFileReader(fileSettings, false), new EuropePMCFileWriter());
			}
		} else if (fileTabbedPane.getSelectedIndex()==DOI_API_OPTION) {
			if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[CROSSREF])) {
				processDOIFiles(data, 8, new CrossrefFileDownloader(), new CrossrefFileReader(fileSettings, false), new CrossrefFileWriter());
			} else if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[OPENALEX])) {
				processDOIFiles(data, 10, new OpenAlexFileDownloader(), new OpenAlexFileReader(fileSettings, false), new OpenAlexFileWriter());
			} else if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[EUROPE_PMC])) {
				processDOIFiles(data, 9, new EuropePMCFileDownloader(DOIDownloadReferenceDataCheckBox.isSelected()), new EuropePMCFileReader(fileSettings, false), new EuropePMCFileWriter());
			} else if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[SEMANTIC_SCHOLAR])) {
				processDOIFiles(data, 11, new SemanticScholarFileDownloader(), new SemanticScholarFileReader(fileSettings, false), new SemanticScholarFileWriter());
			} else if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[OCC])) {
				processDOIFiles(data, 12, new OCCFileDownloader(), new OCCFileReader(fileSettings, false), new OCCFileWriter());
			} else if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[COCI])) {
				processDOIFiles(data, 13, new COCIFileDownloader(), new COCIFileReader(fileSettings, false), new COCIFileWriter());
			} else if (DOIAPIComboBox.getSelectedItem().equals(API_LABEL[WIKIDATA])) {
				processDOIFiles(data, 14, new WikidataFileDownloader(), new WikidataFileReader(fileSettings, false), new WikidataFileWriter());
			}
		} else if (fileTabbedPane.getSelectedIndex()==JSON_API_OPTION) {
			if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[CROSSREF])) {
				// The JSON tab needs no downloader or writer. The last argument is the error
				// detail reported when the reader finds none of the usable fields.
				processJSONFiles(data, 8, new CrossrefFileReader(fileSettings, false), "Cannot find author or reference field.");
			} else if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[OPENALEX])) {
				processJSONFiles(data, 10, new OpenAlexFileReader(fileSettings, false), "Cannot find author or reference field.");
			} else if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[EUROPE_PMC])) {
				processJSONFiles(data, 9, new EuropePMCFileReader(fileSettings, false), "Cannot find author field.");
			} else if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[SEMANTIC_SCHOLAR])) {
				processJSONFiles(data, 11, new SemanticScholarFileReader(fileSettings, false), "Cannot find author field or reference field.");
			} else if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[OCC])) {
				processJSONFiles(data, 12, new OCCFileReader(fileSettings, false), "Cannot find author or reference field.");
			} else if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[COCI])) {
				processJSONFiles(data, 13, new COCIFileReader(fileSettings, false), "Cannot find author or reference field.");
			} else if (JSONAPIComboBox.getSelectedItem().equals(API_LABEL[WIKIDATA])) {
				processJSONFiles(data, 14, new WikidataFileReader(fileSettings, false), "Cannot find author or reference field.");
			}
		}
	}
	
	/**
	 * Runs exitPanelNext to load or reuse this.data, then picks one analysis from the fields the
	 * reader found, in priority order: authors (type 0), affiliations (1), both keyword kinds (3),
	 * author keywords only (4), database keywords only (5), otherwise bibliographic coupling of
	 * documents (11). The chosen preprocessor is analysed, checked for at least three items,
	 * pruned to at most 1000 items and stored with the data as the wizard's result.
	 */
	@Override
	public void exitPanelFinish() throws Throwable {
		exitPanelNext();
		
		BibliographicMapPreprocessor bibMapPreprocessor;
		if (data.getBibFileReader().hasAuthorsField()) {
			data.setAnalysisType(0);
			
			// Working on a clone means the name reduction and author-count filter below change a
			// copy, while the reader's own documents stay as read.
			Documents documents = data.getBibFileReader().getDocuments().clone();
			// Only codes 8, 9, 12, 13 and 14 reduce first names to initials, each through its own
			// parser. That is why the final else below can only be reached for Wikidata (14).
			if ((data.getDataSource()==8 ||
					data.getDataSource()==9 ||
					data.getDataSource()==12 ||
					data.getDataSource()==13 ||
					data.getDataSource()==14) &&
					data.getReduceFirstNamesToInitials()) {
				documents = data.getBibFileReader().getDocuments().clone();
				for (int i=0; i<documents.getNDocuments(); i++) {
					ArrayList<String> authors = documents.getDocument(i).authors;
					for (int j=0; j<authors.size(); j++) {
						String authorName = authors.get(j);
						String cleanedAuthorName;
						if (data.getDataSource()==8)
							cleanedAuthorName = CrossrefFileParser.reduceFirstNamesToInitials(authorName);
						else if (data.getDataSource()==9)
							cleanedAuthorName = EuropePMCFileParser.reduceFirstNamesToInitials(authorName);
						else if (data.getDataSource()==12)
							cleanedAuthorName = OCCFileParser.reduceFirstNamesToInitials(authorName);
						else if (data.getDataSource()==13)
							cleanedAuthorName = COCIFileParser.reduceFirstNamesToInitials(authorName);
						else
							cleanedAuthorName = WikidataFileParser.reduceFirstNamesToInitials(authorName);
						// Replaces the name in place inside the cloned document's author list.
						authors.set(j, cleanedAuthorName);
					}
				}
			}
			// Removes documents above the configured author count before co-authorship counting.
			if (data.getIgnoreDocumentsBasedOnNAuthors())
				documents.removeDocumentsBasedOnNAuthors(data.getMaxNAuthorsPerDocument());
			bibMapPreprocessor = new CoAuthorshipAuthorsMapPreprocessor(documents, data.getFractionalCounting(), new Thesaurus(fileSettings), CreateMapWizardDataBibliographicMap.ANONYMOUS_AUTHOR_STRINGS);
		} else if (data.getBibFileReader().hasAffiliationsField()) {
			data.setAnalysisType(1);
			
			Documents documents;
			// Cloning happens only when filtering is needed; without filtering, the reader's
			// documents are passed on directly.
			if (data.getIgnoreDocumentsBasedOnNOrganizations()) {
				documents = data.getBibFileReader().getDocuments().clone();
				documents.removeDocumentsBasedOnNOrganizations(data.getMaxNOrganizationsPerDocument());
			} else {
				documents = data.getBibFileReader().getDocuments();
			}
			bibMapPreprocessor = new CoAuthorshipOrganizationsMapPreprocessor(documents, data.getFractionalCounting(), new Thesaurus(fileSettings));
		} else if (data.getBibFileReader().hasAuthorKeywordsField() && data.getBibFileReader().hasDatabaseKeywordsField()) {
			data.setAnalysisType(3);
			bibMapPreprocessor = new CoOccurrenceKeywordsMapPreprocessor(data.getBibFileReader().getDocuments(), data.getFractionalCounting(), new Thesaurus(fileSettings), true, true);
		} else if (data.getBibFileReader().hasAuthorKeywordsField()) {
			data.setAnalysisType(4);
			bibMapPreprocessor = new CoOccurrenceKeywordsMapPreprocessor(data.getBibFileReader().getDocuments(), data.getFractionalCounting(), new Thesaurus(fileSettings), true, false);
		} else if (data.getBibFileReader().hasDatabaseKeywordsField()) {
			data.setAnalysisType(5);
			bibMapPreprocessor = new CoOccurrenceKeywordsMapPreprocessor(data.getBibFileReader().getDocuments(), data.getFractionalCounting(), new Thesaurus(fileSettings), false, true);
		} else {
			data.setAnalysisType(11);
			bibMapPreprocessor = new BibCoupDocumentsMapPreprocessor(data.getBibFileReader().getDocuments(), data.getFractionalCounting());
		}
		// Items and counts exist only after this call, so the item-count check and both pruning
		// steps must follow it.
		bibMapPreprocessor.performAnalysis();
		
		// Fewer than three items stops the finish with a message built from the lower-cased item
		// type label.
		if (bibMapPreprocessor.getNItems()<3) {
			String itemType = data.getItemTypeLabel(true).toLowerCase();
			throw new WizardPanelInputException("Insufficient number of " + itemType + ". There must be at least three " + itemType + ".");
		}
		
		// Occurrence pruning applies to every analysis type except 6 and 11. The threshold is
		// min(5, third-highest occurrence count), so at least three items can reach it. Counts {1,
		// 2, 3, 4, 7} sort so that index length-3 = 2 holds 3, giving threshold 3. Counts {6, 8,
		// 9, 12} put 8 at index 1, giving threshold 5.
		if (data.getAnalysisType()!=6 && data.getAnalysisType()!=11) {
			int minTotalNOccurrences = 5;
			data.setMinTotalNOccurrences(minTotalNOccurrences);
			int[] sortedTotalNOccurrences = bibMapPreprocessor.getNOccurrences();
			Arrays.sort(sortedTotalNOccurrences);
			bibMapPreprocessor.removeItemsBasedOnNOccurrences(Math.min(minTotalNOccurrences, sortedTotalNOccurrences[sortedTotalNOccurrences.length-3]));
		}
		
		// Caps the map at 1000 items through total link strength. With 1500 items, 500 are
		// removed; with 800 items, the call removes 0.
		int nItems = Math.min(1000, bibMapPreprocessor.getNItems());
		data.setNItems(nItems);
		bibMapPreprocessor.removeItemsBasedOnTotalLinkStrength(bibMapPreprocessor.getNItems()-nItems);
		
		// Labels are updated after both pruning steps, so only the remaining items are relabelled.
		if (data.getAnalysisType()==6)
			((CitDocumentsMapPreprocessor)bibMapPreprocessor).updateLabels();
		else if (data.getAnalysisType()==11)
			((BibCoupDocumentsMapPreprocessor)bibMapPreprocessor).updateLabels();
			
		// The data goes to the wizard only once every earlier step has succeeded.
		data.setBibMapPreprocessor(bibMapPreprocessor);
		getWizard().setResults(data);
	}
	
	@Override
	public void exitPanelCancel() {
		// Do nothing
	}
	
	@Override
	public void resetPanel() {
		// Do nothing
	}
	
	/**
	 * A combo box change refreshes its own tab's controls. Popup items act on the popup's invoker,
	 * which is the text field that was right-pressed.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source==searchAPIComboBox) {
			updateSearchControls(SEARCH_API_OPTION);
		} else if (source==DOIAPIComboBox) {
			updateSearchControls(DOI_API_OPTION);
		} else if (source==JSONAPIComboBox) {
			updateSearchControls(JSON_API_OPTION);
		} else if (source==cutMenuItem) {
			JTextField textField = (JTextField)copyPasteMenu.getInvoker();
			textField.cut();
			// Marking the field stops the next focusGained from selecting all its text when focus
			// returns from the popup.
			contextMenuInvoker = textField;
		} else if (source==copyMenuItem) {
			JTextField textField = (JTextField)copyPasteMenu.getInvoker();
			textField.copy();
			contextMenuInvoker = textField;
		} else if (source==pasteMenuItem) {
			JTextField textField = (JTextField)copyPasteMenu.getInvoker();
			textField.paste();
			// Focus goes back to the field so typing can continue; the mark set below keeps the
			// caret where the paste left it.
			textField.requestFocusInWindow();
			contextMenuInvoker = textField;
		} else if (source==deleteMenuItem) {
			// Removes the selected span by splicing the text and puts the caret at the start of
			// the span. For example, 'abcdef' with selection 2 to 4 becomes 'abef' with the caret
			// at 2.
			JTextField textField = (JTextField)copyPasteMenu.getInvoker();
			int selectionStart = textField.getSelectionStart();
			int selectionEnd = textField.getSelectionEnd();
			textField.setText(textField.getText().substring(0, selectionStart) + textField.getText().substring(selectionEnd));
			textField.setSelectionStart(selectionStart);
			textField.setSelectionEnd(selectionStart);
			textField.requestFocusInWindow();
		}
	}
	
	/**
	 * The select-all is deferred with invokeLater so it runs after Swing's own focus handling,
	 * which could otherwise reset the selection. For the field just used by the popup, the
	 * select-all is skipped once and the mark is cleared, so the next ordinary focus selects all
	 * again.
	 */
	@Override
	public void focusGained(FocusEvent e) {
		final Object source = e.getSource();
		SwingUtilities.invokeLater(
			new Runnable() {
				@Override
				public void run() {
					if (source!=contextMenuInvoker)
						((JTextField)source).selectAll();
					else
						contextMenuInvoker = null;
				}
			}
		);
	}
	
	@Override
	public void focusLost(FocusEvent e) {
		// Do nothing
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
		// Do nothing
	}
	
	@Override
	public void mouseEntered(MouseEvent e) {
		// Do nothing
	}
	
	@Override
	public void mouseExited(MouseEvent e) {
		// Do nothing
	}
	
	/**
	 * Exact equality with BUTTON3_MASK means only a right press without modifier keys opens the
	 * menu; any other press hides it. The field is marked before focus is requested so focusGained
	 * leaves the selection alone. A field that did not already have focus selects all first, so
	 * the menu acts on its whole text.
	 */
	@Override
	public void mousePressed(MouseEvent e) {
		if (e.getModifiers()==MouseEvent.BUTTON3_MASK) {
			JTextField textField = (JTextField)e.getComponent();
			contextMenuInvoker = textField;
			if (!textField.hasFocus())
				textField.selectAll();
			textField.requestFocusInWindow();
			
			int selectionStart = textField.getSelectionStart();
			int selectionEnd = textField.getSelectionEnd();
			// Cut, Copy and Delete need a non-empty selection, so they are enabled only when start
			// and end differ.
			if (selectionStart!=selectionEnd) {
				copyMenuItem.setEnabled(true);
				cutMenuItem.setEnabled(true);
				deleteMenuItem.setEnabled(true);
			} else {
				copyMenuItem.setEnabled(false);
				cutMenuItem.setEnabled(false);
				deleteMenuItem.setEnabled(false);
			}
			// Paste is enabled only if the system clipboard currently holds content available as a
			// string.
			Transferable clipboardContents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
			if (clipboardContents!=null && clipboardContents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				pasteMenuItem.setEnabled(true);
			} else {
				pasteMenuItem.setEnabled(false);
			}
			
			copyPasteMenu.show(textField, e.getX(), e.getY());
			// The invoker is set explicitly so actionPerformed can cast it back to the field.
			copyPasteMenu.setInvoker(textField);
		} else {
			copyPasteMenu.setVisible(false);
		}
	}
	
	@Override
	public void mouseReleased(MouseEvent e) {
		// Do nothing
	}
	
	/**
	 * Returns the cached result. It stays null until a process method has loaded data
	 * successfully.
	 */
	public CreateMapWizardDataBibliographicMap getData() {
		return data;
	}
	
	/**
	 * Reads the combo selection on the calling thread, then applies all changes later on the event
	 * thread through invokeLater. There is no branch for the JSON option, so a change in the JSON
	 * combo box alters nothing.
	 */
	private void updateSearchControls(int APIOption) {
		if (APIOption==SEARCH_API_OPTION) {
			final boolean Crossref = searchAPIComboBox.getSelectedItem().equals(API_LABEL[CROSSREF]);
			final boolean OpenAlex = searchAPIComboBox.getSelectedItem().equals(API_LABEL[OPENALEX]);
			final boolean EuropePMC = searchAPIComboBox.getSelectedItem().equals(API_LABEL[EUROPE_PMC]);
			
			SwingUtilities.invokeLater(
				new Runnable() {
					@Override
					public void run() {
						// The author field is enabled only for OpenAlex, which expects an author
						// ID, and Europe PMC, which expects names; Crossref searches ignore it.
						searchAuthorLabel.setEnabled(OpenAlex || EuropePMC);
						searchAuthorLabel.setText((OpenAlex) ? "Author ID:" : "Author:");
						searchAuthorField.setEnabled(OpenAlex || EuropePMC);
						if (OpenAlex) {
							searchAuthorHelpLabel.setHelpText("Enter the OpenAlex ID of an author (e.g., 'A266176790').", false);
						} else if (EuropePMC) {
							searchAuthorHelpLabel.setHelpText("Enter the last name of an author followed by a space and the initials of the author (e.g., 'Smith AB'). Author names can be combined using the OR operator (e.g., 'Brown J OR Smith AB').", true);
						}
						searchAuthorHelpLabel.setVisible(OpenAlex || EuropePMC);
						
						// ORCID stays enabled for all three APIs. Only the Europe PMC help text
						// mentions combining values with OR, since only that API's validation
						// accepts it.
						if (Crossref || OpenAlex) {
							searchORCIDHelpLabel.setHelpText("Enter the ORCID of an author (e.g., '0000-0001-8448-4521').", false);
						} else if (EuropePMC) {
							searchORCIDHelpLabel.setHelpText("Enter the ORCID of an author (e.g., '0000-0001-8448-4521'). ORCIDs can be combined using the OR operator (e.g., '0000-0001-8448-4521 OR 0000-0001-8249-1752').", true);
						}
						
						// The affiliation field means an OpenAlex institution ID or a Europe PMC
						// organization name. It is disabled for Crossref, whose query uses only
						// the ROR ID.
						searchAffiliationLabel.setEnabled(OpenAlex || EuropePMC);
						searchAffiliationLabel.setText((OpenAlex) ? "Institution ID:" : "Affiliation:");
						searchAffiliationField.setEnabled(OpenAlex || EuropePMC);
						if (OpenAlex) {
							searchAffiliationHelpLabel.setHelpText("Enter the OpenAlex ID of an institution (e.g., 'I121797337').", false);
						} else if (EuropePMC) {
							searchAffiliationHelpLabel.setHelpText("Enter the name of an organization (e.g., 'Leiden University'). Organization names can be combined using the OR operator (e.g., 'Leiden University OR Utrecht University').", true);
						}
						searchAffiliationHelpLabel.setVisible(OpenAlex || EuropePMC);
						
						// The ROR ID is used only by Crossref and OpenAlex, so Europe PMC disables
						// it and hides its help.
						searchRORIDLabel.setEnabled(Crossref || OpenAlex);
						searchRORIDField.setEnabled(Crossref || OpenAlex);
						if (Crossref || OpenAlex) {
							searchRORIDHelpLabel.setHelpText("Enter the ROR ID of an organization (e.g., '027bh9e22').", false);
						}
						searchRORIDHelpLabel.setVisible(Crossref || OpenAlex);
						
						// The journal field stays enabled for all three APIs. For OpenAlex it
						// holds a venue ID rather than a name.
						searchJournalLabel.setText((OpenAlex) ? "Venue ID:" : "Journal:");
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
						
						// The wider text scopes exist only in the Europe PMC query. Switching to
						// Crossref or OpenAlex forces Title back on, so a disabled choice never
						// stays selected.
						searchTextTitleAndAbstractRadioButton.setEnabled(EuropePMC);
						searchTextFullTextRadioButton.setEnabled(EuropePMC);
						if ((Crossref || OpenAlex) && (searchTextTitleAndAbstractRadioButton.isSelected() || searchTextFullTextRadioButton.isSelected()))
							searchTextTitleRadioButton.setSelected(true);
						
						// Shown only for Europe PMC, matching exitPanelNext, which passes the flag
						// only to the Europe PMC downloader.
						searchDownloadReferenceDataPanel.setVisible(EuropePMC);
					}
				}
			);
		} else if (APIOption==DOI_API_OPTION) {
			final boolean EuropePMC = DOIAPIComboBox.getSelectedItem().equals(API_LABEL[EUROPE_PMC]);
			
			SwingUtilities.invokeLater(
				new Runnable() {
					@Override
					public void run() {
						DOIDownloadReferenceDataPanel.setVisible(EuropePMC);
					}
				}
			);
		}
	}
	
	/**
	 * Validates the search fields and builds an API-specific query map for Crossref (8), OpenAlex
	 * (10) or Europe PMC (9). Unless the same query was already loaded, it downloads all matching
	 * items page by page and parses them with the given reader. It can also save the raw items to
	 * a JSON file. Input errors are thrown as IOException carrying a message meant for the user.
	 */
	private void processSearchQuery(CreateMapWizardDataBibliographicMap data, int dataSource, JSONFileAdvancedDownloader downloader, JSONFileReader fileReader, JSONFileWriter fileWriter) throws IOException, InterruptedException, WizardPanelInputException {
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
		
		// An ORCID is four hyphen-separated groups of four digits, and the last group may end in
		// X, e.g. '0000-0001-8448-4521'. For Europe PMC several ORCIDs may be joined by an
		// upper-case OR with whitespace on both sides.
		if (!authorIDString.isEmpty()) {
			if ((dataSource!=9 && !authorIDString.matches("^\\d{4}-\\d{4}-\\d{4}-(\\d{3}X|\\d{4})$")) ||
					(dataSource==9 && !authorIDString.matches("^(\\d{4}-\\d{4}-\\d{4}-(\\d{3}X|\\d{4}))(\\s+[O][R]\\s+\\d{4}-\\d{4}-\\d{4}-(\\d{3}X|\\d{4}))*$")))
				throw new IOException("ORCID is not valid.");
		}
		
		// A ROR ID must be exactly nine lower-case letters or digits, e.g. '027bh9e22', for every
		// API.
		if (!affiliationIDString.isEmpty() && !affiliationIDString.matches("^[a-z0-9]{9}$")) {
			throw new IOException("ROR ID is not valid.");
		}
		
		// An ISSN is four digits, a hyphen, three digits and a final digit or X in either case,
		// e.g. '2641-3337'. Europe PMC also accepts several ISSNs joined by OR with whitespace
		// around it.
		if (!journalIDString.isEmpty()) {
			if ((dataSource!=9 && !journalIDString.matches("^\\d{4}-\\d{3}[0-9xX]$")) ||
					(dataSource==9 && !journalIDString.matches("^(\\d{4}-\\d{3}[0-9xX])(\\s+OR\\s+\\d{4}-\\d{3}[0-9xX])*$")))
				throw new IOException("ISSN is not valid.");
		}
		
		if (!beginYearString.isEmpty() && !beginYearString.matches("^[0-9][0-9][0-9][0-9]$")) {
			throw new IOException("Begin year is not valid.");
		}
		if (!endYearString.isEmpty() && !endYearString.matches("^[0-9][0-9][0-9][0-9]$")) {
			throw new IOException("End year is not valid.");
		}
		// String comparison equals numeric comparison here because both years were just checked to
		// be exactly four digits; '2015' against '2020' compares correctly.
		if (!beginYearString.isEmpty() && !endYearString.isEmpty() && beginYearString.compareTo(endYearString)>0) {
			throw new IOException("Begin year cannot be greater than end year.");
		}
		
		// A TreeMap keeps its keys sorted, so searchQuery.toString() gives the same text for the
		// same criteria. That text is what sameSearchQuery compares and what setSearchQuery
		// stores.
		Map<String, Object> searchQuery = new TreeMap<String, Object>();
		
		// Crossref receives the text term under query.bibliographic and every other criterion in
		// one comma-separated filter; the author and affiliation name fields are not used. For
		// example, ORCID '0000-0001-8448-4521' with years 2015 to 2020 gives
		// 'orcid:0000-0001-8448-4521,from-pub-date:2015-01-01,until-pub-date:2020-12-31'.
		if (dataSource==8) {
			if (!textString.isEmpty()) {
				// Multi-word terms are rejected here. After download, the same cleaned term is
				// also matched against titles.
				if (textString.contains(" "))
					throw new IOException("Text must consist of only one word.");
				// Remove all non-alphanumeric characters from the search value
				PatternMatcher m = new PatternMatcher("[^A-Za-z0-9\\s]+", "");
				String cleanedTextString = m.replace(textString);
				searchQuery.put("query.bibliographic", cleanedTextString);
			}
			
			String queryString = "";
			if (!authorIDString.isEmpty())
				queryString += ((!queryString.isEmpty()) ? "," : "") + "orcid:" + authorIDString;
			if (!affiliationIDString.isEmpty())
				queryString += ((!queryString.isEmpty()) ? "," : "") + "ror-id:" + affiliationIDString;
			if (!journalString.isEmpty())
				queryString += ((!queryString.isEmpty()) ? "," : "") + "container-title:" + journalString;
			if (!journalIDString.isEmpty())
				queryString += ((!queryString.isEmpty()) ? "," : "") + "issn:" + journalIDString;
			if (!beginYearString.isEmpty())
				queryString += ((!queryString.isEmpty()) ? "," : "") + "from-pub-date:" + beginYearString + "-01-01";
			if (!endYearString.isEmpty())
				queryString += ((!queryString.isEmpty()) ? "," : "") + "until-pub-date:" + endYearString + "-12-31";
			if (!queryString.isEmpty())
				searchQuery.put("filter", queryString);
		} else if (dataSource==10) {
			String queryString = "";
			if (!authorString.isEmpty())
				queryString += ((!queryString.isEmpty()) ? "," : "") + "author.id:" + authorString;
			if (!authorIDString.isEmpty())
				queryString += ((!queryString.isEmpty()) ? "," : "") + "author.orcid:https://orcid.org/" + authorIDString;
			if (!affiliationString.isEmpty())
				queryString += ((!queryString.isEmpty()) ? "," : "") + "institutions.id:" + affiliationString;
			if (!affiliationIDString.isEmpty())
				queryString += ((!queryString.isEmpty()) ? "," : "") + "institutions.ror:https://ror.org/" + affiliationIDString;
			if (!journalString.isEmpty())
				queryString += ((!queryString.isEmpty()) ? "," : "") + "host_venue.id:" + journalString;
			if (!journalIDString.isEmpty())
				queryString += ((!queryString.isEmpty()) ? "," : "") + "host_venue.issn:" + journalIDString;
			if (!textString.isEmpty()) {
				queryString += ((!queryString.isEmpty()) ? "," : "") + "title.search:" + textString;
			}
			if (!beginYearString.isEmpty()) {
				int beginYear = Integer.parseInt(beginYearString);
				queryString += ((!queryString.isEmpty()) ? "," : "") + "publication_year:>" + (beginYear-1);
			}
			if (!endYearString.isEmpty()) {
				int endYear = Integer.parseInt(endYearString);
				queryString += ((!queryString.isEmpty()) ? "," : "") + "publication_date:<" + (endYear+1) + "-01-01";
			}
			if (!queryString.isEmpty())
				searchQuery.put("filter", queryString);
		} else if (dataSource==9) {
			String queryString = "";
			if (!authorString.isEmpty()) {
				// The user's double quotes become spaces so they cannot clash with the quotes
				// wrapped around each term. Runs of whitespace then collapse to one space so the '
				// OR ' separator pattern matches.
				String cleanedAuthorString = authorString.replaceAll("[\"]", " ");
				cleanedAuthorString = cleanedAuthorString.replaceAll("\\s+", " ");
				cleanedAuthorString = cleanedAuthorString.trim();
				// Only a stand-alone upper-case OR splits the string: between spaces, at the start
				// followed by a space, or at the end after a space. A name such as 'ORTEGA'
				// therefore stays whole. Empty pieces, e.g. from a leading OR, are skipped in the
				// loop.
				String [] splittedSearchString = cleanedAuthorString.split("([ ]OR[ ])|(^OR[ ])|([ ]OR$)");	// Split string based on "OR" operator
				String subQueryString = "";
				for (int i=0; i<splittedSearchString.length; i++) {
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty())
						subQueryString += ((!subQueryString.isEmpty()) ? " OR " : "") + "AUTH:\"" + searchTerm + "\"";
				}
				if (!subQueryString.isEmpty())
					queryString += ((!queryString.isEmpty()) ? " AND " : "") + "(" + subQueryString + ")";
			}
			if (!authorIDString.isEmpty()) {
				String cleanedAuthorIDString = authorIDString.replaceAll("\\s+", " ");
				cleanedAuthorIDString = cleanedAuthorIDString.trim();
				// ORCIDs are split on any 'OR' text. The ORCID check above admits only digits,
				// hyphens and X between the operators.
				String [] splittedSearchString = cleanedAuthorIDString.split("OR");	// Split string based on "OR" operator
				String subQueryString = "";
				for (int i=0; i<splittedSearchString.length; i++) {
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty())
						subQueryString += ((!subQueryString.isEmpty()) ? " OR " : "") + "AUTHORID:\"" + searchTerm + "\"";
				}
				if (!subQueryString.isEmpty())
					queryString += ((!queryString.isEmpty()) ? " AND " : "") + "(" + subQueryString + ")";
			}
			if (!affiliationString.isEmpty()) {
				String cleanedAffiliationString = affiliationString.replaceAll("[\"]", " ");
				cleanedAffiliationString = cleanedAffiliationString.replaceAll("\\s+", " ");
				cleanedAffiliationString = cleanedAffiliationString.trim();
				String [] splittedSearchString = cleanedAffiliationString.split("([ ]OR[ ])|(^OR[ ])|([ ]OR$)");	// Split string based on "OR" operator
				String subQueryString = "";
				for (int i=0; i<splittedSearchString.length; i++) {
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty())
						subQueryString += ((!subQueryString.isEmpty()) ? " OR " : "") + "AFF:\"" + searchTerm + "\"";
				}
				if (!subQueryString.isEmpty())
					queryString += ((!queryString.isEmpty()) ? " AND " : "") + "(" + subQueryString + ")";
			}
			if (!journalString.isEmpty()) {
				String cleanedJournalString = journalString.replaceAll("[\"]", " ");
				cleanedJournalString = cleanedJournalString.replaceAll("\\s+", " ");
				cleanedJournalString = cleanedJournalString.trim();
				String [] splittedSearchString = cleanedJournalString.split("([ ]OR[ ])|(^OR[ ])|([ ]OR$)");	// Split string based on "OR" operator
				String subQueryString = "";
				for (int i=0; i<splittedSearchString.length; i++) {
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty())
						subQueryString += ((!subQueryString.isEmpty()) ? " OR " : "") + "JOURNAL:\"" + searchTerm + "\"";
				}
				if (!subQueryString.isEmpty())
					queryString += ((!queryString.isEmpty()) ? " AND " : "") + "(" + subQueryString + ")";
			}
			if (!journalIDString.isEmpty()) {
				String cleanedJournalIDString = journalIDString.replaceAll("[\"]", " ");
				cleanedJournalIDString = cleanedJournalIDString.replaceAll("\\s+", " ");
				cleanedJournalIDString = cleanedJournalIDString.trim();
				// Same plain split as for ORCIDs; the ISSN check above admits only digits, hyphens
				// and x or X between the operators.
				String [] splittedSearchString = cleanedJournalIDString.split("OR");	// Split string based on "OR" operator
				String subQueryString = "";
				for (int i=0; i<splittedSearchString.length; i++) {
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty())
						subQueryString += ((!subQueryString.isEmpty()) ? " OR " : "") + "ISSN:\"" + searchTerm + "\"";
				}
				if (!subQueryString.isEmpty())
					queryString += ((!queryString.isEmpty()) ? " AND " : "") + "(" + subQueryString + ")";
			}
			if (!textString.isEmpty()) {
				// Accents are removed by NFD decomposition followed by dropping the combining
				// marks, e.g. 'café' becomes 'cafe'.
				String cleanedTextString = Normalizer.normalize(textString, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
				cleanedTextString = cleanedTextString.replaceAll("[\"]", " ");
				cleanedTextString = cleanedTextString.replaceAll("\\s+", " ");
				cleanedTextString = cleanedTextString.trim();
				// This pattern adds a whole-string OR case, so a text consisting only of 'OR'
				// yields no non-empty term and adds no group.
				String [] splittedSearchString = cleanedTextString.split("([ ]OR[ ])|(^OR[ ])|([ ]OR$)|(^OR$)");	// Split string based on "OR" operator
				String subQueryString = "";
				for (int i=0; i<splittedSearchString.length; i++) {
					String searchTerm = splittedSearchString[i].trim().toLowerCase();
					if (!searchTerm.isEmpty()) {
						// The radio selection widens each term. Title gives TITLE:"t"; Title and
						// abstract adds ABSTRACT:"t"; Full text adds BODY:"t" as well. All of
						// these are ORed inside the text group.
						if (searchTextTitleRadioButton.isSelected())
							subQueryString += ((!subQueryString.isEmpty()) ? " OR " : "") + "TITLE:\"" + searchTerm + "\"";
						else if (searchTextTitleAndAbstractRadioButton.isSelected())
							subQueryString += ((!subQueryString.isEmpty()) ? " OR " : "") + "TITLE:\"" + searchTerm + "\" OR ABSTRACT:\"" + searchTerm + "\"";
						else
							subQueryString += ((!subQueryString.isEmpty()) ? " OR " : "") + "TITLE:\"" + searchTerm + "\" OR ABSTRACT:\"" + searchTerm + "\" OR BODY:\"" + searchTerm + "\"";
					}
				}
				if (!subQueryString.isEmpty())
					queryString += ((!queryString.isEmpty()) ? " AND " : "") + "(" + subQueryString + ")";
			}
			
			// An open range uses 9999 or 0 as the missing bound, e.g. begin year 2015 alone gives
			// PUB_YEAR:[2015 TO 9999].
			if (!beginYearString.isEmpty() && !endYearString.isEmpty())
				queryString += ((!queryString.isEmpty()) ? " AND " : "") + "PUB_YEAR:[" + beginYearString + " TO " + endYearString + "]";
			else if (!beginYearString.isEmpty())
				queryString += ((!queryString.isEmpty()) ? " AND " : "") + "PUB_YEAR:[" + beginYearString + " TO 9999]";
			else if (!endYearString.isEmpty())
				queryString += ((!queryString.isEmpty()) ? " AND " : "") + "PUB_YEAR:[0 TO " + endYearString + "]";
			if (!queryString.isEmpty())
				searchQuery.put("query", queryString);
		}
		
		// At least one criterion must end up in the map. For Crossref a text term alone is enough,
		// since it is stored under its own key.
		if (searchQuery.isEmpty()) {
			throw new IOException("No search criteria have been specified.");
		}
		
		// Stored on the new object before the cache check, so the Europe PMC comparison below can
		// see the current checkbox state.
		data.setDownloadReferenceData(searchDownloadReferenceDataCheckBox.isSelected());
		
		// Downloads again only when nothing is cached, the data source or query text changed, or,
		// for Europe PMC alone, the reference-data choice changed. Otherwise the earlier reader
		// and items are reused and only the optional JSON save below runs.
		if (this.data==null || this.data.getBibFileReader()==null || this.data.getDataSource()!=data.getDataSource() || !this.data.sameSearchQuery(searchQuery.toString()) || (dataSource==9 && this.data.getDownloadReferenceData()!=data.getDownloadReferenceData())) {
			getWizard().setBusyDeterminate(true);
			getWizard().setBusyProgressBar(0);
		
			getWizard().setBusyDescription("Downloading data...");
			// The result count is fetched first, so an oversized query fails before any page is
			// downloaded.
			int nResults = downloader.getNResultsQuery(searchQuery);
			// OpenAlex allows up to 10000 results in pages of 50; Crossref and Europe PMC allow up
			// to 50000 in pages of 500.
			int maxResults = (dataSource==10) ? 10000 : 50000;
			if (nResults>maxResults)
				throw new IOException("Number of documents matching the search criteria (" + nResults + ") exceeds the maximum number of documents (" + maxResults + ").");
			if (nResults>0) {
				downloader.reset();
				int pageSize = (dataSource==10) ? 50 : 500;
				int page = 0;
				boolean stop = false;
				// downloadQuery returns true once paging should stop. Progress is pages done times
				// page size over the result count, e.g. 1500 results at 500 per page give 33, 66
				// and 100.
				while (!stop) {
					stop = downloader.downloadQuery(searchQuery, pageSize);
					getWizard().setBusyProgressBar((int)((page+1.0)*pageSize/nResults*100.0));
					page++;
				}
			}
		
			// A zero count skips the download loop, so an empty result also fails here.
			if (downloader.getNItemObjects()==0)
				throw new IOException("There are no documents that match the search criteria.");
			
			getWizard().setBusyDescription("Processing data...");
			JSONArray downloadedItemObjects = downloader.getItemObjects();
			fileReader.openJSONData(downloadedItemObjects);
			Documents documents = fileReader.getDocuments();
			
			// Crossref documents are kept only if their lower-cased title contains the cleaned,
			// lower-cased search term. Documents without a title are removed.
			if (dataSource==8 && !textString.isEmpty()) {
				PatternMatcher m = new PatternMatcher("[^A-Za-z0-9\\s]+", "");
				String cleanedTextString = m.replace(textString).toLowerCase();
				ArrayList<Document> documentsToRemove = new ArrayList<Document>();
				for (int i=0; i<documents.getNDocuments(); i++) {
					Document document = documents.getDocument(i);
					if (document.title==null || !document.title.toLowerCase().contains(cleanedTextString))
						documentsToRemove.add(document);
				}
				documents.removeDocuments(documentsToRemove);
			}
			
			// The count is taken after the Crossref title filter, so a search whose titles all
			// miss the term fails here.
			int nDocuments = documents.getNDocuments();
			if (nDocuments==0)
				throw new IOException("Error while processing " + data.getDataSourceLabel() + " data: No data available.");
			
			// exitPanelFinish chooses its analysis from these same reader fields.
			if (!fileReader.hasReferencesField() && !fileReader.hasAuthorsField() && !fileReader.hasAffiliationsField() && !fileReader.hasAuthorKeywordsField() && !fileReader.hasDatabaseKeywordsField())
				throw new WizardPanelInputException("Error while processing " + data.getDataSourceLabel() + " data: Cannot find author, keyword, or cited reference field.");
			
			// Query, reader and raw items are stored only after every check has passed, so a
			// failed download leaves the earlier cache untouched.
			data.setSearchQuery(searchQuery.toString());
			data.setBibFileReader(fileReader);
			itemObjects = downloadedItemObjects;
			this.data = data;
		}
		
		// The JSON file is written on every pass, including cache hits, from itemObjects.
		// checkFileToSave returns null when the user declines to replace an existing file; in that
		// case nothing is written and the name is not remembered.
		String JSONFileString = searchSaveJSONComboBoxFileChooser.getText();
		File JSONFile = null;
		if (!JSONFileString.isEmpty()) {
			JSONFile = checkFileToSave(searchSaveJSONComboBoxFileChooser.getFile(JSONFileString), "json");
		}
		if (JSONFile!=null) {
			getWizard().setBusyDescription("Saving data in JSON file...");
			fileWriter.saveJSONFile(JSONFile, itemObjects);
		}
		
		// The chooser remembers the file name only after the save has run.
		if (JSONFile!=null)
			searchSaveJSONComboBoxFileChooser.saveText(JSONFileString);
	}
	
	/**
	 * Reads DOIs from one or more text files, downloads each DOI's record through the given API
	 * and parses the items with the given reader. The cached result is reused when the source,
	 * file list and, for Europe PMC, the reference-data choice are unchanged. The raw items can
	 * also be saved as JSON.
	 */
	private void processDOIFiles(CreateMapWizardDataBibliographicMap data, int dataSource, JSONFileDownloader downloader, JSONFileReader fileReader, JSONFileWriter fileWriter) throws IOException, InterruptedException, WizardPanelInputException {
		data.setDataSource(dataSource);
		
		String DOIFileString = DOIOpenDOIComboBoxFileChooser.getText();
		// An empty chooser is an input error. Every listed file must exist before any download
		// starts.
		if (DOIFileString.isEmpty())
			throw new WizardPanelInputException("Enter the name of a DOI file.");
		Vector<File> DOIFiles = null;
		try {
			DOIFiles = DOIOpenDOIComboBoxFileChooser.getFiles(DOIFileString);
		} catch (ComboBoxFileChooserException e) {
			throw new WizardPanelInputException(e.getMessage());
		}
		for (int i=0; i<DOIFiles.size(); i++) {
			File DOIFile = (File)DOIFiles.get(i);
			if (!DOIFile.isFile())
				throw new WizardPanelInputException("DOI file '" + FileParser.formatFileNameForErrorMessage(DOIFile.getName()) +  "' cannot be found.");
		}
		
		data.setDownloadReferenceData(DOIDownloadReferenceDataCheckBox.isSelected());
		
		// Reuse depends on the DOI file list (through sameBibFiles), not on the DOIs inside the
		// files.
		if (this.data==null || this.data.getBibFileReader()==null || this.data.getDataSource()!=data.getDataSource() || !this.data.sameBibFiles(DOIFiles) || (dataSource==9 && this.data.getDownloadReferenceData()!=data.getDownloadReferenceData())) {
			getWizard().setBusyDescription("Reading DOI file" + ((DOIFiles.size()>1) ? "s" : "") + "...");
			// One DOIFileReader opens every selected file in turn before its DOIs are fetched.
			DOIFileReader doiFileReader = new DOIFileReader(fileSettings);
			for (int fileIndex=0; fileIndex<DOIFiles.size(); fileIndex++) {
				doiFileReader.openFile(DOIFiles.get(fileIndex));
			}
			ArrayList<String> DOIs = doiFileReader.getDOIs();
			int nDOIs = DOIs.size();
			
			getWizard().setBusyDeterminate(true);
			getWizard().setBusyProgressBar(0);
			
			getWizard().setBusyDescription("Downloading data...");
			// Crossref takes many DOIs in one filter query of comma-joined 'doi:' terms.
			if (dataSource==8) {
				CrossrefFileDownloader CrossrefDownloader = (CrossrefFileDownloader)downloader;
				// Combine multiple DOIs in a single filter query
				int doiIndex = 0;
				while (doiIndex<nDOIs) {
					String queryString = "doi:" + doiFileReader.getDOIs().get(doiIndex);
					doiIndex++;
					// The encoded length is checked before each append, so a batch can exceed 3000
					// characters by one DOI term. Every batch is requested with the same second
					// argument of 1000.
					while (doiIndex<nDOIs && URLEncoder.encode(queryString, "UTF-8").length()<3000) {
						queryString += ",doi:" + doiFileReader.getDOIs().get(doiIndex);
						doiIndex++;
					}
					CrossrefDownloader.reset();
					CrossrefDownloader.downloadQuery(queryString, 1000);
					// Progress is DOIs consumed over the total, e.g. 250 of 1000 DOIs gives 25.
					getWizard().setBusyProgressBar((int)((double)doiIndex/nDOIs*100.0));
				}
			} else if (dataSource==12 || dataSource==13 || dataSource==14) {
				// Combine DOIs in one request until the encoded string reaches 1000 characters
				int doiIndex = 0;
				while (doiIndex<nDOIs) {
					String doiString = (String)doiFileReader.getDOIs().get(doiIndex);
					doiIndex++;
					while (doiIndex<nDOIs && URLEncoder.encode(doiString, "UTF-8").length()<1000) {
						doiString += "__" + doiFileReader.getDOIs().get(doiIndex);
						doiIndex++;
					}
					downloader.downloadDOI(doiString);
					getWizard().setBusyProgressBar((int)((double)doiIndex/nDOIs*100.0));
				}
			} else {
				// The remaining sources (OpenAlex, Europe PMC and Semantic Scholar) are queried
				// one DOI per request.
				int doiIndex = 0;
				while (doiIndex<nDOIs) {
					downloader.downloadDOI((String)doiFileReader.getDOIs().get(doiIndex));
					doiIndex++;
					getWizard().setBusyProgressBar((int)((double)doiIndex/nDOIs*100.0));
				}
			}
			
			// Zero downloaded items means the API found none of the DOIs.
			if (downloader.getNItemObjects()==0)
				throw new IOException("Error while downloading data through the " + data.getDataSourceLabel() + " API: DOIs have not been found.");
			
			getWizard().setBusyDescription("Processing data...");
			JSONArray downloadedItemObjects = downloader.getItemObjects();
			fileReader.openJSONData(downloadedItemObjects);
			Documents documents = fileReader.getDocuments();
			
			int nDocuments = documents.getNDocuments();
			if (nDocuments==0)
				throw new IOException("Error while processing " + data.getDataSourceLabel() + " data: No data available.");
			
			if (!fileReader.hasReferencesField() && !fileReader.hasAuthorsField() && !fileReader.hasAffiliationsField() && !fileReader.hasAuthorKeywordsField() && !fileReader.hasDatabaseKeywordsField())
				throw new WizardPanelInputException("Error while processing " + data.getDataSourceLabel() + " data: Cannot find author, keyword, or cited reference field.");
			
			// The DOI files, not the downloaded JSON, are recorded so the next pass can compare
			// file lists.
			data.setBibFiles(DOIFiles);
			data.setBibFileReader(fileReader);
			itemObjects = downloadedItemObjects;
			this.data = data;
		}
		
		String JSONFileString = DOISaveJSONComboBoxFileChooser.getText();
		File JSONFile = null;
		if (!JSONFileString.isEmpty()) {
			JSONFile = checkFileToSave(DOISaveJSONComboBoxFileChooser.getFile(JSONFileString), "json");
		}
		if (JSONFile!=null) {
			getWizard().setBusyDescription("Saving data in JSON file...");
			fileWriter.saveJSONFile(JSONFile, itemObjects);
		}
		
		// The DOI file text is remembered only after every step above has succeeded, whether the
		// data was reloaded or reused.
		DOIOpenDOIComboBoxFileChooser.saveText(DOIFileString);
		if (JSONFile!=null)
			DOISaveJSONComboBoxFileChooser.saveText(JSONFileString);
	}
	
	/**
	 * Reads one or more saved JSON files with the given reader and reuses the cached result when
	 * the source and file list are unchanged. No download happens, and itemObjects stays as it
	 * was.
	 */
	private void processJSONFiles(CreateMapWizardDataBibliographicMap data, int dataSource, JSONFileReader fileReader, String dataSourceFieldException) throws IOException, WizardPanelInputException {
		data.setDataSource(dataSource);
		
		String JSONFileString = JSONOpenJSONComboBoxFileChooser.getText();
		if (JSONFileString.isEmpty())
			throw new WizardPanelInputException("Enter the name of a " + data.getDataSourceFileLabel() + " file.");
		Vector<File> JSONFiles = null;
		try {
			JSONFiles = JSONOpenJSONComboBoxFileChooser.getFiles(JSONFileString);
		} catch (ComboBoxFileChooserException e) {
			throw new WizardPanelInputException(e.getMessage());
		}
		for (int i=0; i<JSONFiles.size(); i++) {
			File JSONFile = (File)JSONFiles.get(i);
			if (!JSONFile.isFile())
				throw new WizardPanelInputException(data.getDataSourceFileLabel() + " file '" + FileParser.formatFileNameForErrorMessage(JSONFile.getName()) + "' cannot be found.");
		}
		
		if (this.data==null || this.data.getBibFileReader()==null || this.data.getDataSource()!=data.getDataSource() || !this.data.sameBibFiles(JSONFiles)) {
			// A single file shows only a busy description. Several files drive a determinate bar
			// updated after each file, e.g. 3 files give 33, 66 and 100.
			if (JSONFiles.size()==1) {
				getWizard().setBusyDescription("Reading JSON file...");
				fileReader.openFile(JSONFiles.get(0));
			} else {
				getWizard().setBusyDeterminate(true);
				getWizard().setBusyProgressBar(0);
				getWizard().setBusyDescription("Reading JSON files...");
				for (int fileIndex=0; fileIndex<JSONFiles.size(); fileIndex++) {
					fileReader.openFile(JSONFiles.get(fileIndex));
					getWizard().setBusyProgressBar((int)((fileIndex+1.0)/JSONFiles.size()*100.0));
				}
			}
			
			Documents documents = fileReader.getDocuments();
			
			int nDocuments = documents.getNDocuments();
			if (nDocuments==0)
				throw new IOException("Error while reading " + data.getDataSourceFileLabel() + " file" + ((JSONFiles.size()>1) ? "s: Files are" : ": File is") + " empty.");
			
			// The caller supplies the detail naming which fields that source was expected to
			// contain.
			if (!fileReader.hasReferencesField() && !fileReader.hasAuthorsField() && !fileReader.hasAffiliationsField() && !fileReader.hasAuthorKeywordsField() && !fileReader.hasDatabaseKeywordsField())
				throw new WizardPanelInputException("Error while reading " + data.getDataSourceFileLabel() + " file" + ((JSONFiles.size()>1) ? "s" : "") + ": " + dataSourceFieldException);
			
			data.setBibFiles(JSONFiles);
			data.setBibFileReader(fileReader);
			// Assigned only after both checks pass, so a failed read leaves the earlier cache in
			// place.
			this.data = data;
		}
		
		// The file text is remembered only after the files have been read or reused without error.
		JSONOpenJSONComboBoxFileChooser.saveText(JSONFileString);
	}
	
	/**
	 * -	Checks whether the file to save is ready to save.
	 * -	Adds the file extension if necessary.
	 * -	Displays a confirmation dialog if the file already exists.
	 * -	Returns null if the file has been selected but should not be overwritten.
	 * 
	 * @param file file to check before it is saved
	 * @param filterExtension file extension
	 * @return checked file to save
	 */
	private File checkFileToSave(File file, String filterExtension) {
		// A missing or different extension is appended, not replaced: 'map' becomes 'map.json',
		// and 'map.txt' becomes 'map.txt.json'.
		String fileExtension = AdvancedFileFilter.getExtension(file);
		if (fileExtension==null || !fileExtension.equals(filterExtension))
			file = new File(file.getPath() + "." + filterExtension);
		
		// A file that does not exist yet needs no confirmation.
		boolean replaceFile = true;
		if (file.exists()) {
			final String fileName = FileParser.formatFileNameForErrorMessage(file.getName());
			// The dialog runs on the event dispatch thread through invokeAndWait, which blocks
			// this thread until the user answers. invokeAndWait throws an Error when called from
			// the event thread itself, so this method must run on another thread.
			FutureTask<Integer> dialogTask = new FutureTask<Integer>(
				new Callable<Integer>() {
					@Override
					public Integer call() {
						return JOptionPane.showOptionDialog(CreateMapWizardPanel3bc.this, "The file '" + fileName + "' already exists. Do you want to replace it?", "Replace File", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
					}
				}
			);
			// If the dialog fails or is interrupted, the answer stays NO_OPTION, so an existing
			// file is kept and null is returned.
			int option = JOptionPane.NO_OPTION;
			try {
				SwingUtilities.invokeAndWait(dialogTask);
				option = dialogTask.get().intValue();
			} catch (InvocationTargetException | InterruptedException | ExecutionException e) {
				// Do nothing
			}
			// Any answer other than Yes, including closing the dialog, counts as No.
			replaceFile = (option==JOptionPane.YES_OPTION);
		}
		if (!file.exists() || (file.exists() && replaceFile))
			return file;
		else
			return null;
	}
	
}
