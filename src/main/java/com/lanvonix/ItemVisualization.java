package com.lanvonix;

import java.awt.Color;

/**
 * Display settings for items: label and circle sizes, label fonts and alpha values, item colors
 * and label view. Sizes are in pixels at scale 1 and are multiplied by the scale. The settings that
 * the command line can change have setters, which store values without checks.
 */
public class ItemVisualization
{
	public static final double SCALE = 1;
	/**
	 * The main text font size is LABEL_MAIN_TEXT_MIN_FONT_SIZE plus
	 * LABEL_MAIN_TEXT_FONT_SIZE_SCALING_CONSTANT times the normalized weight to the power of the
	 * label size variation; the circle diameter grows in the same way.
	 */
	public static final double LABEL_MAIN_TEXT_MIN_FONT_SIZE = 10;
	public static final double LABEL_MAIN_TEXT_FONT_SIZE_SCALING_CONSTANT = 6;
	public static final double LABEL_SIZE_VARIATION = 0.5;
	public static final double LABEL_SUB_TEXT_FONT_SIZE = 10;
	public static final String LABEL_FONT_NAME = "SansSerif";
	public static final int LABEL_MAIN_TEXT_MAX_LENGTH = 30;
	public static final int LABEL_SUB_TEXT_MIN_LENGTH = 10;
	/** A sub text is shortened until it is at most this many times as wide as the main text. */
	public static final double LABEL_MAIN_SUB_TEXT_REL_LENGTH = 1.5;
	public static final double LABEL_FRAME_BORDER_WIDTH = 3;
	public static final double LABEL_FRAME_BORDER_HEIGHT = 1;
	public static final double LABEL_FRAME_ARC_SIZE = 8;
	public static final double CIRCLE_AVERAGE_DIAMETER = 12;
	public static final double CIRCLE_MIN_DIAMETER = 3;
	public static final double CIRCLE_EXTRA_DIAMETER_SELECTED = 4;
	public static final double CIRCLE_DIAMETER_SCATTER_VIEW = 6;
	/** 0 the items' own colors, 1 cluster colors, 2 score colors, 3 plain label colors. */
	public static final int ITEM_COLORS = 1;
	public static final ItemColors DEFAULT_LABEL_COLORS = new ItemColors(ClusterColors.DEFAULT_CLUSTER_COLOR);
	/** Labels that would overlap a label of a heavier item are hidden until the map is zoomed in. */
	public static final boolean NO_OVERLAP = true;
	/**
	 * Hidden labels fade in while the map scaling factor rises from LABEL_SCALING_CONSTANT times
	 * their label scaling factor to that factor.
	 */
	public static final boolean GRADUAL_APPEARANCE = true;
	public static final double LABEL_SCALING_CONSTANT = 0.8;
	/** Hidden labels are drawn at LABEL_MIN_ALPHA instead of not at all. */
	public static final boolean BLURRED_BACKGROUND = false;
	public static final boolean NO_TRANSPARENCY = false;
	public static final boolean NO_GRADIENT = false;
	public static final boolean CIRCLE_BORDER = false;
	public static final int LABEL_MIN_ALPHA = 40;
	public static final int LABEL_MAX_ALPHA = 255;
	/** Labels at or below this alpha do not react to the mouse. */
	public static final int LABEL_MIN_ALPHA_MOUSE_OVER = 100;
	/** 0 circles with text labels, 1 framed labels. */
	public static final int LABEL_VIEW_VISUALIZATION = 0;
	/** The text color of labels on a white background; white suits a black one. */
	public static final Color LABEL_COLOR = Color.BLACK;
	/** The weight and score attributes (indices) that set item sizes and score colors. */
	public static final int ITEM_WEIGHT = 0;
	public static final int ITEM_SCORE = 0;

	private double scale = SCALE;
	private double labelSizeVariation = LABEL_SIZE_VARIATION;
	private int labelMainTextMaxLength = LABEL_MAIN_TEXT_MAX_LENGTH;
	private int itemColors = ITEM_COLORS;
	private int labelViewVisualization = LABEL_VIEW_VISUALIZATION;
	private Color labelColor = LABEL_COLOR;

