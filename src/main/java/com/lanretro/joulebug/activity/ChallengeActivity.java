/*
 * Shows a tabbed pager of challenge and leaderboard pages: the titles from the leaderboard_pages
 * resource, then one tab per challenge-eligible community of the current profile. updateChallenges
 * refills pageTitles and challengeProfiles and then either makes the existing
 * ChallengePagerAdapter recreate every page or installs a new adapter and links the tab layout.
 * The adapter's count comes from pageTitles, so both lists must be refilled before it is notified.
 * onResume refreshes the visible leaderboard and the overview page, rebuilds when the community
 * count has changed, and otherwise reapplies the selected index. Pages are found later by the
 * position tag that instantiateItem gives them.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.pages.ChallengeOverviewPage;
import com.lanretro.joulebug.pages.LeaderboardListPage;
import com.lanretro.joulebug.pages.Page;

import app.adapter.LeaderboardAdapter;
import app.main.AppState;
import app.main.AppUtils;
import app.ui.ShapeStyle;
import app.ui.TabLayoutSizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class ChallengeActivity extends BaseActivity {

    /**
     * Resource titles first, then one per community. Its size is the pager's page count.
     */
    private final ArrayList<String>         pageTitles = new ArrayList<>();
    /**
     * Community i backs the page at position i + 3.
     */
    private final ArrayList<Profile>        challengeProfiles = new ArrayList<>();

    /**
     * Works on pages already created, found by their position tag.
     */
    private static void refreshPages(ViewPager viewPager) {
        if (viewPager != null && viewPager.getAdapter() != null) {
            // The boxed current index matches the Integer tag set in instantiateItem.
            View currentView = viewPager.findViewWithTag(viewPager.getCurrentItem());
            if (currentView != null && currentView instanceof LeaderboardListPage) {
                final LeaderboardListPage listPage = (LeaderboardListPage)currentView;
                // Only the following leaderboard (request ID 200) is told that follows changed.
                if (listPage.getRequestID() == 200)
                    listPage.onFollowingChanged();

                final ListView listView = listPage.findViewById(R.id.list_view);
                if (listView != null) {
                    // The list wraps the leaderboard adapter in a HeaderViewListAdapter, so it is
                    // unwrapped before clicks are re-enabled.
                    final LeaderboardAdapter adapter = (LeaderboardAdapter) (
                            (HeaderViewListAdapter) listView.getAdapter())
                            .getWrappedAdapter();
                    if (adapter != null)
                        adapter.setClickEnabled(true);
                }
            }
            // The overview page always carries tag 0. It is reset to its first page, cleared and
            // reloaded.
            ChallengeOverviewPage overviewPage =
                (ChallengeOverviewPage)viewPager.findViewWithTag(0);
            if(overviewPage != null) {
                overviewPage.resetPaging();
                overviewPage.setRetrievedAll(false);
                overviewPage.setClearCurrentData(true);
                overviewPage.refreshData(true);
            }
        }
    }

    private void setupPager() {
        // Assigned before the first displayViewAndHideOthers so the call can switch between the pager and
        // the progress layout.
        this.visibleViewIds = new int[]{R.id.view_pager, R.id.progress_layout};
        // isFirst forces the lists and adapter to be built even when the counts already match.
        updateChallenges(true);
        ViewPager viewPager = findViewById(R.id.view_pager);
        if (viewPager != null) {
            AppUtils.restorePagerIndex(viewPager, "ChallengeIndex");
            displayViewAndHideOthers(R.id.view_pager);
        }
    }

    /**
     * Rebuilds on the first call, or when the number of eligible communities differs from the held
     * profiles. A change that keeps the count is not picked up. The return value tells onResume
     * whether a rebuild happened.
     */
    private boolean updateChallenges(boolean isFirst) {
        boolean isUpdatedData = false;
        if (isFirst || (AppState.profile != null &&
                (AppState.profile.getChallengeEligibleCommunities().size() != challengeProfiles.size()))) {
            isUpdatedData = true;
            challengeProfiles.clear();

            if (AppState.profile != null)
                challengeProfiles.addAll(AppState.profile.getChallengeEligibleCommunities());

            pageTitles.clear();
            // Resource titles go in first so community titles follow them.
            Collections.addAll(pageTitles, getResources().getStringArray(R.array.leaderboard_pages));

            for (Profile profile : challengeProfiles)
                pageTitles.add(profile.name);

            ViewPager viewPager = findViewById(R.id.view_pager);
            PagerAdapter adapter = viewPager.getAdapter();
            // An existing adapter is told to recreate all pages. Otherwise a new one is set, the
            // saved "ChallengeIndex" position is restored and the tabs are linked.
            if(adapter != null && adapter instanceof ChallengePagerAdapter)
                ((ChallengePagerAdapter)adapter).notifyPagesChanged();
            else {
                viewPager.setAdapter(new ChallengePagerAdapter());
                AppUtils.restorePagerIndex(viewPager, "ChallengeIndex");
                tabLayout.setupWithViewPager(viewPager);
                // Tab widths are adjusted after the tabs are linked to the pager.
                TabLayoutSizer.adjustTabWidths(tabLayout, this);
            }
        }
        return isUpdatedData;
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, false, R.layout.activity_view_pager_lite,
                R.menu.activity_challenge,
                AppState.getLocalizedString(R.string.challenge_activity, getResources()));
        setupPager();

        // The onboarding overlay shows while the "isLeaderboardFirstLaunch" preference is false,
        // which is also its default.
        if (!AppState.getPrefs().getBoolean("isLeaderboardFirstLaunch", false)) {
            final String filterName = "isLeaderboardFirstLaunch";
            final ShapeStyle shapeStyle = new ShapeStyle(filterName, "round_rect", 24.0f,
                    AppState.getLocalizedString(R.string.onboarding_challenge, getResources()));
            shapeStyle.setPadding(8);
            OverlayActivity.show(this, null, shapeStyle);
        }
    }

    @Override
    public void onError(int requestID, String urlPath, String cacheFID) {
        // Only request 501 errors swap the screen for the no-network view.
        if (requestID == 501)
            displayViewAndHideOthers(R.id.no_network);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.find_challenge) {
            startActivity(new Intent(this, ChallengeSearchActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ViewPager viewPager = findViewById(R.id.view_pager);

        //noinspection ConstantConditions
        runOnUiThread(() -> refreshPages(viewPager));

        // The saved pin index is applied only when no rebuild happened. A value of -1 or less
        // means none.
        if(!updateChallenges(false) && AppState.selectedPinIndex > -1)
            AppUtils.setPagerItem(viewPager, AppState.selectedPinIndex);

        // Screen tracking and updates are both keyed "leaderboard".
        AppUtils.trackScreen(this, "leaderboard");
        AppUtils.updateForScreen(this, "leaderboard");
    }

    private class ChallengePagerAdapter extends PagerAdapter {

        /**
         * True only while notifyPagesChanged is running.
         */
        private boolean forceReload;

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pageTitles.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes the ViewPager destroy and re-create each page during that
            // notification.
            return forceReload ? POSITION_NONE : super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returns an empty title for an out-of-range position instead of throwing.
            if (position >=0 && position < pageTitles.size())
                return pageTitles.get(position).toUpperCase(Locale.getDefault());

            return "";
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {

            Page page = null;
            try {
                switch (position) {
                    case 0: // challenges tab
                    {
                        // Position 0 always shows the challenge overview.
                        page = new ChallengeOverviewPage(ChallengeActivity.this);
                        break;
                    }
                    case 1: // following leaderboard
                    {
                        LeaderboardListPage leaderboardListPage = (new LeaderboardListPage(ChallengeActivity.this, null));
                        leaderboardListPage.setRequestID(200);
                        leaderboardListPage.setSubtitle(AppState.getLocalizedString(R.string.last_thirty_days, getResources()));
                        leaderboardListPage.setPageID("following_leaderboard");
                        page = leaderboardListPage;

                        break;
                    }
                    case 2: // everyone
                    {
                        LeaderboardListPage leaderboardListPage = (new LeaderboardListPage(ChallengeActivity.this, null));
                        // 2592000 seconds is 30 × 86400, which matches the last-thirty-days
                        // subtitle.
                        leaderboardListPage.startIndex = 2592000;
                        leaderboardListPage.setRequestID(105);
                        leaderboardListPage.setSubtitle(AppState.getLocalizedString(R.string.last_thirty_days, getResources()));
                        leaderboardListPage.setPageID("everyone_leaderboard");
                        page = leaderboardListPage;

                        break;
                    }

                    default: {
                        // Community pages start at position 3. For example, position 4 uses
                        // challengeProfiles.get(1) with request ID 304.
                        if (challengeProfiles.isEmpty() && position < 3)
                            break;

                        Profile profile = challengeProfiles.get(position - 3);
                        LeaderboardListPage leaderboardListPage = (new LeaderboardListPage(ChallengeActivity.this, null));
                        // Request IDs 300 + position keep each community page distinct.
                        leaderboardListPage.setRequestID(300 + position);
                        leaderboardListPage.setSubtitle(AppUtils.getLeaderboardSubtitle(profile.leaderboardSettings));
                        leaderboardListPage.setPageID(profile.id);
                        // The time window comes from the community's leaderboard settings.
                        leaderboardListPage.startIndex = profile.leaderboardSettings.secondsBeforeNow;

                        page = leaderboardListPage;
                    }
                }
                // Any position left without a page gets a blank Page so the tab still exists.
                if(page == null)
                    page = new Page(ChallengeActivity.this);

                page.setTitle(pageTitles.get(position));
                page.setPageIndex(position);
                // The tag equals the position, which lets refreshPages find the page.
                page.setTag(position);
                page.refreshData(false);

                container.addView(page);
                return page;
            } catch (Exception e) {
                // Any failure is recorded and a new blank Page is returned.
                AppState.recordException(e);
                AppState.logDebug("exception case from ViewPager instantiateItem()");
            }
            return new Page(ChallengeActivity.this);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object key) {
            // Each page object is its own view.
            return view.equals(key);
        }

        // forces every page to be recreated
        public void notifyPagesChanged() {
            // The flag is on only during notifyDataSetChanged, when the ViewPager calls
            // getItemPosition for each page.
            forceReload = true;
            notifyDataSetChanged();
            forceReload = false;
        }

    }

}
