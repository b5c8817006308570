/*
 * Holds process-wide state as static fields: sign-in tokens and the Microsoft sign-in client,
 * loaded game data such as badges, pins, notifications and the current challenge, and a string
 * cache. Lazily creates shared objects on first use: the web client, the preferences, the sign-in
 * client and the counter cache. Looks up display strings from a JSON override first and falls back
 * to app resources. Sends log lines and exceptions to Crashlytics. appContext must be assigned
 * before getPrefs, getMsalClient or clearCache is called. Apart from isTestRun, no access is
 * synchronized.
 */
package app.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Badge;
import com.lanretro.joulebug.data.BuzzResponse;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.GameDataLoaderTask;
import com.lanretro.joulebug.data.ImpactConversion;
import com.lanretro.joulebug.data.NewGameData;
import com.lanretro.joulebug.data.NotificationResponse;
import com.lanretro.joulebug.data.OnboardingScreen;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.Response;
import com.lanretro.joulebug.data.Suggestion;
import com.lanretro.joulebug.data.stores.ChallengeDataManager;
import com.lanretro.joulebug.utils.cropimage.CropImageHelper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import api.ApiRequests;
import api.RequestCallback;
import api.WebClient;

import app.dialog.DialogHelper;
import app.dialog.EventParams;

import auth.AuthProvider;

import permission.PermissionCallback;
import permission.PermissionRequest;

import auth.AuthCallback;
import auth.AuthResult;

import autherror.AuthCancelledError;
import autherror.AuthError;
import autherror.AuthUiRequiredError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a static class used for keeping track of small pieces of data, not necessarily possible through preferences.
 * Also serves as an easy way to call common things in the application, such as getString()
 */
public class AppState {

    public static ArrayList<ImpactConversion> impactConversions;
    public static String tokenId;
    public static String accessToken;
    public static AuthResult authResult;
    private static com.microsoft.identity.client.PublicClientApplication msalClient;

    private static AtomicBoolean espressoFlag;
    /**
     * Probes once for the Espresso class and stores the answer, so later calls return it without
     * another class lookup; synchronized so only one thread performs the probe.
     */
    public static synchronized boolean isTestRun() {
        if (espressoFlag == null) {
            boolean espressoTest = false;
            try {
                Class.forName("android.support.test.espresso.Espresso");
                espressoTest = true;
            } catch (ClassNotFoundException ignored) {
                // ignored
            }
            espressoFlag = new AtomicBoolean(espressoTest);
        }
        return espressoFlag.get();
    }

    private static WebClient requestManager;

    // Other
    public static Response.NotificationCounts notificationCounts;
    public static BuzzResponse buzzResponse;
    public static ArrayList<NotificationResponse> notifications = new ArrayList<>();
    public static ArrayList<Badge> badges = new ArrayList<>();
    public static ArrayList<Suggestion> suggestions = new ArrayList<>();
    public static Intent intent;
    public static String idToken;

    // strings
    public static JSONObject jsonStrings;

    // Cache
    private static final Map<String, String> cache = new HashMap<>();

    private static String authToken;


    public static Profile profile;

    public static Challenge challenge = null;

    // Challenges and pins
    public static int selectedPinIndex = -1;

    public static int sortOrder = -1;

    // Misc
    public static boolean offlineMode = false;

    // Preferences
    private static SharedPreferences prefs;

    // Contexts
    public static Context appContext;

    public static Response.PrivacyPolicy privacyPolicy;

    public static OnboardingScreen.Application applicationScreen;

    public static void setToken(String token) {
        authToken = token;
    }
    public static void setChallenge(Challenge challenge1){
        challenge = challenge1;
    }

    /**
     * Tags later Crashlytics reports with the given id.
     */
    public static void setUserId(String id) {
        FirebaseCrashlytics.getInstance().setUserId(id);
    }
    public static void setRequestManager(WebClient manager) {
        requestManager = manager;
    }

    public static String userToken;
    public static NewGameData newGameData;


