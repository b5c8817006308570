package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Badge;
import com.lanretro.joulebug.data.BadgeRecord;
import com.lanretro.joulebug.data.BasicContent;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.data.LegacyResponse;
import com.lanretro.joulebug.data.Medal;
import com.lanretro.joulebug.ui.DensityImageView;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import app.dialog.DialogHelper;

import api.ApiRequests;
import api.MultipartRequestBuilder;
import api.RequestCallback;

import app.main.AppState;
import app.main.AppUtils;

import util.StringUtils;

/**
 * This activity is used to show a full screen view of either a Badge or a Medal.
 *
 * When used for Badge view, we will handle redemption logic.
 * When used for Medal view, we will show how many times the medal was earned.
 */

public class TrophyCaseFullViewActivity extends BaseActivity {

  /* Instance Variables */

  private boolean isMedal;

  /**
   * Either a Badge or a Medal, chosen in loadContent; isMedal is set to match.
   */
  private BasicContent content;

  private DensityImageView badgeImage;
  private TextView titleView;
  private TextView descriptionView;
  private TextView multiplierView;
  private Button redeemButton;
  private TextView redeemedAtView;

  @Override
  @SuppressLint("MissingSuperCall")
  protected void onCreate(Bundle savedInstanceState) {
    super.setupActivity(savedInstanceState, true, R.layout.activity_full_screen_badge, R.menu.activity_pin_detail);

    badgeImage = findViewById(R.id.fullscreen_badge_image);
    titleView = findTextView(R.id.fullscreen_title);
    descriptionView = findTextView(R.id.fullscreen_description);
    multiplierView = findTextView(R.id.multiplier_text);
    redeemButton = findViewById(R.id.fullscreen_redeem);
    redeemedAtView = findViewById(R.id.fullscreen_redeemed_at);

    // Only these two views are switched between; the badge view is shown first while content
    // loads.
    visibleViewIds = new int[] { R.id.fullscreen_badge_view, R.id.progress_layout };
    displayViewAndHideOthers(R.id.fullscreen_badge_view);
  }

  /**
   * Redeems a badge.
   *
   * Makes a request to the server, marks the record as redeemed and saves the profile locally.
   *
   * @param badge the badge to redeem
   * @param badgeRecord the user's record of the badge
   * @param dialogInterface the confirmation dialog
   * @param index index of the tapped dialog button
   */
  private void redeemBadge(final Badge badge, final BadgeRecord badgeRecord,
      final DialogInterface dialogInterface, int index) {

    dialogInterface.cancel();
    progressDialog = DialogHelper.showProgressDialog(AppState.getLocalizedString(R.string.loading, getResources()), this);

    MultipartRequestBuilder builder = ApiRequests.redeemBadge(badge.id);
    AppState.getRequestManager().postWithCallback(builder, this, new RequestCallback() {
      @Override public void onComplete(int reqCode, String response) {
        // Callbacks may run off the main thread, so UI changes are posted to it.
        runOnUiThread(() -> onRedeemSuccess(badgeRecord, badge));
      }

      @Override
      public void onError(int reqCode, String error, String message) {
        runOnUiThread(this::onRedeemFailure);
        // The error body is parsed as a LegacyResponse and its meta message is shown; a body
        // without that shape falls back to the callback's message.
        String errorMessage = message;
        try {
          LegacyResponse errorResponse = new Gson().fromJson(error, LegacyResponse.class);
          if (errorResponse != null && errorResponse.meta != null) {
            errorMessage = errorResponse.meta.message;
          }
        } catch (JsonParseException e) {
          AppState.logDebug("Unable to parse redeem error body");
        }
        DialogHelper.showDialogWithPositive(TrophyCaseFullViewActivity.this, AppState.getLocalizedString(R.string.timeout, getResources()), errorMessage, "Ok", null, null);
      }

      private void onRedeemSuccess(BadgeRecord badgeRecord, Badge badge) {
        // The record is marked redeemed and the profile saved to profile.json before the UI
        // changes, so the local copy matches the server.
        badgeRecord.redeem();
        AppUtils.writeCacheFile(AppState.profile.toString(), "profile.json");
        showRedeemed(badge, badgeRecord);
        progressDialog.dismiss();
      }

      private void onRedeemFailure() {
        progressDialog.dismiss();
      }
    });
  }

