/*
 * Moves pilot lists between the competition's registration table and CSV or Excel files.
 * importPilotList reads a file through readPilotsDatabaseFile, drops empty rows, duplicate rows
 * and the header, can narrow the rows with a two-list selection dialog, and then writes each cell
 * into the registration table model. mergePilotListToDatabaseFile reads an existing file and
 * merges the current registrations into it, keyed on last plus first name. It then renumbers the
 * rows and writes them back as CSV or Excel. importF3XVaultFile reads a file with fixed event rows
 * followed by pilot rows, and sets contest data, round tasks, registrations and groups from it.
 */
package meldedex;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import com.opencsv.CSVReader;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.TableModel;

public class PilotsDatabaseUtils {

	/**
	 * Shared filter instances; choosePilotsDatabaseFile compares the active filter with these
	 * objects by identity to pick the extension it appends.
	 */
	private static F3kFileFilter csvFilter = new F3kFileFilter("csv", "Comma separated value files (.csv)");
	private static F3kFileFilter xlsxFilter = new F3kFileFilter("xlsx", "Excel files (.xlsx)");
	
	
	// Column labels in the database file
	private static int COUNTER = 0;	
	/**
	 * Positions of values inside a pilot row, used both as file columns and as registration table
	 * columns; importF3XVaultFile writes the literal columns 1, 2, 3, 6 and 7, which match
	 * FIRST_NAME, LAST_NAME, CLASS, TEAM and FAI_AMA_NUM.
	 */
	private static int FIRST_NAME = 1;
	private static int LAST_NAME = 2;
	private static int CLASS = 3;
	private static int FREQ1 = 4;
	private static int FREQ2 = 5;
	private static int TEAM = 6;
	private static int FAI_AMA_NUM = 7;
	private static int COUNTRY = 8;
	private static int CLUB = 9;
	private static int EMAIL = 10;
	private static int MODELS = 11;
	private static int INFO = 12;
	
	// Subset selection dialog
	private static JList leftList;	// list to the left
	/**
	 * Backing lists for the subset dialog: showSubsetSelectionDlg rebuilds them and moveRight and
	 * moveLeft edit them, and every edit must be pushed to its JList with setListData.
	 */
	private static ArrayList<String> leftData;
	private static JList rightList;	// list to the right
	private static ArrayList<String> rightData;

