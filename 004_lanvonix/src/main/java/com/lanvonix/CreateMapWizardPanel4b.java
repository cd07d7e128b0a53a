/*
 * A wizard step that lists the documents read by the "3bc" panel in a sortable table with a
 * checkbox per row, lets the user uncheck documents, and on finish builds the map preprocessor
 * from the rest. enterPanelNext clones the data from panel 3bc and fills the table on the Swing
 * event thread. exitPanelNext requires at least one checked row and stores the unchecked row
 * indices in that clone. exitPanelFinish first runs exitPanelNext, removes those documents from a
 * cloned document set, picks an analysis from the fields the reader has, trims items and hands the
 * data to the wizard as its results. A right-click popup checks or unchecks every row.
 */
package com.lanvonix;

import com.lanvonix.mappreprocessor.Thesaurus;
import com.lanvonix.mappreprocessor.bibmap.BibCoupDocumentsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.BibliographicMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.COCIFileParser;
import com.lanvonix.mappreprocessor.bibmap.CitDocumentsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CoAuthorshipAuthorsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CoAuthorshipOrganizationsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CoOccurrenceKeywordsMapPreprocessor;
import com.lanvonix.mappreprocessor.bibmap.CrossrefFileParser;
import com.lanvonix.mappreprocessor.bibmap.Document;
import com.lanvonix.mappreprocessor.bibmap.Documents;
import com.lanvonix.mappreprocessor.bibmap.EuropePMCFileParser;
import com.lanvonix.mappreprocessor.bibmap.OCCFileParser;
import com.lanvonix.mappreprocessor.bibmap.WikidataFileParser;
import com.lanvonix.wizard.WizardPanel;
import com.lanvonix.wizard.WizardPanelInputException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.table.DefaultTableModel;

import org.pushingpixels.substance.api.renderer.SubstanceDefaultTableCellRenderer;

public class CreateMapWizardPanel4b extends WizardPanel implements ActionListener, MouseListener {
	public final static String IDENTIFIER = "4b";
	
	private JLabel nDocumentsLabel;
	
	private DefaultTableModel documentTableModel;
	private JTable documentTable;
	private JScrollPane documentScrollPane;
	
	private JMenuItem selectAllItem;
	private JMenuItem deselectAllItem;
	
	private JPopupMenu contextMenu;
	
	/**
	 * Null until enterPanelNext runs and again after resetPanel; holds the clone made in
	 * enterPanelNext, so setters called here act on that clone rather than on the object panel 3bc
	 * returns.
	 */
	private CreateMapWizardDataBibliographicMap data;
	
	private FileSettings fileSettings;
	
	public CreateMapWizardPanel4b(FileSettings fileSettings) {
		super(IDENTIFIER, "Verify retrieved documents");
		// Lets the wizard finish from this step, which runs exitPanelFinish to build the results.
		setFinishable(true);
		
		this.fileSettings = fileSettings;
		
		nDocumentsLabel = new JLabel();
		
		documentTableModel = new DefaultTableModel() {
			// The class comes from the value in row 0, so the Boolean in column 0 makes JTable
			// draw a checkbox. A null in row 0 falls back to String.
			public Class getColumnClass(int c) {
				if(getValueAt(0, c) == null) {
					return String.class;
				}
				
				return getValueAt(0, c).getClass();
			}
			
			// Only the checkbox column can be edited; every other column is read-only.
			public boolean isCellEditable(int row, int column) {
				if(column == 0) {
					return true;
				}
				
				return false;
			}
		};
		
		documentTable = new JTable(documentTableModel);
		// Sorting reorders only the view, so model row i still matches document i, which
		// getDeselectedDocuments relies on.
		documentTable.setAutoCreateRowSorter(true);
		documentTable.setRowSelectionAllowed(false);
		documentTable.setColumnSelectionAllowed(false);
		documentTable.setCellSelectionEnabled(false);
		documentTable.setFocusable(false);
		
		ToolTipManager.sharedInstance().unregisterComponent(documentTable);
		ToolTipManager.sharedInstance().unregisterComponent(documentTable.getTableHeader());
		
		// The listener is also added to the scroll pane so the right-click menu opens on the empty
		// area below the rows too.
		documentTable.addMouseListener(this);

		documentScrollPane = new JScrollPane(documentTable);
		documentScrollPane.addMouseListener(this);
		
		selectAllItem = new JMenuItem("Select all documents");
		selectAllItem.addActionListener(this);
		
		deselectAllItem = new JMenuItem("Deselect all documents");
		deselectAllItem.addActionListener(this);
		
		contextMenu = new JPopupMenu();
		contextMenu.add(selectAllItem);
		contextMenu.add(deselectAllItem);
		
		setLayout(new BorderLayout(0, 6));
		
		add(nDocumentsLabel, BorderLayout.NORTH);
		add(documentScrollPane, BorderLayout.CENTER);
	}

