/*
 * Shows a pull-to-refresh, endlessly scrolling leaderboard inside a page. setupListView builds the
 * views and an adapter that shares the leaderboardEntries list. Swipe, scroll-to-end and following
 * changes all go through refreshData. refreshData either replays a cached response or calls
 * loadLeaderboard, whose network reply comes back to onComplete or onError. onComplete hands the
 * parsed entries to setContent, which appends them on the UI thread, refreshes the adapter,
 * suggestion, headers and goal summary. An update flag set in refreshData and cleared in
 * onComplete/onError keeps only one load in flight.
 */
package com.lanretro.joulebug.pages;

import android.app.Activity;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.FindFriendsActivity;
import com.lanretro.joulebug.activity.SinglePageActivity;
import com.lanretro.joulebug.compoundComponents.ChallengeGoalSummary;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.data.JBLeader;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.Suggestion;
import com.lanretro.joulebug.ui.ChallengeStatusHeader;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;

import java.util.ArrayList;

import api.ApiRequests;
import api.MultipartRequestBuilder;

import app.adapter.LeaderboardAdapter;
import app.adapter.SuggestionListAdapter;

import app.main.AppState;
import app.main.AppUtils;
import app.main.EndlessScrollListener;

import util.StringUtils;

/**
 * A page displaying a leaderboard list of JBLeader entries.
 */

public class LeaderboardListPage extends Page implements View.OnClickListener {

	private View followFriendsLayout, noNetworkView, progressLayout;
	private View privateOverlay;
	protected EndlessScrollListener scrollListener;

	/**
	 * Backing list that the LeaderboardAdapter is built over; setContent clears or appends to it
	 * and then pushes it to the adapter with replaceItems.
	 */
	protected final ArrayList<JBLeader> leaderboardEntries = new ArrayList<>();
	protected String leaderboardType;
	String challengeUnit;
	/**
	 * Passed to the leaderboard request as its own argument, apart from the paging offset that
	 * loadLeaderboard derives from the list size.
	 */
	public int startIndex;

	/**
	 * Snapshot of the profile's following count, compared in onFollowingChanged to decide whether
	 * a reload is needed.
	 */
	private int followingCount;

	public ChallengeGoalSummary goalSummaryView;
	/**
	 * Once set by hideGoalSummary, setContent no longer updates goalSummaryView.
	 */
	private boolean summaryLocked = false;

	protected TextView subtitleText;
	protected View subtitleHeader;
	protected View headerHairline;

	public LeaderboardListPage(BaseActivity context, AttributeSet attrs) {
		super(context, attrs);
		challengeUnit = null;
		setupListView();
	}

	public LeaderboardListPage(BaseActivity context, AttributeSet attrs, Challenge challenge) {
		super(context, attrs);
		challengeUnit = null;
		this.challenge = challenge;
		leaderboardType = "Challenge";
		setupListView();
	}

	public LeaderboardListPage(BaseActivity context, AttributeSet attrs, Challenge challenge, String leaderboardType) {
		super(context, attrs);
		challengeUnit = null;
		this.challenge = challenge;
		this.leaderboardType = leaderboardType;
		setupListView();
	}

	@Override
	public void setupListView() {
		// Guards against building the views twice when setupListView is called again, for example
		// from a subclass.
		if (isLayoutSetup()) {
			return;
		}
		if (AppState.profile != null) {
			followingCount = AppState.profile.following.size();
		}

		swipeRefreshLayout = (SwipeRefreshLayout) inflate(getContext(), R.layout.page_list_view, null);
		swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_one, R.color.swipe_refresh_two, R.color.swipe_refresh_three, R.color.swipe_refresh_four);
		// A swipe always reloads from the start, since refreshContent calls refreshData(true).
		swipeRefreshLayout.setOnRefreshListener(this::refreshContent);
		addView(swipeRefreshLayout);

		followFriendsLayout = findViewById(R.id.leaderboard_follow_friends);
		Button findFriendsBtn = followFriendsLayout.findViewById(R.id.find_people_button);

		findFriendsBtn.getCompoundDrawables();
		findFriendsBtn.setOnClickListener(this);

