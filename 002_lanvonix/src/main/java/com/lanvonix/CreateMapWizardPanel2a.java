/*
 * Lets the user pick the input files for a network map in one of four formats, one tab per format,
 * and loads them when the wizard moves on. The constructor builds one file chooser per input and
 * places the choosers on the tabs. exitPanelNext reads only the choosers on the selected tab,
 * checks them and loads them into a new FileData. When the files hold coordinates or cluster
 * numbers, it asks the user on the Swing event thread whether to reuse them, and records the
 * answers as flags on the CreateMapWizardDataNetworkMap in the data field. getData returns that
 * object, and exitPanelFinish hands it to the wizard after dropping items with low total edge
 * weight.
 */
package com.lanvonix;

import com.lanvonix.ui.ComboBoxFileChooser;
import com.lanvonix.wizard.WizardPanel;
import com.lanvonix.wizard.WizardPanelInputException;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import nl.cwts.networkanalysis.Clustering;

public class CreateMapWizardPanel2a extends WizardPanel
{
  public static final String IDENTIFIER = "2a";
  
  /**
   * Tab indices, which must match the order in which the constructor adds the tabs: they index
   * both the title and mnemonic arrays and are compared with getSelectedIndex in exitPanelNext, so
   * a different order would load the wrong format.
   */
  public static final int LANVONIX_FILE_FORMAT = 0;
  public static final int JSON_FILE_FORMAT      = 1;
  public static final int GML_FILE_FORMAT       = 2;
  public static final int PAJEK_FILE_FORMAT     = 3;
  
  /**
   * Parallel arrays indexed by the format constants above; adding a format needs an entry in both
   * and a new constant.
   */
  public final String[] FILE_FORMAT_TITLE    = { "LanvoNix", "JSON", "GML", "Pajek" };
  public final char[]   FILE_FORMAT_MNEMONIC = { 'V', 'J', 'G', 'P' };
  
  private JTabbedPane fileTabbedPane;

  private ComboBoxFileChooser mapComboBoxFileChooser;
  private ComboBoxFileChooser networkComboBoxFileChooser;
  private ComboBoxFileChooser JSONComboBoxFileChooser;
  private ComboBoxFileChooser GMLComboBoxFileChooser;
  private ComboBoxFileChooser PajekNetworkComboBoxFileChooser;
  private ComboBoxFileChooser PajekPartitionComboBoxFileChooser;
  private ComboBoxFileChooser PajekVectorComboBoxFileChooser;
  
  /**
   * Passed unchanged to every FileData created in exitPanelNext, together with maxNClusters.
   */
  private FileSettings fileSettings;
  private int maxNClusters;
  
  /**
   * Replaced on every exitPanelNext call, so answers from an earlier pass through this panel are
   * discarded; null until the first call.
   */
  private CreateMapWizardDataNetworkMap data;
  
