/*
 * Runs a Leiden clustering or a gradient-descent VOS layout on a worker thread behind a modal
 * progress dialog. Each show method sets the title and label, stores a new worker in
 * algorithmThread, starts it and then blocks in the modal setVisible(true). The call returns when
 * the worker's finally block hides the dialog on the event thread, or when Escape or the close
 * button interrupts the worker and hides it. After that, a failure stored by the worker is
 * rethrown; otherwise the worker's result is returned, which stays null unless every random start
 * completed.
 */
package com.lanvonix;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import nl.cwts.networkanalysis.Clustering;
import nl.cwts.networkanalysis.GradientDescentVOSLayoutAlgorithm;
import nl.cwts.networkanalysis.Layout;
import nl.cwts.networkanalysis.LeidenAlgorithm;
import nl.cwts.networkanalysis.Network;

public class AlgorithmProgressDialog extends JDialog {

    /**
     * Text above the bar, set by each show method to name the running algorithm.
     */
    private JLabel progressLabel;
    /**
     * Updated only through runnables posted to the event thread by the worker's progress helpers.
     */
    private JProgressBar progressBar;
    /**
     * Worker of the most recent show call, read by the Escape action and the close listener to
     * interrupt it; null until a show method has run.
     */
    private AlgorithmThread algorithmThread;

