/*
 * Shows a swipeable pager of milestone notifications passed in the intent, with an extra last page
 * for a buzz when AppState holds one. onCreate reads both sources and clears AppState.buzzResponse
 * so that buzz is shown once, then setupViews wires the pager, indicator and buttons. The pager
 * adapter uses both fields each time it counts or builds pages. Leaving through the back key or
 * the close button removes these notifications from AppState.notifications, posts a request
 * marking each one read, and may show a buzz onboarding overlay.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.BuzzResponse;
import com.lanretro.joulebug.data.DynamicLink;
import com.lanretro.joulebug.data.NotificationResponse;
import com.lanretro.joulebug.pages.BuzzBonusPage;
import com.lanretro.joulebug.pages.MilestonePage;
import com.lanretro.joulebug.pages.MilestonePageType;

import api.ApiRequests;
import api.MultipartRequestBuilder;
import app.dialog.EventParams;
import app.main.AppState;
import app.main.AppUtils;
import app.ui.ShapeStyle;

import indicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class MilestoneActivity extends BaseActivity {

    /**
     * Replaced in onCreate by the milestoneNotifications extra when that extra exists. It can then
     * be null, and both getCount and the finish check in onCreate handle that case.
     */
    private ArrayList<NotificationResponse> notifications = new ArrayList<>();
    /**
     * Taken once from AppState in onCreate. When it is non-null, the pager gets one extra page at
     * the end.
     */
    private BuzzResponse buzzResponse;
    private ViewPager pager;


    /**
     * Set only when the bonus page is built, to that page's index. Moving to other pages does not
     * change it.
     */
    public int currentPageIndex = 0;
    private void shareBuzz(View view){
        EventParams params = new EventParams();
        params.addString("content_type", "Activity");
        // Only reached when setupViews has found a non-null buzzResponse, so mBuzzID can be read
        // here.
        params.addString("content_id", buzzResponse.mBuzzID);
        AppState.logAnalytics("share_begin", params);
        DynamicLink.getAndShareDynamicLink(this, buzzResponse.mBuzzID);
    }

    private void closeMilestone(View view){
        // Closing goes through onBackPressed, so the cleanup and read-marking there run the same
        // way as for the back key.
        onBackPressed();
    }

    private void setupViews(){
        pager = (ViewPager)this.findViewById(R.id.milestone_pager);
        pager.setAdapter(pagerAdapter);
        PageIndicator indicator = (PageIndicator)this.findViewById(R.id.milestone_pager_indicator);

        // The indicator is attached only when there are two or more pages. A single page hides it.
        if (pagerAdapter.getCount() > 1) {
            indicator.setViewPager(pager);
            ((View) indicator).setVisibility(View.VISIBLE);
        } else {
            ((View) indicator).setVisibility(View.GONE);
        }

        Button share = (Button) this.findViewById(R.id.milestone_share_button);
        // Share is offered only if a buzz exists, its pin is known to AppState, and its response
        // has at least one activity. Otherwise the button is hidden.
        if (buzzResponse != null && AppState.findPin(buzzResponse.mPinID) != null
            && buzzResponse.response.activities != null && !buzzResponse.response.activities.isEmpty()) {
            share.setOnClickListener(this::shareBuzz);
        } else {
            share.setVisibility(View.GONE);
        }

        Button close = (Button)this.findViewById(R.id.milestone_okay_button);
        close.setOnClickListener(this::closeMilestone);
    }

    /**
     * pager is assigned in setupViews, so this method and getCurrentPage work only after onCreate
     * has run.
     */
    public void addPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pager.addOnPageChangeListener(listener);
    }

    public int getCurrentPage() {
        return pager.getCurrentItem();
    }

    @Override
    public void onError(int tag, String errorId, String errorMessage) {
        // A failed mark-as-read request is only logged. The notifications were already removed
        // from memory in onBackPressed.
        AppState.logDebugMessage(getLocalClassName(), "Issue with the request(s) to consume Milestone(s).");
    }

    @Override
    public void onBackPressed() {
        // Matches are collected first and removed afterward, so AppState.notifications is never
        // changed while it is being iterated. Matching is by id, not by object reference.
        List<NotificationResponse> toRemove = new ArrayList<NotificationResponse>();
        for(NotificationResponse response : notifications){
            for(NotificationResponse inMemoryResponse : AppState.notifications){
                if(response.id.equals(inMemoryResponse.id)){
                    toRemove.add(inMemoryResponse);
                }
            }
        }
        AppState.notifications.removeAll(toRemove);


        for(NotificationResponse notif : notifications) {
            // One request per notification. Replies come back to this activity's onComplete or
            // onError.
            MultipartRequestBuilder request = ApiRequests.markNotification(notif.id, "read");
            AppState.getRequestManager().post(request, this);
        }

        // Show the onboarding overlay for buzzes only until it's been completed.
        if (buzzResponse != null && !AppState.getPrefs().getBoolean("onboarding_buzz_swipe", false)
            && AppState.profile.buzzes > 0) {
            // Shown only when a buzz was displayed, the onboarding_buzz_swipe preference is still
            // false, and the signed-in profile has at least one buzz.
            OverlayActivity.show(this, null,
                new ShapeStyle("onboarding_buzz_swipe", "rect", 30.0f,
                    AppState.getLocalizedString(R.string.onboarding_buzz_swipe, this.getResources())
                )
            );
        }

        // Called last so that the cleanup and requests above are issued before the activity
        // closes.
        super.onBackPressed();
    }

    @Override
    public void onComplete(int tag, String response) {
        // Nothing to do with the response.
    }

    /**
     * Created with the activity, but it reads buzzResponse and notifications only when called.
     * This means it sees the values that onCreate sets.
     */
    private final PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            // For example, 3 notifications plus a buzz gives 4 pages: indices 0 to 2 are
            // notifications and index 3 is the bonus page.
            if (buzzResponse != null && notifications != null) {
                return notifications.size() + 1;
            } else if (notifications != null) {
                return notifications.size();
            } else {
                return 0;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's view is also its key object, so a view matches only itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int pos) {
            MilestonePageType milestonePage;
            // The bonus page always takes the last index, so every other index maps straight into
            // notifications.
            if (buzzResponse != null && pos == getCount() - 1) {
                milestonePage = new BuzzBonusPage(MilestoneActivity.this, buzzResponse);
                milestonePage.setPageIndex(pos);
                currentPageIndex = pos;
            } else {
                milestonePage = new MilestonePage(MilestoneActivity.this);
                milestonePage.setPageIndex(pos);
                ((MilestonePage) milestonePage).setContent(notifications.get(pos));
            }
            // The page must be added to the container before it is returned, or the pager would
            // have nothing to display.
            collection.addView(milestonePage);
            return milestonePage;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof View) {
                // Removes the view that instantiateItem added.
                container.removeView((View) object);
            }
        }
    };

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The MissingSuperCall suppression relies on setupActivity to run the base creation.
        super.setupActivity(savedInstanceState, true, R.layout.activity_milestone, 0);

        if (getIntent() != null && getIntent().hasExtra("milestoneNotifications")) {
            // Pull in the milestone notifications extra.
            notifications = (ArrayList<NotificationResponse>) getIntent().getSerializableExtra("milestoneNotifications");
        }
        // If a BuzzResponse is included, add that in as well.
        buzzResponse = AppState.buzzResponse;
        // Cleared so that a later launch does not show the same buzz again.
        AppState.buzzResponse = null;

        // finish() only schedules the close. setupViews below still runs, and a null or empty list
        // gives zero pages.
        if (notifications == null || (notifications.isEmpty() && buzzResponse == null)) {
            finish();
        }

        setupViews();
        // An empty title leaves the page content as the only heading.
        AppUtils.setActivityTitle(this, "");
    }
}
