/*
 * Builds the privacy-policy onboarding screen and, once the policy is accepted, lets the nav bar
 * ask for location permission. initScreen must run first because it sets the activity and navBar
 * fields that every other method reads. It shows the header, fills the RecyclerView with the
 * screen's sections, and builds a banner in the nav bar with an unticked checkbox. Ticking the box
 * swaps in the checked copy, reveals the next text and arrow, and sets the nav bar's tap to
 * request location. The permission result is passed to onRequestPermissionsResult, which advances
 * the screen whether or not permission was granted.
 */
package com.lanretro.joulebug.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.OnboardingActivity;
import com.lanretro.joulebug.data.OnboardingScreen;

import app.dialog.LocationHelper;

import app.main.AppState;
import app.main.AppUtils;

import app.adapter.OnboardingAdapter;

import androidx.core.content.ContextCompat;

public class OnboardingExplainerView extends NestedScrollView {

    private OnboardingActivity activity;
    private RelativeLayout navBar;

    public OnboardingExplainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Asks only for fine location. The outcome comes back through the activity's permission
     * callback, tagged with request code 1144.
     */
    private void requestLocationPermission(View view) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1144);
    }

    /**
     * Tapping the ticked checkbox rebuilds the whole banner, which puts it back in the unticked
     * state and clears the nav bar's click listener again.
     */
    private void onPrivacyPolicyClicked(String footerPrivacyPolicyText, View v) {
        setupPrivacyPolicyNavBanner(footerPrivacyPolicyText);
    }

    /**
     * The parameter named uncheckedBox actually receives the checkbox inside the checked view; the
     * caller passes checkedBox here.
     */
    private void showCheckedPrivacyPolicy(
            View checkedView, CheckBox uncheckedBox,
            String privacy,
            View uncheckedView, TextView next, RelativeLayout nextArrow,
            View v) {
        checkedView.setVisibility(VISIBLE);
        uncheckedBox.setChecked(true);
        // From now on, tapping this box leads back through onPrivacyPolicyClicked and resets the
        // banner.
        uncheckedBox.setOnClickListener((View view) -> {
            onPrivacyPolicyClicked(privacy, view);
        });
        uncheckedView.setVisibility(GONE);
        next.setVisibility(VISIBLE);
        nextArrow.setVisibility(VISIBLE);

        // Only after acceptance does tapping the nav bar request the location permission.
        setLocationButton(navBar);
    }

    private void setupPrivacyPolicyNavBanner(String footerPrivacyPolicyText) {
        TextView footerTextView = findViewById(R.id.onboarding_next_text);
        RelativeLayout arrowHolder = findViewById(R.id.onboarding_next_arrow);

        //Hide next text field
        footerTextView.setVisibility(GONE);
        arrowHolder.setVisibility(GONE);

        // Removing the listener means tapping the nav bar does nothing until the policy is ticked
        // again.
        navBar.setOnClickListener(null);

        //Populate view
        View uncheckedView = navBar.findViewById(R.id.onboarding_unchecked_privacy_policy);
        uncheckedView.setVisibility(VISIBLE);
        TextView privacy = uncheckedView.findViewById(R.id.onboarding_privacy_text);
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        String link = AppUtils.getPrivacyPolicyLink(activity);
        String privacyPolicyTxt;
        // Footer text supplied by the screen wins; a null or empty value falls back to the
        // localized default string.
        if (!TextUtils.isEmpty(footerPrivacyPolicyText)) {
            privacyPolicyTxt = footerPrivacyPolicyText;
        } else {
            privacyPolicyTxt = AppState.getLocalizedString(R.string.i_accept_privacy_policy, getResources());
        }
        // The POLICY_LINK placeholder is replaced with the real link before the text is rendered
        // as HTML. LinkMovementMethod then makes that link tappable in both copies.
        String privacyPolicyHtml = privacyPolicyTxt.replace("POLICY_LINK", link);
        privacy.setText(Html.fromHtml(privacyPolicyHtml));
        CheckBox uncheckedBox = uncheckedView.findViewById(R.id.onboarding_check_box);
        uncheckedBox.setChecked(false);

        View checkedView = findViewById(R.id.onboarding_checked_privacy_policy);
        // INVISIBLE, unlike GONE, keeps the checked copy's layout space while only the unchecked
        // copy is shown.
        checkedView.setVisibility(INVISIBLE);
        TextView checkedTextView = checkedView.findViewById(R.id.onboarding_privacy_text);
        checkedTextView.setMovementMethod(LinkMovementMethod.getInstance());
        checkedTextView.setTextColor(getResources().getColor(R.color.fontColor));
        checkedTextView.setLinkTextColor(getResources().getColor(R.color.fontColor));
        checkedTextView.setText(Html.fromHtml(privacyPolicyHtml));
        CheckBox checkedBox = checkedView.findViewById(R.id.onboarding_check_box);
        // Only the unchecked box is wired here; the checked box gets its listener inside
        // showCheckedPrivacyPolicy.
        uncheckedBox.setOnClickListener((View view) -> {
            showCheckedPrivacyPolicy(
                    checkedView, checkedBox,
                    privacyPolicyTxt,
                    uncheckedView, footerTextView, arrowHolder,
                    view);
        });
    }

    /**
     * Returns true only when the system location setting is on and fine location is granted;
     * either one alone gives false.
     */
    public boolean hasLocationPermission() {
        boolean isEnabled = LocationHelper.isLocationEnabled();
        int permissionStatus = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        return isEnabled && (permissionStatus == PackageManager.PERMISSION_GRANTED);
    }

    public void initScreen() {
        // The view's context must be the OnboardingActivity, or this cast throws
        // ClassCastException.
        activity = (OnboardingActivity) getContext();
        activity.displayViewAndHideOthers(R.id.onboarding_explainer_screen);

        //Set title
        OnboardingScreen screen = activity.findScreen(OnboardingScreen.ScreenType.screen_privacy_policy);
        TextView screenTitle = findViewById(R.id.screen_title);
        if (screen.header != null && !screen.header.isEmpty()) {
            screenTitle.setText(screen.header);
        } else {
            screenTitle.setVisibility(GONE);
        }

        //Add options
        final RecyclerView recyclerView = findViewById(R.id.onboarding_recycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Turning off nested scrolling lets the list scroll together with this outer
        // NestedScrollView instead of scrolling on its own.
        recyclerView.setNestedScrollingEnabled(false);

        //Start nav
        navBar = findViewById(R.id.onboarding_nav_bar);
        // A hidden nav bar is still handed to the adapter, and the privacy banner is still built
        // inside it.
        if(screen.onboardingDisabled) {
            navBar.setVisibility(GONE);
        }

        recyclerView.setAdapter(new OnboardingAdapter(screen.sections, activity, navBar));

        setupPrivacyPolicyNavBanner(screen.footerPrivacyPolicyText);
    }

    /**
     * An empty result array, as happens when the request is interrupted, skips tracking. Otherwise
     * the real permission and location state is re-checked instead of reading grantResults. The
     * next screen is shown in every case.
     */
    public void onRequestPermissionsResult(int[] grantResults) {
        if (grantResults.length > 0 && hasLocationPermission()) {
            activity.enableLocationTracking();
        }
        activity.showNextScreen();
    }

    public void setLocationButton(View arrowHolder) {
        // A null holder leaves the click behaviour unchanged.
        if (arrowHolder != null) {
            arrowHolder.setOnClickListener((View view) -> {
                requestLocationPermission(view);
            });
        }
    }
}
