/*
 * Wraps a feed reply whose response holds grouped feeds, read from the JSON key activity-groups,
 * and a flat list of activities. Both lists start empty, and toString renders the whole object as
 * JSON with Gson.
 */
package com.lanretro.joulebug.data;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FeedResponse extends Response {
    public ActivityGroups response = new ActivityGroups();

    public class ActivityGroups {
        @SerializedName("activity-groups")
        public ArrayList<UserFeed> activityGroups = new ArrayList<>();
        public ArrayList<BuzzData> activities = new ArrayList<>();

        public ActivityGroups() {
        }
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
