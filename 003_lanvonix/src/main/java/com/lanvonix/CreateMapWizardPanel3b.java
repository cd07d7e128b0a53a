/*
 * Builds a wizard step for a bibliographic map. The user picks an analysis type, its unit of
 * analysis, a counting method and an optional thesaurus file, and the step then runs the matching
 * map preprocessor. Each forward entry takes the data object from panel 2b and shapes the offered
 * options to its data source and to the fields its bib file reader reports. Item listeners keep
 * the visible unit sub-panel and the enabled state of the counting and thesaurus controls in step
 * with the selection, deferring that work to the Swing event queue. Leaving forward turns the
 * selection into a numeric type code, builds and runs the preprocessor and stores it on the data.
 * Finishing from here also applies default occurrence and item-count limits and hands the data to
 * the wizard.
 */
package com.lanvonix;

import com.lanvonix.mappreprocessor.Thesaurus;
import com.lanvonix.mappreprocessor.bibmap.BibCoupAuthorsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.BibCoupCountriesMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.BibCoupDocumentsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.BibCoupOrganizationsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.BibCoupSourcesMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.BibliographicMapPreprocessor;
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
import com.lanvonix.mappreprocessor.bibmap.Documents;
import com.lanvonix.ui.ComboBoxFileChooser;
import com.lanvonix.ui.HelpLabel;
import com.lanvonix.wizard.WizardPanel;
import com.lanvonix.wizard.WizardPanelInputException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * A wizard panel that also listens to its own radio buttons. The button fields are read directly
 * by getAnalysisType and getFractionalCounting, so the selection state is the only record of the
 * user's choice until exitPanelNext writes it into data.
 */
public class CreateMapWizardPanel3b extends WizardPanel implements ItemListener {

    /**
     * Key passed to the superclass; panels are looked up by such keys, as enterPanelNext does with
     * "2b".
     */
    public static final String IDENTIFIER = "3b";

    private HelpLabel analysisTypeLabel;

    private JPanel analysisTypeRadioButtonPanel;

    private JRadioButton coAuthorshipRadioButton;

    private JRadioButton coOccurrenceRadioButton;

    private JRadioButton citRadioButton;

    private JRadioButton bibCoupRadioButton;

    private JRadioButton coCitRadioButton;

    /**
     * Holds all five unit sub-panels stacked vertically. Their visibility is set only in
     * updateUnitOfAnalysisPanel, which shows just the one matching the selected analysis type.
     */
    private JPanel unitOfAnalysisRadioButtonPanel;

    private JPanel coAuthorshipRadioButtonPanel;

    private JPanel coOccurrenceRadioButtonPanel;

    private JPanel citRadioButtonPanel;

    private JPanel bibCoupRadioButtonPanel;

    private JPanel coCitRadioButtonPanel;

    private JRadioButton coAuthorshipAuthorsRadioButton;

    private JRadioButton coAuthorshipOrganizationsRadioButton;

    private JRadioButton coAuthorshipCountriesRadioButton;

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

    private HelpLabel countingMethodLabel;

    private JRadioButton fullCountingRadioButton;

    private JRadioButton fractionalCountingRadioButton;

    private HelpLabel thesaurusFileLabel;

    private ComboBoxFileChooser thesaurusComboBoxFileChooser;

    /**
     * Used only to build the Thesaurus in exitPanelNext.
     */
    private FileSettings fileSettings;

    /**
     * Reassigned on each forward entry from panel 2b and set to null by resetPanel. exitPanelNext
     * writes the type, counting method and preprocessor into it, and getData returns it.
     */
    private CreateMapWizardDataBibliographicMap data;

