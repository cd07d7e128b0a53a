/*
 * The last step of a term-map wizard, where the user checks which terms to keep. On entry it
 * clones the data of step "6c", trims its noun phrases to the chosen number, and shows them in a
 * sortable table. Each row has a check box, the occurrence count and a relevance score scaled so
 * that the scores average 1. A right-click menu selects or deselects every row, or exports the
 * checked terms or the document-term relations to a tab-separated file. Each export works on a
 * clone of the preprocessor. Finishing needs at least three checked terms, removes the unchecked
 * ones from the data and passes the data to the wizard.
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
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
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

public class CreateMapWizardPanel7c extends WizardPanel implements ActionListener, MouseListener {
	public static final String IDENTIFIER = "7c";
	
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

	private CreateMapWizardDataTermMap data;
	
	public CreateMapWizardPanel7c(DirectorySettings directorySettings, FileSettings fileSettings, DecimalFormat integerFormat, DecimalFormat decimalFormat) {
		super(IDENTIFIER, "Verify selected terms");

		setFinishable(true);
	
		this.directorySettings = directorySettings;
		this.fileSettings = fileSettings;
		
		this.integerFormat = integerFormat;
		this.decimalFormat = decimalFormat;

		termTableModel = new DefaultTableModel() {
			// Takes each column's class from its first-row value, so the Boolean column is drawn
			// as check boxes and the number columns sort as numbers. A null first value falls back
			// to String.
			public Class getColumnClass(int c) {
				if (getValueAt(0, c) == null) 
					return String.class;
				else
					return getValueAt(0, c).getClass();
			}
			
			// Only the "Selected" check box column can be edited.
			public boolean isCellEditable(int row, int column) {
				if (column == 0)
					return true;
				else
					return false;
			}
		};
		termTable = new JTable(termTableModel);
		// The row sorter lets the user sort by clicking a column header. Selection and focus are
		// switched off so that only the check boxes react to clicks.
		termTable.setAutoCreateRowSorter(true);
		termTable.setRowSelectionAllowed(false);
		termTable.setColumnSelectionAllowed(false);
		termTable.setCellSelectionEnabled(false);
		termTable.setFocusable(false);
		ToolTipManager.sharedInstance().unregisterComponent(termTable);
		ToolTipManager.sharedInstance().unregisterComponent(termTable.getTableHeader());
		// The listener is on both the table and the scroll pane. Right clicks below the last row
		// reach the scroll pane, so the context menu opens there too.
		termTable.addMouseListener(this);
		termScrollPane = new JScrollPane(termTable);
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
		exportFileChooser.setFileFilter(new AdvancedFileFilter("csv", "Comma-separated values files"));
		exportFileChooser.setFileFilter(new AdvancedFileFilter("txt", "Text files"));
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(termScrollPane);
	}
	
	public Object getNextPanelIdentifier() {
		// No panel follows this one, so the wizard can only finish from here.
		return null;
	}

	public void enterPanelNext() {
		CreateMapWizardPanel6c panel6c = (CreateMapWizardPanel6c)getWizard().getPanel("6c");
		
		// The busy description is shown while the scores are computed and cleared at the end of
		// this method.
		getWizard().setBusyDescription("Calculating relevance scores...");
		
		data = panel6c.getData().clone();
		// Removes the difference between the current noun phrase count and the chosen term count.
		// For example, 1000 phrases with 600 terms chosen removes 400.
		data.getTermMapPreprocessor().removeIrrelevantNPs(data.getTermMapPreprocessor().getNNPs() - data.getNTerms(), 2, data.getBinaryCounting());
		
		String[] terms = data.getTermMapPreprocessor().getNPs();
		int[] totalNOccurrences = data.getTermMapPreprocessor().getNPTotalOccurrenceFrequencies(data.getBinaryCounting());
		double[] relevanceScores = data.getTermMapPreprocessor().getNPRelevanceScores(2, data.getBinaryCounting());
		
		// Divides each score by the mean, so the mean becomes 1. For example, scores 1, 2 and 3
		// have mean 2 and become 0.5, 1 and 1.5.
		double meanRelevanceScores = 0;
		for (int i = 0; i < relevanceScores.length; i++)
			meanRelevanceScores += relevanceScores[i];
		meanRelevanceScores /= relevanceScores.length;
		for (int i = 0; i < relevanceScores.length; i++)
			relevanceScores[i] /= meanRelevanceScores;

		final String[] columnNames = { "Selected", "Term", "Occurrences", "Relevance" };
		// One row per remaining term, and every row starts checked.
		final Object[][] tableData = new Object[data.getTermMapPreprocessor().getNNPs()][columnNames.length];
		for (int i = 0; i < data.getTermMapPreprocessor().getNNPs(); i++) {
			tableData[i][0] = new Boolean(true);
			tableData[i][1] = terms[i];
			tableData[i][2] = new Integer(totalNOccurrences[i]);
			tableData[i][3] = new Double(relevanceScores[i]);
		}
		
		// The table is filled on the event dispatch thread after the scores have been computed.
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
					termTableModel.setDataVector(tableData, columnNames);
					// Toggling twice sorts the relevance column in descending order.
					termTable.getRowSorter().toggleSortOrder(3);
					termTable.getRowSorter().toggleSortOrder(3);
					
					// Renderers and widths are set after setDataVector, because replacing the data
					// rebuilds the table's columns and would discard earlier settings.
					termTable.getColumnModel().getColumn(2).setCellRenderer(new NumberTableCellRenderer(integerFormat));
					termTable.getColumnModel().getColumn(3).setCellRenderer(new NumberTableCellRenderer(decimalFormat));
					
					// Splits 470 pixels by the given fractions, giving widths of 70, 211, 94 and
					// 94 after truncation.
					int totalWidth = 470;
					termTable.getColumnModel().getColumn(0).setPreferredWidth((int)(0.15*totalWidth));
					termTable.getColumnModel().getColumn(1).setPreferredWidth((int)(0.45*totalWidth));
					termTable.getColumnModel().getColumn(2).setPreferredWidth((int)(0.20*totalWidth));
					termTable.getColumnModel().getColumn(3).setPreferredWidth((int)(0.20*totalWidth));
					
					// Scrolls back to the top so that a fresh entry does not keep an old scroll
					// position.
					termScrollPane.getVerticalScrollBar().setValue(0);
				}
			}
		);
		
		getWizard().setBusyDescription(null);
	}

	public void exitPanelNext() {
	}

	public void exitPanelFinish() throws Throwable {
		int nTerms = 0;
		// Counting stops at three, since only "at least three" has to be known.
		for (int i = 0; i < termTableModel.getRowCount() && (nTerms < 3); i++) {
			if (((Boolean)termTableModel.getValueAt(i, 0)).booleanValue())
				nTerms++;
		}
		if (nTerms < 3) {
			throw new WizardPanelInputException("At least three terms must be selected.");
		}
		
		// Rows are read through the model, not the view, so the current sort order does not affect
		// which terms are removed. Terms are removed by their text in column 1.
		for (int i = 0; i < termTableModel.getRowCount(); i++) {
			if (!((Boolean)termTableModel.getValueAt(i, 0)).booleanValue())
				data.getTermMapPreprocessor().removeNP((String)termTableModel.getValueAt(i, 1));
		}

		getWizard().setResults(data);
	}

	public void exitPanelCancel() {
	}

	public void resetPanel() {
		data = null;
	}
	
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		
		if (source == selectAllItem) {
			// Each setValueAt call notifies the table, so the check boxes update at once.
			for (int i = 0; i < termTableModel.getRowCount(); i++)
				termTableModel.setValueAt(new Boolean(true), i, 0);
		}
		else if (source == deselectAllItem) {
			for (int i = 0; i < termTableModel.getRowCount(); i++) 
				termTableModel.setValueAt(new Boolean(false), i, 0);
		}
		else if (source == exportTermsItem) {
			exportFileChooser.setCurrentDirectory(directorySettings.getCurrentDirectory());
			exportFileChooser.setSelectedFile(new File(""));
			int option = exportFileChooser.showOpenDialog(this, "Export Selected Terms", "Export", "Export selected terms");
			if (option == JFileChooser.APPROVE_OPTION) {
				File file = exportFileChooser.getSelectedFile();
				
				// Appends the active filter's extension when the name has none or a different one.
				// For example, "terms" becomes "terms.txt", and "terms.csv" under the txt filter
				// becomes "terms.csv.txt".
				String fileExtension = AdvancedFileFilter.getExtension(file);
				String filterExtension = ((AdvancedFileFilter)exportFileChooser.getFileFilter()).getExtension();
				if (fileExtension == null || !fileExtension.equals(filterExtension))
					file = new File(file.getPath() + "." + filterExtension);

				// An existing file is only overwritten after the user answers yes.
				if (file.exists()) {
					option = JOptionPane.showOptionDialog(this, "The file '" + FileParser.formatFileNameForErrorMessage(file.getName()) + "' already exists. Do you want to replace it?", "Replace File", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
				}

				if (!file.exists() || (file.exists() && option == JOptionPane.YES_OPTION)) {
					// Remove the deselected terms from a clone so that the wizard data stays unchanged.
					TermMapPreprocessor termMapPreprocessor = (TermMapPreprocessor)data.getTermMapPreprocessor().clone();
					for (int i = 0; i < termTableModel.getRowCount(); i++) {
						if (!((Boolean)termTableModel.getValueAt(i, 0)).booleanValue()) {
							termMapPreprocessor.removeNP((String)termTableModel.getValueAt(i, 1));
						}
					}

					String[] terms = termMapPreprocessor.getNPs();
					int[] totalNOccurrences = termMapPreprocessor.getNPTotalOccurrenceFrequencies(data.getBinaryCounting());
					double[] relevanceScores = termMapPreprocessor.getNPRelevanceScores(2, data.getBinaryCounting());
									
					// The scores are recomputed and scaled on the reduced set, so an exported
					// score is relative to the checked terms only and can differ from the one
					// shown in the table.
					double meanRelevanceScores = 0;
					for (int i = 0; i < relevanceScores.length; i++)
						meanRelevanceScores += relevanceScores[i];
					meanRelevanceScores /= relevanceScores.length;
					for (int i = 0; i < relevanceScores.length; i++)
						relevanceScores[i] /= meanRelevanceScores;
					
					// The writer uses the charset from the file settings and closes itself at the
					// end of the try block. Columns are tab-separated whatever the chosen
					// extension.
					try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), fileSettings.getCharset()))) {
						writer.write("id");
						writer.write("\tterm");
						writer.write("\toccurrences");
						writer.write("\trelevance score");
						writer.newLine();
						for (int i = 0; i < termMapPreprocessor.getNNPs(); i++) {
							// Ids start at 1 and follow the preprocessor's order of the remaining
							// terms, not the table's sort order.
							writer.write(FileParser.formatInt(i + 1));
							writer.write('\t' + FileParser.formatString(terms[i]));
							writer.write('\t' + FileParser.formatInt(totalNOccurrences[i]));
							writer.write('\t' + FileParser.formatDouble(relevanceScores[i]));
							writer.newLine();
						}
						writer.close();
					}
					catch (IOException exception) {
						// A write error is shown in a dialog and does not stop the panel.
						JOptionPane.showMessageDialog(this, "Error while writing file: " + exception.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					}

					// The directory is remembered after the write attempt, whether or not it
					// succeeded.
					directorySettings.setCurrentDirectory(file.getParentFile());
				}
			}
		}
		else if (source == exportRelationsItem) {
			exportFileChooser.setCurrentDirectory(directorySettings.getCurrentDirectory());
			exportFileChooser.setSelectedFile(new File(""));
			int option = exportFileChooser.showOpenDialog(this, "Export Document-Term Relations", "Export", "Export document-term relations");
			if (option == JFileChooser.APPROVE_OPTION) {
				File file = exportFileChooser.getSelectedFile();
				
				String fileExtension = AdvancedFileFilter.getExtension(file);
				String filterExtension = ((AdvancedFileFilter)exportFileChooser.getFileFilter()).getExtension();
				if (fileExtension == null || !fileExtension.equals(filterExtension))
					file = new File(file.getPath() + "." + filterExtension);

				if (file.exists()) {
					option = JOptionPane.showOptionDialog(this, "The file '" + FileParser.formatFileNameForErrorMessage(file.getName()) + "' already exists. Do you want to replace it?", "Replace File", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
				}

				if (!file.exists() || (file.exists() && option == JOptionPane.YES_OPTION)) {
					// Remove the deselected terms from a clone so that the wizard data stays unchanged.
					TermMapPreprocessor termMapPreprocessor = (TermMapPreprocessor)data.getTermMapPreprocessor().clone();
					for (int i = 0; i < termTableModel.getRowCount(); i++) {
						if (!((Boolean)termTableModel.getValueAt(i, 0)).booleanValue()) {
							termMapPreprocessor.removeNP((String)termTableModel.getValueAt(i, 1));
						}
					}
					
					try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), fileSettings.getCharset()))) {
						writer.write("document id");
						writer.write("\tterm id");
						// With binary counting the frequency column is left out of the header and
						// of every row.
						if (!data.getBinaryCounting())
							writer.write("\tfrequency");
						writer.newLine();
						
						Vector<SparseMatrixElementInteger>[] occurrenceMatrix = termMapPreprocessor.getNPOccurrenceMatrix(1);
						// Each array entry is one document, and its elements give a term index and
						// a count. Both ids are written starting at 1, so document 0 with term
						// index 4 is written as "1" and "5".
						for (int i = 0; i < occurrenceMatrix.length; i++) {
							Vector<SparseMatrixElementInteger> sparseMatrixElements = occurrenceMatrix[i];
							for (int j = 0; j < sparseMatrixElements.size(); j++) {
								writer.write(FileParser.formatInt(i + 1));
								writer.write('\t' + FileParser.formatInt(sparseMatrixElements.get(j).index + 1));
								if (!data.getBinaryCounting())
									writer.write('\t' + FileParser.formatInt(sparseMatrixElements.get(j).value));
								writer.newLine();
							}
						}
						writer.close();
					}
					catch (IOException exception) {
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

		// The menu opens only when the modifiers equal exactly the right-button mask. A right
		// press while a key such as Shift is held does not open it.
		if (e.getModifiers() == InputEvent.BUTTON3_MASK) {
			contextMenu.show(source, e.getX(), e.getY());
			contextMenu.setInvoker(source);
		}
	}

	public void mouseReleased(MouseEvent e) {
	}
}
