/*
 * Wizard step where the user picks an analysis type, a unit of analysis, a counting method, an
 * optional thesaurus file and per-document limits, and which then builds the bibliographic map
 * preprocessor from the documents read earlier. On entry, enterPanelNext clones the data object of
 * the panel that led here. It rebuilds the radio-button panels for that object's data source,
 * enables most choices according to the fields the file reader reports, and moves any selection
 * off a choice that was disabled. getAnalysisType folds the selected type and unit into one code
 * from 0 to 18, and that code drives the visibility rules, the warnings and the choice of
 * preprocessor. exitPanelNext filters a clone of the documents, runs the analysis and stores the
 * outcome on the data object; exitPanelFinish also applies default thresholds and an item cap and
 * hands the data to the wizard. Widget updates are queued with SwingUtilities.invokeLater, so they
 * run on the event thread in the order they were queued.
 */
package com.lanvonix;

import com.lanvonix.mappreprocessor.Thesaurus;
import com.lanvonix.mappreprocessor.bibmap.BibCoupAuthorsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.BibCoupCountriesMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.BibCoupDocumentsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.BibCoupOrganizationsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.BibCoupSourcesMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.BibliographicMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.COCIFileParser;
import com.lanvonix.mappreprocessor.bibmap.CitAuthorsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CitCountriesMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CitDocumentsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CitOrganizationsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CitSourcesMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CoAuthorshipAuthorsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CoAuthorshipCountriesMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CoAuthorshipOrganizationsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CoCitAuthorsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CoCitReferencesMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CoCitSourcesMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CoOccurrenceKeywordsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CrossrefFileParser;
import com.lanvonix.mappreprocessor.bibmap.DimensionsFileParser;
import com.lanvonix.mappreprocessor.bibmap.DimensionsFileReader;
import com.lanvonix.mappreprocessor.bibmap.Documents;
import com.lanvonix.mappreprocessor.bibmap.EuropePMCFileParser;
import com.lanvonix.mappreprocessor.bibmap.OCCFileParser;
import com.lanvonix.mappreprocessor.bibmap.PubMedFileParser;
import com.lanvonix.mappreprocessor.bibmap.WOSFileParser;
import com.lanvonix.mappreprocessor.bibmap.WikidataFileParser;
import com.lanvonix.ui.ComboBoxFileChooser;
import com.lanvonix.ui.HelpLabel;
import com.lanvonix.ui.NumberSpinner;
import com.lanvonix.ui.SpringUtilities;
import com.lanvonix.wizard.WizardPanel;
import com.lanvonix.wizard.WizardPanelInputException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

/**
 * Implementing ItemListener lets one itemStateChanged method serve the three limit checkboxes, the
 * five type buttons and the unit buttons of co-authorship, citation, coupling and co-citation.
 */
public class CreateMapWizardPanel5b extends WizardPanel implements ItemListener {
  /**
   * Key passed to the WizardPanel constructor for this step.
   */
  public final static String IDENTIFIER = "5b";
  /**
   * Lowest value the author limit spinner allows while co-authorship is the selected type; for
   * every other type updateUnitOfAnalysisPanel uses the _CIT_BIB_COUP value of 1 instead. The
   * organization and country constants below follow the same pattern, and all three spinners are
   * capped at 1000 with a step of 1.
   */
  public final static int MAX_N_AUTHORS_PER_DOCUMENT_MIN_CO_AUTHORSHIP = 2;
  public final static int MAX_N_AUTHORS_PER_DOCUMENT_MIN_CIT_BIB_COUP = 1;
  public final static int MAX_N_AUTHORS_PER_DOCUMENT_MAX = 1000;
  public final static int MAX_N_AUTHORS_PER_DOCUMENT_STEP_SIZE = 1;
  public final static int MAX_N_ORGANIZATIONS_PER_DOCUMENT_MIN_CO_AUTHORSHIP = 2;
  public final static int MAX_N_ORGANIZATIONS_PER_DOCUMENT_MIN_CIT_BIB_COUP = 1;
  public final static int MAX_N_ORGANIZATIONS_PER_DOCUMENT_MAX = 1000;
  public final static int MAX_N_ORGANIZATIONS_PER_DOCUMENT_STEP_SIZE = 1;
  public final static int MAX_N_COUNTRIES_PER_DOCUMENT_MIN_CO_AUTHORSHIP = 2;
  public final static int MAX_N_COUNTRIES_PER_DOCUMENT_MIN_CIT_BIB_COUP = 1;
  public final static int MAX_N_COUNTRIES_PER_DOCUMENT_MAX = 1000;
  public final static int MAX_N_COUNTRIES_PER_DOCUMENT_STEP_SIZE = 1;

  private HelpLabel analysisTypeLabel;
  /**
   * Holds the analysis type buttons. enterPanelNext empties and refills it on each entry, so it
   * shows only the types the current data source offers.
   */
  private JPanel analysisTypeRadioButtonPanel;
  private JRadioButton coAuthorshipRadioButton;
  private JRadioButton coOccurrenceRadioButton;
  private JRadioButton citRadioButton;
  private JRadioButton bibCoupRadioButton;
  private JRadioButton coCitRadioButton;
  /**
   * Stacks the five unit sub-panels in one vertical box; updateUnitOfAnalysisPanel leaves only the
   * sub-panel of the selected type visible, so they take turns in the same slot.
   */
  private JPanel unitOfAnalysisRadioButtonPanel;
  /**
   * One sub-panel per analysis type, each holding the unit buttons that the current data source
   * allows for that type.
   */
  private JPanel coAuthorshipRadioButtonPanel;
  private JPanel coOccurrenceRadioButtonPanel;
  private JPanel citRadioButtonPanel;
  private JPanel bibCoupRadioButtonPanel;
  private JPanel coCitRadioButtonPanel;
  /**
   * Unit buttons, with one ButtonGroup per analysis type, so each type keeps its own unit choice
   * while another type is selected.
   */
  private JRadioButton coAuthorshipAuthorsRadioButton;
  private JRadioButton coAuthorshipOrganizationsRadioButton;
  private JRadioButton coAuthorshipCountriesRadioButton;
  /**
   * Keyword units for co-occurrence; enterPanelNext relabels the author and database keyword
   * buttons per data source, e.g. to Keywords, Concepts or Fields of study.
   */
  private JRadioButton coOccurrenceAllKeywordsRadioButton;
  private JRadioButton coOccurrenceAuthorKeywordsRadioButton;
  private JRadioButton coOccurrenceDatabaseKeywordsRadioButton;
  private JRadioButton citDocumentsRadioButton;
  private JRadioButton citSourcesRadioButton;
  private JRadioButton citAuthorsRadioButton;
  private JRadioButton citOrganizationsRadioButton;
  private JRadioButton citCountriesRadioButton;
  private JRadioButton bibCoupDocumentsRadioButton;
  private JRadioButton bibCoupSourcesRadioButton;
  private JRadioButton bibCoupAuthorsRadioButton;
  private JRadioButton bibCoupOrganizationsRadioButton;
  private JRadioButton bibCoupCountriesRadioButton;
  private JRadioButton coCitCitedReferencesRadioButton;
  private JRadioButton coCitSourcesRadioButton;
  private JRadioButton coCitAuthorsRadioButton;
  /**
   * Counting method label and buttons are disabled by itemStateChanged while citation is the
   * selected type.
   */
  private HelpLabel countingMethodLabel;
  private JRadioButton fullCountingRadioButton;
  private JRadioButton fractionalCountingRadioButton;
  private HelpLabel thesaurusFileLabel;
  /**
   * Its text is read in exitPanelNext and passed to saveText only after the analysis succeeds.
   */
  private ComboBoxFileChooser thesaurusComboBoxFileChooser;
  private JCheckBox reduceFirstNamesToInitialsCheckBox;
  private JPanel reduceFirstNamesToInitialsPanel;
  /**
   * Each checkbox turns one document limit on or off; itemStateChanged enables or disables the
   * matching label and spinner.
   */
  private JCheckBox ignoreDocumentsBasedOnNAuthorsCheckBox;
  private JCheckBox ignoreDocumentsBasedOnNOrganizationsCheckBox;
  private JCheckBox ignoreDocumentsBasedOnNCountriesCheckBox;
  private JLabel maxNAuthorsPerDocumentLabel;
  private JLabel maxNOrganizationsPerDocumentLabel;
  private JLabel maxNCountriesPerDocumentLabel;
  /**
   * Spinners get their value and range only in updateUnitOfAnalysisPanel, not in the constructor.
   */
  private NumberSpinner maxNAuthorsPerDocumentSpinner;
  private NumberSpinner maxNOrganizationsPerDocumentSpinner;
  private NumberSpinner maxNCountriesPerDocumentSpinner;
  /**
   * Each panel wraps one checkbox and its spinner row; it is visible only for the codes of its
   * unit, and exitPanelNext applies the limit only while it is visible.
   */
  private JPanel ignoreDocumentsBasedOnNAuthorsPanel;
  private JPanel ignoreDocumentsBasedOnNOrganizationsPanel;
  private JPanel ignoreDocumentsBasedOnNCountriesPanel;
  /**
   * Empty unless updateWarningLabel finds a warning for the current source and code.
   */
  private JLabel warningLabel;
  /**
   * Handed to the Thesaurus built in exitPanelNext.
   */
  private FileSettings fileSettings;

  /**
   * Working copy of the wizard data, cloned in enterPanelNext, filled in by the exit methods and
   * cleared by resetPanel.
   */
  private CreateMapWizardDataBibliographicMap data;

