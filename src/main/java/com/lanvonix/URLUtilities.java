package com.lanvonix;

import java.awt.Desktop;
import java.net.URI;

import javax.swing.JOptionPane;

/**
 * Opens web pages in the system's browser.
 */
public class URLUtilities
{
	/**
	 * Opens the URL in the browser, or tells the user why it cannot be opened.
	 */
	public static void openURL(String url)
	{
		try
		{
			Desktop.getDesktop().browse(new URI(url));
		}
		catch (Exception exception)
		{
			JOptionPane.showMessageDialog(null, "Cannot open '" + url + "' in a web browser: " + exception.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
