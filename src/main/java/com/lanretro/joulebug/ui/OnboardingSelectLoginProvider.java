/*
 * Chooses how the user logs in during onboarding: either it opens a picker of provider buttons, or
 * it jumps straight into a single provider's flow. initView gets the providers from the cached
 * organization, or else from email plus any saved credential types. When there are too few
 * providers to need a picker, it starts the first provider's flow and leaves this screen hidden.
 * Otherwise it shows the screen and its titles, and reveals and wires one button per provider. The
 * email, Google and Okta flows report back to the activity through request codes 14, 697 and 700.
 */
package com.lanretro.joulebug.ui;

import auth.AuthProvider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.EmailLoginActivity;
import com.lanretro.joulebug.activity.OnboardingActivity;
import com.lanretro.joulebug.activity.PinActivity;
import com.lanretro.joulebug.data.Community;
import com.lanretro.joulebug.data.OnboardingScreen;
import com.lanretro.joulebug.data.OrganizationDataProvider;
import com.lanretro.joulebug.social.FacebookConnector;
import com.lanretro.joulebug.social.TwitterConnector;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;

import app.dialog.DialogHelper;

import net.openid.appauth.AuthorizationService;

import java.util.ArrayList;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationServiceConfiguration;

import api.ApiRequests;
import api.MultipartRequestBuilder;

import app.main.AppState;
import app.main.AppUtils;

import config.AppConfig;

public class OnboardingSelectLoginProvider extends LinearLayout {

    /**
     * Microsoft Graph scope requested whenever an MSAL token is acquired, both from the button and
     * from the direct path.
     */
    public static final String[] microsoftScopes = new String[]{"https://graph.microsoft.com/User.Read"};

    /**
     * Assigned in initView; every handler reads it, so initView must run before any button is
     * tapped.
     */
    private OnboardingActivity activity;
    private Button facebookButton;

    public OnboardingSelectLoginProvider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the provider list when it reaches authLevel entries, and otherwise starts a login
     * and returns null. For example, an organization with [email, anon] gets level 3, so 2 entries
     * are too few and email login starts. [google, email] gets level 2, which is enough, so the
     * list is returned.
     */
    private ArrayList<AuthProvider> getAuthProvidersOrShowLogin() {
        Community cachedOrganization = OrganizationDataProvider.setCurrentOrganizationData();
        ArrayList<AuthProvider> authTypes = new ArrayList<>();
        int authLevel;

        if (cachedOrganization != null && cachedOrganization.authTypes != null && !cachedOrganization.authTypes.isEmpty()) {
            // Having anon among the organization's types raises the threshold to 3, so a picker
            // needs at least three types.
            authLevel = cachedOrganization.authTypes.contains(AuthProvider.anon) ? 3 : 2;
            authTypes = cachedOrganization.authTypes;
        } else {
            authLevel = 2;
            String savedEvents = "email";
            // Each comma-separated piece must match an AuthProvider constant name exactly; valueOf
            // throws IllegalArgumentException otherwise.
            String[] split = savedEvents.split(",");

            for (String s : split) {
                authTypes.add(AuthProvider.valueOf(s));
            }
            // Saved credential types are appended in order with duplicates skipped, so stored okta
            // credentials give [email, okta]: 2 entries, which meets level 2 and shows the picker.
            for (OnboardingScreen.AuthCredentials savedAuth : AppState.applicationScreen.authCredentials) {
                if (authTypes.contains(savedAuth.authType)) {
                    continue;
                }
                authTypes.add(savedAuth.authType);
            }
        }

        if (authTypes.size() >= authLevel) {
            return authTypes;
        }

        // Assumes at least one provider; email and anon both go to the email flow, and other types
        // without a direct flow are shown on the picker.
        switch (authTypes.get(0)) {
            case email:
            case anon:
                startEmailLogin();
                break;
            case microsoft:
                AppState.getMsalClient().acquireToken(activity, microsoftScopes, AppState.createAuthCallback(activity));
                break;
            case okta:
                startOAuthLogin(AuthProvider.okta);
                break;
            // Any other first provider returns the list, so the picker appears even with a single
            // button.
            default:
                return authTypes;
        }

        // A null return tells initView that a flow has already started and the picker must not be
        // shown.
        return null;
    }

