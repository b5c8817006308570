/*
 * One leaderboard entry: a compact user, its rank, value, comparison unit, goal item and a status
 * string with optional info text. The nested response class wraps a list of entries and a goal
 * summary.
 */
package com.lanretro.joulebug.data;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

public class JBLeader extends Response {

    public UserCompact item;

    public String status;
    public int rank;
    public String comparisonUnit;
    public String comparisonUnitName;
    public Double value;
    public GoalSummary.GoalSummaryItem goalItem;
    public String statusInfoTitle;
    public String statusInfoMessage;
    public LeaderboardResponse response;

    /**
     * Status starts as normal and value as 0, but item and goalItem are left null.
     */
    public JBLeader() {

        status = STATUS_NORMAL;
        statusInfoTitle = "";
        statusInfoMessage = "";
        value = 0d;
        response = new LeaderboardResponse();
    }

    /**
     * goalItem must be assigned first, since the constructor leaves it null.
     */
    public boolean hasGoals() {
        return goalItem.levelsExist();
    }

    /**
     * status must be non-null; the comparison is an exact, case-sensitive string match.
     */
    public boolean isPenalized() {
        return status.equals(STATUS_PENALTY);
    }

    public boolean isUnjoined() {
        return status.equals(STATUS_UNJOINED);
    }

    private static final String STATUS_PENALTY = "penalty";

    private static final String STATUS_NORMAL = "normal";

    private static final String STATUS_UNJOINED = "unjoined";

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public class LeaderboardResponse implements Serializable {

        public ArrayList<JBLeader> leaderboard;
        public GoalSummary goalSummary;


        public LeaderboardResponse() {
            this.leaderboard = new ArrayList<>();
        }
    }
}
