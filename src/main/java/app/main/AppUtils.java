package app.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.EmailLoginActivity;
import com.lanretro.joulebug.activity.NewBuzzActivity;
import com.lanretro.joulebug.activity.OnboardingActivity;
import com.lanretro.joulebug.activity.WebBrowserActivity;
import com.lanretro.joulebug.data.Badge;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.data.ImpactConversion;
import com.lanretro.joulebug.data.MessageTag;
import com.lanretro.joulebug.data.NewGameData;
import com.lanretro.joulebug.data.NotificationResponse;
import com.lanretro.joulebug.data.OrganizationDataProvider;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.Response;
import com.lanretro.joulebug.data.VideoData;
import com.lanretro.joulebug.data.stores.ChallengeDataManager;
import com.lanretro.joulebug.social.FacebookConnector;

import api.ApiRequests;
import api.RequestCallback;

import app.adapter.UserTaggingAdapter;
import app.dialog.DialogHelper;
import app.dialog.EventParams;

import systems.uom.common.USCustomary;

import files.FileUtils;

import javax.measure.Unit;
import javax.measure.Quantity;

import javax.measure.MetricPrefix;
import tech.units.indriya.unit.Units;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.PeriodFormat;

/**
 * Static helpers shared by the screens: JSON and cache files, the stored session, dimensions and
 * drawables, formatting, mentions, navigation and device details.
 */
public final class AppUtils {

    /** Request code under which the email login/sign-up screen reports back. */
    private static final int REQ_EMAIL_LOGIN = 14;

    /**
     * Static helpers only; never instantiated.
     */
    private AppUtils() {
    }

    // ---------------------------------------------------------------- JSON and cache files

    /**
     * Parses a server reply with Gson; empty or malformed text gives null. Unless
     * ignoreNotifications is set, the notifications, counts and privacy policy a Response carries
     * are taken into AppState (cached replies pass true so they are not shown twice).
     */
    public static <T> T parseJson(Class<T> type, String json, boolean ignoreNotifications) {
        // Empty text never reaches Gson.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        T result;
        try {
            result = new Gson().fromJson(json, type);
        } catch (JsonParseException e) {
            AppState.recordException(e);
            return null;
        }
        if (!ignoreNotifications && result instanceof Response) {
            Response response = (Response) result;
            if (response.notifications != null) {
                for (NotificationResponse notification : response.notifications) {
                    // A notification already pending (by equals) is not queued again.
                    if (!AppState.notifications.contains(notification)) {
                        AppState.notifications.add(notification);
                    }
                }
            }
            // A reply without counts or policy keeps the values AppState already holds.
            if (response.notificationCounts != null) {
                AppState.notificationCounts = response.notificationCounts;
            }
            if (response.privacyPolicy != null) {
                AppState.privacyPolicy = response.privacyPolicy;
            }
        }
        return result;
    }

    /**
     * Parses a cached JSON file; a missing or unreadable file gives null.
     */
    public static <T> T readJson(Class<T> type, File file) {
        try {
            // Cached text is parsed with notifications ignored, so they are not queued a second
            // time.
            return parseJson(type, FileUtils.readToString(file, "UTF-8"), true);
        } catch (IOException e) {
            return null;
        }
    }

    public static File getCacheFile(String name) {
        return new File(AppState.appContext.getCacheDir(), name);
    }

    /**
     * Replaces the named cache file with the text. A failed write is recorded, not thrown.
     */
    public static void writeCacheFile(String content, String name) {
        // The stream truncates any existing file and is closed even when the write fails.
        try (OutputStream out = new FileOutputStream(getCacheFile(name))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            AppState.recordException(e);
        }
    }

    public static void clearFile(String name) {
        File file = getCacheFile(name);
        // A missing file is not an error; a failed delete is only logged.
        if (file.exists() && !file.delete()) {
            AppState.logDebug("Could not delete " + name);
        }
    }

    /**
     * Deletes the directory with everything in it.
     */
    public static boolean deleteDir(File dir) {
        if (dir == null) {
            return false;
        }
        // listFiles gives null for a plain file, which ends the recursion. A child that cannot be
        // deleted makes this directory's delete fail too.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete();
    }

