/*
 * Binds feed stories into list rows and sends the row actions to the server. Each row holds a
 * UserFeed, and bindHolder shows only that group's first story; when the adapter is built from one
 * group, splitGroup has already made one single-story row per story of it. Profile, likes,
 * comments and more-stories clicks are gated by takeClick, so only one screen opens until the host
 * turns clicks on again. Likes, photo removal, reports and deletes go through the request manager
 * with this adapter as callback, and onComplete then patches the story lists on the UI thread and
 * redraws.
 */
package app.adapter;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.CommentActivity;
import com.lanretro.joulebug.activity.LikesActivity;
import com.lanretro.joulebug.activity.MoreStoriesActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.activity.ShareBuzzActivity;
import com.lanretro.joulebug.data.BuzzData;
import com.lanretro.joulebug.data.FeedResponse;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.UserFeed;
import com.lanretro.joulebug.ui.DensityImageView;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.Iterator;

import api.ApiRequests;
import api.RequestCallback;

import app.dialog.DialogHelper;
import app.main.AppState;
import app.main.AppUtils;

/**
 * Feed rows. On a feed page each row is one UserFeed group, showing its first story and a link to
 * the rest (MoreStoriesActivity); built from a single group (MoreStoriesActivity) each story of the
 * group is a row. Likes, deletes and photo removals are sent from here and the server's copy of the
 * story replaces the local one.
 */
public class FeedAdapter extends SuggestionListAdapter<UserFeed, FeedAdapter.FeedViewHolder> implements RequestCallback {

    /** Request code of the screens that hand an updated group back ("updated_user_feed"). */
    public static final int REQUEST_UPDATE_FEED = 15;

    /**
     * The host screen supplies resources and dialogs, starts the child screens, and is the thread
     * onComplete posts its work to.
     */
    private final BaseActivity activity;
    /**
     * Only passed on as the "pageIndex" extra to the comment and more-stories screens; binding
     * does not use it.
     */
    private final int pageIndex;
    /** The group the rows come from when built from one UserFeed, else null. */
    private final UserFeed group;
    /**
     * Optional, and checked for null before it is run.
     */
    private Runnable notifyCallback;
    /**
     * Starts true; takeClick sets it false on the first gated click, so a double tap opens one
     * screen.
     */
    private boolean clickEnabled = true;
    /** The story a delete request is running for; one delete runs at a time. */
    private String deletingBuzzId;

    /**
     * View lookups of one row, made once by createHolder and then filled by bindHolder.
     */
    static class FeedViewHolder {
        View content;
        View profileView;
        DensityImageView profilePic;
        TextView userName;
        DensityImageView pinImage;
        TextView actionText;
        TextView time;
        TextView message;
        DensityImageView photo;
        ImageButton likeButton;
        TextView likesCount;
        TextView commentsButton;
        TextView moreStories;
        ImageButton optionsButton;
    }

    /**
     * Feed-page form: each UserFeed of the list is one row, and group stays null, which is what
     * allows the more-stories link.
     */
    public FeedAdapter(BaseActivity activity, ArrayList<UserFeed> feeds, int pageIndex) {
        super(activity, feeds, R.layout.list_item_feed);
        this.activity = activity;
        this.pageIndex = pageIndex;
        this.group = null;
    }

    /**
     * Single-group form: the rows come from splitGroup, and group is kept so replies and deletes
     * also reach it and the comment screen is given the whole group.
     */
    public FeedAdapter(BaseActivity activity, UserFeed group, int pageIndex) {
        super(activity, splitGroup(group), R.layout.list_item_feed);
        this.activity = activity;
        this.pageIndex = pageIndex;
        this.group = group;
    }

    /** One single-story group per story, sharing the stories with the group. */
    private static ArrayList<UserFeed> splitGroup(UserFeed group) {
        // A null group gives an empty list; a group of three stories gives three rows, where row i
        // holds the same BuzzData object as index i of the group.
        ArrayList<UserFeed> rows = new ArrayList<>();
        if (group != null) {
            for (BuzzData buzz : group.activities) {
                UserFeed row = new UserFeed();
                row.activities.add(buzz);
                rows.add(row);
            }
        }
        return rows;
    }

    /** Run (on the UI thread) after a story was deleted on the server, so the host can reload. */
    public void setNotifyCallback(Runnable notifyCallback) {
        this.notifyCallback = notifyCallback;
    }

    /** Opening a screen from a row turns clicks off until the host turns them on again (onResume). */
    public void setClickEnabled(boolean clickEnabled) {
        this.clickEnabled = clickEnabled;
    }

