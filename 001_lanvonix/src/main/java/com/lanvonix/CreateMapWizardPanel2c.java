/*
 * Collects the input for a term-map wizard from one of seven tabs: a plain corpus with optional
 * scores, five bibliographic export formats, or DOI lists resolved through the Crossref API.
 * exitPanelNext reads the selected tab's files into a new CreateMapWizardDataTermMap and stores it
 * in the data field only after the read succeeds. A later visit with unchanged input reuses that
 * stored data instead of reading again. A corpus read also extracts noun phrases, so the wizard
 * can skip to panel 4c. Bibliographic and DOI reads only load documents and go through panel 3c.
 * exitPanelFinish runs the same read, builds terms through 3c if needed, then trims the term list
 * and hands the result to the wizard.
 */
package com.lanvonix;

import com.lanvonix.mappreprocessor.bibmap.BibliographicFileReader;
import com.lanvonix.mappreprocessor.bibmap.CrossrefFileDownloader;
import com.lanvonix.mappreprocessor.bibmap.CrossrefFileReader;
import com.lanvonix.mappreprocessor.bibmap.CrossrefJSONFileWriter;
import com.lanvonix.mappreprocessor.bibmap.DOIFileReader;
import com.lanvonix.mappreprocessor.bibmap.PubMedFileReader;
import com.lanvonix.mappreprocessor.bibmap.RISFileReader;
import com.lanvonix.mappreprocessor.bibmap.ScopusFileReader;
import com.lanvonix.mappreprocessor.bibmap.WOSFileReader;
import com.lanvonix.mappreprocessor.termmap.TermMapFileReader;
import com.lanvonix.mappreprocessor.termmap.TermMapPreprocessor;
import com.lanvonix.ui.ComboBoxFileChooser;
import com.lanvonix.ui.ComboBoxFileChooserException;
import com.lanvonix.ui.HelpLabel;
import com.lanvonix.ui.SpringUtilities;
import com.lanvonix.wizard.WizardPanel;
import com.lanvonix.wizard.WizardPanelInputException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

/**
 * Wizard panel "2c". Its tab order, the *_FILE_FORMAT constants and the title and mnemonic arrays
 * must stay aligned, because the selected tab index is compared against those constants to choose
 * the reader.
 */
public class CreateMapWizardPanel2c extends WizardPanel {
	
	public final static String IDENTIFIER = "2c";
	
	/**
	 * Tab indices. Each value equals the position of its panel in fileTabbedPane and the index
	 * into FILE_FORMAT_TITLE and FILE_FORMAT_MNEMONIC. Values 0 to 4 are also passed as the data
	 * source number; the last two formats both use data source 5.
	 */
	public final static int LANVONIX_FILE_FORMAT = 0;
	public final static int WOS_FILE_FORMAT = 1;
	public final static int SCOPUS_FILE_FORMAT = 2;
	public final static int PUBMED_FILE_FORMAT = 3;
	public final static int RIS_FILE_FORMAT = 4;
	public final static int CROSSREF_JSON_FILE_FORMAT = 5;
	public final static int CROSSREF_DOI_FILE_FORMAT = 6;

	/**
	 * Indexed by the *_FILE_FORMAT constants and used for the tab titles and keyboard mnemonics in
	 * the constructor.
	 */
	public final String[] FILE_FORMAT_TITLE = { "LanvoNix", "Web of Science", "Scopus", "PubMed", "RIS", "Crossref JSON", "Crossref API" };
	public final char[] FILE_FORMAT_MNEMONIC = { 'V', 'W', 'S', 'P', 'R', 'J', 'A' };
	
	private JTabbedPane fileTabbedPane;	
	
	private ComboBoxFileChooser corpusComboBoxFileChooser;
	private ComboBoxFileChooser scoresComboBoxFileChooser;
	private JCheckBox corpusIgnoreCopyrightStatementsCheckBox;

	private ComboBoxFileChooser WOSComboBoxFileChooser;
	private JCheckBox WOSIgnoreCopyrightStatementsCheckBox;
	
	private ComboBoxFileChooser ScopusComboBoxFileChooser;
	private JCheckBox ScopusIgnoreCopyrightStatementsCheckBox;
	
	private ComboBoxFileChooser PubMedComboBoxFileChooser;
	private JCheckBox PubMedIgnoreCopyrightStatementsCheckBox;
	
	private ComboBoxFileChooser RISComboBoxFileChooser;
	private JCheckBox RISIgnoreCopyrightStatementsCheckBox;

	private ComboBoxFileChooser CrossrefJSONOpenComboBoxFileChooser;
	private JCheckBox JSONIgnoreCopyrightStatementsCheckBox;

	private ComboBoxFileChooser CrossrefDOIComboBoxFileChooser;
	
	private ComboBoxFileChooser CrossrefJSONSaveComboBoxFileChooser;
	private JCheckBox DOIIgnoreCopyrightStatementsCheckBox;

	/**
	 * Passed to every file reader that is created here.
	 */
	private FileSettings fileSettings;
	/**
	 * Result of the last successful read. It stays null until exitPanelNext succeeds once. It is
	 * replaced only by a freshly filled object, so a failed read leaves the previous result in
	 * place.
	 */
	private CreateMapWizardDataTermMap data;
	/**
	 * Raw Crossref API response from the most recent download. The JSON save step writes this
	 * value, including when the download itself was skipped because the input was unchanged.
	 */
	private JSONObject CrossrefJSONData;

	//**********************************************************
	//*** Constructor
	//**********************************************************