  /**
   * Cancels the dialog.
   *
   * @param dialogInterface the dialog to cancel
   * @param which index of the tapped dialog button
   */
  private static void cancelDialog(DialogInterface dialogInterface, int which) {
    dialogInterface.cancel();
  }

  /**
   * Confirms if the user wants to redeem a badge.
   *
   * @param v A button view
   */
  private void confirmRedeem(final Badge badge, DialogInterface.OnClickListener redeemListener, View v) {
    DialogHelper.showDialogWithPositive(this, badge.modalTitle, badge.modalDescription, badge.modalConfirmText, redeemListener, TrophyCaseFullViewActivity::cancelDialog);
  }

  /**
   * Shares a badge by sharing its name and content URL.
   *
   * @param item the share button that was tapped
   * @return always false
   */
  private boolean shareBadge(MenuItem item) {
    // Always returns false, so other menu handling still receives the click.
    if (item != null && item.getItemId() == R.id.share_pin_detail) {
      Intent share = new Intent();
      if (content instanceof Badge) {
        String contentText = AppState.formatString(R.string.share_badge_message, getResources(),
            new Pair<>("BADGE_NAME", content.name),
            new Pair<>("BADGE_URL", ((Badge)content).contentURL),
            new Pair<>("APP_NAME", (AppState.getLocalizedString(R.string.app_name, getResources())))
        );

        share.putExtra(Intent.EXTRA_TEXT, contentText);
        share.setAction(Intent.ACTION_SEND);
        share.setType("text/plain");
        startActivity(share);
      }
    }
    return false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Handle the share icon
    if (menu.findItem(R.id.share_pin_detail) != null) {
      menu.findItem(R.id.share_pin_detail).setVisible(!isMedal);
    }
    return super.onPrepareOptionsMenu(menu);
  }


  /**
   * Loads content that should be shown in the view.
   *
   * Will pass along either a medal or badge to be used.
   */
  private void loadContent() {

    if (getIntent() == null)
      return;

    Intent intent = getIntent();

    String badgeID;
    // A deep-link badge ID wins over the badgeID extra; any ID wins over a serialized badge, which
    // wins over a medal.
    DeepLink link = DeepLink.extractID(this, "badges");
    if (link != null && StringUtils.hasText(link.getId())) {
      badgeID = link.getId();
    } else {
      badgeID = getIntent().getStringExtra("badgeID");
    }
    Badge badge = (Badge) intent.getSerializableExtra("badge");
    Medal medal = (Medal) intent.getSerializableExtra("medal");
    boolean isOwnContent = intent.getBooleanExtra("is_own_content", false);

    if (StringUtils.isNotEmpty(badgeID)) {
      // The badge is looked up locally by ID; when it is not found, content keeps its earlier
      // value or stays null.
      badge = AppState.findBadge(badgeID);
      if (badge != null) {
        content = badge;
        isMedal = false;
      } else {
        AppState.logDebug("Unable to get badge from badgeID + JBApp.mBadges");
      }
    } else if (badge != null) {
      content = badge;
      isMedal = false;
    } else if (medal != null) {
      content = medal;
      isMedal = true;
    }

    if (content != null) {

      // Get the display metrics so we can see the max width
      DisplayMetrics dm = getResources().getDisplayMetrics();
      // The image width is the screen width minus 128dp of margin; e.g. 1080px at 3x density gives
      // 1080 − 384 = 696px.
      int fullScreenImageWidth = dm.widthPixels - AppUtils.dpToPx(128f, dm);

      // Set the common text for all badges/medals
      descriptionView.setText(content.description);


      // Image and Medal Specific Info
      if (content instanceof Medal) {
        badgeImage.setImageFromSizes(content.imageSizes, R.drawable.content_medal, fullScreenImageWidth);

        Medal medalWrapper = (Medal)content;
        // The multiplier is shown only for medals earned more than once; a single medal hides it
        // while keeping its space.
        if (medalWrapper.numberEarned > 1) {
          multiplierView.setVisibility(View.VISIBLE);
          multiplierView.setText(String.format(AppState.getLocalizedString(R.string.medal_multiplier, getResources()), medalWrapper.numberEarned));
        } else {
          multiplierView.setVisibility(View.INVISIBLE);
        }

      } else {
        badgeImage.setImageFromSizes(
            content.imageSizes, R.drawable.content_badge_unearned, fullScreenImageWidth
        );
      }

      // Badge Specific Info (Title and Redeem)
      if (content instanceof Badge) {
        if (!TextUtils.isEmpty(content.name)) {
          titleView.setVisibility(View.VISIBLE);
          titleView.setText(content.name);
        }
        updateRedeemState(isOwnContent);
      }
      bindShareMenu();

      if (getSupportActionBar() != null) {
        getSupportActionBar().setTitle(content.name);
      }
    } else {
      AppState.logDebug("Full Screen Content was null!");
    }
  }

