package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Profile;

import app.adapter.FollowListAdapter;
import api.ApiRequests;
import api.MultipartRequestBuilder;
import app.dialog.ErrorDialogHandler;
import app.dialog.LocationHelper;
import app.main.AppState;
import app.main.AppUtils;

import java.util.ArrayList;

/**
 * Represents the screen listing the user's communities
 */
public class CommunityActivity extends BaseActivity {
	/**
	 * These titles are read once, when the class loads, from the app context, so they keep the
	 * language that was active at that point.
	 */
	public final static String availableTitle = AppState.getString(R.string.available_communities, AppState.appContext); //title string
	public static final String yourTitle = AppState.getString(R.string.your_communities, AppState.appContext); //title string

	private TextView locationEnabledText; //text view to describe location services are enabled
	private TextView locationDisabledText; //text view to describe location services are disabled

	private Button locationSettingsButton; //button that navigates to location settings when clicked

	private final ArrayList<Profile> joinedCommunities = new ArrayList<>(); //array list of user profiles for joined communities

	/**
	 * Request the community list
	 */
	private void requestCommunities() {
		// Without a user token no request is sent and the list shows only local memberships.
		if (AppState.userToken == null) {
			return;
		}

		MultipartRequestBuilder request = ApiRequests.getSuggestedCommunities(true);
		AppState.getRequestManager().get(request, this);
	}

	/**
	 * Method to open location settings in response to user action
	 * @param view The view where the event occurs
	 */
	private void openLocationSettings(final View view) {
		startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
	}

	/**
	 * Set up the list of user communities based on all joined communities
	 */
	private void refreshCommunityList() {
		ArrayList<Profile> communities = new ArrayList<>();
		if (AppState.profile != null && AppState.profile.communityMemberships != null) {
			for (Profile communityProfile : AppState.profile.communityMemberships) {
				// Only memberships with the status ManuallyJoined are shown here; server results
				// are appended after them, so a community in both places is listed twice.
				if (communityProfile.membershipStatus.equals("ManuallyJoined")) {
					communities.add(communityProfile);
				}
			}
		}

		communities.addAll(joinedCommunities);

		ListView listView = ((ListView)findViewById(R.id.list_view));
		if (listView != null && listView.getAdapter() != null) {
			FollowListAdapter adapter = (FollowListAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
			if (adapter != null) {
				adapter.setProfiles(communities);
				adapter.setClickAllowed(true);
			}
		}
	}

	/**
	 * Schedule community list refresh on the UI thread
	 */
	private void scheduleListRefresh() {
		// The list refresh is posted to the UI thread because onComplete may arrive on another
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshCommunityList();
			}
		});
	}

	/**
	 * Set up the buttons to show depending on whether or not the user has location services enabled
	 */
	public void updateLocationViews() {
		if (!LocationHelper.isLocationEnabled()) {
			locationSettingsButton.setVisibility(View.VISIBLE);
			locationEnabledText.setVisibility(View.GONE);
			locationDisabledText.setVisibility(View.VISIBLE);
		} else {
			locationSettingsButton.setVisibility(View.GONE);
			locationEnabledText.setVisibility(View.VISIBLE);
			locationDisabledText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onComplete(final int requestType, final String response) {
		// After request 382 or 383 the community list and the app data are both fetched again.
		if (requestType == 382 || requestType == 383) {
			requestCommunities();
			AppState.refreshData(this);
		}

		if (requestType == 2952) {
			Profile profile = (Profile)AppUtils.parseJson(Profile.class, response, false);
			if (profile != null) {
				if (profile.response != null && profile.response.communities != null) {
					// The old list is replaced only when the response has communities; a response
					// without them keeps the previous list but still refreshes the view.
					joinedCommunities.clear();
					joinedCommunities.addAll(profile.response.communities);
				}
			}
			scheduleListRefresh();
		}

		super.onComplete(requestType, response);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.setupActivity(savedInstanceState, true, R.layout.activity_list_view, 0);

		View locationFooter = View.inflate(this, R.layout.location_services_footer, null);
		locationEnabledText = (TextView)locationFooter.findViewById(R.id.location_services_enabled_text);
		locationDisabledText = (TextView)locationFooter.findViewById(R.id.location_services_disabled_text);

		locationSettingsButton = (Button)locationFooter.findViewById(R.id.location_services_button);
		locationSettingsButton.setOnClickListener(you -> openLocationSettings(you));

		ListView listView = (ListView)findViewById(R.id.list_view);
		if (listView != null) {
			listView.addFooterView(locationFooter);
			View header = View.inflate(this, R.layout.communities_header, null);
			listView.addHeaderView(header);
		}

		if (AppState.profile != null && AppState.profile.communityMemberships != null) {
			// The adapter is only created when the profile has memberships; otherwise the list has
			// no adapter and refreshCommunityList leaves the list untouched.
			FollowListAdapter adapter = new FollowListAdapter(this, AppState.profile.communityMemberships, true, AppState.profile.organization);
			adapter.setPeopleHeaderName(availableTitle);
			adapter.setCommunityHeaderName(yourTitle);

			if (listView != null) {
				listView.setAdapter(adapter);
			}
		}

		SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
		if (swipeRefresh != null) {
			swipeRefresh.setEnabled(false);
			swipeRefresh.setVisibility(View.VISIBLE);
		}

		if (findViewById(R.id.progress_layout) != null) {	findViewById(R.id.progress_layout).setVisibility(View.GONE); }

		requestCommunities();
	}

	@Override
	public void onError(final int requestType, final String errorType, final String info) {
		// Only errors from request 383 show a dialog; other request errors are ignored.
		if (requestType == 383) {
			ErrorDialogHandler.handleResponse(requestType, errorType, this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		updateLocationViews();

		// The location views and the list are refreshed on every resume, since the user may come
		// back from location settings.
		scheduleListRefresh();
	}
}
