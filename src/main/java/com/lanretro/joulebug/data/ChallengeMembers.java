/*
 * Response holding challenge members as UserMicro entries together with a separately reported
 * totalCount.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

public class ChallengeMembers extends Response {
        public class ChallengeMemberResponse implements Serializable {
        public  ArrayList<UserMicro> users = new ArrayList<>();
        public  int totalCount;
    }

	public ChallengeMemberResponse response = new ChallengeMemberResponse();
}
