/*
 * Stand-in for the outside network analysis library that LanvoNix imports. Written for LanvoNix
 * from the program's own calls, with only the members that the program uses.
 */
package nl.cwts.networkanalysis;

import java.util.Random;

/**
 * Lays out a network by gradient descent on a quality function that sums, over all pairs of nodes,
 * the pair's edge weight times d^attraction / attraction less d^repulsion / repulsion, where d is
 * the distance of the pair and an exponent of 0 stands for log d. The edge weight increment is
 * added to the weight of every pair. The step size shrinks after a step that does not improve the
 * quality and grows after the required number of improvements in a row.
 */
public class GradientDescentVOSLayoutAlgorithm
{
	private int attraction;
	private int repulsion;
	private double edgeWeightIncrement;
	private int maxNIterations;
	private double initialStepSize;
	private double minStepSize;
	private double stepSizeReduction;
	private int requiredNQualityValueImprovements;
	private Random random;

	public GradientDescentVOSLayoutAlgorithm(int attraction, int repulsion, double edgeWeightIncrement, int maxNIterations,
			double initialStepSize, double minStepSize, double stepSizeReduction, int requiredNQualityValueImprovements, Random random)
	{
		this.attraction = attraction;
		this.repulsion = repulsion;
		this.edgeWeightIncrement = edgeWeightIncrement;
		this.maxNIterations = maxNIterations;
		this.initialStepSize = initialStepSize;
		this.minStepSize = minStepSize;
		this.stepSizeReduction = stepSizeReduction;
		this.requiredNQualityValueImprovements = requiredNQualityValueImprovements;
		this.random = random;
	}

	private static double potential(double distance, int exponent)
	{
		return exponent == 0 ? Math.log(distance) : Math.pow(distance, exponent) / exponent;
	}

	/**
	 * Returns the quality of a layout; lower is better.
	 */
	public double calcQuality(Network network, Layout layout)
	{
		double[][] x = layout.coordinates;
		double quality = 0;
		for (int i = 0; i < network.nNodes; i++)
		{
			for (int k = network.firstNeighborIndices[i]; k < network.firstNeighborIndices[i + 1]; k++)
				if (network.neighbors[k] > i)
					quality += network.edgeWeights[k] * potential(distance(x[i], x[network.neighbors[k]]), attraction);
			for (int j = i + 1; j < network.nNodes; j++)
			{
				double distance = distance(x[i], x[j]);
				if (edgeWeightIncrement != 0)
					quality += edgeWeightIncrement * potential(distance, attraction);
				quality -= potential(distance, repulsion);
			}
		}
		return quality;
	}

	public void improveLayout(Network network, Layout layout)
	{
		int n = network.nNodes;
		double[][] x = layout.coordinates;
		double stepSize = initialStepSize;
		int nImprovements = 0;
		double quality = calcQuality(network, layout);
		for (int iteration = 0; iteration < maxNIterations && stepSize >= minStepSize; iteration++)
		{
			// Each node in turn takes a step of the step size against its gradient.
			for (int i : randomPermutation(n))
			{
				double[] gradient = new double[2];
				for (int j = 0; j < n; j++)
					if (j != i)
						addGradient(gradient, x[i], x[j], edgeWeightIncrement, true);
				for (int k = network.firstNeighborIndices[i]; k < network.firstNeighborIndices[i + 1]; k++)
					addGradient(gradient, x[i], x[network.neighbors[k]], network.edgeWeights[k], false);
				double length = Math.hypot(gradient[0], gradient[1]);
				if (length > 0)
					for (int d = 0; d < 2; d++)
						x[i][d] -= stepSize * gradient[d] / length;
			}
			double newQuality = calcQuality(network, layout);
			if (newQuality < quality && ++nImprovements >= requiredNQualityValueImprovements)
			{
				stepSize /= stepSizeReduction;
				nImprovements = 0;
			}
			else if (newQuality >= quality)
			{
				stepSize *= stepSizeReduction;
				nImprovements = 0;
			}
			quality = newQuality;
		}
	}

	/**
	 * Adds the gradient with respect to point i of weight times the attraction potential and,
	 * with repulsion, less the repulsion potential. The derivative of each potential is
	 * d^(exponent - 1).
	 */
	private void addGradient(double[] gradient, double[] xi, double[] xj, double weight, boolean repulsion)
	{
		double distance = distance(xi, xj);
		if (distance == 0)
			return;
		double factor = weight == 0 ? 0 : weight * Math.pow(distance, attraction - 2);
		if (repulsion)
			factor -= Math.pow(distance, this.repulsion - 2);
		for (int d = 0; d < 2; d++)
			gradient[d] += factor * (xi[d] - xj[d]);
	}

	private static double distance(double[] xi, double[] xj)
	{
		double dx = xi[0] - xj[0], dy = xi[1] - xj[1];
		return Math.sqrt(dx * dx + dy * dy);
	}

	private int[] randomPermutation(int n)
	{
		int[] permutation = new int[n];
		for (int i = 0; i < n; i++)
		{
			int j = random.nextInt(i + 1);
			permutation[i] = permutation[j];
			permutation[j] = i;
		}
		return permutation;
	}
}
