package com.lanvonix;

import com.lanvonix.mappreprocessor.bibmap.BibliographicFileReader;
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
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SpringLayout;

public class CreateMapWizardPanel2c extends WizardPanel{
	public static final String IDENTIFIER = "2c";
	
	/**
	 * These indices double as tab positions in fileTabbedPane, because the tabs are added in this
	 * order. They also match the data-source numbers 0 to 4 that exitPanelNext passes on.
	 */
	public static final int LANVONIX_FILE_FORMAT = 0;
	public static final int WOS_FILE_FORMAT = 1;
	public static final int SCOPUS_FILE_FORMAT = 2;
	public static final int PUBMED_FILE_FORMAT = 3;
	public static final int RIS_FILE_FORMAT = 4;
	
	/**
	 * Indexed by the format constants above; the constructor reads tab titles and keyboard
	 * mnemonics from these two arrays.
	 */
	public final String[] FILE_FORMAT_TITLE = {"LanvoNix", "Web of Science", "Scopus", "PubMed", "RIS"};
	public final char[] FILE_FORMAT_MNEMONIC = {'V', 'W', 'S', 'P', 'R'};
	
	/**
	 * Its selected index alone decides which branch exitPanelNext takes, so only the visible tab's
	 * inputs are read.
	 */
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
	
	/**
	 * Handed to every file reader that exitPanelNext creates.
	 */
	private FileSettings fileSettings;
	
	/**
	 * Result of the last successful read. exitPanelNext and readBibliographicFiles compare new
	 * input against it, and replace it only when something differs, so returning to this panel
	 * with unchanged inputs skips re-reading.
	 */
	private CreateMapWizardDataTermMap data;
	
