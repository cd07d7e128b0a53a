package com.lanvonix.ui;

/**
 * Thrown when the text of a ComboBoxFileChooser does not name existing files.
 */
public class ComboBoxFileChooserException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ComboBoxFileChooserException(String message)
	{
		super(message);
	}
}
