/*
 * Holds a pin's content and detail data as read from JSON, extending BasicContent with sponsors,
 * media links, a leaderboard, quantities and bonuses. Nested static classes model the detail reply
 * wrapper, the pin's eligibility status, action bonuses and sponsors. Two pins are equal when
 * their ids are equal.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Pin extends BasicContent {
    public int totalCount;
    public String contentType, sponsorId, maxVisibilityLevel, contentURL, pinThemeColor;
    public String actionDefaultText, actionLeadingText, actionTrailingText;
    public HashMap<String, Sponsor> sponsors;
    public ImpactStats yearlyImpactStats;
    public ArrayList<PinYouTube> pinYouTubes;
    public ArrayList<PinURL> pinURLs;
    public ArrayList<JBLeader> pinLeaderboard;
    public ImageSize headlinePhoto;
    public BuzzStatus eligibility;
    public PinDetailDataResponse response;
    public ArrayList<PinQuantity> quantities;
    public ArrayList<ActionBonus> contentBonuses;

    /**
     * Every reference field except maxVisibilityLevel starts non-null, so unset values read as
     * empty strings, empty collections or default objects.
     */
    public Pin() {
        contentType = "";
        headlinePhoto = new ImageSize();
        eligibility = new BuzzStatus();
        sponsorId = "";
        sponsors = new HashMap<>();
        contentURL = "";
        pinYouTubes = new ArrayList<>();
        pinURLs = new ArrayList<>();
        pinLeaderboard = new ArrayList<>();
        pinThemeColor = "";
        yearlyImpactStats = new ImpactStats();
        quantities = new ArrayList<>();
        actionDefaultText = "";
        actionLeadingText = "";
        actionTrailingText = "";
        contentBonuses=new ArrayList<>();
        response = new PinDetailDataResponse();
    }

    @Override
    public boolean equals(Object o) {
        // Pins compare by the inherited id field; any other object falls back to BasicContent's
        // equality.
        if (o != null && o instanceof Pin) {
            Pin p = (Pin) o;
            return p.id.equals(id);
        }
        return super.equals(o);
    }

    public static class PinDetailDataResponse implements Serializable {
        /**
         * Wrapper for a detail reply; pins holds the returned pins and starts empty.
         */
        public ArrayList<Pin> pins;

        public PinDetailDataResponse() {
            pins = new ArrayList<>();
        }
    }

    public static class BuzzStatus implements Serializable {
        public boolean eligible, passwordRequired;
        /**
         * Strings default to empty and both booleans to false, so a fresh status reads as not
         * eligible.
         */
        public String detailedReason = "", status = "", shortReason = "";
    }

    public static class ActionBonus implements Serializable {
        public String actionType, description, id, themeColor, name, shortName;
        public double bonusValue, maxBonusValue;
        public ArrayList<ImageSize> backgroundImage, imageSizes;

        /**
         * Only imageSizes is created; backgroundImage stays null unless set.
         */
        public ActionBonus() {
            imageSizes = new ArrayList<>();
        }
    }
    
    public static class Sponsor implements Serializable{
        public String name,description;
        public ArrayList<ImageSize> imageSizes;

        public Sponsor() {
            // name and description start empty and the image list starts empty, so a sponsor with
            // no data has no nulls.
            name = description = "";
            imageSizes = new ArrayList<>();
        }
    }
}
