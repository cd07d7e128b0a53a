package com.lanvonix;

import com.lanvonix.mappreprocessor.bibmap.BibliographicFileParser;
import com.lanvonix.mappreprocessor.bibmap.Document;
import com.lanvonix.mappreprocessor.bibmap.Documents;
import com.lanvonix.mappreprocessor.termmap.TermMapPreprocessor;
import com.lanvonix.wizard.WizardPanel;
import com.lanvonix.wizard.WizardPanelInputException;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Arrays;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

public class CreateMapWizardPanel5c extends WizardPanel
{
	public static final String IDENTIFIER = "5c";
	private JLabel titlesUsedLabel;
	private JRadioButton titlesAndAbstractsRadioButton;
	private JRadioButton titlesOnlyRadioButton;
	private JRadioButton abstractsOnlyRadioButton;
	private CreateMapWizardDataTermMap data;

	public CreateMapWizardPanel5c()
	{
		super(IDENTIFIER, "Choose ??? fields");
		setFinishable(true);

		// create title and abstracts used label
		titlesUsedLabel = new JLabel("<html>??? from which terms will be extracted:</html>");
		titlesUsedLabel.setAlignmentX(0);

		// create select title and abstracts, select title only, select abstracts only radio buttons
		titlesAndAbstractsRadioButton = new JRadioButton("Title and abstract fields");
		titlesAndAbstractsRadioButton.setSelected(true);
		titlesOnlyRadioButton = new JRadioButton("Title field");
		abstractsOnlyRadioButton = new JRadioButton("Abstract field");

		// add buttons to button group
		ButtonGroup platformRadioButtonGroup = new ButtonGroup();
		platformRadioButtonGroup.add(titlesAndAbstractsRadioButton);
		platformRadioButtonGroup.add(titlesOnlyRadioButton);
		platformRadioButtonGroup.add(abstractsOnlyRadioButton);

		// create panel for select title and abstract radio buttons
		JPanel titlesAndAbstractsRadioButtonPanel = new JPanel();
		titlesAndAbstractsRadioButtonPanel.setLayout(new GridLayout(3, 1, 0, 0));
		titlesAndAbstractsRadioButtonPanel.setAlignmentX(0);
		titlesAndAbstractsRadioButtonPanel.add(titlesAndAbstractsRadioButton);
		titlesAndAbstractsRadioButtonPanel.add(titlesOnlyRadioButton);
		titlesAndAbstractsRadioButtonPanel.add(abstractsOnlyRadioButton);

		// add components to this panel
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(titlesUsedLabel);
		add(Box.createVerticalStrut(3));
		add(titlesAndAbstractsRadioButtonPanel);
		add(new JPanel(new BorderLayout())); // dummy panel
	}

	@Override
	public Object getNextPanelIdentifier()
	{
		return CreateMapWizardPanel6c.IDENTIFIER;
	}

