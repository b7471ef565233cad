/*
 * Tests the Flight Matrix and Start List tabs on the six-pilot contest from Gui.contest, whose
 * pilots start in two groups by index parity. Group generation must keep pilots with equal
 * frequencies, and team mates, out of the same group in every round. Groups typed into the matrix
 * as letters or numbers must reach the Start List and the exports. Steps that open a modal dialog
 * run through Gui.later, and Gui.click or Gui.dialog then answers or reads that dialog.
 */
package meldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import org.junit.Test;

/** Flight Matrix and Start List tabs. */
public class FlightMatrixTest {

	@Test
	public void generatedGroupsKeepEqualFrequenciesAndTeamMatesApart() throws Exception {
		MeldeDex editor = Gui.start();
		Competition c = Gui.contest();
		Gui.tab("Flight Matrix");
		AbstractMeldeDexEditorPanel pane = editor.getGroupsPane();
		// Sets the number of groups to generate, in the first text field the pane contains.
		Gui.onEdt(() -> Gui.find(pane, JTextField.class, null).setText("3"));
		// Generate opens modal dialogs, first a confirmation and then the interactions report, so
		// it runs without waiting.
		Gui.later(() -> Gui.find(pane, JButton.class, "Generate").doClick());
		Gui.click("Generate new flight matrix?", "OK");
		JTextArea report = Gui.find(Gui.dialog("Pilot-pilot interactions report"), JTextArea.class, null);
		assertTrue(report.getText().contains("Anna Berg - Ben Cole"));
		for (int r = 0; r < c.getNumberOfRounds(); r++) {
			assertEquals(3, c.getGroupCount(r));
			// Checks every pair of the six pilots once per round: pilots in the same group must
			// have different frequencies and must not share a non-empty team name.
			for (int i = 0; i < 6; i++) {
				for (int j = i + 1; j < 6; j++) {
					Competitor a = c.getCompetitor(i), b = c.getCompetitor(j);
					if (a.getGroupNum(r) != b.getGroupNum(r)) continue;
					assertNotEquals(a + " and " + b + " in round " + (r + 1), a.getFrequency(), b.getFrequency());
					assertTrue(a.getTeamName().isEmpty() || !a.getTeamName().equals(b.getTeamName()));
				}
			}
		}
	}

	@Test
	public void groupsAreTypedAsLettersOrNumbersAndShownInTheStartList() throws Exception {
		MeldeDex editor = Gui.start();
		Competition c = Gui.contest();
		Gui.tab("Flight Matrix");
		TableModel matrix = editor.getGroupsPane().getTableModel();
		// Column 2 is round 1; the letter c is stored as group 3.
		Gui.onEdt(() -> matrix.setValueAt("c", 0, 2));
		assertEquals(3, c.getCompetitor(0).getGroupNum(0));
		// The value 9 is refused with an Invalid entry dialog, so it is set without waiting and
		// the dialog is answered.
		Gui.later(() -> matrix.setValueAt("9", 0, 2));
		Gui.click("Invalid entry", "OK");
		Gui.onEdt(() -> Gui.find(editor.getGroupsPane(), JCheckBox.class, "Use letters for group names (A,B,C,...)").doClick());
		// With letters switched off, the same group is shown as the number 3.
		assertEquals("3", matrix.getValueAt(0, 2));
		Gui.onEdt(() -> matrix.setValueAt("2", 1, 2));

		Gui.tab("Start List");
		TableModel start = editor.getStartListPane().getTableModel();
		// Row 1 holds the round heading, row 3 one group heading per column, and row 4 each
		// group's first pilot, which is Anna Berg in group 3.
		assertEquals("_ Round 1 - Last flight, 5:00 max, 7:00 window", start.getValueAt(1, 0));
		assertEquals("_______ Group 1 _______", start.getValueAt(3, 0));
		assertEquals("_______ Group 3 _______", start.getValueAt(3, 2));
		assertEquals("Anna Berg", start.getValueAt(4, 2));
	}

	@Test
	public void aTypedGroupIsExportedInTheStartListAndRoundScoresAtOnce() throws Exception {
		MeldeDex editor = Gui.start();
		Gui.contest();
		Gui.tab("Round Scores");
		// Round Scores is visited before the group is typed, so the exports below must pick up the
		// typed group without the panes being shown again.
		Gui.tab("Flight Matrix");
		// Goes through the table rather than the model, as a cell edit would.
		Gui.onEdt(() -> editor.getGroupsPane().getTable().setValueAt("B", 0, 2));
		File dir = Files.createTempDirectory("export").toFile();
		Gui.menu("Export", "Start list");
		Gui.choose("Select file name for exporting", new File(dir, "start.csv"));
		// The text before Round 2 holds only the first round's groups.
		String round1 = Gui.read(new File(dir, "start.csv")).split("Round 2")[0];
		assertTrue(round1, round1.contains("\"Cara Dahl\",\"Anna Berg\"")); // group A, group B
		Gui.menu("Export", "Round scores", "Currently selected round");
		Gui.choose("Select file name for exporting", new File(dir, "round.csv"));
		String scores = Gui.read(new File(dir, "round.csv"));
		// Anna Berg must follow the Group B heading in the round scores.
		assertTrue(scores, scores.split("Group B")[1].contains("Anna Berg"));
	}
}
