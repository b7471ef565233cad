/*
 * Provides a Swing panel where the user sets a number of groups and generates, edits and reviews a
 * flight matrix: for each round, every competitor gets a group number. Generating validates the
 * count, asks for confirmation, then builds a DrawMatrix of Pilot wrappers. DrawMatrix adds rounds
 * made of DrawRound/DrawGroup objects and scores them by how evenly each pilot pair meets, with
 * large penalties for shared frequencies or teams. The chosen numbers are written back to each
 * Competitor. The table model reads and writes those numbers directly. The report dialog recounts
 * pairwise meetings from the Competitors and lists them with statistics and conflicts.
 */
package meldedex;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * The competition, table and tableModel fields this class uses come from
 * AbstractMeldeDexEditorPanel; dataChanged and fireTableStructureChanged both rerun configurePanel
 * so widths and control states follow the competition.
 */
public class GroupsPane extends AbstractMeldeDexEditorPanel
{
  private JLabel             lbl;
  private JTextField         txtNumGroups;
  private JCheckBox          chkUseLetters;
  private JButton            btnGenerateGroups;
  private JButton            btnShowPilotMeets;

  /**
   * A Competitor as seen by the draw. Its duels map holds, for every other pilot, how many groups
   * the two currently share across the rounds held in the matrix, and each update is applied to
   * both pilots so the counts stay symmetric.
   */
  private class Pilot implements Comparable<Pilot>
  { private HashMap<Pilot,Integer>  duels = new HashMap<Pilot,Integer>();
    private Competitor              competitor;
    private String                  frequency;
    private String                  team;

    /**
     * The frequency and team are captured once, so a later change to the team-protection box only
     * affects Pilots built afterwards.
     */
    private Pilot(Competitor competitor)
    { this.competitor = competitor;
      frequency = competitor.getFrequency();
      // An empty frequency, or one starting with 2.4 or 2,4, becomes null, and DrawGroup and the
      // score skip null frequencies, so such pilots never cause a frequency conflict.
      if (frequency != null && (frequency.equals("") || frequency.startsWith("2.4") ||
          frequency.startsWith("2,4")))
        frequency = null;
      // Without team protection the team stays null, and team checks are then skipped everywhere
      // in the draw.
      if (chkUseTeamProtection.isSelected())
        team = competitor.getTeamName();
    }

    /**
     * Puts an explicit 0 for every other pilot, so the min/max and count helpers also see pairs
     * that have never met; without this a pair that never met would be absent from the map.
     */
    private void initializeDuels(List<Pilot> allPilots)
    { for (Pilot pilot : allPilots)
      { if (pilot == this)
          continue;
        duels.put(pilot, 0);
      }
    }

    @Override public String toString()
    { return competitor.getFullName();
    }

    private String getFrequency()
    { return frequency;
    }

    private String getTeam()
    { return team;
    }

    /**
     * Returns 0 for a pilot that has no entry in the map, including this pilot itself.
     */
    private int getDuelCount(Pilot aPilot)
    { if (duels.containsKey(aPilot))
        return duels.get(aPilot);
      return 0;
    }

    /**
     * Fewest meetings this pilot has with any other pilot; 0 when the map is empty, which happens
     * when there is a single competitor.
     */
    private int getMinDuelsValue()
    { if (duels.size() == 0)
        return 0;
      return Collections.min(duels.values());
    }

    private int getMaxDuelsValue()
    { if (duels.size() == 0)
        return 0;
      return Collections.max(duels.values());
    }

    /**
     * Counts how many partners this pilot has met exactly numDuels times, e.g. counts {0,2,0,1}
     * with numDuels 0 give 2.
     */
    private int getCountForDuelsValue(int numDuels)
    { int counter = 0;
      for (Integer val : duels.values())
        if (val == numDuels)
          counter++;
      return counter;
    }

    /**
     * Scores how well this pilot fits into a partly built group: the lowest meeting count with any
     * member, plus 1000 for each frequency match and each team match. With counts 2 and 0 toward
     * two members and one frequency match, the result is 0 + 1000 = 1000. Lower means a better
     * fit.
     */
    private int getMinDuelCountWithSelectedPilots(List<Pilot> group)
    { if (group == null || group.size() == 0)
        return 0;

      // The starting value is only a ceiling; because the group is non-empty here, at least one
      // real count replaces it.
      int minDuelsCount = 100000;
      int numConflicts = 0;
      for (Pilot pilot : group)
      { if (frequency != null && frequency.equals(pilot.getFrequency()))
          numConflicts++;
        if (team != null && team.equals(pilot.getTeam()))
          numConflicts++;
        int val = getDuelCount(pilot);
        if (val < minDuelsCount)
          minDuelsCount = val;
      }

      // Each conflict adds 1000, which outweighs ordinary meeting counts, so conflicting pilots
      // sort behind every conflict-free one.
      return minDuelsCount + 1000*numConflicts;
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Pilot aPilot)
    { int minDuels1 = getMinDuelsValue();
      int minDuels2 = aPilot.getMinDuelsValue();
      if (minDuels1 < minDuels2)
        return -1;
      else if (minDuels1 > minDuels2)
        return 1;

      // The minima are equal at this point. A pilot with more partners at that minimum sorts
      // earlier, so the pilot with the most unmet or rarely met partners seeds the group.
      int minCount1 = getCountForDuelsValue(minDuels1);
      int minCount2 = aPilot.getCountForDuelsValue(minDuels1);
      if (minCount1 < minCount2)
        return 1;
      if (minCount1 > minCount2)
        return -1;

      return 0;
    }

    /**
     * Records that this pilot joined the group: the count with each pilot already in the group
     * goes up by one on both sides. Call it before this pilot is added to pilotList, or it would
     * be paired with itself; the self-check only guards that case.
     */
    private void addedToGroup(DrawGroup group)
    { for (Pilot pilot : group.pilotList)
      { if (pilot == this)
          continue;
        if (!duels.containsKey(pilot))
          duels.put(pilot, 1);
        else
        { int num = duels.get(pilot)+1;
          duels.put(pilot, num);
        }
        if (!pilot.duels.containsKey(this))
          pilot.duels.put(this, 1);
        else
        { int num = pilot.duels.get(this) + 1;
          pilot.duels.put(this, num);
        }
      }
    }

    /**
     * Reverses addedToGroup for each other member still in the group's list. A count below zero
     * would mean the same pairing was removed twice, so it stops with an exception.
     */
    private void removedFromGroup(DrawGroup group)
    { for (Pilot pilot : group.pilotList)
      { if (pilot == this)
          continue;
        int num = duels.get(pilot) - 1;
        if (num < 0)
          throw new IllegalStateException("Number of duels < 0 for pilot " + this);
        duels.put(pilot, num);
          num = pilot.duels.get(this) - 1;
        if (num < 0)
          throw new IllegalStateException("Number of duels < 0 for pilot " + this);
        pilot.duels.put(this, num);
      }
    }
  }

