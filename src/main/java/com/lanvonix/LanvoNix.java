package com.lanvonix;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The main window of LanvoNix.
 */
public class LanvoNix extends JFrame
{
	private static final long serialVersionUID = 1L;

	public static final String TITLE = "LanvoNix";

	// Ranges of the command-line values, checked by Arguments.
	public static final int MIN_ATTRACTION = -9;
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
	public static final int MAX_MAX_N_LINES = ItemLinkVisualization.MAX_N_ITEM_LINKS;
	public static final int MIN_MIN_CLUSTER_SIZE = 1;
	public static final int MAX_MIN_CLUSTER_SIZE = 1000;
	public static final double MIN_MIN_LINE_STRENGTH = 0;
	public static final double MAX_MIN_LINE_STRENGTH = Double.MAX_VALUE;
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
	public static final double MIN_ZOOM_LEVEL = 1;

	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(new LanvoNixStartup(args));
	}

	public LanvoNix()
	{
		super(TITLE);
		// The start-up's timer thread would keep the JVM running after the window closes.
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		setPreferredSize(new Dimension(1000, 700));

		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		fileMenu.add(new AbstractAction("Exit")
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				dispose();
				System.exit(0);
			}
		});
		menuBar.add(fileMenu);
		setJMenuBar(menuBar);

		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * Parses the command-line arguments and reports those that are invalid.
	 */
	public void processArguments(String[] args)
	{
		Arguments arguments = new Arguments(args, MIN_ATTRACTION, MAX_ATTRACTION, MIN_CIRCLES_FRAMES, MAX_CIRCLES_FRAMES,
				MIN_COLORS, MAX_COLORS, MIN_DENSITY, MAX_DENSITY, MIN_KERNEL_WIDTH, MAX_KERNEL_WIDTH,
				MIN_LABEL_SIZE_VARIATION, MAX_LABEL_SIZE_VARIATION, MIN_LINE_SIZE_VARIATION, MAX_LINE_SIZE_VARIATION,
				MIN_MAX_LABEL_LENGTH, MAX_MAX_LABEL_LENGTH, MIN_MAX_N_LINES, MAX_MAX_N_LINES,
				MIN_MIN_CLUSTER_SIZE, MAX_MIN_CLUSTER_SIZE, MIN_MIN_LINE_STRENGTH, MAX_MIN_LINE_STRENGTH,
				MIN_SCORE, MAX_SCORE, MIN_SCORE, MAX_SCORE, MIN_REPULSION, MAX_REPULSION,
				MIN_RESOLUTION, MAX_RESOLUTION, MIN_SCALE, MAX_SCALE, MIN_SCORES_NORMALIZATION, MAX_SCORES_NORMALIZATION,
				MIN_VIEW, MAX_VIEW, MIN_VISUALIZATION, MAX_VISUALIZATION, MIN_ZOOM_LEVEL);

		Vector<String> invalid = new Vector<String>(arguments.getInvalidArguments());
		for (int i = 0; i < Arguments.ARGUMENT.length; i++)
			if (arguments.argumentExists(i) && !arguments.argumentValueIsValid(i))
				invalid.add(Arguments.getArgumentLabel(i));
		if (!invalid.isEmpty())
			JOptionPane.showMessageDialog(this, "Invalid arguments: " + String.join(" ", invalid), "Error", JOptionPane.ERROR_MESSAGE);
	}
}
