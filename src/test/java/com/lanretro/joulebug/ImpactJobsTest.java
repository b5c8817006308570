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

import com.lanretro.joulebug.activity.PinActivity;
import com.lanretro.joulebug.activity.ProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Impact totals, conversions, units and the home energy profile (fay@example.com logs quantities). */
public class ImpactJobsTest extends AppTestBase {

    @Test
    public void profileShowsImpactTotalsOfQuantityBuzzes() throws Exception {
        saveSignIn("fay@example.com", "watts4all");
        PinActivity pins = startFromLauncher(PinActivity.class);
        ProfileActivity profile = open(pins, drawerEntry(pins, "Profile"), ProfileActivity.class);
        ViewGroup tiles = profile.findViewById(R.id.impact_stats_container);
        waitUntil("the impact tiles", () -> tiles.getChildCount() == 4);
        System.err.println("TEXTS " + shownTexts(tiles));
    }

    private static TextView drawerEntry(Activity activity, String text) {
        ViewGroup drawer = activity.findViewById(R.id.nav_drawer_container);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView entry = (TextView) drawer.getChildAt(i);
            if (entry.getText().toString().equals(text)) {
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