  /**
   * Also read by Pilot, calcMinGroupCount and the report, so its state decides whether teams count
   * as conflicts.
   */
  private JCheckBox          chkUseTeamProtection =
    new JCheckBox("Enforce team protection when generating groups");
  /**
   * Shared random source; the draw itself uses Collections.shuffle.
   */
  private Random             randomGenerator = new Random();
  /**
   * Rebuilt by each getPilotMeetingsAsText call. It is a field so that method's sort comparator
   * can read it. Keys are "name - name" and values are the number of rounds the pair shared a
   * group.
   */
  private HashMap<String,Integer> pilotMeets;
  /**
   * The report dialog and its text area are created on first use in showPilotMeetings and then
   * reused.
   */
  private JDialog            reportDlg;
  private JTextArea          textArea;
  /**
   * These options and the trial-count field are placed into the confirmation dialog on each
   * generation, so their state carries over between runs.
   */
  private JCheckBox          chkOptimizeMatrix = new JCheckBox(
          "Optimize flight matrix relative to the number of pilot-pilot interactions", true);
  private JCheckBox          chkStartFromCurrent = new JCheckBox(
          "Start optimization from the current flight matrix", true);

  /**
   * Read as the per-round optimization trial count; generateMatrix multiplies it by the number of
   * rounds.
   */
  private JTextField         txtNumOptLoops = new JTextField();
  private JLabel             lblMaxOptLoops = new JLabel("Number of optimization trials: ");

  /**
   * Supplies the Copy and Paste actions for the table's popup menu.
   */
  private ExcelAdapter       excelAdapter;
  private JPopupMenu         popupMenu;
  private JMenuItem          copyMenuItem;
  private JMenuItem          pasteMenuItem;


  /******************/
  /***  Methods  ***/
  /*****************/

