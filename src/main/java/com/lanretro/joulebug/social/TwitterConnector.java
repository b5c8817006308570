/*
 * isOpened reloads mSession from the SDK's active session, and getAccessToken and requestFollowers
 * rely on that call to set it first. connectSocialService posts the link request as id 0 when a
 * session is open and otherwise clicks the login button. logout posts a disconnect as id 5, and
 * the SDK session is cleared only when onComplete gets that reply. requestFollowers posts the ids
 * of the session user's followers as a user search. restoreLegacySession rebuilds an active
 * session from a token stored in prefs once Twitter verifies it.
 */
package com.lanretro.joulebug.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import connectors.SocialConnector;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.UserCompact;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.core.services.AccountService;

import app.dialog.DialogHelper;
import app.main.AppState;
import app.main.AppUtils;

import api.ApiRequests;
import api.MultipartRequestBuilder;
import api.RequestCallback;

import twitter.TwitterUser;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Connects a Twitter account through the Twitter SDK session and the
 * server API.
 */
public class TwitterConnector implements SocialConnector, RequestCallback
{
  /**
   * Retrofit service for the followers-list endpoint, built by MyTwitterApiClient; show takes the
   * session's numeric user id.
   */
  interface CustomService {
    @GET("/1.1/followers/list.json")
    Call<UserResult> show(@Query("user_id") long userId);
  }

  private static final String TYPE = "twitter";
  private final Activity mActivity;
  private TwitterLoginButton mLoginButton;
  private ProgressDialog mShownDialog = null;
  /**
   * Set by every isOpened call; the other methods read it right after that call.
   */
  private TwitterSession mSession;
  private static final String OAUTH_TOKEN = "oauth_token";
  private static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";
  
  public TwitterConnector(Activity a)
  {
    mActivity = a;
    // onComplete casts the activity to RequestCallback to forward replies, so other activities are
    // rejected here.
    if(!(mActivity instanceof RequestCallback))
      throw new IllegalArgumentException(
          "TwitterConnector constructor: Activity must implement ResponseListener.");
  }
  
  public void authenticate()
  {
    // Does nothing when no button was set through setLoginButton, so connectSocialService on a
    // closed session then has no effect.
    if(!isOpened() && mLoginButton != null)
      mLoginButton.performClick();
  }
  
  public void connectSocialService(int requestId)
  {
    if(this.isOpened())
    {
      mShownDialog = DialogHelper.showProgressDialog(AppState.getString(
          R.string.logging_in_to_twitter, mActivity), mActivity);
      // Sent with id 0, the id for which onComplete stores the user, whatever requestId was passed
      // in.
      MultipartRequestBuilder builder = ApiRequests.connectSocial(0, this);
      AppState.getRequestManager().postWithCallback(builder, mActivity, this);
    }
    else
    {
      this.authenticate();
    }
  }
  
  /**
   * returns oauth token and oauth token secret in a string array, or null
   * when no session is open. needed for server authentication to twitter.
   */
  @Override
  public String[] getAccessToken()
  {
    // Token first, secret second, both read from the session isOpened just loaded.
    if(this.isOpened())
      return new String[] { ( (TwitterAuthToken)mSession.getAuthToken() ).token,
          ( (TwitterAuthToken)mSession.getAuthToken() ).secret };
    else
      return null;
  }

  public TwitterLoginButton getLoginButton() {
	  return this.mLoginButton;
  }

  public String getStringType()
  {
    return this.TYPE;
  }
  
  @Override
  public String getType()
  {
    return "TwitterConnector";
  }
  
  public boolean isOpened()
  {
	mSession = (TwitterSession) TwitterCore.getInstance().getSessionManager().getActiveSession();
    return ( mSession != null && mSession.getAuthToken() != null && ! mSession.getAuthToken().isExpired() );

  }
  
  public void logout()
  {
    // ask the server to disconnect first
    MultipartRequestBuilder builder = ApiRequests.disconnectSocial(
        5, TYPE);
    AppState.getRequestManager().postWithCallback(builder, mActivity, this);
    mShownDialog = DialogHelper.showProgressDialog(AppState.getString(
        R.string.logging_out_of_twitter, mActivity), mActivity);
    
    // then do the actual twitter logout when the request completes.
  }
  
