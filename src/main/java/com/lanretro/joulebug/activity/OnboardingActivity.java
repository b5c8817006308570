/*
 * Runs new-user onboarding: it fetches the app config, steps through the onboarding screens it
 * lists, then shows the login provider view and finishes sign-in. onCreate calls loadScreens,
 * which requests the config, and the config response in onComplete fills screens and calls
 * showNextScreen. showNextScreen and showPreviousScreen move the static currentScreenIndex, and
 * the back button and back key step backwards through it. Sign-in results come back through
 * onActivityResult (Okta, Google, Microsoft, Facebook) and through onComplete for the API calls
 * they start. After login the user is stored and sent to profile creation or to PinActivity.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Authentication;
import com.lanretro.joulebug.data.OnboardingScreen;
import com.lanretro.joulebug.social.FacebookConnector;
import com.lanretro.joulebug.ui.OnboardingAudienceView;
import com.lanretro.joulebug.ui.OnboardingCreateOrganization;
import com.lanretro.joulebug.ui.OnboardingExplainerView;
import com.lanretro.joulebug.ui.OnboardingSelectCountryView;
import com.lanretro.joulebug.ui.OnboardingSelectLoginProvider;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.JsonParser;

import api.ApiRequests;
import api.MultipartRequestBuilder;

import app.dialog.DialogHelper;
import app.dialog.LocationHelper;
import app.main.AppState;
import app.main.AppUtils;
import app.main.AccountDialogs;

import auth.AuthProvider;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Activity used for onboarding new users
 */
@SuppressWarnings("deprecation")
public class OnboardingActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener
{

	/**
	 * Public so that sign-in helpers outside this class can reach it. It is never assigned in this
	 * class.
	 */
	public com.google.android.gms.common.api.GoogleApiClient googleApiClient;
	public FacebookConnector facebookConnector;

	private OnboardingAudienceView audienceView;
	private OnboardingExplainerView explainerView;
	private OnboardingSelectCountryView countryView;

	public OnboardingSelectLoginProvider loginProviderView;
	public boolean facebookLoggedIn;
	/**
	 * Static, so its value outlives an instance. onCreate resets it to -1, meaning no screen has
	 * been shown yet. The first showNextScreen moves it to 0.
	 */
	private static int currentScreenIndex = -1;

	private ArrayList<OnboardingScreen> screens = new ArrayList<>();

	/**
	 * Profile creation is started without finishing this activity. Going to PinActivity finishes
	 * it.
	 */
	private void navigateAfterLogin() {
		//Skip profile name step
		if(AppState.profile.requiresProfileUpdate) {
			Intent dashboardIntent = new Intent(this, ProfileCreateActivity.class);
			startActivity(dashboardIntent);
		}
		else {
			openPinActivity();
		}
	}

	private void showScreen(int i) {
		ViewGroup screenView = null;
		OnboardingScreen screen = screens.get(i);
		// Only three screen types have views here. Any other type leaves screenView null, and no
		// back button is wired.
		switch(screen.screenType) {
			case screen_privacy_policy:
				screenView = explainerView;
				explainerView.initScreen();
				break;
			case screen_country:
				screenView = countryView;
				countryView.setupCountryScreen();
				break;
			case screen_audience:
				screenView = audienceView;
				audienceView.setupAudienceScreen();
				break;
			default:
				break;
		}

		if(screenView != null) {
			ImageView backButton = screenView.findViewById(R.id.onboarding_back_button);
			// The first screen has no earlier screen, so its back button is hidden rather than
			// wired to showPreviousScreen.
			if(i == 0) {
				backButton.setVisibility(View.INVISIBLE); //hide first back button
			} else {
				backButton.setOnClickListener(this::onBackButtonClick);
			}
		}
	}

	private void onBackButtonClick(View view) {
		showPreviousScreen();
	}

	private void showFacebookLoginProgress() {
		DialogHelper.showLoadingText(R.string.logging_in_to_facebook, this);
	}

