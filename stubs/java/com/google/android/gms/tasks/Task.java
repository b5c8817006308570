// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks), not served.
// Only tasks that already succeeded exist here (Tasks.forResult); success listeners are posted to
// the main thread, as the real library does for activity-scoped listeners.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;

    Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }

    /** A completed task never fails, so the listener is not called. */
    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return this;
    }
}