    @Override
    public FeedViewHolder createHolder(View view) {
        // Each child is looked up once; profilePic is searched inside profileView rather than the
        // whole row.
        FeedViewHolder holder = new FeedViewHolder();
        holder.content = view.findViewById(R.id.feed_item_content);
        holder.profileView = view.findViewById(R.id.profile_view);
        holder.profilePic = holder.profileView.findViewById(R.id.profile_pic);
        holder.userName = view.findViewById(R.id.user_name);
        holder.pinImage = view.findViewById(R.id.feed_pin_image);
        holder.actionText = view.findViewById(R.id.feed_action_text);
        holder.time = view.findViewById(R.id.feed_time);
        holder.message = view.findViewById(R.id.feed_message);
        holder.photo = view.findViewById(R.id.feed_photo);
        holder.likeButton = view.findViewById(R.id.feed_like_button);
        holder.likesCount = view.findViewById(R.id.feed_likes_count);
        holder.commentsButton = view.findViewById(R.id.feed_comments_button);
        holder.moreStories = view.findViewById(R.id.feed_more_stories);
        holder.optionsButton = view.findViewById(R.id.feed_options_button);
        return holder;
    }

    /**
     * Fills one row from the first story of its UserFeed and sets every listener again on each
     * bind, so each lambda captures this row's story and position.
     */
    @Override
    public void bindHolder(UserFeed feed, FeedViewHolder holder, int position) {
        // A group whose stories were all deleted stays in the page's list until it reloads.
        if (feed.activities.isEmpty()) {
            // Hiding the content view leaves an empty row in place; nothing after the return is
            // bound for it.
            holder.content.setVisibility(View.GONE);
            return;
        }
        holder.content.setVisibility(View.VISIBLE);
        final BuzzData buzz = feed.activities.get(0);
        // Sent to the comment and more-stories screens as "position", converted from the row
        // position by toAbstractIndex.
        final int feedPosition = toAbstractIndex(position);

        holder.userName.setText(buzz.user.name);
        // The size asked for is 40dp in pixels, e.g. 120 px at a display density of 3.
        holder.profilePic.setImageFromSizes(buzz.user.imageSizes, R.drawable.content_pic_profile,
                AppUtils.dpToPx(40.0F, activity.getResources().getDisplayMetrics()));
        holder.profileView.setOnClickListener(v -> openProfile(buzz));
        holder.userName.setOnClickListener(v -> openProfile(buzz));

        // Only the first action is shown; with none, the text is cleared and the default pin set,
        // so a row bound earlier does not keep another story's action.
        if (!buzz.actions.isEmpty()) {
            BuzzData.ActivityAction action = buzz.actions.get(0);
            holder.actionText.setText(action.title);
            holder.pinImage.setPinImageFromSizes(action.imageSizes);
        } else {
            holder.actionText.setText("");
            holder.pinImage.setImageResource(R.drawable.content_pin);
        }
        // An empty created date shows no time rather than being parsed.
        holder.time.setText(TextUtils.isEmpty(buzz.created) ? "" : AppUtils.formatTime(new DateTime(buzz.created)));

        holder.message.setText(buzz.message);
        holder.message.setVisibility(TextUtils.isEmpty(buzz.message) ? View.GONE : View.VISIBLE);

        // Photos are requested at the full screen width in pixels.
        if (buzz.photoSizes.isEmpty()) {
            holder.photo.setVisibility(View.GONE);
        } else {
            holder.photo.setVisibility(View.VISIBLE);
            holder.photo.setImageFromSizes(buzz.photoSizes, R.drawable.base_icon_mosaic, activity.getResources().getDisplayMetrics().widthPixels);
        }

        // With no signed-in profile a story counts as not liked. The state is fixed at bind time:
        // a tap sends the opposite of what is shown, and the row only changes once a reply rebinds
        // it.
        final boolean liked = AppState.profile != null && buzz.isLikedBy(AppState.profile.id);
        holder.likeButton.setActivated(liked);
        holder.likeButton.setColorFilter(activity.getResources().getColor(liked ? R.color.accent : R.color.ic_dark_inactive));
        holder.likeButton.setOnClickListener(v -> like(buzz, !liked));
        holder.likesCount.setText(String.valueOf(buzz.liked.size()));
        // A count of zero gets no listener, so the likes screen never opens for a story nobody
        // liked.
        holder.likesCount.setOnClickListener(buzz.liked.isEmpty() ? null : v -> openLikes(buzz));

        holder.commentsButton.setText(String.valueOf(buzz.comments.size()));
        holder.commentsButton.setOnClickListener(v -> openComments(feed, buzz, feedPosition));

        // Shown only on a feed page and only when the group holds stories beyond the one shown;
        // STORY_COUNT becomes the rest, e.g. a group of 4 stories reads 3.
        if (group == null && feed.activities.size() > 1) {
            holder.moreStories.setVisibility(View.VISIBLE);
            holder.moreStories.setText(AppState.getLocalizedString(R.string.feed_more_stories, activity.getResources())
                    .replace("STORY_COUNT", String.valueOf(feed.activities.size() - 1)));
            holder.moreStories.setOnClickListener(v -> openMoreStories(feed, feedPosition));
        } else {
            holder.moreStories.setVisibility(View.GONE);
        }

        holder.optionsButton.setOnClickListener(v -> showOptions(buzz));
    }

