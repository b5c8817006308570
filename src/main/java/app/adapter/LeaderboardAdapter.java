/*
 * Fills leaderboard rows for a challenge from a list of JBLeader entries, using the
 * list_item_leaderboard layout handed to the SuggestionListAdapter parent. createHolder looks up
 * each row's views once. bindHolder finds the index of the first entry whose status is "unjoined",
 * then bindLeader fills the row and styles it by status. It puts a previous-members divider above
 * that first unjoined row and highlights the signed-in user or the team they joined. Tapping a row
 * opens ProfileActivity, and penalty rows get an info button that shows a dialog. The first tap
 * clears a flag that blocks further taps until setClickEnabled(true) is called.
 */
package app.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.compoundComponents.ChallengeGoalMeter;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.data.JBLeader;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.ui.DensityImageView;

import java.util.ArrayList;

import util.StringUtils;

import app.main.AppState;
import app.main.AppUtils;

public class LeaderboardAdapter extends SuggestionListAdapter {
    private Challenge challenge;
    private final BaseActivity activity;
    /**
     * Cleared by openProfile on the first tap so repeated taps start no more screens; only
     * setClickEnabled turns it back on.
     */
    private boolean clickEnabled = true;
    /**
     * Index of the first entry with status "unjoined", or -1 when none has been found since the
     * last notifyDataSetChanged; only the row at this index shows the divider.
     */
    private int unjoinedPosition = -1;

    /**
     * Caches the views of one row, filled once by createHolder and reused by bindLeader each time
     * the row is recycled.
     */
    class LeaderboardViewHolder {
        public View profileView;
        public View profilePicMask;
        public View itemView;
        public TextView userName;
        public TextView rankText;
        public TextView scoreText;
        public DensityImageView profilePic;
        public ChallengeGoalMeter goalMeter;
        public DensityImageView penaltyInfoButton;
        public LinearLayout unjoinedDivider;
    }

    public LeaderboardAdapter(BaseActivity activity, ArrayList<JBLeader> suggestions, Challenge c) {
        super(activity, suggestions, R.layout.list_item_leaderboard);
        challenge = c;
        this.activity = activity;
        unjoinedPosition = -1;
    }

    private View.OnClickListener createLeaderClickListener(final JBLeader leader) {
        return view -> openProfile(leader, view);
    }
    private View.OnClickListener createInfoClickListener(final String statusInfoTitle, final String statusInfoMessage) {
        View.OnClickListener listener = null;
        // A listener is built only when both the title and the message are present; otherwise this
        // returns null and the button gets no click handler.
        if ((!StringUtils.isEmpty(statusInfoTitle)) && (!StringUtils.isEmpty(statusInfoMessage))) {
            listener = view -> showInfoDialog(statusInfoTitle, statusInfoMessage, view);
        }
        return listener;
    }

    private void openProfile(JBLeader leader, View view) {
        // Guards against double taps: once a profile launch starts, later taps do nothing until
        // the host calls setClickEnabled(true).
        if (!clickEnabled) {
            return;
        }
        clickEnabled = false;

        boolean teamLeaderboard = false;
        if (challenge != null) {
            teamLeaderboard = challenge.isChallengeUnitTeam();
        }
        Profile profile = new Profile(leader.item.id, leader.item.contentType, -1);
        Intent i = new Intent(activity, ProfileActivity.class);
        i.putExtra("profile_key", profile);

        // Only a team row on a challenge whose unit is teams passes the challenge and any pending
        // deep link, and starts with request code 10 so the host gets a result back; every other
        // row opens the profile with plain startActivity.
        if(teamLeaderboard && leader.item.contentType.equalsIgnoreCase("Team")) {
            i.putExtra("challenge", challenge);
            DeepLink deepLink = activity.getDeepLink();
            if (deepLink != null) {
                i.putExtra("CHALLENGE_DEEP_LINK", deepLink.getUri());
            }
            activity.startActivityForResult(i, 10);
        } else {
            activity.startActivity(i);
        }
    }

