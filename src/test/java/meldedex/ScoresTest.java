/*
 * Compares whole rows of the Total Scores and Team Scores table models for the contest from
 * Gui.contest with expected strings built by row().
 */
package meldedex;

import static org.junit.Assert.assertEquals;

import javax.swing.table.TableModel;

import org.junit.Test;

/** Total Scores and Team Scores tabs. */
public class ScoresTest {

	/**
	 * Joins each column's value with a trailing bar, as in "1|Eva Falk|…|". A null cell appears as
	 * "null", because StringBuilder.append writes it that way.
	 */
	private static String row(TableModel model, int row) {
		StringBuilder line = new StringBuilder();
		for (int col = 0; col < model.getColumnCount(); col++) line.append(model.getValueAt(row, col)).append('|');
		return line.toString();
	}

	@Test
	public void totalScoresListThePilotsInFinishingOrderWithDropsPenaltiesAndPercents() throws Exception {
		MeldeDex editor = Gui.start();
		Gui.contest();
		Gui.tab("Total Scores");
		TableModel totals = editor.getTotalPane().getTableModel();
		assertEquals(11, totals.getColumnCount());
		assertEquals("1\nL1x5", totals.getColumnName(2));
		assertEquals("Percent", totals.getColumnName(9));
		assertEquals("1|Eva Falk|(1000)|1000|1000|1000|1000||4000.0|100.00||", row(totals, 0));
		// The bracketed 714 is Dan's dropped round. The rest sum to 867 + 846 + 818 + 1000 = 3531,
		// which is 88.28 percent of the leader's 4000.
		assertEquals("3|Dan Eck|867|846|818|1000|(714)||3531.0|88.28||", row(totals, 2));
		// Anna's kept rounds sum to 2981, and her 100 penalty from round 3 brings her total down
		// to 2881.
		assertEquals("6|Anna Berg|714|667|600|1000|(333)|100 (3)|2881.0|72.03||", row(totals, 5));
	}

	@Test
	public void teamScoresSumTheirPilotsAndAreSortedByTeamScore() throws Exception {
		MeldeDex editor = Gui.start();
		Gui.contest();
		Gui.tab("Team Scores");
		TableModel teams = editor.getTeamsPane().getTableModel();
		assertEquals(5, teams.getRowCount());
		assertEquals("1|Blue|Dan Eck|3,531.0|7,531.0|null|", row(teams, 0));
		// A team's second pilot has a row with null rank and null team. Blue's total is 3531 +
		// 4000 = 7531.
		assertEquals("null|null|Eva Falk|4,000.0|null|null|", row(teams, 1));
		assertEquals("2|Red|Anna Berg|2,881.0|5,942.0|null|", row(teams, 3));
	}
}
