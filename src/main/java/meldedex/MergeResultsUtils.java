/*
 * Merges the open competition's results into a running tour table or a team-qualification table,
 * shows the merged table in a modal dialog and saves it as CSV or as an Excel workbook.
 * mergeResults drives the flow: it picks or names a results file, asks for the best-score count or
 * the qualification percentage and points, reads the file with readTourResultsFile, combines it
 * with the competition through mergeNewDataIntoTourResults, then displays the result and offers
 * saving. The steps hand data to each other through static fields: header, contestDates and
 * previousContestData are set while reading and merging and are read again when saving, so a save
 * depends on a merge having run first. Each row is a String array whose first five columns are
 * rank, name, two descriptive columns (state and class, or joined and qualified dates) and the
 * total, followed by one column per contest.
 */
package meldedex;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;

import com.opencsv.CSVReader;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

public class MergeResultsUtils
{
	/**
	 * Orders result rows by one column, either as numbers or as text, for both the table's Sort
	 * menu and the ranking step of the merge.
	 */
	private static class DataComparator implements Comparator<String[]>
	{
		private int compareByIndex;
		private boolean useNumericalComparison;
		private boolean descending;
		private boolean useLastName;

		/**
		 * Passing LAST_NAME (-1) is not a real column: it is remapped to the name column and
		 * switches text comparison to use only the part after the first space.
		 */
		public DataComparator(int compareByIndex, boolean useNumericalComparison, boolean descending)
		{
			this.compareByIndex = compareByIndex;
			this.useNumericalComparison = useNumericalComparison;
			this.descending = descending;

			if (compareByIndex == LAST_NAME)
			{
				this.compareByIndex = PILOT_NAME;
				useLastName = true;
			}
		}

		@Override
		public int compare(String[] o1, String[] o2)
		{
			// Empty cells count as 0.0, so a pilot with no total ranks like a zero score; equal
			// numbers fall back to ascending name order, which keeps the ordering total when names
			// differ.
			if (useNumericalComparison)
			{
				double total1 = 0.0;
				if (!o1[compareByIndex].equals(""))
					total1 = Double.parseDouble(o1[compareByIndex]);
				double total2 = 0.0;
				if (!o2[compareByIndex].equals(""))
					total2 = Double.parseDouble(o2[compareByIndex]);
				
				if (total1 < total2)
				{
					if (descending)
						return 1;
					else
						return -1;
				}
				else if (total1 > total2)
				{
					if (descending)
						return -1;
					else
						return 1;
				}
				else
					return o1[PILOT_NAME].compareTo(o2[PILOT_NAME]);
			}
			else
			{
				// In text mode a blank cell always sorts after a filled one, whatever the
				// direction, so missing states or classes end up at the bottom.
				if (o1[compareByIndex].length() == 0 && o2[compareByIndex].length() > 0)
					return 1;
				else if (o1[compareByIndex].length() > 0 && o2[compareByIndex].length() == 0)
					return -1;
				else if (useLastName)
				{
					// Everything after the first space counts as the last name, e.g. "A B C"
					// compares as "B C"; a name without a space is compared whole.
					String name1 = o1[PILOT_NAME];
					if (name1.contains(" "))
						name1 = name1.substring(name1.indexOf(" ") + 1);
					String name2 = o2[PILOT_NAME];
					if (name2.contains(" "))
						name2 = name2.substring(name2.indexOf(" ") + 1);
					return name1.compareTo(name2);
				}
					
				else
					return o1[compareByIndex].compareTo(o2[compareByIndex]);
			}
		}
	}
	
	/**
	 * Set on every mergeResults call and used by all later dialogs and by the save step to export
	 * the competition totals.
	 */
	private static MeldeDex editor;
	private static F3kFileFilter csvFilter = new F3kFileFilter("csv", "Comma separated value files (.csv)");
	private static F3kFileFilter xlsxFilter = new F3kFileFilter("xlsx", "Excel files (.xlsx)");
	private static MergedResultsTableModel tableModel;
	private static JTable table;
	/**
	 * Fixed column positions within each row; contest columns start at FIRST_CONTEST, so contest i
	 * lives at index 5 + i in rows, in the header and in contestDates.
	 */
	private static int RANK = 0;
	private static int PILOT_NAME = 1;
	private static int STATE = 2;
	private static int CLASS = 3;
	private static int BEST_FOUR = 4;
	private static int FIRST_CONTEST = 5;
	/**
	 * Sentinel for sorting by last name only; DataComparator maps it to PILOT_NAME before any
	 * array access.
	 */
	private static int LAST_NAME = -1;
	private static JDialog mergeDlg;
	/**
	 * Header row after merging, with the current competition's name appended as its last entry;
	 * the table model and the save step both read it.
	 */
	private static String[] header;
	/**
	 * Date row used only in qualification mode, aligned with header columns; it stays empty in
	 * tour mode, so saving then writes no date row.
	 */
	private static String[] contestDates;
	/**
	 * Sheets of an existing workbook other than the first, keyed by sheet name in file order; they
	 * are written back unchanged when saving to Excel.
	 */
	private static LinkedHashMap<String, List<String[]>> previousContestData;
	private static int GRACE_PERIOD_DAYS = -1; // grace period in days for adding points - not enforced if -1
	
