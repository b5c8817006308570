/*
 * Sets up the country-selection onboarding screen. It makes this view the visible onboarding view
 * and shows the screen header, or hides the title when there is no header. It fills the
 * RecyclerView with the country screen's sections through OnboardingAdapter, which also receives
 * the nav bar. The nav bar's next text and arrow are made visible, and tapping the bar moves the
 * activity on to the next screen.
 */
package com.lanretro.joulebug.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.OnboardingActivity;
import com.lanretro.joulebug.data.OnboardingScreen;

import app.adapter.OnboardingAdapter;

public class OnboardingSelectCountryView extends RelativeLayout {
    public OnboardingSelectCountryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The tap moves forward through showNextScreen; the activity is passed in because the method
     * is static.
     */
    private static void onBackClicked(OnboardingActivity activity, View v) {
        activity.showNextScreen();
    }

    public void setupCountryScreen() {
        // The context must be the OnboardingActivity, or the cast throws ClassCastException.
        OnboardingActivity activity = (OnboardingActivity) getContext();
        activity.displayViewAndHideOthers(R.id.onboarding_select_country);

        //Set title
        OnboardingScreen screen = activity.findScreen(OnboardingScreen.ScreenType.screen_country);
        TextView screenTitle = findViewById(R.id.screen_title);
        if (screen.header != null && !screen.header.isEmpty()) {
            screenTitle.setText(screen.header);
        } else {
            screenTitle.setVisibility(GONE);
        }

        //Add options
        RecyclerView recyclerView = findViewById(R.id.onboarding_recycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Nested scrolling is turned off so the list does not scroll separately inside its parent.
        recyclerView.setNestedScrollingEnabled(false);

        //Start nav
        RelativeLayout navBar = findViewById(R.id.onboarding_nav_bar);
        final TextView backText = navBar.findViewById(R.id.onboarding_next_text);
        // Both the text and the arrow are set VISIBLE explicitly, so this screen always offers the
        // tap that continues.
        backText.setVisibility(VISIBLE);
        final RelativeLayout arrowHolder = navBar.findViewById(R.id.onboarding_next_arrow);
        arrowHolder.setVisibility(VISIBLE);
        navBar.setOnClickListener((View view) -> {
            onBackClicked(activity, view);
        });

        recyclerView.setAdapter(new OnboardingAdapter(screen.sections, activity, navBar));
    }
}
