// Stand-in for the Facebook SDK (com.facebook.android:facebook-core/-login); see the README for why the served 16.0.0 is not used.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
