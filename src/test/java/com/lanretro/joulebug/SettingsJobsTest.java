/*
 * Robolectric tests of the account and app-wide screens, each driven the way a user would drive
 * it: save a sign-in, start from the launcher, open the drawer, click rows and buttons, confirm
 * dialogs. Replies from the server come later, so the checks are polled with waitUntil, and some
 * results are read straight from the server with a plain HTTP GET. Each screen change goes through
 * started, which reads the application's queue of started intents in order and drops those of
 * other classes, so every call uses up what it passes over. AppState's profile, token and
 * preferences are shared by all the screens and are read directly by the checks.
 */
package com.lanretro.joulebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.messaging.RemoteMessage;
import com.lanretro.joulebug.activity.ChallengeActivity;
import com.lanretro.joulebug.activity.ChallengeDetailActivity;
import com.lanretro.joulebug.activity.ChooseCommunityOnboarding;
import com.lanretro.joulebug.activity.CommentActivity;
import com.lanretro.joulebug.activity.DevelopmentActivity;
import com.lanretro.joulebug.activity.EnergyActivity;
import com.lanretro.joulebug.activity.FacebookAccountActivity;
import com.lanretro.joulebug.activity.FeedActivity;
import com.lanretro.joulebug.activity.FullScreenPopupActivity;
import com.lanretro.joulebug.activity.ImpactStatsUnitsActivity;
import com.lanretro.joulebug.activity.NewBuzzActivity;
import com.lanretro.joulebug.activity.NotificationActivity;
import com.lanretro.joulebug.activity.OnboardingActivity;
import com.lanretro.joulebug.activity.PinActivity;
import com.lanretro.joulebug.activity.PinDetailActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.activity.PushSettingsActivity;
import com.lanretro.joulebug.activity.SettingsActivity;
import com.lanretro.joulebug.activity.TrophyCaseFullViewActivity;
import com.lanretro.joulebug.activity.TwitterAccountActivity;
import com.lanretro.joulebug.activity.WebBrowserActivity;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.utils.firebase.FirebaseMessageHandler;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import api.WebClient;

import app.main.AppState;
import app.main.AppUtils;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Notifications, push, settings, social accounts, log out, deep links and the developer screen. */
public class SettingsJobsTest extends AppTestBase {

    /**
     * The same text serves as a notification the list must show and as the title of the pushed
     * message.
     */
    private static final String LIKED = "Ben Okafor liked your action";

    @Test
    public void notificationsShowUnreadCountMarkReadAndOpenTheirScreen() throws Exception {
        PinActivity pins = signedIn("ana@example.com", "secret123");
        // Before the list is opened, the drawer entry shows the unread count in parentheses.
        assertEquals("Notifications (1)", drawerEntry(pins, "Notifications").getText().toString());
        NotificationActivity notes = open(pins, drawerEntry(pins, "Notifications"), NotificationActivity.class);
        ListView list = notes.findViewById(R.id.list_view);
        waitUntil("the notifications", () -> shownTexts(list).contains(LIKED));
        // A row counts as unread by its background colour, as the unread helper reads it.
        assertTrue(unread(row(list, LIKED)));
        assertFalse(unread(row(list, "Welcome!")));
        // Opening the list marks everything read, so this screen's own drawer entry loses its
        // count; this is polled because the label changes after the list loads.
        waitUntil("all marked read", () -> "Notifications".contentEquals(drawerEntry(notes, "Notifications").getText()));
        // A refresh reloads the rows, so their read state now comes from the reloaded data.
        pull(notes.findViewById(R.id.swipe_refresh));
        waitUntil("read after a refresh", () -> !unread(row(list, LIKED)));
        // Tapping the liked-action row opens the feed.
        row(list, LIKED).performClick();
        started(FeedActivity.class);
    }

    @Test
    public void aFullPageOfNotificationsLoadsTheNextWhenScrolledToItsEnd() throws Exception {
        PinActivity pins = signedIn("fay@example.com", "watts4all");
        NotificationActivity notes = open(pins, drawerEntry(pins, "Notifications"), NotificationActivity.class);
        ListView list = notes.findViewById(R.id.list_view);
        // Only the first page is waited for; the next page has not been asked for yet.
        waitUntil("the first page", () -> shownTexts(list).contains("Tip 1"));
        assertFalse(shownTexts(list).contains("Tip 26"));
        // The scroll is inside the poll, so each try moves to the current last row again, and the
        // list can ask for more once new rows arrive.
        waitUntil("the next page at the end", () -> {
            list.setSelection(list.getCount() - 1);
            return shownTexts(list).contains("Tip 26");
        });
    }

