/*
 * Carries the outcome of an authentication call: user id, access token with its type and lifetime,
 * an error type, and the organizations the user belongs to plus a newly added one. toString gives
 * the Gson JSON form of all of these.
 */
package com.lanretro.joulebug.data;

import auth.AuthErrorType;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

public class Authentication implements Serializable {

    public static class Org {
        public String id;
        public String name;

        public Org(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public String user_id;
    public long expires_in;
    public String access_token;
    public String token_type;
    public AuthErrorType error_type;
    public ArrayList<Org> current_orgs = new ArrayList<>();
    public Org new_org;


    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
