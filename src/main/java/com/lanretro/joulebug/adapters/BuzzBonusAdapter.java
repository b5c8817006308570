/*
 * Builds a RecyclerView list that summarizes one buzz response: a header with the point total and
 * any pin, or a warning row when the activity is flagged as cheating, followed by one card per
 * challenge update. The constructor flattens the response into IndexedValue items whose index is
 * the view type, and onCreateViewHolder and onBindViewHolder map each type to one of five holder
 * classes. The holders share adapter state: the pin and its completion flag from computePinState,
 * the summed multiplier, the synthetic bonusAction row, and the expandedStates map that
 * ShowMoreView footers flip before the whole list is rebound inside a delayed AutoTransition. The
 * public recyclerView field must be assigned, with a NoMoveItemAnimator, before any footer is
 * tapped. Count animations and the automatic pin display only run while the hosting
 * MilestoneActivity reports this adapter's page as current.
 */
package com.lanretro.joulebug.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.viewpager.widget.ViewPager;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.MilestoneActivity;
import com.lanretro.joulebug.compoundComponents.ChallengeGoalSummary;
import com.lanretro.joulebug.data.BuzzData;
import com.lanretro.joulebug.data.BuzzResponse;
import com.lanretro.joulebug.data.ChallengeUpdate;
import com.lanretro.joulebug.data.GameRecord;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.ui.DensityImageView;
import com.lanretro.joulebug.ui.LBScoreView;
import com.lanretro.joulebug.ui.PinView;
import com.lanretro.joulebug.ui.RoundedImageView;
import com.lanretro.joulebug.ui.TickerView;

import java.util.ArrayList;
import java.util.HashMap;

import app.main.AppState;
import app.main.AppUtils;
import app.adapter.IndexedValue;
import app.ui.NoMoveItemAnimator;
import app.dialog.Interpolators;

/**
 * Acts as both the adapter and a transition listener; only onTransitionEnd does anything, undoing
 * what toggleShowMore changes on the RecyclerView.
 */
public class BuzzBonusAdapter extends RecyclerView.Adapter<BindableViewHolder> implements Transition.TransitionListener {

    /**
     * One 100 ms ease-in-out AutoTransition, created in the constructor and reused for every
     * expand or collapse of a show-more section.
     */
    private final Transition transition;
    /**
     * Must be set by the owner before a footer is tapped, because toggleShowMore and
     * onTransitionEnd cast its item animator to NoMoveItemAnimator.
     */
    public RecyclerView recyclerView;
    private ArrayList<IndexedValue> items;
    private Context context;
    /**
     * Synthetic summary row from createTotalAction, appended last to the rows of every challenge
     * card; stays null when the response has no activities.
     */
    private BuzzData.ActivityAction bonusAction;
    /**
     * Set by computePinState only when the profile's record for the pin is completed, its check-in
     * count equals the pin's total count, and the activity is neither cheating nor point limited.
     */
    private boolean pinCompleted = false;
    /**
     * Adapter-wide flag so the header plays the pin display automatically at most once; later
     * displays come only from tapping the pin view.
     */
    private boolean pinShown = false;
    private Pin pin;
    /**
     * Starts as the response's mPinID and is replaced by the id of the last action whose content
     * type is "Pin".
     */
    private String pinId;
    /**
     * Sum of actionMultiplier over the activity's actions, accumulated by computePinState;
     * multipliers 10, 5 and 0 give 15, which the header ticker counts up to.
     */
    private int totalMultiplier = 0;
    /**
     * First activity of the response; stays null when the response or its activity list is missing
     * or empty.
     */
    private BuzzData activity;

    @Override
    public void onTransitionStart(Transition transition) {

    }

    /**
     * Re-enables the move animations that toggleShowMore switched off and clears any touch
     * listener on the list.
     */
    @Override
    public void onTransitionEnd(Transition transition) {
        ((NoMoveItemAnimator)recyclerView.getItemAnimator()).setMoveAnimationsEnabled(true);
        recyclerView.setOnTouchListener(null);
    }

