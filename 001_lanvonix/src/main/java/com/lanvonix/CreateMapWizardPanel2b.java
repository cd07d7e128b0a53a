/*
 * Builds the wizard step where the user picks bibliographic input, reads it, and on Finish turns
 * it into a map preprocessor with default settings. Each input format has its own tab with file
 * choosers. exitPanelNext reads the selected tab's files through readBibliographicFiles; for the
 * Crossref API tab it reads DOI files, downloads the records in batched filter requests and can
 * save them as JSON. Loaded results are cached in the data field and reused while the source and
 * file list stay the same. exitPanelFinish runs exitPanelNext, chooses an analysis from the fields
 * the reader found, trims the items and hands the data to the wizard. Dialogs are raised with
 * SwingUtilities.invokeAndWait, which throws on the event dispatch thread, so the exit methods are
 * expected to run off it.
 */
package com.lanvonix;

import com.lanvonix.mappreprocessor.Thesaurus;
import com.lanvonix.mappreprocessor.bibmap.BibCoupDocumentsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.BibliographicFileReader;
import com.lanvonix.mappreprocessor.bibmap.BibliographicMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CitDocumentsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CoAuthorshipAuthorsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CoAuthorshipOrganizationsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CoOccurrenceKeywordsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CrossrefFileDownloader;
import com.lanvonix.mappreprocessor.bibmap.CrossrefFileParser;
import com.lanvonix.mappreprocessor.bibmap.CrossrefFileReader;
import com.lanvonix.mappreprocessor.bibmap.CrossrefJSONFileWriter;
import com.lanvonix.mappreprocessor.bibmap.DOIFileReader;
import com.lanvonix.mappreprocessor.bibmap.Documents;
import com.lanvonix.mappreprocessor.bibmap.PubMedFileReader;
import com.lanvonix.mappreprocessor.bibmap.RISFileReader;
import com.lanvonix.mappreprocessor.bibmap.ScopusFileReader;
import com.lanvonix.mappreprocessor.bibmap.WOSFileReader;
import com.lanvonix.ui.ComboBoxFileChooser;
import com.lanvonix.ui.ComboBoxFileChooserException;
import com.lanvonix.ui.HelpLabel;
import com.lanvonix.wizard.WizardPanel;
import com.lanvonix.wizard.WizardPanelInputException;

import java.awt.BorderLayout;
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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

public class CreateMapWizardPanel2b extends WizardPanel
{
	/**
	 * Passed to the WizardPanel constructor as this step's identifier, in the same form as the
	 * "3b" returned by getNextPanelIdentifier.
	 */
	public static final String IDENTIFIER = "2b";
	
	/**
	 * Format codes double as tab indices, because the constructor adds the tabs in this order, and
	 * as the data-source value stored in the wizard data; exitPanelNext compares getSelectedIndex
	 * against them directly.
	 */
	public static final int WOS_FILE_FORMAT = 0;
	public static final int SCOPUS_FILE_FORMAT = 1;
	public static final int PUBMED_FILE_FORMAT = 2;
	public static final int RIS_FILE_FORMAT = 3;
	public static final int CROSSREF_JSON_FILE_FORMAT = 4;
	public static final int CROSSREF_DOI_FILE_FORMAT = 5;
	
	/**
	 * Indexed by the format codes above, so the titles and mnemonics must stay aligned with them.
	 */
	public final String[] FILE_FORMAT_TITLE = {"Web of Science", "Scopus", "PubMed", "RIS", "Crossref JSON", "Crossref API"};
	public final char[] FILE_FORMAT_MNEMONIC = {'W', 'S', 'P', 'R', 'J', 'A'};

	private JTabbedPane fileTabbedPane;
	private ComboBoxFileChooser WOSComboBoxFileChooser;
	private ComboBoxFileChooser ScopusComboBoxFileChooser;
	private ComboBoxFileChooser PubMedComboBoxFileChooser;
	private ComboBoxFileChooser RISComboBoxFileChooser;
	private ComboBoxFileChooser CrossrefJSONOpenComboBoxFileChooser;
	private ComboBoxFileChooser CrossrefDOIComboBoxFileChooser;
	/**
	 * Optional save target on the Crossref API tab; it is the only chooser here created with false
	 * instead of true.
	 */
	private ComboBoxFileChooser CrossrefJSONSaveComboBoxFileChooser;
	/**
	 * Handed to every file reader, the DOI reader and each Thesaurus built in exitPanelFinish.
	 */
	private FileSettings fileSettings;
	/**
	 * Last successfully loaded data, reused when the same source and files are submitted again;
	 * null until the first load, and read by exitPanelFinish and getData.
	 */
	private CreateMapWizardDataBibliographicMap data;

