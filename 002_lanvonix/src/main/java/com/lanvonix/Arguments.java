/*
 * Turns a command-line token array into per-option state that the rest of the program queries by
 * integer index. The constructor walks the tokens once from left to right. Each recognised flag is
 * matched case-insensitively and marks its slot as present. A type-specific helper then decides
 * whether the next token is a value, and parses and range-checks it. The outcome goes into three
 * parallel arrays (present, valid, value), all indexed by the public constants, and tokens that
 * match no flag are collected in a list. Callers inspect the result only after construction,
 * through the query methods, and must cast the stored Object to the type that option's parser
 * produced.
 */
package com.lanvonix;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.Vector;

/**
 * This class contains the arguments for LanvoNix. All arguments start with a hyphen.
 *
 * The class contains a list of all valid arguments and checks whether any arguments
 * are invalid.  In addition, the class provides methods for checking whether 
 * arguments are present and whether they have valid values.
 *
 */
public class Arguments
{
    //Arguments
    public static final int ATTRACTION = 0;
    /**
     * Each constant is an index into ARGUMENT and into the three per-option arrays, so the numbers
     * must run densely from 0 and follow the order of the ARGUMENT strings; adding an option means
     * inserting its string at the matching position and renumbering every later constant.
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
    public static final int JSON = 15;
    public static final int KERNEL_WIDTH = 16;
    public static final int LABEL_SIZE_VARIATION = 17;
    public static final int LARGEST_COMPONENT = 18;
    public static final int LINE_SIZE_VARIATION = 19;
    public static final int MAP = 20;
    public static final int MAX_LABEL_LENGTH = 21;
    public static final int MAX_N_LINES = 22;
    public static final int MAX_SCORE = 23;
    public static final int MERGE_SMALL_CLUSTERS = 24;
    public static final int MIN_CLUSTER_SIZE = 25;
    public static final int MIN_LINE_STRENGTH = 26;
    public static final int MIN_N_OCCURRENCES = 27;
    public static final int MIN_N_SCORE_OCCURRENCES = 28;
    public static final int MIN_SCORE = 29;
    public static final int N_TERMS = 30;    
    public static final int NETWORK = 31;
    public static final int NETWORK_VISUALIZATION = 32;
    public static final int NO_CLUSTERING = 33;
    public static final int NORMALIZED_LINES = 34;
    public static final int OVERLAY_COLORS = 35;
    public static final int OVERLAY_VISUALIZATION = 36;
    public static final int PAJEK_NETWORK = 37;
    public static final int PAJEK_PARTITION = 38;
    public static final int PAJEK_VECTOR = 39;
    public static final int PAN_STEP_SIZE = 40;
    public static final int REPULSION = 41;
    public static final int RESOLUTION = 42;
    public static final int RUN_CLUSTERING = 43;
    public static final int RUN_LAYOUT = 44;
    public static final int SAVE_GML = 45;
    public static final int SAVE_JSON = 46;
    public static final int SAVE_MAP = 47;
    public static final int SAVE_NETWORK = 48;
    public static final int SAVE_PAJEK_NETWORK = 49;
    public static final int SAVE_PAJEK_PARTITION = 50;
    public static final int SAVE_PAJEK_VECTOR = 51;
    public static final int SAVE_SCREENSHOT_BMP = 52;
    public static final int SAVE_SCREENSHOT_EMF = 53;
    public static final int SAVE_SCREENSHOT_EPS = 54;
    public static final int SAVE_SCREENSHOT_GIF = 55;
    public static final int SAVE_SCREENSHOT_JPG = 56;
    public static final int SAVE_SCREENSHOT_PDF = 57;
    public static final int SAVE_SCREENSHOT_PNG = 58;
    public static final int SAVE_SCREENSHOT_SVG = 59;
    public static final int SAVE_SCREENSHOT_SWF = 60;
    public static final int SAVE_SCREENSHOT_TIFF = 61;
    public static final int SCALE = 62;
    public static final int SCORE_COLORS = 63;
    public static final int SCORES = 64;
    public static final int SCORES_NORMALIZATION = 65;
    public static final int SHOW_ITEM = 66;
    public static final int SKIP_CLUSTERING = 67;
    public static final int THESAURUS = 68;
    public static final int VIEW = 69;
    public static final int VIEW_ONLY = 70;
    public static final int VISUALIZATION = 71;
    public static final int WHITE_BACKGROUND = 72;
    public static final int ZOOM_LEVEL = 73;
    public static final int ZOOM_SPEED = 74;
    public static final int ZOOM_STEP_SIZE = 75;
    
    //Argument strings
    public static final String ARGUMENT[] = {"-attraction", "-black_background",
        "-circles_frames", "-cluster_colors", "-colored_lines", "-colors", "-corpus",
        "-counting_method", "-curved_lines", "-density", "-density_colors",
        "-density_visualization", "-encoding", "-file_location", "-gml", "-json",
        "-kernel_width", "-label_size_variation", "-largest_component", "-line_size_variation",
        "-map", "-max_label_length", "-max_n_lines", "-max_score",
        "-merge_small_clusters", "-min_cluster_size", "-min_line_strength",
        "-min_n_occurrences", "-min_n_score_occurrences", "-min_score",
        "-n_terms", "-network", "-network_visualization", "-no_clustering",
        "-normalized_lines", "-overlay_colors", "-overlay_visualization", "-pajek_network",
        "-pajek_partition", "-pajek_vector", "-pan_step_size", "-repulsion", "-resolution",
        "-run_clustering", "-run_layout", "-save_gml", "-save_json", "-save_map",
        "-save_network", "-save_pajek_network", "-save_pajek_partition",
        "-save_pajek_vector", "-save_screenshot_bmp", "-save_screenshot_emf",
        "-save_screenshot_eps", "-save_screenshot_gif", "-save_screenshot_jpg",
        "-save_screenshot_pdf", "-save_screenshot_png", "-save_screenshot_svg",
        "-save_screenshot_swf", "-save_screenshot_tiff", "-scale", "-score_colors",
        "-scores", "-scores_normalization", "-show_item", "-skip_clustering",
        "-thesaurus", "-view", "-view_only", "-visualization", "-white_background",
        "-zoom_level", "-zoom_speed", "-zoom_step_size"};
    
    /**
     * Held as a field because the checkAndSet helpers read the token at i and the token after it
     * instead of receiving them as parameters.
     */
    private String[] args;
    
