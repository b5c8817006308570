package com.lanretro.joulebug.activity;

import android.os.Bundle;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.SettingsFragment;

public class SettingsActivity extends BaseActivity {
    private SettingsFragment settingsFragment;

    /**
     * Left empty, so request errors produce no action on this screen.
     */
    @Override
    public void onError(int requestID, String error, String failedRedirect) {

    }

    /**
     * Back is consumed when the fragment is missing or cannot go back, so the activity only closes
     * when the fragment allows it.
     */
    @Override public void onBackPressed() {
        if (settingsFragment != null && settingsFragment.canGoBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.settings_activity, 0);

        settingsFragment = (SettingsFragment) getFragmentManager()
            .findFragmentById(R.id.settings_fragment);
    }
}
