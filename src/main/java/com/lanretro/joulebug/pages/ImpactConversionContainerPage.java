/*
 * Shows real-world equivalents ("conversions") of one impact stat. The stat comes from a pin's
 * yearly stats, a profile, a profile summed with the users a following request returns, or the
 * organization community. A source setter must run before refreshData, which reads the scope.
 * refreshData either works from data already held or sends a following or organization-community
 * request, and onComplete sums or picks the stat and feeds it to loadConversions. loadConversions
 * filters AppState.impactConversions into the conversions list and posts showConversions to the
 * main looper, which fills the text views and a ViewPager with one page per conversion.
 */
package com.lanretro.joulebug.pages;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.ImpactConversion;
import com.lanretro.joulebug.data.ImpactStatType;
import com.lanretro.joulebug.data.ImpactUnit;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.Profile;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.measure.Quantity;

import api.ApiRequests;
import api.MultipartRequestBuilder;

import app.main.AppState;
import app.main.AppUtils;

import org.apache.commons.lang3.StringUtils;

public class ImpactConversionContainerPage extends Page {

    private final ArrayList<ImpactConversion> conversions = new ArrayList<>();
    // Copy of the impact stat the current conversions were loaded for.
    private ImpactStatType statValue;
    /**
     * Compared against "user", "friends" and the localized pin label.
     */
    private String scope;
    private String statKey;
    /**
     * The following should only be set when the page managed by this view has to display a non
     * user type. For example a Pin.
     */
    private Pin pin;
    private Profile profile;
    private TextView playerView;
    private TextView valueView;
    private TextView unitsView;
    private TextView equivalencyView;

    public ImpactConversionContainerPage(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.setupListView();
    }

    /**
     * When the scope is the localized pin label, the player, value, units and equivalency texts
     * are hidden. An empty conversion list switches to the no-conversions layout on the UI thread.
     */
    private void updateVisibility() {
        if (this.scope.equals(AppState.getLocalizedString(R.string.pin, this.getResources()))) {
            this.playerView.setVisibility(View.GONE);
            this.unitsView.setVisibility(View.GONE);
            this.valueView.setVisibility(View.GONE);
            this.equivalencyView.setVisibility(View.GONE);
        }
        if (this.conversions.isEmpty()) {
            ((Activity) this.getContext()).runOnUiThread(this::showNoConversions);
        }
    }

    private void showNoConversions() {
        this.showLayoutOnUiThread(R.id.no_impact_conversions);
    }

    private void showConversions(ImpactStatType value, String userName) {
        if (!this.conversions.isEmpty()) {
            this.showLayoutOnUiThread(R.id.impact_conversion_container);
            // Example: a measured value of 1234.6 shows as 1,235 in a locale that groups with
            // commas, while the unit's long name is chosen from the unrounded 1234.6.
            Quantity measured = AppUtils.toMeasuredValue(value.getQuantity());
            ImpactUnit finalUnit = value.unit;
            // A unit with a symbol is swapped for the unit of the scaled measured value, so the
            // unit text matches the rounded number.
            if (value.unit.symbol != null) {
                finalUnit = new ImpactUnit(measured.getUnit());
            }
            this.valueView.setText(NumberFormat.getIntegerInstance().format(
                    Math.round(measured.getValue().doubleValue())
            ));
            this.unitsView.setText(finalUnit.getLongDisplayName(measured.getValue().doubleValue()));
            this.playerView.setText(userName);
            // Each call sets a fresh adapter, so the pager picks up the rebuilt conversions list.
            ViewPager valueViewPager = this.findViewById(R.id.impact_conversion_view_pager);
            if (valueViewPager != null) {
                ConversionPagerAdapter adapter = new ConversionPagerAdapter();
                valueViewPager.setAdapter(adapter);
            }
        }
    }

    private void loadConversions(String userName, ImpactStatType value) {
        // On any of these early returns the previous conversions and statValue are kept.
        if (value == null
                || TextUtils.isEmpty(this.statKey)
                || AppState.impactConversions == null
                || AppState.impactConversions.isEmpty()
        ) return;
        // Remove all previous conversions.
        this.conversions.clear();
        // Don't load conversions for users with no stats values.
        if (this.pin == null
                && value.value < 1) return;
        // Load the appropriate conversions
        for (ImpactConversion c : ImpactConversion.conversionsForImpactStatOfType(value, AppState.impactConversions)) {
            this.conversions.add(c);
        }
        // The clone is what getImpactStatValue returns. If cloning fails, the exception is
        // recorded and the earlier value stays.
        try {
            this.statValue = (ImpactStatType) value.clone();
        } catch (CloneNotSupportedException x) {
            AppState.recordException(x);
        }
        // Posted to the main looper because this runs from request callbacks as well as direct
        // calls.
        new Handler(Looper.getMainLooper()).post(() -> this.showConversions(value, userName));
    }

    private void setContent(ArrayList<Profile> teamMembers) {
        if (this.profile == null || teamMembers == null) return;
        // Sums each team member's stat onto a copy of the profile's stat, so the profile's own
        // figure (shown on the "user" page) stays as it is.
        ImpactStatType cumulativeValue = new ImpactStatType(this.profile.impactStats.impactStatOfType(this.statKey));
        // Example: a profile stat of 10 with members at 5 and 3 gives 18. The copy's type is set
        // to statKey.
        cumulativeValue.impactType = this.statKey;
        for (Profile p : teamMembers) {
            ImpactStatType memberValue = p.impactStats.impactStatOfType(this.statKey);
            cumulativeValue.value += memberValue.value;
        }
        // The current profile gets the "you and your friends" text; anyone else gets the
        // upper-cased name followed by "and their friends".
        String userName = this.isCurrentProfile() ?
                AppState.getLocalizedString(R.string.you_and_your_friends_have_saved, this.getResources()) :
                this.profile.name.toUpperCase(Locale.getDefault()) + " " + AppState.getLocalizedString(R.string.and_their_friends_have_saved, this.getResources());
        this.loadConversions(userName, cumulativeValue);
    }