    private static void dismissDialog(DialogInterface d, int which) {
        d.dismiss();
    }
    private void showInfoDialog(String statusInfoTitle, String statusInfoMessage, View view) {
        // The dialog takes the app's dialog style through a ContextThemeWrapper and has one OK
        // button that only dismisses it.
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Joulebug_Dialog)).create();
        dialog.setTitle(statusInfoTitle);
        dialog.setMessage(statusInfoMessage);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                AppState.getString(R.string.ok, activity), (d, which) -> dismissDialog(d, which));
        dialog.show();
    }

    /**
     * Returns without touching the row when the entry or its item is null, so such a row keeps
     * what it showed before. Styling is picked by status: normal, penalty or unjoined; any other
     * status gets only the shared resets and the highlight check.
     */
    private void bindLeader(LeaderboardViewHolder holder, JBLeader leader, int position) {
        if (leader == null || leader.item == null)
            return;
        Resources resources = activity.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int fullSizeImageSize = AppUtils.dpToPx(62, metrics);
        // 40 dp, used both for the picture request and for the mask's size in normal rows.
        int listItemImageSize = AppUtils.dpToPx(40, metrics);

        holder.itemView.setOnClickListener(createLeaderClickListener(leader));
        // Score and rank are written only when present (rank above zero), otherwise the text views
        // keep their earlier contents; intValue drops any fraction, so a value of 12.7 shows as
        // 12.
        if (leader.value != null) {
            holder.scoreText.setText(String.valueOf(leader.value.intValue()));
        }
        if (leader.rank > 0) {
            holder.rankText.setText(String.valueOf(leader.rank));
        }
        holder.userName.setText(String.valueOf(leader.item.name));

        boolean teamLeaderboard = false;
        if (challenge != null) {
            teamLeaderboard = challenge.isChallengeUnitTeam();
        }
        // Team leaderboards fall back to a community placeholder picture, others to a profile
        // placeholder.
        if (teamLeaderboard) {
            holder.profilePic.setImageFromSizes(leader.item.imageSizes, R.drawable.content_pic_community, listItemImageSize);
        } else {
            holder.profilePic.setImageFromSizes(leader.item.imageSizes, R.drawable.content_pic_profile, listItemImageSize);
        }
        // Rows are recycled, so the divider, bold typeface and highlight background are reset here
        // before the status branch and the highlight check set them again.
        holder.unjoinedDivider.setVisibility(View.GONE);
        holder.userName.setTypeface(Typeface.DEFAULT);
        holder.itemView.setBackgroundResource(0);
        switch (leader.status) {
        case "normal":
            holder.userName.setTextColor(activity.getResources().getColor(R.color.nonselected_text));
            holder.userName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            holder.scoreText.setVisibility(View.VISIBLE);
            holder.rankText.setTextColor(activity.getResources().getColor(R.color.nonselected_text));
            if (leader.rank > 0) {
                holder.rankText.setVisibility(View.VISIBLE);
            } else {
                holder.rankText.setVisibility(View.INVISIBLE);
            }
            holder.scoreText.setTextColor(activity.getResources().getColor(R.color.text_dark));
            holder.profilePic.clearColorFilter();
            holder.profilePicMask.setLayoutParams(new RelativeLayout.LayoutParams(listItemImageSize, listItemImageSize));
            holder.penaltyInfoButton.setVisibility(View.GONE);
            // The meter shows only when the entry has a goal with levels.
            if (leader.goalItem != null && leader.goalItem.levelsExist()) {
                holder.goalMeter.setVisibility(View.VISIBLE);
                // Animates only when the meter is new (no unit name yet) or the goal's current
                // value changed, so rebinding the same row does not replay the animation.
                if (!holder.goalMeter.hasUnitName() || holder.goalMeter.hasValueChanged(leader.goalItem.currentValue)) {
                    holder.goalMeter.setGoalAnimated(leader.goalItem, leader.comparisonUnitName);
                    holder.goalMeter.hideContents();
                }
            } else {
                holder.goalMeter.setVisibility(View.GONE);
            }
            break;
        // Penalty rows hide rank, score and meter and show the info button; its listener is null
        // when the title or message is empty, which leaves the button without a handler.
        case "penalty":
            holder.userName.setTextColor(activity.getResources().getColor(R.color.gray_50));
            holder.penaltyInfoButton.setVisibility(View.VISIBLE);
            holder.rankText.setVisibility(View.INVISIBLE);
            holder.goalMeter.setVisibility(View.GONE);
            holder.scoreText.setVisibility(View.GONE);
            holder.penaltyInfoButton.setOnClickListener(createInfoClickListener(leader.statusInfoTitle, leader.statusInfoMessage));
            break;
        case "unjoined":
            holder.userName.setTextColor(activity.getResources().getColor(R.color.gray_50));
            holder.rankText.setVisibility(View.INVISIBLE);
            holder.scoreText.setTextColor(activity.getResources().getColor(R.color.gray_50));
            holder.scoreText.setVisibility(View.VISIBLE);
            holder.goalMeter.setVisibility(View.GONE);
            holder.profilePic.setColorFilter(activity.getResources().getColor(R.color.gray_50), PorterDuff.Mode.LIGHTEN);
            holder.penaltyInfoButton.setVisibility(View.GONE);
            // Example: statuses normal, normal, unjoined, unjoined give an unjoinedPosition of 2,
            // so only the third row gets the previous-members divider on its background color.
            if (position == unjoinedPosition) {
                holder.unjoinedDivider.setVisibility(View.VISIBLE);
                holder.unjoinedDivider.setBackgroundColor(activity.getResources().getColor(R.color.bg_color));
                ((TextView)holder.unjoinedDivider.findViewById(R.id.account_name)).setText(activity.getResources().getText(R.string.previous_members));
            }
            break;
        }

        // Highlight the current user's row or the team the user joined
        if ((AppState.profile != null && AppState.profile.id != null && leader.item.id.equals(AppState.profile.id)) || (challenge != null && challenge.joinedTeam != null && leader.item.id.equals(challenge.joinedTeam.id))) {
            holder.userName.setTypeface(Typeface.DEFAULT_BOLD);
            holder.itemView.setBackgroundResource(R.color.unread_notif);
        }
    }

    @Override
    public Object createHolder(View view) {
        LeaderboardViewHolder holder = new LeaderboardViewHolder();
        holder.itemView = view;
        holder.scoreText = view.findViewById(R.id.score_text);
        holder.rankText = view.findViewById(R.id.rank);
        holder.userName = view.findViewById(R.id.user_name);
        // Placeholder name: the token APP_NAME in the user-name string is replaced with the app
        // name; bindLeader overwrites it whenever the row's entry has an item.
        holder.userName.setText(AppState.getString(R.string.joulebug_user, activity).replace("APP_NAME", AppState.getString(R.string.app_name, activity)));

        holder.profilePicMask = view.findViewById(R.id.profile_pic_mask);
        holder.goalMeter = view.findViewById(R.id.goal_progressbar_layout);
        holder.profileView = view.findViewById(R.id.profile_view);
        holder.profilePic = holder.profileView.findViewById(R.id.profile_pic);
        holder.penaltyInfoButton = view.findViewById(R.id.penalty_info_button);
        holder.unjoinedDivider = view.findViewById(R.id.unjoined_divider);
        return holder;
    }

    @Override
    public void bindHolder(Object v, Object h, int position) {
        // Rescans the whole list on every bind and records the first entry with status "unjoined";
        // entries that are not JBLeader are skipped. When no unjoined entry exists the field keeps
        // its previous value, which notifyDataSetChanged resets to -1.
        for (int i = 0; i < items.size(); i++){
            Object leaderObject = getItem(i);
            if (leaderObject instanceof JBLeader) {
                if(((JBLeader) leaderObject).status.equals("unjoined")) {
                    unjoinedPosition = i;
                    break;
                }
            }
        }
        LeaderboardViewHolder holder = (LeaderboardViewHolder)h;
        // The item at position is cast to JBLeader; a null item passes through and bindLeader
        // ignores it.
        bindLeader(holder, (JBLeader)getItem(position), position);
    }

    @Override
    public void notifyDataSetChanged () {
        // Reset before the parent refresh so rebinding works out the divider position from the new
        // data.
        unjoinedPosition = -1;
        super.notifyDataSetChanged();
    }

    /**
     * The challenge is read at bind and tap time, so a new one affects rows bound or tapped after
     * this call.
     */
    public void setChallenge(Challenge challenge) {
        this.challenge = challenge;
    }
    public void setClickEnabled(boolean clickEnabledParam) {
        this.clickEnabled = clickEnabledParam;
    }
}
