/*
 * Parses a command-line string array into per-option flags and values, checking each value against
 * a type and an allowed range. The constructor walks the tokens with a cursor shared by the
 * checkAndSet helpers. Each helper marks its option as present, advances past the option name and,
 * when the next token does not look like another option, consumes it as the value. Results land in
 * three arrays indexed by the option constants: presence, validity and the parsed value.
 * Unrecognised tokens are collected separately. After construction, callers query an option by
 * constant through the public getters.
 */
package com.lanvonix;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.Vector;

public class Arguments {
	
	/**
	 * The first argument
	 */
	public static final int ATTRACTION = 0;
	/**
	 * Each constant is the position of its option name in ARGUMENT and of its slot in the three
	 * per-option arrays, so the constants must stay 0 through 72 in the same order as the array
	 * entries.
	 */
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
	public static final int MAX_N_LINES = 21;
	public static final int MAX_SCORE = 22;
	public static final int MERGE_SMALL_CLUSTERS = 23;
	public static final int MIN_CLUSTER_SIZE = 24;
	public static final int MIN_LINE_STRENGTH = 25;
	public static final int MIN_N_OCCURRENCES = 26;
	public static final int MIN_N_SCORE_OCCURRENCES = 27;
	public static final int MIN_SCORE = 28;
	public static final int N_TERMS = 29;
	public static final int NETWORK = 30;
	public static final int NETWORK_VISUALIZATION = 31;
	public static final int NO_CLUSTERING = 32;
	public static final int NORMALIZED_LINES = 33;
	public static final int OVERLAY_COLORS = 34;
	public static final int OVERLAY_VISUALIZATION = 35;
	public static final int PAJEK_NETWORK = 36;
	public static final int PAJEK_PARTITION = 37;
	public static final int PAJEK_VECTOR = 38;
	public static final int PAN_STEP_SIZE = 39;
	public static final int REPULSION = 40;
	public static final int RESOLUTION = 41;
	public static final int RUN_CLUSTERING = 42;
	public static final int RUN_LAYOUT = 43;
	public static final int SAVE_GML = 44;
	public static final int SAVE_MAP = 45;
	public static final int SAVE_NETWORK = 46;
	public static final int SAVE_PAJEK_NETWORK = 47;
	public static final int SAVE_PAJEK_PARTITION = 48;
	public static final int SAVE_PAJEK_VECTOR = 49;
	public static final int SAVE_SCREENSHOT_BMP = 50;
	public static final int SAVE_SCREENSHOT_EMF = 51;
	public static final int SAVE_SCREENSHOT_EPS = 52;
	public static final int SAVE_SCREENSHOT_GIF = 53;
	public static final int SAVE_SCREENSHOT_JPG = 54;
	public static final int SAVE_SCREENSHOT_PDF = 55;
	public static final int SAVE_SCREENSHOT_PNG = 56;
	public static final int SAVE_SCREENSHOT_SVG = 57;
	public static final int SAVE_SCREENSHOT_SWF = 58;
	public static final int SCALE = 59;
	public static final int SCORE_COLORS = 60;
	public static final int SCORES = 61;
	public static final int SCORES_NORMALIZATION = 62;
	public static final int SHOW_ITEM = 63;
	public static final int SKIP_CLUSTERING = 64;
	public static final int THESAURUS = 65;
	public static final int VIEW = 66;
	public static final int VIEW_ONLY = 67;
	public static final int VISUALIZATION = 68;
	public static final int WHITE_BACKGROUND = 69;
	public static final int ZOOM_LEVEL = 70;
	public static final int ZOOM_SPEED = 71;
	public static final int ZOOM_STEP_SIZE = 72;
	
