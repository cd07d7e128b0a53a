package com.lanvonix;

import java.util.regex.Pattern;

/**
 * A compiled regular expression with an optional replacement.
 */
public class PatternMatcher
{
	private final Pattern pattern;
	private final String replacement;

	public PatternMatcher(String regex)
	{
		this(regex, "");
	}

	public PatternMatcher(String regex, String replacement)
	{
		pattern = Pattern.compile(regex);
		this.replacement = replacement;
	}

	/**
	 * True when the pattern occurs anywhere in the text.
	 */
	public boolean isMatch(String text)
	{
		return pattern.matcher(text).find();
	}

	/**
	 * Replaces every occurrence of the pattern by the replacement.
	 */
	public String replace(String text)
	{
		return pattern.matcher(text).replaceAll(replacement);
	}

	public String[] split(String text)
	{
		return pattern.split(text);
	}
}