    //Index of the argument currently being parsed
    private int i;
    
    //Flag indicating whether an argument exists
    private boolean argumentExists[] = new boolean[ARGUMENT.length];
    
    //Flag indicating whether an argument has a valid value
    private boolean argumentValueIsValid[] = new boolean[ARGUMENT.length];
        
    //Argument value
    private Object argumentValue[] = new Object[ARGUMENT.length];
        
    //Contains the invalid values that were set by the user
    private Vector<String> invalidArguments = new Vector<String>();     
       
    /**
     * Constructs the arguments object by taking the args from the command line and 
     * providing a list of invalid arguments, when present.
     * @param args from command line
     */
    public Arguments(String args[], int minAttraction, int maxAttraction, 
                     int minCirclesFrames, int maxCirclesFrames, 
                     int minColors, int maxColors, 
                     int minDensity, int maxDensity, 
                     double minKernelWidth, double maxKernelWidth, 
                     double minLabelSizeVariation, double maxLabelSizeVariation,
                     double minLineSizeVariation, double maxLineSizeVariation,
                     int minMaxLabelLength, int maxMaxLabelLength,
                     int minMaxNLines, int maxMaxNLines,
                     int minMinClusterSize, int maxMinClusterSize,
                     double minMinLineStrength, double maxMinLineStrength,
                     double minMinScore, double maxMinScore,
                     double minMaxScore, double maxMaxScore,
                     int minRepulsion, int maxRepulsion,
                     double minResolution, double maxResolution,
                     double minScale, double maxScale,
                     int minScoresNormalization, int maxScoresNormalization,
                     int minView, int maxView,
                     int minVisualization, int maxVisualization,
                     double minZoomLevel)                      
    {
        // Assigned before the loop because every helper called from the loop dereferences this
        // field.
        this.args = args;
        
        //All possible arguments; each branch advances i
        i = 0;
        // Every branch moves i forward by at least one, either past the flag alone or past the
        // flag and one value token, so the loop ends. For example, {"-colors", "5", "-foo"} has
        // the colors branch consume indices 0 and 1, then "-foo" at index 2 falls to the final
        // else and is recorded as invalid.
        while (i < args.length)
        {
            //Consistent with order in ARGUMENT array
            if (args[i].equalsIgnoreCase(ARGUMENT[ATTRACTION]))
                checkAndSetIntegerArgument(ATTRACTION, minAttraction, maxAttraction);
            else if (args[i].equalsIgnoreCase(ARGUMENT[BLACK_BACKGROUND]))
                checkAndSetBooleanArgument(BLACK_BACKGROUND, true);
            else if (args[i].equalsIgnoreCase(ARGUMENT[CIRCLES_FRAMES]))
                checkAndSetIntegerArgument(CIRCLES_FRAMES, minCirclesFrames + 1, maxCirclesFrames + 1);        
            else if (args[i].equalsIgnoreCase(ARGUMENT[CLUSTER_COLORS]))
                checkAndSetFileArgument(CLUSTER_COLORS);
            else if (args[i].equalsIgnoreCase(ARGUMENT[COLORED_LINES]))
                checkAndSetBooleanArgument(COLORED_LINES, true);
            else if (args[i].equalsIgnoreCase(ARGUMENT[COLORS]))
                checkAndSetIntegerArgument(COLORS, minColors + 1, maxColors + 1);
            else if (args[i].equalsIgnoreCase(ARGUMENT[CORPUS]))
                checkAndSetFileArgument(CORPUS);
            else if (args[i].equalsIgnoreCase(ARGUMENT[COUNTING_METHOD]))
                checkAndSetIntegerArgument(COUNTING_METHOD, 1, 2);
            else if (args[i].equalsIgnoreCase(ARGUMENT[CURVED_LINES]))
                checkAndSetBooleanArgument(CURVED_LINES, true);
            else if (args[i].equalsIgnoreCase(ARGUMENT[DENSITY]))
                checkAndSetIntegerArgument(DENSITY, minDensity + 1, maxDensity + 1);
            else if (args[i].equalsIgnoreCase(ARGUMENT[DENSITY_COLORS]))
                checkAndSetFileArgument(DENSITY_COLORS);
            else if (args[i].equalsIgnoreCase(ARGUMENT[DENSITY_VISUALIZATION]))
                checkAndSetBooleanArgument(DENSITY_VISUALIZATION, false);
            else if (args[i].equalsIgnoreCase(ARGUMENT[ENCODING]))
            {
                // Encoding is parsed inline rather than through a helper because its value is a
                // Charset object. The flag counts as present even when no usable name follows, in
                // which case the valid flag stays false and the value stays null.
                argumentExists[ENCODING] = true;
                i++;
                
                // Unlike the helpers, which treat a token as the next flag only when a letter
                // follows the hyphen, this test rejects any token starting with a hyphen. A
                // following token of that form is therefore left for the loop to examine as a
                // flag.
                if ((i < args.length) && !args[i].startsWith("-"))
                {
                    // A charset name is resolved through the standard Charset registry, so the
                    // accepted names and aliases depend on the running Java platform.
                    final String encoding = args[i];
                    
                    // Charset.isSupported throws IllegalCharsetNameException for syntactically
                    // illegal names. Catching it leaves the option present but not valid, and
                    // still lets the token be consumed below.
                    try
                    {
                        if (Charset.isSupported(encoding))
                        {
                            argumentValueIsValid[ENCODING] = true;
                            // Charset.forName is only reached after isSupported returned true, so
                            // this lookup succeeds for the same name.
                            argumentValue[ENCODING] = Charset.forName(encoding);
                        }
                    }
                    catch (IllegalCharsetNameException e)
                    {
                    }

                    // The value token is consumed whether or not it named a supported charset, so
                    // a bad name is not re-read as an unrecognised flag.
                    i++;
                }
            }
            else if (args[i].equalsIgnoreCase(ARGUMENT[FILE_LOCATION]))
            {
                // As with encoding, the option is marked present before a value is seen. A missing
                // or rejected directory shows up only through argumentValueIsValid.
                argumentExists[FILE_LOCATION] = true;
                i++;
                
                if ((i < args.length) && !args[i].startsWith("-"))
                {
                    // A relative path is resolved against the process working directory when the
                    // checks below run.
                    final File fileLocation = new File(args[i]);
                                        
                    // The value is accepted only if it names a directory that exists at parse
                    // time. It is stored as a File, unlike the file-type options, which store URI
                    // strings.
                    if (fileLocation.isDirectory() && fileLocation.exists())
                    {
                        argumentValueIsValid[FILE_LOCATION] = true;
                        argumentValue[FILE_LOCATION] = fileLocation;
                    }

                    // Consumed even when the directory check failed, for the same reason as the
                    // encoding value.
                    i++;
                }
            }
            else if (args[i].equalsIgnoreCase(ARGUMENT[GML]))
                checkAndSetFileArgument(GML);
            else if (args[i].equalsIgnoreCase(ARGUMENT[JSON]))
                checkAndSetFileArgument(JSON);
            else if (args[i].equalsIgnoreCase(ARGUMENT[KERNEL_WIDTH]))
                checkAndSetDoubleArgument(KERNEL_WIDTH, minKernelWidth, maxKernelWidth);
            else if (args[i].equalsIgnoreCase(ARGUMENT[LABEL_SIZE_VARIATION]))
                checkAndSetDoubleArgument(LABEL_SIZE_VARIATION, minLabelSizeVariation, maxLabelSizeVariation);
            else if (args[i].equalsIgnoreCase(ARGUMENT[LARGEST_COMPONENT]))
                checkAndSetBooleanArgument(LARGEST_COMPONENT, false);
            else if (args[i].equalsIgnoreCase(ARGUMENT[LINE_SIZE_VARIATION]))
                checkAndSetDoubleArgument(LINE_SIZE_VARIATION, minLineSizeVariation, maxLineSizeVariation);
            else if (args[i].equalsIgnoreCase(ARGUMENT[MAP]))
                checkAndSetFileArgument(MAP);
            else if (args[i].equalsIgnoreCase(ARGUMENT[MAX_LABEL_LENGTH]))
                checkAndSetIntegerArgument(MAX_LABEL_LENGTH, minMaxLabelLength, maxMaxLabelLength);
            else if (args[i].equalsIgnoreCase(ARGUMENT[MAX_N_LINES]))
                checkAndSetIntegerArgument(MAX_N_LINES, minMaxNLines, maxMaxNLines);
            else if (args[i].equalsIgnoreCase(ARGUMENT[MAX_SCORE]))
                checkAndSetDoubleArgument(MAX_SCORE, minMaxScore, maxMaxScore);
            else if (args[i].equalsIgnoreCase(ARGUMENT[MERGE_SMALL_CLUSTERS]))
                checkAndSetBooleanArgument(MERGE_SMALL_CLUSTERS, true);
            else if (args[i].equalsIgnoreCase(ARGUMENT[MIN_CLUSTER_SIZE]))
                checkAndSetIntegerArgument(MIN_CLUSTER_SIZE, minMinClusterSize, maxMinClusterSize);
            else if (args[i].equalsIgnoreCase(ARGUMENT[MIN_LINE_STRENGTH]))
                checkAndSetDoubleArgument(MIN_LINE_STRENGTH, minMinLineStrength, maxMinLineStrength);
            else if (args[i].equalsIgnoreCase(ARGUMENT[MIN_N_OCCURRENCES]))
                checkAndSetIntegerArgument(MIN_N_OCCURRENCES, 1, Integer.MAX_VALUE);
            else if (args[i].equalsIgnoreCase(ARGUMENT[MIN_N_SCORE_OCCURRENCES]))
                checkAndSetIntegerArgument(MIN_N_SCORE_OCCURRENCES, 1, Integer.MAX_VALUE);
            else if (args[i].equalsIgnoreCase(ARGUMENT[MIN_SCORE]))
                checkAndSetDoubleArgument(MIN_SCORE, minMinScore, maxMinScore);
            else if (args[i].equalsIgnoreCase(ARGUMENT[N_TERMS]))
                checkAndSetIntegerArgument(N_TERMS, 3, Integer.MAX_VALUE);
            else if (args[i].equalsIgnoreCase(ARGUMENT[NETWORK]))
                checkAndSetFileArgument(NETWORK);
            else if (args[i].equalsIgnoreCase(ARGUMENT[NETWORK_VISUALIZATION]))
                checkAndSetBooleanArgument(NETWORK_VISUALIZATION, false);
            else if (args[i].equalsIgnoreCase(ARGUMENT[NO_CLUSTERING]))
                checkAndSetBooleanArgument(NO_CLUSTERING, false);
            else if (args[i].equalsIgnoreCase(ARGUMENT[NORMALIZED_LINES]))
                checkAndSetBooleanArgument(NORMALIZED_LINES, true);
            else if (args[i].equalsIgnoreCase(ARGUMENT[OVERLAY_COLORS]))
                checkAndSetFileArgument(OVERLAY_COLORS);
            else if (args[i].equalsIgnoreCase(ARGUMENT[OVERLAY_VISUALIZATION]))
                checkAndSetBooleanArgument(OVERLAY_VISUALIZATION, false);
            else if (args[i].equalsIgnoreCase(ARGUMENT[PAJEK_NETWORK]))
                checkAndSetFileArgument(PAJEK_NETWORK);
            else if (args[i].equalsIgnoreCase(ARGUMENT[PAJEK_PARTITION]))
                checkAndSetFileArgument(PAJEK_PARTITION);
            else if (args[i].equalsIgnoreCase(ARGUMENT[PAJEK_VECTOR]))
                checkAndSetFileArgument(PAJEK_VECTOR);
            else if (args[i].equalsIgnoreCase(ARGUMENT[PAN_STEP_SIZE]))
                checkAndSetDoubleArgument(PAN_STEP_SIZE, 0.0d, 1.0d);
            else if (args[i].equalsIgnoreCase(ARGUMENT[REPULSION]))
                checkAndSetIntegerArgument(REPULSION, minRepulsion, maxRepulsion);
            else if (args[i].equalsIgnoreCase(ARGUMENT[RESOLUTION]))
                checkAndSetDoubleArgument(RESOLUTION, minResolution, maxResolution);
            else if (args[i].equalsIgnoreCase(ARGUMENT[RUN_CLUSTERING]))
                checkAndSetBooleanArgument(RUN_CLUSTERING, false);
            else if (args[i].equalsIgnoreCase(ARGUMENT[RUN_LAYOUT]))
                checkAndSetBooleanArgument(RUN_LAYOUT, false);
            else if (args[i].equalsIgnoreCase(ARGUMENT[SAVE_GML]))
                checkAndSetFileArgument(SAVE_GML);
            else if (args[i].equalsIgnoreCase(ARGUMENT[SAVE_JSON]))
                checkAndSetFileArgument(SAVE_JSON);
            else if (args[i].equalsIgnoreCase(ARGUMENT[SAVE_MAP]))
                checkAndSetFileArgument(SAVE_MAP);
            else if (args[i].equalsIgnoreCase(ARGUMENT[SAVE_NETWORK]))
                checkAndSetFileArgument(SAVE_NETWORK);
            else if (args[i].equalsIgnoreCase(ARGUMENT[SAVE_PAJEK_NETWORK]))
                checkAndSetFileArgument(SAVE_PAJEK_NETWORK);
            else if (args[i].equalsIgnoreCase(ARGUMENT[SAVE_PAJEK_PARTITION]))
                checkAndSetFileArgument(SAVE_PAJEK_PARTITION);
            else if (args[i].equalsIgnoreCase(ARGUMENT[SAVE_PAJEK_VECTOR]))
                checkAndSetFileArgument(SAVE_PAJEK_VECTOR);
            else if (args[i].equalsIgnoreCase(ARGUMENT[SAVE_SCREENSHOT_BMP]))
                checkAndSetFileArgument(SAVE_SCREENSHOT_BMP);
            else if (args[i].equalsIgnoreCase(ARGUMENT[SAVE_SCREENSHOT_EMF]))
                checkAndSetFileArgument(SAVE_SCREENSHOT_EMF);    
            else if (args[i].equalsIgnoreCase(ARGUMENT[SAVE_SCREENSHOT_EPS]))
                checkAndSetFileArgument(SAVE_SCREENSHOT_EPS);
            else if (args[i].equalsIgnoreCase(ARGUMENT[SAVE_SCREENSHOT_GIF]))
                checkAndSetFileArgument(SAVE_SCREENSHOT_GIF);
            else if (args[i].equalsIgnoreCase(ARGUMENT[SAVE_SCREENSHOT_JPG]))
                checkAndSetFileArgument(SAVE_SCREENSHOT_JPG);
            else if (args[i].equalsIgnoreCase(ARGUMENT[SAVE_SCREENSHOT_PDF]))
                checkAndSetFileArgument(SAVE_SCREENSHOT_PDF);
            else if (args[i].equalsIgnoreCase(ARGUMENT[SAVE_SCREENSHOT_PNG]))
                checkAndSetFileArgument(SAVE_SCREENSHOT_PNG);
            else if (args[i].equalsIgnoreCase(ARGUMENT[SAVE_SCREENSHOT_SVG]))
                checkAndSetFileArgument(SAVE_SCREENSHOT_SVG);
            else if (args[i].equalsIgnoreCase(ARGUMENT[SAVE_SCREENSHOT_SWF]))
                checkAndSetFileArgument(SAVE_SCREENSHOT_SWF);
            else if (args[i].equalsIgnoreCase(ARGUMENT[SAVE_SCREENSHOT_TIFF]))
                checkAndSetFileArgument(SAVE_SCREENSHOT_TIFF);
            else if (args[i].equalsIgnoreCase(ARGUMENT[SCALE]))
                checkAndSetDoubleArgument(SCALE, minScale, maxScale);
            else if (args[i].equalsIgnoreCase(ARGUMENT[SCORE_COLORS]))
                checkAndSetFileArgument(SCORE_COLORS);
            else if (args[i].equalsIgnoreCase(ARGUMENT[SCORES]))
                checkAndSetFileArgument(SCORES);
            else if (args[i].equalsIgnoreCase(ARGUMENT[SCORES_NORMALIZATION]))
                checkAndSetIntegerArgument(SCORES_NORMALIZATION, minScoresNormalization + 1, maxScoresNormalization + 1);
            else if (args[i].equalsIgnoreCase(ARGUMENT[SHOW_ITEM]))
                checkAndSetStringArgument(SHOW_ITEM);
            else if (args[i].equalsIgnoreCase(ARGUMENT[SKIP_CLUSTERING]))
                checkAndSetBooleanArgument(SKIP_CLUSTERING, false);
            else if (args[i].equalsIgnoreCase(ARGUMENT[THESAURUS]))
                checkAndSetFileArgument(THESAURUS);
            else if (args[i].equalsIgnoreCase(ARGUMENT[VIEW]))
                checkAndSetIntegerArgument(VIEW, minView + 1, maxView + 1);
            else if (args[i].equalsIgnoreCase(ARGUMENT[VIEW_ONLY]))
                checkAndSetBooleanArgument(VIEW_ONLY, false);
            else if (args[i].equalsIgnoreCase(ARGUMENT[VISUALIZATION]))
                checkAndSetIntegerArgument(VISUALIZATION, minVisualization + 1, maxVisualization + 1);
            else if (args[i].equalsIgnoreCase(ARGUMENT[WHITE_BACKGROUND]))
                checkAndSetBooleanArgument(WHITE_BACKGROUND, true);                          
            else if (args[i].equalsIgnoreCase(ARGUMENT[ZOOM_LEVEL]))
                checkAndSetDoubleArgument(ZOOM_LEVEL, minZoomLevel, Double.MAX_VALUE);
            else if (args[i].equalsIgnoreCase(ARGUMENT[ZOOM_SPEED]))
                checkAndSetDoubleArgument(ZOOM_SPEED, 0.0d, 1.0d);
            else if (args[i].equalsIgnoreCase(ARGUMENT[ZOOM_STEP_SIZE]))
                checkAndSetDoubleArgument(ZOOM_STEP_SIZE, 0.0d, 1.0d);
            else
            {
                // Anything that matches no flag ends up here, including a stray value after a flag
                // that takes none. For example, in "-view_only x" the view_only branch consumes
                // only its flag, so "x" is recorded as invalid.
                invalidArguments.add(args[i]);
                // Advancing past the token keeps the scan going, so all unrecognised tokens are
                // collected instead of stopping at the first.
                i++;
            }
        }
    }
    
