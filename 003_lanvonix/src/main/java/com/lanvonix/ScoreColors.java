/*
 * Maps numeric scores to colors through a piecewise-linear gradient held in two parallel vectors:
 * ascending stop values and their colors. getColorScore rescales a raw score by minScore and
 * maxScore, then getColorNormScore clamps and interpolates between the two surrounding stops. The
 * gradient can be imported from, and exported to, a delimited text file with four named columns.
 * An import fills new vectors and installs them only after every check passes. A separate default
 * gradient lets restoreDefaultColorScheme reset the active one. The normalization mode and the
 * auto flags are only stored here.
 */
package com.lanvonix;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.Collections;
import java.util.Vector;

public class ScoreColors implements Cloneable
{
	/**
	 * Codes stored in scoresNormalization; no method here applies them.
	 */
	public static final int NO_SCORES_NORMALIZATION = 0;
	public static final int DIVIDE_BY_MEAN_SCORES_NORMALIZATION = 1;
	public static final int SUBSTRACT_MEAN_SCORES_NORMALIZATION = 2;
	public static final int SUBSTRACT_MEAN_AND_DIVIDE_BY_ST_DEV_SCORES_NORMALIZATION = 3;

	public static final double MIN_SCORE = 0.0;
	public static final double MAX_SCORE = 2.0;

	public static final boolean MIN_SCORE_AUTO = true;
	public static final boolean MAX_SCORE_AUTO = true;

	public static final int SCORES_NOMALIZATION = NO_SCORES_NORMALIZATION;

	/**
	 * Stop i maps value i to color i: blue at 0.0, cyan, green at 0.5, yellow, red at 1.0. Both
	 * arrays must have equal length, since initDefaultColorScheme indexes both by
	 * DEFAULT_COLORS.length.
	 */
	public static final double[] DEFAULT_COLOR_VALUES =
	{
		0.0, 0.4, 0.5, 0.6, 1.0
	};
	public static final Color[] DEFAULT_COLORS =
	{
		new Color(0, 0, 255), new Color(0, 255, 255), new Color(0, 255, 0), new Color(255, 255, 0), new Color(255, 0, 0)
	};

	/**
	 * Returned for NaN scores.
	 */
	public static final Color COLOR_NO_SCORE = new Color(170, 170, 170);

	public static final String COLOR_VALUE_COLUMN_HEADER = "color value";
	public static final String RED_COLUMN_HEADER = "red";
	public static final String GREEN_COLUMN_HEADER = "green";
	public static final String BLUE_COLUMN_HEADER = "blue";

	/**
	 * Supplies the charset for both reading and writing colors files.
	 */
	private FileSettings fileSettings;

	private double minScore;
	private double maxScore;
	private boolean minScoreAuto;
	private boolean maxScoreAuto;
	private int scoresNormalization;

	/**
	 * Kept apart from the active vectors so a reset can copy them back.
	 */
	private Vector<Double> defaultColorValues;
	private Vector<Color> defaultColors;

	/**
	 * Active gradient: same length as colors, sorted ascending, first and last values different
	 * (checked on import).
	 */
	private Vector<Double> colorValues;
	private Vector<Color> colors;

	public ScoreColors(FileSettings fileSettings)
	{
		this.fileSettings = fileSettings;

		minScore = MIN_SCORE;
		maxScore = MAX_SCORE;
		minScoreAuto = MIN_SCORE_AUTO;
		maxScoreAuto = MAX_SCORE_AUTO;
		scoresNormalization = SCORES_NOMALIZATION;

		// Must run first, because restoring clones the default vectors.
		initDefaultColorScheme();
		restoreDefaultColorScheme();
	}

	/**
	 * super.clone copies fields shallowly, so each vector is cloned to keep edits from reaching
	 * the other instance; fileSettings stays shared. The null return cannot happen, because the
	 * class implements Cloneable.
	 */
	public ScoreColors clone()
	{
		try
		{
			ScoreColors clone = (ScoreColors) super.clone();
			clone.defaultColorValues = (Vector<Double>) defaultColorValues.clone();
			clone.defaultColors = (Vector<Color>) defaultColors.clone();
			clone.colorValues = (Vector<Double>) colorValues.clone();
			clone.colors = (Vector<Color>) colors.clone();
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
		}

		return null;
	}

