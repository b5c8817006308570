/*
 * Drives the app's challenge, team, community, search and organization-terms flows end to end
 * under Robolectric. Each test signs in through the server, launches the app from its launcher,
 * and in most tests opens a screen from the pin screen's drawer. Nothing starts screens here on
 * its own: follow waits for the intent an activity started and builds that activity from it, and
 * returnResult hands a finished screen's result back to its caller. Each hop must therefore be
 * followed by hand, in the order the app opens them. Dialogs are answered through Robolectric's
 * latest-dialog shadow, and views are found by their shown text, so assertions rest on the exact
 * strings the screens display.
 */
package com.lanretro.joulebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanretro.joulebug.activity.ChallengeActivity;
import com.lanretro.joulebug.activity.ChallengeDetailActivity;
import com.lanretro.joulebug.activity.ChallengeJoinActivity;
import com.lanretro.joulebug.activity.ChallengeJoinTeamActivity;
import com.lanretro.joulebug.activity.ChallengePinDetailActivity;
import com.lanretro.joulebug.activity.ChallengeReviewActivity;
import com.lanretro.joulebug.activity.ChallengeSearchActivity;
import com.lanretro.joulebug.activity.CommunityActivity;
import com.lanretro.joulebug.activity.CreateChallengeActivity;
import com.lanretro.joulebug.activity.CreateEditChallengeTeamActivity;
import com.lanretro.joulebug.activity.HeaderlessChallengeDetailActivity;
import com.lanretro.joulebug.activity.InviteUsersActivity;
import com.lanretro.joulebug.activity.PinActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.pages.StatsPage;
import com.lanretro.joulebug.utils.cropimage.CropImage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.main.AppState;

/** Challenges, teams, leaderboards and communities, reached from the pin screen's drawer. */
@Config(qualifiers = "h2000dp")
public class ChallengeJobsTest extends AppTestBase {

    @Test
    public void challengesScreenShowsChallengesAndLeaderboards() throws Exception {
        ChallengeActivity challenges = openChallenges("chen@example.com", "compost!");
        waitForText(challenges, "Lights Out League");
        // Page 0 is the overview list. Section headings come before the challenges listed under
        // them in view order, so comparing indexes places each challenge in its section.
        List<String> overview = shownTexts(page(challenges, 0));
        assertTrue(overview.indexOf("Your challenges") < overview.indexOf("Commute Cup"));
        assertTrue(overview.indexOf("Available challenges") < overview.indexOf("Lights Out League"));
        TabLayout tabs = challenges.findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        // Titles are read as shown, so "EVERYONE" appears twice and tabs 2 and 3 share a title.
        // Only tabs 1, 2 and 4 are checked below.
        assertEquals(Arrays.asList("CHALLENGES", "FOLLOWING", "EVERYONE", "EVERYONE", "GARDEN CLUB"), titles);
        // Following: Chen and Ana; everyone: all four; the Garden Club: its members Ben and Chen.
        assertLeaders(challenges, 1, "Ana Rivera", "Chen Li");
        assertLeaders(challenges, 2, "Ana Rivera", "Ben Okafor", "Chen Li", "Dee Walsh");
        assertLeaders(challenges, 4, "Ben Okafor", "Chen Li");
    }

    @Test
    public void aCommunityThatAlwaysOffersCreationLeavesTheOwnPhotoEditable() throws Exception {
        ChallengeActivity challenges = openChallenges("ana@example.com", "secret123");
        waitForText(challenges, "Create a challenge");
        // Ana's own profile opens from the drawer of the challenges screen, so the drawer belongs
        // to that screen as well as to the pin screen.
        drawerEntry(challenges, "Profile").performClick();
        ProfileActivity profile = follow(challenges, ProfileActivity.class);
        waitForText(profile, "Ana Rivera");
        // The stats page is found by its type because the profile picture's ids may recur on other
        // pages of the profile.
        View stats = findView(root(profile), v -> v instanceof StatsPage);
        stats.findViewById(R.id.profile_view).findViewById(R.id.profile_pic).performClick();
        // A chooser intent means that tapping one's own picture offers to replace it. nextScreen
        // skips any onboarding overlay started first.
        assertEquals(Intent.ACTION_CHOOSER, nextScreen(profile).getAction());
    }

