/*
 * Draws one goal as a progress bar whose maximum is the goal's active level, with a colored value
 * label and a check icon that appears once the value reaches that level. There are three entry
 * points: setGoalAnimated fills the bar from empty, updateGoal fills it but leaves the label to a
 * listener the caller supplies, and setGoalWithLabel runs the bar from full down to the value and
 * then bursts particles. Each entry point stores activeLevel, currentValue and unitName before it
 * animates. updateLabelState and the animation callbacks read those fields afterwards.
 */
package com.lanretro.joulebug.compoundComponents;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.GoalSummary;
import com.lanretro.joulebug.ui.ColorTextSwitcher;
import com.lanretro.joulebug.ui.StarBurst;

import app.ui.ProgressAnimation;

import app.main.StyleableAttributes;

public class ChallengeGoalMeter extends RelativeLayout
{
    private ProgressBar progressBar;
    private ImageView checkIcon;
    private ColorTextSwitcher valueSwitcher;
    private RelativeLayout particleContainer;
    private String unitName;
    /**
     * Value of the level being aimed at; it is also the bar's max and the number the label shows.
     */
    private int activeLevel;
    /**
     * Value stored by the latest goal setter; hasValueChanged compares against it.
     */
    private int currentValue;
    /**
     * Label color for a reached level; darkTextColor is used while the level is still ahead.
     */
    final int whiteColor;
    final int darkTextColor;


    public ChallengeGoalMeter(Context context)
    {
        super(context);
        whiteColor = getResources().getColor(R.color.white);
        darkTextColor = getResources().getColor(R.color.text_dark);
        initViews();
    }

    public ChallengeGoalMeter(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        whiteColor = getResources().getColor(R.color.white);
        darkTextColor = getResources().getColor(R.color.text_dark);
        initViews();

        // Reads this view's custom XML attributes; applyStyle looks only at index 0 of the result.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttributes.CHALLENGE_GOAL_METER);

        applyStyle(a);

        // TypedArray instances are pooled by the framework, so this one is handed back once
        // applyStyle has read it.
        a.recycle();
    }

    public ChallengeGoalMeter(Context context,
                              AttributeSet attrs,
                              int defStyle)
    {
        super(context, attrs, defStyle);
        whiteColor = getResources().getColor(R.color.white);
        darkTextColor = getResources().getColor(R.color.text_dark);
        initViews();

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttributes.CHALLENGE_GOAL_METER);

        applyStyle(a);

