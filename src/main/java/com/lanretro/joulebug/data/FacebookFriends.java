/*
 * Mirrors a friends-list reply: a list of friends with id and name, a paging holder with a next
 * string, and a summary with total_count. Every field starts non-null or zero, so parts absent
 * from a reply read as empty.
 */
package com.lanretro.joulebug.data;

import java.util.ArrayList;

public class FacebookFriends {
    public ArrayList<FacebookFriend> data = new ArrayList<>();
    public PagingContainer paging = new PagingContainer();
    public ResponseSummary summary = new ResponseSummary();

    public class FacebookFriend {
        public String id = "";
        public String name = "";

        public FacebookFriend() {
        }
    }

    public class PagingContainer {
        public String next = "";

        public PagingContainer() {
        }
    }

    public class ResponseSummary {
        public int total_count;

        public ResponseSummary() {
        }
    }
}
