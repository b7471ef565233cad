/*
 * Exercises the pilot registration JTable directly. Cells are typed through the cell editor,
 * selected rows or single cells are removed through the table's DELETE_ROWS action, and
 * tab-separated blocks are pasted and copied through the ctrl V and ctrl C key bindings. Each
 * check reads the Competition back, so the tests cover how table edits reach Competitor objects.
 */
package meldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

import javax.swing.JTable;
import javax.swing.KeyStroke;

import org.junit.Test;

public class PilotListTest {

	/**
	 * Editing goes through editCellAt and stopCellEditing, the same path a user's typing takes, so
	 * the model's own checks run on the text. Gui.idle follows, so the caller asserts only after
	 * the edit has been handled. In these tests column 1 is the first name, column 2 the last
	 * name, and column 6 the team.
	 */
	private static void type(JTable table, int row, int col, String text) throws Exception {
		Gui.later(() -> {
			table.editCellAt(row, col);
			((javax.swing.JTextField) table.getEditorComponent()).setText(text);
			// stopCellEditing commits the editor's text to the table model. Without it, the value
			// would stay in the editor.
			table.getCellEditor().stopCellEditing();
		});
		Gui.idle();
	}

	@Test
	public void typedPilotsAreAddedEditedAndDeleted() throws Exception {
		MeldeDex editor = Gui.start();
		JTable table = editor.getRegistrationPane().getTable();
		Competition c = editor.getCompetition();
		type(table, 0, 1, "Anna");
		type(table, 0, 2, "Berg");
		// Row 1 gets only a last name, which makes a pilot named "Cole".
		type(table, 1, 2, "Cole");
		type(table, 1, 6, "Red");
		assertEquals("[Anna Berg, Cole]", c.getCompetitorList().toString());
		assertEquals("Red", c.getCompetitor(1).getTeamName());
		// A first name alone on a new row adds a third pilot, "Anna", because the full name
		// differs from Anna Berg. Clearing the last name afterwards keeps that pilot.
		type(table, 2, 1, "Anna");
		type(table, 2, 2, "");
		assertEquals(3, c.getCompetitorCount());
		// A last name of Cole alone repeats the existing pilot "Cole", so a Duplicate Name dialog
		// appears and the count stays at 3.
		type(table, 3, 2, "Cole");
		Gui.click("Duplicate Name", "OK");
		assertEquals(3, c.getCompetitorCount());

		Gui.onEdt(() -> table.changeSelection(1, 1, false, false));
		// Run through Gui.later because the action opens a confirmation that lists the pilots to
		// remove, here "2. Cole".
		Gui.later(() -> table.getActionMap().get("DELETE_ROWS").actionPerformed(null));
		assertTrue(Gui.message(Gui.dialog("Remove pilots")).contains("2. Cole"));
		Gui.click("Remove pilots", "OK");
		assertEquals("[Anna Berg, Anna]", c.getCompetitorList().toString());
		// Cole was the only pilot with a team, so removing him leaves no teams.
		assertFalse(c.haveTeams());
	}

	@Test
	public void deleteClearsTheCtrlSelectedCellsOnly() throws Exception {
		MeldeDex editor = Gui.start();
		Competition c = Gui.contest();
		JTable table = editor.getRegistrationPane().getTable();
		Gui.onEdt(() -> {
			table.changeSelection(0, 4, false, false);
			// With the toggle flag true, cell (2, 6) is added as a second selected cell instead of
			// extending a range. DELETE_ROWS therefore sees two separate cells and leaves row 1
			// untouched.
			table.changeSelection(2, 6, true, false);
			table.getActionMap().get("DELETE_ROWS").actionPerformed(null);
		});
		assertEquals("", c.getCompetitor(2).getFrequency());
		assertEquals("2", c.getCompetitor(1).getFrequency()); // the row in between keeps its data
		assertEquals("Red", c.getCompetitor(1).getTeamName());
	}

	@Test
	public void pastedSpreadsheetBlockBecomesPilotsAndCopyFillsTheClipboard() throws Exception {
		MeldeDex editor = Gui.start();
		JTable table = editor.getRegistrationPane().getTable();
		Gui.onEdt(() -> {
			// Each line has four tab-separated values. Pasted at row 0, column 1, they fill first
			// name, last name, class and frequency for two rows.
			StringSelection block = new StringSelection("Anna\tBerg\tOpen\t1\nBen\tCole\tSport\t2\n");
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(block, block);
			table.changeSelection(0, 1, false, false);
			table.getActionForKeyStroke(KeyStroke.getKeyStroke("ctrl V")).actionPerformed(
					new java.awt.event.ActionEvent(table, 0, "Paste"));
		});
		// Any edit the paste left open is ended, so the model values are final before they are
		// read.
		Gui.onEdt(() -> editor.getRegistrationPane().stopEditing());
		Competition c = editor.getCompetition();
		assertEquals(2, c.getCompetitorCount());
		assertEquals("Ben Cole", c.getCompetitor(1).getFullName());
		assertEquals("Sport", c.getCompetitor(1).getCompetitorClass());
		assertEquals("2", c.getCompetitor(1).getFrequency());
		assertEquals("Anna Berg", c.getCompetitor(0).getFullName());

		Gui.onEdt(() -> {
			table.changeSelection(0, 1, false, false);
			// The extend flag selects the rectangle from (0, 1) to (1, 3). Copy writes it with
			// tabs between columns and a newline after each row.
			table.changeSelection(1, 3, false, true);
			table.getActionForKeyStroke(KeyStroke.getKeyStroke("ctrl C")).actionPerformed(
					new java.awt.event.ActionEvent(table, 0, "Copy"));
		});
		String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		assertEquals("Anna\tBerg\tOpen\nBen\tCole\tSport\n", copied);
	}
}
