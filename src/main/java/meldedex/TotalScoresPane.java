/*
 * Lists the competitors in the order competition.getCompetitorAtPosition gives, one read-only row
 * each, with place, name, one score column per round, penalty, total, percent and a wide empty
 * filler column. The inner table model holds no data of its own: every call reads the shared
 * competition field, which the base class replaces in dataStructureChanged before firing. Each
 * structure change makes JTable rebuild its columns, so the model's fireTableStructureChanged sets
 * the widths and two-line headers again afterwards. Copying goes through one ExcelAdapter, reached
 * by Ctrl+C or by the Copy item of a right-click popup, and its paste is switched off.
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

/**
 * Total scores: the pilots in finishing order with their round scores,
 * dropped scores in parentheses, penalties, totals and percents.
 */
public class TotalScoresPane extends AbstractMeldeDexEditorPanel {

	/**
	 * Columns after the rounds are found by offset from FIRST_ROUND_COL plus the round count: with
	 * 5 rounds, penalty is column 7, total 8, percent 9 and the filler 10.
	 */
	private static final int PLACE_COL = 0;
	private static final int NAME_COL = 1;
	private static final int FIRST_ROUND_COL = 2;

	/**
	 * Configured at the end of the constructor: one decimal for scores, whole numbers for F3K
	 * round scores, two decimals for percents, all without grouping, so a total prints as 2881.0
	 * rather than 2,881.0.
	 */
	private NumberFormat scoreFormatter = NumberFormat.getNumberInstance();
	private NumberFormat f3kFormatter = NumberFormat.getIntegerInstance();
	private NumberFormat percentFormatter = NumberFormat.getNumberInstance();

	/**
	 * Created on the first right click in showPopupMenu and then reused.
	 */
	private JPopupMenu popupMenu;
	private JMenuItem copyMenuItem;

	/**
	 * Used both by its own Ctrl+C key binding and by the popup menu's Copy item.
	 */
	private ExcelAdapter excelAdapter;