    private void onEmailLoginClicked(View view) {
        startEmailLogin();
    }

    private void onFacebookLoginClicked(View view) {
        // When a Facebook session is already open, the tap logs out and posts a disconnect
        // request; otherwise it clicks the connector's login button programmatically.
        if (activity.facebookConnector.isOpened()) {
            activity.facebookConnector.logout();
            DialogHelper.showLoadingText(R.string.logging_out_of_facebook, activity);
            MultipartRequestBuilder request = ApiRequests.disconnectSocial(6, "facebook");
            AppState.getRequestManager().post(request, activity);
        } else {
            activity.facebookConnector.setupFacebookLoginButton(0, AppConfig.facebookPermissions, null).performClick();
        }
    }

    private void onTwitterLoginClicked(View view) {
        // A new connector is created on every tap.
        TwitterConnector tweetConnector = new TwitterConnector(activity);
        tweetConnector.restoreLegacySession();
    }

    private void onMicrosoftLoginClicked(View view) {
        AppState.getMsalClient().acquireToken(activity, microsoftScopes, AppState.createAuthCallback(activity));
    }

    private void onGoogleLoginClicked(View view) {
        Intent loginIntent = Auth.GoogleSignInApi.getSignInIntent(activity.googleApiClient);
        // Request code 697 marks the Google sign-in result in the activity's onActivityResult.
        activity.startActivityForResult(loginIntent, 697);
    }

    private void onBackButtonClicked(View view) {
        activity.onBackPressed();
    }

