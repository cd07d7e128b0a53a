package com.lanvonix;

import java.awt.Color;

/**
 * A color scale: ascending color values, each with its color. Colors between two values are
 * interpolated by the users of the scheme.
 */
public class ColorScheme implements Cloneable
{
	/** The viridis scale from 0 to 1. */
	public static final ColorScheme VIRIDIS_COLOR_SCHEME = new ColorScheme(
		new double[] {0, 0.125, 0.25, 0.375, 0.5, 0.625, 0.75, 0.875, 1},
		new Color[] {new Color(68, 1, 84), new Color(72, 40, 120), new Color(59, 82, 139), new Color(44, 114, 142), new Color(33, 145, 140),
			new Color(40, 174, 128), new Color(94, 201, 98), new Color(173, 220, 48), new Color(253, 231, 37)});

	private double[] colorValues;
	private Color[] colors;

	public ColorScheme(double[] colorValues, Color[] colors)
	{
		this.colorValues = colorValues;
		this.colors = colors;
	}

	/**
	 * The copy has its own arrays.
	 */
	@Override
	public ColorScheme clone()
	{
		try
		{
			ColorScheme clone = (ColorScheme)super.clone();
			clone.colorValues = colorValues.clone();
			clone.colors = colors.clone();
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}

	public double[] getColorValues()
	{
		return colorValues;
	}

	public Color[] getColors()
	{
		return colors;
	}
}
