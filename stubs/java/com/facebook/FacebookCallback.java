// Stand-in for the Facebook SDK (com.facebook.android:facebook-core/-login); see the README for why the served 16.0.0 is not used.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
