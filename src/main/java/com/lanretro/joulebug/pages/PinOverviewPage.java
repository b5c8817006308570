/*
 * A Page that lists the pins of one category, first from AppState.newGameData and then in batches
 * fetched from the server by offset. The constructor builds the list through setupListView;
 * setContent then binds a category with its subtitle, sponsoring community footer, suggestion and
 * in-memory pins. refreshData, called by the endless scroll listener, pull-to-refresh or onClick
 * for the empty view, requests the next batch, and onComplete merges it on the UI thread without
 * duplicates. The updatePage flag blocks overlapping requests, and allPinsLoaded stops paging once
 * a batch comes back empty.
 */
package com.lanretro.joulebug.pages;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.CategoryData;
import com.lanretro.joulebug.data.NewGameData;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.Suggestion;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import api.ApiRequests;
import api.MultipartRequestBuilder;

import app.adapter.PinOverviewAdapter;
import app.adapter.SuggestionListAdapter;

import app.main.AppState;
import app.main.AppUtils;
import app.main.EndlessScrollListener;

public class PinOverviewPage extends Page implements View.OnClickListener {
    private String categoryID;
    /**
     * Set when a batch returns no pins; blocks refreshData and paging until reloadFirstPage clears
     * it.
     */
    private boolean allPinsLoaded;
    private EndlessScrollListener scrollListener;
    private View noPinsView;
    private View subtitleHeader;

    /**
     * The context must be a BaseActivity, since setup and requests cast it.
     */
    public PinOverviewPage(BaseActivity context, AttributeSet attrs) {
        super(context, attrs);
        setupListView();
    }

    @Override
    public void refreshData(boolean animate) {
        // Skips while a request is in flight (updatePage) or after the last batch; onComplete and
        // onError clear updatePage.
        if (!allPinsLoaded && !isUpdatePage()) {
            setUpdatePage(true);
            swipeRefreshLayout.setRefreshing(animate);
            ListView listView = findViewById(R.id.list_view);
            showViewOnUiThread(listView);
            if (AppState.userToken != null && listView != null) {
                HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
                SuggestionListAdapter adapter = (SuggestionListAdapter) headerAdapter.getWrappedAdapter();
                // The next batch starts after the pins already held, e.g. 20 loaded gives offset
                // 20; a pending clear restarts at 0. The wrapped adapter's count leaves out header
                // views.
                int offset = isClearCurrentData() ? 0 : adapter.getCount();
                MultipartRequestBuilder multipartRequest = ApiRequests.getCategories(this.categoryID, offset);
                AppState.getRequestManager().getWithCallback(multipartRequest, (Activity) getContext(), this);
            }
        }
    }

    @Override
    public void setupListView() {
        // The constructor already runs this, so later calls return early until refreshLayout
        // clears the flag. It replaces Page.setupListView, so no gem spacer header is added here.
        if (isLayoutSetup()) { return; }
        swipeRefreshLayout = (SwipeRefreshLayout) inflate(getContext(), R.layout.page_list_view, null);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_one, R.color.swipe_refresh_two, R.color.swipe_refresh_three, R.color.swipe_refresh_four);
        swipeRefreshLayout.setOnRefreshListener(this::reloadFirstPage);
        addView(swipeRefreshLayout);