	/**
	 * JSON from the most recent Crossref download, kept so a later pass that reuses cached data
	 * can still write it to the save file.
	 */
	private JSONObject CrossrefJSONData;

	public CreateMapWizardPanel2b(DirectorySettings directorySettings, FileSettings fileSettings)
	{
		super(IDENTIFIER, "Select file");
		
		// Lets the wizard finish from this step, which takes the exitPanelFinish path instead of
		// moving to the next panel.
		setFinishable(true);	
		this.fileSettings = fileSettings;
		
		HelpLabel WOSFileLabel = new HelpLabel("Web of Science files:", "Select one or more Web of Science files (in plain text or tab-delimited format). To select multiple files, enclose each file name within double quotes and separate consecutive names using a space. Alternatively, press the Browse button and use the Control key to select multiple files.", true);
		WOSComboBoxFileChooser = new ComboBoxFileChooser("Select Web of Science Files", true, directorySettings);
		WOSComboBoxFileChooser.setFileFilter("txt", "Text files");
		
		JLabel WOSUseLabel = new JLabel("<html><i>The use of Web of Science data requires a subscription to Web of Science and compliance with the Web of Science terms of use.</i></html>");
		  
		HelpLabel ScopusFileLabel = new HelpLabel("Scopus files:", "Select one or more Scopus files (in comma-separated format). To select multiple files, enclose each file name within double quotes and separate consecutive names using a space. Alternatively, press the Browse button and use the Control key to select multiple files.", true);
		ScopusComboBoxFileChooser = new ComboBoxFileChooser("Select Scopus Files", true, directorySettings);
		ScopusComboBoxFileChooser.setFileFilter("csv", "Comma-separated values files");

		HelpLabel PubMedFileLabel = new HelpLabel("PubMed files:", "Select one or more PubMed files (in MEDLINE format). To select multiple files, enclose each file name within double quotes and separate consecutive names using a space. Alternatively, press the Browse button and use the Control key to select multiple files.", true);
		PubMedComboBoxFileChooser = new ComboBoxFileChooser("Select PubMed Files", true, directorySettings);
		PubMedComboBoxFileChooser.setFileFilter("txt", "Text files");
		
		HelpLabel RISFileLabel = new HelpLabel("RIS files:", "Select one or more RIS files. To select multiple files, enclose each file name within double quotes and separate consecutive names using a space. Alternatively, press the Browse button and use the Control key to select multiple files.", true);
		RISComboBoxFileChooser = new ComboBoxFileChooser("Select RIS Files", true, directorySettings);
		RISComboBoxFileChooser.setFileFilter("ris", "RIS files");
 
		HelpLabel CrossrefJSONFileLabel = new HelpLabel("Crossref JSON files:", "Select one or more Crossref JSON files. To select multiple files, enclose each file name within double quotes and separate consecutive names using a space. Alternatively, press the Browse button and use the Control key to select multiple files.", true);
		CrossrefJSONOpenComboBoxFileChooser = new ComboBoxFileChooser("Select Crossref JSON Files", true, directorySettings);
		CrossrefJSONOpenComboBoxFileChooser.setFileFilter("json", "JSON files");
		  
		HelpLabel CrossrefDOIFileLabel = new HelpLabel("DOI files (required):", "Select one or more DOI files. A DOI file is a text file that contains on each line a Digital Object Identifier (DOI). To select multiple DOI files, enclose each file name within double quotes and separate consecutive names using a space. Alternatively, press the Browse button and use the Control key to select multiple files.", true);
		CrossrefDOIComboBoxFileChooser = new ComboBoxFileChooser("Select DOI Files", true, directorySettings);
		CrossrefDOIComboBoxFileChooser.setFileFilter("txt", "Text files");

		JLabel CrossrefJSONSaveFileLabel = new JLabel("Crossref JSON file (optional):");
		CrossrefJSONSaveComboBoxFileChooser = new ComboBoxFileChooser("Select Crossref JSON File", false, directorySettings);
		CrossrefJSONSaveComboBoxFileChooser.setFileFilter("json", "JSON files");

		JLabel CrossrefAPIUseLabel = new JLabel("<html>For each DOI specified in the DOI files, data will be downloaded through the Crossref API. An internet connection is required to access the Crossref API.<br><br>Selecting a JSON file is optional. If a JSON file is selected, data downloaded through the Crossref API will be saved in the JSON file.</html>");

		JPanel WOSPanel = new JPanel();
		WOSPanel.setLayout(new BoxLayout(WOSPanel, BoxLayout.Y_AXIS));
		WOSPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		WOSPanel.add(WOSFileLabel);
		WOSPanel.add(Box.createVerticalStrut(3));
		WOSPanel.add(WOSComboBoxFileChooser);
		WOSPanel.add(Box.createVerticalStrut(12));
		WOSPanel.add(WOSUseLabel);
		// Under BoxLayout the trailing BorderLayout panel has no size limit, so it absorbs the
		// spare height and keeps the controls at the top; every tab panel ends this way.
		WOSPanel.add(new JPanel(new BorderLayout()));
				
		JPanel ScopusPanel = new JPanel();
		ScopusPanel.setLayout(new BoxLayout(ScopusPanel, BoxLayout.Y_AXIS));
		ScopusPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		ScopusPanel.add(ScopusFileLabel);
		ScopusPanel.add(Box.createVerticalStrut(3));
		ScopusPanel.add(ScopusComboBoxFileChooser);
		ScopusPanel.add(new JPanel(new BorderLayout()));
		
		JPanel PubMedPanel = new JPanel();
		PubMedPanel.setLayout(new BoxLayout(PubMedPanel, BoxLayout.Y_AXIS));
		PubMedPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		PubMedPanel.add(PubMedFileLabel);
		PubMedPanel.add(Box.createVerticalStrut(3));
		PubMedPanel.add(PubMedComboBoxFileChooser);
		PubMedPanel.add(new JPanel(new BorderLayout()));
		
		JPanel RISPanel = new JPanel();
		RISPanel.setLayout(new BoxLayout(RISPanel, BoxLayout.Y_AXIS));
		RISPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		RISPanel.add(RISFileLabel);
		RISPanel.add(Box.createVerticalStrut(3));
		RISPanel.add(RISComboBoxFileChooser);
		RISPanel.add(new JPanel(new BorderLayout()));

		JPanel CrossrefJSONPanel = new JPanel();
		CrossrefJSONPanel.setLayout(new BoxLayout(CrossrefJSONPanel, BoxLayout.Y_AXIS));
		CrossrefJSONPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		CrossrefJSONPanel.setVisible(false);
		CrossrefJSONPanel.add(CrossrefJSONFileLabel);
		CrossrefJSONPanel.add(Box.createVerticalStrut(3));
		CrossrefJSONPanel.add(CrossrefJSONOpenComboBoxFileChooser);
		CrossrefJSONPanel.add(new JPanel(new BorderLayout()));
		
		JPanel CrossrefDOIPanel = new JPanel();
		CrossrefDOIPanel.setLayout(new BoxLayout(CrossrefDOIPanel, BoxLayout.Y_AXIS));
		CrossrefDOIPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		CrossrefDOIPanel.add(CrossrefDOIFileLabel);
		CrossrefDOIPanel.add(Box.createVerticalStrut(3));
		CrossrefDOIPanel.add(CrossrefDOIComboBoxFileChooser);
		CrossrefDOIPanel.add(Box.createVerticalStrut(6));
		CrossrefDOIPanel.add(CrossrefJSONSaveFileLabel);
		CrossrefDOIPanel.add(Box.createVerticalStrut(3));
		CrossrefDOIPanel.add(CrossrefJSONSaveComboBoxFileChooser);
		CrossrefDOIPanel.add(Box.createVerticalStrut(12));
		CrossrefDOIPanel.add(CrossrefAPIUseLabel);
		CrossrefDOIPanel.add(new JPanel(new BorderLayout()));
		
		// Tabs are added in format-code order so that each tab's index equals its format constant.
		fileTabbedPane = new JTabbedPane();
		fileTabbedPane.add(FILE_FORMAT_TITLE[WOS_FILE_FORMAT], WOSPanel);
		fileTabbedPane.add(FILE_FORMAT_TITLE[SCOPUS_FILE_FORMAT], ScopusPanel);
		fileTabbedPane.add(FILE_FORMAT_TITLE[PUBMED_FILE_FORMAT], PubMedPanel);
		fileTabbedPane.add(FILE_FORMAT_TITLE[RIS_FILE_FORMAT], RISPanel);
		fileTabbedPane.add(FILE_FORMAT_TITLE[CROSSREF_JSON_FILE_FORMAT], CrossrefJSONPanel);
		fileTabbedPane.add(FILE_FORMAT_TITLE[CROSSREF_DOI_FILE_FORMAT], CrossrefDOIPanel);

		fileTabbedPane.setMnemonicAt(WOS_FILE_FORMAT, FILE_FORMAT_MNEMONIC[WOS_FILE_FORMAT]);
		fileTabbedPane.setMnemonicAt(SCOPUS_FILE_FORMAT, FILE_FORMAT_MNEMONIC[SCOPUS_FILE_FORMAT]);
		fileTabbedPane.setMnemonicAt(PUBMED_FILE_FORMAT, FILE_FORMAT_MNEMONIC[PUBMED_FILE_FORMAT]);
		fileTabbedPane.setMnemonicAt(RIS_FILE_FORMAT, FILE_FORMAT_MNEMONIC[RIS_FILE_FORMAT]);
		fileTabbedPane.setMnemonicAt(CROSSREF_JSON_FILE_FORMAT, FILE_FORMAT_MNEMONIC[CROSSREF_JSON_FILE_FORMAT]);
		fileTabbedPane.setMnemonicAt(CROSSREF_DOI_FILE_FORMAT, FILE_FORMAT_MNEMONIC[CROSSREF_DOI_FILE_FORMAT]);
		
		setLayout(new BorderLayout());
		add(fileTabbedPane, BorderLayout.CENTER);
	}
	