	/**
	 * An array with the arguments
	 */
	public static final String[] ARGUMENT = {
			"-attraction",
			"-black_background",
			"-circles_frames",
			"-cluster_colors",
			"-colored_lines",
			"-colors",
			"-corpus",
			"-counting_method",
			"-curved_lines",
			"-density",
			"-density_colors",
			"-density_visualization",
			"-encoding",
			"-file_location",
			"-gml",
			"-kernel_width",
			"-label_size_variation",
			"-largest_component",
			"-line_size_variation",
			"-map",
			"-max_label_length",
			"-max_n_lines",
			"-max_score",
			"-merge_small_clusters",
			"-min_cluster_size",
			"-min_line_strength",
			"-min_n_occurrences",
			"-min_n_score_occurrences",
			"-min_score",
			"-n_terms",
			"-network",
			"-network_visualization",
			"-no_clustering",
			"-normalized_lines",
			"-overlay_colors",
			"-overlay_visualization",
			"-pajek_network",
			"-pajek_partition",
			"-pajek_vector",
			"-pan_step_size",
			"-repulsion",
			"-resolution",
			"-run_clustering",
			"-run_layout",
			"-save_gml",
			"-save_map",
			"-save_network",
			"-save_pajek_network",
			"-save_pajek_partition",
			"-save_pajek_vector",
			"-save_screenshot_bmp",
			"-save_screenshot_emf",
			"-save_screenshot_eps",
			"-save_screenshot_gif",
			"-save_screenshot_jpg",
			"-save_screenshot_pdf",
			"-save_screenshot_png",
			"-save_screenshot_svg",
			"-save_screenshot_swf",
			"-scale",
			"-score_colors",
			"-scores",
			"-scores_normalization",
			"-show_item",
			"-skip_clustering",
			"-thesaurus",
			"-view",
			"-view_only",
			"-visualization",
			"-white_background",
			"-zoom_level",
			"-zoom_speed",
			"-zoom_step_size"
			};
	
	/**
	 * An array that indicates if an argument exists
	 */
	private boolean[] argumentExists;
	
	/**
	 * An array that indicates if the value of an argument is valid
	 */
	private boolean[] argumentValueIsValid;
	
	/**
	 * An array with the values of the arguments
	 */
	private Object[] argumentValue;
	
	/**
	 * A vector with the invalid arguments
	 */
	private Vector<String> invalidArguments;
	
	/**
	 * The arguments
	 */
	private String[] args;
	
	/**
	 * Cursor into args shared by the constructor loop and every checkAndSet helper; each helper
	 * moves it past the option name and, when it consumes one, past the value token too.
	 */
	private int index;
	
