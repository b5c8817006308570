/*
 * Plays the YouTube video whose id arrives in the "videoid" extra. When the YouTube API service is
 * not available, it instead hands the embed URL to another app through ACTION_VIEW and closes.
 * Otherwise the YouTubePlayerView is initialized with this activity as its listener, and the
 * success callback loads and plays the id. Each stop logs the id to analytics.
 */
package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lanretro.joulebug.R;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import app.dialog.EventParams;
import app.main.AppState;
import util.StringUtils;
import app.video.BaseVideoActivity;

public class VideoActivity extends BaseVideoActivity {
    /**
     * Starts empty, so without the extra the player is never initialized and analytics logs an
     * empty content_url.
     */
    private String videoId = "";

    private void setupPlayer() {
        String videoUrl = null;
        if (getIntent().hasExtra("videoid")) {
            videoId = getIntent().getStringExtra("videoid");
            videoUrl = "http://www.youtube.com/embed/" + videoId;
        }

        try { //Check if the YouTube API service is available
            YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(VideoActivity.this);
            if (TextUtils.isEmpty(videoUrl)) {
                Toast.makeText(VideoActivity.this, AppState.getLocalizedString(R.string.could_not_load_youtube_video, getResources()), Toast.LENGTH_SHORT).show();
                finish();
            } else if (!result.equals(YouTubeInitializationResult.SUCCESS)) { // Just open the video in the browser or in YouTube.
                // Single quotes are stripped and whitespace trimmed before parsing.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl.replace("\'", "").trim())));
                finish();
            }
        } catch (Exception ex) {
            // Any exception from the availability check or from starting the external viewer ends
            // in the same toast and finish.
            Log.e(getLocalClassName(), "Issues checking for YouTube app or parsing YouTube URL: " + ex.getMessage());
            AppState.recordException(ex);
            Toast.makeText(VideoActivity.this, AppState.getLocalizedString(R.string.could_not_load_youtube_video, getResources()), Toast.LENGTH_SHORT).show();
            finish();
        }

        if (getIntent().hasExtra("name") && getActionBar() != null) {
            getActionBar().setTitle(getIntent().getStringExtra("name"));
        }

        var youTubeView = (YouTubePlayerView) findViewById(R.id.youtube_view);

        // Initializes only when the view exists and an id was given. The callbacks come back to
        // this activity.
        if (youTubeView != null && StringUtils.isNotEmpty(videoId)) {
            youTubeView.initialize(AppState.getLocalizedString(R.string.google_api_key, getResources()), VideoActivity.this);
        }

    }

    @Override
    protected YouTubePlayer.Provider getPlayerProvider() {
        return (YouTubePlayerView) findViewById(R.id.youtube_view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_video_page);

        setupPlayer();
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean bwas) {
        // The video is loaded and played only when bwas is false; otherwise the player is left
        // untouched.
        if (!bwas) { //  start playing video
            player.loadVideo(videoId);
            player.play();

        }
    }

    /**
     * Runs on every stop, not only when the user leaves the video.
     */
    @Override
    protected void onStop() {
        super.onStop();
        var eventParams = new EventParams();
        eventParams.addString("content_url", videoId);
        AppState.logAnalytics("videoClose", eventParams);
    }
}
