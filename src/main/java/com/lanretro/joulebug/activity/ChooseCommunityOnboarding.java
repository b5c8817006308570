package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Profile;

import java.util.ArrayList;

import api.ApiRequests;
import api.MultipartRequestBuilder;
import app.adapter.FollowListAdapter;
import app.adapter.ProfileListController;
import app.adapter.SearchResultsUpdater;
import app.main.AppState;
import app.main.AppUtils;
import com.github.ksoichiro.android.observablescrollview.Scrollable;

/**
 * A class representing the onboarding choose community screen
 */
public class ChooseCommunityOnboarding extends BaseActivity implements View.OnClickListener {
	private ChooseCommunityOnboarding.CommunitySearchTask searchTask; //task for searching communities
	private ProfileListController presenter; //presenter for the profile list
	private SearchView searchView; //search view
	private boolean communitiesLoaded; //flag set when communities are loaded
	private boolean membershipsLoaded; //flag set when memberships are loaded

	public Button letsGoButton; //button to finish activity

	/**
	 * Method to cancel search request
	 */
	private void cancelSearch() {
		if (searchTask != null) {
			searchTask.markCancelled();
			searchTask.cancel(true);
		}
	}

	/**
	 * Method to handle button click
	 * @param view The view where the event occurs
	 */
	private void onLetsGoClicked(final View view) {
		setResult(1211);
		finish();
	}

	/**
	 * Class representing an asynchronous task to handle community search requests
	 */
	private class CommunitySearchTask extends AsyncTask<String, String, String> {
		private final ProfileListController presenter;
		private boolean cancelled;

		/**
		 * Constructor
		 * @param presenter The presenter
		 */
		public CommunitySearchTask(ProfileListController presenter) {
			this.presenter = presenter;
		}

		/**
		 * Method to mark the task as cancelled
		 */
		public void markCancelled() {
			this.cancelled = true;
		}

		@Override
		protected String doInBackground(String... sUrl) {
			try {
				// The 1.5 second pause debounces typing: a newer keystroke cancels this task
				// before it searches, so only the last pause in typing reaches the presenter.
				Thread.sleep(1500);
			} catch (InterruptedException ignore) {
			}

			// The cancelled flag is checked as well as the AsyncTask state, because an interrupted
			// sleep returns early and would otherwise run the search at once.
			if (!cancelled) {
				presenter.search(sUrl[0]);
			}

			return null;
		}

	}

	/**
	 * Method to handle search text view query text changes and submits
	 */
	private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextChange(String newText) {
			// Queries shorter than two characters never search; they cancel any pending search and
			// show the full unfiltered profile list instead.
			if (newText.length() >= 2) {
				if (searchTask == null) {
					searchTask = new ChooseCommunityOnboarding.CommunitySearchTask(presenter);
				}
				// An AsyncTask can run only once, so any task that has already started or finished
				// is cancelled and replaced before execute is called.
				if (searchTask.getStatus() != AsyncTask.Status.PENDING) {
					searchTask.markCancelled();
					searchTask.cancel(true);
					searchTask = new ChooseCommunityOnboarding.CommunitySearchTask(presenter);
				}

				ChooseCommunityOnboarding.this.displayViewAndHideOthers(R.id.progress_layout);
				searchTask.execute(newText);
			} else {
				ChooseCommunityOnboarding.this.cancelSearch();
				ListView listView = ((ListView)findViewById(R.id.list_view));
				ChooseCommunityOnboarding.this.displayViewAndHideOthers(listView);
				if (listView != null) {
					// The list has a header view, so getAdapter returns a HeaderViewListAdapter
					// and the FollowListAdapter must be unwrapped from it.
					FollowListAdapter adapter = (FollowListAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
					runOnUiThread(new SearchResultsUpdater(adapter, ChooseCommunityOnboarding.this, presenter.getAllProfiles(), true, true));
				}
			}

			return true;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			searchView.clearFocus();

			// Resubmitting the query that is already applied does nothing and returns false,
			// leaving the keyboard action to the default handling.
			if (query.equals(presenter.getSearchQuery())) {
				return false;
			}

			ChooseCommunityOnboarding.this.cancelSearch();

			ChooseCommunityOnboarding.this.displayViewAndHideOthers(R.id.progress_layout);
			// The search runs at once with no debounce; if the presenter is missing or not ready,
			// the progress view stays up with no search started.
			if (presenter != null && presenter.isIdle()) {
				presenter.search(query);
			}
			return true;
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.no_network) {
			if (presenter != null) {
				// The stored query is cleared first so the resubmit below can't match it and
				// return early, which makes tapping the no network view always retry.
				presenter.setSearchQuery("");
			}
			if (searchView != null) {
				queryListener.onQueryTextSubmit(searchView.getQuery().toString());
			}
		}
	}

