/*
 * Collects the fields for creating a challenge as plain strings with getters and setters: name,
 * unit, owning community id, start and end dates, and template. Nothing is validated or converted
 * here, so date format and accepted values are up to whoever fills and sends the request.
 */
package com.lanretro.joulebug.data;

public class CreateChallengeRequest {

    private String challengeName;
    private String challengeUnit;
    private String communityId;
    private String endDate;
    private String startDate;
    private String template;

    public String getChallengeName() {
        return challengeName;
    }

    public String getChallengeUnit() {
        return challengeUnit;
    }

    public String getCommunityId() {
        return communityId;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getTemplate() {
        return template;
    }

    public void setChallengeName(String challengeName) {
        this.challengeName = challengeName;
    }

    public void setChallengeUnit(String challengeUnit) {
        this.challengeUnit = challengeUnit;
    }

    public void setCommunityId(String communityId) {
        this.communityId = communityId;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setTemplate(String template) {
        this.template = template;
    }
}
