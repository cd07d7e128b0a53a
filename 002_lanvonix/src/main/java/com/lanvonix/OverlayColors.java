/*
 * Maps numeric scores to overlay colors. getColorScore rescales a score linearly between minScore
 * and maxScore, and getColorNormScore looks the result up in the current ColorScheme, blending in
 * LAB space between neighbouring anchors. The scheme can be replaced directly or by importing a
 * delimited file with color value, red, green and blue columns; its rows are sorted by value
 * before a new scheme is built. Export writes the current scheme back in the same column layout.
 * The auto flags, the proportion and the normalization code are only stored and returned here.
 */
package com.lanvonix;

import com.lanvonix.util.Colors;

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
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Vector;

public class OverlayColors implements Cloneable {
	/**
	 * Codes for setScoresNormalization; the class stores the code but applies no normalization
	 * itself, and the default is 0.
	 */
	public static final int NO_SCORES_NORMALIZATION = 0;
	public static final int DIVIDE_BY_MEAN_SCORES_NORMALIZATION = 1;
	public static final int SUBSTRACT_MEAN_SCORES_NORMALIZATION = 2;
	public static final int SUBSTRACT_MEAN_AND_DIVIDE_BY_ST_DEV_SCORES_NORMALIZATION = 3;
	public static final double MIN_SCORE = 0;
	public static final double MAX_SCORE = 2;
	public static final boolean MIN_SCORE_AUTO = true;
	public static final boolean MAX_SCORE_AUTO = true;
	public static final double PROP_SCORES_BETWEEN_MIN_AND_MAX = .8;
	public static final int SCORES_NOMALIZATION = 0;
	public static final ColorScheme DEFAULT_COLOR_SCHEME = ColorScheme.VIRIDIS_COLOR_SCHEME;
	/**
	 * Gray returned by both color lookups for a NaN score.
	 */
	public static final Color COLOR_NO_SCORE = new Color(191, 191, 191);
	/**
	 * Header names are matched case-insensitively on import and written in this order on export.
	 */
	public static final String COLOR_VALUE_COLUMN_HEADER = "color value";
	public static final String RED_COLUMN_HEADER = "red";
	public static final String GREEN_COLUMN_HEADER = "green";
	public static final String BLUE_COLUMN_HEADER = "blue";
	/**
	 * Detects the charset on import and supplies the default charset on export; clones share it.
	 */
	private FileSettings fileSettings;
	private double minScore;
	private double maxScore;
	private boolean minScoreAuto;
	private boolean maxScoreAuto;
	private double propScoresBetweenMinAndMax;
	private int scoresNormalization;
	private ColorScheme colorScheme;

	public OverlayColors(FileSettings fileSettings) {
		this.fileSettings = fileSettings;
		minScore = MIN_SCORE;
		maxScore = MAX_SCORE;
		minScoreAuto = MIN_SCORE_AUTO;
		maxScoreAuto = MAX_SCORE_AUTO;
		propScoresBetweenMinAndMax = PROP_SCORES_BETWEEN_MIN_AND_MAX;
		scoresNormalization = SCORES_NOMALIZATION;
		colorScheme = DEFAULT_COLOR_SCHEME;
	}

	/**
	 * Copies field by field but clones the color scheme, so the two objects never share a
	 * ColorScheme instance; the catch cannot trigger because the class implements Cloneable.
	 */
	public OverlayColors clone() {
		OverlayColors clone;

		try {
			clone = (OverlayColors)super.clone();
			clone.colorScheme = colorScheme.clone();
		}
		catch (CloneNotSupportedException e) {
			clone = null;
		}

		return clone;
	}

	public double getMinScore() {
		return minScore;
	}

	public void setMinScore(double minScore) {
		this.minScore = minScore;
	}

	public double getMaxScore() {
		return maxScore;
	}

	public void setMaxScore(double maxScore) {
		this.maxScore = maxScore;
	}

	public boolean getMinScoreAuto() {
		return minScoreAuto;
	}

	public void setMinScoreAuto(boolean minScoreAuto) {
		this.minScoreAuto = minScoreAuto;
	}

	public boolean getMaxScoreAuto() {
		return maxScoreAuto;
	}

	public void setMaxScoreAuto(boolean maxScoreAuto) {
		this.maxScoreAuto = maxScoreAuto;
	}

	public double getPropScoresBetweenMinAndMax() {
		return propScoresBetweenMinAndMax;
	}

	public void setPropScoresBetweenMinAndMax(double propScoresBetweenMinAndMax) {
		this.propScoresBetweenMinAndMax = propScoresBetweenMinAndMax;
	}

	public int getScoresNormalization() {
		return scoresNormalization;
	}

	public void setScoresNormalization(int scoresNormalization) {
		this.scoresNormalization = scoresNormalization;
	}

