/*
 * A BasicContent item that also carries a response wrapper, whose themes list maps the JSON key
 * community-themes through Gson; toString renders the whole object as Gson JSON.
 */
package com.lanretro.joulebug.data;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Theme extends BasicContent {
    public class ThemeResponse implements Serializable {
        @SerializedName("community-themes")
        public ArrayList<Theme> themes = new ArrayList<>();
    }

    public ThemeResponse response = new ThemeResponse();

    public Theme() {

    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
