package meldedex;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;

/**
 * A table showing the competitor start list: for each round,
 * the pilots in each group.
 */
public class StartListPane extends AbstractMeldeDexEditorPanel {

	private final static int roundHeaderRows = 2;
	private final static int groupHeaderRows = 3;
	private final static int numColumns = 4; // number of groups across

	private List<List<String>> tableData;

	private ExcelAdapter excelAdapter;

	private JPopupMenu popupMenu;
	private int groupsSortOrder = 1;

	/**
	 * Constructs the start list table for a competition.
	 * 
	 * @param competition The competition to show the start list for
	 */
	public StartListPane(Competition competition) {
		this.competition = competition;
		tableModel = new StartListTableModel();
		table = new MeldeDexTable(tableModel);
		JScrollPane scrollPane = new JScrollPane(table);

		setLayout(new GridBagLayout());
		super.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(3, 3, 3, 3), 0, 0));

		configureTableData();

		excelAdapter = new ExcelAdapter(table) { 
			public void pasteAction() {
				// do not enable paste action for the start list
			}
		};

		// Listen for context menu (right-click) and show menu if request comes on the table
		table.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e){
				mouseReleased(e);
			}
			public void mouseReleased(MouseEvent e){
				if (e.isPopupTrigger()){
					Point p = e.getPoint();
					int rowNumber = table.rowAtPoint(p);
					int[] selRows = table.getSelectedRows();
					boolean clickedInSelection = false;
					for (int i = 0;i < selRows.length; i++) {
						if (rowNumber == selRows[i]) {
							clickedInSelection = true;
							break;
						}
					}
					if (!clickedInSelection) {
						table.clearSelection();
						table.getSelectionModel().setSelectionInterval(rowNumber,rowNumber);
						int colNumber = table.columnAtPoint(p);
						table.changeSelection(rowNumber, colNumber, false, false);
					}
					showPopupMenu(e);
					return;
				}
			}
		});
	}

	/**
	 * Returns the TableModel associated with the table.
	 * Calling tableModel.fireTableStructureChanged()
	 * will cause the start list to be rebuilt.
	 * @return the table model
	 */
	@Override
	public AbstractTableModel getTableModel() {
		return tableModel;
	}

	/**
	 * Builds the start list rows.
	 */
	private void configureTableData() {
		tableData = new ArrayList<List<String>>();
		for (int roundIndex=0;roundIndex < competition.getNumberOfRounds();roundIndex++){
			tableData.add(null);
			ArrayList<String> rowData = new ArrayList<String>();
			rowData.add(String.format("_ Round %s - %s", roundIndex + 1,
					competition.getRoundTask(roundIndex).getDescription()));
			tableData.add(rowData);
			// batch up to numColumns groups for each row
			int nGroups = competition.getGroupCount(roundIndex);
			int groupNumber = 1;
			while (groupNumber <= nGroups) {
				List<CompetitorGroup> groupBatch = new ArrayList<CompetitorGroup>();
				int maxGroupSizeInBatch = 0;
				for (int i = 0;i < numColumns && groupNumber <= nGroups; i++, groupNumber++) {
					groupBatch.add(new CompetitorGroup(competition, groupNumber, roundIndex, groupsSortOrder));
					if (groupBatch.get(i).getCompetitorCount() > maxGroupSizeInBatch) {
						maxGroupSizeInBatch = groupBatch.get(i).getCompetitorCount();
					}
				}
				// finished batch of groups for up to numColumns; print it
				tableData.add(null); // space between rows
				rowData = new ArrayList<String>();
				for (CompetitorGroup aGroup: groupBatch) {
					rowData.add(String.format("_______ Group %s _______", aGroup.getGroupName()));
				}
				tableData.add(rowData);
				for (int pilotIndex = 0;pilotIndex < maxGroupSizeInBatch; pilotIndex++) {
					rowData = new ArrayList<String>();
					for (CompetitorGroup aGroup: groupBatch) {
						Competitor pilot = aGroup.getCompetitor(pilotIndex);
						rowData.add(pilot == null ? null : pilot.getFullName());
					}
					tableData.add(rowData);
				}
			} // for each batch (row) of groups in this round
		} // for each round
	}

	/**
	 * Sets the sort order used for the groups and rebuilds the table.
	 * @param sortOrder Sort order passed to each CompetitorGroup
	 */
	public void sortGroups(int sortOrder) {
		groupsSortOrder = sortOrder;
		tableModel.fireTableStructureChanged();
	}

	/**
	 * Shows a copy popup menu when the user right-clicks
	 * @param e the mouse event
	 */
	protected void showPopupMenu(MouseEvent e) {
		if (popupMenu == null) {
			popupMenu = new JPopupMenu();

			JMenuItem copyMenuItem = new JMenuItem(new AbstractAction("Copy") {
				public void actionPerformed(ActionEvent evt) {
					excelAdapter.copyAction();
				}
			});

			copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_C, KeyEvent.CTRL_MASK));
			popupMenu.add(copyMenuItem);
		}

		popupMenu.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * Implements TableModel for the start list
	 */
	private class StartListTableModel extends AbstractTableModel {

		@Override
		public void fireTableStructureChanged() {
			configureTableData();
			super.fireTableStructureChanged();
		}
		@Override
		public void fireTableDataChanged() {
			configureTableData();
			super.fireTableDataChanged();
		}
		public int getColumnCount() {
			return numColumns;
		}

		public int getRowCount() {
			return tableData.size();
		}

		@Override
		public String getColumnName(int col) {
			return "";
		}

		public Object getValueAt(int row, int col) {
			if (tableData.get(row) == null)
				return null;
			if (tableData.get(row).size() <= col)
				return null;
			else
				return tableData.get(row).get(col);
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			return false;
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			// set is disabled
		}
	}

}
