// Stand-in for the Facebook SDK (com.facebook.android:facebook-login/-core): the served 16.0.0 needs
// facebook-common, Kotlin and more, and contacts Facebook's servers when it starts.
// Routes activity results to the callback registered for their request code (a later registration
// replaces an earlier one, as in the SDK).
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {
    private final Map<Integer, Callback> callbacks = new HashMap<>();

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }

    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }
}
