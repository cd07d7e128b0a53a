/*
 * Holds the data of one map, item by item: ids, labels, sublabels, descriptions, URLs,
 * coordinates, clusters, weights, scores, colours and the item network. It moves that data between
 * memory and several text formats: the delimited map and network files, the Pajek network,
 * partition and vector files, and GML. The public open* methods decide which files are required
 * and check the result, the private read* methods parse a stream into the shared fields, and each
 * save* method opens a file and passes it to the write* method that reads the same fields back
 * out. The load* methods fill the fields from term or bibliographic preprocessing results instead
 * of files. Every per-item vector is indexed by item position, so removeItems rebuilds all of them
 * together with the networks. Partition and vector files are checked against ids taken from the
 * network file, so the open methods always read the main file before them.
 */
package com.lanvonix;

import com.lanvonix.mappreprocessor.SparseMatrixElementInteger;
import com.lanvonix.networkanalysis.Clustering;
import com.lanvonix.networkanalysis.Layout;
import com.lanvonix.networkanalysis.Network;
import com.lanvonix.networkhelper.NetworkHelper;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StreamTokenizer;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * The per-item fields below are parallel: entry i of ids, labels, sublabels, descriptions, URLs,
 * clustering, normalizedWeights and colors, coordinate i of layout, value i of each attribute and
 * node i of each network all describe the same item. A null field means that kind of data is
 * absent; the *Available methods test exactly that, and the readers and writers skip null fields
 * column by column.
 */
public class FileData implements Cloneable
{
	/**
	 * Smallest item count every reader accepts; the error texts spell out "three", so a change
	 * here must also change them.
	 */
	public static final int MIN_N_ITEMS = 3;
	
	/**
	 * Column headers of the map file, matched in lower case when reading; the same strings serve
	 * as node keys in GML files, where the tokenizer lowers every key as well.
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
	 * readMapFile accepts this header as a second name for the single SCORE column.
	 */
	public static final String NORMALIZED_SCORE_COLUMN_HEADER = "normalized score";
	public static final String SCORE_COLUMN_HEADER = "score";
	public static final String RED_COLUMN_HEADER = "red";
	public static final String GREEN_COLUMN_HEADER = "green";
	public static final String BLUE_COLUMN_HEADER = "blue";
	
	/**
	 * Labels of the two weight attributes that updateWeightsBasedOnNetwork derives from the
	 * network; the map and GML readers let only these two sit next to a plain WEIGHT column.
	 */
	public static final String LINKS_WEIGHT_LABEL = "Links";
	public static final String TOTAL_LINK_STRENGTH_WEIGHT_LABEL = "Total link strength";
	
	/**
	 * Supplies the charset for the LanvoNix and Pajek readers and for every writer; readGMLFile
	 * ignores it and always decodes ISO-8859-1.
	 */
	private FileSettings fileSettings;
	/**
	 * Upper cluster bound passed to parseCluster for map and partition files; GML nodes are parsed
	 * with the fixed bound 1000 instead.
	 */
	private int maxNClusters;
	
	/**
	 * Location of each loaded file, kept so the getters can report a display name through
	 * getFileName.
	 */
	private URI mapFileURI;
	private URI networkFileURI;
	private URI PajekNetworkFileURI;
	private URI PajekPartitionFileURI;
	private URI PajekVectorFileURI;
	private URI GMLFileURI;
	
	/**
	 * Inputs of a created term or bibliographic map, recorded by the load* methods for display
	 * only.
	 */
	private URI corpusFile;
	private URI scoresFile;
	private Vector<URI> bibFiles;
	
	private Vector<String> ids;
	private Vector<String> labels;
	private Vector<String> sublabels;
	private Vector<String> descriptions;
	private Vector<URL> URLs;
	/**
	 * Coordinates per item; null when no coordinates were read or when a create-map path dropped a
	 * degenerate layout.
	 */
	private Layout layout;
	/**
	 * Cluster per item as stored; every writer adds 1 when saving, and a null entry is written as
	 * an empty map cell, a missing GML key or 0 in a partition file.
	 */
	private Vector<Integer> clustering;
	/**
	 * Filled only from a NORMALIZED WEIGHT column, which the open methods refuse whenever a
	 * network file is also given.
	 */
	private Vector<Double> normalizedWeights;
	/**
	 * Named sets of per-item values; each attribute holds one value per item, and the map writer
	 * emits one column per attribute.
	 */
	private FileDataValues weightAttributes;
	private FileDataValues scoreAttributes;
	private Vector<Color> colors;
	
	/**
	 * unnormalizedNetwork is the network as read or built; normalizedNetwork arrives only through
	 * setNormalizedNetwork, and each writer chooses between them by its normalizedValues flag.
	 */
	private Network unnormalizedNetwork;
	private Network normalizedNetwork;
	
	/**
	 * Set by checkItemConnections after the user chose Yes or No, or after items were removed
	 * without asking; never reset here.
	 */
	private boolean itemConnectionsChecked;

	
	/**
	 * Creates an empty holder; every data field stays null until an open* or load* method fills
	 * it.
	 */
	public FileData(FileSettings fileSettings, int maxNClusters)
	{
		this.fileSettings = fileSettings;
		this.maxNClusters = maxNClusters;
	}
	
	/**
	 * Starts from the field-by-field copy of Object.clone, then replaces the per-item vectors, the
	 * layout and both attribute sets with the results of their own clone() calls, so removeItems
	 * or setters on the clone rebuild its own lists. Vector.clone copies only the list, so the
	 * elements themselves are shared; both networks, the URIs and fileSettings stay shared by
	 * reference.
	 */
	public FileData clone()
	{
		try
		{
			FileData cloneFileData = (FileData)super.clone();
			cloneFileData.bibFiles = bibFiles != null ? (Vector<URI>)bibFiles.clone() : null;
			cloneFileData.ids = ids != null ? (Vector<String>)ids.clone() : null;
			cloneFileData.labels = labels != null ? (Vector<String>)labels.clone() : null;
			cloneFileData.sublabels = sublabels != null ? (Vector<String>)sublabels.clone() : null;
			cloneFileData.descriptions = descriptions != null ? (Vector<String>)descriptions.clone() : null;
			cloneFileData.URLs = URLs != null ? (Vector<URL>)URLs.clone() : null;
			cloneFileData.layout = layout != null ? layout.clone() : null;
			cloneFileData.clustering = clustering != null ? (Vector<Integer>)clustering.clone() : null;
			cloneFileData.normalizedWeights = normalizedWeights != null ? (Vector<Double>)normalizedWeights.clone() : null;
			cloneFileData.weightAttributes = weightAttributes != null ? weightAttributes.clone() : null;
			cloneFileData.scoreAttributes = scoreAttributes != null ? scoreAttributes.clone() : null;
			cloneFileData.colors = colors != null ? (Vector<Color>)colors.clone() : null;
			return cloneFileData;
		}
		catch (CloneNotSupportedException e)
		{
			// The class implements Cloneable, so Object.clone does not throw here and this branch
			// is not taken.
			return null;
		}
	}
	
