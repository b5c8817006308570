/*
 * Pairs a challenge with a community profile; both start null.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;

/**
 * Challenge search item.
 */
public class ChallengeSearchItem implements Serializable {
	public Challenge challenge = null;
	public Profile community = null;
}
