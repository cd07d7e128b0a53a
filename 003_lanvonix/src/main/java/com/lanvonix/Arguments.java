/*
 * Parses a command-line token array into per-option state held in three parallel arrays, each
 * indexed by the int constants below, which match positions in ARGUMENT one to one. The
 * constructor walks the tokens with the shared cursor i. For each recognised label it either calls
 * a checkAndSet helper or, for ENCODING and FILE_LOCATION, handles the option inline. Either way
 * the option is marked present, i moves past the label, and the next token is consumed as the
 * value unless it looks like another option. Tokens that match no label are collected in
 * invalidArguments. Callers then query presence, validity and value by constant.
 */
package com.lanvonix;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.Vector;

public class Arguments
{
	/**
	 * Each constant is an index into ARGUMENT and into the three per-argument arrays, so its value
	 * must equal the position of its label in ARGUMENT; adding an option means inserting both and
	 * renumbering every constant after it.
	 */
	public static final int ATTRACTION = 0;
	public static final int BLACK_BACKGROUND = 1;
	public static final int CIRCLES_FRAMES = 2;
	public static final int CLUSTER_COLORS = 3;
	public static final int COLORED_LINES = 4;
	public static final int COLORS = 5;
	public static final int CORPUS = 6;
	public static final int COUNTING_METHOD = 7;
	public static final int CURVED_LINES = 8;
	public static final int DENSITY = 9;
	public static final int DENSITY_COLORS = 10;
	public static final int DENSITY_VISUALIZATION = 11;
	public static final int ENCODING = 12;
	public static final int FILE_LOCATION = 13;
	public static final int GML = 14;
	public static final int KERNEL_WIDTH = 15;
	public static final int LABEL_SIZE_VARIATION = 16;
	public static final int LARGEST_COMPONENT = 17;
	public static final int LINE_SIZE_VARIATION = 18;
	public static final int MAP = 19;
	public static final int MAX_LABEL_LENGTH = 20;
	public static final int MAX_SCORE = 21;
	public static final int MERGE_SMALL_CLUSTERS = 22;
	public static final int MIN_CLUSTER_SIZE = 23;
	public static final int MIN_N_OCCURRENCES = 24;
	public static final int MIN_N_SCORE_OCCURRENCES = 25;
	public static final int MIN_SCORE = 26;
	public static final int N_LINES = 27;
	public static final int N_TERMS = 28;
	public static final int NETWORK = 29;
	public static final int NETWORK_VISUALIZATION = 30;
	public static final int NO_CLUSTERING = 31;
	public static final int NORMALIZED_LINES = 32;
	public static final int OVERLAY_COLORS = 33;
	public static final int OVERLAY_VISUALIZATION = 34;
	public static final int PAJEK_NETWORK = 35;
	public static final int PAJEK_PARTITION = 36;
	public static final int PAJEK_VECTOR = 37;
	public static final int REPULSION = 38;
	public static final int RESOLUTION = 39;
	public static final int RUN_CLUSTERING = 40;
	public static final int RUN_LAYOUT = 41;
	public static final int SAVE_GML = 42;
	public static final int SAVE_MAP = 43;
	public static final int SAVE_NETWORK = 44;
	public static final int SAVE_PAJEK_NETWORK = 45;
	public static final int SAVE_PAJEK_PARTITION = 46;
	public static final int SAVE_PAJEK_VECTOR = 47;
	public static final int SAVE_SCREENSHOT_BMP = 48;
	public static final int SAVE_SCREENSHOT_EMF = 49;
	public static final int SAVE_SCREENSHOT_EPS = 50;
	public static final int SAVE_SCREENSHOT_GIF = 51;
	public static final int SAVE_SCREENSHOT_JPG = 52;
	public static final int SAVE_SCREENSHOT_PDF = 53;
	public static final int SAVE_SCREENSHOT_PNG = 54;
	public static final int SAVE_SCREENSHOT_SVG = 55;
	public static final int SAVE_SCREENSHOT_SWF = 56;
	public static final int SCALE = 57;
	public static final int SCORE_COLORS = 58;
	public static final int SCORES = 59;
	public static final int SCORES_NORMALIZATION = 60;
	public static final int SHOW_ITEM = 61;
	public static final int SKIP_CLUSTERING = 62;
	public static final int THESAURUS = 63;
	public static final int VIEW = 64;
	public static final int VIEW_ONLY = 65;
	public static final int VISUALIZATION = 66;
	public static final int WHITE_BACKGROUND = 67;
	public static final int ZOOM_LEVEL = 68;
	
