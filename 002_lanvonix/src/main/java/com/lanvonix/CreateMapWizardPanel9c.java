/*
 * Shows the terms that remain after relevance filtering in a sortable table, lets the user untick
 * terms, and hands the filtered data to the wizard when it finishes. enterPanelNext takes panel
 * 8c's data, trims it to the requested number of terms, and fills the table with one row per term:
 * the checkbox, the term, its occurrences and its relevance divided by the mean relevance. The
 * popup menu works on the same table model, either ticking or unticking every row, or exporting
 * the ticked terms or the document-term pairs to a tab-separated file. Only exitPanelFinish
 * removes unticked terms from the data field itself; the exports apply the removals to a cloned
 * preprocessor. The data field is set by enterPanelNext and cleared by resetPanel, so the menu
 * actions and finishing need enterPanelNext to have run first.
 */
package com.lanvonix;

import com.lanvonix.mappreprocessor.SparseMatrixElementInteger;
import com.lanvonix.mappreprocessor.termmap.TermMapPreprocessor;
import com.lanvonix.ui.FileChooserDialog;
import com.lanvonix.ui.NumberTableCellRenderer;
import com.lanvonix.wizard.WizardPanel;
import com.lanvonix.wizard.WizardPanelInputException;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.table.DefaultTableModel;

/**
 * The class of the final wizard panel for a text network.
 * Users can verify both the selection of noun phrases and view as well as export data before generating a map.
 */
public class CreateMapWizardPanel9c extends WizardPanel implements ActionListener, MouseListener
{
    /** The identifier of this class of wizard panel. */
    public static final String IDENTIFIER = "9c";

    /**
     * Backs the table; model row indices stay in insertion order whatever the sort order, so loops
     * over the model see the rows in the order enterPanelNext added them.
     */
    private DefaultTableModel termTableModel;
    private JTable termTable;
    private JScrollPane termScrollPane;
    private JMenuItem selectAllItem;
    private JMenuItem deselectAllItem;
    private JMenuItem exportTermsItem;
    private JMenuItem exportRelationsItem;
    private JPopupMenu contextMenu;
    private FileChooserDialog exportFileChooser;
    private DecimalFormat integerFormat;
    private DecimalFormat decimalFormat;
    private DirectorySettings directorySettings;
    private FileSettings fileSettings;
    /**
     * Working data for this panel, taken from panel 8c in enterPanelNext and passed to the wizard
     * as the result on finish.
     */
    private CreateMapWizardDataTermMap data;

