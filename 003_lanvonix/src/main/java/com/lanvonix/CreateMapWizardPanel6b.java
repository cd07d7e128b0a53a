/*
 * Shows the items left after trimming a bibliographic map preprocessor to the requested count, in
 * a sortable table with one checkbox per item, so the user can deselect items before the wizard
 * finishes. enterPanelNext must run first: it clones the data held by panel 5b into the data
 * field, trims it, and fills the table on the Swing event thread. A right-button press on the
 * table or its scroll pane opens a context menu that toggles every checkbox, or writes the checked
 * items or their sparse occurrence entries to a tab-separated file. Both exports remove unchecked
 * items from a clone of the preprocessor. exitPanelFinish requires at least three checked rows,
 * removes the unchecked items from data itself and hands data to the wizard as its result.
 */
package com.lanvonix;

import com.lanvonix.mappreprocessor.SparseMatrixElementInteger;
import com.lanvonix.mappreprocessor.bibmap.BibliographicMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CoOccurrenceMapPreprocessor;
import com.lanvonix.ui.FileChooserDialog;
import com.lanvonix.ui.NumberTableCellRenderer;
import com.lanvonix.wizard.WizardPanel;
import com.lanvonix.wizard.WizardPanelInputException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.table.DefaultTableModel;

// panel that allows the user to interactively select items to map
public class CreateMapWizardPanel6b extends WizardPanel implements ActionListener, MouseListener {
    /**
     * Identifier passed to the WizardPanel constructor; enterPanelNext fetches the previous panel
     * from the wizard by the matching string "5b".
     */
    public static final String IDENTIFIER = "6b";
    
    /**
     * Holds one row per item in preprocessor order; column 0 is the Boolean selection flag and the
     * only editable cell, and exitPanelFinish and both exports read it by model index.
     */
    private DefaultTableModel itemTableModel; // model for item table
    /**
     * Sorted view over the model; sorting changes only the view, so model row i still matches the
     * i-th id of the preprocessor.
     */
    private JTable itemTable; // item table
    private JScrollPane itemScrollPane; // scroll pane containing item table

    private JMenuItem selectAllItem; // item context menu item
    private JMenuItem deselectAllItem; // item context menu item
    private JMenuItem exportItemsItem; // item context menu item
    private JMenuItem exportRelationsItem; // item context menu item
    /**
     * Popup shared by the table and its scroll pane, shown by mousePressed on a right-button
     * press.
     */
    private JPopupMenu contextMenu; // context menu
    
    /**
     * Single chooser reused by both exports; its current filter decides the extension appended to
     * the chosen file name.
     */
    private FileChooserDialog exportFileChooser; // file-choose dialog for export
    
    /**
     * Formats for the number columns: integerFormat for counts, decimalFormat for the last column
     * only when fractional counting applies.
     */
    private DecimalFormat integerFormat;
    private DecimalFormat decimalFormat;
    
    private DirectorySettings directorySettings; // directory settings
    private FileSettings fileSettings; // file settings
    /**
     * Clone of panel 5b's data made in enterPanelNext and cleared by resetPanel; actionPerformed
     * and exitPanelFinish dereference it, so they rely on enterPanelNext having run.
     */
    private CreateMapWizardDataBibliographicMap data; // object for passing parameters around
    
