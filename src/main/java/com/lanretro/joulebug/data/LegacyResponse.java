/*
 * Wraps a response's meta block: a status code, message, request duration, and server time and
 * name.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;

public class LegacyResponse implements Serializable {
    public Meta meta;

    /**
     * meta stays null until it is assigned.
     */
    public LegacyResponse() {}

    public class Meta implements Serializable {
        public int code;
        public String message;
        public int request_duration;
        public String server_time;
        public String server_name;

        public Meta() {
            this.message = "";
        }
    }
}