	public Object getNextPanelIdentifier() {
		return "5b";
	}
	
	public void enterPanelNext() {
		// The panel registered as "3bc" must be a CreateMapWizardPanel3bc or this cast fails.
		CreateMapWizardPanel3bc panel3bc = (CreateMapWizardPanel3bc)getWizard().getPanel("3bc");
		
		data = panel3bc.getData().clone();
		
		Documents documents = data.getBibFileReader().getDocuments();
		
		final int nDocuments = data.getBibFileReader().getDocuments().getNDocuments();
		
		final String[] columnNames = { "Selected", "Authors", "Title", "Source", "Year", "Volume", "Issue", "Pages", "Citations", "References" };
		
		final Object[][] rowData = new Object[nDocuments][10];
		
		for(int i = 0; i < nDocuments; i++) {
			Document document = documents.getDocument(i);
			
			// Every row starts checked, so coming back to this panel through Next discards earlier
			// unchecking.
			rowData[i][0] = new Boolean(true);
			rowData[i][1] = document.authors.isEmpty() ? "[no authors]" : String.join("; ", document.authors);
			rowData[i][2] = document.title;
			rowData[i][3] = document.source == null ? "[no source]" : document.source;
			// A year of -1 means no year. Years are stored as text, so the year sort compares
			// strings, which orders four-digit years like numbers.
			rowData[i][4] = document.year == -1 ? "[no year]" : "" + document.year;
			rowData[i][5] = document.volume;
			rowData[i][6] = document.issue;
			
			// Pages are joined as begin-end: begin "12" and end "19" give "12-19", only end "19"
			// gives "19", only begin "12" gives "12", and neither leaves null.
			String page = document.beginPage;
			
			if(document.endPage != null) {
				if(page != null) {
					page += "-";
				}
				else {
					page = "";
				}
				
				page += document.endPage;
			}
			
			rowData[i][7] = page;
			
			// The counts are stored as numbers rather than text, so JTable can sort and render
			// these columns numerically.
			rowData[i][8] = document.nCitations;
			rowData[i][9] = document.references.size();
		}
		
		// The rows are built first on the calling thread; the Swing components are updated only on
		// the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				nDocumentsLabel.setText(nDocuments + " document" + (nDocuments > 1 ? "s have" : " has") + " been retrieved.");
				
				// setDataVector replaces all rows and makes JTable rebuild its columns, which
				// drops earlier widths and renderers, so they are set again after this call.
				documentTableModel.setDataVector(rowData, columnNames);
				
				// The default order is by Year (column 4), newest first.
				documentTable.getRowSorter().setSortKeys(Arrays.asList(new RowSorter.SortKey[] { new RowSorter.SortKey(4, SortOrder.DESCENDING) } ));
				
				// With auto-resize off, the preferred widths below are kept and a horizontal
				// scroll bar appears when the columns are wider than the view.
				documentTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
				
				documentTable.getColumnModel().getColumn(0).setPreferredWidth(50);	
				documentTable.getColumnModel().getColumn(1).setPreferredWidth(200);
				documentTable.getColumnModel().getColumn(2).setPreferredWidth(200);
				documentTable.getColumnModel().getColumn(3).setPreferredWidth(130);
				documentTable.getColumnModel().getColumn(4).setPreferredWidth(65);
				documentTable.getColumnModel().getColumn(5).setPreferredWidth(65);
				documentTable.getColumnModel().getColumn(6).setPreferredWidth(65);
				documentTable.getColumnModel().getColumn(7).setPreferredWidth(65);
				documentTable.getColumnModel().getColumn(8).setPreferredWidth(65);
				documentTable.getColumnModel().getColumn(9).setPreferredWidth(65);
				
				// right-align numbers
				
				SubstanceDefaultTableCellRenderer rightRenderer = new SubstanceDefaultTableCellRenderer();
				// Only the text columns 4 to 7 get this renderer; columns 8 and 9 hold numbers,
				// which JTable's default renderer already right-aligns.
				rightRenderer.setHorizontalAlignment(SubstanceDefaultTableCellRenderer.RIGHT);
				
				documentTable.getColumnModel().getColumn(4).setCellRenderer(rightRenderer);	
				documentTable.getColumnModel().getColumn(5).setCellRenderer(rightRenderer);	
				documentTable.getColumnModel().getColumn(6).setCellRenderer(rightRenderer);	
				documentTable.getColumnModel().getColumn(7).setCellRenderer(rightRenderer);	
				
				// Scrolls back to the top-left corner after a reload.
				documentScrollPane.getHorizontalScrollBar().setValue(0);
				documentScrollPane.getVerticalScrollBar().setValue(0);
			}
		});
	}
	
	public void exitPanelNext() throws Throwable {
		// check documents selected
		
		int nDocuments = 0;
		
		// The loop stops at the first checked row, because only whether one exists matters. The
		// cast relies on column 0 always holding a Boolean.
		for(int i = 0; i < documentTableModel.getRowCount() && nDocuments < 1; i++) {
			if(((Boolean)documentTableModel.getValueAt(i, 0)).booleanValue()) {
				nDocuments++;
			}
		}
		
		if(nDocuments < 1) {
			// Throwing here stops the wizard from leaving the panel and shows this message.
			throw new WizardPanelInputException("At least one document must be selected.");
		}
		
		// set deselected
		
		data.setDeselectedDocuments(getDeselectedDocuments());
	}

	public void exitPanelFinish() throws Throwable {
		// Runs the selection check first and stores the deselected indices in data, which are used
		// just below.
		exitPanelNext();
		
		// Documents are removed from the clone rather than from the set the reader returns.
		Documents documents = data.getBibFileReader().getDocuments().clone();
		
		// The indices are model row numbers, which equal document positions because the rows were
		// filled in document order.
		documents.removeDocuments(data.getDeselectedDocuments());
		
		BibliographicMapPreprocessor bibMapPreprocessor;
		
		// The branches are tried in order and the first field found picks the analysis: authors
		// (type 0), affiliations (1), both kinds of keywords (3), author keywords only (4),
		// database keywords only (5), and otherwise bibliographic coupling of documents (11).
		if(data.getBibFileReader().hasAuthorsField()) {
			data.setAnalysisType(0);
			
			// For data sources 8, 9, 12, 13 and 14, each source's own parser shortens first names,
			// and the result is written back into each document's authors list. Source 14 reaches
			// the final else branch.
			if(data.getDataSource() == 8 || data.getDataSource() == 9 || data.getDataSource() == 12 || data.getDataSource() == 13 || data.getDataSource() == 14) {
				if(data.getReduceFirstNamesToInitials()) {
					for(int i = 0; i < documents.getNDocuments(); i++) {
						ArrayList<String> authors = documents.getDocument(i).authors;
					
						for(int j = 0; j < authors.size(); j++) {
							String authorName = authors.get(j);
							
							String cleanedAuthorName;
							
							if(data.getDataSource() == 8) {
								cleanedAuthorName = CrossrefFileParser.reduceFirstNamesToInitials(authorName);
							}
							else if(data.getDataSource() == 9) {
								cleanedAuthorName = EuropePMCFileParser.reduceFirstNamesToInitials(authorName);
							}
							else if(data.getDataSource() == 12) {
								cleanedAuthorName = OCCFileParser.reduceFirstNamesToInitials(authorName);
							}
							else if(data.getDataSource() == 13) {
								cleanedAuthorName = COCIFileParser.reduceFirstNamesToInitials(authorName);
							}
							else {
								cleanedAuthorName = WikidataFileParser.reduceFirstNamesToInitials(authorName);
							}
							
							authors.set(j, cleanedAuthorName);
						}
					}
				}
			}
			
			// Optionally drops documents that have more than the configured number of authors.
			if(data.getIgnoreDocumentsBasedOnNAuthors()) {
				documents.removeDocumentsBasedOnNAuthors(data.getMaxNAuthorsPerDocument());
			}
			
			bibMapPreprocessor = new CoAuthorshipAuthorsMapPreprocessor(documents, data.getFractionalCounting(), new Thesaurus(fileSettings), CreateMapWizardDataBibliographicMap.ANONYMOUS_AUTHOR_STRINGS);
		}
		else if(data.getBibFileReader().hasAffiliationsField()) {
			data.setAnalysisType(1);
			
			if(data.getIgnoreDocumentsBasedOnNOrganizations()) {
				documents.removeDocumentsBasedOnNOrganizations(data.getMaxNOrganizationsPerDocument());
			}
			
			bibMapPreprocessor = new CoAuthorshipOrganizationsMapPreprocessor(documents, data.getFractionalCounting(), new Thesaurus(fileSettings));
		}
		else if(data.getBibFileReader().hasAuthorKeywordsField() && data.getBibFileReader().hasDatabaseKeywordsField()) {
			data.setAnalysisType(3);
			
			bibMapPreprocessor = new CoOccurrenceKeywordsMapPreprocessor(documents, data.getFractionalCounting(), new Thesaurus(fileSettings), true, true);
		}
		else if(data.getBibFileReader().hasAuthorKeywordsField()) {
			data.setAnalysisType(4);
			
			bibMapPreprocessor = new CoOccurrenceKeywordsMapPreprocessor(documents, data.getFractionalCounting(), new Thesaurus(fileSettings), true, false);
		}
		else if(data.getBibFileReader().hasDatabaseKeywordsField()) {
			data.setAnalysisType(5);
			
			bibMapPreprocessor = new CoOccurrenceKeywordsMapPreprocessor(documents, data.getFractionalCounting(), new Thesaurus(fileSettings), false, true);
		}
		else {
			data.setAnalysisType(11);
			
			bibMapPreprocessor = new BibCoupDocumentsMapPreprocessor(documents, data.getFractionalCounting());
		}
		
		bibMapPreprocessor.performAnalysis();
		
		// Fewer than three items cannot form a map, so the finish is refused and the message names
		// the item type.
		if(bibMapPreprocessor.getNItems() < 3) {
			String itemType = data.getItemTypeLabel(true).toLowerCase();
			
			throw new WizardPanelInputException("Insufficient number of " + itemType + ". There must be at least three " + itemType + ".");
		}
		
		// remove items based on minimum total number of occurrences

		if(data.getAnalysisType() != 6 && data.getAnalysisType() != 11) {
			// The recorded threshold is 5, but the one applied is capped at the third-highest
			// count, so the three most frequent items still reach it. For example, sorted counts
			// [1,2,2,4,7] give index 2, value 2, and a threshold of min(5,2)=2. The earlier check
			// ensures at least three entries.
			int minTotalNOccurrences = 5;
			
			data.setMinTotalNOccurrences(minTotalNOccurrences);
			
			int[] sortedTotalNOccurrences = bibMapPreprocessor.getNOccurrences();
			
			Arrays.sort(sortedTotalNOccurrences);
			
			bibMapPreprocessor.removeItemsBasedOnNOccurrences(Math.min(minTotalNOccurrences, sortedTotalNOccurrences[sortedTotalNOccurrences.length - 3]));
		}
		
		// Caps the map at 1000 items: 1500 items leaves 1000 after removing 500 by total link
		// strength, while 800 items removes none.
		int nItems = Math.min(1000, bibMapPreprocessor.getNItems());
		
		data.setNItems(nItems);
		
		bibMapPreprocessor.removeItemsBasedOnTotalLinkStrength(bibMapPreprocessor.getNItems() - nItems);
		
		// For the document-based analyses, the preprocessor's labels are refreshed after the
		// removals above.
		if(data.getAnalysisType() == 6) {
			((CitDocumentsMapPreprocessor)bibMapPreprocessor).updateLabels();
		}
		else if(data.getAnalysisType() == 11) {
			((BibCoupDocumentsMapPreprocessor)bibMapPreprocessor).updateLabels();
		}
		
		data.setBibMapPreprocessor(bibMapPreprocessor);
		
		// The data, now holding the preprocessor, becomes the wizard's final result.
		getWizard().setResults(data);
	}
	
	public void exitPanelCancel() {}
	
	public void resetPanel() {
		// Clears the clone; the next enterPanelNext rebuilds it from panel 3bc.
		data = null;
	}

	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		
		if(source == selectAllItem) {
			// Works on the model, so every row is changed whatever the current sort order; each
			// setValueAt notifies the table to repaint.
			for(int i = 0; i < documentTableModel.getRowCount(); i++) {
				documentTableModel.setValueAt(true, i, 0);
			}
		}
		else if(source == deselectAllItem) {
			for(int i = 0; i < documentTableModel.getRowCount(); i++) {
				documentTableModel.setValueAt(false, i, 0);
			}
		}
	}

	public void mouseClicked(MouseEvent e) {}

	public void mouseEntered(MouseEvent e) {}

	public void mouseExited(MouseEvent e) {}

	public void mousePressed(MouseEvent e) {
		Component source = (Component)e.getSource();
		
		// The popup opens only when the modifiers equal exactly the right-button mask, so a right
		// press with Shift held does nothing.
		if(e.getModifiers() == MouseEvent.BUTTON3_MASK) {
			contextMenu.show(source, e.getX(), e.getY());
			contextMenu.setInvoker(source);
		}
	}

	public void mouseReleased(MouseEvent e) {}
	
	/**
	 * Returns null before enterPanelNext has run or after resetPanel.
	 */
	public CreateMapWizardDataBibliographicMap getData() {
		return data;
	}
	
	/**
	 * Collects unchecked model rows in ascending order: with rows 0 to 4 and rows 1 and 3
	 * unchecked, it returns [1, 3].
	 */
	public int[] getDeselectedDocuments() {
		ArrayList<Integer> deselectedDocuments = new ArrayList<Integer>();
		
		for(int i = 0; i < documentTableModel.getRowCount(); i++) {
			if(!((Boolean)documentTableModel.getValueAt(i, 0)).booleanValue()) {
				deselectedDocuments.add(i);
			}
		}
		
		return deselectedDocuments.stream().mapToInt(index -> index).toArray();
	}
}