    @Override
    public void refreshData(boolean clearCurrentData) {
        // Skipped while a request is in flight or when no user token is set.
        if (this.isUpdatePage()
                || TextUtils.isEmpty(AppState.userToken)) return;
        // A pin source (no profile), "user" scope or a community profile uses data already held
        // instead of a request.
        if (this.scope.equals("user")
                || this.profile == null
                || this.profile.contentType.equalsIgnoreCase("Community")
        ) {
            this.refreshConversions();
        } else {
            MultipartRequestBuilder request;
            // "friends" scope with a profile ID asks for the users this profile follows. Any other
            // scope falls back to the organization community.
            if (this.scope.equals("friends")
                    && this.profile != null
                    && StringUtils.isNotBlank(this.profile.id)
            ) {
                request = ApiRequests.getFollowing(this.profile.id);
            } else {
                request = ApiRequests.getOrganizationCommunity();
            }
            this.setUpdatePage(true);
            AppState.getRequestManager().getWithCallback(request, (Activity) this.getContext(), this);
        }
    }

    @Override
    public void setupListView() {
        if (this.isLayoutSetup()) return;
        View layout = RelativeLayout.inflate(this.getContext(), R.layout.impact_conversion_container_page, null);
        this.addView(layout);
        this.playerView = this.findTextViewById(R.id.impact_conversions_player);
        this.valueView = this.findTextViewById(R.id.impact_conversions_value);
        this.unitsView = this.findTextViewById(R.id.impact_conversions_units);
        this.equivalencyView = this.findTextViewById(R.id.impact_conversions_equivalency);
        this.setLayouts(new int[]{
                R.id.no_impact_conversions,
                R.id.impact_conversion_container,
                R.id.progress_layout
        });
        this.setIsLayoutSetup(true);
    }

    /**
     * With neither a profile nor a pin there is nothing to load, so only the visibility update
     * runs. A pin takes priority over the profile as the stat source, using its yearly stats.
     */
    public void refreshConversions() {
        if (this.profile == null
                && this.pin == null) {
            this.updateVisibility();
            return;
        }
        String userName;
        if (this.isCurrentProfile()) {
            userName = AppState.getLocalizedString(R.string.you_have_saved, this.getResources());
        } else {
            if (this.profile != null) {
                userName = this.profile.name.toUpperCase(Locale.getDefault()) + " " + AppState.getLocalizedString(R.string.has_saved, this.getResources());
            } else {
                userName = "";
            }
        }
        if (this.pin != null) {
            this.loadConversions(userName, this.pin.yearlyImpactStats.impactStatOfType(this.statKey));
        } else {
            this.loadConversions(userName, this.profile.impactStats.impactStatOfType(this.statKey));
        }
        this.updateVisibility();
    }

    public void setPinSource(Pin pin, String scope, String statKey) {
        this.pin = pin;
        this.scope = scope;
        this.statKey = statKey;
    }

    public void setProfileSource(Profile source, String scope, String statKey) {
        this.profile = source;
        this.scope = scope;
        this.statKey = statKey;
    }

    public int getImpactConversionsCount() {
        return this.conversions.size();
    }

    public ImpactStatType getImpactStatValue() {
        return this.statValue;
    }

    @Override
    public void onComplete(int requestID, String response) {
        switch (requestID) {
            // This response carries a user list, which is summed onto the profile's stat.
            case 1924: {
                Profile result = (Profile) AppUtils.parseJson(Profile.class, response, false);
                if (result != null) {
                    this.setContent(result.response.users);
                }
                this.setUpdatePage(false);
                this.updateVisibility();
            }
            break;
            case 1925:
            // These take the first community in the response. An empty list or failed parse leaves
            // the conversions as they were, and the flag is cleared before the visibility check.
            case 1926: {
                Profile result = (Profile) AppUtils.parseJson(Profile.class, response, false);
                if (result != null && !result.response.communities.isEmpty()) {
                    this.setContent(result.response.communities.get(0));
                }
                this.setUpdatePage(false);
                this.updateVisibility();
            }
            break;
            default:
                break;
        }
        super.onComplete(requestID, response);
    }

    @Override
    public void onError(int requestID, String errorMessage, String url) {
        // A failed request clears the flag and keeps whatever conversions are held, showing the
        // empty layout if there are none.
        this.setUpdatePage(false);
        this.updateVisibility();
    }

    /**
     * Labels the community figure with the all-users text.
     */
    private void setContent(Profile response) {
        if (response == null) return;
        this.loadConversions(
                AppState.getLocalizedString(R.string.all_users_have_saved, this.getResources()),
                response.impactStats.impactStatOfType(this.statKey)
        );
    }

    /**
     * Builds pages on demand from the enclosing page's conversions list. Each instantiated
     * position gets a new ImpactConversionPage, which destroyItem removes again.
     */
    private class ConversionPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public int getCount() {
            return conversions.size();
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            ImpactConversionPage page = new ImpactConversionPage(getContext(), null);
            page.setup(conversions.get(position));
            page.bindConversion();
            collection.addView(page);
            return page;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself is the item key, so matching is by the view object.
            return view.equals(object);
        }

    }

}
