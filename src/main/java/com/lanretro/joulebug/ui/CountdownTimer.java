/*
 * Shows a days, hours, minutes and seconds countdown as eight digit switchers that slide each new
 * digit up into place. setupDigits runs from each constructor: it inflates the timer layout into
 * this view, finds the eight switchers in order, and gives each one a factory for white thin-font
 * digits and the slide-in and slide-out animations. In layout preview only the inflated layout is
 * shown.
 */
package com.lanretro.joulebug.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.lanretro.joulebug.R;

public class CountdownTimer extends LinearLayout {
    /**
     * Two switchers per unit, filled in the order days, hours, minutes, seconds, with the tens
     * digit first.
     */
    private final TextSwitcher[] digitSwitchers = new TextSwitcher[8];

    private View createDigitView() {
        TextView t = new TextView(getContext());
        t.setTextColor(Color.WHITE);
        // The typeface is loaded from the assets each time a digit view is made, and each
        // switcher's factory makes two of them.
        t.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "Roboto-Thin.ttf"));
        // The one-argument setTextSize uses scaled pixels, the same unit as the colons below.
        t.setTextSize(18f);
        return t;
    }

    public void setupDigits() {
        addView(inflate(getContext(), R.layout.countdown_timer_layout, null));
        // In edit mode the layout preview stops after inflation, so the switchers get no factory
        // or animations there.
        if (isInEditMode()) return;

        digitSwitchers[0] = (TextSwitcher) findViewById(R.id.time_day_digit1);
        digitSwitchers[1] = (TextSwitcher) findViewById(R.id.time_day_digit2);

        digitSwitchers[2] = (TextSwitcher) findViewById(R.id.time_hour_digit1);
        digitSwitchers[3] = (TextSwitcher) findViewById(R.id.time_hour_digit2);

        digitSwitchers[4] = (TextSwitcher) findViewById(R.id.time_minute_digit1);
        digitSwitchers[5] = (TextSwitcher) findViewById(R.id.time_minute_digit2);

        digitSwitchers[6] = (TextSwitcher) findViewById(R.id.time_second_digit1);
        digitSwitchers[7] = (TextSwitcher) findViewById(R.id.time_second_digit2);

        // Set the colon text sizes
        ((TextView) findViewById(R.id.day_hour_colon)).setTextSize(18f);
        ((TextView) findViewById(R.id.hour_minute_colon)).setTextSize(18f);
        ((TextView) findViewById(R.id.minute_second_colon)).setTextSize(18f);

        // Each switcher gets its own factory call and animations; a missing id would leave a null
        // entry and fail here.
        for (TextSwitcher ts : digitSwitchers) {
            ts.setFactory(this::createDigitView);
            ts.setInAnimation(getContext(), R.anim.slide_up_intro);
            ts.setOutAnimation(getContext(), R.anim.slide_up_outro);
        }
    }

    public CountdownTimer(Context context) {
        super(context);
        setupDigits();
    }

    public CountdownTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupDigits();
    }

    public CountdownTimer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupDigits();
    }
}
