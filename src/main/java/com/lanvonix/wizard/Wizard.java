package com.lanvonix.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Modal dialog that leads the user through its registered panels. The panels' enter and exit
 * methods run off the event dispatch thread; meanwhile the buttons are disabled and the busy line
 * shows what the panel reports.
 */
public class Wizard extends JDialog
{
	private static final long serialVersionUID = 1L;

	private interface Work
	{
		void run() throws Throwable;
	}

	private final Object firstPanelIdentifier;
	private final Map<Object, WizardPanel> panels = new HashMap<Object, WizardPanel>();
	private final Deque<WizardPanel> previousPanels = new ArrayDeque<WizardPanel>();
	private WizardPanel currentPanel;
	private volatile Object results;
	private boolean busy;

	private final JLabel titleLabel = new JLabel();
	private final CardLayout panelLayout = new CardLayout();
	private final JPanel panelArea = new JPanel(panelLayout);
	private final JLabel busyLabel = new JLabel(" ");
	private final JProgressBar busyProgressBar = new JProgressBar(0, 100);
	private final JButton backButton = new JButton("< Back");
	private final JButton nextButton = new JButton("Next >");
	private final JButton finishButton = new JButton("Finish");
	private final JButton cancelButton = new JButton("Cancel");

	// A panel's next panel and whether it can finish may change with its input, so the buttons
	// are checked again while the wizard is shown.
	private final Timer buttonTimer = new Timer(200, e -> updateButtons());
	private final PropertyChangeListener titleListener = e -> SwingUtilities.invokeLater(this::updateTitle);

