/*
 * Shows an integer score as the text of a single Button, inflated from number_bg_layout and added
 * as this layout's only child.
 */
package com.lanretro.joulebug.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanretro.joulebug.R;

public class LBScoreView extends LinearLayout
{
    private Button scoreButton;

    public LBScoreView(Context context)
    {
        super(context);
        initView();
    }

    public LBScoreView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    private void initView()
    {
        View view = inflate(getContext(), R.layout.number_bg_layout, null);
        // Inflating with a null root returns the layout's root view itself, so that root must be a
        // Button or this cast throws.
        scoreButton = (Button)view;

        isInEditMode();

        addView(scoreButton);
    }

    public void setScore(int score)
    {
        scoreButton.setText(String.valueOf(score));
    }
}
