/*
 * Links a Facebook login to the app's server account. The activity forwards onActivityResult here,
 * and the CallbackManager hands SDK login results to onSuccess, which makes the token current. A
 * 64206 result with RESULT_OK runs connectSocialService as request 3, and server replies come back
 * to onComplete and onError. Error code 2 opens DuplicateLoginActivity, and its result, request
 * 1000, resends the login with the chosen id. mShownDialog is the progress dialog shared by all of
 * these paths.
 */
package com.lanretro.joulebug.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import connectors.SocialConnector;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.DuplicateLoginActivity;
import com.lanretro.joulebug.data.Authentication;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.Response;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import auth.AuthProvider;

import api.ApiRequests;
import api.MultipartRequestBuilder;
import api.RequestCallback;

import app.dialog.DialogHelper;
import app.main.AppState;
import app.main.AppUtils;

import util.StringUtils;

import java.util.Arrays;

public class FacebookConnector implements SocialConnector, RequestCallback, FacebookCallback<LoginResult> {
	private static final String TYPE = "facebook";
	private final BaseActivity	mActivity;
	private final CallbackManager mCallbackManager;
	private final LoginManager mLoginManager;
	/**
	 * Shown by onActivityResult and dismissed by whichever reply, error or fallback path ends the
	 * attempt.
	 */
	public ProgressDialog mShownDialog = null;

	public FacebookConnector( BaseActivity activity)
	{
		mActivity = activity;
		mLoginManager = LoginManager.getInstance();
		mCallbackManager = CallbackManager.Factory.create();
		// Registers this connector for the SDK's login results, which arrive only once the
		// activity forwards onActivityResult here.
		addCallback(this);
	}

	public void addCallback(FacebookCallback<LoginResult> c)
	{
		if ( c != null )
			mLoginManager.registerCallback(mCallbackManager, c);
	}

	public void authenticate() {
	}
	
	public void connectSocialService(int requestId) {
		if (isOpened()) {
			if ( StringUtils.isNotEmpty(AppState.userToken) )
			{
				// With an app token, the Facebook account is linked to the signed-in user, and the
				// reply comes back to onComplete under requestId.
				MultipartRequestBuilder builder = ApiRequests.connectSocial(requestId, this);
				AppState.getRequestManager().postWithCallback(builder, mActivity, this);
			}
			else
			{
				// Without an app token this is a sign-in with the Facebook token, and isOpened
				// guarantees that index 0 exists. It is posted without this connector as callback,
				// so its reply does not pass through onComplete here.
				MultipartRequestBuilder builder = ApiRequests.loginWithProvider(
						AuthProvider.facebook, getAccessToken()[0], null, null);
				AppState.getRequestManager().post(builder, mActivity);
			}
		}
		else
			DialogHelper.dismissSafely(mActivity, mShownDialog);
	}

	@Override
	public String[] getAccessToken()
	{
		AccessToken at = AccessToken.getCurrentAccessToken();
		if(at != null)
			return new String[]{at.getToken()};
		// An empty array, never null, when no token is current.
		return new String[]{};
	}
	
	public CallbackManager getCallbackManager() {
		return mCallbackManager;
	}

	public String getStringType() {
		return TYPE;
	}
	
	@Override
	public String getType()
	{
		return "FacebookConnector";
	}
	
	public void handleResponseError(final String replyHeaders, final int requestId, String replyBody) 
	{
		Response e=(Response) AppUtils.parseJson(Response.class, replyBody, true);
		//duplicate login
		if (e!=null && e.meta != null && e.meta.errorCode == 2)
		{
			Profile myProfile= (Profile) AppUtils.parseJson(Profile.class, replyBody, true);
			if (myProfile != null)
			{
				Intent intent = new Intent(mActivity, DuplicateLoginActivity.class);
				intent.putExtra("duplicateUsers", myProfile);
				intent.putExtra("context", TYPE);
				mActivity.startActivityForResult(intent, 1000);
			}
		}
		else
		{
			//Other errors - failure - logout
			DialogHelper.dismissSafely(mActivity, mShownDialog);
			logout();
		}
	}
	
	public boolean hasPermission(String permission) {
		AccessToken at = AccessToken.getCurrentAccessToken();
		if (at != null && !at.isExpired() && at.getPermissions().contains(permission) ) {
			return true;
		}
		else
			return false;
	}

	public boolean isOpened() {
		AccessToken at = AccessToken.getCurrentAccessToken();
		return (at != null && !at.isExpired() );
	}

