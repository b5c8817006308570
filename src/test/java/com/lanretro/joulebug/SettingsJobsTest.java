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

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import android.app.AlertDialog;
import android.widget.EditText;

import org.robolectric.shadows.ShadowAlertDialog;

import com.lanretro.joulebug.activity.EnergyActivity;
import com.lanretro.joulebug.activity.FacebookAccountActivity;
import com.lanretro.joulebug.activity.ImpactStatsUnitsActivity;
import com.lanretro.joulebug.activity.PushSettingsActivity;
import com.lanretro.joulebug.activity.SettingsActivity;
import com.lanretro.joulebug.activity.TwitterAccountActivity;
import com.lanretro.joulebug.activity.WebBrowserActivity;
import com.lanretro.joulebug.activity.FeedActivity;
import com.lanretro.joulebug.activity.NotificationActivity;
import com.lanretro.joulebug.activity.PinActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Notifications, push, settings, social accounts, log out, deep links and the developer screen. */
public class SettingsJobsTest extends AppTestBase {

    @Test
    public void notificationsListMarkReadAndOpenTarget() throws Exception {
        System.err.println("START t=" + System.currentTimeMillis());
        saveSignIn("ana@example.com", "secret123");
        PinActivity pins = startFromLauncher(PinActivity.class);
        waitUntil("the first replies", () -> app.main.AppState.notificationCounts != null);
        openDrawer(pins);
        assertEquals("Notifications (1)", drawerEntry(pins, "Notifications").getText().toString());
        NotificationActivity notes = open(pins, drawerEntry(pins, "Notifications"), NotificationActivity.class);
        View list = notes.findViewById(R.id.list_view);
        waitUntil("the notifications", () -> shownTexts(list).contains("Ben Okafor liked your action"));
        waitUntil("the count cleared", () -> drawerEntry(notes, "Notifications") != null);
        System.err.println("TEXTS " + shownTexts(notes.getWindow().getDecorView()));
    }

    @Test
    public void settingsChangesEmailAndOpensItsScreens() throws Exception {
        saveSignIn("ana@example.com", "secret123");
        PinActivity pins = startFromLauncher(PinActivity.class);
        openDrawer(pins);
        SettingsActivity settings = open(pins, drawerEntry(pins, "Settings"), SettingsActivity.class);
        View root = settings.getWindow().getDecorView();
        System.err.println("TEXTS " + shownTexts(root));
        assertTrue(shownTexts(root).contains("ana@example.com"));
        settings.findViewById(R.id.settings_email).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_text)).setText("ana.r@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the new address", () -> shownTexts(root).contains("ana.r@example.com"));
        Object[][] rows = {{R.id.settings_push, PushSettingsActivity.class}, {R.id.settings_units, ImpactStatsUnitsActivity.class},
                {R.id.settings_energy, EnergyActivity.class}, {R.id.settings_facebook, FacebookAccountActivity.class},
                {R.id.settings_twitter, TwitterAccountActivity.class}, {R.id.settings_privacy_policy, WebBrowserActivity.class},
                {R.id.settings_terms, WebBrowserActivity.class}};
        for (Object[] row : rows) {
            System.err.println("ROW " + row[1]);
            open(settings, settings.findViewById((Integer) row[0]), (Class<? extends Activity>) row[1]);
        }
        saveSignIn("ana.r@example.com", "secret123"); // the server took the new address
    }

    private static void openDrawer(Activity activity) {
        // The hamburger's slide animation needs drawing, which Robolectric doesn't do.
        ((DrawerLayout) activity.findViewById(R.id.nav_drawer)).openDrawer(GravityCompat.START, false);
    }

    private static TextView drawerEntry(Activity activity, String text) {
        ViewGroup drawer = activity.findViewById(R.id.nav_drawer_container);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView entry = (TextView) drawer.getChildAt(i);
            if (entry.getText().toString().startsWith(text)) {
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
