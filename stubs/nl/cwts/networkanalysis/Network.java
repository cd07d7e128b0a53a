/*
 * Stand-in for the outside network analysis library that LanvoNix imports. Written for LanvoNix
 * from the program's own calls, with only the members that the program uses.
 */
package nl.cwts.networkanalysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * An undirected weighted network. Each edge is stored in both directions, and the neighbors of a
 * node are in ascending order.
 */
public class Network
{
	int nNodes;
	int[] firstNeighborIndices;
	int[] neighbors;
	double[] edgeWeights;
	// Null means that the weight of a node is its total edge weight.
	private double[] nodeWeights;

	/**
	 * Creates a network in which the weight of a node is its total edge weight.
	 *
	 * @param edges       the two end nodes of each edge, each edge given once
	 * @param edgeWeights the weight of each edge
	 */
	public Network(int nNodes, int[][] edges, double[] edgeWeights)
	{
		this(nNodes, null, edges, edgeWeights);
	}

	Network(int nNodes, double[] nodeWeights, int[][] edges, double[] edgeWeights)
	{
		this.nNodes = nNodes;
		this.nodeWeights = nodeWeights;
		int nEdges = edgeWeights.length;
		int[] from = new int[2 * nEdges];
		int[] to = new int[2 * nEdges];
		for (int i = 0; i < nEdges; i++)
		{
			from[i] = to[nEdges + i] = edges[0][i];
			to[i] = from[nEdges + i] = edges[1][i];
		}
		Integer[] order = new Integer[2 * nEdges];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		Arrays.sort(order, Comparator.<Integer>comparingInt(i -> from[i]).thenComparingInt(i -> to[i]));
		firstNeighborIndices = new int[nNodes + 1];
		neighbors = new int[2 * nEdges];
		this.edgeWeights = new double[2 * nEdges];
		for (int i = 0; i < order.length; i++)
		{
			firstNeighborIndices[from[order[i]] + 1]++;
			neighbors[i] = to[order[i]];
			this.edgeWeights[i] = edgeWeights[order[i] % nEdges];
		}
		for (int i = 0; i < nNodes; i++)
			firstNeighborIndices[i + 1] += firstNeighborIndices[i];
	}

	public int getNNodes()
	{
		return nNodes;
	}

	/**
	 * Returns the number of edges, each counted once.
	 */
	public int getNEdges()
	{
		return neighbors.length / 2;
	}

	/**
	 * Returns the edges in both directions, ordered by first and then second node.
	 */
	public int[][] getEdges()
	{
		int[][] edges = new int[2][];
		edges[0] = new int[neighbors.length];
		for (int i = 0; i < nNodes; i++)
			Arrays.fill(edges[0], firstNeighborIndices[i], firstNeighborIndices[i + 1], i);
		edges[1] = neighbors.clone();
		return edges;
	}

	/**
	 * Returns the weights of the edges in the order of getEdges().
	 */
	public double[] getEdgeWeights()
	{
		return edgeWeights.clone();
	}

	public int[] getNeighbors(int node)
	{
		return Arrays.copyOfRange(neighbors, firstNeighborIndices[node], firstNeighborIndices[node + 1]);
	}

	public double[] getEdgeWeights(int node)
	{
		return Arrays.copyOfRange(edgeWeights, firstNeighborIndices[node], firstNeighborIndices[node + 1]);
	}

	public int[] getNNeighborsPerNode()
	{
		int[] nNeighbors = new int[nNodes];
		for (int i = 0; i < nNodes; i++)
			nNeighbors[i] = firstNeighborIndices[i + 1] - firstNeighborIndices[i];
		return nNeighbors;
	}

	public double[] getTotalEdgeWeightPerNode()
	{
		double[] totalEdgeWeight = new double[nNodes];
		for (int i = 0; i < nNodes; i++)
			for (int k = firstNeighborIndices[i]; k < firstNeighborIndices[i + 1]; k++)
				totalEdgeWeight[i] += edgeWeights[k];
		return totalEdgeWeight;
	}

	/**
	 * Returns the total weight of the edges, each edge counted once.
	 */
	public double getTotalEdgeWeight()
	{
		return Arrays.stream(edgeWeights).sum() / 2;
	}

