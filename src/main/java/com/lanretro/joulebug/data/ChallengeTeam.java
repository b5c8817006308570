/*
 * A challenge team with captains, membership status and join eligibility; captaincy is a list
 * lookup of the user id, and membership requires participationStatus to equal joined exactly.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

public class ChallengeTeam implements Serializable {
	public String id;
	public String name;
	public String description;
	public String contentType;
	public String participationStatus = "";
	public ArrayList<String> captainIds = new ArrayList<>();
	public JoinEligibility joinEligibility = new JoinEligibility();
	public int membersCount;
	public ArrayList<ImageSize> imageSizes = new ArrayList<>();

	public boolean isUserCaptain(String userId) {
		return captainIds.contains(userId);
	}

	public boolean isUserInTeam() {
		return participationStatus.equals("joined");
	}
}
