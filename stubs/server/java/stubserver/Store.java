// Stand-in for the app's API server (not the real service): the in-memory data behind ApiServer,
// seeded from seed.json, and the JSON views the app's data classes parse. Callers synchronize on it.
package stubserver;

import static stubserver.ApiServer.arr;
import static stubserver.ApiServer.iso;
import static stubserver.ApiServer.o;
import static stubserver.ApiServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

class Store {
    static final long HOUR = 3_600_000L, DAY = 24 * HOUR;

    final JsonObject seed;
    final Map<String, JsonObject> users = new LinkedHashMap<>(), communities = new LinkedHashMap<>(),
            categories = new LinkedHashMap<>(), pins = new LinkedHashMap<>(), badges = new LinkedHashMap<>(),
            challenges = new LinkedHashMap<>(), teams = new LinkedHashMap<>(), templates = new LinkedHashMap<>();
    final List<JsonObject> medals = new ArrayList<>(), buzzes = new ArrayList<>(), notifications = new ArrayList<>();
    final Map<String, String> tokens = new HashMap<>(), providerLinks = new HashMap<>();
    final Map<String, Set<String>> following = new HashMap<>(), hidden = new HashMap<>();
    final Map<String, Map<String, String>> memberships = new HashMap<>();
    final Map<String, String> redeemed = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Set<String> flags = new LinkedHashSet<>();
    private int seq = 100;