	/**
	 * Import pilot data from Excel/CSV file database
	 */
	public static void importPilotList()
	{
		// Replacing the list removes all competitors, so the user confirms first; with no
		// competitors the question is skipped.
		Competition competition = MeldeDex.editor().getCompetition();
		if(competition.getCompetitorCount() > 0) {
			int reply = JOptionPane.showConfirmDialog(MeldeDex.editor(), 
				"All existing pilot data will be deleted and new pilot list imported.\n" +
				"Do you want to continue?",
				"Import new pilot list", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if(reply != JOptionPane.OK_OPTION) return;
		}
		
		File dataFile = choosePilotsDatabaseFile("Select pilot list file for importing", true, null);
		if(dataFile == null) return;

		// Every return inside the try below still runs the finally block, which restores the
		// default cursor.
		MeldeDex.editor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		try
		{
			List<String[]> data = readPilotsDatabaseFile(dataFile);
			// Null means the read failed and readPilotsDatabaseFile has already shown the error.
			if(data == null) return;
				
			// Check for non-standard input
			int reply = -1;
			
			// Parse all records in the file: skip empty and duplicate records
			ArrayList<String[]> cleanedUpData = new ArrayList<String[]>();
			ArrayList<String> nameList = new ArrayList<String>();
			for(String[] line : data) {
				// reply starts at -1, so the format warning appears at most once per import; once
				// the user answers Yes it holds 0 and later short rows pass silently.
				if(line.length < 3  &&  reply < 0) {
					reply = JOptionPane.showConfirmDialog(MeldeDex.editor(),
							String.format("Non-standard data format detected in the file: \"%s\"\n\n" +
									"Expected data format must match the Pilot List table or have a minimum \n" +
									"of 3 values in each row: 1 - number, 2 - first name, 3 - last name. The first \n" +
									"row of the file is a header row and is not used.\n\n" +
									"Do you want to continue importing the data anyway?\n\n", 
									dataFile.getAbsolutePath()),
							"Import new pilot list", 
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					// YES_OPTION and OK_OPTION share the value 0, so the import continues only on
					// Yes and returns on No or a closed dialog.
					if(reply != JOptionPane.OK_OPTION) return;
				}

				if(line.length == 0) continue;
				// Short rows are padded to the counter, first name, last name layout: ["Lee"]
				// becomes ["", "Lee", ""] and ["Ann", "Lee"] becomes ["", "Ann", "Lee"].
				if(line.length == 1) line = new String[]{"", line[0], ""};
				if(line.length == 2) line = new String[]{"", line[0], line[1]};
				
				// Duplicates are found on "last,first", so the first row with a name pair is kept
				// and later ones are dropped; the header row passes through the same check.
				String name = line[LAST_NAME] + "," + line[FIRST_NAME];
				if(nameList.contains(name)) continue;
				nameList.add(name);
				cleanedUpData.add(line);
			}

			data = cleanedUpData;
			// The removal comes after cleaning, so it drops the first row that survived; if no row
			// survived, remove(0) throws and the catch below reports it.
			data.remove(0);	// first line in the file is a column header, no pilot data
			
			String[] options = {"Import all pilots", "Select a subset", "Cancel"};
			// showOptionDialog returns the index of the pressed button: "Import all pilots" is 0
			// (YES_OPTION), "Select a subset" is 1 (NO_OPTION), and Cancel or closing the dialog
			// gives 2 or -1.
			reply = JOptionPane.showOptionDialog(MeldeDex.editor(),
				String.format("Number of pilot entries found in the file: %d\n\n" +
						"Do you want to import all pilot entries, \n" +
						"or select a subset of all pilot entries?\n\n", data.size()),
				"Import new pilot list",
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				options, null);
			if(reply != JOptionPane.YES_OPTION  &&  reply != JOptionPane.NO_OPTION) return;
			
			if(reply == JOptionPane.NO_OPTION) {
				// Null means the selection dialog was cancelled; otherwise only the chosen rows
				// remain, in sorted name order.
				data = showSubsetSelectionDlg(data, dataFile);
				if(data == null) return;
			}

			// Competitors are cleared before any cell is written, so table rows start at 0 and
			// line up with the data rows.
			competition.removeAllCompetitors();
			TableModel registrations = MeldeDex.editor().getRegistrationPane().getTableModel();
			
			// Each file row goes to the same table row and each value to the same column index, so
			// the file's column order must match the registration table.
			for(int row = 0; row < data.size(); row++) {
				String[] line = data.get(row);
				for(int col = 0; col < line.length; col++) {
					registrations.setValueAt(line[col], row, col);
				}
			}
		}
		catch(Exception ex) {
			// Parsing and table errors end here; the message uses the exception's localized text.
			JOptionPane.showMessageDialog(MeldeDex.editor(), 
				String.format("Failed when importing pilot data from file \"%s\": %n%n%s", 
					dataFile.getName(), ex.getLocalizedMessage()),
				"File read error", JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
		}
		finally {
			MeldeDex.editor().setCursor(Cursor.getDefaultCursor());
		}
	}

	
	/**
	 * Show dialog to choose a subset of the pilot data for importing
	 */
	@SuppressWarnings("unchecked")
	private static List<String[]> showSubsetSelectionDlg(List<String[]> data, File dataFile)
	{
		// pilotData maps each display name back to its full row, so the names picked in the dialog
		// can be turned back into rows at the end.
		leftData = new ArrayList<String>();
		HashMap<String, String[]> pilotData = new HashMap<String, String[]>();
		for(String[] line : data) {
			String firstName = line[FIRST_NAME];
			String lastName = line[LAST_NAME];
			String fullName;
			// The display name is "Last, First" when both parts are present, otherwise the one
			// part that exists.
			if(firstName.length() > 0  &&  lastName.length() > 0) {
				fullName = lastName + ", " + firstName;
			} else if(firstName.length() > 0) {
				fullName = firstName;
			} else
				fullName = lastName;

			pilotData.put(fullName, line);
			leftData.add(fullName);
		}
		
		leftList = new JList();
		leftList.setFont(leftList.getFont().deriveFont(Font.PLAIN));
		// Sorted before setListData so the left list starts alphabetical; removing items in
		// moveRight keeps the remaining ones in order.
		Collections.sort(leftData);
		leftList.setListData(leftData.toArray());
	    JScrollPane leftPane = new JScrollPane(leftList, 
	    		ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, 
	    		ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	    leftPane.setPreferredSize(new Dimension(200, 500));
	    
	    rightData = new ArrayList<String>();
		rightList = new JList();
		rightList.setFont(rightList.getFont().deriveFont(Font.PLAIN));
	    JScrollPane rightPane = new JScrollPane(rightList, 
	    		ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, 
	    		ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	    rightPane.setPreferredSize(new Dimension(200, 500));
		
	    JLabel leftLabel = new JLabel("All pilots in data file");
	    JLabel rightLabel = new JLabel("Import these pilots");
	    JButton btnLeft = new JButton(new ImageIcon(MeldeDex.class.getResource("arrow_left.png")));
	    JButton btnRight = new JButton(new ImageIcon(MeldeDex.class.getResource("arrow_right.png")));
	    btnLeft.setMargin(new Insets(2, 2, 2, 2));
	    btnRight.setMargin(new Insets(2, 2, 2, 2));
	    
	    // Register button callbacks
	    btnLeft.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				moveLeft();
			}
		});
	    // The arrow buttons only move names between the two lists; nothing is imported until the
	    // dialog's Import button is pressed.
	    btnRight.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				moveRight();
			}
		});

