/*
 * Signs in, opens the feed from the pin screen's navigation drawer, waits for the suggestion card,
 * then checks that its button opens find-friends and that dismissing the card removes it. Started
 * activities are read from Robolectric's shadow of the pin activity and built by hand, so the
 * queue is cleared before each click and only that click's intent is read.
 */
package com.lanretro.joulebug;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.annotation.Config;

/** Suggestion cards: made for the signed-in user on the home screen, shown on the feed, acted on. */
@Config(qualifiers = "h2000dp") // the card sits below the feed rows
public class SuggestionJobsTest extends AppTestBase {

    @Test
    public void feedSuggestsFindingPeopleAndItsButtonOpensFindFriends() throws Exception {
        saveSignIn("ana@example.com", "secret123"); // follows fewer than 10 people
        PinActivity pins = startFromLauncher(PinActivity.class);
        shadowOf(pins).clearNextStartedActivities();
        findText(pins.findViewById(R.id.nav_drawer_container), pins.getString(R.string.feed)).performClick();
        // Robolectric does not launch started activities itself, so the feed is built from the
        // intent the drawer click queued.
        FeedActivity feed = Robolectric.buildActivity(FeedActivity.class, shadowOf(pins).getNextStartedActivity()).setup().get();
        // The card is looked for on the pager page tagged 0.
        View trending = ((ViewPager) feed.findViewById(R.id.view_pager)).findViewWithTag(0);
        waitUntil("the suggestion card", () -> findText(trending, feed.getString(R.string.get_inspired)) != null);

        shadowOf(pins).clearNextStartedActivities();
        findText(trending, feed.getString(R.string.find_people_to_follow)).performClick();
        Intent next = shadowOf(pins).getNextStartedActivity();
        // The intent names its target by component, so class names are compared.
        assertEquals(FindFriendsActivity.class.getName(), next.getComponent().getClassName());
        // Building it checks that find-friends can be set up from that intent.
        Robolectric.buildActivity(FindFriendsActivity.class, next).setup();

        // Dismissed, the card leaves the list.
        ((View) findText(trending, feed.getString(R.string.get_inspired)).getParent()).findViewById(R.id.suggestion_dismiss_button).performClick();
        // The card's removal is polled for, not asserted at once.
        waitUntil("the card to go", () -> findText(trending, feed.getString(R.string.get_inspired)) == null);
    }
}
