package com.lanvonix;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.net.URL;

// An Item object is used to store the properties of a single item.
public class Item
{
	// item properties
	private String id;
	private String labelMainText;
	private String labelSubText;
	private String description;
	private URL URL;
	private double x;
	private double y;
	private Cluster cluster;
	private double normalizedWeight;
	private double weight;
	private Score score;
	private ItemColors itemColors;
	private double nLinks;
	private double totalLinkStrength;

	private Font labelMainTextFont;
	private String labelMainTextSubstring;
	private int labelMainTextWidth;
	private int labelMainTextHeight;
	private int labelMainTextAscent;
	
	private Font labelSubTextFont;
	private String labelSubTextSubstring;
	private int labelSubTextWidth;
	private int labelSubTextHeight;
	private int labelSubTextAscent;
	/**
	 * This stays 0 until set, and then any non-negative map scaling factor shows the label at full
	 * alpha.
	 */
	private double labelScalingFactor;
	/**
	 * Written by drawLabel and read by mouseOverLabel.
	 */
	private int labelAlpha;
	
	private int labelTextFrameWidth;
	private int labelTextFrameHeight;
	private int labelFrameWidth;
	private int labelFrameHeight;
	private int circleDiameter;

	// Constructor: initialize the Item object.
	public Item(String id, String labelMainText, String labelSubText, String description, URL URL, double x, double y, Cluster cluster, double normalizedWeight, double weight, Score score, Color itemColor, double nLinks, double totalLinkStrength, Graphics2D g2, ItemVisualization itemVisualization)
	{
		this.id = id;
		this.labelMainText = labelMainText;
		this.labelSubText = labelSubText;
		this.description = description;
		this.URL = URL;
		this.x = x;
		this.y = y;
		this.cluster = cluster;
		this.normalizedWeight = normalizedWeight;
		this.weight = weight;
		this.score = score;
		this.nLinks = nLinks;
		this.totalLinkStrength = totalLinkStrength;
		
		// store custom colors
		if (itemColor != null)
		{
			// itemColors stays null without a custom color. getItemColor then returns null and
			// getItemColors uses the defaults.
			itemColors = new ItemColors(itemColor);
		}
		
		// Label and circle sizes are fixed here and are not recomputed by updateWeight. Call
		// updateLabelAndCircleSize again after weight, scale or font settings change. g2 only
		// supplies font metrics, but its font is left changed.
		updateLabelAndCircleSize(g2, itemVisualization);
	}

	// update the score value
	public void updateScore(Score score)
	{
		this.score = score;
	}

	// update the item's weight values
	public void updateWeight(double weight, double normalizedWeight)
	{
		// This does not resize the label or circle; see updateLabelAndCircleSize.
		this.weight = weight;
		this.normalizedWeight = normalizedWeight;
	}

