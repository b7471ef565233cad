/*
 * Holds one competition's state: competitors, the per-round task list, teams, display and scoring
 * options, and is serialized with the editor link and UI state left out as transient. Methods that
 * change competitors or tasks call setResultsDirty, which rebuilds resultsList and teamsList from
 * competitorList, then notify the editor. The readers getCompetitorAtPosition and getTeams
 * recompute lazily while the dirty flag is set. Discard counts and group counts are derived on
 * demand by scanning each competitor's per-round data. Because mutators call
 * editor.fireChangeEvent, the editor must be set, through the constructor or setEditor, before any
 * of them runs.
 */
package meldedex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class Competition implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int         MAX_NUM_GROUPS = 20;
    
    /**
     * Transient fields are not written to the stream: after loading, editor is null until
     * setEditor is called, selectedRoundIndex is 0 and changesMade is false.
     */
    private transient MeldeDex          editor;
    private transient int               selectedRoundIndex;
    private transient boolean           changesMade;
    
    private String              competitionName;
    private String              date;
    private String              endDate;
    private final ArrayList<Competitor>     competitorList;
    private final ArrayList<Competitor>     resultsList;
    private final ArrayList<Task>           taskList;
    private boolean             resultDirty;
    private boolean             useLetterGroupNames;
    /**
     * Boxed so it can be null; getMaxDroppedScores and getDiscardCount both treat null like -1.
     */
    private Integer             maxDroppedScores = -1;   // -1 indicates to use standard 5-round-drop rule
    private boolean             useSecondsForFlightTimes = false;
    private boolean             useLastCommaFirstNameFormat = false;
    private boolean             useTeamProtection = true;
    /**
     * Maps team name to Team; teamsList is the ordered view, rebuilt in first-appearance order by
     * setResultsDirty and in score order by sortTeamsList.
     */
    private HashMap<String, Team> teams;
    private List<Team>          teamsList;
    private int                 f3xvaultID;
    
    /**
     * Seeds taskList from fixed indices of Task.taskPool by competition type. F5J, TD and ALES
     * repeat one pool entry five times, so those rounds share the same Task reference. An
     * unrecognised type gets the F3K picks without index 14, giving ten rounds instead of eleven.
     * TD and ALES drop no scores; the others use the standard rule.
     */
    public Competition(MeldeDex editor, String compType) {
        this.editor = editor;
        competitorList = new ArrayList<Competitor>();
        resultsList = new ArrayList<Competitor>();
        taskList = new ArrayList<Task>();
        resultDirty = true;
        teams = new HashMap<String, Team>();
        teamsList = new ArrayList();
        competitionName = "My " + compType + " Competition";
        useLetterGroupNames = true;
        
        switch (compType) {
            case "F3K":
                taskList.add(Task.taskPool.get(0));
                taskList.add(Task.taskPool.get(2));
                taskList.add(Task.taskPool.get(4));
                taskList.add(Task.taskPool.get(7));
                taskList.add(Task.taskPool.get(8));
                taskList.add(Task.taskPool.get(9));
                taskList.add(Task.taskPool.get(10));
                taskList.add(Task.taskPool.get(11));
                taskList.add(Task.taskPool.get(12));
                taskList.add(Task.taskPool.get(13));
                taskList.add(Task.taskPool.get(14));
                maxDroppedScores = -1;
                break;
                
            case "F5J":
                taskList.add(Task.taskPool.get(22));
                taskList.add(Task.taskPool.get(22));
                taskList.add(Task.taskPool.get(22));
                taskList.add(Task.taskPool.get(22));
                taskList.add(Task.taskPool.get(22));
                maxDroppedScores = -1;
                break;
                
            case "TD":
                taskList.add(Task.taskPool.get(20));
                taskList.add(Task.taskPool.get(20));
                taskList.add(Task.taskPool.get(20));
                taskList.add(Task.taskPool.get(20));
                taskList.add(Task.taskPool.get(20));
                maxDroppedScores = 0;
                break;
                
            case "ALES":
                taskList.add(Task.taskPool.get(20));
                taskList.add(Task.taskPool.get(20));
                taskList.add(Task.taskPool.get(20));
                taskList.add(Task.taskPool.get(20));
                taskList.add(Task.taskPool.get(20));
                maxDroppedScores = 0;
                break;
                
            default:
                taskList.add(Task.taskPool.get(0));
                taskList.add(Task.taskPool.get(2));
                taskList.add(Task.taskPool.get(4));
                taskList.add(Task.taskPool.get(7));
                taskList.add(Task.taskPool.get(8));
                taskList.add(Task.taskPool.get(9));
                taskList.add(Task.taskPool.get(10));
                taskList.add(Task.taskPool.get(11));
                taskList.add(Task.taskPool.get(12));
                taskList.add(Task.taskPool.get(13));
                maxDroppedScores = -1;
                break;
        }
    }
    
    /**
     * After default deserialization, recreates teams and teamsList as empty when the stream
     * carried no value for them, so later map and list calls don't hit null.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        
        if (teams == null) {
            teams = new HashMap<String, Team>();
        }
        
        if (teamsList == null) {
            teamsList = new ArrayList();
        }
    }
    
    /**
     * Twenty letters, matching MAX_NUM_GROUPS; a letter's list index plus one is its group number.
     */
    public static ArrayList<String>    groupLetters = new ArrayList<String>(Arrays.asList("A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
                                                                       "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T"));

    /**
     * Case-insensitive: "c" becomes "C" at index 2, giving group 3. Any string not in the list
     * gives -1, and a null letter throws NullPointerException.
     */
    public static int groupLetterToNumber(String letter) {
        if (groupLetters.contains(letter.toUpperCase())) {
            return groupLetters.indexOf(letter.toUpperCase()) + 1;
        }
        else {
            return -1;
        }
    }
    
    /**
     * No range check: 1 gives "A", while 0 or anything above 20 throws IndexOutOfBoundsException.
     */
    public static String groupNumberToLetter(int groupNum) {
        return groupLetters.get(groupNum-1);
    }
    
    /**
     * Negative numbers mean the re-flight group in both modes. In letter mode 0 or numbers above
     * 20 give an empty string; numeric mode prints any non-negative value, including 0.
     */
    public String formatGroupNumberAsString(int groupNumber) {
        if (groupNumber < 0) {
            return "Re-flight";
        }
        else if (useLetterGroupNames) {
            if ((groupNumber > 0) && (groupNumber <= groupLetters.size())) {
                return groupLetters.get(groupNumber-1);
            }
            else {
                return "";
            }
        }
        else {
            return String.valueOf(groupNumber);
        }
    }
    
    public String getCompetitionName() {
        return competitionName;
    }
    
    /**
     * Of the three text setters, only this one marks the competition as changed.
     */
    public void setCompetitionName(String competitionName) {
        this.competitionName = competitionName;
        changesMade = true;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
    
    public Team getTeam(String teamName) {
        return teams.get(teamName);
    }
    
    /**
     * put replaces any existing team with the same name. The new team reaches teamsList only at
     * the next setResultsDirty or sortTeamsList.
     */
    public Team addNewTeam(String teamName) {
        Team newTeam = new Team(teamName, this);
        teams.put(teamName, newTeam);
        return newTeam;
    }
    
    /**
     * Rebuilds teamsList from the remaining map entries so the removed team disappears from
     * getTeams at once.
     */
    public void removeTeam(String teamName) {
        teams.remove(teamName);
        sortTeamsList();
    }
    
    /**
     * Duplicate detection uses Competitor.equals; a duplicate returns false with nothing changed.
     * Otherwise the competitor is linked back to this competition and results are invalidated
     * before listeners are told.
     */
    public boolean addCompetitor(Competitor newCompetitor) {
        if (competitorList.contains(newCompetitor)) {
            return false;
        }
        
        competitorList.add(newCompetitor);
        newCompetitor.setCompetition(this);
        setResultsDirty();
        changesMade = true;
        editor.fireChangeEvent();
        return true;
    }
    
    /**
     * The team is looked up by the competitor's team name; a name with no map entry is skipped.
     */
    public void removeCompetitor(Competitor competitor) {
        competitorList.remove(competitor);

        String teamName = competitor.getTeamName();
        Team team = getTeam(teamName);
        if (team != null) {
            team.removePilot(competitor);
        }

        setResultsDirty();
        editor.fireChangeEvent();
    }
    
    /**
     * Detaches every competitor from its team before the bulk removal, which relies on
     * Competitor.equals.
     */
    public void removeCompetitors(List<Competitor> competitors) {
        for (Competitor competitor : competitors) {
            // Remove the pilot from its team, if any
            String teamName = competitor.getTeamName();
            Team team = getTeam(teamName);
            if (team != null) {
                team.removePilot(competitor);
            }
        }
        
        competitorList.removeAll(competitors);
        
        setResultsDirty();
        editor.fireChangeEvent();
    }
    
    /**
     * Clears the team map too, so teams must be re-added for later competitors.
     */
    public void removeAllCompetitors() {
        competitorList.clear();
        teamsList.clear();
        teams.clear();
        setResultsDirty();
        editor.fireChangeEvent();
    }
    
    public List<Competitor> getCompetitorList() {
        return competitorList;
    }
    
    public void setEditor(MeldeDex editor) {
        this.editor = editor;
    }
    
    /**
     * Copies competitorList into resultsList so it has exactly one slot per competitor for
     * calcResultList to overwrite by position. teamsList is rebuilt in first-appearance order,
     * each team once; each pilot's getTeamName must be non-null here, since equals is called on
     * it.
     */
    public void setResultsDirty() {
        resultDirty = true;
        resultsList.clear();
        resultsList.addAll(competitorList);
        
        teamsList.clear();
        for (Competitor pilot : competitorList) {
            pilot.setResultsDirty();
            String teamName = pilot.getTeamName();
            if (teamName.equals("")) {
                continue;
            }
            Team team = getTeam(teamName);
            if (! teamsList.contains(team)) {
                teamsList.add(team);
            }
        }
    }
    
    public boolean isResultDirty() {
        return resultDirty;
    }
    
    /**
     * Places each competitor at the index given by getPosition. Positions must be distinct and
     * within 0..size-1, or set throws. Example: A, B and C with positions 2, 0 and 1 give the
     * order B, C, A.
     */
    private void calcResultList() {
        for (int c=0; c < competitorList.size(); c++) {
            int pos = competitorList.get(c).getPosition();
            resultsList.set(pos, competitorList.get(c));
        }
        
        resultDirty = false;
    }
    
    /**
     * Orders teams by descending score, with ties broken by name. Example: Blue 900, Red 950 and
     * Alpha 900 sort as Red, Alpha, Blue. TreeSet discards any team that compares equal to one
     * already added.
     */
    private void sortTeamsList() {
        class TeamScoreComparator implements Comparator<Team> {
            @Override
            public int compare(Team team1, Team team2) {
                if (team1.getTeamScore() > team2.getTeamScore()) {
                    return -1;
                }
                else if (team1.getTeamScore() < team2.getTeamScore()) {
                    return 1;
                }
                else {
                    return team1.getName().compareTo(team2.getName());
                }
            }
        }
        
        TreeSet<Team> sortedTeamsList = new TreeSet<Team>(new TeamScoreComparator());
        sortedTeamsList.addAll(teams.values());
        
        teamsList.clear();
        teamsList.addAll(sortedTeamsList);
    }
    
    /**
     * Recomputes only while dirty. calcResultList clears the flag, so placement and team sorting
     * happen once per change cycle.
     */
    public Competitor getCompetitorAtPosition(int pos) {
        if (resultDirty) {
            calcResultList();
            
            sortTeamsList();
        }
        
        return resultsList.get(pos);
    }
    
    public void setSelectedRoundIndex(int selectedRoundIndex) {
        this.selectedRoundIndex = selectedRoundIndex;
    }
    
    public int getSelectedRoundIndex() {
        return selectedRoundIndex;
    }
    
    /**
     * Indices past the end return null, but a negative index still throws from ArrayList.get.
     */
    public Competitor getCompetitor(int index) {
        if (index < competitorList.size()) {
            return competitorList.get(index);
        }
        else {
            return null;
        }
    }
    
    public Task getRoundTask(int roundIndex) {
        return taskList.get(roundIndex);
    }
    
    public void setRoundTask(int roundIndex, Task task) {
        taskList.set(roundIndex, task);
        setResultsDirty();
        editor.fireChangeEvent();
    }
    
    /**
     * Later rounds shift down one index, and every competitor's round count is cut to the new task
     * count.
     */
    public void removeTask(int roundIndex) {
        taskList.remove(roundIndex);
        
        for (Competitor competitor : competitorList) {
            competitor.setNumberOfRounds(taskList.size());
        }
        
        setResultsDirty();
        setChangesMade(true);
        editor.fireChangeEvent();
    }
    
    /**
     * Shallow copy: callers can change the returned list without touching taskList, but the Task
     * objects are shared.
     */
    public List<Task> getTaskList() {
        return (List) taskList.clone();
    }
    
    /**
     * Entries are copied into the final taskList, so later changes to newTaskList have no effect
     * here.
     */
    public void setTaskList(List<Task> newTaskList) {
        taskList.clear();
        taskList.addAll(newTaskList);

        for (Competitor competitor : competitorList) {
            competitor.setNumberOfRounds(taskList.size());
        }
        
        setResultsDirty();
        setChangesMade(true);
        editor.fireChangeEvent();
    }
    
    /**
     * Uses the transient selectedRoundIndex, which is 0 after loading.
     */
    public Task getSelectedTask() {
        return getRoundTask(selectedRoundIndex);
    }
    
    public int getCompetitorCount() {
        return competitorList.size();
    }
    
    public int getNumberOfRounds() {
        return taskList.size();
    }
    
    public int getDoneRoundCount() {
        int counter = 0;
        
        for(int round=0; round < taskList.size(); round++) {
            if (isRoundFlown(round)) {
                counter++;
            }
        }
        
        return counter;
    }
    
    /**
     * A round counts as flown as soon as any competitor has a positive total time in it; all-zero
     * times count as not flown.
     */
    public boolean isRoundFlown(int roundIndex) {
        // Find if any competitor has non-zero flight time in this round.  If so, return true
        
        for (int pilot=0; pilot < competitorList.size(); pilot++) {
            if (getCompetitor(pilot).getTaskTotalTime(roundIndex) > 0) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * With a non-negative limit it drops that many, but always keeps at least one round. Example:
     * a limit of 2 with 5 flown rounds drops 2, and with 2 flown rounds drops 1. With -1 or null,
     * fewer than 5 flown rounds drop 0 and 5 or more drop 1.
     */
    public int getDiscardCount() {
        int nRounds = getDoneRoundCount();
        int nDrops = 0;
        
        if (nRounds == 0) {
            return 0;
        }
        
        if ((maxDroppedScores != null) && (maxDroppedScores >= 0)) {
            // If maxDroppedScores has a non-negative value, always drop that number.
            // If the number of rounds is not more than that, drop all but one round.
            if (maxDroppedScores < nRounds) {
                return maxDroppedScores;
            }
            else {
                return nRounds-1;
            }
        }
        else if (nRounds < 5) {
            nDrops = 0;
        }
        else {
            nDrops = 1;
        }
        
        return nDrops;
    }
    
    // Find the highest number group for the round specified.
    public int getGroupCount(int roundIndex) {
        return(getGroupCount(roundIndex, false));
    }
    
    /**
     * Starts at 1, so a round with no competitors or no assigned groups still reports one group.
     * Example: groups 1, 3 and 2 plus a re-flight pilot give 3, or 4 when countReflight is true.
     */
    public int getGroupCount(int roundIndex, boolean countReflight) {
        int groupCount = 1;
        boolean hasReflightGroup = false;
        
        for (int c=0; c < competitorList.size(); c++) {
            int group = competitorList.get(c).getGroupNum(roundIndex);
            if (group > groupCount) {
                groupCount = group;
            }
            
            if (competitorList.get(c).isIncludedInReflightGroup(roundIndex)) {
                hasReflightGroup = true;
            }
        }
        
        if (hasReflightGroup && countReflight) {
            //This round has at least one competitor in the re-flight group
            groupCount++;
        }
        
        return groupCount;
    }
    
    public int getMaxGroupCount() {
        return getMaxGroupCount(false);
    }
    
    // Find the highest number group for all the rounds.
    public int getMaxGroupCount(boolean countReflight) {
        int max = 0;
        for (int c=0; c < getNumberOfRounds(); c++) {
            if (getGroupCount(c, countReflight) > max) {
                max = getGroupCount(c, countReflight);
            }
        }
        
        return max;
    }
    
    /**
     * Grows by doubling the list and then trims from the end, so tasks repeat in order. Example: 3
     * tasks and 7 rounds grow to 6, then 12, then trim to t0 t1 t2 t0 t1 t2 t0. An empty taskList
     * stays empty while competitors still get numRounds rounds.
     */
    public void setNumberOfRounds(int numRounds) {
        while(!taskList.isEmpty() && taskList.size() < numRounds) {
            taskList.addAll(taskList);
        }
        
        while (taskList.size() > numRounds) {
            taskList.remove(numRounds);
        }
        
        for (Competitor competitor : competitorList) {
            competitor.setNumberOfRounds(numRounds);
        }
        
        setResultsDirty();
        editor.fireChangeEvent();
    }
    
    public void fireChangeEvent() {
        editor.fireChangeEvent();
    }
    
    public boolean useLetterGroupNames() {
        return useLetterGroupNames;
    }
    
    public void setUseLetterGroupNames(boolean useLetterGroupNames) {
        this.useLetterGroupNames = useLetterGroupNames;
    }
    
    public void setChangesMade(boolean changesMade) {
        this.changesMade = changesMade;
    }
    
    public boolean changesMade() {
        return changesMade;
    }

    /**
     * Normalises a null value to -1 and stores it, so later reads see the standard-rule marker.
     */
    public int getMaxDroppedScores() {
        if (maxDroppedScores == null){
            maxDroppedScores = -1;
        }
        return maxDroppedScores;
    }

    public void setMaxDroppedScores(int maxDroppedScores) {
        this.maxDroppedScores = maxDroppedScores;
    }

    public boolean isUseSecondsForFlightTimes() {
        return useSecondsForFlightTimes;
    }

    public void setUseSecondsForFlightTimes(boolean useSecondsForFlightTimes) {
        this.useSecondsForFlightTimes = useSecondsForFlightTimes;
    }
    
    public boolean isUseLastCommaFirstNameFormat() {
        return useLastCommaFirstNameFormat;
    }

    public void setUseLastCommaFirstNameFormat(boolean useLastCommaFirstNameFormat) {
        this.useLastCommaFirstNameFormat = useLastCommaFirstNameFormat;
    }

    public boolean isUseTeamProtection() {
        return useTeamProtection;
    }

    public void setUseTeamProtection(boolean useTeamProtection) {
        this.useTeamProtection = useTeamProtection;
    }
    
    /**
     * True only if at least two competitors share the same non-blank team name. The outer loop
     * stops one short because the last competitor has no later partner to compare against.
     */
    public boolean haveTeams() {
        int compCount = getCompetitorCount();
        
        for (int c=0; c < (compCount-1); c++) {
            String team = getCompetitor(c).getTeamName();
            
            if ((team == null) || team.trim().equals("")) {
                continue;
            }
            
            for (int c2=c+1; c2 < compCount; c2++) {
                if (team.equals(getCompetitor(c2).getTeamName())) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Re-sorts on every call while dirty, because only calcResultList clears the flag. It returns
     * the live teamsList rather than a copy.
     */
    public Collection<Team> getTeams() {
        if (resultDirty) {
            sortTeamsList();
        }
        
        return teamsList;
    }
    
    /**
     * Sets the dirty flag directly without rebuilding resultsList or teamsList, and sends a
     * data-change event rather than the general change event.
     */
    public void clearAllFlightTimes() {
        for (Competitor pilot : competitorList) {
            pilot.clearAllFlightTimes();
        }
        
        resultDirty = true;
        changesMade = true;
        editor.fireDataChangeEvent();
    }

    public int getF3xvaultID() {
        return f3xvaultID;
    }

    public void setF3xvaultID(int f3xvaultID) {
        this.f3xvaultID = f3xvaultID;
    }
}
