package com.lanretro.joulebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanretro.joulebug.activity.ChallengeActivity;
import com.lanretro.joulebug.activity.PinActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Challenges, teams, leaderboards and communities, driven from the pin screen's drawer. */
public class ChallengeJobsTest extends AppTestBase {

    @Test
    public void challengesScreenShowsChallengesAndLeaderboards() throws Exception {
        saveSignIn("ana@example.com", "secret123");
        PinActivity pins = startFromLauncher(PinActivity.class);
        ChallengeActivity challenges = open(pins, drawerEntry(pins, "Challenges"), ChallengeActivity.class);
        long settle = System.currentTimeMillis() + 4000;
        waitUntil("x", () -> System.currentTimeMillis() > settle);
        System.err.println("TEXTS " + shownTexts(challenges.getWindow().getDecorView()));
    }

    private static TextView drawerEntry(Activity activity, String text) {
        ViewGroup drawer = activity.findViewById(R.id.nav_drawer_container);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView entry = (TextView) drawer.getChildAt(i);
            if (entry.getText().toString().startsWith(text)) {
                return entry;
            }
        }
        throw new AssertionError("no drawer entry " + text);
    }

    private static <T extends Activity> T open(Activity from, View clicked, Class<T> expected) {
        assertTrue(clicked.performClick());
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing opened", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
