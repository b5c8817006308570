package com.lanretro.joulebug.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.NotificationSettings;
import com.lanretro.joulebug.data.Profile;

import api.ApiRequests;
import api.MultipartRequestBuilder;

import app.main.AppState;
import app.main.AppUtils;

/**
 * Allows user to manage the push notification settings he/she wants.
 * <p>
 * User has an option for turning <b>all</b> push notifications on/off (allowPush) or to enable each
 * notification type separately: challenge, community, social and reminders (general).
 * <p>
 * The switches for the separate types are only shown while push notifications are allowed.
 * <p>
 * <i>Updating notification settings</i>
 * <p>
 * Any update of the notification settings is stored on the local profile and sent to the server
 * when the user presses back.
 *
 * @see Profile
 * @see NotificationSettings
 * @see BaseActivity
 */

public class PushSettingsActivity extends BaseActivity
    implements CompoundButton.OnCheckedChangeListener {

  /**
   * Master switch; the four type switches below are only shown while it is on.
   */
  private Switch pushSwitch;
  private Switch challengeSwitch;
  private Switch localSwitch;
  private Switch socialSwitch;
  private Switch remindersSwitch;

  private View challengeLayout;
  private View localLayout;
  private View socialLayout;
  private View remindersLayout;

  /**
   * Helper method which sets the visibility of all notification type sections to the same value.
   *
   * @param conditionalVisibility visibility constant to apply, eg. {@code View.GONE}
   */
  private void setSectionsVisibility(int conditionalVisibility) {
    remindersLayout.setVisibility(conditionalVisibility);
    challengeLayout.setVisibility(conditionalVisibility);
    socialLayout.setVisibility(conditionalVisibility);
    localLayout.setVisibility(conditionalVisibility);
  }


  /**
   * Reads AppState.profile without a null check, so this screen needs a loaded profile.
   */
  private void loadSwitchStates() {
    pushSwitch.setChecked(AppState.profile.settings.allowPush);

    challengeSwitch.setChecked(AppState.profile.settings.pushTypeEnabled.challenge);
    localSwitch.setChecked(AppState.profile.settings.pushTypeEnabled.community);
    socialSwitch.setChecked(AppState.profile.settings.pushTypeEnabled.social);
    remindersSwitch.setChecked(AppState.profile.settings.pushTypeEnabled.general);

    // child notification types are hidden while the parent allowPush setting is turned off
    if (!AppState.profile.settings.allowPush) {
      setSectionsVisibility(View.GONE);
    }
  }

  /**
   * Settings go to the server only on back press, and only with a profile and a user token;
   * leaving any other way sends nothing.
   */
  @Override
  public void onBackPressed() {
    // when closing an activity, send the most recent user's notification settings to server
    if (AppState.profile != null && AppState.userToken != null) {

      Profile profile = AppState.profile;
      MultipartRequestBuilder builder = ApiRequests.updateNotificationSettings(profile.id, profile.settings);
      // Sent without waiting for a reply; finish() runs straight away.
      AppState.getRequestManager().postForm(builder, this);
    }

    finish();
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Each switch writes straight into the shared profile settings, so changes take effect locally
    // before they are sent.
    switch (buttonView.getId()) {
      case R.id.challenge_switch:
        AppState.profile.settings.pushTypeEnabled.challenge = isChecked;
        break;
      case R.id.local_switch:
        AppState.profile.settings.pushTypeEnabled.community = isChecked;
        break;
      case R.id.push_switch:
        // hide sections in case "master" allow push switch is set to false, otherwise show them.
        setSectionsVisibility(
            isChecked ? View.VISIBLE : View.GONE
        );
        // update master switch for allow push value
        AppState.profile.settings.allowPush = isChecked;
        break;
      case R.id.reminders_switch:
        AppState.profile.settings.pushTypeEnabled.general = isChecked;
        break;
      case R.id.social_switch:
        AppState.profile.settings.pushTypeEnabled.social = isChecked;
        break;
    }
  }

  @Override
  public void onComplete(int requestID, String response) {
    super.onComplete(requestID, response);
    AppUtils.storeUser(this, response);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.setupActivity(savedInstanceState, true, R.layout.activity_push_settings, 0);

    // initialize all views (switches)
    pushSwitch = findViewById(R.id.push_switch);
    challengeSwitch = findViewById(R.id.challenge_switch);
    localSwitch = findViewById(R.id.local_switch);
    socialSwitch = findViewById(R.id.social_switch);
    remindersSwitch = findViewById(R.id.reminders_switch);

    // initialize the layouts that hold each type switch with its title and description
    challengeLayout = findViewById(R.id.challenge_layout);
    localLayout = findViewById(R.id.local_layout);
    socialLayout = findViewById(R.id.social_layout);
    remindersLayout = findViewById(R.id.reminders_layout);

    // load current notification settings
    loadSwitchStates();

    // set the check "changed" listeners for all switches
    pushSwitch.setOnCheckedChangeListener(this);
    challengeSwitch.setOnCheckedChangeListener(this);
    localSwitch.setOnCheckedChangeListener(this);
    socialSwitch.setOnCheckedChangeListener(this);
    remindersSwitch.setOnCheckedChangeListener(this);
  }
}