	/**
	 * Shows the merged rows in a JTable, padded with blank cells to at least MIN_ROWS rows and
	 * MIN_COLS columns so the grid looks like a spreadsheet.
	 */
	private static class MergedResultsTableModel extends AbstractTableModel
	{
		private List<String[]> tableData;
		private int MIN_ROWS = 50;
		private int MIN_COLS = 30;
		
		public MergedResultsTableModel(List<String[]> tableData)
		{
			this.tableData = tableData;
		}
		
		/**
		 * Sorts the same list that mergeResults passes to the save actions, so a later save writes
		 * rows in the order last chosen from the Sort menu.
		 */
		public void sortTableData(int sortByIndex, boolean useNumericalComparison, boolean descending)
		{
			Collections.sort(tableData, new DataComparator(sortByIndex, useNumericalComparison, descending));
			super.fireTableDataChanged();
		}
		
		public int getColumnCount()
		{
			// Width comes from the first row only, assuming all rows share the header's length.
			return Math.max(MIN_COLS, tableData.get(0).length);
		}

		public String getColumnName(int col)
		{
			if (col < header.length)
				return header[col];
			
			return "";
		}
		
		public int getRowCount()
		{
			return Math.max(MIN_ROWS, tableData.size());
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			// Rows past the real data are padding and render empty.
			if (rowIndex >= tableData.size())
				return null;
			
			String[] line = tableData.get(rowIndex);
			return line.length > columnIndex ? line[columnIndex] : null;
		}
	}
	
	public static void mergeResults(MeldeDex editor, boolean openExisting)
	{
		mergeResults(editor, openExisting, false);
	}
	
