/*
 * Models a challenge with its rules, prizes, teams and scores, and adds the logic screens use with
 * it. Theme filtering resolves contentFilterType against the categories and pins in
 * AppState.newGameData, and isAvailableForPinId builds on that. The invite and recruit methods
 * fill string-resource templates and launch Android intents. Dates parsed through DateParser
 * decide the status text, and the leader helpers search the leaderboard list for team entries.
 * Challenges sort by descending end date and compare equal by id.
 */
package com.lanretro.joulebug.data;

import android.app.Activity;
import android.content.Intent;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.InviteUsersActivity;
import com.lanretro.joulebug.activity.MilestoneActivity;
import com.lanretro.joulebug.social.InviteFriendsIntent;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;

import app.main.AppState;
import app.main.AppUtils;

import util.StringUtils;

import time.DateParser;

public class Challenge extends Response implements Comparable<Challenge> {
	/**
	 * Resolved once, when the class is initialized, using AppState.appContext at that moment;
	 * later locale or context changes do not update it.
	 */
	private static final String YOU_EARNED_A_PRIZE = AppState.getString(R.string.you_earned_a_prize,
			AppState.appContext);

	public enum ScoringType {
		basicAggregate,
		basicAverage,
		movingAverage
	}

	public final static String RULES_TYPE_GOALS = "Goals";
	public final static String RULES_TYPE_PHOTO = "Photo";
	public final static String RULES_TYPE_COMPETITIVE = "Competitive";

	public final static String CHALLENGE_UNIT_USER = "User";
	/**
	 * Compared case-insensitively with challengeUnit by isChallengeUnitTeam.
	 */
	public final static String CHALLENGE_UNIT_TEAM = "Team";

	public final static String CHALLENGE_TEAM_CREATION_ENABLED  = "enabled";

    /**
     * Matched case-insensitively against contentFilterType by the theme methods.
     */
    public final static String CONTENT_FILTER_TYPE_PINS = "pins";
    public final static String CONTENT_FILTER_TYPE_CATEGORIES = "categories";

	public class ChallengeResponse implements Serializable {
		public ArrayList<Challenge> challenges = new ArrayList<>();
	}

	public class Info implements Serializable {
		public ArrayList<ImageSize> imageSizes = new ArrayList<>();
		public String description = "";
		public String name = "";
		public String url = "";
	}

	public String id;
	public String name;
	public String shortName;
	public String description;
	public String contentType;

	public String maxVisibilityLevel = "full";

	public String startDate;
	public String endDate;

	public Info rulesInfo = new Info();
	public Info howToWinInfo = new Info();
	public Info basicsInfo = new Info();

	public String infoURL;
	public String inviteURL;
	public String inviteCode;
	public String privateInviteURL = "";
    public Profile sponsoringCommunity;
    /**
     * Starts empty so isUserInChallenge can compare it without a null check when no status was
     * set.
     */
    public String participationStatus = "";
	public String prizeSelectionType;
	public String rulesType;
	public ArrayList<String> contentFilterPins;
	public ArrayList<String> contentFilterCategories;
    public String contentFilterType;
    public String contentFilterText;
    public ArrayList<ImageSize> contentFilterIcon;
    public ArrayList<ImageSize> selectedIcon;
    public ArrayList<ImageSize> unselectedIcon;
	public ArrayList<Info> sponsorsInfo =  new ArrayList<>(5);

	public ImpactStats impactStats;
	public String challengeUnit;
	public String teamCreation;
	public int minimumTeamSize;
	public boolean canDisplayLeaderboard;
	public GoalSummary goalSummary;
	public JoinEligibility joinEligibility = new JoinEligibility();
	public ChallengeTeam joinedTeam;
	public int recruitmentBonus;

	public ArrayList<NotificationPictureData> prizeMessages = new ArrayList<>();
	public ArrayList<Prize> prizes = new ArrayList<>();
    public ArrayList<ImageSize> imageSizes;
	public ImageSize headlinePhoto;
	public boolean isOrgChallenge;
	public ScoringType scoringType;

	//Milestones
	public boolean prizesAwarded;

	public boolean isInvited;
    public ChallengeResponse response = new ChallengeResponse();

