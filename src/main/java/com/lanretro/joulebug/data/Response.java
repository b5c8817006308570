/*
 * Holds the common fields of a server reply: meta status, notifications, privacy policy,
 * notification counts and a lifetime value. adaptTo turns the reply into another model class
 * through Gson.
 */
package com.lanretro.joulebug.data;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Response implements Serializable {
    public long lifetime;
    public Meta meta;
    public ArrayList<NotificationResponse> notifications;
    public PrivacyPolicy privacyPolicy;
    public NotificationCounts notificationCounts;

    public Response(){
        notifications = new ArrayList<>();
        // 15*60*1000 is 900000, fifteen minutes when read as milliseconds.
        lifetime = 15*60*1000;
    }

    public Object adaptTo(Class<?> clazz) {
        // Converts by a JSON round trip: this object is written to JSON with Gson and read back
        // as the requested class.
        Gson gson = new Gson();
        // Gson ignores JSON keys the target class lacks and leaves target fields absent from the
        // JSON at their defaults, so only fields with matching names carry over.
        return gson.fromJson(gson.toJson(this), clazz);
    }

    public class Meta implements Serializable{
        public int code;
        public String server_time,server_name;
        public int request_duration;
        public String message;
        public int errorCode;

        public Meta(){
            // Only message gets a default; the ints start at zero and the server strings start
            // null.
            message = "";
        }
    }

    public class PrivacyPolicy implements Serializable {
        public String policyMessage;
        public String policyURL;
    }

    public class NotificationCounts implements Serializable {
        public int total;
        public int activityFeed;
        /**
         * These annotations map the capitalized JSON keys onto the camelCase fields, while total
         * and activityFeed are read under their own field names.
         */
        @SerializedName("NotificationCenter")
        public int notificationCenter;
        @SerializedName("Leaderboard")
        public int leaderboard;
        @SerializedName("Profile")
        public int profile;
        @SerializedName("Buzz")
        public int buzz;

        /**
         * Zeros all six counters.
         */
        public void clearCounts(){
            buzz = 0;
            total =0;
            activityFeed = 0;
            notificationCenter = 0;
            leaderboard =0;
            profile =0;
        }

        /**
         * Zeros only notificationCenter and leaves total unchanged, so total 5 with
         * notificationCenter 2 becomes total 5 with notificationCenter 0.
         */
        public void clearNotificationCenter(){
            notificationCenter = 0;
        }
    }

}
