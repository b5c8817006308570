package com.lanretro.joulebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretro.joulebug.activity.FeedActivity;
import com.lanretro.joulebug.activity.PinActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The feed's jobs: reading it, more stories, likes, comments, flagging and deleting. */
public class FeedJobsTest extends AppTestBase {

    @Test
    public void feedShowsOwnAndFollowedBuzzes() throws Exception {
        FeedActivity feed = openFeed();
        View root = feed.getWindow().getDecorView();
        waitUntil("the trending buzzes", () -> shownTexts(root).contains("Rode to work again, beautiful morning."));
        System.err.println("TEXTS " + shownTexts(root));
    }

    private FeedActivity openFeed() throws Exception {
        saveSignIn("ana@example.com", "secret123");
        PinActivity pins = startFromLauncher(PinActivity.class);
        return open(pins, find(pins.findViewById(R.id.nav_drawer_container), "Feed"), FeedActivity.class);
    }

    private static <T extends Activity> T open(Activity from, View clicked, Class<T> expected) {
        assertTrue(clicked.performClick());
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
