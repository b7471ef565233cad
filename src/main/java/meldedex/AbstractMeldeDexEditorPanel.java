package meldedex;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Base class of the editor panels shown in the tabs of the main window.
 * Each panel shows the competition data in a table.
 */
public abstract class AbstractMeldeDexEditorPanel extends JPanel {

	protected Competition competition;
	protected MeldeDexTable table;
	protected AbstractTableModel tableModel;

	public MeldeDexTable getTable() {
		return table;
	}

	public AbstractTableModel getTableModel() {
		return tableModel;
	}

	/**
	 * Takes the new competition (after New, Open and Add results) and rebuilds the table.
	 */
	public void dataStructureChanged(Competition competition) {
		this.competition = competition;
		tableModel.fireTableStructureChanged();
	}

	public void dataChanged() {
		tableModel.fireTableDataChanged();
	}

	/**
	 * Called when the panel's tab is selected: brings the table up to date with the data.
	 */
	public void updatePanel() {
		dataStructureChanged(competition);
	}

	/**
	 * Ends an open cell edit, keeping the edited value.
	 */
	public void stopEditing() {
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
	}

	/**
	 * Shows column names that hold "\n" (e.g. "Total\nTime") on two lines.
	 */
	public void setMultilineTableHeaders() {
		final TableCellRenderer renderer = table.getTableHeader().getDefaultRenderer();
		for (int i = 0; i < table.getColumnCount(); i++) {
			table.getColumnModel().getColumn(i).setHeaderRenderer(new TableCellRenderer() {
				@Override
				public Component getTableCellRendererComponent(JTable aTable, Object value, boolean isSelected,
						boolean hasFocus, int row, int col) {
					String text = value == null ? "" : value.toString();
					if (text.contains("\n")) {
						text = "<html><center>" + text.replace("\n", "<br>") + "</center></html>";
					}
					return renderer.getTableCellRendererComponent(aTable, text, isSelected, hasFocus, row, col);
				}
			});
		}
	}

	/**
	 * The table of the editor panels.
	 */
	public static class MeldeDexTable extends JTable {
		public MeldeDexTable(TableModel tableModel) {
			super(tableModel);
		}
	}
}
