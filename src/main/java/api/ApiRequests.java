/*
 * Builds, without sending anything, one MultipartRequestBuilder per server call: each static
 * method picks a request-type code, joins a relative URL from fixed path pieces, ids, the user
 * token and optional query parameters, and then attaches form fields, a JSON part or a file. Every
 * builder reads userToken, idToken and profile from AppState at the moment it is built, so results
 * change after login or profile updates. Most URLs end with the shared commonQuery string, which
 * only initCommonParams fills, so that method must run before these builders. Private helpers
 * supply URL encoding, string joining, the optional location and deep-link parameters and the
 * message-tag JSON.
 */
package api;

import static app.main.AppState.idToken;
import static app.main.AppState.profile;
import static app.main.AppState.userToken;

import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;

import app.dialog.LocationHelper;
import app.main.AppState;
import app.main.AppUtils;

import auth.AuthProvider;
import connectors.SocialConnector;
import util.StringUtils;

import com.lanretro.joulebug.App;
import com.lanretro.joulebug.data.BuzzResponse;
import com.lanretro.joulebug.data.Community;
import com.lanretro.joulebug.data.CreateChallengeRequest;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.data.MessageTag;
import com.lanretro.joulebug.data.NotificationSettings;
import com.lanretro.joulebug.data.OrganizationDataProvider;
import com.lanretro.joulebug.data.Residences;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequests {
  /**
   * Device and locale query string shared by most URLs, such as
   * "language=en&country=US&android=...". It is null until initCommonParams runs. It never starts
   * or ends with "&", so each caller adds the separator before it.
   */
  private static String commonQuery;

  /**
   * Negative skip or limit leaves that parameter out, but zero is still sent; the optional
   * parameters come before the "&" and commonQuery.
   */
  public static MultipartRequestBuilder getChallenges(int skip, int limit, String group) {
    // For example, skip 20, limit 10 and a null group give "&skip=20&limit=10" with no groupBy
    // part.
    String skipQ = skip < 0 ? "" : "&skip=" + skip;
    String limitQ = limit < 0 ? "" : "&limit=" + limit;
    // The group value is appended as given, without URL encoding.
    String groupQ = group != null ? "&groupBy=" + group : "";
    return new MultipartRequestBuilder(501)
        .disableIfEmpty(userToken)
        .appendUrl("challenges?access_token=", userToken, skipQ, limitQ, groupQ, "&", commonQuery);
  }

  /**
   * Sends the messaging token as a form field to the current user's update endpoint; token, userId
   * and userToken all go to disableIfEmpty.
   */
  public static MultipartRequestBuilder updateFirebaseToken(String token) {
    FirebaseMessaging.getInstance();
    // With no loaded profile the id is empty, so the URL becomes "user//update?".
    String userId = profile != null ? profile.id : "";

    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put("access_token", userToken);
    qp.put("firebaseToken", token);

    return new MultipartRequestBuilder(12498)
        .disableIfEmpty(userToken, token, userId)
        .appendUrl("user/", userId, "/update?", commonQuery)
        .addFields(qp, null);
  }

  public static MultipartRequestBuilder getImpactConversions() {
    return new MultipartRequestBuilder(3592)
        .disableIfEmpty(userToken)
        .appendUrl("impactconversions/all?access_token=", userToken, "&", commonQuery);
  }

  public static MultipartRequestBuilder redeemBadge(String id) {
    return new MultipartRequestBuilder(670)
        .disableIfEmpty(userToken, id)
        .appendUrl("badges/", id, "/redeem?", "access_token=", userToken, "&", commonQuery);
  }

  /**
   * The location part comes from getLocationQuery and is empty when no usable position is known.
   */
  public static MultipartRequestBuilder getAvailableCommunities() {
    return new MultipartRequestBuilder(1311)
        .disableIfEmpty(userToken)
        .appendUrl(
            "community/available?access_token="
                + userToken
                + "&"
                + commonQuery
                + "&"
                + getLocationQuery());
  }

  /**
   * The teamId argument is sent under the field name "challengeId"; only userToken is handed to
   * disableIfEmpty, so null org or cover values still go into the field map.
   */
  public static MultipartRequestBuilder editMobileChallenge(
      String orgId, String teamId, String coverPhotoUrl) {

    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put("access_token", userToken);
    qp.put("orgId", orgId);
    qp.put("challengeId", teamId);
    qp.put("cover", coverPhotoUrl);

    return new MultipartRequestBuilder(1801)
        .disableIfEmpty(userToken)
        .appendUrl("kiosk/organization/editmobilechallenge?" + commonQuery)
        .addFields(qp, null);
  }

  public static MultipartRequestBuilder getBadges() {
    return new MultipartRequestBuilder(121)
        .disableIfEmpty(userToken)
        .appendUrl("badges?access_token=", userToken, "&", commonQuery);
  }

  /**
   * The search text is URL-encoded, so "solar panels" becomes "solar+panels"; this URL carries no
   * commonQuery.
   */
  public static MultipartRequestBuilder searchChallenges(String search) {
    return new MultipartRequestBuilder(17877)
        .disableIfEmpty(userToken, search)
        .appendUrl("challenges/search?searchString=" + urlEncode(search) + "&access_token=" + userToken);
  }

  /**
   * Deep-link parameters, when present, sit between the token and commonQuery as "&key=value..."
   * produced by buildDeepLinkQuery.
   */
  public static MultipartRequestBuilder getChallenge(String challengeId, DeepLink deepLink) {
    return new MultipartRequestBuilder(502)
        .disableIfEmpty(userToken, challengeId)
        .appendUrl(
            "challenges/",
            challengeId,
            "?access_token=",
            userToken,
            buildDeepLinkQuery(deepLink),
            "&",
            commonQuery);
  }

  /**
   * The community name is URL-encoded and the optional location parameters follow it, before
   * commonQuery.
   */
  public static MultipartRequestBuilder searchCommunities(String communityName) {
    return new MultipartRequestBuilder(730)
        .disableIfEmpty(userToken, communityName)
        .appendUrl(
            "community/search?access_token=",
            userToken,
            "&searchString=",
            urlEncode(communityName),
            getLocationQuery(),
            "&",
            commonQuery);
  }

  /**
   * batchSize is sent as the skip offset and numOfMembersToShow as the limit; zero omits either.
   * For example, 40 and 20 add "&skip=40&limit=20" after commonQuery.
   */
  public static MultipartRequestBuilder getChallengeMembers(
      String challengeId, int batchSize, int numOfMembersToShow) {
    String batchSizeQ = batchSize == 0 ? "" : ("&skip=" + batchSize);
    String numOfMembersQ = numOfMembersToShow == 0 ? "" : ("&limit=" + numOfMembersToShow);
    return new MultipartRequestBuilder(506)
        .disableIfEmpty(userToken, challengeId)
        .appendUrl(
            "challenges/",
            challengeId,
            "/members",
            "?access_token=",
            userToken,
            "&",
            commonQuery,
            batchSizeQ,
            numOfMembersQ);
  }

  /**
   * Same shape as searchChallenges but against the pins search endpoint, also without commonQuery.
   */
  public static MultipartRequestBuilder searchPins(String search) {
    return new MultipartRequestBuilder(50)
        .disableIfEmpty(userToken, search)
        .appendUrl("pins/search?searchString=" + urlEncode(search) + "&access_token=" + userToken);
  }

  /**
   * Paging works as in getChallengeMembers: batchSize 0 omits skip and numOfPinsToShow 0 omits
   * limit.
   */
  public static MultipartRequestBuilder getChallengePins(
      String challengeId, int batchSize, int numOfPinsToShow) {
    String batchSizeQ = batchSize == 0 ? "" : ("&skip=" + batchSize);
    String numOfPinsQ = numOfPinsToShow == 0 ? "" : ("&limit=" + numOfPinsToShow);
    return new MultipartRequestBuilder(505)
        .disableIfEmpty(userToken, challengeId)
        .appendUrl(
            "challenges/",
            challengeId,
            "/pins",
            "?access_token=",
            userToken,
            "&",
            commonQuery,
            batchSizeQ,
            numOfPinsQ);
  }

  /**
   * The name is URL-encoded; the search term goes in the query string rather than in form fields.
   */
  public static MultipartRequestBuilder searchUsers(String userName) {
    return new MultipartRequestBuilder(729)
        .disableIfEmpty(userToken, userName)
        .appendUrl("user/search?access_token=", userToken, "&name=", urlEncode(userName), "&", commonQuery);
  }

  public static MultipartRequestBuilder getChallengeTemplate(String challengeId) {
    return new MultipartRequestBuilder(1018)
        .disableIfEmpty(userToken, challengeId)
        .appendUrl(
            "kiosk/challenge-templates/",
            challengeId,
            "?access_token=",
            userToken,
            "&",
            commonQuery);
  }

  /**
   * The list is comma-joined into one form field named by type, so type "ids" with ["a","b"] sends
   * ids=a,b.
   */
  public static MultipartRequestBuilder searchUsersByList(String type, ArrayList<String> params) {
    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put(type, TextUtils.join(",", params.toArray()));

    return new MultipartRequestBuilder(729)
        .disableIfEmpty(userToken, type)
        .appendUrl("user/search?access_token=", userToken, "&", commonQuery)
        .addFields(qp, null);
  }

  /**
   * Passing any extra boolean, even false, selects request type 152 instead of 151; only the
   * argument count matters.
   */
  public static MultipartRequestBuilder getCommunity(
      String communityId, DeepLink deepLink, boolean... live) {
    // Yields "" or "&" plus the deep link's parameters, the same result buildDeepLinkQuery gives.
    String query =
        (deepLink != null && StringUtils.isNotEmpty(deepLink.getQueryParameters()))
            ? "&" + deepLink.getQueryParameters()
            : "";
    return new MultipartRequestBuilder(live.length > 0 ? 152 : 151)
        .disableIfEmpty(userToken, communityId)
        .appendUrl(
            "community/",
            communityId,
            "?access_token=",
            userToken,
            query,
            getLocationQuery(),
            "&responseObjectType=full&",
            commonQuery);
  }

  /**
   * Builds a JSON body mixing the residence's address and energy parameters with the loaded
   * profile's notification settings, so profile and its settings must already exist.
   */
  public static MultipartRequestBuilder updateResidenceSettings(
      String userId, Residences residences) {
    JSONObject json = new JSONObject();
    try {
      json.put("zip", residences.address.zip);
      json.put("waterHeatingFuel", residences.energyParameters.waterHeatingFuel);
      json.put("numOccupants", residences.energyParameters.numOccupants);
      json.put("homeSize", residences.energyParameters.homeSize);
      json.put("laundry", residences.energyParameters.laundry);
      json.put("yearBuilt", residences.energyParameters.yearBuilt);
      json.put("spaceHeatingFuel", residences.energyParameters.spaceHeatingFuel);
      json.put("spaceHeatingSystem", residences.energyParameters.spaceHeatingSystem);
      json.put("windowType", residences.energyParameters.windowType);
      json.put("acSystem", residences.energyParameters.acSystem);
      json.put("allowPush", profile.settings.allowPush);
      json.put("allowInfoAlerts", profile.settings.allowInfoAlerts);

      // The four push-type flags go into a nested object under "pushTypeEnabled" rather than at
      // the top level.
      NotificationSettings.PushTypes pushTypes = profile.settings.pushTypeEnabled;
      JSONObject jP = new JSONObject();
      jP.put("community", pushTypes.community);
      jP.put("general", pushTypes.general);
      jP.put("social", pushTypes.social);
      jP.put("challenge", pushTypes.challenge);

      json.put("pushTypeEnabled", jP);

    } catch (JSONException e) {
      // On a JSON error the exception is recorded and whatever keys were already added are still
      // sent.
      AppState.recordException(e);
    }

    // The body is sent as an "application/json" part; userId goes into the path but is not passed
    // to disableIfEmpty.
    return new MultipartRequestBuilder(603)
        .disableIfEmpty(userToken)
        .appendUrl("user/", userId, "/update/settings?access_token=", userToken, "&", commonQuery)
        .setPart(json.toString(), "application/json");
  }

  /**
   * Needs no user token: client credentials go in the query string, and the location parameters
   * follow commonQuery directly.
   */
  public static MultipartRequestBuilder getCountries() {
    return new MultipartRequestBuilder(996)
        .appendUrl(
            "application/countries",
            "?",
            commonQuery,
            getLocationQuery(),
            "&client_id=",
            "YOUR_CLIENT_ID",
            "&client_secret=",
            "YOUR_CLIENT_SECRET");
  }

  /**
   * Must run before any other builder here, since commonQuery is otherwise null. Each value is
   * read once and URL-encoded; language and country are left out when null, and each carries its
   * own trailing "&".
   */
  public static void initCommonParams() {
    String platform = AppUtils.getPlatform();
    String version = AppUtils.getAppVersion();
    String deviceId = AppUtils.getDeviceId();
    String deviceModelName = AppUtils.getDeviceModel();
    String country = AppUtils.getCountryCode();
    String language = AppUtils.getLanguageCode();
    // The zone ID such as "Europe/Paris" is encoded to "Europe%2FParis" by urlEncode below.
    String timeZone = TimeZone.getDefault().getID();

    // With language "en", country null and the other values set, the result starts
    // "language=en&android=..." and ends "&timezone=...", with no leading or trailing "&".
    commonQuery =
        concat(
            language == null ? "" : "language=" + urlEncode(language) + "&",
            country == null ? "" : "country=" + urlEncode(country) + "&",
            "android=",
            urlEncode(platform),
            "&",
            "version=",
            urlEncode(version),
            "&",
            "deviceId=",
            urlEncode(deviceId),
            "&",
            "device=",
            urlEncode(deviceModelName),
            "&",
            "timezone=",
            urlEncode(timeZone));
  }

  /**
   * Returns "" for a null link or empty parameters, otherwise "&" followed by the link's
   * parameters, ready to append after other query pairs.
   */
  public static String buildDeepLinkQuery(DeepLink deepLink) {
    StringBuilder query = new StringBuilder();
    if (deepLink != null) {
      String deepLinkParams = deepLink.getQueryParameters();
      if (StringUtils.isNotEmpty(deepLinkParams)) {
        query.append("&").append(deepLinkParams);
      }
    }
    return query.toString();
  }

  /**
   * Serializes the whole settings object with Gson's default field mapping and sends it as a UTF-8
   * JSON part.
   */
  public static MultipartRequestBuilder updateNotificationSettings(
      String userId, NotificationSettings notificationSettings) {

    Gson gson = new Gson();
    JsonElement element = gson.toJsonTree(notificationSettings);
    String json = element.toString();

    return new MultipartRequestBuilder(7)
        .disableIfEmpty(userToken, userId)
        .appendUrl("user/", userId, "/update?access_token=", userToken, "&", commonQuery)
        .setPart(json, "application/json; charset=utf-8");
  }

  /**
   * Uses the profile's organization id, falling back to the literal path segment "nation" when
   * there is no profile or organization.
   */
  public static MultipartRequestBuilder getOrganizationCommunity() {
    return new MultipartRequestBuilder(1926)
        .disableIfEmpty(userToken)
        .appendUrl(
            "community/",
            profile != null && profile.organization != null ? profile.organization.id : "nation",
            "?access_token=",
            userToken,
            "&",
            commonQuery);
  }

  /**
   * The token goes both into the URL and into the form fields; the flag is sent as "true" or
   * "false".
   */
  public static MultipartRequestBuilder updateInfoAlerts(String userId, boolean enabled) {
    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put("access_token", userToken);
    qp.put("allowInfoAlerts", String.valueOf(enabled));

    return new MultipartRequestBuilder(8)
        .disableIfEmpty(userToken, userId)
        .appendUrl("user/" + userId + "/update?access_token=" + userToken + "&" + commonQuery)
        .addFields(qp, null);
  }

  /**
   * Client credentials instead of a user token, with commonQuery placed right after the "?".
   */
  public static MultipartRequestBuilder getFamilies() {
    return new MultipartRequestBuilder(997)
        .appendUrl(
            "application/families?" + commonQuery,
            "&client_id=",
            "YOUR_CLIENT_ID",
            "&client_secret=",
            "YOUR_CLIENT_SECRET");
  }

  /**
   * Registers with email and password in form fields; optional pieces are added only when
   * non-empty.
   */
  public static MultipartRequestBuilder signUp(
      String user, String pass, String challengeId, String passPhrase) {

    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put("client_id", "YOUR_CLIENT_ID");
    qp.put("client_secret", "YOUR_CLIENT_SECRET");
    qp.put("email", user);
    qp.put("password", pass);

    Log.e("client_id", "YOUR_CLIENT_ID");

    // The challengeId argument is sent under the field name "access_token".
    if (StringUtils.isNotEmpty(challengeId)) {
      qp.put("access_token", challengeId);
    }

    if (StringUtils.isNotEmpty(passPhrase)) {
      qp.put("organizationPassphrase", passPhrase);
    }

    // Organization id and token come from the community returned by setCurrentOrganizationData;
    // each is added only when non-empty.
    Community community = OrganizationDataProvider.setCurrentOrganizationData();
    if (community != null) {
      if (StringUtils.isNotEmpty(community.getOrgId())) {
        qp.put("organizationId", community.getOrgId());
      }
      if (StringUtils.isNotEmpty(community.getOrgToken())) {
        qp.put("organizationToken", community.getOrgToken());
      }
    }

    // The current community id is sent separately, as "communityId", when one is known.
    Community teamCommunity = OrganizationDataProvider.getCurrentCommunityData();
    if (teamCommunity != null && StringUtils.isNotEmpty(teamCommunity.getId())) {
      qp.put("communityId", teamCommunity.getId());
    }

    return new MultipartRequestBuilder(92948)
        .disableIfEmpty(user, pass, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET")
        .appendUrl("signup?", commonQuery)
        .addFields(qp, null);
  }

  /**
   * Uses only the after-timestamp, criteria and includeUser options of buildPagedRequest; url must
   * end with "access_token=".
   */
  public static MultipartRequestBuilder getTimelineList(
      String url, int requestType, String limit, String skip, String afterTimestamp,
      String criteria, String includeUser) {
    return buildPagedRequest(
        url, requestType, limit, skip, afterTimestamp, null, null,
        null, null, null, criteria, includeUser, null);
  }

  /**
   * Delegates to login with no username, password or passphrase, so the provider decides the path
   * and fields.
   */
  public static MultipartRequestBuilder loginWithProvider(
      AuthProvider authProvider, String code, String token, String desiredUserId) {
    return login(null, null, desiredUserId, null, authProvider, code, token);
  }

  /**
   * Uses the timestamp window, group, photosOnly and sort options of buildPagedRequest.
   */
  public static MultipartRequestBuilder getFilteredPage(
      String url, int requestType, String limit, String skip, String afterTimestamp,
      String beforeTimestamp, String group, String photosOnly, String sort) {
    return buildPagedRequest(
        url, requestType, limit, skip, afterTimestamp, beforeTimestamp, group,
        photosOnly, sort, null, null, null, null);
  }

  /**
   * The extra parameters follow commonQuery directly, so orgQuery begins with "&".
   */
  public static MultipartRequestBuilder switchOrganization(
      String orgId, String orgPassphrase, String teamAccessId, boolean maintain) {

    // For example, maintain true with no passphrase or team gives
    // "&access_token=<token>&maintain=true".
    String orgQuery = "&access_token=" + userToken + "&maintain=" + maintain;

    // Only the passphrase is URL-encoded; the team access id is appended as given.
    if (!TextUtils.isEmpty(orgPassphrase)) {
      orgQuery = orgQuery + "&organizationPassphrase=" + urlEncode(orgPassphrase);
    }
    if (!TextUtils.isEmpty(teamAccessId)) {
      orgQuery = orgQuery + "&communityId=" + teamAccessId;
    }

    // No disableIfEmpty call here, so an empty token or orgId still builds a request.
    return new MultipartRequestBuilder(2010)
        .appendUrl("organization/" + orgId + "/switch?", commonQuery + orgQuery);
  }

  /**
   * The url argument must end with "access_token=" (or an equivalent "?...=") because userToken is
   * appended directly after it with no separator. Each optional value is added only when
   * non-empty.
   */
  public static MultipartRequestBuilder buildPagedRequest(
      String url,
      int requestType,
      String numOfBuzzes,
      String skip,
      String afterTimeStamp,
      String beforeTimeStamp,
      String group,
      String photosOnly,
      String sort,
      DeepLink deepLink,
      String criteria,
      String includeUser,
      String challengeUnit) {

    // Each option becomes "&name=value" or "". For example, numOfBuzzes "20", skip "40" and a sort
    // of "recent" add "&limit=20&skip=40&sort=recent". None of these values are URL-encoded.
    String numOfBuzzesPerRequest =
        StringUtils.isNotEmpty(numOfBuzzes) ? "&limit=" + numOfBuzzes : "";
    String skipQuery = StringUtils.isNotEmpty(skip) ? "&skip=" + skip : "";
    String after =
        StringUtils.isNotEmpty(afterTimeStamp)
            ? "&afterTimestamp=" + afterTimeStamp
            : "";
    String before =
        StringUtils.isNotEmpty(beforeTimeStamp) ? "&beforeTimestamp=" + beforeTimeStamp : "";
    String isPhotosOnly =
        StringUtils.isNotEmpty(photosOnly) ? "&photosOnly=" + photosOnly : "";
    String sortBy =
        StringUtils.isNotEmpty(sort) ? "&sort=" + sort : "";
    String groupBy =
        StringUtils.isNotEmpty(group) ? "&group=" + group : "";
    // Deep-link parameters keep their own keys; they are not wrapped under a single name.
    String deepLinkQuery =
        (deepLink != null && StringUtils.isNotEmpty(deepLink.getQueryParameters()))
            ? "&" + deepLink.getQueryParameters()
            : "";
    String criteriaQuery =
        StringUtils.isNotEmpty(criteria) ? "&criteria=" + criteria : "";
    String includeUserQuery =
        StringUtils.isNotEmpty(includeUser) ? "&includeUser=" + includeUser : "";
    String challengeUnitQuery =
        StringUtils.isNotEmpty(challengeUnit) ? "&challengeUnit=" + challengeUnit : "";

    // The option order in the URL is fixed by this argument list, always after "&" and
    // commonQuery.
    return new MultipartRequestBuilder(requestType)
        .disableIfEmpty(userToken, url)
        .appendUrl(
            url,
            userToken,
            "&",
            commonQuery,
            numOfBuzzesPerRequest,
            skipQuery,
            after,
            before,
            isPhotosOnly,
            sortBy,
            groupBy,
            deepLinkQuery,
            criteriaQuery,
            includeUserQuery,
            challengeUnitQuery
        );
  }

  /**
   * Edits a post: message and the quantity pair go in form fields only when given, and both
   * quantity values must be non-empty for either to be sent.
   */
  public static MultipartRequestBuilder updateBuzz(
      String buzzId, String message, ArrayList<MessageTag> messageTags, File file,
      Boolean clearPhoto, String quantityValue, String quantityId) {

    MultipartRequestBuilder builder;

    ArrayMap<String, String> qp = new ArrayMap<>();
    if (message != null && !message.isEmpty()) {
      qp.put("message", message);
    }
    if (StringUtils.isNotEmpty(quantityValue) && StringUtils.isNotEmpty(quantityId)) {
      qp.put("quantityValue", quantityValue);
      qp.put("quantityId", quantityId);
    }

    // clearPhoto is unboxed here and sent as "1" or "0".
    qp.put("removePhoto", clearPhoto ? "1" : "0");
    // Always sends a messageEntities field, even for an empty tag list, as {"messageTags":[]}.
    qp.put("messageEntities", buildMessageTagsJson(messageTags).toString());

    builder = new MultipartRequestBuilder(111)
        .disableIfEmpty(userToken, buzzId)
        .appendUrl("buzz/", buzzId, "/update?access_token=", userToken,
            getLocationQuery(), "&", commonQuery)
        .addFields(qp, null);

    // The file is attached only when the photo is not being cleared, so a clearing request never
    // carries a new image.
    if (!clearPhoto) {
      builder.addFile(file);
    }
    return builder;
  }

  /**
   * Chooses the endpoint and paging helper by requestType; id is used for the team, challenge or
   * community path in the non-105 cases.
   */
  public static MultipartRequestBuilder getLeaderboard(
      int requestType, String criteria, String skip, String limit, String includeUser,
      String id, DeepLink deepLink, int periodSeconds, String challengeUnit) {
    MultipartRequestBuilder leaderboardBuilder;
    // Unix seconds minus the window; for example, a current time of 1,000,000 s and periodSeconds
    // 604800 gives an afterTimestamp of 395200.
    long periodStart = (System.currentTimeMillis() / 1000L) - periodSeconds;
    switch (requestType) {
      // Type 105 ranks the user's organization community, or "nation" when there is none.
      case 105:
        String communityGroupType =
            profile != null && profile.organization != null
                ? profile.organization.id
                : "nation";
        leaderboardBuilder =
            getTimelineList(
                "community/" + communityGroupType + "/leaderboard?access_token=",
                requestType,
                limit,
                skip,
                "" + periodStart,
                criteria,
                includeUser);
        break;
      // Ignores periodSeconds and always uses a fixed window counted back from now.
      case 200:
        // last 30 days, in seconds
        leaderboardBuilder = getTimelineList(
            "user/self/leaderboard?access_token=", requestType,
            limit, skip, "" + ((System.currentTimeMillis() / 1000L) - 2592000L), criteria, includeUser);
        break;
      // Team leaderboards get paging and deep-link options only; criteria and challengeUnit are
      // not sent.
      case 301:
        leaderboardBuilder = buildPagedRequest(
            "teams/" + id + "/leaderboard?access_token=",
            requestType, limit, skip, null, null, null,
            null, null, deepLink, null, null, null);
        break;
      // Challenge leaderboards add criteria and challengeUnit but no time window.
      case 504:
        leaderboardBuilder = buildPagedRequest(
            "challenges/" + id + "/leaderboard?access_token=",
            requestType, limit, skip, null, null, null,
            null, null, deepLink, criteria, null, challengeUnit);
        break;
      // Any other type is treated as a community leaderboard for the given id, using the
      // periodSeconds window.
      default:
        leaderboardBuilder = getTimelineList(
            "community/" + id + "/leaderboard?access_token=", requestType,
            limit, skip, "" + periodStart, criteria, includeUser);
        break;
    }
    return leaderboardBuilder;
  }

  /**
   * An empty path means no new photo; a path to a missing or unreadable file returns a disabled
   * builder with type 0 instead.
   */
  public static MultipartRequestBuilder updateUserProfile(
      String path, String newName, String newHeadline) {

    File file = null;
    if (StringUtils.isNotEmpty(path)) {
      file = new File(path);
      if (!file.exists() || !file.canRead()) {
        return new MultipartRequestBuilder(0).setEnabled(false);
      }
    }

    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put("access_token", userToken);

    // The headline is sent only when non-empty, while the name is always put, even when null.
    if (StringUtils.isNotEmpty(newHeadline)) {
      qp.put("headline", newHeadline);
    }

    qp.put("name", newName);

    // With a readable file the request is the same but also carries the image.
    if (file != null) {
      return new MultipartRequestBuilder(12498)
          .disableIfEmpty(userToken)
          .appendUrl("user/self/update?", commonQuery)
          .addFields(qp, null)
          .addFile(file);
    }

    return new MultipartRequestBuilder(12498)
        .disableIfEmpty(userToken)
        .appendUrl("user/self/update?", commonQuery)
        .addFields(qp, null);
  }

  /**
   * Asks for the followed users with the impactStats field included.
   */
  public static MultipartRequestBuilder getFollowing(String userId) {
    return new MultipartRequestBuilder(1924)
        .disableIfEmpty(userToken, userId)
        .appendUrl(
            "user/",
            userId,
            "/following?fields=impactStats",
            "&access_token=",
            userToken,
            "&",
            commonQuery);
  }

  /**
   * Same update endpoint as updateFirebaseToken, with the headline as the form field.
   */
  public static MultipartRequestBuilder updateHeadline(String headline) {
    String userId = profile != null ? profile.id : "";

    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put("access_token", userToken);
    qp.put("headline", headline);

    return new MultipartRequestBuilder(12498)
        .disableIfEmpty(userToken, headline, userId)
        .appendUrl("user/", userId, "/update?", commonQuery)
        .addFields(qp, null);
  }

  // Location parameters are only added when a position is known.
  private static String getLocationQuery() {
    double lat = 0;
    double lng = 0;
    float locationAccuracy = 0;

    Location location = LocationHelper.getLastLocation();
    if (location != null) {
      locationAccuracy = location.getAccuracy();
      lat = location.getLatitude();
      lng = location.getLongitude();
    }

    String locationQuery = "";
    // Both coordinates must be non-zero for any location to be sent; for example, 40.7 and -74.0
    // give "&latlong=40.7,-74.0".
    if (lat != 0 && lng != 0) {
      locationQuery += "&latlong=" + lat + "," + lng;
    }

    // Accuracy follows only when coordinates were added, so accuracy 12.5 yields
    // "&latlongacc=12.5".
    if (locationAccuracy != 0 && !locationQuery.isEmpty()) {
      locationQuery += "&latlongacc=" + locationAccuracy;
    }

    return locationQuery;
  }

  /**
   * Updates the name through "user/self" rather than an explicit user id.
   */
  public static MultipartRequestBuilder updateName(String newName) {
    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put("access_token", userToken);
    qp.put("name", newName);

    return new MultipartRequestBuilder(12498)
        .disableIfEmpty(userToken, newName)
        .appendUrl("user/self/update?", commonQuery)
        .addFields(qp, null);
  }

  /**
   * Always asks for 25 items; the argument is used as the skip offset and zero omits it.
   */
  public static MultipartRequestBuilder getNotifications(int numOfPinsToShow) {
    String numOfPinsQ = numOfPinsToShow == 0 ? "" : ("&skip=" + numOfPinsToShow);

    return new MultipartRequestBuilder(372)
        .disableIfEmpty(userToken)
        .appendUrl(
            "notification?access_token="
                + userToken
                + "&limit=25"
                + numOfPinsQ
                + "&transmissionType=notificationCenter&"
                + commonQuery);
  }

  /**
   * Returns a disabled builder with type 0 when the file is missing or unreadable; otherwise the
   * file is attached with only the token as a field.
   */
  public static MultipartRequestBuilder updateUserPhoto(String path) {
    File file = new File(path);
    if (!file.exists() || !file.canRead()) {
      return new MultipartRequestBuilder(0).setEnabled(false);
    }

    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put("access_token", userToken);

    return new MultipartRequestBuilder(12498)
        .disableIfEmpty(userToken)
        .appendUrl("user/self/update?", commonQuery)
        .addFields(qp, null)
        .addFile(file);
  }

  /**
   * Application-level data fetched with client credentials rather than a user token.
   */
  public static MultipartRequestBuilder getAppConfig() {
    return new MultipartRequestBuilder(1927)
        .appendUrl(
            "application/config",
            "?",
            commonQuery,
            "&client_id=",
            "YOUR_CLIENT_ID",
            "&client_secret=",
            "YOUR_CLIENT_SECRET");
  }

  /**
   * The URI's path is turned into a file; an empty uri leaves the file null, and that null is
   * still handed to addFile.
   */
  public static MultipartRequestBuilder uploadImage(String uri) {
    File file = null;
    if (StringUtils.isNotEmpty(uri)) {
      file = new File(Uri.parse(uri).getPath());
      if (!file.exists() || !file.canRead()) {
        return new MultipartRequestBuilder(0).setEnabled(false);
      }
    }

    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put("access_token", userToken);
    // The widths list and the JPEG flag are sent as fixed strings.
    qp.put("widths", "228,320,800,1280,1920,");
    qp.put("makeJpeg", "true");

    return new MultipartRequestBuilder(8110)
        .disableIfEmpty(userToken)
        .appendUrl("image?" + commonQuery)
        .addFields(qp, null)
        .addFile(file);
  }

  /**
   * An empty family name requests the "family" listing; otherwise "family/<name>". Client
   * credentials are sent as form fields here.
   */
  public static MultipartRequestBuilder getFamily(String family) {
    String familyExt = "";

    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put("client_id", "YOUR_CLIENT_ID");
    qp.put("client_secret", "YOUR_CLIENT_SECRET");

    if (family.length() > 0) {
      familyExt = "family/" + family;
    } else {
      familyExt = "family";
    }

    return new MultipartRequestBuilder(999)
        .addFields(qp, null)
        .appendUrl(familyExt + "?" + commonQuery);
  }

  /**
   * UTF-8 form encoding turns spaces into "+" and other reserved characters into %XX; if the
   * charset error occurs, the exception is recorded and "" is returned.
   */
  private static String urlEncode(String str) {
    String result = "";
    try   {
      result = URLEncoder.encode(str, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      AppState.recordException(e);
    }

    return result;
  }

  /**
   * With a null country the URL is "application/families/<family>?&..." and country_id is left
   * out.
   */
  public static MultipartRequestBuilder getFamilyByCountry(String family, String country) {

    String url = "application/families/" + family + "?";

    if (country != null) {
      url += "country_id=" + country;
    }

    return new MultipartRequestBuilder(999)
        .appendUrl(
            url,
            "&" + commonQuery,
            "&client_id=",
            "YOUR_CLIENT_ID",
            "&client_secret=",
            "YOUR_CLIENT_SECRET",
            getLocationQuery());
  }

  /**
   * The challenge password is URL-encoded and sent only when non-empty.
   */
  public static MultipartRequestBuilder verifyChallengePassword(
      String challengeId, String passPhrase) {
    String query =
        StringUtils.isNotEmpty(passPhrase) ? "&challengePassword=" + urlEncode(passPhrase) : "";
    return new MultipartRequestBuilder(5839)
        .disableIfEmpty(userToken, challengeId)
        .appendUrl(
            "challenges/" + challengeId, "/verifypassword?",
            "access_token=", userToken, query, "&", commonQuery);
  }

  /**
   * The url argument is a path segment under "categories/"; paging mirrors getNotifications with a
   * fixed limit of 25.
   */
  public static MultipartRequestBuilder getCategories(String url, int numOfPinsToShow) {
    String numOfPinsQ = numOfPinsToShow == 0 ? "" : ("&skip=" + numOfPinsToShow);

    return new MultipartRequestBuilder(3822)
        .disableIfEmpty(userToken, url)
        .appendUrl("categories/", url, "?access_token=", userToken, "&limit=25", numOfPinsQ, "&", commonQuery);
  }

  /**
   * The caller supplies the request type, so one builder shape serves several pin lookups.
   */
  public static MultipartRequestBuilder getPin(String pinId, int requestType) {
    return new MultipartRequestBuilder(requestType)
        .disableIfEmpty(userToken, pinId)
        .appendUrl("pins/" + pinId + "?access_token=" + userToken + "&" + commonQuery);
  }

  /**
   * A null or empty id, or the logged-in user's own id, maps to "user/self"; any other id goes
   * into the path and again as "&id=".
   */
  public static MultipartRequestBuilder getUser(String userId, boolean... live) {
    String url;
    if (userId == null || userId.isEmpty()) {
      url = concat("user/self?access_token=", userToken, "&", commonQuery);
    } else if (profile != null && profile.id != null && profile.id.equals(userId)) {
      url = concat("user/self?access_token=", userToken, "&", commonQuery);
    } else {
      url = concat("user/", userId, "?access_token=", userToken, "&", commonQuery, "&id=", userId);
    }

    // As in getCommunity, any extra boolean selects type 152.
    return new MultipartRequestBuilder(live.length > 0 ? 152 : 151)
        .disableIfEmpty(userToken)
        .appendUrl(url);
  }

  /**
   * Only communityId goes to disableIfEmpty; the token is sent as a form field.
   */
  public static MultipartRequestBuilder acceptTos(String communityId) {
    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put("access_token", userToken);

    return new MultipartRequestBuilder(669)
        .disableIfEmpty(communityId)
        .appendUrl("community/" + communityId + "/tos/accept" + "?", commonQuery)
        .addFields(qp, null);
  }

  public static MultipartRequestBuilder getBuzz(String buzzId) {
    return new MultipartRequestBuilder(374)
        .disableIfEmpty(userToken, buzzId)
        .appendUrl("buzz/" + buzzId + "?access_token=" + userToken + "&" + commonQuery);
  }

  /**
   * Shares an existing post: the buzz id appears both in the path and, when non-empty, as the
   * "buzz" field; the pin id is always put.
   */
  public static MultipartRequestBuilder postBuzz(BuzzResponse buzzResponse) {
    ArrayMap<String, String> qp = new ArrayMap<>();

    if (buzzResponse.mMessage != null && !buzzResponse.mMessage.isEmpty()) {
      qp.put("message", buzzResponse.mMessage);
    }
    qp.put("pinId", buzzResponse.mPinID);

    if (buzzResponse.mConnectors != null && !buzzResponse.mConnectors.isEmpty()) {
      // Connector names are comma-joined into the audience field only when the list is non-empty.
      qp.put("audience", AppUtils.joinWithComma(buzzResponse.mConnectors));
    }

    if (buzzResponse.mBuzzID != null && !buzzResponse.mBuzzID.isEmpty()) {
      qp.put("buzz", buzzResponse.mBuzzID);
    }

    // Tag list serialized by buildMessageTagsJson into one JSON string field.
    qp.put("messageEntities", buildMessageTagsJson(buzzResponse.messageTags).toString());

    return new MultipartRequestBuilder(110)
        .disableIfEmpty(userToken)
        .appendUrl(
            "buzz/",
            buzzResponse.mBuzzID,
            "/post?access_token=",
            userToken,
            "&",
            commonQuery)
        .addFields(qp, null)
        .addFile(buzzResponse.mPostPhotoFile);
  }

  public static MultipartRequestBuilder getAppStrings() {
    return new MultipartRequestBuilder(1928)
        .appendUrl(
            "application/strings",
            "?",
            commonQuery,
            "&client_id=",
            "YOUR_CLIENT_ID",
            "&client_secret=",
            "YOUR_CLIENT_SECRET");
  }

  /**
   * Everything goes in the query string: the message is URL-encoded, while audience and quantity
   * values are not.
   */
  public static MultipartRequestBuilder createBuzz(
      String challengeId, String message, File file, ArrayList<String> pinsList,
      String quantityValue, String quantityId) {

    String messageQParam = (message != null && !message.isEmpty())
        ? "&message=" + urlEncode(message) : "";

    // Only the photo's MD5 is sent, and only when the file exists; this builder does not attach
    // the file itself.
    String shaParam = (file != null && file.exists())
        ? "&photoMD5=" + AppUtils.computeFileMd5(file.getPath()) : "";

    String audienceParam = (pinsList != null && !pinsList.isEmpty())
        ? "&audience=" + AppUtils.joinWithComma(pinsList) : "";

    String quantityValueQ = "";
    String quantityIdQ = "";
    // Both quantity values must be non-empty, otherwise neither is sent.
    if (StringUtils.isNotEmpty(quantityValue) && StringUtils.isNotEmpty(quantityId)) {
      quantityValueQ = "&quantityValue=" + quantityValue;
      quantityIdQ = "&quantityId=" + quantityId;
    }

    return new MultipartRequestBuilder(109)
        .disableIfEmpty(userToken, challengeId)
        .appendUrl(
            "buzz/create?access_token=",
            userToken,
            "&pinId=",
            challengeId,
            getLocationQuery(),
            messageQParam,
            shaParam,
            audienceParam,
            quantityValueQ,
            quantityIdQ,
            "&",
            commonQuery);
  }

  /**
   * Always asks for the first five suggestions, with location added when known.
   */
  public static MultipartRequestBuilder getSuggestedChallenges() {
    return new MultipartRequestBuilder(18778)
        .disableIfEmpty(userToken)
        .appendUrl(
            "challenges/suggested?skip=0&limit=5&access_token=",
            userToken,
            getLocationQuery(),
            "&",
            commonQuery);
  }

  /**
   * Appends each argument in order; a null argument becomes the text "null", as StringBuilder
   * does.
   */
  private static String concat(String... args) {
    StringBuilder builder = new StringBuilder();
    for (String arg : args) {
      builder.append(arg);
    }

    return builder.toString();
  }

  /**
   * Any extra string argument, whatever its value, limits the result to the first five; byDistance
   * adds a distance sort.
   */
  public static MultipartRequestBuilder getSuggestedCommunities(
      boolean byDistance, String... live) {
    String sortedByDistParam = byDistance ? "&sort=distance" : "";
    String sizeParams = live.length > 0 ? "&skip=0&limit=5" : "";

    return new MultipartRequestBuilder(2952)
        .disableIfEmpty(userToken)
        .appendUrl(
            "community/suggested?access_token=",
            userToken,
            sizeParams,
            sortedByDistParam,
            getLocationQuery(),
            "&",
            commonQuery);
  }

  /**
   * follow selects both the path suffix and the request type, 208 for follow and 209 for unfollow.
   */
  public static MultipartRequestBuilder followUser(boolean follow, String userId) {
    return new MultipartRequestBuilder(follow ? 208 : 209)
        .disableIfEmpty(userToken, userId)
        .appendUrl(
            "user/",
            userId,
            follow ? "/follow" : "/unfollow",
            "?access_token=",
            userToken,
            "&",
            commonQuery);
  }

  public static MultipartRequestBuilder getSuggestedFollows(String userId) {
    return new MultipartRequestBuilder(2953)
        .disableIfEmpty(userToken, userId)
        .appendUrl("user/", userId, "/suggestedfollow?access_token=", userToken, "&", commonQuery);
  }

  /**
   * Sends the stored Google id token from AppState; the path uses profile.id directly, so a
   * profile must be loaded.
   */
  public static MultipartRequestBuilder connectGoogle() {
    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put("access_token", userToken);
    qp.put("googleIdToken", idToken);

    return new MultipartRequestBuilder(1213)
        .disableIfEmpty(userToken)
        .appendUrl("user/" + profile.id + "/connectsocial/google?" + commonQuery)
        .addFields(qp, null);
  }

  /**
   * afterD is sent as the skip offset; skip and limit are appended as given, even when null, and
   * impactType only when non-empty.
   */
  public static MultipartRequestBuilder getSuggestedPins(String afterD, String limit, String type) {
    String impactTypeQ = StringUtils.isNotEmpty(type) ? "&impactType=" + type : "";
    return new MultipartRequestBuilder(2951)
        .disableIfEmpty(userToken)
        .appendUrl(
            "pins/suggested?access_token=", userToken, "&skip=", afterD, "&limit=", limit, impactTypeQ, "&", commonQuery);
  }

  /**
   * The connector type string picks the endpoint and field names; access-token index 0 carries the
   * Facebook token or the Microsoft id token.
   */
  public static MultipartRequestBuilder connectSocial(int requestType, SocialConnector responseSocialConnector) {
    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put("access_token", userToken);
    String url;

    if (responseSocialConnector.getType().equals("FacebookConnector")) {
      qp.put("token", responseSocialConnector.getAccessToken()[0]);
      url = "user/self/connectsocial/facebook?";
    } else if (responseSocialConnector.getType().equals("MicrosoftConnector")) {
      qp.put("microsoftIdToken", responseSocialConnector.getAccessToken()[0]);
      url = "user/self/connectsocial/microsoft?";
    } else {
      // Any other type is sent to the twitter endpoint, which reads two values, so the token array
      // must hold at least two entries there.
      qp.put("key", responseSocialConnector.getAccessToken()[0]);
      qp.put("secret", responseSocialConnector.getAccessToken()[1]);
      url = "user/self/connectsocial/twitter?";
    }

    url += commonQuery;

    return new MultipartRequestBuilder(requestType)
        .disableIfEmpty(userToken)
        .appendUrl(url)
        .addFields(qp, null);
  }

  /**
   * The URL is built up front with concat, so a null teamId shows up as "null" in the path; any
   * extra boolean selects type 152.
   */
  public static MultipartRequestBuilder getTeam(String teamId, DeepLink deepLink, boolean... live) {
    String url = concat("teams/", teamId, "?access_token=", userToken, buildDeepLinkQuery(deepLink), "&", commonQuery);
    return new MultipartRequestBuilder(live.length > 0 ? 152 : 151)
        .disableIfEmpty(userToken, teamId)
        .appendUrl(url);
  }

    /**
     * Creates a challenge with a fixed challengeUnit of "User"; the community id is used both in
     * the path and as a field.
     */
    public static MultipartRequestBuilder createChallenge(CreateChallengeRequest request) {
        ArrayMap<String, String> qp = new ArrayMap<>();
        qp.put("access_token", userToken);
        qp.put("communityId", request.getCommunityId());
        qp.put("challengeUnit", "User");
        qp.put("startDate", request.getStartDate());
        qp.put("endDate", request.getEndDate());
        qp.put("template", request.getTemplate());
        qp.put("challengeName", request.getChallengeName());

        return new MultipartRequestBuilder(1810)
            .disableIfEmpty(userToken)
            .appendUrl("kiosk/organization/" + request.getCommunityId() + "/challenges/createmobile?" + commonQuery)
            .addFields(qp, null);
    }

  /**
   * A bare request to the "errortest" path with no token or common parameters.
   */
  public static MultipartRequestBuilder triggerErrorTest() {
    return new MultipartRequestBuilder(204)
        .appendUrl("errortest");
  }

  /**
   * A null teamId creates a team through "/createteam"; a non-null one edits through "/editteam"
   * and is also sent as a field.
   */
  public static MultipartRequestBuilder saveTeam(
      String teamName, String description, String challengeId, String teamId,
      Uri photoUri, String password, boolean hasChampion, DeepLink deepLink) {

    // The photo URI's path becomes the attached file, or null when no photo was chosen.
    File imageFile = photoUri == null ? null : new File(photoUri.getPath());
    String deepLinkQ =
        (deepLink != null && StringUtils.isNotEmpty(deepLink.getQueryParameters()))
            ? "&" + deepLink.getQueryParameters()
            : "";
    String passwordQ =
        StringUtils.isNotEmpty(password) ? "&challengePassword=" + urlEncode(password) : "";

    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put("name", teamName);
    qp.put("description", description);
    if (teamId != null) {
      qp.put("teamId", teamId);
    }

    // hasChampion picks the request type, 3000 or 3500; only the challenge password is
    // URL-encoded.
    return new MultipartRequestBuilder(hasChampion ? 3000 : 3500)
        .disableIfEmpty(userToken, teamName, challengeId)
        .appendUrl(
            "challenges/",
            challengeId,
            teamId == null ? "/createteam" : "/editteam",
            "?access_token=",
            userToken,
            passwordQ,
            deepLinkQ,
            "&",
            commonQuery)
        .addFields(qp, null)
        .addFile(imageFile);
  }

  /**
   * Fetched with client credentials; no user token is needed.
   */
  public static MultipartRequestBuilder getThemes() {
    return new MultipartRequestBuilder(412)
        .appendUrl(
            "themes?" + commonQuery,
            "&client_id=",
            "YOUR_CLIENT_ID",
            "&client_secret=",
            "YOUR_CLIENT_SECRET");
  }

  /**
   * Theme ids are comma-joined into one field, so ["t1","t2"] becomes "t1,t2".
   */
  public static MultipartRequestBuilder signUpOrganization(
      String user, String pass, ArrayList<String> themeIds, String organization) {
    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put("client_id", "YOUR_CLIENT_ID");
    qp.put("client_secret", "YOUR_CLIENT_SECRET");
    qp.put("email", user);
    qp.put("password", pass);
    qp.put("themeIds", TextUtils.join(",", themeIds));
    qp.put("organization", organization);

    return new MultipartRequestBuilder(92949)
        .disableIfEmpty(user, pass, organization, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET")
        .appendUrl("signup/organization/email?", commonQuery)
        .addFields(qp, null);
  }

  /**
   * This is an absolute URL set with setUrl: Google's, unless the app's API base-URL setting points
   * the app at another server, which then answers it too. Any exception yields a disabled builder.
   */
  public static MultipartRequestBuilder getYoutubeVideo(String videoId, String apiKey) {
    try {
      // The part list is written already percent-encoded, while videoId and apiKey are appended
      // without encoding.
      String url =
          concat(
              System.getProperty(App.API_BASE_URL_SETTING) == null ? "https://www.googleapis.com/" : MultipartRequestBuilder.baseUrl,
              "youtube/v3/videos?part=player%2C+liveStreamingDetails%2C+contentDetails%2C+snippet",
              "&id=",
              videoId,
              "&key=",
              apiKey);
      return new MultipartRequestBuilder(583).disableIfEmpty(videoId).setUrl(url);
    } catch (Exception e) {
      AppState.recordException(e);
      return new MultipartRequestBuilder(0).setEnabled(false);
    }
  }

  /**
   * Mirror of acceptTos, posting to the decline path with type 668.
   */
  public static MultipartRequestBuilder declineTos(String communityId) {
    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put("access_token", userToken);

    return new MultipartRequestBuilder(668)
        .disableIfEmpty(communityId)
        .appendUrl("community/" + communityId + "/tos/decline" + "?", commonQuery)
        .addFields(qp, null);
  }

  /**
   * The community id goes in the path and again as the "id" field, with location added when known.
   */
  public static MultipartRequestBuilder hideCommunity(String communityId) {
    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put("access_token", userToken);
    qp.put("id", communityId);

    return new MultipartRequestBuilder(384)
        .disableIfEmpty(userToken, communityId)
        .appendUrl(
            "community/",
            communityId,
            "/hide?access_token=",
            userToken,
            getLocationQuery(),
            "&",
            commonQuery)
        .addFields(qp, null);
  }

  /**
   * A non-empty communityId selects the organization-scoped path and adds a communityId field;
   * otherwise the user-scoped kiosk path is used.
   */
  public static MultipartRequestBuilder deleteUser(String communityId, String userId) {
    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put("access_token", userToken);

    String url;

    if (StringUtils.isNotEmpty(communityId)) {
      qp.put("communityId", communityId);
      url = "kiosk/organization/" + communityId + "/user/" + userId + "/deleteuser?";
    } else {
      url = "kiosk/user/" + userId + "/deleteuser?";
    }

    return new MultipartRequestBuilder(666)
        .disableIfEmpty(userId)
        .appendUrl(url, commonQuery)
        .addFields(qp, null);
  }

  /**
   * Builds the URL directly, so no commonQuery is sent; user ids are not URL-encoded.
   */
  public static MultipartRequestBuilder inviteToCommunity(
      ArrayList<String> userIds, String communityId) {

    String url = "community/" + communityId + "/invite?access_token=" + userToken;

    // The first id starts the parameter and the rest are comma-joined, so ["a","b","c"] adds
    // "&userIds=a,b,c"; an empty list adds nothing.
    for (int i = 0; i < userIds.size(); i++) {
      if (i == 0) {
        url = url + "&userIds=" + userIds.get(i);
      } else {
        url = url + "," + userIds.get(i);
      }
    }

    return new MultipartRequestBuilder(5200)
        .disableIfEmpty(userToken, communityId)
        .appendUrl(url);
  }

  /**
   * An empty comment id becomes the literal "message", which passes disableIfEmpty and is sent as
   * commentId=message.
   */
  public static MultipartRequestBuilder deleteComment(String buzzId, String commentId) {
    if (TextUtils.isEmpty(commentId)) {
      commentId = "message";
    }
    return new MultipartRequestBuilder(888)
        .disableIfEmpty(userToken, buzzId, commentId)
        .appendUrl(
            "buzz/", buzzId, "/deletecomment?",
            "access_token=", userToken, "&", commonQuery, "&commentId=", commentId);
  }

  /**
   * The invite code is URL-encoded; join picks "/join?" or "/unjoin?", both with type 5000.
   */
  public static MultipartRequestBuilder joinChallenge(
      boolean join, String challengeId, String password, String teamId) {
    String joinStr = join ? "/join?" : "/unjoin?";

    return new MultipartRequestBuilder(5000)
        .disableIfEmpty(userToken, challengeId)
        .appendUrl(
            "challenges/",
            challengeId,
            joinStr,
            "access_token=",
            userToken,
            "&inviteCode=",
            password == null ? null : urlEncode(password),
            "&",
            commonQuery);
  }

  public static MultipartRequestBuilder deleteBuzz(String buzzId) {
    return new MultipartRequestBuilder(27)
        .disableIfEmpty(userToken, buzzId)
        .appendUrl("buzz/", buzzId, "/delete?", "access_token=", userToken, "&", commonQuery);
  }

  /**
   * The password is sent only when joining and non-empty; type 383 joins and 382 leaves, and the
   * id is also sent as a field.
   */
  public static MultipartRequestBuilder joinCommunity(
      String communityId, boolean join, String communityPassword, DeepLink deepLink) {
    String join1Str = join ? "join" : "unjoin";
    String passPhrase =
        join && StringUtils.isNotEmpty(communityPassword)
            ? "&communityPassword=" + urlEncode(communityPassword)
            : "";
    String deepLinkQuery =
        (deepLink != null && StringUtils.isNotEmpty(deepLink.getQueryParameters()))
            ? "&" + deepLink.getQueryParameters()
            : "";

    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put("access_token", userToken);
    qp.put("id", communityId);

    return new MultipartRequestBuilder(join ? 383 : 382)
        .disableIfEmpty(userToken, communityId)
        .appendUrl(
            "community/",
            communityId,
            "/",
            join1Str,
            "?access_token=",
            userToken,
            deepLinkQuery,
            passPhrase,
            getLocationQuery(),
            "&",
            commonQuery)
        .addFields(qp, null);
  }

  /**
   * Removes only the photo from a post, leaving the post itself.
   */
  public static MultipartRequestBuilder deleteBuzzPhoto(String buzzId) {
    return new MultipartRequestBuilder(26)
        .disableIfEmpty(userToken, buzzId)
        .appendUrl("buzz/", buzzId, "/deletephoto?", "access_token=", userToken, "&", commonQuery);
  }

  /**
   * No disableIfEmpty call, so an empty token or orgId still builds a request.
   */
  public static MultipartRequestBuilder leaveOrganization(String orgId) {
    return new MultipartRequestBuilder(2011)
        .appendUrl("organization/" + orgId + "/leave?access_token=" + userToken, "&", commonQuery);
  }

  /**
   * Uses the passed token, not AppState's userToken, as the access_token field.
   */
  public static MultipartRequestBuilder disconnectGoogle(String token, String userId) {
    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put("access_token", token);

    return new MultipartRequestBuilder(112)
        .disableIfEmpty(userId)
        .appendUrl("user/" + userId + "/disconnectsocial/google?" + commonQuery)
        .addFields(qp, null);
  }

  /**
   * The type is offset by 800, so a caller passing 5 gets type 805.
   */
  public static MultipartRequestBuilder likeBuzz(int requestType, String buzzId, String likeId) {

    return new MultipartRequestBuilder(requestType + 800)
        .disableIfEmpty(userToken, buzzId)
        .appendUrl("buzz/", buzzId, "/like?", "access_token=", userToken, "&", commonQuery, "&like=", likeId);
  }

  /**
   * "facebook" selects the facebook path; any other value uses the twitter path, and the value is
   * also sent as the "type" field.
   */
  public static MultipartRequestBuilder disconnectSocial(int requestType, String token) {
    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put("access_token", userToken);
    qp.put("type", token);

    String urlBase = token.equals("facebook")
        ? "user/self/disconnectsocial/facebook?"
        : "user/self/disconnectsocial/twitter?";

    return new MultipartRequestBuilder(requestType)
        .disableIfEmpty(userToken, token)
        .appendUrl(urlBase, commonQuery)
        .addFields(qp, null);
  }

  /**
   * Shared by password and provider logins: client credentials, the current community, the
   * existing token and any credentials go in form fields, and authProvider picks the path.
   */
  public static MultipartRequestBuilder login(
      String user, String pass, String desiredUserId, String passPhrase,
      AuthProvider authProvider, String code, String token) {

    String client_id;
    String client_secret;

    // Test runs use a separate pair of client credentials.
    if (AppState.isTestRun()) {
      client_id = "YOUR_TEST_CLIENT_ID";
      client_secret = "YOUR_TEST_CLIENT_SECRET";
    } else {
      client_id = "YOUR_CLIENT_ID";
      client_secret = "YOUR_CLIENT_SECRET";
    }

    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put("client_id", client_id);
    qp.put("client_secret", client_secret);

    Community currentOrgCommunity = OrganizationDataProvider.getCurrentCommunityData();
    if (currentOrgCommunity != null && StringUtils.isNotEmpty(currentOrgCommunity.getId())) {
      qp.put("communityId", currentOrgCommunity.getId());
    }

    // An existing user token is forwarded so the server can see the current session.
    if (StringUtils.isNotEmpty(userToken)) {
      qp.put("access_token", userToken);
    }
    if (StringUtils.isNotEmpty(user)) {
      qp.put("username", user);
    }
    if (StringUtils.isNotEmpty(pass)) {
      qp.put("password", pass);
    }

    String path = "login?";

    // Each provider sets its path and puts code under its own field name; only microsoft also uses
    // token, and an unlisted provider keeps "login?".
    if (authProvider != null) {
      switch (authProvider) {
        case okta:
          path = "login/okta?";
          qp.put("authorizationCode", code);
          break;
        case facebook:
          path = "login/facebook?";
          qp.put("facebookToken", code);
          break;
        case microsoft:
          path = "login/microsoft?";
          qp.put("microsoftIdToken", code);
          qp.put("microsoftAccessToken", token);
          break;
        case slack:
          path = "login/slack?";
          qp.put("slackToken", code);
          break;
        default:
          break;
      }
    }

    if (StringUtils.isNotEmpty(desiredUserId)) {
      qp.put("desiredUserId", desiredUserId);
    }

    if (StringUtils.isNotEmpty(passPhrase)) {
      qp.put("organizationPassphrase", passPhrase);
    }

    // Any provider selects 18777; a plain password login uses 2000.
    int requestType = authProvider != null ? 18777 : 2000;

    return new MultipartRequestBuilder(requestType)
        .disableIfEmpty(client_id, client_secret)
        .appendUrl(path, commonQuery)
        .addFields(qp, null);
  }

  /**
   * Replies to an existing comment; all four values go to disableIfEmpty.
   */
  public static MultipartRequestBuilder commentOnBuzz(
      String buzzId, String commentId, String comment, ArrayList<MessageTag> messageTags) {

    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put("comment", comment);
    qp.put("messageEntities", buildMessageTagsJson(messageTags).toString());

    return new MultipartRequestBuilder(778)
        .disableIfEmpty(userToken, buzzId, commentId, comment)
        .appendUrl(
            "buzz/", buzzId, "/comment/", commentId, "?access_token=", userToken, "&" + commonQuery)
        .addFields(qp, null);
  }

  /**
   * challengeId is sent as desiredUserId in the URL, next to the caller's client id and secret,
   * with the stored Google id token as a field.
   */
  public static MultipartRequestBuilder loginGoogle(
      String challengeId, String clientId, String clientSecret) {
    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put("access_token", userToken);
    qp.put("googleIdToken", idToken);

    return new MultipartRequestBuilder(699)
        .disableIfEmpty(userToken, challengeId, idToken)
        .appendUrl(
            "login/google?desiredUserId="
                + challengeId
                + "&client_id="
                + clientId
                + "&client_secret="
                + clientSecret)
        .addFields(qp, null);
  }

  /**
   * Same update endpoint as updateHeadline, sending the email as a form field.
   */
  public static MultipartRequestBuilder updateEmail(String email) {
    String userId = profile != null ? profile.id : "";

    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put("access_token", userToken);
    qp.put("email", email);

    return new MultipartRequestBuilder(12498)
        .disableIfEmpty(userToken, email, userId)
        .appendUrl("user/", userId, "/update?", commonQuery)
        .addFields(qp, null);
  }

  /**
   * The Google id token travels in the URL and is not URL-encoded.
   */
  public static MultipartRequestBuilder loginGoogleWithToken(
      String token, String clientId, String clientSecret) {

    return new MultipartRequestBuilder(699)
        .disableIfEmpty(token, clientId, clientSecret)
        .appendUrl(
            "login/google?googleIdToken="
                + token
                + "&client_id="
                + clientId
                + "&client_secret="
                + clientSecret);
  }

  /**
   * Delegates to login with no provider, so the plain "login?" path and type 2000 are used.
   */
  public static MultipartRequestBuilder loginWithCredentials(
      String user, String pass, String passPhrase, String desiredUserId) {
    return login(user, pass, desiredUserId, passPhrase, null, null, null);
  }

  public static MultipartRequestBuilder logout() {
    return new MultipartRequestBuilder(645)
        .disableIfEmpty(userToken)
        .appendUrl("logout?access_token=", userToken, "&", commonQuery);
  }

  /**
   * No comment id flags the post with type 22; with one, commentId is added and type 24 is used.
   */
  public static MultipartRequestBuilder flagBuzz(String buzzId, String commentId) {
    return new MultipartRequestBuilder(TextUtils.isEmpty(commentId) ? 22 : 24)
        .disableIfEmpty(userToken, buzzId)
        .appendUrl(
            "buzz/",
            buzzId,
            "/flag?",
            "access_token=",
            userToken,
            "&",
            commonQuery,
            TextUtils.isEmpty(commentId) ? "" : "&commentId=" + commentId);
  }

  /**
   * Parses each tag's toString output as a JSON object and wraps them as {"messageTags":[...]}; on
   * a parse error the exception is recorded and the object may lack the key.
   */
  private static JSONObject buildMessageTagsJson(ArrayList<MessageTag> messageTags) {
    JSONObject jIn = new JSONObject();
    try {
      JSONArray jArr = new JSONArray();
      for (MessageTag messageTag : messageTags) {
        JSONObject jTag = new JSONObject(messageTag.toString());
        jArr.put(jTag);
      }
      jIn.put("messageTags", jArr);

    } catch (JSONException e) {
      AppState.recordException(e);
    }
    return jIn;
  }

  /**
   * The team id is sent as a query parameter, not as a path segment.
   */
  public static MultipartRequestBuilder flagTeam(String challengeId, String teamId) {
    return new MultipartRequestBuilder(21)
        .disableIfEmpty(userToken, challengeId, teamId)
        .appendUrl(
            "challenges/",
            challengeId,
            "/flagteam?teamId=",
            teamId,
            "&access_token=",
            userToken,
            "&",
            commonQuery);
  }

  /**
   * Marks one notification with the given status; uses the same type code, 374, as getBuzz.
   */
  public static MultipartRequestBuilder markNotification(String messageId, String status) {
    return new MultipartRequestBuilder(374)
        .disableIfEmpty(userToken, messageId, status)
        .appendUrl(
            "notification/",
            messageId,
            "/mark?",
            "access_token=",
            userToken,
            "&status=",
            status,
            "&",
            commonQuery);
  }

  public static MultipartRequestBuilder flagUser(String userId) {
    return new MultipartRequestBuilder(20)
        .disableIfEmpty(userToken, userId)
        .appendUrl("user/", userId, "/flag?access_token=", userToken, "&", commonQuery);
  }

  /**
   * The cut-off is in milliseconds, unlike the second-based leaderboard timestamps; no commonQuery
   * is sent.
   */
  public static MultipartRequestBuilder markAllNotificationsRead() {
    String timeStamp = Long.toString(System.currentTimeMillis());
    return new MultipartRequestBuilder(373)
        .disableIfEmpty(userToken, timeStamp)
        .appendUrl(
            "notification/mark?",
            "access_token=",
            userToken,
            "&status=read",
            "&markBeforeTimestamp=",
            timeStamp);
  }

  /**
   * Needs no user token; the email is URL-encoded and client credentials go in the URL.
   */
  public static MultipartRequestBuilder forgotPassword(String email) {
    return new MultipartRequestBuilder(25091)
        .disableIfEmpty(email)
        .appendUrl(
            "forgotpassword?",
            "email=",
            urlEncode(email),
            "&client_id=",
            "YOUR_CLIENT_ID",
            "&client_secret=",
            "YOUR_CLIENT_SECRET",
            "&",
            commonQuery);
  }

  /**
   * Adds a top-level comment; the tags travel as a JSON string field.
   */
  public static MultipartRequestBuilder addComment(
      String buzzId, String comment, ArrayList<MessageTag> messageTags) {

    ArrayMap<String, String> qp = new ArrayMap<>();
    qp.put("comment", comment);
    qp.put("messageEntities", buildMessageTagsJson(messageTags).toString());

    return new MultipartRequestBuilder(777)
        .disableIfEmpty(userToken, buzzId, comment)
        .appendUrl("buzz/", buzzId, "/addcomment?", "access_token=", userToken, "&" + commonQuery)
        .addFields(qp, null);
  }

  /**
   * buzzId goes into the path but is not passed to disableIfEmpty.
   */
  public static MultipartRequestBuilder getBuzzSocial(String buzzId) {
    return new MultipartRequestBuilder(3593)
        .disableIfEmpty(userToken)
        .appendUrl("buzz/" + buzzId + "/social?access_token=", userToken, "&", commonQuery);
  }

  /**
   * teamId and inviteCode follow commonQuery when non-empty; the invite code is not URL-encoded
   * here.
   */
  public static MultipartRequestBuilder inviteToChallenge(
      ArrayList<String> userIds, String challengeId, String teamId, String inviteCode) {
    String url = concat("challenges/", challengeId, "/invite?access_token=", userToken, "&", commonQuery);

    if (StringUtils.isNotEmpty(teamId)) {
      url = url + "&teamId=" + teamId;
    }

    if (StringUtils.isNotEmpty(inviteCode)) {
      url = url + "&inviteCode=" + inviteCode;
    }

    // Joins ids as in inviteToCommunity, producing "&userIds=a,b" at the end of the URL.
    for (int i = 0; i < userIds.size(); i++) {
      if (i == 0) {
        url = url + "&userIds=" + userIds.get(i);
      } else {
        url = url + "," + userIds.get(i);
      }
    }

    return new MultipartRequestBuilder(5200)
        .disableIfEmpty(userToken, challengeId)
        .appendUrl(url);
  }

  /**
   * Fetches every category, adding location parameters when a position is known.
   */
  public static MultipartRequestBuilder getAllCategories() {
    return new MultipartRequestBuilder(101)
        .disableIfEmpty(userToken)
        .appendUrl("categories?access_token=", userToken, getLocationQuery(), "&", commonQuery);
  }

  public static MultipartRequestBuilder joinOrLeaveTeam(
      boolean join, String teamAccessId, String teamId, String teamAccPwd, DeepLink deepLink) {
    String dl =
        (deepLink != null && StringUtils.isNotEmpty(deepLink.getQueryParameters()))
            ? "&" + deepLink.getQueryParameters()
            : "";

    String joinQ = join ? "/join?" : "/unjoin?";
    // For example, join with teamId "t1" gives "/join?teamId=t1&" before "access_token="; without
    // a team id it is just "/join?".
    String teamIdQ = StringUtils.isNotEmpty(teamId) ? joinQ + "teamId=" + teamId + "&" : joinQ;
    String temAccPwdQ =
        StringUtils.isNotEmpty(teamAccPwd) ? "&challengePassword=" + urlEncode(teamAccPwd) : "";

    return new MultipartRequestBuilder(5000)
        .disableIfEmpty(userToken, teamAccessId)
        .appendUrl(
            "challenges/",
            teamAccessId,
            teamIdQ,
            "access_token=",
            userToken,
            temAccPwdQ,
            dl,
            "&",
            commonQuery);
  }
}
