/*
 * Extends the shared content fields with redemption texts, trophy strings, modal texts and pins,
 * plus a response wrapper holding a list of badges. toString serializes every non-static field to
 * JSON with Gson, including that wrapper.
 */
package com.lanretro.joulebug.data;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

public class Badge extends BasicContent {
    public class BadgeResponse implements Serializable {
        public ArrayList<Badge> badges = new ArrayList<>();
    }

    public String contentURL = "";
    public String preRedemptionText = "";
    public String postRedemptionText = "";
    public String trophyEarned;
    public String trophyTease;
    public String trophyCaseDisplay;
    public String modalTitle = "";
    public String modalDescription = "";
    public String modalConfirmText = "";
    public ArrayList<Pin> pins;

    public BadgeResponse response = new BadgeResponse();

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
