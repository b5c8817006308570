/*
 * Runs a search screen for challenges and communities with three tabs: all results, challenges and
 * communities. On creation it requests suggested challenges and suggested communities together;
 * once both have arrived it shows them and saves them as a snapshot. Typing two or more characters
 * schedules a SearchTask that waits 1.5 seconds before asking the controller to search. Each new
 * keystroke cancels and replaces the pending task, and shorter text restores the snapshot.
 * Submitting runs the search at once if the previous search has finished. Selecting a tab filters
 * the controller's results, the toolbar slides away and back with scrolling, and results from
 * opened challenges update their rows in the list.
 */
package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.Profile;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.material.tabs.TabLayout;

import app.adapter.ChallengeSearchAdapter;
import app.adapter.ChallengeSearchController;
import app.main.AppState;
import app.main.AppUtils;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import app.ui.SearchFilterTask;
import app.ui.TabLayoutSizer;

import api.ApiRequests;
import api.MultipartRequestBuilder;

import java.util.ArrayList;

public class ChallengeSearchActivity extends BaseActivity implements View.OnClickListener {

    /**
     * An AsyncTask runs only once, so this is replaced whenever a new query arrives after the
     * current task has started.
     */
    private SearchTask searchTask;
    private SearchView searchView;
    private View noNetworkView;
    /**
     * Created only when the list view exists; most handlers below use it without a null check.
     */
    private ChallengeSearchController presenter;

    /**
     * Scroll position recorded when a drag starts to hide the toolbar, so the toolbar's offset is
     * measured from there rather than from the top of the list.
     */
    private int scrollOffset;

    /**
     * The suggestions are shown only after both flags are true, whichever response arrives first.
     */
    private boolean challengesLoaded;
    private boolean communitiesLoaded;

    private TabLayout tabLayout;
    /**
     * Text of the selected tab; null until the tab listener first fires.
     */
    private String selectedTab;

    private void cancelSearchTask() {

        // Both flags are set: markCancelled stops a task that has already woken from its sleep, and
        // cancel(true) interrupts the sleep itself.
        if(this.searchTask != null) {
            this.searchTask.markCancelled();
            this.searchTask.cancel(true);
        }
    }

    /**
     * Tabs are matched by their localized text; any text that matches neither the challenges tab
     * nor the communities tab, such as all results, publishes everything.
     */
    private void loadSelectedTabData() {

        if(selectedTab.equals(AppState.getLocalizedString(R.string.challenge, getResources())))
            presenter.publishChallengesOnly();

        else if(selectedTab.equals(AppState.getLocalizedString(R.string.communities, getResources())))
            presenter.publishProfilesOnly();

        else
            presenter.publishAll();
    }

    /**
     * Replaces the adapter's copy of a challenge returned from another screen.
     */
    private static void addChallengeToAdapter(ChallengeSearchAdapter adapter, Challenge challenge) {
        adapter.updateChallenge(challenge);
    }

    /**
     * Used from onError through runOnUiThread.
     */
    private void showNoNetwork(){
        displayViewAndHideOthers(noNetworkView);
    }

    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {
            // Ignores text equal to the current query, such as the text set back when the query is
            // reset.
            if(newText.equals(presenter.getQuery()))
                return false;

            // Two characters is the minimum: "ab" schedules a search, while "a" or an empty box
            // restores the suggestion snapshot.
            if (newText.length() >= 2) {

                if (searchTask == null)
                    searchTask = new SearchTask(presenter);

                // A task that is running or finished cannot be executed again. For example, typing
                // "abc" while the "ab" task is still sleeping cancels that task and executes a
                // fresh one with "abc".
                if (searchTask.getStatus() != AsyncTask.Status.PENDING) {
                    cancelSearchTask();
                    searchTask = new SearchTask(presenter);
                }

                displayViewAndHideOthers(R.id.progress_layout);
                searchTask.execute(newText);
            }
            else {
                // Resets the query and rebuilds the list from the snapshot saved after the
                // suggestions loaded, filtered by the selected tab, or by an empty tab name before
                // any tab is chosen.
                cancelSearchTask();
                presenter.setQuery("");
                ListView lv = findViewById(R.id.list_view);
                displayViewAndHideOthers(lv);
                if(lv != null) {
                    ChallengeSearchAdapter c = (ChallengeSearchAdapter)((HeaderViewListAdapter)lv.getAdapter()).getWrappedAdapter();
                    presenter.clearResults();
                    runOnUiThread(new SearchFilterTask(c, ChallengeSearchActivity.this,
                            presenter.getSnapshot(), selectedTab != null ? selectedTab : ""));
                }
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            searchView.clearFocus();
            // A submit that repeats the current query does nothing, which is why the retry in
            // onClick clears the query first.
            if(query.equals(presenter.getQuery()))
                return false;

            displayViewAndHideOthers(R.id.progress_layout);

            if(presenter != null) {

                // A new search starts only when the previous one has finished; otherwise the
                // delayed search that typing this query started is left to run it.
                if (presenter.isSearchComplete()) {
                    cancelSearchTask();
                    presenter.startSearch(query, selectedTab);
                }
            }
            return true;
        }
    };

