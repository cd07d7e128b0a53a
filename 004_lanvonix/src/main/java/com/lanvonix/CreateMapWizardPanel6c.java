/*
 * Collects the term-counting method and an optional thesaurus file for a term map, and on finish
 * filters the candidate terms. On entry it clones the data of the panel that preceded it, 3ca or
 * 5c. Next builds a thesaurus, importing the named file if there is one, and stores it with the
 * counting choice in that copy. Finish does the same, then applies the thesaurus and requires at
 * least three terms. It lowers the occurrence threshold if needed and keeps about 60 percent of
 * the terms by relevance before handing the data to the wizard.
 */
package com.lanvonix;

import com.lanvonix.mappreprocessor.Thesaurus;
import com.lanvonix.ui.ComboBoxFileChooser;
import com.lanvonix.ui.HelpLabel;
import com.lanvonix.wizard.WizardPanel;
import com.lanvonix.wizard.WizardPanelInputException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.io.File;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

@SuppressWarnings("serial")
public class CreateMapWizardPanel6c extends WizardPanel {
	public final static String IDENTIFIER = "6c";
	
	private JRadioButton binaryCountingRadioButton;
	private JRadioButton fullCountingRadioButton;
	private ComboBoxFileChooser thesaurusComboBoxFileChooser;
	private FileSettings fileSettings;
	private CreateMapWizardDataTermMap data;
	
	public CreateMapWizardPanel6c(DirectorySettings directorySettings, FileSettings fileSettings) {
		super(IDENTIFIER, "Choose counting method");
		setFinishable(true);
		// fileSettings
		this.fileSettings = fileSettings;
		// Counting method
		HelpLabel countingMethodLabel = new HelpLabel("Counting method:", "Full counting means that all occurrences of a term in a document are counted. Binary counting means that only the presence or the absence of a term in a document matters. The number of occurrences of a term in a document is not taken into account.", true);
		binaryCountingRadioButton = new JRadioButton("Binary counting");
		// Binary counting is selected at the start, and the button group keeps exactly one of the
		// two buttons selected; getBinaryCounting reads that choice.
		binaryCountingRadioButton.setSelected(true);
		fullCountingRadioButton = new JRadioButton("Full counting");
		// Thesaurus
		HelpLabel thesaurusFileLabel = new HelpLabel("LanvoNix thesaurus file (optional):", "A LanvoNix thesaurus file can be used to merge synonyms into a single term. It is also possible to specify terms that have to be ignored.", true);
		thesaurusComboBoxFileChooser = new ComboBoxFileChooser("Select LanvoNix Thesaurus File", false, directorySettings);
		thesaurusComboBoxFileChooser.setFileFilter("csv", "Comma-separated values files");
		thesaurusComboBoxFileChooser.setFileFilter("txt", "Text files");
		// countingMethodRadioButtonGroup
		ButtonGroup countingMethodRadioButtonGroup = new ButtonGroup();
		countingMethodRadioButtonGroup.add(binaryCountingRadioButton);
		countingMethodRadioButtonGroup.add(fullCountingRadioButton);
		// countingMethodRadioButtonPanel
		JPanel countingMethodRadioButtonPanel = new JPanel();
		countingMethodRadioButtonPanel.setLayout(new GridLayout(2, 1, 0, 0));
		countingMethodRadioButtonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		countingMethodRadioButtonPanel.add(binaryCountingRadioButton);
		countingMethodRadioButtonPanel.add(fullCountingRadioButton);
		// countingMethodPanel
		JPanel countingMethodPanel = new JPanel();
		countingMethodPanel.setLayout(new BoxLayout(countingMethodPanel, BoxLayout.Y_AXIS));
		countingMethodPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		countingMethodPanel.add(countingMethodLabel);
		countingMethodPanel.add(Box.createVerticalStrut(3));
		countingMethodPanel.add(countingMethodRadioButtonPanel);
		// thesaurusPanel
		JPanel thesaurusPanel = new JPanel();
		thesaurusPanel.setLayout(new BoxLayout(thesaurusPanel, BoxLayout.Y_AXIS));
		thesaurusPanel.add(thesaurusFileLabel);
		thesaurusPanel.add(Box.createVerticalStrut(3));
		thesaurusPanel.add(thesaurusComboBoxFileChooser);
		// this
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(countingMethodPanel);
		add(Box.createVerticalStrut(12));
		add(thesaurusPanel);
		add(new JPanel(new BorderLayout()));
	}
	
