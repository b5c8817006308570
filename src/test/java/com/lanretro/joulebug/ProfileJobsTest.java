/*
 * Robolectric tests of the profile side: own and other profiles, a trophy redeemed once that stays
 * redeemed after a restart, following from lists and from name search, finding friends through
 * Facebook and Twitter pointed at the test server, and community invites. A tall 1200dp screen is
 * configured. Navigation taps a view by its shown text, then next takes the intent that tap
 * started, asserts its target class and builds that activity by hand. The Facebook token, graph
 * URL, Twitter session and Twitter base URL are static, so they are cleared after every test.
 */
package com.lanretro.joulebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.lanretro.joulebug.activity.CommunityActivity;
import com.lanretro.joulebug.activity.FeedActivity;
import com.lanretro.joulebug.activity.FindFriendsActivity;
import com.lanretro.joulebug.activity.FindViaSearchActivity;
import com.lanretro.joulebug.activity.FindViaSocialActivity;
import com.lanretro.joulebug.activity.FollowActivity;
import com.lanretro.joulebug.activity.InviteUsersActivity;
import com.lanretro.joulebug.activity.NotificationActivity;
import com.lanretro.joulebug.activity.PinActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.activity.TrophyCaseFullViewActivity;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

/** The profile screens' jobs: stats, trophy case, follows, finding and inviting friends. */
@Config(qualifiers = "h1200dp")
public class ProfileJobsTest extends AppTestBase {

    @After
    public void signOutOfFacebookAndTwitter() {
        // These setters keep their values for the whole process, so a test that points them at the
        // test server would otherwise affect later tests.
        AccessToken.setCurrentAccessToken(null);
        GraphRequest.setGraphUrl(null);
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
        TwitterApiClient.setBaseUrl(null);
    }

    @Test
    public void ownAndOtherProfilesShowStatsTrophiesAndBuzzes() throws Exception {
        ProfileActivity own = openOwnProfile("ana@example.com", "secret123");
        List<String> shown = shownTexts(own.getWindow().getDecorView());
        // A count and its label share one text view, separated by a newline.
        assertTrue(shown.toString(), shown.containsAll(List.of("Ana Rivera", "Trying to waste a little less every day.",
                "2\nFollowers", "1\nFollowing", "STATS", "TROPHY CASE", "BUZZ")));
        // Pager index 2 is the buzz page; going back to index 0 brings the follow buttons into
        // view.
        page(own, 2);
        waitUntil("her own buzz", () -> shownTexts(own.getWindow().getDecorView()).contains("Lights off all evening, candles on."));
        page(own, 0);
        own.findViewById(R.id.following_button).performClick();
        FollowActivity following = next(own, FollowActivity.class);
        click(following, "Ben Okafor");
        ProfileActivity ben = next(following, ProfileActivity.class);
        // The other profile must show the follow button already set to Following and its own
        // follower count.
        waitUntil("Ben's profile, followed", () -> shownTexts(ben.getWindow().getDecorView())
                .containsAll(List.of("Cycling to work since spring.", "Following", "1\nFollowers")));
    }