	public Wizard(Window owner, String title, Object firstPanelIdentifier)
	{
		super(owner, title, ModalityType.APPLICATION_MODAL);
		this.firstPanelIdentifier = firstPanelIdentifier;

		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize2D() + 3));
		titleLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JPanel headerPanel = new JPanel(new BorderLayout());
		headerPanel.add(titleLabel, BorderLayout.CENTER);
		headerPanel.add(new JSeparator(), BorderLayout.SOUTH);

		panelArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		busyProgressBar.setVisible(false);
		JPanel busyPanel = new JPanel(new BorderLayout(6, 0));
		busyPanel.add(busyLabel, BorderLayout.CENTER);
		busyPanel.add(busyProgressBar, BorderLayout.EAST);

		backButton.setMnemonic('B');
		nextButton.setMnemonic('N');
		finishButton.setMnemonic('F');
		backButton.addActionListener(e -> back());
		nextButton.addActionListener(e -> next());
		finishButton.addActionListener(e -> finish());
		cancelButton.addActionListener(e -> cancel());
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		buttonPanel.add(backButton);
		buttonPanel.add(nextButton);
		buttonPanel.add(finishButton);
		buttonPanel.add(cancelButton);

		JPanel bottomPanel = new JPanel(new BorderLayout(12, 0));
		bottomPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, getForeground()), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
		bottomPanel.add(busyPanel, BorderLayout.CENTER);
		bottomPanel.add(buttonPanel, BorderLayout.EAST);

		setLayout(new BorderLayout());
		add(headerPanel, BorderLayout.NORTH);
		add(panelArea, BorderLayout.CENTER);
		add(bottomPanel, BorderLayout.SOUTH);
		setMinimumSize(new Dimension(600, 450));

		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				if (!busy)
					cancel();
			}
		});
	}

	/**
	 * Registers a panel. Every panel that Next can lead to is registered before the wizard is
	 * shown; Next is enabled only towards a registered panel.
	 */
	public void addPanel(WizardPanel panel)
	{
		panel.setWizard(this);
		panel.addPropertyChangeListener("title", titleListener);
		panels.put(panel.getIdentifier(), panel);
		panelArea.add(panel, panel.getIdentifier().toString());
	}

	public WizardPanel getPanel(Object identifier)
	{
		return panels.get(identifier);
	}

	/**
	 * Resets every panel, shows the wizard at its first panel and waits until it is closed.
	 * Returns the object that was handed to setResults, or null when the wizard was cancelled.
	 */
	public Object showWizard()
	{
		for (WizardPanel panel : panels.values())
			panel.resetPanel();
		results = null;
		previousPanels.clear();
		showPanel(panels.get(firstPanelIdentifier));
		pack();
		setLocationRelativeTo(getOwner());
		buttonTimer.start();
		setVisible(true);
		buttonTimer.stop();
		return results;
	}

	public void setResults(Object results)
	{
		this.results = results;
	}

	/**
	 * Shows what the panel is working on; null clears the description.
	 */
	public void setBusyDescription(final String description)
	{
		SwingUtilities.invokeLater(() -> busyLabel.setText((description == null) ? " " : description));
	}

	public void setBusyDeterminate(final boolean determinate)
	{
		SwingUtilities.invokeLater(() -> busyProgressBar.setIndeterminate(!determinate));
	}

	/**
	 * Sets the progress, from 0 to 100, of a determinate busy line.
	 */
	public void setBusyProgressBar(final int progress)
	{
		SwingUtilities.invokeLater(() -> busyProgressBar.setValue(progress));
	}

	private void back()
	{
		currentPanel.resetPanel();
		showPanel(previousPanels.pop());
	}

	private void next()
	{
		final WizardPanel panel = currentPanel;
		final WizardPanel[] nextPanel = new WizardPanel[1];
		runBusy(() ->
		{
			panel.exitPanelNext();
			// Asked after exitPanelNext, because a panel may choose its next panel from what it
			// has just read.
			nextPanel[0] = panels.get(panel.getNextPanelIdentifier());
			if (nextPanel[0] != null)
			{
				nextPanel[0].setBackPanelIdentifier(panel.getIdentifier());
				nextPanel[0].enterPanelNext();
			}
		}, () ->
		{
			if (nextPanel[0] != null)
			{
				previousPanels.push(panel);
				showPanel(nextPanel[0]);
			}
		});
	}

	private void finish()
	{
		runBusy(currentPanel::exitPanelFinish, () -> setVisible(false));
	}

	private void cancel()
	{
		currentPanel.exitPanelCancel();
		results = null;
		setVisible(false);
	}

	/**
	 * Runs the work on its own thread and then, on the event dispatch thread, either goes on or
	 * shows the error and stays on the panel.
	 */
	private void runBusy(final Work work, final Runnable done)
	{
		setBusy(true);
		new Thread(() ->
		{
			Throwable error = null;
			try
			{
				work.run();
			}
			catch (Throwable throwable)
			{
				error = throwable;
			}
			final Throwable failure = error;
			SwingUtilities.invokeLater(() ->
			{
				setBusy(false);
				if (failure == null)
					done.run();
				else
					showError(failure);
			});
		}, "Wizard").start();
	}

	private void showError(Throwable throwable)
	{
		if (throwable instanceof WizardPanelInputException)
			JOptionPane.showMessageDialog(this, throwable.getMessage(), "Invalid Input", JOptionPane.WARNING_MESSAGE);
		else
		{
			throwable.printStackTrace();
			JOptionPane.showMessageDialog(this, "Error: " + ((throwable.getMessage() != null) ? throwable.getMessage() : throwable.toString()), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void setBusy(boolean busy)
	{
		this.busy = busy;
		busyLabel.setText(" ");
		busyProgressBar.setIndeterminate(true);
		busyProgressBar.setValue(0);
		busyProgressBar.setVisible(busy);
		updateButtons();
	}

	private void showPanel(WizardPanel panel)
	{
		currentPanel = panel;
		panelLayout.show(panelArea, panel.getIdentifier().toString());
		updateTitle();
		updateButtons();
	}

	private void updateTitle()
	{
		// A blank title keeps the header's height.
		if (currentPanel != null)
			titleLabel.setText(((currentPanel.getTitle() == null) || currentPanel.getTitle().isEmpty()) ? " " : currentPanel.getTitle());
	}

	private void updateButtons()
	{
		boolean idle = !busy && (currentPanel != null);
		Object nextPanelIdentifier = idle ? currentPanel.getNextPanelIdentifier() : null;
		backButton.setEnabled(idle && !previousPanels.isEmpty());
		nextButton.setEnabled((nextPanelIdentifier != null) && panels.containsKey(nextPanelIdentifier));
		finishButton.setEnabled(idle && currentPanel.isFinishable());
		cancelButton.setEnabled(!busy);
	}
}
