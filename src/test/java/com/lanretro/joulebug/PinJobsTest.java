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
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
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
        View title = find(pins.getWindow().getDecorView(), "Take a shorter shower");
        System.err.println("TITLE " + title);
        View card = title;
        while (card.getId() != R.id.pin_background) card = (View) card.getParent();
        assertTrue(card.performClick());
        Intent detailIntent = shadowOf(pins).getNextStartedActivity();
        System.err.println("DETAIL " + detailIntent);
        Activity detail = Robolectric.buildActivity(com.lanretro.joulebug.activity.PinDetailActivity.class, detailIntent).setup().get();
        long settle2 = System.currentTimeMillis() + 4000;
        waitUntil("x", () -> System.currentTimeMillis() > settle2);
        System.err.println("DTEXTS " + shownTexts(detail.getWindow().getDecorView()));
        Intent n;
        while ((n = shadowOf(detail).getNextStartedActivity()) != null) System.err.println("DNEXT " + n);
        assertTrue(detail.findViewById(R.id.buzz_button).performClick());
        Intent shareIntent = shadowOf(detail).getNextStartedActivity();
        System.err.println("SHARE " + shareIntent);
        Activity share = Robolectric.buildActivity(com.lanretro.joulebug.activity.ShareBuzzActivity.class, shareIntent).setup().windowFocusChanged(true).get();
        System.err.println("STEXTS " + shownTexts(share.getWindow().getDecorView()));
        android.widget.MultiAutoCompleteTextView field = share.findViewById(R.id.share_buzz_edit_field);
        field.requestFocus();
        field.append("Short one with @Be");
        long settle5 = System.currentTimeMillis() + 2000;
        waitUntil("x", () -> System.currentTimeMillis() > settle5);
        System.err.println("FOCUS " + field.hasFocus() + " " + field.hasWindowFocus() + " " + field.getAdapter().getCount() + " " + field.isPopupShowing() + " " + field.enoughToFilter());
        waitUntil("mention list", field::isPopupShowing);
        org.robolectric.util.ReflectionHelpers.<android.widget.ListPopupWindow>getField(field, "mPopup").performItemClick(0);
        System.err.println("FIELD " + field.getText() + " " + AppUtilsTags(field));
        assertTrue(share.findViewById(R.id.buzz_quantity_edit).performClick());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.AlertDialog qd = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.NumberPicker vp = qd.findViewById(R.id.quantity_value_picker);
        System.err.println("QD " + shownTexts(qd.getWindow().getDecorView()) + " val=" + vp.getValue() + " " + java.util.Arrays.toString(vp.getDisplayedValues()));
        vp.setValue(4);
        qd.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.err.println("STEXTS2 " + shownTexts(share.getWindow().getDecorView()));
        share.findViewById(R.id.post_photo_button).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(share).getNextStartedActivityForResult();
        java.io.File pic = new java.io.File(share.getCacheDir(), "pick.png");
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(pic)) { bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
        shadowOf(share).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(pic)));
        org.robolectric.shadows.ShadowActivity.IntentForResult crop = shadowOf(share).getNextStartedActivityForResult();
        Activity ci = Robolectric.buildActivity(com.lanretro.joulebug.utils.cropimage.CropImage.class, crop.intent).setup().get();
        ci.findViewById(R.id.crop_save).performClick();
        waitUntil("crop saved", ci::isFinishing);
        shadowOf(share).receiveResult(crop.intent, shadowOf(ci).getResultCode(), shadowOf(ci).getResultIntent());
        System.err.println("PHOTO " + share.findViewById(R.id.post_photo_image).isShown());
        assertTrue(share.findViewById(R.id.share_the_buzz_btn).performClick());
        waitUntil("share finished", share::isFinishing);
        System.err.println("RESULT " + shadowOf(share).getResultCode());
        shadowOf(detail).receiveResult(shareIntent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        waitUntil("milestone", () -> { Intent m = shadowOf(detail).peekNextStartedActivity(); return m != null && m.getComponent().getClassName().endsWith("MilestoneActivity"); });
        Activity milestone = Robolectric.buildActivity(com.lanretro.joulebug.activity.MilestoneActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        long settle3 = System.currentTimeMillis() + 2000;
        waitUntil("x", () -> System.currentTimeMillis() > settle3);
        System.err.println("MTEXTS " + shownTexts(milestone.getWindow().getDecorView()));
        Activity feed = Robolectric.buildActivity(com.lanretro.joulebug.activity.FeedActivity.class).setup().get();
        long settle4 = System.currentTimeMillis() + 3000;
        waitUntil("x", () -> System.currentTimeMillis() > settle4);
        System.err.println("FTEXTS " + shownTexts(feed.getWindow().getDecorView()));
    }

    private static String AppUtilsTags(android.widget.EditText f) { return String.valueOf(app.main.AppUtils.getMessageTags(f.getText(), new java.util.ArrayList<>()).size()); }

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
