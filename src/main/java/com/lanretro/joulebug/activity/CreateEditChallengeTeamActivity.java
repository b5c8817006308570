/*
 * Lets the user create a new challenge team or edit an existing one, with a name, a headline and
 * an optional photo, and sends it to the server. The team being edited, its challenge and a
 * password come in as intent extras in onCreate. An empty teamId selects create mode, which picks
 * the create menu and marks the request as new. initViews fills the fields and loads any existing
 * photo, and the two text watchers and setPhoto turn the save action on or off as the input
 * differs from the stored team. A menu tap runs submitTeam, which posts the request with this
 * activity as callback; onComplete or onError then dismisses the progress dialog, and onComplete
 * also returns the parsed challenge to the caller and finishes.
 */
package com.lanretro.joulebug.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.ChallengeTeam;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.data.ImageSize;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import api.MultipartRequestBuilder;
import api.ApiRequests;

import app.dialog.DialogHelper;

import app.main.AppState;
import app.main.AppUtils;

import androidx.core.content.ContextCompat;

import java.io.File;

import util.StringUtils;

public class CreateEditChallengeTeamActivity extends BaseActivity implements View.OnClickListener {

    private View parentContainer;
    private View photoContainer;
    private View profileView;

    private EditText nameEdit;
    private EditText headlineEdit;
    private ImageView profilePic;

    /**
     * Challenge the team belongs to, read from the "challenge" extra; submitTeam does nothing
     * while it is null.
     */
    private Challenge challenge;

    /**
     * Local photo chosen by the user and sent with the save request; null means no new photo.
     */
    private Uri photoUri;

    private ChallengeTeam team;
    private String teamName;
    private String teamDescription;
    /**
     * Id of the team being edited; empty or null means a new team, which decides both the menu and
     * the isNew flag of the request.
     */
    private String teamId;
    /**
     * Taken from the "password" extra and passed unchanged to ApiRequests.saveTeam; it may be
     * null.
     */
    private String password;

    private ProgressDialog progressDialog = null;
    /**
     * True once a photo is shown, whether picked by the user or loaded from the team's image
     * sizes; it decides whether tapping the photo offers a replace or remove choice or goes
     * straight to the picker.
     */
    private boolean hasPhoto;
    private int menuRes;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The team and teamId are read before setupActivity so that the menu choice below can
        // depend on them.
        if (getIntent().hasExtra("currentTeam")) {
            team = (ChallengeTeam)getIntent().getSerializableExtra("currentTeam");
            if (team != null) {
                teamId = team.id;
            }
        }

        // A deep link for communities is only handled when it carries a non-empty id.
        DeepLink deepLink = DeepLink.extractID(this, "communities");
        if (deepLink != null) {
            if (StringUtils.hasText(deepLink.getId())) {
                handleDeepLink(deepLink);
            }
        }

        password = getIntent().getStringExtra("password");

