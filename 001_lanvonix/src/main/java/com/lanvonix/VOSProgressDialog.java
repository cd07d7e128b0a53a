/*
 * Modal progress dialog that runs a VOS clustering or layout on a worker thread while the calling
 * code waits. Each show method sets the title, starts a worker and calls setVisible(true), which
 * blocks until the dialog is hidden. Hiding happens either from the worker's finally block or from
 * Cancel, Escape or closing the window, and each of those three also interrupts the worker. The
 * worker runs the configured number of random starts and posts progress through invokeLater. Only
 * after completing all of them does it post-process and publish its result. The show method then
 * rethrows any stored Throwable or returns the published result, which is null for a run stopped
 * early. The volatile workerThread field is shared by the dialog's event handlers and the workers.
 */
package com.lanvonix;

import com.lanvonix.networkanalysis.Network;
import com.lanvonix.vos.VOSClustering;
import com.lanvonix.vos.VOSClusteringParameters;
import com.lanvonix.vos.VOSLayout;
import com.lanvonix.vos.VOSLayoutParameters;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class VOSProgressDialog extends JDialog
{
    private JLabel progressLabel;
    private JProgressBar progressBar;
    private JButton cancelButton;
    /**
     * Volatile because it is read by the worker threads and the event handlers and replaced by
     * each show call; a worker hides the dialog only while it is still the one stored here.
     */
    private volatile VOSThread workerThread;

    public VOSProgressDialog(Component centeredAround, int width)
    {
        // Modal with the component's frame as owner, which makes setVisible(true) block the
        // caller; setLocationRelativeTo(null) below centres it on the screen rather than on that
        // component.
        super(JOptionPane.getFrameForComponent(centeredAround), true);

        progressLabel = new JLabel();
        progressBar = new JProgressBar();
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                if (workerThread != null)
                {
                    workerThread.interrupt();
                }
                setVisible(false);
            }
        });

        // The icon's pixel size fixes the panel's preferred, minimum and maximum size.
        IconPanel iconPanel = new IconPanel(new ImageIcon(getClass().getResource("icon_48x48x8.png")).getImage());

        JPanel progressBarPanel = new JPanel();
        progressBarPanel.setLayout(new BorderLayout(0, 6));
        progressBarPanel.setBorder(new EmptyBorder(new Insets(6, 6, 8, 6)));
        progressBarPanel.add(progressLabel, BorderLayout.NORTH);
        progressBarPanel.add(progressBar, BorderLayout.CENTER);

        JPanel progressPanel = new JPanel();
        progressPanel.setLayout(new BorderLayout(12, 0));
        progressPanel.setBorder(new EmptyBorder(new Insets(10, 12, 0, 12)));
        progressPanel.add(iconPanel, BorderLayout.WEST);
        progressPanel.add(progressBarPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.setBorder(new EmptyBorder(new Insets(10, 12, 10, 12)));
        buttonPanel.add(cancelButton);

        Container contentPane = getContentPane();
        contentPane.add(progressPanel, BorderLayout.CENTER);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);
        // Fixes the content width to the given value and keeps the height the layout asks for.
        contentPane.setPreferredSize(new Dimension(width, contentPane.getPreferredSize().height));

        KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        Action escapeAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                if (workerThread != null)
                {
                    workerThread.interrupt();
                }
                setVisible(false);
            }
        };
        // Bound with WHEN_IN_FOCUSED_WINDOW so Escape works whichever child has focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeKeyStroke, "ESCAPE");
        getRootPane().getActionMap().put("ESCAPE", escapeAction);

        // The window is never closed directly: the listener interrupts the worker and only hides
        // the dialog, the same as Cancel.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent windowEvent)
            {
                if (workerThread != null)
                {
                    workerThread.interrupt();
                }
                setVisible(false);
            }
        });

        pack();
        setResizable(false);
        setLocationRelativeTo(null);
    }

    public VOSClustering showClusteringDialog(Network network, VOSClusteringParameters parameters, boolean useLinLogModularityNormalization)
        throws Throwable
    {
        setTitle("Clustering");
        progressLabel.setText("Running clustering algorithm...");
        workerThread = new VOSClusteringThread(network, parameters, useLinLogModularityNormalization);
        // The worker starts before the modal call, so it can finish and hide the dialog even
        // during setVisible(true).
        workerThread.start();
        setVisible(true);
        // Reached once the dialog is hidden; after a cancel the worker may still be running, so
        // its result can still be null here.
        Throwable throwable = workerThread.getThrowable();
        if (throwable != null)
        {
            throw throwable;
        }
        return ((VOSClusteringThread)workerThread).getClustering();
    }

    public VOSLayout showLayoutDialog(Network network, VOSLayoutParameters parameters)
        throws Throwable
    {
        setTitle("Layout");
        progressLabel.setText("Running layout algorithm...");
        workerThread = new VOSLayoutThread(network, parameters);
        workerThread.start();
        setVisible(true);
        Throwable throwable = workerThread.getThrowable();
        if (throwable != null)
        {
            throw throwable;
        }
        return ((VOSLayoutThread)workerThread).getLayout();
    }

    private class IconPanel extends JPanel
    {
        private Image icon;
        
        public IconPanel(Image icon)
        {
            super();
            
            this.icon = icon;

            Dimension size = new Dimension(icon.getWidth(null), icon.getHeight(null));
            setPreferredSize(size);
            setMinimumSize(size);
            setMaximumSize(size);
            setSize(size);
            setLayout(null);
        } 
        
        @Override
        public void paintComponent(Graphics g)
        {
            // The image is drawn at its natural size from the top-left corner, with no image
            // observer.
            g.drawImage(icon,0,0,null);
        }
    }

    private abstract class VOSThread extends Thread
    {
        private Throwable throwable = null;

        public VOSThread()
        {
            super();
        }
        
        @Override
        public void run()
        {
            try
            {
                // An interrupt during this 200 ms pause throws InterruptedException, which is
                // stored as the worker's Throwable.
                sleep(200);
                runVOSThread();
            }
            catch (Throwable throwable)
            {
                // Any error, including runtime errors from the algorithm, is kept for the show
                // method to rethrow on the caller's thread.
                this.throwable = throwable;
            }
            finally
            {
                // Runs on success, failure and cancel, so the blocked show method always returns.
                // A worker cancelled before a later show call leaves that call's dialog open.
                if (VOSProgressDialog.this.workerThread == this)
                    VOSProgressDialog.this.setVisible(false);
            }   
        }

        public abstract void runVOSThread();

        public Throwable getThrowable()
        {
            return throwable;
        }

        protected void initProgressBar(final int minValue, final int maxValue)
        {
            // Called from a worker's constructor on the caller's thread, so the update is queued
            // on the event dispatch thread. Queueing keeps it ahead of any later setProgressBar
            // update.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    // With a single random start there is no intermediate step to show, so the bar
                    // just animates.
                    if (maxValue == 1)
                    {
                        progressBar.setIndeterminate(true);
                    }
                    else
                    {
                        progressBar.setMinimum(minValue);
                        progressBar.setMaximum(maxValue);
                        progressBar.setValue(minValue);
                    }
                }
            });
        }

        protected void setProgressBar(final int value)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    progressBar.setValue(value);
                }
            });  
        }
    }
      
    private class VOSClusteringThread extends VOSThread
    {
        private VOSClustering clustering;
        /**
         * Stays null unless every random start ran, so an interrupted run never exposes a partial
         * clustering.
         */
        private VOSClustering VOSClusteringFinished;
        private int nRandStarts;

        public VOSClusteringThread(Network network, VOSClusteringParameters parameters, boolean useLinLogModularityNormalization)
        {
            super();
            
            clustering = new VOSClustering(network, parameters, useLinLogModularityNormalization);
            VOSClusteringFinished = null;
            nRandStarts = parameters.getNRandomStarts();

            initProgressBar(0, nRandStarts);
        }

        @Override
        public void runVOSThread()
        {
            int randStart = 0;
            // interrupted() also clears the flag and is checked only between starts, so after a
            // cancel the current start still runs to completion in the background.
            while (randStart < nRandStarts && !interrupted())
            {
                clustering.performRandomStart();
                randStart++;
                setProgressBar(randStart);
            }

            // Equal only when no interrupt stopped the loop; with zero random starts
            // post-processing runs straight away.
            if (randStart == nRandStarts)
            {
                clustering.performPostProcessing();
                VOSClusteringFinished = clustering;
            }	
        }

        public VOSClustering getClustering()
        {
            return VOSClusteringFinished;
        }
    }

    private class VOSLayoutThread extends VOSThread
    {
        private VOSLayout layout;
        /**
         * Same contract as the clustering worker: null until all starts and post-processing have
         * completed.
         */
        private VOSLayout VOSLayoutFinished;
        private int nRandStarts;

        public VOSLayoutThread(Network network, VOSLayoutParameters parameters)
        {
            super();
            
            layout = new VOSLayout(network, parameters);
            VOSLayoutFinished = null;
            nRandStarts = parameters.getNRandomStarts();

            initProgressBar(0, nRandStarts);
        }

        @Override
        public void runVOSThread()
        {
            int randStart = 0;
            // Mirrors the clustering loop: the interrupt is checked between starts and progress is
            // reported after each one.
            while (randStart < nRandStarts && !interrupted())
            {
                layout.performRandomStart();
                randStart++;
                setProgressBar(randStart);
            }

            if (randStart == nRandStarts)
            {
                layout.performPostProcessing();
                VOSLayoutFinished = layout;
            }	
        }

        public VOSLayout getLayout()
        {
            return VOSLayoutFinished;
        }
    }
}
