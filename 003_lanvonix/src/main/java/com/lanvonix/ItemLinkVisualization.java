/*
 * Holds the display settings for item links: line count, width parameters, straight or curved and
 * colored or gray lines, and alpha and colors for normal and selected lines. The constructor fills
 * every field from the public constant defaults, and plain getters and setters expose them.
 * ItemLink reads the width parameters when building strokes, and reads the curved, colored and
 * color settings when drawing and hit testing. clone gives a field-by-field copy, so one settings
 * object can be changed without affecting another.
 */
package com.lanvonix;

import java.awt.Color;

public class ItemLinkVisualization implements Cloneable {

    // maximum number of line that can be shown
    public final static int MAX_N_ITEM_LINKS = 10000;

    public final static int N_LINES = 0;
    public final static double LINE_MIN_WIDTH = 0.1;
    public final static double LINE_AVERAGE_WIDTH = 1.5;
    public final static double LINE_SIZE_VARIATION = 0.5;
    public final static boolean APPLY_NORMALIZATION = false;
    public final static boolean COLORED_LINES = true;
    public final static boolean CURVED_LINES = true;
    public final static int LINE_ALPHA = 120;
    public final static int LINE_ALPHA_SELECTED = 200;
    /**
     * Gray 190 in each channel with alpha 120 out of 255, so lines are semi-transparent; the
     * selected color uses alpha 200 and stands out more.
     */
    public final static Color LINE_COLOR = new Color(190,190,190,ItemLinkVisualization.LINE_ALPHA);
    public final static Color LINE_COLOR_SELECTED = new Color(190,190,190,ItemLinkVisualization.LINE_ALPHA_SELECTED);

    private int nLines;
    private double lineMinWidth;
    private double lineAverageWidth;
    private double lineSizeVariation;
    private boolean applyNormalization;
    private boolean coloredLines;
    private boolean curvedLines;
    /**
     * The alpha values are kept apart from the colors, and setting them here does not change
     * lineColor or lineColorSelected.
     */
    private int lineAlpha;
    private int lineAlphaSelected;
    private Color lineColor;
    private Color lineColorSelected;

    public ItemLinkVisualization(){
        nLines = ItemLinkVisualization.N_LINES;
        lineMinWidth = ItemLinkVisualization.LINE_MIN_WIDTH;
        lineAverageWidth = ItemLinkVisualization.LINE_AVERAGE_WIDTH;
        lineSizeVariation = ItemLinkVisualization.LINE_SIZE_VARIATION;
        applyNormalization = ItemLinkVisualization.APPLY_NORMALIZATION;
        coloredLines = ItemLinkVisualization.COLORED_LINES;
        curvedLines = ItemLinkVisualization.CURVED_LINES;
        lineAlpha = ItemLinkVisualization.LINE_ALPHA;
        lineAlphaSelected = ItemLinkVisualization.LINE_ALPHA_SELECTED;
        lineColor = ItemLinkVisualization.LINE_COLOR;
        lineColorSelected = ItemLinkVisualization.LINE_COLOR_SELECTED;
    }

    @Override
    public ItemLinkVisualization clone(){
        ItemLinkVisualization clone;

        try{
            // A shallow copy: the Color fields are shared between the copies, which is harmless
            // because java.awt.Color cannot be changed after creation.
            clone = (ItemLinkVisualization)super.clone();
        }
        catch (CloneNotSupportedException e){
            // The class implements Cloneable, so super.clone does not throw here; null is returned
            // only if it somehow does.
            clone = null;
        }
        return clone;
    }

    public void setNLines(int nLines) {
        // No range check is done; any int is stored as given.
        this.nLines = nLines;
    }

    public int getNLines() {
        return nLines;
    }

    public void setLineMinWidth(double lineMinWidth) {
        this.lineMinWidth = lineMinWidth;
    }

    public double getLineMinWidth() {
        return lineMinWidth;
    }

    public void setLineAverageWidth(double lineAverageWidth) {
        // Together with lineSizeVariation and lineMinWidth, this sets the stroke width in
        // ItemLink.updateLineStroke. A variation of 0 makes every link the average width unless
        // the minimum is larger.
        this.lineAverageWidth = lineAverageWidth;
    }

    public double getLineAverageWidth() {
        return lineAverageWidth;
    }

    public void setLineSizeVariation(double lineSizeVariation) {
        this.lineSizeVariation = lineSizeVariation;
    }

    public double getLineSizeVariation() {
        return lineSizeVariation;
    }

    public void setApplyNormalization(boolean applyNormalization){this.applyNormalization = applyNormalization;}

    public boolean getApplyNormalization(){return this.applyNormalization;}

    public void setColoredLines(boolean coloredLines){this.coloredLines = coloredLines;}

    public boolean getColoredLines(){return this.coloredLines;}

    /**
     * Switching shape changes both the drawn path and the hit test, since both branch on this
     * flag.
     */
    public void setCurvedLines(boolean curvedLines){this.curvedLines = curvedLines;}

    public boolean getCurvedLines(){return this.curvedLines;}

    public void setLineAlpha(int lineAlpha){this.lineAlpha = lineAlpha;}

    public int getLineAlpha(){return this.lineAlpha;}

    public void setLineAlphaSelected(int lineAlphaSelected){this.lineAlphaSelected = lineAlphaSelected;}

    public int getLineAlphaSelected(){return this.lineAlphaSelected;}

    public void setLineColor(Color lineColor){this.lineColor = lineColor;}

    public Color getLineColor(){return this.lineColor;}

    public void setLineColorSelected(Color lineColorSelected){this.lineColorSelected = lineColorSelected;}

    public Color getLineColorSelected(){return this.lineColorSelected;}

}
