package com.lanvonix;

/**
 * The part of the map that is shown: the map coordinates of the top-left corner of the view and the
 * scaling factor in pixels per map unit. A point (x, y) of the map is drawn at pixel
 * (logicalUnitsToPixels(x - getXLeft()), logicalUnitsToPixels(y - getYTop())).
 */
public class MapParameters
{
	private double xLeft;
	private double yTop;
	private double scalingFactor = 1;

	public int logicalUnitsToPixels(double logicalUnits)
	{
		return (int)Math.round(logicalUnits * scalingFactor);
	}

	public double getXLeft()
	{
		return xLeft;
	}

	public void setXLeft(double xLeft)
	{
		this.xLeft = xLeft;
	}

	public double getYTop()
	{
		return yTop;
	}

	public void setYTop(double yTop)
	{
		this.yTop = yTop;
	}

	/**
	 * Pixels per map unit. This is the map scaling factor that Item.drawLabel compares with the
	 * label scaling factors that MapData computes, which are in the same unit.
	 */
	public double getScalingFactor()
	{
		return scalingFactor;
	}

	public void setScalingFactor(double scalingFactor)
	{
		this.scalingFactor = scalingFactor;
	}
}