	double[] getNodeWeights()
	{
		return nodeWeights != null ? nodeWeights.clone() : getTotalEdgeWeightPerNode();
	}

	/**
	 * Returns the connected components, largest first.
	 */
	public Clustering identifyComponents()
	{
		Clustering clustering = new Clustering(nNodes);
		boolean[] visited = new boolean[nNodes];
		int[] stack = new int[nNodes];
		int nComponents = 0;
		for (int i = 0; i < nNodes; i++)
			if (!visited[i])
			{
				int nStacked = 1;
				stack[0] = i;
				visited[i] = true;
				while (nStacked > 0)
				{
					int j = stack[--nStacked];
					clustering.clusters[j] = nComponents;
					for (int k = firstNeighborIndices[j]; k < firstNeighborIndices[j + 1]; k++)
						if (!visited[neighbors[k]])
						{
							visited[neighbors[k]] = true;
							stack[nStacked++] = neighbors[k];
						}
				}
				nComponents++;
			}
		clustering.nClusters = nComponents;
		clustering.orderClustersByNNodes();
		return clustering;
	}

	/**
	 * Returns the network of the nodes in one cluster, numbered in their old order.
	 */
	public Network createSubnetwork(Clustering clustering, int cluster)
	{
		boolean[] keepEdge = new boolean[neighbors.length];
		for (int i = 0; i < nNodes; i++)
			for (int k = firstNeighborIndices[i]; k < firstNeighborIndices[i + 1]; k++)
				keepEdge[k] = clustering.clusters[i] == cluster && clustering.clusters[neighbors[k]] == cluster;
		return createSubnetwork(clustering.getNodesPerCluster()[cluster], keepEdge);
	}

	/**
	 * Returns the network with only the strongest maxNEdges edges; equal weights are chosen at
	 * random.
	 */
	public Network createPrunedNetwork(int maxNEdges, Random random)
	{
		if (getNEdges() <= maxNEdges)
			return this;
		int[] from = getEdges()[0];
		List<Integer> edges = new ArrayList<Integer>();
		for (int k = 0; k < neighbors.length; k++)
			if (from[k] < neighbors[k])
				edges.add(k);
		Collections.shuffle(edges, random);
		edges.sort((k, l) -> Double.compare(edgeWeights[l], edgeWeights[k]));
		Set<Long> kept = new HashSet<Long>();
		for (int k : edges.subList(0, maxNEdges))
			kept.add((long) from[k] * nNodes + neighbors[k]);
		boolean[] keepEdge = new boolean[neighbors.length];
		for (int k = 0; k < neighbors.length; k++)
			keepEdge[k] = kept.contains((long) Math.min(from[k], neighbors[k]) * nNodes + Math.max(from[k], neighbors[k]));
		int[] nodes = new int[nNodes];
		Arrays.setAll(nodes, i -> i);
		return createSubnetwork(nodes, keepEdge);
	}

	private Network createSubnetwork(int[] nodes, boolean[] keepEdge)
	{
		int[] newNode = new int[nNodes];
		for (int i = 0; i < nodes.length; i++)
			newNode[nodes[i]] = i;
		int nEdges = 0;
		for (int i : nodes)
			for (int k = firstNeighborIndices[i]; k < firstNeighborIndices[i + 1]; k++)
				if (keepEdge[k] && i < neighbors[k])
					nEdges++;
		int[][] edges = new int[2][nEdges];
		double[] weights = new double[nEdges];
		nEdges = 0;
		for (int i : nodes)
			for (int k = firstNeighborIndices[i]; k < firstNeighborIndices[i + 1]; k++)
				if (keepEdge[k] && i < neighbors[k])
				{
					edges[0][nEdges] = newNode[i];
					edges[1][nEdges] = newNode[neighbors[k]];
					weights[nEdges++] = edgeWeights[k];
				}
		double[] newNodeWeights = null;
		if (nodeWeights != null)
		{
			newNodeWeights = new double[nodes.length];
			for (int i = 0; i < nodes.length; i++)
				newNodeWeights[i] = nodeWeights[nodes[i]];
		}
		return new Network(nodes.length, newNodeWeights, edges, weights);
	}
}
