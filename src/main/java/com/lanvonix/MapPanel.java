package com.lanvonix;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;

import com.lanvonix.util.Colors;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsbase.util.UserProperties;
import org.freehep.graphicsio.emf.EMFGraphics2D;
import org.freehep.graphicsio.pdf.PDFGraphics2D;
import org.freehep.graphicsio.ps.EPSGraphics2D;
import org.freehep.graphicsio.svg.SVGGraphics2D;
import org.freehep.graphicsio.swf.SWFGraphics2D;

/**
 * The map panel of the main window. It shows the map of a FileData, laid out by MapData, in the
 * network visualization (items, labels and links), the overlay visualization (items colored by
 * score, with a color bar) or the density visualization (item or cluster density). The mouse wheel
 * zooms around the mouse, dragging pans, the keys + and - zoom and the arrow keys pan; the item
 * under the mouse is drawn selected and its label and description are shown in a tooltip.
 */
public class MapPanel extends JComponent
{
	private static final long serialVersionUID = 1L;

	public static final int NETWORK_VISUALIZATION = 0;
	public static final int OVERLAY_VISUALIZATION = 1;
	public static final int DENSITY_VISUALIZATION = 2;
	public static final int ITEM_DENSITY = 0;
	public static final int CLUSTER_DENSITY = 1;
	/** The width (standard deviation) of the Gaussian density kernel, in map units. */
	public static final double KERNEL_WIDTH = 0.1;
	/**
	 * The number of lines shown: MapData rescales link strengths by the mean of the 1000 strongest
	 * links.
	 */
	public static final int N_LINES = 1000;
	/** A wheel step zooms by a factor 1 + ZOOM_SPEED, a key press by 1 + ZOOM_STEP_SIZE. */
	public static final double ZOOM_SPEED = 0.2;
	public static final double ZOOM_STEP_SIZE = 0.5;
	/** An arrow key pans by this part of the width or height of the view. */
	public static final double PAN_STEP_SIZE = 0.1;
	public static final String[] SCREENSHOT_FORMATS = { "bmp", "emf", "eps", "gif", "jpg", "pdf", "png", "svg", "swf", "tiff" };
	/** Pixels kept free around the map at zoom level 1. */
	static final int MARGIN = 40;
	/** The density is computed on a grid of cells of this many pixels. */
	private static final int DENSITY_CELL_SIZE = 4;

	private final ItemVisualization itemVisualization = new ItemVisualization();
	private final ItemLinkVisualization itemLinkVisualization = new ItemLinkVisualization();
	private final MapParameters mapParameters = new MapParameters();
	private final ClusterColors clusterColors;
	private final OverlayColors overlayColors;
	private final DensityColors densityColors;
	/** Measures the labels. */
	private final Graphics2D fontMetricsGraphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();

	private FileData fileData;
	private MapData mapData;
	private int visualization = NETWORK_VISUALIZATION;
	private boolean scatterView;
	private int density = ITEM_DENSITY;
	private double kernelWidth = KERNEL_WIDTH;
	private double minLineStrength;
	private boolean blackBackground;
	private double zoomSpeed = ZOOM_SPEED;
	private double zoomStepSize = ZOOM_STEP_SIZE;
	private double panStepSize = PAN_STEP_SIZE;
	/** 1 shows the whole map. */
	private double zoomLevel = 1;
	/** The map coordinates of the centre of the view, and the bounds of the items. */
	private double xCenter, yCenter, xMin, xMax, yMin, yMax;
	/** The highest item density at an item, computed when needed (NaN). */
	private double maxDensity = Double.NaN;
	private Item shownItem;
	private Item mouseOverItem;
	private Point dragPoint;

	public MapPanel(FileSettings fileSettings, int maxNClusters)
	{
		clusterColors = new ClusterColors(fileSettings, maxNClusters);
		overlayColors = new OverlayColors(fileSettings);
		densityColors = new DensityColors(fileSettings);
		itemLinkVisualization.setNLines(N_LINES);
		ToolTipManager.sharedInstance().registerComponent(this);

		MouseAdapter mouseAdapter = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				dragPoint = e.getPoint();
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				if (mapData != null && dragPoint != null)
				{
					xCenter -= (e.getX() - dragPoint.x) / mapParameters.getScalingFactor();
					yCenter -= (e.getY() - dragPoint.y) / mapParameters.getScalingFactor();
					dragPoint = e.getPoint();
					repaint();
				}
			}

