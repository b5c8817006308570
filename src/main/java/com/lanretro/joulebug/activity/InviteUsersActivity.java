/*
 * Lists the signed-in user's following and followers so they can be picked and invited to the
 * challenge or community passed in the intent. onCreate builds the candidate list with placeholder
 * header rows and binds it through a SuggestionListAdapter. Each invite button tap goes through
 * the list's item click listener into onUserItemClick, which toggles the id in invitedIds.
 * sendInvites posts one request built from the invited ids and the challenge or profile.
 * onComplete closes the progress dialog and, for the handled code, shows a toast and finishes.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.ChallengeTeam;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.ui.DensityImageView;

import api.ApiRequests;
import api.MultipartRequestBuilder;

import app.adapter.SuggestionListAdapter;
import app.dialog.DialogHelper;
import app.main.AppState;
import app.main.AppUtils;

import java.util.ArrayList;

public class InviteUsersActivity extends BaseActivity {
	private Profile profile;
	private Challenge challenge;
	/**
	 * Ids chosen for invitation, toggled in onUserItemClick; its size is shown in the toast after
	 * sending.
	 */
	private final ArrayList<String> invitedIds = new ArrayList<>();
	/**
	 * Ids that onUserItemClick will not toggle.
	 */
	private final ArrayList<String> alreadyMemberIds = new ArrayList<>();
	/**
	 * Following and followers in order, each group preceded by a placeholder Profile with id
	 * INVALIDFLAG; adapter positions index this list.
	 */
	private final ArrayList<Profile> candidateProfiles = new ArrayList<>();
	/**
	 * Set while a send request is pending and dismissed on either reply.
	 */
	private ProgressDialog progressDialog = null;

	private void setupHeader(ListView listView) {
		if(listView != null) {
			listView.addHeaderView(View.inflate(this,
					R.layout.list_header_default, null), null, false);
		}
		TextView titleText = findTextView(R.id.header_instructions_text);
		if(challenge != null) {
			// Team challenges the user is already in are titled as recruiting teammates; all
			// others as invites.
			if(challenge.isChallengeUnitTeam() && challenge.isUserInChallenge()) {
				setTitle(AppState.getLocalizedString(R.string.recruit_teammates, getResources()));
			} else {
				setTitle(AppState.getLocalizedString(R.string.invite_to_challenge, getResources()));
			}
			final ChallengeTeam userTeam = challenge.getUserTeam();
			// Below the minimum team size, the instructions name the challenge and the minimum.
			// Otherwise a positive recruitment bonus is shown, and with no user team the
			// instruction text is left unchanged.
			if(userTeam != null && userTeam.membersCount < challenge.minimumTeamSize) {
				titleText.setText(AppState.getLocalizedString(
						R.string.challenge_invite_instructions_minimum_team, getResources())
						.replace("CHALLENGE_NAME", challenge.name).replace("MIN_TEAM_SIZE",
								String.valueOf(challenge.minimumTeamSize)));
			} else if(userTeam != null && challenge.recruitmentBonus > 0) {
				titleText.setText(AppState.getLocalizedString(
						R.string.challenge_invite_instructions_recruit, getResources())
						.replace("RECRUIT_BONUS", String.valueOf(challenge.recruitmentBonus)));
			}
		} else if(profile != null) {
			setTitle(AppState.getLocalizedString(R.string.invite_to_community, getResources()));
			titleText.setText(AppState.getLocalizedString(
					R.string.community_invite_instructions, getResources()));
		}

	}

	private void sendInvites() {
		// An empty selection shows a prompt and sends nothing.
		if(invitedIds.isEmpty()) {
			DialogHelper.showDialogWithPositive(this,
					AppState.getLocalizedString(R.string.select_users, getResources()),
					AppState.getLocalizedString(R.string.please_choose_users_to_invite, getResources()),
					"", null, null);
			return;
		}

		MultipartRequestBuilder request = null;
		// The profile is checked first, so when both extras exist the community invite is sent.
		if(profile != null) {
			request = ApiRequests.inviteToCommunity(invitedIds, profile.id);
		} else if(challenge != null) {
			// A missing joined team or invite code is sent as an empty string.
			String teamId = "";
			if(challenge.joinedTeam != null) {
				teamId = challenge.joinedTeam.id;
			}
			String inviteCode = "";
			if(challenge.inviteCode != null) {
				inviteCode = challenge.inviteCode;
			}
			request = ApiRequests.inviteToChallenge(invitedIds, challenge.id, teamId, inviteCode);
		}
		// The progress dialog is shown only when a request was built; onComplete or onError
		// dismisses it.
		if(request != null) {
			AppState.getRequestManager().post(request, this);
			progressDialog = DialogHelper.showProgressDialog(AppState.getLocalizedString(
					R.string.loading, getResources()), this);
		}
	}

	private void onInvitesSent() {
		// The count is prepended directly to the localized text, so three invited ids give 3
		// followed by the invitation_sent string.
		Toast.makeText(this, (invitedIds.size() +
						AppState.getLocalizedString(R.string.invitation_sent, getResources())),
				Toast.LENGTH_LONG).show();
		finish();
	}

	private void inviteFriends(View view) {
		Intent intent = null;
		if(challenge != null) {
			intent = challenge.getInviteFriendsIntent(this);
		} else if(profile != null) {
			intent = profile.getInviteFriendsIntent(this);
		}
		if(intent != null) {
			startActivity(intent);
		}
	}

	private void onUserItemClick(AdapterView parent, View view, int position, long id) {
		// Acts only when the item id equals the invite button id, which onInviteClick passes in.
		if(id == R.id.invite_user_button) {
			final Profile profile = candidateProfiles.get(position);
			final ImageButton inviteButton = view.findViewById(R.id.invite_user_button);
			// Ids in alreadyMemberIds cannot be toggled. Otherwise the id is added or removed, and
			// the button's activated state mirrors the choice.
			if(!alreadyMemberIds.contains(profile.id)) {
				if(!invitedIds.contains(profile.id)) {
					invitedIds.add(profile.id);
					inviteButton.setActivated(true);
				} else {
					invitedIds.remove(profile.id);
					inviteButton.setActivated(false);
				}
			}
			// The save action is enabled exactly when at least one id is selected.
			if(invitedIds.isEmpty()) {
				setSaveEnabled(false);
			} else {
				setSaveEnabled(true);
			}
		}
	}

	/**
	 * Confirming sends the current selection.
	 */
	private void onCancelConfirmed(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
		sendInvites();
	}

	/**
	 * Declining drops the selection and closes the screen.
	 */
	private void onCancelDeclined(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
		finish();
	}

	private void showCancelDialog() {
		// Builds the confirm dialog with send and cancel actions wired to the two handlers above,
		// and keeps it in cancelDialog.
		cancelDialog = DialogHelper.createConfirmDialog(
				AppState.getLocalizedString(R.string.invite_cancel_title, getResources()),
				AppState.getLocalizedString(R.string.invite_cancel_message, getResources()),
				AppState.getLocalizedString(R.string.send, getResources()),
				AppState.getLocalizedString(R.string.cancel, getResources()),
				this,
				this::onCancelConfirmed,
				this::onCancelDeclined);
	}

	@Override
	public void onError(int response, String key, final String error) {
		// Errors only close the progress dialog; the selection is kept so the user can send again.
		DialogHelper.dismissSafely(this, progressDialog);
	}

	@Override
	public void onComplete(int response, String key) {
		DialogHelper.dismissSafely(this, progressDialog);
		// Only this response code leads to the sent toast and finish, which run on the UI thread.
		if(response == 5200) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onInvitesSent();
				}
			});
		}
		super.onComplete(response, key);
	}

	class InviteUserHolder {
		public TextView nameView;
		public DensityImageView profilePicView;
		public View itemView;
		public ImageButton inviteButton;
		public LinearLayout followHeader;
		public TextView accountNameView;
	}

	@Override
	@SuppressLint("MissingSuperCall")
	protected void onCreate(Bundle savedInstanceState) {
		super.setupActivity(savedInstanceState, true,
				R.layout.activity_list_view, R.menu.activity_invite_users);
		setTitle(AppState.getLocalizedString(R.string.recruit, getResources()));
		AppUtils.applyStyle(this);
		challenge = (Challenge)getIntent().getSerializableExtra("challenge");
		profile = (Profile)getIntent().getSerializableExtra("profile_key");
		// finish() does not stop onCreate, so return right after it to skip the code below,
		// which dereferences AppState.profile.
		if((challenge == null && profile == null) || AppState.profile == null ||
				(AppState.userToken == null || AppState.profile.following == null &&
						AppState.profile.followers == null)) {
			finish();
			return;
		}

		// Gather candidate user ids;
		if(AppState.profile.following != null && !AppState.profile.following.isEmpty()) {
			// A placeholder row with id INVALIDFLAG starts each group; bindHolder renders such
			// rows as group headers.
			candidateProfiles.add(new Profile("INVALIDFLAG", AppState.getLocalizedString(
					R.string.following, getResources())));
			candidateProfiles.addAll(AppState.profile.following);
		}
		if(AppState.profile.followers != null && !AppState.profile.followers.isEmpty()) {
			candidateProfiles.add(new Profile("INVALIDFLAG", AppState.getLocalizedString(
					R.string.followers, getResources())));
			candidateProfiles.addAll(AppState.profile.followers);
		}

		final ListView listView = (ListView)findViewById(R.id.list_view);
		// Profile pictures are requested at 40 dp, converted to pixels for the screen density.
		final int VECTOR_SIZE_DP = 40;
		SuggestionListAdapter<Profile, InviteUserHolder> adapter =
				new SuggestionListAdapter<Profile, InviteUserHolder>(
				this, candidateProfiles, R.layout.list_item_invite) {
			@Override
			public InviteUserHolder createHolder(View inflatedView) {
				InviteUserHolder holder = new InviteUserHolder();
				holder.nameView = (TextView)inflatedView.findViewById(R.id.user_name);
				// Default name text set once per inflated view; bindHolder replaces it with the
				// candidate's name.
				holder.nameView.setText(
						AppState.getLocalizedString(R.string.joulebug_user, getResources())
						.replace("APP_NAME",
							AppState.getLocalizedString(R.string.app_name, getResources())));
				holder.itemView = inflatedView.findViewById(R.id.profile_view);
				holder.profilePicView = (DensityImageView)holder.itemView.findViewById(R.id.profile_pic);
				holder.inviteButton = (ImageButton)inflatedView.findViewById(R.id.invite_user_button);
				holder.followHeader = (LinearLayout) inflatedView.findViewById(R.id.follow_header);
				holder.accountNameView = (TextView) inflatedView.findViewById(R.id.account_name);
				return holder;
			}

			private void onInviteClick(ListView listView, InviteUserHolder holder,
					int position, View view) {
				AdapterView.OnItemClickListener itemClickListener = listView.getOnItemClickListener();
				if(itemClickListener != null) {
					// Passes the adapter position rather than a ListView position that counts the
					// header row, so onUserItemClick can index candidateProfiles directly; the
					// button id goes in as the item id.
					itemClickListener.onItemClick(listView, holder.inviteButton,
							position, holder.inviteButton.getId());
				}
			}

			@Override
			public void bindHolder(Profile candidate, InviteUserHolder holder, int position) {
				// Recycled rows keep state from their previous profile, so the button is reset on
				// every bind.
				holder.inviteButton.setEnabled(true);
				holder.inviteButton.setActivated(false);
				holder.nameView.setText(candidate.name);

				// Rows whose id contains INVALIDFLAG are group headers: their profile views are
				// hidden and the follow header is shown.
				final boolean validProfile = !candidate.id.contains("INVALIDFLAG");

				holder.inviteButton.setVisibility(validProfile ? View.VISIBLE : View.GONE);
				holder.itemView.setVisibility(validProfile ? View.VISIBLE : View.GONE);
				holder.nameView.setVisibility(validProfile ? View.VISIBLE : View.GONE);
				holder.nameView.setVisibility(validProfile ? View.VISIBLE : View.GONE);
				holder.followHeader.setVisibility(validProfile ? View.GONE : View.VISIBLE);

				if(validProfile) {
					holder.profilePicView.setImageFromSizes(candidate.imageSizes,
							R.drawable.content_pic_profile,
							AppUtils.dpToPx(VECTOR_SIZE_DP, getResources().getDisplayMetrics()));
				} else {
					// The first header only belongs to "following" when that list is present
					final boolean followingHeader = position == 0 && AppState.profile.following != null
							&& !AppState.profile.following.isEmpty();
					// Example: with both lists non-empty, the header at position 0 reads following
					// and the later one reads followers; with only followers, the header at 0
					// reads followers.
					holder.accountNameView.setText(AppState.getLocalizedString(followingHeader ?
							R.string.following : R.string.followers, getResources()));
				}

				// The button's own click is forwarded through the list's item click listener, so
				// both paths reach onUserItemClick.
				holder.inviteButton.setOnClickListener(
						(View view) -> {
							onInviteClick(listView, holder, position, view);
				});
			}
		};
		final SwipeRefreshLayout refreshLayout =
				(SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
		if(refreshLayout != null) {
			// Pull-to-refresh is turned off because the list is built once from AppState.
			refreshLayout.setEnabled(false);
			refreshLayout.setVisibility(View.VISIBLE);
		}
		if(findViewById(R.id.progress_layout) != null) {
			findViewById(R.id.progress_layout).setVisibility(View.GONE);
		}
		// Header and footer are added before setAdapter, which ListView requires on older platform
		// versions.
		setupHeader(listView);
		listView.addFooterView(View.inflate(this, R.layout.button_challenge_invite, null));
		listView.setAdapter(adapter);
		showCancelDialog();

		// The footer button opens the challenge's or the profile's own invite-friends intent, with
		// the challenge checked first.
		findViewById(R.id.challenge_invite_more_friends).setOnClickListener(
				(View view) -> {
				inviteFriends(view);
			});
		listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
			onUserItemClick((AdapterView)parent, view, position, id);
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch(item.getItemId()) {
			// The finalize button sends invites; every item still falls through to the base class.
			case R.id.send_invites_finalize_button:
				sendInvites();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
