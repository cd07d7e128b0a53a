/*
 * Sets up the desktop UI and opens the main window, with a splash screen possibly showing
 * meanwhile. It installs the Substance look-and-feel, shrinks every ".font" UI default to 11
 * points, registers four bundled fonts and tunes tooltip timing. It then builds the window, closes
 * the splash and shows the window. Look-and-feel and font failures are swallowed, so startup
 * always goes on to the window.
 */
package com.lanvonix;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.SplashScreen;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Timer;

import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.FontUIResource;

import org.pushingpixels.substance.api.skin.SubstanceBusinessBlackSteelLookAndFeel;

class LanvoNix$1 implements Runnable
{
	private final String[] args;

	LanvoNix$1(String[] args)
	{
		this.args = args;
	}

	public void run()
	{
		SplashScreen splashScreen;
		LanvoNix main;

		// Fetched before the window is built so the splash stays up during construction; null when
		// no splash was configured.
		splashScreen = SplashScreen.getSplashScreen();

		System.setProperty("sun.awt.noerasebackground", "true");
		Toolkit.getDefaultToolkit().setDynamicLayout(false);

		try
		{
			UIManager.setLookAndFeel(new SubstanceBusinessBlackSteelLookAndFeel());
			UIManager.put("substancelaf.addWidgets", true);

			// Set the size of all UI fonts to 11
			UIDefaults defaults = UIManager.getDefaults();
			// Runs after setLookAndFeel so it resizes the defaults the new look-and-feel
			// installed; a 13-point font keeps its name and style and becomes 11-point.
			for (Enumeration e = defaults.keys(); e.hasMoreElements();)
			{
				Object key = e.nextElement();
				if (key instanceof String && ((String) key).endsWith(".font"))
				{
					// Assumes every value under a key ending in ".font" is a FontUIResource.
					FontUIResource font = (FontUIResource) UIManager.get(key);
					defaults.put(key, new FontUIResource(font.getFontName(), font.getStyle(), 11));
				}
			}
		}
		catch (UnsupportedLookAndFeelException e)
		{
		}

		try
		{
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			// Registered in order, so the first failing font skips the rest.
			ge.registerFont(createFont("Amble-Regular.ttf"));
			ge.registerFont(createFont("FiraSans-Regular.otf"));
			ge.registerFont(createFont("OpenSans-Regular.ttf"));
			ge.registerFont(createFont("SourceSansPro-Regular.otf"));
		}
		catch (IOException | FontFormatException e)
		{
		}

		ToolTipManager.sharedInstance().setInitialDelay(100);
		// Integer.MAX_VALUE keeps a tooltip up until the pointer leaves.
		ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);

		main = new LanvoNix();

		if (splashScreen != null)
			splashScreen.close();

		main.setVisible(true);
		main.toFront();

		// Runs LanvoNix$1$1 with the window and the arguments 500 ms after the window is shown.
		new Timer().schedule(new LanvoNix$1$1(this, main, args), 500);
	}

	/**
	 * Loads the font from a resource beside this class; try-with-resources closes the stream, and
	 * the TrueType format is requested for the .otf files too.
	 */
	private Font createFont(String name) throws IOException, FontFormatException
	{
		try (InputStream in = getClass().getResourceAsStream(name))
		{
			return Font.createFont(Font.TRUETYPE_FONT, in);
		}
	}
}
