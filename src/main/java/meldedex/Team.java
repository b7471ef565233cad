/*
 * Groups competitors under a name, sums their total scores, and asks the owning competition to
 * drop the team by name once its last pilot is removed.
 */
package meldedex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Team implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<Competitor> pilots = new ArrayList<>();
	private final String name;
	private final Competition competition;

	public Team(String name, Competition competition) {
		this.name = name;
		this.competition = competition;
	}

	public String getName() { return name; }

	public void addPilot(Competitor pilot) {
		pilots.add(pilot);
	}

	public void removePilot(Competitor pilot) {
		pilots.remove(pilot);
		// Runs after every removal attempt, even for an absent pilot, so an already empty team is
		// removed again.
		if (pilots.size() == 0) {
			competition.removeTeam(this.name);
		}
	}

	public double getTeamScore() {
		double teamScore = 0;
		for (Competitor pilot : pilots) {
			teamScore += pilot.calculateTotalScore();
		}
		return teamScore;
	}

	public List<Competitor> getPilotList() {
		// Returns the live list, so additions or removals made through it skip the empty-team
		// check.
		return pilots;
	}
}
