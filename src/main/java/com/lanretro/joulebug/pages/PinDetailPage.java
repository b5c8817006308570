/*
 * Builds and fills one page of a pin detail pager: the header, buzz button, link and video
 * previews, content bonuses, friends who buzzed and yearly impact stats. The constructor either
 * shows a spinner or inflates the layout and sends the pin request, and refreshView does the same
 * later for a page that was deferred. The pin response comes back through onComplete to a
 * PinRefreshTask subclass. That task swaps in the fresh Pin off the UI thread and then starts the
 * link, video, bonus, impact and leaderboard steps. Background tasks read and write the shared pin
 * and savedPinUrls fields, and results reach the views through onPostExecute or runOnUiThread.
 */
package com.lanretro.joulebug.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;

import app.dialog.DialogHelper;
import dialog.EventCallback;
import app.dialog.EventParams;
import app.dialog.SponsorBanner;
import app.main.AppState;
import app.main.AppUtils;
import app.ui.ShapeStyle;

import api.ApiRequests;
import api.MultipartRequestBuilder;
import api.RequestCallback;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.AllPinLinksActivity;
import com.lanretro.joulebug.activity.AllVideosActivity;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.FindFriendsActivity;
import com.lanretro.joulebug.activity.OverlayActivity;
import com.lanretro.joulebug.activity.PinActivity;
import com.lanretro.joulebug.activity.PinDetailActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.activity.ShareBuzzActivity;
import com.lanretro.joulebug.activity.VideoActivity;
import com.lanretro.joulebug.data.BuzzResponse;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.GameRecord;
import com.lanretro.joulebug.data.ImageSize;
import com.lanretro.joulebug.data.ImpactConversion;
import com.lanretro.joulebug.data.ImpactStatType;
import com.lanretro.joulebug.data.ImpactUnit;
import com.lanretro.joulebug.data.JBLeader;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.PinURL;
import com.lanretro.joulebug.data.PinYouTube;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.VideoData;
import com.lanretro.joulebug.data.stores.ChallengeDataManager;
import com.lanretro.joulebug.ui.ChallengePicImageView;
import com.lanretro.joulebug.ui.DensityImageView;
import com.lanretro.joulebug.ui.PinView;
import com.lanretro.joulebug.ui.RoundedImageView;
import com.lanretro.joulebug.ui.ToolbarScrollView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import javax.measure.Quantity;