		noNetworkView = findViewById(R.id.no_network);
		noNetworkView.setOnClickListener(this);

		progressLayout = findViewById(R.id.progress_layout);
		privateOverlay = findViewById(R.id.overlay_private);

		// Registers the views that show/hide switching chooses between, so showing one hides the
		// rest; the progress view is shown until the first load completes.
		setLayouts(new int[] {R.id.list_view, R.id.progress_layout, R.id.no_network, R.id.leaderboard_follow_friends, R.id.overlay_private});
		showViewOnUiThread(progressLayout);

		ListView listView = (ListView) findViewById(R.id.list_view);
		if (listView != null) {
			if (listView instanceof ObservableListView && !(getContext() instanceof SinglePageActivity)) {
				attachScrollCallbacks((ObservableListView)listView, (BaseActivity)getContext(), swipeRefreshLayout);
			}

			subtitleHeader = inflate(getContext(), R.layout.list_header_subtitle, null);
			subtitleText = (TextView) subtitleHeader.findViewById(R.id.subtitle_text);
			headerHairline = subtitleHeader.findViewById(R.id.hairline);

			// The toolbar padding and title indicator headers are only needed when the page sits
			// under a shared toolbar; the false flag keeps them from being selectable rows.
			if (!(getContext() instanceof SinglePageActivity)) {
				listView.addHeaderView(inflate(getContext(), R.layout.toolbar_padding, null), null, false);
				listView.addHeaderView(getTitlePageIndicatorHeader(), null, false);
			}
			listView.addHeaderView(subtitleHeader, null, false);
			// Reaching the end of the list loads the next batch with refreshData(false), which
			// appends instead of replacing.
			listView.setOnScrollListener(scrollListener = new EndlessScrollListener((Activity)getContext(), swipeRefreshLayout, 15) {
				@Override
				public void loadMore() {
					refreshData(false);
				}
			});
			listView.setAdapter(new LeaderboardAdapter((BaseActivity) getContext(), leaderboardEntries, challenge));
		}