  public CreateMapWizardPanel2a(DirectorySettings directorySettings, FileSettings fileSettings, int maxNClusters)
  {
    super(IDENTIFIER, "Select files");
    
    // Marks the panel as finishable; exitPanelFinish then runs the same loading itself and sets
    // the wizard results.
    setFinishable(true);
    
    this.fileSettings = fileSettings;
    this.maxNClusters = maxNClusters;
    
    JLabel mapFileLabel = new JLabel("LanvoNix map file (optional):");
    mapComboBoxFileChooser = new ComboBoxFileChooser("Select LanvoNix Map File", false, directorySettings);
    mapComboBoxFileChooser.setFileFilter("csv", "Comma-separated values files");
    mapComboBoxFileChooser.setFileFilter("txt", "Text files");
    
    JLabel networkFileLabel = new JLabel("LanvoNix network file (required):");
    networkComboBoxFileChooser = new ComboBoxFileChooser("Select LanvoNix Network File", false, directorySettings);
    networkComboBoxFileChooser.setFileFilter("csv", "Comma-separated values files");
    networkComboBoxFileChooser.setFileFilter("txt", "Text files");
    
    JLabel JSONFileLabel = new JLabel("LanvoNix JSON file:");
    JSONComboBoxFileChooser = new ComboBoxFileChooser("Select LanvoNix JSON File", false, directorySettings);
    JSONComboBoxFileChooser.setFileFilter("json", "JavaScript object notation files");
    
    JLabel GMLFileLabel = new JLabel("GML file:");
    GMLComboBoxFileChooser = new ComboBoxFileChooser("Select GML File", false, directorySettings);
    GMLComboBoxFileChooser.setFileFilter("gml", "Graph modeling language files");
    
    JLabel PajekFileLabel = new JLabel("Pajek network file (required):");
    PajekNetworkComboBoxFileChooser = new ComboBoxFileChooser("Select Pajek Network File", false, directorySettings);
    // Pajek networks are accepted either as matrix or as network files, so both filters are
    // registered on the one chooser.
    PajekNetworkComboBoxFileChooser.setFileFilter("mat", "Pajek matrix files");
    PajekNetworkComboBoxFileChooser.setFileFilter("net", "Pajek network files");
    
    JLabel PajekPartitionFileLabel = new JLabel("Pajek partition file (optional):");
    PajekPartitionComboBoxFileChooser = new ComboBoxFileChooser("Select Pajek Partition File", false, directorySettings);
    PajekPartitionComboBoxFileChooser.setFileFilter("clu", "Pajek partition files");
    
    JLabel PajekVectorFileLabel = new JLabel("Pajek vector file (optional):");
    PajekVectorComboBoxFileChooser = new ComboBoxFileChooser("Select Pajek Vector File", false, directorySettings);
    PajekVectorComboBoxFileChooser.setFileFilter("vec", "Pajek vector files");
    
    JPanel LanvoNixPanel = new JPanel();
    LanvoNixPanel.setLayout(new BoxLayout(LanvoNixPanel, BoxLayout.Y_AXIS));
    LanvoNixPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    LanvoNixPanel.add(mapFileLabel);
    LanvoNixPanel.add(Box.createVerticalStrut(3));
    LanvoNixPanel.add(mapComboBoxFileChooser);
    LanvoNixPanel.add(Box.createVerticalStrut(6));
    LanvoNixPanel.add(networkFileLabel);
    LanvoNixPanel.add(Box.createVerticalStrut(3));
    LanvoNixPanel.add(networkComboBoxFileChooser);
    // The trailing empty panel takes up the leftover vertical space in the BoxLayout, so the
    // labels and choosers stay at the top of the tab.
    LanvoNixPanel.add(new JPanel(new BorderLayout()));
    
    JPanel JSONPanel = new JPanel();
    JSONPanel.setLayout(new BoxLayout(JSONPanel, BoxLayout.Y_AXIS));
    JSONPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    JSONPanel.add(JSONFileLabel);
    JSONPanel.add(Box.createVerticalStrut(3));
    JSONPanel.add(JSONComboBoxFileChooser);
    JSONPanel.add(new JPanel(new BorderLayout()));
    
    JPanel GMLPanel = new JPanel();
    GMLPanel.setLayout(new BoxLayout(GMLPanel, BoxLayout.Y_AXIS));
    GMLPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    GMLPanel.add(GMLFileLabel);
    GMLPanel.add(Box.createVerticalStrut(3));
    GMLPanel.add(GMLComboBoxFileChooser);
    GMLPanel.add(new JPanel(new BorderLayout()));
    
    JPanel PajekPanel = new JPanel();
    PajekPanel.setLayout(new BoxLayout(PajekPanel, BoxLayout.Y_AXIS));
    PajekPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    PajekPanel.add(PajekFileLabel);
    PajekPanel.add(Box.createVerticalStrut(3));
    PajekPanel.add(PajekNetworkComboBoxFileChooser);
    PajekPanel.add(Box.createVerticalStrut(6));
    PajekPanel.add(PajekPartitionFileLabel);
    PajekPanel.add(Box.createVerticalStrut(3));
    PajekPanel.add(PajekPartitionComboBoxFileChooser);
    PajekPanel.add(Box.createVerticalStrut(6));
    PajekPanel.add(PajekVectorFileLabel);
    PajekPanel.add(Box.createVerticalStrut(3));
    PajekPanel.add(PajekVectorComboBoxFileChooser);
    PajekPanel.add(new JPanel(new BorderLayout()));
    
    // setMnemonicAt takes a tab index, so the add calls must follow the order of the format
    // constants or the letters would be bound to the wrong tabs.
    fileTabbedPane = new JTabbedPane();
    fileTabbedPane.add(FILE_FORMAT_TITLE[LANVONIX_FILE_FORMAT], LanvoNixPanel);
    fileTabbedPane.add(FILE_FORMAT_TITLE[JSON_FILE_FORMAT], JSONPanel);
    fileTabbedPane.add(FILE_FORMAT_TITLE[GML_FILE_FORMAT], GMLPanel);
    fileTabbedPane.add(FILE_FORMAT_TITLE[PAJEK_FILE_FORMAT], PajekPanel);
    fileTabbedPane.setMnemonicAt(LANVONIX_FILE_FORMAT, FILE_FORMAT_MNEMONIC[LANVONIX_FILE_FORMAT]);
    fileTabbedPane.setMnemonicAt(JSON_FILE_FORMAT, FILE_FORMAT_MNEMONIC[JSON_FILE_FORMAT]);
    fileTabbedPane.setMnemonicAt(GML_FILE_FORMAT, FILE_FORMAT_MNEMONIC[GML_FILE_FORMAT]);
    fileTabbedPane.setMnemonicAt(PAJEK_FILE_FORMAT, FILE_FORMAT_MNEMONIC[PAJEK_FILE_FORMAT]);
    
    setLayout(new BorderLayout());
    add(fileTabbedPane, BorderLayout.CENTER);
  }