	@SuppressLint("MissingSuperCall")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Onboarding mode is set before setupActivity so the base setup already sees it.
		this.setOnboardingMode(true);
		super.setupActivity(savedInstanceState, false, R.layout.choose_challenge_onboarding, R.menu.choose_community_menu);

		FollowListAdapter listAdapter = new FollowListAdapter(this, new ArrayList<Profile>(), true);
		ListView listView = (ListView)findViewById(R.id.list_view);
		if (listView != null) {
			listView.setAdapter(listAdapter);
			listView.setOnScrollListener(scrollListener);
			View header = View.inflate(this, R.layout.list_header_subtitle, null);
			((TextView)header.findViewById(R.id.subtitle_text)).setText(R.string.choose_community_onboarding_header_text);
			// The header is not selectable, so header taps never reach the adapter.
			listView.addHeaderView(header, null, false);

			this.setScrollView((Scrollable)listView);
			// The presenter is only created when the list view exists; the search and response
			// handlers assume it is not null.
			presenter = new ProfileListController(this, listAdapter);
		}

		View noNetworkView = findViewById(R.id.no_network);
		if (noNetworkView != null) {
			noNetworkView.setOnClickListener(this);
		}

		// These are the views that displayViewAndHideOthers switches between; only one of them is
		// visible at a time.
		visibleViewIds = new int[] {
		        R.id.progress_layout,
		        R.id.no_search_results,
						R.id.list_view,
		        R.id.no_network
		};

		SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
		if (swipeRefresh != null) {
			swipeRefresh.setEnabled(false);
			swipeRefresh.setVisibility(View.VISIBLE);
		}

		displayViewAndHideOthers(R.id.progress_layout);

		letsGoButton = (Button)findViewById(R.id.lets_go_button);
		if (letsGoButton != null) {
			letsGoButton.setText(AppState.getLocalizedString(R.string.select_community_to_continue, getResources()));
			// The button starts disabled and its text asks the user to pick a community.
			letsGoButton.setEnabled(false);
			letsGoButton.setOnClickListener(you -> onLetsGoClicked(you));
		}

		// Two requests run at once and may finish in either order; onComplete waits for both flags
		// before filling the list.
		final MultipartRequestBuilder ccRequest = ApiRequests.getSuggestedCommunities(false, "");
		AppState.getRequestManager().getWithCallback(ccRequest, this, this);

