/*
 * Models one activity-feed post: its message and timestamps, the posting user, likes, comments,
 * photos, tagged actions and message tags. isLikedBy scans the likes for a user id, while
 * isCheating and isPointLimited classify the post from the names of its actions. Both checks read
 * the same action list, and a challengeLimitPointsThrottle action overrides any penalty or
 * throttle name.
 */
package com.lanretro.joulebug.data;

import tech.units.indriya.quantity.Quantities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import javax.measure.Quantity;

import util.StringUtils;

public class BuzzData implements Serializable {
	public String message = "";
	public String id = "";
	public String created = "";
	public String updated = "";
	public Profile user = new Profile();
	public ArrayList<ActivityLike> liked = new ArrayList<>();
	public ArrayList<ImageSize> photoSizes = new ArrayList<>();
	public ArrayList<ActivityAction> actions = new ArrayList<>();
	public ArrayList<ActivityComment> comments = new ArrayList<>();
	public ArrayList<MessageTag> messageTags = new ArrayList<>();
	public String shareURL = "";
	
	public class ActivityAction implements Serializable {
		public ActivityContent content = new ActivityContent();
		public String subtitle = "";
		public String actionName = "";
		public String title = "";
		public String actionId = "";
		public String actionDefaultText = "";
		public String actionLeadingText = "";
		public String actionTrailingText = "";
		public QuantityValue quantityValue;
		public int actionMultiplier;
		public ArrayList<ImageSize> imageSizes = new ArrayList<>();

		/**
		 * Requires StringUtils.hasText to accept the title, then an exact, case-sensitive match.
		 */
		public boolean hasBadgeEarnedTitle(){
			return StringUtils.hasText(title) && title.equals("Earned Badge");
		}
	}

	public class ActivityContent implements Serializable {
		public String id = "";
		public ArrayList<ImageSize> imageSizes = new ArrayList<>();
		public String contentType = "";
		public String description = "";
		public String name = "";
	}

	public class QuantityValue implements Serializable {
		public double value;
		public ImpactUnit unit;

		/**
		 * Builds an Indriya quantity from the numeric value and the unit resolved through
		 * ImpactUnit.getUnit.
		 */
		public Quantity getQuantity(){
			return Quantities.getQuantity(value, unit.getUnit());
		}
	}

	public class ActivityComment implements Serializable {
        public String id;
        public String message;
        public String postedOn;
        public Profile user = new Profile();
        public ArrayList<MessageTag> messageTags = new ArrayList<>();
    }


	public class ActivityLike implements Serializable {
        public String likedOn;
        public Profile user = new Profile();
    }

    public boolean isLikedBy(String userId) {
        // Returns false for a null or empty id or when there are no likes; a like with a null
        // entry or null user is skipped.
        if (userId!=null && !userId.isEmpty() && liked.size()>0) {
            for (ActivityLike activityLike : liked) {
                if (activityLike!=null && activityLike.user!=null && activityLike.user.id.equals(userId))
                    return true;
            }
        }
        return false;
    }

	private final String CHALLENGE_LIMIT_POINTS_THROTTLE = "challengeLimitPointsThrottle";

	/**
	 * Builds a fresh list of action names that mark a post as cheating: throttles, penalty levels
	 * and warnings, and inappropriate-content flags.
	 */
	private ArrayList<String> cheatingActions() {
		ArrayList<String> cheatingActions = new ArrayList<>(Arrays.asList("throttleBaseAction", "pinThrottleHour",
				"pinThrottleDay", "pinThrottleTimesInMinutes", "penaltyLevel1Reached", "penaltyLevel2Reached",
				"penaltyLevel3Reached", "penaltyLevel4Reached", "penaltyLevel5Reached", "penaltyLevel1Active",
				"penaltyLevel2Active", "penaltyLevel3Active", "penaltyLevel4Active", "penaltyLevel5Active",
				"penaltyLevelWarning", "penaltyLevel1Warning", "penaltyLevel2Warning", "penaltyLevel3Warning",
				"penaltyLevel4Warning", "penaltyLevel5Warning", "inappropriateContentDuplicatePhoto",
				"inappropriateContentPostMessage"));

		return cheatingActions;
	}

	public boolean isCheating() {
		boolean result = false;

		for (ActivityAction actionItem : actions) {
			// A point-limit action wins outright: for actions [penaltyLevel1Active,
			// challengeLimitPointsThrottle] result becomes true at the first, yet the second
			// returns false.
			if ((actionItem.actionName != null) && actionItem.actionName.equals(CHALLENGE_LIMIT_POINTS_THROTTLE)) {
				return false;
			}
			// A null actionName is not found in the list, so it never sets the result.
			if (cheatingActions().contains(actionItem.actionName)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * True when any action is named challengeLimitPointsThrottle; the loop stops at the first
	 * match.
	 */
	public boolean isPointLimited() {
		boolean result = false;
		for (ActivityAction actionItem : actions) {
			if ((actionItem.actionName != null) && actionItem.actionName.equals(CHALLENGE_LIMIT_POINTS_THROTTLE)) {
				result = true;
				break;
			}
		}
		return result;
	}


}
