package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.stores.ChallengeDataManager;
import com.lanretro.joulebug.ui.ChallengePicImageView;

import api.ApiRequests;
import api.MultipartRequestBuilder;

import app.dialog.DialogHelper;
import app.main.AppState;
import app.main.AppUtils;

import util.StringUtils;

/**
 * Joins a challenge that is not played in teams (ChallengeJoinTeamActivity does that for team
 * challenges). Requires the challenge in the "challenge" extra; the intent's data may carry the
 * deep link the challenge was opened with.
 *
 * Requests:
 * - Verify the password (5839), for password protected challenges
 * - Join (5000)
 *
 * The joined challenge goes back to the caller with result code 4000 in the "challenge" extra.
 */
public class ChallengeJoinActivity extends BaseActivity {

    /**
     * Always set once onCreate passes its check, and replaced by the joined challenge when the
     * join reply carries one.
     */
    private Challenge challenge;
    /**
     * Stays empty for a challenge without a password, and the join at onJoinClicked sends it as it
     * is.
     */
    private String password = "";
    private Button joinButton;

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.activity_challenge_join, 0,
                AppState.getLocalizedString(R.string.join_in, getResources()));

        challenge = (Challenge) getIntent().getSerializableExtra("challenge");
        // Without a challenge or its id no request can be built, so the screen closes before any
        // view is bound.
        if (challenge == null || challenge.id == null) {
            finish();
            return;
        }

        findTextView(R.id.challenge_header_title).setText(challenge.name);
        ChallengePicImageView picView = findViewById(R.id.rounded_challenge_icon);
        picView.loadImage(challenge.imageSizes, R.drawable.content_pic_challenge,
                AppUtils.dpToPx(62, getResources().getDisplayMetrics()));

        // An ineligible user sees why instead of the description, and cannot press join.
        boolean eligible = challenge.joinEligibility.eligible;
        // The server's own reason wins. The generic disabled message is shown only when that
        // reason is empty.
        String reason = StringUtils.isNotEmpty(challenge.joinEligibility.detailedReason)
                ? challenge.joinEligibility.detailedReason
                : AppState.getLocalizedString(R.string.challenge_joining_disabled_message, getResources());
        findTextView(R.id.challenge_join_description).setText(eligible ? challenge.basicsInfo.description : reason);
        findViewById(R.id.challenge_join_password).setVisibility(
                eligible && challenge.joinEligibility.passwordRequired ? View.VISIBLE : View.GONE);

        joinButton = findButton(R.id.challenge_join_submit);
        joinButton.setEnabled(eligible);
        joinButton.setOnClickListener(this::onJoinClicked);
    }

    /**
     * A protected challenge sends its password to be checked first; the join follows in onComplete.
     */
    private void onJoinClicked(View v) {
        if (challenge.joinEligibility.passwordRequired) {
            EditText passwordField = findViewById(R.id.challenge_join_password);
            password = passwordField.getText().toString();
            if (StringUtils.isEmpty(password)) {
                DialogHelper.showToast(this, AppState.getLocalizedString(R.string.password_empty, getResources()));
                return;
            }
            AppUtils.hideKeyboard(this, passwordField);
            send(ApiRequests.verifyChallengePassword(challenge.id, password));
        } else {
            send(ApiRequests.joinChallenge(true, challenge.id, password, null));
        }
    }

    private void send(MultipartRequestBuilder request) {
        // The button stays disabled while a request is out, so a second tap cannot send twice.
        // onError enables it again.
        joinButton.setEnabled(false);
        progressDialog = DialogHelper.showProgressDialog(
                AppState.getLocalizedString(R.string.joining_challenge, getResources()), this);
        AppState.getRequestManager().post(request, this);
    }

    @Override
    public void onComplete(int requestId, String response) {
        // The join is posted directly rather than through send, so the button stays disabled and
        // the progress dialog stays open until the join answers.
        if (requestId == 5839) {
            // Password accepted, join with it
            AppState.getRequestManager().post(ApiRequests.joinChallenge(true, challenge.id, password, null), this);
        } else if (requestId == 5000) {
            Challenge joined = AppUtils.parseJson(Challenge.class, response, false);
            // A reply without a challenge still closes the screen, and the caller gets back the
            // challenge that was passed in.
            if (joined != null && joined.response != null && !joined.response.challenges.isEmpty()) {
                ChallengeDataManager.updateChallengeData(response, false);
                challenge = joined.response.challenges.get(0);
            }
            DialogHelper.dismissSafely(this, progressDialog);
            setResult(4000, new Intent().putExtra("challenge", challenge));
            finish();
        }
        super.onComplete(requestId, response);
    }

    /**
     * A refused password or join comes back here; BaseActivity shows the server's message.
     */
    @Override
    public void onError(int requestId, String response, String message) {
        DialogHelper.dismissSafely(this, progressDialog);
        // The button change goes through runOnUiThread, so it runs on the UI thread whichever
        // thread delivers the error.
        runOnUiThread(() -> joinButton.setEnabled(true));
        super.onError(requestId, response, message);
    }
}
