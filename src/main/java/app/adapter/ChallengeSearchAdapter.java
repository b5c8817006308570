/*
 * Feeds a list view with search results that mix challenges and communities, grouped under two
 * labelled divider rows, and handles joining, leaving and following from each row. getView builds
 * rows that bindChallengeRow or bindProfileRow fill in. Their click handlers share the
 * clickEnabled guard, then open a screen or send a request with this adapter as callback.
 * onComplete and onError receive those responses, swap updated challenge or community objects into
 * items, and refresh the list. currentActivity holds the activity of the last request so the
 * response can show dialogs on it.
 */
package app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.ChallengeDetailActivity;
import com.lanretro.joulebug.activity.ChallengeJoinTeamActivity;
import com.lanretro.joulebug.activity.InviteUsersActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.ChallengeSearchItem;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.stores.ChallengeDataManager;
import com.lanretro.joulebug.ui.ChallengePicImageView;
import com.lanretro.joulebug.ui.SquareDensityImageView;

import app.dialog.DialogHelper;
import app.dialog.ErrorDialogHandler;

import api.ApiRequests;
import api.MultipartRequestBuilder;
import api.RequestCallback;

import util.StringUtils;

import app.main.AppState;
import app.main.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ListIterator;

public class ChallengeSearchAdapter extends BaseAdapter implements RequestCallback {

    /**
     * Backing list for the rows: real results plus at most one challenge divider and one community
     * divider, which insertDividers keeps in place.
     */
    private ArrayList<ChallengeSearchItem> items = new ArrayList<>();
    /**
     * Challenge ids already seen as joined, either at bind time or after a join response; values
     * are only ever set to true. onComplete uses it to tell a first join, which shows guidelines,
     * from a repeat, which goes straight to invites.
     */
    private ArrayMap<String, Boolean> joinStates = new ArrayMap<>();
    private ProgressDialog progressDialog;
    private Activity currentActivity;
    /**
     * Double-tap guard checked by all four row click handlers. Each sets it false, and it is set
     * back to true by dialog cancels, empty passwords, responses, errors or setClickEnabled. After
     * opening a detail or profile screen only setClickEnabled turns it back on.
     */
    private boolean clickEnabled = true;
    /**
     * Divider rows are ordinary items marked by contentType "divider", so every loop over items
     * must skip them by that marker.
     */
    private final ChallengeSearchItem dividerChallengeItem;
    private final ChallengeSearchItem dividerProfileItem;

    /**
     * labels must hold at least two entries: labels[0] titles the challenge group and labels[1]
     * the community group; fewer throws ArrayIndexOutOfBoundsException. A null items list just
     * starts the adapter empty.
     */
    public ChallengeSearchAdapter(ArrayList<ChallengeSearchItem> items, String... labels) {
        if (items != null){
            this.items.addAll(items);
        }
        dividerChallengeItem = new ChallengeSearchItem();
        dividerChallengeItem.challenge = new Challenge();
        dividerChallengeItem.challenge.name = labels[0];
        dividerChallengeItem.challenge.contentType = "divider";
        dividerProfileItem = new ChallengeSearchItem();
        dividerProfileItem.community = new Profile();
        dividerProfileItem.community.name = labels[1];
        dividerProfileItem.community.contentType = "divider";
        insertDividers();
    }

