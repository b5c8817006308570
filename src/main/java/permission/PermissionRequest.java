package permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistryOwner;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runtime permission request: with(activity).setPermissionListener(callback).setPermissions(...)
 * .check(). The activity must be an androidx ComponentActivity (e.g. an AppCompatActivity), whose
 * result registry delivers the user's answer.
 */
public class PermissionRequest {
    /**
     * Static and incremented once per registration, so no two requests share a result registry
     * key, even across instances.
     */
    private static final AtomicInteger requestCount = new AtomicInteger();

    private final Activity activity;
    private PermissionCallback listener;
    /**
     * Empty by default: check() with no permissions set calls back granted at once.
     */
    private String[] permissions = new String[0];
    private ActivityResultLauncher<String[]> launcher;

    private PermissionRequest(Activity activity) {
        this.activity = activity;
    }

    public static PermissionRequest with(Activity activity) {
        return new PermissionRequest(activity);
    }

    public PermissionRequest setPermissionListener(PermissionCallback listener) {
        this.listener = listener;
        return this;
    }

    public PermissionRequest setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * Calls back at once when every permission is already granted; otherwise asks the user for
     * the missing ones and calls back with the answer.
     */
    public void check() {
        final List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Nothing to ask, so the listener runs synchronously inside check(). A null listener
        // throws here.
        if (missing.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        // An activity that is not an ActivityResultRegistryOwner throws ClassCastException here.
        launcher = ((ActivityResultRegistryOwner) activity).getActivityResultRegistry().register(
                "permission_request_" + requestCount.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                results -> onResult(missing, results));
        // Only the missing permissions are asked for; the ones already granted take no part in the
        // answer.
        launcher.launch(missing.toArray(new String[0]));
    }

    /**
     * The answer covers only what was asked, so permissions granted earlier are never listed as
     * denied.
     */
    private void onResult(List<String> requested, Map<String, Boolean> results) {
        // Each check() registers a new launcher, so it is released as soon as its single answer
        // arrives.
        launcher.unregister();
        // A cancelled request comes back with no results, so everything asked for counts as denied.
        List<String> denied = new ArrayList<>();
        for (String permission : requested) {
            if (!Boolean.TRUE.equals(results.get(permission))) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied(denied);
        }
    }
}
