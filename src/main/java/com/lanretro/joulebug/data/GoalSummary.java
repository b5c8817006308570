/*
 * Holds goal progress for a user, a team and a challenge, each as a current value and a list of
 * threshold levels, plus comparison-unit labels. Each GoalSummaryItem answers which level is
 * active for a value and which levels are done. Both answers start from the item's own list order,
 * and sortedLevels reorders that list in place, so later calls see ascending order. getActiveGoal
 * picks an item by GoalType, and toString renders the whole object as JSON with Gson.
 */
package com.lanretro.joulebug.data;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GoalSummary implements Serializable{

    public GoalSummaryItem user;
    public GoalSummaryItem team;
    public GoalSummaryItem challenge;
    public String comparisonUnit = "";
    public String comparisonUnitName = "";

    /**
     * The three items start empty rather than null, so goalsExists and getActiveGoal can read
     * their levels directly.
     */
    public GoalSummary() {
        user = new GoalSummaryItem();
        team = new GoalSummaryItem();
        challenge = new GoalSummaryItem();
    }

    public class GoalSummaryItem implements Serializable {
        public int currentValue = 0;
        public ArrayList<GoalLevel> levels = new ArrayList<>();

        public GoalSummaryItem() {}

        public GoalLevel getActiveLevel() {
            return getActiveLevelForValue(currentValue);
        }

        /**
         * Returns the first level, in list order, whose threshold is above the value. If there is
         * none, it returns the highest level after an ascending sort, and an empty list gives a
         * new level of value 0. Example from fakePreviousGoal: levels 10, 20, 30, 40, 50, 100 with
         * value 43 give 50, and value 120 gives 100.
         */
        public GoalLevel getActiveLevelForValue(int value) {
            ArrayList<GoalLevel> nonCompletedLevels = new ArrayList<>();
            if (levels.isEmpty()) {
                return new GoalLevel();
            }
            for (GoalLevel level : levels) {
                if (value < level.value) {
                    nonCompletedLevels.add(level);
                }
            }
            if (nonCompletedLevels.size() >= 1) {
                return nonCompletedLevels.get(0);
            } else {
                ArrayList<GoalLevel> allLevelsSorted = sortedLevels();
                if (allLevelsSorted.isEmpty()) {
                    return new GoalLevel();
                } else {
                    return allLevelsSorted.get(allLevelsSorted.size() - 1);
                }
            }
        }

        public ArrayList<GoalLevel> getCompletedLevels(Boolean completedOnly) {
            return getCompletedLevelsForValue(currentValue, completedOnly);
        }

        /**
         * completedOnly is unboxed, so it must be non-null. With it true, every level at or below
         * the value is returned. With it false, the level whose threshold equals the active one is
         * left out, which only drops something once the value reaches every level. Example: levels
         * 10, 20, 30 and value 35 give 30, 20, 10, or 20, 10 with false.
         */
        public ArrayList<GoalLevel> getCompletedLevelsForValue(int value, Boolean completedOnly) {
            ArrayList<GoalLevel> completedLevels = new ArrayList<>();
            if (levels.isEmpty()) {
                return completedLevels;
            }
            GoalLevel activeLevel = getActiveLevelForValue(value);
            for (GoalLevel level : levels) {
                if (completedOnly) {
                    if (level.isCompleted(value)) {
                        completedLevels.add(level);
                    }
                } else {
                    if (level.isCompleted(value) && (level.value != activeLevel.value)) {
                        completedLevels.add(level);
                    }
                }
            }
            // Levels were gathered in list order, so reversing puts the highest completed one
            // first.
            Collections.reverse(completedLevels);
            return completedLevels;
        }

        public Boolean levelsExist() {
            return !levels.isEmpty();
        }

        /**
         * Sorts the item's own list, not a copy, and returns that same list.
         */
        public ArrayList<GoalLevel> sortedLevels() {
            Collections.sort(levels, new GoalLevelsComparatorAsc());
            return levels;
        }
    }

    public class GoalLevel  implements Serializable {
        public int value = 0;

        public GoalLevel() {}

        public GoalLevel(int v) {
            value = v;
        }

        /**
         * A level counts as completed when the value reaches its threshold exactly, so 20
         * completes level 20.
         */
        public Boolean isCompleted(int v) {
            return v >= value;
        }
    }

    /**
     * Ascending order
     */
    public class GoalLevelsComparatorAsc implements Comparator<GoalLevel> {

        @Override
        public int compare(GoalLevel o1, GoalLevel o2) {
            return Integer.compare(o1.value, o2.value);
        }
    }

    /**
     * Descending order
     */
    public class GoalLevelsComparatorDesc implements Comparator<GoalLevel> {

        @Override
        public int compare(GoalLevel o1, GoalLevel o2) {
            return Integer.compare(o2.value, o1.value);
        }
    }

    /**
     * With value 56, every listed level below 100 is completed and 100 is active.
     */
    public GoalSummaryItem fakeNewGoal() {
        GoalSummaryItem goal = new GoalSummaryItem();

        ArrayList<GoalLevel> levels = new ArrayList<>();
        levels.add(new GoalLevel(10));
        levels.add(new GoalLevel(20));
        levels.add(new GoalLevel(30));
        levels.add(new GoalLevel(40));
        levels.add(new GoalLevel(50));
        levels.add(new GoalLevel(100));

        goal.levels = levels;
        goal.currentValue = 56;

        return goal;
    }

    public GoalSummaryItem fakePreviousGoal() {
        GoalSummaryItem goal = new GoalSummaryItem();

        ArrayList<GoalLevel> levels = new ArrayList<>();
        levels.add(new GoalLevel(10));
        levels.add(new GoalLevel(20));
        levels.add(new GoalLevel(30));
        levels.add(new GoalLevel(40));
        levels.add(new GoalLevel(50));
        levels.add(new GoalLevel(100));

        goal.levels = levels;
        goal.currentValue = 43;

        return goal;
    }

    /**
     * type must be non-null, since switching on a null enum throws NullPointerException.
     */
    public GoalLevel getActiveGoal(GoalType type) {

        switch (type) {
            case USER:
                return user.getActiveLevel();
            case TEAM:
                return team.getActiveLevel();
            case CHALLENGE:
                return challenge.getActiveLevel();
        }

        return new GoalLevel();
    }

    public Boolean goalsExists() {
        return !user.levels.isEmpty() || !team.levels.isEmpty() || !challenge.levels.isEmpty();
    }

    public enum GoalType {
        USER, TEAM, CHALLENGE
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
