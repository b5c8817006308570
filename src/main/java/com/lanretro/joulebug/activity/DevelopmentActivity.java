/*
 * Shows a developer screen with device, user, memory and location details. Its buttons reset
 * stored preferences, clear the cache and social credentials, crash the app, log out, or send a
 * test request that fails on the server. setupViews wires the buttons to onClick, which does local
 * actions at once and sends network requests with this activity as callback. onComplete and
 * onError move the results onto the UI thread, where handleGoogleResult and handleServerError
 * update buttons, dismiss the inherited progress dialog or clear user data. The Google connect
 * button is hidden in setupViews; its state is carried by its text, which handleGoogleResult
 * switches between the connect and disconnect labels.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.UserMicro;
import com.lanretro.joulebug.pages.Page;
import com.facebook.rebound.SpringConfig;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.twitter.sdk.android.core.TwitterCore;

import api.ApiRequests;
import api.MultipartRequestBuilder;

import app.dialog.DialogHelper;
import app.dialog.LocationHelper;

import app.main.AppState;
import app.main.AppUtils;

import app.ui.SpringAnimator;

import java.util.ArrayList;
import java.util.List;

import config.AppConfig;

import util.StringUtils;

public class DevelopmentActivity extends BaseActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient googleApiClient;

    /**
     * Built once per process from the build properties and joined by slashes as
     * brand/product/device.
     */
    private static final String DEVICE_INFO =
            Build.BRAND + "/" + Build.PRODUCT + "/" + Build.DEVICE;

    /**
     * setupActivity is used instead of super.onCreate, which is why the missing-super-call lint
     * warning is suppressed.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.activity_development, 0, "DevelopmentActivity");

        setupViews();
    }

    private void setupViews() {
        updateMemoryInfo();
        Button testServerError = findButton(R.id.test_server_error_button);
        if (testServerError != null) {
            testServerError.setOnClickListener(this);
        }
        // Tapping the user id text copies the id to the clipboard.
        findViewById(R.id.user_id).setOnClickListener(this);
        findViewById(R.id.clear_credentials_button).setOnClickListener(this);
        findViewById(R.id.clear_cache_button).setOnClickListener(this);
        findViewById(R.id.reset_notifications_button).setOnClickListener(this);
        findViewById(R.id.reset_suggestions_button).setOnClickListener(this);
        findViewById(R.id.capture_memory_remaining).setOnClickListener(this);
        findViewById(R.id.launch_challenge_onboarding).setOnClickListener(this);

        Button googleActionButton = (Button) findViewById(R.id.google_test_button);
        if (googleActionButton != null) {
            googleActionButton.setVisibility(View.GONE);
        }

        if (!AppState.getToken().equals("CB")) {
            findButton(R.id.log_out_button).setOnClickListener(this);
        } else {
            findButton(R.id.log_out_button).setVisibility(View.GONE);
        }

        findButton(R.id.crash_button).setOnClickListener(this);

        UserMicro selfUser = AppState.profile;

        // The id is appended to the label text already in the layout, and only when it is
        // non-empty.
        if (selfUser != null && StringUtils.hasText(selfUser.id)) {

            findTextView(R.id.user_id).append(AppState.profile.id);
        }

        findTextView(R.id.device_stats).append(DEVICE_INFO);
        findTextView(R.id.crash_text).append((AppConfig.crashReportingEnabled) ? "Enabled" : "Disabled");

        // A long press plays a spin and scale animation on the same button.
        findViewById(R.id.reset_notifications_button).setOnLongClickListener(view -> animateResetButton(view));

        Location lastLocation = LocationHelper.getLastLocation();

        if (lastLocation != null) {
            String locationString = lastLocation.toString();
            findTextView(R.id.user_location).append(locationString);
        }
    }

    /**
     * The spring animation always targets the reset notifications button, whatever view is passed
     * in. Returning false leaves the long press unconsumed, so Android still delivers the normal
     * click when the finger lifts, and that click resets the notification flags.
     */
    private boolean animateResetButton(View view) {
        SpringAnimator imageAnimator = new SpringAnimator(findViewById(R.id.reset_notifications_button), 1, 0)
                .setReversed(false)
                .setAlphaConfig(null)
                .setRotationConfig(SpringConfig.fromOrigamiTensionAndFriction(50, 7), 720f)
                .setScaleConfig(SpringConfig.fromOrigamiTensionAndFriction(60, 8));

        imageAnimator.start();

        return false;
    }

    /**
     * Handles each successful request by its id. 699 stores the returned user and shows the
     * disconnect label. 112 revokes Google access, clears the stored Google token and shows the
     * connect label. 645 cancels all requests, clears user data and returns to the start screen.
     * 204 re-enables the server error test button. Other ids are ignored.
     */
    private void handleGoogleResult(int requestId, String response) {
        switch (requestId) {
            case 699: // Google connected
                AppUtils.storeUser(this, response);
                DialogHelper.dismissSafely(this, this.progressDialog);
                Button googleActionButton = (Button) findViewById(R.id.google_test_button);
                if (googleActionButton != null) {
                    googleActionButton.setText(AppState.getLocalizedString(R.string.disconnect_google, this.getResources()));
                }
                break;
            case 112: // Google disconnected
                if (googleApiClient.isConnected()) {
                    Auth.GoogleSignInApi.revokeAccess(googleApiClient);
                }

                // Both the in-memory token and the google_token preference are cleared, so neither
                // outlasts the disconnect.
                AppState.idToken = "";
                AppState.getPrefs().edit().putString("google_token", null).apply();

                AppUtils.storeUser(this, response);
                DialogHelper.dismissSafely(this, this.progressDialog);

                googleActionButton = (Button) findViewById(R.id.google_test_button);
                if (googleActionButton != null) {
                    googleActionButton.setText(AppState.getLocalizedString(R.string.connect_google, this.getResources()));
                }
                break;
            case 645:
                AppState.getRequestManager().cancelAll();
                AppUtils.clearUserData(this);
                AppUtils.returnToStart(this, null);
                break;
            case 204: { // server error test
                Button testServerError = findButton(R.id.test_server_error_button);
                if (testServerError != null) {
                    testServerError.setEnabled(true);
                }
                break;
            }

        }

    }

    @Override
    public void onComplete(final int requestId, final String response) {
        // Views are only touched on the UI thread, so the handling is posted there.
        this.runOnUiThread(() -> handleGoogleResult(requestId, response));
    }

    @Override
    public void onError(final int requestId, final String response, final String errorMessage) {
        this.runOnUiThread(() -> handleServerError(requestId));
    }

    private void handleServerError(int requestId) {

        // The test button is re-enabled on failure as well as on success, so a failed test does
        // not leave it disabled.
        if (requestId == 204) {
            Button testServerError = findButton(R.id.test_server_error_button);
            if (testServerError != null) {
                testServerError.setEnabled(true);
            }
        }
        // The null check covers paths that never opened a progress dialog, such as the server
        // error test.
        if (this.progressDialog != null) {
            DialogHelper.dismissSafely(this, this.progressDialog);
        }

    }

    /**
     * Only request code 697 is handled and super is not called, so other results are dropped here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result of the Google sign-in started from the google test button
        if (requestCode == 697) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignIn(result, this);
        }
    }
    
    private void showMemory(String memory) {

        TextView memoryText = findTextView(R.id.current_memory_textview);

        if (memoryText != null) {
            memoryText.setText(memory);
        }

    }

    /**
     * availMem is in bytes and is divided by 1048576 with integer division; for example,
     * 1610612736 bytes shows as 1536 MB free.
     */
    private void updateMemoryInfo() {

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);

        String memory = AppState.getLocalizedString(R.string.memory, this.getResources()) + memoryInfo.availMem / 1048576L + " MB free";

        // The text update is posted to the UI thread because this method runs both from setupViews
        // and from a button click.
        this.runOnUiThread(() -> showMemory(memory));
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.reset_suggestions_button: {

                List<String> toRemove = new ArrayList<>();

                // Collects every preference key that contains one of the configured suggestion
                // parts. A key matching several parts is listed more than once, which does no harm
                // because removing it again does nothing. All keys are then removed through one
                // editor and applied together.
                for (String key : AppState.getPrefs().getAll().keySet()) {

                    for (String suggestionCheck : AppConfig.suggestionKeyParts) {

                        if (key.contains(suggestionCheck)) {
                            toRemove.add(key);
                        }

                    }

                }

                SharedPreferences.Editor editor = AppState.getPrefs().edit();

                for (String removal : toRemove) {
                    editor.remove(removal);
                }

                editor.apply();

                // The in-memory list of recent suggestions is cleared as well, so it matches the
                // cleared preferences.
                if (!Page.getRecentSuggestions().isEmpty()) {
                    Page.getRecentSuggestions().clear();
                }

                DialogHelper.showToast(this, "Reset suggestions");

                break;
            }
            case R.id.reset_notifications_button: {

                SharedPreferences.Editor editor = AppState.getPrefs().edit();

                // Every first-launch flag is set to false rather than removed.
                for (String key : OverlayActivity.firstLaunchFlags) {
                    editor.putBoolean(key, false);
                }

                editor.apply();

                DialogHelper.showToast(this, "Reset notifications");

                break;
            }
            case R.id.launch_challenge_onboarding:
                startActivity(new Intent(this, ChooseCommunityOnboarding.class));
                break;
            case R.id.capture_memory_remaining:
                updateMemoryInfo();
                break;
            case R.id.clear_cache_button:
                AppState.clearCache();
                DialogHelper.showToast(this, "Cleared cache");
                break;
            case R.id.clear_credentials_button:
                TwitterCore.getInstance().getSessionManager().clearActiveSession();
                DialogHelper.showToast(this, "Reset social credentials");
                break;
            case R.id.crash_button:
                // Throws an unchecked exception from the click handler; left uncaught on the main
                // thread, it ends the app.
                throw new RuntimeException("This is a crash");
            case R.id.log_out_button:
                DialogHelper.showLogOutDialog(this, null);
                break;
            case R.id.google_test_button:
                Button googleActionButton = (Button) v;
                // The button's label is its state: the connect label starts the Google sign-in
                // flow with request code 697, and any other label sends a disconnect request
                // behind a progress dialog.
                if (googleActionButton.getText().equals(AppState.getLocalizedString(R.string.connect_google, this.getResources()))) {
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                    startActivityForResult(signInIntent, 697);
                }
                else {
                    this.progressDialog = DialogHelper.showProgressDialog("Disconnecting Google", this);
                    MultipartRequestBuilder disconnectGoogleRequestBuilder = ApiRequests.disconnectGoogle(AppState.userToken, AppState.profile.id);
                    AppState.getRequestManager().post(disconnectGoogleRequestBuilder, this);
                }
                break;
            case R.id.user_id:
                if (AppState.profile == null) {
                    break;
                }
                // Before Honeycomb only the older text clipboard API exists; later versions store
                // a plain-text ClipData.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(AppState.profile.id);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", AppState.profile.id);
                    clipboard.setPrimaryClip(clip);
                }
                DialogHelper.showToast(this, "Copied User ID");
                break;
            case R.id.test_server_error_button:
                // The button stays disabled until request 204 completes or fails, so the test
                // cannot be sent twice while one is pending.
                MultipartRequestBuilder test500ErrorRequestBuilder = ApiRequests.triggerErrorTest();
                AppState.getRequestManager().post(test500ErrorRequestBuilder, DevelopmentActivity.this);
                Button testServerError = findButton(R.id.test_server_error_button);
                if (testServerError != null) {
                    testServerError.setEnabled(false);
                }
                break;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A failed Google API connection only shows a long toast.
        Toast.makeText(this, AppState.getLocalizedString(R.string.problem_connecting_google, this.getResources()), Toast.LENGTH_LONG).show();
    }
}