    /**
     * Runs from onPrepareOptionsMenu, so the listener and focus are set again whenever the menu is
     * prepared. The close button is sent to onClick.
     */
    private void setupSearchView(Menu menu) {
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.challenge_search_actionbar_item));
        searchView.setQueryHint(AppState.getLocalizedString(R.string.search, getResources()));
        searchView.setOnQueryTextListener(queryListener);
        AppUtils.configureSearchView(this, searchView, false);
        searchView.setIconifiedByDefault(false);
        searchView.requestFocusFromTouch();

        ImageView closeButton = searchView.findViewById(R.id.search_close_btn);

        // Set on click listener
        closeButton.setOnClickListener(this);
    }

    /**
     * When the finger lifts, the toolbar snaps fully hidden or fully shown. While dragging, it
     * follows the scroll by the distance moved since the drag began.
     */
    @Override
    protected void setupScrollCallbacks(Scrollable scrollable) {
        if (scrollable == null)
            return;

        scrollable.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
            @Override
            public void onDownMotionEvent() {
            }

            @Override
            public void onUpOrCancelMotionEvent(ScrollState direction) {
                if (toolbarContainer != null && headerView != null && tabLayout!= null) {

                    // Each lift ends the drag, so the next drag measures its own offset.
                    scrollOffset = 0;

                    float targetTransY = toolbarContainer.getTranslationY();

                    // Header plus tab heights is the full distance the toolbar container can slide
                    // up.
                    final int height = headerView.getHeight() + tabLayout.getHeight();

                    // For example, with a height of 150 and a scroll of 400, an upward motion
                    // animates the container to -150 over 200 ms, and a downward one brings it
                    // back to 0. At a scroll of 100 neither branch runs, and the container stays
                    // where the drag left it.
                    if (direction == ScrollState.UP) {
                        if (height < scrollable.getCurrentScrollY()) {
                            // animate hide
                            float targetY = -height;
                            if (targetTransY != targetY) {
                                toolbarContainer.animate().cancel();
                                toolbarContainer.animate().translationY(targetY).setDuration(200).start();
                            }
                        }

                    } else if (direction == ScrollState.DOWN && height < scrollable.getCurrentScrollY()) {
                        // animate show
                        if (targetTransY != 0) {
                            toolbarContainer.animate().cancel();
                            toolbarContainer.animate().translationY(0).setDuration(200).start();
                        }
                    }
                }
            }

            @Override
            public void onScrollChanged(int currentScrollY, boolean firstScroll, boolean dragging) {

                if (toolbarContainer != null && headerView != null && tabLayout!= null) {

                    if (dragging) {

                        final int height = headerView.getHeight() + tabLayout.getHeight();

                        // On the first drag event, a toolbar that is not fully hidden and a list
                        // scrolled past the toolbar height mark the start point. The toolbar then
                        // slides from its place instead of jumping to hidden.
                        if (firstScroll && -height < toolbarContainer.getTranslationY() && height < currentScrollY) {
                            scrollOffset = currentScrollY;
                        }

                        // The translation is clamped to the range from -height to 0. For example,
                        // with a height of 150 and an offset of 0, a scroll of 60 gives -60 and a
                        // scroll of 300 gives -150; with an offset of 400, a scroll of 450 gives
                        // -50.
                        float y = ScrollUtils.getFloat(-(currentScrollY - scrollOffset), -height, 0);
                        toolbarContainer.animate().cancel();
                        toolbarContainer.setTranslationY(y);
                    }
                }
            }
        });
    }

    /**
     * Acts only when the result carries a serialized challenge. Codes 4000 and 5000 join (when a
     * team id is present) or leave through the adapter, 11 shows guidelines or invites, and 10
     * only refreshes the row.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        boolean loadAdapter = false;

        if(data != null) {

            Challenge challenge = (Challenge)data.getSerializableExtra("challenge");

            if(challenge != null) {

                switch(resultCode) {
                    case 10:
                        loadAdapter = true;
                        break;
                    case 4000:
                    case 5000: {
                        ListView lv = findViewById(R.id.list_view);
                        if (lv != null) {
                            ChallengeSearchAdapter c = (ChallengeSearchAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
                            if (c != null) {
                                if(data.hasExtra("chosenTeamID")) {
                                    // A join with a chosen team returns here and skips the row
                                    // refresh below.
                                    c.joinOrLeaveChallenge(true, data.getStringExtra("chosenTeamID"), this, challenge);
                                    return;
                                }
                                else
                                    c.joinOrLeaveChallenge(false, null, this, challenge);
                            }
                        }
                        loadAdapter = true;
                        break;
                    }
                    case 11: {
                        ListView lv = findViewById(R.id.list_view);
                        if (lv != null) {
                            ChallengeSearchAdapter c = (ChallengeSearchAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
                            if (c != null) {
                                c.showGuidelinesOrInvite(this, challenge);
                            }
                        }
                        loadAdapter = true;
                        break;
                    }
                }

                // Replaces the list row with the returned challenge on the UI thread.
                if(loadAdapter) {
                    // Update the challenge in the adapter
                    ListView lv = findViewById(R.id.list_view);
                    if (lv != null) {
                        ChallengeSearchAdapter c = (ChallengeSearchAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
                        if (c != null) {
                            runOnUiThread(() -> addChallengeToAdapter(c, challenge));
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts a delay in front of typed searches, so only the last query typed within 1.5 seconds
     * reaches the controller.
     */
    private class SearchTask extends AsyncTask<String, String, String> {

        /**
         * Checked after the sleep, because an interrupted sleep is swallowed and the task would
         * otherwise go on to search.
         */
        private boolean cancelled;
        private final ChallengeSearchController presenter;

        public SearchTask(final ChallengeSearchController presenter) {
            super();
            this.presenter = presenter;
        }

        public void markCancelled() {
            this.cancelled = true;
        }

        @Override
        protected String doInBackground(String...params) {

            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                // Do nothing.
            }

            if(!this.cancelled)
                presenter.startSearch(params[0], selectedTab);

            return null;
        }
    }

    /**
     * Any failed request, whatever its id, switches to the no-network view on the UI thread.
     */
    @Override
    public void onError(int requestId, String statusCode, String encodedUserJson) {
        runOnUiThread(ChallengeSearchActivity.this::showNoNetwork);
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()) {
            // Retry clears the controller's query so the submit's same-query check does not skip
            // it, then resubmits the text still in the box.
            case R.id.no_network:
                if(presenter != null)
                    presenter.setQuery("");
                if(searchView != null)
                    queryListener.onQueryTextSubmit(searchView.getQuery().toString());
                break;
            // Clearing the box without submitting fires onQueryTextChange with empty text, which
            // restores the suggestions.
            case R.id.search_close_btn:
                AppUtils.hideKeyboard(ChallengeSearchActivity.this, searchView);
                searchView.setQuery("", false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle state) {

        super.setupActivity(state, true, R.layout.activity_list_view_tabs, R.menu.activity_challenge_search_bar);

        tabLayout = findViewById(R.id.challenge_search_tabs);

        if(tabLayout != null) {
            //Add the tabs
            tabLayout.addTab(tabLayout.newTab().setText(R.string.all_results));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.challenge));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.communities));
        }

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab text is cast straight to String, and loadSelectedTabData compares it against
                // localized strings.
                selectedTab = (String)tab.getText();
                loadSelectedTabData();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        TabLayoutSizer.adjustTabWidths(tabLayout, this);

        String [] sectionHeaders = {
                AppState.getString(R.string.suggested_challenges, this),
                AppState.getLocalizedString(R.string.suggested_communities, getResources())
        };

        // The list starts empty. Adding the padding header makes getAdapter return a
        // HeaderViewListAdapter, which is why other methods unwrap it.
        ChallengeSearchAdapter c = new ChallengeSearchAdapter(new ArrayList<>(), sectionHeaders);
        final ListView lv = findViewById(R.id.list_view);

        if(lv != null) {
            lv.setAdapter(c);
            lv.setOnScrollListener(scrollListener);
            View pad = View.inflate(this, R.layout.toolbar_challenge_tabs_padding, null);
            // The padding header cannot be selected, and it leaves room for the toolbar and tabs
            // that overlay the list.
            lv.addHeaderView(pad, null, false);
            setupScrollCallbacks((Scrollable)lv);
            presenter = new ChallengeSearchController(this, c);
        }

        noNetworkView = findViewById(R.id.no_network);
        noNetworkView.setOnClickListener(this);

        //Fill up the visible view ids
        visibleViewIds = new int [] {
                R.id.progress_layout,
                R.id.no_search_results,
                R.id.list_view,
                R.id.no_network
        };

        //Disable pull to refresh
        SwipeRefreshLayout sr = findViewById(R.id.swipe_refresh);

        // Pull to refresh is turned off, but the layout stays visible because it contains the
        // list.
        if(sr != null) {
            sr.setEnabled(false);
            sr.setVisibility(View.VISIBLE);
        }

        // The no-results view shows until both suggestion lists arrive.
        displayViewAndHideOthers(R.id.no_search_results);

        // Both requests are sent together; onComplete waits for both before showing anything.
        MultipartRequestBuilder getSuggestedChallenges = ApiRequests.getSuggestedChallenges();
        AppState.getRequestManager().getWithCallback(getSuggestedChallenges, this, this);

        MultipartRequestBuilder getSuggestedCommunities = ApiRequests.getSuggestedCommunities(false, "");
        AppState.getRequestManager().getWithCallback(getSuggestedCommunities, this, this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        setupSearchView(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Any scroll state other than idle (0) hides the keyboard.
            if(scrollState != 0)
                AppUtils.hideKeyboard(ChallengeSearchActivity.this, searchView);
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {

        }
    };

    /**
     * A response that parses to null or lacks its list leaves its flag false, so the suggestions
     * are never shown.
     */
    @Override
    public void onComplete(int requestId, String encodedUserJson) {

        switch(requestId) {

            // suggested challenges loaded
            case 18778:

                Challenge challenge = (Challenge)AppUtils.parseJson(Challenge.class,
                        encodedUserJson, false);

                if(challenge != null && challenge.response != null && challenge.response.challenges != null) {
                    presenter.addChallenges(challenge.response.challenges);
                    challengesLoaded = true;
                }

                break;

            // suggested communities loaded
            case 2952:

                Profile profile = (Profile)AppUtils.parseJson(Profile.class,
                        encodedUserJson, false);

                if(profile != null && profile.response != null && profile.response.communities != null) {
                    presenter.addProfiles(profile.response.communities);
                    communitiesLoaded = true;
                }

                break;
        }

        // Checked after every completion, whatever its id, so once both flags are true any later
        // completion republishes the results.
        if(challengesLoaded && communitiesLoaded) {
            ListView lv = findViewById(R.id.list_view);

            if(lv != null) {
                ChallengeSearchAdapter c = (ChallengeSearchAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
                runOnUiThread(new SearchFilterTask(c, this, presenter.getResults()));
                // Marks the search complete so a submit can start a new one, and saves the
                // snapshot that an emptied query restores.
                presenter.setSearchComplete(true);
                presenter.saveSnapshot();
            }
        }
    }

    @Override
    public void onResume() {

        // Turns row clicks back on in the adapter before the base class resumes.
        ListView lv = findViewById(R.id.list_view);
        if(lv != null) {
            ChallengeSearchAdapter c = (ChallengeSearchAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
            if (c != null) {
                c.setClickEnabled(true);
            }
        }

        super.onResume();
    }
}
