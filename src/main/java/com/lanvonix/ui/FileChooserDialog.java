package com.lanvonix.ui;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * File chooser whose dialog gets its title and approve button from the caller.
 */
public class FileChooserDialog extends JFileChooser
{
	private static final long serialVersionUID = 1L;

	public FileChooserDialog(File currentDirectory)
	{
		super(currentDirectory);
	}

	public int showOpenDialog(Component parent, String title, String approveButtonText, String approveButtonToolTipText)
	{
		setDialogTitle(title);
		setApproveButtonToolTipText(approveButtonToolTipText);
		return showDialog(parent, approveButtonText);
	}
}
