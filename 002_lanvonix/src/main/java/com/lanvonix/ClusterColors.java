/*
 * Holds one color per cluster index, starting from a fixed palette and a gray fallback, and reads
 * and writes them as delimited text files with CLUSTER, RED, GREEN and BLUE columns. The
 * constructor fills an immutable default list sized to the cluster limit and copies it into the
 * editable list that getColor, setColor, import and export use. Import validates the whole file
 * before changing any color, so a failed import leaves the colors as they were. Export writes
 * 1-based cluster numbers, one row per requested index.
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
import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Cluster colors. Default colors are not read from file.
 */
public class ClusterColors implements Cloneable {

    /**
     * Palette for the first 18 cluster indices; indices at or past its length get
     * DEFAULT_CLUSTER_COLOR.
     */
    public static final Color[] DEFAULT_CLUSTER_COLORS = new Color[]{
            new Color(214, 39, 40), new Color(44, 160, 44), new Color(31, 119, 180),
            new Color(188, 189, 34), new Color(148, 103, 189), new Color(23, 190, 207),
            new Color(255, 127, 14), new Color(140, 86, 75), new Color(227, 119, 194),
            new Color(255, 152, 150), new Color(152, 223, 138), new Color(174, 199, 232),
            new Color(219, 219, 141), new Color(197, 176, 213), new Color(158, 218, 229),
            new Color(255, 187, 120), new Color(196, 156, 148), new Color(247, 182, 210)};

    public static final Color DEFAULT_CLUSTER_COLOR = new Color(191, 191, 191);

    /**
     * Header names are matched in lower case on import, so "Cluster" or "RED" are also accepted.
     */
    public static final String CLUSTER_COLUMN_HEADER = "cluster";
    public static final String RED_COLUMN_HEADER = "red";
    public static final String GREEN_COLUMN_HEADER = "green";
    public static final String BLUE_COLUMN_HEADER = "blue";

    private FileSettings fileSettings;

    /**
     * Size of both color lists and the upper bound passed when parsing cluster numbers on import.
     */
    private int maxNClusters;

    private Vector<Color> defaultColors;
    private Vector<Color> colors;

    /**
     * initDefaultColors must run first, because restoreDefaultColors copies defaultColors to build
     * colors.
     */
    public ClusterColors(FileSettings fileSettings, int maxNClusters) {
        this.fileSettings = fileSettings;
        this.maxNClusters = maxNClusters;
        initDefaultColors(maxNClusters);
        restoreDefaultColors();
    }

