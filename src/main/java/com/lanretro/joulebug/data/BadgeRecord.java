/*
 * Records an awarded badge, which counts as redeemed once redeemedAt is non-null.
 */
package com.lanretro.joulebug.data;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import app.main.AppState;
import app.main.AppUtils;

/**
 * Redeemable award
 */
public class BadgeRecord extends GameRecord {
    private Badge content;
    private String redeemedAt;

    public Badge getBadge(){
        // Uses the AppState copy looked up by id, else the embedded badge.
        Badge badge = AppState.findBadge(content.id);
        return badge==null ? content : badge;
    }

    public String getRedeemedAt(){
        return redeemedAt;
    }

    public void redeem(){
        // Stamped before caching so the written profile JSON includes it.
        redeemedAt = new DateTime(DateTimeZone.UTC).toString();
        AppUtils.writeCacheFile(AppState.profile.toString(),
                "profile.json");
    }

    public boolean isRedeemed() {
        return redeemedAt!=null;
    }
}
