/*
 * Shows a list of feed stories handed over by the launching screen, and returns the possibly
 * updated feed when the user leaves. onCreate reads the feed, page index and position extras, and
 * setupList binds a FeedAdapter when the feed has activities. A result for request code 15
 * carrying updated_user_feed replaces the feed and rebinds the list. onResume refreshes the
 * adapter and turns clicks back on. onBackPressed returns the current feed as an OK result,
 * together with the position and page index it received.
 */
package com.lanretro.joulebug.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.UserFeed;

import java.io.Serializable;

import app.adapter.FeedAdapter;

public class MoreStoriesActivity extends BaseActivity {

    private UserFeed feed;
    /**
     * Passed to each FeedAdapter and returned on back.
     */
    private int pageIndex;
    /**
     * Never used here; it is handed back unchanged so the caller can restore its own position.
     */
    private int position;

    @Override
    public void onError(int tag, String errorId, String errorMessage) {

    }

    void setupList() {
        // Hide the progress layout and display the list View.
        SwipeRefreshLayout refreshLayout = findViewById(R.id.swipe_refresh);
        if (refreshLayout != null) {
            refreshLayout.setEnabled(false);
            refreshLayout.setVisibility(View.VISIBLE);
        }

        if(findViewById(R.id.progress_layout) != null) {
            findViewById(R.id.progress_layout).setVisibility(View.GONE);
        }

        // Names the list and progress views for displayViewAndHideOthers, which is then given the
        // list.
        visibleViewIds = new int[] { R.id.list_view, R.id.progress_layout };

        ListView storyList = findViewById(R.id.list_view);

        displayViewAndHideOthers(storyList);

        // With no activities, no adapter is set. onResume then finds a null adapter and skips its
        // refresh.
        if (feed != null && feed.activities != null && !feed.activities.isEmpty() && storyList != null) {
            FeedAdapter adapter = new FeedAdapter(this, feed, pageIndex);
            storyList.setAdapter(adapter);
        }
    }

    @Override
    protected void onActivityResult(
        int requestCode,
        int resultCode,
        Intent intent
    ) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            // Only request code 15 is handled. Any result with that code and an updated_user_feed
            // extra is accepted.
            case 15: {
                if (intent != null && intent.getExtras() != null) {
                    Bundle extras = intent.getExtras();
                    Serializable serializable = extras.getSerializable("updated_user_feed");
                    if (serializable != null) {
                        feed = (UserFeed) serializable;
                        ListView listView = findViewById(R.id.list_view);
                        if (listView != null) {
                            // A new adapter is built because the feed object itself was replaced.
                            FeedAdapter adapter = new FeedAdapter(this, feed, pageIndex);
                            listView.setAdapter(adapter);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent feedRefreshIntent = new Intent(this, FeedActivity.class);
        feedRefreshIntent.putExtra("updated_user_feed", feed);
        feedRefreshIntent.putExtra("position", position);
        feedRefreshIntent.putExtra("pageIndex", pageIndex);
        // The returned intent carries the latest feed, including any update received through
        // onActivityResult.
        setResult(Activity.RESULT_OK, feedRefreshIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.activity_list_view, 0);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            feed = (UserFeed) extras.getSerializable("response");
            pageIndex = extras.getInt("pageIndex");
            position = extras.getInt("position");
        }

        setupList();
    }

    @Override
    protected void onResume() {
        ListView storyList = findViewById(R.id.list_view);

        if (storyList != null) {
            // The list holds the FeedAdapter itself: no header or footer wraps it.
            ListAdapter wrapper = storyList.getAdapter();
            if (wrapper != null) {
                // If no adapter was set, wrapper is null and this cast is never reached.
                FeedAdapter adapter = (FeedAdapter) wrapper;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    // Redraws the rows in case the feed changed while this screen was hidden, and
                    // makes them clickable again.
                    adapter.setClickEnabled(true);
                }
            }
        }

        super.onResume();
    }
}