	public CreateMapWizardPanel2c(DirectorySettings directorySettings, FileSettings fileSettings){
		super(CreateMapWizardPanel2c.IDENTIFIER, "Select file");
		
		// Allows the wizard to finish directly from this panel, which runs exitPanelFinish instead
		// of moving on to 3c or 4c.
		setFinishable(true);

		this.fileSettings = fileSettings;
		
		// Add input controls
		HelpLabel corpusFileLabel = new HelpLabel("LanvoNix corpus file (required):",
			"Select a LanvoNix corpus file. This is a text file that contains on each line the English-language "
			+ "text of a document.",
			true);

		// The corpus and scores choosers pass false here, while the four bibliographic choosers
		// pass true, in line with the help texts that allow several files only for the latter.
		corpusComboBoxFileChooser = new ComboBoxFileChooser("Select Corpus File", false, directorySettings);
		corpusComboBoxFileChooser.setFileFilter("txt", "Text files");

		HelpLabel scoresFileLabel = new HelpLabel("LanvoNix scores file (optional):",
			"Select a LanvoNix scores file. This is a text file that contains on each line the score of a document. The use of a LanvoNix scores file is optional. "
			+ "If a LanvoNix scores file is used, it must have the same number of lines as the LanvoNix corpus file.",
			true);

		scoresComboBoxFileChooser = new ComboBoxFileChooser("Select Scores File", false, directorySettings);
		scoresComboBoxFileChooser.setFileFilter("txt", "Text files");
		
		corpusIgnoreCopyrightStatementsCheckBox = new JCheckBox("Ignore copyright statements");
		corpusIgnoreCopyrightStatementsCheckBox.setOpaque(false);
		corpusIgnoreCopyrightStatementsCheckBox.setSelected(true);
		
		HelpLabel corpusIgnoreCopyrightStatementsLabel = new HelpLabel(
			"Abstracts of scientific publications often include a copyright statement. If this option is selected, copyright statements will be "
			+ "ignored. This means that no terms will be extracted from copyright statements.",
			true);

		HelpLabel WOSFileLabel = new HelpLabel("Web of Science files:",
			"Select one or more Web of Science files (in plain text or tab-delimited format). "
			+ "To select multiple files, enclose each file name within double quotes and separate consecutive names using a space. "
			+ "Alternatively, press the Browse button and use the Control key to select multiple files.",
			true);

		WOSComboBoxFileChooser = new ComboBoxFileChooser("Select Web of Science Files", true, directorySettings);
		WOSComboBoxFileChooser.setFileFilter("txt", "Text files");

		WOSIgnoreCopyrightStatementsCheckBox = new JCheckBox("Ignore copyright statements");
		WOSIgnoreCopyrightStatementsCheckBox.setOpaque(false);
		WOSIgnoreCopyrightStatementsCheckBox.setSelected(true);
		
		HelpLabel WOSIgnoreCopyrightStatementsLabel = new HelpLabel(
			"Abstracts of scientific publications often include a copyright statement. If this option is selected, copyright statements will be "
			+ "ignored. This means that no terms will be extracted from copyright statements.",
			true);

		JLabel WOSUseLabel = new JLabel("<html><i>The use of Web of Science data requires a subscription to " 
			+ "Web of Science and compliance with the Web of Science terms of use.</i></html>");
		
		HelpLabel ScopusFileLabel = new HelpLabel("Scopus files:",
				"Select one or more Scopus files (in comma-separated format). "
				+ "To select multiple files, enclose each file name within double quotes and separate consecutive names using a space. "
				+ "Alternatively, press the Browse button and use the Control key to select multiple files.",
				true);

		ScopusComboBoxFileChooser = new ComboBoxFileChooser("Select Scopus Files", true, directorySettings);
		ScopusComboBoxFileChooser.setFileFilter("csv", "Comma-separated values files");
		
		ScopusIgnoreCopyrightStatementsCheckBox = new JCheckBox("Ignore copyright statements");
		ScopusIgnoreCopyrightStatementsCheckBox.setOpaque(false);
		ScopusIgnoreCopyrightStatementsCheckBox.setSelected(true);
		
		HelpLabel ScopusIgnoreCopyrightStatementsLabel = new HelpLabel(
			"Abstracts of scientific publications often include a copyright statement. If this option is selected, copyright statements will be "
			+ "ignored. This means that no terms will be extracted from copyright statements.",
			true);

		HelpLabel PubMedFileLabel = new HelpLabel("PubMed files:",
			"Select one or more PubMed files (in MEDLINE format). "
			+ "To select multiple files, enclose each file name within double quotes and separate consecutive names using a space. "
			+ "Alternatively, press the Browse button and use the Control key to select multiple files.",
			true);

		PubMedComboBoxFileChooser = new ComboBoxFileChooser("Select PubMed Files", true, directorySettings);
		PubMedComboBoxFileChooser.setFileFilter("txt", "Text files");
		
		PubMedIgnoreCopyrightStatementsCheckBox = new JCheckBox("Ignore copyright statements");
		PubMedIgnoreCopyrightStatementsCheckBox.setOpaque(false);
		PubMedIgnoreCopyrightStatementsCheckBox.setSelected(true);
		
		HelpLabel PubMedIgnoreCopyrightStatementsLabel = new HelpLabel(
			"Abstracts of scientific publications often include a copyright statement. If this option is selected, copyright statements will be "
			+ "ignored. This means that no terms will be extracted from copyright statements.",
			true);
		
		HelpLabel RISFileLabel = new HelpLabel("RIS files:",
				"Select one or more RIS files. "
				+ "To select multiple files, enclose each file name within double quotes and separate consecutive names using a space. "
				+ "Alternatively, press the Browse button and use the Control key to select multiple files.",
				true);

		RISComboBoxFileChooser = new ComboBoxFileChooser("Select RIS Files", true, directorySettings);
		RISComboBoxFileChooser.setFileFilter("ris", "RIS files");
		
		RISIgnoreCopyrightStatementsCheckBox = new JCheckBox("Ignore copyright statements");
		RISIgnoreCopyrightStatementsCheckBox.setOpaque(false);
		RISIgnoreCopyrightStatementsCheckBox.setSelected(true);
		
		HelpLabel RISIgnoreCopyrightStatementsLabel = new HelpLabel(
			"Abstracts of scientific publications often include a copyright statement. If this option is selected, copyright statements will be "
			+ "ignored. This means that no terms will be extracted from copyright statements.",
			true);
	
		JPanel corpusIgnoreCopyrightStatementsPanel = new JPanel();
		corpusIgnoreCopyrightStatementsPanel.setLayout(new SpringLayout());
		corpusIgnoreCopyrightStatementsPanel.setOpaque(false);
		corpusIgnoreCopyrightStatementsPanel.setAlignmentX(LEFT_ALIGNMENT);
	
		corpusIgnoreCopyrightStatementsPanel.add(corpusIgnoreCopyrightStatementsCheckBox);
		corpusIgnoreCopyrightStatementsPanel.add(corpusIgnoreCopyrightStatementsLabel);
		corpusIgnoreCopyrightStatementsPanel.add(Box.createHorizontalGlue());
		// One row of three cells with no padding; the trailing glue takes the spare width, so the
		// check box and its help label stay at the left.
		SpringUtilities.makeCompactGrid(corpusIgnoreCopyrightStatementsPanel, 1, 3, 0, 0, 0, 0);
		
		JPanel WOSIgnoreCopyrightStatementsPanel = new JPanel();
		WOSIgnoreCopyrightStatementsPanel.setLayout(new SpringLayout());
		WOSIgnoreCopyrightStatementsPanel.setOpaque(false);
		WOSIgnoreCopyrightStatementsPanel.setAlignmentX(LEFT_ALIGNMENT);
	
		WOSIgnoreCopyrightStatementsPanel.add(WOSIgnoreCopyrightStatementsCheckBox);
		WOSIgnoreCopyrightStatementsPanel.add(WOSIgnoreCopyrightStatementsLabel);
		WOSIgnoreCopyrightStatementsPanel.add(Box.createHorizontalGlue());
		SpringUtilities.makeCompactGrid(WOSIgnoreCopyrightStatementsPanel, 1, 3, 0, 0, 0, 0);
		
		JPanel ScopusIgnoreCopyrightStatementsPanel = new JPanel();
		ScopusIgnoreCopyrightStatementsPanel.setLayout(new SpringLayout());
		ScopusIgnoreCopyrightStatementsPanel.setOpaque(false);
		ScopusIgnoreCopyrightStatementsPanel.setAlignmentX(LEFT_ALIGNMENT);
	
		ScopusIgnoreCopyrightStatementsPanel.add(ScopusIgnoreCopyrightStatementsCheckBox);
		ScopusIgnoreCopyrightStatementsPanel.add(ScopusIgnoreCopyrightStatementsLabel);
		ScopusIgnoreCopyrightStatementsPanel.add(Box.createHorizontalGlue());
		SpringUtilities.makeCompactGrid(ScopusIgnoreCopyrightStatementsPanel, 1, 3, 0, 0, 0, 0);
		
		JPanel PubMedIgnoreCopyrightStatementsPanel = new JPanel();
		PubMedIgnoreCopyrightStatementsPanel.setLayout(new SpringLayout());
		PubMedIgnoreCopyrightStatementsPanel.setOpaque(false);
		PubMedIgnoreCopyrightStatementsPanel.setAlignmentX(LEFT_ALIGNMENT);
	
		PubMedIgnoreCopyrightStatementsPanel.add(PubMedIgnoreCopyrightStatementsCheckBox);
		PubMedIgnoreCopyrightStatementsPanel.add(PubMedIgnoreCopyrightStatementsLabel);
		PubMedIgnoreCopyrightStatementsPanel.add(Box.createHorizontalGlue());
		SpringUtilities.makeCompactGrid(PubMedIgnoreCopyrightStatementsPanel, 1, 3, 0, 0, 0, 0);
		
		JPanel RISIgnoreCopyrightStatementsPanel = new JPanel();
		RISIgnoreCopyrightStatementsPanel.setLayout(new SpringLayout());
		RISIgnoreCopyrightStatementsPanel.setOpaque(false);
		RISIgnoreCopyrightStatementsPanel.setAlignmentX(LEFT_ALIGNMENT);
	
		RISIgnoreCopyrightStatementsPanel.add(RISIgnoreCopyrightStatementsCheckBox);
		RISIgnoreCopyrightStatementsPanel.add(RISIgnoreCopyrightStatementsLabel);
		RISIgnoreCopyrightStatementsPanel.add(Box.createHorizontalGlue());
		SpringUtilities.makeCompactGrid(RISIgnoreCopyrightStatementsPanel, 1, 3, 0, 0, 0, 0);
		
		// Pack everything in nice panels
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
		// An empty BorderLayout panel at the bottom of each vertical box absorbs the extra height,
		// keeping the controls at the top of the tab. The same applies on every tab.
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
		
		fileTabbedPane = new JTabbedPane();
		
		// The tabs must be added in constant order, since the constants are used both as tab
		// indices and in the mnemonic calls below.
		fileTabbedPane.add(FILE_FORMAT_TITLE[LANVONIX_FILE_FORMAT], corpusPanel);
		fileTabbedPane.add(FILE_FORMAT_TITLE[WOS_FILE_FORMAT], WOSPanel);
		fileTabbedPane.add(FILE_FORMAT_TITLE[SCOPUS_FILE_FORMAT], ScopusPanel);
		fileTabbedPane.add(FILE_FORMAT_TITLE[PUBMED_FILE_FORMAT], PubMedPanel);
		fileTabbedPane.add(FILE_FORMAT_TITLE[RIS_FILE_FORMAT], RISPanel);
		
		fileTabbedPane.setMnemonicAt(LANVONIX_FILE_FORMAT, FILE_FORMAT_MNEMONIC[LANVONIX_FILE_FORMAT]);
		fileTabbedPane.setMnemonicAt(WOS_FILE_FORMAT, FILE_FORMAT_MNEMONIC[WOS_FILE_FORMAT]);
		fileTabbedPane.setMnemonicAt(SCOPUS_FILE_FORMAT, FILE_FORMAT_MNEMONIC[SCOPUS_FILE_FORMAT]);
		fileTabbedPane.setMnemonicAt(PUBMED_FILE_FORMAT, FILE_FORMAT_MNEMONIC[PUBMED_FILE_FORMAT]);
		fileTabbedPane.setMnemonicAt(RIS_FILE_FORMAT, FILE_FORMAT_MNEMONIC[RIS_FILE_FORMAT]);
		
		// Add panels to this panel
		setLayout(new BorderLayout());
		add(fileTabbedPane, BorderLayout.CENTER);
	}
	
