/*
 * Stand-in for the outside network analysis library that LanvoNix imports. Written for LanvoNix
 * from the program's own calls, with only the members that the program uses.
 */
package nl.cwts.networkanalysis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The Leiden algorithm: local moving of nodes, refinement of the clusters and aggregation of the
 * network, repeated. Its quality function sums, over the clusters, the weight of the edges inside
 * a cluster less the resolution times half the squared total node weight of the cluster.
 */
public class LeidenAlgorithm
{
	private double resolution;
	private int nIterations;
	private double randomness;
	private Random random;

	/**
	 * @param randomness how randomly nodes join subclusters in the refinement (greater than 0)
	 */
	public LeidenAlgorithm(double resolution, int nIterations, double randomness, Random random)
	{
		this.resolution = resolution;
		this.nIterations = nIterations;
		this.randomness = randomness;
		this.random = random;
	}

	/**
	 * Returns the quality of a clustering; higher is better.
	 */
	public double calcQuality(Network network, Clustering clustering)
	{
		double quality = 0;
		for (int i = 0; i < network.nNodes; i++)
			for (int k = network.firstNeighborIndices[i]; k < network.firstNeighborIndices[i + 1]; k++)
				if (clustering.clusters[i] == clustering.clusters[network.neighbors[k]])
					quality += network.edgeWeights[k] / 2;
		double[] clusterWeights = new double[clustering.nClusters];
		double[] nodeWeights = network.getNodeWeights();
		for (int i = 0; i < network.nNodes; i++)
			clusterWeights[clustering.clusters[i]] += nodeWeights[i];
		for (double clusterWeight : clusterWeights)
			quality -= resolution * clusterWeight * clusterWeight / 2;
		return quality;
	}

	public void improveClustering(Network network, Clustering clustering)
	{
		for (int i = 0; i < nIterations; i++)
			improveClusteringOneIteration(network, clustering);
	}

	private void improveClusteringOneIteration(Network network, Clustering clustering)
	{
		int n = network.nNodes;
		double[] nodeWeights = network.getNodeWeights();
		moveNodes(network, nodeWeights, clustering);
		Clustering refinement = refine(network, nodeWeights, clustering);
		// Without any merge in the refinement, the clusters themselves are aggregated.
		Clustering aggregation = refinement.nClusters < n ? refinement : clustering;
		if (aggregation.nClusters == n)
			return;
		Network aggregateNetwork = aggregate(network, nodeWeights, aggregation);
		Clustering aggregateClustering = new Clustering(aggregation.nClusters);
		for (int i = 0; i < n; i++)
			aggregateClustering.clusters[aggregation.clusters[i]] = clustering.clusters[i];
		aggregateClustering.nClusters = clustering.nClusters;
		improveClusteringOneIteration(aggregateNetwork, aggregateClustering);
		for (int i = 0; i < n; i++)
			clustering.clusters[i] = aggregateClustering.clusters[aggregation.clusters[i]];
		clustering.nClusters = aggregateClustering.nClusters;
	}

	/**
	 * Moves nodes, visited from a queue in random order, to the cluster with the best gain in
	 * quality, until no move improves it.
	 */
	private void moveNodes(Network network, double[] nodeWeights, Clustering clustering)
	{
		int n = network.nNodes;
		int[] clusters = clustering.clusters;
		double[] clusterWeights = new double[n];
		int[] nNodesPerCluster = new int[n];
		for (int i = 0; i < n; i++)
		{
			clusterWeights[clusters[i]] += nodeWeights[i];
			nNodesPerCluster[clusters[i]]++;
		}
		int[] emptyClusters = new int[n];
		int nEmptyClusters = 0;
		for (int c = n - 1; c >= 0; c--)
			if (nNodesPerCluster[c] == 0)
				emptyClusters[nEmptyClusters++] = c;
		ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
		for (int i : randomPermutation(n))
			queue.add(i);
		boolean[] queued = new boolean[n];
		Arrays.fill(queued, true);
		double[] edgeWeightPerCluster = new double[n];
		int[] neighboringClusters = new int[n];
		while (!queue.isEmpty())
		{
			int j = queue.poll();
			queued[j] = false;
			int currentCluster = clusters[j];
			clusterWeights[currentCluster] -= nodeWeights[j];
			if (--nNodesPerCluster[currentCluster] == 0)
				emptyClusters[nEmptyClusters++] = currentCluster;
			// The candidates are an empty cluster and the clusters of the neighbors.
			neighboringClusters[0] = emptyClusters[nEmptyClusters - 1];
			int nNeighboringClusters = 1;
			for (int k = network.firstNeighborIndices[j]; k < network.firstNeighborIndices[j + 1]; k++)
			{
				int c = clusters[network.neighbors[k]];
				if (edgeWeightPerCluster[c] == 0)
					neighboringClusters[nNeighboringClusters++] = c;
				edgeWeightPerCluster[c] += network.edgeWeights[k];
			}
			int bestCluster = currentCluster;
			double maxGain = edgeWeightPerCluster[currentCluster] - resolution * nodeWeights[j] * clusterWeights[currentCluster];
			for (int l = 0; l < nNeighboringClusters; l++)
			{
				int c = neighboringClusters[l];
				double gain = edgeWeightPerCluster[c] - resolution * nodeWeights[j] * clusterWeights[c];
				if (gain > maxGain)
				{
					bestCluster = c;
					maxGain = gain;
				}
				edgeWeightPerCluster[c] = 0;
			}
			clusterWeights[bestCluster] += nodeWeights[j];
			if (nNodesPerCluster[bestCluster]++ == 0)
				nEmptyClusters--;
			if (bestCluster != currentCluster)
			{
				clusters[j] = bestCluster;
				for (int k = network.firstNeighborIndices[j]; k < network.firstNeighborIndices[j + 1]; k++)
				{
					int l = network.neighbors[k];
					if (!queued[l] && clusters[l] != bestCluster)
					{
						queued[l] = true;
						queue.add(l);
					}
				}
			}
		}
		clustering.nClusters = n;
		clustering.removeEmptyClusters();
	}

