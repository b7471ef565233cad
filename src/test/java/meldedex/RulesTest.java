/*
 * Checks the scoring rules directly on Competition and Competitor objects, without going through a
 * tab. start() runs before each test and takes the competition of the editor it opens. pilot()
 * adds a pilot and puts it in one group for every existing round, so pilots are scored together
 * only when they are given the same group number. Most model changes run inside Gui.onEdt.
 */
package meldedex;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The scoring rules that the Round Scores, Total Scores and Team Scores jobs rest on. */
public class RulesTest {

	private Competition c;

	@Before
	public void start() throws Exception {
		Gui.start();
		c = MeldeDex.editor.getCompetition();
	}

	/**
	 * Rounds are counted when this is called, so setNumberOfRounds has to come before pilot(), as
	 * the tests do.
	 */
	private Competitor pilot(String name, int group) {
		Competitor p = new Competitor(c, name, "");
		c.addCompetitor(p);
		for (int r = 0; r < c.getNumberOfRounds(); r++) p.setGroupNum(r, group);
		return p;
	}

	@Test
	public void dropRuleFollowsTheF3KRuleNoneOrAFixedCount() throws Exception {
		Gui.onEdt(() -> {
			c.setNumberOfRounds(6);
			Competitor p = pilot("Anna", 1);
			// Four flown rounds, one short of the five needed for a drop.
			for (int r = 0; r < 4; r++) p.setTaskTime(r, 0, 60);
			assertEquals(0, c.getDiscardCount()); // F3K rule: no drop before 5 rounds
			p.setTaskTime(4, 0, 60);
			assertEquals(1, c.getDiscardCount());
			c.setMaxDroppedScores(0);
			assertEquals(0, c.getDiscardCount());
			c.setMaxDroppedScores(2);
			assertEquals(2, c.getDiscardCount());
			c.setMaxDroppedScores(5); // never more than all but one flown round
			// Five rounds have been flown, and all but one of them is 4.
			assertEquals(4, c.getDiscardCount());
		});
	}

	@Test
	public void bestTimeOfTheGroupScores1000AndTheOthersTheirShare() throws Exception {
		Gui.onEdt(() -> {
			Competitor a = pilot("Anna", 1), b = pilot("Ben", 1), other = pilot("Cara", 2);
			// Anna and Ben share group 1, so Ben gets 150 / 200 × 1000 = 750. Cara is alone in
			// group 2 and scores 1000.
			a.setTaskTime(0, 0, 200);
			b.setTaskTime(0, 0, 150);
			other.setTaskTime(0, 0, 50);
			assertEquals(1000, a.getRoundScore(0), 0);
			assertEquals(750, b.getRoundScore(0), 0);
			assertEquals(1000, other.getRoundScore(0), 0); // scored within its own group
			b.setTaskTime(0, 0, 133); // F3K scores are rounded
			assertEquals(665, b.getRoundScore(0), 0);
		});
	}

	@Test
	public void ladderPokerAndSpeedTasksScoreByTheirOwnRules() throws Exception {
		Gui.onEdt(() -> {
			c.setRoundTask(0, Task.taskPool.get(7)); // "D" ladder 30, 45, 60, ...
			c.setRoundTask(1, Task.taskPool.get(8)); // "E" poker, no time cut
			c.setRoundTask(2, Task.taskPool.get(24)); // speed, times in 1/100 s
			Competitor a = pilot("Anna", 1), b = pilot("Ben", 1);
			a.setTaskTime(0, 2, 75); // a later ladder step fills the earlier ones, cut at its target
			assertEquals(30 + 45 + 60, a.getTaskTotalTime(0), 0);
			a.setTaskTime(0, 1, -1); // a missed step ends the ladder
			assertEquals(30, a.getTaskTotalTime(0), 0);
			b.setTaskTime(0, 0, 30);
			// After the missed step, Anna's ladder totals 30, equal to Ben's 30, so she still
			// scores 1000.
			assertEquals(1000, a.getRoundScore(0), 0);

			a.setTaskTime(1, 0, 400);
			// 400 s is kept whole, with no cut to a task maximum.
			assertEquals(400, a.getTaskTotalTime(1), 0);

			a.setTaskTime(2, 0, 2000);
			b.setTaskTime(2, 0, 2500);
			assertEquals(1000, a.getRoundScore(2), 0); // the fastest wins
			// The slower time scores fastest / own × 1000, that is 2000 / 2500 × 1000 = 800.
			assertEquals(800, b.getRoundScore(2), 0);
		});
	}

