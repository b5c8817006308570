/*
 * Lists people from the user's Facebook friends or Twitter followers so they can be followed, with
 * a local name filter. onCreate requests the current user, and when that request, id 151,
 * completes or fails, loadSocialFriends picks the source from the social_type extra. For Facebook,
 * a background thread runs a blocking Graph API call for /me/friends and posts the friend ids to a
 * server user search. An id 729 reply fills the lists, leaving out people already followed.
 * allProfiles holds the unfiltered results and visibleProfiles what the adapter shows;
 * visibleProfiles is rebuilt from allProfiles on every query change.
 */
package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.FacebookFriends;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.social.FacebookConnector;
import com.lanretro.joulebug.social.InviteFriendsIntent;
import com.lanretro.joulebug.social.TwitterConnector;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import api.ApiRequests;
import api.MultipartRequestBuilder;
import app.adapter.FollowListAdapter;
import app.main.AppState;
import app.main.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

public class FindViaSocialActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set from the social_type extra and compared with localized names in loadSocialFriends.
     */
    private String socialType = "";
    private View noResultsView;
    /**
     * The list the adapter shows. It is cleared and refilled in place, never replaced.
     */
    private final ArrayList<Profile> visibleProfiles = new ArrayList<>();
    /**
     * Unfiltered results that each query change restores visibleProfiles from.
     */
    private final ArrayList<Profile> allProfiles = new ArrayList<>();
    private TwitterConnector twitterConnector;
    private SearchView searchView;

    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            // Returning false leaves submit to the SearchView's default handling. Filtering
            // happens only on text change.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Resetting from allProfiles first means deleting characters widens the results again,
            // instead of filtering an already narrowed list.
            visibleProfiles.clear();
            visibleProfiles.addAll(allProfiles);
            filterProfiles(s);
            updateFriendListOnUiThread();
            return false;
        }
    };

    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
                AppUtils.hideKeyboard(FindViaSocialActivity.this, searchView);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

    };

    private void filterProfiles(String s) {

        // Filtering needs more than two characters and some non-space text. The length check
        // counts spaces, so "  a" filters by the whole string, spaces included. Example: with
        // "ann", a name whose lowercase form contains "ann" is kept; with "an", nothing is
        // removed.
        if (!s.trim().isEmpty() && s.length() > 2) {
            // Matches are collected first and removed afterwards, because removing inside the
            // for-each loop would throw ConcurrentModificationException.
            ArrayList<Profile> profilesToRemove = new ArrayList<>();
            for (Profile profile : visibleProfiles) {
                if (!profile.name.toLowerCase(Locale.getDefault()).contains(s.toLowerCase(Locale.getDefault()))) {
                    profilesToRemove.add(profile);
                }
            }

            visibleProfiles.removeAll(profilesToRemove);
        }
    }

    /**
     * loadSocialFriends changes views and the title, so callers in network callbacks go through
     * runOnUiThread.
     */
    private void loadSocialFriendsOnUiThread() {
        runOnUiThread(this::loadSocialFriends);
    }

    private void loadSocialFriends() {

        // The source is chosen by comparing the extra with localized names, so the sender must
        // pass the same localized string. Any other value shows the no-results view.
        if (socialType.equals(AppState.getLocalizedString(R.string.facebook, getResources()))) {
            fetchFacebookFriendsAsync();

            setTitle(AppState.getLocalizedString(R.string.find_via_facebook, getResources()));

        } else if (socialType.equals(AppState.getLocalizedString(R.string.twitter, getResources()))) {
            twitterConnector.requestFollowers();
            setTitle(AppState.getLocalizedString(R.string.find_via_twitter, getResources()));

        } else {
            displayViewAndHideOthers(noResultsView);

        }

    }

    /**
     * Hands the current visibleProfiles to the unwrapped adapter and shows either the list or the
     * empty view. In the empty view, the no-results text appears only when the query is longer
     * than two characters, that is when a filter is active; otherwise only the invite shows.
     */
    private void updateFriendList() {

        ListView listView = findViewById(R.id.list_view);

        if (listView != null) {
            HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) listView.getAdapter();
            FollowListAdapter followListAdapter = (FollowListAdapter) headerViewListAdapter.getWrappedAdapter();

            if (followListAdapter != null) {
                followListAdapter.setProfiles(visibleProfiles);

                if (followListAdapter.getCount() != 0) {
                    displayViewAndHideOthers(listView);

                } else {
                    displayViewAndHideOthers(noResultsView);
                    View noSearchResultsText = findViewById(R.id.no_search_results_text);

                    if (noSearchResultsText != null && searchView.getQuery().length() > 2) {
                        noSearchResultsText.setVisibility(View.VISIBLE);

                    } else if (noSearchResultsText != null) {
                        noSearchResultsText.setVisibility(View.GONE);

                    }
                }
            }
        }
    }

    /**
     * Uses the current access token. With no token or an expired one, nothing is requested and the
     * screen is left as it is. executeAndWait blocks, so this runs on the thread started by
     * fetchFacebookFriendsAsync.
     */
    private void fetchFacebookFriends() {

        // request the user's friends from the Graph API
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken != null && !accessToken.isExpired()) {

            GraphRequest request = new GraphRequest(
                    accessToken,
                    "/me/friends"
            );

            handleFacebookResponse(request.executeAndWait());
        }
    }

    private void updateFriendListOnUiThread() {
        runOnUiThread(this::updateFriendList);
    }

    private void handleFacebookResponse(GraphResponse response) {

        // A null response or body is ignored. Friend ids go to the server as one list search keyed
        // by facebookId, and its reply comes back through this activity's callbacks.
        if (response != null && response.getJSONObject() != null) {
            FacebookFriends friends = (FacebookFriends) AppUtils.parseJson(FacebookFriends.class, response.getJSONObject().toString(), false);

            if (friends != null && !friends.data.isEmpty()) {
                ArrayList<String> friendIds = new ArrayList<>();

                for (FacebookFriends.FacebookFriend facebookFriend : friends.data) {
                    friendIds.add(facebookFriend.id);
                }

                MultipartRequestBuilder builder = ApiRequests.searchUsersByList("facebookId", friendIds);
                AppState.getRequestManager().post(builder, this);
            } else {
                displayViewAndHideOthers(noResultsView);

            }
        }
    }

    /**
     * Starts a new plain thread on each call.
     */
    public void fetchFacebookFriendsAsync() {
        new Thread(FindViaSocialActivity.this::fetchFacebookFriends).start();
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.share_invite_button) {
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

        // Id 151 completing stores the user and then loads friends. onError runs the same load on
        // failure, so friends are loaded either way.
        if (id == 151) {
            AppUtils.storeUser(this, subject);
            loadSocialFriendsOnUiThread();

        } else if (id == 729) {
            Profile profileSearch = (Profile) AppUtils.parseJson(Profile.class, subject, false);

            // Results replace visibleProfiles, people already followed are dropped, and the rest
            // are appended to allProfiles for later filtering. An empty or unparsable reply still
            // refreshes the list, which then shows the empty view.
            if (profileSearch != null && !profileSearch.response.users.isEmpty()) {
                visibleProfiles.clear();
                visibleProfiles.addAll(profileSearch.response.users);
                ArrayList<Profile> profilesToRemove = new ArrayList<>();

                for (Profile profile : visibleProfiles) {

                    if (AppState.profile.isFollowingUser(profile.id)) {
                        profilesToRemove.add(profile);
                    }
                }

                visibleProfiles.removeAll(profilesToRemove);
                allProfiles.addAll(visibleProfiles);
                updateFriendListOnUiThread();

            } else {
                updateFriendListOnUiThread();
            }
        }

        super.onComplete(id, subject);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.activity_list_view, R.menu.activity_friend_search);

        Intent intent = getIntent();

        if (intent != null && intent.hasExtra("social_type")) {
            socialType = intent.getStringExtra("social_type");
        }

        noResultsView = findViewById(R.id.no_search_results);
        // The invite block inside the empty view is made visible from the start on this screen.
        noResultsView.findViewById(R.id.share_invite_button).setOnClickListener(this);
        noResultsView.findViewById(R.id.no_search_results_share_invite).setVisibility(View.VISIBLE);

        View footerInviteView = View.inflate(this, R.layout.button_share_invite, null);
        View footerButton = footerInviteView.findViewById(R.id.share_invite_button);
        footerButton.setOnClickListener(this);

        // Only three views are switched on this screen, and no no-network view is among them.
        visibleViewIds = new int[]{R.id.list_view, R.id.progress_layout, R.id.no_search_results};

        new FacebookConnector(this);

        twitterConnector = new TwitterConnector(this);

        ListView listView = findViewById(R.id.list_view);

        if (listView != null) {
            FollowListAdapter adapter = new FollowListAdapter(this, visibleProfiles, false);
            // The footer makes ListView wrap the adapter in a HeaderViewListAdapter, which
            // updateFriendList and onResume unwrap.
            listView.addFooterView(footerInviteView);
            listView.setAdapter(adapter);
            listView.setOnScrollListener(scrollListener);
        }

        SwipeRefreshLayout swipeView = findViewById(R.id.swipe_refresh);

        if (swipeView != null) {
            swipeView.setEnabled(false);
            swipeView.setVisibility(View.VISIBLE);
        }

        // Loading starts with this user request. Friends load only after its response or error
        // with id 151.
        MultipartRequestBuilder builder = ApiRequests.getUser(null);
        AppState.getRequestManager().get(builder, this);
    }

    @Override
    public void onError(int id, String subject, String message) {

        if (id == 151) {
            loadSocialFriendsOnUiThread();
        }

        super.onError(id, subject, message);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, rebinding the filter listener to the action-bar
        // SearchView.
        MenuItem item = menu.findItem(R.id.search_actionbar_item);
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(queryListener);
        searchView.setQueryHint(AppState.getLocalizedString(R.string.search, getResources()));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {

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
}