    /**
     * True for the first gated click only; every later gated click is dropped until
     * setClickEnabled(true) is called.
     */
    private boolean takeClick() {
        if (!clickEnabled) {
            return false;
        }
        clickEnabled = false;
        return true;
    }

    private void openProfile(BuzzData buzz) {
        if (!takeClick()) {
            return;
        }
        Intent intent = new Intent(activity, ProfileActivity.class);
        // Only the author's id and content type are passed to the profile screen.
        intent.putExtra("profile_key", new Profile(buzz.user.id, buzz.user.contentType, -1));
        activity.startActivity(intent);
    }

    private void openLikes(BuzzData buzz) {
        if (!takeClick()) {
            return;
        }
        Intent intent = new Intent(activity, LikesActivity.class);
        intent.putExtra("response", buzz);
        activity.startActivity(intent);
    }

    /** The comment screen hands the group back with the story's new comments. */
    private void openComments(UserFeed feed, BuzzData buzz, int feedPosition) {
        if (!takeClick()) {
            return;
        }
        Intent intent = new Intent(activity, CommentActivity.class);
        intent.putExtra("target_id", buzz.id);
        // In the single-group form the whole group is sent, not the one-story row, so what comes
        // back covers all of its stories.
        intent.putExtra("response", group != null ? group : feed);
        intent.putExtra("position", feedPosition);
        intent.putExtra("pageIndex", pageIndex);
        // The result comes back to the host activity under REQUEST_UPDATE_FEED.
        activity.startActivityForResult(intent, REQUEST_UPDATE_FEED);
    }

    private void openMoreStories(UserFeed feed, int feedPosition) {
        if (!takeClick()) {
            return;
        }
        Intent intent = new Intent(activity, MoreStoriesActivity.class);
        intent.putExtra("response", feed);
        intent.putExtra("position", feedPosition);
        intent.putExtra("pageIndex", pageIndex);
        activity.startActivityForResult(intent, REQUEST_UPDATE_FEED);
    }

    /** The buzz screen edits the story and answers 194; the feed then reloads. */
    private void openEdit(BuzzData buzz) {
        // Not gated by takeClick, so opening the edit screen leaves clicks enabled.
        Intent intent = new Intent(activity, ShareBuzzActivity.class);
        if (!buzz.actions.isEmpty()) {
            // The pin of the story's first action is attached only when the story has an action.
            intent.putExtra("pin", AppState.findPin(buzz.actions.get(0).actionId));
        }
        intent.putExtra("buzz_data", buzz);
        activity.startActivityForResult(intent, REQUEST_UPDATE_FEED);
    }

    /**
     * Sends the state bindHolder chose, not a toggle worked out here.
     */
    private void like(BuzzData buzz, boolean like) {
        // Request 801 likes, 800 takes the like back.
        AppState.getRequestManager().postWithCallback(ApiRequests.likeBuzz(like ? 1 : 0, buzz.id, String.valueOf(like)), activity, this);
    }

