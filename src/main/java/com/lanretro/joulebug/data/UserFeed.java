/*
 * A serializable feed group holding a list of BuzzData activities plus header strings, all
 * initialised empty so none is null after construction.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

public class UserFeed implements Serializable {
    public ArrayList<BuzzData> activities;
    public String headlineId;
    public String groupText;
    public String user;
    public String created;

    public UserFeed() {
        activities = new ArrayList<>();
        headlineId = "";
        groupText = "";
        user = "";
        created = "";
    }
}
