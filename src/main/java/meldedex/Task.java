/*
 * Describes one flying task of a competition: its flight count, per-flight maximum and minimum
 * time cuts in seconds, working window, scorecard tips, playlist and scoring flags. A static pool
 * of predefined tasks is built once when the class loads. It holds F3K tasks, ALES/TD and F5J
 * duration tasks and one speed task, in a fixed order that getCodedName relies on by index.
 * Scoring and entry code reads the cuts through getMaxTimeCut and getMinTimeCut, where zero means
 * no cut, and asks the type predicates which extra scores apply. getScoreCardTextTips reads the
 * current competition through MeldeDex.editor(), so that editor must be set up before it is
 * called.
 */
package meldedex;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Instances come only from the single full constructor. The playlist constants used in the pool
 * are not declared here, so they come in through the implemented AudioConstants interface.
 */
public class Task implements Serializable, AudioConstants {

	/**
	 * Fixed serial version for saved tasks. The static taskPool is never part of a serialized
	 * instance, because static fields are not serialized.
	 */
	private static final long serialVersionUID = 1L;
	private String name;								// medium long name
	private String shortName;						// very short task name used in the competition table
	/**
	 * Always equal to maxTimes.length, set by the constructor and capped at MAX_FLIGHT_TIMES.
	 */
	private int numFlights;
	/**
	 * One entry per flight. A zero entry also means no cut, as used for the poker targets, the
	 * deuce flights and the landing and altitude columns. It is never null on a constructed task,
	 * because the constructor reads its length.
	 */
	private int[] maxTimes;					// max times in seconds for flight times. If null, no cut.
	/**
	 * Only the ladder task sets this, to the same values as its maxTimes, so each rung has equal
	 * minimum and maximum cuts.
	 */
	private int[] minTimes;					// min times in seconds for flight times. If null, no cut.
	private String longName;							// long name
	/**
	 * Indexed like the flights; getScoreCardTextTips chooses between this array and the
	 * seconds-only one.
	 */
	private String[] scoreCardTextTips;	// text tips for the flight times scorecard
	/**
	 * Null for the poker, deuce, F5J and speed tasks in the pool, which leaves them with only the
	 * array above.
	 */
	private String[] scoreCardTextTipsSecondsOnly;	// same as above, but only shows seconds
	/**
	 * The constructor always overwrites this initial value. Pool tasks use 0 here for the all-up,
	 * ALES/TD, F5J and speed tasks.
	 */
	private int windowTime = 10 * 60;		// task window time in seconds.
	/**
	 * True only for the "D" ladder in the pool.
	 */
	private boolean isLadderTask;				// task is a ladder and supports flight time auto increment
	private String[] playList;					// array of audio filenames on how to perform the task
	/**
	 * Set only for the ALES/TD and F5J tasks, naming the time, landing and, for F5J, altitude
	 * columns; null for the others.
	 */
	private String[] flightTimesColumnTitles; // array of table headers/column titles when entering flight times
	/**
	 * True only for the two deuce tasks in the pool.
	 */
	private boolean isShortestFlightTask;	// scored with the lowest flight as final score
	/**
	 * The pool gives each task a key such as "f3k_a". If it is null, getCodedName derives one from
	 * the pool.
	 */
	private String codedName;  // short unique name for code
	/**
	 * Holds one of the TASK_TYPE_* codes. The constructor always overwrites this default, and the
	 * predicates below branch on it.
	 */
	private int taskType = TASK_TYPE_F3K;
	
	// static pool of tasks
	public static ArrayList<Task> taskPool = new ArrayList<Task>();
	
	/**
	 * Upper bound on maxTimes.length checked by the constructor. The longest pool task, the
	 * ladder, has 7 flights.
	 */
	public static final int MAX_FLIGHT_TIMES = 20;
	/**
	 * Type codes stored in taskType and compared by isSpeedTask, hasLandingScore,
	 * isLandingScoredSeparately and the isF3K/isF5J/isAlesTd predicates.
	 */
	public static final int TASK_TYPE_F3K = 0;
	public static final int TASK_TYPE_F5J = 1;
	public static final int TASK_TYPE_ALES_TD = 2;
	public static final int TASK_TYPE_SPEED = 3;