	/**
	 * Splits each cluster into subclusters: starting from single nodes, each node that is still
	 * alone and well connected to its cluster joins a well-connected subcluster of the same
	 * cluster at random, with a probability that grows with the gain in quality.
	 */
	private Clustering refine(Network network, double[] nodeWeights, Clustering clustering)
	{
		int n = network.nNodes;
		int[] clusters = clustering.clusters;
		Clustering refinement = new Clustering(n);
		int[] subclusters = refinement.clusters;
		double[] clusterWeights = new double[clustering.nClusters];
		double[] subclusterWeights = nodeWeights.clone();
		// Weight of the edges from a subcluster to the rest of its cluster.
		double[] externalEdgeWeights = new double[n];
		// A subcluster that another node has joined; its nodes no longer move.
		boolean[] joined = new boolean[n];
		for (int i = 0; i < n; i++)
		{
			subclusters[i] = i;
			clusterWeights[clusters[i]] += nodeWeights[i];
			for (int k = network.firstNeighborIndices[i]; k < network.firstNeighborIndices[i + 1]; k++)
				if (clusters[network.neighbors[k]] == clusters[i])
					externalEdgeWeights[i] += network.edgeWeights[k];
		}
		double[] edgeWeightPerSubcluster = new double[n];
		boolean[] isCandidate = new boolean[n];
		List<Integer> candidates = new ArrayList<Integer>();
		for (int j : randomPermutation(n))
		{
			double clusterWeight = clusterWeights[clusters[j]];
			double nodeExternalEdgeWeight = externalEdgeWeights[j];
			if (joined[j] || nodeExternalEdgeWeight < resolution * nodeWeights[j] * (clusterWeight - nodeWeights[j]))
				continue;
			subclusterWeights[j] = 0;
			externalEdgeWeights[j] = 0;
			candidates.clear();
			candidates.add(j);
			isCandidate[j] = true;
			for (int k = network.firstNeighborIndices[j]; k < network.firstNeighborIndices[j + 1]; k++)
			{
				int l = network.neighbors[k];
				if (clusters[l] == clusters[j])
				{
					if (!isCandidate[subclusters[l]])
					{
						isCandidate[subclusters[l]] = true;
						candidates.add(subclusters[l]);
					}
					edgeWeightPerSubcluster[subclusters[l]] += network.edgeWeights[k];
				}
			}
			double[] gains = new double[candidates.size()];
			double maxGain = 0;
			for (int l = 0; l < gains.length; l++)
			{
				int s = candidates.get(l);
				boolean wellConnected = externalEdgeWeights[s] >= resolution * subclusterWeights[s] * (clusterWeight - subclusterWeights[s]);
				gains[l] = edgeWeightPerSubcluster[s] - resolution * nodeWeights[j] * subclusterWeights[s];
				if (!wellConnected)
					gains[l] = Double.NEGATIVE_INFINITY;
				maxGain = Math.max(maxGain, gains[l]);
			}
			// Only candidates without loss count, with probability exp(gain / randomness).
			double[] cumulativeProbabilities = new double[gains.length];
			double totalProbability = 0;
			for (int l = 0; l < gains.length; l++)
			{
				if (gains[l] >= 0)
					totalProbability += Math.exp((gains[l] - maxGain) / randomness);
				cumulativeProbabilities[l] = totalProbability;
			}
			double r = random.nextDouble() * totalProbability;
			int chosen = 0;
			while (chosen < gains.length - 1 && cumulativeProbabilities[chosen] <= r)
				chosen++;
			int s = candidates.get(chosen);
			subclusterWeights[s] += nodeWeights[j];
			externalEdgeWeights[s] += nodeExternalEdgeWeight - 2 * edgeWeightPerSubcluster[s];
			if (s != j)
			{
				subclusters[j] = s;
				joined[s] = true;
			}
			for (int c : candidates)
			{
				isCandidate[c] = false;
				edgeWeightPerSubcluster[c] = 0;
			}
		}
		refinement.nClusters = n;
		refinement.removeEmptyClusters();
		return refinement;
	}

