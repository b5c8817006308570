/*
 * Robolectric tests that walk a new user from the launcher through the onboarding slides
 * (explainer, country, kind of group, community) to the login buttons, then through email, Google,
 * Microsoft, Facebook and Okta sign-in, duplicate-account choice, profile creation with a cropped
 * photo, organization creation and community picking. The helpers chain together: onboarding leads
 * to acceptPrivacyAndGoOn, then toLoginProviders, emailScreen and submitEmailForm, and each
 * returns the screen the next step works on. Robolectric records started activities without
 * running them, so next() drains the recorded intents until one targets the wanted class and
 * builds that screen itself. Results between screens are forwarded by hand with receiveResult.
 * OrganizationDataProvider, the Facebook AccessToken and AppState are static, so state set in one
 * step is seen by later screens and is reset before each test.
 */
package com.lanretro.joulebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.material.textfield.TextInputLayout;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.PublicClientApplication;

import com.lanretro.joulebug.activity.ChooseCommunityOnboarding;
import com.lanretro.joulebug.activity.CommunityActivity;
import com.lanretro.joulebug.activity.DuplicateLoginActivity;
import com.lanretro.joulebug.activity.EmailLoginActivity;
import com.lanretro.joulebug.activity.FacebookAccountActivity;
import com.lanretro.joulebug.activity.FullScreenPopupActivity;
import com.lanretro.joulebug.activity.OnboardingActivity;
import com.lanretro.joulebug.activity.PinActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.activity.ProfileCreateActivity;
import com.lanretro.joulebug.data.OrganizationDataProvider;
import com.lanretro.joulebug.utils.cropimage.CropImage;

import androidx.recyclerview.widget.RecyclerView;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.main.AppState;
import auth.AuthResult;