    /**
     * Asks for write-storage permission and starts photo selection only once it is granted; a
     * denial shows an explanatory dialog instead.
     */
    public static void requestCropPermission(final Activity hostActivity, final CropImageHelper cropHelper){
        PermissionCallback callback = new PermissionCallback(){
            @Override
            public void onPermissionGranted() {
                cropHelper.startPhotoSelection();
            }

            @Override
            public void onPermissionDenied(List<String> denidPermissions) {
                // The confirm button dismisses the dialog, finishes the host activity and then
                // opens the app's system settings page; the other button only dismisses the
                // dialog.
                DialogHelper.createConfirmDialog(AppState.getString(R.string.permission_denied_title, hostActivity),
                        hostActivity.getString(R.string.permission_denied_crop_picture, AppState.getString(R.string.app_name_short, hostActivity)),
                        AppState.getString(R.string.ok, hostActivity), AppState.getString(R.string.no_thanks, hostActivity),
                        hostActivity, (dialog, which) -> {
                            dialog.dismiss();
                            hostActivity.finish();
                            AppUtils.openAppSettings(hostActivity);
                        }, (dialog, which) -> dialog.dismiss()).show();
            }
        };
        PermissionRequest.with(hostActivity)
                .setPermissionListener(callback)
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check();
    }

    private static GameDataLoaderTask gameDataLoader;

    /**
     * Clears the locally cached data and signs out of Microsoft
     */
    public static void clearCache(){
        clearAppCache(appContext);
    }
    /**
     * Clears stored data, signs out of Microsoft and deletes the cache directory, in that order.
     * Any exception is logged and recorded, and it skips the steps after the one that threw.
     */
    public static void clearAppCache(Context context){
        try {
            AppUtils.clearStoredData();
            signOutMicrosoft();
            AppUtils.deleteDir(context.getCacheDir());
            logMessage(Log.DEBUG, "JBApp", "App cache cleared successfully");
        } catch (Exception e) {
            e.printStackTrace();
            logMessage(Log.ERROR, "JBApp", "App cache failed to clear successfully");
            recordException(e);
        }
    }

    public static void clearCachedValues(){
        cache.clear();
    }

    /**
     * Does nothing unless a signed-in account exists. Clearing msalClient makes getMsalClient
     * build a fresh client next time.
     */
    public static void signOutMicrosoft(){
        if(authResult != null && authResult.getAccount() != null){
            msalClient.removeAccount(authResult.getAccount());
            msalClient = null;
            authResult = null;
        }
    }

    public static void refreshData(Activity activity){
        loadGameData(activity, null);
    }

    /**
     * With a null callback, a default one routes each known response code to its handler and
     * ignores errors. A caller-supplied callback replaces that routing entirely.
     */
    public static void loadGameData(final Activity activity, RequestCallback callback){
        final AsyncTask loader = startGameDataLoader(callback == null? new RequestCallback() {
            @Override
            public void onComplete(int responseCode, String response) {
                // Response codes not listed here are ignored.
                switch (responseCode){
                    case 3592:
                        AppUtils.saveImpactConversions(activity, response);
                        break;
                    case 101:
                        AppUtils.handleUserData(activity, response);
                        break;
                    case 121:
                        AppUtils.handleUserOnboarding(activity, response);
                        break;
                    case 501:
                        ChallengeDataManager.updateChallengeData(response, true);
                        break;
                }
            }

            @Override
            public void onError(int responseCode, String response, String errorResponse) {
            }
        } : callback);

        // AsyncTask.execute throws if the task was already started, so only a pending task is run.
        if(loader != null && loader.getStatus() == AsyncTask.Status.PENDING){
            loader.execute();
        }
    }

    /**
     * Searches newGameData first, then every pin of every badge. Returns null for an empty id or
     * when nothing matches.
     */
    public static Pin findPin(String pinId){
        if(TextUtils.isEmpty(pinId)){
            return null;
        }
        Pin pin = null;
        if(newGameData != null){
            pin = newGameData.getPinFromId(pinId);
        }
        // The scan does not stop at a hit, so when several badges hold the same pin id, the last
        // one found wins.
        if(pin == null && badges != null){
            for(Badge badge : badges){
                for(Pin p : badge.pins){
                    if(p.id.equals(pinId)){
                        pin = p;
                    }
                }
            }
        }

        return pin;
    }

    /**
     * Writes 0 to the stored last-refresh time before starting the same load that refreshData
     * starts.
     */
    public static void forceRefresh(Activity activity){
        AppState.getPrefs().edit().putLong("prefs_last_data_refresh", 0).apply();
        loadGameData(activity, null);
    }


    public static String getToken() {
        return authToken;
    }

