/*
 * A ScrollView that fades in a Toolbar's background and a set of registered views as the user
 * scrolls down. The fade fraction is recomputed on every scroll from the first child's bottom, the
 * viewport height and the scroll position. Until a Toolbar is set, scrolling changes nothing.
 */
package com.lanretro.joulebug.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

public class ToolbarScrollView extends ScrollView {
    private Toolbar toolbar;
    private View contentView;
    private boolean isSelected;

    private final ArrayList<View> fadingViews = new ArrayList<>();

    public ToolbarScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null and repeated views are ignored. The fade is reapplied right away when the view is
     * selected.
     */
    public void addFadingView(View fadingView) {
        if (fadingView != null && !fadingViews.contains(fadingView)) {
            fadingViews.add(fadingView);
        }
        refreshFade();
    }

    public void refreshFade() {
        if (isSelected) {
            // The zero arguments do not feed the calculation, which reads getScrollY, so this call
            // reapplies the fade for the current scroll position.
            onScrollChanged(0, 0, 0, 0);
        }
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.toolbar == null) {
            return;
        }

        if ( this.contentView == null ) {
            this.contentView = this.getChildAt( 0 );
        }

        // fadeTotal is the scroll range, and the fraction works out to 3 * scrollY / fadeTotal.
        // With a bottom of 2000 and a height of 1000, scrollY 100 gives 1 - 700/1000 = 0.3 and a
        // toolbar alpha of 76; full opacity comes at about a third of the range. If the content is
        // no taller than the view, the fraction stays 0.
        float fadeTotal =
                contentView.getBottom() - getHeight();
        float fadeDistance =
                contentView.getBottom() - (getHeight() + getScrollY() * 3);
        float fadePercent = 0;
        if (fadeTotal > 0) {
            fadePercent = (fadeDistance / fadeTotal);
            fadePercent = 1 - fadePercent;
        }
        int alpha = (int)(255*fadePercent);
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 255) {
            alpha = 255;
        }

        // mutate keeps this alpha change from reaching other drawables that share the background's
        // state. The fading views receive the unclamped fraction.
        toolbar.getBackground().mutate().setAlpha(alpha);

        for (View view:fadingViews) {
            view.setAlpha(fadePercent);
        }
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setToolbar(View toolbar) {
        if (toolbar!= null && toolbar instanceof Toolbar) {
            this.toolbar = (Toolbar)toolbar;
        }
    }
}
