/*
 * Shows the first wizard step, where the user picks network, bibliographic or text data as the
 * basis of the map. It offers three radio buttons in one ButtonGroup, each followed by a
 * description. getNextPanelIdentifier turns the selection into the identifier of the next step,
 * "2a", "2b" or "2c". The network option starts selected, and the enter, exit and reset hooks do
 * nothing, so the panel keeps no state beyond its buttons.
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

/**
 * Panel for the first wizard step, which can be used for creating a map based on network, bibliographic, or corpus data.
 */
public class CreateMapWizardPanel1 extends WizardPanel {
    public static final String IDENTIFIER = "1";
    private JRadioButton networkRadioButton = new JRadioButton("<html><b>Create a map based on network data</b></html>");
    private JRadioButton bibliographicDataRadioButton;
    private JRadioButton corpusRadioButton;

    public CreateMapWizardPanel1() {
        // The identifier passed here is the same "1" as IDENTIFIER.
        super("1", "Choose mapping approach");
        this.networkRadioButton.setSelected(true);
        JLabel networkLabel = new JLabel("<html><p>Choose this option to create a map based on network data.</p><p style=\"margin-top: 5px\">Supported file types: LanvoNix network files, GML files, and Pajek network files.</p></html>");
        // Indents each description 18 pixels and leaves 15 pixels before the next option.
        networkLabel.setBorder(BorderFactory.createEmptyBorder(5, 18, 15, 0));
        this.bibliographicDataRadioButton = new JRadioButton("<html><b>Create a map based on bibliographic data</b></html>");
        JLabel bibliographicDataLabel = new JLabel("<html><p>Choose this option to create a co-authorship, keyword co-occurrence, citation, bibliographic coupling, or co-citation map based on bibliographic data.</p><p style=\"margin-top: 5px\">Supported file types: Web of Science, Scopus, PubMed, and RIS files.</p></html>");
        bibliographicDataLabel.setBorder(BorderFactory.createEmptyBorder(5, 18, 15, 0));
        this.corpusRadioButton = new JRadioButton("<html><b>Create a map based on text data</b></html>");
        JLabel corpusLabel = new JLabel("<html><p>Choose this option to create a term co-occurrence map based on text data.</p><p style=\"margin-top: 5px\">Supported file types: LanvoNix corpus files and Web of Science, Scopus, PubMed, and RIS files.</p></html>");
        corpusLabel.setBorder(BorderFactory.createEmptyBorder(5, 18, 15, 0));
        // Grouping makes the buttons exclusive, so selecting one clears the others.
        ButtonGroup radioButtonGroup = new ButtonGroup();
        radioButtonGroup.add(this.networkRadioButton);
        radioButtonGroup.add(this.bibliographicDataRadioButton);
        radioButtonGroup.add(this.corpusRadioButton);
        // Axis 1 is BoxLayout.Y_AXIS, which stacks the buttons and labels top to bottom.
        this.setLayout(new BoxLayout(this, 1));
        this.add(this.networkRadioButton);
        this.add(networkLabel);
        this.add(this.bibliographicDataRadioButton);
        this.add(bibliographicDataLabel);
        this.add(this.corpusRadioButton);
        this.add(corpusLabel);
        // An empty filler panel at the bottom takes up the leftover height.
        this.add(new JPanel(new BorderLayout()));
    }

    public Object getNextPanelIdentifier() {
        // "2a" is the default and covers the network option.
        Object identifier = "2a";
        if (this.bibliographicDataRadioButton.isSelected()) {
            identifier = "2b";
        } else if (this.corpusRadioButton.isSelected()) {
            identifier = "2c";
        }

        return identifier;
    }

    public void enterPanelNext() {
    }

    public void exitPanelNext() {
    }

    public void exitPanelFinish() {
    }

    public void exitPanelCancel() {
    }

    public void resetPanel() {
    }
}
