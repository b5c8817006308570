/*
 * Builds and fills a page of profile or challenge impact data: six score counters, a horizontal
 * strip of per-category stat tiles with background images, a suggestion card, and either the
 * details or a private overlay. setupLayout has to run first; it inflates the layout, caches the
 * child views and shows the progress layout, and setContent(Profile) returns early while
 * isLayoutSetup is false. setContent(Challenge) adapts the challenge into a Profile when it
 * carries impact stats, then updates the status header, picks the overlay or the details by
 * visibility level, and refreshes the suggestion. Tapping a stat tile opens the conversions screen
 * for its category, and some button clicks are passed on to the hosting context.
 */
package com.lanretro.joulebug.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.ImpactConversionsActivity;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.ImageSize;
import com.lanretro.joulebug.data.ImpactStatType;
import com.lanretro.joulebug.data.ImpactUnit;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.Suggestion;
import com.lanretro.joulebug.ui.ChallengeStatusHeader;
import com.lanretro.joulebug.ui.LBScoreView;
import com.lanretro.joulebug.ui.SquareDensityImageView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.dialog.DialogHelper;

import java.text.NumberFormat;

import java.util.ArrayList;

import javax.measure.Quantity;

import util.StringUtils;

import app.main.AppState;
import app.main.AppUtils;

public class ImpactPage extends Page implements View.OnClickListener {

    public ImpactPage(Context context) {
        super(context);
    }

    public ImpactPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImpactPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private LBScoreView membersScore;
    private LBScoreView medalsScore;
    private LBScoreView pointsScore;
    private LBScoreView badgesScore;
    private LBScoreView pinsScore;
    private LBScoreView buzzesScore;

    /**
     * Each tile's Target is kept in its own slot field so a reference outlives the loadBackground
     * call; Picasso itself holds Targets only weakly.
     */
    private Target backgroundTarget0;
    private Target backgroundTarget1;
    private Target backgroundTarget2;
    private Target backgroundTarget3;
    private Target backgroundTarget4;
    private Target backgroundTarget5;
    private Target backgroundTarget6;
    private Target backgroundTarget7;
    private Target backgroundTarget8;
    private Target backgroundTarget9;
    private Target backgroundTarget10;
    private View suggestionCell;
    /**
     * Outer parent of the stat strip, hidden as a whole when the profile has no stats; the tiles
     * themselves go into the inner impact_stats_container group.
     */
    private View statsContainer;
    private HorizontalScrollView statsScroll;
    private View privateOverlay;
    private View impactDetails;
    private ChallengeStatusHeader statusHeader;

    /**
     * Asks for the best suggestion in the ChallengeStats context; the card is hidden when there is
     * none or it is not eligible. On each call the dismiss listener is replaced and captures the
     * suggestion shown at that moment.
     */
    private void showSuggestion(Challenge challenge) {
        Suggestion suggestion = Suggestion.getBestSuggestion("ChallengeStats", challenge);
        if (suggestion != null && suggestion.isEligible()) {
            suggestionCell.setVisibility(VISIBLE);
            ((TextView) suggestionCell.findViewById(R.id.suggestion_title)).setText(suggestion.getTitleText());
            ((TextView) suggestionCell.findViewById(R.id.suggestion_body_text)).setText(suggestion.getBodyText());
            Button b = (Button) suggestionCell.findViewById(R.id.suggestion_action_button);
            b.setText(suggestion.getButtonText());
            b.setOnClickListener(suggestion.getActionListener());
            suggestionCell.findViewById(R.id.suggestion_dismiss_button).setOnClickListener(view -> dismissSuggestion(suggestion, view));
        }
        else {
            suggestionCell.setVisibility(GONE);
        }
    }

    private void dismissSuggestion(Suggestion s, View v) {
        // The suggestion is marked read before the card is hidden.
        s.markRead();
        suggestionCell.setVisibility(GONE);
    }

    /**
     * Passes the stat's category, the whole profile and the host's rootActivity as extras. The
     * cast requires the page's context to be a BaseActivity, and putExtra accepting a Profile
     * means Profile is Serializable or Parcelable.
     */
    private void openConversions(ImpactStatType stat, Profile profile, View v) {
        Intent intent = new Intent(this.getContext(), ImpactConversionsActivity.class);
        intent.putExtra("impact_category", stat.impactType);
        intent.putExtra("profile_key", profile);
        intent.putExtra("root_activity", ((BaseActivity)this.getContext()).rootActivity);
        this.getContext().startActivity(intent);
    }

