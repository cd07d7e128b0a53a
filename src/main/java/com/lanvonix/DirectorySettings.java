package com.lanvonix;

import java.io.File;

/**
 * The directory in which file dialogs open, shared by all of them so that each starts where the
 * user last went. Null means the system's default directory.
 */
public class DirectorySettings
{
	private File currentDirectory;

	public File getCurrentDirectory()
	{
		return currentDirectory;
	}

	public void setCurrentDirectory(File currentDirectory)
	{
		this.currentDirectory = currentDirectory;
	}
}
