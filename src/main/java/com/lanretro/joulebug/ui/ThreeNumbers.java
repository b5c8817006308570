/*
 * A LinearLayout holding three numbered TextViews, one of which can be highlighted.
 */
package com.lanretro.joulebug.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanretro.joulebug.R;

public class ThreeNumbers extends LinearLayout {

    public ThreeNumbers(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the layout, then restyles only the view at index 0, 1 or 2 with the splash accent tint
     * and white text. Any other value just makes the layout visible. The other two views keep
     * whatever styling they already have.
     */
    public void highlightNumber(int onNumber) {
        this.setVisibility(VISIBLE);
        TextView[] numbers = new TextView[] {
                (TextView) findViewById(R.id.three_numbers_one),
                (TextView) findViewById(R.id.three_numbers_two),
                (TextView) findViewById(R.id.three_numbers_three)
        };
        if(onNumber < 3 && onNumber > -1) {
            numbers[onNumber].setBackgroundTintList(
                    getResources().getColorStateList(R.color.splash_accent));
            numbers[onNumber].setTextColor(getResources().getColor(R.color.white));
        }
    }
}
