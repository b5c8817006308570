package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.UserFeed;
import com.lanretro.joulebug.pages.FeedListPage;
import com.lanretro.joulebug.pages.Page;
import com.lanretro.joulebug.pages.StatsPage;
import com.lanretro.joulebug.pages.TrophyCasePage;

import java.util.ArrayList;
import java.util.Locale;

import api.ApiRequests;
import api.MultipartRequestBuilder;
import app.adapter.FeedAdapter;
import app.main.AppState;
import app.main.AppUtils;
import app.ui.TabLayoutSizer;

/**
 * A user's, community's or team's profile ("profile_key"; without it the signed-in user's): the
 * stats tab (StatsPage, with the impact page), a user's trophy case and the profile's stories.
 */
public class ProfileActivity extends BaseActivity {

    /** The profile to show as passed in; null for the signed-in user. */
    private Profile profile;
    private final ArrayList<Page> pages = new ArrayList<>();
    private final ArrayList<String> pageTitles = new ArrayList<>();
    private StatsPage statsPage;
    private TrophyCasePage trophyCasePage;
    private FeedListPage feedPage;

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        profile = (Profile) getIntent().getSerializableExtra("profile_key");
        // Own profile when none is passed or the ids match. AppState.profile must be set here,
        // since it is read without a check.
        boolean self = profile == null || profile.id.equals(AppState.profile.id);
        boolean community = !self && "Community".equalsIgnoreCase(profile.contentType);
        boolean team = !self && "Team".equalsIgnoreCase(profile.contentType);
        // The signed-in user's profile is the navigation entry; a community's screen name keeps the
        // community header off its own feed.
        profileEnabled = self;
        super.setupActivity(savedInstanceState, !self, R.layout.activity_view_pager_lite, 0,
                community ? "CommunityProfile" : null, String.valueOf(self));
        // "Profile" stays the title until the reply sets the loaded name.
        setTitle(AppState.getLocalizedString(R.string.profile, getResources()));

        // A team opened from a challenge leaderboard carries the challenge and its link.
        Uri challengeLink = getIntent().getParcelableExtra("CHALLENGE_DEEP_LINK");
        if (challengeLink != null) {
            // The challenge link is handled before the pages are built.
            handleDeepLink(new DeepLink(challengeLink.toString()));
        }

