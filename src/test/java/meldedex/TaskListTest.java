package meldedex;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

/** Task List tab: number of rounds, a task per round, Move up, Move down, Delete. */
public class TaskListTest {

	private static void rounds(JTextField field, String text) {
		Gui.later(() -> {
			field.setText(text);
			for (FocusListener l : field.getFocusListeners()) l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
		});
	}

	@Test
	public void roundsTasksAndTheirOrderAreEdited() throws Exception {
		MeldeDex editor = Gui.start();
		Gui.tab("Task List");
		AbstractMeldeDexEditorPanel pane = editor.getTasksPane();
		JTable table = pane.getTable();
		Competition c = editor.getCompetition();
		List<JButton> buttons = new ArrayList<>(); // up, down, delete
		for (Component b : pane.getComponents()) if (b instanceof JButton) buttons.add((JButton) b);
		JTextField field = Gui.find(pane, JTextField.class, null);

		rounds(field, "3");
		Gui.idle();
		assertEquals(3, table.getRowCount());
		Gui.onEdt(() -> pane.getTableModel().setValueAt(Task.taskPool.get(10), 2, 1));
		assertEquals("\"G\" - Best 5 x 2:00", table.getValueAt(2, 1));
		Gui.onEdt(() -> {
			table.setRowSelectionInterval(2, 2);
			buttons.get(0).doClick();
		});
		assertEquals("\"G\" - Best 5 x 2:00", c.getRoundTask(1).getName());
		assertEquals(1, table.getSelectedRow());
		Gui.onEdt(() -> buttons.get(1).doClick());
		assertEquals("\"G\" - Best 5 x 2:00", c.getRoundTask(2).getName());
		Gui.onEdt(() -> {
			table.setRowSelectionInterval(0, 0);
			buttons.get(2).doClick();
		});
		assertEquals("[\"B\" - Last 2 x 4:00, \"G\" - Best 5 x 2:00]", c.getTaskList().toString());
		assertEquals("2", field.getText());

		rounds(field, "0");
		Gui.click("Invalid entry", "OK");
		assertEquals(2, c.getNumberOfRounds());
	}
}
