/*
 * Collects a competition's competitors who are assigned to one group in a given round, or, when
 * the group number is negative, those marked for that round's reflight group, keeping the
 * competition's own order. A constructor may then reorder the list with a repeatable rotation or
 * by total or round score. The reordering methods return the same object so calls can be chained.
 */
package meldedex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CompetitorGroup  {

	public final static int SORT_GROUP_NONE = 0;
	public final static int SORT_GROUP_SHUFFLE = 1;
	public final static int SORT_GROUP_TOTAL_SCORE_INCREASING = 2;
	public final static int SORT_GROUP_TOTAL_SCORE_DECREASING = 3;
	public final static int SORT_GROUP_ROUND_SCORE_DECREASING = 4;
	public final static int SORT_GROUP_ROUND_SCORE_INCREASING = 5;

	private ArrayList<Competitor> groupList;
	/**
	 * Set once in the constructor from the list size; reordering never changes it, and shuffle
	 * uses it as the modulus.
	 */
	private int competitorCount;
	private final int groupNumber;
	private final int roundIndex;
	private final Competition competition;
	
	public String getGroupName() {
		return this.competition.formatGroupNumberAsString(this.groupNumber);
	}
	
	public int getRoundIndex() {
		return this.roundIndex; 
	}
	
	/**
	 * An index past the end yields null rather than throwing, but a negative index still reaches
	 * ArrayList.get and throws.
	 */
	public Competitor getCompetitor(int index) {
		if( index >= groupList.size() ) {
			return null;
		} else {
			return groupList.get(index);
		}
	}
	
	public int getCompetitorCount() {
		return competitorCount;
	}

	public CompetitorGroup(Competition comp, int groupNumber, int roundIndex) {
		
		this.groupNumber = groupNumber;
		this.roundIndex = roundIndex;
		this.competition = comp;
		
		this.groupList = new ArrayList<Competitor>();
		for( int c=0; c < comp.getCompetitorCount(); c++ ) {
			// A negative group number switches selection from the per-round group assignment to
			// the reflight flag.
			if( groupNumber >= 0 && comp.getCompetitor(c).getGroupNum(roundIndex) == groupNumber ) {
				this.groupList.add( comp.getCompetitor(c) );
			} else if( groupNumber < 0 && comp.getCompetitor(c).isIncludedInReflightGroup(roundIndex) ) {
				this.groupList.add( comp.getCompetitor(c) );
			}
		}
		this.competitorCount = this.groupList.size();
	}
	
	public CompetitorGroup(Competition comp, int groupNumber, int roundIndex, boolean shuffle) {
		this(comp, groupNumber, roundIndex);
		if( shuffle ) {
			shuffle();
		}
	}

	public CompetitorGroup(Competition comp, int groupNumber, int roundIndex, int sortOrder) {
		this(comp, groupNumber, roundIndex);
		// SORT_GROUP_NONE and any unlisted value leave the selection order unchanged.
		switch( sortOrder ) {
		case SORT_GROUP_SHUFFLE:
			shuffle();
			break;
		case SORT_GROUP_TOTAL_SCORE_DECREASING:
			sortByTotalScore(false);
			break;
		case SORT_GROUP_TOTAL_SCORE_INCREASING:
			sortByTotalScore(true);
			break;
		case SORT_GROUP_ROUND_SCORE_DECREASING:
			sortByRoundScore(false);
			break;
		case SORT_GROUP_ROUND_SCORE_INCREASING:
			sortByRoundScore(true);
			break;
		}
	}

	public CompetitorGroup shuffle() {
		ArrayList<Competitor> previousList = this.groupList;
		this.groupList = new ArrayList<Competitor>();
		// Rotates rather than randomizes, so the result is repeatable: group 2 in round 3 gives
		// shift 57, and with 5 competitors the list starts at index 57 % 5 = 2, giving order
		// 2,3,4,0,1. Round 0 always leaves the order unchanged, and an empty group skips the loop,
		// so the modulus by zero is never evaluated.
		int shift = (this.groupNumber+17)*this.roundIndex; 
		for( int c=0; c < this.competitorCount; c++ ) {
			this.groupList.add(previousList.get((c+shift)%this.competitorCount));
		}
		return this;
	}
	
	public CompetitorGroup sortByTotalScore(final boolean increasing) {
		// Collections.sort is stable, so tied scores keep their previous relative order.
		Collections.sort(this.groupList, new Comparator<Competitor>() {
			@Override
			public int compare(Competitor o1, Competitor o2) {
				double o1Score = o1.calculateTotalScore();
				double o2Score = o2.calculateTotalScore();
				if( ! increasing ) {
					if( o1Score > o2Score ) return -1;
					else if( o1Score < o2Score ) return 1;
					else return 0;
				} else {
					if( o1Score < o2Score ) return -1;
					else if( o1Score > o2Score ) return 1;
					else return 0;
				}
			}
		});
		return this;
	}
	
	public CompetitorGroup sortByRoundScore(final boolean increasing) {
		Collections.sort(this.groupList, new Comparator<Competitor>() {
			@Override
			public int compare(Competitor o1, Competitor o2) {
				double o1Score = o1.getRoundScore(roundIndex);
				double o2Score = o2.getRoundScore(roundIndex);

				if( ! increasing ) {
					if( o1Score > o2Score ) return -1;
					else if( o1Score < o2Score ) return 1;
					else return 0;
				} else {
					if( o1Score < o2Score ) return -1;
					else if( o1Score > o2Score ) return 1;
					else return 0;
				}

			}
		});
		return this;
	}

		
}
