/*
 * Provides the wizard step where the user picks bibliographic export files from one of five
 * sources, with one tab per source, and turns them into a finished map setup. Moving on reads the
 * files of the selected tab through that source's reader into a
 * CreateMapWizardDataBibliographicMap, which is cached in the data field and reused while the
 * source and file list stay the same. Finishing runs that same read first. It then picks an
 * analysis type from the fields the files contain, builds the matching preprocessor, trims its
 * items to default limits and hands the result to the wizard.
 */
package com.lanvonix;

import com.lanvonix.mappreprocessor.Thesaurus;
import com.lanvonix.mappreprocessor.bibmap.BibCoupDocumentsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.BibliographicFileReader;
import com.lanvonix.mappreprocessor.bibmap.BibliographicMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CitDocumentsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CoAuthorshipAuthorsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CoAuthorshipOrganizationsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CoOccurrenceKeywordsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.DimensionsFileParser;
import com.lanvonix.mappreprocessor.bibmap.DimensionsFileReader;
import com.lanvonix.mappreprocessor.bibmap.Documents;
import com.lanvonix.mappreprocessor.bibmap.LensFileReader;
import com.lanvonix.mappreprocessor.bibmap.PubMedFileParser;
import com.lanvonix.mappreprocessor.bibmap.PubMedFileReader;
import com.lanvonix.mappreprocessor.bibmap.ScopusFileReader;
import com.lanvonix.mappreprocessor.bibmap.WOSFileParser;
import com.lanvonix.mappreprocessor.bibmap.WOSFileReader;
import com.lanvonix.ui.ComboBoxFileChooser;
import com.lanvonix.ui.ComboBoxFileChooserException;
import com.lanvonix.ui.HelpLabel;
import com.lanvonix.wizard.WizardPanel;
import com.lanvonix.wizard.WizardPanelInputException;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class CreateMapWizardPanel3ba extends WizardPanel {
    /**
     * Identifier under which the wizard registers this panel; other panels name it to reach this
     * step.
     */
    public static final String IDENTIFIER = "3ba";
    /**
     * The format codes serve as tab indices and also as the data-source codes stored on the data
     * object. The tabs are added in this same order, so getSelectedIndex maps straight to a code.
     */
    public static final int WOS_FILE_FORMAT = 0;
    public static final int SCOPUS_FILE_FORMAT = 1;
    public static final int DIMENSIONS_FILE_FORMAT = 2;
    public static final int LENS_FILE_FORMAT = 3;
    public static final int PUBMED_FILE_FORMAT = 4;
    /**
     * Both arrays are indexed by the format codes above, so they must keep five entries in the
     * same order as the constants.
     */
    public final String[]  FILE_FORMAT_TITLE = new String[] {"Web of Science", "Scopus", "Dimensions", "Lens", "PubMed"};
    public final char[] FILE_FORMAT_MNEMONIC = new char[] {'W', 'S', 'D', 'L', 'P'};
    private JTabbedPane fileTabbedPane;
    private ComboBoxFileChooser WOSComboBoxFileChooser;
    private ComboBoxFileChooser ScopusComboBoxFileChooser;
    private ComboBoxFileChooser DimensionsComboBoxFileChooser;
    private ComboBoxFileChooser LensComboBoxFileChooser;
    private ComboBoxFileChooser PubMedComboBoxFileChooser;
    /**
     * Passed to every file reader and every Thesaurus this panel creates.
     */
    private FileSettings fileSettings;
    /**
     * Holds the last successful read and stays null until one succeeds. readBibliographicFiles
     * compares against it to skip re-reading unchanged files.
     */
    private CreateMapWizardDataBibliographicMap data;

    public CreateMapWizardPanel3ba(DirectorySettings directorySettings, FileSettings fileSettings) {
        super(IDENTIFIER, "Select files");
        // Lets the user finish the wizard from this step; exitPanelFinish then fills in the
        // remaining choices with defaults.
        setFinishable(true);
        this.fileSettings = fileSettings;

        HelpLabel WOSFileLabel = new HelpLabel("Web of Science files:","Select one or more Web of Science files (in plain text or tab-delimited format). To select multiple files, enclose each file name within double quotes and separate consecutive names using a space. Alternatively, click the Browse button and use the Control key to select multiple files.", true);
        // The true argument enables multi-selection, matching the quoted, space-separated names
        // that the help text describes.
        this.WOSComboBoxFileChooser = new ComboBoxFileChooser("Select Web of Science Files", true, directorySettings);
        this.WOSComboBoxFileChooser.setFileFilter("txt", "Text files");
        // Only the Web of Science tab shows this usage notice, placed under its chooser.
        JLabel WOSUseLabel = new JLabel("<html><i>The use of Web of Science data requires a subscription to Web of Science and compliance with the Web of Science terms of use.</i></html>");

        HelpLabel ScopusFileLabel = new HelpLabel("Scopus files:","Select one or more Scopus files (in comma-separated format). To select multiple files, enclose each file name within double quotes and separate consecutive names using a space. Alternatively, click the Browse button and use the Control key to select multiple files.", true);
        this.ScopusComboBoxFileChooser = new ComboBoxFileChooser("Select Scopus Files", true, directorySettings);
        this.ScopusComboBoxFileChooser.setFileFilter("csv", "Comma-separated values files");

        HelpLabel DimensionsFileLabel = new HelpLabel("Dimensions files:","Select one or more Dimensions files (in comma-separated format). To select multiple files, enclose each file name within double quotes and separate consecutive names using a space. Alternatively, click the Browse button and use the Control key to select multiple files.", true);
        this.DimensionsComboBoxFileChooser = new ComboBoxFileChooser("Select Dimensions Files", true, directorySettings);
        this.DimensionsComboBoxFileChooser.setFileFilter("csv", "Comma-separated values files");

        HelpLabel LensFileLabel = new HelpLabel("Lens files:","Select one or more Lens files (in comma-separated format). To select multiple files, enclose each file name within double quotes and separate consecutive names using a space. Alternatively, click the Browse button and use the Control key to select multiple files.", true);
        this.LensComboBoxFileChooser = new ComboBoxFileChooser("Select Lens Files", true, directorySettings);
        this.LensComboBoxFileChooser.setFileFilter("csv", "Comma-separated values files");

        HelpLabel PubMedFileLabel = new HelpLabel("PubMed files:","Select one or more PubMed files (in MEDLINE format). To select multiple files, enclose each file name within double quotes and separate consecutive names using a space. Alternatively, click the Browse button and use the Control key to select multiple files.", true);
        this.PubMedComboBoxFileChooser = new ComboBoxFileChooser("Select PubMed Files", true, directorySettings);
        this.PubMedComboBoxFileChooser.setFileFilter("txt", "Text files");

        JPanel WOSPanel = new JPanel();
        WOSPanel.setLayout(new BoxLayout(WOSPanel,BoxLayout.Y_AXIS));
        WOSPanel.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
        WOSPanel.add(WOSFileLabel);
        WOSPanel.add(Box.createVerticalStrut(3));
        WOSPanel.add(this.WOSComboBoxFileChooser);
        WOSPanel.add(Box.createVerticalStrut(12));
        WOSPanel.add(WOSUseLabel);
        // A trailing empty panel in each vertical box takes up the spare height, so the label and
        // chooser stay at the top of the tab.
        WOSPanel.add(new JPanel(new BorderLayout()));

        JPanel ScopusPanel = new JPanel();
        ScopusPanel.setLayout(new BoxLayout(ScopusPanel,BoxLayout.Y_AXIS));
        ScopusPanel.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
        ScopusPanel.add(ScopusFileLabel);
        ScopusPanel.add(Box.createVerticalStrut(3));
        ScopusPanel.add(this.ScopusComboBoxFileChooser);
        ScopusPanel.add(new JPanel(new BorderLayout()));

        JPanel DimensionsPanel = new JPanel();
        DimensionsPanel.setLayout(new BoxLayout(DimensionsPanel,BoxLayout.Y_AXIS));
        DimensionsPanel.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
        DimensionsPanel.add(DimensionsFileLabel);
        DimensionsPanel.add(Box.createVerticalStrut(3));
        DimensionsPanel.add(this.DimensionsComboBoxFileChooser);
        DimensionsPanel.add(new JPanel(new BorderLayout()));

        JPanel LensPanel = new JPanel();
        LensPanel.setLayout(new BoxLayout(LensPanel,BoxLayout.Y_AXIS));
        LensPanel.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
        LensPanel.add(LensFileLabel);
        LensPanel.add(Box.createVerticalStrut(3));
        LensPanel.add(this.LensComboBoxFileChooser);
        LensPanel.add(new JPanel(new BorderLayout()));

        JPanel PubMedPanel = new JPanel();
        PubMedPanel.setLayout(new BoxLayout(PubMedPanel,BoxLayout.Y_AXIS));
        PubMedPanel.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
        PubMedPanel.add(PubMedFileLabel);
        PubMedPanel.add(Box.createVerticalStrut(3));
        PubMedPanel.add(this.PubMedComboBoxFileChooser);
        PubMedPanel.add(new JPanel(new BorderLayout()));

        // Tabs must be added in format-code order, because exitPanelNext and the mnemonic calls
        // rely on tab index equalling format code.
        this.fileTabbedPane = new JTabbedPane();
        this.fileTabbedPane.add(FILE_FORMAT_TITLE[WOS_FILE_FORMAT], WOSPanel);
        this.fileTabbedPane.add(FILE_FORMAT_TITLE[SCOPUS_FILE_FORMAT], ScopusPanel);
        this.fileTabbedPane.add(FILE_FORMAT_TITLE[DIMENSIONS_FILE_FORMAT], DimensionsPanel);
        this.fileTabbedPane.add(FILE_FORMAT_TITLE[LENS_FILE_FORMAT], LensPanel);
        this.fileTabbedPane.add(FILE_FORMAT_TITLE[PUBMED_FILE_FORMAT], PubMedPanel);
        // Mnemonics such as 'W' let the keyboard switch tabs; the index given is the tab position,
        // which is again the format code.
        this.fileTabbedPane.setMnemonicAt(WOS_FILE_FORMAT, FILE_FORMAT_MNEMONIC[WOS_FILE_FORMAT]);
        this.fileTabbedPane.setMnemonicAt(SCOPUS_FILE_FORMAT, FILE_FORMAT_MNEMONIC[SCOPUS_FILE_FORMAT]);
        this.fileTabbedPane.setMnemonicAt(DIMENSIONS_FILE_FORMAT, FILE_FORMAT_MNEMONIC[DIMENSIONS_FILE_FORMAT]);
        this.fileTabbedPane.setMnemonicAt(LENS_FILE_FORMAT, FILE_FORMAT_MNEMONIC[LENS_FILE_FORMAT]);
        this.fileTabbedPane.setMnemonicAt(PUBMED_FILE_FORMAT, FILE_FORMAT_MNEMONIC[PUBMED_FILE_FORMAT]);

        setLayout(new BorderLayout());
        add(this.fileTabbedPane,BorderLayout.CENTER);
    }

    @Override
    public Object getNextPanelIdentifier() {
        // Next always leads to the panel registered as "5b", whichever source was read.
        return "5b";
    }

    @Override
    public void enterPanelNext() {}

    @Override
    public void exitPanelNext() throws Throwable {
        // A fresh data object is built on every pass. readBibliographicFiles keeps it only if it
        // actually reads files; otherwise the cached one stays.
        CreateMapWizardDataBibliographicMap data = new CreateMapWizardDataBibliographicMap();
        if(this.fileTabbedPane.getSelectedIndex()==WOS_FILE_FORMAT) {
            // The literal 0 to 4 passed as data source equals the matching format constant.
            // exitPanelFinish tests these same numbers to choose the name parser.
            readBibliographicFiles(data,0,this.WOSComboBoxFileChooser,new WOSFileReader(this.fileSettings,false),"Cannot find author (AF/AU), address (C1), cited reference (CR), author keyword (DE), or KeyWord Plus (ID) field.");
        } else if(this.fileTabbedPane.getSelectedIndex()==SCOPUS_FILE_FORMAT) {
            readBibliographicFiles(data,1,this.ScopusComboBoxFileChooser,new ScopusFileReader(this.fileSettings,false),"Cannot find AUTHOR KEYWORDS, AUTHORS, AFFILIATIONS, INDEX KEYWORDS, or REFERENCES field.");
        } else if(this.fileTabbedPane.getSelectedIndex()==DIMENSIONS_FILE_FORMAT) {
            readBibliographicFiles(data,2,this.DimensionsComboBoxFileChooser,new DimensionsFileReader(this.fileSettings,false),"Cannot find AUTHORS, AUTHORS AFFILIATIONS, or PUBLICATION IDS OF CITED REFERENCES field.");
        } else if(this.fileTabbedPane.getSelectedIndex()==LENS_FILE_FORMAT) {
            readBibliographicFiles(data,3,this.LensComboBoxFileChooser,new LensFileReader(this.fileSettings,false),"Cannot find Author/s, Keywords, MeSH Terms, or References field.");
        } else if(this.fileTabbedPane.getSelectedIndex()==PUBMED_FILE_FORMAT) {
            readBibliographicFiles(data,4,this.PubMedComboBoxFileChooser,new PubMedFileReader(this.fileSettings,false),"Cannot find author (FAU), affiliation (AD), MeSH term (MH), or other term (OT) field.");
        }
    }

    @Override
    public void exitPanelFinish() throws Throwable {
        // Reuses the Next path so the files are read or taken from the cache. After this call
        // this.data holds the reader used below.
        this.exitPanelNext();
        BibliographicMapPreprocessor bibMapPreprocessor;
        // Analysis type is chosen by field availability in a fixed priority: authors (0), then
        // affiliations (1), then both keyword kinds (3), author keywords only (4), database
        // keywords only (5), and finally bibliographic coupling of documents (11).
        if(this.data.getBibFileReader().hasAuthorsField()) {
            this.data.setAnalysisType(0);
            // Author names are edited on a cloned Documents object rather than the reader's own
            // one.
            Documents documents = this.data.getBibFileReader().getDocuments().clone();
            // Name reduction applies only to sources 0, 2 and 4, and only when the data object's
            // option is set. Scopus (1) and Lens (3) names pass through unchanged.
            if(((this.data.getDataSource()==0) || (this.data.getDataSource()==2) || (this.data.getDataSource()==4)) && this.data.getReduceFirstNamesToInitials()) {
                documents = this.data.getBibFileReader().getDocuments().clone();
                for(int i=0; i<documents.getNDocuments(); i++) {
                    ArrayList<String> authors = documents.getDocument(i).authors;
                    for(int j=0; j<authors.size(); j++) {
                        String authorName = authors.get(j);
                        String cleanedAuthorName;
                        // Each source has its own reduceFirstNamesToInitials, matching how that
                        // export writes names; anything that is not 0 or 2 here must be 4.
                        if(this.data.getDataSource()==0) {
                            cleanedAuthorName = WOSFileParser.reduceFirstNamesToInitials(authorName);
                        } else if(this.data.getDataSource()==2) {
                            cleanedAuthorName = DimensionsFileParser.reduceFirstNamesToInitials(authorName);
                        } else {
                            cleanedAuthorName = PubMedFileParser.reduceFirstNamesToInitials(authorName);
                        }
                        // Replaces the name in place in the clone's author list, keeping the
                        // author order.
                        authors.set(j,cleanedAuthorName);
                    }
                }
            }
            // Documents with more authors than the configured maximum are dropped, but only when
            // that option is on.
            if(this.data.getIgnoreDocumentsBasedOnNAuthors()) {
                documents.removeDocumentsBasedOnNAuthors(this.data.getMaxNAuthorsPerDocument());
            }
            // The anonymous-author strings are passed in so the preprocessor can recognise
            // placeholder author names.
            bibMapPreprocessor = new CoAuthorshipAuthorsMapPreprocessor(documents, this.data.getFractionalCounting(), new Thesaurus(this.fileSettings),CreateMapWizardDataBibliographicMap.ANONYMOUS_AUTHOR_STRINGS);
        } else if(this.data.getBibFileReader().hasAffiliationsField()) {
            this.data.setAnalysisType(1);
            Documents documents;
            // The reader's documents are cloned only when filtering will remove some. Otherwise
            // the preprocessor gets the reader's own Documents object.
            if(this.data.getIgnoreDocumentsBasedOnNOrganizations()) {
                documents = this.data.getBibFileReader().getDocuments().clone();
                documents.removeDocumentsBasedOnNOrganizations(this.data.getMaxNOrganizationsPerDocument());
            } else {
                documents = this.data.getBibFileReader().getDocuments();
            }
            bibMapPreprocessor = new CoAuthorshipOrganizationsMapPreprocessor(documents, this.data.getFractionalCounting(),new Thesaurus(this.fileSettings));
        } else if(this.data.getBibFileReader().hasAuthorKeywordsField() && this.data.getBibFileReader().hasDatabaseKeywordsField()) {
            this.data.setAnalysisType(3);
            // The two trailing booleans pick which keyword fields are counted: author keywords and
            // database keywords. Types 4 and 5 below pass (true, false) and (false, true).
            bibMapPreprocessor = new CoOccurrenceKeywordsMapPreprocessor(this.data.getBibFileReader().getDocuments(), this.data.getFractionalCounting(), new Thesaurus(this.fileSettings),true, true);
        } else if(this.data.getBibFileReader().hasAuthorKeywordsField()) {
            this.data.setAnalysisType(4);
            bibMapPreprocessor = new CoOccurrenceKeywordsMapPreprocessor(this.data.getBibFileReader().getDocuments(), this.data.getFractionalCounting(), new Thesaurus(this.fileSettings),true, false);
        } else if(this.data.getBibFileReader().hasDatabaseKeywordsField()) {
            this.data.setAnalysisType(5);
            bibMapPreprocessor = new CoOccurrenceKeywordsMapPreprocessor(this.data.getBibFileReader().getDocuments(), this.data.getFractionalCounting(), new Thesaurus(this.fileSettings), false, true);
        } else {
            this.data.setAnalysisType(11);
            // Reached when only the references field is present, since readBibliographicFiles
            // rejects files that have none of the five fields.
            bibMapPreprocessor = new BibCoupDocumentsMapPreprocessor(this.data.getBibFileReader().getDocuments(), this.data.getFractionalCounting());
        }
        // Items and their occurrence counts only exist after performAnalysis, so the count checks
        // below must come after it.
        bibMapPreprocessor.performAnalysis();
        // Fewer than three items ends the wizard step with an input error. The message uses the
        // data object's item label, for example "authors".
        if(bibMapPreprocessor.getNItems()<3) {
            String itemType = this.data.getItemTypeLabel(true).toLowerCase();
            throw new WizardPanelInputException("Insufficient number of "+itemType+". There must be at least three "+itemType+".");
        } else {
            // Occurrence thresholds apply to every type except 6 and 11; the document-based type
            // 11 keeps all its items here.
            if((this.data.getAnalysisType()!=6) && (this.data.getAnalysisType()!=11)) {
                int minTotalNOccurrences = 5;
                // The stored default stays 5 even when a lower threshold is actually applied on
                // the next lines.
                this.data.setMinTotalNOccurrences(minTotalNOccurrences);
                int[] sortedTotalNOccurrences = bibMapPreprocessor.getNOccurrences();
                // After an ascending sort, the entry at length-3 is the third-highest count. For
                // counts 1, 2, 2, 3, 4 it is 2, so the threshold becomes min(5, 2) = 2. For counts
                // 7, 8, 9, 10 it is 8, so the threshold stays 5. The index needs at least three
                // counts.
                Arrays.sort(sortedTotalNOccurrences);
                // Lower the threshold if needed so that at least three items remain
                bibMapPreprocessor.removeItemsBasedOnNOccurrences(Math.min(minTotalNOccurrences,sortedTotalNOccurrences[sortedTotalNOccurrences.length-3]));
            }
            // Caps the map at 1000 items. With 1500 items, nItems is 1000 and 500 are removed by
            // total link strength. With 800 items, nItems is 800 and none are removed.
            int nItems = Math.min(1000,bibMapPreprocessor.getNItems());
            this.data.setNItems(nItems);
            bibMapPreprocessor.removeItemsBasedOnTotalLinkStrength(bibMapPreprocessor.getNItems()-nItems);
        }
        // The casts rely on each analysis type being paired with its preprocessor class above;
        // type 11 is only ever set together with BibCoupDocumentsMapPreprocessor.
        if(this.data.getAnalysisType()==6) {
            ((CitDocumentsMapPreprocessor)bibMapPreprocessor).updateLabels();
        } else if(this.data.getAnalysisType()==11) {
            ((BibCoupDocumentsMapPreprocessor)bibMapPreprocessor).updateLabels();
        }
        // The preprocessor is stored on the cached data object, which the wizard then takes as its
        // result.
        this.data.setBibMapPreprocessor(bibMapPreprocessor);
        getWizard().setResults(this.data);
    }

    @Override
    public void exitPanelCancel() {}

    @Override
    public void resetPanel() {}

    public CreateMapWizardDataBibliographicMap getData() {
        // Returns the cached data, which is null until a read has succeeded, and is shared with
        // any panel that calls this.
        return this.data;
    }

    private void readBibliographicFiles(CreateMapWizardDataBibliographicMap data, int dataSource, ComboBoxFileChooser comboBoxFileChooser, BibliographicFileReader bibFileReader, String dataSourceFieldException) throws IOException, WizardPanelInputException {
        // The source is set before any check, because the file labels used in the error messages
        // below come from it.
        data.setDataSource(dataSource);
        String bibFileString = comboBoxFileChooser.getText();
        // An empty chooser text stops here with a prompt naming the source's file label.
        if(bibFileString.isEmpty()) {
            throw new WizardPanelInputException("Enter the name of a "+data.getDataSourceFileLabel()+" file.");
        }
        Vector<File> bibFiles = null;
        try {
            // Parsing the typed text into files can fail on malformed input; that failure is
            // rethrown as an input error so the wizard shows its message.
            bibFiles = comboBoxFileChooser.getFiles(bibFileString);
        } catch (ComboBoxFileChooserException e) {
            throw new WizardPanelInputException(e.getMessage());
        }
        // Every file must exist before reading starts. The first missing one aborts the step with
        // its formatted name.
        for(int i=0; i<bibFiles.size(); i++) {
            File bibFile = bibFiles.get(i);
            if(!bibFile.isFile()) {
                throw new WizardPanelInputException(data.getDataSourceFileLabel()+" file '"+FileParser.formatFileNameForErrorMessage(bibFile.getName())+"' cannot be found.");
            }
        }
        // Files are read only when nothing is cached, the cached reader is missing, the source
        // differs or the file set differs. Otherwise the earlier data and reader are kept, and the
        // argument data is dropped.
        if((this.data==null) || (this.data.getBibFileReader()==null) || (this.data.getDataSource()!=data.getDataSource()) || !this.data.sameBibFiles(bibFiles)) {
            // A single file gets only a busy message. Several files switch the busy indicator to a
            // determinate bar.
            if(bibFiles.size()==1) {
                getWizard().setBusyDescription("Reading "+data.getDataSourceFileLabel()+" file...");
                bibFileReader.openFile(bibFiles.get(0));
            } else {
                getWizard().setBusyDeterminate(true);
                getWizard().setBusyProgressBar(0);
                getWizard().setBusyDescription("Reading "+data.getDataSourceFileLabel()+" files...");
                for(int fileIndex=0; fileIndex<bibFiles.size(); fileIndex++) {
                    bibFileReader.openFile(bibFiles.get(fileIndex));
                    // Progress is the share of files read so far. With four files it goes 25, 50,
                    // 75, 100.
                    getWizard().setBusyProgressBar((int) (((double) (fileIndex+1))/((double) bibFiles.size())*100));
                }
            }
            int nDocuments = bibFileReader.getDocuments().getNDocuments();
            // No documents across all files counts as empty input. The message is plural, "Files
            // are", when more than one file was chosen.
            if(nDocuments==0) {
                throw new IOException("Error while reading "+data.getDataSourceFileLabel()+" file"+(bibFiles.size()>1?"s: Files are":": File is")+" empty.");
            } else if(!bibFileReader.hasReferencesField()  && !bibFileReader.hasAuthorsField() && !bibFileReader.hasAffiliationsField() && !bibFileReader.hasAuthorKeywordsField() && !bibFileReader.hasDatabaseKeywordsField()) {
                throw new WizardPanelInputException("Error while reading "+data.getDataSourceFileLabel()+" file"+(bibFiles.size()>1?"s":"")+": "+dataSourceFieldException);
            } else {
                // The cache is replaced only after every check has passed, so a failed read leaves
                // the earlier data in place.
                data.setBibFiles(bibFiles);
                data.setBibFileReader(bibFileReader);
                this.data = data;
            }
        }
        // The chooser saves the accepted text only after a successful pass, including a cache hit,
        // and not after an error.
        comboBoxFileChooser.saveText(bibFileString);
    }
}
