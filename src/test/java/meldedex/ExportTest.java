/*
 * Drives the Export menu on the six-pilot contest that Gui.contest builds and checks the files
 * that are written. Each test restarts the program with Gui.start; menu clicks run without
 * waiting, so Gui.choose then answers the modal file chooser they open. The chosen file's
 * extension selects CSV, TXT or XLSX, and a name without one gets the extension of the chooser's
 * current filter.
 */
package meldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;

import org.junit.Test;

/** The Export menu: each table as CSV, TXT or XLSX, the pilot database, the workbook and the F3XVault file. */
public class ExportTest {

	@Test
	public void eachTableIsExportedByTheNamesExtension() throws Exception {
		Gui.start();
		Gui.contest();
		File dir = Files.createTempDirectory("export").toFile();
		// jobs and expected are parallel arrays: job i is a menu path under Export and writes
		// i.csv, which must contain expected[i], so both must keep the same length and order.
		String[][] jobs = { { "Pilot list", "Create new file" }, { "Task list" }, { "Flight matrix" }, { "Start list" },
				{ "Round scores", "Currently selected round" }, { "Round scores", "Select a round", "Round 3" },
				{ "Total scores" }, { "Team scores" } };
		// Fields are quoted, with inner quotes doubled; the total-scores line shows the dropped
		// round as (333), the penalty as 100 (3) and the total as 2881.0.
		String[] expected = { "\"2\",\"Ben\",\"Cole\",\"\",\"2\",\"\",\"Red\"", "\"2\",\"\"\"B\"\" - Last 2 x 4:00\"",
				"\"2\",\"Ben Cole\",\"B\",\"B\"", "\"Anna Berg\",\"Ben Cole\"", "\"Cara Dahl\",\"2:00\",\"2:00\",\"857\",\"\"",
				"\"Anna Berg\",\"1:00\",\"1:00\",\"1:00\",\"3:00\",\"600\",\"100\"",
				"\"6\",\"Anna Berg\",\"714\",\"667\",\"600\",\"1000\",\"(333)\",\"100 (3)\",\"2881.0\",\"72.03\"",
				"\"1\",\"Blue\",\"Dan Eck\"" };
		for (int i = 0; i < jobs.length; i++) {
			// The path is one longer than the job so that Export can go first; arraycopy shifts
			// the job's items in behind it.
			String[] path = new String[jobs[i].length + 1];
			path[0] = "Export";
			System.arraycopy(jobs[i], 0, path, 1, jobs[i].length);
			Gui.menu(path);
			Gui.choose("Select file name for exporting", new File(dir, i + ".csv"));
			assertTrue(String.join(" > ", path), Gui.read(new File(dir, i + ".csv")).contains(expected[i]));
		}
		Gui.menu("Export", "Total scores");
		Gui.choose("Select file name for exporting", new File(dir, "totals.txt"));
		// The same table written to .txt gives the same quoted fields separated by tabs.
		assertTrue(Gui.read(new File(dir, "totals.txt")).contains("\"6\"\t\"Anna Berg\"\t\"714\""));
		Gui.menu("Export", "Total scores");
		Gui.choose("Select file name for exporting", new File(dir, "totals.xlsx"));
		List<String[]> sheet = ExcelSpreadsheetReader.readAll(new File(dir, "totals.xlsx"), 0);
		// In the workbook the seventh row of the first sheet stores the dropped round as -333
		// instead of (333) and the total as 2881.
		assertEquals("[6, Anna Berg, 714, 667, 600, 1000, -333, 100 (3), 2881, 72.03]", Arrays.toString(sheet.get(6)));

		// no extension: the chosen filter's is appended
		Gui.menu("Export", "Task list");
		// Runs on the event thread after the chooser shows and selects its second filter, which
		// the assertion below expects to add .txt to the bare name.
		Gui.later(() -> {
			JFileChooser chooser = Gui.find(Gui.showingDialog("Select file name for exporting"), JFileChooser.class, null);
			chooser.setFileFilter(chooser.getChoosableFileFilters()[1]);
		});
		Gui.choose("Select file name for exporting", new File(dir, "tasks"));
		assertTrue(new File(dir, "tasks.txt").exists());
	}

