package com.lanvonix;

import com.lanvonix.util.Colors;

import java.awt.Color;

/**
 * The colors in which an item is drawn, all derived from one base color: circles with a gradient
 * from light to dark (darker when selected), pale label frames with a dark border and text of the
 * same hue, and see-through links with the alpha values of ItemLinkVisualization.
 */
public class ItemColors
{
	private Color color;
	private Color circleColor;
	private Color circleLightColor;
	private Color circleDarkColor;
	private Color circleSelectedColor;
	private Color circleSelectedLightColor;
	private Color circleSelectedDarkColor;
	private Color labelLightColor;
	private Color labelDarkColor;
	private Color labelBorderColor;
	private Color linkColor;
	private Color linkColorSelected;

	public ItemColors(Color color)
	{
		this.color = color;
		circleColor = color;
		circleLightColor = Colors.interpolateLAB(color, Color.WHITE, 0.3);
		circleDarkColor = Colors.interpolateLAB(color, Color.BLACK, 0.25);
		circleSelectedColor = circleDarkColor;
		circleSelectedLightColor = color;
		circleSelectedDarkColor = Colors.interpolateLAB(color, Color.BLACK, 0.45);
		labelLightColor = Colors.interpolateLAB(color, Color.WHITE, 0.6);
		labelDarkColor = Colors.interpolateLAB(color, Color.WHITE, 0.3);
		labelBorderColor = Colors.interpolateLAB(color, Color.BLACK, 0.5);
		linkColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), ItemLinkVisualization.LINE_ALPHA);
		linkColorSelected = new Color(color.getRed(), color.getGreen(), color.getBlue(), ItemLinkVisualization.LINE_ALPHA_SELECTED);
	}

	public Color getColor()
	{
		return color;
	}

	public Color getCircleColor()
	{
		return circleColor;
	}

	public Color getCircleLightColor()
	{
		return circleLightColor;
	}

	public Color getCircleDarkColor()
	{
		return circleDarkColor;
	}

	public Color getCircleSelectedColor()
	{
		return circleSelectedColor;
	}

	public Color getCircleSelectedLightColor()
	{
		return circleSelectedLightColor;
	}

	public Color getCircleSelectedDarkColor()
	{
		return circleSelectedDarkColor;
	}

	public Color getLabelLightColor()
	{
		return labelLightColor;
	}

	public Color getLabelDarkColor()
	{
		return labelDarkColor;
	}

	/**
	 * Also the color of the text in a label frame.
	 */
	public Color getLabelBorderColor()
	{
		return labelBorderColor;
	}

	public Color getLinkColor()
	{
		return linkColor;
	}

	public Color getLinkColorSelected()
	{
		return linkColorSelected;
	}
}
