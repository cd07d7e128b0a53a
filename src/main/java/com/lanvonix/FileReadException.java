package com.lanvonix;

import java.io.IOException;

/**
 * An error found while reading a file, with the number of the line where it was found, or -1 when
 * the error belongs to no line.
 */
public class FileReadException extends IOException
{
	private static final long serialVersionUID = 1L;

	private final int lineNumber;

	public FileReadException(String message)
	{
		this(message, -1);
	}

	public FileReadException(String message, int lineNumber)
	{
		super(message);
		this.lineNumber = lineNumber;
	}

	public int getLineNumber()
	{
		return lineNumber;
	}
}
