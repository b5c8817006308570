/*
 * Represents a community the user may belong to, and doubles as the JSON envelope for a list of
 * communities held in its nested response. parseOrganizationFamilyData parses a response string
 * into a Community and returns that inner list. For the Nameable contract, getName returns the
 * location string, so communities are named by location.
 */
package com.lanretro.joulebug.data;

import auth.AuthProvider;

import java.io.Serializable;
import java.util.ArrayList;

import app.main.AppUtils;

public class Community implements Nameable {
    public ArrayList<AuthProvider> authTypes;
    private String communityLocation;
    private String id;
    public ArrayList<ImageSize> imageSizes;
    public boolean isUserCreatedChallenge;
    public OrganizationResponse response;
    private String userType;
    public String userCreatedChallengeAvailability;
    public Visibility visibility;

    private String orgId;
    private String orgToken;

    public enum Visibility {
        Joinable
    }

    public class OrganizationResponse implements Serializable {
        public ArrayList<Community> communities = new ArrayList<>();

        public OrganizationResponse() {
        }
    }

    /**
     * The response holder is created here so a locally built Community has a non-null response.
     * The id is left unset and has no setter in this class.
     */
    public Community(String orgUserType, String communityLocation, String orgToken, String orgId, ArrayList<ImageSize> imageSize) {
        this.response = new OrganizationResponse();
        this.userType = orgUserType;
        this.communityLocation = communityLocation;
        this.orgToken = orgToken;
        this.orgId = orgId;
        this.imageSizes = imageSize;
    }

    /**
     * Returns null rather than an empty list when parsing yields nothing or the payload has no
     * response object, so callers must handle null.
     */
    public static ArrayList<Community> parseOrganizationFamilyData(String str) {
        Community parseJson = (Community) AppUtils.parseJson(Community.class, str, true);
        if (parseJson == null || parseJson.response == null) {
            return null;
        }
        return parseJson.response.communities;
    }

    public String getCommunityLocation() {
        return communityLocation;
    }

    public String getId() {
        return this.id;
    }

    /**
     * The display name is the community location, not the id.
     */
    @Override
    public String getName() {
        return this.communityLocation;
    }

    public String getOrgId() {
        return this.orgId;
    }

    public String getOrgToken() {
        return this.orgToken;
    }

    public String getUserType() {
        return this.userType;
    }

    public void setCommunityLocation(String str) {
        this.communityLocation = str;
    }

    public void setOrgId(String str) {
        this.orgId = str;
    }

    public void setOrgToken(String str) {
        this.orgToken = str;
    }

    public void setUserType(String str) {
        this.userType = str;
    }
}
