/*
 * Checks the network-analysis classes on small hand-made graphs: building a `Network` through
 * `NetworkHelper`, components, subnetworks and pruning, Leiden clustering, gradient descent VOS
 * layout, and `AlgorithmProgressDialog`, which runs layout and clustering with its own parameter
 * objects. `twoCliques` builds the shared test graph and `distance` measures layout results. Every
 * random source is seeded, so each run gives the same clustering and layout.
 */
package com.lanvonix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

import com.lanvonix.networkhelper.NetworkHelper;

import nl.cwts.networkanalysis.Clustering;
import nl.cwts.networkanalysis.GradientDescentVOSLayoutAlgorithm;
import nl.cwts.networkanalysis.Layout;
import nl.cwts.networkanalysis.LeidenAlgorithm;
import nl.cwts.networkanalysis.Network;

class NetworkAnalysisTest
{
	/** Two cliques of four nodes, 0-3 and 4-7, joined by the link 3-4. */
	static Network twoCliques()
	{
		NetworkHelper networkHelper = new NetworkHelper(8);
		// Each unordered pair i < j is visited once; `i / 4 == j / 4` is 0 for nodes 0-3 and 1 for
		// nodes 4-7, so each clique gets its 6 links, and only 3-4 crosses. That gives 13 links of
		// weight 1.
		for (int i = 0; i < 8; i++)
			for (int j = i + 1; j < 8; j++)
				if (i / 4 == j / 4 || (i == 3 && j == 4))
					networkHelper.addEdge(i, j, 1);
		return networkHelper.getNetwork();
	}

	/**
	 * Euclidean distance between two nodes, using only the first two coordinates of the layout.
	 */
	static double distance(Layout layout, int i, int j)
	{
		double[] a = layout.getCoordinates(i), b = layout.getCoordinates(j);
		return Math.hypot(a[0] - b[0], a[1] - b[1]);
	}

	@Test
	void networkHelperSumsLinksAndComponentsKeepNodeOrder()
	{
		NetworkHelper networkHelper = new NetworkHelper(6);
		networkHelper.addEdge(0, 3, 1);
		networkHelper.addEdge(3, 0, 2);
		networkHelper.addEdge(5, 3, 4);
		networkHelper.addEdge(1, 2, 1);
		networkHelper.addEdge(2, 2, 5);
		networkHelper.addEdge(1, 4, 0);
		// The assertions expect 0-3 and 3-0 summed into one link of weight 3, plus 3-5 of weight 4
		// and 1-2 of weight 1: 3 links of total weight 3 + 4 + 1 = 8. The self-link 2-2 and the
		// zero-weight 1-4 add no link, though node 4 stays a node.
		Network network = networkHelper.getNetwork();
		assertEquals(3, network.getNEdges());
		assertEquals(8, network.getTotalEdgeWeight());
		assertArrayEquals(new int[] { 3 }, network.getNeighbors(0));
		// The neighbours of node 3 are listed in ascending order, 0 then 5, so the weights are 3
		// then 4.
		assertArrayEquals(new double[] { 3, 4 }, network.getEdgeWeights(3));

		Clustering components = network.identifyComponents();
		assertEquals(3, components.getNClusters());
		// The components come out largest first (3, 2 and 1 nodes), with the nodes in each
		// component in ascending order; this is why component 0 is taken as the largest below.
		assertArrayEquals(new int[][] { { 0, 3, 5 }, { 1, 2 }, { 4 } }, components.getNodesPerCluster());
		Network largest = network.createSubnetwork(components, 0);
		// In the subnetwork, nodes 0, 3 and 5 become 0, 1 and 2, and each link is listed once from
		// each end: 0-1 and 1-0 with weight 3, and 1-2 and 2-1 with weight 4.
		assertArrayEquals(new int[][] { { 0, 1, 1, 2 }, { 1, 0, 2, 1 } }, largest.getEdges());
		assertArrayEquals(new double[] { 3, 3, 4, 4 }, largest.getEdgeWeights());

		// Pruning with 1 is expected to keep only the heaviest link, 3-5 of weight 4, stored in
		// both directions and keeping the original node numbers.
		Network pruned = network.createPrunedNetwork(1, new Random(0));
		assertArrayEquals(new int[][] { { 3, 5 }, { 5, 3 } }, pruned.getEdges());
	}

	@Test
	void leidenSplitsTwoCliquesAndMergesSmallClusters()
	{
		Network network = twoCliques();
		// The total edge weight is 13, so the resolution is 1/26; the seeded `Random` makes the
		// outcome repeatable.
		LeidenAlgorithm algorithm = new LeidenAlgorithm(1 / (2 * network.getTotalEdgeWeight()), 10, 0.01, new Random(0));
		// Starts from every node in cluster 0, which gives the quality baseline to beat.
		Clustering clustering = new Clustering(8);
		double oneClusterQuality = algorithm.calcQuality(network, clustering);
		algorithm.improveClustering(network, clustering);
		assertTrue(algorithm.calcQuality(network, clustering) > oneClusterQuality);
		assertEquals(2, clustering.getNClusters());
		for (int i = 0; i < 8; i++)
			assertEquals(clustering.getCluster(i / 4 * 4), clustering.getCluster(i));
		assertTrue(clustering.getCluster(0) != clustering.getCluster(4));

		// Moves node 7 alone into a new cluster 2, leaving that cluster with one node, which is
		// below the minimum of 2; the removal below must merge it back in with nodes 4-6.
		clustering.setCluster(7, 2);
		algorithm.removeSmallClustersBasedOnNNodes(network, clustering, 2);
		assertEquals(2, clustering.getNClusters());
		assertEquals(clustering.getCluster(4), clustering.getCluster(7));
	}

	@Test
	void layoutPutsLinkedNodesCloserAndImprovesQuality()
	{
		Network network = twoCliques();
		GradientDescentVOSLayoutAlgorithm algorithm = new GradientDescentVOSLayoutAlgorithm(2, 1, 0, 1000, 1, 0.001, 0.75, 5, new Random(0));
		// Random start coordinates with their own seed, separate from the algorithm's seed.
		Layout layout = new Layout(8, new Random(1));
		double startQuality = algorithm.calcQuality(network, layout);
		algorithm.improveLayout(network, layout);
		// The assertion expects the layout's quality value to fall, so a lower value is the better
		// layout here.
		assertTrue(algorithm.calcQuality(network, layout) < startQuality);
		assertTrue(distance(layout, 0, 1) < distance(layout, 0, 5));
		// The bridging pair 3-4 must end closer together than 0 and 7, which are at opposite ends
		// of the graph.
		assertTrue(distance(layout, 3, 4) < distance(layout, 0, 7));
	}

	@Test
	void progressDialogReturnsLayoutAndClustering() throws Throwable
	{
		Network network = twoCliques();
		AlgorithmProgressDialog dialog = new AlgorithmProgressDialog(null, 300);
		Layout layout = dialog.showLayoutDialog(network, new LayoutParameters());
		assertEquals(8, layout.getNNodes());
		assertTrue(distance(layout, 4, 5) < distance(layout, 0, 5));

		ClusteringParameters parameters = new ClusteringParameters();
		Clustering clustering = dialog.showClusteringDialog(network, parameters, true);
		assertEquals(2, clustering.getNClusters());
		// A minimum size of 5 is larger than each 4-node clique, so neither of the two clusters
		// found above can stay, and a single cluster is expected.
		parameters.setMinClusterSize(5);
		assertEquals(1, dialog.showClusteringDialog(network, parameters, true).getNClusters());
		dialog.dispose();
	}
}