	/**
	 * Labels are compared case-insensitively against each token, and the array's length sizes the
	 * per-argument arrays, so its order must stay in step with the constants above.
	 */
	public static final String[] ARGUMENT = new String[] {"-attraction", "-black_background", "-circles_frames",
		"-cluster_colors", "-colored_lines", "-colors", "-corpus", "-counting_method", "-curved_lines",
		"-density", "-density_colors", "-density_visualization", "-encoding", "-file_location", "-gml",
		 "-kernel_width", "-label_size_variation", "-largest_component", "-line_size_variation", "-map",
		 "-max_label_length", "-max_score", "-merge_small_clusters", "-min_cluster_size",
		 "-min_n_occurrences", "-min_n_score_occurrences", "-min_score", "-n_lines",
		 "-n_terms", "-network", "-network_visualization", "-no_clustering",
		 "-normalized_lines", "-overlay_colors", "-overlay_visualization", "-pajek_network", "-pajek_partition",
		 "-pajek_vector", "-repulsion", "-resolution", "-run_clustering", "-run_layout", "-save_gml",
		 "-save_map", "-save_network", "-save_pajek_network", "-save_pajek_partition",
		 "-save_pajek_vector", "-save_screenshot_bmp", "-save_screenshot_emf", "-save_screenshot_eps", "-save_screenshot_gif",
		 "-save_screenshot_jpg", "-save_screenshot_pdf", "-save_screenshot_png", "-save_screenshot_svg", "-save_screenshot_swf",
		 "-scale", "-score_colors", "-scores", "-scores_normalization", "-show_item",
		 "-skip_clustering", "-thesaurus", "-view", "-view_only", "-visualization",
		 "-white_background", "-zoom_level"};
	
	/**
	 * Set as soon as the label is seen, even when its value is missing or rejected, and never
	 * cleared.
	 */
	private boolean[] argumentExists = new boolean[Arguments.ARGUMENT.length];
	/**
	 * Set only when a value was parsed and fell within its bounds; like argumentExists it is never
	 * reset, so a later rejected repeat of the same option leaves an earlier accepted value in
	 * place.
	 */
	private boolean[] argumentValueIsValid = new boolean[Arguments.ARGUMENT.length];
	/**
	 * Holds Boolean, Integer, Double, String, Charset, File or a URI string depending on the
	 * option, and stays null unless a value was accepted.
	 */
	private Object[] argumentValue = new Object[Arguments.ARGUMENT.length];
	
	/**
	 * Unrecognised tokens in the order met, duplicates kept; a stray value token whose label was
	 * not recognised also lands here.
	 */
	private Vector<String> invalidArguments = new Vector<String>();
	
	private String[] args;
	
	/**
	 * Cursor shared by the constructor loop and every helper; each helper leaves it on the next
	 * unread token, which is how the loop advances.
	 */
	private int i;
	
