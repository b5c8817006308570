// Stand-in for the app's API server (not the real service): the routes of ApiServer, one handler per
// path group of api.ApiRequests. Every reply is built from the Store, and writes change the Store.
package stubserver;

import static stubserver.ApiServer.arr;
import static stubserver.ApiServer.iso;
import static stubserver.ApiServer.o;
import static stubserver.ApiServer.page;
import static stubserver.ApiServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import stubserver.ApiServer.ApiError;
import stubserver.ApiServer.Reply;
import stubserver.ApiServer.Req;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

class Api {
    private static final String[] PROVIDER_TOKENS = {"facebookToken", "googleIdToken", "microsoftIdToken",
            "authorizationCode", "slackToken", "token", "key"};
    private final Store s;
    private final Supplier<String> base;

    Api(Store store, Supplier<String> base) {
        this.s = store;
        this.base = base;
    }

    Reply route(Req r) {
        switch (r.at(0)) {
            case "application": case "family": case "themes": return application(r);
            case "login": case "signup": case "forgotpassword": case "logout": return auth(r);
            case "user": return user(r);
            case "categories": case "pins": case "badges": case "impactconversions": return game(r);
            case "challenges": case "teams": return challenges(r);
            case "kiosk": return kiosk(r);
            case "community": case "organization": return community(r);
            case "buzz": return buzz(r);
            case "notification": return notification(r);
            case "image": case "images": return images(r);
            case "youtube": return youtube(r);
            case "me": return graphFriends(r);
            case "1.1": return twitterFollowers(r);
            case "errortest": throw new ApiError(500, 0, "This is a test error.");
            default: throw notFound(r);
        }
    }

    // ------------------------------------------------------------------ replies

    static JsonObject meta(int code, int errorCode, String message) {
        return o("code", code, "errorCode", errorCode, "message", message == null ? "" : message,
                "server_time", iso(System.currentTimeMillis()), "server_name", "stand-in", "request_duration", 1);
    }

    /** The usual envelope: meta, lifetime (seconds), the caller's notification counts, terms to accept and response. */
    private JsonObject envelope(String me, Object... response) {
        JsonObject e = o("meta", meta(200, 0, ""), "lifetime", 30, "response", o(response));
        if (me == null) return e;
        e.add("notificationCounts", s.notificationCounts(me));
        JsonObject terms = s.pendingTerms(me);
        if (terms != null) e.add("privacyPolicy", terms);
        return e;
    }

    private Reply ok(String me, Object... response) {
        return Reply.json(200, envelope(me, response));
    }

    private Reply users(String me, String id) {
        return ok(me, "users", arr(List.of(id), u -> s.userFull(u, me)));
    }

    private static ApiError notFound(Req r) {
        return new ApiError(404, 0, "Unknown path: " + r.path);
    }

    /** The signed-in user, from access_token in the query or the form fields. */
    private String me(Req r) {
        String uid = s.tokens.get(r.p("access_token", ""));
        if (uid == null || "Deleted".equals(str(s.users.get(uid), "activeStatus"))) {
            throw new ApiError(401, 7, "Your session has expired. Please log in again.");
        }
        return uid;
    }

    private String optionalMe(Req r) {
        return s.tokens.get(r.p("access_token", ""));
    }

    private static List<String> csv(String v) {
        List<String> out = new ArrayList<>();
        if (v != null) for (String x : v.split(",")) if (!x.isBlank()) out.add(x.trim());
        return out;
    }

    /** messageEntities is sent as {"messageTags":[…]}. */
    private static JsonArray tags(Req r) {
        String v = r.p("messageEntities");
        if (v == null || !v.trim().startsWith("{")) return new JsonArray();
        JsonObject obj = JsonParser.parseString(v).getAsJsonObject();
        return obj.has("messageTags") ? obj.getAsJsonArray("messageTags") : new JsonArray();
    }

    private String upload(Req r) {
        if (r.files.isEmpty()) return null;
        String id = s.nextId("upload");
        s.uploads.put(id, r.files.get(0));
        return id;
    }

    private static boolean contains(String text, String q) {
        return text != null && q != null && text.toLowerCase().contains(q.toLowerCase());
    }

