package com.lanvonix.ui;

import com.lanvonix.AdvancedFileFilter;
import com.lanvonix.DirectorySettings;
import com.lanvonix.FileParser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * An editable combo box with the recently used file names and a Browse button that opens a file
 * chooser. Several files are entered as double-quoted names separated by spaces.
 */
public class ComboBoxFileChooser extends JPanel
{
	private static final long serialVersionUID = 1L;

	private static final int MAX_N_SAVED_TEXTS = 10;

	private final String dialogTitle;
	private final boolean multiSelection;
	private final DirectorySettings directorySettings;
	private final List<AdvancedFileFilter> fileFilters = new ArrayList<AdvancedFileFilter>();
	private final JComboBox<String> comboBox = new JComboBox<String>();
	private JFileChooser fileChooser;

	public ComboBoxFileChooser(String dialogTitle, boolean multiSelection, DirectorySettings directorySettings)
	{
		super(new BorderLayout(6, 0));
		this.dialogTitle = dialogTitle;
		this.multiSelection = multiSelection;
		this.directorySettings = directorySettings;

		comboBox.setEditable(true);
		JButton browseButton = new JButton("Browse...");
		browseButton.addActionListener(e -> browse());
		add(comboBox, BorderLayout.CENTER);
		add(browseButton, BorderLayout.EAST);
		// Left-aligned as the labels above it in the panels' box layouts.
		setAlignmentX(LEFT_ALIGNMENT);
	}

	/**
	 * Adds a filter to the file chooser; the filter set last is the one selected.
	 */
	public void setFileFilter(String extension, String description)
	{
		fileFilters.add(new AdvancedFileFilter(extension, description));
	}

	/**
	 * Returns the entered text, trimmed.
	 */
	public String getText()
	{
		return ((JTextComponent)comboBox.getEditor().getEditorComponent()).getText().trim();
	}

	/**
	 * Puts the text at the top of the recently used names.
	 */
	public void saveText(final String text)
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(() -> saveText(text));
			return;
		}
		if (text.isEmpty())
			return;
		comboBox.removeItem(text);
		comboBox.insertItemAt(text, 0);
		while (comboBox.getItemCount() > MAX_N_SAVED_TEXTS)
			comboBox.removeItemAt(MAX_N_SAVED_TEXTS);
		comboBox.setSelectedItem(text);
	}

	/**
	 * Returns the file that the text names, without the double quotes around it, or null when
	 * the text is empty.
	 */
	public File getFile(String text)
	{
		text = text.trim();
		if ((text.length() >= 2) && text.startsWith("\"") && text.endsWith("\""))
			text = text.substring(1, text.length() - 1).trim();
		return text.isEmpty() ? null : new File(text);
	}

	/**
	 * Returns the files that the text names: one name, or double-quoted names separated by
	 * spaces. Every file must exist.
	 */
	public Vector<File> getFiles(String text) throws ComboBoxFileChooserException
	{
		Vector<File> files = new Vector<File>();
		text = text.trim();
		if (text.indexOf('"') < 0)
		{
			if (!text.isEmpty())
				files.add(new File(text));
		}
		else
		{
			int i = 0;
			while (i < text.length())
			{
				if (text.charAt(i) == ' ')
				{
					i++;
					continue;
				}
				int end = text.indexOf('"', i + 1);
				if ((text.charAt(i) != '"') || (end < 0) || ((end + 1 < text.length()) && (text.charAt(end + 1) != ' ')))
					throw new ComboBoxFileChooserException("Enclose each file name within double quotes and separate consecutive names using a space.");
				files.add(new File(text.substring(i + 1, end).trim()));
				i = end + 1;
			}
		}
		for (File file : files)
			if (!file.isFile())
				throw new ComboBoxFileChooserException("File '" + FileParser.formatFileNameForErrorMessage(file.getName()) + "' cannot be found.");
		return files;
	}

	@Override
	public Dimension getMaximumSize()
	{
		return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		for (int i = 0; i < getComponentCount(); i++)
			getComponent(i).setEnabled(enabled);
	}

	private void browse()
	{
		if (fileChooser == null)
		{
			fileChooser = new JFileChooser();
			fileChooser.setDialogTitle(dialogTitle);
			fileChooser.setMultiSelectionEnabled(multiSelection);
			for (AdvancedFileFilter fileFilter : fileFilters)
				fileChooser.setFileFilter(fileFilter);
		}
		fileChooser.setCurrentDirectory(directorySettings.getCurrentDirectory());
		if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		directorySettings.setCurrentDirectory(fileChooser.getCurrentDirectory());
		File[] selectedFiles = fileChooser.getSelectedFiles();
		if (!multiSelection || (selectedFiles.length == 0))
			selectedFiles = new File[] {fileChooser.getSelectedFile()};
		String text = selectedFiles[0].getPath();
		if (selectedFiles.length > 1)
		{
			StringBuilder names = new StringBuilder();
			for (File file : selectedFiles)
				names.append((names.length() > 0) ? " \"" : "\"").append(file.getPath()).append('"');
			text = names.toString();
		}
		comboBox.getEditor().setItem(text);
	}
}
