package meldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.Test;

/** Edit > Options; Data > Clear all flight times; Data > Sort pilot list. */
public class EditDataTest {

	/**
	 * Clicks each radio button whose text is given. A null dropCount leaves the drop setting
	 * alone; otherwise the drop option is selected and the count is typed into the first text
	 * field found.
	 */
	private static void options(String dropCount, String... choices) throws Exception {
		Gui.menu("Edit", "Options");
		JDialog dialog = Gui.dialog("Competition Options");
		Gui.onEdt(() -> {
			for (String choice : choices) Gui.find(dialog, JRadioButton.class, choice).doClick();
			if (dropCount != null) {
				Gui.find(dialog, JRadioButton.class, "Number of dropped scores:").doClick();
				Gui.find(dialog, JTextField.class, null).setText(dropCount);
			}
		});
		Gui.click("Competition Options", "OK");
	}

	@Test
	public void optionsChangeNamesGroupsTimesAndDrops() throws Exception {
		MeldeDex editor = Gui.start();
		Competition c = Gui.contest();
		// With 2 drops, round 2 (column 3) of the leader becomes a dropped score, shown as
		// "(1000)".
		options("2", "\"Last, First\" (\"Shmoe, Joe\")", "Numbers (1,2,3,...)", "Seconds only (\"83\")");
		assertEquals(2, c.getDiscardCount());
		assertEquals("Falk, Eva", editor.getTotalPane().getTableModel().getValueAt(0, 1));
		assertEquals("(1000)", editor.getTotalPane().getTableModel().getValueAt(0, 3));
		assertEquals("2", editor.getGroupsPane().getTableModel().getValueAt(1, 2));
		assertEquals("100", editor.getTimesPane().getTableModel().getValueAt(1, 1));
	}

	@Test
	public void aDropCountOutside1To5IsRefused() throws Exception {
		Gui.start();
		Competition c = Gui.contest();
		// 7 is outside 1 to 5, so it is refused and the new F3K contest keeps -1.
		options("7");
		assertTrue(Gui.message(Gui.dialog("Invalid value")).contains("between 1 and 5"));
		Gui.click("Invalid value", "OK");
		assertEquals(-1, c.getMaxDroppedScores());
	}

	@Test
	public void clearAllFlightTimesEmptiesTheScores() throws Exception {
		MeldeDex editor = Gui.start();
		Competition c = Gui.contest();
		Gui.menu("Data", "Clear all flight times");
		Gui.click("Confirm data deletion", "Yes");
		assertEquals(0, c.getDoneRoundCount());
		// Column 2 is round 1; with no round done it is blank.
		assertEquals("", editor.getTotalPane().getTableModel().getValueAt(0, 2));
	}

	@Test
	public void sortPilotListByAColumnBothWays() throws Exception {
		Gui.start();
		Competition c = Gui.contest();
		Gui.menu("Data", "Sort pilot list", "reverse order (Z...A, 9...0)", "Freq 1");
		// Frequencies are 1,2,1,3,2,4. Sorted in reverse they give 4,3,2,2,1,1, and pilots with
		// the same frequency keep their list order (Ben before Eva, Anna before Cara).
		assertEquals("[Finn Gray, Dan Eck, Ben Cole, Eva Falk, Anna Berg, Cara Dahl]", c.getCompetitorList().toString());
		Gui.menu("Data", "Sort pilot list", "increasing order (A...Z, 0...9)", "Team");
		assertEquals("Blue", c.getCompetitor(0).getTeamName());
		assertEquals("", c.getCompetitor(5).getTeamName()); // empty values go last
		assertEquals("Red", MeldeDex.editor.getRegistrationPane().getTableModel().getValueAt(2, 6));
	}
}
