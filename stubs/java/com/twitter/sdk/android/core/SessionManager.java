// Stand-in for Twitter Kit (com.twitter.sdk.android:twitter-core), which no served package provides.
// Keeps the active session in memory only.
package com.twitter.sdk.android.core;

public class SessionManager<T> {
    private volatile T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        activeSession = session;
    }

    public void clearActiveSession() {
        activeSession = null;
    }
}
