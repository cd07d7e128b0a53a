/*
 * Checks Lab color interpolation, and that an item's circle and label are drawn at the pixel
 * position that the map parameters give for its coordinates. Each drawing goes onto a white
 * off-screen image, which is then read back pixel by pixel.
 */
package com.lanvonix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.lanvonix.util.Colors;

class MapDrawingTest
{
	@Test
	void interpolateLABKeepsEndpointsAndLiesBetween()
	{
		Color a = new Color(200, 30, 10, 255);
		Color b = new Color(20, 60, 220, 55);
		assertEquals(a, Colors.interpolateLAB(a, b, 0));
		assertEquals(b, Colors.interpolateLAB(a, b, 1));
		Color middle = Colors.interpolateLAB(a, b, 0.5);
		assertTrue(middle.getRed() < 200 && middle.getRed() > 20 && middle.getBlue() > 10 && middle.getBlue() < 220, middle.toString());
		// Alpha is interpolated linearly: (255 + 55) / 2 = 155.
		assertEquals(155, middle.getAlpha());
		// Halfway in lightness between black and white is a gray darker than the RGB middle.
		Color gray = Colors.interpolateLAB(Color.BLACK, Color.WHITE, 0.5);
		assertEquals(gray.getRed(), gray.getGreen());
		assertEquals(gray.getRed(), gray.getBlue());
		// A CIELAB lightness of 50 converts back to an sRGB gray of about 119, which falls inside
		// the asserted range of 110 to 125 and below the RGB middle of 127.
		assertTrue(gray.getRed() > 110 && gray.getRed() < 125, gray.toString());
	}

	static boolean isWhite(BufferedImage image, int x, int y)
	{
		// Masking with 0xffffff drops the alpha byte, so only the red, green and blue parts are
		// compared with white.
		return (image.getRGB(x, y) & 0xffffff) == 0xffffff;
	}

	@Test
	void itemIsDrawnWhereItsCoordinatesSay()
	{
		BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = image.createGraphics();
		ItemVisualization itemVisualization = new ItemVisualization();
		Item item = new Item("a", "Alpha", null, null, null, 1.5, 0.5, new Cluster(0, new Color(220, 30, 30)), 1, 1, null, null, 1, 1, g2, itemVisualization);
		MapParameters mapParameters = new MapParameters();
		mapParameters.setXLeft(-0.5);
		mapParameters.setYTop(-1);
		mapParameters.setScalingFactor(40);
		// (1.5 - (-0.5)) * 40 gives 80 pixels, and (0.5 - (-1)) * 40 gives 60 pixels, which are
		// the values asserted below.
		int x = mapParameters.logicalUnitsToPixels(item.getX() - mapParameters.getXLeft());
		int y = mapParameters.logicalUnitsToPixels(item.getY() - mapParameters.getYTop());
		assertEquals(80, x);
		assertEquals(60, y);

		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, 200, 150);
		item.drawCircle(g2, x, y, itemVisualization, false);
		Color center = new Color(image.getRGB(x, y));
		assertTrue(center.getRed() > 150 && center.getGreen() < 100 && center.getBlue() < 100, center.toString());
		// Probes 10 pixels away on all four sides must stay white, so the circle's radius at these
		// settings is under 10 pixels.
		assertTrue(isWhite(image, x + 10, y) && isWhite(image, x - 10, y) && isWhite(image, x, y + 10) && isWhite(image, x, y - 10));

		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, 200, 150);
		itemVisualization.setLabelViewVisualization(1);
		item.drawLabel(g2, x, y, mapParameters.getScalingFactor(), itemVisualization, false, false);
		// The bounds start inverted, so the first non-white pixel sets all four of them.
		int minX = 200, maxX = -1, minY = 150, maxY = -1;
		for (int i = 0; i < 200; i++)
			for (int j = 0; j < 150; j++)
				if (!isWhite(image, i, j))
				{
					minX = Math.min(minX, i);
					maxX = Math.max(maxX, i);
					minY = Math.min(minY, j);
					maxY = Math.max(maxY, j);
				}
		int width = item.getLabelFrameWidth(), height = item.getLabelFrameHeight();
		// The frame is centered with (width - 1) / 2 pixels to the left; for a width of 41, that
		// places the left edge at x - 20 and the right edge at x + 21. A delta of 1 allows one
		// pixel either way.
		assertEquals(x - (width - 1) / 2, minX, 1);
		assertEquals(x - (width - 1) / 2 + width, maxX, 1);
		assertEquals(y - (height - 1) / 2, minY, 1);
		assertEquals(y - (height - 1) / 2 + height, maxY, 1);
		// Two pixels inside the left edge, on the item's row, lies on the frame, which must show
		// the cluster's red tint.
		Color frame = new Color(image.getRGB(minX + 2, y));
		assertTrue(frame.getRed() > frame.getGreen() + 30 && frame.getRed() > frame.getBlue() + 30, frame.toString());
	}
}