	@Override
	public Object getNextPanelIdentifier()
	{
		return "3b";
	}

	@Override
	public void enterPanelNext()
	{
	}
	
	@Override
	public void exitPanelNext() throws Throwable
	{
		// A fresh data object on each pass; the read methods store it in the data field only when
		// files are actually read, so on a cache hit it is discarded.
		CreateMapWizardDataBibliographicMap data = new CreateMapWizardDataBibliographicMap();
		// The file-based tabs share readBibliographicFiles and differ only in chooser, reader and
		// the message shown when none of the expected fields is present.
		if (fileTabbedPane.getSelectedIndex() == WOS_FILE_FORMAT)
			readBibliographicFiles(data, WOS_FILE_FORMAT, WOSComboBoxFileChooser, new WOSFileReader(fileSettings, false, false), "Cannot find author (AU), address (C1), cited reference (CR), author keyword (DE), or KeyWord Plus (ID) field.");
		else if (fileTabbedPane.getSelectedIndex() == SCOPUS_FILE_FORMAT)
			readBibliographicFiles(data, SCOPUS_FILE_FORMAT, ScopusComboBoxFileChooser, new ScopusFileReader(fileSettings, false, false), "Cannot find AUTHOR KEYWORDS, AUTHORS, AFFILIATIONS, INDEX KEYWORDS, or REFERENCES field.");
		else if (fileTabbedPane.getSelectedIndex() == PUBMED_FILE_FORMAT)
			readBibliographicFiles(data, PUBMED_FILE_FORMAT, PubMedComboBoxFileChooser, new PubMedFileReader(fileSettings, false, false), "Cannot find author (AU), affiliation (AD), MeSH term (MH), or other term (OT) field.");
		else if (fileTabbedPane.getSelectedIndex() == RIS_FILE_FORMAT)
			readBibliographicFiles(data, RIS_FILE_FORMAT, RISComboBoxFileChooser, new RISFileReader(fileSettings, false, false), "Cannot find author (AU/A1) or keyword (KW) field.");
		else if (fileTabbedPane.getSelectedIndex() == CROSSREF_JSON_FILE_FORMAT)
			readBibliographicFiles(data, CROSSREF_JSON_FILE_FORMAT, CrossrefJSONOpenComboBoxFileChooser, new CrossrefFileReader(fileSettings, false, false), "Cannot find author or reference field.");
		else if (fileTabbedPane.getSelectedIndex() == CROSSREF_DOI_FILE_FORMAT)
			readDOIFiles(data);
	}
			