    /**
     * The dialog is modal and owned by the frame that contains parent; width fixes the content
     * width while the height comes from the laid-out components.
     */
    public AlgorithmProgressDialog(Component parent, int width) {
        super(JOptionPane.getFrameForComponent(parent), true);

        progressLabel = new JLabel();
        progressBar = new JProgressBar();

        IconPanel iconPanel = new IconPanel((new ImageIcon(getClass().getResource("icon_32x32x8.png"))).getImage());

        JPanel progressBarPanel = new JPanel();
        progressBarPanel.setLayout(new BorderLayout(0, 6));
        // The negative top inset moves the label up by two pixels relative to the icon beside it.
        progressBarPanel.setBorder(new EmptyBorder(new Insets(-2, 0, 4, 4)));
        progressBarPanel.add(progressLabel, BorderLayout.NORTH);
        progressBarPanel.add(progressBar, BorderLayout.CENTER);

        JPanel progressPanel = new JPanel();
        progressPanel.setLayout(new BorderLayout(12, 0));
        progressPanel.setBorder(new EmptyBorder(new Insets(16, 12, 16, 12)));
        progressPanel.add(iconPanel, BorderLayout.WEST);
        progressPanel.add(progressBarPanel, BorderLayout.CENTER);

        Container contentPane = getContentPane();
        contentPane.add(progressPanel, BorderLayout.CENTER);
        // Only the width is overridden, so pack below still sizes the height from the label and
        // bar.
        contentPane.setPreferredSize(new Dimension(width, contentPane.getPreferredSize().height));

        // Escape and closing the window both interrupt the running algorithm
        KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        // Interrupting only asks the worker to stop; its loop checks the flag between random
        // starts, so a start already in progress still finishes.
        Action escapeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (algorithmThread != null) {
                    algorithmThread.interrupt();
                }
                setVisible(false);
            }
        };
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeKeyStroke, "ESCAPE");
        getRootPane().getActionMap().put("ESCAPE", escapeAction);
        // Closing is handled by the listener below instead of Swing, so the window is hidden
        // rather than disposed and the worker is interrupted first.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (algorithmThread != null) {
                    algorithmThread.interrupt();
                }
                setVisible(false);
            }
        });

        pack();
        setResizable(false);
        // A null argument centres the dialog on the screen rather than on the parent.
        setLocationRelativeTo(null);
    }

    /**
     * Returns the highest-quality clustering over all random starts, or null when the run was
     * interrupted, and rethrows anything the algorithm threw.
     */
    public Clustering showClusteringDialog(Network network, ClusteringParameters parameters, boolean useLinLogModularityNormalization)
            throws Throwable {
        setTitle("Clustering");
        progressLabel.setText("Running clustering algorithm...");

        algorithmThread = new ClusteringThread(network, parameters, useLinLogModularityNormalization);
        // The worker must be started before setVisible, because the modal setVisible(true) does
        // not return until the dialog is hidden.
        algorithmThread.start();
        setVisible(true);

        // Reading the stored failure here moves an exception from the worker thread onto the
        // caller's thread.
        Throwable throwable = algorithmThread.getThrowable();
        if (throwable != null) {
            throw throwable;
        }
        // The cast holds because algorithmThread was assigned a ClusteringThread in this same
        // call.
        return ((ClusteringThread) algorithmThread).getClustering();
    }

    /**
     * Same flow as the clustering dialog, but returns the layout with the lowest quality value, or
     * null after an interruption.
     */
    public Layout showLayoutDialog(Network network, LayoutParameters parameters) throws Throwable {
        setTitle("Layout");
        progressLabel.setText("Running layout algorithm...");

        algorithmThread = new LayoutThread(network, parameters);
        algorithmThread.start();
        setVisible(true);

        Throwable throwable = algorithmThread.getThrowable();
        if (throwable != null) {
            throw throwable;
        }
        return ((LayoutThread) algorithmThread).getLayout();
    }

    /**
     * Draws the fixed icon at the top-left corner and pins all its sizes to the image's own
     * dimensions, so the layout never stretches it.
     */
    private class IconPanel extends JPanel {

        private Image icon;

        public IconPanel(Image icon) {
            super();
            this.icon = icon;
            Dimension size = new Dimension(icon.getWidth(null), icon.getHeight(null));
            setPreferredSize(size);
            setMinimumSize(size);
            setMaximumSize(size);
            setSize(size);
            setLayout(null);
        }

        public void paintComponent(Graphics g) {
            g.drawImage(icon, 0, 0, null);
        }
    }

    /**
     * Wraps one algorithm run so that any failure is captured instead of ending the thread
     * silently, and the dialog is always hidden afterwards.
     */
    private abstract class AlgorithmThread extends Thread {

        /**
         * Written by the worker and read by the show method once setVisible returns; null means no
         * failure was caught.
         */
        private Throwable throwable;

        public AlgorithmThread() {
            throwable = null;
        }

        public void run() {
            // An interrupt during the pause makes sleep throw InterruptedException, which is
            // stored here like any other failure.
            try {
                // This short pause lets the modal dialog appear before the algorithm starts.
                sleep(200);
                runAlgorithm();
            } catch (Throwable throwable) {
                this.throwable = throwable;
            } finally {
                // Hiding the dialog on the event thread releases the blocked show method once it
                // has been shown, even after a failure.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        AlgorithmProgressDialog.this.setVisible(false);
                    }
                });
            }
        }

        /**
         * Must check the interrupt flag itself and leave its result null when stopped early.
         */
        public abstract void runAlgorithm();

        public Throwable getThrowable() {
            return throwable;
        }

        /**
         * Called from the subclass constructors, which run on the caller's thread, so the bar is
         * set up through the event queue. For example, with 10 starts the range is 0 to 10 and
         * each finished start moves it up by one.
         */
        protected void initProgressBar(final int minValue, final int maxValue) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // A single run shows no steps, so the bar is indeterminate
                    if (maxValue == 1) {
                        progressBar.setIndeterminate(true);
                    } else {
                        progressBar.setMinimum(minValue);
                        progressBar.setMaximum(maxValue);
                        progressBar.setValue(minValue);
                    }
                }
            });
        }

        /**
         * Posted to the event thread because Swing components must only be changed there, while
         * this is called from the worker.
         */
        protected void setProgressBar(final int value) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    progressBar.setValue(value);
                }
            });
        }
    }

    /**
     * Keeps the run settings read from the parameters and the Leiden instance built from them,
     * then produces the final clustering.
     */
    private class ClusteringThread extends AlgorithmThread {

        private Network network;
        private boolean mergeSmallClusters;
        private int minClusterSize;
        private int nRandStarts;
        private LeidenAlgorithm clusteringAlgorithm;
        private Clustering finalClustering;

        public ClusteringThread(Network network, ClusteringParameters parameters, boolean useLinLogModularityNormalization) {
            super();

            this.network = network;

            mergeSmallClusters = parameters.getMergeSmallClusters();
            minClusterSize = parameters.getMinClusterSize();
            nRandStarts = parameters.getNRandomStarts();

            // With LinLog normalization the resolution is scaled by the total edge weight: a
            // resolution of 1.0 with total weight 50 becomes 1.0 / 100 = 0.01.
            double resolution = parameters.getResolution();
            if (useLinLogModularityNormalization) {
                resolution /= 2.0 * network.getTotalEdgeWeight();
            }

            // A fixed seed makes repeated runs on the same network produce the same clustering.
            Random random = parameters.getUseRandomSeed() ? new Random() : new Random(parameters.getFixedSeed());
            clusteringAlgorithm
                    = new LeidenAlgorithm(resolution, parameters.getNIterations(), parameters.getRandomness(), random);

            finalClustering = null;

            initProgressBar(0, nRandStarts);
        }

        /**
         * Each start improves a freshly created clustering and keeps it only if its quality beats
         * the best so far; the first start is always kept. The loop uses interrupted(), which also
         * clears the thread's interrupt flag.
         */
        public void runAlgorithm() {
            Clustering bestClustering = null;
            double maxQuality = Double.NEGATIVE_INFINITY;
            int randStart = 0;
            while ((randStart < nRandStarts) && !interrupted()) {
                Clustering clustering = new Clustering(network.getNNodes());
                clusteringAlgorithm.improveClustering(network, clustering);
                double quality = clusteringAlgorithm.calcQuality(network, clustering);
                if ((bestClustering == null) || (quality > maxQuality)) {
                    bestClustering = clustering;
                    maxQuality = quality;
                }
                // Reports the number of finished starts, so after the third of ten the bar shows
                // 3.
                setProgressBar(++randStart);
            }
            // Only a run that was not interrupted yields a result
            if (randStart == nRandStarts) {
                if (mergeSmallClusters) {
                    // Small clusters, measured by node count against minClusterSize, are handled
                    // only for the winning clustering, after all starts.
                    clusteringAlgorithm.removeSmallClustersBasedOnNNodes(network, bestClustering, minClusterSize);
                }
                bestClustering.orderClustersByNNodes();
                finalClustering = bestClustering;
            }
        }

        public Clustering getClustering() {
            return finalClustering;
        }
    }

    /**
     * Keeps the run settings read from the parameters and the layout algorithm built from them,
     * then produces the final layout.
     */
    private class LayoutThread extends AlgorithmThread {

        private Network network;
        private int nRandStarts;
        private Random random;
        private GradientDescentVOSLayoutAlgorithm layoutAlgorithm;
        private Layout finalLayout;

        public LayoutThread(Network network, LayoutParameters parameters) {
            super();

            this.network = network;

            nRandStarts = parameters.getNRandomStarts();

            double edgeWeightIncrement = 0.0;
            // A network that splits into more than one connected component gets the extra edge
            // weight; a connected one keeps an increment of 0.
            int nClusters = network.identifyComponents().getNClusters();
            if (nClusters > 1) {
                edgeWeightIncrement = parameters.getEdgeWeightIncrementUnconectedItems();
            }

            // The same Random seeds both the initial node positions of each start and the
            // algorithm, so a fixed seed repeats the whole sequence of starts.
            random = parameters.getUseRandomSeed() ? new Random() : new Random(parameters.getFixedSeed());
            layoutAlgorithm = new GradientDescentVOSLayoutAlgorithm(parameters.getAttraction(), parameters.getRepulsion(),
                    edgeWeightIncrement, parameters.getMaxNIterations(), parameters.getInitialStepSize(),
                    parameters.getStepSizeConvergence(), parameters.getStepSizeReduction(),
                    parameters.getRequiredNQualityFunctionImprovements(), random);

            finalLayout = null;

            initProgressBar(0, nRandStarts);
        }

        /**
         * Mirrors the clustering loop, but a lower quality value is better here, so the minimum is
         * kept.
         */
        public void runAlgorithm() {
            Layout bestLayout = null;
            double minQuality = Double.POSITIVE_INFINITY;
            int randStart = 0;
            while ((randStart < nRandStarts) && !interrupted()) {
                Layout layout = new Layout(network.getNNodes(), random);
                layoutAlgorithm.improveLayout(network, layout);
                double quality = layoutAlgorithm.calcQuality(network, layout);
                if ((bestLayout == null) || (quality < minQuality)) {
                    bestLayout = layout;
                    minQuality = quality;
                }
                setProgressBar(++randStart);
            }
            // Only a run that was not interrupted yields a result
            if (randStart == nRandStarts) {
                // Standardizing is applied once, to the winning layout only, before it is stored
                // as the result.
                bestLayout.standardize(true);
                finalLayout = bestLayout;
            }
        }

        public Layout getLayout() {
            return finalLayout;
        }
    }
}
