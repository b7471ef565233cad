/*
 * Shows and edits the per-round scores of a competition as a Swing table, one round at a time. The
 * round spinner sets the competition's selected round index and rebuilds the table model. The
 * model then recomputes its column layout from the selected task, drops its cached row layout and
 * re-sizes the columns. Rows are built lazily: each group gets a header row followed by its
 * pilots, with a re-flight group last when one exists. Cell edits are parsed in setValueAt and
 * written into the Competitor objects. A right-click popup offers clipboard copy and paste, group
 * moves, re-flight membership, group regeneration and printing.
 */
package meldedex;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

/**
 * The column index fields below are shared with the inner table model, which rewrites them on
 * every structure change.
 */
public class RoundScoresPane extends AbstractMeldeDexEditorPanel {
    
    
    private JSpinner taskSelectSpinner;
    private JLabel taskDescription;
    JScrollPane scrollPane;
    
    /**
     * Column of the last plain mouse click; ENTER keeps editing down this column. -1 turns ENTER
     * navigation off until the next click, and 0 (the name column) also leaves it off.
     */
    protected int           clickedCol; 
    
    /**
     * Built on the first right-click only; later clicks just update which items are enabled.
     */
    private JPopupMenu 	 popupMenu;
	private JMenuItem    menuItemMovePilotsToGroup;
	private JMenuItem    menuItemAddPilotsToReflight;
	private JMenuItem    menuItemRemovePilotsFromReflight;
	private JMenuItem    menuItemRegroupPilotsSeeded;
	private JMenu        menuPrintCards;
	
	/**
	 * Handles the Copy and Paste popup items on the same table.
	 */
	private ExcelAdapter excelAdapter;
	private JMenuItem copyMenuItem;
	private JMenuItem pasteMenuItem;

	/**
	 * Column layout: 0 is the name, 1..nFlights are flight values, then total, score and penalty,
	 * and the last column is an empty filler. The values are set in
	 * RoundScoresTableModel.fireTableStructureChanged.
	 */
	private int NAME_COL = 0;
	private int nColumns;
	private int SUM_COL;
	private int SCORE_COL;
	private int PENALTY_COL;
	/**
	 * -1 means the current task has no such column; only F5J tasks set the launch-altitude and
	 * launch-penalty columns, and F5J or ALES TD tasks set the landing-points column.
	 */
	private int LAUNCH_PENALTY_COL = -1;
        private int LAUNCH_ALTITUDE_COL = -1;
        private int LANDING_POINTS_COL = -1;
	
	/**
	 * Digits and grouping for these formatters are set at the end of the constructor.
	 */
	private NumberFormat scoreFormatter = NumberFormat.getNumberInstance();
        private NumberFormat f3kFormatter = NumberFormat.getIntegerInstance();
	private NumberFormat timeFormatter = NumberFormat.getIntegerInstance();
	private NumberFormat speedFormatter = NumberFormat.getNumberInstance();
	private NumberFormat launchPenaltyFormatter = NumberFormat.getNumberInstance();
	
    /**
     * Sort order passed to each CompetitorGroup on the next row rebuild; loadTableData resets it
     * to 0 after one use.
     */
    private int groupsSortOrder = 0;