	public CreateMapWizardPanel2c(DirectorySettings directorySettings, FileSettings fileSettings) {
		// Registers this panel under the identifier "2c", which other panels use to look it up.
		super(IDENTIFIER, "Select file");

		// Lets the wizard finish directly from this panel; that path runs exitPanelFinish.
		setFinishable(true);
		
		this.fileSettings = fileSettings;
		
		// corpus file
		HelpLabel corpusFileLabel = new HelpLabel("LanvoNix corpus file (required):", "Select a LanvoNix corpus file. This is a text file that contains on each line the English-language text of a document.", true);

		// Single-file choosers are created with false and later read with getFile. The
		// bibliographic and DOI choosers use true and are read with getFiles, which splits a
		// quoted list of names.
		corpusComboBoxFileChooser = new ComboBoxFileChooser("Select Corpus File", false, directorySettings);
		corpusComboBoxFileChooser.setFileFilter("txt", "Text files");
		
		// scores file
		HelpLabel scoresFileLabel = new HelpLabel("LanvoNix scores file (optional):", "Select a LanvoNix scores file. This is a text file that contains on each line the score of a document. The use of a LanvoNix scores file is optional. If a LanvoNix scores file is used, it must have the same number of lines as the LanvoNix corpus file.", true);

		scoresComboBoxFileChooser = new ComboBoxFileChooser("Select Scores File", false, directorySettings);
		scoresComboBoxFileChooser.setFileFilter("txt", "Text files");

		// ignore copyright statements
		corpusIgnoreCopyrightStatementsCheckBox = new JCheckBox("Ignore copyright statements");
		corpusIgnoreCopyrightStatementsCheckBox.setOpaque(false);
		corpusIgnoreCopyrightStatementsCheckBox.setSelected(true);
		HelpLabel corpusIgnoreCopyrightStatementsLabel = new HelpLabel("Abstracts of scientific publications often include a copyright statement. If this option is selected, copyright statements will be ignored. This means that no terms will be extracted from copyright statements.", true);
		
		// Web of Science file
		HelpLabel WOSFileLabel = new HelpLabel("Web of Science files:", "Select one or more Web of Science files (in plain text or tab-delimited format). To select multiple files, enclose each file name within double quotes and separate consecutive names using a space. Alternatively, press the Browse button and use the Control key to select multiple files.", true);
		
		WOSComboBoxFileChooser = new ComboBoxFileChooser("Select Web of Science Files", true, directorySettings);
		WOSComboBoxFileChooser.setFileFilter("txt", "Text files");

		WOSIgnoreCopyrightStatementsCheckBox = new JCheckBox("Ignore copyright statements");
		WOSIgnoreCopyrightStatementsCheckBox.setOpaque(false);
		WOSIgnoreCopyrightStatementsCheckBox.setSelected(true);
		HelpLabel WOSIgnoreCopyrightStatementsLabel = new HelpLabel("Abstracts of scientific publications often include a copyright statement. If this option is selected, copyright statements will be ignored. This means that no terms will be extracted from copyright statements.", true);

		JLabel WOSUseLabel = new JLabel("<html><i>The use of Web of Science data requires a subscription to Web of Science and compliance with the Web of Science terms of use.</i></html>");

		// Scopus file
		HelpLabel ScopusFileLabel = new HelpLabel("Scopus files:", "Select one or more Scopus files (in comma-separated format). To select multiple files, enclose each file name within double quotes and separate consecutive names using a space. Alternatively, press the Browse button and use the Control key to select multiple files.", true);
		
		ScopusComboBoxFileChooser = new ComboBoxFileChooser("Select Scopus Files", true, directorySettings);
		ScopusComboBoxFileChooser.setFileFilter("csv", "Comma-separated values files");

		ScopusIgnoreCopyrightStatementsCheckBox = new JCheckBox("Ignore copyright statements");
		ScopusIgnoreCopyrightStatementsCheckBox.setOpaque(false);
		ScopusIgnoreCopyrightStatementsCheckBox.setSelected(true);
		HelpLabel ScopusIgnoreCopyrightStatementsLabel = new HelpLabel("Abstracts of scientific publications often include a copyright statement. If this option is selected, copyright statements will be ignored. This means that no terms will be extracted from copyright statements.", true);

		// PubMed file
		HelpLabel PubMedFileLabel = new HelpLabel("PubMed files:", "Select one or more PubMed files (in MEDLINE format). To select multiple files, enclose each file name within double quotes and separate consecutive names using a space. Alternatively, press the Browse button and use the Control key to select multiple files.", true);
		
		PubMedComboBoxFileChooser = new ComboBoxFileChooser("Select PubMed Files", true, directorySettings);
		PubMedComboBoxFileChooser.setFileFilter("txt", "Text files");

		PubMedIgnoreCopyrightStatementsCheckBox = new JCheckBox("Ignore copyright statements");
		PubMedIgnoreCopyrightStatementsCheckBox.setOpaque(false);
		PubMedIgnoreCopyrightStatementsCheckBox.setSelected(true);
		HelpLabel PubMedIgnoreCopyrightStatementsLabel = new HelpLabel("Abstracts of scientific publications often include a copyright statement. If this option is selected, copyright statements will be ignored. This means that no terms will be extracted from copyright statements.", true);

		// RIS file
		HelpLabel RISFileLabel = new HelpLabel("RIS files:", "Select one or more RIS files. To select multiple files, enclose each file name within double quotes and separate consecutive names using a space. Alternatively, press the Browse button and use the Control key to select multiple files.", true);
		
		RISComboBoxFileChooser = new ComboBoxFileChooser("Select RIS Files", true, directorySettings);
		RISComboBoxFileChooser.setFileFilter("ris", "RIS files");

		RISIgnoreCopyrightStatementsCheckBox = new JCheckBox("Ignore copyright statements");
		RISIgnoreCopyrightStatementsCheckBox.setOpaque(false);
		RISIgnoreCopyrightStatementsCheckBox.setSelected(true);
		HelpLabel RISIgnoreCopyrightStatementsLabel = new HelpLabel("Abstracts of scientific publications often include a copyright statement. If this option is selected, copyright statements will be ignored. This means that no terms will be extracted from copyright statements.", true);

		// Crossref file
		
		// open a Crossref file
		HelpLabel CrossrefJSONFileLabel = new HelpLabel("Crossref JSON files:", "Select one or more Crossref JSON files. To select multiple files, enclose each file name within double quotes and separate consecutive names using a space. Alternatively, press the Browse button and use the Control key to select multiple files.", true);
		
		CrossrefJSONOpenComboBoxFileChooser = new ComboBoxFileChooser("Select Crossref JSON Files", true, directorySettings);
		CrossrefJSONOpenComboBoxFileChooser.setFileFilter("json", "JSON files");

		JSONIgnoreCopyrightStatementsCheckBox = new JCheckBox("Ignore copyright statements");
		JSONIgnoreCopyrightStatementsCheckBox.setOpaque(false);
		JSONIgnoreCopyrightStatementsCheckBox.setSelected(true);
		HelpLabel JSONIgnoreCopyrightStatementsLabel = new HelpLabel("Abstracts of scientific publications often include a copyright statement. If this option is selected, copyright statements will be ignored. This means that no terms will be extracted from copyright statements.", true);

		// open a DOI file
		HelpLabel CrossrefDOIFileLabel = new HelpLabel("DOI files (required):", "Select one or more DOI files. A DOI file is a text file that contains on each line a Digital Object Identifier (DOI). To select multiple DOI files, enclose each file name within double quotes and separate consecutive names using a space. Alternatively, press the Browse button and use the Control key to select multiple files.", true);
		
		CrossrefDOIComboBoxFileChooser = new ComboBoxFileChooser("Select DOI Files", true, directorySettings);
		CrossrefDOIComboBoxFileChooser.setFileFilter("txt", "Text files");
		
		// save a Crossref file
		JLabel CrossrefJSONSaveFileLabel = new JLabel("Crossref JSON file (optional):");
		
		CrossrefJSONSaveComboBoxFileChooser = new ComboBoxFileChooser("Select Crossref JSON File", false, directorySettings);
		CrossrefJSONSaveComboBoxFileChooser.setFileFilter("json", "JSON files");

		DOIIgnoreCopyrightStatementsCheckBox = new JCheckBox("Ignore copyright statements");
		DOIIgnoreCopyrightStatementsCheckBox.setOpaque(false);
		DOIIgnoreCopyrightStatementsCheckBox.setSelected(true);
		HelpLabel DOIIgnoreCopyrightStatementsLabel = new HelpLabel("Abstracts of scientific publications often include a copyright statement. If this option is selected, copyright statements will be ignored. This means that no terms will be extracted from copyright statements.", true);

		JLabel CrossrefAPIUseLabel = new JLabel("<html>For each DOI specified in the DOI files, data will be downloaded through the Crossref API. An internet connection is required to access the Crossref API.<br><br>Selecting a JSON file is optional. If a JSON file is selected, data downloaded through the Crossref API will be saved in the JSON file.</html>");

		// *** Layout ***
		
		// corpus ignore copyright statements
		JPanel corpusIgnoreCopyrightStatementsPanel = new JPanel();
		corpusIgnoreCopyrightStatementsPanel.setLayout(new SpringLayout());
		corpusIgnoreCopyrightStatementsPanel.setOpaque(false);
		corpusIgnoreCopyrightStatementsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		corpusIgnoreCopyrightStatementsPanel.add(corpusIgnoreCopyrightStatementsCheckBox);
		corpusIgnoreCopyrightStatementsPanel.add(corpusIgnoreCopyrightStatementsLabel);
		corpusIgnoreCopyrightStatementsPanel.add(Box.createHorizontalGlue());
		// One row, three cells: checkbox, help label, then horizontal glue. The glue takes the
		// spare width, which keeps the first two cells packed on the left.
		SpringUtilities.makeCompactGrid(corpusIgnoreCopyrightStatementsPanel, 1, 3, 0, 0, 0, 0);

		// WOS ignore copyright statements
		JPanel WOSIgnoreCopyrightStatementsPanel = new JPanel();
		WOSIgnoreCopyrightStatementsPanel.setLayout(new SpringLayout());
		WOSIgnoreCopyrightStatementsPanel.setOpaque(false);
		WOSIgnoreCopyrightStatementsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		WOSIgnoreCopyrightStatementsPanel.add(WOSIgnoreCopyrightStatementsCheckBox);
		WOSIgnoreCopyrightStatementsPanel.add(WOSIgnoreCopyrightStatementsLabel);
		WOSIgnoreCopyrightStatementsPanel.add(Box.createHorizontalGlue());
		SpringUtilities.makeCompactGrid(WOSIgnoreCopyrightStatementsPanel, 1, 3, 0, 0, 0, 0);

		// Scopus ignore copyright statements
		JPanel ScopusIgnoreCopyrightStatementsPanel = new JPanel();
		ScopusIgnoreCopyrightStatementsPanel.setLayout(new SpringLayout());
		ScopusIgnoreCopyrightStatementsPanel.setOpaque(false);
		ScopusIgnoreCopyrightStatementsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		ScopusIgnoreCopyrightStatementsPanel.add(ScopusIgnoreCopyrightStatementsCheckBox);
		ScopusIgnoreCopyrightStatementsPanel.add(ScopusIgnoreCopyrightStatementsLabel);
		ScopusIgnoreCopyrightStatementsPanel.add(Box.createHorizontalGlue());
		SpringUtilities.makeCompactGrid(ScopusIgnoreCopyrightStatementsPanel, 1, 3, 0, 0, 0, 0);

		// PubMed ignore copyright statements
		JPanel PubMedIgnoreCopyrightStatementsPanel = new JPanel();
		PubMedIgnoreCopyrightStatementsPanel.setLayout(new SpringLayout());
		PubMedIgnoreCopyrightStatementsPanel.setOpaque(false);
		PubMedIgnoreCopyrightStatementsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		PubMedIgnoreCopyrightStatementsPanel.add(PubMedIgnoreCopyrightStatementsCheckBox);
		PubMedIgnoreCopyrightStatementsPanel.add(PubMedIgnoreCopyrightStatementsLabel);
		PubMedIgnoreCopyrightStatementsPanel.add(Box.createHorizontalGlue());
		SpringUtilities.makeCompactGrid(PubMedIgnoreCopyrightStatementsPanel, 1, 3, 0, 0, 0, 0);

		// RIS ignore copyright statements
		JPanel RISIgnoreCopyrightStatementsPanel = new JPanel();
		RISIgnoreCopyrightStatementsPanel.setLayout(new SpringLayout());
		RISIgnoreCopyrightStatementsPanel.setOpaque(false);
		RISIgnoreCopyrightStatementsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		RISIgnoreCopyrightStatementsPanel.add(RISIgnoreCopyrightStatementsCheckBox);
		RISIgnoreCopyrightStatementsPanel.add(RISIgnoreCopyrightStatementsLabel);
		RISIgnoreCopyrightStatementsPanel.add(Box.createHorizontalGlue());
		SpringUtilities.makeCompactGrid(RISIgnoreCopyrightStatementsPanel, 1, 3, 0, 0, 0, 0);

		// Crossref ignore copyright statements
		JPanel JSONIgnoreCopyrightStatementsPanel = new JPanel();
		JSONIgnoreCopyrightStatementsPanel.setLayout(new SpringLayout());
		JSONIgnoreCopyrightStatementsPanel.setOpaque(false);
		JSONIgnoreCopyrightStatementsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		JSONIgnoreCopyrightStatementsPanel.add(JSONIgnoreCopyrightStatementsCheckBox);
		JSONIgnoreCopyrightStatementsPanel.add(JSONIgnoreCopyrightStatementsLabel);
		JSONIgnoreCopyrightStatementsPanel.add(Box.createHorizontalGlue());
		SpringUtilities.makeCompactGrid(JSONIgnoreCopyrightStatementsPanel, 1, 3, 0, 0, 0, 0);

		// DOI ignore copyright statements
		JPanel DOIIgnoreCopyrightStatementsPanel = new JPanel();
		DOIIgnoreCopyrightStatementsPanel.setLayout(new SpringLayout());
		DOIIgnoreCopyrightStatementsPanel.setOpaque(false);
		DOIIgnoreCopyrightStatementsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		DOIIgnoreCopyrightStatementsPanel.add(DOIIgnoreCopyrightStatementsCheckBox);
		DOIIgnoreCopyrightStatementsPanel.add(DOIIgnoreCopyrightStatementsLabel);
		DOIIgnoreCopyrightStatementsPanel.add(Box.createHorizontalGlue());
		SpringUtilities.makeCompactGrid(DOIIgnoreCopyrightStatementsPanel, 1, 3, 0, 0, 0, 0);

		JPanel corpusPanel = new JPanel();
		corpusPanel.setLayout(new BoxLayout(corpusPanel, BoxLayout.Y_AXIS));
		corpusPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		corpusPanel.add(corpusFileLabel);
		corpusPanel.add(Box.createVerticalStrut(3));
		corpusPanel.add(corpusComboBoxFileChooser);
		corpusPanel.add(Box.createVerticalStrut(6));
		corpusPanel.add(scoresFileLabel);
		corpusPanel.add(Box.createVerticalStrut(3));
		corpusPanel.add(scoresComboBoxFileChooser);
		corpusPanel.add(Box.createVerticalStrut(6));
		corpusPanel.add(corpusIgnoreCopyrightStatementsPanel);
		// The last child of each vertical BoxLayout panel is an empty BorderLayout panel with
		// unbounded maximum size. It absorbs the leftover height, so the fields stay at the top of
		// the tab.
		corpusPanel.add(new JPanel(new BorderLayout()));

		JPanel WOSPanel = new JPanel();
		WOSPanel.setLayout(new BoxLayout(WOSPanel, BoxLayout.Y_AXIS));
		WOSPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		WOSPanel.add(WOSFileLabel);
		WOSPanel.add(Box.createVerticalStrut(3));
		WOSPanel.add(WOSComboBoxFileChooser);
		WOSPanel.add(Box.createVerticalStrut(6));
		WOSPanel.add(WOSIgnoreCopyrightStatementsPanel);
		WOSPanel.add(Box.createVerticalStrut(12));
		WOSPanel.add(WOSUseLabel);
		WOSPanel.add(new JPanel(new BorderLayout()));

		JPanel ScopusPanel = new JPanel();
		ScopusPanel.setLayout(new BoxLayout(ScopusPanel, BoxLayout.Y_AXIS));
		ScopusPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		ScopusPanel.add(ScopusFileLabel);
		ScopusPanel.add(Box.createVerticalStrut(3));
		ScopusPanel.add(ScopusComboBoxFileChooser);
		ScopusPanel.add(Box.createVerticalStrut(6));
		ScopusPanel.add(ScopusIgnoreCopyrightStatementsPanel);
		ScopusPanel.add(new JPanel(new BorderLayout()));

		JPanel PubMedPanel = new JPanel();
		PubMedPanel.setLayout(new BoxLayout(PubMedPanel, BoxLayout.Y_AXIS));
		PubMedPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		PubMedPanel.add(PubMedFileLabel);
		PubMedPanel.add(Box.createVerticalStrut(3));
		PubMedPanel.add(PubMedComboBoxFileChooser);
		PubMedPanel.add(Box.createVerticalStrut(6));
		PubMedPanel.add(PubMedIgnoreCopyrightStatementsPanel);
		PubMedPanel.add(new JPanel(new BorderLayout()));

		JPanel RISPanel = new JPanel();
		RISPanel.setLayout(new BoxLayout(RISPanel, BoxLayout.Y_AXIS));
		RISPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		RISPanel.add(RISFileLabel);
		RISPanel.add(Box.createVerticalStrut(3));
		RISPanel.add(RISComboBoxFileChooser);
		RISPanel.add(Box.createVerticalStrut(6));
		RISPanel.add(RISIgnoreCopyrightStatementsPanel);
		RISPanel.add(new JPanel(new BorderLayout()));

		JPanel CrossrefJSONPanel = new JPanel();
		CrossrefJSONPanel.setLayout(new BoxLayout(CrossrefJSONPanel, BoxLayout.Y_AXIS));
		CrossrefJSONPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		CrossrefJSONPanel.setVisible(false);
		CrossrefJSONPanel.add(CrossrefJSONFileLabel);
		CrossrefJSONPanel.add(Box.createVerticalStrut(3));
		CrossrefJSONPanel.add(CrossrefJSONOpenComboBoxFileChooser);
		CrossrefJSONPanel.add(Box.createVerticalStrut(6));
		CrossrefJSONPanel.add(JSONIgnoreCopyrightStatementsPanel);
		CrossrefJSONPanel.add(new JPanel(new BorderLayout()));

		JPanel CrossrefDOIPanel = new JPanel();
		CrossrefDOIPanel.setLayout(new BoxLayout(CrossrefDOIPanel, BoxLayout.Y_AXIS));
		CrossrefDOIPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		CrossrefDOIPanel.add(CrossrefDOIFileLabel);
		CrossrefDOIPanel.add(Box.createVerticalStrut(3));
		CrossrefDOIPanel.add(CrossrefDOIComboBoxFileChooser);
		CrossrefDOIPanel.add(Box.createVerticalStrut(6));
		// The save target is optional. If it is left empty, readDOIFiles skips the JSON save step.
		CrossrefDOIPanel.add(CrossrefJSONSaveFileLabel);
		CrossrefDOIPanel.add(Box.createVerticalStrut(3));
		CrossrefDOIPanel.add(CrossrefJSONSaveComboBoxFileChooser);
		CrossrefDOIPanel.add(Box.createVerticalStrut(6));
		CrossrefDOIPanel.add(DOIIgnoreCopyrightStatementsPanel);
		CrossrefDOIPanel.add(Box.createVerticalStrut(12));
		CrossrefDOIPanel.add(CrossrefAPIUseLabel);
		CrossrefDOIPanel.add(new JPanel(new BorderLayout()));

		fileTabbedPane = new JTabbedPane();
		// Tabs must be added in the order of the *_FILE_FORMAT constants, since exitPanelNext
		// branches on getSelectedIndex.
		fileTabbedPane.add(FILE_FORMAT_TITLE[0], corpusPanel);
		fileTabbedPane.add(FILE_FORMAT_TITLE[1], WOSPanel);
		fileTabbedPane.add(FILE_FORMAT_TITLE[2], ScopusPanel);
		fileTabbedPane.add(FILE_FORMAT_TITLE[3], PubMedPanel);
		fileTabbedPane.add(FILE_FORMAT_TITLE[4], RISPanel);
		fileTabbedPane.add(FILE_FORMAT_TITLE[5], CrossrefJSONPanel);
		fileTabbedPane.add(FILE_FORMAT_TITLE[6], CrossrefDOIPanel);

		// Mnemonics use the same index order as the titles, so each tab gets the character at its
		// own index.
		fileTabbedPane.setMnemonicAt(0, FILE_FORMAT_MNEMONIC[0]);
		fileTabbedPane.setMnemonicAt(1, FILE_FORMAT_MNEMONIC[1]);
		fileTabbedPane.setMnemonicAt(2, FILE_FORMAT_MNEMONIC[2]);
		fileTabbedPane.setMnemonicAt(3, FILE_FORMAT_MNEMONIC[3]);
		fileTabbedPane.setMnemonicAt(4, FILE_FORMAT_MNEMONIC[4]);
		fileTabbedPane.setMnemonicAt(5, FILE_FORMAT_MNEMONIC[5]);
		fileTabbedPane.setMnemonicAt(6, FILE_FORMAT_MNEMONIC[6]);

		setLayout(new BorderLayout());
		add(fileTabbedPane, BorderLayout.CENTER);
	}
	
