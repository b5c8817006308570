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

/**
 * Audience screen: the user picks the organization (family and community) they belong to. Its
 * sections are select rows, which keep the nav bar disabled until a choice is made.
 */
public class OnboardingAudienceView extends RelativeLayout {
    public OnboardingAudienceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every tap that arrives advances. The adapter decides whether taps arrive by enabling or
     * disabling the nav bar.
     */
    private static void onNextClicked(OnboardingActivity activity, View v) {
        activity.showNextScreen();
    }

    public void setupAudienceScreen() {
        // The cast fails unless this view was inflated with an OnboardingActivity as its context.
        OnboardingActivity activity = (OnboardingActivity) getContext();
        activity.displayViewAndHideOthers(R.id.onboarding_select_organization);

        //Set title
        OnboardingScreen screen = activity.findScreen(OnboardingScreen.ScreenType.screen_audience);
        TextView screenTitle = findViewById(R.id.screen_title);
        // A null or empty header hides the title instead of leaving an empty gap.
        if (screen.header != null && !screen.header.isEmpty()) {
            screenTitle.setText(screen.header);
        } else {
            screenTitle.setVisibility(GONE);
        }

        //Add options
        RecyclerView recyclerView = findViewById(R.id.onboarding_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // With nested scrolling off, the list does not start nested scrolls with a scrolling
        // parent.
        recyclerView.setNestedScrollingEnabled(false);

        //Start nav
        RelativeLayout navBar = findViewById(R.id.onboarding_nav_bar);
        navBar.findViewById(R.id.onboarding_next_text).setVisibility(VISIBLE);
        navBar.findViewById(R.id.onboarding_next_arrow).setVisibility(VISIBLE);
        navBar.setOnClickListener((View view) -> onNextClicked(activity, view));

        // The adapter disables the nav bar while a select row still needs a choice.
        recyclerView.setAdapter(new OnboardingAdapter(screen.sections, activity, navBar));
    }
}
