// Stand-in for the Facebook SDK (com.facebook.android:facebook-login/-core): the served 16.0.0 needs
// facebook-common, Kotlin and more, and contacts Facebook's servers when it starts.
// A click logs out when a valid token is current, otherwise starts a login (publish permissions
// when set, else read permissions) through LoginManager.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LoginButton extends Button {
    private List<String> readPermissions = Collections.emptyList();
    private List<String> publishPermissions = Collections.emptyList();

    public LoginButton(Context context) {
        super(context);
        setOnClickListener(v -> onLoginClick());
    }

    public void setReadPermissions(String... permissions) {
        readPermissions = Arrays.asList(permissions);
    }

    public void setPublishPermissions(String... permissions) {
        publishPermissions = Arrays.asList(permissions);
    }

    private void onLoginClick() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        LoginManager loginManager = LoginManager.getInstance();
        if (token != null && !token.isExpired()) {
            // Logs out at once, whereas the SDK's button by default asks the user to confirm
            // first.
            loginManager.logOut();
        } else if (!publishPermissions.isEmpty()) {
            loginManager.logInWithPublishPermissions((Activity) getContext(), publishPermissions);
        } else {
            loginManager.logInWithReadPermissions((Activity) getContext(), readPermissions);
        }
    }
}