	@Override
	public void exitPanelFinish() throws Throwable
	{
		// Loads the input first, so data below is the field set by this pass or, on a cache hit,
		// by an earlier one.
		exitPanelNext();
		
		BibliographicMapPreprocessor bibMapPreprocessor;
		// The analysis follows the first condition that holds: authors, then affiliations, then
		// both keyword kinds, then author keywords, then database keywords, else bibliographic
		// coupling of documents; each branch records its analysis type code.
		if (data.getBibFileReader().hasAuthorsField())
		{
			data.setAnalysisType(0);
			Documents documents;
			// Applies to Crossref JSON files and also to DOI-file input, which is recorded with
			// the same source code; with the initials option on, author names are shortened before
			// co-authorship counting.
			if ((data.getDataSource() == CROSSREF_JSON_FILE_FORMAT) && data.getReduceFirstNamesToInitials())
			{
				// Names are rewritten on the object returned by clone(), not on the collection
				// returned by the reader itself.
				documents = data.getBibFileReader().getDocuments().clone();
				for (int i = 0; i < documents.getNDocuments(); i++)
				{
					ArrayList<String> authors = documents.getDocument(i).authors;
					for (int j = 0; j < authors.size(); j++)
						authors.set(j, CrossrefFileParser.reduceFirstNamesToInitials(authors.get(j)));
				}
			}
			else
				documents = data.getBibFileReader().getDocuments();
			bibMapPreprocessor = new CoAuthorshipAuthorsMapPreprocessor(documents, data.getFractionalCounting(), new Thesaurus(fileSettings), CreateMapWizardDataBibliographicMap.ANONYMOUS_AUTHOR_STRINGS);
		}
		else if (data.getBibFileReader().hasAffiliationsField())
		{
			data.setAnalysisType(1);
			bibMapPreprocessor = new CoAuthorshipOrganizationsMapPreprocessor(data.getBibFileReader().getDocuments(), data.getFractionalCounting(), new Thesaurus(fileSettings));
		}
		else if (data.getBibFileReader().hasAuthorKeywordsField() && (data.getBibFileReader().hasDatabaseKeywordsField()))
		{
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
		// The analysis must run before the item counts and occurrence arrays below are read.
		bibMapPreprocessor.performAnalysis();

		// Fewer than three items stops the step; the occurrence filter below also reads the
		// third-highest count and needs at least three entries.
		if (bibMapPreprocessor.getNItems() < 3)
		{
			String itemType = data.getItemTypeLabel(true).toLowerCase();
			throw new WizardPanelInputException("Insufficient number of " + itemType + ". There must be at least three " + itemType + ".");
		}
		
		// remove most but leave a few items with occurrences less than 5
		if ((data.getAnalysisType() != 6) && (data.getAnalysisType() != 11))
		{
			int minTotalNOccurrences = 5;
			data.setMinTotalNOccurrences(minTotalNOccurrences);
			int[] sortedTotalNOccurrences = bibMapPreprocessor.getNOccurrences();
			Arrays.sort(sortedTotalNOccurrences);
			// Example: sorted counts {1, 2, 2, 3, 7} give a third-highest of 3, so the threshold
			// is min(5, 3) = 3; counts {4, 6, 9, 12} give min(5, 6) = 5. Capping the threshold at
			// the third-highest count keeps at least three items reaching it.
			bibMapPreprocessor.removeItemsBasedOnNOccurrences(Math.min(minTotalNOccurrences, sortedTotalNOccurrences[sortedTotalNOccurrences.length - 3]));
		}

		// The argument to the removal below is the number of items to drop: 820 items give nItems
		// 500 and 320 removals, while 300 items give 300 and none.
		int nItems = Math.min(500, bibMapPreprocessor.getNItems());
		data.setNItems(nItems);
		bibMapPreprocessor.removeItemsBasedOnTotalLinkStrength(bibMapPreprocessor.getNItems() - nItems);

		// The document-based analyses refresh their labels after trimming; type 11 is the
		// bibliographic coupling branch chosen above.
		if (data.getAnalysisType() == 6)
			((CitDocumentsMapPreprocessor)bibMapPreprocessor).updateLabels();
		else if (data.getAnalysisType() == 11)
			((BibCoupDocumentsMapPreprocessor)bibMapPreprocessor).updateLabels();
		
		// The preprocessor is stored on data, and the whole object becomes the wizard's result.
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
	 * Returns the last loaded data, or null if no load has succeeded yet.
	 */
	public CreateMapWizardDataBibliographicMap getData()
	{
		return data;
	}
	
	/**
	 * Validates the chooser text and files, reads them with the given reader unless the same files
	 * for the same source are already loaded, and then remembers the text in the chooser. Bad
	 * input raises WizardPanelInputException, and an empty read raises IOException.
	 */
	private void readBibliographicFiles(CreateMapWizardDataBibliographicMap data, int dataSource, ComboBoxFileChooser comboBoxFileChooser, BibliographicFileReader bibFileReader, String dataSourceFieldException) throws IOException, WizardPanelInputException
	{
		// Set before anything else because the cache test below compares this value.
		data.setDataSource(dataSource);
    
		String bibFileString = comboBoxFileChooser.getText();
		
		if (bibFileString.isEmpty())
			throw new WizardPanelInputException("Enter the name of a " + data.getDataSourceFileLabel() + " file.");

		Vector<File> bibFiles = null;
		try
		{
			// Parse errors from the chooser text are rethrown as input errors so the wizard
			// reports them to the user.
			bibFiles = comboBoxFileChooser.getFiles(bibFileString);
		}
		catch (ComboBoxFileChooserException e)
		{
			throw new WizardPanelInputException(e.getMessage());
		}
		for (int i = 0; i < bibFiles.size(); i++)
		{
			File bibFile = bibFiles.get(i);
			// Every file is checked before any is read, so a missing file stops the step before
			// any reading starts.
			if (!bibFile.isFile())
				throw new WizardPanelInputException(data.getDataSourceFileLabel() + " file '" + FileParser.formatFileNameForErrorMessage(bibFile.getName()) + "' cannot be found.");
		}

		// Cache test: reading is skipped when the data field already holds a reader for the same
		// source and the same files.
		if (!((this.data != null) && (this.data.getBibFileReader() != null) && (this.data.getDataSource() == data.getDataSource()) && this.data.sameBibFiles(bibFiles)))
		{
			// Several files get a determinate progress bar; a single file only gets a description.
			if (bibFiles.size() != 1)
			{
				getWizard().setBusyDeterminate(true);
				getWizard().setBusyProgressBar(0);
				getWizard().setBusyDescription("Reading " + data.getDataSourceFileLabel() + " files...");
				for (int i = 0; i < bibFiles.size(); i++)
				{
					bibFileReader.openFile(bibFiles.get(i));
					// Progress after each file: with 3 files the bar shows 33, 66 and 100.
					getWizard().setBusyProgressBar((int)(100 * (((double)i + 1) / (double)bibFiles.size())));
				}
			}
			else
			{
				getWizard().setBusyDescription("Reading " + data.getDataSourceFileLabel() + " file...");
				bibFileReader.openFile(bibFiles.get(0));
			}
			// The same reader opened every file, so this count is taken once after all of them.
			int nDocuments = bibFileReader.getDocuments().getNDocuments();
			if (nDocuments == 0)
				throw new IOException("Error while reading " + data.getDataSourceFileLabel() + " file" + ((bibFiles.size() > 1) ? "s: Files are" : ": File is") + " empty.");
			// At least one usable field must be present; which one is present decides the analysis
			// in exitPanelFinish.
			if (!(bibFileReader.hasReferencesField() || bibFileReader.hasAuthorsField() || bibFileReader.hasAffiliationsField() || bibFileReader.hasAuthorKeywordsField() || bibFileReader.hasDatabaseKeywordsField()))
				throw new WizardPanelInputException("Error while reading " + data.getDataSourceFileLabel() + " file" + ((bibFiles.size() > 1) ? "s" : "") + ": " + dataSourceFieldException);

			// Crossref records may lack reference lists, so the user is told how many have them;
			// for example 40 of 50 gives the "available for 40 of the 50 documents" notice.
			if (dataSource == CROSSREF_JSON_FILE_FORMAT)
			{
				int nDocumentsWithReferences = ((CrossrefFileReader)bibFileReader).getNDocumentsWithReferences();
				if (nDocumentsWithReferences < nDocuments)
				{
					final String CrossrefMessage;
					if (nDocumentsWithReferences == 0)
						CrossrefMessage = "Data on cited references is not available.";
					else
						CrossrefMessage = "Data on cited references is available for " + nDocumentsWithReferences + " of the " + nDocuments + " documents.";
					try
					{
						// invokeAndWait shows the notice on the event thread and blocks this
						// thread until it is dismissed; dialog failures are ignored and the load
						// still completes.
						SwingUtilities.invokeAndWait(new Runnable()
						{
							public void run()
							{
								JOptionPane.showMessageDialog(CreateMapWizardPanel2b.this, CrossrefMessage, "Crossref JSON files", JOptionPane.PLAIN_MESSAGE);
							}
						});
					}
					catch (InvocationTargetException | InterruptedException e)
					{
					}
				}
			}
			
			// The data field is replaced only after every check has passed, so a failed read
			// leaves the previous cache in place.
			data.setBibFiles(bibFiles);
			data.setBibFileReader(bibFileReader);
			this.data = data;
		}
		
		// Reached on fresh reads and cache hits alike, but not when a check throws.
		comboBoxFileChooser.saveText(bibFileString);
	}
	
	/**
	 * Reads DOIs from the chosen files, downloads their Crossref records in batches, parses them
	 * with a Crossref reader and can save the downloaded JSON; the result is cached the same way
	 * as file input.
	 */
	private void readDOIFiles(CreateMapWizardDataBibliographicMap data) throws IOException, WizardPanelInputException
	{
		// DOI input is recorded as the Crossref JSON source, so exitPanelFinish treats it like
		// Crossref JSON files.
		data.setDataSource(CROSSREF_JSON_FILE_FORMAT);
    
		String DOIFileString = CrossrefDOIComboBoxFileChooser.getText();
		if (DOIFileString.isEmpty())
			throw new WizardPanelInputException("Enter the name of a DOI file.");
    
		Vector<File> DOIFiles = null;
		try
		{
			DOIFiles = CrossrefDOIComboBoxFileChooser.getFiles(DOIFileString);
		}
		catch (ComboBoxFileChooserException e)
		{
			throw new WizardPanelInputException(e.getMessage());
		}
		for (int i = 0; i < DOIFiles.size(); i++)
		{
			File DOIFile = DOIFiles.get(i);
			if (!DOIFile.isFile())
				throw new WizardPanelInputException("DOI file '" + FileParser.formatFileNameForErrorMessage(DOIFile.getName()) + "' cannot be found.");
		}
		
		// A cache hit skips both reading and downloading; the save step below then writes the JSON
		// kept from the earlier download.
		if (!((this.data != null) && (this.data.getBibFileReader() != null) && (this.data.getDataSource() == data.getDataSource()) && this.data.sameBibFiles(DOIFiles)))
		{
			getWizard().setBusyDescription("Reading DOI file" + ((DOIFiles.size() > 1) ? "s" : "") + "...");

			DOIFileReader doiFileReader = new DOIFileReader(fileSettings);
			for (int i = 0; i < DOIFiles.size(); i++)
				doiFileReader.openFile(DOIFiles.get(i));
			ArrayList<String> DOIs = doiFileReader.getDOIs();
		
			getWizard().setBusyDeterminate(true);
			getWizard().setBusyProgressBar(0);
			getWizard().setBusyDescription("Downloading Crossref data...");
			
			CrossrefFileDownloader CrossrefDownloader = new CrossrefFileDownloader();
			// The length test runs before each append, so every batch includes at least one DOI
			// and can pass 3000 characters by the length of its last DOI.
			int doiIndex = 0;
			int nDOIs = DOIs.size();
			while (doiIndex < nDOIs)
			{
				// group DOIs into one request until the encoded filter reaches 3000 characters
				String filterNameValue = "doi:" + doiFileReader.getDOIs().get(doiIndex++);
				while ((doiIndex < nDOIs) && (URLEncoder.encode(filterNameValue, "UTF-8").length() < 3000))
					filterNameValue += ",doi:" + doiFileReader.getDOIs().get(doiIndex++);
				CrossrefDownloader.downloadFilter(filterNameValue);
				// Progress is the share of DOIs sent so far, for example 120 of 400 gives 30.
				getWizard().setBusyProgressBar((int)(100 * ((double)doiIndex / (double)nDOIs)));
			}
			// An empty download is an error; if the DOI files gave no DOIs, the loop above sends
			// no request.
			if (CrossrefDownloader.getNItemObjects() == 0)
				throw new IOException("Error while downloading Crossref data: No data available.");
			
			getWizard().setBusyDescription("Processing Crossref data...");

			// Kept in a field so that a later pass with a cache hit can still save it.
			CrossrefJSONData = CrossrefDownloader.getJSONData();
			CrossrefFileReader crossrefFileReader = new CrossrefFileReader(fileSettings, false, false);
			crossrefFileReader.openJSONData(CrossrefJSONData);
			
			int nDocuments = crossrefFileReader.getDocuments().getNDocuments();
			if (nDocuments == 0)
				throw new IOException("Error while processing Crossref data: No data available.");
			if (!(crossrefFileReader.hasReferencesField() || crossrefFileReader.hasAuthorsField() || crossrefFileReader.hasAffiliationsField() || crossrefFileReader.hasAuthorKeywordsField() || crossrefFileReader.hasDatabaseKeywordsField()))
				throw new WizardPanelInputException("Error while processing Crossref data: Cannot find author or reference field.");

			int nDocumentsWithReferences = crossrefFileReader.getNDocumentsWithReferences();
			String CrossrefMessage;
			// A document count below nDOIs means some DOIs returned no record, as in 95 of the 100
			// DOIs; the references note is added only when some documents lack references, in
			// singular form for exactly one.
			if (nDOIs == nDocuments)
				CrossrefMessage = "Data has been downloaded from Crossref for all " + nDOIs + " DOIs.";
			else
				CrossrefMessage = "Data has been downloaded from Crossref for " + nDocuments + " of the " + nDOIs + " DOIs.";
			if (nDocumentsWithReferences == 0)
				CrossrefMessage += " Data on cited references is not available.";
			else if (nDocumentsWithReferences < nDocuments)
				CrossrefMessage += " Data on cited references is available for " + nDocumentsWithReferences + " DOI" + ((nDocumentsWithReferences > 1) ? "s" : "") + ".";
			// A final copy is needed because the anonymous Runnable can capture only effectively
			// final locals.
			final String crossrefDialogMessage = CrossrefMessage;
			try
			{
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						JOptionPane.showMessageDialog(CreateMapWizardPanel2b.this, crossrefDialogMessage, "Crossref API", JOptionPane.PLAIN_MESSAGE);
					}
				});
			}
			catch (InvocationTargetException | InterruptedException e)
			{
			}
			
			data.setBibFiles(DOIFiles);
			data.setBibFileReader(crossrefFileReader);
			this.data = data;
		}
	