    /**
     * Builds the table, menu and chooser once; text that depends on the analysis is filled in
     * later by enterPanelNext, so the menu items start without labels.
     */
    public CreateMapWizardPanel6b(DirectorySettings directorySettings, FileSettings fileSettings, DecimalFormat integerFormat, DecimalFormat decimalFormat) {
    
        super(IDENTIFIER);
        setFinishable(true);
        
        this.directorySettings = directorySettings;
        this.fileSettings = fileSettings;
        this.integerFormat = integerFormat;
        this.decimalFormat = decimalFormat;
        
        // create table
        itemTableModel = new DefaultTableModel() {
            // Takes each column's class from its row 0 cell, so column 0 is Boolean and JTable
            // draws it as a checkbox, while the Double columns sort numerically; a null cell falls
            // back to String.
            public Class getColumnClass(int c) {
                if (getValueAt(0, c) == null) return String.class;
                return getValueAt(0, c).getClass();
            }
            // Only the selection checkbox in column 0 can be toggled; label and count cells are
            // read-only.
            public boolean isCellEditable(int row, int column) {
                if (column == 0) return true;
                return false;
            }
        };
        itemTable = new JTable(itemTableModel);
        itemTable.setAutoCreateRowSorter(true);
        // With selection and focus switched off, a click only toggles a checkbox and leaves no
        // highlighted row or cell.
        itemTable.setRowSelectionAllowed(false); // disable selection state
        itemTable.setColumnSelectionAllowed(false); // disable selection state
        itemTable.setCellSelectionEnabled(false); // disable selection state
        itemTable.setFocusable(false); // disable focus
        ToolTipManager.sharedInstance().unregisterComponent(itemTable); // disable item table tooltips
        ToolTipManager.sharedInstance().unregisterComponent(itemTable.getTableHeader()); // disable item table header tooltips
        // Listening on both the table and the scroll pane lets the menu also open when the press
        // lands outside the table's rows.
        itemTable.addMouseListener(this); // needed to show context menu
        itemScrollPane = new JScrollPane(itemTable);
        itemScrollPane.addMouseListener(this); // needed to show context menu
        
        // create context menu for item table
        selectAllItem = new JMenuItem();
        // All four menu items report to actionPerformed, which tells them apart by the event
        // source.
        selectAllItem.addActionListener(this);
        deselectAllItem = new JMenuItem();
        deselectAllItem.addActionListener(this);
        exportItemsItem = new JMenuItem();
        exportItemsItem.addActionListener(this);
        exportRelationsItem = new JMenuItem();
        exportRelationsItem.addActionListener(this);
        
        contextMenu = new JPopupMenu();
        contextMenu.add(selectAllItem);
        contextMenu.add(deselectAllItem);
        contextMenu.add(new JSeparator());
        contextMenu.add(exportItemsItem);
        contextMenu.add(exportRelationsItem);
        
        // create file-choose dialog for export
        exportFileChooser = new FileChooserDialog(directorySettings.getCurrentDirectory());
        // Without the accept-all filter the current filter is expected to be one of the two
        // extension filters, as the export code casts it to AdvancedFileFilter.
        exportFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        exportFileChooser.setAcceptAllFileFilterUsed(false);
        exportFileChooser.setFileFilter(new AdvancedFileFilter("csv", "Comma-separated values files"));
        exportFileChooser.setFileFilter(new AdvancedFileFilter("txt", "Text files"));
       
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(itemScrollPane);
    }
    
    /**
     * Returns no next identifier; the panel is marked finishable in the constructor, and
     * exitPanelFinish delivers the wizard's result.
     */
    public Object getNextPanelIdentifier() {
        return null;
    }
  
