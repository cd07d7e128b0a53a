/*
 * Exercises map and network files end to end. Networks are written to a temporary folder and
 * loaded, either through FileData directly or through the command line of a new main window. They
 * are saved in the LanvoNix, JSON, GML and Pajek formats and opened again to compare items,
 * clusters, coordinates and link weights index by index. One test drives the Save Pajek Vector
 * File menu through its dialogs. Another checks that MapData pairs each link it keeps with that
 * link's normalized strength.
 */
package com.lanvonix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanvonix.networkhelper.NetworkHelper;

import nl.cwts.networkanalysis.Network;

class MapFilesTest
{
	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so the tests can reuse names
	 * such as map.txt without clashing.
	 */
	@TempDir
	Path dir;

	/** Two groups of five items, 1-5 and 6-10, joined by the link 5-6, and the pair 11-12 apart. */
	File writeNetwork() throws IOException
	{
		List<String> lines = new ArrayList<String>();
		// (i - 1) / 5 is 0 for items 1-5 and 1 for items 6-10, so every pair inside a group is
		// linked, plus the bridge 5-6. Weights cycle through 1, 2 and 3 by (i + j) % 3; for
		// example, the link 1-2 gets 1 + 0 = 1.
		for (int i = 1; i <= 10; i++)
			for (int j = i + 1; j <= 10; j++)
				if ((i - 1) / 5 == (j - 1) / 5 || (i == 5 && j == 6))
					lines.add(i + "\t" + j + "\t" + (1 + (i + j) % 3));
		// This separate pair forms its own component, which -largest_component drops.
		lines.add("11\t12\t2");
		return Files.write(dir.resolve("network.txt"), lines).toFile();
	}

	String uri(String name)
	{
		// The open methods are given these URI strings, while the command line is given plain
		// paths.
		return dir.resolve(name).toUri().toString();
	}

	/**
	 * Runs the command line on the event thread, as the start-up does, in a new main window.
	 */
	static LanvoNix runCommandLine(String... args) throws Exception
	{
		AtomicReference<LanvoNix> window = new AtomicReference<LanvoNix>();
		// invokeAndWait blocks until processArguments returns, so the caller can read the window's
		// file data right away.
		SwingUtilities.invokeAndWait(() -> {
			window.set(new LanvoNix());
			window.get().processArguments(args);
		});
		return window.get();
	}

	static int index(FileData fileData, String id)
	{
		// Returns -1 when no item has the id.
		for (int i = 0; i < fileData.getNItems(); i++)
			if (fileData.getId(i).equals(id))
				return i;
		return -1;
	}

	/** The distance between the items with two ids. */
	static double distance(FileData fileData, int id1, int id2)
	{
		double[] a = fileData.getLayout().getCoordinates(index(fileData, "" + id1)), b = fileData.getLayout().getCoordinates(index(fileData, "" + id2));
		return Math.hypot(a[0] - b[0], a[1] - b[1]);
	}

