/*
 * Wizard step that sets a minimum total link strength for items, shows a live count of the items
 * that meet it, and on Finish drops the items below it. enterPanelNext takes the shared data
 * object from panel "2a", sorts the per-item totals and bounds the spinner. Each spinner change
 * then recounts against the sorted array through updateNItemsLabel. exitPanelNext writes the
 * threshold back into the shared data, and exitPanelFinish also filters the items and hands the
 * data to the wizard as its results. Until enterPanelNext runs, and again after resetPanel, data
 * is null and the other methods cannot run.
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
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import nl.cwts.networkanalysis.Clustering;

public class CreateMapWizardPanel3a extends WizardPanel {
  public static final String IDENTIFIER = "3a";

  private NumberSpinner minTotalNCooccurrencesSpinner;

  private JLabel nItemsLabel;

  /**
   * Filled and sorted in ascending order by enterPanelNext. updateNItemsLabel counts by walking
   * down from the top end.
   */
  private double[] sortedTotalNCooccurrences;

  private CreateMapWizardDataNetworkMap data;

  public CreateMapWizardPanel3a(NumberFormat numberFormat) {
    super(IDENTIFIER, "Choose threshold");

    // Lets the user finish on this step, which runs exitPanelFinish and applies the threshold
    // without visiting later panels.
    setFinishable(true);

    JLabel minTotalNCooccurrencesLabel = new JLabel("Minimum total link strength of an item:");

    minTotalNCooccurrencesSpinner = new NumberSpinner(numberFormat);
    minTotalNCooccurrencesSpinner.setPreferredSize(new Dimension(68, minTotalNCooccurrencesSpinner.getPreferredSize().height));
    minTotalNCooccurrencesSpinner.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        // The count is recomputed on every spinner change, so the label always matches the value
        // the user sees.
        updateNItemsLabel(getMinTotalNCooccurrences());
      }
    });

    HelpLabel helpLabel = new HelpLabel("The total link strength of an item equals the total strength of all links of the item.", true);

    nItemsLabel = new JLabel();
    nItemsLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

    JPanel minTotalNCooccurrencesPanel = new JPanel();
    minTotalNCooccurrencesPanel.setLayout(new SpringLayout());
    minTotalNCooccurrencesPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    minTotalNCooccurrencesPanel.add(minTotalNCooccurrencesLabel);
    minTotalNCooccurrencesPanel.add(Box.createHorizontalStrut(6));
    minTotalNCooccurrencesPanel.add(minTotalNCooccurrencesSpinner);
    minTotalNCooccurrencesPanel.add(Box.createHorizontalStrut(6));
    minTotalNCooccurrencesPanel.add(helpLabel);
    minTotalNCooccurrencesPanel.add(Box.createHorizontalGlue());
    // Lays the six components out as one row with no padding.
    SpringUtilities.makeCompactGrid(minTotalNCooccurrencesPanel, 1, 6, 0, 0, 0, 0);

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(minTotalNCooccurrencesPanel);
    add(Box.createVerticalStrut(6));
    add(nItemsLabel);
    add(new JPanel(new BorderLayout()));
  }

  @Override
  public Object getNextPanelIdentifier() {
    return "4a";
  }

  @Override
  public void enterPanelNext() {
    final CreateMapWizardPanel2a panel2a = ((CreateMapWizardPanel2a) getWizard().getPanel("2a"));
    data = panel2a.getData();
    sortedTotalNCooccurrences = data.fileData.getUnnormalizedNetwork().getTotalEdgeWeightPerNode();
    // Sorting ascending gives both the upper bound below and the downward count in
    // updateNItemsLabel.
    Arrays.sort(sortedTotalNCooccurrences);

    final double minMinTotalNCooccurrences = 0;
    // The threshold may not exceed the third-highest total link strength.
    final double maxMinTotalNCooccurrences = sortedTotalNCooccurrences[sortedTotalNCooccurrences.length - 3];
    // Any previously stored threshold is reused but capped. For example, with sorted totals
    // {1,2,5,7,9} the maximum is 5, so a stored 10 becomes 5 and at least three items still
    // qualify. The array needs at least three entries.
    final double defaultMinTotalNCooccurrences = Math.min(data.minTotalNCooccurrences, maxMinTotalNCooccurrences);
    final double stepSizeMinTotalNCooccurrences = 1;

    // The spinner is updated on the event dispatch thread. The label is computed from the default
    // value directly because the spinner may not hold that value yet.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        minTotalNCooccurrencesSpinner.setValues(defaultMinTotalNCooccurrences, minMinTotalNCooccurrences, maxMinTotalNCooccurrences, stepSizeMinTotalNCooccurrences);
      }
    });
    updateNItemsLabel(defaultMinTotalNCooccurrences);
  }

  @Override
  public void exitPanelNext() {
    // Storing the threshold in the shared data keeps it for a later visit and for the filtering in
    // exitPanelFinish.
    data.minTotalNCooccurrences = getMinTotalNCooccurrences();
  }

  @Override
  public void exitPanelFinish() {
    // Makes sure data.minTotalNCooccurrences holds the spinner's current value before filtering.
    exitPanelNext();

    double[] totalNCooccurrences = data.fileData.getUnnormalizedNetwork().getTotalEdgeWeightPerNode();

    int nItems = data.fileData.getNItems();
    // Items that meet the threshold go in cluster 0 and all others in cluster 1, and the labeling
    // is passed to removeItems together with 0.
    Clustering clustering = new Clustering(nItems);
    for (int i = 0; i < nItems; i++) {
      boolean selected = (totalNCooccurrences[i] >= data.minTotalNCooccurrences);
      clustering.setCluster(i, selected ? 0 : 1);
    }
    // More than one cluster exists only when some item falls below the threshold, so removeItems
    // is skipped when every item qualifies.
    if (clustering.getNClusters() > 1) {
      data.fileData.removeItems(clustering, 0);
    }

    getWizard().setResults(data);
  }

  @Override
  public void exitPanelCancel() {
  }

  @Override
  public void resetPanel() {
    // Clearing the state makes the next enterPanelNext reload everything from panel 2a.
    data = null;
    sortedTotalNCooccurrences = null;
  }

  private double getMinTotalNCooccurrences() {
    return minTotalNCooccurrencesSpinner.getValue().doubleValue();
  }

  public CreateMapWizardDataNetworkMap getData() {
    return data;
  }

  private void updateNItemsLabel(double minTotalNCooccurrences) {
    final int nItems = data.fileData.getNItems();

    // The loop scans down from the largest total until it reaches one below the threshold. For
    // example, with {1,2,5,7,9} and a threshold of 5, i stops at 1, giving 5-1-1=3 items.
    int i = nItems - 1;
    while ((i >= 0) && (sortedTotalNCooccurrences[i] >= minTotalNCooccurrences)) {
      i--;
    }
    final int nItemsAboveCooccurrenceThreshold = nItems - 1 - i;

    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        nItemsLabel.setText("Of the " + nItems + " items, " + nItemsAboveCooccurrenceThreshold + " meet the threshold.");
      }
    });
  }
}
