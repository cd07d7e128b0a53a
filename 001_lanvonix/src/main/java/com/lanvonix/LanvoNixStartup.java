/*
 * Sets up the Swing environment and opens the main window. It captures the splash screen, installs
 * the Substance look and feel and resizes every ".font" default to 11 point. It then registers the
 * bundled fonts, sets tooltip timing, builds and shows the LanvoNix window, and hands it the
 * command-line arguments half a second later. Look-and-feel and font-loading errors are swallowed,
 * so startup goes on with whatever settings are already in place.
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
import java.util.TimerTask;

import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.FontUIResource;

import org.pushingpixels.substance.api.skin.SubstanceBusinessBlackSteelLookAndFeel;

class LanvoNixStartup implements Runnable
{
    /**
     * Kept until the deferred processArguments call, which runs only after the window is visible.
     */
    private final String [] args;

    LanvoNixStartup(String [] args)
    {
        this.args = args;
    }

    /**
     * Reads the named resource relative to this class's package and parses it as a TrueType font;
     * the try-with-resources block closes the stream once the font is built.
     */
    private Font loadFont(String name) throws IOException, FontFormatException
    {
        try (InputStream in = getClass().getResourceAsStream(name))
        {
            return Font.createFont(Font.TRUETYPE_FONT, in);
        }
    }

    @Override
    public void run()
    {
        // Fetched first so the splash can be closed just before the main window appears; it is
        // null when no splash screen was configured.
        SplashScreen splashScreen = SplashScreen.getSplashScreen();
        System.setProperty("sun.awt.noerasebackground", "true");
        Toolkit.getDefaultToolkit().setDynamicLayout(false);

        try
        {
            UIManager.setLookAndFeel(new SubstanceBusinessBlackSteelLookAndFeel());
            UIManager.put("substancelaf.addWidgets", Boolean.valueOf(true));
            UIDefaults defaults = UIManager.getDefaults();
            Enumeration<Object> keys = defaults.keys();
            while (keys.hasMoreElements())
            {
                Object key = keys.nextElement();
                // UIDefaults keys can be any object, so only string keys ending in ".font" are
                // resized; each one keeps its name and style, and the cast expects the value to be
                // a FontUIResource.
                if (key instanceof String && ((String)key).endsWith(".font"))
                {
                    FontUIResource font = (FontUIResource)UIManager.get(key);
                    defaults.put(key, new FontUIResource(font.getFontName(), font.getStyle(), 11));
                }
            }
        }
        catch (UnsupportedLookAndFeelException e)
        {
        }

        try
        {
            // All five registrations share one try block, so the first failing font skips the ones
            // after it.
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            ge.registerFont(loadFont("Amble-Regular.ttf"));
            ge.registerFont(loadFont("FiraSans-Regular.otf"));
            ge.registerFont(loadFont("OpenSans-Regular.ttf"));
            ge.registerFont(loadFont("SourceSansPro-Regular.otf"));
            ge.registerFont(loadFont("LucidaSans-Unicode.ttf"));
        }
        catch (IOException | FontFormatException e)
        {
        }

        ToolTipManager.sharedInstance().setInitialDelay(100);
        ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);

        final LanvoNix viewer = new LanvoNix();
        if (splashScreen != null)
        {
            splashScreen.close();
        }
        viewer.setVisible(true);
        viewer.toFront();

        // The timer waits 500 ms on its own thread, and invokeLater then moves processArguments
        // onto the event dispatch thread, after the window has been shown.
        new Timer().schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        viewer.processArguments(args);
                    }
                });
            }
        }, 500);
    }
}
