/*
 * Represents one weighted link between two items and draws it either as a straight segment or as a
 * quadratic curve bent to one side. The constructor puts the two items in a fixed order by label,
 * computes the curve's control point once in logical map units, and builds two strokes sized from
 * the link's rescaled strength. drawLine and mouseOver each convert the item positions and control
 * point to pixels through MapParameters, and mouseOver uses the unselected stroke width as its hit
 * tolerance. After any width setting or the scale changes, call updateLineStroke again.
 */
package com.lanvonix;

import java.awt.BasicStroke;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;

public class ItemLink {

    // item1 < item2
    private Item item1;
    private Item item2;

    private double strength;
    /**
     * Only this value sets the line width; strength is just kept and returned by getStrength.
     */
    private double rescaledStrength;
    /**
     * Stored in logical map units, not pixels, so zooming and panning only need the conversion
     * done at draw time.
     */
    private Point2D.Double curvedLineControlPoint;
    private BasicStroke stroke;
    private BasicStroke strokeSelected;

    public ItemLink(Item item1, Item item2, double strength, double rescaledStrength, boolean outerCurved, ItemVisualization itemVisualization, ItemLinkVisualization itemLinkVisualization){
        // Ties in a case-insensitive comparison keep the given order, so a link is stored the same
        // way whichever item the caller passes first, and the curve always bends to the same side.
        if (item1.getLabelFullText().compareToIgnoreCase(item2.getLabelFullText()) <= 0){
            this.item1 = item1;
            this.item2 = item2;
        }
        else {
            this.item1 = item2;
            this.item2 = item1;
        }
        this.strength = strength;
        this.rescaledStrength = rescaledStrength;
        // The control point uses the item coordinates at this moment and is not recomputed when an
        // item moves later.
        calcCurvedLineControlPoint(outerCurved);
        updateLineStroke(itemVisualization, itemLinkVisualization);
    }

    public void updateLineStroke(ItemVisualization itemVisualization, ItemLinkVisualization itemLinkVisualization){
        // width grows with the rescaled strength, but never drops below the minimum line width
        float strokeWidth = (float)(itemVisualization.getScale()*Math.max( itemLinkVisualization.getLineAverageWidth() * Math.pow(rescaledStrength,itemLinkVisualization.getLineSizeVariation()) , itemLinkVisualization.getLineMinWidth()));
        stroke = new BasicStroke(strokeWidth);
        // The selected stroke is always 2 units wider than the normal one.
        strokeSelected = new BasicStroke(strokeWidth + 2);
    }

    public Item getItem1(){
        return item1;
    }

    public Item getItem2(){
        return item2;
    }

    public double getStrength(){
        return strength;
    }

    public void drawLine(Graphics2D g2, MapParameters mapParameters, ItemLinkVisualization itemLinkVisualization, ItemVisualization itemVisualization, boolean selected) {
        // Positions are shifted by the map's top-left corner before being converted, so (0,0) in
        // pixels is the visible top-left.
        int x1 = mapParameters.logicalUnitsToPixels(item1.getX() - mapParameters.getXLeft());
        int y1 = mapParameters.logicalUnitsToPixels(item1.getY() - mapParameters.getYTop());
        int x2 = mapParameters.logicalUnitsToPixels(item2.getX() - mapParameters.getXLeft());
        int y2 = mapParameters.logicalUnitsToPixels(item2.getY() - mapParameters.getYTop());

        Shape line;
        if (itemLinkVisualization.getCurvedLines()){
            double x3 = mapParameters.logicalUnitsToPixels(curvedLineControlPoint.x - mapParameters.getXLeft());
            double y3 = mapParameters.logicalUnitsToPixels(curvedLineControlPoint.y - mapParameters.getYTop());
            line = new QuadCurve2D.Double(x1,y1,x3,y3,x2,y2);
        }
        else{
            line = new Line2D.Double(x1,y1,x2,y2);
        }

        // Colored lines blend from each item's own link color at its end, with a cyclic gradient;
        // otherwise one flat color from the settings is used.
        if (itemLinkVisualization.getColoredLines() && selected){
            g2.setPaint(new GradientPaint(x1, y1, item1.getItemColors(itemVisualization).getLinkColorSelected() , x2, y2, item2.getItemColors(itemVisualization).getLinkColorSelected(), true));
        }
        else if (itemLinkVisualization.getColoredLines()){
            g2.setPaint(new GradientPaint(x1, y1, item1.getItemColors(itemVisualization).getLinkColor() , x2, y2, item2.getItemColors(itemVisualization).getLinkColor(), true));
        }
        else if (selected){
            g2.setColor(itemLinkVisualization.getLineColorSelected());
        }
        else{
            g2.setColor(itemLinkVisualization.getLineColor());
        }

        if (selected){
            g2.setStroke(strokeSelected);
        }
        else {
            g2.setStroke(stroke);
        }
        g2.draw(line);

    }

