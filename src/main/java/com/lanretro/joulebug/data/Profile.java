/*
 * Models a user or community profile as read from JSON, adding to UserCompact the memberships,
 * follow lists, feed and leaderboard settings, invite links, residences and records. Several
 * methods check against AppState.profile, the signed-in user. follow and unFollow set the
 * profile_changed preference when they edit that user's own profile, and the invite builder reads
 * that user's membership status. The status strings NotJoined and ManuallyJoined drive the
 * filtering and invite logic.
 */
package com.lanretro.joulebug.data;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.social.InviteFriendsIntent;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import util.StringUtils;

import app.main.AppState;

public class Profile extends UserCompact {
    public static final int BUZZES_INVALID = -1;


    public boolean isCredentialed;
    public  Profile organization;
    public ArrayList<Profile> followers;
    public ArrayList<Profile> following;
    public ArrayList<Profile> communityMemberships;
    public ArrayList<BasicContent> allOrganizations;
    public  FeedSettings activityFeedSettings;
    public  JoinEligibility unjoinEligibility;
    public  JoinEligibility joinEligibility;
    public boolean requiresProfileUpdate;
    public int membersCount;
    public LBSettings leaderboardSettings;
    public String inviteURL;
    public String privateInviteURL;
    public String maxVisibilityLevel;
    public String end;
    public String start;
    public String membershipStatus;
    public ActivityUserProfileInfoResponse response;
    public String description;
    public String username;

    public ArrayList<Residences> residences;
    public ImpactStats impactStats;
    public HideEligibility hideEligibility;
    public  HashMap<String, PinRecord> pins;
    public  HashMap<String, MedalRecord> medals;
    public  HashMap<String, BadgeRecord> badges;
    public NotificationSettings settings;

    /**
     * organization and allOrganizations stay null. membershipStatus starts as NotJoined, the same
     * value getCommunityMembershipStatus reports for an unknown community.
     */
    public Profile() {
        followers = new ArrayList<>();
        impactStats = new ImpactStats();
        residences = new ArrayList<>();
        following = new ArrayList<>();
        communityMemberships = new ArrayList<>();
        username = "";
        pins = new HashMap<>();
        badges = new HashMap<>();
        medals = new HashMap<>();
        settings = new NotificationSettings();
        hideEligibility = new HideEligibility();
        description = "";
        activityFeedSettings = new FeedSettings();
        unjoinEligibility = new JoinEligibility();
        joinEligibility = new JoinEligibility();
        leaderboardSettings = new LBSettings();
        inviteURL =  "";
        privateInviteURL = "";
        maxVisibilityLevel = "full";
        end = "";
        start = "";
        membershipStatus = "NotJoined";
        response = new ActivityUserProfileInfoResponse();
    }

    public Profile(String id, String contentType, int totalCount) {
        this();
        // totalCount goes into the inherited buzzes count.
        this.buzzes=totalCount;
        this.id=id;
        this.contentType=contentType;
    }

    public Profile(String id, String name) {
        this();
        this.id=id;
        this.name=name;
    }

    public void follow(Profile profile){
        // Inserts at index 0, so the most recently followed profile comes first.
        following.add(0, profile);
        // Only edits to the signed-in user's own profile set profile_changed; this.id must be
        // non-null here whenever a signed-in profile exists.
        if(AppState.profile != null && this.id.equals(AppState.profile.id))
            AppState.getPrefs().edit().putBoolean("profile_changed", true).apply();

    }
    @Override
    public boolean equals(Object o) {
        // Profiles compare by id when both ids are non-null; otherwise the inherited equality
        // decides, and hashCode follows the same id rule.
        if (o != null && o instanceof Profile) {
            Profile p = (Profile) o;
            if(id != null && p.id != null)
                return id.equals(p.id);
        }
        return super.equals(o);
    }

    public ArrayList<Profile> getChallengeEligibleCommunities(){
        ArrayList<Profile> ret = new ArrayList<>();
        if(communityMemberships != null && communityMemberships.size() > 0) {
            // The clone is a shallow copy, so removals leave communityMemberships untouched while
            // the Profile objects themselves are shared.
            ret = (ArrayList<Profile>) communityMemberships.clone();
            for (int i = 0; i < ret.size(); i++) {
                // Drops communities whose leaderboard section is disabled, and i-- keeps the loop
                // on the same index after a removal. Example: [A on, B off, C off] removes B at
                // index 1, then C shifts to index 1 and is removed too, leaving [A].
                if (!ret.get(i).leaderboardSettings.sectionEnabled) {
                    ret.remove(i);
                    i--;
                }
            }
        }

        return ret;
    }

    public String getCommunityMembershipStatus(String communityId) {
        // Returns NotJoined for a null or empty id, no memberships or no matching community;
        // otherwise it returns the first match's own status.
        if(TextUtils.isEmpty(communityId))
            return "NotJoined";

        if (communityMemberships == null || communityMemberships.isEmpty())
            return "NotJoined";

        for(Profile profile : communityMemberships){
            if (profile.id.equals(communityId)){
                return profile.membershipStatus;
            }
        }
        return "NotJoined";
    }