	@Test
	public void alesScoresNormalizedTimePlusLandingPointsAndPenalizesOvertime() throws Exception {
		Gui.onEdt(() -> c.setRoundTask(0, Task.taskPool.get(19))); // 7:00 ALES
		Gui.onEdt(() -> {
			Competitor a = pilot("Anna", 1), b = pilot("Ben", 1);
			a.setTaskTime(0, 0, 420);
			a.setTaskTime(0, 1, 50);
			b.setTaskTime(0, 0, 430); // 10 s over the maximum counts 10 s less
			b.setTaskTime(0, 1, 30);
			assertEquals(410, b.getTaskTotalTime(0), 0);
			// Anna gets 420 / 420 × 1000 + 50 landing points = 1050. Ben's reduced 410 s is
			// normalized against her 420 s, and his 30 points are added.
			assertEquals(1050, a.getRoundScore(0), 0.01);
			assertEquals(410 * 1000.0 / 420 + 30, b.getRoundScore(0), 0.01);
		});
	}

	@Test
	public void aTaskSavedWithoutCodedNameGetsThePoolTaskOfItsWindowAndFlights() {
		// The coded name is null here, so it is derived: a 600 s window with two flights gives
		// f3k_l2, and the F5J 10:00 window gives f5j_10.
		Task deuce10 = new Task(Task.TASK_TYPE_F3K, null, "\"L\" - Deuce in 10:00", "Deuce", "", new int[] { 0, 0 }, null, 600, false, null, null, null, null, true);
		assertEquals("f3k_l2", deuce10.getCodedName());
		Task f5j = new Task(Task.TASK_TYPE_F5J, null, "F5J - 10:00 window", "10:00", "", new int[] { 600, 0, 0 }, null, 0, false, null, null, null, null, false);
		assertEquals("f5j_10", f5j.getCodedName());
	}

	@Test
	public void equalTotalsAreBrokenByTheDroppedScores() throws Exception {
		Gui.onEdt(() -> {
			c.setNumberOfRounds(5);
			// Cara's 100 s in every round scores 1000 each time. Ben scores 600, 600, 400, 400 and
			// 200; Anna scores 500, 500, 500, 500 and 300. Five rounds give one drop, so Ben's
			// 2200 − 200 and Anna's 2300 − 300 both come to 2000.
			int[] benTimes = { 60, 60, 40, 40, 20 }, annaTimes = { 50, 50, 50, 50, 30 };
			Competitor ben = pilot("Ben", 1), anna = pilot("Anna", 1), best = pilot("Cara", 1);
			for (int r = 0; r < 5; r++) {
				c.setRoundTask(r, Task.taskPool.get(0));
				best.setTaskTime(r, 0, 100);
				ben.setTaskTime(r, 0, benTimes[r]);
				anna.setTaskTime(r, 0, annaTimes[r]);
			}
			assertEquals(2000, ben.calculateTotalScore(), 0);
			assertEquals(2000, anna.calculateTotalScore(), 0);
			assertEquals(best, c.getCompetitorAtPosition(0));
			assertEquals(anna, c.getCompetitorAtPosition(1)); // her dropped 300 beats his dropped 200
			assertEquals(ben, c.getCompetitorAtPosition(2));
		});
	}
}
