package com.lanretro.joulebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;

import com.lanretro.joulebug.activity.OnboardingActivity;

import org.junit.Test;

public class SignInJobsTest extends AppTestBase {

    private static boolean shows(View root, String text) {
        return shownTexts(root).contains(text);
    }

    @Test
    public void onboardingSlidesMoveNextAndBack() {
        OnboardingActivity a = startFromLauncher(OnboardingActivity.class);
        View explainer = a.findViewById(R.id.onboarding_explainer_screen);
        waitUntil("the first slide", () -> shows(explainer, "Small actions add up"));
        System.out.println("EXPLAINER " + shownTexts(explainer));
        explainer.findViewById(R.id.onboarding_unchecked_privacy_policy).findViewById(R.id.onboarding_check_box).performClick();
        explainer.findViewById(R.id.onboarding_nav_bar).performClick();
        System.out.println("PERM " + shadowOf(a).getLastRequestedPermission());
        a.onRequestPermissionsResult(1144, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        View country = a.findViewById(R.id.onboarding_select_country);
        waitUntil("the country slide", () -> shows(country, "United States"));
        System.out.println("COUNTRY " + shownTexts(country));
        country.findViewById(R.id.onboarding_back_button).performClick();
        waitUntil("back to first", () -> explainer.isShown());
        System.out.println("BACK " + shownTexts(a.getWindow().getDecorView()));
    }
}