	// update the size of the item label and its corresponding circle
	public void updateLabelAndCircleSize(Graphics2D g2, ItemVisualization itemVisualization)
	{
		FontMetrics labelFM;
		int labelMainTextFontSize, labelSubTextFontSize, labelMainTextSubLength;
		String truncatedMainText;
		int sublabelMinLength;

		// create two fonts: for the main text and for the sub text
		labelMainTextFontSize = (int)(itemVisualization.getScale() * (itemVisualization.getLabelMainTextMinFontSize() + itemVisualization.getLabelMainTextFontSizeScalingConstant() * Math.pow(normalizedWeight, itemVisualization.getLabelSizeVariation())));
		labelSubTextFontSize = (int)(itemVisualization.getScale() * (itemVisualization.getLabelSubTextFontSize()));
		
		labelMainTextFont = new Font(itemVisualization.getLabelFontName(), Font.PLAIN, labelMainTextFontSize);
		labelSubTextFont = new Font(itemVisualization.getLabelFontName(), Font.PLAIN, labelSubTextFontSize);
		
		// create the substring for the main text
		labelMainTextSubLength = Math.min(labelMainText.length(), itemVisualization.getLabelMainTextMaxLength());
		// labelMainText must not be null. An empty text gives an empty label of zero width.
		truncatedMainText = labelMainText.substring(0, labelMainTextSubLength);

		labelMainTextSubstring = truncatedMainText;
		
		// measure the main text
		g2.setFont(labelMainTextFont);
		labelFM = g2.getFontMetrics();
		labelMainTextWidth = labelFM.stringWidth(labelMainTextSubstring);
		
		if (!itemVisualization.getLabelFontName().equals("Fira Sans") && !itemVisualization.getLabelFontName().equals("Source Sans Pro"))
		{
			labelMainTextHeight = labelFM.getAscent() + labelFM.getDescent();
			labelMainTextAscent = labelFM.getAscent();
		}
		else
		{
			// for Fira Sans and Source Sans Pro the ascent is corrected using a 1.3 factor
			labelMainTextHeight = (int)(1.3 * labelFM.getAscent() + labelFM.getDescent() + 0.5);
			// The ascent is scaled by 1.3 and rounded half up. For example, ascent 10 and descent
			// 3 give height (int)16.5 = 16 and ascent 13.
			labelMainTextAscent = (int)(1.3 * labelFM.getAscent() + 0.5);
		}
		
		// if needed, create the substring for the sub text
		if (labelSubText != null && !labelSubText.equals(""))
		{
			// labelSubTextSubstring is only ever set here, so it stays null for a missing or empty
			// sub text. drawLabel and mouseOverLabel use that null to choose the single-line
			// layout.
			labelSubTextSubstring = labelSubText;
			
			// measure the sub text
			g2.setFont(labelSubTextFont);
			labelFM = g2.getFontMetrics();
			labelSubTextWidth = labelFM.stringWidth(labelSubTextSubstring);

			if (!itemVisualization.getLabelFontName().equals("Fira Sans") && !itemVisualization.getLabelFontName().equals("Source Sans Pro"))
			{
				labelSubTextHeight = labelFM.getAscent() + labelFM.getDescent();
				labelSubTextAscent = labelFM.getAscent();
			}
			else
			{
				labelSubTextHeight = (int)(1.3 * labelFM.getAscent() + labelFM.getDescent() + 0.5);
				labelSubTextAscent = (int)(1.3 * labelFM.getAscent() + 0.5);
			}

			// shorten the sub text if it is too long compared to the main text
			sublabelMinLength = Math.min(itemVisualization.getLabelSubTextMinLength(), itemVisualization.getLabelMainTextMaxLength());
			// Drop one character at a time until the sub text is no wider than
			// getLabelMainSubTextRelLength() times the main text width. It never drops below
			// sublabelMinLength characters, and that limit is capped by the main text max length.
			// labelFM still holds the sub text font here, so the widths are measured in that font.
			while (labelSubTextSubstring.length() > sublabelMinLength && labelSubTextWidth > itemVisualization.getLabelMainSubTextRelLength() * labelMainTextWidth)
			{
				labelSubTextSubstring = labelSubTextSubstring.substring(0, labelSubTextSubstring.length() - 1);
				labelSubTextWidth = labelFM.stringWidth(labelSubTextSubstring);
			}

			labelTextFrameWidth = Math.max(labelMainTextWidth, labelSubTextWidth);
			labelTextFrameHeight = labelMainTextHeight + labelSubTextHeight;
			
			// The border is cast to int before doubling. For example, scale 1.5 and border 3 give
			// (int)4.5 = 4, so the frame is 8 pixels wider, not 9.
			labelFrameWidth = Math.max(labelMainTextWidth, labelSubTextWidth) + 2 * (int)(itemVisualization.getScale() * itemVisualization.getLabelFrameBorderWidth());
			labelFrameHeight = labelMainTextHeight + labelSubTextHeight + 2 * (int)(itemVisualization.getScale() * itemVisualization.getLabelFrameBorderHeight());
		}
		else
		{
			// no sub text available
			labelTextFrameWidth = labelMainTextWidth;
			labelTextFrameHeight = labelMainTextHeight;
			
			labelFrameWidth = labelMainTextWidth + 2 * (int)(itemVisualization.getScale() * itemVisualization.getLabelFrameBorderWidth());
			labelFrameHeight = labelMainTextHeight + 2 * (int)(itemVisualization.getScale() * itemVisualization.getLabelFrameBorderHeight());
		}
		
		// calculate the size of the item circle
		circleDiameter = (int)(itemVisualization.getScale() * Math.max(itemVisualization.getCircleAverageDiameter() * Math.pow(normalizedWeight, itemVisualization.getLabelSizeVariation()), itemVisualization.getCircleMinDiameter()));
	}

