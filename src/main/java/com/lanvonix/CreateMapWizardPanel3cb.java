/*
 * Builds one tab per data source from firstDataSource to lastDataSource, each with a file chooser
 * filtered to that source's extension. On Next, exitPanelNext reads the files named in the
 * selected tab with the reader that createBibFileReader picks. It checks that they hold documents
 * with a title or abstract field and keeps the result in data, which getData hands out. Finishing
 * from here runs exitPanelNext, then has CreateMapWizardPanel5c extract the terms and
 * finishWithDefaults store the results. The three static arrays share one index, the data source,
 * so a new source needs an entry in each and a case in createBibFileReader.
 */
package com.lanvonix;

import com.lanvonix.mappreprocessor.bibmap.BibliographicFileReader;
import com.lanvonix.mappreprocessor.bibmap.DimensionsFileReader;
import com.lanvonix.mappreprocessor.bibmap.EndNoteFileReader;
import com.lanvonix.mappreprocessor.bibmap.LensFileReader;
import com.lanvonix.mappreprocessor.bibmap.PubMedFileReader;
import com.lanvonix.mappreprocessor.bibmap.RISFileReader;
import com.lanvonix.mappreprocessor.bibmap.RefWorksFileReader;
import com.lanvonix.mappreprocessor.bibmap.ScopusFileReader;
import com.lanvonix.mappreprocessor.bibmap.WOSFileReader;
import com.lanvonix.ui.ComboBoxFileChooser;
import com.lanvonix.ui.ComboBoxFileChooserException;
import com.lanvonix.ui.HelpLabel;
import com.lanvonix.ui.SpringUtilities;
import com.lanvonix.wizard.Wizard;
import com.lanvonix.wizard.WizardPanel;
import com.lanvonix.wizard.WizardPanelInputException;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SpringLayout;

/**
 * Wizard step that reads the documents of bibliographic database files, one tab per format, for a
 * term map; the next panel extracts the terms. CreateMapWizardPanel3cc does the same for reference
 * manager files.
 */
public class CreateMapWizardPanel3cb extends WizardPanel
{
	public static final String IDENTIFIER = "3cb";

	/**
	 * Indexed by the data source of the term map data, from 1 (Web of Science) to 8 (RefWorks).
	 */
	private static final String[] FILE_EXTENSION = {null, "txt", "csv", "csv", "csv", "txt", "ris", "enw", "txt"};
	/**
	 * Appended to a tab's help text and empty for sources 6 to 8; index 0 is unused, as in
	 * FILE_EXTENSION and FILE_FORMAT_MNEMONIC.
	 */
	private static final String[] FILE_FORMAT = {null, " (in plain text or tab-delimited format)", " (in comma-separated format)", " (in comma-separated format)", " (in comma-separated format)", " (in MEDLINE format)", "", "", ""};
	/**
	 * 'W' serves both source 1 and source 8; the default constructor covers 1 to 5 and
	 * CreateMapWizardPanel3cc covers 6 to 8, so the two never meet in one tabbed pane.
	 */
	private static final char[] FILE_FORMAT_MNEMONIC = {0, 'W', 'S', 'D', 'L', 'P', 'R', 'E', 'W'};

	/**
	 * Tab index i stands for data source firstDataSource + i; in CreateMapWizardPanel3cc, whose
	 * first source is 6, tab 2 is source 8.
	 */
	private int firstDataSource;
	private JTabbedPane fileTabbedPane;
	private ComboBoxFileChooser[] comboBoxFileChoosers;
	private JCheckBox ignoreCopyrightStatementsCheckBox;
	private FileSettings fileSettings;
	/**
	 * Result of the last successful read, null until then; exitPanelNext compares each new choice
	 * against it to decide whether to read again.
	 */
	private CreateMapWizardDataTermMap data;

	public CreateMapWizardPanel3cb(DirectorySettings directorySettings, FileSettings fileSettings)
	{
		this(IDENTIFIER, directorySettings, fileSettings, 1, 5);
	}