	//**********************************************************
	//*** WizardPanel abstract method implementations
	//**********************************************************
	
	@Override
	public Object getNextPanelIdentifier() {
		// Default target: a corpus read already holds its terms, and no data has been read yet.
		Object identifier = "4c";
		
		// A bibliographic read leaves the preprocessor null and needs panel 3c to build one. A
		// LanvoNix corpus already has its terms and goes straight to 4c, which is also the answer
		// before any data exists.
		if (data != null && data.getTermMapPreprocessor() == null)
			identifier = "3c";
		
		return identifier;
	}
	
	@Override
	public void enterPanelNext() {
	}
	
	@Override
	public void exitPanelNext() throws Throwable {
		// Fresh container for this read. It shadows the field and becomes this.data only after the
		// chosen reader succeeds, so validation or read errors leave the previous data intact.
		CreateMapWizardDataTermMap data = new CreateMapWizardDataTermMap();

		// LanvoNix files
		if (fileTabbedPane.getSelectedIndex() == LANVONIX_FILE_FORMAT) {
			// check corpus file
			File corpusFile = null;
			// An empty text box leaves corpusFile null, which produces the "Enter the name"
			// message below rather than a lookup of an empty path.
			String corpusFileString = corpusComboBoxFileChooser.getText();
			
			if (!corpusFileString.isEmpty())
				corpusFile = corpusComboBoxFileChooser.getFile(corpusFileString);

			// check scores file
			File scoresFile = null;
			String scoresFileString = scoresComboBoxFileChooser.getText();
			
			if (!scoresFileString.isEmpty())
				scoresFile = scoresComboBoxFileChooser.getFile(scoresFileString);
			
			// throw exceptions
			if (corpusFile == null)
				throw new WizardPanelInputException("Enter the name of a LanvoNix corpus file.");
			
			if (corpusFile != null && (!corpusFile.isFile() || !corpusFile.exists()))
				throw new WizardPanelInputException("LanvoNix corpus file cannot be found.");

			// A missing scores file raises an IOException here, not the input exception used for
			// the corpus file.
			if (scoresFile != null && (!scoresFile.isFile() || !scoresFile.exists()))
				throw new IOException("LanvoNix scores file cannot be found.");

			// check copyright statements
			boolean ignoreCopyrightStatements = corpusIgnoreCopyrightStatementsCheckBox.isSelected();
			
			// check if the same data already exists
			if (this.data != null && this.data.getTermMapPreprocessor() != null && this.data.sameCorpusFile(corpusFile) && (this.data.getScoresFile() != null || scoresFile == null) && (this.data.getScoresFile() == null || scoresFile != null) && this.data.sameScoresFile(scoresFile) && this.data.getIgoreCopyrightStatements() == ignoreCopyrightStatements) {
				// nothing to do
			} 
			else {
				// read data from LanvoNix file
				TermMapFileReader termMapFileReader = new TermMapFileReader(fileSettings, ignoreCopyrightStatements);
				// Both files are passed as URI strings; a null second argument means no scores
				// were supplied.
				termMapFileReader.openFiles(corpusFile.toURI().toString(), (scoresFile != null) ? scoresFile.toURI().toString() : null);
				
				int nDocuments = termMapFileReader.getNDocuments();
				Vector<String> documents = termMapFileReader.getDocuments();
				// Per-document scores are fetched by index in the loop below. When scoresFile is
				// null, getValues is still called, so the reader has to supply a scores object in
				// that case too.
				FileDataValues scores = termMapFileReader.getScores();
				
				// *** extract terms ***
				getWizard().setBusyDeterminate(true);
				getWizard().setBusyProgressBar(0);
				getWizard().setBusyDescription("Extracting terms from file...");
				
				TermMapPreprocessor termMapPreprocessor = new TermMapPreprocessor();
				// The progress bar reserves 50 units for setup ahead of the nDocuments units of
				// extraction. For 150 documents it starts at 50/200, which is 25%, and reaches
				// 100% after the last document, because (150+50)/200 is 1.
				getWizard().setBusyProgressBar((int)(50.0/(nDocuments+50)*100.0));				
				
				for (int i=0; i<nDocuments; ++i) {
					double[] documentScores = scores.getValues(i);
					
					// extract NPs
					termMapPreprocessor.extractNPsFromDocument(documents.get(i), documentScores);
											
					// Progress counts document i as done, so it moves in steps of
					// 1/(nDocuments+50) of the bar.
					getWizard().setBusyProgressBar((int)(((i+1)+50.0)/(nDocuments+50)*100.0));
				}
				
				getWizard().setBusyDeterminate(false);
				getWizard().setBusyDescription(null);
				
				// check number of NPs
				if (termMapPreprocessor.getNNPs() < 3)
					throw new WizardPanelInputException("Error while reading LanvoNix corpus file: There must be at least three terms.");
								
				// store data
				data.setDataSource(0);
				data.setIgoreCopyrightStatements(ignoreCopyrightStatements);
				data.setCorpusFile(corpusFile);
				data.setScoresFile(scoresFile);
				data.setTermMapFileReader(termMapFileReader);
				data.setTermMapPreprocessor(termMapPreprocessor);
				
				this.data = data;
			}
			
			// update drop down lists
			corpusComboBoxFileChooser.saveText(corpusFileString);
			scoresComboBoxFileChooser.saveText(scoresFileString);
		} 
		// Web of Science files
		else if (fileTabbedPane.getSelectedIndex() == WOS_FILE_FORMAT) {
			boolean ignoreCopyrightStatements = WOSIgnoreCopyrightStatementsCheckBox.isSelected();
			readBibliographicFiles(data, 1, ignoreCopyrightStatements, WOSComboBoxFileChooser, new WOSFileReader(fileSettings, true, ignoreCopyrightStatements), "Cannot find title (TI) or abstract (AB) field.");
		} 
		// Scopus files
		else if (fileTabbedPane.getSelectedIndex() == SCOPUS_FILE_FORMAT) {
			boolean ignoreCopyrightStatements = ScopusIgnoreCopyrightStatementsCheckBox.isSelected();
			readBibliographicFiles(data, 2, ignoreCopyrightStatements, ScopusComboBoxFileChooser, new ScopusFileReader(fileSettings, true, ignoreCopyrightStatements), "Cannot find TITLE or ABSTRACT field.");
		} 
		// PubMed files
		else if (fileTabbedPane.getSelectedIndex() == PUBMED_FILE_FORMAT) {
			boolean ignoreCopyrightStatements = PubMedIgnoreCopyrightStatementsCheckBox.isSelected();
			readBibliographicFiles(data, 3, ignoreCopyrightStatements, PubMedComboBoxFileChooser, new PubMedFileReader(fileSettings, true, ignoreCopyrightStatements), "Cannot find title (TI) or abstract (AB) field.");
		} 
		// RIS files
		else if (fileTabbedPane.getSelectedIndex() == RIS_FILE_FORMAT) {
			boolean ignoreCopyrightStatements = RISIgnoreCopyrightStatementsCheckBox.isSelected();
			readBibliographicFiles(data, 4, ignoreCopyrightStatements, RISComboBoxFileChooser, new RISFileReader(fileSettings, true, ignoreCopyrightStatements), "Cannot find title (TI/T1) or abstract (AB/N2) field.");
		} 
		// Crossref JSON files
		else if (fileTabbedPane.getSelectedIndex() == CROSSREF_JSON_FILE_FORMAT) {
			boolean ignoreCopyrightStatements = JSONIgnoreCopyrightStatementsCheckBox.isSelected();
			// The Crossref JSON tab shares data source 5 with the DOI tab. readBibliographicFiles
			// uses that number to show its extra abstract notice.
			readBibliographicFiles(data, 5, ignoreCopyrightStatements, CrossrefJSONOpenComboBoxFileChooser, new CrossrefFileReader(fileSettings, true, ignoreCopyrightStatements), "Cannot find title or abstract field.");
		} 
		// Crossref DOI files
		else if (fileTabbedPane.getSelectedIndex() == CROSSREF_DOI_FILE_FORMAT) {
			// DOI input has its own routine because the documents are downloaded rather than read
			// from the selected files.
			readDOIFiles(data, DOIIgnoreCopyrightStatementsCheckBox.isSelected());
		}
	}

