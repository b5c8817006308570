/*
 * Lets the user write a post ("buzz") for the pin passed in the intent, with an optional photo,
 * quantity and Facebook or Twitter sharing, or edit an existing post when a "buzz_data" extra is
 * present. onCreate builds the social connectors and fills the fields. initViews wires the views,
 * and the share button leads through submitBuzz to buildAndPostBuzz on a worker thread, which
 * posts through the app request manager with this activity as the listener. Replies come back to
 * onComplete or onError, keyed by request code: a parsed buzz reply is stored in
 * AppState.buzzResponse and the activity finishes, login replies re-run onCheckedChanged, and
 * errors turn the screen into a disabled timeout state. Checkbox choices are kept in shared
 * preferences under "isFacebookConnected" and "isTwitterConnected", and buildAndPostBuzz reads
 * them back to pick the connectors sent with a new post.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.BuzzData;
import com.lanretro.joulebug.data.BuzzResponse;
import com.lanretro.joulebug.data.ImpactUnit;
import com.lanretro.joulebug.data.MessageTag;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.PinQuantity;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.social.FacebookConnector;
import com.lanretro.joulebug.social.PublicConnector;
import com.lanretro.joulebug.social.TwitterConnector;
import com.lanretro.joulebug.ui.DensityImageView;
import com.lanretro.joulebug.ui.RoundedImageView;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import app.ui.ShapeStyle;

import app.dialog.DialogHelper;

import api.ApiRequests;
import api.MultipartRequestBuilder;

import app.main.AppState;
import app.main.AppUtils;

import config.AppConfig;

import fragment.QuantityDialogFragment;

import tech.units.indriya.quantity.Quantities;

import util.StringUtils;

import javax.measure.Quantity;

import java.io.File;
import java.util.ArrayList;

public class ShareBuzzActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Picked photo file. setPhotoFromUri sets it only when the file exists, clearPhoto sets it to
     * null, and both the create and the update request receive it.
     */
    private File photoFile;
    private TextView pinTitleView;
    private String pinId;
    private Pin pin;
    private MultiAutoCompleteTextView editField;
    private TextView counterView;
    private Button quantityButton;
    private PinQuantity pinQuantity;
    /**
     * Amount entered for the pin's quantity. At 0.0, updateCaption shows the pin's default text,
     * and buildAndPostBuzz sends no quantity unless the value is above zero.
     */
    private double quantityValue = 0.0;
    private DensityImageView postPhotoImage;
    private ImageButton postPhotoButton;
    /**
     * True once a photo is shown, whether from an edited post or a picked file. It decides whether
     * a photo tap offers replace/remove, and whether leaving counts as having changes.
     */
    private boolean hasPhoto;
    private Handler handler;
    private TwitterConnector twitterConnector;
    public FacebookConnector facebookConnector;
    private CheckBox twitterCheckBox;
    private CheckBox facebookCheckBox;
    private PublicConnector publicConnector;
    /**
     * Connector type strings sent with a new post and copied into the stored response;
     * buildAndPostBuzz appends to it.
     */
    private final ArrayList<String> connectors = new ArrayList<String>();
    /**
     * Zero or negative correction to the character limit for long links, worked out again from the
     * whole text on each edit and read by updateCounter.
     */
    private int urlCharOffset;
    /**
     * Posted on the handler with a delay to ask Facebook for publish permission; exists only under
     * the "JB" token.
     */
    private Runnable publishPermissionTask;
    /**
     * Set once a permission request has been scheduled, so more checkbox toggles don't schedule
     * another; requestPublishPermissions clears it.
     */
    private boolean publishPermissionRequested;
    private Button shareButton;
    private String editedBuzzId;
    /**
     * Passed to the update request. clearPhoto sets it true and setPhotoFromUri sets it false.
     */
    private boolean photoChanged;
    private ProgressDialog progressDialog = null;
    /**
     * Lets a photo tap open the options only once. onPhotoClicked clears it, and onResume,
     * onActivityResult and clearPhoto set it again.
     */
    private boolean pendingPhotoDialog = true;
    private View progressLayout;
    /**
     * Profiles mentioned in the edit field. The AppUtils mention helpers keep it in step with the
     * text, and it is turned into message tags when posting or storing the reply.
     */
    private ArrayList<Profile> mentionProfiles = new ArrayList<Profile>();

    /**
     * The lint check for a missing super call is suppressed because setup goes through
     * setupActivity, which receives the saved state and the layout.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.buzz_share_activity, 0);

        // Created on the UI thread and used only to post the delayed Facebook permission request.
        handler = new Handler();

        publicConnector = new PublicConnector(this);

        // if it's JouleBug token setup the social media provider.
        if ("JB".equals(AppState.getToken())) {
            // The social connectors exist only under this token. onCheckedChanged,
            // onActivityResult and buildAndPostBuzz check them for null, so without the token the
            // social checkboxes change nothing.
            facebookConnector = new FacebookConnector(this);

            // publish permission request runnable.
            publishPermissionTask = new Runnable() {
                @Override
                public void run() {
                    ShareBuzzActivity.this.requestPublishPermissions();
                }
            };

            twitterConnector = new TwitterConnector(this);
            // The Twitter login button is built in code, not found in the layout. onActivityResult
            // forwards results to it so this callback can run.
            TwitterLoginButton loginButton = new TwitterLoginButton(this);

            loginButton.setCallback(new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> twitterSessionResult) {
                    // Passes 0, the same code handleLoginResult handles by storing the user and
                    // re-running the checked logic for the Twitter box.
                    twitterConnector.connectSocialService(0);
                }

                @Override
                public void failure(TwitterException e) {
                    // un-check twitter checkbox.
                    if (twitterCheckBox != null) {
                        twitterCheckBox.setChecked(false);
                    }
                }
            });

            twitterConnector.setLoginButton(loginButton);
        }

        // close this activity if profile or pin is null.
        if (getIntent() == null ||
                getIntent().getSerializableExtra("pin") == null ||
                AppState.profile == null ||
                AppState.profile.id == null) {
            // Returning here skips all view setup, so every later step may assume a pin and a
            // signed-in profile.
            finish();
            return;
        }
        pin = (Pin) getIntent().getSerializableExtra("pin");
        // pin is non-null after the check above. pinId feeds the crash key, the create request and
        // the stored response.
        pinId = (pin != null) ? pin.id : "";

        AppState.setCrashKey("current_pin", pinId);

        postPhotoImage = (DensityImageView) findViewById(R.id.post_photo_image);
        editField = (MultiAutoCompleteTextView) findViewById(R.id.share_buzz_edit_field);
        pinTitleView = findTextView(R.id.share_buzz_pin_title);

        shareButton = findButton(R.id.share_the_buzz_btn);
        shareButton.setText(AppState.getLocalizedString(R.string.buzz, getResources()));

        if (getIntent().hasExtra("buzz_data")) {
            shareButton.setText(R.string.edit_post);
            BuzzData buzz = (BuzzData) getIntent().getSerializableExtra("buzz_data");
            // A non-null editedBuzzId makes buildAndPostBuzz send an update instead of a create.
            editedBuzzId = buzz.id;
            // Rebuilds the text from the stored message and its tags, and fills mentionProfiles so
            // the tags can be extracted again when saving.
            editField.setText(AppUtils.buildTaggedText(this,buzz.message, buzz.messageTags, mentionProfiles));
            if (buzz.photoSizes != null && buzz.photoSizes.size() > 0) {
                hasPhoto = true;
                postPhotoImage.set(buzz.photoSizes);
                postPhotoImage.setVisibility(View.VISIBLE);
            }

            // Reads the quantity from the first action, so an edited post must carry at least one
            // action.
            BuzzData.QuantityValue buzzQuantity = buzz.actions.get(0).quantityValue;
            if (buzzQuantity != null) {
                PinQuantity quantity = null;
                // Picks the pin quantity whose unit name equals the post's unit name, skipping
                // quantities without a unit. If none match, pinQuantity stays null while the value
                // is still set, so the caption gets no quantity text.
                for (PinQuantity pinQuantity : pin.quantities) {
                    if (pinQuantity.unit == null) {
                        continue;
                    }
                    if (pinQuantity.unit.name != null && pinQuantity.unit.name.equals(buzzQuantity.unit.name)) {
                        quantity = pinQuantity;
                        break;
                    }
                }
                // The quantity is set before the value because setQuantityValue refreshes the
                // caption, and the caption needs pinQuantity to build its unit text.
                setPinQuantity(quantity);
                setQuantityValue(buzzQuantity.value);
            }
        }
        // initViews finds editField and postPhotoImage again by the same ids, so the edit values
        // set above stay on screen.
        initViews();
    }

    /**
     * Records a checkbox choice through the apply() path of saveSocialConnected.
     */
    private void setSocialConnected(String provider, boolean isConnected) {
        saveSocialConnected(provider, isConnected, false);
    }

    /**
     * Drops the photo from view and state. photoChanged becomes true so an update request knows
     * the photo changed, and the photo dialog is re-enabled.
     */
    private void clearPhoto() {
        photoFile = null;
        postPhotoImage.setImageBitmap(null);
        postPhotoImage.setVisibility(View.GONE);
        hasPhoto = false;
        photoChanged = true;
        // Setting the text again fires the text watcher, which recomputes the link offset and the
        // counter.
        if (editField != null) {
            // clear and reset current text.
            editField.setText(editField.getText().length() == 0 ? "" : editField.getText());
        }
        pendingPhotoDialog = true;
    }

    /**
     * With persist true, commit() writes before returning; with false, apply() writes in the
     * background. A provider other than "facebook" or "twitter" (any case) writes no key.
     */
    private void saveSocialConnected(String provider, boolean isConnected, boolean persist) {
        SharedPreferences.Editor editor = AppState.getPrefs().edit();
        if (provider.equalsIgnoreCase("facebook")) {
            editor.putBoolean("isFacebookConnected", isConnected);
        } else if (provider.equalsIgnoreCase("twitter")) {
            editor.putBoolean("isTwitterConnected", isConnected);
        }

        if (persist) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /**
     * Adds local data to the parsed reply: the pin id, the first activity id as the buzz id, the
     * message (null when empty), the connectors, the photo file if it still exists, and the
     * message tags. It stores the first returned user, keeps the reply in AppState.buzzResponse
     * and finishes with result code 193. A null reply changes nothing and the activity stays open.
     */
    private void handleBuzzResponse(BuzzResponse response) {
        if (response != null) {
            response.mPinID = pinId;
            if (response.response.activities != null && !response.response.activities.isEmpty()) {
                response.mBuzzID = response.response.activities.get(0).id;
            }
            String message = editField.getText().toString();
            response.mMessage = message.isEmpty() ? null : message;
            response.mConnectors = connectors;
            if (photoFile != null) {
                if (photoFile.exists()) {
                    response.mPostPhotoFile = photoFile;
                }
            }

            if (response.response.users!=null && !response.response.users.isEmpty()) {
                AppUtils.storeUser(this, response.response.users.get(0).toString());
            }
            response.messageTags = AppUtils.getMessageTags(editField.getText(), mentionProfiles);
            AppState.buzzResponse = response;
            setResult(193, new Intent());
            finish();
        }
    }

    /**
     * Runs once from onCreate after the pin is known. It wires the share button, the social
     * checkboxes, the counter, the edit field, the photo views and the quantity button, then fills
     * the pin images and caption.
     */
    private void initViews() {
        shareButton.setOnClickListener(this::onShareClicked);
        // Index 0 is the left compound drawable; it is tinted light and set back as the left
        // drawable.
        shareButton.setCompoundDrawablesWithIntrinsicBounds(AppUtils.tintDrawable(shareButton.getCompoundDrawables()[0], this, R.color.ic_light), null, null, null);

        DensityImageView pinImage = (DensityImageView) findViewById(R.id.share_buzz_pin_image);
        RoundedImageView backgroundImage = (RoundedImageView) findViewById(R.id.share_buzz_pin_background);

        twitterCheckBox = (CheckBox) findViewById(R.id.twitter_btn);
        facebookCheckBox = (CheckBox) findViewById(R.id.facebook_btn);
        twitterCheckBox.setOnCheckedChangeListener(this);
        facebookCheckBox.setOnCheckedChangeListener(this);

        counterView = findTextView(R.id.share_buzz_text_counter);
        editField = (MultiAutoCompleteTextView) findViewById(R.id.share_buzz_edit_field);
        // false keeps the counter and link offset updated in afterTextChanged.
        setupEditField(false);
        if (AppState.isTestRun()) {
            editField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            editField.setSingleLine(false);
        }

        // One listener serves both the photo image and the photo button, so either opens the photo
        // options.
        View.OnClickListener photoListener = this::onPhotoClicked;
        postPhotoImage = (DensityImageView) findViewById(R.id.post_photo_image);
        if (postPhotoImage != null) {
            postPhotoImage.setOnClickListener(photoListener);
        }
        postPhotoButton = (ImageButton) findViewById(R.id.post_photo_button);
        if (postPhotoButton != null) {
            postPhotoButton.setOnClickListener(photoListener);
        }

        progressLayout = findViewById(R.id.progress_layout);
        progressLayout.setBackgroundColor(getResources().getColor(R.color.translucent_white));
        // A clickable overlay takes touches itself, so views under it can't be used while a post
        // is in progress.
        progressLayout.setClickable(true);
        if (pin != null) {
            // With default action text, updateCaption sets the title. Otherwise the pin name is
            // used only if the title is still empty.
            if (StringUtils.isNotEmpty(pin.actionDefaultText)) {
                updateCaption();
            } else if (pinTitleView.getText().length() == 0) {
                pinTitleView.setText(pin.name);
            }
            // The quantity button is wired only when the pin has quantities; otherwise it is
            // hidden and gets no listener.
            if (pin.quantities.size() > 0) {
                setupQuantityButton();
            } else {
                quantityButton = findButton(R.id.buzz_quantity_edit);
                quantityButton.setVisibility(View.GONE);
            }

            if (pinImage != null) {
                pinImage.setPin(pin.imageSizes != null ? pin.imageSizes : null);
            }
            if (backgroundImage != null && pin.headlinePhoto != null && pin.headlinePhoto.photoSizes != null) {
                // 48 dp is converted to pixels with the display metrics before the headline photo
                // is loaded.
                backgroundImage.loadDensityImage(pin.headlinePhoto.photoSizes, R.drawable.empty, AppUtils.dpToPx(48.0F, getResources().getDisplayMetrics()));
            }
        }
    }

    /**
     * Sets up mention handling on the field, then adds the watcher; with isTimeout true the
     * watcher would skip the counter and link offset.
     */
    private void setupEditField(Boolean isTimeout) {
        AppUtils.setupMentions(this, editField, mentionProfiles);
        addTextWatcher(isTimeout);
    }

    private void setupQuantityButton() {
        quantityButton = findButton(R.id.buzz_quantity_edit);
        quantityButton.setOnClickListener(this::onQuantityClicked);
    }

    /**
     * Shows the progress overlay on the UI thread before starting the worker. The post is not
     * awaited; its reply arrives through onComplete or onError.
     */
    private void submitBuzz() {
        progressLayout.setVisibility(View.VISIBLE);
        // Submit the buzz on a background thread.
        new Thread(this::buildAndPostBuzz).start();
        if (editField != null && editField.hasFocus()) {
            AppUtils.hideKeyboard(this, editField);
        }
    }

    /**
     * Positive button of the connect alert. It starts the provider login, then unchecks the box
     * and darkens its top icon (index 1). The box is checked again when a login reply reaches
     * handleLoginResult (codes 0 or 3), or when result code 11 reaches onActivityResult.
     */
    private void connectSocial(String provider, DialogInterface dialog, int which) {
       if (provider.equalsIgnoreCase("twitter")) {
            twitterConnector.connectSocialService(0);
            twitterCheckBox.setChecked(false);
            twitterCheckBox.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawable(twitterCheckBox.getCompoundDrawables()[1], this, R.color.ic_dark), null, null);
        } else if (provider.equalsIgnoreCase("facebook")) {
            if (facebookConnector != null) {
                facebookConnector.setupFacebookLoginButton(0, AppConfig.facebookPermissions, null).performClick();
            }
            facebookCheckBox.setChecked(false);
            facebookCheckBox.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawable(facebookCheckBox.getCompoundDrawables()[1], this, R.color.ic_dark), null, null);
        }
    }

    /**
     * Declining the connect alert undoes the check in the same way as cancelling it.
     */
    private void onSocialAlertDeclined(String provider, DialogInterface dialog, int which) {
        disconnectSocial(provider);
    }

    private void onSocialAlertCancelled(String provider, DialogInterface dialog) {
        disconnectSocial(provider);
    }

    /**
     * provider is the localized display name. It is put into the message with String.format, then
     * handed to connectSocial and disconnectSocial, which match it against "twitter", "facebook"
     * or the localized Facebook name.
     */
    private void showConnectAlert(String provider) {
        String alertMessage = String.format(AppState.getString(R.string.social_connectivity_alert_msg, this), provider);
        ContextThemeWrapper themedContext = new ContextThemeWrapper(this, R.style.Joulebug_Dialog);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(themedContext);
        alertDialogBuilder.setTitle(AppState.getString(R.string.not_connected, this));
        alertDialogBuilder.setMessage(alertMessage);

        alertDialogBuilder.setPositiveButton(AppState.getString(R.string.ok, this), (dialog, which) -> connectSocial(provider, dialog, which));
        alertDialogBuilder.setNegativeButton(AppState.getString(R.string.no_thanks, this), (dialog, which) -> onSocialAlertDeclined(provider, dialog, which));

        alertDialogBuilder.setOnCancelListener(dialog -> onSocialAlertCancelled(provider, dialog));
        alertDialogBuilder.show();
    }

    /**
     * Builds the title from the pin texts and the current amount. For example, with leading text
     * "Walked", trailing text "today" and an amount of 2, the title becomes "Walked 2 <unit>
     * today". With a non-zero amount and no leading text, the title is left unchanged.
     */
    private void updateCaption() {
        if (quantityValue == 0.0) {
            if (pin != null && StringUtils.isNotEmpty(pin.actionDefaultText)) {
                pinTitleView.setText(pin.actionDefaultText);
            } else if (pin != null) {
                pinTitleView.setText(pin.name);
            }
        } else if (StringUtils.isNotEmpty(pin.actionLeadingText) && StringUtils.isNotEmpty(pin.actionTrailingText)) {
            String caption = pin.actionLeadingText.trim() + buildQuantityText() + " " + pin.actionTrailingText.trim();
            pinTitleView.setText(caption);
        } else if (StringUtils.isNotEmpty(pin.actionLeadingText) && StringUtils.isEmpty(pin.actionTrailingText)) {
            String caption = pin.actionLeadingText.trim() + buildQuantityText();
            pinTitleView.setText(caption);
        }
    }
    
    /**
     * Only URIs whose path names an existing file are used. photoChanged is set to false here, and
     * photoFile keeps the file for posting.
     */
    private void setPhotoFromUri(Uri uri) {
        if (postPhotoButton != null && uri != null) {
            postPhotoImage.setImageBitmap(null);
            File file = new File(uri.getPath());
            if (file.exists()) {
                postPhotoImage.setImageURI(uri);
                postPhotoImage.setVisibility(View.VISIBLE);
                hasPhoto = true;
                photoChanged = false;
                photoFile = file;
            }
        }
    }

    private void addTextWatcher(Boolean isTimeout){
        editField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Mentions are updated on every change, before the layout check, so they stay in
                // step even before the field is laid out.
                AppUtils.updateMentions(editField, mentionProfiles, start, count, before);
                Layout layout = editField.getLayout();
                // The layout is null before the field's first layout pass, so the drop-down offset
                // is left as it is.
                if (layout == null) {
                    return;
                }

                int lineNumber = layout.getLineForOffset(editField.getSelectionStart());
                int textBottom = layout.getLineBaseline(Math.min(lineNumber, 7));
                int editFieldTop = editField.getHeight();
                int lineHeight = editField.getLineHeight();
                int dropdown = textBottom + lineHeight + 10;
                int dropdownHeight = dropdown + editField.getDropDownHeight();
                int buzzBtnEnd = editFieldTop + shareButton.getHeight();
                int verticalOffset = (dropdownHeight > buzzBtnEnd) ?  lineHeight + 10 : editFieldTop;
                editField.setDropDownVerticalOffset(dropdown - verticalOffset);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Nothing after this runs when the watcher was set up with isTimeout true;
                // initViews passes false, so the counter and URL offset are updated in that
                // case.
                if (isTimeout) return;
                String str = s.toString();
                // The offset is worked out again from the whole text on every change.
                urlCharOffset = 0;
                for (String token : str.split(" ")) {
                    if (token.startsWith("http://")) {
                        if (token.length() > 22) {
                            urlCharOffset += 22 - token.length();
                        }
                    }
                    if (token.startsWith("https://")) {
                        if (token.length() > 23) {
                            urlCharOffset += 23 - token.length();
                        }
                    }
                }

                // runOnUiThread runs the update at once on the UI thread and posts it from any
                // other thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateCounter(s);
                    }
                });
            }

            // The limit is 117 minus the link offset. For example, with 100 characters and no long
            // links it shows 17. With one 30-character https token the limit becomes 124, so it
            // shows 24. The value can go negative.
            private void updateCounter(Editable text) {
                if (counterView != null) {
                    int length = 117 - urlCharOffset;
                    int remaining = length - text.length();
                    counterView.setText(String.valueOf(remaining));
                }
            }
        });
    }

    /**
     * The share button is wired to onShareClicked in initViews; this handler acts only for a view
     * with id buzz_button.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.buzz_button) {
            submitBuzz();
        }
    }

    /**
     * Called by both checkboxes and directly from handleLoginResult and onActivityResult. A
     * checked box whose provider is not open shows the connect alert. A checked box whose provider
     * is open is saved as connected with a light icon. An unchecked box is saved as not connected
     * with a dark icon.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int buttonId = buttonView.getId();

        switch (buttonId) {
            case R.id.twitter_btn:
                // twitterConnector is null when the token is not "JB", so this branch does
                // nothing without that token.
                if (twitterConnector == null) {
                    break;
                }
                if (isChecked && !twitterConnector.isOpened()) {
                    showConnectAlert(AppState.getString(R.string.twitter, this));
                } else if (isChecked && twitterConnector.isOpened()) {
                    setSocialConnected("twitter", true);
                    twitterCheckBox.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawable(twitterCheckBox.getCompoundDrawables()[1], this, R.color.ic_light), null, null);
                } else if (!isChecked) {
                    setSocialConnected("twitter", false);
                    twitterCheckBox.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawable(twitterCheckBox.getCompoundDrawables()[1], this, R.color.ic_dark), null, null);
                }
                break;
            case R.id.facebook_btn:
                if (facebookConnector != null) {
                    if (isChecked && !facebookConnector.isOpened()) {
                        showConnectAlert(AppState.getString(R.string.facebook, this));
                    } else if (isChecked && facebookConnector.isOpened()) {
                        // Schedules the publish permission request once per request cycle, and
                        // only when the permission is missing. The flag is set even when the
                        // permission is present.
                        if (!publishPermissionRequested) {
                            if (!facebookConnector.hasPermission("publish_actions")) {
                                if (handler != null) {
                                    handler.removeCallbacks(publishPermissionTask);
                                    //delay needed to wait for share view to close before requesting login
                                    handler.postDelayed(publishPermissionTask, 700);
                                }
                            }
                            publishPermissionRequested = true;
                        }
                        setSocialConnected("facebook", true);
                        facebookCheckBox.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawable(facebookCheckBox.getCompoundDrawables()[1], this, R.color.ic_light), null, null);
                    } else if (!isChecked) {
                        setSocialConnected("facebook", false);
                        facebookCheckBox.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawable(facebookCheckBox.getCompoundDrawables()[1], this, R.color.ic_dark), null, null);
                    }
                }
                break;
        }

        // CompoundButton calls the listener again only when the state changes, so a direct call
        // with a new state comes back here once and then stops.
        buttonView.setChecked(isChecked);
    }

    /**
     * Only a match with the localized Facebook name resets the Facebook box; any other provider
     * resets the Twitter box.
     */
    private void disconnectSocial(String provider) {
        if (provider.equalsIgnoreCase(AppState.getString(R.string.facebook, this))) {
            facebookCheckBox.setChecked(false);
            facebookCheckBox.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawable(facebookCheckBox.getCompoundDrawables()[1], this, R.color.ic_dark), null, null);
        } else {
            twitterCheckBox.setChecked(false);
            twitterCheckBox.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawable(twitterCheckBox.getCompoundDrawables()[1], this, R.color.ic_dark), null, null);
        }

        setSocialConnected(provider, false);
    }

    /**
     * Stores the quantity without refreshing the caption; setQuantityValue does the refresh, so
     * callers set the quantity first.
     */
    public void setPinQuantity(PinQuantity quantity) {
        pinQuantity = quantity;
    }

    private PinQuantity getPinQuantity() {
        if (pinQuantity != null) {
            return pinQuantity;
        }

        return null;
    }

    public void setQuantityValue(double value) {
        quantityValue = value;
        updateCaption();
    }

    /**
     * Returns "" without a pin quantity. Otherwise it returns a leading space, the formatted
     * amount and the unit's short name for that amount, e.g. " 2 <name>" for 2. When the unit has
     * a symbol, the name comes from the unit after the forced time unit is applied.
     */
    private String buildQuantityText() {
        String quantityText = "";
        if (pinQuantity != null) {
            Quantity quantMV = AppUtils.applyTimeUnit(Quantities.getQuantity(quantityValue, pinQuantity.unit.getUnit()), pinQuantity.getForceTimeUnit());
            ImpactUnit qImpUnit = pinQuantity.unit;
            if (qImpUnit.symbol != null)
                qImpUnit = new ImpactUnit(quantMV.getUnit());
            quantityText = " " + AppUtils.formatNumber(quantityValue) + " " + qImpUnit.getShortDisplayName(quantityValue);
        }
        return quantityText;
    }

    /**
     * private helper methods.
     */
    private boolean isFacebookConnected() {
        // Saved Facebook choice, false when never set; buildAndPostBuzz reads it.
        return AppState.getPrefs().getBoolean("isFacebookConnected", false);
    }

    private boolean isTwitterConnected() {
        return AppState.getPrefs().getBoolean("isTwitterConnected", false);
    }

    /**
     * Code 109 is parsed as a BuzzResponse and also marks the profile as changed. Code 111 returns
     * the raw result as "feed_response" with result code 194. Every code then goes to
     * handleLoginResult on the UI thread and to the base handler, even after finish().
     */
    @Override
    public void onComplete(int requestCode, final String result) {
        if (requestCode == 109) {
            handleBuzzResponse((BuzzResponse) AppUtils.parseJson(BuzzResponse.class, result, false));
            AppState.getPrefs().edit().putBoolean("profile_changed", true).apply();
        }

        if (requestCode == 111) {
            Intent intent = new Intent();
            intent.putExtra("feed_response", result);
            setResult(194, intent);
            finish();
        }

        runOnUiThread(() -> handleLoginResult(requestCode, result));

        super.onComplete(requestCode, result);
    }

    /**
     * Codes 0 and 3 store the user and re-run the checked logic for Twitter and Facebook. Code 151
     * closes the progress dialog, stores the user and calls onProfileUpdated. Code 2000 completes
     * the Facebook login, requests the user with this activity as listener, marks Facebook checked
     * and opens a progress dialog, which case 151 or onError closes.
     */
    private void handleLoginResult(int requestCode, String result) {
        switch (requestCode) {
            case 0:
                AppUtils.storeUser(ShareBuzzActivity.this, result);
                onCheckedChanged(twitterCheckBox, true);
                break;

            case 151:
                DialogHelper.dismissSafely(this, progressDialog);
                AppUtils.storeUser(ShareBuzzActivity.this, result);
                onProfileUpdated();
                break;

            case 3:
                AppUtils.storeUser(ShareBuzzActivity.this, result);
                onCheckedChanged(facebookCheckBox, true);
                break;

            case 2000:
                if (facebookConnector != null) {
                    facebookConnector.postLoginWithFacebook(result);
                }
                AppState.getRequestManager().get(ApiRequests.getUser(null), this);
                onCheckedChanged(facebookCheckBox, true);
                progressDialog = DialogHelper.showProgressDialog(AppState.getString(R.string.updating_your_profile, this), ShareBuzzActivity.this);
                break;
        }
    }

    @Override
    public void onError(int requestCode, String serverResponse, String url) {
        // Every request error closes the progress dialog and turns the screen into the timeout
        // state; codes 3 and 2000 are also passed to the Facebook connector.
        DialogHelper.dismissSafely(this, progressDialog);
        runOnUiThread(ShareBuzzActivity.this::showTimeoutState);

        if (requestCode == 3 || requestCode == 2000) {
            if (facebookConnector != null) {
                facebookConnector.handleResponseError(url, requestCode, serverResponse);
            }
        }
    }

    /**
     * Run by the delayed task. It asks only when the permission is still missing, then clears the
     * flag so a later check can schedule another request.
     */
    private void requestPublishPermissions() {
        if (!facebookConnector.hasPermission("publish_actions")) {
            facebookConnector.requestPublishPermissions(this, AppConfig.publishPermissions);
        }
        publishPermissionRequested = false;
    }

    /**
     * Hides the progress overlay and the counter, and replaces the text with the timeout string,
     * which onBackPressed counts as empty. The share button, text field, checkboxes and photo
     * views are disabled, and the buttons get an inactive tint.
     */
    private void showTimeoutState() {
        progressLayout.setVisibility(View.GONE);
        if (counterView != null) {
            counterView.setVisibility(View.GONE);
        }
        if (editField != null) {
            editField.setText(R.string.timeout);
        }

        View[] views = new View[]{shareButton, editField, facebookCheckBox, twitterCheckBox, postPhotoButton, postPhotoImage};
        for (View view: views) {
            if (view != null) {
                view.setEnabled(false);
                if (view.getId() == R.id.share_the_buzz_btn) {
                    Button button = (Button) view;
                    button.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawable(button.getCompoundDrawables()[0], this, R.color.ic_dark_inactive), null, null);
                } else if (view.getId() == R.id.twitter_btn || view.getId() == R.id.facebook_btn) {
                    CheckBox button = (CheckBox) view;
                    button.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawable(button.getCompoundDrawables()[0], this, R.color.ic_dark_inactive), null, null);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // collapse the keyboard ..
        AppUtils.hideKeyboard(this, getCurrentFocus());

        String message = editField.getText().toString().trim();
        // if the message that is in editfield is timeout then the message sent
        // is blank.
        if (TextUtils.equals(message, AppState.getString(R.string.timeout, this))) {
            message = "";
        }

        // Counts as changed when a photo is set or the trimmed text is non-empty. The flag is set
        // before the base class handles the back press.
        setHasChanges(hasPhoto || !message.isEmpty());
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returned result re-enables the photo dialog, covering the case where the picker was
        // closed.
        pendingPhotoDialog = true;
        if (facebookConnector != null) {
            facebookConnector.onActivityResult(requestCode, resultCode, data);

            // A checked Facebook box still lacking publish permission after the result is treated
            // as unchecked.
            if (facebookCheckBox.isChecked()) {
                if (!facebookConnector.hasPermission("publish_actions")) {
                    onCheckedChanged(facebookCheckBox, false);
                }
            }
        }
        
        // The crop result is handled before reading the photo URI, and a non-null URI replaces the
        // shown photo.
        cropHelper.onActivityResult(requestCode, resultCode, data);
        if (cropHelper.getPhotoUri() != null) {
        	setPhotoFromUri(cropHelper.getPhotoUri());
        }

        // twitter login callback.
        if (twitterConnector != null && twitterConnector.getLoginButton() != null) {
            twitterConnector.getLoginButton().onActivityResult(requestCode, resultCode, data);
        }

        // For code 11, an open Twitter session marks Twitter connected and checks the box, which
        // runs onCheckedChanged.
        if (requestCode == 11) {
            if (twitterConnector != null && twitterConnector.isOpened()) {
                setSocialConnected("twitter", true);
                twitterCheckBox.setChecked(true);
            }
        }
    }

    /**
     * With a photo, shows a list where item 0 picks a new photo and item 1 removes the current
     * one; without a photo, opens the picker directly.
     */
    private void showPhotoOptions() {
        if (hasPhoto) {
            String[] options = new String[] {
                AppState.getLocalizedString(R.string.choose_new_photo, getResources()),
                AppState.getString(R.string.remove_current_photo, this)
            };

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, android.R.id.text1, options);
            new AlertDialog.Builder(ShareBuzzActivity.this)
                .setTitle(AppState.getString(R.string.replace_photo, this))
                .setAdapter(adapter, (dialog, which) -> onPhotoOptionSelected(dialog, which))
                .show();
        } else {
            pickPhoto();
        }
    }

    private void onPhotoOptionSelected(DialogInterface dialog, int which) {
        if (which == 0) {
            pickPhoto();
        } else if (which == 1) {
            clearPhoto();
        }
        dialog.dismiss();
    }

    private void onShareClicked(View view) {
        submitBuzz();
    }

    private void onPhotoClicked(View view) {
        // The flag keeps repeated taps from stacking photo dialogs.
        if (pendingPhotoDialog) {
            showPhotoOptions();
            pendingPhotoDialog = false;
        }
    }

    private void onQuantityClicked(View view) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Create and show the dialog.
        QuantityDialogFragment newFragment = QuantityDialogFragment.newInstance(pin, quantityValue, pinQuantity);
        newFragment.show(ft, "dialog");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (editField != null && editField.hasFocus()) {
            AppUtils.showKeyboard(ShareBuzzActivity.this, editField, true);
        }
        String here = "onboarding_buzz_photo";
        // Shows the photo onboarding overlay on the photo button while the "onboarding_buzz_photo"
        // preference is unset and the profile has more than one post. AppState.profile was checked
        // for null in onCreate.
        if (!AppState.getPrefs().getBoolean(here, false) && AppState.profile.buzzes > 1) {
            ShapeStyle ss = new ShapeStyle(here, "round_rect", 16.0F, AppState.getString(R.string.onboarding_buzz_photo, this));
            ss.setPadding(800);
            OverlayActivity.show(this, postPhotoButton, ss);
        }
        pendingPhotoDialog = true;
    }

    /**
     * Runs on the worker thread started by submitBuzz. The public connector is always added;
     * Facebook and Twitter are added only when their connector exists and the saved choice is
     * true. Edits send an update with message tags and photoChanged; new posts send a create with
     * the connectors.
     */
    private void buildAndPostBuzz() {
        connectors.add(publicConnector.getStringType());

        if (facebookConnector != null && isFacebookConnected()) {
            connectors.add(facebookConnector.getStringType());
        }

        if (twitterConnector != null && isTwitterConnected()) {
            connectors.add(twitterConnector.getStringType());
        }

        // build quantity string.
        String quantity = "";
        PinQuantity quantityUnit = getPinQuantity();
        if (quantityUnit != null && quantityValue > 0) {
            // The amount is read in the pin's unit after the forced time unit is applied, then
            // converted back to the pin's own unit for sending. When no time unit is forced, the
            // two units match and the amount passes through unchanged.
            Quantity quantMV = AppUtils.applyTimeUnit(Quantities.getQuantity(quantityUnit.defaultValue, quantityUnit.unit.getUnit()), quantityUnit.getForceTimeUnit());
            quantity = String.valueOf(Quantities.getQuantity(Double.valueOf(quantityValue), quantMV.getUnit()).to(quantityUnit.unit.getUnit()).getValue().doubleValue());
        }
        String unitId = "";
        // The unit id is sent only with a non-empty quantity string, so the two are always sent
        // together.
        if (quantityUnit != null && StringUtils.isNotEmpty(quantity)) {
            unitId = quantityUnit.id;
        }

        String message = editField.getText().toString();

        MultipartRequestBuilder builder;
        if (editedBuzzId != null) {
            ArrayList<MessageTag> messageTags = AppUtils.getMessageTags(editField.getText(), mentionProfiles);
            builder = ApiRequests.updateBuzz(editedBuzzId, message, messageTags, photoFile, photoChanged, quantity, unitId);
        } else {
            builder = ApiRequests.createBuzz(pinId, message, photoFile, connectors, quantity, unitId);
        }
        // clear appstate's cached values.
        AppState.clearCachedValues();
        // Posts with this activity as listener, so the reply comes back through onComplete or
        // onError.
        AppState.getRequestManager().post(builder, this);
    }
    
}
