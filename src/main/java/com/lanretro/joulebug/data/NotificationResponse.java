/*
 * Holds one notification as read from JSON, with its content and a nested response whose list can
 * carry more notifications of the same type. Identity rests on id alone: equals and hashCode both
 * use it, so sets and lookups treat two records with one id as one notification.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

public class NotificationResponse implements Serializable {
    public String expirationTime, id;
    public String updated, status, parentNotification;
    public String user, created;
    public NotificationContent content;
    public NotificationResponseObject response;

    /**
     * Every String starts empty and response starts with an empty list, but content stays null
     * until set.
     */
    public NotificationResponse() {
        expirationTime = id = "";
        updated = status = parentNotification = "";
        user = created = "";
        response = new NotificationResponseObject();
    }

    // ids match then equal
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof NotificationResponse)) return false;
        NotificationResponse other = (NotificationResponse) o;
        return id.equals(other.id);
    }

    @Override
    public int hashCode(){
        return id.hashCode();
    }

    public class NotificationResponseObject implements Serializable {
        public ArrayList<NotificationResponse> notifications;

        public NotificationResponseObject() {
            notifications = new ArrayList<NotificationResponse>();
        }
    }
}
