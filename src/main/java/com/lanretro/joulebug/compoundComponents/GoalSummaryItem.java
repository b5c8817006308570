/*
 * Renders one goal row: a title and icon chosen by goal type, a ticker counting up to the current
 * value, a ChallengeGoalMeter, a collapsible list of completed levels, and a marker showing how
 * far the challenge period has run. setSingleGoal shows a goal directly, while setComparisonGoal
 * animates the meter against the previous goal's level. When the new goal has completed more
 * levels, it bursts particles, then after 1.5 seconds moves the meter to the next level and opens
 * the completed list. Tapping the row toggles that list, and a long press plays the same
 * comparison with demo data from GoalSummary.
 */
package com.lanretro.joulebug.compoundComponents;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.GoalSummary;
import com.lanretro.joulebug.ui.TickerView;
import com.lanretro.joulebug.ui.StarBurst;

import app.ui.WidthAnimation;

import org.joda.time.DateTime;

import app.main.AppState;

import java.util.List;

public class GoalSummaryItem extends LinearLayout {
    private ImageView icon;
    private TextView titleText;
    private ChallengeGoalMeter goalMeter;
    private TickerView progressValue;
    private LinearLayout completedContainer;
    private LinearLayout todayLineContainer;
    private TextView todayLeftText;
    private TextView todayRightText;
    private RelativeLayout earnParticleContainer;

    public GoalSummaryItem(Context context) {
        super(context);
        initViews();
    }

    public GoalSummaryItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public GoalSummaryItem(Context context,
                           AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.challenge_goal_summary_item, this);

        this.setOrientation(LinearLayout.VERTICAL);

        icon = (ImageView) this.findViewById(R.id.goal_icon);
        titleText = (TextView) this.findViewById(R.id.goal_title);
        progressValue = (TickerView) this.findViewById(R.id.goal_progress_value);
        goalMeter = (ChallengeGoalMeter) this.findViewById(R.id.active_goal_progressbar_layout);
        LinearLayout goalStack = (LinearLayout) this.findViewById(R.id.goal_stack);
        todayLeftText = (TextView) this.findViewById(R.id.today_text_left);
        todayRightText = (TextView) this.findViewById(R.id.today_text_right);
        completedContainer = (LinearLayout) this.findViewById(R.id.completed_goals_container);
        RelativeLayout particleContainer = (RelativeLayout) goalMeter.findViewById(R.id.new_goal_particle_container);
        earnParticleContainer = (RelativeLayout) goalMeter.findViewById(R.id.earn_particle_container);
        todayLineContainer = (LinearLayout) this.findViewById(R.id.today_line_container);