	/**
	 * Goes to 3c when stored data exists but has no term map preprocessor, as after a
	 * bibliographic read, which sets none here. Otherwise it goes to 4c, including when no data
	 * has been read yet.
	 */
	public Object getNextPanelIdentifier(){
		Object identifier = "4c";
		if (data != null && data.getTermMapPreprocessor() == null) identifier = 
			"3c";
		return identifier;
	}

	public void enterPanelNext(){}
	
	/**
	 * Builds a fresh data object for the selected tab. That object is kept only when the inputs
	 * differ from the cached this.data; otherwise it is dropped. Input problems are reported by
	 * throwing.
	 */
	public void exitPanelNext() throws Throwable{
		CreateMapWizardDataTermMap data = new CreateMapWizardDataTermMap();
		
		if (fileTabbedPane.getSelectedIndex() == LANVONIX_FILE_FORMAT){
			// corpus file
			String corpusFileString = corpusComboBoxFileChooser.getText();
			if (corpusFileString.equals("")) throw new 
				WizardPanelInputException("Enter the name of a LanvoNix corpus file.");
			
			File corpusFile = new File(corpusFileString);
			// Rejects a path that is missing or names a directory.
			if (!corpusFile.isFile() || !corpusFile.exists()) throw new
				WizardPanelInputException("LanvoNix corpus file cannot be found.");
			
			// scores file
			String scoresFileString = scoresComboBoxFileChooser.getText();
			File scoresFile = null;
			// An empty scores field means no scores file; a non-empty one must name an existing
			// regular file.
			if (!scoresFileString.equals("")) scoresFile = new File(scoresFileString);
			if (scoresFile != null && (!scoresFile.isFile() || !scoresFile.exists())) throw new
				IOException("LanvoNix scores file cannot be found.");
			
			boolean ignoreCopyrightStatements = corpusIgnoreCopyrightStatementsCheckBox.isSelected();
			
			if (this.data == null || this.data.getTermMapPreprocessor() == null || 
					!this.data.sameCorpusFile(corpusFile) || 
					((this.data.getScoresFile() == null && scoresFile != null) || (this.data.getScoresFile() != null && scoresFile == null)) || 
					!this.data.sameScoresFile(scoresFile) ||
					this.data.getIgoreCopyrightStatements() != ignoreCopyrightStatements){
				TermMapFileReader termMapFileReader = new TermMapFileReader(fileSettings, ignoreCopyrightStatements);
				// Both paths are passed as URI strings; null stands for "no scores file".
				termMapFileReader.openFiles(corpusFile.toURI().toString(), (scoresFile != null) ?
					scoresFile.toURI().toString() : null);

				int nDocuments = termMapFileReader.getNDocuments();
				Vector<String> documents = termMapFileReader.getDocuments();
				FileDataValues scores = termMapFileReader.getScores();

				getWizard().setBusyDeterminate(true);
				getWizard().setBusyProgressBar(0);
				getWizard().setBusyDescription("Extracting terms from file...");

				TermMapPreprocessor termMapPreprocessor = new TermMapPreprocessor();
				
				// Progress counts 50 units of fixed work plus one per document. For example, with
				// 150 documents the bar starts at 50/200, which is 25%, reaches 50% after the 50th
				// document and 100% after the last.
				getWizard().setBusyProgressBar((int)(50.0 / (nDocuments + 50) * 100.0));

				// Each document's text and its score values, taken by the same index i, go to the
				// preprocessor. This relies on the reader returning one score entry per document.
				for (int i = 0; i < nDocuments; i++){
					double[] documentScores = scores.getValues(i);
					
					termMapPreprocessor.extractNPsFromDocument(documents.get(i), documentScores);

					getWizard().setBusyProgressBar((int)((i + 1 + 50.0) / (nDocuments + 50) * 100.0));
				}
				
				getWizard().setBusyDeterminate(false);
				getWizard().setBusyDescription(null);
				
				// Fewer than three terms are rejected here; exitPanelFinish later reads the
				// third-largest frequency and needs at least three.
				if (termMapPreprocessor.getNNPs() < 3) throw new
					WizardPanelInputException("Error while reading LanvoNix corpus file: There must be at least three terms.");
				
				// 0 is the LanvoNix data source, the same value as LANVONIX_FILE_FORMAT.
				data.setDataSource(0);
				data.setIgoreCopyrightStatements(ignoreCopyrightStatements);
				data.setCorpusFile(corpusFile);
				data.setScoresFile(scoresFile);
				data.setTermMapFileReader(termMapFileReader);
				data.setTermMapPreprocessor(termMapPreprocessor);

				this.data = data;
			}
			
			// The typed names are recorded in the choosers only after the read succeeded or was
			// reused; a thrown exception skips this.
			corpusComboBoxFileChooser.saveText(corpusFileString);
			scoresComboBoxFileChooser.saveText(scoresFileString);
		}else if (fileTabbedPane.getSelectedIndex() == WOS_FILE_FORMAT){
			boolean ignoreCopyrightStatements = WOSIgnoreCopyrightStatementsCheckBox.isSelected();
			
			// The reader is created on every call even when cached data is reused; in that case
			// readBibliographicFiles never opens a file with it. The last argument is the message
			// used when the files have neither a title nor an abstract field.
			readBibliographicFiles(data, 1, ignoreCopyrightStatements, 
				WOSComboBoxFileChooser, new WOSFileReader(fileSettings, true, ignoreCopyrightStatements), "Cannot find title (TI) or abstract (AB) field.");
		}else if (fileTabbedPane.getSelectedIndex() == SCOPUS_FILE_FORMAT){
			boolean ignoreCopyrightStatements = ScopusIgnoreCopyrightStatementsCheckBox.isSelected();
			
			readBibliographicFiles(data, 2, ignoreCopyrightStatements, 
				ScopusComboBoxFileChooser, new ScopusFileReader(fileSettings, true, ignoreCopyrightStatements), "Cannot find TITLE or ABSTRACT field.");
		}else if (fileTabbedPane.getSelectedIndex() == PUBMED_FILE_FORMAT){
			boolean ignoreCopyrightStatements = PubMedIgnoreCopyrightStatementsCheckBox.isSelected();
			
			readBibliographicFiles(data, 3, ignoreCopyrightStatements, 
				PubMedComboBoxFileChooser, new PubMedFileReader(fileSettings, true, ignoreCopyrightStatements), "Cannot find title (TI) or abstract (AB) field.");
		}else if (fileTabbedPane.getSelectedIndex() == RIS_FILE_FORMAT){
			boolean ignoreCopyrightStatements = RISIgnoreCopyrightStatementsCheckBox.isSelected();
			
			readBibliographicFiles(data, 4, ignoreCopyrightStatements, 
				RISComboBoxFileChooser, new RISFileReader(fileSettings, true, ignoreCopyrightStatements), "Cannot find title (TI/T1) or abstract (AB/N2) field.");
		}
	}
	
	
	/**
	 * Runs the same input handling as Next, so every validation error surfaces here too. It then
	 * produces final results without visiting the later panels' screens.
	 */
	public void exitPanelFinish() throws Throwable{
		exitPanelNext();
		
		// Works on a clone rather than on this.data, so the trimming below is not applied to the
		// object this panel keeps for later comparison.
		CreateMapWizardDataTermMap data = this.data.clone();
		
		// If necessary show panel 3c
		if (data.getTermMapPreprocessor() == null){
			// With no preprocessor yet, as after a bibliographic read, panel 3c's enter and exit
			// steps are run in order and its data replaces the clone.
			CreateMapWizardPanel3c panel3c = ((CreateMapWizardPanel3c)getWizard().getPanel("3c"));
			panel3c.enterPanelNext();
			panel3c.exitPanelNext();
			data = panel3c.getData().clone();
		}
		
		// Remove most irrelevant terms
		getWizard().setBusyDescription("Calculating relevance scores...");

		// Sorted ascending, the element at length minus 3 is the third-largest total frequency.
		// For frequencies 1, 2, 5, 7, 9 this is 5; with a stored minimum of 10, the minimum
		// becomes 5, so at least three terms pass the threshold.
		int[] sortedTotalNOccurrences = data.getTermMapPreprocessor().
			getNPTotalOccurrenceFrequencies(true);
		Arrays.sort(sortedTotalNOccurrences);
		int minTotalNOccurrences = Math.min(data.getMinTotalNOccurrences(), 
			sortedTotalNOccurrences[sortedTotalNOccurrences.length - 3]);
		// The possibly lowered threshold is stored back so that the results show the value
		// actually used.
		data.setMinTotalNOccurrences(minTotalNOccurrences);
		data.getTermMapPreprocessor().removeInfrequentNPs(minTotalNOccurrences, true);
		
		// Keeps 60% of the remaining terms, rounded to nearest, but never fewer than three. For
		// example, 41 terms give 24.6 + 0.5, truncated to 25; 4 terms give 2.9, truncated to 2,
		// and then raised to 3.
		int nTerms = Math.max((int)(0.6 * data.getTermMapPreprocessor().getNNPs() + 0.5), 3);
		data.setNTerms(nTerms);
		
		// Passes the number of terms above nTerms, the current count minus nTerms, to the
		// preprocessor.
		data.getTermMapPreprocessor().removeIrrelevantNPs(data.getTermMapPreprocessor().
			getNNPs() - nTerms, 2, true);
		
		// Display results
		getWizard().setBusyDescription(null);
		// Cleared first so the busy message is gone before the results are shown.
		getWizard().setResults(data);
	}
	