	public ArrayList<Medal> earnedMedals = new ArrayList<>();

	public int score;
	public int pinTotal;
	public int buzzes;
	public int badgeTotal;
	public int membersCount;

	public ArrayList<ChallengeTeam> teams = new ArrayList<>();

	/**
	 * Searched by the two leader methods; each entry's item carries the id and score they read.
	 */
	public final ArrayList<JBLeader> leaderboard = new ArrayList<>();
    public boolean isChallengeUnitTeam() {
        // Case-insensitive, so Team, team or TEAM all match; a null unit returns false.
        return (challengeUnit!=null && challengeUnit.equalsIgnoreCase(CHALLENGE_UNIT_TEAM));
    }


	/**
	 * Only the categories filter yields anything: categories of AppState.newGameData whose id is
	 * listed in contentFilterCategories, in game-data order. Any other filter type gives an empty
	 * list.
	 */
	public ArrayList<CategoryData> cachedCategoriesForTheme() {
		ArrayList<CategoryData> themeCategories = new ArrayList<CategoryData>();

		if (contentFilterType != null && contentFilterType.equalsIgnoreCase(CONTENT_FILTER_TYPE_CATEGORIES)) {
			for (CategoryData category : AppState.newGameData.categories) {
				if (contentFilterCategories.contains(category.id)) {
					themeCategories.add(category);
				}
			}
		}

		return themeCategories;
	}

	/**
	 * Returns an empty list when the filter type or game data is missing. In pins mode it takes
	 * every listed pin from all categories; in categories mode it takes every pin of each listed
	 * category. Order follows categories, then pins, and List.contains drops a pin equal to one
	 * already taken. Example: filter categories [c2] with c1{p1}, c2{p2,p3} gives [p2,p3].
	 */
	public ArrayList<Pin> cachedPinsForTheme() {
		ArrayList<Pin> themePins = new ArrayList<Pin>();

		if ((contentFilterType != null) && (AppState.newGameData != null) && (AppState.newGameData.categories != null)) {
			if (contentFilterType.equalsIgnoreCase(CONTENT_FILTER_TYPE_PINS)) {
				for (CategoryData category : AppState.newGameData.categories) {
					for (Pin pin : category.pins) {
						 if (contentFilterPins.contains(pin.id) && !themePins.contains(pin)) {
							themePins.add(pin);
						}
					}
				}
			} else if (contentFilterType.equalsIgnoreCase(CONTENT_FILTER_TYPE_CATEGORIES)) {
				for (CategoryData category : AppState.newGameData.categories) {
					 if (contentFilterCategories.contains(category.id)) {
						 for (Pin pin : category.pins) {
							 if (!themePins.contains(pin)) {
								 themePins.add(pin);
							 }
						 }
					}
				}
			}
		}

		return themePins;
	}


	public boolean allPinsAvailable() {
		// A null or empty filter type means the challenge is not restricted to a theme.
		if ((contentFilterType == null) || (contentFilterType.length() == 0)) {
			 return true;
		}
		return false;
	}


	/**
	 * Unrestricted challenges accept any pin id; otherwise the theme pin list is rebuilt on each
	 * call and scanned in full for a matching id.
	 */
	public boolean isAvailableForPinId(String pinId) {
		if (allPinsAvailable()) {
			return true;
		} else {
			boolean found = false;
			for (Pin pin : cachedPinsForTheme()) {
				if (pin.id.equals(pinId)) {
					found = true;
				}
			}

			return found;
		}
	}


