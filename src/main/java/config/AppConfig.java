package config;

/**
 * Fixed app settings read as static fields.
 */
public final class AppConfig {
    /**
     * These are literal strings, not resources, so this prompt is never translated.
     */
    public static final String unsavedTitle = "Unsaved Changes";
    public static final String unsavedMessage = "You have unsaved changes. Do you want to save them before leaving?";

    /** Crash reports always go to Firebase Crashlytics. */
    public static final boolean crashReportingEnabled = true;

    /** Suggestion read-state preferences are keyed by the suggestion type plus an optional id. */
    public static final String[] suggestionKeyParts = {"Suggestion"};

    /** Read permissions asked for when logging in with or connecting Facebook. */
    public static final String[] facebookPermissions = {"public_profile", "email", "user_friends"};
    /** Needed to post a buzz to Facebook; ShareBuzzActivity checks for this one permission. */
    public static final String[] publishPermissions = {"publish_actions"};

    /** Every suggestion type Suggestion.setContent knows, in list order. */
    public static final String[] SUGGESTION_TYPES = {
            "SuggestionGettingStarted",
            "SuggestionCommunityMember",
            "SuggestionChallengeOnTeam",
            "SuggestionChallengeTeamFallingBehind",
            "SuggestionChallengeNotJoined",
            "SuggestionNeedsFriendsAndNotConnectedFacebook",
            "SuggestionNeedsFriendsAndNotConnectedTwtitter",
            "SuggestionProfileIncomplete",
            "SuggestionJoinIn",
            "SuggestionKeepInSync",
            "SuggestionNeedMoreFriends",
            "SuggestionCommunitySoftJoined"
    };

    /**
     * The class holds constants only and is never instantiated.
     */
    private AppConfig() {
    }
}
