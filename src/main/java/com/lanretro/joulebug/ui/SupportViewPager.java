/*
 * A ViewPager that keeps an IllegalArgumentException, thrown while it decides whether to intercept
 * a touch, from reaching the app.
 */
package com.lanretro.joulebug.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import app.main.AppState;

public class SupportViewPager extends ViewPager {
    public SupportViewPager(Context context) {
        super(context);
    }

    public SupportViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // On that exception the event is logged and recorded, and false is returned. The pager
        // then does not take over this event, and its children still receive it.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException exception) {
            AppState.logDebugMessage("SupportViewPager",
                    "Caught IllegalArgumentException in SupportViewPager.");
            AppState.recordException(exception);
            return false;
        }
    }
}
