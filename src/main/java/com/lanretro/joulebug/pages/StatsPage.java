/*
 * Shows the stats page for a user, community or team, and lets the viewer follow, join, leave,
 * hide or invite, or edit their own name, headline and photo. The constructor calls setupListView,
 * which inflates the layout and caches the views. refreshData then requests the record for the
 * bound profile's content type. onComplete and onError move each reply to the UI thread, where
 * handleProfileResponse or handleRequestError routes it by status code. bindProfile stores the
 * received record, fills the views and switches between own-profile editing and viewer actions,
 * while the busy, leavingCommunity and passwordDialogShown flags and the shared progressDialog
 * limit how many dialogs and join or leave requests can be open at once.
 */
package com.lanretro.joulebug.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.FollowActivity;
import com.lanretro.joulebug.activity.InviteUsersActivity;
import com.lanretro.joulebug.activity.OverlayActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.data.ImageSize;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.Suggestion;
import com.lanretro.joulebug.ui.DensityImageView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.squareup.picasso.Picasso;

import androidx.core.content.res.ResourcesCompat;

import api.ApiRequests;
import api.MultipartRequestBuilder;
import app.main.AppState;
import app.main.AppUtils;
import app.dialog.DialogHelper;
import app.dialog.ErrorDialogHandler;
import app.ui.ShapeStyle;
import util.StringUtils;

import java.io.FileNotFoundException;

public class StatsPage extends Page implements View.OnClickListener
{
	/**
	 * Built once when the class loads, with the app name put in place of the APP_NAME token;
	 * hasProfileDetails compares the shown user name against it.
	 */
	private static final String defaultUserName = AppState.getString(R.string.joulebug_user_plain, AppState.appContext).replace("APP_NAME", AppState.getString(R.string.app_name, AppState.appContext));
	/**
	 * Progress dialog for a join or leave request. The membership reply branch and
	 * handleRequestError dismiss it, and onJoinCommunityClicked ignores taps while it is showing.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Set when the name or headline dialog is opened, and cleared only when that dialog is saved
	 * with text or cancelled.
	 */
	private boolean        busy;
	/**
	 * True while a leave confirmation is open, so onJoinCommunityClicked ignores further taps.
	 */
	private boolean leavingCommunity = false;

	public StatsPage(BaseActivity context, AttributeSet attrs)
	{
		super(context, attrs);

		setupListView();
	}

	/**
	 * Only the exact value "compact" hides the privacy container and impact page and shows the
	 * private overlay; any other value shows them and hides the overlay.
	 */
	private void applyVisibilityLevel(String maxVisibilityLevel)
	{
		if (maxVisibilityLevel.equals("compact"))
		{
			privacyContainer.setVisibility(View.GONE);
			impactPage.setVisibility(View.GONE);
			privateOverlay.setVisibility(View.VISIBLE);
		}
		else
		{
			privacyContainer.setVisibility(View.VISIBLE);
			impactPage.setVisibility(View.VISIBLE);
			privateOverlay.setVisibility(View.GONE);
		}
	}

	/**
	 * Null until the first bindProfile, and while it is null refreshData asks for getUser(null).
	 */
	private Profile profile;
	/**
	 * Copy of profile.id, used by the follow actions and by the check for the signed-in user's own
	 * page.
	 */
	private String  profileId;

	// UI elements
	private Button membershipButton, inviteButton, followButton, hideButton, followingButton, followersButton;

	LinearLayout profilePicContainer;

	RelativeLayout                    profileView;
	private DensityImageView              profilePic;
	private TextView userNameView;
	private TextView headlineText;

	/**
	 * Both labels are loaded in setupListView and swapped on the follow button to match its
	 * activated state.
	 */
	private String followingLabel;
	private String followLabel;

	private View statsLayout, progressLayout, noNetworkView, privacyContainer, privateOverlay;
	private View suggestionCell;
	private View basicInfoLayout;

	private ImpactPage impactPage;

	/**
	 * The activated state comes from the signed-in user's membership status for this community,
	 * while enabled, invite and hide come from eligibility flags on the bound profile. The hide
	 * button appears only when hiding is allowed and the bound profile's own status is
	 * "AutoJoined".
	 */
	private void updateMembershipButton()
	{
		boolean communityJoined = AppState.profile.getCommunityMembershipStatus(profile.id).equals("ManuallyJoined");
		boolean hideHidden      = profile.hideEligibility.eligible && profile.membershipStatus.equals("AutoJoined");

		membershipButton.setActivated(communityJoined);
		membershipButton.setEnabled(profile.joinEligibility.eligible);
		inviteButton.setVisibility(profile.joinEligibility.eligible ? VISIBLE : GONE);
		hideButton.setVisibility(hideHidden ? VISIBLE : GONE);

		// A joined member keeps an enabled button only if both join and unjoin eligibility hold;
		// for example, with join eligible but unjoin not eligible, the button reads member and is
		// disabled.
		if (communityJoined)
		{
			membershipButton.setText(AppState.getLocalizedString(R.string.member, getResources()));
			if (!profile.unjoinEligibility.eligible)
			{
				membershipButton.setEnabled(false);
			}
		}
		else
		{
			// A short reason replaces the join label only when joining is not allowed and the
			// reason text is non-empty.
			if (!profile.joinEligibility.eligible && StringUtils.isNotEmpty(profile.joinEligibility.shortReason))
			{
				membershipButton.setText(profile.joinEligibility.shortReason);
			}
			else
			{
				membershipButton.setText(AppState.getLocalizedString(R.string.join_community, getResources()));
			}
		}
	}

