/*
 * Wraps a byte stream as a Reader, choosing the charset and dropping any byte order mark at the
 * start. One constructor uses the given charset and discards a leading U+FEFF. The other uses the
 * charset from FileSettings unless it is the default, in which case it inspects up to four bytes
 * to choose a charset. Reads go through pushbackReader when it was set, otherwise through reader
 * directly.
 */
package com.lanvonix;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.PushbackReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class CharsetInputStreamReader extends Reader
{
	private static final int BOM_SIZE = 4;
	
	private InputStreamReader reader;
	
	private PushbackReader pushbackReader;
	
	/**
	 * Reads in the given charset and skips a byte order mark at the start.
	 */
	public CharsetInputStreamReader(InputStream inputStream, Charset charset) throws IOException
	{
		reader = new InputStreamReader(inputStream, charset);
		pushbackReader = new PushbackReader(reader);
		// Reads one character and pushes it back unless it is the byte order mark, so no content
		// is lost.
		int firstChar = pushbackReader.read();
		if (firstChar != -1 && firstChar != '\ufeff')
			pushbackReader.unread(firstChar);
	}
	
	/**
	 *	@exception	IOException
	 */
	public CharsetInputStreamReader(InputStream inputStream, FileSettings fileSettings) throws IOException
	{
		int nBytesToUnread;
		
		Charset charset;	
		
		// A non-default charset is used as given, with no byte order mark detection.
		if (!fileSettings.getCharset().equals(FileSettings.DEFAULT_CHARSET))
			reader = new InputStreamReader(inputStream, fileSettings.getCharset());
		else
		{
			PushbackInputStream pushbackInputStream = new PushbackInputStream(inputStream, BOM_SIZE);
	
			byte[] BOM = new byte[BOM_SIZE];
		
			// May return fewer than four bytes, or -1 on an empty stream; the remaining slots stay
			// zero.
			int nBytesRead = pushbackInputStream.read(BOM, 0, BOM.length);
		
			// check for byte order mark (BOM)
			if (BOM[0] == (byte)0xEF && BOM[1] == (byte)0xBB && BOM[2] == (byte)0xBF)
			{
				charset = Charset.forName("UTF-8");
				nBytesToUnread = nBytesRead - 3;
			}
			else if (BOM[0] == (byte)0xFE && BOM[1] == (byte)0xFF)
			{
				charset = Charset.forName("UTF-16BE");
				nBytesToUnread = nBytesRead - 2;
			}
			else if (BOM[0] == (byte)0xFF && BOM[1] == (byte)0xFE && BOM[2] == (byte)0x00 && BOM[3] == (byte)0x00)
			{
				charset = Charset.forName("UTF-32LE");
				nBytesToUnread = nBytesRead - 4;
			}
			else if (BOM[0] == (byte)0xFF && BOM[1] == (byte)0xFE)
			{
				charset = Charset.forName("UTF-16LE");
				nBytesToUnread = nBytesRead - 2;
			}
			else if (BOM[0] == (byte)0x00 && BOM[1] == (byte)0x00 && BOM[2] == (byte)0xFE && BOM[3] == (byte)0xFF)
			{
				charset = Charset.forName("UTF-32BE");
				nBytesToUnread = nBytesRead - 4;
			}
			else
			{
				int nZeroBytes = 0;
			
				for (int i = 0; i < nBytesRead; i++)
					if (BOM[i] == (byte)0x00) nZeroBytes++;
			
				// With no byte order mark, two or more zero bytes suggest UTF-16, big-endian when
				// the first byte is zero; every byte read is pushed back.
				if (nZeroBytes >= 2)
				{
					if (BOM[0] == (byte)0x00)
						charset = Charset.forName("UTF-16BE");
					else
						charset = Charset.forName("UTF-16LE");
				
					nBytesToUnread = nBytesRead;
				}
				else
				{
					charset = FileSettings.DEFAULT_CHARSET;
					nBytesToUnread = nBytesRead;
				}		
			}	
			
			// Only the bytes after the byte order mark are pushed back; a UTF-8 mark with four
			// bytes read pushes back just the fourth byte.
			if (nBytesToUnread > 0)
				pushbackInputStream.unread(BOM, nBytesRead - nBytesToUnread, nBytesToUnread);
			else if (nBytesToUnread < -1)
				pushbackInputStream.unread(BOM, 0, 0);
		
			reader = new InputStreamReader(pushbackInputStream, charset);
		}
	}
	
	public String getEncoding()
	{
		return reader.getEncoding();
	}
	
	@Override
	public int read(char[] cbuf, int off, int len) throws IOException
	{
		return (pushbackReader != null) ? pushbackReader.read(cbuf, off, len) : reader.read(cbuf, off, len);
	}
	
	@Override
	public void close() throws IOException
	{
		reader.close();
	}
}
