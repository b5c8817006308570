/*
 * Builds in-app suggestion cards, each tied to a type string that fixes its texts, target screen,
 * weight and the named slots it may fill. generateSuggestions makes one card per configured type,
 * and getBestSuggestion picks from the shared AppState.suggestions list by keeping cards allowed
 * in the slot and currently eligible, then returning the heaviest. Eligibility combines a per-type
 * rule with a one-week cooldown stored in shared preferences. The rule reads the shared AppState
 * profile and any attached data. Tapping a card re-checks eligibility, may rebuild its intent from
 * the attached data, records the tap time and starts the screen.
 */
package com.lanretro.joulebug.data;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.ChallengeActivity;
import com.lanretro.joulebug.activity.ChallengeJoinActivity;
import com.lanretro.joulebug.activity.ChallengeJoinTeamActivity;
import com.lanretro.joulebug.activity.FacebookAccountActivity;
import com.lanretro.joulebug.activity.FindFriendsActivity;
import com.lanretro.joulebug.activity.InviteUsersActivity;
import com.lanretro.joulebug.activity.NewBuzzActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.activity.TwitterAccountActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.joda.time.Weeks;

import org.joda.time.ReadablePeriod;

import app.main.AppState;

import config.AppConfig;

/**
 * Card state is mutable after construction: setData, setActivity and even isEligible change
 * fields, and the instances in AppState.suggestions are shared by every slot.
 */
public class Suggestion {
    private String titleText;
    private String bodyText;
    private String buttonText;
    /**
     * Set by the constructor and setActivity to a lambda bound to that activity; setActionListener
     * can replace it entirely.
     */
    private View.OnClickListener actionListener;
    /**
     * Free-form label such as Top or BelowFold, set by setContent or setPosition; the selection
     * code here does not read it.
     */
    private String position;
    private String type;
    /**
     * Slot names this card may fill, filled by setContent; a type that gets no slots there can
     * never be returned by getBestSuggestion.
     */
    private final List<String> allowedSlots = new ArrayList<>();
    /**
     * Ranking for getBestSuggestion where higher wins, e.g. 200 for SuggestionCommunitySoftJoined
     * beats 110 for SuggestionChallengeTeamFallingBehind.
     */
    private short weight;
    /**
     * Optional Challenge or Profile the card is about; it changes the prefs key, the eligibility
     * rule and the launched intent.
     */
    private Object data;
    /**
     * Screen to open; performSuggestedAction does nothing while this is null, and it may replace
     * it or add extras to it.
     */
    private Intent intent;
    /**
     * Time of the last markRead on this instance; starts at the epoch.
     */
    private DateTime displayedDate;

    /**
     * True only for the Facebook and Twitter connect cards, which are skipped whenever
     * AppState.getToken() equals "CB".
     */
    private boolean isSocialSuggestion;

    /**
     * Epoch fallback when no timestamp is stored, so a card that was never tapped is always past
     * the cooldown.
     */
    private static final DateTime DEFAULT_DATE = new DateTime(0L);
    public static final int POSITION_TOP = 0;
    public static final int POSITION_BELOW_FOLD = 4;
    public static final int POSITION_BELOW_SECOND_FOLD = 8;

    /**
     * How long a card stays hidden after markRead, checked in isEligible.
     */
    public static final ReadablePeriod SUGGESTION_COOLDOWN_PERIOD = Weeks.ONE;
    public static final ReadablePeriod SLOT_COOLDOWN_PERIOD = Hours.FOUR;

    /**
     * A null type keeps the default SuggestionGettingStarted. setContent must run after the type
     * is set because it branches on it. The listener re-checks eligibility at tap time, since
     * state may have changed since the card was chosen.
     */
    public Suggestion(String type, final BaseActivity activity) {
        titleText = "";
        bodyText = "";
        buttonText = "";
        position = "Top";
        this.type = "SuggestionGettingStarted";
        displayedDate = new DateTime(0L);
        isSocialSuggestion = false;

        if (type != null) this.type = type;
        setContent(activity);

        actionListener = v -> {
            if (!isEligible()) return;
            performSuggestedAction(activity);
        };
    }

    /**
     * One new card per entry of AppConfig.SUGGESTION_TYPES, in that order, with no data attached;
     * nothing is filtered here.
     */
    public static ArrayList<Suggestion> generateSuggestions(BaseActivity activity) {
        ArrayList<Suggestion> suggestions = new ArrayList<>();
        for (String type : AppConfig.SUGGESTION_TYPES)
            suggestions.add(new Suggestion(type, activity));

        return suggestions;
    }

