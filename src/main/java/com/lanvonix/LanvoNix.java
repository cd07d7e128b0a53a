/*
 * The main window of the map program: its menus create, open, save, re-lay-out, re-cluster, view
 * and share maps, and it also carries out the command-line options at start-up. Every map passes
 * through takeMap, whether it comes from files, from the Create Map wizard or from the command
 * line. takeMap normalizes the network, runs the layout and clustering in progress dialogs, and
 * only then stores the map in fileData and hands it to mapPanel. The settings and parameter
 * objects are held here and shared with mapPanel, each FileData and the wizard panels. Menu items
 * are enabled when their menu opens, from the map held at that moment.
 */
package com.lanvonix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import com.lanvonix.cloud.CloudFileUploader;
import com.lanvonix.cloud.DropboxFileUploader;
import com.lanvonix.cloud.GoogleDriveFileUploader;
import com.lanvonix.cloud.MicrosoftGraphFileUploader;
import com.lanvonix.mappreprocessor.Thesaurus;
import com.lanvonix.mappreprocessor.termmap.TermMapFileReader;
import com.lanvonix.mappreprocessor.termmap.TermMapPreprocessor;
import com.lanvonix.networkhelper.NetworkHelper;
import com.lanvonix.wizard.Wizard;

import nl.cwts.networkanalysis.Clustering;
import nl.cwts.networkanalysis.Layout;
import nl.cwts.networkanalysis.Network;

/**
 * The main window of LanvoNix.
 */
public class LanvoNix extends JFrame
{
	private static final long serialVersionUID = 1L;

	public static final String TITLE = "LanvoNix";

	/**
	 * One cap on the number of clusters, passed alike to mapPanel, to each FileData made here and
	 * to the wizard's network panel, so they all work within the same limit.
	 */
	public static final int MAX_N_CLUSTERS = 1000;

	// Ranges of the command-line values, checked by Arguments.
	public static final int MIN_ATTRACTION = -9;
	/**
	 * These attraction and repulsion bounds also bound the spinners of updateMap.
	 * SpinnerNumberModel throws IllegalArgumentException when its current value lies outside its
	 * bounds, so the layout parameters must stay within these ranges.
	 */
	public static final int MAX_ATTRACTION = 10;
	public static final int MIN_REPULSION = -10;
	public static final int MAX_REPULSION = 9;
	public static final int MIN_CIRCLES_FRAMES = 0;
	public static final int MAX_CIRCLES_FRAMES = 1;
	public static final int MIN_COLORS = 0;
	public static final int MAX_COLORS = 3;
	public static final int MIN_DENSITY = 0;
	public static final int MAX_DENSITY = 1;
	public static final double MIN_KERNEL_WIDTH = 0.01;
	public static final double MAX_KERNEL_WIDTH = 10;
	public static final double MIN_LABEL_SIZE_VARIATION = 0;
	public static final double MAX_LABEL_SIZE_VARIATION = 1;
	public static final double MIN_LINE_SIZE_VARIATION = 0;
	public static final double MAX_LINE_SIZE_VARIATION = 1;
	public static final int MIN_MAX_LABEL_LENGTH = 1;
	public static final int MAX_MAX_LABEL_LENGTH = 100;
	public static final int MIN_MAX_N_LINES = 0;
	/**
	 * The number of lines drawn can be set up to the cap that the link visualization itself keeps.
	 */
	public static final int MAX_MAX_N_LINES = ItemLinkVisualization.MAX_N_ITEM_LINKS;
	public static final int MIN_MIN_CLUSTER_SIZE = 1;
	public static final int MAX_MIN_CLUSTER_SIZE = 1000;
	public static final double MIN_MIN_LINE_STRENGTH = 0;
	/**
	 * Double.MAX_VALUE leaves the minimum line strength without a practical upper bound.
	 */
	public static final double MAX_MIN_LINE_STRENGTH = Double.MAX_VALUE;
	/**
	 * Double.MIN_VALUE is the smallest positive double, so the most negative finite value is
	 * written as -Double.MAX_VALUE.
	 */
	public static final double MIN_SCORE = -Double.MAX_VALUE;
	public static final double MAX_SCORE = Double.MAX_VALUE;
	public static final double MIN_RESOLUTION = 0;
	public static final double MAX_RESOLUTION = 1000;
	public static final double MIN_SCALE = 0.1;
	public static final double MAX_SCALE = 10;
	public static final int MIN_SCORES_NORMALIZATION = 0;
	public static final int MAX_SCORES_NORMALIZATION = 3;
	public static final int MIN_VIEW = 0;
	public static final int MAX_VIEW = 2;
	public static final int MIN_VISUALIZATION = 0;
	public static final int MAX_VISUALIZATION = 2;
	/**
	 * Only a lower bound is passed to Arguments for the zoom level.
	 */
	public static final double MIN_ZOOM_LEVEL = 1;

	/**
	 * One instance is shared by reference with mapPanel, every FileData, the thesaurus and the
	 * wizard panels, so a charset set by -encoding applies to every file that any of them reads.
	 */
	private FileSettings fileSettings = new FileSettings();
	/**
	 * Every file chooser of the window starts in this directory and stores back the directory it
	 * was left in; the wizard panels share the same object, so a directory picked in either place
	 * is remembered in both.
	 */
	private DirectorySettings directorySettings = new DirectorySettings();
	/**
	 * Kept across runs: the command line and the Update Layout dialog write these values, and
	 * runLayout reads them for every layout run.
	 */
	private LayoutParameters layoutParameters = new LayoutParameters();
	private ClusteringParameters clusteringParameters = new ClusteringParameters();
	/**
	 * Field initializers run in textual order, so fileSettings is already set when it is passed
	 * here; declaring mapPanel above it would pass null.
	 */
	private MapPanel mapPanel = new MapPanel(fileSettings, MAX_N_CLUSTERS);

	/**
	 * The map shown, or null.
	 */
	private FileData fileData;

	/**
	 * The Create Map wizard, made when first opened and kept, with its panels' file histories.
	 */
	private Wizard wizard;

