/*
 * Builds a `ComboBoxFileChooser` on the Swing event thread and checks how `getFiles` turns typed
 * text into files in a temporary directory.
 */
package com.lanvonix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanvonix.DirectorySettings;

class ComboBoxFileChooserTest
{
	@TempDir
	Path directory;

	@Test
	void getFilesParsesQuotedNamesAndReportsMissingFilesAndBadQuotes() throws Exception
	{
		File a = Files.createFile(directory.resolve("a b.txt")).toFile();
		File c = Files.createFile(directory.resolve("c.txt")).toFile();
		ComboBoxFileChooser[] choosers = new ComboBoxFileChooser[1];
		// The one-element array carries the chooser out of the lambda, which can capture only
		// effectively final locals.
		SwingUtilities.invokeAndWait(() -> choosers[0] = new ComboBoxFileChooser("Select Files", true, new DirectorySettings()));
		ComboBoxFileChooser chooser = choosers[0];

		assertEquals(List.of(a), chooser.getFiles(a.getPath()));
		// A bare path is taken whole, space included; several paths each need quotes, and extra
		// spaces between them are allowed.
		assertEquals(List.of(a, c), chooser.getFiles("\"" + a.getPath() + "\"  \"" + c.getPath() + "\""));

		ComboBoxFileChooserException missing = assertThrows(ComboBoxFileChooserException.class,
				() -> chooser.getFiles("\"" + a.getPath() + "\" \"" + directory.resolve("d.txt") + "\""));
		assertEquals("File 'd.txt' cannot be found.", missing.getMessage());
		// An unclosed quote and a name glued to a closing quote must both fail.
		assertThrows(ComboBoxFileChooserException.class, () -> chooser.getFiles("\"" + a.getPath()));
		assertThrows(ComboBoxFileChooserException.class, () -> chooser.getFiles("\"" + a.getPath() + "\"" + c.getPath()));
	}
}