	public double getMinScore()
	{
		return minScore;
	}

	public void setMinScore(double minScore)
	{
		this.minScore = minScore;
	}

	public double getMaxScore()
	{
		return maxScore;
	}

	public void setMaxScore(double maxScore)
	{
		this.maxScore = maxScore;
	}

	public boolean getMinScoreAuto()
	{
		return minScoreAuto;
	}

	public void setMinScoreAuto(boolean minScoreAuto)
	{
		this.minScoreAuto = minScoreAuto;
	}

	public boolean getMaxScoreAuto()
	{
		return maxScoreAuto;
	}

	public void setMaxScoreAuto(boolean maxScoreAuto)
	{
		this.maxScoreAuto = maxScoreAuto;
	}

	public int getScoresNormalization()
	{
		return scoresNormalization;
	}

	public void setScoresNormalization(int scoresNormalization)
	{
		this.scoresNormalization = scoresNormalization;
	}

	/**
	 * With minScore 0 and maxScore 2, a score of 1.5 becomes 0.75. When maxScore is not above
	 * minScore, scores above maxScore map to 1.0, scores below minScore map to 0.0 and any other
	 * score maps to 0.5.
	 */
	public Color getColorScore(double score)
	{
		double normScore;
		if (Double.isNaN(score))
			return COLOR_NO_SCORE;

		if (maxScore > minScore)
			normScore = (score - minScore) / (maxScore - minScore);
		else
		{
			if (score > maxScore)
				normScore = 1.0;
			else
			{
				if (score < minScore)
					normScore = 0.0;
				else
					normScore = 0.5;
			}
		}

		return getColorNormScore(normScore);
	}

	public Color getColorNormScore(double normScore)
	{
		int i;
		double factor;

		if (Double.isNaN(normScore))
			return COLOR_NO_SCORE;

		// Clamping to the end colors also ensures the index found below lies between 1 and size-1,
		// so i-1 is always valid.
		if (normScore <= colorValues.firstElement())
			return colors.firstElement();
		if (normScore >= colorValues.lastElement())
			return colors.lastElement();

		// Needs colorValues sorted ascending. When the value is not found, the insertion point is
		// the first larger stop. On an exact hit the loop walks back over equal values so that i-1
		// is a smaller stop, which avoids a zero divisor. The loop stops because the first stop is
		// below normScore. Example: 0.45 gives -3, so i is 2; stops 0.4 and 0.5 give factor 0.5,
		// and cyan and green blend to (0,255,127).
		i = Collections.binarySearch(colorValues, normScore);
		if (i < 0)
			i = -i - 1;
		else
			while (colorValues.get(i - 1) == normScore)
				i--;

		// Linear interpolation between the two surrounding colors
		factor = (normScore - colorValues.get(i - 1)) / (colorValues.get(i) - colorValues.get(i - 1));
		return new Color((int) ((1.0 - factor) * colors.get(i - 1).getRed() + factor * colors.get(i).getRed()),
				(int) ((1.0 - factor) * colors.get(i - 1).getGreen() + factor * colors.get(i).getGreen()),
				(int) ((1.0 - factor) * colors.get(i - 1).getBlue() + factor * colors.get(i).getBlue()));
	}