    /**
     * Called once the layout percentages/margins have been finished calculating
     */
    private void centerStatsContainer() {
        // The strip is centered only when it fits without scrolling; otherwise its gravity stays
        // as the layout set it. The cast needs the container to carry FrameLayout.LayoutParams
        // from its parent.
        if (!AppUtils.canScroll(this.statsScroll)) {
            ViewGroup statsContainer = findViewById(R.id.impact_stats_container);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)statsContainer.getLayoutParams();
            params.gravity = Gravity.CENTER_HORIZONTAL;
            statsContainer.setLayoutParams(params);
        }
    }

    private void showInfoDialog(View v) {
        DialogHelper.createImpactDialog(this.getContext()).show();
    }

    /**
     * Starts an image load for one tile into the Target slot matching statIndex. Each target draws
     * the loaded bitmap into the tile and ignores failure and the prepare step, so a failed load
     * leaves whatever the image already shows. Every case passes base_impact_bonus with the same
     * sizes and scale. An index above 10 matches no case, so a twelfth tile with images (index 11)
     * gets no load at all.
     */
    private void loadBackground(int statIndex, int scaleSize, SquareDensityImageView image, ArrayList<ImageSize> imageSizes) {
        switch (statIndex) {
            case 0:
                // The assignment inside the argument stores the target before the load starts, so
                // the field already holds it if the callback fires right away.
                image.loadDensityImageWithCallback(this.backgroundTarget0 = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        image.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                }, imageSizes, R.drawable.base_impact_bonus, scaleSize);
                break;
            case 1:
                image.loadDensityImageWithCallback(this.backgroundTarget1 = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        image.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                }, imageSizes, R.drawable.base_impact_bonus, scaleSize);
                break;
            case 2:
                image.loadDensityImageWithCallback(this.backgroundTarget2 = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        image.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                }, imageSizes, R.drawable.base_impact_bonus, scaleSize);
                break;
            case 3:
                image.loadDensityImageWithCallback(this.backgroundTarget3 = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        image.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                }, imageSizes, R.drawable.base_impact_bonus, scaleSize);
                break;
            case 4:
                image.loadDensityImageWithCallback(this.backgroundTarget4 = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        image.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                }, imageSizes, R.drawable.base_impact_bonus, scaleSize);
                break;
            case 5:
                image.loadDensityImageWithCallback(this.backgroundTarget5 = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        image.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                }, imageSizes, R.drawable.base_impact_bonus, scaleSize);
                break;
            case 6:
                image.loadDensityImageWithCallback(this.backgroundTarget6 = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        image.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                }, imageSizes, R.drawable.base_impact_bonus, scaleSize);
                break;
            case 7:
                image.loadDensityImageWithCallback(this.backgroundTarget7 = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        image.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                }, imageSizes, R.drawable.base_impact_bonus, scaleSize);
                break;
            case 8:
                image.loadDensityImageWithCallback(this.backgroundTarget8 = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        image.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                }, imageSizes, R.drawable.base_impact_bonus, scaleSize);
                break;
            case 9:
                image.loadDensityImageWithCallback(this.backgroundTarget9 = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        image.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                }, imageSizes, R.drawable.base_impact_bonus, scaleSize);
                break;
            case 10:
                image.loadDensityImageWithCallback(this.backgroundTarget10 = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        image.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                }, imageSizes, R.drawable.base_impact_bonus, scaleSize);
                break;
        }
    }

    /**
     * Rebuilds the stat tiles from scratch on every call. A null profile, missing stats or an
     * empty list hides the whole stats parent and adds nothing.
     */
    private void setupImpactStats(final Profile profile) {
        if (profile == null || profile.impactStats == null || profile.impactStats.impactStatTypes == null || profile.impactStats.impactStatTypes.size() == 0) {
            this.statsContainer.setVisibility(GONE);
            return;
        }

        ArrayList<ImpactStatType> stats = profile.impactStats.impactStatTypes;

        this.statsContainer.setVisibility(View.VISIBLE);
        ViewGroup statsContainer = findViewById(R.id.impact_stats_container);
        // Tiles from an earlier bind are removed here, so binding twice does not duplicate them.
        statsContainer.removeAllViewsInLayout();
        findViewById(R.id.impact_stats_loading).setVisibility(View.VISIBLE);

        // Advances only for tiles that start an image load, so slots stay dense: with stats A
        // (images), B (none), C (images), A takes slot 0 and C takes slot 1.
        int backgroundIounter = 0;
        for (final ImpactStatType stat : stats) {
            // Null entries are skipped and add no tile.
            if (stat == null)
                continue;

            int statColor = stat.getImpactColorForType(this.getContext());
            // Requires the context to be an Activity. Inflating with a null parent means the item
            // root's layout attributes from XML are not applied.
            View view = ((Activity) this.getContext()).getLayoutInflater().inflate(R.layout.impact_stat_item, null);

            if (view != null) {

                TextView unitLabel = (TextView)view.findViewById(R.id.impact_stat_unit_label);
                if (unitLabel != null) {
                    Quantity measuredValue = AppUtils.toMeasuredValue(stat.getQuantity());
                    // When the stat's unit has a symbol, the unit is rebuilt from the converted
                    // quantity so the label matches the converted value; otherwise the stat's own
                    // unit is kept. The display name is then chosen using the raw stat.value, not
                    // the converted one.
                    ImpactUnit unit = (stat.unit.symbol != null) ? new ImpactUnit(measuredValue.getUnit()) : stat.unit;
                    String unitName = unit.getLongDisplayName(stat.value);
                    if (StringUtils.hasText(unitName))
                        unitLabel.setText(unitName.toUpperCase());
                }

                TextView typeLabel = (TextView)view.findViewById(R.id.impact_stat_type_label);
                if (typeLabel != null) {
                    typeLabel.setText(stat.name);
                }

                TextView amount = (TextView)view.findViewById(R.id.impact_stat_amount);
                if (amount != null) {
                    Quantity measuredValue = AppUtils.toMeasuredValue(stat.getQuantity());
                    // The format shows at most one decimal and at least one integer digit, so an
                    // abbreviated result of 3.0 prints as 3 and 0.46 prints as 0.5.
                    NumberFormat cf = NumberFormat.getInstance();
                    cf.setMaximumFractionDigits(1);
                    cf.setMinimumFractionDigits(0);
                    cf.setMinimumIntegerDigits(1);
                    amount.setText(cf.format(AppUtils.toAbbreviatedValue(measuredValue.getValue().doubleValue())));

                    TextView unitText = (TextView)view.findViewById(R.id.impact_stat_unit_text);
                    // The suffix is set only from 1000 upward, tested on the unabbreviated
                    // converted value; below that, unitText keeps the visibility it has in the
                    // layout.
                    if (unitText != null && measuredValue.getValue().doubleValue() >= 1000) {
                        unitText.setText(AppUtils.getAbbreviationSuffix(measuredValue.getValue().doubleValue()));
                        unitText.setVisibility(VISIBLE);
                    }
                }


                SquareDensityImageView image = view.findViewById(R.id.impact_stat_background_image);
                // The color fill and the image load both happen only for stats with at least one
                // background size; stats without sizes get neither and do not use a target slot.
                if (image != null && stat.backgroundImageSizes.size() > 0) {
                    // 75 dp converted to pixels for this screen's density is the size passed for
                    // the image load.
                    int scaleSize = AppUtils.dpToPx(75, this.getResources().getDisplayMetrics());
                    ImageView background = view.findViewById(R.id.impact_stat_background);
                    if (background != null) {
                        // setBackground exists from API 16 (JELLY_BEAN); older versions show the
                        // color as the image content instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            background.setBackground(new ColorDrawable(statColor));
                        else
                            background.setImageDrawable(new ColorDrawable(statColor));
                    }

                    loadBackground(backgroundIounter++, scaleSize, image, stat.backgroundImageSizes);
                }

                // The lambda captures this stat and the profile, so each tile opens conversions
                // for its own category.
                view.setOnClickListener(v -> {
                    openConversions(stat, profile, v);
                });
            }

            statsContainer.addView(view);
        }

        // if nothing to show - hide everything! (don't want to see a bunch of nothing)
        if (statsContainer.getChildCount() == 0) {
            ((LinearLayout)this.statsScroll.getParent()).setVisibility(View.GONE);
            // Returns before centering and before the loader is hidden; the strip's parent is
            // already hidden in this case.
            return;
        }

        // center the stats container once the layout-tree is stable
        this.statsScroll.post(() -> this.centerStatsContainer());

        // default the loader out
        findViewById(R.id.impact_stats_loading).setVisibility(View.GONE);
    }

    /**
     * Needs a non-null profile, which setContent(Profile) has already checked; without impact
     * stats the info button gets no listener.
     */
    private void setupInfoButton(final Profile profile) {
        if (profile.impactStats == null)
            return;

        this.findButtonById(R.id.impact_stats_info_button).setOnClickListener(v -> {
            showInfoDialog(v);
        });
    }

    @Override
    public void showLayoutOnUiThread(int layoutId) {
        // The two overlay ids are handled here by switching impactDetails and privateOverlay as a
        // pair, after which the base class is asked to show the page container; any other id goes
        // straight to the base class.
        switch (layoutId) {
            case R.id.challenge_private_overlay:
                this.impactDetails.setVisibility(View.GONE);
                this.privateOverlay.setVisibility(View.VISIBLE);
                break;
            case R.id.impact_details:
                this.impactDetails.setVisibility(View.VISIBLE);
                this.privateOverlay.setVisibility(View.GONE);
                break;
            default:
                super.showLayoutOnUiThread(layoutId);
                return;
        }
        super.showLayoutOnUiThread(R.id.impact_page_container);
    }

    @Override
    public void onClick(View v) {
        // Join, invite, member and spinner info clicks are passed on to the hosting context when
        // it is a click listener; any other id is ignored.
        switch (v.getId()) {
            case R.id.challenge_join_button:
            case R.id.challenge_invite_button:
            case R.id.challenge_member_button:
                if (this.getContext() instanceof View.OnClickListener)
                    ((View.OnClickListener) this.getContext()).onClick(v);
                break;

            case R.id.spinner_info:
                if (this.getContext() instanceof View.OnClickListener)
                    ((View.OnClickListener) this.getContext()).onClick(v);
                break;
        }
    }

    /**
     * Bind Challenge object to UI
     */
    public void setContent(Challenge object) {
        // A null challenge changes nothing. The Profile overload runs only when impact stats
        // exist, so a challenge without them keeps whatever scores were shown before.
        if (object == null)
            return;

        if (object.impactStats != null)
            this.setContent((Profile)object.adaptTo(Profile.class));

        if (this.statusHeader != null)
            this.statusHeader.updateForChallenge(object);

        // maxVisibilityLevel is dereferenced, so it has to be non-null. Only the exact value
        // compact shows the private overlay; any other value shows the details.
        if (object.maxVisibilityLevel.equals("compact")) {
            this.showLayoutOnUiThread(R.id.challenge_private_overlay);
        } else {
            this.showLayoutOnUiThread(R.id.impact_details);
        }

        // The suggestion is refreshed on every bind, including compact challenges.
        this.showSuggestion(object);
    }

    /**
     * Bind Profile object to UI
     */
    public void setContent(final Profile object) {
        // Data bound before setupLayout has finished is dropped, not queued.
        if (!this.isLayoutSetup() || object == null)
            return;

        // we have data for profile display
        this.showLayoutOnUiThread(R.id.impact_page_container);

        this.pinsScore.setScore(object.pinTotal);
        this.pointsScore.setScore(object.score);
        this.buzzesScore.setScore(object.buzzes);
        this.badgesScore.setScore(object.badgeTotal);
        this.medalsScore.setScore(object.medalTotal);
        this.membersScore.setScore(object.membersCount);

        // A User profile hides the members counter; any other or empty content type hides the
        // medals counter and its divider instead. Hidden views are never shown again here, so a
        // page reused across both kinds ends up with both hidden.
        if (StringUtils.isNotEmpty(object.contentType) && object.contentType.equalsIgnoreCase("User")) {
            View membersContainer = this.findViewById(R.id.members_count_container);
            if (membersContainer != null)
                membersContainer.setVisibility(View.GONE);
        }
        else {
            View medalsContainer = this.findViewById(R.id.medals_container);
            View medalsDivider = this.findViewById(R.id.medals_divider);
            if (medalsContainer != null)
                medalsContainer.setVisibility(GONE);
            if (medalsDivider != null)
                medalsDivider.setVisibility(GONE);
        }

        this.setupImpactStats(object);

        this.setupInfoButton(object);
    }

    /**
     * Runs once: a null activity or a layout that is already set up returns at once. With data
     * already loaded, the page layout is wrapped in a filling ObservableScrollView whose scrolling
     * is reported to the hosting activity, and the toolbar and pager padding views are shown;
     * otherwise the layout is added directly. It then registers the layouts, caches the child
     * views, tints the icons, and shows the progress layout until content arrives.
     */
    public void setupLayout(BaseActivity activity) {
        if (activity == null || this.isLayoutSetup())
            return;

        if (this.isDataLoaded()) {
            ObservableScrollView scroller = new ObservableScrollView(this.getContext());
            scroller.setFillViewport(true);
            scroller.addView(View.inflate(this.getContext(), R.layout.impact_page, null));
            this.addView(scroller, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // Casts the context, not the activity argument, so the page has to live inside a
            // BaseActivity.
            this.attachScrollCallbacks(scroller, (BaseActivity) this.getContext(), null);

            this.findViewById(R.id.toolbar_padding).setVisibility(View.VISIBLE);
            this.findViewById(R.id.view_pager_padding).setVisibility(View.VISIBLE);
        }
        else {
            this.addView(View.inflate(this.getContext(), R.layout.impact_page, null));
        }

        // register children
        this.setLayouts(new int[]{R.id.impact_page_container, R.id.progress_layout});

        this.suggestionCell = findViewById(R.id.suggestion_cell_profile);
        this.statusHeader = findViewById(R.id.challenge_status_header);
        this.membersScore = findViewById(R.id.members);
        this.pointsScore = findViewById(R.id.points);
        this.badgesScore = findViewById(R.id.badges);
        this.buzzesScore = findViewById(R.id.buzzes);
        this.pinsScore = findViewById(R.id.pins);
        this.medalsScore = findViewById(R.id.medals);

        // For each icon, the left compound drawable (index 0) is replaced by the tintDrawable
        // result with its intrinsic bounds, and the top, right and bottom drawables are cleared.
        TextView impactBadgesIcon = findViewById(R.id.badges_text);
        if (impactBadgesIcon != null) {
            Drawable[] compoundDrawables = impactBadgesIcon.getCompoundDrawables();
            if (compoundDrawables.length > 0)
                impactBadgesIcon.setCompoundDrawablesWithIntrinsicBounds(AppUtils.tintDrawable(compoundDrawables[0], this.getContext(), R.color.ic_dark_inactive), null, null, null);
        }

        TextView impactPinsIcon = findViewById(R.id.impact_pins_icon);
        if (impactPinsIcon != null) {
            Drawable[] compoundDrawables = impactPinsIcon.getCompoundDrawables();
            if (compoundDrawables.length > 0)
                impactPinsIcon.setCompoundDrawablesWithIntrinsicBounds(AppUtils.tintDrawable(compoundDrawables[0], this.getContext(), R.color.ic_dark_inactive), null, null, null);
        }

        TextView impactPointsIcon = findViewById(R.id.impact_points_icon);
        if (impactPointsIcon != null) {
            Drawable[] compoundDrawables = impactPointsIcon.getCompoundDrawables();
            if (compoundDrawables.length > 0)
                impactPointsIcon.setCompoundDrawablesWithIntrinsicBounds(AppUtils.tintDrawable(compoundDrawables[0], this.getContext(), R.color.ic_dark_inactive), null, null, null);
        }

        TextView impactMembersIcon = findViewById(R.id.impact_members_icon);
        if (impactMembersIcon != null) {
            Drawable[] compoundDrawables = impactMembersIcon.getCompoundDrawables();
            if (compoundDrawables.length > 0)
                impactMembersIcon.setCompoundDrawablesWithIntrinsicBounds(AppUtils.tintDrawable(compoundDrawables[0], this.getContext(), R.color.ic_dark_inactive), null, null, null);
        }

        TextView impactBuzzesIcon = findViewById(R.id.impact_buzzes_icon);
        if (impactBuzzesIcon != null) {
            // The buzzes label gets its text from a string resource before its icon is tinted.
            impactBuzzesIcon.setText(AppState.getString(R.string.buzzes, this.getContext()));
            Drawable[] compoundDrawables = impactBuzzesIcon.getCompoundDrawables();
            if (compoundDrawables.length > 0)
                impactBuzzesIcon.setCompoundDrawablesWithIntrinsicBounds(AppUtils.tintDrawable(compoundDrawables[0], this.getContext(), R.color.ic_dark_inactive), null, null, null);
        }

        TextView medalsText = findViewById(R.id.medals_text);
        if (medalsText != null) {
            Drawable[] compoundDrawables = medalsText.getCompoundDrawables();
            if (compoundDrawables.length > 0)
                medalsText.setCompoundDrawablesWithIntrinsicBounds(AppUtils.tintDrawable(compoundDrawables[0], this.getContext(), R.color.ic_dark_inactive), null, null, null);
        }

        this.statsContainer = findViewById(R.id.impact_stats_parent_container);
        this.statsScroll = findViewById(R.id.impact_stats_scroll_container);
        this.privateOverlay = findViewById(R.id.challenge_private_overlay);
        this.impactDetails = findViewById(R.id.impact_details);

        // The progress layout stays up until setContent switches to the page container.
        this.showLayoutOnUiThread(R.id.progress_layout);

        this.statusHeader.setVisibility(VISIBLE);

        // The base list setup runs last, after every view field has been cached.
        super.setupListView();
    }
}
