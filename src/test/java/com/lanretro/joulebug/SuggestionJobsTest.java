package com.lanretro.joulebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lanretro.joulebug.activity.FeedActivity;
import com.lanretro.joulebug.activity.FindFriendsActivity;
import com.lanretro.joulebug.activity.PinActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Suggestion cards: made for the signed-in user on the home screen, shown on the feed, acted on. */
public class SuggestionJobsTest extends AppTestBase {

    @Test
    public void feedSuggestsFindingPeopleAndItsButtonOpensFindFriendsOnce() throws Exception {
        saveSignIn("ana@example.com", "secret123"); // follows fewer than 10 people
        PinActivity pins = startFromLauncher(PinActivity.class);
        View feedItem = find(pins.findViewById(R.id.nav_drawer_container), pins.getString(R.string.feed));
        feedItem.performClick();
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class, shadowOf(pins).getNextStartedActivity()).setup().get();
        View trending = ((ViewPager) feed.findViewById(R.id.view_pager)).findViewWithTag(0);
        waitUntil("the suggestion card", () -> find(trending, feed.getString(R.string.get_inspired)) != null);

        shadowOf(pins).clearNextStartedActivities();
        find(trending, feed.getString(R.string.find_people_to_follow)).performClick();
        Intent next = shadowOf(pins).getNextStartedActivity();
        assertEquals(FindFriendsActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(FindFriendsActivity.class, next).setup();

        // Acted on, the card rests for a week: the following tab doesn't offer it.
        ((ViewGroup) ((ViewGroup) feed.findViewById(R.id.tab_layout)).getChildAt(0)).getChildAt(1).performClick();
        View following = ((ViewPager) feed.findViewById(R.id.view_pager)).findViewWithTag(1);
        waitUntil("the following tab", () -> shownTexts(following).contains("Walked to the market."));
        assertFalse(shownTexts(following).contains(feed.getString(R.string.get_inspired)));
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
