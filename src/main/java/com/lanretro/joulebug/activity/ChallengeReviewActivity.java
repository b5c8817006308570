/*
 * Shows a review screen for a new challenge built from a template, using the name, day count,
 * template id and optional cover image URI passed in as intent extras. onCreate fills the header
 * from those extras and requests the template, which onComplete binds into the text and image
 * views. Pressing the create button posts a create request, and each later step is chained from
 * onComplete by request id: create, then an optional cover upload, then an edit that attaches the
 * community and cover photo, then the invite screen. Every request goes through AppState's request
 * manager with this activity as callback, and the id read from the create response is kept in a
 * field for the steps that follow.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.ChallengeTemplate;
import com.lanretro.joulebug.data.CreateChallengeRequest;
import com.lanretro.joulebug.data.CreateChallengeResponse;
import com.lanretro.joulebug.ui.ChallengePicImageView;
import com.lanretro.joulebug.ui.DensityImageView;

import org.joda.time.DateTimeZone;

import api.ApiRequests;
import api.MultipartRequestBuilder;
import app.main.AppState;
import app.main.AppUtils;

public class ChallengeReviewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set from the create response and read again after the cover upload finishes, because the
     * upload response carries only the photo id.
     */
    private String challengeId;
    /**
     * Invite code copied from the parsed challenge in the join case and passed on with the join
     * request.
     */
    private String inviteCode;


    /**
     * Both dates are Unix seconds as strings: the start is one hour from now in UTC and the end
     * adds the day count to that. For example, with 7 days the end is 7 days plus one hour from
     * now. A missing day count gives 0, so the end equals the start to within the second.
     */
    private void createChallenge() {
        CreateChallengeRequest request = new CreateChallengeRequest();
        DateTimeZone dtzUtc = DateTimeZone.UTC;
        String startDate = String.valueOf(
                new org.joda.time.DateTime(dtzUtc).plusHours(1).getMillis()/1000L);

        String endDate = String.valueOf(
                new org.joda.time.DateTime(dtzUtc).plusDays(getIntent().getIntExtra("challenge_days_count", 0)).plusHours(1).getMillis()/1000L);
        request.setStartDate(startDate);
        request.setEndDate(endDate);
        request.setCommunityId(getCommunityId());
        request.setTemplate(getIntent().getStringExtra("challenge_group_id"));
        request.setChallengeName(getIntent().getStringExtra("challenge_name"));

        // The response is handled in onComplete under the "challenge created" case.
        MultipartRequestBuilder createChallenge = ApiRequests.createChallenge(request);
        AppState.getRequestManager().postWithCallback(createChallenge, this, this);
    }

    private void loadChallengeTemplate() {
        displayViewAndHideOthers(R.id.progress_layout);
        MultipartRequestBuilder getChallengeTemplate = ApiRequests.getChallengeTemplate(getIntent().getStringExtra("challenge_group_id"));
        AppState.getRequestManager().getWithCallback(getChallengeTemplate, this, this);
    }

    /**
     * Returns the fixed id only when a profile with a non-null membership list is loaded, and null
     * otherwise, so callers must accept a null community.
     */
    private String getCommunityId() {
        String communityId = null;
        if (AppState.profile != null) {
            if (AppState.profile.communityMemberships != null) {
                String communityMembershipId = "53ced871e4b04765dbd47d3e";
                communityId = communityMembershipId;
            }
        }
        return communityId;
    }

    /**
     * Lets onError and onComplete hide a view by posting the change to the UI thread; ids of zero
     * or below are ignored.
     */
    private void hideViewOnUiThread(final int viewId) {
        if (viewId > 0) {
            runOnUiThread(() -> hideView(viewId));
        }
    }

    /**
     * Posts a join for the given team id and invite code in the current community; the reply comes
     * back to onComplete.
     */
    private void joinChallenge(final boolean join, final String teamChosenId, final String inviteCode) {
        MultipartRequestBuilder joinChallenge = ApiRequests.joinChallenge(join, teamChosenId, inviteCode, getCommunityId());
        AppState.getRequestManager().postWithCallback(joinChallenge, this, this);
    }

    /**
     * A view missing from the layout is skipped rather than failing.
     */
    private void hideView(final int viewId) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Expects every nested template field to be non-null. The template's first cover photo is used
     * only when the user picked no cover, because setupHeader already shows a picked image. The
     * icon is sized to 62dp converted to pixels for the current display.
     */
    private void bindTemplate(ChallengeTemplate challenge) {
        int imageSize = AppUtils.dpToPx(62.0F, getResources().getDisplayMetrics());

        //text
        ((TextView)findViewById(R.id.challenge_overview_text)).setText(challenge.basicsInfo.description.en);
        ((TextView)findViewById(R.id.challenge_how_to_win)).setText(challenge.howToWinInfo.description.en);
        ((TextView)findViewById(R.id.challenge_rules)).setText(challenge.rulesInfo.description.en);

        //cover image
        if(!getIntent().hasExtra("challenge_cover_image"))
            ((DensityImageView)findViewById(R.id.challenge_overview_cover_photo))
                .setImageFromTemplates(challenge.coverPhotos.get(0).photo.sizes,
                        R.drawable.base_icon_mosaic, getResources().getDisplayMetrics().widthPixels);

        //icon and member indicator
        ((ChallengePicImageView)findViewById(R.id.rounded_challenge_icon))
            .loadTemplateImage(challenge.image.sizes, R.drawable.content_pic_challenge, imageSize);
        // The member indicator stays hidden until a template has been bound.
        findViewById(R.id.challenge_member_indicator).setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.create_challenge_btn)
            createChallenge();
    }

    @Override
    public void onError(int requestId, String string, String string2) {
        hideViewOnUiThread(R.id.progress_layout);
        super.onError(requestId, string, string2);
    }

    @Override
    public void onComplete(int requestId, String string) {
        // Dispatches on the request id, so each step of the create flow starts the next one.
        switch (requestId) {
            // challenge template loaded
            case 1018:
                // Binding and hiding the progress view are both posted to the UI thread.
                ChallengeTemplate response = (ChallengeTemplate) AppUtils.parseJson(ChallengeTemplate.class,
                        string, false);
                bindTemplateOnUiThread(response);
                hideViewOnUiThread(R.id.progress_layout);
                break;

            // challenge created
            case 1810:
                displayViewAndHideOthers(R.id.progress_layout);
                CreateChallengeResponse ccr = (CreateChallengeResponse) AppUtils.parseJson(
                        CreateChallengeResponse.class, string, false);
                // The first returned challenge is taken as the new one; its id is kept for the
                // upload step.
                challengeId = ccr.response.challenges.get(0).id;

                // With a cover image the flow goes upload, then (8110) edit with the photo id;
                // without one it edits at once with an empty cover photo id.
                if(getIntent().hasExtra("challenge_cover_image"))
                    uploadCoverImage(getIntent().getStringExtra("challenge_cover_image"));
                else
                    addMember(ccr.response.challenges.get(0).id, "");
                break;

            // challenge joined
            case 1801:
                // Stores the first challenge's invite code and posts a join that uses the
                // challenge id as the team id.
                Challenge response1 = (Challenge) AppUtils.parseJson(Challenge.class, string, false);
                Challenge c = response1.response.challenges.get(0);
                inviteCode = c.inviteCode;
                joinChallenge(true, c.id, inviteCode);
                break;

            // cover photo uploaded
            case 8110:
                // The whole upload response body is passed on as the cover photo id.
                addMember(challengeId, string.toString());
                break;

            // challenge updated
            case 5000:
                hideViewOnUiThread(R.id.progress_layout);
                Challenge response2 = (Challenge) AppUtils.parseJson(Challenge.class, string, false);
                Challenge cfinal = response2.response.challenges.get(0);
                // A user who follows no one and has no followers gets the challenge's own
                // invite-friends intent, which may be null and is then skipped. Anyone else goes
                // to InviteUsersActivity carrying the challenge. Both lists must be non-null.
                if(AppState.profile.following.isEmpty() && AppState.profile.followers.isEmpty()) {
                    Intent intent = cfinal.getInviteFriendsIntent(this);
                    if(intent != null)
                        startActivity(intent);
                }
                else {
                    Intent intent = new Intent(this, InviteUsersActivity.class);
                    intent.putExtra("challenge", cfinal);
                    startActivity(intent);
                }
                // Result code 911 is sent to the caller before this screen closes.
                setResult(911);
                ChallengeReviewActivity.this.finish();
                break;
            default:
                break;
        }
    }

    /**
     * Also used after the upload; coverPhotoId is an empty string when no cover was picked.
     */
    private void addMember(final String challengeId, final String coverPhotoId) {
        MultipartRequestBuilder addMember = ApiRequests.editMobileChallenge(getCommunityId(), challengeId, coverPhotoId);
        AppState.getRequestManager().postWithCallback(addMember, this, this);
    }

    private void uploadCoverImage(final String fileUri) {
        MultipartRequestBuilder uploadImage = ApiRequests.uploadImage(fileUri);
        AppState.getRequestManager().postWithCallback(uploadImage, this, this);
    }

    /**
     * The subtitle promises a start in one hour, which matches the one-hour offset createChallenge
     * applies. Only day counts of 1, 5 and 7 have labels; any other count leaves the time text as
     * the layout set it.
     */
    private void setupHeader() {
        if(getIntent().hasExtra("challenge_cover_image"))
            ((DensityImageView)findViewById(R.id.challenge_overview_cover_photo))
                    .setImageWithUri((Uri.parse(getIntent().getStringExtra("challenge_cover_image"))));
        else
            ((DensityImageView)findViewById(R.id.challenge_overview_cover_photo))
                    .setImageFromSizes(null, R.drawable.base_icon_mosaic, 0);

        if(getIntent().hasExtra("challenge_name"))
            ((TextView)findViewById(R.id.challenge_overview_title))
                    .setText(getIntent().getStringExtra("challenge_name"));

        ((TextView)findViewById(R.id.challenge_overview_subtitle))
                .setText(AppState.getLocalizedString(R.string.challenge_begins_in, this.getResources()) + " 1 Hour");

        if(getIntent().hasExtra("challenge_days_count")) {
            switch (getIntent().getIntExtra("challenge_days_count", 0)) {
                case 1:
                    ((TextView) findViewById(R.id.challenge_time_text)).setText(R.string.one_day_num);
                    break;
                case 5:
                    ((TextView) findViewById(R.id.challenge_time_text)).setText(R.string.five_days_num);
                    break;
                case 7:
                    ((TextView) findViewById(R.id.challenge_time_text)).setText(R.string.seven_day_num);
                    break;
            }
        }

    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle state) {
        // The base class's setupActivity is used instead of calling super.onCreate, which is why the
        // lint warning is suppressed.
        super.setupActivity(state, true, R.layout.activity_challenge_review, 0, "ChallengeReviewActivity");
        // The header is filled from the extras before the template request, so the name and cover
        // appear while the template loads.
        setupHeader();
        loadChallengeTemplate();
        findViewById(R.id.create_challenge_btn).setOnClickListener(this);
        visibleViewIds = new int[] {R.id.progress_layout, R.id.no_network};
    }

    /**
     * Lets onComplete bind the template on the UI thread.
     */
    private void bindTemplateOnUiThread(final ChallengeTemplate object) {
        runOnUiThread(() -> bindTemplate(object));
    }
}
