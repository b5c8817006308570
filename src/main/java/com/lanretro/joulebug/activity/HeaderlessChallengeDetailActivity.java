package com.lanretro.joulebug.activity;

/**
 * The challenge screen opened from the info tab's members: it starts on the leaderboard, and no
 * tab shows the challenge overview header.
 */
public class HeaderlessChallengeDetailActivity extends ChallengeDetailActivity {

    @Override
    protected boolean showsOverviewHeader() {
        return false;
    }

    @Override
    protected int getFirstTab() {
        return 2;
    }
}