    /**
     * Returns null when the shared list is empty, the slot is null or no card survives filtering.
     * It filters a copy, so AppState.suggestions itself is not altered. Ties keep the earliest
     * card in list order because the weight comparison is strict.
     */
    public static Suggestion getBestSuggestion(String slotName) {
        if (!AppState.suggestions.isEmpty() && slotName != null) {
            ArrayList<Suggestion> all = new ArrayList<>(AppState.suggestions);
            // A card is dropped if it is not allowed in the slot, is ineligible, or is a social
            // card while the token is "CB"; the i-- after each removal re-reads the index the next
            // element shifted into.
            for (int i = 0; i < all.size(); i++) {
                Suggestion s = all.get(i);
                if (s.allowedSlots.contains(slotName) && s.isEligible()) {
                    if (s.isSocialSuggestion && AppState.getToken().equals("CB")) {
                        all.remove(i--);
                    }
                } else {
                    all.remove(i--);
                }
            }
            if (all.isEmpty()) {
                return null;
            }
            // Example: in FeedTrending with NeedMoreFriends (90), JoinIn (10) and the Facebook
            // card (2) all eligible, NeedMoreFriends is returned.
            Suggestion best = all.get(0);
            for (Suggestion s : all) {
                if (s.weight > best.weight) best = s;
            }
            return best;
        }
        return null;
    }

    /**
     * Attaches data to every shared card allowed in the slot before choosing, except social cards
     * under the "CB" token. The data stays on those cards after the call, so it affects later
     * prefs keys, eligibility checks and taps. Null data returns null without changing anything.
     */
    public static Suggestion getBestSuggestion(String slotName, Object data) {
        if (!AppState.suggestions.isEmpty() && slotName != null && data != null) {
            for (Suggestion s : AppState.suggestions) {
                if (s.allowedSlots.contains(slotName)) {
                    if (s.isSocialSuggestion && AppState.getToken().equals("CB"))
                        continue;
                    s.setData(data);
                }
            }
            return getBestSuggestion(slotName);
        }
        return null;
    }

    /**
     * Key under which the last tap time is stored. Challenge and community types append the
     * attached item's id, e.g. SuggestionChallengeOnTeam plus the challenge id, giving each
     * challenge or community its own cooldown; with no data the bare type is used.
     */
    private String getPrefsKey() {
        if (data == null) return type;
        switch (type) {
            case "SuggestionChallengeTeamFallingBehind":
            case "SuggestionChallengeOnTeam":
            case "SuggestionChallengeNotJoined":
                if (data instanceof Challenge)
                    return type + ((Challenge)data).id;
            case "SuggestionCommunitySoftJoined":
            case "SuggestionCommunityMember":
                if (data instanceof Profile)
                    return type + ((Profile)data).id;
            default:
                return type;
        }
    }

