/*
 * Feeds an Android list with user and community profiles. It also inserts header rows, which are
 * profiles whose id is "INVALIDFLAG", and where they go depends on which activity hosts the
 * adapter. getView picks a divider, community or user layout for each row, and bindItem wires each
 * follow or join button. A click goes through onFollowClicked or joinCommunity, which post
 * requests with this adapter as the callback. onComplete and onError then reopen the shared
 * clickAllowed gate, update the signed-in profile held in AppState, replace changed rows, refresh
 * the list on the UI thread and pass the result on to the activity.
 */
package app.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.ChooseCommunityOnboarding;
import com.lanretro.joulebug.activity.CommunityActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.UserMicro;
import com.lanretro.joulebug.ui.DensityImageView;

import app.dialog.DialogHelper;
import app.main.AppState;
import app.main.AppUtils;

import api.ApiRequests;
import api.MultipartRequestBuilder;
import api.RequestCallback;

import androidx.core.content.ContextCompat;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;

public class FollowListAdapter extends BaseAdapter implements RequestCallback {
    //state
    public int anchorIndex = -1;
    /**
     * Gate against double taps. A follow, join or profile click sets it false, and it becomes true
     * again on onComplete, onError, a cancelled or empty password dialog, or setClickAllowed.
     */
    private boolean clickAllowed = true;
    private final boolean communityMode;
    //data
    private final BaseActivity activity;
    private ArrayList<Profile> profiles;
    /**
     * Header rows are plain Profile objects with id "INVALIDFLAG", and getView and bindItem render
     * them as dividers that show only the name. setProfiles removes the two matching headers
     * before inserting them again.
     */
    private Profile matchingCommunitiesHeader;
    private Profile matchingPeopleHeader;
    /**
     * The onboarding headers are also marked with contentType "divider".
     */
    private Profile suggestedCommunitiesHeader;
    private Profile availableCommunitiesHeader;
    private Profile currentUser;

    /**
     * A null list becomes empty. The ArrayList is cloned (a shallow copy) so that inserting
     * headers does not alter the caller's list. If the clone fails, the error is logged and
     * recorded and profiles stays unset.
     */
    public FollowListAdapter(BaseActivity act, ArrayList<Profile> items, boolean communities) {
        communityMode = communities;
        activity = act;
        matchingCommunitiesHeader = new Profile("INVALIDFLAG", "Matching Communities");
        matchingPeopleHeader = new Profile("INVALIDFLAG", "Matching People");
        this.suggestedCommunitiesHeader = new Profile("INVALIDFLAG", AppState.getString(R.string.default_suggested_community_heading, act));
        this.suggestedCommunitiesHeader.contentType = "divider";
        this.availableCommunitiesHeader = new Profile("INVALIDFLAG", AppState.getString(R.string.default_available_community_heading, act));
        this.availableCommunitiesHeader.contentType = "divider";
        currentUser = null;
        if (items == null) {
            items = new ArrayList<>();
        }
        try {
            profiles = (ArrayList<Profile>) items.clone();
        } catch (Exception e) {
            Log.e(activity.getLocalClassName(), "Error creating follow list adapter: " + e.getMessage());
            AppState.recordException(e);
        }
        insertSectionHeaders();
    }

    /**
     * currentUser only drives the background highlight in bindItem for the community row with the
     * same id.
     */
    public FollowListAdapter(BaseActivity act, ArrayList<Profile> items, boolean communities, Profile currentUser) {
        this(act, items, communities);
        this.currentUser = currentUser;
    }