	@Test
	void commandLineLaysOutClustersAndSavesEachFormatThatOpensAgain() throws Exception
	{
		File network = writeNetwork();
		// One run loads the network, keeps the ten-item component, lays it out, clusters it and
		// writes seven files.
		FileData fileData = runCommandLine("-network", network.getPath(), "-largest_component", "-save_map", dir.resolve("map.txt").toString(),
				"-save_network", dir.resolve("net.txt").toString(), "-save_json", dir.resolve("map.json").toString(),
				"-save_gml", dir.resolve("map.gml").toString(), "-save_pajek_network", dir.resolve("map.net").toString(),
				"-save_pajek_partition", dir.resolve("map.clu").toString(), "-save_pajek_vector", dir.resolve("map.vec").toString()).getFileData();

		// The largest component, laid out and clustered: the two groups apart, each a cluster.
		assertEquals(10, fileData.getNItems());
		assertEquals("Links", fileData.getWeights().getAttributeLabel(0));
		// Items 1 and 2 share a group, while 1 and 10 do not, so a layout that follows the links
		// places 1 nearer to 2.
		assertTrue(distance(fileData, 1, 2) < distance(fileData, 1, 10));
		for (int id = 1; id <= 10; id++)
			assertEquals(fileData.getCluster(index(fileData, "" + id)), fileData.getCluster(index(fileData, id <= 5 ? "1" : "10")));
		assertNotEquals(fileData.getCluster(index(fileData, "1")), fileData.getCluster(index(fileData, "10")));

		FileData lanvoNixFiles = new FileData(new FileSettings(), LanvoNix.MAX_N_CLUSTERS);
		lanvoNixFiles.openLanvoNixFilesToOpenMap(uri("map.txt"), uri("net.txt"));
		FileData json = new FileData(new FileSettings(), LanvoNix.MAX_N_CLUSTERS);
		json.openJSONFileToOpenMap(uri("map.json"));
		FileData gml = new FileData(new FileSettings(), LanvoNix.MAX_N_CLUSTERS);
		gml.openGMLFileToOpenMap(uri("map.gml"));
		FileData pajek = new FileData(new FileSettings(), LanvoNix.MAX_N_CLUSTERS);
		pajek.openPajekFilesToOpenMap(uri("map.net"), uri("map.clu"), uri("map.vec"));
		for (FileData reopened : new FileData[] { lanvoNixFiles, json, gml, pajek })
		{
			assertEquals(10, reopened.getNItems());
			// The whole-array and index-by-index comparisons require each format to reopen the
			// items in the saved order. The tolerance of 1e-3 allows for rounding in the saved
			// coordinates.
			assertArrayEquals(fileData.getUnnormalizedNetwork().getEdgeWeights(), reopened.getUnnormalizedNetwork().getEdgeWeights());
			for (int i = 0; i < 10; i++)
			{
				assertEquals(fileData.getCluster(i), reopened.getCluster(i));
				assertArrayEquals(fileData.getLayout().getCoordinates(i), reopened.getLayout().getCoordinates(i), 1e-3);
			}
		}
		// Item 1 links to items 2, 3, 4 and 5, which gives 4 under the Links weight.
		assertEquals(4, pajek.getWeights().getAttributeValue(0, index(fileData, "1")));
		// Items without labels are labelled with their ids in the Pajek network file.
		for (int i = 0; i < 10; i++)
			assertEquals(fileData.getId(i), pajek.getLabel(i));

		// A network file in the full matrix format keeps its weights when it is opened again.
		fileData.saveNetworkFile(dir.resolve("matrix.txt").toFile(), true, false, false, '\t');
		FileData matrix = new FileData(new FileSettings(), LanvoNix.MAX_N_CLUSTERS);
		matrix.openLanvoNixFilesToOpenMap(uri("map.txt"), uri("matrix.txt"));
		assertArrayEquals(fileData.getUnnormalizedNetwork().getEdgeWeights(), matrix.getUnnormalizedNetwork().getEdgeWeights());
	}

	@Test
	void pajekMatrixFileKeepsTheLinkStrengths() throws Exception
	{
		FileData fileData = new FileData(new FileSettings(), LanvoNix.MAX_N_CLUSTERS);
		// With no map location, the items come from the network file alone.
		fileData.openLanvoNixFilesAtStartup(null, writeNetwork().toURI().toString());
		fileData.savePajekNetworkFile(dir.resolve("matrix.net").toFile(), true, true, false, false);
		FileData matrix = new FileData(new FileSettings(), LanvoNix.MAX_N_CLUSTERS);
		matrix.openPajekFilesToCreateMap(uri("matrix.net"), null, null);
		assertArrayEquals(fileData.getUnnormalizedNetwork().getEdgeWeights(), matrix.getUnnormalizedNetwork().getEdgeWeights());

		// Partition and vector files with no lines after their vertex count give no clusters and no weights.
		Files.writeString(dir.resolve("empty.clu"), "*Vertices 12\n");
		Files.writeString(dir.resolve("empty.vec"), "*Vertices 12\n");
		FileData empty = new FileData(new FileSettings(), LanvoNix.MAX_N_CLUSTERS);
		empty.openPajekFilesToCreateMap(uri("matrix.net"), uri("empty.clu"), uri("empty.vec"));
		assertFalse(empty.clustersAreAvailable() || empty.weightsAreAvailable());
	}