	@Override
	public void exitPanelFinish() throws Throwable {
		// *** first run this panel's next step (and if necessary that of panel 3c) ***
		exitPanelNext();
		
		// Trimming below acts on the object returned by clone() rather than on this.data, so the
		// stored read result is left as exitPanelNext produced it.
		CreateMapWizardDataTermMap data = this.data.clone();

		// Bibliographic and DOI reads carry no preprocessor. Panel 3c is driven through its own
		// enter and exit steps to build one, and its data then replaces the local copy.
		if (data.getTermMapPreprocessor() == null) {
			CreateMapWizardPanel3c panel3c = (CreateMapWizardPanel3c)getWizard().getPanel("3c");		
			panel3c.enterPanelNext();
			panel3c.exitPanelNext();
			
			data = panel3c.getData().clone();
		}

		// *** get relevance scores ***
		getWizard().setBusyDescription("Calculating relevance scores...");

		// Sorted ascending, the entry at length-3 is the third-largest total occurrence count. For
		// counts {1, 1, 2, 5, 7} that entry is 2, so the threshold becomes min(stored minimum, 2).
		// At least three noun phrases then survive removeInfrequentNPs. The index needs three or
		// more entries.
		int[] sortedTotalNOccurrences = data.getTermMapPreprocessor().getNPTotalOccurrenceFrequencies(true);
		Arrays.sort(sortedTotalNOccurrences);

		int minTotalNOccurrences = Math.min(data.getMinTotalNOccurrences(), sortedTotalNOccurrences[sortedTotalNOccurrences.length-3]);
		data.setMinTotalNOccurrences(minTotalNOccurrences);
		
		data.getTermMapPreprocessor().removeInfrequentNPs(minTotalNOccurrences, true);
		
		// Keeps 60% of the remaining noun phrases, rounded to nearest, but never fewer than three.
		// With 10 phrases this gives (int)(6.0+0.5)=6; with 4 phrases (int)(2.4+0.5)=2, raised to
		// 3.
		int nTerms = Math.max((int)(0.6*data.getTermMapPreprocessor().getNNPs()+0.5), 3);
		data.setNTerms(nTerms);
		
		// The first argument is how many phrases to drop, so exactly nTerms remain if
		// removeIrrelevantNPs removes that many.
		data.getTermMapPreprocessor().removeIrrelevantNPs(data.getTermMapPreprocessor().getNNPs() - nTerms, 2, true);
	
		getWizard().setBusyDescription(null);
		
		// *** finish wizard ***
		getWizard().setResults(data);
	}