    private void insertSectionHeaders() {
        // Headers are only inserted when enabled and not already present
        if (communityMode && profiles != null && !profiles.contains(matchingCommunitiesHeader) && !profiles.contains(matchingPeopleHeader)) {

            if (activity instanceof CommunityActivity) {
                // Each loop adds and then breaks at once, so the for-each never advances over the
                // list it just changed. Example with three communities: [A joined, B joined, C not
                // joined] becomes [Matching Communities, A, B, Matching People, C].
                for (final Profile item : profiles) {
                    if (item.membershipStatus.equals("ManuallyJoined")) {
                        profiles.add(0, matchingCommunitiesHeader);
                        break;
                    }
                }

                for (final Profile item : profiles) {
                    if (item.contentType.equals("Community") && !item.membershipStatus.equals("ManuallyJoined")) {
                        profiles.add(profiles.indexOf(item), matchingPeopleHeader);
                        break;
                    }
                }
            } else if(activity instanceof ChooseCommunityOnboarding) {
                if (profiles != null && profiles.size() > 0 && anchorIndex > 0) {
                    profiles.add(0, suggestedCommunitiesHeader);
                    // The +1 allows for the header just put at index 0; for example, anchorIndex 3
                    // puts the available header before the original fourth item. Search results
                    // can be fewer than the anchor, and then the header goes last.
                    profiles.add(Math.min(anchorIndex + 1, profiles.size()), availableCommunitiesHeader);
                } else {
                    if (profiles == null || profiles.size() < 1){
                        final Button button = ((ChooseCommunityOnboarding) activity).letsGoButton;
                        if (button != null) {
                            button.setEnabled(true);
                            button.setText(R.string.lets_go);
                        }
                    }
                }
            } else {
                // For other hosts, the matching communities header goes before the first community
                // row and the matching people header before the first user row, both matched
                // case-insensitively. If no row of a kind exists, that header is not added.
                for (int i = 0; i < profiles.size(); i++) {
                    if (profiles.get(i).contentType.equalsIgnoreCase("Community")) {
                        profiles.add(i, matchingCommunitiesHeader);
                        break;

                    }
                }

                for (int i = 0; i < profiles.size(); i++) {
                    if (profiles.get(i).contentType.equalsIgnoreCase("User")) {
                        profiles.add(i, matchingPeopleHeader);
                        break;
                    }
                }
            }
        }
    }
    /**
     * isJoined means the signed-in profile already has this community as ManuallyJoined; that case
     * sends the request with false, and the open-join case sends true. Password-protected
     * communities first show a dialog, and the request is sent from onPasswordConfirmed. The
     * result arrives through onComplete or onError.
     */
    private void joinCommunity(final Profile community, boolean isJoined) {
        if(community == null){
            return;
        }

        if(isJoined) {
            final MultipartRequestBuilder request = ApiRequests.joinCommunity(community.id, false, null, activity.getDeepLink());
            AppState.getRequestManager().postWithCallback(request, activity, this);
        } else if (community.joinEligibility.passwordRequired) {
            DialogInterface.OnClickListener onClickListener = (dialog, which) -> onPasswordConfirmed(community, dialog, which);

            DialogInterface.OnClickListener cancelListener = (dialog, which) -> onPasswordCancelled(dialog, which);

            String title = AppState.getString(R.string.enter_password, activity);
            String message = AppState.getString(R.string.please_enter_password_to_join_community, activity);
            String positiveButtonText = AppState.getString(R.string.submit,activity);
            DialogHelper.showPasswordDialog(activity, title, message, positiveButtonText, onClickListener, cancelListener);
        } else {
            final MultipartRequestBuilder request = ApiRequests.joinCommunity(community.id, true, null, activity.getDeepLink());
            AppState.getRequestManager().postWithCallback(request, activity, this);
        }
    }

    /**
     * Reads the typed password from dialog_edit_text. If the dialog is not an AlertDialog or the
     * field is missing, the password stays empty and takes the empty branch.
     */
    private void onPasswordConfirmed(Profile community, DialogInterface dialog, int which) {
        String password = "";
        if (dialog instanceof AlertDialog) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            EditText editText = alertDialog.findViewById(R.id.dialog_edit_text);
            if(editText != null){
                password = editText.getText().toString();
            }
        }