	/**
	 * Maps minScore to 0 and maxScore to 1, e.g. bounds 0 and 2 turn 1.5 into 0.75; results
	 * outside [0, 1] are clamped by getColorNormScore.
	 */
	public Color getColorScore(double score) {
		double normScore;

		if (Double.isNaN(score))
			return COLOR_NO_SCORE;

		if (maxScore > minScore)
			normScore = (score - minScore) / (maxScore - minScore);
		else {
			if (score > maxScore)
				normScore = 1.0;
			else if (score < minScore)
				normScore = 0.0;
			else
				normScore = 0.5;
		}
		return getColorNormScore(normScore);
	}

	/**
	 * Needs the scheme's values sorted ascending for the binary search. Values at or beyond either
	 * end take the end color, an exact hit takes that anchor's color, and anything else is blended
	 * between the two surrounding anchors.
	 */
	public Color getColorNormScore(double normScore) {
		double[] colorValues;
		Color[] colors;
		int i;

		if (Double.isNaN(normScore))
			return COLOR_NO_SCORE;

		colorValues = colorScheme.getColorValues();
		colors = colorScheme.getColors();
		if (normScore <= colorValues[0])
			return colors[0];
		if (normScore >= colorValues[colorValues.length - 1])
			return colors[colors.length - 1];
		i = Arrays.binarySearch(colorValues, normScore);
		if (i >= 0)
			return colors[i];
		// A miss returns -(insertion point) - 1, so i becomes the first anchor above normScore;
		// the end checks keep it in 1..length-1. E.g. anchors {0, 0.5, 1} and 0.75: the search
		// returns -3, i = 2, and the blend fraction is (0.75 - 0.5) / (1 - 0.5) = 0.5.
		i = -i - 1;

		return Colors.interpolateLAB(colors[i - 1], colors[i], (normScore - colorValues[i - 1]) / (colorValues[i] - colorValues[i - 1]));
	}

	/**
	 * Any failure, including a malformed URI, becomes an IOException, and the line number is added
	 * when the parser reported one other than -1.
	 */
	public void importColorsFile(String colorsFile) throws IOException {
		try {
			URI colorsFileURI = new URI(colorsFile);
			// Charset detection reads its own stream, so the content is parsed from a second
			// stream opened on the same URI.
			readColorsFile(FileParser.getInputStream(colorsFileURI), fileSettings.detectCharset(FileParser.getInputStream(colorsFileURI)));
		}
		catch (Exception e) {
			if (e instanceof FileReadException && ((FileReadException)e).getLineNumber() != -1)
				throw new IOException("Error while reading LanvoNix overlay colors file (line " + ((FileReadException)e).getLineNumber() +  "): " + e.getMessage());
			else
				throw new IOException("Error while reading LanvoNix overlay colors file: " + e.getMessage());
		}
	}

	/**
	 * Failure to open or to write the file is rethrown with a LanvoNix-specific prefix.
	 */
	public void exportColorsFile(File colorsFile, char delimiter) throws IOException {
		try {
			writeColorsFile(new FileOutputStream(colorsFile), delimiter);
		}
		catch (IOException e) {
			throw new IOException("Error while writing LanvoNix overlay colors file: " + e.getMessage());
		}
	}

	public void setColorScheme(ColorScheme colorScheme) {
		this.colorScheme = colorScheme;
	}