	@Override
	public void exitPanelCancel() {
		// nothing to do
	}

	@Override
	public void resetPanel() {
		// nothing to do
	}
	
	//**********************************************************
	//*** return results
	//**********************************************************
	
	public CreateMapWizardDataTermMap getData() {
		// Returns the data stored by the last successful exitPanelNext, or null before one has
		// succeeded.
		return data;
	}
	
	//**********************************************************
	//*** private
	//**********************************************************
	
	private void readBibliographicFiles(CreateMapWizardDataTermMap data, int dataSource, boolean ignoreCopyrightStatements, ComboBoxFileChooser comboBoxFileChooser, BibliographicFileReader bibFileReader, String dataSourceFieldException) throws IOException, WizardPanelInputException {
		// The data source is set first so that every error message built below from
		// getDataSourceFileLabel refers to this format.
		data.setDataSource(dataSource);

		String bibFileString = comboBoxFileChooser.getText();
		
		if (bibFileString.isEmpty())
			throw new WizardPanelInputException("Enter the name of a " + data.getDataSourceFileLabel() + " file.");

		// get files
		Vector<File> bibFiles = null;

		try {
			// The chooser splits the text into one or more files. Its parsing errors are rethrown
			// as input errors so that they reach the user as messages.
			bibFiles = comboBoxFileChooser.getFiles(bibFileString);
		}
		catch (ComboBoxFileChooserException e) {
			throw new WizardPanelInputException(e.getMessage());
		}
		
		// check if files exist
		for (int i=0; i<bibFiles.size(); ++i) {
			File bibFile = bibFiles.get(i);
			
			if (!bibFile.isFile())
				throw new WizardPanelInputException(data.getDataSourceFileLabel() + " file '" + FileParser.formatFileNameForErrorMessage(bibFile.getName()) + "' cannot be found.");
		}
		
		// check if the same data already exists
		if (this.data != null && this.data.getBibFileReader() != null && this.data.getDataSource() == data.getDataSource() && this.data.sameBibFiles(bibFiles) && this.data.getIgoreCopyrightStatements() == ignoreCopyrightStatements) {
			// The files are read again when the copyright setting changed, since the reader
			// applies it to the documents.
			this.data.setIgoreCopyrightStatements(ignoreCopyrightStatements);
		} 
		else {
			// read data from bibliographic files
			if (bibFiles.size() != 1) {
				getWizard().setBusyDeterminate(true);
				getWizard().setBusyProgressBar(0);
				getWizard().setBusyDescription("Reading " + data.getDataSourceFileLabel() + " files...");

				for (int i=0; i<bibFiles.size(); ++i) {
					// All files go into the same reader, so their documents are combined before
					// counting.
					bibFileReader.openFile(bibFiles.get(i));
					
					getWizard().setBusyProgressBar((int) ((i+1.0)/bibFiles.size() * 100));
				}
			} else {
				getWizard().setBusyDescription("Reading " + data.getDataSourceFileLabel() + " file...");
				
				bibFileReader.openFile(bibFiles.get(0));
			}

			// Empty input raises an IOException. Input with documents but with neither a title nor
			// an abstract field raises an input error using the caller's format-specific text.
			// Both messages use the plural only for more than one file.
			int nDocuments = bibFileReader.getDocuments().getNDocuments();
			
			if (nDocuments != 0) {
				if (bibFileReader.hasAbstractField() || bibFileReader.hasTitleField()) {
					// special check for Crossref JSON format
					if (dataSource == 5) {
						int nDocumentsWithAbstract = ((CrossrefFileReader)bibFileReader).getNDocumentsWithAbstract();
						
						if (nDocumentsWithAbstract < nDocuments) {
							String CrossrefMessage = (nDocumentsWithAbstract == 0)
									? "Data on abstracts is not available."
									: "Data on abstracts is available for " + nDocumentsWithAbstract + " of the " + nDocuments + " documents.";
							
							try {
								// invokeAndWait may not be called on the event dispatch thread, so
								// this read must run on another thread. The dialog is shown on the
								// dispatch thread, and reading waits until it is closed. A failure
								// or interrupt while showing it is ignored, and the read goes on.
								SwingUtilities.invokeAndWait(new Runnable() {
									@Override
									public void run() {
										JOptionPane.showMessageDialog(CreateMapWizardPanel2c.this, CrossrefMessage, "Crossref JSON files", JOptionPane.PLAIN_MESSAGE);
									}
								});
							}
							catch (InvocationTargetException | InterruptedException e) {
								// do nothing
							}
						}
					}
					
					// The result is recorded only after the field check passes, and only then does
					// it replace this.data.
					data.setIgoreCopyrightStatements(ignoreCopyrightStatements);
					data.setBibFiles(bibFiles);
					data.setBibFileReader(bibFileReader);
					
					this.data = data;
				} 
				else {
					throw new WizardPanelInputException("Error while reading " + data.getDataSourceFileLabel() + " file" + ((bibFiles.size() > 1) ? "s" : "") + ": " + dataSourceFieldException);
				}
			} 
			else {
				throw new IOException("Error while reading " + data.getDataSourceFileLabel() + " file" + ((bibFiles.size() > 1) ? "s: Files are" : ": File is") + " empty.");
			}
		}
		
		// The text is added to the drop-down history only after the files were reused or read
		// without error.
		comboBoxFileChooser.saveText(bibFileString);
	}
	
