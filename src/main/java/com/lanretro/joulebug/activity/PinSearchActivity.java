/*
 * Searches pins as the user types: a query of two or more characters starts a SearchTask that
 * waits 1.5 seconds and then asks SearchController to search, while a shorter query cancels the
 * task and shows the search prompt. Submitting runs a search at once when the controller is idle.
 * The controller and PinOverviewAdapter share the results list, so the controller's updates reach
 * the list view. A request error shows the no-network view, and tapping it resubmits the current
 * query.
 */
package com.lanretro.joulebug.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Pin;

import java.util.ArrayList;

import app.adapter.PinOverviewAdapter;
import app.main.AppState;
import app.main.AppUtils;
import app.main.SearchController;

public class PinSearchActivity extends BaseActivity implements View.OnClickListener {

    private final ArrayList<Pin> results = new ArrayList<>();

    /** The connectivity lost view. */
    private View noNetworkView;

    /** The search view. */
    private SearchView searchView;

    /** Responsible for searching and updating the results to display. */
    private SearchController searchController;

    /** Delayed search that runs while the user types. */
    private SearchTask searchTask;


    /**
     * Each change to a query of at least two characters restarts the delay. An AsyncTask runs only
     * once, so a task that is running or finished is flagged, cancelled and replaced; e.g. typing
     * "so" then "sol" within 1.5 seconds drops the "so" search and only "sol" runs.
     */
    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            // Text equal to the controller's current query starts nothing, so repeated change
            // events for the same text do not search again.
            if (query.equals(searchController.getQuery())) {
                return false;
            }
            if (query.length() >= 2) {
                if (searchTask == null) {
                    searchTask = new SearchTask(searchController);
                }
                if (searchTask.getStatus() != AsyncTask.Status.PENDING) {
                    searchTask.markCancelled();
                    searchTask.cancel(true);
                    searchTask = new SearchTask(searchController);
                }
                displayViewAndHideOthers(R.id.progress_layout);
                searchTask.execute(query);
            } else {
                cancelSearch();
                searchController.setQuery("");
                displayViewAndHideOthers(R.id.no_search_results);
                View noResultsText = findViewById(R.id.no_search_results_text);
                if (noResultsText != null) {
                    noResultsText.setVisibility(View.GONE);
                }
                findViewById(R.id.no_search_results_header).setVisibility(View.VISIBLE);
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Focus is cleared before the equality check, so this happens even for an unchanged
            // query.
            searchView.clearFocus();
            if (query.equals(searchController.getQuery())) {
                return false;
            }
            displayViewAndHideOthers(R.id.progress_layout);
            if (searchController != null) {
                // While a search is still running, the delayed search that typing this query
                // started is left to run it.
                if (searchController.isIdle()) {
                    cancelSearch();
                    searchController.search(query);
                }
            }
            return true;

        }
    };

    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // not needed
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Any scroll or fling hides the keyboard.
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                AppUtils.hideKeyboard(PinSearchActivity.this, searchView);
            }
        }
    };

    /**
     * Both steps are needed: cancel(true) interrupts the task's sleep, and the flag then stops the
     * search that would otherwise run after the caught interruption.
     */
    private void cancelSearch() {
        if (searchTask != null) {
            searchTask.markCancelled();
            searchTask.cancel(true);
        }
    }

    private void showNoNetwork() {
        displayViewAndHideOthers(noNetworkView);
    }


    /**
     * Runs on every menu preparation, so the query listener and the close button handler are bound
     * again each time.
     */
    private void setupSearchView(Menu menu) {
        MenuItem item = menu.findItem(R.id.search_actionbar_item);
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setQueryHint(AppState.getLocalizedString(R.string.search, getResources()));
        searchView.setOnQueryTextListener(queryListener);
        AppUtils.configureSearchView(this, searchView, false);
        searchView.setIconifiedByDefault(false);
        searchView.requestFocusFromTouch();
        ImageView closeBtn = searchView.findViewById(R.id.search_close_btn);
        closeBtn.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Clearing the stored query first means the equality check in onQueryTextSubmit cannot
            // skip a retry of the same text.
            case R.id.no_network:
                if (searchController != null) {
                    searchController.setQuery("");
                }
                if (searchView != null) {
                    queryListener.onQueryTextSubmit(searchView.getQuery().toString());
                }
                break;
            case R.id.search_close_btn:
                AppUtils.hideKeyboard(this, searchView);
                // Passing false sets the text without submitting; the emptied text reaches
                // onQueryTextChange, which takes the short-query branch.
                searchView.setQuery("", false);
                break;
        }
    }


    @Override
    public void onCreate(Bundle inState) {
        super.setupActivity(inState, true, R.layout.activity_list_view, R.menu.activity_pin_search);
        final PinOverviewAdapter adapter = new PinOverviewAdapter(this, results);
        final ListView listView = findViewById(R.id.list_view);
        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setOnScrollListener(scrollListener);
            // The controller is created only when the list view exists; it fills the same results
            // list the adapter shows.
            searchController = new SearchController(this, adapter, results);
        }
        noNetworkView = findViewById(R.id.no_network);
        noNetworkView.setOnClickListener(this);

        visibleViewIds = new int[]{
                R.id.progress_layout,
                R.id.no_search_results,
                R.id.list_view,
                R.id.no_network,
        };
        SwipeRefreshLayout refreshLayout = findViewById(R.id.swipe_refresh);
        if (refreshLayout != null) {
            // Pull-to-refresh is turned off while the layout itself stays visible.
            refreshLayout.setEnabled(false);
            refreshLayout.setVisibility(View.VISIBLE);
        }
        TextView noSearchResultsHeader = findViewById(R.id.no_search_results_header);
        noSearchResultsHeader.setText(R.string.search_for_pins);
        noSearchResultsHeader.setVisibility(View.VISIBLE);
        displayViewAndHideOthers(R.id.no_search_results);
    }

    @Override
    public void onError(int statusCode, String responseBody, String errorMessage_key) {
        // Any request error, whatever its status, switches to the no-network view on the UI
        // thread; tapping that view retries.
        this.runOnUiThread(this::showNoNetwork);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        setupSearchView(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /** Waits briefly, then searches unless it was cancelled in the meantime. */
    private class SearchTask extends AsyncTask<String, String, String> {
        private final SearchController controller;

        /**
         * Set by the activity before cancel(true), so a task woken from its sleep does not search.
         */
        private boolean cancelled;

        public SearchTask(SearchController controller) {
            this.controller = controller;
        }

        public void markCancelled() {
            this.cancelled = true;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // An interruption from cancel(true) ends the wait early; the flag check below then
                // decides whether to search.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                // not needed
            }
            if (!cancelled) {
                // Only the first parameter, the query, is used; the task returns null.
                controller.search(params[0]);
            }
            return null;
        }
    }
}