        a.recycle();
    }

    /**
     * Joins the number and the unit with a space, so 250 and "points" give "250 points".
     */
    private String formatLabel(int value, String unitName) {
        return value + " " + unitName;
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.challenge_goal_meter_pb, this);

        progressBar = (ProgressBar) this.findViewById(R.id.goal_progressbar);
        checkIcon = (ImageView) this.findViewById(R.id.goal_progressbar_check);
        valueSwitcher = (ColorTextSwitcher) this.findViewById(R.id.goal_progressbar_value);
        particleContainer = (RelativeLayout) this.findViewById(R.id.new_goal_particle_container);
    }

    private void setLabel(int level, String unitName) {
        String text = formatLabel(level, unitName);
        valueSwitcher.setCurrentText(text);
    }

    private void animateTo(int levelValue, int time) {
        animateProgress(levelValue, time, null, null, null);
    }

    /**
     * A null time falls back to one second and a null delayedSwitch to the fill-from-empty path.
     */
    private void animateProgress(int levelValue, Integer time, final Animation.AnimationListener animationListener, Boolean delayedSwitch, final String unitName) {
        if(time == null) { time = 1000; }
        if(delayedSwitch == null) { delayedSwitch = false; }

        ProgressAnimation animation;
        // Plain path: the bar grows from 0 to levelValue.
        if(!delayedSwitch) {
            animation = new ProgressAnimation(progressBar, 0, levelValue);
            animation.setDuration(time);

            // With a listener, the caller decides when the label is recolored; without one, the
            // label state is set at once, so it already shows the end state while the bar is still
            // moving.
            if(animationListener != null) {
                animation.setAnimationListener(animationListener);
                progressBar.startAnimation(animation);
            } else {
                progressBar.startAnimation(animation);
                updateLabelState(activeLevel, levelValue, this.unitName);
            }
        }


        if(delayedSwitch) {
            // Runs back down from a full bar, then celebrates the new level
            animation = new ProgressAnimation(progressBar, progressBar.getMax(), levelValue);
            animation.setDuration(time);

            final int finalLevelValue = levelValue;
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The Handler binds to the thread running this callback, and a zero delay runs
                    // finishAnimation after the callback returns rather than inside it.
                    Handler h = new Handler();
                    int delay = 0;

                    h.postDelayed(() -> {
                        finishAnimation(finalLevelValue);
                    }, delay);
                }

                // Recolors the label for the new value, then emits a white star burst in the
                // particle container; the cast requires this view's context to be an Activity.
                private void finishAnimation(int levelValue) {
                    updateLabelState(activeLevel, levelValue, ChallengeGoalMeter.this.unitName);
                    (new StarBurst.StarBurstBuilder((Activity) getContext(), particleContainer))
                            .setTintColor(whiteColor)
                            .setTimeToLive(500)
                            .setFadeOutDuration(1500)
                            .build()
                            .emitOnUiThread();
                }

                @Override
                public void onAnimationStart(Animation animation) { }
            });


            progressBar.startAnimation(animation);
        }
    }

    public boolean hasUnitName() {
        return unitName != null;
    }

    /**
     * True when newValue differs from the value stored by the last goal setter; before any setter
     * runs, it compares against 0.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean hasValueChanged(int newValue) {
        return newValue != currentValue;
    }

    /**
     * goal2's active level sets the bar's max and label while the bar fills toward goal1's value,
     * so goal1 is shown against goal2's level; the listener replaces the immediate label update.
     */
    public void updateGoal(GoalSummary.GoalSummaryItem goal1, GoalSummary.GoalSummaryItem goal2, final String unitName, Animation.AnimationListener animationListener) {
        activeLevel = goal2.getActiveLevel().value;
        currentValue = goal2.currentValue;
        this.unitName = unitName;

        progressBar.setMax(activeLevel);
        setLabel(activeLevel, this.unitName);

        animateProgress(goal1.currentValue, null, animationListener, null, null);
    }

    /**
     * Fills the bar from 0 to the goal's value in half a second and sets the label state right
     * away.
     */
    public void setGoalAnimated(GoalSummary.GoalSummaryItem goal, String unitName) {
        activeLevel = goal.getActiveLevel().value;
        currentValue = goal.currentValue;
        this.unitName = unitName;

        progressBar.setMax(activeLevel);
        setLabel(activeLevel, this.unitName);

        animateTo(goal.currentValue, 500);
    }

    /**
     * Unlike the other setters, the label is not reset first; it changes only when the
     * full-to-value animation ends.
     */
    public void setGoalWithLabel(GoalSummary.GoalSummaryItem goal, String unitName) {
        activeLevel = goal.getActiveLevel().value;
        currentValue = goal.currentValue;
        this.unitName = unitName;

        progressBar.setMax(activeLevel);
        String destLevel = formatLabel(activeLevel, this.unitName);

        animateProgress(goal.currentValue, null, null, true, destLevel);
    }

    /**
     * Hides the check icon and the value label when the boolean at index 0 is true; false or
     * absent leaves them as inflated.
     */
    public void applyStyle(TypedArray a) {
        if(a.getBoolean(0, false)) {
            checkIcon.setVisibility(View.INVISIBLE);
            valueSwitcher.setVisibility(View.INVISIBLE);
        }
    }

    public void hideContents() {
        checkIcon.setVisibility(View.INVISIBLE);
        valueSwitcher.setVisibility(View.INVISIBLE);
    }


    /**
     * A level counts as reached when levelValue is at least activeLevel. With level 100, a value
     * of 100 or 120 gives white text and a visible check, while 80 gives dark text and no check.
     * The label always shows activeLevel, not levelValue.
     */
    public void updateLabelState(int activeLevel, int levelValue, String unitName) {
        if(activeLevel <= levelValue) {
            valueSwitcher.setColoredText(formatLabel(activeLevel, unitName), whiteColor);
            checkIcon.setVisibility(View.VISIBLE);
        } else {
            checkIcon.setVisibility(View.INVISIBLE);
            valueSwitcher.setColoredText(formatLabel(activeLevel, unitName), darkTextColor);
        }
    }
}
