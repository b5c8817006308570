/*
 * Shows the signed-in user's notifications in a paged, pull-to-refresh list and opens each
 * notification's target screen when a row is tapped. loadNotifications requests a page at an
 * offset, onComplete hands the response to handleResult on the UI thread, and handleResult appends
 * the page to the shared notifications list and refreshes the adapter. Once a non-empty list is
 * shown, handleResult also posts a mark-all-read request, and its result clears the notification
 * counts. The endReached and loadFromStart flags carry paging state from each request to its
 * response.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.NotificationResponse;
import com.lanretro.joulebug.ui.ChallengePicImageView;
import com.lanretro.joulebug.ui.DensityImageView;
import com.lanretro.joulebug.ui.RoundedImageView;

import api.ApiRequests;
import api.MultipartRequestBuilder;

import app.adapter.SuggestionListAdapter;
import app.dialog.LocationHelper;
import app.main.AppState;
import app.main.AppUtils;
import app.main.EndlessScrollListener;

import java.util.ArrayList;

/**
 * Activity used for displaying the notifications a user has
 */
public class NotificationActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * The one list that both the adapter and the paging code use: initViews gives it to the
	 * adapter, and handleResult passes the same object to replaceItems. Its size is also the
	 * offset for the next page.
	 */
	private final ArrayList<NotificationResponse> notifications;
	private SwipeRefreshLayout swipeRefreshLayout;
	private EndlessScrollListener endlessScrollListener;

	private View noNotificationsView;
	/**
	 * Set when a response is null or holds no notifications. loadNotifications then returns early
	 * until onRefresh or onResume clears it.
	 */
	private boolean endReached;
	/**
	 * Set by loadNotifications and read only when the response arrives, so the most recent call
	 * decides whether the list is cleared first.
	 */
	private boolean loadFromStart;

	public NotificationActivity()
	{
		this.notifications = new ArrayList<>();
	}

	/**
	 * Handle the API call results for getting notifications
	 */
	private void handleResult(int requestCode, String returnCode)
	{
		// Runs for every request code, so the spinner and the paging footer are reset whether the
		// response is a page or a mark-read result.
		swipeRefreshLayout.setRefreshing(false);
		endlessScrollListener.resetFooter();

		switch (requestCode)
		{
			case 372:
				// The old rows are cleared only when the first page arrives, so they stay on
				// screen during a refresh. The flag is then reset so that later pages append.
				if (loadFromStart)
				{
					this.notifications.clear();
					updateAdapter(this.notifications);
					this.loadFromStart = false;
				}

				final NotificationResponse result = AppUtils.parseJson(
						NotificationResponse.class, returnCode, false);

				// A null parse result and an empty page both end the paging.
				if (result != null && !result.response.notifications.isEmpty())
				{
					// a full page of 25 drops its last item
					if (result.response.notifications.size() % 25 == 0)
						result.response.notifications.remove(result.response.notifications.size() - 1);

                    // For example, a first page of 25 keeps 24, so the list holds 24 and the next
                    // loadNotifications(false) asks for offset 24.
                    this.notifications.addAll(result.response.notifications);
				}
				else
				{
					endReached = true;
				}

				// Notify user of results
				if (this.notifications.size() > 0)
				{
					// The mark-all-read request is posted whenever the list is non-empty after a
					// response, including after a later page that came back empty.
					updateAdapter(this.notifications);
                    AppState.getRequestManager().post(ApiRequests.markAllNotificationsRead(), this);
				}
				else
				{
					displayViewAndHideOthers(noNotificationsView);
				}
				// Hides the progress layout once the first response arrives, whether the list or
				// the empty view is shown.
				if (findViewById(R.id.progress_layout) != null)
				{
					findViewById(R.id.progress_layout).setVisibility(View.GONE);
				}
				break;

			// Result of the mark-all-read request. The counts in AppState are cleared before the
			// inherited refreshNotificationCount runs.
			case 373:
				AppState.notificationCounts.clearNotificationCenter();
				refreshNotificationCount();
				break;
		}
	}

	/**
	 * If api call for response fails, show error
	 */
	private void showError()
	{
		// onError calls this for any failed request code, so even a failed mark-all-read request
		// switches the screen to the empty view.
		displayViewAndHideOthers(noNotificationsView);
		swipeRefreshLayout.setRefreshing(false);
		endlessScrollListener.resetFooter();
	}

	/**
	 * Handles launching new activity when tapping notifications from list
	 */
	@SuppressWarnings("unused")
	private void onNotificationClick(NotificationResponse notification, View view)
	{
		// When getTargetIntent returns null, the tap does nothing.
		Intent intent = AppUtils.getTargetIntent(this, notification.content.targetView,
				notification.content.title);
		if (intent != null)
		{
			startActivity(intent);
		}
	}

	/**
	 * Handles resetting end reached and running api calls when swipe refresh occurs
	 */
	@SuppressWarnings("unused")
	private void onRefresh()
	{
		// endReached must be cleared first, because loadNotifications returns at once while it is
		// set.
		this.endReached = false;
		loadNotifications(true);
	}

	/**
	 * Updates the list of notifications
	 */
	private void updateAdapter(ArrayList<NotificationResponse> items)
	{
		final ListView view = findViewById(R.id.list_view);

		if (view != null)
		{
			//noinspection unchecked
			// The list is wrapped in a HeaderViewListAdapter only while the paging footer shows.
			((SuggestionListAdapter<NotificationResponse, NotificationViewHolder>) (view.getAdapter() instanceof HeaderViewListAdapter
					? ((HeaderViewListAdapter) view.getAdapter()).getWrappedAdapter() : view.getAdapter())).replaceItems(items);
		}
	}

	/**
	 * Handles calling the api to retrieve notifications according to passed value
	 */
	private void loadNotifications(boolean fromStart)
	{
		if (endReached)
			return;

		this.loadFromStart = fromStart;
		displayViewAndHideOthers(R.id.list_view);
		// The pull-to-refresh spinner is only shown for a load from the start, and only while the
		// initial progress layout is hidden, so the two indicators never show together.
		if (findViewById(R.id.progress_layout).getVisibility() == View.GONE)//dont show if progress is already shown on screen
		{
			if (loadFromStart) swipeRefreshLayout.setRefreshing(true);
		}

		// Without a user token no request is made, and the list keeps what it has.
		if (AppState.userToken != null)
		{
			// A load from the start asks for offset 0. A later page asks from the current list
			// size, e.g. 48 after two trimmed pages of 25.
			final MultipartRequestBuilder requestBuilder = ApiRequests.getNotifications(
					loadFromStart ? 0 : notifications.size());
			AppState.getRequestManager().get(requestBuilder, this);
		}
	}

	/**
	 * Set Notification click listener
	 */
	private void setNotificationClickListener(final NotificationResponse notification,
			View view)
	{
		// Each bind sets a new listener on the row, so a tap always opens the item most recently
		// bound to it.
		view.setOnClickListener((click_view) -> onNotificationClick(notification, click_view));
	}

	/**
	 * Initializes views and adapter accordingly
	 */
	private void initViews()
	{
		//get the notifications views
		noNotificationsView = findViewById(R.id.no_notifications);
		//set message for no notifications
		final TextView noActivityBottom = findViewById(R.id.no_activity_bottom);
		noActivityBottom.setText(R.string.no_notifications_tip);
		noNotificationsView.setOnClickListener(this);
		//swipe refresh
		swipeRefreshLayout = findViewById(R.id.swipe_refresh);
		swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_one,
				R.color.swipe_refresh_two, R.color.swipe_refresh_three,
				R.color.swipe_refresh_four);
		swipeRefreshLayout.setOnRefreshListener(this::onRefresh);
		swipeRefreshLayout.setVisibility(View.VISIBLE);

        // Scrolling near the end calls loadMore, which asks for the next page without clearing the
        // list. The 15 is passed to EndlessScrollListener as given.
        endlessScrollListener = new EndlessScrollListener(this, swipeRefreshLayout, 15) {
			@Override
			public void loadMore()
			{
                loadNotifications(false);
			}
		};

		// The adapter is built over the notifications field itself. createHolder looks up the
		// row's views once, and bindHolder fills them for each item.
		SuggestionListAdapter<NotificationResponse, NotificationViewHolder> adapter =
				new SuggestionListAdapter<NotificationResponse, NotificationViewHolder>(this,
						notifications, R.layout.notification_item) {
					@Override
					public NotificationViewHolder createHolder(View view)
					{
						final NotificationViewHolder holder = new NotificationViewHolder();
						holder.root = view;
						holder.profileView = view.findViewById(R.id.profile_view);
						holder.challengeView = view.findViewById(R.id.challenge_view);
						holder.pinView = view.findViewById(R.id.pin_view);
						holder.userView = view.findViewById(R.id.notification_user);
						holder.messageView = view.findViewById(R.id.notification_message);
						holder.timeView = view.findViewById(R.id.notification_time);
						holder.profilePicView = holder.profileView.findViewById(R.id.profile_pic);
						holder.challengePicView = holder.challengeView.findViewById(R.id.rounded_challenge_icon);
						holder.iconView = view.findViewById(R.id.notification_icon);
						return holder;
					}

					// Items with null content clear the row's text, images and click listener, then return.
					@Override
					public void bindHolder(NotificationResponse item, NotificationViewHolder holder,
							int position)
					{
                        // skip items without content
                        if(item.content == null) {
                            holder.root.setOnClickListener(null);
                            holder.userView.setText("");
                            holder.messageView.setText("");
                            holder.timeView.setText("");
                            holder.pinView.setVisibility(View.GONE);
                            holder.challengeView.setVisibility(View.GONE);
                            holder.profilePicView.setImageResource(R.drawable.app_icon);
                            holder.iconView.setImageResource(R.drawable.ic_jb_dots_grayinactive_24dp);
                            return;
                        }
                        // set view background depending on read/unread status
                        if(item.status.equals("Unread")) holder.root.setBackgroundResource(R.color.unread_notif);
                        else holder.root.setBackgroundColor(Color.TRANSPARENT);
						//set notification click listener
						setNotificationClickListener(item, holder.root);
						//set the user name
						if( ! item.content.title.isEmpty()) holder.userView.setText(item.content.title);
						//set the user comment
						if( ! item.content.message.isEmpty()) holder.messageView.setText(item.content.message);
						//set the time
						if( ! item.created.isEmpty()) holder.timeView.setText(AppUtils.formatTime(new org.joda.time.DateTime(item.created)));
						//default all badges to white background
						holder.profileView.setVisibility(View.VISIBLE);
						// All three picture views are reset here before the subject type picks
						// one. If the adapter rebinds a holder used for another item, a pin or
						// challenge view from that item does not stay visible.
						holder.pinView.setVisibility(View.GONE);
						holder.challengeView.setVisibility(View.GONE);
						holder.profilePicView.setBackgroundResource(R.color.white_bg);
						// Without picture data, and for an unknown subject type, the app icon is
						// shown on a transparent background instead of the white one set above.
						if(item.content.subjectPictureData != null) {
							//load image
							String subjectType = item.content.subjectPictureData.contentType;
                            // The 40 dp target size is converted once for the pin and challenge
                            // loaders. The community and user branches convert it again inline.
                            int recommended = AppUtils.dpToPx(40, getResources().getDisplayMetrics());
							// Subject types are matched without regard to case, so "pin" and "PIN"
							// both take the pin branch.
							if(subjectType.equalsIgnoreCase("Pin") || subjectType.equalsIgnoreCase("Badge")) {
								holder.profileView.setVisibility(View.GONE);
								holder.pinView.setVisibility(View.VISIBLE);
								//set pin/badge
								holder.pinView.loadDensityImage(item.content.subjectPictureData.imageSizes, R.drawable.content_pin, recommended);
							} else if (subjectType.equalsIgnoreCase("Challenge")) {
								holder.profileView.setVisibility(View.GONE);
								holder.challengeView.setVisibility(View.VISIBLE);
								//load challenge
								holder.challengePicView.loadImage(item.content.subjectPictureData.imageSizes, R.drawable.content_pic_challenge, recommended);
							} else if (subjectType.equalsIgnoreCase("Community")) {
								holder.profilePicView.setImageFromSizes(item.content.subjectPictureData.imageSizes, R.drawable.content_pic_community, AppUtils.dpToPx(40, getResources().getDisplayMetrics()));
							} else if (subjectType.equalsIgnoreCase("User")) {
								holder.profilePicView.setImageFromSizes(item.content.subjectPictureData.imageSizes, R.drawable.content_pic_profile, AppUtils.dpToPx(40, getResources().getDisplayMetrics()));
							} else {
								holder.profilePicView.setImageResource(R.drawable.app_icon);
								holder.profilePicView.setBackgroundResource(R.color.transparent);
							}
						} else {
							holder.profilePicView.setImageResource(R.drawable.app_icon);
							holder.profilePicView.setBackgroundResource(R.color.transparent);
						}

						// set icon image
						switch (item.content.iconName) {
							// Icon names are matched exactly. Any other name falls through to the
							// dots icon.
							case "icon_buzzes":             holder.iconView.setImageResource(R.drawable.ic_jb_buzz_grayinactive_24dp); break;
							case "icon_challenge":      holder.iconView.setImageResource(R.drawable.ic_jb_challenge_grayinactive_24dp); break;
							case "icon_goal":           holder.iconView.setImageResource(R.drawable.ic_jb_goal_grayinactive_24dp); break;
							case "icon_lb":             holder.iconView.setImageResource(R.drawable.ic_jb_trophy_grayinactive_24dp); break;
							case "icon_medal":          holder.iconView.setImageResource(R.drawable.ic_jb_medal_grayinactive_24dp); break;
							case "icon_settings":     holder.iconView.setImageResource(R.drawable.ic_jb_settings_grayinactive_24dp); break;
							case "icon_earth":          holder.iconView.setImageResource(R.drawable.ic_jb_earth_grayinactive_24dp); break;
							case "icon_friend":   holder.iconView.setImageResource(R.drawable.ic_jb_followplus_grayinactive_24dp); break;
							case "icon_badge":          holder.iconView.setImageResource(R.drawable.ic_jb_badge_grayinactive_24dp); break;
							case "icon_quote":         holder.iconView.setImageResource(R.drawable.ic_jb_quote_grayinactive_24dp); break;
							case "icon_heart":           holder.iconView.setImageResource(R.drawable.ic_jb_like_grayinactive_24dp); break;
							case "icon_alert":         holder.iconView.setImageResource(R.drawable.ic_jb_penalty_grayinactive_24dp); break;
							case "icon_prize":           holder.iconView.setImageResource(R.drawable.ic_jb_prize_24dp); break;
							default:                        holder.iconView.setImageResource(R.drawable.ic_jb_dots_grayinactive_24dp); break;
						}
						// The tint is applied after the switch, to whatever drawable it chose, so
						// every icon gets the same inactive color.
						holder.iconView.setImageDrawable(AppUtils.tintDrawable(holder.iconView.getDrawable(), NotificationActivity.this, R.color.ic_dark_inactive));
					}
				};

		// The scroll listener drives paging through loadMore. The adapter reads the notifications
		// field directly.
		ListView listView = findViewById(R.id.list_view);
		listView.setOnScrollListener(this.endlessScrollListener);
		listView.setAdapter(adapter);

		// These are the views displayViewAndHideOthers switches between.
		this.visibleViewIds = new int[]{R.id.no_notifications, R.id.list_view};
	}

	@Override
	public void onBackPressed()
	{
		//skips the handling in BaseActivity
		finish();
	}

	@Override
	public void onClick(View view)
	{
		// Tapping the empty view reloads from offset 0. Unlike onRefresh, it does not clear
		// endReached first.
		if (view.getId() == R.id.no_notifications)
		{
			loadNotifications(true);
		}
	}

	@Override
	public void onComplete(final int requestCode, final String returnCode)
	{
		// handleResult changes views, so it is run on the UI thread. super.onComplete is called
		// straight after and may run before handleResult does.
		runOnUiThread(() -> handleResult(requestCode, returnCode));
		super.onComplete(requestCode, returnCode);
	}

	@SuppressLint("MissingSuperCall")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Called in place of the usual super call, as the lint suppression above allows.
		setupActivity(savedInstanceState, false, R.layout.activity_list_view, 0,
                AppState.getLocalizedString(R.string.notifications_activity, getResources()));
		LocationHelper.requestLocationUpdate();
		setTitle(AppState.getLocalizedString(R.string.notification_center, getResources()));
		// If any of the shared session objects is missing, restoreSession is asked to rebuild them
		// before the views are set up.
		if (AppState.profile == null || AppState.userToken == null || AppState.newGameData == null || AppState.badges == null)
		{
			AppUtils.restoreSession(this, null);
		}
		// initViews must run here: onResume follows onCreate and calls loadNotifications, which
		// uses the swipe layout and list set up there.
		initViews();
	}

	@Override
	public void onError(int requestCode, final String url, String body)
	{
		// Every request failure, whatever its code or body, ends in showError on the UI thread.
		runOnUiThread(this::showError);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		AppUtils.trackScreen(this, "notifications");
		AppUtils.trackEvent(this, "notifications");
		// Every resume reloads from the first page, clearing endReached first as onRefresh does.
		this.endReached = false;
		loadNotifications(true);
	}

    /**
     * ViewHolder used for displaying notifications data
     */
    class NotificationViewHolder {
		/**
		 * Filled once per row in createHolder and only read in bindHolder. pinView is a
		 * RoundedImageView, and loadDensityImage is called on it for pins and badges.
		 */
		public ImageView iconView;
		public View root;
		public View profileView;
		public View challengeView;
		public RoundedImageView pinView;
		public TextView messageView;
        public TextView userView;
        public TextView timeView;
		public DensityImageView profilePicView;
		public ChallengePicImageView challengePicView;
	}
}