    /**
     * Get the argument label for an argument
     * @param argument argument
     * @return argument label
     */
    public static String getArgumentLabel(final int argument)
    {
        // The argument must be one of the index constants; any other int is outside the array and
        // throws ArrayIndexOutOfBoundsException.
        return ARGUMENT[argument];
    }
    
    /**
     * Check whether the arguments contain an invalid argument
     */
    public boolean containsInvalidArgument()
    {
        // True as soon as a single token failed to match a flag, independent of whether recognised
        // flags had valid values.
        return invalidArguments.size() > 0;
    }
    
    /**
     * Get the invalid arguments
     */
    public Vector<String> getInvalidArguments()
    {
        // Returns the same Vector the constructor filled, not a copy, so changes made by the
        // caller are visible through containsInvalidArgument.
        return invalidArguments;
    }
    
    /**
     * Check whether an argument exists
     */
    public boolean argumentExists(final int argument)
    {
        // True whenever the flag appeared, even if its value was missing, malformed or out of
        // range. Use argumentExistsAndValueIsValid before reading a value.
        return argumentExists[argument];
    }
    
    /**
     * Check whether an argument has a valid value
     */
    public boolean argumentValueIsValid(final int argument)
    {
        // Only set by the parsers. An option that never appeared is always false here because the
        // arrays start out all false.
        return argumentValueIsValid[argument];
    }
    
