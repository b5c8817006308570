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

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanretro.joulebug.activity.PinActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.main.AppState;

/** The pin screen's jobs: categories, pin detail, links and videos, search, buzzing, milestones. */
public class PinJobsTest extends AppTestBase {

    @Test
    public void explore() throws Exception {
        AppState.lastLevel = -1;
        saveSignIn("ana@example.com", "secret123");
        PinActivity pins = startFromLauncher(PinActivity.class);
        TabLayout tabs = pins.findViewById(R.id.tab_layout);
        waitUntil("a tab per category", () -> tabs.getTabCount() == 4);
        tabs.getTabAt(0).select();
        long settle = System.currentTimeMillis() + 3000;
        waitUntil("x", () -> System.currentTimeMillis() > settle);
        System.err.println("TEXTS " + shownTexts(pins.getWindow().getDecorView()));
        Intent next = shadowOf(pins).getNextStartedActivity();
        System.err.println("NEXT " + next);
        View title = find(pins.getWindow().getDecorView(), "Switch off the lights");
        System.err.println("TITLE " + title);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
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