	/**
	 * Startup entry for LanvoNix files: each file is optional, and the checks only demand what the
	 * given combination needs. The map file is read first so its ids are in place when
	 * readNetworkFile matches network lines to items. Any exception, including the IOExceptions
	 * thrown by the checks below and a malformed URI, is caught and rethrown with a prefix naming
	 * the file kind.
	 */
	public void openLanvoNixFilesAtStartup(String mapFile, String networkFile) throws IOException
	{
		if (mapFile != null)
		{
			try
			{
				mapFileURI = new URI(mapFile);
				readMapFile(FileParser.getInputStream(mapFileURI));
				
				// Network lines name items by id, so a map file without an ID column cannot be
				// matched to a network file.
				if (ids == null && networkFile != null)
				{
					throw new IOException("ID column is missing.");
				}
				// With no network given, the map file is the only source of item positions.
				if (layout == null && networkFile == null)
				{
					throw new IOException("X and Y columns are missing.");
				}
				if (layout != null)
				{
					// Rejects a layout whose extent is below 1e-10 in both x and y, e.g. every
					// item at (2, 3); items on one vertical line pass, because the y range is
					// still positive.
					double[] min = layout.getMinCoordinates();
					double[] max = layout.getMaxCoordinates();
					if (max[0] - min[0] < 1e-10 && max[1] - min[1] < 1e-10)
					{
						throw new IOException("All items have the same coordinates.");
					}
				}
				// Checked here rather than in readMapFile, because the map reader does not know
				// whether a network file follows.
				if (normalizedWeights != null && networkFile != null)
				{
					throw new IOException("The " + NORMALIZED_WEIGHT_COLUMN_HEADER.toUpperCase() + " column cannot be used in combination with network data.");
				}
			}
			catch (Exception e)
			{
				// Only a FileReadException whose line number is not -1 gets the "(line N)" form;
				// -1 is treated as no line, e.g. for "There must be at least three items."
				if (e instanceof FileReadException && ((FileReadException)e).getLineNumber() != -1)
				{
					throw new IOException("Error while reading LanvoNix map file (line " + ((FileReadException)e).getLineNumber() + "): " + e.getMessage());
				}
				// Every other failure keeps only its message, so callers see an IOException
				// whatever the original exception type.
				throw new IOException("Error while reading LanvoNix map file: " + e.getMessage());
			}
		}
		if (networkFile != null)
		{
			try
			{
				// The network file is read after the map file so readNetworkFile reuses the map
				// ids and rejects network lines naming ids that are not among them.
				networkFileURI = new URI(networkFile);
				readNetworkFile(FileParser.getInputStream(networkFileURI));
			}
			catch (Exception e)
			{
				if (e instanceof FileReadException && ((FileReadException)e).getLineNumber() != -1)
				{
					throw new IOException("Error while reading LanvoNix network file (line " + ((FileReadException)e).getLineNumber() + "): " + e.getMessage());
				}
				throw new IOException("Error while reading LanvoNix network file: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Entry for opening an existing map: the map file is required and must carry X and Y columns,
	 * while the network file stays optional. Unlike the startup variant, a missing layout is an
	 * error even when a network file is given. Errors are rewrapped the same way as in
	 * openLanvoNixFilesAtStartup.
	 */
	public void openLanvoNixFilesToOpenMap(String mapFile, String networkFile) throws IOException
	{
		if (mapFile == null)
		{
			throw new IOException("Please provide a map file.");
		}
		
		try
		{
			mapFileURI = new URI(mapFile);
			readMapFile(FileParser.getInputStream(mapFileURI));
			
			if (ids == null && networkFile != null)
			{
				throw new IOException("ID column is missing.");
			}
			if (layout == null)
			{
				throw new IOException("X and Y columns are missing.");
			}
			double[] min = layout.getMinCoordinates();
			double[] max = layout.getMaxCoordinates();
			if (max[0] - min[0] < 1e-10 && max[1] - min[1] < 1e-10)
			{
				throw new IOException("All items have the same coordinates.");
			}
			if (normalizedWeights != null && networkFile != null)
			{
				throw new IOException("The " + NORMALIZED_WEIGHT_COLUMN_HEADER.toUpperCase() + " column cannot be used in combination with network data.");
			}
		}
		catch (Exception e)
		{
			if (e instanceof FileReadException && ((FileReadException)e).getLineNumber() != -1)
			{
				throw new IOException("Error while reading LanvoNix map file (line " + ((FileReadException)e).getLineNumber() + "): " + e.getMessage());
			}
			throw new IOException("Error while reading LanvoNix map file: " + e.getMessage());
		}
		// The network is still read afterwards so its ids can be checked against the map ids.
		if (networkFile != null)
		{
			try
			{
				networkFileURI = new URI(networkFile);
				readNetworkFile(FileParser.getInputStream(networkFileURI));
			}
			catch (Exception e)
			{
				if (e instanceof FileReadException && ((FileReadException)e).getLineNumber() != -1)
				{
					throw new IOException("Error while reading LanvoNix network file (line " + ((FileReadException)e).getLineNumber() + "): " + e.getMessage());
				}
				throw new IOException("Error while reading LanvoNix network file: " + e.getMessage());
			}
		}
	}

	/**
	 * Entry for creating a map from a network: the network file is required and the map file
	 * optional. A map file must have an ID column here, because every network line refers to items
	 * by id. A degenerate layout is set to null instead of being rejected, the same state as a map
	 * file without X and Y columns.
	 */
	public void openLanvoNixFilesToCreateMap(String mapFile, String networkFile) throws IOException
	{
		if (networkFile == null)
		{
			throw new IOException("Please provide a network file.");
		}
		if (mapFile != null)
		{
			try
			{
				mapFileURI = new URI(mapFile);
				readMapFile(FileParser.getInputStream(mapFileURI));
				
				if (ids == null)
				{
					throw new IOException("ID column is missing.");
				}
				if (layout != null)
				{
					double[] min = layout.getMinCoordinates();
					double[] max = layout.getMaxCoordinates();
					if (max[0] - min[0] < 1e-10 && max[1] - min[1] < 1e-10)
					{
						layout = null;
					}
				}
				// networkFile cannot be null at this point, so this only tests for a NORMALIZED
				// WEIGHT column.
				if (normalizedWeights != null && networkFile != null)
				{
					throw new IOException("The " + NORMALIZED_WEIGHT_COLUMN_HEADER.toUpperCase() + " column cannot be used in combination with network data.");
				}
			}
			catch (Exception e)
			{
				if (e instanceof FileReadException && ((FileReadException)e).getLineNumber() != -1)
				{
					throw new IOException("Error while reading LanvoNix map file (line " + ((FileReadException)e).getLineNumber() + "): " + e.getMessage());
				}
				throw new IOException("Error while reading LanvoNix map file: " + e.getMessage());
			}
		}
		// Read after the map file so its ids, when present, decide which network ids are valid.
		try
		{
			networkFileURI = new URI(networkFile);
			readNetworkFile(FileParser.getInputStream(networkFileURI));
		}
		catch (Exception e)
		{
			if (e instanceof FileReadException && ((FileReadException)e).getLineNumber() != -1)
			{
				throw new IOException("Error while reading LanvoNix network file (line " + ((FileReadException)e).getLineNumber() + "): " + e.getMessage());
			}
			throw new IOException("Error while reading LanvoNix network file: " + e.getMessage());
		}
	}
	
	/**
	 * Startup entry for Pajek input: the network file supplies ids, labels, coordinates and edges,
	 * and it must yield coordinates or edges. The partition and vector files are read afterwards
	 * because each compares its vertex count with ids.size(). Every file is optional, and errors
	 * are rewrapped with the kind of Pajek file that failed.
	 */
	public void openPajekFilesAtStartup(String PajekNetworkFile, String PajekPartitionFile, String PajekVectorFile) throws IOException
	{
		if (PajekNetworkFile != null)
		{
			try
			{
				PajekNetworkFileURI = new URI(PajekNetworkFile);
				readPajekNetworkFile(FileParser.getInputStream(PajekNetworkFileURI));
				if (layout == null && unnormalizedNetwork == null)
				{
					throw new IOException("No coordinate data and no edge data found.");
				}
				if (layout != null)
				{
					double[] min = layout.getMinCoordinates();
					double[] max = layout.getMaxCoordinates();
					if (max[0] - min[0] < 1e-10 && max[1] - min[1] < 1e-10)
					{
						throw new IOException("All items have the same coordinates.");
					}
				}
			}
			catch (Exception e)
			{
				if (e instanceof FileReadException && ((FileReadException)e).getLineNumber() != -1)
				{
					throw new IOException("Error while reading Pajek network file (line " + ((FileReadException)e).getLineNumber() + "): " + e.getMessage());
				}
				throw new IOException("Error while reading Pajek network file: " + e.getMessage());
			}
		}
		// Partition values are matched to vertices by order, so the vertex count must agree with
		// the network file read above.
		if (PajekPartitionFile != null)
		{
			try
			{
				PajekPartitionFileURI = new URI(PajekPartitionFile);
				readPajekPartitionFile(FileParser.getInputStream(PajekPartitionFileURI));
			}
			catch (Exception e)
			{
				if (e instanceof FileReadException && ((FileReadException)e).getLineNumber() != -1)
				{
					throw new IOException("Error while reading Pajek partition file (line " + ((FileReadException)e).getLineNumber() + "): " + e.getMessage());
				}
				throw new IOException("Error while reading Pajek partition file: " + e.getMessage());
			}
		}
		if (PajekVectorFile != null)
		{
			try
			{
				PajekVectorFileURI = new URI(PajekVectorFile);
				readPajekVectorFile(FileParser.getInputStream(PajekVectorFileURI));
			}
			catch (Exception e)
			{
				if (e instanceof FileReadException && ((FileReadException)e).getLineNumber() != -1)
				{
					throw new IOException("Error while reading Pajek vector file (line " + ((FileReadException)e).getLineNumber() + "): " + e.getMessage());
				}
				throw new IOException("Error while reading Pajek vector file: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Entry for opening a Pajek-based map: the network file is required and must contain vertex
	 * coordinates; edges, partition and vector files are optional.
	 */
	public void openPajekFilesToOpenMap(String PajekNetworkFile, String PajekPartitionFile, String PajekVectorFile) throws IOException
	{
		if (PajekNetworkFile == null)
		{
			throw new IOException("Please provide a Pajek network file.");
		}
		
		try
		{
			PajekNetworkFileURI = new URI(PajekNetworkFile);
			readPajekNetworkFile(FileParser.getInputStream(PajekNetworkFileURI));
			if (layout == null)
			{
				throw new IOException("No coordinate data found.");
			}
			double[] min = layout.getMinCoordinates();
			double[] max = layout.getMaxCoordinates();
			if (max[0] - min[0] < 1e-10 && max[1] - min[1] < 1e-10)
			{
				throw new IOException("All items have the same coordinates.");
			}
		}
		catch (Exception e)
		{
			if (e instanceof FileReadException && ((FileReadException)e).getLineNumber() != -1)
			{
				throw new IOException("Error while reading Pajek network file (line " + ((FileReadException)e).getLineNumber() + "): " + e.getMessage());
			}
			throw new IOException("Error while reading Pajek network file: " + e.getMessage());
		}
		if (PajekPartitionFile != null)
		{
			try
			{
				PajekPartitionFileURI = new URI(PajekPartitionFile);
				readPajekPartitionFile(FileParser.getInputStream(PajekPartitionFileURI));
			}
			catch (Exception e)
			{
				if (e instanceof FileReadException && ((FileReadException)e).getLineNumber() != -1)
				{
					throw new IOException("Error while reading Pajek partition file (line " + ((FileReadException)e).getLineNumber() + "): " + e.getMessage());
				}
				throw new IOException("Error while reading Pajek partition file: " + e.getMessage());
			}
		}
		if (PajekVectorFile != null)
		{
			try
			{
				PajekVectorFileURI = new URI(PajekVectorFile);
				readPajekVectorFile(FileParser.getInputStream(PajekVectorFileURI));
			}
			catch (Exception e)
			{
				if (e instanceof FileReadException && ((FileReadException)e).getLineNumber() != -1)
				{
					throw new IOException("Error while reading Pajek vector file (line " + ((FileReadException)e).getLineNumber() + "): " + e.getMessage());
				}
				throw new IOException("Error while reading Pajek vector file: " + e.getMessage());
			}
		}
	}

	/**
	 * Entry for creating a map from Pajek files: edges are required, and coordinates that are all
	 * identical drop the layout instead of failing.
	 */
	public void openPajekFilesToCreateMap(String PajekNetworkFile, String PajekPartitionFile, String PajekVectorFile) throws IOException
	{
		try
		{
			PajekNetworkFileURI = new URI(PajekNetworkFile);
			readPajekNetworkFile(FileParser.getInputStream(PajekNetworkFileURI));
			if (unnormalizedNetwork == null)
			{
				throw new IOException("No edge data found.");
			}
			if (layout != null)
			{
				double[] min = layout.getMinCoordinates();
				double[] max = layout.getMaxCoordinates();
				if (max[0] - min[0] < 1e-10 && max[1] - min[1] < 1e-10)
				{
					layout = null;
				}
			}
		}
		catch (Exception e)
		{
			if (e instanceof FileReadException && ((FileReadException)e).getLineNumber() != -1)
			{
				throw new IOException("Error while reading Pajek network file (line " + ((FileReadException)e).getLineNumber() + "): " + e.getMessage());
			}
			throw new IOException("Error while reading Pajek network file: " + e.getMessage());
		}
		if (PajekPartitionFile != null)
		{
			try
			{
				PajekPartitionFileURI = new URI(PajekPartitionFile);
				readPajekPartitionFile(FileParser.getInputStream(PajekPartitionFileURI));
			}
			catch (Exception e)
			{
				if (e instanceof FileReadException && ((FileReadException)e).getLineNumber() != -1)
				{
					throw new IOException("Error while reading Pajek partition file (line " + ((FileReadException)e).getLineNumber() + "): " + e.getMessage());
				}
				throw new IOException("Error while reading Pajek partition file: " + e.getMessage());
			}
		}
		if (PajekVectorFile != null)
		{
			try
			{
				PajekVectorFileURI = new URI(PajekVectorFile);
				readPajekVectorFile(FileParser.getInputStream(PajekVectorFileURI));
			}
			catch (Exception e)
			{
				if (e instanceof FileReadException && ((FileReadException)e).getLineNumber() != -1)
				{
					throw new IOException("Error while reading Pajek vector file (line " + ((FileReadException)e).getLineNumber() + "): " + e.getMessage());
				}
				throw new IOException("Error while reading Pajek vector file: " + e.getMessage());
			}
		}
	}
	
	/**
	 * GML keeps nodes, attributes and edges in one file, so a single read suffices; the layout and
	 * edge checks match the Pajek startup variant.
	 */
	public void openGMLFileAtStartup(String GMLFile) throws IOException
	{
		if (GMLFile != null)
		{
			try
			{
				GMLFileURI = new URI(GMLFile);
				readGMLFile(FileParser.getInputStream(GMLFileURI));
				if (layout == null && unnormalizedNetwork == null)
				{
					throw new IOException("No coordinate data and no edge data found.");
				}
				if (layout != null)
				{
					double[] min = layout.getMinCoordinates();
					double[] max = layout.getMaxCoordinates();
					if (max[0] - min[0] < 1e-10 && max[1] - min[1] < 1e-10)
					{
						throw new IOException("All items have the same coordinates.");
					}
				}
			}
			catch (Exception e)
			{
				if (e instanceof FileReadException && ((FileReadException)e).getLineNumber() != -1)
				{
					throw new IOException("Error while reading GML file (line " + ((FileReadException)e).getLineNumber() + "): " + e.getMessage());
				}
				throw new IOException("Error while reading GML file: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Entry for opening a GML-based map: coordinates on every node are required and must not all
	 * coincide.
	 */
	public void openGMLFileToOpenMap(String GMLFile) throws IOException
	{
		if (GMLFile == null)
		{
			throw new IOException("Please provide a GML file.");
		}
		
		try
		{
			GMLFileURI = new URI(GMLFile);
			readGMLFile(FileParser.getInputStream(GMLFileURI));
			if (layout == null)
			{
				throw new IOException("No coordinate data found.");
			}
			double[] min = layout.getMinCoordinates();
			double[] max = layout.getMaxCoordinates();
			if (max[0] - min[0] < 1e-10 && max[1] - min[1] < 1e-10)
			{
				throw new IOException("All items have the same coordinates.");
			}
		}
		catch (Exception e)
		{
			if (e instanceof FileReadException && ((FileReadException)e).getLineNumber() != -1)
			{
				throw new IOException("Error while reading GML file (line " + ((FileReadException)e).getLineNumber() + "): " + e.getMessage());
			}
			throw new IOException("Error while reading GML file: " + e.getMessage());
		}
	}

	/**
	 * Entry for creating a map from GML: edges are required, and a degenerate layout is set to
	 * null.
	 */
	public void openGMLFileToCreateMap(String GMLFile) throws IOException
	{
		try
		{
			GMLFileURI = new URI(GMLFile);
			readGMLFile(FileParser.getInputStream(GMLFileURI));
			if (unnormalizedNetwork == null)
			{
				throw new IOException("No edge data found.");
			}
			if (layout != null)
			{
				double[] min = layout.getMinCoordinates();
				double[] max = layout.getMaxCoordinates();
				if (max[0] - min[0] < 1e-10 && max[1] - min[1] < 1e-10)
				{
					layout = null;
				}
			}
		}
		catch (Exception e)
		{
			if (e instanceof FileReadException && ((FileReadException)e).getLineNumber() != -1)
			{
				throw new IOException("Error while reading GML file (line " + ((FileReadException)e).getLineNumber() + "): " + e.getMessage());
			}
			throw new IOException("Error while reading GML file: " + e.getMessage());
		}
	}
	
	/**
	 * The stream opened here is closed by writeMapFile, or here when writing stops early.
	 */
	public void saveMapFile(File mapfile, char delimiter) throws IOException
	{
		try (FileOutputStream outputStream = new FileOutputStream(mapfile))
		{
			writeMapFile(outputStream, delimiter);
		}
		catch (IOException e)
		{
			// Keeps only the original message, prefixed with the file kind.
			throw new IOException("Error while writing LanvoNix map file: " + e.getMessage());
		}
	}
	
	/**
	 * Writes the unnormalized or normalized network with item ids; writeNetworkFile closes the
	 * stream when it completes. A failure to open the file, e.g. a missing directory, gets the
	 * same prefix as a write error.
	 */
	public void saveNetworkFile(File networkfile, boolean weightedUnnormalizedValues, boolean normalizedValues, boolean sparseFormat, char delimiter) throws IOException 
	{
		try
		{
			writeNetworkFile(new FileOutputStream(networkfile), weightedUnnormalizedValues, normalizedValues, sparseFormat, delimiter);
		}
		catch (IOException e)
		{
			throw new IOException("Error while writing LanvoNix network file: " + e.getMessage() + ".");
		}
	}
	
	/**
	 * The message names a network file for the sparse *Edges form and a matrix file for the
	 * *Matrix form, matching what writePajekNetworkFile emits.
	 */
	public void savePajekNetworkFile(File PajekFile, boolean networkOnly, boolean weightedUnnormalizedValues, boolean normalizedValues, boolean sparseFormat) throws IOException
	{
		try
		{
			writePajekNetworkFile(new FileOutputStream(PajekFile), networkOnly, weightedUnnormalizedValues, normalizedValues, sparseFormat);
		}
		catch (IOException e)
		{
			if (sparseFormat)
			{
				throw new IOException("Error while writing Pajek network file: " + e.getMessage());
			}
			throw new IOException("Error while writing Pajek matrix file: " + e.getMessage());
		}
	}
	
	/**
	 * Writes one cluster per vertex; clustering must be present.
	 */
	public void savePajekPartitionFile(File PajekPartitionFile) throws IOException
	{
		try
		{
			writePajekPartitionFile(new FileOutputStream(PajekPartitionFile));
		}
		catch (IOException e)
		{
			throw new IOException("Error while writing Pajek partition file: " + e.getMessage());
		}
	}
	
	/**
	 * weightAttributeIndex selects which weight attribute becomes the single value per vertex.
	 */
	public void savePajekVectorFile(File PajekVectorFile, int weightAttributeIndex) throws IOException
	{
		try
		{
			writePajekVectorFile(new FileOutputStream(PajekVectorFile), weightAttributeIndex);
		}
		catch (IOException e)
		{
			throw new IOException("Error while writing Pajek vector file: " + e.getMessage());
		}
	}
	
	/**
	 * networkOnly limits each node to its id and label; the two flags choose the network and
	 * whether edge values are written.
	 */
	public void saveGMLFile(File GMLFile, boolean networkOnly, boolean weightedUnnormalizedValues, boolean normalizedValues) throws IOException
	{
		try
		{
			writeGMLFile(new FileOutputStream(GMLFile), networkOnly, weightedUnnormalizedValues, normalizedValues);
		}
		catch (IOException e)
		{
			throw new IOException("Error while writing GML file: " + e.getMessage());
		}
	}
	
	/**
	 * Turns the term preprocessing results into items: ids 1..n in term order, the term texts as
	 * labels, an Occurrences weight, optional scores and a network built from the co-occurrence
	 * matrix. A scores file takes precedence over bibliographic fields as score source; with
	 * neither, scoreAttributes is left as it was. The source files are recorded as URIs at the
	 * end.
	 */
	public void loadTermMapData(CreateMapWizardDataTermMap termMapData)
	{
		int nTerms = termMapData.getTermMapPreprocessor().getNNPs();
		String[] terms = termMapData.getTermMapPreprocessor().getNPs();
		double[][] scores = termMapData.getTermMapPreprocessor().getNPScores(termMapData.getBinaryCounting(), termMapData.getMinNScoreOccurrences());
		boolean hasCorpusDocumentScores = termMapData.getScoresFile() != null;
		boolean hasPublicationYearScores = termMapData.getBibFileReader() != null && termMapData.getBibFileReader().hasPublicationYearField();
		boolean hasCitationsScores = termMapData.getBibFileReader() != null && termMapData.getBibFileReader().hasTimesCitedField();
		boolean hasNormalizedCitationsScores = termMapData.getBibFileReader() != null && termMapData.getBibFileReader().hasPublicationYearField() && termMapData.getBibFileReader().hasTimesCitedField();
		// The count method is chosen by the same four flags that later decide whether any score
		// attribute is built.
		int[] nOccurrences;
		if (hasCorpusDocumentScores || hasPublicationYearScores || hasCitationsScores || hasNormalizedCitationsScores)
		{
			nOccurrences = termMapData.getTermMapPreprocessor().getNPTotalOccurrenceFrequenciesScores(termMapData.getBinaryCounting());
		}
		else
		{
			nOccurrences = termMapData.getTermMapPreprocessor().getNPTotalOccurrenceFrequencies(termMapData.getBinaryCounting());
		}
		ids = new Vector<String>(nTerms);
		labels = new Vector<String>(nTerms);
		Vector<Double> weightsOccurrences = new Vector<Double>(nTerms);
		Vector<Double> scoresPublicationYear = new Vector<Double>(nTerms);
		Vector<Double> scoresCitations = new Vector<Double>(nTerms);
		Vector<Double> scoresNormalizedCitations = new Vector<Double>(nTerms);
		// Row i of scores has one column per score; with bibliographic data the three columns are
		// stored below under the publication-year, citation and normalized-citation labels.
		for (int i=0; i<nTerms; i++)
		{
			// Ids are 1-based strings, so the first term gets "1" and term i gets "i+1".
			ids.add((i+1) + "");
			labels.add(terms[i]);
			weightsOccurrences.add((double)nOccurrences[i]);
			if (hasPublicationYearScores)
			{
				scoresPublicationYear.add(scores[i][0]);
			}
			if (hasCitationsScores)
			{
				scoresCitations.add(scores[i][1]);
			}
			if (hasNormalizedCitationsScores)
			{
				scoresNormalizedCitations.add(scores[i][2]);
			}
		}
		// Occurrences is the only weight attribute created here, so it is attribute 0 for term
		// maps.
		weightAttributes = new FileDataValues(WEIGHT_COLUMN_HEADER);
		weightAttributes.addAttribute("Occurrences", weightsOccurrences);
		if (hasCorpusDocumentScores)
		{
			// With a scores file the matrix columns follow that file's attributes: labelled
			// attributes give one named score column each, taken in the same order, while an
			// unlabelled one gives a single SCORE column from column 0.
			FileDataValues corpusDocumentScores = termMapData.getTermMapFileReader().getScores();
			if (corpusDocumentScores.hasAttributesWithLabels())
			{
				scoreAttributes = new FileDataValues(SCORE_COLUMN_HEADER);
				for (int j=0; j<corpusDocumentScores.getNAttributes(); j++)
				{
					Vector<Double> s = new Vector<Double>(nTerms);
					for (int i=0; i<nTerms; i++)
					{
						s.add(scores[i][j]);
					}
					scoreAttributes.addAttribute(corpusDocumentScores.getAttributeLabel(j), s);
				}
			}
			else
			{
				Vector<Double> s = new Vector<Double>(nTerms);
				for (int i=0; i<nTerms; i++)
				{
					s.add(scores[i][0]);
				}
				scoreAttributes = new FileDataValues(SCORE_COLUMN_HEADER, s);
			}
		}
		else
		{
			// Without a scores file the bibliographic scores are added in a fixed order,
			// publication year first; scoreAttributes is created only when at least one of them
			// exists.
			if (hasPublicationYearScores || hasCitationsScores || hasNormalizedCitationsScores)
			{
				scoreAttributes = new FileDataValues(SCORE_COLUMN_HEADER);
			}
			if (hasPublicationYearScores)
			{
				scoreAttributes.addAttribute("Avg. pub. year", scoresPublicationYear);
			}
			if (hasCitationsScores)
			{
				scoreAttributes.addAttribute("Avg. citations", scoresCitations);
			}
			if (hasNormalizedCitationsScores)
			{
				scoreAttributes.addAttribute("Avg. norm. citations", scoresNormalizedCitations);
			}
		}
		// Row i lists the co-occurrences of term i as sparse (index, value) elements; only pairs
		// with i < k are added, so a pair stored in both rows enters once and the pair i == k is
		// skipped, e.g. a row 2 holding entries for terms 0 and 5 contributes only (2, 5).
		Vector<SparseMatrixElementInteger>[] cooccurrenceMatrix = termMapData.getTermMapPreprocessor().getNPCooccurrenceMatrix(termMapData.getBinaryCounting());
		NetworkHelper unnormalizedNetworkRetriever = new NetworkHelper(nTerms);
		for (int i=0; i<nTerms; i++)
		{
			for (int j=0; j<cooccurrenceMatrix[i].size(); j++)
			{
				int k = cooccurrenceMatrix[i].get(j).index;
				if (i < k)
				{
					double cooccurrence = cooccurrenceMatrix[i].get(j).value;
					unnormalizedNetworkRetriever.addEdge(i, k, cooccurrence);
				}
			}
		}
		unnormalizedNetwork = unnormalizedNetworkRetriever.getNetwork();
		// Only the source locations are kept, as URIs, for getCorpusFileName, getScoreFileName and
		// getBibFileNames.
		File corpusFile = termMapData.getCorpusFile();
		if (corpusFile != null)
		{
			this.corpusFile = corpusFile.toURI();
		}
		File scoresFile = termMapData.getScoresFile();
		if (scoresFile != null)
		{
			this.scoresFile = scoresFile.toURI();
		}
		Vector<File> bibFiles = termMapData.getBibFiles();
		if (bibFiles != null)
		{
			this.bibFiles = new Vector<URI>(bibFiles.size());
			for (int i=0; i<bibFiles.size(); i++)
			{
				this.bibFiles.add(bibFiles.get(i).toURI());
			}
		}
	}
	
	/**
	 * Builds items from the bibliographic preprocessing: ids, labels and optional descriptions and
	 * URLs per item, weights and scores chosen by analysis type and by the fields the
	 * bibliographic files provide, and the preprocessor's network taken over as it is. The
	 * analysis type is compared as a plain integer; fields the preprocessor returns as null,
	 * descriptions and URLs, stay null here too.
	 */
	public void loadBibliographicMapData(CreateMapWizardDataBibliographicMap bibMapData)
	{
		int nItems = bibMapData.getBibMapPreprocessor().getNItems();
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
		boolean hasNormalizedCitationsWeightsAndScores = bibMapData.getBibFileReader().hasPublicationYearField() && bibMapData.getBibFileReader().hasTimesCitedField();
		this.ids = new Vector<String>(nItems);
		this.labels = new Vector<String>(nItems);
		if (descriptions != null)
		{
			this.descriptions = new Vector<String>(nItems);
		}
		if (URLs != null)
		{
			this.URLs = new Vector<URL>(nItems);
		}
		Vector<Double> weightsOccurrences = new Vector<Double>(nItems);
		Vector<Double> weightsCitations = new Vector<Double>(nItems);
		Vector<Double> weightsNormCitations = new Vector<Double>(nItems);
		Vector<Double> scoresCitations = new Vector<Double>(nItems);
		Vector<Double> scoresNormCitations = new Vector<Double>(nItems);
		Vector<Double> scoresPublicationYear = new Vector<Double>(nItems);
		for (int i=0; i<nItems; i++)
		{
			// Preprocessor ids are shifted by one, so id 0 becomes "1".
			this.ids.add((ids[i]+1) + "");
			this.labels.add(labels[i]);
			if (descriptions != null)
			{
				this.descriptions.add(descriptions[i]);
			}
			if (URLs != null)
			{
				this.URLs.add(URLs[i]);
			}
			weightsOccurrences.add((double)nOccurrences[i]);
			weightsCitations.add((double)nCitations[i]);
			weightsNormCitations.add(normNCitations[i]);
			// Scores are averages per occurrence, e.g. 30 citations over 6 occurrences gives 5.0;
			// with 0 occurrences the double division yields NaN or Infinity rather than an
			// exception.
			scoresCitations.add((double)nCitations[i] / (double)nOccurrences[i]);
			scoresNormCitations.add(normNCitations[i] / (double)nOccurrences[i]);
			scoresPublicationYear.add((double)avgPublicationYear[i]);
		}
		weightAttributes = new FileDataValues(WEIGHT_COLUMN_HEADER);
		// Analysis types 6 and 11 get no occurrence weight; their score labels below also drop the
		// "Avg." prefix.
		if (bibMapData.getAnalysisType() != 6 && bibMapData.getAnalysisType() != 11)
		{
			weightAttributes.addAttribute(bibMapData.getLinkTypeLabel1(), weightsOccurrences);
		}
		if (hasCitationsWeightsAndScores || hasNormalizedCitationsWeightsAndScores)
		{
			// Citation weights are left out for types 3, 4, 5, 16, 17 and 18.
			if (bibMapData.getAnalysisType() != 3 && bibMapData.getAnalysisType() != 4 && bibMapData.getAnalysisType() != 5 && bibMapData.getAnalysisType() != 16 && bibMapData.getAnalysisType() != 17 && bibMapData.getAnalysisType() != 18)
			{
				if (hasCitationsWeightsAndScores)
				{
					weightAttributes.addAttribute("Citations", weightsCitations);
				}
				if (hasNormalizedCitationsWeightsAndScores)
				{
					weightAttributes.addAttribute("Norm. citations", weightsNormCitations);
				}
			}
		}
		if (hasPublicationYearScores || hasCitationsWeightsAndScores || hasNormalizedCitationsWeightsAndScores)
		{
			// Types 16, 17 and 18 get no score attributes, so scoreAttributes keeps its previous
			// value.
			if (bibMapData.getAnalysisType() != 16 && bibMapData.getAnalysisType() != 17 && bibMapData.getAnalysisType() != 18)
			{
				scoreAttributes = new FileDataValues(SCORE_COLUMN_HEADER);
				if (bibMapData.getAnalysisType() == 6 || bibMapData.getAnalysisType() == 11)
				{
					if (hasPublicationYearScores)
					{
						scoreAttributes.addAttribute("Pub. year", scoresPublicationYear);
					}
					if (hasCitationsWeightsAndScores)
					{
						scoreAttributes.addAttribute("Citations", scoresCitations);
					}
					if (hasNormalizedCitationsWeightsAndScores)
					{
						scoreAttributes.addAttribute("Norm. citations", scoresNormCitations);
					}
				}
				else
				{
					if (hasPublicationYearScores)
					{
						scoreAttributes.addAttribute("Avg. pub. year", scoresPublicationYear);
					}
					if (hasCitationsWeightsAndScores)
					{
						scoreAttributes.addAttribute("Avg. citations", scoresCitations);
					}
					if (hasNormalizedCitationsWeightsAndScores)
					{
						scoreAttributes.addAttribute("Avg. norm. citations", scoresNormCitations);
					}
				}
			}
		}
		// The network object is taken over without copying, so it is shared with the preprocessor.
		unnormalizedNetwork = network;
		Vector<File> bibFiles = bibMapData.getBibFiles();
	    if (bibFiles != null)
	    {
			this.bibFiles = new Vector<URI>(bibFiles.size());
			for (int i=0; i<bibFiles.size(); i++)
			{
				this.bibFiles.add(bibFiles.get(i).toURI());
			}
	    }
	}
	
	/**
	 * Splits unnormalizedNetwork into connected components and, when there is more than one and
	 * component 0 has at least three items, keeps only component 0, which the dialog text calls
	 * the largest set. With showDialog false the reduction happens without asking. Returns true
	 * only when the user cancels or closes the dialog, since showOptionDialog then returns
	 * CANCEL_OPTION or CLOSED_OPTION and both reach the last branch; every other path returns
	 * false, whether or not items were removed.
	 */
	public boolean checkItemConnections(boolean showDialog)
	{
		Clustering clustering = unnormalizedNetwork.identifyComponents();
		// Built before the test so its node count can feed both the size check and the dialog
		// text.
		Network largestSubnetwork = unnormalizedNetwork.createSubnetwork(clustering, 0);
		// With a single component, or a component 0 of fewer than three items, nothing changes and
		// itemConnectionsChecked keeps its value.
		if (clustering.getNClusters() > 1 && largestSubnetwork.getNNodes() >= 3)
		{
			if (showDialog)
			{
				String[] options = {"Yes", "No", "Cancel"};
				int choice = JOptionPane.showOptionDialog(null, "Some of the " + unnormalizedNetwork.getNNodes() + " items in your network are not connected to each other.\n" +
						"The largest set of connected items consists of " + largestSubnetwork.getNNodes() + " items. Do you want\n" +
						"to show this set of items instead of all items?", "Unconnected Items", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
				if (choice == JOptionPane.YES_OPTION)
				{
					removeItems(clustering, 0);
					itemConnectionsChecked = true;
				}
				else if (choice == JOptionPane.NO_OPTION)
				{
					itemConnectionsChecked = true;
				}
				else
				{
					return true;
				}
			}
			else
			{
				removeItems(clustering, 0);
				itemConnectionsChecked = true;
			}
		}
		return false;
	}
	
	/**
	 * Keeps only the items of one cluster, in the order getNodesPerCluster lists them, e.g.
	 * members {4, 7, 9} become items 0, 1 and 2. Every per-item field is rebuilt in that order so
	 * the parallel vectors stay aligned, and the networks are cut with the same clustering and
	 * cluster index so node i still matches item i. The parameter clustering shadows the field,
	 * hence this.clustering for the stored cluster numbers.
	 */
	public void removeItems(Clustering clustering, int clusterToShow)
	{
		int[] itemsToShow = clustering.getNodesPerCluster()[clusterToShow];
		int nItemsToShow = itemsToShow.length;
		if (ids != null)
		{
			Vector<String> newIds = new Vector<String>(nItemsToShow);
			for (int i=0; i<nItemsToShow; i++)
			{
				newIds.add(ids.get(itemsToShow[i]));
			}
			ids = newIds;
		}
		if (labels != null)
		{
			Vector<String> newLabels = new Vector<String>(nItemsToShow);
			for (int i=0; i<nItemsToShow; i++)
			{
				newLabels.add(labels.get(itemsToShow[i]));
			}
			labels = newLabels;
		}
		if (sublabels != null)
		{
			Vector<String> newSublabels = new Vector<String>(nItemsToShow);
			for (int i=0; i<nItemsToShow; i++)
			{
				newSublabels.add(sublabels.get(itemsToShow[i]));
			}
			sublabels = newSublabels;
		}
		if (descriptions != null)
		{
			Vector<String> newDescriptions = new Vector<String>(nItemsToShow);
			for (int i=0; i<nItemsToShow; i++)
			{
				newDescriptions.add(descriptions.get(itemsToShow[i]));
			}
			descriptions = newDescriptions;
		}
		if (URLs != null)
		{
			Vector<URL> newURLs = new Vector<URL>(nItemsToShow);
			for (int i=0; i<nItemsToShow; i++)
			{
				newURLs.add(URLs.get(itemsToShow[i]));
			}
			URLs = newURLs;
		}
		if (layout != null)
		{
			Layout newLayout = new Layout(nItemsToShow);
			for (int i=0; i<nItemsToShow; i++)
			{
				newLayout.setCoordinates(i, layout.getCoordinates(itemsToShow[i]));
			}
			layout = newLayout;
		}
		if (this.clustering != null)
		{
			Vector<Integer> newClustering = new Vector<Integer>(nItemsToShow);
			for (int i=0; i<nItemsToShow; i++)
			{
				newClustering.add(this.clustering.get(itemsToShow[i]));
			}
			this.clustering = newClustering;
		}
		if (normalizedWeights != null)
		{
			Vector<Double> newNormalizedWeights = new Vector<Double>(nItemsToShow);
			for (int i=0; i<nItemsToShow; i++)
			{
				newNormalizedWeights.add(normalizedWeights.get(itemsToShow[i]));
			}
			normalizedWeights = newNormalizedWeights;
		}
		// The attribute sets receive the same index list and select their values themselves.
		if (weightAttributes != null)
		{
			weightAttributes.removeAttributeValues(itemsToShow);
		}
		if (scoreAttributes != null)
		{
			scoreAttributes.removeAttributeValues(itemsToShow);
		}
		if (colors != null)
		{
			Vector<Color> newColors = new Vector<Color>(nItemsToShow);
			for (int i=0; i<nItemsToShow; i++)
			{
				newColors.add(colors.get(itemsToShow[i]));
			}
			colors = newColors;
		}
		// createSubnetwork is given the same clustering and cluster as the vectors above so node
		// order matches the new item order.
		if (unnormalizedNetwork != null)
		{
			unnormalizedNetwork = unnormalizedNetwork.createSubnetwork(clustering, clusterToShow);
		}
		if (normalizedNetwork != null)
		{
			normalizedNetwork = normalizedNetwork.createSubnetwork(clustering, clusterToShow);
		}
	}
	
	/**
	 * Each *Available method reports whether its field is non-null; the matching getters call get
	 * on that field, so callers test availability first.
	 */
	public boolean idsAreAvailable()
	{
		if (ids != null)
		{
			return true;
		}
		return false;
	}
	
	public boolean labelsAreAvailable()
	{
		if (labels != null)
		{
			return true;
		}
		return false;
	}
	
	public boolean sublabelsAreAvailable()
	{
		if (sublabels != null)
		{
			return true;
		}
		return false;
	}
	
	public boolean descriptionsAreAvailable()
	{
		if (descriptions != null)
		{
			return true;
		}
		return false;
	}
	
	public boolean URLsAreAvailable()
	{
		if (URLs != null)
		{
			return true;
		}
		return false;
	}
	
	public boolean layoutIsAvailable()
	{
		if (layout != null)
		{
			return true;
		}
		return false;
	}
	
	public boolean clustersAreAvailable()
	{
		if (clustering != null)
		{
			return true;
		}
		return false;
	}
	
	public boolean normalizedWeightsAreAvailable()
	{
		if (normalizedWeights != null)
		{
			return true;
		}
		return false;
	}
	
	public boolean weightsAreAvailable()
	{
		if (weightAttributes != null)
		{
			return true;
		}
		return false;
	}
	
	public boolean scoresAreAvailable()
	{
		if (scoreAttributes != null)
		{
			return true;
		}
		return false;
	}
	
	public boolean colorsAreAvailable()
	{
		if (colors != null)
		{
			return true;
		}
		return false;
	}
	
	public boolean unnormalizedNetworkIsAvailable()
	{
		if (unnormalizedNetwork != null)
		{
			return true;
		}
		return false;
	}
	
	public boolean itemConnectionsChecked()
	{
		return itemConnectionsChecked;
	}
	
	/**
	 * The file-name getters return null for files that were never set.
	 */
	public String getMapFileName()
	{
		return getFileName(mapFileURI);
	}
	
	public String getNetworkFileName()
	{
		return getFileName(networkFileURI);
	}
	
	public String getPajekNetworkFileName()
	{
		return getFileName(PajekNetworkFileURI);
	}
	
	public String getPajekPartitionFileName()
	{
		return getFileName(PajekPartitionFileURI);
	}
	
	public String getPajekVectorFileName()
	{
		return getFileName(PajekVectorFileURI);
	}
	
	public String getGMLFileName()
	{
		return getFileName(GMLFileURI);
	}
	
	public String getCorpusFileName()
	{
		return getFileName(corpusFile);
	}
	
	public String getScoreFileName()
	{
		return getFileName(scoresFile);
	}
	
	/**
	 * Joins the display names with " - ", e.g. "a.txt - b.txt"; returns null when no bibliographic
	 * files are recorded.
	 */
	public String getBibFileNames()
	{
		String bibFileNames = null;
		if (bibFiles != null && !bibFiles.isEmpty())
		{
			bibFileNames = getFileName(bibFiles.firstElement());
			for (int i=1; i<bibFiles.size(); i++)
			{
				bibFileNames += " - " + getFileName(bibFiles.get(i));
			}
		}
		return bibFileNames;
	}
	
	/**
	 * Counts network nodes when a network exists and layout nodes otherwise, so a map loaded with
	 * coordinates only still has a size.
	 */
	public int getNItems()
	{
		return unnormalizedNetwork != null ? unnormalizedNetwork.getNNodes() : layout.getNNodes();
	}
	
	public String getId(int item)
	{
		return ids.get(item);
	}
	
	public String getLabel(int item)
	{
		return labels.get(item);
	}
	
	public String getSublabel(int item)
	{
		return sublabels.get(item);
	}
	
	public String getDescription(int item)
	{
		return descriptions.get(item);
	}
	
	public URL getURL(int item)
	{
		return URLs.get(item);
	}
	
	public Layout getLayout()
	{
		return layout;
	}
	
	/**
	 * Returns the stored cluster number, which may be null; writers add 1 to it.
	 */
	public Integer getCluster(int item)
	{
		return clustering.get(item);
	}
	
	public double getNormalizedWeight(int item)
	{
		return normalizedWeights.get(item);
	}
	
	public FileDataValues getWeights()
	{
		return weightAttributes;
	}
	
	public FileDataValues getScores()
	{
		return scoreAttributes;
	}
	
	public Color getColor(int item)
	{
		return colors.get(item);
	}
	
	public Network getUnnormalizedNetwork()
	{
		return unnormalizedNetwork;
	}
	
	public Network getNormalizedNetwork()
	{
		return normalizedNetwork;
	}
	
	/**
	 * The setters replace a whole field without checking its size, so the caller must supply one
	 * entry per item.
	 */
	public void setLayout(Layout layout)
	{
		this.layout = layout;
	}
	
	public void setClustering(Vector<Integer> clustering)
	{
		this.clustering = clustering;
	}
	
	public void setNormalizedNetwork(Network normalizedNetwork)
	{
		this.normalizedNetwork = normalizedNetwork;
	}
	
	/**
	 * Derives two weight attributes from unnormalizedNetwork: the number of links per item and the
	 * summed weight of those links. Total link strength is added only when some item's sum differs
	 * from its link count by more than 1e-10, e.g. links weighted 1, 1 and 2 give 3 links and
	 * strength 4, while all-1 weights would make the two columns equal. Earlier copies of both
	 * attributes are removed first, so repeated calls do not duplicate them, and the new ones go
	 * to positions 0 and 1 ahead of other weights. Without a network nothing happens.
	 */
	public void updateWeightsBasedOnNetwork()
	{
		if (unnormalizedNetwork != null)
		{
			int nItems = getNItems();
			int[] nLinksPerItem = unnormalizedNetwork.getNEdgesPerNode();
			double[] totalLinkStrengthPerItem = unnormalizedNetwork.getTotalEdgeWeightPerNode();
			Vector<Double> weightsLinks = new Vector<Double>(nItems);
			Vector<Double> weightsTotalLinkStrength = new Vector<Double>(nItems);
			boolean linksAreWeighted = false;
			for (int i=0; i<nItems; i++)
			{
				weightsLinks.add((double)nLinksPerItem[i]);
				weightsTotalLinkStrength.add(totalLinkStrengthPerItem[i]);
				if (Math.abs(nLinksPerItem[i] - totalLinkStrengthPerItem[i]) > 1e-10)
				{
					linksAreWeighted = true;
				}
			}
			if (weightAttributes == null)
			{
				weightAttributes = new FileDataValues(WEIGHT_COLUMN_HEADER);
			}
			else
			{
				weightAttributes.removeAttribute(LINKS_WEIGHT_LABEL);
				weightAttributes.removeAttribute(TOTAL_LINK_STRENGTH_WEIGHT_LABEL);
			}
			weightAttributes.addAttributeAt(0, LINKS_WEIGHT_LABEL, weightsLinks);
			if (linksAreWeighted)
			{
				weightAttributes.addAttributeAt(1, TOTAL_LINK_STRENGTH_WEIGHT_LABEL, weightsTotalLinkStrength);
			}
		}
	}
	
	
	/**
	 * Parses a delimited map file in two passes. The header line fixes the delimiter, maps each
	 * known header to a column index and enforces which columns may be combined; then every data
	 * line is stored as strings together with its file line number. Values are converted only
	 * after the reader is closed, and each conversion cites the stored line number, so an error in
	 * a value still points at its line. Each column present sets its field; absent columns leave
	 * their fields unchanged.
	 */
	private void readMapFile(InputStream inputStream) throws IOException
	{
		LineNumberReader lnr = null;
		// Rows and their file line numbers are kept side by side so later conversion errors can
		// cite the right line.
		Vector<Vector<String>> lines = new Vector<Vector<String>>();
		Vector<Integer> lineNumbers = new Vector<Integer>();
		// -1 marks a column the header does not contain.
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
		// Also receives the plain WEIGHT column, so its size counts every weight column and its
		// order is header order.
		Vector<Integer> weightColumns = new Vector<Integer>();
		int scoreColumn = -1;
		Vector<Integer> scoreColumns = new Vector<Integer>();
		int redColumn = -1;
		int greenColumn = -1;
		int blueColumn = -1;
		Vector<String> headerLine;
		
		try
		{
			lnr = new LineNumberReader(new CharsetInputStreamReader(inputStream, fileSettings));
			
			String lineString = lnr.readLine();
			if (lineString == null)
			{
				throw new FileReadException("File is empty.");
			}
			// The delimiter is detected once from the header line and then used for every data
			// line.
			char headerLineDelimiter = FileParser.detectHeaderLineDelimiter(lineString);
			Vector<String> line = FileParser.parseDelimitedLine(lineString, headerLineDelimiter, lnr.getLineNumber());
			headerLine = line;
			for (int i=0; i<line.size(); i++)
			{
				// Headers are matched in lower case, so "Label" and "LABEL" both select the label
				// column; the original spelling stays in headerLine for attribute labels.
				String columnHeader = line.get(i).toLowerCase();
				
				if (columnHeader.equals(""))
				{
					throw new FileReadException("Column header is empty.", lnr.getLineNumber());
				}
				else if (columnHeader.equals(ID_COLUMN_HEADER))
				{
					if (idColumn != -1)
					{
						throw new FileReadException("Multiple ID columns.", lnr.getLineNumber());
					}
					idColumn = i;
				}
				else if (columnHeader.equals(LABEL_COLUMN_HEADER))
				{
					if (labelColumn != -1)
					{
						throw new FileReadException("Multiple LABEL columns.", lnr.getLineNumber());
					}
					labelColumn = i;
				}
				else if (columnHeader.equals(SUBLABEL_COLUMN_HEADER))
				{
					if (sublabelColumn != -1)
					{
						throw new FileReadException("Multiple SUBLABEL columns.", lnr.getLineNumber());
					}
					sublabelColumn = i;
				}
				else if (columnHeader.equals(DESCRIPTION_COLUMN_HEADER))
				{
					if (descriptionColumn != -1)
					{
						throw new FileReadException("Multiple DESCRIPTION columns.", lnr.getLineNumber());
					}
					descriptionColumn = i;
				}
				else if (columnHeader.equals(URL_COLUMN_HEADER))
				{
					if (URLColumn != -1)
					{
						throw new FileReadException("Multiple URL columns.", lnr.getLineNumber());
					}
					URLColumn = i;
				}
				else if (columnHeader.equals(X_COLUMN_HEADER))
				{
					if (xColumn != -1)
					{
						throw new FileReadException("Multiple X columns.", lnr.getLineNumber());
					}
					xColumn = i;
				}
				else if (columnHeader.equals(Y_COLUMN_HEADER))
				{
					if (yColumn != -1)
					{
						throw new FileReadException("Multiple Y columns.", lnr.getLineNumber());
					}
					yColumn = i;
				}
				else if (columnHeader.equals(CLUSTER_COLUMN_HEADER))
				{
					if (clusterColumn != -1)
					{
						throw new FileReadException("Multiple CLUSTER columns.", lnr.getLineNumber());
					}
					clusterColumn = i;
				}
				else if (columnHeader.equals(NORMALIZED_WEIGHT_COLUMN_HEADER))
				{
					if (normalizedWeightColumn != -1)
					{
						throw new FileReadException("Multiple " + NORMALIZED_WEIGHT_COLUMN_HEADER.toUpperCase() + " columns.", lnr.getLineNumber());
					}
					normalizedWeightColumn = i;
				}
				else if (columnHeader.equals(WEIGHT_COLUMN_HEADER))
				{
					if (weightColumn != -1)
					{
						throw new FileReadException("Multiple WEIGHT columns.", lnr.getLineNumber());
					}
					weightColumn = i;
					weightColumns.add(i);
				}
				else if (columnHeader.matches(WEIGHT_COLUMN_HEADER + "[<].*[>]"))
				{
					weightColumns.add(i);
				}
				else if (columnHeader.equals(SCORE_COLUMN_HEADER) || columnHeader.equals(NORMALIZED_SCORE_COLUMN_HEADER))
				{
					if (scoreColumn != -1)
					{
						throw new FileReadException("Multiple SCORE columns.", lnr.getLineNumber());
					}
					scoreColumn = i;
				}
				else if (columnHeader.matches(SCORE_COLUMN_HEADER + "[<].*[>]"))
				{
					scoreColumns.add(i);
				}
				else if (columnHeader.equals(RED_COLUMN_HEADER))
				{
					if (redColumn != -1)
					{
						throw new FileReadException("Multiple RED columns.", lnr.getLineNumber());
					}
					redColumn = i;
				}
				else if (columnHeader.equals(GREEN_COLUMN_HEADER))
				{
					if (greenColumn != -1)
					{
						throw new FileReadException("Multiple GREEN columns.", lnr.getLineNumber());
					}
					greenColumn = i;
				}
				else if (columnHeader.equals(BLUE_COLUMN_HEADER))
				{
					if (blueColumn != -1)
					{
						throw new FileReadException("Multiple BLUE columns.", lnr.getLineNumber());
					}
					blueColumn = i;
				}
				else
				{
					throw new FileReadException(FileParser.formatFileNameForErrorMessage(columnHeader.toUpperCase()) + " is not a valid column header.", lnr.getLineNumber());
				}
				// For a header with a <...> part, the text between the first < and the last > is
				// the attribute label; it is rejected when empty or blank or when it contains <,
				// >, [, ], _, a double quote or a tab, e.g. "score<>" and "weight<a_b>" both fail.
				if (columnHeader.matches(".*?[<].*[>]"))
				{
					String attributeLabel = line.get(i).replaceFirst("(.*?[<])(.*)([>])", "$2");
					if (attributeLabel.matches("(.*[<>\\[\\]_\"\t].*)|(\\s)*"))
					{
						throw new FileReadException(FileParser.formatFileNameForErrorMessage(columnHeader.toUpperCase()) + " is not a valid column header.", lnr.getLineNumber());
					}
				}
			}
			// Labelled headers are compared ignoring case, e.g. "weight<Links>" and
			// "WEIGHT<links>" count as the same column.
			if (weightColumns.size() > 1)
			{
				for (int i=0; i<weightColumns.size()-1; i++)
				{
					for (int j=i+1; j<weightColumns.size(); j++)
					{
						if (line.get(weightColumns.get(i)).equalsIgnoreCase(line.get(weightColumns.get(j))))
						{
							throw new FileReadException("Multiple " + line.get(weightColumns.get(i)).toUpperCase() + " columns.", lnr.getLineNumber());
						}
					}
				}
			}
			if (scoreColumns.size() > 1)
			{
				for (int i=0; i<scoreColumns.size()-1; i++)
				{
					for (int j=i+1; j<scoreColumns.size(); j++)
					{
						if (line.get(scoreColumns.get(i)).equalsIgnoreCase(line.get(scoreColumns.get(j))))
						{
							throw new FileReadException("Multiple " + line.get(scoreColumns.get(i)).toUpperCase() + " columns.", lnr.getLineNumber());
						}
					}
				}
			}
			
			// Cross-column rules: an item needs an ID or a LABEL, SUBLABEL needs LABEL, X and Y
			// come as a pair, and RED, GREEN and BLUE come as a triple.
			if (idColumn == -1 && labelColumn == -1)
			{
				throw new FileReadException("There must be an ID column or a LABEL column.", lnr.getLineNumber());
			}
			if (labelColumn == -1 && sublabelColumn != -1)
			{
				throw new FileReadException("If there is a SUBLABEL column, there must be a LABEL column as well.", lnr.getLineNumber());
			}
			if ((xColumn == -1 && yColumn != -1) || (xColumn != -1 && yColumn == -1))
			{
				throw new FileReadException("The X and Y columns must be used together.", lnr.getLineNumber());
			}
			if (weightColumn != -1 && normalizedWeightColumn != -1)
			{
				throw new FileReadException("The " + WEIGHT_COLUMN_HEADER.toUpperCase() + " and " + NORMALIZED_WEIGHT_COLUMN_HEADER.toUpperCase() + " columns cannot be used together.", lnr.getLineNumber());
			}
			// NORMALIZED WEIGHT excludes every weight column, labelled or plain, and the message
			// names the first one in header order.
			if (normalizedWeightColumn != -1 && !weightColumns.isEmpty())
			{
				throw new FileReadException("The " + NORMALIZED_WEIGHT_COLUMN_HEADER.toUpperCase() + " and " + line.get(weightColumns.get(0)).toUpperCase() + " columns cannot be used together.", lnr.getLineNumber());
			}
			// A plain WEIGHT column may sit next to labelled weight columns only when those are
			// the two network-derived labels, e.g. "weight" with "weight<Links>" passes and
			// "weight" with "weight<Citations>" fails; the plain column is in the list too and
			// passes its own test.
			if (weightColumn != -1 && !weightColumns.isEmpty())
			{
				for (int i=0; i<weightColumns.size(); i++)
				{
					if (!line.get(weightColumns.get(i)).equalsIgnoreCase(WEIGHT_COLUMN_HEADER) &&
						!line.get(weightColumns.get(i)).equalsIgnoreCase(WEIGHT_COLUMN_HEADER + "<" + LINKS_WEIGHT_LABEL + ">") &&
						!line.get(weightColumns.get(i)).equalsIgnoreCase(WEIGHT_COLUMN_HEADER + "<" + TOTAL_LINK_STRENGTH_WEIGHT_LABEL + ">"))
					{
						throw new FileReadException("The " + WEIGHT_COLUMN_HEADER.toUpperCase() + " and " + line.get(weightColumns.get(i)).toUpperCase() + " columns cannot be used together.", lnr.getLineNumber());
					}
				}
			}
			if (scoreColumn != -1 && !scoreColumns.isEmpty())
			{
				throw new FileReadException("The " + SCORE_COLUMN_HEADER.toUpperCase() + " and " + line.get(scoreColumns.get(0)).toUpperCase() + " columns cannot be used together.", lnr.getLineNumber());
			}
			// Any score column, plain or labelled, rules out the colour columns.
			if (scoreColumn != -1 && (redColumn != -1 || greenColumn != -1 || blueColumn != -1))
			{
				throw new FileReadException("The " + SCORE_COLUMN_HEADER.toUpperCase() + " column and the RED, GREEN, and BLUE columns cannot be used together.", lnr.getLineNumber());
			}
			if (!scoreColumns.isEmpty() && (redColumn != -1 || greenColumn != -1 || blueColumn != -1))
			{
				throw new FileReadException("The " + line.get(scoreColumns.get(0)).toUpperCase() + " column and the RED, GREEN, and BLUE columns cannot be used together.", lnr.getLineNumber());
			}
			if ((redColumn != -1 || greenColumn != -1 || blueColumn != -1) && !(redColumn != -1 && greenColumn != -1 && blueColumn != -1))
			{
				throw new FileReadException("The RED, GREEN, and BLUE columns must be used together.", lnr.getLineNumber());
			}

			// Every data line must have exactly as many fields as the header; the loop ends when
			// parseDelimitedLine yields null.
			int nColumns = line.size();
			line = FileParser.parseDelimitedLine(lnr.readLine(), headerLineDelimiter, lnr.getLineNumber());
			while (line != null)
			{
				if (line.size() != nColumns)
				{
					throw new FileReadException("Incorrect number of columns.", lnr.getLineNumber());
				}
					
				lines.add(line);
				lineNumbers.add(lnr.getLineNumber());
				line = FileParser.parseDelimitedLine(lnr.readLine(), headerLineDelimiter, lnr.getLineNumber());
			}
			lnr.close();
		}
		finally
		{
			if (lnr != null)
			{
				lnr.close();
			}
		}
		
		// Counts data lines only, so a header with two rows is rejected.
		int nItems = lines.size();
		if (nItems < MIN_N_ITEMS)
		{
			throw new FileReadException("There must be at least three items.");
		}

		if (idColumn != -1)
		{
			ids = new Vector<String>(nItems);
			// The set starts empty because ids was just created empty; comparing the two sizes
			// after each add catches a repeat on the row where it occurs, e.g. ids "a", "b", "a"
			// fail on the third row with 3 ids but 2 distinct.
			TreeSet<String> uniqueIds = new TreeSet<String>(ids);
			for (int i=0; i<nItems; i++)
			{
				String id = FileParser.parseId(lines.get(i).get(idColumn), lineNumbers.get(i));
				ids.add(id);
				uniqueIds.add(id);
				if (ids.size() != uniqueIds.size())
				{
					throw new FileReadException("The ID of an item must be unique.", lineNumbers.get(i));
				}
			}
		}
		if (labelColumn != -1)
		{
			labels = new Vector<String>(nItems);
			for (int i=0; i<nItems; i++)
			{
				labels.add(lines.get(i).get(labelColumn));
			}
		}
		if (sublabelColumn != -1)
		{
			sublabels = new Vector<String>(nItems);
			for (int i=0; i<nItems; i++)
			{
				sublabels.add(lines.get(i).get(sublabelColumn));
			}
		}
		if (descriptionColumn != -1)
		{
			descriptions = new Vector<String>(nItems);
			for (int i=0; i<nItems; i++)
			{
				descriptions.add(lines.get(i).get(descriptionColumn));
			}
		}
		if (URLColumn != -1)
		{
			URLs = new Vector<URL>(nItems);
			for (int i=0; i<nItems; i++)
			{
				URLs.add(FileParser.parseURL(lines.get(i).get(URLColumn), lineNumbers.get(i)));
			}
		}
		if (xColumn != -1)
		{
			layout = new Layout(nItems);
			for (int i=0; i<nItems; i++)
			{
				Vector<String> line = lines.get(i);
				// yColumn is set whenever xColumn is, by the pair rule above.
				layout.setCoordinates(i, new double[]{ FileParser.parseCoordinate(line.get(xColumn), lineNumbers.get(i)), FileParser.parseCoordinate(line.get(yColumn), lineNumbers.get(i)) });
			}
		}
		if (clusterColumn != -1)
		{
			clustering = new Vector<Integer>(nItems);
			for (int i=0; i<nItems; i++)
			{
				// Cluster values are parsed with the bounds 1 and maxNClusters.
				clustering.add(FileParser.parseCluster(lines.get(i).get(clusterColumn), true, 1, maxNClusters, lineNumbers.get(i)));
			}
		}
		if (normalizedWeightColumn != -1)
		{
			normalizedWeights = new Vector<Double>(nItems);
			for (int i=0; i<nItems; i++)
			{
				normalizedWeights.add(FileParser.parseNormalizedWeight(lines.get(i).get(normalizedWeightColumn), lineNumbers.get(i)));
			}
		}
		if (!weightColumns.isEmpty())
		{
			weightAttributes = new FileDataValues(WEIGHT_COLUMN_HEADER);
			for (int j=0; j<weightColumns.size(); j++)
			{
				int column = weightColumns.get(j);
				// The plain WEIGHT column has no <...> part, so its label stays null; labelled
				// columns keep the header's original spelling between the brackets, added in
				// header order.
				String label = null;
				if (headerLine.get(column).matches("(.*?[<])(.*)([>])"))
				{
					label = headerLine.get(column).replaceFirst("(.*?[<])(.*)([>])", "$2");
				}
				Vector<Double> weights = new Vector<Double>(nItems);
				for (int i=0; i<nItems; i++)
				{
					weights.add(FileParser.parseWeight(lines.get(i).get(column), lineNumbers.get(i)));
				}
				weightAttributes.addAttribute(label, weights);
			}
		}
		if (scoreColumn != -1)
		{
			Vector<Double> scores = new Vector<Double>(nItems);
			for (int i=0; i<nItems; i++)
			{
				scores.add(FileParser.parseScore(lines.get(i).get(scoreColumn), true, lineNumbers.get(i)));
			}
			scoreAttributes = new FileDataValues(SCORE_COLUMN_HEADER, scores);
		}
		// The header rules keep a plain SCORE column and labelled score columns apart, so at most
		// one of these two blocks runs.
		if (!scoreColumns.isEmpty())
		{
			scoreAttributes = new FileDataValues(SCORE_COLUMN_HEADER);
			for (int j=0; j<scoreColumns.size(); j++)
			{
				int column = scoreColumns.get(j);
				String label = headerLine.get(column).replaceFirst("(.*?[<])(.*)([>])", "$2");
				Vector<Double> s = new Vector<Double>(nItems);
				for (int i=0; i<nItems; i++)
				{
					s.add(FileParser.parseScore(lines.get(i).get(column), true, lineNumbers.get(i)));
				}
				scoreAttributes.addAttribute(label, s);
			}
		}
		// greenColumn and blueColumn are set whenever redColumn is, by the triple rule.
		if (redColumn != -1)
		{
			colors = new Vector<Color>(nItems);
			for (int i=0; i<nItems; i++)
			{
				Vector<String> line = lines.get(i);
				colors.add(FileParser.parseColor(line.get(redColumn), line.get(greenColumn), line.get(blueColumn), lineNumbers.get(i)));
			}
		}
	}
	
	/**
	 * Reads a network file in one of two forms chosen by the column count of the first line: two
	 * or three columns form an edge list (id, id, optional weight), four or more a square matrix
	 * whose first column is the row id. Lines are stored first and turned into edges only after
	 * ids are final. Ids from a map file are kept; otherwise ids become the distinct ids found
	 * here in sorted string order, e.g. "10", "2", "1" become "1", "10", "2".
	 */
	private void readNetworkFile(InputStream inputStream) throws IOException
	{
		LineNumberReader lnr = null;
		Vector<Vector<String>> lines = new Vector<Vector<String>>();
		Vector<Integer> lineNumbers = new Vector<Integer>();
		int nColumns = 0;
		
		try
		{
			lnr = new LineNumberReader(new CharsetInputStreamReader(inputStream, fileSettings));
			
			String lineString = lnr.readLine();
			if (lineString == null)
			{
				throw new FileReadException("File is empty.");
			}
			char lineDelimiter = FileParser.detectLineDelimiter(lineString);
			Vector<String> line = FileParser.parseDelimitedLine(lineString, lineDelimiter, lnr.getLineNumber());
			nColumns = line.size();
			if (nColumns < 2)
			{
				throw new FileReadException("There must be at least two columns in a network file.");
			}
			// Matrix form: each row's first field is a row id, which must be unique; map ids, when
			// present, are kept and the row ids are later looked up among them.
			if (nColumns > 3)
			{
				TreeSet<String> uniqueIds = new TreeSet<String>();
				while (line != null)
				{
					if (line.size() != nColumns)
					{
						throw new FileReadException("Incorrect number of columns.", lnr.getLineNumber());
					}
					String id = FileParser.parseId(line.get(0), lnr.getLineNumber());
					if (uniqueIds.contains(id))
					{
						throw new FileReadException("The ID of an item must be unique.", lnr.getLineNumber());
					}
					uniqueIds.add(id);
					lines.add(line);
					lineNumbers.add(lnr.getLineNumber());
					line = FileParser.parseDelimitedLine(lnr.readLine(), lineDelimiter, lnr.getLineNumber());
				}
				if (ids == null)
				{
					ids = new Vector<String>(uniqueIds);
				}
			}
			else if (ids == null)
			{
				TreeSet<String> uniqueIds = new TreeSet<String>();
				while (line != null)
				{
					if (line.size() != nColumns)
					{
						throw new FileReadException("Incorrect number of columns.", lnr.getLineNumber());
					}
					uniqueIds.add(FileParser.parseId(line.get(0), lnr.getLineNumber()));
					uniqueIds.add(FileParser.parseId(line.get(1), lnr.getLineNumber()));
					lines.add(line);
					lineNumbers.add(lnr.getLineNumber());
					line = FileParser.parseDelimitedLine(lnr.readLine(), lineDelimiter, lnr.getLineNumber());
				}
				ids = new Vector<String>(uniqueIds);
			}
			else
			{
				while (line != null)
				{
					if (line.size() != nColumns)
					{
						throw new FileReadException("Incorrect number of columns.", lnr.getLineNumber());
					}	
					lines.add(line);
					lineNumbers.add(lnr.getLineNumber());
					line = FileParser.parseDelimitedLine(lnr.readLine(), lineDelimiter, lnr.getLineNumber());
				}
			}
			lnr.close();
		}
		finally
		{
			if (lnr != null)
			{
				lnr.close();
			}
		}
		
		// Ids from a map file pass through this check too.
		int nItems = ids.size();
		if (nItems < MIN_N_ITEMS)
		{
			throw new FileReadException("There must be at least three items.");
		}

		// SortedItemIds turns an id string into its item index; a negative index is treated as an
		// unknown id.
		SortedItemIds sortedIds = new SortedItemIds(ids);
		NetworkHelper networkLoader = new NetworkHelper(nItems);
		if (nColumns <= 3)
		{
			for (int i=0; i<lines.size(); i++)
			{
				Vector<String> line = lines.get(i);
				int j = sortedIds.getIndex(FileParser.parseId(line.get(0), lineNumbers.get(i)));
				int k = sortedIds.getIndex(FileParser.parseId(line.get(1), lineNumbers.get(i)));
				if (j < 0 || k < 0)
				{
					throw new FileReadException("Invalid ID.", lineNumbers.get(i));
				}
				// A two-column line gives weight 1; the third column, when present, is parsed as
				// the weight.
				double cooccurrence = nColumns == 2 ? 1 : FileParser.parseCooccurrence(line.get(2), lineNumbers.get(i));
				networkLoader.addEdge(j, k, cooccurrence);
			}
		}
		else
		{
			// A matrix with n rows has n value columns plus the id column, e.g. 4 rows need 5
			// columns; a file with fewer than four columns never reaches here, so a three-column
			// file is always read as a weighted edge list.
			if (nColumns != lines.size()+1)
			{
				throw new FileReadException("The number of columns in a non-sparse network file must be equal to the number of lines plus one.");
			}
			int[] indices = new int[lines.size()];
			for (int i=0; i<lines.size(); i++)
			{
				indices[i] = sortedIds.getIndex(FileParser.parseId(lines.get(i).get(0), lineNumbers.get(i)));
				if (indices[i] < 0)
				{
					throw new FileReadException("Invalid ID.", lineNumbers.get(i));
				}
			}
			// Every cell, the diagonal and both (i, j) and (j, i) included, goes to addEdge;
			// column j+1 holds the value for the item of row j, so columns follow row order rather
			// than ids order.
			for (int i=0; i<lines.size(); i++)
			{
				Vector<String> line = lines.get(i);
				for (int j=0; j<lines.size(); j++)
				{
					double cooccurrence = FileParser.parseCooccurrence(line.get(j+1), lineNumbers.get(i));
					networkLoader.addEdge(indices[i], indices[j], cooccurrence);
				}
			}
		}
		unnormalizedNetwork = networkLoader.getNetwork();
	}
	
	/**
	 * Reads a Pajek network file: it finds the *Vertices line, reads the vertex count and the
	 * optional vertex lines, then any number of edge sections, each reader returning the first
	 * line it did not consume. Allowed combinations are *Arcs with *Edges, *Arcslist with
	 * *Edgeslist, or *Matrix alone, each at most once. All edges go into one NetworkHelper sized
	 * by the vertex count.
	 */
	private void readPajekNetworkFile(InputStream inputStream) throws IOException
	{
		LineNumberReader lnr = null;
		
		try
		{
			lnr = new LineNumberReader(new CharsetInputStreamReader(inputStream, fileSettings));
			
			// skipLinesPajekFile starts from the first line of the file; a null segment list
			// afterwards means no *Vertices line was found.
			String lineString = FileParser.skipLinesPajekFile(lnr, lnr.readLine(), "*Vertices");
			Vector<String> lineSegments = FileParser.parseDelimitedLinePajekFile(lineString);
			if (lineSegments == null)
			{
				throw new FileReadException("Cannot find *Vertices.");
			}
			if (lineSegments.size() < 2)
			{
				throw new FileReadException("*Vertices must be followed by the number of vertices.", lnr.getLineNumber());
			}
			if (!FileParser.isInt(lineSegments.get(1)))
			{
				throw new FileReadException("The number of vertices must be an integer.", lnr.getLineNumber());
			}
			int nVertices = Integer.parseInt(lineSegments.get(1));
			if (nVertices < MIN_N_ITEMS)
			{
				throw new FileReadException("The number of vertices must be at least three.", lnr.getLineNumber());
			}
			lineString = readVerticesFromPajekFile(lnr, nVertices);
			lineSegments = FileParser.parseDelimitedLinePajekFile(lineString);
			
			NetworkHelper networkLoader = new NetworkHelper(nVertices);
			boolean arcsHaveBeenRead = false;
			boolean arcslistHasBeenRead = false;
			boolean edgesHaveBeenRead = false;
			boolean edgeslistHasBeenRead = false;
			boolean matrixHasBeenRead = false;
			// Each section reader stops at the next line starting with * or at the end of input,
			// so every loop turn starts at a section keyword.
			while (lineSegments != null)
			{
				// Keywords are compared ignoring case, so *edges and *EDGES are accepted as well.
				if (lineSegments.get(0).equalsIgnoreCase("*Arcs"))
				{
					if (arcsHaveBeenRead)
					{
						throw new FileReadException("*Arcs cannot be used more than once.", lnr.getLineNumber());
					}
					if (arcslistHasBeenRead || edgeslistHasBeenRead || matrixHasBeenRead)
					{
						throw new FileReadException("*Arcs cannot be used together with *Arcslist, *Edgeslist, and *Matrix.", lnr.getLineNumber());
					}
					lineString = readArcsFromPajekFile(lnr, nVertices, networkLoader);
					arcsHaveBeenRead = true;
				}
				else if (lineSegments.get(0).equalsIgnoreCase("*Arcslist"))
				{
					if (arcslistHasBeenRead)
					{
						throw new FileReadException("*Arcslist cannot be used more than once.", lnr.getLineNumber());
					}
					if (arcsHaveBeenRead || edgesHaveBeenRead || matrixHasBeenRead)
					{
						throw new FileReadException("*Arcslist cannot be used together with *Arcs, *Edges, and *Matrix.", lnr.getLineNumber());
					}
					lineString = readArcsListFromPajekFile(lnr, nVertices, networkLoader);
					arcslistHasBeenRead = true;
				}
				else if (lineSegments.get(0).equalsIgnoreCase("*Edges"))
				{
					if (edgesHaveBeenRead)
					{
						throw new FileReadException("*Edges cannot be used more than once.", lnr.getLineNumber());
					}
					if (arcslistHasBeenRead || edgeslistHasBeenRead || matrixHasBeenRead)
					{
						throw new FileReadException("*Edges cannot be used together with *Arcslist, *Edgeslist, and *Matrix.", lnr.getLineNumber());
					}
					lineString = readEdgesFromPajekFile(lnr, nVertices, networkLoader);
					edgesHaveBeenRead = true;
				}
				else if (lineSegments.get(0).equalsIgnoreCase("*Edgeslist"))
				{
					if (edgeslistHasBeenRead)
					{
						throw new FileReadException("*Edgeslist cannot be used more than once.", lnr.getLineNumber());
					}
					if (arcsHaveBeenRead || edgesHaveBeenRead || matrixHasBeenRead)
					{
						throw new FileReadException("*Edgeslist cannot be used together with *Arcs, *Edges, and *Matrix.", lnr.getLineNumber());
					}
					lineString = readEdgesListFromPajekFile(lnr, nVertices, networkLoader);
					edgeslistHasBeenRead = true;
				}
				else if (lineSegments.get(0).equalsIgnoreCase("*Matrix"))
				{
					if (matrixHasBeenRead)
					{
						throw new FileReadException("*Matrix cannot be used more than once.", lnr.getLineNumber());
					}
					if (arcsHaveBeenRead || arcslistHasBeenRead || edgesHaveBeenRead || edgeslistHasBeenRead)
					{
						throw new FileReadException("*Matrix cannot be used together with *Arcs, *Arcslist, *Edges, and *Edgeslist.", lnr.getLineNumber());
					}
					lineString = readMatrixFromPajekFile(lnr, nVertices, networkLoader);
					matrixHasBeenRead = true;
				}
				else if (lineSegments.get(0).startsWith("*Events"))
				{
					throw new FileReadException("Time event networks are not supported.", lnr.getLineNumber());
				}
				else
				{
					throw new FileReadException(lineSegments.get(0) + " is not supported.", lnr.getLineNumber());
				}
				lineSegments = FileParser.parseDelimitedLinePajekFile(lineString);
			}
			lnr.close();
			
			// The network is taken from the loader even when no edge section was present.
			unnormalizedNetwork = networkLoader.getNetwork();
		}
		finally
		{
			if (lnr != null)
			{
				lnr.close();
			}
		}
	}

	/**
	 * Reads the vertex lines after *Vertices and returns the first line that is not one. The first
	 * vertex line sets the shape for all: two or more fields create labels, and numbers in fields
	 * three and four create a layout that every later line must then fill. Without vertex lines,
	 * ids become "1" to "n". Each index must be an integer from 1 to n and unique, and if any
	 * vertex lines exist there must be exactly n of them.
	 */
	private String readVerticesFromPajekFile(LineNumberReader lnr, int nVertices) throws IOException
	{
		String lineString = FileParser.skipEmptyLinesPajekFile(lnr);
		Vector<String> lineSegments = FileParser.parseDelimitedLinePajekFile(lineString);
		int nVerticesFound = 0;
		if (lineSegments != null && !lineSegments.get(0).startsWith("*"))
		{
			ids = new Vector<String>(nVertices);
			for (int i=0; i<nVertices; i++)
			{
				// Pre-filling with null lets the loop detect a repeated index by its non-null
				// slot.
				ids.add(null);
			}
			if (lineSegments.size() >= 2)
			{
				labels = new Vector<String>(nVertices);
				for (int i=0; i<nVertices; i++)
				{
					// Vertices whose line holds only an index keep the empty label.
					labels.add("");
				}
			}
			if (lineSegments.size() >= 4 && FileParser.isDouble(lineSegments.get(2)) && FileParser.isDouble(lineSegments.get(3)))
			{
				layout = new Layout(nVertices);
			}
		}
		else
		{
			ids = new Vector<String>(nVertices);
			for (int i=1; i<=nVertices; i++)
			{
				ids.add(i + "");
			}
		}
		while (lineSegments != null && !lineSegments.get(0).startsWith("*"))
		{
			if (!FileParser.isInt(lineSegments.get(0)))
			{
				throw new FileReadException("The index of a vertex must be an integer.", lnr.getLineNumber());
			}
			// File indices are 1-based; i is the 0-based slot, e.g. index 3 fills slot 2.
			int i = Integer.parseInt(lineSegments.get(0)) - 1;
			if (i < 0 || i >= nVertices)
			{
				throw new FileReadException("The index of a vertex must be between 1 and " + nVertices + ".", lnr.getLineNumber());
			}
			if (ids.get(i) != null)
			{
				throw new FileReadException("The index of a vertex must be unique.", lnr.getLineNumber());
			}
			ids.set(i, lineSegments.get(0));
			if (labels != null && lineSegments.size() > 1)
			{
				labels.set(i, lineSegments.get(1));
			}
			if (layout != null)
			{
				if (lineSegments.size() < 4 || !FileParser.isDouble(lineSegments.get(2)) || !FileParser.isDouble(lineSegments.get(3)))
				{
					throw new FileReadException("Cannot find the coordinates of a vertex.", lnr.getLineNumber());
				}
				layout.setCoordinates(i, new double[]{ Double.parseDouble(lineSegments.get(2)), Double.parseDouble(lineSegments.get(3)) });
			}
			lineString = FileParser.skipEmptyLinesPajekFile(lnr);
			lineSegments = FileParser.parseDelimitedLinePajekFile(lineString);
			nVerticesFound += 1;
		}
		// Since indices are range-checked and unique, n lines cover 1..n exactly, so a count check
		// is enough.
		if (nVerticesFound > 0 && nVerticesFound != nVertices)
		{
			throw new FileReadException("Incorrect number of vertices.");
		}
		return lineString;
	}
	
	/**
	 * Reads *Arcs lines of the form from, to, optional weight; file indices are 1-based and
	 * shifted to 0-based, a missing weight means 1 and a negative one is rejected. Arcs reach
	 * addEdge in the same way as *Edges lines.
	 */
	private String readArcsFromPajekFile(LineNumberReader lnr, int nVertices, NetworkHelper networkLoader) throws IOException
	{
		String lineString = FileParser.skipEmptyLinesPajekFile(lnr);
		Vector<String> lineSegments = FileParser.parseDelimitedLinePajekFile(lineString);
		while (lineSegments != null && !lineSegments.get(0).startsWith("*"))
		{
			if (lineSegments.size() < 2)
			{
				throw new FileReadException("To specify an arc, two vertex indices are required.", lnr.getLineNumber());
			}
			if (!FileParser.isInt(lineSegments.get(0)) || !FileParser.isInt(lineSegments.get(1)))
			{
				throw new FileReadException("To specify an arc, integer vertex indices are required.", lnr.getLineNumber());
			}	
			int index1 = Integer.parseInt(lineSegments.get(0)) - 1;
			int index2 = Integer.parseInt(lineSegments.get(1)) - 1;
			if (index1 < 0 || index1 >= nVertices || index2 < 0 || index2 >= nVertices)
			{
				throw new FileReadException("To specify an arc, vertex indices between 1 and " + nVertices + " are required.", lnr.getLineNumber());
			}
			double weight;
			if (lineSegments.size() > 2)
			{
				if (!FileParser.isDouble(lineSegments.get(2)))
				{
					throw new FileReadException("The weight of an arc must be a number.", lnr.getLineNumber());
				}
				double value = Double.parseDouble(lineSegments.get(2));
				if (value < 0)
				{
					throw new FileReadException("The weight of an arc must be non-negative.", lnr.getLineNumber());
				}
				weight = value;
			}
			else
			{
				weight = 1;
			}
			networkLoader.addEdge(index1, index2, weight);
			lineString = FileParser.skipEmptyLinesPajekFile(lnr);
			lineSegments = FileParser.parseDelimitedLinePajekFile(lineString);
		}
		return lineString;
	}
	
	/**
	 * Each *Arcslist line is a source followed by any number of targets, each giving weight 1,
	 * e.g. "1 2 5" adds (0, 1) and (0, 4); a line with only a source adds nothing.
	 */
	private String readArcsListFromPajekFile(LineNumberReader lnr, int nVertices, NetworkHelper networkLoader) throws IOException
	{
		String lineString = FileParser.skipEmptyLinesPajekFile(lnr);
		Vector<String> lineSegments = FileParser.parseDelimitedLinePajekFile(lineString);
		while (lineSegments != null && !lineSegments.get(0).startsWith("*"))
		{
			if (!FileParser.isInt(lineSegments.get(0)))
			{
				throw new FileReadException("To specify an arc list, integer vertex indices are required.", lnr.getLineNumber());
			}
			int index1 = Integer.parseInt(lineSegments.get(0)) - 1;
			if (index1 < 0 || index1 >= nVertices)
			{
				throw new FileReadException("To specify an arc list, vertex indices between 1 and " + nVertices + " are required.", lnr.getLineNumber());
			}
			for (int i=1; i<lineSegments.size(); i++)
			{
				if (!FileParser.isInt(lineSegments.get(i)))
				{
					throw new FileReadException("To specify an arc list, integer vertex indices are required.", lnr.getLineNumber());
				}
				int index2 = Integer.parseInt(lineSegments.get(i)) - 1;
				if (index2 < 0 || index2 >= nVertices)
				{
					throw new FileReadException("To specify an arc list, vertex indices between 1 and " + nVertices + " are required.", lnr.getLineNumber());
				}
				networkLoader.addEdge(index1, index2, 1);
			}
			lineString = FileParser.skipEmptyLinesPajekFile(lnr);
			lineSegments = FileParser.parseDelimitedLinePajekFile(lineString);
		}
		return lineString;
	}
	
	/**
	 * Same rules as readArcsFromPajekFile, with messages that speak of edges.
	 */
	private String readEdgesFromPajekFile(LineNumberReader lnr, int nVertices, NetworkHelper networkLoader) throws IOException
	{
		String lineString = FileParser.skipEmptyLinesPajekFile(lnr);
		Vector<String> lineSegments = FileParser.parseDelimitedLinePajekFile(lineString);
		while (lineSegments != null && !lineSegments.get(0).startsWith("*"))
		{
			if (lineSegments.size() < 2)
			{
				throw new FileReadException("To specify an edge, two vertex indices are required.", lnr.getLineNumber());
			}
			if (!FileParser.isInt(lineSegments.get(0)) || !FileParser.isInt(lineSegments.get(1)))
			{
				throw new FileReadException("To specify an edge, integer vertex indices are required.", lnr.getLineNumber());
			}
			int index1 = Integer.parseInt(lineSegments.get(0)) - 1;
			int index2 = Integer.parseInt(lineSegments.get(1)) - 1;
			if (index1 < 0 || index1 >= nVertices || index2 < 0 || index2 >= nVertices)
			{
				throw new FileReadException("To specify an edge, vertex indices between 1 and " + nVertices + " are required.", lnr.getLineNumber());
			}
			
			double weight;
			if (lineSegments.size() > 2)
			{
				if (!FileParser.isDouble(lineSegments.get(2)))
				{
					throw new FileReadException("The weight of an edge must be a number.", lnr.getLineNumber());
				}
				double value = Double.parseDouble(lineSegments.get(2));
				if (value < 0)
				{
					throw new FileReadException("The weight of an edge must be non-negative.", lnr.getLineNumber());
				}
				weight = value;
			}
			else
			{
				weight = 1;
			}
			networkLoader.addEdge(index1, index2, weight);
			lineString = FileParser.skipEmptyLinesPajekFile(lnr);
			lineSegments = FileParser.parseDelimitedLinePajekFile(lineString);
		}
		return lineString;
	}
	
	/**
	 * List form for *Edgeslist, following the same rules as readArcsListFromPajekFile.
	 */
	private String readEdgesListFromPajekFile(LineNumberReader lnr, int nVertices, NetworkHelper networkLoader) throws IOException
	{
		String lineString = FileParser.skipEmptyLinesPajekFile(lnr);
		Vector<String> lineSegments = FileParser.parseDelimitedLinePajekFile(lineString);
		while (lineSegments != null && !lineSegments.get(0).startsWith("*"))
		{
			if (!FileParser.isInt(lineSegments.get(0)))
			{
				throw new FileReadException("To specify an edge list, integer vertex indices are required.", lnr.getLineNumber());
			}	
			int index1 = Integer.parseInt(lineSegments.get(0)) - 1;
			if (index1 < 0 || index1 >= nVertices)
			{
				throw new FileReadException("To specify an edge list, vertex indices between 1 and " + nVertices + " are required.", lnr.getLineNumber());
			}
			for (int i=1; i<lineSegments.size(); i++)
			{
				if (!FileParser.isInt(lineSegments.get(i)))
				{
					throw new FileReadException("To specify an edge list, integer vertex indices are required.", lnr.getLineNumber());
				}
				int index2 = Integer.parseInt(lineSegments.get(i)) - 1;
				if (index2 < 0 || index2 >= nVertices)
				{
					throw new FileReadException("To specify an edge list, vertex indices between 1 and " + nVertices + " are required.", lnr.getLineNumber());
				}
				networkLoader.addEdge(index1, index2, 1);
			}
			lineString = FileParser.skipEmptyLinesPajekFile(lnr);
			lineSegments = FileParser.parseDelimitedLinePajekFile(lineString);
		}
		return lineString;
	}

	/**
	 * Reads n rows of n non-negative numbers after *Matrix and adds every cell, zeros and the
	 * diagonal included, to the loader. If nothing follows *Matrix, no row is read and null is
	 * returned. After the n rows only a new * section or the end of input may follow.
	 */
	private String readMatrixFromPajekFile(LineNumberReader lnr, int nVertices, NetworkHelper networkLoader) throws IOException
	{
		String lineString = FileParser.skipEmptyLinesPajekFile(lnr);
		Vector<String> lineSegments = FileParser.parseDelimitedLinePajekFile(lineString);
		if (lineSegments != null)
		{			
			for (int index1=0; index1<nVertices; index1++)
			{
				if (lineSegments == null)
				{
					throw new FileReadException("The edge matrix must have " + nVertices + " rows.");
				}
				if (lineSegments.size() != nVertices)
				{
					throw new FileReadException("The edge matrix must have " + nVertices + " columns.");
				}
				for (int index2=0; index2<nVertices; index2++)
				{
					if (!FileParser.isDouble(lineSegments.get(index2)))
					{
						throw new FileReadException("The weight of an edge must be a number.", lnr.getLineNumber());
					}
					double weight = Double.parseDouble(lineSegments.get(index2));
					if (weight < 0)
					{
						throw new FileReadException("The weight of an edge must be non-negative.", lnr.getLineNumber());
					}
					networkLoader.addEdge(index1, index2, weight);
				}
				lineString = FileParser.skipEmptyLinesPajekFile(lnr);
				lineSegments = FileParser.parseDelimitedLinePajekFile(lineString);
			}
			if (lineSegments != null && !lineSegments.get(0).startsWith("*"))
			{
				throw new FileReadException("The edge matrix must have " + nVertices + " rows.");
			}
		}
		return lineString;
	}
	
	/**
	 * Reads one cluster per vertex after *Vertices; ids must already be set by the Pajek network
	 * file, and the declared count must equal ids.size(). Every remaining non-empty line is taken
	 * as a value, in vertex order.
	 */
	private void readPajekPartitionFile(InputStream inputStream) throws IOException
	{
		LineNumberReader lnr = null;
		
		try
		{
			lnr = new LineNumberReader(new CharsetInputStreamReader(inputStream, fileSettings));
			
			String lineString = FileParser.skipLinesPajekFile(lnr, lnr.readLine(), "*Vertices");
			Vector<String> lineSegments = FileParser.parseDelimitedLinePajekFile(lineString);
			if (lineSegments == null)
			{
				throw new FileReadException("Cannot find *Vertices.");
			}
			if (lineSegments.size() < 2)
			{
				throw new FileReadException("*Vertices must be followed by the number of vertices.", lnr.getLineNumber());
			}
			if (!FileParser.isInt(lineSegments.get(1)))
			{
				throw new FileReadException("The number of vertices must be an integer.", lnr.getLineNumber());
			}
			int nVertices = Integer.parseInt(lineSegments.get(1));
			if (nVertices != ids.size())
			{
				throw new FileReadException("The number of vertices must be the same as in the Pajek network file.", lnr.getLineNumber());
			}
			
			clustering = new Vector<Integer>(nVertices);
			lineString = FileParser.skipEmptyLinesPajekFile(lnr);
			lineSegments = FileParser.parseDelimitedLinePajekFile(lineString);
			int nVerticesFound = 0;
			while (lineSegments != null)
			{
				// Bounds 0 and maxNClusters are passed, one below the map-file lower bound;
				// writePajekPartitionFile emits 0 for an item without cluster and the stored
				// number plus 1 otherwise.
				clustering.add(FileParser.parseCluster(lineSegments.get(0), false, 0, maxNClusters, lnr.getLineNumber()));
				lineString = FileParser.skipEmptyLinesPajekFile(lnr);
				lineSegments = FileParser.parseDelimitedLinePajekFile(lineString);
				nVerticesFound += 1;
			}
			// A file with *Vertices but no values leaves clustering empty rather than failing.
			if (nVerticesFound > 0 && nVerticesFound != nVertices)
			{
				throw new FileReadException("Incorrect number of vertices.");
			}
			lnr.close();
		}
		finally
		{
			if (lnr != null)
			{
				lnr.close();
			}
		}
	}

	/**
	 * Reads one weight per vertex into a single unlabelled weight attribute that replaces any
	 * earlier weights; the vertex-count rules match the partition reader.
	 */
	private void readPajekVectorFile(InputStream inputStream) throws IOException
	{
		LineNumberReader lnr = null;
		
		try
		{
			lnr = new LineNumberReader(new CharsetInputStreamReader(inputStream, fileSettings));
			
			String lineString = FileParser.skipLinesPajekFile(lnr, lnr.readLine(), "*Vertices");
			Vector<String> lineSegments = FileParser.parseDelimitedLinePajekFile(lineString);
			if (lineSegments == null)
			{
				throw new FileReadException("Cannot find *Vertices.");
			}
			if (lineSegments.size() < 2)
			{
				throw new FileReadException("*Vertices must be followed by the number of vertices.", lnr.getLineNumber());
			}
			if (!FileParser.isInt(lineSegments.get(1)))
			{
				throw new FileReadException("The number of vertices must be an integer.", lnr.getLineNumber());
			}
			int nVertices = Integer.parseInt(lineSegments.get(1));
			if (nVertices != ids.size())
			{
				throw new FileReadException("The number of vertices must be the same as in the Pajek network file.", lnr.getLineNumber());
			}
			
			Vector<Double> weights = new Vector<Double>(nVertices);
			lineString = FileParser.skipEmptyLinesPajekFile(lnr);
			lineSegments = FileParser.parseDelimitedLinePajekFile(lineString);
			int nVerticesFound = 0;
			while (lineSegments != null)
			{
				double weight = FileParser.parseWeight(lineSegments.get(0), lnr.getLineNumber());
				weights.add(weight);
				lineString = FileParser.skipEmptyLinesPajekFile(lnr);
				lineSegments = FileParser.parseDelimitedLinePajekFile(lineString);
				nVerticesFound += 1;
			}
			weightAttributes = new FileDataValues(WEIGHT_COLUMN_HEADER, weights);
			if (nVerticesFound > 0 && nVerticesFound != nVertices)
			{
				throw new FileReadException("Incorrect number of vertices.");
			}
			lnr.close();
		}
		finally
		{
			if (lnr != null)
			{
				lnr.close();
			}
		}
	}
	
	/**
	 * Parses a GML file with a StreamTokenizer, scanning the top level for the key graph and
	 * reading each graph block found; other top-level tokens are skipped. Keys are lowered by the
	 * tokenizer, so GRAPH and Graph also match. The input is decoded as ISO-8859-1 regardless of
	 * fileSettings.
	 */
	private void readGMLFile(InputStream inputStream) throws IOException
	{
		BufferedReader br = null;
		
		try
		{
			br = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("ISO-8859-1")));
			
			StreamTokenizer st = new StreamTokenizer(br);
			// '#' starts a comment to the end of the line, and [ and ] become one-character tokens
			// so nesting can be followed.
			st.lowerCaseMode(true);
			st.commentChar('#');
			st.ordinaryChar('[');
			st.ordinaryChar(']');
			// Each character of this string is made a word character, so keys such as
			// weight<total_link_strength> and unquoted values stay one token.
			String string = "/\\(){}<>!\u00ef\u00bf\u00bd$%^&*-+=,.?:;@_`|~";
			for (int i=0; i<string.length(); i++)
			{
				st.wordChars(string.charAt(i), string.charAt(i));
			}
			boolean graphKeyFound = false;
			while (st.nextToken() != StreamTokenizer.TT_EOF)
			{
				if (st.ttype == StreamTokenizer.TT_WORD)
				{
					String key = st.sval;
					if (key.equals("graph"))
					{
						readGraphFromGMLFile(st);
						graphKeyFound = true;
					}
				}
			}
			if (!graphKeyFound)
			{
				throw new FileReadException("Cannot find the GRAPH key.");
			}
		}
		finally
		{
			if (br != null)
			{
				br.close();
			}
		}
	}
	
	/**
	 * Reads the body of graph [ ... ]: node and edge blocks are collected as key maps and other
	 * keys are read and dropped. Then the node fields become item data and the edges become the
	 * network. X, Y and WEIGHT are used only when every node has them, while label, sublabel,
	 * description, URL, score, cluster and colour are used when any node has them, with blanks for
	 * the rest.
	 */
	private void readGraphFromGMLFile(StreamTokenizer st) throws IOException
	{
		Vector<Map<String,Object>> nodes = new Vector<Map<String,Object>>();
		Vector<Map<String,Object>> edges = new Vector<Map<String,Object>>();
		// Ids of the nodes read so far, used to reject repeated node ids and edges naming unknown
		// nodes.
		TreeSet<Integer> uniqueIds = new TreeSet<Integer>();
		
		if (st.nextToken() != '[')
		{
			throw new FileReadException("GRAPH key must be followed by [.", st.lineno());
		}
		boolean endFound = false;
		while (!endFound && st.nextToken() != StreamTokenizer.TT_EOF)
		{
			if (st.ttype == '\n')
			{
				// Do nothing
			}
			else if (st.ttype == ']')
			{
				endFound = true;
			}
			else if (st.ttype == StreamTokenizer.TT_WORD)
			{
				String key = st.sval;
				if (key.equals("node"))
				{
					// Edges are checked against uniqueIds as they are read, so every node must
					// come before the first edge.
					if (!edges.isEmpty())
					{
						throw new FileReadException("Nodes must be specified before edges.", st.lineno());
					}
					nodes.add(readNodeFromGMLFile(st, uniqueIds));
				}
				else if (key.equals("edge"))
				{
					edges.add(readEdgeFromGMLFile(st, uniqueIds));
				}
				else
				{
					readValueFromGMLFile(key, st);
				}
			}
			else
			{
				throw new FileReadException("Key is invalid.", st.lineno());
			}
		}
		if (!endFound)
		{
			throw new FileReadException("For each [ there must be a corresponding ].", st.lineno());
		}
		
		int nNodes = nodes.size();
		if (nNodes < MIN_N_ITEMS)
		{
			throw new FileReadException("There must be at least three nodes.");
		}
		boolean labelField = false;
		boolean sublabelField = false;
		boolean descriptionField = false;
		boolean URLField = false;
		boolean xField = true;
		boolean yField = true;
		boolean weightField = true;
		boolean scoreField = false;
		boolean clusterField = false;
		boolean redField = false;
		boolean greenField = false;
		boolean blueField = false;
		// OR collects fields present in at least one node and AND fields present in all, e.g. a
		// single node without x means no layout is built.
		for (int i=0; i<nNodes; i++)
		{
			labelField |= nodes.get(i).containsKey(LABEL_COLUMN_HEADER);
			sublabelField |= nodes.get(i).containsKey(SUBLABEL_COLUMN_HEADER);
			descriptionField |= nodes.get(i).containsKey(DESCRIPTION_COLUMN_HEADER);
			URLField |= nodes.get(i).containsKey(URL_COLUMN_HEADER);
			xField &= nodes.get(i).containsKey(X_COLUMN_HEADER);
			yField &= nodes.get(i).containsKey(Y_COLUMN_HEADER);
			weightField &= nodes.get(i).containsKey(WEIGHT_COLUMN_HEADER);
			scoreField |= nodes.get(i).containsKey(SCORE_COLUMN_HEADER);
			clusterField |= nodes.get(i).containsKey(CLUSTER_COLUMN_HEADER);
			redField |= nodes.get(i).containsKey(RED_COLUMN_HEADER);
			greenField |= nodes.get(i).containsKey(GREEN_COLUMN_HEADER);
			blueField |= nodes.get(i).containsKey(BLUE_COLUMN_HEADER);
		}
		
		// Labelled weight keys are taken only from the first node, in its key order, which its
		// LinkedHashMap keeps; labelled score keys are gathered from every node.
		PatternMatcher weightAttributePatternMatcher = new PatternMatcher("^weight[<](.*)[>]$", "$1");
		Vector<String> weightAttributeHeaders = new Vector<String>();
		for (String key : nodes.get(0).keySet())
		{
			if (weightAttributePatternMatcher.isMatch(key) && !weightAttributeHeaders.contains(key))
			{
				weightAttributeHeaders.add(key);
			}
		}

		PatternMatcher scoreAttributePatternMatcher = new PatternMatcher("^score[<](.*)[>]$", "$1");
		Vector<String> scoreAttributeHeaders = new Vector<String>();
		for (int i=0; i<nNodes; i++)
		{
			for (String key: nodes.get(i).keySet())
			{
				if (scoreAttributePatternMatcher.isMatch(key) && !scoreAttributeHeaders.contains(key))
				{
					scoreAttributeHeaders.add(key);
				}
			}
		}
		
		// A plain weight key may accompany labelled ones only when those are the two
		// network-derived labels, written with underscores because whitespace ends a key token.
		if (weightField && !weightAttributeHeaders.isEmpty())
		{
			for (int i=0; i<weightAttributeHeaders.size(); i++)
			{
				if (!weightAttributeHeaders.get(i).equalsIgnoreCase(WEIGHT_COLUMN_HEADER) &&
					!weightAttributeHeaders.get(i).equalsIgnoreCase(WEIGHT_COLUMN_HEADER + "<" + LINKS_WEIGHT_LABEL.replaceAll(" ", "_") + ">") &&
					!weightAttributeHeaders.get(i).equalsIgnoreCase(WEIGHT_COLUMN_HEADER + "<" + TOTAL_LINK_STRENGTH_WEIGHT_LABEL.replaceAll(" ", "_") + ">"))
				{
					throw new FileReadException("The " + WEIGHT_COLUMN_HEADER.toUpperCase() + " and " + weightAttributeHeaders.get(i).toUpperCase() + " keys cannot be used together.");
				}
			}
		}
		if (scoreField && !scoreAttributeHeaders.isEmpty())
		{
			throw new FileReadException("The " + SCORE_COLUMN_HEADER.toUpperCase() + " and " + scoreAttributeHeaders.get(0).toUpperCase() + " keys cannot be used together.");
		}
		
		// Node ids are Integer values, as readNodeFromGMLFile requires, turned into strings such
		// as "7".
		ids = new Vector<String>(nNodes);
		for (int i=0; i<nNodes; i++)
		{
			ids.add(((Integer)nodes.get(i).get("id")) + "");
		}
		if (labelField)
		{
			labels = new Vector<String>(nNodes);
			for (int i=0; i<nNodes; i++)
			{
				String label = "";
				if (nodes.get(i).containsKey(LABEL_COLUMN_HEADER))
				{
					label = (String)nodes.get(i).get(LABEL_COLUMN_HEADER);
				}
				labels.add(label);
			}
		}
		if (sublabelField)
		{
			sublabels = new Vector<String>(nNodes);
			for (int i=0; i<nNodes; i++)
			{
				String sublabel = "";
				if (nodes.get(i).containsKey(SUBLABEL_COLUMN_HEADER))
				{
					sublabel = (String)nodes.get(i).get(SUBLABEL_COLUMN_HEADER);
				}
				sublabels.add(sublabel);
			}
		}
		if (descriptionField)
		{
			descriptions = new Vector<String>(nNodes);
			for (int i=0; i<nNodes; i++)
			{
				String description = "";
				if (nodes.get(i).containsKey(DESCRIPTION_COLUMN_HEADER))
				{
					description = (String)nodes.get(i).get(DESCRIPTION_COLUMN_HEADER);
				}
				descriptions.add(description);
			}
		}
		if (URLField)
		{
			URLs = new Vector<URL>(nNodes);
			for (int i=0; i<nNodes; i++)
			{
				URLs.add((URL)nodes.get(i).get(URL_COLUMN_HEADER));
			}
		}
		if (xField && yField)
		{
			layout = new Layout(nNodes);
			for (int i=0; i<nNodes; i++)
			{
				layout.setCoordinates(i, new double[]{ (Double)nodes.get(i).get(X_COLUMN_HEADER), (Double)nodes.get(i).get(Y_COLUMN_HEADER) });
			}
		}
		if (clusterField)
		{
			clustering = new Vector<Integer>(nNodes);
			for (int i=0; i<nNodes; i++)
			{
				clustering.add((Integer)nodes.get(i).get(CLUSTER_COLUMN_HEADER));
			}
		}
		if (weightField || !weightAttributeHeaders.isEmpty())
		{
			weightAttributes = new FileDataValues(WEIGHT_COLUMN_HEADER);
			// A labelled weight key is dropped when any node lacks it, so every remaining
			// attribute has a value for every node.
			for (int i=0; i<nNodes; i++)
			{
				for (int j=weightAttributeHeaders.size()-1; j>=0; j--)
				{
					if (nodes.get(i).get(weightAttributeHeaders.get(j)) == null)
					{
						weightAttributeHeaders.remove(j);
					}
				}
			}
			if (!weightAttributeHeaders.isEmpty())
			{
				// This local array shadows the field inside the block, hence this.weightAttributes
				// when adding.
				Vector<Double>[] weightAttributes = new Vector[weightAttributeHeaders.size()];
				for (int i=0; i<weightAttributeHeaders.size(); i++)
				{
					weightAttributes[i] = new Vector<Double>();
				}
				for (int i=0; i<nNodes; i++)
				{
					for (int j=0; j<weightAttributeHeaders.size(); j++)
					{
						weightAttributes[j].add((Double)nodes.get(i).get(weightAttributeHeaders.get(j)));
					}
				}
				for (int i=0; i<weightAttributeHeaders.size(); i++)
				{
					// From key to label: weight<total_link_strength> gives total_link_strength,
					// then total link strength, then Total link strength with the first letter
					// raised.
					String attributeLabel = weightAttributePatternMatcher.replace(weightAttributeHeaders.get(i)).replaceAll("_", " ");
					attributeLabel = attributeLabel.substring(0, 1).toUpperCase() + attributeLabel.substring(1);
					this.weightAttributes.addAttribute(attributeLabel, weightAttributes[i]);
				}
			}
			if (weightField)
			{
				Vector<Double> weights = new Vector<Double>(nNodes);
				for (int i=0; i<nNodes; i++)
				{
					weights.add((Double)nodes.get(i).get(WEIGHT_COLUMN_HEADER));
				}
				// Outside the block weightAttributes is the field again; the plain weight column
				// is added last, with a null label.
				weightAttributes.addAttribute(null, weights);
			}
		}
		if (scoreField)
		{
			Vector<Double> scores = new Vector<Double>(nNodes);
			for (int i=0; i<nNodes; i++)
			{
				// A node without score gets NaN, which writeGMLFile leaves out when saving.
				Double score = Double.NaN;
				if (nodes.get(i).containsKey(SCORE_COLUMN_HEADER))
				{
					score = (Double)nodes.get(i).get(SCORE_COLUMN_HEADER);
				}
				scores.add(score);
			}
			scoreAttributes = new FileDataValues(SCORE_COLUMN_HEADER, scores);
		}
		else if (!scoreAttributeHeaders.isEmpty())
		{
			Vector<Double>[] scoreAttributes = new Vector[scoreAttributeHeaders.size()];
			for (int i=0; i<scoreAttributeHeaders.size(); i++)
			{
				scoreAttributes[i] = new Vector<Double>();
			}
			for (int i=0; i<nNodes; i++)
			{
				for (int j=0; j<scoreAttributeHeaders.size(); j++)
				{
					Double score = Double.NaN;
					if (nodes.get(i).containsKey(scoreAttributeHeaders.get(j)))
					{
						score = (Double)nodes.get(i).get(scoreAttributeHeaders.get(j));
					}
					scoreAttributes[j].add(score);
				}
			}
			this.scoreAttributes = new FileDataValues(SCORE_COLUMN_HEADER);
			for (int i=0; i<scoreAttributeHeaders.size(); i++)
			{
				String attributeLabel = scoreAttributePatternMatcher.replace(scoreAttributeHeaders.get(i)).replaceAll("_", " ");
				attributeLabel = attributeLabel.substring(0, 1).toUpperCase() + attributeLabel.substring(1);
				this.scoreAttributes.addAttribute(attributeLabel, scoreAttributes[i]);
			}
		}
		// Colours are kept only when each of the three keys occurs somewhere; a node missing any
		// one of them gets null.
		if (redField && greenField && blueField)
		{
			colors = new Vector<Color>(nNodes);
			for (int i=0; i<nNodes; i++)
			{
				Color color = null;
				if (nodes.get(i).containsKey(RED_COLUMN_HEADER) && nodes.get(i).containsKey(GREEN_COLUMN_HEADER) && nodes.get(i).containsKey(BLUE_COLUMN_HEADER))
				{
					Integer red = (Integer)nodes.get(i).get(RED_COLUMN_HEADER);
					Integer green = (Integer)nodes.get(i).get(GREEN_COLUMN_HEADER);
					Integer blue = (Integer)nodes.get(i).get(BLUE_COLUMN_HEADER);
					if (red != null && green != null && blue != null)
					{
						color = new Color(red, green, blue);
					}
				}
				colors.add(color);
			}
		}
		
		int nEdges = edges.size();
		if (nEdges > 0)
		{
			// Source and target were checked against node ids while reading, so their string forms
			// are among ids; an edge without value weighs 1.
			SortedItemIds sortedIds = new SortedItemIds(ids);
			NetworkHelper networkLoader = new NetworkHelper(nNodes);
			for (int i=0; i<nEdges; i++)
			{
				int j = sortedIds.getIndex(((Integer)edges.get(i).get("source")).toString());
				int k = sortedIds.getIndex(((Integer)edges.get(i).get("target")).toString());
				double weight = edges.get(i).containsKey("value") ? (Double)edges.get(i).get("value") : 1;
				networkLoader.addEdge(j, k, weight);
			}
			unnormalizedNetwork = networkLoader.getNetwork();
		}
	}
	
	/**
	 * Reads one node [ ... ] into a LinkedHashMap so key order is kept. Each key may appear once;
	 * known keys are checked and converted: id must be an integer unique in the graph, label,
	 * sublabel and description must be strings, url is parsed, x and y become coordinates, cluster
	 * uses bounds 1 and 1000, plain or labelled weight and score keys are parsed as numbers, and
	 * red, green and blue as colour parts. Other keys are stored as read, and a node without id is
	 * rejected.
	 */
	private Map<String, Object> readNodeFromGMLFile(StreamTokenizer st, TreeSet<Integer> uniqueIds) throws IOException
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		
		if (st.nextToken() != '[')
		{
			throw new FileReadException("NODE key must be followed by [.", st.lineno());
		}
		boolean endFound = false;
		while (!endFound && st.nextToken() != StreamTokenizer.TT_EOF)
		{
			if (st.ttype == '\n')
			{
				// Do nothing
			}
			else if (st.ttype == ']')
			{
				endFound = true;
			}
			else if (st.ttype == StreamTokenizer.TT_WORD)
			{
				String key = st.sval;
				// Same label rule as for map headers, except that _ is allowed, because it stands
				// for a space in GML keys.
				if (key.matches(".*?[<].*[>]"))
				{
					String attributeLabel = key.replaceFirst("(.*?[<])(.*)([>])", "$2");
					if (attributeLabel.matches("(.*[<>\\[\\]\"\t].*)|(\\s)*"))
					{
						throw new FileReadException(key.toUpperCase() + " is not a valid key.", st.lineno());
					}
				}
				if (map.containsKey(key))
				{
					throw new FileReadException("Node has multiple " + key.toUpperCase() + " keys.", st.lineno());
				}
				Object value = readValueFromGMLFile(key, st);
				if (key.equals(ID_COLUMN_HEADER))
				{
					if (!(value instanceof Integer))
					{
						throw new FileReadException("The ID key of a node must have an integer value.", st.lineno());
					}
					int nIds = uniqueIds.size();
					uniqueIds.add((Integer)value);
					if (uniqueIds.size() == nIds)
					{
						throw new FileReadException("The ID key of a node must have a unique value.", st.lineno());
					}
				}
				else if (key.equals(LABEL_COLUMN_HEADER))
				{
					if (!(value instanceof String))
					{
						throw new FileReadException("The LABEL key of a node must have a string value.", st.lineno());
					}
				}
				else if (key.equals(SUBLABEL_COLUMN_HEADER))
				{
					if (!(value instanceof String))
					{
						throw new FileReadException("The SUBLABEL key of a node must have a string value.", st.lineno());
					}
				}
				else if (key.equals(DESCRIPTION_COLUMN_HEADER))
				{
					if (!(value instanceof String))
					{
						throw new FileReadException("The DESCRIPTION key of a node must have a string value.", st.lineno());
					}
				}
				else if (key.equals(URL_COLUMN_HEADER))
				{
					if (!(value instanceof String))
					{
						throw new FileReadException("URL key has an invalid value.", st.lineno());
					}
					value = FileParser.parseURL(value.toString(), st.lineno());
				}
				else if (key.equals(X_COLUMN_HEADER) || key.equals(Y_COLUMN_HEADER))
				{
					value = FileParser.parseCoordinate(value.toString(), st.lineno());
				}
				else if (key.equals(CLUSTER_COLUMN_HEADER))
				{
					value = FileParser.parseCluster(value.toString(), true, 1, 1000, st.lineno());
				}
				else if (key.equals(WEIGHT_COLUMN_HEADER) || key.matches(WEIGHT_COLUMN_HEADER + "[<].*[>]"))
				{
					value = FileParser.parseWeight(value.toString(), st.lineno());
				}
				else if (key.equals(SCORE_COLUMN_HEADER) || key.matches(SCORE_COLUMN_HEADER + "[<].*[>]"))
				{
					value = FileParser.parseScore(value.toString(), true, st.lineno());
				}
				else if (key.equals(RED_COLUMN_HEADER) || key.equals(GREEN_COLUMN_HEADER) || key.equals(BLUE_COLUMN_HEADER))
				{
					value = FileParser.parseColor(value.toString(), st.lineno());
				}
				map.put(key, value);
			}
			else
			{
				throw new FileReadException("Key is invalid.", st.lineno());
			}
		}
		if (!endFound)
		{
			throw new FileReadException("For each [ there must be a corresponding ].", st.lineno());
		}
		if (!map.containsKey(ID_COLUMN_HEADER))
		{
			throw new FileReadException("Cannot find the ID key of a node.", st.lineno());
		}
		return map;
	}
	
	/**
	 * Reads one edge [ ... ] into a map; source and target must be integer ids of nodes already
	 * read, and value must be a non-negative number, stored as Double.
	 */
	private Map<String, Object> readEdgeFromGMLFile(StreamTokenizer st, TreeSet<Integer> uniqueIds) throws IOException
	{
		Map<String, Object> map = new HashMap<String, Object>();
		
		if (st.nextToken() != '[')
		{
			throw new FileReadException("EDGE key must be followed by [.", st.lineno());
		}	
		boolean endFound = false;
		while (!endFound && st.nextToken() != StreamTokenizer.TT_EOF)
		{
			if (st.ttype == '\n')
			{
				// Do nothing
			}
			else if (st.ttype == ']')
			{
				endFound = true;
			}
			else if (st.ttype == StreamTokenizer.TT_WORD)
			{
				String key = st.sval;
				if (map.containsKey(key))
				{
					throw new FileReadException("Edge has multiple " + key.toUpperCase() + " keys.", st.lineno());
				}
				Object value = readValueFromGMLFile(key, st);
				if (key.equals("source"))
				{
					if (!(value instanceof Integer))
					{
						throw new FileReadException("The SOURCE key of an edge must have an integer value.", st.lineno());
					}
					if (!uniqueIds.contains((Integer)value))
					{
						throw new FileReadException("SOURCE key does not match with the ID key of a node.", st.lineno());
					}
				}
				else if (key.equals("target"))
				{
					if (!(value instanceof Integer))
					{
						throw new FileReadException("The TARGET key of an edge must have an integer value.", st.lineno());
					}
					if (!uniqueIds.contains((Integer)value))
					{
						throw new FileReadException("TARGET key does not match with the ID key of a node.", st.lineno());
					}
				}
				else if (key.equals("value"))
				{
					if (!(value instanceof Number))
					{
						throw new FileReadException("The VALUE key of an edge must have a numerical value.", st.lineno());
					}
					// Going through the string turns an Integer such as 2 into the Double 2.0,
					// which readGraphFromGMLFile later casts to Double.
					double v = Double.parseDouble(value.toString());
					if (v < 0)
					{
						throw new FileReadException("The VALUE key of an edge must have a non-negative value.", st.lineno());
					}
					value = v;
				}
				map.put(key, value);
			}
			else
			{
				throw new FileReadException("Key is invalid.", st.lineno());
			}
		}
		if (!endFound)
		{
			throw new FileReadException("For each [ there must be a corresponding ].", st.lineno());
		}
		return map;
	}
	
	/**
	 * Reads a nested [ ... ] list into a map once its [ is consumed, recursing for the values; a
	 * repeated key keeps its last value, and reaching the end of input before ] is an error.
	 */
	private Map<String, Object> readKeyValuePairFromGMLFile(String key, StreamTokenizer st) throws IOException
	{
		Map<String, Object> map = new HashMap<String, Object>();
		while (st.nextToken() != StreamTokenizer.TT_EOF)
		{
			if (st.ttype == '\n')
			{
				// Do nothing
			}
			else if (st.ttype == ']')
			{
				return map;
			}
			else if (st.ttype == StreamTokenizer.TT_WORD)
			{
				String k = st.sval;
				Object v = readValueFromGMLFile(k, st);
				map.put(k, v);
			}
			else
			{
				throw new FileReadException("Key is invalid.", st.lineno());
			}
		}
		throw new FileReadException("For each [ there must be a corresponding ].", st.lineno());
	}
	
	/**
	 * Reads the value after a key, skipping end-of-line tokens: a number with optional exponent,
	 * NaN, a nested list or a quoted string. Whole numbers are returned as Integer and others as
	 * Double, e.g. 3.0 gives 3 and 2.5 stays 2.5. Only the creator key also accepts another token,
	 * returning its sval.
	 */
	private Object readValueFromGMLFile(String key, StreamTokenizer st) throws IOException
	{
		while (true)
		{
			if (st.nextToken() == StreamTokenizer.TT_EOF)
			{
				throw new FileReadException(key.toUpperCase() + " key has an invalid value.", st.lineno());
			}
			else if (st.ttype == '\n')
			{
				// Do nothing
			}
			else if (st.ttype == StreamTokenizer.TT_NUMBER)
			{
				Double value = st.nval;
				// If the exponent reader throws, the plain number is kept.
				try
				{
					value = readExponentialFromGMLFile(st);
				}
				catch (Exception e)
				{
					// Do nothing
				}
				// Whole-valued numbers become Integer so the id, source and target checks accept
				// them, e.g. 1.5E+3 yields 1500.
				if (value.equals((double)value.intValue()))
				{
					return value.intValue();
				}
				else
				{
					return value.doubleValue();
				}
			}
			else if (st.ttype == StreamTokenizer.TT_WORD && st.sval.equalsIgnoreCase("NaN"))
			{
				return Double.NaN;
			}
			else if (st.ttype == '[')
			{
				return readKeyValuePairFromGMLFile(key, st);
			}
			else if (st.ttype == '\"')
			{
				String value = st.sval;
				// Adjacent quoted tokens are joined with a double quote, so "a""b" reads as a"b;
				// the first token after them is pushed back for the caller.
				while (st.nextToken() != StreamTokenizer.TT_EOF && st.ttype == '\"')
				{
					value += "\"" + st.sval;
				}
				st.pushBack();
				return value;
			}
			else if (key.equals("creator"))
			{
				return st.sval;
			}
			else
			{
				throw new FileReadException(key.toUpperCase() + " key has an invalid value.", st.lineno());
			}
		}
	}
	
	/**
	 * Reads a numeric flag: 1 gives true and any other number false; a non-number is an error
	 * naming the key when one is given.
	 */
	private boolean readBooleanFromGMLFile(String key, StreamTokenizer st) throws IOException
	{
		while (true)
		{
			if (st.nextToken() == StreamTokenizer.TT_EOF)
			{
				throw new FileReadException("Value not found.", st.lineno());
			}
			else if (st.ttype == '\n')
			{
				// Do nothing
			}
			else if (st.ttype == StreamTokenizer.TT_NUMBER)
			{
				if (st.nval == 1)
				{
					return true;
				}
				return false;
			}
			else if (key != null)
			{
				throw new FileReadException(key.toUpperCase() + " key has an invalid value.", st.lineno());
			}
			else
			{
				throw new FileReadException("Invalid value.", st.lineno());
			}
		}
	}
	
	// Reads an optional exponent (e.g. E+5) directly following the number just parsed
	private double readExponentialFromGMLFile(StreamTokenizer st) throws IOException
	{
		// Whitespace is made ordinary for one token so a space after the number ends the exponent
		// search, and + becomes a word character so e+3 forms one word; both settings are restored
		// right after. In lower-case mode the word arrives as e+3, so 1.5 followed by E+3 gives
		// 1.5 × 10^3 = 1500.
		double value = st.nval;
		int exponent = 0;
		
		st.ordinaryChars(0x0, ' ');
		st.wordChars('+', '+');
		st.nextToken();
		st.whitespaceChars(0x0, ' ');
		st.ordinaryChar('+');
		if (st.ttype == StreamTokenizer.TT_WORD &&
		Character.toUpperCase(st.sval.charAt(0)) == 'E')
		{
			String number = st.sval;
			try
			{
				if (number.charAt(1) == '+')
				{
					exponent = Integer.parseInt(number.substring(2));
				}
				else
				{
					exponent = Integer.parseInt(number.substring(1));
				}
			}
			catch (NumberFormatException e)
			{
				st.pushBack();
			}
		}
		else if ((st.ttype < 0) || (st.ttype > ' '))
		{
			st.pushBack();
		}
		// exponent stays 0 unless one was parsed, so the number is then returned unchanged.
		return value * Math.pow(10.0, exponent);
	}
	
	/**
	 * Writes the map file with the columns readMapFile accepts: ID and/or LABEL first, then the
	 * other present fields in a fixed order, one row per item. The stream is closed through
	 * output.close(). Null entries become empty cells so every row keeps the header's column
	 * count.
	 */
	private void writeMapFile(OutputStream outputStream, char delimiter) throws IOException
	{
		BufferedWriter output = new BufferedWriter(new OutputStreamWriter(outputStream, fileSettings.getCharset()));
		
		if (ids != null)
		{
			if (labels != null)
			{
				output.write(ID_COLUMN_HEADER + delimiter + LABEL_COLUMN_HEADER);
			}
			else
			{
				output.write(ID_COLUMN_HEADER);
			}
		}
		else
		{
			output.write(LABEL_COLUMN_HEADER);
		}
		if (sublabels != null)
		{
			output.write(delimiter + SUBLABEL_COLUMN_HEADER);
		}
		if (descriptions != null)
		{
			output.write(delimiter + DESCRIPTION_COLUMN_HEADER);
		}
		if (URLs != null)
		{
			output.write(delimiter + URL_COLUMN_HEADER);
		}
		if (layout != null)
		{
			output.write(delimiter + X_COLUMN_HEADER + delimiter + Y_COLUMN_HEADER);
		}
		if (clustering != null)
		{
			output.write(delimiter + CLUSTER_COLUMN_HEADER);
		}
		if (normalizedWeights != null)
		{
			output.write(delimiter + NORMALIZED_WEIGHT_COLUMN_HEADER);
		}
		if (weightAttributes != null)
		{
			for (int i=0; i<weightAttributes.getNAttributes(); i++)
			{
				// Attribute headers come from FileDataValues and are formatted like other strings.
				output.write(delimiter + FileParser.formatString(weightAttributes.getAttributeHeader(i)));
			}
		}
		if (scoreAttributes != null)
		{
			for (int i=0; i<scoreAttributes.getNAttributes(); i++)
			{
				output.write(delimiter + FileParser.formatString(scoreAttributes.getAttributeHeader(i)));
			}
		}
		if (colors != null)
		{
			output.write(delimiter + RED_COLUMN_HEADER + delimiter + GREEN_COLUMN_HEADER + delimiter + BLUE_COLUMN_HEADER);
		}
		output.newLine();
		
		for (int i=0; i<getNItems(); i++)
		{
			if (ids != null)
			{
				if (labels != null)
				{
					output.write(FileParser.formatString(ids.get(i)) + delimiter + FileParser.formatString(labels.get(i)));
				}
				else
				{
					output.write(FileParser.formatString(ids.get(i)));
				}
			}
			else
			{
				output.write(FileParser.formatString(labels.get(i)));
			}
			if (sublabels != null)
			{
				output.write(delimiter + FileParser.formatString(sublabels.get(i)));
			}
			if (descriptions != null)
			{
				output.write(delimiter + FileParser.formatString(descriptions.get(i)));
			}
			if (URLs != null)
			{
				URL URL = URLs.get(i);
				if (URL != null)
				{
					output.write(delimiter + FileParser.formatString(URL.toString()));
				}
				else
				{
					output.write(delimiter + "".toString());
				}
			}
			if (layout != null)
			{
				double[] coordinates = layout.getCoordinates(i);
				output.write(delimiter + FileParser.formatDouble(coordinates[0]) + delimiter + FileParser.formatDouble(coordinates[1]));
			}
			if (clustering != null)
			{
				// Clusters are written 1 higher than stored, and a null cluster leaves an empty
				// cell.
				output.write(delimiter + (clustering.get(i) != null ? FileParser.formatInt(clustering.get(i)+1) : ""));
			}
			if (normalizedWeights != null)
			{
				output.write(delimiter + FileParser.formatDouble(normalizedWeights.get(i)));
			}
			if (weightAttributes != null)
			{
				for (int j=0; j<weightAttributes.getNAttributes(); j++)
				{
					output.write(delimiter + FileParser.formatDouble(weightAttributes.getAttributeValue(j, i)));
				}
			}
			if (scoreAttributes != null)
			{
				for (int j=0; j<scoreAttributes.getNAttributes(); j++)
				{
					output.write(delimiter + FileParser.formatDouble(scoreAttributes.getAttributeValue(j, i)));
				}
			}
			if (colors != null)
			{
				Color color = colors.get(i);
				if (color != null)
				{
					output.write(delimiter + FileParser.formatInt(color.getRed()) + delimiter + FileParser.formatInt(color.getGreen()) + delimiter + FileParser.formatInt(color.getBlue()));
				}
				else
				{
					// The leading "" makes this string concatenation; delimiter + delimiter on its
					// own would add the two char codes as an int.
					output.write("" + delimiter + delimiter + delimiter);
				}
			}
			output.newLine();
		}
		output.close();
	}
	
	/**
	 * Writes the chosen network with item ids. The sparse form lists each pair once with the lower
	 * index first and adds a weight column only for weighted or normalized output; the matrix form
	 * writes a row per item, its id first, then one value per item.
	 */
	private void writeNetworkFile(OutputStream outputStream, boolean weightedUnnormalizedValues, boolean normalizedValues, boolean sparseFormat, char delimiter) throws IOException 
	{
		Network network = normalizedValues ? normalizedNetwork : unnormalizedNetwork;
		BufferedWriter output = new BufferedWriter(new OutputStreamWriter(outputStream, fileSettings.getCharset()));
		
		if (sparseFormat)
		{
			// Requires ids, since every endpoint is written by id.
			int[][] networkEdgeIndices = network.getEdges();
			double[] networkEdgeValues = network.getEdgeWeights();
			for (int i=0; i<networkEdgeValues.length; i++)
			{
				if (networkEdgeIndices[0][i] < networkEdgeIndices[1][i])
				{
					output.write(FileParser.formatString(ids.get(networkEdgeIndices[0][i])) + delimiter + FileParser.formatString(ids.get(networkEdgeIndices[1][i])));
					if (weightedUnnormalizedValues || normalizedValues)
					{
						output.write(delimiter + FileParser.formatDouble(networkEdgeValues[i]));
					}
					output.newLine();
				}
			}
		}
		else
		{
			int nItems = network.getNNodes();
			for (int i=0; i<nItems; i++)
			{
				output.write(FileParser.formatString(ids.get(i)) + delimiter);
				
				int[] nodeEdgeIndices = network.getEdges(i);
				double[] nodeEdgeValues = network.getEdgeWeights(i);
				// Values are half the stored edge weight, e.g. a stored 4 is written as 2; pairs
				// without an edge stay 0.
				double[] nodeWeights = new double[nItems];
				for (int j=0; j<nodeEdgeIndices.length; j++)
				{
					nodeWeights[nodeEdgeIndices[j]] = nodeEdgeValues[j] / 2;
				}
				for (int j=0; j<nItems; j++)
				{
					output.write(FileParser.formatDouble(nodeWeights[j]) + "");
					if (j < nItems-1)
					{
						output.write(delimiter);
					}
				}
				output.newLine();
			}
		}
		output.close();
	}
	
	/**
	 * Writes *Vertices with 1-based positional numbers and quoted labels, or the number itself
	 * when there are no labels, plus coordinates unless networkOnly. Then comes the network as
	 * *Edges or *Matrix, or no section when the chosen network is null. Ids are not written, so
	 * readVerticesFromPajekFile later sees positions as ids.
	 */
	private void writePajekNetworkFile(OutputStream outputStream, boolean networkOnly, boolean weightedUnnormalizedValues, boolean normalizedValues, boolean sparseFormat) throws IOException
	{
		char delimiter = ' ';
		BufferedWriter output = new BufferedWriter(new OutputStreamWriter(outputStream, fileSettings.getCharset()));
		
		output.write("*Vertices " + getNItems());
		output.newLine();
		for (int i=0; i<getNItems(); i++)
		{
			output.write(FileParser.formatInt(i+1));
			if (labels != null)
			{
				output.write(delimiter + FileParser.formatString(labels.get(i), true));
			}
			else
			{
				output.write(delimiter + FileParser.formatString(FileParser.formatInt(i+1), true));
			}
			if (!networkOnly && layout != null)
			{
				double[] coordinates = layout.getCoordinates(i);
				output.write(delimiter + FileParser.formatDouble(coordinates[0]) + delimiter + FileParser.formatDouble(coordinates[1]));
			}
			output.newLine();
		}
		
		Network network = normalizedValues ? normalizedNetwork : unnormalizedNetwork;
		if (network != null)
		{
			if (sparseFormat)
			{
				output.write("*Edges");
				output.newLine();
				int[][] networkEdgeIndices = network.getEdges();
				double[] networkEdgeValues = network.getEdgeWeights();
				for (int i=0; i<networkEdgeValues.length; i++)
				{
					// The same filtering as the LanvoNix writer: each pair once, no self-loops,
					// 1-based vertex numbers.
					if (networkEdgeIndices[0][i] < networkEdgeIndices[1][i])
					{
						output.write(FileParser.formatInt(networkEdgeIndices[0][i]+1) + delimiter + FileParser.formatInt(networkEdgeIndices[1][i]+1));
						if (weightedUnnormalizedValues || normalizedValues)
						{
							output.write(delimiter + FileParser.formatDouble(networkEdgeValues[i]));
						}
						output.newLine();
					}
				}
			}
			else
			{
				output.write("*Matrix");
				output.newLine();
				int nItems = network.getNNodes();
				for (int i=0; i<nItems; i++)
				{
					int[] nodeEdgeIndices = network.getEdges(i);
					double[] nodeEdgeValues = network.getEdgeWeights(i);
					double[] nodeWeights = new double[nItems];
					for (int j=0; j<nodeEdgeIndices.length; j++)
					{
						nodeWeights[nodeEdgeIndices[j]] = nodeEdgeValues[j];
					}
					for (int j=0; j<nItems; j++)
					{
						// Matrix cells are halved as in writeNetworkFile.
						output.write(FileParser.formatDouble(nodeWeights[j]/2.0) + "");
						if (j < nItems-1)
						{
							output.write(delimiter);
						}
					}
					output.newLine();
				}
			}
		}
		output.close();
	}
	
	/**
	 * One cluster per line in item order, 0 for an item without cluster, e.g. a stored 2 is
	 * written as 3.
	 */
	private void writePajekPartitionFile(OutputStream outputStream) throws IOException
	{
		BufferedWriter output = new BufferedWriter(new OutputStreamWriter(outputStream, fileSettings.getCharset()));
		
		output.write("*Vertices " + getNItems());
		output.newLine();
		for (int i=0; i<getNItems(); i++)
		{
			output.write(clustering.get(i) != null ? FileParser.formatInt(clustering.get(i)+1) : "0");
			output.newLine();
		}
		output.close();
	}
	
	/**
	 * Writes the selected weight attribute, one value per line; weightAttributes must be present.
	 */
	private void writePajekVectorFile(OutputStream outputStream, int weightAttributeIndex) throws IOException
	{
		BufferedWriter output = new BufferedWriter(new OutputStreamWriter(outputStream, fileSettings.getCharset()));
		
		output.write("*Vertices " + getNItems());
		output.newLine();
		for (int i=0; i<getNItems(); i++)
		{
			output.write(FileParser.formatDouble(weightAttributes.getAttributeValue(weightAttributeIndex, i)));
			output.newLine();
		}
		output.close();
	}
	
	/**
	 * Writes a GML graph whose node keys mirror readNodeFromGMLFile. Ids are reused when every id
	 * parses as an integer; otherwise nodes are numbered 1..n by position, e.g. ids "a", "b"
	 * become 1 and 2. Edges use the same mapping, so source and target match the node ids. With
	 * networkOnly each node gets only its id and label.
	 */
	private void writeGMLFile(OutputStream outputStream, boolean networkOnly, boolean weightedUnnormalizedValues, boolean normalizedValues) throws IOException
	{
		String delimiter = " ";
		String indentation1 = "  ";
		String indentation2 = "    ";
		int nItems = getNItems();
		// Without ids, positional numbers are used.
		boolean allIDsAreIntegers = false;
		if (ids != null)
		{
			allIDsAreIntegers = true;
			for (int i=0; allIDsAreIntegers && i<nItems; i++)
			{
				allIDsAreIntegers &= FileParser.isInt(ids.get(i));
			}
		}
		BufferedWriter output = new BufferedWriter(new OutputStreamWriter(outputStream, fileSettings.getCharset()));
		
		output.write("graph");
		output.newLine();
		output.write("[");
		output.newLine();
		
		for (int i=0; i<nItems; i++)
		{
			output.write(indentation1 + "node");
			output.newLine();
			output.write(indentation1 + "[");
			output.newLine();
			int id = allIDsAreIntegers ? Integer.parseInt(ids.get(i)) : (i+1);
			output.write(indentation2 + ID_COLUMN_HEADER + delimiter + FileParser.formatInt(id));
			output.newLine();
			// Empty labels, sublabels and descriptions are left out; readGraphFromGMLFile gives
			// missing ones an empty string again.
			if (labels != null && !labels.get(i).isEmpty())
			{
				output.write(indentation2 + LABEL_COLUMN_HEADER + delimiter + FileParser.formatString(labels.get(i), true));
				output.newLine();
			}
			if (!networkOnly && sublabels != null && !sublabels.get(i).isEmpty())
			{
				output.write(indentation2 + SUBLABEL_COLUMN_HEADER + delimiter + FileParser.formatString(sublabels.get(i), true));
				output.newLine();
			}
			if (!networkOnly && descriptions != null && !descriptions.get(i).isEmpty())
			{
				output.write(indentation2 + DESCRIPTION_COLUMN_HEADER + delimiter + FileParser.formatString(descriptions.get(i), true));
				output.newLine();
			}
			if (!networkOnly && URLs != null && URLs.get(i) != null)
			{
				output.write(indentation2 + URL_COLUMN_HEADER + delimiter + FileParser.formatString(URLs.get(i).toString(), true));
				output.newLine();
			}
			if (!networkOnly && layout != null)
			{
				double[] coordinates = layout.getCoordinates(i);
				output.write(indentation2 + X_COLUMN_HEADER + delimiter + FileParser.formatDouble(coordinates[0]));
				output.newLine();
				output.write(indentation2 + Y_COLUMN_HEADER + delimiter + FileParser.formatDouble(coordinates[1]));
				output.newLine();
			}
			if (!networkOnly && clustering != null && clustering.get(i) != null)
			{
				output.write(indentation2 + CLUSTER_COLUMN_HEADER + delimiter + FileParser.formatInt(clustering.get(i)+1));
				output.newLine();
			}
			if (!networkOnly && weightAttributes != null)
			{
				// Labelled weights use their GML header in lower case; an unlabelled set writes
				// attribute 0 under the plain weight key.
				if (weightAttributes.hasAttributesWithLabels())
				{
					for (int j=0; j<weightAttributes.getNAttributes(); j++)
					{
						output.write(indentation2 + weightAttributes.getAttributeHeaderGML(j).toLowerCase() + delimiter + FileParser.formatDouble(weightAttributes.getAttributeValue(j, i)));
						output.newLine();
					}
				}
				else
				{
					output.write(indentation2 + WEIGHT_COLUMN_HEADER + delimiter + FileParser.formatDouble(weightAttributes.getAttributeValue(0, i)));
					output.newLine();
				}
			}
			if (!networkOnly && scoreAttributes != null)
			{
				if (scoreAttributes.hasAttributesWithLabels())
				{
					for (int j=0; j<scoreAttributes.getNAttributes(); j++)
					{
						// NaN scores are left out; readGraphFromGMLFile fills missing scores with
						// NaN again.
						if (!Double.isNaN(scoreAttributes.getAttributeValue(j, i)))
						{
							output.write(indentation2 + scoreAttributes.getAttributeHeaderGML(j).toLowerCase() + delimiter + FileParser.formatDouble(scoreAttributes.getAttributeValue(j, i)));
							output.newLine();
						}
					}
				}
				else if (!Double.isNaN(scoreAttributes.getAttributeValue(0, i)))
				{
					output.write(indentation2 + SCORE_COLUMN_HEADER + delimiter + FileParser.formatDouble(scoreAttributes.getAttributeValue(0, i)));
					output.newLine();
				}
			}
			if (!networkOnly && colors != null && colors.get(i) != null)
			{
				output.write(indentation2 + RED_COLUMN_HEADER + delimiter + FileParser.formatInt(colors.get(i).getRed()));
				output.newLine();
				output.write(indentation2 + GREEN_COLUMN_HEADER + delimiter + FileParser.formatInt(colors.get(i).getGreen()));
				output.newLine();
				output.write(indentation2 + BLUE_COLUMN_HEADER + delimiter + FileParser.formatInt(colors.get(i).getBlue()));
				output.newLine();
			}
			output.write(indentation1 + "]");
			output.newLine();
		}
		
		Network network = normalizedValues ? normalizedNetwork : unnormalizedNetwork;
		if (network != null)
		{
			int[][] networkEdgeIndices = network.getEdges();
			double[] networkEdgeValues = network.getEdgeWeights();
			for (int i=0; i<networkEdgeValues.length; i++)
			{
				// Each pair is written once, lower index first, so self-loops are not written.
				if (networkEdgeIndices[0][i] < networkEdgeIndices[1][i])
				{
					output.write(indentation1 + "edge");
					output.newLine();
					output.write(indentation1 + "[");
					output.newLine();
					int source = allIDsAreIntegers ? Integer.parseInt(ids.get(networkEdgeIndices[0][i])) : (networkEdgeIndices[0][i]+1);
					output.write(indentation2 + "source " + FileParser.formatInt(source));
					output.newLine();
					int target = allIDsAreIntegers ? Integer.parseInt(ids.get(networkEdgeIndices[1][i])) : (networkEdgeIndices[1][i]+1);
					output.write(indentation2 + "target " + FileParser.formatInt(target));
					output.newLine();
					if (weightedUnnormalizedValues || normalizedValues)
					{
						output.write(indentation2 + "value " + FileParser.formatDouble(networkEdgeValues[i]));
						output.newLine();
					}
					output.write(indentation1 + "]");
					output.newLine();
				}
			}
		}
		
		output.write("]");
		output.newLine();
		
		output.close();
	}

	/**
	 * Returns the text after the last / of the URI, with %20 turned into spaces and then formatted
	 * for messages, e.g. file:/data/my%20map.txt gives my map.txt; other escapes stay as they are.
	 * A null URI gives null.
	 */
	private String getFileName(URI fileName)
	{
		if (fileName != null)
		{
			String[] string = fileName.toString().split("/");
			if (string.length > 0)
			{
				return FileParser.formatFileNameForErrorMessage(string[string.length-1].replaceAll("%20", " "));
			}
		}
		return null;
	}
}