		// Saving happens after the cache branch, so it runs on every pass that names a save file,
		// even when nothing was downloaded this time.
		String CrossrefJSONSaveFileString = CrossrefJSONSaveComboBoxFileChooser.getText();
		File CrossrefJSONSaveFile = null;
		// checkFileToSave may append the extension and returns null when the user declines to
		// replace an existing file, which skips saving.
		if (!CrossrefJSONSaveFileString.isEmpty())
			CrossrefJSONSaveFile = checkFileToSave(CrossrefJSONSaveComboBoxFileChooser.getFile(CrossrefJSONSaveFileString), "json");
    
		if (CrossrefJSONSaveFile != null)
		{
			getWizard().setBusyDescription("Saving Crossref data in JSON file...");
			CrossrefJSONFileWriter crossrefJSONFileWriter = new CrossrefJSONFileWriter();
			crossrefJSONFileWriter.saveCrossrefJSONFile(CrossrefJSONSaveFile, CrossrefJSONData);
		}

		// The DOI text is remembered only after loading and any saving have succeeded; the save
		// name only when a file was written.
		CrossrefDOIComboBoxFileChooser.saveText(DOIFileString);
		if (CrossrefJSONSaveFile != null)
			CrossrefJSONSaveComboBoxFileChooser.saveText(CrossrefJSONSaveFileString);
	}
	
	/**
	 * Returns the file to write, with the filter extension appended when the extension is missing
	 * or different, or null when the file exists and replacement is not confirmed.
	 */
	private File checkFileToSave(File file, final String filterExtension)
	{
		// A different extension is kept and the filter extension added after it, for example
		// refs.txt becomes refs.txt.json.
		String fileExtension = AdvancedFileFilter.getExtension(file);
		if ((fileExtension == null) || !fileExtension.equals(filterExtension))
			file = new File(file.getPath() + "." + filterExtension);
		// Starts as YES so that a file which does not exist is accepted without asking.
		int option = JOptionPane.YES_OPTION;
		if (file.exists())
		{
			final String fileName = FileParser.formatFileNameForErrorMessage(file.getName());
			// The FutureTask carries the dialog's answer from the event thread back to the calling
			// thread.
			FutureTask<Integer> dialogTask = new FutureTask<>(new Callable<Integer>()
			{
				@Override
				public Integer call()
				{
					return JOptionPane.showOptionDialog(CreateMapWizardPanel2b.this, "The file '" + fileName + "' already exists. Do you want to replace it?", "Replace File", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
				}
			});
			// Reset to NO before asking, so an interrupted or failed dialog declines the
			// overwrite; closing the dialog also returns a value other than YES.
			option = JOptionPane.NO_OPTION;
			try
			{
				SwingUtilities.invokeAndWait(dialogTask);
				option = dialogTask.get();
			}
			catch (InvocationTargetException | InterruptedException | ExecutionException e)
			{
				// keep the file when the dialog fails
			}
		}
		// Existence is checked again here: the file is returned if it is absent or the user chose
		// YES, and null otherwise.
		return ((!file.exists() || ((file.exists()) && (option == JOptionPane.YES_OPTION)))) ? file : null;		
	}
}
