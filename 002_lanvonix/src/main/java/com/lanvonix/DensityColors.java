/*
 * Maps a density value to a color through a color scheme of ascending color values, each paired
 * with a color, and reads and writes that scheme as a delimited text file. getColor clamps at both
 * ends and blends the two neighboring colors in LAB space in between. readColorsFile checks the
 * header and rows, parses value and RGB columns, sorts the rows by value and replaces the scheme,
 * so getColor can rely on ascending values. writeColorsFile writes the scheme back with the same
 * four headers, so its output can be read back through importColorsFile. Both directions report
 * problems as IOException with a message naming the colors file.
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

/**
 * Stores a collection of colors used for density visualization maps.
 */
public class DensityColors implements Cloneable
{
	/** The default color scheme. */
    public static final ColorScheme DEFAULT_COLOR_SCHEME = ColorScheme.VIRIDIS_COLOR_SCHEME;
    /** The texts used as column headers when importing/exporting density visualization colors files. */
    public static final String COLOR_VALUE_COLUMN_HEADER = "color value";
    /**
     * Headers are compared in lower case on import, so "RED" or "Red" also match.
     */
    public static final String RED_COLUMN_HEADER = "red";
    public static final String GREEN_COLUMN_HEADER = "green";
    public static final String BLUE_COLUMN_HEADER = "blue";

    /**
     * Supplies the charsets, one detected on import and the default one on export.
     */
    private FileSettings fileSettings;
    /**
     * Replaced by setColorScheme and by a successful import; a failed import leaves it unchanged
     * because it is assigned only at the end of readColorsFile.
     */
    private ColorScheme colorScheme;

    /**
     * Creates a new instance of <code>DensityColors</code> with the default colors.
     *
     * @param fileSettings the file settings
     */
    public DensityColors(FileSettings fileSettings)
    {
        this.fileSettings = fileSettings;
        colorScheme = DEFAULT_COLOR_SCHEME;
    }
    /**
     * Returns a copy of this <code>DensityColors</code> object.
     *
     * @return the copy
     */
    public DensityColors clone()
    {
        DensityColors clone;

        try
        {
            clone = (DensityColors)super.clone();
            // The scheme field is replaced by colorScheme.clone(), while fileSettings stays shared
            // by both objects.
            clone.colorScheme = colorScheme.clone();
            return clone;
        }
        catch(CloneNotSupportedException e) {return null;}
    }
    /**
     * Returns the density color of the visualization for the given density.
     *
     * @param density the density
     * @return the color
     */
    public Color getColor(double density)
    {
        double[] colorValues = colorScheme.getColorValues();
        Color[] colors = colorScheme.getColors();
        // Densities at or below the first value take the first color, and those at or above the
        // last value take the last color, so the blend below always has a neighbor on each side.
        if(density<=colorValues[0]) return colors[0];
        if(density>=colorValues[colorValues.length-1]) return colors[colors.length-1];
        int i = Arrays.binarySearch(colorValues, density);
        // A miss returns minus the insertion point minus one, and this line turns it back into the
        // insertion point. An exact hit returns colors[i] directly.
        if(i>=0) return colors[i];
        i = -i-1;
        // The fraction is how far the density lies between the two values; with values 0 and 0.5
        // and density 0.25 the fraction is 0.5, halfway between colors[0] and colors[1] in LAB
        // space.
        return Colors.interpolateLAB(colors[i-1], colors[i], (density-colorValues[i-1])/(colorValues[i]-colorValues[i-1]));
    }