	public Intent getInviteFriendsIntent(Activity activity) {
		// The private invite link wins whenever it has text; otherwise the public inviteURL is
		// used.
		String url = StringUtils.hasText(privateInviteURL) ? privateInviteURL : inviteURL;

		ChallengeTeam team = getUserTeam();
		String emailBody;
		// Template choice is ordered: a joined team first, then plain membership, else the share
		// wording; the same order picks the subject and SMS templates.
		if (team != null) {
			emailBody = AppState.getString(R.string.invite_team_challenge_email_body, activity);
			emailBody = emailBody.replace("TEAM_NAME", team.name);
		} else if (isUserInChallenge()){
			emailBody = AppState.getString(R.string.invite_challenge_email_body, activity);
		} else {
			emailBody = AppState.getString(R.string.share_challenge_email_body, activity);
		}

		// String.replace substitutes every literal occurrence; a placeholder absent from the
		// chosen template leaves it unchanged.
		emailBody = emailBody.replace("APP_NAME", AppState.getString(R.string.app_name, activity));
		emailBody = emailBody.replace("DOWNLOAD_URL", AppState.getString(R.string.app_download_url, activity));
		emailBody = emailBody.replace("CHALLENGE_NAME", name);
		emailBody = emailBody.replace("CHALLENGE_INVITE_URL", url);

		// Builds the deep link from the challenge id, the challenges path segment and the prefix
		// resource; only the email body receives it.
		DeepLink deepLink = new DeepLink(id,
				"challenges",
				AppState.getString(R.string.deeplink_uri_prefix, activity));
		emailBody = emailBody.replace("CHALLENGE_DEEP_LINK_URL", deepLink.toString());

		String emailSubject;
		if (team != null) {
			emailSubject = AppState.getString(R.string.invite_team_challenge_email_subject, activity);
		} else if (isUserInChallenge()){
			emailSubject = AppState.getString(R.string.invite_challenge_email_subject, activity);
		} else {
			emailSubject = AppState.getString(R.string.share_challenge_email_subject, activity);
		}
		emailSubject = emailSubject.replace("APP_NAME", AppState.getString(R.string.app_name, activity));

		String smsBody;
		if (team != null) {
			smsBody = AppState.getString(R.string.invite_team_challenge_sms_body, activity);
			smsBody = smsBody.replace("TEAM_NAME", team.name);
		} else if (isUserInChallenge()){
			smsBody = AppState.getString(R.string.invite_challenge_sms_body, activity);
		} else {
			smsBody = AppState.getString(R.string.share_challenge_sms_body, activity);

		}
		smsBody = smsBody.replace("CHALLENGE_NAME", name);
		smsBody = smsBody.replace("CHALLENGE_INVITE_URL", url);
		smsBody = smsBody.replace("APP_NAME", AppState.getString(R.string.app_name, activity));
		smsBody = smsBody.replace("DOWNLOAD_URL", AppState.getString(R.string.app_download_url, activity));

		InviteFriendsIntent inviteFriendsIntent = new InviteFriendsIntent(activity);
		inviteFriendsIntent.setEmailContents(emailSubject, emailBody);
		inviteFriendsIntent.setSmsContents(smsBody);

		return inviteFriendsIntent.getFinalIntent();
	}


	public String getDateStatus() {
		StringBuilder dateText;

		// Finished is checked first, so once the end date passes the text shows that date as
		// MM/dd/yy. Before the start it counts down to the start, otherwise to the end.
		if(isChallengeFinished()){
			dateText = new StringBuilder(AppState.getString(R.string.challenge_ended_on, AppState.appContext));
			dateText.append(AppUtils.formatDate(this.endDate, "MM/dd/yy"));
		}

		else if (!isChallengeStarted()){
			dateText = new StringBuilder(AppState.getString(R.string.challenge_begins_in, AppState.appContext));
			dateText.append(AppUtils.formatTimeUntil(new DateTime(this.startDate)));
		}

		else {
			dateText = new StringBuilder(AppState.getString(R.string.challenge_ends_in, AppState.appContext));
			dateText.append(AppUtils.formatTimeUntil(new DateTime(this.endDate)));
		}

		return dateText.toString();
	}

	public boolean isUserInChallenge() {
		// Exact, case-sensitive match on the status joined.
		return participationStatus.equals("joined");
	}


	/**
	 * Considers only team challenges with a non-empty leaderboard, otherwise returns null.
	 * Starting from the first entry, it replaces the leader only on a strictly higher score, so
	 * ties keep the earlier entry: scores [5, 9, 9] return the second.
	 */
	public JBLeader getTopScoringTeamAsLeader() {
		JBLeader leader = null;

		if (isChallengeUnitTeam() && !leaderboard.isEmpty()) {
			leader = leaderboard.get(0);
			for (JBLeader item : leaderboard) {
				if (item.item.score > leader.item.score) {
					leader = item;
				}
			}
		}

		return leader;
	}