		final MultipartRequestBuilder cmRequest = ApiRequests.getAvailableCommunities();
		AppState.getRequestManager().getWithCallback(cmRequest, this, this);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		setupSearchView(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Method to set up the search icon and query listeners
	 * @param menu The menu to set up
	 */
	private void setupSearchView(Menu menu) {
		MenuItem searchItem = menu.findItem(R.id.challenge_search_actionbar_item);
		searchView = (SearchView)MenuItemCompat.getActionView(searchItem);
		searchView.setQueryHint(AppState.getLocalizedString(R.string.search, getResources()));
		searchView.setOnQueryTextListener(queryListener);
		AppUtils.configureSearchView(this, searchView, false);
		searchView.setIconifiedByDefault(false);
		searchView.requestFocusFromTouch();
	}

	/**
	 * Method to clear search query
	 */
	public void clearSearch() {
		cancelSearch();
		// The first replies can arrive before the menu, and its search view, is prepared.
		if (searchView != null) searchView.setQuery("", false);
	}

	/**
	 * Update the presenter after the profiles have been retrieved from the API asynchronously
	 *
	 * @param profiles Array list of fetched profiles
	 * @param morePages Whether the fetched profiles are applied to the presenter
	 * @param totalCount The total count of profiles currently
	 */
	public void onCommunitiesReceived(ArrayList<Profile> profiles, boolean morePages, int totalCount) {
		// Both early returns leave the presenter unchanged whenever morePages is false, so only a
		// result with more pages updates the profiles.
		if (!morePages && totalCount == 0) {
			return;
		}

		if (!morePages) {
			return;
		}

		presenter.updateProfiles(profiles);
	}

	/**
	 * Method to hide the keyboard when clicking back button
	 */
	@Override
	public void onBackPressed() {
		// Back only hides the keyboard and does not call super, so back never leaves this screen;
		// the lets go button is the only exit.
		AppUtils.hideKeyboard(this, getCurrentFocus());
	}

	/**
	 * Hides the keyboard when the list starts scrolling
	 */
	private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(final AbsListView view, final int scrollState) {
			// Zero is the idle scroll state, so the keyboard is hidden as soon as touch or fling
			// scrolling starts.
			if (scrollState != 0) {
				AppUtils.hideKeyboard(ChooseCommunityOnboarding.this, searchView);
			}
		}

		@Override
		public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
		                     final int totalItemCount) {
		}
	};

	@Override
	public void onComplete(final int requestType, final String response) {
		if (requestType == 1311) {
			Profile responseProfile = (Profile)AppUtils.parseJson(Profile.class, response, false);
			if (responseProfile != null) {
				if (responseProfile.response != null && responseProfile.response.communities != null) {
					presenter.addExtraProfiles(responseProfile.response.communities);
				}
				membershipsLoaded = true;
			}
		} else if (requestType == 2952) {
			Profile responseProfile = (Profile)AppUtils.parseJson(Profile.class, response, false);
			if (responseProfile != null) {
				if (responseProfile.response != null && responseProfile.response.communities != null) {
					presenter.addMainProfiles(responseProfile.response.communities);
				}
				ListView listView = ((ListView)findViewById(R.id.list_view));
				if (listView != null && responseProfile.response != null && responseProfile.response.communities != null) {
					HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)listView.getAdapter();
					FollowListAdapter followListAdapter = (FollowListAdapter)headerAdapter.getWrappedAdapter();
					// The anchor index is the number of main communities, so the adapter can tell
					// them apart from the extra profiles added by the other response.
					followListAdapter.anchorIndex = responseProfile.response.communities.size();
				}
				communitiesLoaded = true;
			}
		}

		// The list is drawn only once both loads are flagged, whichever arrives second; a response
		// that fails to parse leaves its flag unset and the list stays hidden.
		if (communitiesLoaded && membershipsLoaded) {
			if (requestType != 383 && requestType != 382) {
				presenter.resetFilter();
			}

			ListView listView = ((ListView)findViewById(R.id.list_view));
			if (listView != null) {
				HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)listView.getAdapter();
				FollowListAdapter adapter = (FollowListAdapter)headerAdapter.getWrappedAdapter();
				runOnUiThread(new SearchResultsUpdater(adapter, this, presenter.getAllProfiles(), true, true));
				presenter.setIdle(true);

				// The onboarding update is scheduled only for the two initial loads, not for other
				// request types that reach this point.
				if (requestType == 2952 || requestType == 1311) {
					adapter.scheduleOnboardingUpdate(false);
				}
			}
		}
	}

	@Override
	public void onError(final int requestType, final String errorType, final String info) {
		// A failed membership load still counts as loaded, so the suggested communities can show
		// without memberships; a failed communities load shows the no network view.
		if (requestType == 2952) {
			displayViewAndHideOthers(R.id.no_network);
		} else if (requestType == 1311) {
			membershipsLoaded = true;

			if (communitiesLoaded) {
				presenter.resetFilter();

				ListView listView = ((ListView)findViewById(R.id.list_view));
				if (listView != null) {
					HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)listView.getAdapter();
					FollowListAdapter adapter = (FollowListAdapter)headerAdapter.getWrappedAdapter();
					runOnUiThread(new SearchResultsUpdater(adapter, this, presenter.getAllProfiles(), true, true));
					presenter.setIdle(true);
				}
			}
		}
	}

	@Override
	public void onResume() {
		ListView listView = ((ListView)findViewById(R.id.list_view));
		if (listView != null) {
			HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter)listView.getAdapter();
			FollowListAdapter adapter = (FollowListAdapter)headerAdapter.getWrappedAdapter();
			if (adapter != null) {
				// Clicks are enabled again on every resume, in case the adapter turned them off
				// while another screen was open.
				adapter.setClickAllowed(true);
			}
		}

		super.onResume();
	}
}
