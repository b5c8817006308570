/*
 * Starts the app from its launcher twice, once with no saved sign-in and once after saveSignIn,
 * and checks which activity each start lands on. Both tests then poll with waitUntil rather than
 * asserting at once, because the slides and tabs appear only after the screen has loaded its data.
 */
package com.lanretro.joulebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.material.tabs.TabLayout;
import com.lanretro.joulebug.activity.OnboardingActivity;
import com.lanretro.joulebug.activity.PinActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The launcher's two routes: onboarding for a new user, the pin screen for a saved sign-in. */
public class StartRoutesTest extends AppTestBase {

    @Test
    public void newUserLandsOnOnboarding() {
        OnboardingActivity onboarding = startFromLauncher(OnboardingActivity.class);
        // More than one shown text, not just any text, is needed before the check passes.
        waitUntil("the onboarding slides from application/config",
                () -> shownTexts(onboarding.getWindow().getDecorView()).size() > 1);
    }

    @Test
    public void savedSignInLandsOnPinScreenWithServerCategories() throws Exception {
        saveSignIn("ana@example.com", "secret123");
        PinActivity pins = startFromLauncher(PinActivity.class);
        TabLayout tabs = pins.findViewById(R.id.tab_layout);
        // Exactly four tabs are awaited, and the titles are then compared in order, so an extra,
        // missing or reordered category fails the test.
        waitUntil("a tab per category", () -> tabs.getTabCount() == 4);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        assertEquals(Arrays.asList("Energy", "Water", "Waste", "Travel"), titles);
        // More than four shown texts means something besides the four tab titles is on screen.
        assertTrue(shownTexts(pins.getWindow().getDecorView()).size() > 4);
    }
}
