/*
 * Drives the File and Data Import menus end to end through the Gui helper, writing each input file
 * to a temporary location first and then checking the competition the editor holds afterwards.
 * Pilot lists arrive three ways: as CSV written as plain text, as XLSX built with
 * ExcelSpreadsheetWriter, or as XLSX built cell by cell with Apache POI. The contest file is a CSV
 * in the F3XVault layout. Each test calls Gui.start first. Dialogs must be answered in the order
 * they appear, because each Gui.click names the dialog title it expects.
 */
package meldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/** File > Import: a pilot list from CSV or XLSX, and an F3XVault contest file. */
public class ImportTest {

	@Test
	public void pilotListImportsFromCsvSkippingTheHeaderAndDuplicates() throws Exception {
		MeldeDex editor = Gui.start();
		File csv = Files.createTempFile("pilots", ".csv").toFile();
		// The header comes first, then three data rows. The third row repeats Ben Cole, so the
		// import should keep two pilots and must not read the header as a pilot.
		Files.write(csv.toPath(), "No,First,Last,Class,Freq\n1,Anna,Berg,Open,1\n2,Ben,Cole,Sport,2\n3,Ben,Cole,Sport,2\n".getBytes());
		Gui.menu("File", "Import", "Pilot names from file");
		Gui.choose("Select pilot list file for importing", csv);
		Gui.click("Import new pilot list", "Import all pilots");
		Competition c = editor.getCompetition();
		// Index 1 is Ben Cole, the second pilot once the duplicate is skipped. His Class and Freq
		// come from the row that was kept.
		assertEquals("[Anna Berg, Ben Cole]", c.getCompetitorList().toString());
		assertEquals("Sport", c.getCompetitor(1).getCompetitorClass());
		assertEquals("2", c.getCompetitor(1).getFrequency());
	}

	@Test
	public void pilotListImportReplacesThePilotsFromAnXlsxFile() throws Exception {
		MeldeDex editor = Gui.start();
		// Gui.contest loads a contest that already has pilots, so this import replaces an existing
		// list rather than filling an empty one.
		Gui.contest();
		ExcelSpreadsheetWriter writer = new ExcelSpreadsheetWriter();
		// The first header cell is empty, and the frequency column is headed "Freq 1".
		writer.writeAll("Pilots", Arrays.asList(new String[] { "", "First Name", "Last Name", "Class", "Freq 1" },
				new String[] { "1", "Dora", "Ent", "Open", "5" }, new String[] { "2", "Emil", "Fox", "Open", "6" }));
		File xlsx = Files.createTempFile("pilots", ".xlsx").toFile();
		writer.saveAs(xlsx);
		Gui.menu("Data", "Import", "Pilot names from file");
		// Because pilots already exist, an extra confirmation comes before the file chooser and is
		// answered with OK.
		Gui.click("Import new pilot list", "OK");
		Gui.choose("Select pilot list file for importing", xlsx);
		Gui.click("Import new pilot list", "Import all pilots");
		assertEquals("[Dora Ent, Emil Fox]", editor.getCompetition().getCompetitorList().toString());
		// Emil Fox is the second pilot, and his 6 is read from the Freq 1 column.
		assertEquals("6", editor.getCompetition().getCompetitor(1).getFrequency());
	}

	@Test
	public void anEmptyXlsxCellKeepsTheFollowingValuesInTheirColumns() throws Exception {
		MeldeDex editor = Gui.start();
		XSSFWorkbook wb = new XSSFWorkbook();
		Sheet sheet = wb.createSheet("Pilots");
		// The null entries leave columns 3 and 5 of the data row without any cell. Team at column
		// 6 and FAI at column 7 must still land under their own headers.
		String[][] rows = { { "No", "First", "Last", "Class", "Freq 1", "Freq 2", "Team", "FAI" },
				{ "1", "Dora", "Ent", null, "5", null, "Red", "FAI7" } }; // no Class, no Freq 2 cell
		for (int r = 0; r < rows.length; r++) {
			Row row = sheet.createRow(r);
			// Only non-null entries get a cell, so the gaps are cells that do not exist rather
			// than cells holding empty text.
			for (int col = 0; col < rows[r].length; col++) if (rows[r][col] != null) row.createCell(col).setCellValue(rows[r][col]);
		}
		File xlsx = Files.createTempFile("pilots", ".xlsx").toFile();
		// try-with-resources closes the stream, so the workbook is fully written before the import
		// reads the file.
		try (FileOutputStream out = new FileOutputStream(xlsx)) {
			wb.write(out);
		}
		Gui.menu("File", "Import", "Pilot names from file");
		Gui.choose("Select pilot list file for importing", xlsx);
		Gui.click("Import new pilot list", "Import all pilots");
		Competitor dora = editor.getCompetition().getCompetitor(0);
		// The missing Class cell reads back as an empty string, not null.
		assertEquals("", dora.getCompetitorClass());
		assertEquals("5", dora.getFrequency());
		assertEquals("Red", dora.getTeamName());
		assertEquals("FAI7", dora.getFaiAmaNumber());
	}

