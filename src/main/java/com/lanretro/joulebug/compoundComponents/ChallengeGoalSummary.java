/*
 * Fills the three goal rows (challenge, user and team) from a GoalSummary and the active
 * challenge. The layout starts hidden and becomes visible only when updateItems finds goals. Each
 * row uses comparison mode when a previous summary is given, and otherwise single mode with a
 * today marker.
 */
package com.lanretro.joulebug.compoundComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.GoalSummary;

public class ChallengeGoalSummary extends LinearLayout
{
    private GoalSummaryItem challengeItem;
    private GoalSummaryItem teamItem;
    private GoalSummaryItem userItem;


    public ChallengeGoalSummary(Context context)
    {
        super(context);
        initViews();
    }

    public ChallengeGoalSummary(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    public ChallengeGoalSummary(Context context,
                                AttributeSet attrs,
                                int defStyle)
    {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        this.setOrientation(LinearLayout.VERTICAL);
        // Stays hidden until updateItems finds that goals exist.
        this.setVisibility(GONE);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.challenge_goal_summary, this);

        challengeItem = (GoalSummaryItem) this.findViewById(R.id.goal_challenge_item);
        userItem = (GoalSummaryItem) this.findViewById(R.id.goal_user_item);
        teamItem = (GoalSummaryItem) this.findViewById(R.id.goal_team_item);
    }

    /**
     * Rows are only made visible here, never hidden, so a row whose goal has no levels keeps
     * whatever visibility it had.
     */
    public void updateItems(GoalSummary current, GoalSummary previous, Challenge activeChallenge) {
        if(current.goalsExists()) {
            this.setVisibility(VISIBLE);

            if(current.challenge.levelsExist()) {
                // With a previous summary, the row animates from the previous goal to the current
                // one and hides the today line; without one, it shows the current goal and places
                // the today marker from the challenge dates.
                if(previous != null) {
                    challengeItem.setComparisonGoal(GoalSummary.GoalType.CHALLENGE, current.challenge, previous.challenge, current.comparisonUnitName);
                    challengeItem.setTodayLabelVisible(false);
                } else {
                    challengeItem.setSingleGoal(GoalSummary.GoalType.CHALLENGE, current.challenge, current.comparisonUnitName);
                    // animateToday reads the challenge's start and end dates, so this path needs
                    // activeChallenge.
                    challengeItem.animateToday(activeChallenge);
                    challengeItem.setTodayLabelVisible(true);
                }
                challengeItem.setVisibility(VISIBLE);
            }

            // User and team rows need the user to be in the challenge, unless a previous summary
            // is present, in which case they are shown regardless.
            if(current.user.levelsExist() && (activeChallenge.isUserInChallenge() || previous != null)) {
                if(previous != null) {
                    userItem.setComparisonGoal(GoalSummary.GoalType.USER, current.user, previous.user, current.comparisonUnitName);
                    userItem.setTodayLabelVisible(false);
                } else {
                    userItem.setSingleGoal(GoalSummary.GoalType.USER, current.user, current.comparisonUnitName);
                    userItem.animateToday(activeChallenge);
                    userItem.setTodayLabelVisible(true);
                }
                userItem.setVisibility(VISIBLE);
            }

            if(current.team.levelsExist() && (activeChallenge.isUserInChallenge() || previous != null)) {
                if(previous != null) {
                    teamItem.setComparisonGoal(GoalSummary.GoalType.TEAM, current.team, previous.team, current.comparisonUnitName);
                    teamItem.setTodayLabelVisible(false);
                } else {
                    teamItem.setSingleGoal(GoalSummary.GoalType.TEAM, current.team, current.comparisonUnitName);
                    teamItem.animateToday(activeChallenge);
                    teamItem.setTodayLabelVisible(true);
                }
                teamItem.setVisibility(VISIBLE);
            }
        }
    }
}
