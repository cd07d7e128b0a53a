/*
 * Shows the items left after trimming as a sortable table with a check box per row, and on finish
 * removes the unchecked items before handing the data to the wizard as its results. enterPanelNext
 * copies the data from panel 7b, cuts the preprocessor down to the requested item count and builds
 * the table. Model row i matches the preprocessor item ids[i], and exitPanelFinish and both
 * exports rely on that. A right-click context menu selects or deselects every row or exports the
 * selected items or their relations. The exports work on a clone of the preprocessor, so they
 * leave the table and the wizard data unchanged.
 */
package com.lanvonix;

import com.lanvonix.mappreprocessor.SparseMatrixElementInteger;
import com.lanvonix.mappreprocessor.bibmap.BibCoupDocumentsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.BibliographicMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CitDocumentsMapPreprocessor;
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
import java.nio.charset.Charset;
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

// Verify selected items
public class CreateMapWizardPanel8b extends WizardPanel implements ActionListener, MouseListener {

    /**
     * Key under which the wizard registers this panel; the same lookup fetches the previous panel
     * by "7b" in enterPanelNext.
     */
    public static final String IDENTIFIER = "8b";
    /**
     * Rows follow the preprocessor's item order, and column 0 holds the Boolean selection flag.
     * Sorting the JTable changes only the view, so model row i always stays tied to ids[i].
     */
    private DefaultTableModel itemTableModel;
    /**
     * Display only: row, column and cell selection and focus are turned off, leaving the check box
     * column as the one interaction.
     */
    private JTable itemTable;
    private JScrollPane itemScrollPane;
    // Context menu
    private JMenuItem selectAllItem;
    private JMenuItem deselectAllItem;
    /**
     * Visible for every analysis type, unlike exportRelationsItem, which enterPanelNext hides for
     * analysis types 6 to 10.
     */
    private JMenuItem exportItemsItem;
    private JMenuItem exportRelationsItem;
    private JPopupMenu contextMenu;
    // Export file chooser dialog
    private FileChooserDialog exportFileChooser;
    // Decimal formats
    private DecimalFormat integerFormat;
    private DecimalFormat decimalFormat;
    // Directory and file settings
    private DirectorySettings directorySettings;
    private FileSettings fileSettings;
    /**
     * Set by enterPanelNext and cleared by resetPanel; exitPanelFinish and the menu actions
     * dereference it, so they run only after the panel has been entered.
     */
    private CreateMapWizardDataBibliographicMap data;

