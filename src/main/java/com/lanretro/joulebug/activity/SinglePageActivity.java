/*
 * Shows one feed or leaderboard list full screen, chosen by the "context" and "target_id" extras
 * when the activity is created. onCreate compares the context against the localized feed and
 * leaderboard strings, then builds and configures the matching page. It adds that page to the
 * frame layout and records which kind it built in pageType. onResume then reads pageType to find
 * the page's list, unwrap its header adapter and turn item clicks back on.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.pages.FeedListPage;
import com.lanretro.joulebug.pages.LeaderboardListPage;

import app.adapter.LeaderboardAdapter;
import app.adapter.FeedAdapter;

import app.main.AppState;

/**
 * This activity is used for displaying a single feed or leaderboard page full screen.
 */

public class SinglePageActivity extends BaseActivity {

  /**
   * Set only when a page is built; it stays null when extras are missing or the context matches
   * neither string, and then onResume does nothing.
   */
  private String pageType;


  @Override
  @SuppressLint("MissingSuperCall")
  protected void onCreate(Bundle savedInstanceState) {
    super.setupActivity(savedInstanceState, true, R.layout.activity_frame_layout, 0);

    // Get the Frame Layout where we will actually add our page
    FrameLayout layout = findViewById(R.id.frame_layout);

    if (getIntent() != null && getIntent().hasExtra("target_id") && getIntent().hasExtra("context")) {
      final String targetID = getIntent().getStringExtra("target_id");
      final String context = getIntent().getStringExtra("context");

      // Context is compared with the localized text, so a caller sending any other text gets no
      // page.
      if (context.equals(AppState.getLocalizedString(R.string.feed, getResources()))) {
        pageType = "FEED";
        FeedListPage page;
        // Create a full screen feed list page from targetID
        if (targetID.equals("nation")) {
          page = new FeedListPage(this, 0);
          page.setPageIndex(0);
          page.setPageID("trending_feed");
          setTitle(AppState.getLocalizedString(R.string.trending, getResources()));
        } else {
          page = new FeedListPage(this, 2);
          page.setPageIndex(2);
          page.setPageID(targetID);
          setTitle(AppState.getLocalizedString(R.string.feed, getResources()));
        }

        // Typical settings for full screen view for a Feed
        page.removeTitleHeader();
        page.setRequestID(600);
        page.refreshData(false);
        layout.addView(page);
      } else if (context.equals(AppState.getLocalizedString(R.string.leaderboard, getResources()))) {
        pageType = "LB";
        String title = AppState.getLocalizedString(R.string.leaderboard, getResources());
        LeaderboardListPage page = new LeaderboardListPage(this, null);

        // Typical settings for full screen view of a Leaderboard
        page.removeTitleHeader();
        // thirty days, in seconds
        page.startIndex = 2592000;
        page.setPageID(targetID);
        page.setRequestID(300);
        page.setSubtitle(AppState.getLocalizedString(R.string.last_thirty_days, getResources()));
        page.setTitle(title);
        setTitle(title);
        page.refreshData(false);
        layout.addView(page);
      }
    }
    // Called even when no page was added, so an empty frame is still the shown view.
    displayViewAndHideOthers(layout);
  }

  @Override protected void onResume() {
    super.onResume();
    ListView listView;
    if (pageType != null && !pageType.isEmpty()) {
      switch (pageType) {
        case "LB":
          listView = findViewById(R.id.list_view);
          if (listView != null) {
            ListAdapter adapter = listView.getAdapter();
            // Both cases look up R.id.list_view inside the added page, unwrap the
            // HeaderViewListAdapter it reports, and enable clicks on the inner adapter.
            LeaderboardAdapter leaderboardAdapter =
                (LeaderboardAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            if (leaderboardAdapter != null) {
              leaderboardAdapter.setClickEnabled(true);
            }
          }
          break;
        case "FEED":
          listView = findViewById(R.id.list_view);
          if (listView != null) {
            ListAdapter adapter = listView.getAdapter();
            FeedAdapter feedAdapter = (FeedAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            if (feedAdapter != null) {
              feedAdapter.setClickEnabled(true);
            }
          }
          break;
        default:
          break;
      }
    }
  }
}