	/**
	 * The string is parsed as a URI. Any failure, including a bad URI, becomes an IOException that
	 * carries the line number when the FileReadException has one other than -1. The active
	 * gradient is untouched on failure.
	 */
	public void importColorsFile(String colorsFile) throws IOException
	{
		try
		{
			readColorsFile(FileParser.getInputStream(new URI(colorsFile)));
		}
		catch (Exception e)
		{
			if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1)
				throw new IOException("Error while reading LanvoNix score colors file (line " + ((FileReadException) e).getLineNumber() + "): " + e.getMessage());
			else
				throw new IOException("Error while reading LanvoNix score colors file: " + e.getMessage());
		}
	}

	/**
	 * If the file cannot be opened, the error is rethrown with a prefix; writeColorsFile closes
	 * the stream.
	 */
	public void exportColorsFile(File colorsFile, char delimiter) throws IOException
	{
		try
		{
			writeColorsFile(new FileOutputStream(colorsFile), delimiter);
		}
		catch (IOException e)
		{
			throw new IOException("Error while writing LanvoNix score colors file: " + e.getMessage());
		}
	}

	/**
	 * Clones, so later changes to the active gradient cannot alter the defaults.
	 */
	public void restoreDefaultColorScheme()
	{
		colors = (Vector<Color>) defaultColors.clone();
		colorValues = (Vector<Double>) defaultColorValues.clone();
	}

	private void initDefaultColorScheme()
	{
		defaultColors = new Vector<Color>(DEFAULT_COLORS.length);
		defaultColorValues = new Vector<Double>(DEFAULT_COLORS.length);

		for (int i = 0; i < DEFAULT_COLORS.length; i++)
		{
			defaultColors.add(DEFAULT_COLORS[i]);
			defaultColorValues.add(DEFAULT_COLOR_VALUES[i]);
		}
	}

	/**
	 * The delimiter is detected from the header. Header names match case-insensitively and in any
	 * order, so "Blue;Color Value;Red;Green" is accepted, but unknown, empty or repeated headers
	 * are rejected.
	 */
	private void readColorsFile(InputStream inputStream) throws IOException
	{
		LineNumberReader reader = null;
		Vector<Vector<String>> parsedLines = new Vector<Vector<String>>();
		Vector<Integer> lineNumbers = new Vector<Integer>();
		Vector<String> parsedHeaderLine;
		Vector<String> parsedLine;
		char delimiter;
		String headerLine;
		String line;
		int colorValueColumn = -1;
		int redColumn = -1;
		int greenColumn = -1;
		int blueColumn = -1;
		int nColumns;
		Vector<Double> colorValues;
		Vector<Color> colors;
		Double tempDouble;
		Color tempColor;
		int i;
		int j;
		boolean update;

		try
		{
			reader = new LineNumberReader(new CharsetInputStreamReader(inputStream, fileSettings));
			headerLine = reader.readLine();
			delimiter = FileParser.detectHeaderLineDelimiter(headerLine);
			parsedHeaderLine = FileParser.parseDelimitedLine(headerLine, delimiter, reader.getLineNumber());
			// A null parse of the first line is reported as an empty file.
			if (parsedHeaderLine == null)
				throw new FileReadException("File is empty.");

			for (i = 0; i < parsedHeaderLine.size(); i++)
			{
				headerLine = parsedHeaderLine.get(i);
				headerLine = headerLine.toLowerCase();

				if (headerLine.equals(""))
					throw new FileReadException("Column header is empty.", reader.getLineNumber());
				else
				{
					if (headerLine.equals(COLOR_VALUE_COLUMN_HEADER))
					{
						if (colorValueColumn != -1)
							throw new FileReadException("Multiple COLOR VALUE columns.", reader.getLineNumber());
						colorValueColumn = i;
					}
					else
					{
						if (headerLine.equals(RED_COLUMN_HEADER))
						{
							if (redColumn != -1)
								throw new FileReadException("Multiple RED columns.", reader.getLineNumber());
							redColumn = i;
						}
						else
						{
							if (headerLine.equals(GREEN_COLUMN_HEADER))
							{
								if (greenColumn != -1)
									throw new FileReadException("Multiple GREEN columns.", reader.getLineNumber());
								greenColumn = i;
							}
							else
							{
								if (headerLine.equals(BLUE_COLUMN_HEADER))
								{
									if (blueColumn != -1)
										throw new FileReadException("Multiple BLUE columns.", reader.getLineNumber());
									blueColumn = i;
								}
								else
									throw new FileReadException(FileParser.formatFileNameForErrorMessage(headerLine.toUpperCase()) + " is not a valid column header.", reader.getLineNumber());
							}
						}
					}
				}
			}

			if (colorValueColumn == -1)
				throw new FileReadException("There must be a COLOR VALUE column.", reader.getLineNumber());
			if (redColumn == -1)
				throw new FileReadException("There must be a RED column.", reader.getLineNumber());
			if (greenColumn == -1)
				throw new FileReadException("There must be a GREEN column.", reader.getLineNumber());
			if (blueColumn == -1)
				throw new FileReadException("There must be a BLUE column.", reader.getLineNumber());

			// Every data row must have as many fields as the header; reading stops when a line
			// parses to null. Line numbers are saved because values are parsed only after the
			// reader is done.
			nColumns = parsedHeaderLine.size();
			line = reader.readLine();
			parsedLine = FileParser.parseDelimitedLine(line, delimiter, reader.getLineNumber());
			while (parsedLine != null)
			{
				if (parsedLine.size() != nColumns)
					throw new FileReadException("Incorrect number of columns.", reader.getLineNumber());
				parsedLines.add(parsedLine);
				lineNumbers.add(reader.getLineNumber());
				line = reader.readLine();
				parsedLine = FileParser.parseDelimitedLine(line, delimiter, reader.getLineNumber());
			}

			reader.close();
		}
		finally
		{
			if (reader != null)
				reader.close();
		}

		colorValues = new Vector<Double>(parsedLines.size());
		colors = new Vector<Color>(parsedLines.size());

		// All rows are parsed before anything is assigned, so a bad value anywhere leaves the
		// active gradient unchanged.
		for (i = 0; i < parsedLines.size(); i++)
		{
			parsedLine = parsedLines.get(i);
			colorValues.add(FileParser.parseColorValue(parsedLine.get(colorValueColumn), false, lineNumbers.get(i)));
			colors.add(FileParser.parseColor(parsedLine.get(redColumn), parsedLine.get(greenColumn), parsedLine.get(blueColumn), lineNumbers.get(i)));
		}

		// Bubble sort on color values, keeping the colors aligned
		for (i = colorValues.size() - 1; i > 0; i--)
		{
			// Each pass moves the largest remaining value to position i, swaps the colors in step,
			// and ends the sort early when a pass makes no swap. Equal values keep their file
			// order. Example: values 1.0, 0.0, 0.5 become 0.0, 0.5, 1.0 after one pass; the next
			// pass makes no swap and stops.
			update = false;
			for (j = 0; j < i; j++)
				if (colorValues.get(j) > colorValues.get(j + 1))
				{
					tempDouble = colorValues.get(j);
					colorValues.set(j, colorValues.get(j + 1));
					colorValues.set(j + 1, tempDouble);
					tempColor = colors.get(j);
					colors.set(j, colors.get(j + 1));
					colors.set(j + 1, tempColor);
					update = true;
				}
			if (!update)
				break;
		}

		// After sorting, equal ends mean every value is the same. With no data rows, firstElement
		// throws NoSuchElementException, which importColorsFile also wraps as an IOException.
		if (colorValues.firstElement().doubleValue() == colorValues.lastElement().doubleValue())
			throw new FileReadException("There must be at least two different color values.");

		this.colorValues = colorValues;
		this.colors = colors;
	}

	/**
	 * Writes the four headers in fixed order, then one row per stop in the current sorted order,
	 * using the charset from fileSettings.
	 */
	private void writeColorsFile(OutputStream outputStream, char delimiter) throws IOException
	{
		BufferedWriter writer;
		Color color;
		int i;

		writer = new BufferedWriter(new OutputStreamWriter(outputStream, fileSettings.getCharset()));
		try
		{
			writer.write(COLOR_VALUE_COLUMN_HEADER + delimiter + RED_COLUMN_HEADER + delimiter + GREEN_COLUMN_HEADER + delimiter + BLUE_COLUMN_HEADER);
			writer.newLine();

			for (i = 0; i < colorValues.size(); i++)
			{
				color = colors.get(i);
				writer.write(FileParser.formatDouble(colorValues.get(i)) + delimiter + FileParser.formatInt(color.getRed()) + delimiter + FileParser.formatInt(color.getGreen()) + delimiter + FileParser.formatInt(color.getBlue()));
				writer.newLine();
			}
		}
		finally
		{
			// Closing the writer also closes the FileOutputStream beneath it.
			writer.close();
		}
	}
}
