/*
 * Wizard step that picks how many items a bibliographic map keeps. On entry it clones the data of
 * the panel it came back from (5b or 6b). For 6b it also applies that panel's occurrence and
 * citation thresholds to the clone. It then fills in the label text and sets the spinner range
 * from the remaining item count. Next only stores the chosen count. Finish also removes the
 * surplus items, refreshes labels for analysis types 6 and 11, and hands the data to the wizard as
 * its results.
 */
package com.lanvonix;

import com.lanvonix.mappreprocessor.bibmap.BibCoupDocumentsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CitDocumentsMapPreprocessor;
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

public class CreateMapWizardPanel7b extends WizardPanel
{
	public static final String IDENTIFIER = "7b";
	
	private JLabel totalNCooccurrencesLabel;
	private JLabel nItemsLabel;
	private NumberSpinner nItemsSpinner;

	private CreateMapWizardDataBibliographicMap data;
		
	public CreateMapWizardPanel7b(NumberFormat numberFormat)
	{
		super(IDENTIFIER);
		// Marks this panel as one the wizard can finish from, which leads to exitPanelFinish
		// rather than only to panel 8b.
		setFinishable(true);

		totalNCooccurrencesLabel = new JLabel();
		totalNCooccurrencesLabel.setAlignmentX(0.0f);
		
		nItemsLabel = new JLabel();
		
		nItemsSpinner = new NumberSpinner(numberFormat);
		// Fixes the spinner width at 68 pixels and keeps its natural height.
		nItemsSpinner.setPreferredSize(new Dimension(68, nItemsSpinner.getPreferredSize().height));
		nItemsLabel.setLabelFor(nItemsSpinner);
		
		JPanel nItemsPanel = new JPanel(); 
		nItemsPanel.setLayout(new SpringLayout());
		nItemsPanel.setAlignmentX(0.0f);
		nItemsPanel.add(nItemsLabel);
		nItemsPanel.add(Box.createHorizontalStrut(6));		
		nItemsPanel.add(nItemsSpinner);
		nItemsPanel.add(Box.createHorizontalGlue());
		// One row of four cells with no padding. The trailing glue takes any spare width, so the
		// label and spinner stay at the left.
		SpringUtilities.makeCompactGrid(nItemsPanel, 1, 4, 0, 0, 0, 0);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(totalNCooccurrencesLabel);
		add(Box.createVerticalStrut(6));
		add(nItemsPanel);
		// This empty filler at the bottom of the vertical box takes the leftover height, which
		// keeps the controls at the top.
		add(new JPanel(new BorderLayout()));
	}
	
	@Override
	public Object getNextPanelIdentifier()
	{
		return "8b";
	}
	
	@Override
	public void enterPanelNext()
	{			
		// The back panel identifier decides which earlier panel's data is the source.
		if (getBackPanelIdentifier().equals("5b"))
		{
			CreateMapWizardPanel5b panel5b = (CreateMapWizardPanel5b)getWizard().getPanel("5b");
			// The panel works on a clone, because the finish step below removes items from this
			// data.
			data = panel5b.getData().clone();
		} else if (getBackPanelIdentifier().equals("6b"))
		{
			CreateMapWizardPanel6b panel6b = (CreateMapWizardPanel6b)getWizard().getPanel("6b");
			data = panel6b.getData().clone();
			// On the 6b route, the minimum occurrence and citation thresholds chosen there are
			// applied before the items are counted for the labels and the spinner.
			data.getBibMapPreprocessor().removeItemsBasedOnNOccurrencesAndNCitations(data.getMinTotalNOccurrences(), data.getMinTotalNCitations());
		}
		
		setTitle("Choose number of " + data.getItemTypeLabel(true).toLowerCase());
		
		// Analysis type 6 describes selection by number of links; every other type describes
		// selection by total link strength.
		if (data.getAnalysisType() == 6)
			totalNCooccurrencesLabel.setText(
				"<html>For each of the " + data.getBibMapPreprocessor().getNItems() + " " + data.getItemTypeLabel(true).toLowerCase() + ", " +
				"the number of " + data.getLinkTypeLabel3().toLowerCase() + " will be calculated. The " + data.getItemTypeLabel(true).toLowerCase() + " with the largest number of links will be selected.</html>");
		else
			totalNCooccurrencesLabel.setText(
				"<html>For each of the " + data.getBibMapPreprocessor().getNItems() + " " + data.getItemTypeLabel(true).toLowerCase() + ", " +
				"the total strength of the " + data.getLinkTypeLabel3().toLowerCase() + " with other " + data.getItemTypeLabel(true).toLowerCase() + " will be calculated. " +
				"The " + data.getItemTypeLabel(true).toLowerCase() + " with the greatest total link strength will be selected.</html>");
		
		nItemsLabel.setText("Number of " + data.getItemTypeLabel(true).toLowerCase() + " to be selected:");

		{
			// The spinner range runs from 3 up to the current item count. The default is capped at
			// 1000, so 250 items give a default of 250 and 4000 items give 1000.
			final int maxNItems = data.getBibMapPreprocessor().getNItems();
			final int minNItems = 3;
			
			final int defaultNItems = Math.min(1000, maxNItems);
			final int stepSizeNItems = 1;
	
			// setValues is queued on the Swing event thread rather than called here.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					nItemsSpinner.setValues(defaultNItems, minNItems, maxNItems, stepSizeNItems);
				}
			});
		}
	}
	
	@Override
	public void exitPanelNext() throws Throwable
	{
		data.setNItems(getNItems());
	}
	
	@Override
	public void exitPanelFinish() throws Throwable
	{
		exitPanelNext();
		
		// Passes the surplus count to the preprocessor. For example, 4000 items with 1000 chosen
		// gives 3000 to remove.
		data.getBibMapPreprocessor().removeItemsBasedOnTotalLinkStrength(data.getBibMapPreprocessor().getNItems() - data.getNItems());
		
		// Labels are refreshed only for types 6 and 11. Each casts the preprocessor to its
		// matching subclass.
		if (data.getAnalysisType() == 6)
			((CitDocumentsMapPreprocessor)data.getBibMapPreprocessor()).updateLabels();
		else if (data.getAnalysisType() == 11)
			((BibCoupDocumentsMapPreprocessor)data.getBibMapPreprocessor()).updateLabels();
		
		getWizard().setResults(data);
	}
	
	@Override
	public void exitPanelCancel()
	{
	}

	@Override
	public void resetPanel()
	{
		// Dropping the clone means the next forward entry rebuilds it from the earlier panel.
		data = null;
	}
	
	public CreateMapWizardDataBibliographicMap getData()
	{
		return data;
	}
	
	private int getNItems()
	{
		return nItemsSpinner.getValue().intValue();
	}
}