        statsPage = new StatsPage(this, null);
        // 151 is the request id onComplete reads the profile reply under.
        statsPage.setRequestID(151);
        statsPage.setChallenge((Challenge) getIntent().getSerializableExtra("challenge"));
        addPage(statsPage, R.string.profile_stats);
        // Only users get a trophy case. Tabs are stats, then the trophy case if any, then stories.
        if (!community && !team) {
            trophyCasePage = newTrophyCasePage(self ? AppState.profile : profile);
            addPage(trophyCasePage, R.string.profile_trophy_case);
        }
        String id = self ? AppState.profile.id : profile.id;
        feedPage = new FeedListPage(this, 2);
        feedPage.setUserID(id);
        // A community's feed id is its own id. Others get a prefix: id 42 gives
        // "profile_feed_history42".
        feedPage.setPageID(community ? id : "profile_feed_history" + id);
        // The stories request id depends on the kind of profile: 375 for a community, 37 for a
        // team, 377 for a user.
        feedPage.setRequestID(community ? 375 : team ? 37 : 377);
        addPage(feedPage, R.string.buzz);

        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new ProfilePagerAdapter());
        tabLayout.setupWithViewPager(viewPager);
        TabLayoutSizer.adjustTabWidths(tabLayout, this);

        loadProfile();
        // The stories load alongside the profile rather than after its reply.
        feedPage.refreshData(false);
    }

    /** A trophy case lays out its grid once, when first attached, so it gets its content before that. */
    private TrophyCasePage newTrophyCasePage(Profile content) {
        TrophyCasePage page = new TrophyCasePage(this, null);
        page.setContent(content);
        return page;
    }

    private void addPage(Page page, int titleRes) {
        pages.add(page);
        pageTitles.add(AppState.getLocalizedString(titleRes, getResources()));
    }

    /** The reply (151) goes to the stats page, which binds it and passes it on to onComplete. */
    private void loadProfile() {
        MultipartRequestBuilder request;
        if (profile == null) {
            request = ApiRequests.getUser(null);
        } else if ("Community".equalsIgnoreCase(profile.contentType)) {
            request = ApiRequests.getCommunity(profile.id, getDeepLink());
        } else if ("Team".equalsIgnoreCase(profile.contentType)) {
            request = ApiRequests.getTeam(profile.id, getDeepLink());
        } else {
            request = ApiRequests.getUser(profile.id);
        }
        AppState.getRequestManager().getWithCallback(request, this, statsPage);
    }

    /** After a membership change: the profile and its stories. */
    public void refreshProfile() {
        loadProfile();
        feedPage.refreshData(true);
    }

    public void reloadProfile() {
        loadProfile();
    }

    @Override
    public void onComplete(int requestCode, String response) {
        super.onComplete(requestCode, response);
        if (requestCode == 151) {
            Profile reply = AppUtils.parseJson(Profile.class, response, true);
            Profile loaded = null;
            if (reply != null && reply.response != null) {
                // The first non-empty list wins, checked in order: users, then communities, then
                // teams.
                if (reply.response.users != null && !reply.response.users.isEmpty()) {
                    loaded = reply.response.users.get(0);
                } else if (reply.response.communities != null && !reply.response.communities.isEmpty()) {
                    loaded = reply.response.communities.get(0);
                } else if (reply.response.teams != null && !reply.response.teams.isEmpty()) {
                    loaded = reply.response.teams.get(0);
                }
            }
            final Profile shown = loaded;
            runOnUiThread(() -> {
                if (shown != null) {
                    setTitle(shown.name);
                }
                // The loaded profile gets a new trophy case; without one the case shows its retry view.
                if (trophyCasePage != null && shown != null) {
                    // The old case drops out of pages, so getItemPosition returns POSITION_NONE
                    // for it and the pager replaces it with the new case at the same index.
                    pages.set(pages.indexOf(trophyCasePage), trophyCasePage = newTrophyCasePage(shown));
                    ((ViewPager) findViewById(R.id.view_pager)).getAdapter().notifyDataSetChanged();
                } else if (trophyCasePage != null) {
                    trophyCasePage.setContent(null);
                }
            });
        }
    }

    /**
     * A cropped photo (request 13 of the crop helper) becomes the profile picture; comments and more
     * stories hand back the changed group of the stories tab.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The crop helper sees every result first. A crop with a photo then takes precedence over
        // a handed-back feed group.
        cropHelper.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 13 && cropHelper.getPhotoUri() != null) {
            statsPage.setProfileImage(cropHelper.getPhotoUri());
        } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("updated_user_feed")) {
            feedPage.updateFeedAt(data.getIntExtra("position", 0), (UserFeed) data.getSerializableExtra("updated_user_feed"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stories page is held directly, so no tag lookup is needed to enable its row clicks
        // again.
        ListView listView = feedPage.findViewById(R.id.list_view);
        if (listView != null && listView.getAdapter() instanceof HeaderViewListAdapter) {
            ((FeedAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).setClickEnabled(true);
        }
        // Only the signed-in user's own profile is tracked as the profile screen.
        if (profileEnabled) {
            AppUtils.trackScreen(this, "profile");
            AppUtils.updateForScreen(this, "profile");
        }
    }

    private class ProfilePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles.get(position).toUpperCase(Locale.getDefault());
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The pages live as long as the screen; the pager only adds and removes them.
            Page page = pages.get(position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Pages still in the list keep their index. A replaced page returns POSITION_NONE, so
            // the pager destroys it.
            return pages.contains(object) ? pages.indexOf(object) : POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
