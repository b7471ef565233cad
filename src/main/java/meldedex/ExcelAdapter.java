package meldedex;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * Copies table cells to the system clipboard and pastes them from it as
 * tab separated lines, the format a spreadsheet copies and pastes.
 * Binds Ctrl+C and Ctrl+V on the table.
 */
public class ExcelAdapter implements ActionListener {

	private final JTable table;

	public ExcelAdapter(JTable table) {
		this.table = table;
		table.registerKeyboardAction(this, "Copy", KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK, false),
				JComponent.WHEN_FOCUSED);
		table.registerKeyboardAction(this, "Paste", KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK, false),
				JComponent.WHEN_FOCUSED);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Copy")) {
			copyAction();
		} else if (e.getActionCommand().equals("Paste")) {
			pasteAction();
		}
	}

	/**
	 * Puts the selected cells on the clipboard, one tab separated line a row.
	 */
	public void copyAction() {
		int[] rows = table.getSelectedRows();
		int[] cols = table.getSelectedColumns();
		if (rows.length == 0 || cols.length == 0) {
			return;
		}
		StringBuilder text = new StringBuilder();
		for (int row : rows) {
			for (int i = 0; i < cols.length; i++) {
				if (i > 0) {
					text.append('\t');
				}
				Object value = table.getValueAt(row, cols[i]);
				text.append(value == null ? "" : value.toString());
			}
			text.append('\n');
		}
		StringSelection selection = new StringSelection(text.toString());
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
	}

	/**
	 * Sets the tab separated lines of the clipboard into the table from the
	 * selected top-left cell on.
	 */
	public void pasteAction() {
		int[] rows = table.getSelectedRows();
		int[] cols = table.getSelectedColumns();
		if (rows.length == 0 || cols.length == 0) {
			return;
		}
		String text;
		try {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			text = (String) clipboard.getData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			return;
		}
		String[] lines = text.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			String[] values = lines[i].split("\t", -1);
			for (int j = 0; j < values.length; j++) {
				int row = rows[0] + i;
				int col = cols[0] + j;
				if (row < table.getRowCount() && col < table.getColumnCount()) {
					table.setValueAt(values[j], row, col);
				}
			}
		}
	}
}