		showFollowFriendsOrList();
		super.setupListView();
	}

	public void onFollowingChanged() {
		// A reload happens only when the count differs; the count is stored after the request
		// starts, so the next call compares against the new value.
		if (AppState.profile != null && followingCount != AppState.profile.following.size()) {
			refreshData(true);
			followingCount = AppState.profile.following.size();
		}
	}

	protected void loadLeaderboard() {
		// Each request asks for 25 scores. The offset is zero when clearing or when nothing is
		// loaded yet, otherwise the current entry count, e.g. 50 loaded entries request entries
		// from 50 onward.
		String scoreCount = String.valueOf(25);
		String startIndex = isClearCurrentData() || leaderboardEntries.isEmpty() ?
				AppState.getLocalizedString(R.string.zero, getResources()) : String.valueOf(leaderboardEntries.size());
		final int requestID = getRequestID();

		// Only request IDs 504 and 301 send the hosting activity's deep link; all other requests
		// pass null.
		DeepLink deepLink = requestID == 504 || requestID == 301 ?
				((BaseActivity) getContext()).getDeepLink() : null;

		MultipartRequestBuilder req = ApiRequests.getLeaderboard(requestID, "score", startIndex, scoreCount,
				"false", getPageID(), deepLink, this.startIndex, challengeUnit);

		// This page is the callback, so the reply arrives in onComplete or onError.
		AppState.getRequestManager().getWithCallback(req, (Activity) getContext(), this);
	}

	public void hideGoalSummary() {
		summaryLocked = true;
	}

	private void refreshContent() {
		refreshData(true);
	}

	@Override
	public void showLayoutOnUiThread(int layoutID) {
		super.showLayoutOnUiThread(layoutID);
		// While the private overlay is visible, both swipe refresh and load-more are turned off;
		// they come back when another layout hides it.
		swipeRefreshLayout.setEnabled(privateOverlay.getVisibility() != VISIBLE);
		scrollListener.setRefreshEnabled(privateOverlay.getVisibility() != VISIBLE);
	}

	private void showFollowFriendsOrList() {
		// Request ID 200 with no followed users shows the find-friends prompt instead of the list
		// and stops any running spinner.
		if (getRequestID() == 200 && AppState.profile.following.isEmpty()) {
			showViewOnUiThread(followFriendsLayout);
			swipeRefreshLayout.setRefreshing(false);
		} else {
			showLayoutOnUiThread(R.id.list_view);
		}
	}

	private void showNoNetwork() {
		scrollListener.resetFooter();

		swipeRefreshLayout.setRefreshing(false);
		showViewOnUiThread(noNetworkView);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.find_people_button) {
			// Only the find-friends button acts here; other clicks that reach this listener are
			// ignored.
			getContext().startActivity(new Intent(getContext(), FindFriendsActivity.class));
		}
	}

	@Override
	public void refreshData(boolean clearCurrentData) {
		// Without a network, the request is skipped and onError shows the no-network view.
		if (!AppUtils.isNetworkAvailable(getContext())) {
			onError(0, "", AppState.getLocalizedString(R.string.unknown_host_exception, getResources()));
			return;
		}
		showFollowFriendsOrList();
		// A new load starts only when none is in flight. For request ID 200 it also needs at least
		// one following or follower.
		if (!isUpdatePage() && (getRequestID() != 200 || !AppState.profile.following.isEmpty() || !AppState.profile.followers.isEmpty())) {
			setUpdatePage(true);
			setClearCurrentData(clearCurrentData);

			ListView listView = (ListView) findViewById(R.id.list_view);
			// The full progress view is used for the first load only, and not when the
			// find-friends prompt is up; later loads keep the list visible.
			if (isFirstRequest() && followFriendsLayout.getVisibility() != VISIBLE) {
				showViewOnUiThread(progressLayout);
				setIsFirstRequest(false);
			} else if (listView != null) {
				showViewOnUiThread(listView);
			}
			if (isClearCurrentData()) {
				// A full refresh expires the cached response so the network result replaces it.
				expireCachedResponse();
			}

			setShouldIgnoreNotifications(true);
			if (listView != null) {
				SuggestionListAdapter adapter = (SuggestionListAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
				// When appending to an empty adapter, a cached response is fed straight into
				// onComplete and the network call is skipped. onComplete clears the update flag.
				if (!isClearCurrentData() && adapter != null && adapter.getCount() == 0) {
					String cached = loadCachedResponse();
					if (StringUtils.hasText(cached)) {
						onComplete(getRequestID(), cached);
						setShouldIgnoreNotifications(false);
						return;
					}
				}
			}

			// The spinner is shown only for full refreshes; appends rely on the scroll listener's
			// footer.
			if (!swipeRefreshLayout.isRefreshing() && clearCurrentData) {
				swipeRefreshLayout.setRefreshing(true);
			}
			loadLeaderboard();
		}
	}

	@Override
	public void onComplete(int requestID, String response) {
		setUpdatePage(false);
		// The update flag is cleared first, so a reply that is discarded below still allows the
		// next load.
		JBLeader leaderboard = (JBLeader) AppUtils.parseJson(JBLeader.class, response, getShouldIgnoreNotifications());
		// Replies for another request ID are parsed but neither cached nor shown.
		if (requestID == getRequestID() && leaderboard != null) {
			cacheResponse(response);
			JBLeader.LeaderboardResponse l = leaderboard.response;
			if (l != null && l.leaderboard != null) {
				// An empty leaderboard is replaced by the response of a new JBLeader, so the list
				// is still cleared and the empty subtitle can appear; a null list leaves the view
				// unchanged.
				if (!l.leaderboard.isEmpty()) {
					setContent(l);
				} else {
					setContent(new JBLeader().response);
				}
			}
		}
		super.onComplete(requestID, response);
	}

	@Override
	public void onError(int errorID, String errorType, String message) {
		setUpdatePage(false);
		// A page detached from its context skips the UI update, but the update flag is already
		// cleared.
		if (getContext() == null) {
			return;
		}
		((Activity) getContext()).runOnUiThread(LeaderboardListPage.this::showNoNetwork);
	}

	public void setChallengeUnit(String unit) { challengeUnit = unit; }

	/**
	 * Applies a leaderboard reply on the UI thread. A pending full refresh empties the list first;
	 * the batch is then appended, and the adapter, suggestion, community header, subtitle, goal
	 * summary and challenge header are updated from the result.
	 */
	public void setContent(final JBLeader.LeaderboardResponse leaderboardResponse) {
		((Activity) getContext()).runOnUiThread(() -> {
            final ArrayList<JBLeader> leaderboard = leaderboardResponse.leaderboard;

            scrollListener.resetFooter();
            ListView listView = (ListView) findViewById(R.id.list_view);
            showViewOnUiThread(listView);
            swipeRefreshLayout.setRefreshing(false);
            if (isClearCurrentData() && listView != null) {
                leaderboardEntries.clear();
                LeaderboardAdapter adapter = ((LeaderboardAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter());
                if (adapter != null) {
                    adapter.replaceItems(leaderboardEntries);
                }
                // Resetting the flag here means later load-more replies append instead of clearing
                // again.
                setClearCurrentData(false);
            }
            // New entries are only appended while the list stays within 250 entries
            if (leaderboardEntries.size() + leaderboard.size() <= 250) {
                leaderboardEntries.addAll(leaderboard);
            }
            showFollowFriendsOrList();

            final int requestID = getRequestID();
            // The suggestion is chosen by page ID first, then by request ID when a challenge is
            // set; any other case uses the community suggestion.
            if (StringUtils.hasText(getPageID()) && getPageID().equals("everyone_leaderboard")) {
                showSuggestion(Suggestion.getBestSuggestion("LeadersEveryone"));
            } else if (StringUtils.hasText(getPageID()) && getPageID().equals("following_leaderboard")) {
                showSuggestion(Suggestion.getBestSuggestion("LeadersFollowing"));
            } else if (requestID == 504 && challenge != null) {
                // For challenge leaderboards, the challenge's own list is kept in step with the
                // entries shown here.
                challenge.leaderboard.clear();
                challenge.leaderboard.addAll(leaderboardEntries);
                showSuggestion(Suggestion.getBestSuggestion("ChallengeLeaders", challenge));
            } else if (requestID == 301 && challenge != null) {
                showSuggestion(Suggestion.getBestSuggestion("TeamLeaders", challenge));
            } else {
                showSuggestion(Suggestion.getBestSuggestion("LeadersCommunity"));
            }

            if (listView != null) {
                ((LeaderboardAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).replaceItems(leaderboardEntries);
            }

            if (AppState.profile != null && !AppState.profile.communityMemberships.isEmpty() && StringUtils.hasText(getPageID())) {
                Profile community = null;
                // Finds the community whose ID matches this page's ID; only that community's
                // header is refreshed.
                for (Profile profile : AppState.profile.communityMemberships) {
                    if (profile.id.equals(getPageID())) {
                        community = profile;
                        break;
                    }
                }

                if (community != null) {
                    updateCommunityHeader(community, false);
                }
            }

            if (leaderboardEntries.isEmpty()) {
                setSubtitle(AppState.getLocalizedString(R.string.no_leaderboard, getResources()));
            }

            if (goalSummaryView != null && leaderboardResponse.goalSummary != null && !summaryLocked) {
                goalSummaryView.updateItems(leaderboardResponse.goalSummary, null, challenge);
            }

            ChallengeStatusHeader challengeStatusHeader = (ChallengeStatusHeader) findViewById(R.id.challenge_status_header);
            if (challengeStatusHeader != null) {
                challengeStatusHeader.updateForChallenge(challenge);
            }
        });
	}

	@Override
	public void setSubtitle(String subtitle) {
		super.setSubtitle(subtitle);
		subtitleText.setText(subtitle);

		ListView listView = (ListView) findViewById(R.id.list_view);
		if (listView != null) {
			// Removing first and re-adding only non-empty text keeps the subtitle row from showing
			// blank or being added twice. The re-added header goes after the other headers.
			listView.removeHeaderView(subtitleHeader);
			if (!StringUtils.isEmpty(subtitleText.getText())) {
				listView.addHeaderView(subtitleHeader);
			}
		}
	}
}
