/*
 * Indeterminate ProgressBar whose spinner drawable is tinted with the app's accent color. Every
 * constructor resolves the color and applies it with a multiply filter, so the bar is tinted
 * however it is created.
 */
package com.lanretro.joulebug.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.lanretro.joulebug.R;

public class ColorProgressBar extends ProgressBar {
    private final int tintColor;

    private void applyTint() {
        // The indeterminate drawable can be null, so the tint is applied only when one exists.
        if (getIndeterminateDrawable() != null) {
            getIndeterminateDrawable().setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    public ColorProgressBar(Context context) {
        super(context);

        tintColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.accentColor);
        applyTint();
    }

    public ColorProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        tintColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.accentColor);
        applyTint();
    }

    public ColorProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        tintColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.accentColor);
        applyTint();
    }
}
