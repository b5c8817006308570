/*
 * Models a challenge as returned by the server, and also acts as a container for a list of
 * challenges under response.challenges. Its methods derive state from the raw fields. Start and
 * end strings are parsed through DateParser to decide whether the challenge has started or
 * finished, and getDateStatus turns that into a localized label. The content filter fields select
 * which pins cached in AppState.newGameData belong to the challenge. Equality follows the id, and
 * ordering puts the latest end date first.
 */
package com.lanretro.joulebug.data;

import com.lanretro.joulebug.R;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.joda.time.DateTime;

import app.main.AppState;
import app.main.AppUtils;

import time.DateParser;

public class CreateChallengeResponse extends Response implements Comparable<CreateChallengeResponse> {
    public static final String CONTENT_FILTER_TYPE_CATEGORIES = "categories";
    public static final String CONTENT_FILTER_TYPE_PINS = "pins";
    public int badgeTotal;
    public int buzzes;
    public String challengeUnit;
    public ArrayList<String> contentFilterCategories;
    public ArrayList<ImageSize> contentFilterIcon;
    public ArrayList<String> contentFilterPins;
    public String contentFilterText;
    public String contentFilterType;
    public String contentType;
    public String description;
    public String endDate;
    public ArrayList<Medal> earnedMedals = new ArrayList<>();
    public String id;
    public ImageSize headlinePhoto;
    public String infoURL;
    public String inviteCode;
    public String inviteURL;
    public String maxVisibilityLevel = "full";
    public int membersCount;
    public int minimumTeamSize;
    public String name;
    public int pinTotal;
    /**
     * Declared final, so code in this class can fill the list but not reassign it.
     */
    public final ArrayList<JBLeader> leaderboard = new ArrayList<>();
    public ArrayList<Prize> prizes = new ArrayList<>();
    public boolean prizesAwarded;
    public int recruitmentBonus;
    public ArrayList<ImageSize> selectedIcon;
    public String shortName;
    public String startDate;
    public String teamCreation;
    public ArrayList<ImageSize> unselectedIcon;
    public Profile sponsoringCommunity;
    public int score;
    public String rulesType;
    public ArrayList<ImageSize> imageSizes;
    public ChallengeTeam joinedTeam;
    public GoalSummary goalSummary;
    public ImpactStats impactStats;
    /**
     * These holders start non-null, so reads through them need no null check on an instance built
     * by this constructor.
     */
    public JoinEligibility joinEligibility = new JoinEligibility();
    public Info howToWinInfo = new Info();
    public Info rulesInfo = new Info();
    public Info basicsInfo = new Info();
    public ArrayList<Info> sponsorsInfo = new ArrayList<>(5);
    public String privateInviteURL = "";
    public ChallengeResponse response = new ChallengeResponse();
    /**
     * Empty by default; isUserInChallenge compares it with "joined".
     */
    public String participationStatus = "";

    public class Info implements Serializable {
        public String description = "";
        public String name = "";
        public ArrayList<ImageSize> imageSizes = new ArrayList<>();
        public String url = "";

        public Info() {
        }
    }

    public class ChallengeResponse implements Serializable {
        public ArrayList<CreateChallengeResponse> challenges = new ArrayList<>();

        public ChallengeResponse() {
        }
    }

    @Override
    public Object adaptTo(Class cls) {
        Object adaptTo = super.adaptTo(cls);
        // Only adapting to Profile changes anything: the base result is cast to Profile and tagged
        // with content type Challenge. Other targets get the base result unchanged.
        if (cls == Profile.class) {
            ((Profile) adaptTo).contentType = "Challenge";
        }
        return adaptTo;
    }

    /**
     * A null or empty filter type means every pin counts toward the challenge.
     */
    public boolean allPinsAvailable() {
        String str = this.contentFilterType;
        return str == null || str.length() == 0;
    }