	/**
	 * Locates the four columns, buffers each row with its line number, and converts and sorts the
	 * values after the reader closes. The scheme is assigned last, so a failed read leaves the old
	 * one in place.
	 */
	private void readColorsFile(InputStream inputStream, Charset charset) throws IOException {
		LineNumberReader reader;
		char delimiter;
		String headerLine;
		Vector<String> parsedHeaderLine;
		String header;
		int colorValueColumn;
		int redColumn;
		int greenColumn;
		int blueColumn;
		int i;
		Vector<Vector<String>> parsedLines;
		Vector<Integer> lineNumbers;
		int nColumns;
		Vector<String> parsedLine;
		int nLines;
		double[] colorValues;
		Color[] colors;
		double tempColorValue;
		Color tempColor;
		boolean update;
		int j;

		reader = null;
		parsedLines = new Vector<Vector<String>>();
		lineNumbers = new Vector<Integer>();

		colorValueColumn = -1;
		redColumn = -1;
		greenColumn = -1;
		blueColumn = -1;
		try {
			reader = new LineNumberReader(new CharsetInputStreamReader(inputStream, charset));

			headerLine = reader.readLine();

			// The delimiter is inferred once from the header and reused for every data row.
			delimiter = FileParser.detectHeaderLineDelimiter(headerLine);
			parsedHeaderLine = FileParser.parseDelimitedLine(headerLine, delimiter, reader.getLineNumber());
			if (parsedHeaderLine == null)
				throw new FileReadException("File is empty.");
			// Columns may come in any order, but each header must be non-empty, unique and one of
			// the four names.
			for (i = 0; i < parsedHeaderLine.size(); i++) {
				header = parsedHeaderLine.get(i).toLowerCase();
				if (header.equals(""))
					throw new FileReadException("Column header is empty.", reader.getLineNumber());
				if (header.equals(COLOR_VALUE_COLUMN_HEADER)) {
					if (colorValueColumn != -1)
						throw new FileReadException("Multiple COLOR VALUE columns.", reader.getLineNumber());
					colorValueColumn = i;
				}
				else if (header.equals(RED_COLUMN_HEADER)) {
					if (redColumn != -1)
						throw new FileReadException("Multiple RED columns.", reader.getLineNumber());
					redColumn = i;
				}
				else if (header.equals(GREEN_COLUMN_HEADER)) {
					if (greenColumn != -1)
						throw new FileReadException("Multiple GREEN columns.", reader.getLineNumber());
					greenColumn = i;
				}
				else if (header.equals(BLUE_COLUMN_HEADER)) {
					if (blueColumn != -1)
						throw new FileReadException("Multiple BLUE columns.", reader.getLineNumber());
					blueColumn = i;
				}
				else
					throw new FileReadException(FileParser.formatFileNameForErrorMessage(header.toUpperCase()) + " is not a valid column header.", reader.getLineNumber());
			}
			if (colorValueColumn == -1)
				throw new FileReadException("There must be a COLOR VALUE column.", reader.getLineNumber());
			if (redColumn == -1)
				throw new FileReadException("There must be a RED column.", reader.getLineNumber());
			if (greenColumn == -1)
				throw new FileReadException("There must be a GREEN column.", reader.getLineNumber());
			if (blueColumn == -1)
				throw new FileReadException("There must be a BLUE column.", reader.getLineNumber());

			nColumns = parsedHeaderLine.size();
			parsedLine = FileParser.parseDelimitedLine(reader.readLine(), delimiter, reader.getLineNumber());
			// Rows are read until the parser returns null, and each must have as many fields as
			// the header.
			while (parsedLine != null) {
				if (parsedLine.size() != nColumns) {
					throw new FileReadException("Incorrect number of columns.", reader.getLineNumber());
				}
				parsedLines.add(parsedLine);
				// Line numbers are stored because values are parsed after the reader closes, when
				// its counter no longer matches the row.
				lineNumbers.add(reader.getLineNumber());
				parsedLine = FileParser.parseDelimitedLine(reader.readLine(), delimiter, reader.getLineNumber());
			}

			reader.close();
		}
		finally {
			if (reader != null)
				reader.close();
		}

		nLines = parsedLines.size();
		if (nLines < 2)
			throw new FileReadException("There must be at least two different color values.");

		colorValues = new double[nLines];
		colors = new Color[nLines];
		for (i = 0; i < nLines; i++) {
			parsedLine = parsedLines.get(i);
			colorValues[i] = FileParser.parseColorValue(parsedLine.get(colorValueColumn), false, lineNumbers.get(i));
			colors[i] = FileParser.parseColor(parsedLine.get(redColumn), parsedLine.get(greenColumn), parsedLine.get(blueColumn), lineNumbers.get(i));
		}

		// Bubble sort that moves each color with its value. Each pass shrinks the unsorted tail,
		// and the loop stops after a pass with no swap. Equal values keep their file order. E.g.
		// {1, 0, 0.5} is sorted by one swapping pass and confirmed by a second.
		i = colorValues.length - 1;
		do {
			update = false;
			for (j = 0; j < i; j++) {
				if (colorValues[j] > colorValues[j + 1]) {
					tempColorValue = colorValues[j];
					colorValues[j] = colorValues[j + 1];
					colorValues[j + 1] = tempColorValue;
					tempColor = colors[j];
					colors[j] = colors[j + 1];
					colors[j + 1] = tempColor;
					update = true;
				}
			}
			i--;
		}
		while (update);
		// Once sorted, equal ends mean every value is equal; repeated values between distinct ends
		// are accepted.
		if (colorValues[0] == colorValues[colorValues.length - 1])
			throw new FileReadException("There must be at least two different color values.");

		colorScheme = new ColorScheme(colorValues, colors);
	}

	/**
	 * Closing the writer in finally also closes the caller's stream, even when a write fails.
	 */
	private void writeColorsFile(OutputStream outputStream, char delimiter) throws IOException {
		BufferedWriter writer;
		double[] colorValues;
		Color[] colors;
		Color color;
		int i;

		writer = new BufferedWriter(new OutputStreamWriter(outputStream, fileSettings.getDefaultCharset()));

		try {
			// Only UTF-8 output starts with a byte-order mark.
			if (fileSettings.getDefaultCharset().equals(Charset.forName("UTF-8")))
				writer.write('\uFEFF');
			writer.write(COLOR_VALUE_COLUMN_HEADER + delimiter + RED_COLUMN_HEADER + delimiter + GREEN_COLUMN_HEADER + delimiter + BLUE_COLUMN_HEADER);
			writer.newLine();

			colorValues = colorScheme.getColorValues();
			colors = colorScheme.getColors();
			for (i = 0; i < colorValues.length; i++) {
				color = colors[i];
				writer.write(FileParser.formatDouble(colorValues[i]) + delimiter + FileParser.formatInt(color.getRed()) + delimiter + FileParser.formatInt(color.getGreen()) + delimiter + FileParser.formatInt(color.getBlue()));
				writer.newLine();
			}
		}
		finally {
			writer.close();
		}
	}
}
