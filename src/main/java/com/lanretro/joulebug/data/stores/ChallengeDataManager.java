/*
 * Keeps a process-wide, static list of challenges and the parsed response that wrapped them, saved
 * as "challenges.json" in the app cache. initCache fills the list from that file only while the
 * list is empty. updateChallengeData parses new JSON and either replaces the list or merges it by
 * id, then rewrites the cache file. activeChallengesForPinId filters whatever list is current. All
 * state is static and shared, and the list can be null after a failed cache load, so readers check
 * for null.
 */
package com.lanretro.joulebug.data.stores;

import com.lanretro.joulebug.data.Challenge;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

import org.joda.time.DateTime;

import app.main.AppState;
import app.main.AppUtils;

public class ChallengeDataManager {

    private static final String TAG = "ChallengeDataManager";

    /**
     * Serialised to the cache file after each successful update; its response.challenges is what
     * initCache later restores.
     */
    private static Challenge mChallengeResponse;
    public static ArrayList<Challenge> mChallenges = new ArrayList<>();
    /**
     * Set at the end of every updateChallengeData call, including calls whose parse fails or
     * yields no challenge list.
     */
    public static DateTime dateLastUpdated;

    public static ArrayList<Challenge> activeChallengesForPinId(String pinId) {
        ArrayList<Challenge> activeChallenges = new ArrayList<>();

        // A failed cache load leaves the list null, and callers then get an empty list instead of
        // an exception.
        if (mChallenges == null) {
            return activeChallenges;
        }

        for (Challenge c : ChallengeDataManager.mChallenges) {
            // A challenge counts as active only when all three checks pass: it has started, the
            // user is in it, and it is available for the given pin id.
            if (c.isChallengeStarted() &&
                c.isUserInChallenge() &&
                c.isAvailableForPinId(pinId)
            ) {
                activeChallenges.add(c);
            }
        }

        return activeChallenges;
    }

    /**
     * Returns true when challenges are already in memory or were read from the cache file. Returns
     * false when the file is missing or unreadable, or when it holds no challenge list.
     */
    public static boolean initCache() {
        boolean success = false;
        if (mChallenges == null) {
            mChallenges = new ArrayList<>();
        }

        // The file is read only while the list is empty, so a non-empty list already in memory is
        // not replaced by cached data.
        if (mChallenges.isEmpty()) {
            AppState.logDebugMessage(TAG, "Checking cached challenge data.");
            File cacheFile;
            cacheFile = AppUtils.getCacheFile("challenges.json");
            if (cacheFile != null && cacheFile.exists()) {
                try {
                    Challenge cached = AppUtils.readJson(Challenge.class, cacheFile);
                    if (
                        cached != null &&
                        cached.response != null &&
                        cached.response.challenges != null
                    ) {
                        mChallenges = cached.response.challenges;
                        mChallengeResponse = cached;
                        success = true;
                        AppState.logDebugMessage(TAG, "Challenge data loaded from cache.");
                    } else {
                        // Null, not empty, marks a failed load; the next initCache call recreates
                        // an empty list and tries the file again.
                        mChallenges = null;
                        AppState.logDebugMessage(TAG, "Failed to load challenge data loaded from cache.");
                    }
                } catch (Exception e) {
                    mChallenges = null;
                    AppState.recordException(e);
                }
            }
        } else {
            success = true; // No need to init cache, already have challenges
        }

        return success;
    }

    /**
     * Merges by id. Each incoming challenge replaces, in place, every existing entry with the same
     * non-null id, and is otherwise appended. For example, old [A1, B] merged with new [A2, C]
     * gives [A2, B, C]. Incoming entries with a null id are always appended.
     */
    private static void mergeChallenges(Challenge newResponse, ArrayList<Challenge> newChallenges) {
        if (mChallenges == null) {
            mChallenges = new ArrayList<>();
        }
        // All set and add calls go to this copy, so the loop over mChallenges is not changed while
        // it runs.
        ArrayList<Challenge> oldChallenges = new ArrayList<>(mChallenges);
        for (Challenge c : newChallenges) {
            boolean exists = false;
            int i = 0;
            for (Challenge old_c : mChallenges) {
                if (old_c.id != null && c.id != null && old_c.id.equals(c.id)) {
                    oldChallenges.set(i, c);
                    exists = true;
                }
                i++;
            }

            if (!exists) {
                oldChallenges.add(c);
            }
        }

        mChallenges = oldChallenges;
        if (mChallengeResponse == null || mChallengeResponse.response == null) {
            mChallengeResponse = newResponse; // We don't have any data to update. Just set it in the response.
        } else {
            // The stored response is given the merged list, so the cache file written next holds
            // the merged challenges.
            mChallengeResponse.response.challenges = oldChallenges;
        }
    }

    /**
     * Parses watermark as a Challenge JSON response. When replace is true the new list replaces
     * the old one; when it is false the new list is merged by id. Either way the stored response
     * is then written to challenges.json. Exceptions are recorded, not thrown.
     */
    public static void updateChallengeData(String watermark, boolean replace) {
        try {
            Challenge response = AppUtils.parseJson(Challenge.class,  watermark, true);
            if (
                    response != null &&
                            response.response != null &&
                            response.response.challenges != null
            ) {
                ArrayList<Challenge> cs = response.response.challenges;
                if (replace) {
                    mChallengeResponse = response;
                    mChallenges = cs;
                    AppUtils.writeCacheFile(new Gson().toJson(mChallengeResponse), "challenges.json");
                } else {
                    // mergeChallenges copies the current list, treating a null list as empty.
                    mergeChallenges(response, cs);
                    AppUtils.writeCacheFile(new Gson().toJson(mChallengeResponse), "challenges.json");
                }

                AppState.logDebugMessage(TAG, "Successfully updated challenge data information.");
            }
        } catch (Exception e) {
            AppState.recordException(e);
        }

        // Runs even when parsing failed, so the timestamp marks the last attempt rather than the
        // last successful update.
        dateLastUpdated = DateTime.now();
    }
}
