/*
 * Challenge-specific leaderboard page that stacks challenge header views on top of the inherited
 * leaderboard list: overview, status, private, empty and progress overlays, goal summary, an
 * optional Team/User tab bar and a scoring explanation. setupListView creates these views and adds
 * them once. Afterwards showLayoutOnUiThread sends list-related ids to updateHeaderViews, which
 * rebuilds the state-dependent headers from the challenge's maxVisibilityLevel and whether any
 * entries exist. updateScoringExplanation relies on scoringExplanationView, which setupListView
 * creates, so it must run after setup. Pull-to-refresh is disabled whenever the private overlay is
 * visible.
 */
package com.lanretro.joulebug.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import app.adapter.LeaderboardAdapter;
import app.dialog.DialogHelper;
import app.main.AppState;
import com.lanretro.joulebug.compoundComponents.ChallengeGoalSummary;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.ui.ChallengeOverviewHeader;
import com.lanretro.joulebug.ui.ChallengeStatusHeader;
import com.google.android.material.tabs.TabLayout;

@SuppressLint("ViewConstructor")
public class ChallengeLeaderboardListPage extends LeaderboardListPage {


    private ChallengeOverviewHeader overviewHeader;
    private ChallengeStatusHeader statusHeader;
    /**
     * Added as a list header when the challenge's visibility is not "full"; its visibility also
     * decides whether pull-to-refresh is enabled.
     */
    private View privateOverlay2;
    private View emptyOverlay;
    private View progressOverlay;
    /**
     * Created only for team-unit challenges on the "Challenge" leaderboard type and null
     * otherwise, so every use checks it.
     */
    private View teamTabLayout;
    private View scoringExplanationView;
    /**
     * Used only by the "Team" leaderboard type; the first constructor leaves it at 0, which hides
     * the player-count line.
     */
    private int numberOfPlayers;


    public ChallengeLeaderboardListPage(BaseActivity activity, AttributeSet attrs,Challenge challenge) {
        super(activity, attrs,challenge);
    }

    public ChallengeLeaderboardListPage(BaseActivity activity, AttributeSet attrs,Challenge challenge,String leaderboardType , int numberOfPlayers) {
        super(activity, attrs,challenge , leaderboardType);
        this.numberOfPlayers = numberOfPlayers;
    }


    /**
     * Goes through this class's showLayoutOnUiThread override so the header set is rebuilt, then
     * stops the refresh spinner because the load has ended in an error.
     */
    private void showPrivateOverlay() {
        showLayoutOnUiThread(R.id.challenge_private_overlay);
        swipeRefreshLayout.setRefreshing(false);
    }

    private void shareScoring(String scoreTitle , String scoreDetails, View v) {
        DialogHelper.showOkCancelDialog(getContext(), scoreTitle, scoreDetails);
    }

    /**
     * Does nothing until privateOverlay2 exists, that is, until setupListView has run. The
     * progress overlay is removed here and never re-added, so the loading header disappears the
     * first time the list is shown.
     */
    private void updateHeaderViews(ListView listView){
        if(listView != null && privateOverlay2 != null){

            // addHeaderView appends on every call, so each header is removed before it is
            // conditionally re-added; otherwise it would be duplicated.
            listView.removeHeaderView(privateOverlay2);
            privateOverlay2.setVisibility(View.GONE);

            listView.removeHeaderView(emptyOverlay);
            listView.removeHeaderView(progressOverlay);
            listView.removeHeaderView(teamTabLayout);

            setSubtitle(null);

            // The private overlay takes precedence over the empty overlay: "compact" with no
            // entries shows only the private overlay, while "full" with no entries shows the empty
            // overlay.
            if (challenge != null && !challenge.maxVisibilityLevel.equals("full")) {
                listView.addHeaderView(privateOverlay2);
                privateOverlay2.setVisibility(View.VISIBLE);
            }
            else if (leaderboardEntries.isEmpty()) {
                listView.addHeaderView(emptyOverlay);
            }

            // The tab bar is added after the overlays so it sits below them.
            if (challenge != null && challenge.maxVisibilityLevel.equals("full")) {
                if (challenge.isChallengeUnitTeam()) {
                    if (teamTabLayout != null) {
                        listView.addHeaderView(teamTabLayout);
                    }
                }
            }
            // Re-adding the scoring explanation here keeps it as the last header.
            updateScoringExplanation();
        }
    }




