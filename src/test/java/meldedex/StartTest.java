/*
 * Starts the editor with and without a command-line argument and checks the window it builds. The
 * checks cover the tab count and titles, the panes that show one shared competition, the popup on
 * each tab's table, and the Help menu. A path to a file that does not exist gives a new contest, a
 * folder sets the directory the dialogs start in, and a saved contest file is loaded.
 */
package meldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

import org.junit.Test;

public class StartTest {

	@Test
	public void aMissingFileArgumentStartsANewContest() throws Exception {
		// The path sits inside a fresh temporary directory and was never created, so no such file
		// exists.
		MeldeDex editor = Gui.start(new File(Files.createTempDirectory("start").toFile(), "missing.f3k").getPath());
		assertEquals("My F3K Competition", Gui.find(editor.getContentPane(), JTextField.class, null).getText());
	}

	@Test
	public void mainOpensTheWindowWithSevenJoinedPanes() throws Exception {
		MeldeDex editor = Gui.start();
		JTabbedPane tabs = Gui.find(editor.getContentPane(), JTabbedPane.class, null);
		assertEquals(7, tabs.getTabCount());
		assertEquals("Team Scores", tabs.getTitleAt(6));
		Gui.onEdt(() -> {
			// A pilot added to the competition must appear in three different panes, which shows
			// they read the same competition.
			editor.getCompetition().addCompetitor(new Competitor(editor.getCompetition(), "Anna", "Berg"));
		});
		assertEquals("Anna", editor.getRegistrationPane().getTable().getValueAt(0, 1));
		assertEquals("Anna Berg", editor.getGroupsPane().getTableModel().getValueAt(0, 1));
		assertEquals("Anna Berg", editor.getTotalPane().getTableModel().getValueAt(0, 1));
		// Each tab is selected once in turn, so every pane is shown at least once.
		for (int i = 0; i < 7; i++) {
			int tab = i;
			Gui.onEdt(() -> tabs.setSelectedIndex(tab));
		}
		// the Task List buttons show their arrow images
		int arrows = 0;
		// Counts the Task List pane's buttons whose icon is wider than zero.
		for (java.awt.Component c : editor.getTasksPane().getComponents()) {
			if (c instanceof JButton && ((JButton) c).getIcon().getIconWidth() > 0) arrows++;
		}
		assertEquals(3, arrows);
	}

	@Test
	public void eachTabsTableOpensItsMenuOnTheRightPressAsX11SendsIt() throws Exception {
		MeldeDex editor = Gui.start();
		Gui.contest();
		JTabbedPane tabs = Gui.find(editor.getContentPane(), JTabbedPane.class, null);
		for (int i = 0; i < 7; i++) {
			String title = tabs.getTitleAt(i);
			Gui.tab(title);
			// Row 1 of each tab's table is right-clicked. The popup must then be the first element
			// of the selection path and be showing.
			Gui.rightClick(((AbstractMeldeDexEditorPanel) tabs.getComponentAt(i)).getTable(), 1);
			MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
			assertTrue(title, path.length > 0 && ((JPopupMenu) path[0]).isShowing());
			// Clearing the selected path closes the popup before the next tab is tried.
			Gui.onEdt(() -> MenuSelectionManager.defaultManager().clearSelectedPath());
		}
	}

	@Test
	public void aFileArgumentOpensTheContestAndAFolderStartsTheDialogsThere() throws Exception {
		File dir = Files.createTempDirectory("meldedex").toFile();
		MeldeDex editor = Gui.start(dir.getPath());
		assertEquals(dir, editor.getCurrentDir());

		Gui.contest();
		File file = new File(dir, "club.f3k");
		Gui.menu("File", "Save as");
		Gui.choose("Select file name for saving", file);
		// The editor is started again with the saved file. Gui.idle waits so the loaded contest is
		// in place before the checks.
		editor = Gui.start(file.getPath());
		Gui.idle();
		// The six pilots from Gui.contest come back from the file, and the window title holds the
		// file's absolute path.
		assertEquals(6, editor.getCompetition().getCompetitorCount());
		assertEquals(file, editor.getLoadedFile());
		assertTrue(editor.getTitle().contains(file.getAbsolutePath()));
	}

	@Test
	public void helpShowsTheTextAndTheAboutDialog() throws Exception {
		Gui.start();
		Gui.menu("Help", "Help");
		assertNotNull(Gui.dialog("MeldeDex: Help"));
		Gui.menu("Help", "About MeldeDex");
		Gui.dialog("About MeldeDex").dispose();
	}
}
