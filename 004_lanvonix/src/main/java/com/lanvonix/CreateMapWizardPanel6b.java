/*
 * Lets the user set a minimum number of occurrences and a minimum number of citations that items
 * must meet before a bibliographic map is built, and shows how many items pass both. On entry it
 * clones panel 5b's data and derives each spinner's range and default from the preprocessor's
 * per-item occurrence and citation arrays. It then picks which rows to show from the analysis type
 * and data source. Each spinner's listener recomputes the other spinner's maximum as the
 * third-largest value among items passing this threshold, then recounts the items. On finish it
 * stores both values, removes items below them, and trims the rest to at most 1000 items by total
 * link strength.
 */
package com.lanvonix;

import com.lanvonix.mappreprocessor.bibmap.BibCoupDocumentsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CitDocumentsMapPreprocessor;
import com.lanvonix.ui.HelpLabel;
import com.lanvonix.ui.NumberSpinner;
import com.lanvonix.ui.SpringUtilities;
import com.lanvonix.wizard.WizardPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class CreateMapWizardPanel6b extends WizardPanel {
	/**
	 * Key by which the wizard looks up this panel, in the same way getNextPanelIdentifier names
	 * panel 7b.
	 */
	public final static String IDENTIFIER = "6b";
	
	private JLabel minTotalNOccurrencesLabel;
	private NumberSpinner minTotalNOccurrencesSpinner;
	private JPanel minTotalNOccurrencesPanel;
	private JLabel minTotalNCitationsLabel;
	private NumberSpinner minTotalNCitationsSpinner;
	private HelpLabel minTotalNCitationsHelpLabel;
	private JPanel minTotalNCitationsPanel;
	private JLabel nItemsLabel;
	/**
	 * Working copy of the map data, set in enterPanelNext and cleared by resetPanel; the spinner
	 * listeners and updateNItemsLabel read it, so they depend on the panel having been entered.
	 */
	private CreateMapWizardDataBibliographicMap data;
	
	public CreateMapWizardPanel6b(NumberFormat numberFormat) {
		super(IDENTIFIER, "Choose threshold");
		setFinishable(true);
		// Minimum number of occurrences
		minTotalNOccurrencesLabel = new JLabel();
		minTotalNOccurrencesSpinner = new NumberSpinner(numberFormat);
		minTotalNOccurrencesLabel.setLabelFor(minTotalNOccurrencesSpinner);
		minTotalNOccurrencesSpinner.setPreferredSize(
			new Dimension(68, minTotalNOccurrencesSpinner.getPreferredSize().height)
		);
		minTotalNOccurrencesSpinner.addChangeListener(
			new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					// When the occurrence threshold changes, the citation spinner's maximum is
					// recomputed over the items that still meet it, and the item count is
					// refreshed with both current values.
					updateMinTotalNCitationsSpinner(getMinTotalNOccurrences());
					updateNItemsLabel(getMinTotalNOccurrences(), getMinTotalNCitations());
				}
			}
		);
		// Minimum number of citations
		minTotalNCitationsLabel = new JLabel();
		minTotalNCitationsSpinner = new NumberSpinner(numberFormat);
		minTotalNCitationsLabel.setLabelFor(minTotalNCitationsSpinner);
		minTotalNCitationsSpinner.setPreferredSize(
			new Dimension(68, minTotalNCitationsSpinner.getPreferredSize().height)
		);
		minTotalNCitationsSpinner.addChangeListener(
			new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					// Mirror of the occurrence listener: a new citation threshold bounds the
					// occurrence spinner, then the count is refreshed.
					updateMinTotalNOccurrencesSpinner(getMinTotalNCitations());
					updateNItemsLabel(getMinTotalNOccurrences(), getMinTotalNCitations());
				}
			}
		);
		minTotalNCitationsHelpLabel = new HelpLabel("", true);
		minTotalNCitationsHelpLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Number of items
		nItemsLabel = new JLabel();
		nItemsLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		// minTotalNOccurrencesPanel
		minTotalNOccurrencesPanel = new JPanel();
		minTotalNOccurrencesPanel.setLayout(new SpringLayout());
		minTotalNOccurrencesPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		minTotalNOccurrencesPanel.add(minTotalNOccurrencesLabel);
		minTotalNOccurrencesPanel.add(Box.createHorizontalStrut(6));
		minTotalNOccurrencesPanel.add(minTotalNOccurrencesSpinner);
		minTotalNOccurrencesPanel.add(Box.createHorizontalGlue());
		// One row of four cells: label, 6-pixel gap, spinner, and glue that absorbs spare width so
		// the row stays packed to the left.
		SpringUtilities.makeCompactGrid(minTotalNOccurrencesPanel,
			1, 4,
			0, 0,
			0, 0
		);
		// minTotalNCitationsPanel
		minTotalNCitationsPanel = new JPanel();
		minTotalNCitationsPanel.setLayout(new SpringLayout());
		minTotalNCitationsPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
		minTotalNCitationsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		minTotalNCitationsPanel.add(minTotalNCitationsLabel);
		minTotalNCitationsPanel.add(Box.createHorizontalStrut(6));
		minTotalNCitationsPanel.add(minTotalNCitationsSpinner);
		minTotalNCitationsPanel.add(Box.createHorizontalStrut(6));
		minTotalNCitationsPanel.add(minTotalNCitationsHelpLabel);
		minTotalNCitationsPanel.add(Box.createHorizontalGlue());
		// One row of six cells; the second gap and the help label sit to the right of the spinner,
		// before the trailing glue.
		SpringUtilities.makeCompactGrid(minTotalNCitationsPanel,
			1, 6,
			0, 0,
			0, 0
		);
		// this
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(minTotalNOccurrencesPanel);
		add(minTotalNCitationsPanel);
		add(Box.createVerticalStrut(9));
		add(nItemsLabel);
		// Empty filler panel that takes the remaining vertical space, so the rows above stay at
		// the top.
		add(new JPanel(new BorderLayout()));
	}

	@Override
	public Object getNextPanelIdentifier() {
		return CreateMapWizardPanel7b.IDENTIFIER;
	}
    
	@Override
	public void enterPanelNext() {
		CreateMapWizardPanel5b panel5b = (CreateMapWizardPanel5b)getWizard().getPanel(CreateMapWizardPanel5b.IDENTIFIER);
		// Works on a clone of panel 5b's data, so the thresholds set here go on a separate object
		// from that panel's data.
		data = panel5b.getData().clone();
		// Minimum number of occurrences
		minTotalNOccurrencesLabel.setText("Minimum number of " + data.getLinkTypeLabel1().toLowerCase() + " of " + ((data.getItemTypeLabel(false).charAt(0) == 'A') || (data.getItemTypeLabel(false).charAt(0) == 'O') ? "an" : "a") + " " + data.getItemTypeLabel(false).toLowerCase() + ":");
		int[] sortedTotalNOccurrences = data.getBibMapPreprocessor().getNOccurrences();
		Arrays.sort(sortedTotalNOccurrences);
		final int minMinTotalNOccurrences = 1;
		// The upper bound is the third-largest occurrence count, so at least three items can meet
		// the highest allowed threshold. For sorted counts [1, 2, 4, 7, 9] this is index 2, value
		// 4, which is met by 4, 7 and 9; ties can let more items pass.
		final int maxMinTotalNOccurrences = sortedTotalNOccurrences[sortedTotalNOccurrences.length - 3];
		final int defaultMinTotalNOccurrences;
		// Analysis types 6 and 11 are the document-level analyses (citation and bibliographic coupling)
		if ((data.getAnalysisType() == 6) || (data.getAnalysisType() == 11)) {
			defaultMinTotalNOccurrences = 1;
		} else
		if ((data.getAnalysisType() == 0) || (data.getAnalysisType() == 1) || (data.getAnalysisType() == 2) || (data.getAnalysisType() == 3) || (data.getAnalysisType() == 4) || (data.getAnalysisType() == 5) || (data.getAnalysisType() == 7) || (data.getAnalysisType() == 8) || (data.getAnalysisType() == 9) || (data.getAnalysisType() == 10) || (data.getAnalysisType() == 12) || (data.getAnalysisType() == 13) || (data.getAnalysisType() == 14) || (data.getAnalysisType() == 15)) {
			// The default is 5 but never above the maximum; if the third-largest count is 3, the
			// default becomes 3.
			defaultMinTotalNOccurrences = Math.min(5, maxMinTotalNOccurrences);
		} else {
			// Analysis types not listed in either branch default to 20, capped in the same way.
			defaultMinTotalNOccurrences = Math.min(20, maxMinTotalNOccurrences);
		}
		final int stepSizeMinTotalNOccurrences = 1;
		// The spinner receives its values later, on the event dispatch thread, so the code below
		// uses the computed defaults directly rather than reading them back from the spinners.
		SwingUtilities.invokeLater(
			new Runnable() {
				@Override
				public void run() {
					minTotalNOccurrencesSpinner.setValues(
						defaultMinTotalNOccurrences,
						minMinTotalNOccurrences, maxMinTotalNOccurrences,
						stepSizeMinTotalNOccurrences
					);
				}
			}
		);
		// Minimum number of citations
		minTotalNCitationsLabel.setText("Minimum number of citations of " + ((data.getItemTypeLabel(false).charAt(0) == 'A') || (data.getItemTypeLabel(false).charAt(0) == 'O') ? "an" : "a") + " " + data.getItemTypeLabel(false).toLowerCase() + ":");
		// Gives the citation label the occurrence label's preferred size, so the two spinners line
		// up in one column.
		minTotalNCitationsLabel.setPreferredSize(minTotalNOccurrencesLabel.getPreferredSize());
		if ((data.getAnalysisType() == 6) || (data.getAnalysisType() == 11)) {
			minTotalNCitationsHelpLabel.setHelpText("<html>The number of citations of a document equals the total number of citations the document has received in " + data.getDataSourceLabel() + ".</html>");
		} else {
			minTotalNCitationsHelpLabel.setHelpText("<html>The number of citations of " + ((data.getItemTypeLabel(false).charAt(0) == 'A') || (data.getItemTypeLabel(false).charAt(0) == 'O') ? "an" : "a") + " " + data.getItemTypeLabel(false).toLowerCase() + " equals the total number of citations the documents of the " + data.getItemTypeLabel(false).toLowerCase() + " have received in " + data.getDataSourceLabel() + ".</html>");
		}
		int[] totalNOccurrences = data.getBibMapPreprocessor().getNOccurrences();
		int[] totalNCitations = data.getBibMapPreprocessor().getNCitations();
		ArrayList<Integer> sortedTotalNCitations = new ArrayList<>();
		for (int i = 0; i < totalNCitations.length; i++) {
			// The citation maximum is computed only over items that meet the default occurrence
			// threshold, matching the spinner's starting value. With a default of 5, an item with
			// 3 occurrences and 500 citations does not raise the bound.
			if (totalNOccurrences[i] >= defaultMinTotalNOccurrences) {
				sortedTotalNCitations.add(totalNCitations[i]);
			}
		}
		Collections.sort(sortedTotalNCitations);
		final int minMinTotalNCitations = 0;
		// The third-largest citation count among those items, following the same rule as the
		// occurrence maximum.
		final int maxMinTotalNCitations = sortedTotalNCitations.get(sortedTotalNCitations.size() - 3);
		final int defaultMinTotalNCitations = Math.min(0, maxMinTotalNCitations);
		final int stepSizeMinTotalNCitations = 1;
		SwingUtilities.invokeLater(
			new Runnable() {
				@Override
				public void run() {
					minTotalNCitationsSpinner.setValues(
						defaultMinTotalNCitations,
						minMinTotalNCitations, maxMinTotalNCitations,
						stepSizeMinTotalNCitations
					);
				}
			}
		);
		// Number of items
		updateNItemsLabel(defaultMinTotalNOccurrences, defaultMinTotalNCitations);
		// Visibility
		if ((data.getAnalysisType() == 6) || (data.getAnalysisType() == 11)) {
			// For analyses 6 and 11 the occurrence row is hidden, and the default of 1 computed
			// above remains its value.
			minTotalNOccurrencesPanel.setVisible(false);
		} else {
			minTotalNOccurrencesPanel.setVisible(true);
		}
		// The citation row shows only for the listed data sources, and only when the analysis type
		// is none of 3, 4, 5, 16, 17 or 18. When it is hidden, its default of 0 lets any item with
		// zero or more citations through.
		if (
			((data.getDataSource() == 0) || (data.getDataSource() == 1) || (data.getDataSource() == 2) || (data.getDataSource() == 3) || (data.getDataSource() == 8) || (data.getDataSource() == 9) || (data.getDataSource() == 10) || (data.getDataSource() == 11) || (data.getDataSource() == 12) || (data.getDataSource() == 13) || (data.getDataSource() == 14)) &&
			(data.getAnalysisType() != 3) &&
			(data.getAnalysisType() != 4) &&
			(data.getAnalysisType() != 5) &&
			(data.getAnalysisType() != 16) &&
			(data.getAnalysisType() != 17) &&
			(data.getAnalysisType() != 18)
		) {
			minTotalNCitationsPanel.setVisible(true);
		} else {
			minTotalNCitationsPanel.setVisible(false);
		}
		// Title
		setTitle("Choose threshold" + (((minTotalNOccurrencesPanel.isVisible()) && (minTotalNCitationsPanel.isVisible())) ? "s" : ""));
	}

	@Override
	public void exitPanelNext() {
		// Copies both spinner values into the working data; exitPanelFinish depends on this before
		// it filters.
		data.setMinTotalNOccurrences(getMinTotalNOccurrences());
		data.setMinTotalNCitations(getMinTotalNCitations());
	}

	@Override
	public void exitPanelFinish() {
		// Runs the same save as Next, so the filtering below uses the values currently shown in
		// the spinners.
		exitPanelNext();
		// Apply minimum number of occurrences and minimum number of citations
		data.getBibMapPreprocessor().removeItemsBasedOnNOccurrencesAndNCitations(data.getMinTotalNOccurrences(), data.getMinTotalNCitations());
		// Number of items
		int nItems = Math.min(1000, data.getBibMapPreprocessor().getNItems());
		// Caps the map at 1000 items. With 1500 items left after threshold filtering, 500 are
		// removed based on total link strength; with 800 left, the removal count is 0.
		data.setNItems(nItems);
		// Link strength threshold
		data.getBibMapPreprocessor().removeItemsBasedOnTotalLinkStrength(data.getBibMapPreprocessor().getNItems() - nItems);
		// Labels
		if (data.getAnalysisType() == 6) {
			((CitDocumentsMapPreprocessor)data.getBibMapPreprocessor()).updateLabels();
		} else if (data.getAnalysisType() == 11) {
			((BibCoupDocumentsMapPreprocessor)data.getBibMapPreprocessor()).updateLabels();
		}
		// Results
		getWizard().setResults(data);
	}

	@Override
	public void exitPanelCancel() {
	}

	@Override
	public void resetPanel() {
		// Dropping the working copy means the next entry rebuilds it from panel 5b.
		data = null;
	}
	
	public CreateMapWizardDataBibliographicMap getData() {
		return data;
	}
	
	private int getMinTotalNOccurrences() {
		return minTotalNOccurrencesSpinner.getValue().intValue();
	}
	
	private int getMinTotalNCitations() {
		return minTotalNCitationsSpinner.getValue().intValue();
	}
	
	/**
	 * Sets the occurrence spinner's upper bound to the third-largest occurrence count among items
	 * with at least the given number of citations. For example, if the passing items have
	 * occurrences [2, 3, 8, 11], the bound is 3. The new maximum is applied on the event dispatch
	 * thread.
	 */
	private void updateMinTotalNOccurrencesSpinner(int minTotalNCitations) {
		int[] totalNOccurrences = data.getBibMapPreprocessor().getNOccurrences();
		int[] totalNCitations = data.getBibMapPreprocessor().getNCitations();
		ArrayList<Integer> sortedTotalNOccurrences = new ArrayList<>();
		for (int i = 0; i < totalNOccurrences.length; i++) {
			if (totalNCitations[i] >= minTotalNCitations) {
				sortedTotalNOccurrences.add(totalNOccurrences[i]);
			}
		}
		Collections.sort(sortedTotalNOccurrences);
		final int maxMinTotalNOccurrences = sortedTotalNOccurrences.get(sortedTotalNOccurrences.size() - 3);
		SwingUtilities.invokeLater(
			new Runnable() {
				@Override
				public void run() {
					minTotalNOccurrencesSpinner.setMaximum(maxMinTotalNOccurrences);
				}
			}
		);
    }
				
	/**
	 * Mirror of the method above: bounds the citation spinner by the third-largest citation count
	 * among items that meet the occurrence threshold.
	 */
	private void updateMinTotalNCitationsSpinner(int minTotalNOccurrences) {
		int[] totalNOccurrences = data.getBibMapPreprocessor().getNOccurrences();
		int[] totalNCitations = data.getBibMapPreprocessor().getNCitations();
		ArrayList<Integer> sortedTotalNCitations = new ArrayList<>();
		for (int i = 0; i < totalNCitations.length; i++) {
			if (totalNOccurrences[i] >= minTotalNOccurrences) {
				sortedTotalNCitations.add(totalNCitations[i]);
			}
		}
		Collections.sort(sortedTotalNCitations);
		final int maxMinTotalNCitations = sortedTotalNCitations.get(sortedTotalNCitations.size() - 3);
		SwingUtilities.invokeLater(
			new Runnable() {
				@Override
				public void run() {
					minTotalNCitationsSpinner.setMaximum(maxMinTotalNCitations);
				}
			}
		);
	}
	
	/**
	 * Counts the items that meet both thresholds together. For occurrences [1, 5, 9], citations
	 * [0, 2, 0] and thresholds 5 and 1, only the middle item passes, giving 1. The text is set on
	 * the event dispatch thread and pluralises "threshold" when both rows are visible.
	 */
	private void updateNItemsLabel(int minTotalNOccurrences, int minTotalNCitations) {
		int[] totalNOccurrences = data.getBibMapPreprocessor().getNOccurrences();
		int[] totalNCitations = data.getBibMapPreprocessor().getNCitations();
		final int nItems = totalNOccurrences.length;
		int nItemsAboveOccurrenceThreshold = 0;
		for (int i = 0;i < nItems; i++) {
			if ((totalNOccurrences[i] >= minTotalNOccurrences) && (totalNCitations[i] >= minTotalNCitations)) {
				nItemsAboveOccurrenceThreshold++;
			}
		}
		final int finalNItemsAboveOccurrenceThreshold = nItemsAboveOccurrenceThreshold;
		SwingUtilities.invokeLater(
			new Runnable() {
				@Override
				public void run() {
					nItemsLabel.setText("Of the " + nItems + " " + data.getItemTypeLabel(true).toLowerCase() + ", " + finalNItemsAboveOccurrenceThreshold + " meet the threshold" + (((minTotalNOccurrencesPanel.isVisible()) && (minTotalNCitationsPanel.isVisible())) ? "s" : "") + ".");
				}
			}
		);
    }
}