	@Override
	public Object getNextPanelIdentifier() {
		return CreateMapWizardPanel7c.IDENTIFIER;
	}

	@Override
	public void enterPanelNext() throws Throwable {
		// The back panel decides where the data comes from: panel 3ca's data when that was the
		// previous step, otherwise panel 5c's.
		if (getBackPanelIdentifier().equals(CreateMapWizardPanel3ca.IDENTIFIER)) {
			CreateMapWizardPanel3ca panel3ca = (CreateMapWizardPanel3ca)getWizard().getPanel(CreateMapWizardPanel3ca.IDENTIFIER);
			data = panel3ca.getData().clone();
		} else {
			CreateMapWizardPanel5c panel5c = (CreateMapWizardPanel5c)getWizard().getPanel(CreateMapWizardPanel5c.IDENTIFIER);
			data = panel5c.getData().clone();
		}
	}

	@Override
	public void exitPanelNext() throws Throwable {
		// Import thesaurus file
		Thesaurus thesaurus = new Thesaurus(fileSettings);
		String thesaurusFileString = thesaurusComboBoxFileChooser.getText();
		if (!thesaurusFileString.isEmpty()) {
			File thesaurusFile = thesaurusComboBoxFileChooser.getFile(thesaurusFileString);
			// A named path must resolve to an existing regular file; otherwise the exception ends
			// the step before the path is saved or the data is changed.
			if ((thesaurusFile == null) || (!thesaurusFile.isFile()) || (!thesaurusFile.exists())) {
				throw new WizardPanelInputException("LanvoNix thesaurus file cannot be found.");
			}
			// The file is passed to the import as a URI string, not as a plain path.
			thesaurus.importThesaurusFile(thesaurusFile.toURI().toString());
		}
		// Save
		thesaurusComboBoxFileChooser.saveText(thesaurusFileString);
		// Data
		data.setThesaurus(thesaurus);
		data.setBinaryCounting(getBinaryCounting());
	}

	@Override
	public void exitPanelFinish() throws Throwable {
		// Stores the thesaurus and counting method first, so the steps below use them.
		exitPanelNext();
		// Apply thesaurus
		data.getTermMapPreprocessor().applyThesaurus(data.getThesaurus());
		// Ignore structured abstract labels
		if (data.getIgnoreStructuredAbstractLabels()) {
			CreateMapWizardDataTermMap.removeStructuredAbstractLabels(data.getTermMapPreprocessor());
		}
		// Management of error conditions
		if (data.getTermMapPreprocessor().getNNPs() < 3) {
			throw new WizardPanelInputException("Insufficient number of terms. There must be at least three terms.");
		}
		getWizard().setBusyDescription("Calculating relevance scores...");
		// Minimum number of occurrences
		int[] sortedTotalNOccurrences = data.getTermMapPreprocessor().getNPTotalOccurrenceFrequencies(data.getBinaryCounting());
		Arrays.sort(sortedTotalNOccurrences);
		// Lowers the stored threshold to the third-largest frequency if needed, so at least three
		// terms survive. With a stored value of 10 and sorted frequencies ending [..., 6, 8, 12],
		// it becomes 6.
		int minTotalNOccurrences = Math.min(data.getMinTotalNOccurrences(), sortedTotalNOccurrences[sortedTotalNOccurrences.length - 3]);
		data.setMinTotalNOccurrences(minTotalNOccurrences);
		data.getTermMapPreprocessor().removeInfrequentNPs(minTotalNOccurrences, data.getBinaryCounting());
		// Relevance threshold
		int nTerms = Math.max((int)(0.6 * data.getTermMapPreprocessor().getNNPs() + 0.5), 3);
		data.setNTerms(nTerms);
		// Removes the difference between the current count and the target, for example 47 - 28 =
		// 19 terms, using the chosen counting method.
		data.getTermMapPreprocessor().removeIrrelevantNPs(data.getTermMapPreprocessor().getNNPs() - nTerms, 2, data.getBinaryCounting());
		// Results
		getWizard().setBusyDescription(null);
		getWizard().setResults(data);
	}

	@Override
	public void exitPanelCancel() {
	}

	@Override
	public void resetPanel() {
		data = null;
	}

	public CreateMapWizardDataTermMap getData() {
		return data;
	}
	
	private boolean getBinaryCounting() {
		return binaryCountingRadioButton.isSelected();
	}
}
