package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.stores.ChallengeDataManager;
import com.lanretro.joulebug.pages.ChallengeFeedListPage;
import com.lanretro.joulebug.pages.ChallengeInfoPage;
import com.lanretro.joulebug.pages.ChallengeLeaderboardListPage;
import com.lanretro.joulebug.pages.Page;
import com.lanretro.joulebug.ui.ChallengeStatusHeader;

import java.util.Locale;

import api.ApiRequests;

import app.adapter.LeaderboardAdapter;
import app.dialog.DialogHelper;
import app.main.AppState;
import app.main.AppUtils;
import app.ui.TabLayoutSizer;

import util.StringUtils;

/**
 * One challenge in three tabs: its info, its feed and its leaderboard. The challenge comes in the
 * "challenge" extra, or only its id in "challengeID" with the deep link as the intent's data; it is
 * loaded again either way (502), so the tabs show its full, current state.
 *
 * The status headers on the tabs send their buttons here, as the pages do: join, invite, member
 * (leave, or switch team), the not-joinable info and the prize button.
 *
 * Results: 4000 from ChallengeJoinActivity carries the joined challenge, from
 * ChallengeJoinTeamActivity the chosen team, which is joined here (5000). 5000 leaves the
 * challenge; 10 and 11 (team changes) reload it.
 */
public class ChallengeDetailActivity extends BaseActivity implements View.OnClickListener {

