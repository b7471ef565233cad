package meldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import org.junit.Test;

import com.opencsv.CSVReader;
import com.sun.net.httpserver.HttpServer;

/** The Tools menu: audio playlist, merging results, adding another contest, uploading results. */
public class ToolsTest {

	@Test
	public void playlistAnnouncesEachGroupAndIsSavedAsM3uXmlAndBigTimerFiles() throws Exception {
		MeldeDex editor = Gui.start();
		Competition c = Gui.contest();
		Gui.onEdt(() -> {
			c.setRoundTask(3, Task.taskPool.get(15)); // "L" Deuce in a 7:00 window
			c.setRoundTask(4, Task.taskPool.get(24)); // speed, which has no announcements
		});
		File dir = Files.createTempDirectory("playlist").toFile();
		// File dialogs start in this folder, so the names below are given relative to it.
		editor.setCurrentDir(dir);
		Gui.menu("Tools", "Generate audio playlist");
		String title = "Audio Playlist Generator";
		String text = Gui.find(Gui.dialog(title), JTextArea.class, null).getText();
		// Each group gets a comment header, followed by its round, heat, task and window files.
		assertTrue(text.contains("# ROUND 2, GROUP 2\n# Last 2 flights, 4:00 max, 10:00 window\n#\nround_2.mp3\nheat_B.mp3\n"
				+ "description_task_B_last_two_4min.mp3\nwindow_3_min_prep_10_min_working_30_sec_landing.mp3\n"));
		assertTrue(text.contains("description_task_K_lowest_flight_7min_window.mp3\nwindow_3_min_prep_7_min_working_30_sec_landing.mp3\n"));

		Gui.click(title, "Save Playlist As...");
		Gui.choose("Select file name for saving the playlist", new File(dir, "contest"));
		// A name without an extension is saved with .m3u.
		assertTrue(Gui.read(new File(dir, "contest.m3u")).contains("round_5.mp3"));
		Gui.click(title, "Save Playlist As...");
		Gui.later(() -> {
			JFileChooser chooser = Gui.find(Gui.showingDialog("Select file name for saving"), JFileChooser.class, null);
			chooser.setFileFilter(chooser.getChoosableFileFilters()[3]); // "Big Clock" playlist
		});
		// The Big Clock filter also writes .m3u, but with its own window files and a one-second
		// silence.
		Gui.choose("Select file name for saving the playlist", new File(dir, "clock"));
		assertTrue(Gui.read(new File(dir, "clock.m3u")).contains("window_3_min_prep_3_min_all_up_30_sec_landing.wma\nsilence_1_second.mp3"));
		Gui.click(title, "Save Playlist As...");
		Gui.choose("Select file name for saving the playlist", new File(dir, "itunes.xml"));
		// An .xml name writes an iTunes-style playlist. The entry warning is confirmed before the
		// file is checked.
		Gui.click("Invalid playlist entry", "OK");
		assertTrue(Gui.read(new File(dir, "itunes.xml")).contains("<key>Location</key><string>file://localhost"));

		Gui.click(title, "Create Big Timer Files...");
		// The Big Timer files go into the chosen folder, and contest.txt holds one line per round.
		Gui.choose("Select directory to save Big Timer files", dir);
		assertTrue(Gui.read(new File(dir, "contest.txt")).contains("[round]3,2,183,3,/timer/horn_3_sec.mp3"));
		assertTrue(Gui.read(new File(dir, "contest.txt")).contains("[round]5,2,183,1,/timer/horn_3_sec.mp3,/timer/horn_half_sec.mp3,\n"));
		Gui.click(title, "Close");
	}

	private static TableModel merged() throws Exception {
		// Looks the dialog up anew on each call, so each call reads the table currently shown.
		return Gui.find(Gui.dialog("Merged tour/series results"), JTable.class, null).getModel();
	}

	@Test
	public void resultsAreMergedIntoANewThenAnExistingTourTable() throws Exception {
		MeldeDex editor = Gui.start();
		Gui.contest();
		File dir = Files.createTempDirectory("tour").toFile();
		editor.setCurrentDir(dir);
		Gui.menu("Tools", "Merge results into tour/series table", "Create new tour/series results file");
		Gui.click("Enter number of best scores", "OK");
		assertEquals("Eva Falk", merged().getValueAt(0, 1));
		assertEquals("72.03", merged().getValueAt(5, 5));
		Gui.click("Merged tour/series results", "Save...");
		Gui.choose("Select file for exporting merged", new File(dir, "tour.xlsx"));
		// The export asks four times about writing the file.
		for (int i = 0; i < 4; i++) Gui.click("File write", "OK");
		// The workbook holds the merged sheet and one sheet per merged contest.
		assertEquals("[Results, My F3K Competition]", ExcelSpreadsheetReader.readAll(new File(dir, "tour.xlsx")).keySet().toString());
		Gui.click("Merged tour/series results", "Close");

		Gui.menu("Tools", "Merge results into tour/series table", "Open existing tour/series results file");
		Gui.choose("Select tour/series results file", new File(dir, "tour.xlsx"));
		Gui.click("Enter number of best scores", "OK");
		assertEquals("My F3K Competition", merged().getColumnName(6));
		// The same contest is merged twice, so Eva's 100.00 counts twice as 200.00.
		assertEquals("200.00", merged().getValueAt(0, 4));
		JDialog dialog = Gui.dialog("Merged tour/series results");
		Gui.onEdt(() -> {
			for (Component item : Gui.find(dialog, JMenu.class, "Sort").getMenuComponents()) {
				if (((JMenuItem) item).getText().equals("By Last Name")) ((JMenuItem) item).doClick();
			}
		});
		assertEquals("Anna Berg", merged().getValueAt(0, 1));
		Gui.click("Merged tour/series results", "Save...");
		Gui.choose("Select file for exporting merged", new File(dir, "tour.csv"));
		Gui.click("Merged tour/series results", "Close");

		// Appends a pilot found only in the tour file, in the same quoted CSV format that the
		// export wrote.
		Files.write(new File(dir, "tour.csv").toPath(), (Gui.read(new File(dir, "tour.csv")) + "\"7\",\"Zoe Young\",\"\",\"\",\"95.00\",\"95.00\",\"\"\n").getBytes());
		Gui.menu("Tools", "Merge results into tour/series table", "Open existing tour/series results file");
		Gui.choose("Select tour/series results file", new File(dir, "tour.csv"));
		JDialog best = Gui.dialog("Enter number of best scores");
		Gui.onEdt(() -> Gui.find(best, JTextField.class, null).setText("1"));
		Gui.click("Enter number of best scores", "OK");
		TableModel table = merged();
		// With 1 best score, only each pilot's single best result counts.
		assertEquals("1 best scores", table.getColumnName(4));
		assertEquals("Zoe Young", table.getValueAt(2, 1)); // 95 beats Dan's 88.28
		assertEquals("", table.getValueAt(2, 7));
		Gui.click("Merged tour/series results", "Close");
	}