	/**
	 * Chooses by content type, ignoring case. Community shows the membership controls, Team hides
	 * every button group, and anything else is treated as a user page with the follow row. Each
	 * branch also sets the default placeholder picture.
	 */
	private void updateProfileButtons()
	{
		if (profile == null)
		{
			return;
		}

		String contentType = profile.contentType;

		View followButtons    = findViewById(R.id.follow_buttons_container);
		View communityButtons = findViewById(R.id.community_buttons_container);

		Resources resources = getResources();

		if (contentType.equalsIgnoreCase("Community"))
		{
			updateMembershipButton();

			followButton.setVisibility(GONE);
			communityButtons.setVisibility(VISIBLE);
			followButtons.setVisibility(GONE);

			profilePic.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.content_pic_community, null));
		}
		else if (profile.contentType.equalsIgnoreCase("Team"))
		{
			followButton.setVisibility(GONE);
			communityButtons.setVisibility(GONE);
			followButtons.setVisibility(GONE);

			profilePic.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.content_pic_community, null));
		}
		else
		{
			// On the signed-in user's own page the follow button is hidden. Otherwise its
			// activated state and label show whether that user already follows profileId.
			if (profileId != null && AppState.profile.id.equals(profileId))
			{
				followButton.setVisibility(GONE);
			}
			else
			{
				followButton.setVisibility(VISIBLE);
				followButton.setActivated(AppState.profile.isFollowingUser(profileId));
				followButton.setText(followButton.isActivated() ? followingLabel : followLabel);
			}
			communityButtons.setVisibility(GONE);
			followButtons.setVisibility(VISIBLE);

			profilePic.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.content_pic_profile, null));
		}
	}

	/**
	 * Asks for the best suggestion for the "ProfileStats" slot against the bound profile, and
	 * shows the cell only when one exists and is eligible.
	 */
	private void showSuggestion()
	{
		final Suggestion suggestion = Suggestion.getBestSuggestion("ProfileStats", profile);
		if (suggestion != null && suggestion.isEligible())
		{
			suggestionCell.setVisibility(VISIBLE);

			((TextView) suggestionCell.findViewById(R.id.suggestion_title)).setText(suggestion.getTitleText());
			((TextView) suggestionCell.findViewById(R.id.suggestion_body_text)).setText(suggestion.getBodyText());

			Button actionButton = suggestionCell.findViewById(R.id.suggestion_action_button);
			actionButton.setText(suggestion.getButtonText());

			// Listeners are set again on each call so that they capture the current suggestion.
			actionButton.setOnClickListener(view -> onSuggestionAction(suggestion, view));

			suggestionCell.findViewById(R.id.suggestion_dismiss_button).setOnClickListener(view -> onSuggestionDismissed(suggestion, view));
		}
		else
		{
			suggestionCell.setVisibility(GONE);
		}
	}

	/**
	 * Returns true as soon as any one of three signs holds: the name differs from defaultUserName,
	 * the signed-in user has image sizes, or the twitter or facebook flag is set. For example, a
	 * default name, no images and neither flag gives false, which lets enableOwnProfileActions
	 * show the onboarding overlay.
	 */
	private boolean hasProfileDetails()
	{
		if (userNameView != null && !userNameView.getText().toString().equals(defaultUserName))
		{
			return true;
		}
		else if (AppState.profile != null && !AppState.profile.imageSizes.isEmpty())
		{
			return true;
		}
		if (AppState.profile.twitter || AppState.profile.facebook)
		{
			return true;
		}

		return false;
	}

	/**
	 * "SuggestionKeepInSync" starts the suggestion's own intent, and every other type opens the
	 * name dialog without setting busy. Either way the cell is hidden afterwards.
	 */
	private void onSuggestionAction(Suggestion suggestion, View view)
	{
		if (suggestion.getType().equals("SuggestionKeepInSync"))
		{
			Intent intent = suggestion.getIntent();
			getContext().startActivity(intent);
		}
		else
		{
			showUserNameDialog();
		}

		suggestionCell.setVisibility(GONE);
	}

	/**
	 * Marks the suggestion read so it is not offered again, then hides the cell.
	 */
	private void onSuggestionDismissed(Suggestion suggestion, View view)
	{
		suggestion.markRead();

		suggestionCell.setVisibility(GONE);
	}

	/**
	 * Same steps as onSuggestionDismissed, used for the team suggestion shown by
	 * updateTeamSuggestion.
	 */
	private void onTeamSuggestionDismissed(Suggestion suggestion, View view)
	{
		suggestion.markRead();

		suggestionCell.setVisibility(GONE);
	}

	private void onDisplayPicClick(View v)
	{
		// busy guards the profile-edit actions so a single dialog or picker is opened per tap.
		// Here it is reset right after pickPhoto returns.
		if (!busy)
		{
			busy = true;
			((BaseActivity) getContext()).pickPhoto();
			busy = false;
		}
	}

	/**
	 * busy stays true until saveUserName succeeds or cancelUserNameEdit runs, so taps during that
	 * time open no second dialog.
	 */
	private void onUserNameClick(View v)
	{
		if (!busy)
		{
			busy = true;
			showUserNameDialog();
		}
	}

	private void onHeadlineClick(View v)
	{
		if (!busy)
		{
			busy = true;
			showHeadlineDialog();
		}
	}

	/**
	 * The dialog is dismissed before posting. The hide request's answer comes back through this
	 * page's onComplete or onError.
	 */
	private void onHideCommunityConfirmed(Profile community, DialogInterface dialog, int which)
	{
		dialog.dismiss();

		AppState.getRequestManager().postWithCallback(ApiRequests.hideCommunity(community.id), (Activity) getContext(), this);
	}

	/**
	 * Acts only when a user token exists and the button still shows membership. The button flips
	 * to the join label before the server answers, and joinCommunity is sent with false to leave.
	 */
	private void onLeaveCommunityConfirmed(Profile community, DialogInterface dialog, int which)
	{
		dialog.dismiss();

		if (AppState.userToken != null && membershipButton.isActivated())
		{
			membershipButton.setActivated(false);
			membershipButton.setText(AppState.getLocalizedString(R.string.join_community, getResources()));

			MultipartRequestBuilder request = ApiRequests.joinCommunity(community.id, false, null, ((BaseActivity) getContext()).getDeepLink());
			AppState.getRequestManager().postWithCallback(request, (Activity) getContext(), this);

			progressDialog = DialogHelper.showProgressDialog(AppState.getLocalizedString(R.string.leaving_community, getResources()), (Activity) getContext());

			// From here on, the progress dialog blocks repeat taps in onJoinCommunityClicked
			// instead of this flag.
			leavingCommunity = false;
		}
	}

	/**
	 * Re-enables the button that onJoinCommunityClicked disabled before showing the confirmation,
	 * and clears the flag so the user can tap leave again.
	 */
	private void onLeaveCommunityCancelled(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		membershipButton.setEnabled(true);
		leavingCommunity = false;
	}

	private boolean passwordDialogShown = false;

	/**
	 * The password is read from the dialog's edit text only when the dialog is an AlertDialog and
	 * the field is found; otherwise it stays empty and only the toast results.
	 */
	private void onPasswordEntered(Profile community, DialogInterface dialog, int which)
	{
		// The dialog closes after either answer, so another tap on join may open it again.
		passwordDialogShown = false;

		String password = "";
		if (dialog instanceof AlertDialog)
		{
			EditText passwordInput = ((AlertDialog) dialog).findViewById(R.id.dialog_edit_text);
			if (passwordInput != null)
			{
				password = passwordInput.getText().toString();
			}
		}

		// On an empty password only a toast is shown, and the user can tap join to try again.
		if (StringUtils.isNotEmpty(password))
		{
			dialog.dismiss();

			// The button is switched to member and disabled before the reply arrives; the
			// membership reply re-enables it, and an error resets it through
			// updateMembershipButton.
			membershipButton.setEnabled(false);
			membershipButton.setActivated(true);

			MultipartRequestBuilder request = ApiRequests.joinCommunity(community.id, true, password, ((BaseActivity) getContext()).getDeepLink());
			AppState.getRequestManager().postWithCallback(request, (Activity) getContext(), this);

			membershipButton.setText(AppState.getLocalizedString(R.string.member, getResources()));

			progressDialog = DialogHelper.showProgressDialog(AppState.getLocalizedString(R.string.joining_community, getResources()), (Activity) getContext());
		}
		else
		{
			// empty password provided
			DialogHelper.showToast(getContext(), AppState.getLocalizedString(R.string.password_empty, getResources()));
		}
	}

	/**
	 * The status code also identifies the request. A code equal to getRequestID() is the page
	 * load, which binds the first user if any, else the first community, else the first team. A
	 * user counts as self when its id matches the signed-in id. For example, empty users and one
	 * community binds that community as not self.
	 */
	private void handleProfileResponse(int statusCode, String body)
	{
		if (statusCode == getRequestID())
		{
			Profile pageProfile = (Profile) AppUtils.parseJson(Profile.class, body, false);

			if (pageProfile != null && pageProfile.response != null)
			{
				if (pageProfile.response.users != null && !pageProfile.response.users.isEmpty())
				{
					Profile user = pageProfile.response.users.get(0);
					bindProfile(user, user.id.equals(AppState.profile.id));
				}
				else if (pageProfile.response.communities != null && !pageProfile.response.communities.isEmpty())
				{
					bindProfile(pageProfile.response.communities.get(0), false);
				}
				else if (pageProfile.response.teams != null && !pageProfile.response.teams.isEmpty())
				{
					bindProfile(pageProfile.response.teams.get(0), false);
				}
			}
		}
		else if (statusCode == 208)
		{
			Profile profile = (Profile) AppUtils.parseJson(Profile.class, body, false);

			if (profile != null && !profile.response.users.isEmpty())
			{
				profile = profile.response.users.get(0);
			}

			if (profile != null && profile.isFollowedByUser(AppState.profile))
			{
				AppState.logDebugMessage(((Activity) getContext()).getLocalClassName(), AppState.profile.name + AppState.getLocalizedString(R.string.successfully_followed, getResources()) + profile.name);

				AppState.profile.following.add(profile);
				followButton.setActivated(true);
			}
			else
			{
				followButton.setActivated(false);
			}
			followButton.setText(followButton.isActivated() ? followingLabel : followLabel);
			followButton.setClickable(true);
			followingButton.setClickable(true);
			followersButton.setClickable(true);
			bindProfile(profile, false);
		}
		else if (statusCode == 209)
		{
			Profile profile = (Profile) AppUtils.parseJson(Profile.class, body, false);

			if (profile != null && !profile.response.users.isEmpty())
			{
				profile = profile.response.users.get(0);
			}

			if (profile != null && !profile.isFollowedByUser(AppState.profile))
			{
				AppState.profile.unFollow(profile.id);

				AppState.logDebugMessage(((Activity) getContext()).getLocalClassName(), AppState.profile.name + AppState.getLocalizedString(R.string.successfully_followed, getResources()) + profile.name);
				followButton.setActivated(false);
			}
			else
			{
				followButton.setActivated(true);
			}
			followButton.setText(followButton.isActivated() ? followingLabel : followLabel);
			followingButton.setClickable(true);
			followersButton.setClickable(true);
			followButton.setClickable(true);
			bindProfile(profile, false);
		}
		else if (statusCode == 382 || statusCode == 383 || statusCode == 384)
		{
			Profile profile = (Profile) AppUtils.parseJson(Profile.class, body, false);

			if (profile != null && profile.response.communities != null)
			{
				// Only code 383 (join) passes true to applyCommunityMemberships. The other two membership codes
				// pass false.
				AppUtils.applyCommunityMemberships(profile.response.communities, statusCode == 383);
			}

			// finish() does not end this method, so the refresh, re-enable and dismiss below still
			// run for this code.
			if (statusCode == 384)
			{
				((Activity) getContext()).finish();
			}

			if (getContext() instanceof ProfileActivity)
			{
				((ProfileActivity) getContext()).refreshProfile();
			}

			membershipButton.setEnabled(true);

			DialogHelper.dismissSafely(((Activity) getContext()), progressDialog);
		}
	}

	/**
	 * updateMembershipButton rebuilds the button from stored membership state, which undoes any
	 * optimistic join or leave display. The follow codes only restore clickability, and only code
	 * 383 shows an error dialog.
	 */
	private void handleRequestError(int statusCode, String body)
	{
		updateMembershipButton();

		DialogHelper.dismissSafely(((Activity) getContext()), progressDialog);

		if (statusCode == 208 || statusCode == 209)
		{
			followButton.setClickable(true);
			followingButton.setClickable(true);
			followersButton.setClickable(true);
		}
		else if (statusCode == 383)
		{
			ErrorDialogHandler.handleResponse(statusCode, body, (Activity) getContext());
		}
	}

	/**
	 * Shows the progress layout first, then picks the request from the bound profile's content
	 * type; communities and teams also send the activity's deep link. The reply arrives through
	 * onComplete.
	 */
	@Override
	public void refreshData(boolean animate)
	{
		showViewOnUiThread(progressLayout);

		MultipartRequestBuilder request;
		if (profile == null)
		{
			request = ApiRequests.getUser(null);
		}
		else if (profile.contentType.equalsIgnoreCase("Community"))
		{
			request = ApiRequests.getCommunity(profile.id, ((BaseActivity) getContext()).getDeepLink());
		}
		else if (profile.contentType.equalsIgnoreCase("Team"))
		{
			request = ApiRequests.getTeam(profile.id, ((BaseActivity) getContext()).getDeepLink());
		}
		else
		{
			request = ApiRequests.getUser(profile.id);
		}

		AppState.getRequestManager().getWithCallback(request, (Activity) getContext(), this);
	}

	/**
	 * Static, so it outlives this page instance. It holds a just-picked photo until the next
	 * bindProfile with image sizes uses it as the placeholder and clears it.
	 */
	private static Uri pendingImageUri;

	/**
	 * Shows the local image at once and remembers the URI, then uploads from the URI's path. The
	 * context must be a ProfileActivity here, or the cast throws ClassCastException.
	 */
	public void setProfileImage(Uri imageUri)
	{
		if (profilePic != null)
		{
			profilePicContainer.setBackground(null);
			profilePic.setImageURI(imageUri);
			profilePic.setVisibility(VISIBLE);
		}

		pendingImageUri = imageUri;

		MultipartRequestBuilder request = ApiRequests.updateUserPhoto(imageUri.getPath());
		AppState.getRequestManager().post(request, (ProfileActivity) getContext());
	}

	/**
	 * Returns early once set up, so the constructor's call runs only once. The labels loaded first
	 * are read later by updateProfileButtons and the reply handlers.
	 */
	@Override
	public void setupListView()
	{
		if (isLayoutSetup())
		{
			return;
		}

		followLabel = AppState.getLocalizedString(R.string.follow, getResources());
		followingLabel = AppState.getLocalizedString(R.string.following, getResources());

		addView(RelativeLayout.inflate(getContext(), R.layout.profile_stats_page, null));

		followingButton = findButtonById(R.id.following_button);
		followersButton = findButtonById(R.id.followers_button);
		followButton = findButtonById(R.id.follow_button);
		membershipButton = findButtonById(R.id.community_membership_button);
		inviteButton = findButtonById(R.id.community_invite_button);
		hideButton = findButtonById(R.id.community_hide_button);
		progressLayout = findViewById(R.id.progress_layout);
		noNetworkView = findViewById(R.id.no_network);
		statsLayout = findViewById(R.id.stats_page_layout);
		privacyContainer = findViewById(R.id.privacy_visibility_container);
		privateOverlay = findViewById(R.id.overlay_private);
		basicInfoLayout = findViewById(R.id.basic_info_layout);
		impactPage = (ImpactPage) findViewById(R.id.impact_page);
		suggestionCell = findViewById(R.id.suggestion_cell_profile);

		profilePicContainer = findViewById(R.id.profile_pic_container);
		profileView = findViewById(R.id.profile_view);
		profilePic = profileView.findViewById(R.id.profile_pic);
		userNameView = findTextViewById(R.id.user_name);
		userNameView.setText(AppState.getLocalizedString(R.string.joulebug_user, getResources()).replace("APP_NAME", AppState.getLocalizedString(R.string.app_name, getResources())));
		headlineText = findTextViewById(R.id.profile_headline);

		// register for touch events
		noNetworkView.setOnClickListener(this);

		// Passes the ids of the stats, progress and no-network layouts, which are the views later
		// handed to showViewOnUiThread.
		setLayouts(new int[] { R.id.stats_page_layout, R.id.progress_layout, R.id.no_network });

		showViewOnUiThread(progressLayout);

		attachScrollCallbacks((ObservableScrollView) findViewById(R.id.scroll_view), (BaseActivity) getContext(), null);

		// Follow, following and followers listeners are not set here; bindProfile and
		// disableProfileActions attach them once a profile is known.
		membershipButton.setOnClickListener(this);
		inviteButton.setOnClickListener(this);
		hideButton.setOnClickListener(this);

		setIsLayoutSetup(true);
	}

	/**
	 * Uses the "TeamStats" slot with challenge and attaches the activity before checking
	 * eligibility. The action button runs the suggestion's own listener, so unlike showSuggestion
	 * the action does not hide the cell. With no suggestion at all the cell's visibility is left
	 * unchanged.
	 */
	public void updateTeamSuggestion()
	{
		final Suggestion suggestion = Suggestion.getBestSuggestion("TeamStats", challenge);

		if (suggestion != null)
		{
			suggestion.setActivity((BaseActivity) getContext());

			if (suggestion.isEligible())
			{
				suggestionCell.setVisibility(VISIBLE);

				((TextView) suggestionCell.findViewById(R.id.suggestion_title)).setText(suggestion.getTitleText());
				((TextView) suggestionCell.findViewById(R.id.suggestion_body_text)).setText(suggestion.getBodyText());

				Button actionButton = suggestionCell.findViewById(R.id.suggestion_action_button);
				actionButton.setText(suggestion.getButtonText());
				actionButton.setOnClickListener(suggestion.getActionListener());

				suggestionCell.findViewById(R.id.suggestion_dismiss_button).setOnClickListener(view -> onTeamSuggestionDismissed(suggestion, view));
			}
			else
			{
				suggestionCell.setVisibility(GONE);
			}
		}
	}

	/**
	 * Used for someone else's page. The follow button gets this click listener only when
	 * activeStatus is "Active" or "Suspended"; any other or null status disables it.
	 */
	public void disableProfileActions()
	{
		if (followButton != null)
		{
			boolean profileAvailable = profile.activeStatus != null && (profile.activeStatus.equals("Active") || profile.activeStatus.equals("Suspended"));

			if (profileAvailable)
			{
				followButton.setOnClickListener(this);
			}
			else
			{
				followButton.setEnabled(false);
			}
		}
		if (profilePic != null)
		{
			profilePic.setOnClickListener(null);
		}
		if (userNameView != null)
		{
			userNameView.setOnClickListener(null);
		}
		if (headlineText != null)
		{
			headlineText.setOnClickListener(null);
			// The hint is blanked so a viewer sees no edit prompt in an empty headline.
			if (TextUtils.isEmpty(headlineText.getText()))
			{
				headlineText.setHint("");
			}
		}
	}

	/**
	 * Used for the signed-in user's own page. The photo tap is attached only outside offline mode.
	 */
	public void enableOwnProfileActions()
	{
		if (followButton != null)
		{
			followButton.setVisibility(GONE);
		}
		if (profilePic != null && !AppUtils.isOfflineMode())
		{
			profilePic.setOnClickListener(this::onDisplayPicClick);
		}
		if (userNameView != null)
		{
			userNameView.setOnClickListener(this::onUserNameClick);

			// The onboarding overlay needs all four conditions: the preference is unset,
			// hasProfileDetails is false, a signed-in profile exists and it has at least 2 buzzes.
			// For example, 1 buzz shows no overlay.
			if (!AppState.getPrefs().getBoolean("onboarding_edit_profile", false) && !hasProfileDetails() && AppState.profile != null && AppState.profile.buzzes >= 2)
			{
				ShapeStyle shapeStyle = new ShapeStyle("onboarding_edit_profile", "round_rect", 0.0F, AppState.getLocalizedString(R.string.onboarding_edit_profile, getResources()));
				shapeStyle.setPadding(12);

				OverlayActivity.show(((Activity) getContext()), basicInfoLayout, shapeStyle);
			}
		}
		if (headlineText != null)
		{
			if (headlineText.getText().equals(""))
			{
				headlineText.setHint(R.string.your_headline);
			}
			headlineText.setOnClickListener(this::onHeadlineClick);
		}
	}

	/**
	 * Does nothing unless both profiles exist and the page shows a community. Only the yes button
	 * has a handler, which runs onHideCommunityConfirmed.
	 */
	public void confirmHideCommunity(Profile community)
	{
		if (community == null || profile == null || !profile.contentType.equalsIgnoreCase("Community"))
		{
			return;
		}

		String title = AppState.getLocalizedString(R.string.are_you_sure_title, getResources());

		String message = AppState.getLocalizedString(R.string.hide_community_message, getResources());

		String buttonYesText = AppState.getLocalizedString(R.string.hide, getResources());
		String buttonNoText = AppState.getLocalizedString(R.string.cancel, getResources());

		DialogInterface.OnClickListener onYesListener = (dialog, which) -> onHideCommunityConfirmed(community, dialog, which);

		AlertDialog dialogBuilder = DialogHelper.createConfirmDialog(title, message, buttonYesText, buttonNoText, getContext(), onYesListener, null);

		dialogBuilder.show();
	}

	/**
	 * Ignored when there is no community, the page is not a community, a join or leave is in
	 * progress or a leave confirmation is open. A "ManuallyJoined" status leads to the leave path,
	 * and anything else leads to the join path.
	 */
	public void onJoinCommunityClicked(Profile community)
	{
		if (community == null || profile == null || !profile.contentType.equalsIgnoreCase("Community"))
		{
			return;
		}

		if (progressDialog != null && progressDialog.isShowing() || leavingCommunity)
		{
			return;
		}

		if (AppState.profile.getCommunityMembershipStatus(profile.id).equals("ManuallyJoined"))
		{
			// The message is prefix, space, community name, space, suffix, then two line
			// separators and the note, which leaves a blank line before the note.
			String leaveMessage = new StringBuilder(AppState.getLocalizedString(R.string.leave_community_prefix, getResources()))
					.append(" ")
					.append(community.name)
					.append(" ")
					.append(AppState.getLocalizedString(R.string.leave_community_suffix, getResources())).append(System.getProperty("line.separator"))
					.append(System.getProperty("line.separator"))
					.append(AppState.getLocalizedString(R.string.leave_community_note, getResources()))
					.toString();

			DialogInterface.OnClickListener onYesListener = (dialog, which) -> onLeaveCommunityConfirmed(community, dialog, which);

			DialogInterface.OnClickListener onNoListener = (dialog, which) -> onLeaveCommunityCancelled(dialog, which);

			// Disabled before the dialog opens so a second tap cannot act. Cancel, backing out or
			// the membership reply enables it again.
			membershipButton.setEnabled(false);
			AlertDialog dialogBuilder = DialogHelper.createConfirmDialog(AppState.getLocalizedString(R.string.leave_community_title, getResources()), leaveMessage, AppState.getLocalizedString(R.string.dialog_yes, getResources()), AppState.getLocalizedString(R.string.dialog_no, getResources()), getContext(), onYesListener, onNoListener);
			// Backing out of the confirmation answers it as no does.
			dialogBuilder.setOnCancelListener(dialog -> onLeaveCommunityCancelled(dialog, DialogInterface.BUTTON_NEGATIVE));

			dialogBuilder.show();
			// The flag is set after show(). The yes and no handlers, and backing out, clear it, so
			// only one leave confirmation exists at a time.
			leavingCommunity = true;
		}
		else
		{
			if (progressDialog != null && progressDialog.isShowing())
			{
				return;
			}

			// A password-protected community opens the password prompt, whose submit handler sends
			// the join. Otherwise the join is sent at once with a null password and the button
			// shows member before the reply.
			if (community.joinEligibility.passwordRequired)
			{
				// passwordDialogShown blocks a second password dialog. It is cleared when the
				// dialog is answered, cancelled or backed out of.
				if (passwordDialogShown)
				{
					return;
				}

				DialogInterface.OnClickListener onSubmitListener = (dialog, which) -> onPasswordEntered(community, dialog, which);

				DialogHelper.showPasswordDialog(
						(Activity) getContext(),
						AppState.getLocalizedString(R.string.enter_password, getResources()),
						AppState.getLocalizedString(R.string.please_enter_password_to_join_community, getResources()),
						AppState.getLocalizedString(R.string.submit, getResources()),
						onSubmitListener,
						(dialog, which) -> passwordDialogShown = false);

				passwordDialogShown = true;
			}
			else
			{
				MultipartRequestBuilder request = ApiRequests.joinCommunity(community.id, true, null, ((BaseActivity) getContext()).getDeepLink());
				AppState.getRequestManager().postWithCallback(request, (Activity) getContext(), this);

				membershipButton.setEnabled(false);
				membershipButton.setActivated(true);
				membershipButton.setText(AppState.getLocalizedString(R.string.member, getResources()));

				progressDialog = DialogHelper.showProgressDialog(AppState.getLocalizedString(R.string.joining_community, getResources()), (Activity) getContext());
			}
		}
	}

	/**
	 * Dispatches on the view id. The following and followers cases only build an intent, which the
	 * shared tail completes with the profile and root activity extras before starting it.
	 */
	@Override
	public void onClick(View v)
	{
		Intent intent = null;

		switch (v.getId())
		{
			case R.id.no_network:
				refreshData(true);
				break;
			// The button is set to the opposite of the current follow state before the request.
			// For example, when not following it becomes activated with the following label and
			// sends follow(true). The three buttons stay unclickable until the reply or error
			// handler restores them.
			case R.id.follow_button:
				followButton.setActivated(!AppState.profile.isFollowingUser(profileId));

				MultipartRequestBuilder followRequestBuilder = null;
				if (StringUtils.isNotEmpty(profileId) && AppState.profile.isFollowingUser(profileId))
				{
					followRequestBuilder = ApiRequests.followUser(false, profileId);
					AppState.profile.unFollow(profileId);// unfollow locally right away
				}
				else if (StringUtils.isNotEmpty(profileId))
				{
					followRequestBuilder = ApiRequests.followUser(true, profileId);
				}
				AppState.getRequestManager().postWithCallback(followRequestBuilder, (Activity) getContext(), this);

				followButton.setText(followButton.isActivated() ? followingLabel : followLabel);
				followButton.setClickable(false);
				followingButton.setClickable(false);
				followersButton.setClickable(false);
				break;
			case R.id.following_button:
				intent = new Intent(getContext(), FollowActivity.class);
				intent.putExtra("follow_type", AppState.getLocalizedString(R.string.following, getResources()));
				break;
			case R.id.followers_button:
				intent = new Intent(getContext(), FollowActivity.class);
				intent.putExtra("follow_type", AppState.getLocalizedString(R.string.followers, getResources()));
				break;
			case R.id.community_membership_button:
				onJoinCommunityClicked(profile);
				break;
			case R.id.community_invite_button:
				// When the signed-in user has neither following nor followers on a community page,
				// the profile's own invite intent is started here and the shared tail is skipped;
				// otherwise InviteUsersActivity opens through the tail.
				if (AppState.profile.following.isEmpty() && AppState.profile.followers.isEmpty() && profile.contentType.equalsIgnoreCase("Community"))
				{
					Intent inviteIntent = profile.getInviteFriendsIntent((Activity) getContext());
					if (inviteIntent != null)
					{
						getContext().startActivity(inviteIntent);
					}
				}
				else
				{
					intent = new Intent(getContext(), InviteUsersActivity.class);
				}
				break;
			case R.id.community_hide_button:
				confirmHideCommunity(profile);
				break;
		}

		if (intent != null)
		{
			intent.putExtra("profile_key", profile);
			intent.putExtra("root_activity", ((BaseActivity) getContext()).rootActivity);
			getContext().startActivity(intent);
		}
	}

	/**
	 * The handler is posted to the UI thread, and super.onComplete is called straight away on the
	 * calling thread, possibly before the posted handler has run.
	 */
	@Override
	public void onComplete(int statusCode, String body)
	{
		((Activity) getContext()).runOnUiThread(() -> handleProfileResponse(statusCode, body));

		super.onComplete(statusCode, body);
	}

	/**
	 * Unlike onComplete, this does not call the superclass.
	 */
	@Override
	public void onError(int statusCode, String body, String message)
	{
		((Activity) getContext()).runOnUiThread(() -> handleRequestError(statusCode, body));
	}

	/**
	 * profile and profileId are stored first because updateProfileButtons, the suggestion code and
	 * applyVisibilityLevel read the fields. The followers and following buttons are clickable only
	 * when their lists are non-empty, and each shows its count, a line break and a label.
	 */
	public void bindProfile(final Profile profile, final boolean isSelf)
	{
		this.profile = profile;
		this.profileId = profile.id;

		showViewOnUiThread(statsLayout);

		impactPage.setupLayout(((BaseActivity) getContext()));
		impactPage.setContent(profile);

		updateProfileButtons();

		if (!profile.followers.isEmpty())
		{
			followersButton.setOnClickListener(this);
		}
		else
		{
			followersButton.setClickable(false);
		}
		if (!profile.following.isEmpty())
		{
			followingButton.setOnClickListener(this);
		}
		else
		{
			followingButton.setClickable(false);
		}

		followersButton.setText(profile.followers.size() + "\n" + AppState.getLocalizedString(R.string.followers, getResources()));
		followingButton.setText(profile.following.size() + "\n" + AppState.getLocalizedString(R.string.following, getResources()));

		// The image is loaded only when image sizes exist. A pending local photo becomes the
		// placeholder, with the default profile drawable used if its file cannot be opened, and it
		// is used only once.
		if (profile.imageSizes != null && profile.imageSizes.size() > 0)
		{
			Drawable defaultDrawable = null;
			if (pendingImageUri != null)
			{
				try
				{
					defaultDrawable = Drawable.createFromStream(getContext().getContentResolver().openInputStream(pendingImageUri), pendingImageUri.toString());
				}
				catch (FileNotFoundException e)
				{
					int drawable = R.drawable.content_pic_profile;
					defaultDrawable = ResourcesCompat.getDrawable(getResources(), drawable, null);

					AppState.recordException(e);
				}
				pendingImageUri = null;
			}

			// The URL is chosen for 96 dp converted to pixels, for example about 192 px on a
			// 2.0-density screen. The container background is cleared only when a URL is found.
			int densityPixels = AppUtils.dpToPx(96.0F, getResources().getDisplayMetrics());

			String densityUrl = ImageSize.getDensityUrl(profile.imageSizes, densityPixels);

			if (densityUrl != null)
			{
				profilePicContainer.setBackground(null);
			}

			Picasso.get()
			       .load(densityUrl)
			       .noFade()
			       .placeholder(defaultDrawable)
			       .into(profilePic);
		}
		userNameView.setText(StringUtils.isNotEmpty(profile.name) ? profile.name : AppState.getLocalizedString(R.string.username, getResources()));

		// The headline prefers headline, then description; when both are empty the view keeps its
		// previous text.
		if (StringUtils.isNotEmpty(profile.headline))
		{
			headlineText.setText(profile.headline);
		}
		else if (StringUtils.isNotEmpty(profile.description))
		{
			headlineText.setText(profile.description);
		}

		if (isSelf)
		{
			enableOwnProfileActions();
			showSuggestion();
		}
		else
		{
			disableProfileActions();
		}

		// Runs only for a "Team" content type with a challenge set, and the comparison here is
		// case-sensitive, unlike updateProfileButtons.
		if (profile.contentType.equals("Team") && challenge != null)
		{
			updateTeamSuggestion();
		}

		applyVisibilityLevel(this.profile.maxVisibilityLevel);
	}

	/**
	 * The dialog is prefilled with the current headline and opens with the soft keyboard. Its save
	 * and cancel buttons route to saveHeadline and cancelHeadlineEdit, which clear busy.
	 */
	public void showHeadlineDialog()
	{
		final Dialog dialog = new Dialog(getContext());

		View view = View.inflate(getContext(), R.layout.update_headline, null);

		final EditText headline = view.findViewById(R.id.profile_headline);
		headline.setText(headlineText.getText());

		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		Button save = view.findViewById(R.id.utility_headline);
		save.setOnClickListener(v -> saveHeadline(headline, dialog, v));

		Button cancel = view.findViewById(R.id.utility_headline_cancel);
		cancel.setOnClickListener(v -> cancelHeadlineEdit(dialog, v));

		dialog.setTitle(AppState.getLocalizedString(R.string.enter_headline, getResources()));
		dialog.setContentView(view);

		dialog.show();
	}

	/**
	 * The dialog is prefilled with the shown name and opens with the keyboard. Its save and cancel
	 * buttons go to saveUserName and cancelUserNameEdit, which clear busy.
	 */
	public void showUserNameDialog()
	{
		final Dialog dialog = new Dialog(getContext());

		View view = View.inflate(getContext(), R.layout.update_user_name, null);

		final EditText userName = view.findViewById(R.id.profile_username);
		userName.setText(userNameView.getText());

		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		Button save = view.findViewById(R.id.utility_signin);
		save.setOnClickListener(v -> saveUserName(userName, dialog, v));

		Button cancel = view.findViewById(R.id.utility_signin_cancel);
		cancel.setOnClickListener(v -> cancelUserNameEdit(dialog, v));

		dialog.setTitle(AppState.getLocalizedString(R.string.enter_name, getResources()));
		dialog.setContentView(view);

		dialog.show();
	}

	/**
	 * Empty or whitespace-only input sets an error on the field and keeps the dialog open with
	 * busy still set. Otherwise the trimmed text is shown before the update is posted; for
	 * example, "  Hi  " is saved as "Hi".
	 */
	private void saveHeadline(EditText headline, Dialog dialog, View v)
	{
		String headlineStr = headline.getText().toString();
		if (StringUtils.isNotEmpty(headlineStr) && StringUtils.isNotEmpty(headlineStr.trim()))
		{
			headlineStr = headlineStr.trim();
			headlineText.setText(headlineStr);

			AppState.getRequestManager().post(ApiRequests.updateHeadline(headlineStr), (Activity) getContext());

			dialog.dismiss();
			busy = false;
		}
		else
		{
			headline.setError(AppState.getLocalizedString(R.string.empty_error, getResources()));
		}
	}

	private void cancelHeadlineEdit(Dialog dialog, View v)
	{
		dialog.dismiss();
		busy = false;
	}

	/**
	 * Same rules as saveHeadline: blank input such as "   " shows an error and keeps the dialog
	 * open, and valid input is trimmed, shown, posted and the dialog closed.
	 */
	private void saveUserName(EditText userName, Dialog dialog, View v)
	{
		String userStr = userName.getText().toString();
		if (StringUtils.isNotEmpty(userStr) && StringUtils.isNotEmpty(userStr.trim()))
		{
			userStr = userStr.trim();
			userNameView.setText(userStr);

			AppState.getRequestManager().post(ApiRequests.updateName(userStr), (Activity) getContext());

			dialog.dismiss();
			busy = false;
		}
		else
		{
			userName.setError(AppState.getLocalizedString(R.string.empty_error, getResources()));
		}
	}

	private void cancelUserNameEdit(Dialog dialog, View v)
	{
		dialog.dismiss();
		busy = false;
	}
}
