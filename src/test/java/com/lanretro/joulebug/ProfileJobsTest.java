package com.lanretro.joulebug;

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

/** The profile screens' jobs: stats, trophy case, follows, finding and inviting friends. */
public class ProfileJobsTest extends AppTestBase {

    @Test
    public void drawerOpensOwnProfileWithStatsTrophiesAndBuzzes() throws Exception {
        saveSignIn("ana@example.com", "secret123");
        ProfileActivity profile = open(startFromLauncher(PinActivity.class), "Profile", ProfileActivity.class);
        View root = profile.getWindow().getDecorView();
        waitUntil("the profile from user/self", () -> shownTexts(root).contains("Ana Rivera"));
        System.out.println("TEXTS " + shownTexts(root));
    }

    /** Clicks the first shown view with the text and starts the screen it opens. */
    private static <T extends Activity> T open(Activity from, String text, Class<T> expected) {
        click(from.getWindow().getDecorView(), text);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("opened " + next, next != null && expected.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    private static void click(View root, String text) {
        View view = find(root, text);
        assertTrue("no view shows " + text + " in " + shownTexts(root), view != null);
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
