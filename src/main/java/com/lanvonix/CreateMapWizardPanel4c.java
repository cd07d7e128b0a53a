/*
 * Shows the documents from panel 3cd in a sortable table with a check box per row, all checked at
 * first. enterPanelNext copies that panel's data and posts the table contents to the Swing event
 * thread, and a right-click menu checks or clears every row. On Next, exitPanelNext turns the
 * unchecked model rows into document indices and stores them in the copy, refusing the step when
 * none stay checked. Finishing also runs term extraction through CreateMapWizardPanel5c, and
 * resetPanel drops the copy until enterPanelNext runs again.
 */
package com.lanvonix;

import com.lanvonix.mappreprocessor.bibmap.Document;
import com.lanvonix.mappreprocessor.bibmap.Documents;
import com.lanvonix.wizard.WizardPanel;
import com.lanvonix.wizard.WizardPanelInputException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Wizard step that shows the documents retrieved through an API; the documents that the user
 * deselects are left out of the term extraction.
 */
public class CreateMapWizardPanel4c extends WizardPanel implements ActionListener
{
	public static final String IDENTIFIER = "4c";

	private JLabel nDocumentsLabel;
	private DefaultTableModel documentTableModel;
	private JTable documentTable;
	private JMenuItem selectAllItem;
	private JMenuItem deselectAllItem;
	/**
	 * Copy of panel 3cd's data; deselections are stored here, not in the original.
	 */
	private CreateMapWizardDataTermMap data;

	public CreateMapWizardPanel4c()
	{
		super(IDENTIFIER, "Verify retrieved documents");
		setFinishable(true);

		nDocumentsLabel = new JLabel();

		documentTableModel = new DefaultTableModel()
		{
			// Boolean gives a check box column; only that column can be edited.
			@Override
			public Class<?> getColumnClass(int column)
			{
				// Read from the first row: year is stored as text, so that column sorts as
				// strings, and a null cell makes its column String.
				return (getValueAt(0, column) == null) ? String.class : getValueAt(0, column).getClass();
			}

			@Override
			public boolean isCellEditable(int row, int column)
			{
				return column == 0;
			}
		};
		documentTable = new JTable(documentTableModel);
		// Sorting changes only the view; model rows keep the document order that
		// getDeselectedDocuments relies on.
		documentTable.setAutoCreateRowSorter(true);
		// Clicking a row does not highlight it; only the check box cell reacts as an editor.
		documentTable.setRowSelectionAllowed(false);
		documentTable.setFocusable(false);
		JScrollPane documentScrollPane = new JScrollPane(documentTable);

		selectAllItem = new JMenuItem("Select all documents");
		selectAllItem.addActionListener(this);
		deselectAllItem = new JMenuItem("Deselect all documents");
		deselectAllItem.addActionListener(this);
		final JPopupMenu contextMenu = new JPopupMenu();
		contextMenu.add(selectAllItem);
		contextMenu.add(deselectAllItem);
		MouseAdapter contextMenuListener = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				if (SwingUtilities.isRightMouseButton(e))
					contextMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		};
		documentTable.addMouseListener(contextMenuListener);
		// Also on the scroll pane, so a right-click below the last row opens the menu too.
		documentScrollPane.addMouseListener(contextMenuListener);

		setLayout(new BorderLayout(0, 6));
		add(nDocumentsLabel, BorderLayout.NORTH);
		add(documentScrollPane, BorderLayout.CENTER);
	}

	@Override
	public Object getNextPanelIdentifier()
	{
		return CreateMapWizardPanel5c.IDENTIFIER;
	}

	@Override
	public void enterPanelNext()
	{
		CreateMapWizardPanel3cd panel3cd = (CreateMapWizardPanel3cd)getWizard().getPanel(CreateMapWizardPanel3cd.IDENTIFIER);
		// A copy, so deselections made here leave panel 3cd's data unchanged.
		data = panel3cd.getData().clone();

		Documents documents = data.getBibFileReader().getDocuments();
		final int nDocuments = documents.getNDocuments();
		final String[] columnNames = {"Selected", "Authors", "Title", "Source", "Year", "Citations"};
		// Rows are built before invokeLater; the Runnable captures the final arrays.
		final Object[][] rowData = new Object[nDocuments][];
		for (int i = 0; i < nDocuments; i++)
		{
			Document document = documents.getDocument(i);
			// Placeholders fill missing authors, source and year (-1), and the year becomes text.
			rowData[i] = new Object[] {Boolean.TRUE, document.authors.isEmpty() ? "[no authors]" : String.join("; ", document.authors), document.title,
				(document.source == null) ? "[no source]" : document.source, (document.year == -1) ? "[no year]" : "" + document.year, document.nCitations};
		}

		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				nDocumentsLabel.setText(nDocuments + " document" + (nDocuments > 1 ? "s have" : " has") + " been retrieved.");
				documentTableModel.setDataVector(rowData, columnNames);
				// Widths for the selected, authors, title and source columns; year and citations
				// keep the default.
				documentTable.getColumnModel().getColumn(0).setPreferredWidth(60);
				documentTable.getColumnModel().getColumn(1).setPreferredWidth(150);
				documentTable.getColumnModel().getColumn(2).setPreferredWidth(250);
				documentTable.getColumnModel().getColumn(3).setPreferredWidth(130);
			}
		});
	}

	@Override
	public void exitPanelNext() throws Throwable
	{
		int[] deselectedDocuments = getDeselectedDocuments();
		// With every row unchecked, for example 3 of 3, the lengths match and the step is refused.
		if (deselectedDocuments.length == documentTableModel.getRowCount())
			throw new WizardPanelInputException("At least one document must be selected.");
		data.setDeselectedDocuments(deselectedDocuments);
	}

	/**
	 * Extracts the terms from the titles and abstracts of the selected documents and keeps the
	 * default share of them.
	 */
	@Override
	public void exitPanelFinish() throws Throwable
	{
		// Validates and stores the deselections before extraction.
		exitPanelNext();

		CreateMapWizardPanel5c panel5c = (CreateMapWizardPanel5c)getWizard().getPanel(CreateMapWizardPanel5c.IDENTIFIER);
		panel5c.extractTerms(data.clone(), data.getDeselectedDocuments(), data.getTextFields(), data.getIgnoreStructuredAbstractLabels(), data.getIgnoreCopyrightStatements());
		CreateMapWizardPanel3cb.finishWithDefaults(getWizard(), panel5c.getData().clone());
	}

	@Override
	public void exitPanelCancel()
	{
	}

	@Override
	public void resetPanel()
	{
		data = null;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Select-all writes true into column 0 of every row; deselect-all writes false.
		for (int i = 0; i < documentTableModel.getRowCount(); i++)
			documentTableModel.setValueAt(e.getSource() == selectAllItem, i, 0);
	}

	public CreateMapWizardDataTermMap getData()
	{
		return data;
	}

	/**
	 * The rows of the model are the documents in their order, whatever the sorting of the view.
	 */
	private int[] getDeselectedDocuments()
	{
		ArrayList<Integer> deselectedDocuments = new ArrayList<Integer>();
		for (int i = 0; i < documentTableModel.getRowCount(); i++)
			if (!(Boolean)documentTableModel.getValueAt(i, 0))
				deselectedDocuments.add(i);
		// With 5 rows and rows 1 and 3 unchecked, the result is [1, 3].
		return deselectedDocuments.stream().mapToInt(index -> index).toArray();
	}
}
