/*
 * Blends two colors through CIE L*a*b*. Each color goes from sRGB to linear light, then to XYZ,
 * then to L*a*b*. The three coordinates are mixed linearly by t, and the result goes back the same
 * way, clipped to sRGB.
 */
package com.lanvonix.util;

import java.awt.Color;

/**
 * Color helpers.
 */
public class Colors
{
	// reference white (D65) of the CIE XYZ space
	private static final double[] WHITE = {0.95047, 1.0, 1.08883};

	/**
	 * Interpolates between two colors in CIE L*a*b* space, so that equal steps look equally large.
	 * t = 0 gives color1 and t = 1 gives color2; alpha is interpolated linearly.
	 */
	public static Color interpolateLAB(Color color1, Color color2, double t)
	{
		double[] lab1 = rgbToLAB(color1);
		double[] lab2 = rgbToLAB(color2);
		double[] lab = new double[3];
		for (int i = 0; i < 3; i++)
			lab[i] = lab1[i] + t * (lab2[i] - lab1[i]);
		int[] rgb = labToRGB(lab);
		// Alpha is mixed on its own: with alphas 255 and 0 at t = 0.5 the sum is 127.5, which
		// rounds to 128. The clamp keeps a t outside 0..1 from giving an invalid alpha.
		int alpha = (int)Math.round(color1.getAlpha() + t * (color2.getAlpha() - color1.getAlpha()));
		return new Color(rgb[0], rgb[1], rgb[2], Math.max(0, Math.min(255, alpha)));
	}

	private static double[] rgbToLAB(Color color)
	{
		int[] rgb = {color.getRed(), color.getGreen(), color.getBlue()};
		double[] linear = new double[3];
		for (int i = 0; i < 3; i++)
		{
			double c = rgb[i] / 255.0;
			// Undoes the sRGB gamma: values up to the threshold are scaled linearly, so 0.04 gives
			// about 0.0031, while 1.0 gives exactly 1.
			linear[i] = c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
		}
		double[] xyz = {
			0.4124564 * linear[0] + 0.3575761 * linear[1] + 0.1804375 * linear[2],
			0.2126729 * linear[0] + 0.7151522 * linear[1] + 0.0721750 * linear[2],
			0.0193339 * linear[0] + 0.1191920 * linear[1] + 0.9503041 * linear[2]};
		double[] f = new double[3];
		for (int i = 0; i < 3; i++)
		{
			double r = xyz[i] / WHITE[i];
			f[i] = r > 216.0 / 24389 ? Math.cbrt(r) : (24389.0 / 27 * r + 16) / 116;
		}
		// Pure white gives XYZ close to the reference white, so every ratio is about 1 and each f
		// is 1, which yields L* = 100 with a* and b* near 0.
		return new double[] {116 * f[1] - 16, 500 * (f[0] - f[1]), 200 * (f[1] - f[2])};
	}

	private static int[] labToRGB(double[] lab)
	{
		double fy = (lab[0] + 16) / 116;
		double[] f = {fy + lab[1] / 500, fy, fy - lab[2] / 200};
		double[] xyz = new double[3];
		for (int i = 0; i < 3; i++)
			xyz[i] = WHITE[i] * (f[i] * f[i] * f[i] > 216.0 / 24389 ? f[i] * f[i] * f[i] : (116 * f[i] - 16) * 27 / 24389);
		double[] linear = {
			3.2404542 * xyz[0] - 1.5371385 * xyz[1] - 0.4985314 * xyz[2],
			-0.9692660 * xyz[0] + 1.8760108 * xyz[1] + 0.0415560 * xyz[2],
			0.0556434 * xyz[0] - 0.2040259 * xyz[1] + 1.0572252 * xyz[2]};
		int[] rgb = new int[3];
		for (int i = 0; i < 3; i++)
		{
			double c = linear[i] <= 0.0031308 ? 12.92 * linear[i] : 1.055 * Math.pow(linear[i], 1 / 2.4) - 0.055;
			// colors outside the sRGB gamut are clipped
			rgb[i] = (int)Math.round(Math.max(0, Math.min(1, c)) * 255);
		}
		return rgb;
	}
}