	    // Assemble the dialog contents
	    JPanel panel = new JPanel(new GridBagLayout());
	    // Labels sit in row 0 of columns 0 and 2; the lists span rows 1 and 2 with weight 1, so
	    // they take the extra space; the right arrow is anchored to the bottom of row 1 and the
	    // left arrow to the top of row 2, which places them together in the middle.
	    panel.setPreferredSize(new Dimension(600, 400));
	    panel.add(leftLabel, 
	    		new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, 
	    				GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
	    panel.add(rightLabel, 
	    		new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, 
	    				GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
	    panel.add(leftPane, 
	    		new GridBagConstraints(0, 1, 1, 2, 1, 1, GridBagConstraints.WEST, 
	    				GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
	    panel.add(rightPane, 
	    		new GridBagConstraints(2, 1, 1, 2, 1, 1, GridBagConstraints.WEST, 
	    				GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));	    
	    panel.add(btnRight, 
	    		new GridBagConstraints(1, 1, 1, 1, 0, 1, GridBagConstraints.SOUTH, 
	    				GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
	    panel.add(btnLeft, 
	    		new GridBagConstraints(1, 2, 1, 1, 0, 1, GridBagConstraints.NORTH, 
	    				GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
	    
	    // Show a modal dialog to let user choose the subset from the full list
		String[] options = {"Import", "Cancel"};
		// "Import" is index 0, equal to OK_OPTION; Cancel or closing the dialog returns null to
		// the caller.
		int reply = JOptionPane.showOptionDialog(MeldeDex.editor(),
			panel,
			String.format("MeldeDex: import pilot entries from \"%s\"", dataFile.getAbsoluteFile()),
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null,
			options, null);
		
		if(reply != JOptionPane.OK_OPTION) return null;
		
		// If no pilots were selected, ask again
		while(rightData.size() == 0) {
			// The same panel and lists are shown again, so earlier moves are kept; the loop ends
			// only when a pilot is on the right or the user cancels.
			JOptionPane.showMessageDialog(MeldeDex.editor(), "You have not selected any pilots for importing",
					"No pilots selected", JOptionPane.ERROR_MESSAGE);
			reply = JOptionPane.showOptionDialog(MeldeDex.editor(),
					panel,
					String.format("MeldeDex: import pilot entries from \"%s\"", dataFile.getAbsoluteFile()),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null,
					options, null);
				
			if(reply != JOptionPane.OK_OPTION) return null;
		}
		
		// The caller's list is cleared and refilled in place, in the sorted order of rightData,
		// and the same object is returned.
		data.clear();
		for(String name : rightData) data.add(pilotData.get(name));
		return data;
	}
	
	
	/**
	 * Move the selected pilots from the left to the right list
	 */
	protected static void moveRight() {
		// getSelectedIndices returns indexes in increasing order, so walking them backwards keeps
		// the indexes not yet removed valid; for a selection {1, 3}, index 3 is removed before
		// index 1.
		int[] indices = leftList.getSelectedIndices();
		if(indices.length == 0) return;
		for(int i = indices.length-1; i >= 0; --i) {
			String pilot = leftData.remove(indices[i]);
			rightData.add(pilot);
		}
		// Only the receiving list needs sorting, because the source list keeps its order after
		// removals.
		Collections.sort(rightData);
		rightList.setListData(rightData.toArray());
		leftList.setListData(leftData.toArray());		
	}

	
	/**
	 * Move the selected pilots from the right to the left list
	 */
	protected static void moveLeft() {
		// Like moveRight, but from the right list, walking the selection from the highest index
		// down for the same reason.
		int[] indices = rightList.getSelectedIndices();
		if(indices.length == 0) return;
		for(int i = indices.length-1; i >= 0; --i) {
			String pilot = rightData.remove(indices[i]);
			leftData.add(pilot);
		}
		Collections.sort(leftData);
		rightList.setListData(rightData.toArray());
		leftList.setListData(leftData.toArray());		
	}

	
	
	/**
	 * Opens a CSV/Excel chooser in the editor's remembered directory, with the Excel filter
	 * preselected. Returns the file, with an extension added if needed, or null on cancel or, when
	 * reading, on an unreadable file.
	 */
	private static File choosePilotsDatabaseFile(String title, 
			boolean forReading, File defaultFile) 
	{
		JFileChooser fileChooser = new JFileChooser(new File("."));
		
		fileChooser.setDialogTitle(title);
		fileChooser.addChoosableFileFilter(csvFilter);
		fileChooser.addChoosableFileFilter(xlsxFilter);
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.setFileFilter(xlsxFilter);
		fileChooser.setCurrentDirectory(MeldeDex.editor().getCurrentDir());
		fileChooser.setSelectedFile(defaultFile);

		// Choose the file
		int returnVal;
		if(forReading)
			returnVal = fileChooser.showDialog(MeldeDex.editor(), "Open");
		else
			returnVal = fileChooser.showDialog(MeldeDex.editor(), "Save updated database");
        
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			// The directory is stored back in the editor so the next chooser opens there.
			MeldeDex.editor().setCurrentDir(fileChooser.getCurrentDirectory());
            File file = fileChooser.getSelectedFile();
			String ext = F3kFileFilter.getExtension(file);
			// A name without a csv or xlsx extension gets the active filter's extension: "pilots"
			// with the CSV filter becomes "pilots.csv", and otherwise "pilots.xlsx".
			if(!ext.equalsIgnoreCase("csv")  &&  !ext.equalsIgnoreCase("xlsx")) 
			{
				// Append default extension
				if(fileChooser.getFileFilter() == xlsxFilter)
					file = new File(file.getAbsolutePath() + ".xlsx");
				else if(fileChooser.getFileFilter() == csvFilter) 
					file = new File(file.getAbsolutePath() + ".csv");
				else
					file = new File(file.getAbsolutePath() + ".xlsx");
			}
			// Only reading checks access, since a save target may not exist yet.
			if(forReading  &&  !file.canRead()) {
				JOptionPane.showMessageDialog(MeldeDex.editor(), String.format(
						"File \"%s\" could not be opened for reading", file.getAbsolutePath()),
						"File not readable", JOptionPane.ERROR_MESSAGE);
				return null;
			} 
			return file;
		}
		
		return null;
	}


	/**
	 * Reads pilot list data from Excel or .CSV file
	 */
	private static List<String[]> readPilotsDatabaseFile(File dataFile)
	{
		// Declared outside the try so the finally block can close it; the Excel branch opens no
		// reader here.
		FileReader fr = null;
		try {
			String ext = F3kFileFilter.getExtension(dataFile);
			// The format is chosen only by extension: csv goes to CSVReader and every other
			// extension to ExcelSpreadsheetReader.
			if(ext.equalsIgnoreCase("csv")) {
				fr = new FileReader(dataFile);
				CSVReader reader = new CSVReader(fr);
				return reader.readAll();
			} else {
				return ExcelSpreadsheetReader.readAll(dataFile, 0);
			}
		} catch(Exception ex) {
			// Errors are shown here and reach the caller only as a null result, so callers must
			// check for null.
			JOptionPane.showMessageDialog(MeldeDex.editor(), 
				String.format("Failed when reading pilot list file \"%s\": \n\n%s", 
					dataFile.getName(), ex.getLocalizedMessage()),
				"File read error", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		finally {
			if(fr != null) {
				try {
					fr.close();
				} catch (IOException ex) {}
			}
		}
	}


	/**
	 * Merges one or more entries into an existing pilot database file
	 */
	public static void mergePilotListToDatabaseFile()
	{
		File dataFile = choosePilotsDatabaseFile("Select existing pilot database file", true, null);
		if(dataFile == null) return;

		MeldeDex.editor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		try
		{
			List<String[]> data = readPilotsDatabaseFile(dataFile);
			if(data == null) return;
			// The file's header row is dropped; the header written later is built from the table's
			// column names.
			data.remove(0);	// remove the column header

			// Use last name + first name as a unique key into pilots
			TableModel tableModel = MeldeDex.editor().getRegistrationPane().getTableModel();
			// The table's last column is left out of the header and of every merged row built from
			// the table.
			int nCols = tableModel.getColumnCount()-1;
			String[] header = new String[nCols];
			for(int col = 0; col < nCols; col++) header[col] = tableModel.getColumnName(col);
			HashMap<String, String[]> pilotData = new HashMap<String, String[]>();
			
			// Read all entries from the existing file into the hash table
			int reply = -1;
			for(String[] line : data) {
				
				// The same once-only format warning as in importPilotList: after a Yes (0), later
				// short rows pass without asking again.
				if(line.length < 3 && reply < 0) {
					reply = JOptionPane.showConfirmDialog(MeldeDex.editor(),
							String.format("Non-standard data format detected in the file: \"%s\"\n\n" +
									"Expected data format must match the Pilot List table or have a minimum \n" +
									"of 3 values in each row: 1 - number, 2 - first name, 3 - last name.\n" +
									"The first row of the file is a header row and is not used.\n\n" +
									"Do you want to continue exporting and merging the data anyway?\n\n",
									dataFile.getAbsolutePath()),
							"Export pilot data", 
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					if(reply != JOptionPane.OK_OPTION) return;
				}

				if(line.length == 0) continue;
				if(line.length == 1) line = new String[]{"", line[0], ""};	// single name, no last name
				if(line.length == 2) line = new String[]{"", line[0], line[1]};	// no number column

				// The key is the last name directly followed by the first name, and a later file
				// row with the same key replaces an earlier one.
				String key = line[FIRST_NAME];
				if(line.length > 2) key = line[LAST_NAME] + line[FIRST_NAME];
				// Rows shorter than nCols are padded with empty strings so the merge can read any
				// column; longer rows are kept as they are.
				if(line.length < nCols) {
					String[] newLine = new String[nCols];
					Arrays.fill(newLine, "");
					for(int i = 0; i < line.length; i++) newLine[i] = line[i];
					line = newLine;
				}
				pilotData.put(key, line);
			}

			// Add all entries from the current competition to the hash table			
			int nRows = MeldeDex.editor().getCompetition().getCompetitorCount();
			// Each competitor row is copied from the table as strings, with null cells as "",
			// giving it the same shape as the padded file rows.
			for(int row = 0; row < nRows; row++) {
				String[] newLine = new String[nCols];
				for(int col = 0; col < nCols; col++)
					newLine[col] = tableModel.getValueAt(row, col) == null ? "" 
							: tableModel.getValueAt(row, col).toString();
				String key = newLine[LAST_NAME] + newLine[FIRST_NAME];
				// For an existing pilot, an empty competition cell from column 3 onward takes the
				// file's non-empty value; an empty club cell keeps the file's club, for example.
				// Columns 0 to 2 are skipped because the counter is renumbered and the names form
				// the key.
				if(pilotData.containsKey(key)) {
					// Pilot entry already exists in the database, update with values != "" from newLine
					// ...but do not update first and last name fields because they serve as the unique key
					String[] oldLine = pilotData.get(key);
					for(int i = 3; i < nCols; i++)
						if(newLine[i].length() == 0  &&  i < oldLine.length  &&  oldLine[i].length() > 0)
							newLine[i] = oldLine[i];
				}
				// The competition row then replaces the file row; pilots found only in the file
				// stay as they were.
				pilotData.put(key, newLine);
			}
			
			// Export all records back to the database file
			data.clear();
			data.add(header);
			// Rows are written in key order, which is a plain string sort on last name then first
			// name, with the counter renumbered from 1.
			ArrayList<String> keys = new ArrayList<String>(pilotData.keySet());
			Collections.sort(keys);
			int counter = 0;
			for(String key : keys) {
				String[] line = pilotData.get(key); 
				line[0] = String.valueOf(++counter);
				data.add(line);
			}

			String[] options = {"Overwrite", "Create new file", "Cancel"};
			// "Overwrite" is 0 (YES_OPTION) and "Create new file" is 1 (NO_OPTION), which is also
			// the default button; any other result ends without writing.
			reply = JOptionPane.showOptionDialog(MeldeDex.editor(),
				String.format("Do you want to overwrite file \"%s\"\n" +
						"or create a new file for the updated pilot database?", dataFile.getAbsoluteFile()),
				"Save updated pilot database",
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				options, options[1]);
			if(reply != JOptionPane.YES_OPTION  &&  reply != JOptionPane.NO_OPTION) return;
			
			if(reply == JOptionPane.NO_OPTION) {
				// The chooser opens on the source file in save mode, so it skips the readability
				// check.
				dataFile = choosePilotsDatabaseFile("Select file for saving updated pilot database", false, dataFile);
				if(dataFile == null) return;
			}
				
			// Write output file according to the file extension
			String ext = F3kFileFilter.getExtension(dataFile);
			// The output format follows the target file's extension, so a CSV source saved as
			// .xlsx is converted.
			if(ext.equalsIgnoreCase("csv")) {			
				CSVWriter writer = null;
				try {
					writer = new CSVWriter(new FileWriter(dataFile));
					writer.writeAll(data);
				} finally {			
					try {
						// Closed in finally so the file is released even if writing fails; a close
						// error is ignored.
						if(writer != null) writer.close();
					} catch (IOException ex) {}
				}
			} else {
				ExcelSpreadsheetWriter.writeAll(dataFile, "Pilot List", data, true);
			}
			
		} catch(Exception ex) {
			JOptionPane.showMessageDialog(MeldeDex.editor(), 
				String.format("Failed when writing pilot data to file \"%s\": %n%n%s", 
					dataFile.getName(), ex.getLocalizedMessage()),
				"File write error", JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
		}
		finally {
			MeldeDex.editor().setCursor(Cursor.getDefaultCursor());
		}
	}


	public static void importF3XVaultFile()
	{
		// As in importPilotList, the user is asked before existing competitors are removed.
		Competition competition = MeldeDex.editor().getCompetition();
		if(competition.getCompetitorCount() > 0) {
			int reply = JOptionPane.showConfirmDialog(MeldeDex.editor(), 
				"All existing contest data will be deleted and a new contest created.\n" +
				"Do you want to continue?",
				"Import F3XVault data file", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if(reply != JOptionPane.OK_OPTION) return;
		}
		
		File dataFile = chooseF3XVaultFile("Select F3XVault data file for importing", null);
		if(dataFile == null) return;

		MeldeDex.editor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		try
		{
			List<String[]> data = readPilotsDatabaseFile(dataFile);
			if(data == null) return;
				
			// The first four rows must carry these labels in column 0, with their values in column
			// 1; a file with fewer rows throws here and reaches the catch.
			String[] line1 = data.get(0);
			String[] line2 = data.get(1);
			String[] line3 = data.get(2);
			String[] line4 = data.get(3);
			if(!line1[0].equals("Event_ID") || !line2[0].equals("Event_Name") ||
				!line3[0].equals("Event_Location") || !line4[0].equals("Start_Date")) {
				JOptionPane.showMessageDialog(MeldeDex.editor(), 
						String.format("\nFile \"%s\" is not a F3XVault data file", dataFile.getAbsolutePath()),
						"Invalid file format", JOptionPane.ERROR_MESSAGE);
				return;
			}
	
			// Competitors are removed only after the label check passes, so a rejected file leaves
			// the contest unchanged.
			competition.removeAllCompetitors();
			competition.setF3xvaultID(Integer.parseInt(line1[1]));
			competition.setCompetitionName(line2[1]);
			// Dates are rewritten as month-day-year; if parseDate returns null, that date is not
			// set.
			Date startDate = MergeResultsUtils.parseDate(line4[1]);
			if(startDate != null)
			{
				String date = new SimpleDateFormat("MM-dd-yyyy").format(startDate);
				competition.setDate(date);
			}
			
			// Fixed layout: row 4 holds the end date, row 7 the round count, and row 8 one task
			// code per round from column 1.
			line4 = data.get(4);
			Date endDate = MergeResultsUtils.parseDate(line4[1]);
			if(endDate != null)
			{
				String date = new SimpleDateFormat("MM-dd-yyyy").format(endDate);
				competition.setEndDate(date);
			}
			
			line4 = data.get(7);
			int nRounds = Integer.parseInt(line4[1]);
			competition.setNumberOfRounds(nRounds);
			
			line4 = data.get(8);
			for(int round = 0; round < nRounds; round++) {
				String taskCode = line4[1+round];
				// Each known code selects a fixed position in Task.taskPool; an unknown code shows
				// a warning and sets no task for that round.
				switch(taskCode) {
				case "f3k_a":
					competition.setRoundTask(round, Task.taskPool.get(0));
					break;
				case "f3k_b":
					competition.setRoundTask(round, Task.taskPool.get(2));
					break;
				case "f3k_c":
					competition.setRoundTask(round, Task.taskPool.get(4));
					break;
				case "f3k_d":
					competition.setRoundTask(round, Task.taskPool.get(7));
					break;
				case "f3k_e":
					competition.setRoundTask(round, Task.taskPool.get(8));
					break;
				case "f3k_f":
					competition.setRoundTask(round, Task.taskPool.get(9));
					break;
				case "f3k_g":
					competition.setRoundTask(round, Task.taskPool.get(10));
					break;
				case "f3k_h":
					competition.setRoundTask(round, Task.taskPool.get(11));
					break;
				case "f3k_i":
					competition.setRoundTask(round, Task.taskPool.get(12));
					break;
				case "f3k_j":
					competition.setRoundTask(round, Task.taskPool.get(13));
					break;
				case "f3k_k":
					competition.setRoundTask(round, Task.taskPool.get(14));
					break;
				case "f3k_a2":
					competition.setRoundTask(round, Task.taskPool.get(1));
					break;
				case "f3k_b2":
					competition.setRoundTask(round, Task.taskPool.get(3));
					break;
				case "f3k_c2":
					competition.setRoundTask(round, Task.taskPool.get(5));
					break;
				case "f3k_c3":
					competition.setRoundTask(round, Task.taskPool.get(6));
					break;
				case "f3k_k2":
					competition.setRoundTask(round, Task.taskPool.get(15));
					break;
				default:
					JOptionPane.showMessageDialog(MeldeDex.editor(), 
							String.format("\nUnknown task code \"%s\" for round %d.", taskCode, round+1),
							"Unknown task code", JOptionPane.WARNING_MESSAGE);
				}
			}
			
			TableModel registrations = MeldeDex.editor().getRegistrationPane().getTableModel();
			TableModel matrix = MeldeDex.editor().getGroupsPane().getTableModel();
			
			// Pilot rows start at row 10: column 0 holds the F3XVault id, 2 and 3 the first and
			// last name, 4 the class, 5 and 6 the AMA and FAI numbers, 7 the team, and 8 onward
			// one group per round.
			for(int row = 0; row < data.size()-10; row++) {
				String[] line = data.get(row+10);
				int f3xVaultID = Integer.parseInt(line[0]);
				String firstName = line[2];
				String lastName = line[3];
				String pilotClass = line[4];
				String amaNum = line[5];
				String faiNum = line[6];
				String teamName = line[7];
				registrations.setValueAt(firstName, row, 1);
				registrations.setValueAt(lastName, row, 2);
				registrations.setValueAt(pilotClass, row, 3);
				// The table has one number column, so the AMA number is used when present and the
				// FAI number otherwise.
				if(amaNum == null || amaNum.length() == 0)
					registrations.setValueAt(faiNum, row, 7);
				else
					registrations.setValueAt(amaNum, row, 7);				
				registrations.setValueAt(teamName, row, 6);
				// Groups are read until nRounds or the first blank cell, so rounds after a blank
				// cell get no group from this loop.
				for(int round = 0; round < nRounds && line[8+round].trim().length() > 0; round++) {
					if(competition.useLetterGroupNames())
						matrix.setValueAt(line[8+round], row, 2+round);
					else {
						// In numeric mode the upper-cased letter's position in
						// Competition.groupLetters plus one is stored, so a letter not found gives
						// 0.
						int groupNum = Competition.groupLetters.indexOf(line[8+round].toUpperCase()) + 1;
						matrix.setValueAt(groupNum, row, 2+round);
					}
				}
				
				// The competitor at the same index as the table row receives the F3XVault id from
				// column 0.
				competition.getCompetitor(row).setF3xvaultID(f3xVaultID);
			}
		}
		catch(Exception ex) {
			JOptionPane.showMessageDialog(MeldeDex.editor(), 
				String.format("Failed when importing pilot data from file \"%s\": %n%n%s", 
					dataFile.getName(), ex.getLocalizedMessage()),
				"File read error", JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
		}
		finally {
			MeldeDex.editor().setCursor(Cursor.getDefaultCursor());
		}
	}


	/**
	 * CSV-only chooser for reading: a name without a csv extension gets ".csv" appended, and an
	 * unreadable file is reported and returns null.
	 */
	private static File chooseF3XVaultFile(String title, File defaultFile) 
	{
		JFileChooser fileChooser = new JFileChooser(new File("."));
		
		fileChooser.setDialogTitle(title);
		fileChooser.addChoosableFileFilter(csvFilter);
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.setCurrentDirectory(MeldeDex.editor().getCurrentDir());
		fileChooser.setSelectedFile(defaultFile);

		// Choose the file
		int returnVal = fileChooser.showDialog(MeldeDex.editor(), "Open");
        
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			MeldeDex.editor().setCurrentDir(fileChooser.getCurrentDirectory());
            File file = fileChooser.getSelectedFile();
			String ext = F3kFileFilter.getExtension(file);
			if(!ext.equalsIgnoreCase("csv")) 
			{
				// Append default extension
				file = new File(file.getAbsolutePath() + ".csv");
			}
			if(!file.canRead()) {
				JOptionPane.showMessageDialog(MeldeDex.editor(), String.format(
						"File \"%s\" could not be opened for reading", file.getAbsolutePath()),
						"File not readable", JOptionPane.ERROR_MESSAGE);
				return null;
			} 
			return file;
		}
		
		return null;
	}

}
