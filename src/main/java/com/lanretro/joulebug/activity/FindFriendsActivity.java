/*
 * Each of the four rows sends its click to the single onClick, which starts the matching screen by
 * view id. The activity keeps no state of its own.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.social.InviteFriendsIntent;

import app.main.AppState;

/**
 * The ways to find people to follow: by name, among Facebook or Twitter friends, or by inviting
 * them with a share.
 */
public class FindFriendsActivity extends BaseActivity implements View.OnClickListener {

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.activity_find_friends, 0,
                AppState.getLocalizedString(R.string.find_people_to_follow, getResources()));

        // All four rows share this activity as their listener, and onClick tells them apart by
        // view id.
        findViewById(R.id.find_via_search).setOnClickListener(this);
        findViewById(R.id.find_via_facebook).setOnClickListener(this);
        findViewById(R.id.find_via_twitter).setOnClickListener(this);
        findViewById(R.id.find_via_invite).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.find_via_search) {
            startActivity(new Intent(this, FindViaSearchActivity.class));
        } else if (id == R.id.find_via_facebook || id == R.id.find_via_twitter) {
            // FindViaSocialActivity tells the networks apart by these localized names.
            Intent intent = new Intent(this, FindViaSocialActivity.class);
            intent.putExtra("social_type", AppState.getLocalizedString(
                    id == R.id.find_via_facebook ? R.string.facebook : R.string.twitter, getResources()));
            startActivity(intent);
        } else if (id == R.id.find_via_invite) {
            // The invite row opens the intent that InviteFriendsIntent builds, and, like the other
            // rows, expects no result back.
            startActivity(new InviteFriendsIntent(this).getFinalIntent());
        }
    }
}
