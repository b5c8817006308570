// Stand-in for Google Play services (com.google.android.gms:play-services-base/-auth/-location): play-services-base is not served, so none of these classes can be had.
// There is no Google sign-in screen: the sign-in Intent names the real sign-in action, and the
// result Intent delivered back to the activity carries the account (see GoogleSignInAccount).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GoogleSignInApi {
    String EXTRA_SIGN_IN_ACCOUNT = "signInAccount";

    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);

    void revokeAccess(GoogleApiClient client);
}