        LinearLayout goalSummaryItem = (LinearLayout) this.findViewById(R.id.goal_summary_item);
        // Click and long-click are bound to the inner row view, not to this layout.
        goalSummaryItem.setOnClickListener(this::toggleCompleted);
        goalSummaryItem.setOnLongClickListener(this::showDemoGoal);
    }

    private void toggleCompleted(View view) {
        if(completedContainer.getVisibility() == View.VISIBLE) {
            collapse(completedContainer);
        } else {
            expand(completedContainer);
        }
    }

    /**
     * Returning true consumes the long press, so the click listener does not also toggle the list.
     */
    private boolean showDemoGoal(View view) {
        GoalSummary summary = new GoalSummary();
        this.setComparisonGoal(GoalSummary.GoalType.USER, summary.fakeNewGoal(), summary.fakePreviousGoal(), "points");

        return true;
    }


    /**
     * Adds one complete meter per level from getCompletedLevels(false), each scaled against the
     * active level. Levels 50 and 100 with an active level of 200 give bars a quarter and a half
     * full. Rows are only appended, so callers clear or check the container first.
     */
    private void addCompletedLevels(GoalSummary.GoalSummaryItem goalSummaryItem, Boolean animate) {
        List<GoalSummary.GoalLevel> completedLevels = goalSummaryItem.getCompletedLevels(false);
        for(GoalSummary.GoalLevel level : completedLevels) {
            ChallengeGoalMeterComplete chaGoalMeter = new ChallengeGoalMeterComplete(this.getContext());
            chaGoalMeter.setProgressValue(level.value, goalSummaryItem.getActiveLevel().value, animate);
            completedContainer.addView(chaGoalMeter);
        }
    }

    /**
     * Runs the ticker from 0 to the goal's value and fills the meter from empty in half a second.
     */
    private void setGoal(GoalSummary.GoalSummaryItem goalItem, String unitName) {
        progressValue.setStartValue(0);
        progressValue.setEndValue(goalItem.currentValue);
        progressValue.runAnimation();

        goalMeter.setGoalAnimated(goalItem, unitName);
        // Keeps the completed rows from being added twice when the same item is set again.
        if(completedContainer.getChildCount() == 0) {
            addCompletedLevels(goalItem, true);
        }
    }

    /**
     * Only USER, TEAM and CHALLENGE are handled; any other type leaves the title and icon as they
     * were.
     */
    private void setupGoalType(GoalSummary.GoalType goalType) {
        switch (goalType) {
            case USER:
                titleText.setText(AppState.getLocalizedString(R.string.user_goal, getResources()));
                icon.setImageResource(R.drawable.ic_jb_profile_grayinactive_24dp);
                break;
            case TEAM:
                titleText.setText(AppState.getLocalizedString(R.string.team_goal, getResources()));
                icon.setImageResource(R.drawable.ic_jb_community_grayinactive_24dp);
                break;
            case CHALLENGE:
                titleText.setText(AppState.getLocalizedString(R.string.challenge_goal, getResources()));
                icon.setImageResource(R.drawable.ic_jb_challenge_grayinactive_24dp);
                break;
        }
    }

    /**
     * Places the today marker at the fraction of the challenge period that has passed.
     */
    public void animateToday(Challenge activeChallenge) {
        DateTime nowDate = new DateTime();
        DateTime startDate = new DateTime(activeChallenge.startDate);
        DateTime endDate = new DateTime(activeChallenge.endDate);
        long elapsedTime = nowDate.getMillis() - startDate.getMillis();
        long totalTime = endDate.getMillis() - startDate.getMillis();

        // For a ten-day challenge on its third day, progress is 0.3: the right text shows, the
        // left text is emptied, and the left text's width animates from 0 to 0.3 over one second.
        // From 0.5 on, the right text is emptied and the left one shown instead.
        float progress = (float) elapsedTime / totalTime;
        if(progress < 0.5) {
            todayRightText.setVisibility(VISIBLE);
            todayLeftText.setText("");
        } else {
            todayRightText.setText("");
            todayLeftText.setVisibility(VISIBLE);
        }
        Animation progressAnimation = new WidthAnimation(todayLeftText, 0f, progress);
        progressAnimation.setDuration(1000);
        todayLeftText.startAnimation(progressAnimation);
    }

    private void setupMeterAnimation(GoalSummary.GoalSummaryItem goal1, GoalSummary.GoalSummaryItem goal2, final String unitName) {
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationStart(Animation animation) {  }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the meter finishes, recolor its label by comparing the new value against
                // the previous active level, which is still the bar's max.
                goalMeter.updateLabelState(goal2.getActiveLevel().value, goal1.currentValue, unitName);

                // More completed levels in goal1 than in goal2 means the new goal has earned at
                // least one more level; for example, 3 against 2 triggers the burst, while equal
                // counts do nothing further.
                if(goal1.getCompletedLevels(true).size() > goal2.getCompletedLevels(true).size()) {
                    (new StarBurst.StarBurstBuilder((Activity) getContext(), earnParticleContainer))
                            .setTintColor(getResources().getColor(R.color.accentColor))
                            .setTimeToLive(1500)
                            .build()
                            .emitOnUiThread();

                    Handler h = new Handler();
                    // The delay equals the burst's 1500 ms time to live.
                    h.postDelayed(() -> {
                        reload(goal1, unitName);
                    }, 1500);
                }
            }

            private void reload(GoalSummary.GoalSummaryItem goal1, String unitName) {
                reloadGoal(goal1, unitName);
            }
        };
        // Passing the listener makes the meter skip its immediate label update and leave it to
        // onAnimationEnd above.
        goalMeter.updateGoal(goal1, goal2, unitName, animationListener);
    }

    public void setSingleGoal(GoalSummary.GoalType goalType, GoalSummary.GoalSummaryItem goalItem, String unitName) {
        setupGoalType(goalType);
        // Single mode starts with the completed list collapsed; a tap can still open it.
        completedContainer.setVisibility(GONE);
        setGoal(goalItem, unitName);
    }

    public void setComparisonGoal(GoalSummary.GoalType goalType, GoalSummary.GoalSummaryItem goal1, GoalSummary.GoalSummaryItem goal2, String unitName) {
        setupGoalType(goalType);

        progressValue.setStartValue(0);
        progressValue.setEndValue(goal1.currentValue);
        progressValue.runAnimation();

        completedContainer.setVisibility(GONE);
        // Clearing first means the completed rows always match goal1.
        completedContainer.removeAllViews();
        if(completedContainer.getChildCount() == 0) {
            addCompletedLevels(goal1, false);
        }
        // goal1 is the new goal and goal2 the previous one, as ChallengeGoalSummary passes current
        // before previous.
        setupMeterAnimation(goal1, goal2, unitName);
    }

    public void setTodayLabelVisible(boolean visible) {
        if(visible) {
            todayLineContainer.setVisibility(View.VISIBLE);
        } else {
            todayLineContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Moves on only while some level remains. With 3 of 4 levels completed, the meter reruns from
     * full to goal1's value against goal1's active level and the completed list opens; with 4 of
     * 4, nothing changes.
     */
    private void reloadGoal(GoalSummary.GoalSummaryItem goal1, String unitName) {
        if(goal1.getCompletedLevels(true).size() < goal1.levels.size()) {
            goalMeter.setGoalWithLabel(goal1, unitName);
            expand(completedContainer);
        }
    }


    /**
     * Shrinks v's height linearly from its measured height to 0 and marks it GONE on the last
     * frame; for example, 300 px at density 2 takes 150 ms.
     */
    public static void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame hides the view instead of setting height 0, and that visibility
                // is what toggleCompleted checks.
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Measures v's full wrap-content height, then grows it to that height at one millisecond per
     * dp, ending at WRAP_CONTENT so that later content changes still resize it.
     */
    public static void expand(final View v) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        // Shrinking the height before making v visible keeps it from being drawn at full size
        // before the first animation frame.
        v.getLayoutParams().height = 1;

        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }
}