	// initialize the task pool
	static {
		// "A" - Last 5:00 in 7:00 window
		taskPool.add(new Task(TASK_TYPE_F3K, "f3k_a", "\"A\" - Last 5:00 in 7:00", "L1x5", "Last flight, 5:00 max, 7:00 window", 
				new int[] { 300}, null, 420, false, new String[] { "Max=5:00" }, new String[] { "Max=300s" }, new String[] { DESCRIPTION_TASK_A_LAST_FLIGHT_7_MIN_WINDOW, WINDOW_3_MIN_PREP_7_MIN_WORKING_30_SEC_LANDING }, null, false));
		// "A" - Last 5:00 in 10:00 window
		taskPool.add(new Task(TASK_TYPE_F3K, "f3k_a2", "\"A\" - Last 5:00 in 10:00", "L1x5", "Last flight, 5:00 max, 10:00 window", 
				new int[] { 300}, null, 600, false, new String[] { "Max=5:00" }, new String[] { "Max=300s" }, new String[] { DESCRIPTION_TASK_A_LAST_FLIGHT_10_MIN_WINDOW, WINDOW_3_MIN_PREP_10_MIN_WORKING_30_SEC_LANDING }, null, false));
		// "B" Last 2 x 4:00 in 10:00 window
		taskPool.add(new Task(TASK_TYPE_F3K, "f3k_b", "\"B\" - Last 2 x 4:00", "L2x4", "Last 2 flights, 4:00 max, 10:00 window", 
				new int[] { 240, 240 }, null, 600, false, new String[] { "Max=4:00", "Max=4:00" }, new String[] { "Max=240s", "Max=240s" }, new String[] { DESCRIPTION_TASK_B_LAST_TWO_4_MIN, WINDOW_3_MIN_PREP_10_MIN_WORKING_30_SEC_LANDING }, null, false));
		// "B" - Last 2 x 3:00 in 7:00 window
		taskPool.add(new Task(TASK_TYPE_F3K, "f3k_b2", "\"B\" - Last 2 x 3:00", "L2x3", "Last 2 flights, 3:00 max, 7:00 window", 
				new int[] { 180, 180 }, null, 420, false, new String[] { "Max=3:00", "Max=3:00" }, new String[] { "Max=180s", "Max=180s" }, new String[] { DESCRIPTION_TASK_B_LAST_TWO_3_MIN, WINDOW_3_MIN_PREP_7_MIN_WORKING_30_SEC_LANDING }, null, false));		
		// "C" All up 3 x 3:00
		taskPool.add(new Task(TASK_TYPE_F3K, "f3k_c", "\"C\" - All up 3 x 3:00", "AUp", "All up, 3 flights, 3:00 max", 
				new int[] { 180, 180, 180}, null, 0, false, new String[] { "Max=3:00", "Max=3:00", "Max=3:00" }, new String[] { "Max=180s", "Max=180s", "Max=180s" }, new String[] { DESCRIPTION_TASK_C_ALL_UP_3_FLIGHTS, WINDOW_3_MIN_PREP_3_MIN_ALL_UP_30_SEC_LANDING, WINDOW_1_MIN_PREP_3_MIN_ALL_UP_30_SEC_LANDING, WINDOW_1_MIN_PREP_3_MIN_ALL_UP_30_SEC_LANDING}, null, false));
		// "C" All up 4 x 3:00
		taskPool.add(new Task(TASK_TYPE_F3K, "f3k_c2", "\"C\" - All up 4 x 3:00", "AUp4", "All up, 4 flights, 3:00 max", 
				new int[] { 180, 180, 180, 180 }, null, 0, false, new String[] { "Max=3:00", "Max=3:00", "Max=3:00", "Max=3:00" }, new String[] { "Max=180s", "Max=180s", "Max=180s", "Max=180s" }, new String[] { DESCRIPTION_TASK_C_ALL_UP_3_FLIGHTS, WINDOW_3_MIN_PREP_3_MIN_ALL_UP_30_SEC_LANDING, WINDOW_1_MIN_PREP_3_MIN_ALL_UP_30_SEC_LANDING, WINDOW_1_MIN_PREP_3_MIN_ALL_UP_30_SEC_LANDING, WINDOW_1_MIN_PREP_3_MIN_ALL_UP_30_SEC_LANDING }, null, false));
		// "C" All up 5 x 3:00
		taskPool.add(new Task(TASK_TYPE_F3K, "f3k_c3", "\"C\" - All up 5 x 3:00", "AUp5", "All up, 5 flights, 3:00 max", 
				new int[] { 180, 180, 180, 180, 180 }, null, 0, false, new String[] { "Max=3:00", "Max=3:00", "Max=3:00", "Max=3:00", "Max=3:00" }, new String[] { "Max=180s", "Max=180s", "Max=180s", "Max=180s", "Max=180s" }, new String[] { DESCRIPTION_TASK_C_ALL_UP_3_FLIGHTS, WINDOW_3_MIN_PREP_3_MIN_ALL_UP_30_SEC_LANDING, WINDOW_1_MIN_PREP_3_MIN_ALL_UP_30_SEC_LANDING, WINDOW_1_MIN_PREP_3_MIN_ALL_UP_30_SEC_LANDING, WINDOW_1_MIN_PREP_3_MIN_ALL_UP_30_SEC_LANDING, WINDOW_1_MIN_PREP_3_MIN_ALL_UP_30_SEC_LANDING }, null, false));
		// "D" Ladder @ +15 sec seconds
		taskPool.add(new Task(TASK_TYPE_F3K, "f3k_d", "\"D\" - Ladder +15 sec", "Laddr", "Increasing times - 0:30, 0:45, 1:00, 1:15, 1:30, 1:45, 2:00, in 10:00 window", 
				new int[] { 1 * 30, 3 * 15, 4 * 15, 5 * 15, 6 * 15, 7 * 15, 8 * 15 }, 
				new int[] { 1 * 30, 3 * 15, 4 * 15, 5 * 15, 6 * 15, 7 * 15, 8 * 15 }, 
				10 * 60, true, new String[] { "0:30", "0:45", "1:00", "1:15", "1:30", "1:45", "2:00" }, 
				new String[] { "30s", "45s", "60s", "75s", "90s", "105s", "120s" }, new String[] { DESCRIPTION_TASK_D_LADDER, WINDOW_3_MIN_PREP_10_MIN_WORKING_30_SEC_LANDING}, null, false));
		// "E" - Poker
		taskPool.add(new Task(TASK_TYPE_F3K, "f3k_e", "\"E\" - Poker", "Poker", "Poker, 5 self nominated targets, 10:00 window", 
				new int[] { 0, 0, 0, 0, 0 }, null, 10 * 60, false, new String[] { "Target #1", "Target #2", "Target #3", "Target #4", "Target #5" }, null, new String[] { DESCRIPTION_TASK_E_POKER, WINDOW_3_MIN_PREP_10_MIN_POKER_30_SEC_LANDING }, null, false));
		// "F" - Best 3 of 6
		// NB There are special rules for this task. Can launch 6 times, but only count the best 3 flights.
		taskPool.add(new Task(TASK_TYPE_F3K, "f3k_f", "\"F\" - Best 3 of 6", "3of6", "Best 3 flights, 3:00 max, 6 launches only, 10:00 window", 
				new int[] { 3*60, 3*60, 3*60 }, null, 10 * 60, false, new String[] { "Max=3:00", "Max=3:00", "Max=3:00" }, new String[] { "Max=180s", "Max=180s", "Max=180s" }, new String[] { DESCRIPTION_TASK_F_3_OF_6, WINDOW_3_MIN_PREP_10_MIN_WORKING_30_SEC_LANDING}, null, false));
		// "G" - Best 5 x 2:00
		taskPool.add(new Task(TASK_TYPE_F3K, "f3k_g", "\"G\" - Best 5 x 2:00", "5x2.0", "Best 5 flights, 2:00 max, 10:00 window", 
				new int[] { 2*60, 2*60, 2*60, 2*60, 2*60 }, null, 10 * 60, false, new String[] { "Max=2:00", "Max=2:00", "Max=2:00", "Max=2:00", "Max=2:00" }, new String[] { "Max=120s", "Max=120s", "Max=120s", "Max=120s", "Max=120s" }, new String[] { DESCRIPTION_TASK_G_5X2, WINDOW_3_MIN_PREP_10_MIN_WORKING_30_SEC_LANDING }, null, false));
		// "H" - 1:00, 2:00, 3:00, 4:00
		taskPool.add(new Task(TASK_TYPE_F3K, "f3k_h", "\"H\" - 1:00, 2:00, 3:00, 4:00", "1234", "Best 4 flights, 1:00, 2:00, 3:00, 4:00 max in any order, 10:00 window", 
				new int[] { 1*60, 2*60, 3*60, 4*60 }, null, 10 * 60, false, new String[] { "Max=1:00", "Max=2:00", "Max=3:00", "Max=4:00" }, new String[] { "Max=60s", "Max=120s", "Max=180s", "Max=240s" }, new String[] { DESCRIPTION_TASK_H_1_2_3_4, WINDOW_3_MIN_PREP_10_MIN_WORKING_30_SEC_LANDING }, null, false));
		// "I" - Best 3 x 200s
		taskPool.add(new Task(TASK_TYPE_F3K, "f3k_i", "\"I\" - Best 3 x 200s", "3200", "Best 3 flights, 200s (3:20) max, 10:00 window", 
				new int[] { 200, 200, 200}, null, 10 * 60, false, new String[] { "Max=3:20", "Max=3:20", "Max=3:20" }, new String[] { "Max=200s", "Max=200s", "Max=200s" }, new String[] { DESCRIPTION_TASK_I_3X200, WINDOW_3_MIN_PREP_10_MIN_WORKING_30_SEC_LANDING }, null, false));
		// "J" - Last 3 x 3:00
		taskPool.add(new Task(TASK_TYPE_F3K, "f3k_j", "\"J\" - Last 3 x 3:00", "L3x3", "Last 3 flights, 3:00 max, 10:00 window", 
				new int[] { 3*60, 3*60, 3*60 }, null, 10 * 60, false, new String[] { "Max=3:00", "Max=3:00", "Max=3:00" }, new String[] { "Max=180s", "Max=180s", "Max=180s" }, new String[] { DESCRIPTION_TASK_J_LAST_THREE_3_MIN, WINDOW_3_MIN_PREP_10_MIN_WORKING_30_SEC_LANDING }, null, false));		
		// "K" - Big Ladder, 5 flights only
		taskPool.add(new Task(TASK_TYPE_F3K, "f3k_k", "\"K\" - Big Ladder", "BLddr", "Big Ladder - 5 flights only, 1:00, 1:30, 2:00, 2:30, 3:00 targets, 10:00 window", 
				new int[] { 1 * 60, 90, 2 * 60, 150, 3 * 60 }, null, 
				10 * 60, false, new String[] { "Max=1:00", "Max=1:30", "Max=2:00", "Max=2:30", "Max=3:00" }, 
				new String[] { "Max=60s", "Max=90s", "Max=120s", "Max=150s", "Max=180s" }, new String[] { DESCRIPTION_TASK_M_BIG_LADDER, WINDOW_3_MIN_PREP_10_MIN_WORKING_30_SEC_LANDING }, null, false));
		// "L" - Deuce in 7:00
		taskPool.add(new Task(TASK_TYPE_F3K, "f3k_l", "\"L\" - Deuce in 7:00", "Deuce", "Deuce - Lowest flight of 2 flights, 7:00 window (non-F3K)", 
				new int[] { 0, 0 }, null, 7 * 60, false, new String[] { "Flight #1", "Flight #2" }, null, new String[] { DESCRIPTION_TASK_K_LOWEST_FLIGHT_7_MIN_WINDOW, WINDOW_3_MIN_PREP_7_MIN_WORKING_30_SEC_LANDING }, null, true));
		// "L" - Deuce in 10:00
		taskPool.add(new Task(TASK_TYPE_F3K, "f3k_l2", "\"L\" - Deuce in 10:00", "Deuce", "Deuce - Lowest flight of 2 flights, 10:00 window (non-F3K)", 
				new int[] { 0, 0 }, null, 10 * 60, false, new String[] { "Flight #1", "Flight #2" }, null, new String[] { DESCRIPTION_TASK_K_LOWEST_FLIGHT_10_MIN_WINDOW, WINDOW_3_MIN_PREP_10_MIN_WORKING_30_SEC_LANDING }, null, true));
		// "M" 2 flights only, 2 x 3:30 in 7:00 window
		taskPool.add(new Task(TASK_TYPE_F3K, "f3k_m", "\"M\" - Two flights only, 2 x 3:30", "2x3.5", "Two flights only, 3:30 max, 7:00 window (non-F3K)", 
				new int[] { 210, 210 }, null, 7 * 60, false, new String[] { "Max=3:30", "Max=3:30" }, new String[] { "Max=210s", "Max=210s" }, new String[] { DESCRIPTION_TASK_L_TWO_FLIGHTS_ONLY_7_MIN_WINDOW, WINDOW_3_MIN_PREP_7_MIN_WORKING_30_SEC_LANDING }, null, false));
		// "M" 2 flights only, 2 x 5:00 in 10:00 window
		taskPool.add(new Task(TASK_TYPE_F3K, "f3k_m2", "\"M\" - Two flights only, 2 x 5:00", "2x5.0", "Two flights only, 5:00 max, 10:00 window (non-F3K)", 
				new int[] { 5 * 60, 5 * 60 }, null, 10 * 60, false, new String[] { "Max=5:00", "Max=5:00" }, new String[] { "Max=300s", "Max=300s" }, new String[] { DESCRIPTION_TASK_L_TWO_FLIGHTS_ONLY_10_MIN_WINDOW, WINDOW_3_MIN_PREP_10_MIN_WORKING_30_SEC_LANDING }, null, false));
		// ALES/TD tasks - 2 flight times - one timing cut and a landing score
		taskPool.add(new Task(TASK_TYPE_ALES_TD, "ales_7", "ALES/TD - 7:00 max", "7:00", "Normalized duration, landing scored separately, 7:00 maximum", 
				new int[] { 7 * 60, 0 }, null, 0, false, new String[] { "Max=7:00", "Landing" }, new String[] { "Max=420s", "Landing" }, new String[] { WINDOW_3_MIN_PREP_7_MIN_ALES_30_SEC_LANDING }, new String[] { "Time", "Landing" }, false));
		// Each ALES/TD task has two columns. Index 0 carries the duration cut, and index 1, with a
		// zero cut, holds the landing entry. Only one playlist entry is given.
		taskPool.add(new Task(TASK_TYPE_ALES_TD, "ales_10", "ALES/TD - 10:00 max", "10:00", "Normalized duration, landing scored separately, 10:00 maximum", 
				new int[] { 10 * 60, 0 }, null, 0, false, new String[] { "Max=10:00", "Landing" }, new String[] { "Max=600s", "Landing" }, new String[] { WINDOW_3_MIN_PREP_10_MIN_ALES_30_SEC_LANDING }, new String[] { "Time", "Landing" }, false));
		taskPool.add(new Task(TASK_TYPE_ALES_TD, "ales_15", "ALES/TD - 15:00 max", "15:00", "Normalized duration, landing scored separately, 15:00 maximum", 
				new int[] { 15 * 60, 0 }, null, 0, false, new String[] { "Max=15:00", "Landing" }, new String[] { "Max=900s", "Landing" }, new String[] { WINDOW_3_MIN_PREP_15_MIN_ALES_30_SEC_LANDING }, new String[] { "Time", "Landing" }, false));
		// F5J tasks - 3 times - one timing cut, an altitude and a landing score
		taskPool.add(new Task(TASK_TYPE_F5J, "f5j_10", "F5J - 10:00 window", "10:00", "F5J duration with a measured launch and precision landing, 10:00 window", 
				new int[] { 10 * 60, 0, 0 }, null, 0, false, new String[] { "Time", "Altitude", "Landing" }, null, new String[] { WINDOW_3_MIN_PREP_10_MIN_ALES_30_SEC_LANDING }, new String[] { "Time", "Altitude", "Landing" }, false));
		// F5J tasks have three columns with a cut only on the first. With no seconds-only tips,
		// getScoreCardTextTips always returns the Time/Altitude/Landing labels for them.
		taskPool.add(new Task(TASK_TYPE_F5J, "f5j_15", "F5J - 15:00 window", "15:00", "F5J duration with a measured launch and precision landing, 15:00 window", 
				new int[] { 15 * 60, 0, 0 }, null, 0, false, new String[] { "Time", "Altitude", "Landing" }, null, new String[] { WINDOW_3_MIN_PREP_15_MIN_ALES_30_SEC_LANDING }, new String[] { "Time", "Altitude", "Landing" }, false));
		// F3F/F3B type speed task
		taskPool.add(new Task(TASK_TYPE_SPEED, "f3b_speed", "F3B speed", "F3B", "F3F/F3B type speed task", 
				new int[] { 0 }, null, 0, false, null, null, null, null, false));
	}
	
