/*
 * Refreshes shared game data in the background. It requests categories, badges, challenges and
 * impact conversions, and every reply goes to the one callback given at construction. A refresh
 * timestamp in preferences throttles the work, and a missing push token turns on Firebase
 * Messaging auto-init.
 */
package com.lanretro.joulebug.data;

import android.os.AsyncTask;

import com.google.firebase.messaging.FirebaseMessaging;

import api.ApiRequests;
import api.RequestCallback;

import app.main.AppState;

public class GameDataLoaderTask extends AsyncTask {
    private static final String TAG = "GameDataLoaderTask";
    private RequestCallback mResponseListener;

    public GameDataLoaderTask(RequestCallback requestCallback) {
        this.mResponseListener = requestCallback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Skip the refresh if the data was loaded within the last 15 minutes
        if (System.currentTimeMillis() - AppState.getPrefs().getLong("prefs_last_data_refresh", 0) < 900000) {
            // 900000 ms is 15 minutes, and a stored value of 0 on first run lets the refresh
            // proceed. The task returns true whether or not it fetched anything, so the result
            // does not signal success.
            return true;
        }
        AppState.logDebug("GameDataLoaderTask: Starting download tasks for profile, game data, etc.");
        // Without a user token nothing is requested and no timestamp is written, so the next run
        // tries again.
        if (AppState.userToken != null) {
            // The timestamp is saved before any request completes, so a failed fetch still blocks
            // another attempt for 15 minutes.
            AppState.getPrefs().edit().putLong("prefs_last_data_refresh", System.currentTimeMillis()).apply();
            AppState.getRequestManager().getInBackground(this.mResponseListener, ApiRequests.getAllCategories());
            AppState.getRequestManager().getInBackground(this.mResponseListener, ApiRequests.getBadges());
            AppState.getRequestManager().getInBackground(this.mResponseListener, ApiRequests.getChallenges(0, 100, "nonended"));
            AppState.getRequestManager().getInBackground(this.mResponseListener, ApiRequests.getImpactConversions());
            // Auto-init is turned on only when no token is stored under fcm_token.
            if (AppState.getPrefs().getString("fcm_token", null) == null) {
                FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            }
        }
        return true;
    }
}
