// Stand-in for the Facebook SDK (com.facebook.android:facebook-login/-core): the served 16.0.0 needs
// facebook-common, Kotlin and more, and contacts Facebook's servers when it starts.
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
