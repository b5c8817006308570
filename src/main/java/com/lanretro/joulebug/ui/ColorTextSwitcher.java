/*
 * TextSwitcher that cross-fades between two TextViews of one size and default color, and can color
 * the incoming text per call. The XML constructor reads the color and size from attributes and
 * then calls initAnimations, which sets the half-second fades and the factory that builds the
 * children. The context-only constructor skips that, so a caller must call initAnimations before
 * setting text.
 */
package com.lanretro.joulebug.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.lanretro.joulebug.R;

import app.main.StyleableAttributes;

public class ColorTextSwitcher extends TextSwitcher {
    private int textColor;
    private float textSize;

    private View createTextView() {
        TextView t = new TextView(getContext());
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        t.setTextColor(textColor);
        return t;
    }

    public void initAnimations() {
        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);

        fadeIn.setDuration(500);
        fadeOut.setDuration(500);

        setInAnimation(fadeIn);
        setOutAnimation(fadeOut);
        // setFactory makes the two child views right away, so textColor and textSize must already
        // hold their final values when this runs.
        setFactory(this::createTextView);
    }

    public void setColoredText(String text, int color) {
        ((TextView)getNextView()).setTextColor(color);
        setText(text);
    }

    public ColorTextSwitcher(Context context) {
        super(context);
    }

    public ColorTextSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                StyleableAttributes.colorTextSwitcher, 0, 0);

        try {
            textColor = a.getColor(3,
                    getResources().getColor(R.color.black));
            // A missing size falls back to 20 pixels, since the child views set their size in
            // pixels.
            textSize = a.getDimensionPixelSize(4, 20);
        } finally {
            a.recycle();
            // Called in finally, so the animations and the factory are set once the attributes
            // have been read.
            initAnimations();
        }
    }
}
