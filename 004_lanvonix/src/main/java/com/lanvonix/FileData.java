/*
 * Holds the items of a map (IDs, labels, sublabels, descriptions, URLs, coordinates, clusters,
 * weights, scores and colors) together with an unnormalized network and an optional normalized
 * one. It moves this data between memory and five kinds of file: a delimited map file with a
 * delimited network file, a JSON file, a *Vertices network file with optional partition and vector
 * files, and GML. Each public open method detects a character set, calls a private read method
 * that fills the fields, and then checks the result for its purpose (startup, opening a map or
 * creating a map); the load methods fill the same fields from wizard data instead. Item fields are
 * parallel vectors indexed by item, so removeItems and every write method must treat them
 * together, and getNItems takes the count from the network when there is one and otherwise from
 * the layout. The save methods wrap the private write methods and rewrap IOException with a
 * message naming the file kind.
 */
package com.lanvonix;

import com.lanvonix.mappreprocessor.SparseMatrixElementInteger;
import com.lanvonix.networkhelper.NetworkHelper;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StreamTokenizer;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import nl.cwts.networkanalysis.Clustering;
import nl.cwts.networkanalysis.Layout;
import nl.cwts.networkanalysis.Network;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * File data for reading and writing items and their values in LanvoNix map files, LanvoNix JSON files, Pajek network
 * files, and GML files.
 */
public class FileData implements Cloneable
{
	/**
	 * Smallest item count any reader accepts; files with fewer items or vertices fail, and
	 * checkItemConnections only offers to keep a component that has at least this many nodes.
	 */
	public static final int MIN_N_ITEMS = 3;
	
	/**
	 * Column headers of the delimited map file; the same strings serve as JSON keys and GML keys.
	 * readMapFile compares them with the lowercased header, so headers in the file match whatever
	 * their case.
	 */
	public static final String ID_COLUMN_HEADER = "id";
	public static final String LABEL_COLUMN_HEADER = "label";
	public static final String SUBLABEL_COLUMN_HEADER = "sublabel";
	public static final String DESCRIPTION_COLUMN_HEADER = "description";
	public static final String URL_COLUMN_HEADER = "url";
	public static final String X_COLUMN_HEADER = "x";
	public static final String Y_COLUMN_HEADER = "y";
	public static final String CLUSTER_COLUMN_HEADER = "cluster";
	public static final String NORMALIZED_WEIGHT_COLUMN_HEADER = "normalized weight";
	public static final String WEIGHT_COLUMN_HEADER = "weight";
	/**
	 * Both "normalized score" and "score" fill the single score slot in readMapFile, so a file
	 * holding both fails as having multiple SCORE columns.
	 */
	public static final String NORMALIZED_SCORE_COLUMN_HEADER = "normalized score";
	public static final String SCORE_COLUMN_HEADER = "score";
	public static final String RED_COLUMN_HEADER = "red";
	public static final String GREEN_COLUMN_HEADER = "green";
	public static final String BLUE_COLUMN_HEADER = "blue";
	
	/**
	 * Labels of the two weight columns computed by updateWeightsBasedOnNetwork; readMapFile and
	 * readGraphFromGMLFile allow columns with these labels beside a plain weight column, while any
	 * other labelled weight column conflicts with it.
	 */
	public static final String LINKS_WEIGHT_LABEL = "Links";
	public static final String TOTAL_LINK_STRENGTH_WEIGHT_LABEL = "Total link strength";
	
	/**
	 * Supplies charset detection and the charset used to write map and delimited network files;
	 * each open method stores its detected charset here unless the user chose one.
	 */
	private FileSettings fileSettings;
	
	// LanvoNix map file settings.
	private int maxNClusters;
	/**
	 * Source URIs of the files last opened; they are kept only so the name getters can report file
	 * names.
	 */
	private URI mapFileURI;
	private URI networkFileURI;
	
	// LanvoNix JSON file settings.
	private URI JSONFileURI;
	
	// Pajek network file settings.
	private URI PajekNetworkFileURI;
	private URI PajekPartitionFileURI;
	private URI PajekVectorFileURI;
	
	// GML file settings.
	private URI GMLFileURI;
	
	// Bibliographic map settings.
	private URI corpusFile;
	/**
	 * Inputs recorded by the load methods and reported by getCorpusFileName, getScoreFileName and
	 * getBibFileNames; none of the file readers sets them.
	 */
	private URI scoresFile;
	private Vector<URI> bibFiles;
	
	// Item data.
	private Vector<String> ids;
	/**
	 * Per-item vectors: each non-null one holds one entry per item in the same order as the layout
	 * and the network nodes, and null means the attribute is absent for all items.
	 */
	private Vector<String> labels;
	private Vector<String> sublabels;
	private Vector<String> descriptions;
	private Vector<URL> URLs;
	/**
	 * Item coordinates; null when none were read, and set back to null by the create-map open
	 * methods when all coordinates coincide.
	 */
	private Layout layout;
	/**
	 * Cluster per item as stored; writers add 1 to each value, and entries may be null, which
	 * writers turn into an empty field, a 0 or no key.
	 */
	private Vector<Integer> clustering;
	/**
	 * Filled only from a map file column; the open methods reject it whenever a network file is
	 * also given.
	 */
	private Vector<Double> normalizedWeights;
	/**
	 * Weight and score columns of per-item values under the weight and score headers, one column
	 * per attribute, each column optionally labelled.
	 */
	private FileDataValues weightAttributes;
	private FileDataValues scoreAttributes;
	private Vector<Color> colors;
	
	// Network data.
	private Network unnormalizedNetwork;
	/**
	 * Network as read or built, and an optional normalized version; the normalized one is set only
	 * through setNormalizedNetwork, and the writers choose between the two with their
	 * normalizedValues flag.
	 */
	private Network normalizedNetwork;
	/**
	 * Becomes true once checkItemConnections has settled a disconnected network, either by keeping
	 * a component or by the user answering No; nothing in this class resets it.
	 */
	private boolean itemConnectionsChecked;
	
	/**
	 * Creates a FileData object.
	 * 
	 * @param fileSettings file settings
	 * @param maxNClusters max number of clusters
	 */
	public FileData(FileSettings fileSettings, int maxNClusters)
	{
		// maxNClusters is the upper bound every reader passes to FileParser.parseCluster.
		this.fileSettings = fileSettings;
		this.maxNClusters = maxNClusters;
	}
	
	/**
	 * Shallow clones this FileData object.
	 * 
	 * @return cloned FileData object
	 */
	@Override
	public FileData clone()
	{
		// The clone gets its own vectors, so adding, removing or replacing entries in one object's
		// vectors leaves the other's alone; the elements themselves, the URIs, fileSettings and
		// both networks stay shared between the two objects.
		try
		{
			FileData clone = (FileData) super.clone();
			clone.bibFiles = bibFiles != null ? (Vector<URI>) bibFiles.clone() : null;
			clone.ids = ids != null ? (Vector<String>) ids.clone() : null;
			clone.labels = labels != null ? (Vector<String>) labels.clone() : null;
			clone.sublabels = sublabels != null ? (Vector<String>) sublabels.clone() : null;
			clone.descriptions = descriptions != null ? (Vector<String>) descriptions.clone() : null;
			clone.URLs = URLs != null ? (Vector<URL>) URLs.clone() : null;
			// Layout and the two attribute objects are duplicated through their own clone methods
			// rather than shared.
			clone.layout = layout != null ? layout.clone() : null;
			clone.clustering = clustering != null ? (Vector<Integer>) clustering.clone() : null;
			clone.normalizedWeights = normalizedWeights != null ? (Vector<Double>) normalizedWeights.clone() : null;
			clone.weightAttributes = weightAttributes != null ? weightAttributes.clone() : null;
			clone.scoreAttributes = scoreAttributes != null ? scoreAttributes.clone() : null;
			clone.colors = colors != null ? (Vector<Color>) colors.clone() : null;
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			// Should not happen.
			return null;
		}
	}
	
	/**
	 * Opens LanvoNix map and network files (to support command line arguments).
	 * 
	 * @param mapFile file path of a LanvoNix map file
	 * @param networkFile file path of a LanvoNix network file
	 * @throws IOException when files cannot be read
	 */
	public void openLanvoNixFilesAtStartup(String mapFile, String networkFile) throws IOException
	{
		// Both files are optional here: a map file alone needs coordinates, a network file alone
		// needs no map file, and both together need an ID column to join them.
		if (mapFile != null)
		{
			try
			{
				// The path string is turned into a URI first; a string that is not a valid URI
				// fails here and is reported like any other read error.
				mapFileURI = new URI(mapFile);
				
				// Map file.
				Charset charset = fileSettings.detectCharset(FileParser.getInputStream(mapFileURI));
				// Detection and reading each get their own stream from FileParser.getInputStream;
				// the detected charset becomes the charset for writing only when the user has not
				// chosen one.
				if (!fileSettings.isUserDefinedCharset())
					fileSettings.setCharset(charset);
				// readMapFile fills ids, labels, layout and the other item fields directly; the
				// checks that follow inspect those fields.
				readMapFile(FileParser.getInputStream(mapFileURI), charset);
				
				// Check if IDs are available when network is defined.
				if (ids == null && networkFile != null)
					throw new IOException("ID column is missing.");
				
				// Check X and Y coordinates.
				if (layout == null && networkFile == null)
					throw new IOException("X and Y columns are missing.");
				if (layout != null)
				{
					double[] minCoordinates = layout.getMinCoordinates();
					double[] maxCoordinates = layout.getMaxCoordinates();
					// Coordinates count as identical when their spread is below 1e-10 on both
					// axes; e.g. every item at (2, 5) gives spreads of 0 and fails, while one item
					// at (2, 5.001) gives a y spread of 0.001 and passes.
					if (maxCoordinates[0] - minCoordinates[0] < 1e-10 && maxCoordinates[1] - minCoordinates[1] < 1e-10)
						throw new IOException("All items have the same coordinates.");
				}
				
				// Check normalized weights.
				if (normalizedWeights != null && networkFile != null)
					throw new IOException("The NORMALIZED WEIGHT column cannot be used in combination with network data.");
			}
			catch (Exception e)
			{
				// Every failure, including the IOExceptions thrown just above, is rewrapped with
				// the file kind; a FileReadException carrying a line number other than -1 also
				// puts that line into the message.
				if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1)
					throw new IOException( "Error while reading LanvoNix map file" + " (line " + ((FileReadException) e).getLineNumber() + "): " + e.getMessage());
				else
					throw new IOException("Error while reading LanvoNix map file: " + e.getMessage());
			}
		}
		
		// The network file is read after the map file because readNetworkFile resolves its IDs
		// against the ids the map file set, if any.
		if (networkFile != null)
		{
			try
			{
				// Network file.
				networkFileURI = new URI(networkFile);
				Charset charset = fileSettings.detectCharset(FileParser.getInputStream(networkFileURI));
				// The network file sets the charset only when no map file was given, so a map
				// file's charset wins when both are read.
				if (!fileSettings.isUserDefinedCharset() && mapFile == null)
					fileSettings.setCharset(charset);
				readNetworkFile(FileParser.getInputStream(networkFileURI), charset);
			}
			catch (Exception e)
			{
				if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1)
					throw new IOException(
							"Error while reading LanvoNix network file" + " (line " + ((FileReadException) e).getLineNumber() + "): " + e.getMessage());
				else
					throw new IOException("Error while reading LanvoNix network file: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Opens LanvoNix map and network files to open a map.
	 * 
	 * @param mapFile file path of a LanvoNix map file
	 * @param networkFile file path of a LanvoNix network file
	 * @throws IOException when files cannot be read
	 */
	public void openLanvoNixFilesToOpenMap(String mapFile, String networkFile) throws IOException
	{
		// Opening a map requires a map file with coordinates; the network file remains optional.
		if (mapFile == null)
			throw new IOException("Please provide a map file.");
		try
		{
			// Map file.
			mapFileURI = new URI(mapFile);
			Charset charset = fileSettings.detectCharset(FileParser.getInputStream(mapFileURI));
			if (!fileSettings.isUserDefinedCharset())
				fileSettings.setCharset(charset);
			readMapFile(FileParser.getInputStream(mapFileURI), charset);
			
			// Check if IDs are available when network is defined.
			if (ids == null && networkFile != null)
				throw new IOException("ID column is missing.");
			
			// Check X and Y coordinates.
			if (layout == null)
				throw new IOException("X and Y columns are missing.");
			// Unlike the startup path, missing coordinates fail here even when a network file is
			// given.
			double[] minCoordinates = layout.getMinCoordinates();
			double[] maxCoordinates = layout.getMaxCoordinates();
			if (maxCoordinates[0] - minCoordinates[0] < 1e-10 && maxCoordinates[1] - minCoordinates[1] < 1e-10)
				throw new IOException("All items have the same coordinates.");
			
			// Check normalized weights.
			if (normalizedWeights != null && networkFile != null)
				throw new IOException("The NORMALIZED WEIGHT column cannot be used in combination with network data.");
		}
		catch (Exception e)
		{
			if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1)
				throw new IOException( "Error while reading LanvoNix map file" + " (line " + ((FileReadException) e).getLineNumber() + "): " + e.getMessage());
			else
				throw new IOException("Error while reading LanvoNix map file: " + e.getMessage());
		}
		// Any map file error has already been thrown above, so the network file is only read after
		// a map file that passed every check.
		if (networkFile != null)
		{
			try
			{
				// Network file.
				networkFileURI = new URI(networkFile);
				Charset charset = fileSettings.detectCharset(FileParser.getInputStream(networkFileURI));
				// The network file's detected charset is used for this read only and is never
				// stored in fileSettings.
				readNetworkFile(FileParser.getInputStream(networkFileURI), charset);
			}
			catch (Exception e)
			{
				if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1)
					throw new IOException(
							"Error while reading LanvoNix network file" + " (line " + ((FileReadException) e).getLineNumber() + "): " + e.getMessage());
				else
					throw new IOException("Error while reading LanvoNix network file: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Opens LanvoNix map and network files to create a map.
	 * 
	 * @param mapFile file path of a LanvoNix map file
	 * @param networkFile file path of a LanvoNix network file
	 * @throws IOException when files cannot be read
	 */
	public void openLanvoNixFilesToCreateMap(String mapFile, String networkFile) throws IOException
	{
		// Creating a map requires a network file; a map file is optional and, when present, must
		// supply IDs to match the network's.
		if (networkFile == null)
			throw new IOException("Please provide a network file.");
		if (mapFile != null)
		{
			try
			{
				// Map file.
				mapFileURI = new URI(mapFile);
				Charset charset = fileSettings.detectCharset(FileParser.getInputStream(mapFileURI));
				if (!fileSettings.isUserDefinedCharset())
					fileSettings.setCharset(charset);
				readMapFile(FileParser.getInputStream(mapFileURI), charset);
				
				// Check if IDs are available.
				if (ids == null)
					throw new IOException("ID column is missing.");
				
				// Check X and Y coordinates.
				if (layout != null)
				{
					double[] minCoordinates = layout.getMinCoordinates();
					double[] maxCoordinates = layout.getMaxCoordinates();
					// Coincident coordinates do not fail here; the layout is set to null and the
					// data continues without coordinates.
					if (maxCoordinates[0] - minCoordinates[0] < 1e-10 && maxCoordinates[1] - minCoordinates[1] < 1e-10)
						layout = null;
				}
				
				// Check normalized weights.
				if (normalizedWeights != null && networkFile != null)
					throw new IOException("The NORMALIZED WEIGHT column cannot be used in combination with network data.");
			}
			catch (Exception e)
			{
				if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1)
					throw new IOException( "Error while reading LanvoNix map file" + " (line " + ((FileReadException) e).getLineNumber() + "): " + e.getMessage());
				else
					throw new IOException("Error while reading LanvoNix map file: " + e.getMessage());
			}
		}
		try
		{
			// Network file.
			networkFileURI = new URI(networkFile);
			Charset charset = fileSettings.detectCharset(FileParser.getInputStream(networkFileURI));
			// As in the startup path, the network file's charset is stored only when no map file
			// set one first.
			if (!fileSettings.isUserDefinedCharset() && mapFile == null)
			{
				fileSettings.setCharset(charset);
			}
			readNetworkFile(FileParser.getInputStream(networkFileURI), charset);
		}
		catch (Exception e)
		{
			if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1)
				throw new IOException(
						"Error while reading LanvoNix network file" + " (line " + ((FileReadException) e).getLineNumber() + "): " + e.getMessage());
			else
				throw new IOException("Error while reading LanvoNix network file: " + e.getMessage());
		}
	}
	
	/**
	 * Opens a LanvoNix JSON file (to support command line arguments).
	 * 
	 * @param JSONFile file path of a LanvoNix JSON file
	 * @throws IOException when files cannot be read
	 */
	public void openJSONFileAtStartup(String JSONFile) throws IOException
	{
		// A JSON file may hold items, links or both; at startup either coordinates or links are
		// enough.
		if (JSONFile != null)
		{
			try
			{
				JSONFileURI = new URI(JSONFile);
				Charset charset = fileSettings.detectCharset(FileParser.getInputStream(JSONFileURI));
				if (!fileSettings.isUserDefinedCharset())
					fileSettings.setCharset(charset);
				// readJSONFile fills item fields from the items array and unnormalizedNetwork from
				// the links array.
				readJSONFile(FileParser.getInputStream(JSONFileURI), charset);
				
				// Check X and Y coordinates and network.
				if (layout == null && unnormalizedNetwork == null)
					throw new IOException("No coordinate data and no link data found.");
				if (layout != null)
				{
					double[] minCoordinates = layout.getMinCoordinates();
					double[] maxCoordinates = layout.getMaxCoordinates();
					if (maxCoordinates[0] - minCoordinates[0] < 1e-10 && maxCoordinates[1] - minCoordinates[1] < 1e-10)
						throw new IOException("All items have the same coordinates.");
				}
			}
			catch (Exception e)
			{
				if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1)
					throw new IOException( "Error while reading LanvoNix JSON file" + " (line " + ((FileReadException) e).getLineNumber() + "): " + e.getMessage());
				else
					throw new IOException("Error while reading LanvoNix JSON file: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Opens a LanvoNix JSON file to open a map.
	 * 
	 * @param JSONFile file path of a LanvoNix JSON file
	 * @throws IOException when files cannot be read
	 */
	public void openJSONFileToOpenMap(String JSONFile) throws IOException
	{
		// Opening a map from JSON needs coordinates for every item; links are optional.
		if (JSONFile == null)
			throw new IOException("Please provide a JSON file.");
		try
		{
			JSONFileURI = new URI(JSONFile);
			Charset charset = fileSettings.detectCharset(FileParser.getInputStream(JSONFileURI));
			if (!fileSettings.isUserDefinedCharset())
				fileSettings.setCharset(charset);
			readJSONFile(FileParser.getInputStream(JSONFileURI), charset);
			
			// Check X and Y coordinates.
			if (layout == null)
				throw new IOException("No coordinate data found.");
			double[] minCoordinates = layout.getMinCoordinates();
			double[] maxCoordinates = layout.getMaxCoordinates();
			if (maxCoordinates[0] - minCoordinates[0] < 1e-10 && maxCoordinates[1] - minCoordinates[1] < 1e-10)
				throw new IOException("All items have the same coordinates.");
		}
		catch (Exception e)
		{
			if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1)
				throw new IOException( "Error while reading LanvoNix JSON file" + " (line " + ((FileReadException) e).getLineNumber() + "): " + e.getMessage());
			else
				throw new IOException("Error while reading LanvoNix JSON file: " + e.getMessage());
		}
	}
	
	/**
	 * Opens a LanvoNix JSON file to create a map.
	 * 
	 * @param JSONFile file path of a LanvoNix JSON file
	 * @throws IOException when files cannot be read
	 */
	public void openJSONFileToCreateMap(String JSONFile) throws IOException
	{
		// There is no null check on the path: new URI(null) throws NullPointerException, which the
		// catch below turns into an IOException.
		try
		{
			JSONFileURI = new URI(JSONFile);
			Charset charset = fileSettings.detectCharset(FileParser.getInputStream(JSONFileURI));
			if (!fileSettings.isUserDefinedCharset())
				fileSettings.setCharset(charset);
			readJSONFile(FileParser.getInputStream(JSONFileURI), charset);
			
			// Check network.
			if (unnormalizedNetwork == null)
				throw new IOException("No link data found.");
			
			// Check X and Y coordinates.
			if (layout != null)
			{
				double[] minCoordinates = layout.getMinCoordinates();
				double[] maxCoordinates = layout.getMaxCoordinates();
				if (maxCoordinates[0] - minCoordinates[0] < 1e-10 && maxCoordinates[1] - minCoordinates[1] < 1e-10)
					layout = null;
			}
		}
		catch (Exception e)
		{
			if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1)
				throw new IOException( "Error while reading LanvoNix JSON file" + " (line " + ((FileReadException) e).getLineNumber() + "): " + e.getMessage());
			else
				throw new IOException("Error while reading LanvoNix JSON file: " + e.getMessage());
		}
	}

	/**
	 * Opens Pajek files (to support command line arguments).
	 * 
	 * @param PajekNetworkFile file path of a Pajek network file
	 * @param PajekPartitionFile file path of a Pajek partition file
	 * @param PajekVectorFile file path of a Pajek vector file
	 * @throws IOException when files cannot be read
	 */
	public void openPajekFilesAtStartup(String PajekNetworkFile, String PajekPartitionFile, String PajekVectorFile) throws IOException
	{
		// The partition and vector files are read only after the network file because both compare
		// their vertex count with ids.size(), which readPajekNetworkFile sets.
		if (PajekNetworkFile != null)
		{
			try
			{
				// Network file.
				PajekNetworkFileURI = new URI(PajekNetworkFile);
				Charset charset = fileSettings.detectCharset(FileParser.getInputStream(PajekNetworkFileURI));
				if (!fileSettings.isUserDefinedCharset())
					fileSettings.setCharset(charset);
				// readPajekNetworkFile sets ids, possibly labels and a layout, and the network
				// built from its sections.
				readPajekNetworkFile(FileParser.getInputStream(PajekNetworkFileURI), charset);
				
				// Check X and Y coordinates and network.
				if (layout == null && unnormalizedNetwork == null)
					throw new IOException("No coordinate data and no edge data found.");
				if (layout != null)
				{
					double[] minCoordinates = layout.getMinCoordinates();
					double[] maxCoordinates = layout.getMaxCoordinates();
					if (maxCoordinates[0] - minCoordinates[0] < 1e-10 && maxCoordinates[1] - minCoordinates[1] < 1e-10)
						throw new IOException("All items have the same coordinates.");
				}
			}
			catch (Exception e)
			{
				if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1)
					throw new IOException( "Error while reading Pajek network file" + " (line " + ((FileReadException) e).getLineNumber() + "): " + e.getMessage());
				else
					throw new IOException("Error while reading Pajek network file: " + e.getMessage());
			}
		}
		if (PajekPartitionFile != null)
		{
			try
			{
				// Partition file
				PajekPartitionFileURI = new URI(PajekPartitionFile);
				// The partition file's charset is detected and used for this read only;
				// fileSettings keeps the network file's charset.
				readPajekPartitionFile(FileParser.getInputStream(PajekPartitionFileURI), fileSettings.detectCharset(FileParser.getInputStream(PajekPartitionFileURI)));
			}
			catch (Exception e)
			{
				if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1)
					throw new IOException( "Error while reading Pajek partition file" + " (line " + ((FileReadException) e).getLineNumber() + "): " + e.getMessage());
				else
					throw new IOException("Error while reading Pajek partition file: " + e.getMessage());
			}
		}
		if (PajekVectorFile != null)
		{
			try
			{
				// Vector file.
				PajekVectorFileURI = new URI(PajekVectorFile);
				// A vector file replaces weightAttributes with one unlabelled weight column when
				// it has at least one value line.
				readPajekVectorFile(FileParser.getInputStream(PajekVectorFileURI), fileSettings.detectCharset(FileParser.getInputStream(PajekVectorFileURI)));
			}
			catch (Exception e)
			{
				if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1)
					throw new IOException( "Error while reading Pajek vector file" + " (line " + ((FileReadException) e).getLineNumber() + "): " + e.getMessage());
				else
					throw new IOException("Error while reading Pajek vector file: " + e.getMessage());
			}
		}
	}

