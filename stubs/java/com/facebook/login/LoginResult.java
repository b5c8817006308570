// Stand-in for the Facebook SDK (com.facebook.android:facebook-core/-login); see the README for why the served 16.0.0 is not used.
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