        menuRes = (TextUtils.isEmpty(teamId)) ? R.menu.activity_team_create : R.menu.activity_team_edit;
        super.setupActivity(savedInstanceState, true, R.layout.challenge_create_team, menuRes);
        if (getIntent().hasExtra("challenge")) {
            challenge = (Challenge)getIntent().getSerializableExtra("challenge");
        }
        initViews();
    }

    /**
     * Indices follow the item order built in showPhotoOptions: 0 chooses a new photo and 1 removes
     * the current one; any other index only closes the dialog.
     */
    private void onPhotoOptionSelected(DialogInterface dialog, int selectedIndex) {
        if (selectedIndex == 0) {
            pickPhoto();
        } else if (selectedIndex == 1) {
            setPhoto(null);
        }
        dialog.dismiss();
    }

    /**
     * Returning false leaves the touch unconsumed, so the container still handles it after the
     * keyboard is hidden.
     */
    private boolean hideKeyboardOnTouch(View v, MotionEvent event) {
        AppUtils.hideKeyboard(this, v);
        return false;
    }

    private void submitTeam() {
        if (challenge == null) {
            return;
        }
        // The values are kept in fields as well as sent; only a truly empty name is rejected, so a
        // name made of spaces passes the check.
        teamName = nameEdit.getText().toString();
        teamDescription = headlineEdit.getText().toString();

        if (teamName.isEmpty()) {
            String errorMessage = AppState.getLocalizedString(R.string.unnamed_challenge_team_error, getResources());

            DialogHelper.showDialogWithPositive(
                    this,
                    AppState.getLocalizedString(R.string.error, getResources()),
                    errorMessage,
                    "",
                    null,
                    null);
            return;
        }

        // An empty teamId means the team does not exist yet, so the request creates it; otherwise
        // it modifies the team with that id.
        final boolean isNew = TextUtils.isEmpty(teamId);
        AppState.logDebugMessage(getLocalClassName(), "Requesting to " + (isNew ? "create" : "modify") + " a team: " + teamName);

        MultipartRequestBuilder requestBuilder = ApiRequests.saveTeam(
                teamName,
                teamDescription,
                challenge.id,
                teamId,
                photoUri,
                password,
                isNew,
                getDeepLink()
        );

        // The progress dialog is shown after posting and kept in progressDialog so that onComplete
        // or onError can dismiss it.
        AppState.getRequestManager().post(requestBuilder, this);
        progressDialog = DialogHelper.showProgressDialog(AppState.getLocalizedString(R.string.loading, getResources()), this);
    }

    private void showPhotoOptions() {
        if (hasPhoto) {
            String[] items = new String[] {
                    AppState.getString(R.string.choose_new_photo, this),
                    AppState.getLocalizedString(R.string.remove_current_photo, getResources())
            };

            ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, android.R.id.text1, items);

            new AlertDialog.Builder(this).setTitle(AppState.getLocalizedString(R.string.replace_photo, getResources())).setAdapter(adapter, this::onPhotoOptionSelected).show();
        } else {
            pickPhoto();
        }
    }

    private void initViews() {

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(AppState.getLocalizedString(R.string.your_team, getResources()));
        }

        parentContainer = findViewById(R.id.parent_container_layout);
        // Touching empty space in the layout hides the soft keyboard through hideKeyboardOnTouch.
        parentContainer.setOnTouchListener(this.touchListener);
        photoContainer = findViewById(R.id.edit_team_photo_container);
        photoContainer.setOnClickListener(this);
        nameEdit = (EditText) findViewById(R.id.edit_team_name_edittext);
        headlineEdit = (EditText) findViewById(R.id.edit_team_headline_edittext);

        ImageView editNameIcon = (ImageView)findViewById(R.id.edit_team_name_icon);
        if (editNameIcon != null) {
            editNameIcon.setImageDrawable(AppUtils.tintDrawable(editNameIcon.getDrawable(), this, R.color.ic_dark_inactive));
        }

        ImageView headlineIcon = (ImageView)findViewById(R.id.edit_team_headline_icon);
        if (headlineIcon != null) {
            headlineIcon.setImageDrawable(AppUtils.tintDrawable(headlineIcon.getDrawable(), this, R.color.ic_dark_inactive));
        }

        profileView = findViewById(R.id.profile_view);
        profilePic = (ImageView)profileView.findViewById(R.id.profile_pic);
        // The placeholder community picture stays until a team photo loads or the user picks one.
        profilePic.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.content_pic_community));

        // Existing values are filled in before the watchers are attached, so this prefill does not
        // run them or change the save state.
        if (team != null && nameEdit != null && headlineEdit != null) {
            nameEdit.setText(team.name);
            headlineEdit.setText(team.description);
        }

        nameEdit.addTextChangedListener(nameWatcher);
        headlineEdit.addTextChangedListener(descriptionWatcher);

        if (team != null && !team.imageSizes.isEmpty()) {

            if (profilePic != null) {
                // The declared width of the picture view picks which of the team's image sizes is
                // loaded.
                int picWidth = profilePic.getLayoutParams().width;
                String url = ImageSize.getDensityUrl(team.imageSizes, picWidth);

                if (StringUtils.isNotEmpty(url)) {
                    Picasso.get().load(url).into(profilePic, new Callback() {
                        @Override
                        public void onSuccess() {
                            hasPhoto = true;
                        }

                        @Override
                        public void onError(Exception e) {
                            // A failed load falls back to the placeholder, clears hasPhoto and
                            // disables save.
                            setPhoto(null);
                        }
                    });

                }
            }
        }

        ImageView editPhotoIcon = (ImageView)findViewById(R.id.edit_team_photo_imageview);
        if (editPhotoIcon != null) {
            editPhotoIcon.setImageDrawable(AppUtils.tintDrawable(editPhotoIcon.getDrawable(), this, R.color.ic_dark_inactive));
        }
    }

    private void setPhoto(Uri photoUri) {
        // The placeholder is set first, so a uri whose file is missing leaves the placeholder on
        // screen.
        profilePic.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.content_pic_community));

        if (photoUri != null) {
            File file = new File(photoUri.getPath());
            // Only an existing file is shown and stored. Save is enabled for any non-null uri, and
            // when the file is missing photoUri keeps its earlier value.
            if (file.exists()) {
                profilePic.setImageURI(photoUri);
                hasPhoto = true;
                this.photoUri = photoUri;
            }
            setSaveEnabled(true);
        } else {
            // Removing the photo clears the stored uri, so the next request carries no photo.
            this.photoUri = null;
            hasPhoto = false;
            setSaveEnabled(false);
        }
    }

    /**
     * Disables save when the name equals the stored team name and enables it otherwise; for a new
     * team every edit enables it. The description watcher works the same way, and whichever edit
     * came last sets the state, so typing the original name back disables save even if the
     * headline was changed.
     */
    private final TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String title = s.toString();

            if (team != null && team.name != null) {
                if (title.equals(team.name)) {
                    CreateEditChallengeTeamActivity.this.setSaveEnabled(false);
                    return;
                }
            }
            CreateEditChallengeTeamActivity.this.setSaveEnabled(true);
        }
    };

    private final TextWatcher descriptionWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String description = s.toString();

            if (team != null && team.description != null) {
                if (description.equals(team.description)) {
                    CreateEditChallengeTeamActivity.this.setSaveEnabled(false);
                    return;
                }
            }
            CreateEditChallengeTeamActivity.this.setSaveEnabled(true);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // The result intent gets a max_size extra of 1080 before cropHelper reads it.
            data.putExtra("max_size", 1080);
        }
        cropHelper.onActivityResult(requestCode, resultCode, data);

        // When cropHelper has no photo uri, the current photo is left unchanged.
        if (cropHelper.getPhotoUri() != null) {
            setPhoto(cropHelper.getPhotoUri());
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId == R.id.edit_team_photo_container) {
            showPhotoOptions();
        }
    }

    private final View.OnTouchListener touchListener = this::hideKeyboardOnTouch;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The create menu's action and the edit menu's action both submit the team; the keyboard
        // is hidden afterwards and super still receives the item.
        if (itemId == R.id.challenge_team_join_edit || itemId == R.id.edit_team_finalize_button) {
            submitTeam();

            View currentFocus = getCurrentFocus();
            AppUtils.hideKeyboard(this, currentFocus);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onComplete(int requestId, String response) {
        Challenge challenge = null;

        try {
            // Any parse failure is recorded and challenge stays null, so the caller may receive a
            // null challenge in the result.
            Challenge model = (Challenge)AppUtils.parseJson(Challenge.class, response, false);
            if (model != null && !model.response.challenges.isEmpty()) {
                challenge = model.response.challenges.get(0);
            }
        } catch (Exception e) {
            AppState.recordException(e);
        }

        switch(requestId) {
            // Request 3000 returns result code 11 and request 3500 returns result code 10, each
            // with the parsed challenge; other ids only reach super.
            case 3000:
                setResult(11, new Intent().putExtra("challenge", challenge));

                // The activity is finished before the progress dialog is dismissed through
                // dismissSafely.
                this.finish();
                DialogHelper.dismissSafely(this, this.progressDialog);
                break;
            case 3500:
                setResult(10, new Intent().putExtra("challenge", challenge));

                this.finish();
                DialogHelper.dismissSafely(this, this.progressDialog);
                break;
        }

        super.onComplete(requestId, response);
    }

    @Override
    public void onError(final int requestId, String response, String errorMessage) {
        // A failure only closes the progress dialog; no message is shown and the activity stays
        // open for another try.
        DialogHelper.dismissSafely(this, this.progressDialog);
    }
}
