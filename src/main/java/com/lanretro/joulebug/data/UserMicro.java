/*
 * Holds the minimal user fields with non-null defaults: empty strings, an empty image list,
 * content type User and status Active. isFollowable asks userActiveStatus, which maps known status
 * strings to the matching constant and returns anything else unchanged.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/*
* This is the base user model. It has the bare minimum details of a user: name, id, images.
* */

public class UserMicro implements Serializable {
    private final String CONTENT_TYPE_USER = "User";
    private static final String ACTIVE_STATUS_ACTIVE = "Active";
    private static final String ACTIVE_STATUS_SUSPENDED = "Suspended";
    private static final String ACTIVE_STATUS_DEACTIVATED = "Deactivated";
    private static final String ACTIVE_STATUS_DELETED = "Deleted";
    private static final String ACTIVE_STATUS_ABANDONED = "Abandoned";

    public String name;
    public String id;
    public ArrayList<ImageSize> imageSizes;

    public String lastSeen;
    public String contentType;
    public String activeStatus;

    public UserMicro() {
        name = "";
        id = "";
        imageSizes = new ArrayList<>();
        lastSeen = "";
        contentType = CONTENT_TYPE_USER;
        activeStatus = ACTIVE_STATUS_ACTIVE;
    }

    /**
     * Active and Suspended users can be followed; Deleted, Deactivated, Abandoned and any
     * unrecognised status cannot.
     */
    public boolean isFollowable() {
        return userActiveStatus().equals(ACTIVE_STATUS_ACTIVE) ||
                userActiveStatus().equals(ACTIVE_STATUS_SUSPENDED);
    }

    public String userActiveStatus() {
        // activeStatus must not be null here, since a switch on a null String throws
        // NullPointerException; the constructor starts it as Active.
        switch (activeStatus) {
            case ACTIVE_STATUS_DELETED: return ACTIVE_STATUS_DELETED;
            case ACTIVE_STATUS_DEACTIVATED: return ACTIVE_STATUS_DEACTIVATED;
            case ACTIVE_STATUS_SUSPENDED: return ACTIVE_STATUS_SUSPENDED;
            case ACTIVE_STATUS_ABANDONED: return ACTIVE_STATUS_ABANDONED;
            case ACTIVE_STATUS_ACTIVE: return ACTIVE_STATUS_ACTIVE;
            default: return activeStatus;
        }
    }
}
