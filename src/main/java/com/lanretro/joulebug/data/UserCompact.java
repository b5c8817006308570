/*
 * Extends UserMicro with counters, connected-account flags, a headline and a nested Contact, all
 * public fields with zero, false or empty defaults. Two helpers combine the flags: hasOAuth checks
 * microsoft or okta, and isSocial checks facebook or twitter.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;

/*
* Extended user details: score, social stats and contact info.
* */

public class UserCompact extends UserMicro {
    public int score = 0;

    public int buzzes = 0;
    public int badgeTotal = 0;
    public int pinTotal = 0;
    public int medalTotal = 0;

    public boolean facebook = false;
    public boolean twitter = false;
    public boolean yammer = false;
    public boolean slack = false;
    public boolean google = false;
    public boolean fitbit = false;

    public boolean microsoft = false;
    public boolean okta = false;
    public boolean slackChannelAvailable = false;

    public String headline = "";
    public Contact contact = new Contact();

    public UserCompact() {

    }

    public boolean hasOAuth() {
        return microsoft || okta;
    }

    /**
     * Same result as UserMicro: only Active or Suspended users are followable.
     */
    @Override
    public boolean isFollowable() {
        return super.isFollowable();
    }

    public boolean isSocial() {
        return facebook || twitter;
    }

    /**
     * Inner class whose ids and email default to empty strings.
     */
    public class Contact implements Serializable {
        public String twitterId = "";
        public String facebookId = "";
        public String email = "";
    }
}