  public void postMessage( String message, String attachment, Uri imageUri) {
	  //NA
  }
  
  @Override
  public void onComplete(int requestId, String replyBody) {
    if(requestId == 0)
      AppUtils.storeUser(mActivity, replyBody);
    else if(requestId == 5)
    {
      // Cleared only after the server confirms the disconnect; onError leaves the session active.
      TwitterCore.getInstance().getSessionManager().clearActiveSession();
      AppUtils.storeUser(mActivity, replyBody);
    }
    // Dismissed for every reply before it is forwarded to the activity.
    DialogHelper.dismissSafely(mActivity, mShownDialog);
    ( (RequestCallback)mActivity ).onComplete(requestId, replyBody);

  }
  
  @Override
  public void onError(int requestId, String replyBody, String replyHeaders)
  {
    DialogHelper.dismissSafely(mActivity, mShownDialog);
  }
  
  public void requestFollowers() {
	  
    // Runs on a background thread; enqueue returns at once, so the thread ends right after issuing
    // the call.
    Thread t = new Thread(() -> {
      android.os.Process
          .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
      if(!isOpened())
        return;

      
      // mSession was just set by the isOpened check above.
      MyTwitterApiClient twitterApiClient = new MyTwitterApiClient(mSession);
      Call<UserResult> call = twitterApiClient.getCustomService().show(mSession.getUserId());
      call.enqueue(new Callback<UserResult>() {
               
        @Override
        public void failure(TwitterException e) {
          e.printStackTrace();
          DialogHelper.dismissSafely(mActivity, mShownDialog);
        }
        
        @Override
        public void success(Result<UserResult> result) {
          // Each follower's id string is collected. An empty list posts nothing, and the search is
          // posted without a callback.
          if(result != null && result.data != null
              && result.data.users != null)
          {
            ArrayList<String> ids = new ArrayList<>();
            for(TwitterUser u : result.data.users) 
              ids.add(u.idStr);
            if(!ids.isEmpty())
            {
               MultipartRequestBuilder builder = ApiRequests.searchUsersByList("twitterId", ids);
               AppState.getRequestManager().post(builder, mActivity);
            }
          }
        }
      });
      
    });
    t.start();
    
  }

  /*
   * Restores a session from the OAuth token stored by the older login flow.
   */
  public void restoreLegacySession(){
	  // Returns early when a session is already open, when the profile is missing or not linked to
	  // Twitter, or when no token was stored.
	  if(this.isOpened())
		  return;
	  UserCompact c=AppState.profile;
	  if ( c == null || !c.twitter )
		  return;
	  SharedPreferences prefs=mActivity.getSharedPreferences("twitter-session",0);
	  final String oauthToken = prefs.getString(OAUTH_TOKEN, "");
	  final String oauthSecret = prefs.getString(OAUTH_TOKEN_SECRET, "");
	 
	  if(TextUtils.isEmpty(oauthToken))
		return;  
	 
	  // A temporary session with user id 0 and an empty name, used only to verify the stored
	  // token.
	  TwitterSession session = new TwitterSession( new TwitterAuthToken(oauthToken, oauthSecret) ,0, "");
	  TwitterApiClient client=new TwitterApiClient(session);
	  AccountService service = client.getAccountService();
	  Call<TwitterUser> call = service.verifyCredentials(false, true, false);
	  call.enqueue(new Callback<TwitterUser>() {
		  @Override
		  public void success(Result<TwitterUser> result) {
			  // Validate the users credentials return user object if
			  // valid, null if invalid credentials
			  if(result != null && result.data != null)
			  {
				 
				  // The verified id and screen name replace those temporary values before the
				  // session becomes active. On failure nothing is restored.
				  mSession= new TwitterSession(new TwitterAuthToken(oauthToken, oauthSecret),result.data.id, result.data.screenName);
				  TwitterCore.getInstance().getSessionManager().setActiveSession(mSession);
			  }
		  }
		  
		  @Override
		  public void failure(TwitterException e) {
		  }
	  });
  }

  /**
   * Needed by authenticate, which does nothing without a button.
   */
  public void setLoginButton(TwitterLoginButton lb)
  {
    mLoginButton = lb;
  }
}
