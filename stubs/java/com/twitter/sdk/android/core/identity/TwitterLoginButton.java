// Stand-in for Twitter Kit (com.twitter.sdk.android:twitter-core), which no served package provides.
// There is no Twitter sign-in screen: a click signs in at once with the session a test handed in
// through setPendingSession (it becomes the active session), or fails as a cancelled sign-in would.
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {
    private static TwitterSession pendingSession;
    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context) {
        super(context);
        setOnClickListener(v -> authorize());
    }

    /** Stand-in only: the session the next sign-in returns (null: the sign-in fails). */
    public static synchronized void setPendingSession(TwitterSession session) {
        pendingSession = session;
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    /** The sign-in finishes on click, so there is no result left to deliver here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void authorize() {
        TwitterSession session;
        synchronized (TwitterLoginButton.class) {
            session = pendingSession;
            pendingSession = null;
        }
        if (session != null) {
            TwitterCore.getInstance().getSessionManager().setActiveSession(session);
            if (callback != null) callback.success(new Result<>(session, null));
        } else if (callback != null) {
            callback.failure(new TwitterException("Authorize failed."));
        }
    }
}
