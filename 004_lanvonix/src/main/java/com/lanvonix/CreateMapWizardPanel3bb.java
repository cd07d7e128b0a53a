/*
 * Builds the wizard step where the user picks bibliographic files in one of three formats, each on
 * its own tab with its own file chooser. On Next, exitPanelNext reads the files of the selected
 * tab through readBibliographicFiles, which validates them and, only when the source or file set
 * differs from what the data field already holds, opens them with a format-specific reader and
 * stores the result in that field. On Finish, exitPanelFinish first runs exitPanelNext. It then
 * picks an analysis from the fields the reader found, runs the preprocessor, trims the items and
 * hands the data object to the wizard.
 */
package com.lanvonix;

import com.lanvonix.mappreprocessor.Thesaurus;
import com.lanvonix.mappreprocessor.bibmap.BibCoupDocumentsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.BibliographicFileReader;
import com.lanvonix.mappreprocessor.bibmap.BibliographicMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CitDocumentsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CoAuthorshipAuthorsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CoOccurrenceKeywordsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.Documents;
import com.lanvonix.mappreprocessor.bibmap.EndNoteFileReader;
import com.lanvonix.mappreprocessor.bibmap.RISFileReader;
import com.lanvonix.mappreprocessor.bibmap.RefWorksFileReader;
import com.lanvonix.ui.ComboBoxFileChooser;
import com.lanvonix.ui.ComboBoxFileChooserException;
import com.lanvonix.ui.HelpLabel;
import com.lanvonix.wizard.WizardPanel;
import com.lanvonix.wizard.WizardPanelInputException;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class CreateMapWizardPanel3bb extends WizardPanel {
    
    public static final String IDENTIFIER = "3bb";

    /**
     * Tab indices: the constructor adds the tabs in this order, so each constant is both the tab
     * position and the index into the title and mnemonic arrays.
     */
    public static final int RIS_FILE_FORMAT = 0;
    public static final int ENDNOTE_FILE_FORMAT = 1;
    public static final int REFWORKS_FILE_FORMAT = 2;
    
    public final String[] FILE_FORMAT_TITLE = {"RIS", "EndNote", "RefWorks"};
    public final char[] FILE_FORMAT_MNEMONIC = {'R', 'E', 'W'};
    
    private JTabbedPane fileTabbedPane;
    private ComboBoxFileChooser RISComboBoxFileChooser;
    private ComboBoxFileChooser EndNoteComboBoxFileChooser;
    private ComboBoxFileChooser RefWorksComboBoxFileChooser;
    private FileSettings fileSettings;
    
    /**
     * Holds the data from the last successful read; it is replaced only when files are actually
     * re-read, so it doubles as a cache that lets repeated Next presses skip reading unchanged
     * files.
     */
    private CreateMapWizardDataBibliographicMap data;

    public CreateMapWizardPanel3bb(DirectorySettings directorySettings, FileSettings fileSettings) {
        super(IDENTIFIER, "Select files");
        // Finish is enabled here, so exitPanelFinish can be reached without visiting the next
        // panel.
        setFinishable(true);
        this.fileSettings = fileSettings;
        
        HelpLabel RISFileLabel = new HelpLabel("RIS files:", "Select one or more RIS files. "
            + "To select multiple files, enclose each file name within double quotes and separate "
            + "consecutive names using a space. Alternatively, click the Browse button and use "
            + "the Control key to select multiple files.", true);
        RISComboBoxFileChooser = new ComboBoxFileChooser("Select RIS Files", true, directorySettings);
        RISComboBoxFileChooser.setFileFilter("ris", "RIS files");
        
        HelpLabel EndNoteFileLabel = new HelpLabel("EndNote files:", "Select one or more EndNote files. "
            + "To select multiple files, enclose each file name within double quotes and separate "
            + "consecutive names using a space. Alternatively, click the Browse button and use "
            + "the Control key to select multiple files.", true);
        EndNoteComboBoxFileChooser = new ComboBoxFileChooser("Select EndNote Files", true, directorySettings);
        EndNoteComboBoxFileChooser.setFileFilter("enw", "EndNote files");
        
        HelpLabel RefWorksFileLabel = new HelpLabel("RefWorks files:", "Select one or more RefWorks files. "
            + "To select multiple files, enclose each file name within double quotes and separate "
            + "consecutive names using a space. Alternatively, click the Browse button and use "
            + "the Control key to select multiple files.", true);
        RefWorksComboBoxFileChooser = new ComboBoxFileChooser("Select RefWorks Files", true, directorySettings);
        RefWorksComboBoxFileChooser.setFileFilter("txt", "RefWorks files");
        
        final JPanel RISPanel = new JPanel();
        RISPanel.setLayout(new BoxLayout(RISPanel, BoxLayout.Y_AXIS));
        RISPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        RISPanel.add(RISFileLabel);
        RISPanel.add(Box.createVerticalStrut(3));
        RISPanel.add(RISComboBoxFileChooser);
        // In a Y-axis BoxLayout this empty panel takes up the leftover height, which keeps the
        // label and chooser packed at the top; the same filler is added to the other two tabs.
        RISPanel.add(new JPanel(new BorderLayout()));
        
        final JPanel EndNotePanel = new JPanel();
        EndNotePanel.setLayout(new BoxLayout(EndNotePanel, BoxLayout.Y_AXIS));
        EndNotePanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        EndNotePanel.add(EndNoteFileLabel);
        EndNotePanel.add(Box.createVerticalStrut(3));
        EndNotePanel.add(EndNoteComboBoxFileChooser);
        EndNotePanel.add(new JPanel(new BorderLayout()));
        
        final JPanel RefWorksPanel = new JPanel();
        RefWorksPanel.setLayout(new BoxLayout(RefWorksPanel, BoxLayout.Y_AXIS));
        RefWorksPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        RefWorksPanel.add(RefWorksFileLabel);
        RefWorksPanel.add(Box.createVerticalStrut(3));
        RefWorksPanel.add(RefWorksComboBoxFileChooser);
        RefWorksPanel.add(new JPanel(new BorderLayout()));
        
        fileTabbedPane = new JTabbedPane();
        // Adding tabs in RIS, EndNote, RefWorks order makes their positions match the format
        // constants used by setMnemonicAt and by the selected-index checks in exitPanelNext.
        fileTabbedPane.add(FILE_FORMAT_TITLE[RIS_FILE_FORMAT], RISPanel);
        fileTabbedPane.add(FILE_FORMAT_TITLE[ENDNOTE_FILE_FORMAT], EndNotePanel);
        fileTabbedPane.add(FILE_FORMAT_TITLE[REFWORKS_FILE_FORMAT], RefWorksPanel);
        
        fileTabbedPane.setMnemonicAt(ENDNOTE_FILE_FORMAT, FILE_FORMAT_MNEMONIC[ENDNOTE_FILE_FORMAT]);
        fileTabbedPane.setMnemonicAt(REFWORKS_FILE_FORMAT, FILE_FORMAT_MNEMONIC[REFWORKS_FILE_FORMAT]);
        fileTabbedPane.setMnemonicAt(RIS_FILE_FORMAT, FILE_FORMAT_MNEMONIC[RIS_FILE_FORMAT]);
        
        setLayout(new BorderLayout());
        add(fileTabbedPane, BorderLayout.CENTER);
    }

    @Override
    public Object getNextPanelIdentifier() {
        return "5b";
    }

    @Override
    public void enterPanelNext() {
    }

    @Override
    public void exitPanelNext() throws Throwable {
        // This local object shadows the field; readBibliographicFiles copies it into the field
        // only when it re-reads files, otherwise the field keeps its earlier object.
        CreateMapWizardDataBibliographicMap data = new CreateMapWizardDataBibliographicMap();
        
        // Only the visible tab's files are read; the values 5, 6 and 7 are the data source codes
        // passed for RIS, EndNote and RefWorks, and each message names the field tags of that
        // format.
        if (fileTabbedPane.getSelectedIndex() == RIS_FILE_FORMAT) {
            readBibliographicFiles(data,
                    5,
                    RISComboBoxFileChooser,
                    new RISFileReader(fileSettings, false),
                    "Cannot find author (AU/A1) "
                        + "or keyword (KW) field.");
        } else if (fileTabbedPane.getSelectedIndex() == ENDNOTE_FILE_FORMAT) {
            readBibliographicFiles(data, 
                    6,
                    EndNoteComboBoxFileChooser, 
                    new EndNoteFileReader(fileSettings, false),
                    "Cannot find author (%A) "
                        + "or keyword (%K) field.");
        } else if (fileTabbedPane.getSelectedIndex() == REFWORKS_FILE_FORMAT) {
            readBibliographicFiles(data, 
                    7,
                    RefWorksComboBoxFileChooser, 
                    new RefWorksFileReader(fileSettings, false),
                    "Cannot find author (A1) or keyword (K1) field.");
        }
    }

    @Override
    public void exitPanelFinish() throws Throwable {
        // Any input or read error thrown here aborts Finish before analysis; afterwards `data`
        // refers to the field set by readBibliographicFiles.
        exitPanelNext();
        BibliographicMapPreprocessor bibMapPreprocessor;
        
        // The branches are tried in order, so an authors field wins even when keyword fields also
        // exist; the last branch is reached only when neither authors nor author keywords were
        // found.
        if (data.getBibFileReader().hasAuthorsField()) {       // Perform co-authorship analysis of authors
            data.setAnalysisType(0);
            Documents documents;
            
            if (data.getIgnoreDocumentsBasedOnNAuthors()) {
                documents = data.getBibFileReader().getDocuments().clone(); // Work on a copy so the documents held by the file reader stay unmodified
                documents.removeDocumentsBasedOnNAuthors(data.getMaxNAuthorsPerDocument());
            } else
                documents = data.getBibFileReader().getDocuments();
            
            // The two boolean arguments in the keyword branches choose author keywords and
            // database keywords respectively.
            bibMapPreprocessor = new CoAuthorshipAuthorsMapPreprocessor(documents, data.getFractionalCounting(),
                    new Thesaurus(fileSettings), CreateMapWizardDataBibliographicMap.ANONYMOUS_AUTHOR_STRINGS);
            
        } else if (data.getBibFileReader().hasAuthorKeywordsField()
                && data.getBibFileReader().hasDatabaseKeywordsField()) { // Perform co-occurrence analysis of author keywords and database keywords
            data.setAnalysisType(3);
            bibMapPreprocessor = new CoOccurrenceKeywordsMapPreprocessor(data.getBibFileReader().getDocuments(),
                    data.getFractionalCounting(), new Thesaurus(fileSettings), true, true);
            
        } else if (data.getBibFileReader().hasAuthorKeywordsField()) { // Perform co-word analysis of author keywords
            data.setAnalysisType(4);
            bibMapPreprocessor = new CoOccurrenceKeywordsMapPreprocessor(data.getBibFileReader().getDocuments(),
                    data.getFractionalCounting(), new Thesaurus(fileSettings), true, false);
            
        } else { // Perform co-word analysis of database keywords
            data.setAnalysisType(5);
            bibMapPreprocessor = new CoOccurrenceKeywordsMapPreprocessor(data.getBibFileReader().getDocuments(),
                data.getFractionalCounting(), new Thesaurus(fileSettings), false, true);
        }
        
        bibMapPreprocessor.performAnalysis();
        
        // At least three items are required, and the trimming step below indexes the third-highest
        // count.
        if (bibMapPreprocessor.getNItems() < 3) {
            final String itemType = data.getItemTypeLabel(true).toLowerCase();
            throw new WizardPanelInputException("Insufficient number of "
                    + itemType + ". There must be at least three " + itemType + ".");
        }
        
         // Remove 'infrequent' items
        if ((data.getAnalysisType() != 6)
                && (data.getAnalysisType() != 11)) {
            // The threshold is the smaller of 5 and the third-highest occurrence count. For
            // example, sorted counts {1, 2, 2, 3, 4} give index length - 3 = 2, value 2, so the
            // threshold is min(5, 2) = 2. The threshold therefore never exceeds the count of the
            // third most frequent item.
            final int DEFAULT_MIN_TOTAL_NOCCURRENCES = 5;
            data.setMinTotalNOccurrences(DEFAULT_MIN_TOTAL_NOCCURRENCES);
            int [] sortedTotalNOccurrences;
            sortedTotalNOccurrences = bibMapPreprocessor.getNOccurrences();
            // Ascending order puts the third-highest count at length - 3.
            Arrays.sort(sortedTotalNOccurrences);    
            bibMapPreprocessor.removeItemsBasedOnNOccurrences(Math.min(DEFAULT_MIN_TOTAL_NOCCURRENCES, sortedTotalNOccurrences[sortedTotalNOccurrences.length - 3]));
        }
        
        // Caps the map at 1000 items: with 1500 items the call below removes 500 by total link
        // strength, and with 800 items it removes 0.
        final int DEFAULT_NITEMS = 1000;
        final int nItems = Math.min(DEFAULT_NITEMS, bibMapPreprocessor.getNItems());
        data.setNItems(nItems);
        bibMapPreprocessor.removeItemsBasedOnTotalLinkStrength(bibMapPreprocessor.getNItems() - nItems);
        
        if (data.getAnalysisType() == 6)
            ((CitDocumentsMapPreprocessor)bibMapPreprocessor).updateLabels();
        else if (data.getAnalysisType() == 11)
            ((BibCoupDocumentsMapPreprocessor)bibMapPreprocessor).updateLabels();
        
        // The data object is attached to the wizard only after every check above has passed.
        data.setBibMapPreprocessor(bibMapPreprocessor);
        getWizard().setResults(data);
    }

    @Override
    public void exitPanelCancel() {
    }

    @Override
    public void resetPanel() {
    }
    
    /**
     * Returns the data from the last successful read, or null if no files have been read yet.
     */
    public CreateMapWizardDataBibliographicMap getData() {
        return data;
    }
    
    /**
     * Checks the entered file names, then reads them through bibFileReader unless the data field
     * already holds a reader for the same data source and the same files. In that case the field
     * and its reader are left as they were. Throws WizardPanelInputException for input problems
     * and IOException when the files contain no documents.
     */
    private void readBibliographicFiles(final CreateMapWizardDataBibliographicMap data, 
            final int dataSource, ComboBoxFileChooser comboBoxFileChooser, BibliographicFileReader bibFileReader,
            String dataSourceFieldException) throws IOException, WizardPanelInputException {
        data.setDataSource(dataSource);
        
        String bibFileString = comboBoxFileChooser.getText();
        
        // An empty chooser text is rejected before any file lookup.
        if (bibFileString.isEmpty())
            throw new WizardPanelInputException("Enter the name of a " + data.getDataSourceFileLabel() + " file.");
        
        Vector<File> bibFiles = null;
        
        try {
            // Chooser parse errors are rethrown as input exceptions so the wizard can report them
            // to the user.
            bibFiles = comboBoxFileChooser.getFiles(bibFileString);
        } catch (ComboBoxFileChooserException ex) {
            throw new WizardPanelInputException(ex.getMessage());
        }
            
        // Every file must exist as a regular file before any reading starts, so a bad name later
        // in the list stops the read before the reader is touched.
        for (int i = 0; i < bibFiles.size(); i++) {
            final File bibFile = bibFiles.get(i);
            
            if (!bibFile.isFile())
                throw new WizardPanelInputException(data.getDataSourceFileLabel() + " file '"
                        + FileParser.formatFileNameForErrorMessage(bibFile.getName()) + "' cannot be found.");
        }

        // Re-reading happens when nothing has been read yet, the stored reader is missing, the
        // format changed, or the file set differs.
        if ((this.data == null)
                || (this.data.getBibFileReader() == null)
                || (this.data.getDataSource() != data.getDataSource())
                || (!this.data.sameBibFiles(bibFiles))) {
            // A single file shows only a description; several files switch the busy indicator to
            // determinate mode and advance it per file. For example, with 4 files it shows 25, 50,
            // 75 and 100.
            if (bibFiles.size() == 1) {
                getWizard().setBusyDescription("Reading " + data.getDataSourceFileLabel() + " file...");
                bibFileReader.openFile(bibFiles.get(0));
            } else {
                getWizard().setBusyDeterminate(true);
                getWizard().setBusyProgressBar(0);
                getWizard().setBusyDescription("Reading " + data.getDataSourceFileLabel() + " files...");

                for (int j = 0; j < bibFiles.size(); j++) {
                    // All files are opened through the same reader, and the document count is
                    // taken from that reader once the loop ends.
                    bibFileReader.openFile(bibFiles.get(j));
                    getWizard().setBusyProgressBar((int)(((j + 1.0) / bibFiles.size()) * 100.0));
                }
            } 
            
            final int nDocuments = bibFileReader.getDocuments().getNDocuments();
            
            // The message wording follows the file count, with "Files are" for several files and
            // "File is" for one.
            if (nDocuments == 0)
                throw new IOException("Error while reading " + data.getDataSourceFileLabel() + " file" + ((bibFiles.size() > 1) ? "s: Files are" : ": File is") + " empty.");
            
            // The reader must report at least one of the three fields, since exitPanelFinish
            // chooses its analysis from these fields.
            if ((bibFileReader.hasAuthorsField() == false)
                    && (bibFileReader.hasAuthorKeywordsField() == false)
                    && (bibFileReader.hasDatabaseKeywordsField() == false)) {
                throw new WizardPanelInputException("Error while reading " + data.getDataSourceFileLabel() + " file" + ((bibFiles.size() > 1) ? "s" : "") + ": " + dataSourceFieldException);
            }
            
            // The field is updated only after both checks pass, so a failed read leaves the
            // previous cached data intact.
            data.setBibFiles(bibFiles);
            data.setBibFileReader(bibFileReader);
            this.data = data;
        }
        
        // The entered text is saved only after every check has passed, so rejected input is not
        // stored.
        comboBoxFileChooser.saveText(bibFileString);
    }

}
