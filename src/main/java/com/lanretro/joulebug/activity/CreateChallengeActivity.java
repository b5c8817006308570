/*
 * Lets the user give a challenge a name, a length and an optional cover photo, then hands these to
 * the challenge review screen. The name watcher and the three duration buttons each set a flag,
 * and only when both flags are set is the review row highlighted and able to open the review
 * screen. Each duration button stores a day count and a fixed group id and leaves only itself
 * activated. A picked photo returns through onActivityResult, goes through the crop helper, and is
 * kept only if it is at least 800 wide and 500 high; otherwise an error dialog shows.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.main.AppState;
import androidx.core.content.ContextCompat;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.ui.RoundedImageView;
import com.lanretro.joulebug.utils.cropimage.CropImageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A class representing the challenge creation screen
 */
public class CreateChallengeActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton oneDayButton; //button with oneDay
    private ImageButton fiveDayButton; //button with fiveDay
    private ImageButton sevenDayButton; //button with sevenDay
    private AppCompatEditText challengeNameInput; //input with challenge_name
    private Button infoButton; //info icon
    private AppCompatTextView editPhotoText; //text view for edit photo
    private AppCompatTextView reviewText; //text for review of creation
    private AppCompatImageView reviewIcon; //review icon
    private RoundedImageView coverImage; //challenge cover image
    private LinearLayoutCompat reviewLayout; //layout that opens the challenge review
    /**
     * Set only by a duration button (1, 5 or 7) and left at 0 until one is tapped, which is why
     * the review requires durationSelected.
     */
    private int daysCount; //challenge_duration
    private boolean nameEntered = false; //flag set when name is entered
    private boolean durationSelected = false; //flag set when duration is selected
    private View progressLayout; //progress layout
    /**
     * Set together with daysCount by the same duration button, so the two always belong to the
     * same choice once a button has been tapped.
     */
    private String groupId; //id of challenge group
    /**
     * Stays null until a cropped photo passes the size check; openReview leaves out the cover
     * extra while it is null or empty.
     */
    private String coverImageUri; //uri of cover image

    /**
     * Reset review icon color
     */
    private void resetReviewColor() {
        // Runs when the trimmed name becomes empty, so the review row turns back to its inactive
        // colour even if a duration is still selected.
        reviewIcon.setColorFilter(ContextCompat.getColor(this, R.color.challengeReviewColor), PorterDuff.Mode.MULTIPLY);
        reviewText.setTextColor(ContextCompat.getColor(this, R.color.challengeReviewColor));
    }

    /**
     * Highlight review icon
     */
    private void highlightReview() {
        // Both conditions are needed because this is called from the name watcher and from
        // selectDuration, and either may finish first.
        if (durationSelected && nameEntered) {
            reviewIcon.setColorFilter(ContextCompat.getColor(this, R.color.accentColor));
            reviewText.setTextColor(ContextCompat.getColor(this, R.color.accentColor));
        }
    }

    /**
     * Method to validate image dimensions after crop
     * @param imageUri The Uri of image
     * @return true if image has a valid size, false otherwise
     */
    private boolean isImageLargeEnough(Uri imageUri) {
        //Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // Only the bounds are decoded, so no pixel data is loaded and just outWidth and outHeight
        // are filled in.
        bmOptions.inJustDecodeBounds = true;
        File imageFile = new File(imageUri.getPath());
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bmOptions);
        int photoH = bmOptions.outHeight;
        int photoW = bmOptions.outWidth;
        // Both limits must hold: a 1080 by 720 crop passes (720 >= 500, 1080 >= 800), while 1080
        // by 499 fails on height alone.
        return photoH >= 500 && photoW >= 800;
    }

    /**
     * Dismiss error dialog
     * @param dialog The dialog
     * @param which The button pressed
     */
    private static void dismissErrorDialog(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }

    /**
     * Dismiss info dialog
     * @param dialog The dialog
     * @param which The button pressed
     */
    private static void dismissInfoDialog(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }

    /**
     * Open the challenge review screen
     */
    private void openReview() {
        Intent reviewIntent = new Intent(this, ChallengeReviewActivity.class);

        // The name is trimmed here as in the watcher, so "  Walk more " is sent as "Walk more".
        reviewIntent.putExtra("challenge_name", challengeNameInput.getText().toString().trim());
        if (coverImageUri != null && coverImageUri.length() > 0) {
            reviewIntent.putExtra("challenge_cover_image", coverImageUri);
        }
        reviewIntent.putExtra("challenge_days_count", daysCount);
        reviewIntent.putExtra("challenge_group_id", groupId);

        // The review screen is started for a result; onActivityResult finishes this screen when
        // the result code it returns is 911.
        startActivityForResult(reviewIntent, 911);

    }

    /**
     * Show information dialog
     */
    private void showChallengeInfo() {
        final String message = AppState.getLocalizedString(R.string.challenge_create_info, getResources());
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        alertDialogBuilder.setTitle(AppState.getLocalizedString(R.string.challenge_name, getResources()));
        alertDialogBuilder.setMessage(message);
        String ACCEPT = AppState.getLocalizedString(R.string.ok, getResources());
        alertDialogBuilder.setPositiveButton(ACCEPT, (dialog, which) -> dismissInfoDialog(dialog, which));
        alertDialogBuilder.show();
    }

    /**
     * Method to select one of the three duration buttons in response to user action
     * @param btClicked Button which was selected
     * @param buttonList List of duration buttons
     */
    public void selectDuration(final ImageButton btClicked, final ArrayList<ImageButton> buttonList) {
        // Deactivates any other duration button first, so at most one of the three is activated at
        // any moment.
        for (ImageButton btn: buttonList) {
            if (btn.isActivated()) {
                btn.setActivated(false);
            }
        }
        btClicked.setActivated(true);
        // Never reset to false by this class, so once any duration has been chosen the review
        // stays reachable whenever a name is present.
        durationSelected = true;
        highlightReview();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 911) {
           finish();
        }

        // The crop helper always gets an intent carrying max_size 1080 and isRect, so a missing
        // result intent is replaced with a new one rather than passed as null.
        if (data != null) {
            data.putExtra("max_size", 1080);
            data.putExtra("isRect", true);
        } else {
            data = new Intent();
            data.putExtra("max_size", 1080);
            data.putExtra("isRect", true);
        }
        // The helper gets every result, whatever the request code; the size check below only runs
        // when it then reports a photo uri.
        cropHelper.onActivityResult(requestCode, resultCode, data);
        if (cropHelper.getPhotoUri() != null) {
            if (isImageLargeEnough(cropHelper.getPhotoUri())) {
                // The image view and the stored uri are only updated after the size check, so a
                // rejected crop leaves the earlier cover and its uri in place.
                coverImage.setRoundedImageUri(cropHelper.getPhotoUri());
                coverImageUri = cropHelper.getPhotoUri().toString();
            } else {
                final String message = AppState.getLocalizedString(R.string.error_info, getResources());
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
                alertDialogBuilder.setTitle(AppState.getLocalizedString(R.string.image_error, getResources()));
                alertDialogBuilder.setMessage(message);
                String ACCEPT = AppState.getLocalizedString(R.string.ok, getResources());
                alertDialogBuilder.setPositiveButton(ACCEPT, (dialog, which) -> dismissErrorDialog(dialog, which));
                alertDialogBuilder.show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Each duration case passes the other two buttons as the list to clear, so the clicked one
        // is switched on last.
        switch (view.getId()) {
            case R.id.btn_challenge_info: {
                showChallengeInfo();
                break;
            }
            case R.id.one_day_toggle_button: {
                daysCount = 1;
                // The group id string is sent to the review screen as challenge_group_id alongside
                // the day count.
                groupId = "5d96075de4b05b0fe91c7a13";
                ArrayList<ImageButton> buttons = new ArrayList<>(
                        Arrays.asList(fiveDayButton, sevenDayButton));
                selectDuration(oneDayButton, buttons);
                break;
            }
            case R.id.txt_edit_photo: {
                pickPhoto();
                break;
            }
            case R.id.five_day_toggle_button: {
                daysCount = 5;
                groupId = "5d960825e4b05b0fe91c7a4c";
                ArrayList<ImageButton> buttons = new ArrayList<>(
                        Arrays.asList(oneDayButton, sevenDayButton));
                selectDuration(fiveDayButton, buttons);
                break;
            }
            case R.id.seven_day_toggle_button: {
                daysCount = 7;
                groupId = "5d960873e4b05b0fe91c7a66";
                final ArrayList<ImageButton> buttons = new ArrayList<>(
                        Arrays.asList(fiveDayButton, oneDayButton));
                selectDuration(sevenDayButton, buttons);
                break;
            }
            case R.id.ll_review_challenge: {
                // Taps on the review row do nothing until both a trimmed name and a duration are
                // present, matching when highlightReview colours it.
                if (nameEntered && durationSelected) {
                   openReview();
                }
                break;
            }
        }
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Builds the screen from the create-challenge layout with the search bar menu; the views
        // below are looked up in that layout.
        super.setupActivity(savedInstanceState, true, R.layout.activity_create_challenge, R.menu.activity_challenge_search_bar);

        progressLayout = View.inflate(this, R.layout.progress_layout, null);
        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
        if (swipeRefresh != null) {
            swipeRefresh.setEnabled(false);
            swipeRefresh.setVisibility(View.VISIBLE);
        }
        // The shared progress view is hidden because this form has nothing to load before it can
        // be used.
        if (findViewById(R.id.progress_layout) != null) {	findViewById(R.id.progress_layout).setVisibility(View.GONE); }

        oneDayButton = (ImageButton)findViewById(R.id.one_day_toggle_button);
        fiveDayButton = (ImageButton)findViewById(R.id.five_day_toggle_button);
        sevenDayButton = (ImageButton)findViewById(R.id.seven_day_toggle_button);
        challengeNameInput = (AppCompatEditText)findViewById(R.id.et_create_challenge);
        infoButton = (Button)findViewById(R.id.btn_challenge_info);
        editPhotoText = (AppCompatTextView)findViewById(R.id.txt_edit_photo);
        reviewText = (AppCompatTextView)findViewById(R.id.txt_review_challenge);
        reviewIcon = (AppCompatImageView)findViewById(R.id.iv_review_challenge);
        coverImage = (RoundedImageView)findViewById(R.id.image_challenge_cover);
        reviewLayout = (LinearLayoutCompat)findViewById(R.id.ll_review_challenge);

        // All six clickable views share this activity as their listener and are told apart by id
        // in onClick.
        oneDayButton.setOnClickListener(this);
        fiveDayButton.setOnClickListener(this);
        sevenDayButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        editPhotoText.setOnClickListener(this);
        reviewLayout.setOnClickListener(this);

        // Created here so that photo picking and the crop result handled in onActivityResult use
        // the same helper instance.
        cropHelper = new CropImageHelper(this);

        challengeNameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only input such as "   " trims to length 0, so it clears nameEntered
                // and resets the review colour.
                if (s.toString().trim().length() > 0) {
                    nameEntered = true;
                    highlightReview();
                } else {
                    nameEntered = false;
                    resetReviewColor();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item has no action view, so tapping it opens the challenge search screen
        // instead of expanding a search field.
        if (item.getItemId() == R.id.challenge_search_actionbar_item) {
            startActivity(new Intent(this, ChallengeSearchActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.challenge_search_actionbar_item);
        // Removing the action view makes the search item a plain menu button whose tap reaches
        // onOptionsItemSelected.
        MenuItemCompat.setActionView(searchItem, null);
        return super.onPrepareOptionsMenu(menu);
    }
}