    public CreateMapWizardPanel3b(DirectorySettings directorySettings, FileSettings fileSettings) {

        super(IDENTIFIER, "Choose type of analysis and counting method");

        // Lets the wizard finish from this step, which routes through exitPanelFinish instead of
        // moving on to panel 4b.
        setFinishable(true);

        this.fileSettings = fileSettings;

        // These help texts last only until the first forward entry, when enterPanelNext sets new
        // ones according to the data source.
        analysisTypeLabel = new HelpLabel("Type of analysis:", "???", true);
        coAuthorshipRadioButton = new JRadioButton("Co-authorship");
        // One button per group starts selected, so getAnalysisType always finds a selected button
        // in each group it consults.
        coAuthorshipRadioButton.setSelected(true);
        // The analysis type buttons are listened to so that switching type swaps the visible unit
        // sub-panel and re-evaluates the counting and thesaurus controls.
        coAuthorshipRadioButton.addItemListener(this);
        coOccurrenceRadioButton = new JRadioButton("Co-occurrence");
        coOccurrenceRadioButton.addItemListener(this);
        citRadioButton = new JRadioButton("Citation");
        citRadioButton.addItemListener(this);
        bibCoupRadioButton = new JRadioButton("Bibliographic coupling");
        bibCoupRadioButton.addItemListener(this);
        coCitRadioButton = new JRadioButton("Co-citation");
        coCitRadioButton.addItemListener(this);

        // The group keeps the five type buttons mutually exclusive. Changing the selection fires a
        // deselect event for the old button and a select event for the new one, so
        // itemStateChanged runs twice per change.
        ButtonGroup analysisTypeRadioButtonGroup = new ButtonGroup();
        analysisTypeRadioButtonGroup.add(coAuthorshipRadioButton);
        analysisTypeRadioButtonGroup.add(coOccurrenceRadioButton);
        analysisTypeRadioButtonGroup.add(citRadioButton);
        analysisTypeRadioButtonGroup.add(bibCoupRadioButton);
        analysisTypeRadioButtonGroup.add(coCitRadioButton);

        analysisTypeRadioButtonPanel = new JPanel();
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
        
        JLabel unitOfAnalysisLabel = new JLabel("Unit of analysis:");
        // Each unit group gets its own default, so switching back to an analysis type restores
        // whatever unit was last chosen under it.
        coAuthorshipAuthorsRadioButton = new JRadioButton("Authors");
        coAuthorshipAuthorsRadioButton.setSelected(true);
        coAuthorshipOrganizationsRadioButton = new JRadioButton("Organizations");
        coAuthorshipCountriesRadioButton = new JRadioButton("Countries");
        coOccurrenceAllKeywordsRadioButton = new JRadioButton("All keywords");
        coOccurrenceAllKeywordsRadioButton.setSelected( true );
        coOccurrenceAuthorKeywordsRadioButton = new JRadioButton("Author keywords");
        coOccurrenceDatabaseKeywordsRadioButton = new JRadioButton("KeyWords Plus");
        citDocumentsRadioButton = new JRadioButton("Documents");
        citDocumentsRadioButton.setSelected(true);
        // Only the citation and bibliographic coupling unit buttons have listeners. Choosing
        // Documents there gives type 6 or 11, for which itemStateChanged disables the thesaurus
        // chooser. Unit changes in the other groups trigger no update.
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
        // The co-citation unit buttons are never disabled anywhere in this class, so the
        // co-citation choice never needs a fallback.
        coCitCitedReferencesRadioButton = new JRadioButton("Cited references");
        coCitCitedReferencesRadioButton.setSelected(true);
        coCitSourcesRadioButton = new JRadioButton("Cited sources");
        coCitAuthorsRadioButton = new JRadioButton("Cited authors (first author only)");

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

        // Five grid rows with three buttons leave two empty rows of equal height, so this
        // sub-panel takes the same row pitch as the five-row type column beside it.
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

        // Stacking all sub-panels in one BoxLayout column lets one be shown and the rest hidden
        // without rebuilding the container.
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

        // Two equal columns: analysis types on the left, units of the selected type on the right.
        JPanel analysisPanel = new JPanel();
        analysisPanel.setLayout(new GridLayout(1, 2, 0, 0));
        analysisPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        analysisPanel.add(analysisTypePanel);
        analysisPanel.add(unitOfAnalysisPanel);

        // Full counting starts selected; getFractionalCounting reports only the fractional button.
        countingMethodLabel = new HelpLabel("Counting method:", "???", true);
        fullCountingRadioButton = new JRadioButton("Full counting");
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
        // The chosen path is read back as text in exitPanelNext. It is saved with saveText only
        // after a successful analysis.
        thesaurusComboBoxFileChooser = new ComboBoxFileChooser("Select LanvoNix Thesaurus File", false, directorySettings);
        // Each call registers one extension filter; the CSV and text filters are offered together.
        thesaurusComboBoxFileChooser.setFileFilter("csv", "Comma-separated values files");
        thesaurusComboBoxFileChooser.setFileFilter("txt", "Text files");

        JPanel thesaurusPanel = new JPanel();
        thesaurusPanel.setLayout(new BoxLayout(thesaurusPanel, BoxLayout.Y_AXIS));
        thesaurusPanel.add(thesaurusFileLabel);
        thesaurusPanel.add(Box.createVerticalStrut(3));
        thesaurusPanel.add(thesaurusComboBoxFileChooser);

        // The main column puts type and unit first, then counting, then the thesaurus, with
        // 12-pixel gaps between them.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        
        add(analysisPanel);
        add(Box.createVerticalStrut(12));
        add(countingMethodPanel);
        add(Box.createVerticalStrut(12));
        add(thesaurusPanel);
        // A plain JPanel has unbounded maximum size, so in the vertical BoxLayout this last panel
        // soaks up spare height and keeps the controls above packed at the top.
        add(new JPanel(new BorderLayout()));
        
    }

