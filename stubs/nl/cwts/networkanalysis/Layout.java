/*
 * Stand-in for the outside network analysis library that LanvoNix imports. Written for LanvoNix
 * from the program's own calls, with only the members that the program uses.
 */
package nl.cwts.networkanalysis;

import java.util.Random;

/**
 * Two-dimensional coordinates of the nodes of a network.
 */
public class Layout implements Cloneable
{
	double[][] coordinates;

	/**
	 * Creates a layout with all nodes at the origin.
	 */
	public Layout(int nNodes)
	{
		coordinates = new double[nNodes][2];
	}

	/**
	 * Creates a layout with random coordinates between -1 and 1.
	 */
	public Layout(int nNodes, Random random)
	{
		this(nNodes);
		for (double[] point : coordinates)
			for (int d = 0; d < 2; d++)
				point[d] = 2 * random.nextDouble() - 1;
	}

	public int getNNodes()
	{
		return coordinates.length;
	}

	public double[] getCoordinates(int node)
	{
		return coordinates[node].clone();
	}

	public void setCoordinates(int node, double[] coordinates)
	{
		this.coordinates[node] = coordinates.clone();
	}

	public double[] getMinCoordinates()
	{
		double[] min = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY };
		for (double[] point : coordinates)
			for (int d = 0; d < 2; d++)
				min[d] = Math.min(min[d], point[d]);
		return min;
	}

	public double[] getMaxCoordinates()
	{
		double[] max = { Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
		for (double[] point : coordinates)
			for (int d = 0; d < 2; d++)
				max[d] = Math.max(max[d], point[d]);
		return max;
	}

	@Override
	public Layout clone()
	{
		Layout clone = new Layout(0);
		clone.coordinates = new double[coordinates.length][];
		for (int i = 0; i < coordinates.length; i++)
			clone.coordinates[i] = coordinates[i].clone();
		return clone;
	}

	/**
	 * Centres the layout at the origin and rotates it so that its principal axis is horizontal.
	 * With rescale, it also scales it to an average distance of 1 between nodes.
	 */
	public void standardize(boolean rescale)
	{
		int n = coordinates.length;
		double[] mean = new double[2];
		for (double[] point : coordinates)
			for (int d = 0; d < 2; d++)
				mean[d] += point[d] / n;
		double sxx = 0, syy = 0, sxy = 0;
		for (double[] point : coordinates)
		{
			point[0] -= mean[0];
			point[1] -= mean[1];
			sxx += point[0] * point[0];
			syy += point[1] * point[1];
			sxy += point[0] * point[1];
		}
		double angle = 0.5 * Math.atan2(2 * sxy, sxx - syy);
		double cos = Math.cos(angle), sin = Math.sin(angle);
		for (double[] point : coordinates)
		{
			double x = point[0];
			point[0] = cos * x + sin * point[1];
			point[1] = -sin * x + cos * point[1];
		}
		if (rescale && n > 1)
		{
			double totalDistance = 0;
			for (int i = 0; i < n; i++)
				for (int j = i + 1; j < n; j++)
					totalDistance += Math.hypot(coordinates[i][0] - coordinates[j][0], coordinates[i][1] - coordinates[j][1]);
			double scale = totalDistance / (n * (n - 1) / 2.0);
			if (scale > 0)
				for (double[] point : coordinates)
					for (int d = 0; d < 2; d++)
						point[d] /= scale;
		}
	}
}