    public Challenge challenge;
    private String challengeID;

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.activity_view_pager_lite, 0);
        visibleViewIds = new int[]{R.id.view_pager, R.id.progress_layout, R.id.no_network};

        challenge = (Challenge) getIntent().getSerializableExtra("challenge");
        challengeID = challenge != null ? challenge.id : getIntent().getStringExtra("challengeID");
        if (challengeID == null) {
            finish();
            return;
        }
        findViewById(R.id.no_network).setOnClickListener(v -> loadChallenge());

        if (challenge != null) {
            showChallenge(challenge);
        } else {
            displayViewAndHideOthers(R.id.progress_layout);
        }
        loadChallenge();
    }

    /**
     * Whether the tabs show the challenge overview header (cover photo, name and join card).
     */
    protected boolean showsOverviewHeader() {
        return true;
    }

    /**
     * The tab shown first: 0 info, 1 feed, 2 leaderboard.
     */
    protected int getFirstTab() {
        return 0;
    }

    private void loadChallenge() {
        AppState.getRequestManager().get(ApiRequests.getChallenge(challengeID, getDeepLink()), this);
    }

    /**
     * Builds the tabs the first time; later the pages that exist get the new challenge.
     */
    private void showChallenge(Challenge c) {
        challenge = c;
        setTitle(c.name);
        ViewPager viewPager = findViewById(R.id.view_pager);
        if (viewPager.getAdapter() == null) {
            // All three pages stay alive, so each one follows the challenge's changes.
            viewPager.setOffscreenPageLimit(2);
            viewPager.setAdapter(new ChallengePagerAdapter());
            tabLayout.setupWithViewPager(viewPager);
            TabLayoutSizer.adjustTabWidths(tabLayout, this);
            viewPager.setCurrentItem(getFirstTab());
        } else {
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                View page = viewPager.getChildAt(i);
                if (page instanceof ChallengeInfoPage) {
                    bindInfoPage((ChallengeInfoPage) page);
                } else if (page instanceof Page) {
                    // The feed and leaderboard reload when visibility or membership changed.
                    ((Page) page).setChallenge(c);
                }
            }
            updateStatusHeaders(viewPager);
        }
        displayViewAndHideOthers(viewPager);
    }

    private void bindInfoPage(ChallengeInfoPage info) {
        info.setChallenge(challenge);
        info.setContent(challenge);
        if (!showsOverviewHeader()) {
            info.findViewById(R.id.challenge_overview).setVisibility(View.GONE);
        }
    }

    /**
     * Finds the status headers in the view and shows each one's state for the challenge. List
     * headers are reached through the list's adapter, since they are not children while off screen.
     */
    private void updateStatusHeaders(View view) {
        if (view instanceof ChallengeStatusHeader) {
            showStatus((ChallengeStatusHeader) view);
        } else if (view instanceof ListView && ((ListView) view).getAdapter() instanceof HeaderViewListAdapter) {
            ListView listView = (ListView) view;
            HeaderViewListAdapter adapter = (HeaderViewListAdapter) listView.getAdapter();
            for (int i = 0; i < adapter.getHeadersCount(); i++) {
                updateStatusHeaders(adapter.getView(i, null, listView));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                updateStatusHeaders(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * States: 1 unjoined, 2 joined, 3 ended (updateForChallenge shows it when it applies), 4 not
     * joinable. The states are set first, because updateForChallenge fills the not-joinable text
     * only when that state is visible.
     */
    private void showStatus(ChallengeStatusHeader header) {
        boolean finished = challenge.isChallengeFinished();
        boolean entered = challenge.isUserInChallenge();
        header.setStateVisible(1, !finished && !entered && challenge.joinEligibility.eligible);
        header.setStateVisible(2, !finished && entered);
        header.setStateVisible(3, false);
        header.setStateVisible(4, finished || (!entered && !challenge.joinEligibility.eligible));
        header.updateForChallenge(challenge);
    }

    @Override
    public void onClick(View v) {
        if (challenge == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.challenge_join_button:
                openJoin();
                break;
            case R.id.challenge_invite_button:
                challenge.startRecruitFriendsActivity(this);
                break;
            case R.id.challenge_member_button:
                // The team screen switches teams or leaves; a plain challenge is left after a
                // confirmation.
                if (challenge.isChallengeUnitTeam()) {
                    openJoin();
                } else {
                    DialogHelper.createConfirmDialog(
                            AppState.getString(R.string.challenge_leave_title, this),
                            AppState.getString(R.string.challenge_leave_confirmation, this),
                            AppState.getString(R.string.ok, this),
                            AppState.getString(R.string.cancel, this),
                            this, (dialog, which) -> joinOrLeave(false, null, null), null).show();
                }
                break;
            case R.id.spinner_info:
                String reason = StringUtils.isNotEmpty(challenge.joinEligibility.detailedReason)
                        ? challenge.joinEligibility.detailedReason
                        : AppState.getString(R.string.challenge_joining_disabled_message, this);
                DialogHelper.showDialogWithPositive(this,
                        AppState.getString(R.string.challenge_joining_disabled, this), reason,
                        AppState.getString(R.string.ok, this), null, null);
                break;
            case R.id.prize_button:
                challenge.displayPrizeMilestone(this);
                break;
            default:
                break;
        }
    }

    private void openJoin() {
        if (AppState.profile == null || !AppState.profile.isCredentialed) {
            DialogHelper.createLoginPromptDialog(this, AppState.getString(R.string.you_must_be_logged_in_challenge, this)).show();
            return;
        }
        Intent intent = new Intent(this, challenge.isChallengeUnitTeam() ? ChallengeJoinTeamActivity.class : ChallengeJoinActivity.class);
        intent.putExtra("challenge", challenge);
        if (getDeepLink() != null && getDeepLink().getUri() != null) {
            intent.setData(getDeepLink().getUri());
        }
        startActivityForResult(intent, 4000);
    }

    /**
     * Joining a team of a password protected challenge the user is not in asks for the password.
     */
    private void joinTeam(String teamId) {
        if (challenge.isUserInChallenge() || !challenge.joinEligibility.passwordRequired) {
            joinOrLeave(true, teamId, null);
            return;
        }
        DialogHelper.showPasswordDialog(this,
                AppState.getString(R.string.enter_password, this),
                AppState.getString(R.string.please_enter_password_to_join_challenge, this),
                AppState.getString(R.string.submit, this),
                (dialog, which) -> onTeamPasswordEntered(teamId, dialog), null);
    }

    private void onTeamPasswordEntered(String teamId, DialogInterface dialog) {
        EditText passwordField = ((Dialog) dialog).findViewById(R.id.dialog_edit_text);
        String password = passwordField != null ? passwordField.getText().toString() : "";
        if (StringUtils.isEmpty(password)) {
            DialogHelper.showToast(this, AppState.getString(R.string.password_empty, this));
            return;
        }
        dialog.dismiss();
        joinOrLeave(true, teamId, password);
    }

    private void joinOrLeave(boolean join, String teamId, String password) {
        progressDialog = DialogHelper.showProgressDialog(
                AppState.getString(join ? R.string.joining_challenge : R.string.leaving_challenge, this), this);
        AppState.getRequestManager().post(ApiRequests.joinOrLeaveTeam(join, challenge.id, teamId, password, getDeepLink()), this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case 4000:
                if (data != null && data.hasExtra("chosenTeamID")) {
                    joinTeam(data.getStringExtra("chosenTeamID"));
                } else if (data != null && data.getSerializableExtra("challenge") != null) {
                    showChallenge((Challenge) data.getSerializableExtra("challenge"));
                }
                break;
            case 5000:
                joinOrLeave(false, null, null);
                break;
            case 10:
            case 11:
                loadChallenge();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The leaderboard locks its rows after one opens a profile, until the screen is back.
        ViewPager viewPager = findViewById(R.id.view_pager);
        for (int i = 0; viewPager != null && i < viewPager.getChildCount(); i++) {
            ListView listView = viewPager.getChildAt(i).findViewById(R.id.list_view);
            if (viewPager.getChildAt(i) instanceof ChallengeLeaderboardListPage && listView != null) {
                ((LeaderboardAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).setClickEnabled(true);
            }
        }
    }

    @Override
    public void onComplete(int requestId, String response) {
        // 502 loads the challenge, 5000 joins or leaves it; both reply with the challenge.
        if (requestId == 502 || requestId == 5000) {
            if (requestId == 5000) {
                DialogHelper.dismissSafely(this, progressDialog);
                ChallengeDataManager.updateChallengeData(response, false);
            }
            Challenge loaded = AppUtils.parseJson(Challenge.class, response, false);
            if (loaded != null && loaded.response != null && !loaded.response.challenges.isEmpty()) {
                Challenge c = loaded.response.challenges.get(0);
                runOnUiThread(() -> showChallenge(c));
            }
        }
        super.onComplete(requestId, response);
    }

    @Override
    public void onError(int requestId, String response, String message) {
        if (requestId == 5000) {
            DialogHelper.dismissSafely(this, progressDialog);
        } else if (requestId == 502 && challenge == null) {
            displayViewAndHideOthers(R.id.no_network);
        }
        super.onError(requestId, response, message);
    }

    private class ChallengePagerAdapter extends PagerAdapter {

        private final int[] titles = {R.string.lb_overview, R.string.feed, R.string.leaderboard};

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return AppState.getLocalizedString(titles[position], getResources()).toUpperCase(Locale.getDefault());
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Page page;
            switch (position) {
                case 0: {
                    ChallengeInfoPage info = new ChallengeInfoPage(ChallengeDetailActivity.this, null);
                    // Loaded data gets the scrolling layout with room for the toolbar and tabs.
                    info.setDataLoaded(true);
                    info.setupLayout(ChallengeDetailActivity.this);
                    bindInfoPage(info);
                    page = info;
                    break;
                }
                case 1: {
                    ChallengeFeedListPage feed = new ChallengeFeedListPage(ChallengeDetailActivity.this, 2);
                    feed.setChallenge(challenge);
                    feed.setUserID(challenge.id);
                    feed.setPageID(challenge.id);
                    feed.setRequestID(376);
                    feed.refreshData(false);
                    page = feed;
                    break;
                }
                default: {
                    ChallengeLeaderboardListPage leaderboard = new ChallengeLeaderboardListPage(ChallengeDetailActivity.this, null, challenge);
                    leaderboard.setPageID(challenge.id);
                    leaderboard.setRequestID(504);
                    if (showsOverviewHeader()) {
                        leaderboard.bindChallengeOverview(challenge);
                    } else {
                        leaderboard.removeOverviewHeader();
                    }
                    leaderboard.refreshData(false);
                    page = leaderboard;
                    break;
                }
            }
            container.addView(page);
            updateStatusHeaders(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
