/*
 * A wizard step that lets the user choose how many items of a bibliographic map to keep. On entry
 * it clones the data of the step it came from, either "3b" or "4b", then fills its explanatory
 * label and number spinner from the item count left in that data. Leaving forward stores the
 * spinner value in the data. Finishing also trims the preprocessor's items down to that number and
 * hands the data to the wizard as its results. resetPanel clears the data so that the next entry
 * starts from the earlier step again.
 */
package com.lanvonix;

import com.lanvonix.ui.NumberSpinner;
import com.lanvonix.ui.SpringUtilities;
import com.lanvonix.wizard.WizardPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.text.NumberFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

public class CreateMapWizardPanel5b extends WizardPanel {
	public static final String IDENTIFIER = "5b";
		
	private JLabel totalNCooccurrencesLabel;
	private JLabel nItemsLabel;
	private NumberSpinner nItemsSpinner;
	
	private CreateMapWizardDataBibliographicMap data;
	
	public CreateMapWizardPanel5b(NumberFormat integerFormat) {
		super(IDENTIFIER);
		
		setFinishable(true);
		
		totalNCooccurrencesLabel = new JLabel();
		totalNCooccurrencesLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

		nItemsLabel = new JLabel();
		nItemsLabel.setLabelFor(nItemsSpinner);
		nItemsSpinner = new NumberSpinner(integerFormat);
		// Fixes the width at 68 pixels and keeps the spinner's own preferred height.
		nItemsSpinner.setPreferredSize(new Dimension(68, nItemsSpinner.getPreferredSize().height));
		JPanel nItemsPanel = new JPanel();
		nItemsPanel.setLayout(new SpringLayout());
		nItemsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		nItemsPanel.add(nItemsLabel);
		nItemsPanel.add(Box.createHorizontalStrut(6));
		nItemsPanel.add(nItemsSpinner);
		nItemsPanel.add(Box.createHorizontalGlue());
		// Lays out one row of four cells (label, 6-pixel gap, spinner, glue) with no padding.
		SpringUtilities.makeCompactGrid(nItemsPanel, 1, 4, 0, 0, 0, 0);
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(totalNCooccurrencesLabel);
		add(Box.createVerticalStrut(6));
		add(nItemsPanel);
		// An empty panel added last takes the remaining vertical space, so the label and spinner
		// row stay at the top.
		add(new JPanel(new BorderLayout()));
	}

	public Object getNextPanelIdentifier() {
		return "6b"; 
	}
	
	public void enterPanelNext() {
		// Works on a clone of the earlier step's data so that going back leaves that step's data
		// as it was.
		if (getBackPanelIdentifier().equals("3b")) {
			CreateMapWizardPanel3b panel3b = (CreateMapWizardPanel3b)getWizard().getPanel("3b");
			data = panel3b.getData().clone();
		}
		else if (getBackPanelIdentifier().equals("4b")) {
			CreateMapWizardPanel4b panel4b = (CreateMapWizardPanel4b)getWizard().getPanel("4b");
			data = panel4b.getData().clone();
			
			// When coming from "4b", that step's minimum occurrence and citation thresholds are
			// applied here, before the item count is read.
			data.getBibMapPreprocessor().removeItemsBasedOnNOccurrencesAndNCitations(data.getMinTotalNOccurrences(), data.getMinTotalNCitations());
		}
		
		setTitle("Choose number of " + data.getItemTypeLabel(true).toLowerCase());
		// Analysis type 6 gets a text about counting links. Every other type gets a text about
		// total link strength.
		if (data.getAnalysisType() == 6) {
			totalNCooccurrencesLabel.setText("<html>For each of the " + data.getBibMapPreprocessor().getNItems() + " " + data.getItemTypeLabel(true).toLowerCase() + ", the number of " + data.getLinkTypeLabel3().toLowerCase() + " will be calculated. The " + data.getItemTypeLabel(true).toLowerCase() + " with the largest number of links will be selected.</html>");
		}
		else {
			totalNCooccurrencesLabel.setText("<html>For each of the " + data.getBibMapPreprocessor().getNItems() + " " + data.getItemTypeLabel(true).toLowerCase() + ", the total strength of the " + data.getLinkTypeLabel3().toLowerCase() + " with other " + data.getItemTypeLabel(true).toLowerCase() + " will be calculated. The " + data.getItemTypeLabel(true).toLowerCase() + " with the greatest total link strength will be selected.</html>");
		}
		nItemsLabel.setText("Number of " + data.getItemTypeLabel(true).toLowerCase() + " to be selected:");
		final int maxNItems = data.getBibMapPreprocessor().getNItems(); 
		// The default is 500, capped at the number of items: 320 items give 320, and 2000 items
		// give 500.
		final int defaultNItems = Math.min(500, maxNItems);
		// Passes the spinner's new values through invokeLater, so they are applied on the event
		// dispatch thread.
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
					nItemsSpinner.setValues(defaultNItems, 3, maxNItems, 1);
				}
			}
		);
	}
	
	public void exitPanelNext() {
		data.setNItems(getNItems());
	}
	
	public void exitPanelCancel() {
	}

	public void exitPanelFinish() {
		exitPanelNext();

		// The removal count is the current item count minus the chosen number. For example, 1200
		// items with 500 chosen removes 700.
		data.getBibMapPreprocessor().removeItemsBasedOnTotalLinkStrength(data.getBibMapPreprocessor().getNItems() - data.getNItems());

		getWizard().setResults(data);
	}
	
	public void resetPanel() {
		data = null;
	}
	
	public CreateMapWizardDataBibliographicMap getData() {
		return data;
	}
	
	private int getNItems() {
		return nItemsSpinner.getValue().intValue();
	}
}
