/*
 * Builds the tab titles before attaching the pager adapter, so getCount sees every tab from the
 * start. Each tab is a FeedListPage created when the pager asks for it. It gets a page id, a
 * request id of 600 plus its position, and its position as its tag, which is how refreshFeed and
 * onResume find it again with findViewWithTag. onActivityResult routes results from child screens
 * to refreshFeed, which either swaps one group into a page or reloads it.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.UserFeed;
import com.lanretro.joulebug.pages.FeedListPage;

import java.util.ArrayList;
import java.util.Locale;

import app.adapter.FeedAdapter;
import app.main.AppState;
import app.main.AppUtils;
import app.ui.TabLayoutSizer;

/**
 * Tabbed feed screen: trending (page index 0), the followed users' recent stories (1), then one tab
 * for each community whose feed is shown (2 and up). A page's tag is its index.
 */
public class FeedActivity extends BaseActivity {

    /**
     * The titles are the two fixed tabs followed by the communities in the same order, so the
     * title at index i of 2 or more belongs to communities.get(i - 2).
     */
    private final ArrayList<String> pageTitles = new ArrayList<>();
    private final ArrayList<Profile> communities = new ArrayList<>();
    private ViewPager viewPager;

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, false, R.layout.activity_view_pager_lite, 0,
                AppState.getLocalizedString(R.string.feed, getResources()));

        pageTitles.add(AppState.getLocalizedString(R.string.trending, getResources()));
        pageTitles.add(AppState.getLocalizedString(R.string.following, getResources()));
        // Without a signed-in profile only the trending and following tabs exist.
        if (AppState.profile != null) {
            communities.addAll(AppState.profile.getFeedEligibleCommunities());
        }
        for (Profile community : communities) {
            pageTitles.add(community.name);
        }

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new FeedPagerAdapter());
        tabLayout.setupWithViewPager(viewPager);
        TabLayoutSizer.adjustTabWidths(tabLayout, this);
    }

    /**
     * With a group, puts it in place of the one at position on the page (a group without stories is
     * dropped); without one, reloads the page, whose stories changed on the server.
     */
    public void refreshFeed(UserFeed feed, int position, int pageIndex) {
        // The tag is the boxed position, so it matches pageIndex by value. A page the pager has
        // not created, or has already destroyed, is not found, and the update is dropped.
        View view = viewPager.findViewWithTag(pageIndex);
        if (view instanceof FeedListPage) {
            FeedListPage page = (FeedListPage) view;
            if (feed != null) {
                page.updateFeedAt(position, feed);
            } else {
                page.refreshData(true);
            }
        }
    }

    /**
     * Comments and more stories (request 15) hand back the changed group; an edited story (194,
     * from the buzz screen) reloads the page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A returned group takes precedence; any other result with code 194 falls through to a
        // reload.
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("updated_user_feed")) {
            refreshFeed((UserFeed) data.getSerializableExtra("updated_user_feed"),
                    data.getIntExtra("position", 0), data.getIntExtra("pageIndex", 0));
        } else if (resultCode == 194) {
            // This reloads the tab showing now, not a page index taken from the result.
            refreshFeed(null, 0, viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        View view = viewPager.findViewWithTag(viewPager.getCurrentItem());
        if (view instanceof FeedListPage) {
            ((FeedListPage) view).checkFollowingChanged();
            ListView listView = view.findViewById(R.id.list_view);
            // ListView wraps its adapter in a HeaderViewListAdapter when it has header or footer
            // views. The type check guards the cast to the FeedAdapter inside before row clicks
            // are turned back on.
            if (listView != null && listView.getAdapter() instanceof HeaderViewListAdapter) {
                ((FeedAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).setClickEnabled(true);
            }
        }
        AppUtils.trackScreen(this, "feed");
        AppUtils.updateForScreen(this, "feed");
    }

    private class FeedPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageTitles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are uppercased in the device locale each time the tab layout asks for them.
            return pageTitles.get(position).toUpperCase(Locale.getDefault());
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            FeedListPage page = new FeedListPage(FeedActivity.this, position);
            if (position == 0) {
                page.setPageID("trending_feed");
            } else if (position == 1) {
                page.setPageID("recent_feed");
            } else {
                page.setPageID(communities.get(position - 2).id);
            }
            // Each tab gets its own request id; for example, the first community tab (position 2)
            // uses 602.
            page.setRequestID(600 + position);
            page.setTitle(pageTitles.get(position));
            page.setTag(position);
            // This runs on every creation, so a page destroyed by the pager loads its stories
            // again when it comes back.
            page.refreshData(false);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Only the view is removed, and the page object is dropped with it; instantiateItem
            // builds a new one the next time it is needed.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
