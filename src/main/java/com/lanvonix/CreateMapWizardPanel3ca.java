package com.lanvonix;

import com.lanvonix.mappreprocessor.termmap.TermMapFileReader;
import com.lanvonix.mappreprocessor.termmap.TermMapPreprocessor;
import com.lanvonix.ui.ComboBoxFileChooser;
import com.lanvonix.ui.HelpLabel;
import com.lanvonix.wizard.WizardPanel;
import com.lanvonix.wizard.WizardPanelInputException;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Wizard step that reads a LanvoNix corpus file, and optionally a LanvoNix scores file, and
 * extracts the terms from the documents. The extraction is kept while the files and the choice
 * stay the same.
 */
public class CreateMapWizardPanel3ca extends WizardPanel
{
	public static final String IDENTIFIER = "3ca";

	private ComboBoxFileChooser corpusComboBoxFileChooser;
	private ComboBoxFileChooser scoresComboBoxFileChooser;
	private JCheckBox ignoreCopyrightStatementsCheckBox;
	/**
	 * Passed to each new TermMapFileReader built in exitPanelNext.
	 */
	private FileSettings fileSettings;
	/**
	 * Null until exitPanelNext first completes; replaced only after a whole extraction succeeds.
	 */
	private CreateMapWizardDataTermMap data;

	public CreateMapWizardPanel3ca(DirectorySettings directorySettings, FileSettings fileSettings)
	{
		super(IDENTIFIER, "Select files");
		// Lets the user finish from this step; exitPanelFinish supplies the defaults that later
		// steps would otherwise set.
		setFinishable(true);
		this.fileSettings = fileSettings;

		HelpLabel corpusFileLabel = new HelpLabel("LanvoNix corpus file (required):",
			"Select a LanvoNix corpus file. This is a text file that contains on each line the English-language text of a document.", true);
		corpusComboBoxFileChooser = new ComboBoxFileChooser("Select Corpus File", false, directorySettings);
		corpusComboBoxFileChooser.setFileFilter("txt", "Text files");

		HelpLabel scoresFileLabel = new HelpLabel("LanvoNix scores file (optional):",
			"Select a LanvoNix scores file. This is a text file that contains on each line the score of a document. The use of a LanvoNix scores file is optional. "
			+ "If a LanvoNix scores file is used, it must have the same number of lines as the LanvoNix corpus file.", true);
		scoresComboBoxFileChooser = new ComboBoxFileChooser("Select Scores File", false, directorySettings);
		scoresComboBoxFileChooser.setFileFilter("txt", "Text files");

		ignoreCopyrightStatementsCheckBox = new JCheckBox("Ignore copyright statements");
		ignoreCopyrightStatementsCheckBox.setSelected(true);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(corpusFileLabel);
		add(Box.createVerticalStrut(3));
		add(corpusComboBoxFileChooser);
		add(Box.createVerticalStrut(6));
		add(scoresFileLabel);
		add(Box.createVerticalStrut(3));
		add(scoresComboBoxFileChooser);
		add(Box.createVerticalStrut(6));
		add(CreateMapWizardPanel3cb.createIgnoreCopyrightStatementsPanel(ignoreCopyrightStatementsCheckBox));
		// JPanel's maximum size is unbounded, so BoxLayout gives this empty panel the spare height
		// and the controls stay at the top.
		add(new JPanel(new BorderLayout()));
	}

	@Override
	public Object getNextPanelIdentifier()
	{
		// Next always leads to panel 6c, whatever is selected here.
		return CreateMapWizardPanel6c.IDENTIFIER;
	}

	@Override
	public void enterPanelNext()
	{
	}

	@Override
	public void exitPanelNext() throws Throwable
	{
		String corpusFileString = corpusComboBoxFileChooser.getText();
		if (corpusFileString.isEmpty())
			throw new WizardPanelInputException("Enter the name of a LanvoNix corpus file.");
		File corpusFile = corpusComboBoxFileChooser.getFile(corpusFileString);
		if (corpusFile == null || !corpusFile.isFile())
			throw new WizardPanelInputException("LanvoNix corpus file cannot be found.");
		String scoresFileString = scoresComboBoxFileChooser.getText();
		// The scores file may be left out; when getFile yields null, the existence check is
		// skipped and null is passed to openFiles below.
		File scoresFile = scoresComboBoxFileChooser.getFile(scoresFileString);
		if (scoresFile != null && !scoresFile.isFile())
			throw new WizardPanelInputException("LanvoNix scores file cannot be found.");
		boolean ignoreCopyrightStatements = ignoreCopyrightStatementsCheckBox.isSelected();

		// Cache check: rereading is skipped only if all three inputs match, so toggling the
		// checkbox alone forces a fresh extraction.
		if (data == null || !data.sameCorpusFile(corpusFile) || !data.sameScoresFile(scoresFile) || data.getIgnoreCopyrightStatements() != ignoreCopyrightStatements)
		{
			TermMapFileReader termMapFileReader = new TermMapFileReader(fileSettings, ignoreCopyrightStatements);
			termMapFileReader.openFiles(corpusFile.toURI().toString(), (scoresFile != null) ? scoresFile.toURI().toString() : null);
			int nDocuments = termMapFileReader.getNDocuments();

			getWizard().setBusyDeterminate(true);
			getWizard().setBusyProgressBar(0);
			getWizard().setBusyDescription("Extracting terms from file...");
			TermMapPreprocessor termMapPreprocessor = new TermMapPreprocessor();
			for (int i = 0; i < nDocuments; i++)
			{
				termMapPreprocessor.extractNPsFromDocument(termMapFileReader.getDocuments().get(i), termMapFileReader.getScores().getValues(i));
				// Floating division keeps the percentage from staying at 0, e.g. with 4 documents
				// the bar reads 25, 50, 75, 100.
				getWizard().setBusyProgressBar((int)((i + 1.0) / nDocuments * 100));
			}
			// Thrown before the field is assigned, so a failed run leaves the previous cached data
			// in place.
			if (termMapPreprocessor.getNNPs() < 3)
				throw new WizardPanelInputException("Error while reading LanvoNix corpus file: There must be at least three terms.");

			// This local shadows the field; it is published only at the final assignment, after
			// every step has succeeded.
			CreateMapWizardDataTermMap data = new CreateMapWizardDataTermMap();
			data.setDataSource(CreateMapWizardDataTermMap.CORPUS);
			data.setIgnoreCopyrightStatements(ignoreCopyrightStatements);
			data.setCorpusFile(corpusFile);
			data.setScoresFile(scoresFile);
			data.setTermMapFileReader(termMapFileReader);
			data.setTermMapPreprocessor(termMapPreprocessor);
			this.data = data;
		}

		// Reached only if no exception was thrown, so only accepted file names are saved to the
		// choosers.
		corpusComboBoxFileChooser.saveText(corpusFileString);
		scoresComboBoxFileChooser.saveText(scoresFileString);
	}

	/**
	 * Keeps the default share of the terms.
	 */
	@Override
	public void exitPanelFinish() throws Throwable
	{
		// Any input error is thrown from here, so finishing never proceeds with missing or stale
		// data.
		exitPanelNext();

		// Passes a clone rather than the cached object, leaving data as this panel stored it.
		CreateMapWizardPanel3cb.finishWithDefaults(getWizard(), data.clone());
	}

	@Override
	public void exitPanelCancel()
	{
	}

	@Override
	public void resetPanel()
	{
	}

	public CreateMapWizardDataTermMap getData()
	{
		return data;
	}
}
