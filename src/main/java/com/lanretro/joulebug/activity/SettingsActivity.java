/*
 * Hosts the settings fragment declared in the layout and reacts to request completions sent to it;
 * back navigation is gated on that fragment.
 */
package com.lanretro.joulebug.activity;

import android.os.Bundle;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.SettingsFragment;

import api.ApiRequests;
import app.dialog.DialogHelper;
import app.main.AppState;
import app.main.AppUtils;

public class SettingsActivity extends BaseActivity {
    private SettingsFragment settingsFragment;

    @Override
    public void onError(int requestID, String error, String failedRedirect) {

    }

    /**
     * The organization switch (AccountDialogs) replies 2010: the user is loaded again (151) and the
     * app starts over as that user.
     */
    @Override
    public void onComplete(int requestID, String response) {
        if (requestID == 2010) {
            // The reply comes back through this same onComplete, because this activity is passed
            // as the listener.
            AppState.getRequestManager().get(ApiRequests.getUser(null), this);
        } else if (requestID == 151) {
            AppUtils.storeUser(this, response);
            DialogHelper.hideLoading(this);
            AppUtils.returnToStart(this, null);
        }
        // The base handling runs after the chain above, for every request ID.
        super.onComplete(requestID, response);
    }

    @Override public void onBackPressed() {
        // Back is consumed with no effect when the fragment is missing or reports it cannot go
        // back.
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
