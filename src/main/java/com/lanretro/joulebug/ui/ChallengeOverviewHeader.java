/*
 * Shows the banner at the top of a challenge screen: the title, the date status, a rounded
 * challenge icon, a full-width cover photo under a multiply color overlay, and a marker that
 * appears only when the user is in the challenge. The child views are looked up once in
 * onFinishInflate, so the header must be inflated from a layout holding those ids before
 * bindChallenge is called. bindChallenge can be called again to rebind to another challenge, or
 * with null to reset to the placeholder drawables.
 */
package com.lanretro.joulebug.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Challenge;

import app.main.AppState;
import app.main.AppUtils;

public class ChallengeOverviewHeader extends RelativeLayout {
    private TextView titleView;
    private TextView subtitleView;
    private ChallengePicImageView iconView;
    private DensityImageView coverPhotoView;
    private View memberIndicator;

    /**
     * Resolved once, when the class is first initialized, from AppState.appContext, so that
     * context must already be set before any header is created; every instance shares the value.
     */
    public final static int overlayColor = androidx.core.content.ContextCompat.getColor(AppState.appContext,
            R.color.challengeOverviewOverlay);

    public ChallengeOverviewHeader(Context context) {
        super(context);
    }

    /**
     * Relies on the fields set in onFinishInflate. A null challenge clears both texts and shows
     * the fallback drawables, and the member marker is hidden unless a non-null challenge reports
     * the user as joined.
     */
    public void bindChallenge(Challenge challenge) {
        int smallIconSize = AppUtils.dpToPx(62, getResources().getDisplayMetrics());

        if (challenge == null) {
            titleView.setText(null);
            subtitleView.setText(null);
            iconView.loadImage(null, R.drawable.content_pic_challenge, smallIconSize);
            coverPhotoView.setImageFromSizes(null, R.drawable.base_icon_mosaic, 0);
        } else {
            titleView.setText(challenge.name);
            subtitleView.setText(challenge.getDateStatus());
            iconView.loadImage(challenge.imageSizes, R.drawable.content_pic_challenge, smallIconSize);
            // The cover photo is sized to the full screen width, since it spans the header; this
            // branch reads challenge.headlinePhoto, so a bound challenge is expected to have one.
            coverPhotoView.setImageFromSizes(challenge.headlinePhoto.photoSizes, R.drawable.base_icon_mosaic,
                    getResources().getDisplayMetrics().widthPixels);
        }

        int indicatorVisibilityValue = (challenge == null || !challenge.isUserInChallenge())
                ? View.GONE : View.VISIBLE;

        memberIndicator.setVisibility(indicatorVisibilityValue);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleView = (TextView) findViewById(R.id.challenge_overview_title);
        subtitleView = (TextView) findViewById(R.id.challenge_overview_subtitle);
        iconView = (ChallengePicImageView) findViewById(R.id.rounded_challenge_icon);
        coverPhotoView = (DensityImageView) findViewById(R.id.challenge_overview_cover_photo);
        // The filter is set once here and stays on for every later image, multiplying each cover
        // pixel by the overlay color, which can only keep or darken it.
        coverPhotoView.setColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);
        memberIndicator = findViewById(R.id.challenge_member_indicator);
    }

    public ChallengeOverviewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChallengeOverviewHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