    /**
     * Reveals one button per provider and returns them in the order of authTypes. A provider with
     * no case, such as anon, adds nothing, and a repeated type adds the same button twice. Each
     * call also registers another Facebook callback with the shared connector.
     */
    public ArrayList<Object> addLoginButtons(ArrayList<AuthProvider> authTypes) {
        ArrayList<Object> buttons = new ArrayList<>();
        Button button;
        for (AuthProvider authType : authTypes) {
            switch (authType) {
                case microsoft:
                    button = findViewById(R.id.microsoft_auth_login);
                    button.setVisibility(VISIBLE);

                    // Force clear the cache
                    SharedPreferences preferences = activity.getSharedPreferences("com.microsoft.identity.client.account_credential_cache", Context.MODE_PRIVATE);
                    if (preferences != null) {
                        preferences.edit().clear().apply();
                    }

                    button.setOnClickListener((View view) -> onMicrosoftLoginClicked(view));
                    buttons.add(button);
                    break;
                case okta:
                    button = findViewById(R.id.okta_auth_login);
                    button.setVisibility(VISIBLE);
                    button.setOnClickListener((View view) -> startOAuthLogin(AuthProvider.okta));
                    buttons.add(button);
                    break;
                case facebook:
                    //Create new connector if none exists
                    if (activity.facebookConnector == null) {
                        activity.facebookConnector = new FacebookConnector(activity);
                    }
                    facebookButton = findViewById(R.id.facebook_auth_login);
                    facebookButton.setVisibility(VISIBLE);
                    // On success with an unexpired token the user is marked logged in, but the app
                    // moves to PinActivity and finishes only if the activity's facebookLoggedIn
                    // flag is already true.
                    final FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            if (loginResult.getAccessToken() != null && !loginResult.getAccessToken().isExpired()) {
                                AppUtils.setLoggedIn(true);
                                if (activity.facebookLoggedIn) {
                                    activity.startActivity(new Intent(activity, PinActivity.class));
                                    activity.finish();
                                }
                            }
                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onError(FacebookException error) {

                        }
                    };
                    activity.facebookConnector.addCallback(loginCallback);
                    facebookButton.setOnClickListener((View view) -> onFacebookLoginClicked(view));
                    buttons.add(facebookButton);
                    break;
                case twitter:
                    button = findViewById(R.id.twitter_auth_login);
                    button.setVisibility(VISIBLE);
                    button.setOnClickListener((View view) -> onTwitterLoginClicked(view));
                    buttons.add(button);
                    break;
                case google:
                    button = findViewById(R.id.google_auth_login);
                    button.setVisibility(VISIBLE);
                    button.setOnClickListener((View view) -> onGoogleLoginClicked(view));
                    buttons.add(button);
                    break;
                case email:
                    button = findViewById(R.id.email_auth_login);
                    button.setVisibility(VISIBLE);
                    button.setOnClickListener((View view) -> onEmailLoginClicked(view));
                    buttons.add(button);
                    break;
            }
        }
        return buttons;
    }

    public void startEmailLogin() {
        // Opens email login in sign-up mode 1 with skip left visible and anonymous login hidden;
        // the result returns to the activity with request code 14.
        Intent loginIntent = new Intent(activity, EmailLoginActivity.class);
        loginIntent.putExtra("shouldHideSkip", false);
        loginIntent.putExtra("sign_up_mode", 1);
        loginIntent.putExtra("show_anon_login", false);
        activity.startActivityForResult(loginIntent, 14);
    }

    public void setLoginTitles() {
        TextView logInHeader = findViewById(R.id.log_in_title);
        logInHeader.setText(AppState.getString(R.string.log_in, activity));
        TextView logInSubHeader = findViewById(R.id.log_in_subtitle);
        logInSubHeader.setText(AppState.getString(R.string.if_youve_been_invited, activity));
    }

    public void initView() {
        activity = (OnboardingActivity) getContext();

        ArrayList<AuthProvider> authTypes = getAuthProvidersOrShowLogin();
        // The picker is only laid out when no login flow was started.
        if (authTypes == null) {
            return;
        }

        activity.displayViewAndHideOthers(R.id.onboarding_select_login_provider);

        setLoginTitles();

        addLoginButtons(authTypes);

        //Add on click listener for back button
        ImageView backButton = findViewById(R.id.onboarding_back_button);
        // The back button is optional in the layout, so a missing one is simply skipped.
        if (backButton != null) {
            backButton.setOnClickListener((View v) -> {
                onBackButtonClicked(v);
            });
        }
    }

    /**
     * Uses the first saved credentials whose type matches the provider. It builds the authorize
     * and token endpoints by appending /v1/authorize and /v1/token to that domain, and requests an
     * authorization code with openid, profile, email and offline_access scopes. The result returns
     * to the activity with request code 700.
     */
    public void startOAuthLogin(AuthProvider oauthProvider) {
        OnboardingScreen.AuthCredentials credentials = null;
        for (OnboardingScreen.AuthCredentials authCreds : AppState.applicationScreen.authCredentials) {
            if (authCreds.authType == oauthProvider) {
                credentials = authCreds;
                break;
            }
        }

        if (credentials != null) {
            AuthorizationServiceConfiguration serviceConfig =
                    new AuthorizationServiceConfiguration(
                            Uri.parse(credentials.domain + "/v1/authorize"),
                            Uri.parse(credentials.domain + "/v1/token"));
            AuthorizationRequest authRequest = new AuthorizationRequest.Builder(
                    serviceConfig,
                    credentials.clientId,
                    "code",
                    Uri.parse(credentials.redirectURI)
            ).setScope("openid profile email offline_access")
                    .setCodeVerifier(null)
                    .build();
            AuthorizationService authService = new AuthorizationService(activity);

            Intent authIntent = authService.getAuthorizationRequestIntent(authRequest);
            activity.startActivityForResult(authIntent, 700);
        } else {
            // Posting to the UI thread lets the toast show even when this method is called from
            // another thread.
            activity.runOnUiThread(() -> {
                showAuthCredentialsNotFound();
            });
        }
    }

    private void showAuthCredentialsNotFound() {
        Toast.makeText(activity, AppState.getString(R.string.authCredentials_notFound, activity), Toast.LENGTH_LONG).show();
    }
}
