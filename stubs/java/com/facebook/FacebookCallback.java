// Stand-in for the Facebook SDK (com.facebook.android:facebook-login/-core): the served 16.0.0 needs
// facebook-common, Kotlin and more, and contacts Facebook's servers when it starts.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
