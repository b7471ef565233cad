/*
 * Edits the Task List tab: the number of rounds through its text field, each round's task through
 * the table model, and the round order through the pane's buttons. Each change is checked on both
 * the table and the Competition. The second test checks that deleting a round resets the round
 * chosen on the Round Scores tab when that round no longer exists.
 */
package meldedex;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

/** Task List tab: number of rounds, a task per round, Move up, Move down, Delete. */
public class TaskListTest {

	/**
	 * Sets the text, then sends a FOCUS_LOST event to every focus listener of the field, as
	 * leaving the field would. Runs through Gui.later because a refused number opens a dialog.
	 */
	private static void rounds(JTextField field, String text) {
		Gui.later(() -> {
			field.setText(text);
			for (FocusListener l : field.getFocusListeners()) l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
		});
	}

	/** The pane's Move up, Move down and Delete buttons. */
	private static List<JButton> buttons(AbstractMeldeDexEditorPanel pane) {
		List<JButton> buttons = new ArrayList<>();
		for (Component b : pane.getComponents()) if (b instanceof JButton) buttons.add((JButton) b);
		return buttons;
	}

	@Test
	public void roundsTasksAndTheirOrderAreEdited() throws Exception {
		MeldeDex editor = Gui.start();
		Gui.tab("Task List");
		AbstractMeldeDexEditorPanel pane = editor.getTasksPane();
		JTable table = pane.getTable();
		Competition c = editor.getCompetition();
		List<JButton> buttons = buttons(pane);
		JTextField field = Gui.find(pane, JTextField.class, null);

		rounds(field, "3");
		Gui.idle();
		assertEquals(3, table.getRowCount());
		// Column 1 holds the task, and row 2, the third round, gets pool task 10.
		Gui.onEdt(() -> pane.getTableModel().setValueAt(Task.taskPool.get(10), 2, 1));
		assertEquals("\"G\" - Best 5 x 2:00", table.getValueAt(2, 1));
		Gui.onEdt(() -> {
			table.setRowSelectionInterval(2, 2);
			// Move up shifts the third round's task to round index 1, and the selection follows to
			// row 1. Move down then returns it to index 2.
			buttons.get(0).doClick();
		});
		assertEquals("\"G\" - Best 5 x 2:00", c.getRoundTask(1).getName());
		assertEquals(1, table.getSelectedRow());
		Gui.onEdt(() -> buttons.get(1).doClick());
		assertEquals("\"G\" - Best 5 x 2:00", c.getRoundTask(2).getName());
		Gui.onEdt(() -> {
			table.setRowSelectionInterval(0, 0);
			// Deleting the first row removes round 1, and the field drops to 2.
			buttons.get(2).doClick();
		});
		assertEquals("[\"B\" - Last 2 x 4:00, \"G\" - Best 5 x 2:00]", c.getTaskList().toString());
		assertEquals("2", field.getText());

		// 0 is refused with "Invalid entry", and the round count stays at 2.
		rounds(field, "0");
		Gui.click("Invalid entry", "OK");
		assertEquals(2, c.getNumberOfRounds());

		// with every task deleted (the Flight Matrix then fails on its round 1), a number of rounds does not hang
		Gui.later(() -> {
			table.setRowSelectionInterval(0, 1);
			buttons.get(2).doClick();
		});
		// With no tasks left, entering 3 must not hang, and the count stays at 0.
		rounds(field, "3");
		Gui.idle();
		assertEquals(0, c.getNumberOfRounds());
	}

	@Test
	public void deletingARoundWhileRoundScoresShowsTheLastRoundShowsRoundOne() throws Exception {
		MeldeDex editor = Gui.start();
		Competition c = Gui.contest();
		Gui.tab("Round Scores");
		// Round 5, the last one, is shown. After round 1 is deleted only 4 rounds remain, so the
		// selected index falls back to 0, which the spinner shows as 1.
		Gui.onEdt(() -> Gui.find(editor.getTimesPane(), JSpinner.class, null).setValue(5));
		Gui.tab("Task List");
		AbstractMeldeDexEditorPanel pane = editor.getTasksPane();
		List<JButton> buttons = buttons(pane);
		Gui.onEdt(() -> {
			pane.getTable().setRowSelectionInterval(0, 0);
			buttons.get(2).doClick();
		});
		assertEquals(4, c.getNumberOfRounds());
		assertEquals(0, c.getSelectedRoundIndex());
		Gui.tab("Round Scores");
		assertEquals(1, Gui.find(editor.getTimesPane(), JSpinner.class, null).getValue());
	}
}