import util.StringUtils;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class PinDetailPage extends Page {
	/**
	 * Fallback fill for bonus tiles whose themeColor is null or empty.
	 */
	private final int bonusColor;
	/**
	 * Holds the pin's previous links across a refresh. PinRefreshTask fills it before replacing
	 * pin, and its onPostExecute and FirstPinUrlPreviewTask read it. It holds an empty list when
	 * the old pin had no links.
	 */
	ArrayList<PinURL> savedPinUrls = new ArrayList();
	private ToolbarScrollView toolbarScrollView;
	private DensityImageView coverPhoto;
	private HorizontalScrollView bonusScroll;
	private View backgroundView;
	/**
	 * The follow button, loading, list and empty views of the friends section, set in
	 * setupListView. showTopFriendsState shows one of them and hides the rest.
	 */
	private View[] topFriendsViews;
	private Target firstBonusTarget;
	private Target secondBonusTarget;
	private Target thirdBonusTarget;
	private Target fourthBonusTarget;
	private Target fifthBonusTarget;
	private Target[] bonusTargets;
	/**
	 * Static, so it is resolved once from the application context when the class loads.
	 * setupListView multiplies it over the cover photo.
	 */
	public static final int overlayColor = ContextCompat.getColor(AppState.appContext, R.color.pinDetailOverlay);
	private PinView pinView;
	private Button buzzButton;
	/**
	 * Set once requestPinDetails sends the request, so refreshView never sends it a second time
	 * for this page.
	 */
	private boolean pinRequested;
	private ImpactConversionContainerPage impactConversionContainer;
	/**
	 * This page's position in the pager. It is compared with PinDetailActivity.currentPosition and
	 * added to the request ID base.
	 */
	private int pinRequestIndex = 0;
	/**
	 * Replaced wholesale by PinRefreshTask on a background thread when the detail response
	 * arrives, so code still holding the old Pin keeps the old data.
	 */
	private Pin pin;

	public PinDetailPage(Context context, Pin pin, int position) {
		super(context);
		this.bonusColor = ContextCompat.getColor(this.getContext(), R.color.bonusColor);
		// This array copies the five Target fields, which are all null here. loadBonusImage writes
		// into the array slots and grows the array when a higher slot is needed.
		this.bonusTargets = new Target[]{this.firstBonusTarget, this.secondBonusTarget, this.thirdBonusTarget, this.fourthBonusTarget, this.fifthBonusTarget};
		this.pin = pin;
		if (pin != null) {
			AppState.setCrashKey("current_pin", pin.id);
		}

		this.pinRequestIndex = position;
		// Each page gets its own request ID. For example, position 3 gives 4835, which onComplete
		// and onError fold back to 4832.
		this.setRequestID(4832 + position);
		// A page other than the current one, before any page change, only shows a full-size
		// spinner; refreshView later builds its layout and sends the request. The cast requires
		// the context to be a PinDetailActivity.
		if (!((PinDetailActivity)this.getContext()).pageChanged && PinDetailActivity.currentPosition != this.pinRequestIndex) {
			View progressSpinner = inflate(this.getContext(), R.layout.progress_layout, null);
			// -1 is MATCH_PARENT, so the spinner fills the page in both directions.
			progressSpinner.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
			this.addView(progressSpinner);
		} else {
			this.setupListView();
			this.requestPinDetails();
		}

	}

	/**
	 * Posts the hide to the UI thread, so it works whatever thread the caller is on.
	 */
	private void hideYoutubeOnUiThread() {
		((Activity)this.getContext()).runOnUiThread(() -> this.hideYoutubeParent());
	}

	/**
	 * Runs after FirstPinUrlPreviewTask has prepared the first link. The loading row is hidden,
	 * and the section shows only when the pin has links. With more than one link, View all stays
	 * disabled until ExtraPinUrlPreviewTask has filled the remaining previews and calls
	 * enableViewAllLinks.
	 */
	private void showPinUrls() {
		this.findViewById(R.id.links_loading_layout).setVisibility(View.GONE);
		this.findViewById(R.id.preview_link_container).setVisibility(this.pin.pinURLs.isEmpty() ? View.GONE : View.VISIBLE);
		if (!this.pin.pinURLs.isEmpty()) {
			if (this.pin.pinURLs.size() > 1) {
				this.findButtonById(R.id.links_view_all).setEnabled(false);
				(new PinDetailPage.ExtraPinUrlPreviewTask(AppUtils.dpToPx((float)104, this.getResources().getDisplayMetrics()))).execute(new Boolean[0]);
			} else {
				this.findButtonById(R.id.links_view_all).setVisibility(View.GONE);
			}

			PinURL pinUrl = this.pin.pinURLs.get(0);
			// The first link card is bound only when a title or description was derived; otherwise
			// its views keep their layout defaults.
			if (!TextUtils.isEmpty(pinUrl.linkPageTitle) || !TextUtils.isEmpty(pinUrl.linkPageDescription)) {
				this.findTextViewById(R.id.pin_url_title).setText(pinUrl.linkPageTitle);
				this.findTextViewById(R.id.pin_url_description).setText(pinUrl.linkPageDescription);
				ImageView localLinkView = (ImageView)this.findViewById(R.id.links_view_local_icon);
				// The local icon is shown for a link tied to a community id. It is never hidden
				// here, so any other case relies on the layout default.
				if (StringUtils.hasText(pinUrl.community.id)) {
					localLinkView.setVisibility(View.VISIBLE);
				}

				DensityImageView thumbnail = (DensityImageView)this.findViewById(R.id.pin_url_image);
				thumbnail.loadUrl(pinUrl.linkPageImage, R.drawable.base_link);
				DensityImageView sponsorImage = (DensityImageView)this.findViewById(R.id.pin_url_sponsor_image);
				SponsorBanner.bindSponsorImage(this.pin, pinUrl, sponsorImage);
				TextView textLabel = (TextView)this.findViewById(R.id.links_text);
				if (textLabel != null) {
					Drawable drawable = AppUtils.tintDrawable(textLabel.getCompoundDrawables()[0], this.getContext(), R.color.ic_dark_inactive);
					textLabel.setCompoundDrawablesWithIntrinsicBounds(drawable, (Drawable)null, (Drawable)null, (Drawable)null);
				}

				// The click is wired only when a URL exists, because openPinUrl parses it into a
				// VIEW intent.
				if (pinUrl.url != null) {
					View linkView = this.findViewById(R.id.link);
					linkView.setVisibility(View.VISIBLE);
					linkView.setOnClickListener((view) -> {
						this.openPinUrl(pinUrl, view);
					});
				}

			}
		}
	}

	/**
	 * Skipped during test runs. Every page gets transition names, but only the page at the
	 * activity's current position releases the postponed enter transition.
	 */
	private void setupSharedElementTransition() {
		if (!AppState.isTestRun()) {
			this.setTransitionNames();
			if (PinDetailActivity.currentPosition == this.pinRequestIndex) {
				// Resume the postponed enter transition once this page is about to draw
				this.backgroundView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						PinDetailPage.this.backgroundView.getViewTreeObserver().removeOnPreDrawListener(this);
						ActivityCompat.startPostponedEnterTransition((Activity)PinDetailPage.this.getContext());
						return true;
					}
				});
			}
		}
	}

	/**
	 * The same string serves as both tag and transition name. For example, pin id 42 with
	 * PinActivity.currentPage 1 gives the title "pin_title421". Nothing is set when pin is null.
	 */
	private void setTransitionNames() {
		if (this.pin != null) {
			this.findViewById(R.id.pin_title).setTag("pin_title" + this.pin.id + PinActivity.currentPage);
			this.pinView.setTag("pin_view" + this.pin.id + PinActivity.currentPage);
			this.coverPhoto.setTag("pin_cover_photo" + this.pin.id + PinActivity.currentPage);
			ViewCompat.setTransitionName(this.findViewById(R.id.pin_title), "pin_title" + this.pin.id + PinActivity.currentPage);
			ViewCompat.setTransitionName(this.pinView, "pin_view" + this.pin.id + PinActivity.currentPage);
			ViewCompat.setTransitionName(this.coverPhoto, "pin_cover_photo" + this.pin.id + PinActivity.currentPage);
		}

	}

	/**
	 * Called from ExtraPinUrlPreviewTask.onPostExecute once every extra link has preview fields,
	 * so AllPinLinksActivity receives a pin with those fields filled in.
	 */
	private void enableViewAllLinks() {
		Button viewAllButton = this.findButtonById(R.id.links_view_all);
		viewAllButton.setEnabled(true);
		viewAllButton.setOnClickListener((view) -> {
			this.openAllPinLinks(view);
		});
	}

	/**
	 * The Target is kept in bonusTargets so that it is strongly referenced while the image loads.
	 * The array is grown when the index is past its end.
	 */
	private void loadBonusImage(int index, int thumbSize, boolean lowResolution, RoundedImageView imageView, ArrayList<ImageSize> sizes) {
		// The array starts with five slots, so index 5 grows it to six. A lower index reuses its
		// slot and drops the Target that was there.
		if (index >= this.bonusTargets.length) {
			this.bonusTargets = Arrays.copyOf(this.bonusTargets, index + 1);
		}
		this.bonusTargets[index] = new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				imageView.setImageBitmap(bitmap);
			}

			@Override
			public void onBitmapFailed(Exception e, Drawable errorDrawable) {
			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
			}
		};
		// Narrow screens (lowResolution) pass 160 instead of 50, with thumbSize as the requested
		// size.
		imageView.loadRoundedImageWithCallback(this.bonusTargets[index], sizes, R.drawable.base_impact_bonus, R.color.transparent, 2, lowResolution ? 160 : 50, thumbSize);
	}

	/**
	 * Called on the UI thread after the pin refresh. It rebuilds the bonus strip from scratch,
	 * clearing the container first so a repeated call does not duplicate tiles.
	 */
	final void showContentBonuses() {
		if (this.pin != null) {
			if (this.pin.contentBonuses != null && !this.pin.contentBonuses.isEmpty()) {
				((RelativeLayout)this.bonusScroll.getParent()).setVisibility(View.VISIBLE);
				ViewGroup bonusContainer = (ViewGroup)this.findViewById(R.id.bonus_container);
				bonusContainer.removeAllViewsInLayout();
				this.findViewById(R.id.bonus_points_loading).setVisibility(View.VISIBLE);
				int bonusImageIndex = 0;
				Iterator bonusIterator = this.pin.contentBonuses.iterator();

				// The do-while pulls the next non-null bonus. When the iterator runs out, the loop
				// finishes the layout and returns, so the loop only ends through that return.
				while(true) {
					Pin.ActionBonus aBonus;
					do {
						if (!bonusIterator.hasNext()) {
							// When all tiles fit without scrolling, gravity 1 (CENTER_HORIZONTAL)
							// centres them instead of leaving them aligned to the left.
							if (!AppUtils.canScroll(this.bonusScroll)) {
								FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)bonusContainer.getLayoutParams();
								params.gravity = 1;
								bonusContainer.setLayoutParams(params);
							}

							this.findViewById(R.id.bonus_points_loading).setVisibility(View.GONE);
							return;
						}

						aBonus = (Pin.ActionBonus)bonusIterator.next();
					} while(aBonus == null);

					// Only positive values get a tile. The amount is rounded, so 12.6 shows as 13.
					if (!(aBonus.bonusValue <= 0.0D)) {
						View thisBonus = ((Activity)this.getContext()).getLayoutInflater().inflate(R.layout.buzz_detail_bonus, null);
						if (thisBonus != null) {
							TextView labelView = (TextView)thisBonus.findViewById(R.id.bonus_label);
							if (labelView != null) {
								labelView.setText(aBonus.name.toUpperCase());
							}

							TextView amountView = (TextView)thisBonus.findViewById(R.id.bonus_point_amount);
							if (amountView != null) {
								amountView.setText(String.valueOf(Math.round(aBonus.bonusValue)));
							}

							// Screens 400 px wide or narrower count as low resolution, which
							// switches the image calls from 50 to 160.
							boolean lowResolution = this.getContext().getResources().getDisplayMetrics().widthPixels <= 400;
							RoundedImageView backgroundImage = (RoundedImageView)thisBonus.findViewById(R.id.bonus_background_image);
							if (backgroundImage != null && aBonus.backgroundImage != null) {
								// bonusImageIndex only advances for bonuses that have an image.
								this.loadBonusImage(bonusImageIndex, AppUtils.dpToPx(75.0F, this.getResources().getDisplayMetrics()), lowResolution, backgroundImage, aBonus.backgroundImage);
								++bonusImageIndex;
							}

							RoundedImageView backgroundColor = (RoundedImageView)thisBonus.findViewById(R.id.bonus_background_image_color);
							if (backgroundColor != null) {
								// The theme colour is parsed with a leading # added, so "3A7F2C"
								// becomes "#3A7F2C". A malformed value throws
								// IllegalArgumentException, which is recorded and leaves the tile
								// unpainted. A null or empty value uses bonusColor.
								if (aBonus.themeColor != null && !aBonus.themeColor.isEmpty()) {
									try {
										if (!aBonus.themeColor.contains("#")) {
											backgroundColor.setSolidColorImage(Color.parseColor("#" + aBonus.themeColor), R.color.transparent, 2, lowResolution ? 160 : 50);
										}
									} catch (IllegalArgumentException e) {
										AppState.recordException(e);
									}
								} else {
									backgroundColor.setSolidColorImage(this.bonusColor, R.color.transparent, 2, lowResolution ? 160 : 50);
								}
							}

							// Copied into locals for the click listener, so the dialog shows this
							// bonus's own name and description.
							final String title = aBonus.name;
							final String desc = aBonus.description;
							thisBonus.setOnClickListener((view) -> {
								this.showBonusInfo(title, desc, view);
							});
							bonusContainer.addView(thisBonus);
						}
					}
				}
			}
		}
	}

	/**
	 * Shows only leaderboard entries for users the current profile follows, plus the profile
	 * itself, matched on the id string. If none qualify, or there is no profile or leaderboard,
	 * the empty state is shown. The label is made visible in every case.
	 */
	private void showTopFriends() {
		if (AppState.profile != null) {
			if (this.pin.pinLeaderboard != null && !this.pin.pinLeaderboard.isEmpty()) {
				ViewGroup topFriendsContainer = (ViewGroup)this.findViewById(R.id.top_friends);
				topFriendsContainer.removeAllViews();

				for (JBLeader aLeader : this.pin.pinLeaderboard) {
					if (aLeader.item != null && (AppState.profile.isFollowingUser(aLeader.item.id) || aLeader.item.id.equals(String.valueOf(AppState.profile.id)))) {
						View topBuzzItem = View.inflate(this.getContext(), R.layout.top_buzz_item, null);
						TextView buzzCountView = (TextView)topBuzzItem.findViewById(R.id.friend_count);
						DensityImageView friendImage = (DensityImageView)topBuzzItem.findViewById(R.id.friend_image);
						friendImage.setImageFromSizes(aLeader.item.imageSizes, R.drawable.content_pic_profile, AppUtils.dpToPx(62.0F, this.getResources().getDisplayMetrics()));
						if (buzzCountView != null) {
							// Counts are clamped for display: 150 shows as "99+", -3 as "0" and 42
							// as "42".
							if (aLeader.item.buzzes > 99) {
								buzzCountView.setText("99+");
							} else if (aLeader.item.buzzes < 0) {
								buzzCountView.setText("0");
							} else {
								buzzCountView.setText(Integer.toString(aLeader.item.buzzes));
							}

							// Raises the count above the friend image within their shared parent.
							buzzCountView.bringToFront();
						}

						topBuzzItem.setOnClickListener((view) -> {
							this.openLeaderProfile(aLeader, view);
						});
						topFriendsContainer.addView(topBuzzItem);
					}
				}

				if (topFriendsContainer.getChildCount() == 0) {
					this.showTopFriendsState(R.id.no_top_friends);
				} else {
					this.showTopFriendsState(R.id.top_friends_container);
				}
			} else {
				this.showTopFriendsState(R.id.no_top_friends);
			}
		} else {
			this.showTopFriendsState(R.id.no_top_friends);
		}

		this.findViewById(R.id.top_friends_label).setVisibility(View.VISIBLE);
	}

	/**
	 * Matches by view id among topFriendsViews; an id that is not in the array hides all four
	 * views. Does nothing before setupListView has filled the array.
	 */
	private void showTopFriendsState(int toShow) {
		if (this.topFriendsViews != null && this.getContext() != null) {
			View[] views = this.topFriendsViews;
			int viewCount = views.length;

			for(int index = 0; index < viewCount; ++index) {
				View v = views[index];
				if (v != null) {
					if (v.getId() == toShow) {
						v.setVisibility(View.VISIBLE);
					} else {
						v.setVisibility(View.GONE);
					}
				}
			}
		}

	}

	/**
	 * Opens the leader's profile with a Profile built from the leader id and a localized title.
	 * Request code 199 is also used by openFindFriends.
	 */
	private void openLeaderProfile(JBLeader aLeader, View view) {
		Intent profileIntent = new Intent(this.getContext(), ProfileActivity.class);
		profileIntent.putExtra("profile_key", new Profile(aLeader.item.id, AppState.getLocalizedString(R.string.profile, this.getResources()), -1));
		((Activity)this.getContext()).startActivityForResult(profileIntent, 199);
	}

	private void showInfoDialog(View view) {
		DialogHelper.createImpactDialog(this.getContext()).show();
	}

	private void showNoTopFriends() {
		this.showTopFriendsState(R.id.no_top_friends);
	}

	private void openFindFriends(View view) {
		((Activity)this.getContext()).startActivityForResult(new Intent(this.getContext(), FindFriendsActivity.class), 199);
	}

	/**
	 * The follow prompt appears only when the user follows nobody and the pin has no leaderboard
	 * entries. Otherwise showTopFriends shows the list or the empty state. refreshLeaderboard
	 * calls this on the UI thread.
	 */
	private void showFriendsSection() {
		if (AppState.profile != null && AppState.profile.following.isEmpty() && (this.pin.pinLeaderboard == null || this.pin.pinLeaderboard.isEmpty())) {
			this.showTopFriendsState(R.id.follow_people_button);
			Button followFriendsButton = (Button)this.findViewById(R.id.follow_people_button);
			if (followFriendsButton != null) {
				followFriendsButton.setOnClickListener((view) -> {
					this.openFindFriends(view);
				});
			}

			this.findViewById(R.id.top_friends_label).setVisibility(View.VISIBLE);
		} else {
			this.showTopFriends();
		}

	}

	private void hideYoutubeParent() {
		// 8 is View.GONE.
		this.findViewById(R.id.youtube_parent).setVisibility(8);
	}

	/**
	 * Logs a linkView analytics event with the sponsor id and URL, then hands the URL to whatever
	 * app handles ACTION_VIEW.
	 */
	private void openPinUrl(PinURL pinUrl, View view) {
		EventParams params = new EventParams(this.pin);
		params.addString("sponsor_id", pinUrl.sponsorId);
		params.addString("content_url", pinUrl.url);
		AppState.logAnalytics("linkView", params);
		this.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(pinUrl.url)));
	}

	private void openAllPinLinks(View view) {
		Intent viewAllIntent = new Intent(this.getContext(), AllPinLinksActivity.class);
		// Sends the whole pin, so the next screen can list all of its links.
		viewAllIntent.putExtra("mPinDetailData", this.pin);
		this.getContext().startActivity(viewAllIntent);
	}

	/**
	 * Called from VideoLoadTask.onPostExecute with the parsed API response, and only its first
	 * item is shown. A null or empty result, or a null first item, hides the video section.
	 * Duration, thumbnail and title are each bound only when their nested fields are present.
	 */
	private void setYoutubeWidget(VideoData videoData) throws StringIndexOutOfBoundsException {
		if (videoData != null && videoData.items != null && videoData.items.size() != 0) {
			VideoData.VideoItem firstItem = videoData.items.get(0);
			if (firstItem == null) {
				this.hideYoutubeOnUiThread();
			} else {
				// The loading indicator is shown while the fields are bound and is hidden again
				// further down, within this same call.
				View loadingLayout = this.findViewById(R.id.preview_loading_layout);
				loadingLayout.setVisibility(View.VISIBLE);
				this.findViewById(R.id.preview_layout).setVisibility(View.VISIBLE);
				// The community marker comes from the pin's first YouTube entry, not from the API
				// item.
				PinYouTube pinYouTube = null;
				if (this.pin != null && !this.pin.pinYouTubes.isEmpty()) {
					pinYouTube = this.pin.pinYouTubes.get(0);
				}

				if (firstItem.contentDetails != null && firstItem.contentDetails.duration != null) {
					this.findTextViewById(R.id.video_length).setText(AppUtils.formatVideoDuration((Activity)this.getContext(), firstItem));
					ImageView localView = (ImageView)this.findViewById(R.id.youtube_local_icon);
					if (pinYouTube != null && pinYouTube.community.id != null && !pinYouTube.community.id.isEmpty()) {
						localView.setVisibility(View.VISIBLE);
					}
				}

				DensityImageView previewImage = (DensityImageView)this.findViewById(R.id.youtube_preview);
				if (firstItem.snippet != null && firstItem.snippet.thumbnails != null && firstItem.snippet.thumbnails.high != null) {
					previewImage.loadUrl(firstItem.snippet.thumbnails.high.url, R.drawable.bg_btn_clear);
				}

				loadingLayout.setVisibility(View.GONE);
				if (firstItem.snippet != null && firstItem.snippet.title != null) {
					this.findTextViewById(R.id.video_title).setText(firstItem.snippet.title);
				}

				// The tap target appears only when the item has embed HTML. View all is wired only
				// when the pin has more than one video.
				if (firstItem.player != null && firstItem.player.embedHtml != null) {
					View youtubeLayout = this.findViewById(R.id.youtube_layout);
					if (youtubeLayout != null) {
						youtubeLayout.setVisibility(View.VISIBLE);
						youtubeLayout.setOnClickListener((view) -> {
							this.openYoutubeVideo(firstItem, view);
						});
						if (this.pin.pinYouTubes.size() > 1) {
							this.findViewById(R.id.youtube_view_all).setOnClickListener((view) -> {
								this.openAllVideos(view);
							});
						}

						TextView label = (TextView)this.findViewById(R.id.youtube_label);
						if (label != null) {
							Drawable drawable = AppUtils.tintDrawable(label.getCompoundDrawables()[0], this.getContext(), R.color.ic_dark_inactive);
							label.setCompoundDrawablesWithIntrinsicBounds(drawable, (Drawable)null, (Drawable)null, (Drawable)null);
						}
					}
				}

			}
		} else {
			this.hideYoutubeOnUiThread();
		}
	}

	private void setupTarget(RoundedImageView imageView) {
		new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
				imageView.setImageBitmap(bitmap);
			}

			@Override
			public void onBitmapFailed(Exception e, Drawable errorDrawable) {
			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
			}
		};
	}

	/**
	 * Each extra is added only when present, so VideoActivity may receive neither. The videoView
	 * analytics event is logged after the activity starts, with the item id as content_url.
	 */
	private void openYoutubeVideo(VideoData.VideoItem item, View view) {
		Intent youtubeIntent = new Intent(this.getContext(), VideoActivity.class);
		if (StringUtils.hasText(item.id)) {
			youtubeIntent.putExtra("videoid", item.id);
		}

		// snippet may be missing. setYoutubeWidget binds this click
		// only for items whose player embed HTML is present.
		if (item.snippet != null && StringUtils.hasText(item.snippet.title)) {
			youtubeIntent.putExtra("name", item.snippet.title);
		}

		this.getContext().startActivity(youtubeIntent);
		EventParams params = new EventParams(this.pin);
		params.addString("content_url", item.id);
		AppState.logAnalytics("videoView", params);
	}

	private void openAllVideos(View view) {
		Intent allVideosIntent = new Intent(this.getContext(), AllVideosActivity.class);
		// Sends the whole pin under "mYouTube", so the next screen can list every video.
		allVideosIntent.putExtra("mYouTube", this.pin);
		this.getContext().startActivity(allVideosIntent);
	}

	/**
	 * Needs a pin; the result comes back to the activity under request code 193.
	 */
	private void openShareBuzz(View view) {
		Intent shareBuzzIntent = new Intent(this.getContext(), ShareBuzzActivity.class);
		if (this.pin != null) {
			shareBuzzIntent.putExtra("pin", this.pin);
			((Activity)this.getContext()).startActivityForResult(shareBuzzIntent, 193);
		}

	}

	private void showBonusInfo(String title, String body, View view) {
		DialogHelper.showDialogWithPositive(this.getContext(), title, body, AppState.getLocalizedString(R.string.ok, this.getResources()), null, null);
	}

	/**
	 * Runs only after setupListView, because the friends views must exist to show the loading
	 * state. The response returns through onComplete with this page's request ID.
	 */
	public void requestPinDetails() {
		if (this.isLayoutSetup()) {
			this.pinRequested = true;
			MultipartRequestBuilder pinRequest = ApiRequests.getPin(this.pin.id, this.getRequestID());
			AppState.getRequestManager().getWithCallback(pinRequest, (Activity) this.getContext(), this);
			this.showTopFriendsState(R.id.top_friends_loading);
		}
	}

	@Override
	public void setupListView() {
		// Guarded so the layout is built once. The first call removes the spinner the constructor
		// may have added.
		if (!this.isLayoutSetup()) {
			this.removeAllViews();
			this.addView(inflate(this.getContext(), R.layout.buzz_detail_page, null));
			this.backgroundView = this.findViewById(R.id.pin_background);
			this.toolbarScrollView = (ToolbarScrollView)this.findViewById(R.id.bonus_scrollview);
			this.bonusScroll = (HorizontalScrollView)this.findViewById(R.id.pin_bonus_scroll_container);
			this.coverPhoto = (DensityImageView)this.findViewById(R.id.pin_cover_photo);
			// Darkens the cover photo by multiplying it with overlayColor.
			this.coverPhoto.setColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);
			this.pinView = (PinView)this.findViewById(R.id.pin_item);
			this.impactConversionContainer = (ImpactConversionContainerPage)this.findViewById(R.id.impact_conversion_container_page);
			this.buzzButton = this.findButtonById(R.id.buzz_button);
			this.buzzButton.setText(AppState.getString(R.string.buzz, this.getContext()));
			TextView noPinBuzzes = (TextView)this.findViewById(R.id.no_friend_buzzes);
			noPinBuzzes.setText(AppState.getString(R.string.no_friend_buzzes, this.getContext()));
			// Needs backgroundView, pinView and coverPhoto assigned above, so it must stay after
			// those lookups.
			this.setupSharedElementTransition();
			this.topFriendsViews = new View[]{this.findViewById(R.id.follow_people_button), this.findViewById(R.id.top_friends_loading), this.findViewById(R.id.top_friends_container), this.findViewById(R.id.no_top_friends)};
			this.findTextViewById(R.id.pin_title).setText(this.pin.name);
			// The screen width is used as the header size in pixels.
			int headerHeight = this.getResources().getDisplayMetrics().widthPixels;
			// API 21 and later use the cropped variant; older versions use the plain sized load.
			if (Build.VERSION.SDK_INT >= 21) {
				this.coverPhoto.setCroppedImageFromSize(this.pin.headlinePhoto, R.drawable.base_icon_mosaic, headerHeight, true);
			} else {
				this.coverPhoto.setImageFromSizeWithOptions(this.pin.headlinePhoto, R.drawable.base_icon_mosaic, headerHeight, true);
			}

			this.pinView.pinIcon.setPinImageFromSizes(this.pin.imageSizes);
			this.pinView.setRingProgress(this.pin);
			this.pinView.setVisibility(View.VISIBLE);
			this.pinView.pinIcon.setAlpha(1.0F);
			SponsorBanner.bindSponsor(this.pin, this.pinView.sponsorImage, (BaseActivity)this.getContext());
			// An eligible pin gets a working buzz button. Otherwise the button shows the short
			// reason, is disabled and gets the inactive tint.
			if (this.pin.eligibility.eligible) {
				this.buzzButton.setOnClickListener((view) -> {
					this.openShareBuzz(view);
				});
				Drawable buzzDrawable = AppUtils.tintDrawable(this.buzzButton.getCompoundDrawables()[0], this.getContext(), R.color.ic_light);
				this.buzzButton.setCompoundDrawablesWithIntrinsicBounds(buzzDrawable, (Drawable)null, (Drawable)null, (Drawable)null);
			} else {
				this.buzzButton.setText(this.pin.eligibility.shortReason);
				this.buzzButton.setEnabled(false);
				Drawable buzzDrawable = AppUtils.tintDrawable(this.buzzButton.getCompoundDrawables()[0], this.getContext(), R.color.ic_light_inactive);
				this.buzzButton.setCompoundDrawablesWithIntrinsicBounds(buzzDrawable, (Drawable)null, (Drawable)null, (Drawable)null);
			}

			Toolbar toolbar = (Toolbar)((Activity)this.getContext()).findViewById(R.id.toolbar);
			if (toolbar != null) {
				this.toolbarScrollView.setToolbar(toolbar);
			}

			// Only when no page change has happened does this page start with the toolbar fade
			// selected; other pages are selected later in refreshView.
			if (this.getContext() instanceof PinDetailActivity && !((PinDetailActivity)this.getContext()).pageChanged) {
				this.toolbarScrollView.setIsSelected(true);
			}

			int i;
			// Only the first TextView child of the toolbar fades with scrolling.
			if (toolbar != null) {
				for(i = 0; i < toolbar.getChildCount(); ++i) {
					if (toolbar.getChildAt(i) != null && toolbar.getChildAt(i) instanceof TextView) {
						this.toolbarScrollView.addFadingView(toolbar.getChildAt(i));
						break;
					}
				}

				// A primary-coloured strip of toolbar height is pinned to the page's top left
				// (rules 9 and 10 are ALIGN_PARENT_LEFT and ALIGN_PARENT_TOP). It starts at the
				// toolbar's alpha and fades along with it.
				View headerBackground = new View(this.getContext());
				headerBackground.setBackgroundColor(this.getResources().getColor(R.color.primaryColor));
				headerBackground.setAlpha(toolbar.getAlpha());
				headerBackground.setMinimumHeight(AppUtils.getToolbarHeight(this.getContext()));
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
				params.addRule(9, -1);
				params.addRule(10, -1);
				params.height = AppUtils.getToolbarHeight(this.getContext());
				this.addView(headerBackground, params);
				this.toolbarScrollView.addFadingView(headerBackground);
			}

			// The buzz onboarding overlay keeps showing until the onboarding_buzz_pin preference
			// is true; nothing here sets that preference.
			if (!AppState.getPrefs().getBoolean("onboarding_buzz_pin", false)) {
				ShapeStyle drawableStyle = new ShapeStyle("onboarding_buzz_pin", "round_rect", 12.0F, AppState.getLocalizedString(R.string.onboarding_buzz_pin, this.getResources()));
				drawableStyle.setPadding(8);
				OverlayActivity.show((Activity)this.getContext(), this.buzzButton, drawableStyle);
			}

			// A pin below full visibility hides the details and shows the private overlay instead.
			if (this.pin.maxVisibilityLevel != null && this.pin.maxVisibilityLevel.equals("full")) {
				TextView descriptionText = this.findTextViewById(R.id.buzz_description);
				descriptionText.setText(Html.fromHtml(this.pin.description));
				TextView bonusPointsText = (TextView)this.findViewById(R.id.bonus_points_text);
				if (bonusPointsText != null) {
					Drawable additionalDrawable = AppUtils.tintDrawable(bonusPointsText.getCompoundDrawables()[0], this.getContext(), R.color.ic_dark_inactive);
					bonusPointsText.setCompoundDrawablesWithIntrinsicBounds(additionalDrawable, (Drawable)null, (Drawable)null, (Drawable)null);
				}

				TextView topFriendsText = (TextView)this.findViewById(R.id.top_followers_text);
				if (topFriendsText != null) {
					Drawable additionalDrawable = AppUtils.tintDrawable(topFriendsText.getCompoundDrawables()[0], this.getContext(), R.color.ic_dark_inactive);
					topFriendsText.setCompoundDrawablesWithIntrinsicBounds(additionalDrawable, (Drawable)null, (Drawable)null, (Drawable)null);
				}

				ArrayList<Challenge> currentChallenges = ChallengeDataManager.activeChallengesForPinId(this.pin.id);
				if (currentChallenges != null && currentChallenges.size() > 0) {
					this.findViewById(R.id.challenge_indicator_container).setVisibility(View.VISIBLE);
					LayoutInflater challengePicInflater = (LayoutInflater)this.getContext().getSystemService("layout_inflater");
					// The negative spacing makes each indicator after the first overlap the one
					// before it by 8 dp.
					int indicatorSpacing = AppUtils.dpToPx(-8.0F, this.getResources().getDisplayMetrics());
					int indicatorSize = AppUtils.dpToPx(24.0F, this.getResources().getDisplayMetrics());
					i = 0;
					LinearLayout indicatorContainer = (LinearLayout)this.findViewById(R.id.challenge_indicator_container);
					TextView indicatorTitle = (TextView)this.findViewById(R.id.challenge_indicators_title);
					TextView indicatorSubTitle = (TextView)this.findViewById(R.id.challenge_indicators_subtext);
					// With three challenges, the first name is followed by the plural string for 2
					// others. With two, the other string is used with count 1. With one, only the
					// name is shown.
					if (currentChallenges.size() > 1) {
						indicatorSubTitle.setText(R.string.action_counts_toward_challenges);
						String title = currentChallenges.get(0).name;
						if (currentChallenges.size() > 2) {
							indicatorTitle.setText(title.concat(" ").concat(AppState.getPluralString(R.string.multiple_challenges_on_action_plural, currentChallenges.size() - 1, this.getContext())));
						} else {
							indicatorTitle.setText(title.concat(" ").concat(AppState.getPluralString(R.string.multiple_challenges_on_action, currentChallenges.size() - 1, this.getContext())));
						}
					} else {
						indicatorSubTitle.setText(R.string.action_counts_toward_challenge);
						indicatorTitle.setText(currentChallenges.get(0).name);
					}

					for(Iterator challengeIterator = currentChallenges.iterator(); challengeIterator.hasNext(); ++i) {
						Challenge challenge = (Challenge)challengeIterator.next();
						View challengeView = challengePicInflater.inflate(R.layout.profile_pic_challenge, indicatorContainer, false);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(indicatorSize, -1);
						// The first icon keeps no left margin. i counts the icons already added,
						// so each one is inserted at the end.
						if (i > 0) {
							layoutParams.setMargins(indicatorSpacing, 0, 0, 0);
						}

						challengeView.setLayoutParams(layoutParams);
						((ChallengePicImageView)challengeView.findViewById(R.id.rounded_challenge_icon)).loadImage(challenge.imageSizes, R.drawable.content_pic_challenge, indicatorSize);
						indicatorContainer.addView(challengeView, i);
					}
				} else {
					this.findViewById(R.id.challenge_indicator_container).setVisibility(GONE);
				}
			} else {
				this.findViewById(R.id.pin_detail_container).setVisibility(GONE);
				this.findViewById(R.id.private_pin_overlay).setVisibility(View.VISIBLE);
			}

			// Marks the layout as ready, which enables requestPinDetails and stops later rebuilds.
			this.setIsLayoutSetup(true);
		}
	}

	/**
	 * Updates the ring only when the response has a record for mPinID in its first user's pins.
	 * The ring is then drawn from the Pin held in AppState.newGameData, not from that record.
	 */
	public void updatePinProgress(BuzzResponse aResponse) {
		if (aResponse != null && aResponse.response != null && aResponse.response.users != null && !aResponse.response.users.isEmpty() && !aResponse.mPinID.isEmpty() && aResponse.response.users.get(0).pins != null) {
			GameRecord aRecord = aResponse.response.users.get(0).pins.get(aResponse.mPinID);
			if (aRecord != null && AppState.newGameData != null) {
				Pin aPin = AppState.newGameData.getPinFromId(aResponse.mPinID);
				if (aPin != null) {
					this.pinView.setRingProgress(aPin);
				}
			}
		}

	}

	public Pin getPin() {
		return this.pin;
	}

	/**
	 * Called on the UI thread after the pin refresh. Conversions are looked up only when AppState
	 * has some; without them, or without impact stat types, the stats section is hidden.
	 */
	public void showImpactStats() {
		ArrayList<ImpactConversion> impactConversions = new ArrayList<>();
		if (AppState.impactConversions != null && !AppState.impactConversions.isEmpty()) {
			impactConversions = ImpactConversion.conversionsForImpactStats(this.pin.yearlyImpactStats, AppState.impactConversions);
		}

		// Default source title, kept when no impact value is above zero.
		String conversionSourceTitle = AppState.getLocalizedString(R.string.water, this.getResources());
		if (this.pin != null && this.pin.yearlyImpactStats != null && this.pin.yearlyImpactStats.impactStatTypes != null && !this.pin.yearlyImpactStats.impactStatTypes.isEmpty() && impactConversions != null && !impactConversions.isEmpty()) {
			ArrayList<ImpactStatType> mImpacts = this.pin.yearlyImpactStats.impactStatTypes;
			float biggestValue = 0.0F;
			Iterator impactIterator = this.pin.yearlyImpactStats.impactStatTypes.iterator();

			ImpactStatType impact;
			// The impact type with the largest value is used as the conversion source
			while(impactIterator.hasNext()) {
				impact = (ImpactStatType)impactIterator.next();
				// The strict comparison keeps the first of equal values: energy 5, water 12,
				// carbon 12 selects water.
				if (impact.value > biggestValue) {
					biggestValue = impact.value;
					conversionSourceTitle = impact.impactType;
				}
			}

			this.impactConversionContainer.setPinSource(this.pin, AppState.getLocalizedString(R.string.pin, this.getResources()), conversionSourceTitle);
			this.impactConversionContainer.refreshConversions();
			// The section is shown only when there is an info message and the container produced
			// at least one conversion.
			if (this.pin.yearlyImpactStats != null && !this.pin.yearlyImpactStats.infoMessage.isEmpty() && this.impactConversionContainer.getImpactConversionsCount() > 0) {
				this.findViewById(R.id.stats_layout).setVisibility(View.VISIBLE);
				TextView spinnerHeader = (TextView)this.findViewById(R.id.impact_label_text);
				if (spinnerHeader != null) {
					Drawable drawable = AppUtils.tintDrawable(spinnerHeader.getCompoundDrawables()[0], this.getContext(), R.color.ic_dark_inactive);
					spinnerHeader.setCompoundDrawablesWithIntrinsicBounds(drawable, (Drawable)null, (Drawable)null, (Drawable)null);
				}

				View conversionSpinner = this.findViewById(R.id.impact_conversion_view_pager);
				if (conversionSpinner != null) {
					// Sets 52 dp of padding on the left and 12 dp on the right of the conversion
					// pager, keeping its top and bottom padding.
					conversionSpinner.setPadding((int)AppUtils.dpToPx(52.0F), conversionSpinner.getPaddingTop(), (int)AppUtils.dpToPx(12.0F), conversionSpinner.getPaddingBottom());
				}

				StringBuilder impactStatsText = new StringBuilder(System.getProperty("line.separator"));
				if (this.pin.yearlyImpactStats != null && this.pin.yearlyImpactStats.impactStatTypes != null) {
					impactIterator = this.pin.yearlyImpactStats.impactStatTypes.iterator();

					while(impactIterator.hasNext()) {
						impact = (ImpactStatType)impactIterator.next();
						Quantity totalAmount = AppUtils.toMeasuredValue(impact.getQuantity());
						ImpactUnit amountUnit = new ImpactUnit(totalAmount.getUnit());
						if (Math.round(totalAmount.getValue().doubleValue()) > 0L) {
							long amount = Math.round(totalAmount.getValue().doubleValue());
							String amountString = amountUnit.getShortDisplayName(totalAmount.getValue());
							impactStatsText.append(amount).append(" ").append(amountString)
									.append(" ").append(AppState.getLocalizedString(R.string.of, this.getResources()))
									.append(System.getProperty("line.separator"));
						}
					}
				}

				impactStatsText.append(System.getProperty("line.separator"));
				String dialogString = this.pin.yearlyImpactStats.infoMessage;
				Button infoButton = this.findButtonById(R.id.spinner_info);
				// The info button opens the general impact dialog.
				infoButton.setOnClickListener((v) -> {
					this.showInfoDialog(v);
				});
			}
		} else {
			this.findViewById(R.id.stats_layout).setVisibility(GONE);
		}

	}

	@Override
	public void onComplete(int RequestID, String callbackResult) {
		// Pin detail request IDs are offset by the page position
		if (RequestID >= 4832) {
			RequestID = 4832;
		}

		// Both handled cases parse on a background thread through an AsyncTask. Any other ID only
		// reaches super.onComplete, which gets the folded ID.
		switch(RequestID) {
			case 583:
				(new PinDetailPage.VideoLoadTask(callbackResult)).execute(new Boolean[0]);
				break;
			case 4832:
				(new PinFinishedTask(this, callbackResult)).execute(new Boolean[0]);
		}

		super.onComplete(RequestID, callbackResult);
	}

	@Override
	public void onError(int RequestID, String callbackResult, String err) {
		// Uses the same folding as onComplete. A failed pin request replaces the loading state
		// with the empty friends state, and a failed 583 request hides the video section.
		// super.onError is not called.
		if (RequestID >= 4832) {
			RequestID = 4832;
		}

		switch(RequestID) {
			case 583:
				((Activity)this.getContext()).runOnUiThread(() -> this.hideYoutubeOnUiThread());
				AppState.logDebug(err);
				break;
			case 4832:
				((Activity)this.getContext()).runOnUiThread(() -> this.showNoTopFriends());
		}

	}

	/**
	 * Stops this page's scroll view from driving the toolbar fade. Does nothing before
	 * setupListView has run.
	 */
	public void deselectToolbar() {
		if (this.toolbarScrollView != null) {
			this.toolbarScrollView.setIsSelected(false);
		}

	}

	/**
	 * Builds the layout and sends the pin request if the constructor deferred them. It then makes
	 * this page drive the toolbar fade and re-applies the fade.
	 */
	public void refreshView() {
		this.setupListView();
		if (!this.pinRequested) {
			this.requestPinDetails();
		}

		if (this.toolbarScrollView != null) {
			this.toolbarScrollView.setIsSelected(true);
			this.toolbarScrollView.refreshFade();
		}

	}

	/**
	 * Runs only when the refreshed pin carries a leaderboard, even an empty one; the section is
	 * updated on the UI thread.
	 */
	public void refreshLeaderboard() {
		if (this.pin.pinLeaderboard != null) {
			((Activity)this.getContext()).runOnUiThread(() -> this.showFriendsSection());
		}

	}

	/**
	 * Decides in the background whether the pin's first YouTube entry can be shown and, if so,
	 * starts the video API request, whose result returns through videoListener. onPostExecute then
	 * shows or hides the section.
	 */
	class YouTubePreviewTask extends AsyncTask<View, Void, Object> {
		private boolean noVideo = false;
		private boolean singleVideo = false;
		private String apiKey = "";
		private final RequestCallback videoListener;

		public YouTubePreviewTask(RequestCallback videoListener, String apiKey) {
			this.videoListener = videoListener;
			this.apiKey = apiKey;
		}

		@Override
		protected Object doInBackground(View... params) {
			// noVideo is set when the list is null or empty, when the first entry lacks a video
			// ID, or when no request could be built.
			if (pin.pinYouTubes != null && pin.pinYouTubes.size() > 0) {
				PinYouTube pinYouTube = pin.pinYouTubes.get(0);
				if (pinYouTube != null && pinYouTube.videoID != null) {
					MultipartRequestBuilder videoRequest = ApiRequests.getYoutubeVideo(pinYouTube.videoID, this.apiKey);
					if (videoRequest != null) {
						AppState.getRequestManager().getInBackground(this.videoListener, videoRequest);
					} else {
						this.noVideo = true;
					}
				} else {
					this.noVideo = true;
				}

				// singleVideo depends only on the entry count, even when no request was sent.
				if (pin.pinYouTubes.size() <= 1) {
					this.singleVideo = true;
				}
			} else {
				this.noVideo = true;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Object params) {
			if (this.noVideo) {
				hideYoutubeOnUiThread();
			} else {
				findViewById(R.id.youtube_parent).setVisibility(View.VISIBLE);
			}

			if (this.singleVideo) {
				// 4 is View.INVISIBLE, so View all keeps its space but cannot be seen.
				findViewById(R.id.youtube_view_all).setVisibility(4);
			}

		}
	}

	/**
	 * Fills the preview fields of every link after the first, then enables View all. It runs off
	 * the UI thread and writes directly into the pin's PinURL objects.
	 */
	private class ExtraPinUrlPreviewTask extends AsyncTask<Boolean, Void, Object> {
		private int imageDensity;

		public ExtraPinUrlPreviewTask(int imageDensity) {
			this.imageDensity = imageDensity;
		}

		@Override
		protected Object doInBackground(Boolean... params) {
			if (pin != null && pin.pinURLs != null) {
				// Starts at 1 because FirstPinUrlPreviewTask prepares the first link.
				for(int i = 1; i < pin.pinURLs.size(); ++i) {
					PinURL pinUrl = !pin.pinURLs.isEmpty() ? pin.pinURLs.get(i) : null;
					if (pinUrl != null && pinUrl.url != null) {
						// A missing name becomes an empty string, and an empty description falls
						// back to the link's URL.
						String linkTitle = StringUtils.hasText(pinUrl.name) ? pinUrl.name : "";
						String subtitle = StringUtils.hasText(pinUrl.description) ? pinUrl.description : "";
						String imageURL = "";
						if (!pinUrl.imageSizes.isEmpty()) {
							imageURL = ImageSize.getDensityUrl(pinUrl.imageSizes, this.imageDensity);
						}

						if (subtitle.isEmpty()) {
							subtitle = pinUrl.url;
						}

						pinUrl.linkPageTitle = linkTitle;
						pinUrl.linkPageDescription = subtitle;
						pinUrl.linkPageImage = imageURL;
					}
				}

				return true;
			} else {
				return true;
			}
		}

		@Override
		protected void onPostExecute(Object params) {
			enableViewAllLinks();
		}
	}

	/**
	 * Prepares the first link's preview fields off the UI thread, then calls showPinUrls on it.
	 */
	class FirstPinUrlPreviewTask extends AsyncTask<Boolean, Void, Object> {
		private ArrayList<PinURL> pinUrls = new ArrayList();
		private int imageDensity;

		public FirstPinUrlPreviewTask(ArrayList<PinURL> pinUrls, int imageDensity) {
			if (pinUrls != null) {
				this.pinUrls = pinUrls;
			}

			this.imageDensity = imageDensity;
		}

		@Override
		protected Object doInBackground(Boolean... params) {
			// The work is skipped when saved links exist, because PinRefreshTask has already put
			// them back on the pin and their preview fields may already be filled. showPinUrls
			// still runs either way.
			if (this.pinUrls.isEmpty()) {
				PinURL pinUrl = pin.pinURLs != null && !pin.pinURLs.isEmpty() ? pin.pinURLs.get(0) : null;
				if (pinUrl != null && pinUrl.url != null) {
					String linkTitle = StringUtils.hasText(pinUrl.name) ? pinUrl.name : "";
					String subtitle = StringUtils.hasText(pinUrl.description) ? pinUrl.description : "";
					String imageURL = "";
					if (!pinUrl.imageSizes.isEmpty()) {
						imageURL = ImageSize.getDensityUrl(pinUrl.imageSizes, this.imageDensity);
					}

					// For example, a link with a name but no description shows that name as its
					// title and its URL as its description.
					if (subtitle.isEmpty()) {
						subtitle = pinUrl.url;
					}

					pinUrl.linkPageTitle = linkTitle;
					pinUrl.linkPageDescription = subtitle;
					pinUrl.linkPageImage = imageURL;
				}

				return true;
			} else {
				return true;
			}
		}

		@Override
		protected void onPostExecute(Object params) {
			showPinUrls();
		}
	}

	/**
	 * Base for handling the pin detail response. The constructor argument is JSON text, which is
	 * parsed off the UI thread into a Pin wrapper. A subclass supplies onEvent, which is called
	 * with "pin_finished" when the pin is fully visible.
	 */
	abstract class PinRefreshTask extends AsyncTask<Boolean, Void, Object> implements EventCallback {
		private String pinId;

		public PinRefreshTask(String pinId) {
			this.pinId = pinId;
		}

		@Override
		protected Object doInBackground(Boolean... params) {
			Pin refreshPin = (Pin)AppUtils.parseJson(Pin.class, this.pinId, false);
			// A null parse or an empty pins list leaves pin and savedPinUrls unchanged.
			if (refreshPin != null && !refreshPin.response.pins.isEmpty()) {
				ArrayList<PinURL> oldUrls = new ArrayList();
				if (pin != null && !pin.pinURLs.isEmpty()) {
					oldUrls = pin.pinURLs;
				}

				// The old link list, when it is not empty, is kept in savedPinUrls so
				// onPostExecute can put it back on the new pin.
				pin = refreshPin.response.pins.get(0);
				savedPinUrls = oldUrls;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Object params) {
			// Runs on the UI thread. Only a fully visible pin gets its old links restored and the
			// follow-up work; otherwise the private overlay replaces the details.
			if (pin.maxVisibilityLevel != null && pin.maxVisibilityLevel.equals("full")) {
				if (!savedPinUrls.isEmpty()) {
					pin.pinURLs = savedPinUrls;
				}

				this.onEvent("pin_finished");
			} else {
				findViewById(R.id.pin_detail_container).setVisibility(GONE);
				findViewById(R.id.private_pin_overlay).setVisibility(View.VISIBLE);
			}

			pinView.setRingProgress(pin);
			if (pin.headlinePhoto != null && pin.headlinePhoto.photoAuthorName != null) {
				String headlinePhotoMessage = AppState.getLocalizedString(R.string.copyright, getResources()) + pin.headlinePhoto.photoAuthorName;
				findTextViewById(R.id.photoAuthorText).setText(headlinePhotoMessage);
			}

		}
	}

	/**
	 * Parses the video API response off the UI thread and passes it to setYoutubeWidget. A result
	 * that is not VideoData is ignored, leaving the section as it was.
	 */
	private class VideoLoadTask extends AsyncTask<Boolean, Void, Object> {
		private final String videoJson;

		public VideoLoadTask(String videoJson) {
			this.videoJson = videoJson;
		}

		@Override
		protected Object doInBackground(Boolean... params) {
			return AppUtils.parseJson(VideoData.class, this.videoJson, true);
		}

		@Override
		protected void onPostExecute(Object params) {
			if (params instanceof VideoData) {
				setYoutubeWidget((VideoData)params);
			}

		}
	}
}
