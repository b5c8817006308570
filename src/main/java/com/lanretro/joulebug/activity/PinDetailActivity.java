/*
 * Shows a swipeable pager of pins, one PinDetailPage per pin, and keeps a static current position
 * and current pin id in step with the selected page. onCreate gathers pins from the intent extras
 * and a deep link, and picks the start page by matching the chosen pin's id. It then sets up the
 * adapter and page listener. A deep-linked pin not held in game data is fetched and appended when
 * onComplete receives it. Each page change updates the title, the share action and whether the
 * share menu item shows, while request replies and returning child activities refresh the pages
 * currently attached.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.SharedElementCallback;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.BuzzResponse;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.Response;
import com.lanretro.joulebug.pages.PinDetailPage;

import api.ApiRequests;
import api.MultipartRequestBuilder;
import app.dialog.DialogHelper;
import app.main.AppState;
import app.main.AppUtils;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An activity that allows the user to page through a list of {@link Pin}s and interact with them.
 * The {@link Pin}s are passed as an {@link ArrayList} extra with the key "pins", a single
 * {@link Pin} with the key "pinData", or loaded from a {@link DeepLink}.
 */
public class PinDetailActivity extends BaseActivity {

    /**
     * Static, so it outlives the instance; it feeds the shared-element names built in onCreate and
     * is only set when a selected page has a pin.
     */
    public static String currentPinId = "";

    /** The list to iterate/page through. */
    private final ArrayList<Pin> pins = new ArrayList<>();

    private PinDetailPage currentPage;

    /**
     * Set once the user swipes to a different page; nothing in this class clears it.
     */
    public boolean pageChanged;

    /** Current position in the list of {@link Pin}s to display and interact with. */
    public static int currentPosition;

    /** When created with only one {@link Pin}. This represents the {@link Pin}. */
    private Pin pin;
    /** Whether the {@link Pin} at the current position is not eligible to be acted upon by the user. */
    private boolean ineligible;


