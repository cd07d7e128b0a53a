/*
 * Shows three mutually exclusive choices of where the data comes from and sends the wizard to the
 * panel that matches the choice. The constructor places each radio button above an indented
 * description in a vertical layout, with the API option selected at the start.
 * getNextPanelIdentifier reads the selection when the wizard asks for the next panel, and the
 * other wizard callbacks do nothing, so the buttons are the only state.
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

public class CreateMapWizardPanel2b extends WizardPanel
{
  public static final String IDENTIFIER = "2b";

  private JRadioButton APIRadioButton;
  private JRadioButton bibliographicDatabaseFilesRadioButton;
  private JRadioButton referenceManagerFilesRadioButton;
  
  public CreateMapWizardPanel2b()
  {
    super(IDENTIFIER, "Choose data source");
    
    APIRadioButton = new JRadioButton("<html><b>Download data through API</b></html>");
    APIRadioButton.setSelected(true);
    
    JLabel APILabel = new JLabel("<html><p>Supported APIs: OpenAlex, Crossref, Europe PMC, Semantic Scholar, OCC, COCI, and Wikidata.</p></html>");
    // The insets indent each description 18 pixels from the left and leave 15 pixels below it
    // before the next option.
    APILabel.setBorder(BorderFactory.createEmptyBorder(5, 18, 15, 0));
    
    bibliographicDatabaseFilesRadioButton = new JRadioButton("<html><b>Read data from bibliographic database files</b></html>");
    
    JLabel bibliographicDatabaseFilesLabel = new JLabel("<html><p>Supported file types: Web of Science, Scopus, Dimensions, Lens, and PubMed.</p></html>");
    bibliographicDatabaseFilesLabel.setBorder(BorderFactory.createEmptyBorder(5, 18, 15, 0));
    
    referenceManagerFilesRadioButton = new JRadioButton("<html><b>Read data from reference manager files</b></html>");
    
    JLabel referenceManagerFilesLabel = new JLabel("<html><p>Supported file types: RIS, EndNote, and RefWorks.</p></html>");
    referenceManagerFilesLabel.setBorder(BorderFactory.createEmptyBorder(5, 18, 15, 0));
    
    // Grouping the buttons makes selecting one deselect the others, so only one choice is read
    // when the next panel is picked.
    ButtonGroup radioButtonGroup = new ButtonGroup();
    radioButtonGroup.add(APIRadioButton);
    radioButtonGroup.add(bibliographicDatabaseFilesRadioButton);
    radioButtonGroup.add(referenceManagerFilesRadioButton);
    
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(APIRadioButton);
    add(APILabel);
    add(bibliographicDatabaseFilesRadioButton);
    add(bibliographicDatabaseFilesLabel);
    add(referenceManagerFilesRadioButton);
    add(referenceManagerFilesLabel);
    // The empty panel takes the leftover vertical space, so the options stay at the top.
    add(new JPanel(new BorderLayout()));
  }
  
  @Override
  public Object getNextPanelIdentifier()
  {
    // "3bc" is the API panel. Because one button is always selected, the default covers the API
    // choice.
    Object identifier = "3bc";
    
    // Bibliographic database files lead to panel 3ba and reference manager files to panel 3bb.
    if (bibliographicDatabaseFilesRadioButton.isSelected())
      identifier = "3ba";
    else if (referenceManagerFilesRadioButton.isSelected())
      identifier = "3bb";
    
    return identifier;
  }
  
  @Override
  public void enterPanelNext()
  {
  }
  
  @Override
  public void exitPanelNext()
  {
  }
  
  @Override
  public void exitPanelFinish()
  {
  }
  
  @Override
  public void exitPanelCancel()
  {
  }

  @Override
  public void resetPanel()
  {
  }
}