	// create task from parameters
	public Task(int taskType, String codedName, String name, String shortName, String description, int[] maxTimes, int[] minTimes, 
			int windowTime, boolean bLadder, String[] scoreCardTextTips, String[] scorecardTextTipsSecondsOnly, String[] playList, String[] flightTimesColumnTitles, boolean isShortestFlightTask) {
		// Stores each argument as given; the arrays are kept by reference, not copied, so a caller
		// that changes an array afterwards changes this task. maxTimes must be non-null, because
		// its length sets numFlights.
		this.taskType = taskType;
		this.codedName = codedName;
		this.name = name;
		this.shortName = shortName;
		this.longName = description;
		this.maxTimes = maxTimes;
		this.minTimes = minTimes;
		this.windowTime = windowTime;
		this.isLadderTask = bLadder;
		// Example: the ladder passes 7 max times, so numFlights is 7. The speed task's single zero
		// gives it 1 flight with no cut.
		this.numFlights = maxTimes.length;
		this.scoreCardTextTips = scoreCardTextTips;
		this.scoreCardTextTipsSecondsOnly = scorecardTextTipsSecondsOnly;
		this.playList = playList;
		this.flightTimesColumnTitles = flightTimesColumnTitles;
		this.isShortestFlightTask = isShortestFlightTask;
		// The limit is checked after all fields are assigned, but the throw still keeps the object
		// from reaching the caller. 21 max times throws; 20 passes.
		if (this.numFlights > MAX_FLIGHT_TIMES) {
			throw new IllegalArgumentException("Too many flight times " + this.numFlights + ". Max # flight times = " + MAX_FLIGHT_TIMES);
		}
	}
	