    @Test
    public void badgeRedeemedOnceStaysRedeemedAfterRestart() throws Exception {
        TrophyCaseFullViewActivity badge = openBadge(openOwnProfile("ben@example.com", "bikes4ever"), "b-pedal");
        // The badge is found by its database tag; the redeem text opens a confirming dialog.
        click(badge, "Redeem to collect your reward.");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the badge redeemed", () -> shownTexts(badge.getWindow().getDecorView()).contains("Reward collected."));
        assertFalse(badge.findViewById(R.id.fullscreen_redeem).isEnabled());
        // After freshProcess the app starts again from the launcher without a new saveSignIn, so
        // the redeemed state must come back from what was kept.
        freshProcess();
        TrophyCaseFullViewActivity again = openBadge(open(startFromLauncher(PinActivity.class), "Profile", ProfileActivity.class), "b-pedal");
        List<String> shown = shownTexts(again.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Reward collected.") && !again.findViewById(R.id.fullscreen_redeem).isEnabled());
    }

    @Test
    public void followAndUnfollowFromTheFollowersList() throws Exception {
        ProfileActivity own = openOwnProfile("ana@example.com", "secret123");
        own.findViewById(R.id.followers_button).performClick();
        FollowActivity followers = next(own, FollowActivity.class);
        assertTrue(shownTexts(followers.getWindow().getDecorView()).containsAll(List.of("Followers", "Ben Okafor", "Chen Li")));
        click(followers, "Chen Li");
        ProfileActivity chen = next(followers, ProfileActivity.class);
        View root = chen.getWindow().getDecorView();
        // Before following, the button reads Follow and the count is 2.
        waitUntil("Chen's profile", () -> shownTexts(root).containsAll(List.of("Follow", "2\nFollowers")));
        chen.findViewById(R.id.follow_button).performClick();
        // The count of 3 is waited for after the tap, so it is the value the profile shows after
        // following, not a local guess.
        waitUntil("the server's follower count", () -> shownTexts(root).containsAll(List.of("Following", "3\nFollowers")));
        chen.findViewById(R.id.follow_button).performClick();
        waitUntil("the unfollow", () -> shownTexts(root).containsAll(List.of("Follow", "2\nFollowers")));
    }

    @Test
    public void followingSomeoneFoundByNameListsThemAndTheirBuzzes() throws Exception {
        saveSignIn("ana@example.com", "secret123");
        PinActivity pins = startFromLauncher(PinActivity.class);
        FindViaSearchActivity search = searchScreen(pins);
        searchField(search).setQuery("Dee", true);
        waitUntil("Dee in the results", () -> shownTexts(search.getWindow().getDecorView()).contains("Dee Walsh"));
        ((View) findText(search.getWindow().getDecorView(), "Dee Walsh").getParent())
                .findViewById(R.id.follow_toggle_button).performClick();
        FeedActivity feed = open(pins, "Feed", FeedActivity.class);
        // The feed's second page is where the followed person's buzz must appear.
        page(feed, 1);
        waitUntil("Dee's buzz in the feed", () -> shownTexts(feed.getWindow().getDecorView())
                .contains("Whole class brought refillable bottles today!"));
        ProfileActivity own = open(pins, "Profile", ProfileActivity.class);
        // Following goes from one to two once the search result has been followed.
        waitUntil("two followed", () -> shownTexts(own.getWindow().getDecorView()).contains("2\nFollowing"));
        own.findViewById(R.id.following_button).performClick();
        assertTrue(shownTexts(next(own, FollowActivity.class).getWindow().getDecorView()).contains("Dee Walsh"));
    }

    @Test
    public void aNameSubmittedWhileASearchRunsIsSearchedToo() throws Exception {
        saveSignIn("ana@example.com", "secret123");
        FindViaSearchActivity search = searchScreen(startFromLauncher(PinActivity.class));
        whileServerWaits(() -> {
            // Passing false only sets the text, which still starts a search; the second query is
            // submitted while that one waits.
            searchField(search).setQuery("Chen", false);
            pause(2000); // its search is sent and waits for the server
            searchField(search).setQuery("Dee", true);
        });
        waitUntil("the submitted name's result", () -> shownTexts(search.getWindow().getDecorView()).contains("Dee Walsh"));
    }

    @Test
    public void searchUnderThreeLettersSendsNothing() throws Exception {
        saveSignIn("ana@example.com", "secret123");
        FindViaSearchActivity search = searchScreen(startFromLauncher(PinActivity.class));
        searchField(search).setQuery("De", false);
        // After two seconds with a two-letter query the screen must still show its prompt and no
        // result.
        Thread.sleep(2000);
        waitUntil("the typing prompt", () -> shownTexts(search.getWindow().getDecorView()).contains("Search for people"));
        assertFalse(shownTexts(search.getWindow().getDecorView()).contains("Dee Walsh"));
    }

    @Test
    public void findFriendsViaFacebookListsFriendsWhoPlay() throws Exception {
        saveSignIn("ana@example.com", "secret123");
        // The token grants user_friends and expires at Long.MAX_VALUE, so it is never treated as
        // expired; the graph URL sends the friends query to the test server.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-ana", List.of("user_friends"), new Date(Long.MAX_VALUE)));
        GraphRequest.setGraphUrl(server.baseUrl());
        FindFriendsActivity find = findFriends(startFromLauncher(PinActivity.class));
        find.findViewById(R.id.find_via_facebook).performClick();
        FindViaSocialActivity social = next(find, FindViaSocialActivity.class);
        waitUntil("Dee, a Facebook friend", () -> shownTexts(social.getWindow().getDecorView()).contains("Dee Walsh"));
    }

    @Test
    public void findFriendsViaTwitterListsALinkedFriendWhoPlays() throws Exception {
        saveSignIn("ana@example.com", "secret123");
        // An active session plus a base URL pointed at the test server make the Twitter friend
        // lookup go there.
        TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession(new TwitterAuthToken("tw-ana", "secret"), 41, "ana"));
        TwitterApiClient.setBaseUrl(server.baseUrl());
        FindFriendsActivity find = findFriends(startFromLauncher(PinActivity.class));
        find.findViewById(R.id.find_via_twitter).performClick();
        FindViaSocialActivity social = next(find, FindViaSocialActivity.class);
        waitUntil("Fay, a Twitter follower", () -> shownTexts(social.getWindow().getDecorView()).contains("Fay Moreau"));
    }

