/*
 * A RelativeLayout base for list pages that keeps per-page state, caches server responses and
 * shows or hides its registered child layouts. Responses are stored in AppState under
 * getUniquePageID, and loadCachedResponse hands them back only until server_time plus lifetime has
 * passed; expireCachedResponse makes the next load miss. A static map shared by every page
 * remembers the last suggestion per page and slot, so showSuggestion can skip repeats.
 * setupListView and refreshLayout build and rebuild the list, and attachScrollCallbacks slides the
 * activity's gem view with scrolling. Request callbacks go to the hosting BaseActivity, so the
 * Context must be a BaseActivity.
 */
package com.lanretro.joulebug.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.Response;
import com.lanretro.joulebug.data.Suggestion;
import com.lanretro.joulebug.ui.DensityImageView;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.gson.Gson;

import api.RequestCallback;

import app.adapter.SuggestionListAdapter;
import app.main.AppState;
import app.main.AppUtils;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.github.ksoichiro.android.observablescrollview.Scrollable;

import util.StringUtils;

public class Page extends RelativeLayout implements RequestCallback {
    /**
     * Static, so one map is shared by every Page instance; keys are getUniquePageID plus a
     * suggestion position, which keeps pages and slots apart.
     */
    private final static ArrayMap<String, Suggestion> suggestionCache = new ArrayMap<>();
    private View communityHeader;
    /**
     * Inflated anew in each constructor; removeTitleHeader removes this exact instance from the
     * list.
     */
    private View titlePageIndicatorHeader;
    private String pageID;
    private String userID;
    private int requestID;
    private int pageIndex;
    private int[] layouts;
    /**
     * Adapter position and pixel offset of the first visible row, captured by refreshLayout and
     * applied by restoreScrollPosition; both zero means the list was at the top.
     */
    private int savedFirstVisible;
    private int savedTop;
    /**
     * Scroll position at which the current drag began moving the gem view; reset to 0 whenever a
     * touch ends.
     */
    private int scrollOffset;
    /**
     * When true, loadCachedResponse overwrites this page's cache entry, and PinOverviewPage
     * requests from offset 0 and empties its list before merging.
     */
    private boolean clearCurrentData;
    private boolean firstRequest = true;
    private boolean layoutSetup;
    private boolean updatePage;
    private boolean retrievedAll;
    private boolean shouldIgnoreNotifications;
    private boolean currentProfile;
    private boolean dataLoaded;
    private String title;
    private String subtitle;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected Challenge challenge;

    public Page(Context context) {
        super(context);
        titlePageIndicatorHeader = View.inflate(context, R.layout.toolbar_tabs_padding, null);
    }

    public Page(Context context, AttributeSet attrs) {
        super(context, attrs);
        titlePageIndicatorHeader = View.inflate(context, R.layout.toolbar_tabs_padding, null);
    }

    public Page(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        titlePageIndicatorHeader = View.inflate(context, R.layout.toolbar_tabs_padding, null);
    }

    public static ArrayMap getRecentSuggestions() {
        return suggestionCache;
    }

    /**
     * Subclasses override this to fetch data; the base version does nothing.
     */
    public void refreshData(boolean animate) {
        // Do Nothing
    }

    /**
     * Rebuilds the page while keeping the scroll position: it records where the list was, removes
     * every child, clears the setup flag so a subclass setupListView that checks it does not
     * return early, and sets the list up again. Call restoreScrollPosition after new data is bound
     * to jump back.
     */
    public void refreshLayout() {
        ListView listView = (ListView) findViewById(R.id.list_view);
        if (listView != null) {
            savedFirstVisible = listView.getFirstVisiblePosition();
            View view = listView.getChildAt(0);
            // Offset of the first row from the padding edge, so setSelectionFromTop can put it
            // back at the same pixel; e.g. a row top of -20 with top padding 8 saves -28.
            savedTop = (view == null) ? 0 : (view.getTop() - listView.getPaddingTop());
        }
        removeAllViews();
        setIsLayoutSetup(false);
        setupListView();
    }

    /**
     * Does nothing when the saved position is the very top (position 0, offset 0); otherwise it
     * jumps the list back and turns swipe-to-refresh off.
     */
    public void restoreScrollPosition() {
        if (savedFirstVisible != 0 || savedTop != 0) {
            ListView listView = (ListView) findViewById(R.id.list_view);
            if (listView != null) {
                listView.setSelectionFromTop(savedFirstVisible, savedTop);
            }
            if (swipeRefreshLayout != null && swipeRefreshLayout.isEnabled()) {
                swipeRefreshLayout.setEnabled(false);
            }
        }
    }

