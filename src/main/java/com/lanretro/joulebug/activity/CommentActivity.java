/*
 * Loads one story with getBuzz and shows its comments, then keeps the screen in step by showing
 * whatever story the add, edit and delete replies carry, so each successful non-empty reply ends
 * in showBuzz. The send button, the long-press menu and the confirm dialog only post requests;
 * their results arrive in onComplete or onError, which also reset the input box and the send
 * button. editingCommentId decides whether a send posts a new comment or an edit, and a successful
 * add or edit reply clears it. On back, the latest story is written into the passed-in group and
 * returned to the caller, but only when both are known.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.BuzzData;
import com.lanretro.joulebug.data.FeedResponse;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.UserFeed;
import com.lanretro.joulebug.ui.DensityImageView;

import org.joda.time.DateTime;

import java.util.ArrayList;

import api.ApiRequests;
import app.adapter.SuggestionListAdapter;
import app.dialog.DialogHelper;
import app.main.AppState;
import app.main.AppUtils;

/**
 * The comments of one story ("target_id"): read with getBuzz, added with addComment, and one's own
 * (or any on one's own story) deleted with deleteComment. Opened from a feed row it also gets the
 * row's group ("response"), which it hands back with the story's new comments as
 * "updated_user_feed" together with "position" and "pageIndex".
 */
public class CommentActivity extends BaseActivity {

    /**
     * Every request this screen sends is keyed by this story id from the "target_id" extra.
     */
    private String buzzId;
    /**
     * Stays null until the first story reply arrives; showCommentOptions and onBackPressed check
     * for that.
     */
    private BuzzData buzz;
    /**
     * Null when the screen was not opened from a feed row; in that case back returns no result.
     */
    private UserFeed feed;
    private EditText commentText;
    private Button sendButton;
    /** The own comment the text box is editing, or null when it writes a new one. */
    private String editingCommentId;
    /**
     * Starts empty and has its whole item list replaced by showBuzz on each loaded story.
     */
    private SuggestionListAdapter<BuzzData.ActivityComment, CommentViewHolder> adapter;

    /**
     * Views of one comment row; createHolder looks them up once and bindHolder reuses them for
     * each comment.
     */
    static class CommentViewHolder {
        View profileView;
        DensityImageView profilePic;
        TextView userName;
        TextView message;
        TextView time;
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.activity_comments, 0,
                AppState.getLocalizedString(R.string.comments, getResources()));

        buzzId = getIntent().getStringExtra("target_id");
        feed = (UserFeed) getIntent().getSerializableExtra("response");

        SwipeRefreshLayout refreshLayout = findViewById(R.id.swipe_refresh);
        // Pull-to-refresh stays off; the only reload is a tap on the no-network view.
        refreshLayout.setEnabled(false);
        // These are the three views that loadBuzz, showBuzz and onError switch between, one at a
        // time.
        visibleViewIds = new int[]{R.id.swipe_refresh, R.id.progress_layout, R.id.no_network};
        // A failed load shows this view, and tapping it asks for the story again.
        findViewById(R.id.no_network).setOnClickListener(v -> loadBuzz());