    // Sorts challenges before communities and puts a divider item in front of each group.
    private void insertDividers() {
        // Drops any divider instances already in the list, so a rebuild does not end up with two
        // of them.
        items.removeAll(Arrays.asList(dividerChallengeItem, dividerProfileItem));
        // Collections.sort is stable, so challenges keep their incoming order among themselves,
        // and so do communities. An item with neither a challenge nor a community compares equal
        // to everything.
        Collections.sort(items, (o1, o2) -> {
            int comparison = 0;
            if (o1.challenge != null && o2.challenge == null) {
                comparison = -1;
            } else if (o1.challenge == null && o2.challenge != null) {
                comparison = 1;
            }
            return comparison;
        });
        // Example: sorted [C1, C2, P1]. At C1 the cursor is past it, previous() steps back and
        // add() gives [DC, C1, C2, P1]. The next call returns C1 again, but DC is now present, so
        // nothing is added. At P1 the loop gives [DC, C1, C2, DP, P1].
        ListIterator<ChallengeSearchItem> itr = items.listIterator();
        while (itr.hasNext()) {
            ChallengeSearchItem item = itr.next();
            boolean hasRealChallenge = (item.challenge != null && !item.challenge.contentType.equals("divider"));
            boolean hasRealProfile = (item.community != null) && !item.community.contentType.equals("divider");
            ChallengeSearchItem divider = null;
            if (hasRealChallenge && !items.contains(dividerChallengeItem)) {
                divider = dividerChallengeItem;
            } else if (!hasRealChallenge && hasRealProfile && !items.contains(dividerProfileItem)) {
                divider = dividerProfileItem;
            }
            if (divider != null) {
                // After next() a previous element always exists, so this steps back over the
                // current item and the divider lands in front of it rather than after it.
                if (itr.hasPrevious()) {
                    itr.previous();
                }
                itr.add(divider);
            }
        }
    }

    private void bindChallengeRow(ViewHolder vh, Challenge item, Activity activity){
        vh.titleView.setText(item.name);
        // Divider rows only show their label; they get no click, icon or join button binding.
        if (item.contentType.equals("divider")) return;
        vh.itemView.setOnClickListener(v -> openChallengeDetail(activity, item, v));
        int iconSizePx = AppUtils.dpToPx(62f, activity.getResources().getDisplayMetrics());
        vh.iconView.loadImage(item.imageSizes, R.drawable.content_pic_challenge, iconSizePx);
        // isJoined is captured at bind time and passed to the click handler, so the join button
        // acts on the state shown when the row was last bound.
        boolean isJoined = item.isUserInChallenge();
        if (isJoined && !joinStates.containsKey(item.id)){
            joinStates.put(item.id, true);
        }
        vh.joinButton.setActivated(isJoined);
        // Join stays disabled once the challenge is finished or when the server marks the user
        // ineligible; the activated state alone shows joined versus not joined.
        vh.joinButton.setEnabled(!item.isChallengeFinished() && item.joinEligibility.eligible);
        vh.joinButton.setOnClickListener(v -> onChallengeJoinClick(item, activity, isJoined, v));
    }

    private void bindProfileRow(ViewHolder vh, Profile item, Activity activity){
        if(item != null){
            vh.titleView.setText(item.name);
            if (item.contentType.equals("divider")) return;
            int iconSizePx = AppUtils.dpToPx(62f, activity.getResources().getDisplayMetrics());
            if (vh.profilePicView == null) {
                vh.profilePicView = activity.findViewById(R.id.profile_pic);
            }
            vh.profilePicView.setImageFromSizes(item.imageSizes, R.drawable.content_pic_profile, iconSizePx);
            vh.itemView.setOnClickListener(v -> openProfile(activity, item, v));
            if (vh.joinButton != null) {
                // A community counts as followed only when its membership status is exactly
                // "ManuallyJoined"; any other status shows the follow button.
                boolean isFollowing = AppState.profile.getCommunityMembershipStatus(item.id).equals("ManuallyJoined");
                // The toggle is enabled only if the opposite action is allowed: join eligibility
                // while not following, unjoin eligibility while following.
                if ((!isFollowing && !item.joinEligibility.eligible)
                        || (isFollowing && !item.unjoinEligibility.eligible)) {
                    vh.joinButton.setEnabled(false);
                } else {
                    vh.joinButton.setEnabled(true);
                }
                vh.joinButton.setActivated(isFollowing);
                vh.joinButton.setOnClickListener(v -> onProfileFollowClick(item, isFollowing, activity, v));
            }
        }
    }

