/*
 * Shows a profile's followers or the accounts it follows, with a menu entry that opens
 * FindFriendsActivity. onCreate reads the profile and list type from intent extras, finishes when
 * no profile is given, and binds an adapter to the matching list. onResume allows clicks again.
 * When the profile is the signed-in user's, it swaps in the live lists from AppState.profile and
 * closes the screen once that list is empty.
 */
package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Profile;

import app.adapter.FollowListAdapter;
import app.main.AppState;

import java.util.ArrayList;

public class FollowActivity extends BaseActivity {

    /**
     * Used as the title and as the list selector. It is compared with the localized "followers"
     * string, and any other value means the following list.
     */
    private String followType;
    private Profile profile;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.setupActivity(savedInstanceState, true, R.layout.activity_list_view, R.menu.activity_friends);

        followType = getIntent().getStringExtra("follow_type");
        profile = (Profile) getIntent().getSerializableExtra("profile_key");

        // A missing or empty extra falls back to the localized "following" label.
        if (followType == null || followType.isEmpty()) {
            followType = AppState.getLocalizedString(R.string.following, getResources());
        }

        if (profile == null) {
            finish();
            return;
        }

        setTitle(followType);

        ListView listView = findViewById(R.id.list_view);

        if (listView != null) {
            FollowListAdapter adapter;

            if (followType.equals(AppState.getLocalizedString(R.string.followers, getResources()))) {
                // Null lists become empty lists so the adapter always gets one. No header or
                // footer is added, so getAdapter later returns this adapter directly.
                adapter = new FollowListAdapter(this, profile.followers != null ? profile.followers : new ArrayList<Profile>(), false);

            } else {
                adapter = new FollowListAdapter(this, profile.following != null ? profile.following : new ArrayList<>(), false);

            }

            listView.setAdapter(adapter);
        }

        SwipeRefreshLayout swipeView = findViewById(R.id.swipe_refresh);

        if (swipeView != null) {
            swipeView.setEnabled(false);
            swipeView.setVisibility(View.VISIBLE);
        }

        // The progress view is hidden because the data is already in the profile.
        if (findViewById(R.id.progress_layout) != null) {
            findViewById(R.id.progress_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.add_friends) {
            startActivity(new Intent(this, FindFriendsActivity.class));
        }

        // The base class still receives every item, add_friends included.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        ListView listView = findViewById(R.id.list_view);

        if (listView != null) {
            FollowListAdapter followListAdapter;

            // No header or footer is added here, so getAdapter returns the FollowListAdapter
            // itself. This branch runs only when onCreate set no adapter.
            if (listView.getAdapter() == null) {
                if (followType.equals(AppState.getLocalizedString(R.string.followers, getResources()))) {
                    followListAdapter = new FollowListAdapter(this, profile.followers, false);

                } else {
                    followListAdapter = new FollowListAdapter(this, profile.following, false);

                }

                listView.setAdapter(followListAdapter);

            } else {
                followListAdapter = (FollowListAdapter) listView.getAdapter();
            }

            followListAdapter.setClickAllowed(true);

            // Only for the signed-in user's own profile, the copy from the intent is replaced by
            // AppState's lists. Example: if AppState.profile.following is empty when the following
            // list resumes, the adapter is empty and the screen finishes.
            if (profile.id.equals(AppState.profile.id)) {

                if (followType.equals(AppState.getLocalizedString(R.string.followers, getResources()))) {
                    followListAdapter.setProfiles(AppState.profile.followers);

                } else {
                    followListAdapter.setProfiles(AppState.profile.following);
                }

                if (followListAdapter.isEmpty()) {
                    finish();
                }
            }
        }

        super.onResume();
    }
}