    /**
     * Check whether an argument exists and has a valid value
     */
    public boolean argumentExistsAndValueIsValid(final int argument)
    {
        // A boolean flag that takes no value is always valid once present, so for those options
        // this reduces to argumentExists.
        return (argumentExists[argument] && argumentValueIsValid[argument]);
    }
    
    /**
     * Get the valid value of an argument. Make sure that the argument exists and has
     * a valid value before calling this method; otherwise null is returned.
     */
    public Object getArgumentValue(final int argument)
    {
        // The stored type depends on the parser: Integer, Double, Boolean, a URI String for file
        // options, the raw String for show_item, Charset for encoding and File for file_location.
        // Anything not present or not valid is null.
        return argumentValue[argument];
    }
    
    /**
     * Checks and sets a boolean argument. If a value may be specified and is specified,
     * it has to be a boolean and the argument value will be set to that boolean value.
     * Otherwise the argument value will be set to true.
     * 
     * @param argument
     * @param hasValue indicates whether a value for the argument may be specified
     */
    private void checkAndSetBooleanArgument(final int argument, final boolean hasValue)
    {
        // Presence is recorded before inspecting a value, so a rejected value still leaves the
        // flag marked as present.
        argumentExists[argument] = true;
        i++;
        
        // A value is looked for only when the caller allows one and the next token does not look
        // like a flag (a hyphen followed by a letter). With hasValue false the next token is never
        // consumed, so it is always parsed as a new flag or recorded as invalid.
        if (hasValue && (i < args.length) && !args[i].matches("[-][A-Za-z].*"))
        {
            // Matching ignores case, so "TRUE" and "False" are accepted. Any other word, such as
            // "yes", leaves the value unset and invalid even though the token is consumed below.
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
            
            // The token is consumed whether it parsed or not. For example, "-colored_lines maybe"
            // marks the option present but not valid and does not record "maybe" as invalid.
            i++;
        }
        else
        {
            // A bare flag, or a flag followed directly by another flag, means true. For example,
            // "-curved_lines -colors 4" yields true for curved_lines and leaves "-colors" for the
            // next pass.
            argumentValueIsValid[argument] = true;
            argumentValue[argument] = true;
        }
    }
    