	public void exitPanelCancel(){}
	
	public void resetPanel(){}

	/**
	 * Used by exitPanelFinish on panel 3c's data in the same way; here it returns the cached
	 * result, which may be null before any read.
	 */
	public CreateMapWizardDataTermMap getData(){
		return data;
	}
	
	/**
	 * Shared path for the four bibliographic tabs. It validates the typed file list, reads every
	 * file into the given reader when the inputs changed, and caches the outcome in this.data.
	 * dataSource must match the tab's format constant.
	 */
	private void readBibliographicFiles(CreateMapWizardDataTermMap data, int dataSource, boolean ignoreCopyrightStatements, 
			ComboBoxFileChooser comboBoxFileChooser, BibliographicFileReader bibFileReader,
			String dataSourceFieldException) throws IOException, WizardPanelInputException{
		// Set before any error message is built, because those messages call getDataSourceLabel on
		// this same object.
		data.setDataSource(dataSource);
		String bibFileString = comboBoxFileChooser.getText();
		if (bibFileString.equals("")) throw new 
			WizardPanelInputException("Enter the name of a " + data.getDataSourceLabel() + " file.");
	
		Vector<File> bibFiles = null;
		
		try{
			// Turns the typed text, possibly several quoted names, into files; a parse failure is
			// reported as an input error with the chooser's message.
			bibFiles = comboBoxFileChooser.getFiles(bibFileString);
		}catch (ComboBoxFileChooserException e){
			throw new WizardPanelInputException(e.getMessage());
		}
		
		for (int i = 0; i < bibFiles.size(); i++){
			File bibFile = bibFiles.get(i);
			// Every listed file must be an existing regular file; the first one that fails stops
			// the whole step.
			if (!bibFile.isFile()) throw new
				WizardPanelInputException(data.getDataSourceLabel() + " file '" + 
				FileParser.formatFileNameForErrorMessage(bibFile.getName()) + "' cannot be found.");
		}
			
		if (this.data == null || this.data.getBibFileReader() == null || 
				this.data.getDataSource() != data.getDataSource() || !this.data.sameBibFiles(bibFiles) ||
				this.data.getIgoreCopyrightStatements() != ignoreCopyrightStatements){
			// All files are opened into the one reader, so its document count below covers them
			// together.
			for (int i = 0; i < bibFiles.size(); i++) bibFileReader.openFile(bibFiles.get(i));
			
			// Zero documents across all files fails with an IOException; the message uses the
			// plural when more than one file was given.
			if (bibFileReader.getDocuments().getNDocuments() == 0) throw new IOException(
				"Error while reading " + data.getDataSourceLabel() + " file" + ((bibFiles.size() > 1) ? 
				"s: Files are" : ": File is") + " empty.");
			
			// At least one of the title and abstract fields must be present, otherwise there is no
			// text to extract terms from.
			if (!bibFileReader.hasAbstractField() && !bibFileReader.hasTitleField()) throw new
				WizardPanelInputException("Error while reading " + data.getDataSourceLabel() + " file" + 
				((bibFiles.size() > 1) ? "s" : "") + ": " + dataSourceFieldException);

			data.setIgoreCopyrightStatements(ignoreCopyrightStatements);
			
			data.setBibFiles(bibFiles);
			data.setBibFileReader(bibFileReader);
			
			// Replaces the cache only after every check passed, so a failed read leaves the
			// previous data in place.
			this.data = data;
		}else this.data.setIgoreCopyrightStatements(ignoreCopyrightStatements);
		
		// Recorded in the chooser only after the files passed every check.
		comboBoxFileChooser.saveText(bibFileString);
	}
}
