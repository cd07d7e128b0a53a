/*
 * Builds the term-map wizard step that chooses binary or full counting and an optional thesaurus
 * file. On entry it clones the data from panel 2c or 3c, whichever the user came from. Leaving
 * with Next checks and loads the thesaurus and records the counting mode in the clone. Finishing
 * then applies the thesaurus, drops infrequent terms, keeps about 60% of the rest by relevance and
 * passes the data to the wizard as the result.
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
public class CreateMapWizardPanel4c extends WizardPanel {
	public final static String IDENTIFIER = "4c";

    private JRadioButton binaryCountingRadioButton;
    private JRadioButton fullCountingRadioButton;
	private ComboBoxFileChooser thesaurusComboBoxFileChooser;
	private FileSettings fileSettings;
	/**
	 * Clone taken in enterPanelNext; null after resetPanel.
	 */
	private CreateMapWizardDataTermMap data;

	public CreateMapWizardPanel4c(DirectorySettings directorySettings, FileSettings fileSettings) {
		super(IDENTIFIER, "Choose counting method");
		setFinishable(true);
		this.fileSettings = fileSettings;

		final HelpLabel countingMethodLabel = new HelpLabel("Counting method:",
				"Full counting means that all occurrences of a term in a document are counted. "
				+ "Binary counting means that only the presence or the absence of a term in a document matters. "
				+ "The number of occurrences of a term in a document is not taken into account.",
				true);
        binaryCountingRadioButton = new JRadioButton("Binary counting");
        // Binary counting is preselected; the button group keeps the two choices exclusive.
        binaryCountingRadioButton.setSelected(true);
        fullCountingRadioButton = new JRadioButton("Full counting");
		final HelpLabel thesaurusFileLabel = new HelpLabel("LanvoNix thesaurus file (optional):",
				"A LanvoNix thesaurus file can be used to merge synonyms into a single term. It is also possible to specify terms that have to be ignored.",
        true);
		thesaurusComboBoxFileChooser = new ComboBoxFileChooser("Select LanvoNix Thesaurus File", false, directorySettings);
		thesaurusComboBoxFileChooser.setFileFilter("csv", "Comma-separated values files");
		thesaurusComboBoxFileChooser.setFileFilter("txt", "Text files");
		ButtonGroup countingMethodRadioButtonGroup = new ButtonGroup();
        countingMethodRadioButtonGroup.add(binaryCountingRadioButton);
        countingMethodRadioButtonGroup.add(fullCountingRadioButton);
        JPanel countingMethodRadioButtonPanel = new JPanel();
        countingMethodRadioButtonPanel.setLayout(new GridLayout(2, 1, 0, 0));
        countingMethodRadioButtonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        countingMethodRadioButtonPanel.add(binaryCountingRadioButton);
        countingMethodRadioButtonPanel.add(fullCountingRadioButton);
        JPanel countingMethodPanel = new JPanel();
        countingMethodPanel.setLayout(new BoxLayout(countingMethodPanel, BoxLayout.Y_AXIS));
        countingMethodPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        countingMethodPanel.add(countingMethodLabel);
        countingMethodPanel.add(Box.createVerticalStrut(3));
        countingMethodPanel.add(countingMethodRadioButtonPanel);
		JPanel thesaurusPanel = new JPanel();
		thesaurusPanel.setLayout(new BoxLayout(thesaurusPanel, BoxLayout.Y_AXIS));
		thesaurusPanel.add(thesaurusFileLabel);
		thesaurusPanel.add(Box.createVerticalStrut(3));
		thesaurusPanel.add(thesaurusComboBoxFileChooser);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(countingMethodPanel);
        add(Box.createVerticalStrut(12));
        add(thesaurusPanel);
		add(new JPanel(new BorderLayout()));
	}

	@Override
	public Object getNextPanelIdentifier() {
		return "5c";
	}

	@Override
	public void enterPanelNext() throws Throwable {
		// Data is cloned only when the previous panel is 2c or 3c; from any other panel the
		// existing data field is left as it was.
		if (getBackPanelIdentifier().equals("2c")) {
			CreateMapWizardPanel2c panel2c = (CreateMapWizardPanel2c) getWizard().getPanel("2c");
			data = panel2c.getData().clone();
		} else if (getBackPanelIdentifier().equals("3c")) {
			CreateMapWizardPanel3c panel3c = (CreateMapWizardPanel3c) getWizard().getPanel("3c");
			data = panel3c.getData().clone();
		}
	}

	@Override
	public void exitPanelNext() throws Throwable {
		Thesaurus thesaurus = new Thesaurus(fileSettings);
		String thesaurusFileString = thesaurusComboBoxFileChooser.getText();
		// An empty path means no thesaurus file. An empty Thesaurus is still created and stored.
		if (!thesaurusFileString.equals("")) {
			File thesaurusFile = new File(thesaurusFileString);
			if (!thesaurusFile.isFile() || !thesaurusFile.exists()) {
				throw new WizardPanelInputException("LanvoNix thesaurus file cannot be found.");
			}
        	thesaurus.importThesaurusFile(thesaurusFile.toURI().toString());
		}
		// The path is remembered only after it has passed the check above, or when it is empty.
		thesaurusComboBoxFileChooser.saveText(thesaurusFileString);
		data.setThesaurus(thesaurus);

		data.setBinaryCounting(getBinaryCounting());
	}

	@Override
	public void exitPanelFinish() throws Throwable {
		// Runs the Next step first so the thesaurus and counting mode are in data before
		// preprocessing reads them.
		exitPanelNext();
		getWizard().setBusyDescription("Calculating relevance scores...");
		data.getTermMapPreprocessor().applyThesaurus(data.getThesaurus());
		int[] sortedTotalNOccurrences = data.getTermMapPreprocessor().getNPTotalOccurrenceFrequencies(data.getBinaryCounting());
		Arrays.sort(sortedTotalNOccurrences);
		// The stored minimum is capped at the third-largest frequency, so at least three terms
		// survive. This needs at least three terms.
		int minTotalNOccurrences = Math.min(data.getMinTotalNOccurrences(), sortedTotalNOccurrences[sortedTotalNOccurrences.length - 3]);
		data.setMinTotalNOccurrences(minTotalNOccurrences);
		data.getTermMapPreprocessor().removeInfrequentNPs(minTotalNOccurrences, data.getBinaryCounting());
        // Adding 0.5 before the cast rounds to the nearest integer. For 101 terms, 60.6 becomes
        // 61. For 4 terms, 2.4 gives 2, which is raised to the floor of 3.
        int nTerms = Math.max(((int)((0.6 * data.getTermMapPreprocessor().getNNPs()) + 0.5)), 3);
        data.setNTerms(nTerms);
        data.getTermMapPreprocessor().removeIrrelevantNPs(data.getTermMapPreprocessor().getNNPs() - nTerms, 2, data.getBinaryCounting());
		// Clears the busy message set above before the results are handed over.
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