	private void showAuthError(net.openid.appauth.AuthorizationException error) {
		Toast.makeText(this, error.errorDescription, Toast.LENGTH_LONG).show();
	}

	private void onFacebookLoginSuccess(String body) {
		// Authentication is handed to AccountDialogs first. The confirmation dialog is shown only
		// while the Facebook session is open.
		Authentication authentication = AppUtils.parseJson(Authentication.class,
				body, true);
		AccountDialogs.onAuthenticated(this, authentication, null);

		boolean facebookOpened = facebookConnector != null && facebookConnector.isOpened();
		// Tell user account was linked
		if (facebookOpened)
		{
			DialogHelper.showDialogWithPositive(OnboardingActivity.this,
					AppState.getLocalizedString(R.string.facebook_account_added_title, getResources()),
					AppState.getLocalizedString(R.string.facebook_account_added, getResources()),
					"", null, null);
		}
	}

	private void handleUpdateError(String body) {
		// Stores the response body as the user, then leaves for PinActivity the same way a normal
		// login does.
		AppUtils.storeUser(this, body);
		openPinActivity();
	}

    /**
     * Loads screens from the api if none are loaded yet, otherwise shows the next screen
     */
    private void loadScreens() {
        // screens is only filled in onComplete's config case, so the first call requests the
        // config. Calls made after that step straight to the next screen.
        if(screens.isEmpty()) {
            MultipartRequestBuilder requestBuilder = ApiRequests.getAppConfig();
            AppState.getRequestManager().get(requestBuilder, this);
        } else {
            showNextScreen();
        }
    }

	private void openPinActivity() {
		Intent dashboardIntent = new Intent(OnboardingActivity.this, PinActivity.class);
		startActivity(dashboardIntent);
		this.finish();
	}

	public OnboardingScreen findScreen(OnboardingScreen.ScreenType targetScreen) {
		// Linear search that returns the first screen of the given type, or null if none matches.
		for(OnboardingScreen screen: screens) {
			if(screen.screenType == targetScreen) {
				return screen;
			}
		}
		return null;
	}

	public void showNextScreen() {
		// At or past the last screen, the login provider view is shown and the index moves past
		// the last screen, so back returns to the last screen.
		if(currentScreenIndex >= screens.size() - 1) {
			// Example with 3 screens: the index goes 0, 1, 2. At 2 the check 2 >= 2 shows the
			// login view and sets the index to 3, so back returns to screen 2. With an empty list,
			// -1 >= -1 shows the login view at once, with the index at 0.
			currentScreenIndex = screens.size();
			loginProviderView.initView();
		} else {
			showScreen(++currentScreenIndex);
		}
	}

	public boolean showPreviousScreen() {
		// Returns false at index 0 or below, so onBackPressed falls through to the default back
		// handling.
		if(currentScreenIndex > 0) {
			--currentScreenIndex;
			showScreen(currentScreenIndex);
			return true;
		} else {
			return false;
		}
	}

	public void enableLocationTracking() {
		LocationHelper.initApiClient();
	}

