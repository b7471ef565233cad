/*
 * Tests the File menu on a running program started by Gui.start, mostly on the six-pilot contest
 * from Gui.contest. New is checked for each contest type, Save as and Open for a round trip
 * through a file, and Exit for its save prompt. Menu clicks and dialog answers go through the Gui
 * helper, which waits for the event thread after each step.
 */
package meldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** File menu: New, Open, Save, Save as, Exit. */
public class FileTest {

	@Test
	public void newCompetitionOfEachTypeHasItsTasksAndDropRule() throws Exception {
		MeldeDex editor = Gui.start();
		Gui.contest();
		Gui.menu("File", "New", "ALES Competition");
		// Only this first New asks, because the contest from Gui.contest holds unsaved data; the
		// later New commands replace a competition without answering any prompt.
		Gui.click("Discard unsaved changes?", "Yes");
		Competition c = editor.getCompetition();
		assertEquals(0, c.getCompetitorCount());
		assertEquals("My ALES Competition", c.getCompetitionName());
		assertEquals(5, c.getNumberOfRounds());
		assertTrue(c.getRoundTask(0).isAlesTdTask());
		assertEquals(0, c.getMaxDroppedScores());
		Gui.menu("File", "New", "F5J Competition");
		assertTrue(editor.getCompetition().getRoundTask(4).isF5Jtask());
		// Each type brings its own dropped-score setting: 0 for ALES and TD, -1 for F5J.
		assertEquals(-1, editor.getCompetition().getMaxDroppedScores());
		Gui.menu("File", "New", "TD Competition");
		assertEquals(0, editor.getCompetition().getMaxDroppedScores());
		Gui.menu("File", "New", "F3K Competition");
		assertEquals(11, editor.getCompetition().getNumberOfRounds());
		assertEquals(11, editor.getTasksPane().getTableModel().getRowCount());
	}

	@Test
	public void saveAsAppendsTheExtensionAndOpenReadsTheContestBack() throws Exception {
		MeldeDex editor = Gui.start();
		Gui.contest();
		File dir = Files.createTempDirectory("meldedex").toFile();
		Gui.menu("File", "Save as");
		// The bare name club is saved as club.f3k, and that file becomes the loaded file.
		Gui.choose("Select file name for saving", new File(dir, "club"));
		File file = new File(dir, "club.f3k");
		assertTrue(file.exists());
		assertEquals(file, editor.getLoadedFile());

		Gui.onEdt(() -> editor.getCompetition().getCompetitor(0).setTaskTime(0, 0, 10));
		// With a loaded file, Save writes to it without a chooser, so the time of 10 changed above
		// goes into the file.
		Gui.menu("File", "Save");
		Gui.menu("File", "New", "F3K Competition");
		Gui.menu("File", "Open");
		Gui.choose("Select MeldeDex file to open", file);
		Competition c = editor.getCompetition();
		assertEquals(6, c.getCompetitorCount());
		assertEquals(10, c.getCompetitor(0).getTaskTime(0, 0));
		assertEquals("Red", c.getCompetitor(1).getTeamName());
		// Row 5 is Anna Berg in last place and column 7 is the penalty column for 5 rounds.
		assertEquals("100 (3)", editor.getTotalPane().getTableModel().getValueAt(5, 7));

		// a file of classes this program does not have is refused, and the open contest keeps its file
		File unknown = new File(dir, "unknown.f3k");
		// ISO-8859-1 maps each byte to one char and back unchanged, so only the class name's bytes
		// differ in the copy.
		Files.write(unknown.toPath(), new String(Files.readAllBytes(file.toPath()), "ISO-8859-1")
				.replace("meldedex.Competition", "meldedex.Competitiom").getBytes("ISO-8859-1"));
		Gui.menu("File", "Open");
		Gui.choose("Select MeldeDex file to open", unknown);
		Gui.click("Error reading data file", "OK");
		assertEquals(file, editor.getLoadedFile());
	}

	@Test
	public void exitAsksToSaveUnsavedChanges() throws Exception {
		MeldeDex editor = Gui.start();
		Gui.contest();
		Gui.menu("File", "Exit");
		// Cancel on the save prompt leaves the program running.
		Gui.click("Save data?", "Cancel");
		assertTrue(editor.isShowing());
		Gui.menu("File", "Exit");
		Gui.click("Save data?", "Yes");
		Gui.click("Select file name for saving", "Cancel"); // nothing saved: the program stays open
		assertTrue(editor.isShowing());
	}
}
