package meldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

import javax.swing.JTable;
import javax.swing.KeyStroke;

import org.junit.Test;

public class PilotListTest {

	@Test
	public void pastedSpreadsheetBlockBecomesPilotsAndCopyFillsTheClipboard() throws Exception {
		MeldeDex editor = Gui.start();
		JTable table = editor.getRegistrationPane().getTable();
		Gui.onEdt(() -> {
			StringSelection block = new StringSelection("Anna\tBerg\tOpen\t1\nBen\tCole\tSport\t2\n");
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(block, block);
			table.changeSelection(0, 1, false, false);
			table.getActionForKeyStroke(KeyStroke.getKeyStroke("ctrl V")).actionPerformed(
					new java.awt.event.ActionEvent(table, 0, "Paste"));
		});
		Gui.onEdt(() -> editor.getRegistrationPane().stopEditing());
		Competition c = editor.getCompetition();
		assertEquals(2, c.getCompetitorCount());
		assertEquals("Ben Cole", c.getCompetitor(1).getFullName());
		assertEquals("Sport", c.getCompetitor(1).getCompetitorClass());
		assertEquals("2", c.getCompetitor(1).getFrequency());
		assertEquals("Anna Berg", c.getCompetitor(0).getFullName());

		Gui.onEdt(() -> {
			table.changeSelection(0, 1, false, false);
			table.changeSelection(1, 3, false, true);
			table.getActionForKeyStroke(KeyStroke.getKeyStroke("ctrl C")).actionPerformed(
					new java.awt.event.ActionEvent(table, 0, "Copy"));
		});
		String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		assertEquals("Anna\tBerg\tOpen\nBen\tCole\tSport\n", copied);
	}
}