    /**
     * Builds the challenge's pin list only from the game data already cached in AppState, not from
     * the network. With type pins, it keeps each pin whose id is in contentFilterPins. With type
     * categories, it keeps all pins of each category whose id is in contentFilterCategories. The
     * type is matched case-insensitively, and a null or unknown type gives an empty list.
     */
    public ArrayList<Pin> cachedPinsForTheme() {
        ArrayList<Pin> arrayList;
        if (this.contentFilterType != null) {
            arrayList = new ArrayList<>();
            if (this.contentFilterType.equalsIgnoreCase("pins")) {
                Iterator categoryIterator = AppState.newGameData.categories.iterator();
                while (categoryIterator.hasNext()) {
                    Iterator pinIterator = ((CategoryData) categoryIterator.next()).pins.iterator();
                    while (pinIterator.hasNext()) {
                        Pin pin = (Pin) pinIterator.next();
                        // The duplicate check uses Pin.equals, so whether a pin listed under two
                        // categories appears once depends on how Pin defines equality.
                        if (this.contentFilterPins.contains(pin.id) && !arrayList.contains(pin)) {
                            arrayList.add(pin);
                        }
                    }
                }
            } else if (this.contentFilterType.equalsIgnoreCase("categories")) {
                Iterator categoryIterator = AppState.newGameData.categories.iterator();
                while (categoryIterator.hasNext()) {
                    CategoryData categoryData = (CategoryData) categoryIterator.next();
                    if (this.contentFilterCategories.contains(categoryData.id)) {
                        Iterator pinIterator = categoryData.pins.iterator();
                        while (pinIterator.hasNext()) {
                            Pin pin = (Pin) pinIterator.next();
                            if (!arrayList.contains(pin)) {
                                arrayList.add(pin);
                            }
                        }
                    }
                }
            }
        } else {
            arrayList = new ArrayList<>();
        }
        return arrayList;
    }

    @Override
    public boolean equals(Object obj) {
        // Two challenges that both have ids are equal exactly when the ids match. If either id is
        // null, the superclass decides.
        if ((obj instanceof CreateChallengeResponse) && this.id != null && ((CreateChallengeResponse) obj).id != null) {
            return this.id.equals(((CreateChallengeResponse) obj).id);
        }
        return super.equals(obj);
    }

    /**
     * Chooses one of three labels: "ended on" with the end date as MM/dd/yy, "begins in" with a
     * countdown to the start, or "ends in" with a countdown to the end. Finished is checked first,
     * so a challenge past its end reads as ended even though it has also started.
     */
    public String getDateStatus() {
        StringBuilder sb;
        if (isChallengeFinished()) {
            sb = new StringBuilder(AppState.getString(R.string.challenge_ended_on, AppState.appContext));
            sb.append(AppUtils.formatDate(this.endDate, "MM/dd/yy"));
        } else if (!isChallengeStarted()) {
            sb = new StringBuilder(AppState.getString(R.string.challenge_begins_in, AppState.appContext));
            sb.append(AppUtils.formatTimeUntil(new DateTime(this.startDate)));
        } else {
            sb = new StringBuilder(AppState.getString(R.string.challenge_ends_in, AppState.appContext));
            sb.append(AppUtils.formatTimeUntil(new DateTime(this.endDate)));
        }
        return sb.toString();
    }

    public ChallengeTeam getUserTeam() {
        return this.joinedTeam;
    }

    public boolean isChallengeFinished() {
        // Compares the parsed end instant with the current time in milliseconds. At the exact end
        // instant isBefore is false, so the challenge does not yet count as finished.
        return DateParser.getInstance().parse(this.endDate).isBefore(System.currentTimeMillis());
    }

    public boolean isChallengeStarted() {
        // Uses the same strict comparison as isChallengeFinished, applied to the start date.
        return DateParser.getInstance().parse(this.startDate).isBefore(System.currentTimeMillis());
    }

    public boolean isUserInChallenge() {
        // Exact, case-sensitive match; the empty default reads as not joined.
        return this.participationStatus.equals("joined");
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    /** Sorts challenges by end date, latest first. */
    @Override
    public int compareTo(CreateChallengeResponse createChallengeResponse) {
        // Negates the ascending end-date comparison, so a challenge ending later compares as
        // smaller and sorts first.
        return Integer.valueOf(DateParser.getInstance().parse(this.endDate).compareTo(DateParser.getInstance().parse(createChallengeResponse.endDate))).intValue() * -1;
    }
}
