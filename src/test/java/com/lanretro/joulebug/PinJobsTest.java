/*
 * Robolectric tests that walk the pin screens as a user would: category tabs that load more pins
 * on scroll, a pin's detail with its links, videos and share action, pin search with a minimum
 * query length, posting a buzz with a mention, a quantity and a photo, and the milestone screens
 * that follow a post. Robolectric only records the activities an activity starts, so each step
 * taps a view, takes the matching intent from the shadow and builds that activity by hand. The
 * helpers tap, open, opened and started carry that hand-off, and started skips unrelated intents
 * such as hint overlays. The Twitter session one test sets is cleared after every test.
 */
package com.lanretro.joulebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanretro.joulebug.activity.AllPinLinksActivity;
import com.lanretro.joulebug.activity.AllVideosActivity;
import com.lanretro.joulebug.activity.FeedActivity;
import com.lanretro.joulebug.activity.MilestoneActivity;
import com.lanretro.joulebug.activity.OverlayActivity;
import com.lanretro.joulebug.activity.PinActivity;
import com.lanretro.joulebug.activity.PinDetailActivity;
import com.lanretro.joulebug.activity.PinSearchActivity;
import com.lanretro.joulebug.activity.ShareBuzzActivity;
import com.lanretro.joulebug.activity.VideoActivity;
import com.lanretro.joulebug.data.BuzzResponse;
import com.lanretro.joulebug.utils.cropimage.CropImage;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.Predicate;

import api.ApiRequests;
import app.main.AppState;
import app.ui.ShapeStyle;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The pin screen's jobs: categories, pin detail with links and videos, search, buzzing, milestones. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // a picked photo is decoded and shown for real
public class PinJobsTest extends AppTestBase {

    @Test
    public void categoriesPageOnScrollAndTheirHintShowsOnce() throws Exception {
        // pinScreen returns only once all four category tabs exist, so the tab indices used below
        // are valid.
        PinActivity pins = pinScreen();
        // A first visit starts the pin hint overlay; started drops every other intent until one
        // carries a ShapeStyle titled onboarding_pin.
        Intent hint = started(pins, hint("onboarding_pin"));
        OverlayActivity overlay = Robolectric.buildActivity(OverlayActivity.class, hint).setup().get();
        assertTrue(shownTexts(overlay.getWindow().getDecorView()).contains(pins.getString(R.string.onboarding_pin)));
        // The overlay must be finished before the tabs are used, otherwise it would still cover
        // the pin screen.
        overlay.findViewById(R.id.overlay_description_button).performClick();
        waitUntil("the hint to close", overlay::isFinishing);

        // Index 3 is the fourth and last category tab; showTab returns the pager page tagged with
        // that index.
        View travel = showTab(pins, 3);
        waitUntil("the first page", () -> findShownText(travel, "Ride a bike instead of driving") != null);
        ListView list = travel.findViewById(R.id.list_view);
        // Each pass selects the last row, which is what asks the list for its next page; the loop
        // ends once an item that only the second page holds is shown.
        waitUntil("the next page on scrolling to the end", () -> {
            list.setSelection(list.getCount() - 1);
            return findShownText(travel, "Bus trip 24") != null;
        });

        // A second start from the launcher checks two things that must be remembered: the tab last
        // selected and that the pin hint was already seen.
        PinActivity again = startFromLauncher(PinActivity.class);
        assertEquals("the tab last shown", 3, ((ViewPager) again.findViewById(R.id.view_pager)).getCurrentItem());
        waitUntil("the pins", () -> findShownText(again.getWindow().getDecorView(), "Ride a bike instead of driving") != null);
        // Drains every intent the new screen started and fails if any of them is the pin hint
        // again.
        for (Intent next; (next = shadowOf(again).getNextStartedActivity()) != null; ) {
            assertFalse("the pin hint shows again", hint("onboarding_pin").test(next));
        }
    }