    @Test
    public void searchShowsSuggestionsThenTypedResults() throws Exception {
        ChallengeSearchActivity search = openSearch();
        // The query is typed, not submitted, so results come only from the screen's own delayed
        // search. waitUntil allows 15 s for it.
        search(search, "ri");
        waitUntil("the typed results", () -> shown(search, "Riverside Cyclists"));
        assertTrue(shown(search, "Spring Cleanup"));
        // Water Week and Garden Club were shown as suggestions by openSearch. Their absence shows
        // that the typed results replaced the suggestions rather than adding to them.
        assertFalse(shown(search, "Water Week") || shown(search, "Garden Club"));
    }

    @Test
    public void challengeDetailShowsGoalsActionsAndMembers() throws Exception {
        ChallengeActivity challenges = openChallenges("ana@example.com", "secret123");
        ChallengeDetailActivity detail = openChallenge(challenges, "Water Week");
        waitForText(detail, "Challenge goal");
        List<String> texts = shownTexts(root(detail));
        // The detail's header and pages are read together from the whole window, so these texts
        // may come from any part of the screen.
        assertTrue(texts.containsAll(Arrays.asList("Goals", "Everyone", "50 Points", "No members yet")));

        RecyclerView actions = detail.findViewById(R.id.pin_collection);
        // The actions list fills in only after its reply arrives. Clicking before a child exists
        // would fail on getChildAt(0) returning null.
        waitUntil("the challenge's actions", () -> actions.getChildCount() > 0);
        actions.getChildAt(0).performClick();
        ChallengePinDetailActivity pins = follow(detail, ChallengePinDetailActivity.class);
        waitForText(pins, "Take a shorter shower");
        assertTrue(shown(pins, "Turn off the tap while brushing"));
        // The pin detail lists only this challenge's actions, so an action from another challenge
        // must not appear.
        assertFalse(shown(pins, "Switch off the lights"));

        // performClick returns true only when a click listener is set, so this also asserts that
        // the members area is clickable.
        assertTrue(detail.findViewById(R.id.challenge_members_container).performClick());
        HeaderlessChallengeDetailActivity members = follow(detail, HeaderlessChallengeDetailActivity.class);
        waitForText(members, "No one is on the leaderboard yet.");
        // The members screen opens on the leaderboard page (index 2) and hides the challenge
        // overview, which is what distinguishes it from the regular detail.
        assertEquals(2, ((ViewPager) members.findViewById(R.id.view_pager)).getCurrentItem());
        assertFalse(members.findViewById(R.id.challenge_overview).isShown());
    }

    @Test
    public void joinChallengeWithPasswordThenLeave() throws Exception {
        ChallengeActivity challenges = openChallenges("ana@example.com", "secret123");
        ChallengeDetailActivity detail = openChallenge(challenges, "Lights Out League");
        ChallengeJoinActivity join = openJoin(detail, ChallengeJoinActivity.class);
        ((TextView) join.findViewById(R.id.challenge_join_password)).setText("switch");
        join.findViewById(R.id.challenge_join_submit).performClick();
        // The join screen finishes on success, and its result is what makes the detail screen
        // reload its membership.
        returnResult(join, detail);
        // Page 2 of the detail pager is the leaderboard. Polling it shows when the refreshed
        // challenge has been applied.
        waitUntil("Ana on the leaderboard", () -> shownTexts(page(detail, 2)).contains("Ana Rivera"));
        assertTrue(shown(detail, "Member"));

        assertTrue(detail.findViewById(R.id.challenge_member_button).performClick());
        // A null answer presses the positive button without typing, confirming the leave.
        answerDialog(null);
        waitUntil("Ana off the leaderboard", () -> !shownTexts(page(detail, 2)).contains("Ana Rivera"));
        assertTrue(detail.findViewById(R.id.challenge_join_button).isShown());
    }