    /** Own stories can lose their photo or be deleted; other people's can be reported. */
    private void showOptions(BuzzData buzz) {
        // A story is own when its user id equals the signed-in profile's; with no profile every
        // story gets only the report option.
        boolean own = AppState.profile != null && buzz.user.id.equals(AppState.profile.id);
        // labels and actions are filled in step, so the tapped index runs the matching Runnable;
        // e.g. an own story without a photo lists edit at 0 and delete at 1.
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        if (own) {
            if (!buzz.photoSizes.isEmpty()) {
                labels.add(AppState.getString(R.string.feed_delete_photo, activity));
                actions.add(() -> AppState.getRequestManager().postWithCallback(ApiRequests.deleteBuzzPhoto(buzz.id), activity, this));
            }
            labels.add(AppState.getString(R.string.edit_post, activity));
            actions.add(() -> openEdit(buzz));
            labels.add(AppState.getString(R.string.feed_delete_post, activity));
            actions.add(() -> confirmDelete(buzz));
        } else {
            labels.add(AppState.getString(R.string.feed_report, activity));
            actions.add(() -> AppState.getRequestManager().postWithCallback(ApiRequests.flagBuzz(buzz.id, null), activity, this));
        }
        new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Joulebug_Dialog))
                .setItems(labels.toArray(new String[0]), (dialog, which) -> actions.get(which).run())
                .show();
    }

    private void confirmDelete(BuzzData buzz) {
        DialogHelper.createConfirmDialog(
                AppState.getString(R.string.are_you_sure_title, activity),
                AppState.getString(R.string.feed_delete_post_message, activity),
                AppState.getString(R.string.delete, activity),
                AppState.getString(R.string.cancel, activity),
                activity,
                (dialog, which) -> {
                    // The id is saved before sending because onComplete receives only the request
                    // code and the reply, and needs the id to remove the story.
                    deletingBuzzId = buzz.id;
                    AppState.getRequestManager().postWithCallback(ApiRequests.deleteBuzz(buzz.id), activity, this);
                },
                null).show();
    }

    /** Puts the server's copy of a story in place of the local one, in the rows and the group. */
    private void replaceBuzz(BuzzData updated) {
        // All rows are scanned since the reply does not say which row holds the story.
        for (Object item : items) {
            if (item instanceof UserFeed) {
                replaceIn((UserFeed) item, updated);
            }
        }
        // Rows have their own lists apart from the group's, so the group list is updated
        // separately for the screens it is handed to.
        if (group != null) {
            replaceIn(group, updated);
        }
    }

    private static void replaceIn(UserFeed feed, BuzzData updated) {
        // Every index whose id matches is replaced, not just the first.
        for (int i = 0; i < feed.activities.size(); i++) {
            if (feed.activities.get(i).id.equals(updated.id)) {
                feed.activities.set(i, updated);
            }
        }
    }

    /** Drops the story from its group and the rows left without a story. */
    private void removeBuzz(String buzzId) {
        // The group is cleaned first; empty rows are dropped through the iterator, since removing
        // inside a for-each would throw ConcurrentModificationException.
        if (group != null) {
            removeFrom(group, buzzId);
        }
        Iterator<Object> iterator = items.iterator();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            if (item instanceof UserFeed) {
                removeFrom((UserFeed) item, buzzId);
                if (((UserFeed) item).activities.isEmpty()) {
                    iterator.remove();
                }
            }
        }
    }

    private static void removeFrom(UserFeed feed, String buzzId) {
        // Removes every story with the id; removal goes through the iterator so the walk carries
        // on correctly.
        Iterator<BuzzData> iterator = feed.activities.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().id.equals(buzzId)) {
                iterator.remove();
            }
        }
    }

    @Override
    public void onComplete(int requestCode, String response) {
        // Parsed before the thread switch with notifications ignored; a null result only skips the
        // replace branch.
        FeedResponse reply = AppUtils.parseJson(FeedResponse.class, response, true);
        // The list changes and notifyDataSetChanged run together on the UI thread, so the data and
        // the drawn rows change at once.
        activity.runOnUiThread(() -> {
            // Code 27 removes the story saved in deletingBuzzId, clears the id and then runs the
            // host's callback.
            if (requestCode == 27) {
                removeBuzz(deletingBuzzId);
                deletingBuzzId = null;
                if (notifyCallback != null) {
                    notifyCallback.run();
                }
            } else if (requestCode == 22) {
                Toast.makeText(activity, AppState.getString(R.string.feed_reported, activity), Toast.LENGTH_SHORT).show();
            } else if (reply != null && !reply.response.activities.isEmpty()) {
                // Likes (800, 801) and photo removal (26) answer with the changed story.
                replaceBuzz(reply.response.activities.get(0));
            }
            // Runs for every code, including replies that changed nothing.
            notifyDataSetChanged();
        });
    }

    @Override
    public void onError(int requestCode, String response, String message) {
        // A failed 27 only clears the saved id; the row stays and no message is shown.
        if (requestCode == 27) {
            deletingBuzzId = null;
        }
    }
}