    /**
     * Checks and sets a double argument. If a value for the argument is specified, it has to be a
     * double, and it has to be within [min value, max value]. If no value is
     * specified or if the specified value is not a double or if it is outside the range then the argument 
     * value is null.
     * 
     * @param argument
     * @param minValue
     * @param maxValue
     */
    private void checkAndSetDoubleArgument(final int argument, final double minValue, final double maxValue)
    {
        argumentExists[argument] = true;
        i++;
        
        // The flag test needs a letter after the hyphen, so negative numbers such as "-0.5" are
        // taken as values rather than as flags.
        if ((i < args.length) && !args[i].matches("[-][A-Za-z].*"))
        {
            try
            {
                // Double.parseDouble also accepts forms such as "1e-3", "NaN" and "Infinity". NaN
                // fails both comparisons below and is rejected. Infinity exceeds Double.MAX_VALUE,
                // so even the open-ended zoom level range rejects it.
                final double value = Double.parseDouble(args[i]);

                // Both bounds are inclusive. For pan step size in [0.0, 1.0], "1.0" is stored and
                // "1.5" is rejected, leaving the value null.
                if ((value >= minValue) && (value <= maxValue))
                {
                    argumentValueIsValid[argument] = true;
                    argumentValue[argument] = value;
                }

            }
            catch (NumberFormatException e)
            {
            }

            // Always consumes the value token, so a malformed number is reported as an invalid
            // value rather than as an unrecognised argument.
            i++;
        }
    }
    