	// return the id of the item
	public String getId()
	{
		return id;
	}
	
	// return the (full) label of the item
	public String getLabelFullText()
	{
		// " - " is added only when the sub text is non-empty.
		return labelMainText + (labelSubText != null && !labelSubText.equals("") ? " - " + labelSubText : "");
	}

	// return the (full) main label text of the item
	public String getLabelMainText()
	{
		return labelMainText;
	}
	
	// return the (full) sub label text of the item
	public String getLabelSubText()
	{
		return labelSubText;
	}

	// return the item description
	public String getDescription()
	{
		return description;
	}

	// return the URL of the item
	public URL getURL()
	{
		return URL;
	}

	// return the X and Y coordinates of the item
	public double getX()
	{
		return x;
	}

	public double getY()
	{
		return y;
	}

	// return the cluster object of the item
	public Cluster getCluster()
	{
		return cluster;
	}

	// return the normalized weight of the item
	public double getNormalizedWeight()
	{
		return normalizedWeight;
	}

	// return the weight of the item
	public double getWeight()
	{
		return weight;
	}

	// return the score object of the item
	public Score getScore()
	{
		return score;
	}

	// return the item color
	public Color getItemColor()
	{
		return itemColors != null ? itemColors.getColor() : null;
	}

	// return the ItemColors object of this item based on the current item colors setting
	public ItemColors getItemColors(ItemVisualization itemVisualization)
	{
		ItemColors labelColors;

		// get the colors to be used
		if (itemVisualization.getItemColors() == 2)
		{
			// Mode 2 reads score without a null check. Modes 1 and 0 fall back to the default
			// colors when the item has no cluster or no custom color, and so does any other mode,
			// including 3.
			labelColors = score.getLabelColors();
		}
		else if (itemVisualization.getItemColors() == 1 && cluster != null)
		{
			labelColors = cluster.getLabelColors();
		}
		else if (itemVisualization.getItemColors() == 0 && itemColors != null)
		{
			labelColors = itemColors;
		}
		else
		{
			labelColors = itemVisualization.getDefaultLabelColors();
		}

		return labelColors;
	}
	
	// return the number of links
	public double getNLinks()
	{
		return nLinks;
	}
	
	// return the total link strength
	public double getTotalLinkStrength()
	{
		return totalLinkStrength;
	}

	// return the label text frame width
	public int getLabelTextFrameWidth()
	{
		return labelTextFrameWidth;
	}
	
	// return the label text frame height
	public int getLabelTextFrameHeight()
	{
		return labelTextFrameHeight;
	}
	
	// return the label frame width
	public int getLabelFrameWidth()
	{
		return labelFrameWidth;
	}
	
	// return the label frame height
	public int getLabelFrameHeight()
	{
		return labelFrameHeight;
	}
	
	// get / set the label scaling factor of the item
	public double getLabelScalingFactor()
	{
		return labelScalingFactor;
	}

	public void setLabelScalingFactor(double labelScalingFactor)
	{
		this.labelScalingFactor = labelScalingFactor;
	}

