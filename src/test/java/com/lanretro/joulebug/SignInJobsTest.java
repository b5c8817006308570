package com.lanretro.joulebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.lanretro.joulebug.activity.EmailLoginActivity;
import com.lanretro.joulebug.activity.OnboardingActivity;
import com.lanretro.joulebug.activity.PinActivity;
import com.lanretro.joulebug.activity.ProfileCreateActivity;
import com.lanretro.joulebug.data.OrganizationDataProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Onboarding and sign-in, driven from the launcher as a new user. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInJobsTest extends AppTestBase {

    /** The onboarding choices live in static state, as they would in a fresh process. */
    @Before
    public void resetOnboardingChoices() {
        OrganizationDataProvider.setCountries(new ArrayList<>());
        OrganizationDataProvider.setCurrentCountryData(null);
        OrganizationDataProvider.setCurrentCommunityData(null);
        OrganizationDataProvider.setCurrentOrganizationData(null);
        OrganizationDataProvider.getOrganizations().clear();
    }

    @Test
    public void onboardingSlidesComeFromConfigAndMoveBothWays() {
        OnboardingActivity a = onboarding();
        View first = a.findViewById(R.id.onboarding_explainer_screen);
        assertTrue(shownTexts(first).contains("Pick everyday actions that save energy, water and money."));
        View country = acceptPrivacyAndGoOn(a);
        assertEquals(List.of("United States", "Canada", "United Kingdom"), offered(form(country)));
        pick(form(country), "Canada");
        assertTrue(shownTexts(country).contains("Canada"));
        country.findViewById(R.id.onboarding_back_button).performClick();
        idle();
        assertTrue(first.isShown() && !country.isShown());
    }

    @Test
    public void emailSignUpCreatesTheAccountAndSignsIn() {
        OnboardingActivity a = toLoginProviders("Towns", "Greenfield Town");
        System.out.println("PROVIDERS " + shownTexts(a.findViewById(R.id.onboarding_select_login_provider)));
        ProfileCreateActivity profile = submitEmailForm(emailScreen(a), "nora@example.com", "greenleaf9", "greenleaf9", ProfileCreateActivity.class);
        System.out.println("PROFILE " + shownTexts(profile.getWindow().getDecorView()));
        assertEquals("nora", ((EditText) profile.findViewById(R.id.profile_onboarding_name)).getText().toString());
    }

    // ------------------------------------------------------------------ helpers

    private static EmailLoginActivity emailScreen(OnboardingActivity a) {
        a.findViewById(R.id.email_auth_login).performClick();
        return next(a, EmailLoginActivity.class);
    }

    /** Types into the form (the confirmation only in sign-up mode), taps next, returns the screen it opens. */
    private static <T extends Activity> T submitEmailForm(EmailLoginActivity e, String email, String password, String confirm, Class<T> opens) {
        ((EditText) e.findViewById(R.id.email_address)).setText(email);
        ((EditText) e.findViewById(R.id.email_password)).setText(password);
        if (confirm != null) {
            ((EditText) e.findViewById(R.id.confirm_email_password)).setText(confirm);
        }
        e.findViewById(R.id.onboarding_nav_bar).performClick();
        waitUntil(opens.getSimpleName(), () -> shadowOf(e).peekNextStartedActivity() != null);
        return next(e, opens);
    }

    private OnboardingActivity onboarding() {
        OnboardingActivity a = startFromLauncher(OnboardingActivity.class);
        waitUntil("the first slide", () -> shownTexts(a.getWindow().getDecorView()).contains("Small actions add up"));
        return a;
    }

    /** Ticks the privacy box, taps next, answers the location prompt; returns the country slide. */
    private static View acceptPrivacyAndGoOn(OnboardingActivity a) {
        View first = a.findViewById(R.id.onboarding_explainer_screen);
        first.findViewById(R.id.onboarding_unchecked_privacy_policy).findViewById(R.id.onboarding_check_box).performClick();
        first.findViewById(R.id.onboarding_nav_bar).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(a).getNextStartedActivity();
        a.onRequestPermissionsResult(1144, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        View country = a.findViewById(R.id.onboarding_select_country);
        waitUntil("the country slide", () -> shownTexts(country).contains("United States"));
        return country;
    }

    /** From the launcher to the login buttons, choosing the community of the given kind. */
    private OnboardingActivity toLoginProviders(String kind, String community) {
        OnboardingActivity a = onboarding();
        acceptPrivacyAndGoOn(a).findViewById(R.id.onboarding_nav_bar).performClick();
        View audience = a.findViewById(R.id.onboarding_select_organization);
        idle();
        System.out.println("AUD " + audience.isShown() + shownTexts(a.getWindow().getDecorView()));
        waitUntil("the kinds of group", () -> form(audience).isShown() && offered(form(audience)).contains(kind));
        pick(form(audience), kind);
        waitUntil("the communities", () -> audience.findViewById(10).isShown() && offered(audience.findViewById(10)).contains(community));
        pick(audience.findViewById(10), community);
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
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(String.valueOf(adapter.getItem(i)));
        }
        dialog.dismiss();
        return names;
    }

    private static void pick(View form, String name) {
        int index = offered(form).indexOf(name);
        assertTrue(name + " is offered", index >= 0);
        form.performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the screen the activity opened last of the given class (skipping others it opened). */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null || !cls.getName().equals(intent.getComponent().getClassName())));
        assertNotNull(cls.getSimpleName() + " opened", intent);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