    /** Seconds or milliseconds since the epoch; 0 when absent. */
    private static long time(Req r, String key) {
        try {
            long v = Long.parseLong(r.p(key, "0"));
            return v < 100_000_000_000L ? v * 1000 : v;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ application data

    private Reply application(Req r) {
        JsonObject seed = s.seed;
        if (r.at(0).equals("themes")) return ok(null, "community-themes", seed.get("themes"));
        if (r.at(0).equals("family")) {
            if (r.at(1).isEmpty()) return ok(null, "organizationFamilies", seed.get("families"));
            JsonObject view = s.communityView(r.at(1), optionalMe(r));
            s.communityEntry(r.at(1)).entrySet().forEach(e -> view.add(e.getKey(), e.getValue()));
            return ok(null, "communities", arr(List.of(view), x -> x));
        }
        switch (r.at(1)) {
            case "strings": return Reply.json(200, seed.get("strings"));
            case "config": return ok(null, "applications", seed.getAsJsonObject("config").get("applications"));
            case "countries": return ok(null, "countries", seed.get("countries"));
            case "families":
                if (r.at(2).isEmpty()) return ok(null, "organizationFamilies", seed.get("families"));
                String country = r.p("country_id");
                List<JsonObject> list = new ArrayList<>();
                s.communities.forEach((id, c) -> {
                    if (r.at(2).equals(str(c, "family")) && (country == null || country.isEmpty() || country.equals(str(c, "country")))) {
                        list.add(s.communityEntry(id));
                    }
                });
                return ok(null, "communities", arr(list, x -> x));
            default: throw notFound(r);
        }
    }

    // ------------------------------------------------------------------ sign-in

    private Reply auth(Req r) {
        switch (r.at(0)) {
            case "login": return r.at(1).isEmpty() ? login(r) : providerLogin(r, r.at(1));
            case "signup": return signup(r);
            case "forgotpassword":
                JsonObject u = s.userByEmail(r.p("email"));
                if (u == null) throw new ApiError(400, 8, "There is no user with that email.");
                return Reply.json(200, o("meta", meta(200, 0, "We sent a link to reset your password to " + str(u, "email") + ".")));
            default: // logout
                s.tokens.remove(r.p("access_token", ""));
                return Reply.json(200, o("meta", meta(200, 0, "Logged out.")));
        }
    }

    private Reply login(Req r) {
        JsonObject u = s.userByEmail(r.p("username", r.p("email", "")));
        if (u == null || !r.p("password", "").equals(str(u, "password")) || "Deleted".equals(str(u, "activeStatus"))) {
            throw new ApiError(401, 5, "The email or password is incorrect.");
        }
        String org = passphraseOrg(r), me = optionalMe(r), uid = str(u, "id"), desired = r.p("desiredUserId", "");
        if (me != null && !me.equals(uid)) { // signed in as another account: the user picks which one to use
            if (desired.isEmpty()) return Reply.json(409, o("meta", meta(409, 9, "This sign-in matches more than one account."),
                    "response", o("users", arr(List.of(me, uid), s::userCompact))));
            if (desired.equals(me)) uid = me;
        }
        if (org != null) setOrganization(uid, org);
        return authenticated(uid);
    }

    /** Signs in the user linked to the provider token; an unknown token links the signed-in or a new user. */
    private Reply providerLogin(Req r, String provider) {
        String token = null;
        for (String key : PROVIDER_TOKENS) if (token == null && r.p(key) != null && !r.p(key).isEmpty()) token = r.p(key);
        if (token == null) throw new ApiError(400, 0, "The sign-in token is missing.");
        String uid = s.providerLinks.get(provider + ":" + token);
        if (uid == null) {
            uid = optionalMe(r);
            if (uid == null) uid = str(s.newUser("New player", null, null), "id");
            link(uid, provider, token);
        }
        return authenticated(uid);
    }

    private void link(String uid, String provider, String token) {
        JsonObject u = s.user(uid);
        if (!u.has("providers")) u.add("providers", new JsonObject());
        u.getAsJsonObject("providers").addProperty(provider, token);
        s.providerLinks.put(provider + ":" + token, uid);
    }

    private Reply signup(Req r) {
        String email = r.p("email", "").trim(), password = r.p("password", "");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, 3, "That is not a valid email address.");
        if (password.length() < 6) throw new ApiError(400, 0, "Passwords need at least six characters.");
        if (s.userByEmail(email) != null) throw new ApiError(409, 1, "An account with this email already exists.");
        String org = passphraseOrg(r), uid = optionalMe(r);
        JsonObject u;
        if (uid != null && !s.user(uid).has("email")) { // a guest keeps their actions when signing up
            u = s.user(uid);
            u.addProperty("email", email);
            u.addProperty("password", password);
        } else {
            u = s.newUser(email.substring(0, email.indexOf('@')), email, password);
            uid = str(u, "id");
        }
        if (r.at(1).equals("organization")) { // signup/organization/email: a new organization community
            String cid = s.nextId("org");
            s.communities.put(cid, o("id", cid, "name", r.p("organization", "New organization"), "description",
                    "Themes: " + r.p("themeIds", ""), "imageSizes", "community-new", "isOrg", true, "joinable", true,
                    "orgToken", cid + "-token", "authTypes", arr(List.of("email"), x -> x)));
            setOrganization(uid, cid);
        }
        for (String cid : List.of(r.p("organizationId", ""), r.p("communityId", ""))) {
            if (s.communities.containsKey(cid)) s.members(cid).put(uid, "ManuallyJoined");
        }
        if (org != null) setOrganization(uid, org);
        return authenticated(uid);
    }

    /** The organization an organizationPassphrase names (its orgToken); null when none was sent. */
    private String passphraseOrg(Req r) {
        String phrase = r.p("organizationPassphrase", "");
        if (phrase.isEmpty()) return null;
        for (JsonObject c : s.communities.values()) if (phrase.equals(str(c, "orgToken"))) return str(c, "id");
        throw new ApiError(400, 12, "That organization passphrase is not valid.");
    }

    private void setOrganization(String uid, String cid) {
        s.user(uid).addProperty("organization", cid);
        s.members(cid).put(uid, "ManuallyJoined");
    }

    /** Authentication's fields (token, user id, organizations) on top of the usual envelope. */
    private Reply authenticated(String uid) {
        JsonObject e = envelope(uid, "users", arr(List.of(uid), u -> s.userFull(u, uid)));
        String org = str(s.user(uid), "organization");
        e.addProperty("access_token", s.issueToken(uid));
        e.addProperty("token_type", "bearer");
        e.addProperty("expires_in", 2592000);
        e.addProperty("user_id", uid);
        e.add("current_orgs", org == null ? new JsonArray()
                : arr(List.of(org), id -> o("id", id, "name", str(s.communities.get(id), "name"))));
        return Reply.json(200, e);
    }

    // ------------------------------------------------------------------ users

    private Reply user(Req r) {
        String me = me(r);
        if (r.at(1).equals("search")) {
            String name = r.p("name");
            Set<String> social = new LinkedHashSet<>(csv(r.p("facebookId")));
            social.addAll(csv(r.p("twitterId")));
            List<String> ids = new ArrayList<>();
            s.users.forEach((id, u) -> {
                boolean linked = u.has("providers") && u.getAsJsonObject("providers").entrySet().stream()
                        .anyMatch(e -> social.contains(e.getValue().getAsString()));
                if (!id.equals(me) && (contains(str(u, "name"), name) || linked)) ids.add(id);
            });
            return ok(me, "users", arr(ids, s::userCompact));
        }
        String id = r.at(1).equals("self") ? me : r.at(1);
        s.user(id);
        String action = r.at(2);
        boolean own = id.equals(me);
        if (!own && List.of("update", "connectsocial", "disconnectsocial").contains(action)) {
            throw new ApiError(403, 0, "You can only change your own account.");
        }
        switch (action) {
            case "":
                return users(me, id);
            case "update":
                if (r.at(3).equals("settings")) updateResidence(r, me); else update(r, me);
                return users(me, me);
            case "follow": case "unfollow":
                if (own) throw new ApiError(400, 0, "You can't follow yourself.");
                s.follow(me, id, action.equals("follow"));
                if (action.equals("follow")) s.notify(id, str(s.user(me), "name") + " is following you", "", "FOLLOW", "profile");
                return users(me, id);
            case "following":
                return ok(me, "users", arr(s.followingOf(id), f -> {
                    JsonObject c = s.userCompact(f);
                    c.add("impactStats", s.impactStats(s.buzzesBy(f), null));
                    return c;
                }));
            case "suggestedfollow":
                List<String> ids = new ArrayList<>(s.users.keySet());
                ids.removeIf(u -> u.equals(id) || s.followingOf(id).contains(u) || "Deleted".equals(str(s.users.get(u), "activeStatus")));
                return ok(me, "users", arr(ids, s::userCompact));
            case "buzz":
                return feed(r, me, s.buzzesBy(id));
            case "leaderboard":
                Set<String> circle = new LinkedHashSet<>(s.followingOf(me));
                circle.add(me);
                return leaderboard(r, me, circle, null);
            case "flag":
                s.flags.add("user:" + id);
                return ok(me);
            case "connectsocial": case "disconnectsocial":
                String provider = r.at(3);
                if (action.equals("connectsocial")) {
                    String token = r.p("microsoftIdToken", r.p("googleIdToken", r.p("token", r.p("key", ""))));
                    if (token.isEmpty()) throw new ApiError(400, 0, "The account token is missing.");
                    link(me, provider, token);
                } else {
                    JsonObject u = s.user(me);
                    if (u.has("providers") && u.getAsJsonObject("providers").has(provider)) {
                        s.providerLinks.remove(provider + ":" + u.getAsJsonObject("providers").remove(provider).getAsString());
                    }
                }
                return users(me, me);
            default:
                throw notFound(r);
        }
    }

    /** user/self/update and user/{id}/update: form fields, or a JSON body of notification settings. */
    private void update(Req r, String me) {
        JsonObject u = s.user(me);
        if (r.p("name") != null && !r.p("name").isBlank()) {
            u.addProperty("name", r.p("name").trim());
            u.addProperty("requiresProfileUpdate", false);
        }
        if (r.p("headline") != null) u.addProperty("headline", r.p("headline"));
        if (r.p("firebaseToken") != null) u.addProperty("firebaseToken", r.p("firebaseToken"));
        String email = r.p("email");
        if (email != null) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, 3, "That is not a valid email address.");
            JsonObject other = s.userByEmail(email);
            if (other != null && other != u) throw new ApiError(409, 1, "An account with this email already exists.");
            u.addProperty("email", email);
        }
        String photo = upload(r);
        if (photo != null) u.addProperty("imageSizes", photo);
        JsonObject settings = settings(u);
        if (r.p("allowInfoAlerts") != null) settings.addProperty("allowInfoAlerts", Boolean.parseBoolean(r.p("allowInfoAlerts")));
        if (r.json != null) mergeSettings(settings, r.json);
    }

    private static JsonObject settings(JsonObject u) {
        if (!u.has("settings")) u.add("settings", o("allowPush", true, "allowInfoAlerts", true,
                "pushTypeEnabled", o("general", true, "community", true, "challenge", true, "social", true)));
        return u.getAsJsonObject("settings");
    }

    private static void mergeSettings(JsonObject settings, JsonObject in) {
        for (String key : List.of("allowPush", "allowInfoAlerts", "pushTypeEnabled")) if (in.has(key)) settings.add(key, in.get(key));
    }

    /** user/{id}/update/settings: the home details of the primary residence, plus notification settings. */
    private void updateResidence(Req r, String me) {
        JsonObject u = s.user(me);
        if (r.json == null) throw new ApiError(400, 0, "The settings are missing.");
        if (!u.has("residences") || u.getAsJsonArray("residences").isEmpty()) {
            u.add("residences", arr(List.of(o("id", s.nextId("r"), "address", o("zip", "", "country", ""),
                    "energyParameters", new JsonObject(), "isPrimary", true)), x -> x));
        }
        JsonObject home = u.getAsJsonArray("residences").get(0).getAsJsonObject();
        String now = iso(System.currentTimeMillis());
        if (!home.has("created")) home.addProperty("created", now);
        home.addProperty("updated", now);
        if (r.json.has("zip")) home.getAsJsonObject("address").add("zip", r.json.get("zip"));
        for (String key : List.of("acSystem", "homeSize", "laundry", "numOccupants", "spaceHeatingFuel",
                "spaceHeatingSystem", "waterHeatingFuel", "yearBuilt", "windowType")) {
            if (r.json.has(key)) home.getAsJsonObject("energyParameters").add(key, r.json.get(key));
        }
        mergeSettings(settings(u), r.json);
    }

    // ------------------------------------------------------------------ game data: categories, pins, badges

    private Reply game(Req r) {
        String me = me(r);
        switch (r.at(0)) {
            case "categories":
                if (r.at(1).isEmpty()) return ok(me, "categories", arr(s.categories.keySet(), id -> s.categoryView(id, me, 0, 25)));
                return ok(me, "categories", arr(List.of(r.at(1)), id -> s.categoryView(id, me, r.num("skip", 0), r.num("limit", 25))));
            case "badges":
                if (r.at(1).isEmpty()) return ok(me, "badges", arr(s.badges.keySet(), s::badgeView));
                Store.existing(s.badges, r.at(1), "badge");
                if (!s.earnedBadges(me).containsKey(r.at(1))) throw new ApiError(400, 0, "You haven't earned this badge yet.");
                s.redeemed.putIfAbsent(me + "/" + r.at(1), iso(System.currentTimeMillis()));
                return users(me, me);
            case "impactconversions":
                JsonObject types = s.seed.getAsJsonObject("impactTypes");
                return ok(me, "impactConversions", arr(s.seed.getAsJsonArray("impactConversions").asList(), c -> {
                    JsonObject v = c.getAsJsonObject().deepCopy();
                    v.add("unit", Store.unit(types.getAsJsonObject(str(v, "impactType"))));
                    return v;
                }));
            default: // pins
                List<String> ids = new ArrayList<>();
                if (r.at(1).equals("search")) {
                    String q = r.p("searchString", "");
                    s.pins.forEach((id, p) -> {
                        if (contains(str(p, "name"), q) || contains(str(p, "shortName"), q) || contains(str(p, "description"), q)) ids.add(id);
                    });
                } else if (r.at(1).equals("suggested")) {
                    String type = r.p("impactType", "");
                    Set<String> done = s.pinHistory(me).keySet();
                    s.pins.forEach((id, p) -> {
                        boolean typeOk = type.isEmpty() || p.getAsJsonObject("impact").keySet().stream().anyMatch(type::equalsIgnoreCase);
                        if (!done.contains(id) && typeOk) ids.add(id);
                    });
                    return ok(me, "pins", arr(page(ids, r.num("skip", 0), r.num("limit", 5)), id -> s.pinView(id, me, false)));
                } else {
                    return ok(me, "pins", arr(List.of(r.at(1)), id -> s.pinView(id, me, true)));
                }
                return ok(me, "pins", arr(ids, id -> s.pinView(id, me, false)));
        }
    }

    // ------------------------------------------------------------------ challenges and teams

    private Reply challenges(Req r) {
        String me = me(r);
        if (r.at(0).equals("teams")) {
            String tid = r.at(1);
            JsonObject view = s.teamView(tid, me);
            JsonObject c = s.challenge(str(s.teams.get(tid), "challenge"));
            switch (r.at(2)) {
                case "": return ok(me, "teams", arr(List.of(view), x -> x));
                case "buzz": return feed(r, me, s.challengeBuzzes(c, s.teamMembers(tid)));
                case "leaderboard": return leaderboard(r, me, s.teamMembers(tid), c);
                default: throw notFound(r);
            }
        }
        String id = r.at(1);
        if (id.isEmpty() || id.equals("suggested") || id.equals("search")) {
            List<String> ids = new ArrayList<>();
            s.challenges.forEach((cid, c) -> {
                boolean keep = id.isEmpty() ? !"nonended".equals(r.p("groupBy")) || !s.ended(c)
                        : id.equals("search") ? contains(str(c, "name"), r.p("searchString", ""))
                        : !s.ended(c) && !s.participants(c).has(me);
                if (keep) ids.add(cid);
            });
            return ok(me, "challenges", arr(page(ids, r.num("skip", 0), r.num("limit", -1)), cid -> s.challengeView(cid, me)));
        }
        JsonObject c = s.challenge(id);
        JsonObject parts = s.participants(c);
        switch (r.at(2)) {
            case "":
                break;
            case "members":
                List<String> ids = new ArrayList<>(parts.keySet());
                JsonObject e = envelope(me, "users", arr(page(ids, r.num("skip", 0), r.num("limit", 25)), s::userCompact),
                        "totalCount", ids.size());
                return Reply.json(200, e);
            case "pins":
                List<String> pinIds = new ArrayList<>(s.pins.keySet());
                pinIds.removeIf(p -> !s.pinFilter(c).test(p));
                return ok(me, "pins", arr(page(pinIds, r.num("skip", 0), r.num("limit", 25)), p -> s.pinView(p, me, false)));
            case "join":
                if (s.ended(c)) throw new ApiError(400, 0, "This challenge has ended.");
                if (!parts.has(me)) checkPassword(c, r);
                String teamId = r.p("teamId", "");
                if (!teamId.isEmpty() && !id.equals(str(s.teams.get(teamId), "challenge"))) {
                    throw new ApiError(400, 0, "That team is not part of this challenge.");
                }
                parts.addProperty(me, teamId);
                break;
            case "unjoin":
                parts.remove(me);
                break;
            case "verifypassword":
                checkPassword(c, r);
                break;
            case "createteam": case "editteam":
                saveTeam(r, me, c);
                break;
            case "flagteam":
                s.flags.add("team:" + r.p("teamId"));
                return ok(me);
            case "invite":
                for (String uid : csv(r.p("userIds"))) {
                    if (s.users.containsKey(uid)) s.notify(uid, str(s.user(me), "name") + " invited you to " + str(c, "name"), str(c, "description"), "INVITE", "challenges");
                }
                return ok(me);
            case "leaderboard":
                String unit = r.p("challengeUnit", str(c, "challengeUnit"));
                List<JsonObject> rows = s.challengeLeaders(c, "Team".equalsIgnoreCase(unit));
                JsonObject view = s.challengeView(id, me);
                return ok(me, "leaderboard", arr(page(rows, r.num("skip", 0), r.num("limit", 25)), x -> x),
                        "goalSummary", view.get("goalSummary"));
            case "buzz":
                return feed(r, me, s.challengeBuzzes(c, parts.keySet()));
            default:
                throw notFound(r);
        }
        return ok(me, "challenges", arr(List.of(id), cid -> s.challengeView(cid, me)));
    }

    /** A password-protected challenge needs its password or invite code. */
    private static void checkPassword(JsonObject c, Req r) {
        String given = r.p("challengePassword", r.p("inviteCode", ""));
        if (c.has("password") && !given.equals(str(c, "password")) && !given.equals(str(c, "inviteCode"))) {
            throw new ApiError(400, 4, "That password is incorrect.");
        }
    }

    private void saveTeam(Req r, String me, JsonObject c) {
        JsonObject parts = s.participants(c);
        String tid = r.p("teamId", "");
        JsonObject t;
        if (r.at(2).equals("createteam")) {
            if (s.ended(c)) throw new ApiError(400, 0, "This challenge has ended.");
            if (!parts.has(me)) checkPassword(c, r);
            tid = s.nextId("t");
            t = o("id", tid, "challenge", str(c, "id"), "captainIds", arr(List.of(me), x -> x), "imageSizes", "team-new");
            s.teams.put(tid, t);
            parts.addProperty(me, tid);
        } else {
            t = s.teams.get(tid);
            if (t == null || !t.getAsJsonArray("captainIds").contains(ApiServer.j(me))) {
                throw new ApiError(403, 0, "Only a team captain can edit the team.");
            }
        }
        t.addProperty("name", r.p("name", str(t, "name") == null ? "New team" : str(t, "name")));
        t.addProperty("description", r.p("description", str(t, "description") == null ? "" : str(t, "description")));
        String photo = upload(r);
        if (photo != null) t.addProperty("imageSizes", photo);
    }

    /** Leaderboard rows for users, ranked by points after afterTimestamp, or inside a challenge's dates. */
    private Reply leaderboard(Req r, String me, Set<String> uids, JsonObject challenge) {
        long from = time(r, "afterTimestamp");
        List<JsonObject> items = new ArrayList<>();
        for (String uid : uids) {
            List<JsonObject> list = challenge != null ? s.challengeBuzzes(challenge, Set.of(uid))
                    : s.buzzesBy(Set.of(uid), from, Long.MAX_VALUE, p -> true);
            JsonObject item = s.userCompact(uid);
            item.addProperty("score", s.points(list));
            item.addProperty("buzzes", list.size());
            items.add(item);
        }
        items.sort(Comparator.comparingLong((JsonObject i) -> i.get("score").getAsLong()).reversed());
        List<JsonObject> rows = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) rows.add(Store.leader(items.get(i), i + 1, items.get(i).get("score").getAsDouble()));
        return ok(me, "leaderboard", arr(page(rows, r.num("skip", 0), r.num("limit", 25)), x -> x));
    }

    // ------------------------------------------------------------------ challenge creation (kiosk)

    private Reply kiosk(Req r) {
        String me = me(r);
        if (r.at(1).equals("challenge-templates")) {
            JsonObject t = Store.existing(s.templates, r.at(2), "template");
            JsonArray sizes = arr(List.of(320, 800), w -> o("file", o("url", base.get() + "images/" + str(t, "imageSizes") + "?w=" + w),
                    "width", w, "height", w * 5 / 8));
            JsonObject e = envelope(me); // ChallengeTemplate keeps its fields beside meta, not under response
            o("id", str(t, "id"), "name", o("en", str(t, "name")), "inviteCode", "", "rulesType", str(t, "rulesType"),
                    "internalName", str(t, "internalName"), "image", o("sizes", sizes),
                    "coverPhotos", arr(List.of(sizes), x -> o("photo", o("sizes", x))),
                    "rulesInfo", o("description", o("en", str(t, "rules"))),
                    "howToWinInfo", o("description", o("en", str(t, "howToWin"))),
                    "basicsInfo", o("description", o("en", str(t, "basics")))).entrySet().forEach(x -> e.add(x.getKey(), x.getValue()));
            return Reply.json(200, e);
        }
        if (r.at(r.segs.length - 1).equals("deleteuser")) {
            String uid = r.at(r.segs.length - 2), cid = r.at(1).equals("organization") ? r.at(2) : null;
            if (!uid.equals(me)) throw new ApiError(403, 0, "You can only delete your own account.");
            if (cid != null) {
                s.members(cid).remove(me);
                if (cid.equals(str(s.user(me), "organization"))) s.user(me).remove("organization");
            } else {
                s.user(me).addProperty("activeStatus", "Deleted");
                s.tokens.values().removeIf(me::equals);
            }
            return ok(null);
        }
        String cid;
        if (r.at(r.segs.length - 1).equals("createmobile")) {
            JsonObject t = Store.existing(s.templates, r.p("template", ""), "template");
            long now = System.currentTimeMillis(), start = time(r, "startDate"), end = time(r, "endDate");
            if (start == 0) start = now;
            if (end <= start) end = start + t.get("days").getAsLong() * Store.DAY;
            cid = s.nextId("ch");
            String name = r.p("challengeName", str(t, "name"));
            s.challenges.put(cid, o("id", cid, "name", name, "shortName", name, "description", str(t, "basics"),
                    "startMs", start, "endMs", end, "challengeUnit", r.p("challengeUnit", "User"),
                    "rulesType", str(t, "rulesType"), "contentFilterType", "", "sponsor", r.at(2), "imageSizes", str(t, "imageSizes"),
                    "inviteCode", "code-" + cid, "password", "code-" + cid, "creator", me, "participants", new JsonObject()));
        } else { // editmobilechallenge
            cid = r.p("challengeId", "");
            JsonObject c = s.challenge(cid);
            if (!me.equals(str(c, "creator"))) throw new ApiError(403, 0, "Only the creator can edit this challenge.");
            if (!r.p("cover", "").isEmpty() && s.uploads.containsKey(r.p("cover").trim())) c.addProperty("imageSizes", r.p("cover").trim());
        }
        return ok(me, "challenges", arr(List.of(cid), id -> s.challengeView(id, me)));
    }

    // ------------------------------------------------------------------ communities and organizations

    private Reply community(Req r) {
        String me = me(r);
        String id = r.at(1), action = r.at(2);
        if (r.at(0).equals("organization")) {
            Store.existing(s.communities, id, "organization");
            String old = str(s.user(me), "organization");
            if (action.equals("switch")) {
                if (old != null && !old.equals(id) && "false".equals(r.p("maintain"))) s.members(old).remove(me);
                setOrganization(me, id);
                if (s.communities.containsKey(r.p("communityId", ""))) s.members(r.p("communityId")).put(me, "ManuallyJoined");
            } else if (id.equals(old)) { // leave
                s.user(me).remove("organization");
                s.members(id).remove(me);
            }
            return users(me, me);
        }
        if (id.equals("suggested") || id.equals("available") || id.equals("search")) {
            List<String> ids = new ArrayList<>();
            Set<String> hidden = s.hidden.getOrDefault(me, Set.of());
            s.communities.forEach((cid, c) -> {
                boolean joinable = c.get("joinable").getAsBoolean(), member = s.members(cid).containsKey(me);
                // suggested holds communities to join: none the user joined, though one joined automatically may be joined for real
                boolean toJoin = id.equals("suggested") ? !"ManuallyJoined".equals(s.members(cid).get(me)) : !member;
                boolean keep = id.equals("search") ? contains(str(c, "name"), r.p("searchString", "")) && !cid.equals("nation")
                        : joinable && !hidden.contains(cid) && toJoin;
                if (keep) ids.add(cid);
            });
            return ok(me, "communities", arr(page(ids, r.num("skip", 0), r.num("limit", -1)), cid -> s.communityView(cid, me)));
        }
        JsonObject c = Store.existing(s.communities, id, "community");
        switch (action) {
            case "":
                return ok(me, "communities", arr(List.of(id), cid -> s.communityView(cid, me)));
            case "join": case "unjoin":
                if (!c.get("joinable").getAsBoolean()) throw new ApiError(403, 0, "Membership of this community can't be changed.");
                if (action.equals("unjoin")) {
                    s.members(id).remove(me);
                    if (id.equals(str(s.user(me), "organization"))) s.user(me).remove("organization");
                    break;
                }
                if (c.has("password") && !str(c, "password").equals(r.p("communityPassword"))) {
                    throw new ApiError(400, 4, "That password is incorrect.");
                }
                s.members(id).put(me, "ManuallyJoined");
                s.hidden.getOrDefault(me, new LinkedHashSet<>()).remove(id);
                break;
            case "hide":
                s.hidden.computeIfAbsent(me, k -> new LinkedHashSet<>()).add(id);
                break;
            case "tos":
                if (r.at(3).equals("decline")) s.members(id).remove(me);
                else s.user(me).addProperty("tosAccepted", id);
                return users(me, me);
            case "invite":
                for (String uid : csv(r.p("userIds"))) {
                    if (s.users.containsKey(uid)) s.notify(uid, str(s.user(me), "name") + " invited you to " + str(c, "name"), str(c, "description"), "INVITE", "communities");
                }
                return ok(me);
            case "buzz":
                return feed(r, me, s.buzzesBy(s.memberIds(id), 0, Long.MAX_VALUE, p -> true));
            case "leaderboard":
                return leaderboard(r, me, s.memberIds(id), null);
            default:
                throw notFound(r);
        }
        return ok(me, "communities", arr(List.of(id), cid -> s.communityView(cid, me)), "users", arr(List.of(me), u -> s.userFull(u, me)));
    }

    // ------------------------------------------------------------------ feed: buzzes, likes, comments

    /** A feed page: sort=trending or newest first, photosOnly, skip and limit; group=true wraps each in a group. */
    private Reply feed(Req r, String me, List<JsonObject> list) {
        List<JsonObject> items = new ArrayList<>(list);
        if ("true".equals(r.p("photosOnly"))) items.removeIf(b -> str(b, "photo") == null);
        long before = time(r, "beforeTimestamp");
        if (before > 0) items.removeIf(b -> b.get("created").getAsLong() >= before);
        if ("trending".equals(r.p("sort"))) {
            items.sort(Comparator.comparingInt((JsonObject b) -> b.getAsJsonArray("likes").size() + b.getAsJsonArray("comments").size()).reversed());
        }
        List<JsonObject> shown = page(items, r.num("skip", 0), r.num("limit", 20));
        if (!"true".equals(r.p("group"))) return ok(me, "activities", arr(shown, s::buzzView));
        // A user's stories that follow each other within a day make one group, headed by the first.
        List<List<JsonObject>> groups = new ArrayList<>();
        for (JsonObject b : shown) {
            List<JsonObject> last = groups.isEmpty() ? null : groups.get(groups.size() - 1);
            if (last != null && str(last.get(0), "user").equals(str(b, "user"))
                    && Math.abs(last.get(last.size() - 1).get("created").getAsLong() - b.get("created").getAsLong()) < 86400000L) {
                last.add(b);
            } else {
                groups.add(new ArrayList<>(List.of(b)));
            }
        }
        return ok(me, "activities", new JsonArray(), "activity-groups", arr(groups, g -> o("activities", arr(g, s::buzzView),
                "headlineId", str(g.get(0), "id"), "groupText", "", "user", str(g.get(0), "user"), "created", iso(g.get(0).get("created").getAsLong()))));
    }

    /** A posted buzz, with the milestones (badges) it earned that are still unread. */
    private Reply buzzReply(String me, JsonObject b) {
        JsonObject e = envelope(me, "activities", arr(List.of(b), s::buzzView), "users", arr(List.of(me), u -> s.userFull(u, me)),
                "encouragements", new JsonArray(), "challenge-updates", new JsonArray());
        List<JsonObject> earned = new ArrayList<>();
        for (JsonObject n : s.notifications) {
            if (b.has("milestones") && b.getAsJsonArray("milestones").contains(n.get("id")) && "unread".equals(str(n, "status"))) earned.add(n);
        }
        e.add("notifications", arr(earned, s::notificationView));
        return Reply.json(200, e);
    }

    private Reply buzz(Req r) {
        String me = me(r);
        if (r.at(1).equals("recent")) {
            Set<String> circle = new LinkedHashSet<>(s.followingOf(me));
            circle.add(me);
            return feed(r, me, s.buzzesBy(circle, 0, Long.MAX_VALUE, p -> true));
        }
        if (r.at(1).equals("create")) {
            String pin = r.p("pinId", "");
            Store.existing(s.pins, pin, "action");
            Set<String> before = s.earnedBadges(me).keySet();
            long now = System.currentTimeMillis();
            JsonObject b = o("id", s.nextId("bz"), "user", me, "pin", pin, "message", r.p("message", ""), "created", now,
                    "updated", now, "likes", new JsonArray(), "comments", new JsonArray(), "messageTags", new JsonArray(),
                    "audience", r.p("audience", ""));
            try {
                if (r.p("quantityValue") != null) b.addProperty("quantity", Double.parseDouble(r.p("quantityValue")));
            } catch (NumberFormatException e) {
                throw new ApiError(400, 0, "The quantity is not a number.");
            }
            s.buzzes.add(0, b);
            JsonArray milestones = new JsonArray();
            for (String bid : s.earnedBadges(me).keySet()) {
                if (!before.contains(bid)) milestones.add(s.notify(me, "You earned the " + str(s.badges.get(bid), "name") + " badge", str(s.badges.get(bid), "description"), "BADGE", "badges").get("id"));
            }
            b.add("milestones", milestones);
            return buzzReply(me, b);
        }
        JsonObject b = s.buzz(r.at(1));
        boolean own = me.equals(str(b, "user"));
        String action = r.at(2);
        if (!own && List.of("post", "update", "delete", "deletephoto").contains(action)) {
            throw new ApiError(403, 0, "You can only change your own posts.");
        }
        switch (action) {
            case "":
                break;
            case "post": case "update":
                if (r.p("message") != null) b.addProperty("message", r.p("message"));
                if (r.p("messageEntities") != null) b.add("messageTags", tags(r));
                if (r.p("audience") != null) b.addProperty("audience", r.p("audience"));
                if (r.p("quantityValue") != null) b.addProperty("quantity", Double.parseDouble(r.p("quantityValue")));
                if ("1".equals(r.p("removePhoto"))) b.remove("photo");
                String photo = upload(r);
                if (photo != null) b.addProperty("photo", photo);
                b.addProperty("updated", System.currentTimeMillis());
                return buzzReply(me, b);
            case "like":
                JsonArray likes = b.getAsJsonArray("likes");
                boolean liked = likes.asList().stream().anyMatch(l -> me.equals(str(l.getAsJsonObject(), "user")));
                boolean like = !Arrays.asList("false", "0", "unlike").contains(r.p("like", "true"));
                if (like && !liked) {
                    likes.add(o("user", me, "at", System.currentTimeMillis()));
                    if (!own) s.notify(str(b, "user"), str(s.user(me), "name") + " liked your post", str(b, "message"), "LIKE", "feed");
                } else if (!like) {
                    likes.asList().removeIf(l -> me.equals(str(l.getAsJsonObject(), "user")));
                }
                break;
            case "addcomment": case "comment":
                String text = r.p("comment", "");
                if (text.isBlank()) throw new ApiError(400, 0, "The comment is empty.");
                if (action.equals("addcomment")) {
                    b.getAsJsonArray("comments").add(o("id", s.nextId("cm"), "user", me, "message", text,
                            "at", System.currentTimeMillis(), "messageTags", tags(r)));
                    if (!own) s.notify(str(b, "user"), str(s.user(me), "name") + " commented on your post", text, "COMMENT", "feed");
                } else {
                    JsonObject c = comment(b, r.at(3), me, false);
                    c.addProperty("message", text);
                    c.add("messageTags", tags(r));
                }
                break;
            case "deletecomment":
                String commentId = r.p("commentId", "message");
                if (commentId.equals("message")) {
                    if (!own) throw new ApiError(403, 0, "You can only change your own posts.");
                    b.addProperty("message", "");
                } else {
                    JsonObject c = comment(b, commentId, me, own);
                    b.getAsJsonArray("comments").remove(c);
                }
                break;
            case "delete":
                s.buzzes.remove(b);
                return ok(me, "activities", new JsonArray(), "users", arr(List.of(me), u -> s.userFull(u, me)));
            case "deletephoto":
                b.remove("photo");
                break;
            case "flag":
                s.flags.add("buzz:" + str(b, "id") + (r.p("commentId") == null ? "" : "/" + r.p("commentId")));
                return ok(me);
            case "social":
                return ok(me, "dynamic-links", arr(List.of(str(b, "id")), id -> o("url", "https://app.example/buzz/" + id)));
            default:
                throw notFound(r);
        }
        return ok(me, "activities", arr(List.of(b), s::buzzView));
    }

    /** A comment of the buzz that the user wrote, or any of its comments when anyAuthor is set. */
    private static JsonObject comment(JsonObject b, String commentId, String me, boolean anyAuthor) {
        for (JsonElement e : b.getAsJsonArray("comments")) {
            JsonObject c = e.getAsJsonObject();
            if (commentId.equals(str(c, "id"))) {
                if (!anyAuthor && !me.equals(str(c, "user"))) throw new ApiError(403, 0, "You can only change your own comments.");
                return c;
            }
        }
        throw new ApiError(400, 0, "That comment no longer exists.");
    }

    // ------------------------------------------------------------------ notifications

    private Reply notification(Req r) {
        String me = me(r);
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject n : s.notifications) if (me.equals(str(n, "user"))) mine.add(n);
        mine.sort(Comparator.comparingLong((JsonObject n) -> n.get("created").getAsLong()).reversed());
        if (r.at(1).isEmpty()) {
            return ok(me, "notifications", arr(page(mine, r.num("skip", 0), r.num("limit", 25)), s::notificationView));
        }
        String status = r.p("status", "read");
        long until = r.at(1).equals("mark") ? time(r, "markBeforeTimestamp") : 0;
        for (JsonObject n : mine) {
            if (r.at(1).equals("mark") ? until == 0 || n.get("created").getAsLong() <= until : r.at(1).equals(str(n, "id"))) {
                n.addProperty("status", status);
            }
        }
        return ok(me);
    }

    // ------------------------------------------------------------------ images and video details

    private Reply images(Req r) {
        if (r.at(0).equals("image")) { // upload: the reply body is the new image's id
            me(r);
            String id = upload(r);
            if (id == null) throw new ApiError(400, 0, "No image was sent.");
            return Reply.bytes("text/plain; charset=utf-8", id.getBytes(StandardCharsets.UTF_8));
        }
        byte[] bytes = s.uploads.get(r.at(1));
        if (bytes == null) return Reply.bytes("image/png", ApiServer.placeholderPng(r.at(1)));
        boolean jpeg = bytes.length > 1 && (bytes[0] & 0xff) == 0xFF && (bytes[1] & 0xff) == 0xD8;
        return Reply.bytes(jpeg ? "image/jpeg" : "image/png", bytes);
    }

    /** Facebook Graph's me/friends (for GraphRequest.setGraphUrl): the other users linked to Facebook, by their Facebook ids. */
    private Reply graphFriends(Req r) {
        // Unlike Facebook Graph, which answers me/friends only for a valid user access token and
        // lists just the caller's friends who also use the app, this stub checks no token and
        // lists every Facebook-linked user in the store except one whose Facebook id equals the
        // access_token value.
        if (!r.path.equals("me/friends")) throw notFound(r);
        List<JsonObject> friends = new ArrayList<>();
        s.users.forEach((id, u) -> {
            String fb = Store.linked(u, "facebook") ? u.getAsJsonObject("providers").get("facebook").getAsString() : null;
            if (fb != null && !fb.equals(r.p("access_token"))) friends.add(o("id", fb, "name", str(u, "name")));
        });
        // The reply has data and summary.total_count but no paging object, so a caller never gets
        // a next page. In Graph, total_count counts all of the person's friends, while here it is
        // just the length of data.
        return Reply.json(200, o("data", arr(friends, f -> f), "summary", o("total_count", friends.size())));
    }

    /** Twitter's 1.1/followers/list.json (for TwitterApiClient.setBaseUrl): the users linked to Twitter, by their linked ids. */
    private Reply twitterFollowers(Req r) {
        // Twitter's endpoint needs OAuth-signed requests and lists the followers of one user
        // (user_id or screen_name, else the authenticated user), a page of count at a time by
        // cursor. This stub checks no credentials, ignores those parameters and lists every
        // Twitter-linked user in the store.
        if (!r.path.equals("1.1/followers/list.json")) throw notFound(r);
        List<JsonObject> users = new ArrayList<>();
        s.users.forEach((id, u) -> {
            // Each entry carries only id_str and name, not Twitter's full user object.
            if (Store.linked(u, "twitter")) users.add(o("id_str", u.getAsJsonObject("providers").get("twitter").getAsString(), "name", str(u, "name")));
        });
        // next_cursor is always 0, the value Twitter gives on the last page, so a client stops
        // after this one reply. previous_cursor and the string forms of the cursors are absent.
        return Reply.json(200, o("users", arr(users, f -> f), "next_cursor", 0));
    }

    /** youtube/v3/videos?id=…: the video list reply VideoData parses, for the videos in the seed. */
    private Reply youtube(Req r) {
        // The YouTube Data API rejects a videos request that lacks a part parameter or an API key.
        // This stub reads only id and ignores both part and key.
        if (!r.path.equals("youtube/v3/videos")) throw notFound(r);
        JsonObject videos = s.seed.getAsJsonObject("videos");
        List<String> ids = csv(r.p("id"));
        ids.removeIf(id -> !videos.has(id));
        // Every item carries snippet, contentDetails and player whatever part asked for, while
        // YouTube returns only the requested parts. The reply also has no pageInfo.
        return Reply.json(200, o("kind", "youtube#videoListResponse", "etag", "stand-in", "items", arr(ids, id -> {
            JsonObject v = videos.getAsJsonObject(id);
            // The snippet holds only a title and a single high thumbnail without width or height,
            // and contentDetails holds only the duration. The thumbnail and embed URLs point at
            // this server rather than at YouTube.
            return o("kind", "youtube#video", "etag", "stand-in-" + id, "id", id,
                    "snippet", o("title", str(v, "title"), "thumbnails", o("high", o("url", base.get() + "images/video-" + id))),
                    "contentDetails", o("duration", str(v, "duration")),
                    "player", o("embedHtml", "<iframe width=\"480\" height=\"270\" src=\"" + base.get() + "videos/" + id + "\"></iframe>"));
        })));
    }
}
