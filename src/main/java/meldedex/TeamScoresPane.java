/*
 * Shows a read-only table of every team that has pilots, one row per pilot, with the team's rank,
 * name and score on its first pilot's row and a blank row between teams. The model works out both
 * the row count and each cell by walking competition.getTeams() the same way, so the two methods
 * must stay in step. Non-zero scores show with one decimal place and zero scores as blank cells.
 * Copy is offered from a right-click menu while paste does nothing.
 */
package meldedex;

import java.awt.Event;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;

public class TeamScoresPane extends AbstractMeldeDexEditorPanel {
	private static final int MIN_ROWS = 0;

	private static final int RANK_COL = 0;
	private static final int TEAM_NAME_COL = 1;
	private static final int PILOTNAME_COL = 2;
	private static final int PILOTSCORE_COL = 3;
	private static final int TEAMSCORE_COL = 4;

	/**
	 * Six columns; the trailing unnamed one never gets a value from getValueAt and, at width 2000
	 * with auto-resize off, pads the table to the right.
	 */
	private String[] colNames = {"", "Team name", "Pilot name", "Pilot score", "Team score", ""};
	private int[] colWidths = {35, 250, 150, 80, 80, 2000};

	/**
	 * Set to exactly one fraction digit in the constructor, so 42 shows as "42.0" and 7.86 as
	 * "7.9", in the default locale's style.
	 */
	private NumberFormat defaultFormatter = NumberFormat.getNumberInstance();

	private JPopupMenu popupMenu;
	private JMenuItem copyMenuItem;

	private ExcelAdapter excelAdapter;


	public TeamScoresPane(Competition competition) {
		this.competition = competition;

		this.tableModel = new TeamScoresTableModel();
		table = new MeldeDexTable(tableModel);
		configureColumnWidths();
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

		this.setLayout(new GridBagLayout());
		super.add(scrollPane, new GridBagConstraints
				(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(3, 3, 3, 3), 0, 0));

		excelAdapter = new ExcelAdapter(table) {
			@Override
			public void pasteAction() {
				// disable paste action
				return;
			}
		};

		table.addMouseListener(new MouseAdapter(){
			@Override
			public void mousePressed(MouseEvent e) {
				// Swing reports the popup trigger on press on some platforms and on release on
				// others, so both events share one handler.
				mouseReleased(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					Point p = e.getPoint();
					int rowNumber = table.rowAtPoint(p);
					int[] selRows = table.getSelectedRows();

					// make sure the row clicked is included in the selection:
					// if right mouse button was clicked on a non-selected row
					// then select that row by itself
					boolean clickedInSelection = false;
					for (int i = 0; i < selRows.length; i++) {
						if (rowNumber == selRows[i]) {
							clickedInSelection = true;
							break;
						}
					}
					if (!clickedInSelection) {
						table.clearSelection();
						table.getSelectionModel().setSelectionInterval(rowNumber, rowNumber);
						int colNumber = table.columnAtPoint(p);
						table.changeSelection(rowNumber, colNumber, false, false);
					}
					showPopupMenu(e);
				}
			}
		});

		defaultFormatter.setMinimumFractionDigits(1);
		defaultFormatter.setMaximumFractionDigits(1);
	}

	@Override
	public AbstractTableModel getTableModel() { return tableModel; }

	private void configureColumnWidths() {
		for (int i = 0; i < colWidths.length; i++) {
			table.getColumnModel().getColumn(i).setPreferredWidth(colWidths[i]);
		}
	}

	protected void showPopupMenu(MouseEvent e) {
		if (popupMenu == null) {
			popupMenu = new JPopupMenu();
			copyMenuItem = new JMenuItem(new AbstractAction("Copy") {
				public void actionPerformed(ActionEvent arg0) {
					excelAdapter.copyAction();
				}
			});
			copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK));

			popupMenu.add(copyMenuItem);
		}
		popupMenu.show(e.getComponent(), e.getX(), e.getY());
	}

	private class TeamScoresTableModel extends AbstractTableModel {

		/**
		 * Reapplies the preferred widths after a structure change, which can rebuild the columns
		 * with default widths.
		 */
		@Override
		public void fireTableStructureChanged() {
			super.fireTableStructureChanged();
			configureColumnWidths();
		}

		public int getColumnCount() {
			return colNames.length;
		}
		/**
		 * Teams with no pilots add nothing; every other team adds its pilot count, plus one
		 * separator row unless it is the first counted team, so teams of 2 and 3 pilots give 2 + 1
		 * + 3 = 6 rows.
		 */
		public int getRowCount() {
			int rowCount = 0;
			if (competition == null || competition.getTeams() == null) return 0;

			for (Team team : competition.getTeams()) {
				if (team.getPilotList() == null || team.getPilotList().size() == 0) continue;
				if (rowCount > 0) rowCount++;		// account for the blank row between teams
				rowCount += team.getPilotList().size();
			}

			if (rowCount < 0) rowCount = 0;
			return rowCount;
		}
		public String getColumnName(int col) {
			return colNames[col];
		}
		/**
		 * Walks the same layout as getRowCount, with index as the current row. Rank, team name and
		 * team score answer only on a team's first row, pilot name and score on each pilot row,
		 * and the row after a team's last pilot is the blank separator. Rank is the team's
		 * position among counted teams in getTeams order. With teams of 2 and 3 pilots, row 2 is
		 * the separator and row 3, column 0 returns rank 2.
		 */
		public Object getValueAt(int row, int col) {
			int index = 0;
			int rank = 0;
			for (Team team : competition.getTeams()) {
				if (team.getPilotList() == null || team.getPilotList().size() == 0) continue; // not counted in getRowCount
				rank++;
				if (index == row) {
					if (col == RANK_COL) return rank;
					if (col == TEAM_NAME_COL) return team.getName();
					if (col == TEAMSCORE_COL) {
						double score = team.getTeamScore();
						// A zero score renders as an empty cell rather than "0.0".
						if (score == 0) return null;
						else return defaultFormatter.format(score);
					}
				}
				for (Competitor pilot : team.getPilotList()) {
					if (index == row) {
						if (col == PILOTNAME_COL) return pilot.getFullName();
						if (col == PILOTSCORE_COL) {
							double score = pilot.calculateTotalScore();
							if (score == 0) return null;
							else return defaultFormatter.format(score);
						}
					}
					index++;
				}
				if (index == row) {
					// blank separator row between teams
					return null;
				}
				index++;
			}
			return null;
		}
		public boolean isCellEditable(int row, int col) { return false; }
		public void setValueAt(Object value, int row, int col) { }
	}
}