	/**
	 * The min/max pairs bound the accepted numeric values per option. Options may repeat: a later
	 * occurrence overwrites the stored value only when its own value is accepted, and a validity
	 * flag is never cleared once set. So "-attraction 2 -attraction x" keeps 2 as valid.
	 */
	public Arguments(String[] args, int minAttraction, int maxAttraction, int minCirclesFrames, int maxCirclesFrames,
			int minColors, int maxColors, int minDensity, int maxDensity, double minKernelWidth, double maxKernelWidth, 
			double minLabelSizeVariation, double maxLabelSizeVariation, double minLineSizeVariation, double maxLineSizeVariation,
			int minMaxLabelLength, int maxMaxLabelLength, int minMaxNLines, int maxMaxNLines, int minMinClusterSize,int maxMinClusterSize,
			double minMinLineStrength,double maxMinLineStrength,double minMinScore,double maxMinScore,double minMaxScore,double maxMaxScore,
			int minRepulsion,int maxRepulsion, double minResolution, double maxResolution, double minScale, double maxScale,
			int minScoresNormalization, int maxScoresNormalization, int minView, int maxView, int minVisualization, int maxVisualization,
			double minZoomLevel) {
		//A vector to store the invalid options
		invalidArguments = new Vector<String>();
		//A boolean array to store whether the options exist
		argumentExists = new boolean[Arguments.ARGUMENT.length];
		// Kept apart from argumentExists so a caller can tell "option given but its value missing
		// or rejected" (exists true, valid false) from "option not given".
		argumentValueIsValid = new boolean[Arguments.ARGUMENT.length];
		//An object array to store the values of the options
		argumentValue = new Object[Arguments.ARGUMENT.length];
		
		// Stored in a field because the helper methods read tokens through args and index rather
		// than through parameters.
		this.args = args;
			
		index = 0;
		// Every branch moves index forward by at least one token, so the loop ends after at most
		// args.length iterations.
		while(index < args.length) {
			//Cycle through all options to see if they are valid
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[ATTRACTION])) {
				checkAndSetIntegerArgument(ATTRACTION, minAttraction, maxAttraction);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[BLACK_BACKGROUND])) {
				checkAndSetBooleanArgument(BLACK_BACKGROUND, true);
			} else	
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[CIRCLES_FRAMES])) {
				// The accepted command-line value is shifted one above the bounds passed in: with
				// minCirclesFrames 0 and maxCirclesFrames 2, only "1", "2" or "3" are accepted.
				checkAndSetIntegerArgument(CIRCLES_FRAMES, minCirclesFrames + 1, maxCirclesFrames + 1);
			} else	
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[CLUSTER_COLORS])) {
				checkAndSetFileArgument(CLUSTER_COLORS);
			} else		
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[COLORED_LINES])) {
				checkAndSetBooleanArgument(COLORED_LINES, true);
			} else	
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[COLORS])) {
				checkAndSetIntegerArgument(COLORS, minColors + 1, maxColors + 1);
			} else		
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[CORPUS])) {
				checkAndSetFileArgument(CORPUS);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[COUNTING_METHOD])) {
				// Only the values 1 and 2 are accepted, independent of the constructor bounds.
				checkAndSetIntegerArgument(COUNTING_METHOD, 1, 2);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[CURVED_LINES])) {
				checkAndSetBooleanArgument(CURVED_LINES, true);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[DENSITY])) {
				checkAndSetIntegerArgument(DENSITY, minDensity + 1, maxDensity + 1);
			} else		
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[DENSITY_COLORS])) {
				checkAndSetFileArgument(DENSITY_COLORS);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[DENSITY_VISUALIZATION])) {
				// hasValue false means the option is a bare flag: it is stored as true and no
				// following token is consumed. A token such as "true" written after it is
				// therefore treated as an unknown argument.
				checkAndSetBooleanArgument(DENSITY_VISUALIZATION, false);
			}	else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[ENCODING])) {
				argumentExists[ENCODING] = true;
				index++;
				// Unlike the helpers, this check rejects any token beginning with "-", not just
				// "-" followed by a letter, so the option is left present but invalid.
				if(index < args.length && !args[index].startsWith("-")) {
					String s = args[index];
					try {
						// Charset.isSupported throws IllegalCharsetNameException for a
						// syntactically illegal name; that exception is caught, so such a name
						// just leaves the encoding invalid.
						if(Charset.isSupported(s)) {
							argumentValueIsValid[ENCODING] = true;
							argumentValue[ENCODING] = Charset.forName(s);
						}
					} catch(IllegalCharsetNameException e) {
					}
					// The value token is consumed whether or not the charset was accepted, so an
					// unsupported name is not reparsed as an option.
					index++;
				}
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[FILE_LOCATION])) {
				argumentExists[FILE_LOCATION] = true;
				index++;
				if(index < args.length && !args[index].startsWith("-")) {
					//Check if the file location is valid
					File fileLocation = new File(args[index]);
					// Only a path naming an existing directory is accepted; a regular file or a
					// missing path leaves FILE_LOCATION present but invalid, with the token still
					// consumed.
					if(fileLocation.isDirectory() && fileLocation.exists()) {
						argumentValueIsValid[FILE_LOCATION] = true;
						argumentValue[FILE_LOCATION] = fileLocation;
					}
					index++;
				}
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[GML])) {
				checkAndSetFileArgument(GML);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[KERNEL_WIDTH])) {
				checkAndSetDoubleArgument(KERNEL_WIDTH, minKernelWidth, maxKernelWidth);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[LABEL_SIZE_VARIATION])) {
				checkAndSetDoubleArgument(LABEL_SIZE_VARIATION, minLabelSizeVariation, maxLabelSizeVariation);
			} else		
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[LARGEST_COMPONENT])) {
				checkAndSetBooleanArgument(LARGEST_COMPONENT, false);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[LINE_SIZE_VARIATION])) {
				checkAndSetDoubleArgument(LINE_SIZE_VARIATION, minLineSizeVariation, maxLineSizeVariation);
			} else		
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[MAP])) {
				checkAndSetFileArgument(MAP);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[MAX_LABEL_LENGTH])) {
				checkAndSetIntegerArgument(MAX_LABEL_LENGTH, minMaxLabelLength, maxMaxLabelLength);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[MAX_N_LINES])) {
				checkAndSetIntegerArgument(MAX_N_LINES, minMaxNLines, maxMaxNLines);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[MAX_SCORE])) {
				checkAndSetDoubleArgument(MAX_SCORE, minMaxScore, maxMaxScore);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[MERGE_SMALL_CLUSTERS])) {
				checkAndSetBooleanArgument(MERGE_SMALL_CLUSTERS, true);
			} else	
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[MIN_CLUSTER_SIZE])) {
				checkAndSetIntegerArgument(MIN_CLUSTER_SIZE, minMinClusterSize, maxMinClusterSize);
			} else		
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[MIN_LINE_STRENGTH])) {
				checkAndSetDoubleArgument(MIN_LINE_STRENGTH, minMinLineStrength, maxMinLineStrength);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[MIN_N_OCCURRENCES])) {
				// The lower bound is 1 and the upper bound is the largest int, so any positive int
				// is accepted.
				checkAndSetIntegerArgument(MIN_N_OCCURRENCES, 1, Integer.MAX_VALUE);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[MIN_N_SCORE_OCCURRENCES])) {
				checkAndSetIntegerArgument(MIN_N_SCORE_OCCURRENCES, 1, Integer.MAX_VALUE);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[MIN_SCORE])) {
				checkAndSetDoubleArgument(MIN_SCORE, minMinScore, maxMinScore);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[N_TERMS])) {
				// Any int of 3 or more is accepted.
				checkAndSetIntegerArgument(N_TERMS, 3, Integer.MAX_VALUE);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[NETWORK])) {
				checkAndSetFileArgument(NETWORK);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[NETWORK_VISUALIZATION])) {
				checkAndSetBooleanArgument(NETWORK_VISUALIZATION, false);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[NO_CLUSTERING])) {
				checkAndSetBooleanArgument(NO_CLUSTERING, false);
			}	else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[NORMALIZED_LINES])) {
				checkAndSetBooleanArgument(NORMALIZED_LINES, true);
			} else		
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[OVERLAY_COLORS])) {
				checkAndSetFileArgument(OVERLAY_COLORS);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[OVERLAY_VISUALIZATION])) {
				checkAndSetBooleanArgument(OVERLAY_VISUALIZATION, false);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[PAJEK_NETWORK])) {
				checkAndSetFileArgument(PAJEK_NETWORK);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[PAJEK_PARTITION])) {
				checkAndSetFileArgument(PAJEK_PARTITION);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[PAJEK_VECTOR])) {
				checkAndSetFileArgument(PAJEK_VECTOR);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[PAN_STEP_SIZE])) {
				// Both ends are inclusive, so "0" and "1" are accepted while "1.5" is not.
				checkAndSetDoubleArgument(PAN_STEP_SIZE, 0, 1);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[REPULSION])) {
				checkAndSetIntegerArgument(REPULSION, minRepulsion, maxRepulsion);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[RESOLUTION])) {
				checkAndSetDoubleArgument(RESOLUTION, minResolution, maxResolution);
			}	else	
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[RUN_CLUSTERING])) {
				checkAndSetBooleanArgument(RUN_CLUSTERING, false);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[RUN_LAYOUT])) {
				checkAndSetBooleanArgument(RUN_LAYOUT, false);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_GML])) {
				checkAndSetFileArgument(SAVE_GML);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_MAP])) {
				checkAndSetFileArgument(SAVE_MAP);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_NETWORK])) {
				checkAndSetFileArgument(SAVE_NETWORK);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_PAJEK_NETWORK])) {
				checkAndSetFileArgument(SAVE_PAJEK_NETWORK);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_PAJEK_PARTITION])) {
				checkAndSetFileArgument(SAVE_PAJEK_PARTITION);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_PAJEK_VECTOR])) {
				checkAndSetFileArgument(SAVE_PAJEK_VECTOR);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_SCREENSHOT_BMP])) {
				checkAndSetFileArgument(SAVE_SCREENSHOT_BMP);
			} else 
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_SCREENSHOT_EMF])) {
				checkAndSetFileArgument(SAVE_SCREENSHOT_EMF);
			} else 
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_SCREENSHOT_EPS])) {
				checkAndSetFileArgument(SAVE_SCREENSHOT_EPS);
			} else 
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_SCREENSHOT_GIF])) {
				checkAndSetFileArgument(SAVE_SCREENSHOT_GIF);
			} else 
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_SCREENSHOT_JPG])) {
				checkAndSetFileArgument(SAVE_SCREENSHOT_JPG);
			} else 
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_SCREENSHOT_PDF])) {
				checkAndSetFileArgument(SAVE_SCREENSHOT_PDF);
			} else 
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_SCREENSHOT_PNG])) {
				checkAndSetFileArgument(SAVE_SCREENSHOT_PNG);
			} else 
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_SCREENSHOT_SVG])) {
				checkAndSetFileArgument(SAVE_SCREENSHOT_SVG);
			} else 
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[SAVE_SCREENSHOT_SWF])) {
				checkAndSetFileArgument(SAVE_SCREENSHOT_SWF);
			} else 
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[SCALE])) {
				checkAndSetDoubleArgument(SCALE, minScale, maxScale);
			} else		
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[SCORE_COLORS])) {
				checkAndSetFileArgument(SCORE_COLORS);
			} else	
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[SCORES])) {
				checkAndSetFileArgument(SCORES);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[SCORES_NORMALIZATION])) {
				checkAndSetIntegerArgument(SCORES_NORMALIZATION, minScoresNormalization + 1, maxScoresNormalization + 1);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[SHOW_ITEM])) {
				// Any token that is not another option is accepted unchanged as the value.
				checkAndSetStringArgument(SHOW_ITEM);
			} else	
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[SKIP_CLUSTERING])) {
				checkAndSetBooleanArgument(SKIP_CLUSTERING, false);
			} else		
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[THESAURUS])) {
				checkAndSetFileArgument(THESAURUS);
			} else	
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[VIEW])) {
				checkAndSetIntegerArgument(VIEW, minView + 1, maxView + 1);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[VIEW_ONLY])) {
				checkAndSetBooleanArgument(VIEW_ONLY, false);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[VISUALIZATION])) {
				checkAndSetIntegerArgument(VISUALIZATION, minVisualization + 1, maxVisualization + 1);
			} else		
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[WHITE_BACKGROUND])) {
				checkAndSetBooleanArgument(WHITE_BACKGROUND, true);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[ZOOM_LEVEL])) {
				// The upper bound is Double.MAX_VALUE, so "Infinity" parses but fails the range
				// check and is left invalid.
				checkAndSetDoubleArgument(ZOOM_LEVEL, minZoomLevel, Double.MAX_VALUE);
			} else
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[ZOOM_SPEED])) {
				checkAndSetDoubleArgument(ZOOM_SPEED, 0, 1);
			} else		
			if(args[index].equalsIgnoreCase(Arguments.ARGUMENT[ZOOM_STEP_SIZE])) {
				checkAndSetDoubleArgument(ZOOM_STEP_SIZE, 0, 1);
			} else	
			{ //Otherwise, it is invalid
				// Reached for tokens that match no option name, including value tokens a helper
				// did not consume, such as "false" after a bare flag. Each is recorded and skipped
				// one at a time.
				invalidArguments.add(args[index]);	
				index++;
			}
			
		}		
	}
	
	public static String getArgumentLabel(int argument) {
		// Throws ArrayIndexOutOfBoundsException for a number outside 0 to 72.
		return Arguments.ARGUMENT[argument];
	}
	
	public boolean containsInvalidArgument() {
		// True as soon as one unrecognised token was seen.
		if(invalidArguments.size() > 0)
			return true;
		
		return false;
	}
	
	public Vector<String> getInvalidArguments() {
		// Returns the vector held by this object itself, so changes made by a caller show in later
		// calls.
		return invalidArguments;
	};
	
	public boolean argumentExists(int argument) {
		return argumentExists[argument];
	}
	
	public boolean argumentValueIsValid(int argument) {
		return argumentValueIsValid[argument];
	}

	public boolean argumentExistsAndValueIsValid(int argument) {
		// Both flags are needed: a value can only be valid when the option was present, but
		// presence alone does not guarantee a usable value.
		if(argumentExists[argument] && argumentValueIsValid[argument])
			return true;
		else
			return false;
	}

	public Object getArgumentValue(int argument) {
		// The value is a boxed Integer, Double or Boolean, a String, a Charset or a File,
		// depending on the option's type. It is null when no occurrence of the option produced an
		// accepted value.
		return argumentValue[argument];
	}
	
	private void checkAndSetBooleanArgument(int argument, boolean hasValue) {
		argumentExists[argument] = true;
		index++;
		// The pattern must match the whole token: a dash followed by a letter. So "-x" ends the
		// value search but "-5" does not. With hasValue false, or at the end of args, or before
		// another option, the flag defaults to true and nothing is consumed.
		if(!hasValue || index >= args.length || args[index].matches("[-][A-Za-z].*")) {
			//The option takes no value, the cursor is past the last element in the array
			//or a new option follows, so no value is specified
			argumentValueIsValid[argument] = true;
			argumentValue[argument] = true;
		} else {
			// "true" and "false" are matched ignoring case. Any other token, for example "yes", is
			// still consumed but leaves the option invalid.
			if(args[index].equalsIgnoreCase("true")) {
				argumentValueIsValid[argument] = true;
				argumentValue[argument] = true;
			} else if(args[index].equalsIgnoreCase("false")) {
				argumentValueIsValid[argument] = true;
				argumentValue[argument] = false;
			}
			index++;
		}		
	}
	
	private void checkAndSetDoubleArgument(int argument, double minValue, double maxValue) {
		argumentExists[argument] = true;
		index++;
		// Because only a dash followed by a letter counts as an option, negative numbers such as
		// "-0.5" are read as values. "NaN" parses but fails both comparisons, so it is rejected.
		if(index < args.length && !args[index].matches("[-][A-Za-z].*")) {
			try {
				double d = Double.parseDouble(args[index]);
				if(d >= minValue && d <= maxValue) {
					argumentValueIsValid[argument] = true;
					argumentValue[argument] = d;
				}
			} catch(NumberFormatException e) {
				
			}
			// The value token is consumed even when it failed to parse or fell out of range, so
			// the next loop iteration starts at the following option.
			index++;
		}		
	}
	
	private void checkAndSetFileArgument(int argument) {
		argumentExists[argument] = true;
		index++;
		// Any non-option token is accepted; no check is made that the path or location exists.
		if(index < args.length && !args[index].matches("[-][A-Za-z].*")) {
			argumentValueIsValid[argument] = true;
			argumentValue[argument] = getFileArgumentURI(args[index]);
			index++;
		}
	}
	
	private void checkAndSetIntegerArgument(int argument, int minValue, int maxValue) {
		argumentExists[argument] = true;
		index++;
		if(index < args.length && !args[index].matches("[-][A-Za-z].*")) {
			try {
				// Decimal text or a number beyond the int range throws NumberFormatException,
				// which leaves the option invalid while the token is still consumed below.
				int i = Integer.parseInt(args[index]);
				if(i >= minValue && i <= maxValue) {
					argumentValueIsValid[argument] = true;
					argumentValue[argument] = i;
				}
			} catch(NumberFormatException e) {
				
			}
			index++;
		}		
	}
	
	private void checkAndSetStringArgument(int argument) {
		argumentExists[argument] = true;
		index++;
		// The value is stored as the raw token, with case and content unchanged.
		if(index < args.length && !args[index].matches("[-][A-Za-z].*")) {
			argumentValueIsValid[argument] = true;
			argumentValue[argument] = args[index];
			index++;
		}
	}
	
	/**
	 * Returns a string usable as a URI either way. Strings with an http, https, ftp, ftps or file
	 * scheme are returned unchanged.
	 */
	private String getFileArgumentURI(String arg) {
		//The input is either a URL (in which case the string starts with its scheme and a colon) or a local path
		if(arg.matches("(https?|ftps?|file):.*")) {
			// A string whose scheme is checked by the pattern above is already a URI, so it is
			// passed through as is.
			return arg;
		} else {
			// Any other string is treated as a local path; File.toURI resolves a relative path
			// against the working directory, giving an absolute file URI.
			return new File(arg).toURI().toString();
		}
	}
}