    /**
     * Builds the callback for the Microsoft sign-in flow. Success stores the result and tokens,
     * then logs in to the backend with them. Failure or cancellation hides the loading dialog and
     * shows a toast.
     */
    public static AuthCallback createAuthCallback(final Activity activity) {
        return new AuthCallback() {
            @Override
            public void onError(AuthError exception) {
                // Clearing the cache also signs out of Microsoft, so a failed attempt leaves no
                // account behind; onCancel does not do this.
                clearCache();
                DialogHelper.hideLoading(activity);
                Toast.makeText(activity.getApplicationContext(),"Something went wrong logging in with Microsoft, please try again.", Toast.LENGTH_LONG).show();
                logMessage(Log.ERROR, "MSALAuthenticationActivity", exception.toString());
                recordException(exception);
                Log.d("JBApp", "Authentication failed: " + exception.toString());

                if (exception instanceof AuthCancelledError) {
                    //User Cancelled the login flow
                } else if (exception instanceof AuthUiRequiredError) {
                    //Interaction required
                } else {
                    //This is likely programmer error, should not see this
                }
            }

            @Override
            public void onSuccess(AuthResult result) {
                Log.d("JBApp", "Successfully authenticated");
                authResult = result;
                tokenId = result.getIdToken();
                accessToken = result.getAccessToken();
                Log.d("JBApp", "ID Token received");
                // The backend request uses the ID and access tokens just stored. Its result goes
                // to the activity, not to this callback.
                AppState.getRequestManager().post(ApiRequests.loginWithProvider(AuthProvider.microsoft, tokenId, accessToken, null), activity);
            }

            @Override
            public void onCancel() {
                DialogHelper.hideLoading(activity);
                Toast.makeText(activity.getApplicationContext(),"Something went wrong logging in with Microsoft, please try again.", Toast.LENGTH_LONG).show();
                logMessage(Log.DEBUG, "MSALAuthenticationActivity", "User cancelled login.");
                Log.d("JBApp", "User cancelled login.");
            }
        };
    }

    /**
     * Returns the first badge whose id matches, or null when the list is empty or has no match.
     */
    public static Badge findBadge(String badgeId) {
        if (badges.isEmpty()) {
            return null;
        }
        Badge badge = null;
        for (Badge b : badges) {
            if (b.id.equals(badgeId)) {
                badge = b;
                break;
            }
        }
        return badge;
    }

    private static ArrayMap<String, Integer> counterCache = null;

    @NonNull
    public static ArrayMap<String, Integer> getCounterCache() {
        if (counterCache == null) {
            counterCache = new ArrayMap<>();
        }
        return counterCache;
    }

    /**
     * A task that is running or finished is cancelled. A new task is made when none exists or the
     * old one is cancelled or finished. An existing pending task is returned as is and keeps its
     * own callback, ignoring the one passed here.
     */
    public static GameDataLoaderTask startGameDataLoader(RequestCallback callback){
        if(gameDataLoader != null && gameDataLoader.getStatus() != AsyncTask.Status.PENDING){
            gameDataLoader.cancel(true);
        }
        // Trace: a running task gets cancel(true), so isCancelled() is true and a new task holding
        // the given callback replaces it. The task returned is therefore pending in every case.
        if(gameDataLoader == null || gameDataLoader.isCancelled() || gameDataLoader.getStatus() == AsyncTask.Status.FINISHED){
            gameDataLoader = new GameDataLoaderTask(callback);
        }

        return gameDataLoader;
    }

    public static Challenge getChallenge() {
        return challenge;
    }
    /**
     * Created on first use from the raw config resource, which is why appContext must already be
     * set.
     */
    public static com.microsoft.identity.client.PublicClientApplication getMsalClient(){
        if(msalClient == null){
            msalClient = new com.microsoft.identity.client.PublicClientApplication(appContext, R.raw.msal_default_config);
        }
        return msalClient;
    }

    public static WebClient getRequestManager() {
        if (requestManager == null) {
            requestManager = new WebClient();
        }
        return requestManager;
    }

    /**
     * Opened lazily from appContext in mode 0 (private) and reused after that.
     */
    public static SharedPreferences getPrefs(){
        if(prefs == null){
            prefs = appContext.getSharedPreferences("joulebug", 0);
        }

        return  prefs;
    }


    /**
     * Writes only when the key is absent or mapped to null, or when the value is null. Example:
     * put("a","x") then put("a","y") keeps "x"; put("a",null) then clears it, and a later
     * put("a","y") stores "y".
     */
    public static void putCachedValue(String key, String value){
        if(cache.get(key) == null || value == null){
            cache.put(key, value);
        }
    }

