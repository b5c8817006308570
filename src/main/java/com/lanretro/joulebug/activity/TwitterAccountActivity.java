/*
 * Lets the user connect, re-connect or disconnect a Twitter account, and shows the connect button
 * or the update and delete buttons depending on whether TwitterConnector holds an open session.
 * Button clicks call into the connector, and its results come back through onComplete as action
 * codes: 0 after an add or update, 5 after a logout. The shared updating flag links the two
 * halves, turning a logout followed by a fresh authenticate into one update. The login button's
 * callback and onActivityResult both feed the same refresh path.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.social.TwitterConnector;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import app.dialog.DialogHelper;
import app.main.AppState;
import app.main.AppUtils;
import app.ui.ToastHelper;

public class TwitterAccountActivity extends BaseActivity implements View.OnClickListener {

    private final ToastHelper notifier = new ToastHelper(this);

    /**
     * Set only by the update click and read in onComplete. While true, a logout result (action 5)
     * starts a new authentication, and the next action 0 toast says "updated" instead of "added".
     */
    private boolean updating;

    private AlertDialog.Builder disconnectDialog;

    private TwitterConnector twitterConnector;
    private TwitterLoginButton loginButton;

    /**
     * Clears updating before logging out, so the resulting action 5 shows the "deleted" toast
     * instead of re-authenticating.
     */
    private void onDisconnectConfirmed(DialogInterface dialog, int which) {
        updating = false;
        twitterConnector.logout();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * View visibility must change on the UI thread, so callers go through refreshOnUiThread. When
     * a session is open but AppState.profile.twitter is false, connectSocialService(0) is called
     * again on every refresh for as long as the flag stays false.
     */
    private void refreshButtons() {
        if (twitterConnector.isOpened()) {
            findViewById(R.id.update_twitter_button).setVisibility(View.VISIBLE);
            findViewById(R.id.delete_twitter_button).setVisibility(View.VISIBLE);
            findViewById(R.id.connect_twitter_button).setVisibility(View.GONE);

            if (!AppState.profile.twitter) {
                twitterConnector.connectSocialService(0);
            }

        } else {
            findViewById(R.id.update_twitter_button).setVisibility(View.GONE);
            findViewById(R.id.delete_twitter_button).setVisibility(View.GONE);
            findViewById(R.id.connect_twitter_button).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used by the login callback, by onComplete and by onCreate, none of which is guaranteed to
     * run on the main thread.
     */
    void refreshOnUiThread() {
        runOnUiThread(this::refreshButtons);
    }

    /*
     * #######################################
     *  Lifecycle methods
     * #######################################
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding, the login button's success or failure callback set in onCreate
        // would never run.
        super.onActivityResult(requestCode, resultCode, data);

        // Pass on the activity result to the helper for handling
        loginButton.onActivityResult(requestCode, resultCode, data);
    }


    // Callback when one of the buttons is clicked.
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.connect_twitter_button: {
                twitterConnector.authenticate();
                break;
            }

            // An update is a logout followed by authenticate. Example: click, then updating=true,
            // then logout, then onComplete(5) calls authenticate, then onComplete(0) shows
            // "updated" and clears the flag.
            case R.id.update_twitter_button: {
                updating = true;
                twitterConnector.logout();
                break;
            }

            // Only the dialog's Yes button logs out. No just dismisses it.
            case R.id.delete_twitter_button: {
                disconnectDialog.show();
                break;
            }

        }
    }

    /**
     * Every action code, including ones that fall to default, marks profile_changed in the shared
     * preferences and refreshes the buttons before the base class handles the call.
     */
    @Override
    public void onComplete(int action, String userId) {
        switch (action) {
            case 0:
                // For twitter it is the same API to add or update the address.
                notifier.showSuccessToast(AppState.getLocalizedString(R.string.twitter, getResources()),
                        AppState.getLocalizedString(updating ? R.string.updated : R.string.added, getResources()));
                // Reset so that a later plain connect is reported as "added".
                updating = false;
                break;
            case 5:
                if (updating) {
                    // The old session was removed as part of an update, so connect again.
                    twitterConnector.authenticate();
                } else {
                    notifier.showSuccessToast(AppState.getLocalizedString(R.string.twitter, getResources()),
                            AppState.getLocalizedString(R.string.deleted, getResources()));
                }
                break;
            default:
                break;
        }

        AppState.getPrefs().edit().putBoolean("profile_changed", true).apply();
        refreshOnUiThread();

        super.onComplete(action, userId);
    }

    @Override
    public void onError(int action, String error, String reason) {
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onCreate(Bundle savedInstanceState) {
        // setupActivity is given the layout, so the findViewById calls below depend on it running
        // first.
        super.setupActivity(savedInstanceState, true, R.layout.activity_settings_twitter, 0);

        // Created in code rather than found in the layout, then handed to the connector and fed
        // results by onActivityResult.
        loginButton = new TwitterLoginButton(this);

        loginButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                refreshOnUiThread();
            }

            @Override
            public void failure(TwitterException exception) {
                // On failure an error dialog is shown, and the buttons are still refreshed, since
                // the session state may have changed.
                DialogHelper.showDialogWithPositive(TwitterAccountActivity.this,
                        AppState.getLocalizedString(R.string.server_communication_error, getResources()),
                        AppState.getLocalizedString(R.string.we_could_not_phone_home, getResources()), "OK", null, null);

                refreshOnUiThread();
            }
        });


        twitterConnector = new TwitterConnector(this);
        twitterConnector.setLoginButton(loginButton);

        // Initialize buttons
        var connectButton = (Button) findViewById(R.id.connect_twitter_button);
        // The connect and update buttons are null-checked, but the delete button below is used
        // without a check.
        if (connectButton != null) {
            connectButton.setOnClickListener(this);

            // Index 0 of getCompoundDrawables is the left drawable. It is tinted and set back as
            // the left one, and the other three sides are set to null.
            connectButton.setCompoundDrawablesWithIntrinsicBounds(AppUtils.tintDrawable(
                            connectButton.getCompoundDrawables()[0], this, R.color.ic_light),
                    null, null, null);
        }

        var updateButton = (Button) findViewById(R.id.update_twitter_button);
        if (updateButton != null) {
            updateButton.setOnClickListener(this);
            updateButton.setCompoundDrawablesWithIntrinsicBounds(AppUtils.tintDrawable(
                            updateButton.getCompoundDrawables()[0], this, R.color.ic_light),
                    null, null, null);
        }

        var deleteButton = findViewById(R.id.delete_twitter_button);
        deleteButton.setOnClickListener(this);

        // Setup the Twitter disconnect confirmation dialog
        disconnectDialog = new AlertDialog.Builder(this);
        disconnectDialog.setTitle(AppState.getLocalizedString(R.string.disconnect_account_confirmation,
                getResources()));
        disconnectDialog.setMessage(AppState.getLocalizedString(R.string.are_you_sure_you_want_to_disconnect_twitter,
                getResources()));
        disconnectDialog.setPositiveButton(AppState.getLocalizedString(R.string.dialog_yes, getResources()),
                (d, w) -> onDisconnectConfirmed(d, w));
        disconnectDialog.setNegativeButton(AppState.getLocalizedString(R.string.dialog_no, getResources()),
                (d, w) -> dismissDialog(d, w));

        // Sets the initial visibility from whatever session the connector already has.
        refreshOnUiThread();
    }
}