    @Override
    public void setupListView(){
        // The base setup runs first; the list view is then found with findViewById below.
        super.setupListView();

        overviewHeader = (ChallengeOverviewHeader) View.inflate(getContext(), R.layout.challenge_overview_item, null);
        statusHeader = (ChallengeStatusHeader) View.inflate(getContext(), R.layout.challenge_status_header, null);

        privateOverlay2 = RelativeLayout.inflate(getContext(), R.layout.overlay_private, null);
        // Gives the overlay the id that showLayoutOnUiThread treats as list-related.
        privateOverlay2.setId(R.id.challenge_private_overlay);
        privateOverlay2.setVisibility(View.VISIBLE);

        goalSummaryView = new ChallengeGoalSummary(getContext());

        emptyOverlay = RelativeLayout.inflate(getContext(),R.layout.overlay_empty_leaderboard, null);
        TextView empty_txt = emptyOverlay.findViewById(R.id.leaderboard_empty_text);
        empty_txt.setText(R.string.challenge_no_leaderboard_msg);
        emptyOverlay.setVisibility(View.VISIBLE);

        progressOverlay = RelativeLayout.inflate(getContext(),R.layout.progress_layout, null);
        progressOverlay.setVisibility(View.VISIBLE);


        // The unit starts from the challenge; the tab listener below can later switch it.
        setChallengeUnit(challenge.challengeUnit);

        if(challenge.isChallengeUnitTeam() && leaderboardType.equals("Challenge")){
            teamTabLayout = RelativeLayout.inflate(getContext(),R.layout.challenge_leaderboard_tab_layout, null);
            teamTabLayout.setVisibility(View.VISIBLE);
            TabLayout tabLayout = teamTabLayout.findViewById(R.id.challenge_leaderboard_tab_layout);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    hideGoalSummary();

                    // Tab 0 selects the Team ranking and any other tab selects User; the
                    // explanation is updated before the forced reload.
                    if(tab.getPosition() == 0){
                        setChallengeUnit("Team");
                    }else{
                        setChallengeUnit("User");
                    }
                    updateScoringExplanation();
                    refreshData(true);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }
        // Resulting header order: overview and status (only for the "Challenge" type), private,
        // empty, progress, goal summary, the tab bar when present, then the scoring explanation
        // last.
        ListView listView = findViewById(R.id.list_view);
        if (listView != null) {
            if (leaderboardType.equals("Challenge")) {
                listView.addHeaderView(overviewHeader);
                listView.addHeaderView(statusHeader);
            }
            listView.addHeaderView(privateOverlay2);
            listView.addHeaderView(emptyOverlay);
            listView.addHeaderView(progressOverlay);
            listView.addHeaderView(goalSummaryView);
            if (challenge.isChallengeUnitTeam()) {
                if(teamTabLayout != null){
                    listView.addHeaderView(teamTabLayout);
                }
            }

            // Created only when the list view exists, but updateScoringExplanation uses it
            // directly.
            scoringExplanationView = RelativeLayout.inflate(getContext(),R.layout.scoring_explanation, null);
            scoringExplanationView.setId(R.id.scoring_explanation);
            updateScoringExplanation();
        }
    }


    public void removeOverviewHeader() {
        ListView listView = findViewById(R.id.list_view);
        listView.removeHeaderView(overviewHeader);

    }

    /**
     * Removes and re-adds the explanation so it stays last. The default is the user title and
     * text. The "Team" leaderboard type gets the contribution title, details chosen by scoring
     * type, and the player count. Otherwise a team-unit challenge currently showing the Team unit
     * gets the team score texts.
     */
    public void updateScoringExplanation(){


            ListView listView = findViewById(R.id.list_view);
            listView.removeHeaderView(scoringExplanationView);
            TextView numberOfPlayersText = scoringExplanationView.findViewById(R.id.scoring_explanation_number_of_players);
            numberOfPlayersText.setVisibility(View.GONE);
            TextView mTextView = scoringExplanationView.findViewById(R.id.scoring_explanation_text);
            Button mShareButton = scoringExplanationView.findViewById(R.id.scoring_explanation_info_icon);

            String scoreTitle = AppState.getString(R.string.challenge_scoreModals_user_scoreTitle, getContext());
            String scoreDetails = AppState.getString(R.string.challenge_scoreModals_user_leaderboard, getContext());

            if(leaderboardType.equals("Team")){
                scoreTitle = AppState.getString(R.string.challenge_scoreModals_team_contributionTitle, getContext());

                if (challenge.scoringType == Challenge.ScoringType.movingAverage) {
                    scoreDetails = AppState.getString(R.string.challenge_scoreModals_team_movingAverage_detail, getContext());
                } else {
                    scoreDetails = AppState.getString(R.string.challenge_scoreModals_team_basicAggregate_detail, getContext());
                }

                // With 12 players the count string is built from the resource, the {{num_players}}
                // placeholder and 12, and then shown; 0 or less hides the line.
                if(numberOfPlayers >0){
                    String players = AppState.getCountString(R.string.challenge_leaderboard_numberOfPlayers, "{{num_players}}", numberOfPlayers, getContext());
                    String finalPlayers = players;
                    numberOfPlayersText.setText(finalPlayers);
                    numberOfPlayersText.setVisibility(View.VISIBLE);
                }
                else {
                    numberOfPlayersText.setVisibility(View.GONE);
                }
            }
            else if(challenge.isChallengeUnitTeam() && challengeUnit.equals("Team")){
                // Reached only when the type is not "Team"; on the User tab the user texts set
                // above remain.
                scoreTitle = AppState.getString(R.string.challenge_scoreModals_team_scoreTitle, getContext());
                if (challenge.scoringType == Challenge.ScoringType.movingAverage) {
                    scoreDetails = AppState.getString(R.string.challenge_scoreModals_team_movingAverage_leaderboard, getContext());
                } else {
                    scoreDetails = AppState.getString(R.string.challenge_scoreModals_team_basicAggregate_leaderboard, getContext());
                }

            }

        // Effectively final copies, so the click lambda can capture them.
        String finalScoreTitle = scoreTitle;
        String finalScoreDetails = scoreDetails;
        mTextView.setText(finalScoreTitle);

        // Only the title is shown inline; the button opens a dialog with the title and the full
        // details.
        mShareButton.setOnClickListener(v -> shareScoring(finalScoreTitle, finalScoreDetails, v));

        listView.addHeaderView(scoringExplanationView);

    }