        adapter = new SuggestionListAdapter<BuzzData.ActivityComment, CommentViewHolder>(this, new ArrayList<>(), R.layout.list_item_comment) {
            @Override
            public CommentViewHolder createHolder(View v) {
                CommentViewHolder holder = new CommentViewHolder();
                holder.profileView = v.findViewById(R.id.profile_view);
                holder.profilePic = holder.profileView.findViewById(R.id.profile_pic);
                holder.userName = v.findViewById(R.id.user_name);
                holder.message = v.findViewById(R.id.comment_text);
                holder.time = v.findViewById(R.id.comment_time);
                return holder;
            }

            @Override
            public void bindHolder(BuzzData.ActivityComment comment, CommentViewHolder holder, int position) {
                holder.userName.setText(comment.user.name);
                holder.message.setText(comment.message);
                // TextUtils.isEmpty covers both null and "", so a comment without a time shows a
                // blank time instead of being parsed.
                holder.time.setText(TextUtils.isEmpty(comment.postedOn) ? "" : AppUtils.formatTime(new DateTime(comment.postedOn)));
                holder.profilePic.setImageFromSizes(comment.user.imageSizes, R.drawable.content_pic_profile,
                        AppUtils.dpToPx(40.0F, getResources().getDisplayMetrics()));
            }
        };
        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this::openCommenterProfile);
        // A long press on a row opens the edit and delete choices, while a plain tap opens the
        // commenter's profile.
        listView.setOnItemLongClickListener(this::showCommentOptions);

        commentText = findViewById(R.id.comment_edit_text);
        sendButton = findViewById(R.id.comment_send_button);
        sendButton.setOnClickListener(v -> sendComment());

        loadBuzz();
    }

    private void loadBuzz() {
        // The progress view stays up until onComplete shows the list or onError shows the
        // no-network view.
        displayViewAndHideOthers(findViewById(R.id.progress_layout));
        AppState.getRequestManager().get(ApiRequests.getBuzz(buzzId), this);
    }

    private void showBuzz(BuzzData loaded) {
        buzz = loaded;
        adapter.replaceItems(buzz.comments);
        displayViewAndHideOthers(findViewById(R.id.swipe_refresh));
    }

    private void sendComment() {
        // The text is trimmed, so a comment of only spaces sends nothing: "   " becomes "" and the
        // method returns.
        String text = commentText.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // The button is disabled until the reply comes back, so a second tap cannot post twice.
        // For codes 777 and 778, onComplete and onError turn it back on.
        sendButton.setEnabled(false);
        // In edit mode the text replaces the comment editingCommentId refers to (778). Otherwise
        // it is added as a new comment (777).
        AppState.getRequestManager().post(editingCommentId == null ? ApiRequests.addComment(buzzId, text, new ArrayList<>())
                : ApiRequests.commentOnBuzz(buzzId, editingCommentId, text, new ArrayList<>()), this);
    }

    private void openCommenterProfile(AdapterView<?> parent, View view, int position, long id) {
        BuzzData.ActivityComment comment = (BuzzData.ActivityComment) adapter.getItem(position);
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("profile_key", new Profile(comment.user.id, comment.user.contentType, -1));
        startActivity(intent);
    }

    /** Comments one wrote can be edited or deleted; all comments on one's own story deleted. */
    private boolean showCommentOptions(AdapterView<?> parent, View view, int position, long id) {
        BuzzData.ActivityComment comment = (BuzzData.ActivityComment) adapter.getItem(position);
        String me = AppState.profile.id;
        // Someone else's comment can only be deleted, and only when the loaded story is one's own.
        if (!me.equals(comment.user.id)) {
            if (buzz == null || !me.equals(buzz.user.id)) {
                // With no story loaded yet, or someone else's story, the long press is left
                // unhandled.
                return false;
            }
            confirmDeleteComment(comment);
            return true;
        }
        String[] options = {AppState.getLocalizedString(R.string.comment_edit, getResources()),
                AppState.getLocalizedString(R.string.comment_delete, getResources())};
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Joulebug_Dialog))
                .setItems(options, (dialog, which) -> {
                    // The index follows the options array: 0 is edit, 1 is delete.
                    if (which == 0) {
                        // Edit mode only fills the box. Nothing is sent until the send button is
                        // pressed.
                        editingCommentId = comment.id;
                        commentText.setText(comment.message);
                    } else {
                        confirmDeleteComment(comment);
                    }
                })
                .show();
        return true;
    }

    private void confirmDeleteComment(BuzzData.ActivityComment comment) {
        // Only the positive button posts the delete (888); cancel has no listener, so it just
        // closes the dialog.
        DialogHelper.createConfirmDialog(
                AppState.getLocalizedString(R.string.are_you_sure_title, getResources()),
                AppState.getLocalizedString(R.string.comment_delete_message, getResources()),
                AppState.getLocalizedString(R.string.delete, getResources()),
                AppState.getLocalizedString(R.string.cancel, getResources()),
                this,
                (dialog, which) -> AppState.getRequestManager().post(ApiRequests.deleteComment(buzzId, comment.id), this),
                null).show();
    }

    /** getBuzz (374), addComment (777), commentOnBuzz (778) and deleteComment (888) answer with the buzz. */
    @Override
    public void onComplete(int requestCode, String response) {
        super.onComplete(requestCode, response);
        // Add, edit and delete all reply with the whole story, so they are handled just like a
        // fresh load.
        if (requestCode == 374 || requestCode == 777 || requestCode == 778 || requestCode == 888) {
            FeedResponse reply = AppUtils.parseJson(FeedResponse.class, response, true);
            runOnUiThread(() -> {
                // Only add and edit replies reset the box and edit mode. A delete leaves any text
                // being typed as it is.
                if (requestCode == 777 || requestCode == 778) {
                    editingCommentId = null;
                    commentText.setText("");
                    sendButton.setEnabled(true);
                    AppUtils.hideKeyboard(this, commentText);
                }
                // An empty activities list leaves the shown comments unchanged.
                if (reply != null && !reply.response.activities.isEmpty()) {
                    showBuzz(reply.response.activities.get(0));
                }
            });
        }
    }

    @Override
    public void onError(int requestCode, String response, String message) {
        // Only these codes are handled here, so a failed delete (888) changes nothing on screen.
        if (requestCode == 374) {
            displayViewAndHideOthers(findViewById(R.id.no_network));
        } else if (requestCode == 777 || requestCode == 778) {
            runOnUiThread(() -> sendButton.setEnabled(true));
        }
    }

    @Override
    public void onBackPressed() {
        if (feed != null && buzz != null) {
            // The loop does not stop at the first match, so every entry with the story's id is
            // replaced.
            for (int i = 0; i < feed.activities.size(); i++) {
                if (feed.activities.get(i).id.equals(buzz.id)) {
                    feed.activities.set(i, buzz);
                }
            }
            Intent result = new Intent();
            result.putExtra("updated_user_feed", feed);
            // The caller gets back its own position and pageIndex, each defaulting to 0, so it can
            // find the row to update.
            result.putExtra("position", getIntent().getIntExtra("position", 0));
            result.putExtra("pageIndex", getIntent().getIntExtra("pageIndex", 0));
            // The result must be set before super.onBackPressed finishes the activity, or the
            // caller would not receive it.
            setResult(RESULT_OK, result);
        }
        super.onBackPressed();
    }
}
