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

import androidx.appcompat.widget.SearchView;

import com.lanretro.joulebug.activity.ChallengeActivity;
import com.lanretro.joulebug.activity.ChallengeDetailActivity;
import com.lanretro.joulebug.activity.ChallengeSearchActivity;
import com.lanretro.joulebug.activity.PinActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Challenges, teams, leaderboards and communities, driven from the pin screen's drawer. */
public class ChallengeJobsTest extends AppTestBase {

    @Test
    public void search() throws Exception {
        ChallengeActivity challenges = openChallenges();
        shadowOf(challenges).clickMenuItem(R.id.find_challenge);
        ChallengeSearchActivity search = follow(challenges, ChallengeSearchActivity.class);
        settle(3000);
        System.err.println("TEXTS1 " + shownTexts(search.getWindow().getDecorView()));
        SearchView sv = (SearchView) ((androidx.appcompat.widget.Toolbar) search.findViewById(R.id.toolbar)).getMenu().findItem(R.id.challenge_search_actionbar_item).getActionView();
        sv.setQuery("Garden", true);
        settle(3000);
        System.err.println("TEXTS2 " + shownTexts(search.getWindow().getDecorView()));
    }

    @Test
    public void detail() throws Exception {
        ChallengeActivity challenges = openChallenges();
        waitUntil("rows", () -> shownTexts(challenges.getWindow().getDecorView()).contains("Commute Cup"));
        clickText(challenges.getWindow().getDecorView(), "Spring Cleanup");
        ChallengeDetailActivity detail = follow(challenges, ChallengeDetailActivity.class);
        settle(3000);
        System.err.println("TEXTS3 " + shownTexts(detail.getWindow().getDecorView()));
        clickText(detail.getWindow().getDecorView(), "Join in");
        Intent next = shadowOf(detail).getNextStartedActivity();
        System.err.println("NEXT " + next);
    }

    @Test
    public void joinSpring() throws Exception {
        ChallengeActivity challenges = openChallenges();
        waitUntil("rows", () -> shownTexts(challenges.getWindow().getDecorView()).contains("Commute Cup"));
        clickText(challenges.getWindow().getDecorView(), "Spring Cleanup");
        ChallengeDetailActivity detail = follow(challenges, ChallengeDetailActivity.class);
        waitUntil("loaded", () -> shownTexts(detail.getWindow().getDecorView()).contains("Chen Li"));
        assertTrue(detail.findViewById(R.id.challenge_join_button).performClick());
        Intent joinIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
        com.lanretro.joulebug.activity.ChallengeJoinActivity join = Robolectric.buildActivity(com.lanretro.joulebug.activity.ChallengeJoinActivity.class, joinIntent).setup().get();
        System.err.println("TEXTS4 " + shownTexts(join.getWindow().getDecorView()));
        join.findViewById(R.id.challenge_join_submit).performClick();
        waitUntil("finished", join::isFinishing);
        shadowOf(detail).receiveResult(joinIntent, shadowOf(join).getResultCode(), shadowOf(join).getResultIntent());
        settle(2000);
        System.err.println("TEXTS5 " + shownTexts(detail.getWindow().getDecorView()));
        assertTrue(detail.findViewById(R.id.challenge_member_button).performClick());
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        System.err.println("DIALOG " + shadowOf(d).getMessage());
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle(2000);
        System.err.println("TEXTS6 " + shownTexts(detail.getWindow().getDecorView()));
    }

    @Test
    public void teams() throws Exception {
        ChallengeActivity challenges = openChallenges();
        waitUntil("rows", () -> shownTexts(challenges.getWindow().getDecorView()).contains("Commute Cup"));
        clickText(challenges.getWindow().getDecorView(), "Commute Cup");
        ChallengeDetailActivity detail = follow(challenges, ChallengeDetailActivity.class);
        settle(3000);
        System.err.println("TEXTS7 " + shownTexts(detail.getWindow().getDecorView()));
        assertTrue(detail.findViewById(R.id.challenge_join_button).performClick());
        Intent teamIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
        System.err.println("NEXT " + teamIntent);
        com.lanretro.joulebug.activity.ChallengeJoinTeamActivity team = Robolectric.buildActivity(com.lanretro.joulebug.activity.ChallengeJoinTeamActivity.class, teamIntent).setup().get();
        settle(1000);
        System.err.println("TEXTS8 " + shownTexts(team.getWindow().getDecorView()));
        View row = find(team.getWindow().getDecorView(), "Striders");
        View toggle = ((View) row.getParent().getParent()).findViewById(R.id.follow_toggle_button);
        System.err.println("TOGGLE " + toggle);
        if (toggle != null) toggle.performClick();
        System.err.println("FINISHING " + team.isFinishing());
        if (team.isFinishing()) {
            shadowOf(detail).receiveResult(teamIntent, shadowOf(team).getResultCode(), shadowOf(team).getResultIntent());
            android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            System.err.println("DIALOG " + shadowOf(d).getMessage());
            ((TextView) d.findViewById(R.id.dialog_edit_text)).setText("wrong");
            d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            settle(2000);
            d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            System.err.println("DIALOG2 " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage());
        }
    }

