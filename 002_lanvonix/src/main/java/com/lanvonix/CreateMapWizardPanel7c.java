/*
 * Wizard step for term maps that sets the minimum number of occurrences a term needs. On entry it
 * clones panel 6c's data and applies the thesaurus to the clone's preprocessor. If requested, it
 * also strips structured abstract labels. It rejects the data when fewer than three terms remain.
 * It then caches the sorted occurrence totals, which the spinner's change listener uses to report
 * how many terms pass. Next stores the threshold. Finish removes infrequent terms, keeps 60% of
 * the rest by relevance score, and passes the data to the wizard.
 */
package com.lanvonix;

import com.lanvonix.ui.NumberSpinner;
import com.lanvonix.ui.SpringUtilities;
import com.lanvonix.wizard.WizardPanel;
import com.lanvonix.wizard.WizardPanelInputException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.NumberFormat;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CreateMapWizardPanel7c extends WizardPanel
{
	public static final String IDENTIFIER = "7c";
	
	private NumberSpinner minTotalNOccurrencesSpinner;
	private JLabel nTermsLabel;
		
	/**
	 * Occurrence totals, one per term, sorted ascending. They are filled in enterPanelNext and
	 * read by updateNTermsLabel, so they must exist before the spinner first reports a change.
	 */
	private int[] sortedTotalNOccurrences;

	private CreateMapWizardDataTermMap data;

	public CreateMapWizardPanel7c(NumberFormat numberFormat)
	{
		super(IDENTIFIER, "Choose threshold");
		setFinishable(true);
		
		JLabel minTotalNOccurrencesLabel = new JLabel("Minimum number of occurrences of a term:");
		
		minTotalNOccurrencesSpinner = new NumberSpinner(numberFormat);
		minTotalNOccurrencesSpinner.setPreferredSize(new Dimension(68, minTotalNOccurrencesSpinner.getPreferredSize().height));
		minTotalNOccurrencesLabel.setLabelFor(minTotalNOccurrencesSpinner);
		// Each spinner change recounts the terms that meet the new threshold.
		minTotalNOccurrencesSpinner.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{				
				updateNTermsLabel(getMinTotalNOccurrences());
			}
		});
		
		nTermsLabel = new JLabel();
		nTermsLabel.setAlignmentX(0.0f);
		
		JPanel minTotalNOccurrencesPanel = new JPanel();
		minTotalNOccurrencesPanel.setLayout(new SpringLayout());
		minTotalNOccurrencesPanel.setAlignmentX(0.0f);
		minTotalNOccurrencesPanel.add(minTotalNOccurrencesLabel);
		minTotalNOccurrencesPanel.add(Box.createHorizontalStrut(6));		
		minTotalNOccurrencesPanel.add(minTotalNOccurrencesSpinner);
		minTotalNOccurrencesPanel.add(Box.createHorizontalGlue());
		SpringUtilities.makeCompactGrid(minTotalNOccurrencesPanel, 1, 4, 0, 0, 0, 0);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(minTotalNOccurrencesPanel);
		add(Box.createVerticalStrut(6));
		add(nTermsLabel);
		add(new JPanel(new BorderLayout()));
	}
	
	@Override
	public Object getNextPanelIdentifier()
	{
		return CreateMapWizardPanel8c.IDENTIFIER;
	}
	
	@Override
	public void enterPanelNext() throws Throwable
	{			
		{
			CreateMapWizardPanel6c panel6c = (CreateMapWizardPanel6c)getWizard().getPanel("6c");
			
			// Changes below apply to the clone, not to panel 6c's data.
			data = panel6c.getData().clone();

			data.getTermMapPreprocessor().applyThesaurus(data.getThesaurus());

			if (data.getIgnoreStructuredAbstractLabels())
				CreateMapWizardDataTermMap.removeStructuredAbstractLabels(data.getTermMapPreprocessor());
			
			// The count is checked after thesaurus merging and label removal, since both run on
			// the preprocessor first. Below three terms, entry throws WizardPanelInputException
			// with this message.
			if (data.getTermMapPreprocessor().getNNPs() < 3)
				throw new WizardPanelInputException("Insufficient number of terms. There must be at least three terms.");
		}
		
		// The totals honour the binary counting setting and are sorted so the threshold scan can
		// work from the top.
		sortedTotalNOccurrences = data.getTermMapPreprocessor().getNPTotalOccurrenceFrequencies(data.getBinaryCounting());
		Arrays.sort(sortedTotalNOccurrences);
		
		final int minMinTotalNOccurrences = 1;
		// The third-largest total is the highest threshold that still leaves three terms. For
		// example, [1,2,2,5,7,9] gives index 3, value 5, keeping 5, 7 and 9. The check above
		// guarantees at least three entries.
		final int maxMinTotalNOccurrences = sortedTotalNOccurrences[sortedTotalNOccurrences.length - 3]; // At least three terms must meet the threshold
		
		// Reuses the stored threshold but caps it at the maximum.
		final int defaultMinTotalNOccurrences = Math.min(data.getMinTotalNOccurrences(), maxMinTotalNOccurrences);
		final int stepSizeMinTotalNOccurrences = 1;

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				minTotalNOccurrencesSpinner.setValues(defaultMinTotalNOccurrences, minMinTotalNOccurrences, maxMinTotalNOccurrences, stepSizeMinTotalNOccurrences);
			}
		});
		
		// Updates the label directly for the default, because setValues only runs later on the
		// event thread.
		updateNTermsLabel(defaultMinTotalNOccurrences);
	}
	
	@Override
	public void exitPanelNext()
	{
		data.setMinTotalNOccurrences(getMinTotalNOccurrences());
	}
	
	@Override
	public void exitPanelFinish()
	{
		exitPanelNext();
		
		getWizard().setBusyDescription("Calculating relevance scores...");
		
		// Remove terms that occur less than minTotalNOccurrences times
		data.getTermMapPreprocessor().removeInfrequentNPs(data.getMinTotalNOccurrences(), data.getBinaryCounting());
		
		// Calculate number of terms to be selected and remove terms with a low relevance score
		{
			// Adding 0.5 before truncation rounds to the nearest integer. For example, 17 terms
			// gives 10.7, which truncates to 10. Three terms gives 2.3, which becomes 2 and is
			// then raised to 3 by the next line.
			int nTerms = (int)(0.6 * data.getTermMapPreprocessor().getNNPs() + 0.5); // Select 60% of the terms
			nTerms = Math.max(nTerms, 3);
			
			data.setNTerms(nTerms);
			// Removes the difference. For example, 17 terms with 10 kept gives 7 to remove.
			data.getTermMapPreprocessor().removeIrrelevantNPs(data.getTermMapPreprocessor().getNNPs() - nTerms, 2, data.getBinaryCounting());
		}
		
		// Clears the busy message once the removals are done.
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
		data = null;
		sortedTotalNOccurrences = null;
	}
	
	public CreateMapWizardDataTermMap getData()
	{
		return data;
	}
	
	private int getMinTotalNOccurrences()
	{
		return minTotalNOccurrencesSpinner.getValue().intValue();
	}
	
	private void updateNTermsLabel(int minTotalNOccurrences)
	{
		final int nTerms = sortedTotalNOccurrences.length;
		
		int i;
		// Scans from the largest total down and stops at the first one below the threshold. i is
		// left at that index, or at -1 when every term passes.
		for (i = nTerms - 1; i >= 0; i--)
			if (sortedTotalNOccurrences[i] < minTotalNOccurrences)
				break;
		
		// For example, [1,2,2,5,7,9] with threshold 5 stops at i = 2, giving 5 - 2 = 3. Threshold
		// 1 leaves i = -1, giving 6.
		final int nTermsAboveOccurrenceThreshold = (nTerms - 1) - i;
		
		// The label text is set on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				nTermsLabel.setText("Of the " + nTerms + " terms, " + nTermsAboveOccurrenceThreshold + " meet the threshold.");
			}
		});
	}
}
