package meldedex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Flight times and score for one round.
 * Each round of a contest has a RoundScore to
 * 	hold the current flight times and computed total time at the end of the flight times.
 */
public class RoundScore implements Serializable {
	private static final long serialVersionUID = 1L;

	private int groupNumber;
	
	private Competition competition;

	private Task lastCalculatedTask;// the task for which we last calculated the score
	private int roundNumber; // which round this is, 0-based

	private int flightTimes[];
	private int totalTime;// legacy stored total; only read on deserialization
	private double totalTaskTime; // total time for the round computed according to its task
	private int penalty;
	private int landingScore;
	private double launchPenalty;

	public RoundScore(final Competition competition, final int roundIndex) {
		this.competition = competition;
		this.roundNumber = roundIndex;
		this.groupNumber = 1;
		this.flightTimes = new int[20];
		Arrays.fill(flightTimes, -1);
	}

	/**
	 * Calculate and store the total flight time for this round.
	 */
	private void calcTotalTime() {
		// Start at -1 so that the +1 applied once any time is found turns the sum back into the
		// true total, while a round with no times stays at -1.
		totalTaskTime = -1;
		final Task task = competition.getRoundTask(roundNumber);
		final boolean isShortestFlightTask = task.isShortestFlightTask();
		final boolean isF5Jtask = task.isF5Jtask();
		final boolean isAlesTdTask = task.isAlesTdTask();
		int nTimes = task.getNumFlights();
		landingScore = 0;
		launchPenalty = -1;
		if (task.hasLandingScore() && task.isLandingScoredSeparately()) {
			// Special handling for a landing score.
			// The landing score is stored in the last flight time.
			// Removing the landing score from the times (so, reducing the
			// flight count)
			// makes summing the flight times easy.
			nTimes--;
			// Only a negative landing entry (not entered) becomes 0. The slot is left out of the
			// time sum.
			landingScore = flightTimes[nTimes];
			if (landingScore < 0) {
				landingScore = 0;
			}
		}
		double shortestFlight = 10000;
		boolean nonZeroTime = false;
		for (int i = 0;i < nTimes; i++) {
			double time = flightTimes[i];
			if (time >= 0) {
				if (isF5Jtask && i == 1) {
					// For F5J the second entry is the launch altitude,
					// which is converted into a penalty in seconds
					int altitude = (int)time; // meters
					if (altitude <= 200) {
						// F5J altitude penalty: 150 m gives -75 s, and 250 m gives -100 - 50*3 =
						// -250 s. launchPenalty then stores the positive value.
						time = -1 * altitude / 2.0; // seconds penalty
					} else {
						time = -100 - (altitude - 200) * 3.0;// seconds penalty
					}
					launchPenalty = -1 * time;
				} else if (isAlesTdTask) {
					if (time > task.getMaxTimeCut(i)) {
						// ALES TD times over the cut are mirrored below it. Example: cut 600 and
						// time 630 give 570.
						time = 2 * task.getMaxTimeCut(i) - time;
					}
				}
				totalTaskTime += time;
				nonZeroTime = true;
			} 

			// remember the shortest flight for Shortest Flight Task
			if (time < shortestFlight) {
				shortestFlight = time;
			}
		}
		if (isF5Jtask 
				&& (flightTimes[0] <=0 || flightTimes[1] <=0)) {
			// If the first two entries are not both filled in,
			// this is not a valid total time yet.
			totalTaskTime = -1; // never mark a time as zero
			nonZeroTime = false;
		}
		if (nonZeroTime) {
			// If we found a non-zero time, undo the initial -1
			totalTaskTime += 1;
			if (isShortestFlightTask)
			{
				// do not add up all flight times like for other tasks
				// just remember the shortest flight time for Shortest Flight Task
				totalTaskTime = shortestFlight;
				if (totalTaskTime < 0) {
					totalTaskTime = 0;
				}
			}
		}
		lastCalculatedTask = task;
	}