	/**
	 * Both kinds of run share this flow; qualificationPoints selects which prompt is shown and how
	 * the merge scores each contest.
	 */
	public static void mergeResults(MeldeDex editor, boolean openExisting, boolean qualificationPoints)
	{
		MergeResultsUtils.editor = editor;
		
		File resultsFile;
		
		if (openExisting)
		{
			resultsFile = chooseTourResultsFile(qualificationPoints);
			if (resultsFile == null)
				return;
		}
		else
		{
			// Without an existing file, the default name has no extension and usually does not
			// exist, so readTourResultsFile starts a fresh table; the save dialog later adds an
			// extension.
			if (qualificationPoints)
				resultsFile = new File(editor.getCurrentDir(), "Team_Qualification_Points");
			else
				resultsFile = new File(editor.getCurrentDir(), "F3K_Tour_Results");
		}
		
		// Defaults only matter for the branch that does not prompt for them: numBest is ignored in
		// qualification mode, numPercent and numPoints in tour mode.
		int numBest = 4;
		int numPercent = 30;
		double numPoints = 1.0;
		
		if (!qualificationPoints)
		{
			JTextField txtNumBest = new JTextField("4");
			txtNumBest.setColumns(4);
			JLabel lblNumBest = new JLabel("Number of best scores to use for pilot rankings: ");
			JPanel pnl = new JPanel();
			pnl.add(lblNumBest);
			pnl.add(txtNumBest);
			
			int reply = JOptionPane.showConfirmDialog(editor, pnl, "Enter number of best scores to use for pilot rankings",
					JOptionPane.OK_CANCEL_OPTION);
			if (reply != JOptionPane.OK_OPTION)
				return;
			
			String val = txtNumBest.getText().trim();
			try
			{
				// Any non-integer text such as "4.5" or "abc" fails here and aborts the whole
				// merge after an error message.
				numBest = Integer.parseInt(val);
			}
			catch(Exception e)
			{
				JOptionPane.showMessageDialog(editor, String.format("Invalid value \"%s\", must be a positive integer number", val), 
						"Invalid entry", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			if (numBest < 1)
			{
				JOptionPane.showMessageDialog(editor, String.format("Invalid value \"%s\", must be a positive integer number", val), 
						"Invalid entry", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		else
		{			
			JPanel pnl = new JPanel(new GridBagLayout());

			JLabel lblPercent = new JLabel("Percentage of top placing pilots to award qualification points (%): ");
			JTextField txtPercent = new JTextField("30");
			txtPercent.setColumns(4);
			pnl.add(lblPercent, new GridBagConstraints(0, 0, 1, 1, 1., 1., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			pnl.add(txtPercent, new GridBagConstraints(1, 0, 1, 1, 1., 1., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

			JLabel lblNumPoints = new JLabel("Points awarded for this event (1 point - 2 day event, 0.5 points - 1 day event): ");
			JTextField txtNumPoints = new JTextField("1");
			txtNumPoints.setColumns(4);
			pnl.add(lblNumPoints, new GridBagConstraints(0, 1, 1, 1, 1., 1., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
			pnl.add(txtNumPoints, new GridBagConstraints(1, 1, 1, 1, 1., 1., GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
			
			int reply = JOptionPane.showConfirmDialog(editor, pnl, "Enter percentage of top placing pilots and qualification points awarded",
					JOptionPane.OK_CANCEL_OPTION);
			if (reply != JOptionPane.OK_OPTION)
				return;
			
			String val = txtPercent.getText().trim();
			try
			{
				numPercent = Integer.parseInt(val);
			}
			catch(Exception e)
			{
				JOptionPane.showMessageDialog(editor, String.format("Invalid value \"%s\", must be a positive integer between 1...100", val), 
						"Invalid entry", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// The percentage must lie in 1..100; e.g. 30 with 17 scored pilots later gives a
			// cutoff position of 5.
			if (numPercent < 1 || numPercent > 100)
			{
				JOptionPane.showMessageDialog(editor, String.format("Invalid value \"%s\", must be a positive integer between 1...100", val), 
						"Invalid entry", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			val = txtNumPoints.getText().trim();
			try
			{
				numPoints = Double.parseDouble(val);
			}
			catch(Exception e)
			{
				JOptionPane.showMessageDialog(editor, String.format("Invalid value \"%s\", must be a positive number", val), 
						"Invalid entry", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// Zero is accepted even though the message says positive, so an event can be merged
			// while awarding no points.
			if (numPoints < 0 || numPoints > 10.)
			{
				JOptionPane.showMessageDialog(editor, String.format("Invalid value \"%s\", must be a positive number between 0...10", val), 
						"Invalid entry", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		
		// A null result means reading failed and the user has already been told, so nothing more
		// is shown.
		List<String[]> fileData = readTourResultsFile(resultsFile, qualificationPoints);
		
		if (fileData == null)
			return;
		
		// Null here means the file had too few columns or the user stopped at a bad score value.
		final List<String[]> mergedData = mergeNewDataIntoTourResults(fileData, editor.getCompetition(), numBest, numPercent, numPoints, qualificationPoints);
		if (mergedData == null)
			return;
		
		mergeDlg = new JDialog(editor, String.format("MeldeDex: Merged tour/series results \"%s\"", resultsFile.getName()));
		mergeDlg.setSize(800, 650);
		mergeDlg.setLocationRelativeTo(editor);
		// The dialog is modal, so setVisible(true) at the end blocks until the dialog is hidden by
		// Close or by the window controls.
		mergeDlg.setModal(true);
		
		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		menuBar.add(fileMenu);
		fileMenu.add(new JMenuItem(new AbstractAction("Save As...")
		{			
			public void actionPerformed(ActionEvent e)
			{
				saveMergedResults(resultsFile, mergedData);
			}
		}));
		
		fileMenu.add(new JMenuItem(new AbstractAction("Close")
		{			
			public void actionPerformed(ActionEvent e)
			{
				mergeDlg.setVisible(false);
			}
		}));
		
		JMenu sortMenu = new JMenu("Sort");
		menuBar.add(sortMenu);
		
		sortMenu.add(new JMenuItem(new AbstractAction("By Rank")
		{			
			public void actionPerformed(ActionEvent e)
			{
				// Rank order is the numeric total descending, the same ordering the merge used to
				// assign ranks, though the rank column itself is not recomputed.
				tableModel.sortTableData(BEST_FOUR, true, true);
			}
		}));
		
		sortMenu.add(new JMenuItem(new AbstractAction("By Name")
		{			
			public void actionPerformed(ActionEvent e)
			{
				tableModel.sortTableData(PILOT_NAME, false, false);
			}
		}));
		
		sortMenu.add(new JMenuItem(new AbstractAction("By Last Name")
		{			
			public void actionPerformed(ActionEvent e)
			{
				tableModel.sortTableData(LAST_NAME, false, false);
			}
		}));
		
		sortMenu.add(new JMenuItem(new AbstractAction("By State")
		{			
			public void actionPerformed(ActionEvent e)
			{
				tableModel.sortTableData(STATE, false, false);
			}
		}));
		
		sortMenu.add(new JMenuItem(new AbstractAction("By Class")
		{			
			public void actionPerformed(ActionEvent e)
			{
				tableModel.sortTableData(CLASS, false, false);
			}
		}));
		
		// The model is created after the menu actions, which is fine because the actions read the
		// static field only when clicked.
		tableModel = new MergedResultsTableModel(mergedData);
		table = new JTable(tableModel);
		JScrollPane pane = new JScrollPane(table);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Widths are set only for the five fixed columns; contest columns keep the default width.
		table.getColumnModel().getColumn(0).setPreferredWidth(40); 
		table.getColumnModel().getColumn(1).setPreferredWidth(200); 
		table.getColumnModel().getColumn(2).setPreferredWidth(60); 
		table.getColumnModel().getColumn(3).setPreferredWidth(60); 
		table.getColumnModel().getColumn(4).setPreferredWidth(90);
		
		Dimension dim = new Dimension(90, 25);
		
		JButton btnSave = new JButton("Save...");
		btnSave.setMargin(new Insets(0, 0, 0, 0));
		btnSave.setPreferredSize(dim);
		btnSave.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				saveMergedResults(resultsFile, mergedData);	
			}
		});
		
		JButton btnClose = new JButton("Close");
		btnClose.setMargin(new Insets(0, 0, 0, 0));
		btnClose.setPreferredSize(dim);
		btnClose.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent arg0)
			{
				mergeDlg.setVisible(false);	
			}
		});
		
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(menuBar, BorderLayout.NORTH);
		panel.add(pane, BorderLayout.CENTER);
		JPanel pnlBtns = new JPanel();
		pnlBtns.add(btnSave);
		pnlBtns.add(btnClose);
		panel.add(pnlBtns, BorderLayout.SOUTH);
		mergeDlg.add(panel);
		
		mergeDlg.setVisible(true);
	}
	
	/**
	 * Writes the header, the optional date row and the merged rows to the chosen file; Excel
	 * output also rewrites earlier sheets and adds a sheet of the current competition's totals.
	 */
	private static void saveMergedResults(File resultsFile, List<String[]> mergedDataOrig)
	{
		resultsFile = chooseFileExport( resultsFile );
		
		if (resultsFile == null)
			return;
		
		// A copy is needed because header and date rows are inserted at the front, and the
		// original list stays in the table model.
		List<String[]> mergedData = new ArrayList<String[]>(mergedDataOrig);
				
		// Inserting the dates first and then the header at index 0 gives the file order header,
		// dates, data, which matches what readTourResultsFile and the merge expect when the file
		// is loaded again.
		if (contestDates.length > 0)
			mergedData.add(0, contestDates);
		
		mergedData.add(0, header);
		
		String ext = F3kFileFilter.getExtension(resultsFile);
		CSVWriter writer = null;
		
		try
		{
			mergeDlg.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// chooseFileExport only returns .csv or .xlsx names, so every other extension is
			// handled as Excel.
			if (ext.equalsIgnoreCase("csv"))
			{
				writer = new CSVWriter(new FileWriter(resultsFile));
				writer.writeAll(mergedData); 
			}
			else
			{
				ExcelSpreadsheetWriter xlWriter = new ExcelSpreadsheetWriter();
				xlWriter.writeAll("Results", mergedData);
				
	        	System.out.println("Results");
				
				// Sheets are written after "Results" in their original order, so the merged table
				// becomes the first sheet and is the one picked up on the next load.
				if (previousContestData != null && previousContestData.size() > 0)
				{
					for (String sheetName : previousContestData.keySet())
					{
						xlWriter.writeAll(sheetName, previousContestData.get(sheetName));
						
			        	System.out.println(sheetName);
			        	JOptionPane.showMessageDialog(editor, "Created page '" + sheetName + "'", "File write", JOptionPane.INFORMATION_MESSAGE);
					}
				}
				
				// write the current competition's totals
				String sheetName = header[header.length - 1];
				// The sheet is named after the competition (last header entry), plus the new
				// contest date in qualification mode; the same name on two merges could clash with
				// a sheet already present in previousContestData.
				if (contestDates.length > 0)
					sheetName += " " + contestDates[contestDates.length - 1];
				
				// Exports the editor's totals table into the same workbook object before it is
				// saved, so the file holds the merged table, the older sheets and this contest's
				// totals.
				editor.exportTableToExcelFile(editor.getTotalPane().getTableModel(), resultsFile, 
						sheetName, -1, editor.getTotalPane().getTableModel().getColumnCount() - 1, xlWriter);
				
	        	System.out.println(sheetName);
	        	JOptionPane.showMessageDialog(editor, "Created page '" + sheetName + "'", "File write", JOptionPane.INFORMATION_MESSAGE);
				
				
				JOptionPane.showMessageDialog(editor, "Saving XLS file " + resultsFile.getName(), "File write", JOptionPane.INFORMATION_MESSAGE);
	        	System.out.println("Saving XLS file " + resultsFile.getName());
				
	        	xlWriter.saveAs(resultsFile);
	        	
	        	JOptionPane.showMessageDialog(editor, "Launching Excel...", "File write", JOptionPane.INFORMATION_MESSAGE);
            	
            	try
            	{
            		// Uses the Windows shell's start command, whose empty quoted first argument is
            		// the window title, to open the file with its associated application; on other
            		// systems exec fails and only the warning is shown.
            		String[] commands = {"cmd", "/c", "start", "\"\"", resultsFile.getCanonicalPath()};
            		Runtime.getRuntime().exec(commands);
            	}
            	catch (Exception ex)
            	{
        			JOptionPane.showMessageDialog(editor, "Failed to launch Excel!", "File write error", JOptionPane.ERROR_MESSAGE);
            	}
            	
			}
			
        	
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(editor, "ERROR!", "File write error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			JOptionPane.showMessageDialog(editor, 
					String.format("Failed when writing tour/series results to file \"%s\": %n%n%s", 
							resultsFile.getName(), e.getLocalizedMessage()),
							"File write error", JOptionPane.ERROR_MESSAGE);
		}
		finally
		{
			// Runs on both success and failure so the wait cursor never sticks; only the CSV path
			// opens a writer that needs closing.
			mergeDlg.setCursor(Cursor.getDefaultCursor());
			try
			{
				if (writer != null)
					writer.close();
			}
			catch (IOException e)
			{
			}
		}
	}
	
	/**
	 * Returns an existing readable file, or a new file name the user agreed to create, or null
	 * when cancelled or unreadable.
	 */
	private static File chooseTourResultsFile(boolean qualificationPoints)
	{
		JFileChooser fileChooser = new JFileChooser(new File("."));
		if (!qualificationPoints)
			fileChooser.setDialogTitle("Select tour/series results file or enter a new name");
		else
			fileChooser.setDialogTitle("Select team qualifications file or enter a new name");
			
		fileChooser.addChoosableFileFilter(csvFilter);
		fileChooser.addChoosableFileFilter(xlsxFilter);
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.setFileFilter(xlsxFilter);
		fileChooser.setCurrentDirectory(editor.getCurrentDir());

		int returnVal = fileChooser.showDialog(editor, "Open");

		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			editor.setCurrentDir( fileChooser.getCurrentDirectory());

			File file = fileChooser.getSelectedFile();

			String ext = F3kFileFilter.getExtension(file);
			// A missing extension is added from the active filter, e.g. "tour" becomes "tour.xlsx"
			// under the default Excel filter.
			if (!ext.equalsIgnoreCase("csv") && !ext.equalsIgnoreCase("xlsx"))
			{
				if (fileChooser.getFileFilter() == xlsxFilter)
					file = new File(file.getAbsolutePath() + ".xlsx");
				else if (fileChooser.getFileFilter() == csvFilter)
					file = new File(file.getAbsolutePath() + ".csv");
				else
					file = new File(file.getAbsolutePath() + ".xlsx");
			}

			// A new name is accepted; readTourResultsFile then treats the missing file as an empty
			// table to start from.
			if (!file.exists())
			{
				int reply = JOptionPane.showConfirmDialog(editor, 
						String.format("File \"%s\" does not exist. A new file will be created when you save the data.", file.getAbsolutePath()),
						"File not found", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

				if (reply == JOptionPane.OK_OPTION)
					return file;

				return null;
			}

			if (!file.canRead())
			{
				JOptionPane.showMessageDialog(editor, 
						String.format("File \"%s\" could not be opened for reading", file.getAbsolutePath()),
						"File not readable", JOptionPane.ERROR_MESSAGE);
				return null;
			}

			return file;
		}

		return null;
	}

	private static List<String[]> readTourResultsFile(File resultsFile, boolean qualificationPoints)
	{
		// Cleared first so sheets from an earlier load are not written back into a CSV-based or
		// new table.
		previousContestData = null;
		// A new table gets a header row, and in qualification mode an empty dates row, because the
		// merge always removes the header and, in that mode, also the dates row.
		if (!resultsFile.exists())
		{
			header = new String[] {"Rank", "Name", "State", "Class", "Best 4 scores"};
			if (qualificationPoints)
				header = new String[] {"Rank", "Name", "Joined F3K Program", "Qualified", "Qualification Points"};
			
			List<String[]> newResults = new ArrayList<String[]>();
			newResults.add(header);
			if (qualificationPoints)
			{
				// contest dates row, aligned with the header columns
				String[] emptyDates = new String[header.length];
				Arrays.fill(emptyDates, "");
				newResults.add(emptyDates);
			}
			
			return newResults;
		}
		
		FileReader fr = null;

		try
		{			
			String ext = F3kFileFilter.getExtension(resultsFile);
			// CSV content is returned as-is, header row included.
			if (ext.equalsIgnoreCase("csv"))
			{
				fr = new FileReader(resultsFile); 
				CSVReader reader = new CSVReader(fr);
				return reader.readAll();
			}
			
			// The reader returns sheets in workbook order; the first sheet holds the tour table
			// and is removed from the map so only the other sheets remain for rewriting.
			previousContestData = ExcelSpreadsheetReader.readAll(resultsFile);
			String firstSheetName = previousContestData.keySet().iterator().next();
			
			return previousContestData.remove(firstSheetName);
		}
		catch(IOException e)
		{
			JOptionPane.showMessageDialog(editor, 
					String.format("Failed when reading file \"%s\": %n%n%s", resultsFile.getName(), e.getLocalizedMessage()),
					"File read error", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(editor, 
					String.format("Failed when reading file \"%s\": %n%n%s", resultsFile.getName(), e.getLocalizedMessage()),
					"File read error", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		finally
		{
			if (fr != null)
			{
				try
				{
					fr.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}
	
	/**
	 * Strips the header (and the date row in qualification mode) from tourResults, adds one column
	 * for the current competition, fills it from competitors with a percent above zero, recomputes
	 * totals and returns rows sorted and re-ranked by total; returns null on bad input or when the
	 * user aborts.
	 */
	private static List<String[]> mergeNewDataIntoTourResults(List<String[]> tourResults, Competition competition, int numBest, int numPercent, double numPoints, boolean qualificationPoints)
	{
		List<String[]> newResults = new ArrayList<String[]>();
		
		// The input list is changed in place: its first row becomes the shared header.
		header = tourResults.remove(0);
		if (header.length < 5)
		{
			JOptionPane.showMessageDialog(editor, "Invalid data format. Must have at least 5 columns.", "Invalid data format", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		
		// Tour mode keeps no date row; the header's total column is renamed to match numBest, e.g.
		// "4 best scores".
		contestDates = new String[0];
		if (!qualificationPoints)
			header[4] = String.format("%d best scores", numBest);
		else
		{
			// The date row gains one cell for this competition; an unparseable competition date
			// leaves it blank, which later stops that contest from setting a qualified date.
			contestDates = tourResults.remove(0);
			contestDates = Arrays.copyOf(contestDates, contestDates.length + 1);
			Date date = parseDate(competition.getDate());
			contestDates[contestDates.length - 1] = date == null ? "" : new SimpleDateFormat("MM.dd.yyyy").format(date);
		}
		
		// Appending the competition name makes nContests count the new contest too, e.g. a
		// 7-column header grows to 8 and gives 3 contests.
		header = Arrays.copyOf(header, header.length + 1);
		String name = competition.getCompetitionName();
		header[header.length - 1] = name == null ? "" : name;
		
		int nContests = header.length - 5;
		
		int nPilots = 0;
		for (Competitor pilot : competition.getCompetitorList())
			if (pilot.getPercent() > 0)
				nPilots++;
		// Rounds half up: 17 scored pilots at 30% gives 5.1 + 0.5 = 5.6, truncated to 5, and the
		// later test is strictly below that value.
		int lastQualifiedPosition = (int)(nPilots * numPercent / 100. + 0.5);
		
		// add the new contest data
		HashMap<String, String[]> pilotDataByName = new HashMap<String, String[]>();
		// Existing rows are keyed by name and get an empty cell for the new contest; a repeated
		// name in the file keeps only its last row.
		for (String[] line : tourResults)
		{
			String pilotName = line[1];
			
			String[] newDataLine = Arrays.copyOf(line, line.length + 1);
			newDataLine[line.length] = "";
			pilotDataByName.put(pilotName, newDataLine);
		}
		
		// Pilots with a percent of 0 or less are skipped, so their new contest cell stays empty
		// and they are not added if new.
		for (Competitor pilot : competition.getCompetitorList())
		{
			if (pilot.getPercent() > 0)
			{
				String pilotName = pilot.getFullName();
				
				String[] line = pilotDataByName.get(pilotName);
				// A pilot not yet in the table gets a row sized to the new header; its rank, total
				// and earlier contest cells stay null, which the scoring loop treats as missing.
				if (line == null)
				{
					line = new String[5 + nContests];
					line[PILOT_NAME] = pilotName;
					pilotDataByName.put(pilotName, line);
					line[STATE] = line[CLASS] = "";
				}
				
				// Values already in the table win: state and class are taken from the competitor
				// only while the row's cell is blank.
				if (!qualificationPoints)
				{
					if (line[STATE].equals("") && !pilot.getCountry().equals(""))
						line[STATE] = pilot.getCountry();
					if (line[CLASS].equals("") && !pilot.getCompetitorClass().equals(""))
						line[CLASS] = pilot.getCompetitorClass();
					
					// The contest cell holds the pilot's percent with two decimals, e.g. "87.35".
					line[line.length - 1] = String.format("%.2f", pilot.getPercent());
				}
				else if (pilot.getPosition() < lastQualifiedPosition)
				{
					// Whole point values are written without decimals and others with one: 1.0
					// becomes "1", 0.5 becomes "0.5".
					if (numPoints % 1 == 0)
						line[line.length - 1] = String.format("%d", (int)(numPoints));
					else
						line[line.length - 1] = String.format("%.1f", numPoints);
				}
			}
		}

		// compute each pilot's total score
		double[] scores;
		// Every row, old or new, is rescored from its contest cells, so totals never depend on the
		// old total column.
		for (String pilotName : pilotDataByName.keySet())
		{
			String[] line = pilotDataByName.get(pilotName);
			scores = new double[nContests];
			for (int i = 0; i < nContests; i++)
			{
				if (line.length < i + FIRST_CONTEST + 1)
				{
					System.out.println("HELP!!!");
				}
				
				String val = line[i + FIRST_CONTEST];
				// Null or blank cells stay at 0.0 in scores.
				if (val == null || val.equals(""))
					continue;

				try
				{
					scores[i] = Double.parseDouble(val);
				}
				catch (NumberFormatException e)
				{
					// A non-numeric cell lets the user either count it as 0.0 or cancel, which
					// aborts the whole merge.
					int reply = JOptionPane.showConfirmDialog(editor, 
							String.format("Failed when reading scores for pilot \"%s\": \"%s\" value will be replaced with 0.0\nDo you want to continue loading the file?",
									pilotName, val),
									"Invalid data format", JOptionPane.OK_CANCEL_OPTION);
					if (reply != JOptionPane.OK_OPTION)
						return null;

					scores[i] = 0.0;
				}
			}

			double totalScore = 0.0;
			
			if (!qualificationPoints)
			{				
				// Sorting ascending and walking from the end sums the numBest largest values: [80,
				// 95, 0, 100, 90] with numBest 4 gives 100+95+90+80 = 365.00; with fewer contests
				// than numBest, every contest counts.
				Arrays.sort(scores);
				for (int i = scores.length - 1, count = 0; count < numBest && i >= 0; count++, i--)			
					totalScore += scores[i];

				line[BEST_FOUR] = String.format("%.2f", totalScore);
			}
			else
			{
				// normalize the joined date and sum up the qualification points
				Date date = parseDate(line[STATE]);
				// The joined date in the state column is rewritten in MM.dd.yyyy form when any
				// supported format parses it, otherwise kept as typed.
				if (date != null)
					line[STATE] = new SimpleDateFormat("MM.dd.yyyy").format(date);
												
				numBest = scores.length;
				
				for (int i = 0; i < scores.length; i++)
				{												
					// Only contests with non-zero points are considered, so missing cells never
					// affect the qualified date.
					if (scores[i] != 0.0)
					{
						boolean addThisContestPoint = true;
						
						Date contestDate = parseDate(contestDates[FIRST_CONTEST + i]);
						// With GRACE_PERIOD_DAYS above 0, a point counts only when the pilot's
						// joined date is non-empty and falls before the contest date plus
						// GRACE_PERIOD_DAYS + 1 days; e.g. with 30, joining on day D + 30 after a
						// contest on day D still counts.
						if (GRACE_PERIOD_DAYS > 0)
						{
							addThisContestPoint = false;
							
							if (!line[STATE].equals("") && contestDates[FIRST_CONTEST + i] != null)
							{
								Date joined = parseDate(line[STATE]);
								if (contestDate != null)
								{
									Calendar cal = Calendar.getInstance();
									cal.setTime(contestDate);
									cal.add(Calendar.DATE, GRACE_PERIOD_DAYS + 1);
									if (cal.getTime().after(joined))
										addThisContestPoint = true;
								}
								else
									System.out.println("Contest date empty!");
							}
						}
						
						if (addThisContestPoint)
						{
							totalScore += scores[i];
						
							// The qualified column records the first contest at which the running
							// total reaches 1, as "date (contest name)"; points 0.5, 0.5, 1 set it
							// at the second contest, and an existing value is never replaced.
							if (totalScore >= 1 && line[CLASS].equals("") && contestDate != null)
								line[CLASS] = new SimpleDateFormat("MM.dd.yyyy").format(contestDate) + " (" + header[FIRST_CONTEST + i] + ")";
						}
					}
				}
					
				// A zero total leaves the cell blank rather than "0", so such rows sort as 0.0 but
				// show nothing.
				if (totalScore > 0.0)
				{
					if (totalScore % 1 == 0)
						line[BEST_FOUR] = String.format("%d", (int)(totalScore));
					else
						line[BEST_FOUR] = String.format("%.1f", totalScore);
				}
				else
					line[BEST_FOUR] = "";
			}
		}

		// sort by best four scores		
		TreeSet<String[]> sortedData = new TreeSet<String[]>(new DataComparator(BEST_FOUR, true, true));
		// Each row's name equals its map key, so no two rows compare as equal and the TreeSet
		// drops none of them.
		sortedData.addAll(pilotDataByName.values());
		
		// re-rank
		int rank = 1;
		for (String[] line : sortedData)
		{
			// Ranks run 1, 2, 3 in sorted order; pilots with equal totals get different ranks,
			// ordered by name.
			line[0] = String.valueOf(rank++);
			newResults.add(line);
		}
		
		return newResults;
	}
	
	/**
	 * Returns the file to write, or null when cancelled; answering No to overwriting reopens this
	 * same dialog.
	 */
	private static File chooseFileExport(File resultsFile)
	{
		JFileChooser fileChooser = new JFileChooser(new File("."));
		fileChooser.setDialogTitle("Select file for exporting merged tour/series results");
		fileChooser.addChoosableFileFilter(csvFilter);
		fileChooser.addChoosableFileFilter(xlsxFilter);
		
		fileChooser.setFileFilter(xlsxFilter);
		fileChooser.setCurrentDirectory(editor.getCurrentDir());
		// The dialog starts on the file that was loaded or the default name, so saving over the
		// source file takes one confirmation.
		fileChooser.setSelectedFile(resultsFile);

		int returnVal = fileChooser.showDialog(editor, "Save");

		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			editor.setCurrentDir( fileChooser.getCurrentDirectory());

			File file = fileChooser.getSelectedFile();

			String ext = F3kFileFilter.getExtension(file);
			// Adds an extension from the active filter; when the chosen filter is neither of the
			// two, Excel is assumed.
			if (!ext.equalsIgnoreCase("csv") && !ext.equalsIgnoreCase("xlsx"))
			{
				if (fileChooser.getFileFilter() == xlsxFilter)
					file = new File(file.getAbsolutePath() + ".xlsx");
				else if (fileChooser.getFileFilter() == csvFilter)
					file = new File(file.getAbsolutePath() + ".csv");
				else
					file = new File(file.getAbsolutePath() + ".xlsx");
			}

			// Overwriting needs Yes; Cancel aborts the save, No asks for another name.
			if (file.exists())
			{
				int reply = JOptionPane.showConfirmDialog(editor, 
						String.format("File \"%s\" exists.\nDo you want to overwrite it?", file.getName()),
						"File exists", JOptionPane.YES_NO_CANCEL_OPTION);

				if (reply == JOptionPane.CANCEL_OPTION)
					return null;

				if (reply == JOptionPane.NO_OPTION)
					return chooseFileExport(resultsFile);
			}

			return file;
		}

		return null;
	}
	
	/**
	 * Returns the first successful parse among the listed patterns, or null for null, blank or
	 * unmatched text.
	 */
	public static Date parseDate(String dateStr)
	{
		if (dateStr == null || (dateStr != null && dateStr.trim().length() == 0))
			return null;
		
	   // Order matters: month-first patterns are tried before year-first ones, so text that fits
	   // both is read month first.
	   List<String> formats = Arrays.asList("MM-dd-yy", "MM-dd-yyyy", "M-d-yy", 
	        		   "MM.dd.yy", "MM.dd.yyyy", "M.d.yy",
	        		   "MM/dd/yy", "MM/dd/yyyy", "M/d/yy"	        		              		   
	   		,  "yy-MM-dd",  "yyyy-MM-dd", "yy-M-d"
	   		,  "yy.MM.dd",  "yyyy.MM.dd", "yy.M.d"
	   		,  "yy/MM/dd",  "yyyy/MM/dd", "yy/M/d"
	      //  Add additional formats here.
	   );
	        
	   for (String format : formats)
	   {      
	      try
	      {
	    	 SimpleDateFormat parser = new SimpleDateFormat(format);
	    	 // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
	    	 // them over, letting the loop try the next pattern.
	    	 parser.setLenient(false);
	    	 Date date = parser.parse(dateStr);
	         return date;          
	      }
	      catch (ParseException e)
	      {
	      }
	   }
	       
	   return null;
	}
}
