/*
 * Entry screen: picks the first screen from cached data and stored credentials, then routes any
 * pending Firebase dynamic link. onCreate creates a notification channel on API 26 and above,
 * starts a fetch of app strings, and calls routeToStart. routeToStart restores stored tokens,
 * installs a WebClient and, when an access token is stored, loads cached data into AppState. A
 * signed-in user goes to PinActivity and anyone else to OnboardingActivity. The dynamic link
 * arrives asynchronously: with a signed-in user its screen opens directly, otherwise its intent is
 * kept in AppState.intent and a toast is shown. The static loaders read JSON cache files into
 * AppState fields and report whether usable data resulted.
 */
package com.lanretro.joulebug.activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Badge;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.data.ImpactConversion;
import com.lanretro.joulebug.data.NewGameData;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.stores.ChallengeDataManager;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import api.ApiRequests;
import api.MultipartRequestBuilder;
import api.RequestCallback;
import api.WebClient;
import app.dialog.EventParams;
import app.dialog.LocationHelper;
import app.main.AppState;
import app.main.AppUtils;

import util.StringUtils;

import files.FileUtils;

import java.io.File;
import java.io.IOException;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Initial/entry activity.
 */
public class NewBuzzActivity extends AppCompatActivity {

    /**
     * Built from the dynamic link in handleDynamicLink. It stays null when no link or no route
     * matched.
     */
    private Intent deepLinkIntent;

    /**
     * Loads the cached badge data unless it is already in memory.
     * @return true if badge data is available, false if not
     */
    public static boolean hasCachedBadges() {
        // Badges already in memory end the check without reading the file.
        if (AppState.badges != null) {
            return true;
        }
        AppState.logDebugMessage("NewBuzzActivity", "Checking cached badge data.");

        boolean result = false;
        File file = AppUtils.getCacheFile("badgeData.json");
        // A missing file leaves result false. A read failure clears AppState.badges and also
        // returns false.
        if (file != null && file.exists()) {
            try {
                Badge response = (Badge) AppUtils.readJson(Badge.class, file);
                // if there's a meaningful response to write/override
                if (response != null
                    && response.response != null
                    && response.response.badges !=null) {
                    // Only the badges list is kept; the wrapper object is discarded.
                    AppState.badges = response.response.badges;
                    result = true;
                } else {
                    result = false;
                }
            } catch (Exception e) {
                AppState.badges = null;
                AppState.recordException(e);
            }
        }
        return result;
    }

