/*
 * Holds the clustering settings: resolution, merging of small clusters and minimum cluster size
 * can be changed through setters. The number of random starts, iterations, randomness and seed
 * settings are fixed values.
 */
package com.lanvonix;

/**
 * Parameters of the clustering technique.
 */
public class ClusteringParameters
{
	/**
	 * Defaults are resolution 1, merging on and minimum size 1; the setters store values without
	 * checks.
	 */
	private double resolution = 1;
	private boolean mergeSmallClusters = true;
	private int minClusterSize = 1;

	public double getResolution()
	{
		return resolution;
	}

	public void setResolution(double resolution)
	{
		this.resolution = resolution;
	}

	public boolean getMergeSmallClusters()
	{
		return mergeSmallClusters;
	}

	public void setMergeSmallClusters(boolean mergeSmallClusters)
	{
		this.mergeSmallClusters = mergeSmallClusters;
	}

	public int getMinClusterSize()
	{
		return minClusterSize;
	}

	public void setMinClusterSize(int minClusterSize)
	{
		this.minClusterSize = minClusterSize;
	}

	public int getNRandomStarts()
	{
		return 10;
	}

	public int getNIterations()
	{
		return 10;
	}

	public double getRandomness()
	{
		return 0.01;
	}

	public boolean getUseRandomSeed()
	{
		return false;
	}

	public long getFixedSeed()
	{
		return 0;
	}
}
