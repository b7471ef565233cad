/*
 * Builds and runs the main Swing window of a contest scoring editor: a header row holding the
 * event name and the start and end dates, seven tabbed editor panels that all work on one
 * Competition object, and a menu bar for file, edit, data, print, export, tools and help actions.
 * Creating a new contest, opening a file or loading the start-up file replaces that Competition
 * whole, and fireChangeEvent then hands the new object to every panel and rebuilds the per-round
 * submenus. Lighter edits such as sorting or option changes use fireDataChangeEvent instead.
 * Contest files are read and written with Java object serialization, while tables are exported by
 * flattening each panel's TableModel into string rows for CSV, tab-separated text or Excel
 * writers. The Competition's changesMade flag guards every action that would discard data, and
 * save clears it only after a successful write.
 */
package meldedex;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableModel;

/**
 * Top-level frame. main stores the single instance in the static editor field, and exportTable
 * uses that field as the parent of its error dialog.
 */
public class MeldeDex extends JFrame
{
    public static Color veryLightGrey = new Color(230,230,230);
    public static Color veryLightBlue = new Color(218,244,255);
    
    /**
     * Assigned by main only after the constructor returns. It is therefore still null while the
     * constructor runs, including during the start-up fireChangeEvent.
     */
    public static MeldeDex editor;
    
	/* Menu items */
	private final JMenuBar mainMenuBar = new JMenuBar();
	/**
	 * createMenuBar creates the four "Select a round" submenus empty, and
	 * updatePrintRoundScoresMenu fills them with one item per round each time the contest
	 * structure changes.
	 */
	private JMenu printRoundScoresMenu;
	private JMenu printRoundStartListMenu;
	private JMenu exportRoundScoresSubMenu;
    private JMenu printRoundScoreKeeperEntrySheetsMenu;
	
	/* Data */
    private Competition competition;
	/* Components */
    private final ArrayList<AbstractMeldeDexEditorPanel> editorPanels;
	/**
	 * Each panel is constructed with the initial Competition. Replacement competitions reach the
	 * panels later through dataStructureChanged, called from fireChangeEvent.
	 */
	private final AbstractMeldeDexEditorPanel registrationPane;
	private final AbstractMeldeDexEditorPanel tasksPane;
    private final AbstractMeldeDexEditorPanel startListPane;
	private final AbstractMeldeDexEditorPanel matrixPane;
	private final AbstractMeldeDexEditorPanel roundsPane;
	private final AbstractMeldeDexEditorPanel totalsPane;
	private final AbstractMeldeDexEditorPanel teamsPane;
    
    private final int REGISTRATION_PANE = 0;
    private final int TASKS_PANE = 1;
    private final int STARTLIST_PANE = 2;
    private final int MATRIX_PANE = 3;
    private final int ROUNDS_PANE = 4;
    private final int TOTALS_PANE = 5;
    private final int TEAMS_PANE = 6;
    
    private final JTabbedPane tabbedPane;
    
    /**
     * The file the current data was loaded from or last saved to. It is null for a new,
     * never-saved contest, and save(null) then falls through to saveAs.
     */
    private File loadedFile; 
    
    private Image f3kIcon;
    private Image f3kLogo;

	private JLabel lblCompName;
	private JTextField txtCompName;
	private JTextField txtCompDate;
	private JTextField txtEndDate;
	
	/**
	 * chooseFileExport compares the chooser's active filter against these instances by identity to
	 * decide which extension to append.
	 */
	private F3kFileFilter f3kFilter;
	private F3kFileFilter csvFilter;
	private F3kFileFilter txtFilter;
	private F3kFileFilter xlsxFilter;
	
	/**
	 * The directory every file chooser opens in. It is updated whenever a chooser is approved, and
	 * it is seeded from the command-line argument.
	 */
	private File currentDir;
	
	/**
	 * Created the first time the playlist tool is used, and reused on later calls.
	 */
	private PlaylistDialog playlistDialog;
    
    /**
     * The optional first argument names either a contest file to open or a directory where the
     * file choosers should start.
     */
    public static void main(String[] args) throws IOException
    {
        // start GUI
        String fName = null;
        // A missing argument leaves fName null, and the constructor then starts with an empty
        // default contest.
        if (args.length > 0) fName = args[0];
        MeldeDex.editor = new MeldeDex(fName);
    }
    
    public static MeldeDex editor()
    {
        return MeldeDex.editor;
    }
    
