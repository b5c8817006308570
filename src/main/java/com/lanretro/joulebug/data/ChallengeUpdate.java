/*
 * Carries the outcome of a challenge update: the challenge, current and previous goal summaries
 * and leaderboard entries, a status message, an updated flag and a record of the actions involved.
 * toString renders the whole object as JSON with Gson.
 */
package com.lanretro.joulebug.data;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

public class ChallengeUpdate implements Serializable {
    public Challenge challenge;
    public GoalSummary goalSummary;
    public JBLeader leaderboardItem;
    public GoalSummary previousGoalSummary;
    public JBLeader previousLeaderboardItem;
    public String statusMessage;
    public boolean wasUpdated;
    /**
     * The record starts with empty strings and an empty action list, so readers need no null
     * checks on a default instance.
     */
    public ChallengeUpdateRecord challengeRecord = new ChallengeUpdateRecord();

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public class ChallengeUpdateRecord implements Serializable {
        public String id = "";
        public String created = "";
        public String updated = "";
        public ArrayList<BuzzData.ActivityAction> actions = new ArrayList<>();

        public ChallengeUpdateRecord() {
        }
    }
}