	public double getScale()
	{
		return scale;
	}

	public void setScale(double scale)
	{
		this.scale = scale;
	}

	public double getLabelSizeVariation()
	{
		return labelSizeVariation;
	}

	public void setLabelSizeVariation(double labelSizeVariation)
	{
		this.labelSizeVariation = labelSizeVariation;
	}

	public int getLabelMainTextMaxLength()
	{
		return labelMainTextMaxLength;
	}

	public void setLabelMainTextMaxLength(int labelMainTextMaxLength)
	{
		this.labelMainTextMaxLength = labelMainTextMaxLength;
	}

	public int getItemColors()
	{
		return itemColors;
	}

	/**
	 * Score colors (2) need item scores.
	 */
	public void setItemColors(int itemColors)
	{
		this.itemColors = itemColors;
	}

	public int getLabelViewVisualization()
	{
		return labelViewVisualization;
	}

	public void setLabelViewVisualization(int labelViewVisualization)
	{
		this.labelViewVisualization = labelViewVisualization;
	}

	public Color getLabelColor()
	{
		return labelColor;
	}

	public void setLabelColor(Color labelColor)
	{
		this.labelColor = labelColor;
	}

	public double getLabelMainTextMinFontSize()
	{
		return LABEL_MAIN_TEXT_MIN_FONT_SIZE;
	}

	public double getLabelMainTextFontSizeScalingConstant()
	{
		return LABEL_MAIN_TEXT_FONT_SIZE_SCALING_CONSTANT;
	}

	public double getLabelSubTextFontSize()
	{
		return LABEL_SUB_TEXT_FONT_SIZE;
	}

	public String getLabelFontName()
	{
		return LABEL_FONT_NAME;
	}

	public int getLabelSubTextMinLength()
	{
		return LABEL_SUB_TEXT_MIN_LENGTH;
	}

	public double getLabelMainSubTextRelLength()
	{
		return LABEL_MAIN_SUB_TEXT_REL_LENGTH;
	}

	public double getLabelFrameBorderWidth()
	{
		return LABEL_FRAME_BORDER_WIDTH;
	}

	public double getLabelFrameBorderHeight()
	{
		return LABEL_FRAME_BORDER_HEIGHT;
	}

	public double getLabelFrameArcSize()
	{
		return LABEL_FRAME_ARC_SIZE;
	}

	public double getCircleAverageDiameter()
	{
		return CIRCLE_AVERAGE_DIAMETER;
	}

	public double getCircleMinDiameter()
	{
		return CIRCLE_MIN_DIAMETER;
	}

	public double getCircleExtraDiameterSelected()
	{
		return CIRCLE_EXTRA_DIAMETER_SELECTED;
	}

	public double getCircleDiameterScatterView()
	{
		return CIRCLE_DIAMETER_SCATTER_VIEW;
	}

	public ItemColors getDefaultLabelColors()
	{
		return DEFAULT_LABEL_COLORS;
	}

	public boolean getNoOverlap()
	{
		return NO_OVERLAP;
	}

	public boolean getGradualAppearance()
	{
		return GRADUAL_APPEARANCE;
	}

	public double getLabelScalingConstant()
	{
		return LABEL_SCALING_CONSTANT;
	}

	public boolean getBlurredBackground()
	{
		return BLURRED_BACKGROUND;
	}

	public boolean getNoTransparency()
	{
		return NO_TRANSPARENCY;
	}

	public boolean getNoGradient()
	{
		return NO_GRADIENT;
	}

	public boolean getCircleBorder()
	{
		return CIRCLE_BORDER;
	}

	public int getLabelMinAlpha()
	{
		return LABEL_MIN_ALPHA;
	}

	public int getLabelMaxAlpha()
	{
		return LABEL_MAX_ALPHA;
	}

	public int getLabelMinAlphaMouseOver()
	{
		return LABEL_MIN_ALPHA_MOUSE_OVER;
	}

	public int getItemWeight()
	{
		return ITEM_WEIGHT;
	}

	public int getItemScore()
	{
		return ITEM_SCORE;
	}
}
