/*
 * Renders a four-item map from a test resource in four visualizations through the command line,
 * then reads back the PNG and SVG screenshots that each run writes. Each item position, and the
 * centre between the items, is turned into a pixel position. Most pixels around that position must
 * be nearest, among the candidate colors, to the expected color. White and black are among the
 * candidates, so that background and text are not counted toward the expected color.
 */
package com.lanvonix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class MapViewTest
{
	@TempDir
	File directory;

	/**
	 * The share of the pixels around (x, y) whose nearest color among the candidates is the color.
	 */
	static double share(BufferedImage image, int x, int y, Color color, List<Color> candidates)
	{
		// Samples a 9 by 9 block of 81 pixels centered at (x, y); 41 matches give 0.506, just over
		// the 0.5 the test needs.
		int n = 0;
		for (int i = -4; i <= 4; i++)
			for (int j = -4; j <= 4; j++)
			{
				Color pixel = new Color(image.getRGB(x + i, y + j));
				Color nearest = candidates.stream().min((a, b) -> Integer.compare(distance(a, pixel), distance(b, pixel))).get();
				n += nearest.equals(color) ? 1 : 0;
			}
		return n / 81.0;
	}

	static int distance(Color a, Color b)
	{
		// This is the Manhattan distance in RGB, from 0 to 765.
		return Math.abs(a.getRed() - b.getRed()) + Math.abs(a.getGreen() - b.getGreen()) + Math.abs(a.getBlue() - b.getBlue());
	}

	@Test
	void eachVisualizationPutsTheItemColorsWhereTheLayoutPutsTheItemsAndScreenshotsAreReadable() throws Exception
	{
		// Items 1 to 4 at (-1, -1), (-1, 1), (1, -1) and (1, 1): 1 and 2 in the first cluster, 1 and 3 with score 0, the others 1.
		String map = getClass().getResource("map.txt").toString();
		double[][] layout = { { -1, -1 }, { -1, 1 }, { 1, -1 }, { 1, 1 }, { 0, 0 } };
		Color cluster1 = ClusterColors.DEFAULT_CLUSTER_COLORS[0], cluster2 = ClusterColors.DEFAULT_CLUSTER_COLORS[1];
		OverlayColors overlayColors = new OverlayColors(new FileSettings());
		overlayColors.setMinScore(-1);
		overlayColors.setMaxScore(2);
		// The score range of -1 to 2 matches the -min_score and -max_score options, so these
		// colors are the ones the overlay view draws.
		Color score0 = overlayColors.getColorScore(0), score1 = overlayColors.getColorScore(1);
		DensityColors densityColors = new DensityColors(new FileSettings());
		Color high = densityColors.getColor(1), low = densityColors.getColor(0);
		String[][] options = { { "-network_visualization" }, { "-visualization", "2", "-min_score", "-1", "-max_score", "2" },
				{ "-density_visualization", "-density", "2" }, { "-view", "2" } };
		// The colors at the items and, last, between them.
		Color[][] colors = { { cluster1, cluster1, cluster2, cluster2, Color.WHITE }, { score0, score1, score0, score1, Color.WHITE },
				{ cluster1, cluster1, cluster2, cluster2, Color.WHITE }, { high, high, high, high, low } };
		for (int v = 0; v < options.length; v++)
		{
			File png = new File(directory, v + ".png"), svg = new File(directory, v + ".svg");
			List<String> args = new ArrayList<String>(List.of("-map", map, "-save_screenshot_png", png.getPath(), "-save_screenshot_svg", svg.getPath()));
			args.addAll(List.of(options[v]));
			MapFilesTest.runCommandLine(args.toArray(new String[0]));

			BufferedImage image = ImageIO.read(png);
			List<Color> candidates = new ArrayList<Color>(Arrays.asList(colors[v]));
			// With white and black added, background and label pixels find a nearer candidate
			// instead of being counted as the expected color.
			candidates.addAll(List.of(Color.WHITE, Color.BLACK));
			// At zoom level 1 the map fills the view less its margins.
			double scale = Math.min(image.getWidth() - 2 * MapPanel.MARGIN, image.getHeight() - 2 * MapPanel.MARGIN) / 2.0;
			for (int i = 0; i < layout.length; i++)
			{
				// Map y grows upward while image rows grow downward, so item 2 at (-1, 1) lands
				// left of and above the centre.
				int x = (int)Math.round(image.getWidth() / 2.0 + scale * layout[i][0]), y = (int)Math.round(image.getHeight() / 2.0 - scale * layout[i][1]);
				assertTrue(share(image, x, y, colors[v][i], candidates) > 0.5, "visualization " + v + ", point " + i);
			}

			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(svg).getDocumentElement();
			assertEquals("svg", root.getTagName());
			// The SVG's width must equal the PNG's width in pixels.
			assertEquals(image.getWidth() + "px", root.getAttribute("width"));
		}
	}
}
