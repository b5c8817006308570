// Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links), which no served package provides.
// There is no link service: getDynamicLink answers "no link" (null data) unless a test or run has
// handed one in with setPendingLink; a handed-in link is delivered once, like a real pending link.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();
    private static Uri pendingLink;

    private FirebaseDynamicLinks() {
    }

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    /** Stand-in only: the link the next getDynamicLink call hands out (null for none). */
    public static synchronized void setPendingLink(Uri link) {
        pendingLink = link;
    }

    public synchronized Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        PendingDynamicLinkData data = pendingLink != null ? new PendingDynamicLinkData(pendingLink) : null;
        pendingLink = null;
        return Tasks.forResult(data);
    }
}