    public RoundScoresPane(Competition competition) {
        this.competition = competition;
        
        Font font = new Font("serif", Font.BOLD, 18);
        
        taskSelectSpinner = new JSpinner();
        // Every spinner value change switches the displayed round and rebuilds the table.
        taskSelectSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                roundChanged();
            }
        });
        
        JLabel taskSelectLabel = new JLabel("Round:");
        taskSelectLabel.setFont(font);        
        
        taskDescription = new JLabel();
        taskDescription.setFont(font);
        
        // The model is created before the table, but it reports 0 columns until
        // fireTableStructureChanged first sets nColumns.
        tableModel = new RoundScoresTableModel();
        table = new AbstractMeldeDexEditorPanel.MeldeDexTable(tableModel);
        table.setColumnSelectionAllowed(true);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        
        scrollPane = new JScrollPane(table);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        
        // Must run after the spinner, description label and table exist, because it ends in
        // configurePanel, which writes to all three.
        tableModel.fireTableStructureChanged();
        
		excelAdapter = new ExcelAdapter(table);
        
        // DELETE clears every editable cell in the selection instead of JTable's default handling.
        table.getInputMap().put(KeyStroke.getKeyStroke("DELETE"), "DELETE_SCORES");
        table.getActionMap().put("DELETE_SCORES", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
            	deleteSelectedScores();
            }
        });
        
        setLayout(new GridBagLayout());
        
        add(taskSelectLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 15, 10, 0), 0, 0));
        
        add(taskSelectSpinner, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 10, 10), 0, 0));
        
        add(taskDescription, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 15, 10, 10), 0, 0));
        
        add(scrollPane, new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0));
        
        // capture ENTER keystrokes
        table.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "ENTER_PRESSED");
        // Replaces JTable's default ENTER: it commits the current edit, then starts editing the
        // next row in the remembered clickedCol column.
        table.getActionMap().put("ENTER_PRESSED", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
            	if (clickedCol > 0) {
            		int selRow = table.getSelectedRow();	
            		int selCol = table.getSelectedColumn();
            		if (selRow < 0 || selCol < 0)
            			return;
            		
                    // If the selection lies left of the remembered column, that column becomes the
                    // new ENTER column.
                    if (clickedCol != -1 && selCol < clickedCol) {
                    	clickedCol = selCol;
                    }

                    // Stop editing
        			if (table.isEditing()) {
        				// The edit must be committed before the selection moves; otherwise the
        				// typed value would be left in the editor.
        				table.getCellEditor().stopCellEditing();
    					table.removeEditor();
        			}
            		
					// On a group header row editCellAt starts no editor, because header cells are
					// not editable, but the selection still moves there. Past the last row,
					// clickedCol becomes -1 and ENTER does nothing further.
					selRow++;
					if (selRow < table.getRowCount()) {
						table.setRowSelectionInterval(selRow, selRow);
						table.setColumnSelectionInterval(clickedCol, clickedCol);
						table.editCellAt(selRow, clickedCol);
					} else
						clickedCol = -1;
            	}
            }
        });
        
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Only left-button style clicks record the ENTER column; popup clicks leave it
				// alone.
				if (!e.isPopupTrigger())
					clickedCol = table.columnAtPoint(e.getPoint());
			}

			public void mousePressed(MouseEvent e) {
				// Some platforms raise the popup trigger on press and others on release, so both
				// events go through the same handler.
				mouseReleased(e);
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					// Did we click outside of the current selection?
					Point p = e.getPoint();	  
					int rowNumber = table.rowAtPoint(p);
					
					int[] selRows = table.getSelectedRows();
					
					boolean clickedInSelection = false;
					for (int i=0; i<selRows.length; i++)
						if (rowNumber == selRows[i]) {
							clickedInSelection = true;
							break;
						}

					// A right-click outside the current selection first selects just that row and
					// cell, so the popup acts on the row under the mouse.
					if (!clickedInSelection) {						
						table.clearSelection();
						table.getSelectionModel().setSelectionInterval(rowNumber,rowNumber);
						int colNumber = table.columnAtPoint(p);
						table.changeSelection(rowNumber, colNumber, false, false);
					}
					
					showPopupMenu(e, rowNumber);				
				}
			}
		});
		
        // Scores and launch penalties show one decimal, speed values two, and F3K scores none.
        // Grouping is turned off on the score, F3K and launch-penalty formatters.
        scoreFormatter.setMinimumFractionDigits(1);
        scoreFormatter.setMaximumFractionDigits(1);
        scoreFormatter.setGroupingUsed(false);
        f3kFormatter.setGroupingUsed(false);
        speedFormatter.setMinimumFractionDigits(2);
        speedFormatter.setMaximumFractionDigits(2);
        launchPenaltyFormatter.setMinimumFractionDigits(1);
        launchPenaltyFormatter.setMaximumFractionDigits(1);
        launchPenaltyFormatter.setGroupingUsed(false);
    }
    
    
	/**
	 * Writes "" through the model into each selected editable cell. setValueAt turns "" into a
	 * cleared flight time (-1) or a zero penalty, and each cell fires its own table update.
	 */
	protected void deleteSelectedScores() {
		int[] rows = table.getSelectedRows();
		if (rows.length == 0)
			return;
		
		int[] cols = table.getSelectedColumns();
				
		for (int i=0; i<rows.length; i++) {
			for (int j=0; j<cols.length; j++) {
				int row = rows[i];
				int col = cols[j];
				
				if (tableModel.isCellEditable(row, col))
					tableModel.setValueAt("", row, col);
			}
		}
	}


	/**
	 * The menu is built once, then enabled per click. Move needs selected pilots outside the
	 * re-flight group. Adding to re-flight also needs a flown round, removing needs a click inside
	 * the re-flight group. Regeneration needs an unflown round.
	 */
	protected void showPopupMenu(MouseEvent e, int clickedRowIndex) {
		if (popupMenu == null) {
			popupMenu = new JPopupMenu();
			
	        copyMenuItem = new JMenuItem(new AbstractAction("Copy") {
				@Override            
		        public void actionPerformed(ActionEvent arg0) {
	        		excelAdapter.copyAction();
		        }
			});
			copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
			popupMenu.add(copyMenuItem);
			
	        pasteMenuItem = new JMenuItem(new AbstractAction("Paste") {
				@Override            
		        public void actionPerformed(ActionEvent arg0) {
	        		excelAdapter.pasteAction();
		        }	            
			});
			pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK));
			popupMenu.add(pasteMenuItem);
			
	        menuItemMovePilotsToGroup = new JMenuItem(new AbstractAction("Move selected pilots to another group") {
	            @Override
	            public void actionPerformed(ActionEvent arg0) {
	            	showMovePilotsToAnotherGroupDlg();
	            }            
		    });
	        popupMenu.add(menuItemMovePilotsToGroup);

	        menuItemAddPilotsToReflight = new JMenuItem(new AbstractAction("Add selected pilots to the re-flight group") {
	            @Override
	            public void actionPerformed(ActionEvent arg0) {
	            	includeSelectedPilotsToReflightGroup(true);
	            }            
		    });
	        popupMenu.add(menuItemAddPilotsToReflight);
	        
	        menuItemRemovePilotsFromReflight = new JMenuItem(new AbstractAction("Remove selected pilots from the re-flight group") {
	            @Override
	            public void actionPerformed(ActionEvent arg0) {
	            	includeSelectedPilotsToReflightGroup(false);
	            }            
		    });
	        popupMenu.add(menuItemRemovePilotsFromReflight);

	        menuItemRegroupPilotsSeeded = new JMenuItem(new AbstractAction("Re-generate flight groups for this round...") {
	            @Override
	            public void actionPerformed(ActionEvent arg0) {
	            	regenerateGroupsDlg();
	            }            
		    });
	        popupMenu.add(menuItemRegroupPilotsSeeded);
	        
	        // menu Print
	        JMenu printMenu = new JMenu("Print");
	        popupMenu.add(printMenu);
	        
	        menuPrintCards = new JMenu("Score cards for selected pilot(s)");

	        printMenu.add(menuPrintCards);

	        // menu print all rounds
	        JMenu printAllRoundCardsMenu = new JMenu("All rounds");

	        menuPrintCards.add(printAllRoundCardsMenu);
	        
	        printAllRoundCardsMenu.add(new JMenuItem(new AbstractAction("8 cards per page") {
	            @Override
	            public void actionPerformed(ActionEvent arg0) {
	            	printSelectedPilotsAllScoreCards(8);
	            }            
		    }));

	        printAllRoundCardsMenu.add(new JMenuItem(new AbstractAction("6 cards per page") {
	            @Override
	            public void actionPerformed(ActionEvent arg0) {
	            	printSelectedPilotsAllScoreCards(6);
	            }            
		    }));

	        printAllRoundCardsMenu.add(new JMenuItem(new AbstractAction("4 cards per page") {
	            @Override
	            public void actionPerformed(ActionEvent arg0) {
	            	printSelectedPilotsAllScoreCards(4);
	            }            
		    }));

	        printAllRoundCardsMenu.add(new JMenuItem(new AbstractAction("2 cards per page") {
	            @Override
	            public void actionPerformed(ActionEvent arg0) {
	            	printSelectedPilotsAllScoreCards(2);
	            }            
		    }));	        
	        
	        // menu print selected round
	        JMenu printSelectedGroupCardsMenu = new JMenu("Displayed round only");

	        menuPrintCards.add(printSelectedGroupCardsMenu);
	        
	        printSelectedGroupCardsMenu.add(new JMenuItem(new AbstractAction("8 cards per page") {
	            @Override
	            public void actionPerformed(ActionEvent arg0) {
	            	printSelectedPilotsScoreCards(8);
	            }            
		    }));

	        printSelectedGroupCardsMenu.add(new JMenuItem(new AbstractAction("6 cards per page") {
	            @Override
	            public void actionPerformed(ActionEvent arg0) {
	            	printSelectedPilotsScoreCards(6);
	            }            
		    }));

	        printSelectedGroupCardsMenu.add(new JMenuItem(new AbstractAction("4 cards per page") {
	            @Override
	            public void actionPerformed(ActionEvent arg0) {
	            	printSelectedPilotsScoreCards(4);
	            }            
		    }));

	        printSelectedGroupCardsMenu.add(new JMenuItem(new AbstractAction("2 cards per page") {
	            @Override
	            public void actionPerformed(ActionEvent arg0) {
	            	printSelectedPilotsScoreCards(2);
	            }            
		    }));
	        
	        printMenu.add(new JMenuItem(new AbstractAction("Start list (groups) for this round") {
	            @Override
	            public void actionPerformed(ActionEvent arg0) {
	            	// The start list gets the 1-based round number, unlike the card print below,
	            	// which gets the 0-based index.
	            	PrintUtils.printStartList(competition.getSelectedRoundIndex()+1);
	            }            
		    }));

	        printMenu.add(new JMenuItem(new AbstractAction("Score keeper entry sheet for this round") {
	            @Override
	            public void actionPerformed(ActionEvent arg0) {
	            	PrintUtils.printScoreKeeperEntrySheet();
	            }            
		    }));

	        printMenu.add(new JMenuItem(new AbstractAction("Scores for this round") {
	            @Override
	            public void actionPerformed(ActionEvent arg0) {
	            	PrintUtils.printSelectedRoundScores();
	            }            
		    }));	        
		}
		
		boolean pilotsSelected = getSelectedPilotList().size() > 0;
		// Group numbers below zero mark re-flight rows. A row past the cached list gives 0, which
		// counts as a normal group.
		boolean clickedInReflightGroup = ((RoundScoresTableModel) tableModel).groupNumberForRow(clickedRowIndex) < 0;
		// A round counts as flown when its index is below the number of completed rounds; for
		// example, with 3 rounds done, indexes 0-2 are flown.
		boolean roundFlown = competition.getSelectedRoundIndex() < competition.getDoneRoundCount();
		menuItemMovePilotsToGroup.setEnabled(pilotsSelected && !clickedInReflightGroup);
		menuItemAddPilotsToReflight.setEnabled(pilotsSelected && !clickedInReflightGroup && roundFlown);
		menuItemRemovePilotsFromReflight.setEnabled(pilotsSelected && clickedInReflightGroup);
		menuPrintCards.setEnabled(pilotsSelected);
		// Paste is enabled whenever the system clipboard holds anything, whatever its flavor.
		pasteMenuItem.setEnabled(Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this) != null);
		menuItemRegroupPilotsSeeded.setEnabled(!roundFlown);
		
		popupMenu.show(e.getComponent(), e.getX(), e.getY());		
	}


	/**
	 * Adds or removes the selected pilots in the re-flight group of the displayed round.
	 */
	protected void includeSelectedPilotsToReflightGroup(boolean include) {
		ArrayList<Competitor> selPilots = getSelectedPilotList();
		if (selPilots.size() == 0)
			return;
		
		int roundIndex = competition.getSelectedRoundIndex();
		for (Competitor pilot : selPilots)
			pilot.includeInReflightGroup(roundIndex, include);

		// Membership changes alter the row layout, so the structure event is needed to drop the
		// cached row and group maps.
		tableModel.fireTableStructureChanged();
	}

	/**
	 * Header rows have no entry in the row map, so they are skipped; the result holds only pilots,
	 * in selection order.
	 */
	private ArrayList<Competitor> getSelectedPilotList() {
		ArrayList<Competitor> pilots = new ArrayList<Competitor>();
		int[] selRows = table.getSelectedRows();
		if (selRows.length == 0)
			return pilots;
		
		for (int i=0; i<selRows.length; i++) {
			int row = selRows[i];
			Competitor pilot = ((RoundScoresTableModel) tableModel).rowToPilotMap().get(row); 
			if (pilot != null)
				pilots.add(pilot);
		}
		
		return pilots;
	}

	/**
	 * Moves the selected pilots to a group typed by the user, by letter or by number depending on
	 * the competition setting, and accepts only groups 1 to 10.
	 */
	private void showMovePilotsToAnotherGroupDlg() {
		ArrayList<Competitor> selPilots = getSelectedPilotList();
		if (selPilots.size() == 0)
			return;
		
		// Display the dialog to enter a new group
		JPanel panel = new JPanel();
		String msg = "Enter new group (A,B,C,...):  ";
		if (!competition.useLetterGroupNames())
			msg = "Enter new group (1,2,3,...):  ";
		
		JLabel lbl = new JLabel(msg);
		JTextField txtField = new JTextField();

		txtField.setColumns(4);
		
		panel.add(lbl);
		panel.add(txtField);
		
		int reply = JOptionPane.showConfirmDialog(this, panel, "Move selected pilot(s) to a new group", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);		
		if (reply != JOptionPane.OK_OPTION)
			return;
	
		String txt = txtField.getText().trim();
		if (txt.length() == 0)
			return;

		int groupNumber = -1;

		// In letter mode a letter that does not map to a positive group number is rejected at
		// once.
		if (competition.useLetterGroupNames()) {
			groupNumber = Competition.groupLetterToNumber(txt);
			if (groupNumber <= 0) {
				JOptionPane.showMessageDialog(this, "Invalid entry for group name.\nPlease enter one of A,B,C,D,E,F,G,H,I,J", "Invalid entry", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		
		// A numeric entry overrides the letter result. If parsing fails, the letter result (or -1
		// in number mode) is kept; for example "abc" in number mode stays -1 and hits the range
		// error.
		try {
			groupNumber = Integer.parseInt(txt);
			
		} catch (NumberFormatException e1) {
		}
		
		if (groupNumber < 1 || groupNumber > 10) {
			JOptionPane.showMessageDialog(this, "Invalid entry for group number.\nPlease enter one of 1,2,3,4,5,6,7,8,9,10", "Invalid entry", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		int roundIndex = competition.getSelectedRoundIndex();
		for (Competitor pilot : selPilots)
			pilot.setGroupNum(roundIndex, groupNumber);
		
		// Mark the container object as changed
	    competition.setChangesMade(true);
	    competition.fireChangeEvent();
	}

    /**
     * Prints the selected pilots' score cards for every round.
     */
    private void printSelectedPilotsAllScoreCards(int nCardsPerPage) {
    	ArrayList<Competitor> selPilots = getSelectedPilotList();
		if (selPilots.size() == 0)
			return;

		PrintUtils.printScoreCardsSelectedPilot(selPilots, nCardsPerPage);
	}
	
    /**
     * Prints cards for the displayed round only. The pilot and group lists stay parallel, one
     * entry per selected pilot row, so re-flight rows pass their negative group number.
     */
    private void printSelectedPilotsScoreCards(int nCardsPerPage) {
		ArrayList<Competitor> pilots = new ArrayList<Competitor>();
		ArrayList<Integer> groupList = new ArrayList<Integer>();
		
		int[] selRows = table.getSelectedRows();
		if (selRows.length == 0)
			return;
		
		for (int i=0; i<selRows.length; i++) {
			int row = selRows[i];
			Competitor pilot = ((RoundScoresTableModel) tableModel).rowToPilotMap().get(row); 
			if (pilot != null) {
				pilots.add(pilot);
				groupList.add(((RoundScoresTableModel) tableModel).groupNumberForRow(row));
			}
		}
		
		PrintUtils.printScoreCardsSelectedPilotTaskGroup(pilots, competition.getSelectedRoundIndex(), groupList, nCardsPerPage);
	}

    /**
     * Reassigns every pilot's group for the displayed round: all pilots in one group, a random
     * deal, or contiguous blocks ordered by total score.
     */
    private void regenerateGroupsDlg() {
		JPanel mainPanel = new JPanel(new GridBagLayout());		

		JPanel panel = new JPanel(new GridBagLayout());
		// Display the dialog to enter the number of groups
		String msg = "Enter number of groups:  ";
		
		JLabel lbl = new JLabel(msg);
		JTextField txtNumGroups = new JTextField();
		// Starts from the competition's largest current group count.
		txtNumGroups.setText(String.valueOf(competition.getMaxGroupCount()));
		txtNumGroups.setColumns(4);
		panel.add(lbl);
		panel.add(txtNumGroups);
		
		int row = 0;
		mainPanel.add(panel, new GridBagConstraints(0, row++, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));

		JRadioButton radioRandomGroups = new JRadioButton("Random pilot assignment");
		JRadioButton radioSortedGroupsDecreasing = new JRadioButton("Sort by the total scores, best at the top");
		JRadioButton radioSortedGroupsIncreasing = new JRadioButton("Sort by the total scores, best at the bottom");
		
		ButtonGroup radioGroup = new ButtonGroup();
		radioGroup.add(radioRandomGroups);
		radioGroup.add(radioSortedGroupsDecreasing);
		radioGroup.add(radioSortedGroupsIncreasing);
		radioRandomGroups.setSelected(false);
		radioSortedGroupsDecreasing.setSelected(false);
		// Sorting with the best pilots at the bottom is preselected.
		radioSortedGroupsIncreasing.setSelected(true);
		
		mainPanel.add(radioRandomGroups, new GridBagConstraints(0, row++, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 5), 0, 0));

		mainPanel.add(radioSortedGroupsDecreasing, new GridBagConstraints(0, row++, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

		mainPanel.add(radioSortedGroupsIncreasing, new GridBagConstraints(0, row++, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 20, 5), 0, 0));

		int reply = JOptionPane.showConfirmDialog(this, mainPanel, "Re-generate flight groups for this round", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);		
		if (reply != JOptionPane.OK_OPTION)
			return;
	
		if (txtNumGroups.getText().trim().length() == 0)
			return;

		int numGroups = -1;
		
		try {
			numGroups = Integer.parseInt(txtNumGroups.getText().trim());
		} catch (NumberFormatException e1) {
			// Ignore the error, handled below
		}
		
		// Non-numeric input leaves numGroups at -1, so it fails this range check too.
		if (numGroups < 1 || numGroups > Competition.MAX_NUM_GROUPS) {
			JOptionPane.showMessageDialog(this, String.format("Invalid entry for the number of groups: \"%s\"\nEnter an integer in the range 1...%d", txtNumGroups.getText(), Competition.MAX_NUM_GROUPS),
					"Invalid Entry", JOptionPane.ERROR_MESSAGE);
			txtNumGroups.setText(String.valueOf(competition.getMaxGroupCount()));
			return;
		}

		// Each group must be able to hold at least one pilot.
		if (numGroups > competition.getCompetitorCount()) {
			JOptionPane.showMessageDialog(this, String.format("Number of groups cannot be above the number of pilots! (%s > %d)", txtNumGroups.getText(), competition.getCompetitorCount()),
					"Invalid Entry", JOptionPane.ERROR_MESSAGE);
			txtNumGroups.setText(String.valueOf(competition.getMaxGroupCount()));
			return;
		}
		
		int pilotCount = competition.getCompetitorCount();
		// A copy is sorted or shuffled, so the competition's own pilot order is left alone.
		List<Competitor> pilots = new ArrayList<Competitor>(competition.getCompetitorList());
		
		int selectedRoundIndex = competition.getSelectedRoundIndex();

		// single group?
		if (numGroups == 1) {
			// With a single group no scores are needed, so this case is handled before the
			// completed-rounds check.
			for (int c=0; c<pilotCount; c++)
				competition.getCompetitor(c).setGroupNum(selectedRoundIndex, 1);

		} else if (radioRandomGroups.isSelected()) {
			// Create a temp list of group numbers
			List<Integer> groups = new ArrayList<Integer>();
			for (int i=1; i<=numGroups; i++)
				groups.add(i);
			
			// Shuffle the groups
	    	Collections.shuffle(groups);

	    	// Shuffle the pilots
	    	Collections.shuffle(pilots);
			
			// The shuffled pilots are dealt round-robin over the shuffled group numbers. With 7
			// pilots and 3 groups, sizes come out 3, 2 and 2, and which group number gets the
			// extra pilot is random.
			for (int i=0, j=0; i<pilots.size(); i++) {
				pilots.get(i).setGroupNum(selectedRoundIndex, groups.get(j++));
				if (j >= numGroups)
					j = 0;
			}
		} else {
			// Sort the pilots by total score!
			if (competition.getDoneRoundCount() == 0) {
				// Score-based ordering is refused before any round has been completed.
				JOptionPane.showMessageDialog(this, String.format("No rounds have been completed. Total scores cannot be used for generating groups."),
						"Invalid Selection", JOptionPane.ERROR_MESSAGE);
				return;
			}
				
			// The comparator reads the radio buttons on each call. Collections.sort is stable, so
			// tied totals keep the competitor list order.
			Collections.sort(pilots, new Comparator<Competitor>() {

				@Override
				public int compare(Competitor o1, Competitor o2) {					
					if (radioSortedGroupsDecreasing.isSelected()) {
						if (o1.calculateTotalScore() > o2.calculateTotalScore())
							return -1;

						if (o1.calculateTotalScore() < o2.calculateTotalScore())
							return 1;

						return 0;
						
					} else {
						if (o1.calculateTotalScore() < o2.calculateTotalScore())
							return -1;

						if (o1.calculateTotalScore() > o2.calculateTotalScore())
							return 1;

						return 0;						
					}					
				}
            });		

			// Splits the sorted list into consecutive blocks, each taking the remaining pilots
			// divided by the remaining groups. For 10 pilots and 3 groups: 10/3=3, then 7/2=3, and
			// the last group gets the remaining 4.
			int pilotIndex = 0;
			for (int group=1; group<=numGroups; group++) {
				int groupSize = (pilotCount - pilotIndex) / (numGroups-group+1);
				if (group == numGroups) {
					groupSize = pilotCount - pilotIndex;
				}
				
				for (int i=0; i<groupSize; i++)
					pilots.get(pilotIndex++).setGroupNum(selectedRoundIndex, group);
			}
		}
		
		// Mark the container object as changed
	    competition.setChangesMade(true);
	    competition.fireChangeEvent();
	}

	@Override
    public AbstractTableModel getTableModel() {
        return tableModel;
    }
    
    /**
     * Called after every structure change. The spinner range is reset to 1..number of rounds at
     * the current round, and the description follows the selected task.
     */
    private void configurePanel() {
        taskSelectSpinner.setModel(new SpinnerNumberModel(
        		competition.getSelectedRoundIndex() + 1, 1, competition.getNumberOfRounds(), 1));
        taskDescription.setText(competition.getSelectedTask().getDescription());
        
        // configure columns
        table.getColumnModel().getColumn(0).setMinWidth(200);
        table.getColumnModel().getColumn(0).setPreferredWidth(200);
        
        // Data columns between the name and the filler get a fixed 65-pixel minimum.
        for (int i = 1; i <= tableModel.getColumnCount()-2; i++) {
            table.getColumnModel().getColumn(i).setMinWidth(65);
            table.getColumnModel().getColumn(i).setPreferredWidth(65);
        }

        // With auto-resize off, the wide last filler column absorbs the spare width of the
        // viewport.
        table.getColumnModel().getColumn(tableModel.getColumnCount() - 1).setPreferredWidth(2000);
        
        // Column names use "\n" for two-line headers; this call sets up headers that show them.
        setMultilineTableHeaders();
     }
    
    /**
     * Reads the spinner, selects that round in the competition, rebuilds columns and rows, and
     * scrolls back to the top-left corner.
     */
    public void roundChanged() {
    	// Runs before the round index changes and the table is rebuilt.
    	stopEditing();

        // The spinner shows 1-based round numbers; the competition stores 0-based indexes.
        int roundNumber = Integer.parseInt(taskSelectSpinner.getValue().toString());
        competition.setSelectedRoundIndex(roundNumber - 1);
        tableModel.fireTableStructureChanged();
               
        scrollPane.getViewport().setViewPosition(new Point(0,0));
    }
    
    public void selectRound(int roundIndex) {
        // A changed value already triggers roundChanged through the spinner listener. The direct
        // call still rebuilds when the value is unchanged, since then no change event fires.
        taskSelectSpinner.getModel().setValue(new Integer(roundIndex+1));
        roundChanged();
    }

    /**
     * Row layout is cached in two structures: a row-to-pilot map, which has no entries for header
     * rows, and a per-row group number list. Both are cleared on structure changes and rebuilt on
     * first use.
     */
    private class RoundScoresTableModel extends AbstractTableModel {
    	private HashMap<Integer, Competitor> rowToPilotMap;
    	private ArrayList<Integer> groupNumberList;
        
        @Override
        public void fireTableStructureChanged() {
            // Recomputes every column index from the selected task. For a plain task with 3
            // flights: nColumns=8, SUM=4, SCORE=5, PENALTY=6, filler=7.
            Task task = competition.getSelectedTask();
            int nFlights = task.getNumFlights();
        
            nColumns = nFlights + 5;
            SUM_COL = nFlights + 1;
            SCORE_COL = nFlights + 2;
            PENALTY_COL = nFlights + 3;
            LAUNCH_PENALTY_COL = -1;
            LAUNCH_ALTITUDE_COL = -1;
            LANDING_POINTS_COL = -1;
            // F5J inserts a launch-penalty column where the total was and reuses the last two
            // flight slots. With 3 flights: altitude=2, landing=3, launch penalty=4, SUM=5,
            // SCORE=6, PENALTY=7, nColumns=9.
            if (task.isF5Jtask()) {
                LAUNCH_PENALTY_COL = SUM_COL;
                LANDING_POINTS_COL = SUM_COL - 1;
                LAUNCH_ALTITUDE_COL = SUM_COL - 2;
                SUM_COL++;
                SCORE_COL++;
                PENALTY_COL++;
                nColumns++;
            } else if (task.isAlesTdTask()) {
                // ALES TD drops the total and penalty columns (-1) and marks the last flight slot
                // as landing points. With 2 flights: nColumns=5, landing=2, SCORE=3, filler=4.
                nColumns = nColumns - 2;
                LANDING_POINTS_COL = SUM_COL - 1;
                SUM_COL = -1;
                SCORE_COL--;
                PENALTY_COL = -1;
            }
            
            // Clearing the caches forces loadTableData to rebuild rows for the new round or group
            // assignment.
            rowToPilotMap = null;
        	groupNumberList = null;
     
            super.fireTableStructureChanged();
            // Columns exist only after the super call, so widths and headers are set after it.
            configurePanel();
        }
 
        @Override
        public void fireTableDataChanged() {
           // Unlike a structure change, this keeps the cached row layout, so it suits value edits
           // that move no pilot between groups.
           super.fireTableDataChanged();
       }

        /**
         * Builds both row caches on first access after they were cleared.
         */
        public HashMap<Integer, Competitor> rowToPilotMap() {
			if (rowToPilotMap == null)
				loadTableData();

			return rowToPilotMap;
		}
        
        public int groupNumberForRow(int rowIndex) {
        	if (groupNumberList == null)
        		loadTableData();
        	
        	// Rows beyond the built list map to group 0.
        	if (rowIndex >= groupNumberList.size())
        		return 0;

        	return groupNumberList.get(rowIndex);
		}

		/**
		 * Walks groups 1, 2, ... Each adds a header row, with its group number and no pilot, then
		 * one row per pilot. The walk ends at getRowCount rows, and the one-time sort order is
		 * reset afterwards.
		 */
		private void loadTableData() {
			rowToPilotMap = new HashMap<Integer, Competitor>();
			groupNumberList = new ArrayList<Integer>();
			
			int nRows = getRowCount();
			
			int group = 1;
			int rowIndex = 0;
			int roundIndex = competition.getSelectedRoundIndex();
			int nGroups = competition.getGroupCount(roundIndex, true);
			
			// The re-flight group is looked up with group number -1; it counts only when it has
			// pilots.
			boolean hasReflight = new CompetitorGroup(competition, -1, roundIndex, false).getCompetitorCount() > 0;
			
			// Main loop
			while (rowIndex < nRows) {
				CompetitorGroup compGroup = new CompetitorGroup(competition, group, roundIndex, groupsSortOrder);
				groupNumberList.add(group);
				rowIndex++;
				
				int groupSize = compGroup.getCompetitorCount();
				for (int i=0; i<groupSize; i++) {
					rowToPilotMap.put(rowIndex, compGroup.getCompetitor(i));
					groupNumberList.add(group);
					rowIndex++;	        			
				}
				
	        	group++;
	        	
	    		// With a re-flight group, nGroups includes it. For nGroups=3 the walk goes 1, 2,
	    		// then -1 for re-flight.
	    		if (hasReflight && group >= nGroups)
    				group = -1;
			}
			
			// Reset the sort order
			groupsSortOrder = 0;
		}
		
        /**
         * Group numbers below 1 get the re-flight banner; the group formatter is not used for
         * them.
         */
        private String formatGroupName(int groupNumber) {
        	if (groupNumber > 0)
        		return String.format("#########   Group %s  #########", competition.formatGroupNumberAsString(groupNumber));
        	else
        		return String.format("########  Re-flight group  ######", competition.formatGroupNumberAsString(groupNumber));
        }
        
        @Override
        public int getColumnCount() {
			return nColumns;
        }
		 
		@Override
        public int getRowCount() {
            // One row per pilot, plus the group count for the round (asked for with true), plus
            // one more row for each pilot in the re-flight group.
            int count = 0;
            
            if (competition.getCompetitorCount() == 0)
            	return count;
            	
            int roundIndex = competition.getSelectedRoundIndex();
            
            count = competition.getCompetitorCount() + competition.getGroupCount(roundIndex, true) +			 
            		new CompetitorGroup(competition, -1, roundIndex, false).getCompetitorCount();
            	
        	return count;
        }
        
        /**
         * Column titles follow the layout indexes. The total title depends on the task type, and
         * flight columns use task-supplied titles when given, otherwise "T-n" plus the time limit
         * when there is one.
         */
        @Override
        public String getColumnName(int col) {
            if (col == NAME_COL)
                return "Name";
            
            // The last column is the blank filler.
            if (col >= nColumns-1)
            	return "";
            
            if (col == SUM_COL)
            	if (competition.getSelectedTask().isF5Jtask())
            		return "Total\nPoints";
            	else
            		return "Total\nTime";
            
            if (col == LAUNCH_PENALTY_COL)
            	return "Launch\nPenalty";

            if (col == SCORE_COL)
                return "Score";
            
            if (col == PENALTY_COL)
            	return "Penalty";
            
            // Flight column n holds flight index n-1.
            int timeCut = competition.getSelectedTask().getMaxTimeCut(col - 1);
            
            String[] flightTimesColumnTitles = competition.getSelectedTask().getFlightTimesColumnTitles();
            if (flightTimesColumnTitles != null)
            	return flightTimesColumnTitles[col-1];
            
            // A limit of 0 or less shows just "T-n". Otherwise the limit is shown in seconds or as
            // min:sec, for example 600 → "Max 10:00".
            if (timeCut <= 0)
            	return String.format("T-%d", col);
            else if (competition.isUseSecondsForFlightTimes())
            	return String.format("T-%d\nMax %d", col, timeCut);
            else
            	return String.format("T-%d\nMax %s", col, convertSecondsToMinSec(timeCut));
        }
		
		/**
		 * Header rows show the group banner in the name column and "########" elsewhere. Pilot
		 * rows show either the normal or the re-flight values, depending on the row's group
		 * number. Negative stored values display as blank.
		 */
		@Override
		public Object getValueAt(int row, int col) {
            if (col >= nColumns-1)
            	return "";
            
			int nFlights = competition.getSelectedTask().getNumFlights();
            int roundIndex = competition.getSelectedRoundIndex();
            Competitor pilot = rowToPilotMap().get(row);
            // Re-flight rows read the pilot's re-flight values instead of the normal round values.
            boolean isReflightRow = groupNumberForRow(row) < 0;
            
            boolean isSpeedTask = competition.getSelectedTask().isSpeedTask();
            double multiplier = 1.0;
            NumberFormat formatter = timeFormatter;
            // Speed task values are stored in hundredths and shown with two decimals; for example
            // 1234 → "12.34".
            if (isSpeedTask) {
            	multiplier = 0.01;
            	formatter = speedFormatter;
            }
            
            boolean isF3KTask = competition.getSelectedTask().isF3Ktask();
            
            if (pilot == null) {
            	if (col == 0)
	                return formatGroupName(groupNumberForRow(row));
            	else
            		return "########";
            }
            
            if (col == NAME_COL)
                return pilot.getFullName();        	
            else if (col == SUM_COL) {
            	double time = pilot.getTaskTotalTime(roundIndex);
            	if (isReflightRow)
            		time = pilot.getReflightTotalTime(roundIndex);
            	
            	// Negative totals mean no value. F5J totals are points with one decimal. In
            	// min:sec mode, tasks with a landing score show the total as a plain number.
            	if (time >= 0) {
            		if (competition.getSelectedTask().isF5Jtask())
            			return launchPenaltyFormatter.format(time);
            		
            		if (!competition.isUseSecondsForFlightTimes())
            			if (competition.getSelectedTask().hasLandingScore())
    	            		return formatter.format(time * multiplier);
            			else
            				return convertSecondsToMinSec(time * multiplier);
            		
            		return formatter.format(time * multiplier);
            		
            	} else
            		return "";
            	
            } else if (col == LAUNCH_PENALTY_COL) {
            	double time = pilot.getTaskLaunchPenalty(roundIndex);
            	if (isReflightRow)
            		time = pilot.getReflightLaunchPenalty(roundIndex);
            	
            	// The launch penalty is stored positive and shown negated; for example 2.5 →
            	// "-2.5".
            	if (time >= 0)
            		return launchPenaltyFormatter.format(-1.0*time);
            	else
            		return "";

            } else if (col == SCORE_COL) {
            	double score = pilot.getScore(roundIndex);
            	if (isReflightRow)
            		score = pilot.getReflightScore(roundIndex);
            	
            	// F3K scores show as whole numbers, others with one decimal.
            	if (score >= 0)
            		if (isF3KTask)
            			return f3kFormatter.format(score);
            		else
            		return scoreFormatter.format(score);
            	else
            		return "";
            	
            } else if (col == PENALTY_COL) {
            	int penalty = pilot.getPenalty(roundIndex);
            	if (isReflightRow)
            		penalty = pilot.getReflightPenalty(roundIndex);
            	
            	// Zero or negative penalties show as blank.
            	if (penalty > 0)
            		return String.valueOf(penalty);
            	else
            	return "";
            }
            
			// Flight columns map to flight index col-1 in the pilot's stored times.
			int time = pilot.getTaskTime(roundIndex, col-1);
			if (isReflightRow)
				time = pilot.getReflightTime(roundIndex, col-1);
            
			if (time < 0)
            	return "";
			
			if (!competition.isUseSecondsForFlightTimes()) {
	            // In min:sec mode, the last flight column of a landing-score task and the
	            // launch-altitude column (col 2) of an F5J task are plain numbers, not times.
	            if (competition.getSelectedTask().hasLandingScore() && col == (NAME_COL+nFlights))
	        		return formatter.format(time * multiplier);
	            
	            if (competition.getSelectedTask().isF5Jtask() && col == (NAME_COL+2))
	        		return formatter.format(time * multiplier);
	            
				return convertSecondsToMinSec(time * multiplier);
			}
			
        	return formatter.format(time * multiplier);
		}

		/**
		 * Only pilot rows are editable, and there only flight, penalty and filler cells. Edits to
		 * the filler column match no branch in setValueAt and change nothing.
		 */
		@Override
        public boolean isCellEditable(int row, int col) {
            Competitor comp = rowToPilotMap().get(row); 
            if (comp != null) {
                if (col == SUM_COL || col == SCORE_COL || col == NAME_COL || col == LAUNCH_PENALTY_COL)
                	return false;
                
            	return true;
            }
            
            return false;
       }

        @Override
        public void setValueAt(Object value, int row, int col) {
            // An edit left of the ENTER column moves that column left to it.
            if (clickedCol != -1 && col < clickedCol) {
            	clickedCol = col;
            }
            
            int roundIndex = competition.getSelectedRoundIndex();
            Competitor pilot = rowToPilotMap().get(row); 
            if (pilot == null)
            	return;
            
            boolean isReflight = groupNumberForRow(row) < 0;
            
            // Penalties: "" means 0; any other entry must parse to a multiple of 100. A non-number
            // stays -1, fails the check and gets the same error, as does 150.
            if (col == PENALTY_COL) {
            	int val = -1;
            	if (value.equals("")) {
            		val = 0;
            	} else {
	            	try {
	                    val = Integer.parseInt(value.toString());
	                } catch(NumberFormatException e) {
	                }
	            	
	            	if (val % 100 != 0) {
                        JOptionPane.showMessageDialog(RoundScoresPane.this, "Invalid value: penalty must be a multiple of 100.",
                                "Invalid Entry", JOptionPane.ERROR_MESSAGE);
	            		return;
	            	}
            	}
            	
            	if (!isReflight)
                    pilot.setPenalty(roundIndex, val);
            	else
            		pilot.setReflightPenalty(roundIndex, val);
                
                // Penalty edits also mark results dirty and fire a competition change event, which
                // time edits below do not.
                fireTableDataChanged();
                
                // Set the result dirty flag
                competition.setResultsDirty();

                // Mark the container object as changed
        	    competition.setChangesMade(true);
                competition.fireChangeEvent();
                return;
            }
            
            int maxTimesCount = competition.getSelectedTask().getNumFlights();
            int timeIndex = col - 1;
            
            // Time indexes outside 0..nFlights-1, such as total, score and launch penalty, are
            // ignored.
            if (timeIndex >= 0 && timeIndex < maxTimesCount) {
            	boolean isSpeedTask = competition.getSelectedTask().isSpeedTask();
            	
            	String valString = value.toString().trim();
                int time = 0;              
            	
            	if (valString.length() > 0) {
	            	try {
	            		// Speed entries become hundredths, for example "12.345" → 1235. Altitude
	            		// and landing-point entries are truncated, for example "45.9" → 45.
	            		// Everything else goes through min:sec parsing.
	            		if (isSpeedTask)
	            			time = (int) Math.round(Double.parseDouble(valString) * 100);
	            		else
	            			if (col == LAUNCH_ALTITUDE_COL || col == LANDING_POINTS_COL)
	            				time = (int)Double.parseDouble(valString); 
	            			else {
	            				// -1 from the converter means its error dialog has already shown,
	            				// so nothing is stored.
	            				time = convertScoreToSeconds(valString);
	            				if (time == -1) return; // seconds of 60 or more, already reported
	            			}
	
	            	} catch(NumberFormatException e) {                
                        JOptionPane.showMessageDialog(RoundScoresPane.this, "Invalid entry: \"" + value + "\"",
                                "Invalid Entry", JOptionPane.ERROR_MESSAGE);
                        return;
	            	}
            	} else {
            		// An empty entry stores -1, which clears the value and displays as blank.
            		time = -1;
            	}

            	double sumAllFlights = 0.0;
                if (!isReflight) {
                	pilot.setTaskTime(roundIndex, timeIndex, time);
                	
                    // Check the total time (warning only)
                	sumAllFlights = pilot.getAllFlightsTotalTime(roundIndex);
                } else {
                	pilot.setReflightTime(roundIndex, timeIndex, time);
                	
                    // Check the total time (warning only)
                	sumAllFlights = pilot.getReflightAllFlightsTotalTime(roundIndex);
                }

            	// The window-time check only warns; the time is already stored. A window time of 0
            	// or less skips it.
            	int windowTime = competition.getSelectedTask().getWindowTime();
            	if (windowTime > 0)
	                if (sumAllFlights >= windowTime)
	                	JOptionPane.showMessageDialog(RoundScoresPane.this, "WARNING! Total time for \"" + pilot.getFullName() + "\" equals or exceeds the window time of " + windowTime + " seconds!",
	                			"Invalid Score Card", JOptionPane.ERROR_MESSAGE);

                fireTableDataChanged();
        	    competition.setChangesMade(true);
            	return;
            }
		}	
    }
    
    /**
     * Splits seconds into minutes and a two-digit seconds part; for example 125 → "2:05".
     */
    private String convertSecondsToMinSec(double seconds) {
    	double secs = seconds % 60;
    	NumberFormat formatter = new DecimalFormat("00");
    	// The cast applies before the division, so the minutes come out by integer division; for
    	// example 120/60 → 2.
    	int mins = (int) (seconds - secs) / 60;
		return String.valueOf(mins) + ":" + formatter.format(secs);
	}

	/**
	 * Parses "m.ss", "m:ss", "m,ss", "m;ss" or "m ss" into seconds, trying the separators in that
	 * order. A string without a separator is taken as plain seconds. Non-numeric parts throw
	 * NumberFormatException to the caller.
	 */
	private int convertScoreToSeconds(String valString) {
		int time = -1;
		int dotPos = valString.indexOf('.');
		if (dotPos == -1)
			dotPos = valString.indexOf(':');
		
		if (dotPos == -1)
			dotPos = valString.indexOf(',');
		
		if (dotPos == -1)
			dotPos = valString.indexOf(';');
		
		if (dotPos == -1)
			dotPos = valString.indexOf(' ');
	
		if (dotPos == -1) {
			time = Integer.parseInt(valString);
			return time;

		} else {
			String secString = valString.substring(dotPos+1);
			String minString = valString.substring(0, dotPos);
			
			int seconds = Integer.parseInt(secString);
			// Seconds of 60 or more are reported here and return -1. The part after the separator
			// is read as whole seconds, so "2.5" means 2:05, not two and a half minutes.
			if (seconds >= 60) {
                JOptionPane.showMessageDialog(this, "Invalid value: number of seconds must not exceed 59.",
                        "Invalid Entry", JOptionPane.ERROR_MESSAGE);
				return -1;
			}
			
			// For example "2:05" → 2*60+5 = 125.
			time = Integer.parseInt(minString)*60 + Integer.parseInt(secString);
			return time;
		}
	}

	/**
	 * Rebuilds the rows once with the given group sort order; the order then falls back to 0.
	 */
	public void sortGroups(int sortOrder) {
    	groupsSortOrder = sortOrder;
    	getTableModel().fireTableStructureChanged();
	}
}
