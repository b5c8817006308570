package com.lanretro.joulebug.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.social.FacebookConnector;
import com.lanretro.joulebug.social.TwitterConnector;

import api.MultipartRequestBuilder;
import api.ApiRequests;

import app.main.AppState;
import app.main.AppUtils;

import config.AppConfig;

import app.dialog.DialogHelper;

import app.ui.ToastHelper;

import util.StringUtils;

/**
 * The Facebook settings activity
 *
 */
public class FacebookAccountActivity extends BaseActivity {
	/**
	 * The update Facebook button
	 */
	private View updateFacebookButton;	
	/**
	 * The Facebook login button
	 */
	private Button facebookLoginButton;
	/**
	 * The Toast helper
	 */
	private final ToastHelper statusView = new ToastHelper(this);
	/**
	 * The Facebook connector
	 */
	private FacebookConnector facebookConnector;
	/**
	 * The progress dialog
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * On clicked log in button
	 */
	private void onLoginClicked(View view) {
		TwitterConnector twitterConnector = new TwitterConnector(this);
		twitterConnector.restoreLegacySession();

		if (facebookConnector.isOpened())
		{
			facebookConnector.logout();
			progressDialog = DialogHelper.showProgressDialog(
					AppState.getLocalizedString(R.string.logging_out_of_facebook, getResources()), this);
			// Request id 6 is the one handled in onComplete's case 6, which shows the disconnect
			// result.
			MultipartRequestBuilder requestBuilder = ApiRequests.disconnectSocial(6, "facebook");
			AppState.getRequestManager().post(
					requestBuilder, this);
		}
		else
		{
			facebookConnector.setupFacebookLoginButton(0, AppConfig.facebookPermissions, null).performClick();
		}
	}
	
	/**
	 * The update button handler
	 */
	private void onLogoutClicked(View view)
	{
		// Log out of the session, then run the login button handler
		facebookConnector.logout();
		// The login click sees a closed session and starts a fresh login.
		facebookLoginButton.performClick();
	}

	/**
	 * Update the state of the update button
	 *
	 * @param visibility the visibility
	 */
	private void updateButtonState(int visibility)
	{
		updateFacebookButton.setVisibility(visibility);
		if (visibility == View.VISIBLE)
		{
			facebookLoginButton.setText(R.string.log_out);
		}
		else
		{
			facebookLoginButton.setText(R.string.log_in_with_facebook);
		}
	}
	
	/**
	 * Processes the tasks for showing a result.
	 *
	 * @param results the results
	 * @param message the message
	 * @param visibility the update button visibility
	 * @param dismissDialog the dismiss dialog
	 */
	private void showResult(String results, String message, final int visibility, boolean dismissDialog)
	{
		statusView.showSuccessToast(AppState.getLocalizedString(R.string.facebook,getResources()), message);
		if (StringUtils.isNotEmpty(results))
		{
			AppUtils.storeUser(this, results);
		}
		if (dismissDialog)
		{
			DialogHelper.dismissSafely(this, progressDialog);
		}
		// The button state is changed on the UI thread, since results may arrive on another
		// thread.
		runOnUiThread(() -> updateButtonState(visibility));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		facebookConnector.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * On request complete
	 * 
	 * @param requestId the request id
	 * @param results the results string
	 */
	@Override
	public void onComplete(int requestId, String results)
	{
		// Every completed request marks the profile as changed, even ones not handled in the
		// switch.
		AppState.getPrefs().edit().putBoolean("profile_changed", true).apply();
		switch (requestId)
		{
		case 2314:
			showResult(results, AppState.getLocalizedString(R.string.updated,getResources()), View.VISIBLE, true);
            AppUtils.setRefreshNeeded(true);
			break;

		case 2000:
			// No result is saved here. The user is fetched again with a follow-up request instead.
			showResult("", AppState.getLocalizedString(R.string.added,getResources()), View.VISIBLE, false);
			if (facebookConnector != null)
			{
				facebookConnector.postLoginWithFacebook(results);
			}
            AppUtils.setRefreshNeeded(true);
			// Reload the current user
			AppState.getRequestManager().get(ApiRequests.getUser(null), this);
			break;

		case 6:
			showResult(results, AppState.getLocalizedString(R.string.deleted,getResources()), View.GONE, true);
			if (facebookConnector != null)
			{
				facebookConnector.logout();
			}
			break;

		case 151:
			DialogHelper.dismissSafely(this, progressDialog);
			AppUtils.storeUser(this, results);
			break;
			
		case 3:
			showResult(results, AppState.getLocalizedString(R.string.added,getResources()), View.VISIBLE, true);
            AppUtils.setRefreshNeeded(true);
			break;
		}
		super.onComplete(requestId, results);
	}
	
	/**
	 * On create activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setupActivity(savedInstanceState, true, R.layout.activity_settings_facebook, 0);
		// onResume and onActivityResult read the session through it.
		facebookConnector = new FacebookConnector(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(AppState.getLocalizedString(R.string.facebook,getResources()));
        }
		facebookLoginButton = (Button)findViewById(R.id.facebook_login);
		facebookLoginButton.setOnClickListener(v -> onLoginClicked(v));

		updateFacebookButton = findViewById(R.id.update_facebook_button);
		updateFacebookButton.setOnClickListener(v -> onLogoutClicked(v));
	}
		
	@Override
	public void onError(int requestId, String results, String errorMsg)
	{
		// The add, update and disconnect requests pass errors to the connector. Other errors are
		// ignored.
		switch (requestId)
		{
		case 6:
			DialogHelper.dismissSafely(this, progressDialog);
			// fall through to report the error
		case 2000:
		case 2314:
		case 3:
			if (facebookConnector != null)
			{
				facebookConnector.handleResponseError(errorMsg, requestId, results);
			}
			break;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The logged-out state is shown unless the connector reports an open session.
		if (AppUtils.isLoggedIn())
		{
			if (facebookConnector != null && facebookConnector.isOpened())
			{
				updateFacebookButton.setVisibility(View.VISIBLE);
				facebookLoginButton.setText(R.string.log_out);
			}
			else
			{
				updateFacebookButton.setVisibility(View.GONE);
				facebookLoginButton.setText(R.string.log_in_with_facebook);
			}
		}
		else
		{
			updateFacebookButton.setVisibility(View.GONE);
			facebookLoginButton.setText(R.string.log_in_with_facebook);
		}
	}
}
