/*
 * Uploads the current competition's Total Scores table as CSV to a web server the user names. It
 * reads the competition from the editor, asks for an address, and adds the event name and dates to
 * it as query parameters. It then POSTs the CSV body and shows the server's reply text, or an
 * error dialog. The last address that parsed is kept in static state and offered the next time.
 */
package meldedex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.JOptionPane;
import javax.swing.table.TableModel;

/**
 * Uploads the contest results (the Total Scores table as CSV) to the F3K web-server.
 */
public class UploadClient {

	/**
	 * Updated only after an address parses as a URL, so a mistyped address leaves the previously
	 * working one as the next default.
	 */
	private static String lastAddress = "";

	public static void uploadResults()
	{
		MeldeDex editor = MeldeDex.editor();
		Competition competition = editor.getCompetition();
		if(competition.getCompetitorCount() == 0) {
			JOptionPane.showMessageDialog(editor, "You have no competition pilots.", "No competition data", JOptionPane.ERROR_MESSAGE);
			return;
		}

		String address = (String) JOptionPane.showInputDialog(editor, "Upload address (URL) of the F3K web-server:",
				"Upload contest results", JOptionPane.QUESTION_MESSAGE, null, null, lastAddress);
		// The dialog returns null when the user cancels.
		if(address == null) return;
		address = address.trim();

		HttpURLConnection connection = null;
		try
		{
			String query = String.format("event=%s&start=%s&end=%s", encode(competition.getCompetitionName()),
					encode(competition.getDate()), encode(competition.getEndDate()));
			URL url;
			try {
				url = new URL(address + (address.contains("?") ? "&" : "?") + query);
			} catch(MalformedURLException ex) {
				JOptionPane.showMessageDialog(editor, String.format("Invalid upload address: \"%s\"", address),
						"Invalid address", JOptionPane.ERROR_MESSAGE);
				return;
			}
			lastAddress = address;

			// the Total Scores table as CSV, without its empty last column
			TableModel totals = editor.getTotalPane().getTableModel();
			StringWriter csv = new StringWriter();
			CSVWriter writer = new CSVWriter(csv);
			writer.writeAll(editor.exportTableData(totals, -1, totals.getColumnCount() - 1));
			writer.close();

			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/csv; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(csv.toString().getBytes("UTF-8"));
			out.close();

			int status = connection.getResponseCode();
			// The error stream can be null, which the read loop's null check covers; the reply is
			// then empty.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for(int n; in != null && (n = in.read(buffer)) > 0; ) reply.write(buffer, 0, n);
			if(status >= 400) {
				JOptionPane.showMessageDialog(editor, String.format("The server refused the upload (HTTP %d):%n%n%s",
						status, reply.toString("UTF-8")), "Upload failed", JOptionPane.ERROR_MESSAGE);
				return;
			}
			JOptionPane.showMessageDialog(editor, reply.toString("UTF-8"), "Upload contest results", JOptionPane.INFORMATION_MESSAGE);
		}
		catch(Exception ex) {
			JOptionPane.showMessageDialog(editor,
				String.format("Failed when uploading contest results to \"%s\": %n%n%s", address, ex.toString()),
				"Upload failed", JOptionPane.ERROR_MESSAGE);
		}
		finally {
			// Runs on every exit after the connection is opened, including the early return for a
			// refused upload.
			if(connection != null) connection.disconnect();
		}
	}

	private static String encode(String value) throws Exception
	{
		// A null field becomes an empty parameter value instead of throwing.
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}
