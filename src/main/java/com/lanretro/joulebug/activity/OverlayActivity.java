/*
 * Shows a one-time onboarding overlay as its own translucent activity. show() checks a preference
 * key from the ShapeStyle, waits until the target view is laid out on screen, stores its bounds in
 * the style and passes the style through the intent. onCreate reads the style back, sizes and dims
 * the window, paints a full-screen bitmap with a shaped transparent hole over the bounds, and adds
 * a description panel. onResume and onPause fade the layout in and out, and the description or
 * back button fades it out and then finishes. Once a key is true, show() no longer launches that
 * overlay.
 */
package com.lanretro.joulebug.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lanretro.joulebug.R;

import app.main.AppState;
import app.main.AppUtils;
import app.ui.ShapeStyle;

import util.StringUtils;

/**
 * Dims the screen and cuts a clear highlight around a view, with a description below or above it
 */
public class OverlayActivity extends FragmentActivity implements View.OnClickListener
{
    /**
     * Preference keys the skip-all button marks as seen, covering the onboarding of several
     * screens so that one tap silences all of them.
     */
    public static final String[] firstLaunchFlags = {
            "onboarding_add_friends", "onboarding_pin", "onboarding_buzz_photo", "onboarding_buzz_pin", "onboarding_buzz_swipe",
            "onboarding_navdrawer", "onboarding_edit_profile", "isLeaderboardFirstLaunch", "isProfileFirstLaunch","isActivityfeedFirstLaunch"
    };
    private FrameLayout overlayLayout;
    private ShapeStyle settings;
    /**
     * Cached from whichever activity first needs it and shared by all instances; it sizes the
     * highlight bitmap and sets the screen-edge limits in show().
     */
    private static DisplayMetrics displayMetrics;

