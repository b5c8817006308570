/*
 * Lets the user search other members by name and follow or unfollow them from the results. Typing
 * in the action-bar SearchView starts a SearchTask that sleeps 1.5 seconds on a background thread
 * and then hands the query to the CommunityProfileLoader. Each new text of three or more
 * characters cancels and replaces the waiting task, while submitting runs the search at once if
 * the loader is idle. The loader and the list adapter are built on the same profiles list.
 * Responses with ids 208 and 209 reach onComplete, which adds or removes the user in
 * AppState.profile.following and refreshes that user's button.
 */
package com.lanretro.joulebug.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.UserMicro;
import com.lanretro.joulebug.social.InviteFriendsIntent;

import app.adapter.FollowListAdapter;
import app.dialog.ErrorDialogHandler;
import app.main.AppState;
import app.main.AppUtils;
import app.main.CommunityProfileLoader;
import util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class FindViaSearchActivity extends BaseActivity implements View.OnClickListener {

    private View noSearchResultsView;
    private View noNetworkView;
    /**
     * At most one delayed search is held here. A used task is replaced rather than re-run, because
     * an AsyncTask can execute only once.
     */
    private FindViaSearchActivity.SearchTask searchTask;
    /**
     * Created in onCreate only when the list view exists. It also keeps the last query, which both
     * query listeners compare against to skip repeats.
     */
    private CommunityProfileLoader loader;
    private SearchView searchView;
    private View progressView;
    private TextView headerText;
    /**
     * Passed to both the adapter and the loader in onCreate, so they work on the same list object.
     */
    private final ArrayList<Profile> profiles = new ArrayList<>();
    /**
     * Maps a user id to its follow button so onComplete can refresh that button after a response.
     */
    private final HashMap<String, Button> followButtons = new HashMap<>();
    private View noResultsShareInvite;
    private View footerInviteView;

    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Any drag or fling hides the keyboard. Returning to idle does nothing.
            if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
                AppUtils.hideKeyboard(FindViaSearchActivity.this, searchView);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    /**
     * The flag is set before cancel(true) interrupts the sleeping task. When the interrupted sleep
     * returns, the task sees the flag and skips the search.
     */
    private void cancelSearch() {
        if (searchTask != null) {
            searchTask.setCancelled(true);
            searchTask.cancel(true);
        }
    }

    private void showNoNetworkView() {
        displayViewAndHideOthers(noNetworkView);
    }

    /**
     * Runs on every onPrepareOptionsMenu, so the listener is rebound and focus requested each time
     * the menu is prepared. Turning off iconified-by-default keeps the field expanded.
     */
    private void setupSearchMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.search_actionbar_item);
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setQueryHint(AppState.getLocalizedString(R.string.search, getResources()));
        searchView.setOnQueryTextListener(queryListener);
        AppUtils.configureSearchView(this, searchView, false);
        searchView.setIconifiedByDefault(false);
        searchView.requestFocusFromTouch();
    }

    @Override
    public void onClick(View v) {
        // Tapping the no-network view retries. Clearing the loader's stored query first stops
        // onQueryTextSubmit from treating the current text as a repeat and returning early.
        if (v.getId() == R.id.no_network) {
            if (loader != null) {
                loader.setQuery("");
            }

            if (searchView != null) {
                queryListener.onQueryTextSubmit(searchView.getQuery().toString());
            }

        } else if (v.getId() == R.id.share_invite_button) {
            InviteFriendsIntent intent = new InviteFriendsIntent(this);

            String cleanSubject = AppState.formatString(R.string.jb_share_email_subject, getResources(),
                    new Pair<>("APP_NAME", AppState.getLocalizedString(R.string.app_name, getResources())));

            String emailMessage = AppState.formatString(R.string.jb_share_email_body, getResources(),
                    new Pair<>("DOWNLOAD_URL", AppState.getLocalizedString(R.string.app_download_url, getResources())),
                    new Pair<>("APP_NAME", AppState.getLocalizedString(R.string.app_name, getResources())));

            String smsMessage = AppState.formatString(R.string.jb_share_sms_body, getResources(),
                    new Pair<>("APP_NAME", AppState.getLocalizedString(R.string.app_name, getResources())),
                    new Pair<>("DOWNLOAD_URL", AppState.getLocalizedString(R.string.app_download_url, getResources())));

            intent.setEmailContents(cleanSubject, emailMessage);
            intent.setSmsContents(smsMessage);
            startActivity(intent.getFinalIntent());
        }
    }

    @Override
    public void onComplete(int id, String subject) {

        // Both ids carry a profile response whose first user is the one acted on. An unparsable or
        // empty response returns early, which also skips super.onComplete.
        if (id == 208 || id == 209) {
            Profile profile = (Profile) AppUtils.parseJson(Profile.class, subject, false);

            if (profile == null || profile.response.users.isEmpty()) {
                return;
            }

            UserMicro user = profile.response.users.get(0);

            // The isFollowingUser checks stop a 208 from adding a second copy and let a 209 skip
            // the scan when the user is not followed.
            if (id == 208 && !AppState.profile.isFollowingUser(user.id)) {
                AppState.profile.following.add((Profile) user);

            } else if (id == 209 && AppState.profile.isFollowingUser(user.id)) {

                // Removes only the first entry with a matching id, then stops.
                for (int i = 0; i < AppState.profile.following.size(); i++) {
                    if (AppState.profile.following.get(i).id.equals(user.id)) {
                        AppState.profile.following.remove(i);
                        break;
                    }
                }
            }

            // The button state is read back from the updated list, and clicks are enabled again. A
            // user with no stored button is skipped.
            Button followButton = followButtons.get(user.id);

            if (followButton != null) {
                followButton.setActivated(AppState.profile.isFollowingUser(user.id));
                followButton.setClickable(true);
            }
        }

        super.onComplete(id, subject);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.activity_list_view, R.menu.activity_friend_search);
        setTitle(AppState.getLocalizedString(R.string.user_search_title, getResources()));

        // The invite footer is inflated on its own because it is attached under the list. Both
        // this button and the one in the no-results view send their clicks to onClick.
        footerInviteView = View.inflate(this, R.layout.button_share_invite, null);
        View footerButton = footerInviteView.findViewById(R.id.share_invite_button);
        footerButton.setOnClickListener(this);

        noSearchResultsView = findViewById(R.id.no_search_results);
        View inviteButton = noSearchResultsView.findViewById(R.id.share_invite_button);
        inviteButton.setOnClickListener(this);
        noResultsShareInvite = noSearchResultsView.findViewById(R.id.no_search_results_share_invite);

        // The prompt header stays visible until the first query of three or more characters hides
        // it.
        headerText = noSearchResultsView.findViewById(R.id.no_search_results_header);
        headerText.setText(R.string.search_for_people);
        headerText.setVisibility(View.VISIBLE);

        noNetworkView = findViewById(R.id.no_network);
        noNetworkView.setOnClickListener(this);

        progressView = findViewById(R.id.progress_layout);

        // Pull to refresh is turned off, while the layout stays visible.
        SwipeRefreshLayout swipeView = findViewById(R.id.swipe_refresh);

        if (swipeView != null) {
            swipeView.setEnabled(false);
            swipeView.setVisibility(View.VISIBLE);
        }

        // These are the ids this screen switches between with displayViewAndHideOthers. The prompt
        // view is shown first.
        visibleViewIds = new int[]{R.id.list_view, R.id.progress_layout, R.id.no_search_results, R.id.no_network};

        displayViewAndHideOthers(noSearchResultsView);

        ListView listView = findViewById(R.id.list_view);

        if (listView != null) {
            FollowListAdapter adapter = new FollowListAdapter(this, profiles, true);
            // Adding a footer makes ListView wrap the adapter in a HeaderViewListAdapter, and
            // onResume relies on that when it unwraps it.
            listView.addFooterView(footerInviteView);
            listView.setAdapter(adapter);
            listView.setOnScrollListener(scrollListener);
            loader = new CommunityProfileLoader(this, adapter, profiles);
        }
    }

    @Override
    public void onError(int id, String subject, String message) {

        // Id 383 goes to the shared error dialog. A message containing 404 switches to the
        // no-network view, posted to the UI thread. Other errors are not passed on to super here.
        if (id == 383) {
            ErrorDialogHandler.handleResponse(id, subject, this);

        } else if (StringUtils.isNotEmpty(message) && message.contains("404")) {
            runOnUiThread(this::showNoNetworkView);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        setupSearchMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {

        // Unwraps the adapter from the HeaderViewListAdapter created by the footer, redraws the
        // rows from the current data and allows clicks again.
        ListView listView = findViewById(R.id.list_view);

        if (listView != null) {
            HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) listView.getAdapter();
            FollowListAdapter followListAdapter = (FollowListAdapter) headerViewListAdapter.getWrappedAdapter();

            if (followListAdapter != null) {
                followListAdapter.notifyDataSetChanged();
                followListAdapter.setClickAllowed(true);
            }
        }

        super.onResume();
    }

    /**
     * Debounces typing. Each instance runs once, sleeps, then searches only if it was not
     * cancelled in the meantime. doInBackground returns null, so results reach the screen through
     * the loader, not through this task.
     */
    private class SearchTask extends AsyncTask<String, String, String> {

        private final CommunityProfileLoader searcher;
        private boolean cancelled;

        public SearchTask(CommunityProfileLoader searcher) {
            this.searcher = searcher;
            cancelled = false;
        }

        @Override
        protected String doInBackground(String... queries) {

            // Wait briefly so that a newer query can cancel this one before it is sent.
            try {
                Thread.sleep(1500);

            } catch (InterruptedException e) {
            }

            // An interrupt from cancel(true) ends the sleep early. The flag, set just before that,
            // is what actually stops the search.
            if (!cancelled) {
                searcher.search(queries[0]);
            }

            return null;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }

    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {


        @Override
        public boolean onQueryTextChange(String s) {

            // Text equal to the loader's last query starts nothing and returns false.
            if (s.equals(loader.getQuery())) {
                return false;

            } else if (s.length() >= 3) {

                if (searchTask == null) {
                    searchTask = new FindViaSearchActivity.SearchTask(loader);
                }

                // A new task is made only when the current one has started or finished, because
                // execute may be called once per instance. Example: typing "sol" runs task A.
                // Typing "sola" within 1.5 seconds finds A RUNNING, cancels it during its sleep
                // and starts task B, so only "sola" is searched.
                if (searchTask.getStatus() != AsyncTask.Status.PENDING) {
                    searchTask.setCancelled(true);
                    searchTask.cancel(true);
                    searchTask = new FindViaSearchActivity.SearchTask(loader);
                }

                displayViewAndHideOthers(progressView);

                searchTask.execute(s);

                headerText.setVisibility(View.GONE);

                //Always show share invite button when searching
                noResultsShareInvite.setVisibility(View.VISIBLE);

            } else {
                // Below three characters, any waiting search is dropped and the stored query
                // cleared. The prompt is then shown with its no-results line and invite block
                // hidden.
                cancelSearch();
                loader.setQuery("");
                displayViewAndHideOthers(noSearchResultsView);
                View noSearchResultsText = findViewById(R.id.no_search_results_text);

                if (noSearchResultsText != null) {
                    noSearchResultsText.setVisibility(View.GONE);

                }

                headerText.setVisibility(View.VISIBLE);
                noResultsShareInvite.setVisibility(View.GONE);


            }

            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            // Focus is cleared first so the keyboard goes away even when the query is a repeat.
            searchView.clearFocus();

            if (s.equals(loader.getQuery())) {
                return false;
            }

            displayViewAndHideOthers(progressView);

            // The search runs right away, with no debounce, but only if the loader is not already
            // busy. Otherwise the delayed search that typing this query started is left to run it.
            if (loader != null && loader.isFinished()) {
                cancelSearch();
                loader.search(s);

            }

            return true;
        }
    };
}