	protected CreateMapWizardPanel3cb(String identifier, DirectorySettings directorySettings, FileSettings fileSettings, int firstDataSource, int lastDataSource)
	{
		super(identifier, "Select files");
		setFinishable(true);
		this.fileSettings = fileSettings;
		this.firstDataSource = firstDataSource;

		// One tab per data source, in the order of the data sources.
		fileTabbedPane = new JTabbedPane();
		// One chooser per source: 5 - 1 + 1 = 5 here, 8 - 6 + 1 = 3 in CreateMapWizardPanel3cc.
		comboBoxFileChoosers = new ComboBoxFileChooser[lastDataSource - firstDataSource + 1];
		for (int i = 0; i < comboBoxFileChoosers.length; i++)
		{
			int dataSource = firstDataSource + i;
			String label = CreateMapWizardDataTermMap.DATA_SOURCE_LABEL[dataSource];
			HelpLabel fileLabel = new HelpLabel(label + " files:", "Select one or more " + label + " files" + FILE_FORMAT[dataSource] + ". "
				+ "To select multiple files, enclose each file name within double quotes and separate consecutive names using a space. "
				+ "Alternatively, click the Browse button and use the Control key to select multiple files.", true);
			comboBoxFileChoosers[i] = new ComboBoxFileChooser("Select " + label + " Files", true, directorySettings);
			comboBoxFileChoosers[i].setFileFilter(FILE_EXTENSION[dataSource], label + " files");

			JPanel filePanel = new JPanel();
			filePanel.setLayout(new BoxLayout(filePanel, BoxLayout.Y_AXIS));
			filePanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
			filePanel.add(fileLabel);
			filePanel.add(Box.createVerticalStrut(3));
			filePanel.add(comboBoxFileChoosers[i]);
			// An empty panel that can grow takes the tab's spare height, keeping the label and
			// chooser at the top.
			filePanel.add(new JPanel(new BorderLayout()));
			fileTabbedPane.add(label, filePanel);
			// The mnemonic is looked up by dataSource, not by the tab index i, since the arrays
			// are indexed by source.
			fileTabbedPane.setMnemonicAt(i, FILE_FORMAT_MNEMONIC[dataSource]);
		}

		ignoreCopyrightStatementsCheckBox = new JCheckBox("Ignore copyright statements");
		ignoreCopyrightStatementsCheckBox.setSelected(true);

		setLayout(new BorderLayout(0, 6));
		add(fileTabbedPane, BorderLayout.CENTER);
		add(createIgnoreCopyrightStatementsPanel(ignoreCopyrightStatementsCheckBox), BorderLayout.SOUTH);
	}

	/**
	 * The check box with its help label, kept together on the left.
	 */
	static JPanel createIgnoreCopyrightStatementsPanel(JCheckBox ignoreCopyrightStatementsCheckBox)
	{
		JPanel ignoreCopyrightStatementsPanel = new JPanel();
		ignoreCopyrightStatementsPanel.setLayout(new SpringLayout());
		ignoreCopyrightStatementsPanel.setAlignmentX(LEFT_ALIGNMENT);
		ignoreCopyrightStatementsPanel.add(ignoreCopyrightStatementsCheckBox);
		ignoreCopyrightStatementsPanel.add(new HelpLabel("Abstracts of scientific publications often include a copyright statement. If this option is selected, copyright statements will be "
			+ "ignored. This means that no terms will be extracted from copyright statements.", true));
		ignoreCopyrightStatementsPanel.add(Box.createHorizontalGlue());
		// One row of three cells with no gaps; the glue fills the last cell so the check box and
		// its help label stay on the left.
		SpringUtilities.makeCompactGrid(ignoreCopyrightStatementsPanel, 1, 3, 0, 0, 0, 0);
		return ignoreCopyrightStatementsPanel;
	}

	@Override
	public Object getNextPanelIdentifier()
	{
		return CreateMapWizardPanel5c.IDENTIFIER;
	}

	@Override
	public void enterPanelNext()
	{
	}

