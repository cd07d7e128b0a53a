/*
 * Keeps one color per cluster and lets a caller change colors one at a time, reset them to the
 * defaults, or read and write them as a delimited text file with cluster, red, green and blue
 * columns. The defaults come from a fixed palette, and clusters past the palette get pseudo-random
 * colors that are the same every time. The constructor builds the defaults first and then copies
 * them into the working list, so both lists always have maxNClusters entries. Clusters are
 * addressed by zero-based index in memory, while the file written here holds one-based numbers.
 * Import reads and checks every row before it writes any color, and every failure comes out as an
 * IOException.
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
import java.util.Random;
import java.util.Vector;

public class ClusterColors implements Cloneable {

    /**
     * Palette for the first 18 clusters, taken in order; clusters beyond it get colors from the
     * seeded generator in initDefaultColors.
     */
    public static final Color[] DEFAULT_COLORS =
        { new Color(255, 30, 30),     // red
          new Color(0, 225, 0),       // green
          new Color(0, 60, 255),      // blue
          new Color(225, 225, 0),     // yellow
          new Color(225, 0, 225),     // magenta
          new Color(0, 225, 225),     // cyan
          new Color(0, 165, 225),     // blue dodger
          new Color(225, 165, 0),     // orange
          new Color(128, 128, 0),     // olive green
          new Color(255, 105, 180),   // hot pink
          new Color(160, 82, 45),     // brown
          new Color(  0, 128, 128),   // turquoise
          new Color(225,   0, 165),   // purple red
          new Color(165,   0, 225),   // purple blue
          new Color(160,  32, 240),   // purple
          new Color(192, 192, 192),   // silver
          new Color(  0, 128,   0),   // darker green
          new Color(135, 206, 235) }; // sky blue

    /**
     * Column headers that writeColorsFile writes and readColorsFile expects; reading compares them
     * after lowercasing, so "Cluster" or "RED" in a file are also accepted.
     */
    public static final String CLUSTER_COLUMN_HEADER = "cluster";
    public static final String RED_COLUMN_HEADER = "red";
    public static final String GREEN_COLUMN_HEADER = "green";
    public static final String BLUE_COLUMN_HEADER = "blue";

    /**
     * Supplies the charset for reading and writing the colors file; clone shares it with the copy
     * rather than copying it.
     */
    private FileSettings fileSettings;
    // The maximum number of clusters. This is used to check whether the cluster
    // numbers in the colors file do not exceed this maximum.
    private int maxNClusters;
    // The colors assigned to the clusters by default (indexed by cluster - 1).
    private Vector<Color> defaultColors;
    // The colors assigned to the clusters (indexed by cluster - 1). These
    // colors may differ from the default colors.
    private Vector<Color> colors;

    /**
     * Order matters: restoreDefaultColors copies defaultColors, so the defaults must be built
     * first.
     */
    public ClusterColors(FileSettings fileSettings, int maxNClusters) {
        this.fileSettings = fileSettings;
        this.maxNClusters = maxNClusters;
        initDefaultColors(maxNClusters);
        restoreDefaultColors();
    }

    @SuppressWarnings("unchecked")
    @Override
    public ClusterColors clone() {
        // Object.clone copies fields shallowly, so both vectors are cloned again; a setColor or
        // import on the copy then leaves this object's lists alone, while the Color objects, which
        // are immutable, are shared.
        ClusterColors clone;
        try {
            clone = (ClusterColors)super.clone();
            clone.defaultColors = (Vector<Color>)defaultColors.clone();
            clone.colors = (Vector<Color>)colors.clone();
        } catch (CloneNotSupportedException e) {
            clone = null; // this should never occur
        }
        return clone;
    }

    /**
     * The index is zero-based, so cluster 0 is the first cluster; an index outside 0 to size()-1
     * makes the Vector throw ArrayIndexOutOfBoundsException.
     */
    public Color getColor(int cluster) {
        return colors.get(cluster);
    }

    public void setColor(int cluster, Color color) {
        colors.set(cluster, color);
    }

    public int size() {
        return colors.size();
    }

    /**
     * The string is parsed as a URI before opening. A malformed URI, an I/O failure and a format
     * error all end up as an IOException, and the message names the file line when the
     * FileReadException carries a line number other than -1.
     */
    public void importColorsFile(String uri) throws IOException {
        try {
            readColorsFile(FileParser.getInputStream(new URI(uri)));
        } catch (Exception e) {
            if (e instanceof FileReadException && ((FileReadException)e).getLineNumber() != -1)
                throw new IOException("Error while reading LanvoNix cluster colors file (line "
                    + ((FileReadException)e).getLineNumber() + "): " + e.getMessage());
            else throw new IOException("Error while reading LanvoNix cluster colors file: " +
                e.getMessage());
        }
    }

    /**
     * clusterNumbers are zero-based indices into the current colors and are written one-based. The
     * finally block closes the stream even when writing fails, and any IOException is rethrown
     * with a message naming the colors file.
     */
    public void exportColorsFile(File colorsfile, Vector<Integer> clusterNumbers, char delimiter) throws IOException {
        try {
            FileOutputStream outputStream = new FileOutputStream(colorsfile);
            try {
                writeColorsFile(outputStream, clusterNumbers, delimiter);
            } finally {
                outputStream.close();
            }
        } catch (IOException e) {
            throw new IOException("Error while writing LanvoNix cluster colors file: " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    public void restoreDefaultColors() {
        // A copy is taken so that later setColor calls don't change the defaults that the next
        // restore brings back.
        colors = (Vector<Color>)defaultColors.clone();
    }

    /**
     * Reads all rows into parsedLines and closes the reader, then converts the text in a second
     * pass. colors is only touched in the last loop, so a bad header, row length, cluster number
     * or color value leaves the current colors as they were.
     */
    private void readColorsFile(InputStream inputStream) throws IOException {
        LineNumberReader lineNumberReader = null;
        Vector<Vector<String>> parsedLines = new Vector<Vector<String>>();
        Vector<Integer> headerLineNumbers = new Vector<Integer>();
        int clusterColumn = -1;
        int redColumn = -1;
        int greenColumn = -1;
        int blueColumn = -1;
        try {
            lineNumberReader = new LineNumberReader(new CharsetInputStreamReader(
                    inputStream, fileSettings));
            // read the header line
            String line = lineNumberReader.readLine();
            // The delimiter is detected once from the header line and then used for every data
            // line.
            char delimiter = FileParser.detectHeaderLineDelimiter(line);
            Vector<String> parsedLine = FileParser.parseDelimitedLine(line, delimiter, lineNumberReader.getLineNumber());
            if (parsedLine == null)
                throw new FileReadException("File is empty.");
            for (int i = 0; i < parsedLine.size(); i++) {
                // Lowercased so that header matching ignores case; the error for an unknown header
                // shows it uppercased.
                String columnHeader = parsedLine.get(i).toLowerCase();
                if (columnHeader.equals("")) {
                    throw new FileReadException("Column header is empty.", lineNumberReader.getLineNumber());
                } else if (columnHeader.equals(CLUSTER_COLUMN_HEADER)) {
                    if (clusterColumn == -1) {
                        clusterColumn = i;
                    } else {
                        throw new FileReadException("Multiple CLUSTER columns.", lineNumberReader.getLineNumber());
                    }
                } else if (columnHeader.equals(RED_COLUMN_HEADER)) {
                    if (redColumn == -1) {
                        redColumn = i;
                    } else {
                        throw new FileReadException("Multiple RED columns.", lineNumberReader.getLineNumber());
                    }
                } else if (columnHeader.equals(GREEN_COLUMN_HEADER)) {
                    if (greenColumn == -1) {
                        greenColumn = i;
                    } else {
                        throw new FileReadException("Multiple GREEN columns.", lineNumberReader.getLineNumber());
                    }
                } else if (columnHeader.equals(BLUE_COLUMN_HEADER)) {
                    if (blueColumn == -1) {
                        blueColumn = i;
                    } else {
                        throw new FileReadException("Multiple BLUE columns.", lineNumberReader.getLineNumber());
                    }
                } else {
                    throw new FileReadException(FileParser.formatFileNameForErrorMessage(columnHeader.toUpperCase())
                            + " is not a valid column header.", lineNumberReader.getLineNumber());
                }
            }
            if (clusterColumn == -1)
                throw new FileReadException("There must be a CLUSTER column.",
                    lineNumberReader.getLineNumber());
            if (redColumn == -1)
                throw new FileReadException("There must be a RED column.",
                    lineNumberReader.getLineNumber());
            if (greenColumn == -1)
                throw new FileReadException("There must be a GREEN column.",
                    lineNumberReader.getLineNumber());
            if (blueColumn == -1)
                throw new FileReadException("There must be a BLUE column.",
                    lineNumberReader.getLineNumber());
            // Every data line must have exactly as many fields as the header has, e.g. four fields
            // for "cluster;red;green;blue".
            int nColumns = parsedLine.size();
            // read the lines
            line = lineNumberReader.readLine();
            parsedLine = FileParser.parseDelimitedLine(line, delimiter, lineNumberReader.getLineNumber());
            // Reading stops at the first line for which the parser yields null. Each kept row
            // stores its line number so that later parse errors can point at it.
            while (parsedLine != null) {
                if (parsedLine.size() != nColumns)
                    throw new FileReadException("Incorrect number of columns.", lineNumberReader.getLineNumber());
                parsedLines.add(parsedLine);
                headerLineNumbers.add(lineNumberReader.getLineNumber());
                line = lineNumberReader.readLine();
                parsedLine = FileParser.parseDelimitedLine(line, delimiter, lineNumberReader.getLineNumber());
            }
            lineNumberReader.close();
        } finally {
            if (lineNumberReader != null)
                lineNumberReader.close();
        }
        // parse the lines
        int nLines = parsedLines.size();
        Vector<Integer> parsedClusterNumbers = new Vector<Integer>(nLines);
        Vector<Color> parsedColors = new Vector<Color>(nLines);
        for (int i = 0; i < nLines; i++) {
            Vector<String> parsedLine = parsedLines.get(i);
            // parseCluster is given the bounds 1 and maxNClusters, and its result is used
            // unchanged as the index into colors in the final loop.
            parsedClusterNumbers.add(FileParser.parseCluster(parsedLine.get(clusterColumn), false, 1, maxNClusters,
                    headerLineNumbers.get(i)));
            parsedColors.add(FileParser.parseColor(parsedLine.get(redColumn), parsedLine.get(greenColumn),
                    parsedLine.get(blueColumn), headerLineNumbers.get(i)));
        }
        // Rows are applied in file order, so when a cluster appears twice the later row's color
        // wins; clusters not listed in the file keep their current color.
        for (int i = 0; i < nLines; i++)
            colors.set(parsedClusterNumbers.get(i), parsedColors.get(i));
    }

    /**
     * Example: with ',' as the delimiter and index 0 still at its default, the output is
     * "cluster,red,green,blue" followed by "1,255,30,30". Closing the BufferedWriter flushes it
     * and closes the underlying stream.
     */
    private void writeColorsFile(OutputStream outputStream, Vector<Integer> clustersNumbers, char delimiter) throws IOException {
        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream,
                fileSettings.getCharset()));
        // write the header line
        bufferedWriter.write(CLUSTER_COLUMN_HEADER + delimiter +
            RED_COLUMN_HEADER + delimiter +
            GREEN_COLUMN_HEADER + delimiter +
            BLUE_COLUMN_HEADER);
        bufferedWriter.newLine();
        // write the lines
        for (int i = 0; i < clustersNumbers.size(); i++) {
            int cluster = clustersNumbers.get(i);
            Color color = colors.get(cluster);
            bufferedWriter.write(FileParser.formatInt(cluster + 1) + delimiter +
                FileParser.formatInt(color.getRed()) + delimiter +
                FileParser.formatInt(color.getGreen()) + delimiter +
                FileParser.formatInt(color.getBlue()));
            bufferedWriter.newLine();
        }
        bufferedWriter.close();
    }

    private void initDefaultColors(int nClusters) {
        defaultColors = new Vector<Color>(nClusters);
        Random random = new Random();
        for (int i = 0; i < nClusters; i++) {
            Color clusterColor;
            // With nClusters 20, indices 0 to 17 take the palette. Indices 18 and 19 each take
            // three nextInt(256) draws from a Random reseeded with that index, so every instance
            // gives them the same colors.
            if (i < DEFAULT_COLORS.length) {
                clusterColor = DEFAULT_COLORS[i];
            } else {
                // seeding with the cluster index gives each extra cluster a fixed color
                random.setSeed(i);
                clusterColor = new Color(random.nextInt(256), random.nextInt(256),
                        random.nextInt(256));
            }
            defaultColors.add(clusterColor);
        }
    }
}