    @Test
    public void inviteFollowersToCommunityAndShareIt() throws Exception {
        InviteUsersActivity invite = inviteToHerTown();
        invite.findViewById(R.id.challenge_invite_more_friends).performClick();
        // The more-friends button starts a chooser; the share intent is wrapped inside it under
        // EXTRA_INTENT.
        Intent share = shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("Greenfield Town"));
        ((View) findText(invite.getWindow().getDecorView(), "Chen Li").getParent())
                .findViewById(R.id.invite_user_button).performClick();
        shadowOf(invite).clickMenuItem(R.id.send_invites_finalize_button);
        waitUntil("the invites sent", invite::isFinishing);
        // The toast counts the selected invitees; one was selected here.
        assertEquals("1 invitation(s) sent", ShadowToast.getTextOfLatestToast());
        // A fresh process signed in as the invited user checks that the invitation reached them.
        freshProcess();
        saveSignIn("chen@example.com", "compost!");
        PinActivity pins = startFromLauncher(PinActivity.class);
        // The notifications entry is matched by the start of its text, not by its whole text.
        click(pins, findView(pins.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().startsWith("Notifications")));
        NotificationActivity notifications = next(pins, NotificationActivity.class);
        waitUntil("Chen's invitation", () -> shownTexts(notifications.getWindow().getDecorView())
                .contains("Ana Rivera invited you to Greenfield Town"));
    }

    @Test
    public void sendingWithNobodySelectedAsksToSelect() throws Exception {
        InviteUsersActivity invite = inviteToHerTown();
        shadowOf(invite).clickMenuItem(R.id.send_invites_finalize_button);
        // With nobody selected, send opens a dialog titled Select people and the screen stays
        // open.
        assertEquals("Select people", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(invite.isFinishing());
    }

    /** Ana: Communities → her town, Greenfield → Invite people. */
    private InviteUsersActivity inviteToHerTown() throws Exception {
        saveSignIn("ana@example.com", "secret123");
        // Communities, then the town, then Invite people; each step waits for the text it taps
        // next.
        CommunityActivity communities = open(startFromLauncher(PinActivity.class), "Communities", CommunityActivity.class);
        waitUntil("the communities", () -> shownTexts(communities.getWindow().getDecorView()).contains("Greenfield Town"));
        click(communities, "Greenfield Town");
        ProfileActivity town = next(communities, ProfileActivity.class);
        waitUntil("the town's profile", () -> shownTexts(town.getWindow().getDecorView()).contains("Invite people"));
        click(town, "Invite people");
        return next(town, InviteUsersActivity.class);
    }

    private ProfileActivity openOwnProfile(String email, String password) throws Exception {
        saveSignIn(email, password);
        ProfileActivity profile = open(startFromLauncher(PinActivity.class), "Profile", ProfileActivity.class);
        // Points only shows once the profile data has loaded.
        waitUntil("the profile from user/self", () -> shownTexts(profile.getWindow().getDecorView()).contains("Points"));
        return profile;
    }

    /** Own profile → Following → the list's "add friends" → Find friends. */
    private FindFriendsActivity findFriends(PinActivity pins) {
        ProfileActivity own = open(pins, "Profile", ProfileActivity.class);
        // Waiting for the Following count makes sure the profile has loaded before the button is
        // used.
        waitUntil("the profile", () -> shownTexts(own.getWindow().getDecorView()).contains("1\nFollowing"));
        own.findViewById(R.id.following_button).performClick();
        FollowActivity following = next(own, FollowActivity.class);
        // add_friends is a menu item of the following list, clicked through the shadow since no
        // toolbar click is simulated.
        shadowOf(following).clickMenuItem(R.id.add_friends);
        return next(following, FindFriendsActivity.class);
    }

    private FindViaSearchActivity searchScreen(PinActivity pins) {
        FindFriendsActivity find = findFriends(pins);
        find.findViewById(R.id.find_via_search).performClick();
        return next(find, FindViaSearchActivity.class);
    }

    private static SearchView searchField(FindViaSearchActivity search) {
        // The SearchView is the action view of the toolbar's search item, reached through the
        // activity's toolbar field.
        return (SearchView) search.toolbar.getMenu().findItem(R.id.search_actionbar_item).getActionView();
    }

    private static void page(Activity activity, int index) {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(index);
    }

    private TrophyCaseFullViewActivity openBadge(ProfileActivity profile, String badgeId) {
        // Pager index 1 holds the trophy case.
        page(profile, 1);
        // Badges are matched by their TAG_DBID tag, not by any shown text.
        Predicate<View> badge = v -> badgeId.equals(v.getTag(R.id.TAG_DBID));
        waitUntil("the badge", () -> findView(profile.getWindow().getDecorView(), badge) != null);
        findView(profile.getWindow().getDecorView(), badge).performClick();
        return next(profile, TrophyCaseFullViewActivity.class);
    }

    /** Clicks the view showing the text and starts the screen it opens. */
    private static <T extends Activity> T open(Activity from, String text, Class<T> expected) {
        click(from, text);
        return next(from, expected);
    }

    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        // next only looks at the first intent still queued, so an earlier unrelated intent would
        // make the class check fail.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("opened " + next, next != null && expected.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    private static void click(Activity on, String text) {
        // findText may return null; click then fails with the texts that were shown.
        click(on, findText(on.getWindow().getDecorView(), text));
    }

    private static void click(Activity on, View view) {
        // performClick returns false when the view has no click listener, which also fails the
        // assertion.
        assertTrue("not shown in " + shownTexts(on.getWindow().getDecorView()), view != null && view.performClick());
    }
}