    /**
     * Lower-case hex MD5 of the file's bytes, or "" when it cannot be read.
     */
    public static String computeFileMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes exactly two digits: 10 gives "0a" and -1 gives "ff". Locale.US
                // keeps the digits ASCII.
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            AppState.recordException(e);
            return "";
        }
    }

    /**
     * The downloaded app strings are cached per language, e.g. "strings_en.json".
     */
    public static String getStringsFileName() {
        // Read at call time, so changing the device language switches to another file.
        return "strings_" + Locale.getDefault().getLanguage() + ".json";
    }

    // ---------------------------------------------------------------- game data replies

    /** Category reply (101): kept as the game data and cached in gamedata.json. */
    public static void handleUserData(Activity activity, String response) {
        NewGameData data = parseJson(NewGameData.class, response, false);
        // A reply without categories keeps the previous game data and its cache file.
        if (data != null && data.response != null && data.response.categories != null
                && !data.response.categories.isEmpty()) {
            // The categories are copied from the wrapper to the top-level field the rest of the
            // app reads.
            data.categories = data.response.categories;
            AppState.newGameData = data;
            writeCacheFile(response, "gamedata.json");
        }
    }

    /** Badge reply (121): kept in AppState.badges and cached in badgeData.json. */
    public static void handleUserOnboarding(Activity activity, String response) {
        Badge data = parseJson(Badge.class, response, false);
        // A reply without badges keeps the previous list and cache file.
        if (data != null && data.response != null && data.response.badges != null) {
            AppState.badges = data.response.badges;
            writeCacheFile(response, "badgeData.json");
        }
    }

    /**
     * Impact conversion reply (3592): kept in AppState and cached whole in impactConversions.json,
     * whose server_time and lifetime later decide whether the cache has expired.
     */
    public static void saveImpactConversions(Activity activity, String response) {
        ImpactConversion data = parseJson(ImpactConversion.class, response, false);
        // A reply without conversions keeps the previous ones and their cache file.
        if (data != null && data.response != null && data.response.impactConversions != null) {
            AppState.impactConversions = data.response.impactConversions;
            writeCacheFile(response, "impactConversions.json");
        }
    }

    // ---------------------------------------------------------------- session and user

    /**
     * Takes the signed-in user from a reply, either a wrapper whose response.users holds the user
     * or a single user object, into AppState.profile and profile.json.
     */
    public static void storeUser(Activity activity, String response) {
        Profile parsed = parseJson(Profile.class, response, false);
        if (parsed == null) {
            return;
        }
        // A wrapper's first user wins; otherwise the parsed object itself is taken as the user.
        Profile user = parsed.response != null && parsed.response.users != null && !parsed.response.users.isEmpty()
                ? parsed.response.users.get(0) : parsed;
        // A reply without a user id leaves the stored profile and profile.json unchanged.
        if (TextUtils.isEmpty(user.id)) {
            return;
        }
        AppState.profile = user;
        writeCacheFile(user.toString(), "profile.json");
    }

    /**
     * Joined communities are added to (or replace) the user's memberships; left ones are removed.
     */
    public static void applyCommunityMemberships(ArrayList<Profile> communities, boolean joined) {
        Profile user = AppState.profile;
        if (user == null || communities == null) {
            return;
        }
        if (user.communityMemberships == null) {
            user.communityMemberships = new ArrayList<>();
        }
        for (Profile community : communities) {
            // Removing first means a joined community already listed (by equals) is replaced
            // rather than duplicated.
            user.communityMemberships.remove(community);
            if (joined) {
                user.communityMemberships.add(community);
            }
        }
        // Set for both joining and leaving.
        AppState.getPrefs().edit().putBoolean("profile_changed", true).apply();
        writeCacheFile(user.toString(), "profile.json");
    }

    /** The social (Facebook) sign-in state, kept across restarts. */
    public static boolean isLoggedIn() {
        // Either flag is enough; setLoggedIn(false) clears both.
        return AppState.loggedIn || AppState.getPrefs().getBoolean("logged_in", false);
    }

    public static void setLoggedIn(boolean loggedIn) {
        AppState.loggedIn = loggedIn;
        AppState.getPrefs().edit().putBoolean("logged_in", loggedIn).apply();
    }

    /**
     * Marks the game data stale so the next load fetches it again, categories included.
     */
    public static void setRefreshNeeded(boolean refreshNeeded) {
        SharedPreferences.Editor editor = AppState.getPrefs().edit().putBoolean("update_categories", refreshNeeded);
        if (refreshNeeded) {
            // Only true resets the stored refresh time; false leaves it as it was.
            editor.putLong("prefs_last_data_refresh", 0);
        }
        editor.apply();
    }

    /**
     * Reloads the saved token and the cached user and game data after the process was restarted,
     * then refreshes the game data. Without a saved token the app goes back to its start screen.
     */
    public static void restoreSession(Activity activity, RequestCallback callback) {
        // The in-memory token is preferred; the saved one is used only when that is empty.
        if (TextUtils.isEmpty(AppState.userToken)) {
            AppState.userToken = AppState.getPrefs().getString("access_token", null);
        }
        if (TextUtils.isEmpty(AppState.userToken)) {
            // returnToStart finishes the activity, so nothing more may run here.
            returnToStart(activity, null);
            return;
        }
        NewBuzzActivity.hasCachedProfile();
        NewBuzzActivity.hasCachedBadges();
        NewBuzzActivity.hasCachedGameData();
        NewBuzzActivity.hasCachedImpactConversions();
        ChallengeDataManager.initCache();
        AppState.loadGameData(activity, callback);
    }

    /**
     * Forgets the in-memory user and game data (files are removed with the cache directory).
     */
    public static void clearStoredData() {
        AppState.profile = null;
        AppState.newGameData = null;
        AppState.impactConversions = null;
        // Badges and suggestions become empty lists, not null, unlike the other fields.
        AppState.badges = new ArrayList<>();
        AppState.notifications.clear();
        AppState.suggestions = new ArrayList<>();
        AppState.notificationCounts = null;
        AppState.buzzResponse = null;
        AppState.intent = null;
        AppState.clearCachedValues();
    }

    /**
     * Signs the user out locally: saved preferences (token included), memory and cache files.
     */
    public static void clearUserData(Activity activity) {
        // commit writes synchronously, so the token is gone from storage before the cache is
        // cleared and the caller navigates.
        AppState.getPrefs().edit().clear().commit();
        AppState.userToken = null;
        AppState.loggedIn = false;
        AppState.clearAppCache(activity);
    }

    /**
     * Callback for the logout request: ends the Facebook session if there is one, forgets the
     * user and, unless the screen is already closing, returns to onboarding.
     */
    public static RequestCallback createLogoutCallback(final FacebookConnector facebookConnector, final Activity activity) {
        return new RequestCallback() {
            @Override
            public void onComplete(int code, String response) {
                // Success and failure of the logout request end the same way: the user is signed
                // out locally.
                finishLogout();
            }

            @Override
            public void onError(int code, String response, String message) {
                finishLogout();
            }

            private void finishLogout() {
                if (facebookConnector != null) {
                    facebookConnector.logout();
                }
                clearUserData(activity);
                // A closing screen does not open onboarding again.
                if (!activity.isFinishing()) {
                    returnToOnboarding(activity, null);
                }
            }
        };
    }

    /** Offered only in the consumer ("JB") build. */
    public static boolean isDashboardAvailable() {
        return "JB".equals(AppState.getToken());
    }

    /** Accounts signed in through an OAuth provider take their photo from that provider. */
    public static boolean shouldHideProfilePhoto() {
        return AppState.profile != null && AppState.profile.hasOAuth();
    }

    public static boolean isOfflineMode() {
        return AppState.offlineMode;
    }

    // ---------------------------------------------------------------- notifications

    /** Marks the notification read on the server and drops it from the pending list. */
    public static void acknowledgeNotification(NotificationResponse notification, Activity activity) {
        // Dropped locally before the request is sent and whatever its outcome; postQuietly takes
        // no callback.
        AppState.notifications.remove(notification);
        AppState.getRequestManager().postQuietly(ApiRequests.markNotification(notification.id, "read"));
    }

    /**
     * Shows the first pending notification meant for the screen (its navigationAspectCounter
     * names the screen) as a dialog, or returns null when there is none.
     */
    public static Dialog showScreenDialog(Activity activity, String screen) {
        // Only the first match is shown. Removing it inside the for-each is fine only because the
        // method returns right away.
        for (NotificationResponse notification : AppState.notifications) {
            // The screen is compared ignoring case; a notification without content or counter
            // never matches.
            if (notification.content != null && screen.equalsIgnoreCase(notification.content.navigationAspectCounter)) {
                AppState.notifications.remove(notification);
                return DialogHelper.showNotificationDialog(notification, activity);
            }
        }
        return null;
    }

    /**
     * The screen's section has been seen: its unread count is cleared and the badge redrawn.
     */
    public static void updateForScreen(Activity activity, String screen) {
        Response.NotificationCounts counts = AppState.notificationCounts;
        if (counts != null) {
            int cleared = 0;
            // Locale.US keeps lower-casing independent of the device language. An unknown screen
            // clears nothing, but the badge is still redrawn.
            switch (screen.toLowerCase(Locale.US)) {
                case "buzz": cleared = counts.buzz; counts.buzz = 0; break;
                case "leaderboard": cleared = counts.leaderboard; counts.leaderboard = 0; break;
                case "profile": cleared = counts.profile; counts.profile = 0; break;
                case "feed": cleared = counts.activityFeed; counts.activityFeed = 0; break;
                case "notifications": cleared = counts.notificationCenter; counts.notificationCenter = 0; break;
            }
            // The total never goes below 0: total 3 minus 5 cleared gives 0.
            counts.total = Math.max(0, counts.total - cleared);
        }
        if (activity instanceof BaseActivity) {
            // Posted to the UI thread because this may be called from request callbacks.
            activity.runOnUiThread(((BaseActivity) activity)::refreshNotificationCount);
        }
    }

    // ---------------------------------------------------------------- navigation and intents

    /**
     * Intent for a notification's target: a web address opens the in-app browser with the title,
     * anything else is routed like a deep link ("type/id" or prefix + "type/id"). Null when the
     * target matches no screen.
     */
    public static Intent getTargetIntent(Context context, String target, String title) {
        if (TextUtils.isEmpty(target)) {
            return null;
        }
        if (target.startsWith("http://") || target.startsWith("https://")) {
            Intent intent = new Intent(context, WebBrowserActivity.class);
            intent.putExtra("webBrowserUrl", target);
            intent.putExtra("webBrowserTitle", title);
            return intent;
        }
        // Null when the route matches no screen.
        return DeepLink.intentForRoute(target, context);
    }

    public static void openUrl(Activity activity, String url) {
        Intent intent = getTargetIntent(activity, url, null);
        if (intent != null) {
            activity.startActivity(intent);
        } else {
            // A target with no intent shows a toast instead.
            showLinkError(activity);
        }
    }

    public static void showLinkError(Activity activity) {
        activity.runOnUiThread(() -> DialogHelper.showToast(activity, AppState.getString(R.string.could_not_open_url, activity)));
    }

    /**
     * A link that arrives before the user is loaded waits in AppState.intent (the pin screen
     * opens it after sign-in) while the app starts over from its entry screen.
     */
    public static void openDeepLink(Activity activity, Uri uri) {
        // The stored intent may be null; the app restarts either way.
        AppState.intent = DeepLink.intentForRoute(uri.toString(), activity);
        returnToStart(activity, null);
    }

    public static void openLogin(Activity activity) {
        // sign_up_mode 0 opens the login form.
        openEmailLogin(activity, 0);
    }

    public static void openSignUp(Activity activity) {
        // sign_up_mode 1 opens the sign-up form.
        openEmailLogin(activity, 1);
    }

    private static void openEmailLogin(Activity activity, int signUpMode) {
        Intent intent = new Intent(activity, EmailLoginActivity.class);
        intent.putExtra("sign_up_mode", signUpMode);
        activity.startActivityForResult(intent, REQ_EMAIL_LOGIN);
    }

    /** Clears the back stack and opens onboarding. */
    public static void returnToOnboarding(Activity activity, Bundle extras) {
        restartAt(activity, OnboardingActivity.class, extras);
    }

    /** Clears the back stack and opens the entry screen, which routes by the saved session. */
    public static void returnToStart(Activity activity, Bundle extras) {
        restartAt(activity, NewBuzzActivity.class, extras);
    }

    private static void restartAt(Activity activity, Class<? extends Activity> screen, Bundle extras) {
        Intent intent = new Intent(activity, screen);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // NEW_TASK with CLEAR_TASK drops the whole back stack; finish also closes this activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * The privacy policy of the chosen country when it has one, otherwise the app's own.
     */
    public static String getPrivacyPolicyLink(Context context) {
        if (OrganizationDataProvider.getCurrentCountryData() != null
                && !TextUtils.isEmpty(OrganizationDataProvider.getCurrentCountryData().privacyPolicyLink)) {
            return OrganizationDataProvider.getCurrentCountryData().privacyPolicyLink;
        }
        return AppState.getString(R.string.privacy_policy_link, context);
    }

    // ---------------------------------------------------------------- messages

    /** Shows the server's message from an error reply. */
    public static void showError(Activity activity, String response) {
        // Error replies are parsed without touching AppState's notifications.
        Response error = parseJson(Response.class, response, true);
        if (error != null && error.meta != null && !TextUtils.isEmpty(error.meta.message)) {
            // Nothing is shown when the reply has no message. The toast is posted to the UI
            // thread.
            activity.runOnUiThread(() -> Toast.makeText(activity, error.meta.message, Toast.LENGTH_LONG).show());
        }
    }

    /** Blocking progress dialog with the message, or the default loading text for "". */
    public static void showProgress(BaseActivity activity, String message) {
        activity.progressDialog = DialogHelper.showProgressDialog(message, activity);
    }

    // ---------------------------------------------------------------- analytics

    public static void trackScreen(Activity activity, String screenName) {
        EventParams params = new EventParams();
        params.addString("screen_name", screenName);
        params.addString("screen_class", activity.getClass().getSimpleName());
        AppState.logAnalytics("screen_view", params);
    }

    public static void trackEvent(Activity activity, String eventName) {
        // The activity is not used; the event is logged without parameters.
        AppState.logAnalytics(eventName, null);
    }

    // ---------------------------------------------------------------- device and locale

    public static String getPlatform() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppVersion() {
        try {
            String version = AppState.appContext.getPackageManager()
                    .getPackageInfo(AppState.appContext.getPackageName(), 0).versionName;
            // versionName may be null; "" is returned instead.
            return version != null ? version : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getDeviceId() {
        String id = Settings.Secure.getString(AppState.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID may be null; "" is returned instead.
        return id != null ? id : "";
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** Null when the locale names no country. */
    public static String getCountryCode() {
        String country = Locale.getDefault().getCountry();
        return TextUtils.isEmpty(country) ? null : country;
    }

    /** Null when the locale names no language. */
    public static String getLanguageCode() {
        String language = Locale.getDefault().getLanguage();
        return TextUtils.isEmpty(language) ? null : language;
    }

    public static String getAcceptLanguage() {
        return Locale.getDefault().toLanguageTag();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    // ---------------------------------------------------------------- dimensions

    public static float dpToPx(float dp) {
        // Uses the system display metrics rather than a context's, and does not round.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, android.content.res.Resources.getSystem().getDisplayMetrics());
    }

    public static int dpToPx(float dp, DisplayMetrics metrics) {
        // Rounded to the nearest pixel: 48dp at density 1.5 gives 72.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource does not exist.
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getToolbarHeight(Context context) {
        TypedValue value = new TypedValue();
        // Falls back to 56dp when the theme has no action bar size.
        if (context.getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return dpToPx(56, context.getResources().getDisplayMetrics());
    }

    /**
     * The gem header is the toolbar plus the tab strip under it when that is shown (48dp until it
     * has been laid out).
     */
    public static int getGemHeaderHeight(Activity activity) {
        View tabs = activity.findViewById(R.id.tab_layout);
        int tabHeight = 0;
        if (tabs != null && tabs.getVisibility() != View.GONE) {
            // A tab strip not yet laid out has height 0, so 48dp stands in.
            tabHeight = tabs.getHeight() > 0 ? tabs.getHeight() : dpToPx(48, activity.getResources().getDisplayMetrics());
        }
        return getToolbarHeight(activity) + tabHeight;
    }

    // ---------------------------------------------------------------- drawables and styling

    /** Tints with a color resource; a null drawable stays null. */
    public static Drawable tintDrawable(Drawable drawable, Context context, int colorRes) {
        return tintDrawable(drawable, ContextCompat.getColor(context, colorRes));
    }

    public static Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        Drawable tinted = wrapDrawable(drawable);
        DrawableCompat.setTint(tinted, color);
        return tinted;
    }

    /** A tintable copy, so tinting does not change other users of the same drawable. */
    public static Drawable wrapDrawable(Drawable drawable) {
        // mutate keeps the tint from spreading to other drawables loaded from the same resource.
        return DrawableCompat.wrap(drawable.mutate());
    }

    /**
     * Draws the (tinted) drawable into a bitmap, since the particle system only takes bitmap
     * drawables.
     */
    public static Drawable setupDrawable(Activity activity, Drawable drawable) {
        // Drawables without an intrinsic size report -1. Clamping to 1 keeps createBitmap from
        // throwing on a size of 0 or less.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return new BitmapDrawable(activity.getResources(), bitmap);
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void applyStyle(Activity activity) {
        activity.getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(activity, R.color.bg_color));
    }

    /** Server text may carry simple HTML (bold, line breaks); it is shown rendered. */
    public static void applyTextStyle(TextView textView) {
        // The text is read back as a plain string, so any spans it already had are lost.
        textView.setText(Html.fromHtml(textView.getText().toString()));
    }

    /**
     * Light text on the toolbar; the flag turns on the submit button.
     */
    public static void configureSearchView(Activity activity, SearchView searchView, boolean submitEnabled) {
        // When the field is not found only the colors are skipped; the submit button is still set.
        EditText input = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        if (input != null) {
            input.setTextColor(ContextCompat.getColor(activity, R.color.ic_light));
            input.setHintTextColor(ContextCompat.getColor(activity, R.color.ic_light_inactive));
        }
        searchView.setSubmitButtonEnabled(submitEnabled);
    }

    public static void setActivityTitle(Activity activity, String title) {
        activity.setTitle(title);
    }

    // ---------------------------------------------------------------- keyboard, pager, scrolling

    public static void hideKeyboard(Activity activity, View view) {
        // Falls back to the focused view, then the window's decor view, so there is always a
        // window token.
        View target = view != null ? view : activity.getCurrentFocus();
        if (target == null) {
            target = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    /**
     * Focuses the view and opens the keyboard for it; with afterLayout the request waits until
     * the view is attached (as in a dialog that is just being shown).
     */
    public static void showKeyboard(Activity activity, View view, boolean afterLayout) {
        view.requestFocus();
        Runnable show = () -> {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        };
        if (afterLayout) {
            // post runs the request once the view is attached and laid out.
            view.post(show);
        } else {
            show.run();
        }
    }

    /**
     * Opens the pager at the page saved under the key and keeps saving the page shown.
     */
    public static void restorePagerIndex(ViewPager pager, final String key) {
        // An out-of-range saved index is ignored. Each call adds another listener.
        setPagerItem(pager, AppState.getPrefs().getInt(key, 0));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                AppState.getPrefs().edit().putInt(key, position).apply();
            }
        });
    }

    /** Ignores an index the pager does not have. */
    public static void setPagerItem(ViewPager pager, int index) {
        // A missing pager or adapter, or an index outside 0 to count - 1, changes nothing.
        if (pager != null && pager.getAdapter() != null && index >= 0 && index < pager.getAdapter().getCount()) {
            pager.setCurrentItem(index);
        }
    }

    /** True when the content is wider than the scroll view. */
    public static boolean canScroll(HorizontalScrollView scrollView) {
        View child = scrollView.getChildAt(0);
        // The scroll view's padding counts toward the width the content needs.
        return child != null
                && scrollView.getWidth() < child.getWidth() + scrollView.getPaddingLeft() + scrollView.getPaddingRight();
    }

    // ---------------------------------------------------------------- formatting

    /** Formats an ISO date string with the pattern; an empty or unparsable date gives "". */
    public static String formatDate(String date, String pattern) {
        if (TextUtils.isEmpty(date)) {
            return "";
        }
        try {
            // A bad pattern or an unparsable date throws IllegalArgumentException, which gives "".
            return DateTimeFormat.forPattern(pattern).withLocale(Locale.getDefault()).print(new DateTime(date));
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    public static String formatDateRange(DateTime start, DateTime end) {
        return DateUtils.formatDateRange(AppState.appContext, start.getMillis(), end.getMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /** How long ago, e.g. "5 minutes ago". */
    public static String formatTime(DateTime time) {
        return DateUtils.getRelativeTimeSpanString(time.getMillis(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** Time left until the date in its largest whole unit, e.g. "3 days"; past dates give "0 minutes". */
    public static String formatTimeUntil(DateTime time) {
        // Past dates clamp to 0, and integer division rounds down: 47 hours gives "1 day" and 59
        // seconds "0 minutes".
        long left = Math.max(0, time.getMillis() - System.currentTimeMillis());
        Period period;
        if (left >= DateUtils.DAY_IN_MILLIS) {
            period = Period.days((int) (left / DateUtils.DAY_IN_MILLIS));
        } else if (left >= DateUtils.HOUR_IN_MILLIS) {
            period = Period.hours((int) (left / DateUtils.HOUR_IN_MILLIS));
        } else {
            period = Period.minutes((int) (left / DateUtils.MINUTE_IN_MILLIS));
        }
        return PeriodFormat.wordBased(Locale.getDefault()).print(period);
    }

    public static String formatNumber(double value) {
        NumberFormat format = NumberFormat.getInstance();
        // At most two decimals with the locale's grouping: 1234.567 gives "1,234.57" in English.
        format.setMaximumFractionDigits(2);
        return format.format(value);
    }

    /** A video's ISO-8601 duration ("PT1H4M13S") as a clock, "1:04:13" or "4:13". */
    public static String formatVideoDuration(Activity activity, VideoData.VideoItem video) {
        try {
            // PT1H4M13S is 3853 seconds. Bad text throws IllegalArgumentException, and periods
            // with months or years throw UnsupportedOperationException; both give "".
            int seconds = Period.parse(video.contentDetails.duration).toStandardSeconds().getSeconds();
            int hours = seconds / 3600;
            // Without hours the minutes are not padded: PT4M13S gives "4:13", while PT75M gives
            // "1:15:00".
            return hours > 0
                    ? String.format(Locale.getDefault(), "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                    : String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
        } catch (IllegalArgumentException | UnsupportedOperationException e) {
            return "";
        }
    }

    /** The value in thousands, millions or billions once it reaches them (see getAbbreviationSuffix). */
    public static double toAbbreviatedValue(double value) {
        // The thresholds match getAbbreviationSuffix: 2500 gives 2.5 with "K", and 999 stays as it
        // is. Negative values are never abbreviated.
        if (value >= 1e9) {
            return value / 1e9;
        } else if (value >= 1e6) {
            return value / 1e6;
        } else if (value >= 1e3) {
            return value / 1e3;
        }
        return value;
    }

    public static String getAbbreviationSuffix(double value) {
        if (value >= 1e9) {
            return "B";
        } else if (value >= 1e6) {
            return "M";
        } else if (value >= 1e3) {
            return "K";
        }
        return "";
    }

    public static String joinWithComma(List<String> values) {
        return TextUtils.join(",", values);
    }

    /** The board's own detail text, else its date range, else "". */
    public static String getLeaderboardSubtitle(Profile.LBSettings settings) {
        if (settings == null) {
            return "";
        }
        // Detail text wins over the dates; both dates are needed for a range.
        if (!TextUtils.isEmpty(settings.detailText)) {
            return settings.detailText;
        }
        if (!TextUtils.isEmpty(settings.startDate) && !TextUtils.isEmpty(settings.endDate)) {
            return formatDateRange(new DateTime(settings.startDate), new DateTime(settings.endDate));
        }
        return "";
    }

    // ---------------------------------------------------------------- units

    /**
     * Converts a quantity to the unit system the user chose (metric unless
     * "unit_measurements_metric" is off) and a time to its largest whole unit.
     */
    public static Quantity toMeasuredValue(Quantity quantity) {
        Unit unit = quantity.getUnit();
        Unit target = unit;
        // The two arrays pair by index (kilogram-pound, litre-gallon, kilometre-mile) and must
        // stay aligned.
        Unit[] metric = {Units.KILOGRAM, Units.LITRE, MetricPrefix.KILO(Units.METRE)};
        Unit[] customary = {USCustomary.POUND, USCustomary.GALLON_LIQUID, USCustomary.MILE};
        boolean useMetric = AppState.getPrefs().getBoolean("unit_measurements_metric", true);
        for (int i = 0; i < metric.length; i++) {
            // Only a unit of the other system is converted; a unit in neither list keeps its unit.
            if (unit.equals(useMetric ? customary[i] : metric[i])) {
                target = useMetric ? metric[i] : customary[i];
            }
        }
        // Time goes to its largest whole unit: 90 seconds becomes 1.5 minutes and 7200 seconds
        // becomes 2 hours.
        if (unit.equals(Units.SECOND) || unit.equals(Units.MINUTE) || unit.equals(Units.HOUR)) {
            double seconds = quantity.to(Units.SECOND).getValue().doubleValue();
            target = seconds >= 3600 ? Units.HOUR : seconds >= 60 ? Units.MINUTE : Units.SECOND;
        }
        // The quantity is converted only when the unit changes.
        return target.equals(unit) ? quantity : quantity.to(target);
    }

    /** A forced unit keeps the quantity in that unit; otherwise the display unit is chosen. */
    public static Quantity applyTimeUnit(Quantity quantity, Unit forcedUnit) {
        // A forced unit overrides both the user's unit preference and the time rule.
        return forcedUnit != null ? quantity.to(forcedUnit) : toMeasuredValue(quantity);
    }

    // ---------------------------------------------------------------- mentions

    /**
     * Marks a tagged user's name in the text; it remembers whom it tags so edits inside the name
     * can be detected.
     */
    private static final class MentionSpan extends ForegroundColorSpan {
        final String userId;
        final String name;

        MentionSpan(Context context, Profile profile) {
            // The color is fixed when the span is created.
            super(ContextCompat.getColor(context, R.color.accentColor));
            this.userId = profile.id;
            this.name = profile.name;
        }
    }

    /**
     * "@" followed by at least one character (at the start or after a space) is looked up as a
     * user; a chosen name replaces the "@" and the typed part, followed by a space.
     */
    private static final MultiAutoCompleteTextView.Tokenizer MENTION_TOKENIZER = new MultiAutoCompleteTextView.Tokenizer() {
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            // Scans back over non-whitespace. "@" starts a token only at the start of the text or
            // after whitespace, so "mail@host" is no mention. Returning the cursor means no token.
            for (int i = cursor; i > 0 && !Character.isWhitespace(text.charAt(i - 1)); i--) {
                if (text.charAt(i - 1) == '@') {
                    // In "hi @jo" with the cursor at 6, "@" sits at 3 and the token starts at 4,
                    // after the "@".
                    return i == 1 || Character.isWhitespace(text.charAt(i - 2)) ? i : cursor;
                }
            }
            return cursor;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            // The token runs to the next whitespace or the end of the text.
            while (i < text.length() && !Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            return i;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            // The chosen name is followed by a space, which the click handler relies on.
            return text + " ";
        }
    };

    /**
     * Turns on user tagging in the field: typing "@name" suggests users, and picking one tags the
     * name and adds the user to mentionProfiles.
     */
    public static void setupMentions(BaseActivity activity, final MultiAutoCompleteTextView editField,
                                     final ArrayList<Profile> mentionProfiles) {
        final UserTaggingAdapter adapter = new UserTaggingAdapter(activity, editField);
        editField.setAdapter(adapter);
        // One character after "@" is enough to ask for suggestions.
        editField.setThreshold(1);
        editField.setTokenizer(MENTION_TOKENIZER);
        editField.setOnItemClickListener((parent, view, position, id) -> {
            Profile profile = adapter.getProfile(position);
            Editable text = editField.getText();
            // The name and the space after it end at the cursor; the "@" sits just before it.
            int end = editField.getSelectionEnd() - 1;
            // Picking "Joe" in "hi @jo" gives "hi @Joe " with the cursor at 8, so end = 7, start =
            // 4 and "@" sits at 3.
            int start = profile == null ? -1 : end - profile.name.length();
            // start < 1 also keeps charAt(start - 1) in range. Text that does not match the
            // expected "@name " is left untouched and untagged.
            if (start < 1 || !text.subSequence(start, end).toString().equals(profile.name) || text.charAt(start - 1) != '@') {
                return;
            }
            // Removing "@" shifts the name one place left, so the span runs from start - 1 to end
            // - 1 ("Joe" at 3 to 6).
            text.delete(start - 1, start);
            text.setSpan(new MentionSpan(activity, profile), start - 1, end - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A user tagged twice is listed once (by equals).
            if (!mentionProfiles.contains(profile)) {
                mentionProfiles.add(profile);
            }
        });
    }

    /**
     * Called from the field's onTextChanged: a tagged name that was edited stops being a tag, and
     * users no longer tagged anywhere leave mentionProfiles.
     */
    public static void updateMentions(MultiAutoCompleteTextView editField, ArrayList<Profile> mentionProfiles,
                                      int start, int count, int before) {
        Editable text = editField.getText();
        // Only spans touching the changed range are checked; before is not used.
        for (MentionSpan span : text.getSpans(start, start + count, MentionSpan.class)) {
            if (!text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(span.name)) {
                text.removeSpan(span);
            }
        }
        MentionSpan[] remaining = text.getSpans(0, text.length(), MentionSpan.class);
        // Walking backwards lets remove(i) run without skipping an entry.
        for (int i = mentionProfiles.size() - 1; i >= 0; i--) {
            boolean tagged = false;
            for (MentionSpan span : remaining) {
                // A user stays listed while any remaining span carries their id.
                tagged |= span.userId != null && span.userId.equals(mentionProfiles.get(i).id);
            }
            if (!tagged) {
                mentionProfiles.remove(i);
            }
        }
    }

    /**
     * The tags (user id over name characters, end exclusive) of the tagged names in the text, in
     * text order.
     */
    public static ArrayList<MessageTag> getMessageTags(CharSequence text, ArrayList<Profile> mentionProfiles) {
        ArrayList<MessageTag> tags = new ArrayList<>();
        if (!(text instanceof Spanned)) {
            return tags;
        }
        final Spanned spanned = (Spanned) text;
        MentionSpan[] spans = spanned.getSpans(0, spanned.length(), MentionSpan.class);
        // getSpans does not promise text order, so the spans are sorted by start.
        Arrays.sort(spans, (a, b) -> Integer.compare(spanned.getSpanStart(a), spanned.getSpanStart(b)));
        for (MentionSpan span : spans) {
            // A span whose user is not in mentionProfiles yields no tag.
            for (Profile profile : mentionProfiles) {
                if (span.userId != null && span.userId.equals(profile.id)) {
                    MessageTag tag = new MessageTag();
                    tag.startIndex = spanned.getSpanStart(span);
                    tag.endIndex = spanned.getSpanEnd(span);
                    tag.userId = span.userId;
                    tags.add(tag);
                    // One tag per span, even when a user is listed twice.
                    break;
                }
            }
        }
        return tags;
    }

    /**
     * The saved message with its tagged names marked again; the tagged users are added to
     * mentionProfiles.
     */
    public static CharSequence buildTaggedText(Context context, String message, ArrayList<MessageTag> tags,
                                               ArrayList<Profile> mentionProfiles) {
        SpannableStringBuilder text = new SpannableStringBuilder(message == null ? "" : message);
        if (tags != null) {
            for (MessageTag tag : tags) {
                // Tags lying outside the message or empty are skipped, e.g. an endIndex past the
                // end of a shortened message.
                if (tag.startIndex < 0 || tag.endIndex > text.length() || tag.startIndex >= tag.endIndex) {
                    continue;
                }
                // The name is taken from the message text within the tag's range.
                Profile profile = new Profile(tag.userId, text.subSequence(tag.startIndex, tag.endIndex).toString());
                text.setSpan(new MentionSpan(context, profile), tag.startIndex, tag.endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The user is added only when not already listed (by equals).
                if (!mentionProfiles.contains(profile)) {
                    mentionProfiles.add(profile);
                }
            }
        }
        return text;
    }
}