	/**
	 * The min and max pairs bound the numeric options, inclusive at both ends. Several are shifted
	 * up by one before checking: circles frames, colors, density, scores normalization, view and
	 * visualization accept min+1 to max+1, so minColors 0 and maxColors 3 accept 1 to 4. Counting
	 * method accepts only 1 or 2, n_terms at least 3, the two occurrence counts at least 1, and
	 * zoom level anything from minZoomLevel up.
	 */
	public Arguments(String[] args, int minAttraction, int maxAttraction, int minRepulsion, int maxRepulsion,
		double minResolution, double maxResolution,	int minMinClusterSize, int maxMinClusterSize,	
		double minScale, double maxScale,	int minCirclesFrames, int maxCirclesFrames,
		double minLabelSizeVariation, double maxLabelSizeVariation, int minMaxLabelLength, int	maxMaxLabelLength,	
		double minMaxScore, double maxMaxScore, double minLineSizeVariation, double maxLineSizeVariation,
		double minMinScore, double maxMinScore, int minNLines, int maxNLines,	
		int minColors, int maxColors, double minKernelWidth, double maxKernelWidth,
		int minDensity, int maxDensity, int minScoresNormalization, int maxScoresNormalization,
		int minView, int maxView, int minVisualization, int maxVisualization,
		double minZoomLevel)
	{
		// Kept as a field because the helpers read the tokens through the shared cursor rather
		// than taking them as parameters.
		this.args = args;					
				
		// each branch advances i past the argument and its value
		for (i = 0; i < args.length; )
		{
			// The chain is tried in order and the first case-insensitive match wins, so
			// -ATTRACTION and -attraction are treated alike.
			if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[ATTRACTION]))
				checkAndSetIntegerArgument(ATTRACTION, minAttraction, maxAttraction);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[BLACK_BACKGROUND]))
				checkAndSetBooleanArgument(BLACK_BACKGROUND, true);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[CIRCLES_FRAMES]))
				checkAndSetIntegerArgument(CIRCLES_FRAMES, minCirclesFrames + 1, maxCirclesFrames + 1);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[CLUSTER_COLORS]))
				checkAndSetFileArgument(CLUSTER_COLORS);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[COLORED_LINES]))
				checkAndSetBooleanArgument(COLORED_LINES, true);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[COLORS]))
				checkAndSetIntegerArgument(COLORS, minColors + 1, maxColors + 1);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[CORPUS]))
				checkAndSetFileArgument(CORPUS);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[COUNTING_METHOD]))
				checkAndSetIntegerArgument(COUNTING_METHOD, 1, 2);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[CURVED_LINES]))
				checkAndSetBooleanArgument(CURVED_LINES, true);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[DENSITY]))
				checkAndSetIntegerArgument(DENSITY, minDensity + 1, maxDensity + 1);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[DENSITY_COLORS]))
				checkAndSetFileArgument(DENSITY_COLORS);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[DENSITY_VISUALIZATION]))
				checkAndSetBooleanArgument(DENSITY_VISUALIZATION, false);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[ENCODING]))
			{			
				// Marked present before the value is checked, so a bare -encoding counts as
				// present but invalid.
				argumentExists[ENCODING] = true;
				
				// Unlike the helpers, this test treats any token starting with a dash as the next
				// option, so it is left for the loop to read.
				if (++i < args.length && !args[i].startsWith("-"))
				{
					String charsetName = args[i];
				
					try
					{
						// Charset.isSupported throws IllegalCharsetNameException for a
						// syntactically illegal name; the empty catch below leaves the option
						// invalid in that case.
						if (Charset.isSupported(charsetName))
						{
							argumentValueIsValid[ENCODING] = true;
							// Stored as a Charset object, so getArgumentValue must be cast to
							// Charset for this option.
							argumentValue[ENCODING] = Charset.forName(charsetName);
						}
					}
					catch (IllegalCharsetNameException e)
					{
					}
					
					// The value token is consumed whether or not the charset was accepted, so an
					// unknown name is not reread as an option.
					i++;
				}
			}	
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[FILE_LOCATION]))
			{			
				argumentExists[FILE_LOCATION] = true;
				
				// As with encoding, any dash-prefixed token ends the option without a value.
				if (++i < args.length && !args[i].startsWith("-"))
				{					
					File fileLocation = new File(args[i]);
				
					// Only an existing directory is accepted; a path to a regular file or a
					// missing path is consumed but left invalid.
					if (fileLocation.isDirectory() && fileLocation.exists())
					{
						argumentValueIsValid[FILE_LOCATION] = true;
						// Stored as a File, not as the URI string the file helper produces.
						argumentValue[FILE_LOCATION] = fileLocation;
					}
					
					// Advances past the value in both the accepted and the rejected case.
					i++;
				}
			}
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[GML]))
				checkAndSetFileArgument(GML);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[KERNEL_WIDTH]))
				checkAndSetDoubleArgument(KERNEL_WIDTH, minKernelWidth, maxKernelWidth);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[LABEL_SIZE_VARIATION]))
				checkAndSetDoubleArgument(LABEL_SIZE_VARIATION, minLabelSizeVariation, maxLabelSizeVariation);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[LARGEST_COMPONENT]))
				checkAndSetBooleanArgument(LARGEST_COMPONENT, false);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[LINE_SIZE_VARIATION]))
				checkAndSetDoubleArgument(LINE_SIZE_VARIATION, minLineSizeVariation, maxLineSizeVariation);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[MAP]))
				checkAndSetFileArgument(MAP);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[MAX_LABEL_LENGTH]))
				checkAndSetIntegerArgument(MAX_LABEL_LENGTH, minMaxLabelLength, maxMaxLabelLength);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[MAX_SCORE]))
				checkAndSetDoubleArgument(MAX_SCORE, minMaxScore, maxMaxScore);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[MERGE_SMALL_CLUSTERS]))
				checkAndSetBooleanArgument(MERGE_SMALL_CLUSTERS, true);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[MIN_CLUSTER_SIZE]))
				checkAndSetIntegerArgument(MIN_CLUSTER_SIZE, minMinClusterSize, maxMinClusterSize);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[MIN_N_OCCURRENCES]))
				checkAndSetIntegerArgument(MIN_N_OCCURRENCES, 1, Integer.MAX_VALUE);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[MIN_N_SCORE_OCCURRENCES]))
				checkAndSetIntegerArgument(MIN_N_SCORE_OCCURRENCES, 1, Integer.MAX_VALUE);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[MIN_SCORE]))
				checkAndSetDoubleArgument(MIN_SCORE, minMinScore, maxMinScore);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[N_LINES]))
				checkAndSetIntegerArgument(N_LINES, minNLines, maxNLines);	
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[N_TERMS]))
				checkAndSetIntegerArgument(N_TERMS, 3, Integer.MAX_VALUE);	
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[NETWORK]))
				checkAndSetFileArgument(NETWORK);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[NETWORK_VISUALIZATION]))
				checkAndSetBooleanArgument(NETWORK_VISUALIZATION, false);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[NO_CLUSTERING]))
				checkAndSetBooleanArgument(NO_CLUSTERING, false);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[NORMALIZED_LINES]))
				checkAndSetBooleanArgument(NORMALIZED_LINES, true);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[OVERLAY_COLORS]))
				checkAndSetFileArgument(OVERLAY_COLORS);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[OVERLAY_VISUALIZATION]))
				checkAndSetBooleanArgument(OVERLAY_VISUALIZATION, false);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[PAJEK_NETWORK]))
				checkAndSetFileArgument(PAJEK_NETWORK);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[PAJEK_PARTITION]))
				checkAndSetFileArgument(PAJEK_PARTITION);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[PAJEK_VECTOR]))
				checkAndSetFileArgument(PAJEK_VECTOR);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[REPULSION]))
				checkAndSetIntegerArgument(REPULSION, minRepulsion, maxRepulsion);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[RESOLUTION]))
				checkAndSetDoubleArgument(RESOLUTION, minResolution, maxResolution);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[RUN_CLUSTERING]))
				checkAndSetBooleanArgument(RUN_CLUSTERING, false);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[RUN_LAYOUT]))
				checkAndSetBooleanArgument(RUN_LAYOUT, false);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_GML]))
				checkAndSetFileArgument(SAVE_GML);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_MAP]))
				checkAndSetFileArgument(SAVE_MAP);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_NETWORK]))
				checkAndSetFileArgument(SAVE_NETWORK);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_PAJEK_NETWORK]))
				checkAndSetFileArgument(SAVE_PAJEK_NETWORK);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_PAJEK_PARTITION]))
				checkAndSetFileArgument(SAVE_PAJEK_PARTITION);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_PAJEK_VECTOR]))
				checkAndSetFileArgument(SAVE_PAJEK_VECTOR);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_SCREENSHOT_BMP]))
				checkAndSetFileArgument(SAVE_SCREENSHOT_BMP);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_SCREENSHOT_EMF]))
				checkAndSetFileArgument(SAVE_SCREENSHOT_EMF);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_SCREENSHOT_EPS]))
				checkAndSetFileArgument(SAVE_SCREENSHOT_EPS);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_SCREENSHOT_GIF]))
				checkAndSetFileArgument(SAVE_SCREENSHOT_GIF);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_SCREENSHOT_JPG]))
				checkAndSetFileArgument(SAVE_SCREENSHOT_JPG);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_SCREENSHOT_PDF]))
				checkAndSetFileArgument(SAVE_SCREENSHOT_PDF);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_SCREENSHOT_PNG]))
				checkAndSetFileArgument(SAVE_SCREENSHOT_PNG);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_SCREENSHOT_SVG]))
				checkAndSetFileArgument(SAVE_SCREENSHOT_SVG);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_SCREENSHOT_SWF]))
				checkAndSetFileArgument(SAVE_SCREENSHOT_SWF);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[SCALE]))
				checkAndSetDoubleArgument(SCALE, minScale, maxScale);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[SCORE_COLORS]))
				checkAndSetFileArgument(SCORE_COLORS);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[SCORES]))
				checkAndSetFileArgument(SCORES);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[SCORES_NORMALIZATION]))
				checkAndSetIntegerArgument(SCORES_NORMALIZATION, minScoresNormalization + 1, maxScoresNormalization + 1);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[SHOW_ITEM]))
				checkAndSetStringArgument(SHOW_ITEM);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[SKIP_CLUSTERING]))
				checkAndSetBooleanArgument(SKIP_CLUSTERING, false);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[THESAURUS]))
				checkAndSetFileArgument(THESAURUS);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[VIEW]))
				checkAndSetIntegerArgument(VIEW, minView + 1, maxView + 1);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[VIEW_ONLY]))
				checkAndSetBooleanArgument(VIEW_ONLY, false);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[VISUALIZATION]))
				checkAndSetIntegerArgument(VISUALIZATION, minVisualization + 1, maxVisualization + 1);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[WHITE_BACKGROUND]))
				checkAndSetBooleanArgument(WHITE_BACKGROUND, true);
			else if (args[i].equalsIgnoreCase(Arguments.ARGUMENT[ZOOM_LEVEL]))
				checkAndSetDoubleArgument(ZOOM_LEVEL, minZoomLevel, Double.MAX_VALUE);	
			else
				invalidArguments.add(args[i++]);
		}
	}
	
	/**
	 * Direct array lookup, so an index outside the constants throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getArgumentLabel(int argument)
	{
		return ARGUMENT[argument];
	}
	
	/**
	 * True when at least one token matched no label.
	 */
	public boolean containsInvalidArgument()
	{
		if (invalidArguments.size() >0)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns the field itself rather than a copy, so changes made by the caller are seen by later
	 * calls.
	 */
	public Vector<String> getInvalidArguments()
	{
		return invalidArguments;
	}
	
	/**
	 * Reports only that the label appeared; use argumentExistsAndValueIsValid before reading a
	 * value.
	 */
	public boolean argumentExists(int argument)
	{
		return argumentExists[argument];
	}
	
	public boolean argumentValueIsValid(int argument)
	{
		return argumentValueIsValid[argument];
	}
	
	/**
	 * Both flags must hold; since validity is only ever set right after presence, this equals
	 * argumentValueIsValid alone for values set in this class.
	 */
	public boolean argumentExistsAndValueIsValid(int argument)
	{
		if (argumentExists[argument] && argumentValueIsValid[argument])
			return true;
		else
			return false;
	}
	
	/**
	 * Returns null when the option is absent or no value was ever accepted; the caller casts to
	 * the type the option's helper stores.
	 */
	public Object getArgumentValue(int argument)
	{
		return argumentValue[argument];
	}
	
	/**
	 * With hasValue false the option is a pure flag: the next token is never consumed and the
	 * value is always true. With hasValue true an optional true or false follows,
	 * case-insensitive; -colored_lines false stores false, -colored_lines -view stores true and
	 * leaves i on -view, and -colored_lines yes consumes yes but leaves the option invalid.
	 */
	private void checkAndSetBooleanArgument(int argument, boolean hasValue)
	{
		argumentExists[argument] = true;
		
		// The pattern needs a dash followed by a letter, so -5 or -0.3 is taken as a value, while
		// -view is taken as the next option. Reaching the end of the array also counts as a bare
		// flag.
		if (++i >= args.length || !hasValue || args[i].matches("[-][A-Za-z].*")) 
		{
			argumentValueIsValid[argument] = true;
			argumentValue[argument] = true;
		}
		else
		{
			if (args[i].equalsIgnoreCase("true"))
			{
				argumentValueIsValid[argument] = true;
				argumentValue[argument] = true;
			}
			else if (args[i].equalsIgnoreCase("false"))
			{
				argumentValueIsValid[argument] = true;
				argumentValue[argument] = false;
			}
			
			// The value token is consumed even when it is neither true nor false.
			i++;
		}
	}
	
	/**
	 * Parses the next token as a double and accepts it only within minValue to maxValue inclusive.
	 * An unparsable token is consumed but left invalid, and so is NaN, because every comparison
	 * with NaN is false. With bounds 1 and 5, -scale 7 consumes 7 and stays invalid.
	 */
	private void checkAndSetDoubleArgument(int argument, double minValue, double maxValue)
	{
		argumentExists[argument] = true;
		
		// A token like -2.5 passes this test, since the character after the dash is not a letter,
		// and can be accepted when the lower bound allows negatives.
		if (++i < args.length && !args[i].matches("[-][A-Za-z].*"))
		{
			try
			{
				double value = Double.parseDouble(args[i]);
			
				if (value >= minValue && value <= maxValue)
				{
					argumentValueIsValid[argument] = true;
					argumentValue[argument] = value;
				}
			}
			catch (NumberFormatException nfe) {}
			
			i++;
		}
	}
	
	/**
	 * Any non-option token is accepted; no check is made that the file exists or can be read, and
	 * the value is stored as a URI string rather than a File.
	 */
	private void checkAndSetFileArgument(int argument)
	{
		argumentExists[argument] = true;

		if (++i < args.length && !args[i].matches("[-][A-Za-z].*"))
		{
			argumentValueIsValid[argument] = true;
			argumentValue[argument] = getFileArgumentURI(args[i]);

			i++;
		}
	}
	
	/**
	 * Parses with Integer.parseInt, so 3.0 or a value beyond the int range throws
	 * NumberFormatException and leaves the option present but invalid, with the token still
	 * consumed.
	 */
	private void checkAndSetIntegerArgument(int argument, int minValue, int maxValue)
	{
		argumentExists[argument] = true;
		
		if (++i < args.length && !args[i].matches("[-][A-Za-z].*"))
		{
			try
			{
				int value = Integer.parseInt(args[i]);
			
				if (value >= minValue && value <= maxValue)
				{
					argumentValueIsValid[argument] = true;
					argumentValue[argument] = value;
				}
			}
			catch (NumberFormatException nfe) {}
			
			i++;
		}
	}
	
	/**
	 * Accepts any non-option token verbatim, with no bounds or format check.
	 */
	private void checkAndSetStringArgument(int argument)
	{
		argumentExists[argument] = true;
		
		if (++i < args.length && !args[i].matches("[-][A-Za-z].*"))
		{
			argumentValueIsValid[argument] = true;
			argumentValue[argument] = args[i];
			
			i++;
		}
	}
	
	/**
	 * The scheme test is case-sensitive, so HTTP:x is not matched and is resolved as a local path.
	 */
	private String getFileArgumentURI(String arg)
	{
		// Values with an http, https, ftp, ftps or file scheme are kept as they are. Anything else is treated as
		// a local path resolved against the working directory, so map.txt becomes a file: URI.
		if (arg.matches("(https?|ftps?|file):.*"))
			return arg;
		else
			return new File(arg).toURI().toString();
	}
}
