/*
 * Marks a user within a message by a start index, an end index and that user's id; toString gives
 * the fields as JSON.
 */
package com.lanretro.joulebug.data;

import com.google.gson.Gson;

import java.io.Serializable;

public class MessageTag implements Serializable {

    public int startIndex;
    public int endIndex;
    public String userId;

    public MessageTag() {}

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
