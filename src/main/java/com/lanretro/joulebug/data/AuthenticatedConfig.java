/*
 * Holds a challenge leaderboard configuration whose scoring explanation modals carry title and
 * text strings for user and team leaderboards, team detail and team contributions, with separate
 * texts for basic-aggregate and moving-average scoring. Each instance also owns a response wrapper
 * whose applications list holds further AuthenticatedConfig objects.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

public class AuthenticatedConfig {

    /**
     * Static nested, so it can be created without an enclosing AuthenticatedConfig instance.
     */
    public static class AuthenticatedConfigResponse implements Serializable {
        public ArrayList<AuthenticatedConfig> applications = new ArrayList<>();
    }

    class ChallengeLeaderboardConfig {
        class scoringExplanationModals {
            String userLeaderboardTitle;
            String userLeaderboardText;
            String teamLeaderboardTitle;
            String teamLeaderboardBasicAggregateText;
            String teamLeaderboardMovingAverageText;
            String teamDetailTitle;
            String teamDetailBasicAggregateText;
            String teamDetailMovingAverageText;
            String teamUserLeaderboardBasicAggregateText;
            String teamUserLeaderboardMovingAverageText;
            String teamContributionBasicAggregateExplanationText;
            String teamContributionMovingAverageExplanationText;

        }

        scoringExplanationModals scoringExplanationModals;
    }

    public ChallengeLeaderboardConfig challengeLeaderboardConfig;
    public AuthenticatedConfigResponse response = new AuthenticatedConfigResponse();
}
