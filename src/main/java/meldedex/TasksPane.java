/*
 * Edits the competition's per-round task list as a table with one row per round, showing round
 * number, task name and description. Only the task column is editable, through a combo box filled
 * from the task pool. A text field above the table sets the round count and is validated when it
 * loses focus. Up, down and delete buttons, plus a right-click menu, reorder or remove the
 * selected rounds. Every edit writes straight to the shared Competition and flags it as changed,
 * and whenever the model fires a structure change, configurePanel runs again to rebuild the rounds
 * field, combo editor and column widths.
 */
package meldedex;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;

public class TasksPane extends AbstractMeldeDexEditorPanel {
	private JTextField txtNumRounds;
	/**
	 * Placeholder shown as the first combo entry; setValueAt recognises it by equality and ignores
	 * it, so picking it leaves the round's task unchanged.
	 */
	private String EMPTY_ITEM = "  ";
	private ExcelAdapter excelAdapter;
	private JPopupMenu popupMenu;
	private JMenuItem copyMenuItem;
	private JMenuItem deleteMenuItem;
	private JMenuItem moveUpMenuItem;
	private JMenuItem moveDownMenuItem;


	public TasksPane(Competition competition) {
		this.competition = competition;

		this.tableModel = new TasksTableModel();
		table = new MeldeDexTable(tableModel);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

		JScrollPane scrollPane = new JScrollPane(table);
		add(scrollPane);

		JLabel  lbl = new JLabel("Number of contest rounds:");
		txtNumRounds = new JTextField();
		txtNumRounds.setMinimumSize(new Dimension(50, 20));
		txtNumRounds.setPreferredSize(new Dimension(50, 20));
		// Enter only moves focus away, which fires the focus listener below, so Enter and tabbing
		// out go through the same validation.
		txtNumRounds.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				txtNumRounds.transferFocus();
			}
		});
		txtNumRounds.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				numberOfRoundsChanged();
			}
			@Override
			public void focusGained(FocusEvent e) {  }
		});

		JButton btnUp = new JButton(new ImageIcon(MeldeDex.class.getResource("arrow_up.png")));
		JButton btnDown = new JButton(new ImageIcon(MeldeDex.class.getResource("arrow_down.png")));
		JButton btnDelete = new JButton(new ImageIcon(MeldeDex.class.getResource("delete_icon.png")));
		btnUp.setMargin(new Insets(2, 2, 2, 2));
		btnDown.setMargin(new Insets(2, 2, 2, 2));
		btnDelete.setMargin(new Insets(2, 2, 2, 2));
		btnUp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				moveUp();
			}
		});
		btnDown.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				moveDown();
			}
		});
		btnDelete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				deleteTask();
			}
		});

		configurePanel();
		// Keeps copy for the popup's Copy item, while the paste override does nothing, so
		// clipboard text never reaches setValueAt.
		excelAdapter = new ExcelAdapter(table) {
			@Override
			public void pasteAction() {
				// disable paste action
				return;
			}
		};

		// The label and rounds field sit in the top row at columns 1 and 2, the three buttons
		// stack in column 0, and the table spans columns 1–2 and rows 1–4 and takes all extra
		// space.
		this.setLayout(new GridBagLayout());
		super.add(lbl, new GridBagConstraints
				(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(10, 30, 10, 5), 0, 0));
		super.add(txtNumRounds, new GridBagConstraints
				(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(10, 0, 10, 0), 0, 0));
		super.add(scrollPane, new GridBagConstraints
				(1, 1, 2, 4, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 10, 10), 0, 0));
		super.add(btnUp, new GridBagConstraints
				(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE,
						new Insets(0, 3, 3, 3), 0, 0));
		super.add(btnDown, new GridBagConstraints
				(0, 2, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE,
						new Insets(3, 3, 3, 3), 0, 0));
		super.add(btnDelete, new GridBagConstraints
				(0, 3, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE,
						new Insets(3, 3, 3, 3), 0, 0));

		table.addMouseListener(new MouseAdapter(){
			@Override
			public void mousePressed(MouseEvent e) {
				// Swing reports the popup trigger on press on some platforms and on release on
				// others, so both events run the same check.
				mouseReleased(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					Point p = e.getPoint();
					int rowNumber = table.rowAtPoint(p);
					int[] selRows = table.getSelectedRows();

					// make sure the row clicked is included in the selection:
					// if right mouse button was clicked on a non-selected row
					// then select that row by itself
					boolean clickedInSelection = false;
					for (int i = 0; i < selRows.length; i++) {
						if (rowNumber == selRows[i]) {
							clickedInSelection = true;
							break;
						}
					}
					if (!clickedInSelection) {
						table.clearSelection();
						table.getSelectionModel().setSelectionInterval(rowNumber, rowNumber);
						int colNumber = table.columnAtPoint(p);

						table.changeSelection(rowNumber, colNumber, false, false);
					}
					showPopupMenu(e);
				}
			}
		});
	}

	/**
	 * Shifts each selected row up by one by swapping it with the row above, in ascending order.
	 * For selected rows 2 and 3, the first swap moves row 2 to 1 and pushes the old row 1 to 2,
	 * and the second then moves row 3 to 2 and the old row 1 on to 3, so the block moves intact.
	 * When row 0 is selected nothing moves and the selection is cleared.
	 */
	private void moveUp() {
		int[] selRows = table.getSelectedRows();
		if (selRows.length != 0 && selRows[0] > 0) {
			table.setRowSelectionInterval(selRows[0], selRows[selRows.length-1]);
			for (int i = 0; i < selRows.length; i++) {
				int row = selRows[i];
				Task selectedTask = competition.getRoundTask(row);
				Task nextUpTask = competition.getRoundTask(row - 1);
				competition.setRoundTask(row - 1, selectedTask);
				competition.setRoundTask(row, nextUpTask);
			}
			competition.setResultsDirty();
			competition.setChangesMade(true);
			// Moves the selection with the rows so repeated clicks keep moving the same block.
			table.setRowSelectionInterval(selRows[0]-1, selRows[selRows.length-1]-1);
		}
		else {
			table.clearSelection();
		}
	}

	/**
	 * Mirror of moveUp, walking the selection from the bottom so a block moves down together; it
	 * does nothing but clear the selection when the last selected row is already the final round.
	 */
	private void moveDown() {
		int[] selRows = table.getSelectedRows();
		if (selRows.length != 0 && selRows[selRows.length-1] < competition.getNumberOfRounds() - 1) {
			table.setRowSelectionInterval(selRows[0], selRows[selRows.length-1]);
			for (int i = selRows.length-1; i >= 0; i--) {
				int row = selRows[i];
				Task selectedTask = competition.getRoundTask(row);
				Task nextUpTask = competition.getRoundTask(row + 1);
				competition.setRoundTask(row + 1, selectedTask);
				competition.setRoundTask(row, nextUpTask);
			}
			competition.setResultsDirty();
			competition.setChangesMade(true);
			table.setRowSelectionInterval(selRows[0]+1, selRows[selRows.length-1]+1);
		}
		else {
			table.clearSelection();
		}
	}

	/**
	 * Removes rows from the highest index down so each removal leaves the indexes still to delete
	 * unchanged; with rows 1 and 3 selected, removing row 1 first would shift the old row 3 to
	 * index 2.
	 */
	private void deleteTask() {
		int[] selRows = table.getSelectedRows();
		if (selRows.length != 0 && selRows[0] >= 0) {
			competition.setSelectedRoundIndex(0);
			for (int i = selRows.length - 1; i >= 0; i--) {
				int row = selRows[i];
				competition.removeTask(row);
			}
		}
		else {
			table.clearSelection();
		}
	}

	@Override
	public AbstractTableModel getTableModel() {
		return tableModel;
	}

	/**
	 * Runs from the constructor and again on every structure change, building a fresh combo box
	 * from Task.taskPool each time so the editor reflects the pool's current contents.
	 */
	public void configurePanel() {
		txtNumRounds.setText("" + competition.getNumberOfRounds());
		int numTasks = Task.taskPool.size();
		JComboBox comboBox = new JComboBox();
		comboBox.addItem(EMPTY_ITEM);
		for (int i = 0; i < numTasks; i++) {
			comboBox.addItem(Task.taskPool.get(i));
		}

		comboBox.setMaximumRowCount(18);
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension screen = toolkit.getScreenSize();

		// Screens under 699 pixels tall get a 10-row drop-down instead of 18.
		if (screen.height < 699) {
			// small screen - show fewer rows in the drop-down
			comboBox.setMaximumRowCount(10);
		}

		// Column indexes follow TasksTableModel: 0 round, 1 task, 2 description, the last being
		// the one AUTO_RESIZE_LAST_COLUMN stretches to fill the width.
		table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(comboBox));
		table.getColumnModel().getColumn(0).setPreferredWidth(50);
		table.getColumnModel().getColumn(0).setMinWidth(50);
		table.getColumnModel().getColumn(1).setPreferredWidth(200);
		table.getColumnModel().getColumn(1).setMinWidth(200);
		table.getColumnModel().getColumn(2).setPreferredWidth(2000);

		// define a listener for the popup menu that forces the cell to stop editing
		// if the combo box's popup menu is cancelled
		PopupMenuListener popupMenuListener = new PopupMenuListener() {

			// Closing the drop-down without choosing would otherwise leave the cell editor open;
			// stopping it commits the combo's current value, then the editor is removed and the
			// selection cleared.
			@Override
			public void popupMenuCanceled(PopupMenuEvent evt) {
				if (table.isEditing()) {
					table.getCellEditor().stopCellEditing();
					// need to stop editing first
					// then remove the editor
					table.removeEditor();
					table.clearSelection();
				}
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) { }

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent evt) { }
		};

		// associate the popup menu listener with the combo box
		comboBox.addPopupMenuListener(popupMenuListener);
	}

	/**
	 * Accepts only integers from 1 to 50; input such as "0", "51" or "abc" (which leaves the -1
	 * sentinel) restores the current count in the field and shows an error. An unchanged count
	 * returns without marking the competition changed.
	 */
	private void numberOfRoundsChanged() {
		int val = -1;
		try {
			val = Integer.parseInt(txtNumRounds.getText());
		}
		catch (NumberFormatException e) { val = -1; }
		if (val < 1 || val > 50) {
			String badVal = txtNumRounds.getText();
			txtNumRounds.setText(competition.getNumberOfRounds() + "");
			JOptionPane.showMessageDialog(this, String.format("Invalid value entered for number of rounds: \"%s\"\n" +
					"Must be an integer between 1 and 50.", badVal), "Invalid entry", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (val == competition.getNumberOfRounds()) return;
		competition.setSelectedRoundIndex(0);
		competition.setNumberOfRounds(val);
		competition.setChangesMade(true);
	}

	/**
	 * Builds the menu on first use and reuses it afterwards; Delete, Move Up and Move Down call
	 * the same methods as the buttons, and Ctrl+C is shown as the Copy accelerator.
	 */
	protected void showPopupMenu(MouseEvent e) {
		if (popupMenu == null) {
			popupMenu = new JPopupMenu();
			deleteMenuItem = new JMenuItem(new AbstractAction("Delete") {
				public void actionPerformed(ActionEvent arg0) {
					deleteTask();
				}
			});

			popupMenu.add(deleteMenuItem);

			copyMenuItem = new JMenuItem(new AbstractAction("Copy") {
				public void actionPerformed(ActionEvent arg0) {
					excelAdapter.copyAction();
				}
			});
			copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK));

			popupMenu.add(copyMenuItem);

			moveUpMenuItem = new JMenuItem(new AbstractAction("Move Up") {
				public void actionPerformed(ActionEvent arg0) {
					moveUp();
				}
			});

			popupMenu.add(moveUpMenuItem);

			moveDownMenuItem = new JMenuItem(new AbstractAction("Move Down") {
				public void actionPerformed(ActionEvent arg0) {
					moveDown();
				}
			});

			popupMenu.add(moveDownMenuItem);

		}
		popupMenu.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * One row per round as reported by getNumberOfRounds; the round column is one-based, so row 0
	 * shows "1".
	 */
	private class TasksTableModel extends AbstractTableModel {

		@Override
		public void fireTableStructureChanged() {
			super.fireTableStructureChanged();
			configurePanel();
		}

		public int getRowCount() {
			return competition.getNumberOfRounds();
		}
		public int getColumnCount() {
			return 3;
		}
		public String getColumnName(int col) {
			if (col == 0) return "Round";
			else if (col == 1) return "Task";
			else return "Description";
		}
		public Object getValueAt(int row, int col) {
			if (col == 0) return String.valueOf(row + 1);
			else if (col == 1) return competition.getRoundTask(row).getName();
			else {
				return competition.getRoundTask(row).getDescription();
			}
		}
		public boolean isCellEditable(int row, int col) {
			if (col == 1) return true;
			else return false;
		}
		/**
		 * Only the task column is editable, so value is whatever the combo editor held:
		 * EMPTY_ITEM, which is ignored, or a Task from the pool, which replaces the round's task
		 * and marks results dirty.
		 */
		public void setValueAt(Object value, int row, int col) {
			if (EMPTY_ITEM.equals(value)) return;
			competition.setRoundTask(row, (Task)value);
			competition.setResultsDirty();
			competition.setChangesMade(true);
		}
	}

}
