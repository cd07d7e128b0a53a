package com.lanvonix;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts directories and files with one extension.
 */
public class AdvancedFileFilter extends FileFilter
{
	private final String extension;
	private final String description;

	public AdvancedFileFilter(String extension, String description)
	{
		this.extension = extension;
		this.description = description;
	}

	/**
	 * Returns the lower-case extension of the file's name, or null when it has none.
	 */
	public static String getExtension(File file)
	{
		String name = file.getName();
		int i = name.lastIndexOf('.');
		return ((i > 0) && (i < name.length() - 1)) ? name.substring(i + 1).toLowerCase() : null;
	}

	public String getExtension()
	{
		return extension;
	}

	@Override
	public boolean accept(File file)
	{
		return file.isDirectory() || extension.equals(getExtension(file));
	}

	@Override
	public String getDescription()
	{
		return description + " (*." + extension + ")";
	}
}