    /**
     * Animates the layout's alpha over 550 ms, to 1 when inFromOutside is true and to 0 otherwise.
     * When finishActivity is true the activity finishes only once the animation ends, so the
     * fade-out stays visible. After onDestroy has cleared the layout this does nothing.
     */
    private void fadeOverlay(final boolean inFromOutside, final boolean finishActivity)
    {
        if(overlayLayout == null) return;

        overlayLayout.animate().setDuration(550).alpha(inFromOutside ?  1 : 0).setListener(new Animator.AnimatorListener()
        {

            @Override
            public void onAnimationEnd(Animator animation)
            {
                if(finishActivity) finish();
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }

            @Override
            public void onAnimationStart(Animator animation)
            {

            }
        });
    }
    /*
    show(Activity, View, ShapeStyle)
    PARAM EXPLANATIONS:
    -Activity: screen overlay would appear in, usually current
    -View: view clear box surrounds, can be null
    -ShapeStyle: shape, colors, scale, description and preference key of the overlay
     */
    public static void show(Activity activity, View view, ShapeStyle shapeStyle)
    {
        final SharedPreferences prefs = AppState.getPrefs();
        // A key that is already true means this overlay was seen, so nothing is launched.
        if(activity == null || shapeStyle == null || prefs.getBoolean(shapeStyle.getTitle(), false)) return; //invalid request

        if(displayMetrics == null) displayMetrics = activity.getResources().getDisplayMetrics();

        final Intent intent = new Intent(activity, OverlayActivity.class);

        if(view == null) //passed view was null, center no matter which shape style
        {
            // With no view the key is marked at once, since there is no layout pass to wait for.
            if(StringUtils.isNotEmpty(shapeStyle.getTitle())) prefs.edit().putBoolean(shapeStyle.getTitle(), true).apply();
            shapeStyle.setScale(0, 0); //empty bounds request, create center overlay
            intent.putExtra("settings_key", shapeStyle);
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
            return;
        }

        // The launch waits for a global layout pass because a view's position and size are known
        // only after layout; the listener may run many times before one pass clears the checks
        // below.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Another path may set the key between passes; in that case this pass does
                // nothing.
                if(prefs.getBoolean(shapeStyle.getTitle(), false)) return;

                final int[] locations = new int[2];

                view.getLocationInWindow(locations);

                // Window coordinates are moved up by the status bar height before they become the
                // highlight bounds.
                locations[1] -= AppUtils.getStatusBarHeight(activity);

                final RectF location = new RectF(locations[0], locations[1], locations[0] + view.getWidth(), locations[1] + view.getHeight());

                // wait for a layout pass where the view is not pushed off a screen edge
                if ((location.left <= 20 && location.right <= 20) || (location.left >= displayMetrics.widthPixels - 20 && location.right >= displayMetrics.widthPixels - 20)) {
                    // On a 1080-pixel-wide display, a view from 1070 to 1150 has both edges at or
                    // past 1060 and waits for another pass; one from 1000 to 1150 is only partly
                    // off screen and goes ahead.
                    return;
                }

                // The same 20-pixel margin is applied to top and bottom against the display
                // height.
                if ((location.top <= 20 && location.bottom <= 20) || (location.top >= displayMetrics.heightPixels - 20 && location.bottom >= displayMetrics.heightPixels - 20)) {
                    return;
                }

                // The key is stored only once the overlay is launched, so a pass that waits does not
                // mark it as seen.
                if(StringUtils.isNotEmpty(shapeStyle.getTitle())) prefs.edit().putBoolean(shapeStyle.getTitle(), true).apply();

                // The measured rectangle becomes the style's bounds, which onCreate requires and
                // drawHighlight cuts out.
                shapeStyle.setBounds(location.left, location.top, location.right, location.bottom);

                intent.putExtra("settings_key", shapeStyle);

                // The listener is removed before launching so that later layout passes cannot
                // start a second overlay; below API 16 only the older method name exists.
                if (Build.VERSION.SDK_INT < 16) view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                activity.startActivity(intent);
                // A zero transition shows the overlay without the default activity animation; its
                // own fade starts in onResume.
                activity.overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * Writes the same value under every given key through one editor and a single apply; with no
     * keys nothing changes.
     */
    public static void setFlags(boolean b, String ...keys)
    {
        final  SharedPreferences.Editor editor = AppState.getPrefs().edit();

        for(String key : keys)
        {
            editor.putBoolean(key, b);
        }

        editor.apply();
    }

    @Override
    public void onBackPressed()
    {
        // Back fades the overlay out and then finishes, instead of closing at once.
        fadeOverlay(false, true);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.overlay_description_button :
            {
                fadeOverlay(false, true);
                break;
            }
            // Skip-all closes this overlay and marks every key in firstLaunchFlags as seen, so
            // show() launches no further overlay for those keys.
            case R.id.overlay_skip_all_button :
            {
                fadeOverlay(false, true);
                final SharedPreferences.Editor editor = AppState.getPrefs().edit();
                for(String flag : firstLaunchFlags)
                {
                    editor.putBoolean(flag, true);
                }
                editor.apply();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        overlayLayout = new FrameLayout(this);

        // The layout starts hidden and fully transparent; onResume makes it visible and fades it
        // in.
        overlayLayout.setVisibility(View.GONE);

        overlayLayout.setAlpha(0);

        setContentView(overlayLayout);

        if(getIntent() != null && getIntent().getExtras() != null) settings = (ShapeStyle) getIntent().getExtras().getSerializable("settings_key");

        // The bounds and the shape value from getSubtitle are both read without checks later on,
        // so a request missing either is dropped.
        if(settings == null || settings.getBounds() == null || settings.getSubtitle() == null)
        {
            finish(); //malformed request
            return;
        }

        // An empty shape value falls back to a plain rectangle.
        if(TextUtils.isEmpty(settings.getSubtitle())) settings.setSubtitle("rect");

        if(displayMetrics == null) displayMetrics = getResources().getDisplayMetrics();

        // Positive scales size the window as a fraction of the display; for example, 0.8 by 0.5 on
        // 1080 by 1920 gives 864 by 960 pixels. Otherwise the window keeps its default layout.
        if(settings.getScaleX() > 0 && settings.getScaleY() > 0) getWindow().setLayout((int)(displayMetrics.widthPixels * settings.getScaleX()), (int)(displayMetrics.heightPixels * settings.getScaleY()));

        // getOffset is used as the dim amount behind the window.
        getWindow().setDimAmount(settings.getOffset());

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Unless both scales are positive, the color is zeroed so the bitmap is fully transparent
        // and only the window dim darkens the screen.
        if(settings.getScaleX() > 0 && settings.getScaleY() > 0);
        else settings.setColor(0, 0, 0, 0);

        drawHighlight();

        addDescriptionView();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clearing the reference makes any later fadeOverlay call return early.
        if(overlayLayout != null)
        {
            overlayLayout = null;
        }
    }

    private void drawHighlight()
    {
        // The bitmap takes the display size, whatever window size the scales set.
        final Bitmap bitmap = Bitmap.createBitmap(displayMetrics.widthPixels, displayMetrics.heightPixels, Bitmap.Config.ARGB_4444);

        final Canvas canvas = new Canvas(bitmap); //draw into the bitmap

        canvas.drawARGB(settings.getAlpha(), settings.getRed(), settings.getGreen(), settings.getBlue()); //paint the screen with our background color

        final Paint paint = new Paint(); //now clear out a hole

        // CLEAR mode makes every pixel under the shape fully transparent, which punches the hole
        // through the painted color.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setAntiAlias(true);
        paint.setDither(true);

        final RectF rect = settings.getBounds();

        // A negative inset grows the rectangle by the corner radius on every side; bounds from 100
        // to 300 with a radius of 12 become 88 to 312.
        rect.inset(-settings.getCornerRadius(), -settings.getCornerRadius());

        // The shape value picks the hole; any value other than these three cases leaves no hole.
        switch(settings.getSubtitle())
        {
            case "rect": canvas.drawRect(rect, paint); break;

            case "oval": canvas.drawArc(rect, 0, 360, true, paint); break;

            // getPaddingX and getPaddingY serve as the horizontal and vertical corner radii here.
            case "round_rect": canvas.drawRoundRect(rect, settings.getPaddingX(), settings.getPaddingY(), paint); break;
        }

        final Drawable drawable = new BitmapDrawable(getResources(), bitmap); //wrap the bitmap as the overlay background

        AppUtils.setBackground(overlayLayout, drawable);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Hiding and fading out on pause with finishActivity false keeps the activity alive, so
        // onResume can fade it back.
        if(overlayLayout != null) overlayLayout.setVisibility(View.GONE);
        fadeOverlay(false, false);
    }

    private void addDescriptionView()
    {
        final View descriptionLayout = View.inflate(this, R.layout.overlay_description_container, null);

        ((Button)descriptionLayout.findViewById(R.id.overlay_description_button)).setOnClickListener(this);

        TextView textView = descriptionLayout.findViewById(R.id.overlay_description_text);

        if(StringUtils.isNotEmpty(settings.getDescription())) textView.setText(settings.getDescription());

        // Full-scale overlays place the panel beside the highlight on whichever side has more
        // room, zero-scale ones center it, and any other scale leaves it where it was inflated.
        if(settings.getScaleX() == 1 && settings.getScaleY() == 1)
        {
            // On a 1920-pixel-high display with bounds top 1500 and bottom 1600, 1500 exceeds the
            // 320 pixels below, so the panel moves to 750 minus the corner radius; with top 200
            // and bottom 300 it moves to 300 plus the radius.
            if(settings.getBounds().top > displayMetrics.heightPixels - settings.getBounds().bottom) descriptionLayout.setTranslationY((settings.getBounds().top / 2) - settings.getCornerRadius());

            else descriptionLayout.setTranslationY(settings.getBounds().bottom + settings.getCornerRadius());
        }
        else if(settings.getScaleX() == 0 && settings.getScaleY() == 0)
        {
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            // The corner radius also sets the side margins of the centered panel.
            params.setMargins((int)settings.getCornerRadius(), 0, (int)settings.getCornerRadius(), 0);
            descriptionLayout.setLayoutParams(params);
            descriptionLayout.setBackgroundColor(getResources().getColor(R.color.translucent_black_overlay));
        }
        overlayLayout.addView(descriptionLayout);

        if(StringUtils.isNotEmpty(settings.getTitle()) && settings.getTitle().equals("onboarding_pin")) //skip all is only offered on the pin onboarding
        {
            final Button skipOnboarding = descriptionLayout.findViewById(R.id.overlay_skip_all_button);
            skipOnboarding.setOnClickListener(this);
            skipOnboarding.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if(overlayLayout != null) overlayLayout.setVisibility(View.VISIBLE);
        // Fades in each time the screen comes back to the foreground, after onPause faded it out.
        fadeOverlay(true, false);
    }
}
