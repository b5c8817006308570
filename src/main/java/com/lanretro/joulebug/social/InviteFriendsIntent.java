package com.lanretro.joulebug.social;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Pair;

import com.lanretro.joulebug.R;

import app.main.AppState;

/**
 * Creates an intent to share a message by email, sms etc.
 * Uses a default text/subject; the texts can be set by the public methods
 * of this class or by overriding its resources.
 * The chooser intent can be retrieved from getFinalIntent()
 */
public class InviteFriendsIntent
{ 
  private String emailSubject, smsBody;
  private final Intent defaultIntent;
  private final Intent finalIntent;
  private final Resources resources;
  public static final String MIME_TEXT_PLAIN = "text/plain";
  
  /**
   * The APP_NAME and DOWNLOAD_URL placeholders are filled in once here. The setters replace the
   * whole text and do not run the substitution again.
   */
  public InviteFriendsIntent( Activity a)
  {
	 resources = a.getResources();
	 emailSubject = AppState.getLocalizedString(R.string.invite_challenge_email_subject, resources)
	  .replace("APP_NAME",  AppState.getLocalizedString(R.string.app_name, resources));
	  
	 smsBody = AppState.formatString(R.string.jb_share_sms_body, resources, 
		new Pair<>("APP_NAME", AppState.getLocalizedString(R.string.app_name, resources)), 
		new Pair<>("DOWNLOAD_URL", AppState.getLocalizedString(R.string.app_download_url, resources)));
	 
	  defaultIntent = new Intent(Intent.ACTION_SEND);
	  defaultIntent.setType(MIME_TEXT_PLAIN); 
	  defaultIntent.putExtra(Intent.EXTRA_TEXT, smsBody);
	  defaultIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
      // The chooser wraps defaultIntent. The setters change the extras on defaultIntent after this
      // point.
      finalIntent = Intent.createChooser(defaultIntent,
			  AppState.getLocalizedString(R.string.invite_via, resources)
			  ); 
  }
  
  /**
   * This is the exported intent. Sharing chooser app opens instead of a dialog.
   */
  public Intent getFinalIntent()
  {
     return finalIntent;
  }

  public void setEmailContents(String subject, String body)
  {
	   emailSubject = subject;
	   defaultIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
  }
 
  public void setSmsContents (String contents){
	   smsBody = contents;
	   defaultIntent.putExtra(Intent.EXTRA_TEXT, contents);
  }
}