    /**
     * Order matters here: the previous page is looked up by the old currentPosition before it is
     * overwritten, so its toolbar can be deselected. Pages are found by the Integer tag that
     * instantiateItem sets to each page's position.
     */
    private final ViewPager.SimpleOnPageChangeListener pageListener
            = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            ViewPager pager = findViewById(R.id.view_pager);
            if (currentPosition != position) {
                pageChanged = true;
                if (pager != null) {
                    PinDetailPage page = pager.findViewWithTag(currentPosition);
                    if (page != null) {
                        page.deselectToolbar();
                    }
                }
            }
            currentPosition = position;
            updateCurrentPin();
            if (pager != null) {
                // The page may not be attached yet, in which case currentPage becomes null and
                // neither the refresh nor the pin id update happens.
                currentPage = pager.findViewWithTag(currentPosition);
                if (currentPage != null) {
                    currentPage.refreshView();
                    if (currentPage.getPin() != null) {
                        currentPinId = currentPage.getPin().id;
                    }
                }
            }
        }
    };

    /**
     * Used once a fetch finishes or fails: notifying the adapter lets a pin appended by onComplete
     * become a page, and updateCurrentPin then sets the title and share state for the current pin.
     */
    private void showPager(final ViewPager pager) {
        displayViewAndHideOthers(pager);
        PagerAdapter adapter = (PinPagerAdapter) pager.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateCurrentPin();
    }

    /**
     * Runs after impact conversions are saved, so each attached page whose layout is already set
     * up can show its impact stats; pages built later are not touched here.
     */
    private void pausePages() {
        ViewPager pager = findViewById(R.id.view_pager);
        if (pager != null) {
            // The loop walks the attached children directly, whatever positions they hold.
            int count = pager.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = pager.getChildAt(i);
                PinDetailPage page = child instanceof PinDetailPage ? (PinDetailPage) child : null;
                if (page != null && page.isLayoutSetup()) {
                    page.showImpactStats();
                }
            }
        }
    }

    /**
     * Asks every attached page, including off-screen neighbours the pager keeps, to request its
     * pin details again.
     */
    private void refreshPages() {
        ViewPager pager = findViewById(R.id.view_pager);
        if (pager != null) {
            int count = pager.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = pager.getChildAt(i);
                PinDetailPage page = child instanceof PinDetailPage ? (PinDetailPage) child : null;
                if (page != null) {
                    page.requestPinDetails();
                }
            }
        }
    }

    /**
     * Only the share menu item starts the send intent, filling the message template with the pin's
     * name, content URL and the app name; both paths return false.
     */
    private boolean sharePin(Pin pin, MenuItem menuItem) {
        if (menuItem == null || menuItem.getItemId() != R.id.share_pin_detail) {
            return false;
        }
        Intent sharePinIntent = new Intent();
        String shareMessage = AppState.getFormattedString(R.string.share_pin_message, this,
                new Pair<>("PIN_NAME", pin.name), new Pair<>("PIN_URL", pin.contentURL),
                new Pair<>("APP_NAME", AppState.getLocalizedString(R.string.app_name, getResources())));
        sharePinIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        sharePinIntent.setAction(Intent.ACTION_SEND);
        sharePinIntent.setType("text/plain");
        startActivity(sharePinIntent);
        return false;
    }
    /**
     * Updates the pin at the current position
     */
    private void updateCurrentPin() {
        // The index guard means an empty list, as while a deep-link fetch is pending, leaves the
        // title and menu unchanged.
        if (pins == null || currentPosition < 0 || currentPosition >= pins.size()) {
            return;
        }
        final Pin current = pins.get(currentPosition);
        setTitle(current.name);
        // A pin with no eligibility data counts as eligible. The listener captures this pin, so
        // sharing uses the pin that was current when it was bound.
        if (current.eligibility == null || current.eligibility.eligible) {
            shareItem.setOnMenuItemClickListener(menuItem -> sharePin(current, menuItem));
            ineligible = false;
        } else {
            ineligible = true;
        }
        // Makes onPrepareOptionsMenu run again so the share item follows the new eligibility.
        invalidateOptionsMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        // Every returning child activity triggers a details refresh of the attached pages,
        // whatever its result.
        refreshPages();
        // With result 193 and a buzz stored in AppState, the buzz is posted with progress shown,
        // and the page whose pin id matches the buzz updates its progress.
        if (result == 193) {
            BuzzResponse buzz = AppState.buzzResponse;
            if (buzz != null) {
                AppUtils.showProgress(this, "");
                MultipartRequestBuilder postBuzzRequest = ApiRequests.postBuzz(buzz);
                AppState.getRequestManager().post(postBuzzRequest, this);
                ViewPager pager = findViewById(R.id.view_pager);
                if (pager != null) {
                    int count = pager.getChildCount();
                    for (int i = 0; i < count; i++) {
                        PinDetailPage page = pager.findViewWithTag(currentPosition);
                        if (page != null) {
                            if (page.getPin().id.equals(buzz.mPinID)) {
                                page.updatePinProgress(buzz);
                            }
                        }
                    }
                }
                // The caller receives RESULT_OK whenever a buzz was posted from this screen.
                setResult(RESULT_OK, new Intent());
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onCreate(final Bundle savedInstanceState) {
        // The enter transition is postponed before layout setup and resumed at the end of
        // onCreate, so shared elements can map to views inflated here; test runs skip both calls.
        Bundle b = getIntent().getExtras();
        if (!AppState.isTestRun()) {
            supportPostponeEnterTransition();
        }
        super.setupActivity(b, true, R.layout.activity_view_pager_lite,
                R.menu.activity_pin_detail);

        final ViewPager pager = findViewById(R.id.view_pager);

        // Both directions map four names, built from the current pin id and
        // PinActivity.currentPage, to the pager views tagged with those names; a name whose view
        // is not attached maps to null.
        SharedElementCallback callback = new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                names.clear();
                names.add("pin_title" + currentPinId + PinActivity.currentPage);
                names.add("pin_view" + currentPinId + PinActivity.currentPage);
                names.add("pin_cover_photo" + currentPinId + PinActivity.currentPage);
                names.add("pin_shared" + currentPinId + PinActivity.currentPage);
                sharedElements.clear();
                for (String s : names) {
                    sharedElements.put(s, pager.findViewWithTag(s));
                }
                super.onMapSharedElements(names, sharedElements);
            }
        };
        setEnterSharedElementCallback(callback);
        setExitSharedElementCallback(callback);

        // -1 is the value of RESULT_OK.
        setResult(-1);
        // Reset because the field is static and may still hold a position from an earlier
        // instance.
        currentPosition = 0;

        setProgressVisible(true);
        visibleViewIds = new int[]{
                R.id.view_pager,
                R.id.progress_layout,
        };

        // pins and pinData can both be present; the single pin is appended later only if the list
        // does not already contain it.
        if (b != null) {
            if (b.containsKey("pins")) {
                //noinspection unchecked
                ArrayList<Pin> temp = (ArrayList<Pin>) b.getSerializable("pins");
                if (temp != null) {
                    pins.addAll(temp);
                }
            }
            if (b.containsKey("pinData")) {
                pin = (Pin) b.getSerializable("pinData");
            }
        }

        // A deep link with an id replaces pinData with the game-data pin of that id; if none is
        // found, pin stays null while the pin is fetched and the progress view shows. A deep link
        // with an empty id closes the screen, and with no game data loaded the deep link is
        // ignored.
        DeepLink deepLink = DeepLink.extractID(this, "actions");
        if (deepLink != null && StringUtils.isNotEmpty(deepLink.getId())
                && AppState.newGameData != null) {
            pin = AppState.newGameData.getPinFromId(deepLink.getId());
            if (pin == null) {
                // Fetch the pin; the response code is offset by the current position.
                MultipartRequestBuilder getPinRequest = ApiRequests.getPin(deepLink.getId(), currentPosition
                        + 4832);
                AppState.getRequestManager().get(getPinRequest, this);
                displayViewAndHideOthers(R.id.progress_layout);
            }
        } else if (deepLink != null && TextUtils.isEmpty(deepLink.getId())) {
            finish();
            return;
        }
        if (pin != null) {
            if (!pins.contains(pin)) {
                pins.add(pin);
            }
        }
        // Counts up to the index of the chosen pin. With no match, or no chosen pin, it stops at
        // pins.size() and then falls back to the first pin.
        for (Pin p : pins) {
            // Matching is by id, not by equals; e.g. pins A, B, C with chosen pin B stops the
            // count at 1.
            if (p != null && p.id != null && pin != null && p.id.equals(pin.id)) {
                break;
            }
            currentPosition++;
        }
        if (currentPosition >= pins.size()) {
            currentPosition = 0;
        }

        // The adapter is set before setCurrentItem so the starting page exists; updateCurrentPin
        // then sets the title and share state for the starting pin.
        pager.setAdapter(new PinPagerAdapter());
        pager.addOnPageChangeListener(pageListener);
        pager.setCurrentItem(currentPosition, false);
        updateCurrentPin();

        // Impact conversions are requested only when none are cached; onComplete saves the reply
        // and then has the pages show impact stats.
        if (AppState.impactConversions == null || AppState.impactConversions.isEmpty()) {
            MultipartRequestBuilder getImpactConversionsRequest = ApiRequests.getImpactConversions();
            AppState.getRequestManager().get(getImpactConversionsRequest, this);
        }

        // The tab strip in this layout is hidden; paging is by swipe.
        findViewById(R.id.tab_layout).setVisibility(View.GONE);
        if (!AppState.isTestRun()) {
            supportStartPostponedEnterTransition();
        }
    }

    @Override
    public void onComplete(int result, String data) {
        // Pin fetches are sent with 4832 plus a position, so any code from 4832 up is handled as
        // one pin reply; e.g. 4835 becomes 4832.
        if (result >= 4832) {
            result = 4832;
        }
        switch (result) {
            case 3592:
                AppUtils.saveImpactConversions(PinDetailActivity.this, data);
                runOnUiThread(this::pausePages);
                break;
            case 4832:
                // Only the first pin in the reply is used, and it is appended only if the list
                // does not already contain it.
                Pin temp = (Pin) AppUtils.parseJson(Pin.class, data, false);
                if (temp != null && !temp.response.pins.isEmpty()) {
                    Pin fetched = temp.response.pins.get(0);
                    if (!pins.contains(fetched)) {
                        pins.add(fetched);
                    }
                }
                // Show the pager with the fetched pin.
                ViewPager pager = findViewById(R.id.view_pager);
                if (pager != null) {
                    runOnUiThread(() -> showPager(pager));
                }
                // If the list is still empty after the fetch, the screen closes.
                if (pins.isEmpty()) {
                    finish();
                }
                break;
            case 110:
                // The posted buzz (still in AppState.buzzResponse) gets its bonus page, after a
                // page per milestone the reply carries.
                DialogHelper.dismissSafely(this, progressDialog);
                startActivity(new Intent(this, MilestoneActivity.class).putExtra("milestoneNotifications",
                        AppUtils.parseJson(Response.class, data, true).notifications));
                break;
        }
        // The base class receives the clamped code, not the one the request was sent with.
        super.onComplete(result, data);
    }

    @Override
    public void onError(int statusCode, String responseBody, String errorMessage_key) {
        // Clears any progress shown for the failed request.
        DialogHelper.dismissSafely(this, progressDialog);
        // Replaces the progress view with the pager so a failed fetch does not leave it showing;
        // updateCurrentPin then does nothing if the list is empty.
        ViewPager pager = findViewById(R.id.view_pager);
        if (pager != null) {
            runOnUiThread(() -> showPager(pager));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility follows the ineligible flag set in updateCurrentPin.
        MenuItem shareItem = menu.findItem(R.id.share_pin_detail);
        if (shareItem != null) {
            menu.findItem(R.id.share_pin_detail).setVisible(!ineligible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds one PinDetailPage per pin, tagged with its position as an Integer so the activity can
     * find pages with findViewWithTag; the page view itself is the key object, hence the identity
     * check in isViewFromObject.
     */
    public class PinPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(final ViewGroup container, final int position,
                                final Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pins.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position < 0 || position >= pins.size()) return "";
            // Titles are upper-cased with the device's default locale.
            return pins.get(position).name.toUpperCase(Locale.getDefault());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PinDetailPage p = new PinDetailPage(PinDetailActivity.this, pins.get(position),
                    position);
            p.setTag(position);
            container.addView(p);
            // Only the first page built for the current position is kept here; the page listener
            // sets currentPage again on each selection.
            if (currentPage == null) {
                if (position == currentPosition) {
                    currentPage = p;
                }
            }
            return p;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

}
