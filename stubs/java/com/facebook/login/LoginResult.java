// Stand-in for the Facebook SDK (com.facebook.android:facebook-login/-core): the served 16.0.0 needs
// facebook-common, Kotlin and more, and contacts Facebook's servers when it starts.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