	/**
	 * initialize layout programmatically.
	 */
	void setupLayout() {
		// These are the views displayViewAndHideOthers can switch between on this screen.
		visibleViewIds = new int[]{R.id.no_network, R.id.progress_layout,
		R.id.tab_layout, R.id.onboarding_select_login_provider,
				R.id.onboarding_select_organization, R.id.onboarding_explainer_screen,
				R.id.onboarding_select_country, R.id.onboarding_create_organization};

		if (getSupportActionBar() != null)
		{
			getSupportActionBar().hide();
		}
	}
	/**
	 * Handles results returning from sign-in flows and other activities
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data)
	{
		// The Facebook connector sees every result first. It also sees the request codes handled
		// below.
		if (facebookConnector != null) facebookConnector.onActivityResult(requestCode, resultCode, data);
		// Result of the MSAL interactive sign-in. It is passed back to the MSAL client and is not
		// in the switch below.
		if (requestCode == 1001)
		{
			DialogHelper.showLoadingText(R.string.logging_in_to_microsoft, this);
			AppState.getMsalClient().handleInteractiveRequestRedirect(requestCode, resultCode, data);
		}

		switch (requestCode)
		{
			case 14:
				// Any result code other than 7717 closes onboarding.
				if (resultCode != 7717)
				{
					finish();
				}
				break;
			case 700:
				net.openid.appauth.AuthorizationResponse rsp = net.openid.appauth.AuthorizationResponse.fromIntent(data);
				net.openid.appauth.AuthorizationException ex = net.openid.appauth.AuthorizationException.fromIntent(data);

				// A returned authorization code is posted as an Okta provider login. If there is
				// no code and no error description, nothing happens.
				if (rsp != null && rsp.authorizationCode != null)
				{
					DialogHelper.showLoadingText(R.string.logging_in, this);
					String keyString = rsp.authorizationCode;

					MultipartRequestBuilder requestBuilder = ApiRequests.loginWithProvider(
							AuthProvider.okta, keyString, null, null);
					AppState.getRequestManager().post(requestBuilder, this);

				}
				else if (ex != null && ex.errorDescription != null)
				{
					AppState.recordException(new Throwable(ex.error + ": " + ex.errorDescription));
					runOnUiThread(() -> showAuthError(ex));
				}
				break;
			case 697:
				handleGoogleSignIn(Auth.GoogleSignInApi.getSignInResultFromIntent(data), this);
				break;
			case 901:
				if (data != null)
					AppState.getPrefs().edit().putBoolean("update_categories", true).apply();
				break;
			case 1000:
				// When preAccountDeduplication returns false, onboarding resumes with loadScreens.
				// Otherwise, and also when the connector is null, the Facebook progress text is
				// shown.
				if(facebookConnector != null && !facebookConnector.preAccountDeduplication(requestCode, resultCode, data)) {
					DialogHelper.hideLoading(this);
					loadScreens();
				} else {
					runOnUiThread(() -> showFacebookLoginProgress());
				}
				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		DialogHelper.hideLoading(this);
		// Every back press hides the loading dialog first. The activity's own back handling runs
		// only when there is no earlier screen.
		if(!showPreviousScreen()) super.onBackPressed();
	}

	@Override
	public void onComplete(final int requestCode, final String returnCode)
	{
		switch (requestCode) {
			case 151:
				// The login response is stored as the user before navigateAfterLogin reads
				// AppState.profile.requiresProfileUpdate.
				AppUtils.storeUser(this, returnCode);
				DialogHelper.hideLoading(this);

				navigateAfterLogin();
				break;

			case 699:
			case 2000:
			case 18777:
				DialogHelper.hideLoading(this);
				if(facebookConnector != null) facebookConnector.postLoginWithFacebook(returnCode);
				// The connector is updated right away, but the parse and dialogs in
				// onFacebookLoginSuccess are posted to the UI thread.
				runOnUiThread(() -> onFacebookLoginSuccess(returnCode));
				facebookLoggedIn = true;
				break;

			case 1927:
				final OnboardingScreen result = AppUtils.parseJson(
						OnboardingScreen.class, returnCode, true);
				// Only the first application in the config is used, and its onboarding list
				// replaces screens. If that list is empty, showNextScreen goes straight to the
				// login view.
				AppState.applicationScreen = result.response.applications.get(0);
				this.screens = AppState.applicationScreen.onboarding;
				runOnUiThread(this::showNextScreen);
				break;

			case 1699:
				// The response must be a JSON object with an access_token string. The token
				// becomes the user token, is saved under microsoft_token, and is then posted as a
				// Microsoft provider login.
				String keyString = new JsonParser().parse(returnCode).getAsJsonObject().
						getAsJsonPrimitive("access_token").getAsString();
				AppState.userToken = keyString;
				AppState.getPrefs().edit().putString("microsoft_token", keyString).apply();
				MultipartRequestBuilder requestBuilder = ApiRequests.loginWithProvider(
						AuthProvider.microsoft, keyString, null, null);
				AppState.getRequestManager().post(requestBuilder, this);
				DialogHelper.showLoadingText(R.string.logging_in, this);
				break;

			case 2010:
				AppState.getRequestManager().get(ApiRequests.getUser(null), this);
				break;

			case 12498:
				DialogHelper.hideLoading(this);
				runOnUiThread(() -> handleUpdateError(returnCode));
				break;
		}
		// Called for every request code, after its case has been handled.
		super.onComplete(requestCode, returnCode);
	}

	/**
	 * Handle error when connecting to the Google api
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		Toast.makeText(this, AppState.getLocalizedString(R.string.google_sign_in_error, getResources()),
				Toast.LENGTH_LONG).show();
	}

	@SuppressWarnings (value = "MissingSuperCall")
	@SuppressLint (value = "MissingSuperCall")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.activity_view_pager);
		// The layout is set before setupActivity, and the views looked up below come from it.
		super.setupActivity(savedInstanceState, false, R.layout.activity_view_pager, 0, AppState.getLocalizedString(R.string.onboarding_activity, getResources()), "true");

		// currentScreenIndex is static, so without this reset a new instance would continue from
		// the old position.
		currentScreenIndex = -1; //reset the screen position

		audienceView = findViewById(R.id.onboarding_select_organization);
		explainerView = findViewById(R.id.onboarding_explainer_screen);
		countryView = findViewById(R.id.onboarding_select_country);
		loginProviderView = findViewById(R.id.onboarding_select_login_provider);
		OnboardingCreateOrganization registerOrganizationView = findViewById(R.id.onboarding_create_organization);

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			enableLocationTracking();
		}

		ApiRequests.initCommonParams();

		setupLayout();
		// screens is still empty here, so this always sends the config request. The first screen
		// appears when its response arrives.
		loadScreens(); //display onboarding screens
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clears the activityInstance reference inherited from BaseActivity once this activity is
		// destroyed.
		activityInstance = null;
	}

	@Override
	public void onError(final int requestCode, final String url, String body)
	{
		// Loading is hidden for every failure, before any case runs.
		DialogHelper.hideLoading(this);

		switch (requestCode)
		{
			case 3:
			case 2000:
				if(facebookConnector != null) {
					facebookConnector.handleResponseError(body, requestCode, url);
				}
				break;

			case 699:
				DialogHelper.hideLoading(this);
				break;

			case 999:
				DialogHelper.hideLoading(this);
				Toast.makeText(getApplicationContext(), "Data can't be loaded, please try again.", Toast.LENGTH_LONG).show();
				AppState.logDebugMessage("Error", url);
				break;

			case 12498:
				Toast.makeText(getApplicationContext(), AppState.getLocalizedString(R.string.problem_updating, getResources()),
						Toast.LENGTH_LONG).show();
				break;
			case 1699:
				AppState.logMessage(Log.ERROR, "MSALAuthenticationActivity", url);
				AppState.recordException(new Exception(body));

				Toast.makeText(getApplicationContext(), "Something went wrong logging in with Microsoft, please try again.",
						Toast.LENGTH_LONG).show();
				// A failed Microsoft login clears the MSAL credential cache, the in-memory tokens
				// and the saved token preferences, then signs out, so none of these keeps the
				// failed account.
				SharedPreferences pref = getSharedPreferences("com.microsoft.identity.client.account_credential_cache", MODE_PRIVATE);
				pref.edit().clear().apply();
				AppState.tokenId = null;
				AppState.accessToken = null;
				AppState.getPrefs().edit().putString("microsoft_id_token", "").apply();
				AppState.getPrefs().edit().putString("microsoft_access_token", "").apply();
				AppState.signOutMicrosoft();
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.search_actionbar_item)
		{
			startActivity(new Intent(this, PinSearchActivity.class));
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch(requestCode) {
			case 1144:
				// Only request code 1144 is forwarded, and only its grant results, to the
				// explainer view.
				explainerView.onRequestPermissionsResult(grantResults);
				break;
		}
	}
}