	/**
	 * A map file of the network's twelve items with coordinates, weights and a plain score column,
	 * each item's label also its description; item 2 has no score.
	 */
	FileData openMap(String label, String emptyScoreLabel) throws Exception
	{
		List<String> lines = new ArrayList<String>(List.of("id\tlabel\tdescription\tx\ty\tweight\tscore"));
		for (int i = 1; i <= 12; i++)
		{
			// Only items 1 and 2 take the caller's text, which lets tests place quotes or
			// backslashes there.
			String text = i == 1 ? label : i == 2 ? emptyScoreLabel : "item " + i;
			// Columns are x = i, y = i % 3, weight = i and score = i / 2.0, with item 2's score
			// cell left empty. For example, item 3 gives x 3, y 0, weight 3 and score 1.5.
			lines.add(i + "\t" + text + "\t" + text + "\t" + i + "\t" + i % 3 + "\t" + i + "\t" + (i == 2 ? "" : "" + i / 2.0));
		}
		Files.write(dir.resolve("map.txt"), lines);
		// The network file is rewritten because the open call below reads both files.
		writeNetwork();
		FileData fileData = new FileData(new FileSettings(), LanvoNix.MAX_N_CLUSTERS);
		fileData.openLanvoNixFilesAtStartup(uri("map.txt"), uri("network.txt"));
		return fileData;
	}

	FileData saveAndOpenJSON(FileData fileData) throws Exception
	{
		fileData.saveJSONFile(dir.resolve("map.json").toFile(), false, true, false);
		FileData json = new FileData(new FileSettings(), LanvoNix.MAX_N_CLUSTERS);
		json.openJSONFileToOpenMap(uri("map.json"));
		return json;
	}

	@Test
	void jsonFileKeepsQuotesAndBackslashesInLabelsAndDescriptions() throws Exception
	{
		// The first label uses tab-file quoting, with outer quotes and doubled inner quotes, which
		// the map reader turns into the quoted item. The JSON round trip must then escape those
		// quotes and the backslash and read them back unchanged.
		FileData json = saveAndOpenJSON(openMap("\"the \"\"quoted\"\" item\"", "back\\slash"));
		assertEquals("the \"quoted\" item", json.getLabel(0));
		assertEquals("back\\slash", json.getLabel(1));
		assertEquals("the \"quoted\" item", json.getDescription(0));
	}

	@Test
	void jsonFileKeepsAnEmptyScore() throws Exception
	{
		FileData json = saveAndOpenJSON(openMap("one", "two"));
		// Item 2, at index 1, had an empty score cell, and it comes back as NaN rather than 0.
		// Item 3 scores 3 / 2.0 = 1.5.
		assertTrue(Double.isNaN(json.getScores().getAttributeValue(0, 1)));
		assertEquals(1.5, json.getScores().getAttributeValue(0, 2));
		// The weights equal the ids 1, 2 and 3 written by openMap.
		assertArrayEquals(new double[] { 1, 2, 3 }, new double[] { json.getWeights().getAttributeValue(0, 0), json.getWeights().getAttributeValue(0, 1), json.getWeights().getAttributeValue(0, 2) });
	}

