/*
 * Shows one completed level as a plain number beside a progress bar scaled to a given maximum,
 * animated with the same ProgressAnimation as the main meter.
 */
package com.lanretro.joulebug.compoundComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretro.joulebug.R;

import app.ui.ProgressAnimation;

public class ChallengeGoalMeterComplete extends RelativeLayout
{
    private ProgressBar progressBar;
    private TextView valueText;


    public ChallengeGoalMeterComplete(Context context)
    {
        super(context);
        initViews();
    }

    public ChallengeGoalMeterComplete(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    public ChallengeGoalMeterComplete(Context context,
                                      AttributeSet attrs,
                                      int defStyle)
    {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.challenge_goal_meter_pb_complete, this);

        progressBar = (ProgressBar) this.findViewById(R.id.goal_progressbar);
        valueText = (TextView) this.findViewById(R.id.goal_progressbar_value);
    }

    /**
     * The text shows the value alone, and the bar fills to value out of max, either animated from
     * 0 over one second or set directly. For value 50 and max 200, the bar ends a quarter full.
     * animate is unboxed, so it must not be null.
     */
    public void setProgressValue(int value, int max, Boolean animate) {
        valueText.setText(String.valueOf(value));
        progressBar.setMax(max);

        if(animate) {
            ProgressAnimation animation = new ProgressAnimation(progressBar, 0, value);
            animation.setDuration(1000);
            progressBar.startAnimation(animation);
        } else {
            progressBar.setProgress(value);
        }
    }
}