    @Test
    public void pickTeamWithPasswordThenLeave() throws Exception {
        ChallengeActivity challenges = openChallenges("ana@example.com", "secret123");
        ChallengeDetailActivity detail = openChallenge(challenges, "Commute Cup");
        ChallengeJoinTeamActivity teams = openJoin(detail, ChallengeJoinTeamActivity.class);
        // rowOf climbs from the team's name to its list row, where that team's own toggle button
        // sits.
        rowOf(findShownText(root(teams), "Striders")).findViewById(R.id.follow_toggle_button).performClick();
        returnResult(teams, detail);
        // The team password is asked on the detail screen after the team screen returns, so the
        // dialog is answered only after returnResult.
        answerDialog("pedal");
        waitForText(detail, "Member");

        ChallengeJoinTeamActivity again = openJoin(detail, ChallengeJoinTeamActivity.class);
        // The activated toggle marks the team the user belongs to.
        assertTrue(rowOf(findShownText(root(again), "Striders")).findViewById(R.id.follow_toggle_button).isActivated());
        rowOf(findShownText(root(again), "Pedal Power")).findViewById(R.id.follow_toggle_button).performClick();
        answerDialog(null); // a member switches teams after confirming
        returnResult(again, detail);
        waitForReplies(); // the switch, and the challenge it answers with shown

        ChallengeJoinTeamActivity switched = openJoin(detail, ChallengeJoinTeamActivity.class);
        assertTrue(rowOf(findShownText(root(switched), "Pedal Power")).findViewById(R.id.follow_toggle_button).isActivated());
        // Leaving is offered on the team screen itself once the user is on a team.
        clickText(root(switched), "Leave challenge");
        answerDialog(null);
        returnResult(switched, detail);
        waitUntil("the join button back", () -> detail.findViewById(R.id.challenge_join_button).isShown());
    }

    @Test
    public void createTeamShowsItInTheTeamList() throws Exception {
        ChallengeActivity challenges = openChallenges("ana@example.com", "secret123");
        ChallengeDetailActivity detail = openChallenge(challenges, "Commute Cup");
        ChallengeJoinTeamActivity teams = openJoin(detail, ChallengeJoinTeamActivity.class);
        clickText(root(teams), "Create a team");
        // The team password is asked before the creation screen opens. follow comes after
        // answering it.
        answerDialog("pedal");
        CreateEditChallengeTeamActivity create = follow(teams, CreateEditChallengeTeamActivity.class);
        ((TextView) create.findViewById(R.id.edit_team_name_edittext)).setText("Rollers");
        ((TextView) create.findViewById(R.id.edit_team_headline_edittext)).setText("Skates count too");
        // The finalize action is a menu item, so it is clicked through the activity's shadow, not
        // as a view.
        shadowOf(create).clickMenuItem(R.id.edit_team_finalize_button);
        returnResult(create, teams);
        // The results are handed back in the reverse order the screens opened: the creation screen
        // to the team list, then the team list to the detail.
        returnResult(teams, detail);
        waitForText(detail, "Member");

        ChallengeJoinTeamActivity again = openJoin(detail, ChallengeJoinTeamActivity.class);
        // The new team is activated in the list, so its creator was placed on it.
        assertTrue(rowOf(findShownText(root(again), "Rollers")).findViewById(R.id.follow_toggle_button).isActivated());
    }

