package com.lanvonix.wizard;

/**
 * Thrown by a wizard panel when the user's input is not valid. The wizard shows the message and
 * stays on the panel.
 */
public class WizardPanelInputException extends Exception
{
	private static final long serialVersionUID = 1L;

	public WizardPanelInputException(String message)
	{
		super(message);
	}
}