	@Test
	public void topPilotsGetTeamQualificationPoints() throws Exception {
		Gui.start();
		Gui.contest();
		Gui.menu("Tools", "Merge results into team qualifications table", "Create new team qualifications file");
		Gui.click("Enter percentage of top placing pilots", "OK");
		TableModel table = merged();
		assertEquals("Qualification Points", table.getColumnName(4));
		assertEquals("1", table.getValueAt(1, 4)); // the best 30 % of 6 pilots: two
		assertEquals("", table.getValueAt(2, 4));
		Gui.click("Merged tour/series results", "Close");
	}

	@Test
	public void resultsOfAnotherContestAreAddedAsMoreRounds() throws Exception {
		MeldeDex editor = Gui.start();
		Gui.contest();
		File dir = Files.createTempDirectory("days").toFile();
		Gui.menu("File", "Save as");
		Gui.choose("Select file name for saving", new File(dir, "day2"));
		Gui.onEdt(() -> {
			Competition c = editor.getCompetition();
			// Keeps only Anna and adds Zoe. The merge then has one pilot in both contests, one
			// only here and five only in the file.
			c.removeCompetitors(new ArrayList<>(c.getCompetitorList().subList(1, 6)));
			c.addCompetitor(new Competitor(c, "Zoe", "Young"));
			c.setNumberOfRounds(2);
		});
		Gui.menu("Tools", "Add results from another contest");
		Gui.choose("Select MeldeDex file to open", new File(dir, "day2.f3k"));
		Competition c = editor.getCompetition();
		assertEquals("My F3K Competition + My F3K Competition", c.getCompetitionName());
		// 2 rounds here plus 5 from the file.
		assertEquals(7, c.getNumberOfRounds());
		// Pilots of this contest come first, then those found only in the file.
		assertEquals("[Anna Berg, Zoe Young, Ben Cole, Cara Dahl, Dan Eck, Eva Falk, Finn Gray]", c.getCompetitorList().toString());
		assertEquals(60, c.getCompetitor(0).getTaskTime(4, 0)); // day 2's third round
		assertEquals(140, c.getCompetitor(5).getTaskTime(2, 0));
		assertEquals(3, c.getCompetitor(1).getGroupNum(2)); // Zoe was not there on day 2
	}

	@Test
	public void uploadSendsTheTotalScoresAsCsv() throws Exception {
		MeldeDex editor = Gui.start();
		Gui.contest();
		List<String[]> received = new ArrayList<>();
		List<String> query = new ArrayList<>();
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			query.add(exchange.getRequestURI().getQuery());
			// The whole body is read before the reply headers are sent.
			try (CSVReader reader = new CSVReader(new java.io.InputStreamReader(exchange.getRequestBody(), "UTF-8"))) {
				received.addAll(reader.readAll());
			}
			// The first CSV row is the header, so the result count is rows minus one: 7 - 1 = 6.
			byte[] reply = ("Stored " + (received.size() - 1) + " results").getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		try {
			upload("http://localhost:" + server.getAddress().getPort() + "/results");
			assertEquals("Stored 6 results", Gui.message(Gui.dialog("Upload contest results")));
			Gui.click("Upload contest results", "OK");
		} finally {
			server.stop(0);
		}
		// The event name is form-encoded, with spaces as '+'.
		assertEquals("event=My+F3K+Competition&start=&end=", query.get(0));
		assertEquals(7, received.size());
		assertEquals("[6, Anna Berg, 714, 667, 600, 1000, (333), 100 (3), 2881.0, 72.03]", Arrays.toString(received.get(6)));

		// The server is stopped, so the same address now fails.
		upload("http://localhost:" + server.getAddress().getPort() + "/results");
		assertTrue(Gui.message(Gui.dialog("Upload failed")).contains("Connection refused"));
		Gui.click("Upload failed", "OK");
		// A blank address is refused before any connection.
		upload(" ");
		Gui.click("Invalid address", "OK");
	}

	private static void upload(String address) throws Exception {
		Gui.menu("Tools", "Upload contest results to F3K web-server");
		JDialog dialog = Gui.dialog("Upload contest results");
		Gui.onEdt(() -> Gui.find(dialog, JTextField.class, null).setText(address));
		Gui.click("Upload contest results", "OK");
	}
}