    public static String getCachedValue(String key){
        return cache.get(key);
    }

    /**
     * Returns the live map, so callers' changes alter the cache itself.
     */
    public static Map<String, String> getCache(){
        return cache;
    }

    /**
     * For a quantity above 1, looks for a string named after resId's entry name plus "_plural",
     * e.g. "points" becomes "points_plural". Quantities of 1, 0 or less use resId unchanged.
     */
    public static String getPluralString(int resId, int quantity, Context context){
        int newId = 0;
        if(quantity > 1){
            newId = context.getResources().getIdentifier(context.getResources().getResourceEntryName(resId) + "_plural", "string", context.getPackageName());
        }
        // getIdentifier returns 0 when no such resource exists, which keeps the singular id.
        if(newId > 0){
            resId = newId;
        }
        return getString(resId, context);
    }

    public static String getString(int resId, Context context){
        return getLocalizedString(resId, context.getResources());
    }

    @SafeVarargs
    public static String getFormattedString(int resId, Context context, Pair<String, String>... args){
        return formatString(resId, context.getResources(), args);
    }

    /**
     * Sends the message both to the Crashlytics log and to logcat with an empty tag.
     */
    public static void logDebug(String message){
        FirebaseCrashlytics.getInstance().log(message);
        Log.d("", message);
    }

    /**
     * level and tag are not used; only the message is passed on.
     */
    public static void logMessage(int level, String tag, String message){
        logDebug(message);
    }
    public static void logDebugMessage(String method, String message){
        logDebug(message);
    }
    public static void recordException(Throwable e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public static void setCrashKey(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }


    /**
     * Looks up resId's entry name in jsonStrings and returns the value only when it is a non-empty
     * string. Otherwise, including when the key is missing and the lookup throws JSONException, it
     * uses the packaged resource.
     */
    @SuppressWarnings("SameParameterValue")
    public static String getLocalizedString(int resId, Resources res){
        if(jsonStrings != null){
            try{
                String locString = res.getResourceEntryName(resId);
                // A dotted entry name walks nested objects: "home.title" reads
                // jsonStrings["home"]["title"], while a name with no dot is read at the top level.
                String[] strings = locString.split("\\.");
                String resultString = null;
                if(strings.length == 1){
                    Object object = jsonStrings.get(res.getResourceEntryName(resId));
                    if(object instanceof String){
                        resultString = (String)object;
                    }
                }else{
                    JSONObject object = jsonStrings;
                    for(int i = 0; i < strings.length - 1; i++){
                        object = object.getJSONObject(strings[i]);
                    }
                    Object object1 = object.get(strings[strings.length - 1]);
                    if(object1 instanceof String){
                        resultString = (String)object1;
                    }
                }

                // A null result, from a non-string value, or an empty string both fall through to
                // the resource value.
                if(!TextUtils.isEmpty(resultString)){
                    return resultString;
                }
            } catch (JSONException ignored) {
                // ignored
            }
        }
        return res.getString(resId);
    }

    /**
     * Applies each pair in order as a literal replace of every occurrence of first with second.
     * Example: ("{n}","3") turns "Saved {n} kWh" into "Saved 3 kWh".
     */
    @SafeVarargs
    public static String formatString(int resId, Resources res, Pair<String, String>... args){
        String result = getLocalizedString(resId, res);
        for(Pair<String, String> arg : args){
            result = result.replace(arg.first, arg.second);
        }
        return result;
    }

    /**
     * Chooses the plural resource the same way as getPluralString, then writes the quantity as a
     * decimal in place of every placeholder. Example: quantity 4 with placeholder "#" turns "#
     * badges" into "4 badges".
     */
    public static String getCountString(int resId, String placeholder, int quantity, Context context){
        int newId = 0;
        if(quantity > 1){
            newId = context.getResources().getIdentifier(context.getResources().getResourceEntryName(resId) + "_plural", "string", context.getPackageName());
        }
        if(newId > 0){
            resId = newId;
        }
        return getString(resId, context).replace(placeholder, String.valueOf(quantity));
    }

    public static boolean loggedIn = false;

    public static FirebaseAnalytics analytics;

    // Event logging is disabled
    public static void logAnalytics(String eventName, @Nullable EventParams params) {
    }

    // Global variables specifically for the shake game
    public static int lastLevel = -1;
    public static int lastScore = -1;
}