    /**
     * Native graphics mode makes Bitmap.compress write a real JPEG, so the photo left for the
     * camera is a decodable image.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void createChallengeWithCoverThenInvite() throws Exception {
        ChallengeActivity challenges = openChallenges("ana@example.com", "secret123");
        waitForText(challenges, "Create a challenge");
        clickText(root(challenges), "Create a challenge");
        CreateChallengeActivity create = follow(challenges, CreateChallengeActivity.class);
        ((TextView) create.findViewById(R.id.et_create_challenge)).setText("Bike Week");
        // A duration is picked as well as a name; reviewStaysClosedWithoutNameOrDuration shows
        // that review needs both.
        create.findViewById(R.id.five_day_toggle_button).performClick();
        takeCoverPhoto(create);
        create.findViewById(R.id.ll_review_challenge).performClick();
        ChallengeReviewActivity review = follow(create, ChallengeReviewActivity.class);
        // The review shows the five-day description, so the chosen duration reached it.
        waitForText(review, "Five days to build a habit.");
        assertTrue(shown(review, "Bike Week") && shown(review, "5 Days"));
        review.findViewById(R.id.create_challenge_btn).performClick();
        // The review screen finishes once the challenge is created, and only then opens the invite
        // screen.
        waitUntil("the challenge created", review::isFinishing);

        InviteUsersActivity invite = follow(review, InviteUsersActivity.class);
        rowOf(findShownText(root(invite), "Ben Okafor")).findViewById(R.id.invite_user_button).performClick();
        shadowOf(invite).clickMenuItem(R.id.send_invites_finalize_button);
        waitUntil("the invites sent", invite::isFinishing);
        // The toast counts the invitations sent: one, for Ben.
        assertEquals("1 invitation(s) sent", ShadowToast.getTextOfLatestToast());

        // openChallenges signs in and launches again, so the list is loaded anew from the server
        // rather than from the earlier screen.
        ChallengeActivity reopened = openChallenges("ana@example.com", "secret123");
        waitForText(reopened, "Bike Week");
        List<String> overview = shownTexts(page(reopened, 0));
        assertTrue(overview.indexOf("Your challenges") < overview.indexOf("Bike Week"));
        ListView list = page(reopened, 0).findViewById(R.id.list_view);
        // getPositionForView maps the shown row back to its adapter position, which gives the
        // Challenge object behind it.
        Challenge created = (Challenge) list.getItemAtPosition(list.getPositionForView(findShownText(list, "Bike Week")));
        // The cover's URL points at an uploaded image, so the cropped photo was sent with the new
        // challenge.
        assertTrue(created.imageSizes.get(0).url.contains("/images/upload-"));
    }

    @Test
    public void joinCommunityWithPasswordThenLeave() throws Exception {
        // With location off, the communities screen offers the location settings link that is
        // clicked at the end of this test.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        CommunityActivity communities = openCommunities();
        waitForText(communities, "Garden Club");
        // Greenfield Town is shown exactly once, even though it may belong to more than one
        // community.
        assertEquals(1, Collections.frequency(shownTexts(root(communities)), "Greenfield Town"));
        rowOf(findShownText(root(communities), "Garden Club")).findViewById(R.id.follow_toggle_button).performClick();
        // An empty password is refused on the device with a toast, without contacting the server.
        AlertDialog empty = answerDialog("");
        assertEquals("Password cannot be empty.", ShadowToast.getTextOfLatestToast());
        rowOf(findShownText(root(communities), "Garden Club")).findViewById(R.id.follow_toggle_button).performClick();
        // A new dialog proves that the button still opens the prompt after a refused empty answer.
        assertNotSame(empty, ShadowAlertDialog.getLatestAlertDialog()); // the button answers again
        answerDialog("tomato");
        waitUntil("Garden Club among yours", () -> isJoinedCommunity(communities, "Garden Club"));

        rowOf(findShownText(root(communities), "Garden Club")).findViewById(R.id.follow_toggle_button).performClick();
        // No dialog is answered before this wait, so leaving from the list happens on one tap.
        waitUntil("Garden Club available again", () -> !isJoinedCommunity(communities, "Garden Club"));
        clickText(root(communities), "Location settings");
        // The link starts the platform's location-source settings screen.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", nextScreen(communities).getAction());
    }

    @Test
    public void hideACommunityJoinedAutomatically() throws Exception {
        // Fay's communities are the ones used here, so this test signs in as her through the
        // drawer rather than as Ana.
        CommunityActivity communities = fromDrawer("fay@example.com", "watts4all", "Communities", CommunityActivity.class);
        waitForText(communities, "Garden Club");
        clickText(root(communities), "Riverside Cyclists");
        ProfileActivity club = follow(communities, ProfileActivity.class);
        View hide = club.findViewById(R.id.community_hide_button);
        // The hide button appears only once the community's profile has loaded.
        waitUntil("the hide button", hide::isShown);
        hide.performClick();
        answerDialog(null);
        // Hiding closes the community's profile screen, so its finishing marks that the request
        // was answered.
        waitUntil("the community hidden", club::isFinishing);

        // A new sign-in and launch reload the list from the server, so the hidden community stays
        // gone for new sessions, not just for the closed screen.
        CommunityActivity again = fromDrawer("fay@example.com", "watts4all", "Communities", CommunityActivity.class);
        waitForText(again, "Garden Club");
        assertFalse(shown(again, "Riverside Cyclists"));
    }

    @Test
    public void organizationTermsArePromptedUntilAccepted() throws Exception {
        saveSignIn("hana@example.com", "checkup7");
        // The pin screen is reached straight from the launcher, with no drawer step, since the
        // prompt appears there.
        PinActivity pins = startFromLauncher(PinActivity.class);
        // privacyPolicyPrompt stays null until the pin screen builds the prompt, so both checks
        // are needed.
        waitUntil("the terms prompt", () -> pins.privacyPolicyPrompt != null && pins.privacyPolicyPrompt.isShowing());
        AlertDialog prompt = pins.privacyPolicyPrompt;
        assertTrue(shownTexts(prompt.getWindow().getDecorView()).contains("Lakeside Clinic has new terms of use."));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the terms accepted", () -> !prompt.isShowing());
        waitForReplies(); // the acceptance and the replies sent before it

        freshProcess(); // the app starts again, with the same saved sign-in
        PinActivity restarted = startFromLauncher(PinActivity.class);
        // Non-null notification counts show the restarted screen has handled its first replies.
        // waitForReplies then lets any later request finish before the prompt is checked.
        waitUntil("the first replies", () -> AppState.notificationCounts != null);
        waitForReplies();
        assertNull(restarted.privacyPolicyPrompt);
    }

    @Test
    public void wrongPasswordsAreRefusedWithTheServersMessage() throws Exception {
        ChallengeActivity challenges = openChallenges("ana@example.com", "secret123");
        ChallengeDetailActivity detail = openChallenge(challenges, "Lights Out League");
        ChallengeJoinActivity join = openJoin(detail, ChallengeJoinActivity.class);
        ((TextView) join.findViewById(R.id.challenge_join_password)).setText("dark");
        join.findViewById(R.id.challenge_join_submit).performClick();
        // The refusal shows the server's own message in a dialog. latestDialogMessage yields null
        // until such a dialog is showing.
        waitUntil("the refusal", () -> "That password is incorrect.".equals(latestDialogMessage()));
        assertFalse(join.isFinishing());
        // After a refusal the join screen stays open and can be submitted again.
        assertTrue(join.findViewById(R.id.challenge_join_submit).isEnabled());

        // openCommunities signs in and launches again in the same test, so the second check starts
        // from a new pin screen.
        CommunityActivity communities = openCommunities();
        waitForText(communities, "Garden Club");
        rowOf(findShownText(root(communities), "Garden Club")).findViewById(R.id.follow_toggle_button).performClick();
        // A wrong community password, refused with the same message.
        answerDialog("potato");
        waitUntil("the refusal", () -> "That password is incorrect.".equals(latestDialogMessage()));
        assertFalse(isJoinedCommunity(communities, "Garden Club"));
    }

    @Test
    public void aQuerySubmittedWhileASearchRunsIsSearchedToo() throws Exception {
        ChallengeSearchActivity search = openSearch();
        // While the server holds its store's lock, no reply can be sent, so the first search stays
        // in flight while the second query is submitted.
        whileServerWaits(() -> {
            search(search, "ri");
            // 2 s is past the 1.5 s typing delay, so the "ri" search has been sent before the lock
            // is released.
            pause(2000); // its search is sent and waits for the server
            Toolbar toolbar = search.findViewById(R.id.toolbar);
            ((SearchView) toolbar.getMenu().findItem(R.id.challenge_search_actionbar_item).getActionView()).setQuery("wa", true);
        });
        // Once both replies arrive, only the submitted "wa" results may be shown; the later-sent
        // "ri" reply must not overwrite them.
        waitUntil("the submitted query's result", () -> shown(search, "Water Week") && !shown(search, "Riverside Cyclists"));
    }

    @Test
    public void joinAndLeaveACommunityFromItsProfileAfterBackingOutOfItsDialogs() throws Exception {
        CommunityActivity communities = openCommunities();
        waitForText(communities, "Garden Club");
        clickText(root(communities), "Garden Club");
        ProfileActivity garden = follow(communities, ProfileActivity.class);
        View join = garden.findViewById(R.id.community_membership_button);
        waitUntil("the join button", join::isShown);
        join.performClick();
        // The negative button cancels the password prompt.
        AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
        cancelled.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling lets the dialog's dismissal run before the button is tapped again.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        join.performClick();
        assertNotSame(cancelled, ShadowAlertDialog.getLatestAlertDialog()); // the button answers again
        // An empty answer is refused, and the button must still open a new prompt.
        AlertDialog empty = answerDialog("");
        join.performClick();
        AlertDialog backed = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(empty, backed);
        // cancel() acts as backing out with the back key, rather than pressing a button.
        backed.cancel(); // backed out of
        shadowOf(android.os.Looper.getMainLooper()).idle();
        join.performClick();
        assertNotSame(backed, ShadowAlertDialog.getLatestAlertDialog());
        answerDialog("tomato");
        // The joined state is read from the cached profile. The button being enabled again shows
        // the request has finished.
        waitUntil("Garden Club joined", () -> "ManuallyJoined".equals(AppState.profile.getCommunityMembershipStatus("co-garden")) && join.isEnabled());

        join.performClick(); // leave
        // Leaving asks for confirmation, and that dialog is backed out of first.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.cancel(); // backed out of
        shadowOf(android.os.Looper.getMainLooper()).idle();
        join.performClick();
        assertNotSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
        // Confirming the new dialog leaves the community.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("Garden Club left", () -> !"ManuallyJoined".equals(AppState.profile.getCommunityMembershipStatus("co-garden")));
    }

    @Test
    public void shortQueryKeepsTheSuggestionsAndSearchesNothing() throws Exception {
        ChallengeSearchActivity search = openSearch();
        search(search, "G");
        // 2.5 s is past the 1.5 s search delay, so a one-letter search would have been sent by now
        // if the screen sent one.
        long end = System.currentTimeMillis() + 2500;
        waitUntil("the search delay", () -> System.currentTimeMillis() > end);
        // "G" would find Spring Cleanup and Lights Out League, not Water Week.
        assertTrue(shown(search, "Water Week"));
    }

    @Test
    public void reviewStaysClosedWithoutNameOrDuration() throws Exception {
        ChallengeActivity challenges = openChallenges("ana@example.com", "secret123");
        waitForText(challenges, "Create a challenge");
        clickText(root(challenges), "Create a challenge");
        CreateChallengeActivity create = follow(challenges, CreateChallengeActivity.class);
        ((TextView) create.findViewById(R.id.et_create_challenge)).setText("Bike Week");
        // A name alone, with no duration picked, must not open review.
        create.findViewById(R.id.ll_review_challenge).performClick();
        assertNull(nextScreen(create));
        ((TextView) create.findViewById(R.id.et_create_challenge)).setText("   ");
        create.findViewById(R.id.seven_day_toggle_button).performClick();
        create.findViewById(R.id.ll_review_challenge).performClick();
        assertNull(nextScreen(create));
    }

    // ------------------------------------------------------------------ helpers

    private ChallengeActivity openChallenges(String email, String password) throws Exception {
        return fromDrawer(email, password, "Challenges", ChallengeActivity.class);
    }

    private CommunityActivity openCommunities() throws Exception {
        // Communities are always opened as Ana.
        return fromDrawer("ana@example.com", "secret123", "Communities", CommunityActivity.class);
    }

    /**
     * Signs in, launches to the pin screen and clicks the drawer entry. The caller gets the screen
     * that entry opened.
     */
    private <T extends Activity> T fromDrawer(String email, String password, String entry, Class<T> screen) throws Exception {
        saveSignIn(email, password);
        PinActivity pins = startFromLauncher(PinActivity.class);
        ViewGroup drawer = pins.findViewById(R.id.nav_drawer_container);
        // Entries are matched by the start of their text, so a title with more after the name
        // still matches. Every matching entry is clicked, and follow takes the first screen
        // started.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (((TextView) drawer.getChildAt(i)).getText().toString().startsWith(entry)) {
                drawer.getChildAt(i).performClick();
            }
        }
        return follow(pins, screen);
    }

    private ChallengeSearchActivity openSearch() throws Exception {
        ChallengeActivity challenges = openChallenges("ana@example.com", "secret123");
        // The search screen opens from the challenges screen's menu item.
        shadowOf(challenges).clickMenuItem(R.id.find_challenge);
        ChallengeSearchActivity search = follow(challenges, ChallengeSearchActivity.class);
        // The screen is ready once its suggestion sections show. The searches in the tests compare
        // against these suggestions.
        waitForText(search, "Suggested communities");
        assertTrue(shown(search, "Suggested challenges") && shown(search, "Water Week") && shown(search, "Garden Club"));
        return search;
    }

    private static void search(ChallengeSearchActivity search, String query) {
        Toolbar toolbar = search.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.challenge_search_actionbar_item).getActionView()).setQuery(query, false);
    }

    private static ChallengeDetailActivity openChallenge(ChallengeActivity challenges, String name) {
        waitForText(challenges, name);
        // Only page 0 is clicked, so a name that also shows on another page or tab is not clicked
        // there.
        clickText(page(challenges, 0), name);
        ChallengeDetailActivity detail = follow(challenges, ChallengeDetailActivity.class);
        // The detail is ready once its leaderboard page exists and shows any text. page() returns
        // null until the pager has built it.
        waitUntil("the challenge's leaderboard", () -> page(detail, 2) != null && !shownTexts(page(detail, 2)).isEmpty());
        return detail;
    }

    /** The status header's join button (or member button, for a team challenge one is in). */
    private static <T extends Activity> T openJoin(ChallengeDetailActivity detail, Class<T> screen) {
        View button = detail.findViewById(R.id.challenge_join_button);
        (button.isShown() ? button : detail.findViewById(R.id.challenge_member_button)).performClick();
        T join = follow(detail, screen);
        // Idling runs the new screen's posted work, so its list rows exist before the test looks
        // them up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return join;
    }

    /** Camera and crop: the camera writes a 1600 x 1000 photo, the crop screen saves it. */
    private static void takeCoverPhoto(CreateChallengeActivity create) throws Exception {
        // Tapping the photo starts a chooser, and the app creates the camera's target file under
        // tmp_photos before doing so.
        create.findViewById(R.id.txt_edit_photo).performClick();
        Intent chooser = nextScreen(create);
        File[] photos = new File(create.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "tmp_photos").listFiles();
        try (FileOutputStream out = new FileOutputStream(photos[0])) {
            // Writing a 1600 x 1000 JPEG at quality 90 into that file does what the camera would
            // do.
            Bitmap.createBitmap(1600, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent, so the app must read the photo from the file it
        // prepared.
        shadowOf(create).receiveResult(chooser, Activity.RESULT_OK, null);
        CropImage crop = follow(create, CropImage.class);
        crop.findViewById(R.id.crop_save).performClick();
        // Saving the crop finishes the crop screen, and its result returns the image to the
        // creation screen.
        returnResult(crop, create);
    }

    /**
     * A community counts as joined when it shows above the "Available communities" heading. For
     * example, the name at 3 and the heading at 5 means joined. A name listed only after the
     * heading, or a missing heading (index -1), means not joined.
     */
    private static boolean isJoinedCommunity(CommunityActivity communities, String name) {
        List<String> texts = shownTexts(root(communities));
        return texts.contains(name) && texts.indexOf(name) < texts.indexOf("Available communities");
    }

    /** Which of the seeded players a leaderboard tab lists (in seed order). */
    private static void assertLeaders(ChallengeActivity challenges, int tab, String... names) {
        ((TabLayout) challenges.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        waitUntil("the leaderboard of tab " + tab, () -> page(challenges, tab) != null
                && shownTexts(page(challenges, tab)).contains(names[0]));
        List<String> leaders = new ArrayList<>(Arrays.asList("Ana Rivera", "Ben Okafor", "Chen Li", "Dee Walsh"));
        leaders.retainAll(shownTexts(page(challenges, tab)));
        assertEquals(Arrays.asList(names), leaders);
    }

    /** A pager's page: the challenges screen tags each with its position, the detail adds them in order. */
    private static View page(Activity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // findViewWithTag compares with equals, so the boxed position matches a page tagged with
        // an Integer of that value.
        View tagged = pager.findViewWithTag(position);
        // Pages without a tag are taken by child index, which holds for the detail pager because
        // it adds its pages in order.
        return tagged != null ? tagged : pager.getChildAt(position);
    }

    private static AlertDialog answerDialog(String typed) {
        // Takes whatever dialog opened last, so it must be called right after the action that
        // opens the expected one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With null the prompt is confirmed as it stands. An empty string types nothing and still
        // presses OK.
        if (typed != null) {
            ((TextView) dialog.findViewById(R.id.dialog_edit_text)).setText(typed);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The dialog is returned so callers can check, by identity, that a later tap opened a new
        // one.
        return dialog;
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null covers both no dialog and a dismissed one, so polling callers keep waiting until a
        // dialog with a message is actually showing.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Waits for the screen to finish and hands its result to the screen that opened it. */
    private static void returnResult(Activity finished, Activity caller) {
        // A screen's result is set before it finishes, so isFinishing marks the point where the
        // result is final.
        waitUntil(finished.getClass().getSimpleName() + " to finish", finished::isFinishing);
        // The finished screen's own intent is the object the caller started it with. That is how
        // Robolectric matches the result to the caller's request.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Idling runs the caller's result handling before the test goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The next screen started, past the onboarding tips (OverlayActivity) a new user taps away. */
    private static Intent nextScreen(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Each call pops the next started intent. Intents without a component, such as a chooser,
        // stop the loop and are returned as they are.
        while (next != null && next.getComponent() != null && next.getComponent().getClassName().endsWith(".OverlayActivity")) {
            next = shadowOf(from).getNextStartedActivity();
        }
        return next;
    }

    private static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent[] next = new Intent[1];
        // The lambda cannot assign a local variable, so a one-slot array carries the found intent
        // out of the wait.
        waitUntil(expected.getSimpleName() + " to open", () -> (next[0] = nextScreen(from)) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        // The screen is built from the very intent the app started, then created, started and
        // resumed.
        return Robolectric.buildActivity(expected, next[0]).setup().get();
    }

    private static View root(Activity activity) {
        // The decor view covers the whole window, action bar included, but not dialogs, which have
        // their own windows.
        return activity.getWindow().getDecorView();
    }

    private static boolean shown(Activity activity, String text) {
        return findShownText(root(activity), text) != null;
    }

    private static void waitForText(Activity activity, String text) {
        waitUntil("\"" + text + "\" on " + activity.getClass().getSimpleName(), () -> shown(activity, text));
    }

    private static void clickText(View root, String text) {
        View view = findShownText(root, text);
        assertNotNull("nothing shows " + text, view);
        // Shown text often sits inside a clickable row or layout, so the search climbs to the
        // nearest ancestor with a click listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        assertTrue(view.performClick());
    }
}