    @Test
    public void createTeam() throws Exception {
        ChallengeActivity challenges = openChallenges();
        waitUntil("rows", () -> shownTexts(challenges.getWindow().getDecorView()).contains("Commute Cup"));
        clickText(challenges.getWindow().getDecorView(), "Commute Cup");
        ChallengeDetailActivity detail = follow(challenges, ChallengeDetailActivity.class);
        waitUntil("loaded", () -> shownTexts(detail.getWindow().getDecorView()).contains("Striders"));
        assertTrue(detail.findViewById(R.id.challenge_join_button).performClick());
        Intent teamIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
        com.lanretro.joulebug.activity.ChallengeJoinTeamActivity team = Robolectric.buildActivity(com.lanretro.joulebug.activity.ChallengeJoinTeamActivity.class, teamIntent).setup().get();
        clickText(team.getWindow().getDecorView(), "Create a team");
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) d.findViewById(R.id.dialog_edit_text)).setText("pedal");
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("create opened", () -> shadowOf(team).peekNextStartedActivityForResult() != null);
        Intent createIntent = shadowOf(team).getNextStartedActivityForResult().intent;
        com.lanretro.joulebug.activity.CreateEditChallengeTeamActivity create = Robolectric.buildActivity(com.lanretro.joulebug.activity.CreateEditChallengeTeamActivity.class, createIntent).setup().get();
        System.err.println("TEXTS9 " + shownTexts(create.getWindow().getDecorView()));
        ((TextView) create.findViewById(R.id.edit_team_name_edittext)).setText("Rollers");
        ((TextView) create.findViewById(R.id.edit_team_headline_edittext)).setText("Skates count too");
        shadowOf(create).clickMenuItem(R.id.edit_team_finalize_button);
        waitUntil("saved", create::isFinishing);
        shadowOf(team).receiveResult(createIntent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        System.err.println("TEAM RESULT " + shadowOf(team).getResultCode());
        shadowOf(detail).receiveResult(teamIntent, shadowOf(team).getResultCode(), shadowOf(team).getResultIntent());
        settle(3000);
        System.err.println("TEXTS10 " + shownTexts(detail.getWindow().getDecorView()));
        assertTrue(detail.findViewById(R.id.challenge_member_button).performClick());
        Intent teamIntent2 = shadowOf(detail).getNextStartedActivityForResult().intent;
        com.lanretro.joulebug.activity.ChallengeJoinTeamActivity team2 = Robolectric.buildActivity(com.lanretro.joulebug.activity.ChallengeJoinTeamActivity.class, teamIntent2).setup().get();
        settle(500);
        System.err.println("TEXTS11 " + shownTexts(team2.getWindow().getDecorView()));
    }

    @Test
    public void createChallenge() throws Exception {
        ChallengeActivity challenges = openChallenges();
        waitUntil("rows", () -> shownTexts(challenges.getWindow().getDecorView()).contains("Commute Cup"));
        clickText(challenges.getWindow().getDecorView(), "Create a challenge");
        com.lanretro.joulebug.activity.CreateChallengeActivity create = follow(challenges, com.lanretro.joulebug.activity.CreateChallengeActivity.class);
        System.err.println("TEXTS12 " + shownTexts(create.getWindow().getDecorView()));
        ((TextView) create.findViewById(R.id.et_create_challenge)).setText("Bike Week");
        create.findViewById(R.id.five_day_toggle_button).performClick();
        create.findViewById(R.id.ll_review_challenge).performClick();
        Intent reviewIntent = shadowOf(create).getNextStartedActivityForResult().intent;
        com.lanretro.joulebug.activity.ChallengeReviewActivity review = Robolectric.buildActivity(com.lanretro.joulebug.activity.ChallengeReviewActivity.class, reviewIntent).setup().get();
        settle(2000);
        System.err.println("TEXTS13 " + shownTexts(review.getWindow().getDecorView()));
        review.findViewById(R.id.create_challenge_btn).performClick();
        waitUntil("created", review::isFinishing);
        Intent inviteIntent = shadowOf(review).getNextStartedActivity();
        System.err.println("INVITE " + inviteIntent);
        com.lanretro.joulebug.activity.InviteUsersActivity invite = Robolectric.buildActivity(com.lanretro.joulebug.activity.InviteUsersActivity.class, inviteIntent).setup().get();
        settle(500);
        System.err.println("TEXTS14 " + shownTexts(invite.getWindow().getDecorView()));
        View ben = find(invite.getWindow().getDecorView(), "Ben Okafor");
        View row = (View) ben.getParent();
        while (row.findViewById(R.id.invite_user_button) == null) row = (View) row.getParent();
        row.findViewById(R.id.invite_user_button).performClick();
        shadowOf(invite).clickMenuItem(R.id.send_invites_finalize_button);
        waitUntil("sent", invite::isFinishing);
        System.err.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void communities() throws Exception {
        saveSignIn("ana@example.com", "secret123");
        PinActivity pins = startFromLauncher(PinActivity.class);
        assertTrue(drawerEntry(pins, "Communities").performClick());
        com.lanretro.joulebug.activity.CommunityActivity com = follow(pins, com.lanretro.joulebug.activity.CommunityActivity.class);
        settle(2000);
        System.err.println("TEXTS15 " + shownTexts(com.getWindow().getDecorView()));
        View garden = find(com.getWindow().getDecorView(), "Garden Club");
        View row = (View) garden.getParent();
        row.findViewById(R.id.follow_toggle_button).performClick();
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        System.err.println("DIALOG " + shadowOf(d).getMessage());
        ((TextView) d.findViewById(R.id.dialog_edit_text)).setText("tomato");
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle(3000);
        System.err.println("TEXTS16 " + shownTexts(com.getWindow().getDecorView()));
    }

    @Test
    public void detail2() throws Exception {
        ChallengeActivity challenges = openChallenges();
        waitUntil("rows", () -> shownTexts(challenges.getWindow().getDecorView()).contains("Commute Cup"));
        clickText(challenges.getWindow().getDecorView(), "Water Week");
        ChallengeDetailActivity detail = follow(challenges, ChallengeDetailActivity.class);
        settle(3000);
        System.err.println("TEXTS20 " + shownTexts(detail.getWindow().getDecorView()));
        com.google.android.material.tabs.TabLayout tabs = detail.findViewById(R.id.tab_layout);
        tabs.getTabAt(2).select();
        settle(1000);
        System.err.println("TEXTS21 " + shownTexts(detail.getWindow().getDecorView()));
        detail.findViewById(R.id.challenge_members_container).performClick();
        Intent hl = shadowOf(detail).getNextStartedActivity();
        System.err.println("HL " + hl);
        tabs.getTabAt(0).select();
        settle(500);
        androidx.recyclerview.widget.RecyclerView rv = detail.findViewById(R.id.pin_collection);
        System.err.println("RV " + rv + " " + (rv == null ? 0 : rv.getChildCount()));
        if (rv != null && rv.getChildCount() > 0) {
            rv.getChildAt(0).performClick();
            Intent pinsIntent = shadowOf(detail).getNextStartedActivity();
            System.err.println("PINS " + pinsIntent);
            com.lanretro.joulebug.activity.ChallengePinDetailActivity pd = Robolectric.buildActivity(com.lanretro.joulebug.activity.ChallengePinDetailActivity.class, pinsIntent).setup().get();
            settle(2000);
            System.err.println("TEXTS22 " + shownTexts(pd.getWindow().getDecorView()));
        }
    }

    private ChallengeActivity openChallenges() throws Exception {
        saveSignIn("ana@example.com", "secret123");
        PinActivity pins = startFromLauncher(PinActivity.class);
        assertTrue(drawerEntry(pins, "Challenges").performClick());
        return follow(pins, ChallengeActivity.class);
    }

    private static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitUntil("x", () -> System.currentTimeMillis() > end);
    }

    private static void clickText(View root, String text) {
        View v = find(root, text);
        assertNotNull("no view shows " + text, v);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        assertTrue(v.performClick());
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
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

    private static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing opened", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
