/*
 * Runs a user search and a community search for one query together and merges both result sets
 * into the caller's profile list. It refreshes the adapter and switches between the empty-results
 * view and the list once both responses have arrived. search resets the state and sends the two
 * requests, and both responses come back through onComplete. finished is false while a search is
 * in progress and is set back to true when both responses are in or when either request fails.
 */
package app.main;

import android.app.Activity;
import android.view.View;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.Profile;

import api.ApiRequests;
import api.MultipartRequestBuilder;
import api.RequestCallback;

import app.adapter.FollowListAdapter;

import java.util.ArrayList;

public class CommunityProfileLoader implements RequestCallback {
    private final BaseActivity activity;
    /**
     * Replaced by the constructor argument, so this loader and its caller share one list: clearing
     * or adding here changes the caller's list too.
     */
    private ArrayList<Profile> profiles = new ArrayList<>();
    private final FollowListAdapter adapter;
    private boolean communityLoaded;
    private boolean profileLoaded;
    /**
     * Starts true so isFinished reports idle before the first search.
     */
    private boolean finished = true;
    private String query = "";

    public CommunityProfileLoader(Activity activity, FollowListAdapter adapter, ArrayList<Profile> profiles){
        this.adapter = adapter;
        this.activity = (BaseActivity) activity;
        this.profiles = profiles;
    }

    /**
     * The progress layout is hidden in both branches. An empty adapter shows the no-results view
     * and its text; otherwise the list is shown.
     */
    private void updateViews(){
        if(adapter == null){
            return;
        }
        adapter.setProfiles(profiles);

        View noSearchResults = activity.findViewById(R.id.no_search_results);
        if(adapter.getCount() == 0){
            View txt = noSearchResults.findViewById(R.id.no_search_results_text);
            if (txt != null) {
                txt.setVisibility(View.VISIBLE);
            }
            noSearchResults.setVisibility(View.VISIBLE);
            activity.findViewById(R.id.list_view).setVisibility(View.GONE);
            activity.findViewById(R.id.progress_layout).setVisibility(View.GONE);
        } else {
            noSearchResults.setVisibility(View.GONE);
            activity.findViewById(R.id.list_view).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.progress_layout).setVisibility(View.GONE);
        }
    }

    private void notifyAdapter(){
        adapter.notifyDataSetChanged();
    }

    /**
     * Appends the users, then drops any later entries whose id is already present.
     */
    public void addUsers(ArrayList<Profile> users){
        if(users != null){
            profiles.addAll(users);
        }
        removeDuplicates();
    }

    /**
     * For each index i, the first entry with the same id is kept and later ones are removed.
     * Example: ids [a,b,a] give [a,b], since at i=0 the match at j=0 is kept and j=2 is removed.
     */
    public void removeDuplicates() {
        boolean match = false;
        for(int i = 0; i < profiles.size(); i++){
            for(int j = 0; j < profiles.size(); j++){
                if(profiles.get(i).id.equals(profiles.get(j).id) && !match){
                    match = true;
                }else if(profiles.get(i).id.equals(profiles.get(j).id) && match){
                    profiles.remove(j);
                }
            }
            match = false;
        }
    }

    public String getQuery() {
        return query;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * The flags are reset before both requests are sent, as their callbacks may arrive on other
     * threads right away.
     */
    public void search(String query){
        this.query = query;
        finished = false;
        communityLoaded = false;
        profileLoaded = false;
        // The list is cleared only when an adapter exists. The adapter is then notified on the UI
        // thread because search may be called from another thread.
        if(adapter != null){
            profiles.clear();
            activity.runOnUiThread(this::notifyAdapter);
        }

        MultipartRequestBuilder userRequest = ApiRequests.searchUsers(query);
        MultipartRequestBuilder communityRequest = ApiRequests.searchCommunities(query);


        AppState.getRequestManager().getWithCallback(userRequest, activity, this);
        AppState.getRequestManager().getWithCallback(communityRequest, activity, this);
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public void onComplete(int responseCode, String response) {
        // 729: user search results, 730: community search results
        if(responseCode == 729){
            Profile profile_ = AppUtils.parseJson(Profile.class, response, false);
            communityLoaded = true;
            if(profile_ != null && activity != null){
                addUsers(profile_.response.users);
            }
        }else if(responseCode == 730){
            Profile profile_ = AppUtils.parseJson(Profile.class, response, false);
            profileLoaded = true;
            if(profile_ != null){
                // Each community is inserted at index 0, so their order is reversed: [c1,c2] ends
                // up as c2, c1 ahead of the users.
                for(Profile p : profile_.response.communities){
                    profiles.add(0, p);
                }
            }
        }

        if(profileLoaded && communityLoaded && activity != null){
            activity.runOnUiThread(this::updateViews);
            finished = true;
        }

    }

    @Override
    public void onError(int responseCode, String response, String errorResponse) {
        // Marks the search finished without setting the load flags, and passes the error to the
        // activity.
        finished = true;
        activity.onError(responseCode, response, errorResponse);
    }
}
