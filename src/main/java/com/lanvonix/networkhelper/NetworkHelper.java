package com.lanvonix.networkhelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import nl.cwts.networkanalysis.Network;

/**
 * Collects the links between items and builds an undirected network of them.
 */
public class NetworkHelper
{
	private int nNodes;
	// Summed weight per pair of nodes, keyed by lower node * nNodes + higher node.
	private Map<Long, Double> edgeWeights;

	public NetworkHelper(int nNodes)
	{
		this.nNodes = nNodes;
		edgeWeights = new HashMap<Long, Double>();
	}

	/**
	 * Adds the weight to the undirected link between two nodes. Links of a node to itself and
	 * zero weights are left out.
	 */
	public void addEdge(int node1, int node2, double weight)
	{
		if (node1 != node2 && weight != 0)
			edgeWeights.merge((long) Math.min(node1, node2) * nNodes + Math.max(node1, node2), weight, Double::sum);
	}

	public Network getNetwork()
	{
		int[][] edges = new int[2][edgeWeights.size()];
		double[] weights = new double[edgeWeights.size()];
		int i = 0;
		for (Map.Entry<Long, Double> entry : edgeWeights.entrySet())
		{
			edges[0][i] = (int) (entry.getKey() / nNodes);
			edges[1][i] = (int) (entry.getKey() % nNodes);
			weights[i++] = entry.getValue();
		}
		return new Network(nNodes, edges, weights);
	}

	/**
	 * Normalizes a network by association strength: each link weight is divided by the product of
	 * the total link strengths of its two items and multiplied by twice the total link strength of
	 * the network, so that a link weighs 1 when it is as strong as its items' strengths lead one to
	 * expect. Every node gets weight 1, so that clustering compares the normalized weights with the
	 * resolution directly.
	 */
	public static Network getNormalizedNetwork(Network network)
	{
		int[][] edges = network.getEdges();
		double[] edgeWeights = network.getEdgeWeights();
		double[] totalEdgeWeightPerNode = network.getTotalEdgeWeightPerNode();
		double totalEdgeWeight = network.getTotalEdgeWeight();
		int nEdges = network.getNEdges();
		int[][] normalizedEdges = new int[2][nEdges];
		double[] normalizedEdgeWeights = new double[nEdges];
		int k = 0;
		for (int i = 0; i < edgeWeights.length; i++)
			if (edges[0][i] < edges[1][i])
			{
				normalizedEdges[0][k] = edges[0][i];
				normalizedEdges[1][k] = edges[1][i];
				normalizedEdgeWeights[k++] = 2 * totalEdgeWeight * edgeWeights[i] / (totalEdgeWeightPerNode[edges[0][i]] * totalEdgeWeightPerNode[edges[1][i]]);
			}
		double[] nodeWeights = new double[network.getNNodes()];
		Arrays.fill(nodeWeights, 1);
		return new Network(network.getNNodes(), nodeWeights, normalizedEdges, normalizedEdgeWeights);
	}
}
