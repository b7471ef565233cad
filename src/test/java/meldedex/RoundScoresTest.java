/*
 * Works the Round Scores tab through its table model, its round spinner and its right-click popup
 * menu, on the contest loaded by Gui.contest. Values set on the model go through the same parsing
 * and limits as typed cells, and results are read back from Competitor objects and from the Total
 * Scores model. A call that raises a modal dialog runs through Gui.later and is followed by a
 * Gui.click on that dialog; other calls run through Gui.onEdt.
 */
package meldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.table.TableModel;

import org.junit.Test;

/** Round Scores tab: times, penalties, deleting scores, re-flights, moving pilots, regrouping. */
public class RoundScoresTest {

	/** Right-clicks the row and clicks the popup menu item. */
	private static void popup(JTable table, int row, String item) throws Exception {
		Gui.rightClick(table, row);
		// Right after the right-click, the open popup is the first element of the menu selection
		// path.
		JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
		for (Component c : menu.getComponents()) {
			// Matching with startsWith lets callers pass only the leading text of an item.
			if (c instanceof JMenuItem && ((JMenuItem) c).getText().startsWith(item)) {
				// A disabled item fails the test instead of being skipped silently.
				assertTrue(item + " is enabled", c.isEnabled());
				// The popup is hidden before the click, and the click goes through Gui.later, so a
				// dialog the item opens can be answered by later calls.
				Gui.later(() -> {
					menu.setVisible(false);
					((JMenuItem) c).doClick();
				});
			}
		}
		Gui.idle();
	}

	@Test
	public void timesAreEnteredInThreeFormatsAndCutToTheTaskMaximum() throws Exception {
		MeldeDex editor = Gui.start();
		Competition c = Gui.contest();
		Gui.tab("Round Scores");
		// The spinner selects round 3. Its task has a column named T-3 with a 3:00 maximum.
		Gui.onEdt(() -> Gui.find(editor.getTimesPane(), JSpinner.class, null).setValue(3));
		TableModel round = editor.getTimesPane().getTableModel();
		assertEquals("T-3\nMax 3:00", round.getColumnName(3));
		Competitor anna = c.getCompetitor(0);
		Gui.onEdt(() -> {
			// Row 1 is Anna. The three forms are plain seconds, minutes:seconds and
			// minutes.seconds, and all of them mean 83 s (1:23 is 60 + 23). getTaskTime takes a
			// zero-based round, so round 3 is index 2.
			round.setValueAt("83", 1, 1);
			round.setValueAt("1:23", 1, 2);
			round.setValueAt("1.23", 1, 3);
		});
		assertEquals(83, anna.getTaskTime(2, 0));
		assertEquals(83, anna.getTaskTime(2, 1));
		assertEquals(83, anna.getTaskTime(2, 2));
		// 5:00 is cut to the 3:00 maximum. Column 4 then shows the flight total of 180 + 83 + 83 =
		// 346 s, which is 5:46.
		Gui.onEdt(() -> round.setValueAt("5:00", 1, 1));
		assertEquals("3:00", round.getValueAt(1, 1));
		assertEquals("5:46", round.getValueAt(1, 4));

		Gui.later(() -> round.setValueAt("abc", 1, 1));
		Gui.click("Invalid Entry", "OK");
		// A seconds part of 75 is refused, and the stored time stays at 83.
		Gui.later(() -> round.setValueAt("1:75", 1, 2));
		Gui.click("Invalid Entry", "OK");
		assertEquals(83, anna.getTaskTime(2, 1)); // the refused entry keeps the time
		// Column 6 is the penalty. 150 is refused, so the earlier 100 stays, while 200 is
		// accepted.
		Gui.later(() -> round.setValueAt("150", 1, 6));
		Gui.click("Invalid Entry", "OK");
		assertEquals(100, anna.getPenalty(2));
		Gui.onEdt(() -> round.setValueAt("200", 1, 6));
		TableModel totals = editor.getTotalPane().getTableModel();
		for (int row = 0; row < 6; row++) {
			// Totals rows are in finishing order, so Anna's row is found by name. Column 7 shows
			// the penalty with its round in brackets.
			if (totals.getValueAt(row, 1).equals("Anna Berg")) assertEquals("200 (3)", totals.getValueAt(row, 7));
		}

		JTable table = editor.getTimesPane().getTable();
		Gui.onEdt(() -> {
			table.changeSelection(1, 1, false, false);
			// Extending from column 1 to column 3 of row 1 selects three flights. DELETE_SCORES
			// sets each of them to -1, meaning no time.
			table.changeSelection(1, 3, false, true);
			table.getActionMap().get("DELETE_SCORES").actionPerformed(null);
		});
		assertEquals(-1, anna.getTaskTime(2, 0));
		assertEquals(-1, anna.getTaskTime(2, 2));
	}