    /**
     * Rebuilds the table each time the panel is entered forward, working on a clone of panel 5b's
     * data rather than on the object that panel holds.
     */
    public void enterPanelNext() {
        
        CreateMapWizardPanel5b panel5b = ((CreateMapWizardPanel5b) getWizard().getPanel("5b"));
        data = panel5b.getData().clone();
        
        setTitle("Verify selected " + data.getItemTypeLabel(true).toLowerCase());

        // Menu labels are set here rather than in the constructor because they depend on the item
        // type of the current data.
        selectAllItem.setText("Select all " + data.getItemTypeLabel(true).toLowerCase());
        deselectAllItem.setText("Deselect all " + data.getItemTypeLabel(true).toLowerCase());
        exportItemsItem.setText("Export selected " + data.getItemTypeLabel(true).toLowerCase() + "...");
        exportRelationsItem.setText("Export " + data.getLinkTypeLabel5().toLowerCase() + "...");
        
        // The relations export is offered only for analysis types outside 6 to 10; its handler
        // casts the preprocessor to CoOccurrenceMapPreprocessor.
        exportRelationsItem.setVisible(data.getAnalysisType() != 6 && data.getAnalysisType() != 7
                                    && data.getAnalysisType() != 8
                                    && data.getAnalysisType() != 9
                                    && data.getAnalysisType() != 10);
        
        // remove items based on total link strength so that the requested number of items remains
        data.getBibMapPreprocessor().removeItemsBasedOnTotalLinkStrength(data.getBibMapPreprocessor().getNItems() - data.getNItems());

        // The removal count above is the preprocessor's item count minus the requested count, e.g.
        // 1200 present and 1000 requested asks for 200 removals; nItems is read afterwards, so
        // every array below has the trimmed length.
        int nItems = data.getBibMapPreprocessor().getNItems();
        String[] labels = data.getBibMapPreprocessor().getLabels();
        // Only the arrays for columns actually shown are fetched; the other stays null and no
        // branch below reads it.
        int[] nOccurrences = null;
        int[] nCitations = null;
        double[] totalNCooccurrences = data.getBibMapPreprocessor().getTotalLinkStrength();
        
        // Occurrences are hidden for analysis types 6 and 11; citations need data source 0 or 1,
        // an analysis type outside 3 to 5 and 16 to 18, and a times-cited field in the file that
        // was read.
        boolean hasNOccurrencesColumn = data.getAnalysisType() != 6 && data.getAnalysisType() != 11;
        boolean hasNCitationsColumn = ((data.getDataSource() == 0) || (data.getDataSource() == 1))
                                    && data.getAnalysisType() != 3 && data.getAnalysisType() != 4
                                    && data.getAnalysisType() != 5
                                    && data.getAnalysisType() != 16
                                    && data.getAnalysisType() != 17
                                    && data.getAnalysisType() != 18 && data.getBibFileReader().hasTimesCitedField();                         
        // The last column uses decimalFormat only with fractional counting and an analysis type
        // outside 6 to 10.
        boolean useDecimalFormatTotalNCooccurrencesColumn = data.getFractionalCounting() && data.getAnalysisType() != 6
                                    && data.getAnalysisType() != 7 && data.getAnalysisType() != 8
                                    && data.getAnalysisType() != 10
                                    && data.getAnalysisType() != 9;
        
        String itemColumnName = data.getItemTypeLabel(false);
        String nOccurrencesColumnName = data.getLinkTypeLabel1();
        // Analysis type 6 gets a plain "Links" header; otherwise a two-line HTML header, which
        // later doubles the header height.
        String totalNCooccurrencesColumnName = (data.getAnalysisType() == 6) ? "Links" : "<html><p align='center'>Total link<br>strength</p></html>";
        
        // prepare data for table
        String[] columnNames;
        Object[][] rows;
        // Four layouts with 3, 4, 4 or 5 columns; "Selected" is always first and the link-strength
        // column always last, which the sort key and renderers rely on.
        if (!hasNOccurrencesColumn && !hasNCitationsColumn) {
            columnNames = new String[] { "Selected", itemColumnName, totalNCooccurrencesColumnName };
            rows = new Object[nItems][3];
        } else if (hasNOccurrencesColumn && !hasNCitationsColumn) {
            nOccurrences = data.getBibMapPreprocessor().getNOccurrences();
            columnNames = new String[] { "Selected", itemColumnName, nOccurrencesColumnName, totalNCooccurrencesColumnName };
            rows = new Object[nItems][4];
        } else if (!hasNOccurrencesColumn && hasNCitationsColumn) {
            nCitations = data.getBibMapPreprocessor().getNCitations();
            columnNames = new String[] { "Selected", itemColumnName, "Citations", totalNCooccurrencesColumnName };
            rows = new Object[nItems][4];
        } else {
            nOccurrences = data.getBibMapPreprocessor().getNOccurrences();
            nCitations = data.getBibMapPreprocessor().getNCitations();
            columnNames = new String[] { "Selected", itemColumnName, nOccurrencesColumnName, "Citations", totalNCooccurrencesColumnName };
            rows = new Object[nItems][5];
        }
        
        for (int i = 0; i < nItems; i++) {
            // Every row starts checked; all numbers are boxed as Double, so getColumnClass reports
            // Double for every number column, integer counts included.
            rows[i][0] = new Boolean(true);
            rows[i][1] = labels[i];
            if (!hasNOccurrencesColumn && !hasNCitationsColumn) {
                rows[i][2] = new Double(totalNCooccurrences[i]);
            } else if (hasNOccurrencesColumn && !hasNCitationsColumn) {
                rows[i][2] = new Double(nOccurrences[i]);
                rows[i][3] = new Double(totalNCooccurrences[i]);
            } else if (!hasNOccurrencesColumn && hasNCitationsColumn) {
                rows[i][2] = new Double(nCitations[i]);
                rows[i][3] = new Double(totalNCooccurrences[i]);
            } else {
                rows[i][2] = new Double(nOccurrences[i]);
                rows[i][3] = new Double(nCitations[i]);
                rows[i][4] = new Double(totalNCooccurrences[i]);
            }
        }
        
        // populate table
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                itemTableModel.setDataVector(rows, columnNames);
                // Default order is descending by the last column, so items with the highest link
                // strength or link count come first.
                itemTable.getRowSorter().setSortKeys(Arrays.asList(new RowSorter.SortKey[] { new RowSorter.SortKey(itemTableModel.getColumnCount() - 1, SortOrder.DESCENDING) } ));
                // Widths are shares of a nominal 470 pixels, truncated: e.g. 0.12 × 470 = 56.4
                // gives 56, and 0.16 × 470 = 75.2 gives 75; the item column takes the remaining
                // share of 0.72, 0.56 or 0.40.
                int tableWidth = 470;
                if (!hasNOccurrencesColumn && !hasNCitationsColumn) {
                    itemTable.getColumnModel().getColumn(2).setCellRenderer(new NumberTableCellRenderer(useDecimalFormatTotalNCooccurrencesColumn ? decimalFormat : integerFormat));
                    itemTable.getColumnModel().getColumn(0).setPreferredWidth((int) (0.12 * tableWidth));
                    itemTable.getColumnModel().getColumn(1).setPreferredWidth((int) (0.72 * tableWidth));
                    itemTable.getColumnModel().getColumn(2).setPreferredWidth((int) (0.16 * tableWidth));
                    // Header height is one row height, or two when the last header is the two-line
                    // HTML text.
                    itemTable.getTableHeader().setPreferredSize(new Dimension(itemTable.getTableHeader().getPreferredSize().width, itemTable.getRowHeight() * (totalNCooccurrencesColumnName.startsWith("<html>") ? 2 : 1)));
                } else if (hasNOccurrencesColumn && !hasNCitationsColumn) {
                    itemTable.getColumnModel().getColumn(2).setCellRenderer(new NumberTableCellRenderer(integerFormat));
                    itemTable.getColumnModel().getColumn(3).setCellRenderer(new NumberTableCellRenderer(useDecimalFormatTotalNCooccurrencesColumn ? decimalFormat : integerFormat));
                    itemTable.getColumnModel().getColumn(0).setPreferredWidth((int) (0.12 * tableWidth));
                    itemTable.getColumnModel().getColumn(1).setPreferredWidth((int) (0.56 * tableWidth));
                    itemTable.getColumnModel().getColumn(2).setPreferredWidth((int) (0.16 * tableWidth));
                    itemTable.getColumnModel().getColumn(3).setPreferredWidth((int) (0.16 * tableWidth));
                    itemTable.getTableHeader().setPreferredSize(new Dimension(itemTable.getTableHeader().getPreferredSize().width, itemTable.getRowHeight() * (totalNCooccurrencesColumnName.startsWith("<html>") ? 2 : 1)));
                } else if (!hasNOccurrencesColumn && hasNCitationsColumn) {
                    itemTable.getColumnModel().getColumn(2).setCellRenderer(new NumberTableCellRenderer(integerFormat));
                    itemTable.getColumnModel().getColumn(3).setCellRenderer(new NumberTableCellRenderer(useDecimalFormatTotalNCooccurrencesColumn ? decimalFormat : integerFormat));
                    itemTable.getColumnModel().getColumn(0).setPreferredWidth((int) (0.12 * tableWidth));
                    itemTable.getColumnModel().getColumn(1).setPreferredWidth((int) (0.56 * tableWidth));
                    itemTable.getColumnModel().getColumn(2).setPreferredWidth((int) (0.16 * tableWidth));
                    itemTable.getColumnModel().getColumn(3).setPreferredWidth((int) (0.16 * tableWidth));
                    itemTable.getTableHeader().setPreferredSize(new Dimension(itemTable.getTableHeader().getPreferredSize().width, itemTable.getRowHeight() * (totalNCooccurrencesColumnName.startsWith("<html>") ? 2 : 1)));
                } else {
                    // With all five columns both count columns use integerFormat, and only the
                    // last column may be decimal.
                    itemTable.getColumnModel().getColumn(2).setCellRenderer(new NumberTableCellRenderer(integerFormat));
                    itemTable.getColumnModel().getColumn(3).setCellRenderer(new NumberTableCellRenderer(integerFormat));
                    itemTable.getColumnModel().getColumn(4).setCellRenderer(new NumberTableCellRenderer(useDecimalFormatTotalNCooccurrencesColumn ? decimalFormat : integerFormat));
                    itemTable.getColumnModel().getColumn(0).setPreferredWidth((int) (0.12 * tableWidth));
                    itemTable.getColumnModel().getColumn(1).setPreferredWidth((int) (0.40 * tableWidth));
                    itemTable.getColumnModel().getColumn(2).setPreferredWidth((int) (0.16 * tableWidth));
                    itemTable.getColumnModel().getColumn(3).setPreferredWidth((int) (0.16 * tableWidth));
                    itemTable.getColumnModel().getColumn(4).setPreferredWidth((int) (0.16 * tableWidth));
                    itemTable.getTableHeader().setPreferredSize(new Dimension(itemTable.getTableHeader().getPreferredSize().width, itemTable.getRowHeight() * (totalNCooccurrencesColumnName.startsWith("<html>") ? 2 : 1)));
                }
                // Resets the scroll position so a rebuilt table opens at its first row.
                itemScrollPane.getVerticalScrollBar().setValue(0); // move scrollbar to top
            }
        } );
    }
    
    /**
     * No state to save on a forward exit; getNextPanelIdentifier names no next panel.
     */
    public void exitPanelNext() {
        
    }
    
    /**
     * Validates the selection, then commits it to data; a thrown WizardPanelInputException carries
     * the message shown for too few items.
     */
    public void exitPanelFinish() throws Throwable {
        
        int nItems = 0;
        // Counting stops at three because only the threshold matters; with 1000 rows the loop ends
        // at the third checked row.
        for (int i = 0; i < itemTableModel.getRowCount() && nItems < 3; i++) {
            if (((Boolean) itemTableModel.getValueAt(i, 0)).booleanValue()) nItems++;
        }
        
        if (nItems < 3) {
            throw new WizardPanelInputException("At least three " + data.getItemTypeLabel(true).toLowerCase() + " must be selected.");
        }
        
        // ids is read before anything is removed, so model row i is paired with the id it had when
        // enterPanelNext built the table, whatever the view's sort order. Unchecked items are
        // removed from data itself here, unlike in the exports.
        int[] ids = data.getBibMapPreprocessor().getIds();
        for (int i = 0; i < itemTableModel.getRowCount(); i++) {
            if (!((Boolean) itemTableModel.getValueAt(i, 0)).booleanValue()) data.getBibMapPreprocessor().removeItem(ids[i]); // remove non-selected items
        } 
        
        // store values
        getWizard().setResults(data);
        
    }
    
    /**
     * Cancelling leaves data in place; resetPanel is what clears it.
     */
    public void exitPanelCancel() {
        
    }
    
    /**
     * Drops the clone; the next enterPanelNext builds a fresh one from panel 5b.
     */
    public void resetPanel() {
        data = null;
    }
    
    /**
     * Dispatches on the menu item that fired; every branch reads and writes the model by model
     * index.
     */
    public void actionPerformed(ActionEvent e) {

        Object source = e.getSource();
        
        if (source == selectAllItem) { // item
            // Writes model rows, so every item changes whatever the current sort order.
            for (int i = 0; i < itemTableModel.getRowCount(); i++) {
                itemTableModel.setValueAt(new Boolean(true), i, 0);
            }

        } else if (source == deselectAllItem) { // item
            for (int i = 0; i < itemTableModel.getRowCount(); i++) {
                itemTableModel.setValueAt(new Boolean(false), i, 0);
            }

        } else if (source == exportItemsItem) { // item
            
            // The chooser opens in the shared current directory with an empty file name each time.
            exportFileChooser.setCurrentDirectory(directorySettings.getCurrentDirectory());
            exportFileChooser.setSelectedFile(new File(""));
            int option = exportFileChooser.showOpenDialog(this, "Export Selected " + data.getItemTypeLabel(true), "Export", "Export selected " + data.getItemTypeLabel(true).toLowerCase());
            if (option == JFileChooser.APPROVE_OPTION) {
                File file = exportFileChooser.getSelectedFile();
                String fileExtension = AdvancedFileFilter.getExtension(file);
                String filterExtension = ((AdvancedFileFilter) exportFileChooser.getFileFilter()).getExtension();
                // The active filter's extension is appended unless the name already ends with it:
                // "items" with the txt filter becomes "items.txt", and "items.csv" becomes
                // "items.csv.txt".
                if (fileExtension == null || !fileExtension.equals(filterExtension)) file = new File(file.getPath() + "." + filterExtension); // add extension
                if (file.exists()) { // show replace warning
                    option = JOptionPane.showOptionDialog(this, "The file '" + FileParser.formatFileNameForErrorMessage(file.getName()) + "' already exists. Do you want to replace it?", "Replace File", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
                }
                // The file is written when it is new or the user answered Yes to the replace
                // prompt; otherwise nothing happens.
                if (!file.exists() || file.exists() && option == JOptionPane.YES_OPTION) {

                    // Unchecked items are removed from a clone of the preprocessor rather than
                    // from the one in data, which exitPanelFinish later trims itself.
                    BibliographicMapPreprocessor bibMapPreprocessor = data.getBibMapPreprocessor().clone();

                    int[] ids = bibMapPreprocessor.getIds();
                    for (int i = 0; i < itemTableModel.getRowCount(); i++) {
                        if (!((Boolean) itemTableModel.getValueAt(i, 0)).booleanValue()) bibMapPreprocessor.removeItem(ids[i]); // remove non-selected items
                    }
                    
                    // Arrays are read again after the removals so that they cover only checked
                    // items and index i lines up across ids, labels and counts.
                    ids = bibMapPreprocessor.getIds();
                    String[] labels = bibMapPreprocessor.getLabels();
                    int[] nOccurrences = bibMapPreprocessor.getNOccurrences();
                    int[] nCitations = bibMapPreprocessor.getNCitations();
                    double[] totalNCooccurrences = bibMapPreprocessor.getTotalLinkStrength();
                    
                    // These flags repeat the ones in enterPanelNext, so the file has the same
                    // columns as the table; a change to one must be made to the other.
                    boolean hasNOccurrencesColumn = data.getAnalysisType() != 6 && data.getAnalysisType() != 11;
                    boolean hasNCitationsColumn = ((data.getDataSource() == 0) || (data.getDataSource() == 1))
                                                && data.getAnalysisType() != 3 && data.getAnalysisType() != 4
                                                && data.getAnalysisType() != 5
                                                && data.getAnalysisType() != 16
                                                && data.getAnalysisType() != 17
                                                && data.getAnalysisType() != 18 && data.getBibFileReader().hasTimesCitedField();
                    boolean useDecimalFormatTotalNCooccurrencesColumn = data.getFractionalCounting() && data.getAnalysisType() != 6
                                                && data.getAnalysisType() != 7 && data.getAnalysisType() != 8
                                                && data.getAnalysisType() != 10
                                                && data.getAnalysisType() != 9;
                    
                    // Output is tab-separated text in the charset from fileSettings, whatever
                    // extension was chosen; the try block closes the writer even when a write
                    // fails.
                    try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), fileSettings.getCharset()))) {

                        // write head
                        writer.write("id");
                        writer.write("" + '\t' + data.getItemTypeLabel(false).toLowerCase());
                        if (hasNOccurrencesColumn) writer.write("" + '\t' + data.getLinkTypeLabel1().toLowerCase());
                        if (hasNCitationsColumn) writer.write("" + '\t' + "citations");
                        writer.write("" + '\t' + ((data.getAnalysisType() == 6) ? "links" : "total link strength"));
                        writer.newLine();
                        
                        // write data
                        for (int i = 0; i < bibMapPreprocessor.getNItems(); i++) {
                            // Ids are written one-based, so internal id 0 appears as 1; the
                            // link-strength column gets two decimal places with fractional
                            // counting and none otherwise.
                            writer.write(FileParser.formatInt(ids[i] + 1));
                            writer.write("" + '\t' + FileParser.formatString(labels[i]));
                            if (hasNOccurrencesColumn) writer.write("" + '\t' + (FileParser.formatInt(nOccurrences[i])));
                            if (hasNCitationsColumn) writer.write("" + '\t' + (FileParser.formatInt(nCitations[i])));
                            writer.write("" + '\t' + FileParser.formatDouble(totalNCooccurrences[i], useDecimalFormatTotalNCooccurrencesColumn ? 2 : 0));
                            writer.newLine();
                        }
                        
                        writer.close();
                    } catch (IOException excpt) {
                        JOptionPane.showMessageDialog(this, "Error while writing file: " + excpt.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                    // Runs after success or a reported failure alike, so the next chooser opens in
                    // this file's folder.
                    directorySettings.setCurrentDirectory(file.getParentFile());
                }
            }
            
        } else if (source == exportRelationsItem) { // item

            exportFileChooser.setCurrentDirectory(directorySettings.getCurrentDirectory());
            exportFileChooser.setSelectedFile(new File(""));
            int option = exportFileChooser.showOpenDialog(this, "Export " + data.getLinkTypeLabel5(), "Export", "Export " + data.getLinkTypeLabel5().toLowerCase());
            if (option == JFileChooser.APPROVE_OPTION) {
                File file = exportFileChooser.getSelectedFile();
                String fileExtension = AdvancedFileFilter.getExtension(file);
                String filterExtension = ((AdvancedFileFilter) exportFileChooser.getFileFilter()).getExtension();
                if (fileExtension == null || !fileExtension.equals(filterExtension)) file = new File(file.getPath() + "." + filterExtension); // add extension
                if (file.exists()) { // show replace warning
                    option = JOptionPane.showOptionDialog(this, "The file '" + FileParser.formatFileNameForErrorMessage(file.getName()) + "' already exists. Do you want to replace it?", "Replace File", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
                }
                if (!file.exists() || file.exists() && option == JOptionPane.YES_OPTION) {

                    // The cast relies on the preprocessor being a CoOccurrenceMapPreprocessor
                    // whenever this item is visible, that is, for analysis types outside 6 to 10.
                    CoOccurrenceMapPreprocessor bibMapPreprocessor = (CoOccurrenceMapPreprocessor) data.getBibMapPreprocessor().clone();

                    int[] ids = bibMapPreprocessor.getIds();
                    for (int i = 0; i < itemTableModel.getRowCount(); i++) {
                        if (!((Boolean) itemTableModel.getValueAt(i, 0)).booleanValue()) bibMapPreprocessor.removeItem(ids[i]); // remove non-selected items
                    }
                    
                    try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), fileSettings.getCharset()))) {

                        // write head
                        writer.write(data.getLinkTypeLabel4().toLowerCase() + " id");
                        writer.write("" + '\t' + data.getItemTypeLabel(false).toLowerCase() + " id");
                        writer.write("" + '\t' + "frequency");
                        writer.newLine();
                        
                        // write data
                        ArrayList[] occurrences = bibMapPreprocessor.getOccurrences();
                        // Each outer index i holds a list of sparse entries, and each entry
                        // becomes one line of i + 1, entry index + 1 and value: an entry with
                        // index 5 and value 3 in list 2 is written as 3, 6, 3.
                        for (int i = 0; i < occurrences.length; i++) {
                            ArrayList<SparseMatrixElementInteger> sparseMatrixElements = occurrences[i];
                            for (int j = 0; j < sparseMatrixElements.size(); j++) {
                                writer.write(FileParser.formatInt(i + 1));
                                writer.write("" + '\t' + FileParser.formatInt(sparseMatrixElements.get(j).index + 1));
                                writer.write("" + '\t' + FileParser.formatInt(sparseMatrixElements.get(j).value));
                                writer.newLine();
                            }
                        }
                                
                        writer.close();
                    } catch (IOException excpt) {
                        JOptionPane.showMessageDialog(this, "Error while writing file: " + excpt.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                    // Runs after success or a reported failure alike, so the next chooser opens in
                    // this file's folder.
                    directorySettings.setCurrentDirectory(file.getParentFile());
                }
            } 
        
        }
    }

    /**
     * Required by MouseListener; only presses are handled.
     */
    public void mouseClicked(MouseEvent e) {
        
    }

    public void mouseEntered(MouseEvent e) {
        
    }

    public void mouseExited(MouseEvent e) {
        
    }

    /**
     * The modifier mask must equal BUTTON3_MASK exactly, so a right press with Shift or Ctrl held
     * opens no menu; the menu is placed at the press point, in the coordinates of whichever
     * component, table or scroll pane, received it.
     */
    public void mousePressed(MouseEvent e) {
        
        Component source = (Component) e.getSource();

        if (e.getModifiers() == InputEvent.BUTTON3_MASK) {  // context menu
            contextMenu.show(source, e.getX(),  e.getY());
            contextMenu.setInvoker(source);

        } 
    }

    public void mouseReleased(MouseEvent e) {
        
    }

}