    @Override
    public void onTransitionCancel(Transition transition) {

    }

    @Override
    public void onTransitionPause(Transition transition) {

    }

    @Override
    public void onTransitionResume(Transition transition) {

    }

    /**
     * Shown in place of the header when the activity is cheating; the title falls back to the
     * capitalised no-points string when the message is null or empty.
     */
    private class WarningHolder extends BindableViewHolder<BuzzData> {
        private LinearLayout warningContainer;
        private TextView titleText;

        public WarningHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.buzz_bonus_title);
            warningContainer = (LinearLayout) itemView.findViewById(R.id.buzz_bonus_warning_container);
        }

        @Override
        public void bind(BuzzData item) {
            String titleStr = item.message != null && !item.message.isEmpty() ? item.message : AppState.getString(R.string.no_points_awarded_caps, context);
            titleText.setText(titleStr);
            // Clearing first keeps a rebind from stacking a second set of warnings under the
            // first.
            warningContainer.removeAllViews();

            ArrayList<BuzzData.ActivityAction> actionsToShow = new ArrayList<>();
            for(BuzzData.ActivityAction action:item.actions){
                // The inflated layout root must be a BonusWarningView or the cast throws;
                // attachToRoot is false so the view is added explicitly on the next lines.
                BonusWarningView view = (BonusWarningView)LayoutInflater.from(context).inflate(R.layout.buzz_bonus_warning, warningContainer,false);
                view.setAction(action);
                warningContainer.addView(view);
            }
        }
    }

    /**
     * Header card: ticker total, pin icon and animation, encouragement text, and the collapsible
     * list of the activity's action rows.
     */
    private class BonusHeaderHolder extends BindableViewHolder<BuzzResponse.BuzzResponseObject> {

        private TickerView scoreView;
        private TextView encourageText;
        private TextView titleText;
        private PinView pinView;
        private LinearLayout container;
        private ShowMoreView showMore;
        private DensityImageView pinIcon;
        private RoundedImageView pinIconBackground;

        public BonusHeaderHolder(View itemView) {
            super(itemView);
            pinView = (PinView) itemView.findViewById(R.id.buzz_bonus_pin_view);
            pinIcon = (DensityImageView) itemView.findViewById(R.id.pin_icon);
            pinIconBackground = (RoundedImageView) itemView.findViewById(R.id.pin_icon_background);
            scoreView = (TickerView) itemView.findViewById(R.id.buzz_bonus_score);
            encourageText = (TextView) itemView.findViewById(R.id.buzz_bonus_encourage_text);
            titleText = (TextView) itemView.findViewById(R.id.buzz_bonus_title);
            container = (LinearLayout) itemView.findViewById(R.id.buzz_bonus_row_container);
            showMore = (ShowMoreView) itemView.findViewById(R.id.show_more_view);
        }

        private void onPinClicked(View view) {
            PinView associatedPinView = (PinView)view;
            associatedPinView.displayPin(pin, pinCompleted);
        }

        @Override
        public void bind(BuzzResponse.BuzzResponseObject item) {
            // Returns without touching any view when there is no first activity or it has no
            // action list, so a recycled header keeps its previous content.
            if (item == null) return;
            if (item.activities == null || item.activities.size() == 0 || item.activities.get(0) == null || item.activities.get(0).actions == null)
                return;
            BuzzData activity = item.activities.get(0);
            // The ticker animates only when its visible text differs from the total and this page
            // is current; a header already showing "15" for a total of 15 does not replay, while
            // one showing "0" does.
            scoreView.setEndValue(totalMultiplier);

            if(!((TextView) scoreView.getCurrentView()).getText().toString().equals(String.valueOf(totalMultiplier))
                    && isCurrentPage()){
                scoreView.runAnimation();
            }

            // Title precedence: cheating wins, then the earned-a-pin text when the pin is
            // completed and the activity is not point limited, otherwise the total-points text.
            if (activity.isCheating()) {
                titleText.setText(AppState.getString(R.string.no_points_awarded_caps, context));
            } else if (pinCompleted && !activity.isPointLimited()) {
                titleText.setText(AppState.getString(R.string.you_earned_a_pin, context));
            } else {
                titleText.setText(AppState.getString(R.string.total_points_earned, context));
            }

            if(pin!=null){
                pinIcon.setPinImageFromSizes(pin.imageSizes);
                // The background image is made visible only when the pin has headline photo sizes;
                // otherwise its visibility stays as the layout set it.
                if(pin.headlinePhoto!=null && pin.headlinePhoto.photoSizes!=null) {
                    pinIconBackground.loadDensityImage(pin.headlinePhoto.photoSizes, R.drawable.content_pin, AppUtils.dpToPx(64F, context.getResources().getDisplayMetrics()));
                    pinIconBackground.setVisibility(View.VISIBLE);
                }
            }

            // Off-page binds skip this, and the listener in the constructor rebinds when the page
            // is selected, so the pin shows the first time the header binds while its page is
            // current.
            if(isCurrentPage() && pin!=null && !pinShown) {
                pinView.displayPin(pin, pinCompleted);
                pinShown = true;
            }

            // Tapping replays the pin display whatever pinShown holds.
            pinView.setOnClickListener(this::onPinClicked);

            // Only the first encouragement is shown; the list itself must not be null.
            if(item.encouragements.isEmpty()){
                encourageText.setText("");
            } else {
                encourageText.setText(item.encouragements.get(0));
            }

            // Existing rows are rebound in place when their count matches the action count;
            // otherwise the container is cleared and rows are inflated again.
            int childCount = container.getChildCount();
            if (childCount == activity.actions.size()) {
                for (int i = 0; i < childCount; i++) {
                    BuzzBonusRow row = (BuzzBonusRow) container.getChildAt(i);
                    row.bind(activity.actions.get(i),context);
                }

            } else {
                container.removeAllViews();
                for (BuzzData.ActivityAction action : activity.actions) {
                    // Actions with no title, no subtitle and no image sizes get no row; imageSizes
                    // must be non-null for this check.
                    if(TextUtils.isEmpty(action.title) && TextUtils.isEmpty(action.subtitle) && action.imageSizes.isEmpty()){
                        continue;
                    }
                    BuzzBonusRow row = (BuzzBonusRow) LayoutInflater.from(context).inflate(R.layout.buzz_bonus_row, container, false);
                    row.bind(action,context);
                    container.addView(row);
                }

            }
            // The "Bonuses" default is chosen once and then kept in the map: it is stored as
            // "true", hiding the rows, only when there are challenge updates and actions and the
            // profile has more than 5 buzzes, so 6 buzzes starts collapsed and 5 starts expanded.
            if(expandedStates.get("Bonuses") == null){
                if(item.challengeUpdates != null && item.challengeUpdates.size()>0 && activity.actions.size()>0){
                    if(AppState.profile != null && AppState.profile.buzzes > 5){
                        expandedStates.put("Bonuses", String.valueOf(true));
                    }
                    else{
                        expandedStates.put("Bonuses", String.valueOf(false));
                    }
                }
                else{
                    expandedStates.put("Bonuses", String.valueOf(false));
                }
            }
            // A stored "true" hides the rows, so the map value reads as collapsed rather than
            // expanded.
            if (Boolean.parseBoolean(expandedStates.get("Bonuses"))) {
                container.setVisibility(View.GONE);
            } else {
                container.setVisibility(View.VISIBLE);
            }

            // The footer appears only when there are both actions and challenge updates; otherwise
            // the rows stay at whatever visibility the stored state gave them.
            if(activity.actions.size()>0 && item.challengeUpdates!=null && item.challengeUpdates.size()>0) {
                showMore.setVisibility(View.VISIBLE);
                bindShowMore(showMore, activity);
            }
            else{
                showMore.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Challenge card that shows the user's rank, name, picture and a score ticker running from the
     * previous leaderboard score to the current one, plus the challenge's action rows.
     */
    private class ChallengeHolder extends BindableViewHolder<ChallengeUpdate> {
        TextView challengeName;
        TextView currentPlaceText;
        TextView userName;
        TickerView scoreText;
        DensityImageView profilePic;
        ShowMoreView showMore;
        LinearLayout container;
        public ChallengeHolder(View itemView) {
            super(itemView);
            challengeName = (TextView) itemView.findViewById(R.id.challenge_name);
            currentPlaceText = (TextView) itemView.findViewById(R.id.current_place_text);
            userName = (TextView) itemView.findViewById(R.id.user_name);
            scoreText = (TickerView) itemView.findViewById(R.id.score_text);
            profilePic = (DensityImageView) itemView.findViewById(R.id.profile_pic);
            showMore = (ShowMoreView) itemView.findViewById(R.id.show_more_view);
            container = (LinearLayout) itemView.findViewById(R.id.buzz_bonus_row_container);
            LinearLayout leaderboardItem = (LinearLayout) itemView.findViewById(R.id.leaderboard_item);
        }

        @Override
        public void bind(ChallengeUpdate item) {
            if(item == null) return;
            if(item.challenge == null) return;
            challengeName.setText(item.challenge.name);

            if(item.leaderboardItem != null && item.leaderboardItem.item!=null){
                // The rank is formatted into the localized current-place string.
                String currentPlace = String.format(AppState.getString(R.string.current_place_on_the_leaderboard,context),item.leaderboardItem.rank);
                currentPlaceText.setText(currentPlace);
                profilePic.setImageFromSizes(item.leaderboardItem.item.imageSizes,R.drawable.content_pic_profile,AppUtils.dpToPx(40f,context.getResources().getDisplayMetrics()));
                userName.setText(item.leaderboardItem.item.name);

                // The start value is only set when a previous entry exists, so without one the
                // ticker keeps whatever start value it already had.
                if(item.previousLeaderboardItem!=null && item.previousLeaderboardItem.item!=null){
                    scoreText.setStartValue(item.previousLeaderboardItem.item.score);
                }
                if(item.leaderboardItem!=null && item.leaderboardItem.item!=null) {
                    scoreText.setEndValue(item.leaderboardItem.item.score);
                }
                // Same guard as the header: animate only when the visible text differs from the
                // new score and this page is current.
                if(!((TextView) scoreText.getCurrentView()).getText().toString().equals(String.valueOf(item.leaderboardItem.item.score))
                        && isCurrentPage()) {
                    scoreText.runAnimation();
                }
            }

            // Rows are the record's actions whose content type is "Challenge", then bonusAction
            // last; a record with 3 actions of which 2 are challenges yields 3 rows.
            int childCount = container.getChildCount();
            ArrayList<BuzzData.ActivityAction > actionsToShow = new ArrayList<>();
            // challengeRecord and its action list must be non-null here.
            for (BuzzData.ActivityAction action : item.challengeRecord.actions) {
                if(action.content!=null && action.content.contentType!=null && action.content.contentType.equals("Challenge")){
                    actionsToShow.add(action);
                }
            }
            if(bonusAction!=null) {
                actionsToShow.add(bonusAction);
            }
            if (childCount == actionsToShow.size()) {
                for (int i = 0; i < childCount; i++) {
                    BuzzBonusRow row = (BuzzBonusRow) container.getChildAt(i);
                    row.bind(actionsToShow.get(i),context);
                }

            } else {
                container.removeAllViews();
                for (BuzzData.ActivityAction action : actionsToShow) {
                    BuzzBonusRow row = (BuzzBonusRow) LayoutInflater.from(context).inflate(R.layout.buzz_bonus_row, container, false);
                    row.bind(action,context);
                    container.addView(row);
                }
            }
            // Challenge cards start collapsed the first time their id is seen; cards sharing a
            // challenge id share one stored state.
            if(expandedStates.get(item.challenge.id) == null) {
                expandedStates.put(item.challenge.id, String.valueOf(true));
            }
            if (Boolean.parseBoolean(expandedStates.get(item.challenge.id))) {
                container.setVisibility(View.GONE);
            } else {
                container.setVisibility(View.VISIBLE);
            }

            // The footer depends on the unfiltered record actions, not on the rows built above.
            if(item.challengeRecord.actions.size()>0) {
                showMore.setVisibility(View.VISIBLE);
                bindShowMore(showMore, item);
            }
            else{
                showMore.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Card for a challenge update whose wasUpdated flag is false; shows the status message or the
     * default no-points text.
     */
    private class ChallengeNoPointsHolder extends BindableViewHolder<ChallengeUpdate> {
        private TextView challengeName;
        private TextView noPointsText;
        public ChallengeNoPointsHolder(View itemView) {
            super(itemView);
            challengeName = (TextView) itemView.findViewById(R.id.challenge_name);
            noPointsText = (TextView) itemView.findViewById(R.id.no_points_text);
        }

        @Override
        public void bind(ChallengeUpdate item) {
             if(item == null)return;

             // With no challenge the views are left as they were, so a recycled card keeps its
             // earlier text.
             if(item.challenge!=null){
                 challengeName.setText(item.challenge.name);

                 String noPointsStr = item.statusMessage!=null&&!item.statusMessage.isEmpty()? item.statusMessage:AppState.getString(R.string.no_points_awarded,context);
                 noPointsText.setText(noPointsStr);
            }

        }
    }

    /**
     * Variant of the challenge card used when the update carries a goal summary or a previous goal
     * summary; a goal progress view replaces the score ticker.
     */
    private class ChallengeGoalHolder extends BindableViewHolder<ChallengeUpdate> {
        ChallengeGoalSummary goalSummary;
        TextView challengeName;
        TextView currentPlaceText;
        ShowMoreView showMore;
        LinearLayout container;
        public ChallengeGoalHolder(View itemView) {
            super(itemView);
            challengeName = (TextView) itemView.findViewById(R.id.challenge_name);
            currentPlaceText = (TextView) itemView.findViewById(R.id.current_place_text);
            goalSummary = (ChallengeGoalSummary) itemView.findViewById(R.id.milestone_goal_summary);
            showMore = (ShowMoreView) itemView.findViewById(R.id.show_more_view);
            container = (LinearLayout) itemView.findViewById(R.id.buzz_bonus_row_container);
        }

        @Override
        public void bind(ChallengeUpdate item) {
            if(item == null) return;
            if(item.challenge == null) return;
            challengeName.setText(item.challenge.name);

            if(item.leaderboardItem != null && item.leaderboardItem.item!=null){
                String currentPlace = String.format(AppState.getString(R.string.current_place_on_the_leaderboard,context),item.leaderboardItem.rank);
                currentPlaceText.setText(currentPlace);

                // The goal summary is filled only on the current page and only while not yet
                // visible, so its update runs once per view and later binds leave it alone.
                if(item.goalSummary!=null && item.goalSummary.goalsExists() && isCurrentPage() && goalSummary.getVisibility() != View.VISIBLE){
                    goalSummary.setVisibility(View.VISIBLE);
                    goalSummary.updateItems(item.goalSummary, item.previousGoalSummary, item.challenge);
                }
            }

            int childCount = container.getChildCount();
            ArrayList<BuzzData.ActivityAction > actionsToShow = new ArrayList<>();
            for (BuzzData.ActivityAction action : item.challengeRecord.actions) {
                if(action.content!=null && action.content.contentType!=null && action.content.contentType.equals("Challenge")) {
                    actionsToShow.add(action);
                }
            }
            if(bonusAction!=null) {
                actionsToShow.add(bonusAction);
            }
            if (childCount == actionsToShow.size()) {
                for (int i = 0; i < childCount; i++) {
                    BuzzBonusRow row = (BuzzBonusRow) container.getChildAt(i);
                    row.bind(actionsToShow.get(i),context);
                }

            } else {
                container.removeAllViews();
                for (BuzzData.ActivityAction action : actionsToShow) {
                    BuzzBonusRow row = (BuzzBonusRow) LayoutInflater.from(context).inflate(R.layout.buzz_bonus_row, container, false);
                    row.bind(action,context);
                    container.addView(row);
                }
            }
            if(expandedStates.get(item.challenge.id) == null) {
                expandedStates.put(item.challenge.id, String.valueOf(true));
            }
            if (Boolean.parseBoolean(expandedStates.get(item.challenge.id))) {
                container.setVisibility(View.GONE);
            } else {
                container.setVisibility(View.VISIBLE);
            }

            if(item.challengeRecord.actions.size()>0) {
                showMore.setVisibility(View.VISIBLE);
                bindShowMore(showMore, item);
            }
            else{
                showMore.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registers a page listener with a MilestoneActivity host, then fills items; when the response
     * or its activities are missing it returns early, leaving zero items and the pin and bonus
     * state unset.
     */
    public BuzzBonusAdapter(BuzzResponse data, Context context) {
        this.context = context;
        transition = new AutoTransition();
        transition.setDuration(100l);
        transition.setInterpolator(Interpolators.getEaseInOut());

        // Selecting the page whose index matches the activity's currentPageIndex rebinds every
        // row, which lets the current-page checks start the ticker and pin animations.
        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if(BuzzBonusAdapter.this.context instanceof MilestoneActivity){
                    if(position == ((MilestoneActivity) BuzzBonusAdapter.this.context).currentPageIndex) {
                        notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        if(this.context instanceof MilestoneActivity) {
            ((MilestoneActivity)this.context).addPageChangeListener(listener);
        }
        items = new ArrayList<>();
        // Initial pin id from the response; computePinState may replace it with a pin id found
        // among the actions.
        pinId = data.mPinID;
        BuzzResponse.BuzzResponseObject response = data.response;
        if(response == null) return;
        if(response.activities == null || response.activities.size() == 0) return;
        ArrayList<ChallengeUpdate> challengeUpdates = response.challengeUpdates;
        activity = response.activities.get(0);
        // Both calls read the activity field, so it has to be assigned first.
        bonusAction = createTotalAction(activity);
        computePinState();
        // view types: 0 header, 1 warning, 2 challenge, 3 challenge without points, 4 challenge with goals
        if(activity.isCheating()){
            // A cheating activity gets the warning row (type 1) instead of the header (type 0).
            items.add(new IndexedValue(1, activity));
        }
        else{
            items.add(new IndexedValue(0, response));
        }
        // Updated challenges come first in their original order, as goal cards (4) when either
        // goal summary is present and plain cards (2) otherwise, then non-updated ones as type 3;
        // updates A (updated, no goals), B (not updated), C (updated, with goals) give header, A,
        // C, B.
        if (challengeUpdates != null) {
            ArrayList<ChallengeUpdate> updatesWithProgress = new ArrayList<>();
            ArrayList<ChallengeUpdate> progressNotAdded= new ArrayList<>();
            for (ChallengeUpdate update : challengeUpdates) {
                if(update.wasUpdated) {
                    updatesWithProgress.add(update);
                }
                else{
                    progressNotAdded.add(update);
                }
            }
            for (ChallengeUpdate update : updatesWithProgress) {
                if(update.goalSummary==null && update.previousGoalSummary==null){
                   items.add(new IndexedValue(2, update));
                }
                else{
                    items.add(new IndexedValue(4, update));
                }
            }
            for (ChallengeUpdate update : progressNotAdded) {
                items.add(new IndexedValue(3,update));
            }

        }
    }

    /**
     * Builds the synthetic total row: sums the action multipliers into a local total, then fills a
     * new action with that total and the action-progress and bonus-details strings.
     */
    private BuzzData.ActivityAction createTotalAction(BuzzData activity) {
        int totalMultiplier  = 0;
        for(BuzzData.ActivityAction current:activity.actions){
            totalMultiplier = totalMultiplier + current.actionMultiplier;
        }
        // ActivityAction is an inner class of BuzzData, so it needs the activity as its enclosing
        // instance.
        BuzzData.ActivityAction totalAction = activity.new ActivityAction();
        totalAction.actionMultiplier = totalMultiplier;
        totalAction.title  = AppState.getString(R.string.action_progress, context);
        totalAction.subtitle = AppState.getString(R.string.bonus_details, context);
        return totalAction;
    }

    /**
     * Warning row created only by layout inflation; its text view is looked up after inflation, so
     * setAction works only on an inflated view.
     */
    public static class BonusWarningView extends LinearLayout {
        private TextView warningText;
        public BonusWarningView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setAction(BuzzData.ActivityAction action){
            warningText.setText(action.subtitle);
        }

        @Override
        protected void onFinishInflate() {
            warningText = (TextView) findViewById(R.id.warning_text);
        }
    }

    /**
     * Flips the stored state for the footer's key: a stored "true" becomes "false", and anything
     * else, including no entry, becomes "true".
     */
    private void toggleShowMore(View v) {

        ShowMoreView view = (ShowMoreView) v;
        if (view.key != null && Boolean.parseBoolean(expandedStates.get(view.key))) {
            expandedStates.put(view.key, String.valueOf(false));
        } else {
            expandedStates.put(view.key, String.valueOf(true));
        }
        // The delayed transition must start before the data change so it captures the layout
        // before the rebind; move animations stay off until onTransitionEnd turns them back on.
        TransitionManager.beginDelayedTransition(recyclerView, transition);
        notifyDataSetChanged();
        ((NoMoveItemAnimator)recyclerView.getItemAnimator()).setMoveAnimationsEnabled(false);
    }

    /**
     * Keys the footer by "Bonuses" for the header or by challenge id for challenge cards, sets its
     * label from the stored state and installs the toggle listener on every bind.
     */
    private void bindShowMore(ShowMoreView showMoreView, Object data) {
        if (data instanceof BuzzData) {
            showMoreView.key = "Bonuses";
        }
        else if(data instanceof ChallengeUpdate){
            showMoreView.key = ((ChallengeUpdate) data).challenge.id;
        }
        // a stored "true" means the rows are collapsed
        if (showMoreView.key != null && Boolean.parseBoolean(expandedStates.get(showMoreView.key))) {
            showMoreView.showMoreText.setText(AppState.getString(R.string.show_more, context));
        } else {
            showMoreView.showMoreText.setText(AppState.getString(R.string.show_less, context));
        }
        showMoreView.setOnClickListener(v->toggleShowMore(v));
    }

    /**
     * Outside a MilestoneActivity every page counts as current; inside one, only when its
     * currentPageIndex equals the page it reports as shown.
     */
    private boolean isCurrentPage() {
        if(context instanceof MilestoneActivity){
            if(((MilestoneActivity)context).currentPageIndex!=((MilestoneActivity)context).getCurrentPage()){
                return false;
            }
        }
        return true;
    }

    /**
     * Picks the pin id and total from the actions, looks up the pin, and sets pinCompleted from
     * the profile's record; must run once, since totalMultiplier is added to rather than reset.
     */
    private void computePinState() {
        for(BuzzData.ActivityAction action:activity.actions){
            if(action.content!=null && "Pin".equals(action.content.contentType)){
                this.pinId = action.content.id;
            }
            totalMultiplier = totalMultiplier + action.actionMultiplier;
        }
        // The lookup uses whichever id survived the loop, which may still be the response's
        // mPinID.
        this.pin = AppState.newGameData.getPinFromId(pinId);
        if(pin!=null) {
            if (AppState.profile != null && AppState.profile.pins != null && !AppState.profile.pins.isEmpty()) {
                GameRecord pinRecord = AppState.profile.pins.get(pinId);
                if (pinRecord != null && pinRecord.completed) {
                    // With a pin total of 5, a completed record with 5 check-ins marks the pin
                    // completed, while 4 check-ins does not.
                    if (pin.totalCount == pinRecord.num_checkins && !activity.isCheating() && !activity.isPointLimited()) {
                        pinCompleted = true;
                    }
                }
            }
        }
    }

    /**
     * Per-section state keyed by "Bonuses" or a challenge id with "true" or "false" strings; it
     * lives as long as the adapter, so state survives rebinds and view recycling.
     */
    private HashMap<String, String> expandedStates = new HashMap<>();

    /**
     * Row showing one action's score, title, subtitle and icon; its child views are found in
     * onFinishInflate, so bind works only on an inflated row.
     */
    public static class BuzzBonusRow extends LinearLayout {

        private LBScoreView score;
        private TextView titleText;
        private TextView subtitleText;
        private DensityImageView icon;

        public BuzzBonusRow(Context context) {
            super(context);
        }

        public BuzzBonusRow(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void bind(BuzzData.ActivityAction action, Context context) {
            // A zero multiplier leaves the score view untouched rather than setting it.
            if(action.actionMultiplier!=0) {
                score.setScore(action.actionMultiplier);
            }
            titleText.setText(action.title);
            subtitleText.setText(action.subtitle);
            // Loads the action's image at 24 dp with the gray points icon as fallback, then tints
            // the resulting drawable with the inactive color.
            icon.setImageFromSizes(action.imageSizes, R.drawable.ic_jb_points_grayinactive_24dp, AppUtils.dpToPx(24f,context.getResources().getDisplayMetrics()));
            icon.setImageDrawable(AppUtils.tintDrawable(icon.getDrawable(),context,R.color.ic_dark_inactive));
        }

        @Override
        protected void onFinishInflate() {
            score = (LBScoreView) findViewById(R.id.share_buzz_progress_item_score);
            titleText = (TextView) findViewById(R.id.share_buzz_progress_item_title);
            subtitleText = (TextView) findViewById(R.id.share_buzz_progress_item_sub_title);
            icon = (DensityImageView) findViewById(R.id.share_buzz_progress_item_icon);
            super.onFinishInflate();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ShowMoreView extends LinearLayout {

        /**
         * Label whose text bindShowMore switches between show more and show less.
         */
        TextView showMoreText;
        /**
         * Section key set by bindShowMore; toggleShowMore uses it to look up and flip the state.
         */
        String key;

        public ShowMoreView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onFinishInflate() {
            showMoreText = (TextView) findViewById(R.id.show_more_text);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the IndexedValue index chosen in the constructor.
        return items.get(position).index;
    }

    @Override
    public void onBindViewHolder(BindableViewHolder holder, int position) {
        // The stored value is passed unchecked; it matches the holder's type because the view type
        // came from the same item.
        holder.bind(items.get(position).value);
    }

    @Override
    public BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 0 to 4 map to header, warning, challenge, no-points and goal cards; any other type
        // is logged as a debug message.
        switch (viewType) {
            case 0:
                View headerView =  LayoutInflater.from(context).inflate(R.layout.buzz_bonus_header, parent, false);
                return new BuzzBonusAdapter.BonusHeaderHolder(headerView);
            case 1:
                View warningView =  LayoutInflater.from(context).inflate(R.layout.buzz_bonus_warning_header, parent, false);
                return new BuzzBonusAdapter.WarningHolder(warningView);
            case 2:
                View header =  LayoutInflater.from(context).inflate(R.layout.buzz_bonus_challenge_header, parent, false);
                return new BuzzBonusAdapter.ChallengeHolder(header);
            case 3:
                View noPointsHeader =  LayoutInflater.from(context).inflate(R.layout.buzz_bonus_challenge_no_points, parent, false);
                return new BuzzBonusAdapter.ChallengeNoPointsHolder(noPointsHeader);
            case 4:
                View goalHeader =  LayoutInflater.from(context).inflate(R.layout.buzz_bonus_goal_header, parent, false);
                return new BuzzBonusAdapter.ChallengeGoalHolder(goalHeader);
            default:
                AppState.logDebugMessage(BuzzBonusAdapter.class.getCanonicalName(), "A view holder for viewType " + viewType + " was not defined");
        }
        return null;
    }

}
