/*
 * Shows a read-only list of the users who liked one activity and opens a tapped user's profile.
 * onCreate fills likes from the "response" extra, which may be a UserFeed (only its first
 * activity's likes are used) or a BuzzData. populateList then hides the progress view, shows the
 * list and binds an adapter over that same likes list. The adapter's bind step highlights the
 * signed-in user's own row, and openLikerProfile maps a tapped row back to its entry in likes.
 */
package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.BuzzData;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.UserFeed;
import com.lanretro.joulebug.data.UserMicro;
import com.lanretro.joulebug.ui.DensityImageView;

import java.io.Serializable;
import java.util.ArrayList;

import app.adapter.SuggestionListAdapter;
import app.main.AppState;
import app.main.AppUtils;

public class LikesActivity extends BaseActivity {

    /**
     * Filled only in onCreate, before populateList builds the adapter. The adapter and the click
     * handler both index this one list, so a row position is also the index of its like.
     */
    private final ArrayList<BuzzData.ActivityLike> likes = new ArrayList<>();

    /**
     * Holds a row's child views so recycled rows can be rebound without looking them up again.
     */
    static class LikeViewHolder {
        public RelativeLayout profileView;
        public DensityImageView profilePic;
        public LinearLayout itemLayout;
        public TextView userName;
    }

    /**
     * Click handler for list rows. The list has no header, so the position is the index into
     * likes.
     */
    private void openLikerProfile(AdapterView<?> parent, View view, int position, long id) {
        // A position outside the list does nothing, so a stray tap cannot cause an out-of-range
        // get.
        if (position >= 0 && position < likes.size()) {

            Intent profile = new Intent(this, ProfileActivity.class);
            BuzzData.ActivityLike like = likes.get(position);
            UserMicro micro = like.user;
            // The liker's id and the localized profile title are passed to ProfileActivity as a
            // Profile under the profile_key extra.
            profile.putExtra("profile_key", new Profile(micro.id, AppState.getLocalizedString(R.string.profile, getResources()), -1));
            startActivity(profile);
        }
    }

    void populateList() {
        // Hide the progress layout and display the list View.
        SwipeRefreshLayout refreshLayout = findViewById(R.id.swipe_refresh);
        if (refreshLayout != null) {
            // The rows come fixed from the intent and there is nothing to reload, so the pull
            // gesture is turned off while the container stays visible.
            refreshLayout.setEnabled(false);
            refreshLayout.setVisibility(View.VISIBLE);
        }

        if(findViewById(R.id.progress_layout) != null) {
            findViewById(R.id.progress_layout).setVisibility(View.GONE);
        }

        SuggestionListAdapter<BuzzData.ActivityLike, LikeViewHolder> adapter = new SuggestionListAdapter<BuzzData.ActivityLike, LikeViewHolder>(this, likes, R.layout.liked_item) {
            @Override
            public LikeViewHolder createHolder(View v) {
                LikeViewHolder holder = new LikeViewHolder();
                holder.itemLayout = v.findViewById(R.id.comment_1_layout);
                holder.userName = v.findViewById(R.id.comment_1_user);
                holder.profileView = v.findViewById(R.id.profile_view);
                // The picture is looked up inside profile_view, so liked_item must nest
                // profile_pic under that view.
                holder.profilePic = holder.profileView.findViewById(R.id.profile_pic);

                return holder;
            }

            @Override
            public void bindHolder(BuzzData.ActivityLike liked, LikeViewHolder holder, int position) {
                holder.userName.setText(liked.user.name);
                // Passes the user's image size list, a placeholder drawable and a 40dp target size
                // converted to pixels for this screen's density.
                holder.profilePic.setImageFromSizes(liked.user.imageSizes,
                        R.drawable.content_pic_profile,
                        AppUtils.dpToPx(40.0F, LikesActivity.this.getResources().getDisplayMetrics())
                );

                /* If the like was made by the logged in user, have it
                 * highlighted for the user to see. */
                if (AppState.profile != null && AppState.profile.id != null) {
                    // Rows are recycled, so this branch returns early and the reset below must run
                    // for every other row. Without the reset, a reused view could keep the
                    // highlight and bold name of an earlier row.
                    if (liked.user.id.equals(AppState.profile.id)) {
                        holder.itemLayout.setBackgroundResource(R.color.unread_notif);
                        holder.userName.setTypeface(Typeface.DEFAULT_BOLD);
                        return;
                    }
                }

                // Background resource 0 clears any highlight left on a reused row.
                holder.itemLayout.setBackgroundResource(0);
                holder.userName.setTypeface(Typeface.DEFAULT);
            }
        };

        // Populate and display the ListView
        ListView listView = findViewById(R.id.list_view);

        if (listView != null) {
            listView.setAdapter(adapter);
            // The method reference matches the OnItemClickListener signature (parent, view,
            // position, id).
            listView.setOnItemClickListener(this::openLikerProfile);
        }
    }

    /**
     * Errors are ignored because the activity only shows data it was handed.
     */
    @Override
    public void onError(int tag, String errorId, String errorMessage) {

    }

    @Override
    public void onBackPressed() {
        // Closes without setting a result.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.activity_list_view, 0);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            Serializable bundledValue = bundle.getSerializable("response");
            if (bundledValue != null && bundledValue instanceof UserFeed) {
                UserFeed feed = (UserFeed) bundledValue;
                if (feed.activities != null && !feed.activities.isEmpty()) {
                    likes.addAll(feed.activities.get(0).liked);
                }
            } else if (bundledValue != null && bundledValue instanceof BuzzData) {
                BuzzData buzzData = (BuzzData) bundledValue;
                if (!buzzData.liked.isEmpty()) {
                    likes.addAll(buzzData.liked);
                }
            }
        }

        // Runs even when no likes were found, which shows an empty list.
        populateList();
    }
}
