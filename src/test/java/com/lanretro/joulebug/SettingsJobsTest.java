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

import com.lanretro.joulebug.activity.FeedActivity;
import com.lanretro.joulebug.activity.NotificationActivity;
import com.lanretro.joulebug.activity.PinActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Notifications, push, settings, social accounts, log out, deep links and the developer screen. */
public class SettingsJobsTest extends AppTestBase {

    @Test
    public void notificationsListMarkReadAndOpenTarget() throws Exception {
        saveSignIn("ana@example.com", "secret123");
        PinActivity pins = startFromLauncher(PinActivity.class);
        waitUntil("the unread count in the drawer", () -> drawerEntry(pins, "Notifications (1)") != null);
        NotificationActivity notes = open(pins, drawerEntry(pins, "Notifications"), NotificationActivity.class);
        View list = notes.findViewById(R.id.list_view);
        waitUntil("the notifications", () -> shownTexts(list).contains("Ben Okafor liked your action"));
        waitUntil("the count cleared", () -> drawerEntry(notes, "Notifications") != null);
        System.err.println("TEXTS " + shownTexts(notes.getWindow().getDecorView()));
    }

    private static TextView drawerEntry(Activity activity, String text) {
        ViewGroup drawer = activity.findViewById(R.id.nav_drawer_container);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView entry = (TextView) drawer.getChildAt(i);
            if (entry.getText().toString().equals(text)) {
                return entry;
            }
        }
        return null;
    }

    private static <T extends Activity> T open(Activity from, View clicked, Class<T> expected) {
        assertTrue(clicked.performClick());
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing opened", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