	/**
	 * Builds the UI in a fixed order: text fields, menu bar, default competition, panels and tabs,
	 * and then shows the frame and handles the start-up argument. createMenuBar must run before
	 * any fireChangeEvent, because that method refills the submenus created there. Throws
	 * IOException only from resolving the argument's canonical path.
	 */
	public MeldeDex(String fName) throws IOException
	{
        setTitle("MeldeDex");
        
        // Load the icon image
        URL imgURL = MeldeDex.class.getResource("f3k_logo.png");
        f3kIcon = new ImageIcon(imgURL).getImage();
        setIconImage(f3kIcon);
        
        // Load "About" icon image
        imgURL = MeldeDex.class.getResource("meldedex.png");
        f3kLogo = new ImageIcon(imgURL).getImage();
	        
        lblCompName = new JLabel("Event Name:");
		txtCompName = new JTextField();
		// On every key release, the trimmed text is copied into whichever Competition is current
		// at that moment, and the contest is marked changed. The title then shows the name, plus
		// the file path once a file has been loaded or saved.
		txtCompName.addKeyListener(new KeyListener()
		{
    		@Override
			public void keyTyped(KeyEvent e) {}
    		@Override
    		public void keyPressed(KeyEvent e) {}
    		@Override
    		public void keyReleased(KeyEvent e)
    		{
    			MeldeDex.this.competition.setCompetitionName(MeldeDex.this.txtCompName.getText().trim());
    			MeldeDex.this.competition.setChangesMade(true);
                if (MeldeDex.this.loadedFile == null)
                    MeldeDex.this.setTitle(String.format("MeldeDex: %s",MeldeDex.this.competition.getCompetitionName()));
                else
                    MeldeDex.this.setTitle(String.format("MeldeDex: %s (%s)",
                            MeldeDex.this.competition.getCompetitionName(), MeldeDex.this.loadedFile.getAbsolutePath()));
    		}
		});
		JLabel lblCompDate = new JLabel("Start Date (MM-DD-YYYY):");
		txtCompDate = new JTextField();
		txtCompDate.setColumns(15);
		txtCompDate.addKeyListener(new KeyListener()
		{
    		@Override
			public void keyTyped(KeyEvent e) {}
    		@Override
    		public void keyPressed(KeyEvent e) {}
    		@Override
    		public void keyReleased(KeyEvent e)
    		{
    			// Stores the date as typed, only trimmed. Nothing here checks the MM-DD-YYYY
    			// format that the label suggests.
    			MeldeDex.this.competition.setDate(MeldeDex.this.txtCompDate.getText().trim());
    			MeldeDex.this.competition.setChangesMade(true);
    		}
		});
        JLabel lblEndDate = new JLabel("End Date (MM-DD-YYYY):");
        txtEndDate = new JTextField();
        txtEndDate.setColumns(15);
        txtEndDate.addKeyListener(new KeyListener()
        {
            @Override
			public void keyTyped(KeyEvent e) {}
			@Override
			public void keyPressed(KeyEvent e) {}
            @Override
            public void keyReleased(KeyEvent e)
            {
                MeldeDex.this.competition.setEndDate(MeldeDex.this.txtEndDate.getText().trim());
                MeldeDex.this.competition.setChangesMade(true);
            }
        });

        this.createMenuBar();
        // The default contest type is F3K. The File > New items create the other types.
        this.competition = new Competition(this,"F3K");
		
        this.setTitle(String.format("MeldeDex: %s",this.competition.getCompetitionName()));

		this.f3kFilter = new F3kFileFilter("f3k","MeldeDex files (.f3k)");
		this.csvFilter = new F3kFileFilter("csv","Comma separated value files (.csv)");
        this.txtFilter = new F3kFileFilter("txt","Text files (.txt)");
        this.xlsxFilter = new F3kFileFilter("xlsx","Excel files (.xlsx)");

		// Panels must be added in tab order, because the tab listener looks a panel up by the
		// selected tab index. Index 0 is Pilot List and index 6 is Team Scores.
		this.editorPanels = new ArrayList<AbstractMeldeDexEditorPanel>();
		this.registrationPane = new RegistrationPane(this.competition);		
        this.editorPanels.add(this.registrationPane);
        this.tasksPane =        new TasksPane(this.competition);
        this.editorPanels.add(this.tasksPane);
		this.matrixPane =       new GroupsPane(this.competition);
        this.editorPanels.add(this.matrixPane);
        this.startListPane =    new StartListPane(this.competition);
        this.editorPanels.add(this.startListPane);
		this.roundsPane =       new RoundScoresPane(this.competition);
        this.editorPanels.add(this.roundsPane);
		this.totalsPane =       new TotalScoresPane(this.competition);
        this.editorPanels.add(this.totalsPane);
		this.teamsPane =        new TeamScoresPane(this.competition);
        this.editorPanels.add(this.teamsPane);		

		this.tabbedPane = new JTabbedPane();
        this.tabbedPane.addTab("Pilot List",this.registrationPane);
        this.tabbedPane.addTab("Task List",this.tasksPane);
        this.tabbedPane.addTab("Flight Matrix",this.matrixPane);
        this.tabbedPane.addTab("Start List",this.startListPane);
        this.tabbedPane.addTab("Round Scores",this.roundsPane);
        this.tabbedPane.addTab("Total Scores",this.totalsPane);
		this.tabbedPane.addTab("Team Scores",this.teamsPane);
        // Starts as the first tab's panel, so the first tab switch stops any edit that is in
        // progress there.
        this.previousPanel = this.registrationPane;
		this.tabbedPane.addChangeListener(new ChangeListener()
		{
            @Override
			public void stateChanged(ChangeEvent arg0)
			{
                // Ends any cell edit in the panel being left before moving on. Then it records the
                // newly shown panel and lets it refresh itself.
                if (MeldeDex.this.previousPanel != null) MeldeDex.this.previousPanel.stopEditing();
                MeldeDex.this.previousPanel = MeldeDex.this.editorPanels.get(MeldeDex.this.tabbedPane.getSelectedIndex());
                MeldeDex.this.previousPanel.updatePanel();
			}
		});
	
        JPanel contentPane = new JPanel(new GridBagLayout());
        // Header row layout: label and field pairs occupy grid columns 0 to 5. The name field
        // takes most of the spare width (weight 1.0, against 0.2 for each date field). Row 1 holds
        // the tabs, which span all six columns and absorb vertical growth.
        contentPane.add(this.lblCompName, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(3, 10, 3, 3), 0, 0));
		contentPane.add(this.txtCompName, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
        contentPane.add(lblCompDate, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(3, 10, 3, 3), 0, 0));
        contentPane.add(this.txtCompDate, new GridBagConstraints(3, 0, 1, 1, 0.2, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
        contentPane.add(lblEndDate, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(3, 10, 3, 3), 0, 0));
        contentPane.add(this.txtEndDate, new GridBagConstraints(5, 0, 1, 1, 0.2, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 10), 0, 0));
		contentPane.add(this.tabbedPane, new GridBagConstraints(0, 1, 6, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
		
		contentPane.setOpaque(true); //content panes must be opaque
		super.setContentPane(contentPane);

        // Create and set up the global window.
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // The preferred size is capped at 90% of each screen dimension. On a 1024x768 screen the
        // width becomes 921 (integer 1024*9/10), and the height stays 600 because 691 is larger
        // than 600.
        Dimension mySize = new Dimension(1100,600);
        if (mySize.width  > (screen.width *9/10))  mySize.width  = (screen.width *9/10);
        if (mySize.height > (screen.height*9/10))  mySize.height = (screen.height*9/10);
        super.setSize(mySize);
        super.setLocationRelativeTo(null);
        super.setVisible(true);
        // Closing the window does nothing by itself. The listener routes the close through
        // exitApplication, so unsaved changes can be saved and a Cancel keeps the window open.
        super.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
                MeldeDex.this.exitApplication();
			}
		});

        // A directory argument only sets the chooser start directory. A readable file is loaded
        // later on the event dispatch thread. Anything else, or no argument, just pushes the
        // default contest into the panels.
        if (fName != null)
        {
            final File file = new File(fName);
            // getCanonicalFile can throw IOException, and that exception propagates out of the
            // constructor and out of main.
            if (file.getCanonicalFile().isDirectory())
            {
                this.currentDir = file;
                this.fireChangeEvent();
            }
            else if (file.exists() && file.canRead())
            {
                this.currentDir = file.getParentFile();
                // The load is queued with invokeLater, so it runs as a separate event after the
                // constructor has queued it, not inside construction.
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try { MeldeDex.this.loadFromFile(file); } catch (Exception ex) {
                            JOptionPane.showMessageDialog(MeldeDex.this,
                                    "Failed when trying to read file \"" + file.getName() + "\"\nError message:\n\n\"" +
                                            ex.getLocalizedMessage()+"\"","Error reading data file",JOptionPane.ERROR_MESSAGE);
                            // After a failed read the panels are still filled from whatever
                            // Competition is current. A failed readObject leaves the default
                            // contest in place.
                            MeldeDex.this.fireChangeEvent();
                        }
                    }
                });
            }
            else this.fireChangeEvent();
        }
        else this.fireChangeEvent();
	}

	/**
	 * Exits only when nothing is unsaved, when the user answers No, or when Yes leads to a
	 * successful save. Cancel, closing the prompt, a cancelled save chooser or a failed write all
	 * leave changesMade true. The second test then returns without exiting.
	 */
	private void exitApplication()
	{
		if (this.competition.changesMade())
		{
			int reply = JOptionPane.showConfirmDialog(this,"You are about to close your data.\nSave changes before closing?",
                    "Save data?",JOptionPane.YES_NO_CANCEL_OPTION);
			if (reply == JOptionPane.YES_OPTION) this.save(this.loadedFile);
			// Example: on Yes, a successful save clears changesMade, so the test fails and
			// System.exit runs. If the save dialog is cancelled, the flag is still true and the
			// window stays open.
			if (reply != JOptionPane.NO_OPTION && this.competition.changesMade()) return; // cancelled, or not saved
        }
		System.exit(0);
	}

	public Competition getCompetition()
    {
		return this.competition;
	}

    public AbstractMeldeDexEditorPanel getRegistrationPane()
    {
        return this.registrationPane;
    }

    public AbstractMeldeDexEditorPanel getTasksPane()
    {
        return this.tasksPane;
    }

    public AbstractMeldeDexEditorPanel getStartListPane()
    {
        return this.startListPane;
    }

    public AbstractMeldeDexEditorPanel getGroupsPane()
    {
        return this.matrixPane;
    }

    public AbstractMeldeDexEditorPanel getTimesPane()
    {
        return this.roundsPane;
    }

    public AbstractMeldeDexEditorPanel getTotalPane()
    {
        return this.totalsPane;
    }

    public AbstractMeldeDexEditorPanel getTeamsPane()
    {
        return this.teamsPane;
    }

    public File getLoadedFile()
    {
        return this.loadedFile;
    }

    public File getCurrentDir()
    {
        return this.currentDir;
    }

    public void setCurrentDir(File currentDir)
    {
        this.currentDir = currentDir;
    }

	/**
	 * Returns the file to export to, or null when the chooser is cancelled or the user declines to
	 * overwrite. A name without a csv, txt or xlsx extension gets one from the active filter, and
	 * xlsx when the accept-all filter is active. For example, "Pilots" under the CSV filter
	 * becomes "Pilots.csv".
	 */
	private File chooseFileExport(String dlgTitle, String sheetName)
	{
		final JFileChooser fileChooser = new JFileChooser(new File("."));
		fileChooser.setDialogTitle(dlgTitle);
        fileChooser.addChoosableFileFilter(this.txtFilter);
		fileChooser.addChoosableFileFilter(this.csvFilter);
		fileChooser.addChoosableFileFilter(this.xlsxFilter);
        // This overrides the "." passed to the constructor. When currentDir is null, JFileChooser
        // falls back to the user's default directory.
        fileChooser.setCurrentDirectory(this.currentDir);
        fileChooser.setSelectedFile(new File(sheetName));
		int returnVal = fileChooser.showDialog(this,"Export");
		if(returnVal == JFileChooser.APPROVE_OPTION)
		{
            // The directory is remembered even if the overwrite prompt later declines.
            this.currentDir = fileChooser.getCurrentDirectory();
			File file = fileChooser.getSelectedFile();
			/* 
			 * accept only 'csv' or 'txt' or 'xlsx' files
			 */
			String ext = F3kFileFilter.getExtension(file);
            if (ext.equalsIgnoreCase("csv") || ext.equalsIgnoreCase("txt") || ext.equalsIgnoreCase("xlsx"))
            {
			} 
            else
            {
                if (fileChooser.getFileFilter() == this.txtFilter) file = new File(file.getAbsolutePath() + ".txt");
                else if (fileChooser.getFileFilter() == this.csvFilter) file = new File(file.getAbsolutePath()+".csv");
                else if (fileChooser.getFileFilter() == this.xlsxFilter) file = new File(file.getAbsolutePath()+".xlsx");
                else file = new File(file.getAbsolutePath()+".xlsx");
			}
			// The existence check runs after the extension is appended, so it tests the name that
			// will actually be written.
			if (file.exists())
            {
				int reply = JOptionPane.showConfirmDialog(this,"File \"" + file.getName()+"\" exists.\nDo you want to overwrite it?",
                        "File exists",JOptionPane.YES_NO_OPTION);
				if (reply != JOptionPane.YES_OPTION) return null;
			}
			return file;
		}
		return null;
	}

	/**
	 * Flattens a table model into string rows. The first row is a header of the first nCols column
	 * names, followed by maxRows data rows, or every model row when maxRows is negative. Null
	 * cells become empty strings. Example: nCols 2, maxRows -1 and three model rows give four
	 * arrays of length two.
	 */
	public List<String[]> exportTableData(TableModel tableModel, int maxRows, int nCols)
	{
		List<String[]> data = new ArrayList<String[]>();
		String[] header = new String[nCols];
		for (int i=0; i<nCols; i++) header[i] = tableModel.getColumnName(i);
		data.add(header);
        maxRows = maxRows < 0 ? tableModel.getRowCount() : maxRows;
		for (int row=0; row<maxRows; row++)
		{
			String[] line = new String[nCols];
			for (int col=0; col<nCols; col++)
            {
                line[col] = tableModel.getValueAt(row, col) == null ? "" : tableModel.getValueAt(row, col).toString();
            }
			data.add(line);
		}
		return data;
	}
	
    /**
     * Picks the output format from the file extension: csv gets a comma CSVWriter, txt a
     * tab-separated one, and anything else becomes a new Excel file with the given sheet name. A
     * null file means the chooser was cancelled, so nothing is written.
     */
    private void exportTable(TableModel tableModel, File file, String sheetName, int maxRows, int nCols)
    {
        if (file == null) return;
        List<String[]> data = this.exportTableData(tableModel, maxRows, nCols);
        String ext = F3kFileFilter.getExtension(file);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        CSVWriter writer = null;
        try
        {
            if (ext.equalsIgnoreCase("csv"))
            {
                writer = new CSVWriter(new FileWriter(file));
                writer.writeAll(data);
            }
            else if (ext.equalsIgnoreCase("txt"))
            {
                writer = new CSVWriter(new FileWriter(file),'\t');
                writer.writeAll(data);
            }
            else
            {
                ExcelSpreadsheetWriter.writeAll(file,sheetName,data,true);
            }
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(MeldeDex.editor,String.format("Failed when writing data to file \"%s\": %n%n%s",
                                                            file.getName(),e.getLocalizedMessage()),"File write error",JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            // The finally block closes the CSV writer, if one was opened, and restores the cursor
            // on every path. Errors during close are ignored.
            try { if (writer != null) writer.close(); } catch (Exception e) { }
            this.setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * With a non-null xlWriter, the table becomes one more sheet in that writer's workbook and
     * nothing is saved yet, so several calls can build one workbook. Without it, a standalone file
     * is written at once. In the xlWriter case the file is only used in the error message.
     */
    public void exportTableToExcelFile(TableModel tableModel, File file, String sheetName,
                                                                    int maxRows, int nCols, ExcelSpreadsheetWriter xlWriter)
    {
        List<String[]> data = this.exportTableData(tableModel, maxRows, nCols);
        try
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            if (xlWriter != null) xlWriter.writeAll(sheetName,data);
            else ExcelSpreadsheetWriter.writeAll(file,sheetName,data,true);
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(this,"Failed when writing to file \"" + file.getName() + "\":\n\n" +
                    e.getLocalizedMessage());
        }
        finally
        {
            setCursor(Cursor.getDefaultCursor());
        }
    }

	/**
	 * Pilot-list export writes only as many rows as there are competitors and leaves out the
	 * model's last column.
	 */
	public void exportPilotList()
	{
		if (this.competition.getCompetitorCount() == 0)
        {
			JOptionPane.showMessageDialog(this,"You have no competition pilots.","No competition data",JOptionPane.ERROR_MESSAGE);
			return;			
		}
        File file = this.chooseFileExport("Select file name for exporting pilot list","Pilots");
		this.exportTable(this.registrationPane.getTableModel(),file,"Pilots",this.competition.getCompetitorCount(),
                this.registrationPane.getTableModel().getColumnCount()-1);
	}	

	/**
	 * Unlike the other exports, this one does not require pilots, and it writes every column of
	 * the task table.
	 */
	public void exportTaskList()
	{
        File file = this.chooseFileExport("Select file name for exporting task list","Tasks");
		this.exportTable(this.tasksPane.getTableModel(),file,"Tasks",-1,this.tasksPane.getTableModel().getColumnCount());
	}

    /**
     * The remaining exports follow one pattern: refuse when there are no pilots, pick a file, then
     * write every model row.
     */
    public void exportFlightMatrix()
    {
        if (this.competition.getCompetitorCount() == 0)
        {
            JOptionPane.showMessageDialog(this,"You have no competition pilots.","No competition data",JOptionPane.ERROR_MESSAGE);
            return;
        }
        File file = this.chooseFileExport("Select file name for exporting flight matrix","Matrix");
        // Drops the matrix model's last column from the export.
        this.exportTable(this.matrixPane.getTableModel(),file,"Matrix",-1,this.matrixPane.getTableModel().getColumnCount()-1);
    }

    public void exportStartList()
    {
        if (this.competition.getCompetitorCount() == 0)
        {
            JOptionPane.showMessageDialog(this,"You have no competition pilots.","No competition data",JOptionPane.ERROR_MESSAGE);
            return;
        }
        File file = this.chooseFileExport("Select file name for exporting start list","StartList");
        // The start list is exported with all its columns, unlike the matrix and score tables.
        this.exportTable(this.startListPane.getTableModel(),file,"Start List",-1,this.startListPane.getTableModel().getColumnCount());
    }

    public void exportRoundScores()
    {
    	if (this.competition.getCompetitorCount() == 0)
    	{
    		JOptionPane.showMessageDialog(this,"You have no competition pilots.","No competition data",JOptionPane.ERROR_MESSAGE);
    		return;
    	}
    	// The sheet name and default file name use the 1-based round number, so selected index 2
    	// gives "Round-3". The per-round menu items select a round in the rounds pane before
    	// calling this method.
    	String sheetName = String.format("Round-%d",this.competition.getSelectedRoundIndex()+1);
    	File file = this.chooseFileExport("Select file name for exporting round scores",sheetName);
    	this.exportTable(this.roundsPane.getTableModel(),file,sheetName,-1,this.roundsPane.getTableModel().getColumnCount()-1);
    }

	public void exportTotalScores()
	{
		if (this.competition.getCompetitorCount() == 0)
		{
			JOptionPane.showMessageDialog(this,"You have no competition pilots.","No competition data",JOptionPane.ERROR_MESSAGE);
			return;
		}
        File file = this.chooseFileExport("Select file name for exporting total scores","Totals");
		this.exportTable(this.totalsPane.getTableModel(),file,"Totals",-1,this.totalsPane.getTableModel().getColumnCount()-1);
	}

	public void exportTeamScores()
	{
		if (this.competition.getCompetitorCount() == 0)
		{
			JOptionPane.showMessageDialog(this,"You have no competition pilots.","No competition data",JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Team export also needs at least one team of two or more pilots, as the message states.
		if (!this.competition.haveTeams())
        {
            JOptionPane.showMessageDialog(this,"You must define teams of 2 or more pilots to export team scores",
                    "No valid teams",JOptionPane.ERROR_MESSAGE);
            return;
        }
        File file = this.chooseFileExport("Select file name for exporting team scores","Teams");
        this.exportTable(this.teamsPane.getTableModel(),file,"Teams",-1,this.teamsPane.getTableModel().getColumnCount()-1);
	}
	
	/**
	 * Builds one workbook with a sheet for the pilot, task and matrix tables, one sheet per round,
	 * and then the totals and teams. It saves the workbook once with saveAs, and then asks the
	 * Windows command shell to open the file with its associated program.
	 */
	public void exportAllDataToExcelWorkbook()
    {
        if (this.competition.getCompetitorCount() == 0)
        {
            JOptionPane.showMessageDialog(this,"You have no competition pilots.","No competition data",JOptionPane.ERROR_MESSAGE);
            return;
        }

        final JFileChooser fileChooser = new JFileChooser(new File("."));
        fileChooser.setDialogTitle("Select file name for exporting all data");
        // Only the xlsx filter is offered, so any other typed extension is followed by ".xlsx".
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(this.xlsxFilter);
        fileChooser.setCurrentDirectory(this.currentDir);
        String name = this.competition.getCompetitionName();
        // The default file name is the contest name, or "Contest-data" when no name has been set.
        fileChooser.setSelectedFile(new File(name == null ? "Contest-data" : name));

        int returnVal = fileChooser.showDialog(this,"Export");
        File file = null;
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            this.currentDir = fileChooser.getCurrentDirectory();
            file = fileChooser.getSelectedFile();
            /*
             * accept only 'xlsx' files
             */
            String ext = F3kFileFilter.getExtension(file);
            if (ext.equalsIgnoreCase("xlsx"))
            {
            }
            else
            {
                file = new File(file.getAbsolutePath()+".xlsx");
            }
            if (file.exists())
            {
                int reply = JOptionPane.showConfirmDialog(this,"File \"" + file.getName()+"\" exists.\nDo you want to overwrite it?",
                        "File exists",JOptionPane.YES_NO_OPTION);
                if (reply != JOptionPane.YES_OPTION) return;
            }
        }
        else return;

        // One shared writer collects every sheet. Each exportTableToExcelFile call below adds a
        // sheet to it.
        ExcelSpreadsheetWriter xlWriter = new ExcelSpreadsheetWriter();

        this.exportTableToExcelFile(this.registrationPane.getTableModel(),file,"Pilot List",
                this.competition.getCompetitorCount(),this.registrationPane.getTableModel().getColumnCount()-1,xlWriter);
        this.exportTableToExcelFile(this.tasksPane.getTableModel(),file,"Task List",
                -1,this.tasksPane.getTableModel().getColumnCount(),xlWriter);
        this.exportTableToExcelFile(this.matrixPane.getTableModel(),file,"Flight Matrix",
                -1,this.matrixPane.getTableModel().getColumnCount()-1,xlWriter);

        // Each round is selected in the rounds pane in turn, so its table model holds that round
        // before it is copied. A five-round contest yields sheets Round-1 to Round-5.
        for (int roundIndex=0; roundIndex<this.competition.getNumberOfRounds(); roundIndex++)
        {
            ((RoundScoresPane)this.roundsPane).selectRound(roundIndex);
            String sheetName = String.format("Round-%d",roundIndex+1);
            this.exportTableToExcelFile(this.roundsPane.getTableModel(),file,sheetName,
                    -1,this.roundsPane.getTableModel().getColumnCount()-1,xlWriter);
        }

        this.exportTableToExcelFile(this.totalsPane.getTableModel(),file,"Total Scores",
                -1,this.totalsPane.getTableModel().getColumnCount()-1,xlWriter);
        this.exportTableToExcelFile(this.teamsPane.getTableModel(),file,"Team Scores",
                -1,this.teamsPane.getTableModel().getColumnCount()-1,xlWriter);

        try
        {
            // Nothing reaches disk until this call. Errors from the individual sheets were already
            // reported by exportTableToExcelFile.
            xlWriter.saveAs(file);
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this,"Failed when writing to file \"" + file.getName() + "\":\n\n" +
                    ex.getLocalizedMessage());
        }

        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try
        {
            // open the written workbook with the associated application
            String[] commands = {"cmd", "/c", "start", "\"\"", file.getCanonicalPath()};
            Runtime.getRuntime().exec(commands);
        }
        catch (Exception e) { }
        this.setCursor(Cursor.getDefaultCursor());
    }
    
    /**
     * Writes a CSV file in three parts: one event line, one line of task names with one entry per
     * round, and then one line per pilot with group, flight times and penalty for each round.
     */
    public void exportF3XVaultDataFile()
    {
        if (this.competition.getCompetitorCount() == 0)
        {
            JOptionPane.showMessageDialog(this,"You have no competition pilots.","No competition data",JOptionPane.ERROR_MESSAGE);
            return;
        }

        final JFileChooser fileChooser = new JFileChooser(new File("."));
        fileChooser.setDialogTitle("Select F3XVault file name");
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(this.csvFilter);
        fileChooser.setCurrentDirectory(this.currentDir);
        String name = this.competition.getCompetitionName();
        // The default file name is the contest name, or "Contest-data" when none is set.
        fileChooser.setSelectedFile(new File(name == null ? "Contest-data" : name));
        
        int returnVal = fileChooser.showDialog(this,"Export");
        File file = null;
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            this.currentDir = fileChooser.getCurrentDirectory();
            file = fileChooser.getSelectedFile();
            /* 
             * accept only 'csv' files
             */
            String ext = F3kFileFilter.getExtension(file);
            if (ext.equalsIgnoreCase("csv"))
            {
            } 
            else
            {
                file = new File(file.getAbsolutePath()+".csv");
            }
            if (file.exists())
            {
                int reply = JOptionPane.showConfirmDialog(this,"File \"" + file.getName()+"\" exists.\nDo you want to overwrite it?",
                        "File exists",JOptionPane.YES_NO_OPTION);
                if (reply != JOptionPane.YES_OPTION) return;
            }
        }
        else return;
        
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        CSVWriter writer = null;
        try
        {
            // CSV format
            writer = new CSVWriter(new FileWriter(file));
            // Rows are a mix of String arrays and String lists, and both kinds are handed to
            // CSVWriter.writeLines.
            List<Object> data = new ArrayList<Object>();
            
            // contest data line: ID, name, start date, end date, contest type, empty field
            String[] eventLine = new String[] 
                        { String.valueOf(this.competition.getF3xvaultID()),
                          this.competition.getCompetitionName() != null ? this.competition.getCompetitionName() : "", 
                          this.competition.getDate() != null ? this.competition.getDate() : "",
                          this.competition.getEndDate() != null ? this.competition.getEndDate() : "", 
                          "F3K Multi Task", "" };
            // The event line always has six fields. Missing name or dates become empty strings so
            // the column count stays fixed.
            data.add(eventLine);
            
            // writing list of task names, each task is a "round"
            String[] taskList = new String[this.competition.getNumberOfRounds()];
            for (int i=0; i<this.competition.getNumberOfRounds(); i++)
            {
                // A task's coded name takes priority, and a task without one falls back to its
                // short name.
                taskList[i] = this.competition.getTaskList().get(i).getCodedName();
                if (taskList[i] == null) taskList[i] = this.competition.getTaskList().get(i).getShortName();
            }
            data.add(taskList);

            // one line per pilot: ID, name, class, frequency, team, then per round the group, flight times and penalty
            for (Competitor pilot : this.competition.getCompetitorList())
            {
                List<String> pilotData = new ArrayList<String>();
                // The list is added before it is filled. Because data holds the same object, the
                // values appended below are still written.
                data.add(pilotData);
                pilotData.add(String.valueOf(pilot.getF3xvaultID()));
                pilotData.add(pilot.getFullName());
                pilotData.add(pilot.getCompetitorClass());
                pilotData.add(pilot.getFrequency());
                pilotData.add(pilot.getTeamName());
                for (int roundIndex=0; roundIndex<this.competition.getNumberOfRounds(); roundIndex++)
                {
                    // For each round: the group as a letter, one field per flight of that round's
                    // task, and then the penalty. A three-flight round therefore adds five fields
                    // to the pilot's line.
                    pilotData.add(Competition.groupNumberToLetter(pilot.getGroupNum(roundIndex)));
                    for (int flightIndex=0; flightIndex<this.competition.getTaskList().get(roundIndex).getNumFlights(); flightIndex++)
                    {
                         int taskTime = pilot.getTaskTime(roundIndex, flightIndex);
                         // Negative task times are written as empty fields, and zero or more as
                         // decimal seconds.
                         if (taskTime >= 0) pilotData.add(String.valueOf(taskTime));
                         else pilotData.add("");
                    }
                    pilotData.add(String.valueOf(pilot.getPenalty(roundIndex)));// Penalty for each round follows the flight times of the round
                }
            }
            
            writer.writeLines(data);
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(MeldeDex.editor,String.format("Failed when writing data to file \"%s\": %n%n%s",
                                                            file.getName(),e.getLocalizedMessage()),"File write error",JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            try { if (writer != null) writer.close(); } catch (Exception e) { }
            this.setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Builds the File, Edit, Data, Print, Export, Tools and Help menus. Each item is an
     * AbstractAction whose actionPerformed delegates to a method of this class or to a static
     * utility class.
     */
    private void createMenuBar()
    {
        final JMenu fileMenu = new JMenu("File");
        this.mainMenuBar.add(fileMenu);
        
        // Each New item passes a contest type string to createNewCompetition, which asks before
        // discarding unsaved changes.
        JMenu newMenu = new JMenu("New");
        fileMenu.add(newMenu);
        newMenu.add(new JMenuItem(new AbstractAction("F3K Competition")
        {
            public void actionPerformed(ActionEvent e)
            {
                MeldeDex.this.createNewCompetition("F3K");
            }
        }));
        newMenu.add(new JMenuItem(new AbstractAction("ALES Competition")
        {
            public void actionPerformed(ActionEvent e)
            {
                MeldeDex.this.createNewCompetition("ALES");
            }
        }));
		newMenu.add(new JMenuItem(new AbstractAction("TD Competition")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				MeldeDex.this.createNewCompetition("TD");
			}
		}));
        newMenu.add(new JMenuItem(new AbstractAction("F5J Competition")
        {
            public void actionPerformed(ActionEvent e)
            {
                MeldeDex.this.createNewCompetition("F5J");
            }
        }));
        fileMenu.add(new JMenuItem(new AbstractAction("Open")
        {
            { this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O,KeyEvent.CTRL_MASK)); }
            public void actionPerformed(ActionEvent e)
            {
                MeldeDex.this.chooseFileOpen();
            }
        }));

        JMenu importMenu = new JMenu("Import");
        fileMenu.add(importMenu);
        importMenu.add(new JMenuItem(new AbstractAction("Pilot names from file")
        {
            { this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_I,KeyEvent.CTRL_MASK)); }
            public void actionPerformed(ActionEvent e)
            {
                PilotsDatabaseUtils.importPilotList();
            }
        }));
        importMenu.add(new JMenuItem(new AbstractAction("Contest data from F3XVault file")
        {
            { this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F,KeyEvent.CTRL_MASK)); }
            public void actionPerformed(ActionEvent e)
            {
                PilotsDatabaseUtils.importF3XVaultFile();
            }
        }));

        fileMenu.add(new JMenuItem(new AbstractAction("Save")
        {
            { this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S,KeyEvent.CTRL_MASK)); }
            public void actionPerformed(ActionEvent e)
            {
                // Save reuses the loaded file. When there is none, save falls through to saveAs.
                MeldeDex.this.save(MeldeDex.this.loadedFile);
            }
        }));
        fileMenu.add(new JMenuItem(new AbstractAction("Save as")
        {
            public void actionPerformed(ActionEvent e)
            {
                MeldeDex.this.saveAs();
            }
        }));
		fileMenu.add(new JMenuItem(new AbstractAction("Exit")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
                MeldeDex.this.exitApplication();
			}
		}));


		final JMenu editMenu = new JMenu("Edit");
        this.mainMenuBar.add(editMenu);
        editMenu.add(new JMenuItem(new AbstractAction("Options")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               MeldeDex.this.showOptionsDialog();
            }
        }));
		
		final JMenu dataMenu = new JMenu("Data");
        this.mainMenuBar.add(dataMenu);

        JMenu importMenu2 = new JMenu("Import");
        dataMenu.add(importMenu2);
        importMenu2.add(new JMenuItem(new AbstractAction("Pilot names from file")
        {
            { this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_I,KeyEvent.CTRL_MASK)); }
            public void actionPerformed(ActionEvent e)
            {
                PilotsDatabaseUtils.importPilotList();
            }
        }));
        importMenu2.add(new JMenuItem(new AbstractAction("Contest data from F3XVault file")
        {
            { this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F,KeyEvent.CTRL_MASK)); }
            public void actionPerformed(ActionEvent e)
            {
                PilotsDatabaseUtils.importF3XVaultFile();
            }
        }));
        dataMenu.add(new JMenuItem(new AbstractAction("Clear all flight times")
        {
            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                // Clearing flight times is confirmed first, and only Yes clears them.
                int reply = JOptionPane.showConfirmDialog(MeldeDex.this,"Clear all flight times?","Confirm data deletion",JOptionPane.YES_NO_OPTION);
                if (reply == JOptionPane.YES_OPTION)
                    MeldeDex.this.competition.clearAllFlightTimes();
            }
        }));
		
		// The sort keys are Competitor property names passed to getProperty. The Full Name item
		// passes "Name".
		JMenu sortMenu = new JMenu("Sort pilot list");
		dataMenu.add(sortMenu);
		JMenu sortIncreasing = new JMenu("increasing order (A...Z, 0...9)");
		sortMenu.add(sortIncreasing);
		sortIncreasing.add(new JMenuItem(new AbstractAction("Full Name")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				MeldeDex.this.sortPilotList("Name");
			}
		}));
		sortIncreasing.add(new JMenuItem(new AbstractAction("First Name")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				MeldeDex.this.sortPilotList("First Name");
			}
		}));
		sortIncreasing.add(new JMenuItem(new AbstractAction("Last Name")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				MeldeDex.this.sortPilotList("Last Name");
			}
		}));
		sortIncreasing.add(new JMenuItem(new AbstractAction("Class")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				MeldeDex.this.sortPilotList("Class");
			}
		}));
		sortIncreasing.add(new JMenuItem(new AbstractAction("Freq 1")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				MeldeDex.this.sortPilotList("Freq 1");
			}
		}));
		sortIncreasing.add(new JMenuItem(new AbstractAction("Freq 2")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				MeldeDex.this.sortPilotList("Freq 2");
			}
		}));
		sortIncreasing.add(new JMenuItem(new AbstractAction("Team")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				MeldeDex.this.sortPilotList("Team");
			}
		}));
		sortIncreasing.add(new JMenuItem(new AbstractAction("FAI/AMA Num")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				MeldeDex.this.sortPilotList("FAI/AMA Num");
			}
		}));
		sortIncreasing.add(new JMenuItem(new AbstractAction("State")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				MeldeDex.this.sortPilotList("State");
			}
		}));
		sortIncreasing.add(new JMenuItem(new AbstractAction("Club")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				MeldeDex.this.sortPilotList("Club");
			}
		}));
		sortIncreasing.add(new JMenuItem(new AbstractAction("E-mail")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				MeldeDex.this.sortPilotList("E-mail");
			}
		}));
		sortIncreasing.add(new JMenuItem(new AbstractAction("Glider Models")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				MeldeDex.this.sortPilotList("Glider Models");
			}
		}));
		sortIncreasing.add(new JMenuItem(new AbstractAction("Info")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				MeldeDex.this.sortPilotList("Info");
			}
		}));		
		JMenu sortDecreasing = new JMenu("reverse order (Z...A, 9...0)");
		sortMenu.add(sortDecreasing);
		sortDecreasing.add(new JMenuItem(new AbstractAction("Full Name")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				MeldeDex.this.sortPilotListReverse("Name");
			}
		}));
		sortDecreasing.add(new JMenuItem(new AbstractAction("First Name")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				MeldeDex.this.sortPilotListReverse("First Name");
			}
		}));
		sortDecreasing.add(new JMenuItem(new AbstractAction("Last Name")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				MeldeDex.this.sortPilotListReverse("Last Name");
			}
		}));
		sortDecreasing.add(new JMenuItem(new AbstractAction("Class")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				MeldeDex.this.sortPilotListReverse("Class");
			}
		}));
		sortDecreasing.add(new JMenuItem(new AbstractAction("Freq 1")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				MeldeDex.this.sortPilotListReverse("Freq 1");
			}
		}));
		sortDecreasing.add(new JMenuItem(new AbstractAction("Freq 2")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				MeldeDex.this.sortPilotListReverse("Freq 2");
			}
		}));
		sortDecreasing.add(new JMenuItem(new AbstractAction("Team")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				MeldeDex.this.sortPilotListReverse("Team");
			}
		}));
		sortDecreasing.add(new JMenuItem(new AbstractAction("FAI/AMA Num")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				MeldeDex.this.sortPilotListReverse("FAI/AMA Num");
			}
		}));
		sortDecreasing.add(new JMenuItem(new AbstractAction("State")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				MeldeDex.this.sortPilotListReverse("State");
			}
		}));
		sortDecreasing.add(new JMenuItem(new AbstractAction("Club")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				MeldeDex.this.sortPilotListReverse("Club");
			}
		}));
		sortDecreasing.add(new JMenuItem(new AbstractAction("E-mail")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				MeldeDex.this.sortPilotListReverse("E-mail");
			}
		}));
		sortDecreasing.add(new JMenuItem(new AbstractAction("Glider Models")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				MeldeDex.this.sortPilotListReverse("Glider Models");
			}
		}));
		sortDecreasing.add(new JMenuItem(new AbstractAction("Info")
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				MeldeDex.this.sortPilotListReverse("Info");
			}
		}));
		
        final JMenu printMenu = new JMenu("Print");
        this.mainMenuBar.add(printMenu);
        
        printMenu.add(new JMenuItem(new AbstractAction("Pilot list")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                MeldeDex.this.showConfigureRegistrationColumnsDlg();
            }
        }));

        printMenu.add(new JMenuItem(new AbstractAction("Task list")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                PrintUtils.printTaskList();
            }
        }));

        printMenu.add(new JMenuItem(new AbstractAction("Flight matrix")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                PrintUtils.printFlightMatrix();
            }
        }));

        JMenu startListMenu = new JMenu("Start list");
        printMenu.add(startListMenu);

        startListMenu.add(new JMenuItem(new AbstractAction("All rounds")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // -1 asks for every round. The other start-list calls pass a 1-based round number.
                PrintUtils.printStartList(-1);
            }
        }));

        startListMenu.add(new JMenuItem(new AbstractAction("Currently selected round")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (MeldeDex.this.competition != null)
                {
                    int ind = MeldeDex.this.competition.getSelectedRoundIndex();
                    // The selected round index is 0-based, hence the +1.
                    PrintUtils.printStartList(ind+1);
                }
            }
        }));

        this.printRoundStartListMenu = new JMenu("Select a round");
        startListMenu.add(this.printRoundStartListMenu);

        JMenu scoreCardsMenu = new JMenu("Pilot score books");
        printMenu.add(scoreCardsMenu);

        JMenu allCardsMenu = new JMenu("All pilots, collated");
        scoreCardsMenu.add(allCardsMenu);
        allCardsMenu.add(new JMenuItem(new AbstractAction("8 cards per page")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The argument is the number of score cards per printed page.
                PrintUtils.printScoreCards(8);
            }
        }));
        allCardsMenu.add(new JMenuItem(new AbstractAction("6 cards per page")
        {
           @Override
           public void actionPerformed(ActionEvent e)
           {
                PrintUtils.printScoreCards(6);
           }
        }));
        allCardsMenu.add(new JMenuItem(new AbstractAction("4 cards per page")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                PrintUtils.printScoreCards(4);
            }
        }));
        allCardsMenu.add(new JMenuItem(new AbstractAction("2 cards per page")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                PrintUtils.printScoreCards(2);
            }
        }));

        JMenu selectedCardsMenu = new JMenu("Selected pilot only");
        scoreCardsMenu.add(selectedCardsMenu);
        selectedCardsMenu.add(new JMenuItem(new AbstractAction("8 cards per page")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Prints cards only for the pilots selected on the Pilot List tab.
                MeldeDex.this.printSelectedPilotsScoreCards(8);
            }
        }));
        selectedCardsMenu.add(new JMenuItem(new AbstractAction("6 cards per page")
        {
           @Override
           public void actionPerformed(ActionEvent e)
           {
                MeldeDex.this.printSelectedPilotsScoreCards(6);
           }
        }));
        selectedCardsMenu.add(new JMenuItem(new AbstractAction("4 cards per page")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                MeldeDex.this.printSelectedPilotsScoreCards(4);
            }
        }));
        selectedCardsMenu.add(new JMenuItem(new AbstractAction("2 cards per page")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                MeldeDex.this.printSelectedPilotsScoreCards(2);
            }
        }));

        JMenu officialCardsMenu = new JMenu("Official timechecker cards");
        printMenu.add(officialCardsMenu);

        JMenu allOfficialCardsMenu = new JMenu("All pilots, collated");
        officialCardsMenu.add(allOfficialCardsMenu);
        allOfficialCardsMenu.add(new JMenuItem(new AbstractAction("8 cards per page")
        {
           @Override
           public void actionPerformed(ActionEvent e)
           {
        	   PrintUtils.printOfficialScoreCardsAllPilots(8);
           }
        }));
        allOfficialCardsMenu.add(new JMenuItem(new AbstractAction("6 cards per page")
        {
           @Override
           public void actionPerformed(ActionEvent e)
           {
        	   PrintUtils.printOfficialScoreCardsAllPilots(6);
           }
        }));
        allOfficialCardsMenu.add(new JMenuItem(new AbstractAction("4 cards per page")
        {
           @Override
           public void actionPerformed(ActionEvent e)
           {
        	   PrintUtils.printOfficialScoreCardsAllPilots(4);
           }
        }));
        allOfficialCardsMenu.add(new JMenuItem(new AbstractAction("2 cards per page")
        {
           @Override
           public void actionPerformed(ActionEvent e)
           {
        	   PrintUtils.printOfficialScoreCardsAllPilots(2);
           }
        }));

        JMenu blankOfficialCardsMenu = new JMenu("Blank cards without pilot names");
        officialCardsMenu.add(blankOfficialCardsMenu);
        blankOfficialCardsMenu.add(new JMenuItem(new AbstractAction("8 cards per page")
        {
           @Override
           public void actionPerformed(ActionEvent e)
           {
        	   PrintUtils.printOfficialScoreCards(8);
           }
        }));
        blankOfficialCardsMenu.add(new JMenuItem(new AbstractAction("6 cards per page")
        {
           @Override
           public void actionPerformed(ActionEvent e)
           {
        	   PrintUtils.printOfficialScoreCards(6);
           }
        }));
        blankOfficialCardsMenu.add(new JMenuItem(new AbstractAction("4 cards per page")
        {
           @Override
           public void actionPerformed(ActionEvent e)
           {
        	   PrintUtils.printOfficialScoreCards(4);
           }
        }));
        blankOfficialCardsMenu.add(new JMenuItem(new AbstractAction("2 cards per page")
        {
           @Override
           public void actionPerformed(ActionEvent e)
           {
        	   PrintUtils.printOfficialScoreCards(2);
           }
        }));
        
        JMenu bibNumbersMenu = new JMenu("Pilot bib numbers");
        printMenu.add(bibNumbersMenu);
        bibNumbersMenu.add(new JMenuItem(new AbstractAction("Full page size")
        {
           @Override
           public void actionPerformed(ActionEvent e)
           {
                PrintUtils.printBibNumbersFullPage();
           }
        }));
        bibNumbersMenu.add(new JMenuItem(new AbstractAction("Half page size")
        {
           @Override
           public void actionPerformed(ActionEvent e)
           {
                PrintUtils.printBibNumbersHalfPage();
           }
        }));

        JMenu entrySheetsMenu = new JMenu("Score keeper entry sheet");
        printMenu.add(entrySheetsMenu);

        entrySheetsMenu.add(new JMenuItem(new AbstractAction("Currently selected round")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Prints the entry sheet for the round currently selected in the rounds pane. The
                // per-round submenu filled later selects a round first.
                PrintUtils.printScoreKeeperEntrySheet();
            }
        }));

        this.printRoundScoreKeeperEntrySheetsMenu = new JMenu("Select a round");
        entrySheetsMenu.add(this.printRoundScoreKeeperEntrySheetsMenu);

        JMenu roundScoresMenu = new JMenu("Round scores");
        printMenu.add(roundScoresMenu);
       
        roundScoresMenu.add(new JMenuItem(new AbstractAction("Currently selected round")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                PrintUtils.printSelectedRoundScores();
            }
        }));

        this.printRoundScoresMenu = new JMenu("Select a round");
        roundScoresMenu.add(this.printRoundScoresMenu);

        JMenu totalScoresMenu = new JMenu("Total scores");
        printMenu.add(totalScoresMenu);
        totalScoresMenu.add(new JMenuItem(new AbstractAction("Select columns")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                MeldeDex.this.showConfigureTotalColumnsDlg();
            }
        }));
        totalScoresMenu.add(new JMenuItem(new AbstractAction("All columns")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Prints every column except the model's last, including column 0. It does not
                // change the remembered selection used by the Select columns dialog.
                ArrayList<Integer> printTotalColumns = new ArrayList<Integer>();
                for (int i=0; i<MeldeDex.this.totalsPane.getTable().getModel().getColumnCount()-1; i++)
                    printTotalColumns.add(i);
                PrintUtils.printTotalScores(printTotalColumns);
            }
        }));

        printMenu.add(new JMenuItem(new AbstractAction("Team scores")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Printing team scores needs the same team check as exporting them.
                if (!MeldeDex.this.competition.haveTeams())
                {
                    JOptionPane.showMessageDialog(MeldeDex.this,
                            "You must define teams of 2 or more pilots to print team scores","No valid teams",JOptionPane.ERROR_MESSAGE);
                    return;
                }
            	PrintUtils.printTeamScores();
            }
        }));

		final JMenu exportMenu = new JMenu("Export");
        this.mainMenuBar.add(exportMenu);
		
        JMenu exportPilotListMenu = new JMenu("Pilot list");
        exportMenu.add(exportPilotListMenu);
		exportPilotListMenu.add(new JMenuItem(new AbstractAction("Create new file")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				MeldeDex.this.exportPilotList();
			}
		}));
        exportPilotListMenu.add(new JMenuItem(new AbstractAction("Merge into existing database")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                PilotsDatabaseUtils.mergePilotListToDatabaseFile();
            }
        }));
		
		exportMenu.add(new JMenuItem(new AbstractAction("Task list")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				MeldeDex.this.exportTaskList();
			}
		}));

        exportMenu.add(new JMenuItem(new AbstractAction("Flight matrix")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                MeldeDex.this.exportFlightMatrix();
            }
        }));

        exportMenu.add(new JMenuItem(new AbstractAction("Start list")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                MeldeDex.this.exportStartList();
            }
        }));

        JMenu exportRoundScoresMenu = new JMenu("Round scores");
        exportMenu.add(exportRoundScoresMenu);

        exportRoundScoresMenu.add(new JMenuItem(new AbstractAction("Currently selected round")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                MeldeDex.this.exportRoundScores();
            }
        }));
        this.exportRoundScoresSubMenu = new JMenu("Select a round");
        exportRoundScoresMenu.add(this.exportRoundScoresSubMenu);

        exportMenu.add(new JMenuItem(new AbstractAction("Total scores")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                MeldeDex.this.exportTotalScores();
            }
        }));

        exportMenu.add(new JMenuItem(new AbstractAction("Team scores")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                MeldeDex.this.exportTeamScores();
            }
        }));
		
		exportMenu.add(new JMenuItem(new AbstractAction("All data as Excel workbook")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				MeldeDex.this.exportAllDataToExcelWorkbook();
			}
		}));

        exportMenu.add(new JMenuItem(new AbstractAction("F3XVault data file")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                MeldeDex.this.exportF3XVaultDataFile();
            }
        }));

		final JMenu toolsMenu = new JMenu("Tools");
        this.mainMenuBar.add(toolsMenu);

        toolsMenu.add(new JMenuItem(new AbstractAction("Generate audio playlist")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The first use only creates the dialog. Later uses show it again and regenerate
                // the playlist.
                if (MeldeDex.this.playlistDialog == null)
                    MeldeDex.this.playlistDialog = new PlaylistDialog(MeldeDex.this);
                else {
                    MeldeDex.this.playlistDialog.setVisible(true);
                    MeldeDex.this.playlistDialog.generatePlaylist();
                }
            }
        }));

        JMenu mergeMenu = new JMenu("Merge results into tour/series table");
        toolsMenu.add(mergeMenu);

        mergeMenu.add(new JMenuItem(new AbstractAction("Open existing tour/series results file")
        {
            // The pairs of merge items differ in their boolean arguments, and the
            // team-qualification variants pass an extra true.
            @Override
            public void actionPerformed(ActionEvent e) { MergeResultsUtils.mergeResults(MeldeDex.this,true); }
        }));
        mergeMenu.add(new JMenuItem(new AbstractAction("Create new tour/series results file")
        {
            @Override
            public void actionPerformed(ActionEvent e) { MergeResultsUtils.mergeResults(MeldeDex.this,false); }
        }));

        JMenu mergeMenu2 = new JMenu("Merge results into team qualifications table");
        toolsMenu.add(mergeMenu2);

        mergeMenu2.add(new JMenuItem(new AbstractAction("Open existing team qualifications file")
        {
            @Override
            public void actionPerformed(ActionEvent e) { MergeResultsUtils.mergeResults(MeldeDex.this,true,true); }
        }));
        mergeMenu2.add(new JMenuItem(new AbstractAction("Create new team qualifications file")
        {
            @Override
            public void actionPerformed(ActionEvent e) { MergeResultsUtils.mergeResults(MeldeDex.this,false,true); }
        }));

        toolsMenu.add(new JMenuItem(new AbstractAction("Add results from another contest")
        {
            @Override
            public void actionPerformed(ActionEvent e) { MeldeDex.this.addResultsFromAnotherContest(); }
        }));

        toolsMenu.add(new JMenuItem(new AbstractAction("Upload contest results to F3K web-server")
        {
            @Override
            public void actionPerformed(ActionEvent e) { UploadClient.uploadResults(); }
        }));
		
		final JMenu helpMenu = new JMenu("Help");
        this.mainMenuBar.add(helpMenu);

        helpMenu.add(new JMenuItem(new AbstractAction("Help")
        {
            @Override
            public void actionPerformed(ActionEvent e) { MeldeDex.this.showHelpDialog(); }
        }));
        helpMenu.add(new JMenuItem(new AbstractAction("About MeldeDex")
        {
            @Override
            public void actionPerformed(ActionEvent e) { MeldeDex.this.showAboutDialog(); }
        }));
		
        this.setJMenuBar(this.mainMenuBar);
	}
	
    /**
     * Each selected Pilot List row index is passed straight to getCompetitor, so row 0 maps to the
     * first competitor in the list. Selecting no rows shows an error and prints nothing.
     */
    public void printSelectedPilotsScoreCards(int nCardsPerPage)
    {
        int[] selRows = registrationPane.getTable().getSelectedRows();
        if (selRows.length == 0)
        {
            JOptionPane.showMessageDialog(this,"Please, select pilot names on the \"Pilot List\" page first.",
                    "No pilots selected",JOptionPane.ERROR_MESSAGE);
            return;
        }

        ArrayList<Competitor> selPilotList = new ArrayList<Competitor>();
        for (int i=0; i<selRows.length; i++)
        {
            selPilotList.add(this.competition.getCompetitor(selRows[i]));
        }

        PrintUtils.printScoreCardsSelectedPilot(selPilotList,nCardsPerPage);
    }

    /**
     * Remembers the Pilot List columns to print between dialog uses. It is filled with columns 0
     * to nCol-2 the first time the dialog opens.
     */
    private ArrayList<Integer> printRegistrationColumns;
    /**
     * Shows one checkbox per Pilot List column from 1 to nCol-2. Column 0 is always printed and
     * the last column never is. Print stores the ticked columns and prints; Cancel or closing the
     * dialog keeps the previous choice and prints nothing.
     */
    protected void showConfigureRegistrationColumnsDlg()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        int nCol = this.registrationPane.getTable().getModel().getColumnCount();
        if (this.printRegistrationColumns == null)
        {
            this.printRegistrationColumns = new ArrayList<Integer>();
            for (int i=0; i<nCol-1; i++)
                this.printRegistrationColumns.add(i);
        }

        int row = 0;
        int col = 0;
        // Checkboxes go into two grid columns and wrap to the second once row reaches maxRows-1.
        // With nCol 14, maxRows is 7, so the twelve boxes split six and six.
        int maxRows = nCol/2;
        ArrayList<JCheckBox> chkBoxList = new ArrayList<JCheckBox>();
                
        for (int i=1; i<nCol-1; i++)
        {
            String title = this.registrationPane.getTable().getModel().getColumnName(i).replace("\n"," ");
            JCheckBox chkBox = new JCheckBox(title,this.printRegistrationColumns.contains(i));
            chkBoxList.add(chkBox);
            panel.add(chkBox,new GridBagConstraints(col,row++,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
                    new Insets(0,25,0,0),0,0));
            if (row >= maxRows-1)
            {
                row = 0; col = 1;
            }
        }

        int reply = JOptionPane.showOptionDialog(this,panel,"Select \"Pilot List\" table columns",
                JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE,null,
                new String[]{"Print","Cancel"}, null);
        // showOptionDialog returns the index of the chosen option, so "Print" is 0, which equals
        // YES_OPTION.
        if (reply == JOptionPane.YES_OPTION)
        {
            this.printRegistrationColumns.clear();
            // Column 0 is re-added unconditionally. The checkbox list is indexed from column 1,
            // hence get(i-1).
            this.printRegistrationColumns.add(0);
            for (int i=1; i<nCol-1; i++)
                if (chkBoxList.get(i-1).isSelected())
                    printRegistrationColumns.add(i);
        }
        else return;

        PrintUtils.printPilotList(this.printRegistrationColumns,this.competition.getCompetitorCount());
    }

    /**
     * Works like the Pilot List dialog for the Total Scores table. Here the initial default covers
     * columns 1 to nCol-2 without column 0, and column 0 is added only when Print is chosen.
     */
    protected void showConfigureTotalColumnsDlg()
    {
        JPanel panel = new JPanel(new GridBagLayout());

        int nCol = this.totalsPane.getTable().getModel().getColumnCount();
        if (this.printTotalColumns == null)
        {
            this.printTotalColumns = new ArrayList<Integer>();
            for (int i=1; i<nCol-1; i++)
                this.printTotalColumns.add(i);
        }

        int row = 0;
        int col = 0;
        // Uses a fractional half for wrapping. With nCol 9, maxRows is 4.5, and the box for column
        // 4 makes row+1 equal 5, so columns 1 to 4 fill the first grid column and 5 to 7 the
        // second.
        double maxRows = nCol/2.0;
        ArrayList<JCheckBox> chkBoxList = new ArrayList<JCheckBox>();
                
        for (int i=1; i<nCol-1; i++)
        {
            String title = this.totalsPane.getTable().getModel().getColumnName(i).replace("\n"," ");
            JCheckBox chkBox = new JCheckBox(title,this.printTotalColumns.contains(i));
            chkBoxList.add(chkBox);
            panel.add(chkBox,new GridBagConstraints(col,row++,1,1,1.0,0.0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,
                    new Insets(0,25,0,0),0,0));
            if (row+1 >= maxRows)
            {
                row = 0; col = 1;
            }
        }

        int reply = JOptionPane.showOptionDialog(this,panel,"Select \"Total Scores\" table columns",
                JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE,null,
                new String[]{"Print","Cancel"}, null);
        if (reply == JOptionPane.YES_OPTION)
        {
            this.printTotalColumns.clear();
            this.printTotalColumns.add(0);
            for (int i=1; i<nCol-1; i++)
                if (chkBoxList.get(i-1).isSelected())
                    printTotalColumns.add(i);
        }
        else return;

        PrintUtils.printTotalScores(this.printTotalColumns);
    }

	/**
	 * Asks before discarding unsaved changes, then starts an unnamed, unsaved contest of the given
	 * type on the first tab. fireChangeEvent gives the new object to every panel.
	 */
	private void createNewCompetition(String compType)
	{
		if (this.competition.changesMade())
        {
			int reply = JOptionPane.showConfirmDialog(this,"You are about to close your data.\nAll unsaved changes will be lost.\nContinue?",
                    "Discard unsaved changes?",JOptionPane.YES_NO_OPTION);
			if (reply != JOptionPane.YES_OPTION) return;
		}
        this.competition = new Competition(this,compType);
        this.loadedFile = null;
        this.setTitle("MeldeDex: " + this.competition.getCompetitionName());
        this.tabbedPane.setSelectedIndex(0);
        this.fireChangeEvent();
	}

	/**
	 * Asks before discarding unsaved changes, lets the user pick a file and loads it. A read error
	 * is shown in a dialog, and the current contest stays in place when readObject fails.
	 */
	private void chooseFileOpen()
	{
		if (this.competition.changesMade())
		{
			int reply = JOptionPane.showConfirmDialog(this,"You are about to close your data.\nAll unsaved changes will be lost.\nContinue?",
                    "Discard unsaved changes?",JOptionPane.YES_NO_OPTION);
			if (reply != JOptionPane.YES_OPTION) return;
		}
		
		final JFileChooser fileChooser = new JFileChooser(new File("."));
		fileChooser.setDialogTitle("Select MeldeDex file to open");
		fileChooser.setFileFilter(this.f3kFilter);
		fileChooser.setCurrentDirectory(this.currentDir);
		int returnVal = fileChooser.showDialog(this,"Open");
		if(returnVal == JFileChooser.APPROVE_OPTION)
        {
			this.currentDir = fileChooser.getCurrentDirectory();
			File file = fileChooser.getSelectedFile();
            try { this.loadFromFile(file); } catch (Exception ex)
                {
                    JOptionPane.showMessageDialog(this,
                            String.format("Failed when trying to read file \"%s\"\nError message:\n\n%s",
                                    file.getName(),ex.getLocalizedMessage()),"Error reading data file",JOptionPane.ERROR_MESSAGE);
                }
		}
	}

    /**
     * Deserializes a Competition, reattaches this frame as its editor, marks its results dirty,
     * copies its name and dates into the header fields and refreshes all panels. Any IOException
     * or ClassNotFoundException propagates to the caller as an IOException.
     */
    private void loadFromFile(File file) throws IOException
    {
        FileInputStream fs = null;
        ObjectInputStream ois = null;
        try
        {
            fs = new FileInputStream(file);
            ois = new ObjectInputStream(fs);
            try
            {
                this.competition = (Competition)ois.readObject();
                this.competition.setEditor(this);
                this.competition.setResultsDirty();
                this.txtCompName.setText(this.competition.getCompetitionName());
                this.txtCompDate.setText(this.competition.getDate());
                this.txtEndDate.setText(this.competition.getEndDate());
                this.fireChangeEvent();
            }
            catch (ClassNotFoundException e) { throw new IOException("Unknown class " + e.getLocalizedMessage(), e); }
        }
        finally
        {
            // Closing the ObjectInputStream also closes the FileInputStream beneath it. The file
            // stream is closed directly only when wrapping it failed.
            if (ois != null) ois.close();
            else if (fs != null) fs.close();
        }

        // Reached only after a successful read, so a failed load never changes the loaded file or
        // the title.
        this.loadedFile = file;
        this.setTitle(String.format("MeldeDex: %s (%s)",
            this.competition.getCompetitionName(),this.loadedFile.getAbsolutePath()));
        this.tabbedPane.setSelectedIndex(0);
    }

    /**
     * Asks for a target name, appends ".f3k" when missing and confirms any overwrite. No reopens
     * the chooser so another name can be picked; Cancel or closing the prompt abandons the save.
     */
    private void saveAs()
    {
        final JFileChooser fileChooser = new JFileChooser(new File("."));
        fileChooser.setDialogTitle("Select file name for saving MeldeDex data");
        fileChooser.setFileFilter(this.f3kFilter);
        fileChooser.setCurrentDirectory(this.currentDir);
        int returnVal = fileChooser.showDialog(this,"Save");
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            this.currentDir = fileChooser.getCurrentDirectory();
            File file = fileChooser.getSelectedFile();
            if (file == null) return;
            
            String ext = F3kFileFilter.getExtension(file);
            if (!ext.equalsIgnoreCase("f3k"))
            {
                file = new File(file.getAbsolutePath()+".f3k");
            }
            if (file.exists())
            {
                int reply = JOptionPane.showConfirmDialog(this, String.format("File \"%s\" exists.\nDo you want to overwrite it?",
                        file.getName()),"File exists",JOptionPane.YES_NO_CANCEL_OPTION);
                if (reply == JOptionPane.NO_OPTION)
                {
                    // The recursive call starts a fresh chooser and performs its own save, so this
                    // call only returns afterwards.
                    this.saveAs();
                    return;
                }
                if (reply != JOptionPane.YES_OPTION) return;
            }

            this.save(file);
        }
    }

    /**
     * Saves the whole Competition with Java serialization. A null file falls through to saveAs.
     * Missing name and dates are filled in first so that a saved file always carries them.
     */
    private void save(File file)
    {
        if (file == null)
        {
            this.saveAs();
            return;
        }

        if (this.competition.getCompetitionName() == null)
        {
            String name = file.getName();
            // Drops the last four characters of the file name, so "Spring Cup.f3k" gives the
            // contest name "Spring Cup".
            name = name.substring(0,name.length()-4);
            this.competition.setCompetitionName(name);
            this.txtCompName.setText(name);
        }

        if (this.competition.getDate() == null)
        {
            // A missing start date, and below a missing end date, defaults to today's date in
            // MM-dd-yyyy form.
            String date = (new SimpleDateFormat("MM-dd-yyyy")).format(new Date());
            this.competition.setDate(date);
            this.txtCompDate.setText(date);
        }

        if (this.competition.getEndDate() == null)
        {
            String date = (new SimpleDateFormat("MM-dd-yyyy")).format(new Date());
            this.competition.setEndDate(date);
            this.txtEndDate.setText(date);
        }

        FileOutputStream fs = null;
        ObjectOutputStream oos = null;
        try
        {
            fs = new FileOutputStream(file);
            oos = new ObjectOutputStream(fs);
            oos.writeObject(this.competition);
            // The stream is closed inside the try, so an error while flushing is caught before the
            // changed flag is cleared.
            oos.close();
            // The flag is cleared only after a complete write. A failed write leaves it set, and
            // exitApplication relies on that to stop the exit.
            this.competition.setChangesMade(false);
            this.loadedFile = file;
            this.setTitle(String.format("MeldeDex: %s (%s)",
                    this.competition.getCompetitionName(),this.loadedFile.getAbsolutePath()));
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this,String.format("Failed when writing to file \"%s\":\n\n%s",
                                                             file.getName(),ex.getLocalizedMessage()));
        }
        finally
        {
            // Any stream still open after an error is closed here. Close errors are ignored.
            try { if (oos != null) oos.close(); else if (fs != null) fs.close(); } catch (IOException e) {}
        }
    }

    /**
     * Used after the contest is replaced or restructured. Each panel receives the current
     * Competition, the header fields are reloaded, and the per-round submenus are rebuilt for the
     * current number of rounds.
     */
    public void fireChangeEvent()
	{
		// notify data changed
        for (AbstractMeldeDexEditorPanel aPanel : this.editorPanels)
            aPanel.dataStructureChanged(this.competition);
        this.txtCompName.setText(this.competition.getCompetitionName());
        // transferFocus moves keyboard focus on to the next component after each field is
        // reloaded.
        this.txtCompName.transferFocus();
        this.txtCompDate.setText(this.competition.getDate());
        this.txtCompDate.transferFocus();
		this.txtEndDate.setText(this.competition.getEndDate());
		this.txtEndDate.transferFocus();
        this.updatePrintRoundScoresMenu();
	}
	
    
    /**
     * Lighter refresh for edits within the same contest: panels only get dataChanged and the
     * header fields are reloaded. The per-round submenus are left as they are.
     */
    public void fireDataChangeEvent()
    {
        for (AbstractMeldeDexEditorPanel aPanel : this.editorPanels)
        	aPanel.dataChanged();
    	this.txtCompName.setText(this.competition.getCompetitionName());
    	this.txtCompName.transferFocus();
        this.txtCompDate.setText(this.competition.getDate());
        this.txtCompDate.transferFocus();
		this.txtEndDate.setText(this.competition.getEndDate());
		this.txtEndDate.transferFocus();    	
    }

    /**
     * Remembers the last valid custom drop count, so choosing the custom option again pre-fills
     * it. -1 means no custom value has been chosen yet.
     */
    protected int nDropRounds = -1;
    /**
     * Shows the name-format, group-label, time-format and dropped-score options for the current
     * contest. On OK, each setting that differs is written back and the contest is marked changed.
     * Panels are refreshed only when unsaved changes exist.
     */
    private void showOptionsDialog()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        int row = 0;
        JLabel lblLastNameFormat = new JLabel("Pilot name format in Round Scores and Total Scores tables:");
        JRadioButton radioLastCommaFirst = new JRadioButton("\"Last, First\" (\"Shmoe, Joe\")");
        JRadioButton radioFirstLast = new JRadioButton("\"First Last\" (\"Joe Shmoe\")");
        JPanel panel1 = new JPanel();
        panel1.add(radioFirstLast);
        panel1.add(radioLastCommaFirst);
        ButtonGroup group1 = new ButtonGroup();
        group1.add(radioFirstLast);
        group1.add(radioLastCommaFirst);
        radioLastCommaFirst.setSelected(this.competition.isUseLastCommaFirstNameFormat());
        radioFirstLast.setSelected(!this.competition.isUseLastCommaFirstNameFormat());
        panel.add(lblLastNameFormat,new GridBagConstraints(0,row++,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,
                new Insets(5,5,0,5),0,0));
        panel.add(panel1,new GridBagConstraints(0,row++,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,
                new Insets(0,25,0,5),0,0));

        JLabel lblGroupNameUseLetters = new JLabel("Group name format in Flight Matrix and Round Scores tables:");
        JRadioButton radioGroupNameLetters = new JRadioButton("Letters (A,B,C,...)");
        JRadioButton radioGroupNameNumbers = new JRadioButton("Numbers (1,2,3,...)");
        JPanel panel2 = new JPanel();
        panel2.add(radioGroupNameLetters);
        panel2.add(radioGroupNameNumbers);
        ButtonGroup group2 = new ButtonGroup();
        group2.add(radioGroupNameLetters);
        group2.add(radioGroupNameNumbers);
        radioGroupNameLetters.setSelected(this.competition.useLetterGroupNames());
        radioGroupNameNumbers.setSelected(!this.competition.useLetterGroupNames());
        panel.add(lblGroupNameUseLetters,new GridBagConstraints(0,row++,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,
                new Insets(15,5,0,5),0,0));
        panel.add(panel2,new GridBagConstraints(0,row++,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,
                new Insets(0,25,0,5),0,0));

        JLabel lblTimeFormat = new JLabel("Flight times format in Round Scores tables:");
        JRadioButton radioTimeUseMinSecs = new JRadioButton("Mins:Secs (\"1:23\")");
        JRadioButton radioTimeUseSeconds = new JRadioButton("Seconds only (\"83\")");
        JPanel panel3 = new JPanel();
        panel3.add(radioTimeUseMinSecs);
        panel3.add(radioTimeUseSeconds);
        ButtonGroup group3 = new ButtonGroup();
        group3.add(radioTimeUseMinSecs);
        group3.add(radioTimeUseSeconds);
        radioTimeUseMinSecs.setSelected(!this.competition.isUseSecondsForFlightTimes());
        radioTimeUseSeconds.setSelected(this.competition.isUseSecondsForFlightTimes());
        panel.add(lblTimeFormat,new GridBagConstraints(0,row++,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,
                new Insets(15,5,0,5),0,0));
        panel.add(panel3,new GridBagConstraints(0,row++,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,
                new Insets(0,25,0,5),0,0));
        
        
        JLabel lblDroppedRounds = new JLabel("Number of dropped scores:");
        JRadioButton radioDroppedScoresNone = new JRadioButton("None");
        JRadioButton radioDroppedScoresUseF3K = new JRadioButton("Use F3K / F5J rules (1 dropped score after 5 rounds)");
        JPanel customDroppedScores = new JPanel();
        JRadioButton radioDroppedScoresMax = new JRadioButton("Number of dropped scores:");
        JTextField txtMaxDrops = new JTextField(3);
        customDroppedScores.add(radioDroppedScoresMax);
        customDroppedScores.add(txtMaxDrops);
        
        JPanel panel4 = new JPanel(new GridBagLayout());
        panel4.add(radioDroppedScoresNone,new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,
                new Insets(0,5,0,0),0,0));
        panel4.add(radioDroppedScoresUseF3K,new GridBagConstraints(0,1,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,
                new Insets(2,5,0,0),0,0));
        panel4.add(customDroppedScores,new GridBagConstraints(0,2,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,
                new Insets(0,0,0,0),0,0));
        ButtonGroup group4 = new ButtonGroup();
        group4.add(radioDroppedScoresNone);
        group4.add(radioDroppedScoresMax);
        group4.add(radioDroppedScoresUseF3K);
        
        // Dropped-score setting encoding: 0 means none, a negative value means the F3K/F5J rule,
        // and a positive value is a fixed count shown in the text field.
        int maxDrops = this.competition.getMaxDroppedScores();
        radioDroppedScoresNone.setSelected(maxDrops == 0);
        radioDroppedScoresUseF3K.setSelected(maxDrops < 0);
        radioDroppedScoresMax.setSelected(maxDrops > 0);
        txtMaxDrops.setEnabled(maxDrops > 0);
        txtMaxDrops.setEditable(maxDrops > 0);
        if (maxDrops > 0) txtMaxDrops.setText(""+maxDrops);
        
        panel.add(lblDroppedRounds,new GridBagConstraints(0,row++,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,
                new Insets(15,5,0,5),0,0));
        panel.add(panel4,new GridBagConstraints(0,row++,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,
                new Insets(0,25,10,5),0,0));
        
        // Shared by the three dropped-score radio buttons. Only the custom choice enables the text
        // field and fills it.
        ActionListener listener = new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent arg0)
                {
                    if (radioDroppedScoresNone.isSelected())
                    {
                        txtMaxDrops.setText(null);
                        txtMaxDrops.setEnabled(false);
                        txtMaxDrops.setEditable(false);
                    }

                    else if (radioDroppedScoresUseF3K.isSelected())
                    {
                        txtMaxDrops.setText(null);
                        txtMaxDrops.setEnabled(false);
                        txtMaxDrops.setEditable(false);
                    }

                    else
                    {
                        txtMaxDrops.setEnabled(true);
                        txtMaxDrops.setEditable(true);
                        // Fallback chain for the pre-filled value: the remembered custom value,
                        // then the contest's own value, then 1. A contest using the F3K rule (-1)
                        // with nothing remembered therefore shows 1.
                        if (nDropRounds <= 0) nDropRounds = MeldeDex.this.competition.getMaxDroppedScores();
                        if (nDropRounds <= 0) nDropRounds = 1;
                        txtMaxDrops.setText(""+nDropRounds);
                    }                    
                }
            };
        radioDroppedScoresNone.addActionListener(listener);
        radioDroppedScoresUseF3K.addActionListener(listener);
        radioDroppedScoresMax.addActionListener(listener);

        int reply = JOptionPane.showConfirmDialog(this,panel,"Competition Options",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE);
        // OK_OPTION and YES_OPTION are both 0, so this test catches OK.
        if (reply == JOptionPane.YES_OPTION)
        {
            boolean useLastCommaFirst = radioLastCommaFirst.isSelected();
            if (this.competition.isUseLastCommaFirstNameFormat() != useLastCommaFirst)
            {
                this.competition.setUseLastCommaFirstNameFormat(useLastCommaFirst);
                this.competition.setChangesMade(true);
            }
            
            boolean useLetters = radioGroupNameLetters.isSelected();
            if (this.competition.useLetterGroupNames() != useLetters)
            {
                this.competition.setUseLetterGroupNames(useLetters);
                this.competition.setChangesMade(true);
            }
            
            boolean useSeconds = radioTimeUseSeconds.isSelected();
            if (this.competition.isUseSecondsForFlightTimes() != useSeconds)
            {
                this.competition.setUseSecondsForFlightTimes(useSeconds);
                this.competition.setChangesMade(true);
            }
            
            try
            {
                if (radioDroppedScoresNone.isSelected()) maxDrops = 0;
                else if (radioDroppedScoresUseF3K.isSelected()) maxDrops = -1;
                else
                {
                    // A custom value must parse as an integer from 1 to 5. Entering 7 or "x" shows
                    // the error and leaves the dropped-score setting unchanged, although the three
                    // format choices above have already been applied.
                    maxDrops = Integer.parseInt(txtMaxDrops.getText());
                    if (maxDrops < 1 || maxDrops > 5)
                    {
                        throw new NumberFormatException();
                    }
                    this.nDropRounds = maxDrops;
                }
                if (this.competition.getMaxDroppedScores() != maxDrops)
                {
                    this.competition.setMaxDroppedScores(maxDrops);
                    this.competition.setChangesMade(true);
                    // A change in dropped scores marks the results dirty as well as the contest
                    // changed.
                    this.competition.setResultsDirty();
                }
            }
            catch (NumberFormatException e)
            {
                JOptionPane.showMessageDialog(this,
                        "Invalid value for \"Maximum number of dropped scores\". \nMust be an integer between 1 and 5.",
                        "Invalid value",JOptionPane.ERROR_MESSAGE);
            }
            
            // Refreshes the panels whenever unsaved changes exist, including ones made before this
            // dialog was opened.
            if (this.competition.changesMade()) this.fireDataChangeEvent();
        }
    }

	/**
	 * Shows a fixed-size modal dialog whose paint method first paints normally, then draws the
	 * logo and several lines of text at fixed offsets from the point (30,60).
	 */
	private void showAboutDialog()
	{
		final JDialog aboutDialog = new JDialog(this)
		{
			@Override
			public void paint(Graphics g)
            {
				super.paint(g);
				g.setColor(Color.black);
				g.setFont(new Font("Serif",Font.BOLD,32));
	            int x = 30, y = 60; 
	            g.drawImage(MeldeDex.this.f3kLogo,x,y,null);
	            x += 20;
	            g.drawString("MeldeDex",x+120,y+10);
	            g.setFont(new Font("Serif",Font.BOLD,16));
	            g.drawString("Version 8.18a,   March-2016",x+120,y+30); 
				g.drawString("F3K Contest Managing Software",x+120,y+50);
				g.drawString("2007-2009,  Alex Example",x+120,y+70);
				g.drawString("2010-2016,  Sam Sample",x+120,y+90);
			}
		};
		aboutDialog.setTitle("About MeldeDex");
		aboutDialog.setSize(410,200);
        aboutDialog.setResizable(false);
        aboutDialog.setLocationRelativeTo(this);
        aboutDialog.setModal(true);
		aboutDialog.setVisible(true);
	}
	
	/**
	 * Shows a read-only, wrapping help text in a scrollable non-modal dialog. The dialog is
	 * 860x650 unless the screen is narrower than 950 or shorter than 700, in which case it takes
	 * 90% of each screen dimension.
	 */
	private void showHelpDialog()
	{
		final JTextArea textArea = new JTextArea(30,20);
        textArea.setMargin(new Insets(10,10,10,10));
		textArea.setFont(new Font(null,Font.PLAIN,13));
		textArea.setLineWrap(true);
		textArea.append("MeldeDex is a program for managing F3K contests.\n");
		textArea.append(" \n");
		textArea.append("Pilot List:\tAdd new competitor by entering a name in any empty row or paste a new list of pilots copied from Excel.\n");
		textArea.append("\tWhen pasting data from Excel, copy a block of data (names, freqiencies, etc.) using Ctr+C keys, \n");
		textArea.append("\tthen select the left-top destination cell in the pilots table and paste using Ctr+V keys.\n");
		textArea.append("\tTo delete competitors from the list, highlight the names, then hit DELETE button.\n");
		textArea.append("\tFirst frequency is used for generating the flight groups. Frequencies \"2.4\" and \"2,4\" are not checked for conflicts.\n");
		textArea.append("\tSecond frequency is not used for generating the flight groups. It is there only for keeping records of the backup channels.\n");
		textArea.append("\tTo use team protection when generating groups, use the same team name for 2 or more pilots, e.g. \"TeamA\", \"TeamB\".\n");
		textArea.append("\n");
		textArea.append("Task List:\tEnter desired number of rounds in the text box.\n");
		textArea.append("\tClick on the task name  and select a task from the drop-down list to assign a task for each round.\n");
		textArea.append("\n");
		textArea.append("Flight Matrix:\tEnter desired number of flight groups in the text box.\n");
		textArea.append("\tClick checkbox \"Use team protection when generating groups\" to enable team protection.\n");
		textArea.append("\tClick button \"Generate random groups\" to generate new random groups.\n");
        textArea.append("\tClick checkbox \"Use letters for group names\" to change how groups are displayed (1,2,3 or A,B,C).\n");
		textArea.append("\tGroups can be assigned manually by entering a letter or number directly in the table, or pasted from Excel.\n");
        textArea.append("\n");
        textArea.append("Start List:\tDisplays the names of the pilots for each round/group.\n");
		textArea.append("\n");
		textArea.append("Round Scores:\tFlight times and penalties for each pilot and each round are entered on this page.\n");
		textArea.append("\tFlight time can be entered as seconds, or as minutes and seconds (formats \"1:12\" or \"1.12\" are equivalent).\n");
		textArea.append("\tAll times will be automatically converted to seconds.\n");		
		textArea.append("\tAll times will be truncated to the max value according to the definition of the task.\n");	
		textArea.append("\tATTENTION: 1:00,2:00,3:00,4:00 task times must be entered in the correct order to avoid incorrect truncation.\n");
		textArea.append("\n");
		textArea.append("Total Scores:\tPilot names and results are sorted by the total scores.\n");
		textArea.append("\tDiscarded scores are shown in parantheses.\n");
		textArea.append("\tPenalty values are shown together with the round numbers where they were incurred.\n");
		textArea.append("\n");
		textArea.append("Team Scores:\tDisplays team results if teams were defined on the Pilot List. \n");
		textArea.append("\tPilot names and team results are sorted by the team scores.\n");
		textArea.append("\tTeam scores are a sum of individual pilot total scores as displayed on the Total Scores page.\n");
		textArea.append("\n");
        final JScrollPane scrollPane = new JScrollPane(textArea,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		// The caret is moved back to the start after the appends, so the text opens scrolled to
		// the top.
		textArea.setCaretPosition(0);
		textArea.setEditable(false);

		final JDialog helpDlg = new JDialog(this,"MeldeDex: Help");
		helpDlg.setSize(860,650);
	    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
	    if (screen.height < 700 || screen.width < 950)
	    	helpDlg.setSize(screen.width*9/10, screen.height*9/10);
        helpDlg.setLocationRelativeTo(this);
		helpDlg.add(scrollPane);
		helpDlg.setVisible(true);
	}
	
	/**
	 * Merges a second saved contest into the current one by appending its rounds. Pilots only in
	 * the second contest are added, and pilots only in the current contest get a placeholder group
	 * for the new rounds. Pilots in both receive the second contest's groups, times, penalties and
	 * reflight data for the appended rounds. An empty current contest is refused.
	 */
	private void addResultsFromAnotherContest()
	{
		if (this.competition.getCompetitorCount() == 0)
		{
			JOptionPane.showMessageDialog(this,"You have no competition data loaded.","No competition data",JOptionPane.ERROR_MESSAGE);
			return;
		}

		final JFileChooser fileChooser = new JFileChooser(new File("."));
		fileChooser.setDialogTitle("Select MeldeDex file to open");
		fileChooser.setFileFilter(this.f3kFilter);
		fileChooser.setCurrentDirectory(this.currentDir);
		int returnVal = fileChooser.showDialog(this,"Open");
		Competition secondComp = null;
		if(returnVal == JFileChooser.APPROVE_OPTION)
		{
			this.currentDir = fileChooser.getCurrentDirectory();
			File file = fileChooser.getSelectedFile();			
			try
			{
				// try-with-resources closes both streams even when readObject fails.
				try (FileInputStream fs = new FileInputStream(file); ObjectInputStream ois = new ObjectInputStream(fs)) {
			    try { secondComp = (Competition)ois.readObject(); } catch (ClassNotFoundException e) { throw new IOException("Unknown class " + e.getLocalizedMessage(), e); }
				}
			}
		    catch (Exception ex) 
			{
				JOptionPane.showMessageDialog(this,
                        String.format("Failed when trying to read file \"%s\" \nError message:\n\n\"%s",
                    		    	file.getName(),ex.getLocalizedMessage()),"Error reading data file",JOptionPane.ERROR_MESSAGE);
				return;
			}
		} 
		else return;
		
		String name1 = this.competition.getCompetitionName();
        String name2 = secondComp.getCompetitionName();
        // The combined name "First + Second" is set only when both contests have names.
        if (name1 != null && name2 != null)
        {
        	this.txtCompName.setText(name1+" + "+name2);
        	this.competition.setCompetitionName(name1+" + "+name2);
        }

        ArrayList<Competitor> secondDayOnly = new ArrayList<Competitor>();
        // Measured before any pilots are added. Pilots new from the second contest get group
        // nGroupsFirstDay+1 in every existing round, one past the groups already used, so four
        // groups put them in group 5.
        int nGroupsFirstDay = this.competition.getMaxGroupCount();
        List<String> propNames = Arrays.asList("Class","Club","State","E-mail","FAI/AMA Num",
                "Freq 1","Freq 2","Info","Glider Models","Team");
		for (Competitor secondDayPilot : secondComp.getCompetitorList())
		{
			// Pilots are matched with Competitor.equals, through contains here and directly in the
			// loop further down.
			if (!this.competition.getCompetitorList().contains(secondDayPilot)) 
			{
				secondDayOnly.add(secondDayPilot);
				Competitor newPilot = new Competitor(this.competition,
						secondDayPilot.getProperty("First Name"),
						secondDayPilot.getProperty("Last Name"));
				this.competition.addCompetitor(newPilot);
				for (int roundIndex=0; roundIndex<this.competition.getNumberOfRounds(); roundIndex++)
					newPilot.setGroupNum(roundIndex,nGroupsFirstDay + 1);
				for (String propName : propNames)
				{
					// Copies the listed properties. First and last name were already passed to the
					// constructor.
					newPilot.setProperty(propName,secondDayPilot.getProperty(propName));
				}
			}	
		}
		
		int nRoundsFirstDay  = this.competition.getNumberOfRounds();
        int nNewRounds = secondComp.getNumberOfRounds();
        // Rounds are appended after the existing ones. With five rounds here and three there, the
        // total becomes eight, and second-contest round i lands at index 5+i.
        this.competition.setNumberOfRounds(nRoundsFirstDay+nNewRounds);
        for (int i=0; i<nNewRounds; i++)
        {
        	int roundIndex = nRoundsFirstDay+i;
        	this.competition.setRoundTask(roundIndex,secondComp.getRoundTask(i));
        }
        
        // Pilots missing from the second contest get group nGroupsSecondDay+1 in every appended
        // round.
        int nGroupsSecondDay = secondComp.getMaxGroupCount();
		for (Competitor pilot : this.competition.getCompetitorList())
		{
			if (!secondComp.getCompetitorList().contains(pilot)) 
			{
				for (int roundIndex=nRoundsFirstDay; roundIndex<nRoundsFirstDay+nNewRounds; roundIndex++)
					pilot.setGroupNum(roundIndex,nGroupsSecondDay+1);
				continue;
			}	
			// Pilots added above are in both lists, so they also receive their second-contest data
			// here.
			for (Competitor secondDayPilot : secondComp.getCompetitorList())
			{
				if (secondDayPilot.equals(pilot)) 
				{
					for (int roundIndex=nRoundsFirstDay; roundIndex<nRoundsFirstDay+nNewRounds; roundIndex++)
					{
						// roundIndex-nRoundsFirstDay converts a merged round index back to the
						// second contest's own index, so merged round 6 reads second-contest round
						// 1 when five rounds came first.
						int group = secondDayPilot.getGroupNum(roundIndex-nRoundsFirstDay);
						pilot.setGroupNum(roundIndex,group);
                        // The flight count comes from the task just copied into this round, so it
                        // matches the second contest's task.
                        int nFlights = this.competition.getRoundTask(roundIndex).getNumFlights();
                        for (int i=0; i<nFlights; i++)
                        {
                            int aTime = secondDayPilot.getTaskTime(roundIndex-nRoundsFirstDay, i);
                            pilot.setTaskTime(roundIndex,i,aTime);
                        }
                        pilot.setPenalty(roundIndex,secondDayPilot.getPenalty(roundIndex-nRoundsFirstDay));
                        // Reflight times and penalty are copied only when the pilot was in a
                        // reflight group in that round.
                        if (secondDayPilot.isIncludedInReflightGroup(roundIndex-nRoundsFirstDay))
                        {
                            pilot.includeInReflightGroup(roundIndex,true);
                            for (int i=0; i<nFlights; i++)
                            {
                                int aTime = secondDayPilot.getReflightTime(roundIndex-nRoundsFirstDay,i);
                                pilot.setReflightTime(roundIndex,i,aTime);
                            }
                            pilot.setReflightPenalty(roundIndex,secondDayPilot.getReflightPenalty(roundIndex-nRoundsFirstDay));
                        }
					}
					for (String propName : propNames)
					{
						String val = pilot.getProperty(propName); 
						// Only properties that are missing or empty here are filled from the
						// second contest. Existing values are kept.
						if (val == null || val.equals("")) pilot.setProperty(propName,secondDayPilot.getProperty(propName));
					}
				}
			}		
		}		

        // The merge changes rounds and pilots, so all panels are rebuilt through fireChangeEvent
        // from the first tab.
        this.competition.setResultsDirty();
        this.tabbedPane.setSelectedIndex(0);
        this.fireChangeEvent();
	}
	
	/**
	 * Sorts pilots by one property, ignoring case, and always places empty values last. For
	 * example, "bob", "" and "Al" sort to "Al", "bob", "". The list from getCompetitorList is
	 * sorted, results are marked dirty and panels refresh.
	 */
	public void sortPilotList(final String keyName)
	{
		Comparator<Competitor> sorter = new Comparator<Competitor>()
		{
			@Override
			public int compare(Competitor o1, Competitor o2)
			{
				String val1 = o1.getProperty(keyName);
				String val2 = o2.getProperty(keyName);
				if (val1.length() == 0 && val2.length() > 0) return 1;
				if (val1.length() > 0 && val2.length() == 0) return -1;
				return val1.compareToIgnoreCase(val2);
			}			
		};
		
		Collections.sort(this.competition.getCompetitorList(), sorter);
		this.competition.setResultsDirty();
		this.fireDataChangeEvent();
	}

    /**
     * Same as sortPilotList but with the comparison negated for non-empty values, so "bob", "" and
     * "Al" become "bob", "Al", "". Empty values stay last in this order too.
     */
    public void sortPilotListReverse(final String keyName)
    {
        Comparator<Competitor> sorter = new Comparator<Competitor>()
        {
            @Override
            public int compare(Competitor o1, Competitor o2)
            {
                String val1 = o1.getProperty(keyName);
                String val2 = o2.getProperty(keyName);
                if (val1.length() == 0 && val2.length() > 0) return 1;
                if (val1.length() > 0 && val2.length() == 0) return -1;
                return -1 * val1.compareToIgnoreCase(val2);
            }
        };

        Collections.sort(this.competition.getCompetitorList(), sorter);
        this.competition.setResultsDirty();
        this.fireDataChangeEvent();
    }

    /**
     * Clears and refills the four "Select a round" submenus with one "Round n" item per round.
     * Items that depend on the selected round select round ind, act, and then reselect the round
     * that was selected before.
     */
    private void updatePrintRoundScoresMenu()
    {
        this.printRoundScoresMenu.removeAll();
        this.exportRoundScoresSubMenu.removeAll();
        this.printRoundStartListMenu.removeAll();
        this.printRoundScoreKeeperEntrySheetsMenu.removeAll();

        if (this.competition != null)
        {
            for (int i=0; i<this.competition.getNumberOfRounds(); i++)
            {
                // A final copy of the loop index is needed so each anonymous action captures its
                // own round.
                final int ind = i;
                final String title = String.format("Round %d",ind+1);
                this.printRoundScoresMenu.add(new JMenuItem(new AbstractAction(title)
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        // The round selected before is saved so it can be restored after printing.
                        int selIndex = MeldeDex.this.competition.getSelectedRoundIndex();
                        ((RoundScoresPane)MeldeDex.this.roundsPane).selectRound(ind);
                        PrintUtils.printSelectedRoundScores();
                        ((RoundScoresPane)MeldeDex.this.roundsPane).selectRound(selIndex);
                    }
                }));
                this.exportRoundScoresSubMenu.add(new JMenuItem(new AbstractAction(title)
                {
                   @Override
                   public void actionPerformed(ActionEvent e)
                   {
                       int selIndex = MeldeDex.this.competition.getSelectedRoundIndex();
                       ((RoundScoresPane)MeldeDex.this.roundsPane).selectRound(ind);
                       MeldeDex.this.exportRoundScores();
                       ((RoundScoresPane)MeldeDex.this.roundsPane).selectRound(selIndex);
                   }
                }));
                this.printRoundStartListMenu.add(new JMenuItem(new AbstractAction(title)
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        // Start-list printing takes the 1-based round number directly, so no
                        // selection change is needed.
                        PrintUtils.printStartList(ind+1);
                    }
                }));
                this.printRoundScoreKeeperEntrySheetsMenu.add(new JMenuItem(new AbstractAction(title)
                {
                   @Override
                   public void actionPerformed(ActionEvent e)
                   {
                       int selIndex = MeldeDex.this.competition.getSelectedRoundIndex();
                       ((RoundScoresPane)MeldeDex.this.roundsPane).selectRound(ind);
                       PrintUtils.printScoreKeeperEntrySheet();
                       ((RoundScoresPane)MeldeDex.this.roundsPane).selectRound(selIndex);
                   }
                }));
            }
        }
    }

    /**
     * Remembers the Total Scores columns chosen in showConfigureTotalColumnsDlg between uses.
     */
    private ArrayList<Integer> printTotalColumns;

    /**
     * Returns the full text that printStackTrace would write, including causes, as one string.
     */
    public static String stackTraceToString(Throwable t)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw,true);
        t.printStackTrace(pw);
        pw.flush();
        sw.flush();
        return sw.toString();
    }
    
    /**
     * The panel of the tab shown last. The tab listener stops its editing before switching.
     */
    private AbstractMeldeDexEditorPanel previousPanel;
}