    public CreateMapWizardPanel8b(DirectorySettings directorySettings, FileSettings fileSettings, DecimalFormat integerFormat, DecimalFormat decimalFormat) {
        super(IDENTIFIER);
        // This is the last panel, which lets the wizard finish here.
        setFinishable(true);
        this.directorySettings = directorySettings;
        this.fileSettings = fileSettings;
        this.integerFormat = integerFormat;
        this.decimalFormat = decimalFormat;
        // Column class comes from the first row's value, so the Boolean column shows check boxes
        // and the Double columns sort by number rather than as text. Only column 0 is editable, so
        // the user can toggle the selection but not change labels or counts.
        itemTableModel = new DefaultTableModel() {
            public Class getColumnClass(int c) {
                if (getValueAt(0, c) == null) {
                    return String.class;
                }
                return getValueAt(0, c).getClass();
            }
            public boolean isCellEditable(int row, int column) {
                if (column == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        };
        itemTable = new JTable(itemTableModel);
        // The automatic row sorter is what lets enterPanelNext set the initial sort keys through
        // getRowSorter().
        itemTable.setAutoCreateRowSorter(true);
        itemTable.setRowSelectionAllowed(false);
        itemTable.setColumnSelectionAllowed(false);
        itemTable.setCellSelectionEnabled(false);
        itemTable.setFocusable(false);
        // Tooltips are switched off on the table and its header.
        ToolTipManager.sharedInstance().unregisterComponent(itemTable);
        ToolTipManager.sharedInstance().unregisterComponent(itemTable.getTableHeader());
        itemTable.addMouseListener(this);
        itemScrollPane = new JScrollPane(itemTable);
        // The scroll pane listens too, so a right-click in the empty area below the last row still
        // opens the context menu.
        itemScrollPane.addMouseListener(this);
        selectAllItem = new JMenuItem();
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
        exportFileChooser = new FileChooserDialog(directorySettings.getCurrentDirectory());
        exportFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        exportFileChooser.setAcceptAllFileFilterUsed(false);
        // Both filters are registered and the user's choice decides the extension; checkFileToSave
        // appends it when the typed name lacks it.
        exportFileChooser.setFileFilter(new AdvancedFileFilter("csv", "Comma-separated values files"));
        exportFileChooser.setFileFilter(new AdvancedFileFilter("txt", "Text files"));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(itemScrollPane);
    }

    public Object getNextPanelIdentifier() {
        // No next panel; the wizard leaves this panel only through finish or cancel.
        return null;
    }

    public void enterPanelNext() {
        CreateMapWizardPanel7b panel7b = (CreateMapWizardPanel7b)getWizard().getPanel("7b");
        // Works on a clone of panel 7b's data; all later removals and the finish results use this
        // copy.
        data = panel7b.getData().clone();
        setTitle("Verify selected " + data.getItemTypeLabel(true).toLowerCase());
        selectAllItem.setText("Select all " + data.getItemTypeLabel(true).toLowerCase());
        deselectAllItem.setText("Deselect all " + data.getItemTypeLabel(true).toLowerCase());
        exportItemsItem.setText("Export selected " + data.getItemTypeLabel(true).toLowerCase() + "...");
        exportRelationsItem.setText("Export " + data.getLinkTypeLabel5().toLowerCase() + "...");
        // Relations export is offered only outside analysis types 6 to 10. For the other types it
        // casts the preprocessor to CoOccurrenceMapPreprocessor.
        exportRelationsItem.setVisible(data.getAnalysisType() != 6 && data.getAnalysisType() != 7 && data.getAnalysisType() != 8 && data.getAnalysisType() != 9 && data.getAnalysisType() != 10);
        // Removes the surplus items, chosen by total link strength, so exactly data.getNItems()
        // remain. For example, 1,000 items in the preprocessor with 300 requested removes 700.
        data.getBibMapPreprocessor().removeItemsBasedOnTotalLinkStrength(data.getBibMapPreprocessor().getNItems() - data.getNItems());
       // For analysis types 6 and 11 the labels are refreshed after the trim, before they are read
       // into the table.
       if (data.getAnalysisType() == 6) {
            ((CitDocumentsMapPreprocessor)data.getBibMapPreprocessor()).updateLabels();
        } else if (data.getAnalysisType() == 11) {
            ((BibCoupDocumentsMapPreprocessor)data.getBibMapPreprocessor()).updateLabels();
        }
        final int nItems = data.getBibMapPreprocessor().getNItems();
        final String[] labels = data.getBibMapPreprocessor().getLabels();
        int[] nOccurrences = null;
        int[] nCitations = null;
        final double[] totalNCooccurrences = data.getBibMapPreprocessor().getTotalLinkStrength();
        // These three flags decide the column layout and number format. The export in
        // actionPerformed repeats the same conditions so the file columns match the table.
        final boolean hasNOccurrencesColumn = data.getAnalysisType() != 6 && data.getAnalysisType() != 11;
        final boolean hasNCitationsColumn = (data.getDataSource() == 0 || data.getDataSource() == 1 || data.getDataSource() == 2 || data.getDataSource() == 3 || data.getDataSource() == 8 || data.getDataSource() == 9 || data.getDataSource() == 10 || data.getDataSource() == 11) && data.getAnalysisType() != 3 && data.getAnalysisType() != 4 && data.getAnalysisType() != 5 && data.getAnalysisType() != 16 && data.getAnalysisType() != 17 && data.getAnalysisType() != 18 && data.getBibFileReader().hasTimesCitedField();
        final boolean useDecimalFormatTotalNCooccurrencesColumn = data.getFractionalCounting() && data.getAnalysisType() != 6 && data.getAnalysisType() != 7 && data.getAnalysisType() != 8 && data.getAnalysisType() != 10 && data.getAnalysisType() != 9;
        String itemColumnName = data.getItemTypeLabel(false);
        String nOccurrencesColumnName = data.getLinkTypeLabel1();
        String nCitationsColumnName = "Citations";
        // The HTML label wraps over two lines; the renderer block checks its "<html>" prefix to
        // double the header height.
        String totalNCooccurrencesColumnName = data.getAnalysisType() == 6 ? "Links" : "<html><p align='center'>Total link<br>strength</p></html>";
        final String[] columnNames;
        final Object[][] data2;
        // Four layouts are possible: Selected and the item label always come first, and the total
        // link strength column always comes last. The initial sort depends on it being last. Only
        // the counts actually shown are fetched from the preprocessor.
        if (!hasNOccurrencesColumn && !hasNCitationsColumn) {
            columnNames = new String[]{"Selected", itemColumnName, totalNCooccurrencesColumnName};
            data2 = new Object[nItems][3];
        } else if (hasNOccurrencesColumn && !hasNCitationsColumn) {
            nOccurrences = data.getBibMapPreprocessor().getNOccurrences();
            columnNames = new String[]{"Selected", itemColumnName, nOccurrencesColumnName, totalNCooccurrencesColumnName};
            data2 = new Object[nItems][4];
        } else if (!hasNOccurrencesColumn && hasNCitationsColumn) {
            nCitations = data.getBibMapPreprocessor().getNCitations();
            columnNames = new String[]{"Selected", itemColumnName, "Citations", totalNCooccurrencesColumnName};
            data2 = new Object[nItems][4];
        } else {
            nOccurrences = data.getBibMapPreprocessor().getNOccurrences();
            nCitations = data.getBibMapPreprocessor().getNCitations();
            columnNames = new String[]{"Selected", itemColumnName, nOccurrencesColumnName, "Citations", totalNCooccurrencesColumnName};
            data2 = new Object[nItems][5];
        }
        // Every row starts selected. Counts are boxed as Double even when they are integers, so
        // each numeric column has a single comparable class for sorting and the
        // NumberTableCellRenderer controls how they look.
        for (int i = 0; i < nItems; i++) {
            data2[i][0] = new Boolean(true);
            data2[i][1] = labels[i];
            if (!hasNOccurrencesColumn && !hasNCitationsColumn) {
                data2[i][2] = new Double(totalNCooccurrences[i]);
            } else if (hasNOccurrencesColumn && !hasNCitationsColumn) {
                data2[i][2] = new Double(nOccurrences[i]);
                data2[i][3] = new Double(totalNCooccurrences[i]);
            } else if (!hasNOccurrencesColumn && hasNCitationsColumn) {
                data2[i][2] = new Double(nCitations[i]);
                data2[i][3] = new Double(totalNCooccurrences[i]);
            } else {
                data2[i][2] = new Double(nOccurrences[i]);
                data2[i][3]= new Double(nCitations[i]);
                data2[i][4]= new Double(totalNCooccurrences[i]);
            }
        }
        // The model and column setup are posted to the Swing event thread, because setDataVector
        // rebuilds the columns and the renderers and widths must be applied to the new ones.
        SwingUtilities.invokeLater(new Runnable() { 
            public void run() {
                itemTableModel.setDataVector(data2, columnNames);
                // Sorts by the last column, total link strength, highest first.
                itemTable.getRowSorter().setSortKeys(Arrays.asList(new RowSorter.SortKey[]{new RowSorter.SortKey(itemTableModel.getColumnCount() - 1, SortOrder.DESCENDING)}));
                // Column widths are fractions of a nominal 470 pixels, and each layout's fractions
                // add up to 1. For example, with three columns 0.12, 0.72 and 0.16 give 56, 338
                // and 75 pixels after truncation.
                int tableWidth = 470;
                if (!hasNOccurrencesColumn && !hasNCitationsColumn) {
                    // Total link strength uses the decimal format only under fractional counting
                    // outside analysis types 6 to 10; all other counts use the integer format.
                    itemTable.getColumnModel().getColumn(2).setCellRenderer(new NumberTableCellRenderer(useDecimalFormatTotalNCooccurrencesColumn ? decimalFormat : integerFormat));
                    itemTable.getColumnModel().getColumn(0).setPreferredWidth((int)(0.12 * tableWidth));
                    itemTable.getColumnModel().getColumn(1).setPreferredWidth((int)(0.72 * tableWidth));
                    itemTable.getColumnModel().getColumn(2).setPreferredWidth((int)(0.16 * tableWidth));
                    // The header height is one row height, or two when the total link strength
                    // label is the two-line HTML one.
                    itemTable.getTableHeader().setPreferredSize(new Dimension(itemTable.getTableHeader().getPreferredSize().width, itemTable.getRowHeight() * (totalNCooccurrencesColumnName.startsWith("<html>") ? 2 : 1)));
                } else if (hasNOccurrencesColumn && !hasNCitationsColumn) {
                    itemTable.getColumnModel().getColumn(2).setCellRenderer(new NumberTableCellRenderer(integerFormat));
                    itemTable.getColumnModel().getColumn(3).setCellRenderer(new NumberTableCellRenderer(useDecimalFormatTotalNCooccurrencesColumn ? decimalFormat : integerFormat));
                    itemTable.getColumnModel().getColumn(0).setPreferredWidth((int)(0.12 * tableWidth));
                    itemTable.getColumnModel().getColumn(1).setPreferredWidth((int)(0.56 * tableWidth));
                    itemTable.getColumnModel().getColumn(2).setPreferredWidth((int)(0.16 * tableWidth));
                    itemTable.getColumnModel().getColumn(3).setPreferredWidth((int)(0.16 * tableWidth));
                    itemTable.getTableHeader().setPreferredSize(new Dimension(itemTable.getTableHeader().getPreferredSize().width, itemTable.getRowHeight() * (totalNCooccurrencesColumnName.startsWith("<html>") ? 2 : 1)));
                } else if (!hasNOccurrencesColumn && hasNCitationsColumn) {
                    itemTable.getColumnModel().getColumn(2).setCellRenderer(new NumberTableCellRenderer(integerFormat));
                    itemTable.getColumnModel().getColumn(3).setCellRenderer(new NumberTableCellRenderer(useDecimalFormatTotalNCooccurrencesColumn ? decimalFormat : integerFormat));
                    itemTable.getColumnModel().getColumn(0).setPreferredWidth((int)(0.12 * tableWidth));
                    itemTable.getColumnModel().getColumn(1).setPreferredWidth((int)(0.56 * tableWidth));
                    itemTable.getColumnModel().getColumn(2).setPreferredWidth((int)(0.16 * tableWidth));
                    itemTable.getColumnModel().getColumn(3).setPreferredWidth((int)(0.16 * tableWidth));
                    itemTable.getTableHeader().setPreferredSize(new Dimension(itemTable.getTableHeader().getPreferredSize().width, itemTable.getRowHeight() * (totalNCooccurrencesColumnName.startsWith("<html>") ? 2 : 1)));
                } else {
                    itemTable.getColumnModel().getColumn(2).setCellRenderer(new NumberTableCellRenderer(integerFormat));
                    itemTable.getColumnModel().getColumn(3).setCellRenderer(new NumberTableCellRenderer(integerFormat));
                    itemTable.getColumnModel().getColumn(4).setCellRenderer(new NumberTableCellRenderer(useDecimalFormatTotalNCooccurrencesColumn ? decimalFormat : integerFormat));
                    itemTable.getColumnModel().getColumn(0).setPreferredWidth((int)(0.12 * tableWidth));
                    itemTable.getColumnModel().getColumn(1).setPreferredWidth((int)(0.4 * tableWidth));
                    itemTable.getColumnModel().getColumn(2).setPreferredWidth((int)(0.16 * tableWidth));
                    itemTable.getColumnModel().getColumn(3).setPreferredWidth((int)(0.16 * tableWidth));
                    itemTable.getColumnModel().getColumn(4).setPreferredWidth((int)(0.16 * tableWidth));
                    itemTable.getTableHeader().setPreferredSize(new Dimension(itemTable.getTableHeader().getPreferredSize().width, itemTable.getRowHeight() * (totalNCooccurrencesColumnName.startsWith("<html>") ? 2 : 1)));
                }
                // Scrolls back to the top, because re-entering the panel refills the same table.
                itemScrollPane.getVerticalScrollBar().setValue(0);
            }
        });
    }

    public void exitPanelNext() {
    }

    public void exitPanelFinish() throws Throwable {
        // Checks the number of selected items
        int i;
        int nItems = 0;
        // Counts checked rows but stops once three are found. With 1,000 rows and rows 0, 5 and 9
        // checked, the loop ends after row 9.
        for (i = 0; i < itemTableModel.getRowCount() && nItems < 3; i++) {
            if ((Boolean)itemTableModel.getValueAt(i, 0)) {
                nItems++;
            }
        }
        if (nItems < 3) {
            throw new WizardPanelInputException("At least three " + data.getItemTypeLabel(true).toLowerCase() + " must be selected.");
        }
        // Removes the unselected items from the bibliographic map preprocessor
        int[] ids = data.getBibMapPreprocessor().getIds();
        for (i = 0; i < itemTableModel.getRowCount(); i++) {
            if (!(Boolean)itemTableModel.getValueAt(i, 0)) {
                data.getBibMapPreprocessor().removeItem(ids[i]);
            }
        }
        // The trimmed clone becomes the wizard's result.
        getWizard().setResults(data);
    }

    public void exitPanelCancel() {
    }

    public void resetPanel() {
        // The next entry rebuilds data from panel 7b.
        data = null;
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == selectAllItem) {
            // Writes straight into the model, so every row changes regardless of the current sort
            // order or what is visible.
            for (int i = 0; i < itemTableModel.getRowCount(); i++) {
                itemTableModel.setValueAt(true, i, 0);
            }
        } else if (source == deselectAllItem) {
            for (int i = 0; i < itemTableModel.getRowCount(); i++) {
                itemTableModel.setValueAt(false, i, 0);
            }
        } else if (source == exportItemsItem) {
            exportFileChooser.setCurrentDirectory(directorySettings.getCurrentDirectory());
            exportFileChooser.setSelectedFile(new File(""));
            int option = exportFileChooser.showOpenDialog(this, "Export Selected " + data.getItemTypeLabel(true), "Export", "Export selected " + data.getItemTypeLabel(true).toLowerCase());
            if (option == JFileChooser.APPROVE_OPTION) {
                File file = checkFileToSave(exportFileChooser.getSelectedFile(), ((AdvancedFileFilter)exportFileChooser.getFileFilter()).getExtension());
                if (file != null) {
                    // Removes the unselected items from the bibliographic map preprocessor
                    BibliographicMapPreprocessor bibMapPreprocessor = data.getBibMapPreprocessor().clone();
                    int[] ids = bibMapPreprocessor.getIds();
                    for (int i = 0; i < itemTableModel.getRowCount(); i++) {
                        if (!(Boolean)itemTableModel.getValueAt(i, 0)) {
                            bibMapPreprocessor.removeItem(ids[i]);
                        }
                    }              
                    // ids, labels and counts are re-read after the removals so every array covers
                    // only the remaining items, in the same order.
                    ids = bibMapPreprocessor.getIds();
                    String[] labels = bibMapPreprocessor.getLabels();
                    int[] nOccurrences = bibMapPreprocessor.getNOccurrences();
                    int[] nCitations = bibMapPreprocessor.getNCitations();
                    double[] totalNCooccurrences = bibMapPreprocessor.getTotalLinkStrength();
                    // Same conditions as in enterPanelNext; if one copy changes and the other does
                    // not, the exported columns no longer match the table.
                    boolean hasNOccurrencesColumn = data.getAnalysisType() != 6 && data.getAnalysisType() != 11;
                    boolean hasNCitationsColumn = (data.getDataSource() == 0 || data.getDataSource() == 1 || data.getDataSource() == 2 || data.getDataSource() == 3 || data.getDataSource() == 8 || data.getDataSource() == 9 || data.getDataSource() == 10 || data.getDataSource() == 11) && data.getAnalysisType() != 3 && data.getAnalysisType() != 4 && data.getAnalysisType() != 5 && data.getAnalysisType() != 16 && data.getAnalysisType() != 17 && data.getAnalysisType() != 18 && data.getBibFileReader().hasTimesCitedField();
                    boolean useDecimalFormatTotalNCooccurrencesColumn = data.getFractionalCounting() && data.getAnalysisType() != 6 && data.getAnalysisType() != 7 && data.getAnalysisType() != 8 && data.getAnalysisType() != 10 && data.getAnalysisType() != 9;
                    // Tab-separated output in the charset from fileSettings; if writing fails the
                    // error is shown in a dialog and the method continues.
                    try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), fileSettings.getCharset()))) {
                        // Writes a byte order mark
                        if (fileSettings.getCharset().equals(Charset.forName("UTF-8"))) {
                            writer.write('\uFEFF');
                        }
                        writer.write("id");
                        writer.write('\t' + data.getItemTypeLabel(false).toLowerCase());
                        if (hasNOccurrencesColumn) {
                            writer.write('\t' + data.getLinkTypeLabel1().toLowerCase());
                        }
                        if (hasNCitationsColumn) {
                            writer.write("\tcitations");
                        }
                        writer.write('\t' + (data.getAnalysisType() == 6 ? "links" : "total link strength"));
                        writer.newLine();
                        for (int i = 0; i < bibMapPreprocessor.getNItems(); i++) {
                            // Ids are written 1-based, so internal id 0 becomes 1.
                            writer.write(FileParser.formatInt(ids[i] + 1));
                            writer.write('\t' + FileParser.formatString(labels[i]));
                            if (hasNOccurrencesColumn) {
                                writer.write('\t' + FileParser.formatInt(nOccurrences[i]));
                            }
                            if (hasNCitationsColumn) {
                                writer.write('\t' + FileParser.formatInt(nCitations[i]));
                            }
                            // Two decimals under the same rule that picks the decimal renderer in
                            // the table, otherwise none. A strength of 12.5 is written with 2
                            // decimals under fractional counting and with 0 decimals otherwise.
                            writer.write('\t' + FileParser.formatDouble(totalNCooccurrences[i], (useDecimalFormatTotalNCooccurrencesColumn ? 2 : 0)));
                            writer.newLine();
                        }
                        writer.close();
                    } catch (IOException exception) {
                        JOptionPane.showMessageDialog(this, "Error while writing file: " + exception.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                    // The directory is remembered even when writing failed.
                    directorySettings.setCurrentDirectory(file.getParentFile());
                }
            }
        } else if (source == exportRelationsItem) {
            exportFileChooser.setCurrentDirectory(directorySettings.getCurrentDirectory());
            exportFileChooser.setSelectedFile(new File(""));
            int option = exportFileChooser.showOpenDialog(this, "Export " + data.getLinkTypeLabel5(), "Export", "Export " + data.getLinkTypeLabel5().toLowerCase());
            if (option == JFileChooser.APPROVE_OPTION) {
                File file = checkFileToSave(exportFileChooser.getSelectedFile(), ((AdvancedFileFilter)exportFileChooser.getFileFilter()).getExtension());
                if (file != null) {
                    // Removes the unselected items from the bibliographic map preprocessor
                    CoOccurrenceMapPreprocessor bibMapPreprocessor = (CoOccurrenceMapPreprocessor)data.getBibMapPreprocessor().clone();
                    int[] ids = bibMapPreprocessor.getIds();
                    for (int i = 0; i < itemTableModel.getRowCount(); i++) {
                        if (!(Boolean)itemTableModel.getValueAt(i, 0)) {
                            bibMapPreprocessor.removeItem(ids[i]);
                        }
                    }                    
                    try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), fileSettings.getCharset()))) {
                        // Writes one line per non-zero sparse element: the 1-based index of the
                        // outer list, the 1-based item id, and the integer value.
                        writer.write(data.getLinkTypeLabel4().toLowerCase() + " id");
                        writer.write('\t' + data.getItemTypeLabel(false).toLowerCase() + " id");
                        writer.write("\tfrequency");
                        writer.newLine();
                        ArrayList<SparseMatrixElementInteger>[] occurrences = bibMapPreprocessor.getOccurrences();
                        // Outer index i comes from the array position and the item from the
                        // element's index field. For example, element index 4 with value 2 in list
                        // 0 gives the line "1, 5, 2".
                        for (int i = 0; i < occurrences.length; i++) {
                            ArrayList<SparseMatrixElementInteger> sparseMatrixElements = occurrences[i];
                            for (int j = 0; j < sparseMatrixElements.size(); j++) {
                                writer.write(FileParser.formatInt(i + 1));
                                writer.write('\t' + FileParser.formatInt(sparseMatrixElements.get(j).index + 1));
                                writer.write('\t' + FileParser.formatInt(sparseMatrixElements.get(j).value));
                                writer.newLine();
                            }
                        }
                        writer.close();
                    } catch (IOException exception) {
                        JOptionPane.showMessageDialog(this, "Error while writing file: " + exception.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                    directorySettings.setCurrentDirectory(file.getParentFile());
                }
            }
        }
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
        Component source = (Component)e.getSource();
        // Opens the menu only when the modifiers are exactly the right button. A right-press with
        // Shift or Ctrl held has extra bits set and is ignored.
        if (e.getModifiers() == InputEvent.BUTTON3_MASK) {
            // The menu appears at the press point on whichever component was clicked, the table or
            // the scroll pane.
            contextMenu.show(source, e.getX(), e.getY());
            contextMenu.setInvoker(source);
        }
    }

    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Appends the extension unless the file already has exactly that one. For example, under the
     * txt filter "results" becomes "results.txt". Returns null when the file exists and
     * the user declines to replace it, and callers then skip the export.
     */
    private File checkFileToSave(File file, String filterExtension) {
        String fileExtension = AdvancedFileFilter.getExtension(file);
        if (fileExtension == null || !fileExtension.equals(filterExtension)) {
            file = new File(file.getPath() + "." + filterExtension);
        }
        boolean replaceFile = true;
        // Asks only when a file of that name exists, and only a Yes answer allows it to be
        // overwritten.
        if (file.exists()) {
            int option = JOptionPane.showOptionDialog(this, "The file '" + FileParser.formatFileNameForErrorMessage(file.getName()) + "' already exists. Do you want to replace it?", "Replace File", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
            replaceFile = option == JOptionPane.YES_OPTION;
        }
        // Returns the file when it did not exist or the user agreed to replace it; otherwise
        // returns null, so nothing is written.
        if (!file.exists() || file.exists() && replaceFile) {
            return file;
        }
        return null;
    }

}
