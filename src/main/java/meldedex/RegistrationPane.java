/*
 * Shows the competition's pilots in an editable, spreadsheet-like Swing table and turns edits, key
 * presses and popup-menu choices into changes on the Competition. The inner table model reads and
 * writes each cell as a Competitor property, using the column header text as the key. It also
 * shows 50 blank rows after the last pilot, and typing a first or last name into one of them adds
 * a new pilot. The Delete key, the popup Delete item and clearing a name cell all go through
 * deleteAction. The clickedCol field is shared by the mouse listener, the Enter action and
 * setValueAt, so that Enter keeps editing down one column. The popup menu is built on first use
 * and its items are re-enabled on every show.
 */
package meldedex;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;

/**
 * Pilots registration panel.
 */
public class RegistrationPane extends AbstractMeldeDexEditorPanel
{
    /**
     * Each entry serves both as the header text and as the property key passed to
     * Competitor.getProperty/setProperty. Column 0 holds the row number and the last column has an
     * empty header. The order and length (14) must match colWidthMin and colWidth.
     */
    private String colNames[] = {"", "First Name", "Last Name", "Class", "Freq 1",
    		"Freq 2", "Team", "FAI/AMA Num", "State", "Club", "E-mail",
    		"Glider Models", "Info", ""
    };
    /**
     * Minimum width per column. Column 0 also uses its entry as a maximum, so the row-number
     * column stays at exactly 25 pixels.
     */
    private int colWidthMin[] = {25, 100, 100, 70, 40, 40, 90, 80, 60, 60, 170, 170, 250, 50};
    /**
     * Preferred width per column, applied by configurePanel. dataStructureChanged overwrites the
     * entries with the widths the user has dragged, so a rebuild keeps the user's layout.
     */
    private int colWidth[] = {25, 100, 100, 70, 40, 40, 90, 80, 60, 60, 170, 170, 250, 1500};
    /**
     * deleteAction compares the first selected column with LAST_NAME_COLUMN: a selection starting
     * at column 0, 1 or 2 removes whole pilots, while one starting further right only blanks
     * cells.
     */
    private static final int FIRST_NAME_COLUMN = 1;
    private static final int LAST_NAME_COLUMN = 2;
    /**
     * Bound to the same table; the popup's Copy and Paste items delegate to it.
     */
    private ExcelAdapter excelAdapter;
    /**
     * Column of the last plain mouse click, or -1 when there is none. The Enter action edits down
     * this column, setValueAt and the Enter action move it left when an edit happens in an earlier
     * column, and it is reset to -1 once Enter passes the last row.
     */
    private int clickedCol = -1;

    /**
     * These are created lazily in showPopupMenu and kept as fields so their enabled state can be
     * updated each time the menu opens.
     */
    private JPopupMenu popupMenu;
    private JMenu printAllRoundCardsMenu;
    private JMenu sortMenu;
    private JMenuItem deleteMenuItem;
    private JMenuItem copyMenuItem;
    private JMenuItem pasteMenuItem;
    private JMenuItem importPilotsMenuItem;
    private JMenu exportPilotListMenu;

