/*
 * Reports soft-keyboard visibility to the KeyboardListener entries in the listener list. On each
 * measure pass it compares the height this layout is asked to take with its current laid-out
 * height, then notifies every listener.
 */
package com.lanretro.joulebug.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * RelativeLayout that detects when the keyboard is shown or hidden.
 */
public class KeyboardDetectorRelativeLayout extends RelativeLayout
{
    private ArrayList<KeyboardListener> listeners = new ArrayList<>();

    public interface KeyboardListener
    {
        void onKeyboardHidden();
        void onKeyboardShown();
    }

    public KeyboardDetectorRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public KeyboardDetectorRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public KeyboardDetectorRelativeLayout(Context context)
    {
        super(context);
    }

    private void notifyKeyboardHidden()
    {
        for(KeyboardListener kl : listeners)
        {
            kl.onKeyboardHidden();
        }
    }

    private void notifyKeyboardShown()
    {
        for(KeyboardListener kl : listeners)
        {
            kl.onKeyboardShown();
        }
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int specHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int availableHeight = getHeight();
        // A target height smaller than the current one counts as the keyboard appearing, and a
        // larger one as it hiding; equal heights notify nothing. For example, current 1800 px and
        // spec 1100 px fire onKeyboardShown. Before the first layout getHeight() is 0, so a
        // positive spec fires onKeyboardHidden.
        if(availableHeight > specHeight)
        {
            notifyKeyboardShown();
        }
        else if (availableHeight < specHeight)
        {
            notifyKeyboardHidden();
        }

        // Listeners are notified before super.onMeasure, while getHeight() still returns the
        // previous layout's height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