	@Test
	public void aFileThatCannotBeReadIsRefusedWithAMessage() throws Exception {
		Gui.start();
		Gui.menu("File", "Import", "Pilot names from file");
		// The parent directory does not exist, so the file cannot be read. After the "File not
		// readable" message is dismissed, no dialog may stay open.
		Gui.choose("Select pilot list file for importing", new File("/nonexistent/pilots.csv"));
		Gui.click("File not readable", "OK");
		Gui.noDialog();
	}

	@Test
	public void f3xVaultFileSetsTheEventTasksPilotsAndGroups() throws Exception {
		MeldeDex editor = Gui.start();
		File vault = Files.createTempFile("vault", ".csv").toFile();
		// The file holds key-value lines, then a Tasks line of coded task names, then a pilot
		// header row. Each pilot row ends with one group letter per round under R1 to R3.
		// Start_Date and End_Date use two different date layouts.
		Files.write(vault.toPath(), ("Event_ID,1234\nEvent_Name,Spring Cup\nEvent_Location,Field\nStart_Date,2016-03-05\n"
				+ "End_Date,03/06/2016\nA,\nB,\nRounds,3\nTasks,f3k_a,f3k_g,f3k_c\n"
				+ "Pilot_ID,Bib,First,Last,Class,AMA,FAI,Team,R1,R2,R3\n"
				+ "11,1,Anna,Berg,Open,123,,Red,A,B,A\n12,2,Ben,Cole,Open,,FAI9,Red,B,A,B\n").getBytes());
		Gui.menu("File", "Import", "Contest data from F3XVault file");
		Gui.choose("Select F3XVault data file for importing", vault);
		Competition c = editor.getCompetition();
		assertEquals("Spring Cup", c.getCompetitionName());
		assertEquals(1234, c.getF3xvaultID());
		// Both date layouts come out as month-day-year with dashes: 2016-03-05 becomes 03-05-2016,
		// and 03/06/2016 becomes 03-06-2016.
		assertEquals("03-05-2016", c.getDate());
		assertEquals("03-06-2016", c.getEndDate());
		// The coded names f3k_a, f3k_g and f3k_c map to the pool tasks shown, one per round, in
		// file order.
		assertEquals("[\"A\" - Last 5:00 in 7:00, \"G\" - Best 5 x 2:00, \"C\" - All up 3 x 3:00]", c.getTaskList().toString());
		assertEquals("[Anna Berg, Ben Cole]", c.getCompetitorList().toString());
		assertEquals("FAI9", c.getCompetitor(1).getFaiAmaNumber());
		assertEquals("Red", c.getCompetitor(1).getTeamName());
		assertEquals(12, c.getCompetitor(1).getF3xvaultID());
		// getGroupNum takes a zero-based round index. Ben's R2 letter A gives group 1, and his R3
		// letter B gives group 2.
		assertEquals(1, c.getCompetitor(1).getGroupNum(1));
		assertEquals(2, c.getCompetitor(1).getGroupNum(2));

		// The same file is overwritten with lines that lack the F3XVault keys, to check that such
		// a file is refused.
		Files.write(vault.toPath(), "Name,Anna\n1,2\n3,4\n5,6\n".getBytes());
		Gui.menu("File", "Import", "Contest data from F3XVault file");
		// A contest is loaded by now, so a confirmation comes before the chooser and is answered
		// with OK.
		Gui.click("Import F3XVault data file", "OK");
		Gui.choose("Select F3XVault data file for importing", vault);
		// Gui.message reads the text of the open "Invalid file format" dialog, which must say the
		// file is not an F3XVault file.
		assertTrue(Gui.message(Gui.dialog("Invalid file format")).contains("is not a F3XVault data file"));
		Gui.click("Invalid file format", "OK");
	}
}
