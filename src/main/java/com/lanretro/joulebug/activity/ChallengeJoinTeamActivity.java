/*
 * Lists the teams of the challenge passed in the intent, lets the user filter them by name and
 * join, switch or leave, or go on to create a team. The team list is copied into a sorted,
 * filtered list that the search listener, the adapter refresh and the click handler all share, and
 * each refresh is posted to the UI thread. A toggle click in a row reaches onTeamItemClick through
 * the list's item click listener, which either returns result 4000 with the chosen team id or
 * first asks the user to confirm a switch. Team creation checks eligibility, may verify a password
 * through a request whose reply arrives in onComplete, and then starts the creation screen. Result
 * codes 11 and 10 from that screen are passed back to this activity's caller.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.ChallengeTeam;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.ui.ChallengePicImageView;
import com.lanretro.joulebug.ui.DensityImageView;

import api.ApiRequests;
import api.MultipartRequestBuilder;

import app.adapter.SuggestionListAdapter;
import app.dialog.DialogHelper;
import app.dialog.ErrorDialogHandler;
import app.main.AppState;
import app.main.AppUtils;

import util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * 
 * Challenges: Teams
 * List of teams available for users to join in a challenge
 * 
 * Requires challenge object in intent
 * 
 * Requests:
 * - Join team
 * 
 */