	@Override
	public void enterPanelNext() throws Throwable
	{
		// obtain previous panel
		final CreateMapWizardDataTermMap data = getDataPreviousPanel();

		// Component updates are queued to the Swing event thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// update title
				setTitle("Choose " + data.getDataSourceLabel() + " fields");

				// update label
				titlesUsedLabel.setText("<html>" + data.getDataSourceLabel() + " fields from which terms will be extracted:</html>");

				// enable/disable radio buttons
				boolean hasTitleField = data.getBibFileReader().hasTitleField();
				boolean hasAbstractField = data.getBibFileReader().hasAbstractField();
				titlesAndAbstractsRadioButton.setEnabled(hasTitleField && hasAbstractField);
				titlesOnlyRadioButton.setEnabled(hasTitleField);
				abstractsOnlyRadioButton.setEnabled(hasAbstractField);
				// The selection follows the enabled buttons. If neither field exists, the abstract
				// button is selected even though it is disabled.
				if (hasTitleField && hasAbstractField)
					titlesAndAbstractsRadioButton.setSelected(true);
				else if (hasTitleField)
					titlesOnlyRadioButton.setSelected(true);
				else // hasAbstractField
					abstractsOnlyRadioButton.setSelected(true);
			}
		});
	}

	@Override
	public void exitPanelNext() throws Throwable
	{
		// get data from the panel before this one
		CreateMapWizardDataTermMap data = getDataPreviousPanel().clone();
		// 0: titles and abstracts, 1: titles only, 2: abstracts only
		extractTerms(data, data.getDeselectedDocuments(), titlesAndAbstractsRadioButton.isSelected() ? 0 :
			titlesOnlyRadioButton.isSelected() ? 1 : 2, data.getIgnoreStructuredAbstractLabels(), data.getIgnoreCopyrightStatements());
	}

	/**
	 * Extracts the terms from the chosen fields of the documents that were not deselected, unless
	 * the last extraction was made from the same documents with the same choices.
	 */
	public void extractTerms(CreateMapWizardDataTermMap data, int[] deselectedDocuments, int textFields, boolean ignoreStructuredAbstractLabels, boolean ignoreCopyrightStatements) throws Throwable
	{
		data.setDeselectedDocuments(deselectedDocuments);
		data.setTextFields(textFields);
		data.setIgnoreStructuredAbstractLabels(ignoreStructuredAbstractLabels);
		data.setIgnoreCopyrightStatements(ignoreCopyrightStatements);

		// execute if term map preprocessor is null or data has changed
		if (this.data == null || this.data.getTermMapPreprocessor() == null ||
			this.data.getDataSource() != data.getDataSource() ||
			!this.data.sameBibFiles(data.getBibFiles()) || this.data.getBibFileReader() != data.getBibFileReader() ||
			this.data.getIgnoreCopyrightStatements() != data.getIgnoreCopyrightStatements() ||
			this.data.getTextFields() != data.getTextFields() || !Arrays.equals(this.data.getDeselectedDocuments(), deselectedDocuments))
		{
			// load documents
			Documents documents = data.getBibFileReader().getDocuments().clone();
			documents.removeDocuments(deselectedDocuments);
			int nDocuments = documents.getNDocuments();

			getWizard().setBusyDeterminate(true);
			getWizard().setBusyProgressBar(0);
			getWizard().setBusyDescription("Extracting terms from file" + (data.getBibFiles() != null && data.getBibFiles().size() > 1 ? "s" : "") + "...");

			// extract NPs from documents
			TermMapPreprocessor preprocessor = new TermMapPreprocessor();
			// Progress counts 50 units of setup before the documents, one per document. With 150
			// documents this shows 50/200 = 25%, and the last document brings it to 100%.
			getWizard().setBusyProgressBar((int)(50.0 / (nDocuments + 50) * 100.0));

			// determine whether fields present
			boolean hasYearField = data.getBibFileReader().hasPublicationYearField();
			boolean hasCitationsField = data.getBibFileReader().hasTimesCitedField();
			// The empty map is only read when both the year and citation fields exist.
			TreeMap<Integer, Double> citationsPerYearMap = new TreeMap<Integer, Double>();
			if (hasYearField && hasCitationsField)
				citationsPerYearMap = documents.getAvgNCitationsPerYear();

			for (int d = 0; d < nDocuments; d++)
			{
				Document document = documents.getDocument(d);
				String docAbstract = (ignoreCopyrightStatements && document.docAbstract != null) ? BibliographicFileParser.parseAbstract(document.docAbstract, true) : document.docAbstract;
				String documentText = "";
				// With both fields chosen, a document missing one field falls back to the other.
				// If the chosen fields are all missing, the text stays empty but the document is
				// still passed on.
				if (textFields == 0 && document.title != null && docAbstract != null)
					documentText = document.title + ". " + docAbstract;
				else if ((textFields == 0 || textFields == 1) && document.title != null)
					documentText = document.title;
				else if ((textFields == 0 || textFields == 2) && docAbstract != null)
					documentText = docAbstract;

				// construct score array: first element contains year, second element number of citations,
				// third element ratio of number of citations and the average number of citations per year
				double[] scores = new double[] {1.0, 1.0, 1.0};
				// Scores become null when the year field exists but the document has no year (-1),
				// or when neither field exists. With only citations, the year slot keeps its 1.0
				// placeholder.
				if (hasYearField && hasCitationsField)
				{
					if (document.year != -1)
					{
						scores[0] = document.year;
						scores[1] = document.nCitations;
						double avgCitationsPerYear = citationsPerYearMap.get(document.year);
						// A zero yearly average leaves the ratio at 1.0 instead of dividing by
						// zero.
						if (avgCitationsPerYear != 0.0)
							scores[2] = document.nCitations / avgCitationsPerYear;
					}
					else
						scores = null;
				}
				else if (hasYearField)
				{
					if (document.year != -1)
						scores[0] = document.year;
					else
						scores = null;
				}
				else if (hasCitationsField)
				{
					scores[1] =  document.nCitations;
				}
				else
					scores = null;

				preprocessor.extractNPsFromDocument(documentText, scores);
				getWizard().setBusyProgressBar((int)((d + 1 + 50.0) / (nDocuments + 50) * 100.0));
			}

			getWizard().setBusyDeterminate(false);
			getWizard().setBusyDescription(null);

			// check for minimal number of terms
			if (preprocessor.getNNPs() < 3)
				throw new WizardPanelInputException("Error while reading " + data.getDataSourceLabel() + " file: There must be at least three terms.");

			// save new results
			data.setTermMapPreprocessor(preprocessor);
			// The result is cached only after extraction passes the three-term check. A failed run
			// leaves the old cache, whose settings differ, so the next exit extracts again.
			this.data = data;
		}
	}

	@Override
	public void exitPanelFinish() throws Throwable
	{
		// Rerun the Next step first so finishing from this panel still extracts with the current
		// field choice; this.data is then the cached extraction.
		exitPanelNext();
		CreateMapWizardDataTermMap data = this.data.clone();
		if (data.getIgnoreStructuredAbstractLabels())
			CreateMapWizardDataTermMap.removeStructuredAbstractLabels(data.getTermMapPreprocessor());
		if (data.getTermMapPreprocessor().getNNPs() < 3)
			throw new WizardPanelInputException("Insufficient number of terms. There must be at least three terms.");

		// prune infrequent phrases and prune irrelevant phrases
		getWizard().setBusyDescription("Calculating relevance scores...");

		// remove infrequent phrases
		int[] nOccurrencesTotal = data.getTermMapPreprocessor().getNPTotalOccurrenceFrequencies(true);
		Arrays.sort(nOccurrencesTotal);
		// After the ascending sort this is the third-highest total, so the threshold never exceeds
		// it and at least three phrases still meet it. For example, totals {1, 2, 5, 7, 9} with a
		// minimum of 10 give a threshold of 5. This needs at least three entries.
		int nOccurrencesRequired = Math.min(data.getMinTotalNOccurrences(), nOccurrencesTotal[nOccurrencesTotal.length - 3]);
		data.setMinTotalNOccurrences(nOccurrencesRequired);
		data.getTermMapPreprocessor().removeInfrequentNPs(nOccurrencesRequired, true);

		// prune number of terms: reduce to 60% of number of terms, but keep at least three
		int nTerms = Math.max((int)(0.6 * data.getTermMapPreprocessor().getNNPs() + 0.5), 3);
		// The 60% is rounded to the nearest integer. 7 phrases give 4.7, so 4; 4 phrases give 2.9,
		// so 2, which is raised to the floor of 3.
		data.setNTerms(nTerms);

		// prune irrelevant phrases; the number of terms should be reduced to nTerms
		data.getTermMapPreprocessor().removeIrrelevantNPs(data.getTermMapPreprocessor().getNNPs() - nTerms, 2, true);

		getWizard().setBusyDescription(null);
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

	public CreateMapWizardDataTermMap getData()
	{
		return data;
	}

	/**
	 * The data of the files panel or, after a download, of the panel that verifies the documents.
	 */
	private CreateMapWizardDataTermMap getDataPreviousPanel()
	{
		WizardPanel previousPanel = getWizard().getPanel(getBackPanelIdentifier());
		if (previousPanel instanceof CreateMapWizardPanel4c)
			return ((CreateMapWizardPanel4c)previousPanel).getData();
		return ((CreateMapWizardPanel3cb)previousPanel).getData();
	}
}
