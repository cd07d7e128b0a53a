/*
 * Checks that sharing a map with a stored Dropbox token that fails sign-in ends in an error
 * dialog. The test points `user.home` at a temporary folder holding a token file and a three-link
 * network file. It opens the main window from the command line and clicks the first item of the
 * Share menu on the event thread. It then polls for an error `JOptionPane` and compares its
 * message, closing both windows afterwards and restoring `user.home` in every case.
 */
package com.lanvonix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.IntStream;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShareMapTest
{
	@TempDir
	Path dir;

	@Test
	void shareReportsAFailedSignInInAMessage() throws Exception
	{
		// A stored Dropbox sign-in that the service does not accept (or cannot be reached to check)
		// lets the share run up to the sign-in without opening a browser.
		String userHome = System.getProperty("user.home");
		// The token file and the network file are written into this folder, so the share step
		// reads this token file from the temporary folder.
		System.setProperty("user.home", dir.toString());
		try
		{
			Files.writeString(dir.resolve("lanvonix_dropboxauth"), "{\"access_token\": \"unknown\"}");
			// Tab-separated link lines that form the triangle 1-2-3.
			Files.writeString(dir.resolve("network.txt"), "1\t2\t1\n2\t3\t2\n3\t1\t1\n");
			LanvoNix window = MapFilesTest.runCommandLine("-network", dir.resolve("network.txt").toString());
			JMenuBar menuBar = window.getJMenuBar();
			// Looks up the menu by its text rather than its position in the menu bar.
			JMenu shareMenu = IntStream.range(0, menuBar.getMenuCount()).mapToObj(menuBar::getMenu)
					.filter(menu -> menu.getText().equals("Share")).findFirst().get();

			// `invokeLater` runs the click on the event thread without blocking this thread,
			// because the modal error dialog would block until it is closed, while this thread
			// must be free to poll for it.
			SwingUtilities.invokeLater(() -> shareMenu.getItem(0).doClick());
			// Waits only for an error-type pane; any other option pane shown on the way returns
			// null and keeps the wait going.
			JOptionPane optionPane = LanvoNixTest.waitFor(() -> {
				JOptionPane shown = LanvoNixTest.findOptionPane();
				return shown != null && shown.getMessageType() == JOptionPane.ERROR_MESSAGE ? shown : null;
			});
			assertEquals("Error while connecting to Dropbox: Authorization failed.", optionPane.getMessage());
			// Both windows are disposed on the event thread: first the dialog that holds the
			// option pane, then the main window.
			SwingUtilities.invokeAndWait(() -> {
				SwingUtilities.getWindowAncestor(optionPane).dispose();
				window.dispose();
			});
		}
		finally
		{
			// Restored in `finally` so that later tests see the real home folder even when an
			// assertion fails.
			System.setProperty("user.home", userHome);
		}
	}
}
