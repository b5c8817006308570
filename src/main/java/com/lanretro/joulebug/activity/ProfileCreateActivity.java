package com.lanretro.joulebug.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.ui.DensityImageView;
import com.lanretro.joulebug.ui.ThreeNumbers;
import com.lanretro.joulebug.utils.cropimage.CropImageHelper;
import com.google.android.material.textfield.TextInputLayout;

import app.dialog.DialogHelper;

import api.ApiRequests;
import api.MultipartRequestBuilder;
import api.RequestCallback;

import app.main.AppState;
import app.main.AppUtils;

import java.io.File;

/**
 * Onboarding screen that collects a display name, an optional bio and an optional profile photo,
 * then sends them in one multipart request and moves on to PinActivity.
 */
public class ProfileCreateActivity extends AppCompatActivity {

  /* Instance Variables */
  private Dialog progressDialog;
  private EditText nameInput;
  private EditText bioInput;

  private TextInputLayout nameLayout;
  private CropImageHelper imagePicker;

  private DensityImageView photoView = null;
  private LinearLayout photoButton = null;
  private File photoFile = null;

  private boolean hasCustomPhoto;

  private RelativeLayout navBar;

  /**
   * Shared by the Continue button and the nav bar, so both entry points run the same validation
   * and submit path.
   */
  final View.OnClickListener continueClickListener = this::submitProfile;

  /* Listener Methods */

