/*
 * Builds evenly spaced axis ticks and their labels. The range is widened to 1, 2, 5 or 10 times a
 * power of ten, and range / (desiredNTicks - 1) is rounded to a spacing of the same form. The
 * multiples of the spacing inside the bounds are kept as BigDecimal to avoid drift. Fraction
 * digits and a shared exponent then drive both label styles.
 */
package com.lanvonix;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class Ticks {
	private static double EPSILON = 1E-8;
	private BigDecimal[] tickValue;
	private int nFractionDigitsNormal;
	private int nFractionDigitsScientific;
	private int exponent;

	/**
	 * Rounds to the nearest multiple, which may lie on either side of minValue. E.g. 0.3 to 9.7
	 * with 5 ticks: range 9.4 becomes 10, 10 / 4 = 2.5 rounds to 2, and round(0.15) * 2 = 0.
	 */
	public static BigDecimal getNiceMinValue(double minValue, double maxValue, int desiredNTicks) {
		BigDecimal range;
		BigDecimal distance;

		if (minValue == maxValue)
			return BigDecimal.valueOf(minValue);

		range = getNiceValue(maxValue - minValue, false);
		distance = getNiceValue(range.doubleValue() / (desiredNTicks - 1), true);

		return BigDecimal.valueOf(Math.round(minValue / distance.doubleValue())).multiply(distance);
	}

	public static BigDecimal getNiceMaxValue(double minValue, double maxValue, int desiredNTicks) {
		BigDecimal range;
		BigDecimal distance;

		if (minValue == maxValue)
			return BigDecimal.valueOf(maxValue);

		range = getNiceValue(maxValue - minValue, false);
		distance = getNiceValue(range.doubleValue() / (desiredNTicks - 1), true);

		return BigDecimal.valueOf(Math.round(maxValue / distance.doubleValue())).multiply(distance);
	}

	/**
	 * US symbols give a '.' decimal point in any default locale.
	 */
	public static String getLabelNormal(BigDecimal value, int nFractionDigitsNormal) {
		DecimalFormat decimalFormat;

		decimalFormat = (DecimalFormat)NumberFormat.getNumberInstance();
		decimalFormat.setMinimumFractionDigits(nFractionDigitsNormal);
		decimalFormat.setMaximumFractionDigits(nFractionDigitsNormal);
		decimalFormat.setGroupingUsed(false);
		decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));

		return decimalFormat.format(value.doubleValue());
	}

	/**
	 * E.g. 2500 with exponent 3 and one fraction digit gives "2.5e3".
	 */
	public static String getLabelScientific(BigDecimal value, int nFractionDigitsScientific, int exponent) {
		DecimalFormat decimalFormat;

		decimalFormat = (DecimalFormat)NumberFormat.getNumberInstance();
		decimalFormat.setMinimumFractionDigits(nFractionDigitsScientific);
		decimalFormat.setMaximumFractionDigits(nFractionDigitsScientific);
		decimalFormat.setGroupingUsed(false);
		decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));

		return decimalFormat.format(value.doubleValue() / Math.pow(10, exponent)) + "e" + exponent;
	}

	public Ticks(double minValue, double maxValue, int desiredNTicks) {
		BigDecimal range;
		BigDecimal distance;
		BigDecimal minTickValue;
		BigDecimal maxTickValue;
		int nTicks;
		int i;

		// Equal bounds have no logarithm of their range, so the value itself is the single tick.
		if (minValue == maxValue) {
			tickValue = new BigDecimal[] { BigDecimal.valueOf(minValue) };
			// The exponent is the power of ten of the leading digit: 0.025 has unscaled value 25,
			// scale 3 and precision 2, so 2 - 3 - 1 = -2.
			nFractionDigitsNormal = tickValue[0].stripTrailingZeros().scale();
			exponent = (tickValue[0].signum() == 0) ? 0 : tickValue[0].precision() - tickValue[0].scale() - 1;
			nFractionDigitsScientific = nFractionDigitsNormal + exponent;
			return;
		}

		range = getNiceValue(maxValue - minValue, false);
		distance = getNiceValue(range.doubleValue() / (desiredNTicks - 1), true);
		// With 0.3 to 9.7 and spacing 2 the ticks run from 2 to 8, and the exact division below
		// gives (8 - 2) / 2 + 1 = 4.
		minTickValue = BigDecimal.valueOf((long)ceil(minValue / distance.doubleValue())).multiply(distance);
		maxTickValue = BigDecimal.valueOf((long)floor(maxValue / distance.doubleValue())).multiply(distance);

		nTicks = maxTickValue.subtract(minTickValue).divide(distance).intValue() + 1;
		tickValue = new BigDecimal[nTicks];

		tickValue[0] = minTickValue;
		for (i = 1; i < nTicks; i++)
			tickValue[i] = tickValue[i - 1].add(distance);

		// Spacing 0.05 gives 2 fraction digits. The exponent follows the largest tick magnitude,
		// so scientific labels keep the same absolute precision.
		nFractionDigitsNormal = -(int)floor(Math.log10(distance.doubleValue()));
		exponent = (int)floor(Math.log10(minTickValue.abs().max(maxTickValue.abs()).doubleValue()));
		nFractionDigitsScientific = nFractionDigitsNormal + exponent;
	}

	public int getNTicks() {
		return tickValue.length;
	}

	public BigDecimal getTickValue(int tickIndex) {
		return tickValue[tickIndex];
	}

	public String getTickLabelNormal(int tickIndex) {
		return getLabelNormal(tickValue[tickIndex], nFractionDigitsNormal);
	}

	public String getTickLabelScientific(int tickIndex) {
		return getLabelScientific(tickValue[tickIndex], nFractionDigitsScientific, exponent);
	}

	public int getNFractionDigitsNormal() {
		return nFractionDigitsNormal;
	}

	public int getNFractionDigitsScientific() {
		return nFractionDigitsScientific;
	}

	public int getExponent() {
		return exponent;
	}

	/**
	 * Splits value into a mantissa in [1, 10) and a power of ten. With round, the nearest of 1, 2,
	 * 5 or 10 is chosen (thresholds 1.5, 3 and 7, e.g. 0.23 gives 0.2). Otherwise the smallest at
	 * least as large is chosen, so a range never shrinks, e.g. 9.4 gives 10.
	 */
	private static BigDecimal getNiceValue(double value, boolean round) {
		int exponent;
		double fractionalPart;
		int niceFractionalPart;

		exponent = (int)floor(Math.log10(value));
		fractionalPart = value / Math.pow(10, exponent);

		if (round) {
			if (fractionalPart < 1.5)
				niceFractionalPart = 1;
			else if (fractionalPart < 3)
				niceFractionalPart = 2;
			else if (fractionalPart < 7)
				niceFractionalPart = 5;
			else
				niceFractionalPart = 10;
		}
		else if (fractionalPart <= 1 + EPSILON)
			niceFractionalPart = 1;
		else if (fractionalPart <= 2 + EPSILON)
			niceFractionalPart = 2;
		else if (fractionalPart <= 5 + EPSILON)
			niceFractionalPart = 5;
		else
			niceFractionalPart = 10;

		return BigDecimal.valueOf(niceFractionalPart, -exponent);
	}

	/**
	 * Nudges the value down by a relative EPSILON so that a quotient like 3.0000000001 gives 3,
	 * not 4.
	 */
	private static double ceil(double value) {
		return Math.ceil((1 - Math.signum(value) * EPSILON) * value);
	}

	/**
	 * Nudges the value up by a relative EPSILON so that 2.9999999999 gives 3, not 2.
	 */
	private static double floor(double value) {
		return Math.floor((1 + Math.signum(value) * EPSILON) * value);
	}
}
