package com.lanvonix;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class FileSettings implements Cloneable {
	/**
	 * Fixed once, when the class loads, from the JVM default.
	 */
	public static final Charset DEFAULT_CHARSET = Charset.defaultCharset();

	private Charset charset;

	private boolean userDefinedCharset;

	public FileSettings() {
		charset = DEFAULT_CHARSET;
	}

	/**
	 * A shallow copy, so both objects share the same Charset instance.
	 */
	@Override
	public FileSettings clone() {
		try {
			return (FileSettings)super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public Charset getCharset() {
		return charset;
	}

	public void setCharset(Charset charset) {
		this.charset = charset;
	}

	/**
	 * Sets the charset that the user chose, which then takes the place of detection.
	 */
	public void setUserDefinedCharset(Charset charset) {
		this.charset = charset;
		userDefinedCharset = true;
	}

	/**
	 * True when the user chose the charset, which then takes the place of detection.
	 */
	public boolean isUserDefinedCharset() {
		return userDefinedCharset;
	}

	/**
	 * The charset for writing files that were not read: the user's charset, else the JVM default.
	 */
	public Charset getDefaultCharset() {
		return userDefinedCharset ? charset : DEFAULT_CHARSET;
	}

	public Charset detectCharset(InputStream inputStream) throws IOException {
		return detectCharset(inputStream, getDefaultCharset());
	}

	/**
	 * The user's charset when there is one. Otherwise the charset that a byte order mark at the start
	 * of the stream names, UTF-16 when two of the first four bytes are zero, else the given default.
	 * The stream is closed.
	 */
	public Charset detectCharset(InputStream inputStream, Charset defaultCharset) throws IOException {
		if (userDefinedCharset)
		{
			inputStream.close();
			return charset;
		}
		byte[] b = new byte[4];
		int n;
		try {
			n = inputStream.readNBytes(b, 0, b.length);
		} finally {
			inputStream.close();
		}
		if (n >= 3 && b[0] == (byte)0xEF && b[1] == (byte)0xBB && b[2] == (byte)0xBF)
			return StandardCharsets.UTF_8;
		if (n >= 4 && b[0] == 0 && b[1] == 0 && b[2] == (byte)0xFE && b[3] == (byte)0xFF)
			return Charset.forName("UTF-32BE");
		if (n >= 4 && b[0] == (byte)0xFF && b[1] == (byte)0xFE && b[2] == 0 && b[3] == 0)
			return Charset.forName("UTF-32LE");
		if (n >= 2 && b[0] == (byte)0xFE && b[1] == (byte)0xFF)
			return StandardCharsets.UTF_16BE;
		if (n >= 2 && b[0] == (byte)0xFF && b[1] == (byte)0xFE)
			return StandardCharsets.UTF_16LE;
		int nZeroBytes = 0;
		for (int i = 0; i < n; i++)
			if (b[i] == 0)
				nZeroBytes++;
		if (nZeroBytes >= 2)
			return (b[0] == 0) ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_16LE;
		return defaultCharset;
	}
}
