/*
 * Wizard step for term maps that chooses how many terms to keep by relevance score. On entry it
 * clones panel 7c's data and removes the terms below the occurrence threshold stored there. It
 * then shows the remaining count and sets the spinner from 3 to that count, with 60% of it as the
 * default. Next stores the chosen number. Finish removes the surplus terms and passes the data to
 * the wizard.
 */
package com.lanvonix;

import com.lanvonix.ui.NumberSpinner;
import com.lanvonix.ui.SpringUtilities;
import com.lanvonix.wizard.WizardPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.NumberFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

public class CreateMapWizardPanel8c extends WizardPanel
{
	public static final String IDENTIFIER = "8c";

	private JLabel relevanceScoreLabel;
	private NumberSpinner nTermsSpinner;
		
	private CreateMapWizardDataTermMap data;
	
	public CreateMapWizardPanel8c(NumberFormat numberFormat)
	{			
		super(IDENTIFIER, "Choose number of terms");
		setFinishable(true);

		relevanceScoreLabel = new JLabel();
		relevanceScoreLabel.setAlignmentX(0.0f);
		
		JLabel nTermsLabel = new JLabel("Number of terms to be selected:");

		nTermsSpinner = new NumberSpinner(numberFormat);
		nTermsSpinner.setPreferredSize(new Dimension(68, nTermsSpinner.getPreferredSize().height));
		nTermsLabel.setLabelFor(nTermsSpinner);
		
		JPanel nTermsPanel = new JPanel(); 
		nTermsPanel.setLayout(new SpringLayout());
		nTermsPanel.setAlignmentX(0.0f);
		nTermsPanel.add(nTermsLabel);
		nTermsPanel.add(Box.createHorizontalStrut(6));		
		nTermsPanel.add(nTermsSpinner);
		nTermsPanel.add(Box.createHorizontalGlue());
		SpringUtilities.makeCompactGrid(nTermsPanel, 1, 4, 0, 0, 0, 0);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(relevanceScoreLabel);
		add(Box.createVerticalStrut(6));
		add(nTermsPanel);
		add(new JPanel(new BorderLayout()));
	}

	@Override
	public Object getNextPanelIdentifier()
	{
		return "9c";
	}
	
	@Override
	public void enterPanelNext()
	{			
		CreateMapWizardPanel7c panel7c = (CreateMapWizardPanel7c)getWizard().getPanel(CreateMapWizardPanel7c.IDENTIFIER);
		
		data = panel7c.getData().clone();
	
		// Panel 7c only records its threshold on Next, so the infrequent terms are actually
		// removed here, on the clone.
		data.getTermMapPreprocessor().removeInfrequentNPs(data.getMinTotalNOccurrences(), data.getBinaryCounting());

		// Copied into a final local so the queued Runnable can read it.
		final int nTerms = data.getTermMapPreprocessor().getNNPs();
		
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				relevanceScoreLabel.setText("<html>For each of the " + nTerms + " terms, a relevance score will be calculated. " +
						"Based on this score, the most relevant terms will be selected. " +
						"The default choice is to select the 60% most relevant terms.</html>");
			}
		});

		final int minNTerms = 3;
		final int maxNTerms = data.getTermMapPreprocessor().getNNPs();
		
		// Rounds 60% of the count to the nearest integer, with 3 as the floor. For example, 50
		// terms gives 30.5, which truncates to 30. Four terms gives 2.9, which truncates to 2 and
		// is raised to 3.
		final int defaultNTerms = Math.max((int)(0.6 * maxNTerms + 0.5), 3); // Select 60% of the terms
		final int stepSizeNTerms = 1;
		
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				nTermsSpinner.setValues(defaultNTerms, minNTerms, maxNTerms, stepSizeNTerms);
			}
		});
	}
	
	@Override
	public void exitPanelNext()
	{
		data.setNTerms(getNTerms());
	}

	/**
	 * Removes the terms with the lowest relevance scores and passes the results to the wizard
	 */
	@Override
	public void exitPanelFinish()
	{
		// Stores the spinner value first, because the removal count below reads it back from the
		// data. For example, 50 terms with 30 chosen removes 20.
		exitPanelNext();
		
		getWizard().setBusyDescription("Calculating relevance scores...");
		
		// Remove terms with a low relevance score
		data.getTermMapPreprocessor().removeIrrelevantNPs(data.getTermMapPreprocessor().getNNPs() - data.getNTerms(), 2, data.getBinaryCounting());
		
		// Clears the busy message after scoring and removal finish.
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
		// Dropping the clone means the next forward entry rebuilds it from panel 7c.
		data = null;
	}
	
	public CreateMapWizardDataTermMap getData()
	{
		return data;
	}
	
	private int getNTerms()
	{
		return nTermsSpinner.getValue().intValue();
	}
}