  /**
   * shareItem is read without a null check, so the menu must already be created when this
   * runs.
   */
  private void bindShareMenu() {
    if (!isMedal) {
      shareItem.setOnMenuItemClickListener(this::shareBadge);
    }
  }

  /**
   * Updates badge redeem state to show the button and if it was redeemed or not.
   */
  public void updateRedeemState(boolean isOwnContent) {
    // Different redemption stages
    if (isOwnContent) {
      if (AppState.profile != null) {
        Badge badge = (Badge) content;
        BadgeRecord badgeRecord = AppState.profile.badges.get(badge.id);
        if (badgeRecord != null) {
          if (!TextUtils.isEmpty(badge.preRedemptionText)
              && !TextUtils.isEmpty(badge.postRedemptionText)) {
            // Show the redemption button regardless
            redeemButton.setVisibility(View.VISIBLE);
            // If it has not been redeemed yet
            if (!badgeRecord.isRedeemed()) {
              // Set up button
              redeemButton.setText(badge.preRedemptionText);
              redeemButton.setEnabled(true);
              setupRedeemButton(badge, badgeRecord);
            } else {
              showRedeemed(badge, badgeRecord);
            }
          }
        }
      }
    }
  }

  /**
   * Shows that the badge was redeemed.
   */
  public void showRedeemed(Badge badge, BadgeRecord record) {
    redeemButton.setEnabled(false);
    redeemButton.setText(badge.postRedemptionText);
    redeemButton.setOnClickListener(null);

    // Show the "Redeemed at" date
    redeemedAtView.setVisibility(View.VISIBLE);
    String redeemedAtTemplate = AppState.getLocalizedString(R.string.redeemed, getResources());
    // The pattern "H:m" does not zero-pad, e.g. 9:05 shows as "9:5".
    String readableStartDate = AppUtils.formatDate(record.getRedeemedAt(), "M/d/yy H:m");
    redeemedAtView.setText(redeemedAtTemplate.replace("REDEMPTION_DATE", readableStartDate));
  }

  /**
   * Sets up the redeem button with the correct click listener.
   */
  public void setupRedeemButton(Badge badge, BadgeRecord badgeRecord) {
    DialogInterface.OnClickListener redeemDialogListener = (dialog, which)
        -> redeemBadge(badge, badgeRecord, dialog, which);
    redeemButton.setOnClickListener(view -> confirmRedeem(badge, redeemDialogListener, view));
  }

  @Override
  protected void onResume() {
    // Content is reloaded on every resume, so changes made elsewhere (such as a redemption) show
    // up when returning.
    this.loadContent();
    super.onResume();
  }
}