    /**
     * Does nothing unless an intent exists and the card is still eligible. The first switch
     * adjusts the intent for challenge and soft-joined cards, the second for community-member
     * cards; the listed simple types keep the intent from setContent.
     */
    private void performSuggestedAction(BaseActivity activity) {
        boolean doStart = true;
        int requestCode = 0;
        if (intent != null && isEligible()) {
            switch (type) {
                case "SuggestionGettingStarted":
                case "searchChallenge":
                case "SuggestionProfileIncomplete":
                case "SuggestionJoinIn":
                case "SuggestionKeepInSync":
                case "SuggestionNeedsFriendsAndNotConnectedFacebook":
                case "SuggestionNeedsFriendsAndNotConnectedTwtitter":
                case "SuggestionNeedMoreFriends":
                    break;
                case "SuggestionChallengeTeamFallingBehind":
                case "SuggestionChallengeOnTeam":
                    if (data != null && data instanceof Challenge) {
                        // With neither following nor followers, the challenge's own invite intent
                        // is used; otherwise the in-app invite screen gets the challenge as an
                        // extra.
                        if (AppState.profile.following.isEmpty() && AppState.profile.followers.isEmpty()) {
                            intent = ((Challenge) data).getInviteFriendsIntent(activity);
                        } else {
                            intent = new Intent(activity, InviteUsersActivity.class);
                            intent.putExtra("challenge", (Challenge) data);
                        }
                    }
                    break;
                case "SuggestionChallengeNotJoined":
                    // Joining a challenge is the only action started for a result
                    if (data != null && data instanceof Challenge) {
                        if (((Challenge)data).isChallengeUnitTeam())
                            intent = new Intent(activity, ChallengeJoinTeamActivity.class);
                        else intent = new Intent(activity, ChallengeJoinActivity.class);
                        intent.putExtra("challenge", (Challenge) data);
                        // A deep link URI on the current activity is passed on as the intent data.
                        if (activity.getDeepLink() != null && activity.getDeepLink().getUri() != null)
                            intent.setData(activity.getDeepLink().getUri());
                        requestCode = 4000;
                        doStart = false;
                    }
                    break;
                case "SuggestionCommunitySoftJoined":
                    // Adds the community profile to the intent built in setContent, so the extra
                    // stays on that same intent for later taps.
                    if (data != null && data instanceof Profile) intent.putExtra("profile_key", (Profile) data);
                    break;
                default:
                    break;
            }
            switch (type) {
                case "SuggestionCommunityMember":
                    // Same choice as for challenge team cards, keyed on the user having neither
                    // following nor followers; both branches then get the profile and the root
                    // activity as extras.
                    if (AppState.profile.following.isEmpty() && AppState.profile.followers.isEmpty() && data != null && data instanceof Profile)  {
                        intent = ((Profile)data).getInviteFriendsIntent(activity);
                    } else {
                        intent = new Intent(activity, InviteUsersActivity.class);
                    }
                    if (data != null && data instanceof Profile)
                        intent.putExtra("profile_key", (Profile) data);

                    intent.putExtra("root_activity", activity.rootActivity);
                    break;
                default:
                    break;
            }

            // The tap time is saved before the screen starts, so the card enters its one-week
            // cooldown even if the user backs out.
            markRead();
            if (doStart) activity.startActivity(intent);
            else activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Fills texts from string resources, the position label, the target intent, the weight and the
     * allowed slots for the current type. searchChallenge, SuggestionChallengeNotJoined and any
     * type without a case get no texts, intent or slots. Slots are appended to allowedSlots rather
     * than replacing what is there.
     */
    private void setContent(BaseActivity activity) {
        String[] slots = new String[0];
        switch (type) {
            case "SuggestionGettingStarted":
                titleText = AppState.getString(R.string.spread_the_word_title, activity);
                // The APP_NAME placeholder is replaced with the app name right away.
                bodyText = AppState.getString(R.string.suggestion_getting_started_body, activity).replace("APP_NAME", AppState.getString(R.string.app_name, activity));
                buttonText = AppState.getString(R.string.invite_friends_title, activity);
                position = "BelowFold";
                intent = new Intent(activity, FindFriendsActivity.class);
                weight = 100;
                slots = new String[]{"BuzzGenius", "LeadersEveryone", "LeadersFollowing"};
                break;
            case "searchChallenge":
                break;
            case "SuggestionCommunityMember":
                titleText = AppState.getString(R.string.build_your_community, activity);
                // COMMUNITY_NAME stays in the text until isEligible sees a Profile and substitutes
                // its name.
                bodyText = AppState.getString(R.string.share_how_prefix, activity) + "COMMUNITY_NAME" + AppState.getString(R.string.is_helping_the_planet_suffix, activity);
                buttonText = AppState.getString(R.string.invite_people, activity);
                position = "BelowFold";
                intent = new Intent(activity, ChallengeActivity.class);
                weight = 90;
                slots = new String[]{"FeedCommunity"};
                break;
            case "SuggestionChallengeOnTeam":
                titleText = AppState.getString(R.string.build_your_team, activity);
                bodyText = AppState.getString(R.string.invite_more_players_help_your_team, activity);
                buttonText = AppState.getString(R.string.recruit_now, activity);
                position = "Top";
                intent = new Intent(activity, ChallengeActivity.class);
                weight = 90;
                slots = new String[]{"ChallengeLeaders"};
                break;
            case "SuggestionChallengeTeamFallingBehind":
                titleText = AppState.getString(R.string.falling_behind, activity);
                bodyText = AppState.getString(R.string.invite_more_players_catch_up, activity);
                buttonText = AppState.getString(R.string.recruit_now, activity);
                position = "Top";
                intent = new Intent(activity, ChallengeActivity.class);
                weight = 110;
                slots = new String[]{"ChallengeLeaders"};
                break;
            case "SuggestionChallengeNotJoined":
                break;
            case "SuggestionNeedsFriendsAndNotConnectedFacebook":
                titleText = AppState.getString(R.string.get_connected, activity);
                bodyText = AppState.getString(R.string.its_easy_to_find_people_facebook, activity);
                buttonText = AppState.getString(R.string.connect_facebook_title, activity);
                position = "BelowFold";
                intent = new Intent(activity, FacebookAccountActivity.class);
                weight = 2;
                slots = new String[]{"BuzzGenius", "FeedTrending", "FeedFollowing"};
                isSocialSuggestion = true;
                break;
            case "SuggestionNeedsFriendsAndNotConnectedTwtitter":
                titleText = AppState.getString(R.string.get_connected, activity);
                bodyText = AppState.getString(R.string.its_easy_to_find_people_twitter, activity);
                buttonText = AppState.getString(R.string.connect_twitter_title, activity);
                position = "BelowFold";
                intent = new Intent(activity, TwitterAccountActivity.class);
                weight = 1;
                slots = new String[]{"BuzzGenius", "FeedTrending", "FeedFollowing"};
                isSocialSuggestion = true;
                break;
            case "SuggestionProfileIncomplete":
                titleText = AppState.getString(R.string.who_is_that_masked_man, activity);
                bodyText = AppState.getString(R.string.give_yourself_a_little_credit, activity);
                buttonText = AppState.getString(R.string.edit_profile, activity);
                position = "Top";
                intent = new Intent(activity, ProfileActivity.class);
                weight = 0;
                slots = new String[]{"ProfileStats"};
                break;
            case "SuggestionJoinIn":
                titleText = AppState.getString(R.string.join_in, activity);
                bodyText = AppState.getString(R.string.log_in_to_unlock, activity).replace("APP_NAME", AppState.getString(R.string.app_name, activity));
                buttonText = AppState.getString(R.string.log_in_or_sign_up, activity);
                position = "BelowFold";
                intent = new Intent(activity, NewBuzzActivity.class);
                intent.putExtra("isLogin", true);
                weight = 10;
                slots = new String[]{"BuzzGenius", "FeedTrending", "FeedFollowing"};
                break;
            case "SuggestionKeepInSync":
                titleText = AppState.getString(R.string.keep_in_sync, activity);
                bodyText = AppState.getString(R.string.log_in_to_sync, activity);
                buttonText = AppState.getString(R.string.log_in_or_sign_up, activity);
                position = "BelowFold";
                intent = new Intent(activity, NewBuzzActivity.class);
                intent.putExtra("isLogin", true);
                weight = 10;
                slots = new String[]{"ProfileStats"};
                break;
            case "SuggestionNeedMoreFriends":
                titleText = AppState.getString(R.string.get_inspired, activity);
                bodyText = AppState.getString(R.string.follow_people_to_see, activity);
                buttonText = AppState.getString(R.string.find_people_to_follow, activity);
                position = "BelowFold";
                intent = new Intent(activity, FindFriendsActivity.class);
                weight = 90;
                slots = new String[]{"FeedTrending", "FeedFollowing"};
                break;
            case "SuggestionCommunitySoftJoined":
                titleText = AppState.getString(R.string.howdy_neighbor, activity);
                bodyText = AppState.getString(R.string.like_it_here, activity);
                buttonText = AppState.getString(R.string.join_community, activity);
                position = "BelowFold";
                intent = new Intent(activity, ProfileActivity.class);
                weight = 200;
                slots = new String[]{"BuzzCommunity", "FeedCommunity", "LeadersCommunity"};
                break;
        }

        allowedSlots.addAll(Arrays.asList(slots));
    }

    public View.OnClickListener getActionListener() {
        return actionListener;
    }

    public String getBodyText() {
        return bodyText;
    }

    public String getButtonText() {
        return buttonText;
    }

    public DateTime getDisplayedDate() {
        return displayedDate;
    }

    public Intent getIntent() {
        return intent;
    }

    public String getPosition() {
        return position;
    }

    public String getTitleText() {
        return titleText;
    }

    public String getType() {
        return type;
    }

    /**
     * Needs a loaded profile with a non-empty id. It then rejects any card tapped less than a week
     * ago under its prefs key, and finally applies the per-type rule; unknown types are never
     * eligible.
     */
    public boolean isEligible() {
        if (AppState.profile == null || TextUtils.isEmpty(AppState.profile.id))
            return false;

        // The stored value is the ISO text written by DateTime.toString in markRead; a missing
        // entry falls back to the epoch.
        DateTime date = new DateTime(AppState.getPrefs().getString(getPrefsKey(), DEFAULT_DATE.toString()));

        // Example: for a card tapped three days ago, now minus one week is still before that time,
        // so the card is hidden.
        if (DateTime.now().minus(SUGGESTION_COOLDOWN_PERIOD).isBefore(date))
            return false;

        switch (type) {
            case "SuggestionProfileIncomplete":
                // Eligible while the name is missing, shorter than two characters or equal to the
                // default name, ignoring case.
                return AppState.profile.name == null ||
                        AppState.profile.name.length() < 2 ||
                        AppState.profile.name.equalsIgnoreCase("JouleBug User");
            case "searchChallenge":
            case "search_challenge":
                return true;
            case "SuggestionChallengeOnTeam":
                return data != null && data instanceof Challenge &&
                        ((Challenge)data).isUserInChallenge() && ((Challenge)data).isChallengeUnitTeam() && ((Challenge)data).joinEligibility.eligible;
            case "SuggestionChallengeTeamFallingBehind": {
                if (data == null || !(data instanceof Challenge) || !((Challenge) data).isChallengeUnitTeam())
                    return false;
                Challenge c = (Challenge) data;
                JBLeader user = c.getUserTeamAsLeader();
                JBLeader leader = c.getTopScoringTeamAsLeader();
                DateTime start = new DateTime(c.startDate);
                DateTime end = new DateTime(c.endDate);
                // Subtracting three quarters of the span from the end gives the quarter point: for
                // a challenge running from day 0 to day 8 it is day 2.
                DateTime nearEnd = end.minus((long) ((end.getMillis() - start.getMillis()) * 0.75));

                // The card is allowed once more than 48 hours have passed since the start or the
                // quarter point is past.
                boolean allowCoolDown = Hours.hoursBetween(start, DateTime.now()).getHours() > 48 || nearEnd.isBeforeNow();
                // The user's team must score under 75% of the top team, e.g. a top score of 400
                // sets a bar of 300, so 299 qualifies and 300 does not.
                return user != null && c.joinEligibility.eligible && user.item.score < (((double) leader.item.score) * 0.75) && allowCoolDown;
            }
            case "SuggestionCommunityMember":
                if (data == null || !(data instanceof Profile))
                    return false;
                // Side effect: the body text gets the community name here. Once the placeholder is
                // replaced, later calls with another community leave the first name in place.
                bodyText = bodyText.replace("COMMUNITY_NAME", ((Profile)data).name);
                // Requires membership of that community and at least five buzzes.
                return AppState.profile.communityMemberships.contains(data) && AppState.profile.buzzes >= 5;
            case "SuggestionCommunitySoftJoined":
                if (data == null || !(data instanceof Profile))
                    return false;

                Profile membership = null;
                // The status is read from the user's own membership record that equals the
                // attached profile, not from the attached profile itself.
                for (Profile p : AppState.profile.communityMemberships) {
                    if (p.equals(data)) membership = p;
                }
                return membership != null && membership.membershipStatus.equals("AutoJoined");
            case "SuggestionNeedMoreFriends":
                return AppState.profile.following.size() < 10;
            case "SuggestionJoinIn":
            case "SuggestionKeepInSync":
                // Log-in cards need five or more buzzes and no credentials.
                return AppState.profile.buzzes >= 5 && !AppState.profile.isCredentialed;
            case "SuggestionNeedsFriendsAndNotConnectedFacebook":
                return AppState.profile.buzzes >= 5 && !AppState.profile.facebook;
            case "SuggestionNeedsFriendsAndNotConnectedTwtitter":
                return AppState.profile.buzzes >= 5 && !AppState.profile.twitter;
            // The threshold here is four buzzes, one below the other buzz-gated cards.
            case "SuggestionGettingStarted": return AppState.profile.buzzes >= 4;
            case "SuggestionChallengeNotJoined":
                return data != null && data instanceof Challenge &&
                        !((Challenge)data).isUserInChallenge() && ((Challenge)data).joinEligibility.eligible;
            default:
                return false;
        }
    }

    /**
     * Stores the current time under the prefs key, which starts the cooldown checked by
     * isEligible; apply() writes asynchronously. The key depends on the data attached at the time
     * of the call.
     */
    public void markRead() {
        AppState.getPrefs().edit().putString(getPrefsKey(), DateTime.now().toString()).apply();
        displayedDate = new DateTime();
    }

    public Suggestion setActionListener(View.OnClickListener actionListener) {
        this.actionListener = actionListener;
        return this;
    }

    /**
     * Reruns setContent for the new activity, which rebuilds texts and intent and appends the
     * type's slots again, then rebinds the tap listener to this activity.
     */
    public void setActivity(BaseActivity activity) {
        setContent(activity);
        actionListener = v -> {
            if (!isEligible()) return;
            performSuggestedAction(activity);
        };
    }

    public Suggestion setData(Object data) {
        this.data = data;
        return this;
    }

    /**
     * Null leaves the position unchanged.
     */
    public Suggestion setPosition(String position) {
        if (position != null) this.position = position;
        return this;
    }

    /**
     * Null is ignored. Changing the type does not rerun setContent, so texts, intent, weight and
     * slots stay those of the old type until setActivity is called.
     */
    public Suggestion setType(String type) {
        if (type != null) this.type = type;
        return this;
    }
}