	// draw item label
	public void drawLabel(Graphics2D g2, int labelX, int labelY, double mapScalingFactor, ItemVisualization itemVisualization, boolean densityView, boolean selected)
	{
		int labelMainTextX, labelMainTextY, labelSubTextX, labelSubTextY;
		int labelFrameX, labelFrameY;
		Color labelLightColor, labelDarkColor, labelBorderColor, labelColor;
		ItemColors itemColors;
		RoundRectangle2D labelFrame;
		double labelArcSize;

		// determine the alpha value of the label based on its scaling factor
		if (!selected && itemVisualization.getNoOverlap() && !(labelScalingFactor <= mapScalingFactor))
		{
			if (itemVisualization.getGradualAppearance() && itemVisualization.getLabelScalingConstant() * labelScalingFactor < mapScalingFactor)
			{
				// As mapScalingFactor rises from constant * labelScalingFactor to
				// labelScalingFactor, alpha runs from 0 to 1 and is then squared. For example,
				// constant 0.5, factor 2 and map 1.5 give 0.5, squared 0.25. With min 50 and max
				// 250 that is (int)(50 + 200 * 0.25 + 0.5) = 100. The divisor cannot be zero here:
				// a constant of 1 would make both surrounding conditions contradict each other.
				double alpha = (mapScalingFactor - itemVisualization.getLabelScalingConstant() * labelScalingFactor) / ((1 - itemVisualization.getLabelScalingConstant()) * labelScalingFactor);
				labelAlpha = (int)(itemVisualization.getLabelMinAlpha() + (itemVisualization.getLabelMaxAlpha() - itemVisualization.getLabelMinAlpha()) * alpha * alpha + 0.5);
			}
			else if (itemVisualization.getBlurredBackground())
			{
				labelAlpha = itemVisualization.getLabelMinAlpha();
			}
			else
			{
				labelAlpha = 0;
			}
		}
		else
		{
			labelAlpha = itemVisualization.getLabelMaxAlpha();
		}

		// draw the label
		if (labelAlpha >= itemVisualization.getLabelMaxAlpha() || (!itemVisualization.getNoTransparency() && labelAlpha > 0))
		{
			if (itemVisualization.getLabelViewVisualization() == 0 || itemVisualization.getLabelViewVisualization() == 2 || densityView)
			{
				// label view visualizations 0 and 2 or density view: labels are drawn as text in the label color
				g2.setColor(new Color(itemVisualization.getLabelColor().getRed(), itemVisualization.getLabelColor().getGreen(), itemVisualization.getLabelColor().getBlue(), labelAlpha));
			}
			else
			{
				// other views: labels get a frame or are colored using the item colors
				
				// selected labels are fully opaque
				if (selected)
				{
					// This overrides the configured maximum alpha with full opacity, but only for
					// framed or item-colored labels.
					labelAlpha = 255;
				}
				
				// get the item colors
				itemColors = getItemColors(itemVisualization);

				// update the label color to be used
				if (itemVisualization.getLabelViewVisualization() == 1)
				{
					labelLightColor = new Color(itemColors.getLabelLightColor().getRed(), itemColors.getLabelLightColor().getGreen(), itemColors.getLabelLightColor().getBlue(), labelAlpha);
					labelBorderColor = new Color(itemColors.getLabelBorderColor().getRed(), itemColors.getLabelBorderColor().getGreen(), itemColors.getLabelBorderColor().getBlue(), labelAlpha);
					// (w - 1) / 2 centers in integer pixels. For example, width 10 gives offset 4,
					// so the frame spans labelX - 4 to labelX + 5.
					labelFrameX = labelX - ((labelFrameWidth - 1) / 2);
					labelFrameY = labelY - ((labelFrameHeight - 1) / 2);
					labelArcSize = itemVisualization.getScale() * itemVisualization.getLabelFrameArcSize();
					labelFrame = new RoundRectangle2D.Double(labelFrameX, labelFrameY, labelFrameWidth, labelFrameHeight, labelArcSize, labelArcSize);
					
					if (itemVisualization.getNoGradient())
					{
						// no gradient
						g2.setColor(labelLightColor);
					}
					else
					{
						// create gradient paint
						labelDarkColor = new Color(itemColors.getLabelDarkColor().getRed(), itemColors.getLabelDarkColor().getGreen(), itemColors.getLabelDarkColor().getBlue(), labelAlpha);
						g2.setPaint(new GradientPaint(0, (int)(labelFrameY + 0.5), labelLightColor,0, (int)(labelFrameY + labelFrameHeight + 0.5), labelDarkColor, true));
					}
					
					// draw label frame
					g2.fill(labelFrame);
					// The border is drawn after the fill so it stays on top, and setColor replaces
					// any gradient paint set above.
					g2.setColor(labelBorderColor);
					g2.draw(labelFrame);
				}
				else if (itemVisualization.getItemColors() == 3)
				{
					labelColor = new Color(itemVisualization.getLabelColor().getRed(), itemVisualization.getLabelColor().getGreen(), itemVisualization.getLabelColor().getBlue(), labelAlpha);
					g2.setColor(labelColor);
				}
				else
				{
					labelColor = new Color(itemColors.getCircleDarkColor().getRed(), itemColors.getCircleDarkColor().getGreen(), itemColors.getCircleDarkColor().getBlue(), labelAlpha);
					g2.setColor(labelColor);
				}
			}
			
			// draw label text
			if (labelSubTextSubstring == null)
			{
				// draw centered main text
				labelMainTextX = labelX -  ((labelMainTextWidth - 1) / 2);
				// The baseline sits at 0.95 of the ascent below the text top. For example, height
				// 16 and ascent 13 put the top at labelY - 7 and the baseline 12 pixels lower.
				labelMainTextY = labelY - ((labelMainTextHeight - 1) / 2) + (int)(0.95 * labelMainTextAscent);
				g2.setFont(labelMainTextFont);
				g2.drawString(labelMainTextSubstring, labelMainTextX, labelMainTextY);
			}
			else
			{
				// draw centered main text and sub text
				labelMainTextX = labelX -  ((labelMainTextWidth - 1) / 2);
				labelMainTextY = labelY - ((labelMainTextHeight + labelSubTextHeight - 1) / 2) + (int)(0.95 * labelMainTextAscent);				
				labelSubTextX = labelX -  ((labelSubTextWidth - 1) / 2);
				// The sub text starts directly below the main text block, and its baseline uses a
				// smaller 0.85 ascent factor.
				labelSubTextY = labelY - ((labelMainTextHeight + labelSubTextHeight - 1) / 2) + labelMainTextHeight + (int)(0.85 * labelSubTextAscent);
				
				g2.setFont(labelMainTextFont);
				g2.drawString(labelMainTextSubstring, labelMainTextX, labelMainTextY);
				g2.setFont(labelSubTextFont);
				g2.drawString(labelSubTextSubstring, labelSubTextX, labelSubTextY);
			}
		}
	}

