package com.lanvonix.wizard;

import javax.swing.JPanel;

/**
 * One step of a wizard. The wizard calls enterPanelNext, exitPanelNext and exitPanelFinish off
 * the event dispatch thread, so they may do heavy work and report it through the wizard's busy
 * line.
 */
public abstract class WizardPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final Object identifier;
	private String title;
	private boolean finishable;
	private Wizard wizard;
	private Object backPanelIdentifier;

	public WizardPanel(Object identifier)
	{
		this(identifier, "");
	}

	public WizardPanel(Object identifier, String title)
	{
		this.identifier = identifier;
		this.title = title;
	}

	public Object getIdentifier()
	{
		return identifier;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * The wizard's header follows the title, also while the panel is shown.
	 */
	public void setTitle(String title)
	{
		String oldTitle = this.title;
		this.title = title;
		firePropertyChange("title", oldTitle, title);
	}

	public boolean isFinishable()
	{
		return finishable;
	}

	public void setFinishable(boolean finishable)
	{
		this.finishable = finishable;
	}

	/**
	 * The wizard in which the panel is registered.
	 */
	public Wizard getWizard()
	{
		return wizard;
	}

	void setWizard(Wizard wizard)
	{
		this.wizard = wizard;
	}

	/**
	 * The identifier of the panel whose Next button led to this panel: the very object that
	 * panel was created with.
	 */
	public Object getBackPanelIdentifier()
	{
		return backPanelIdentifier;
	}

	void setBackPanelIdentifier(Object backPanelIdentifier)
	{
		this.backPanelIdentifier = backPanelIdentifier;
	}

	/**
	 * The identifier of the panel that Next leads to, or null when there is none.
	 */
	public abstract Object getNextPanelIdentifier();

	public abstract void enterPanelNext() throws Throwable;

	public abstract void exitPanelNext() throws Throwable;

	public abstract void exitPanelFinish() throws Throwable;

	public abstract void exitPanelCancel();

	/**
	 * Drops the panel's working data. Called when the panel is left through Back and when the
	 * wizard is shown again.
	 */
	public abstract void resetPanel();
}
