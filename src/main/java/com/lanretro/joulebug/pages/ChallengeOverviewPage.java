/*
 * Challenge list page with paged loading, pull-to-refresh and an optional create-challenge header;
 * ChallengeOverviewAdapter groups items under three section titles. refreshData sends a community
 * request and a challenge page request, both with this page as callback. onComplete clears the
 * busy flag and runs handleResponse on the UI thread, while onError shows the no-network view. The
 * community response (id 999) sets the public flags the adapter reads and triggers regrouping. A
 * challenge response (id 501) keeps only eligible or joined challenges and hands them to the
 * adapter.
 */
package com.lanretro.joulebug.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.CreateChallengeActivity;
import api.ApiRequests;
import api.MultipartRequestBuilder;
import app.adapter.ChallengeOverviewAdapter;
import app.dialog.DialogHelper;
import app.main.AppState;
import app.main.AppUtils;
import app.main.EndlessScrollListener;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.Community;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.Suggestion;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public class ChallengeOverviewPage extends Page implements View.OnClickListener {

    /**
     * Start index of the next page; it grows by pageSize with each challenge request and returns
     * to 0 through resetPaging or a clearing refresh.
     */
    private int pageOffset = 0;
    private int pageSize = 25;
    private View noNetworkView;
    private View createHeader;
    private ChallengeOverviewAdapter adapter;
    private EndlessScrollListener scrollListener;
    private ListView listView;
    /**
     * Kept for the login prompt dialog shown in onClick.
     */
    private Activity activity;
    /**
     * Replaced with a fresh list on each challenge response, so it holds only the kept items of
     * the latest page.
     */
    ArrayList<Challenge> challenges;
    // Read by the adapter when it regroups: the community lets users create challenges, offers
    // creation always, and the user closed the create header.
    public boolean userCreatedChallenges = false;
    public boolean createAlwaysOn = false;
    public boolean createHeaderClosed = false;

    public ChallengeOverviewPage(BaseActivity activity) {
        super(activity);
        this.activity = activity;
        // The page id 501 is the same number handleResponse checks for challenge responses.
        setPageID(String.valueOf(501));
        setupListView();
    }


    /**
     * On this path the baseRequestUrl argument carries the response body, which is parsed as JSON.
     */
    private void handleResponse(int apiRequestId, String baseRequestUrl){

        if (apiRequestId == 999) {
            JsonObject profile = new JsonParser().parse(baseRequestUrl).getAsJsonObject();
            JsonArray community = profile.get("response").getAsJsonObject().get("communities").getAsJsonArray();

            Gson gson = new Gson();
            Community comObj = null;
            // Only the first community is converted; an empty array or a bad element throws inside
            // this try, is recorded, and is then handled like a community without user-created
            // challenges.
            try {
                comObj = gson.fromJson(community.get(0), Community.class);
            } catch (Exception e) {
                AppState.recordException(e);

            }
            if(comObj != null && comObj.isUserCreatedChallenge) {
                userCreatedChallenges = true;
                // The comparison ignores case, so "always on" also counts; any other value sets
                // the flag to false.
                if (comObj.userCreatedChallengeAvailability.equalsIgnoreCase("Always on")) {
                    createAlwaysOn = true;
                } else {
                    createAlwaysOn = false;
                }
                Button find_btn = findButtonById(R.id.find_challenges_button);
                find_btn.setVisibility(View.VISIBLE);
                TextView text = findTextViewById(R.id.txt_challenge_create);
                text.setText(R.string.challenge_your_friends_to_a_competition);
            }else{
                userCreatedChallenges = false;
                Button find_btn = findButtonById(R.id.find_challenges_button);
                find_btn.setVisibility(View.GONE);
                TextView text = findTextViewById(R.id.txt_challenge_create);
                text.setText(R.string.no_challenge);
            }
            // Regrouping lets the adapter pick up the flags just set.
            if (adapter != null) {
                adapter.sortAndGroup();
            }
        } else {
            // Any other id stops the spinner, resets the list footer and makes sure the list is
            // visible before the id-specific handling.
            swipeRefreshLayout.setRefreshing(false);
            scrollListener.resetFooter();
            ListView listView = (ListView) findViewById(R.id.list_view);
            if (!isLayoutVisible(listView)) {
                showViewOnUiThread(listView);
            }
            if (apiRequestId == 501) {
                // When a refresh asked to clear data, the previous list is emptied before the new
                // page is parsed.
                if(challenges != null)  {
                    if(isClearCurrentData()){
                        challenges.clear();
                    }
                }
                Challenge rObject = (Challenge) AppUtils.parseJson(
                        Challenge.class, baseRequestUrl, false);
                if (rObject != null && rObject.response != null) {
                    challenges = new ArrayList<>();
                    Challenge challenge = null;
                    for (int i = 0; i < rObject.response.challenges.size(); i++) {
                        challenge = rObject.response.challenges.get(i);

                        boolean userInChallenge = challenge.isUserInChallenge();

                        // Keeps challenges the user can join or is already in; for example, of
                        // three challenges with one neither eligible nor joined, two are kept.
                        if (challenge.joinEligibility.eligible ||
                                userInChallenge) {

                            challenges.add(challenge);
                        }

                    }

                    if (listView != null) {
                        // Header views wrap the real adapter, so it is reached through the
                        // HeaderViewListAdapter.
                        adapter = (ChallengeOverviewAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();

                        if (isClearCurrentData()) {
                            // The clear flag applies only to the first response after a refresh;
                            // the adapter is given an empty list before this page is set.
                            setClearCurrentData(false);
                            if (adapter != null) {
                                adapter.setChallenges(new ArrayList<>(), "");
                            }
                        }
                        boolean eligible = false, joined = false;
                        // The loop stops at the first joined challenge, so eligible counts only
                        // started, unfinished, joinable challenges before that point. For
                        // [eligible ongoing, joined], joined becomes true and no suggestion is
                        // shown.
                        for (Challenge c : challenges) {
                            if (!c.isChallengeFinished() && c.isChallengeStarted() && c.joinEligibility.eligible)
                                eligible = true;
                            if (c.isUserInChallenge()) {
                                joined = true;
                                break;
                            }
                        }
                        if(!joined && eligible){
                            Suggestion bestSuggestion = Suggestion.getBestSuggestion("search_challenge");
                            showSuggestion(bestSuggestion);

                        }
                        // An empty page marks the data as fully retrieved and stops endless
                        // scrolling until a pull-to-refresh re-enables it.
                        if (challenges.isEmpty() || adapter == null) {
                            setRetrievedAll(true);
                            scrollListener.setActive(false);
                        }
                        else {
                            adapter.setChallenges(challenges, "");
                        }

                        // If nothing remains to show, the no-challenges layout replaces the list.
                        if(adapter != null && adapter.isEmpty()) {
                            showLayoutOnUiThread(R.id.no_challenges);
                        }


                    }

                }
            }
        }
    }

    private void handleError(){
        swipeRefreshLayout.setRefreshing(false);
        scrollListener.resetFooter();
        showViewOnUiThread(noNetworkView);
    }

    /**
     * Resets the clear, retrieved-all and scroll flags so the early return in refreshData does not
     * block this load and paging restarts at 0.
     */
    private void onRefreshRequested() {
        setClearCurrentData(true);
        setRetrievedAll(false);
        scrollListener.setActive(true);
        refreshData(true);
    }

    /**
     * Starts paging over from offset 0 and lets the end-of-list listener load more again.
     */
    public void resetPaging() {
        // Resets only the offset and the scroll listener; the retrieved-all flag is left as it is.
        pageOffset = 0;
        if (scrollListener != null) {
            scrollListener.setActive(true);
        }
    }

    private void getCommunity() {
        // Uses the first community membership whose status is "ManuallyJoined"; responses come
        // back to this page through onComplete.
        String familyId = null;
        if (AppState.profile != null && AppState.profile.communityMemberships != null) {
            for (Profile p : AppState.profile.communityMemberships) {
                if (p.membershipStatus.equals("ManuallyJoined")) {
                    familyId = p.id;
                    break;
                }
            }
        }
        if (familyId != null) {
            MultipartRequestBuilder familyReq = ApiRequests.getFamily(familyId);
            AppState.getRequestManager().postWithCallback(
                    familyReq, (Activity) getContext(), this);
        } else {
            // No manually joined community: use the default one
            MultipartRequestBuilder familyReq = ApiRequests.getFamily("53ced871e4b04765dbd47d3e");
            AppState.getRequestManager().postWithCallback(
                    familyReq, (Activity) getContext(), this);
        }
    }

    @Override
    public void refreshData(boolean ignoreCache) {
        // Returns while a load is in flight or after everything has been retrieved; the busy flag
        // stays set until onComplete or onError clears it.
        if (isRetrievedAll() || isUpdatePage()) {
            return;
        }
        setUpdatePage(true);
        swipeRefreshLayout.setRefreshing(ignoreCache);
        ListView listView = (ListView) findViewById(R.id.list_view);

        // Only the first request shows the full-page progress layout; later loads keep the list on
        // screen.
        if(isFirstRequest()) {
            showLayoutOnUiThread(R.id.progress_layout);
            setIsFirstRequest(false);
        } else {
            showViewOnUiThread(listView);
        }

        // A clearing refresh expires the cached response and restarts at offset 0 with 25 items.
        if (isClearCurrentData()) {
            expireCachedResponse();
            pageOffset = 0;
            pageSize = 25;
        }

        setShouldIgnoreNotifications(true);


        // The community is requested on every load, including endless-scroll loads.
        getCommunity();
        if (listView != null && ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() != null) {


            // The range runs from pageOffset to pageOffset plus pageSize: the first call requests
            // 0 to 25, the next 25 to 50. The offset advances before any response arrives.
            final int startTime = pageOffset;
            final int endTime = startTime + pageSize;
            final String searchTerm = null;

            pageOffset += pageSize;
            MultipartRequestBuilder challenges = ApiRequests.getChallenges(startTime, endTime, searchTerm);
            AppState.getRequestManager().getWithCallback(challenges,
                    (Activity) getContext(), this);

        }
    }

    @Override
    public void setupListView() {

        // Runs once; the constructor calls it, and later calls return here.
        if (isLayoutSetup()) {
            return;
        }
        swipeRefreshLayout = (SwipeRefreshLayout) RelativeLayout.inflate(getContext(), R.layout.page_list_view, null);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_one, R.color.swipe_refresh_two, R.color.swipe_refresh_three, R.color.swipe_refresh_four);
        swipeRefreshLayout.setOnRefreshListener(() -> onRefreshRequested());
        addView(swipeRefreshLayout);

        noNetworkView = findViewById(R.id.no_network);
        noNetworkView.setOnClickListener(this);

       Button find_btn = findButtonById(R.id.find_challenges_button);
       find_btn.setOnClickListener(this);


        // The four layout ids this page switches between with showLayoutOnUiThread.
        setLayouts(new int[] {R.id.list_view, R.id.no_network, R.id.progress_layout , R.id.no_challenges});

        ListView listView = (ListView) findViewById(R.id.list_view);
        if (listView != null) {
            // The two padding headers are not selectable, and the create-header methods rely on
            // exactly these two being present.
            listView.addHeaderView(View.inflate(getContext(), R.layout.toolbar_padding, null), null, false);
            listView.addHeaderView(View.inflate(getContext(), R.layout.toolbar_tabs_padding, null), null, false);

            if (listView instanceof ObservableListView) {
                attachScrollCallbacks((ObservableListView) listView, (BaseActivity)getContext(), swipeRefreshLayout);
            }

            // Loads more challenges when the list is scrolled towards its end
            scrollListener = new EndlessScrollListener((Activity) getContext(), swipeRefreshLayout, 5) {
                @Override
                public void loadMore() {
                    refreshData(false);
                }
            };
            listView.setOnScrollListener(scrollListener);

            // Section titles are passed in a fixed order: your, available, previous.
            String headers[] = new String[3];
            headers[0] = AppState.getString(R.string.your_challenges, getContext());
            headers[1] = AppState.getString(R.string.available_challenges, getContext());
            headers[2] = AppState.getString(R.string.previous_challenges, getContext());

            listView.setAdapter(new ChallengeOverviewAdapter(this, (BaseActivity) getContext(), new ArrayList<>(), headers));

        }
        // Progress is shown until the first response arrives.
        showLayoutOnUiThread(R.id.progress_layout);

        setIsLayoutSetup(true);
    }

    public void removeCreateHeader() {
        // Acts only when the two padding headers plus the create header are present. It uses the
        // listView field, which only addCreateHeader assigns, so it does nothing before that
        // method has run.
        if (listView != null && listView.getHeaderViewsCount() == 3) {
           View createHeader = listView.findViewWithTag(this.getClass().getSimpleName() + "header");
            if (createHeader != null) {
                listView.removeHeaderView(createHeader);
            }
        }

    }

    public void removeSuggestions(){
        ListView listView = (ListView) findViewById(R.id.list_view);
        if (listView != null) {
            ((ChallengeOverviewAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).removeSuggestions();
        }
    }

    /**
     * Inflates a new header on each call but adds it only when exactly the two padding headers
     * exist, so repeated calls never stack headers.
     */
    public void addCreateHeader() {
        listView = (ListView) findViewById(R.id.list_view);
        createHeader = View.inflate(getContext(), R.layout.create_challenge_header, null);
        createHeader.setBackgroundColor(Color.parseColor("#FFFFFF"));
        createHeader.findViewById(R.id.create_challenge_btn).setOnClickListener(this);
        createHeader.findViewById(R.id.cross_btn).setOnClickListener(this);
        createHeader.setVisibility(View.VISIBLE);
        createHeader.setTag(this.getClass().getSimpleName() + "header");
        if (listView != null && listView.getHeaderViewsCount() == 2)
            listView.addHeaderView(createHeader);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.no_network:
                refreshData(true);
                break;
            case R.id.find_challenges_button:
            // Both buttons open challenge creation for credentialed users; anyone else, including
            // a null profile, gets the login prompt.
            case R.id.create_challenge_btn: {
                Profile user = AppState.profile;
                if (user != null && user.isCredentialed) {
                    Intent intent = new Intent(getContext(), CreateChallengeActivity.class);
                    getContext().startActivity(intent);
                }else{
                    DialogHelper.createLoginPromptDialog((BaseActivity) activity,
                            AppState.getString(R.string.you_must_be_logged_in_create_challenge, activity)).show();

                }
            }
            break;

            case R.id.cross_btn: {
                // Closing removes the tagged header and records createHeaderClosed for the
                // adapter's regrouping.
                View header = listView.findViewWithTag(this.getClass().getSimpleName() + "header");
                if (header != null) {
                    listView.removeHeaderView(header);
                    createHeaderClosed = true;
                }
            }
        }
    }


    @Override
    public void onComplete(int apiRequestId, String baseRequestUrl) {

        // The busy flag is cleared before handling, so refreshData can run again; the handling
        // itself is posted to the UI thread.
        setUpdatePage(false);
        ((Activity)getContext()).runOnUiThread(() -> handleResponse(apiRequestId, baseRequestUrl));
        super.onComplete(apiRequestId, baseRequestUrl);

    }

    @Override
    public void onError(int apiRequestId, String baseRequestUrl,
                        String fullRequestUrl) {

        // Errors also clear the busy flag, so tapping the no-network view can retry through
        // refreshData.
        setUpdatePage(false);
        ((Activity)getContext()).runOnUiThread(() -> handleError());
    }
}
