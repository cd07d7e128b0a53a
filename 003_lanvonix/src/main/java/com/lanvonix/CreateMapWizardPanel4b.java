/*
 * Builds the wizard step where the user picks thresholds on item occurrences and citations before
 * a bibliographic map is created. On entry it clones the data from panel 3b, sets labels and help
 * text from it, and computes each spinner's default and upper bound from the per-item occurrence
 * and citation counts. A change to either spinner recomputes the other spinner's upper bound and
 * the count of items meeting both thresholds. Leaving with Next copies the two thresholds into the
 * clone. Finishing also removes the items below them, keeps at most 500 and hands the data to the
 * wizard as the result.
 */
package com.lanvonix;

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
public class CreateMapWizardPanel4b extends WizardPanel {
	public final static String IDENTIFIER = "4b";

	private JLabel minTotalNOccurrencesLabel;
	private NumberSpinner minTotalNOccurrencesSpinner;
	private JPanel minTotalNOccurrencesPanel;
	private JLabel minTotalNCitationsLabel;
	private NumberSpinner minTotalNCitationsSpinner;
	private HelpLabel minTotalNCitationsHelpLabel;
	private JPanel minTotalNCitationsPanel;
	private JLabel nItemsLabel;
	/**
	 * Clone made on entry and edited by this panel; null after resetPanel, and exposed to other
	 * code through getData.
	 */
	private CreateMapWizardDataBibliographicMap data;