  @Override
  public Object getNextPanelIdentifier()
  {
    return "3a";
  }

  @Override
  public void enterPanelNext()
  {
  }

  @Override
  public void exitPanelNext() throws Throwable
  {
    // A fresh object means each pass starts from the flag values its constructor gives, not from
    // the user's earlier answers.
    data = new CreateMapWizardDataNetworkMap();
    
    // Only the choosers on the selected tab are read; input on the other tabs is ignored and not
    // saved.
    if (fileTabbedPane.getSelectedIndex() == LANVONIX_FILE_FORMAT)
    {
      File mapFile = null;
      
      String mapFileString = mapComboBoxFileChooser.getText();
      // An empty field leaves the file null; for the optional map file that means only the network
      // file is loaded.
      if (!mapFileString.isEmpty())
        mapFile = mapComboBoxFileChooser.getFile(mapFileString);
      
      File networkFile = null;
      
      String networkFileString = networkComboBoxFileChooser.getText();
      if (!networkFileString.isEmpty())
        networkFile = networkComboBoxFileChooser.getFile(networkFileString);
      
      // The network file is required, while the map file is checked only when a name was entered;
      // isFile is false both for directories and for missing paths.
      if (networkFile == null)
        throw new WizardPanelInputException("Enter the name of a LanvoNix network file.");
      
      if (mapFile != null && (!mapFile.isFile() || !mapFile.exists()))
        throw new WizardPanelInputException("LanvoNix map file cannot be found.");
      
      if (networkFile != null && (!networkFile.isFile() || !networkFile.exists()))
        throw new WizardPanelInputException("LanvoNix network file cannot be found.");
      
      FileData newFileData = new FileData(fileSettings, maxNClusters);
      // Files are handed over as URI strings, and the map URI is null when no map file was
      // entered.
      newFileData.openLanvoNixFilesToCreateMap(mapFile != null ? mapFile.toURI().toString() : null, networkFile.toURI().toString());
      
      data.fileData = newFileData;
      
      // Each question is asked only when the loaded FileData reports that the files contain the
      // data in question.
      if (data.fileData.layoutIsAvailable())
      { 
        final String mapFileName = FileParser.formatFileNameForErrorMessage(mapFile.getName());
        
        // invokeAndWait runs the dialog on the event dispatch thread and blocks until the user
        // answers, so the flag is set before the next check; because it throws an Error when
        // called from that thread itself, this method must run on another thread.
        SwingUtilities.invokeAndWait(new Runnable()
          {
            @Override
            public void run()
            {
              int option = JOptionPane.showOptionDialog(CreateMapWizardPanel2a.this, "The LanvoNix map file '" + mapFileName + "' contains coordinates.\nDo you want to use these coordinates instead of calculating new ones?", "LanvoNix Map File", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
              
              // Only an explicit Yes clears the flag; No or closing the dialog leaves the value
              // the data object started with.
              if (option == JOptionPane.YES_OPTION)
                data.performLayout = false;
            }
          }
        );
      }
      
      if (data.fileData.clustersAreAvailable())
      {
        final String mapFileName = FileParser.formatFileNameForErrorMessage(mapFile.getName());
        
        SwingUtilities.invokeAndWait(new Runnable()
          {
            @Override
            public void run()
            {
              int option = JOptionPane.showOptionDialog(CreateMapWizardPanel2a.this, "The LanvoNix map file '" + mapFileName + "' contains cluster numbers.\nDo you want to use these cluster numbers instead of calculating new ones?", "LanvoNix Map File", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
              
              if (option == JOptionPane.YES_OPTION)
                data.performClustering = false;
            }
          }
        );
      }
      
      // The entries are saved only after validation and loading succeeded; any exception above
      // leaves them unsaved.
      mapComboBoxFileChooser.saveText(mapFileString);
      networkComboBoxFileChooser.saveText(networkFileString);
    }
    else if (fileTabbedPane.getSelectedIndex() == JSON_FILE_FORMAT)
    {
      File JSONFile = null;
      
      String JSONFileString = JSONComboBoxFileChooser.getText();
      if (!JSONFileString.isEmpty())
        JSONFile = JSONComboBoxFileChooser.getFile(JSONFileString);
      
      // The JSON file is the only input on this tab, so an empty field stops the wizard with a
      // message.
      if (JSONFile == null)
        throw new WizardPanelInputException("Enter the name of a LanvoNix JSON file.");      
      
      if (JSONFile != null && (!JSONFile.isFile() || !JSONFile.exists()))
        throw new WizardPanelInputException("LanvoNix JSON file cannot be found.");
      
      FileData newFileData = new FileData(fileSettings, maxNClusters);
      // The JSON path mirrors the LanvoNix tab: one required file, then the same two questions.
      newFileData.openJSONFileToCreateMap(JSONFile.toURI().toString());
      
      data.fileData = newFileData;
      
      if (data.fileData.layoutIsAvailable())
      { 
        final String JSONFileName = FileParser.formatFileNameForErrorMessage(JSONFile.getName());
        
        SwingUtilities.invokeAndWait(new Runnable()
          {
            @Override
            public void run()
            {
              int option = JOptionPane.showOptionDialog(CreateMapWizardPanel2a.this, "The LanvoNix JSON file '" + JSONFileName + "' contains coordinates.\nDo you want to use these coordinates instead of calculating new ones?", "LanvoNix JSON File", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
              
              if (option == JOptionPane.YES_OPTION)
                data.performLayout = false;
            }
          }
        );
      }
      
      if (data.fileData.clustersAreAvailable())
      {
        final String JSONFileName = FileParser.formatFileNameForErrorMessage(JSONFile.getName());
        
        SwingUtilities.invokeAndWait(new Runnable()
          {
            @Override
            public void run()
            {
              int option = JOptionPane.showOptionDialog(CreateMapWizardPanel2a.this, "The LanvoNix JSON file '" + JSONFileName + "' contains cluster numbers.\nDo you want to use these cluster numbers instead of calculating new ones?", "LanvoNix JSON File", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
              
              if (option == JOptionPane.YES_OPTION)
                data.performClustering = false;
            }
          }
        );
      }
      
      JSONComboBoxFileChooser.saveText(JSONFileString);
    }
    else if (fileTabbedPane.getSelectedIndex() == GML_FILE_FORMAT)
    {
      File GMLFile = null;
      
      String GMLFileString = GMLComboBoxFileChooser.getText();
      if (!GMLFileString.isEmpty())
        GMLFile = GMLComboBoxFileChooser.getFile(GMLFileString);
      
      if (GMLFile == null)
        throw new WizardPanelInputException("Enter the name of a GML file.");      
      
      if (GMLFile != null && (!GMLFile.isFile() || !GMLFile.exists()))
        throw new WizardPanelInputException("GML file cannot be found.");
      
      FileData newFileData = new FileData(fileSettings, maxNClusters);
      // As with the other formats, the file is passed to the loader as a URI string.
      newFileData.openGMLFileToCreateMap(GMLFile.toURI().toString());
      
      data.fileData = newFileData;
      
      if (data.fileData.layoutIsAvailable())
      { 
        final String GMLFileName = FileParser.formatFileNameForErrorMessage(GMLFile.getName());
        
        SwingUtilities.invokeAndWait(new Runnable()
          {
            @Override
            public void run()
            {
              int option = JOptionPane.showOptionDialog(CreateMapWizardPanel2a.this, "The GML file '" + GMLFileName + "' contains coordinates.\nDo you want to use these coordinates instead of calculating new ones?", "GML File", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
              
              if (option == JOptionPane.YES_OPTION)
                data.performLayout = false;
            }
          }
        );
      }
      
      if (data.fileData.clustersAreAvailable())
      {
        final String GMLFileName = FileParser.formatFileNameForErrorMessage(GMLFile.getName());
        
        SwingUtilities.invokeAndWait(new Runnable()
          {
            @Override
            public void run()
            {
              int option = JOptionPane.showOptionDialog(CreateMapWizardPanel2a.this, "The GML file '" + GMLFileName + "' contains cluster numbers.\nDo you want to use these cluster numbers instead of calculating new ones?", "GML File", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
              
              if (option == JOptionPane.YES_OPTION)
                data.performClustering = false;
            }
          }
        );
      }
      
      GMLComboBoxFileChooser.saveText(GMLFileString);
    }
    else if (fileTabbedPane.getSelectedIndex() == PAJEK_FILE_FORMAT)
    {
      File PajekNetworkFile = null;
      
      String PajekNetworkFileString = PajekNetworkComboBoxFileChooser.getText();
      if (!PajekNetworkFileString.isEmpty())
        PajekNetworkFile = PajekNetworkComboBoxFileChooser.getFile(PajekNetworkFileString);
      
      // The partition and vector files are optional and stay null when their fields are empty.
      File PajekPartitionFile = null;
      
      String PajekPartitionFileString = PajekPartitionComboBoxFileChooser.getText();
      if (!PajekPartitionFileString.isEmpty())
        PajekPartitionFile = PajekPartitionComboBoxFileChooser.getFile(PajekPartitionFileString);
      
      File PajekVectorFile = null;
      
      String PajekVectorFileString = PajekVectorComboBoxFileChooser.getText();
      if (!PajekVectorFileString.isEmpty())
        PajekVectorFile = PajekVectorComboBoxFileChooser.getFile(PajekVectorFileString);
      
      // Only the network file is required; the optional files are checked for existence only when
      // a name was entered.
      if (PajekNetworkFile == null)
        throw new WizardPanelInputException("Enter the name of a Pajek network file.");
      
      if (PajekNetworkFile != null && (!PajekNetworkFile.isFile() || !PajekNetworkFile.exists()))
        throw new WizardPanelInputException("Pajek network file cannot be found.");
      
      if (PajekPartitionFile != null && (!PajekPartitionFile.isFile() || !PajekPartitionFile.exists()))
        throw new IOException("Pajek partition file cannot be found.");
      
      if (PajekVectorFile != null && (!PajekVectorFile.isFile() || !PajekVectorFile.exists()))
        throw new IOException("Pajek vector file cannot be found.");
      
      FileData newFileData = new FileData(fileSettings, maxNClusters);
      // Each optional file is passed as a null URI when it was not entered.
      newFileData.openPajekFilesToCreateMap(PajekNetworkFile.toURI().toString(), PajekPartitionFile != null ? PajekPartitionFile.toURI().toString() : null, PajekVectorFile != null ? PajekVectorFile.toURI().toString() : null);
      
      data.fileData = newFileData;
      
      if (data.fileData.layoutIsAvailable())
      { 
        final String PajekNetworkFileName = FileParser.formatFileNameForErrorMessage(PajekNetworkFile.getName());
        
        SwingUtilities.invokeAndWait(new Runnable()
          {
            @Override
            public void run()
            {
              int option = JOptionPane.showOptionDialog(CreateMapWizardPanel2a.this, "The Pajek network file '" + PajekNetworkFileName + "' contains coordinates.\nDo you want to use these coordinates instead of calculating new ones?", "Pajek Network File", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
              
              if (option == JOptionPane.YES_OPTION)
                data.performLayout = false;
            }
          }
        );
      }
      
      // Unlike the other formats, cluster numbers found in Pajek input are used without asking,
      // and the clustering flag is cleared directly.
      if (data.fileData.clustersAreAvailable())
        data.performClustering = false;
      
      // All three entries are saved, including empty ones for the optional files.
      PajekNetworkComboBoxFileChooser.saveText(PajekNetworkFileString);
      PajekPartitionComboBoxFileChooser.saveText(PajekPartitionFileString);
      PajekVectorComboBoxFileChooser.saveText(PajekVectorFileString);
    }
  }

  @Override
  public void exitPanelFinish() throws Throwable 
  {
    // Runs the same validation, loading and questions as Next, so data is freshly built before
    // filtering.
    exitPanelNext();
    
    // Remove items with low total co-occurrences.
    double[] totalNCooccurrences = data.fileData.getUnnormalizedNetwork().getTotalEdgeWeightPerNode();
    // The sorted copy is used only to find the third-largest total, while totalNCooccurrences
    // keeps item order for the loop below.
    double[] sortedTotalNCooccurrences = totalNCooccurrences.clone();
    Arrays.sort(sortedTotalNCooccurrences);
    // The threshold is the lower of the configured minimum and the third-largest total, so the
    // three items with the highest totals always pass; the index needs at least three items.
    // Example: totals {5, 1, 9, 2, 7} sort to {1, 2, 5, 7, 9}, index length - 3 = 2 gives 5, and
    // with a configured minimum of 10 the threshold is 5, so the items with 5, 9 and 7 pass.
    double minTotalNCooccurrences = Math.min(data.minTotalNCooccurrences, sortedTotalNCooccurrences[sortedTotalNCooccurrences.length - 3]);
    int nItems = data.fileData.getNItems();
    // Items meeting the threshold get cluster 0 and the rest cluster 1; in the example above, the
    // items with totals 1 and 2 get cluster 1.
    Clustering clustering = new Clustering(nItems);
    for (int i = 0; i < nItems; i++)
    {
      boolean selected = totalNCooccurrences[i] >= minTotalNCooccurrences;
      clustering.setCluster(i, selected ? 0 : 1);
    }
    // The cluster count exceeds one only when some item was given cluster 1, so removeItems is
    // skipped when every item passes.
    if (clustering.getNClusters() > 1)
      data.fileData.removeItems(clustering, 0);
    
    // Results are handed to the wizard only here, after filtering; Next leaves the data for
    // getData instead.
    getWizard().setResults(data);
  }

  @Override
  public void exitPanelCancel()
  {
  }

  @Override
  public void resetPanel()
  {
    // Drops the loaded files but keeps the data object, so getData still returns it afterwards.
    if (data != null)
      data.fileData = null;
  }
  
  /**
   * Null before the first exitPanelNext call; otherwise it returns the object built by the latest
   * call, even when that call failed after creating it and left fileData null.
   */
  public CreateMapWizardDataNetworkMap getData()
  {
    return data;
  }
}