    /**
     * Checks and sets a file argument. If a value for the argument is specified, it is
     * converted to a URI string. If no value is specified, the argument value is null.
     * 
     * @param argument
     */
    private void checkAndSetFileArgument(final int argument)
    {
        // Used for both input and output files, so nothing here checks that the path exists or is
        // writable.
        argumentExists[argument] = true;
        i++;
        
        // Any non-flag token is accepted as a file value. Only its form is normalised to a URI
        // string; its existence is never checked.
        if ((i < args.length) && !args[i].matches("[-][A-Za-z].*"))
        {
            argumentValueIsValid[argument] = true;
            argumentValue[argument] = getFileArgumentURI(args[i]);
            i++;
        }
    }

    /**
     * Checks and sets an integer argument. If a value for the argument is specified, it has to be an
     * integer, and it has to be within [min value, max value]. If no value is
     * specified or if the specified value is not an integer or if it is outside the range then the argument 
     * value is null.
     * 
     * @param argument
     * @param minValue
     * @param maxValue
     */
    private void checkAndSetIntegerArgument(final int argument, final int minValue, final int maxValue)
    {
        // Presence is recorded first, so a missing value leaves the option present, not valid and
        // null, exactly as in the double parser.
        argumentExists[argument] = true;
        i++;
        
        if ((i < args.length) && !args[i].matches("[-][A-Za-z].*"))
        {        
            try
            {
                // Integer.parseInt rejects decimals such as "2.0" and numbers outside the int
                // range with NumberFormatException, which the catch treats like an out-of-range
                // value.
                final int value = Integer.parseInt(args[i]);

                // Bounds are inclusive and already shifted by the caller for some options. For
                // example, with minView 0 and maxView 2 the constructor passes 1 and 3, so "-view
                // 3" is accepted and stored as 3, unshifted.
                if ((value >= minValue) && (value <= maxValue))
                {
                    argumentValueIsValid[argument] = true;
                    argumentValue[argument] = value;
                }
            }
            catch (NumberFormatException e)
            {
            }

            // Consumed whether parsing succeeded or not, matching the other value parsers.
            i++;
        }
    }
    
