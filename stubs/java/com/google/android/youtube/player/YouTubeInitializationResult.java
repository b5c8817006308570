// Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar), which no served package provides.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING
}
