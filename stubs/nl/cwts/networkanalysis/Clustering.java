/*
 * Stand-in for the outside network analysis library that LanvoNix imports. Written for LanvoNix
 * from the program's own calls, with only the members that the program uses.
 */
package nl.cwts.networkanalysis;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A clustering of the nodes of a network, starting with all nodes in cluster 0.
 */
public class Clustering
{
	int nClusters;
	int[] clusters;

	public Clustering(int nNodes)
	{
		clusters = new int[nNodes];
		nClusters = 1;
	}

	public int getNClusters()
	{
		return nClusters;
	}

	public int getCluster(int node)
	{
		return clusters[node];
	}

	public void setCluster(int node, int cluster)
	{
		clusters[node] = cluster;
		nClusters = Math.max(nClusters, cluster + 1);
	}

	int[] getNNodesPerCluster()
	{
		int[] nNodesPerCluster = new int[nClusters];
		for (int cluster : clusters)
			nNodesPerCluster[cluster]++;
		return nNodesPerCluster;
	}

	/**
	 * Returns the nodes of each cluster in ascending order.
	 */
	public int[][] getNodesPerCluster()
	{
		int[] nNodesPerCluster = getNNodesPerCluster();
		int[][] nodesPerCluster = new int[nClusters][];
		for (int c = 0; c < nClusters; c++)
			nodesPerCluster[c] = new int[nNodesPerCluster[c]];
		Arrays.fill(nNodesPerCluster, 0);
		for (int i = 0; i < clusters.length; i++)
			nodesPerCluster[clusters[i]][nNodesPerCluster[clusters[i]]++] = i;
		return nodesPerCluster;
	}

	/**
	 * Renumbers the clusters from the largest to the smallest, dropping empty clusters. Clusters of
	 * equal size keep their order.
	 */
	public void orderClustersByNNodes()
	{
		int[] nNodesPerCluster = getNNodesPerCluster();
		renumber(Comparator.comparingInt(c -> -nNodesPerCluster[c]), nNodesPerCluster);
	}

	/**
	 * Renumbers the clusters consecutively in their order, dropping empty clusters.
	 */
	void removeEmptyClusters()
	{
		renumber(Comparator.comparingInt(c -> c), getNNodesPerCluster());
	}

	private void renumber(Comparator<Integer> order, int[] nNodesPerCluster)
	{
		Integer[] oldClusters = new Integer[nClusters];
		Arrays.setAll(oldClusters, c -> c);
		Arrays.sort(oldClusters, order);
		int[] newCluster = new int[nClusters];
		int nNonemptyClusters = 0;
		for (int c : oldClusters)
			if (nNodesPerCluster[c] > 0)
				newCluster[c] = nNonemptyClusters++;
		for (int i = 0; i < clusters.length; i++)
			clusters[i] = newCluster[clusters[i]];
		nClusters = nNonemptyClusters;
	}
}