	public TotalScoresPane(Competition competition) {
		this.competition = competition;

		this.tableModel = new TotalScoresTableModel();
		table = new MeldeDexTable(tableModel);
		// With automatic resizing off, columns keep their preferred widths and the always-shown
		// horizontal scroll bar reaches the round columns when there are many.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Needs competition set first, because the column layout depends on its round count.
		configureColumnWidths();

		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

		this.setLayout(new GridBagLayout());
		super.add(scrollPane, new GridBagConstraints
				(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(3, 3, 3, 3), 0, 0));

		// A no-op pasteAction leaves Ctrl+V without effect, matching the model, which refuses
		// edits and ignores setValueAt.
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
				// Platforms differ in whether the press or the release is the popup trigger (the
				// press under X11, for example), so both events take the same path.
				mouseReleased(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					Point p = e.getPoint();
					int rowNumber = table.rowAtPoint(p);
					int[] selRows = table.getSelectedRows();

					// make sure the row clicked is included in the selection
					boolean clickedInSelection = false;
					for (int i = 0; i < selRows.length; i++) {
						if (rowNumber == selRows[i]) {
							clickedInSelection = true;
							break;
						}
					}
					// A right click inside a multi-row selection keeps it, so Copy takes all those
					// rows; a click outside makes the clicked cell the whole selection, so Copy
					// takes the row under the mouse.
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

		scoreFormatter.setMinimumFractionDigits(1);
		scoreFormatter.setMaximumFractionDigits(1);
		scoreFormatter.setGroupingUsed(false);
		f3kFormatter.setGroupingUsed(false);
		percentFormatter.setMinimumFractionDigits(2);
		percentFormatter.setMaximumFractionDigits(2);
		percentFormatter.setGroupingUsed(false);
	}

	@Override
	public AbstractTableModel getTableModel() { return tableModel; }

	/**
	 * Assumes the column model has getColumnCount() columns, nRounds + 6; the filler column's 2000
	 * pixels keep the table wider than the view while resizing is off.
	 */
	private void configureColumnWidths() {
		int nRounds = competition.getNumberOfRounds();
		table.getColumnModel().getColumn(PLACE_COL).setPreferredWidth(35);
		table.getColumnModel().getColumn(NAME_COL).setPreferredWidth(200);
		for (int i = FIRST_ROUND_COL; i < FIRST_ROUND_COL + nRounds; i++) {
			table.getColumnModel().getColumn(i).setPreferredWidth(60);
		}
		table.getColumnModel().getColumn(FIRST_ROUND_COL + nRounds).setPreferredWidth(100);
		table.getColumnModel().getColumn(FIRST_ROUND_COL + nRounds + 1).setPreferredWidth(80);
		table.getColumnModel().getColumn(FIRST_ROUND_COL + nRounds + 2).setPreferredWidth(70);
		table.getColumnModel().getColumn(FIRST_ROUND_COL + nRounds + 3).setPreferredWidth(2000);
		// Must run after the widths, on the current columns, because the header renderers are set
		// per column and a structure change replaces the columns.
		setMultilineTableHeaders();
	}

	protected void showPopupMenu(MouseEvent e) {
		if (popupMenu == null) {
			popupMenu = new JPopupMenu();
			copyMenuItem = new JMenuItem(new AbstractAction("Copy") {
				public void actionPerformed(ActionEvent arg0) {
					excelAdapter.copyAction();
				}
			});
			// The key that works on the table itself is the Ctrl+C binding ExcelAdapter
			// registered; this accelerator is set on the menu item.
			copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK));

			popupMenu.add(copyMenuItem);
		}
		popupMenu.show(e.getComponent(), e.getX(), e.getY());
	}

	private class TotalScoresTableModel extends AbstractTableModel {

		@Override
		public void fireTableStructureChanged() {
			// The superclass call comes first so JTable has rebuilt its columns before
			// configureColumnWidths sizes them.
			super.fireTableStructureChanged();
			configureColumnWidths();
		}

		public int getColumnCount() {
			// place, name, rounds, penalty, total, percent and an empty filler column
			return competition.getNumberOfRounds() + 6;
		}

		public int getRowCount() {
			return competition.getCompetitorCount();
		}

		public String getColumnName(int col) {
			int nRounds = competition.getNumberOfRounds();
			if (col == PLACE_COL) return "";
			if (col == NAME_COL) return "Name";
			// Round headers are numbered from 1 (col - 1, since rounds start at column 2); column
			// 4 is round index 2 and shows 3, with the task's short name on a second line when it
			// has one.
			if (col < FIRST_ROUND_COL + nRounds) {
				// named as the round columns of the flight matrix
				String shortTaskName = competition.getRoundTask(col - FIRST_ROUND_COL).getShortName();
				if (shortTaskName == null || shortTaskName.length() == 0)
					return String.format("%d", col - 1);
				return String.format("%d\n%s", col - 1, shortTaskName);
			}
			if (col == FIRST_ROUND_COL + nRounds) return "Penalty";
			if (col == FIRST_ROUND_COL + nRounds + 1) return "Total";
			if (col == FIRST_ROUND_COL + nRounds + 2) return "Percent";
			return "";
		}

		public Object getValueAt(int row, int col) {
			int nRounds = competition.getNumberOfRounds();
			Competitor pilot = competition.getCompetitorAtPosition(row);
			// The place is just the row position plus 1, so every row gets its own place number.
			if (col == PLACE_COL) return String.valueOf(row + 1);
			if (col == NAME_COL) return pilot.getFullName();
			if (col < FIRST_ROUND_COL + nRounds) {
				int round = col - FIRST_ROUND_COL;
				// Rounds not yet flown stay blank instead of showing 0.
				if (!competition.isRoundFlown(round)) return "";
				// A negative round score is shown as 0; F3K rounds are printed as whole numbers,
				// others with one decimal.
				double score = Math.max(0, pilot.getRoundScore(round));
				String s = competition.getRoundTask(round).isF3Ktask() ? f3kFormatter.format(score)
						: scoreFormatter.format(score);
				// Dropped rounds are shown in parentheses, such as (333) in the test contest.
				if (pilot.isDiscardRound(round)) return "(" + s + ")";
				return s;
			}
			if (col == FIRST_ROUND_COL + nRounds) {
				int penalty = pilot.getPenalty();
				// No penalty gives a blank cell; otherwise the sum and its rounds, so a 100
				// penalty set on round index 2 shows as 100 (3).
				if (penalty == 0) return "";
				return String.format("%d (%s)", penalty, pilot.getPenaltyRounds());
			}
			// The total always uses the one-decimal format, including in F3K contests.
			if (col == FIRST_ROUND_COL + nRounds + 1) return scoreFormatter.format(pilot.calculateTotalScore());
			if (col == FIRST_ROUND_COL + nRounds + 2) return percentFormatter.format(pilot.getPercent());
			return "";
		}

		/**
		 * The table is read-only: editing is refused and any set value is discarded.
		 */
		public boolean isCellEditable(int row, int col) { return false; }
		public void setValueAt(Object value, int row, int col) { }
	}
}
