package com.lanvonix;

import java.nio.charset.Charset;

public class FileSettings implements Cloneable {
	/**
	 * Fixed once, when the class loads, from the JVM default.
	 */
	public static final Charset DEFAULT_CHARSET = Charset.defaultCharset();

	private Charset charset;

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
}
