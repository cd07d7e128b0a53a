/*
 * Round-trips colors through export and import files: each test exports the cluster, overlay or
 * density colors of one object to a file in a temporary directory, imports that file into a fresh
 * object and compares the colors the two give over a set of inputs.
 */
package com.lanvonix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.io.File;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ColorsFilesTest
{
	@TempDir
	File directory;

	/**
	 * Three stops at 0, 0.3 and 1 with their colors, shared by the overlay and density tests.
	 */
	static final ColorScheme SCHEME = new ColorScheme(new double[] {0, 0.3, 1}, new Color[] {new Color(10, 20, 200), new Color(250, 250, 250), new Color(200, 30, 0)});

	@Test
	void clusterColorsFileGivesTheSameColors() throws Exception
	{
		ClusterColors clusterColors = new ClusterColors(new FileSettings(), 30);
		clusterColors.setColor(2, new Color(1, 2, 3));
		clusterColors.setColor(25, new Color(200, 100, 50));
		File file = new File(directory, "cluster colors.txt");
		// Only clusters 0, 2 and 25 are exported, with tab as the separator.
		clusterColors.exportColorsFile(file, new Vector<Integer>(java.util.List.of(0, 2, 25)), '\t');

		ClusterColors imported = new ClusterColors(new FileSettings(), 30);
		// Setting cluster 25 to black first makes the comparison show that the import overwrites
		// an existing color.
		imported.setColor(25, Color.BLACK);
		// The import takes a URI string rather than a plain path.
		imported.importColorsFile(file.toURI().toString());
		for (int i : new int[] {0, 2, 25})
			assertEquals(clusterColors.getColor(i), imported.getColor(i));
	}

	@Test
	void overlayColorsFileGivesTheSameColors() throws Exception
	{
		OverlayColors overlayColors = new OverlayColors(new FileSettings());
		overlayColors.setColorScheme(SCHEME);
		File file = new File(directory, "overlay colors.txt");
		overlayColors.exportColorsFile(file, ',');

		OverlayColors imported = new OverlayColors(new FileSettings());
		imported.importColorsFile(file.toURI().toString());
		// Scores from -0.5 to about 1.5 in steps of 0.1 include values outside the scheme's range
		// of 0 to 1; the repeated addition is inexact, so the last value lies near 1.5.
		for (double normScore = -0.5; normScore <= 1.5; normScore += 0.1)
			assertEquals(overlayColors.getColorNormScore(normScore), imported.getColorNormScore(normScore));
	}

	@Test
	void densityColorsFileGivesTheSameColors() throws Exception
	{
		DensityColors densityColors = new DensityColors(new FileSettings());
		densityColors.setColorScheme(SCHEME);
		File file = new File(directory, "density colors.txt");
		densityColors.exportColorsFile(file, '\t');

		DensityColors imported = new DensityColors(new FileSettings());
		imported.importColorsFile(file.toURI().toString());
		for (double density = -0.5; density <= 1.5; density += 0.1)
			assertEquals(densityColors.getColor(density), imported.getColor(density));
	}
}
