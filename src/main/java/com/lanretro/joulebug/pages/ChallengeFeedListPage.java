/*
 * Adapts the feed list page to a challenge. It adds a challenge status header above the list and
 * passes challenge button clicks to the hosting context. For challenges with "compact" visibility
 * it shows the private overlay state instead of errors. It also refreshes data when a newly set
 * challenge's visibility level differs from the previous one. The challenge, privateOverlay,
 * headerLayout and visibleViewIds fields come from the parent page.
 */
package com.lanretro.joulebug.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.ui.ChallengeStatusHeader;

@SuppressLint("ViewConstructor")
public class ChallengeFeedListPage extends FeedListPage {

    public ChallengeFeedListPage(BaseActivity context, int menuItemIndex) {
        super(context, menuItemIndex);
    }

    private void hidePrivateOverlay() {
        // Switches the page to the overlay_private state.
        showState(R.id.overlay_private);
    }

    @Override
    public void setupListView() {
        super.setupListView();

        // The overlay text is replaced only when the parent has created a privateOverlay view.
        if (privateOverlay != null) {
            ((TextView) privateOverlay.findViewById(R.id.private_overlay_text)).setText(R.string.private_challenge_overlay);
        }

        ListView lv = findViewById(R.id.list_view);
        if (lv != null) {
            // The status header goes in at index 0, so it sits above any other header views, and
            // its id becomes the only entry in visibleViewIds.
            ChallengeStatusHeader c = (ChallengeStatusHeader)inflate(getContext(), R.layout.challenge_status_header, null);
            headerLayout.addView(c, 0);
            visibleViewIds = new int[] {
                    R.id.challenge_status_header
            };
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.challenge_invite_button:
            case R.id.challenge_join_button:
            case R.id.challenge_member_button:
            case R.id.spinner_info:
                // These four ids go to the hosting context when it implements
                // View.OnClickListener; otherwise the click is dropped. Every other id goes to the
                // parent.
                if (getContext() instanceof View.OnClickListener) {
                    ((View.OnClickListener)getContext()).onClick(v);
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onError(int errorType, String msg, String serverResponse) {
        // If the page is restricted, show the private overlay instead of the error.
        if (challenge != null && challenge.maxVisibilityLevel.equals("compact")) {
            ((Activity) getContext()).runOnUiThread(this::hidePrivateOverlay);
        } else {
            super.onError(errorType, msg, serverResponse);
        }
    }

    @Override
    public void setChallenge(Challenge c) {
        // The previous challenge is captured before super replaces it. A refresh happens only when
        // both the old and the new challenge exist and their maxVisibilityLevel values differ, for
        // example "compact" changing to another level. Setting the first challenge therefore does
        // not refresh.
        final Challenge last = this.challenge;
        super.setChallenge(c);
        if (
            c != null &&
            last != null &&
            !c.maxVisibilityLevel.equals(last.maxVisibilityLevel)
        ) {
            refreshData(true);
        }
    }
}