	// detect whether the mouse is located within the label bounding box
	public boolean mouseOverLabel(int labelX, int labelY, double mouseX, double mouseY, ItemVisualization itemVisualization)
	{
		int labelMainTextX, labelMainTextY, labelSubTextX, labelSubTextY;
		boolean mouseOverMainText, mouseOverSubText;
		int labelFrameX, labelFrameY;
		RoundRectangle2D labelFrame;
		double labelArcSize;

		// do not detect mouse overlap if the alpha value of the label is too low
		if (labelAlpha < itemVisualization.getLabelMaxAlpha() && (itemVisualization.getNoTransparency() || labelAlpha <= itemVisualization.getLabelMinAlphaMouseOver()))
		{
			return false;
		}
		
		// check label frame
		if (itemVisualization.getLabelViewVisualization() == 1)
		{
			// calculate the frame bounds and detect a mouse hit on the label frame
			labelFrameX = labelX - ((labelFrameWidth - 1) / 2);
			labelFrameY = labelY - ((labelFrameHeight - 1) / 2);
			labelArcSize = itemVisualization.getScale() * itemVisualization.getLabelFrameArcSize();
			// The hit shape is one pixel wider and taller than the filled frame, so the outline
			// that draw() paints on the right and bottom edges also counts.
			labelFrame = new RoundRectangle2D.Double(labelFrameX, labelFrameY, labelFrameWidth + 1, labelFrameHeight + 1, labelArcSize, labelArcSize);

			return labelFrame.contains(mouseX, mouseY);
		}
		else if (labelSubTextSubstring == null)
		{
			// check centered main text
			labelMainTextX = labelX -  ((labelMainTextWidth - 1) / 2);
			labelMainTextY = labelY - ((labelMainTextHeight - 1) / 2);

			if ((int)mouseX >= labelMainTextX && (int)mouseX <= labelMainTextX + labelMainTextWidth - 1 &&
					(int)mouseY >= labelMainTextY && (int)mouseY <= labelMainTextY + labelMainTextHeight - 1)
			{	
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			// check centered main text and sub text
			labelMainTextX = labelX -  ((labelMainTextWidth - 1) / 2);
			labelMainTextY = labelY - ((labelMainTextHeight + labelSubTextHeight - 1) / 2);
			labelSubTextX = labelX -  ((labelSubTextWidth - 1) / 2);
			labelSubTextY = labelY - ((labelMainTextHeight + labelSubTextHeight - 1) / 2) + labelMainTextHeight;
			
			mouseOverMainText = (int)mouseX >= labelMainTextX && (int)mouseX <= labelMainTextX + labelMainTextWidth - 1 &&
				(int)mouseY >= labelMainTextY && (int)mouseY <= labelMainTextY + labelMainTextHeight - 1;

			mouseOverSubText = (int)mouseX >= labelSubTextX && (int)mouseX <= labelSubTextX + labelSubTextWidth - 1 &&
				(int)mouseY >= labelSubTextY && (int)mouseY <= labelSubTextY + labelSubTextHeight - 1;
			
			if (mouseOverMainText || mouseOverSubText)
			{	
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	// draw circle part of the item; the latter may or may not be framed
	public void drawCircle(Graphics2D g2, int circleX, int circleY, ItemVisualization itemVisualization, boolean selected)
	{
		int diameter, x, y;
		Ellipse2D circle;
		ItemColors itemColors;
		GradientPaint gp;

		// get the circle size
		diameter = circleDiameter;
		
		// set the circle bounds
		x = circleX - ((diameter - 1) / 2);
		y = circleY - ((diameter - 1) / 2);

		// create the circle
		if (selected)
		{
			// The selected circle grows by the extra diameter, centered on the unselected one.
			circle = new Ellipse2D.Double(x - itemVisualization.getCircleExtraDiameterSelected() / 2, y - itemVisualization.getCircleExtraDiameterSelected() / 2, diameter + itemVisualization.getCircleExtraDiameterSelected(), diameter + itemVisualization.getCircleExtraDiameterSelected());
		}
		else
		{
			circle = new Ellipse2D.Double(x, y, diameter, diameter);
		}

		// get the item colors
		itemColors = getItemColors(itemVisualization);

		// draw the circle
		if (itemVisualization.getNoGradient())
		{
			// no gradient
			if (selected)
			{
				g2.setColor(itemColors.getCircleSelectedColor());
			}
			else
			{
				g2.setColor(itemColors.getCircleColor());
			}
		}
		else
		{
			// gradient
			if (selected)
			{
				// create a gradient from top to bottom (selected)
				gp = new GradientPaint(0, y, itemColors.getCircleSelectedLightColor(), 0, y + diameter, itemColors.getCircleSelectedDarkColor(), true);
			}
			else
			{
				// create a gradient from top to bottom
				gp = new GradientPaint(0, y, itemColors.getCircleLightColor(), 0, y + diameter, itemColors.getCircleDarkColor(), true);
			}

			// set the color
			g2.setPaint(gp);
		}

		// fill the circle
		g2.fill(circle);

		// draw a one pixel border around the circle
		if (itemVisualization.getCircleBorder())
		{
			// The border always uses the light circle color, even when gradients are off.
			g2.setColor(itemColors.getCircleLightColor());
			g2.draw(circle);
		}
	}

	// detect whether the mouse is located within the circle
	public boolean mouseOverCircle(int circleX, int circleY, double mouseX, double mouseY, ItemVisualization itemVisualization)
	{		
		int diameter, x, y;
		double distanceX, distanceY, distance;

		// get the circle size
		diameter = circleDiameter;

		// set the circle bounds
		x = circleX - ((diameter - 1) / 2);
		y = circleY - ((diameter - 1) / 2);
		
		// detect whether the mouse is located within the circle
		distanceX = x + (diameter - 1) / 2.0 - mouseX;
		distanceY = y + (diameter - 1) / 2.0 - mouseY;
		distance = Math.sqrt(distanceX * distanceX + distanceY * distanceY);

		if (distance <= diameter / 2.0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	// draw a dot within the scatter view
	public void drawDot(Graphics2D g2, int dotX, int dotY, ItemVisualization itemVisualization, boolean selected)
	{
		int diameter, x, y;
		Ellipse2D circle;
		ItemColors itemColors;

		// calculate the circle diameter, expressed in pixels
		diameter = (int)(itemVisualization.getScale() * itemVisualization.getCircleDiameterScatterView() + 0.5);
		
		// set the circle bounds
		x = dotX - ((diameter - 1) / 2);
		y = dotY - ((diameter - 1) / 2);
		
		// create the circle
		if (selected)
		{
			circle = new Ellipse2D.Double(x - itemVisualization.getCircleExtraDiameterSelected() / 2, y - itemVisualization.getCircleExtraDiameterSelected() / 2, diameter + itemVisualization.getCircleExtraDiameterSelected(), diameter + itemVisualization.getCircleExtraDiameterSelected());			
		}
		else
		{
			circle = new Ellipse2D.Double(x, y, diameter, diameter);
		}

		// get the item colors
		itemColors = getItemColors(itemVisualization);
		
		// draw the circle
		if (selected)
		{
			g2.setColor(itemColors.getCircleSelectedColor());
		}
		else
		{
			g2.setColor(itemColors.getCircleColor());
		}
			    
		g2.fill(circle);
		
		// draw a one pixel border around the circle
		if (itemVisualization.getCircleBorder())
		{
			g2.setColor(itemColors.getCircleLightColor());
			g2.draw(circle);
		}
	}

	// detect whether the mouse is located within the scatter view dot
	public boolean mouseOverDot(int dotX, int dotY, double mouseX, double mouseY, ItemVisualization itemVisualization)
	{		
		int diameter, x, y;
		double distanceX, distanceY, distance;

		// calculate the circle diameter, expressed in pixels
		diameter = (int)(itemVisualization.getScale() * itemVisualization.getCircleDiameterScatterView() + 0.5);
		
		// set the circle bounds
		x = dotX - ((diameter - 1) / 2);
		y = dotY - ((diameter - 1) / 2);
		
		// detect whether the mouse is located within the circle
		distanceX = x + (diameter - 1) / 2.0 - mouseX;
		distanceY = y + (diameter - 1) / 2.0 - mouseY;
		distance = Math.sqrt(distanceX * distanceX + distanceY * distanceY);

		if (distance <= diameter / 2.0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	// draw the item as a small point
	public void drawPoint(Graphics2D g2, int pointX, int pointY, ItemVisualization itemVisualization)
	{
		ItemColors itemColors;

		// get the item colors
		itemColors = getItemColors(itemVisualization);
		
		g2.setColor(itemColors.getColor());
		// The point is a 2 by 2 square with its top-left corner at the given position, not
		// centered on it.
		g2.fillRect(pointX, pointY, 2, 2);
	}
}
