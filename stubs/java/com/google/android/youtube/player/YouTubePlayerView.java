// Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar), which no served package provides.
// Nothing is rendered: when the YouTube app is present the view hands out a player that records
// what it is asked to play in the local log (tag "YouTubePlayer"); otherwise initialization fails.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    /**
     * Any context is accepted, whereas the library's view needs a YouTubeBaseActivity and throws
     * otherwise.
     */
    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(getContext());
        if (result == YouTubeInitializationResult.SUCCESS) {
            listener.onInitializationSuccess(this, new LoggingPlayer(), false);
        } else {
            listener.onInitializationFailure(this, result);
        }
    }

    private static final class LoggingPlayer implements YouTubePlayer {
        private String videoId;

        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
            Log.i("YouTubePlayer", "loadVideo: " + videoId);
        }

        @Override
        public void play() {
            Log.i("YouTubePlayer", "play: " + videoId);
        }
    }
}