  /**
   * Builds every widget once; which of them appear, their labels and their help texts are settled
   * in enterPanelNext. directorySettings goes only to the thesaurus file chooser, and fileSettings
   * is kept for the Thesaurus.
   */
  public CreateMapWizardPanel5b(DirectorySettings directorySettings, FileSettings fileSettings) {
    super(IDENTIFIER, "Choose type of analysis and counting method");
    // Finishing from this step is handled by exitPanelFinish, which supplies default thresholds
    // and an item cap in place of later panels.
    setFinishable(true);

    this.fileSettings = fileSettings;

    // Help text for this label is replaced per data source in enterPanelNext before the panel is
    // shown.
    analysisTypeLabel = new HelpLabel("Type of analysis:", "???", true);
    coAuthorshipRadioButton = new JRadioButton("Co-authorship");
    // Co-authorship starts selected. Every type button reports to itemStateChanged, which
    // refreshes the unit panel and the dependent controls.
    coAuthorshipRadioButton.setSelected(true);
    coAuthorshipRadioButton.addItemListener(this);
    coOccurrenceRadioButton = new JRadioButton("Co-occurrence");
    coOccurrenceRadioButton.addItemListener(this);
    citRadioButton = new JRadioButton("Citation");
    citRadioButton.addItemListener(this);
    bibCoupRadioButton = new JRadioButton("Bibliographic coupling");
    bibCoupRadioButton.addItemListener(this);
    coCitRadioButton = new JRadioButton("Co-citation");
    coCitRadioButton.addItemListener(this);
    // The group makes the five type buttons mutually exclusive, so getAnalysisType finds at most
    // one of them selected.
    ButtonGroup analysisTypeRadioButtonGroup = new ButtonGroup();
    analysisTypeRadioButtonGroup.add(coAuthorshipRadioButton);
    analysisTypeRadioButtonGroup.add(coOccurrenceRadioButton);
    analysisTypeRadioButtonGroup.add(citRadioButton);
    analysisTypeRadioButtonGroup.add(bibCoupRadioButton);
    analysisTypeRadioButtonGroup.add(coCitRadioButton);
    analysisTypeRadioButtonPanel = new JPanel();
    // Five rows, one per type. enterPanelNext sets this layout again because some data sources
    // show fewer types.
    analysisTypeRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
    analysisTypeRadioButtonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    analysisTypeRadioButtonPanel.add(coAuthorshipRadioButton);
    analysisTypeRadioButtonPanel.add(coOccurrenceRadioButton);
    analysisTypeRadioButtonPanel.add(citRadioButton);
    analysisTypeRadioButtonPanel.add(bibCoupRadioButton);
    analysisTypeRadioButtonPanel.add(coCitRadioButton);
    JPanel analysisTypePanel = new JPanel();
    analysisTypePanel.setLayout(new BoxLayout(analysisTypePanel, BoxLayout.Y_AXIS));
    analysisTypePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    analysisTypePanel.add(analysisTypeLabel);
    analysisTypePanel.add(Box.createVerticalStrut(3));
    analysisTypePanel.add(analysisTypeRadioButtonPanel);

    // Unlike the type and counting labels, this label carries no help text.
    JLabel unitOfAnalysisLabel = new JLabel("Unit of analysis:");
    coAuthorshipAuthorsRadioButton = new JRadioButton("Authors");
    // Each unit group has its own default; these defaults are what getAnalysisType reads for a
    // type the user has not touched.
    coAuthorshipAuthorsRadioButton.setSelected(true);
    coAuthorshipAuthorsRadioButton.addItemListener(this);
    coAuthorshipOrganizationsRadioButton = new JRadioButton("Organizations");
    coAuthorshipOrganizationsRadioButton.addItemListener(this);
    coAuthorshipCountriesRadioButton = new JRadioButton("Countries");
    coAuthorshipCountriesRadioButton.addItemListener(this);
    // Co-occurrence unit buttons get no listener. No visibility, counting, thesaurus or warning
    // rule depends on codes 3 to 5, so switching among them needs no refresh.
    coOccurrenceAllKeywordsRadioButton = new JRadioButton("All keywords");
    coOccurrenceAllKeywordsRadioButton.setSelected(true);
    coOccurrenceAuthorKeywordsRadioButton = new JRadioButton("Author keywords");
    coOccurrenceDatabaseKeywordsRadioButton = new JRadioButton("KeyWords Plus");
    citDocumentsRadioButton = new JRadioButton("Documents");
    // Documents is the default citation unit, and enterPanelNext falls back to it when the
    // selected citation unit has been disabled.
    citDocumentsRadioButton.setSelected(true);
    citDocumentsRadioButton.addItemListener(this);
    citSourcesRadioButton = new JRadioButton("Sources");
    citSourcesRadioButton.addItemListener(this);
    citAuthorsRadioButton = new JRadioButton("Authors");
    citAuthorsRadioButton.addItemListener(this);
    citOrganizationsRadioButton = new JRadioButton("Organizations");
    citOrganizationsRadioButton.addItemListener(this);
    citCountriesRadioButton = new JRadioButton("Countries");
    citCountriesRadioButton.addItemListener(this);
    bibCoupDocumentsRadioButton = new JRadioButton("Documents");
    // Documents is also the fallback for bibliographic coupling when its selected unit is
    // disabled.
    bibCoupDocumentsRadioButton.setSelected(true);
    bibCoupDocumentsRadioButton.addItemListener(this);
    bibCoupSourcesRadioButton = new JRadioButton("Sources");
    bibCoupSourcesRadioButton.addItemListener(this);
    bibCoupAuthorsRadioButton = new JRadioButton("Authors");
    bibCoupAuthorsRadioButton.addItemListener(this);
    bibCoupOrganizationsRadioButton = new JRadioButton("Organizations");
    bibCoupOrganizationsRadioButton.addItemListener(this);
    bibCoupCountriesRadioButton = new JRadioButton("Countries");
    bibCoupCountriesRadioButton.addItemListener(this);
    coCitCitedReferencesRadioButton = new JRadioButton("Cited references");
    // Cited references is the default co-citation unit, which getAnalysisType maps to code 16.
    coCitCitedReferencesRadioButton.setSelected(true);
    coCitCitedReferencesRadioButton.addItemListener(this);
    coCitSourcesRadioButton = new JRadioButton("Cited sources");
    coCitSourcesRadioButton.addItemListener(this);
    coCitAuthorsRadioButton = new JRadioButton("Cited authors");
    coCitAuthorsRadioButton.addItemListener(this);
    // Separate groups let one unit per type stay selected at the same time; only the group of the
    // selected type matters to getAnalysisType.
    ButtonGroup coAuthorshipRadioButtonGroup = new ButtonGroup();
    coAuthorshipRadioButtonGroup.add(coAuthorshipAuthorsRadioButton);
    coAuthorshipRadioButtonGroup.add(coAuthorshipOrganizationsRadioButton);
    coAuthorshipRadioButtonGroup.add(coAuthorshipCountriesRadioButton);
    ButtonGroup coOccurrenceRadioButtonGroup = new ButtonGroup();
    coOccurrenceRadioButtonGroup.add(coOccurrenceAllKeywordsRadioButton);
    coOccurrenceRadioButtonGroup.add(coOccurrenceAuthorKeywordsRadioButton);
    coOccurrenceRadioButtonGroup.add(coOccurrenceDatabaseKeywordsRadioButton);
    ButtonGroup citRadioButtonGroup = new ButtonGroup();
    citRadioButtonGroup.add(citDocumentsRadioButton);
    citRadioButtonGroup.add(citSourcesRadioButton);
    citRadioButtonGroup.add(citAuthorsRadioButton);
    citRadioButtonGroup.add(citOrganizationsRadioButton);
    citRadioButtonGroup.add(citCountriesRadioButton);
    ButtonGroup bibCoupRadioButtonGroup = new ButtonGroup();
    bibCoupRadioButtonGroup.add(bibCoupDocumentsRadioButton);
    bibCoupRadioButtonGroup.add(bibCoupSourcesRadioButton);
    bibCoupRadioButtonGroup.add(bibCoupAuthorsRadioButton);
    bibCoupRadioButtonGroup.add(bibCoupOrganizationsRadioButton);
    bibCoupRadioButtonGroup.add(bibCoupCountriesRadioButton);
    ButtonGroup coCitRadioButtonGroup = new ButtonGroup();
    coCitRadioButtonGroup.add(coCitCitedReferencesRadioButton);
    coCitRadioButtonGroup.add(coCitSourcesRadioButton);
    coCitRadioButtonGroup.add(coCitAuthorsRadioButton);
    // Each unit sub-panel uses a five-row grid even with three buttons. GridLayout sizes its
    // height by the row count rather than by the number of children, so the unit column is as tall
    // as the five-row type column.
    coAuthorshipRadioButtonPanel = new JPanel();
    coAuthorshipRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
    coAuthorshipRadioButtonPanel.add(coAuthorshipAuthorsRadioButton);
    coAuthorshipRadioButtonPanel.add(coAuthorshipOrganizationsRadioButton);
    coAuthorshipRadioButtonPanel.add(coAuthorshipCountriesRadioButton);
    coOccurrenceRadioButtonPanel = new JPanel();
    coOccurrenceRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
    coOccurrenceRadioButtonPanel.add(coOccurrenceAllKeywordsRadioButton);
    coOccurrenceRadioButtonPanel.add(coOccurrenceAuthorKeywordsRadioButton);
    coOccurrenceRadioButtonPanel.add(coOccurrenceDatabaseKeywordsRadioButton);
    citRadioButtonPanel = new JPanel();
    citRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
    citRadioButtonPanel.add(citDocumentsRadioButton);
    citRadioButtonPanel.add(citSourcesRadioButton);
    citRadioButtonPanel.add(citAuthorsRadioButton);
    citRadioButtonPanel.add(citOrganizationsRadioButton);
    citRadioButtonPanel.add(citCountriesRadioButton);
    bibCoupRadioButtonPanel = new JPanel();
    bibCoupRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
    bibCoupRadioButtonPanel.add(bibCoupDocumentsRadioButton);
    bibCoupRadioButtonPanel.add(bibCoupSourcesRadioButton);
    bibCoupRadioButtonPanel.add(bibCoupAuthorsRadioButton);
    bibCoupRadioButtonPanel.add(bibCoupOrganizationsRadioButton);
    bibCoupRadioButtonPanel.add(bibCoupCountriesRadioButton);
    coCitRadioButtonPanel = new JPanel();
    coCitRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
    coCitRadioButtonPanel.add(coCitCitedReferencesRadioButton);
    coCitRadioButtonPanel.add(coCitSourcesRadioButton);
    coCitRadioButtonPanel.add(coCitAuthorsRadioButton);
    // All five sub-panels sit in this box at once; visibility decides which one takes up space.
    unitOfAnalysisRadioButtonPanel = new JPanel();
    unitOfAnalysisRadioButtonPanel.setLayout(new BoxLayout(unitOfAnalysisRadioButtonPanel, BoxLayout.Y_AXIS));
    unitOfAnalysisRadioButtonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    unitOfAnalysisRadioButtonPanel.add(coAuthorshipRadioButtonPanel);
    unitOfAnalysisRadioButtonPanel.add(coOccurrenceRadioButtonPanel);
    unitOfAnalysisRadioButtonPanel.add(citRadioButtonPanel);
    unitOfAnalysisRadioButtonPanel.add(bibCoupRadioButtonPanel);
    unitOfAnalysisRadioButtonPanel.add(coCitRadioButtonPanel);
    JPanel unitOfAnalysisPanel = new JPanel();
    unitOfAnalysisPanel.setLayout(new BoxLayout(unitOfAnalysisPanel, BoxLayout.Y_AXIS));
    unitOfAnalysisPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    unitOfAnalysisPanel.add(unitOfAnalysisLabel);
    unitOfAnalysisPanel.add(Box.createVerticalStrut(3));
    unitOfAnalysisPanel.add(unitOfAnalysisRadioButtonPanel);

    JPanel analysisPanel = new JPanel();
    // Two equal columns: the type choices on the left and the unit choices on the right.
    analysisPanel.setLayout(new GridLayout(1, 2, 0, 0));
    analysisPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    analysisPanel.add(analysisTypePanel);
    analysisPanel.add(unitOfAnalysisPanel);

    countingMethodLabel = new HelpLabel("Counting method:", "???", true);
    fullCountingRadioButton = new JRadioButton("Full counting");
    // Full counting is the default; getFractionalCounting reports only whether the fractional
    // button is selected.
    fullCountingRadioButton.setSelected(true);
    fractionalCountingRadioButton = new JRadioButton("Fractional counting");
    ButtonGroup countingMethodRadioButtonGroup = new ButtonGroup();
    countingMethodRadioButtonGroup.add(fullCountingRadioButton);
    countingMethodRadioButtonGroup.add(fractionalCountingRadioButton);
    JPanel countingMethodRadioButtonPanel = new JPanel();
    countingMethodRadioButtonPanel.setLayout(new GridLayout(2, 1, 0, 0));
    countingMethodRadioButtonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    countingMethodRadioButtonPanel.add(fullCountingRadioButton);
    countingMethodRadioButtonPanel.add(fractionalCountingRadioButton);
    JPanel countingMethodPanel = new JPanel();
    countingMethodPanel.setLayout(new BoxLayout(countingMethodPanel, BoxLayout.Y_AXIS));
    countingMethodPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    countingMethodPanel.add(countingMethodLabel);
    countingMethodPanel.add(Box.createVerticalStrut(3));
    countingMethodPanel.add(countingMethodRadioButtonPanel);

    thesaurusFileLabel = new HelpLabel("LanvoNix thesaurus file (optional):", "???", true);
    // This chooser lets the user type or browse for the thesaurus path; exitPanelNext resolves the
    // text with getFile.
    thesaurusComboBoxFileChooser = new ComboBoxFileChooser("Select LanvoNix Thesaurus File", false, directorySettings);
    // The browse dialog offers .csv and .txt filters.
    thesaurusComboBoxFileChooser.setFileFilter("csv", "Comma-separated values files");
    thesaurusComboBoxFileChooser.setFileFilter("txt", "Text files");
    JPanel thesaurusPanel = new JPanel();
    thesaurusPanel.setLayout(new BoxLayout(thesaurusPanel, BoxLayout.Y_AXIS));
    thesaurusPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    thesaurusPanel.add(thesaurusFileLabel);
    thesaurusPanel.add(Box.createVerticalStrut(3));
    thesaurusPanel.add(thesaurusComboBoxFileChooser);

    // The author limit is on by default. Its panel is shown only for codes 0, 8 and 13, which are
    // the author units of co-authorship, citation and coupling.
    ignoreDocumentsBasedOnNAuthorsCheckBox = new JCheckBox("Ignore documents with a large number of authors");
    // An empty border with no left inset, together with setOpaque(false), keeps the checkbox flush
    // with the other left-aligned sections.
    ignoreDocumentsBasedOnNAuthorsCheckBox.setBorder(BorderFactory.createEmptyBorder(1, 0, 3, 3));
    ignoreDocumentsBasedOnNAuthorsCheckBox.setOpaque(false);
    ignoreDocumentsBasedOnNAuthorsCheckBox.setSelected(true);
    ignoreDocumentsBasedOnNAuthorsCheckBox.addItemListener(this);
    maxNAuthorsPerDocumentLabel = new JLabel("Maximum number of authors per document:");
    // Label and spinner start enabled or disabled to match the checkbox, and itemStateChanged
    // keeps them in step after that.
    maxNAuthorsPerDocumentLabel.setEnabled(ignoreDocumentsBasedOnNAuthorsCheckBox.isSelected());
    maxNAuthorsPerDocumentSpinner = new NumberSpinner(NumberFormat.getIntegerInstance());
    // A fixed preferred width of 68 pixels keeps the field narrow while keeping the spinner's own
    // height.
    maxNAuthorsPerDocumentSpinner.setPreferredSize(new Dimension(68, maxNAuthorsPerDocumentSpinner.getPreferredSize().height));
    maxNAuthorsPerDocumentSpinner.setEnabled(ignoreDocumentsBasedOnNAuthorsCheckBox.isSelected());
    JPanel maxNAuthorsPerDocumentPanel = new JPanel();
    maxNAuthorsPerDocumentPanel.setLayout(new SpringLayout());
    maxNAuthorsPerDocumentPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    // The 19-pixel strut indents the spinner row under the checkbox text, the 6-pixel strut
    // separates label and spinner, and the trailing glue takes up the rest of the width.
    maxNAuthorsPerDocumentPanel.add(Box.createHorizontalStrut(19));
    maxNAuthorsPerDocumentPanel.add(maxNAuthorsPerDocumentLabel);
    maxNAuthorsPerDocumentPanel.add(Box.createHorizontalStrut(6));
    maxNAuthorsPerDocumentPanel.add(maxNAuthorsPerDocumentSpinner);
    maxNAuthorsPerDocumentPanel.add(Box.createHorizontalGlue());
    // Lays the five children out as one row of five columns with no padding.
    SpringUtilities.makeCompactGrid(maxNAuthorsPerDocumentPanel, 1, 5, 0, 0, 0, 0);
    ignoreDocumentsBasedOnNAuthorsPanel = new JPanel();
    ignoreDocumentsBasedOnNAuthorsPanel.setLayout(new BoxLayout(ignoreDocumentsBasedOnNAuthorsPanel, BoxLayout.Y_AXIS));
    ignoreDocumentsBasedOnNAuthorsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    ignoreDocumentsBasedOnNAuthorsPanel.add(ignoreDocumentsBasedOnNAuthorsCheckBox);
    ignoreDocumentsBasedOnNAuthorsPanel.add(maxNAuthorsPerDocumentPanel);

    // Same structure as the author limit, for organizations. Its panel is shown only for codes 1,
    // 9 and 14.
    ignoreDocumentsBasedOnNOrganizationsCheckBox = new JCheckBox("Ignore documents co-authored by a large number of organizations");
    ignoreDocumentsBasedOnNOrganizationsCheckBox.setBorder(BorderFactory.createEmptyBorder(1, 0, 3, 3));
    ignoreDocumentsBasedOnNOrganizationsCheckBox.setOpaque(false);
    ignoreDocumentsBasedOnNOrganizationsCheckBox.setSelected(true);
    ignoreDocumentsBasedOnNOrganizationsCheckBox.addItemListener(this);
    maxNOrganizationsPerDocumentLabel = new JLabel("Maximum number of organizations per document:");
    maxNOrganizationsPerDocumentLabel.setEnabled(ignoreDocumentsBasedOnNOrganizationsCheckBox.isSelected());
    maxNOrganizationsPerDocumentSpinner = new NumberSpinner(NumberFormat.getIntegerInstance());
    maxNOrganizationsPerDocumentSpinner.setPreferredSize(new Dimension(68, maxNOrganizationsPerDocumentSpinner.getPreferredSize().height));
    maxNOrganizationsPerDocumentSpinner.setEnabled(ignoreDocumentsBasedOnNOrganizationsCheckBox.isSelected());
    JPanel maxNOrganizationsPerDocumentPanel = new JPanel();
    maxNOrganizationsPerDocumentPanel.setLayout(new SpringLayout());
    maxNOrganizationsPerDocumentPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    maxNOrganizationsPerDocumentPanel.add(Box.createHorizontalStrut(19));
    maxNOrganizationsPerDocumentPanel.add(maxNOrganizationsPerDocumentLabel);
    maxNOrganizationsPerDocumentPanel.add(Box.createHorizontalStrut(6));
    maxNOrganizationsPerDocumentPanel.add(maxNOrganizationsPerDocumentSpinner);
    maxNOrganizationsPerDocumentPanel.add(Box.createHorizontalGlue());
    SpringUtilities.makeCompactGrid(maxNOrganizationsPerDocumentPanel, 1, 5, 0, 0, 0, 0);
    ignoreDocumentsBasedOnNOrganizationsPanel = new JPanel();
    ignoreDocumentsBasedOnNOrganizationsPanel.setLayout(new BoxLayout(ignoreDocumentsBasedOnNOrganizationsPanel, BoxLayout.Y_AXIS));
    ignoreDocumentsBasedOnNOrganizationsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    ignoreDocumentsBasedOnNOrganizationsPanel.add(ignoreDocumentsBasedOnNOrganizationsCheckBox);
    ignoreDocumentsBasedOnNOrganizationsPanel.add(maxNOrganizationsPerDocumentPanel);

    // Same structure again, for countries. Its panel is shown only for codes 2, 10 and 15.
    ignoreDocumentsBasedOnNCountriesCheckBox = new JCheckBox("Ignore documents co-authored by a large number of countries");
    ignoreDocumentsBasedOnNCountriesCheckBox.setBorder(BorderFactory.createEmptyBorder(1, 0, 3, 3));
    ignoreDocumentsBasedOnNCountriesCheckBox.setOpaque(false);
    ignoreDocumentsBasedOnNCountriesCheckBox.setSelected(true);
    ignoreDocumentsBasedOnNCountriesCheckBox.addItemListener(this);
    maxNCountriesPerDocumentLabel = new JLabel("Maximum number of countries per document:");
    maxNCountriesPerDocumentLabel.setEnabled(ignoreDocumentsBasedOnNCountriesCheckBox.isSelected());
    maxNCountriesPerDocumentSpinner = new NumberSpinner(NumberFormat.getIntegerInstance());
    maxNCountriesPerDocumentSpinner.setPreferredSize(new Dimension(68, maxNCountriesPerDocumentSpinner.getPreferredSize().height));
    maxNCountriesPerDocumentSpinner.setEnabled(ignoreDocumentsBasedOnNCountriesCheckBox.isSelected());
    JPanel maxNCountriesPerDocumentPanel = new JPanel();
    maxNCountriesPerDocumentPanel.setLayout(new SpringLayout());
    maxNCountriesPerDocumentPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    maxNCountriesPerDocumentPanel.add(Box.createHorizontalStrut(19));
    maxNCountriesPerDocumentPanel.add(maxNCountriesPerDocumentLabel);
    maxNCountriesPerDocumentPanel.add(Box.createHorizontalStrut(6));
    maxNCountriesPerDocumentPanel.add(maxNCountriesPerDocumentSpinner);
    maxNCountriesPerDocumentPanel.add(Box.createHorizontalGlue());
    SpringUtilities.makeCompactGrid(maxNCountriesPerDocumentPanel, 1, 5, 0, 0, 0, 0);
    ignoreDocumentsBasedOnNCountriesPanel = new JPanel();
    ignoreDocumentsBasedOnNCountriesPanel.setLayout(new BoxLayout(ignoreDocumentsBasedOnNCountriesPanel, BoxLayout.Y_AXIS));
    ignoreDocumentsBasedOnNCountriesPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    ignoreDocumentsBasedOnNCountriesPanel.add(ignoreDocumentsBasedOnNCountriesCheckBox);
    ignoreDocumentsBasedOnNCountriesPanel.add(maxNCountriesPerDocumentPanel);

    // Off by default and without a listener. The box is only read in exitPanelNext, and its
    // panel's visibility is handled with the other visibility rules.
    reduceFirstNamesToInitialsCheckBox = new JCheckBox("Reduce first names of authors to initials");
    reduceFirstNamesToInitialsCheckBox.setBorder(BorderFactory.createEmptyBorder(1, 0, 3, 3));
    reduceFirstNamesToInitialsCheckBox.setOpaque(false);
    reduceFirstNamesToInitialsCheckBox.setSelected(false);
    reduceFirstNamesToInitialsPanel = new JPanel();
    reduceFirstNamesToInitialsPanel.setLayout(new GridLayout(1, 1, 0, 0));
    reduceFirstNamesToInitialsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    reduceFirstNamesToInitialsPanel.add(reduceFirstNamesToInitialsCheckBox);

    // Starts empty; updateWarningLabel fills it with an HTML warning when one applies.
    warningLabel = new JLabel();
    JPanel warningPanel = new JPanel();
    warningPanel.setLayout(new GridLayout(1, 1, 0, 0));
    warningPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    warningPanel.add(warningLabel);

    // Sections stack from top to bottom: analysis, counting method, thesaurus, the three limit
    // panels, the initials option and the warning, with 12- and 6-pixel gaps.
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(analysisPanel);
    add(Box.createVerticalStrut(12));
    add(countingMethodPanel);
    add(Box.createVerticalStrut(12));
    add(thesaurusPanel);
    add(Box.createVerticalStrut(6));
    add(ignoreDocumentsBasedOnNAuthorsPanel);
    add(ignoreDocumentsBasedOnNOrganizationsPanel);
    add(ignoreDocumentsBasedOnNCountriesPanel);
    add(Box.createVerticalStrut(6));
    add(reduceFirstNamesToInitialsPanel);
    add(warningPanel);
    add(new JPanel(new BorderLayout())); // Empty panel to make sure that the previous panels are rendered at the top.
                                         // This empty panel will get all available space.
  }