	/**
	 * @return the total flight time for this round
	 */
	public double getTotalTime() {
		// The score is recomputed whenever the round's task object differs from the one last used.
		if (competition.getRoundTask(roundNumber) != lastCalculatedTask) {
			calcTotalTime();
		}
		return totalTaskTime;
	}

	/**
	 * @return the penalty for this score
	 */
	public int getPenalty() {
		return penalty;
	}

	/**
	 * Set the penalty for this score
	 * @param penalty the penalty
	 */
	public void setPenalty(int penalty) {
		this.penalty = penalty;
	}

	/**
	 * @return the groupNum
	 */
	public int getGroupNum() {
		return groupNumber;
	}

	/**
	 * @param groupNum the group
	 */
	public void setGroupNum(int groupNum) {
		if (groupNum < 1 || groupNum > Competition.MAX_NUM_GROUPS)
			throw new IllegalArgumentException("Group assignment is " + groupNum + ", must be between 1 and " + Competition.MAX_NUM_GROUPS );
		groupNumber = groupNum;
		competition.setResultsDirty();
	}

	/**
	 * @param timeNum Flight number, 0-based
	 * @return the time of a particular flight
	 */
	public int getTime(final int timeNum) {
		return flightTimes[timeNum];
	}

	/**
	 * Sets the time for a particular flight number
	 * @param timeNum Flight number, 0-based
	 * @param time Time in seconds
	 */
	public void setTime(final int timeNum, int time) {
		Task task = competition.getRoundTask(roundNumber);
		final boolean isAlesTdTask = task.isAlesTdTask();
		final int maxTimeCut = task.getMaxTimeCut(timeNum) ;
		final int minTimeCut = task.getMinTimeCut(timeNum);
		// ALES TD times are stored unclipped, because calcTotalTime penalizes overtime itself.
		if (maxTimeCut > 0 && time > maxTimeCut
				&& !isAlesTdTask) {
			// clip to the max time, regardless of what was entered;
			// but this does not apply to ALES TD tasks
			time = maxTimeCut;
		}
		// Only positive times are raised to the minimum, so 0 and -1 (not flown) stay as they are.
		if (time < minTimeCut
				&& time > 0) {
			time = minTimeCut;
		}
		flightTimes[timeNum] = time;
		if (task.isLadderTask()) {
			// For ladder tasks, a new time has been entered.
			// Fill in the preceding with min times
			// or, if no time was made, clear this and all following to -1 (not flown).
			for (int i = 0; i < timeNum && time > 0; i++) {
				flightTimes[i] = task.getMinTimeCut(i);
			}
			for (int i = timeNum; i < flightTimes.length && time <= 0; i++) {
				flightTimes[i] = -1;
			}
		}
		calcTotalTime();
		competition.setResultsDirty();
	}

	/**
	 *  Clear all flight times.
	 */
	public void clearAllFlightTimes() {
		flightTimes = new int[20];
		Arrays.fill(flightTimes, -1);
		totalTaskTime = -1;
		landingScore = 0;
		launchPenalty = -1;
	}

	/**
	 * @return the landing score
	 */
	public int getLandingScore() {
		return landingScore;
	}

	/**
	 * @return The computed total time for all flights, ignoring any task-specific rules
	 */
	public double getAllFlightsTotalTime() {
		Task task = competition.getRoundTask(roundNumber);
		if (!task.isShortestFlightTask()) {
			return getTotalTime();
		}
		int allFlightsTime = 0;
		int nTimes = task.getNumFlights();
		for (int i = 0;i < nTimes; i++) {
			if (flightTimes[i] >= 0) allFlightsTime += flightTimes[i];
		}

		return allFlightsTime;
	}

	/**
	 * Method used on deserialization; converts old-style time computed at time of
	 * entry to new dynamically computed rules that are done at time of score display
	 * @param in the stream to read from
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Older streams carry only totalTime. If totalTaskTime was read as 0, the stored total is
		// kept until the next recompute.
		if (totalTime != 0 && totalTaskTime == 0) {
			totalTaskTime = totalTime;
		}
	}
	
	public double getLaunchPenalty() {
		return launchPenalty;
	}
}
