/*
 * Wizard step that offers four mutually exclusive data sources as radio buttons, each followed by
 * an indented description label, with the API option selected at the start. The only behaviour is
 * routing: getNextPanelIdentifier checks which button is selected and returns the identifier of
 * the wizard panel that should follow. The lifecycle hooks are empty because the panel keeps no
 * state other than the button selection.
 */
package com.lanvonix;

import com.lanvonix.wizard.WizardPanel;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class CreateMapWizardPanel2c extends WizardPanel {
  public static final String IDENTIFIER = "2c";

  private JRadioButton APIRadioButton;
  private JRadioButton bibliographicDatabaseFilesRadioButton;
  private JRadioButton referenceManagerFilesRadioButton;
  private JRadioButton LanvoNixFilesRadioButton;

  public CreateMapWizardPanel2c() {
    super(IDENTIFIER, "Choose data source");

    APIRadioButton = new JRadioButton("<html><b>Download data through API</b></html>");
    // Preselecting one button means a choice is always selected, so the default branch of
    // getNextPanelIdentifier belongs to this API option.
    APIRadioButton.setSelected(true);

    JLabel APILabel = new JLabel("<html><p>Supported APIs: OpenAlex, Crossref, Europe PMC, Semantic Scholar, OCC, COCI, and Wikidata.</p></html>");
    // The 18-pixel left inset indents the description under the button's text, and the 15-pixel
    // bottom inset separates it from the next option.
    APILabel.setBorder(BorderFactory.createEmptyBorder(5, 18, 15, 0));

    bibliographicDatabaseFilesRadioButton = new JRadioButton("<html><b>Read data from bibliographic database files</b></html>");

    JLabel bibliographicDatabaseFilesLabel = new JLabel("<html><p>Supported file types: Web of Science, Scopus, Dimensions, Lens, and PubMed.</p></html>");
    bibliographicDatabaseFilesLabel.setBorder(BorderFactory.createEmptyBorder(5, 18, 15, 0));

    referenceManagerFilesRadioButton = new JRadioButton("<html><b>Read data from reference manager files</b></html>");

    JLabel referenceManagerFilesLabel = new JLabel("<html><p>Supported file types: RIS, EndNote, and RefWorks.</p></html>");
    referenceManagerFilesLabel.setBorder(BorderFactory.createEmptyBorder(5, 18, 15, 0));

    LanvoNixFilesRadioButton = new JRadioButton("<html><b>Read data from LanvoNix files</b></html>");

    JLabel LanvoNixFilesLabel = new JLabel("<html><p>Supported file types: LanvoNix corpus and scores files.</p></html>");
    LanvoNixFilesLabel.setBorder(BorderFactory.createEmptyBorder(5, 18, 15, 0));

    // The group allows only one selection at a time. A ButtonGroup does not let the user clear the
    // selected button by clicking it, so exactly one source stays chosen.
    ButtonGroup radioButtonGroup = new ButtonGroup();
    radioButtonGroup.add(APIRadioButton);
    radioButtonGroup.add(bibliographicDatabaseFilesRadioButton);
    radioButtonGroup.add(referenceManagerFilesRadioButton);
    radioButtonGroup.add(LanvoNixFilesRadioButton);

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(APIRadioButton);
    add(APILabel);
    add(bibliographicDatabaseFilesRadioButton);
    add(bibliographicDatabaseFilesLabel);
    add(referenceManagerFilesRadioButton);
    add(referenceManagerFilesLabel);
    add(LanvoNixFilesRadioButton);
    add(LanvoNixFilesLabel);
    // This empty panel comes last and has a large maximum size, so under BoxLayout it takes up the
    // extra height and keeps the options packed at the top.
    add(new JPanel(new BorderLayout()));
  }

  @Override
  public Object getNextPanelIdentifier() {
    // The default stands for the API option, because the buttons are exclusive and the other three
    // are tested below. For example, selecting the reference manager option returns "3cc".
    Object identifier = "3cd";

    if (bibliographicDatabaseFilesRadioButton.isSelected()) {
      identifier = "3cb";
    } else if (referenceManagerFilesRadioButton.isSelected()) {
      identifier = "3cc";
    } else if (LanvoNixFilesRadioButton.isSelected()) {
      identifier = "3ca";
    }

    return identifier;
  }

  @Override
  public void enterPanelNext() {
  }

  @Override
  public void exitPanelNext() throws Throwable {
  }

  @Override
  public void exitPanelFinish() throws Throwable {
  }

  @Override
  public void exitPanelCancel() {
  }

  @Override
  public void resetPanel() {
  }
}
