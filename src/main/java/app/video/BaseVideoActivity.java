package app.video;

import android.app.Activity;

import com.google.android.youtube.player.YouTubePlayer;

/**
 * Base of the screens that play a YouTube video in a YouTubePlayerView. A plain platform Activity,
 * as the player API requires. The subclass initializes its player view with itself as the listener
 * and handles the initialization result.
 */
public abstract class BaseVideoActivity extends Activity implements YouTubePlayer.OnInitializedListener {

    /**
     * The player view (or fragment) of this screen.
     */
    protected abstract YouTubePlayer.Provider getPlayerProvider();
}