    /**
     * Checks and sets a String argument. If no value is
     * specified, the argument value is null.
     * 
     * @param argument
     */
    private void checkAndSetStringArgument(final int argument)
    {
        // Any text not shaped like a flag is accepted verbatim, so validity here means only that a
        // value token was present.
        argumentExists[argument] = true;
        i++;
        
        // A value starting with a hyphen and a letter cannot be given, because it is read as the
        // next flag.
        if ((i < args.length) && !args[i].matches("[-][A-Za-z].*"))
        {
            argumentValueIsValid[argument] = true;
            argumentValue[argument] = args[i];
            // Advancing past the value keeps the constructor loop from seeing it as a flag.
            i++;
        }
    }    
    
    /**
     * Transforms the file string in an URI string with a protocol.
     * 
     * @param filename is either a path + filename, or a URI
     */
    private String getFileArgumentURI(final String filename)
    {
        // A string beginning with one of these schemes is returned as given, without any parsing or
        // checks.
        if (filename.startsWith("http:") || filename.startsWith("https:") || filename.startsWith("ftp:") || filename.startsWith("file:"))
            return filename;
        else
        {
            // A plain path is resolved against the working directory by File.toURI, making the
            // resulting URI absolute.
            final File f = new File(filename);

            // File.toURI yields a "file:" URI with characters such as spaces percent-escaped, and
            // adds a trailing slash when the path is an existing directory. The scheme test above
            // is case-sensitive, so "HTTP:..." takes this branch and is treated as a local path.
            return f.toURI().toString();
        }
    }
}