    @Test
    public void pushMessageShowsANotificationAndTheTokenReachesTheServer() throws Exception {
        signedIn("ana@example.com", "secret123");
        // setupService creates the messaging service and runs its onCreate, as the system would.
        FirebaseMessageHandler handler = Robolectric.setupService(FirebaseMessageHandler.class);
        // The token given to the service is later read back from the server's profile.
        handler.onNewToken("fcm-ana-1");
        Bundle message = new Bundle();
        // The gcm.n keys are where Firebase puts a notification's title and body in the data it
        // delivers.
        message.putString("gcm.n.title", LIKED);
        message.putString("gcm.n.body", "Switch off the lights");
        message.putString("targetView", "feed");
        handler.onMessageReceived(new RemoteMessage(message));
        Notification shown = shadowOf(handler.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(LIKED, shadowOf(shown).getContentTitle());
        // A tap on the notification opens the notifications screen; the check reads the intent
        // saved in the PendingIntent.
        assertEquals(NotificationActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue("Android 12+ refuses one without a mutability flag", shown.contentIntent.isImmutable());
        // The profile as the server holds it must include the token the service received.
        assertTrue(get("user/self?access_token=" + AppState.userToken).contains("\"firebaseToken\":\"fcm-ana-1\""));
    }

    @Test
    public void pushSettingsAreSavedToTheProfileOnBack() throws Exception {
        SettingsActivity settings = openSettings("ana@example.com", "secret123");
        PushSettingsActivity push = open(settings, settings.findViewById(R.id.settings_push), PushSettingsActivity.class);
        Switch social = push.findViewById(R.id.social_switch);
        // Social pushes start on for this account.
        assertTrue(social.isChecked());
        social.performClick();
        // Saving replaces AppState.profile with a new object, so the wait compares references, not
        // contents.
        Profile before = AppState.profile;
        push.onBackPressed();
        waitUntil("the server's copy of the profile", () -> AppState.profile != before);
        // Reopened, the switches show what the profile now holds.
        PushSettingsActivity again = open(settings, settings.findViewById(R.id.settings_push), PushSettingsActivity.class);
        assertFalse(((Switch) again.findViewById(R.id.social_switch)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.challenge_switch)).isChecked());
        again.findViewById(R.id.push_switch).performClick(); // push off, saved
        Profile saved = AppState.profile;
        again.onBackPressed();
        waitUntil("the server's copy of the profile", () -> AppState.profile != saved);
        PushSettingsActivity off = open(settings, settings.findViewById(R.id.settings_push), PushSettingsActivity.class);
        off.findViewById(R.id.push_switch).performClick(); // and on again: the types as the profile holds them
        // isShown means the type switches are visible again now that push is back on.
        assertTrue(off.findViewById(R.id.challenge_switch).isShown());
        assertTrue(((Switch) off.findViewById(R.id.challenge_switch)).isChecked());
        assertFalse(((Switch) off.findViewById(R.id.social_switch)).isChecked());
    }

    @Test
    public void settingsChangeTheEmailAndOpenTheirScreens() throws Exception {
        SettingsActivity settings = openSettings("ana@example.com", "secret123");
        View root = settings.getWindow().getDecorView();
        // The current address is listed before any change.
        assertTrue(shownTexts(root).contains("ana@example.com"));
        settings.findViewById(R.id.settings_email).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_text)).setText("ana.r@example.com");
        // The positive button sends the new address, and the row updates after the reply.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the new address", () -> shownTexts(root).contains("ana.r@example.com"));
        // Each settings row is paired with the screen it should open.
        Object[][] rows = {{R.id.settings_push, PushSettingsActivity.class}, {R.id.settings_units, ImpactStatsUnitsActivity.class},
                {R.id.settings_energy, EnergyActivity.class}, {R.id.settings_facebook, FacebookAccountActivity.class},
                {R.id.settings_twitter, TwitterAccountActivity.class}, {R.id.settings_terms, WebBrowserActivity.class}};
        for (Object[] row : rows) {
            // Each open clicks, waits for its screen and builds it before the next row is tried.
            open(settings, settings.findViewById((Integer) row[0]), (Class<? extends Activity>) row[1]);
        }
        WebBrowserActivity policy = open(settings, settings.findViewById(R.id.settings_privacy_policy), WebBrowserActivity.class);
        // The privacy row reuses the web browser screen, with its URL in the webBrowserUrl extra
        // and its title from the string resource.
        assertEquals("https://app.example/privacy", policy.getIntent().getStringExtra("webBrowserUrl"));
        assertEquals(settings.getString(R.string.settings_privacy_policy), policy.getSupportActionBar().getTitle().toString());
        // Signing in on the server with the new address shows that the change was saved there.
        assertTrue(signsIn("ana.r@example.com", "secret123"));
    }

    @Test
    public void anEmailThatIsInvalidOrTakenIsNotChanged() throws Exception {
        SettingsActivity settings = openSettings("ana@example.com", "secret123");
        settings.findViewById(R.id.settings_email).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText field = dialog.findViewById(R.id.dialog_edit_text);
        // An address with no @ is refused on the device with a toast, and the dialog stays open
        // for another try.
        field.setText("ana.example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // A well-formed address that another account already uses is refused by the server
        // instead.
        field.setText("ben@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server's refusal arrives as a new dialog, so the wait is for any dialog other than
        // the edit one.
        waitUntil("the server's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertTrue(shownTexts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                .contains("An account with this email already exists."));
        // The settings still list the old address.
        assertTrue(shownTexts(settings.getWindow().getDecorView()).contains("ana@example.com"));
    }

    @Test
    public void logOutClearsTheSignInSoTheNextStartIsOnboarding() throws Exception {
        SettingsActivity settings = openSettings("ana@example.com", "secret123");
        // Log out asks first, and the positive button confirms.
        settings.findViewById(R.id.settings_log_out).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Onboarding opens right after the confirm.
        started(OnboardingActivity.class);
        // The test expects a fresh start to land on onboarding now that the saved sign-in is gone.
        startFromLauncher(OnboardingActivity.class);
    }

    @Test
    public void switchingOrganizationStartsOverInTheChosenOne() throws Exception {
        get("community/co-oakhill/join?access_token=seed-token-ana"); // Ana is in two organizations
        SettingsActivity settings = openSettings("ana@example.com", "secret123");
        settings.findViewById(R.id.settings_switch_organization).performClick();
        ShadowAlertDialog organizations = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Item 1 is the organization just joined.
        assertEquals("Oak Hill School", organizations.getItems()[1].toString());
        organizations.clickOnItem(1);
        // Choosing it starts the app over on the new-buzz screen, with the profile switched.
        started(NewBuzzActivity.class);
        assertEquals("Oak Hill School", AppState.profile.organization.name);
    }

    @Test
    public void leavingTheOrganizationThenDeletingTheAccount() throws Exception {
        PinActivity pins = signedIn("ana@example.com", "secret123");
        SettingsActivity settings = open(pins, drawerEntry(pins, "Settings"), SettingsActivity.class);
        // Leaving asks first; after the confirm the app starts over on the new-buzz screen.
        settings.findViewById(R.id.settings_leave_organization).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        started(NewBuzzActivity.class);
        // The server's profile must list no organizations.
        assertTrue(get("user/self?access_token=" + AppState.userToken).contains("\"allOrganizations\":[]"));
        settings = open(pins, drawerEntry(pins, "Settings"), SettingsActivity.class);
        // Deleting takes two confirms: the first one asks, the server's reply brings the message
        // dialog, and that dialog's positive button finishes the deletion.
        settings.findViewById(R.id.settings_delete_account).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the deletion message", () -> shownTexts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                .contains("Your account and all its data will be deleted."));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        started(OnboardingActivity.class);
        // The old credentials no longer sign in.
        assertFalse(signsIn("ana@example.com", "secret123"));
    }

    @Test
    public void nameAndHeadlineAreChangedOnOnesOwnProfile() throws Exception {
        PinActivity pins = signedIn("ana@example.com", "secret123");
        ProfileActivity profile = open(pins, drawerEntry(pins, "Profile"), ProfileActivity.class);
        // The name shows once the profile reply arrives.
        waitUntil("the profile", () -> shownTexts(profile.getWindow().getDecorView()).contains("Ana Rivera"));
        // The name and the headline each open their own dialog, with a field id and a save button
        // id.
        edit(profile.findViewById(R.id.user_name), R.id.profile_username, "Ana R.", R.id.utility_signin);
        waitForReplies(); // a second change of the same kind is dropped while the first is on its way
        edit(profile.findViewById(R.id.profile_headline), R.id.profile_headline, "Cold water only.", R.id.utility_headline);
        // A new profile screen reads the values back from the server, not from the edited views.
        ProfileActivity again = open(pins, drawerEntry(pins, "Profile"), ProfileActivity.class);
        waitUntil("the changes from the server", () -> shownTexts(again.getWindow().getDecorView()).contains("Cold water only.")
                && shownTexts(again.getWindow().getDecorView()).contains("Ana R."));
    }

    @Test
    public void facebookAccountIsConnectedUpdatedAndDisconnected() throws Exception {
        SettingsActivity settings = openSettings("ana@example.com", "secret123");
        FacebookAccountActivity facebook = open(settings, settings.findViewById(R.id.settings_facebook), FacebookAccountActivity.class);
        TextView login = facebook.findViewById(R.id.facebook_login);
        // Not connected yet, the button offers a log-in.
        assertEquals("Log in with Facebook", login.getText().toString());
        login.performClick();
        // Completes the login the click started, using a Facebook token.
        facebookSignIn(facebook, "fb-ana-1");
        waitUntil("the connected account", () -> "Log out".contentEquals(login.getText()));
        // The app's profile now marks Facebook as connected.
        assertTrue(AppState.profile.facebook);
        facebook.finish();
        FacebookAccountActivity again = open(settings, settings.findViewById(R.id.settings_facebook), FacebookAccountActivity.class);
        TextView shown = again.findViewById(R.id.facebook_login);
        assertEquals("Log out", shown.getText().toString()); // reopened, the screen still knows the connection
        assertTrue(again.findViewById(R.id.update_facebook_button).isShown());
        // Update runs a second login, whose new token replaces the old one.
        again.findViewById(R.id.update_facebook_button).performClick();
        facebookSignIn(again, "fb-ana-2");
        waitForReplies();
        // Logging in with the new token reaches the same user, so the server has swapped the
        // token.
        assertTrue(get("login/facebook?token=fb-ana-2").contains("\"user_id\":\"u-ana\""));
        // The same button, now reading Log out, disconnects the account.
        shown.performClick();
        waitUntil("the disconnected account", () -> "Log in with Facebook".contentEquals(shown.getText()));
        assertFalse(AppState.profile.facebook);
    }

    @Test
    public void facebookSignInThatFailsConnectsNothing() throws Exception {
        SettingsActivity settings = openSettings("ana@example.com", "secret123");
        FacebookAccountActivity facebook = open(settings, settings.findViewById(R.id.settings_facebook), FacebookAccountActivity.class);
        facebook.findViewById(R.id.facebook_login).performClick();
        // Takes the login screen the click started and answers it as cancelled, with no data.
        Intent login = shadowOf(facebook).getNextStartedActivityForResult().intent;
        shadowOf(facebook).receiveResult(login, Activity.RESULT_CANCELED, null);
        // A cancelled login shows an error dialog.
        assertTrue(shownTexts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                .contains("There was a problem connecting to Facebook."));
        // Nothing on the server marks Facebook as connected.
        assertFalse(get("user/self?access_token=" + AppState.userToken).contains("\"facebook\":true"));
    }

    @Test
    public void twitterAccountIsConnectedUpdatedAndDisconnected() throws Exception {
        SettingsActivity settings = openSettings("ana@example.com", "secret123");
        TwitterAccountActivity twitter = open(settings, settings.findViewById(R.id.settings_twitter), TwitterAccountActivity.class);
        // Set before the click, so the login the connect button runs ends with this token.
        TwitterLoginButton.setPendingSession(new TwitterSession(new TwitterAuthToken("tw-ana-1", "secret"), 41, "ana"));
        twitter.findViewById(R.id.connect_twitter_button).performClick();
        // Polled on the app's profile, which changes when the server answers.
        waitUntil("the connected account", () -> AppState.profile.twitter);
        assertEquals("Your Twitter was added successfully.", ShadowToast.getTextOfLatestToast());
        // A second session, with a new token, for the update.
        TwitterLoginButton.setPendingSession(new TwitterSession(new TwitterAuthToken("tw-ana-2", "secret"), 41, "ana"));
        twitter.findViewById(R.id.update_twitter_button).performClick();
        // showedToast matches any toast shown so far, not only the latest one.
        waitUntil("the update", () -> ShadowToast.showedToast("Your Twitter was updated successfully."));
        twitter.findViewById(R.id.delete_twitter_button).performClick();
        // Disconnecting asks first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the disconnect", () -> "Your Twitter was deleted successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AppState.profile.twitter);
        // Once disconnected, the connect button is offered again.
        assertEquals(View.VISIBLE, twitter.findViewById(R.id.connect_twitter_button).getVisibility());
    }

    @Test
    public void deepLinksOpenTheirScreens() throws Exception {
        saveSignIn("ana@example.com", "secret123");
        startFromLauncher(PinActivity.class); // the app was used before: its game data is loaded
        // The loop starts only once the game data has arrived.
        waitUntil("the game data", () -> AppState.newGameData != null);
        // Each row holds the link's path, the screen it should open and a text that screen must
        // show.
        Object[][] links = {{"challenges/ch-spring", ChallengeDetailActivity.class, "Spring Cleanup"},
                {"actions/p-lights", PinDetailActivity.class, "Switch off the lights"}, {"badges/b-bright", TrophyCaseFullViewActivity.class, "Bright Idea"},
                {"notifications", NotificationActivity.class, LIKED}, {"feed", FeedActivity.class, "Rode to work again, beautiful morning."},
                {"profile", ProfileActivity.class, "Ana Rivera"}, {"communities/co-garden", ProfileActivity.class, "Garden Club"},
                {"leaderboard", ChallengeActivity.class, "Spring Cleanup"}, {"activities/bz-5", CommentActivity.class, "Cosy!"}};
        for (Object[] link : links) {
            // The tracking query on each link must not change where the link leads.
            FirebaseDynamicLinks.setPendingLink(Uri.parse("https://links.app.example/" + link[0] + "?utm_source=mail"));
            // Each link is handed to a freshly built new-buzz screen.
            Robolectric.buildActivity(NewBuzzActivity.class).setup();
            // The screen the link started is built from its own intent, with that intent's extras.
            View screen = Robolectric.buildActivity((Class<? extends Activity>) link[1], started((Class<?>) link[1])).setup().get()
                    .getWindow().getDecorView();
            // The texts are joined so the expected text may be part of a longer one.
            waitUntil(link[2] + " on " + link[0], () -> String.join("|", shownTexts(screen)).contains((String) link[2]));
        }
        // A path that no row covers.
        FirebaseDynamicLinks.setPendingLink(Uri.parse("https://links.app.example/nowhere/1"));
        // Drains what the earlier links started, so that only what the unknown link starts is
        // checked below.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what the links before opened
        }
        Robolectric.buildActivity(NewBuzzActivity.class).setup();
        // An unknown path falls back to the pin screen.
        started(PinActivity.class);
        // Nothing else is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aLinkBeforeSignInOpensAfterSignIn() throws Exception {
        // The link is pending before anyone is signed in.
        FirebaseDynamicLinks.setPendingLink(Uri.parse("https://links.app.example/challenges/ch-spring"));
        startFromLauncher(OnboardingActivity.class);
        // Onboarding keeps the link and says so.
        assertEquals("The link will open after you log in.", ShadowToast.getTextOfLatestToast());
        saveSignIn("ana@example.com", "secret123");
        startFromLauncher(PinActivity.class);
        // After sign-in the same link opens, with the challenge id in the extras.
        assertEquals("ch-spring", started(ChallengeDetailActivity.class).getStringExtra("challengeID"));
        Robolectric.buildActivity(PinActivity.class).setup(); // the pin screen again: the link is not opened again
        // Every screen started after this is checked, and none may be the challenge again.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertNotEquals(ChallengeDetailActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void impactLearnMoreShowsTheFullScreenPopup() throws Exception {
        PinActivity pins = signedIn("ana@example.com", "secret123");
        ProfileActivity profile = open(pins, drawerEntry(pins, "Profile"), ProfileActivity.class);
        // The info button appears with the tiles, after the profile reply.
        waitUntil("the impact tiles", () -> profile.findViewById(R.id.impact_stats_info_button) != null
                && profile.findViewById(R.id.impact_stats_info_button).isShown());
        profile.findViewById(R.id.impact_stats_info_button).performClick();
        // The dialog's neutral button leads to the full-screen popup.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        FullScreenPopupActivity popup = Robolectric.buildActivity(FullScreenPopupActivity.class,
                started(FullScreenPopupActivity.class)).setup().get();
        assertTrue(shownTexts(popup.getWindow().getDecorView())
                .contains("Every action you log saves energy, water and money. We add them up here."));
        // The popup's footer opens the impact page in the web browser screen.
        WebBrowserActivity page = open(popup, popup.findViewById(R.id.popup_footer), WebBrowserActivity.class);
        assertEquals("https://app.example/impact", page.getIntent().getStringExtra("webBrowserUrl"));
    }

    @Test
    public void developerScreenShowsDetailsResetsStateAndTestsServerErrors() throws Exception {
        DevelopmentActivity dev = openDeveloperScreen("ana@example.com", "secret123");
        View root = dev.getWindow().getDecorView();
        // The user id appears among the details.
        assertTrue(String.join("|", shownTexts(root)).contains("u-ana"));
        // Set to true first, so the reset has something to change.
        AppState.getPrefs().edit().putBoolean("onboarding_pin", true).commit();
        dev.findViewById(R.id.reset_notifications_button).performClick();
        // Read with true as the default, so false means the reset stored false instead of removing
        // the key.
        assertFalse(AppState.getPrefs().getBoolean("onboarding_pin", true));
        // The cache holds the profile file after sign-in, and clearing deletes it.
        assertTrue(AppUtils.getCacheFile("profile.json").exists());
        dev.findViewById(R.id.clear_cache_button).performClick();
        assertFalse(AppUtils.getCacheFile("profile.json").exists());
        dev.findViewById(R.id.user_id).performClick(); // with no profile left, it copies nothing
        AppState.getPrefs().edit().putBoolean("SuggestionProfileIncomplete", true).commit();
        dev.findViewById(R.id.reset_suggestions_button).performClick();
        // The suggestion key is removed, not just set to false.
        assertFalse(AppState.getPrefs().contains("SuggestionProfileIncomplete"));
        View errorTest = dev.findViewById(R.id.test_server_error_button);
        errorTest.performClick();
        // The button stays disabled while the test request is out.
        assertFalse(errorTest.isEnabled());
        waitUntil("the server's error", () -> ShadowAlertDialog.getLatestAlertDialog() != null && shownTexts(
                ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("This is a test error."));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // It comes back once the error dialog is closed.
        waitUntil("the button back", errorTest::isEnabled);
        dev.findViewById(R.id.log_out_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        started(OnboardingActivity.class);
        // The stored token is gone after log out.
        assertNull(AppState.getPrefs().getString("access_token", null));
    }

    @Test
    public void developerScreenStartsTheCommunityPickerThatSearchesAndJoins() throws Exception {
        DevelopmentActivity dev = openDeveloperScreen("dee@example.com", "rivers22");
        // The developer screen starts the community picker used in onboarding.
        ChooseCommunityOnboarding picker = open(dev, dev.findViewById(R.id.launch_challenge_onboarding), ChooseCommunityOnboarding.class);
        View root = picker.getWindow().getDecorView();
        // Both communities are listed before the search.
        waitUntil("the communities", () -> shownTexts(root).contains("Greenfield Town") && shownTexts(root).contains("Garden Club"));
        ((SearchView) findView(root, v -> v instanceof SearchView)).setQuery("Garden", true);
        // The submitted query narrows the list to the matching community.
        waitUntil("the search's result", () -> shownTexts(root).contains("Garden Club") && !shownTexts(root).contains("Greenfield Town"));
        // Follow on the community's row asks for its password.
        rowOf(findShownText(root, "Garden Club")).findViewById(R.id.follow_toggle_button).performClick();
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) password.findViewById(R.id.dialog_edit_text)).setText("tomato");
        // With the right password, the join goes to the server.
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Let's go must be enabled and carry its label once the join is done.
        waitUntil("Let's go", () -> picker.letsGoButton.isEnabled() && "Let's go".contentEquals(picker.letsGoButton.getText()));
        // The server's profile lists the new community.
        assertTrue(get("user/self?access_token=" + AppState.userToken).contains("Garden Club"));
        picker.letsGoButton.performClick();
        // Let's go closes the picker.
        assertTrue(picker.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /** Lets the requests in flight answer, so that none of them lands in the next test. */

    /** Signed in, on the pin screen with its drawer open. */
    private PinActivity signedIn(String email, String password) throws Exception {
        // The sign-in is saved before launch, so the app starts signed in.
        saveSignIn(email, password);
        PinActivity pins = startFromLauncher(PinActivity.class);
        // Notification counts arrive with the first replies, and the drawer labels depend on them.
        waitUntil("the first replies", () -> AppState.notificationCounts != null);
        // The drawer is opened at once so its entries can be read and clicked.
        openDrawer(pins);
        return pins;
    }

    private SettingsActivity openSettings(String email, String password) throws Exception {
        PinActivity pins = signedIn(email, password);
        return open(pins, drawerEntry(pins, "Settings"), SettingsActivity.class);
    }

    /** Settings offers the developer screen in a debug build. */
    private DevelopmentActivity openDeveloperScreen(String email, String password) throws Exception {
        PinActivity pins = signedIn(email, password);
        // Changes the shared ApplicationInfo in place, before Settings is built.
        pins.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE; // a debug build
        SettingsActivity settings = open(pins, drawerEntry(pins, "Settings"), SettingsActivity.class);
        return open(settings, settings.findViewById(R.id.settings_development), DevelopmentActivity.class);
    }

    private static void openDrawer(Activity activity) {
        // The hamburger's slide animation needs drawing, which Robolectric doesn't do.
        ((DrawerLayout) activity.findViewById(R.id.nav_drawer)).openDrawer(GravityCompat.START, false);
    }

    /**
     * Clicks, waits for a screen of the class to start and builds it with that intent.
     */
    private static <T extends Activity> T open(Activity from, View clicked, Class<T> expected) {
        assertTrue(clicked.performClick());
        return Robolectric.buildActivity(expected, started(expected)).setup().get();
    }

    /** The next started screen of the class (others, such as the hint overlays, are passed over). */
    private static Intent started(Class<?> expected) {
        // A one-slot array, so the lambda can store the match.
        Intent[] found = new Intent[1];
        waitUntil("opening " + expected.getSimpleName(), () -> {
            // Takes intents off the queue until one matches or the queue is empty; each one passed
            // over is dropped for good.
            for (Intent next; found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                found[0] = expected.getName().equals(next.getComponent().getClassName()) ? next : null;
            }
            // Polled, so a screen started after a server reply is still found.
            return found[0] != null;
        });
        return found[0];
    }

    private static View row(ListView list, String text) {
        // Only rows that are laid out are children, so a row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shownTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // Fails the test with the text it looked for.
        throw new AssertionError("no row " + text);
    }

    private static boolean unread(View row) {
        // Any background that is not a ColorDrawable of the unread colour counts as read.
        return row.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) row.getBackground()).getColor() == row.getContext().getColor(R.color.unread_notif);
    }

    /** What the pull-down gesture ends in (Robolectric doesn't run the drag animation). */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // The listener is a private field of SwipeRefreshLayout; reflection reads it by name, and
        // a missing field throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Taps the text, types into the edit dialog it opens and saves. */
    private static void edit(View shown, int field, String text, int save) {
        shown.performClick();
        // The edit dialog is the latest one shown, so the click must open it first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        // Saving goes through the dialog's own save view, not a dialog button.
        dialog.findViewById(save).performClick();
    }

    /** Completes the Facebook login the screen started, as the SDK's login activity would. */
    private static void facebookSignIn(Activity activity, String token) {
        // The login the screen started for a result; the extra in the answer carries the token.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("access_token", token));
    }

    private static boolean signsIn(String email, String password) throws Exception {
        // True when the server's reply carries an access token.
        return get("login?username=" + email + "&password=" + password).contains("\"access_token\"");
    }

    private static String get(String path) throws Exception {
        // A blocking call; try-with-resources closes the response after its body is read.
        try (okhttp3.Response response = new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + path).build()).execute()) {
            return response.body().string();
        }
    }
}