	private void readDOIFiles(CreateMapWizardDataTermMap data, boolean ignoreCopyrightStatements) throws IOException, WizardPanelInputException {
		// DOI input is recorded as data source 5, the same value as Crossref JSON files. The reuse
		// check below therefore tells the two apart only through the file list.
		data.setDataSource(5);

		String DOIFileString = CrossrefDOIComboBoxFileChooser.getText();
		
		if (DOIFileString.isEmpty())
			throw new WizardPanelInputException("Enter the name of a DOI file.");
		
		// get DOI files
		Vector<File> DOIFiles = null;

		try {
			DOIFiles = CrossrefDOIComboBoxFileChooser.getFiles(DOIFileString);
		}
		catch (ComboBoxFileChooserException e) {
			throw new WizardPanelInputException(e.getMessage());
		}

		// check if DOI files exist
		for (int i=0; i<DOIFiles.size(); ++i) {
			File DOIFile = DOIFiles.get(i);
			
			if (!DOIFile.isFile())
				throw new WizardPanelInputException("DOI file '" + FileParser.formatFileNameForErrorMessage(DOIFile.getName()) + "' cannot be found.");
		}

		// check if the same data already exists
		if (this.data == null || this.data.getBibFileReader() == null || this.data.getDataSource() != data.getDataSource() || !this.data.sameBibFiles(DOIFiles) || this.data.getIgoreCopyrightStatements() != ignoreCopyrightStatements) {
			getWizard().setBusyDescription("Reading DOI file" + ((DOIFiles.size() > 1) ? "s" : "") + "...");

			// read DOI files
			DOIFileReader doiFileReader = new DOIFileReader(fileSettings);
			
			// All DOI files feed one reader, so getDOIs returns the DOIs from every file in file
			// order.
			for (int i=0; i<DOIFiles.size(); ++i) {
				doiFileReader.openFile(DOIFiles.get(i));
			}
			
			ArrayList<String> DOIs = doiFileReader.getDOIs();

			// *** get Crossref data ***
			getWizard().setBusyDeterminate(true);
			getWizard().setBusyProgressBar(0);
			getWizard().setBusyDescription("Downloading Crossref data...");

			CrossrefFileDownloader crossrefDownloader = new CrossrefFileDownloader();

			// download DOIs in batches whose URL-encoded filter stays below 3000 characters
			int nDOIs = DOIs.size();
			
			// Each pass starts a batch with DOI i and keeps appending ",doi:" entries while the
			// URL-encoded text so far is under 3000 characters. The check runs before each append,
			// so a batch can end one DOI past the limit. The inner loop leaves i at the first DOI
			// of the next batch.
			for (int i=0; i<nDOIs; ) {
				String filterNameValue = "doi:" + doiFileReader.getDOIs().get(i);
				
				for (++i; i<nDOIs && URLEncoder.encode(filterNameValue, "UTF-8").length() < 3000; ++i)
					filterNameValue += ",doi:" + doiFileReader.getDOIs().get(i);
				
				// One download request per batch; the downloader accumulates the items it receives
				// across calls.
				crossrefDownloader.downloadFilter(filterNameValue);
				
				getWizard().setBusyProgressBar((int)((i+1.0)/nDOIs * 100));
			}
			
			// check if output is not empty
			if (crossrefDownloader.getNItemObjects() == 0)
				throw new IOException("Error while downloading Crossref data: No data available.");

			// *** process Crossref data ***
			getWizard().setBusyDescription("Processing Crossref data...");
		
			// The raw response is kept in the field so that the optional JSON save can write it
			// without downloading again.
			CrossrefJSONData = crossrefDownloader.getJSONData();

			CrossrefFileReader crossrefFileReader = new CrossrefFileReader(fileSettings, true, ignoreCopyrightStatements);
			// The downloaded JSON is read directly by the same reader class that handles Crossref
			// JSON files.
			crossrefFileReader.openJSONData(CrossrefJSONData);
			
			// check if output is not empty
			int nDocuments = crossrefFileReader.getDocuments().getNDocuments();
			
			if (nDocuments == 0)
				throw new IOException("Error while processing Crossref data: No data available.");
				
			// check if the data has a title or abstract field
			if (!crossrefFileReader.hasTitleField() && !crossrefFileReader.hasAbstractField()) {
				throw new WizardPanelInputException("Error while processing Crossref data: Cannot find title or abstract field.");
			} 
			else {
				// get CrossrefMessage
				int nDocumentsWithAbstract = crossrefFileReader.getNDocumentsWithAbstract();
				
				// Example: 10 DOIs give 8 documents, 5 of them with abstracts. The message reads
				// "...for 8 of the 10 DOIs. Data on abstracts is available for 5 DOIs."
				String CrossrefMessage = (nDOIs == nDocuments) 
						? "Data has been downloaded from Crossref for all " + nDOIs + " DOIs."
						: "Data has been downloaded from Crossref for " + nDocuments + " of the " + nDOIs + " DOIs.";
				
				if (nDocumentsWithAbstract == 0)
					CrossrefMessage += " Data on abstracts is not available.";
				else if (nDocumentsWithAbstract < nDocuments)
					CrossrefMessage += " Data on abstracts is available for " + nDocumentsWithAbstract + " DOI" + ((nDocumentsWithAbstract > 1) ? "s" : "") + ".";
				
				// A final copy of the message is made for use inside the anonymous Runnable.
				final String message = CrossrefMessage;
				
				try {
					// As with the other notice, the dialog runs on the event dispatch thread while
					// this thread waits. Failures to show it are ignored.
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							JOptionPane.showMessageDialog(CreateMapWizardPanel2c.this, message, "Crossref API", JOptionPane.PLAIN_MESSAGE);
						}
					});
				}
				catch (InvocationTargetException | InterruptedException e) {
					// do nothing
				}
			}
			
			// The DOI files, not the downloaded data, are stored as the file list, so the reuse
			// check compares DOI file selections.
			data.setIgoreCopyrightStatements(ignoreCopyrightStatements);
			data.setBibFiles(DOIFiles);
			data.setBibFileReader(crossrefFileReader);

			this.data = data;
		}
		
		// save a Crossref file?
		String CrossrefJSONSaveFileString = CrossrefJSONSaveComboBoxFileChooser.getText();
		File CrossrefJSONSaveFile = null;
		
		if (!CrossrefJSONSaveFileString.isEmpty())
			CrossrefJSONSaveFile = checkFileToSave(CrossrefJSONSaveComboBoxFileChooser.getFile(CrossrefJSONSaveFileString), "json");
		
		if (CrossrefJSONSaveFile != null) {
			getWizard().setBusyDescription("Saving Crossref data in JSON file...");
			
			CrossrefJSONFileWriter crossrefJSONFileWriter = new CrossrefJSONFileWriter();
			crossrefJSONFileWriter.saveCrossrefJSONFile(CrossrefJSONSaveFile, CrossrefJSONData);
		}
		
		// update drop down lists
		CrossrefDOIComboBoxFileChooser.saveText(DOIFileString);

		// A save file name enters the history only when a file was actually chosen for saving.
		if (CrossrefJSONSaveFile != null)
			CrossrefJSONSaveComboBoxFileChooser.saveText(CrossrefJSONSaveFileString);
	}

	/**
	 * Works out the file to write. It appends the extension when the name lacks that exact
	 * extension, so "results" and "results.txt" become "results.json" and "results.txt.json". If
	 * the file exists, it asks on the event dispatch thread whether to replace it.
	 */
	private File checkFileToSave(File file, String filterExtension) {
		// check extension
		String fileExtension = AdvancedFileFilter.getExtension(file);
		
		if (fileExtension == null || !fileExtension.equals(filterExtension))
			file = new File(file.getPath() + "." + filterExtension);

		// check if file exists
		boolean replaceFile = true;
		
		if (file.exists()) {
			final String fileName = FileParser.formatFileNameForErrorMessage(file.getName());

			// A FutureTask is used so the dialog's return value can be carried back from the event
			// dispatch thread to this thread.
			FutureTask<Integer> dialogTask = new FutureTask<Integer>(new Callable<Integer>() {
				@Override
				public Integer call() {
					return JOptionPane.showOptionDialog(
							CreateMapWizardPanel2c.this, 
							"The file '" + fileName + "' already exists. Do you want to replace it?", 
							"Replace File",
							JOptionPane.YES_NO_OPTION, 
							JOptionPane.QUESTION_MESSAGE, 
							null, 
							null, 
							null);
				}
			});
			
			// NO_OPTION is the default, so a dialog that fails, is interrupted or is closed
			// without a Yes answer leaves the file unreplaced.
			int option = JOptionPane.NO_OPTION;
			
			try {
				SwingUtilities.invokeAndWait(dialogTask);
				option = dialogTask.get();
			} 
			catch (InvocationTargetException | InterruptedException | ExecutionException e) {
				// do nothing
			} 

			replaceFile = (option == JOptionPane.YES_OPTION);
		}
		
		// The result is null only when the file exists and replacement was not confirmed. A name
		// that does not exist yet is returned as is.
		if (file.exists() && (!file.exists() || !replaceFile))
			file = null;
		
		return file;
	}
}
