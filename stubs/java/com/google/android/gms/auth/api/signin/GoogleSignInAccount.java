// Stand-in for Google Play services (com.google.android.gms:play-services-base/-auth/-location): play-services-base is not served, so none of these classes can be had.
// Serializable here (Parcelable in the real library) so a test can put the signed-in account into
// the sign-in result Intent under GoogleSignInApi.EXTRA_SIGN_IN_ACCOUNT.
package com.google.android.gms.auth.api.signin;

import java.io.Serializable;

public class GoogleSignInAccount implements Serializable {
    private final String idToken;

    public GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