    public boolean mouseOver(double mouseX, double mouseY, MapParameters mapParameters, ItemLinkVisualization itemLinkVisualization){
        int x1 = mapParameters.logicalUnitsToPixels(item1.getX() - mapParameters.getXLeft());
        int y1 = mapParameters.logicalUnitsToPixels(item1.getY() - mapParameters.getYTop());
        int x2 = mapParameters.logicalUnitsToPixels(item2.getX() - mapParameters.getXLeft());
        int y2 = mapParameters.logicalUnitsToPixels(item2.getY() - mapParameters.getYTop());
        int x3 = (int)mouseX;
        int y3 = (int)mouseY;

        // The tolerance follows the unselected stroke, so a hit on a selected link is tested
        // against the narrower width.
        double threshold = 0.5*stroke.getLineWidth() + 1;

        if (itemLinkVisualization.getCurvedLines()){
            double x4 = mapParameters.logicalUnitsToPixels(curvedLineControlPoint.x - mapParameters.getXLeft());
            double y4 = mapParameters.logicalUnitsToPixels(curvedLineControlPoint.y - mapParameters.getYTop());

            // These coefficients write the curve as P(t) = a·t² + b·t + P1, and c = P1 minus the
            // mouse point, so P(t) minus the mouse equals a·t² + b·t + c.
            double xa = x1 - 2*x4 + x2;
            double ya = y1 - 2*y4 + y2;
            double xb = 2*x4 - 2*x1;
            double yb = 2*y4 - 2*y1;
            double xc = x1 - x3;
            double yc = y1 - y3;

            // Taking the 2D cross product of that difference with a removes the t² term and leaves
            // a linear equation in t. This gives an approximate nearest parameter rather than an
            // exact one. If a is zero (both items at one spot), t is NaN, both range checks fail,
            // and the box test below returns false.
            double t = -(xc*ya - yc*xa)/(xb*ya - yb*xa);
            // t in [0,1]

            // outside of segment
            if ((t < 0)||(t > 1)){
                return false;
            }

            // calculate x5,y5 point on the quadratic curve at t
            double x5 = Math.pow(1-t,2)*x1 + 2*(1-t)*t*x4 + Math.pow(t,2)*x2;
            double y5 = Math.pow(1-t,2)*y1 + 2*(1-t)*t*y4 + Math.pow(t,2)*y2;

            // mouse point (x3,y3) close enough to (x5,y5)
            if ((Math.abs(x3 - x5) < threshold) && (Math.abs(y3 - y5) < threshold)){
                return true;
            }
        }
        else{
            // calculate parameter of a projection on a segment of line
            double u = (double)((x3 - x1)*(x2 - x1) + (y3 - y1)*(y2 - y1))/((x1 - x2)*(x1-x2) + (y1 - y2)*(y1 - y2));

            // A point that projects exactly onto item1 (u = 0) is excluded, while one projecting
            // exactly onto item2 is accepted.
            if ((u > 0)&&(u <= 1)){
                // calculate coordinates of the projection
                double x4 = x1 + u*(x2 - x1);
                double y4 = y1 + u*(y2 - y1);
                // distance between mouse point (x3,y3) and (x4,y4)
                double distance = Math.sqrt((x3 - x4)*(x3 - x4) + (y3 - y4)*(y3 - y4));
                if (distance < threshold){
                    return true;
                }
            }
        }

        return false;
    }

    private void calcCurvedLineControlPoint(boolean outerCurved){
        double alpha = 0.3;
        double x1 = item1.getX();
        double y1 = item1.getY();
        double x2 = item2.getX();
        double y2 = item2.getY();
        // midpoint
        double xm = (x1 + x2)/2.0;
        double ym = (y1 + y2)/2.0;
        int sign;
        if (outerCurved){
            sign = 1;
        }
        else {
            sign = -1;
        }
        // The midpoint is offset by 0.3 times the item-to-item vector turned a quarter turn. For
        // items at (0,0) and (10,0), outer curving gives (5,-3) and inner curving gives (5,3).
        double x3 = xm + sign*alpha*(y2 - y1);
        double y3 = ym - sign*alpha*(x2 - x1);
        curvedLineControlPoint = new Point2D.Double(x3,y3);
    }

}