    public ArrayList<Profile> getFeedEligibleCommunities(){
        // There is no null check here, so communityMemberships must be non-null. The same shallow
        // clone and index step-back keep only communities whose activity feed section is enabled.
        ArrayList<Profile> ret = (ArrayList<Profile>) communityMemberships.clone();
        for(int i = 0; i < ret.size(); i++){
            if(!ret.get(i).activityFeedSettings.sectionEnabled){
                ret.remove(i);
                i--;
            }
        }

        return ret;
    }

    public Intent getInviteFriendsIntent(Activity context) {
        Profile mainProfile = AppState.profile;
        // Returns null when there is no signed-in profile or id, since membership is judged from
        // that user.
        if (mainProfile == null || mainProfile.id == null )
            return null;

        // isMember means the signed-in user manually joined this community; only then is the
        // private invite URL used, and only if it is non-empty.
        boolean isMember = mainProfile.getCommunityMembershipStatus(this.id).equals("ManuallyJoined");
        String url = this.inviteURL;
        if (isMember && StringUtils.isNotEmpty(this.privateInviteURL))
            url = this.privateInviteURL;

        int subject, body, smsBody;
        // Members get invite texts and others get share texts; both sets take the same
        // placeholders.
        if (isMember){
            subject = R.string.invite_community_email_subject;
            body = R.string.invite_community_email_body;
            smsBody = R.string.invite_community_sms_body;

        } else {
            subject = R.string.share_community_email_subject;
            body = R.string.share_community_email_body;
            smsBody = R.string.share_community_sms_body;
        }
        // In each text %1$s becomes this profile's name and APP_NAME the app name. The body and
        // SMS also replace %2$s with the chosen URL, while the subject carries no URL.
        String emailSubject = AppState.getFormattedString(subject, context, new Pair<>("%1$s", this.name), new Pair<>("APP_NAME", AppState.getString(R.string.app_name, context)));
        String emailBody = AppState.getFormattedString(body, context, new Pair<>("%1$s", this.name), new Pair<>("APP_NAME", AppState.getString(R.string.app_name, context)), new Pair<>("%2$s", url));
        String textMessage = AppState.getFormattedString(smsBody, context, new Pair<>("%1$s", this.name), new Pair<>("APP_NAME", AppState.getString(R.string.app_name, context)), new Pair<>("%2$s", url));

        InviteFriendsIntent inviteFriends = new InviteFriendsIntent(context);
        inviteFriends.setEmailContents(emailSubject, emailBody);
        inviteFriends.setSmsContents(textMessage);

        return inviteFriends.getFinalIntent();
    }

    public ArrayList<Profile> getPermanentCommunityMemberships(boolean includeSelf) {
        ArrayList<Profile> ret = new ArrayList<>();
        if(communityMemberships != null && communityMemberships.size() > 0) {
            // Keeps only ManuallyJoined memberships; among those, the one whose id equals this
            // profile's organization id stays only when includeSelf is true. this.organization
            // must be non-null once a ManuallyJoined entry is reached.
            ret = (ArrayList<Profile>) communityMemberships.clone();
            for (int i = 0; i < ret.size(); i++) {
                if (!ret.get(i).membershipStatus.equals("ManuallyJoined")) {
                    ret.remove(i);
                    i--;
                } else if (ret.get(i).id.equals(this.organization.id)) {
                    if (!includeSelf) {
                        ret.remove(i);
                        i--;
                    }
                }
            }
        }

        return ret;
    }

    @Override
    public int hashCode() {
        // Uses the id hash when an id exists, consistent with equals for profiles that have ids.
        if (id != null)
            return id.hashCode();
        return super.hashCode();
    }

    /**
     * Matches each follower by id; user must be non-null.
     */
    public boolean isFollowedByUser(Profile user){
        for (Profile profile : followers) {
            if (profile.id.equals(user.id)) {
                return true;
            }
        }
        return false;
    }

    public boolean isFollowingUser(String userId){
        for (Profile profile: following) {
            if (profile.id.equals(userId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public void unFollow(String userId){
        // Removes only the first profile with the given id. The break also ends the for-each right
        // after the removal, which avoids a ConcurrentModificationException from the iterator.
        for (Profile profile: following) {
            if (userId.equals(profile.id)) {
                following.remove(profile);
                break;
            }
        }
        if (AppState.profile != null && this.id.equals(AppState.profile.id))
            AppState.getPrefs().edit().putBoolean("profile_changed", true).apply();
    }

    /**
     * Leaderboard settings; sectionEnabled decides whether getChallengeEligibleCommunities keeps
     * the community, and strings start empty.
     */
    public class LBSettings implements Serializable {
        public int secondsBeforeNow;
        public boolean sectionEnabled;
        public String endDate, detailText, dateRangeType, startDate;
        public LBSettings(){
           endDate = detailText = dateRangeType = startDate = "";
        }
    }

    /**
     * Wrapper for a profile reply, holding lists of users, communities and teams that each start
     * empty.
     */
    public class ActivityUserProfileInfoResponse implements Serializable {
        public ArrayList<Profile> users, communities, teams;

        public ActivityUserProfileInfoResponse() {
            users = new ArrayList<>();
            communities = new ArrayList<>();
            teams = new ArrayList<>();
        }
    }

    public class HideEligibility implements Serializable {
        public boolean eligible, passwordRequired;
    }

}
