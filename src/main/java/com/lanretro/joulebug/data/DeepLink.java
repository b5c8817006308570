/*
 * Represents an in-app route as a type and an id, and turns such routes into Intents for the
 * matching screens. A DeepLink comes from the data of an incoming Activity intent (extractID and
 * the Uri constructor), from a raw route string (the String constructor), or from id, type and
 * prefix parts that toString joins. intentForRoute then maps the type onto an Activity and passes
 * the id or the Uri along.
 */
package com.lanretro.joulebug.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.ChallengeActivity;
import com.lanretro.joulebug.activity.ChallengeDetailActivity;
import com.lanretro.joulebug.activity.CommentActivity;
import com.lanretro.joulebug.activity.FeedActivity;
import com.lanretro.joulebug.activity.NotificationActivity;
import com.lanretro.joulebug.activity.PinDetailActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.activity.TrophyCaseFullViewActivity;

import java.util.Arrays;
import java.util.List;

import util.StringUtils;

import app.main.AppState;
import app.main.AppUtils;

public class DeepLink {
    /**
     * Route type names as they appear in links; intentForRoute matches them case-insensitively,
     * and "actions" leads to the pin screen.
     */
    public static final String DEEPLINK_ACTIVITIES = "activities";
    public static final String DEEPLINK_BADGE = "badges";
    public static final String DEEPLINK_CHALLENGE = "challenges";
    public static final String DEEPLINK_COMMUNITY = "communities";
    public static final String DEEPLINK_FEED = "feed";
    public static final String DEEPLINK_LEADERBOARD = "leaderboard";
    public static final String DEEPLINK_NOTIFICATIONS = "notifications";
    public static final String DEEPLINK_PIN = "actions";
    public static final String DEEPLINK_PROFILE = "profile";
    private static final String PARAMETER_ID = "id";
    private String id;
    private String prefix;
    private String type;
    private Uri uri;

    public DeepLink(String id, String type, String prefix) {
        this.id = id;
        this.type = type;
        this.prefix = prefix;
        // The Uri is parsed from toString, so if id, type or prefix lacks text it comes from
        // Object's default string rather than from a route.
        this.uri = Uri.parse(toString());
    }

    /**
     * Returns a DeepLink only when the activity's intent data starts with the deep-link prefix or
     * contains the deep-link domain, and a profile is loaded. With no profile it hands the link to
     * AppUtils.openDeepLink and returns null, as it also does for missing or non-matching data.
     * str becomes the link type and may also name the query parameter that holds the id.
     */
    public static DeepLink extractID(Activity activity, String str) {
        Intent intent;
        if (activity == null || TextUtils.isEmpty(str) || (intent = activity.getIntent()) == null || intent.getData() == null) {
            return null;
        }
        String data = intent.getData().toString();
        if (data.startsWith(AppState.getString(R.string.deeplink_uri_prefix, activity)) || data.contains(AppState.getString(R.string.deeplink_domain, activity))) {
            if (AppState.profile != null) {
                return new DeepLink(intent.getData(), str, activity);
            }
            AppUtils.openDeepLink(activity, intent.getData());
        }
        return null;
    }

    public static Intent intentForRoute(DeepLink deepLink, Context context) {
        Intent intent;
        // Each type selects one Activity. challenges and activities pass the id as an extra, while
        // badges, actions and challenges pass the Uri as data. An unknown type yields null, so
        // callers must check before starting the intent.
        if (deepLink.type.equalsIgnoreCase("badges")) {
            intent = new Intent(context, TrophyCaseFullViewActivity.class);
            // Badge links always open as the user's own content.
            intent.putExtra("is_own_content", true);
            intent.setData(deepLink.getUri());
        } else if (deepLink.type.equalsIgnoreCase("actions")) {
            intent = new Intent(context, PinDetailActivity.class);
            intent.setData(deepLink.getUri());
        } else if (deepLink.type.equalsIgnoreCase("challenges")) {
            intent = new Intent(context, ChallengeDetailActivity.class);
            intent.putExtra("challengeID", deepLink.getId());
            intent.setData(deepLink.getUri());
        } else if (deepLink.type.equalsIgnoreCase("communities")) {
            intent = new Intent(context, ProfileActivity.class);
            // Community links open a profile built from the id, the localized community label and
            // -1.
            intent.putExtra("profile_key", new Profile(deepLink.getId(), AppState.getString(R.string.community, context), -1));
        } else if (deepLink.type.equalsIgnoreCase("feed")) {
            intent = new Intent(context, FeedActivity.class);
        } else if (deepLink.type.equalsIgnoreCase("leaderboard")) {
            intent = new Intent(context, ChallengeActivity.class);
        } else if (deepLink.type.equalsIgnoreCase("notifications")) {
            intent = new Intent(context, NotificationActivity.class);
        } else if (deepLink.type.equalsIgnoreCase("profile")) {
            intent = new Intent(context, ProfileActivity.class);
        } else if (deepLink.type.equalsIgnoreCase("activities")) {
            intent = new Intent(context, CommentActivity.class);
            intent.putExtra("target_id", deepLink.getId());
        } else {
            intent = null;
        }
        return intent;
    }

    public static Intent intentForRoute(String str, Context context) {
        return intentForRoute(new DeepLink(str), context);
    }

    public String getId() {
        return this.id;
    }

    public String getQueryParameters() {
        Uri uri = this.uri;
        // Empty string when no Uri is held; otherwise Uri.getQuery, which is null for a Uri
        // without a query.
        return uri == null ? "" : uri.getQuery();
    }

    public String getType() {
        return this.type;
    }

    public Uri getUri() {
        return this.uri;
    }

    @Override
    public String toString() {
        boolean hasId = StringUtils.hasText(this.id);
        boolean hasType = StringUtils.hasText(this.type);
        boolean hasPrefix = StringUtils.hasText(this.prefix);
        if (!hasId || !hasType || !hasPrefix) {
            return super.toString();
        }
        return this.prefix + this.type + "/" + this.id;
    }

    /**
     * Leaves prefix unset, so toString on an instance built here returns the default Object
     * string.
     */
    public DeepLink(Uri uri, String str, Activity activity) {
        this.uri = uri;
        // Links that start with the app's deep-link prefix take the last path segment as the id.
        // Other links take the id query parameter, and if that is empty, the parameter named by
        // str.
        if (uri.toString().startsWith(AppState.getString(R.string.deeplink_uri_prefix, activity))) {
            this.id = uri.getLastPathSegment();
        } else if (StringUtils.isNotEmpty(uri.getQueryParameter(PARAMETER_ID))) {
            this.id = uri.getQueryParameter(PARAMETER_ID);
        } else {
            this.id = uri.getQueryParameter(str);
        }
        this.type = str;
    }

    public DeepLink(String str) {
        this.uri = Uri.parse(str);
        // Whatever follows the scheme and :// is split on slashes. The first segment is the type,
        // the second is the id, and later segments are ignored.
        this.prefix = this.uri.getScheme() + "://";
        List<String> asList = Arrays.asList(this.uri.toString().replace(this.prefix, "").split("/"));
        if (asList.size() > 1) {
            this.id = asList.get(1);
            this.type = asList.get(0);
        } else if (asList.size() == 1) {
            this.type = asList.get(0);
        }
    }
}