    /**
     * Always names panel 4b as next, whatever analysis type is chosen.
     */
    @Override
    public Object getNextPanelIdentifier() {
        return "4b";
    }

    /**
     * Runs on each forward entry. It takes panel 2b's data, rebuilds the type and unit panels for
     * the data source, enables buttons by available fields, and then refreshes the unit sub-panel.
     */
    @Override
    public void enterPanelNext() {

        // The cast requires the panel registered as "2b" to be a CreateMapWizardPanel2b; any other
        // type throws ClassCastException here.
        CreateMapWizardPanel2b panel2b = (CreateMapWizardPanel2b) getWizard().getPanel("2b");

        // data is taken again on each forward entry, so changes made upstream since the last visit
        // reach this panel.
        data = panel2b.getData().clone();

        // Component changes are queued on the Swing event queue. This Runnable is queued before
        // the one from updateUnitOfAnalysisPanel below, so the visibility update sees the rebuilt
        // panels and new enabled states.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {

                // Only the type, co-authorship and co-occurrence panels differ between data
                // sources. They are emptied and refilled, while the citation, coupling and
                // co-citation sub-panels keep their constructor contents.
                analysisTypeRadioButtonPanel.removeAll();
                coAuthorshipRadioButtonPanel.removeAll();
                coOccurrenceRadioButtonPanel.removeAll();

                // Data sources 0 and 1 offer all analysis types; other sources only co-authorship and co-occurrence.
                if (data.getDataSource() == 0 || data.getDataSource() == 1) {
                    // The same two keyword buttons are relabelled per data source rather than
                    // replaced, so getAnalysisType still maps them to types 4 and 5.
                    coOccurrenceAuthorKeywordsRadioButton.setText("Author keywords");
                    if (data.getDataSource() == 0) {
                        coOccurrenceDatabaseKeywordsRadioButton.setText("KeyWords Plus");
                        coCitAuthorsRadioButton.setText("Cited authors (first author only)");
                    } else {
                        coOccurrenceDatabaseKeywordsRadioButton.setText("Index keywords");
                        coCitAuthorsRadioButton.setText("Cited authors");
                    }
                    analysisTypeLabel.setHelpText(
                            "<p>Co-authorship analysis: The relatedness of items is determined based on their number of co-authored documents.</p>" +
                            "<p style=\"margin-top: 5px\">Co-occurrence analysis: The relatedness of items is determined based on the number of " + 
                            "documents in which they occur together.</p>" + 
                            "<p style=\"margin-top: 5px\">Citation analysis: The relatedness of items is determined based on the number of " + 
                            "times they cite each other.</p>" + 
                            "<p style=\"margin-top: 5px\">Bibliographic coupling analysis: The relatedness of items is determined based on the " + 
                            "number of references they share.</p>" + 
                            "<p style=\"margin-top: 5px\">Co-citation analysis: The relatedness of items is determined based on the number of " + 
                            "times they are cited together.</p>");
                    countingMethodLabel.setHelpText(
                            "Full counting means that each co-authorship, co-occurrence, bibliographic coupling, or co-citation link " + 
                            "has the same weight. Fractional counting means that the weight of a link is fractionalized. " + 
                            "For instance, if an author co-authors a document with 10 other authors, each of the 10 co-authorship links " + 
                            "has a weight of 1 / 10.");
                    thesaurusFileLabel.setHelpText(
                            "A LanvoNix thesaurus file can be used to merge different variants of, for instance, a source title, an " + 
                            "author name, an organization name, a cited reference, or a keyword.");
                    // The grid rows match the number of buttons re-added: five types for sources 0
                    // and 1, three rows for source 2 and two rows for the rest.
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
                } else if (data.getDataSource() == 2) {
                    coOccurrenceAuthorKeywordsRadioButton.setText("Author keywords");
                    coOccurrenceDatabaseKeywordsRadioButton.setText("MeSH keywords");
                    analysisTypeLabel.setHelpText(
                            "<p>Co-authorship analysis: The relatedness of items is determined based on their number of co-authored documents.</p>" +
                            "<p style=\"margin-top: 5px\">Co-occurrence analysis: The relatedness of items is determined based on the number of " + 
                            "documents in which they occur together.</p>");
                    countingMethodLabel.setHelpText(
                            "Full counting means that each co-authorship or co-occurrence link has the same weight. Fractional counting " + 
                            "means that the weight of a link is fractionalized. For instance, if an author co-authors a document with 10 " + 
                            "other authors, each of the 10 co-authorship links has a weight of 1 / 10.");
                    thesaurusFileLabel.setHelpText(
                            "A LanvoNix thesaurus file can be used to merge different variants of an author name, an organization name, " + 
                            "or a keyword.");
                    // For source 2 only the co-authorship and co-occurrence types are re-added.
                    // The co-authorship panel gets authors and organizations but not countries.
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
                } else {
                    // Here the author-keywords button, shown as "Keywords", is the only
                    // co-occurrence unit added, so a keyword analysis from this branch maps to
                    // type 4.
                    coOccurrenceAuthorKeywordsRadioButton.setText("Keywords");
                    analysisTypeLabel.setHelpText(
                            "<p>Co-authorship analysis: The relatedness of items is determined based on their number of co-authored documents.</p>" +
                            "<p style=\"margin-top: 5px\">Co-occurrence analysis: The relatedness of items is determined based on the number of " + 
                            "documents in which they occur together.</p>");
                    countingMethodLabel.setHelpText(
                            "Full counting means that each co-authorship or co-occurrence link has the same weight. Fractional counting " + 
                            "means that the weight of a link is fractionalized. For instance, if an author co-authors a document with 10 " + 
                            "other authors, each of the 10 co-authorship links has a weight of 1 / 10.");
                    thesaurusFileLabel.setHelpText(
                            "A LanvoNix thesaurus file can be used to merge different variants of an author name or a keyword.");
                    analysisTypeRadioButtonPanel.setLayout(new GridLayout(2, 1, 0, 0));
                    analysisTypeRadioButtonPanel.add(coAuthorshipRadioButton);
                    analysisTypeRadioButtonPanel.add(coOccurrenceRadioButton);
                    coAuthorshipRadioButtonPanel.setLayout(new GridLayout(2, 1, 0, 0));
                    coAuthorshipRadioButtonPanel.add(coAuthorshipAuthorsRadioButton);
                    coOccurrenceRadioButtonPanel.setLayout(new GridLayout(2, 1, 0, 0));
                    coOccurrenceRadioButtonPanel.add(coOccurrenceAuthorKeywordsRadioButton);
                }

                // Co-authorship needs authors or affiliations, since its units cover authors,
                // organizations and countries; citation, coupling and co-citation all depend on
                // the references field alone.
                coAuthorshipRadioButton.setEnabled(data.getBibFileReader().hasAuthorsField() || data.getBibFileReader().hasAffiliationsField());
                coOccurrenceRadioButton.setEnabled(data.getBibFileReader().hasAuthorKeywordsField() || data.getBibFileReader().hasDatabaseKeywordsField());
                citRadioButton.setEnabled(data.getBibFileReader().hasReferencesField());
                bibCoupRadioButton.setEnabled(data.getBibFileReader().hasReferencesField());
                coCitRadioButton.setEnabled(data.getBibFileReader().hasReferencesField());
                
                coAuthorshipAuthorsRadioButton.setEnabled(data.getBibFileReader().hasAuthorsField());
                coAuthorshipOrganizationsRadioButton.setEnabled(data.getBibFileReader().hasAffiliationsField());
                coAuthorshipCountriesRadioButton.setEnabled(data.getBibFileReader().hasAffiliationsField());

                // All keywords needs both keyword fields, while each single-kind keyword button
                // needs only its own field.
                coOccurrenceAllKeywordsRadioButton.setEnabled(data.getBibFileReader().hasAuthorKeywordsField() && data.getBibFileReader().hasDatabaseKeywordsField());
                coOccurrenceAuthorKeywordsRadioButton.setEnabled(data.getBibFileReader().hasAuthorKeywordsField());
                coOccurrenceDatabaseKeywordsRadioButton.setEnabled(data.getBibFileReader().hasDatabaseKeywordsField());

                // The Documents buttons of citation and coupling are never disabled, so each of
                // those groups always has an enabled fallback unit.
                citSourcesRadioButton.setEnabled(data.getBibFileReader().hasSourceField());
                citAuthorsRadioButton.setEnabled(data.getBibFileReader().hasAuthorsField());
                citOrganizationsRadioButton.setEnabled(data.getBibFileReader().hasAffiliationsField());
                citCountriesRadioButton.setEnabled(data.getBibFileReader().hasAffiliationsField());

                bibCoupSourcesRadioButton.setEnabled(data.getBibFileReader().hasSourceField());
                bibCoupAuthorsRadioButton.setEnabled(data.getBibFileReader().hasAuthorsField());
                bibCoupOrganizationsRadioButton.setEnabled(data.getBibFileReader().hasAffiliationsField());
                bibCoupCountriesRadioButton.setEnabled(data.getBibFileReader().hasAffiliationsField());

                // If the current type was just disabled, the first enabled type in display order
                // is selected instead; when none is enabled the stale selection is left as is.
                // setSelected fires itemStateChanged, which queues another refresh.
                if (coAuthorshipRadioButton.isSelected() && !coAuthorshipRadioButton.isEnabled()
                        || coOccurrenceRadioButton.isSelected() && !coOccurrenceRadioButton.isEnabled()
                        || citRadioButton.isSelected() && !citRadioButton.isEnabled()
                        || bibCoupRadioButton.isSelected() && !bibCoupRadioButton.isEnabled()
                        || coCitRadioButton.isSelected() && !coCitRadioButton.isEnabled()) {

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

            }
        });

        // Queued after the rebuild above, so its fallback checks use the freshly set enabled
        // states.
        updateUnitOfAnalysisPanel();

    }

    /**
     * Validates the choices and builds the preprocessor. The order matters: type and counting are
     * stored first, the thesaurus is loaded and checked, and the analysis runs. Only after the
     * item count passes are the preprocessor and thesaurus path kept.
     */
    @Override
    public void exitPanelNext() throws Throwable {

        // Read from the live buttons on each call, so the code matches whatever the user last
        // selected.
        int analysisType = getAnalysisType();
        boolean fractionalCounting = getFractionalCounting();

        data.setAnalysisType(analysisType);
        data.setFractionalCounting(fractionalCounting);

        // The preprocessor receives the clone() of the reader's documents rather than the reader's
        // own object.
        Documents WOSDocuments = data.getBibFileReader().getDocuments().clone();

        // A new Thesaurus is built on each call, so terms imported on an earlier attempt do not
        // carry over.
        Thesaurus thesaurus = new Thesaurus(fileSettings);

        // Read before any checks; it is saved only at the end, so a failed attempt leaves the
        // remembered path unchanged.
        String thesaurusFileString = thesaurusComboBoxFileChooser.getText();

        // An empty path imports nothing and is not an error. For types 6 and 11 the path is ignored
        // entirely, so a missing file raises no error there; their preprocessors take no thesaurus.
        if ((analysisType != 6) && (analysisType != 11) && !thesaurusFileString.equals("")) {
            File thesaurusFile = new File(thesaurusFileString);
            // A path naming a directory or nothing on disk stops the step with a message the
            // wizard can show.
            if (!thesaurusFile.isFile() || !thesaurusFile.exists()) {
                throw new WizardPanelInputException("LanvoNix thesaurus file cannot be found.");
            }
            // The file is passed as a URI string, which is the form importThesaurusFile takes.
            thesaurus.importThesaurusFile(thesaurusFile.toURI().toString());
        }

        BibliographicMapPreprocessor bibMapPreprocessor;

        // Each type code from getAnalysisType picks one preprocessor class. The four author-based
        // types also receive the anonymous author strings from the data class.
        if (analysisType == 0) {
            bibMapPreprocessor = new CoAuthorshipAuthorsMapPreprocessor(WOSDocuments, fractionalCounting, thesaurus, CreateMapWizardDataBibliographicMap.ANONYMOUS_AUTHOR_STRINGS);
        } else if (analysisType == 1) {
            bibMapPreprocessor = new CoAuthorshipOrganizationsMapPreprocessor(WOSDocuments, fractionalCounting, thesaurus);
        } else if (analysisType == 2) {
            bibMapPreprocessor = new CoAuthorshipCountriesMapPreprocessor(WOSDocuments, fractionalCounting, thesaurus);
        } else if (analysisType == 3) {
            // The two booleans pick keyword kinds: both true for all keywords (3), only the first
            // for author keywords (4), and only the second for the other keyword kind (5).
            bibMapPreprocessor = new CoOccurrenceKeywordsMapPreprocessor(WOSDocuments, fractionalCounting, thesaurus, true, true);
        } else if (analysisType == 4) {
            bibMapPreprocessor = new CoOccurrenceKeywordsMapPreprocessor(WOSDocuments, fractionalCounting, thesaurus, true, false);
        } else if (analysisType == 5) {
            bibMapPreprocessor = new CoOccurrenceKeywordsMapPreprocessor(WOSDocuments, fractionalCounting, thesaurus, false, true);
        } else if (analysisType == 6) {
            // Document citation takes neither a counting method nor a thesaurus, which matches
            // itemStateChanged disabling both controls for it.
            bibMapPreprocessor = new CitDocumentsMapPreprocessor(WOSDocuments);
        } else if (analysisType == 7) {
            // None of the citation preprocessors (types 7 to 10) receive fractionalCounting, so
            // the counting choice has no effect on them. itemStateChanged greys it out for all
            // citation types.
            bibMapPreprocessor = new CitSourcesMapPreprocessor(WOSDocuments, thesaurus);
        } else if (analysisType == 8) {
            bibMapPreprocessor = new CitAuthorsMapPreprocessor(WOSDocuments, thesaurus, CreateMapWizardDataBibliographicMap.ANONYMOUS_AUTHOR_STRINGS);
        } else if (analysisType == 9) {
            bibMapPreprocessor = new CitOrganizationsMapPreprocessor(WOSDocuments, thesaurus);
        } else if (analysisType == 10) {
            bibMapPreprocessor = new CitCountriesMapPreprocessor(WOSDocuments, thesaurus);
        } else if (analysisType == 11) {
            bibMapPreprocessor = new BibCoupDocumentsMapPreprocessor(WOSDocuments, fractionalCounting);
        } else if (analysisType == 12) {
            bibMapPreprocessor = new BibCoupSourcesMapPreprocessor(WOSDocuments, fractionalCounting, thesaurus);
        } else if (analysisType == 13) {
            bibMapPreprocessor = new BibCoupAuthorsMapPreprocessor(WOSDocuments, fractionalCounting, thesaurus, CreateMapWizardDataBibliographicMap.ANONYMOUS_AUTHOR_STRINGS);
        } else if (analysisType == 14) {
            bibMapPreprocessor = new BibCoupOrganizationsMapPreprocessor(WOSDocuments, fractionalCounting, thesaurus);
        } else if (analysisType == 15) {
            bibMapPreprocessor = new BibCoupCountriesMapPreprocessor(WOSDocuments, fractionalCounting, thesaurus);
        } else if (analysisType == 16) {
            bibMapPreprocessor = new CoCitReferencesMapPreprocessor(WOSDocuments, fractionalCounting, thesaurus);
        } else if (analysisType == 17) {
            bibMapPreprocessor = new CoCitSourcesMapPreprocessor(WOSDocuments, fractionalCounting, thesaurus);
        } else {
            // Any code not matched above ends here; getAnalysisType only returns 0 to 18, so in
            // practice this is type 18.
            bibMapPreprocessor = new CoCitAuthorsMapPreprocessor(WOSDocuments, fractionalCounting, thesaurus, CreateMapWizardDataBibliographicMap.ANONYMOUS_AUTHOR_STRINGS);
        }

        // Must run before getNItems, which reports the items the analysis found.
        bibMapPreprocessor.performAnalysis();

        // Fewer than three items is rejected. For example, two authors raise "Insufficient number
        // of authors" when the label is "Authors"; the preprocessor is then not stored on data.
        if (bibMapPreprocessor.getNItems() < 3) {
            String itemType = data.getItemTypeLabel(true).toLowerCase();
            throw new WizardPanelInputException("Insufficient number of " + itemType + ". There must be at least three " + itemType + ".");
        }

        data.setBibMapPreprocessor(bibMapPreprocessor);

        // Remembered only after the analysis succeeds, so an invalid or rejected run leaves the
        // previous saved path in place.
        thesaurusComboBoxFileChooser.saveText(thesaurusFileString);

    }

    /**
     * Finishing from this step reuses all of exitPanelNext's checks. It then applies default
     * limits on occurrences and item count, and passes the data straight to the wizard as the
     * result.
     */
    @Override
    public void exitPanelFinish() throws Throwable {

        // Any exception from validation propagates here, so the filtering below runs only on a
        // preprocessor that found at least three items.
        exitPanelNext();

        // Sorted ascending so the third-largest count sits at index length - 3. That index needs
        // at least three entries, which follows from the three-item check in exitPanelNext.
        int[] sortedTotalNOccurrences = data.getBibMapPreprocessor().getNOccurrences();
        Arrays.sort(sortedTotalNOccurrences);

        int minTotalNOccurrences;
        // Every type except 6, 11 and 16 to 18 uses a minimum of five occurrences.
        if ((data.getAnalysisType() == 0) || (data.getAnalysisType() == 1) || (data.getAnalysisType() == 2) || (data.getAnalysisType() == 3) || (data.getAnalysisType() == 4) || (data.getAnalysisType() == 5) || (data.getAnalysisType() == 7) || (data.getAnalysisType() == 8) || (data.getAnalysisType() == 9) || (data.getAnalysisType() == 10) || (data.getAnalysisType() == 12) || (data.getAnalysisType() == 13) || (data.getAnalysisType() == 14) || (data.getAnalysisType() == 15)) {
            minTotalNOccurrences = 5;
            data.setMinTotalNOccurrences(minTotalNOccurrences);
            // The threshold is capped at the third-largest count so at least three items reach it.
            // For example, sorted counts [1, 2, 2, 4, 7, 9] give index 3, value 4, and min(5, 4) =
            // 4, leaving 4, 7 and 9 at or above it.
            data.getBibMapPreprocessor().removeItemsBasedOnNOccurrences(Math.min(minTotalNOccurrences, sortedTotalNOccurrences[sortedTotalNOccurrences.length - 3]));
        } else if ((data.getAnalysisType() == 6) || (data.getAnalysisType() == 11)) {
            // Do not filter.
        } else {
            // Types 16 to 18 use a minimum of twenty. The same third-largest cap applies: counts
            // [3, 8, 12, 15] give min(20, 8) = 8.
            minTotalNOccurrences = 20;
            data.setMinTotalNOccurrences(minTotalNOccurrences);
            data.getBibMapPreprocessor().removeItemsBasedOnNOccurrences(Math.min(minTotalNOccurrences, sortedTotalNOccurrences[sortedTotalNOccurrences.length - 3]));
        }

        // The map is capped at 500 items: 800 remaining items give 500, and 120 give 120.
        int nItems = Math.min(500, data.getBibMapPreprocessor().getNItems());

        data.setNItems(nItems);

        // The argument is the number of items above the cap: 800 items pass 300, and 120 items
        // pass 0.
        data.getBibMapPreprocessor().removeItemsBasedOnTotalLinkStrength(data.getBibMapPreprocessor().getNItems() - nItems);

        // Hands the finished data to the wizard as its result.
        getWizard().setResults(data);

    }

    /**
     * Nothing is held that needs undoing on cancel.
     */
    @Override
    public void exitPanelCancel() {
    }

    /**
     * Clears the data, so getData returns null until the next forward entry.
     */
    @Override
    public void resetPanel() {
        data = null;
    }

    /**
     * Invoked for both select and deselect events of the listened buttons. The unit panel refresh
     * runs only for analysis type buttons; the counting and thesaurus refresh runs for every
     * event.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {

        // Source is compared by reference, so only the five type buttons trigger the unit
        // sub-panel refresh; unit button events skip it.
        if ((e.getSource() == coAuthorshipRadioButton) || (e.getSource() == coOccurrenceRadioButton) || (e.getSource() == citRadioButton) || (e.getSource() == bibCoupRadioButton) || (e.getSource() == coCitRadioButton)) {
            updateUnitOfAnalysisPanel();
        }

        // Deferred so that, after a group change fires both its deselect and select events, the
        // checks below read the final selection.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {

                // Counting is disabled only for citation, whose preprocessors take no counting
                // flag.
                boolean citAnalysis = citRadioButton.isSelected();

                countingMethodLabel.setEnabled(!citAnalysis);
                fullCountingRadioButton.setEnabled(!citAnalysis);
                fractionalCountingRadioButton.setEnabled(!citAnalysis);

                // Types 6 and 11 are the two document-level types whose preprocessors take no
                // thesaurus, and exitPanelNext ignores the path for them too.
                boolean docAnalysis = (getAnalysisType() == 6) || (getAnalysisType() == 11);

                thesaurusFileLabel.setEnabled(!docAnalysis);
                thesaurusComboBoxFileChooser.setEnabled(!docAnalysis);

            }
        });
    }

    /**
     * Returns null before the first forward entry and after resetPanel.
     */
    public CreateMapWizardDataBibliographicMap getData() {
        return data;
    }

    // Codes: 0-2 co-authorship, 3-5 co-occurrence, 6-10 citation, 11-15 bibliographic coupling, 16-18 co-citation.
    private int getAnalysisType() {
        // Starts at 0 and only a selected button changes it. If the selected type has no selected
        // unit, the result stays 0, the co-authorship authors code.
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

    /**
     * True only when the fractional button is selected; with full counting selected this returns
     * false.
     */
    private boolean getFractionalCounting() {
        return fractionalCountingRadioButton.isSelected();
    }

    /**
     * Queued on the Swing event queue. If the selected unit of the current type is disabled, it
     * moves the selection to an allowed unit, then shows only the sub-panel of the selected type.
     */
    private void updateUnitOfAnalysisPanel() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {

                // Co-authorship falls back to the first enabled unit in display order: authors,
                // then organizations, then countries.
                if (coAuthorshipRadioButton.isSelected() && ((coAuthorshipAuthorsRadioButton.isSelected() && !coAuthorshipAuthorsRadioButton.isEnabled()) || (coAuthorshipOrganizationsRadioButton.isSelected() && !coAuthorshipOrganizationsRadioButton.isEnabled()) || (coAuthorshipCountriesRadioButton.isSelected() && !coAuthorshipCountriesRadioButton.isEnabled()))) {
                    if (coAuthorshipAuthorsRadioButton.isEnabled()) {
                        coAuthorshipAuthorsRadioButton.setSelected(true);
                    } else if (coAuthorshipOrganizationsRadioButton.isEnabled()) {
                        coAuthorshipOrganizationsRadioButton.setSelected(true);
                    } else if (coAuthorshipCountriesRadioButton.isEnabled()) {
                        coAuthorshipCountriesRadioButton.setSelected(true);
                    }
                } else if (coOccurrenceRadioButton.isSelected() && ((coOccurrenceAllKeywordsRadioButton.isSelected() && !coOccurrenceAllKeywordsRadioButton.isEnabled()) || (coOccurrenceAuthorKeywordsRadioButton.isSelected() && !coOccurrenceAuthorKeywordsRadioButton.isEnabled()) || (coOccurrenceDatabaseKeywordsRadioButton.isSelected() && !coOccurrenceDatabaseKeywordsRadioButton.isEnabled()))) {
                    // Co-occurrence falls back to author keywords, then the other keyword kind,
                    // and never to all keywords, which needs both fields and so is disabled
                    // whenever either single kind is.
                    if (coOccurrenceAuthorKeywordsRadioButton.isEnabled()) {
                        coOccurrenceAuthorKeywordsRadioButton.setSelected(true);
                    } else if (coOccurrenceDatabaseKeywordsRadioButton.isEnabled()) {
                        coOccurrenceDatabaseKeywordsRadioButton.setSelected(true);
                    }
                } else if (citRadioButton.isSelected() && (((citSourcesRadioButton.isSelected() && !citSourcesRadioButton.isEnabled()) || (citAuthorsRadioButton.isSelected() && !citAuthorsRadioButton.isEnabled()) || (citOrganizationsRadioButton.isSelected() && !citOrganizationsRadioButton.isEnabled()) || (citCountriesRadioButton.isSelected() && !citCountriesRadioButton.isEnabled())))) {
                    // Citation and coupling fall back to Documents, which is never disabled in
                    // this class, so the fallback always lands on an enabled unit.
                    citDocumentsRadioButton.setSelected(true);
                } else if (bibCoupRadioButton.isSelected() && ((bibCoupSourcesRadioButton.isSelected() && !bibCoupSourcesRadioButton.isEnabled()) || (bibCoupAuthorsRadioButton.isSelected() && !bibCoupAuthorsRadioButton.isEnabled()) || (bibCoupOrganizationsRadioButton.isSelected() && !bibCoupOrganizationsRadioButton.isEnabled()) || (bibCoupCountriesRadioButton.isSelected() && !bibCoupCountriesRadioButton.isEnabled()))) {
                    bibCoupDocumentsRadioButton.setSelected(true);
                }

                // Exactly one sub-panel is visible when one type is selected, because the type
                // buttons share a ButtonGroup.
                coAuthorshipRadioButtonPanel.setVisible(coAuthorshipRadioButton.isSelected());
                coOccurrenceRadioButtonPanel.setVisible(coOccurrenceRadioButton.isSelected());
                citRadioButtonPanel.setVisible(citRadioButton.isSelected());
                bibCoupRadioButtonPanel.setVisible(bibCoupRadioButton.isSelected());
                coCitRadioButtonPanel.setVisible(coCitRadioButton.isSelected());

            }
        });
    }

}
