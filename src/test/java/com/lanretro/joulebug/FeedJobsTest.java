/*
 * Drives the feed screens end to end: each test signs in through saveSignIn, reaches FeedActivity
 * from the launcher's PinActivity through the drawer (openFeed), then clicks views and runs the
 * main looper until the server's replies show on screen. A screen opened by a click is built by
 * open from the intent the clicking activity recorded, and goBack carries its result back to the
 * feed and resumes it. Pages are found in the ViewPager by their position tag, rows by the text
 * they show, and dialogs through Robolectric's latest-dialog shadows. Most changes are checked
 * again after refresh, so they must be held by the server and not only drawn on screen.
 */
package com.lanretro.joulebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanretro.joulebug.activity.CommentActivity;
import com.lanretro.joulebug.activity.FeedActivity;
import com.lanretro.joulebug.activity.FindFriendsActivity;
import com.lanretro.joulebug.activity.LikesActivity;
import com.lanretro.joulebug.activity.MoreStoriesActivity;
import com.lanretro.joulebug.activity.PinActivity;
import com.lanretro.joulebug.activity.SinglePageActivity;
import com.lanretro.joulebug.data.Profile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

/** The feed's jobs: reading it, more stories, likes, comments, flagging and deleting. */
@Config(qualifiers = "h2000dp")
public class FeedJobsTest extends AppTestBase {

    /**
     * Texts of two buzzes the server holds; row() finds list rows by them, so they must match the
     * shown text exactly.
     */
    private static final String BEN_RIDE = "Rode to work again, beautiful morning.";
    private static final String ANA_LIGHTS = "Lights off all evening, candles on.";