    private void openChallengeDetail(Activity activity, Challenge item, View v) {
        if (!clickEnabled) return;
        clickEnabled = false;
        Intent intent = new Intent(activity, ChallengeDetailActivity.class);
        intent.putExtra("challenge", item);
        activity.startActivity(intent);
    }

    private void onChallengeJoinClick(Challenge item, Activity activity, boolean isJoined, View v) {
        if (!clickEnabled) return;
        clickEnabled = false;
        // Team challenges always go to the team screen, whether joined or not; only individual
        // challenges join directly or ask to confirm leaving.
        if (item.isChallengeUnitTeam()) {
            startJoinTeam(activity, item);
        } else if (!isJoined) {
            joinOrLeaveChallenge(true, null, activity, item);
        } else {
            confirmLeaveChallenge(activity, item);
        }
    }

    private void confirmLeaveChallenge(Activity activity, Challenge item) {
        DialogInterface.OnClickListener okListener = (dialog, which) -> leaveChallenge(activity, item, dialog, which);
        DialogInterface.OnClickListener cancelListener = (dialog, which) -> resetClickGuard(dialog, which);
        // Confirming leave calls joinOrLeaveChallenge with isJoining false and no team id;
        // cancelling only dismisses and re-enables clicks.
        DialogHelper.createConfirmDialog(AppState.getString(R.string.challenge_leave_title, activity),
                AppState.getString(R.string.challenge_leave_confirmation, activity),
                AppState.getString(R.string.ok, activity),
                AppState.getString(R.string.cancel, activity),
                activity, okListener, cancelListener).show();
        // The dialog can be backed out of without calling a listener, so clicks are re-enabled
        // while it shows.
        clickEnabled = true;
    }

    private void resetClickGuard(DialogInterface dialog, int which) {
        dialog.dismiss();
        clickEnabled = true;
    }

    private void leaveChallenge(Activity activity, Challenge item, DialogInterface dialog, int which) {
        joinOrLeaveChallenge(false, null, activity, item);
    }

    private void openProfile(Activity activity, Profile item, View view) {
        if (!clickEnabled) return;
        clickEnabled = false;
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra("profile_key", item);
        activity.startActivity(intent);
    }

    private void onProfileFollowClick(Profile profile, boolean isFollowing, Activity activity, View v) {
        if (!clickEnabled) return;
        clickEnabled = false;
        joinCommunity(profile, isFollowing, activity);
    }

    private void startJoinTeam(Activity activity, Challenge item) {
        Intent intent = new Intent(activity, ChallengeJoinTeamActivity.class);
        intent.putExtra("challenge", item);
        // The activity must be a BaseActivity; its deep link URI, when present, is forwarded to
        // the team screen.
        BaseActivity baseActivity = (BaseActivity) activity;
        if (baseActivity.getDeepLink() != null && baseActivity.getDeepLink().getUri() != null) {
            intent.setData(baseActivity.getDeepLink().getUri());
        }
        currentActivity = activity;
        // Started for a result, so the outcome returns to the activity's onActivityResult rather
        // than to this adapter's callbacks.
        activity.startActivityForResult(intent, 4000);
    }

    private void refreshList() {
        notifyDataSetChanged();
    }