	@Override
	public void exitPanelNext() throws Throwable
	{
		// A fresh object that replaces this.data only when the files are read again; otherwise it
		// serves only for the comparison below.
		CreateMapWizardDataTermMap data = new CreateMapWizardDataTermMap();
		data.setDataSource(firstDataSource + fileTabbedPane.getSelectedIndex());
		ComboBoxFileChooser comboBoxFileChooser = comboBoxFileChoosers[fileTabbedPane.getSelectedIndex()];

		String bibFileString = comboBoxFileChooser.getText();
		// Checked before parsing so an empty field gets its own message naming the file type.
		if (bibFileString.isEmpty())
			throw new WizardPanelInputException("Enter the name of a " + data.getDataSourceFileLabel() + " file.");
		Vector<File> bibFiles;
		try
		{
			bibFiles = comboBoxFileChooser.getFiles(bibFileString);
		}
		catch (ComboBoxFileChooserException e)
		{
			// Chooser errors reach the user as input errors with the same message.
			throw new WizardPanelInputException(e.getMessage());
		}

		// The files are read again only when other files or another format are chosen.
		if (this.data == null || this.data.getDataSource() != data.getDataSource() || !this.data.sameBibFiles(bibFiles))
		{
			BibliographicFileReader bibFileReader = createBibFileReader(data.getDataSource());
			// The bar advances per file to (i + 1) / n * 100, so with 4 files it shows 25, 50, 75,
			// 100.
			getWizard().setBusyDeterminate(true);
			getWizard().setBusyProgressBar(0);
			getWizard().setBusyDescription("Reading " + data.getDataSourceFileLabel() + " file" + ((bibFiles.size() > 1) ? "s" : "") + "...");
			for (int i = 0; i < bibFiles.size(); i++)
			{
				bibFileReader.openFile(bibFiles.get(i));
				getWizard().setBusyProgressBar((int)((i + 1.0) / bibFiles.size() * 100));
			}
			// Any exception here leaves this.data as it was, so the next attempt compares against
			// the old read and reads again.
			if (bibFileReader.getDocuments().getNDocuments() == 0)
				throw new IOException("Error while reading " + data.getDataSourceFileLabel() + " file" + ((bibFiles.size() > 1) ? "s: Files are" : ": File is") + " empty.");
			// Files with neither a title nor an abstract field are refused, since the terms are
			// taken from those fields.
			if (!bibFileReader.hasTitleField() && !bibFileReader.hasAbstractField())
				throw new WizardPanelInputException("Error while reading " + data.getDataSourceFileLabel() + " file" + ((bibFiles.size() > 1) ? "s" : "") + ": Cannot find title or abstract field.");
			data.setBibFiles(bibFiles);
			data.setBibFileReader(bibFileReader);
			// Set only after both checks pass.
			this.data = data;
		}
		// Applied on every Next, even when the files were not read again, so toggling the box
		// alone causes no new read.
		this.data.setIgnoreCopyrightStatements(ignoreCopyrightStatementsCheckBox.isSelected());

		// Reached only when the files were read or matched, so text that failed above is not
		// saved.
		comboBoxFileChooser.saveText(bibFileString);
	}

	/**
	 * Extracts the terms from the titles and abstracts and keeps the default share of them.
	 */
	@Override
	public void exitPanelFinish() throws Throwable
	{
		// Any input or read error stops the finish before term extraction.
		exitPanelNext();

		CreateMapWizardPanel5c panel5c = (CreateMapWizardPanel5c)getWizard().getPanel(CreateMapWizardPanel5c.IDENTIFIER);
		// Extraction gets data.clone(), not the object this panel compares against on a later
		// Next.
		panel5c.extractTerms(this.data.clone(), this.data.getDeselectedDocuments(), this.data.getTextFields(), this.data.getIgnoreStructuredAbstractLabels(), this.data.getIgnoreCopyrightStatements());
		finishWithDefaults(getWizard(), panel5c.getData().clone());
	}

	/**
	 * Finishes the wizard with the extracted terms as the later panels would by default: the
	 * structured abstract labels are dropped, the terms that occur too rarely are removed and 60%
	 * of the others, the most relevant, are kept.
	 */
	static void finishWithDefaults(Wizard wizard, CreateMapWizardDataTermMap data) throws WizardPanelInputException
	{
		// The description shows while selectTerms runs and is cleared before the results go to the
		// wizard.
		wizard.setBusyDescription("Calculating relevance scores...");
		data.selectTerms(0);
		wizard.setBusyDescription(null);

		wizard.setResults(data);
	}

	@Override
	public void exitPanelCancel()
	{
	}

	@Override
	public void resetPanel()
	{
	}

	/**
	 * Returns the stored object itself, null before the first successful Next.
	 */
	public CreateMapWizardDataTermMap getData()
	{
		return data;
	}

	/**
	 * A reader of the fields that a term map needs.
	 */
	private BibliographicFileReader createBibFileReader(int dataSource)
	{
		// The cases follow the indices of the arrays above; 8 and any other value give a RefWorks
		// reader.
		switch (dataSource)
		{
			case 1: return new WOSFileReader(fileSettings, true);
			case 2: return new ScopusFileReader(fileSettings, true);
			case 3: return new DimensionsFileReader(fileSettings, true);
			case 4: return new LensFileReader(fileSettings, true);
			case 5: return new PubMedFileReader(fileSettings, true);
			case 6: return new RISFileReader(fileSettings, true);
			case 7: return new EndNoteFileReader(fileSettings, true);
			default: return new RefWorksFileReader(fileSettings, true);
		}
	}
}