	/**
	 * True only for the F3B speed task in the pool.
	 */
	public boolean isSpeedTask() {
		if(this.taskType == TASK_TYPE_SPEED) 
			return true;
		else
			return false;
	}
	
	public boolean isLadderTask() {
		return this.isLadderTask;
	}
	
	public String getName() {
		return this.name;
	}

	public String getShortName() {
		return this.shortName;
	}
	
	public String getDescription() {
		return this.longName;
	}

	public int getNumFlights() {
		return this.numFlights;
	}

	public String toString() {
		return this.name;
	}
	
	/* Max time cut in seconds for flight index. Flight 0 is the first flight.
	 * Zero as MaxTimeCut means no cut.
	 */
	public int getMaxTimeCut(int flight) {
		// A null array or an index past its end returns 0, the same value as no cut. Example: task
		// "H" at flight 3 gives 240; flight 4 fails the check (4 <= 4) and gives 0.
		if(this.maxTimes == null)
			return 0;
		if(this.maxTimes.length <= flight)
			return 0;
		return this.maxTimes[flight];
	}
	
	public int getMinTimeCut(int flight) {
	  // Mirrors getMaxTimeCut. Only the ladder has min times, so every other pool task returns 0
	  // for each flight. Example: ladder flight 2 gives 60.
	  if(this.minTimes == null)
	    return 0;
	  if(this.minTimes.length <= flight)
	    return 0;
	  return this.minTimes[flight];
	}
	