        ListView listView = findViewById(R.id.list_view);
        if (listView != null) {
            int paddingTop = (int) AppUtils.dpToPx(2.5f);
            listView.setPadding(listView.getPaddingLeft(), paddingTop, listView.getPaddingRight(), listView.getPaddingBottom());
            noPinsView = findViewById(R.id.no_pins);
            // Only the list and the empty view are switched by showViewOnUiThread.
            setLayouts(new int[] {R.id.list_view, R.id.no_pins});
            subtitleHeader = inflate(getContext(), R.layout.list_header_subtitle, null);
            if (findViewById(R.id.progress_layout) != null) {
                findViewById(R.id.progress_layout).setVisibility(GONE);
            }
            // Two non-selectable padding headers keep the first row below the toolbar and the tab
            // strip.
            listView.addHeaderView(inflate(getContext(), R.layout.toolbar_padding, null), null, false);
            listView.addHeaderView(inflate(getContext(), R.layout.toolbar_tabs_padding, null), null, false);
            if (listView instanceof ObservableListView) {
                attachScrollCallbacks((ObservableListView) listView, (BaseActivity) getContext(), swipeRefreshLayout);
            }
            // When the listener calls loadMore, the next batch is fetched without animating the
            // spinner.
            scrollListener = new EndlessScrollListener((Activity) getContext(), swipeRefreshLayout, 5) {
                @Override
                public void loadMore() {
                    refreshData(false);
                }
            };

            listView.setOnScrollListener(scrollListener);
        }
        setIsLayoutSetup(true);
    }

    /**
     * Feeds a synthetic idle state to the scroll listener so its idle handling runs without a real
     * scroll.
     */
    public void notifyScrollIdle() {
        ListView listView = findViewById(R.id.list_view);
        if (listView != null) {
            scrollListener.onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == noPinsView.getId()) {
            refreshData(true);
        }
    }

    /**
     * updatePage is cleared before posting so another refresh can start; the response is handled
     * on the UI thread and also passed to the activity through Page.
     */
    @Override
    public void onComplete(int id, String s) {
        setUpdatePage(false);
        ((Activity) getContext()).runOnUiThread(() -> this.handleNewGameResponse(id, s));
        super.onComplete(id, s);
    }

    /**
     * Unlike onComplete, the error is not forwarded to the activity.
     */
    @Override
    public void onError(int id, String s, String s1) {
        setUpdatePage(false);
        ((Activity) getContext()).runOnUiThread(this::handleLoadError);
    }

    /**
     * Binds the page to a category held in AppState.newGameData and does nothing if that category
     * is absent. The category ID also becomes the pageID, so cache and suggestion keys are per
     * category.
     */
    public void setContent(String categoryID) {
        if (AppState.newGameData == null || AppState.newGameData.getCategoryDataByID(categoryID) == null) {
            return;
        }

        this.categoryID = categoryID;
        setPageID(categoryID);

        ListView pinOverviewList = findViewById(R.id.list_view);
        Suggestion suggestion = null;
        if (this.categoryID != null && AppState.newGameData != null && AppState.newGameData.getCategoryDataByID(this.categoryID) != null) {
            CategoryData categoryData = AppState.newGameData.getCategoryDataByID(this.categoryID);

            suggestion = pickSuggestion(categoryData);

            String desc = categoryData.description;
            // A blank description adds no subtitle; otherwise the header is removed before being
            // added so repeated calls keep one copy.
            if (!desc.trim().isEmpty()) {
                TextView subtitleText = subtitleHeader.findViewById(R.id.subtitle_text);
                subtitleText.setText(desc);
                if (pinOverviewList != null) {
                    pinOverviewList.removeHeaderView(subtitleHeader);
                    pinOverviewList.addHeaderView(subtitleHeader, null, false);
                }
            }

            Profile sponsoringCommunity = categoryData.sponsoringCommunity;
            // The sponsoring community appears as a footer, below the pins.
            updateCommunityHeader(sponsoringCommunity, true);
        }

        if (pinOverviewList != null) {
            // A new adapter is built on every call from the category's current pins.
            PinOverviewAdapter pinsAdapter = new PinOverviewAdapter((BaseActivity) getContext(), AppState.newGameData.getCategoryDataByID(categoryID).pins, getPageIndex());
            pinOverviewList.setAdapter(pinsAdapter);
            // With pins, the list is shown and the suggestion added; with none, the empty view is
            // shown instead.
            if (!pinsAdapter.getPins().isEmpty()) {
                showViewOnUiThread(pinOverviewList);
                pinsAdapter.replaceItems(AppState.newGameData.getCategoryDataByID(categoryID).pins);
                showSuggestion(suggestion);
            } else {
                showViewOnUiThread(noPinsView);
            }
        } else {
            showViewOnUiThread(noPinsView);
        }
    }

    // Private

    private Suggestion pickSuggestion(CategoryData categoryData) {
        // Page index 1 draws from BuzzGenius; every other index draws from BuzzCommunity for the
        // sponsoring community.
        Suggestion suggestion;
        if (getPageIndex() == 1) {
            suggestion = Suggestion.getBestSuggestion("BuzzGenius");
        } else {
            suggestion = Suggestion.getBestSuggestion("BuzzCommunity", categoryData.sponsoringCommunity);
        }
        return suggestion;
    }

    /**
     * Every response stops the spinner and resets the footer, but only request id 3822 updates the
     * list, and only the first category of that response is used.
     */
    private void handleNewGameResponse(int id, String s) {
        swipeRefreshLayout.setRefreshing(false);
        scrollListener.resetFooter();
        if (id == 3822) {

            NewGameData newGameData = (NewGameData) AppUtils.parseJson(NewGameData.class, s, false);
            CategoryData categoryData = null;
            if (newGameData != null && !newGameData.response.categories.isEmpty()) {
                categoryData = newGameData.response.categories.get(0);
            }
            if (categoryData == null) {
                return;
            }

            ListView listView = findViewById(R.id.list_view);
            // After a pull-to-refresh the old pins are dropped before merging, and the flag is
            // cleared so later batches append.
            if (isClearCurrentData()) {
                if (listView != null) {
                    setClearCurrentData(false);
                    HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
                    PinOverviewAdapter pinsAdapter = (PinOverviewAdapter) headerAdapter.getWrappedAdapter();
                    if (pinsAdapter != null) {
                        pinsAdapter.replaceItems(new ArrayList<>());
                    }
                }
            }


            Suggestion suggestion = pickSuggestion(categoryData);


            showSuggestion(suggestion);

            if (listView != null) {
                HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
                PinOverviewAdapter pinsAdapter = (PinOverviewAdapter) headerAdapter.getWrappedAdapter();
                if (!categoryData.pins.isEmpty()) {
                    if (pinsAdapter != null) {
                        // LinkedHashSet keeps the existing order, appends new pins and drops
                        // duplicates by equals: [A, B] plus batch [B, C] gives [A, B, C].
                        Set uniquePins = new LinkedHashSet(pinsAdapter.getPins());
                        uniquePins.addAll(categoryData.pins);
                        pinsAdapter.replaceItems(new ArrayList<>(uniquePins));
                    }
                } else {
                    // An empty batch means nothing is left, so the scroll listener is switched off
                    // until reloadFirstPage.
                    allPinsLoaded = true;
                    scrollListener.setActive(false);
                }

                // Shows the empty view when the adapter ends up with no pins.
                if (pinsAdapter == null || pinsAdapter.getCount() < 1) {
                    showViewOnUiThread(this.noPinsView);
                }

            }
        }
    }

    /**
     * Stops the spinner and shows the empty view only when nothing was loaded, so pins already on
     * screen stay visible after a failed batch.
     */
    private void handleLoadError() {
        swipeRefreshLayout.setRefreshing(false);
        scrollListener.resetFooter();

        ListView listView = findViewById(R.id.list_view);
        if (listView != null) {
            HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
            PinOverviewAdapter pinsAdapter = (PinOverviewAdapter) headerAdapter.getWrappedAdapter();
            if (pinsAdapter != null && pinsAdapter.getCount() <= 0) {
                showViewOnUiThread(this.noPinsView);
            }
        }
    }

    /**
     * The clear flag must be set before refreshData so the request uses offset 0, and
     * allPinsLoaded is reset so the guard lets it through. While a request is still in flight this
     * only sets the flags.
     */
    private void reloadFirstPage() {
        setClearCurrentData(true);
        allPinsLoaded = false;
        scrollListener.setActive(true);
        refreshData(true);
    }
}
