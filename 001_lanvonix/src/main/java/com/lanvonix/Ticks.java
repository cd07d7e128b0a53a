/*
 * Computes axis tick positions spaced at 1, 2 or 5 times a power of ten, together with the digit
 * counts used to label them. The range is first rounded up to such a value, then divided by
 * desiredNTicks - 1 and rounded to give the tick distance. The constructor keeps the multiples of
 * that distance that lie within [minValue, maxValue]. The static getNiceMinValue and
 * getNiceMaxValue use the same distance to widen the bounds outward to multiples. Normal labels
 * use a fraction-digit count taken from the distance. Scientific labels divide by 10^exponent,
 * where the exponent comes from the largest tick magnitude.
 */
package com.lanvonix;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class Ticks
{
    /**
     * Relative tolerance used by the rounding helpers and the round-up thresholds, so values off
     * by floating-point error still land on the intended whole number.
     */
    private static double EPSILON = 1e-8;

    private BigDecimal[] tickValue;

    private int nFractionDigitsNormal;
    private int nFractionDigitsScientific;
    private int exponent;

    public static BigDecimal getNiceMinValue(double minValue, double maxValue, int desiredNTicks)
    {
        if (minValue == maxValue)
        {
            return BigDecimal.valueOf(minValue);
        }
        BigDecimal range = getNiceValue(maxValue - minValue, false);
        BigDecimal distance = getNiceValue(range.doubleValue() / (desiredNTicks - 1), true);
        // Rounds down to a multiple of the distance, so the bound can only move outward; with 0.3
        // to 9.7 and 5 ticks the distance is 2 and floor(0.15) gives 0.
        return BigDecimal.valueOf((long)floor(minValue / distance.doubleValue())).multiply(distance);
    }

    public static BigDecimal getNiceMaxValue(double minValue, double maxValue, int desiredNTicks)
    {
        if (minValue == maxValue)
        {
            return BigDecimal.valueOf(maxValue);
        }
        BigDecimal range = getNiceValue(maxValue - minValue, false);
        BigDecimal distance = getNiceValue(range.doubleValue() / (desiredNTicks - 1), true);
        // Rounds up to a multiple of the distance; with 0.3 to 9.7 and 5 ticks, ceil(4.85) gives
        // 5, so the result is 10.
        return BigDecimal.valueOf((long)ceil(maxValue / distance.doubleValue())).multiply(distance);
    }

    public static String getLabelNormal(BigDecimal value, int nFractionDigitsNormal)
    {
        DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getNumberInstance();
        decimalFormat.setMinimumFractionDigits(nFractionDigitsNormal);
        decimalFormat.setMaximumFractionDigits(nFractionDigitsNormal);
        decimalFormat.setGroupingUsed(false);
        // US symbols fix the decimal separator to '.' whatever the default locale, and grouping is
        // off, so 1200 prints as "1200". DecimalFormat treats a negative digit count as zero.
        decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
        return decimalFormat.format(value.doubleValue());
    }

    public static String getLabelScientific(BigDecimal value, int nFractionDigitsScientific, int exponent)
    {
        DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getNumberInstance();
        decimalFormat.setMinimumFractionDigits(nFractionDigitsScientific);
        decimalFormat.setMaximumFractionDigits(nFractionDigitsScientific);
        decimalFormat.setGroupingUsed(false);
        decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
        // Divides by 10^exponent and appends it, so 0.05 with exponent -2 and 0 digits prints
        // "5e-2".
        return decimalFormat.format(value.doubleValue() / Math.pow(10, exponent)) + "e" + exponent;
    }

    public Ticks(double minValue, double maxValue, int desiredNTicks)
    {
        // A zero range would make log10 return negative infinity in getNiceValue, so the value
        // itself is the single tick and its own digits set the label format.
        if (minValue == maxValue)
        {
            BigDecimal value = BigDecimal.valueOf(minValue);
            tickValue = new BigDecimal[] { value };
            nFractionDigitsNormal = value.stripTrailingZeros().scale();
            // For 1200.0 the unscaled value is 12000 with scale 1, so exponent = 5 - 1 - 1 = 3;
            // the stripped scale is -2, which gives -2 + 3 = 1 scientific digit and the label
            // "1.2e3".
            exponent = value.signum() == 0 ? 0 : value.precision() - value.scale() - 1;
            nFractionDigitsScientific = nFractionDigitsNormal + exponent;
            return;
        }
        BigDecimal range = getNiceValue(maxValue - minValue, false);
        BigDecimal distance = getNiceValue(range.doubleValue() / (desiredNTicks - 1), true);
        // Here ceil and floor pull the ends inward, so every tick lies in range: for 0.3 to 9.7,
        // range 9.4 becomes 10, distance 10/4 = 2.5 rounds to 2, and the ends become 2 and 8.
        BigDecimal minTickValue = BigDecimal.valueOf((long)ceil(minValue / distance.doubleValue())).multiply(distance);
        BigDecimal maxTickValue = BigDecimal.valueOf((long)floor(maxValue / distance.doubleValue())).multiply(distance);
        // Both ends are multiples of the distance, so the exact BigDecimal division gives a whole
        // number: (8 - 2) / 2 + 1 = 4 ticks.
        int nTicks = maxTickValue.subtract(minTickValue).divide(distance).intValue() + 1;

        tickValue = new BigDecimal[nTicks];

        tickValue[0] = minTickValue;
        for (int i = 1; i < nTicks; i++)
        {
            // Ticks are built by adding the BigDecimal distance, so no floating-point drift
            // accumulates across them.
            tickValue[i] = tickValue[i - 1].add(distance);
        }

        // A distance of 0.05 gives -floor(-1.30) = 2 fraction digits, and a distance of 2 gives 0.
        nFractionDigitsNormal = -(int)floor(Math.log10(distance.doubleValue()));
        exponent = (int)floor(Math.log10(minTickValue.abs().max(maxTickValue.abs()).doubleValue()));
        // Adding the exponent keeps the same resolution after scaling: a distance of 0.05 with
        // exponent -2 needs 0 scientific digits.
        nFractionDigitsScientific = nFractionDigitsNormal + exponent;
    }

    public int getNTicks()
    {
        return tickValue.length;
    }

    public BigDecimal getTickValue(int tickIndex)
    {
        return tickValue[tickIndex];
    }

    public String getTickLabelNormal(int tickIndex)
    {
        return getLabelNormal(tickValue[tickIndex], nFractionDigitsNormal);
    }

    public String getTickLabelScientific(int tickIndex)
    {
        return getLabelScientific(tickValue[tickIndex], nFractionDigitsScientific, exponent);
    }

    public int getNFractionDigitsNormal()
    {
        return nFractionDigitsNormal;
    }

    public int getNFractionDigitsScientific()
    {
        return nFractionDigitsScientific;
    }

    public int getExponent()
    {
        return exponent;
    }

    // Maps the value to 1, 2, 5 or 10 times a power of ten, either by rounding or by rounding up
    private static BigDecimal getNiceValue(double value, boolean round)
    {
        // The fractional part ends up in [1, 10): 9.4 gives exponent 0 and 9.4, while 0.025 gives
        // exponent -2 and 2.5.
        int exponent = (int)floor(Math.log10(value));
        double fractionalPart = value / Math.pow(10, exponent);
        int niceFractionalPart;

        // Rounding, used for the distance, picks the nearest value using the cut points 1.5, 3 and
        // 7, so 2.5 becomes 2. The other branch rounds up, so 9.4 becomes 10.
        if (round)
        {
            if (fractionalPart < 1.5)
            {
                niceFractionalPart = 1;
            }
            else if (fractionalPart < 3)
            {
                niceFractionalPart = 2;
            }
            else if (fractionalPart < 7)
            {
                niceFractionalPart = 5;
            }
            else
            {
                niceFractionalPart = 10;
            }
        }
        else
        {
            if (fractionalPart <= 1 + EPSILON)
            {
                niceFractionalPart = 1;
            }
            else if (fractionalPart <= 2 + EPSILON)
            {
                niceFractionalPart = 2;
            }
            else if (fractionalPart <= 5 + EPSILON)
            {
                niceFractionalPart = 5;
            }
            else
            {
                niceFractionalPart = 10;
            }
        }

        // The unscaled value with scale -exponent equals niceFractionalPart times 10^exponent, so
        // 5 with exponent -2 is 0.05 exactly.
        return BigDecimal.valueOf(niceFractionalPart, -exponent);
    }

    // Ceiling with a small tolerance for floating-point errors
    private static double ceil(double value)
    {
        // Shrinks the magnitude by 1e-8 before ceiling, so 3.0000000001 yields 3 rather than 4;
        // the signum term makes this work for negative values too.
        return Math.ceil((1 - Math.signum(value) * EPSILON) * value);
    } 

    // Floor with a small tolerance for floating-point errors
    private static double floor(double value)
    {
        // Grows the magnitude by 1e-8 before flooring, so 2.9999999999 yields 3 and -2.9999999999
        // yields -3.
        return Math.floor((1 + Math.signum(value) * EPSILON) * value);
    }
}