    Store() {
        seed = JsonParser.parseReader(new InputStreamReader(
                Store.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        long now = System.currentTimeMillis();
        index(users, "users");
        index(communities, "communities");
        index(categories, "categories");
        index(pins, "pins");
        index(badges, "badges");
        index(challenges, "challenges");
        index(teams, "teams");
        index(templates, "templates");
        seed.getAsJsonArray("medals").forEach(m -> medals.add(m.getAsJsonObject()));
        for (JsonObject u : users.values()) {
            if (u.has("providers")) u.getAsJsonObject("providers").entrySet()
                    .forEach(e -> providerLinks.put(e.getKey() + ":" + e.getValue().getAsString(), str(u, "id")));
        }
        seed.getAsJsonObject("tokens").entrySet().forEach(e -> tokens.put(e.getKey(), e.getValue().getAsString()));
        seed.getAsJsonArray("follows").forEach(f -> follow(f.getAsJsonArray().get(0).getAsString(), f.getAsJsonArray().get(1).getAsString(), true));
        seed.getAsJsonObject("memberships").entrySet().forEach(c -> c.getValue().getAsJsonObject().entrySet()
                .forEach(m -> members(c.getKey()).put(m.getKey(), m.getValue().getAsString())));
        for (JsonObject c : challenges.values()) {
            c.addProperty("startMs", now + (long) (c.get("startDays").getAsDouble() * DAY));
            c.addProperty("endMs", now + (long) (c.get("endDays").getAsDouble() * DAY));
            if (!c.has("inviteCode")) c.addProperty("inviteCode", "join-" + str(c, "id"));
        }
        for (JsonElement e : seed.getAsJsonArray("buzzes")) {
            JsonObject b = e.getAsJsonObject();
            long at = now - (long) (b.get("hoursAgo").getAsDouble() * HOUR);
            b.addProperty("created", at);
            b.addProperty("updated", at);
            JsonArray likes = new JsonArray(), comments = new JsonArray();
            if (b.has("likes")) b.getAsJsonArray("likes").forEach(l -> likes.add(o("user", l, "at", at + HOUR)));
            if (b.has("comments")) for (JsonElement ce : b.getAsJsonArray("comments")) {
                JsonObject c = ce.getAsJsonObject();
                comments.add(o("id", nextId("cm"), "user", str(c, "user"), "message", str(c, "message"),
                        "at", now - (long) (c.get("hoursAgo").getAsDouble() * HOUR), "messageTags", new JsonArray()));
            }
            b.add("likes", likes);
            b.add("comments", comments);
            b.add("messageTags", new JsonArray());
            buzzes.add(b);
        }
        buzzes.sort(Comparator.comparingLong((JsonObject b) -> b.get("created").getAsLong()).reversed());
        for (JsonElement e : seed.getAsJsonArray("notifications")) {
            JsonObject n = e.getAsJsonObject();
            n.addProperty("created", now - (long) (n.get("hoursAgo").getAsDouble() * HOUR));
            if (!n.has("status")) n.addProperty("status", "unread");
            notifications.add(n);
        }
    }

    private void index(Map<String, JsonObject> map, String key) {
        seed.getAsJsonArray(key).forEach(e -> map.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject()));
    }

    String nextId(String prefix) {
        return prefix + "-" + (++seq);
    }

    Map<String, String> members(String communityId) {
        return memberships.computeIfAbsent(communityId, k -> new LinkedHashMap<>());
    }

    Set<String> followingOf(String uid) {
        return following.computeIfAbsent(uid, k -> new LinkedHashSet<>());
    }

    List<String> followersOf(String uid) {
        List<String> out = new ArrayList<>();
        following.forEach((u, set) -> { if (set.contains(uid)) out.add(u); });
        return out;
    }

    void follow(String uid, String target, boolean on) {
        if (on) followingOf(uid).add(target); else followingOf(uid).remove(target);
    }

    JsonObject notify(String uid, String title, String message, String header, String targetView) {
        JsonObject n = o("id", nextId("n"), "user", uid, "title", title, "message", message, "headerText", header,
                "targetView", targetView, "created", System.currentTimeMillis(), "status", "unread");
        notifications.add(n);
        return n;
    }

    /** What is stored under the id, or the server's error naming what was looked for. */
    static JsonObject existing(Map<String, JsonObject> stored, String id, String what) {
        JsonObject o = stored.get(id);
        if (o == null) throw new ApiServer.ApiError(400, 0, "There is no " + what + " with that id.");
        return o;
    }

    JsonObject user(String uid) {
        return existing(users, uid, "user");
    }

    JsonObject userByEmail(String email) {
        for (JsonObject u : users.values()) if (email != null && email.equalsIgnoreCase(str(u, "email"))) return u;
        return null;
    }

    JsonObject newUser(String name, String email, String password) {
        String id = nextId("u");
        JsonObject u = o("id", id, "name", name, "headline", "", "imageSizes", "user-new", "requiresProfileUpdate", true);
        if (email != null) { u.addProperty("email", email); u.addProperty("password", password); }
        users.put(id, u);
        members("nation").put(id, "AutoJoined");
        return u;
    }

    String issueToken(String uid) {
        String token = "tok-" + uid + "-" + Long.toHexString(System.nanoTime());
        tokens.put(token, uid);
        return token;
    }

    // ------------------------------------------------------------------ game statistics

    /** A buzz's weight: its quantity over the pin's default quantity, or 1. */
    double multiplier(JsonObject b) {
        JsonObject q = pins.get(str(b, "pin")).getAsJsonObject("quantity");
        if (q == null || !b.has("quantity") || b.get("quantity").isJsonNull()) return 1;
        return b.get("quantity").getAsDouble() / q.get("defaultValue").getAsDouble();
    }

    List<JsonObject> buzzesBy(Set<String> uids, long from, long to, Predicate<String> pinOk) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject b : buzzes) {
            long at = b.get("created").getAsLong();
            if (uids.contains(str(b, "user")) && at >= from && at <= to && pinOk.test(str(b, "pin"))) out.add(b);
        }
        return out;
    }

    List<JsonObject> buzzesBy(String uid) {
        return buzzesBy(Set.of(uid), 0, Long.MAX_VALUE, p -> true);
    }

    long points(List<JsonObject> list) {
        double sum = 0;
        for (JsonObject b : list) sum += pins.get(str(b, "pin")).get("points").getAsInt() * multiplier(b);
        return Math.round(sum);
    }

    /** Impact summed over buzzes, shaped as ImpactStats; a null list gives a pin's yearly figures. */
    JsonObject impactStats(List<JsonObject> list, JsonObject pin) {
        Map<String, Double> sums = new LinkedHashMap<>();
        if (pin != null) {
            pin.getAsJsonObject("impact").entrySet().forEach(e -> sums.put(e.getKey(), e.getValue().getAsDouble() * 52));
        } else {
            for (JsonObject b : list) {
                double m = multiplier(b);
                pins.get(str(b, "pin")).getAsJsonObject("impact").entrySet()
                        .forEach(e -> sums.merge(e.getKey(), e.getValue().getAsDouble() * m, Double::sum));
            }
        }
        JsonArray types = new JsonArray();
        JsonObject defs = seed.getAsJsonObject("impactTypes");
        // A user's, team's or community's figures list every impact type, 0 where nothing was done.
        if (pin == null) defs.keySet().forEach(type -> sums.putIfAbsent(type, 0.0));
        sums.forEach((type, value) -> {
            JsonObject d = defs.getAsJsonObject(type);
            types.add(o("id", "impact-" + type, "name", str(d, "name"), "description", str(d, "description"),
                    "impactType", type, "value", Math.round(value * 100) / 100.0, "themeColor", str(d, "themeColor"),
                    "backgroundImageSizes", "impact-" + type.toLowerCase(), "unit", unit(d)));
        });
        return o("infoTitle", pin != null ? "Yearly impact" : "Your impact",
                "infoMessage", pin != null ? "If you do this once a week for a year." : "Everything you've done so far.",
                "timePeriod", pin != null ? "year" : "all", "timeRateSeconds", 0, "impactStatTypes", types);
    }

    static JsonObject unit(JsonObject def) {
        return o("symbol", str(def, "unit"), "name", str(def, "unitName"), "namePlural", str(def, "unitPlural"));
    }

    /** Completion time of every pin the user has done: pin id → [first, last, count]. */
    Map<String, long[]> pinHistory(String uid) {
        Map<String, long[]> out = new LinkedHashMap<>();
        for (JsonObject b : buzzesBy(uid)) {
            long at = b.get("created").getAsLong();
            long[] h = out.computeIfAbsent(str(b, "pin"), k -> new long[]{at, at, 0});
            h[0] = Math.min(h[0], at);
            h[1] = Math.max(h[1], at);
            h[2]++;
        }
        return out;
    }

    /** Badges whose pins the user has all done, with the time the last of them was first done. */
    Map<String, Long> earnedBadges(String uid) {
        Map<String, long[]> done = pinHistory(uid);
        Map<String, Long> out = new LinkedHashMap<>();
        for (JsonObject badge : badges.values()) {
            long at = 0;
            boolean all = true;
            for (JsonElement p : badge.getAsJsonArray("pins")) {
                long[] h = done.get(p.getAsString());
                if (h == null) { all = false; break; }
                at = Math.max(at, h[0]);
            }
            if (all) out.put(str(badge, "id"), at);
        }
        return out;
    }

    // ------------------------------------------------------------------ views (JSON the app parses)

    JsonObject userCompact(String uid) {
        JsonObject u = user(uid);
        List<JsonObject> mine = buzzesBy(uid);
        return o("id", uid, "name", str(u, "name"), "contentType", "User", "imageSizes", str(u, "imageSizes"),
                "headline", str(u, "headline"), "score", points(mine), "buzzes", mine.size(),
                "pinTotal", pinHistory(uid).size(), "badgeTotal", earnedBadges(uid).size(),
                "medalTotal", medalsEarned(mine.size()).size(),
                "lastSeen", mine.isEmpty() ? "" : iso(mine.get(0).get("created").getAsLong()),
                "activeStatus", u.has("activeStatus") ? str(u, "activeStatus") : "Active",
                "facebook", linked(u, "facebook"), "twitter", linked(u, "twitter"), "google", linked(u, "google"),
                "microsoft", linked(u, "microsoft"), "okta", linked(u, "okta"), "slack", linked(u, "slack"),
                "contact", o("email", "", "facebookId", "", "twitterId", ""));
    }

    static boolean linked(JsonObject u, String provider) {
        return u.has("providers") && u.getAsJsonObject("providers").has(provider);
    }

    List<JsonObject> medalsEarned(int buzzCount) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : medals) if (buzzCount >= m.get("buzzesNeeded").getAsInt()) out.add(m);
        return out;
    }

    /** The full user; a user viewing their own profile also gets e-mail, settings and residences. */
    JsonObject userFull(String uid, String viewer) {
        JsonObject u = user(uid), p = userCompact(uid);
        List<JsonObject> mine = buzzesBy(uid);
        JsonObject pinMap = new JsonObject(), badgeMap = new JsonObject(), medalMap = new JsonObject();
        pinHistory(uid).forEach((pid, h) -> pinMap.add(pid, o("content", pinBrief(pid), "completed", true,
                "completed_on", iso(h[0]), "last_checkin", iso(h[1]), "num_checkins", h[2])));
        earnedBadges(uid).forEach((bid, at) -> {
            JsonObject b = badges.get(bid);
            badgeMap.add(bid, o("content", o("id", bid, "name", str(b, "name"), "imageSizes", str(b, "imageSizes"), "pins", new JsonArray()),
                    "completed", true, "completed_on", iso(at), "last_checkin", iso(at), "num_checkins", 1,
                    "redeemedAt", redeemed.get(uid + "/" + bid)));
        });
        for (JsonObject m : medalsEarned(mine.size())) {
            long at = mine.get(mine.size() - m.get("buzzesNeeded").getAsInt()).get("created").getAsLong();
            medalMap.add(str(m, "id"), o("content", o("id", str(m, "id"), "name", str(m, "name"), "description", str(m, "description"),
                    "imageSizes", str(m, "imageSizes"), "numberEarned", 1, "prestige", m.get("prestige"),
                    "medalCategoryValue", m.get("medalCategoryValue")), "completed", true, "completed_on", iso(at),
                    "last_checkin", iso(at), "num_checkins", 1));
        }
        JsonArray joined = new JsonArray(), orgs = new JsonArray();
        memberships.forEach((cid, m) -> { if (m.containsKey(uid)) joined.add(communityView(cid, uid)); });
        String org = str(u, "organization");
        if (org != null) orgs.add(o("id", org, "name", str(communities.get(org), "name")));
        memberships.forEach((cid, m) -> { // then the other organizations the user belongs to
            JsonObject c = communities.get(cid);
            if (m.containsKey(uid) && !cid.equals(org) && c != null && c.has("isOrg")) orgs.add(o("id", cid, "name", str(c, "name")));
        });
        p.add("followers", arr(followersOf(uid), this::userCompact));
        p.add("following", arr(followingOf(uid), this::userCompact));
        p.add("communityMemberships", joined);
        p.add("organization", org == null ? null : communityView(org, uid));
        p.add("allOrganizations", orgs);
        p.addProperty("isCredentialed", u.has("email"));
        p.addProperty("requiresProfileUpdate", u.has("requiresProfileUpdate") && u.get("requiresProfileUpdate").getAsBoolean());
        p.add("impactStats", impactStats(mine, null));
        p.add("pins", pinMap);
        p.add("badges", badgeMap);
        p.add("medals", medalMap);
        p.addProperty("username", str(u, "name"));
        p.addProperty("description", str(u, "headline"));
        p.addProperty("inviteURL", "https://app.example/invite/" + uid);
        p.addProperty("maxVisibilityLevel", "full");
        p.addProperty("membershipStatus", "NotJoined");
        p.add("leaderboardSettings", lbSettings());
        p.add("activityFeedSettings", o("dateRangeType", "all", "sectionEnabled", true));
        if (uid.equals(viewer)) {
            p.add("contact", o("email", str(u, "email") == null ? "" : str(u, "email"), "facebookId", "", "twitterId", ""));
            p.add("settings", u.has("settings") ? u.get("settings") : o("allowPush", true, "allowInfoAlerts", true,
                    "pushTypeEnabled", o("general", true, "community", true, "challenge", true, "social", true)));
            p.add("residences", u.has("residences") ? u.get("residences") : new JsonArray());
            p.addProperty("firebaseToken", str(u, "firebaseToken"));
        }
        return p;
    }

    static JsonObject lbSettings() {
        return o("secondsBeforeNow", 2592000, "sectionEnabled", true, "endDate", "", "startDate", "",
                "detailText", "Last 30 days", "dateRangeType", "last30days");
    }

    static JsonObject eligibility(boolean eligible, boolean passwordRequired, String reason) {
        return o("eligible", eligible, "passwordRequired", passwordRequired, "status", eligible ? "eligible" : "ineligible",
                "shortReason", reason, "detailedReason", reason, "moreDetailedReason", "");
    }

    Set<String> memberIds(String cid) {
        return "nation".equals(cid) ? users.keySet() : members(cid).keySet();
    }

    JsonObject communityView(String cid, String viewer) {
        JsonObject c = existing(communities, cid, "community");
        Set<String> ids = memberIds(cid);
        List<JsonObject> list = buzzesBy(ids, 0, Long.MAX_VALUE, p -> true);
        String status = members(cid).getOrDefault(viewer, "nation".equals(cid) ? "AutoJoined" : "NotJoined");
        boolean joinable = c.get("joinable").getAsBoolean(), member = !status.equals("NotJoined");
        return o("id", cid, "name", str(c, "name"), "description", str(c, "description"), "headline", str(c, "description"),
                "contentType", "Community", "imageSizes", str(c, "imageSizes"), "membersCount", ids.size(),
                "membershipStatus", status, "score", points(list), "buzzes", list.size(), "impactStats", impactStats(list, null),
                // Members stay eligible: the profile screen enables its leave and invite buttons by it.
                "joinEligibility", eligibility(joinable, joinable && c.has("password"), ""),
                "unjoinEligibility", eligibility(member && joinable, false, ""),
                // A community the user was joined to automatically may be hidden, unless its membership can't change.
                "hideEligibility", o("eligible", "AutoJoined".equals(status) && joinable, "passwordRequired", false),
                "leaderboardSettings", lbSettings(), "activityFeedSettings", o("dateRangeType", "all", "sectionEnabled", true),
                "inviteURL", "https://app.example/community/" + cid, "privateInviteURL", "", "maxVisibilityLevel", "full",
                "start", "", "end", "", "username", "", "followers", new JsonArray(), "following", new JsonArray(),
                "isUserCreatedChallenge", c.has("isUserCreatedChallenge") && c.get("isUserCreatedChallenge").getAsBoolean(),
                "userCreatedChallengeAvailability", c.has("userCreatedChallengeAvailability") ? str(c, "userCreatedChallengeAvailability") : "Never");
    }

    /** The terms of the user's organization (seed "terms", as the app's privacyPolicy) until tos/accept records them. */
    JsonObject pendingTerms(String uid) {
        JsonObject u = user(uid);
        String org = str(u, "organization");
        JsonObject c = org == null ? null : communities.get(org);
        return c == null || !c.has("terms") || org.equals(str(u, "tosAccepted")) ? null : c.getAsJsonObject("terms");
    }

    /** A community as the onboarding family lists (Community class) describe it. */
    JsonObject communityEntry(String cid) {
        JsonObject c = communities.get(cid);
        boolean org = c.has("isOrg") && c.get("isOrg").getAsBoolean();
        return o("id", cid, "communityLocation", str(c, "name"), "orgId", org ? cid : "", "orgToken", str(c, "orgToken"),
                "userType", str(c, "userType"), "imageSizes", str(c, "imageSizes"), "authTypes", c.get("authTypes"),
                "visibility", org && !c.get("joinable").getAsBoolean() ? null : "Joinable", // a joinable organization is listed itself
                "isUserCreatedChallenge", c.has("isUserCreatedChallenge") && c.get("isUserCreatedChallenge").getAsBoolean(),
                "userCreatedChallengeAvailability", c.has("userCreatedChallengeAvailability") ? str(c, "userCreatedChallengeAvailability") : "Never");
    }

    JsonObject pinBrief(String pid) {
        JsonObject p = pins.get(pid);
        return o("id", pid, "name", str(p, "name"), "shortName", str(p, "shortName"), "imageSizes", "pin-" + pid.substring(2),
                "description", str(p, "description"), "maxVisibilityLevel", "full");
    }

    JsonObject pinView(String pid, String viewer, boolean detail) {
        JsonObject p = existing(pins, pid, "action");
        JsonObject v = pinBrief(pid);
        long total = buzzes.stream().filter(b -> pid.equals(str(b, "pin"))).count();
        JsonArray videos = new JsonArray(), links = new JsonArray(), quantities = new JsonArray();
        if (p.has("videos")) p.getAsJsonArray("videos").forEach(id -> videos.add(o("videoID", id,
                "name", str(seed.getAsJsonObject("videos").getAsJsonObject(id.getAsString()), "title"), "community", new JsonObject())));
        if (p.has("links")) p.getAsJsonArray("links").forEach(l -> {
            JsonObject link = l.getAsJsonObject().deepCopy();
            link.addProperty("linkPageTitle", str(link, "name"));
            link.addProperty("linkPageDescription", str(link, "description"));
            link.addProperty("imageSizes", "link-" + pid.substring(2));
            link.add("community", new JsonObject());
            links.add(link);
        });
        if (p.has("quantity")) {
            JsonObject q = p.getAsJsonObject("quantity");
            quantities.add(o("id", str(q, "id"), "minValue", q.get("minValue"), "maxValue", q.get("maxValue"),
                    "increment", q.get("increment"), "defaultValue", q.get("defaultValue"),
                    "unit", o("symbol", str(q, "unit"), "name", str(q, "unitName"), "namePlural", str(q, "unitPlural"))));
        }
        v.addProperty("contentType", "Pin");
        v.addProperty("internalName", pid);
        v.addProperty("totalCount", total);
        v.addProperty("points", p.get("points").getAsInt());
        v.addProperty("contentURL", "https://app.example/actions/" + pid);
        v.addProperty("pinThemeColor", "#5BB75B");
        v.addProperty("actionDefaultText", "I did it: " + str(p, "name"));
        v.addProperty("actionLeadingText", "I ");
        v.addProperty("actionTrailingText", "");
        v.addProperty("sponsorId", "");
        v.add("sponsors", new JsonObject());
        v.add("yearlyImpactStats", impactStats(null, p));
        v.add("pinYouTubes", videos);
        v.add("pinURLs", links);
        v.add("quantities", quantities);
        v.add("contentBonuses", new JsonArray());
        v.addProperty("headlinePhoto", "headline-" + pid.substring(2));
        v.add("eligibility", o("eligible", true, "passwordRequired", false, "status", "eligible", "shortReason", "", "detailedReason", ""));
        JsonArray leaders = new JsonArray();
        if (detail && viewer != null) {
            Set<String> circle = new LinkedHashSet<>(followingOf(viewer));
            circle.add(viewer);
            List<JsonObject> rows = new ArrayList<>();
            for (String uid : circle) {
                long n = buzzesBy(Set.of(uid), 0, Long.MAX_VALUE, pid::equals).size();
                if (n > 0) { JsonObject item = userCompact(uid); item.addProperty("buzzes", n); rows.add(item); }
            }
            rows.sort(Comparator.comparingInt((JsonObject r) -> r.get("buzzes").getAsInt()).reversed());
            for (int i = 0; i < rows.size(); i++) leaders.add(leader(rows.get(i), i + 1, rows.get(i).get("buzzes").getAsDouble()));
        }
        v.add("pinLeaderboard", leaders);
        return v;
    }

    static JsonObject leader(JsonObject item, int rank, double value) {
        return o("item", item, "rank", rank, "value", value, "status", "normal", "comparisonUnit", "points",
                "comparisonUnitName", "Points", "statusInfoTitle", "", "statusInfoMessage", "");
    }

    JsonObject categoryView(String cid, String viewer, int skip, int limit) {
        JsonObject c = existing(categories, cid, "category");
        List<String> ids = new ArrayList<>();
        pins.values().forEach(p -> { if (cid.equals(str(p, "category"))) ids.add(str(p, "id")); });
        String sponsor = str(c, "sponsoringCommunity");
        return o("id", cid, "name", str(c, "name"), "description", str(c, "description"), "imageSizes", str(c, "imageSizes"),
                "selectedImageSizes", str(c, "selectedImageSizes"),
                "sponsoringCommunity", sponsor == null ? null : communityView(sponsor, viewer),
                "pins", arr(ApiServer.page(ids, skip, limit), id -> pinView(id, viewer, false)));
    }

    JsonObject badgeView(String bid) {
        JsonObject b = badges.get(bid).deepCopy();
        JsonArray pinList = new JsonArray();
        b.getAsJsonArray("pins").forEach(p -> pinList.add(pinBrief(p.getAsString())));
        b.add("pins", pinList);
        b.addProperty("contentURL", "https://app.example/badges/" + bid);
        b.addProperty("trophyEarned", "You earned " + str(b, "name") + "!");
        b.addProperty("trophyTease", str(b, "description"));
        b.addProperty("trophyCaseDisplay", str(b, "name"));
        return b;
    }

    // ------------------------------------------------------------------ challenges and teams

    JsonObject challenge(String chid) {
        return existing(challenges, chid, "challenge");
    }

    JsonObject participants(JsonObject c) {
        if (!c.has("participants")) c.add("participants", new JsonObject());
        return c.getAsJsonObject("participants");
    }

    boolean ended(JsonObject c) {
        return c.get("endMs").getAsLong() < System.currentTimeMillis();
    }

    Predicate<String> pinFilter(JsonObject c) {
        String type = str(c, "contentFilterType");
        if ("pins".equals(type)) return pid -> c.getAsJsonArray("contentFilterPins").contains(ApiServer.j(pid));
        if ("categories".equals(type)) return pid -> c.getAsJsonArray("contentFilterCategories").contains(pins.get(pid).get("category"));
        return pid -> true;
    }

    List<JsonObject> challengeBuzzes(JsonObject c, Set<String> uids) {
        return buzzesBy(uids, c.get("startMs").getAsLong(), c.get("endMs").getAsLong(), pinFilter(c));
    }

    Set<String> teamMembers(String tid) {
        JsonObject t = teams.get(tid);
        Set<String> out = new LinkedHashSet<>();
        participants(challenge(str(t, "challenge"))).entrySet().forEach(e -> { if (tid.equals(e.getValue().getAsString())) out.add(e.getKey()); });
        return out;
    }

    JsonObject teamView(String tid, String viewer) {
        JsonObject t = existing(teams, tid, "team");
        JsonObject c = challenge(str(t, "challenge"));
        Set<String> ids = teamMembers(tid);
        List<JsonObject> list = challengeBuzzes(c, ids);
        boolean in = ids.contains(viewer);
        return o("id", tid, "name", str(t, "name"), "description", str(t, "description"), "contentType", "Team",
                "imageSizes", str(t, "imageSizes"), "membersCount", ids.size(), "captainIds", t.get("captainIds"),
                "participationStatus", in ? "joined" : "", "membershipStatus", in ? "ManuallyJoined" : "NotJoined",
                "joinEligibility", eligibility(!ended(c) && !in, c.has("password"), in ? "You are on this team." : ""),
                "score", points(list), "buzzes", list.size(), "impactStats", impactStats(list, null),
                "leaderboardSettings", lbSettings(), "activityFeedSettings", o("dateRangeType", "all", "sectionEnabled", true));
    }

    /** Leaderboard rows for a challenge: its teams or its players, by points inside its dates. */
    List<JsonObject> challengeLeaders(JsonObject c, boolean byTeam) {
        List<JsonObject> rows = new ArrayList<>();
        if (byTeam) {
            teams.values().forEach(t -> { if (str(c, "id").equals(str(t, "challenge"))) rows.add(teamView(str(t, "id"), null)); });
        } else {
            for (String uid : participants(c).keySet()) {
                JsonObject item = userCompact(uid);
                List<JsonObject> list = challengeBuzzes(c, Set.of(uid));
                item.addProperty("score", points(list));
                item.addProperty("buzzes", list.size());
                rows.add(item);
            }
        }
        rows.sort(Comparator.comparingLong((JsonObject r) -> r.get("score").getAsLong()).reversed());
        List<JsonObject> out = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) out.add(leader(rows.get(i), i + 1, rows.get(i).get("score").getAsDouble()));
        return out;
    }

    JsonObject challengeView(String chid, String viewer) {
        JsonObject c = challenge(chid);
        JsonObject parts = participants(c);
        boolean joined = viewer != null && parts.has(viewer), isTeam = "Team".equals(str(c, "challengeUnit"));
        String teamId = joined ? parts.get(viewer).getAsString() : "";
        List<JsonObject> all = challengeBuzzes(c, parts.keySet());
        JsonArray teamList = new JsonArray();
        teams.values().forEach(t -> { if (chid.equals(str(t, "challenge"))) teamList.add(teamView(str(t, "id"), viewer)); });
        String sponsor = str(c, "sponsor");
        JsonObject v = o("id", chid, "name", str(c, "name"), "shortName", str(c, "shortName"), "description", str(c, "description"),
                "contentType", "Challenge", "maxVisibilityLevel", "full",
                "startDate", iso(c.get("startMs").getAsLong()), "endDate", iso(c.get("endMs").getAsLong()),
                "basicsInfo", info("The basics", str(c, "description")),
                "howToWinInfo", info("How to win", "Goals".equals(str(c, "rulesType")) ? "Reach every goal before the end." : "Score the most points before the end."),
                "rulesInfo", info("Rules", c.has("contentFilterText") ? str(c, "contentFilterText") : "Every action counts."),
                "infoURL", "https://app.example/challenges/" + chid, "inviteURL", "https://app.example/challenges/" + chid,
                "inviteCode", str(c, "inviteCode"), "privateInviteURL", "",
                "sponsoringCommunity", sponsor == null ? null : communityView(sponsor, viewer),
                "participationStatus", joined ? "joined" : "", "prizeSelectionType", "top", "rulesType", str(c, "rulesType"),
                "contentFilterType", c.has("contentFilterType") ? str(c, "contentFilterType") : "",
                "contentFilterPins", c.has("contentFilterPins") ? c.get("contentFilterPins") : new JsonArray(),
                "contentFilterCategories", c.has("contentFilterCategories") ? c.get("contentFilterCategories") : new JsonArray(),
                "contentFilterText", str(c, "contentFilterText"), "contentFilterIcon", str(c, "imageSizes"),
                "selectedIcon", str(c, "imageSizes"), "unselectedIcon", str(c, "imageSizes"),
                "sponsorsInfo", new JsonArray(), "impactStats", impactStats(all, null),
                "challengeUnit", str(c, "challengeUnit"), "teamCreation", c.has("teamCreation") ? str(c, "teamCreation") : "disabled",
                "minimumTeamSize", c.has("minimumTeamSize") ? c.get("minimumTeamSize").getAsInt() : 0, "canDisplayLeaderboard", true,
                // The app reads it as "may take part": members of a running challenge stay eligible to switch teams.
                "joinEligibility", eligibility(!ended(c), c.has("password"), ended(c) ? "This challenge has ended." : ""),
                "joinedTeam", teamId.isEmpty() ? null : teamView(teamId, viewer), "recruitmentBonus", 0,
                "prizeMessages", new JsonArray(), "prizes", c.has("prizes") ? c.get("prizes") : new JsonArray(),
                "imageSizes", str(c, "imageSizes"), "headlinePhoto", str(c, "imageSizes"),
                "isOrgChallenge", sponsor != null, "scoringType", "basicAggregate", "prizesAwarded", false,
                "isInvited", false, "earnedMedals", new JsonArray(), "score", points(all),
                "pinTotal", all.stream().map(b -> str(b, "pin")).distinct().count(), "buzzes", all.size(),
                "badgeTotal", 0, "membersCount", parts.size(), "teams", teamList,
                "leaderboard", arr(challengeLeaders(c, isTeam), x -> x));
        if (c.has("goalLevels")) {
            JsonArray levels = arr(c.getAsJsonArray("goalLevels").asList(), l -> o("value", l));
            long mine = joined ? points(challengeBuzzes(c, Set.of(viewer))) : 0;
            v.add("goalSummary", o("comparisonUnit", "points", "comparisonUnitName", "Points",
                    "user", o("currentValue", mine, "levels", levels), "team", o("currentValue", 0, "levels", new JsonArray()),
                    "challenge", o("currentValue", points(all), "levels", levels)));
        }
        return v;
    }

    static JsonObject info(String name, String description) {
        return o("name", name, "description", description, "url", "", "imageSizes", new JsonArray());
    }

    // ------------------------------------------------------------------ feed items

    JsonObject buzzView(JsonObject b) {
        JsonObject pin = pins.get(str(b, "pin"));
        JsonArray liked = new JsonArray(), comments = new JsonArray();
        b.getAsJsonArray("likes").forEach(l -> liked.add(o("likedOn", iso(l.getAsJsonObject().get("at").getAsLong()),
                "user", userCompact(str(l.getAsJsonObject(), "user")))));
        b.getAsJsonArray("comments").forEach(ce -> {
            JsonObject c = ce.getAsJsonObject();
            comments.add(o("id", str(c, "id"), "message", str(c, "message"), "postedOn", iso(c.get("at").getAsLong()),
                    "user", userCompact(str(c, "user")), "messageTags", c.get("messageTags")));
        });
        JsonObject qv = null;
        if (b.has("quantity") && !b.get("quantity").isJsonNull() && pin.has("quantity")) {
            JsonObject q = pin.getAsJsonObject("quantity");
            qv = o("value", b.get("quantity"), "unit", o("symbol", str(q, "unit"), "name", str(q, "unitName"), "namePlural", str(q, "unitPlural")));
        }
        JsonObject action = o("content", o("id", str(b, "pin"), "contentType", "Pin", "name", str(pin, "name"),
                        "description", str(pin, "description"), "imageSizes", "pin-" + str(b, "pin").substring(2)),
                "title", str(pin, "name"), "subtitle", pins.get(str(b, "pin")).get("points").getAsInt() + " points",
                "actionName", "buzz", "actionId", str(b, "pin"), "actionDefaultText", "I did it: " + str(pin, "name"),
                "actionLeadingText", "I ", "actionTrailingText", "", "quantityValue", qv,
                "actionMultiplier", points(List.of(b)), "imageSizes", "pin-" + str(b, "pin").substring(2));
        return o("id", str(b, "id"), "message", str(b, "message") == null ? "" : str(b, "message"),
                "created", iso(b.get("created").getAsLong()), "updated", iso(b.get("updated").getAsLong()),
                "user", userCompact(str(b, "user")), "liked", liked,
                "photoSizes", str(b, "photo") == null ? new JsonArray() : str(b, "photo"),
                "actions", arr(List.of(action), x -> x), "comments", comments, "messageTags", b.get("messageTags"),
                "shareURL", "https://app.example/buzz/" + str(b, "id"));
    }

    JsonObject buzz(String id) {
        for (JsonObject b : buzzes) if (id.equals(str(b, "id"))) return b;
        throw new ApiServer.ApiError(400, 0, "That post no longer exists.");
    }

    JsonObject notificationView(JsonObject n) {
        String at = iso(n.get("created").getAsLong());
        return o("id", str(n, "id"), "user", str(n, "user"), "created", at, "updated", at, "status", "unread".equals(str(n, "status")) ? "Unread" : "Read",
                "expirationTime", "", "parentNotification", "",
                "content", o("title", str(n, "title"), "message", str(n, "message"), "headerText", str(n, "headerText"),
                        "style", "default", "imageOverride", "", "button1Text", "", "button2Text", "",
                        "imageSizes", "notification", "navigationAspectCounter", "", "iconName", "",
                        "targetView", str(n, "targetView")));
    }

    JsonObject notificationCounts(String uid) {
        long unread = notifications.stream().filter(n -> uid.equals(str(n, "user")) && "unread".equals(str(n, "status"))).count();
        return o("total", unread, "activityFeed", 0, "NotificationCenter", unread, "Leaderboard", 0, "Profile", 0, "Buzz", 0);
    }
}
