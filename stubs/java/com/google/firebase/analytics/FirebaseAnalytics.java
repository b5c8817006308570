// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which no served package provides.
// The app only keeps a field of this type; event logging in the app is switched off.
package com.google.firebase.analytics;

public final class FirebaseAnalytics {
    private FirebaseAnalytics() {
    }
}