    /**
     * Loads the cached game data unless it is already in memory.
     * @return true if game data is available, false if not
     */
    public static boolean hasCachedGameData() {
        if (AppState.newGameData != null) {
            return true;
        }
        AppState.logDebugMessage("NewBuzzActivity", "Checking cached game data.");

        boolean result;
        File file = AppUtils.getCacheFile("gamedata.json");
        if (file != null && file.exists()) {
            try {
                // The parsed object is stored in AppState before it is checked, so each failure
                // path below must reset it.
                AppState.newGameData = (NewGameData) AppUtils.readJson(NewGameData.class, file);
                // if there's a meaningful response to write/override
                if (AppState.newGameData != null
                        && AppState.newGameData.response != null
                        && !AppState.newGameData.response.categories.isEmpty()) {
                    // Copies the categories up from the response wrapper to the top-level
                    // categories field.
                    AppState.newGameData.categories = AppState.newGameData.response.categories;
                    result = true;
                    AppState.logDebugMessage("NewBuzzActivity", "Category data loaded from cache.");
                } else {
                    // Reset to null so a later call does not hit the early return above and treat
                    // unusable data as loaded.
                    AppState.newGameData = null;
                    result = false;
                    AppState.logDebugMessage("NewBuzzActivity", "Failed to load category data loaded from cache.");
                }
            } catch (Exception e) {
                AppState.newGameData = null;
                result = false;
                AppState.recordException(e);
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Loads the cached impact conversions if they have not expired.
     * @return true if loaded, false if not
     */
    public static boolean hasCachedImpactConversions() {
        AppState.logDebugMessage("NewBuzzActivity", "Checking cached impact conversions.");

        File file = AppUtils.getCacheFile("impactConversions.json");
        if (file != null && file.exists()) {
            try {
                ImpactConversion response = (ImpactConversion) AppUtils.readJson(ImpactConversion.class, file);
                if (response == null || response.response == null || response.response.impactConversions == null) {
                    return false;
                }
                // The cache is valid for lifetime seconds after the server_time saved in the file.
                DateTime start = new DateTime(DateTime.parse(response.meta.server_time));
                // For example, with server_time T and lifetime 3600, the data is rejected once the
                // current time passes T plus one hour. The lifetime is cast to int seconds.
                if (start.plusSeconds((int) response.lifetime).isBefore(System.currentTimeMillis())) {
                    return false;
                }
                AppState.impactConversions = response.response.impactConversions;
                AppState.logDebugMessage("NewBuzzActivity", "Impact conversions loaded from cache.");
                return true;
            } catch (Exception e) {
                // A parse failure, including a bad server_time, clears AppState.impactConversions
                // and falls through to false.
                AppState.impactConversions = null;
                AppState.recordException(e);
            }
        }
        return false;
    }

    /**
     * Loads the cached profile unless it is already in memory.
     * @return true if a profile is available, false if not
     */
    public static boolean hasCachedProfile() {
        if (AppState.profile != null) {
            return true;
        }
        AppState.logDebugMessage("NewBuzzActivity", "Checking cached profile data.");

        File file = AppUtils.getCacheFile("profile.json");
        if (file != null && file.exists()) {
            try {
                // If readJson throws, the assignment never happens and profile stays null, so the
                // method returns false.
                AppState.profile = (Profile) AppUtils.readJson(Profile.class, file);
            } catch (Exception e) {
                AppState.recordException(e);
            }
            if (AppState.profile != null) {
                return true;
            }
        }
        return false;
    }

    public static boolean loadCachedConfig() {
        File configFile = AppUtils.getCacheFile(AppUtils.getStringsFileName());
        // A missing or unreadable file leaves jsonStrings untouched. The return value therefore
        // reflects whatever is in memory, which may come from an earlier fetch.
        if (configFile == null || !configFile.canRead()) {
            // nothing to load
        } else {
            try {
                AppState.jsonStrings = new JSONObject(FileUtils.readToString(configFile, "UTF-8"));
            } catch (JSONException | IOException e) {
                AppState.recordException(e);
            }
        }
        // not null = loaded
        return AppState.jsonStrings != null;
    }

    private void openPinScreen() {
        Intent profileIntent = new Intent(this, PinActivity.class);
        startActivity(profileIntent);
        // Finishing keeps this entry screen out of the back stack.
        finish();
    }

    private void fetchConfig() {
        RequestCallback getAppStrings = new RequestCallback() {
            @Override
            public void onComplete(int tag, String response) {
                try {
                    // The response is parsed before it is written, so invalid JSON is never
                    // cached.
                    AppState.jsonStrings = new JSONObject(response);
                    AppUtils.writeCacheFile(response, AppUtils.getStringsFileName());
                } catch (JSONException e) {
                    AppState.recordException(e);
                }
            }
            @Override
            public void onError(int tag, String errorId, String errorMessage) { }
        };
        MultipartRequestBuilder appStringsRequest = ApiRequests.getAppStrings();
        // The result arrives through the callback above, which fills the same jsonStrings field
        // that loadCachedConfig reads from disk.
        AppState.getRequestManager().getInBackground(getAppStrings, appStringsRequest);
    }

    /**
     * True means all startup details are loaded and cached, and a particular content screen can open,
     * false means some things are absent and/or more work needs to happen in cache and API access.
     * @return true if express startup is possible
     */
    private boolean canExpressStart() {
        // The cached user data is read when an access token is stored.
        AppState.userToken = AppState.getPrefs().getString("access_token", null);
        // The cache is read only when a token is stored. Without one, AppState keeps what it
        // already holds.
        if (AppState.userToken != null) {
            loadCachedData();
        }
        if (AppState.profile != null && AppState.profile.id != null){
            AppState.setUserId(AppState.profile.id);
        }
        // These checks only log which requirement is missing. The return value is computed
        // separately below.
        if (TextUtils.isEmpty(AppState.userToken)) {
            AppState.logDebugMessage("NewBuzzActivity", "Access token null/empty, can't use express startup");
        }
        if (AppState.newGameData == null) {
            AppState.logDebugMessage("NewBuzzActivity", "Game data null, can't use express startup");
        }
        if (AppState.profile == null || AppState.profile.id == null) {
            AppState.logDebugMessage("NewBuzzActivity", "Profile null, can't use express startup");
        }
        if (AppState.badges == null) {
            AppState.logDebugMessage("NewBuzzActivity", "Badges null, can't use express startup");
        }

        // For example, a stored token, a profile with an id and cached badges but no game data
        // give false.
        return hasSignedInUser()
                && AppState.newGameData != null
                && AppState.badges != null;
    }

    /**
     * Whether the user's data exists, and the user token is present. Does not mean the user token
     * is valid.
     * @return true if signed in, false if not.
     */
    private boolean hasSignedInUser() {
        // Only checks that a token and a profile id are present. An expired or revoked token still
        // counts as signed in.
        return !TextUtils.isEmpty(AppState.userToken)
                && AppState.profile != null
                && !TextUtils.isEmpty(AppState.profile.id);
    }

    private void handleDynamicLink(PendingDynamicLinkData pendingDynamicLinkData) {
        Uri deepLink = null;
        if (pendingDynamicLinkData != null) {
            deepLink = pendingDynamicLinkData.getLink();
        }
        if (deepLink != null) {
            EventParams params = new EventParams();
            // The preference defaults to true when absent and is cleared here, so only the first
            // dynamic link handled on this install is tagged first_open.
            if (AppState.getPrefs().getBoolean("first_app_open", true)) {
                // first open of the app
                AppState.getPrefs()
                        .edit()
                        .putBoolean("first_app_open", false)
                        .apply();
                params.addBoolean("first_open", true);
            }
            String path = deepLink.getPath();
            if (!TextUtils.isEmpty(path)) {
                StringBuilder builder = new StringBuilder(
                    AppState.getLocalizedString(
                        R.string.deeplink_uri_prefix,
                        getResources()
                    )
                );
                // substring(1) drops the leading slash, so a path "/a/b" is appended as "a/b"
                // after the localized prefix.
                builder.append(path.substring(1));
                String fullAppUrlPath = builder.toString();
                DeepLink transientDeepLink = new DeepLink(fullAppUrlPath);
                // Null when the rebuilt route matches no screen. In that case no content
                // parameters are added, but the event is still logged below.
                deepLinkIntent = DeepLink.intentForRoute(transientDeepLink, this);
                if (deepLinkIntent != null) {
                    params.addString("content_id", transientDeepLink.getId());
                    params.addString("content_type", deepLink.getQueryParameter("utm_content"));
                    params.addString("source", deepLink.getQueryParameter("utm_source"));
                    params.addString("medium", deepLink.getQueryParameter("utm_medium"));
                    params.addString("campaign",deepLink.getQueryParameter("utm_campaign"));

                    // A signed-in user is sent straight to the linked screen. Otherwise the intent
                    // is kept in AppState.intent so it can be opened after sign-in.
                    if (hasSignedInUser()) {
                        startActivity(deepLinkIntent);
                        finish();
                    } else {
                        // queue the link until the user is signed in
                        AppState.intent = deepLinkIntent;
                        Toast.makeText(
                                AppState.appContext,
                                AppState.getString(R.string.deepLinks_linkQueued, this),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
            // Logged for every link received, whether or not a route matched.
            AppState.logAnalytics("dynamic_link_open", params);
        }
    }

    /**
     * Failures are only logged. Startup routing does not depend on the link.
     */
    private static void logDynamicLinkFailure(Exception e) {
        Log.w("NewBuzzActivity", "getDynamicLink:onFailure", e);
    }

    /**
     * Take the user to the appropriate screen for startup based on what we have.
     */
    private void routeToStart() {
        // load any existing IDTokens for use elsewhere
        String microsoftIdToken = AppState.getPrefs().getString("microsoft_id_token", "");
        // A stored token is copied into AppState only when it has text. Empty preferences leave
        // those fields as they were.
        if(StringUtils.hasText(microsoftIdToken)){
            AppState.tokenId = microsoftIdToken;
        }

        String microsoftAccessToken = AppState.getPrefs().getString("microsoft_access_token", "");
        if(StringUtils.hasText(microsoftAccessToken)){
            AppState.accessToken = microsoftAccessToken;
        }

        String googleToken = AppState.getPrefs().getString("google_token","");
        if(StringUtils.hasText(googleToken)){
            AppState.idToken = googleToken;
        }
        // configure a default connection early.
        AppState.setRequestManager(new WebClient(60));

        // Both signed-in branches open the PIN screen. canExpressStart must still run first,
        // because it reads the access token and loads the cached profile that hasSignedInUser
        // checks.
        if (canExpressStart()) {
            openPinScreen(); // expected startup status
        } else if(hasSignedInUser()) {
            openPinScreen();
        } else {
            // start onboarding because the user isn't signed in, or has no saved credentials.
            startActivity(new Intent(this, OnboardingActivity.class));
            finish();
        }

    }

    private void loadCachedData(){
        // game data is only checked when the badges are available
        boolean cached = NewBuzzActivity.hasCachedBadges() && NewBuzzActivity.hasCachedGameData();
        // The results of these loaders are ignored; they only fill AppState fields.
        NewBuzzActivity.hasCachedProfile();
        NewBuzzActivity.hasCachedImpactConversions();
        NewBuzzActivity.loadCachedConfig();
        ChallengeDataManager.initCache();

        if (!cached) {
            AppState.logDebugMessage(getLocalClassName(),
                    "No cached data for one or more files. Forcing tutorial slideshow and data download.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // NotificationChannel exists only from API 26, so older devices skip this block.
        if (Build.VERSION.SDK_INT >= 26) {
            // Notification channels are needed on API 26 (Oreo) and above
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel("my_channel_01", "Default Alerts", NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription("www.alerts-channel.example");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(mChannel);
        }

        // Runs before any request below is built.
        ApiRequests.initCommonParams();

        // Fetch the app strings and cache them.
        fetchConfig();

        // routeToStart may already call finish(), but the statements after it in onCreate still
        // run.
        routeToStart();

        LocationHelper.requestLocationUpdate();

        // The success and failure listeners are registered with this activity, and the Tasks
        // library removes such listeners once the activity stops.
        NewBuzzActivity activity = this;
        // Route a pending Firebase dynamic link, if there is one.
        FirebaseDynamicLinks
            .getInstance()
            .getDynamicLink(getIntent())
            .addOnSuccessListener(this, pendingDynamicLinkData -> activity.handleDynamicLink(pendingDynamicLinkData))
            .addOnFailureListener(this, e -> logDynamicLinkFailure(e));
    }


}