  public GroupsPane(Competition competition)
  { super();

    // The table and widths are built before layout because configurePanel needs the table's column
    // model. The competitor count decides which controls start enabled.
    this.competition = competition;

    // Define all components but do not add them to the panel yet.
    lbl = new JLabel("Num. groups:");
    txtNumGroups = new JTextField();
    txtNumGroups.setMinimumSize(new Dimension(30, 20));
    txtNumGroups.setPreferredSize(new Dimension(30, 20));
    txtNumGroups.setText(competition.getMaxGroupCount()+"");
    txtNumGroups.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent e)
      { generateNewGroups();
      }
    });
    btnGenerateGroups = new JButton("Generate");
    btnGenerateGroups.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent e)
      { generateNewGroups();
      }
    });
    btnShowPilotMeets = new JButton("Show report");
    btnShowPilotMeets.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent e)
      { showPilotMeetings();
      }
    });

    chkUseLetters = new JCheckBox("Use letters for group names (A,B,C,...)");
    chkUseLetters.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent e)
      { useLettersForGroupNamesChanged();
      }
    });

    // The model reads the competition on each call, so the table shows the live group numbers.
    tableModel = new GroupsTableModel();
    table = new MeldeDexTable(tableModel);
    // With auto-resize off, columns keep their set widths, and the filler column sized in
    // configurePanel takes up the spare space.
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    configurePanel();
    JScrollPane scrollPane = new JScrollPane(table);
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
    add(scrollPane);
    excelAdapter = new ExcelAdapter(table);

    // Format panel.
    setLayout(new GridBagLayout());
    super.add(lbl,              new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 5, 5), 0, 0));
    super.add(txtNumGroups,     new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 5, 5), 0, 0));
    super.add(btnGenerateGroups,new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 5, 5), 0, 0));
    super.add(btnShowPilotMeets,new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 5, 5), 0, 0));
    super.add(chkUseTeamProtection,   new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 5, 5), 0, 0));
    super.add(chkUseLetters,    new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 5, 5), 0, 0));
    super.add(scrollPane,       new GridBagConstraints(0, 1, 6, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 3, 3, 3), 0, 0));

    txtNumOptLoops.setMinimumSize(new Dimension(40, 20));
    txtNumOptLoops.setMaximumSize(new Dimension(40, 20));
    txtNumOptLoops.setPreferredSize(new Dimension(40, 20));
    txtNumOptLoops.setText("10");
    // These optimization controls start disabled; generateNewGroups sets their state from the
    // optimize box each time it shows the dialog.
    lblMaxOptLoops.setEnabled(false);
    txtNumOptLoops.setEnabled(false);
    chkStartFromCurrent.setEnabled(false);

    // Set up event listeners.
    chkOptimizeMatrix.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent e)
      {
        // Turning optimization off disables its trial count and start option, which generation
        // then ignores.
        boolean enabled = chkOptimizeMatrix.isSelected();
        lblMaxOptLoops.setEnabled(enabled);
        txtNumOptLoops.setEnabled(enabled);
        chkStartFromCurrent.setEnabled(enabled);
      }
    });

    // Changing team protection stores the choice and goes straight into a new generation, because
    // the minimum group count and the conflict rules both depend on it.
    chkUseTeamProtection.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent e)
      { GroupsPane.this.competition.setUseTeamProtection(chkUseTeamProtection.isSelected());
        GroupsPane.this.competition.setChangesMade(true);
        generateNewGroups();
      }
    });
    // mousePressed forwards to mouseReleased because Swing reports the popup trigger on press on
    // some platforms and on release on others.
    table.addMouseListener(new MouseAdapter()
    { public void mousePressed(MouseEvent e)
      { mouseReleased(e);
      }
      public void mouseReleased(MouseEvent e)
      { if (e.isPopupTrigger())
        { Point p = e.getPoint();
          int rowNumber = table.rowAtPoint(p);
          int[] selRows = table.getSelectedRows();
          boolean clickedInSelection = false;
          for (int i=0; i<selRows.length; i++)
          { if (rowNumber == selRows[i])
            { clickedInSelection = true;
              break;
            }
          }
          // A right-click outside the current selection first selects the clicked cell, so Copy
          // and Paste act on that cell instead of the old selection.
          if (!clickedInSelection)
          { table.clearSelection();
            table.getSelectionModel().setSelectionInterval(rowNumber, rowNumber);
            int colNumber = table.columnAtPoint(p);
            table.changeSelection(rowNumber, colNumber, false, false);
          }
          showPopupMenu(e);
        }
      }
    });
  }


  /*********************/
  /***  GUI methods  ***/
  /********************/

  private void useLettersForGroupNamesChanged()
  { competition.setUseLetterGroupNames(chkUseLetters.isSelected());
    // The model formats group numbers through the competition, so a full data-changed event is
    // enough to redraw them as letters or digits.
    tableModel.fireTableDataChanged();
    competition.setChangesMade(true);
  }


  /**
   * Validates the requested count, confirms with the user, then queues the actual generation.
   * Every rejection or cancel puts the field back to the competition's current maximum group
   * number.
   */
  private void generateNewGroups()
  { int numGroups = -1;
    // An unparsable entry leaves -1, which the range check below rejects.
    try { numGroups = Integer.parseInt(txtNumGroups.getText()); }
    catch (NumberFormatException e1) { }
    if (numGroups < 1 || numGroups > Competition.MAX_NUM_GROUPS)
    { JOptionPane.showMessageDialog(this,
          String.format("Invalid entry for the number of groups: \"%s\"\n" +
          "Enter an integer in the range 1...%d", 
          txtNumGroups.getText(), Competition.MAX_NUM_GROUPS), "Invalid Entry", JOptionPane.ERROR_MESSAGE);
      txtNumGroups.setText(String.valueOf(competition.getMaxGroupCount()));
      return;
    }
    // More groups than pilots would leave some group empty.
    if (numGroups > competition.getCompetitorCount())
    { JOptionPane.showMessageDialog(this,
          String.format("Number of groups cannot be above the number of pilots! (%s > %d)",
          txtNumGroups.getText(), competition.getCompetitorCount()), "Invalid Entry", JOptionPane.ERROR_MESSAGE);
      txtNumGroups.setText(String.valueOf(competition.getMaxGroupCount()));
      return;
    }

    // Check with the user.
    int reply = 0;
    JPanel panel = new JPanel(new GridBagLayout());
    // One group needs no draw, so it only asks a yes/no question. JOptionPane.YES_OPTION and
    // OK_OPTION share the same value, so the single check below covers both dialogs.
    if (numGroups == 1)
      reply = JOptionPane.showConfirmDialog(this, 
                "Entering \"1\" for number of groups resets all group assignments.\n" +
                "Do you want to clear all groups?",
                "Clear all goup assignments?", JOptionPane.YES_NO_OPTION);
    else
    { int minGroupCount = calcMinGroupCount();
      if (numGroups < minGroupCount)
      { JOptionPane.showMessageDialog(this, 
            String.format("Specified number of groups is not sufficient\n" +
            "due to the frequency conflicts and/or team sizes.\n" +
            "Minimum number of groups is %d\n", minGroupCount),
            "Insufficient number of groups specified",
            JOptionPane.ERROR_MESSAGE);
        txtNumGroups.setText(competition.getMaxGroupCount()+"");
        return;
      }
      // Matches the option controls to the optimize box before the dialog shows, since they start
      // disabled.
      boolean enabled = chkOptimizeMatrix.isSelected();
      lblMaxOptLoops.setEnabled(enabled);
      txtNumOptLoops.setEnabled(enabled);
      chkStartFromCurrent.setEnabled(enabled);
      panel.add(new JLabel("<html>" +
          "Generating a new matrix will overwrite all existing group assignments." +
          "<br>" +
          "Do you want to generate a new flight matrix?"),
          new GridBagConstraints(0,0, 2,1, 1.0,0.0, 
              GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      panel.add(chkOptimizeMatrix,
                new GridBagConstraints(0, 1, 2,1, 0.0,0.0,
                                       GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 0, 0, 0), 0, 0));
      panel.add(lblMaxOptLoops,
                new GridBagConstraints(0, 2, 1,1, 0.0,0.0,
                                       GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 23, 0, 0), 0, 0));
      panel.add(txtNumOptLoops,
          new GridBagConstraints(1, 2, 1,1, 0.0,0.0,
                                 GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0));
      // Starting from the current matrix is offered only when a multi-group matrix exists with the
      // same group count; otherwise a blank label holds the row and the option is cleared so it
      // cannot apply.
      if (competition.getMaxGroupCount() > 1 && numGroups == competition.getMaxGroupCount())
      { chkStartFromCurrent.setSelected(true);
        panel.add(chkStartFromCurrent,
                  new GridBagConstraints(0, 3, 2,1, 0.0,0.0,
                                         GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 20, 10, 0), 0, 0));
      }
      else
      { chkStartFromCurrent.setSelected(false);
        panel.add(new JLabel("  "),
                  new GridBagConstraints(0, 3, 2,1, 0.0,0.0,
                                         GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      }
      reply = JOptionPane.showConfirmDialog(this, panel,
                "Generate new flight matrix?", JOptionPane.OK_CANCEL_OPTION);
    }

    if (reply != JOptionPane.OK_OPTION)
    { txtNumGroups.setText(competition.getMaxGroupCount()+"");
      return;
    }

    // Generate the groups
    MeldeDex.editor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    // invokeLater runs the draw on the event thread after this handler returns. The wait cursor
    // stays until the finally block resets it, whatever the outcome.
    try
    { final int nGroups = numGroups;
      // A visible report would show stale counts, so it is hidden first and reopened with fresh
      // text after a multi-group draw.
      SwingUtilities.invokeLater(
        new Runnable()
        { public void run()
          { try
            { if (reportDlg != null && reportDlg.isVisible())
                reportDlg.setVisible(false);
              // The trial count is parsed only when optimizing; an invalid number ends with the
              // message below and no draw.
              boolean startFromCurrent = false;
              boolean optimize = chkOptimizeMatrix.isSelected();
              int numOptLoops = 0;
              if (optimize)
              { numOptLoops = Integer.parseInt(txtNumOptLoops.getText().trim());
                startFromCurrent = chkStartFromCurrent.isSelected();
              }
              generateGroups(nGroups, optimize, numOptLoops, startFromCurrent);
              if (competition.getMaxGroupCount() > 1)
                showPilotMeetings();
            }
            catch (NumberFormatException e)
            { JOptionPane.showMessageDialog(MeldeDex.editor(),
                "Invalid value entered for number of optimization trials",
                "Invalid Value", JOptionPane.ERROR_MESSAGE);
              return;
            }
            catch (Throwable t)
            { JOptionPane.showMessageDialog(MeldeDex.editor(),
                String.format("Internal error when generating flight matrix: \n\n%s", t.getLocalizedMessage()),
                      "Internal Error", JOptionPane.ERROR_MESSAGE);
              t.printStackTrace();
              return;
            }
            finally
            { MeldeDex.editor().setCursor(Cursor.getDefaultCursor());
              // Runs on every exit path, including the invalid-number and error returns, so the
              // competition is always marked changed.
              competition.setChangesMade(true);
            }
          }
        });
    }
    catch (Exception e1)
    { }
  }

  /* (non-Javadoc)
   * @see meldedex.AbstractMeldeDexEditorPanel#getTableModel()
   */
  @Override public AbstractTableModel getTableModel()
  { return tableModel;
  }

  /**
   * Columns are: row number, name, one per round, then a filler column. Widths are set here and
   * reapplied whenever the model structure changes, because a structure change rebuilds the
   * columns and loses the widths.
   */
  private void configurePanel()
  { table.getColumnModel().getColumn(0).setMinWidth(25);
    table.getColumnModel().getColumn(0).setPreferredWidth(25);
    table.getColumnModel().getColumn(1).setMinWidth(200);
    table.getColumnModel().getColumn(1).setPreferredWidth(200);
    // A short task name adds a second header line, see getColumnName, so the round columns get 50
    // instead of 40.
    int colWidth = 40;
    String shortTaskName = competition.getRoundTask(0).getShortName();
    if (shortTaskName != null && shortTaskName.length() != 0)
      colWidth = 50;
    // The loop runs to rounds+2, so it includes the filler column, which then gets a large
    // preferred width below.
    for (int i=2; i<=competition.getNumberOfRounds()+2; i++)
    { table.getColumnModel().getColumn(i).setMinWidth(colWidth);
      table.getColumnModel().getColumn(i).setPreferredWidth(colWidth);
    }
    table.getColumnModel().getColumn(competition.getNumberOfRounds()+2).setPreferredWidth(2000);
    // With no competitors the draw controls are disabled; the table stays usable.
    boolean enabled = competition.getCompetitorCount() > 0;
    lbl.setEnabled(enabled);
    txtNumGroups.setEnabled(enabled);
    btnGenerateGroups.setEnabled(enabled);
    chkUseLetters.setEnabled(enabled);
    btnShowPilotMeets.setEnabled(enabled);

    chkUseLetters.setSelected(competition.useLetterGroupNames());
    txtNumGroups.setText(competition.getMaxGroupCount()+"");

    // Team protection can only be chosen when the competition has teams; otherwise it is cleared
    // so Pilot and the report ignore teams.
    chkUseTeamProtection.setEnabled(competition.haveTeams() && enabled);
    if (!competition.haveTeams())
      chkUseTeamProtection.setSelected(false);
    else
      chkUseTeamProtection.setSelected(competition.isUseTeamProtection());

    setMultilineTableHeaders();
  }

  /**
   * Reapplies column widths and control states after the competition's data changes.
   */
  @Override public void dataChanged()
  { super.dataChanged();
    configurePanel();
  }

  /**
   * Computes the smallest group count that can keep conflicting pilots apart. For each pilot it
   * counts itself plus later pilots sharing its frequency, or its team when protected, and returns
   * the largest such count. Each pilot is compared only with later ones, so the first pilot of a
   * cluster sees the whole cluster.
   */
  private int calcMinGroupCount()
  { int compCount = competition.getCompetitorCount();
    int minGroupCount = 1;
    for (int c=0; c<compCount-1; c++)
    { String frequency = competition.getCompetitor(c).getProperty("Freq 1");
      String team = competition.getCompetitor(c).getTeamName();
      // An empty team disables the team branch, in the same way an empty frequency disables the
      // frequency branch.
      if (!chkUseTeamProtection.isSelected())
        team = "";
      int freqCount = 1;
      int teamCount = 1;
      // The else makes a pilot that shares both frequency and team count only toward the frequency
      // tally.
      for (int c2=c+1; c2<compCount; c2++)
      { if (!frequency.equals("") &&
            !frequency.startsWith("2.4") && !frequency.startsWith("2,4") &&
             frequency.equals(competition.getCompetitor(c2).getProperty("Freq 1")))
          freqCount++;
        else if (!team.equals("") && team.equals(competition.getCompetitor(c2).getTeamName()))
          teamCount++;
      }
      // Starts at 1, so with no conflicts, or with one or zero competitors, the result is 1.
      if (freqCount > minGroupCount)
        minGroupCount = freqCount;
      if (teamCount > minGroupCount)
        minGroupCount = teamCount;
    }
    return minGroupCount;
  }


  /***********************/
  /***  Inner classes  ***/
  /**********************/

  private class GroupsTableModel extends AbstractTableModel
  {
    /* (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#fireTableStructureChanged()
     */
    @Override public void fireTableStructureChanged()
    { super.fireTableStructureChanged();
      // Reruns configurePanel because a structure change (for example a different number of
      // rounds) recreates the table columns.
      configurePanel();
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    @Override public int getColumnCount()
    { return competition.getNumberOfRounds()+3;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getRowCount()
     */
    @Override public int getRowCount()
    { return competition.getCompetitorCount();
    }

    /* (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#getColumnName(int)
     */
    @Override public String getColumnName(int col)
    { if (col == 0)
        return "";
      // Round columns run from index 2 to rounds+1, and column 2 shows round 1. The final column
      // has an empty header.
      if (col == 1)
        return "Name";
      if (col <= competition.getNumberOfRounds()+1)
      { int roundIndex = col - 2;
        String shortTaskName = competition.getRoundTask(roundIndex).getShortName();
        if (shortTaskName == null || shortTaskName.length()==0)
          return String.format("%d", col-1);
        // The embedded newline is shown as a second header line by the multi-line headers set up
        // in configurePanel.
        return String.format("%d\n%s", col-1, shortTaskName);
      }
      return "";
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    @Override public Object getValueAt(int row, int col)
    { Competitor comp = competition.getCompetitor(row);
      // Every round cell shows the competitor's stored group number for round col-2, in letter or
      // digit form depending on the competition's setting.
      if (col == 0)
        return String.format("%d", row+1);
      if (col == 1)
        return comp.getFullName();
      // Only round columns hold values; the filler column is always empty.
      if (col <= competition.getNumberOfRounds()+1)
      { int groupNumber = competition.getCompetitor(row).getGroupNum(col-2);
        return competition.formatGroupNumberAsString(groupNumber);
      }
      return "";
    }

    /* (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
     */
    @Override public boolean isCellEditable(int row, int col)
    { if (col > 1 && col <= competition.getNumberOfRounds()+1)
        return true;
      // Only round cells can be edited; row number, name and filler are read only.
      return false;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#setValueAt(java.lang.Object, int, int)
     */
    @Override public void setValueAt(Object value, int row, int col)
    { int groupNumber = -1;
      // In letter mode the input is upper-cased and mapped to a number; a result of 0 or less
      // means it is not a known group letter. The valid range shown ends at entry 19 of
      // Competition.groupLetters.
      if (chkUseLetters.isSelected())
      { groupNumber = Competition.groupLetterToNumber(value.toString().toUpperCase());
        if (groupNumber <= 0)
        { JOptionPane.showMessageDialog(GroupsPane.this,
            String.format("Invalid entry for group name: \"%s\"\n" +
            "Group name must be a letter in the range \"A\"...\"%s\"", value.toString(),
            Competition.groupLetters.get(19)), "Invalid entry",
            JOptionPane.ERROR_MESSAGE);
          return;
        }
      }
      else
      { try { groupNumber = Integer.parseInt(value.toString()); }
        catch (NumberFormatException e) { }
        // In number mode anything outside 1..MAX_NUM_GROUPS, including unparsable text, is
        // rejected and the cell keeps its old value.
        if (groupNumber < 1 || groupNumber > Competition.MAX_NUM_GROUPS)
        { JOptionPane.showMessageDialog(GroupsPane.this,
            String.format("Invalid entry for group number: \"%s\"\n" +
            "Group number must be an integer in the range 1...%d", value, Competition.MAX_NUM_GROUPS),
          "Invalid entry", JOptionPane.ERROR_MESSAGE);
          return;
        }
      }
      // A manual edit changes a single cell and does not check frequency or team conflicts; the
      // report lists any conflict this creates.
      competition.getCompetitor(row).setGroupNum(col-2, groupNumber);
      fireTableDataChanged();
      // The start-list and times panes show the same assignments, so they are refreshed right
      // away.
      MeldeDex.editor().getStartListPane().updatePanel();
      MeldeDex.editor().getTimesPane().updatePanel();
      // The count field follows the highest group number now in use.
      txtNumGroups.setText(competition.getMaxGroupCount()+"");
      competition.setChangesMade(true);
    }
  }

  /**
   * Creates the report dialog once, then refreshes its text on each call. It opens sorted by
   * number of interactions, and the Sort menu can redo it by name.
   */
  private void showPilotMeetings()
  { if (reportDlg == null)
    { reportDlg = new JDialog((JFrame)this.getTopLevelAncestor(),
                              "MeldeDex: Pilot-pilot interactions report");
      reportDlg.setSize(600, 600);
      // On screens under 650 pixels high the dialog takes 90% of the height, e.g. 600 gives 540.
      Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
      if (screen.height < 650)
        reportDlg.setSize(600, (screen.height*9/10));
      reportDlg.setLocationRelativeTo(GroupsPane.this);

      textArea = new JTextArea(30, 20);
      textArea.setMargin(new Insets(10,10,10,10));
      textArea.setFont(new Font("Monospaced", Font.PLAIN, 13));
      textArea.setLineWrap(false);
      JScrollPane scrollPane = new JScrollPane(textArea, 
                               JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      textArea.setEditable(false);

      JMenuBar menuBar = new JMenuBar();
      JMenu fileMenu = new JMenu("File");
      menuBar.add(fileMenu);
      fileMenu.add(new JMenuItem(new AbstractAction("Close")
      { public void actionPerformed(ActionEvent e)
        { reportDlg.setVisible(false);
        }
      }));
      JMenu sortMenu = new JMenu("Sort");
      menuBar.add(sortMenu);
      sortMenu.add(new JMenuItem(new AbstractAction("Sort by pilot name")
      { public void actionPerformed(ActionEvent e)
        { textArea.setText(getPilotMeetingsAsText(true));
          textArea.setCaretPosition(0);
        }
      }));
      sortMenu.add(new JMenuItem(new AbstractAction("Sort by number of interactions")
      { public void actionPerformed(ActionEvent e)
        { textArea.setText(getPilotMeetingsAsText(false));
          textArea.setCaretPosition(0);
        }
      }));

      JPanel panel = new JPanel(new BorderLayout());
      panel.add(menuBar, BorderLayout.NORTH);
      panel.add(scrollPane, BorderLayout.CENTER);
      reportDlg.add(panel);
    }


    // getPilotMeetingsAsText may also pop up a conflicts warning before the report appears.
    textArea.setText(getPilotMeetingsAsText(false));
    textArea.setCaretPosition(0);
    reportDlg.setVisible(true);
  }

  // Build up map of pilot interactions.
  private String getPilotMeetingsAsText(boolean sortedByName)
  { pilotMeets = new HashMap<String,Integer>();
    // Recounts from the Competitor group numbers, not from a DrawMatrix, so manual edits show up.
    // For each round and each unordered pilot pair, a shared group number adds one to the pair's
    // count.
    int nRounds = competition.getNumberOfRounds();
    int nPilots = competition.getCompetitorCount();
    int roundIndex, index1, index2, group1, group2, maxKeyLength = 1;
    int nConflicts = 0;
    StringBuilder conflictsMsg = new StringBuilder();
    // Even a pair that never meets gets a key with 0, so the report lists every pair.
    for (roundIndex=0; roundIndex<nRounds; roundIndex++)
    { for (index1=0; index1<nPilots-1; index1++)
      { Competitor comp1 = competition.getCompetitor(index1);
        group1 = comp1.getGroupNum(roundIndex);
        for (index2=index1+1; index2<nPilots; index2++)
        { Competitor comp2 = competition.getCompetitor(index2);
          group2 = comp2.getGroupNum(roundIndex);
          // In name order both spellings of a pair are stored, so each pilot appears first on some
          // line; the statistics below halve their counts to make up for this.
          String key1 = comp1.getFullName() + " - " + comp2.getFullName();
          String key2 = comp2.getFullName() + " - " + comp1.getFullName();
          // A key is created only on the first round. Later rounds reuse it, so counts add up
          // across rounds.
          if (pilotMeets.get(key1) == null)
          { pilotMeets.put(key1, 0);
            if (sortedByName)
              pilotMeets.put(key2, 0);
          }
          if (key1.length() > maxKeyLength)
            maxKeyLength = key1.length();
          // Pilots sharing a group number are counted as meeting; the conflict checks below use
          // the same frequency exemptions as Pilot.
          if (group1 == group2)
          { int counter = pilotMeets.get(key1);
            counter++;
            pilotMeets.put(key1, counter);
            if (sortedByName)
              pilotMeets.put(key2, counter);

            String freq1 = comp1.getFrequency();
            String freq2 = comp2.getFrequency();
            String team1 = comp1.getTeamName();
            String team2 = comp2.getTeamName();
            // Only the first 10 conflicts are listed in detail.
            if (freq1 != null && !freq1.equals("") &&
                !freq1.startsWith("2.4") && !freq1.startsWith("2,4") &&
                freq1.equals(freq2))
            { if (++nConflicts <= 10)
              { String msg = String.format(
                  "Frequency conflict in round %d, group %d, pilots \"%s\" and \"%s\", frequency %s.\n",
                  roundIndex+1, group1, comp1.getFullName(), comp2.getFullName(), freq1);
                conflictsMsg.append(msg);
              }
            }
            // Team conflicts are counted only when team protection is on. A pair can add two
            // conflicts, one for frequency and one for team, and both count toward the limit of
            // ten detailed lines.
            if (chkUseTeamProtection.isSelected())
              if (team1 != null && !team1.equals("") && team1.equals(team2))
              { if (++nConflicts <= 10)
                { String msg = String.format(
                    "Team conflict in round %d, group %d, pilots \"%s\" and \"%s\", team \"%s\".\n",
                    roundIndex+1, group1, comp1.getFullName(), comp2.getFullName(), team1);
                conflictsMsg.append(msg);
                }
              }
          }
        }
      }
    }
    // The warning is raised on every call, including re-sorting from the menu.
    if (nConflicts > 0)
    { if (nConflicts > 10)
        conflictsMsg.append(String.format("...%d total conflicts\n", nConflicts));
      JOptionPane.showMessageDialog(this, conflictsMsg.toString(),
          "WARNING: team/channel conflicts detected", JOptionPane.ERROR_MESSAGE);
    }

    // Sorted by name, or by count from highest to lowest with ties broken by name.
    ArrayList<String> meetNames = new ArrayList<String>(pilotMeets.keySet());
    if (sortedByName)
      Collections.sort(meetNames);
    else
    { Collections.sort(meetNames,
        new Comparator<String>()
        { public int compare(String o1, String o2)
          { int n1 = pilotMeets.get(o1);
            int n2 = pilotMeets.get(o2);
            if (n1 == n2)
              return o1.compareTo(o2);
            if (n1 < n2)
              return 1;
            else
              return -1;
          }
        });
    }

    // Build up statistics.
    Collection<Integer> vals = pilotMeets.values();
    // stats[n] is the number of keys met n times, e.g. counts {0,2,2,1} give stats [1,1,2]. An
    // empty map gives a single zero entry.
    int[] stats = new int[(vals.isEmpty() ? 0 : Collections.max(vals))+1];
    for (Integer val : vals)
      stats[val]++;

    StringBuilder sb = new StringBuilder();
    sb.append("Statistics\n");
    for (int i=0; i<maxKeyLength+20; i++)
      sb.append("-");
    sb.append("\n");
    String formatStr = "%2d %-" + maxKeyLength + "s %-3d %s\n";
    // The statistics are printed from the highest count down. In name order every pair is stored
    // twice, so each tally is halved.
    int divider = (sortedByName) ? 2 : 1;
    for (int i=stats.length-1; i >= 0; i--)
      sb.append(String.format(formatStr, i, "pilot-pilot interactions", stats[i]/divider, "cases"));

    // Build up pilot-pilot interactions list;
    sb.append("\n\n");
    // Column widths come from the longest key, so the names and counts line up in the monospaced
    // text area.
    sb.append(String.format("%-" + (maxKeyLength+3) + "s %s\n", "Pilot names", "# interactions"));
    for (int i=0; i<maxKeyLength+20; i++)
      sb.append("-");
    sb.append("\n");
    formatStr = " %-" + (maxKeyLength+2) + "s %d\n";
    for (String meetName : meetNames)
      sb.append(String.format(formatStr, meetName, pilotMeets.get(meetName)));

    return sb.toString();
  }


  /*********************/
  /***  Draw methods  ***/
  /********************/

  private void generateGroups(int groupCount, boolean optimize, int numOptLoops, boolean startFromCurrent)
  { int c, r, roundCount = competition.getNumberOfRounds();
    // With one group every cell is set to 1 and no draw runs. Otherwise the count is raised to the
    // conflict minimum, the DrawMatrix writes its result into the Competitors, and fireChangeEvent
    // notifies listeners.
    int compCount = competition.getCompetitorCount();

    if (groupCount == 1)
    { for (c=0; c<compCount; c++)
        for (r=0; r<roundCount; r++)
          competition.getCompetitor(c).setGroupNum(r, 1);
      competition.fireChangeEvent();
      return;
    }

    // The team-protection checkbox goes straight into generation without the dialog's minimum
    // check, so the count is raised here as well.
    int minGroupCount = calcMinGroupCount();
    if (groupCount < minGroupCount)
      groupCount = minGroupCount;
    DrawMatrix drawMatrix = new DrawMatrix(competition, roundCount, groupCount);
    drawMatrix.generateMatrix(optimize, numOptLoops, startFromCurrent);
    competition.fireChangeEvent();
  }

  /**
   * Builds the Copy/Paste menu on the first right-click and reuses it afterwards. The accelerators
   * are only shown as hints in the menu.
   */
  protected void showPopupMenu(MouseEvent e)
  { if (popupMenu == null)
    { popupMenu = new JPopupMenu();
      copyMenuItem = new JMenuItem(new AbstractAction("Copy")
      { public void actionPerformed(ActionEvent e)
        { excelAdapter.copyAction();
        }
      });
      copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
      popupMenu.add(copyMenuItem);
      pasteMenuItem = new JMenuItem(new AbstractAction("Paste")
      { public void actionPerformed(ActionEvent e)
        { excelAdapter.pasteAction();
        }
      });
      pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
      popupMenu.add(pasteMenuItem);
    }
    popupMenu.show(e.getComponent(), e.getX(), e.getY());
  }


  /************************/
  /***  Inner classes   ***/
  /***********************/

  // Used for the duel draw computation.
  private class DrawGroup
  { private List<Pilot> pilotList = new ArrayList<Pilot>();

    /**
     * Both overloads reject a candidate that shares a checked frequency or a non-empty team with
     * any member.
     */
    private boolean canAddPilot(Pilot candidate)
    { return canAddPilot(candidate, null);
    }

    /**
     * doNotCheckPilot is skipped as if it had already left the group. That lets a swap test
     * whether the candidate could take that member's place.
     */
    private boolean canAddPilot(Pilot candidate, Pilot doNotCheckPilot)
    { String freq = candidate.getFrequency();
      String team = candidate.getTeam();
      for (Pilot pilot : pilotList)
      { if (pilot == doNotCheckPilot)
          continue;
        if (freq != null && freq.equals(pilot.getFrequency())) // null when the frequency is not checked
            return false;
        else if (team != null && !team.equals("") && team.equals(pilot.getTeam()))
          return false;
      }
      // An empty group, or one where only doNotCheckPilot conflicts, accepts the candidate.
      return true;
    }

    // Adds the pilot only if it causes no frequency or team conflict.
    private boolean addPilot(Pilot candidate)
    { if (!canAddPilot(candidate))
        return false;
      // Duels are recorded before the candidate joins the list, so it is paired only with the
      // existing members.
      candidate.addedToGroup(this);
      pilotList.add(candidate);
      return true;
    }

    /**
     * Takes this group's pairings out of the duel counts, then restores the member list, so the
     * same group can be added again later with DrawRound.addToMatrix.
     */
    private void removeFromMatrix()
    { ArrayList<Pilot> listCopy = new ArrayList<Pilot>(pilotList);
      // Each pilot is removed after its own decrements, so each pair is reduced once in each
      // direction. For members A, B and C: A undoes AB and AC, then B undoes BC.
      for (Iterator<Pilot> it = pilotList.iterator(); it.hasNext(); )
      { Pilot pilot = it.next();
        pilot.removedFromGroup(this);
        it.remove();
      }
      // Restoring the copy keeps the members without their duel counts.
      pilotList = listCopy;
    }
  }

  /**
   * One round of the draw: a list of groups that together cover the candidate pilots.
   */
  private class DrawRound
  { private List<DrawGroup> groups = new ArrayList<DrawGroup>();

    /**
     * Fills every group except the last one greedily. Every remaining candidate then goes into the
     * last group, so its size is whatever is left over.
     */
    private void generateGroups(List<Integer> groupSize, List<Pilot> pilotCandidates)
    { ArrayList<Integer> groupSizeCopy = new ArrayList<Integer>(groupSize);
      Integer lastGroupSize = groupSizeCopy.remove(groupSize.size()-1);
      for (Integer size : groupSizeCopy)
        groups.add(generateGroup(pilotCandidates, size));

      // When a candidate conflicts with the last group, the loop looks for a member of an earlier
      // group that the candidate can replace and that can itself move into the last group, then
      // swaps the two.
      DrawGroup lastGroup = new DrawGroup();
      lastGroup.addPilot(pilotCandidates.remove(0));
      for (Pilot pilot : pilotCandidates)
        if (!lastGroup.addPilot(pilot))
        { DrawGroup altGroup = null;
          Pilot altPilot = null;
          // A swap only happens if both checks pass, so conflict-free groups stay conflict-free.
          for (DrawGroup group : groups)
            for (Pilot swapPilot : group.pilotList)
              if (group.canAddPilot(pilot, swapPilot) && lastGroup.canAddPilot(swapPilot))
              { altGroup = group;
                altPilot = swapPilot;
                break;
              }
          // If no swap exists, an error is shown and the remaining candidates are not placed in
          // this round.
          if (altGroup == null || altPilot == null)
          { JOptionPane.showMessageDialog(GroupsPane.this, String.format(
            "Failed to resolve team/frequency conflict for pilot \"%s\". \n" +
            "Remove team or frequency conflicts, or increase number of groups.",
            pilot.competitor.getFullName()), "Team/frequency conflicts cannot be resolved",
            JOptionPane.ERROR_MESSAGE);
            break;
          }
          // The swapped-out pilot leaves the list first, so its duel counts are lowered only for
          // the members who stay.
          altGroup.pilotList.remove(altPilot);
          altPilot.removedFromGroup(altGroup);
          lastGroup.addPilot(altPilot);
          altGroup.addPilot(pilot);
        }
      // The last group is appended after the others; DrawMatrix.generateRound then shuffles the
      // group order.
      groups.add(lastGroup);
    }

    /**
     * Builds one group of up to groupSize pilots and removes them from the shared candidate list.
     */
    private DrawGroup generateGroup(List<Pilot> candidates, int groupSize)
    { DrawGroup group = new DrawGroup();

      // Orders candidates by getMinDuelCountWithSelectedPilots against the group being built, so
      // pilots who have met the members least, and do not conflict, come first.
      Comparator<Pilot> comparator = new Comparator<Pilot>()
      { public int compare(Pilot pilot1, Pilot pilot2)
        { int count1 = pilot1.getMinDuelCountWithSelectedPilots(group.pilotList);
          int count2 = pilot2.getMinDuelCountWithSelectedPilots(group.pilotList);
          if (count1 < count2)
            return -1;
          else if (count1 > count2)
            return 1;
          return 0;
        }
      };

      // Shuffling before each stable sort makes ties come out in random order, so trial rounds
      // differ.
      Collections.shuffle(candidates);
      Collections.sort(candidates);
      // The first pilot enters the list directly: an empty group has no duels to record and no
      // conflicts to check.
      group.pilotList.add(candidates.remove(0));

      // Each step adds the best-ranked candidate that addPilot accepts.
      for (int count=1; count<groupSize; count++)
      { Collections.shuffle(candidates);
        Collections.sort(candidates, comparator);
        Pilot addedPilot = null;
        for (Pilot pilot : candidates)
          if (group.addPilot(pilot))
          { addedPilot = pilot;
            break;
          }
        // If no candidate fits, addedPilot is null, nothing is removed, and the group stays
        // smaller, which leaves more pilots for the last group.
        candidates.remove(addedPilot);
      }

      return group;
    }

    /**
     * Undoes the duel counts of all groups while keeping their members, so DrawMatrix can score a
     * round and then put it back or drop it.
     */
    private void removeFromMatrix()
    { for (DrawGroup group : groups)
        group.removeFromMatrix();
    }

    // Registers the duels of all groups of this round.
    private void addToMatrix()
    {
      // Rebuilds each member list one pilot at a time, so addedToGroup pairs each pilot only with
      // the pilots before it. Each pair then gains exactly one meeting in each direction.
      for (DrawGroup group : groups)
      { List<Pilot> pilots = group.pilotList;
        group.pilotList = new ArrayList<Pilot>();
        for (Pilot pilot : pilots)
        { pilot.addedToGroup(group);
          group.pilotList.add(pilot);
        }
      }
    }
  }

  /**
   * Holds one Pilot per competitor and the list of rounds whose groups are currently counted in
   * the pilots' duel maps. Score, add and remove keep the two in step.
   */
  private class DrawMatrix
  { private List<Pilot> allPilots = new ArrayList<Pilot>();
    private List<DrawRound> rounds = new ArrayList<DrawRound>();
    private int nRounds;
    private int nGroups;

    /**
     * Every Pilot must exist before the duel maps are set up, because each map gets an entry for
     * all the other pilots.
     */
    private DrawMatrix(Competition competition, int nRounds, int nGroups)
    { for (Competitor competitor : competition.getCompetitorList())
        allPilots.add(new Pilot(competitor));
      this.nRounds = nRounds;
      this.nGroups = nGroups;

      for (Pilot pilot : allPilots)
        pilot.initializeDuels(allPilots);
    }

    /**
     * Lower is better. Each directed duel count adds (count - mid)^4, where mid is halfway between
     * the overall minimum and maximum count. For min 1 and max 3, mid is 2, so counts 1 and 3 add
     * 1 each and a count of 2 adds 0.
     */
    private double calculateTotalScore()
    { // Score grows with the spread of the duel counts around the middle of
      // their overall min/max range.
      int min = 100000;
      // Since each pilot's map covers every other pilot, min and max span all pairs.
      int max = 0;
      for (Pilot pilot : allPilots)
      { int min1 = pilot.getMinDuelsValue();
        int max1 = pilot.getMaxDuelsValue();
        if (min1 < min)
          min = min1;
        if (max1 > max)
          max = max1;
      }
      double median = 0.5*(max + min);
      double totalScore = 0;
      for (Pilot pilot : allPilots)
        for (Integer numDuels : pilot.duels.values())
        { double score = Math.pow(numDuels - median, 4);
          totalScore += score;
          if (numDuels == 0)
            totalScore += 1000; // Penalize pilot pairs that never meet.
        }

      // Penalize for team/frequency conflicts within each drawn group.
      for (DrawRound round : rounds)
      { for (DrawGroup group : round.groups)
        { for (Pilot pilot1 : group.pilotList)
          { for (Pilot pilot2 : group.pilotList)
            { if (pilot2 == pilot1)
                continue;
              String freq1 = pilot1.getFrequency();
              String freq2 = pilot2.getFrequency();
              String team1 = pilot1.getTeam();
              String team2 = pilot2.getTeam();
              if (freq1 != null && freq1.equals(freq2)) // a Pilot's frequency is null when it is not checked
                // Very high penalty so that conflicts are avoided.
                totalScore += 1000000;
              // Both orderings of a conflicting pair are visited, so each conflicting pair adds
              // twice the penalty, for frequency and for team separately.
              if (team1 != null && !team1.equals("") && team1.equals(team2))
                totalScore += 1000000;
            }
          }
        }
      }

      return totalScore;
    }

    /**
     * Draws a trial round from a fresh copy of all pilots. Adding pilots to groups has already
     * updated the duel counts. The round is appended to rounds so that calculateTotalScore
     * includes it; callers must pair this with removeRound.
     */
    private DrawRound generateRound(List<Integer> groupSize)
    { DrawRound round = new DrawRound();
      ArrayList<Pilot> pilots = new ArrayList<Pilot>(allPilots);
      round.generateGroups(groupSize, pilots);
      Collections.shuffle(round.groups); // Randomize the group order.
      rounds.add(round); // so that its conflicts count in its score
      return round;
    }

    /**
     * Puts a scored or rebuilt round back into the counts and appends it at the end of the list.
     */
    private void addRound(DrawRound aRound)
    { aRound.addToMatrix();
      rounds.add(aRound);
    }

    /**
     * Removes a round's duel counts and drops it from the list; its groups keep their members for
     * a possible later addRound.
     */
    private void removeRound(DrawRound aRound)
    { aRound.removeFromMatrix();
      rounds.remove(aRound);
    }

    /**
     * First builds nRounds rounds, either greedily or from the stored assignment. When optimizing,
     * it then repeatedly replaces the oldest round with the best of itself and several new trials.
     * Finally list positions become round indexes and group positions become group numbers.
     */
    private void generateMatrix(boolean optimize, int numOptLoops, boolean startFromCurrent)
    { final int MAX_TRIALS = 5;
      // Total loops are trials per round times rounds, e.g. 10 × 5 = 50.
      final int MAX_OPTIMIZATION_LOOPS = numOptLoops*nRounds;
      // The early-stop limit is 1000 per round, or half the loop total if that is larger. With 50
      // loops the limit is 5000, so the loop always runs to the end.
      int CONVERGENCE_TRIALS = 1000*nRounds;
      if (CONVERGENCE_TRIALS < MAX_OPTIMIZATION_LOOPS/2)
        CONVERGENCE_TRIALS = MAX_OPTIMIZATION_LOOPS/2;
      ArrayList<Integer> groupSize = new ArrayList<Integer>(nGroups);

      int r, iter;
      int nPilots = allPilots.size();
      // Integer division fixes each size before Math.round sees it, so sizes are floors of the
      // even share. For 10 pilots in 3 groups: 10/3 = 3, then 7/2 = 3, then the last group gets 4.
      for (int i=nGroups; i>0; i--)
      { int size = Math.round(nPilots/i);
        groupSize.add(size);
        nPilots -= size;
      }

      // Build up a round-by-round 'greedy' matrix, picking the best of several trial
      // rounds, or start from the existing matrix when optimizing and requested.
      if (!optimize || !startFromCurrent)
      { for (r=0; r<nRounds; r++)
        { HashMap<Double, DrawRound> trialRounds = new HashMap<Double, DrawRound>();
          // Each trial is scored against the rounds already accepted and then removed, so only the
          // winner stays in the counts. A trial whose score equals an earlier one replaces it in
          // the map.
          for (int trial=1; trial<=MAX_TRIALS; trial++)
          { DrawRound aRound = generateRound(groupSize);
            double score = calculateTotalScore();
            trialRounds.put(score, aRound);
            removeRound(aRound);
          }

          // The lowest score wins and is added back with its duels.
          Double minScore = Collections.min(trialRounds.keySet());
          DrawRound bestRound = trialRounds.get(minScore);
          addRound(bestRound);
        }
      }
      else
      { // Start from existing matrix.
        // Rebuilds rounds from the stored group numbers 1..nGroups; pilots with any other number
        // are left out of that round.
        for (r=0; r<nRounds; r++)
        { DrawRound aRound = new DrawRound();
          for (int grpNum=1; grpNum<=nGroups; grpNum++)
          { DrawGroup group = new DrawGroup();
            for (Pilot pilot : allPilots)
              if (pilot.competitor.getGroupNum(r) == grpNum)
                group.pilotList.add(pilot);
            aRound.groups.add(group);
          }
          addRound(aRound);
        }
      }

      double initScore = calculateTotalScore();
      // Optimize the matrix by repeatedly replacing the oldest round with the
      // best-scoring of the current round and several new trial rounds.
      if (optimize)
      { int counter = 0;
        boolean terminated = false;
        for (iter=0; iter<MAX_OPTIMIZATION_LOOPS; iter++)
        { HashMap<Double, DrawRound> trialRounds = new HashMap<Double, DrawRound>();

          // Rounds are added at the end, so index 0 is always the round that has gone longest
          // without being redrawn, and successive loops cycle through all rounds.
          DrawRound aRound = rounds.get(0);
          initScore = calculateTotalScore();
          // The current round is scored while it is still in the matrix, so keeping it is one of
          // the options and the score can never get worse.
          trialRounds.put(initScore, aRound); // Original round is a valid trial round.
          removeRound(aRound);

          // New trial rounds are scored against the other nRounds-1 rounds plus themselves.
          for (int trial=1; trial<=MAX_TRIALS; trial++)
          { aRound = generateRound(groupSize);
            double score = calculateTotalScore();
            trialRounds.put(score, aRound);
            removeRound(aRound);
          }

          // The winner is appended, whether it is the original or a new trial.
          Double minScore = Collections.min(trialRounds.keySet());
          DrawRound bestRound = trialRounds.get(minScore);
          addRound(bestRound);

          // The counter counts loops in a row without a strict improvement. The message divides
          // the limit by the number of rounds to report it per round.
          if (minScore < initScore)
            counter = 0;
          else if (++counter > CONVERGENCE_TRIALS)
          { JOptionPane.showMessageDialog(GroupsPane.this,
                String.format(
                    "No matrix score improvement in the last %d trials. Optimization terminated.\n" +
                    "Re-start optimization from a random matrix if desired.",
                CONVERGENCE_TRIALS/nRounds),
                "Optimization terminated", JOptionPane.INFORMATION_MESSAGE);
            terminated = true;
            break;
          }
        }
      }

      // Save generated flight matrix back to Competition.
      int roundIndex = 0;
      // Rounds may have moved around during optimization; the stored round index follows the
      // current list order. Group numbers follow the order of groups inside each round, which
      // generateRound shuffled.
      for (DrawRound round : rounds)
      { int groupNum = 1;
        for (DrawGroup group : round.groups)
        { for (Pilot pilot : group.pilotList)
            pilot.competitor.setGroupNum(roundIndex, groupNum);
          groupNum++;
        }
        roundIndex++;
      }
    }
  }
}
