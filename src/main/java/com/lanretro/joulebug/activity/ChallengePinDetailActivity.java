package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.Pin;

import api.ApiRequests;
import api.MultipartRequestBuilder;

import app.adapter.PinOverviewAdapter;
import app.adapter.SuggestionListAdapter;
import app.main.AppState;
import app.main.AppUtils;
import app.main.EndlessScrollListener;

import java.util.ArrayList;

public class ChallengePinDetailActivity extends BaseActivity {
	private ArrayList<Pin> pins = new ArrayList<Pin>();
	private Challenge challenge;
	private static int PAGE_SIZE = 25;
	private boolean noMorePages = false;
	private boolean loading = false;
	private SwipeRefreshLayout swipeLayout;
	private EndlessScrollListener loadMoreListener;
	private String responseData;
	private ListView listView;
	/**
	 * Clears the loaded pins and asks again from skip 0, since the count is read after the clear.
	 * The request is skipped while noMorePages or loading is set.
	 */
	private void onRefreshPins(final PinOverviewAdapter adapter){

		adapter.getPins().clear();
		
		requestPins(adapter.getCount(), PAGE_SIZE);
		// Set load more
		loadMoreListener.setActive(true);
	}
	/**
	 * Requests one page starting at skipIndex. The loading flag blocks overlapping requests until
	 * onPinsLoaded clears it.
	 */
	private void requestPins(int skipIndex, int limitIndex){
		// Only make new request if there is another page
		if(noMorePages || loading)
			return;
		
		loading  = true;
		
		ApiRequests.initCommonParams();
		
		MultipartRequestBuilder request = ApiRequests.getChallengePins(
				challenge.id, 
				skipIndex, 
				limitIndex);
		
		// Perform request to load pins
		AppState
		.getRequestManager()
		.get(request, ChallengePinDetailActivity.this);
	}
	@Override
	public void onError(int RequestId, String response, String errorMessage){
		runOnUiThread(() -> {
			swipeLayout.setRefreshing(false);
			loadMoreListener.resetFooter();
			findViewById(R.id.progress_layout).setVisibility(View.GONE);
			loading = false;
		});
	}
	@SuppressWarnings("unchecked")
	private void onPinsLoaded(int RequestId){
		
		swipeLayout.setRefreshing(false);
		loadMoreListener.resetFooter();
		findViewById(R.id.progress_layout).setVisibility(View.GONE);
		
		// Only request 505 is parsed. If parsing yields null, the method returns before loading is
		// reset, so no more pages are requested.
		if(RequestId == 505){
			
			Pin pIn = (Pin) AppUtils.parseJson(Pin.class,responseData, false);
			
			if(pIn == null)
				return;
			// An empty or missing page ends paging for good. Only a new activity resets
			// noMorePages.
			if(pIn.response == null || pIn.response.pins == null || pIn.response.pins.isEmpty())
			{
				loadMoreListener.setActive(false);
				noMorePages = true;
			}
			else if(listView != null)
			{
				// The first page comes before a loading footer has wrapped the list's adapter.
				@SuppressWarnings("rawtypes")
				SuggestionListAdapter adapter = 
						(PinOverviewAdapter)
						(listView.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter() : listView.getAdapter());
				
				if(adapter != null)
				{
					// The first page replaces the list. Later pages are appended to it.
					if(adapter.getCount() == 0)
						this.pins = pIn.response.pins;
					else
						this.pins.addAll(pIn.response.pins);

					
					adapter.replaceItems(pins);
				}
			}

		}
		loading = false;
		
	}
	@Override
	public void onComplete(int RequestId, final String response) {
		
		// The response is kept in a field because onPinsLoaded runs later on the UI thread. A
		// second completion arriving before then would overwrite it.
		this.responseData = response;
		
		runOnUiThread(() -> onPinsLoaded(RequestId));
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {

	    super.setupActivity(savedInstanceState, true, R.layout.activity_list_view, 0);
	  
	    final Intent intent = getIntent();
		listView = (ListView) findViewById(R.id.list_view);
		
		if(listView == null)
			return;
		
		final PinOverviewAdapter listAdapter = new PinOverviewAdapter(this, this.pins);
		
		listView.setAdapter(listAdapter);
		// The challenge is read after the adapter is set up; its first page is requested at the
		// end, since an empty list never scrolls to trigger loadMore.
		this.challenge = (Challenge) intent.getSerializableExtra("challenge");
		
		findViewById(R.id.progress_layout).setVisibility(View.GONE);
		
		swipeLayout  = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
		if(swipeLayout != null)
		{
			swipeLayout.setEnabled(false);
			swipeLayout.setVisibility(View.VISIBLE);
			swipeLayout.setOnRefreshListener(() -> onRefreshPins(listAdapter));
		}
		
		// Set on scroll listener
		loadMoreListener = new EndlessScrollListener(this, swipeLayout, 1) {

			@Override
			public void loadMore() {
				
				// Challenge contributions page
				requestPins(listAdapter.getCount(), PAGE_SIZE);
			}
		};
		
		// Set on scroll listener
		listView.setOnScrollListener(loadMoreListener);
		// The first page's request, which a scroll to the end would make: an empty list never scrolls.
		requestPins(0, PAGE_SIZE);

	  }
	
}
