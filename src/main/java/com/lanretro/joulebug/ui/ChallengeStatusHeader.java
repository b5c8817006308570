/*
 * Switches a challenge header between four state panels (unjoined, joined, ended, not joinable)
 * and fills in the ended and not-joinable panels from a Challenge. onFinishInflate finds the
 * panels and buttons, stores the panels in stateViews under integer keys, and attaches the click
 * listener taken from the Context. Callers show or hide panels by key through setStateVisible, and
 * updateForChallenge sets the medals, the prize button, the info button and the not-joinable text.
 * Both methods need onFinishInflate to have run first.
 */
package com.lanretro.joulebug.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Challenge;

import app.main.AppState;

import app.adapter.MedalListAdapter;

public class ChallengeStatusHeader extends LinearLayout {
    /**
     * Maps the state keys 1 to 4, added in onFinishInflate, to their panel views; keys outside
     * that set have no entry.
     */
    private final SparseArray<View> stateViews = new SparseArray<>();
    private View endedView;
    private RecyclerView medalRecycler;
    private MedalListAdapter medalAdapter;
    private Button prizeButton;
    private View unjoinableView;
    private Button infoButton;
    private TextView unjoinableText;

    /**
     * Set only in the constructors: the hosting Context when it implements OnClickListener,
     * otherwise null, in which case no button gets a listener.
     */
    private final OnClickListener clickListener;

    public ChallengeStatusHeader(Context context) {
        this(context, null, 0);
    }

    /**
     * Ignores unknown keys, so passing a state with no panel has no effect; hiding uses GONE, so
     * the panel frees its space in the layout.
     */
    public void setStateVisible(int state, boolean visible) {
        View stateView = stateViews.get(state);

        if (stateView != null) {
            int visibility = (visible) ? View.VISIBLE : View.GONE;
            stateView.setVisibility(visibility);
        }
    }

    /**
     * Does nothing when the challenge or AppState.profile is null. Panels are only ever shown or
     * hidden under the conditions below, so otherwise earlier visibility settings stay as they
     * were.
     */
    public void updateForChallenge(Challenge challenge) {
        if (challenge == null || AppState.profile == null) {
            return;
        }

        boolean isFinished = challenge.isChallengeFinished();
        boolean isEntered = challenge.isUserInChallenge();

        // Example: a finished challenge the user joined, with prizesAwarded false and selection
        // type "Points", still matches because the comparison ignores case, so the ended panel
        // appears with a new medal adapter for the earned medals.
        if (isFinished && isEntered && (challenge.prizesAwarded ||
                (challenge.prizeSelectionType != null &&
                                challenge.prizeSelectionType.equalsIgnoreCase("points")))) {
            endedView.setEnabled(true);
            endedView.setVisibility(VISIBLE);

            medalAdapter = new MedalListAdapter(challenge.earnedMedals, getContext());
            medalRecycler.setAdapter(medalAdapter);
            if (challenge.prizeMessages.size() > 0) {
                prizeButton.setVisibility(View.VISIBLE);
            } else {
                prizeButton.setVisibility(View.GONE);
                // When the prize type is points and there are no prize messages, the not-joinable
                // panel is hidden, which also stops the next block from running.
                if (challenge.prizeSelectionType != null &&
                        challenge.prizeSelectionType.equalsIgnoreCase("points")) {
                    unjoinableView.setVisibility(View.GONE);
                }
            }
        }

        // Runs only while the not-joinable panel is visible and the prize type is known and not
        // points. A finished challenge hides the info button and shows either the awarded-soon
        // text (joined, prizes not yet awarded) or the ended text; an unfinished one shows the
        // info button and the not-joinable text.
        if (unjoinableView.getVisibility() == VISIBLE && challenge.prizeSelectionType != null &&
                !challenge.prizeSelectionType.equalsIgnoreCase("points")) {
            if (isFinished) {
                infoButton.setVisibility(View.GONE);
                if (isEntered && !challenge.prizesAwarded) {
                    unjoinableText.setText(R.string.prices_will_be_awarded_soon);
                } else {
                    unjoinableText.setText(R.string.challenge_has_ended);
                }
            } else {
                infoButton.setVisibility(View.VISIBLE);
                unjoinableText.setText(R.string.challenge_not_joinable);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final View unjoined = findViewById(R.id.challenge_header_unjoined);
        final View joined = findViewById(R.id.challenge_header_joined);
        endedView = findViewById(R.id.challenge_header_ended);
        unjoinableView = findViewById(R.id.challenge_header_unjoinable);
        unjoinableText = (TextView) unjoinableView.findViewById(R.id.challenge_unjoinable_text);
        infoButton = (Button) unjoinableView.findViewById(R.id.spinner_info);

        // State keys: 1 unjoined, 2 joined, 3 ended, 4 not joinable
        stateViews.append(1, unjoined);
        stateViews.append(2, joined);
        stateViews.append(3, endedView);
        stateViews.append(4, unjoinableView);

        final Button joinButton = (Button) unjoined.findViewById(R.id.challenge_join_button);
        final Button inviteButton = (Button) joined.findViewById(R.id.challenge_invite_button);
        final Button memberButton = (Button) joined.findViewById(R.id.challenge_member_button);
        prizeButton = (Button) endedView.findViewById(R.id.prize_button);
        medalRecycler = (RecyclerView) endedView.findViewById(R.id.medal_recycler_view);
        medalRecycler.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false));

        memberButton.setActivated(true);

        // The prize, invite, member, join and info buttons all share the one listener, which must
        // tell them apart by the view it receives.
        if (clickListener != null) {
            prizeButton.setOnClickListener(clickListener);
            inviteButton.setOnClickListener(clickListener);
            memberButton.setOnClickListener(clickListener);
            joinButton.setOnClickListener(clickListener);
            infoButton.setOnClickListener(clickListener);
        }
    }

    /**
     * Ignores every request to change clickability, so the header's clickable flag stays at the
     * value set during construction.
     */
    @Override
    public void setClickable(boolean clickable) {
        // do nothing
    }

    public ChallengeStatusHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChallengeStatusHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        clickListener = (context instanceof OnClickListener) ?
                ((OnClickListener)context) : null;
    }
}