    @Test
    public void drawerOpensFeedOfOwnAndFollowedBuzzes() throws Exception {
        FeedActivity feed = openFeed("ana@example.com", "secret123");
        // Page 0 is the first tab; the signed-in account's own buzz must be among its shown texts.
        assertTrue(shownTexts(page(feed, 0)).contains(ANA_LIGHTS));
        // The TabLayout's first child is its strip of tab views, so child 1 of that strip is the
        // second tab, and clicking it switches the pager to page 1.
        TabLayout tabs = feed.findViewById(R.id.tab_layout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        // The following page loads over the network, so the test waits for one expected buzz
        // before checking the rest; the negative check below is only meaningful once the page has
        // loaded.
        waitUntil("the following tab", () -> shownTexts(page(feed, 1)).contains("Walked to the market."));
        assertTrue(shownTexts(page(feed, 1)).contains(BEN_RIDE));
        assertFalse("Chen is not followed", shownTexts(page(feed, 1)).contains("New compost bin is up and running."));
    }

    @Test
    public void moreStoriesAndSinglePageShowWholeFeeds() throws Exception {
        FeedActivity feed = openFeed("ana@example.com", "secret123");
        View row = row(page(feed, 0), BEN_RIDE);
        // The row counts the other stories of its group; with one other story the button reads "1
        // more", and the stories screen then lists both texts.
        assertEquals("1 more", text(row, R.id.feed_more_stories));
        MoreStoriesActivity more = open(feed, row.findViewById(R.id.feed_more_stories), MoreStoriesActivity.class);
        ListView stories = more.findViewById(R.id.list_view);
        assertTrue(shownTexts(stories).containsAll(Arrays.asList(BEN_RIDE, "Switch off the lights")));
        row(stories, BEN_RIDE).findViewById(R.id.feed_like_button).performClick();
        // Each poll finds the row again, since the list may rebind its row views when the count
        // changes.
        waitUntil("the like", () -> "1".equals(text(row(stories, BEN_RIDE), R.id.feed_likes_count)));
        goBack(more, feed);
        // Checked without a refresh: the feed must take the updated group from the result that
        // goBack handed to it.
        assertEquals("the group handed back", "1", text(row(page(feed, 0), BEN_RIDE), R.id.feed_likes_count));

        // No screen of the app opens the full-screen page; its callers would pass these extras.
        SinglePageActivity single = Robolectric.buildActivity(SinglePageActivity.class, new Intent()
                .putExtra("target_id", "co-garden").putExtra("context", "Feed")).setup().get();
        // Built straight from an intent with the target and context extras; the wait passes once
        // both buzzes appear in its frame, showing the target's feed loaded.
        waitUntil("the community's newest buzzes", () -> shownTexts(single.findViewById(R.id.frame_layout))
                .containsAll(Arrays.asList("New compost bin is up and running.", BEN_RIDE)));
    }

    @Test
    public void likeIsHeldAndShowsWhoLiked() throws Exception {
        FeedActivity feed = openFeed("ana@example.com", "secret123");
        row(page(feed, 0), BEN_RIDE).findViewById(R.id.feed_like_button).performClick();
        waitUntil("the like", () -> "1".equals(text(row(page(feed, 0), BEN_RIDE), R.id.feed_likes_count)));
        // Reloading from the server shows whether the like was stored, not just counted on screen.
        refresh(page(feed, 0));
        View row = row(page(feed, 0), BEN_RIDE);
        assertEquals("1", text(row, R.id.feed_likes_count));
        // An activated like button marks a buzz the signed-in account has liked.
        assertTrue(row.findViewById(R.id.feed_like_button).isActivated());

        // Clicking the like count, not the button, opens the list of accounts that liked the buzz.
        LikesActivity likes = open(feed, row.findViewById(R.id.feed_likes_count), LikesActivity.class);
        ListView likers = likes.findViewById(R.id.list_view);
        assertTrue(shownTexts(likers).contains("Ana Rivera"));
        likers.performItemClick(likers.getChildAt(0), 0, 0);
        Intent profile = shadowOf(likes).getNextStartedActivity();
        // The liker's row opens a profile screen whose intent carries the Profile under
        // "profile_key"; its id must be the signed-in account's.
        assertEquals("u-ana", ((Profile) profile.getSerializableExtra("profile_key")).id);

        // The row found before the likes screen opened is still on the feed; a second click on its
        // like button unlikes.
        row.findViewById(R.id.feed_like_button).performClick();
        waitUntil("the unlike", () -> "0".equals(text(row(page(feed, 0), BEN_RIDE), R.id.feed_likes_count)));
    }

    @Test
    public void commentIsAddedEditedHeldAndDeleted() throws Exception {
        FeedActivity feed = openFeed("ana@example.com", "secret123");
        CommentActivity comments = openComments(feed, BEN_RIDE);
        ListView list = comments.findViewById(R.id.list_view);
        EditText text = comments.findViewById(R.id.comment_edit_text);
        text.setText("Nice ride!");
        comments.findViewById(R.id.comment_send_button).performClick();
        waitUntil("the new comment", () -> shownTexts(list).contains("Nice ride!"));
        longPress(list, 0);
        pick("Edit comment");
        // Picking edit loads the comment's text back into the edit box; the next send then changes
        // that comment instead of adding one.
        assertEquals("Nice ride!", text.getText().toString());
        text.setText("Nice ride, Ben!");
        comments.findViewById(R.id.comment_send_button).performClick();
        waitUntil("the edited comment", () -> shownTexts(list).contains("Nice ride, Ben!"));
        goBack(comments, feed);
        // The comments button shows the count; "1" after an add and an edit proves the edit
        // replaced the comment rather than adding a second.
        assertEquals("1", text(row(page(feed, 0), BEN_RIDE), R.id.feed_comments_button));
        refresh(page(feed, 0));
        assertEquals("1", text(row(page(feed, 0), BEN_RIDE), R.id.feed_comments_button));

        CommentActivity again = openComments(feed, BEN_RIDE);
        ListView held = again.findViewById(R.id.list_view);
        // A comment row shows its author's name first and then its text, so the first two texts
        // are one comment.
        assertEquals(Arrays.asList("Ana Rivera", "Nice ride, Ben!"), shownTexts(held).subList(0, 2));
        longPress(held, 0);
        pick("Delete comment");
        // Deleting asks for confirmation first; the positive button sends the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty list of shown texts means no comment rows remain.
        waitUntil("the comment gone", () -> shownTexts(held).isEmpty());
        goBack(again, feed);
        refresh(page(feed, 0));
        assertEquals("0", text(row(page(feed, 0), BEN_RIDE), R.id.feed_comments_button));
    }

    @Test
    public void ownBuzzLosesPhotoThenIsDeletedAndOthersAreReported() throws Exception {
        // Signed in as the author of BEN_RIDE, so its options offer deleting the photo and the
        // post.
        FeedActivity feed = openFeed("ben@example.com", "bikes4ever");
        chooseOption(row(page(feed, 0), BEN_RIDE), "Delete photo");
        // The photo view stays in the row but is hidden once the buzz has no photo.
        waitUntil("the photo gone", () -> !row(page(feed, 0), BEN_RIDE).findViewById(R.id.feed_photo).isShown());
        refresh(page(feed, 0));
        assertFalse(row(page(feed, 0), BEN_RIDE).findViewById(R.id.feed_photo).isShown());

        chooseOption(row(page(feed, 0), BEN_RIDE), "Delete post");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the buzz gone", () -> !shownTexts(page(feed, 0)).contains(BEN_RIDE));
        refresh(page(feed, 0));
        assertFalse(shownTexts(page(feed, 0)).contains(BEN_RIDE));

        // ANA_LIGHTS is another account's buzz, so its options offer reporting; the thanks arrive
        // as a toast after the server answers.
        chooseOption(row(page(feed, 0), ANA_LIGHTS), "Report");
        waitUntil("the report's thanks", () -> "Thanks, we will look at this post.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void blankCommentIsNotSentAndOthersCommentsOnOwnBuzzCanOnlyBeDeleted() throws Exception {
        FeedActivity feed = openFeed("ana@example.com", "secret123");
        CommentActivity comments = openComments(feed, ANA_LIGHTS);
        ListView list = comments.findViewById(R.id.list_view);
        // The first comment on the signed-in account's own buzz is by another account.
        assertEquals(Arrays.asList("Ben Okafor", "Cosy!"), shownTexts(list).subList(0, 2));
        ((EditText) comments.findViewById(R.id.comment_edit_text)).setText("   ");
        comments.findViewById(R.id.comment_send_button).performClick();
        // The send button stays enabled, which the test takes as no request having started for a
        // whitespace-only comment.
        assertTrue("nothing sent", comments.findViewById(R.id.comment_send_button).isEnabled());

        longPress(list, 0);
        // A long press on another account's comment goes straight to a delete confirmation, with
        // no options list to pick from.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this comment?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("Ben's comment gone", () -> shownTexts(list).isEmpty());
    }

    @Test
    public void followingTabWithoutFollowsOffersFindingPeople() throws Exception {
        // This account follows nobody, so its following page shows a prompt to find people instead
        // of buzzes.
        FeedActivity feed = openFeed("dee@example.com", "rivers22");
        TabLayout tabs = feed.findViewById(R.id.tab_layout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        waitUntil("the prompt", () -> page(feed, 1).findViewById(R.id.find_people_button).isShown());
        open(feed, page(feed, 1).findViewById(R.id.find_people_button), FindFriendsActivity.class);
    }

    // ------------------------------------------------------------------ helpers

    private static String text(View row, int id) {
        // Throws if the row has no view with the id or that view is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the row's options and picks one. */
    private static void chooseOption(View row, String option) {
        row.findViewById(R.id.feed_options_button).performClick();
        pick(option);
    }

    /** Picks an entry of the list dialog shown last. */
    private static void pick(String option) {
        // Only the dialog shown last is searched, so the options list must have just opened.
        AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = options.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are compared by their string form, so the option must match the item's text
            // exactly.
            if (option.equals(String.valueOf(items.getItemAtPosition(i)))) {
                shadowOf(options).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }

    private static void longPress(ListView list, int position) {
        // Calls the listener directly with the position also as the id; getChildAt counts laid-out
        // rows only, so position 0 is the top row only while the list is scrolled to its start.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
    }

    private CommentActivity openComments(FeedActivity feed, String buzz) {
        CommentActivity comments = open(feed, row(page(feed, 0), buzz).findViewById(R.id.feed_comments_button), CommentActivity.class);
        // The list shows once the buzz's comments have loaded, so callers can read and press its
        // rows.
        waitUntil("the buzz's comments", () -> comments.findViewById(R.id.list_view).isShown());
        return comments;
    }

    /** Leaves a screen opened for a result with back, handing its result to the feed. */
    private static void goBack(Activity screen, Activity feed) {
        screen.onBackPressed();
        // Passing the screen's own starting intent lets the feed's result handler get the request
        // code it started the screen with, together with the code and data the screen set before
        // going back.
        shadowOf(feed).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(feed);
        // Idling runs what the result and the resume posted, so the feed shows the update before
        // the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FeedActivity openFeed(String email, String password) throws Exception {
        // A saved token makes the launcher route to the PIN screen instead of the log-in, which
        // startFromLauncher checks.
        saveSignIn(email, password);
        // A finger on the screen: touch mode, as on a phone (Robolectric starts without it).
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        PinActivity pins = startFromLauncher(PinActivity.class);
        FeedActivity feed = open(pins, findText(pins.findViewById(R.id.nav_drawer_container), "Feed"), FeedActivity.class);
        // The list has header or footer views, so its adapter is a HeaderViewListAdapter; counting
        // the wrapped adapter counts buzzes only.
        waitUntil("the trending buzzes", () -> ((HeaderViewListAdapter) ((ListView) page(feed, 0)
                .findViewById(R.id.list_view)).getAdapter()).getWrappedAdapter().getCount() > 0);
        return feed;
    }

    private static View page(FeedActivity feed, int index) {
        // Each pager page carries its position as its tag; findViewWithTag compares by equals, so
        // the boxed index matches.
        return ((ViewPager) feed.findViewById(R.id.view_pager)).findViewWithTag(index);
    }

    /** The list row showing the text. */
    private static View row(View page, String text) {
        // Takes either a feed page or a bare ListView, such as the more-stories list.
        ListView list = page instanceof ListView ? (ListView) page : page.findViewById(R.id.list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        // Only laid-out rows are searched; the message lists what the list shows to make a miss
        // readable.
        throw new AssertionError("no row shows " + text + " in " + shownTexts(list));
    }

    /** Pulls the list down from its top and waits for the reload. */
    private static void refresh(View page) throws Exception {
        // The page's first child is its SwipeRefreshLayout.
        SwipeRefreshLayout layout = (SwipeRefreshLayout) ((ViewGroup) page).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A drag from y=50 to y=800 pulls 750 pixels down, past the distance the layout needs to
        // trigger a refresh.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 800, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 800, 0));
        assertTrue("the pull starts a refresh", layout.isRefreshing());
        // What the spinner's animation ends in (Robolectric doesn't run it).
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // Waits until the layout stops refreshing, after the reload's reply has been handled.
        waitUntil("the refresh", () -> !layout.isRefreshing());
    }

    private static <T extends Activity> T open(Activity from, View clicked, Class<T> expected) {
        // Clearing the queue makes the intent read below the one this click started, not an
        // earlier one.
        shadowOf(from).clearNextStartedActivities();
        // performClick returns true only when a click listener ran, so a view without one fails
        // here.
        assertTrue(clicked.performClick());
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing opened", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The screen is built from the recorded intent and taken through create, start and resume;
        // it is not the activity Android itself would start.
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
