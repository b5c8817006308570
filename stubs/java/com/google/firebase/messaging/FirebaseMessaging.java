// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which no served package provides.
// There is no messaging backend: tokens and messages reach the app only when a test hands them to
// the app's FirebaseMessagingService (onNewToken / onMessageReceived).
package com.google.firebase.messaging;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Ignored here, whereas Firebase stores this setting.
     */
    public void setAutoInitEnabled(boolean enable) {
    }
}
