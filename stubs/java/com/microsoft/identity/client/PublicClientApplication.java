// Stand-in for Microsoft Authentication Library (com.microsoft.identity.client:msal), which no served package provides.
// There is no Microsoft sign-in screen or network: acquireToken waits for the result a test hands
// in with setSignInResult (delivered at once if it is already there, else when it arrives), and
// handleInteractiveRequestRedirect ends a waiting sign-in as the returned activity result says.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import auth.AuthCallback;
import auth.AuthResult;
import autherror.AuthUiRequiredError;

public class PublicClientApplication {
    private static final Object LOCK = new Object();
    private static AuthResult pendingResult;
    private static PublicClientApplication waitingClient;
    private final List<IAccount> accounts = new ArrayList<>();
    private AuthCallback pendingCallback;

    /**
     * The configuration resource is ignored here, while MSAL reads its client settings from it.
     */
    public PublicClientApplication(Context context, int configFileResourceId) {
    }

    /** Stand-in only: the result of the current or next interactive sign-in. */
    public static void setSignInResult(AuthResult result) {
        PublicClientApplication client;
        synchronized (LOCK) {
            pendingResult = result;
            client = waitingClient;
        }
        if (client != null) {
            client.finish(Activity.RESULT_OK);
        }
    }

    public void acquireToken(Activity activity, String[] scopes, AuthCallback callback) {
        boolean ready;
        synchronized (LOCK) {
            pendingCallback = callback;
            waitingClient = this;
            ready = pendingResult != null;
        }
        if (ready) {
            finish(Activity.RESULT_OK);
        }
    }

    public void handleInteractiveRequestRedirect(int requestCode, int resultCode, Intent data) {
        finish(resultCode);
    }

    public boolean removeAccount(IAccount account) {
        synchronized (LOCK) {
            return accounts.remove(account);
        }
    }

    private void finish(int resultCode) {
        AuthCallback callback;
        AuthResult result;
        synchronized (LOCK) {
            if (waitingClient != this || pendingCallback == null) {
                return;
            }
            callback = pendingCallback;
            result = pendingResult;
            pendingCallback = null;
            pendingResult = null;
            waitingClient = null;
            if (resultCode == Activity.RESULT_OK && result != null && result.getAccount() != null) {
                accounts.add(result.getAccount());
            }
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
        } else if (result == null) {
            callback.onError(new AuthUiRequiredError("No account was signed in"));
        } else {
            callback.onSuccess(result);
        }
    }
}