			@Override
			public void mouseMoved(MouseEvent e)
			{
				Item item = getItem(e.getX(), e.getY());
				if (item != mouseOverItem)
				{
					mouseOverItem = item;
					repaint();
				}
			}

			@Override
			public void mouseWheelMoved(MouseWheelEvent e)
			{
				zoom(Math.pow(1 + zoomSpeed, -e.getPreciseWheelRotation()), e.getX(), e.getY());
			}
		};
		addMouseListener(mouseAdapter);
		addMouseMotionListener(mouseAdapter);
		addMouseWheelListener(mouseAdapter);

		bindKey("PLUS", () -> zoom(1 + zoomStepSize, getWidth() / 2, getHeight() / 2), KeyEvent.VK_PLUS, KeyEvent.VK_ADD, KeyEvent.VK_EQUALS);
		bindKey("MINUS", () -> zoom(1 / (1 + zoomStepSize), getWidth() / 2, getHeight() / 2), KeyEvent.VK_MINUS, KeyEvent.VK_SUBTRACT);
		bindKey("LEFT", () -> pan(-panStepSize * getWidth(), 0), KeyEvent.VK_LEFT);
		bindKey("RIGHT", () -> pan(panStepSize * getWidth(), 0), KeyEvent.VK_RIGHT);
		bindKey("UP", () -> pan(0, -panStepSize * getHeight()), KeyEvent.VK_UP);
		bindKey("DOWN", () -> pan(0, panStepSize * getHeight()), KeyEvent.VK_DOWN);
	}

	/**
	 * Shows the map, at zoom level 1, in the current settings.
	 */
	public void setMap(FileData fileData)
	{
		this.fileData = fileData;
		mapData = new MapData();
		mapData.init(fileData, fontMetricsGraphics, itemVisualization, itemLinkVisualization, clusterColors, overlayColors);
		updateScoreColors();
		xMin = yMin = Double.POSITIVE_INFINITY;
		xMax = yMax = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < mapData.getNItems(); i++)
		{
			Item item = mapData.getItemSorted(i);
			xMin = Math.min(xMin, item.getX());
			xMax = Math.max(xMax, item.getX());
			yMin = Math.min(yMin, item.getY());
			yMax = Math.max(yMax, item.getY());
		}
		xCenter = (xMin + xMax) / 2;
		yCenter = (yMin + yMax) / 2;
		zoomLevel = 1;
		maxDensity = Double.NaN;
		shownItem = mouseOverItem = null;
		repaint();
	}

	/**
	 * Brings the map up to date after the colors, the scores normalization or the label and line
	 * settings changed.
	 */
	public void updateMap()
	{
		if (mapData != null)
		{
			mapData.updateClusterColors(clusterColors);
			updateScoreColors();
			mapData.updateItemLabelAndCircleSizes(fontMetricsGraphics, itemVisualization);
			mapData.updateItemLinkLineStrokes(itemVisualization, itemLinkVisualization);
		}
		repaint();
	}

	/**
	 * Centres the view on the item with the given id and selects it.
	 */
	public void showItem(String id)
	{
		shownItem = mapData != null ? mapData.getItem(id) : null;
		if (shownItem != null)
		{
			xCenter = shownItem.getX();
			yCenter = shownItem.getY();
		}
		repaint();
	}

	/**
	 * The numbers of the map's clusters, or of the default cluster colors when the map has none.
	 */
	public Vector<Integer> getClusterNumbers()
	{
		Vector<Integer> clusterNumbers = new Vector<Integer>();
		for (int i = 0; mapData != null && i < mapData.getNClusters(); i++)
			clusterNumbers.add(mapData.getCluster(i).getClusterNo());
		for (int i = 0; clusterNumbers.isEmpty() && i < ClusterColors.DEFAULT_CLUSTER_COLORS.length; i++)
			clusterNumbers.add(i);
		return clusterNumbers;
	}

	/**
	 * Saves the view as it is shown, in one of the SCREENSHOT_FORMATS.
	 */
	public void saveScreenshot(File file, String format) throws IOException
	{
		Dimension size = getWidth() > 0 && getHeight() > 0 ? getSize() : getPreferredSize();
		VectorGraphics vectorGraphics = null;
		if (format.equals("emf"))
			vectorGraphics = new EMFGraphics2D(file, size)
			{
				@Override
				public void setPaint(Paint paint)
				{
					super.setPaint(withoutGradient(paint));
				}
			};
		else if (format.equals("eps"))
			vectorGraphics = new EPSGraphics2D(file, size);
		else if (format.equals("pdf"))
		{
			// A page of the size of the view.
			vectorGraphics = new PDFGraphics2D(file, size);
			UserProperties properties = new UserProperties();
			properties.setProperty(PDFGraphics2D.PAGE_SIZE, PDFGraphics2D.CUSTOM_PAGE_SIZE);
			properties.setProperty(PDFGraphics2D.CUSTOM_PAGE_SIZE, size);
			properties.setProperty(PDFGraphics2D.PAGE_MARGINS, new Insets(0, 0, 0, 0));
			vectorGraphics.setProperties(properties);
		}
		else if (format.equals("svg"))
			vectorGraphics = new SVGGraphics2D(file, size);
		else if (format.equals("swf"))
			vectorGraphics = new SWFGraphics2D(file, size)
			{
				@Override
				public void setPaint(Paint paint)
				{
					super.setPaint(withoutGradient(paint));
				}
			};
		if (vectorGraphics != null)
		{
			vectorGraphics.startExport();
			paintMap(vectorGraphics, size.width, size.height);
			vectorGraphics.endExport();
		}
		else
		{
			// Without alpha, as the jpg and bmp writers need.
			BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = image.createGraphics();
			paintMap(g2, size.width, size.height);
			g2.dispose();
			if (!ImageIO.write(image, format, file))
				throw new IOException("Screenshots cannot be saved in the " + format + " format.");
		}
	}

	/**
	 * The EMF and SWF writers cannot stroke or fill with a gradient: it is drawn in its middle
	 * color.
	 */
	private static Paint withoutGradient(Paint paint)
	{
		return paint instanceof GradientPaint ? Colors.interpolateLAB(((GradientPaint)paint).getColor1(), ((GradientPaint)paint).getColor2(), 0.5) : paint;
	}

	@Override
	public String getToolTipText(MouseEvent e)
	{
		Item item = getItem(e.getX(), e.getY());
		if (item == null)
			return null;
		String label = item.getLabelFullText().replace("&", "&amp;").replace("<", "&lt;");
		return "<html><b>" + label + "</b>" + (item.getDescription() != null ? "<br>" + item.getDescription() : "") + "</html>";
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D)g.create();
		paintMap(g2, getWidth(), getHeight());
		g2.dispose();
	}

	/**
	 * Paints the current visualization of the map in a view of the given size.
	 */
	void paintMap(Graphics2D g2, int width, int height)
	{
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setColor(blackBackground ? Color.BLACK : Color.WHITE);
		g2.fillRect(0, 0, width, height);
		if (mapData == null)
			return;
		updateMapParameters(width, height);

		// The overlay visualization colors the items by score; score colors need scores.
		int itemColors = itemVisualization.getItemColors();
		boolean scores = fileData.scoresAreAvailable();
		if (visualization == OVERLAY_VISUALIZATION || itemColors == 2)
			itemVisualization.setItemColors(scores ? 2 : 1);
		try
		{
			if (visualization == DENSITY_VISUALIZATION)
				drawDensity(g2, width, height);
			else
			{
				int nLines = Math.min(itemLinkVisualization.getNLines(), mapData.getNItemLinks());
				for (int i = scatterView ? -1 : nLines - 1; i >= 0; i--)
				{
					ItemLink itemLink = itemLinkVisualization.getApplyNormalization() ? mapData.getNormalizedItemLink(i) : mapData.getUnnormalizedItemLink(i);
					if (itemLink.getStrength() >= minLineStrength)
						itemLink.drawLine(g2, mapParameters, itemLinkVisualization, itemVisualization, isSelected(itemLink.getItem1()) || isSelected(itemLink.getItem2()));
				}
				for (int i = mapData.getNItems() - 1; i >= 0; i--)
				{
					Item item = mapData.getItemSorted(i);
					if (scatterView)
						item.drawDot(g2, x(item), y(item), itemVisualization, isSelected(item));
					else
						item.drawCircle(g2, x(item), y(item), itemVisualization, isSelected(item));
				}
			}
			// Heavy items are drawn last, on top. The scatter view labels only the selected items.
			for (int i = mapData.getNItems() - 1; i >= 0; i--)
			{
				Item item = mapData.getItemSorted(i);
				if (!scatterView || visualization == DENSITY_VISUALIZATION || isSelected(item))
					item.drawLabel(g2, x(item), y(item), mapParameters.getScalingFactor(), itemVisualization, visualization == DENSITY_VISUALIZATION,
							isSelected(item));
			}
			if (visualization == OVERLAY_VISUALIZATION && scores)
				drawColorBar(g2, width, height);
		}
		finally
		{
			itemVisualization.setItemColors(itemColors);
		}
	}

	/**
	 * Colors the view by the Gaussian kernel density of the items, weighted by their normalized
	 * weights and scaled so that 1 is the highest density at an item. The item density takes its
	 * colors from DensityColors. The cluster density mixes the cluster colors in proportion to the
	 * density of each cluster, and fades this mix into the background as the total density falls.
	 */
	private void drawDensity(Graphics2D g2, int width, int height)
	{
		int n = mapData.getNItems();
		double[] x = new double[n], y = new double[n], weight = new double[n];
		Color[] color = new Color[n];
		for (int i = 0; i < n; i++)
		{
			Item item = mapData.getItemSorted(i);
			x[i] = item.getX();
			y[i] = item.getY();
			weight[i] = item.getNormalizedWeight();
			color[i] = item.getCluster() != null ? item.getCluster().getClusterColor() : ClusterColors.DEFAULT_CLUSTER_COLOR;
		}
		if (Double.isNaN(maxDensity))
		{
			maxDensity = Double.MIN_VALUE;
			for (int i = 0; i < n; i++)
				maxDensity = Math.max(maxDensity, kernelDensity(x[i], y[i], x, y, weight, color, null));
		}

		// The grid points lie DENSITY_CELL_SIZE pixels apart, from the top-left corner on.
		int gridWidth = width / DENSITY_CELL_SIZE + 2, gridHeight = height / DENSITY_CELL_SIZE + 2;
		BufferedImage image = new BufferedImage(gridWidth, gridHeight, BufferedImage.TYPE_INT_RGB);
		Color background = blackBackground ? Color.BLACK : Color.WHITE;
		double[] rgb = new double[3];
		for (int i = 0; i < gridWidth; i++)
			for (int j = 0; j < gridHeight; j++)
			{
				double pointDensity = kernelDensity(mapParameters.getXLeft() + i * DENSITY_CELL_SIZE / mapParameters.getScalingFactor(),
						mapParameters.getYTop() + j * DENSITY_CELL_SIZE / mapParameters.getScalingFactor(), x, y, weight, color, rgb) / maxDensity;
				Color pointColor;
				if (density == ITEM_DENSITY)
					pointColor = densityColors.getColor(pointDensity);
				else
				{
					double t = Math.min(pointDensity, 1);
					pointColor = new Color((int)Math.round((1 - t) * background.getRed() + t * rgb[0]),
							(int)Math.round((1 - t) * background.getGreen() + t * rgb[1]), (int)Math.round((1 - t) * background.getBlue() + t * rgb[2]));
				}
				image.setRGB(i, j, pointColor.getRGB());
			}
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(image, -DENSITY_CELL_SIZE / 2, -DENSITY_CELL_SIZE / 2, gridWidth * DENSITY_CELL_SIZE, gridHeight * DENSITY_CELL_SIZE, null);
	}

	/**
	 * The kernel density at a point of the map; kernels are cut off at three kernel widths. When
	 * rgb is given, it gets the mean color of the items, weighted by their share in the density.
	 */
	private double kernelDensity(double pointX, double pointY, double[] x, double[] y, double[] weight, Color[] color, double[] rgb)
	{
		double pointDensity = 0, red = 0, green = 0, blue = 0;
		for (int i = 0; i < x.length; i++)
		{
			double squaredDistance = ((x[i] - pointX) * (x[i] - pointX) + (y[i] - pointY) * (y[i] - pointY)) / (kernelWidth * kernelWidth);
			if (squaredDistance < 9)
			{
				double itemDensity = weight[i] * Math.exp(-squaredDistance / 2);
				pointDensity += itemDensity;
				red += itemDensity * color[i].getRed();
				green += itemDensity * color[i].getGreen();
				blue += itemDensity * color[i].getBlue();
			}
		}
		if (rgb != null && pointDensity > 0)
		{
			rgb[0] = red / pointDensity;
			rgb[1] = green / pointDensity;
			rgb[2] = blue / pointDensity;
		}
		return pointDensity;
	}

	/**
	 * Draws the overlay colors from the minimum to the maximum score at the bottom right, with
	 * tick labels.
	 */
	private void drawColorBar(Graphics2D g2, int width, int height)
	{
		double minScore = overlayColors.getMinScore(), maxScore = overlayColors.getMaxScore();
		int barWidth = 200, barHeight = 10, barX = width - barWidth - 30, barY = height - 45;
		for (int i = 0; i < barWidth; i++)
		{
			g2.setColor(overlayColors.getColorScore(minScore + (maxScore - minScore) * (i + 0.5) / barWidth));
			g2.fillRect(barX + i, barY, 1, barHeight);
		}
		if (!(maxScore > minScore))
			return;
		Ticks ticks = new Ticks(minScore, maxScore, 5);
		g2.setColor(itemVisualization.getLabelColor());
		g2.setFont(new Font(itemVisualization.getLabelFontName(), Font.PLAIN, (int)(itemVisualization.getScale() * itemVisualization.getLabelSubTextFontSize())));
		for (int i = 0; i < ticks.getNTicks(); i++)
		{
			int tickX = barX + (int)Math.round((ticks.getTickValue(i).doubleValue() - minScore) / (maxScore - minScore) * barWidth);
			String label = Math.abs(ticks.getExponent()) >= 4 ? ticks.getTickLabelScientific(i) : ticks.getTickLabelNormal(i);
			g2.drawLine(tickX, barY + barHeight, tickX, barY + barHeight + 3);
			g2.drawString(label, tickX - g2.getFontMetrics().stringWidth(label) / 2, barY + barHeight + 4 + g2.getFontMetrics().getAscent());
		}
	}

	/**
	 * Sets the automatic ends of the score range so that the given share of the scores lies between
	 * them, at nice values, and colors the items by score.
	 */
	private void updateScoreColors()
	{
		if (!fileData.scoresAreAvailable())
			return;
		double[] scores = new double[mapData.getNItems()];
		int n = 0;
		for (int i = 0; i < scores.length; i++)
			if (!Double.isNaN(mapData.getItemSorted(i).getScore().getScore()))
				scores[n++] = mapData.getItemSorted(i).getScore().getScore();
		if (n > 0)
		{
			Arrays.sort(scores, 0, n);
			double tail = (1 - overlayColors.getPropScoresBetweenMinAndMax()) / 2;
			double minScore = scores[(int)(tail * (n - 1))], maxScore = scores[(int)Math.ceil((1 - tail) * (n - 1))];
			if (overlayColors.getMinScoreAuto())
				overlayColors.setMinScore(Ticks.getNiceMinValue(minScore, maxScore, 5).doubleValue());
			if (overlayColors.getMaxScoreAuto())
				overlayColors.setMaxScore(Ticks.getNiceMaxValue(minScore, maxScore, 5).doubleValue());
		}
		mapData.updateItemScoreColors(overlayColors);
	}

	private void updateMapParameters(int width, int height)
	{
		double scalingFactor = zoomLevel * Math.min((width - 2 * MARGIN) / Math.max(xMax - xMin, 1e-6), (height - 2 * MARGIN) / Math.max(yMax - yMin, 1e-6));
		mapParameters.setScalingFactor(Math.max(scalingFactor, 1e-6));
		mapParameters.setXLeft(xCenter - width / 2.0 / mapParameters.getScalingFactor());
		mapParameters.setYTop(yCenter - height / 2.0 / mapParameters.getScalingFactor());
	}

	/**
	 * Zooms by a factor, down to zoom level 1, keeping the map point at pixel (x, y) in place.
	 */
	private void zoom(double factor, int x, int y)
	{
		if (mapData == null)
			return;
		updateMapParameters(getWidth(), getHeight());
		double pointX = mapParameters.getXLeft() + x / mapParameters.getScalingFactor();
		double pointY = mapParameters.getYTop() + y / mapParameters.getScalingFactor();
		double newZoomLevel = Math.max(zoomLevel * factor, 1);
		xCenter = pointX + (xCenter - pointX) * zoomLevel / newZoomLevel;
		yCenter = pointY + (yCenter - pointY) * zoomLevel / newZoomLevel;
		zoomLevel = newZoomLevel;
		repaint();
	}

	private void pan(double dx, double dy)
	{
		xCenter += dx / mapParameters.getScalingFactor();
		yCenter += dy / mapParameters.getScalingFactor();
		repaint();
	}

	/**
	 * The item under pixel (x, y) as last painted, the one on top first, or null.
	 */
	private Item getItem(int x, int y)
	{
		for (int i = 0; mapData != null && i < mapData.getNItems(); i++)
		{
			Item item = mapData.getItemSorted(i);
			boolean overMark = visualization != DENSITY_VISUALIZATION
					&& (scatterView ? item.mouseOverDot(x(item), y(item), x, y, itemVisualization) : item.mouseOverCircle(x(item), y(item), x, y, itemVisualization));
			boolean labelShown = !scatterView || visualization == DENSITY_VISUALIZATION || isSelected(item);
			if (overMark || (labelShown && item.mouseOverLabel(x(item), y(item), x, y, itemVisualization)))
				return item;
		}
		return null;
	}

	private boolean isSelected(Item item)
	{
		return item == shownItem || item == mouseOverItem;
	}

	private int x(Item item)
	{
		return mapParameters.logicalUnitsToPixels(item.getX() - mapParameters.getXLeft());
	}

	private int y(Item item)
	{
		return mapParameters.logicalUnitsToPixels(item.getY() - mapParameters.getYTop());
	}

	private void bindKey(String name, Runnable runnable, int... keyCodes)
	{
		for (int keyCode : keyCodes)
			getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(keyCode, 0), name);
		getActionMap().put(name, new AbstractAction()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				runnable.run();
			}
		});
	}

	public ItemVisualization getItemVisualization()
	{
		return itemVisualization;
	}

	public ItemLinkVisualization getItemLinkVisualization()
	{
		return itemLinkVisualization;
	}

	public ClusterColors getClusterColors()
	{
		return clusterColors;
	}

	public OverlayColors getOverlayColors()
	{
		return overlayColors;
	}

	public DensityColors getDensityColors()
	{
		return densityColors;
	}

	public int getVisualization()
	{
		return visualization;
	}

	public void setVisualization(int visualization)
	{
		this.visualization = visualization;
		repaint();
	}

	public void setScatterView(boolean scatterView)
	{
		this.scatterView = scatterView;
	}

	public void setDensity(int density)
	{
		this.density = density;
	}

	public void setKernelWidth(double kernelWidth)
	{
		this.kernelWidth = kernelWidth;
		maxDensity = Double.NaN;
	}

	public void setMinLineStrength(double minLineStrength)
	{
		this.minLineStrength = minLineStrength;
	}

	/**
	 * Labels are black on a white background and white on a black one.
	 */
	public void setBlackBackground(boolean blackBackground)
	{
		this.blackBackground = blackBackground;
		itemVisualization.setLabelColor(blackBackground ? Color.WHITE : Color.BLACK);
	}

	public void setZoomLevel(double zoomLevel)
	{
		this.zoomLevel = zoomLevel;
		repaint();
	}

	public void setZoomSpeed(double zoomSpeed)
	{
		this.zoomSpeed = zoomSpeed;
	}

	public void setZoomStepSize(double zoomStepSize)
	{
		this.zoomStepSize = zoomStepSize;
	}

	public void setPanStepSize(double panStepSize)
	{
		this.panStepSize = panStepSize;
	}
}
