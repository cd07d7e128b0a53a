package com.lanvonix;

/**
 * Parameters of the layout technique.
 */
public class LayoutParameters
{
	private int attraction = 2;
	private int repulsion = 1;

	public int getNRandomStarts()
	{
		return 1;
	}

	public boolean getUseRandomSeed()
	{
		return false;
	}

	public long getFixedSeed()
	{
		return 0;
	}

	public int getAttraction()
	{
		return attraction;
	}

	public void setAttraction(int attraction)
	{
		this.attraction = attraction;
	}

	public int getRepulsion()
	{
		return repulsion;
	}

	public void setRepulsion(int repulsion)
	{
		this.repulsion = repulsion;
	}

	/**
	 * Returns the link weight added between every two items when the network is not connected.
	 */
	public double getEdgeWeightIncrementUnconectedItems()
	{
		return 0.01;
	}

	public int getMaxNIterations()
	{
		return 1000;
	}

	public double getInitialStepSize()
	{
		return 1;
	}

	public double getStepSizeConvergence()
	{
		return 0.001;
	}

	public double getStepSizeReduction()
	{
		return 0.75;
	}

	public int getRequiredNQualityFunctionImprovements()
	{
		return 5;
	}
}