    /**
     * The model and table must exist before configurePanel, because it sets widths on the table's
     * column model.
     */
    public RegistrationPane(Competition competition)
    {
        this.competition = competition;
        tableModel = new RegistrationTableModel();
        table = new MeldeDexTable(tableModel);
        // With auto-resize off, the preferred widths from colWidth are kept as set and the table
        // scrolls horizontally instead of squeezing the columns.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setColumnSelectionAllowed(true);
        
        configurePanel();

        setLayout(new GridBagLayout());
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        super.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 
        		GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));

        excelAdapter = new ExcelAdapter(table);

        // Binding Delete on the table itself lets a key press delete pilots or blank cells through
        // the same path as the popup menu.
        table.getInputMap().put(KeyStroke.getKeyStroke("DELETE"), "DELETE_ROWS");
        table.getActionMap().put("DELETE_ROWS", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
            	deleteAction();
            } 
        });
        
        // Enter moves the editor down to the next row of the last clicked column
        table.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "ENTER_PRESSED");
        table.getActionMap().put("ENTER_PRESSED", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
            	// The check clickedCol > 0 rules out both "no click" (-1) and the read-only
            	// row-number column 0, so Enter does nothing in those cases.
            	if (clickedCol > 0)
            	{
            		int selRow = table.getSelectedRow();
            		int selCol = table.getSelectedColumn();
            		if (selRow < 0 || selCol < 0)
            			return;
        			// For example, if column 5 was clicked but the selection is now in column 3,
        			// editing continues down column 3 from now on.
        			if (clickedCol != -1 && selCol < clickedCol)
        				clickedCol = selCol;
            		// Stopping the editor first commits the typed text through setValueAt before
            		// the selection moves; without this the edit would be lost or land in the
            		// wrong row.
            		if (table.isEditing())
            		{
            			table.getCellEditor().stopCellEditing();
            			table.removeEditor();
            		}
            		// Move to the next row. The table always has 50 spare rows, so this fails only
            		// at the very bottom, where clickedCol is cleared so later Enter presses do
            		// nothing.
            		selRow++;
            		if (selRow < table.getRowCount())
            		{
            			table.setRowSelectionInterval(selRow, selRow);
            			table.setColumnSelectionInterval(clickedCol, clickedCol);
            			table.editCellAt(selRow, clickedCol);
            		}
            		else
            			clickedCol = -1;
            	}
            } 
        });
        
        // Tracks the clicked column for the Enter action and opens the context menu on the
        // platform's popup trigger.
        table.addMouseListener(new MouseAdapter()
		{
        	@Override
        	public void mouseClicked(MouseEvent e)
        	{
        		// Only plain clicks set the Enter target column; right-clicks leave it unchanged.
        		if (!e.isPopupTrigger())
        			clickedCol = table.columnAtPoint(e.getPoint());
        	}
        	
        	@Override
        	public void mousePressed(MouseEvent e)
        	{
        		// Swing reports the popup trigger on press on some platforms and on release on
        		// others, so both events run the same check.
        		mouseReleased(e);
        	}
        	
        	@Override
        	public void mouseReleased(MouseEvent e)
        	{
        		if (e.isPopupTrigger())
        		{
        			Point p = e.getPoint();
        			int rowNumber = table.rowAtPoint( p );
        			int[] selRows = table.getSelectedRows();
        			boolean clickedInSelection = false;
        			for (int i = 0; i < selRows.length; i++)
        			{
        				if (rowNumber == selRows[i])
        				{
        					clickedInSelection = true;
        					break;
        				}
        			}
        			// A right-click outside the current selection replaces it with the clicked
        			// cell. A right-click inside keeps a multi-row selection, so Delete or Print
        			// acts on all of those rows.
        			if (!clickedInSelection)
        			{
        				table.clearSelection();
        				table.getSelectionModel().setSelectionInterval(rowNumber, rowNumber);
        				int colNumber = table.columnAtPoint(p);
        				table.changeSelection(rowNumber, colNumber, false, false);
        			}
        			showPopupMenu( e );
        		}
        	}
		});
    }
    
    /**
     * Removes the selected pilots, after the user confirms, when the selection starts in column 0
     * to LAST_NAME_COLUMN; otherwise it blanks every selected cell. Nothing happens if no rows are
     * selected.
     */
    private void deleteAction()
    {
    	int[] rows = table.getSelectedRows();
    	if (rows.length == 0)
    		return;
    	int[] cols = table.getSelectedColumns();
    	// getSelectedColumns is in ascending order, so cols[0] is the leftmost selected column.
    	// For example, selecting columns 2 to 6 removes pilots, while selecting columns 3 to 6
    	// only clears cells.
    	if (cols[0] <= LAST_NAME_COLUMN)
    	{
    		// Widening the selection to every column shows the user that whole rows are about to
    		// go.
    		table.addColumnSelectionInterval(0, colNames.length - 1);
    		StringBuffer msg = new StringBuffer("The following pilots will be removed from the competition:");
    		ArrayList<Competitor> deletedPilots = new ArrayList<Competitor>();
    		// Blank trailing rows have no competitor and are skipped. The dialog lists rows
    		// 1-based, matching column 0: for example, row index 0 appears as "1. " followed by
    		// the full name.
    		for (int row: rows)
    		{
    			Competitor pilot = competition.getCompetitor(row);
    			if (pilot != null)
    			{	
    				deletedPilots.add(pilot);
    				msg.append("\n     ");
    				msg.append(row + 1);
    				msg.append(". ");
    				msg.append(pilot.getFullName());
    			}
    		}
    		// The selection covered only blank rows, so there is nothing to confirm; the selection
    		// and any open editor are dropped.
    		if (deletedPilots.size() == 0)
			{
				table.clearSelection();
				table.removeEditor();
				return;
			}
			int reply = JOptionPane.showConfirmDialog(table.getTopLevelAncestor(), 
					msg.toString(), 
					"Remove pilots from competition data?",
					JOptionPane.OK_CANCEL_OPTION);
			// Cancelling or closing the dialog leaves the data untouched but discards any open
			// cell editor.
			if (reply != JOptionPane.OK_OPTION)
			{
				table.removeEditor();
				return;
			}
			competition.removeCompetitors(deletedPilots);
    	}
    	else
    	{
    		// Every selected column here is to the right of LAST_NAME_COLUMN, so the name-clearing
    		// branch in setValueAt, which would re-enter deleteAction, cannot trigger. Cells in
    		// blank rows are ignored by setValueAt because they have no competitor.
    		for (int row : rows)
    			for (int col : cols)
    				table.setValueAt("", row, col);
    		tableModel.fireTableDataChanged();
    	}
		// Runs on both paths, after either the removal or the blanking.
		competition.setChangesMade(true);
    }
    
    /* (non-Javadoc)
     * @see meldedex.AbstractMeldeDexEditorPanel#dataStructureChanged(meldedex.Competition)
     */
    @Override
    public void dataStructureChanged(Competition competition)
    {
    	// Save current sizes and restore them after table structure changes
    	for (int i = 0; i < tableModel.getColumnCount() - 1; i++)
    		colWidth[i] = table.getColumnModel().getColumn(i).getWidth();
    	// The widths are saved before this call and reapplied afterwards by configurePanel as
    	// preferred widths. The loop stops one column short, so the last column keeps its stored
    	// width.
    	super.dataStructureChanged(competition);
    	configurePanel();
    }
    
    /**
     * Applies the widths to columns 1 onward, then pins column 0 by giving it equal minimum and
     * maximum widths.
     */
    private void configurePanel()
    {
        for (int i = 1; i < colNames.length; i++)
        {
            table.getColumnModel().getColumn(i).setPreferredWidth(colWidth[i]);
            table.getColumnModel().getColumn(i).setMinWidth(colWidthMin[i]);
        }
        table.getColumnModel().getColumn(0).setMinWidth(colWidthMin[0]);
        table.getColumnModel().getColumn(0).setMaxWidth(colWidthMin[0]);
        setMultilineTableHeaders();
    }

    /**
     * Table model for the pilot registration list.
     */
    private class RegistrationTableModel extends AbstractTableModel
    {
    	/**
    	 * This override only forwards to the superclass.
    	 */
    	@Override
    	public void fireTableStructureChanged()
    	{
    		super.fireTableStructureChanged();
    	}
    	
        public int getColumnCount()
        {
            return colNames.length;
        }
        
        public int getRowCount()
        {
            // The 50 extra rows are the blank entry area where new pilots are typed; a competition
            // with 0 pilots still shows 50 rows.
            return competition.getCompetitorCount() + 50;
        }
        
        public String getColumnName(int col)
        {
            return colNames[col];
        }

        public Object getValueAt(int row, int col)
        {
        	// Rows at or past the competitor count are the blank entry rows and show empty.
        	if (col >= colNames.length || row >= competition.getCompetitorCount())
        		return null;
        	// Row numbers are 1-based: row index 0 shows 1.
        	if (col == 0)
        		return row + 1;
        	Competitor comp = competition.getCompetitor(row);
        	
            if (comp == null || col < 1 || col >= getColumnCount())
                return null;

        	// The header text is the property key; for example, column 4 reads the property "Freq
        	// 1".
        	String propName = colNames[col];
        	String val = comp.getProperty(propName);
        	return val;
        }
        
        @Override
		public boolean isCellEditable(int row, int col)
		{
			// Only the row-number column is read-only; every other column, including the empty
			// last one, accepts edits.
			if (col != 0)
				return true;
			return false;
		}

		/**
		 * Writes an edited value into the competitor for that row, creating a competitor from a
		 * blank row, or removing one when both of its names end up empty. The value must not be
		 * null, because it is compared with equals.
		 */
		public void setValueAt(Object value, int row, int col)
        {
			// This keeps clickedCol in step with the Enter action, moving it to an edited column
			// that lies left of it.
			if (clickedCol != -1 && col < clickedCol)
				clickedCol = col;
			Competitor comp = competition.getCompetitor(row);
			// Clearing one name while the other is already empty removes the pilot. deleteAction
			// acts on the current table selection rather than on this row, and it asks for
			// confirmation first.
			if (value.equals("") && comp != null)
			{
				if (col == FIRST_NAME_COLUMN && comp.getProperty("Last Name").equals(""))
				{
					deleteAction();
					return;
				}
				else if (col == LAST_NAME_COLUMN && comp.getProperty("First Name").equals(""))
				{
					deleteAction();
					return;
				}
			}
			
			// A null competitor means a blank row. Only a non-empty first or last name creates a
			// pilot there, with the other name empty; values typed into any other column of a
			// blank row are dropped.
			if (comp == null)
			{
				if (colNames[col].equals("First Name") && !value.equals(""))
				{

					// addCompetitor returns false for a duplicate, which is reported to the user.
					// Otherwise, when no row is selected, editing moves to the next row and the
					// new pilot's row is selected.
					if (!competition.addCompetitor(new Competitor(competition, value.toString(), "")))
						JOptionPane.showMessageDialog(RegistrationPane.this, 
	        					"Competitor \"" + value + "\" is already included in the list.", "Duplicate Name", JOptionPane.ERROR_MESSAGE);
	        		else if (table.getSelectedRow() == -1 && table.editCellAt(row + 1, col))
	        			table.changeSelection(row, col, false, false);
				}
				else if (colNames[col].equals("Last Name") && !value.equals(""))
				{
					// This mirrors the first-name case, but creates the pilot with only a last
					// name.
					if (!competition.addCompetitor(new Competitor(competition, "", value.toString())))
						JOptionPane.showMessageDialog(RegistrationPane.this, 
	        					"Competitor \"" + value + "\" is already included in the list.", "Duplicate Name", JOptionPane.ERROR_MESSAGE);
	        		else if (table.getSelectedRow() == -1 && table.editCellAt(row + 1, col))
	        			table.changeSelection(row,  col, false, false);
				}
				// The blank-row path fires no model event and does not mark changes here.
				return;
			}
			// The new value is stored under the column's header name; firing the event repaints
			// the table and marking the competition records the unsaved edit.
			comp.setProperty(colNames[col], value.toString());
        	fireTableDataChanged();
        	competition.setChangesMade(true);
        }
    }

    /**
     * Builds the context menu on first use, then on each call re-enables its items to match the
     * current data and selection, and shows it at the mouse position.
     */
    protected void showPopupMenu(MouseEvent e)
	{
		if (popupMenu == null)
		{
			popupMenu = new JPopupMenu();
	        deleteMenuItem = new JMenuItem(new AbstractAction("Delete")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	deleteAction();
	            } 
	        });
	        popupMenu.add(deleteMenuItem);
	        copyMenuItem = new JMenuItem(new AbstractAction("Copy")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	excelAdapter.copyAction();
	            } 
	        });
	        // The accelerator shows Ctrl+C next to the item.
	        copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
	        popupMenu.add(copyMenuItem);
	        pasteMenuItem = new JMenuItem(new AbstractAction("Paste")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	excelAdapter.pasteAction();
	            } 
	        });
	        pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
	        popupMenu.add(pasteMenuItem);
	        
	        // Each item passes a sort key to the editor. "Full Name" passes "Name"; every other
	        // item passes its own column header.
	        sortMenu = new JMenu("Sort pilot list");
	        popupMenu.add(sortMenu);
	        JMenu sortIncreasing = new JMenu("increasing order (A...Z, 0...9)");
	        sortMenu.add(sortIncreasing);
	        sortIncreasing.add(new JMenuItem(new AbstractAction("Full Name")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().sortPilotList("Name");
	            } 
	        }));
	        sortIncreasing.add(new JMenuItem(new AbstractAction("First Name")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().sortPilotList("First Name");
	            } 
	        }));
	        sortIncreasing.add(new JMenuItem(new AbstractAction("Last Name")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().sortPilotList("Last Name");
	            } 
	        }));
	        sortIncreasing.add(new JMenuItem(new AbstractAction("Class")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().sortPilotList("Class");
	            } 
	        }));
	        sortIncreasing.add(new JMenuItem(new AbstractAction("Freq 1")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().sortPilotList("Freq 1");
	            } 
	        }));
	        sortIncreasing.add(new JMenuItem(new AbstractAction("Freq 2")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().sortPilotList("Freq 2");
	            } 
	        }));
	        sortIncreasing.add(new JMenuItem(new AbstractAction("Team")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().sortPilotList("Team");
	            } 
	        }));
	        sortIncreasing.add(new JMenuItem(new AbstractAction("FAI/AMA Num")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().sortPilotList("FAI/AMA Num");
	            } 
	        }));
	        sortIncreasing.add(new JMenuItem(new AbstractAction("State")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().sortPilotList("State");
	            } 
	        }));
	        sortIncreasing.add(new JMenuItem(new AbstractAction("Club")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().sortPilotList("Club");
	            } 
	        }));
	        sortIncreasing.add(new JMenuItem(new AbstractAction("E-mail")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().sortPilotList("E-mail");
	            } 
	        }));
	        sortIncreasing.add(new JMenuItem(new AbstractAction("Glider Models")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().sortPilotList("Glider Models");
	            } 
	        }));
	        sortIncreasing.add(new JMenuItem(new AbstractAction("Info")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().sortPilotList("Info");
	            } 
	        }));
	        // Mirrors the increasing menu with the same keys, but calls sortPilotListReverse.
	        JMenu sortDecreasing = new JMenu("reverse order (Z...A, 9...0)");
	        sortMenu.add(sortDecreasing);
	        sortDecreasing.add(new JMenuItem(new AbstractAction("Full Name")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().sortPilotListReverse("Name");
	            } 
	        }));
	        sortDecreasing.add(new JMenuItem(new AbstractAction("First Name")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().sortPilotListReverse("First Name");
	            } 
	        }));
	        sortDecreasing.add(new JMenuItem(new AbstractAction("Last Name")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().sortPilotListReverse("Last Name");
	            } 
	        }));
	        sortDecreasing.add(new JMenuItem(new AbstractAction("Class")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().sortPilotListReverse("Class");
	            } 
	        }));
	        sortDecreasing.add(new JMenuItem(new AbstractAction("Freq 1")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().sortPilotListReverse("Freq 1");
	            } 
	        }));
	        sortDecreasing.add(new JMenuItem(new AbstractAction("Freq 2")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().sortPilotListReverse("Freq 2");
	            } 
	        }));
	        sortDecreasing.add(new JMenuItem(new AbstractAction("Team")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().sortPilotListReverse("Team");
	            } 
	        }));
	        sortDecreasing.add(new JMenuItem(new AbstractAction("FAI/AMA Num")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().sortPilotListReverse("FAI/AMA Num");
	            } 
	        }));
	        sortDecreasing.add(new JMenuItem(new AbstractAction("State")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().sortPilotListReverse("State");
	            } 
	        }));
	        sortDecreasing.add(new JMenuItem(new AbstractAction("Club")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().sortPilotListReverse("Club");
	            } 
	        }));
	        sortDecreasing.add(new JMenuItem(new AbstractAction("E-mail")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().sortPilotListReverse("E-mail");
	            } 
	        }));
	        sortDecreasing.add(new JMenuItem(new AbstractAction("Glider Models")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().sortPilotListReverse("Glider Models");
	            } 
	        }));
	        sortDecreasing.add(new JMenuItem(new AbstractAction("Info")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().sortPilotListReverse("Info");
	            } 
	        }));
	        
	        // Each item passes its cards-per-page count (8, 6, 4 or 2) to the editor, which prints
	        // cards for the selected pilots.
	        printAllRoundCardsMenu = new JMenu("Print score cards for the selected pilots");
	        popupMenu.add(printAllRoundCardsMenu);
	        printAllRoundCardsMenu.add(new JMenuItem(new AbstractAction("8 cards per page")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().printSelectedPilotsScoreCards(8);
	            } 
	        }));
	        printAllRoundCardsMenu.add(new JMenuItem(new AbstractAction("6 cards per page")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().printSelectedPilotsScoreCards(6);
	            } 
	        }));
	        printAllRoundCardsMenu.add(new JMenuItem(new AbstractAction("4 cards per page")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().printSelectedPilotsScoreCards(4);
	            } 
	        }));
	        printAllRoundCardsMenu.add(new JMenuItem(new AbstractAction("2 cards per page")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().printSelectedPilotsScoreCards(2);
	            } 
	        }));
	        
	        importPilotsMenuItem = new JMenuItem(new AbstractAction("Import pilot list")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	PilotsDatabaseUtils.importPilotList();
	            } 
	        });
	        importPilotsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_MASK));
	        popupMenu.add(importPilotsMenuItem);
	        
	        // One item writes a new export file through the editor; the other merges the list into
	        // an existing database file through PilotsDatabaseUtils.
	        exportPilotListMenu = new JMenu("Export pilot list");
	        popupMenu.add(exportPilotListMenu);
	        exportPilotListMenu.add(new JMenuItem(new AbstractAction("Create new file")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	MeldeDex.editor().exportPilotList();
	            } 
	        }));
	        exportPilotListMenu.add(new JMenuItem(new AbstractAction("Merge into existing database")
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	            	PilotsDatabaseUtils.mergePilotListToDatabaseFile();
	            } 
	        }));
		}
		// Sorting and exporting need at least one pilot.
		sortMenu.setEnabled(competition.getCompetitorCount() > 0);
		exportPilotListMenu.setEnabled(competition.getCompetitorCount() > 0);
		// getSelectedRow gives the first selected row. Print, Delete and Copy are enabled only
		// when that row holds a pilot, so they are greyed out on the blank rows.
		int row = table.getSelectedRow();
		printAllRoundCardsMenu.setEnabled(competition.getCompetitor(row) != null);
		deleteMenuItem.setEnabled(competition.getCompetitor(row) != null);
		copyMenuItem.setEnabled(competition.getCompetitor(row) != null);
		// Paste is enabled whenever the system clipboard has any contents; the format is not
		// checked here.
		pasteMenuItem.setEnabled(Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this) 
				!= null);
		
		popupMenu.show(e.getComponent(), e.getX(), e.getY());
	}
}