    @Test
    public void pinDetailShowsLeadersLinksAndVideosAndSwipesToTheNextPin() throws Exception {
        // Tab 0 holds this pin; openPin waits for its name and taps it, which opens the detail
        // pager at that pin.
        PinDetailActivity detail = openPin(pinScreen(), 0, "Switch off the lights");
        View page = currentPage(detail);
        // Besides the texts, the wait requires exactly two child views in top_friends, one per
        // leader.
        waitUntil("description, leaders (Ana and Ben), link and video", () -> shownTexts(page).containsAll(List.of(
                "Turn off lights when you leave a room.", "Lighting tips", "Lighting your home for less", "2:41"))
                && ((ViewGroup) page.findViewById(R.id.top_friends)).getChildCount() == 2);
        // opened returns the started intent without building an activity, which is enough for a
        // link meant for the browser.
        assertEquals("https://app.example/tips/lighting", opened(detail, page.findViewById(R.id.link)).getDataString());
        // The test environment has no YouTube app installed, so the video screen falls back to the
        // embed address in a browser intent.
        VideoActivity video = open(detail, page.findViewById(R.id.youtube_layout), VideoActivity.class);
        assertEquals("without the YouTube app the video opens in the browser",
                "http://www.youtube.com/embed/vid-lights", shadowOf(video).getNextStartedActivity().getDataString());
        ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.share_pin_detail, 0);
        String shared = shadowOf(detail).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("Switch off the lights")
                && shared.contains("https://app.example/actions/p-lights"));

        // Moving the pager to index 3 shows the fourth pin; currentPage finds that page by its
        // index tag.
        ViewPager pager = detail.findViewById(R.id.view_pager);
        pager.setCurrentItem(3);
        View repair = currentPage(detail);
        // The wait also requires links_view_all to be enabled, since tapping it earlier would
        // start nothing.
        waitUntil("the pin with more links and videos", () -> shownTexts(repair).containsAll(List.of(
                "Fix what breaks before buying new.", "Repair cafe finder", "Fix a wobbly chair in five minutes"))
                && repair.findViewById(R.id.links_view_all).isEnabled());
        // The link missing from the detail page is only listed in the full links screen.
        AllPinLinksActivity links = open(detail, repair.findViewById(R.id.links_view_all), AllPinLinksActivity.class);
        View linkList = links.getWindow().getDecorView();
        waitUntil("every link", () -> findShownText(linkList, "Spare parts guide") != null);
        assertEquals("https://app.example/tips/spare-parts", opened(links, findShownText(linkList, "Spare parts guide")).getDataString());
        // open clears the detail screen's earlier started intents first, so the videos screen is
        // found even though the links screen was opened from the same activity.
        AllVideosActivity videos = open(detail, repair.findViewById(R.id.youtube_view_all), AllVideosActivity.class);
        View all = videos.getWindow().getDecorView();
        waitUntil("every video", () -> shownTexts(all).containsAll(
                List.of("Fix a wobbly chair in five minutes", "5:02", "Why refill beats buying", "1:58")));
        // A row of the full video list opens a screen that receives the video id under the videoid
        // extra.
        assertEquals("vid-bottle", opened(videos, findShownText(all, "Why refill beats buying")).getStringExtra("videoid"));
    }

    @Test
    public void searchShowsTheServersPinsForATypedQuery() throws Exception {
        PinSearchActivity search = searchScreen();
        type(search, "trip 24"); // only the server has it: it is on the second page of its category
        View results = search.findViewById(R.id.list_view);
        waitUntil("the server's result", () -> findShownText(results, "Bus trip 24") != null);
        // One letter is below the minimum query length, so nothing is searched; retyping the
        // earlier query must search again and not be skipped as unchanged.
        type(search, "t");
        type(search, "trip 24"); // the same query again, after one too short to search
        waitUntil("the result again", () -> findShownText(results, "Bus trip 24") != null);
        // tap climbs from the result's text to its list row, so this is an item click on the
        // search list.
        PinDetailActivity detail = open(search, findShownText(results, "Bus trip 24"), PinDetailActivity.class);
        waitUntil("its detail", () -> shownTexts(currentPage(detail)).contains("Ride the bus to work."));
    }

    @Test
    public void aQuerySubmittedWhileASearchRunsIsSearchedToo() throws Exception {
        PinSearchActivity search = searchScreen();
        whileServerWaits(() -> {
            type(search, "shower");
            pause(2000); // its search is sent and waits for the server
            ((androidx.appcompat.widget.SearchView) findView(search.getWindow().getDecorView(),
                    v -> v instanceof androidx.appcompat.widget.SearchView)).setQuery("trip 24", true);
        });
        waitUntil("the submitted query's result", () -> findShownText(search.findViewById(R.id.list_view), "Bus trip 24") != null);
    }

    @Test
    public void aOneLetterQuerySendsNothing() throws Exception {
        PinSearchActivity search = searchScreen();
        type(search, "B");
        long typed = System.currentTimeMillis();
        // Waits by wall clock rather than by a condition, because the point is that nothing
        // arrives; the header must be shown and the adapter must stay empty.
        waitUntil("the typing pause and more", () -> System.currentTimeMillis() - typed > 2500);
        assertTrue(search.findViewById(R.id.no_search_results_header).isShown());
        assertEquals(0, ((ListView) search.findViewById(R.id.list_view)).getAdapter().getCount());
    }

    @Test
    public void buzzWithMentionQuantityAndPhotoReachesTheFeedAndPoints() throws Exception {
        PinActivity pins = pinScreen();
        PinDetailActivity detail = openPin(pins, 1, "Take a shorter shower");
        // waitFor is needed because the buzz button lives in a pager page that is filled in after
        // the detail screen starts.
        ShareBuzzActivity share = open(detail, waitFor(currentPage(detail), R.id.buzz_button), ShareBuzzActivity.class);

        MultiAutoCompleteTextView field = share.findViewById(R.id.share_buzz_edit_field);
        field.requestFocus();
        // The partial mention after the at sign opens the suggestions popup; its window is a
        // private field of the text view, read through ReflectionHelpers.
        field.append("Short one with @Be");
        waitUntil("people to mention", field::isPopupShowing);
        ReflectionHelpers.<ListPopupWindow>getField(field, "mPopup").performItemClick(0); // tap Ben's row

        share.findViewById(R.id.buzz_quantity_edit).performClick();
        // Idling the main looper lets the quantity dialog show before it is fetched as the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog quantity = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shownTexts(quantity.getWindow().getDecorView()).contains("min"));
        ((NumberPicker) quantity.findViewById(R.id.quantity_value_picker)).setValue(4); // 1, 2, 3, 4, 5 minutes
        quantity.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownTexts(share.getWindow().getDecorView()).contains("I 5 min"));

        // A photo only shows in the share screen after both the picker and the crop screen have
        // returned their results.
        pickAndCropPhoto(share);
        assertTrue(share.findViewById(R.id.post_photo_image).isShown());

        // post hands the buzz back to the detail screen, which creates it and opens the milestones
        // with the points earned.
        MilestoneActivity bonus = post(detail, share);
        assertEquals("15 points for 2 minutes, done for 5", List.of("Total points earned", "38"),
                shownTexts(bonus.getWindow().getDecorView()).subList(0, 2));

        FeedActivity feed = openFeed(pins);
        // The mention is stored as the person's full name followed by a space, which is how the
        // feed shows it.
        waitUntil("the buzz in the feed", () -> findShownText(feed.getWindow().getDecorView(), "Short one with Ben Okafor ") != null);
        assertTrue(feedRow(feed, "Short one with Ben Okafor ").findViewById(R.id.feed_photo).isShown());
        ShareBuzzActivity edit = editScreen(feed, "Short one with Ben Okafor "); // what the server keeps of it
        Spanned message = ((EditText) edit.findViewById(R.id.share_buzz_edit_field)).getText();
        // The edit field restores the mention as a ForegroundColorSpan; spanned returns the text
        // that span covers.
        assertEquals("Ben Okafor", spanned(message, message.getSpans(0, message.length(), ForegroundColorSpan.class)[0]));
        assertTrue(shownTexts(edit.getWindow().getDecorView()).contains("I 5 min"));
    }

    @Test
    public void ownBuzzIsEditedFromTheFeed() throws Exception {
        PinActivity pins = pinScreen();
        FeedActivity feed = openFeed(pins);
        ShareBuzzActivity edit = editScreen(feed, "Lights off all evening, candles on.");
        // Opened for editing, the share screen labels its button with edit_post instead of the
        // post label.
        assertEquals(pins.getString(R.string.edit_post), ((TextView) edit.findViewById(R.id.share_the_buzz_btn)).getText().toString());
        ((EditText) edit.findViewById(R.id.share_buzz_edit_field)).setText("Lights off all week.");
        edit.findViewById(R.id.share_the_buzz_btn).performClick();
        waitUntil("the update", edit::isFinishing);
        // The edit screen's result is delivered to the feed by hand; receiving it is what makes
        // the feed reload and show the new text.
        shadowOf(feed).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        waitUntil("the feed reloaded with the edit", () -> findShownText(feed.getWindow().getDecorView(), "Lights off all week.") != null);
    }

    @Test
    public void aBuzzTheServerRefusesShowsItsMessageThenTheScreensOwn() throws Exception {
        PinActivity pins = pinScreen();
        FeedActivity feed = openFeed(pins);
        ShareBuzzActivity edit = editScreen(feed, "Lights off all evening, candles on.");
        // The same delete request the app would send is built from ApiRequests and sent directly
        // with OkHttp, so the post is gone on the server before the edit is submitted.
        Request delete = new Request.Builder().url(ApiRequests.deleteBuzz("bz-5").getUrl()) // deleted elsewhere meanwhile
                .post(ApiRequests.deleteBuzz("bz-5").getBuilder().build()).build();
        try (okhttp3.Response gone = new OkHttpClient().newCall(delete).execute()) {
            assertTrue(gone.isSuccessful());
        }
        edit.findViewById(R.id.share_the_buzz_btn).performClick();
        // The server's refusal text is shown in an alert dialog first.
        waitUntil("the server's message", () -> ShadowAlertDialog.getLatestAlertDialog() != null && shownTexts(
                ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("That post no longer exists."));
        // Only after that dialog is dismissed does the screen put its own timeout text in the
        // field and disable the button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView field = edit.findViewById(R.id.share_buzz_edit_field);
        waitUntil("the screen's own message", () -> field.getText().toString().equals(edit.getString(R.string.timeout)));
        assertFalse(edit.findViewById(R.id.share_the_buzz_btn).isEnabled());
    }

    @Test
    public void aPostThatEarnsABadgeShowsTheMilestoneThenTheBonus() throws Exception {
        PinDetailActivity detail = openPin(pinScreen(), 0, "Wash clothes in cold water");
        ShareBuzzActivity share = open(detail, waitFor(currentPage(detail), R.id.buzz_button), ShareBuzzActivity.class);
        CheckBox twitter = share.findViewById(R.id.twitter_btn);
        twitter.performClick(); // not linked: the connect prompt, declined
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // With no active Twitter session, ticking the box opens a prompt titled not_connected;
        // declining it leaves the box unticked.
        assertEquals(share.getString(R.string.not_connected), shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(twitter.isChecked());
        // Setting an active session through TwitterCore's session manager is enough for the next
        // tick to stay checked.
        TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession(new TwitterAuthToken("tw-ana", "secret"), 41, "ana"));
        twitter.performClick(); // linked: the buzz goes to Twitter too
        MilestoneActivity milestones = post(detail, share);
        // buzzResponse is private to MilestoneActivity, so it is read by reflection; the
        // connectors list both the public post and Twitter.
        assertEquals(List.of("public", "twitter"), ReflectionHelpers.<BuzzResponse>getField(milestones, "buzzResponse").mConnectors);
        View root = milestones.getWindow().getDecorView();
        assertTrue(shownTexts(root).containsAll(List.of("BADGE", "You earned the Bright Idea badge", "Do every energy action.")));
        ((ViewPager) milestones.findViewById(R.id.milestone_pager)).setCurrentItem(1);
        waitUntil("the bonus page", () -> shownTexts(root).containsAll(List.of("Total points earned", "15")));
        // Okay finishes the milestones and starts the buzz swipe hint, which started requires.
        milestones.findViewById(R.id.milestone_okay_button).performClick();
        assertTrue(milestones.isFinishing());
        started(milestones, hint("onboarding_buzz_swipe"));
    }

    /**
     * TwitterCore is a process-wide singleton, so a session set by one test would otherwise be
     * seen by the next.
     */
    @After
    public void signOutOfTwitter() {
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }

    // ------------------------------------------------------------------ helpers

    private PinActivity pinScreen() throws Exception {
        // lastLevel is a static field of AppState, so it keeps its value from earlier tests unless
        // reset here.
        AppState.lastLevel = -1;
        saveSignIn("ana@example.com", "secret123");
        PinActivity pins = startFromLauncher(PinActivity.class);
        // The pin screen is only usable once its tabs are built from the four categories.
        waitUntil("a tab per category", () -> ((TabLayout) pins.findViewById(R.id.tab_layout)).getTabCount() == 4);
        return pins;
    }

    private static View showTab(PinActivity pins, int tab) {
        ((TabLayout) pins.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // The pager's pages are tagged with their index, so findViewWithTag finds the page of the
        // chosen tab.
        return ((ViewPager) pins.findViewById(R.id.view_pager)).findViewWithTag(tab);
    }

    private static PinDetailActivity openPin(PinActivity pins, int tab, String name) {
        View page = showTab(pins, tab);
        // The page loads its pins after the tab shows, so the name is waited for before it is
        // tapped.
        waitUntil(name, () -> findShownText(page, name) != null);
        return open(pins, findShownText(page, name), PinDetailActivity.class);
    }

    private static View currentPage(PinDetailActivity detail) {
        ViewPager pager = detail.findViewById(R.id.view_pager);
        // Same tag lookup as showTab, for the detail pager's current item.
        return pager.findViewWithTag(pager.getCurrentItem());
    }

    private static View waitFor(View root, int id) {
        // Polls until the id exists below root; the wait label shows the numeric id.
        waitUntil("view " + id, () -> root.findViewById(id) != null);
        return root.findViewById(id);
    }

    private PinSearchActivity searchScreen() throws Exception {
        PinActivity pins = pinScreen();
        // Clearing first keeps earlier intents, such as the hint overlay, from being taken for the
        // search screen.
        shadowOf(pins).clearNextStartedActivities();
        shadowOf(pins).clickMenuItem(R.id.search_actionbar_item);
        PinSearchActivity search = Robolectric.buildActivity(PinSearchActivity.class, started(pins, screen(PinSearchActivity.class))).setup().get();
        // The search field is part of the SearchView, which only exists after setup, so it is
        // waited for before typing.
        waitFor(search.getWindow().getDecorView(), androidx.appcompat.R.id.search_src_text);
        return search;
    }

    private static void type(Activity screen, String text) {
        ((EditText) screen.findViewById(androidx.appcompat.R.id.search_src_text)).setText(text);
    }

    /** Opens the feed story's options and picks Edit post. */
    private static ShareBuzzActivity editScreen(FeedActivity feed, String story) {
        // The story has to be shown before its row and options button can be found.
        waitUntil("the story", () -> findShownText(feed.getWindow().getDecorView(), story) != null);
        feedRow(feed, story).findViewById(R.id.feed_options_button).performClick();
        ListView options = ShadowAlertDialog.getLatestAlertDialog().getListView();
        shadowOf(feed).clearNextStartedActivities();
        // Scans the options dialog for the edit_post label and clicks that item; if no item
        // matches, nothing is clicked and started keeps waiting.
        for (int i = 0; i < options.getCount(); i++) {
            if (feed.getString(R.string.edit_post).equals(options.getItemAtPosition(i))) {
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            }
        }
        return Robolectric.buildActivity(ShareBuzzActivity.class, started(feed, screen(ShareBuzzActivity.class))).setup().get();
    }

    private static FeedActivity openFeed(PinActivity pins) {
        ViewGroup drawer = pins.findViewById(R.id.nav_drawer_container);
        // The loop has no upper bound; it stops at the first drawer child whose text equals the
        // feed label, and every child before that one is cast to TextView.
        for (int i = 0; ; i++) {
            if (((TextView) drawer.getChildAt(i)).getText().toString().equals(pins.getString(R.string.feed))) {
                return open(pins, drawer.getChildAt(i), FeedActivity.class);
            }
        }
    }

    private static View feedRow(FeedActivity feed, String text) {
        return rowOf(findShownText(feed.getWindow().getDecorView(), text));
    }

    /** Chooses a picture in the photo picker, then saves it in the crop screen. */
    private static void pickAndCropPhoto(ShareBuzzActivity share) throws Exception {
        share.findViewById(R.id.post_photo_button).performClick();
        // The photo button starts the picker for a result; Robolectric records it instead of
        // opening anything.
        IntentForResult chooser = shadowOf(share).getNextStartedActivityForResult();
        File picture = new File(share.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 40 by 30 PNG written to the cache directory is returned as the picked image's file
            // URI.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(share).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Receiving the picture makes the share screen start the crop screen, also for a result.
        IntentForResult crop = shadowOf(share).getNextStartedActivityForResult();
        CropImage cropScreen = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        cropScreen.findViewById(R.id.crop_save).performClick();
        waitUntil("the crop saved", cropScreen::isFinishing);
        // Passing the crop screen's result back is what puts the photo into the share screen.
        shadowOf(share).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
    }

    /** Presses Buzz; the detail page posts what the buzz screen hands back and opens the milestones. */
    private static MilestoneActivity post(PinDetailActivity detail, ShareBuzzActivity share) {
        share.findViewById(R.id.share_the_buzz_btn).performClick();
        waitUntil("the buzz created", share::isFinishing);
        // The detail screen receives what the buzz screen returned, posts it, and starts the
        // milestones.
        shadowOf(detail).receiveResult(share.getIntent(), shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        return Robolectric.buildActivity(MilestoneActivity.class, started(detail, screen(MilestoneActivity.class))).setup().get();
    }

    /** Taps the view, or the list row it shows in, and returns the screen that opens, started. */
    private static <T extends Activity> T open(Activity from, View view, Class<T> expected) {
        // Clearing first means started only sees intents caused by this tap.
        shadowOf(from).clearNextStartedActivities();
        tap(view);
        // Window focus is reported after setup as well, since setup alone does not give the
        // activity focus.
        return Robolectric.buildActivity(expected, started(from, screen(expected))).setup().windowFocusChanged(true).get();
    }

    private static Intent opened(Activity from, View view) {
        shadowOf(from).clearNextStartedActivities();
        tap(view);
        return shadowOf(from).getNextStartedActivity();
    }

    private static void tap(View view) {
        // Climbs until a view has a click listener or sits directly in an AdapterView; a text
        // inside a list row thus reaches the row itself.
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.hasOnClickListeners()) {
            assertTrue(view.performClick());
        } else {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            // List rows are clicked as items at their adapter position, with 0 as the item id.
            list.performItemClick(view, list.getPositionForView(view), 0);
        }
    }

    /** Waits until the screen has started an intent that matches, dropping the others it starts. */
    private static Intent started(Activity from, Predicate<Intent> wanted) {
        // A one-element array lets the lambda keep the intent it found.
        Intent[] found = new Intent[1];
        waitUntil("a screen to open", () -> {
            for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                // Each intent taken from the shadow is consumed; ones that do not match are
                // dropped, and the loop stops at the first match.
                found[0] = wanted.test(next) ? next : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static Predicate<Intent> screen(Class<?> type) {
        // Only explicit intents can match, because an intent without a component never passes.
        return intent -> intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName());
    }

    private static Predicate<Intent> hint(String key) {
        // Hint overlays carry a ShapeStyle under settings_key whose title is the hint's key.
        return intent -> intent.hasExtra("settings_key")
                && key.equals(((ShapeStyle) intent.getSerializableExtra("settings_key")).getTitle());
    }

    private static String spanned(Spanned text, Object span) {
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }
}
