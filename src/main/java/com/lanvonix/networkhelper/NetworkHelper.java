package com.lanvonix.networkhelper;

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
}