	/**
	 * Returns the network with one node per cluster, weighted by the total weight of its nodes.
	 */
	private Network aggregate(Network network, double[] nodeWeights, Clustering clustering)
	{
		int nClusters = clustering.nClusters;
		double[] clusterWeights = new double[nClusters];
		Map<Long, Double> weights = new HashMap<Long, Double>();
		for (int i = 0; i < network.nNodes; i++)
		{
			int c = clustering.clusters[i];
			clusterWeights[c] += nodeWeights[i];
			for (int k = network.firstNeighborIndices[i]; k < network.firstNeighborIndices[i + 1]; k++)
			{
				int d = clustering.clusters[network.neighbors[k]];
				if (c < d)
					weights.merge((long) c * nClusters + d, network.edgeWeights[k], Double::sum);
			}
		}
		int[][] edges = new int[2][weights.size()];
		double[] edgeWeights = new double[weights.size()];
		int nEdges = 0;
		for (Map.Entry<Long, Double> entry : weights.entrySet())
		{
			edges[0][nEdges] = (int) (entry.getKey() / nClusters);
			edges[1][nEdges] = (int) (entry.getKey() % nClusters);
			edgeWeights[nEdges++] = entry.getValue();
		}
		return new Network(nClusters, clusterWeights, edges, edgeWeights);
	}

	/**
	 * Merges each cluster with fewer than minNNodes nodes, smallest first, into the linked cluster
	 * that gives the best quality.
	 */
	public void removeSmallClustersBasedOnNNodes(Network network, Clustering clustering, int minNNodes)
	{
		clustering.removeEmptyClusters();
		int nClusters = clustering.nClusters;
		int[] nNodesPerCluster = clustering.getNNodesPerCluster();
		Network clusterNetwork = aggregate(network, network.getNodeWeights(), clustering);
		double[] clusterWeights = clusterNetwork.getNodeWeights();
		List<Map<Integer, Double>> links = new ArrayList<Map<Integer, Double>>();
		for (int c = 0; c < nClusters; c++)
		{
			links.add(new HashMap<Integer, Double>());
			for (int k = clusterNetwork.firstNeighborIndices[c]; k < clusterNetwork.firstNeighborIndices[c + 1]; k++)
				links.get(c).put(clusterNetwork.neighbors[k], clusterNetwork.edgeWeights[k]);
		}
		int[] newClusters = new int[nClusters];
		for (int c = 0; c < nClusters; c++)
			newClusters[c] = c;
		while (true)
		{
			int smallest = -1;
			for (int c = 0; c < nClusters; c++)
				if (nNodesPerCluster[c] > 0 && nNodesPerCluster[c] < minNNodes && !links.get(c).isEmpty()
						&& (smallest < 0 || nNodesPerCluster[c] < nNodesPerCluster[smallest]))
					smallest = c;
			if (smallest < 0)
				break;
			int best = -1;
			double maxGain = Double.NEGATIVE_INFINITY;
			for (Map.Entry<Integer, Double> link : links.get(smallest).entrySet())
			{
				double gain = link.getValue() - resolution * clusterWeights[smallest] * clusterWeights[link.getKey()];
				if (gain > maxGain)
				{
					best = link.getKey();
					maxGain = gain;
				}
			}
			nNodesPerCluster[best] += nNodesPerCluster[smallest];
			nNodesPerCluster[smallest] = 0;
			clusterWeights[best] += clusterWeights[smallest];
			for (Map.Entry<Integer, Double> link : links.get(smallest).entrySet())
			{
				links.get(link.getKey()).remove(smallest);
				if (link.getKey() != best)
				{
					links.get(link.getKey()).merge(best, link.getValue(), Double::sum);
					links.get(best).merge(link.getKey(), link.getValue(), Double::sum);
				}
			}
			links.get(smallest).clear();
			for (int c = 0; c < nClusters; c++)
				if (newClusters[c] == smallest)
					newClusters[c] = best;
		}
		for (int i = 0; i < clustering.clusters.length; i++)
			clustering.clusters[i] = newClusters[clustering.clusters[i]];
		clustering.removeEmptyClusters();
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