	/**
	 * Null unless this is a team challenge, the leaderboard has entries and the user has a joined
	 * team; the scan does not stop early, so the last entry with the team's id is returned.
	 */
	public JBLeader getUserTeamAsLeader() {
		JBLeader leader = null;

		if (isChallengeUnitTeam() && !leaderboard.isEmpty()) {
			ChallengeTeam team = getUserTeam();
			if (team != null) {
				for (JBLeader item : leaderboard) {
					if (item.item.id.equals(team.id)) {
						leader = item;
					}
				}

			}
		}

		return leader;
	}


	public ChallengeTeam getUserTeam() {
		return joinedTeam;
	}



	public boolean isChallengeFinished() {
		// Finished means the parsed end date lies before the current time; isChallengeStarted
		// applies the same test to the start date.
		return DateParser.getInstance().parse(endDate).isBefore(System.currentTimeMillis());
	}

	public boolean isChallengeStarted() {
		return DateParser.getInstance().parse(startDate).isBefore(System.currentTimeMillis());
	}

	public void startRecruitFriendsActivity(Activity activity) {
		// Does nothing once the challenge has finished.
		if (isChallengeFinished())
			return;

		// If the user neither follows nor is followed by any other user
		if ((AppState.profile != null) && (AppState.profile.following.isEmpty()) && (AppState.profile.followers.isEmpty())) {
			// A user with neither followers nor followings gets the share intent directly;
			// everyone else, including when no profile is loaded, goes to InviteUsersActivity with
			// this challenge attached.
			Intent inviteFriendsIntent = getInviteFriendsIntent(activity);
			if (inviteFriendsIntent != null){
				activity.startActivity(inviteFriendsIntent);
			}
		}
		else {
			Intent intent = new Intent(activity, InviteUsersActivity.class);
			intent.putExtra("challenge", this);
			activity.startActivity(intent);
		}
	}

	public Boolean goalsExists(){
		// False when there is no goal summary; otherwise the summary decides.
		if(goalSummary!=null){
			return goalSummary.goalsExists();
		}
		return false;
	}

	@Override
	public Object adaptTo(Class classzz){
		Object adaptedObject=super.adaptTo(classzz);
		// Class identity test, so only an exact Profile result gets the Challenge content type,
		// set after the superclass has built it.
		if(classzz==Profile.class){
			((Profile) adaptedObject).contentType="Challenge";
		}
		return adaptedObject;
	}



	@Override
	public String toString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}

    @Override
    public int compareTo(Challenge challenge) {
        // A challenge ending later compares as smaller and so sorts ahead of one ending earlier.
        int result = DateParser.getInstance().parse(this.endDate)
                .compareTo(DateParser.getInstance().parse(challenge.endDate));

        // Inverse for descending order.
        result *= -1;

        return result;
    }

    public void displayPrizeMilestone(Activity activity) {
        ArrayList<NotificationResponse> milestoneNotifications = new ArrayList<>();
        // Each prize message becomes one notification with its name as title, its description as
        // message, the same image-size list and an upper-cased prize header.
        for (NotificationPictureData data : prizeMessages) {
            NotificationResponse milestoneNotification = new NotificationResponse();
            milestoneNotification.content = new NotificationContent();
            milestoneNotification.content.subjectPictureData = new NotificationPictureData();
            milestoneNotification.content.title = data.name;

            milestoneNotification.content.headerText = YOU_EARNED_A_PRIZE.toUpperCase(Locale.getDefault());
            milestoneNotification.content.message = data.description;
            milestoneNotification.content.imageSizes = data.imageSizes;
            milestoneNotifications.add(milestoneNotification);
        }

        // No activity starts when there are no prize messages.
        if (milestoneNotifications.size() > 0) {
            Intent intent = new Intent(activity, MilestoneActivity.class);
            intent.putExtra("milestoneNotificationsGroupTitle", name);
            intent.putExtra("milestoneNotifications", milestoneNotifications);
            activity.startActivity(intent);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two challenges with non-null ids are equal exactly when the ids match; if either id is
        // null the superclass equality decides.
        if (o instanceof Challenge && this.id != null && ((Challenge) o).id != null)
            return this.id.equals(((Challenge) o).id);
        return super.equals(o);
    }
}