  @Override
  public Object getNextPanelIdentifier() {
    // This step always leads to panel 6b, whatever analysis type is chosen.
    return CreateMapWizardPanel6b.IDENTIFIER;
  }

  @Override
  public void enterPanelNext() {
    // This panel works on a clone of the previous panel's data, so the setters called in
    // exitPanelNext change this panel's object and not the one the previous panel holds.
    data = getDataPreviousPanel().clone();
    // All widget rebuilding happens in one runnable on the event thread. updateUnitOfAnalysisPanel
    // and updateWarningLabel, called after it, queue their own runnables. The event queue runs
    // those after this one, so they see the selections it settles.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() { // Beginning of SwingUtilities.invokeLater()

        // Every container is emptied first, so each branch below adds only the buttons its data
        // source supports and nothing from an earlier entry remains.
        analysisTypeRadioButtonPanel.removeAll();
        coAuthorshipRadioButtonPanel.removeAll();
        coOccurrenceRadioButtonPanel.removeAll();
        citRadioButtonPanel.removeAll();
        bibCoupRadioButtonPanel.removeAll();
        coCitRadioButtonPanel.removeAll();

        // Sources 0 and 1 show all five types with every unit; they differ only in the label of
        // the database keywords button.
        if (data.getDataSource() == 0 || data.getDataSource() == 1) {
          coOccurrenceAuthorKeywordsRadioButton.setText("Author keywords");
          if (data.getDataSource() == 0) {
            coOccurrenceDatabaseKeywordsRadioButton.setText("KeyWords Plus");
          } else {
            coOccurrenceDatabaseKeywordsRadioButton.setText("Index keywords");
          }
          // Help texts are rewritten per source so they describe only the types that source can
          // offer.
          analysisTypeLabel.setHelpText(
              "<p>Co-authorship analysis: The relatedness of items is determined based on their number of co-authored documents.</p>"
                  + "<p style=\"margin-top: 5px\">Co-occurrence analysis: The relatedness of items is determined based on the number of documents in which they occur together.</p>"
                  + "<p style=\"margin-top: 5px\">Citation analysis: The relatedness of items is determined based on the number of times they cite each other.</p>"
                  + "<p style=\"margin-top: 5px\">Bibliographic coupling analysis: The relatedness of items is determined based on the number of references they share.</p>"
                  + "<p style=\"margin-top: 5px\">Co-citation analysis: The relatedness of items is determined based on the number of times they are cited together.</p>");
          countingMethodLabel.setHelpText(
              "Full counting means that each co-authorship, co-occurrence, bibliographic coupling, or co-citation link has the same weight. Fractional counting means that the weight of a link is fractionalized. "
                  + "For instance, if an author co-authors a document with 10 other authors, each of the 10 co-authorship links has a weight of 1 / 10.");
          thesaurusFileLabel.setHelpText(
              "A LanvoNix thesaurus file can be used to merge different variants of, for instance, a source title, an author name, an organization name, a cited reference, or a keyword.");
          // Layouts are set again in each branch because some branches use fewer rows.
          analysisTypeRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          analysisTypeRadioButtonPanel.add(coAuthorshipRadioButton);
          analysisTypeRadioButtonPanel.add(coOccurrenceRadioButton);
          analysisTypeRadioButtonPanel.add(citRadioButton);
          analysisTypeRadioButtonPanel.add(bibCoupRadioButton);
          analysisTypeRadioButtonPanel.add(coCitRadioButton);
          coAuthorshipRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          coAuthorshipRadioButtonPanel.add(coAuthorshipAuthorsRadioButton);
          coAuthorshipRadioButtonPanel.add(coAuthorshipOrganizationsRadioButton);
          coAuthorshipRadioButtonPanel.add(coAuthorshipCountriesRadioButton);
          coOccurrenceRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          coOccurrenceRadioButtonPanel.add(coOccurrenceAllKeywordsRadioButton);
          coOccurrenceRadioButtonPanel.add(coOccurrenceAuthorKeywordsRadioButton);
          coOccurrenceRadioButtonPanel.add(coOccurrenceDatabaseKeywordsRadioButton);
          citRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          citRadioButtonPanel.add(citDocumentsRadioButton);
          citRadioButtonPanel.add(citSourcesRadioButton);
          citRadioButtonPanel.add(citAuthorsRadioButton);
          citRadioButtonPanel.add(citOrganizationsRadioButton);
          citRadioButtonPanel.add(citCountriesRadioButton);
          bibCoupRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          bibCoupRadioButtonPanel.add(bibCoupDocumentsRadioButton);
          bibCoupRadioButtonPanel.add(bibCoupSourcesRadioButton);
          bibCoupRadioButtonPanel.add(bibCoupAuthorsRadioButton);
          bibCoupRadioButtonPanel.add(bibCoupOrganizationsRadioButton);
          bibCoupRadioButtonPanel.add(bibCoupCountriesRadioButton);
          coCitRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          coCitRadioButtonPanel.add(coCitCitedReferencesRadioButton);
          coCitRadioButtonPanel.add(coCitSourcesRadioButton);
          coCitRadioButtonPanel.add(coCitAuthorsRadioButton);
          // The author and country labels take the organization label's preferred width. The
          // spinner then stays at the same horizontal position when the unit switches between
          // authors, organizations and countries, since only one limit row is visible at a time.
          maxNAuthorsPerDocumentLabel.setPreferredSize(new Dimension(maxNOrganizationsPerDocumentLabel.getPreferredSize().width,
              maxNAuthorsPerDocumentLabel.getMinimumSize().height));
          maxNCountriesPerDocumentLabel.setPreferredSize(new Dimension(maxNOrganizationsPerDocumentLabel.getPreferredSize().width,
              maxNCountriesPerDocumentLabel.getMinimumSize().height));
        } else if (data.getDataSource() == 2) {
          // Source 2 has no co-occurrence type, so its help texts leave co-occurrence out and its
          // button is not added.
          analysisTypeLabel.setHelpText(
              "<p>Co-authorship analysis: The relatedness of items is determined based on their number of co-authored documents.</p>"
                  + "<p style=\"margin-top: 5px\">Citation analysis: The relatedness of items is determined based on the number of times they cite each other.</p>"
                  + "<p style=\"margin-top: 5px\">Bibliographic coupling analysis: The relatedness of items is determined based on the number of references they share.</p>"
                  + "<p style=\"margin-top: 5px\">Co-citation analysis: The relatedness of items is determined based on the number of times they are cited together.</p>");
          countingMethodLabel.setHelpText(
              "Full counting means that each co-authorship, bibliographic coupling, or co-citation link has the same weight. Fractional counting means that the weight of a link is fractionalized. "
                  + "For instance, if an author co-authors a document with 10 other authors, each of the 10 co-authorship links has a weight of 1 / 10.");
          thesaurusFileLabel.setHelpText(
              "A LanvoNix thesaurus file can be used to merge different variants of, for instance, a source title, an author name, or an organization name.");
          analysisTypeRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          analysisTypeRadioButtonPanel.add(coAuthorshipRadioButton);
          analysisTypeRadioButtonPanel.add(citRadioButton);
          analysisTypeRadioButtonPanel.add(bibCoupRadioButton);
          analysisTypeRadioButtonPanel.add(coCitRadioButton);
          coAuthorshipRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          coAuthorshipRadioButtonPanel.add(coAuthorshipAuthorsRadioButton);
          coAuthorshipRadioButtonPanel.add(coAuthorshipOrganizationsRadioButton);
          coAuthorshipRadioButtonPanel.add(coAuthorshipCountriesRadioButton);
          citRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          citRadioButtonPanel.add(citDocumentsRadioButton);
          citRadioButtonPanel.add(citSourcesRadioButton);
          citRadioButtonPanel.add(citAuthorsRadioButton);
          citRadioButtonPanel.add(citOrganizationsRadioButton);
          citRadioButtonPanel.add(citCountriesRadioButton);
          bibCoupRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          bibCoupRadioButtonPanel.add(bibCoupDocumentsRadioButton);
          bibCoupRadioButtonPanel.add(bibCoupSourcesRadioButton);
          bibCoupRadioButtonPanel.add(bibCoupAuthorsRadioButton);
          bibCoupRadioButtonPanel.add(bibCoupOrganizationsRadioButton);
          bibCoupRadioButtonPanel.add(bibCoupCountriesRadioButton);
          coCitRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          coCitRadioButtonPanel.add(coCitCitedReferencesRadioButton);
          coCitRadioButtonPanel.add(coCitSourcesRadioButton);
          coCitRadioButtonPanel.add(coCitAuthorsRadioButton);
          maxNAuthorsPerDocumentLabel.setPreferredSize(new Dimension(maxNOrganizationsPerDocumentLabel.getPreferredSize().width,
              maxNAuthorsPerDocumentLabel.getMinimumSize().height));
          maxNCountriesPerDocumentLabel.setPreferredSize(new Dimension(maxNOrganizationsPerDocumentLabel.getPreferredSize().width,
              maxNCountriesPerDocumentLabel.getMinimumSize().height));
        } else if (data.getDataSource() == 3) {
          coOccurrenceAuthorKeywordsRadioButton.setText("Author keywords");
          coOccurrenceDatabaseKeywordsRadioButton.setText("MeSH keywords");
          analysisTypeLabel.setHelpText(
              "<p>Co-authorship analysis: The relatedness of items is determined based on their number of co-authored documents.</p>"
                  + "<p style=\"margin-top: 5px\">Co-occurrence analysis: The relatedness of items is determined based on the number of documents in which they occur together.</p>"
                  + "<p style=\"margin-top: 5px\">Citation analysis: The relatedness of items is determined based on the number of times they cite each other.</p>"
                  + "<p style=\"margin-top: 5px\">Bibliographic coupling analysis: The relatedness of items is determined based on the number of references they share.</p>");
          countingMethodLabel.setHelpText(
              "Full counting means that each co-authorship, co-occurrence, or bibliographic coupling link has the same weight. Fractional counting means that the weight of a link is fractionalized. "
                  + "For instance, if an author co-authors a document with 10 other authors, each of the 10 co-authorship links has a weight of 1 / 10.");
          thesaurusFileLabel.setHelpText(
              "A LanvoNix thesaurus file can be used to merge different variants of, for instance, a source title or an author name.");
          // Source 3 uses four-row grids throughout: four types, co-authorship by authors only,
          // and citation and coupling without organizations and countries.
          analysisTypeRadioButtonPanel.setLayout(new GridLayout(4, 1, 0, 0));
          analysisTypeRadioButtonPanel.add(coAuthorshipRadioButton);
          analysisTypeRadioButtonPanel.add(coOccurrenceRadioButton);
          analysisTypeRadioButtonPanel.add(citRadioButton);
          analysisTypeRadioButtonPanel.add(bibCoupRadioButton);
          coAuthorshipRadioButtonPanel.setLayout(new GridLayout(4, 1, 0, 0));
          coAuthorshipRadioButtonPanel.add(coAuthorshipAuthorsRadioButton);
          coOccurrenceRadioButtonPanel.setLayout(new GridLayout(4, 1, 0, 0));
          coOccurrenceRadioButtonPanel.add(coOccurrenceAllKeywordsRadioButton);
          coOccurrenceRadioButtonPanel.add(coOccurrenceAuthorKeywordsRadioButton);
          coOccurrenceRadioButtonPanel.add(coOccurrenceDatabaseKeywordsRadioButton);
          citRadioButtonPanel.setLayout(new GridLayout(4, 1, 0, 0));
          citRadioButtonPanel.add(citDocumentsRadioButton);
          citRadioButtonPanel.add(citSourcesRadioButton);
          citRadioButtonPanel.add(citAuthorsRadioButton);
          bibCoupRadioButtonPanel.setLayout(new GridLayout(4, 1, 0, 0));
          bibCoupRadioButtonPanel.add(bibCoupDocumentsRadioButton);
          bibCoupRadioButtonPanel.add(bibCoupSourcesRadioButton);
          bibCoupRadioButtonPanel.add(bibCoupAuthorsRadioButton);
          // A unit that was not added back can still be the selected member of its ButtonGroup,
          // and getAnalysisType reads selection, not visibility. Selecting authors moves the
          // choice onto a unit that is shown.
          if (coAuthorshipOrganizationsRadioButton.isSelected() || coAuthorshipCountriesRadioButton.isSelected()) {
            coAuthorshipAuthorsRadioButton.setSelected(true);
          }
          maxNAuthorsPerDocumentLabel.setPreferredSize(new Dimension(maxNOrganizationsPerDocumentLabel.getPreferredSize().width,
              maxNAuthorsPerDocumentLabel.getMinimumSize().height));
        } else if (data.getDataSource() == 4) {
          coOccurrenceAuthorKeywordsRadioButton.setText("Author keywords");
          coOccurrenceDatabaseKeywordsRadioButton.setText("MeSH keywords");
          analysisTypeLabel.setHelpText(
              "<p>Co-authorship analysis: The relatedness of items is determined based on their number of co-authored documents.</p>"
                  + "<p style=\"margin-top: 5px\">Co-occurrence analysis: The relatedness of items is determined based on the number of documents in which they occur together.</p>");
          countingMethodLabel.setHelpText(
              "Full counting means that each co-authorship or co-occurrence link has the same weight. Fractional counting means that the weight of a link is fractionalized. "
                  + "For instance, if an author co-authors a document with 10 other authors, each of the 10 co-authorship links has a weight of 1 / 10.");
          thesaurusFileLabel.setHelpText(
              "A LanvoNix thesaurus file can be used to merge different variants of an author name, an organization name, or a keyword.");
          // Source 4 offers only co-authorship, by authors or organizations, and co-occurrence, so
          // the grids have three rows.
          analysisTypeRadioButtonPanel.setLayout(new GridLayout(3, 1, 0, 0));
          analysisTypeRadioButtonPanel.add(coAuthorshipRadioButton);
          analysisTypeRadioButtonPanel.add(coOccurrenceRadioButton);
          coAuthorshipRadioButtonPanel.setLayout(new GridLayout(3, 1, 0, 0));
          coAuthorshipRadioButtonPanel.add(coAuthorshipAuthorsRadioButton);
          coAuthorshipRadioButtonPanel.add(coAuthorshipOrganizationsRadioButton);
          coOccurrenceRadioButtonPanel.setLayout(new GridLayout(3, 1, 0, 0));
          coOccurrenceRadioButtonPanel.add(coOccurrenceAllKeywordsRadioButton);
          coOccurrenceRadioButtonPanel.add(coOccurrenceAuthorKeywordsRadioButton);
          coOccurrenceRadioButtonPanel.add(coOccurrenceDatabaseKeywordsRadioButton);
          // Countries is not shown for source 4, so a leftover country selection moves to authors.
          if (coAuthorshipCountriesRadioButton.isSelected()) {
            coAuthorshipAuthorsRadioButton.setSelected(true);
          }
          // Organizations is shown but the limit labels are not aligned here.
          // setPreferredSize(null) returns the author label to its own computed size, undoing a
          // width set on an earlier entry.
          maxNAuthorsPerDocumentLabel.setPreferredSize(null);
        } else if (data.getDataSource() == 5 || data.getDataSource() == 6 || data.getDataSource() == 7) {
          // Sources 5, 6 and 7 show only two types. Co-occurrence has a single button, the author
          // keywords one relabeled Keywords.
          coOccurrenceAuthorKeywordsRadioButton.setText("Keywords");
          analysisTypeLabel.setHelpText(
              "<p>Co-authorship analysis: The relatedness of items is determined based on their number of co-authored documents.</p>"
                  + "<p style=\"margin-top: 5px\">Co-occurrence analysis: The relatedness of items is determined based on the number of documents in which they occur together.</p>");
          countingMethodLabel.setHelpText(
              "Full counting means that each co-authorship or co-occurrence link has the same weight. Fractional counting means that the weight of a link is fractionalized. "
                  + "For instance, if an author co-authors a document with 10 other authors, each of the 10 co-authorship links has a weight of 1 / 10.");
          thesaurusFileLabel.setHelpText("A LanvoNix thesaurus file can be used to merge different variants of an author name or a keyword.");
          analysisTypeRadioButtonPanel.setLayout(new GridLayout(2, 1, 0, 0));
          analysisTypeRadioButtonPanel.add(coAuthorshipRadioButton);
          analysisTypeRadioButtonPanel.add(coOccurrenceRadioButton);
          coAuthorshipRadioButtonPanel.setLayout(new GridLayout(2, 1, 0, 0));
          coAuthorshipRadioButtonPanel.add(coAuthorshipAuthorsRadioButton);
          coOccurrenceRadioButtonPanel.setLayout(new GridLayout(2, 1, 0, 0));
          coOccurrenceRadioButtonPanel.add(coOccurrenceAuthorKeywordsRadioButton);
          // Both fallbacks here target the only visible unit of their type: authors for
          // co-authorship, and Keywords (code 4) for co-occurrence.
          if (coAuthorshipOrganizationsRadioButton.isSelected() || coAuthorshipCountriesRadioButton.isSelected()) {
            coAuthorshipAuthorsRadioButton.setSelected(true);
          }
          if (coOccurrenceAllKeywordsRadioButton.isSelected() || coOccurrenceDatabaseKeywordsRadioButton.isSelected()) {
            coOccurrenceAuthorKeywordsRadioButton.setSelected(true);
          }
          maxNAuthorsPerDocumentLabel.setPreferredSize(null);
        } else if (data.getDataSource() == 12 || data.getDataSource() == 13 || data.getDataSource() == 14) {
          // Sources 12, 13 and 14 offer co-authorship, citation and coupling, each limited to
          // units up to authors.
          analysisTypeLabel.setHelpText(
              "<p>Co-authorship analysis: The relatedness of items is determined based on their number of co-authored documents.</p>"
                  + "<p style=\"margin-top: 5px\">Citation analysis: The relatedness of items is determined based on the number of times they cite each other.</p>"
                  + "<p style=\"margin-top: 5px\">Bibliographic coupling analysis: The relatedness of items is determined based on the number of references they share.</p>");
          countingMethodLabel.setHelpText(
              "Full counting means that each co-authorship or bibliographic coupling link has the same weight. Fractional counting means that the weight of a link is fractionalized. "
                  + "For instance, if an author co-authors a document with 10 other authors, each of the 10 co-authorship links has a weight of 1 / 10.");
          thesaurusFileLabel.setHelpText(
              "A LanvoNix thesaurus file can be used to merge different variants of, for instance, a source title or an author name.");
          analysisTypeRadioButtonPanel.setLayout(new GridLayout(3, 1, 0, 0));
          analysisTypeRadioButtonPanel.add(coAuthorshipRadioButton);
          analysisTypeRadioButtonPanel.add(citRadioButton);
          analysisTypeRadioButtonPanel.add(bibCoupRadioButton);
          coAuthorshipRadioButtonPanel.setLayout(new GridLayout(3, 1, 0, 0));
          coAuthorshipRadioButtonPanel.add(coAuthorshipAuthorsRadioButton);
          citRadioButtonPanel.setLayout(new GridLayout(3, 1, 0, 0));
          citRadioButtonPanel.add(citDocumentsRadioButton);
          citRadioButtonPanel.add(citSourcesRadioButton);
          citRadioButtonPanel.add(citAuthorsRadioButton);
          bibCoupRadioButtonPanel.setLayout(new GridLayout(3, 1, 0, 0));
          bibCoupRadioButtonPanel.add(bibCoupDocumentsRadioButton);
          bibCoupRadioButtonPanel.add(bibCoupSourcesRadioButton);
          bibCoupRadioButtonPanel.add(bibCoupAuthorsRadioButton);
          // Organizations and countries are hidden for all three types here, so selections on them
          // move to authors.
          if (coAuthorshipOrganizationsRadioButton.isSelected() || coAuthorshipCountriesRadioButton.isSelected()) {
            coAuthorshipAuthorsRadioButton.setSelected(true);
          }
          if (citOrganizationsRadioButton.isSelected() || citCountriesRadioButton.isSelected()) {
            citAuthorsRadioButton.setSelected(true);
          }
          if (bibCoupOrganizationsRadioButton.isSelected() || bibCoupCountriesRadioButton.isSelected()) {
            bibCoupAuthorsRadioButton.setSelected(true);
          }
          maxNAuthorsPerDocumentLabel.setPreferredSize(null);
        } else if (data.getDataSource() == 10) {
          // For source 10 the database keywords button is relabeled Concepts and is the only
          // co-occurrence unit shown.
          coOccurrenceDatabaseKeywordsRadioButton.setText("Concepts");
          analysisTypeLabel.setHelpText(
              "<p>Co-authorship analysis: The relatedness of items is determined based on their number of co-authored documents.</p>"
                  + "<p style=\"margin-top: 5px\">Co-occurrence analysis: The relatedness of items is determined based on the number of documents in which they occur together.</p>"
                  + "<p style=\"margin-top: 5px\">Citation analysis: The relatedness of items is determined based on the number of times they cite each other.</p>"
                  + "<p style=\"margin-top: 5px\">Bibliographic coupling analysis: The relatedness of items is determined based on the number of references they share.</p>"
                  + "<p style=\"margin-top: 5px\">Co-citation analysis: The relatedness of items is determined based on the number of times they are cited together.</p>");
          countingMethodLabel.setHelpText(
              "Full counting means that each co-authorship, co-occurrence, or bibliographic coupling link has the same weight. Fractional counting means that the weight of a link is fractionalized. "
                  + "For instance, if an author co-authors a document with 10 other authors, each of the 10 co-authorship links has a weight of 1 / 10.");
          thesaurusFileLabel.setHelpText(
              "A LanvoNix thesaurus file can be used to merge different variants of, for instance, a source title, an author name, or an organization name.");
          // The type column gets four buttons in a five-row grid; co-citation is not among them.
          analysisTypeRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          analysisTypeRadioButtonPanel.add(coAuthorshipRadioButton);
          analysisTypeRadioButtonPanel.add(coOccurrenceRadioButton);
          analysisTypeRadioButtonPanel.add(citRadioButton);
          analysisTypeRadioButtonPanel.add(bibCoupRadioButton);
          coAuthorshipRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          coAuthorshipRadioButtonPanel.add(coAuthorshipAuthorsRadioButton);
          coAuthorshipRadioButtonPanel.add(coAuthorshipOrganizationsRadioButton);
          coAuthorshipRadioButtonPanel.add(coAuthorshipCountriesRadioButton);
          coOccurrenceRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          coOccurrenceRadioButtonPanel.add(coOccurrenceDatabaseKeywordsRadioButton);
          citRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          citRadioButtonPanel.add(citDocumentsRadioButton);
          citRadioButtonPanel.add(citSourcesRadioButton);
          citRadioButtonPanel.add(citAuthorsRadioButton);
          citRadioButtonPanel.add(citOrganizationsRadioButton);
          citRadioButtonPanel.add(citCountriesRadioButton);
          bibCoupRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          bibCoupRadioButtonPanel.add(bibCoupDocumentsRadioButton);
          bibCoupRadioButtonPanel.add(bibCoupSourcesRadioButton);
          bibCoupRadioButtonPanel.add(bibCoupAuthorsRadioButton);
          bibCoupRadioButtonPanel.add(bibCoupOrganizationsRadioButton);
          bibCoupRadioButtonPanel.add(bibCoupCountriesRadioButton);
          // All keywords and author keywords are hidden, so the co-occurrence choice moves onto
          // the Concepts button (code 5).
          if (coOccurrenceAllKeywordsRadioButton.isSelected() || coOccurrenceAuthorKeywordsRadioButton.isSelected()) {
            coOccurrenceDatabaseKeywordsRadioButton.setSelected(true);
          }
          maxNAuthorsPerDocumentLabel.setPreferredSize(new Dimension(maxNOrganizationsPerDocumentLabel.getPreferredSize().width,
              maxNAuthorsPerDocumentLabel.getMinimumSize().height));
          maxNCountriesPerDocumentLabel.setPreferredSize(new Dimension(maxNOrganizationsPerDocumentLabel.getPreferredSize().width,
              maxNCountriesPerDocumentLabel.getMinimumSize().height));
        } else if (data.getDataSource() == 11) {
          // For source 11 the database keywords button becomes Fields of study and is the only
          // co-occurrence unit; countries is left out of co-authorship, citation and coupling.
          coOccurrenceDatabaseKeywordsRadioButton.setText("Fields of study");
          analysisTypeLabel.setHelpText(
              "<p>Co-authorship analysis: The relatedness of items is determined based on their number of co-authored documents.</p>"
                  + "<p style=\"margin-top: 5px\">Co-occurrence analysis: The relatedness of items is determined based on the number of documents in which they occur together.</p>"
                  + "<p style=\"margin-top: 5px\">Citation analysis: The relatedness of items is determined based on the number of times they cite each other.</p>"
                  + "<p style=\"margin-top: 5px\">Bibliographic coupling analysis: The relatedness of items is determined based on the number of references they share.</p>"
                  + "<p style=\"margin-top: 5px\">Co-citation analysis: The relatedness of items is determined based on the number of times they are cited together.</p>");
          countingMethodLabel.setHelpText(
              "Full counting means that each co-authorship, co-occurrence, bibliographic coupling, or co-citation link has the same weight. Fractional counting means that the weight of a link is fractionalized. "
                  + "For instance, if an author co-authors a document with 10 other authors, each of the 10 co-authorship links has a weight of 1 / 10.");
          thesaurusFileLabel.setHelpText(
              "A LanvoNix thesaurus file can be used to merge different variants of, for instance, a source title, an author name, or an organization name.");
          analysisTypeRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          analysisTypeRadioButtonPanel.add(coAuthorshipRadioButton);
          analysisTypeRadioButtonPanel.add(coOccurrenceRadioButton);
          analysisTypeRadioButtonPanel.add(citRadioButton);
          analysisTypeRadioButtonPanel.add(bibCoupRadioButton);
          analysisTypeRadioButtonPanel.add(coCitRadioButton);
          coAuthorshipRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          coAuthorshipRadioButtonPanel.add(coAuthorshipAuthorsRadioButton);
          coAuthorshipRadioButtonPanel.add(coAuthorshipOrganizationsRadioButton);
          coOccurrenceRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          coOccurrenceRadioButtonPanel.add(coOccurrenceDatabaseKeywordsRadioButton);
          citRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          citRadioButtonPanel.add(citDocumentsRadioButton);
          citRadioButtonPanel.add(citSourcesRadioButton);
          citRadioButtonPanel.add(citAuthorsRadioButton);
          citRadioButtonPanel.add(citOrganizationsRadioButton);
          bibCoupRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          bibCoupRadioButtonPanel.add(bibCoupDocumentsRadioButton);
          bibCoupRadioButtonPanel.add(bibCoupSourcesRadioButton);
          bibCoupRadioButtonPanel.add(bibCoupAuthorsRadioButton);
          bibCoupRadioButtonPanel.add(bibCoupOrganizationsRadioButton);
          coCitRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          coCitRadioButtonPanel.add(coCitCitedReferencesRadioButton);
          coCitRadioButtonPanel.add(coCitSourcesRadioButton);
          coCitRadioButtonPanel.add(coCitAuthorsRadioButton);
          // Each type whose country unit is hidden falls back to authors, and a hidden keyword
          // choice falls back to the database keywords button.
          if (coAuthorshipCountriesRadioButton.isSelected()) {
            coAuthorshipAuthorsRadioButton.setSelected(true);
          }
          if (coOccurrenceAllKeywordsRadioButton.isSelected() || coOccurrenceAuthorKeywordsRadioButton.isSelected()) {
            coOccurrenceDatabaseKeywordsRadioButton.setSelected(true);
          }
          if (citCountriesRadioButton.isSelected()) {
            citAuthorsRadioButton.setSelected(true);
          }
          if (bibCoupCountriesRadioButton.isSelected()) {
            bibCoupAuthorsRadioButton.setSelected(true);
          }
          maxNAuthorsPerDocumentLabel.setPreferredSize(null);
        } else if (data.getDataSource() == 8) {
          // Source 8 shows four types, without co-occurrence, and drops countries from
          // co-authorship, citation and coupling.
          analysisTypeLabel.setHelpText(
              "<p>Co-authorship analysis: The relatedness of items is determined based on their number of co-authored documents.</p>"
                  + "<p style=\"margin-top: 5px\">Citation analysis: The relatedness of items is determined based on the number of times they cite each other.</p>"
                  + "<p style=\"margin-top: 5px\">Bibliographic coupling analysis: The relatedness of items is determined based on the number of references they share.</p>"
                  + "<p style=\"margin-top: 5px\">Co-citation analysis: The relatedness of items is determined based on the number of times they are cited together.</p>");
          countingMethodLabel.setHelpText(
              "Full counting means that each co-authorship, bibliographic coupling, or co-citation link has the same weight. Fractional counting means that the weight of a link is fractionalized. "
                  + "For instance, if an author co-authors a document with 10 other authors, each of the 10 co-authorship links has a weight of 1 / 10.");
          thesaurusFileLabel.setHelpText(
              "A LanvoNix thesaurus file can be used to merge different variants of, for instance, a source title, an author name, an organization name, or a cited reference.");
          // Four-row grids here to fit the four types.
          analysisTypeRadioButtonPanel.setLayout(new GridLayout(4, 1, 0, 0));
          analysisTypeRadioButtonPanel.add(coAuthorshipRadioButton);
          analysisTypeRadioButtonPanel.add(citRadioButton);
          analysisTypeRadioButtonPanel.add(bibCoupRadioButton);
          analysisTypeRadioButtonPanel.add(coCitRadioButton);
          coAuthorshipRadioButtonPanel.setLayout(new GridLayout(4, 1, 0, 0));
          coAuthorshipRadioButtonPanel.add(coAuthorshipAuthorsRadioButton);
          coAuthorshipRadioButtonPanel.add(coAuthorshipOrganizationsRadioButton);
          citRadioButtonPanel.setLayout(new GridLayout(4, 1, 0, 0));
          citRadioButtonPanel.add(citDocumentsRadioButton);
          citRadioButtonPanel.add(citSourcesRadioButton);
          citRadioButtonPanel.add(citAuthorsRadioButton);
          citRadioButtonPanel.add(citOrganizationsRadioButton);
          bibCoupRadioButtonPanel.setLayout(new GridLayout(4, 1, 0, 0));
          bibCoupRadioButtonPanel.add(bibCoupDocumentsRadioButton);
          bibCoupRadioButtonPanel.add(bibCoupSourcesRadioButton);
          bibCoupRadioButtonPanel.add(bibCoupAuthorsRadioButton);
          bibCoupRadioButtonPanel.add(bibCoupOrganizationsRadioButton);
          coCitRadioButtonPanel.setLayout(new GridLayout(4, 1, 0, 0));
          coCitRadioButtonPanel.add(coCitCitedReferencesRadioButton);
          coCitRadioButtonPanel.add(coCitSourcesRadioButton);
          coCitRadioButtonPanel.add(coCitAuthorsRadioButton);
          if (coAuthorshipCountriesRadioButton.isSelected()) {
            coAuthorshipAuthorsRadioButton.setSelected(true);
          }
          if (citCountriesRadioButton.isSelected()) {
            citAuthorsRadioButton.setSelected(true);
          }
          if (bibCoupCountriesRadioButton.isSelected()) {
            bibCoupAuthorsRadioButton.setSelected(true);
          }
          maxNAuthorsPerDocumentLabel.setPreferredSize(null);
        } else if (data.getDataSource() == 9) {
          // Source 9 restores the Author keywords and MeSH keywords labels and shows all five
          // types; countries is dropped from co-authorship, citation and coupling.
          coOccurrenceAuthorKeywordsRadioButton.setText("Author keywords");
          coOccurrenceDatabaseKeywordsRadioButton.setText("MeSH keywords");
          analysisTypeLabel.setHelpText(
              "<p>Co-authorship analysis: The relatedness of items is determined based on their number of co-authored documents.</p>"
                  + "<p style=\"margin-top: 5px\">Co-occurrence analysis: The relatedness of items is determined based on the number of documents in which they occur together.</p>"
                  + "<p style=\"margin-top: 5px\">Citation analysis: The relatedness of items is determined based on the number of times they cite each other.</p>"
                  + "<p style=\"margin-top: 5px\">Bibliographic coupling analysis: The relatedness of items is determined based on the number of references they share.</p>"
                  + "<p style=\"margin-top: 5px\">Co-citation analysis: The relatedness of items is determined based on the number of times they are cited together.</p>");
          countingMethodLabel.setHelpText(
              "Full counting means that each co-authorship, co-occurrence, bibliographic coupling, or co-citation link has the same weight. Fractional counting means that the weight of a link is fractionalized. "
                  + "For instance, if an author co-authors a document with 10 other authors, each of the 10 co-authorship links has a weight of 1 / 10.");
          thesaurusFileLabel.setHelpText(
              "A LanvoNix thesaurus file can be used to merge different variants of, for instance, a source title, an author name, an organization name, a cited reference, or a keyword.");
          analysisTypeRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          analysisTypeRadioButtonPanel.add(coAuthorshipRadioButton);
          analysisTypeRadioButtonPanel.add(coOccurrenceRadioButton);
          analysisTypeRadioButtonPanel.add(citRadioButton);
          analysisTypeRadioButtonPanel.add(bibCoupRadioButton);
          analysisTypeRadioButtonPanel.add(coCitRadioButton);
          coAuthorshipRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          coAuthorshipRadioButtonPanel.add(coAuthorshipAuthorsRadioButton);
          coAuthorshipRadioButtonPanel.add(coAuthorshipOrganizationsRadioButton);
          coOccurrenceRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          coOccurrenceRadioButtonPanel.add(coOccurrenceAllKeywordsRadioButton);
          coOccurrenceRadioButtonPanel.add(coOccurrenceAuthorKeywordsRadioButton);
          coOccurrenceRadioButtonPanel.add(coOccurrenceDatabaseKeywordsRadioButton);
          citRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          citRadioButtonPanel.add(citDocumentsRadioButton);
          citRadioButtonPanel.add(citSourcesRadioButton);
          citRadioButtonPanel.add(citAuthorsRadioButton);
          citRadioButtonPanel.add(citOrganizationsRadioButton);
          bibCoupRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          bibCoupRadioButtonPanel.add(bibCoupDocumentsRadioButton);
          bibCoupRadioButtonPanel.add(bibCoupSourcesRadioButton);
          bibCoupRadioButtonPanel.add(bibCoupAuthorsRadioButton);
          bibCoupRadioButtonPanel.add(bibCoupOrganizationsRadioButton);
          coCitRadioButtonPanel.setLayout(new GridLayout(5, 1, 0, 0));
          coCitRadioButtonPanel.add(coCitCitedReferencesRadioButton);
          coCitRadioButtonPanel.add(coCitSourcesRadioButton);
          coCitRadioButtonPanel.add(coCitAuthorsRadioButton);
          if (coAuthorshipCountriesRadioButton.isSelected()) {
            coAuthorshipAuthorsRadioButton.setSelected(true);
          }
          if (citCountriesRadioButton.isSelected()) {
            citAuthorsRadioButton.setSelected(true);
          }
          if (bibCoupCountriesRadioButton.isSelected()) {
            bibCoupAuthorsRadioButton.setSelected(true);
          }
          maxNAuthorsPerDocumentLabel.setPreferredSize(null);
        }
        // Enabling follows the fields the reader found, apart from which buttons the branch above
        // added. A type needs at least one of its fields; for example, co-authorship needs authors
        // or affiliations, and co-occurrence needs either keyword field.
        coAuthorshipRadioButton.setEnabled(data.getBibFileReader().hasAuthorsField() || data.getBibFileReader().hasAffiliationsField());
        coOccurrenceRadioButton.setEnabled(data.getBibFileReader().hasAuthorKeywordsField() || data.getBibFileReader().hasDatabaseKeywordsField());
        citRadioButton.setEnabled(data.getBibFileReader().hasReferencesField());
        bibCoupRadioButton.setEnabled(data.getBibFileReader().hasReferencesField());
        // Co-citation needs references and is never offered for sources 3, 12, 13 and 14.
        coCitRadioButton.setEnabled(data.getBibFileReader().hasReferencesField()
            && (data.getDataSource() != 3)
            && (data.getDataSource() != 12) && (data.getDataSource() != 13)
            && (data.getDataSource() != 14));
        // For source 2 the reader is cast to DimensionsFileReader, and co-citation depends on
        // hasFullReferences instead of the rule just applied.
        if (data.getDataSource() == 2) {
          coCitRadioButton.setEnabled(((DimensionsFileReader) data.getBibFileReader()).hasFullReferences());
        }
        // The citation and coupling document units and the co-citation units are not disabled in
        // this block. That is why documents can serve as the fallback unit for citation and
        // coupling.
        coAuthorshipAuthorsRadioButton.setEnabled(data.getBibFileReader().hasAuthorsField());
        coAuthorshipOrganizationsRadioButton.setEnabled(data.getBibFileReader().hasAffiliationsField());
        coAuthorshipCountriesRadioButton.setEnabled(data.getBibFileReader().hasAffiliationsField());
        // All keywords needs both keyword fields, while each single keyword unit needs only its
        // own field.
        coOccurrenceAllKeywordsRadioButton.setEnabled(data.getBibFileReader().hasAuthorKeywordsField() && data.getBibFileReader().hasDatabaseKeywordsField());
        coOccurrenceAuthorKeywordsRadioButton.setEnabled(data.getBibFileReader().hasAuthorKeywordsField());
        coOccurrenceDatabaseKeywordsRadioButton.setEnabled(data.getBibFileReader().hasDatabaseKeywordsField());
        citSourcesRadioButton.setEnabled(data.getBibFileReader().hasSourceField());
        citAuthorsRadioButton.setEnabled(data.getBibFileReader().hasAuthorsField());
        citOrganizationsRadioButton.setEnabled(data.getBibFileReader().hasAffiliationsField());
        citCountriesRadioButton.setEnabled(data.getBibFileReader().hasAffiliationsField());
        bibCoupSourcesRadioButton.setEnabled(data.getBibFileReader().hasSourceField());
        bibCoupAuthorsRadioButton.setEnabled(data.getBibFileReader().hasAuthorsField());
        bibCoupOrganizationsRadioButton.setEnabled(data.getBibFileReader().hasAffiliationsField());
        bibCoupCountriesRadioButton.setEnabled(data.getBibFileReader().hasAffiliationsField());
        // If the selected type was just disabled, the first enabled type in panel order is
        // selected. If no type is enabled, the selection stays as it is.
        if ((coAuthorshipRadioButton.isSelected() && !coAuthorshipRadioButton.isEnabled())
            || (coOccurrenceRadioButton.isSelected() && !coOccurrenceRadioButton.isEnabled())
            || (citRadioButton.isSelected() && !citRadioButton.isEnabled())
            || (bibCoupRadioButton.isSelected() && !bibCoupRadioButton.isEnabled())
            || (coCitRadioButton.isSelected() && !coCitRadioButton.isEnabled())) {
          if (coAuthorshipRadioButton.isEnabled()) {
            coAuthorshipRadioButton.setSelected(true);
          } else if (coOccurrenceRadioButton.isEnabled()) {
            coOccurrenceRadioButton.setSelected(true);
          } else if (citRadioButton.isEnabled()) {
            citRadioButton.setSelected(true);
          } else if (bibCoupRadioButton.isEnabled()) {
            bibCoupRadioButton.setSelected(true);
          } else if (coCitRadioButton.isEnabled()) {
            coCitRadioButton.setSelected(true);
          }
        }
        // Unit repairs form one else-if chain, checked in the order co-authorship, co-occurrence,
        // citation, coupling, so one call resets only the first group that holds a disabled
        // selection.
        if ((coAuthorshipAuthorsRadioButton.isSelected() && !coAuthorshipAuthorsRadioButton.isEnabled())
            || (coAuthorshipOrganizationsRadioButton.isSelected() && !coAuthorshipOrganizationsRadioButton.isEnabled())
            || (coAuthorshipCountriesRadioButton.isSelected() && !coAuthorshipCountriesRadioButton.isEnabled())) {
          if (coAuthorshipAuthorsRadioButton.isEnabled()) {
            coAuthorshipAuthorsRadioButton.setSelected(true);
          } else if (coAuthorshipOrganizationsRadioButton.isEnabled()) {
            coAuthorshipOrganizationsRadioButton.setSelected(true);
          } else if (coAuthorshipCountriesRadioButton.isEnabled()) {
            coAuthorshipCountriesRadioButton.setSelected(true);
          }
        } else if ((coOccurrenceAllKeywordsRadioButton.isSelected() && !coOccurrenceAllKeywordsRadioButton.isEnabled())
            || (coOccurrenceAuthorKeywordsRadioButton.isSelected() && !coOccurrenceAuthorKeywordsRadioButton.isEnabled())
            || (coOccurrenceDatabaseKeywordsRadioButton.isSelected() && !coOccurrenceDatabaseKeywordsRadioButton.isEnabled())) {
          // All keywords is not tried here; it is disabled whenever either keyword field is
          // missing, so the choice goes to author keywords, then database keywords.
          if (coOccurrenceAuthorKeywordsRadioButton.isEnabled()) {
            coOccurrenceAuthorKeywordsRadioButton.setSelected(true);
          } else if (coOccurrenceDatabaseKeywordsRadioButton.isEnabled()) {
            coOccurrenceDatabaseKeywordsRadioButton.setSelected(true);
          }
        } else if ((citSourcesRadioButton.isSelected() && !citSourcesRadioButton.isEnabled())
            || (citAuthorsRadioButton.isSelected() && !citAuthorsRadioButton.isEnabled())
            || (citOrganizationsRadioButton.isSelected() && !citOrganizationsRadioButton.isEnabled())
            || (citCountriesRadioButton.isSelected() && !citCountriesRadioButton.isEnabled())) {
          // Any disabled citation unit other than documents resets the citation group to
          // documents.
          citDocumentsRadioButton.setSelected(true);
        } else if ((bibCoupSourcesRadioButton.isSelected() && !bibCoupSourcesRadioButton.isEnabled())
            || (bibCoupAuthorsRadioButton.isSelected() && !bibCoupAuthorsRadioButton.isEnabled())
            || (bibCoupOrganizationsRadioButton.isSelected() && !bibCoupOrganizationsRadioButton.isEnabled())
            || (bibCoupCountriesRadioButton.isSelected() && !bibCoupCountriesRadioButton.isEnabled())) {
          bibCoupDocumentsRadioButton.setSelected(true);
        }

        // Checkbox states come from the data object, so earlier choices reappear. setSelected
        // fires itemStateChanged when the state changes, and that keeps the label and spinner
        // enabled states in step.
        ignoreDocumentsBasedOnNAuthorsCheckBox.setSelected(data.getIgnoreDocumentsBasedOnNAuthors());
        ignoreDocumentsBasedOnNOrganizationsCheckBox.setSelected(data.getIgnoreDocumentsBasedOnNOrganizations());
        ignoreDocumentsBasedOnNCountriesCheckBox.setSelected(data.getIgnoreDocumentsBasedOnNCountries());
        // Each limit panel is visible only for the codes of its unit, read after the fallbacks
        // above have settled the selection.
        ignoreDocumentsBasedOnNAuthorsPanel.setVisible((getAnalysisType() == 0) || (getAnalysisType() == 8) || (getAnalysisType() == 13));
        ignoreDocumentsBasedOnNOrganizationsPanel.setVisible((getAnalysisType() == 1) || (getAnalysisType() == 9) || (getAnalysisType() == 14));
        ignoreDocumentsBasedOnNCountriesPanel.setVisible((getAnalysisType() == 2) || (getAnalysisType() == 10) || (getAnalysisType() == 15));
        reduceFirstNamesToInitialsCheckBox.setSelected(data.getReduceFirstNamesToInitials());
        // The initials option appears only for sources 0, 2, 4, 8, 9, 12, 13 and 14 combined with
        // an author unit (code 0, 8 or 13). exitPanelNext tests the same condition before it
        // rewrites any names.
        reduceFirstNamesToInitialsPanel.setVisible(
            ((data.getDataSource() == 0) || (data.getDataSource() == 2) || (data.getDataSource() == 4) || (data.getDataSource() == 8) || (data.getDataSource() == 9) || (data.getDataSource() == 12) || (data.getDataSource() == 13) || (data.getDataSource() == 14)) && ((getAnalysisType() == 0) || (getAnalysisType() == 8) || (getAnalysisType() == 13)));

      } // End of SwingUtilities.invokeLater()
    });
    // Queued after the rebuild runnable, so the visible unit sub-panel and spinner ranges match
    // the settled type.
    updateUnitOfAnalysisPanel();
    updateWarningLabel();
  }

  @Override
  public void exitPanelNext() throws Throwable {
    // Filtering works on a clone of the reader's documents, from which the documents deselected
    // earlier are removed first.
    Documents documents = data.getBibFileReader().getDocuments().clone();
    documents.removeDocuments(data.getDeselectedDocuments());

    // Type and counting method are stored on data before anything below can throw.
    int analysisType = getAnalysisType();
    boolean fractionalCounting = getFractionalCounting();
    data.setAnalysisType(analysisType);
    data.setFractionalCounting(fractionalCounting);

    // A thesaurus is built even when no file is given, because most preprocessors below take one
    // as an argument.
    Thesaurus thesaurus = new Thesaurus(fileSettings);
    String thesaurusFileString = thesaurusComboBoxFileChooser.getText();
    // Analysis types 6 and 11 are citation and bibliographic coupling of documents, whose
    // preprocessors take no thesaurus, so no file is read for them. An empty text field means no
    // thesaurus.
    if ((analysisType != 6) && (analysisType != 11) && (!thesaurusFileString.isEmpty())) {
      // When getFile returns null, no thesaurus is imported and no error is raised.
      File thesaurusFile = thesaurusComboBoxFileChooser.getFile(thesaurusFileString);
      if (thesaurusFile != null) {
        // A path that is not an existing regular file raises WizardPanelInputException, which ends
        // this method before any documents are filtered.
        if (!thesaurusFile.isFile() || !thesaurusFile.exists()) {
          throw new WizardPanelInputException("LanvoNix thesaurus file cannot be found.");
        }
        // The file is imported by its URI string.
        thesaurus.importThesaurusFile(thesaurusFile.toURI().toString());
      }
    }

    boolean reduceFirstNamesToInitials = reduceFirstNamesToInitialsCheckBox.isSelected();
    // Initials are reduced before the author-count filter and before the preprocessor is built, so
    // the preprocessor receives the reduced names. Because the condition matches the initials
    // panel's visibility rule, a box left checked while that panel is hidden has no effect.
    if (((data.getDataSource() == 0) || (data.getDataSource() == 2) || (data.getDataSource() == 4) || (data.getDataSource() == 8) || (data.getDataSource() == 9) || (data.getDataSource() == 12) || (data.getDataSource() == 13) || (data.getDataSource() == 14)) && ((analysisType == 0) || (analysisType == 8) || (analysisType == 13)) && reduceFirstNamesToInitials) {
      // Names are replaced in place in each document's author list, one index at a time.
      for (int i = 0; i < documents.getNDocuments(); i++) {
        ArrayList<String> authors = documents.getDocument(i).authors;
        for (int j = 0; j < authors.size(); j++) {
          String author = authors.get(j);
          String cleanedAuthor;
          // Each source uses its own parser's reduceFirstNamesToInitials. The final else covers
          // source 14, the only source left that the outer condition admits.
          if (data.getDataSource() == 0) {
            cleanedAuthor = WOSFileParser.reduceFirstNamesToInitials(author);
          } else if (data.getDataSource() == 2) {
            cleanedAuthor = DimensionsFileParser.reduceFirstNamesToInitials(author);
          } else if (data.getDataSource() == 4) {
            cleanedAuthor = PubMedFileParser.reduceFirstNamesToInitials(author);
          } else if (data.getDataSource() == 8) {
            cleanedAuthor = CrossrefFileParser.reduceFirstNamesToInitials(author);
          } else if (data.getDataSource() == 9) {
            cleanedAuthor = EuropePMCFileParser.reduceFirstNamesToInitials(author);
          } else if (data.getDataSource() == 12) {
            cleanedAuthor = OCCFileParser.reduceFirstNamesToInitials(author);
          } else if (data.getDataSource() == 13) {
            cleanedAuthor = COCIFileParser.reduceFirstNamesToInitials(author);
          } else {
            cleanedAuthor = WikidataFileParser.reduceFirstNamesToInitials(author);
          }
          authors.set(j, cleanedAuthor);
        }
      }
    }

    // The checkbox state and the spinner value are stored even when the panel is hidden. Documents
    // are removed only when the panel is visible and the box is checked, so with code 8 only the
    // author limit can act.
    boolean ignoreDocumentsBasedOnNAuthors = ignoreDocumentsBasedOnNAuthorsCheckBox.isSelected();
    data.setIgnoreDocumentsBasedOnNAuthors(ignoreDocumentsBasedOnNAuthors);
    int maxNAuthorsPerDocument = getMaxNAuthorsPerDocument();
    data.setMaxNAuthorsPerDocument(maxNAuthorsPerDocument);
    if (ignoreDocumentsBasedOnNAuthorsPanel.isVisible() && ignoreDocumentsBasedOnNAuthors) {
      documents.removeDocumentsBasedOnNAuthors(maxNAuthorsPerDocument);
    }

    // Same rule for organizations; this limit can act only for codes 1, 9 and 14.
    boolean ignoreDocumentsBasedOnNOrganizations = ignoreDocumentsBasedOnNOrganizationsCheckBox.isSelected();
    data.setIgnoreDocumentsBasedOnNOrganizations(ignoreDocumentsBasedOnNOrganizations);
    int maxNOrganizationsPerDocument = getMaxNOrganizationsPerDocument();
    data.setMaxNOrganizationsPerDocument(maxNOrganizationsPerDocument);
    if (ignoreDocumentsBasedOnNOrganizationsPanel.isVisible() && ignoreDocumentsBasedOnNOrganizations) {
      documents.removeDocumentsBasedOnNOrganizations(maxNOrganizationsPerDocument);
    }

    // Same rule for countries; this limit can act only for codes 2, 10 and 15.
    boolean ignoreDocumentsBasedOnNCountries = ignoreDocumentsBasedOnNCountriesCheckBox.isSelected();
    data.setIgnoreDocumentsBasedOnNCountries(ignoreDocumentsBasedOnNCountries);
    int maxNCountriesPerDocument = getMaxNCountriesPerDocument();
    data.setMaxNCountriesPerDocument(maxNCountriesPerDocument);
    if (ignoreDocumentsBasedOnNCountriesPanel.isVisible() && ignoreDocumentsBasedOnNCountries) {
      documents.removeDocumentsBasedOnNCountries(maxNCountriesPerDocument);
    }

    // The code from getAnalysisType selects the preprocessor: 0-2 co-authorship, 3-5 keyword
    // co-occurrence, 6-10 citation, 11-15 bibliographic coupling and 16-18 co-citation. Citation
    // preprocessors take no counting flag, which is why itemStateChanged disables the counting
    // controls for citation.
    BibliographicMapPreprocessor bibMapPreprocessor;
    if (analysisType == 0) {
      // Author-based preprocessors (codes 0, 8, 13 and 18) also receive ANONYMOUS_AUTHOR_STRINGS
      // from the data class.
      bibMapPreprocessor = new CoAuthorshipAuthorsMapPreprocessor(documents, fractionalCounting, thesaurus, CreateMapWizardDataBibliographicMap.ANONYMOUS_AUTHOR_STRINGS);
    } else if (analysisType == 1) {
      bibMapPreprocessor = new CoAuthorshipOrganizationsMapPreprocessor(documents, fractionalCounting, thesaurus);
    } else if (analysisType == 2) {
      bibMapPreprocessor = new CoAuthorshipCountriesMapPreprocessor(documents, fractionalCounting, thesaurus);
    } else if (analysisType == 3) {
      // The two booleans select the keyword sets: (true, true) for code 3, (true, false) for code
      // 4 and (false, true) for code 5. These match the all, author and database keyword buttons.
      bibMapPreprocessor = new CoOccurrenceKeywordsMapPreprocessor(documents, fractionalCounting, thesaurus, true, true);
    } else if (analysisType == 4) {
      bibMapPreprocessor = new CoOccurrenceKeywordsMapPreprocessor(documents, fractionalCounting, thesaurus, true, false);
    } else if (analysisType == 5) {
      bibMapPreprocessor = new CoOccurrenceKeywordsMapPreprocessor(documents, fractionalCounting, thesaurus, false, true);
    } else if (analysisType == 6) {
      // Citation of documents receives neither a counting flag nor a thesaurus; the thesaurus
      // controls are disabled for this code.
      bibMapPreprocessor = new CitDocumentsMapPreprocessor(documents);
    } else if (analysisType == 7) {
      bibMapPreprocessor = new CitSourcesMapPreprocessor(documents, thesaurus);
    } else if (analysisType == 8) {
      bibMapPreprocessor = new CitAuthorsMapPreprocessor(documents, thesaurus, CreateMapWizardDataBibliographicMap.ANONYMOUS_AUTHOR_STRINGS);
    } else if (analysisType == 9) {
      bibMapPreprocessor = new CitOrganizationsMapPreprocessor(documents, thesaurus);
    } else if (analysisType == 10) {
      bibMapPreprocessor = new CitCountriesMapPreprocessor(documents, thesaurus);
    } else if (analysisType == 11) {
      // Coupling of documents receives the counting flag but no thesaurus.
      bibMapPreprocessor = new BibCoupDocumentsMapPreprocessor(documents, fractionalCounting);
    } else if (analysisType == 12) {
      bibMapPreprocessor = new BibCoupSourcesMapPreprocessor(documents, fractionalCounting, thesaurus);
    } else if (analysisType == 13) {
      bibMapPreprocessor = new BibCoupAuthorsMapPreprocessor(documents, fractionalCounting, thesaurus, CreateMapWizardDataBibliographicMap.ANONYMOUS_AUTHOR_STRINGS);
    } else if (analysisType == 14) {
      bibMapPreprocessor = new BibCoupOrganizationsMapPreprocessor(documents, fractionalCounting, thesaurus);
    } else if (analysisType == 15) {
      bibMapPreprocessor = new BibCoupCountriesMapPreprocessor(documents, fractionalCounting, thesaurus);
    } else if (analysisType == 16) {
      bibMapPreprocessor = new CoCitReferencesMapPreprocessor(documents, fractionalCounting, thesaurus);
    } else if (analysisType == 17) {
      bibMapPreprocessor = new CoCitSourcesMapPreprocessor(documents, fractionalCounting, thesaurus);
    } else { // Co-citation of cited authors
      bibMapPreprocessor = new CoCitAuthorsMapPreprocessor(documents, fractionalCounting, thesaurus, CreateMapWizardDataBibliographicMap.ANONYMOUS_AUTHOR_STRINGS);
    }
    // The item count is read only after performAnalysis has run.
    bibMapPreprocessor.performAnalysis();
    // Fewer than three items raises an error whose message uses the lower-cased plural item label.
    // exitPanelFinish reads the third-largest occurrence count only after this check has passed.
    if (bibMapPreprocessor.getNItems() < 3) {
      String itemType = data.getItemTypeLabel(true).toLowerCase();
      throw new WizardPanelInputException("Insufficient number of " + itemType + ". There must be at least three " + itemType + ".");
    }

    // These are stored only after the check passes, and the chooser's saveText is called only
    // then, so a failed attempt leaves the previous preprocessor on data.
    data.setReduceFirstNamesToInitials(reduceFirstNamesToInitials);
    data.setBibMapPreprocessor(bibMapPreprocessor);
    thesaurusComboBoxFileChooser.saveText(thesaurusFileString);
  }

  @Override
  public void exitPanelFinish() throws Throwable {
    // Runs the full Next step first, so any WizardPanelInputException stops the finish before
    // defaults are applied.
    exitPanelNext();

    // After the ascending sort the largest counts are at the end, and index length - 3 holds the
    // third-largest.
    int[] sortedTotalNOccurrences = data.getBibMapPreprocessor().getNOccurrences();
    Arrays.sort(sortedTotalNOccurrences);

    // Every code except 6, 11, 16, 17 and 18 gets a default threshold of 5.
    if ((data.getAnalysisType() == 0) || (data.getAnalysisType() == 1) || (data.getAnalysisType() == 2)
        || (data.getAnalysisType() == 3) || (data.getAnalysisType() == 4) || (data.getAnalysisType() == 5)
        || (data.getAnalysisType() == 7) || (data.getAnalysisType() == 8) || (data.getAnalysisType() == 9) || (data.getAnalysisType() == 10)
        || (data.getAnalysisType() == 12) || (data.getAnalysisType() == 13) || (data.getAnalysisType() == 14) || (data.getAnalysisType() == 15)) {
      int minTotalNOccurrences = 5;
      data.setMinTotalNOccurrences(minTotalNOccurrences);
      // The threshold passed on is capped at the third-largest count. For example, sorted counts
      // {1, 2, 2, 4, 9} give index 2, value 2, and min(5, 2) = 2, so the threshold never exceeds
      // what the three most frequent items reach. The stored minimum stays 5 even when the cap
      // applies.
      data.getBibMapPreprocessor().removeItemsBasedOnNOccurrences(Math.min(minTotalNOccurrences, sortedTotalNOccurrences[sortedTotalNOccurrences.length - 3]));
    } else if (data.getAnalysisType() == 6) {
      // No limit is applied
    } else if (data.getAnalysisType() == 11) {
      // No limit is applied
    } else {
      // Co-citation codes 16 to 18 use 20, with the same cap. For example, sorted counts {3, 8,
      // 12, 25, 40} give min(20, 12) = 12.
      int minTotalNOccurrences = 20;
      data.setMinTotalNOccurrences(minTotalNOccurrences);
      data.getBibMapPreprocessor().removeItemsBasedOnNOccurrences(Math.min(minTotalNOccurrences, sortedTotalNOccurrences[sortedTotalNOccurrences.length - 3]));
    }

    // At most 1000 items are kept, ranked by total link strength. With 1500 items, 500 are
    // removed; with 800, the call removes 0.
    int nItems = Math.min(1000, data.getBibMapPreprocessor().getNItems());
    data.setNItems(nItems);
    data.getBibMapPreprocessor().removeItemsBasedOnTotalLinkStrength(data.getBibMapPreprocessor().getNItems() - nItems);

    // The document-based preprocessors, codes 6 and 11, are cast back to their own classes to
    // refresh their labels after items are removed.
    if (data.getAnalysisType() == 6) {
      ((CitDocumentsMapPreprocessor) data.getBibMapPreprocessor()).updateLabels();
    } else if (data.getAnalysisType() == 11) {
      ((BibCoupDocumentsMapPreprocessor) data.getBibMapPreprocessor()).updateLabels();
    }

    // The finished data object becomes the wizard's result.
    getWizard().setResults(data);
  }

  /**
   * Cancelling leaves data as it is; only resetPanel clears it.
   */
  @Override
  public void exitPanelCancel() {
  }

  @Override
  public void resetPanel() {
    // Drops the working copy; the next entry clones new data from the previous panel.
    data = null;
  }

  @Override
  public void itemStateChanged(ItemEvent e) {
    if (e.getSource() == ignoreDocumentsBasedOnNAuthorsCheckBox) {
      boolean ignoreDocumentsBasedOnNAuthors = ignoreDocumentsBasedOnNAuthorsCheckBox.isSelected();
      maxNAuthorsPerDocumentLabel.setEnabled(ignoreDocumentsBasedOnNAuthors);
      maxNAuthorsPerDocumentSpinner.setEnabled(ignoreDocumentsBasedOnNAuthors);
    } else if (e.getSource() == ignoreDocumentsBasedOnNOrganizationsCheckBox) {
      boolean ignoreDocumentsBasedOnNOrganizations = ignoreDocumentsBasedOnNOrganizationsCheckBox.isSelected();
      maxNOrganizationsPerDocumentLabel.setEnabled(ignoreDocumentsBasedOnNOrganizations);
      maxNOrganizationsPerDocumentSpinner.setEnabled(ignoreDocumentsBasedOnNOrganizations);
    } else if (e.getSource() == ignoreDocumentsBasedOnNCountriesCheckBox) {
      boolean ignoreDocumentsBasedOnNCountries = ignoreDocumentsBasedOnNCountriesCheckBox.isSelected();
      maxNCountriesPerDocumentLabel.setEnabled(ignoreDocumentsBasedOnNCountries);
      maxNCountriesPerDocumentSpinner.setEnabled(ignoreDocumentsBasedOnNCountries);
    } else {
      // Only type changes rebuild the unit panel, because the visible sub-panel and the spinner
      // minimums depend on the type alone.
      if ((e.getSource() == coAuthorshipRadioButton) || (e.getSource() == coOccurrenceRadioButton) || (e.getSource() == citRadioButton) || (e.getSource() == bibCoupRadioButton) || (e.getSource() == coCitRadioButton)) {
        updateUnitOfAnalysisPanel();
      }
      // The refresh runs later on the event thread, so it reads the selection after the
      // ButtonGroup has finished switching. A switch fires a deselect and a select event, and each
      // queues this same refresh.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() { // Beginning of SwingUtilities.invokeLater()
          // Counting method is disabled for all citation units, because the citation preprocessors
          // are built without a counting flag.
          boolean citAnalysis = citRadioButton.isSelected();
          countingMethodLabel.setEnabled(!citAnalysis);
          fullCountingRadioButton.setEnabled(!citAnalysis);
          fractionalCountingRadioButton.setEnabled(!citAnalysis);
          // Thesaurus controls are disabled for codes 6 and 11, the same two codes for which
          // exitPanelNext skips reading the file.
          boolean docAnalysis = (getAnalysisType() == 6) || (getAnalysisType() == 11);
          thesaurusFileLabel.setEnabled(!docAnalysis);
          thesaurusComboBoxFileChooser.setEnabled(!docAnalysis);
          // Same visibility rules as in enterPanelNext, so the limit panels follow the unit as the
          // user changes it.
          ignoreDocumentsBasedOnNAuthorsPanel.setVisible((getAnalysisType() == 0) || (getAnalysisType() == 8) || (getAnalysisType() == 13));
          ignoreDocumentsBasedOnNOrganizationsPanel.setVisible((getAnalysisType() == 1) || (getAnalysisType() == 9) || (getAnalysisType() == 14));
          ignoreDocumentsBasedOnNCountriesPanel.setVisible((getAnalysisType() == 2) || (getAnalysisType() == 10) || (getAnalysisType() == 15));
          reduceFirstNamesToInitialsPanel.setVisible(
              ((data.getDataSource() == 0) || (data.getDataSource() == 2) || (data.getDataSource() == 4) || (data.getDataSource() == 8) || (data.getDataSource() == 9) || (data.getDataSource() == 12) || (data.getDataSource() == 13) || (data.getDataSource() == 14)) && ((getAnalysisType() == 0) || (getAnalysisType() == 8) || (getAnalysisType() == 13)));
        } // End of SwingUtilities.invokeLater()
      });
      // The warning is refreshed after every type or unit change that reaches this branch.
      updateWarningLabel();
    }
  }

  /**
   * Clears the label and then sets at most one italic HTML warning, chosen by data source and
   * code; sources without a branch below get none. It reads data, so it needs enterPanelNext to
   * have run first.
   */
  private void updateWarningLabel() {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() { // Beginning of SwingUtilities.invokeLater()
        warningLabel.setText("");
        if (data.getDataSource() == 0) {
          // For source 0 only code 18, co-citation of cited authors, raises a warning.
          if (getAnalysisType() == 18) {
            warningLabel.setText(
                "<html><i>Warning: Web of Science data includes only the first author of a cited document. Other authors are not considered in a co-citation analysis of cited authors.</i></html>");
          }
        } else if (data.getDataSource() == 1) {
          // For source 1, organization units (codes 1, 9 and 14) and co-citation of references or
          // sources (16, 17) each get a warning.
          if ((getAnalysisType() == 1) || (getAnalysisType() == 9) || (getAnalysisType() == 14)) {
            warningLabel.setText("<html><i>Warning: Scopus data on organizations may not have been harmonized. Organization names may not have a consistent format.</i></html>");
          } else if (getAnalysisType() == 16) {
            warningLabel.setText("<html><i>Warning: Scopus data on cited references may not have been harmonized. Reference strings may not have a consistent format.</i></html>");
          } else if (getAnalysisType() == 17) {
            warningLabel.setText("<html><i>Warning: Scopus data on cited sources may not have been harmonized. Source names may not have a consistent format.</i></html>");
          }
        } else if (data.getDataSource() == 4) {
          // For source 4 only the organization units are flagged.
          if ((getAnalysisType() == 1) || (getAnalysisType() == 9)
              || (getAnalysisType() == 14)) {
            warningLabel.setText("<html><i>Warning: PubMed data on organizations may not have been harmonized. Organization names may not have a consistent format.</i></html>");
          }
        } else if (data.getDataSource() == 8) {
          // Source 8 flags organizations, cited references and cited sources, and also code 18
          // with a combined first-author and harmonization warning.
          if ((getAnalysisType() == 1) || (getAnalysisType() == 9) || (getAnalysisType() == 14)) {
            warningLabel.setText("<html><i>Warning: Crossref data on organizations may not have been harmonized. Organization names may not have a consistent format.</i></html>");
          } else if (getAnalysisType() == 16) {
            warningLabel.setText("<html><i>Warning: Crossref data on cited references may not have been harmonized. Reference strings may not have a consistent format.</i></html>");
          } else if (getAnalysisType() == 17) {
            warningLabel.setText("<html><i>Warning: Crossref data on cited sources may not have been harmonized. Source names may not have a consistent format.</i></html>");
          } else if (getAnalysisType() == 18) {
            warningLabel.setText("<html><i>Warning: Crossref data includes only the first author of a cited document. Other authors are not considered in a co-citation analysis of cited authors. In addition, Crossref data on cited authors may not have been harmonized. Author names may not have a consistent format.</i></html>");
          }
        } else if (data.getDataSource() == 9) {
          // Source 9 flags the same codes as source 1.
          if ((getAnalysisType() == 1) || (getAnalysisType() == 9) || (getAnalysisType() == 14)) {
            warningLabel.setText("<html><i>Warning: Europe PMC data on organizations may not have been harmonized. Organization names may not have a consistent format.</i></html>");
          } else if (getAnalysisType() == 16) {
            warningLabel.setText("<html><i>Warning: Europe PMC data on cited references may not have been harmonized. Reference strings may not have a consistent format.</i></html>");
          } else if (getAnalysisType() == 17) {
            warningLabel.setText("<html><i>Warning: Europe PMC data on cited sources may not have been harmonized. Source names may not have a consistent format.</i></html>");
          }
        }
      } // End of SwingUtilities.invokeLater()
    });
  }

  /**
   * Returns the working copy; it is null before the first entry and after resetPanel.
   */
  public CreateMapWizardDataBibliographicMap getData() {
    return data;
  }

  /**
   * Combines the selected type and unit into one code: type offsets 0, 3, 6, 11 and 16 plus the
   * unit's position in its group. For example, coupling plus organizations gives 14. It returns 0
   * when no branch matches. It reads selection, not visibility, which is why enterPanelNext moves
   * selections off hidden buttons.
   */
  private int getAnalysisType() {
    int analysisType = 0;
    if (coAuthorshipRadioButton.isSelected()) {
      if (coAuthorshipAuthorsRadioButton.isSelected()) {
        analysisType = 0;
      } else if (coAuthorshipOrganizationsRadioButton.isSelected()) {
        analysisType = 1;
      } else if (coAuthorshipCountriesRadioButton.isSelected()) {
        analysisType = 2;
      }
    } else if (coOccurrenceRadioButton.isSelected()) {
      if (coOccurrenceAllKeywordsRadioButton.isSelected()) {
        analysisType = 3;
      } else if (coOccurrenceAuthorKeywordsRadioButton.isSelected()) {
        analysisType = 4;
      } else if (coOccurrenceDatabaseKeywordsRadioButton.isSelected()) {
        analysisType = 5;
      }
    } else if (citRadioButton.isSelected()) {
      if (citDocumentsRadioButton.isSelected()) {
        analysisType = 6;
      } else if (citSourcesRadioButton.isSelected()) {
        analysisType = 7;
      } else if (citAuthorsRadioButton.isSelected()) {
        analysisType = 8;
      } else if (citOrganizationsRadioButton.isSelected()) {
        analysisType = 9;
      } else if (citCountriesRadioButton.isSelected()) {
        analysisType = 10;
      }
    } else if (bibCoupRadioButton.isSelected()) {
      if (bibCoupDocumentsRadioButton.isSelected()) {
        analysisType = 11;
      } else if (bibCoupSourcesRadioButton.isSelected()) {
        analysisType = 12;
      } else if (bibCoupAuthorsRadioButton.isSelected()) {
        analysisType = 13;
      } else if (bibCoupOrganizationsRadioButton.isSelected()) {
        analysisType = 14;
      } else if (bibCoupCountriesRadioButton.isSelected()) {
        analysisType = 15;
      }
    } else if (coCitRadioButton.isSelected()) {
      if (coCitCitedReferencesRadioButton.isSelected()) {
        analysisType = 16;
      } else if (coCitSourcesRadioButton.isSelected()) {
        analysisType = 17;
      } else if (coCitAuthorsRadioButton.isSelected()) {
        analysisType = 18;
      }
    }
    return analysisType;
  }

  private boolean getFractionalCounting() {
    // Read for every type and stored on data even for citation, whose preprocessors do not use it.
    return fractionalCountingRadioButton.isSelected();
  }

  private int getMaxNAuthorsPerDocument() {
    // Spinner values are truncated to int with intValue.
    return maxNAuthorsPerDocumentSpinner.getValue().intValue();
  }

  private int getMaxNOrganizationsPerDocument() {
    return maxNOrganizationsPerDocumentSpinner.getValue().intValue();
  }

  private int getMaxNCountriesPerDocument() {
    return maxNCountriesPerDocumentSpinner.getValue().intValue();
  }

  /**
   * Shows only the unit sub-panel of the selected type and resets each limit spinner to the value
   * stored on data. Its minimum is 2 for co-authorship and 1 otherwise, with a maximum of 1000 and
   * a step of 1. Because the value comes from data, a type change shows the stored value again
   * rather than the spinner's current one.
   */
  private void updateUnitOfAnalysisPanel() {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() { // Beginning of SwingUtilities.invokeLater()
        coAuthorshipRadioButtonPanel.setVisible(coAuthorshipRadioButton.isSelected());
        coOccurrenceRadioButtonPanel.setVisible(coOccurrenceRadioButton.isSelected());
        citRadioButtonPanel.setVisible(citRadioButton.isSelected());
        bibCoupRadioButtonPanel.setVisible(bibCoupRadioButton.isSelected());
        coCitRadioButtonPanel.setVisible(coCitRadioButton.isSelected());
        int minMaxNAuthorsPerDocument = coAuthorshipRadioButton.isSelected() ? MAX_N_AUTHORS_PER_DOCUMENT_MIN_CO_AUTHORSHIP : MAX_N_AUTHORS_PER_DOCUMENT_MIN_CIT_BIB_COUP;
        maxNAuthorsPerDocumentSpinner.setValues(data.getMaxNAuthorsPerDocument(), minMaxNAuthorsPerDocument, MAX_N_AUTHORS_PER_DOCUMENT_MAX, MAX_N_AUTHORS_PER_DOCUMENT_STEP_SIZE);
        int minMaxNOrganizationsPerDocument = coAuthorshipRadioButton.isSelected() ? MAX_N_ORGANIZATIONS_PER_DOCUMENT_MIN_CO_AUTHORSHIP : MAX_N_ORGANIZATIONS_PER_DOCUMENT_MIN_CIT_BIB_COUP;
        maxNOrganizationsPerDocumentSpinner.setValues(data.getMaxNOrganizationsPerDocument(), minMaxNOrganizationsPerDocument, MAX_N_ORGANIZATIONS_PER_DOCUMENT_MAX, MAX_N_ORGANIZATIONS_PER_DOCUMENT_STEP_SIZE);
        int minMaxNCountriesPerDocument = coAuthorshipRadioButton.isSelected() ? MAX_N_COUNTRIES_PER_DOCUMENT_MIN_CO_AUTHORSHIP : MAX_N_COUNTRIES_PER_DOCUMENT_MIN_CIT_BIB_COUP;
        maxNCountriesPerDocumentSpinner.setValues(data.getMaxNCountriesPerDocument(), minMaxNCountriesPerDocument, MAX_N_COUNTRIES_PER_DOCUMENT_MAX, MAX_N_COUNTRIES_PER_DOCUMENT_STEP_SIZE);
      } // End of SwingUtilities.invokeLater()
    });
  }

  /**
   * Finds the data of the step that led here by its back identifier, compared with ==: panel 3ba,
   * panel 3bb, or otherwise panel 4b.
   */
  private CreateMapWizardDataBibliographicMap getDataPreviousPanel() {
    CreateMapWizardDataBibliographicMap data;
    if (getBackPanelIdentifier() == CreateMapWizardPanel3ba.IDENTIFIER) {
      CreateMapWizardPanel3ba panel3ba = (CreateMapWizardPanel3ba) getWizard().getPanel(CreateMapWizardPanel3ba.IDENTIFIER);
      data = panel3ba.getData();
    } else if (getBackPanelIdentifier() == CreateMapWizardPanel3bb.IDENTIFIER) {
      CreateMapWizardPanel3bb panel3bb = (CreateMapWizardPanel3bb) getWizard().getPanel(CreateMapWizardPanel3bb.IDENTIFIER);
      data = panel3bb.getData();
    } else { // CreateMapWizardPanel4b.IDENTIFIER
      CreateMapWizardPanel4b panel4b = (CreateMapWizardPanel4b) getWizard().getPanel(CreateMapWizardPanel4b.IDENTIFIER);
      data = panel4b.getData();
    }
    return data;
  }
}
