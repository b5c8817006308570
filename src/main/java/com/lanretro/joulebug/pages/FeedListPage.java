/*
 * Shows a paged activity feed in a pull-to-refresh list whose header holds the state views:
 * progress, empty, the follow-friends prompt and a private overlay. refreshData picks an endpoint
 * from the request ID, user ID and page index. It then either replays a cached response or sends a
 * request. onComplete parses the JSON and hands it to applyFeedResponse on the UI thread, which
 * appends the results to the shared feeds list and redraws the wrapped FeedAdapter through
 * replaceItems. The endless scroll listener calls refreshData(false) to load further pages. The
 * update-page flag is set before each request and cleared in onComplete or onError, so only one
 * request is in flight at a time.
 */
package com.lanretro.joulebug.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.FeedActivity;
import com.lanretro.joulebug.activity.FindFriendsActivity;
import com.lanretro.joulebug.activity.SinglePageActivity;
import com.lanretro.joulebug.data.BuzzData;
import com.lanretro.joulebug.data.FeedResponse;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.Suggestion;
import com.lanretro.joulebug.data.UserFeed;
import com.lanretro.joulebug.data.UserMicro;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import api.ApiRequests;
import api.MultipartRequestBuilder;

import app.main.AppState;
import app.main.AppUtils;
import app.main.EndlessScrollListener;

import app.adapter.FeedAdapter;

/**
 * Handles clicks only from the find-people button inside the feed header.
 */
public class FeedListPage extends Page implements View.OnClickListener {

    /**
     * Feed entries backing the adapter. Reloads and state changes clear them, and only entries
     * with a non-null activity list are appended.
     */
    protected final ArrayList<UserFeed> feeds = new ArrayList<>();
    protected LinearLayout headerLayout;
    protected View privateOverlay;
    protected ListView listView;
    /**
     * Lets the very first refreshData call skip the end-of-feed check, since nothing has been
     * loaded yet.
     */
    private boolean isFirstLoad = true;
    /**
     * Size of the profile's following list, taken at setup and compared in checkFollowingChanged.
     */
    private int followingCount;
    private EndlessScrollListener scrollListener;
    /**
     * Activity total at the moment the last page request was sent, which is the offset that
     * request used. Comparing it with the current total shows when the last page came back short.
     */
    private int loadedActivityCount;
    /**
     * Header child IDs that setVisibleViews always keeps visible, in addition to the IDs it is
     * given.
     */
    protected int[] visibleViewIds = {};

    public FeedListPage(BaseActivity context, int index) {
        super(context);
        this.setPageIndex(index);
        this.setupListView();
    }

    /**
     * Hides every header state view except those in visibleViewIds. The posted step then replaces
     * the height fitListHeight set with MATCH_PARENT once layout has run.
     */
    private void resetHeaderViews() {
        this.setVisibleViews(null);
        post(this::expandListHeader);
    }

    private void expandListHeader() {
        final AbsListView.LayoutParams params = (AbsListView.LayoutParams) headerLayout.getLayoutParams();
        if (params != null) {
            params.height = AbsListView.LayoutParams.MATCH_PARENT;
            headerLayout.setLayoutParams(params);
        }
    }

    /**
     * Stops both the footer spinner and pull-to-refresh before showing the empty state, so a
     * failed load leaves no spinner running.
     */
    private void showLoadError() {
        this.scrollListener.resetFooter();
        this.swipeRefreshLayout.setRefreshing(false);
        this.showState(R.id.no_activity);
    }

