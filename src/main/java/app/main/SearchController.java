/*
 * Searches pins by filtering a local copy of all game pins and then merging in results from a
 * server search. search() clears the caller's list and refills it with local matches. It then
 * sends the request with this object as callback. onComplete() appends the server's pins, drops
 * duplicate names and posts a SearchResultsUpdater to redraw the adapter and toggle the no-results
 * views.
 */
package app.main;

import android.app.Activity;
import android.view.View;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.CategoryData;
import com.lanretro.joulebug.data.NewGameData;
import com.lanretro.joulebug.data.Pin;

import api.ApiRequests;
import api.MultipartRequestBuilder;
import api.RequestCallback;

import app.adapter.PinOverviewAdapter;

import java.util.ArrayList;

/**
 * Fetches search results for an activity.
 */
public class SearchController implements RequestCallback {

	private final BaseActivity activity;
	private final PinOverviewAdapter resultsView;
	private String query;
	/**
	 * False from search() until onComplete() handles a parsed response or onError() runs.
	 */
	private boolean idle;
	private final ArrayList<Pin> pins;
	private final ArrayList<Pin> allPins;

	public SearchController(Activity activity, PinOverviewAdapter resultsView, ArrayList<Pin> pins) {
		this.resultsView = resultsView;
		this.activity = (BaseActivity) activity;

		query = "";
		this.pins = pins;
		this.allPins = new ArrayList<>();
		idle = true;

		// allPins is filled once, at construction; with no game data or categories it stays empty
		// and only server results appear.
		NewGameData gameData = AppState.newGameData;
		if (gameData != null && gameData.categories != null) {
			for (CategoryData category : gameData.categories) {
				allPins.addAll(category.pins);
			}
		}
	}

	private void notifyDataChanged() {
		resultsView.replaceItems(pins);
	}

	private void filterPins(String query) {
		if (resultsView != null) {
			// clear the list immediately
			pins.clear();
			activity.runOnUiThread(this::notifyDataChanged);
		}
		ArrayList<Pin> filteredPins = new ArrayList<>();
		for (Pin pin : allPins) {
			// A case-sensitive substring test on name, then description; an empty query matches
			// every pin.
			if (pin.name.contains(query)) {
				filteredPins.add(pin);
			} else if (pin.description.contains(query)) {
				filteredPins.add(pin);
			}
		}
		addPins(filteredPins);
	}

	public void addPins(ArrayList<Pin> pins) {
		if (pins != null) {
			this.pins.addAll(pins);
		}
		removeDuplicates();
	}

	/**
	 * Keeps the first pin with each name and removes later ones: for each i the inner scan marks
	 * the first same-named pin it meets and removes the rest, so names [a, b, a] become [a, b].
	 */
	public void removeDuplicates() {
		for (int i = 0; i < pins.size(); i++) {
			boolean found = false;
			for (int j = 0; j < pins.size(); j++) {
				if (pins.get(i).name.equals(pins.get(j).name) && !found) {
					found = true;
				} else if (pins.get(i).name.equals(pins.get(j).name) && found) {
					pins.remove(j);
				}
			}
		}
	}

	public String getQuery() {
		return query;
	}

	public boolean isIdle() {
		return idle;
	}

	/**
	 * Local matches are filled in before the request is sent, so the list shows results before the
	 * server replies; the reply adds to them.
	 */
	public void search(String query) {
		this.query = query;
		idle = false;
		filterPins(query);
		MultipartRequestBuilder request = ApiRequests.searchPins(query);
		AppState.getRequestManager().getWithCallback(request, activity, this);
	}

	public void setQuery(String query) {
		this.query = query;
	}

	private class SearchResultsUpdater implements Runnable {

		private final PinOverviewAdapter view;
		private final int resultCount;

		public SearchResultsUpdater(PinOverviewAdapter listAdapter, Activity activity, int resultCount) {
			view = listAdapter;
			this.resultCount = resultCount;
		}

		@Override
		public void run() {
			if (view != null) {
				view.replaceItems(pins);
			}

			// resultCount is the size of the merged list, so local matches with no server hits
			// still show the list.
			if (resultCount == 0) {
				View noResultsText = activity.findViewById(R.id.no_search_results_text);
				if (noResultsText != null) noResultsText.setVisibility(View.VISIBLE);

				activity.findViewById(R.id.no_search_results_header).setVisibility(View.GONE);
				activity.findViewById(R.id.no_search_results).setVisibility(View.VISIBLE);
				activity.findViewById(R.id.list_view).setVisibility(View.GONE);
				activity.findViewById(R.id.progress_layout).setVisibility(View.GONE);
			} else {
				activity.findViewById(R.id.no_search_results).setVisibility(View.GONE);
				activity.findViewById(R.id.list_view).setVisibility(View.VISIBLE);
				activity.findViewById(R.id.progress_layout).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onComplete(int requestType, String response) {
		// 50 is the pin search request sent by search()
		if (requestType == 50) {
			Pin rPins = AppUtils.parseJson(Pin.class, response, false);
			if (rPins != null) {
				if (!rPins.response.pins.isEmpty()) {
					addPins(rPins.response.pins);
				}
				if (activity != null) {
					activity.runOnUiThread(new SearchResultsUpdater(resultsView, activity, pins.size()));
				}
				idle = true;
			}
		}
	}

	@Override
	public void onError(int requestType, String error, String json) {
		idle = true;
		activity.onError(requestType, error, json);
	}

}
