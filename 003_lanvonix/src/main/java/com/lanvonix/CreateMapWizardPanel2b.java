/*
 * Builds the wizard step where the user picks bibliographic files in one of four formats, each on
 * its own tab, and turns them into a map preprocessor. On Next, exitPanelNext reads the files of
 * the selected tab through readBibliographicFiles. That method validates the names, reads each
 * file with a format-specific reader and keeps the result in the data field, so the same files are
 * not read twice. On Finish, exitPanelFinish first runs that same read, then chooses an analysis
 * from the fields the reader found, applies default occurrence and item-count thresholds, and
 * hands the result to the wizard.
 */
package com.lanvonix;

import com.lanvonix.mappreprocessor.Thesaurus;
import com.lanvonix.mappreprocessor.bibmap.BibCoupDocumentsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.BibliographicFileReader;
import com.lanvonix.mappreprocessor.bibmap.BibliographicMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CoAuthorshipAuthorsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CoAuthorshipOrganizationsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CoOccurrenceKeywordsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.PubMedFileReader;
import com.lanvonix.mappreprocessor.bibmap.RISFileReader;
import com.lanvonix.mappreprocessor.bibmap.ScopusFileReader;
import com.lanvonix.mappreprocessor.bibmap.WOSFileReader;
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class CreateMapWizardPanel2b extends WizardPanel {

  public final static String IDENTIFIER = "2b";

  /**
   * Format codes double as tab indices, as indices into the title and mnemonic arrays, and as the
   * data source codes passed in exitPanelNext, so the tabs must stay added in this order.
   */
  public final static int WOS_FILE_FORMAT = 0;
  public final static int SCOPUS_FILE_FORMAT = 1;
  public final static int PUBMED_FILE_FORMAT = 2;
  public final static int RIS_FILE_FORMAT = 3;


  /**
   * Indexed by the format constants above, so both arrays must keep the same order as those
   * constants.
   */
  public final String[] FILE_FORMAT_TITLE = {"Web of Science", "Scopus", "PubMed", "RIS"};
  public final char[] FILE_FORMAT_MNEMONIC = {'W', 'S', 'P', 'R'};


  private JTabbedPane fileTabbedPane;

  private ComboBoxFileChooser WOSComboBoxFileChooser;
  private ComboBoxFileChooser ScopusComboBoxFileChooser;
  private ComboBoxFileChooser PubMedComboBoxFileChooser;
  private ComboBoxFileChooser RISComboBoxFileChooser;

  /**
   * Passed to every file reader and thesaurus created in this panel.
   */
  private FileSettings fileSettings;

  /**
   * Holds the most recently read files and reader; readBibliographicFiles compares against it to
   * skip rereading, and exitPanelFinish builds its preprocessor from it.
   */
  private CreateMapWizardDataBibliographicMap data;


  public CreateMapWizardPanel2b(DirectorySettings directorySettings, FileSettings fileSettings) {
    super(IDENTIFIER, "Select file");
    // Lets the user finish the wizard from this panel, in which case exitPanelFinish picks all
    // remaining settings itself.
    setFinishable(true);

    this.fileSettings = fileSettings;

    // WOS
    HelpLabel WOSFileLabel = new HelpLabel("Web of Science files:", "Select one or more Web of Science files (in plain text or tab-delimited format). To select multiple files, enclose each " +
        "file name within double quotes and separate consecutive names using a space. Alternatively, press the Browse button and use the Control key to select multiple " +
        "files.", true);
    WOSComboBoxFileChooser = new ComboBoxFileChooser("Select Web of Science Files", true, directorySettings);
    WOSComboBoxFileChooser.setFileFilter("txt", "Text files");

    JLabel WOSUseLabel = new JLabel("<html><i>The use of Web of Science data requires a subscription to " +
        "Web of Science and compliance with the Web of Science terms of use.</i></html>");

    // Scopus
    HelpLabel ScopusFileLabel = new HelpLabel("Scopus files:", "Select one or more Scopus files (in comma-separated format). To select multiple files, enclose each " +
        "file name within double quotes and separate consecutive names using a space. Alternatively, press the Browse button and use the Control key to select multiple " +
        "files.", true);
    ScopusComboBoxFileChooser = new ComboBoxFileChooser("Select Scopus Files", true, directorySettings);

    ScopusComboBoxFileChooser.setFileFilter("csv", "Comma-separated values files");

    // PubMed
    HelpLabel PubMedFileLabel = new HelpLabel("PubMed files:", "Select one or more PubMed files (in MEDLINE format). To select multiple files, enclose each file name within " +
        "double quotes and separate consecutive names using a space. Alternatively, press the Browse button and use the Control key to select multiple files.", true);
    PubMedComboBoxFileChooser = new ComboBoxFileChooser("Select PubMed Files", true, directorySettings);

    PubMedComboBoxFileChooser.setFileFilter("txt", "Text files");

    // RIS
    HelpLabel RISFileLabel = new HelpLabel("RIS files:", "Select one or more RIS files. To select multiple files, enclose each " +
        "file name within double quotes and separate consecutive names using a space. Alternatively, press the Browse button and use the Control key to select multiple " +
        "files.", true);
    RISComboBoxFileChooser = new ComboBoxFileChooser("Select RIS Files", true, directorySettings);

    RISComboBoxFileChooser.setFileFilter("ris", "RIS files");


    JPanel WOSPanel = new JPanel();
    WOSPanel.setLayout(new BoxLayout(WOSPanel, BoxLayout.Y_AXIS));
    WOSPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    WOSPanel.add(WOSFileLabel);
    WOSPanel.add(Box.createVerticalStrut(3));
    WOSPanel.add(WOSComboBoxFileChooser);
    WOSPanel.add(Box.createVerticalStrut(12));
    WOSPanel.add(WOSUseLabel);
    // The trailing empty panel can grow in the vertical box, taking the leftover height so the
    // controls above stay at the top; the other three tabs end the same way.
    WOSPanel.add(new JPanel(new BorderLayout()));

    JPanel ScopusPanel = new JPanel();
    ScopusPanel.setLayout(new BoxLayout(ScopusPanel, BoxLayout.Y_AXIS));
    ScopusPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    ScopusPanel.add(ScopusFileLabel);
    ScopusPanel.add(Box.createVerticalStrut(3));
    ScopusPanel.add(ScopusComboBoxFileChooser);
    ScopusPanel.add(new JPanel(new BorderLayout()));

    JPanel PubMedPanel = new JPanel();
    PubMedPanel.setLayout(new BoxLayout(PubMedPanel, BoxLayout.Y_AXIS));
    PubMedPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    PubMedPanel.add(PubMedFileLabel);
    PubMedPanel.add(Box.createVerticalStrut(3));
    PubMedPanel.add(PubMedComboBoxFileChooser);
    PubMedPanel.add(new JPanel(new BorderLayout()));

    JPanel RISPanel = new JPanel();
    RISPanel.setLayout(new BoxLayout(RISPanel, BoxLayout.Y_AXIS));
    RISPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    RISPanel.add(RISFileLabel);
    RISPanel.add(Box.createVerticalStrut(3));
    RISPanel.add(RISComboBoxFileChooser);
    RISPanel.add(new JPanel(new BorderLayout()));

    fileTabbedPane = new JTabbedPane();

    fileTabbedPane.add(FILE_FORMAT_TITLE[WOS_FILE_FORMAT], WOSPanel);
    fileTabbedPane.add(FILE_FORMAT_TITLE[SCOPUS_FILE_FORMAT], ScopusPanel);
    fileTabbedPane.add(FILE_FORMAT_TITLE[PUBMED_FILE_FORMAT], PubMedPanel);
    fileTabbedPane.add(FILE_FORMAT_TITLE[RIS_FILE_FORMAT], RISPanel);

    // Mnemonics are set by tab index, which equals the format constant because of the order in
    // which the tabs were added.
    fileTabbedPane.setMnemonicAt(WOS_FILE_FORMAT, FILE_FORMAT_MNEMONIC[WOS_FILE_FORMAT]);
    fileTabbedPane.setMnemonicAt(SCOPUS_FILE_FORMAT, FILE_FORMAT_MNEMONIC[SCOPUS_FILE_FORMAT]);
    fileTabbedPane.setMnemonicAt(PUBMED_FILE_FORMAT, FILE_FORMAT_MNEMONIC[PUBMED_FILE_FORMAT]);
    fileTabbedPane.setMnemonicAt(RIS_FILE_FORMAT, FILE_FORMAT_MNEMONIC[RIS_FILE_FORMAT]);

    setLayout(new BorderLayout());
    add(fileTabbedPane, BorderLayout.CENTER);
  }

  //-------------------------------------------------------------------------------------------

  public Object getNextPanelIdentifier() {
    // Next always leads to panel 3b, whichever tab is selected.
    return "3b";
  }

  public void enterPanelNext() {
  }

  public void exitPanelNext() throws IOException, WizardPanelInputException {

    // A fresh data object on each call; readBibliographicFiles stores it in the field only when
    // files are actually read, otherwise the earlier cached object is kept and this one is
    // dropped.
    CreateMapWizardDataBibliographicMap data = new CreateMapWizardDataBibliographicMap();

    // the data source codes follow the tab order: WOS, Scopus, PubMed, RIS
    if (fileTabbedPane.getSelectedIndex() == WOS_FILE_FORMAT) {
      // The error text lists the fields this format's reader looks for; it is shown only if the
      // files contain none of them.
      readBibliographicFiles(data, 0, WOSComboBoxFileChooser, new WOSFileReader(fileSettings, false, false), "Cannot find author " +
          "(AU), address (C1), cited reference (CR), author keyword (DE), or KeyWord Plus (ID) field.");

    } else if (fileTabbedPane.getSelectedIndex() == SCOPUS_FILE_FORMAT) {
      readBibliographicFiles(data, 1, ScopusComboBoxFileChooser, new ScopusFileReader(fileSettings, false, false), "Cannot " +
          "find AUTHOR KEYWORDS, AUTHORS, AFFILIATIONS, INDEX KEYWORDS, or REFERENCES field.");

    } else if (fileTabbedPane.getSelectedIndex() == PUBMED_FILE_FORMAT) {
      readBibliographicFiles(data, 2, PubMedComboBoxFileChooser, new PubMedFileReader(fileSettings, false, false), "Cannot find " +
          "author (AU), affiliation (AD), MeSH term (MH), or other term (OT) field.");

    } else if (fileTabbedPane.getSelectedIndex() == RIS_FILE_FORMAT) {
      readBibliographicFiles(data, 3, RISComboBoxFileChooser, new RISFileReader(fileSettings, false, false), "Cannot find author " +
          "(AU/A1) or keyword (KW) field.");
    }

  }

  //-------------------------------------------------------------------------------------------

  public void exitPanelFinish() throws IOException, WizardPanelInputException {

    // Reads the files first, or reuses the cached read, so the data field is set before it is used
    // below; any input error here aborts finishing.
    exitPanelNext();

    BibliographicMapPreprocessor bibMapPreprocessor;

    // The first field found decides the analysis, in this order: authors, affiliations, both
    // keyword kinds, author keywords, database keywords. With none of these, the reader must have
    // found references, since readBibliographicFiles rejects files lacking all five fields, so
    // documents are coupled.
    if (data.getBibFileReader().hasAuthorsField()) {

      // co-authorship of authors
      data.setAnalysisType(0);
      bibMapPreprocessor = new CoAuthorshipAuthorsMapPreprocessor(
          data.getBibFileReader().getDocuments(),
          data.getFractionalCounting(),
          new Thesaurus(fileSettings),
            CreateMapWizardDataBibliographicMap.ANONYMOUS_AUTHOR_STRINGS);

    } else if (data.getBibFileReader().hasAffiliationsField()) {

      // co-authorship of organizations
      data.setAnalysisType(1);
      bibMapPreprocessor = new CoAuthorshipOrganizationsMapPreprocessor(
          data.getBibFileReader().getDocuments(),
          data.getFractionalCounting(),
          new Thesaurus(fileSettings));

    } else if (data.getBibFileReader().hasAuthorKeywordsField() && data.getBibFileReader().hasDatabaseKeywordsField()) {

      // co-occurrence of all keywords
      data.setAnalysisType(3);
      // The two flags follow the branch conditions: (true, true) when both keyword fields exist,
      // (true, false) for author keywords only, and (false, true) for database keywords only.
      bibMapPreprocessor = new CoOccurrenceKeywordsMapPreprocessor(
          data.getBibFileReader().getDocuments(),
          data.getFractionalCounting(),
          new Thesaurus(fileSettings),
          true,
          true);

    } else if (data.getBibFileReader().hasAuthorKeywordsField()) {

      // co-occurrence of author keywords
      data.setAnalysisType(4);
      bibMapPreprocessor = new CoOccurrenceKeywordsMapPreprocessor(
          data.getBibFileReader().getDocuments(),
          data.getFractionalCounting(),
          new Thesaurus(fileSettings),
          true,
          false);

    } else if (data.getBibFileReader().hasDatabaseKeywordsField()) {

      // co-occurrence of database keywords
      data.setAnalysisType(5);
      bibMapPreprocessor = new CoOccurrenceKeywordsMapPreprocessor(
          data.getBibFileReader().getDocuments(),
          data.getFractionalCounting(),
          new Thesaurus(fileSettings),
          false,
          true);

    } else {

      // bibliographic coupling of documents
      data.setAnalysisType(11);
      bibMapPreprocessor = new BibCoupDocumentsMapPreprocessor(
          data.getBibFileReader().getDocuments(),
          data.getFractionalCounting());
    }

    bibMapPreprocessor.performAnalysis();

    // Fewer than three items cannot make a map; the message uses the plural item label of the
    // chosen analysis.
    if (bibMapPreprocessor.getNItems() < 3) {
      String itemType = data.getItemTypeLabel(true).toLowerCase();
      throw new WizardPanelInputException("Insufficient number of " + itemType + ". There must be at least three " + itemType + ".");
    }

    // occurrence threshold, lowered where needed so that at least three items remain
    if ((data.getAnalysisType() != 6) &&
        (data.getAnalysisType() != 11)) {

      // The recorded threshold stays 5 even when the one applied below is lowered.
      int minTotalNOccurrences = 5;
      data.setMinTotalNOccurrences(minTotalNOccurrences);

      int[] sortedTotalNOccurrences = bibMapPreprocessor.getNOccurrences();
      // Ascending sort, so the element at length-3 is the third-highest count.
      Arrays.sort(sortedTotalNOccurrences);

      // Example: counts {1, 2, 2, 4, 7} sort so that index 2 holds 2, giving min(5, 2) = 2, and
      // the items with at least 2 occurrences (2, 2, 4, 7) remain. With counts {6, 8, 9} the
      // threshold stays 5. The item check above guarantees at least three elements here.
      minTotalNOccurrences = Math.min(minTotalNOccurrences, sortedTotalNOccurrences[sortedTotalNOccurrences.length-3]);

      bibMapPreprocessor.removeItemsBasedOnNOccurrences(minTotalNOccurrences);
    }

    // Caps the map at 500 items.
    int nItems = Math.min(500, bibMapPreprocessor.getNItems());
    data.setNItems(nItems);

    // Passes the number of items to remove, not the number to keep: with 800 items, 300 are
    // removed by total link strength; with 500 or fewer, the count is 0.
    bibMapPreprocessor.removeItemsBasedOnTotalLinkStrength(bibMapPreprocessor.getNItems() - nItems);

    data.setBibMapPreprocessor(bibMapPreprocessor);

    // Hands the finished data to the wizard as its result.
    getWizard().setResults(data);
  }
  //-------------------------------------------------------------------------------------------

  public void exitPanelCancel() {
  }

  public void resetPanel() {
  }

  public CreateMapWizardDataBibliographicMap getData() {
    return data;
  }
  //-------------------------------------------------------------------------------------------

  private void readBibliographicFiles(CreateMapWizardDataBibliographicMap data, int dataSource, ComboBoxFileChooser comboBoxFileChooser, BibliographicFileReader bibFileReader, String
      dataSourceFieldException)
      throws IOException, WizardPanelInputException {

    // Set first, because every error message below is built from data.getDataSourceLabel().
    data.setDataSource(dataSource);

    String bibFileString = comboBoxFileChooser.getText();

    // An empty chooser text stops here with a prompt to enter a file name.
    if (bibFileString.equals("")) {
      throw new WizardPanelInputException("Enter the name of a " + data.getDataSourceLabel() + " file.");
    }

    Vector<File> bibFiles = null;

    try {
      bibFiles = comboBoxFileChooser.getFiles(bibFileString);
    } catch (ComboBoxFileChooserException e) {
      // Errors from the chooser while parsing the text are rethrown as input errors carrying the
      // same message.
      throw new WizardPanelInputException(e.getMessage());
    }

    for (int i = 0; i < bibFiles.size(); i++) {
      File bibFile = bibFiles.get(i);

      // Every listed path must be an existing regular file; the first one that is not aborts the
      // step before any file is opened.
      if (!bibFile.isFile()) {
        throw new WizardPanelInputException(data.getDataSourceLabel() + " file '" + FileParser.formatFileNameForErrorMessage(bibFile.getName()) + "' cannot be found.");
      }
    }

    // checks whether the specified bibliographic files have already been read
    if ((this.data == null) || (this.data.getBibFileReader() == null) || (this.data.getDataSource() != data.getDataSource()) || !this.data.sameBibFiles(bibFiles)) {

      // Several files get a determinate progress bar, while a single file only shows a
      // description.
      if (bibFiles.size() != 1) {
        getWizard().setBusyDeterminate(true);
        getWizard().setBusyProgressBar(0);

        getWizard().setBusyDescription("Reading " + data.getDataSourceLabel() + " files...");

        for (int i = 0; i < bibFiles.size(); i++) {

          // All files are opened on the same reader, whose documents are counted once after the
          // loop.
          bibFileReader.openFile(bibFiles.get(i));
          // Progress is the share of files done; with 4 files the bar shows 25, 50, 75 and then
          // 100.
          getWizard().setBusyProgressBar((int) (((i + 1) / (double) bibFiles.size()) * 100));
        }
      } else {
        getWizard().setBusyDescription("Reading " + data.getDataSourceLabel() + " file...");
        bibFileReader.openFile(bibFiles.get(0));

      }

      int nDocuments = bibFileReader.getDocuments().getNDocuments();
      if (nDocuments == 0) {
        // Zero documents across all files counts as an I/O error; the wording switches between
        // singular and plural by file count.
        throw new IOException("Error while reading " + data.getDataSourceLabel() + " file" + (bibFiles.size() > 1 ? "s: Files are" : ": File is") + " empty.");
      }

      // At least one of the five fields must be present, since each analysis chosen in
      // exitPanelFinish depends on one of them.
      if (!bibFileReader.hasReferencesField() && !bibFileReader.hasAuthorsField() && !bibFileReader.hasAffiliationsField() && !bibFileReader.hasAuthorKeywordsField() && !bibFileReader
          .hasDatabaseKeywordsField()) {
        throw new WizardPanelInputException("Error while reading " + data.getDataSourceLabel() + " file" + (bibFiles.size() > 1 ? "s" : "") + ": " + dataSourceFieldException);
      }

      data.setBibFiles(bibFiles);
      data.setBibFileReader(bibFileReader);

      // The cache is updated only after every check has passed, so a failed read leaves the
      // earlier cache in place.
      this.data = data;

    }

    // Reached only when no exception was thrown, so only accepted file names are saved in the
    // chooser.
    comboBoxFileChooser.saveText(bibFileString);
  }
}