    /**
     * Creates a new instance of {@link CreateMapWizardPanel9c}.
     *
     * @param directorySettings the directory settings
     * @param fileSettings the file settings
     * @param integerFormat the <code>DecimalFormat</code> to use for formatting numbers
     * @param decimalFormat the <code>DecimalFormat</code> to use for formatting relevance scores
     */
    @SuppressWarnings("serial")
	public CreateMapWizardPanel9c(DirectorySettings directorySettings, FileSettings fileSettings, DecimalFormat integerFormat, DecimalFormat decimalFormat)
    {
        super(IDENTIFIER, "Verify selected terms");
        setFinishable(true);
        this.directorySettings = directorySettings;
        this.fileSettings = fileSettings;
        this.integerFormat = integerFormat;
        this.decimalFormat = decimalFormat;
        termTableModel = new DefaultTableModel()
            {
            public Class<?> getColumnClass(int Column)
            {
                // The column class comes from the first row's value, so Boolean renders as a
                // checkbox and Integer and Double sort by number; an empty table falls back to
                // String.
                if(getValueAt(0, Column) == null) return String.class;
                return getValueAt(0, Column).getClass();
            }
            public boolean isCellEditable(int Row, int Column)
            {
                // Only the checkbox column can be edited, which is how the user selects or drops a
                // term.
                if(Column == 0) return true;
                else return false;
            }
        };
        termTable = new JTable(termTableModel);
        // The sorter created here is the one enterPanelNext toggles to order rows by relevance.
        termTable.setAutoCreateRowSorter(true);
        termTable.setRowSelectionAllowed(false);
        termTable.setColumnSelectionAllowed(false);
        termTable.setCellSelectionEnabled(false);
        termTable.setFocusable(false);
        // Tooltips are turned off for both the table and its header.
        ToolTipManager.sharedInstance().unregisterComponent(termTable);
        ToolTipManager.sharedInstance().unregisterComponent(termTable.getTableHeader());
        termTable.addMouseListener(this);
        termScrollPane = new JScrollPane(termTable);
        // The listener is also on the scroll pane, so a right-click on the empty area below the
        // rows still opens the menu.
        termScrollPane.addMouseListener(this);
        selectAllItem = new JMenuItem("Select all terms");
        selectAllItem.addActionListener(this);
        deselectAllItem = new JMenuItem("Deselect all terms");
        deselectAllItem.addActionListener(this);
        exportTermsItem = new JMenuItem("Export selected terms...");
        exportTermsItem.addActionListener(this);
        exportRelationsItem = new JMenuItem("Export document-term relations...");
        exportRelationsItem.addActionListener(this);
        contextMenu = new JPopupMenu();
        contextMenu.add(selectAllItem);
        contextMenu.add(deselectAllItem);
        contextMenu.add(new JSeparator());
        contextMenu.add(exportTermsItem);
        contextMenu.add(exportRelationsItem);
        exportFileChooser = new FileChooserDialog(directorySettings.getCurrentDirectory());
        exportFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        exportFileChooser.setAcceptAllFileFilterUsed(false);
        // Both filters are added, and the one set last, txt, is the filter selected at the start;
        // checkFileToSave appends its extension.
        exportFileChooser.setFileFilter(new AdvancedFileFilter("csv", "Comma-separated values files"));
        exportFileChooser.setFileFilter(new AdvancedFileFilter("txt", "Text files"));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(termScrollPane);
    }
    public Object getNextPanelIdentifier()
    {
        // Returning null makes this the last panel, which is why the constructor marks it
        // finishable.
        return null;
    }
    public void enterPanelNext()
    {
        CreateMapWizardPanel8c panel8c = (CreateMapWizardPanel8c)getWizard().getPanel("8c");
        getWizard().setBusyDescription("Calculating relevance scores...");
        // Term removal is done on the object returned by clone(), not on the object panel 8c
        // returns from getData().
        data = panel8c.getData().clone();
        // The count passed is how many terms to drop so that getNTerms remain; for example, 1000
        // terms and 600 requested gives 400 to remove.
        data.getTermMapPreprocessor().removeIrrelevantNPs(data.getTermMapPreprocessor().getNNPs()-data.getNTerms(), 2, data.getBinaryCounting());
        String[] terms = data.getTermMapPreprocessor().getNPs();
        final int[] totalNOccurrences = data.getTermMapPreprocessor().getNPTotalOccurrenceFrequencies(data.getBinaryCounting());
        final double[] relevanceScores = data.getTermMapPreprocessor().getNPRelevanceScores(2, data.getBinaryCounting());
        double meanRelevanceScores = 0.0;
        for(int i=0; i<relevanceScores.length; i++)
            meanRelevanceScores += relevanceScores[i];
        // Each score is then divided by the mean, so the average becomes 1; scores 2, 4 and 6
        // (mean 4) become 0.5, 1.0 and 1.5.
        meanRelevanceScores /= relevanceScores.length;
        for(int i=0; i<relevanceScores.length; i++)
            relevanceScores[i] /= meanRelevanceScores;
        final String[] columnNames = new String[]{"Selected", "Term", "Occurrences", "Relevance"};
        final Object[][] tableData = new Object[data.getTermMapPreprocessor().getNNPs()][4];
        for(int i=0; i<data.getTermMapPreprocessor().getNNPs(); i++)
        {
            // Every row starts ticked, so the user drops terms rather than adding them.
            tableData[i][0] = new Boolean(true);
            tableData[i][1] = terms[i];
            tableData[i][2] = new Integer(totalNOccurrences[i]);
            tableData[i][3] = new Double(relevanceScores[i]);
        }
        // Table and renderer changes are posted to the Swing event thread, so the Runnable can run
        // after enterPanelNext has returned and after the busy description is cleared.
        SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    termTableModel.setDataVector(tableData, columnNames);
                    // The first toggle sorts column 3 ascending and the second makes it
                    // descending, so the most relevant terms come first.
                    termTable.getRowSorter().toggleSortOrder(3);
                    termTable.getRowSorter().toggleSortOrder(3);
                    termTable.getColumnModel().getColumn(2).setCellRenderer(new NumberTableCellRenderer(integerFormat));
                    termTable.getColumnModel().getColumn(3).setCellRenderer(new NumberTableCellRenderer(decimalFormat));
                    // The four columns get 15, 45, 20 and 20 percent of 470 pixels, which is 70,
                    // 211, 94 and 94 after truncation.
                    int totalWidth = 470;
                    termTable.getColumnModel().getColumn(0).setPreferredWidth((int)(0.15*totalWidth));
                    termTable.getColumnModel().getColumn(1).setPreferredWidth((int)(0.45*totalWidth));
                    termTable.getColumnModel().getColumn(2).setPreferredWidth((int)(0.2*totalWidth));
                    termTable.getColumnModel().getColumn(3).setPreferredWidth((int)(0.2*totalWidth));
                    termScrollPane.getVerticalScrollBar().setValue(0);
                }
            });
        getWizard().setBusyDescription(null);
    }
    public void exitPanelNext()
    {
    }
    public void exitPanelFinish() throws Throwable
    {
        int i, nTerms;

        nTerms = 0;
        // Counting stops once three ticked rows are found, since that is all the check below
        // needs.
        for(i=0; i<termTableModel.getRowCount() && nTerms<3; i++)
            if((Boolean)termTableModel.getValueAt(i, 0)) ++nTerms;
        if(nTerms<3)
            throw new WizardPanelInputException("At least three terms must be selected.");
        // Unticked rows are removed by term text from the panel's own data, and that trimmed data
        // becomes the wizard result.
        for(i=0; i<termTableModel.getRowCount(); i++)
            if(!(Boolean)termTableModel.getValueAt(i, 0))
                data.getTermMapPreprocessor().removeNP((String)termTableModel.getValueAt(i, 1));
        getWizard().setResults(data);
    }
    public void exitPanelCancel()
    {
    }
    public void resetPanel()
    {
        data = null;
    }
    public void actionPerformed(ActionEvent e)
    {
        Object source;
        int option;
        File file;
        TermMapPreprocessor termMapPreprocessor;
        String[] terms;
        int[] totalNOccurrences;
        int i;
        int j;
        double meanRelevanceScores;
        double[] relevanceScores;
        BufferedWriter writer;
        Vector<SparseMatrixElementInteger>[] occurrenceMatrix;
        Vector<SparseMatrixElementInteger> sparseMatrixElements;

        source = e.getSource();
        // Setting every checkbox goes through the model, so sorting and the Boolean column class
        // stay as they are.
        if(source==selectAllItem)
            for(i=0; i<termTableModel.getRowCount(); i++)
                termTableModel.setValueAt(true, i, 0);
        else
        if(source==deselectAllItem)
            for(i=0; i<termTableModel.getRowCount(); i++)
                termTableModel.setValueAt(false, i, 0);
        else
        if(source==exportTermsItem)
        {
            exportFileChooser.setCurrentDirectory(directorySettings.getCurrentDirectory());
            // Blanks the file name so each export dialog opens without an earlier choice filled
            // in.
            exportFileChooser.setSelectedFile(new File(""));
            option = exportFileChooser.showOpenDialog(this, "Export Selected Terms", "Export", "Export selected terms");
            if(option==JFileChooser.APPROVE_OPTION)
            {
                file = exportFileChooser.getSelectedFile();
                // The extension comes from whichever filter is selected; a null return means the
                // user declined to overwrite an existing file, and nothing is written.
                file = checkFileToSave(file, ((AdvancedFileFilter)exportFileChooser.getFileFilter()).getExtension());
                if(file!=null)
                {
                    // Removals are made on the object returned by clone(), so exporting leaves the
                    // panel's data untouched and the selection still open until finish.
                    termMapPreprocessor = (TermMapPreprocessor)data.getTermMapPreprocessor().clone();
                    for(i=0; i<termTableModel.getRowCount(); i++)
                        if(!(Boolean)termTableModel.getValueAt(i, 0))
                            termMapPreprocessor.removeNP((String)termTableModel.getValueAt(i, 1));
                    terms = termMapPreprocessor.getNPs();
                    totalNOccurrences = termMapPreprocessor.getNPTotalOccurrenceFrequencies(data.getBinaryCounting());
                    relevanceScores = termMapPreprocessor.getNPRelevanceScores(2, data.getBinaryCounting());
                    meanRelevanceScores = 0.0;
                    for(i=0; i<relevanceScores.length; i++)
                        meanRelevanceScores += relevanceScores[i];
                    // The mean is taken over the ticked terms only, so exported relevance values
                    // can differ from those in the table; dropping the term scored 6 from 2, 4, 6
                    // turns 2 and 4 into 0.67 and 1.33.
                    meanRelevanceScores /= relevanceScores.length;
                    for(i=0; i<relevanceScores.length; i++)
                        relevanceScores[i] /= meanRelevanceScores;
                    writer = null;
                    try
                    {
                        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), fileSettings.getCharset()));
                        // Writes the byte order mark U+FEFF first when the chosen charset is
                        // UTF-8.
                        if(fileSettings.getCharset().equals(Charset.forName("UTF-8"))) writer.write(0xfeff);
                        writer.write("id");
                        writer.write("\tterm");
                        writer.write("\toccurrences");
                        writer.write("\trelevance score");
                        writer.newLine();
                        for(i=0; i<termMapPreprocessor.getNNPs(); i++)
                        {
                            // Term ids are 1-based row positions in the trimmed preprocessor, and
                            // fields are tab-separated whichever extension was chosen.
                            writer.write(FileParser.formatInt(i+1));
                            writer.write('\t'+FileParser.formatString(terms[i]));
                            writer.write('\t'+FileParser.formatInt(totalNOccurrences[i]));
                            writer.write('\t'+FileParser.formatDouble(relevanceScores[i]));
                            writer.newLine();
                        }
                        writer.close();
                    }
                    catch(IOException exception)
                    {
                        // On a write error the user sees a message, and the method still goes on
                        // to store the directory below.
                        JOptionPane.showMessageDialog(this, "Error while writing file: "+exception.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                    finally
                    {
                        // Covers the case where an exception skipped the close inside the try
                        // block.
                        if(writer!=null)
                            try { writer.close(); } catch(IOException closeException) { }
                    }
                    // Remembers the folder of the chosen file as the starting directory for later
                    // dialogs.
                    directorySettings.setCurrentDirectory(file.getParentFile());
                }
            }
        }
        else
        if(source==exportRelationsItem)
        {
            exportFileChooser.setCurrentDirectory(directorySettings.getCurrentDirectory());
            exportFileChooser.setSelectedFile(new File(""));
            option = exportFileChooser.showOpenDialog(this, "Export Document-Term Relations", "Export", "Export document-term relations");
            if(option==JFileChooser.APPROVE_OPTION)
            {
                file = exportFileChooser.getSelectedFile();
                file = checkFileToSave(file, ((AdvancedFileFilter)exportFileChooser.getFileFilter()).getExtension());
                if(file!=null)
                {
                    termMapPreprocessor = (TermMapPreprocessor)data.getTermMapPreprocessor().clone();
                    for(i=0; i<termTableModel.getRowCount(); i++)
                        if(!(Boolean)termTableModel.getValueAt(i, 0))
                            termMapPreprocessor.removeNP((String)termTableModel.getValueAt(i, 1));
                    writer = null;
                    try
                    {
                        // Unlike the terms export, no byte order mark is written here.
                        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), fileSettings.getCharset()));
                        writer.write("document id");
                        writer.write("\tterm id");
                        // The frequency column exists only when occurrences are not counted as
                        // binary.
                        if(!data.getBinaryCounting()) writer.write("\tfrequency");
                        writer.newLine();
                        // Each row of the returned array is one document; each sparse element
                        // holds a term index and its count, and both are written 1-based, so
                        // document 0 with term index 4 becomes the line "1, 5".
                        occurrenceMatrix = termMapPreprocessor.getNPOccurrenceMatrix(1);
                        for(i=0; i<occurrenceMatrix.length; i++)
                        {
                            sparseMatrixElements = occurrenceMatrix[i];
                            for(j=0; j<sparseMatrixElements.size(); j++)
                            {
                                writer.write(FileParser.formatInt(i+1));
                                writer.write('\t'+FileParser.formatInt(sparseMatrixElements.get(j).index+1));
                                if(!data.getBinaryCounting()) writer.write('\t'+FileParser.formatInt(sparseMatrixElements.get(j).value));
                                writer.newLine();
                            }
                        }
                        writer.close();
                    }
                    catch(IOException exception)
                    {
                        JOptionPane.showMessageDialog(this, "Error while writing file: "+exception.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                    finally
                    {
                        if(writer!=null)
                            try { writer.close(); } catch(IOException closeException) { }
                    }
                    directorySettings.setCurrentDirectory(file.getParentFile());
                }
            }
        }
    }
    public void mouseClicked(MouseEvent e)
    {
    }
    public void mouseEntered(MouseEvent e)
    {
    }
    public void mouseExited(MouseEvent e)
    {
    }
    public void mousePressed(MouseEvent e)
    {
        Component source;

        source = (Component)e.getSource();
        // The menu opens only when the modifiers equal the right-button mask exactly, so a
        // right-click while holding a key such as Shift does nothing.
        if(e.getModifiers()==MouseEvent.BUTTON3_MASK)
        {
            contextMenu.show(source, e.getX(), e.getY());
            // The invoker is set to the component that was clicked, either the table or the scroll
            // pane.
            contextMenu.setInvoker(source);
        }
    }
    public void mouseReleased(MouseEvent e)
    {
    }
    /**
     * Adds the filter's extension where needed and asks before replacing an existing file; it
     * returns the file to write, or null when the user declines.
     */
    private File checkFileToSave(File file, String filterExtension)
    {
        String fileExtension;
        boolean replaceFile;
        int option;
        
        fileExtension = AdvancedFileFilter.getExtension(file);
        // The extension of the chosen filter is appended unless it already matches. For example,
        // with the txt filter "terms" becomes "terms.txt", and "terms.csv" becomes "terms.csv.txt".
        if(fileExtension==null || !fileExtension.equals(filterExtension)) file = new File(file.getPath()+'.'+filterExtension);
        replaceFile = true;
        if(file.exists()) // make sure the user wants to overwrite the file
        {
            option = JOptionPane.showOptionDialog(this, "The file '"+FileParser.formatFileNameForErrorMessage(file.getName())+"' already exists. Do you want to replace it?", "Replace File", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
            replaceFile = option==JOptionPane.YES_OPTION;
        }
        // The file is returned when it is new or the user answered Yes; a No or a closed dialog
        // gives null.
        if(!file.exists() || (file.exists() && replaceFile)) return file;
        else return null;
    }
}