        // An empty password closes the dialog with a toast, and list clicks are allowed again.
        if(StringUtils.isNotBlank(password)) {
            // Dismiss the dialog on positive response and close the dialog
            dialog.dismiss();
            final MultipartRequestBuilder request = ApiRequests.joinCommunity(community.id, true, password, activity.getDeepLink());
            AppState.getRequestManager().postWithCallback(request, activity, this);
        } else {
            // Show alert if password provided empty
            DialogHelper.showToast(activity,AppState.getString(R.string.password_empty, activity));
            // Rebinding the rows restores the follow buttons that onFollowClicked made
            // unclickable, since setOnClickListener makes a view clickable again.
            notifyDataSetChanged();
            clickAllowed = true;
        }
    }

    private void onPasswordCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
        notifyDataSetChanged();
        clickAllowed = true;
    }

    @Override
    public int getCount() {
        // Header rows count toward the total.
        return profiles.size();
    }

    @Override
    public long getItemId(int pos) {
        // Every position reports id 0.
        return 0;
    }

    @Override
    public Object getItem(int pos){
        // Out-of-range positions give null, which getView and bindItem tolerate.
        return profiles != null && pos >= 0 && pos < profiles.size() ? profiles.get(pos) : null;
    }
    /**
     * Holds a row's views so a recycled row need not look them up again. Divider rows fill only
     * nameText and followButton.
     */
    class ProfileViewHolder {
        public View profileView;
        public DensityImageView avatar;
        public TextView nameText;
        public ImageButton followButton;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Profile item = (Profile) getItem(position);
        final boolean isCommunity = item != null && item.contentType.equalsIgnoreCase("Community");
        final ProfileViewHolder itemHolder;

        // A recycled view is reused only when it exists, the row is not a header, and its root id
        // matches the layout this row needs: list_item_join for communities,
        // list_item_friends_follow otherwise. A divider root matches neither, so divider views are
        // never reused and header rows always inflate a fresh view.
        if (convertView == null || (item!= null && item.id.equals("INVALIDFLAG"))|| ((convertView.getId() != R.id.list_item_join) && isCommunity) || ((convertView.getId() != R.id.list_item_friends_follow) && !isCommunity)) {
            // A row counts as a header when its id is INVALIDFLAG or its contentType is divider.
            if(item != null && (item.id.equals("INVALIDFLAG") || item.contentType.equals("divider"))){
                convertView = View.inflate(activity, R.layout.list_item_divider, null);
            }else {
                convertView = isCommunity ? View.inflate(activity, R.layout.list_item_join,
                        null) : View.inflate(activity, R.layout.list_item_friends_follow, null);
            }
            itemHolder = new ProfileViewHolder();
            itemHolder.followButton = convertView.findViewById(R.id.follow_toggle_button);
            // Divider layouts leave avatar and profileView null; bindItem touches them only for
            // non-header rows.
            if(convertView.getId() == R.id.list_item_divider){
                itemHolder.nameText = convertView.findViewById(R.id.account_name);
            }else {
                itemHolder.nameText = convertView.findViewById(R.id.account_name);
                itemHolder.profileView = convertView.findViewById(R.id.profile_view);
                itemHolder.avatar = itemHolder.profileView.findViewById(R.id.profile_pic);
            }
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ProfileViewHolder) convertView.getTag();
        }
        bindItem(itemHolder, item);
        return convertView;
    }

    /**
     * On onboarding the list goes back through setProfiles so the section headers are rebuilt
     * after membership changes. Elsewhere the rows are only redrawn.
     */
    private void refreshAfterChange() {
        if (activity instanceof ChooseCommunityOnboarding) {
            setProfiles(profiles);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Wraps notifyDataSetChanged as the Runnable target that onError posts to the UI thread.
     */
    private void notifyListChanged() {
        notifyDataSetChanged();
    }

    /**
     * Must run on the UI thread and only with a ChooseCommunityOnboarding host;
     * scheduleOnboardingUpdate ensures both. The button is enabled only when exactly one permanent
     * membership exists; for example, none or two leave it disabled with the select prompt.
     */
    private void updateOnboardingButton(boolean membershipsChanged) {
        final Button button = ((ChooseCommunityOnboarding) activity).letsGoButton;
        if (button != null) {
            if (AppState.profile.getPermanentCommunityMemberships(false).size() == 1) {
                button.setEnabled(true);
                button.setText(R.string.lets_go);
            } else {
                button.setEnabled(false);
                button.setText(R.string.select_community_to_continue);
            }
        }

        ((ChooseCommunityOnboarding) activity).clearSearch();
        ((ChooseCommunityOnboarding) activity).onCommunitiesReceived(profiles, membershipsChanged, AppState.profile.communityMemberships.size());
    }

    /**
     * After launching the profile screen the gate stays closed until setClickAllowed or a request
     * callback reopens it.
     */
    private void openProfile(Profile profile, View v) {
        if (!clickAllowed) {
            return;
        }

        clickAllowed = false;
        final Intent profileIntent = new Intent(activity, ProfileActivity.class);
        profileIntent.putExtra("profile_key", profile);
        activity.startActivity(profileIntent);
    }

    /**
     * For users, the button state and AppState.profile are updated before the response arrives,
     * and onComplete later reconciles the following list. Users that are not active send nothing,
     * and bindItem already disables their button. The button stays unclickable until the next bind
     * sets its listener again.
     */
    private void onFollowClicked(boolean isCommunity, Profile item, boolean isJoined, boolean isActive, ProfileViewHolder itemHolder, View v) {
        if (!clickAllowed) {
            return;
        }
        clickAllowed = false;
        final MultipartRequestBuilder request;
        if (isCommunity) {
            joinCommunity(item, isJoined);
        } else {
            if (isActive && AppState.profile.isFollowingUser(item.id)) {
                request = ApiRequests.followUser(false, item.id);
                AppState.getRequestManager().postWithCallback(request, activity, this);
                itemHolder.followButton.setActivated(false);
                AppState.profile.unFollow(item.id);
            } else if (isActive){
                request = ApiRequests.followUser(true, item.id);

                AppState.getRequestManager().postWithCallback(request, activity, this);
                itemHolder.followButton.setActivated(true);
                AppState.profile.follow(item);
            }
        }
        itemHolder.followButton.setClickable(false);
    }

    private void setProfileClickListener( final View v, final Profile profile){
        v.setOnClickListener(view -> openProfile(profile,view));
    }
    /**
     * Header rows get only their name. For other rows, membership is read from AppState.profile
     * rather than from the row. The button's listener captures isJoined and isActive as they were
     * at this bind, so the list must be rebound after a change for clicks to act on current state.
     */
    private void bindItem(final ProfileViewHolder itemHolder, final Profile item){
        if(item == null){
            return;
        }
        itemHolder.nameText.setText(item.name);
        if (!item.id.equals("INVALIDFLAG") && !item.contentType.equals("divider")) {
            final boolean isCommunity = item.contentType.equalsIgnoreCase("Community");
            if (isCommunity) {
                // Highlight the current user's community
                // The highlight is set on the parent of profileView; other rows get the layout's
                // white background back.
                final View profileView = (View) itemHolder.profileView.getParent();
                if (profileView != null) {
                    if (currentUser != null && item.id.equals(currentUser.id)) {
                        profileView.setBackgroundColor(ContextCompat.getColor(activity, R.color.gray_disabled_light));
                    } else {
                        profileView.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
                    }
                }
            }
            itemHolder.avatar.setVisibility(View.VISIBLE);
            // Don't navigate if on onboarding.
            if (!(activity instanceof ChooseCommunityOnboarding)) {
                setProfileClickListener(itemHolder.avatar, item);
                setProfileClickListener(itemHolder.nameText, item);
            }
            final String status = AppState.profile.getCommunityMembershipStatus(item.id);
            final boolean isJoined = status.equals("ManuallyJoined");
            // A community button is disabled when its action is not allowed: joining when not
            // joined, or leaving when joined.
            if (isCommunity &&
                ((!isJoined && !item.joinEligibility.eligible) ||
                (isJoined && !item.unjoinEligibility.eligible))) {
                itemHolder.followButton.setEnabled(false);
            } else {
                itemHolder.followButton.setEnabled(true);
            }

            // The avatar image is requested at 40dp converted to pixels with this display's
            // metrics.
            int pxAvatar = AppUtils.dpToPx(40, activity
                    .getResources().getDisplayMetrics());
            if (isCommunity) {
                itemHolder.followButton.setActivated(isJoined);
                itemHolder.avatar.setImageFromSizes(item.imageSizes, R.drawable.content_pic_community, pxAvatar);
            } else {
                itemHolder.followButton.setActivated(AppState.profile.isFollowingUser(item.id));
                itemHolder.avatar.setImageFromSizes(item.imageSizes, R.drawable.content_pic_profile, pxAvatar);
            }
            // The signed-in user's own row has no follow button.
            if (item.id.equals(AppState.profile.id)){
                itemHolder.followButton.setVisibility(View.GONE);
            } else {
                itemHolder.followButton.setVisibility(View.VISIBLE);
            }
            // Users count as active when their status is Active or Suspended. A null or other
            // status disables the follow button, overriding the enable above.
            final boolean isActive = item.activeStatus != null && (item.activeStatus.equals("Active") || item.activeStatus.equals("Suspended"));
            if (!isCommunity && !isActive){
                itemHolder.followButton.setEnabled(false);
            }

            itemHolder.followButton.setOnClickListener(v -> onFollowClicked(isCommunity, item, isJoined, isActive, itemHolder, v));
        }
    }
    @Override
    public void onComplete(final int endpoint, final String responseBody) {
        // Reopened first, so even the early return on an empty follow response allows new taps.
        clickAllowed = true;
        switch (endpoint) {
            case 209: // unfollow user
            case 208: // follow user
                final Profile singleResponse = (Profile) AppUtils.parseJson(Profile.class, responseBody, false);
                // This return also skips the UI refresh and the forward to the activity's
                // onComplete.
                if (singleResponse == null || singleResponse.response.users.isEmpty()) {
                    return;
                }
                final Profile user = (Profile) singleResponse.response.users.get(0);

                // These checks keep the following list free of duplicates and skip the removal
                // when the user is already absent.
                if (endpoint == 208 && !AppState.profile.isFollowingUser(user.id)) {
                    AppState.profile.following.add(user);
                } else if (endpoint == 209 && AppState.profile.isFollowingUser(user.id)) {
                    for (int i = 0; i < AppState.profile.following.size(); i++) {
                        if (AppState.profile.following.get(i).id.equals(user.id)) {
                            AppState.profile.following.remove(i);
                            break;
                        }
                    }
                }

                // The row is found by Profile equality and replaced with the server's copy; a user
                // who is not in this list is left alone.
                int position = profiles.indexOf(user);
                if(position<0 || position >= profiles.size()){
                    break;
                }
                profiles.set(position, user);
                break;
            case 382: // leave community
            case 383: // join community
                final Profile joinCommunityResponse = (Profile) AppUtils.parseJson(Profile.class, responseBody, false);
                boolean membershipsChanged = false;
                if (joinCommunityResponse != null && joinCommunityResponse.response.communities != null) {

                    // Endpoint 383 is a join and 382 is a leave; memberships are applied before
                    // the rows are replaced.
                    AppUtils.applyCommunityMemberships(joinCommunityResponse.response.communities, endpoint == 383);

                    // Only communities already shown are replaced, and membershipsChanged becomes
                    // true only if at least one was. That flag is passed on to the onboarding
                    // screen.
                    for (Profile community : joinCommunityResponse.response.communities) {
                        if (profiles.contains(community)) {
                            profiles.set(profiles.indexOf(community), community);
                            membershipsChanged = true;
                        }
                    }
                }

                // Runs for both join and leave, even when parsing gave nothing, so the onboarding
                // button is re-evaluated.
                scheduleOnboardingUpdate(membershipsChanged);
        }

        // The refresh is posted to the UI thread, and every response except the early return above
        // reaches the activity.
        activity.runOnUiThread((Runnable)this::refreshAfterChange);
        activity.onComplete(endpoint, responseBody);
    }

    @Override
    public void onError(int errorCode, final String errorResponse, String errorMessage) {
        clickAllowed = true;
        activity.runOnUiThread((Runnable) this::notifyListChanged);
        activity.onError(errorCode, errorResponse, errorMessage);
    }

    /**
     * Unlike the constructor, this adopts the given list without copying, so removing and
     * inserting headers changes the caller's list. A null list is ignored. The matching headers
     * are removed first so that insertSectionHeaders will insert them again.
     */
    public void setProfiles(final ArrayList<Profile> profiles){
        if(profiles==null){
            return;
        }
        this.profiles = profiles;
        this.profiles.remove(matchingCommunitiesHeader);
        this.profiles.remove(matchingPeopleHeader);
        insertSectionHeaders();
        notifyDataSetChanged();
    }

    /**
     * Only the onboarding host gets the button update, posted to its UI thread.
     */
    public void scheduleOnboardingUpdate(boolean membershipsChanged) {
        if (activity instanceof ChooseCommunityOnboarding) {
            activity.runOnUiThread(() -> updateOnboardingButton(membershipsChanged));
        }
    }

    public void setClickAllowed(boolean allowed) {
        clickAllowed = allowed;
    }

    /**
     * Blank names are ignored. The header object is shared with the list, so the new name shows on
     * the next redraw.
     */
    public void setCommunityHeaderName(String name) {
        if(StringUtils.isNotBlank(name)){
            this.matchingCommunitiesHeader.name = name;
        }
    }

    public void setPeopleHeaderName(String name) {
        if(StringUtils.isNotBlank(name)){
            this.matchingPeopleHeader.name = name;
        }
    }
}
