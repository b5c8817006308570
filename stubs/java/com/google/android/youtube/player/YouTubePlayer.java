// Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar), which no served package provides.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    void loadVideo(String videoId);

    void play();

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
    }
}