/** Onboarding and sign-in, driven from the launcher as a new user. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInJobsTest extends AppTestBase {

    /** The onboarding choices live in static state, as they would in a fresh process. */
    @Before
    public void resetOnboardingChoices() {
        // These provider values are static, so they outlive a single test; clearing them keeps a
        // country, community or organization chosen in one test from showing up as already chosen
        // in the next.
        OrganizationDataProvider.setCountries(new ArrayList<>());
        OrganizationDataProvider.setCurrentCountryData(null);
        OrganizationDataProvider.setCurrentCommunityData(null);
        OrganizationDataProvider.setCurrentOrganizationData(null);
        // The organization list is cleared in place rather than replaced, so any holder of the
        // list returned here sees it empty.
        OrganizationDataProvider.getOrganizations().clear();
        // With no current Facebook token, no test starts out already signed in to Facebook.
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void onboardingSlidesComeFromConfigAndMoveBothWays() {
        // onboarding() returns only once the first slide's heading is on screen, so the views
        // looked up below exist.
        OnboardingActivity a = onboarding();
        View first = a.findViewById(R.id.onboarding_explainer_screen);
        assertTrue(shownTexts(first).contains("Pick everyday actions that save energy, water and money."));
        // The country slide comes back only after it shows "United States", so its list has loaded
        // before it is read.
        View country = acceptPrivacyAndGoOn(a);
        // offered() opens the select dialog, reads its adapter and dismisses it; List equality
        // also checks the order of the three countries.
        assertEquals(List.of("United States", "Canada", "United Kingdom"), offered(form(country)));
        // pick() opens the same dialog twice, first through offered() to find the index of
        // "Canada" (1 here) and then to click that item.
        pick(form(country), "Canada");
        assertTrue(shownTexts(country).contains("Canada"));
        country.findViewById(R.id.onboarding_back_button).performClick();
        idle();
        // Both slides live in one activity, so the check needs the explainer shown and the country
        // slide hidden at the same time.
        assertTrue(first.isShown() && !country.isShown());
    }

    @Test
    public void theLastSlidesPrivacyLinkOpensItsPopup() {
        OnboardingActivity a = onboarding();
        // The slide list is found by its adapter holding three items rather than by an id;
        // position 2 is therefore the last slide.
        RecyclerView slides = (RecyclerView) findView(a.findViewById(R.id.onboarding_explainer_screen),
                v -> v instanceof RecyclerView && ((RecyclerView) v).getAdapter().getItemCount() == 3);
        slides.scrollToPosition(2);
        idle();
        TextView link = (TextView) findShownText(slides, "Privacy");
        Spanned text = (Spanned) link.getText();
        // Calling performClick on the TextView would not reach a span, so the first ClickableSpan
        // in the text is invoked directly.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
        // Robolectric only records the started intent; the popup is built from that intent so its
        // content can be checked.
        FullScreenPopupActivity popup = Robolectric.buildActivity(FullScreenPopupActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        assertTrue(shownTexts(popup.getWindow().getDecorView()).contains("We only use your data to run the game."));
    }

    @Test
    public void emailSignUpCreatesTheAccountThatThenLogsIn() {
        OnboardingActivity a = toLoginProviders("Towns", "Greenfield Town");
        // Backing out of the login buttons lands on the organization slide, whose nav bar then
        // returns to them.
        a.findViewById(R.id.onboarding_select_login_provider).findViewById(R.id.onboarding_back_button).performClick();
        View audience = a.findViewById(R.id.onboarding_select_organization);
        assertTrue(audience.isShown()); // the last slide, which leads on to the login buttons again
        audience.findViewById(R.id.onboarding_nav_bar).performClick();
        idle();
        ProfileCreateActivity profile = submitEmailForm(emailScreen(a), "nora@example.com", "greenleaf9", "greenleaf9", ProfileCreateActivity.class);
        assertEquals("nora", ((EditText) profile.findViewById(R.id.profile_onboarding_name)).getText().toString());
        // commit() writes the cleared preferences synchronously, so the second run below cannot
        // find the saved sign-in.
        AppState.getPrefs().edit().clear().commit(); // the app is installed anew
        // The static fields are cleared as well, because clearing preferences leaves the in-memory
        // profile and token behind.
        AppState.profile = null;
        AppState.userToken = null;
        EmailLoginActivity e = emailScreen(toLoginProviders("Towns", "Greenfield Town"));
        // The toggle switches the form from sign-up to log-in, so no confirmation is passed below.
        e.findViewById(R.id.login_toggle_container).performClick();
        PinActivity pins = submitEmailForm(e, "nora@example.com", "greenleaf9", null, PinActivity.class);
        View herProfile = open(pins, "Profile", ProfileActivity.class).getWindow().getDecorView();
        // The profile loads after the screen is built, so the check polls until the name appears.
        waitUntil("her profile", () -> shownTexts(herProfile).contains("nora"));
    }

    @Test
    public void badSignUpInputShowsTheScreensErrorsAndSendsNothing() {
        EmailLoginActivity e = emailScreen(toLoginProviders("Towns", "Greenfield Town"));
        EditText email = e.findViewById(R.id.email_address), password = e.findViewById(R.id.email_password);
        // Each field takes focus before it is typed into and loses it when the next field is
        // focused; the error assertions rely on that focus change having run.
        email.requestFocus();
        email.setText("nora@");
        password.requestFocus();
        password.setText("short");
        e.findViewById(R.id.confirm_email_password).requestFocus();
        ((EditText) e.findViewById(R.id.confirm_email_password)).setText("short");
        // "nora@" fails the email check and "short" has 5 characters, fewer than the 8 the message
        // asks for.
        assertEquals("Please enter a valid email address.", String.valueOf(((TextInputLayout) e.findViewById(R.id.email_layout)).getError()));
        assertEquals("Password must be at least 8 characters.", String.valueOf(((TextInputLayout) e.findViewById(R.id.password_layout)).getError()));
        email.requestFocus();
        email.setText("");
        password.requestFocus();
        // Emptying the address and then moving focus away keeps the same email error in place.
        assertEquals("Please enter a valid email address.", String.valueOf(((TextInputLayout) e.findViewById(R.id.email_layout)).getError()));
        e.findViewById(R.id.onboarding_nav_bar).performClick();
        idle();
        // With the errors still shown, tapping next must not show the progress text or start any
        // screen; getNextStartedActivity returns null when nothing was started.
        assertFalse(shownTexts(e.getWindow().getDecorView()).contains("Creating your account…"));
        assertNull(shadowOf(e).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        EmailLoginActivity e = emailScreen(toLoginProviders("Towns", "Greenfield Town"));
        // The form is switched to log-in before typing, so the request is a log-in with a password
        // the server rejects.
        e.findViewById(R.id.login_toggle_container).performClick();
        ((EditText) e.findViewById(R.id.email_address)).setText("ana@example.com");
        ((EditText) e.findViewById(R.id.email_password)).setText("not-her-password");
        e.findViewById(R.id.onboarding_nav_bar).performClick();
        // The error arrives after the server replies, so the test polls for an alert dialog that
        // is showing.
        waitUntil("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("The email or password is incorrect.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A failed log-in leaves the email screen open so the user can try again.
        assertFalse(e.isFinishing());
    }

    @Test
    public void emailAndPasswordTypedBeforeSwitchingToLogInSignIn() {
        EmailLoginActivity e = emailScreen(toLoginProviders("Towns", "Greenfield Town"));
        ((EditText) e.findViewById(R.id.email_address)).setText("ana@example.com");
        ((EditText) e.findViewById(R.id.email_password)).setText("secret123");
        // Text typed in sign-up mode has to survive the toggle, because nothing is typed again
        // before next is tapped.
        e.findViewById(R.id.login_toggle_container).performClick();
        e.findViewById(R.id.onboarding_nav_bar).performClick();
        next(e, PinActivity.class);
    }

    @Test
    public void forgotPasswordConfirmsTheResetEmail() {
        EmailLoginActivity e = emailScreen(toLoginProviders("Towns", "Greenfield Town"));
        e.findViewById(R.id.login_toggle_container).performClick();
        ((EditText) e.findViewById(R.id.email_address)).setText("ana@example.com");
        e.findViewById(R.id.forgot_email_password).performClick();
        // Forgot password first asks for confirmation; its positive button sends the reset
        // request.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // getLatestAlertDialog returns the newest dialog, so comparing by identity with the first
        // dialog detects the confirmation.
        waitUntil("the confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        assertEquals("Check your email for a link to reset your password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void googleSignInLinksTheExistingAccount() {
        OnboardingActivity a = toLoginProviders("Towns", "Greenfield Town");
        a.findViewById(R.id.google_auth_login).performClick();
        // Google sign-in is started for a result; the test answers it with an intent that carries
        // a signed-in account with its token.
        ShadowActivity.IntentForResult google = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(google.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInApi.EXTRA_SIGN_IN_ACCOUNT, new GoogleSignInAccount("google-token-ana")));
        // An account that already exists goes straight to the pin screen instead of profile
        // creation.
        View profile = open(next(a, PinActivity.class), "Profile", ProfileActivity.class).getWindow().getDecorView();
        waitUntil("her profile", () -> shownTexts(profile).contains("Ana Rivera"));
    }

    @Test
    public void microsoftSignInMakesANewPlayer() {
        OnboardingActivity a = toLoginProviders("Towns", "Garden Club");
        a.findViewById(R.id.microsoft_auth_login).performClick();
        // The sign-in result is set after the tap; next() then polls until the screen opened by
        // that result appears.
        PublicClientApplication.setSignInResult(new AuthResult("ms-id-token-nora", "ms-access", new IAccount() { }));
        // A first sign-in creates a player, so the profile form opens prefilled with "New player".
        assertEquals("New player", ((EditText) next(a, ProfileCreateActivity.class).findViewById(R.id.profile_onboarding_name)).getText().toString());
    }

    @Test
    public void facebookSignInMakesANewPlayer() {
        OnboardingActivity a = toLoginProviders("Towns", "Greenfield Town");
        a.findViewById(R.id.facebook_auth_login).performClick();
        ShadowActivity.IntentForResult facebook = shadowOf(a).getNextStartedActivityForResult();
        // The Facebook result carries its token under the "access_token" extra.
        shadowOf(a).receiveResult(facebook.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token-nora"));
        assertEquals("New player", ((EditText) next(a, ProfileCreateActivity.class).findViewById(R.id.profile_onboarding_name)).getText().toString());
        // The account screen is built on its own; "Log out" and a visible update button show that
        // the Facebook sign-in is still held in the app's state.
        FacebookAccountActivity account = Robolectric.buildActivity(FacebookAccountActivity.class).setup().get(); // Settings > Facebook
        assertEquals("Log out", ((TextView) account.findViewById(R.id.facebook_login)).getText().toString());
        assertTrue(account.findViewById(R.id.update_facebook_button).isShown());
    }

    @Test
    public void oktaSignInOfAnOrganizationThatOnlyAllowsOkta() throws Exception {
        // AppAuth opens its sign-in page in a browser, so one has to be installed before the Okta
        // flow can start.
        installBrowser();
        OnboardingActivity a = toLoginProviders("Workplaces", "Northwind Works");
        // This organization allows only Okta, so its request is started without any button being
        // tapped.
        ShadowActivity.IntentForResult okta = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(700, okta.requestCode);
        // The started intent carries the authorization request as JSON under "authRequest";
        // deserializing it exposes the configured endpoint.
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(okta.intent.getStringExtra("authRequest"));
        assertEquals("https://sso.example.org/oauth2/v1/authorize", request.configuration.authorizationEndpoint.toString());
        // The response is built from the same request, so its state matches what the app sent;
        // toIntent packs it in the form AppAuth reads back.
        shadowOf(a).receiveResult(okta.intent, Activity.RESULT_OK,
                new AuthorizationResponse.Builder(request).setAuthorizationCode("okta-code-nora").build().toIntent());
        assertEquals("New player", ((EditText) next(a, ProfileCreateActivity.class).findViewById(R.id.profile_onboarding_name)).getText().toString());
    }

    @Test
    public void oktaIsOfferedBesideTheOtherProviders() {
        installBrowser();
        OnboardingActivity a = toLoginProviders("Towns", "Garden Club");
        View okta = findShownText(a.getWindow().getDecorView(), "Continue with Okta");
        // The message lists every shown text, so a failure shows what the screen held instead of
        // the Okta button.
        assertNotNull(shownTexts(a.getWindow().getDecorView()).toString(), okta);
        okta.performClick();
        // Here Okta is reached by tapping its button, and it uses the same request code as the
        // Okta-only case.
        assertEquals(700, shadowOf(a).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void emailLogInMatchingTwoAccountsSignsInTheChosenOne() {
        OnboardingActivity a = toLoginProviders("Towns", "Garden Club");
        a.findViewById(R.id.microsoft_auth_login).performClick();
        PublicClientApplication.setSignInResult(new AuthResult("ms-id-token-nora", "ms-access", new IAccount() { }));
        // Signing in through Microsoft first creates a second player; finishing the profile form
        // returns to the login buttons so the email log-in can match two accounts.
        next(a, ProfileCreateActivity.class).finish(); // signed in as a new player, the user goes back to log in
        EmailLoginActivity e = emailScreen(a);
        e.findViewById(R.id.login_toggle_container).performClick();
        // A log-in whose credentials match more than one account opens the chooser instead of the
        // pin screen.
        DuplicateLoginActivity pick = submitEmailForm(e, "ana@example.com", "secret123", null, DuplicateLoginActivity.class);
        ListView accounts = pick.findViewById(R.id.list_view);
        assertTrue(shownTexts(accounts).containsAll(List.of("New player", "Ana Rivera")));
        View ana = findText(accounts, "Ana Rivera");
        // performItemClick needs the row's adapter position, which getPositionForView derives from
        // the row's view.
        accounts.performItemClick(ana, accounts.getPositionForView(ana), 0);
        assertEquals("Keep Ana Rivera as your account?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Accepting the confirmation sets the chooser's result and finishes it; idle() runs the
        // work that click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Robolectric does not pass results between activities, so the chooser's result code and
        // data are handed to the email screen by hand, against the intent that started the
        // chooser.
        shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivityForResult().intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        View profile = open(next(e, PinActivity.class), "Profile", ProfileActivity.class).getWindow().getDecorView();
        waitUntil("her profile", () -> shownTexts(profile).contains("Ana Rivera"));
    }

    @Test
    public void profileCreationSendsNameBioAndCroppedPhoto() throws Exception {
        ProfileCreateActivity p = submitEmailForm(emailScreen(toLoginProviders("Towns", "Greenfield Town")),
                "nora@example.com", "greenleaf9", "greenleaf9", ProfileCreateActivity.class);
        // With storage permission already granted, the photo button opens the image chooser
        // instead of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        p.findViewById(R.id.profile_photo_button).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(p).getNextStartedActivityForResult();
        File picked = new File(p.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 48 by 32 PNG is written to the cache directory and returned as the chooser's
            // result through its file Uri.
            Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(p).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The picked image is sent on to the cropping screen, which is built from that intent.
        ShadowActivity.IntentForResult cropping = shadowOf(p).getNextStartedActivityForResult();
        CropImage crop = Robolectric.buildActivity(CropImage.class, cropping.intent).setup().get();
        crop.findViewById(R.id.crop_save).performClick();
        // Saving the crop finishes CropImage once the image is written, so the test waits for that
        // before reading its result.
        waitUntil("the cropped photo", crop::isFinishing);
        shadowOf(p).receiveResult(cropping.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertTrue(p.findViewById(R.id.post_photo_image).isShown());
        EditText name = p.findViewById(R.id.profile_onboarding_name);
        // An empty name must block continue and show the layout's error without leaving the
        // screen.
        name.setText("");
        p.findViewById(R.id.profile_onboarding_continue).performClick();
        assertEquals("Please enter a user name.", String.valueOf(((TextInputLayout) p.findViewById(R.id.profile_onboarding_name_layout)).getError()));
        name.setText("Nora Green");
        ((EditText) p.findViewById(R.id.profile_onboarding_bio)).setText("Bikes to work.");
        p.findViewById(R.id.profile_onboarding_continue).performClick();
        View profile = open(next(p, PinActivity.class), "Profile", ProfileActivity.class).getWindow().getDecorView();
        waitUntil("her new profile", () -> shownTexts(profile).containsAll(List.of("Nora Green", "Bikes to work.")));
        // The uploaded photo is fetched from the first image size on the saved profile.
        Bitmap sent = BitmapFactory.decodeStream(new URL(AppState.profile.imageSizes.get(0).url).openStream());
        // Cropping the 48 by 32 image is expected to give a square of the shorter side, 32 by 32.
        assertEquals(List.of(32, 32), List.of(sent.getWidth(), sent.getHeight()));
        // The saved sign-in makes the launcher open the pin screen this time instead of
        // onboarding.
        freshProcess(); // the app starts again, with the same saved preferences
        View communities = open(startFromLauncher(PinActivity.class), "Communities", CommunityActivity.class).getWindow().getDecorView();
        waitUntil("her communities", () -> shownTexts(communities).contains("Your communities"));
        List<String> shown = shownTexts(communities);
        // The community listed right after the "Your communities" heading must be the one chosen
        // during onboarding.
        assertEquals("Greenfield Town", shown.get(shown.indexOf("Your communities") + 1));
    }

    @Test
    public void createOrganizationSignsUpItsFirstMember() {
        // The intent extras start the email screen in create-organization mode; the theme ids are
        // wrapped in an ArrayList so putExtra takes its Serializable overload.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmailLoginActivity.class)
                .putExtra("create_organization_name", "Maple Street Bakery")
                .putExtra("create_organization_selected_theme_ids", new ArrayList<>(List.of("th-energy")));
        EmailLoginActivity e = Robolectric.buildActivity(EmailLoginActivity.class, intent).setup().get();
        ProfileCreateActivity p = submitEmailForm(e, "owner@example.com", "bakery123", "bakery123", ProfileCreateActivity.class);
        // Continue is tapped with the prefilled name, so the profile form needs no typing here.
        p.findViewById(R.id.profile_onboarding_continue).performClick();
        View communities = open(next(p, PinActivity.class), "Communities", CommunityActivity.class).getWindow().getDecorView();
        waitUntil("her communities", () -> shownTexts(communities).contains("Your communities"));
        List<String> shown = shownTexts(communities);
        // The new organization is expected as the first community under the heading.
        assertEquals("Maple Street Bakery", shown.get(shown.indexOf("Your communities") + 1));
    }

    @Test
    public void chooseCommunitiesJoinLeaveAndGo() throws Exception {
        // Saved credentials make the launcher open the pin screen and load the signed-in profile.
        saveSignIn("ben@example.com", "bikes4ever");
        startFromLauncher(PinActivity.class); // nothing in the app opens the picker; it needs the signed-in profile
        waitUntil("his profile", () -> AppState.profile != null);
        ChooseCommunityOnboarding c = Robolectric.buildActivity(ChooseCommunityOnboarding.class).setup().get();
        View root = c.getWindow().getDecorView();
        waitUntil("the suggested communities", () -> shownTexts(root).containsAll(List.of("Suggested communities", "Riverside Cyclists", "Let's go")));
        // Joining a suggested community activates its toggle and shows the prompt text checked
        // below.
        joinButton(root, "Riverside Cyclists").performClick();
        waitUntil("a second community joined", () -> shownTexts(root).contains("Select a community to continue"));
        assertTrue(joinButton(root, "Riverside Cyclists").isActivated());
        // A second tap leaves the community again; polling on the Let's go button waits for that
        // reply.
        joinButton(root, "Riverside Cyclists").performClick();
        waitUntil("left again", () -> c.letsGoButton.isEnabled());
        assertFalse(joinButton(root, "Riverside Cyclists").isActivated());
        c.letsGoButton.performClick();
        // Let's go finishes the picker with result code 1211.
        assertEquals(1211, shadowOf(c).getResultCode());
    }

    @Test
    public void chooseCommunitiesWithoutAConnectionShowsNoNetwork() throws Exception {
        saveSignIn("ben@example.com", "bikes4ever");
        startFromLauncher(PinActivity.class);
        waitUntil("his profile", () -> AppState.profile != null);
        // Replies already in flight are allowed to finish before the base URL changes, so only the
        // picker's requests meet the dead port.
        waitForReplies();
        // Binding port 0 gets a free local port; the socket is closed at the end of the block, so
        // requests to that port find nothing listening and fail.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            api.MultipartRequestBuilder.baseUrl = "http://localhost:" + closed.getLocalPort() + "/"; // nothing listens there
        }
        // The newest dialog is recorded first, so the wait below can spot the connection error as
        // a different dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ChooseCommunityOnboarding c = Robolectric.buildActivity(ChooseCommunityOnboarding.class).setup().get();
        waitUntil("the connection error", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        // The negative button on the connection error leads to the no-network view.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil("the no network view", () -> c.findViewById(R.id.no_network).isShown());
    }

    private static View joinButton(View list, String community) {
        // The toggle is looked up within the parent of the community's name view, so this depends
        // on the name and its toggle sharing one row layout.
        return ((View) findText(list, community).getParent()).findViewById(R.id.follow_toggle_button);
    }

    // ------------------------------------------------------------------ helpers

    /** A browser on the device, which AppAuth opens the sign-in page in. */
    private static void installBrowser() {
        // Robolectric's package manager starts empty, so the browser package and a matching
        // activity have to be registered by hand.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        // The package is given a signature array so that code reading the browser's signatures
        // finds one.
        browser.signatures = new Signature[]{new Signature("0102")};
        pm.installPackage(browser);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = browser.packageName;
        info.activityInfo.name = "Browser";
        info.filter = new IntentFilter(Intent.ACTION_VIEW);
        info.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        info.filter.addDataScheme("http");
        info.filter.addDataScheme("https");
        // The query intent is a browsable ACTION_VIEW on an "http:" Uri, the kind of intent a
        // browser lookup resolves, and the filter accepts both http and https.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.fromParts("http", "", null)).addCategory(Intent.CATEGORY_BROWSABLE), info);
    }

    /** Taps the view showing exactly this text (drawer entries included) and returns the screen it starts. */
    private static <T extends Activity> T open(Activity screen, String text, Class<T> cls) {
        View view = findText(screen.getWindow().getDecorView(), text);
        // A missing entry fails with the full list of shown texts.
        assertNotNull(text + " in " + shownTexts(screen.getWindow().getDecorView()), view);
        view.performClick();
        return next(screen, cls);
    }

    private static EmailLoginActivity emailScreen(OnboardingActivity a) {
        // The email button on the login screen opens EmailLoginActivity; next() builds it from the
        // recorded intent.
        a.findViewById(R.id.email_auth_login).performClick();
        return next(a, EmailLoginActivity.class);
    }

    /** Types into the form (the confirmation only in sign-up mode), taps next, returns the screen it opens. */
    private static <T extends Activity> T submitEmailForm(EmailLoginActivity e, String email, String password, String confirm, Class<T> opens) {
        ((EditText) e.findViewById(R.id.email_address)).setText(email);
        ((EditText) e.findViewById(R.id.email_password)).setText(password);
        // A null confirmation leaves that field untouched, which is how log-in mode is submitted.
        if (confirm != null) {
            ((EditText) e.findViewById(R.id.confirm_email_password)).setText(confirm);
        }
        e.findViewById(R.id.onboarding_nav_bar).performClick();
        return next(e, opens);
    }

    private OnboardingActivity onboarding() {
        OnboardingActivity a = startFromLauncher(OnboardingActivity.class);
        // The first slide's heading appears only after the slides load, so returning earlier would
        // leave the views empty.
        waitUntil("the first slide", () -> shownTexts(a.getWindow().getDecorView()).contains("Small actions add up"));
        return a;
    }

    /** Ticks the privacy box, taps next, answers the location prompt; returns the country slide. */
    private static View acceptPrivacyAndGoOn(OnboardingActivity a) {
        View first = a.findViewById(R.id.onboarding_explainer_screen);
        // The privacy box has to be ticked before the nav bar moves on from the first slide.
        first.findViewById(R.id.onboarding_unchecked_privacy_policy).findViewById(R.id.onboarding_check_box).performClick();
        first.findViewById(R.id.onboarding_nav_bar).performClick();
        // The location permission is the first one requested when leaving the first slide.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // An activity started at this point is taken off the recorded list and dropped, so later
        // calls to next() do not see it.
        shadowOf(a).getNextStartedActivity();
        // Robolectric does not answer permission prompts, so the denial is delivered by calling
        // the callback with request code 1144.
        a.onRequestPermissionsResult(1144, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        View country = a.findViewById(R.id.onboarding_select_country);
        waitUntil("the country slide", () -> shownTexts(country).contains("United States"));
        return country;
    }

    /** From the launcher to the login buttons, choosing the community of the given kind. */
    private OnboardingActivity toLoginProviders(String kind, String community) {
        OnboardingActivity a = onboarding();
        // The country slide's nav bar is tapped without picking a country.
        acceptPrivacyAndGoOn(a).findViewById(R.id.onboarding_nav_bar).performClick();
        View audience = a.findViewById(R.id.onboarding_select_organization);
        idle();
        // Options load after the slide shows, and offered() returns an empty list while loading,
        // so the test polls until the kind is offered.
        waitUntil("the kinds of group", () -> form(audience).isShown() && offered(form(audience)).contains(kind));
        pick(form(audience), kind);
        // The community select row is the view with id 10, which shows once a kind is chosen.
        waitUntil("the communities", () -> audience.findViewById(10).isShown() && offered(audience.findViewById(10)).contains(community));
        pick(audience.findViewById(10), community);
        // Leaving the organization slide shows the login buttons, or for an Okta-only organization
        // starts the Okta request.
        audience.findViewById(R.id.onboarding_nav_bar).performClick();
        idle();
        return a;
    }

    private static View form(View screen) {
        return screen.findViewById(R.id.alert_dialog_form_view);
    }

    /** The names a select row's list offers (opening and closing it). */
    private static List<String> offered(View form) {
        form.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog has no list view or adapter while its options are still loading, and that
        // case yields an empty list.
        ListAdapter adapter = dialog.getListView() == null ? null : dialog.getListView().getAdapter(); // none while loading
        List<String> names = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(String.valueOf(adapter.getItem(i)));
        }
        // Dismissing the dialog means the next click on the row opens a new one for
        // getLatestAlertDialog to return.
        dialog.dismiss();
        return names;
    }

    private static void pick(View form, String name) {
        int index = offered(form).indexOf(name);
        assertTrue(name + " is offered", index >= 0);
        form.performClick();
        // The dialog was opened again, so clicking the index found above picks the name; idle()
        // then runs the work the selection posted.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper, since posted work does not run on its own in
        // these tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to open a screen of the class (dropping others it opened) and builds it. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // A one-element array holds the match, because the lambda can only capture effectively
        // final variables.
        Intent[] found = {null};
        waitUntil(cls.getSimpleName() + " opened", () -> {
            // Recorded intents are taken off one at a time until one names the wanted class;
            // others are dropped, so if PinActivity then ProfileActivity were started and
            // ProfileActivity is wanted, the PinActivity intent is lost.
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                found[0] = i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        });
        // setup() takes the built screen through create, start and resume, so its views are ready
        // to use.
        return Robolectric.buildActivity(cls, found[0]).setup().get();
    }
}