	/**
	 * Seconds. It is 0 for the all-up, ALES/TD, F5J and speed tasks, so callers must treat zero as
	 * having no window of its own.
	 */
	public int getWindowTime() {
		return this.windowTime;
	}
	
	// array of tips may be different if the input is seconds only or mins:secs
	public String[] getScoreCardTextTips() {
		// Reads the competition's seconds-only setting on every call, so the result follows that
		// setting as it changes. Without a seconds array it falls back to the mm:ss tips. Poker
		// returns its target labels either way, and the speed task returns null because both
		// arrays are null.
		if((MeldeDex.editor().getCompetition().isUseSecondsForFlightTimes()) && (this.scoreCardTextTipsSecondsOnly != null))
			return this.scoreCardTextTipsSecondsOnly;
		else
			return this.scoreCardTextTips;
	}
	
	/**
	 * Null only for the speed task in the pool. Its length is independent of numFlights: the
	 * 3-flight all-up task lists four entries.
	 */
	public String[] getPlaylist() {
		return playList;
	}
	
	
	/**
	 * Null for every pool task except the ALES/TD and F5J ones.
	 */
	public String[] getFlightTimesColumnTitles() {
		return this.flightTimesColumnTitles;
	}
	
	public boolean hasLandingScore() {
		// ALES/TD and F5J tasks both carry a landing column. Only ALES/TD is also reported by
		// isLandingScoredSeparately, so F5J is the case where a landing score exists but is not
		// kept apart.
		if(this.taskType == TASK_TYPE_ALES_TD || this.taskType == TASK_TYPE_F5J) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public boolean isLandingScoredSeparately() {
		if(this.taskType == TASK_TYPE_ALES_TD) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public boolean isShortestFlightTask() {
		return this.isShortestFlightTask;
	}
	
	public boolean isF5Jtask() {
		if(this.taskType == TASK_TYPE_F5J) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public boolean isF3Ktask() {
		if(this.taskType == TASK_TYPE_F3K) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public boolean isAlesTdTask() {
		if(this.taskType == TASK_TYPE_ALES_TD) {
			return true;
		}
		else {
			return false;
		}
	}
	
	// Automatically assign coded task names for tasks that have none.
	public String getCodedName() {
		// When codedName is null, it first looks for a matching pool task and returns that task's
		// coded name. The recursive call ends at once, because every pool task has a coded name.
		// Failing that, it matches the name prefix and fixed pool indices 0 to 13 ("A" with 420 s
		// gives index 0, "C" with 4 flights gives index 5). Reordering or inserting tasks early in
		// the pool would change these results. A name with no listed prefix returns null.
		if(this.codedName == null) {
			// search for existing task name in the task pool
			for(Task t : taskPool) {
			  // With a shortName, the match also needs equal window and flight count, because
			  // short names repeat. "Deuce" with 420 s gives "f3k_l" and with 600 s gives
			  // "f3k_l2"; "10:00" with 2 flights gives "ales_10" and with 3 gives "f5j_10".
			  // Without a shortName, only the full name is compared.
			  if(shortName != null) {
			    if(t.getShortName().equals(shortName) && t.getWindowTime() == windowTime && t.getNumFlights() == numFlights)
	          return t.getCodedName();
			  }
				else if(t.getName().equals(name))
					return t.getCodedName();
			}
			
			//
			// Can't find exact match in active task pool lookup, so search for substring and use the first match.
			// Careful here with the first match rule. Need to be strict in the order.
			//
			if(this.name.startsWith("\"A\"") && this.windowTime == 420)
				return taskPool.get(0).getCodedName();
			else if(this.name.startsWith("\"A\"") && this.windowTime == 600)
				return taskPool.get(1).getCodedName();
			else if(this.name.startsWith("\"B\"") && this.windowTime == 600)
				return taskPool.get(2).getCodedName();
			else if(this.name.startsWith("\"B\"") && this.windowTime == 420)
				return taskPool.get(3).getCodedName();
			else if(this.name.startsWith("\"C\"") && this.numFlights == 3)
				return taskPool.get(4).getCodedName();
			else if(this.name.startsWith("\"C\"") && this.numFlights == 4)
				return taskPool.get(5).getCodedName();
			else if(this.name.startsWith("\"C\"") && this.numFlights == 5)
				return taskPool.get(6).getCodedName();
			else if(this.name.startsWith("\"D\""))
				return taskPool.get(7).getCodedName();
			else if(this.name.startsWith("\"E\""))
				return taskPool.get(8).getCodedName();
			else if(this.name.startsWith("\"F\""))
				return taskPool.get(9).getCodedName();
			else if(this.name.startsWith("\"G\""))
				return taskPool.get(10).getCodedName();
			else if(this.name.startsWith("\"H\""))
				return taskPool.get(11).getCodedName();
			else if(this.name.startsWith("\"I\""))
				return taskPool.get(12).getCodedName();
			else if(this.name.startsWith("\"J\""))
				return taskPool.get(13).getCodedName();
			else
				return codedName;
		}
		else
			return codedName;
	}
	
	/**
	 * A non-null value bypasses the pool lookup in getCodedName; setting null makes the next call
	 * search the pool again.
	 */
	public void setCodedName(String codedName) {
		this.codedName = codedName;
	}
}