public class ChallengeJoinTeamActivity 
	extends BaseActivity 
	implements View.OnClickListener {

	/**
	 * Read from the intent in onCreate; it is put back into every result intent and into the team
	 * creation intent.
	 */
	private Challenge challenge;
	/**
	 * Set only after a non-empty password is sent for verification, cleared when request 5839
	 * fails, and forwarded to team creation when non-empty.
	 */
	private String password;
	/**
	 * The challenge's own team list, also given to the adapter at construction; the search
	 * listener rebuilds the filtered list from it.
	 */
	private ArrayList<ChallengeTeam> teams;
	/**
	 * What the list shows: a name-sorted copy of teams, narrowed by the search text.
	 * onTeamItemClick indexes into it, so it must match the adapter's order. Stays null when
	 * onCreate finishes early.
	 */
	private ArrayList<ChallengeTeam> filteredTeams;
	/**
	 * Stays 0 when the profile or challenge is missing; otherwise it picks the leave or join menu
	 * for setupActivity.
	 */
	private int menuResId;
	/**
	 * Kept from onPrepareOptionsMenu so refreshTeamList can read the current search query.
	 */
	private Menu menu;
	/**
	 * -1 means no team is selected. A toggle click on the row at this index is ignored, which
	 * stops repeated joins of the same team.
	 */
	private int selectedIndex = -1;
	
	/**
	 * Text of two or more characters rebuilds the filtered list from teams, filters it, sorts it
	 * and refreshes. Shorter or null text restores the full sorted list. If teams is empty,
	 * nothing happens in either case.
	 */
	private final SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextSubmit(String query) {
			// Returning true tells the SearchView the submit was handled, so it takes no default
			// action; filtering already happens as the text changes.
			return true;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			if(newText != null && newText.length() >= 2)
			{					
				// Cleared before the check on teams, so an empty teams list leaves the filtered
				// list empty without a refresh.
				filteredTeams.clear();
				if(teams.size() > 0){	

					filteredTeams.addAll(teams);
					// filterTeams only filters text longer than two characters, so a query such as
					// "ab" still shows every team, and "abc" narrows the list.
					filterTeams(newText);
					Collections.sort(filteredTeams, teamComparator);
					refreshTeamListOnUi();
				}
			}
			else
			{	
				if(teams.size() > 0){ 

					filteredTeams.clear(); 
					filteredTeams.addAll(teams);
					Collections.sort(filteredTeams, teamComparator);
					refreshTeamListOnUi();
				}					
			}		
			// Returning true marks the text change as handled by this listener.
			return true;
		}
	};
	
	/**
	 * Sorts teams alphabetically, ignoring case, through compareTeamNames.
	 */
	private Comparator<ChallengeTeam> teamComparator = (sku1, sku2) -> compareTeamNames(sku1, sku2);
	
	/**
	 * Narrows filteredTeams in place, so it must be filled from teams first. The match is a
	 * case-insensitive substring in the default locale: "red" keeps "Red Dragons" and "Fired Up".
	 * Text that is blank after trimming, or two characters or shorter, leaves the list unchanged.
	 */
	private void filterTeams(String newText) {
		// When search has been executed
		if (!newText.trim().isEmpty() && newText.length() > 2) {
			// Non-matches are collected first because removing from filteredTeams while a for-each
			// loop runs over it would throw ConcurrentModificationException.
			ArrayList<ChallengeTeam> temp = new ArrayList<>();

			// Check all teams
			for (ChallengeTeam curSKU : filteredTeams) {
				// If current text does not match the name, add it to the temporary list
				if (!curSKU.name.toLowerCase(Locale.getDefault())
					.contains(newText.toLowerCase(Locale.getDefault())))
					temp.add(curSKU);

			}
			filteredTeams.removeAll(temp); // Remove those that do not match
		}
	}
	/**
	 * Hides the keyboard on any focus change of the list, whether focus was gained or lost.
	 */
	private void onListFocusChanged(final View v, boolean hasFocus) {
		AppUtils.hideKeyboard(this, v);
	}
	/**
	 * Reads the password from the dialog's dialog_edit_text field. A dialog that is not an
	 * AlertDialog, or that has no such field, yields an empty password and leads to the toast.
	 */
	private void onPasswordEntered(DialogInterface dialog , int id){
		
		// Get the edit text fully from dialog
		String password = "";
		if (dialog instanceof AlertDialog)
		{
			final EditText eText = (EditText) ((AlertDialog) dialog).findViewById(R.id.dialog_edit_text);
			
			if (eText != null){
				password = eText.getText().toString();

			}

		}
		
		// The dialog is dismissed only when a password was typed.
		if (StringUtils.isNotEmpty(password)) {
			
			dialog.dismiss();
			// If there was a password, set it now
			this.password = password;
			
			// Submit password and join request
			final MultipartRequestBuilder request = ApiRequests.verifyChallengePassword(
					challenge.id, password);
			// The reply comes back through onComplete or onError. For request id 5839 these open
			// team creation or clear the stored password.
			AppState.getRequestManager().post(request, this);
		} else {
			// Alert user to enter a password for it to submit
			DialogHelper.showToast(this,
					AppState.getLocalizedString(R.string.password_empty, getResources()));
		}
	}
	/**
	 * Handles a click on a team row or its toggle button. Challenge-level ineligibility is checked
	 * first, then team-level. Only a click of the toggle button on a row other than the current
	 * selection goes on to join or switch.
	 */
	private void onTeamItemClick(final ListView listView, final AdapterView<?> parent, final View view, final int position, final long id) {
		
		// The challenge-level check runs before any team lookup. A missing reason is replaced by
		// the default message and stored on the object, so later clicks reuse it.
		if(challenge != null && !challenge.joinEligibility.eligible)
		{
			// If no message available, add default
			if(TextUtils.isEmpty(challenge.joinEligibility.detailedReason))	
				challenge.joinEligibility.detailedReason = AppState.getLocalizedString(R.string.challenge_joining_disabled_message, getResources());
			
			
			DialogHelper
			.showDialogWithPositive(
					this,
					AppState.getLocalizedString(
							R.string.challenge_joining_disabled, getResources()),
					challenge.joinEligibility.detailedReason,
					AppState.getLocalizedString(R.string.ok, getResources()), null,
					null);
			
			return;
		}
		
		// Row clicks count the header rows in position; toggle-button clicks pass the adapter position.
		int teamPosition = id == R.id.follow_toggle_button ? position : position - listView.getHeaderViewsCount();
		// Two header views are added in onCreate, so a row click at position 3 maps to team index
		// 1. Out-of-range indexes, such as header rows, skip the team check.
		if(filteredTeams != null && teamPosition >= 0 && teamPosition < filteredTeams.size())
		{
			ChallengeTeam team = filteredTeams.get(teamPosition);
			
			// A missing reason is filled in with the default message, as in the challenge-level
			// check.
			if(!team.joinEligibility.eligible)
			{
				// If no message available, add default
				if(TextUtils.isEmpty(team.joinEligibility.detailedReason))	
					team.joinEligibility.detailedReason = AppState.getLocalizedString(R.string.challenge_joining_disabled_message, getResources());
				
				
				DialogHelper
				.showDialogWithPositive(
						this,
						AppState.getLocalizedString(
								R.string.challenge_joining_disabled, getResources()),
						team.joinEligibility.detailedReason,
						AppState.getLocalizedString(R.string.ok, getResources()), null,
						null);
				
				return;
			}
		}
		
		// Calls made through notifyItemClick pass the button's view id as id. Plain row clicks
		// from the ListView pass the adapter's item id (0), so they stop here.
		if(id == R.id.follow_toggle_button && selectedIndex != position)
		{
			// The position here is already an index into filteredTeams, so it is used directly
			// with get below.
			selectedIndex = position;
			ImageButton button =	(ImageButton)view.findViewById(R.id.follow_toggle_button);
			// Marks the button right away; in the switch case it is cleared again once the
			// confirmation dialog is shown.
			button.setActivated(true);
			
			// Show alert to switch teams
			if(challenge.isUserInChallenge())
			{	
				AlertDialog alert = buildSwitchTeamDialog(filteredTeams
						.get(selectedIndex));
				alert.show();
				// show() does not block, so the button is cleared while the dialog is still open,
				// and only a confirmation finishes the activity.
				button.setActivated(false);
			}
			else
			{
				// Go back and join the team
				Intent i = new Intent();
				i.putExtra("chosenTeamID", filteredTeams.get(selectedIndex).id);
				i.putExtra("challenge", challenge);
				// Result code 4000 carries the chosen team id and the challenge back to the
				// caller; onSwitchTeamConfirmed sends the same result.
				setResult(4000, i);
				finish();
			}
			
			// Asks the list to redraw so the button state is shown.
			listView.invalidate();

		}
	}
	/**
	 * The message is the localized confirmation, a space, the team name and a question mark: a
	 * team "Blue" gives "<confirmation> Blue?".
	 */
	private AlertDialog buildSwitchTeamDialog(final ChallengeTeam team)
	{
		String chooseTeamString = AppState.getLocalizedString(R.string.challenge_switch_team_confirmation, getResources()) + " "
				+ team.name + "?";
		
		DialogInterface.OnClickListener okChosen, cancelled;
		okChosen = (dialog, which) -> onSwitchTeamConfirmed(team, dialog, which);
		cancelled = (dialog, which) -> onSwitchTeamCancelled(dialog, which);
		
		return DialogHelper.createConfirmDialog(
				AppState.getLocalizedString(R.string.are_you_sure_title, getResources()),
				chooseTeamString, 
				AppState.getLocalizedString(R.string.challenge_switch_teams_title, getResources()), 
				AppState.getLocalizedString(R.string.cancel, getResources()), 
				this,
				okChosen,
				cancelled);
	}
	/**
	 * Returns the same 4000 result as a direct join, for the team the dialog was built with.
	 */
	private void onSwitchTeamConfirmed(ChallengeTeam team, DialogInterface dialog, int which)
	{
		// Go back and join the team
		Intent i = new Intent();
		i.putExtra("chosenTeamID", team.id);
		i.putExtra("challenge", challenge);
		setResult(4000, i);
		finish();
	}
	/**
	 * Puts selectedIndex back to the user's current team, looked up in the unfiltered teams list,
	 * or -1 when the user has no team, so the same row can be clicked again.
	 */
	private void onSwitchTeamCancelled(DialogInterface dialog, int which)
	{
		ChallengeTeam team = challenge.getUserTeam();
		// Figure out user's selected index
		if (team == null)
			selectedIndex = -1;
		else
			selectedIndex = teams.indexOf(team);
	}
	/**
	 * Result code 5000 asks the caller to remove the user from the challenge.
	 */
	private void onLeaveConfirmed(DialogInterface dialog, int which)
	{
		// Go back and leave the challenge
		Intent i = new Intent();
		i.putExtra("challenge", challenge);
		setResult(5000, i);
		finish();
	}
	/**
	 * The cancel listener is null, so cancelling only closes the dialog.
	 */
	private AlertDialog buildLeaveDialog()
	{
		DialogInterface.OnClickListener okChosen;
		okChosen = (dialog, which) -> onLeaveConfirmed(dialog, which);
		return DialogHelper.createConfirmDialog(
				AppState.getLocalizedString(R.string.challenge_leave_title, getResources()),
				AppState.getLocalizedString(R.string.challenge_leave_confirmation, getResources()), 
				AppState.getLocalizedString(R.string.ok, getResources()), 
				AppState.getLocalizedString(R.string.cancel, getResources()), 
				this,
				okChosen,
				null);
	}
	/**
	 * Lowercases both names in the default locale and compares them as UTF-16 strings: "apple"
	 * sorts before "Banana" because "apple" < "banana". A null name throws a NullPointerException.
	 */
	private static int compareTeamNames(ChallengeTeam team1, ChallengeTeam team2) {
		String name1 = team1.name.toLowerCase();
		String name2 = team2.name.toLowerCase();
		return name1.compareTo(name2);
	}
	
	/**
	 * runOnUiThread runs at once when already on the UI thread, and otherwise posts the refresh
	 * there.
	 */
	private void refreshTeamListOnUi()
	{
		runOnUiThread(() -> refreshTeamList());
	}
	private void refreshTeamList() {
		
		final ListView listView = (ListView) findViewById(R.id.list_view);
		if(listView == null)
			return;

		// Adding header and footer views before setAdapter makes the ListView wrap the adapter in
		// a HeaderViewListAdapter, so this cast depends on the setup order in onCreate.
		@SuppressWarnings("rawtypes")
		final SuggestionListAdapter adapter = (SuggestionListAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();


		if (adapter != null) {

			adapter.replaceItems(filteredTeams);
			
			// An empty result swaps the list for the no-results view.
			if(adapter.getCount() != 0){
				
				displayViewAndHideOthers(R.id.list_view);
				
			}
			else
			{
				displayViewAndHideOthers(R.id.no_search_results);
				
				View v = findViewById(R.id.no_search_results_text);
				
				if(menu != null)
				{
					SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search_actionbar_item));
					
					// The "no results" text appears only for queries longer than two characters,
					// the same length at which filterTeams starts to filter.
					if(v != null && searchView.getQuery().length() > 2)
						v.setVisibility(View.VISIBLE);
					else if(v != null)
						v.setVisibility(View.GONE);
				}
				

				v = findViewById(R.id.no_search_results_share_invite);
				
				if(v != null)
				{
					// The invite view appears only to users who are not in the challenge, when
					// team creation is "enabled".
					if(challenge != null &&
							!challenge.isUserInChallenge() &&
							"enabled".equals(challenge.teamCreation))
						v.setVisibility(View.VISIBLE);
					else					
						v.setVisibility(View.GONE);
				}
				
			}
		}

	};
	
	/**
	 * Only the password verification request (5839) is handled. The password is cleared so that a
	 * rejected value is not forwarded later.
	 */
	@Override
	public void onError(int RequestId, String response, String errorMessage) {
		if(RequestId == 5839)
		{
			this.password = "";
			ErrorDialogHandler.handleResponse(RequestId, response, this);
		}
	}
	/**
	 * Id 5839 means the password was accepted. super.onComplete still runs for every id.
	 */
	@Override
	public void onComplete(int RequestId, String response) {

		if(RequestId == 5839)
		{
			
			// Password accepted, open team creation
			openCreateTeam();


		}
		super.onComplete(RequestId, response);
	}
	/**
	 * The menu resource is chosen before setupActivity because it is passed in there. A missing
	 * profile or challenge gives 0, and the activity then finishes.
	 */
	@Override
	@SuppressLint("MissingSuperCall")
	protected void onCreate(Bundle savedInstanceState) {
		// Extract data 
		Intent intent = getIntent();
		
		this.challenge = (Challenge) intent
			.getSerializableExtra("challenge");
		
		// Make sure challenge & user are in
		if (AppState.profile != null && AppState.profile.id != null && this.challenge != null) {
			if (this.challenge.isUserInChallenge()) {
				menuResId = R.menu.activity_team_list_leave;
			} else {
				menuResId = R.menu.activity_team_list_join;
			}
		}
		super.setupActivity(savedInstanceState, true, R.layout.activity_challenge_join_team, menuResId);

		// Make sure you recieved a challenge and there are people
		if (challenge == null || challenge.teams == null || challenge.id == null || AppState.profile == null) {
			finish();
			return;
		}
		// Get teams
		this.teams = challenge.teams;
		// Sorting this copy leaves the challenge's own team list in its original order.
		this.filteredTeams = new ArrayList<ChallengeTeam>(this.teams);
		Collections.sort(filteredTeams, teamComparator);
		// Set title
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(R.string.select_team);
		}

		// These are the views that displayViewAndHideOthers switches between.
		visibleViewIds = new int[] {
				R.id.progress_layout, R.id.no_search_results, R.id.list_view, R.id.no_network
		};
		
		final ListView listView = (ListView) findViewById(R.id.list_view);
		if(listView == null)
			return;
		// Built on teams, though every later refresh replaces its items with filteredTeams.
		final SuggestionListAdapter<ChallengeTeam, TeamViewHolder> teamListAdapter =
				new SuggestionListAdapter<ChallengeTeam, TeamViewHolder>(
						this,
						teams,
						R.layout.list_item_join) {						
					


					@Override
					public TeamViewHolder createHolder(View root) {
						TeamViewHolder holder = new TeamViewHolder();
						holder.root = root;
						holder.nameText = (TextView) root
								.findViewById(R.id.account_name);
						holder.picture = (DensityImageView) root
								.findViewById(R.id.profile_pic);
						holder.followButton = (ImageButton) root.findViewById(R.id.follow_toggle_button);

						return holder;
					}

			
					// Forwards a toggle click to the list's item listener, passing the button as
					// the view and its id as the id. That id is how onTeamItemClick tells a toggle
					// click from a row click.
					private static void notifyItemClick(ListView listView, final TeamViewHolder holder, final int position, final View view)
					{
						final AdapterView.OnItemClickListener listener = listView.getOnItemClickListener();
						
						if (listener != null)
							listener.onItemClick(listView, holder.followButton, position, holder.followButton.getId());
					}	

					// The user's own team gets an active button, a highlighted background and bold
					// text, and binding it records its position in selectedIndex.
					@Override
					public void bindHolder(
							final ChallengeTeam aTeam, TeamViewHolder holder, final int position) {
						
						
						if(aTeam.isUserInTeam())
						{
							holder.followButton.setActivated(true);
							selectedIndex = position;
						}
						else
						{
							holder.followButton.setActivated(false);
						}
						
						holder.nameText.setText(aTeam.name);
						if (aTeam.isUserInTeam()) {

							holder.root
									.setBackgroundResource(R.color.unread_notif);
							holder.nameText
									.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
						} else {
							holder.root
									.setBackgroundResource(R.color.bg_color);
							holder.nameText
									.setTypeface(android.graphics.Typeface.DEFAULT);
						}
						
						
						// Team pictures are requested at 40dp converted to pixels.
						int sizePx = AppUtils.dpToPx(40,
								ChallengeJoinTeamActivity.this.getResources().getDisplayMetrics());

						holder.picture
								.setImageFromSizes(aTeam.imageSizes,
										R.drawable.content_pic_community,
										sizePx);
						
						// The listener is set on every bind, so a reused row reports its current
						// position.
						holder.followButton.setOnClickListener(v -> notifyItemClick(listView, holder, position, v));

					}
		};

		
		SwipeRefreshLayout swipe_refresh = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
		if(swipe_refresh != null)
		{
			// Pull-to-refresh is turned off; the layout is only made visible.
			swipe_refresh.setEnabled(false);
			swipe_refresh.setVisibility(View.VISIBLE);
		}
		// No loading icon
		if(findViewById(R.id.progress_layout) != null)
			findViewById(R.id.progress_layout).setVisibility(View.GONE);
		
		// Footer
		final View footerView = View.inflate(this, R.layout.buttons_challenge_team,
				null);
		
		// Header
				

		View headerView = View.inflate(this, R.layout.challenge_description_header,
				null);
		
		
		if(headerView != null)
		{
			TextView challengeTitle = (TextView)headerView.findViewById(R.id.challenge_header_title);
			if(challengeTitle != null)
				challengeTitle.setText(challenge.name);
			
			
			
			ChallengePicImageView picView = (ChallengePicImageView)headerView.findViewById(R.id.rounded_challenge_icon);
		
			if(picView != null)
			{
				// Challenge pic icon size
				int sizePx = AppUtils.dpToPx(62,
											getResources().getDisplayMetrics());
					
				picView.loadImage(challenge.imageSizes,
										R.drawable.content_pic_challenge,
										sizePx);
			}
		}
		
		
		final boolean isInChallenge = this.challenge.isUserInChallenge();
		
		boolean isTeamCreationEnabled = challenge.teamCreation != null && challenge.teamCreation.equals("enabled");
		
		// The one-argument form adds a selectable header, so taps on it reach onTeamItemClick and
		// fall outside the team range.
		listView.addHeaderView(headerView);

		// setup header
		View listHeaderView = View.inflate(this, R.layout.list_header_default,
				null);
		// A second, non-selectable header, which makes the header count two.
		listView.addHeaderView(listHeaderView, null, false);

		// Prefill these instructions via string.
		// Header instructions text, based on whether user is challenge or not
		findTextView(R.id.header_instructions_text)
				.setText(isInChallenge ? 
								AppState.getLocalizedString(R.string.join_team_instructions, getResources())
							: isTeamCreationEnabled 
							?
								AppState.getLocalizedString(R.string.team_creation_enabled, getResources())
							:
								AppState.getLocalizedString(R.string.team_creation_disabled, getResources())
							);

		// The footer holds the leave and create team buttons found below.
		listView.addFooterView(footerView);
		listView.setAdapter(teamListAdapter);


		// Only show leave challenge button if user is in challenge
		if (isInChallenge) {
			// Show leave button
			final Button leaveButton = findButton(R.id.leave_challenge_button);
			leaveButton.setVisibility(View.VISIBLE);
			// Leaving goes through a confirmation dialog; the options menu item shows the same
			// dialog.
			leaveButton.setOnClickListener(view -> onLeaveButtonClick(view));
		}
		else if(AppState.profile != null && AppState.profile.id != null && challenge != null && challenge.teamCreation != null && challenge.teamCreation.equals("enabled"))
		{
			// Show create team button
			final Button leaveButton = (Button)findViewById(R.id.create_team_button);
			leaveButton.setVisibility(View.VISIBLE);
			// Handled by onClick, which checks eligibility and the password before opening team
			// creation.
			leaveButton.setOnClickListener(this);
		}

		
		
		listView.setOnItemClickListener(
				(parent, view, position, id) -> onTeamItemClick(listView, parent, view, position, id));
	
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
				// Hides the keyboard on every scroll state change, so the search keyboard closes
				// when scrolling starts.
				AppUtils.hideKeyboard(ChallengeJoinTeamActivity.this,view);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		});
		
		listView.setOnFocusChangeListener((view, hasFocus) -> onListFocusChanged(view, hasFocus));

	
	}
	
	private void onLeaveButtonClick(View v)
	{	
		
		final AlertDialog adClick = buildLeaveDialog();
		

		adClick.show();
	}
	/**
	 * The password goes along only when it was set by a successful entry. A deep link with a URI,
	 * if one is found, is attached as the intent's data. The result comes back in
	 * onActivityResult.
	 */
	private void openCreateTeam(){
		Intent createTeamIntent = new Intent(this,
				CreateEditChallengeTeamActivity.class);

		createTeamIntent.putExtra("challenge", challenge);

		// Put password if set
		if (StringUtils.isNotEmpty(password)) {
			createTeamIntent.putExtra("password", password);
		}
		
		// Check for deep link
		DeepLink deepLink = DeepLink.extractID(ChallengeJoinTeamActivity.this, "communities");
		if(deepLink != null && deepLink.getUri() != null)
			createTeamIntent.setData(deepLink.getUri());
		
		startActivityForResult(createTeamIntent, 11);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Branches on the result code, not the request code. Code 11 forwards the returned
		// challenge, or null data when there is none. Code 10 is passed through. Both finish this
		// screen.
		if(resultCode == 11){

			Challenge challenge = (Challenge) data.getSerializableExtra("challenge");
			setResult(11, challenge != null ? new Intent().putExtra("challenge", challenge) : null);
			
			finish();
		}
		else if(resultCode == 10)
		{ 	

			setResult(10);

			finish();
		}
	};

	@Override
	public void onClick(View v) {
		
		// Both the header and footer create buttons share one path: challenge eligibility, then an
		// optional password dialog, then opening team creation.
		switch(v.getId())
		{
			case R.id.create_team_button_header:
			case R.id.create_team_button:
			{
				// Verify challenge eligibility
				if(challenge != null && !challenge.joinEligibility.eligible)
				{
					// If no message available, add default
					if(TextUtils.isEmpty(challenge.joinEligibility.detailedReason))	
						challenge.joinEligibility.detailedReason = AppState.getLocalizedString(R.string.challenge_joining_disabled_message, getResources());
					
					
					DialogHelper
					.showDialogWithPositive(
							this,
							AppState.getLocalizedString(
									R.string.challenge_joining_disabled, getResources()),
							challenge.joinEligibility.detailedReason,
							AppState.getLocalizedString(R.string.ok, getResources()), null,
							null);
					
					return;
				}

				// A required password is checked by the server before team creation opens (see
				// onPasswordEntered); otherwise creation opens at once.
				if (challenge != null
						&& challenge.joinEligibility.passwordRequired) {

					DialogInterface.OnClickListener passOKListener = (dialog, which) -> onPasswordEntered(dialog, which);

					
					DialogHelper
							.showPasswordDialog(
									this,

									AppState.getLocalizedString(R.string.enter_password,
											getResources()),
									AppState.getLocalizedString(
											R.string.please_enter_password_to_join_challenge,
											getResources()),
									AppState.getLocalizedString(R.string.submit,
											getResources()), passOKListener,
									null);
				}
				else
				{
					openCreateTeam();
				}
			}
		}
	}
	/**
	 * The query listener is attached each time the menu is prepared, and the menu is kept for
	 * refreshTeamList.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		SearchView searchView =
			(SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search_actionbar_item));
		searchView.setOnQueryTextListener(searchListener);
	      
		searchView.setQueryHint(AppState.getLocalizedString(R.string.search, getResources())); // Set the hint text to display in the query text field
		this.menu = menu;
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Shows the leave confirmation; super.onOptionsItemSelected still runs for every item.
		if (item.getItemId() == R.id.leave_challenge_button) {
			
			final AlertDialog clicked = buildLeaveDialog();
			
			clicked.show();
		}
		
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// filteredTeams is null when onCreate finished early, so nothing is refreshed then.
		if(filteredTeams != null && filteredTeams.size() > 0)
		{
			Collections.sort(filteredTeams, teamComparator);
			refreshTeamListOnUi();
		}
	}

	// View Holder Pattern Class
	class TeamViewHolder {
		/**
		 * Holds the row views found once in createHolder, so that bindHolder does not look them up
		 * again.
		 */
		public View root;
		public TextView nameText;
		public DensityImageView picture;
		public ImageButton followButton;
	}
	
}