    /**
     * Replaces only the first non-divider row whose challenge id matches; if none match, the list
     * is unchanged but still redrawn.
     */
    public void updateChallenge(Challenge item) {
        for (ChallengeSearchItem listItem: items) {
            if (listItem.challenge != null && !listItem.challenge.contentType.equals("divider")) {
                if (listItem.challenge.id.equals(item.id)) {
                    listItem.challenge = item;
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setItems(ArrayList<ChallengeSearchItem> db) {
        // A null list is ignored and the current rows stay; an empty list clears the rows, and
        // insertDividers then adds no dividers.
        if (db == null) return;
        items.clear();
        items.addAll(db);
        insertDividers();
        notifyDataSetChanged();
    }

    private void showGuidelines(Challenge item, Activity activity) {
        DialogInterface.OnClickListener onClickListener = null;
        // Only an unfinished team challenge leads on to invites after the user agrees. Otherwise
        // no listener is passed, so agreeing does nothing further here.
        if (item.isChallengeUnitTeam() && !item.isChallengeFinished()) {
            onClickListener = (dialog, which) -> dismissAndInvite(activity, item, dialog, which);
        }
        Dialog dialog = DialogHelper.createConfirmDialog(AppState.getString(R.string.challenge_guidelines, activity),
                AppState.getString(R.string.challenge_guidelines_info, activity),
                AppState.getString(R.string.agree, activity),
                null,
                activity,
                onClickListener,
                onClickListener);
        dialog.show();
    }

    private void dismissAndInvite(Activity activity, Challenge item, DialogInterface dialog, int which) {
        dialog.dismiss();
        inviteFriends(activity, item);
    }

    private void inviteFriends(Activity activity, Challenge item) {
        if (activity == null) return;
        // A user with no following and no followers gets the challenge's own invite intent, which
        // may be null, in which case nothing opens. Anyone else gets the in-app user picker.
        if (AppState.profile.following.isEmpty() && AppState.profile.followers.isEmpty()) {
            Intent intent = item.getInviteFriendsIntent(activity);
            if (intent != null) {
                activity.startActivity(intent);
            }
        } else {
            Intent intent = new Intent(activity, InviteUsersActivity.class);
            intent.putExtra("challenge", item);
            activity.startActivity(intent);
        }
    }

    public void setClickEnabled(boolean enabled) {
        this.clickEnabled = enabled;
    }

    public void joinOrLeaveChallenge(final boolean isJoining, final String teamId, final Activity activity, final Challenge challenge) {
        // The progress title is read before the null check, so activity must be non-null even when
        // challenge is null.
        final String progressTitle = activity.getString(isJoining ? R.string.joining_challenge : R.string.leaving_challenge);
        if (challenge == null) return;
        currentActivity = activity;
        // Users without credentials get a login prompt instead of a request, and clicks are
        // re-enabled since no response will come back.
        if (AppState.profile != null && AppState.profile.isCredentialed) {
            // A password is asked for only when joining; leaving a password-protected challenge
            // posts straight away.
            if (challenge.joinEligibility.passwordRequired && isJoining) {
                DialogInterface.OnClickListener listener = (dialog, which) -> joinChallengeWithPassword(activity, progressTitle, isJoining, challenge, teamId, dialog, which);
                DialogHelper.showPasswordDialog(activity, AppState.getString(R.string.enter_password, activity),
                        AppState.getString(R.string.please_enter_password_to_join_challenge, activity),
                        AppState.getString(R.string.submit, activity), listener, null);
                // The dialog can be backed out of without calling a listener, so clicks are
                // re-enabled while it shows.
                clickEnabled = true;
            } else {
                activity.runOnUiThread(() -> showProgressTitled(progressTitle, activity));
                MultipartRequestBuilder requestBuilder = ApiRequests.joinOrLeaveTeam(isJoining, challenge.id, teamId, null, ((BaseActivity) activity).getDeepLink());
                // The response comes back through onComplete or onError on this adapter, which
                // clear the click guard and the progress dialog.
                AppState.getRequestManager().postWithCallback(requestBuilder, activity, ChallengeSearchAdapter.this);
            }
        } else {
            DialogHelper.createLoginPromptDialog((BaseActivity) activity, AppState.getString(R.string.you_must_be_logged_in_challenge, activity)).show();
            clickEnabled = true;
        }
    }

    /**
     * Reads the password from the dialog's dialog_edit_text field; if the dialog or field is
     * missing, the password stays empty and the empty-password branch runs.
     */
    private void joinChallengeWithPassword(Activity activity, String progressTitle, boolean isJoining, Challenge challenge, String teamId, DialogInterface dialog, int which) {
        String password = "";
        if ((dialog instanceof Dialog)) {
            EditText editText = ((Dialog) dialog).findViewById(R.id.dialog_edit_text);
            if (editText != null) {
                password = editText.getText().toString();
            }
        }
        // An empty password shows a toast and sends nothing, re-enabling clicks so the user can
        // try again.
        if (StringUtils.isNotEmpty(password)) {
            dialog.dismiss();
            String finalPassword = password;
            activity.runOnUiThread(() -> showProgressDialog(progressTitle, activity));
            MultipartRequestBuilder requestBuilder = ApiRequests.joinOrLeaveTeam(isJoining, challenge.id, teamId, finalPassword, ((BaseActivity) activity).getDeepLink());
            AppState.getRequestManager().postWithCallback(requestBuilder, activity, ChallengeSearchAdapter.this);
        } else {
            DialogHelper.showToast(activity, AppState.getString(R.string.password_empty, activity));
            clickEnabled = true;
        }
    }

    private void joinCommunity(Profile profile, boolean isFollowing, Activity activity) {
        if (profile == null) return;
        currentActivity = activity;
        // Unfollowing posts at once with no confirmation and re-enables clicks before the
        // response, unlike joining, which waits for onComplete.
        if (isFollowing) {
            MultipartRequestBuilder requestBuilder = ApiRequests.joinCommunity(profile.id, false, null, ((BaseActivity) activity).getDeepLink());
            AppState.getRequestManager().postWithCallback(requestBuilder, activity, ChallengeSearchAdapter.this);
            clickEnabled = true;
        } else {
            // Password-protected communities ask for a password first; cancelling that dialog
            // dismisses it and re-enables clicks.
            if (profile.joinEligibility.passwordRequired) {
                DialogInterface.OnClickListener submitListener = (dialog, which) -> joinWithPassword(profile, activity, dialog, which);
                DialogInterface.OnClickListener cancelListener = (dialog, which) -> dismissAndEnableClicks(dialog, which);
                DialogHelper.showPasswordDialog(activity, AppState.getString(R.string.enter_password, activity),
                        AppState.getString(R.string.please_enter_password_to_join_community, activity), AppState.getString(R.string.submit, currentActivity),
                        submitListener, cancelListener);
            } else {
                clickEnabled = true;
                MultipartRequestBuilder requestBuilder = ApiRequests.joinCommunity(profile.id, true, null, ((BaseActivity) activity).getDeepLink());
                AppState.getRequestManager().postWithCallback(requestBuilder, activity, ChallengeSearchAdapter.this);
            }
        }
    }

    private void joinWithPassword(Profile profile, Activity activity, DialogInterface dialog, int which) {
        String password = "";
        // Unlike the challenge password path, this only reads the field from an AlertDialog; any
        // other dialog type leaves the password empty.
        if (dialog instanceof AlertDialog) {
            EditText editText = ((AlertDialog) dialog).findViewById(R.id.dialog_edit_text);
            if (editText != null) {
                password = editText.getText().toString();
            }
        }
        if (StringUtils.isNotEmpty(password)) {
            dialog.dismiss();
            MultipartRequestBuilder requestBuilder = ApiRequests.joinCommunity(profile.id, true, password, ((BaseActivity) activity).getDeepLink());
            AppState.getRequestManager().postWithCallback(requestBuilder, activity, ChallengeSearchAdapter.this);
        } else {
            DialogHelper.showToast(activity, AppState.getString(R.string.password_empty, activity));
            clickEnabled = true;
        }
    }

    private void dismissAndEnableClicks(DialogInterface dialog, int which) {
        dialog.dismiss();
        clickEnabled = true;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ChallengeSearchItem listItem = items.get(i);
        if (listItem.challenge != null) {
            // Views are recycled by comparing the recycled root's id with the layout needed. A new
            // view is inflated when the row kind changes, between divider and real row or between
            // challenge and community layouts; otherwise the old view and its holder are reused.
            if ((view == null || view.getId() == R.id.list_item_divider) && !listItem.challenge.contentType.equals("divider")) {
                view = View.inflate(viewGroup.getContext(), R.layout.challenge_search_item, null);
                view.setTag(createChallengeHolder(view));
            } else if ((view == null || view.getId() != R.id.list_item_divider) && listItem.challenge.contentType.equals("divider")) {
                view = View.inflate(viewGroup.getContext(), R.layout.list_item_divider, null);
                ViewHolder dh = (ViewHolder) createChallengeHolder(view);
                // The divider layout's label uses the account_name id, so the holder's title is
                // pointed there after the challenge holder looked for a different id.
                dh.titleView = view.findViewById(R.id.account_name);
                view.setTag(dh);
            } else if (view.getId() == R.id.list_item_join) {
                view = View.inflate(viewGroup.getContext(), R.layout.challenge_search_item, null);
                view.setTag(createChallengeHolder(view));
            }
            // The list's context is cast to Activity, so this adapter must be used in a list
            // hosted directly by an activity.
            bindChallengeRow(((ViewHolder) view.getTag()), listItem.challenge, ((Activity) viewGroup.getContext()));
        } else if (listItem.community != null) {
            if ((view == null || view.getId() == R.id.list_item_divider) && !listItem.community.contentType.equals("divider")) {
                view = View.inflate(viewGroup.getContext(), R.layout.list_item_join, null);
                view.setTag(createProfileHolder(view));
            } else if ((view == null || view.getId() != R.id.list_item_divider) && listItem.community.contentType.equals("divider")) {
                view = View.inflate(viewGroup.getContext(), R.layout.list_item_divider, null);
                ViewHolder dh = (ViewHolder) createProfileHolder(view);
                dh.titleView = view.findViewById(R.id.account_name);
                view.setTag(dh);
            } else if (view.getId() == R.id.challenge_search_item) {
                view = View.inflate(viewGroup.getContext(), R.layout.list_item_join, null);
                view.setTag(createProfileHolder(view));
            }
            bindProfileRow(((ViewHolder) view.getTag()), listItem.community, ((Activity) viewGroup.getContext()));
        }
        return view;
    }

    /**
     * Returns an untyped holder that getView stores as the view tag and later casts back to
     * ViewHolder.
     */
    public Object createChallengeHolder(View view) {
        ViewHolder vh = new ViewHolder();
        vh.itemView = view;
        vh.titleView = view.findViewById(R.id.challenge_search_item_title);
        vh.iconView = view.findViewById(R.id.rounded_challenge_icon);
        vh.joinButton = view.findViewById(R.id.challenge_search_join);
        return vh;
    }

    public Object createProfileHolder(View view) {
        ViewHolder vh = new ViewHolder();
        vh.itemView = view;
        vh.titleView = view.findViewById(R.id.account_name);
        vh.profilePicView = view.findViewById(R.id.profile_pic);
        vh.joinButton = view.findViewById(R.id.follow_toggle_button);
        return vh;
    }

    @Override
    public void onComplete(int requestId, String jsonString) {
        // Every response re-enables clicks first, whatever the request id.
        clickEnabled = true;
        if (progressDialog != null && currentActivity != null) {
            DialogHelper.dismissSafely(currentActivity, progressDialog);
        }
        switch (requestId) {
            // community membership responses; 383 means joining
            case 382:
            case 383:
                Profile profile = (Profile) AppUtils.parseJson(Profile.class, jsonString, false);
                if (profile != null && profile.response.communities != null) {
                    // The comment above ties 383 to joining; any other id reaching here, meaning
                    // 382, applies the memberships as leaving.
                    final boolean isJoining = requestId == 383;
                    AppUtils.applyCommunityMemberships(profile.response.communities, isJoining);
                    ArrayMap<String, Profile> details = new ArrayMap<>();
                    // Collects the ids of the community rows on screen, so only communities shown
                    // in this list are swapped for the server's versions.
                    final ArrayList<String> ids = new ArrayList<String>() {{
                        for (ChallengeSearchItem item : items) {
                            if (item.community != null && !item.community.contentType.equals("divider")) {
                                add(item.community.id);
                            }
                        }
                    }};
                    for (Profile mobileProfile : profile.response.communities) {
                        if (ids.contains(mobileProfile.id)) {
                            details.put(mobileProfile.id, mobileProfile);
                        }
                    }
                    // Example: rows A and B, response holding B and X: details becomes {B}, so row
                    // B takes the server object and A stays as it was.
                    if (!details.isEmpty()) {
                        for (ChallengeSearchItem item : items) {
                            if (item.community != null && !item.community.contentType.equals("divider")) {
                                if (item.community.id != null) {
                                    if (details.containsKey(item.community.id)) {
                                        item.community = details.get(item.community.id);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            // challenge membership response
            case 5000:
                Challenge challenge = (Challenge) AppUtils.parseJson(Challenge.class, jsonString, false);
                if (challenge != null && challenge.response.challenges != null) {
                    // Only the first challenge in the response is used; the shared challenge store
                    // is updated from the raw JSON before the row is changed.
                    Challenge responseChallenge = challenge.response.challenges.get(0);
                    ChallengeDataManager.updateChallengeData(jsonString, false);
                    if (responseChallenge.isUserInChallenge()) {
                        boolean alreadyJoined = false;
                        // A challenge recorded as joined before this response counts as a repeat
                        // join and goes straight to invites. Otherwise it is recorded now and the
                        // guidelines are shown.
                        if (joinStates.containsKey(responseChallenge.id)) {
                            alreadyJoined = joinStates.get(responseChallenge.id);
                        } else {
                            joinStates.put(responseChallenge.id, true);
                        }
                        if (!alreadyJoined) {
                            showGuidelinesOrInvite(currentActivity, responseChallenge);
                        } else {
                            inviteFriends(currentActivity, responseChallenge);
                        }
                    }
                    for (ChallengeSearchItem listItem: items) {
                        if (listItem.challenge != null && !listItem.challenge.contentType.equals("divider")) {
                            if (listItem.challenge.id.equals(responseChallenge.id)) {
                                listItem.challenge = responseChallenge;
                                break;
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        // The refresh runs on the UI thread because this callback may arrive elsewhere. Clearing
        // currentActivity afterwards means the next request must set it again.
        if (currentActivity != null) {
            currentActivity.runOnUiThread(this::refreshList);
        }
        currentActivity = null;
    }

    @Override
    public void onError(int requestId, String errorMessage, String ErrorCode) {
        // The error dialog appears only while both an activity and a progress dialog are known,
        // and then only for challenge membership or community join requests.
        if (currentActivity != null && progressDialog != null) {
            DialogHelper.dismissSafely(currentActivity, progressDialog);
            if (requestId == 5000 || requestId == 383) {
                ErrorDialogHandler.handleResponse(requestId, errorMessage, currentActivity);
            }
        }
        clickEnabled = true;
    }

    public void showGuidelinesOrInvite(Activity currentActivity, Challenge challenge) {
        if (currentActivity == null) return;
        // When the token equals "CB", an unfinished team challenge skips the guidelines and opens
        // invites directly; every other case shows the guidelines dialog.
        if (AppState.getToken().equals("CB")) {
            if (challenge != null) {
                if (challenge.isChallengeUnitTeam() && !challenge.isChallengeFinished()) {
                    inviteFriends(currentActivity, challenge);
                    return;
                }
            }
        }
        currentActivity.runOnUiThread(() -> showGuidelines(challenge, currentActivity));
    }

    private void showProgressDialog(String title, Activity activity) {
        // Keeps the dialog so onComplete or onError can dismiss it through currentActivity.
        progressDialog = DialogHelper.showProgressDialog(title, activity);
    }

    private void showProgressTitled(String title, Activity activity) {
        progressDialog = DialogHelper.showProgressDialog(title, activity);
    }

    /**
     * One holder serves every row type: challenge rows fill iconView, community rows fill
     * profilePicView, and divider rows use only titleView.
     */
    class ViewHolder {
        public View itemView;
        public TextView titleView;
        public ChallengePicImageView iconView;
        public SquareDensityImageView profilePicView;
        public ImageButton joinButton;
    }
}