  /**
   * User hit Continue button. Save input, or if any invalid data, highlight it and prevent
   * moving forward.
   *
   * @param view continue button
   */
  private void submitProfile(View view) {
    // An empty name stops here before any request is built, so no progress dialog is shown and
    // nothing is sent.
    if (!validateName()) {
      return;
    }

    // With no chosen photo an empty path is passed instead of null, so the request is built the
    // same way with or without a photo.
    MultipartRequestBuilder builder = ApiRequests.updateUserProfile(photoFile != null ? photoFile.getPath() : "", nameInput.getText().toString(), bioInput.getText().toString());
    // Shown before the request is sent, so the dialog field is set before either callback can use
    // it.
    progressDialog = DialogHelper.showProgressDialog(AppState.getLocalizedString(R.string.updating_your_profile, getResources()), this);
    AppState.getRequestManager().postWithCallback(builder, this, new RequestCallback() {
      @Override
      public void onComplete(int reqCode, String response) {
        AppUtils.storeUser(ProfileCreateActivity.this, response);
        progressDialog.dismiss();
        // The next screen is opened only on success; on error the user stays here with the entered
        // data kept.
        startActivity(new Intent(ProfileCreateActivity.this, PinActivity.class));
        finish();
      }

      @Override
      public void onError(int reqCode, String error, String message) {
        progressDialog.dismiss();
      }
    });

    InputMethodManager imm = (InputMethodManager) getSystemService(
        Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      // Hides the keyboard using the tapped view's window token, which works whether Continue or
      // the nav bar was tapped.
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  /**
   * Restore options for current photo. Display the photo options (Choose new photo/Remove). If
   * no photo, go straight to selecting a new photo.
   */
  public void showPhotoOptions() {
    // With a custom photo a choose/remove menu is offered; with none there is nothing to remove,
    // so the picker opens directly.
    if (hasCustomPhoto) {
      String[] choices = {AppState.getString(R.string.choose_new_photo, this),
          AppState.getLocalizedString(R.string.remove_current_photo, getResources())};
      ArrayAdapter<String> photoOptions = new ArrayAdapter<>(
          this, android.R.layout.select_dialog_item, android.R.id.text1, choices);

      new AlertDialog.Builder(this).setTitle(AppState.getLocalizedString(R.string.replace_photo, getResources()))
          .setAdapter(photoOptions, this::onPhotoOptionSelected)
          .show();
    } else {
      AppState.requestCropPermission(this, imagePicker);
    }
  }

  /**
   * On selection of photo options, take appropriate action.
   *
   * @param dialog dialog
   * @param which index of spinner
   */
  private void onPhotoOptionSelected(DialogInterface dialog, int which) {
    // Index 0 and 1 follow the order of the choices array built in showPhotoOptions; reordering
    // that array changes which action runs.
    if (which == 0) {
      AppState.requestCropPermission(this, imagePicker);
    } else if (which == 1) {
      removePhoto();
    }
    dialog.dismiss();
  }

  /**
   * Clears the photo only when one is set; afterwards submitPhoto sends an empty path and the
   * add-photo button shows again.
   */
  private void removePhoto() {
    if (photoFile != null) {
      photoFile = null;
      photoView.setImageBitmap(null);
      hasCustomPhoto = false;

      showOnlyView(photoButton);
    }
  }

  /**
   * Opens the photo options when the photo or the photo button is tapped.
   *
   * @param v view
   */
  private void onPhotoClick(View v) {
    showPhotoOptions();
  }

  /**
   * If user gives focus to Name EditText, make sure keyboard is showing. When focus changes, call
   * <code>validateName()</code>.
   *
   * @param v Name EditText
   * @param hasFocus whether or not focus is active
   */
  private void onNameFocusChange(View v, boolean hasFocus) {
    if (hasFocus) {
      InputMethodManager imm = (InputMethodManager) this.getSystemService(
          Context.INPUT_METHOD_SERVICE);

      if (imm != null) {
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
      }
    } else {
      // Validating on focus loss shows the error and enables Continue as soon as the user leaves
      // the field.
      validateName();
    }
  }

  /* Utility Methods */

  /**
   * Called to lock in the current profile photo. If the URI is invalid, does nothing, which
   * essentially retains the current photo.
   *
   * @param contentUri URI to the selected photo
   */
  public void setPhotoFromUri(Uri contentUri) {
    // photoButton being null means initViews has not run yet, so there are no views to update.
    if (photoButton != null && contentUri != null) {
      photoView.setImageBitmap(null);
      // Only the URI path is used, so this expects a file-backed URI; a path that does not exist
      // leaves the current photo and state unchanged.
      File photo = new File(contentUri.getPath());
      if (photo.exists()) {
        photoView.setImageURI(contentUri);
        hasCustomPhoto = true;
        photoFile = photo;
        showOnlyView(photoView);
      }
    }
  }

  /**
   * Check if name is valid. If it is, enable Continue. Otherwise, show error message.
   *
   * @return true if name valid, otherwise false
   */
  private boolean validateName() {
    // Any non-empty text passes, including whitespace only. A valid name only turns the nav bar
    // on; an invalid one never turns it off again, so once enabled it stays enabled.
    if (nameInput.getText().length() > 0) {
      navBar.setAlpha(1f);
      navBar.setEnabled(true);
      navBar.setOnClickListener(continueClickListener);
      return true;
    } else {
      nameLayout.setErrorEnabled(true);
      nameLayout.setError(AppState.getLocalizedString(R.string.please_enter_username, getResources()));
      return false;
    }
  }

  /**
   * Shows the given view and hides the other photo view. Does nothing if the given view or the
   * photo views are null.
   *
   * @param theOne intended-to-be-visible view
   */
  private void showOnlyView(View theOne) {
    if (theOne == null || photoButton  == null || photoView == null) {
      return;
    }

    View[] list = {photoView, photoButton};
    for (View v : list) {
      // The view not chosen is made INVISIBLE rather than GONE, so it keeps its space and the
      // layout does not shift when swapping.
      v.setVisibility(v.equals(theOne) ? View.VISIBLE : View.INVISIBLE);
    }
  }

  /* Overridden Methods */

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only results for requests 12 and 13 go to the crop helper; all other results are ignored
    // here.
    if (requestCode == 12 || requestCode == 13) {

      // Hand the result to the crop helper and use the resulting photo
      imagePicker.onActivityResult(requestCode, resultCode, data);
      if (imagePicker.getPhotoUri() != null) {
        setPhotoFromUri(imagePicker.getPhotoUri());
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.profile_onboarding_layout);

    // The extra's presence alone marks this screen as step 2 of the organization-creation flow;
    // its value is not read.
    if (getIntent() != null && getIntent().hasExtra("create_organization_selected_theme_ids")) {
      ThreeNumbers numbers = this.findViewById(R.id.create_profile_three_numbers);
      numbers.highlightNumber(2);
    }

    // Created before initViews so the photo listeners set up there have a picker to hand to
    // requestCropPermission.
    imagePicker = new CropImageHelper(this);
    initViews();
  }

  public void initViews() {
    // Find fields
    nameInput = findViewById(R.id.profile_onboarding_name);
    nameLayout = findViewById(R.id.profile_onboarding_name_layout);

    bioInput = findViewById(R.id.profile_onboarding_bio);

    navBar = findViewById(R.id.onboarding_nav_bar);
    navBar.findViewById(R.id.onboarding_next_text).setVisibility(View.VISIBLE);
    navBar.findViewById(R.id.onboarding_next_arrow).setVisibility(View.VISIBLE);
    // The nav bar starts dimmed and disabled and has no click listener until validateName
    // succeeds.
    navBar.setAlpha(0.5f);
    navBar.setEnabled(false);

    // An existing profile name is prefilled unless it contains " User"; such names are left for
    // the user to replace.
    if (AppState.profile != null && !TextUtils.isEmpty(AppState.profile.name) && !AppState.profile.name.contains(" User")) {
      nameInput.setText(AppState.profile.name);
      validateName();
    }

    nameInput.setOnFocusChangeListener(this::onNameFocusChange);
    View.OnClickListener photoClickListener = this::onPhotoClick;
    if (AppUtils.shouldHideProfilePhoto()) {
      // Only the container is hidden; photoView and photoButton are still looked up and wired, so
      // showOnlyView and setPhotoFromUri keep working.
      findViewById(R.id.profile_photo_container).setVisibility(View.GONE);
    }
    photoView = findViewById(R.id.post_photo_image);
    photoView.setOnClickListener(photoClickListener);
    photoButton = findViewById(R.id.profile_photo_button);
    photoButton.setOnClickListener(photoClickListener);

    Button continueButton = findViewById(R.id.profile_onboarding_continue);
    continueButton.setOnClickListener(continueClickListener);
  }
}
