package permission;

import java.util.List;

/**
 * Answer to a PermissionRequest.
 */
public interface PermissionCallback {
    /** Every requested permission is granted. */
    void onPermissionGranted();

    /** At least one permission was refused; the list holds the refused ones. */
    void onPermissionDenied(List<String> deniedPermissions);
}
