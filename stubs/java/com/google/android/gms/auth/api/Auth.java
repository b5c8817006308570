// Stand-in for Google Play services (com.google.android.gms:play-services-base/-auth/-location): play-services-base is not served, so none of these classes can be had.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) {
                return null;
            }
            return new GoogleSignInResult((GoogleSignInAccount) data.getSerializableExtra(EXTRA_SIGN_IN_ACCOUNT));
        }

        /** Nothing is granted on a server, so there is nothing to revoke. */
        @Override
        public void revokeAccess(GoogleApiClient client) {
        }
    };

    private Auth() {
    }
}