	@Test
	public void allDataWorkbookAndF3XVaultFile() throws Exception {
		Gui.start();
		Gui.contest();
		File dir = Files.createTempDirectory("export").toFile();
		Gui.menu("Export", "All data as Excel workbook");
		Gui.choose("Select file name for exporting all data", new File(dir, "all"));
		// One sheet per table plus one per round, five here; the bare name all gets .xlsx
		// appended.
		assertEquals("[Pilot List, Task List, Flight Matrix, Round-1, Round-2, Round-3, Round-4, Round-5, Total Scores, Team Scores]",
				ExcelSpreadsheetReader.readAll(new File(dir, "all.xlsx")).keySet().toString());

		Gui.menu("Export", "F3XVault data file");
		Gui.choose("Select F3XVault file name", new File(dir, "vault"));
		String[] lines = Gui.read(new File(dir, "vault.csv")).split("\n");
		assertEquals("\"0\",\"My F3K Competition\",\"\",\"\",\"F3K Multi Task\",\"\"", lines[0]);
		assertEquals("\"f3k_a\",\"f3k_b\",\"f3k_c\",\"f3k_d\",\"f3k_e\"", lines[1]);
		assertTrue(lines[2].startsWith("\"-1\",\"Anna Berg\",\"\",\"1\",\"Red\",\"A\",\"100\",\"0\",\"A\",\"80\",\"80\",\"0\",\"A\",\"60\""));
		// Two leading lines plus one line per pilot: 2 + 6 = 8.
		assertEquals(8, lines.length);
	}

	@Test
	public void aSheetOfMoreCellsThanAWorkbookHasStylesIsWritten() throws Exception {
		List<String[]> lines = new ArrayList<>();
		// 651 rows of 100 cells make 65,100 cells, and all 651 rows must be read back.
		for (int i = 0; i < 651; i++) {
			String[] line = new String[100];
			Arrays.fill(line, String.valueOf(i));
			lines.add(line);
		}
		File file = Files.createTempFile("export", ".xlsx").toFile();
		ExcelSpreadsheetWriter.writeAll(file, "Total Scores", lines, false);
		assertEquals(651, ExcelSpreadsheetReader.readAll(file, 0).size());
	}

	@Test
	public void pilotListIsMergedIntoAnExistingDatabase() throws Exception {
		Gui.start();
		Gui.contest();
		File db = Files.createTempFile("database", ".csv").toFile();
		// The database already holds Anna Berg as number 2 with frequency 7, plus a pilot who is
		// not in the contest.
		Files.write(db.toPath(), "No,First Name,Last Name,Class,Freq 1\n1,Zed,Adams,Open,9\n2,Anna,Berg,Open,7\n".getBytes());
		Gui.menu("Export", "Pilot list", "Merge into existing database");
		Gui.choose("Select existing pilot database file", db);
		Gui.click("Save updated pilot database", "Overwrite");
		String[] lines = Gui.read(db).split("\n");
		// A header and 7 pilots: Zed Adams is kept, and Anna Berg is updated in place rather than
		// added a second time.
		assertEquals(8, lines.length);
		assertEquals("\"1\",\"Zed\",\"Adams\",\"Open\",\"9\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\"", lines[1]);
		// Anna's frequency becomes the contest's 1 and team Red is filled in, while her number and
		// class stay.
		assertEquals("\"2\",\"Anna\",\"Berg\",\"Open\",\"1\",\"\",\"Red\",\"\",\"\",\"\",\"\",\"\",\"\"", lines[2]);
	}

	@Test
	public void exportsWithoutPilotsAreRefused() throws Exception {
		Gui.start();
		Gui.menu("Export", "Total scores");
		// A new program has no pilots, so the export stops with this message and no file chooser
		// opens.
		assertEquals("You have no competition pilots.", Gui.message(Gui.dialog("No competition data")));
		Gui.click("No competition data", "OK");
	}
}