	public CreateMapWizardPanel4b(NumberFormat numberFormat) {
		super(IDENTIFIER, "Choose threshold");
		setFinishable(true);

		minTotalNOccurrencesLabel = new JLabel();
		minTotalNOccurrencesSpinner = new NumberSpinner(numberFormat);
		minTotalNOccurrencesLabel.setLabelFor(minTotalNOccurrencesSpinner);
		// Spinner width is fixed at 68 pixels while its preferred height is kept.
		minTotalNOccurrencesSpinner.setPreferredSize(new Dimension(68, minTotalNOccurrencesSpinner.getPreferredSize().height));
		// Raising the occurrence threshold can shrink the set of items, so the citation spinner's
		// upper bound and the item count are recomputed on every change.
		minTotalNOccurrencesSpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				updateMinTotalNCitationsSpinner(getMinTotalNOccurrences());
				updateNItemsLabel(getMinTotalNOccurrences(), getMinTotalNCitations());
			}
		});
		minTotalNCitationsLabel = new JLabel();
		minTotalNCitationsSpinner = new NumberSpinner(numberFormat);
		minTotalNCitationsLabel.setLabelFor(minTotalNCitationsSpinner);
		minTotalNCitationsSpinner.setPreferredSize(new Dimension(68, minTotalNCitationsSpinner.getPreferredSize().height));
		minTotalNCitationsSpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				updateMinTotalNOccurrencesSpinner(getMinTotalNCitations());
				updateNItemsLabel(getMinTotalNOccurrences(), getMinTotalNCitations());
			}
		});
		minTotalNCitationsHelpLabel = new HelpLabel("", true);
		minTotalNCitationsHelpLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		nItemsLabel = new JLabel();
		nItemsLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

		minTotalNOccurrencesPanel = new JPanel();
		minTotalNOccurrencesPanel.setLayout(new SpringLayout());
		minTotalNOccurrencesPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		minTotalNOccurrencesPanel.add(minTotalNOccurrencesLabel);
		minTotalNOccurrencesPanel.add(Box.createHorizontalStrut(6));
		minTotalNOccurrencesPanel.add(minTotalNOccurrencesSpinner);
		minTotalNOccurrencesPanel.add(Box.createHorizontalGlue());
		// One row of four cells, matching the label, strut, spinner and glue added above.
		SpringUtilities.makeCompactGrid(minTotalNOccurrencesPanel, 1, 4, 0, 0, 0, 0);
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
		SpringUtilities.makeCompactGrid(minTotalNCitationsPanel, 1, 6, 0, 0, 0, 0);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(minTotalNOccurrencesPanel);
		add(minTotalNCitationsPanel);
		add(Box.createVerticalStrut(9));
		add(nItemsLabel);
		// An empty BorderLayout panel takes up the leftover vertical space, so the rows above stay
		// at the top.
		add(new JPanel(new BorderLayout()));
	}

	@Override
	public Object getNextPanelIdentifier() {
		return "5b";
	}

	@Override
	public void enterPanelNext() {
		CreateMapWizardPanel3b panel3b = (CreateMapWizardPanel3b) getWizard().getPanel("3b");
		data = panel3b.getData().clone();
		// The article depends only on the label's first character being an uppercase 'A' or 'O',
		// so a label "Author" gives "of an author:".
		minTotalNOccurrencesLabel.setText("Minimum number of " + data.getLinkTypeLabel1().toLowerCase() + " of "
				+ (data.getItemTypeLabel(false).charAt(0) == 'A' || data.getItemTypeLabel(false).charAt(0) == 'O' ? "an" : "a") + " "
				+ data.getItemTypeLabel(false).toLowerCase() + ":");

		int[] sortedTotalNOccurrences = data.getBibMapPreprocessor().getNOccurrences();
		Arrays.sort(sortedTotalNOccurrences);
		// Sorting ascending and taking index length - 3 gives the third-largest count, so at least
		// three items can still pass the chosen threshold. For counts 1,2,2,4,7,9 the maximum is
		// 4. This needs at least three items.
		int maxMinTotalNOccurrences = sortedTotalNOccurrences[sortedTotalNOccurrences.length - 3];
		final int defaultMinTotalNOccurrences;
		// Analysis types 6 and 11 default to 1, the types listed next to at most 5, and any other
		// type to at most 20. In each case the default is capped at the maximum, so for the counts
		// above with a cap of 5 the default is 4.
		if (data.getAnalysisType() == 6 || data.getAnalysisType() == 11) {
			defaultMinTotalNOccurrences = 1;
		} else if (data.getAnalysisType() == 0 || data.getAnalysisType() == 1 || data.getAnalysisType() == 2 || data.getAnalysisType() == 3
				|| data.getAnalysisType() == 4 || data.getAnalysisType() == 5 || data.getAnalysisType() == 7 || data.getAnalysisType() == 8
				|| data.getAnalysisType() == 9 || data.getAnalysisType() == 10 || data.getAnalysisType() == 12 || data.getAnalysisType() == 13
				|| data.getAnalysisType() == 14 || data.getAnalysisType() == 15) {
			defaultMinTotalNOccurrences = Math.min(5, maxMinTotalNOccurrences);
		} else {
			defaultMinTotalNOccurrences = Math.min(20, maxMinTotalNOccurrences);
		}

		// The spinner values are set later on the event thread, after this method returns.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				minTotalNOccurrencesSpinner.setValues(defaultMinTotalNOccurrences, 1, maxMinTotalNOccurrences, 1);
			}
		});
		minTotalNCitationsLabel.setText("Minimum number of citations of "
				+ (data.getItemTypeLabel(false).charAt(0) == 'A' || data.getItemTypeLabel(false).charAt(0) == 'O' ? "an" : "a") + " "
				+ data.getItemTypeLabel(false).toLowerCase() + ":");
		// Both labels get the same preferred width so the two spinners line up.
		minTotalNCitationsLabel.setPreferredSize(minTotalNOccurrencesLabel.getPreferredSize());
		if (data.getAnalysisType() == 6 || data.getAnalysisType() == 11) {
			minTotalNCitationsHelpLabel.setHelpText("<html>The number of citations of a document equals the total number of citations the document has received in "
					+ data.getDataSourceLabel() + ".</html>");
		} else {
			minTotalNCitationsHelpLabel.setHelpText(
					"<html>The number of citations of "
							+ (data.getItemTypeLabel(false).charAt(0) == 'A' || data.getItemTypeLabel(false).charAt(0) == 'O' ? "an" : "a") + " "
							+ data.getItemTypeLabel(false).toLowerCase() + " equals the total number of citations the documents of the "
							+ data.getItemTypeLabel(false).toLowerCase() + " have received in " + data.getDataSourceLabel() + ".</html>");
		}

		int[] totalNOccurrences = data.getBibMapPreprocessor().getNOccurrences();
		int[] totalNCitations = data.getBibMapPreprocessor().getNCitations();
		// The citation bound uses only the items that pass the default occurrence threshold, as
		// updateMinTotalNCitationsSpinner does for later changes.
		ArrayList<Integer> sortedTotalNCitations = new ArrayList<>();
		for (int i = 0; i < totalNCitations.length; i++) {
			if (totalNOccurrences[i] >= defaultMinTotalNOccurrences) {
				sortedTotalNCitations.add(totalNCitations[i]);
			}
		}
		Collections.sort(sortedTotalNCitations);
		int maxMinTotalNCitations = sortedTotalNCitations.get(sortedTotalNCitations.size() - 3);
		// This is 0 unless the third-largest citation count is negative.
		final int defaultMinTotalNCitations = Math.min(0, maxMinTotalNCitations);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				minTotalNCitationsSpinner.setValues(defaultMinTotalNCitations, 0, maxMinTotalNCitations, 1);
			}
		});

		// The spinners have not yet been given their values at this point, so the defaults are
		// passed in directly rather than read back.
		updateNItemsLabel(defaultMinTotalNOccurrences, defaultMinTotalNCitations);

		// Types 6 and 11 use no occurrence threshold; their occurrence default is 1.
		if (data.getAnalysisType() == 6 || data.getAnalysisType() == 11) {
			minTotalNOccurrencesPanel.setVisible(false);
		} else {
			minTotalNOccurrencesPanel.setVisible(true);
		}

		// The citation row is shown only for data sources 0 and 1, and not for analysis types 3,
		// 4, 5, 16, 17 or 18.
		if ((data.getDataSource() == 0 || data.getDataSource() == 1) && data.getAnalysisType() != 3 && data.getAnalysisType() != 4
				&& data.getAnalysisType() != 5 && data.getAnalysisType() != 16 && data.getAnalysisType() != 17
				&& data.getAnalysisType() != 18) {
			minTotalNCitationsPanel.setVisible(true);
		} else {
			minTotalNCitationsPanel.setVisible(false);
		}

		// The title says "thresholds" only when both rows are visible.
		setTitle("Choose threshold" + ((minTotalNOccurrencesPanel.isVisible() && minTotalNCitationsPanel.isVisible()) ? "s" : ""));
	}

	@Override
	public void exitPanelNext() {
		// Stores only the values; items are removed in exitPanelFinish.
		data.setMinTotalNOccurrences(getMinTotalNOccurrences());
		data.setMinTotalNCitations(getMinTotalNCitations());
	}

	@Override
	public void exitPanelFinish() {
		exitPanelNext();

		// exitPanelNext must run first, since the removal reads the thresholds back from data.
		data.getBibMapPreprocessor().removeItemsBasedOnNOccurrencesAndNCitations(data.getMinTotalNOccurrences(), data.getMinTotalNCitations());
		// With 1200 items left after thresholding, nItems is 500 and 700 items are removed by
		// total link strength. With 300 left, nothing is removed.
		int nItems = Math.min(500, data.getBibMapPreprocessor().getNItems());
		data.setNItems(nItems);
		data.getBibMapPreprocessor().removeItemsBasedOnTotalLinkStrength(data.getBibMapPreprocessor().getNItems() - nItems);

		getWizard().setResults(data);
	}

	@Override
	public void exitPanelCancel() {
	}

	@Override
	public void resetPanel() {
		// Drops the clone; enterPanelNext creates a new one from panel 3b.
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
	 * Takes the third-largest occurrence count among items with at least the given citations and
	 * makes it the occurrence spinner's maximum. Fewer than three such items would make the index
	 * negative.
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
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				minTotalNOccurrencesSpinner.setMaximum(maxMinTotalNOccurrences);
			}
		});
	}

	/**
	 * Mirror of updateMinTotalNOccurrencesSpinner: it bounds the citation spinner by the
	 * third-largest citation count among items meeting the occurrence threshold.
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
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				minTotalNCitationsSpinner.setMaximum(maxMinTotalNCitations);
			}
		});
	}

	/**
	 * Counts the items meeting both thresholds and shows the count against the total, for example
	 * "Of the 120 …, 37 meet the thresholds."
	 */
	private void updateNItemsLabel(int minTotalNOccurrences, int minTotalNCitations) {
		int[] totalNOccurrences = data.getBibMapPreprocessor().getNOccurrences();
		int[] totalNCitations = data.getBibMapPreprocessor().getNCitations();
		int nItems = totalNOccurrences.length;
		int nItemsAboveOccurrenceThreshold = 0;

		// count the items that meet both the occurrence and the citation threshold
		for (int i = 0; i < nItems; i++) {
			if (totalNOccurrences[i] >= minTotalNOccurrences && totalNCitations[i] >= minTotalNCitations) {
				nItemsAboveOccurrenceThreshold++;
			}
		}

		final int nItemsAboveOccurrenceThresholdCopy = nItemsAboveOccurrenceThreshold;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Panel visibility is read when this runs on the event thread, after
				// enterPanelNext has set it, so the plural matches the visible rows.
				nItemsLabel.setText("Of the " + nItems + " " + data.getItemTypeLabel(true).toLowerCase() + ", " + nItemsAboveOccurrenceThresholdCopy
						+ " meet the threshold" + ((minTotalNOccurrencesPanel.isVisible() && minTotalNCitationsPanel.isVisible()) ? "s" : "") + ".");
			}
		});
	}
}