    /**
     * Both vectors are copied so that setColor on the clone does not change this object; the Color
     * entries are shared, which is harmless since java.awt.Color is immutable.
     */
    public ClusterColors clone() {
        try {
            ClusterColors clone = (ClusterColors)(super.clone());
            clone.defaultColors = (Vector<Color>)(defaultColors.clone());
            clone.colors = (Vector<Color>)(colors.clone());
            return clone;
        } catch (java.lang.CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Indices are 0-based and valid from 0 to maxNClusters - 1; Vector throws for anything outside
     * that range.
     */
    public Color getColor(int i) {
        return colors.get(i);
    }

    public void setColor(int i, Color color) {
        colors.set(i, color);
    }

    public int size() {
        return colors.size();
    }

    public void importColorsFile(String colorsFile)
        throws IOException {
        try {
            // The stream is opened twice because charset detection reads from its own stream,
            // leaving a fresh one for parsing.
            URI colorsFileURI = new URI(colorsFile);
            readColorsFile(FileParser.getInputStream(colorsFileURI),
                fileSettings.detectCharset(FileParser.getInputStream(colorsFileURI)));
        } catch (Exception e) {
            if ((e instanceof FileReadException) && (((FileReadException)e).getLineNumber() != -1))
                throw new IOException("Error while reading LanvoNix cluster colors file (line " +
                    ((FileReadException)e).getLineNumber() + "): " + e.getMessage());
            else
                throw new IOException("Error while reading LanvoNix cluster colors file: " + e.getMessage());
        }
    }

    public void exportColorsFile(File colorsfile, Vector<Integer> clusterNumbers, char delimiter)
        throws IOException {
        try {
            // The stream opened here is closed by writeColorsFile through its writer.
            writeColorsFile(new FileOutputStream(colorsfile), clusterNumbers, delimiter);
        } catch (IOException e) {
            throw new IOException("Error while writing LanvoNix cluster colors file: " + e.getMessage());
        }
    }

    public void restoreDefaultColors() {
        // Assigns a copy, so later setColor calls never alter defaultColors.
        colors = (Vector<Color>)(defaultColors.clone());
    }

    private void readColorsFile(InputStream inputStream, Charset inputCharset)
        throws IOException {

        LineNumberReader lineReader = null;
        Vector<Vector<String>> lines = new Vector<Vector<String>>();
        Vector<Integer> lineNumbers = new Vector<Integer>();
        int clusterColumn = -1;
        int redColumn = -1;
        int greenColumn = -1;
        int blueColumn = -1;
        try {
            lineReader = new LineNumberReader(new CharsetInputStreamReader(inputStream, inputCharset));
            String line = lineReader.readLine();
            // The delimiter is detected once from the header line and reused for every data line.
            char delimiter = FileParser.detectHeaderLineDelimiter(line);
            Vector<String> headerLine = FileParser.parseDelimitedLine(line, delimiter, lineReader.getLineNumber());
            if (headerLine == null)
                throw new FileReadException("File is empty.");
            for (int i = 0; i < headerLine.size(); i++) {
                String columnName = headerLine.get(i).toLowerCase();
                // Each header must be exactly one of the four names, each appearing once, in any
                // order; any other name fails the import.
                if (columnName.equals(""))
                    throw new FileReadException("Column header is empty.", lineReader.getLineNumber());
                if (columnName.equals(CLUSTER_COLUMN_HEADER)) {
                    if (clusterColumn != -1)
                        throw new FileReadException("Multiple CLUSTER columns.", lineReader.getLineNumber());
                    clusterColumn = i;
                } else if (columnName.equals(RED_COLUMN_HEADER)) {
                    if (redColumn != -1)
                        throw new FileReadException("Multiple RED columns.", lineReader.getLineNumber());
                    redColumn = i;
                } else if (columnName.equals(GREEN_COLUMN_HEADER)) {
                    if (greenColumn != -1)
                        throw new FileReadException("Multiple GREEN columns.", lineReader.getLineNumber());
                    greenColumn = i;
                } else if (columnName.equals(BLUE_COLUMN_HEADER)) {
                    if (blueColumn != -1)
                        throw new FileReadException("Multiple BLUE columns.", lineReader.getLineNumber());
                    blueColumn = i;
                } else {
                    throw new FileReadException(FileParser.formatFileNameForErrorMessage(columnName.toUpperCase()) +
                        " is not a valid column header.", lineReader.getLineNumber());
                }
            }
            if (clusterColumn == -1)
                throw new FileReadException("There must be a CLUSTER column.", lineReader.getLineNumber());
            if (redColumn == -1)
                throw new FileReadException("There must be a RED column.", lineReader.getLineNumber());
            if (greenColumn == -1)
                throw new FileReadException("There must be a GREEN column.", lineReader.getLineNumber());
            if (blueColumn == -1)
                throw new FileReadException("There must be a BLUE column.", lineReader.getLineNumber());
            int nColumns = headerLine.size();
            line = lineReader.readLine();
            Vector<String> namesLine = FileParser.parseDelimitedLine(line, delimiter, lineReader.getLineNumber());
            // Reading stops when parseDelimitedLine returns null; every data row must have as many
            // fields as the header.
            while (namesLine != null) {
                if (namesLine.size() != nColumns)
                    throw new FileReadException("Incorrect number of columns.", lineReader.getLineNumber());
                lines.add(namesLine);
                lineNumbers.add(lineReader.getLineNumber());
                line = lineReader.readLine();
                namesLine = FileParser.parseDelimitedLine(line, delimiter, lineReader.getLineNumber());
            }
            lineReader.close();
        } finally {
            if (lineReader != null)
                lineReader.close();
        }
        // Rows are parsed into separate lists first, so a bad cluster number or color value on any
        // row throws before colors is touched.
        int nLines = lines.size();
        Vector<Integer> clusters = new Vector<Integer>(nLines);
        Vector<Color> clusterColors = new Vector<Color>(nLines);
        for (int i = 0; i < nLines; i++) {
            Vector<String> line = lines.get(i);
            // The cluster value is parsed with bounds 1 and maxNClusters, and its result is used
            // directly as the index into colors.
            clusters.add(FileParser.parseCluster(line.get(clusterColumn), false, 1,
                maxNClusters, lineNumbers.get(i)));
            clusterColors.add(FileParser.parseColor(line.get(redColumn), line.get(greenColumn),
                line.get(blueColumn), lineNumbers.get(i)));
        }
        for (int i = 0; i < nLines; i++) {
            // Rows naming the same cluster overwrite each other, so the last such row wins;
            // clusters not listed keep their current color.
            colors.set(clusters.get(i), clusterColors.get(i));
        }
    }

    private void writeColorsFile(OutputStream outputStream, Vector<Integer> clustersNumbers,
        char delimiter) throws IOException {

        // Output uses the default charset from the file settings rather than the charset detected
        // on import.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream,
            fileSettings.getDefaultCharset()));
        try {
            // add BOM for UTF-8 file
            if (fileSettings.getDefaultCharset().equals(Charset.forName("UTF-8")))
                writer.write('\ufeff');
            writer.write(CLUSTER_COLUMN_HEADER + delimiter + RED_COLUMN_HEADER + delimiter +
                GREEN_COLUMN_HEADER + delimiter + BLUE_COLUMN_HEADER);
            writer.newLine();
            for (int i = 0; i < clustersNumbers.size(); i++) {
                // clustersNumbers holds 0-based indices into colors, and the file shows them
                // 1-based: index 0 with its default color is written as "1,214,39,40" when the
                // delimiter is a comma.
                int number = clustersNumbers.get(i);
                Color color = colors.get(number);
                writer.write(FileParser.formatInt(number + 1) + delimiter +
                    FileParser.formatInt(color.getRed()) + delimiter +
                    FileParser.formatInt(color.getGreen()) + delimiter +
                    FileParser.formatInt(color.getBlue()));
                writer.newLine();
            }
        } finally {
            // Closing the writer also flushes buffered rows and closes the underlying stream, even
            // when a write fails.
            writer.close();
        }
    }

    private void 	initDefaultColors(int NClusters) {
        defaultColors = new Vector<Color>(NClusters);
        // With NClusters = 20, indices 0 to 17 take the 18 palette colors and indices 18 and 19
        // get the gray fallback.
        for (int i = 0; i < NClusters; i++) {
            Color color = null;
            if (i < DEFAULT_CLUSTER_COLORS.length)
                color = DEFAULT_CLUSTER_COLORS[i];
            else
                color = DEFAULT_CLUSTER_COLOR;
            defaultColors.add(color);
        }
    }
}
