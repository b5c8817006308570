/*
 * Holds a user's notification switches, the two main flags and per-category push toggles, and both
 * classes print themselves as JSON through Gson's toJson.
 */
package com.lanretro.joulebug.data;

import com.google.gson.Gson;

import java.io.Serializable;

public class NotificationSettings implements Serializable {
    public boolean allowPush, allowInfoAlerts;
    public PushTypes pushTypeEnabled = new PushTypes();


    public class PushTypes implements Serializable {
        public boolean general, community, challenge, social;

        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public String toString() {
        return new Gson().toJson(this);
    }
}