    public void bindChallengeOverview(Challenge cOverview) {

        // The goal summary is refreshed only when the challenge reports goals; showing the list
        // afterwards rebuilds the overlay headers.
        overviewHeader.bindChallenge(cOverview);
        if (cOverview != null && goalSummaryView != null && cOverview.goalsExists()) {
            // updating goals summary
            goalSummaryView.updateItems(cOverview.goalSummary, null, cOverview);

        }
        showLayoutOnUiThread(R.id.list_view);

    }

    @Override
    public void showLayoutOnUiThread(int id){


        // These three ids are overlays drawn as headers inside the list, so the list itself is
        // shown and the headers are rebuilt; any other id uses the base layout switching.
        if(id == R.id.challenge_private_overlay || id == R.id.list_view || id == R.id.overlay_empty_leaderboard){

            ListView listView = findViewById(R.id.list_view);
            super.showViewOnUiThread(listView);
            updateHeaderViews(listView);
        }
        else {
            super.showLayoutOnUiThread(id);
        }
        // The private overlay's visibility decides whether refresh is allowed; before setup both
        // refresh controls stay enabled.
        if (privateOverlay2 != null) {
            swipeRefreshLayout.setEnabled(privateOverlay2.getVisibility() != View.VISIBLE);
            scrollListener.setRefreshEnabled(privateOverlay2.getVisibility() != View.VISIBLE);
        }
        else {
            swipeRefreshLayout.setEnabled(true);
            scrollListener.setRefreshEnabled(true);
        }



    }

    @Override
    public void onClick(View view) {

        switch(view.getId()) {

            case R.id.spinner_info:
            case R.id.challenge_join_button:
            case R.id.challenge_member_button:
            // Join, member, invite and info clicks are forwarded to the hosting context when it is
            // an OnClickListener, and are ignored otherwise.
            case R.id.challenge_invite_button: {
                if (getContext() instanceof View.OnClickListener) {
                    ((View.OnClickListener) getContext()).onClick(view);
                }
            }
            break;
            default:
                super.onClick(view);
        }
    }

    @Override
    public void onError(int apiRequestId, String baseRequestUrl,
                        String fullRequestUrl) {
        // For "compact" challenges an error is shown as the private overlay on the UI thread
        // instead of through the base error handling.
        if (challenge != null && challenge.maxVisibilityLevel.equals("compact")) {
            ((Activity)getContext()).runOnUiThread(() -> showPrivateOverlay());
        }
        else {
            super.onError(apiRequestId, baseRequestUrl, fullRequestUrl);
        }
    }



    @Override
    public void setChallenge(Challenge _challenge) {

        // The old challenge is captured before super replaces the field, so the membership check
        // below compares old with new.
        Challenge prevChallenge = challenge;
        super.setChallenge(_challenge);

        ListView listView = findViewById(R.id.list_view);
        if (listView != null) {
            // Header views wrap the adapter in a HeaderViewListAdapter, so the LeaderboardAdapter
            // is reached through getWrappedAdapter.
            LeaderboardAdapter adapter = (LeaderboardAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
            if (adapter != null) {
                adapter.setChallenge(_challenge);
            }
        }

        if (_challenge != null && prevChallenge != null) {
            // Reloads and rebinds only when the user's membership differs between the old and new
            // challenge, for example just after joining.
            if (prevChallenge.isUserInChallenge() != _challenge.isUserInChallenge()) {
                refreshData(true);
                bindChallengeOverview(_challenge);
            }
        }

    }
}