    /**
     * Slides the view fully back into place over 100 ms, cancelling any running animation first so
     * the two do not compete.
     */
    public void showToolbarView(View view, Toolbar toolbar) {
        if (view != null && toolbar != null) {
            view.animate().cancel();
            view.animate().translationY(0.0F).setDuration(100L).start();
        }
    }

    /**
     * Wires the list's scroll events to the activity's gem view so it follows the finger while
     * dragging and snaps fully shown or hidden when the touch ends. Nothing is attached unless the
     * scrollable, gem view and toolbar all exist.
     */
    protected void attachScrollCallbacks(final Scrollable scrollView, BaseActivity activity, SwipeRefreshLayout swipeRefresh) {
        final View gemView = activity.gemView;
        final Toolbar toolbar = activity.toolbar;
        if (scrollView != null && gemView != null && toolbar != null) {
            scrollView.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
                @Override
                public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
                    slideToolbarView(scrollY, firstScroll, dragging, toolbar, gemView);
                }

                @Override
                public void onDownMotionEvent() {
                    // NOOP
                }

                @Override
                public void onUpOrCancelMotionEvent(ScrollState state) {
                    // Each drag starts its origin afresh; slideToolbarView sets it again on the
                    // first event.
                    scrollOffset = 0;
                    float currentGemTranslationY = gemView.getTranslationY();
                    int toolbarHeight = toolbar.getHeight();
                    // In the UP state the gem view snaps to -toolbarHeight (hidden), in DOWN it
                    // snaps back to 0; neither fires within one toolbar height of the top, and no
                    // animation starts when the view is already at its target.
                    if (state == ScrollState.UP) {
                        if (toolbarHeight < scrollView.getCurrentScrollY() && currentGemTranslationY != -toolbarHeight) {
                            gemView.animate().cancel();
                            gemView.animate()
                                    .translationY(-toolbarHeight)
                                    .setDuration(200)
                                    .start();
                        }
                    } else if (state == ScrollState.DOWN) {
                        if (toolbarHeight < scrollView.getCurrentScrollY() && currentGemTranslationY != 0) {
                            gemView.animate().cancel();
                            gemView.animate()
                                    .translationY(0)
                                    .setDuration(200)
                                    .start();
                        }
                    }
                }
            });
            if (swipeRefresh != null) {
                // Starts the refresh spinner below the action bar and tab indicator; e.g. 56 px
                // and 48 px give a start of 104 px and an end of 156 px. The action bar height is
                // truncated to int before the sum.
                int refreshOffset = (int) ((int) getResources().getDimension(R.dimen.abc_action_bar_default_height_material) + getResources().getDimension(R.dimen.view_pager_title_indicator_height));
                swipeRefresh.setProgressViewOffset(false, refreshOffset, (int) (refreshOffset * 1.5f));
            }
        }
    }

    /**
     * Events with dragging false are ignored; the snap in onUpOrCancelMotionEvent settles the view
     * at the end of the gesture.
     */
    private void slideToolbarView(int scrollY, boolean firstScroll, boolean dragging, Toolbar toolbar, View gemView) {
        if (dragging) {
            int toolbarHeight = toolbar.getHeight();
            // On the first event of a drag, if the gem view is not fully hidden and the list is
            // past one toolbar height, the current scrollY becomes the origin so the view moves
            // from where the drag began instead of jumping.
            if (firstScroll) {
                float currentTransitionY = gemView.getTranslationY();
                if (-toolbarHeight < currentTransitionY && toolbarHeight < scrollY) {
                    scrollOffset = scrollY;
                }
            }
            // Clamped to [-toolbarHeight, 0]: with toolbarHeight 56 and origin 300, scrollY 330
            // gives -30 and scrollY 400 gives -56; with origin 0, scrollY 20 gives -20.
            float newTransitionY = ScrollUtils.getFloat(-(scrollY - scrollOffset), -toolbarHeight, 0);
            gemView.animate().cancel();
            gemView.setTranslationY(newTransitionY);
        }
    }

    /**
     * Adds an empty spacer header the height of the gem header when the activity has one, so the
     * first row starts below it, then marks the layout as set up. The context is cast to
     * BaseActivity.
     */
    public void setupListView() {
        BaseActivity activity = (BaseActivity) getContext();
        ListView listView = (ListView) findViewById(R.id.list_view);
        if (listView != null) {
            if (activity != null && activity.hasGemHeader()) {
                ViewGroup gemHeader = new LinearLayout(activity);
                gemHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AppUtils.getGemHeaderHeight(activity)));
                listView.addHeaderView(gemHeader);
            }
        }
        setIsLayoutSetup(true);
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    /**
     * Stores the raw response under getUniquePageID; empty responses and pages without a pageID
     * are not cached.
     */
    public void cacheResponse(String response) {
        if (!TextUtils.isEmpty(response) && !TextUtils.isEmpty(pageID)) {
            String id = getUniquePageID();
            AppState.putCachedValue(id, response);
        }
    }

    /**
     * Shows a tappable row for a community profile, as a header or, with asFooter, a footer. The
     * view is inflated once and first removed from the list, so repeated calls leave at most one
     * copy; it stays removed on the CommunityProfile screen and for profiles whose contentType is
     * not Community, compared case-insensitively.
     */
    public void updateCommunityHeader(Profile profile, boolean asFooter) {
        if (communityHeader == null) {
            communityHeader = inflate(getContext(), R.layout.list_header_community, null);
        }
        ListView listView = findViewById(R.id.list_view);

        if (listView != null) {
            if (asFooter) {
                listView.removeFooterView(communityHeader);
            } else {
                listView.removeHeaderView(communityHeader);
            }
        }
        String screenName = ((BaseActivity) getContext()).screenName;
        if (StringUtils.isNotEmpty(screenName) && screenName.equals("CommunityProfile")) {
            return;
        }
        if (profile != null && StringUtils.hasText(profile.contentType) && profile.contentType.equalsIgnoreCase("Community")) {
            if (listView != null) {
                if (asFooter) {
                    listView.addFooterView(communityHeader, null, true);
                } else {
                    listView.addHeaderView(communityHeader, null, true);
                }
                TextView textView = communityHeader.findViewById(R.id.community_header_name);
                textView.setText(profile.name);
                // 40 dp converted to pixels is passed with the available image sizes and the
                // community placeholder drawable.
                int dimension = AppUtils.dpToPx(40.0f, getResources().getDisplayMetrics());
                DensityImageView icon = communityHeader.findViewById(R.id.profile_view).findViewById(R.id.profile_pic);
                icon.setImageFromSizes(profile.imageSizes, R.drawable.content_pic_community, dimension);

                communityHeader.setOnClickListener(view -> openProfile(profile, view));
            }
        }
    }

    /**
     * Opens ProfileActivity for the tapped community with request code 4728, so the result returns
     * to the hosting activity's onActivityResult.
     */
    private void openProfile(Profile profile, View view) {
        Intent profileActivity = new Intent(getContext(), ProfileActivity.class);
        profileActivity.putExtra("profile_key", profile);
        ((Activity) getContext()).startActivityForResult(profileActivity, 4728);
    }

    /**
     * Adds an eligible suggestion to the list unless the same text was shown in the same slot
     * within Suggestion.SLOT_COOLDOWN_PERIOD. The list's adapter must be a HeaderViewListAdapter
     * wrapping a SuggestionListAdapter.
     */
    public void showSuggestion(Suggestion suggestion) {
        if (suggestion != null) {
            if (suggestion.isEligible()) {
                // Page plus slot, so each slot of each page remembers only its latest suggestion.
                String key = getUniquePageID() + suggestion.getPosition();
                ArrayMap suggestionCache = getRecentSuggestions();
                Suggestion lastSuggestion = (Suggestion) suggestionCache.get(key);
                org.joda.time.DateTime currentTime = new org.joda.time.DateTime();
                boolean isRecentSuggestion = false;
                if (lastSuggestion != null && lastSuggestion.getPosition().equals(suggestion.getPosition())) {
                    String newSuggestionText = suggestion.getBodyText();
                    String oldSuggestionText = lastSuggestion.getBodyText();
                    if (newSuggestionText.equals(oldSuggestionText)) {
                        org.joda.time.DateTime lastSuggestionTime = lastSuggestion.getDisplayedDate();
                        // Recent means displayed after now minus the cooldown; if the cooldown
                        // were one hour, a copy shown 30 minutes ago would be skipped and one
                        // shown two hours ago added again.
                        isRecentSuggestion = currentTime.minus(Suggestion.SLOT_COOLDOWN_PERIOD).isBefore(lastSuggestionTime);
                    }
                }
                if (!isRecentSuggestion) {
                    // The new suggestion replaces the cached one, so later calls compare against
                    // it.
                    suggestionCache.put(key, suggestion);
                    ListView listView = (ListView) findViewById(R.id.list_view);
                    if (listView != null) {
                        HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
                        SuggestionListAdapter adapter = (SuggestionListAdapter) headerAdapter.getWrappedAdapter();
                        if (adapter != null) {
                            adapter.addSuggestion(suggestion);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns this page's cached response only while fresh: server_time plus lifetime seconds,
     * e.g. server_time 12:00:00 with lifetime 300 stays valid until 12:05:00, after which the
     * entry is removed and null returned. A response that fails to parse or has no
     * meta.server_time is returned as is.
     */
    public String loadCachedResponse() {
        String cachedResponse;
        // A pending clear overwrites this page's entry with null before the lookup.
        if (clearCurrentData) {
            AppState.putCachedValue(getUniquePageID(), null);
        }
        cachedResponse = AppState.getCachedValue(getUniquePageID());
        Response response = null;
        if (StringUtils.hasText(cachedResponse)) {
            response = (Response) AppUtils.parseJson(Response.class, cachedResponse, this.shouldIgnoreNotifications);
            if (response != null && response.meta != null && StringUtils.hasText(response.meta.server_time)) {
                org.joda.time.DateTime responseTime = new org.joda.time.DateTime(org.joda.time.DateTime.parse(response.meta.server_time));
                org.joda.time.DateTime expireTime = responseTime.plusSeconds((int) response.lifetime);
                if (!expireTime.isBefore(System.currentTimeMillis())) {
                    return cachedResponse;
                }
                AppState.getCache().remove(getUniquePageID());
                cachedResponse = null;
            }
        }
        return cachedResponse;
    }

    public Challenge getChallenge() {
        return challenge;
    }

    public int[] getLayouts() {
        return layouts;
    }

    public ListView getListView() {
        return (ListView) findViewById(R.id.list_view);
    }

    public String getPageID() {
        return pageID;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getRequestID() {
        return requestID;
    }

    public boolean getShouldIgnoreNotifications() {
        return shouldIgnoreNotifications;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public View getTitlePageIndicatorHeader() {
        return titlePageIndicatorHeader;
    }

    /**
     * Cache key for this page: pageID followed by the runtime class name, so two page types with
     * the same pageID keep separate entries; a null pageID becomes the text "null".
     */
    public String getUniquePageID() {
        return pageID + getClass().getName();
    }

    public String getUserID() {
        return userID;
    }

    /**
     * Marks the cached response stale without deleting it, by rewriting it with lifetime 0; the
     * next loadCachedResponse then sees an expiry equal to server_time and removes it once that
     * time has passed.
     */
    public void expireCachedResponse() {
        String cachedResponse = AppState.getCachedValue(getUniquePageID());
        if (StringUtils.hasText(cachedResponse)) {
            Response response = (Response) AppUtils.parseJson(Response.class, cachedResponse, true);
            if (response != null) {
                response.lifetime = 0;
                AppState.getCache().put(getUniquePageID(), new Gson().toJson(response));
            }
        }
    }

    /**
     * Show only the layout with this ID, and hide all other layouts associated with this page.
     * This does not automatically enqueue a refresh.
     *
     * @param layoutID the ID of the layout to display
     */
    public void showLayoutOnUiThread(final int layoutID) {
        // Ignored for non-positive IDs, pages with no registered layouts, or no context. Off the
        // main thread the work is posted through the Activity, so the context must be an Activity.
        if (layoutID <= 0 || layouts == null || layouts.length == 0 || getContext() == null) {
            return;
        }
        Runnable runner = () -> showLayoutById(layoutID);
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            ((Activity) getContext()).runOnUiThread(runner);
        } else {
            runner.run();
        }
    }

    public void showViewOnUiThread(final View view) {
        if (view == null || layouts == null || layouts.length == 0 || getContext() == null) {
            return;
        }
        // The ID is read on the calling thread, before any posting.
        final int id = view.getId();
        Runnable runner = () -> showOnlyLayout(id, view);
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            ((Activity) getContext()).runOnUiThread(runner);
        } else {
            runner.run();
        }
    }

    /**
     * Hides every view and only shows the view associated with this ID
     *
     * @param id the ID that is said to be displayable. All other IDs are hidden.
     * @param v  the view associated with this ID
     */
    private void showOnlyLayout(int id, View v) {
        // Hides every registered layout except id, then shows v; v is shown even if it is not one
        // of the registered layouts.
        for (int layout : layouts) {
            if (id != layout) {
                View view = findViewById(layout);
                if (view != null) {
                    view.setVisibility(GONE);
                }
            }
        }
        v.setVisibility(VISIBLE);
    }

    /**
     * Hides every view and only shows the view associated with this ID
     *
     * @param id the ID that is said to be displayable. All other IDs are hidden.
     */
    private void showLayoutById(int id) {
        // Matches on each found view's own ID; a registered layout missing from the hierarchy is
        // skipped.
        for (int layout : layouts) {
            View view = findViewById(layout);
            if (view != null) {
                view.setVisibility(view.getId() == id ? VISIBLE : GONE);
            }
        }
    }

    public void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }

    /**
     * Returns null when the ID is absent or the view is not a Button; the two helpers below follow
     * the same rule for their types.
     */
    protected Button findButtonById(int buttonId) {
        View view = findViewById(buttonId);
        if (view != null && view instanceof Button) {
            return (Button) view;
        }
        return null;
    }

    protected ImageView findImageViewById(int buttonId) {
        View view = findViewById(buttonId);
        if (view != null && view instanceof ImageView) {
            return (ImageView) view;
        }
        return null;
    }

    protected TextView findTextViewById(int buttonId) {
        View view = findViewById(buttonId);
        if (view != null && view instanceof TextView) {
            return (TextView) view;
        }
        return null;
    }

    public boolean isRetrievedAll() {
        return retrievedAll;
    }

    @Override
    public void onComplete(int id, String s) {
        // Results are handed to the hosting BaseActivity; subclasses override these to handle
        // their own requests first.
        BaseActivity baseActivity = (BaseActivity) getContext();
        if (baseActivity != null) {
            baseActivity.onComplete(id, s);
        }
    }

    @Override
    public void onError(int id, String s, String s1) {
        BaseActivity baseActivity = (BaseActivity) getContext();
        if (baseActivity != null) {
            baseActivity.onError(id, s, s1);
        }
    }

    public boolean isClearCurrentData() {
        return clearCurrentData;
    }

    public boolean isCurrentProfile() {
        return currentProfile;
    }

    /**
     * True only for a visible view on a page whose layouts are set; it does not check that the
     * view is one of them.
     */
    public boolean isLayoutVisible(View view) {
        return view != null && layouts != null && view.getVisibility() == VISIBLE;
    }

    public boolean isFirstRequest() {
        return firstRequest;
    }

    public void setChallenge(Challenge challenge) {
        this.challenge = challenge;
    }

    public void setClearCurrentData(boolean clearCurrentData) {
        this.clearCurrentData = clearCurrentData;
    }

    public void setIsCurrentProfile(boolean currentProfile) {
        this.currentProfile = currentProfile;
    }

    public void setIsFirstRequest(boolean firstRequest) {
        this.firstRequest = firstRequest;
    }

    public void setIsLayoutSetup(boolean layoutSetup) {
        this.layoutSetup = layoutSetup;
    }

    public void setLayouts(int[] layouts) {
        this.layouts = layouts;
    }

    public void setPageID(String pageID) {
        this.pageID = pageID;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setRequestID(int requestID) {
        this.requestID = requestID;
    }

    public void setRetrievedAll(boolean retrievedAll) {
        this.retrievedAll = retrievedAll;
    }

    public void setShouldIgnoreNotifications(boolean shouldIgnoreNotications) {
        this.shouldIgnoreNotifications = shouldIgnoreNotications;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdatePage(boolean updatePage) {
        this.updatePage = updatePage;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public boolean isLayoutSetup() {
        return layoutSetup;
    }

    public boolean isUpdatePage() {
        return updatePage;
    }

    /**
     * Redraws the list after its items change; like showSuggestion, it expects a
     * HeaderViewListAdapter wrapping a SuggestionListAdapter.
     */
    public void notifyAdapterChanged() {
        ListView listView = (ListView) findViewById(R.id.list_view);
        if (listView != null) {
            HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
            SuggestionListAdapter adapter = (SuggestionListAdapter) headerAdapter.getWrappedAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Removes the tab-padding header created in the constructor, and only when the list has any
     * header at all.
     */
    public void removeTitleHeader() {
        ListView lv = (ListView) findViewById(R.id.list_view);

        if (lv != null && lv.getHeaderViewsCount() > 0) {
            lv.removeHeaderView(titlePageIndicatorHeader);
        }
    }
}