	@Test
	void savePajekVectorFileOffersAWeightWithoutALabel() throws Exception
	{
		// Called only to write map.txt and network.txt; the FileData it returns is not used.
		openMap("one", "two");
		LanvoNix window = runCommandLine("-map", dir.resolve("map.txt").toString());
		javax.swing.JMenu fileMenu = window.getJMenuBar().getMenu(0);
		for (int i = 0; i < fileMenu.getItemCount(); i++)
			if (fileMenu.getItem(i) != null && fileMenu.getItem(i).getText().equals("Save Pajek Vector File..."))
				SwingUtilities.invokeLater(fileMenu.getItem(i)::doClick);
		javax.swing.JOptionPane optionPane = LanvoNixTest.waitFor(LanvoNixTest::findOptionPane);
		javax.swing.JComboBox<?> weights = CreateMapWizardTest.find(optionPane, javax.swing.JComboBox.class, c -> true);
		assertEquals(0, weights.getSelectedIndex());
		CreateMapWizardTest.answer("OK");
		javax.swing.JFileChooser chooser = LanvoNixTest.waitFor(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof javax.swing.JDialog && w.isShowing())
					return CreateMapWizardTest.find((javax.swing.JDialog)w, javax.swing.JFileChooser.class, c -> true);
			return null;
		});
		Path vector = dir.resolve("map.vec");
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(vector.toFile());
			chooser.approveSelection();
		});
		// A UTF-8 byte order mark (3 bytes), "*Vertices 12" (12 bytes) and a newline make 16
		// bytes, so passing 20 means the first values have been written.
		CreateMapWizardTest.waitUntil(() -> vector.toFile().length() > 20);
		// The first values are the weights 1, 2 and 3 of items 1 to 3, after a header that begins
		// with the byte order mark.
		assertEquals(List.of("\uFEFF*Vertices 12", "1", "2", "3"), Files.readAllLines(vector).subList(0, 4));
	}

	@Test
	void commandLineFileNamesMayBeginWithFile() throws Exception
	{
		// A folder in the working directory, so that the names given begin with "file".
		Path folder = Files.createTempDirectory(Path.of(""), "file");
		// deleteOnExit removes entries in reverse order of registration, so the copied files,
		// registered later, go before the folder, which can only be deleted when empty.
		folder.toFile().deleteOnExit();
		openMap("one", "two");
		for (String name : new String[] { "map.txt", "network.txt" })
			Files.copy(dir.resolve(name), folder.resolve(name)).toFile().deleteOnExit();
		// With no arguments the window starts bare. The later invokeLater loads the files, and
		// waitFor polls getFileData until it is no longer null.
		LanvoNix window = runCommandLine();
		SwingUtilities.invokeLater(() -> window.processArguments(new String[] { "-map", folder.resolve("map.txt").toString(), "-network", folder.resolve("network.txt").toString() }));
		assertEquals(12, LanvoNixTest.waitFor(window::getFileData).getNItems());
	}

	@Test
	void commandLineMakesATermMapFromACorpus() throws Exception
	{
		List<String> documents = new ArrayList<String>();
		for (int i = 0; i < 12; i++)
			documents.add(i % 2 == 0 ? "Social network analysis studies the citation network of scientific journals."
					: "Protein structure prediction uses deep neural networks and amino acid sequences.");
		Files.write(dir.resolve("corpus.txt"), documents);
		FileData fileData = runCommandLine("-corpus", dir.resolve("corpus.txt").toString(), "-min_n_occurrences", "2", "-n_terms", "6").getFileData();

		assertEquals(6, fileData.getNItems());
		// The third weight column, at index 2, carries the occurrence counts.
		assertEquals("Occurrences", fileData.getWeights().getAttributeLabel(2));
		assertTrue(fileData.layoutIsAvailable() && fileData.clustersAreAvailable());
		// The terms of each kind of document form a cluster.
		int social = fileData.getLabel(0).matches(".*(network|journal|citation|analysis).*") ? 0 : 1;
		for (int i = 0; i < 6; i++)
			assertEquals(fileData.getLabel(i).matches(".*(network analysis|journal|citation).*"),
					fileData.getCluster(i).equals(fileData.getCluster(social)), fileData.getLabel(i));
	}

	@Test
	void readersReportTooFewItemsAndMalformedLines() throws Exception
	{
		// A single link gives two items, one short of the three-item minimum.
		Files.write(dir.resolve("small.txt"), List.of("1\t2"));
		FileData small = new FileData(new FileSettings(), LanvoNix.MAX_N_CLUSTERS);
		IOException tooFew = assertThrows(IOException.class, () -> small.openLanvoNixFilesAtStartup(null, uri("small.txt")));
		assertEquals("Error while reading LanvoNix network file: There must be at least three items.", tooFew.getMessage());

		Files.write(dir.resolve("bad.txt"), List.of("id\tx\ty", "1\t0\t0", "2\tone\t1", "3\t1\t0"));
		FileData bad = new FileData(new FileSettings(), LanvoNix.MAX_N_CLUSTERS);
		IOException malformed = assertThrows(IOException.class, () -> bad.openLanvoNixFilesToOpenMap(uri("bad.txt"), null));
		assertTrue(malformed.getMessage().startsWith("Error while reading LanvoNix map file (line 3): "), malformed.getMessage());
	}

	@Test
	void mapDataPairsNormalizedStrengthsWithTheLinksKeptAfterPruning() throws Exception
	{
		// 150 items and 11175 links: more than MapData keeps.
		List<String> lines = new ArrayList<String>();
		// 150 * 149 / 2 = 11175 links, with weights from 1 to 7.
		for (int i = 0; i < 150; i++)
			for (int j = i + 1; j < 150; j++)
				lines.add(i + "\t" + j + "\t" + (1 + (i * j) % 7));
		Files.write(dir.resolve("dense.txt"), lines);
		FileData fileData = new FileData(new FileSettings(), LanvoNix.MAX_N_CLUSTERS);
		fileData.openLanvoNixFilesAtStartup(null, uri("dense.txt"));
		Network normalized = NetworkHelper.getNormalizedNetwork(fileData.getUnnormalizedNetwork());
		fileData.setNormalizedNetwork(normalized);
		// A layout seeded with 0 gives MapData coordinates to work with; their values are not
		// checked.
		fileData.setLayout(new nl.cwts.networkanalysis.Layout(150, new java.util.Random(0)));

		MapData mapData = new MapData();
		mapData.init(fileData, new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics(), new ItemVisualization(),
				new ItemLinkVisualization(), new ClusterColors(new FileSettings(), LanvoNix.MAX_N_CLUSTERS), null);
		assertEquals(ItemLinkVisualization.MAX_N_ITEM_LINKS, mapData.getNItemLinks());
		// The normalized links join the same pairs of items as the links kept, each once.
		java.util.Set<String> pairs = new java.util.HashSet<String>(), normalizedPairs = new java.util.HashSet<String>();
		for (int k = 0; k < mapData.getNItemLinks(); k++)
		{
			pairs.add(mapData.getUnnormalizedItemLink(k).getItem1().getId() + "-" + mapData.getUnnormalizedItemLink(k).getItem2().getId());
			ItemLink link = mapData.getNormalizedItemLink(k);
			normalizedPairs.add(link.getItem1().getId() + "-" + link.getItem2().getId());
			int i = index(fileData, link.getItem1().getId()), j = index(fileData, link.getItem2().getId());
			// binarySearch needs getNeighbors(i) in ascending order, and the position it finds
			// indexes the weight of the link i-j.
			assertEquals(normalized.getEdgeWeights(i)[java.util.Arrays.binarySearch(normalized.getNeighbors(i), j)], link.getStrength(), 1e-9);
		}
		// The ids are joined in item1-item2 order, so the sets also match only when each pair
		// keeps the same orientation.
		assertTrue(pairs.equals(normalizedPairs), "normalized links join other items");
	}
}