	/**
	 * Opens Pajek files to open a map or map and network file.
	 * 
	 * @param PajekNetworkFile file path of a Pajek network file
	 * @param PajekPartitionFile file path of a Pajek partition file
	 * @param PajekVectorFile file path of a Pajek vector file
	 * @throws IOException when files cannot be read
	 */
	public void openPajekFilesToOpenMap(String PajekNetworkFile, String PajekPartitionFile, String PajekVectorFile) throws IOException
	{
		// Opening a map from these files needs vertex coordinates; edges and the partition and
		// vector files are optional.
		if (PajekNetworkFile == null)
			throw new IOException("Please provide a Pajek network file.");
		try
		{
			// Network file.
			PajekNetworkFileURI = new URI(PajekNetworkFile);
			Charset charset = fileSettings.detectCharset(FileParser.getInputStream(PajekNetworkFileURI));
			if (!fileSettings.isUserDefinedCharset())
				fileSettings.setCharset(charset);
			readPajekNetworkFile(FileParser.getInputStream(PajekNetworkFileURI), charset);
			// Check X and Y coordinates.
			if (layout == null)
				throw new IOException("No coordinate data found.");
			double[] minCoordinates = layout.getMinCoordinates();
			double[] maxCoordinates = layout.getMaxCoordinates();
			if (maxCoordinates[0] - minCoordinates[0] < 1e-10 && maxCoordinates[1] - minCoordinates[1] < 1e-10)
				throw new IOException("All items have the same coordinates.");
		}
		catch (Exception e)
		{
			if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1)
				throw new IOException( "Error while reading Pajek network file" + " (line " + ((FileReadException) e).getLineNumber() + "): " + e.getMessage());
			else
				throw new IOException("Error while reading Pajek network file: " + e.getMessage());
		}
		if (PajekPartitionFile != null)
		{
			try
			{
				// Partition file
				PajekPartitionFileURI = new URI(PajekPartitionFile);
				readPajekPartitionFile(FileParser.getInputStream(PajekPartitionFileURI), fileSettings.detectCharset(FileParser.getInputStream(PajekPartitionFileURI)));
			}
			catch (Exception e)
			{
				if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1)
					throw new IOException( "Error while reading Pajek partition file" + " (line " + ((FileReadException) e).getLineNumber() + "): " + e.getMessage());
				else
					throw new IOException("Error while reading Pajek partition file: " + e.getMessage());
			}
		}
		if (PajekVectorFile != null)
		{
			try
			{
				// Vector file.
				PajekVectorFileURI = new URI(PajekVectorFile);
				readPajekVectorFile(FileParser.getInputStream(PajekVectorFileURI), fileSettings.detectCharset(FileParser.getInputStream(PajekVectorFileURI)));
			}
			catch (Exception e)
			{
				if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1)
					throw new IOException( "Error while reading Pajek vector file" + " (line " + ((FileReadException) e).getLineNumber() + "): " + e.getMessage());
				else
					throw new IOException("Error while reading Pajek vector file: " + e.getMessage());
			}
		}
	}

	/**
	 * Opens Pajek files to create a map.
	 * 
	 * @param PajekNetworkFile file path of a Pajek network file
	 * @param PajekPartitionFile file path of a Pajek partition file
	 * @param PajekVectorFile file path of a Pajek vector file
	 * @throws IOException when files cannot be read
	 */
	public void openPajekFilesToCreateMap(String PajekNetworkFile, String PajekPartitionFile, String PajekVectorFile) throws IOException
	{
		// No null check on the network path here; a null path fails in the URI constructor and is
		// reported through the catch.
		try
		{
			// Network file.
			PajekNetworkFileURI = new URI(PajekNetworkFile);
			Charset charset = fileSettings.detectCharset(FileParser.getInputStream(PajekNetworkFileURI));
			if (!fileSettings.isUserDefinedCharset())
				fileSettings.setCharset(charset);
			readPajekNetworkFile(FileParser.getInputStream(PajekNetworkFileURI), charset);
			// Check network.
			if (unnormalizedNetwork == null)
				throw new IOException("No edge data found.");
			// Check X and Y coordinates.
			if (layout != null)
			{
				double[] minCoordinates = layout.getMinCoordinates();
				double[] maxCoordinates = layout.getMaxCoordinates();
				if (maxCoordinates[0] - minCoordinates[0] < 1e-10 && maxCoordinates[1] - minCoordinates[1] < 1e-10)
					layout = null;
			}
		}
		catch (Exception e)
		{
			if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1)
				throw new IOException( "Error while reading Pajek network file" + " (line " + ((FileReadException) e).getLineNumber() + "): " + e.getMessage());
			else
				throw new IOException("Error while reading Pajek network file: " + e.getMessage());
		}
		if (PajekPartitionFile != null)
		{
			try
			{
				// Partition file
				PajekPartitionFileURI = new URI(PajekPartitionFile);
				readPajekPartitionFile(FileParser.getInputStream(PajekPartitionFileURI), fileSettings.detectCharset(FileParser.getInputStream(PajekPartitionFileURI)));
			}
			catch (Exception e)
			{
				if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1)
					throw new IOException( "Error while reading Pajek partition file" + " (line " + ((FileReadException) e).getLineNumber() + "): " + e.getMessage());
				else
					throw new IOException("Error while reading Pajek partition file: " + e.getMessage());
			}
		}
		if (PajekVectorFile != null)
		{
			try
			{
				// Vector file.
				PajekVectorFileURI = new URI(PajekVectorFile);
				readPajekVectorFile(FileParser.getInputStream(PajekVectorFileURI), fileSettings.detectCharset(FileParser.getInputStream(PajekVectorFileURI)));
			}
			catch (Exception e)
			{
				if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1)
					throw new IOException( "Error while reading Pajek vector file" + " (line " + ((FileReadException) e).getLineNumber() + "): " + e.getMessage());
				else
					throw new IOException("Error while reading Pajek vector file: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Opens a GML file (to support command line arguments).
	 * 
	 * @param GMLFile file path of a GML file
	 * @throws IOException when files cannot be read
	 */
	public void openGMLFileAtStartup(String GMLFile) throws IOException
	{
		if (GMLFile != null)
		{
			try
			{
				GMLFileURI = new URI(GMLFile);
				// GML detection receives ISO-8859-1 as an extra argument, which the other formats
				// do not pass.
				Charset charset = fileSettings.detectCharset(FileParser.getInputStream(GMLFileURI), Charset.forName("ISO-8859-1"));
				if (!fileSettings.isUserDefinedCharset())
					fileSettings.setCharset(charset);
				// readGMLFile fills item fields and the network from the graph block of the file.
				readGMLFile(FileParser.getInputStream(GMLFileURI), charset);
				
				// Check X and Y coordinates and network.
				if (layout == null && unnormalizedNetwork == null)
					throw new IOException("No coordinate data and no edge data found.");
				if (layout != null)
				{
					double[] minCoordinates = layout.getMinCoordinates();
					double[] maxCoordinates = layout.getMaxCoordinates();
					if (maxCoordinates[0] - minCoordinates[0] < 1e-10 && maxCoordinates[1] - minCoordinates[1] < 1e-10)
						throw new IOException("All items have the same coordinates.");
				}
			}
			catch (Exception e)
			{
				if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1)
					throw new IOException("Error while reading GML file" + " (line " + ((FileReadException) e).getLineNumber() + "): " + e.getMessage());
				else
					throw new IOException("Error while reading GML file: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Opens a GML file to open a map.
	 * 
	 * @param GMLFile file path of a GML file
	 * @throws IOException when files cannot be read
	 */
	public void openGMLFileToOpenMap(String GMLFile) throws IOException
	{
		// Opening a map from GML needs x and y on every node; edges are optional.
		if (GMLFile == null)
			throw new IOException("Please provide a GML file.");
		try
		{
			GMLFileURI = new URI(GMLFile);
			Charset charset = fileSettings.detectCharset(FileParser.getInputStream(GMLFileURI), Charset.forName("ISO-8859-1"));
			if (!fileSettings.isUserDefinedCharset())
				fileSettings.setCharset(charset);
			readGMLFile(FileParser.getInputStream(GMLFileURI), charset);
			
			// Check X and Y coordinates.
			if (layout == null)
				throw new IOException("No coordinate data found.");
			double[] minCoordinates = layout.getMinCoordinates();
			double[] maxCoordinates = layout.getMaxCoordinates();
			if (maxCoordinates[0] - minCoordinates[0] < 1e-10 && maxCoordinates[1] - minCoordinates[1] < 1e-10)
				throw new IOException("All items have the same coordinates.");
		}
		catch (Exception e)
		{
			if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1)
				throw new IOException("Error while reading GML file" + " (line " + ((FileReadException) e).getLineNumber() + "): " + e.getMessage());
			else
				throw new IOException("Error while reading GML file: " + e.getMessage());
		}
	}
	
	/**
	 * Opens a GML file to create a map.
	 * 
	 * @param GMLFile file path of a GML file
	 * @throws IOException when files cannot be read
	 */
	public void openGMLFileToCreateMap(String GMLFile) throws IOException
	{
		try
		{
			GMLFileURI = new URI(GMLFile);
			// Same charset handling as the other GML open methods, with ISO-8859-1 passed to
			// detection.
			Charset charset = fileSettings.detectCharset(FileParser.getInputStream(GMLFileURI), Charset.forName("ISO-8859-1"));
			if (!fileSettings.isUserDefinedCharset())
				fileSettings.setCharset(charset);
			readGMLFile(FileParser.getInputStream(GMLFileURI), charset);
			
			// Check network.
			if (unnormalizedNetwork == null)
				throw new IOException("No edge data found.");
			// Check X and Y coordinates.
			if (layout != null)
			{
				double[] minCoordinates = layout.getMinCoordinates();
				double[] maxCoordinates = layout.getMaxCoordinates();
				if (maxCoordinates[0] - minCoordinates[0] < 1e-10 && maxCoordinates[1] - minCoordinates[1] < 1e-10)
					layout = null;
			}
		}
		catch (Exception e)
		{
			if (e instanceof FileReadException && ((FileReadException) e).getLineNumber() != -1)
				throw new IOException("Error while reading GML file" + " (line " + ((FileReadException) e).getLineNumber() + "): " + e.getMessage());
			else
				throw new IOException("Error while reading GML file: " + e.getMessage());
		}
	}

	/**
	 * Saves a LanvoNix map file.
	 * 
	 * @param mapfile
	 *            file
	 * @param delimiter
	 *            delimiter character
	 * @throws IOException
	 *             when a file cannot be written
	 */
	public void saveMapFile(File mapfile, char delimiter) throws IOException
	{
		// try-with-resources closes the stream when writing fails; on success writeMapFile has
		// already closed it through its writer, and closing a FileOutputStream again has no
		// effect.
		try (FileOutputStream outputStream = new FileOutputStream(mapfile))
		{
			writeMapFile(outputStream, delimiter);
		}
		catch (IOException e)
		{
			// The IOException is rewrapped with the file kind; only its message is carried over.
			throw new IOException("Error while writing LanvoNix map file: " + e.getMessage());
		}
	}

	/**
	 * Saves a LanvoNix network file.
	 * 
	 * @param networkfile
	 *            file
	 * @param weightedUnnormalizedValues
	 *            flag indicating if unnormalized values of a weighted network should be written
	 * @param normalizedValues
	 *            flag indicating if normalized values should be written
	 * @param sparseFormat
	 *            flag indicating if the sparse format should be used
	 * @param delimiter
	 *            delimiter character
	 * @throws IOException
	 *             when a file cannot be written
	 */
	public void saveNetworkFile(File networkfile, boolean weightedUnnormalizedValues, boolean normalizedValues, boolean sparseFormat, char delimiter)
			throws IOException
	{
		try
		{
			// writeNetworkFile closes this stream at its end through its writer's close.
			writeNetworkFile(new FileOutputStream(networkfile), weightedUnnormalizedValues, normalizedValues, sparseFormat, delimiter);
		}
		catch (IOException e)
		{
			throw new IOException("Error while writing LanvoNix network file: " + e.getMessage() + ".");
		}
	}

	/**
	 * Saves a LanvoNix JSON file.
	 * 
	 * @param JSONFile
	 *            file
	 * @param networkOnly
	 *            flag indicating if only network data should be written (i.e., the IDs)
	 * @param weightedUnnormalizedValues
	 *            flag indicating if unnormalized values of a weighted network should be written
	 * @param normalizedValues
	 *            flag indicating if normalized values should be written
	 * @throws IOException
	 *             when a file cannot be written
	 */
	public void saveJSONFile(File JSONFile, boolean networkOnly, boolean weightedUnnormalizedValues, boolean normalizedValues) throws IOException
	{
		try
		{
			// The JSON writer always uses UTF-8, whatever charset fileSettings holds.
			writeJSONFile(new FileOutputStream(JSONFile), networkOnly, weightedUnnormalizedValues, normalizedValues);
		}
		catch (IOException e)
		{
			throw new IOException("Error while writing LanvoNix JSON file: " + e.getMessage());
		}
	}

	/**
	 * Saves a Pajek network file (sparse network or matrix file with item labels).
	 * 
	 * @param PajekFile file
	 * @param networkOnly flag indicating if only network data should be written (i.e., the <code>*Vertices</code> and
	 *            <code>*Edges</code> or <code>*Matrix</code> sections)
	 * @param weightedUnnormalizedValues flag indicating if unnormalized values of a weighted network should be written
	 * @param normalizedValues flag indicating if normalized values should be written
	 * @param sparseFormat flag indicating if the sparse format should be used
	 * @throws IOException when a file cannot be written
	 */
	public void savePajekNetworkFile(File PajekFile, boolean networkOnly, boolean weightedUnnormalizedValues, boolean normalizedValues, boolean sparseFormat) throws IOException
	{
		try
		{
			// The same stream holds either an *Edges section or a dense *Matrix section, chosen by
			// sparseFormat.
			writePajekNetworkFile(new FileOutputStream(PajekFile), networkOnly, weightedUnnormalizedValues, normalizedValues, sparseFormat);
		}
		catch (IOException e)
		{
			// The message names a matrix file when the dense *Matrix section was requested.
			if (sparseFormat)
				throw new IOException("Error while writing Pajek network file: " + e.getMessage());
			else
				throw new IOException("Error while writing Pajek matrix file: " + e.getMessage());
		}
	}

	/**
	 * Saves a Pajek partition file.
	 * 
	 * @param PajekPartitionFile file
	 * @throws IOException when a file cannot be written
	 */
	public void savePajekPartitionFile(File PajekPartitionFile) throws IOException
	{
		try
		{
			// clustering must be non-null for writePajekPartitionFile to run.
			writePajekPartitionFile(new FileOutputStream(PajekPartitionFile));
		}
		catch (IOException e)
		{
			throw new IOException("Error while writing Pajek partition file: " + e.getMessage());
		}
	}
	
	/**
	 * Saves a Pajek vector file.
	 * 
	 * @param PajekVectorFile file
	 * @param weightAttributeIndex index of weight attribute
	 * @throws IOException when a file cannot be written
	 */
	public void savePajekVectorFile(File PajekVectorFile, int weightAttributeIndex) throws IOException
	{
		try
		{
			// weightAttributeIndex picks which weight column is written; weightAttributes must be
			// non-null.
			writePajekVectorFile(new FileOutputStream(PajekVectorFile), weightAttributeIndex);
		}
		catch (IOException e)
		{
			throw new IOException("Error while writing Pajek vector file: " + e.getMessage());
		}
	}

	/**
	 * Saves a GML file.
	 * 
	 * @param GMLFile
	 *            file
	 * @param networkOnly
	 *            flag indicating if only network data should be written
	 * @param weightedUnnormalizedValues
	 *            flag indicating if unnormalized values of a weighted network should be written
	 * @param normalizedValues
	 *            flag indicating if normalized values should be written
	 * @throws IOException
	 *             when a file cannot be written
	 */
	public void saveGMLFile(File GMLFile, boolean networkOnly, boolean weightedUnnormalizedValues, boolean normalizedValues) throws IOException
	{
		try
		{
			// networkOnly only removes coordinates and clusters from the nodes; labels, weights
			// and scores are still written.
			writeGMLFile(new FileOutputStream(GMLFile), networkOnly, weightedUnnormalizedValues, normalizedValues);
		}
		catch (IOException e)
		{
			throw new IOException("Error while writing GML file: " + e.getMessage());
		}
	}

	/**
	 * Loads term map file data.
	 * 
	 * @param termMapData
	 *            term map data
	 */
	public void loadTermMapData(CreateMapWizardDataTermMap termMapData)
	{
		// Get data from termMapData.
		int nTerms = termMapData.getTermMapPreprocessor().getNNPs();
		String[] terms = termMapData.getTermMapPreprocessor().getNPs();
		// scores is an item-by-column table: without a scores file its columns 0, 1 and 2 hold
		// publication year, citations and normalized citations, and with a scores file column j
		// holds the file's attribute j.
		double[][] scores = termMapData.getTermMapPreprocessor().getNPScores(termMapData.getBinaryCounting(), termMapData.getMinNScoreOccurrences());
		boolean hasCorpusDocumentScores = termMapData.getScoresFile() != null;
		boolean hasPublicationYearScores = termMapData.getBibFileReader() != null ? termMapData.getBibFileReader().hasPublicationYearField() : false;
		boolean hasCitationsScores = termMapData.getBibFileReader() != null ? termMapData.getBibFileReader().hasTimesCitedField() : false;
		// Normalized citation scores need both the publication year field and the times-cited
		// field.
		boolean hasNormalizedCitationsScores = termMapData.getBibFileReader() != null ? termMapData.getBibFileReader().hasPublicationYearField()
				&& termMapData.getBibFileReader().hasTimesCitedField() : false;
		int[] nOccurrences;
		// When any score source exists, occurrence counts come from the scores-aware counter,
		// otherwise from the plain one; both follow the binary counting setting.
		if (hasCorpusDocumentScores || hasPublicationYearScores || hasCitationsScores || hasNormalizedCitationsScores)
			nOccurrences = termMapData.getTermMapPreprocessor().getNPTotalOccurrenceFrequenciesScores(termMapData.getBinaryCounting());
		else
			nOccurrences = termMapData.getTermMapPreprocessor().getNPTotalOccurrenceFrequencies(termMapData.getBinaryCounting());

		// Create items.
		ids = new Vector<String>(nTerms);
		labels = new Vector<String>(nTerms);
		Vector<Double> weightsOccurrences = new Vector<Double>(nTerms);
		Vector<Double> scoresPublicationYear = new Vector<Double>(nTerms);
		Vector<Double> scoresCitations = new Vector<Double>(nTerms);
		Vector<Double> scoresNormalizedCitations = new Vector<Double>(nTerms);
		for (int i = 0; i < nTerms; i++)
		{
			// IDs are 1-based positions as strings, e.g. the third term gets ID "3".
			ids.add("" + (i + 1));
			labels.add(terms[i]);
			weightsOccurrences.add((double) nOccurrences[i]);
			if (hasPublicationYearScores)
				scoresPublicationYear.add(scores[i][0]);
			if (hasCitationsScores)
				scoresCitations.add(scores[i][1]);
			if (hasNormalizedCitationsScores)
				scoresNormalizedCitations.add(scores[i][2]);
		}
		// Occurrences is always the first weight column of a term map.
		weightAttributes = new FileDataValues(WEIGHT_COLUMN_HEADER);
		weightAttributes.addAttribute("Occurrences", weightsOccurrences);
		if (hasCorpusDocumentScores)
		{
			FileDataValues documentScores = termMapData.getTermMapFileReader().getScores();
			// A scores file with labelled attributes yields one score column per attribute from
			// column j of the table; otherwise only column 0 becomes an unlabelled score column.
			if (documentScores.hasAttributesWithLabels())
			{
				scoreAttributes = new FileDataValues(SCORE_COLUMN_HEADER);
				for (int j = 0; j < documentScores.getNAttributes(); j++)
				{
					Vector<Double> scoresForColumn = new Vector<Double>(nTerms);
					for (int i = 0; i < nTerms; i++)
						scoresForColumn.add(scores[i][j]);
					scoreAttributes.addAttribute(documentScores.getAttributeLabel(j), scoresForColumn);
				}
			}
			else
			{
				Vector<Double> scoresForColumn = new Vector<Double>(nTerms);
				for (int i = 0; i < nTerms; i++)
					scoresForColumn.add(scores[i][0]);
				scoreAttributes = new FileDataValues(SCORE_COLUMN_HEADER, scoresForColumn);
			}
		}
		else
		{
			// Without a scores file, scoreAttributes is created only when at least one
			// bibliographic score exists; each add below is guarded by a flag that implies it was
			// created.
			if (hasPublicationYearScores || hasCitationsScores || hasNormalizedCitationsScores)
				scoreAttributes = new FileDataValues(SCORE_COLUMN_HEADER);
			if (hasPublicationYearScores)
				scoreAttributes.addAttribute("Avg. pub. year", scoresPublicationYear);
			if (hasCitationsScores)
				scoreAttributes.addAttribute("Avg. citations", scoresCitations);
			if (hasNormalizedCitationsScores)
				scoreAttributes.addAttribute("Avg. norm. citations", scoresNormalizedCitations);
		}
		Vector<SparseMatrixElementInteger>[] cooccurrenceMatrix = termMapData.getTermMapPreprocessor().getNPCooccurrenceMatrix(termMapData.getBinaryCounting());
		NetworkHelper networkHelper = new NetworkHelper(nTerms);
		// Only entries whose index lies above the row number become edges, so entries with j <= i,
		// including a term paired with itself, are skipped.
		for (int i = 0; i < nTerms; i++)
		{
			for (int k = 0; k < cooccurrenceMatrix[i].size(); k++)
			{
				int j = cooccurrenceMatrix[i].get(k).index;
				if (i < j)
				{
					double value = cooccurrenceMatrix[i].get(k).value;
					networkHelper.addEdge(i, j, value);
				}
			}
		}
		// The edges collected by NetworkHelper become the unnormalized network; normalizedNetwork
		// is not touched here.
		unnormalizedNetwork = networkHelper.getNetwork();

		// Set settings.
		File corpusFile = termMapData.getCorpusFile();
		// Source files are stored as URIs for the name getters.
		if (corpusFile != null)
			this.corpusFile = corpusFile.toURI();
		File scoresFile = termMapData.getScoresFile();
		if (scoresFile != null)
			this.scoresFile = scoresFile.toURI();
		Vector<File> bibFiles = termMapData.getBibFiles();
		if (bibFiles != null)
		{
			this.bibFiles = new Vector<URI>(bibFiles.size());
			for (int i = 0; i < bibFiles.size(); i++)
				this.bibFiles.add(bibFiles.get(i).toURI());
		}
	}

	/**
	 * Loads bibliographic map file data.
	 * 
	 * @param bibMapData
	 *            bibliographic map data
	 */
	public void loadBibliographicMapData(CreateMapWizardDataBibliographicMap bibMapData)
	{
		// Get data from bibMapData.
		int nItems = bibMapData.getBibMapPreprocessor().getNItems();
		// All arrays from the preprocessor are indexed by item and must have nItems entries;
		// descriptions and URLs may be null.
		int[] ids = bibMapData.getBibMapPreprocessor().getIds();
		String[] labels = bibMapData.getBibMapPreprocessor().getLabels();
		String[] descriptions = bibMapData.getBibMapPreprocessor().getDescriptions();
		URL[] URLs = bibMapData.getBibMapPreprocessor().getURLs();
		int[] nOccurrences = bibMapData.getBibMapPreprocessor().getNOccurrences();
		int[] nCitations = bibMapData.getBibMapPreprocessor().getNCitations();
		double[] normNCitations = bibMapData.getBibMapPreprocessor().getNormNCitations();
		double[] avgPublicationYear = bibMapData.getBibMapPreprocessor().getAvgPublicationYear();
		Network network = bibMapData.getBibMapPreprocessor().getNetwork();
		boolean hasPublicationYearScores = bibMapData.getBibFileReader().hasPublicationYearField();
		boolean hasCitationsWeightsAndScores = bibMapData.getBibFileReader().hasTimesCitedField();
		boolean hasNormalizedCitationsWeightsAndScores = bibMapData.getBibFileReader().hasPublicationYearField()
				&& bibMapData.getBibFileReader().hasTimesCitedField();

		// Create items.
		this.ids = new Vector<String>(nItems);
		this.labels = new Vector<String>(nItems);
		if (descriptions != null)
			this.descriptions = new Vector<String>(nItems);
		if (URLs != null)
			this.URLs = new Vector<URL>(nItems);
		Vector<Double> weightsOccurrences = new Vector<Double>(nItems);
		Vector<Double> weightsCitations = new Vector<Double>(nItems);
		Vector<Double> weightsNormCitations = new Vector<Double>(nItems);
		Vector<Double> scoresCitations = new Vector<Double>(nItems);
		Vector<Double> scoresNormCitations = new Vector<Double>(nItems);
		Vector<Double> scoresPublicationYear = new Vector<Double>(nItems);
		for (int i = 0; i < nItems; i++)
		{
			// An ID is the preprocessor's id plus one, as a string, e.g. id 0 becomes "1".
			this.ids.add("" + (ids[i] + 1));
			this.labels.add(labels[i]);
			if (descriptions != null)
				this.descriptions.add(descriptions[i]);
			if (URLs != null)
				this.URLs.add(URLs[i]);
			weightsOccurrences.add((double) nOccurrences[i]);
			weightsCitations.add((double) nCitations[i]);
			// A NaN normalized citation count gives weight 0, while the score below keeps the NaN.
			weightsNormCitations.add(!Double.isNaN(normNCitations[i]) ? normNCitations[i] : 0);
			// Scores are averages per occurrence, e.g. 12 citations over 4 occurrences give 3.0;
			// the division is in double, so 0 occurrences yield NaN or Infinity instead of an
			// exception.
			scoresCitations.add((double) nCitations[i] / nOccurrences[i]);
			scoresNormCitations.add(normNCitations[i] / nOccurrences[i]);
			scoresPublicationYear.add(avgPublicationYear[i]);
		}
		weightAttributes = new FileDataValues(WEIGHT_COLUMN_HEADER);
		// Analysis types 6 and 11 get no occurrence weight; for all others it is the first weight
		// column, labelled by getLinkTypeLabel1.
		if (bibMapData.getAnalysisType() != 6 && bibMapData.getAnalysisType() != 11)
			weightAttributes.addAttribute(bibMapData.getLinkTypeLabel1(), weightsOccurrences);
		// Citation weights are added only when the times-cited field exists and the analysis type
		// is none of 3, 4, 5, 16, 17 and 18; the normalized one also needs the publication year
		// field.
		if ((hasCitationsWeightsAndScores || hasNormalizedCitationsWeightsAndScores)
				&& bibMapData.getAnalysisType() != 3
				&& bibMapData.getAnalysisType() != 4
				&& bibMapData.getAnalysisType() != 5
				&& bibMapData.getAnalysisType() != 16
				&& bibMapData.getAnalysisType() != 17
				&& bibMapData.getAnalysisType() != 18)
		{
			if (hasCitationsWeightsAndScores)
				weightAttributes.addAttribute("Citations", weightsCitations);
			if (hasNormalizedCitationsWeightsAndScores)
				weightAttributes.addAttribute("Norm. citations", weightsNormCitations);
		}
		// Types 16, 17 and 18 get no score columns from this method; types 6 and 11 get the same
		// scores under labels without "Avg.".
		if ((hasPublicationYearScores || hasCitationsWeightsAndScores || hasNormalizedCitationsWeightsAndScores)
				&& bibMapData.getAnalysisType() != 16
				&& bibMapData.getAnalysisType() != 17
				&& bibMapData.getAnalysisType() != 18)
		{
			scoreAttributes = new FileDataValues(SCORE_COLUMN_HEADER);
			if (bibMapData.getAnalysisType() != 6 && bibMapData.getAnalysisType() != 11)
			{
				if (hasPublicationYearScores)
					scoreAttributes.addAttribute("Avg. pub. year", scoresPublicationYear);
				if (hasCitationsWeightsAndScores)
					scoreAttributes.addAttribute("Avg. citations", scoresCitations);
				if (hasNormalizedCitationsWeightsAndScores)
					scoreAttributes.addAttribute("Avg. norm. citations", scoresNormCitations);
			}
			else
			{
				if (hasPublicationYearScores)
					scoreAttributes.addAttribute("Pub. year", scoresPublicationYear);
				if (hasCitationsWeightsAndScores)
					scoreAttributes.addAttribute("Citations", scoresCitations);
				if (hasNormalizedCitationsWeightsAndScores)
					scoreAttributes.addAttribute("Norm. citations", scoresNormCitations);
			}
		}
		// The preprocessor's network is used as is; this object keeps a reference to it.
		unnormalizedNetwork = network;

		// Set settings.
		Vector<File> bibFiles = bibMapData.getBibFiles();
		if (bibFiles != null)
		{
			this.bibFiles = new Vector<URI>(bibFiles.size());
			for (int i = 0; i < bibFiles.size(); i++)
				this.bibFiles.add(bibFiles.get(i).toURI());
		}
	}

	/**
	 * Checks the connectedness of network items.
	 * 
	 * @param showDialog
	 *            flag indicating if a dialog should be shown
	 * @return flag indicating if cancel has been pressed when a dialog is shown
	 */
	public boolean checkItemConnections(boolean showDialog)
	{
		// Components come back as a clustering; cluster 0 is the set offered to the user, and the
		// dialog text calls it the largest set of connected items.
		Clustering clustering = unnormalizedNetwork.identifyComponents();
		int clusterToShow = 0;
		Network networkLargestComponent = unnormalizedNetwork.createSubnetwork(clustering, clusterToShow);
		// Nothing happens when the network has one component or the offered component has fewer
		// than MIN_N_ITEMS nodes; itemConnectionsChecked then keeps its value and false is
		// returned.
		if (clustering.getNClusters() > 1 && networkLargestComponent.getNNodes() >= MIN_N_ITEMS)
		{
			// With a dialog, Yes keeps only the component, No keeps every item, and Cancel or
			// closing the dialog returns true without marking the check as done.
			if (showDialog)
			{
				String[] options = new String[] { "Yes", "No", "Cancel" };
				int option = JOptionPane.showOptionDialog(null, "Some of the " + unnormalizedNetwork.getNNodes()
						+ " items in your network are not connected to each other.\n" + "The largest set of connected items consists of "
						+ networkLargestComponent.getNNodes() + " items.\n" + "Do you want to show this set of items instead of all items?\n\n",
						"Unconnected Items", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
				if (option == JOptionPane.YES_OPTION)
				{
					removeItems(clustering, clusterToShow);
					itemConnectionsChecked = true;
				}
				else if (option == JOptionPane.NO_OPTION)
					itemConnectionsChecked = true;
				else
					return true;
			}
			else
			{
				// Without a dialog the component is kept without asking.
				removeItems(clustering, clusterToShow);
				itemConnectionsChecked = true;
			}
		}
		// false tells the caller it may go on.
		return false;
	}

	/**
	 * Removes items not available in the specified cluster.
	 * 
	 * @param clustering clustering of items
	 * @param clusterToShow cluster to show
	 */
	public void removeItems(Clustering clustering, int clusterToShow)
	{
		// Selected items.
		int[] itemsToShow = clustering.getNodesPerCluster()[clusterToShow];
		int nItemsToShow = itemsToShow.length;

		// String values.
		if (ids != null)
		{
			Vector<String> newIds = new Vector<String>(nItemsToShow);
			for (int i = 0; i < nItemsToShow; i++)
				newIds.add(ids.get(itemsToShow[i]));
			ids = newIds;
		}
		if (labels != null)
		{
			Vector<String> newLabels = new Vector<String>(nItemsToShow);
			for (int i = 0; i < nItemsToShow; i++)
				newLabels.add(labels.get(itemsToShow[i]));
			labels = newLabels;
		}
		if (sublabels != null)
		{
			Vector<String> newSublabels = new Vector<String>(nItemsToShow);
			for (int i = 0; i < nItemsToShow; i++)
				newSublabels.add(sublabels.get(itemsToShow[i]));
			sublabels = newSublabels;
		}
		if (descriptions != null)
		{
			Vector<String> newDescriptions = new Vector<String>(nItemsToShow);
			for (int i = 0; i < nItemsToShow; i++)
				newDescriptions.add(descriptions.get(itemsToShow[i]));
			descriptions = newDescriptions;
		}
		if (URLs != null)
		{
			Vector<URL> newURLs = new Vector<URL>(nItemsToShow);
			for (int i = 0; i < nItemsToShow; i++)
				newURLs.add(URLs.get(itemsToShow[i]));
			URLs = newURLs;
		}
		
		// Layout.
		if (layout != null)
		{
			// The new layout holds the kept items' coordinates at their new positions.
			Layout newLayout = new Layout(nItemsToShow);
			for (int i = 0; i < nItemsToShow; i++)
				newLayout.setCoordinates(i, layout.getCoordinates(itemsToShow[i]));
			layout = newLayout;
		}

		// Clustering
		if (this.clustering != null)
		{
			// this.clustering is the item clustering; the parameter clustering is the component
			// clustering used only to choose the items.
			Vector<Integer> newClustering = new Vector<Integer>(nItemsToShow);
			for (int i = 0; i < nItemsToShow; i++)
				newClustering.add(this.clustering.get(itemsToShow[i]));
			this.clustering = newClustering;
		}

		// Normalized weights.
		if (normalizedWeights != null)
		{
			Vector<Double> newNormalizedWeights = new Vector<Double>(nItemsToShow);
			for (int i = 0; i < nItemsToShow; i++)
				newNormalizedWeights.add(normalizedWeights.get(itemsToShow[i]));
			normalizedWeights = newNormalizedWeights;
		}
		
		// Weights.
		if (weightAttributes != null)
			weightAttributes.removeAttributeValues(itemsToShow);
		
		// Scores.
		if (scoreAttributes != null)
			scoreAttributes.removeAttributeValues(itemsToShow);
		
		// Colors.
		if (colors != null)
		{
			Vector<Color> newColors = new Vector<Color>(nItemsToShow);
			for (int i = 0; i < nItemsToShow; i++)
				newColors.add(colors.get(itemsToShow[i]));
			colors = newColors;
		}

		// Networks.
		if (unnormalizedNetwork != null)
			unnormalizedNetwork = unnormalizedNetwork.createSubnetwork(clustering, clusterToShow);
		if (normalizedNetwork != null)
			normalizedNetwork = normalizedNetwork.createSubnetwork(clustering, clusterToShow);
	}

	/**
	 * Returns true if IDs are available.
	 * 
	 * @return boolean
	 */
	public boolean idsAreAvailable()
	{
		return ids != null;
	}

	/**
	 * Returns true if labels are available.
	 * 
	 * @return boolean
	 */
	public boolean labelsAreAvailable()
	{
		return labels != null;
	}

	/**
	 * Returns true if sublabels are available.
	 * 
	 * @return boolean
	 */
	public boolean sublabelsAreAvailable()
	{
		return sublabels != null;
	}

	/**
	 * Returns true if descriptions are available.
	 * 
	 * @return boolean
	 */
	public boolean descriptionsAreAvailable()
	{
		return descriptions != null;
	}

	/**
	 * Returns true if URLs are available.
	 * 
	 * @return boolean
	 */
	public boolean URLsAreAvailable()
	{
		return URLs != null;
	}

	/**
	 * Returns true if layout is available.
	 * 
	 * @return boolean
	 */
	public boolean layoutIsAvailable()
	{
		return layout != null;
	}

	/**
	 * Returns true if clusters are available.
	 * 
	 * @return boolean
	 */
	public boolean clustersAreAvailable()
	{
		return clustering != null;
	}

	/**
	 * Returns true if normalized weights are available.
	 * 
	 * @return boolean
	 */
	public boolean normalizedWeightsAreAvailable()
	{
		return normalizedWeights != null;
	}

	/**
	 * Returns true if weights are available.
	 * 
	 * @return boolean
	 */
	public boolean weightsAreAvailable()
	{
		return weightAttributes != null;
	}

	/**
	 * Returns true if scores are available.
	 * 
	 * @return boolean
	 */
	public boolean scoresAreAvailable()
	{
		return scoreAttributes != null;
	}

	/**
	 * Returns true if colors are available.
	 * 
	 * @return boolean
	 */
	public boolean colorsAreAvailable()
	{
		return colors != null;
	}

	/**
	 * Returns true if unnormalized network is available.
	 * 
	 * @return boolean
	 */
	public boolean unnormalizedNetworkIsAvailable()
	{
		return unnormalizedNetwork != null;
	}

	/**
	 * Return true if item connection are checked.
	 * 
	 * @return boolean
	 */
	public boolean itemConnectionsChecked()
	{
		// Reports whether checkItemConnections has already settled a disconnected network for this
		// data.
		return itemConnectionsChecked;
	}

	/**
	 * Returns the map file name.
	 * 
	 * @return file name
	 */
	public String getMapFileName()
	{
		// Returns null when no map file was opened; see getFileName for how the name is taken from
		// the URI.
		return getFileName(mapFileURI);
	}

	/**
	 * Returns the network file name.
	 * 
	 * @return file name
	 */
	public String getNetworkFileName()
	{
		return getFileName(networkFileURI);
	}

	/**
	 * Returns the JSON file name.
	 * 
	 * @return file name
	 */
	public String getJSONFileName()
	{
		return getFileName(JSONFileURI);
	}
	
	/**
	 * Returns the Pajek network file name.
	 * 
	 * @return file name
	 */
	public String getPajekNetworkFileName()
	{
		return getFileName(PajekNetworkFileURI);
	}

	/**
	 * Returns the Pajek partition file name.
	 * 
	 * @return file name
	 */
	public String getPajekPartitionFileName()
	{
		return getFileName(PajekPartitionFileURI);
	}

	/**
	 * Returns the Pajek vector file name.
	 * 
	 * @return file name
	 */
	public String getPajekVectorFileName()
	{
		return getFileName(PajekVectorFileURI);
	}

	/**
	 * Returns the GML file name.
	 * 
	 * @return file name
	 */
	public String getGMLFileName()
	{
		return getFileName(GMLFileURI);
	}

	/**
	 * Returns the corpus file name.
	 * 
	 * @return file name
	 */
	public String getCorpusFileName()
	{
		return getFileName(corpusFile);
	}

	/**
	 * Returns the score file name.
	 * 
	 * @return file name
	 */
	public String getScoreFileName()
	{
		return getFileName(scoresFile);
	}

	/**
	 * Returns the bibliography file names.
	 * 
	 * @return file names
	 */
	public String getBibFileNames()
	{
		// Joins names with " - ", e.g. a.txt and b.txt give "a.txt - b.txt"; returns null when no
		// bibliographic files were recorded or the list is empty.
		String bibFileNames = null;
		if (bibFiles != null && !bibFiles.isEmpty())
		{
			bibFileNames = getFileName(bibFiles.firstElement());
			for (int i = 1; i < bibFiles.size(); i++)
				bibFileNames += " - " + getFileName(bibFiles.get(i));
		}
		return bibFileNames;
	}

	/**
	 * Returns the number of items.
	 * 
	 * @return number of items
	 */
	public int getNItems()
	{
		// The network decides the count when present, otherwise the layout; with neither, a
		// NullPointerException is thrown.
		return unnormalizedNetwork != null ? unnormalizedNetwork.getNNodes() : layout.getNNodes();
	}

	/**
	 * Returns the ID of an item.
	 * 
	 * @param item
	 *            item
	 * @return ID
	 */
	public String getId(int item)
	{
		// ids must be non-null; idsAreAvailable tells whether they are.
		return ids.get(item);
	}

	/**
	 * Returns the label of an item.
	 * 
	 * @param item
	 *            item
	 * @return label
	 */
	public String getLabel(int item)
	{
		return labels.get(item);
	}

	/**
	 * Returns the sublabel of an item.
	 * 
	 * @param item
	 *            item
	 * @return sublabel
	 */
	public String getSublabel(int item)
	{
		return sublabels.get(item);
	}

	/**
	 * Returns the description of an item.
	 * 
	 * @param item
	 *            item
	 * @return description
	 */
	public String getDescription(int item)
	{
		return descriptions.get(item);
	}

	/**
	 * Returns the URL of an item.
	 * 
	 * @param item
	 *            item
	 * @return URL
	 */
	public URL getURL(int item)
	{
		return URLs.get(item);
	}

	/**
	 * Returns the layout.
	 * 
	 * @return layout
	 */
	public Layout getLayout()
	{
		// Returns the stored object itself, so changes to it change this data.
		return layout;
	}

	/**
	 * Returns the cluster of an item.
	 * 
	 * @param item
	 *            item
	 * @return cluster
	 */
	public Integer getCluster(int item)
	{
		// Returns the stored value, which writers emit one higher; it may be null for an item
		// without a cluster.
		return clustering.get(item);
	}

	/**
	 * Returns the normalized weight of an item.
	 * 
	 * @param item
	 *            item
	 * @return normalized weight
	 */
	public double getNormalizedWeight(int item)
	{
		// normalizedWeights must be non-null; auto-unboxing throws on a null entry.
		return normalizedWeights.get(item);
	}

	/**
	 * Returns the weight attributes.
	 * 
	 * @return weights
	 */
	public FileDataValues getWeights()
	{
		// Returns the stored attribute object, not a copy.
		return weightAttributes;
	}

	/**
	 * Returns the score attributes.
	 * 
	 * @return scores
	 */
	public FileDataValues getScores()
	{
		return scoreAttributes;
	}

	/**
	 * Returns the color of an item.
	 * 
	 * @param item
	 *            item
	 * @return color
	 */
	public Color getColor(int item)
	{
		return colors.get(item);
	}

	/**
	 * Returns the unnormalized network.
	 * 
	 * @return network
	 */
	public Network getUnnormalizedNetwork()
	{
		return unnormalizedNetwork;
	}

	/**
	 * Returns the normalized network.
	 * 
	 * @return network
	 */
	public Network getNormalizedNetwork()
	{
		return normalizedNetwork;
	}

	/**
	 * Sets the layout.
	 * 
	 * @param layout
	 *            layout
	 */
	public void setLayout(Layout layout)
	{
		// No check is made that the layout's node count matches the item count.
		this.layout = layout;
	}

	/**
	 * Sets the clustering.
	 * 
	 * @param clustering
	 *            clustering
	 */
	public void setClustering(Vector<Integer> clustering)
	{
		this.clustering = clustering;
	}

	/**
	 * Sets the normalized network.
	 * 
	 * @param normalizedNetwork
	 *            network
	 */
	public void setNormalizedNetwork(Network normalizedNetwork)
	{
		// The only way normalizedNetwork gets a value; every writer called with normalizedValues
		// true needs it set.
		this.normalizedNetwork = normalizedNetwork;
	}

	/**
	 * Updates the weights of items based on the data in the unnormalized network.
	 */
	public void updateWeightsBasedOnNetwork()
	{
		// Without a network this method leaves the weights unchanged.
		if (unnormalizedNetwork != null)
		{
			// Network-based weights.
			int nItems = getNItems();
			// Links is each node's neighbour count; total link strength is the sum of its edge
			// weights.
			int[] nEdgesPerNode = unnormalizedNetwork.getNNeighborsPerNode();
			double[] totalEdgeWeightPerNode = unnormalizedNetwork.getTotalEdgeWeightPerNode();
			Vector<Double> weightsLinks = new Vector<Double>(nItems);
			Vector<Double> weightsTotalLinkStrength = new Vector<Double>(nItems);
			boolean linksAreWeighted = false;
			for (int i = 0; i < nItems; i++)
			{
				weightsLinks.add((double) nEdgesPerNode[i]);
				weightsTotalLinkStrength.add(totalEdgeWeightPerNode[i]);
				// Links count as weighted when any node's strength differs from its neighbour
				// count by more than 1e-10; e.g. a node with 3 neighbours and weights 1, 1 and 2
				// has strength 4, so the strength column is added, while an all-ones network gets
				// the Links column only.
				if (Math.abs(nEdgesPerNode[i] - totalEdgeWeightPerNode[i]) > 1e-10)
					linksAreWeighted = true;
			}
			// Other weights.
			if (weightAttributes == null)
				weightAttributes = new FileDataValues(WEIGHT_COLUMN_HEADER);
			else
			{
				// Earlier network-based columns are removed first so repeated calls replace them
				// instead of adding copies.
				weightAttributes.removeAttribute(LINKS_WEIGHT_LABEL);
				weightAttributes.removeAttribute(TOTAL_LINK_STRENGTH_WEIGHT_LABEL);
			}
			// Links goes to position 0 and Total link strength to position 1, ahead of every
			// column read from a file or loaded from wizard data.
			weightAttributes.addAttributeAt(0, LINKS_WEIGHT_LABEL, weightsLinks);
			if (linksAreWeighted)
				weightAttributes.addAttributeAt(1, TOTAL_LINK_STRENGTH_WEIGHT_LABEL, weightsTotalLinkStrength);
		}
	}

	/**
	 * Returns true if any item has a CJKV character.
	 * 
	 * @return boolean
	 */
	public boolean containsCJKVCharacters()
	{
		// Labels, then sublabels, then descriptions are checked, returning at the first hit; IDs
		// and URLs are not examined.
		if (labels != null)
		{
			for (int i = 0; i < labels.size(); i++)
				if (FileParser.containsCJKVCharacter(labels.get(i)))
					return true;
		}
		if (sublabels != null)
		{
			for (int i = 0; i < sublabels.size(); i++)
				if (FileParser.containsCJKVCharacter(sublabels.get(i)))
					return true;
		}
		if (descriptions != null)
		{
			for (int i = 0; i < descriptions.size(); i++)
				if (FileParser.containsCJKVCharacter(descriptions.get(i)))
					return true;
		}
		return false;
	}

	/**
	 * Reads a LanvoNix map file.
	 * 
	 * @param inputStream
	 *            input stream
	 * @param charset
	 *            character set
	 * @throws IOException
	 *             when file cannot be read
	 */
	private void readMapFile(InputStream inputStream, Charset charset) throws IOException
	{
		// Column positions start at -1 for absent; weightColumns also receives the plain weight
		// column, while scoreColumns holds only labelled score columns.
		LineNumberReader reader = null;
		Vector<Vector<String>> parsedLines = new Vector<Vector<String>>();
		Vector<Integer> lineNumbers = new Vector<Integer>();
		int idColumn = -1;
		int labelColumn = -1;
		int sublabelColumn = -1;
		int descriptionColumn = -1;
		int URLColumn = -1;
		int xColumn = -1;
		int yColumn = -1;
		int clusterColumn = -1;
		int normalizedWeightColumn = -1;
		int weightColumn = -1;
		Vector<Integer> weightColumns = new Vector<Integer>();
		int scoreColumn = -1;
		Vector<Integer> scoreColumns = new Vector<Integer>();
		int redColumn = -1;
		int greenColumn = -1;
		int blueColumn = -1;
		Vector<String> parsedHeaderLine;
		try
		{
			// Read header line.
			reader = new LineNumberReader(new CharsetInputStreamReader(inputStream, charset));
			// The first line is the header; its delimiter is detected from it and reused for every
			// data line.
			String headerLine = reader.readLine();
			if (headerLine == null)
				throw new FileReadException("File is empty.");
			char delimiter = FileParser.detectHeaderLineDelimiter(headerLine);
			parsedHeaderLine = FileParser.parseDelimitedLine(headerLine, delimiter, reader.getLineNumber());
			for (int i = 0; i < parsedHeaderLine.size(); i++)
			{
				// Headers are compared lowercased, so ID, Id and id all match the id column.
				String header = parsedHeaderLine.get(i).toLowerCase();
				// An empty header, a second copy of a single-use header, or any header not listed
				// here fails the whole file at the header line.
				if (header.equals(""))
					throw new FileReadException("Column header is empty.", reader.getLineNumber());
				else if (header.equals(ID_COLUMN_HEADER))
				{
					if (idColumn != -1)
						throw new FileReadException("Multiple ID columns.", reader.getLineNumber());
					idColumn = i;
				}
				else if (header.equals(LABEL_COLUMN_HEADER))
				{
					if (labelColumn != -1)
						throw new FileReadException("Multiple LABEL columns.", reader.getLineNumber());
					labelColumn = i;
				}
				else if (header.equals(SUBLABEL_COLUMN_HEADER))
				{
					if (sublabelColumn != -1)
						throw new FileReadException("Multiple SUBLABEL columns.", reader.getLineNumber());
					sublabelColumn = i;
				}
				else if (header.equals(DESCRIPTION_COLUMN_HEADER))
				{
					if (descriptionColumn != -1)
						throw new FileReadException("Multiple DESCRIPTION columns.", reader.getLineNumber());
					descriptionColumn = i;
				}
				else if (header.equals(URL_COLUMN_HEADER))
				{
					if (URLColumn != -1)
						throw new FileReadException("Multiple URL columns.", reader.getLineNumber());
					URLColumn = i;
				}
				else if (header.equals(X_COLUMN_HEADER))
				{
					if (xColumn != -1)
						throw new FileReadException("Multiple X columns.", reader.getLineNumber());
					xColumn = i;
				}
				else if (header.equals(Y_COLUMN_HEADER))
				{
					if (yColumn != -1)
						throw new FileReadException("Multiple Y columns.", reader.getLineNumber());
					yColumn = i;
				}
				else if (header.equals(CLUSTER_COLUMN_HEADER))
				{
					if (clusterColumn != -1)
						throw new FileReadException("Multiple CLUSTER columns.", reader.getLineNumber());
					clusterColumn = i;
				}
				else if (header.equals(NORMALIZED_WEIGHT_COLUMN_HEADER))
				{
					if (normalizedWeightColumn != -1)
						throw new FileReadException("Multiple NORMALIZED WEIGHT columns.", reader.getLineNumber());
					normalizedWeightColumn = i;
				}
				else if (header.equals(WEIGHT_COLUMN_HEADER))
				{
					if (weightColumn != -1)
						throw new FileReadException("Multiple WEIGHT columns.", reader.getLineNumber());
					weightColumn = i;
					// The plain weight column also joins weightColumns, so all weight columns are
					// later read in header order, labelled ones such as weight<Citations> or not.
					weightColumns.add(i);
				}
				else if (header.matches("weight[<].*[>]"))
					weightColumns.add(i);
				else if (header.equals(NORMALIZED_SCORE_COLUMN_HEADER) || header.equals(SCORE_COLUMN_HEADER))
				{
					// Labelled score<...> columns are collected separately in scoreColumns.
					if (scoreColumn != -1)
						throw new FileReadException("Multiple SCORE columns.", reader.getLineNumber());
					scoreColumn = i;
				}
				else if (header.matches("score[<].*[>]"))
					scoreColumns.add(i);
				else if (header.equals(RED_COLUMN_HEADER))
				{
					if (redColumn != -1)
						throw new FileReadException("Multiple RED columns.", reader.getLineNumber());
					redColumn = i;
				}
				else if (header.equals(GREEN_COLUMN_HEADER))
				{
					if (greenColumn != -1)
						throw new FileReadException("Multiple GREEN columns.", reader.getLineNumber());
					greenColumn = i;
				}
				else if (header.equals(BLUE_COLUMN_HEADER))
				{
					if (blueColumn != -1)
						throw new FileReadException("Multiple BLUE columns.", reader.getLineNumber());
					blueColumn = i;
				}
				else
					throw new FileReadException(FileParser.formatFileNameForErrorMessage(header.toUpperCase()) + " is not a valid column header.", reader.getLineNumber());
				// For a header of the form name<label>, the label between the first < and the last
				// > must not be blank and must not contain <, >, [, ], _, a double quote or a tab;
				// e.g. weight<Total citations> passes and weight<a_b> fails.
				if (header.matches(".*?[<].*[>]"))
				{
					String label = parsedHeaderLine.get(i).replaceFirst("(.*?[<])(.*)([>])", "$2");
					if (label.matches("(.*[<>\\[\\]_\"\t].*)|(\\s)*"))
						throw new FileReadException(FileParser.formatFileNameForErrorMessage(header.toUpperCase()) + " is not a valid column header.", reader.getLineNumber());
				}
				
			}
			// Labelled weight columns must differ ignoring case, e.g. weight<Links> and
			// WEIGHT<links> collide; labelled score columns follow the same rule below.
			if (weightColumns.size() > 1)
				for (int i = 0; i < weightColumns.size() - 1; i++)
					for (int j = i + 1; j < weightColumns.size(); j++)
						if (parsedHeaderLine.get(weightColumns.get(i)).equalsIgnoreCase(parsedHeaderLine.get(weightColumns.get(j))))
							throw new FileReadException("Multiple " + parsedHeaderLine.get(weightColumns.get(i)).toUpperCase() + " columns.", reader.getLineNumber());
			if (scoreColumns.size() > 1)
				for (int i = 0; i < scoreColumns.size() - 1; i++)
					for (int j = i + 1; j < scoreColumns.size(); j++)
						if (parsedHeaderLine.get(scoreColumns.get(i)).equalsIgnoreCase(parsedHeaderLine.get(scoreColumns.get(j))))
							throw new FileReadException("Multiple " + parsedHeaderLine.get(scoreColumns.get(i)).toUpperCase() + " columns.", reader.getLineNumber());

			// Check invalid combinations of columns.
			if (idColumn == -1 && labelColumn == -1)
				throw new FileReadException("There must be an ID column or a LABEL column.", reader.getLineNumber());
			// Combination rules: an ID or LABEL column must exist; SUBLABEL needs LABEL; X and Y
			// come as a pair, as do RED, GREEN and BLUE; NORMALIZED WEIGHT excludes every weight
			// column; colors exclude every score column.
			if (labelColumn == -1 && sublabelColumn != -1)
				throw new FileReadException("If there is a SUBLABEL column, there must be a LABEL column as well.", reader.getLineNumber());
			if (xColumn == -1 && yColumn != -1 || xColumn != -1 && yColumn == -1)
				throw new FileReadException("The X and Y columns must be used together.", reader.getLineNumber());
			if (weightColumn != -1 && normalizedWeightColumn != -1)
				throw new FileReadException("The WEIGHT and NORMALIZED WEIGHT columns cannot be used together.", reader.getLineNumber());
			if (normalizedWeightColumn != -1 && !weightColumns.isEmpty())
				throw new FileReadException("The NORMALIZED WEIGHT and "
						+ parsedHeaderLine.get(weightColumns.get(0)).toUpperCase() + " columns cannot be used together.", reader.getLineNumber());
			// A plain weight column may sit only beside weight<Links> and weight<Total link
			// strength>, compared ignoring case; any other labelled weight column fails.
			if (weightColumn != -1 && !weightColumns.isEmpty())
				for (int i = 0; i < weightColumns.size(); i++)
					if (!parsedHeaderLine.get(weightColumns.get(i)).equalsIgnoreCase("weight") &&
						!parsedHeaderLine.get(weightColumns.get(i)).equalsIgnoreCase("weight<" + LINKS_WEIGHT_LABEL + ">") &&
						!parsedHeaderLine.get(weightColumns.get(i)).equalsIgnoreCase("weight<" + TOTAL_LINK_STRENGTH_WEIGHT_LABEL + ">"))
						throw new FileReadException("The WEIGHT and " + parsedHeaderLine.get(weightColumns.get(i)).toUpperCase()
							+ " columns cannot be used together.", reader.getLineNumber());
			if (scoreColumn != -1 && !scoreColumns.isEmpty())
				throw new FileReadException(
						"The SCORE and " + parsedHeaderLine.get(scoreColumns.get(0)).toUpperCase() + " columns cannot be used together.",
						reader.getLineNumber());
			if (scoreColumn != -1 && (redColumn != -1 || greenColumn != -1 || blueColumn != -1))
				throw new FileReadException("The SCORE column and the RED, GREEN, and BLUE columns cannot be used together.",
						reader.getLineNumber());
			if (!scoreColumns.isEmpty() && (redColumn != -1 || greenColumn != -1 || blueColumn != -1))
				throw new FileReadException("The " + parsedHeaderLine.get(scoreColumns.get(0)).toUpperCase()
						+ " column and the RED, GREEN, and BLUE columns cannot be used together.", reader.getLineNumber());
			if ((redColumn != -1 || greenColumn != -1 || blueColumn != -1) && (redColumn == -1 || greenColumn == -1 || blueColumn == -1))
				throw new FileReadException("The RED, GREEN, and BLUE columns must be used together.",
						reader.getLineNumber());

			// Read data lines.
			int nColumns = parsedHeaderLine.size();
			// The loop ends when parseDelimitedLine yields null after the last line; each data
			// line must have exactly as many fields as the header.
			Vector<String> parsedLine = FileParser.parseDelimitedLine(reader.readLine(), delimiter, reader.getLineNumber());
			while (parsedLine != null)
			{
				if (parsedLine.size() != nColumns)
					throw new FileReadException("Incorrect number of columns.", reader.getLineNumber());
				parsedLines.add(parsedLine);
				// Line numbers are kept beside each parsed line so that errors found later during
				// value parsing can name the source line.
				lineNumbers.add(reader.getLineNumber());
				parsedLine = FileParser.parseDelimitedLine(reader.readLine(), delimiter, reader.getLineNumber());
			}
			reader.close();
		}
		finally
		{
			if (reader != null)
				reader.close();
		}

		int nItems = parsedLines.size();
		// Items are counted after all lines are read, so a header with only two data lines fails
		// here.
		if (nItems < MIN_N_ITEMS)
			throw new FileReadException("There must be at least three items.");

		// Read data.
		if (idColumn != -1)
		{
			ids = new Vector<String>(nItems);
			// ids is still empty, so uniqueIds starts empty; a duplicate shows when the set stops
			// growing with the vector, e.g. IDs a, b, a give sizes 3 and 2 at the third line.
			TreeSet<String> uniqueIds = new TreeSet<String>(ids);
			for (int i = 0; i < nItems; i++)
			{
				String id = FileParser.parseId(parsedLines.get(i).get(idColumn), lineNumbers.get(i));
				ids.add(id);
				uniqueIds.add(id);
				if (ids.size() != uniqueIds.size())
					throw new FileReadException("The ID of an item must be unique.", lineNumbers.get(i));
			}
		}
		if (labelColumn != -1)
		{
			labels = new Vector<String>(nItems);
			for (int i = 0; i < nItems; i++)
				labels.add(parsedLines.get(i).get(labelColumn));
		}
		if (sublabelColumn != -1)
		{
			sublabels = new Vector<String>(nItems);
			for (int i = 0; i < nItems; i++)
				sublabels.add(parsedLines.get(i).get(sublabelColumn));
		}
		if (descriptionColumn != -1)
		{
			descriptions = new Vector<String>(nItems);
			for (int i = 0; i < nItems; i++)
				descriptions.add(parsedLines.get(i).get(descriptionColumn));
		}
		if (URLColumn != -1)
		{
			URLs = new Vector<URL>(nItems);
			for (int i = 0; i < nItems; i++)
				URLs.add(FileParser.parseURL(parsedLines.get(i).get(URLColumn), lineNumbers.get(i)));
		}
		if (xColumn != -1)
		{
			layout = new Layout(nItems);
			for (int i = 0; i < nItems; i++)
			{
				Vector<String> parsedLine = parsedLines.get(i);
				// Each coordinate is parsed with its source line number for error messages.
				layout.setCoordinates(i, new double[] { FileParser.parseCoordinate(parsedLine.get(xColumn), lineNumbers.get(i)),
						FileParser.parseCoordinate(parsedLine.get(yColumn), lineNumbers.get(i)) });
			}
		}
		if (clusterColumn != -1)
		{
			clustering = new Vector<Integer>(nItems);
			for (int i = 0; i < nItems; i++)
				clustering.add(FileParser.parseCluster(parsedLines.get(i).get(clusterColumn), true, 1, maxNClusters, lineNumbers.get(i)));
			
		}
		if (normalizedWeightColumn != -1)
		{
			normalizedWeights = new Vector<Double>(nItems);
			for (int i = 0; i < nItems; i++)
				normalizedWeights.add(FileParser.parseNormalizedWeight(parsedLines.get(i).get(normalizedWeightColumn), lineNumbers.get(i)));
		}
		if (!weightColumns.isEmpty())
		{
			weightAttributes = new FileDataValues(WEIGHT_COLUMN_HEADER);
			for (int j = 0; j < weightColumns.size(); j++)
			{
				int column = weightColumns.get(j);
				String label = null;
				// A plain weight column gets a null label; a labelled one gets the text between
				// its first < and last > in its original case.
				if (parsedHeaderLine.get(column).matches("(.*?[<])(.*)([>])"))
					label = parsedHeaderLine.get(column).replaceFirst("(.*?[<])(.*)([>])", "$2");
				Vector<Double> values = new Vector<Double>(nItems);
				for (int i = 0; i < nItems; i++)
					values.add(FileParser.parseWeight(parsedLines.get(i).get(column), lineNumbers.get(i)));
				weightAttributes.addAttribute(label, values);
			}
		}
		// A single score column becomes one unlabelled attribute; the header rules exclude having
		// both kinds, so at most one of the two score blocks runs.
		if (scoreColumn != -1)
		{
			Vector<Double> scores = new Vector<Double>(nItems);
			for (int i = 0; i < nItems; i++)
				scores.add(FileParser.parseScore(parsedLines.get(i).get(scoreColumn), true, lineNumbers.get(i)));
			scoreAttributes = new FileDataValues(SCORE_COLUMN_HEADER, scores);
		}
		if (!scoreColumns.isEmpty())
		{
			scoreAttributes = new FileDataValues(SCORE_COLUMN_HEADER);
			for (int j = 0; j < scoreColumns.size(); j++)
			{
				int column = scoreColumns.get(j);
				String label = parsedHeaderLine.get(column).replaceFirst("(.*?[<])(.*)([>])", "$2");
				Vector<Double> values = new Vector<Double>(nItems);
				for (int i = 0; i < nItems; i++)
					values.add(FileParser.parseScore(parsedLines.get(i).get(column), true, lineNumbers.get(i)));
				scoreAttributes.addAttribute(label, values);
			}
		}
		// The header rules ensure green and blue columns exist whenever red does.
		if (redColumn != -1)
		{
			colors = new Vector<Color>(nItems);
			for (int i = 0; i < nItems; i++)
			{
				Vector<String> parsedLine = parsedLines.get(i);
				colors.add(FileParser.parseColor(parsedLine.get(redColumn), parsedLine.get(greenColumn), parsedLine.get(blueColumn), lineNumbers.get(i)));
			}
		}
	}

	/**
	 * Reads a LanvoNix network file.
	 * 
	 * @param inputStream
	 *            input stream
	 * @param charset
	 *            character set
	 * @throws IOException
	 *             when file cannot be read
	 */
	private void readNetworkFile(InputStream inputStream, Charset charset) throws IOException
	{
		LineNumberReader reader = null;
		Vector<Vector<String>> parsedLines = new Vector<Vector<String>>();
		Vector<Integer> lineNumbers = new Vector<Integer>();
		int nColumns = 0;
		try
		{
			// Read data.
			reader = new LineNumberReader(new CharsetInputStreamReader(inputStream, charset));
			// The first line decides the format: 2 columns give unweighted pairs, 3 give weighted
			// pairs, and more than 3 give an adjacency matrix whose rows start with an ID.
			String line = reader.readLine();
			if (line == null)
				throw new FileReadException("File is empty.");
			char delimiter = FileParser.detectLineDelimiter(line);
			Vector<String> parsedLine = FileParser.parseDelimitedLine(line, delimiter, reader.getLineNumber());
			nColumns = parsedLine.size();
			if (nColumns < 2)
				throw new FileReadException("There must be at least two columns in a network file.");
			// Matrix rows: the first field is the row's ID and must be unique; IDs already set by
			// a map file take priority over the row IDs.
			if (nColumns > 3)
			{
				TreeSet<String> uniqueIds = new TreeSet<String>();
				while (parsedLine != null)
				{
					if (parsedLine.size() != nColumns)
						throw new FileReadException("Incorrect number of columns.", reader.getLineNumber());
					String id = FileParser.parseId(parsedLine.get(0), reader.getLineNumber());
					if (uniqueIds.contains(id))
						throw new FileReadException("The ID of an item must be unique.", reader.getLineNumber());
					uniqueIds.add(id);
					parsedLines.add(parsedLine);
					lineNumbers.add(reader.getLineNumber());
					parsedLine = FileParser.parseDelimitedLine(reader.readLine(), delimiter, reader.getLineNumber());
				}
				// Without a map file, the row IDs in sorted string order become the items, e.g.
				// rows 10, 2, 1 give items "1", "10", "2".
				if (ids == null)
					ids = new Vector<String>(uniqueIds);
			}
			else if (ids == null)
			{
				// Pair files without a map file: every ID seen in the first two columns becomes an
				// item, in sorted string order.
				TreeSet<String> uniqueIds = new TreeSet<String>();
				while (parsedLine != null)
				{
					if (parsedLine.size() != nColumns)
						throw new FileReadException("Incorrect number of columns.", reader.getLineNumber());
					uniqueIds.add(FileParser.parseId(parsedLine.get(0), reader.getLineNumber()));
					uniqueIds.add(FileParser.parseId(parsedLine.get(1), reader.getLineNumber()));
					parsedLines.add(parsedLine);
					lineNumbers.add(reader.getLineNumber());
					parsedLine = FileParser.parseDelimitedLine(reader.readLine(), delimiter, reader.getLineNumber());
				}
				ids = new Vector<String>(uniqueIds);
			}
			else
			{
				// Pair files with a map file: the map file's IDs stay, and pairs are resolved
				// against them after reading.
				while (parsedLine != null)
				{
					if (parsedLine.size() != nColumns)
						throw new FileReadException("Incorrect number of columns.", reader.getLineNumber());
					parsedLines.add(parsedLine);
					lineNumbers.add(reader.getLineNumber());
					parsedLine = FileParser.parseDelimitedLine(reader.readLine(), delimiter, reader.getLineNumber());
				}
			}
			reader.close();
		}
		finally
		{
			if (reader != null)
				reader.close();
		}

		// The item count is the number of IDs, which with a map file is the map's item count even
		// if the network mentions fewer.
		int nItems = ids.size();
		if (nItems < MIN_N_ITEMS)
			throw new FileReadException("There must be at least three items.");

		// Create network.
		SortedItemIds sortedIds = new SortedItemIds(ids);
		NetworkHelper networkHelper = new NetworkHelper(nItems);
		boolean invalidID = false;
		if (nColumns <= 3)
		{
			// Sparse network.
			for (int k = 0; k < parsedLines.size(); k++)
			{
				Vector<String> parsedLine = parsedLines.get(k);
				int i = sortedIds.getIndex(FileParser.parseId(parsedLine.get(0), lineNumbers.get(k)));
				int j = sortedIds.getIndex(FileParser.parseId(parsedLine.get(1), lineNumbers.get(k)));
				if (i >= 0 && j >= 0)
					networkHelper.addEdge(i, j, nColumns == 2 ? 1 : FileParser.parseCooccurrence(parsedLine.get(2), lineNumbers.get(k)));
				else
					invalidID = true;
			}
		}
		else
		{
			// Adjacency matrix.
			if (nColumns != parsedLines.size() + 1)
				throw new FileReadException("The number of columns in a non-sparse network file must be equal to the number of lines plus one.");
			// Row IDs are resolved once; column l of every row uses the ID of row l, so columns
			// follow row order, not the order of ids.
			int[] indices = new int[parsedLines.size()];
			for (int k = 0; k < parsedLines.size(); k++)
				indices[k] = sortedIds.getIndex(FileParser.parseId(parsedLines.get(k).get(0), lineNumbers.get(k)));
			for (int k = 0; k < parsedLines.size(); k++)
			{
				Vector<String> parsedLine = parsedLines.get(k);
				for (int l = 0; l < parsedLines.size(); l++)
					if (indices[k] >= 0 && indices[l] >= 0)
						networkHelper.addEdge(indices[k], indices[l], FileParser.parseCooccurrence(parsedLine.get(l + 1), lineNumbers.get(k)));
					else
						invalidID = true;
			}
		}
		if (invalidID)
		{
			// The warning dialog is modal; off the event thread it runs there through
			// invokeAndWait so reading waits for the user, and an interruption or a failure inside
			// the dialog is ignored.
			if (EventQueue.isDispatchThread())
				JOptionPane.showMessageDialog(null, "Some IDs in the network file cannot be found in the map file.\n\n", "Warning", JOptionPane.WARNING_MESSAGE);
			else
				try
				{
					SwingUtilities.invokeAndWait(new Runnable()
					{
						public void run()
						{
							JOptionPane.showMessageDialog(null, "Some IDs in the network file cannot be found in the map file.\n\n", "Warning",
									JOptionPane.WARNING_MESSAGE);
						}
					});
				}
				catch (InvocationTargetException | InterruptedException e)
				{
					// Just proceed.
				}
		}
		unnormalizedNetwork = networkHelper.getNetwork();
	}

	/**
	 * Reads a LanvoNix JSON file.
	 * 
	 * @param inputStream input stream
	 * @param charset character set
	 * @throws IOException when file cannot be read
	 */
	private void readJSONFile(InputStream inputStream, Charset charset) throws IOException
	{
		// The whole stream is parsed into one object, which must contain a network object; its
		// items and links arrays are both optional.
		JSONTokener tokener = new JSONTokener(new CharsetInputStreamReader(inputStream, charset));
		JSONObject dataObject = new JSONObject(tokener);
		if (dataObject == null || !dataObject.has("network"))
			throw new IOException("Invalid JSON data format.");
		JSONObject networkObject = dataObject.getJSONObject("network");
		if (networkObject.has("items"))
		{
			JSONArray itemObjects = networkObject.getJSONArray("items");
			int nItemObjects = itemObjects.length();
			if (nItemObjects < MIN_N_ITEMS)
				throw new FileReadException("There must be at least three items.");
			// Optional fields start false and turn true if any item has them; coordinates and
			// weight fields start true and stay true only if every item has them.
			boolean idField = false;
			boolean labelField = false;
			boolean descriptionField = false;
			boolean URLField = false;
			boolean xField = true;
			boolean yField = true;
			boolean clusterField = false;
			boolean weightField = true;
			boolean weightsField = true;
			boolean scoreField = false;
			boolean scoresField = false;
			for (int i = 0; i < nItemObjects; i++)
			{
				idField |= itemObjects.getJSONObject(i).has(ID_COLUMN_HEADER);
				labelField |= itemObjects.getJSONObject(i).has(LABEL_COLUMN_HEADER);
				descriptionField |= itemObjects.getJSONObject(i).has(DESCRIPTION_COLUMN_HEADER);
				URLField |= itemObjects.getJSONObject(i).has(URL_COLUMN_HEADER);
				xField &= itemObjects.getJSONObject(i).has(X_COLUMN_HEADER);
				yField &= itemObjects.getJSONObject(i).has(Y_COLUMN_HEADER);
				clusterField |= itemObjects.getJSONObject(i).has(CLUSTER_COLUMN_HEADER);
				weightField &= itemObjects.getJSONObject(i).has(WEIGHT_COLUMN_HEADER);
				weightsField &= itemObjects.getJSONObject(i).has(WEIGHT_COLUMN_HEADER + "s");
				scoreField |= itemObjects.getJSONObject(i).has(SCORE_COLUMN_HEADER);
				scoresField |= itemObjects.getJSONObject(i).has(SCORE_COLUMN_HEADER + "s");
			}
			if (idField)
			{
				ids = new Vector<String>(nItemObjects);
				for (int i = 0; i < nItemObjects; i++)
				{
					// An item without an id passes an empty string to parseId; -1 is given as line
					// number since JSON values carry none.
					String id = "";
					if (itemObjects.getJSONObject(i).has(ID_COLUMN_HEADER))
						id = itemObjects.getJSONObject(i).get(ID_COLUMN_HEADER).toString();
					ids.add(FileParser.parseId(id, -1));
				}
			}
			if (labelField)
			{
				labels = new Vector<String>(nItemObjects);
				for (int i = 0; i < nItemObjects; i++)
				{
					String label = "";
					if (itemObjects.getJSONObject(i).has(LABEL_COLUMN_HEADER))
						label = itemObjects.getJSONObject(i).get(LABEL_COLUMN_HEADER).toString();
					labels.add(label);
				}
			}
			if (descriptionField)
			{
				descriptions = new Vector<String>(nItemObjects);
				for (int i = 0; i < nItemObjects; i++)
				{
					String description = "";
					if (itemObjects.getJSONObject(i).has(DESCRIPTION_COLUMN_HEADER))
						description = itemObjects.getJSONObject(i).get(DESCRIPTION_COLUMN_HEADER).toString();
					descriptions.add(description);
				}
			}
			if (URLField)
			{
				URLs = new Vector<URL>(nItemObjects);
				for (int i = 0; i < nItemObjects; i++)
				{
					String url = "";
					if (itemObjects.getJSONObject(i).has(URL_COLUMN_HEADER))
						url = itemObjects.getJSONObject(i).get(URL_COLUMN_HEADER).toString();
					URLs.add(FileParser.parseURL(url, -1));
				}
			}
			// Coordinates are read only when every item has both x and y; otherwise layout keeps
			// its previous value.
			if (xField && yField)
			{
				layout = new Layout(nItemObjects);
				for (int i = 0; i < nItemObjects; i++)
				{
					String x = itemObjects.getJSONObject(i).get(X_COLUMN_HEADER).toString();
					String y = itemObjects.getJSONObject(i).get(Y_COLUMN_HEADER).toString();
					layout.setCoordinates(i, new double[] { FileParser.parseCoordinate(x, -1), FileParser.parseCoordinate(y, -1) });
				}
			}
			if (clusterField)
			{
				clustering = new Vector<Integer>(nItemObjects);
				for (int i = 0; i < nItemObjects; i++)
				{
					String cluster = "";
					if (itemObjects.getJSONObject(i).has(CLUSTER_COLUMN_HEADER))
						cluster = itemObjects.getJSONObject(i).get(CLUSTER_COLUMN_HEADER).toString();
					clustering.add(FileParser.parseCluster(cluster, true, 1, maxNClusters, -1));
				}
			}
			// This fails only when every item has both weight and weights.
			if (weightsField && weightField) 
				throw new FileReadException("The WEIGHTS and WEIGHT attributes cannot be used together.");
			if (weightsField)
			{
				Vector<String> weightAttributeHeaders = new Vector<String>();
				// Labelled weight names come from the first item's weights object, in the order
				// its keySet yields them, and are then narrowed to the names every item has.
				JSONObject weightObject = itemObjects.getJSONObject(0).getJSONObject(WEIGHT_COLUMN_HEADER + "s");
				for (String key : weightObject.keySet())
				{
					if (!weightAttributeHeaders.contains(key))
						weightAttributeHeaders.add(key);
				}
				for (int i = 0; i < nItemObjects; i++)
				{
					// Counting down lets remove(j) run without skipping the name after it.
					for (int j = weightAttributeHeaders.size() - 1; j >= 0; j--)
					{
						if (!itemObjects.getJSONObject(i).getJSONObject(WEIGHT_COLUMN_HEADER + "s").has(weightAttributeHeaders.get(j)))
							weightAttributeHeaders.remove(j);
					}
				}
				// If no name is shared by all items, no weights are stored.
				if (!weightAttributeHeaders.isEmpty())
				{
					@SuppressWarnings("unchecked")
					Vector<Double>[] weights = new Vector[weightAttributeHeaders.size()];
					for (int j = 0; j < weightAttributeHeaders.size(); j++)
						weights[j] = new Vector<Double>();
					for (int i = 0; i < nItemObjects; i++)
					{
						for (int j = 0; j < weightAttributeHeaders.size(); j++)
						{
							String weight = "";
							if (itemObjects.getJSONObject(i).getJSONObject(WEIGHT_COLUMN_HEADER + "s").has(weightAttributeHeaders.get(j)))
								weight = itemObjects.getJSONObject(i).getJSONObject(WEIGHT_COLUMN_HEADER + "s").get(weightAttributeHeaders.get(j)).toString();
							weights[j].add(FileParser.parseWeight(weight, -1));
						}
					}
					weightAttributes = new FileDataValues(WEIGHT_COLUMN_HEADER);
					for (int j = 0; j < weightAttributeHeaders.size(); j++)
						weightAttributes.addAttribute(weightAttributeHeaders.get(j), weights[j]);
				}
			}
			else if (weightField)
			{
				// A single weight per item becomes one unlabelled weight column.
				Vector<Double> weights = new Vector<Double>(nItemObjects);
				for (int i = 0; i < nItemObjects; i++)
				{
					String weight = "";
					if (itemObjects.getJSONObject(i).has(WEIGHT_COLUMN_HEADER))
						weight = itemObjects.getJSONObject(i).get(WEIGHT_COLUMN_HEADER).toString();
					weights.add(FileParser.parseWeight(weight, -1));
				}
				weightAttributes = new FileDataValues(WEIGHT_COLUMN_HEADER, weights);
			}
			// Score fields need only appear in some item, so the conflict fails when any item has
			// score and any item, the same or another, has scores.
			if (scoresField && scoreField) 
				throw new FileReadException("The SCORES and SCORE attributes cannot be used together.");
			if (scoresField)
			{
				// Score names are collected from every item; an item missing a name passes an
				// empty string to parseScore.
				Vector<String> scoreAttributeHeaders = new Vector<String>();
				for (int i = 0; i < nItemObjects; i++)
				{
					if (itemObjects.getJSONObject(i).has(SCORE_COLUMN_HEADER + "s"))
					{
						JSONObject scoreObject = itemObjects.getJSONObject(i).getJSONObject(SCORE_COLUMN_HEADER + "s");
						for (String key : scoreObject.keySet())
						{
							if (!scoreAttributeHeaders.contains(key))
								scoreAttributeHeaders.add(key);
						}
					}
				}
				if (!scoreAttributeHeaders.isEmpty())
				{
					@SuppressWarnings("unchecked")
					Vector<Double>[] scores = new Vector[scoreAttributeHeaders.size()];
					for (int j = 0; j < scoreAttributeHeaders.size(); j++)
						scores[j] = new Vector<Double>();
					for (int i = 0; i < nItemObjects; i++)
					{
						for (int j = 0; j < scoreAttributeHeaders.size(); j++)
						{
							String score = "";
							if (itemObjects.getJSONObject(i).has(SCORE_COLUMN_HEADER + "s") &&
								itemObjects.getJSONObject(i).getJSONObject(SCORE_COLUMN_HEADER + "s").has(scoreAttributeHeaders.get(j)))
								score = itemObjects.getJSONObject(i).getJSONObject(SCORE_COLUMN_HEADER + "s").get(scoreAttributeHeaders.get(j)).toString();
							scores[j].add(FileParser.parseScore(score, true, -1));
						}
					}
					scoreAttributes = new FileDataValues(SCORE_COLUMN_HEADER);
					for (int j = 0; j < scoreAttributeHeaders.size(); j++)
						scoreAttributes.addAttribute(scoreAttributeHeaders.get(j), scores[j]);
				}
			}
			else if (scoreField)
			{
				Vector<Double> scores = new Vector<Double>(nItemObjects);
				for (int i = 0; i < nItemObjects; i++)
				{
					String score = "";
					if (itemObjects.getJSONObject(i).has(SCORE_COLUMN_HEADER))
						score = itemObjects.getJSONObject(i).get(SCORE_COLUMN_HEADER).toString();
					scores.add(FileParser.parseScore(score, true, -1));
				}
				scoreAttributes = new FileDataValues(SCORE_COLUMN_HEADER, scores);
			}
		}
		if (networkObject.has("links"))
		{
			JSONArray linkObjects = networkObject.getJSONArray("links");
			int nLinkObjects = linkObjects.length();
			if (nLinkObjects > 0)
			{
				// Create network.
				if (ids == null)
				{
					// Without item IDs, IDs come from the links' source_id and target_id values,
					// in sorted string order.
					TreeSet<String> uniqueIds = new TreeSet<String>();
					for (int k = 0; k < nLinkObjects; k++)
					{
						JSONObject linkObject = linkObjects.getJSONObject(k);
						if (linkObject.has("source_" + ID_COLUMN_HEADER))
							uniqueIds.add(FileParser.parseId(linkObject.get("source_" + ID_COLUMN_HEADER).toString(), -1));
						if (linkObject.has("target_" + ID_COLUMN_HEADER))
							uniqueIds.add(FileParser.parseId(linkObject.get("target_" + ID_COLUMN_HEADER).toString(), -1));
					}
					ids = new Vector<String>(uniqueIds);
				}
				SortedItemIds sortedIds = new SortedItemIds(ids);
				NetworkHelper networkHelper = new NetworkHelper(ids.size());
				boolean invalidID = false;
				for (int k = 0; k < nLinkObjects; k++)
				{
					JSONObject linkObject = linkObjects.getJSONObject(k);
					// Every link needs source_id and target_id; strength defaults to 1 when
					// absent.
					if (!linkObject.has("source_" + ID_COLUMN_HEADER))
						throw new FileReadException("Link without SOURCE_" + ID_COLUMN_HEADER.toUpperCase() + ".", -1);
					if (!linkObject.has("target_" + ID_COLUMN_HEADER))
						throw new FileReadException("Link without TARGET_" + ID_COLUMN_HEADER.toUpperCase() + ".", -1);
					int i = sortedIds.getIndex(linkObject.get("source_" + ID_COLUMN_HEADER).toString());
					int j = sortedIds.getIndex(linkObject.get("target_" + ID_COLUMN_HEADER).toString());
					double strength = 1;
					if (linkObject.has("strength"))
						strength = FileParser.parseCooccurrence(linkObject.get("strength").toString(), -1);
					// A link with an unknown ID is skipped, and one warning is shown after all
					// links are read.
					if (i >= 0 && j >= 0)
						networkHelper.addEdge(i, j, strength);
					else
						invalidID = true;
				}
				if (invalidID)
				{
					if (EventQueue.isDispatchThread())
						JOptionPane.showMessageDialog(null, "Some IDs in the link objects cannot be found in the item objects.\n\n", "Warning", JOptionPane.WARNING_MESSAGE);
					else
						try
						{
							SwingUtilities.invokeAndWait(new Runnable()
							{
								public void run()
								{
									JOptionPane.showMessageDialog(null, "Some IDs in the link objects cannot be found in the item objects.\n\n", "Warning",
											JOptionPane.WARNING_MESSAGE);
								}
							});
						}
						catch (InvocationTargetException | InterruptedException e)
						{
							// Just proceed.
						}
				}
				unnormalizedNetwork = networkHelper.getNetwork();
			}
		}
	}
	
	/**
	 * Reads a Pajek network file.
	 * 
	 * @param inputStream input stream
	 * @param charset character set
	 * @throws IOException when file cannot be read
	 */
	private void readPajekNetworkFile(InputStream inputStream, Charset charset) throws IOException
	{
		LineNumberReader reader = null;
		try 
		{
			reader = new LineNumberReader(new CharsetInputStreamReader(inputStream, charset));
			// Lines before *Vertices are skipped; the *Vertices line must give the vertex count,
			// at least MIN_N_ITEMS.
			String line = FileParser.skipLinesPajekFile(reader, reader.readLine(), "*Vertices");
			Vector<String> parsedLine = FileParser.parseDelimitedLinePajekFile(line);
			if (parsedLine == null)
				throw new FileReadException("Cannot find *Vertices.");
			if (parsedLine.size() < 2)
				throw new FileReadException("*Vertices must be followed by the number of vertices.", reader.getLineNumber());
			if (!FileParser.isInt(parsedLine.get(1)))
				throw new FileReadException("The number of vertices must be an integer.", reader.getLineNumber());
			int nVertices = Integer.parseInt(parsedLine.get(1));
			if (nVertices < MIN_N_ITEMS)
				throw new FileReadException("The number of vertices must be at least three.", reader.getLineNumber());
			// readVerticesFromPajekFile returns the first line after the vertex list, which is the
			// next section header or null at end of file.
			line = readVerticesFromPajekFile(reader, nVertices);
			parsedLine = FileParser.parseDelimitedLinePajekFile(line);
			NetworkHelper networkHelper = new NetworkHelper(nVertices);
			// Each section may appear once; *Arcs and *Edges may be combined, as may *Arcslist and
			// *Edgeslist, but pair and list forms may not mix and *Matrix stands alone.
			boolean arcsHaveBeenRead = false;
			boolean arcsListHasBeenRead = false;
			boolean edgesHaveBeenRead = false;
			boolean edgesListHasBeenRead = false;
			boolean matrixHasBeenRead = false;
			while (parsedLine != null)
			{
				// Section names match ignoring case, while *Events is matched by a case-sensitive
				// prefix.
				if (parsedLine.get(0).equalsIgnoreCase("*Arcs"))
				{
					if (arcsHaveBeenRead)
						throw new FileReadException("*Arcs cannot be used more than once.", reader.getLineNumber());
					if (arcsListHasBeenRead || edgesListHasBeenRead || matrixHasBeenRead)
						throw new FileReadException("*Arcs cannot be used together with *Arcslist, *Edgeslist, and *Matrix.", reader.getLineNumber());
					// Each section reader consumes its lines and returns the next header line,
					// which drives the next pass of this loop.
					line = readArcsFromPajekFile(reader, nVertices, networkHelper);
					arcsHaveBeenRead = true;
				}
				else if (parsedLine.get(0).equalsIgnoreCase("*Arcslist"))
				{
					if (arcsListHasBeenRead)
						throw new FileReadException("*Arcslist cannot be used more than once.", reader.getLineNumber());
					if (arcsHaveBeenRead || edgesHaveBeenRead || matrixHasBeenRead)
						throw new FileReadException("*Arcslist cannot be used together with *Arcs, *Edges, and *Matrix.", reader.getLineNumber());
					line = readArcsListFromPajekFile(reader, nVertices, networkHelper);
					arcsListHasBeenRead = true;
				}
				else if (parsedLine.get(0).equalsIgnoreCase("*Edges"))
				{
					if (edgesHaveBeenRead)
						throw new FileReadException("*Edges cannot be used more than once.", reader.getLineNumber());
					if (arcsListHasBeenRead || edgesListHasBeenRead || matrixHasBeenRead)
						throw new FileReadException("*Edges cannot be used together with *Arcslist, *Edgeslist, and *Matrix.", reader.getLineNumber());
					line = readEdgesFromPajekFile(reader, nVertices, networkHelper);
					edgesHaveBeenRead = true;
				}
				else if (parsedLine.get(0).equalsIgnoreCase("*Edgeslist"))
				{
					if (edgesListHasBeenRead)
						throw new FileReadException("*Edgeslist cannot be used more than once.", reader.getLineNumber());
					if (arcsHaveBeenRead || edgesHaveBeenRead || matrixHasBeenRead)
						throw new FileReadException("*Edgeslist cannot be used together with *Arcs, *Edges, and *Matrix.", reader.getLineNumber());
					line = readEdgesListFromPajekFile(reader, nVertices, networkHelper);
					edgesListHasBeenRead = true;
				}
				else if (parsedLine.get(0).equalsIgnoreCase("*Matrix"))
				{
					if (matrixHasBeenRead)
						throw new FileReadException("*Matrix cannot be used more than once.", reader.getLineNumber());
					if (arcsHaveBeenRead || arcsListHasBeenRead || edgesHaveBeenRead || edgesListHasBeenRead)
						throw new FileReadException("*Matrix cannot be used together with *Arcs, *Arcslist, *Edges, and *Edgeslist.", reader.getLineNumber());
					line = readMatrixFromPajekFile(reader, nVertices, networkHelper);
					matrixHasBeenRead = true;
				}
				else if (parsedLine.get(0).startsWith("*Events"))
					throw new FileReadException("Time event networks are not supported.", reader.getLineNumber());
				else
					throw new FileReadException(parsedLine.get(0) + " is not supported.", reader.getLineNumber());
				parsedLine = FileParser.parseDelimitedLinePajekFile(line);
			}
			reader.close();
			// Arcs and edges both go through addEdge, so arcs are stored the same way as edges.
			unnormalizedNetwork = networkHelper.getNetwork();
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
	}
	
	/**
	 * Reads vertices from a Pajek network file.
	 * 
	 * @param reader line number reader
	 * @param nVertices number of vertices
	 * @return last read line
	 * @throws IOException when file cannot be read
	 */
	private String readVerticesFromPajekFile(LineNumberReader reader, int nVertices) throws IOException
	{
		// When the first line after *Vertices is already a section or end of file, IDs are just
		// "1" to nVertices and no labels or coordinates are set.
		String line = FileParser.skipEmptyLinesPajekFile(reader);
		Vector<String> parsedLine = FileParser.parseDelimitedLinePajekFile(line);
		if (parsedLine == null || parsedLine.get(0).startsWith("*"))
		{
			ids = new Vector<String>(nVertices);
			for (int i = 1; i <= nVertices; i++)
				ids.add("" + i);
		}
		else
		{
			// Otherwise IDs start as nulls so repeated indices can be caught, labels start empty
			// if the first line has a label, and a layout is created if the first line has two
			// numbers after the label.
			ids = new Vector<String>(nVertices);
			for (int i = 0; i < nVertices; i++)
				ids.add(null);
			if (parsedLine.size() >= 2)
			{
				labels = new Vector<String>(nVertices);
				for (int i = 0; i < nVertices; i++)
					labels.add("");
			}
			if (parsedLine.size() >= 4 && FileParser.isDouble(parsedLine.get(2)) && FileParser.isDouble(parsedLine.get(3)))
				layout = new Layout(nVertices);
		}
		int nVerticesFound = 0;
		while (parsedLine != null && !parsedLine.get(0).startsWith("*"))
		{
			if (!FileParser.isInt(parsedLine.get(0)))
				throw new FileReadException("The index of a vertex must be an integer.", reader.getLineNumber());
			int vertex = Integer.parseInt(parsedLine.get(0)) - 1;
			if (vertex < 0 || vertex >= nVertices)
				throw new FileReadException("The index of a vertex must be between 1 and " + nVertices + ".", reader.getLineNumber());
			if (ids.get(vertex) != null)
				throw new FileReadException("The index of a vertex must be unique.", reader.getLineNumber());
			// The ID is the index text as written, e.g. "007" stays "007" though it names vertex
			// 7.
			ids.set(vertex, parsedLine.get(0));
			if (labels != null && parsedLine.size() > 1)
				labels.set(vertex, parsedLine.get(1));
			if (layout != null)
			{
				// Once the first line has coordinates, every vertex line must have them.
				if (parsedLine.size() < 4 || !FileParser.isDouble(parsedLine.get(2)) || !FileParser.isDouble(parsedLine.get(3)))
					throw new FileReadException("Cannot find the coordinates of a vertex.", reader.getLineNumber());
				layout.setCoordinates(vertex, new double[] { Double.parseDouble(parsedLine.get(2)), Double.parseDouble(parsedLine.get(3)) });
			}
			line = FileParser.skipEmptyLinesPajekFile(reader);
			parsedLine = FileParser.parseDelimitedLinePajekFile(line);
			nVerticesFound++;
		}
		// An empty list is accepted; otherwise every index must appear exactly once, since repeats
		// fail above and the count is checked here.
		if (nVerticesFound > 0 && nVerticesFound != nVertices)
			throw new FileReadException("Incorrect number of vertices.");			
		return line;
	}
	
	/**
	 * Reads arcs from a Pajek network file.
	 * 
	 * @param reader line number reader
	 * @param nVertices number of vertices
	 * @param networkHelper network helper
	 * @return last read line
	 * @throws IOException when file cannot be read
	 */
	private String readArcsFromPajekFile(LineNumberReader reader, int nVertices, NetworkHelper networkHelper) throws IOException
	{
		String line = FileParser.skipEmptyLinesPajekFile(reader);
		Vector<String> parsedLine = FileParser.parseDelimitedLinePajekFile(line);
		// Lines are read until the next line starting with * or end of file.
		while (parsedLine != null && !parsedLine.get(0).startsWith("*"))
		{
			if (parsedLine.size() < 2)
				throw new FileReadException("To specify an arc, two vertex indices are required.", reader.getLineNumber());
			if (!FileParser.isInt(parsedLine.get(0)) || !FileParser.isInt(parsedLine.get(1)))
				throw new FileReadException("To specify an arc, integer vertex indices are required.", reader.getLineNumber());
			// Indices in the file are 1-based; e.g. "3 5 2.5" adds an edge between nodes 2 and 4
			// with weight 2.5.
			int vertex1 = Integer.parseInt(parsedLine.get(0)) - 1;
			int vertex2 = Integer.parseInt(parsedLine.get(1)) - 1;
			if (vertex1 < 0 || vertex1 >= nVertices || vertex2 < 0 || vertex2 >= nVertices)
				throw new FileReadException("To specify an arc, vertex indices between 1 and " + nVertices + " are required.", reader.getLineNumber());
			double weight;
			// A missing weight means 1; a negative weight fails.
			if (parsedLine.size() > 2)
			{
				if (!FileParser.isDouble(parsedLine.get(2)))
					throw new FileReadException("The weight of an arc must be a number.", reader.getLineNumber());
				weight = Double.parseDouble(parsedLine.get(2));
				if (weight < 0)
					throw new FileReadException("The weight of an arc must be non-negative.", reader.getLineNumber());
			}
			else
				weight = 1;
			networkHelper.addEdge(vertex1, vertex2, weight);
			line = FileParser.skipEmptyLinesPajekFile(reader);
			parsedLine = FileParser.parseDelimitedLinePajekFile(line);
		}
		return line;
	}
	
	/**
	 * Reads arcs list from a Pajek network file.
	 * 
	 * @param reader line number reader
	 * @param nVertices number of vertices
	 * @param networkHelper network helper
	 * @return last read line
	 * @throws IOException when file cannot be read
	 */
	private String readArcsListFromPajekFile(LineNumberReader reader, int nVertices, NetworkHelper networkHelper) throws IOException
	{
		String line = FileParser.skipEmptyLinesPajekFile(reader);
		Vector<String> parsedLine = FileParser.parseDelimitedLinePajekFile(line);
		while (parsedLine != null && !parsedLine.get(0).startsWith("*"))
		{
			if (!FileParser.isInt(parsedLine.get(0)))
				throw new FileReadException("To specify an arc list, integer vertex indices are required.", reader.getLineNumber());
			int vertex1 = Integer.parseInt(parsedLine.get(0)) - 1;
			if (vertex1 < 0 || vertex1 >= nVertices)
				throw new FileReadException("To specify an arc list, vertex indices between 1 and " + nVertices + " are required.", reader.getLineNumber());
			// Every further field is a target of the first vertex; e.g. "1 2 3" adds edges 0–1 and
			// 0–2, each with weight 1.
			for (int i = 1; i < parsedLine.size(); i++)
			{
				if (!FileParser.isInt(parsedLine.get(i)))
					throw new FileReadException("To specify an arc list, integer vertex indices are required.", reader.getLineNumber());
				int vertex2 = Integer.parseInt(parsedLine.get(i)) - 1;
				if (vertex2 < 0 || vertex2 >= nVertices)
					throw new FileReadException("To specify an arc list, vertex indices between 1 and " + nVertices + " are required.", reader.getLineNumber());
				networkHelper.addEdge(vertex1, vertex2, 1);
			}
			line = FileParser.skipEmptyLinesPajekFile(reader);
			parsedLine = FileParser.parseDelimitedLinePajekFile(line);
		}
		return line;
	}
	
	/**
	 * Reads edges from a Pajek network file.
	 * 
	 * @param reader line number reader
	 * @param nVertices number of vertices
	 * @param networkHelper network helper
	 * @return last read line
	 * @throws IOException when file cannot be read
	 */
	private String readEdgesFromPajekFile(LineNumberReader reader, int nVertices, NetworkHelper networkHelper) throws IOException
	{
		String line = FileParser.skipEmptyLinesPajekFile(reader);
		Vector<String> parsedLine = FileParser.parseDelimitedLinePajekFile(line);
		// Same rules as readArcsFromPajekFile: 1-based indices, weight 1 when absent, negative
		// weights rejected.
		while (parsedLine != null && !parsedLine.get(0).startsWith("*"))
		{
			if (parsedLine.size() < 2)
				throw new FileReadException("To specify an edge, two vertex indices are required.", reader.getLineNumber());
			if (!FileParser.isInt(parsedLine.get(0)) || !FileParser.isInt(parsedLine.get(1)))
				throw new FileReadException("To specify an edge, integer vertex indices are required.", reader.getLineNumber());
			int vertex1 = Integer.parseInt(parsedLine.get(0)) - 1;
			int vertex2 = Integer.parseInt(parsedLine.get(1)) - 1;
			if (vertex1 < 0 || vertex1 >= nVertices || vertex2 < 0 || vertex2 >= nVertices)
				throw new FileReadException("To specify an edge, vertex indices between 1 and " + nVertices + " are required.", reader.getLineNumber());
			double weight;
			if (parsedLine.size() > 2)
			{
				if (!FileParser.isDouble(parsedLine.get(2)))
					throw new FileReadException("The weight of an edge must be a number.", reader.getLineNumber());
				weight = Double.parseDouble(parsedLine.get(2));
				if (weight < 0)
					throw new FileReadException("The weight of an edge must be non-negative.", reader.getLineNumber());
			}
			else
				weight = 1;
			networkHelper.addEdge(vertex1, vertex2, weight);
			line = FileParser.skipEmptyLinesPajekFile(reader);
			parsedLine = FileParser.parseDelimitedLinePajekFile(line);
		}
		return line;
	}
	
	/**
	 * Reads edges list from a Pajek network file.
	 * 
	 * @param reader line number reader
	 * @param nVertices number of vertices
	 * @param networkHelper network helper
	 * @return last read line
	 * @throws IOException when file cannot be read
	 */
	private String readEdgesListFromPajekFile(LineNumberReader reader, int nVertices, NetworkHelper networkHelper) throws IOException
	{
		String line = FileParser.skipEmptyLinesPajekFile(reader);
		Vector<String> parsedLine = FileParser.parseDelimitedLinePajekFile(line);
		// Same rules as readArcsListFromPajekFile: each further field on the line is a neighbour
		// with weight 1.
		while (parsedLine != null && !parsedLine.get(0).startsWith("*"))
		{
			if (!FileParser.isInt(parsedLine.get(0)))
				throw new FileReadException("To specify an edge list, integer vertex indices are required.", reader.getLineNumber());
			int vertex1 = Integer.parseInt(parsedLine.get(0)) - 1;
			if (vertex1 < 0 || vertex1 >= nVertices)
				throw new FileReadException("To specify an edge list, vertex indices between 1 and " + nVertices + " are required.", reader.getLineNumber());
			for (int i = 1; i < parsedLine.size(); i++)
			{
				if (!FileParser.isInt(parsedLine.get(i)))
					throw new FileReadException("To specify an edge list, integer vertex indices are required.", reader.getLineNumber());
				int vertex2 = Integer.parseInt(parsedLine.get(i)) - 1;
				if (vertex2 < 0 || vertex2 >= nVertices)
					throw new FileReadException("To specify an edge list, vertex indices between 1 and " + nVertices + " are required.", reader.getLineNumber());
				networkHelper.addEdge(vertex1, vertex2, 1);
			}
			line = FileParser.skipEmptyLinesPajekFile(reader);
			parsedLine = FileParser.parseDelimitedLinePajekFile(line);
		}
		return line;
	}
	
	/**
	 * Reads matrix from a Pajek network file.
	 * @param reader line number reader
	 * @param nVertices number of vertices
	 * @param networkHelper network helper
	 * @return last read line
	 * @throws IOException when file cannot be read
	 */
	private String readMatrixFromPajekFile(LineNumberReader reader, int nVertices, NetworkHelper networkHelper) throws IOException
	{
		String line = FileParser.skipEmptyLinesPajekFile(reader);
		Vector<String> parsedLine = FileParser.parseDelimitedLinePajekFile(line);
		// An empty section adds nothing; otherwise exactly nVertices rows of nVertices numbers are
		// required.
		if (parsedLine != null)
		{
			for (int vertex1 = 0; vertex1 < nVertices; vertex1++)
			{
				if (parsedLine == null)
					throw new FileReadException("The edge matrix must have " + nVertices + " rows.");
				if (parsedLine.size() != nVertices)
					throw new FileReadException("The edge matrix must have " + nVertices + " columns.");
				for (int vertex2 = 0; vertex2 < nVertices; vertex2++)
				{
					if (!FileParser.isDouble(parsedLine.get(vertex2)))
						throw new FileReadException("The weight of an edge must be a number.", reader.getLineNumber());
					double weight = Double.parseDouble(parsedLine.get(vertex2));
					if (weight < 0)
						throw new FileReadException("The weight of an edge must be non-negative.", reader.getLineNumber());
					// Every cell, the diagonal included, goes to addEdge with its own weight.
					networkHelper.addEdge(vertex1, vertex2, weight);
				}
				line = FileParser.skipEmptyLinesPajekFile(reader);
				parsedLine = FileParser.parseDelimitedLinePajekFile(line);
			}
			// Another non-section line after the last row means too many rows.
			if (parsedLine != null && !parsedLine.get(0).startsWith("*"))
				throw new FileReadException("The edge matrix must have " + nVertices + " rows.");
		}
		return line;
	}
	
	/**
	 * Reads a Pajek partition file.
	 * 
	 * @param inputStream input stream
	 * @param charset character set
	 * @throws IOException when file cannot be read
	 */
	private void readPajekPartitionFile(InputStream inputStream, Charset charset) throws IOException
	{
		LineNumberReader reader = null;
		try
		{
			reader = new LineNumberReader(new CharsetInputStreamReader(inputStream, charset));
			String line = FileParser.skipLinesPajekFile(reader, reader.readLine(), "*Vertices");
			Vector<String> parsedLine = FileParser.parseDelimitedLinePajekFile(line);
			if (parsedLine == null)
				throw new FileReadException("Cannot find *Vertices.");
			if (parsedLine.size() < 2)
				throw new FileReadException("*Vertices must be followed by the number of vertices.", reader.getLineNumber());
			if (!FileParser.isInt(parsedLine.get(1)))
				throw new FileReadException("The number of vertices must be an integer.", reader.getLineNumber());
			int nVertices = Integer.parseInt(parsedLine.get(1));
			// ids must have been set by a network file read first; its size is the required vertex
			// count.
			if (nVertices != ids.size())
				throw new FileReadException("The number of vertices must be the same as in the Pajek network file.", reader.getLineNumber());
			clustering = new Vector<Integer>(nVertices);
			line = FileParser.skipEmptyLinesPajekFile(reader);
			parsedLine = FileParser.parseDelimitedLinePajekFile(line);
			int nVerticesFound = 0;
			while (parsedLine != null)
			{
				// Only the first field of each line is used; clusters are parsed with lower bound
				// 0 and upper bound maxNClusters.
				clustering.add(FileParser.parseCluster(parsedLine.get(0), false, 0, maxNClusters, reader.getLineNumber()));
				line = FileParser.skipEmptyLinesPajekFile(reader);
				parsedLine = FileParser.parseDelimitedLinePajekFile(line);
				nVerticesFound++;
			}
			// Like the vertex list, an empty list is accepted and leaves no clustering; otherwise the count must match.
			if (nVerticesFound == 0)
				clustering = null;
			if (nVerticesFound > 0 && nVerticesFound != nVertices)
				throw new FileReadException("Incorrect number of vertices.");		
			reader.close();
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
	}

	/**
	 * Reads a Pajek vector file.
	 * 
	 * @param inputStream input stream
	 * @param charset character set
	 * @throws IOException when file cannot be read
	 */
	private void readPajekVectorFile(InputStream inputStream, Charset charset) throws IOException
	{
		LineNumberReader reader = null;
		try
		{
			reader = new LineNumberReader(new CharsetInputStreamReader(inputStream, charset));
			String line = FileParser.skipLinesPajekFile(reader, reader.readLine(), "*Vertices");
			Vector<String> parsedLine = FileParser.parseDelimitedLinePajekFile(line);
			if (parsedLine == null)
				throw new FileReadException("Cannot find *Vertices.");
			if (parsedLine.size() < 2)
				throw new FileReadException("*Vertices must be followed by the number of vertices.", reader.getLineNumber());
			if (!FileParser.isInt(parsedLine.get(1)))
				throw new FileReadException("The number of vertices must be an integer.", reader.getLineNumber());
			int nVertices = Integer.parseInt(parsedLine.get(1));
			if (nVertices != ids.size())
				throw new FileReadException("The number of vertices must be the same as in the Pajek network file.", reader.getLineNumber());
			Vector<Double> weights = new Vector<Double>(nVertices);
			line = FileParser.skipEmptyLinesPajekFile(reader);
			parsedLine = FileParser.parseDelimitedLinePajekFile(line);
			int nVerticesFound = 0;
			while (parsedLine != null)
			{
				// The first field of each line is one weight, in vertex order.
				double weight = FileParser.parseWeight(parsedLine.get(0), reader.getLineNumber());
				weights.add(weight);
				line = FileParser.skipEmptyLinesPajekFile(reader);
				parsedLine = FileParser.parseDelimitedLinePajekFile(line);
				nVerticesFound++;
			}
			// One unlabelled weight column replaces any previous weights when at least one line
			// was read.
			if (nVerticesFound > 0)
				weightAttributes = new FileDataValues(WEIGHT_COLUMN_HEADER, weights);
			if (nVerticesFound > 0 && nVerticesFound != nVertices)
				throw new FileReadException("Incorrect number of vertices.");		
			reader.close();
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
	}

	/**
	 * Reads a GML file.
	 * 
	 * @param inputStream input stream
	 * @param charset character set
	 * @throws IOException when file cannot be read
	 */
	private void readGMLFile(InputStream inputStream, Charset charset) throws IOException
	{
		BufferedReader reader = null;
		try
		{
			// The tokenizer lowercases words, starts comments at #, returns [ and ] as single
			// tokens, and also accepts the listed punctuation characters inside words.
			reader = new BufferedReader(new CharsetInputStreamReader(inputStream, charset));
			StreamTokenizer streamTokenizer = new StreamTokenizer(reader);
			streamTokenizer.lowerCaseMode(true);
			streamTokenizer.commentChar('#');
			streamTokenizer.ordinaryChar('[');
			streamTokenizer.ordinaryChar(']');
			String stringCharacters = "/\\(){}<>!\u00ef\u00bf\u00bd$%^&*-+=,.?:;@_`|~";
			for (int i = 0; i < stringCharacters.length(); i++)
				streamTokenizer.wordChars(stringCharacters.charAt(i), stringCharacters.charAt(i));

			boolean containsGraph = false;
			// Top-level tokens other than the word graph are skipped; each graph block found is
			// read in turn, so a later one overwrites fields set by an earlier one.
			while (streamTokenizer.nextToken() != StreamTokenizer.TT_EOF)
			{
				int type = streamTokenizer.ttype;
				if (type == StreamTokenizer.TT_WORD)
				{
					String key = streamTokenizer.sval;
					if (key.equals("graph"))
					{
						readGraphFromGMLFile(streamTokenizer);
						containsGraph = true;
					}
				}
			}
			if (!containsGraph)
				throw new FileReadException("Cannot find the GRAPH key.");		
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
	}

	/**
	 * Reads a GML graph from a GML file.
	 * 
	 * @param streamTokenizer stream tokenizer
	 * @throws IOException when file cannot be read
	 */
	private void readGraphFromGMLFile(StreamTokenizer streamTokenizer) throws IOException
	{
		// Nodes and edges in the order in which they appear in the file.
		Vector<Map<String, Object>> nodes = new Vector<Map<String, Object>>();
		Vector<Map<String, Object>> edges = new Vector<Map<String, Object>>();
		
		// Store the unique ID of each node.
		TreeSet<Integer> uniqueIds = new TreeSet<Integer>();
		
		// Check if the first token is a [ bracket.
		if (streamTokenizer.nextToken() != '[')
			throw new FileReadException("GRAPH key must be followed by [.", streamTokenizer.lineno());

		boolean isValidGraph = false;
		while (!isValidGraph && streamTokenizer.nextToken() != StreamTokenizer.TT_EOF)
		{
			int type = streamTokenizer.ttype;
			if (type == StreamTokenizer.TT_EOL)
				continue;
			else if (type == ']')
				isValidGraph = true;
			else if (type == StreamTokenizer.TT_WORD)
			{
				String key = streamTokenizer.sval;
				if (key.equals("node"))
				{
					if (!edges.isEmpty())
						throw new FileReadException("Nodes must be specified before edges.", streamTokenizer.lineno());
					nodes.add(readNodeFromGMLFile(streamTokenizer, uniqueIds));
				}
				else if (key.equals("edge"))
					edges.add(readEdgeFromGMLFile(streamTokenizer, uniqueIds));
				else
					readValueFromGMLFile(key, streamTokenizer);
			}
			else
				throw new FileReadException("Key is invalid.", streamTokenizer.lineno());
		}
		if (!isValidGraph)
			throw new FileReadException("For each [ there must be a corresponding ].", streamTokenizer.lineno());
		
		// Nodes are counted only after the whole block is read, so a graph with two nodes fails
		// here.
		int nNodes = nodes.size();
		if (nNodes < MIN_N_ITEMS)
			throw new FileReadException("There must be at least three nodes.");

		// Check which types of data are available in the nodes.
		boolean labelField = false;
		boolean sublabelField = false;
		boolean descriptionField = false;
		boolean URLField = false;
		boolean xField = true;
		boolean yField = true;
		boolean clusterField = false;
		boolean weightField = true;
		boolean scoreField = false;
		boolean redField = false;
		boolean greenField = false;
		boolean blueField = false;
		for (int i = 0; i < nNodes; i++)
		{
			labelField |= nodes.get(i).containsKey(LABEL_COLUMN_HEADER);
			sublabelField |= nodes.get(i).containsKey(SUBLABEL_COLUMN_HEADER);
			descriptionField |= nodes.get(i).containsKey(DESCRIPTION_COLUMN_HEADER);
			URLField |= nodes.get(i).containsKey(URL_COLUMN_HEADER);
			xField &= nodes.get(i).containsKey(X_COLUMN_HEADER);
			yField &= nodes.get(i).containsKey(Y_COLUMN_HEADER);
			clusterField |= nodes.get(i).containsKey(CLUSTER_COLUMN_HEADER);
			weightField &= nodes.get(i).containsKey(WEIGHT_COLUMN_HEADER);
			scoreField |= nodes.get(i).containsKey(SCORE_COLUMN_HEADER);
			redField |= nodes.get(i).containsKey(RED_COLUMN_HEADER);
			greenField |= nodes.get(i).containsKey(GREEN_COLUMN_HEADER);
			blueField |= nodes.get(i).containsKey(BLUE_COLUMN_HEADER);
		}
		// Matches keys of the form weight<label> and captures the label for use as a column name.
		PatternMatcher weightAttributePatternMatcher = new PatternMatcher("^" + WEIGHT_COLUMN_HEADER.replaceAll(" ", "_") + "[<](.*)[>]$", "$1");
		Vector<String> weightAttributeHeaders = new Vector<String>();
		// Labelled weight keys are collected from the first node only; labelled score keys below
		// are collected from all nodes.
		for (String key : nodes.get(0).keySet())
		{
			if (weightAttributePatternMatcher.isMatch(key))
			{
				if (!weightAttributeHeaders.contains(key))
					weightAttributeHeaders.add(key);
			}
		}
		PatternMatcher scoreAttributePatternMatcher = new PatternMatcher("^" + SCORE_COLUMN_HEADER.replaceAll(" ", "_") + "[<](.*)[>]$", "$1");
		Vector<String> scoreAttributeHeaders = new Vector<String>();
		for (int i = 0; i < nNodes; i++)
		{
			for (String key : nodes.get(i).keySet())
			{
				if (scoreAttributePatternMatcher.isMatch(key))
				{
					if (!scoreAttributeHeaders.contains(key))
						scoreAttributeHeaders.add(key);
				}
			}
		}
		// A plain weight key may be combined only with weight<links> and
		// weight<total_link_strength> keys, compared ignoring case.
		if (weightField && !weightAttributeHeaders.isEmpty())
			for (int i = 0; i < weightAttributeHeaders.size(); i++)
				if (!weightAttributeHeaders.get(i).equalsIgnoreCase(WEIGHT_COLUMN_HEADER) && 
					!weightAttributeHeaders.get(i).equalsIgnoreCase(WEIGHT_COLUMN_HEADER + "<" + LINKS_WEIGHT_LABEL.replaceAll(" ", "_") + ">") &&
					!weightAttributeHeaders.get(i).equalsIgnoreCase(WEIGHT_COLUMN_HEADER + "<" + TOTAL_LINK_STRENGTH_WEIGHT_LABEL.replaceAll(" ", "_") + ">"))
					throw new FileReadException("The WEIGHT and "
							+ weightAttributeHeaders.get(i).toUpperCase() + " keys cannot be used together.");
		if (scoreField && !scoreAttributeHeaders.isEmpty())
			throw new FileReadException("The SCORE and "
					+ scoreAttributeHeaders.get(0).toUpperCase() + " keys cannot be used together.");

		// Set item data.
		ids = new Vector<String>(nNodes);
		// Node IDs were checked to be unique integers when read; they become decimal strings in
		// file order.
		for (int i = 0; i < nNodes; i++)
			ids.add("" + (Integer) nodes.get(i).get(ID_COLUMN_HEADER));
		if (labelField)
		{
			labels = new Vector<String>(nNodes);
			for (int i = 0; i < nNodes; i++)
			{
				String label = "";
				if (nodes.get(i).containsKey(LABEL_COLUMN_HEADER))
					label = (String) nodes.get(i).get(LABEL_COLUMN_HEADER);
				labels.add(label);
			}
		}
		if (sublabelField)
		{
			sublabels = new Vector<String>(nNodes);
			for (int i = 0; i < nNodes; i++)
			{
				String sublabel = "";
				if (nodes.get(i).containsKey(SUBLABEL_COLUMN_HEADER))
					sublabel = (String) nodes.get(i).get(SUBLABEL_COLUMN_HEADER);
				sublabels.add(sublabel);
			}
		}
		if (descriptionField)
		{
			descriptions = new Vector<String>(nNodes);
			for (int i = 0; i < nNodes; i++)
			{
				String description = "";
				if (nodes.get(i).containsKey(DESCRIPTION_COLUMN_HEADER))
					description = (String) nodes.get(i).get(DESCRIPTION_COLUMN_HEADER);
				descriptions.add(description);
			}
		}
		if (URLField)
		{
			URLs = new Vector<URL>(nNodes);
			// Nodes without a url key get null.
			for (int i = 0; i < nNodes; i++)
				URLs.add((URL) nodes.get(i).get(URL_COLUMN_HEADER));
		}
		if (xField && yField)
		{
			layout = new Layout(nNodes);
			for (int i = 0; i < nNodes; i++)
				layout.setCoordinates(i, new double[] { (Double) nodes.get(i).get(X_COLUMN_HEADER), (Double) nodes.get(i).get(Y_COLUMN_HEADER) });
		}
		if (clusterField)
		{
			clustering = new Vector<Integer>(nNodes);
			// Nodes without a cluster key add null, which the writers handle as a missing cluster.
			for (int i = 0; i < nNodes; i++)
				clustering.add((Integer) nodes.get(i).get(CLUSTER_COLUMN_HEADER));
		}

		// Weights.
		if (weightField || !weightAttributeHeaders.isEmpty())
		{
			weightAttributes = new FileDataValues(WEIGHT_COLUMN_HEADER);
			// Remove weight keys that are missing in any of the nodes.
			for (int i = 0; i < nNodes; i++)
				for (int j = weightAttributeHeaders.size() - 1; j >= 0; j--)
					if (nodes.get(i).get(weightAttributeHeaders.get(j)) == null)
						weightAttributeHeaders.remove(j);
			if (!weightAttributeHeaders.isEmpty())
			{
				@SuppressWarnings("unchecked")
				Vector<Double>[] weights = new Vector[weightAttributeHeaders.size()];
				for (int j = 0; j < weightAttributeHeaders.size(); j++)
					weights[j] = new Vector<Double>();
				for (int i = 0; i < nNodes; i++)
				{
					for (int j = 0; j < weightAttributeHeaders.size(); j++)
						weights[j].add((Double) nodes.get(i).get(weightAttributeHeaders.get(j)));
				}		
				for (int j = 0; j < weightAttributeHeaders.size(); j++)
				{
					// The label is the captured text with underscores back to spaces and its first
					// letter in upper case, e.g. weight<total_link_strength> becomes "Total link
					// strength".
					String label = weightAttributePatternMatcher.replace(weightAttributeHeaders.get(j)).replaceAll("_", " ");
					label = label.substring(0, 1).toUpperCase() + label.substring(1);
					weightAttributes.addAttribute(label, weights[j]);
				}
			}
			// The plain weight column is added last, with a null label, after any labelled ones.
			if (weightField)
			{
				Vector<Double> weights = new Vector<Double>(nNodes);
				for (int i = 0; i < nNodes; i++)
					weights.add((Double) nodes.get(i).get(WEIGHT_COLUMN_HEADER));
				weightAttributes.addAttribute(null, weights);
			}
		}
		
		// Scores.
		if (scoreField)
		{
			Vector<Double> scores = new Vector<Double>(nNodes);
			for (int i = 0; i < nNodes; i++)
			{
				// Nodes lacking a score get NaN, which writeGMLFile leaves out when writing.
				Double score = Double.NaN;
				if (nodes.get(i).containsKey(SCORE_COLUMN_HEADER))
					score = (Double) nodes.get(i).get(SCORE_COLUMN_HEADER);
				scores.add(score);
			}
			scoreAttributes = new FileDataValues(SCORE_COLUMN_HEADER, scores);
		}
		else if (!scoreAttributeHeaders.isEmpty())
		{
			@SuppressWarnings("unchecked")
			Vector<Double>[] scores = new Vector[scoreAttributeHeaders.size()];
			for (int j = 0; j < scoreAttributeHeaders.size(); j++)
				scores[j] = new Vector<Double>();
			for (int i = 0; i < nNodes; i++)
			{
				for (int j = 0; j < scoreAttributeHeaders.size(); j++)
				{
					Double score = Double.NaN;
					if (nodes.get(i).containsKey(scoreAttributeHeaders.get(j)))
						score= (Double) nodes.get(i).get(scoreAttributeHeaders.get(j));
					scores[j].add(score);
				}
			}		
			scoreAttributes = new FileDataValues(SCORE_COLUMN_HEADER);
			for (int j = 0; j < scoreAttributeHeaders.size(); j++)
			{
				String label = scoreAttributePatternMatcher.replace(scoreAttributeHeaders.get(j)).replaceAll("_", " ");
				label = label.substring(0, 1).toUpperCase() + label.substring(1);
				scoreAttributes.addAttribute(label, scores[j]);
			}
		}

		// Colors.
		if (redField && greenField && blueField)
		{
			colors = new Vector<Color>(nNodes);
			for (int i = 0; i < nNodes; i++)
			{
				// Colors are stored only when red, green and blue each appear in some node; a node
				// missing any of them gets a null color.
				Color color = null;
				if (nodes.get(i).containsKey(RED_COLUMN_HEADER) && nodes.get(i).containsKey(GREEN_COLUMN_HEADER) && nodes.get(i).containsKey(BLUE_COLUMN_HEADER))
				{
					Integer red = (Integer) nodes.get(i).get(RED_COLUMN_HEADER);
					Integer green = (Integer) nodes.get(i).get(GREEN_COLUMN_HEADER);
					Integer blue = (Integer) nodes.get(i).get(BLUE_COLUMN_HEADER);
					if (red != null && green != null && blue != null)
						color = new Color(red, green, blue);
				}
				colors.add(color);
			}
		}

		// Create network.
		int nEdges = edges.size();
		// Without edges, unnormalizedNetwork keeps its previous value.
		if (nEdges > 0)
		{
			SortedItemIds sortedIds = new SortedItemIds(ids);
			NetworkHelper networkHelper = new NetworkHelper(nNodes);
			for (int k = 0; k < nEdges; k++)
			{
				// Edge endpoints were checked against node IDs when read, so each lookup finds an
				// index; value defaults to 1.
				int i = sortedIds.getIndex(edges.get(k).get("source").toString());
				int j = sortedIds.getIndex(edges.get(k).get("target").toString());
				networkHelper.addEdge(i, j, !edges.get(k).containsKey("value") ? 1 : (Double) edges.get(k).get("value"));
			}
			unnormalizedNetwork = networkHelper.getNetwork();
		}
	}

	/**
	 * Reads a node from a GML file.
	 * 
	 * @param streamTokenizer stream tokenizer
	 * @param uniqueIds unique IDs
	 * @return node
	 * @throws IOException when node cannot be read
	 */
	private Map<String, Object> readNodeFromGMLFile(StreamTokenizer streamTokenizer, TreeSet<Integer> uniqueIds) throws IOException
	{
		// LinkedHashMap keeps keys in file order, which sets the order of the labelled weight
		// columns taken from the first node.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		if (streamTokenizer.nextToken() != '[')
			throw new FileReadException("NODE key must be followed by [.", streamTokenizer.lineno());
		while (streamTokenizer.nextToken() != StreamTokenizer.TT_EOF)
		{
			int type = streamTokenizer.ttype;
			if (type == StreamTokenizer.TT_EOL)
				continue;
			else if (type == ']')
			{
				if (!map.containsKey(ID_COLUMN_HEADER))
					throw new FileReadException("Cannot find the ID key of a node.", streamTokenizer.lineno());
				return map;
			}
			else if (type == StreamTokenizer.TT_WORD)
			{
				String key = streamTokenizer.sval;
				// Keys of the form name<label> need a non-blank label free of <, >, [, ], double
				// quotes and tabs; underscores are allowed here, unlike in map file headers.
				if (key.matches(".*?[<].*[>]"))
				{
					String label = key.replaceFirst("(.*?[<])(.*)([>])", "$2");
					if (label.matches("(.*[<>\\[\\]\"\t].*)|(\\s)*"))
						throw new FileReadException(key.toUpperCase() + " is not a valid key.", streamTokenizer.lineno());
				}
				// A repeated key within one node fails.
				if (map.containsKey(key))
					throw new FileReadException("Node has multiple " + key.toUpperCase() + " keys.", streamTokenizer.lineno());
				Object value = readValueFromGMLFile(key, streamTokenizer);
				if (key.equals(ID_COLUMN_HEADER))
				{
					if (!(value instanceof Integer))
						throw new FileReadException("The ID key of a node must have an integer value.", streamTokenizer.lineno());
					// Uniqueness across nodes is checked through the shared uniqueIds set: if
					// adding leaves its size unchanged, the ID was already present.
					int nIds = uniqueIds.size();
					uniqueIds.add((Integer) value);
					if (uniqueIds.size() == nIds)
						throw new FileReadException("The ID key of a node must have a unique value.", streamTokenizer.lineno());
				}
				else if (key.equals(LABEL_COLUMN_HEADER))
				{
					if (!(value instanceof String))
						throw new FileReadException("The LABEL key of a node must have a string value.", streamTokenizer.lineno());
				}
				else if (key.equals(SUBLABEL_COLUMN_HEADER))
				{
					if (!(value instanceof String))
						throw new FileReadException("The SUBLABEL key of a node must have a string value.", streamTokenizer.lineno());
				}
				else if (key.equals(DESCRIPTION_COLUMN_HEADER))
				{
					if (!(value instanceof String))
						throw new FileReadException("The DESCRIPTION key of a node must have a string value.", streamTokenizer.lineno());
				}
				else if (key.equals(URL_COLUMN_HEADER))
				{
					if (!(value instanceof String))
						throw new FileReadException("URL key has an invalid value.", streamTokenizer.lineno());
					// Known keys are validated and replaced by their parsed form before storing;
					// other keys are stored as read.
					value = FileParser.parseURL(value.toString(), streamTokenizer.lineno());
				}
				else if (key.equals(X_COLUMN_HEADER) || key.equals(Y_COLUMN_HEADER))
					value = FileParser.parseCoordinate(value.toString(), streamTokenizer.lineno());
				else if (key.equals(CLUSTER_COLUMN_HEADER))
					value = FileParser.parseCluster(value.toString(), true, 1, maxNClusters, streamTokenizer.lineno());
				else if (key.equals(WEIGHT_COLUMN_HEADER) || key.matches(WEIGHT_COLUMN_HEADER + "[<].*[>]"))
					value = FileParser.parseWeight(value.toString(), streamTokenizer.lineno());
				else if (key.equals(SCORE_COLUMN_HEADER) || key.matches(SCORE_COLUMN_HEADER + "[<].*[>]"))
					value = FileParser.parseScore(value.toString(), true, streamTokenizer.lineno());
				else if (key.equals(RED_COLUMN_HEADER) || key.equals(GREEN_COLUMN_HEADER) || key.equals(BLUE_COLUMN_HEADER))
					value = FileParser.parseColor(value.toString(), streamTokenizer.lineno());
				map.put(key, value);
			}
			else
				throw new FileReadException("Key is invalid.", streamTokenizer.lineno());
		}
		throw new FileReadException("For each [ there must be a corresponding ].", streamTokenizer.lineno());
	}

	/**
	 * Reads an edge from a GML file.
	 * 
	 * @param streamTokenizer stream tokenizer
	 * @param uniqueIds unique IDs
	 * @return edge
	 * @throws IOException when edge cannot be read
	 */
	private Map<String, Object> readEdgeFromGMLFile(StreamTokenizer streamTokenizer, TreeSet<Integer> uniqueIds) throws IOException
	{
		// A plain HashMap is enough since the order of edge keys is never used.
		Map<String, Object> map = new HashMap<String, Object>();
		if (streamTokenizer.nextToken() != '[')
			throw new FileReadException("EDGE key must be followed by [.", streamTokenizer.lineno());
		while (streamTokenizer.nextToken() != StreamTokenizer.TT_EOF)
		{
			int type = streamTokenizer.ttype;
			if (type == StreamTokenizer.TT_EOL)
				continue;
			else if (type == ']')
			{
				if (!map.containsKey("source"))
					throw new FileReadException("Cannot find the SOURCE key of an edge.", streamTokenizer.lineno());
				if (!map.containsKey("target"))
					throw new FileReadException("Cannot find the TARGET key of an edge.", streamTokenizer.lineno());
				return map;
			}
			else if (type == StreamTokenizer.TT_WORD)
			{
				String key = streamTokenizer.sval;
				if (map.containsKey(key))
					throw new FileReadException("Edge has multiple " + key.toUpperCase() + " keys.", streamTokenizer.lineno());
				Object value = readValueFromGMLFile(key, streamTokenizer);
				if (key.equals("source"))
				{
					if (!(value instanceof Integer))
						throw new FileReadException("The SOURCE key of an edge must have an integer value.", streamTokenizer.lineno());
					// Edges can only refer to nodes read earlier, which is why nodes must precede
					// edges.
					if (!uniqueIds.contains((Integer) value))
						throw new FileReadException("SOURCE key does not match with the ID key of a node.", streamTokenizer.lineno());
				}
				else if (key.equals("target"))
				{
					if (!(value instanceof Integer))
						throw new FileReadException("The TARGET key of an edge must have an integer value.", streamTokenizer.lineno());
					if (!uniqueIds.contains((Integer) value))
						throw new FileReadException("TARGET key does not match with the ID key of a node.", streamTokenizer.lineno());
				}
				else if (key.equals("value"))
				{
					if (!(value instanceof Number))
						throw new FileReadException("The VALUE key of an edge must have a numerical value.", streamTokenizer.lineno());
					// Integer and double values are both turned into a double; a negative value
					// fails.
					double numericValue = Double.parseDouble(value.toString());
					if (numericValue < 0)
						throw new FileReadException("The VALUE key of an edge must have a non-negative value.", streamTokenizer.lineno());
					value = numericValue;
				}
				map.put(key, value);
			}
			else
				throw new FileReadException("Key is invalid.", streamTokenizer.lineno());
		}
		throw new FileReadException("For each [ there must be a corresponding ].", streamTokenizer.lineno());
	}

	/**
	 * Reads a key-value pair from a GML file.
	 * 
	 * @param key key
	 * @param streamTokenizer stream tokenizer
	 * @return key-value pairs
	 * @throws IOException when key-value pairs cannot be read
	 */
	private Map<String, Object> readKeyValuePairFromGMLFile(String key, StreamTokenizer streamTokenizer) throws IOException
	{
		// Reads the entries of a nested block up to its closing ], recursing through
		// readValueFromGMLFile for deeper blocks.
		Map<String, Object> map = new HashMap<String, Object>();
		while (streamTokenizer.nextToken() != StreamTokenizer.TT_EOF)
		{
			int type = streamTokenizer.ttype;
			if (type == StreamTokenizer.TT_EOL)
				continue;
			else if (type == ']')
				return map;
			else if (type == StreamTokenizer.TT_WORD)
			{
				String nestedKey = streamTokenizer.sval;
				Object value = readValueFromGMLFile(nestedKey, streamTokenizer);
				map.put(nestedKey, value);
			}
			else
				throw new FileReadException("Key is invalid.", streamTokenizer.lineno());
		}
		throw new FileReadException("For each [ there must be a corresponding ].", streamTokenizer.lineno());
	}

	/**
	 * Reads a value from a GML file.
	 * 
	 * @param key key
	 * @param streamTokenizer stream tokenizer
	 * @return value
	 * @throws IOException when value cannot be read
	 */
	private Object readValueFromGMLFile(String key, StreamTokenizer streamTokenizer) throws IOException
	{
		while (streamTokenizer.nextToken() != StreamTokenizer.TT_EOF)
		{
			int type = streamTokenizer.ttype;
			if (type == StreamTokenizer.TT_EOL)
				continue;
			else if (type == StreamTokenizer.TT_NUMBER)
			{
				// A number is checked for a following exponent; a whole-valued result comes back
				// as Integer and anything else as Double, e.g. 3.0 gives Integer 3 and 2.5 stays
				// Double.
				Double doubleValue = streamTokenizer.nval;
				try
				{
					// If reading an exponent throws, the plain number read by the tokenizer is
					// kept.
					doubleValue = readExponentialFromGMLFile(streamTokenizer);
				}
				catch (Exception e)
				{
					// Do nothing.
				}
				if (doubleValue.equals((double) doubleValue.intValue()))
					return doubleValue.intValue();
				else
					return doubleValue.doubleValue();
			}
			else if (type == StreamTokenizer.TT_WORD && streamTokenizer.sval.equalsIgnoreCase("NaN"))
				return Double.NaN;
			else if (type == '[')
				return readKeyValuePairFromGMLFile(key, streamTokenizer);
			else if (type == '\"')
			{
				// Adjacent quoted strings are joined with a double quote between them, e.g.
				// "ab""cd" gives ab"cd; the token after the last string is pushed back.
				String stringValue = streamTokenizer.sval;
				while (streamTokenizer.nextToken() != StreamTokenizer.TT_EOF && streamTokenizer.ttype == '\"')
					stringValue += "\"" + streamTokenizer.sval;
				streamTokenizer.pushBack();
				return stringValue;
			}
			else if (key.equals("creator"))
				return streamTokenizer.sval;
			else
				throw new FileReadException(key.toUpperCase() + " key has an invalid value.", streamTokenizer.lineno());
		}
		throw new FileReadException(key.toUpperCase() + " key has an invalid value.", streamTokenizer.lineno());
	}
	
	/**
	 * Reads a boolean from a GML file.
	 * 
	 * @param key key
	 * @param streamTokenizer stream tokenizer
	 * @return boolean
	 * @throws IOException when boolean cannot be read
	 */
	@SuppressWarnings("unused")
	private boolean readBooleanFromGMLFile(String key, StreamTokenizer streamTokenizer) throws IOException
	{
		while (streamTokenizer.nextToken() != StreamTokenizer.TT_EOF)
		{
			int type = streamTokenizer.ttype;
			if (type == StreamTokenizer.TT_EOL)
				continue;
			else if (type == StreamTokenizer.TT_NUMBER)
				return streamTokenizer.nval == 1;
			else if (key != null)
				throw new FileReadException(key.toUpperCase() + " key has an invalid value.", streamTokenizer.lineno());
			else 
				throw new FileReadException("Invalid value.", streamTokenizer.lineno());
		}
		throw new FileReadException("Value not found.", streamTokenizer.lineno());
	}

	/**
	 * Reads an exponential value from a GML file.
	 * 
	 * @param streamTokenizer stream tokenizer
	 * @return double
	 * @throws IOException when exponential cannot be read
	 */
	private double readExponentialFromGMLFile(StreamTokenizer streamTokenizer) throws IOException
	{
		double mantissa = streamTokenizer.nval;
		int exp = 0;
		// Whitespace is made ordinary and + a word character for one token, so an exponent such as
		// E+3 written right after the number arrives as one word and a following space arrives as
		// its own token.
		streamTokenizer.ordinaryChars(0, 32);
		streamTokenizer.wordChars('+', '+');
		streamTokenizer.nextToken();
		// The default whitespace range is restored and + made ordinary again before the token is
		// examined.
		streamTokenizer.whitespaceChars(0, 32);
		streamTokenizer.ordinaryChar('+');
		if (streamTokenizer.ttype == StreamTokenizer.TT_WORD && Character.toUpperCase(streamTokenizer.sval.charAt(0)) == 'E')
		{
			String exponentText = streamTokenizer.sval;
			try
			{
				// E+3 and E3 both give exponent 3; if the text after E is not an integer the word
				// is pushed back and the exponent stays 0.
				if (exponentText.charAt(1) == '+')
					exp = Integer.parseInt(exponentText.substring(2));
				else
					exp = Integer.parseInt(exponentText.substring(1));
			}
			catch (NumberFormatException e1)
			{
				streamTokenizer.pushBack();
			}
		}
		else if (streamTokenizer.ttype >= 0 && streamTokenizer.ttype <= 32)
		{
			// A whitespace character directly after the number is consumed.
		}
		else
		{
			// Any other token is pushed back for the caller.
			streamTokenizer.pushBack();
		}
		// E.g. mantissa 1.5 with exponent 3 gives 1500.0.
		return mantissa * Math.pow(10, exp);
	}

	/**
	 * Writes a LanvoNix map file.
	 * 
	 * @param outputStream
	 *            output stream
	 * @param delimiter
	 *            delimiter character
	 * @throws IOException
	 *             when a file cannot be written
	 */
	private void writeMapFile(OutputStream outputStream, char delimiter) throws IOException
	{
		// Written in the charset held by fileSettings; for UTF-8 a byte order mark comes first.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, fileSettings.getCharset()));
		if (fileSettings.getCharset().equals(Charset.forName("UTF-8")))
		{
			// Byte Order Mark (BOM).
			writer.write('\ufeff');
		}
		// Column order is fixed: id and/or label, sublabel, description, url, x, y, cluster,
		// normalized weight, weight columns, score columns, red, green, blue, each present only
		// when its data exists.
		if (ids != null)
		{
			if (labels != null)
				writer.write(ID_COLUMN_HEADER + delimiter + LABEL_COLUMN_HEADER);
			else
				writer.write(ID_COLUMN_HEADER);
		}
		else
			writer.write(LABEL_COLUMN_HEADER);
		if (sublabels != null)
			writer.write(delimiter + SUBLABEL_COLUMN_HEADER);
		if (descriptions != null)
			writer.write(delimiter + DESCRIPTION_COLUMN_HEADER);
		if (URLs != null)
			writer.write(delimiter + URL_COLUMN_HEADER);
		if (layout != null)
			writer.write(delimiter + X_COLUMN_HEADER + delimiter + Y_COLUMN_HEADER);
		if (clustering != null)
			writer.write(delimiter + CLUSTER_COLUMN_HEADER);
		if (normalizedWeights != null)
			writer.write(delimiter + NORMALIZED_WEIGHT_COLUMN_HEADER);
		if (weightAttributes != null)
		{
			for (int j = 0; j < weightAttributes.getNAttributes(); j++)
				writer.write(delimiter + FileParser.formatString(weightAttributes.getAttributeHeader(j)));
		}
		if (scoreAttributes != null)
		{
			for (int j = 0; j < scoreAttributes.getNAttributes(); j++)
				writer.write(delimiter + FileParser.formatString(scoreAttributes.getAttributeHeader(j)));
		}
		if (colors != null)
			writer.write(delimiter + RED_COLUMN_HEADER + delimiter + GREEN_COLUMN_HEADER + delimiter + BLUE_COLUMN_HEADER);
		writer.newLine();
		// getNItems is called on each pass; it needs a network or a layout.
		for (int i = 0; i < getNItems(); i++)
		{
			if (ids != null)
			{
				if (labels != null)
					writer.write(FileParser.formatString(ids.get(i)) + delimiter + FileParser.formatString(labels.get(i)));
				else
					writer.write(FileParser.formatString(ids.get(i)));
			}
			else
				writer.write(FileParser.formatString(labels.get(i)));
			if (sublabels != null)
				writer.write(delimiter + FileParser.formatString(sublabels.get(i)));
			if (descriptions != null)
				writer.write(delimiter + FileParser.formatString(descriptions.get(i)));
			if (URLs != null)
			{
				URL url = URLs.get(i);
				// A null URL writes an empty field so the columns stay aligned.
				if (url != null)
					writer.write(delimiter + FileParser.formatString(url.toString()));
				else
					writer.write("" + delimiter);
			}
			if (layout != null)
			{
				double[] coordinates = layout.getCoordinates(i);
				writer.write(delimiter + FileParser.formatDouble(coordinates[0]) + delimiter + FileParser.formatDouble(coordinates[1]));
			}
			if (clustering != null)
				writer.write(delimiter + (clustering.get(i) != null ? FileParser.formatInt(clustering.get(i) + 1) : ""));
			if (normalizedWeights != null)
				writer.write(delimiter + FileParser.formatDouble(normalizedWeights.get(i)));
			if (weightAttributes != null)
			{
				for (int j = 0; j < weightAttributes.getNAttributes(); j++)
					writer.write(delimiter + FileParser.formatDouble(weightAttributes.getAttributeValue(j, i)));
			}
			if (scoreAttributes != null)
			{
				for (int j = 0; j < scoreAttributes.getNAttributes(); j++)
					writer.write(delimiter + FileParser.formatDouble(scoreAttributes.getAttributeValue(j, i)));
			}
			if (colors != null)
			{
				Color color = colors.get(i);
				// A null color writes three empty fields.
				if (color != null)
					writer.write(delimiter + FileParser.formatInt(color.getRed()) + delimiter + FileParser.formatInt(color.getGreen()) + delimiter
							+ FileParser.formatInt(color.getBlue()));
				else
					writer.write("" + delimiter + delimiter + delimiter);
			}
			writer.newLine();
		}
		writer.close();
	}

	/**
	 * Writes a LanvoNix network file.
	 * 
	 * @param outputStream
	 *            output stream
	 * @param weightedUnnormalizedValues
	 *            flag indicating if unnormalized values of a weighted network should be written
	 * @param normalizedValues
	 *            flag indicating if normalized values should be written
	 * @param sparseFormat
	 *            flag indicating if the sparse format should be used
	 * @param delimiter
	 *            delimiter character
	 * @throws IOException
	 *             when a file cannot be written
	 */
	private void writeNetworkFile(OutputStream outputStream, boolean weightedUnnormalizedValues, boolean normalizedValues, boolean sparseFormat, char delimiter)
			throws IOException
	{
		// normalizedValues picks the normalized network, which must have been set through
		// setNormalizedNetwork.
		Network network = normalizedValues ? normalizedNetwork : unnormalizedNetwork;
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, fileSettings.getCharset()));
		if (fileSettings.getCharset().equals(Charset.forName("UTF-8")))
		{
			// Byte Order Mark (BOM).
			writer.write('\ufeff');
		}
		if (sparseFormat)
		{
			// Only pairs whose first node index is below the second are written, so a pair stored
			// in both directions appears once and self-links are left out.
			int[][] edges = network.getEdges();
			double[] edgeWeights = network.getEdgeWeights();
			for (int i = 0; i < edgeWeights.length; i++)
				if (edges[0][i] < edges[1][i])
				{
					writer.write(FileParser.formatString(ids.get(edges[0][i])) + delimiter + FileParser.formatString(ids.get(edges[1][i])));
					// Weights are written only for weighted or normalized output; otherwise
					// readNetworkFile gives every pair weight 1.
					if (weightedUnnormalizedValues || normalizedValues)
						writer.write(delimiter + FileParser.formatDouble(edgeWeights[i]));
					writer.newLine();
				}
		}
		else
		{
			// Writes a full n by n matrix with zeros for missing links. The reader adds cell (i, j)
			// and cell (j, i) of a pair, so each cell holds half the weight, as in Pajek matrix
			// files.
			int nNodes = network.getNNodes();
			for (int i = 0; i < nNodes; i++)
			{
				// Each row starts with the item's ID; with at least three items a row has at least
				// four fields, so readNetworkFile takes it as the matrix form.
				writer.write("" + FileParser.formatString(ids.get(i)) + delimiter);
				int[] edges = network.getNeighbors(i);
				double[] edgeWeights = network.getEdgeWeights(i);
				// edgeWeights2 is a row of zeros filled at neighbour positions; e.g. weight 4
				// between nodes 0 and 2 puts 2 in cell (0, 2) and 2 in cell (2, 0).
				double[] edgeWeights2 = new double[nNodes];
				for (int j = 0; j < edges.length; j++)
					edgeWeights2[edges[j]] = edgeWeights[j] / 2;
				for (int j = 0; j < nNodes; j++)
				{
					writer.write("" + FileParser.formatDouble(edgeWeights2[j]));
					if (j < nNodes - 1)
						writer.write(delimiter);
				}
				writer.newLine();
			}
		}
		writer.close();
	}

	/**
	 * Writes a LanvoNix JSON file.
	 * 
	 * @param outputStream output stream
	 * @param networkOnly flag indicating if only network data should be written (i.e., the IDs)
	 * @param weightedUnnormalizedValues flag indicating if unnormalized values of a weighted network should be written
	 * @param normalizedValues flag indicating if normalized values should be written
	 * @throws IOException when a file cannot be written
	 */
	private void writeJSONFile(OutputStream outputStream, boolean networkOnly, boolean weightedUnnormalizedValues, boolean normalizedValues) throws IOException
	{
		String delimiter = ": ";
		String indentation = "\t";
		String indentation2 = indentation + indentation;
		String indentation3 = indentation2 + indentation;
		String indentation4 = indentation3 + indentation;
		String indentation5 = indentation4 + indentation;
		int nItems = getNItems();
		// When every ID parses as an integer, IDs are written as JSON numbers, otherwise as JSON
		// strings, in both the items and the links.
		boolean allIDsAreIntegers = allIDsAreIntegers();
		
		// Always UTF-8 with a byte order mark, whatever charset fileSettings holds.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, Charset.forName("UTF-8")));
		writer.write('\ufeff'); // Byte Order Mark (BOM).
		writer.write("{");
		writer.newLine();
		writer.write(indentation + FileParser.formatString("network", true) + delimiter + "{");
		writer.newLine();
		writer.write(indentation2 + FileParser.formatString("items", true) + delimiter + "[");
		writer.newLine();
		for (int i = 0; i < nItems; i++)
		{
			writer.write(indentation3 + "{");
			writer.newLine();
			// The first field of an item has no leading comma; every later field writes a comma
			// and newline before itself.
			if (ids != null)
				writer.write(indentation4 + FileParser.formatString(ID_COLUMN_HEADER, true) + delimiter
						+ (allIDsAreIntegers ? FileParser.formatInt(Integer.parseInt(ids.get(i))) : FileParser.formatJSON(ids.get(i))));
			// Empty labels and descriptions and null URLs are left out of the item object.
			if (labels != null && !labels.get(i).isEmpty())
			{
				if (ids != null)
				{
					writer.write(",");
					writer.newLine();
				}
				writer.write(indentation4 + FileParser.formatString(LABEL_COLUMN_HEADER, true) + delimiter + FileParser.formatJSON(labels.get(i)));
			}
			if (descriptions != null && !descriptions.get(i).isEmpty())
			{
				writer.write(",");
				writer.newLine();
				writer.write(
						indentation4 + FileParser.formatString(DESCRIPTION_COLUMN_HEADER, true) + delimiter + FileParser.formatJSON(descriptions.get(i)));
			}
			if (URLs != null && URLs.get(i) != null)
			{
				writer.write(",");
				writer.newLine();
				writer.write(indentation4 + FileParser.formatString(URL_COLUMN_HEADER, true) + delimiter + FileParser.formatJSON(URLs.get(i).toString()));
			}
			// networkOnly leaves out coordinates and clusters but still writes labels,
			// descriptions, URLs, weights and scores.
			if (!networkOnly && layout != null)
			{
				writer.write(",");
				writer.newLine();
				double[] itemCoordinates = layout.getCoordinates(i);
				writer.write(indentation4 + FileParser.formatString(X_COLUMN_HEADER, true) + delimiter + FileParser.formatDouble(itemCoordinates[0], 4));
				writer.write(",");
				writer.newLine();
				writer.write(indentation4 + FileParser.formatString(Y_COLUMN_HEADER, true) + delimiter + FileParser.formatDouble(itemCoordinates[1], 4));
			}
			if (!networkOnly && clustering != null && clustering.get(i) != null)
			{
				writer.write(",");
				writer.newLine();
				writer.write(indentation4 + FileParser.formatString(CLUSTER_COLUMN_HEADER, true) + delimiter + FileParser.formatInt(clustering.get(i) + 1));
			}
			if (weightAttributes != null)
			{
				writer.write(",");
				writer.newLine();
				// Labelled attributes become a weights object keyed by label, with an unlabelled
				// column named "User-defined weight"; otherwise a single weight number is written.
				if (weightAttributes.hasAttributesWithLabels())
				{
					writer.write(indentation4 + FileParser.formatString(WEIGHT_COLUMN_HEADER + "s", true) + delimiter + "{");
					writer.newLine();
					for (int j = 0; j < weightAttributes.getNAttributes(); j++)
					{
						writer.write(indentation5 + FileParser.formatString(
								weightAttributes.getAttributeLabel(j) != null ? weightAttributes.getAttributeLabel(j) : "User-defined weight", true) + delimiter
								+ FileParser.formatDouble(weightAttributes.getAttributeValue(j, i), 4));
						if (j < weightAttributes.getNAttributes() - 1)
							writer.write(",");
						writer.newLine();
					}
					writer.write(indentation4 + "}");
				}
				else
					writer.write(indentation4 + FileParser.formatString(WEIGHT_COLUMN_HEADER, true) + delimiter
							+ FileParser.formatDouble(weightAttributes.getAttributeValue(0, i), 4));
			}
			if (scoreAttributes != null)
			{
				writer.write(",");
				writer.newLine();
				if (scoreAttributes.hasAttributesWithLabels())
				{
					writer.write(indentation4 + FileParser.formatString(SCORE_COLUMN_HEADER + "s", true) + delimiter + "{");
					writer.newLine();
					for (int j = 0; j < scoreAttributes.getNAttributes(); j++)
					{
						String score = FileParser.formatDouble(scoreAttributes.getAttributeValue(j, i), 4);
						// A score whose formatted text is empty is written as JSON null.
						writer.write(indentation5 + FileParser.formatString(scoreAttributes.getAttributeLabel(j), true) + delimiter + (!score.isEmpty() ? score : "null"));
						if (j < scoreAttributes.getNAttributes() - 1)
							writer.write(",");
						writer.newLine();
					}
					writer.write(indentation4 + "}");
				}
				else
				{
					String score = FileParser.formatDouble(scoreAttributes.getAttributeValue(0, i), 4);
					writer.write(indentation4 + FileParser.formatString(SCORE_COLUMN_HEADER, true) + delimiter + (!score.isEmpty() ? score : "null"));
				}
			}
			writer.newLine();
			writer.write(indentation3 + "}");
			if (i < nItems - 1)
				writer.write(",");
			writer.newLine();
		}
		writer.write(indentation2 + "]");
		// The links array follows the items only when the chosen network exists.
		Network network = normalizedValues ? normalizedNetwork : unnormalizedNetwork;
		if (network != null)
		{
			writer.write(",");
			writer.newLine();
			writer.write(indentation2 + FileParser.formatString("links", true) + delimiter + "[");
			writer.newLine();
			int[][] edges = network.getEdges();
			double[] edgeWeights = network.getEdgeWeights();
			boolean firstEdge = true;
			for (int i = 0; i < edgeWeights.length; i++)
				if (edges[0][i] < edges[1][i])
				{
					// firstEdge keeps a comma from appearing before the first link object.
					if (!firstEdge)
					{
						writer.write(",");
						writer.newLine();
					}
					else
						firstEdge = false;
					writer.write(indentation3 + "{");
					writer.newLine();
					writer.write(indentation4 + FileParser.formatString("source_" + ID_COLUMN_HEADER, true) + delimiter
							+ (allIDsAreIntegers ? FileParser.formatInt(Integer.parseInt(ids.get(edges[0][i]))) : FileParser.formatJSON(ids.get(edges[0][i]))));
					writer.write(",");
					writer.newLine();
					writer.write(indentation4 + FileParser.formatString("target_" + ID_COLUMN_HEADER, true) + delimiter
							+ (allIDsAreIntegers ? FileParser.formatInt(Integer.parseInt(ids.get(edges[1][i]))) : FileParser.formatJSON(ids.get(edges[1][i]))));
					if (weightedUnnormalizedValues || normalizedValues)
					{
						writer.write(",");
						writer.newLine();
						writer.write(indentation4 + FileParser.formatString("strength", true) + delimiter + FileParser.formatDouble(edgeWeights[i], 4));
					}
					writer.newLine();
					writer.write(indentation3 + "}");
				}
			writer.newLine();
			writer.write(indentation2 + "]");
		}
		writer.newLine();
		writer.write(indentation + "}");
		writer.newLine();
		writer.write("}");
		writer.newLine();
		writer.close();
	}

	/**
	 * Writes a Pajek network file (sparse network or matrix file with item labels).
	 * 
	 * @param outputStream output stream
	 * @param networkOnly flag indicating if only network data should be written (i.e., the <code>*Vertices</code> and
	 *            <code>*Edges</code> or <code>*Matrix</code> sections)
	 * @param weightedUnnormalizedValues flag indicating if unnormalized values of a weighted network should be written
	 * @param normalizedValues flag indicating if normalized values should be written
	 * @param sparseFormat flag indicating if the sparse format should be used
	 * @throws IOException when a file cannot be written
	 */
	private void writePajekNetworkFile(OutputStream outputStream, boolean networkOnly, boolean weightedUnnormalizedValues, boolean normalizedValues, boolean sparseFormat) throws IOException
	{
		// Fields on every line are separated by a single space.
		final char delimiter = ' ';

		// Always UTF-8 with a byte order mark, whatever charset fileSettings holds.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, Charset.forName("UTF-8")));
		writer.write('\ufeff'); // Byte Order Mark (BOM).
		writer.write("*Vertices " + getNItems());
		writer.newLine();
		for (int i = 0; i < getNItems(); i++)
		{
			writer.write(FileParser.formatInt(i + 1));
			// Each vertex line holds the 1-based index followed by the label, or by the ID when
			// labels are absent.
			if (labels != null)
				writer.write(delimiter + FileParser.formatString(labels.get(i), true));
			else 
				writer.write(delimiter + FileParser.formatString(ids.get(i), true));
			// Coordinates follow the label unless networkOnly; readVerticesFromPajekFile
			// recognises them as two numeric fields after the label.
			if (!networkOnly && layout != null)
			{
				double[] itemCoordinates = layout.getCoordinates(i);
				writer.write(delimiter + FileParser.formatDouble(itemCoordinates[0]) + delimiter + FileParser.formatDouble(itemCoordinates[1]));
			}
			writer.newLine();
		}
		
		Network network = normalizedValues ? normalizedNetwork : unnormalizedNetwork;
		if (network != null)
		{
			if (sparseFormat)
			{
				writer.write("*Edges");
				writer.newLine();
				int[][] edges = network.getEdges();
				double[] edgeWeights = network.getEdgeWeights();
				for (int i = 0; i < edgeWeights.length; i++)
					if (edges[0][i] < edges[1][i])
					{
						// Node indices are written 1-based to match the vertex numbering above.
						writer.write(FileParser.formatInt(edges[0][i] + 1) + delimiter + FileParser.formatInt(edges[1][i] + 1));
						if (weightedUnnormalizedValues || normalizedValues)
							writer.write(delimiter + FileParser.formatDouble(edgeWeights[i]));
						writer.newLine();
					}
			}
			else
			{
				writer.write("*Matrix");
				writer.newLine();
				int nNodes = network.getNNodes();
				for (int i = 0; i < nNodes; i++)
				{
					int[] edges = network.getNeighbors(i);
					double[] edgeWeights = network.getEdgeWeights(i);
					double[] edgeWeights2 = new double[nNodes];
					for (int j = 0; j < edges.length; j++)
						edgeWeights2[edges[j]] = edgeWeights[j];
					for (int j = 0; j < nNodes; j++)
					{
						// Each cell holds half the weight, e.g. 4 becomes 2 in both (i, j) and (j,
						// i); readMatrixFromPajekFile passes every cell to addEdge.
						writer.write("" + FileParser.formatDouble(edgeWeights2[j] / 2));
						if (j < nNodes - 1)
							writer.write(delimiter);
					}
					writer.newLine();
				}
			}
		}
		writer.close();
	}
	
	/**
	 * Writes a Pajek partition file.
	 * 
	 * @param outputStream output stream
	 * @throws IOException when a file cannot be written
	 */
	private void writePajekPartitionFile(OutputStream outputStream) throws IOException
	{
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, Charset.forName("UTF-8")));
		writer.write('\ufeff'); // Byte Order Mark (BOM).
		writer.write("*Vertices " + getNItems());
		writer.newLine();
		for (int i = 0; i < getNItems(); i++)
		{
			// Clusters are written one higher than stored, with 0 for items without a cluster;
			// readPajekPartitionFile passes 0 as its lower bound.
			writer.write(clustering.get(i) != null ? FileParser.formatInt(clustering.get(i) + 1) : "0");
			writer.newLine();
		}
		writer.close();
	}
	
	/**
	 * Writes a Pajek vector file.
	 * 
	 * @param outputStream output stream
	 * @param weightAttributeIndex index of weight attribute
	 * @throws IOException when a file cannot be written
	 */
	private void writePajekVectorFile(OutputStream outputStream, int weightAttributeIndex) throws IOException
	{
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, Charset.forName("UTF-8")));
		writer.write('\ufeff'); // Byte Order Mark (BOM).
		writer.write("*Vertices " + getNItems());
		writer.newLine();
		for (int i = 0; i < getNItems(); i++)
		{
			// weightAttributeIndex selects one weight column; weightAttributes must be non-null.
			writer.write(FileParser.formatDouble(weightAttributes.getAttributeValue(weightAttributeIndex, i)));
			writer.newLine();
		}
		writer.close();
	}
	
	/**
	 * Writes a GML file.
	 * 
	 * @param outputStream output stream
	 * @param networkOnly flag indicating if only network data should be written
	 * @param weightedUnnormalizedValues flag indicating if unnormalized values of a weighted network should be written
	 * @param normalizedValues flag indicating if normalized values should be written
	 * @throws IOException when a file cannot be written
	 */
	private void writeGMLFile(OutputStream outputStream, boolean networkOnly, boolean weightedUnnormalizedValues, boolean normalizedValues) throws IOException
	{
		String delimiter = " ";
		String indentation = "  ";
		String indentation2 = indentation + indentation;
		int nItems = getNItems();
		boolean allIDsAreIntegers = allIDsAreIntegers();
		
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, Charset.forName("UTF-8")));
		writer.write('\ufeff'); // Byte Order Mark (BOM).
		writer.write("graph");
		writer.newLine();
		writer.write("[");
		writer.newLine();
		for (int i = 0; i < nItems; i++)
		{
			writer.write(indentation + "node");
			writer.newLine();
			writer.write(indentation + "[");
			writer.newLine();
			// Node ids are the IDs themselves when all are integers, otherwise 1-based positions;
			// the edges below use the same rule so endpoints match node ids.
			int id = allIDsAreIntegers ? Integer.parseInt(ids.get(i)) : i + 1;
			writer.write(indentation2 + "id" + delimiter + FileParser.formatInt(id));
			writer.newLine();
			if (labels != null && !labels.get(i).isEmpty())
			{
				writer.write(indentation2 + LABEL_COLUMN_HEADER + delimiter + FileParser.formatString(labels.get(i), true));
				writer.newLine();
			}
			if (sublabels != null && !sublabels.get(i).isEmpty())
			{
				writer.write(indentation2 + SUBLABEL_COLUMN_HEADER + delimiter + FileParser.formatString(sublabels.get(i), true));
				writer.newLine();
			}
			if (descriptions != null && !descriptions.get(i).isEmpty())
			{
				writer.write(indentation2 + DESCRIPTION_COLUMN_HEADER + delimiter + FileParser.formatString(descriptions.get(i), true));
				writer.newLine();
			}
			if (URLs != null && URLs.get(i) != null)
			{
				writer.write(indentation2 + URL_COLUMN_HEADER + delimiter + FileParser.formatString(URLs.get(i).toString(), true));
				writer.newLine();
			}
			if (!networkOnly && layout != null)
			{
				double[] itemCoordinates = layout.getCoordinates(i);
				writer.write(indentation2 + X_COLUMN_HEADER + delimiter + FileParser.formatDouble(itemCoordinates[0], 4));
				writer.newLine();
				writer.write(indentation2 + Y_COLUMN_HEADER + delimiter + FileParser.formatDouble(itemCoordinates[1], 4));
				writer.newLine();
			}
			if (!networkOnly && clustering != null && clustering.get(i) != null)
			{
				writer.write(indentation2 + CLUSTER_COLUMN_HEADER + delimiter + FileParser.formatInt(clustering.get(i) + 1));
				writer.newLine();
			}
			if (weightAttributes != null)
			{
				if (weightAttributes.hasAttributesWithLabels())
				{
					for (int j = 0; j < weightAttributes.getNAttributes(); j++)
					{
						// Labelled attributes use their getAttributeHeaderGML text lowercased as
						// keys, matching the lowercase words the tokenizer returns when reading.
						writer.write(indentation2 + weightAttributes.getAttributeHeaderGML(j).toLowerCase() + delimiter + FileParser.formatDouble(weightAttributes.getAttributeValue(j, i), 4));
						writer.newLine();
					}
				}
				else
				{
					writer.write(indentation2 + WEIGHT_COLUMN_HEADER + delimiter + FileParser.formatDouble(weightAttributes.getAttributeValue(0, i), 4));
					writer.newLine();	
				}
			}
			if (scoreAttributes != null )
			{
				if (scoreAttributes.hasAttributesWithLabels())
				{
					for (int j = 0; j < scoreAttributes.getNAttributes(); j++)
					{
						// NaN scores are left out; readGraphFromGMLFile gives a missing score NaN
						// again.
						if (!Double.isNaN(scoreAttributes.getAttributeValue(j, i)))
						{
							writer.write(indentation2 + scoreAttributes.getAttributeHeaderGML(j).toLowerCase() + delimiter + FileParser.formatDouble(scoreAttributes.getAttributeValue(j, i), 4));
							writer.newLine();
						}
					}
				}
				else if (!Double.isNaN(scoreAttributes.getAttributeValue(0, i)))
				{
					writer.write(indentation2 + SCORE_COLUMN_HEADER + delimiter + FileParser.formatDouble(scoreAttributes.getAttributeValue(0, i), 4));
					writer.newLine();
				}
			}
			// A null color writes no color keys for that node.
			if (colors != null && colors.get(i) != null)
			{
				writer.write(indentation2 + RED_COLUMN_HEADER + delimiter + FileParser.formatInt(colors.get(i).getRed()));
				writer.newLine();
				writer.write(indentation2 + GREEN_COLUMN_HEADER + delimiter + FileParser.formatInt(colors.get(i).getGreen()));
				writer.newLine();
				writer.write(indentation2 + BLUE_COLUMN_HEADER + delimiter + FileParser.formatInt(colors.get(i).getBlue()));
				writer.newLine();
			}
			writer.write(indentation + "]");
			writer.newLine();
		}
		Network network = normalizedValues ? normalizedNetwork : unnormalizedNetwork;
		if (network != null)
		{
			int[][] edges = network.getEdges();
			double[] edgeWeights = network.getEdgeWeights();
			for (int i = 0; i < edgeWeights.length; i++)
				if (edges[0][i] < edges[1][i])
				{
					writer.write(indentation + "edge");
					writer.newLine();
					writer.write(indentation + "[");
					writer.newLine();
					// Only pairs with the first index below the second are written, once each.
					int source = allIDsAreIntegers ? Integer.parseInt(ids.get(edges[0][i])) : edges[0][i] + 1;
					writer.write(indentation2 + "source" + delimiter + FileParser.formatInt(source));
					writer.newLine();
					int target = allIDsAreIntegers ? Integer.parseInt(ids.get(edges[1][i])) : edges[1][i] + 1;
					writer.write(indentation2 + "target" + delimiter + FileParser.formatInt(target));
					writer.newLine();
					if (weightedUnnormalizedValues || normalizedValues)
					{
						writer.write(indentation2 + "value" + delimiter + FileParser.formatDouble(edgeWeights[i], 4));
						writer.newLine();
					}
					writer.write(indentation + "]");
					writer.newLine();
				}
		}
		writer.write("]");
		writer.newLine();
		writer.close();
	}

	/**
	 * Gets a file name from a file.
	 * 
	 * @param uri file
	 * @return file name
	 */
	private String getFileName(URI uri)
	{
		String fileName = null;
		if (uri != null)
		{
		    // Takes the text after the last slash of the URI and turns %20 into spaces before
		    // formatting, e.g. file:/data/my%20map.txt gives "my map.txt"; other escapes stay
		    // encoded, and a trailing slash is ignored because split drops trailing empty strings.
		    String[] fileSeparatedByFrontSlash = uri.toString().split("/");
		    if (fileSeparatedByFrontSlash.length > 0)
		    {
		    	fileName = fileSeparatedByFrontSlash[fileSeparatedByFrontSlash.length - 1];
		    	fileName = fileName.replaceAll("%20", " ");
		    	fileName = FileParser.formatFileNameForErrorMessage(fileName);
		    }
		}
		return fileName;
	}
	
	/**
	 * Returns true if all IDs are integers.
	 * 
	 * @return boolean
	 */
	private boolean allIDsAreIntegers()
	{
		// Check the IDs.
		boolean allIDsAreIntegers = false;
		// False when IDs are absent; otherwise true only if every ID passes FileParser.isInt,
		// stopping at the first that fails, so an empty ID vector gives true.
		if (ids != null)
		{
			allIDsAreIntegers = true;
			int i = 0;
			while (allIDsAreIntegers && i < ids.size())
			{
				allIDsAreIntegers = FileParser.isInt(ids.get(i));
				i++;
			}
		}
		return allIDsAreIntegers;
	}
}