    public void importColorsFile(String colorsFile) throws IOException
    {
        URI colorsFileURI;

        try
        {
            colorsFileURI = new URI(colorsFile);
            // The input stream is opened twice from the same URI, once for charset detection and
            // once for reading.
            readColorsFile(FileParser.getInputStream(colorsFileURI), fileSettings.detectCharset(FileParser.getInputStream(colorsFileURI)));
        }
        catch(Exception e)
        {
            // Errors carrying a line number (not -1) include it in the message; any other
            // exception, including a malformed URI, is wrapped without one.
            if(e instanceof FileReadException && ((FileReadException)e).getLineNumber()!=-1)
                throw new IOException("Error while reading LanvoNix density colors file (line "+((FileReadException)e).getLineNumber()+"): "+e.getMessage());
            else
                throw new IOException("Error while reading LanvoNix density colors file: "+e.getMessage());
        }
    }
    /**
     * Exports a LanvoNix density visualization colors file.
     *
     * @param colorsFile the colors file
     * @param delimiter the delimiter to use in the colors file
     * @throws IOException thrown if an I/O error occurs while exporting the colors file
     */
    public void exportColorsFile(File colorsFile, char delimiter) throws IOException
    {
        try
        {
            // The stream opened here is closed by writeColorsFile in its finally block.
            writeColorsFile(new FileOutputStream(colorsFile), delimiter);
        }
        catch(IOException e)
        {
            throw new IOException("Error while writing LanvoNix density colors file: "+e.getMessage());
        }
    }
    /**
     * Sets a new color scheme.
     *
     * @param colorScheme the new color scheme
     */
    public void setColorScheme(ColorScheme colorScheme)
    {
        // Stores the given scheme as is; getColor expects its values in ascending order.
        this.colorScheme = colorScheme;
    }
    private void readColorsFile(InputStream inputStream, Charset charset) throws IOException
    {
        LineNumberReader reader;
        char delimiter;
        Vector<String> parsedHeaderLine;
        String header;
        Vector<String> parsedLine;
        Vector<Vector<String>> parsedLines;
        Vector<Integer> lineNumbers;
        int i;
        int colorValueColumn;
        int redColumn;
        int greenColumn;
        int blueColumn;
        int nColumns;
        int nLines;
        double[] colorValues;
        Color[] colors;
        boolean update;
        double tempColorValue;
        Color tempColor;

        reader = null;
        parsedLines = new Vector<Vector<String>>();
        lineNumbers = new Vector<Integer>();
        colorValueColumn = -1;
        redColumn = -1;
        greenColumn = -1;
        blueColumn = -1;
        try
        {
            reader = new LineNumberReader(new CharsetInputStreamReader(inputStream, charset));
            header = reader.readLine();
            // The delimiter is detected from the header line alone and then used for every data
            // row.
            delimiter = FileParser.detectHeaderLineDelimiter(header);
            parsedHeaderLine = FileParser.parseDelimitedLine(header, delimiter, reader.getLineNumber());
            // A null header parse means there was no first line, which is reported as an empty
            // file.
            if(parsedHeaderLine==null) throw new FileReadException("File is empty.");
            for(i=0; i<parsedHeaderLine.size(); i++)
            {
                header = parsedHeaderLine.get(i).toLowerCase();
                if(header.equals(""))
                    throw new FileReadException("Column header is empty.", reader.getLineNumber());
                else
                if(header.equals(COLOR_VALUE_COLUMN_HEADER))
                {
                    // Each of the four columns may appear once, in any order; any other header,
                    // empty or unknown, is rejected.
                    if(colorValueColumn!=-1) throw new FileReadException("Multiple COLOR VALUE columns.", reader.getLineNumber());
                    colorValueColumn = i;
                }
                else
                if(header.equals(RED_COLUMN_HEADER))
                {
                    if(redColumn!=-1) throw new FileReadException("Multiple RED columns.", reader.getLineNumber());
                    redColumn = i;
                }
                else
                if(header.equals(GREEN_COLUMN_HEADER))
                {
                    if(greenColumn!=-1) throw new FileReadException("Multiple GREEN columns.", reader.getLineNumber());
                    greenColumn = i;
                }
                else
                if(header.equals(BLUE_COLUMN_HEADER))
                {
                    if(blueColumn!=-1) throw new FileReadException("Multiple BLUE columns.", reader.getLineNumber());
                    blueColumn = i;
                }
                else throw new FileReadException(FileParser.formatFileNameForErrorMessage(header.toUpperCase())+" is not a valid column header.", reader.getLineNumber());
            }
            if(colorValueColumn==-1) throw new FileReadException("There must be a COLOR VALUE column.", reader.getLineNumber());
            if(redColumn==-1) throw new FileReadException("There must be a RED column.", reader.getLineNumber());
            if(greenColumn==-1) throw new FileReadException("There must be a GREEN column.", reader.getLineNumber());
            if(blueColumn==-1) throw new FileReadException("There must be a BLUE column.", reader.getLineNumber());
            nColumns = parsedHeaderLine.size();
            // Rows are read until the parser returns null, and each must have exactly as many
            // fields as the header.
            parsedLine = FileParser.parseDelimitedLine(reader.readLine(), delimiter, reader.getLineNumber());
            while(parsedLine!=null)
            {
                if(parsedLine.size()!=nColumns) throw new FileReadException("Incorrect number of columns.", reader.getLineNumber());
                parsedLines.add(parsedLine);
                // The file line of each row is kept so value and color parse errors below can
                // point at it.
                lineNumbers.add(reader.getLineNumber());
                parsedLine = FileParser.parseDelimitedLine(reader.readLine(), delimiter, reader.getLineNumber());
            }
            reader.close();
        }
        finally
        {
            if(reader!=null) reader.close();
        }
        nLines = parsedLines.size();
        // Fewer than two data rows is rejected before parsing; rows with equal values are caught
        // after sorting.
        if(nLines<2) throw new FileReadException("There must be at least two different color values.");
        colorValues = new double[nLines];
        colors = new Color[nLines];
        for(i=0; i<nLines; i++)
        {
            parsedLine = parsedLines.get(i);
            colorValues[i] = FileParser.parseColorValue(parsedLine.get(colorValueColumn), false, lineNumbers.get(i));
            colors[i] = FileParser.parseColor(parsedLine.get(redColumn), parsedLine.get(greenColumn), parsedLine.get(blueColumn), lineNumbers.get(i));
        }
        // Bubble sort by color value that swaps colors together with their values; each pass moves
        // the largest value to the end and shortens the range, and it stops after a pass with no
        // swaps. Values 1, 0, 0.5 become 0, 0.5, 1 after one pass, and the second pass confirms
        // it.
        i = colorValues.length-1;
        do
        {
            update = false;
            for(int j=0; j<i; j++)
                if(colorValues[j]>colorValues[j+1])
                {
                    tempColorValue = colorValues[j];
                    colorValues[j] = colorValues[j+1];
                    colorValues[j+1] = tempColorValue;
                    tempColor = colors[j];
                    colors[j] = colors[j+1];
                    colors[j+1] = tempColor;
                    update = true;
                }
            --i;
        }
        while(update);
        // After sorting, equal first and last values mean all values are equal, for example two
        // rows both at 0.5.
        if(colorValues[0]==colorValues[colorValues.length-1]) throw new FileReadException("There must be at least two different color values.");
        // The scheme is replaced only after every check above has passed.
        colorScheme = new ColorScheme(colorValues, colors);
    }
    private void writeColorsFile(OutputStream outputStream, char delimiter) throws IOException
    {
        BufferedWriter writer;
        double[] colorValues;
        Color[] colors;
        Color color;

        // Export always uses the default charset, not a detected one, and adds a byte order mark
        // when that charset is UTF-8.
        writer = new BufferedWriter(new OutputStreamWriter(outputStream, fileSettings.getDefaultCharset()));
        try
        {
        if(fileSettings.getDefaultCharset().equals(Charset.forName("UTF-8"))) writer.write(0xfeff);
        // The same delimiter separates headers and values, which matches the import, where the
        // delimiter is detected from the header line.
        writer.write(COLOR_VALUE_COLUMN_HEADER+delimiter+RED_COLUMN_HEADER+delimiter+GREEN_COLUMN_HEADER+delimiter+BLUE_COLUMN_HEADER);
        writer.newLine();
        colorValues = colorScheme.getColorValues();
        colors = colorScheme.getColors();
        for(int i=0; i<colorValues.length; i++)
        {
            color = colors[i];
            // Values are written in the scheme's current order, so an imported scheme is written
            // back sorted by value.
            writer.write(FileParser.formatDouble(colorValues[i])
                   +delimiter+FileParser.formatInt(color.getRed())
                   +delimiter+FileParser.formatInt(color.getGreen())
                   +delimiter+FileParser.formatInt(color.getBlue()));
            writer.newLine();
        }
        }
        finally
        {
            writer.close();
        }
    }
}
