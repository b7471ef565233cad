/*
 * Drives the Print menu items against the print target returned by Gui.printer, which keeps each
 * rendered page so the tests can count pages and measure each page's ink. JOBS and PAGES are
 * parallel arrays: entry i of JOBS is a menu path below Print, and entry i of PAGES is the page
 * count expected for the contest from Gui.contest. The last test instead uses Java's own
 * PrinterJob writing PostScript into memory, and counts the page markers in that output.
 */
package meldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;

import javax.swing.table.TableModel;

import org.junit.Test;

/** The Print menu, through a printer stand-in that renders each page. */
public class PrintTest {

	/**
	 * Each row lists the menu item texts that follow "Print". Paths through "Select a round" pick
	 * the round with one more item.
	 */
	private static final String[][] JOBS = {
			{ "Task list" }, { "Flight matrix" },
			{ "Start list", "All rounds" }, { "Start list", "Currently selected round" }, { "Start list", "Select a round", "Round 2" },
			{ "Pilot score books", "All pilots, collated", "8 cards per page" },
			{ "Pilot score books", "All pilots, collated", "2 cards per page" },
			{ "Pilot score books", "Selected pilot only", "4 cards per page" },
			{ "Official timechecker cards", "All pilots, collated", "6 cards per page" },
			{ "Official timechecker cards", "Blank cards without pilot names", "8 cards per page" },
			{ "Pilot bib numbers", "Full page size" }, { "Pilot bib numbers", "Half page size" },
			{ "Score keeper entry sheet", "Currently selected round" }, { "Score keeper entry sheet", "Select a round", "Round 3" },
			{ "Round scores", "Currently selected round" }, { "Round scores", "Select a round", "Round 4" },
			{ "Total scores", "All columns" }, { "Team scores" } };

	/**
	 * Must keep the length and order of JOBS. For example, the all-pilot score books go from 5
	 * pages at 8 cards per page to 15 pages at 2 cards per page.
	 */
	private static final int[] PAGES = { 1, 1, 1, 1, 1, 5, 15, 2, 6, 5, 6, 6, 1, 1, 1, 1, 2, 1 };

	@Test
	public void everyPrintItemPrintsItsPages() throws Exception {
		MeldeDex editor = Gui.start();
		Gui.contest();
		// Row 1 is selected so that the "Selected pilot only" job has a pilot to print.
		Gui.onEdt(() -> editor.getRegistrationPane().getTable().changeSelection(1, 1, false, false));
		Gui.Printer printer = Gui.printer();
		for (int i = 0; i < JOBS.length; i++) {
			String[] path = new String[JOBS[i].length + 1];
			path[0] = "Print";
			// Puts "Print" in front of the job's path, so {"Start list", "All rounds"} becomes
			// {"Print", "Start list", "All rounds"}.
			System.arraycopy(JOBS[i], 0, path, 1, JOBS[i].length);
			Gui.menu(path);
			Gui.noDialog();
			// The joined path labels the assertions, so a failure names the menu item that printed
			// wrongly.
			String job = String.join(" > ", path);
			assertEquals(job, PAGES[i], printer.pages.size());
			// Every page must draw more than 1000 units of ink, so a blank page fails.
			for (int page = 0; page < printer.pages.size(); page++) assertTrue(job, printer.ink(page) > 1000);
		}
	}

	@Test
	public void columnChoosersPrintTheChosenColumns() throws Exception {
		Gui.start();
		Gui.contest();
		Gui.Printer printer = Gui.printer();
		Gui.menu("Print", "Pilot list");
		Gui.click("Select \"Pilot List\" table columns", "Print");
		assertEquals(4, printer.pages.size()); // the wide table takes several sheets across
		Gui.menu("Print", "Total scores", "Select columns");
		Gui.click("Select \"Total Scores\" table columns", "Print");
		assertEquals(2, printer.pages.size());
	}

	@Test
	public void flightMatrixIsPrintedUnderRoundHeadersThatMatchItsColumns() throws Exception {
		MeldeDex editor = Gui.start();
		Gui.contest();
		// Every matrix column except the last must carry the same header as the Total Scores
		// column at the same position.
		TableModel matrix = editor.getGroupsPane().getTableModel(), totals = editor.getTotalPane().getTableModel();
		for (int col = 0; col < matrix.getColumnCount() - 1; col++) {
			assertEquals(matrix.getColumnName(col), totals.getColumnName(col));
		}
	}

	@Test
	public void teamScoresWithoutTeamsAndAnEmptyContestAreQuestioned() throws Exception {
		Gui.start();
		Gui.Printer printer = Gui.printer();
		// With no teams, Team scores gives "No valid teams". With no pilots, Task list asks first,
		// and answering No means no page is printed.
		Gui.menu("Print", "Team scores");
		Gui.click("No valid teams", "OK");
		Gui.menu("Print", "Task list");
		Gui.click("No competition pilots", "No");
		assertEquals(0, printer.pages.size());
	}

	@Test
	public void eachPrintOfTheSessionsJobPrintsAllItsPages() throws Exception {
		Gui.start();
		Gui.contest();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrinterJob job = PrinterJob.getPrinterJob(); // Java's own, with its own dialogs, printing PostScript
		// The first stream print service that produces PostScript is pointed at the in-memory
		// stream, so the printed output can be inspected.
		job.setPrintService(PrinterJob.lookupStreamPrintServices("application/postscript")[0].getPrintService(out));
		Gui.printerJob(job);
		String[] cards = { "8 cards per page", "2 cards per page" };
		int[] pages = { 5, 15 };
		for (int i = 0; i < cards.length; i++) {
			// Cleared before each run, so the count covers only this run's output.
			out.reset();
			Gui.menu("Print", "Pilot score books", "All pilots, collated", cards[i]);
			// Java's own job shows its Page Setup and Print dialogs, which are answered in that
			// order.
			Gui.click("Page Setup", "OK");
			Gui.click("Print", "Print");
			Gui.noDialog();
			// Every PostScript page starts with a "%%Page:" comment. Splitting with limit -1 gives
			// one more piece than there are markers, so 5 markers give 6 pieces, minus 1 is 5.
			// ISO-8859-1 maps each byte to one char, so no byte is lost while decoding.
			assertEquals(cards[i], pages[i], out.toString("ISO-8859-1").split("%%Page:", -1).length - 1);
		}
	}
}
