/*
 * SocialConnector for the "microsoft" type that only reports its type names. Its connect, post and
 * logout calls do nothing, and isOpened always returns false.
 */
package com.lanretro.joulebug.social;

import android.app.Activity;
import android.net.Uri;

import connectors.SocialConnector;

public class MicrosoftConnector implements SocialConnector {
	private final static String TYPE = "microsoft";
	public final Activity activity;

	public MicrosoftConnector(Activity activity) {

		this.activity = activity;
	}

	public void authenticate() {
		// NA
	}

	public void connectSocialService(int requestId)
	{
		//NA
	}


	/**
	 * An empty array, not null, so its length reads as zero.
	 */
	@Override
	public String[] getAccessToken()
	{
		//NA
		return new String[0];
	}

	public String getStringType() {
		return TYPE;
	}

	@Override
	public String getType()
	{
		return "MicrosoftConnector";
	}

	public boolean isOpened()
	{
		//NA
		return false;
	}

	public void logout() {
		// NA
	}

	public void postMessage( String message, String attachment, Uri imageUri)
	{
		//NA
	}
}