	public void logout() {
		AppState.logDebugMessage(mActivity.getLocalClassName(), "Logging out of Facebook session.");
		mLoginManager.logOut();
		AppUtils.setLoggedIn(false);
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Passed on first so the SDK can handle its own results and call this connector's
		// FacebookCallback methods before the codes below are checked.
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 64206){
			if (resultCode == Activity.RESULT_OK) {
				mShownDialog = DialogHelper.showProgressDialog(AppState.getString(R.string.logging_in_to_facebook, mActivity), mActivity);
				this.connectSocialService(3);
			}
			else {
				DialogHelper.dismissSafely(mActivity, mShownDialog);
				DialogHelper.showDialogWithPositive(mActivity, "", AppState.getString(R.string.problem_connecting_facebook, mActivity), 
						AppState.getString(R.string.ok, mActivity),null,null);
				AppUtils.setLoggedIn(false);
			}
		}
		else if (requestCode==1000)
		{
			// The dialog stays up while the login request that preAccountDeduplication posts is
			// pending.
			mShownDialog = DialogHelper.showProgressDialog(AppState.getString(R.string.logging_in_to_facebook, mActivity), mActivity);
			preAccountDeduplication(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onComplete(int requestId, String replyBody) 
	{
		
	    // Request 2000 stores the login token through postLoginWithFacebook; request 3 stores the
	    // returned user and, as a sign-in does, marks the session logged in. Both are then passed on to the activity.
	    if (requestId==2000) //facebook login
	    	postLoginWithFacebook(replyBody);		
	    else if (requestId == 3) //connect social
	    {	AppUtils.storeUser(mActivity, replyBody);	
	    AppUtils.setLoggedIn(true);
	    if (mShownDialog != null)
			DialogHelper.dismissSafely(mActivity, mShownDialog);
	    }
	    mActivity.onComplete(requestId, replyBody);
	}

	@Override
	public void onError(int requestId, String replyBody, String replyHeaders) 
	{
	    DialogHelper.dismissSafely(mActivity, mShownDialog);
	    // The dialog is dismissed for every id, but only these three ids go to
	    // handleResponseError, which may log out or start deduplication.
	    if ( requestId == 3 || requestId == 2314 
	        || requestId == 2000 )
	      this.handleResponseError(replyHeaders, requestId, replyBody);		
	}


	public void postLoginWithFacebook(String replyBody)
	{
		//set access token
		Authentication auth =(Authentication) AppUtils.parseJson(Authentication.class, replyBody,true);
		SharedPreferences prefs = AppState.getPrefs();
		prefs.edit().remove("prefs_residual_access_token").apply();
		// The new token goes both into prefs and into AppState.userToken, which
		// connectSocialService checks to choose between linking and signing in.
		prefs.edit().putString("access_token", auth.access_token).apply();
		AppState.userToken = auth.access_token;
		AppUtils.setLoggedIn(true);
		AppUtils.writeCacheFile(auth.toString(), "user.json");
		// A last-refresh time of 0 makes the stored time read as never refreshed before
		// refreshData runs.
		prefs.edit().putLong("prefs_last_data_refresh", 0).apply();
		AppState.refreshData(mActivity);
		DialogHelper.dismissSafely(mActivity, mShownDialog);	  
	}

	public boolean preAccountDeduplication(int requestCode, int resultCode, Intent data) {
		String chosenLoginID=null;
		if (data != null)
			chosenLoginID= data.getStringExtra("chosenLoginID");
		// With no chosen login, whether cancelled or without the extra, the session is logged out
		// and false is returned. With one, the login is resent with that id and the reply comes to
		// this connector.
		if (chosenLoginID != null) {
			MultipartRequestBuilder builder = ApiRequests.loginWithProvider(
					AuthProvider.facebook, this.getAccessToken()[0], null, chosenLoginID);
			AppState.getRequestManager().postWithCallback(builder, this.mActivity, this);
			return true;
		} else
			this.logout();
		DialogHelper.dismissSafely(this.mActivity, this.mShownDialog);
		return false;

	}

  public void postMessage(String message, String attachment, Uri uri)
	{
    //NA
	}

	/**
	 * @param a	activity
	 * @param permissions PublishArray
	 * Requests the permissions only when a valid session is already open.
	 */
	public void requestPublishPermissions(Activity a, String... permissions) {
		AccessToken at = AccessToken.getCurrentAccessToken();
		// A null activity or an empty permission list also makes this a no-op.
		if ( a != null && permissions != null && permissions.length != 0
				&& at != null && !at.isExpired() )
			mLoginManager.logInWithPublishPermissions(a, Arrays.asList(permissions));
	}

	/**
	 * @param a	activity
	 * @param permissions ReadArray
	 * Requests the permissions only when a valid session is already open.
	 */
	public void requestReadPermissions(Activity a, String... permissions)
	{
		AccessToken at = AccessToken.getCurrentAccessToken();
		if ( a != null && permissions != null && permissions.length != 0
				&& at != null && !at.isExpired() )
			mLoginManager.logInWithReadPermissions(a, Arrays.asList(permissions));
	}
	
	public LoginButton setupFacebookLoginButton(int id, String[] readPermissions, String[] publishPermissions) {
		LoginButton loginButton;
		// Id 0, or an id not found in the activity, gives a new button that is not attached to any
		// layout.
		if ( id == 0 )
			loginButton = new LoginButton(mActivity);
		else
			loginButton = (LoginButton)mActivity.findViewById(id);
		if(loginButton == null)
			loginButton = new LoginButton(mActivity);


		// Exceptions are recorded, not thrown, and the button is returned with whatever was set
		// before the failure.
		try {
			if(publishPermissions != null)
				loginButton.setPublishPermissions(publishPermissions);
			if(readPermissions != null )
				loginButton.setReadPermissions(readPermissions);
		} catch (Exception e) {
			AppState.recordException(e);
		}
		return loginButton;
	}

	@Override
	public void onSuccess(LoginResult loginResult) {
		AccessToken at = loginResult.getAccessToken();
		// Missing or expired tokens are ignored, so isOpened stays false after such a result.
		if(at != null && !at.isExpired())
			AccessToken.setCurrentAccessToken(at);
	}

	@Override
	public void onCancel()
	{
		//NA
	}

	@Override
	public void onError(FacebookException exception) {
		DialogHelper.dismissSafely(mActivity, mShownDialog);
		DialogHelper.showDialogWithPositive(mActivity, "", exception.getMessage(),
				AppState.getString(R.string.ok, mActivity), null, null);
	}

}