    /**
     * Runs on the UI thread. A pending clear empties the list before new results land, so a
     * pull-to-refresh replaces the content while a later page appends to it.
     */
    private void applyFeedResponse(FeedResponse feedResponse) {
        this.scrollListener.resetFooter();
        if (this.listView != null && this.isClearCurrentData()) {
            ListAdapter adapter = this.listView.getAdapter();
            if (adapter != null && adapter instanceof HeaderViewListAdapter) {
                FeedAdapter feedAdapter = (FeedAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
                if (feedAdapter != null) {
                    this.feeds.clear();
                    feedAdapter.replaceItems(this.feeds);
                    this.setClearCurrentData(false);
                }
            } else {
                AppState.recordException(new ClassCastException("Couldn't cast listview to HeaderViewListAdapter"));
            }
        }
        // Grouped activities take priority. The flat activity list is used only when no groups
        // arrive.
        ArrayList<UserFeed> results = new ArrayList<>();
        if (feedResponse.response.activityGroups != null) {
            results.addAll(feedResponse.response.activityGroups);
        }
        // Without activity groups, every single activity becomes its own feed entry.
        if (results.isEmpty() && feedResponse.response.activities != null && !feedResponse.response.activities.isEmpty()) {
            for (BuzzData a : feedResponse.response.activities) {
                UserFeed feed = new UserFeed();
                feed.activities.add(a);
                results.add(feed);
            }
        }
        this.swipeRefreshLayout.setRefreshing(false);
        this.resetHeaderViews();
        // On a community page, the header and suggestion come from the membership whose ID matches
        // the page ID. With several matches the last one wins, and with none a null community is
        // passed.
        if (AppState.profile != null && !AppState.profile.communityMemberships.isEmpty() && StringUtils.isNotBlank(this.getPageID())) {
            Profile community = null;
            for (Profile c : AppState.profile.communityMemberships) {
                if (c.id.equals(this.getPageID())) {
                    community = c;
                }
            }
            Suggestion communitySuggestion = Suggestion.getBestSuggestion("FeedCommunity", community);
            this.showSuggestion(communitySuggestion);
            this.updateCommunityHeader(community, false);
        }
        if (this.listView != null) {
            HeaderViewListAdapter viewListAdapter = (HeaderViewListAdapter) this.listView.getAdapter();
            FeedAdapter feedAdapter = (FeedAdapter) viewListAdapter.getWrappedAdapter();
            if (feedAdapter != null) {
                // Entries with a null activity list are dropped, so getTotalActivities and the
                // adapter see only entries with content.
                for (UserFeed feedX : results) {
                    if (feedX.activities != null) {
                        this.feeds.add(feedX);
                    }
                }
                feedAdapter.replaceItems(this.feeds);
            }
        }
        if (this.getRequestID() == 376 || this.getRequestID() == 37) {
            // challenge and team suggestions are shown below
        } else if (this.getPageIndex() == 0) {
            Suggestion trendingSuggestion = Suggestion.getBestSuggestion("FeedTrending");
            this.showSuggestion(trendingSuggestion);
        } else if (this.getPageIndex() == 1) {
            Suggestion followingSuggestion = Suggestion.getBestSuggestion("FeedFollowing");
            this.showSuggestion(followingSuggestion);
        }

        // These suggestions need a challenge. Without one, request IDs 376 and 37 get no
        // suggestion from either block.
        if (this.getRequestID() == 376 && this.challenge != null) {
            Suggestion challengeSuggestion = Suggestion.getBestSuggestion("ChallengeFeed", this.challenge);
            this.showSuggestion(challengeSuggestion);
        } else if (this.getRequestID() == 37 && this.challenge != null) {
            Suggestion teamSuggestion = Suggestion.getBestSuggestion("TeamFeed", this.challenge);
            this.showSuggestion(teamSuggestion);
        }
        // An empty result shows the no-activity state, using the server's meta message in place of
        // the default text when one is sent. A non-empty result shows that message as a list
        // footer instead.
        if (this.feeds.isEmpty()) {
            this.showState(R.id.no_activity);
            if(!TextUtils.isEmpty(feedResponse.meta.message)) {
                TextView feedMessageView = this.findTextViewById(R.id.no_activity_text);
                feedMessageView.setText(feedResponse.meta.message);
            }
        } else if(!TextUtils.isEmpty(feedResponse.meta.message)) {


            TextView feedMessageTextView = new TextView(this.getContext());

            feedMessageTextView.setText(feedResponse.meta.message);
            feedMessageTextView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT
            ));
            feedMessageTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            this.listView.addFooterView(feedMessageTextView);
        }
    }

    private void onRefresh() {
        this.refreshData(true);
    }

    /**
     * Asks the hosting FeedActivity to reload this page index. Inside any other activity it does
     * nothing.
     */
    private void notifyFeedChanged() {
        if(getContext() instanceof FeedActivity)
            ((FeedActivity) getContext()).refreshFeed(null, 0, getPageIndex());
    }
    /**
     * Given to the adapter as its notify callback, and forwards to the UI thread so the activity
     * refresh runs there whichever thread calls it.
     */
    private void notifyFeedChangedOnUi() {
        ((Activity)this.getContext()).runOnUiThread(this::notifyFeedChanged);
    }

    /**
     * Sets the header height to the distance from its top to the bottom of this page, so one state
     * view fills the space below the other headers. showState posts it so that top and bottom come
     * from a finished layout.
     */
    private void fitListHeight() {
        int remainder = (this.getBottom() - this.headerLayout.getTop());
        final AbsListView.LayoutParams params = (AbsListView.LayoutParams) this.headerLayout.getLayoutParams();
        if (params != null) {
            params.height = remainder;
            this.headerLayout.setLayoutParams(params);
        }
    }

    /**
     * Expects AppState.profile to be set. On the following tab (index 1), an empty following list
     * replaces the feed with the follow-friends prompt and stops the refresh spinner. The result
     * is returned either way.
     */
    private boolean hasFollowing() {
        boolean hasFollowing = !AppState.profile.following.isEmpty();
        if (!hasFollowing && this.getPageIndex() == 1) {
            this.showState(R.id.feed_follow_friends);
            this.swipeRefreshLayout.setRefreshing(false);
        }
        return hasFollowing;
    }

    /**
     * Counts activities rather than entries, because one grouped entry can hold several. This
     * total is the offset for the next page.
     */
    private int getTotalActivities() {
        int result = 0;
        for (UserFeed feed : this.feeds) {
            if (feed != null
                    && feed.activities != null)
                result = result + feed.activities.size();
        }
        return result;
    }

    @Override
    public void refreshData(boolean clearCurrentData) {
        // Example: after a fresh load of 30 activities, loadedActivityCount is 0 and 0 + 20 > 30
        // is false, so the next page is requested at offset 30. If that page adds 12 (total 42),
        // then 30 + 20 > 42 holds and paging stops until a clearing refresh.
        if (!this.isFirstLoad
                && !clearCurrentData
                && ((this.loadedActivityCount + Integer.parseInt("20")) > this.getTotalActivities())) {
            // In case we've consumed all the available activities.
            return;

        }
        this.isFirstLoad = false;
        int pageID = this.getRequestID();
        // Apart from request ID 376, the following tab needs at least one followed user. When
        // hasFollowing returns false it has already shown the prompt.
        if (pageID != 376
                && this.getPageIndex() == 1
                && !this.hasFollowing())
            return;
        // A request is already in flight. onComplete or onError clears this flag.
        if (this.isUpdatePage()) return;

        if (this.listView != null) {
            ListAdapter listAdapter = this.listView.getAdapter();
            Adapter adapter = ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
            // The progress view is shown only when the list is empty, so paging keeps the existing
            // entries on screen.
            if (adapter != null && adapter.getCount() == 0) {
                this.showState(R.id.progress_layout);
            }
        }

        this.setUpdatePage(true);
        this.setClearCurrentData(clearCurrentData);
        // A clearing refresh expires the cache, so the reload cannot be served the previous
        // response.
        if (this.isClearCurrentData()) {
            this.expireCachedResponse();
        }

        // onComplete passes this flag to parseJson.
        this.setShouldIgnoreNotifications(true);
        if (this.listView != null) {
            ListAdapter listAdapter = this.listView.getAdapter();
            Adapter adapter = ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
            // On a non-clearing load into an empty list, the cached response is replayed through
            // onComplete synchronously and no network request is made. onComplete also resets the
            // update-page flag set above.
            if (!this.isClearCurrentData()
                    && adapter != null
                    && adapter.getCount() == 0) {
                String cachedResponse = this.loadCachedResponse();
                if (StringUtils.isNotBlank(cachedResponse)) {
                    this.onComplete(pageID, cachedResponse);
                    this.setShouldIgnoreNotifications(false);
                    return;
                }
            }
        }

        if (!this.swipeRefreshLayout.isRefreshing() && clearCurrentData)
            this.swipeRefreshLayout.setRefreshing(true);

        // Fresh loads request 35 activities from offset 0. Later pages request 20, starting at the
        // current activity total.
        String pageSizeRequestCode = "20";
        if (this.isClearCurrentData()) {
            pageSizeRequestCode = "35";
        }
        String paginationOffset;
        if (this.isClearCurrentData()) {
            paginationOffset = "0";
        } else {
            paginationOffset = Integer.toString(this.getTotalActivities());
        }
        String[] sortMethods = {"trending", "newestfirst"};
        MultipartRequestBuilder request = null;
        // Recorded before the request, so the end-of-feed check can compare it with the total
        // after the response arrives.
        this.loadedActivityCount = this.isClearCurrentData() ? 0 : this.getTotalActivities();
        // With a user ID, the path follows the request ID: 375 community, 37 teams, 376
        // challenges, and any other a user's buzz. All are sorted newest first and carry the
        // activity's deep link.
        if (StringUtils.isNotEmpty(this.getUserID())) {
            String baseURL;
            if (pageID == 375) {
                baseURL = "community/" + this.getUserID() + "/buzz?access_token=";
            } else if (pageID == 37) {
                baseURL = "teams/" + this.getUserID() + "/buzz?access_token=";
            } else if (pageID == 376) {
                baseURL = "challenges/" + this.getUserID() + "/buzz?access_token=";
            } else {
                baseURL = "user/" + this.getUserID() + "/buzz?access_token=";
            }

            request = ApiRequests.buildPagedRequest(baseURL,
                    pageID,
                    pageSizeRequestCode,
                    paginationOffset,
                    null,
                    null,
                    "true",
                    "false",
                    sortMethods[1],
                    ((BaseActivity) this.getContext()).getDeepLink(),
                    null,
                    null,
                    null
            );
        } else {
            // Without a user ID, tab 0 shows trending posts of the profile's organization
            // community, or of "nation" when there is none. Tab 1 shows recent buzz, and other
            // tabs show the community named by the page ID.
            if (this.getPageIndex() == 0) {
                UserMicro organization = null;
                String organizationID = "nation";
                if (AppState.profile != null
                        && (organization = AppState.profile.organization) != null
                ) {
                    organizationID = organization.id;
                }
                request = ApiRequests.getFilteredPage(
                        "community/" + organizationID + "/buzz?access_token=",
                        pageID,
                        pageSizeRequestCode,
                        paginationOffset,
                        null,
                        null,
                        "true",
                        "false",
                        sortMethods[0]
                );
            } else if (this.getPageIndex() == 1) {
                request = ApiRequests.getFilteredPage(
                        "buzz/recent?access_token=",
                        pageID,
                        pageSizeRequestCode,
                        paginationOffset,
                        null,
                        null,
                        "true",
                        "false",
                        sortMethods[1]
                );
            } else if (this.getPageID() != null) {
                request = ApiRequests.getFilteredPage(
                        "community/" + this.getPageID() + "/buzz?access_token=",
                        pageID,
                        pageSizeRequestCode,
                        paginationOffset,
                        null,
                        null,
                        "true",
                        "false",
                        sortMethods[1]
                );
            }
        }
        // When no branch matched (no user ID, a tab above 1 and no page ID), no request is sent.
        if (request != null) {
            AppState.getRequestManager().getWithCallback(request, (Activity) this.getContext(), this);
        }
    }

    @Override
    public void setupListView() {
        // Returns early once the layout has been set up.
        if (this.isLayoutSetup()) return;
        if (AppState.profile != null)
            this.followingCount = AppState.profile.following.size();
        this.swipeRefreshLayout = (SwipeRefreshLayout) RelativeLayout.inflate(this.getContext(), R.layout.page_list_view, null);
        this.swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_one,
                R.color.swipe_refresh_two,
                R.color.swipe_refresh_three,
                R.color.swipe_refresh_four);
        this.addView(this.swipeRefreshLayout);
        this.swipeRefreshLayout.setOnRefreshListener(this::onRefresh);
        // The listener asks for the next page through refreshData(false), which appends rather
        // than clears.
        this.scrollListener = new EndlessScrollListener((Activity) this.getContext(), swipeRefreshLayout, 10) {
            @Override
            public void loadMore() {
                FeedListPage.this.refreshData(false);
            }
        };
        this.listView = findViewById(R.id.list_view);
        if (this.listView != null) {
            this.listView.setPadding(
                    this.listView.getPaddingLeft(),
                    (int) AppUtils.dpToPx(0.5f),
                    this.listView.getPaddingRight(),
                    this.listView.getPaddingBottom());
            // Scroll callbacks are attached only for an ObservableListView and only outside
            // SinglePageActivity.
            if (listView instanceof ObservableListView && !(getContext() instanceof SinglePageActivity)) {
                ObservableListView listView = (ObservableListView) this.listView;
                BaseActivity activity = (BaseActivity) getContext();
                this.attachScrollCallbacks(listView, activity, this.swipeRefreshLayout);
            }
            this.listView.setOnScrollListener(scrollListener);
            BaseActivity context = (BaseActivity) this.getContext();
            FeedAdapter adapter = new FeedAdapter(context, this.feeds, this.getPageIndex());
            adapter.setNotifyCallback(this::notifyFeedChangedOnUi);

            // Outside SinglePageActivity, the list starts with a toolbar padding view and the
            // title page indicator, both non-selectable, ahead of the feed header.
            if (!(this.getContext() instanceof SinglePageActivity)) {
                View paddingView = View.inflate(this.getContext(), R.layout.toolbar_padding, null);
                this.listView.addHeaderView(paddingView, null, false);
                LinearLayout titlePageIndicator = (LinearLayout) this.getTitlePageIndicatorHeader();
                this.listView.addHeaderView(titlePageIndicator, null, false);
            }
            View loading = this.findViewById(R.id.progress_layout);
            loading.setVisibility(View.GONE);
            this.headerLayout = (LinearLayout) View.inflate(this.getContext(), R.layout.list_header_feed, null);
            // This header is always added, so ListView wraps the adapter in a
            // HeaderViewListAdapter, which the casts elsewhere rely on. The headers are added
            // before setAdapter.
            this.listView.addHeaderView(this.headerLayout, null, false);
            View emptyFollowWidget = this.headerLayout.findViewById(R.id.feed_follow_friends);

            Button findYourFriends = emptyFollowWidget.findViewById(R.id.find_people_button);
            findYourFriends.setOnClickListener(this);

            // Its visibility decides in setVisibleViews whether refresh and paging are enabled.
            this.privateOverlay = this.headerLayout.findViewById(R.id.overlay_private);

            this.listView.setAdapter(adapter);
            this.listView.setVisibility(View.VISIBLE);
        }
        super.setupListView();
    }

    /**
     * Reloads from scratch when the profile's following count differs from the snapshot, then
     * updates the snapshot.
     */
    public void checkFollowingChanged() {
        if (AppState.profile != null) {
            if (this.followingCount != AppState.profile.following.size()) {
                this.refreshData(true);
                this.followingCount = AppState.profile.following.size();
            }
        }
    }

    /**
     * Out-of-range indexes and null feeds are ignored. An entry with an empty activity list is
     * removed, which shifts later indexes down by one; otherwise the entry is replaced. Expects a
     * non-null activity list.
     */
    public void updateFeedAt(int index, UserFeed feed) {
        if (index >= 0
                && index < this.feeds.size()
                && feed != null
        ) {
            if (feed.activities.size() < 1) {
                this.feeds.remove(index);
            } else {
                this.feeds.set(index, feed);
            }
            ListView listView = this.findViewById(R.id.list_view);
            if (listView != null) {
                FeedAdapter adapter = (FeedAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
                if (adapter != null) {
                    adapter.replaceItems(this.feeds);
                }
            }
        }
    }

    /**
     * A header child stays visible if its ID is in views or in visibleViewIds, and all others are
     * set to GONE. Passing null therefore leaves only the visibleViewIds children.
     */
    protected void setVisibleViews(int[] views) {
        for (int c = 0; c < this.headerLayout.getChildCount(); c++) {
            View child = this.headerLayout.getChildAt(c);
            if ((views != null
                    && ArrayUtils.contains(views, child.getId()))
                    || ArrayUtils.contains(this.visibleViewIds, child.getId())
            ) {
                child.setVisibility(View.VISIBLE);
            } else {
                child.setVisibility(View.GONE);
            }
        }
        // While the private overlay is visible, pull-to-refresh, footer refresh and endless paging
        // are all switched off.
        this.swipeRefreshLayout.setEnabled(this.privateOverlay.getVisibility() != View.VISIBLE);
        this.scrollListener.setRefreshEnabled(this.privateOverlay.getVisibility() != View.VISIBLE);
        this.scrollListener.setActive(this.privateOverlay.getVisibility() != View.VISIBLE);
    }

    /**
     * Clears the list so only the headers show, makes the header child with this ID visible, then
     * after layout stretches the header to fill the page.
     */
    public void showState(int id) {
        if (this.listView != null) {
            ListAdapter listAdapter = this.listView.getAdapter();
            if (listAdapter != null && listAdapter instanceof HeaderViewListAdapter) {
                FeedAdapter feedAdapter = (FeedAdapter) ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
                if (feedAdapter != null) {
                    this.feeds.clear();
                    feedAdapter.replaceItems(this.feeds);
                    this.setClearCurrentData(false);
                }
            } else {
                AppState.recordException(new ClassCastException("Couldn't cast listview to HeaderViewListAdapter"));
            }
        }
        this.setVisibleViews(new int[]{id});
        post(this::fitListHeight);
        this.requestLayout();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.find_people_button) {
            Context context = this.getContext();
            Intent intent = new Intent(context, FindFriendsActivity.class);
            context.startActivity(intent);
        }
    }

    @Override
    public void onComplete(int requestID, String response) {
        this.setUpdatePage(false);
        // Responses for other request IDs are ignored, apart from clearing the update flag.
        if (requestID == this.getRequestID()) {
            FeedResponse feedResponse = (FeedResponse) AppUtils.parseJson(FeedResponse.class, response, this.getShouldIgnoreNotifications());
            // Caches the response for every page with a page ID except those whose ID contains
            // "profile_feed_history". This cached text is what refreshData replays on a first
            // load.
            if (StringUtils.isNotBlank(this.getPageID()) && !this.getPageID().contains("profile_feed_history")) {
                this.cacheResponse(response);
            }
            this.setContent(feedResponse);
        }
    }

    @Override
    public void onError(int requestID, String errorMessage, String url) {
        this.setUpdatePage(false);
        // A page with no context has nowhere to post the error, so it is dropped.
        if (this.getContext() == null) return;
        ((Activity) this.getContext()).runOnUiThread(this::showLoadError);
    }

    /**
     * Moves applyFeedResponse onto the UI thread, since onComplete is called from the request
     * callback.
     */
    void setContent(FeedResponse response) {
        ((Activity) this.getContext()).runOnUiThread(() -> {
            this.applyFeedResponse(response);
        });
    }

}
