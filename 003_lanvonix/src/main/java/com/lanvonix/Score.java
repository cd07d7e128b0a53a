/*
 * Holds one item's score in four normalizations and caches label colors for whichever
 * normalization the shared OverlayColors currently selects.
 */
package com.lanvonix;

import java.awt.Color;

public class Score
{
    private double[] scores;
    private OverlayColors scoreColors;
    private ItemColors labelColors;

    public Score(double[] scores, OverlayColors scoreColors)
    {
        this.scores = scores;
        this.scoreColors = scoreColors;
        update();
    }

    public double getScore()
    {
        return scores[scoreColors.getScoresNormalization()];
    }

    public Color getScoreColor()
    {
        return labelColors.getColor();
    }

    public ItemColors getLabelColors()
    {
        return labelColors;
    }

    public void update()
    {
        // Update the label colors
        labelColors = new ItemColors(scoreColors.getColorScore(scores[scoreColors.getScoresNormalization()]));
    }
}