	/**
	 * Start-up is queued on the event dispatch thread, where Swing components are to be created
	 * and used.
	 */
	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(new LanvoNixStartup(args));
	}

	public LanvoNix()
	{
		super(TITLE);
		// The start-up's timer thread would keep the JVM running after the window closes.
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		// pack below sizes the frame to this preferred size of 1000 by 700 pixels.
		setPreferredSize(new Dimension(1000, 700));

		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		fileMenu.add(action("Create Map...", this::createMap));
		fileMenu.addSeparator();
		// The numbers passed to openMap are the format codes it tests, and they also index its
		// rows of file labels.
		fileMenu.add(action("Open LanvoNix Map and Network Files...", () -> openMap(0)));
		fileMenu.add(action("Open JSON File...", () -> openMap(1)));
		fileMenu.add(action("Open GML File...", () -> openMap(2)));
		fileMenu.add(action("Open Pajek Files...", () -> openMap(3)));
		fileMenu.addSeparator();
		// The order of this array must match the format codes of saveMap and the enabled flags
		// computed below, which are index-aligned with it.
		Action[] saveActions = {
				action("Save Map File...", () -> saveMap(0)),
				action("Save Network File...", () -> saveMap(1)),
				action("Save JSON File...", () -> saveMap(2)),
				action("Save GML File...", () -> saveMap(3)),
				action("Save Pajek Network File...", () -> saveMap(4)),
				action("Save Pajek Partition File...", () -> saveMap(5)),
				action("Save Pajek Vector File...", () -> saveMap(6)) };
		for (Action saveAction : saveActions)
			fileMenu.add(saveAction);
		fileMenu.addSeparator();
		// dispose releases the window before System.exit ends the JVM.
		fileMenu.add(action("Exit", () -> {
			dispose();
			System.exit(0);
		}));
		menuBar.add(fileMenu);

		JMenu mapMenu = new JMenu("Map");
		Action[] mapActions = {
				action("Update Layout...", () -> updateMap(true)),
				action("Update Clustering...", () -> updateMap(false)) };
		for (Action mapAction : mapActions)
			mapMenu.add(mapAction);
		menuBar.add(mapMenu);
		menuBar.add(createViewMenu());
		menuBar.add(createShareMenu());
		setJMenuBar(menuBar);

		// What can be saved or updated depends on the data of the map shown.
		Runnable enableActions = () -> {
			// Network formats, and both map updates, need the unnormalized network of the map
			// shown.
			boolean network = fileData != null && fileData.unnormalizedNetworkIsAvailable();
			// Index-aligned with saveActions: the map, JSON and GML files need only a map; the
			// network and Pajek network files need its network; the partition file needs clusters;
			// and the vector file needs weights.
			boolean[] enabled = { fileData != null, network, fileData != null, fileData != null, network,
					fileData != null && fileData.clustersAreAvailable(), fileData != null && fileData.weightsAreAvailable() };
			for (int i = 0; i < saveActions.length; i++)
				saveActions[i].setEnabled(enabled[i]);
			for (Action mapAction : mapActions)
				mapAction.setEnabled(network);
		};
		// The flags are computed again each time the menu opens, so no listener on fileData is
		// needed to keep them current.
		whenSelected(fileMenu, enableActions);
		whenSelected(mapMenu, enableActions);

		getContentPane().add(mapPanel, BorderLayout.CENTER);
		pack();
		// A null component centers the window on the screen.
		setLocationRelativeTo(null);
	}

	public FileData getFileData()
	{
		// Null until a map has been taken.
		return fileData;
	}

	/**
	 * Parses the command-line arguments, reports those that are invalid and carries out the
	 * others: settings first, then the map to open or create, its layout and clustering, and the
	 * files to save.
	 */
	public void processArguments(String[] args)
	{
		// The ranges go in as pairs in Arguments' own order; each value found outside its range is
		// marked invalid rather than clamped.
		Arguments arguments = new Arguments(args, MIN_ATTRACTION, MAX_ATTRACTION, MIN_CIRCLES_FRAMES, MAX_CIRCLES_FRAMES,
				MIN_COLORS, MAX_COLORS, MIN_DENSITY, MAX_DENSITY, MIN_KERNEL_WIDTH, MAX_KERNEL_WIDTH,
				MIN_LABEL_SIZE_VARIATION, MAX_LABEL_SIZE_VARIATION, MIN_LINE_SIZE_VARIATION, MAX_LINE_SIZE_VARIATION,
				MIN_MAX_LABEL_LENGTH, MAX_MAX_LABEL_LENGTH, MIN_MAX_N_LINES, MAX_MAX_N_LINES,
				MIN_MIN_CLUSTER_SIZE, MAX_MIN_CLUSTER_SIZE, MIN_MIN_LINE_STRENGTH, MAX_MIN_LINE_STRENGTH,
				MIN_SCORE, MAX_SCORE, MIN_SCORE, MAX_SCORE, MIN_REPULSION, MAX_REPULSION,
				MIN_RESOLUTION, MAX_RESOLUTION, MIN_SCALE, MAX_SCALE, MIN_SCORES_NORMALIZATION, MAX_SCORES_NORMALIZATION,
				MIN_VIEW, MAX_VIEW, MIN_VISUALIZATION, MAX_VISUALIZATION, MIN_ZOOM_LEVEL);

		// Starts from the arguments that could not be parsed, then adds the label of each argument
		// that was given but whose value is out of range or malformed.
		Vector<String> invalid = new Vector<String>(arguments.getInvalidArguments());
		for (int i = 0; i < Arguments.ARGUMENT.length; i++)
			if (arguments.argumentExists(i) && !arguments.argumentValueIsValid(i))
				invalid.add(Arguments.getArgumentLabel(i));
		// Invalid arguments are reported, but processing goes on; each later step only uses values
		// that exist and are valid.
		if (!invalid.isEmpty())
			JOptionPane.showMessageDialog(this, "Invalid arguments: " + String.join(" ", invalid), "Error", JOptionPane.ERROR_MESSAGE);

		// A failure at any step ends the remaining steps and shows one error message; settings
		// applied before it stay in force.
		try
		{
			set(arguments, Arguments.ENCODING, (Charset v) -> fileSettings.setUserDefinedCharset(v));
			set(arguments, Arguments.FILE_LOCATION, (File v) -> directorySettings.setCurrentDirectory(v));
			set(arguments, Arguments.ATTRACTION, (Integer v) -> layoutParameters.setAttraction(v));
			set(arguments, Arguments.REPULSION, (Integer v) -> layoutParameters.setRepulsion(v));
			set(arguments, Arguments.RESOLUTION, (Double v) -> clusteringParameters.setResolution(v));
			set(arguments, Arguments.MIN_CLUSTER_SIZE, (Integer v) -> clusteringParameters.setMinClusterSize(v));
			set(arguments, Arguments.MERGE_SMALL_CLUSTERS, (Boolean v) -> clusteringParameters.setMergeSmallClusters(v));

			// The visualization settings are applied before any map is taken, so the map opened
			// below is shown with them.
			processVisualizationArguments(arguments);

			// Only the first source found in this order is used: LanVoNix map or network files,
			// then JSON, GML, Pajek and last a corpus. For example, with both -json and -gml
			// given, only the JSON file is opened.
			FileData newFileData = new FileData(fileSettings, MAX_N_CLUSTERS);
			if (value(arguments, Arguments.MAP) != null || value(arguments, Arguments.NETWORK) != null)
				newFileData.openLanvoNixFilesAtStartup(value(arguments, Arguments.MAP), value(arguments, Arguments.NETWORK));
			else if (value(arguments, Arguments.JSON) != null)
				newFileData.openJSONFileAtStartup(value(arguments, Arguments.JSON));
			else if (value(arguments, Arguments.GML) != null)
				newFileData.openGMLFileAtStartup(value(arguments, Arguments.GML));
			else if (value(arguments, Arguments.PAJEK_NETWORK) != null)
				newFileData.openPajekFilesAtStartup(value(arguments, Arguments.PAJEK_NETWORK), value(arguments, Arguments.PAJEK_PARTITION),
						value(arguments, Arguments.PAJEK_VECTOR));
			else if (value(arguments, Arguments.CORPUS) != null)
				newFileData.loadTermMapData(createTermMapData(arguments));
			else
				newFileData = null;

			// Stays null when no source was given; the saves and view options below then work on
			// the map already held, which at start-up is none.
			if (newFileData != null)
			{
				// This step is only taken for a map that has a network.
				if (arguments.argumentExistsAndValueIsValid(Arguments.LARGEST_COMPONENT) && newFileData.unnormalizedNetworkIsAvailable())
					newFileData.checkItemConnections(false);
				if (arguments.argumentExistsAndValueIsValid(Arguments.NO_CLUSTERING))
					newFileData.setClustering(null);
				// Clustering runs when -run_clustering asks for it, or when the map brings no
				// clusters, unless -no_clustering or -skip_clustering is given. A GML file without
				// clusters is clustered; a JSON file with clusters and no flags keeps them.
				boolean noClustering = arguments.argumentExistsAndValueIsValid(Arguments.NO_CLUSTERING)
						|| arguments.argumentExistsAndValueIsValid(Arguments.SKIP_CLUSTERING);
				// No dialogs are shown here. If the user cancels a progress dialog, takeMap
				// returns false and fileData stays as it was.
				takeMap(newFileData, arguments.argumentExistsAndValueIsValid(Arguments.RUN_LAYOUT),
						!noClustering && (arguments.argumentExistsAndValueIsValid(Arguments.RUN_CLUSTERING) || !newFileData.clustersAreAvailable()),
						false);
			}

			// The saves use fileData, the map actually taken, so nothing is saved after a
			// cancelled start-up map.
			if (fileData != null)
			{
				// Worked out once for all the saves. The booleans passed below are the same
				// defaults that the Save dialog's check boxes start with.
				boolean weighted = networkIsWeighted();
				if (value(arguments, Arguments.SAVE_MAP) != null)
					fileData.saveMapFile(file(arguments, Arguments.SAVE_MAP), delimiter(file(arguments, Arguments.SAVE_MAP)));
				if (value(arguments, Arguments.SAVE_NETWORK) != null)
					fileData.saveNetworkFile(file(arguments, Arguments.SAVE_NETWORK), weighted, false, true, delimiter(file(arguments, Arguments.SAVE_NETWORK)));
				if (value(arguments, Arguments.SAVE_JSON) != null)
					fileData.saveJSONFile(file(arguments, Arguments.SAVE_JSON), false, weighted, false);
				if (value(arguments, Arguments.SAVE_GML) != null)
					fileData.saveGMLFile(file(arguments, Arguments.SAVE_GML), false, weighted, false);
				if (value(arguments, Arguments.SAVE_PAJEK_NETWORK) != null)
					fileData.savePajekNetworkFile(file(arguments, Arguments.SAVE_PAJEK_NETWORK), false, weighted, false, true);
				if (value(arguments, Arguments.SAVE_PAJEK_PARTITION) != null)
					fileData.savePajekPartitionFile(file(arguments, Arguments.SAVE_PAJEK_PARTITION));
				if (value(arguments, Arguments.SAVE_PAJEK_VECTOR) != null)
					fileData.savePajekVectorFile(file(arguments, Arguments.SAVE_PAJEK_VECTOR), 0);
			}

			// Runs last because zooming, showing an item and screenshots need the map that was
			// just taken.
			processViewArguments(arguments);
		}
		catch (Throwable e)
		{
			showError(e);
		}
	}

	/**
	 * Applies the visualization settings of the command line; they hold for the map taken in next.
	 * Values given from 1 on are stored from 0 on. -view 1 is the label view, 2 the density view
	 * (the density visualization) and 3 the scatter view; -score_colors is the older name of
	 * -overlay_colors.
	 */
	private void processVisualizationArguments(Arguments arguments) throws Exception
	{
		// Taken once so that the setters below change the panel's own visualization objects.
		ItemVisualization itemVisualization = mapPanel.getItemVisualization();
		ItemLinkVisualization itemLinkVisualization = mapPanel.getItemLinkVisualization();
		OverlayColors overlayColors = mapPanel.getOverlayColors();
		set(arguments, Arguments.VISUALIZATION, (Integer v) -> mapPanel.setVisualization(v - 1));
		set(arguments, Arguments.NETWORK_VISUALIZATION, (Boolean v) -> mapPanel.setVisualization(MapPanel.NETWORK_VISUALIZATION));
		set(arguments, Arguments.OVERLAY_VISUALIZATION, (Boolean v) -> mapPanel.setVisualization(MapPanel.OVERLAY_VISUALIZATION));
		set(arguments, Arguments.DENSITY_VISUALIZATION, (Boolean v) -> mapPanel.setVisualization(MapPanel.DENSITY_VISUALIZATION));
		set(arguments, Arguments.VIEW, (Integer v) -> {
			if (v == 2)
				mapPanel.setVisualization(MapPanel.DENSITY_VISUALIZATION);
			mapPanel.setScatterView(v == 3);
		});
		// The viewer has no map menu: its layout and clustering are kept.
		set(arguments, Arguments.VIEW_ONLY, (Boolean v) -> {
			// The Map menu is found by its text, which must stay equal to the title given in the
			// constructor.
			for (java.awt.Component menu : getJMenuBar().getComponents())
				if (menu instanceof JMenu && ((JMenu)menu).getText().equals("Map"))
					menu.setVisible(false);
		});
		set(arguments, Arguments.DENSITY, (Integer v) -> mapPanel.setDensity(v - 1));
		set(arguments, Arguments.KERNEL_WIDTH, (Double v) -> mapPanel.setKernelWidth(v));
		set(arguments, Arguments.COLORS, (Integer v) -> itemVisualization.setItemColors(v - 1));
		// Color files are read from the URI strings given on the command line, as value returns
		// them.
		if (value(arguments, Arguments.CLUSTER_COLORS) != null)
			mapPanel.getClusterColors().importColorsFile(value(arguments, Arguments.CLUSTER_COLORS));
		// Both options import into the same overlay colors; when both are given, the overlay file
		// is imported last and wins.
		if (value(arguments, Arguments.SCORE_COLORS) != null)
			overlayColors.importColorsFile(value(arguments, Arguments.SCORE_COLORS));
		if (value(arguments, Arguments.OVERLAY_COLORS) != null)
			overlayColors.importColorsFile(value(arguments, Arguments.OVERLAY_COLORS));
		if (value(arguments, Arguments.DENSITY_COLORS) != null)
			mapPanel.getDensityColors().importColorsFile(value(arguments, Arguments.DENSITY_COLORS));
		set(arguments, Arguments.MIN_SCORE, (Double v) -> {
			// An explicit minimum turns off the automatic minimum; otherwise the given value could
			// be replaced by one taken from the scores.
			overlayColors.setMinScore(v);
			overlayColors.setMinScoreAuto(false);
		});
		set(arguments, Arguments.MAX_SCORE, (Double v) -> {
			// The maximum follows the same rule as the minimum above.
			overlayColors.setMaxScore(v);
			overlayColors.setMaxScoreAuto(false);
		});
		set(arguments, Arguments.SCORES_NORMALIZATION, (Integer v) -> overlayColors.setScoresNormalization(v - 1));
		set(arguments, Arguments.CIRCLES_FRAMES, (Integer v) -> itemVisualization.setLabelViewVisualization(v - 1));
		set(arguments, Arguments.SCALE, (Double v) -> itemVisualization.setScale(v));
		set(arguments, Arguments.LABEL_SIZE_VARIATION, (Double v) -> itemVisualization.setLabelSizeVariation(v));
		set(arguments, Arguments.MAX_LABEL_LENGTH, (Integer v) -> itemVisualization.setLabelMainTextMaxLength(v));
		set(arguments, Arguments.MAX_N_LINES, (Integer v) -> itemLinkVisualization.setNLines(v));
		set(arguments, Arguments.MIN_LINE_STRENGTH, (Double v) -> mapPanel.setMinLineStrength(v));
		set(arguments, Arguments.LINE_SIZE_VARIATION, (Double v) -> itemLinkVisualization.setLineSizeVariation(v));
		set(arguments, Arguments.COLORED_LINES, (Boolean v) -> itemLinkVisualization.setColoredLines(v));
		set(arguments, Arguments.CURVED_LINES, (Boolean v) -> itemLinkVisualization.setCurvedLines(v));
		set(arguments, Arguments.NORMALIZED_LINES, (Boolean v) -> itemLinkVisualization.setApplyNormalization(v));
		set(arguments, Arguments.BLACK_BACKGROUND, (Boolean v) -> mapPanel.setBlackBackground(v));
		set(arguments, Arguments.WHITE_BACKGROUND, (Boolean v) -> mapPanel.setBlackBackground(!v));
		set(arguments, Arguments.ZOOM_SPEED, (Double v) -> mapPanel.setZoomSpeed(v));
		set(arguments, Arguments.ZOOM_STEP_SIZE, (Double v) -> mapPanel.setZoomStepSize(v));
		set(arguments, Arguments.PAN_STEP_SIZE, (Double v) -> mapPanel.setPanStepSize(v));
		// The map is redrawn once, after every setting has been applied.
		mapPanel.updateMap();
	}

	/**
	 * Applies the command-line options that need the map shown: the zoom level, the item shown,
	 * and the screenshots to save.
	 */
	private void processViewArguments(Arguments arguments) throws Exception
	{
		set(arguments, Arguments.ZOOM_LEVEL, (Double v) -> mapPanel.setZoomLevel(v));
		set(arguments, Arguments.SHOW_ITEM, (String v) -> mapPanel.showItem(v));
		// The loop relies on the screenshot arguments having consecutive numbers from BMP to TIFF.
		// The format is the suffix of the label: "-save_screenshot_png" gives "png".
		for (int argument = Arguments.SAVE_SCREENSHOT_BMP; argument <= Arguments.SAVE_SCREENSHOT_TIFF; argument++)
			if (value(arguments, argument) != null)
				mapPanel.saveScreenshot(file(arguments, argument), Arguments.getArgumentLabel(argument).substring("-save_screenshot_".length()));
	}

	/**
	 * Makes the data of a term map from a corpus file given on the command line, in the steps the
	 * wizard takes for a corpus: terms are extracted, the thesaurus applied, the infrequent terms
	 * dropped and the most relevant terms kept.
	 */
	private CreateMapWizardDataTermMap createTermMapData(Arguments arguments) throws Exception
	{
		// Filled in step by step here, as the wizard's panels would fill it, then handed to
		// FileData.loadTermMapData.
		CreateMapWizardDataTermMap data = new CreateMapWizardDataTermMap();
		String corpusFile = value(arguments, Arguments.CORPUS);
		String scoresFile = value(arguments, Arguments.SCORES);
		// The corpus and scores values must be absolute file URIs; File(URI) throws
		// IllegalArgumentException for any other URI.
		data.setCorpusFile(new File(new URI(corpusFile)));
		if (scoresFile != null)
			data.setScoresFile(new File(new URI(scoresFile)));
		// The thesaurus stays empty unless a thesaurus file is given.
		Thesaurus thesaurus = new Thesaurus(fileSettings);
		if (value(arguments, Arguments.THESAURUS) != null)
			thesaurus.importThesaurusFile(value(arguments, Arguments.THESAURUS));
		data.setThesaurus(thesaurus);
		set(arguments, Arguments.COUNTING_METHOD, (Integer v) -> data.setBinaryCounting(v == 1));
		set(arguments, Arguments.MIN_N_OCCURRENCES, (Integer v) -> data.setMinTotalNOccurrences(v));
		set(arguments, Arguments.MIN_N_SCORE_OCCURRENCES, (Integer v) -> data.setMinNScoreOccurrences(v));

		// The reader is given the same charset settings as the rest of the window.
		TermMapFileReader termMapFileReader = new TermMapFileReader(fileSettings, data.getIgnoreCopyrightStatements());
		termMapFileReader.openFiles(corpusFile, scoresFile);
		data.setTermMapFileReader(termMapFileReader);
		TermMapPreprocessor termMapPreprocessor = new TermMapPreprocessor();
		// Document i is paired with the score values of index i, so the scores must be in the
		// corpus's document order.
		for (int i = 0; i < termMapFileReader.getNDocuments(); i++)
			termMapPreprocessor.extractNPsFromDocument(termMapFileReader.getDocuments().get(i), termMapFileReader.getScores().getValues(i));
		data.setTermMapPreprocessor(termMapPreprocessor);

		// The thesaurus is applied before terms are selected, so the selection works on the terms
		// the thesaurus leaves.
		termMapPreprocessor.applyThesaurus(data.getThesaurus());
		// As in the wizard, 60% of the terms are kept unless the number of terms is given.
		data.selectTerms(arguments.argumentExistsAndValueIsValid(Arguments.N_TERMS) ? (Integer)arguments.getArgumentValue(Arguments.N_TERMS) : 0);
		// The result carries the reader, the preprocessor and the selected terms.
		return data;
	}

	/**
	 * Takes a map into the window. A map with a network first has its unconnected items checked
	 * (asking the user when showDialogs is set), gets its normalized network and its network-based
	 * weights; then the layout runs when asked or when the map has none, and the clustering when
	 * asked. Returns false when the user cancelled.
	 */
	boolean takeMap(FileData newFileData, boolean runLayout, boolean runClustering, boolean showDialogs) throws Throwable
	{
		// Maps without a network, such as a map file opened alone, skip the network steps.
		if (newFileData.unnormalizedNetworkIsAvailable())
		{
			// The check is skipped for a map whose connections were already checked. A true result
			// from the check is taken as a cancel, and the map is then not taken.
			if (showDialogs && !newFileData.itemConnectionsChecked() && newFileData.checkItemConnections(true))
				return false;
			// The normalized network is computed again from the unnormalized one each time, so
			// every layout or clustering update starts from the original network.
			newFileData.setNormalizedNetwork(NetworkHelper.getNormalizedNetwork(newFileData.getUnnormalizedNetwork()));
			newFileData.updateWeightsBasedOnNetwork();
		}
		// Runs the layout when asked, or when the map has none; a cancelled layout dialog stops
		// the taking. When newFileData is the map already shown, as in updateMap, the steps done
		// before a cancel have already changed it.
		if ((runLayout || !newFileData.layoutIsAvailable()) && !runLayout(newFileData))
			return false;
		// Clustering needs the network; a map without one keeps whatever clusters it has.
		if (runClustering && newFileData.unnormalizedNetworkIsAvailable() && !runClustering(newFileData))
			return false;
		// fileData changes only after every step has succeeded. The title then shows the item
		// count, for example "LanvoNix - 250 items".
		fileData = newFileData;
		setTitle(TITLE + " - " + newFileData.getNItems() + " items");
		mapPanel.setMap(newFileData);
		return true;
	}

	/**
	 * Opens the Create Map wizard and takes the map it makes.
	 */
	private void createMap()
	{
		// The wizard is made once and kept, so it reopens with its earlier entries.
		if (wizard == null)
			wizard = createWizard();
		// Null means the user closed or cancelled the wizard.
		Object results = wizard.showWizard();
		if (results == null)
			return;
		try
		{
			takeWizardResult(results);
		}
		catch (Throwable e)
		{
			showError(e);
		}
	}

	/**
	 * Makes the Create Map wizard with every panel that its steps lead to.
	 */
	private Wizard createWizard()
	{
		// The wizard opens on the panel with this identifier.
		Wizard wizard = new Wizard(this, "Create Map", CreateMapWizardPanel1.IDENTIFIER);
		wizard.addPanel(new CreateMapWizardPanel1());
		// The panels get the same directory and file settings as the window, so a directory chosen
		// in a panel is also where the menus' file choosers start.
		wizard.addPanel(new CreateMapWizardPanel2a(directorySettings, fileSettings, MAX_N_CLUSTERS));
		wizard.addPanel(new CreateMapWizardPanel3a(NumberFormat.getInstance()));
		wizard.addPanel(new CreateMapWizardPanel2b());
		wizard.addPanel(new CreateMapWizardPanel3bc(directorySettings, fileSettings));
		wizard.addPanel(new CreateMapWizardPanel4b(fileSettings));
		wizard.addPanel(new CreateMapWizardPanel3ba(directorySettings, fileSettings));
		wizard.addPanel(new CreateMapWizardPanel3bb(directorySettings, fileSettings));
		wizard.addPanel(new CreateMapWizardPanel5b(directorySettings, fileSettings));
		wizard.addPanel(new CreateMapWizardPanel6b(NumberFormat.getIntegerInstance()));
		wizard.addPanel(new CreateMapWizardPanel7b(NumberFormat.getIntegerInstance()));
		// "#,##0" shows whole numbers with grouping, such as 12,345; "#,##0.00" adds two decimals,
		// such as 1,234.50. The symbols used depend on the default locale.
		wizard.addPanel(new CreateMapWizardPanel8b(directorySettings, fileSettings, new DecimalFormat("#,##0"), new DecimalFormat("#,##0.00")));
		wizard.addPanel(new CreateMapWizardPanel2c());
		wizard.addPanel(new CreateMapWizardPanel3ca(directorySettings, fileSettings));
		wizard.addPanel(new CreateMapWizardPanel3cb(directorySettings, fileSettings));
		wizard.addPanel(new CreateMapWizardPanel3cc(directorySettings, fileSettings));
		wizard.addPanel(new CreateMapWizardPanel3cd(directorySettings, fileSettings));
		wizard.addPanel(new CreateMapWizardPanel4c());
		wizard.addPanel(new CreateMapWizardPanel5c());
		wizard.addPanel(new CreateMapWizardPanel6c(directorySettings, fileSettings));
		wizard.addPanel(new CreateMapWizardPanel7c(NumberFormat.getInstance()));
		wizard.addPanel(new CreateMapWizardPanel8c(NumberFormat.getInstance()));
		// Here the second format has no grouping: 1234.5 shows as 1234.50.
		wizard.addPanel(new CreateMapWizardPanel9c(directorySettings, fileSettings, new DecimalFormat("#,##0"), new DecimalFormat("0.00")));
		return wizard;
	}

	/**
	 * Takes the map that the wizard made: a network map comes read from its files, and gets a
	 * layout and clustering unless those of the files are kept; a bibliographic map is made from
	 * the wizard's preprocessor and a term map from its terms, then laid out and clustered.
	 */
	private void takeWizardResult(Object results) throws Throwable
	{
		// The type of the result object tells which kind of map the wizard made; any other type is
		// ignored.
		if (results instanceof CreateMapWizardDataNetworkMap)
		{
			CreateMapWizardDataNetworkMap data = (CreateMapWizardDataNetworkMap)results;
			// The files are already read into data.fileData; the wizard's choices decide whether
			// layout and clustering run again.
			takeMap(data.fileData, data.performLayout, data.performClustering, true);
		}
		else if (results instanceof CreateMapWizardDataBibliographicMap)
		{
			FileData newFileData = new FileData(fileSettings, MAX_N_CLUSTERS);
			newFileData.loadBibliographicMapData((CreateMapWizardDataBibliographicMap)results);
			// A newly built map has no layout or clusters yet, so both always run.
			takeMap(newFileData, true, true, true);
		}
		else if (results instanceof CreateMapWizardDataTermMap)
		{
			FileData newFileData = new FileData(fileSettings, MAX_N_CLUSTERS);
			newFileData.loadTermMapData((CreateMapWizardDataTermMap)results);
			takeMap(newFileData, true, true, true);
		}
	}

	private boolean runLayout(FileData fileData) throws Throwable
	{
		// A null layout means the progress dialog was cancelled; the map then keeps its layout.
		Layout layout = new AlgorithmProgressDialog(this, 300).showLayoutDialog(fileData.getNormalizedNetwork(), layoutParameters);
		if (layout != null)
			fileData.setLayout(layout);
		return layout != null;
	}

	private boolean runClustering(FileData fileData) throws Throwable
	{
		// The clustering runs on the normalized network, the same one the layout uses.
		Network network = fileData.getNormalizedNetwork();
		Clustering clustering = new AlgorithmProgressDialog(this, 300).showClusteringDialog(network, clusteringParameters, false);
		if (clustering == null)
			return false;
		// Gets one cluster number for each node, in node order, sized in advance to the node
		// count.
		Vector<Integer> clusters = new Vector<Integer>(network.getNNodes());
		for (int i = 0; i < network.getNNodes(); i++)
			clusters.add(clustering.getCluster(i));
		// Replaces any clusters the map had.
		fileData.setClustering(clusters);
		return true;
	}

	/**
	 * Opens a map from LanvoNix map and network files (0), a JSON file (1), a GML file (2) or Pajek
	 * files (3).
	 */
	private void openMap(int format)
	{
		// One row of labels per format; the number of labels decides how many files are asked for.
		// For example, format 3 asks for three Pajek files, so files[1] and files[2] exist, and
		// are null when left empty.
		String[][] labels = { { "Map file", "Network file" }, { "JSON file" }, { "GML file" },
				{ "Pajek network file", "Pajek partition file", "Pajek vector file" } };
		// Null when the dialog is cancelled.
		String[] files = chooseFiles("Open Map", labels[format]);
		if (files == null)
			return;
		try
		{
			FileData newFileData = new FileData(fileSettings, MAX_N_CLUSTERS);
			if (format == 0)
				newFileData.openLanvoNixFilesToOpenMap(files[0], files[1]);
			else if (format == 1)
				newFileData.openJSONFileToOpenMap(files[0]);
			else if (format == 2)
				newFileData.openGMLFileToOpenMap(files[0]);
			else
				newFileData.openPajekFilesToOpenMap(files[0], files[1], files[2]);
			// Nothing is forced to run; takeMap still runs the layout if the files bring none.
			takeMap(newFileData, false, false, true);
		}
		catch (Throwable e)
		{
			showError(e);
		}
	}

	/**
	 * Saves the map as a map file (0), network file (1), JSON file (2), GML file (3), Pajek network
	 * (4), partition (5) or vector file (6), with the choices that the format offers.
	 */
	private void saveMap(int format)
	{
		// Decides the starting state of the Weighted boxes: checked only when a link weight
		// differs from 1.
		boolean weighted = networkIsWeighted();
		// The rows of options and defaults are indexed by format code and must have equal lengths.
		// For format 1, Weighted starts as detected, Normalized unchecked and Sparse format
		// checked.
		String[][] options = { {}, { "Weighted", "Normalized", "Sparse format" }, { "Network only", "Weighted", "Normalized" },
				{ "Network only", "Weighted", "Normalized" }, { "Network only", "Weighted", "Normalized", "Sparse format" }, {}, {} };
		boolean[][] defaults = { {}, { weighted, false, true }, { false, weighted, false }, { false, weighted, false },
				{ false, weighted, false, true }, {}, {} };
		// One column, one option per row.
		JPanel optionsPanel = new JPanel(new GridLayout(0, 1));
		JCheckBox[] checkBoxes = new JCheckBox[options[format].length];
		for (int i = 0; i < checkBoxes.length; i++)
			optionsPanel.add(checkBoxes[i] = new JCheckBox(options[format][i], defaults[format][i]));
		JComboBox<String> weightComboBox = new JComboBox<String>();
		// For the vector file, the user picks which weight attribute to write; an attribute
		// without a label is listed as "Weight".
		if (format == 6)
		{
			for (int i = 0; i < fileData.getWeights().getNAttributes(); i++)
				weightComboBox.addItem(fileData.getWeights().getAttributeLabel(i) != null ? fileData.getWeights().getAttributeLabel(i) : "Weight");
			optionsPanel.add(new JLabel("Weight:"));
			optionsPanel.add(weightComboBox);
		}
		// The map file and the partition file have no options, so for them the dialog is skipped.
		if (optionsPanel.getComponentCount() > 0
				&& JOptionPane.showConfirmDialog(this, optionsPanel, "Save", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			return;
		JFileChooser fileChooser = new JFileChooser(directorySettings.getCurrentDirectory());
		if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		// The directory is remembered even if the save then fails.
		directorySettings.setCurrentDirectory(fileChooser.getCurrentDirectory());
		File file = fileChooser.getSelectedFile();
		// o keeps the order of the check boxes, so o[0] is the first option of the chosen format.
		boolean[] o = new boolean[checkBoxes.length];
		for (int i = 0; i < o.length; i++)
			o[i] = checkBoxes[i].isSelected();
		try
		{
			if (format == 0)
				fileData.saveMapFile(file, delimiter(file));
			else if (format == 1)
				fileData.saveNetworkFile(file, o[0], o[1], o[2], delimiter(file));
			else if (format == 2)
				fileData.saveJSONFile(file, o[0], o[1], o[2]);
			else if (format == 3)
				fileData.saveGMLFile(file, o[0], o[1], o[2]);
			else if (format == 4)
				fileData.savePajekNetworkFile(file, o[0], o[1], o[2], o[3]);
			else if (format == 5)
				fileData.savePajekPartitionFile(file);
			else
				fileData.savePajekVectorFile(file, weightComboBox.getSelectedIndex());
		}
		catch (Throwable e)
		{
			showError(e);
		}
	}

	/**
	 * Runs the layout or the clustering of the map again, with the parameters the user sets.
	 */
	private void updateMap(boolean layout)
	{
		// Two columns, pairing each label with its field.
		JPanel panel = new JPanel(new GridLayout(0, 2, 6, 6));
		JSpinner first, second;
		// Made in both cases, but only added to the panel for clustering; for a layout it is never
		// read.
		JCheckBox mergeSmallClusters = new JCheckBox("Merge small clusters", clusteringParameters.getMergeSmallClusters());
		if (layout)
		{
			// The spinners start at the current parameters and are bounded by the same ranges as
			// the command line.
			first = new JSpinner(new SpinnerNumberModel(layoutParameters.getAttraction(), MIN_ATTRACTION, MAX_ATTRACTION, 1));
			second = new JSpinner(new SpinnerNumberModel(layoutParameters.getRepulsion(), MIN_REPULSION, MAX_REPULSION, 1));
			panel.add(new JLabel("Attraction:"));
			panel.add(first);
			panel.add(new JLabel("Repulsion:"));
			panel.add(second);
		}
		else
		{
			// Resolution steps by 0.1; a double value makes SpinnerNumberModel hold doubles.
			first = new JSpinner(new SpinnerNumberModel(clusteringParameters.getResolution(), MIN_RESOLUTION, MAX_RESOLUTION, 0.1));
			second = new JSpinner(new SpinnerNumberModel(clusteringParameters.getMinClusterSize(), MIN_MIN_CLUSTER_SIZE, MAX_MIN_CLUSTER_SIZE, 1));
			panel.add(new JLabel("Resolution:"));
			panel.add(first);
			panel.add(new JLabel("Min. cluster size:"));
			panel.add(second);
			panel.add(mergeSmallClusters);
		}
		if (JOptionPane.showConfirmDialog(this, panel, layout ? "Update Layout" : "Update Clustering", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			return;
		try
		{
			// The parameters are stored before the run, so they stay set even if the user cancels
			// the progress dialog.
			if (layout)
			{
				layoutParameters.setAttraction(((Number)first.getValue()).intValue());
				layoutParameters.setRepulsion(((Number)second.getValue()).intValue());
			}
			else
			{
				clusteringParameters.setResolution(((Number)first.getValue()).doubleValue());
				clusteringParameters.setMinClusterSize(((Number)second.getValue()).intValue());
				clusteringParameters.setMergeSmallClusters(mergeSmallClusters.isSelected());
			}
			// The map shown is taken again. A layout update runs the layout but not the
			// clustering; a clustering update runs the clustering, and the layout only if the map
			// has none.
			takeMap(fileData, layout, !layout, true);
		}
		catch (Throwable e)
		{
			showError(e);
		}
	}

	/**
	 * The Share menu: the map shown is shared online through Dropbox, Google Drive or OneDrive, and
	 * the sign-in to each service can be reset.
	 */
	private JMenu createShareMenu()
	{
		// The index of each service is the code that createUploader tests.
		String[] services = { "Dropbox", "Google Drive", "OneDrive" };
		JMenu shareMenu = new JMenu("Share");
		Action[] shareActions = new Action[services.length];
		for (int i = 0; i < services.length; i++)
		{
			// A copy of the loop variable lets the lambda capture a fixed service index.
			int service = i;
			shareMenu.add(shareActions[i] = action("Share on " + services[i] + "...", () -> shareMap(service, services[service])));
		}
		shareMenu.addSeparator();
		for (int i = 0; i < services.length; i++)
		{
			int service = i;
			shareMenu.add(action("Reset " + services[i] + " Sign-In", () -> resetSignIn(service, services[service])));
		}
		// Sharing needs a map; the reset items stay enabled.
		whenSelected(shareMenu, () -> {
			for (Action shareAction : shareActions)
				shareAction.setEnabled(fileData != null);
		});
		return shareMenu;
	}

	/**
	 * The uploader of Dropbox (0), Google Drive (1) or OneDrive (2), with the app ids of LanvoNixConfig.
	 */
	private CloudFileUploader createUploader(int service)
	{
		// A new uploader is made for each share or reset.
		if (service == 0)
			return new DropboxFileUploader(this, TITLE, LanvoNixConfig.DROPBOX_APP_ID);
		else if (service == 1)
			return new GoogleDriveFileUploader(TITLE, LanvoNixConfig.GOOGLE_DRIVE_APP_ID, LanvoNixConfig.GOOGLE_DRIVE_APP_SECRET);
		else
			return new MicrosoftGraphFileUploader(TITLE, LanvoNixConfig.MICROSOFT_GRAPH_APP_ID);
	}

	/**
	 * Shares the map shown: saves it as a JSON file, signs in to the service and uploads the file,
	 * then shows the link to it, or the failure. The work runs off the event thread, on which the
	 * Dropbox sign-in asks for its access code; Cancel stops it, also while the sign-in waits for the
	 * browser.
	 */
	private void shareMap(int service, String name)
	{
		// Captured on the event thread, so the upload uses this map even if another map is taken
		// while it runs.
		FileData sharedFileData = fileData;
		// Worked out on the event thread, before the work starts, from the same map.
		boolean weighted = networkIsWeighted();
		CloudFileUploader uploader = createUploader(service);
		// A JOptionPane with Cancel as its only option; pressing Cancel closes its modal dialog.
		JDialog progressDialog = new JOptionPane("Signing in to " + name + " and uploading the map...", JOptionPane.INFORMATION_MESSAGE,
				JOptionPane.DEFAULT_OPTION, null, new String[] { "Cancel" }).createDialog(this, "Share on " + name);
		// doInBackground runs on a worker thread; done runs on the event thread once the work ends
		// or is cancelled.
		SwingWorker<String, Void> worker = new SwingWorker<String, Void>()
		{
			@Override
			protected String doInBackground() throws Exception
			{
				// The map is written to a temporary JSON file, which is the file uploaded.
				File file = CloudFileUploader.createTempFile("lanvonix_", ".json");
				sharedFileData.saveJSONFile(file, false, weighted, false);
				uploader.init();
				// The uploader's result is the link to the uploaded file.
				return uploader.uploadFile(file);
			}

			@Override
			protected void done()
			{
				// Closing the dialog here returns control from setVisible in shareMap.
				progressDialog.dispose();
				// After a cancel there is no result to show.
				if (isCancelled())
					return;
				try
				{
					// get returns the link; an editable-off text field lets the user select and
					// copy it.
					JTextField linkField = new JTextField(get(), 40);
					linkField.setEditable(false);
					JOptionPane.showMessageDialog(LanvoNix.this, new Object[] { "The map can be downloaded from this link:", linkField },
							"Share on " + name, JOptionPane.INFORMATION_MESSAGE);
				}
				catch (Exception e)
				{
					// get wraps a failure of the background work in an ExecutionException; its
					// cause carries the message that is shown.
					showError(e instanceof ExecutionException ? e.getCause() : e);
				}
			}
		};
		// The worker must start first, because the modal dialog's setVisible does not return until
		// the dialog closes.
		worker.execute();
		// Blocks, while events are still dispatched, until done disposes the dialog or the user
		// presses Cancel. cancel(true) then interrupts work still running, and has no effect on
		// work that has finished.
		progressDialog.setVisible(true);
		// The dialog closes when the share ends, or by Cancel.
		worker.cancel(true);
	}

	/**
	 * Forgets the sign-in to the service, so that the next share signs in again.
	 */
	private void resetSignIn(int service, String name)
	{
		try
		{
			// The uploader is made only to reset the stored sign-in.
			createUploader(service).resetAuthentication();
			JOptionPane.showMessageDialog(this, "The next share on " + name + " signs in again.", "Reset " + name + " Sign-In",
					JOptionPane.INFORMATION_MESSAGE);
		}
		catch (Throwable e)
		{
			showError(e);
		}
	}

	/**
	 * The View menu: the three visualizations, the color files and screenshots.
	 */
	private JMenu createViewMenu()
	{
		JMenu viewMenu = new JMenu("View");
		// The index of each item is the visualization code passed to mapPanel.setVisualization,
		// and the code mapPanel returns is used as an index into the items below.
		String[] visualizations = { "Network Visualization", "Overlay Visualization", "Density Visualization" };
		JRadioButtonMenuItem[] visualizationItems = new JRadioButtonMenuItem[visualizations.length];
		// The group keeps one visualization item selected at a time.
		ButtonGroup buttonGroup = new ButtonGroup();
		for (int i = 0; i < visualizations.length; i++)
		{
			int visualization = i;
			visualizationItems[i] = new JRadioButtonMenuItem(action(visualizations[i], () -> mapPanel.setVisualization(visualization)));
			buttonGroup.add(visualizationItems[i]);
			viewMenu.add(visualizationItems[i]);
		}
		viewMenu.addSeparator();
		// The index is the type code that colorsFile tests.
		String[] colors = { "Cluster", "Overlay", "Density" };
		for (int i = 0; i < colors.length; i++)
		{
			int type = i;
			viewMenu.add(action("Import " + colors[i] + " Colors...", () -> colorsFile(type, false)));
			viewMenu.add(action("Export " + colors[i] + " Colors...", () -> colorsFile(type, true)));
		}
		viewMenu.addSeparator();
		viewMenu.add(action("Save Screenshot...", this::saveScreenshot));
		// The overlay visualization needs scores.
		whenSelected(viewMenu, () -> {
			// The checked item is set from the panel when the menu opens, since the command line
			// can change the visualization without using the menu.
			visualizationItems[mapPanel.getVisualization()].setSelected(true);
			visualizationItems[MapPanel.OVERLAY_VISUALIZATION].setEnabled(fileData != null && fileData.scoresAreAvailable());
		});
		return viewMenu;
	}

	/**
	 * Imports or exports a cluster (0), overlay (1) or density (2) colors file.
	 */
	private void colorsFile(int type, boolean export)
	{
		// Export uses a save dialog and import uses an open dialog, both starting in the shared
		// directory.
		JFileChooser fileChooser = new JFileChooser(directorySettings.getCurrentDirectory());
		if ((export ? fileChooser.showSaveDialog(this) : fileChooser.showOpenDialog(this)) != JFileChooser.APPROVE_OPTION)
			return;
		directorySettings.setCurrentDirectory(fileChooser.getCurrentDirectory());
		File file = fileChooser.getSelectedFile();
		try
		{
			// Exporting cluster colors also writes the panel's cluster numbers.
			if (type == 0 && export)
				mapPanel.getClusterColors().exportColorsFile(file, mapPanel.getClusterNumbers(), delimiter(file));
			else if (type == 0)
				mapPanel.getClusterColors().importColorsFile(file.toURI().toString());
			else if (type == 1 && export)
				mapPanel.getOverlayColors().exportColorsFile(file, delimiter(file));
			else if (type == 1)
				mapPanel.getOverlayColors().importColorsFile(file.toURI().toString());
			else if (export)
				mapPanel.getDensityColors().exportColorsFile(file, delimiter(file));
			else
				mapPanel.getDensityColors().importColorsFile(file.toURI().toString());
			// Redraws so that imported colors show at once.
			mapPanel.updateMap();
		}
		catch (Throwable e)
		{
			showError(e);
		}
	}

	/**
	 * Saves a screenshot of the map in the format of the file type chosen.
	 */
	private void saveScreenshot()
	{
		JFileChooser fileChooser = new JFileChooser(directorySettings.getCurrentDirectory());
		// Only the screenshot formats can be chosen, so the filter always names a format.
		fileChooser.setAcceptAllFileFilterUsed(false);
		AdvancedFileFilter[] fileFilters = new AdvancedFileFilter[MapPanel.SCREENSHOT_FORMATS.length];
		for (int i = 0; i < fileFilters.length; i++)
			fileChooser.addChoosableFileFilter(fileFilters[i] = new AdvancedFileFilter(MapPanel.SCREENSHOT_FORMATS[i],
					MapPanel.SCREENSHOT_FORMATS[i].toUpperCase() + " file"));
		// PNG is preselected; its filter is found by its position in the list of formats.
		fileChooser.setFileFilter(fileFilters[Arrays.asList(MapPanel.SCREENSHOT_FORMATS).indexOf("png")]);
		if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		directorySettings.setCurrentDirectory(fileChooser.getCurrentDirectory());
		// The filters were added in the order of SCREENSHOT_FORMATS, so the index of the chosen
		// filter gives the format.
		String format = MapPanel.SCREENSHOT_FORMATS[Arrays.asList(fileFilters).indexOf(fileChooser.getFileFilter())];
		File file = fileChooser.getSelectedFile();
		// The format's extension is added when the name lacks it: "map" saved with the PNG filter
		// becomes "map.png".
		if (!format.equals(AdvancedFileFilter.getExtension(file)))
			file = new File(file.getPath() + "." + format);
		try
		{
			mapPanel.saveScreenshot(file, format);
		}
		catch (Throwable e)
		{
			showError(e);
		}
	}

	/**
	 * Asks for files, a row for each label; returns their URIs, null for a row left empty, or null
	 * when cancelled.
	 */
	private String[] chooseFiles(String title, String[] labels)
	{
		// One row per file, 4 pixels apart.
		JPanel panel = new JPanel(new GridLayout(0, 1, 0, 4));
		JTextField[] fields = new JTextField[labels.length];
		for (int i = 0; i < labels.length; i++)
		{
			// Each Browse action captures its own field.
			JTextField field = fields[i] = new JTextField(30);
			JPanel row = new JPanel(new BorderLayout(6, 0));
			row.add(new JLabel(labels[i] + ":"), BorderLayout.NORTH);
			row.add(field, BorderLayout.CENTER);
			row.add(new JButton(action("Browse...", () -> {
				JFileChooser fileChooser = new JFileChooser(directorySettings.getCurrentDirectory());
				if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
				{
					directorySettings.setCurrentDirectory(fileChooser.getCurrentDirectory());
					field.setText(fileChooser.getSelectedFile().getPath());
				}
			})), BorderLayout.EAST);
			panel.add(row);
		}
		// A plain message shows no icon.
		if (JOptionPane.showConfirmDialog(this, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return null;
		String[] files = new String[labels.length];
		for (int i = 0; i < labels.length; i++)
			files[i] = fields[i].getText().trim().isEmpty() ? null : new File(fields[i].getText().trim()).toURI().toString();
		return files;
	}

	/**
	 * True when a link of the map's network has a weight other than 1.
	 */
	private boolean networkIsWeighted()
	{
		// A network whose weights are all 1, or one with no links, counts as unweighted, since
		// anyMatch is false on an empty stream.
		return fileData != null && fileData.unnormalizedNetworkIsAvailable()
				&& Arrays.stream(fileData.getUnnormalizedNetwork().getEdgeWeights()).anyMatch(w -> w != 1);
	}

	private static char delimiter(File file)
	{
		// Case is ignored, so "Map.CSV" also gets commas; any other name gets tabs.
		return file.getName().toLowerCase().endsWith(".csv") ? ',' : '\t';
	}

	/**
	 * Passes the value of an argument that is given and valid to the setter.
	 */
	@SuppressWarnings("unchecked")
	private static <T> void set(Arguments arguments, int argument, Consumer<T> setter)
	{
		// The cast is unchecked: if the argument's value type differs from the setter's type, a
		// ClassCastException is thrown when the setter uses it, which processArguments catches and
		// shows.
		if (arguments.argumentExistsAndValueIsValid(argument))
			setter.accept((T)arguments.getArgumentValue(argument));
	}

	private static String value(Arguments arguments, int argument)
	{
		// Only for arguments whose values are strings; null when the argument is absent or
		// invalid.
		return arguments.argumentExistsAndValueIsValid(argument) ? (String)arguments.getArgumentValue(argument) : null;
	}

	private static File file(Arguments arguments, int argument) throws Exception
	{
		// Callers check value first, since new URI throws NullPointerException on null.
		return new File(new URI(value(arguments, argument)));
	}

	private void showError(Throwable e)
	{
		// Falls back to toString for exceptions without a message, so, for example, a bare
		// NullPointerException still shows its class name.
		JOptionPane.showMessageDialog(this, e.getMessage() != null ? e.getMessage() : e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Runs the runnable whenever the menu opens.
	 */
	private static void whenSelected(JMenu menu, Runnable runnable)
	{
		// menuSelected fires each time the menu opens; closing it needs no action.
		menu.addMenuListener(new MenuListener()
		{
			@Override
			public void menuSelected(MenuEvent e)
			{
				runnable.run();
			}

			@Override
			public void menuDeselected(MenuEvent e)
			{
			}

			@Override
			public void menuCanceled(MenuEvent e)
			{
			}
		});
	}

	private static Action action(String name, Runnable runnable)
	{
		// Wraps a runnable as a Swing action whose name is the menu item or button text.
		return new AbstractAction(name)
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				runnable.run();
			}
		};
	}
}
