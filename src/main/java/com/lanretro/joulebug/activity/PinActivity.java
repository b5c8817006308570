/*
 * Hosts the pin screen: a ViewPager of category pages with tabs, refreshed from
 * AppState.newGameData whenever refreshPages runs. onCreate opens a queued deep link, sets shared
 * element callbacks keyed by the current pin and page, then builds the pager and the view.
 * onResume refreshes the pages and loads game data; its responses trigger further refreshes and a
 * screen dialog, and it may launch the nav drawer overlay through OverlayActivity. On return from
 * a pin detail screen, the enter transition is postponed until the current page's list is scrolled
 * to the detail's position. The static currentPage and AppState.lastLevel track the selected tab
 * through these steps.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.SharedElementCallback;
import androidx.viewpager.widget.ViewPager;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Suggestion;
import com.lanretro.joulebug.data.stores.ChallengeDataManager;
import com.lanretro.joulebug.pages.PinOverviewPage;

import api.ApiRequests;
import api.MultipartRequestBuilder;
import api.RequestCallback;

import app.adapter.CategoryPagerAdapter;
import app.dialog.DialogHelper;
import app.main.AppState;
import app.main.AppUtils;
import app.ui.ShapeStyle;
import app.ui.TabLayoutSizer;

import java.util.List;
import java.util.Map;

public class PinActivity extends BaseActivity
{
    private ViewPager viewPager;

    /**
     * Static so that the shared element callback can read the selected page; it is updated on
     * every page change.
     */
    public static int currentPage = 0;

    private void showNavDrawerOverlay()
    {
        // Needs the drawer, its container and a profile; if any is missing the overlay is skipped.
        if(navDrawer == null || AppState.profile == null || navDrawerContainer == null) return;

        final SharedPreferences prefs = AppState.getPrefs();

        // Shown only once, and only to users with more than one buzz.
        if(prefs.getBoolean("onboarding_navdrawer", false) || AppState.profile.buzzes <= 1) return;

        if(AppState.notificationCounts != null) ++AppState.notificationCounts.leaderboard;

        ImageButton buzzAction = null;

        // The last ImageButton child wins; if there is none, a null view is passed and
        // OverlayActivity centers the overlay instead of highlighting a button.
        for(int j = 0; j < navDrawerContainer.getChildCount(); j++) if(navDrawerContainer.getChildAt(j) != null && navDrawerContainer.getChildAt(j) instanceof ImageButton) buzzAction = (ImageButton) navDrawerContainer.getChildAt(j);

        final String title = AppState.getLocalizedString(R.string.onboarding_navdrawer, getResources());

        final ShapeStyle shapeStyle = new ShapeStyle("onboarding_navdrawer", "round_rect", 12, title);

        shapeStyle.setPadding(800);

        OverlayActivity.show(this, buzzAction, shapeStyle);
    }

    private void dismissOnboardingForVeterans()
    {
        // Profiles with more than ten buzzes get five onboarding keys marked as seen, so those
        // overlays never launch for them.
        if(AppState.profile != null && AppState.profile.buzzes > 10) OverlayActivity.setFlags(true, "onboarding_pin", "onboarding_buzz_pin","onboarding_buzz_photo", "onboarding_buzz_swipe", "onboarding_navdrawer");
    }

    private void setupView()
    {
        if(getSupportActionBar() != null) getSupportActionBar().setTitle(AppState.getLocalizedString(R.string.app_name_short, getResources()));

        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.bg_color_secondary));

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        AppUtils.updateForScreen(this, "buzz");

        tabLayout.setVisibility(View.VISIBLE);

        refreshPages(true);

        // A lastLevel of -1 means no tab has been chosen yet, so the page at index 1 opens by
        // default.
        if(viewPager != null && viewPager.getAdapter() != null && AppState.lastLevel == -1) viewPager.setCurrentItem(1);
    }

    private void restoreTransition(final PinOverviewPage shownPage)
    {
        // The page is told that scrolling stopped before the transition resumes.
        shownPage.notifyScrollIdle();
        try
        {
            supportStartPostponedEnterTransition();//resume the postponed shared element transition
        }
        catch (NullPointerException e)
        {
            // A NullPointerException while resuming the transition is recorded instead of crashing
            // the screen.
            AppState.recordException(e);
        }
    }
    /**
     * find position of scrollview
     * set new tabs
     * set new position to scrollview position
     */
    private void updateTabs(boolean refreshCategory, CategoryPagerAdapter adapter)
    {
        // Replacing categories can shift the tab strip, so its scroll position is saved here and
        // restored at the end.
        int tabLayoutPos = tabLayout.getScrollX();

        if(refreshCategory)
        {
            if(adapter != null) adapter.setCategories(AppState.newGameData.categories);

            // The tabs are linked to the pager and sized only the first time, while the strip is
            // still empty.
            if(tabLayout.getTabCount() == 0)
            {
                tabLayout.setupWithViewPager(viewPager);
                TabLayoutSizer.adjustTabWidths(tabLayout, this);
                if(viewPager != null && viewPager.getAdapter() != null && AppState.lastLevel == -1) viewPager.setCurrentItem(1);
            }
        }
        else
        {
            if(adapter != null) adapter.applyCategories(AppState.newGameData.categories);
        }

        tabLayout.setScrollX(tabLayoutPos);
    }

    /**
     * A null newGameData counts as having no categories.
     */
    private boolean hasCategories(){return AppState.newGameData != null && !AppState.newGameData.categories.isEmpty();}

    @Override
    public void onComplete(int requestCode, String requestResponse)
    {
        super.onComplete(requestCode, requestResponse);
    }

    void refreshPages(final boolean refreshCategory)
    {
        if(!hasCategories())
        {
            // The loading text stays up until a later call finds categories and hides it.
            DialogHelper.showLoadingText(R.string.loading_your_pins, this);
            return;
        }

        // If the pager is missing or not visible, nothing changes and the loading text is not
        // hidden.
        if(viewPager == null || viewPager.getVisibility() != View.VISIBLE) return;

        final CategoryPagerAdapter adapterVC = (CategoryPagerAdapter)viewPager.getAdapter();
        
        // runOnUiThread runs at once on the main thread and posts otherwise, so tab updates called
        // from request callbacks still happen on the UI thread.
        runOnUiThread(() -> {
            updateTabs(refreshCategory, adapterVC);
        });

        DialogHelper.hideLoading(this);
    }

    void setupPager()
    {
        final CategoryPagerAdapter adapter = new CategoryPagerAdapter(this);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            public void onPageScrollStateChanged(int s){}
            public void onPageSelected(int p)
            {
                // Both statics record the page, so onCreate can restore the tab and the shared
                // element names match the shown page.
                currentPage = p;
                AppState.lastLevel = p;
            }
            public void onPageScrolled(int p, float pos, int offset){}
        });
    }

    public void onActivityReenter(final int resultCode, final Intent data)
    {
        // update_categories decides whether categories are fully rebuilt on return.
        boolean b = AppState.getPrefs().getBoolean("update_categories", false);

        refreshPages(b);

        // Postponing keeps the return transition from starting before the list shows the right
        // row.
        supportPostponeEnterTransition();

        // Each page is found by a tag equal to its index.
        if(viewPager != null && viewPager.findViewWithTag(viewPager.getCurrentItem()) != null)
        {
            final PinOverviewPage pinOverviewPage = (PinOverviewPage)viewPager.findViewWithTag(viewPager.getCurrentItem());

            pinOverviewPage.getListView().setSelection(PinDetailActivity.currentPosition);

            // The 30 ms delay lets the list lay out after setSelection before the transition
            // resumes.
            pinOverviewPage.getListView().postDelayed(() -> restoreTransition(pinOverviewPage), 30);
        }
        else
        {
            // With no page to scroll, the transition resumes at once so it is not left postponed.
            supportStartPostponedEnterTransition();
        }
        super.onActivityReenter(resultCode, data);
    }

    /**
     * No direct super.onCreate call appears in this method, and the lint check for it is
     * suppressed.
     */
    @SuppressLint ({"MissingSuperCall"})

    public void onCreate(Bundle instance)
    {
        setupActivity(instance, false, R.layout.pin_activity_layout, R.menu.activity_pin_search, AppState.getLocalizedString(R.string.buzz_activity, getResources()), "true");

        if(AppState.intent != null)//a queued deep link is opened now
        {
            Toast.makeText(AppState.appContext, AppState.getString(R.string.deepLinks_openQueued, this), Toast.LENGTH_SHORT).show();

            startActivity(AppState.intent);
            AppState.intent = null; // opened once, not again each time this screen is created
        }

        viewPager = findViewById(R.id.view_pager);

        SharedElementCallback mCallback = new SharedElementCallback()
        {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements)
            {
                // Names are rebuilt from PinDetailActivity.currentPinId and currentPage; pin 42 on
                // page 1 gives "pin_title421". Each view is looked up by a tag equal to its name,
                // and a tag that is not found maps to null.
                names.clear();

                names.add("pin_title" + PinDetailActivity.currentPinId + currentPage);
                names.add("pin_view" + PinDetailActivity.currentPinId + currentPage);
                names.add("pin_cover_photo" + PinDetailActivity.currentPinId + currentPage);
                names.add("pin_shared" + PinDetailActivity.currentPinId + currentPage);
                names.add("pin_challenge_icon" + PinDetailActivity.currentPinId + currentPage);
                names.add("pin_challenge_count" + PinDetailActivity.currentPinId + currentPage);

                sharedElements.clear();

                for(String s: names)sharedElements.put(s, viewPager.findViewWithTag(s));

                super.onMapSharedElements(names, sharedElements);
            }
        };
        setEnterSharedElementCallback(mCallback);
        setExitSharedElementCallback(mCallback);

        dismissOnboardingForVeterans();

        // The stored refresh time is reset to zero each time this screen is created.
        AppState.getPrefs().edit().putLong("prefs_last_data_refresh", 0).apply();

        // The signed-in user's suggestion cards; the pages pick from them and their taps start here.
        AppState.suggestions = Suggestion.generateSuggestions(this);

        // The pager needs its adapter before setupView runs, because setupView's refreshPages
        // reads it.
        setupPager();

        setupView();

        // The tab last shown, once setupView has given the pager its pages.
        if(AppState.lastLevel > -1) AppUtils.setPagerItem(viewPager, AppState.lastLevel);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.search_actionbar_item)
        {
            Intent intent = new Intent(this, PinSearchActivity.class);

            startActivity(intent);
        }
        // The item still goes to the superclass after search is opened.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Removing the action view makes the search item act as a plain menu button, whose tap
        // reaches onOptionsItemSelected.
        menu.findItem(R.id.search_actionbar_item).setActionView(null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Pages refresh first from cached data, before the load below returns.
        refreshPages(true);

        AppState.loadGameData(this, new RequestCallback()
        {
            public void onError(int requestCode, String requestResponse, String errorMsg){}
            public void onComplete(int requestCode, String requestResponse)
            {
                // Challenge data (501) refreshes pages without rebuilding categories and user data
                // (101) rebuilds them; 121 and 3592 only store data, and other codes do nothing
                // here.
                switch (requestCode)
                {
                    case 501 : ChallengeDataManager.updateChallengeData(requestResponse, true); refreshPages(false); break;
                    case 101 :  AppUtils.handleUserData(PinActivity.this, requestResponse); refreshPages(true); break;
                    case 121 : AppUtils.handleUserOnboarding(PinActivity.this, requestResponse); break;
                    case 3592 : AppUtils.saveImpactConversions(PinActivity.this, requestResponse); break;
                }
                // After any response, a screen dialog opens on the UI thread unless one is already
                // showing.
                runOnUiThread(this::showBuzzDialog);
            }

            private void showBuzzDialog()
            {
                if(!(dialog != null && dialog.isShowing())) dialog = AppUtils.showScreenDialog(PinActivity.this, "buzz");
            }
        });

        AppUtils.updateForScreen(this, "buzz");

        showNavDrawerOverlay();

        final SharedPreferences prefs = AppState.getPrefs();

        if(prefs.getBoolean("update_categories", false))
        {
            // The flag is cleared before all categories are requested, so each time it is set
            // leads to one request; the response reaches this activity's onComplete.
            prefs.edit().putBoolean("update_categories", false).apply();

            MultipartRequestBuilder multipartRequestBuilder = ApiRequests.getAllCategories();

            AppState.getRequestManager().get(multipartRequestBuilder, this);

        }
    }
}
