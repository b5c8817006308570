/*
 * Counts a number from startValue to endValue in a TextSwitcher by animating an Integer over delay
 * milliseconds with an ease-in curve. Each animation frame writes the rounded value into the
 * current TextView without a switch animation.
 */
package com.lanretro.joulebug.ui;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import app.dialog.Interpolators;

import app.main.StyleableAttributes;

public class TickerView extends TextSwitcher {
    private int delay;
    private int startValue = 0;
    private int endValue;
    private float textSize;
    private final ValueAnimator animator = new ValueAnimator();

    /**
     * This constructor skips setupAnimator, so a caller must invoke it once before runAnimation.
     */
    public TickerView(Context context) {
        super(context);
    }

    public TickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attribute indices are 0 for delay (default 1250), 1 for the end value (100), 2 for
        // the start value (0) and 4 for the text size (40). The finally block recycles the array
        // and sets up the animator even if reading fails.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                StyleableAttributes.tickerView,
                0, 0);
        try {
            delay = a.getInteger(0, 1250);
            startValue = a.getInteger(2, 0);
            endValue = a.getInteger(1, 100);
            textSize = a.getDimension(4, 40);
        } finally {
            a.recycle();
            setupAnimator();
        }
    }

    private View createTextView() {
        TextView t = new TextView(getContext());
        t.setGravity(Gravity.RIGHT);
        t.setTextSize(textSize);
        return t;
    }

    private void updateText(ValueAnimator animation) {
        setCurrentText(String.valueOf(animation.getAnimatedValue()));
    }

    /**
     * Interpolates linearly on the fraction after easing has been applied. With start 0, end 100
     * and fraction 0.375 the value is 37.5, which rounds to 38.
     */
    private static Integer interpolateInteger(
            float fraction, Integer startValue, Integer endValue) {
        return Math.round(
                startValue + (endValue - startValue) * fraction);
    }

    /**
     * Call this at most once. setFactory fills the switcher with its two views, and ViewSwitcher
     * allows only two children. Each call also adds another update listener.
     */
    public void setupAnimator() {
        setFactory(this::createTextView);
        animator.setInterpolator(Interpolators.getEaseIn());
        animator.addUpdateListener(this::updateText);
        animator.setEvaluator((TypeEvaluator<Integer>) TickerView::interpolateInteger);
    }

    /**
     * Start, end and duration are read at each run, so changes made through the setters apply to
     * the next runAnimation, not to one already in progress.
     */
    public void runAnimation() {
        animator.setObjectValues(startValue, endValue);
        animator.setDuration(delay);
        animator.start();
    }

    public void setDelay(int delay) {
        this.delay = delay;
        invalidate();
        requestLayout();
    }

    public void setEndValue(int endValue) {
        this.endValue = endValue;
        invalidate();
        requestLayout();
    }

    public void setStartValue(int startValue) {
        this.startValue = startValue;
        invalidate();
        requestLayout();
    }
}
