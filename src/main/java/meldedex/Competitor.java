/*
 * Represents one pilot entered in a competition. It holds profile text fields, read and written by
 * label through getProperty and setProperty, plus one RoundScore per round and an optional
 * reflight RoundScore per round. calculateTotalScore turns the raw flight times into per-round
 * scores scaled to 1000, drops the lowest rounds and subtracts penalties. It keeps the results in
 * transient caches that stay valid until setResultsDirty resets them. getPosition, getPercent and
 * the per-round getters all read those caches, and the setters that change scoring inputs call
 * competition.setResultsDirty.
 */
package meldedex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Competitor implements Serializable, Comparable<Competitor> {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * These labels are the only keys getProperty and setProperty recognise. Any other key reads as
	 * an empty string and is ignored on write.
	 */
	public static final String FIRST_NAME = "First Name";
	public static final String LAST_NAME = "Last Name";
	public static final String FULL_NAME = "Name";
	public static final String CLASS = "Class";
	public static final String COUNTRY = "State";
	public static final String CLUB = "Club";
	public static final String INFO = "Info";
	public static final String PENALTY = "Penalty";
	public static final String FREQ1 = "Freq 1";
	public static final String FREQ2 = "Freq 2";
	public static final String FREQ3 = "Freq 3";
	public static final String MODELS = "Glider Models";
	public static final String EMAIL = "E-mail";
	public static final String TEAM = "Team";
	public static final String FAI_AMA_NUM = "FAI/AMA Num";
	
	/**
	 * Back-reference used for round counts, round tasks, the competitor list, team lookup and
	 * dirty flags. Most methods assume it is non-null.
	 */
	private Competition competition;

	/**
	 * A value of -1 means the caches below are stale and calculateTotalScore must rebuild them. A
	 * computed total that happens to equal exactly -1 is rebuilt on every call.
	 */
	private transient double totalScore = -1;
	
	/**
	 * These caches are written only by calculateTotalScore and indexed by round. They are null
	 * until the first calculation, and setResultsDirty sets the two lists back to null.
	 */
	private transient ArrayList<Integer> droppedRoundIndices;
	private transient double[] roundTaskScores;
	private transient double[] roundReflightScores;
	private transient double[] roundFinalScores;
	private transient ArrayList<Double> droppedRoundScores;
	
	/**
	 * The name field has no setter here. It is only read as a fallback by getFullName and by the
	 * LAST_NAME property.
	 */
	private String
		firstName,
		lastName, 
		name,
		competitorClass, 
		country,
		club,
		info,
		freq1, 
		freq2, 
		freq3,
		models,
		email, 
		team, 
		faiAmaNum; 
	
	private int penalty;
	/**
	 * The team field holds a name waiting to be resolved. getTeamName turns it into this Team
	 * object on first access.
	 */
	private Team theTeam;
		
	/**
	 * The list index is the round index, and setNumberOfRounds keeps the list length equal to the
	 * competition's round count.
	 */
	private ArrayList<RoundScore> scores;
	/**
	 * Maps a round index to the reflight RoundScore for that round. Because the field can be null,
	 * all access goes through reflightScoresMap().
	 */
	private HashMap<Integer, RoundScore> reflightScoresMap;
	/**
	 * A value of -1 means no external ID has been assigned.
	 */
	private int f3xvaultID = -1;
	
	/**
	 * Both names are trimmed, so null arguments throw. The score list is then filled to the
	 * competition's current number of rounds.
	 */
	public Competitor(Competition competition, String firstName, String lastName) {
		this.firstName = firstName.trim();
		this.lastName = lastName.trim();
		this.competition = competition;
		competitorClass = "";
		country = "";
		club = "";
		info = "";
		freq1 = "";
		freq2 = "";
		freq3 = "";
		models = "";
		email = "";
		team = "";
		faiAmaNum = "";
		scores = new ArrayList<RoundScore>();
		int numRounds = competition.getNumberOfRounds();
		setNumberOfRounds(numRounds);
	}

	public Competition getCompetition() {
		return competition;
	}

	public void setCompetition(Competition competition) {
		this.competition = competition;
	}

	/**
	 * Two competitors are equal when their display names match. indexOf in getStartNumber relies
	 * on this, so two entries with the same name both get the first one's start number.
	 */
	public boolean equals(Object obj) {
		if( obj instanceof Competitor ) {
			Competitor other = (Competitor) obj;
			return other.getFullName().equals(this.getFullName());
		}
		return false;
	}
	
	/**
	 * Trims from the end or appends fresh RoundScores. For example, going from 5 to 3 rounds
	 * removes indices 3 and 4, and going from 5 to 7 adds rounds 5 and 6. The reflight map is left
	 * untouched.
	 */
	public void setNumberOfRounds(int numRounds) {
		
		while( scores.size() > numRounds ) {
			scores.remove(numRounds);
		}
		
		for( int i = scores.size(); i < numRounds; i++ ) {
			scores.add(new RoundScore(competition, i));
		}
		
	}

	/**
	 * Every branch is tested in turn and at most one matches. A null field value, or an unknown
	 * key, comes back as "".
	 */
	public String getProperty(String propName) {
		String val = null;
		
		if( propName.equals(FIRST_NAME) ) { val = (this.firstName!=null ? this.firstName : ""); }
		if( propName.equals(LAST_NAME) ) { val = (this.lastName!=null ? this.lastName : (this.name!=null ? this.name : "")); }
		if( propName.equals(FULL_NAME) ) { val = getFullName(); }
		if( propName.equals(CLASS) ) { val = this.competitorClass; }
		if( propName.equals(COUNTRY) ) { val = this.country; }
		if( propName.equals(CLUB) ) { val = this.club; }
		if( propName.equals(INFO) ) { val = this.info; }
		if( propName.equals(PENALTY) ) { val = penalty+""; }
		if( propName.equals(FREQ1) ) { val = this.freq1; }
		if( propName.equals(FREQ2) ) { val = this.freq2; }
		if( propName.equals(FREQ3) ) { val = this.freq3; }
		if( propName.equals(MODELS) ) { val = this.models; }
		if( propName.equals(EMAIL) ) { val = this.email; }
		if( propName.equals(TEAM) ) { val = getTeamName(); }
		if( propName.equals(FAI_AMA_NUM) ) { val = this.faiAmaNum; }
		
		return (val != null ? val : "");
	}

	/**
	 * Values are trimmed and null becomes "". PENALTY goes through Integer.parseInt, so an empty
	 * or non-numeric value throws NumberFormatException. Name and penalty changes mark results
	 * dirty directly, and TEAM does so through setTeamName.
	 */
	public void setProperty(String propName, String propVal) {
		if( propVal == null ) propVal = "";
		propVal = propVal.trim();
		
		if( propName.equals(LAST_NAME) ) { this.lastName = propVal; competition.setResultsDirty(); }
		if( propName.equals(FIRST_NAME) ) { this.firstName = propVal; competition.setResultsDirty(); }
		if( propName.equals(CLASS) ) { this.competitorClass = propVal; }
		if( propName.equals(COUNTRY) ) { this.country = propVal; }
		if( propName.equals(CLUB) ) { this.club = propVal; }
		if( propName.equals(INFO) ) { this.info = propVal; }
		if( propName.equals(PENALTY) ) { this.penalty = Integer.parseInt(propVal); competition.setResultsDirty(); }
		if( propName.equals(FREQ1) ) { this.freq1 = propVal; }
		if( propName.equals(FREQ2) ) { this.freq2 = propVal; }
		if( propName.equals(FREQ3) ) { this.freq3 = propVal; }
		if( propName.equals(MODELS) ) { this.models = propVal; }
		if( propName.equals(EMAIL) ) { this.email = propVal; }
		if( propName.equals(TEAM) ) { setTeamName(propVal); }
		if( propName.equals(FAI_AMA_NUM) ) { this.faiAmaNum = propVal; }
		
	}

	/**
	 * Uses both names when both are non-empty. For example, "Ann" and "Lee" give "Lee, Ann" or
	 * "Ann Lee" depending on the competition setting. Otherwise it falls back to whichever name is
	 * present, then to name, then to "".
	 */
	public String getFullName() {
		if( this.firstName != null && this.firstName.length() > 0 &&
			this.lastName != null && this.lastName.length() > 0 ) {
			if( competition.isUseLastCommaFirstNameFormat() ) {
				return this.lastName + ", " + this.firstName; 
			} else {
				return this.firstName + " " + this.lastName; 
			}
		} else if( this.firstName != null && this.firstName.length() > 0 ) {
			return this.firstName;
		} else if( this.lastName != null && this.lastName.length() > 0 ) {
			return this.lastName;
		} else if( this.name != null ) {
			return this.name;
		} else {
			return "";
		}
		
	}
	
	public String getFrequency() {
		return freq1;
	}
	
	public String getCountry() {
		return country;
	}
	
	public String getCompetitorClass() {
		return competitorClass;
	}
	
	public String getClub() {
		return club;
	}
	
	public String getInfo() {
		return info;
	}
	
	public String getFaiAmaNumber() {
		if( this.faiAmaNum == null ) {
			return "";
		} else {
			return this.faiAmaNum;
		}
	}
	
	/**
	 * A non-zero overall penalty replaces the per-round ones entirely. When it is zero, the result
	 * sums task and reflight round penalties, so penalties of 100 on round 2 and 50 on a reflight
	 * give 150.
	 */
	public int getPenalty() {
		if( this.penalty != 0 ) {
			return this.penalty;
		} else {
			int total = 0;
			for( RoundScore score: scores ) {
				total += score.getPenalty();
			}
			for( RoundScore score: this.reflightScoresMap().values() ) {
				total += score.getPenalty();
			}
			return total;
		}
	}
	
	/**
	 * Lists 1-based round numbers whose task or reflight penalty is positive, for example "2,5".
	 * Reflights are only checked for indices inside the score list.
	 */
	public String getPenaltyRounds() {
		StringBuffer result = new StringBuffer();
		for( int i=0; i<scores.size(); ++i ) {
			if( scores.get(i).getPenalty() > 0 || 
					(reflightScoresMap().containsKey(i) && reflightScoresMap().get(i).getPenalty() > 0)) {
				if( result.length() > 0 ) {
					result.append(',');
				}
				result.append(i+1);
			}
		}
		return result.toString();
	}
	
	/**
	 * Throws IndexOutOfBoundsException for a round beyond the list. The same applies to the other
	 * direct scores.get accessors.
	 */
	public int getPenalty(int roundIndex) {
		return scores.get(roundIndex).getPenalty();
	}
	
	public int getReflightPenalty(int roundIndex) {
		if( reflightScoresMap().containsKey(roundIndex) ) {
			return this.reflightScoresMap().get(roundIndex).getPenalty();
		} else {
			return 0;
		}
	}
	
	public void setPenalty(int roundIndex, int penalty) {
		scores.get(roundIndex).setPenalty(penalty);
		competition.setResultsDirty();
	}

	/**
	 * Creates the reflight entry if it is missing. Setting a penalty therefore also puts the pilot
	 * into that round's reflight group.
	 */
	public void setReflightPenalty(int roundIndex, int penalty) {
		if( ! this.reflightScoresMap().containsKey(roundIndex) ) {
			this.reflightScoresMap().put(roundIndex, new RoundScore(competition, roundIndex));
		}
		this.reflightScoresMap().get(roundIndex).setPenalty(penalty);
		competition.setResultsDirty();
	}

	public void setGroupNum(int roundIndex, int groupNum) {
		scores.get(roundIndex).setGroupNum(groupNum);
		competition.setResultsDirty();
	}
	
	public int getGroupNum(int roundIndex) {
		return scores.get(roundIndex).getGroupNum();
	}
	
	/**
	 * This is the only time setter that also calls setChangesMade(true).
	 */
	public void setTaskTime(int roundIndex, int flightIndex, int newTime) {
		scores.get(roundIndex).setTime(flightIndex, newTime);
		competition.setChangesMade(true);
		competition.setResultsDirty();
	}

	public void setReflightTime(int roundIndex, int flightIndex, int newTime) {
		if( ! this.reflightScoresMap().containsKey(roundIndex) ) {
			this.reflightScoresMap().put(roundIndex, new RoundScore(competition, roundIndex));
		}		
		this.reflightScoresMap().get(roundIndex).setTime(flightIndex, newTime);
		competition.setResultsDirty();
	}

	
	public int getTaskTime(int roundIndex, int flightIndex) {
		return scores.get(roundIndex).getTime(flightIndex);
	}

	/**
	 * A round without a reflight entry reads as 0, and the other reflight getters follow the same
	 * rule.
	 */
	public int getReflightTime(int roundIndex, int flightIndex) {
		if( this.reflightScoresMap().containsKey(roundIndex) ) {
			return this.reflightScoresMap().get(roundIndex).getTime(flightIndex);
		} else {
			return 0;
		}
	}

	
	public double getTaskTotalTime(int roundIndex) {
		return scores.get(roundIndex).getTotalTime();
	}

	public double getTaskLaunchPenalty(int roundIndex) {
		return scores.get(roundIndex).getLaunchPenalty();
	}

	public double getAllFlightsTotalTime(int roundIndex) {
		return scores.get(roundIndex).getAllFlightsTotalTime();
	}

	
	public double getTaskTotalTimeAndLandingScore(int roundIndex) {
		return scores.get(roundIndex).getTotalTime() + scores.get(roundIndex).getLandingScore(); 
	}

	public double getReflightTotalTime(int roundIndex) {
		if( this.reflightScoresMap().containsKey(roundIndex) ) {
			return this.reflightScoresMap().get(roundIndex).getTotalTime();
		} else {
			return 0;
		}
	}

	public double getReflightLaunchPenalty(int roundIndex) {
		if( this.reflightScoresMap().containsKey(roundIndex) ) {
			return this.reflightScoresMap().get(roundIndex).getLaunchPenalty();
		} else {
			return 0;
		}
	}

	public double getReflightAllFlightsTotalTime(int roundIndex) {
		if( this.reflightScoresMap().containsKey(roundIndex) ) {
			return this.reflightScoresMap().get(roundIndex).getAllFlightsTotalTime();
		} else {
			return 0;
		}
	}

	public double getReflightTotalTimeAndLandingScore(int roundIndex) {
		if( this.reflightScoresMap().containsKey(roundIndex) ) {
			return this.reflightScoresMap().get(roundIndex).getTotalTime()
				+ this.reflightScoresMap().get(roundIndex).getLandingScore();
		} else {
			return 0;
		}
	}

	/**
	 * Returns 0 when this competitor is not in the list, because indexOf gives -1.
	 */
	public int getStartNumber() {
		// the start number is the position in the competitor list plus one
		return competition.getCompetitorList().indexOf(this)+1;
	}

	
	/**
	 * Counts how many other competitors rank ahead, so the leader gets 0. On a tied total,
	 * discarded scores are compared from the largest down, and the first difference decides. If
	 * every discard matches, the higher start number places behind.
	 */
	public int getPosition() {
		
		double myScore = calculateTotalScore(); 
		int pos = 0;

		for( int c = 0; c < competition.getCompetitorCount(); c++ ) {
			Competitor otherPilot = competition.getCompetitor(c);			
			if( otherPilot != this ) {
				double score = otherPilot.calculateTotalScore();
				if( score > myScore ) {
					pos++;
				} else if( score == myScore ) {
					// check other pilot's discards round by round and compare the scores
					// of the round where they differ
					// if no such round then the one with highest start number is lurking behind
					int discardCount = competition.getDiscardCount();
					
					int discardIndex = 0;
					// Finds the first discard position where the two pilots differ. If none
					// differs, discardIndex ends equal to discardCount.
					while( discardIndex < discardCount ) {
						if( otherPilot.getDiscardScore(discardIndex).doubleValue() != getDiscardScore(discardIndex).doubleValue() ) {
							break;
						}
						discardIndex++;
					}
					
					if( discardIndex < discardCount ) {
						if( otherPilot.getDiscardScore(discardIndex) > getDiscardScore(discardIndex) ) {
							pos++;
						}
					} else {
						if (this.getStartNumber() > otherPilot.getStartNumber()) {
							pos++;
						}
					} 
					
				}
				
			}
		}
		
		return pos;
	}
	
	/**
	 * Expresses the total as a percentage of the best total in the competition, computed in float
	 * precision. For example, 850 against a best of 1000 gives 85.0. It returns 0 when the best
	 * total is not positive.
	 */
	public double getPercent() {
		double myTotal = calculateTotalScore();
		double maxTotal = myTotal;
		for( int c = 0; c < competition.getCompetitorCount(); c++ ) {
			Competitor comp = competition.getCompetitor(c);
			if( comp != this ) {
				double tot = comp.calculateTotalScore();
				if( tot > maxTotal ) maxTotal = tot;
			}	
		}
		if( maxTotal > 0 )
			return (float)myTotal*100.f/(float)maxTotal;
		else
			return 0;
	}
	
	/**
	 * droppedRoundScores is filled in ascending order, so discardIndex 0 returns the largest
	 * discarded score. If the cache holds too few entries, it recalculates once and then returns
	 * 0.0 for indices still out of range.
	 */
	public Double getDiscardScore(int discardIndex) {
		
		calculateTotalScore();
		int nDropped = droppedRoundScores.size();
		if( nDropped <= discardIndex ) {
			// too few discards known, force a fresh calculation
			totalScore = -1;
			calculateTotalScore();
			nDropped = droppedRoundScores.size();
		}
		return (nDropped == 0 || nDropped <= discardIndex ? 0.0 : droppedRoundScores.get(nDropped-1-discardIndex));
	}
	
	public boolean isDiscardRound(int roundIndex) {
		calculateTotalScore();
		return droppedRoundIndices.contains(roundIndex);
	}
	
	/**
	 * Scores a flight against the best time in its group, scaled so the best gets 1000. A group of
	 * -1 builds the reflight group and compares reflight times. For example, 300 s against a best
	 * of 400 s gives 750 plus the landing score, while F3K tasks round the result and ignore
	 * landing. A negative time, or no positive time in the group, returns -1.
	 */
	public double calculateTaskScore(int round, int group, double totalTime, int landingScore) {
		
		CompetitorGroup compGroup = new CompetitorGroup(competition, group, round, false);
		
		boolean isSpeedTask = competition.getRoundTask(round).isSpeedTask();
		boolean isF3Ktask = competition.getRoundTask(round).isF3Ktask();
		
		// A speed time of 20 s becomes 99999/20 ≈ 4999.95 and a best of 16 s becomes ≈ 6249.94,
		// giving a score of 800.
		int LARGE_INT = 99999; // speed tasks score the inverse of the time, so faster is higher
		
		if( isSpeedTask ) {
			if( totalTime > 0 ) {
				totalTime = LARGE_INT/totalTime;
			} else {
				totalTime = 0;
			}
		}
		
		double maxTime = 0;
		for( int c = 0; c < compGroup.getCompetitorCount(); c++ ) {
			double time = 0;
			if( group < 0 ) {
				time = compGroup.getCompetitor(c).getReflightTotalTime(round);
			} else {
				time = compGroup.getCompetitor(c).getTaskTotalTime(round);
			}
			
			if( isSpeedTask ) {
				if( time > 0 ) {
					time = LARGE_INT/time;
				} else {
					time = 0;
				}
			}	
			
			if( time > maxTime ) {
				maxTime = time;
			}
		}
		
		if( totalTime < 0 ) {
			return -1;
		} else if( maxTime > 0 ) {
			if( isF3Ktask ) {
				return Math.round(totalTime * 1000 / maxTime);
			} else {
				return totalTime * 1000 / maxTime + (double)landingScore;
			}
		} else {
			return -1;
		}
		
	}
	
	/**
	 * Returns the cached total unless it is -1. Otherwise each flown round takes the better of its
	 * task and reflight scores, the lowest discardCount rounds are dropped, and the remaining
	 * positive scores are summed minus getPenalty().
	 */
	public double calculateTotalScore() {
		
		if( totalScore != -1 ) {
			return totalScore;
		}
				
		// count advances once per round that isRoundFlown reports. getDoneRoundCount must match
		// that number for the flown arrays to fit.
		int nRoundsFlown = competition.getDoneRoundCount();		
		int[] flownRoundIndex = new int[nRoundsFlown];
		double[] flownScores = new double[nRoundsFlown];
		int nRounds = competition.getNumberOfRounds();

		roundTaskScores = new double[nRounds];
		roundReflightScores = new double[nRounds];
		roundFinalScores = new double[nRounds];
		
		Arrays.fill(roundTaskScores, -1.0);
		Arrays.fill(roundReflightScores, -1.0);
		Arrays.fill(roundFinalScores, -1.0);
		
		int count = 0;
		for( int round=0; round<competition.getNumberOfRounds(); ++round ) {
			if( competition.isRoundFlown(round) ) {
				roundTaskScores[round] = calculateTaskScore(round, getGroupNum(round), getTaskTotalTime(round), scores.get(round).getLandingScore());
				if( reflightScoresMap().containsKey(round) ) {
					roundReflightScores[round] = calculateTaskScore(round, -1, getReflightTotalTime(round), reflightScoresMap().get(round).getLandingScore());
				}
				// Without a reflight, the reflight score stays -1 and the task score wins.
				// roundFinalScores keeps negative values, while flownScores clamps them to 0.
				double bestScore = Math.max(roundTaskScores[round], roundReflightScores[round]);
				roundFinalScores[round] = bestScore; 
				flownRoundIndex[count] = round;
				flownScores[count] = bestScore;
				if( bestScore < 0) flownScores[count] = 0; // DNF etc is 0
				count++;
			}
		}
		

		int discardCount = competition.getDiscardCount();
		int[] droppedRndIndArray = new int[discardCount];
		droppedRoundScores = new ArrayList<Double>();
		
		for( int d = 0; d < discardCount; d++ ) {
			// iterate through count, find lowest and junk it
			double lowest = 2000;
			int lowIx = 0;
			for( int b = 0; b < nRoundsFlown; b++ ) {
				if( flownScores[b] < lowest ) {
					lowest = flownScores[b];
					lowIx = b;
					droppedRndIndArray[d] = flownRoundIndex[b];
				}
			}
			droppedRoundScores.add(lowest);
			flownScores[lowIx] = 2000; // don't want these counted
		}
		droppedRoundIndices = new ArrayList<Integer>();
		for( int i = 0; i < discardCount; i++ ) {
			droppedRoundIndices.add(droppedRndIndArray[i]);
		}
		
		double total = 0;
		for( int c = 0; c < nRoundsFlown; c++ ) {
			// Skips zero scores and the rounds marked with 2000 by the discard pass.
			if( flownScores[c] > 0 && flownScores[c] < 2000 ) {
				total += flownScores[c];
			}
		}
		
		// Penalties are subtracted after discards, so the total can go negative.
		total = total - getPenalty();
		
		totalScore = total;
		
		return totalScore;
	}
	
	/**
	 * Recalculates only when the cached total is not positive. It returns -1 for rounds that are
	 * unflown or unscored, and 0 for an index past the cache arrays.
	 */
	public double getRoundScore(int roundIndex) {
		if( totalScore <= 0 ) {
			calculateTotalScore();
		}
		if( roundFinalScores.length <= roundIndex ) {
			return 0;
		} else {
			return roundFinalScores[roundIndex];
		}
	}

	public double getReflightScore(int roundIndex) {
		if( totalScore <= 0 ) {
			calculateTotalScore();
		}
		if( roundReflightScores.length <= roundIndex ) {
			return 0;
		} else {
			return roundReflightScores[roundIndex];
		}
	}

	public double getScore(int roundIndex) {
		if( totalScore <= 0 ) {
			calculateTotalScore();
		}
		if( roundTaskScores.length <= roundIndex ) {
			return 0;
		} else {
			return roundTaskScores[roundIndex];
		}
	}
	
	/**
	 * Clears the discard caches and the total. The round arrays are rebuilt by the next
	 * calculateTotalScore.
	 */
	public void setResultsDirty() {
		droppedRoundIndices = null;
		droppedRoundScores = null;
		totalScore = -1;
	}
	
	/**
	 * Clears times in every regular round and drops all reflight entries, which also removes the
	 * pilot from every reflight group.
	 */
	public void clearAllFlightTimes() {
		for(RoundScore score: scores) {
			score.clearAllFlightTimes();
		}
		this.reflightScoresMap().clear();
		setResultsDirty();
	}

	/**
	 * Resolves a pending team name into a Team object once, then blanks the string so it is not
	 * resolved again.
	 */
	public String getTeamName() {
		if( team != null && !team.equals("") && theTeam == null ) {
			setTeamName(team);
			team = "";
		}
		return (theTeam != null ? theTeam.getName() : "");
	}
	
	/**
	 * Removes the pilot from the old team before joining the new one, creating that team in the
	 * competition if it does not exist. An empty name leaves the pilot with no team, and a null
	 * name throws.
	 */
	public void setTeamName(String teamName) {
		if( theTeam != null ) {
			theTeam.removePilot(this);
		}
		if( ! teamName.equals("") ) {
			theTeam = competition.getTeam(teamName);
			if( theTeam == null ) {
				theTeam = competition.addNewTeam(teamName);
			}
			theTeam.addPilot(this);
		} else {
			theTeam = null;
		}
		competition.setResultsDirty();
	}
	
	/**
	 * Orders by display name, which is consistent with equals.
	 */
	@Override
	public int compareTo(Competitor other) {
		return this.getFullName().compareTo(other.getFullName());
	}
	
	/**
	 * Including adds an empty reflight score for the round. Excluding deletes it along with any
	 * reflight times and penalty.
	 */
	public void includeInReflightGroup(int roundIndex, boolean include) {
		if( include ) {
			if( ! reflightScoresMap().containsKey(roundIndex) ) {
				this.reflightScoresMap().put(roundIndex, new RoundScore(competition, roundIndex));
			}
		} else {
			this.reflightScoresMap().remove(roundIndex);
		}
		competition.setResultsDirty();
	}
	
	public boolean isIncludedInReflightGroup(int roundIndex) {
		return this.reflightScoresMap().containsKey(roundIndex);
	}
	
	/**
	 * Creates the map lazily so callers never see null.
	 */
	private HashMap<Integer, RoundScore> reflightScoresMap() {
		if( reflightScoresMap == null ) {
			reflightScoresMap = new HashMap<>();
		}
		return reflightScoresMap;
	}

	public int getF3xvaultID() {
		return f3xvaultID;
	}
	
	public void setF3xvaultID(int f3xvaultID) {
		this.f3xvaultID = f3xvaultID;
	}
	
	@Override
	public String toString() {
		return this.getFullName();
	}
	
}