	@Test
	public void speedTimesAndTheDeuceWindowWarning() throws Exception {
		MeldeDex editor = Gui.start();
		Competition c = Gui.contest();
		Gui.onEdt(() -> {
			c.setRoundTask(0, Task.taskPool.get(24)); // speed, times in 1/100 s
			c.setRoundTask(1, Task.taskPool.get(15)); // "L" Deuce, lowest of 2 flights, 7:00 window
			for (Competitor p : c.getCompetitorList()) p.clearAllFlightTimes();
		});
		Gui.tab("Round Scores");
		TableModel round = editor.getTimesPane().getTableModel();
		// Speed times are read as seconds with hundredths, so 10.29 is stored as 1029.
		Gui.onEdt(() -> round.setValueAt("10.29", 1, 1));
		assertEquals(1029, c.getCompetitor(0).getTaskTime(0, 0));

		Gui.onEdt(() -> Gui.find(editor.getTimesPane(), JSpinner.class, null).setValue(2));
		// In round 2, the Deuce task at index 1, a first flight of the whole 7:00 window leaves no
		// time for the second flight, so the score card is refused.
		Gui.later(() -> round.setValueAt("7:00", 1, 1)); // the second flight is not flown yet
		Gui.click("Invalid Score Card", "OK");
	}

	@Test
	public void reflightGroupMovedPilotsAndRegeneratedGroups() throws Exception {
		MeldeDex editor = Gui.start();
		Competition c = Gui.contest();
		Gui.tab("Round Scores");
		JTable table = editor.getTimesPane().getTable();
		TableModel round = editor.getTimesPane().getTableModel();
		Competitor anna = c.getCompetitor(0), cara = c.getCompetitor(2);
		Gui.onEdt(() -> {
			table.changeSelection(1, 0, false, false);
			// The extend flag adds row 2 to row 1, so both pilots go into the re-flight group,
			// which is listed below a header row.
			table.changeSelection(2, 0, false, true);
		});
		popup(table, 1, "Add selected pilots to the re-flight group");
		assertEquals("########  Re-flight group  ######", round.getValueAt(8, 0));
		assertEquals("Cara Dahl", round.getValueAt(10, 0));
		Gui.onEdt(() -> {
			// The changes flag is cleared first, so the later assertion proves that the re-flight
			// entry marked the contest as changed.
			c.setChangesMade(false);
			round.setValueAt("2:30", 10, 1);
		});
		assertTrue(c.changesMade());
		// Cara's 2:30 is the best time in the re-flight group, which gives her 1000 there.
		assertEquals(1000, cara.getReflightScore(0), 0);
		assertEquals(1000, cara.getRoundScore(0), 0); // the better of both flights counts

		Gui.onEdt(() -> table.changeSelection(1, 0, false, false));
		popup(table, 1, "Move selected pilots to another group");
		JDialog dialog = Gui.dialog("Move selected pilot(s) to a new group");
		// Entering group letter B moves Anna to group number 2.
		Gui.onEdt(() -> Gui.find(dialog, JTextField.class, null).setText("B"));
		Gui.click("Move selected pilot(s) to a new group", "OK");
		assertEquals(2, anna.getGroupNum(0));
		assertEquals("Anna Berg", round.getValueAt(4, 0));

		Gui.onEdt(() -> {
			// Clearing all times and marking results dirty leaves the round without scores before
			// it is regrouped.
			for (Competitor p : c.getCompetitorList()) p.clearAllFlightTimes();
			c.setResultsDirty();
		});
		popup(table, 1, "Re-generate flight groups for this round");
		JDialog regroup = Gui.dialog("Re-generate flight groups for this round");
		Gui.onEdt(() -> Gui.find(regroup, JTextField.class, null).setText("3"));
		// Random assignment of the contest's 6 pilots into 3 groups, which is expected to give 2
		// pilots per group.
		Gui.click("Re-generate flight groups for this round", "Random pilot assignment");
		Gui.click("Re-generate flight groups for this round", "OK");
		assertEquals(3, c.getGroupCount(0));
		// A CompetitorGroup built for group g in round index 0 counts that group's pilots.
		for (int g = 1; g <= 3; g++) assertEquals(2, new CompetitorGroup(c, g, 0).getCompetitorCount());
	}
}
