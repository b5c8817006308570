/*
 * SocialConnector for the "public" type that only reports its type names. Its connect, post and
 * logout calls do nothing.
 */
package com.lanretro.joulebug.social;

import android.app.Activity;
import android.net.Uri;

import connectors.SocialConnector;

public class PublicConnector implements SocialConnector {
	private final static String TYPE = "public";
	private final static int REQ_POST_BUZZ=114;
	public final Activity activity;
	
	public PublicConnector(Activity activity) {
		this.activity = activity;
	}
	
	public void authenticate() {
		//NA
	}
	
	public void connectSocialService(int requestId)
	{
		//NA
	}
	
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
		return "PublicConnector";
	}

	/**
	 * Always false, so the public type never counts as a connected session.
	 */
	public boolean isOpened()
	{
		//NA
		return false;
	}

	public void logout() {
		//NA
	}
	
	public void postMessage(String message, String link, Uri imageUri)
	{
		//NA
	}
}
