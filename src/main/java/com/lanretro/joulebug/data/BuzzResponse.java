/*
 * Wraps a response of activities, users, encouragements and challenge updates, together with buzz
 * id, pin id, message, photo file, message tags and connectors. toString serializes the whole
 * object to JSON with Gson.
 */
package com.lanretro.joulebug.data;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class BuzzResponse implements Serializable {
	public class BuzzResponseObject implements Serializable {
		public ArrayList<BuzzData> activities = new ArrayList<>();
		public ArrayList<Profile> users = new ArrayList<>();
		public ArrayList<String> encouragements = new ArrayList<>();
		/**
		 * Maps the hyphenated JSON key, which is not a legal Java identifier.
		 */
		@SerializedName("challenge-updates")
		public ArrayList<ChallengeUpdate> challengeUpdates = new ArrayList<>();
	}

	public BuzzResponseObject response = new BuzzResponseObject();
    public String mBuzzID;
	public String mPinID = "";
    public String mMessage;
    public File mPostPhotoFile;
    public ArrayList<MessageTag> messageTags = new ArrayList<>();
    public ArrayList<String> mConnectors;

	@Override
	public String toString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
