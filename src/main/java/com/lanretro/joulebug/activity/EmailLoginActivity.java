/*
 * Drives one screen that either logs a user in with email and password or creates an account,
 * switching between the two with signUpMode (0 for log in, 1 for sign up). Typing and focus loss
 * run per-field validators that set boolean flags. isFormValid combines the flags the current mode
 * needs, and the nav bar only gets its submitForm click listener while they hold. submitForm posts
 * a request through the shared request manager with this activity as callback, so replies return
 * through onComplete or onError. Those dispatch on request code to store the user and move on,
 * hand off authentication, or show error dialogs. A duplicate-account error opens a chooser
 * activity, and onActivityResult repeats the login with the ID chosen there.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Authentication;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.Response;
import com.lanretro.joulebug.social.FacebookConnector;
import com.lanretro.joulebug.ui.ThreeNumbers;
import com.facebook.rebound.SpringConfig;
import com.google.android.material.textfield.TextInputLayout;

import api.ApiRequests;
import api.MultipartRequestBuilder;

import app.dialog.DialogHelper;
import app.main.AppState;
import app.main.AppUtils;
import app.main.AccountDialogs;
import app.ui.SpringAnimator;

import util.StringUtils;

import java.util.ArrayList;

/**
 * Extends BaseActivity: it overrides onComplete and onError to receive request replies, and uses
 * the base class's setupActivity and toolbar.
 */
public class EmailLoginActivity extends BaseActivity {

    /*
     * Views
     */
    private static final SpringConfig springConfig = new SpringConfig(150.0, 20.0);
    /**
     * The four input fields; each has a matching TextInputLayout below that shows its validation
     * error.
     */
    private EditText emailField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private EditText organizationPasswordField;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    private TextInputLayout confirmPasswordLayout;
    private TextInputLayout organizationPassphraseLayout;
    private RelativeLayout organizationPassphraseContainer;
    private LinearLayout newOrganizationToggle;
    private RelativeLayout navBar;
    private TextView nextText;
    private TextView loginToggleText;
    private TextView createAccountTitle;
    private TextView existingUserText;
    private LinearLayout loginToggleContainer;
    private TextView loginSignupTitle;
    private View forgotPasswordView;
    private ImageView emailBackButton;
    private ImageView accessCodeDropdownIcon;
    /*
     * Additional Data
     */
    public FacebookConnector facebookConnector;
    /**
     * Per-field validity flags, written only by the validate methods; isFormValid reads them, and
     * which ones count depends on signUpMode.
     */
    private boolean emailValid;
    private boolean passwordValid;
    private boolean confirmPasswordValid;
    /**
     * Set to true outright in initViews when the organization section is off, so sign-up validity
     * does not wait on a passphrase the user never sees.
     */
    private boolean organizationValid;
    /*
     * Organization creation flow
     */
    private String organizationName;
    /**
     * Non-null only when the intent carried theme IDs. That marks the organization creation flow:
     * the mode toggle is hidden, and together with organizationName it makes submitForm use
     * signUpOrganization.
     */
    private ArrayList<String> selectedThemeIds;
    /**
     * Set in onComplete from the request code of a successful authentication, and read by
     * navigateNext to choose the next screen.
     */
    private boolean newOrganization = false;
    /**
     * 0 means log in and 1 means sign up; read from the intent in onCreate with 1 as default, and
     * flipped by toggleSignUpMode.
     */
    private int signUpMode;

    /**
     * Matches the DialogInterface.OnClickListener shape, so it can be passed as a method reference
     * for dialogs that should only close.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Shows the dialog for the reply's meta.errorCode; codes not listed show nothing. onError runs
     * it on the UI thread. The message is the raw error body, which case 9 also parses as a
     * Profile.
     */
    private void handleLoginError(String message, Response response) {
        DialogInterface.OnClickListener listener = EmailLoginActivity::dismissDialog;
        // A "not a valid email" message is handled as an invalid email error
        if (StringUtils.hasText(message) && message.contains("not a valid email")) {
            response.meta.errorCode = 3;
        }
        switch (response.meta.errorCode) {
            case 1:
                DialogHelper.showDialogWithPositive(EmailLoginActivity.this,
                        AppState.getLocalizedString(R.string.already_an_account_title, getResources()),
                        AppState.getLocalizedString(R.string.already_an_account, getResources()), null, null, null);
                // Flips signUpMode, so from sign up the user lands in log-in mode with the typed
                // email and password kept.
                toggleSignUpMode();
                break;
            case 3:
                DialogHelper.showDialogWithPositive(EmailLoginActivity.this,
                        AppState.getLocalizedString(R.string.invalid_email, getResources()),
                        AppState.getLocalizedString(R.string.valid_email_address, getResources()), null, null, null);
                break;
            case 5:
                DialogHelper.showDialogWithPositive(this,
                        AppState.getLocalizedString(R.string.invalid_email_or_password_title, getResources()),
                        AppState.getLocalizedString(R.string.invalid_email_or_password, getResources()),
                        null, null, null);
                break;
            case 8:
                DialogHelper.showDialogWithPositive(this,
                        AppState.getLocalizedString(R.string.email_not_found, getResources()),
                        AppState.getLocalizedString(R.string.no_user_with_that_email, getResources()),
                        null, listener, null);
                break;
            case 9:
                // The error body carries the duplicate profiles. If it parses, loading is hidden
                // and DuplicateLoginActivity opens with request code 1000, which onActivityResult
                // handles; a null parse shows nothing.
                Profile profile = (Profile) AppUtils.parseJson(Profile.class, message, true);
                if (profile != null) {
                    Intent intent = new Intent(this, DuplicateLoginActivity.class);
                    intent.putExtra("duplicateUsers", profile);
                    intent.putExtra("context", "email");
                    DialogHelper.hideLoading(this);
                    startActivityForResult(intent, 1000);
                }
                break;
            case 12:
                DialogHelper.showDialogWithPositive(this,
                        AppState.getLocalizedString(R.string.invalid_passphrase_title, getResources()),
                        AppState.getLocalizedString(R.string.invalid_passphrase_message, getResources()),
                        null, null, null);
                break;
        }
    }

    /**
     * Sets the same result code as onBackPressed before finishing, so the caller sees one outcome
     * for both exits.
     */
    private void closeWithCancel(View view) {
        setResult(7717);
        finish();
    }

    /**
     * Errors are shown only when focus leaves the field; the text watcher validates silently while
     * typing.
     */
    private void onEmailFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            validateEmail(true);
        }
    }

    private void onForgotPasswordClick(View view) {
        // Pre-fills the forgot-password dialog with whatever is in the email field, valid or not.
        DialogHelper.showForgotPasswordDialog(this, emailField.getText().toString(), null, null);
    }

    private void onPasswordFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            validatePassword(true);
        }
    }

    private void onConfirmPasswordFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            validateConfirmPassword(true);
        }
    }

    /**
     * Validates with visible errors when the keyboard's done action fires; returning false leaves
     * the action unconsumed, so default handling still runs.
     */
    private boolean onConfirmEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if (i == EditorInfo.IME_ACTION_DONE) {
            validateConfirmPassword(true);
        }
        return false;
    }

    private void onOrganizationPasswordFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            validateOrganizationPassphrase(true);
        }
    }

    private void openDashboard(DialogInterface dialog, int which) {
        // Wired as the second button's listener in showPassphraseHelp; opens the dashboard page in
        // a browser.
        Intent openBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://dashboard.app.example/get-started?source=android"));
        startActivity(openBrowser);
    }

    /*
     * Called when the user taps the help icon (?) on the organization passphrase field.
     */
    private void showPassphraseHelp(View view) {
        String message = AppState.getLocalizedString(R.string.organization_hint_message, getResources());
        String title = AppState.getLocalizedString(R.string.accountManagement_passphrase_help_title, getResources());
        String okText = AppState.getLocalizedString(R.string.ok, getResources());

        // Only provide the option to visit the dashboard if Dashboard available.
        if (AppUtils.isDashboardAvailable()) {
            // The blank line separates the hint from the get-started text appended to the message
            // below.
            message += "\n\n";
            String getStarted = AppState.getLocalizedString(R.string.accountManagement_passphrase_help_getStarted, getResources());
            Dialog dialog = DialogHelper.buildAndShowDialog(this, title, message + getStarted, okText,
                    AppState.getLocalizedString(R.string.accountManagement_passphrase_help_visitDashboard, getResources()),
                    null, this::openDashboard);
            ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            DialogHelper.showDialogWithPositive(this, title, message, okText, null, null);
        }
    }

    /*
     * Called when the user taps the new organization toggle.
     */
    private void toggleOrganizationSection(View view) {
        // Only GONE and VISIBLE are toggled here. The icon rotation tracks them over 200 ms: -180
        // degrees when open, 0 when closed.
        if (organizationPassphraseContainer.getVisibility() == View.GONE) {
            accessCodeDropdownIcon.animate().rotation(-180).setDuration(200).start();
            organizationPassphraseContainer.setVisibility(View.VISIBLE);
        } else {
            accessCodeDropdownIcon.animate().rotation(0).setDuration(200).start();
            organizationPassphraseContainer.setVisibility(View.GONE);
        }
    }

    private void onToggleLoginClick(View view) {
        toggleSignUpMode();
    }

    /*
     * Updates the title of the page depending on what mode it's in - login or signup
     */
    private void updateSignUpTitle() {
        // In log-in mode the title is cleared rather than given text.
        if (signUpMode == 0) {
            loginSignupTitle.setText(null);
        } else {
            loginSignupTitle.setText(AppState.getLocalizedString(R.string.email_sign_up, getResources()));
        }
    }

    /**
     * Must run after setupActivity inflates the layout, and after onCreate has read signUpMode and
     * selectedThemeIds from the intent, since both decide the initial views. Leaves the next
     * button disabled until validators mark the form valid.
     */
    private void initViews() {
        /*
         * Back button at the top, closes the activity
         */
        View.OnClickListener listener = this::closeWithCancel;
        emailBackButton = findViewById(R.id.email_back_button);
        emailBackButton.setOnClickListener(listener);
        /*
         * Next button at the bottom, disabled unless the form is valid
         */
        navBar = findViewById(R.id.onboarding_nav_bar);
        nextText = navBar.findViewById(R.id.onboarding_next_text);
        nextText.setVisibility(View.VISIBLE);
        RelativeLayout nextArrow = navBar.findViewById(R.id.onboarding_next_arrow);
        nextArrow.setVisibility(View.VISIBLE);
        // Starting disabled at half alpha matches every validity flag starting false.
        navBar.setAlpha(.5f);
        navBar.setEnabled(false);
        loginToggleContainer = findViewById(R.id.login_toggle_container);
        loginSignupTitle = findViewById(R.id.login_signup_title);
        // In the organization creation flow the user can't switch modes, so the toggle and the
        // title are hidden.
        if (selectedThemeIds != null) {
            loginToggleContainer.setVisibility(View.GONE);
            loginSignupTitle.setVisibility(View.GONE);
            ThreeNumbers numbers = findViewById(R.id.email_login_three_numbers);
            numbers.highlightNumber(1);
        }
        existingUserText = findViewById(R.id.new_user_existing_user);
        createAccountTitle = findViewById(R.id.create_account_title);
        updateSignUpTitle();
        emailField = findViewById(R.id.email_address);
        passwordField = findViewById(R.id.email_password);
        confirmPasswordField = findViewById(R.id.confirm_email_password);
        emailLayout = findViewById(R.id.email_layout);
        passwordLayout = findViewById(R.id.password_layout);
        confirmPasswordLayout = findViewById(R.id.confirm_password_layout);
        organizationPassphraseLayout = findViewById(R.id.organization_passphrase_layout);
        organizationPassphraseContainer = findViewById(R.id.organization_passphrase_container);
        newOrganizationToggle = findViewById(R.id.new_organization_toggle);
        accessCodeDropdownIcon = findViewById(R.id.access_code_dropdown_icon);
        organizationPasswordField = findViewById(R.id.organization_password);

        TextView newOrganizationTextView = findViewById(R.id.organization_passphrase_new_organization);
        newOrganizationTextView.setText(AppState.getString(R.string.accountManagement_newOrganzation, this));

        // Initial state
        passwordField.setImeOptions(signUpMode == 1 ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
        // Fields->validation listeners
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // One watcher serves all fields, so the changed Editable is matched by hash code
                // against each field's current text to pick the validator. Errors stay hidden
                // (false) while typing.
                if (editable.hashCode() == emailField.getText().hashCode()) {
                    validateEmail(false);

                } else if (editable.hashCode() == passwordField.getText().hashCode()) {
                    validatePassword(false);

                } else if (editable.hashCode() == confirmPasswordField.getText().hashCode()) {
                    validateConfirmPassword(false);

                } else if (editable.hashCode() == organizationPasswordField.getText().hashCode()) {
                    validateOrganizationPassphrase(false);
                }
            }
        };
        // Apply the validation listeners
        emailField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);
        confirmPasswordField.addTextChangedListener(textWatcher);
        emailField.setOnFocusChangeListener(this::onEmailFocusChanged);
        passwordField.setOnFocusChangeListener(this::onPasswordFocusChanged);
        confirmPasswordField.setOnFocusChangeListener(this::onConfirmPasswordFocusChanged);
        confirmPasswordField.setOnEditorActionListener(this::onConfirmEditorAction);
        // Disable the organization section if the feature flag isn't enabled
        if (isOrganizationFeatureEnabled()) {
            updateOrganizationVisibility();
            organizationPasswordField.addTextChangedListener(textWatcher);
            organizationPasswordField.setOnFocusChangeListener(this::onOrganizationPasswordFocusChanged);
            findViewById(R.id.organization_hint).setOnClickListener(this::showPassphraseHelp);
            organizationPasswordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            confirmPasswordField.setNextFocusDownId(R.id.organization_password);
            newOrganizationToggle.setOnClickListener(this::toggleOrganizationSection);
        } else {
            organizationValid = true;
            confirmPasswordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        loginToggleText = findViewById(R.id.login_toggle_text);
        loginToggleContainer.setOnClickListener(this::onToggleLoginClick);
        // Underlines the toggle label through HTML; applyModeUi later replaces this text with the
        // localized label for the mode.
        loginToggleText.setText(Html.fromHtml("<u>" + loginToggleText.getText().toString() + "</u>"));
        // Forgot password is always gone in "create account" mode
        forgotPasswordView = findViewById(R.id.forgot_email_password);
        forgotPasswordView.setOnClickListener(this::onForgotPasswordClick);
        // Make the toolbar background transparent
        toolbar.getBackground().mutate().setAlpha(0);
        setProgressVisible(false);
    }

    /**
     * In sign up, the passphrase field is shown directly and the toggle hidden. In log in, the
     * field collapses behind the toggle and the icon snaps back to 0 degrees with no animation.
     * Nothing changes while the feature check is false.
     */
    private void updateOrganizationVisibility() {
        if (isOrganizationFeatureEnabled()) {
            if (signUpMode == 1) {
                organizationPassphraseContainer.setVisibility(View.VISIBLE);
                newOrganizationToggle.setVisibility(View.GONE);
            } else if (signUpMode == 0) {
                accessCodeDropdownIcon.animate().rotation(0).setDuration(0).start();
                newOrganizationToggle.setVisibility(View.VISIBLE);
                organizationPassphraseContainer.setVisibility(View.GONE);
            }
        }
    }

    /*
     * Switches "signUpMode" between log in (0) and sign up (1)
     */
    private void toggleSignUpMode() {
        // Sign up
        if (signUpMode == 0) {
            signUpMode = 1;
            updateOrganizationVisibility();
        } else { // Log in
            signUpMode = 0;
            updateOrganizationVisibility();
        }
        updateSignUpTitle();
        applyModeUi(true);
        // Disable the next button if the form is no longer valid
        if (!isFormValid()) {
            disableNextButton();
        } else {
            updateNextButton();
        }
    }

    /*
     * Sets the appropriate visibility settings for views which appear iff in sign in mode.
     */
    private void applyModeUi(boolean animate) {
        // animate is false only in the call from onCreate, which sets the initial state without
        // motion.
        boolean logInMode = signUpMode == 0;
        if (logInMode) {
            loginToggleText.setText(Html.fromHtml("<u>" + AppState.getLocalizedString(R.string.sign_up, getResources()) + "</u>"));
            existingUserText.setText(R.string.new_user);
            createAccountTitle.setText(R.string.email_sign_in);
            confirmPasswordLayout.setVisibility(View.GONE);
            passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // From the password field, focus moves to the organization field in log in and to the
            // confirm field in sign up.
            passwordField.setNextFocusDownId(R.id.organization_password);
        } else {
            existingUserText.setText(R.string.existing_user);
            createAccountTitle.setText(R.string.create_your_account);
            loginToggleText.setText(Html.fromHtml("<u>" + AppState.getLocalizedString(R.string.log_in, getResources()) + "</u>"));
            passwordField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            passwordField.setNextFocusDownId(R.id.confirm_email_password);
            confirmPasswordLayout.setVisibility(View.VISIBLE);
        }
        if (animate) {
            // Fades forgotPasswordView with springConfig. It ends visible in log in and gone in
            // sign up, and the animation is reversed when entering sign up.
            new SpringAnimator(forgotPasswordView, 1, 0)
                    .setAlphaConfig(springConfig)
                    .setEndVisibility(logInMode ? View.VISIBLE : View.GONE)
                    .setReversed(!logInMode)
                    .start();
        } else {
            forgotPasswordView.setVisibility(logInMode ? View.VISIBLE : View.GONE);
        }
    }

    private void validateEmail(boolean showError) {
        // The text is trimmed, so surrounding spaces don't fail the pattern; an empty string fails
        // before any matching.
        String email = emailField.getText().toString().trim();
        if (!email.isEmpty() && isValidEmail(email)) {
            emailLayout.setErrorEnabled(false);
            emailValid = true;
            updateNextButton();
        } else {
            String message = AppState.getLocalizedString(R.string.valid_email_address, getResources());
            emailValid = false;
            disableNextButton();
            if (showError) {
                emailLayout.setError(message);
            }
        }
    }

    private void validateOrganizationPassphrase(boolean showError) {
        // An empty passphrase fails only while its container is visible. A hidden section counts
        // as valid, so collapsing it never blocks submission.
        boolean show = organizationPassphraseContainer.getVisibility() == View.VISIBLE;
        if (show && organizationPasswordField.getText().toString().trim().isEmpty()) {
            String message = AppState.getLocalizedString(R.string.empty_organization_passphrase, getResources());
            organizationValid = false;
            disableNextButton();
            if (showError) {
                organizationPassphraseLayout.setError(message);
            }
        } else {
            organizationPassphraseLayout.setErrorEnabled(false);
            organizationValid = true;
            updateNextButton();
        }
    }

    private void validatePassword(boolean showError) {
        // Log in accepts any non-empty password, while sign up needs at least 8 characters.
        // Emptiness is judged on trimmed text but length on raw text: "   " counts as empty, while
        // " abc1234" has length 8 and passes in sign up.
        int minLength = signUpMode == 0 ? 0 : 8;
        String message;
        if (passwordField.getText().toString().trim().isEmpty()) {
            // Empty
            message = AppState.getLocalizedString(R.string.please_enter_your_password, getResources());
        } else if (passwordField.getText().length() < minLength) {
            // Fewer than 8 characters
            message = AppState.getString(R.string.password_must_be_8_char, this);
        } else {
            // Valid
            passwordLayout.setErrorEnabled(false);
            passwordValid = true;
            updateNextButton();
            return;
        }
        passwordValid = false;
        disableNextButton();
        if (showError) {
            passwordLayout.setError(message);
        }
    }

    private void validateConfirmPassword(boolean showError) {
        String message;
        // Compares untrimmed text exactly, so "secret" and "secret " don't match.
        if (confirmPasswordField.getText().toString().trim().isEmpty()) {
            // Empty
            message = AppState.getLocalizedString(R.string.please_confirm_your_password, getResources());
        } else if (!confirmPasswordField.getText().toString().equals(passwordField.getText().toString())) {
            // Doesn't match the first password field
            message = AppState.getLocalizedString(R.string.passwords_do_not_match, getResources());
        } else {
            // Valid
            confirmPasswordLayout.setErrorEnabled(false);
            confirmPasswordValid = true;
            updateNextButton();
            return;
        }
        confirmPasswordValid = false;
        disableNextButton();
        if (showError) {
            confirmPasswordLayout.setError(message);
        }
    }

    /**
     * The listener is removed as well as the view disabled, so taps on the nav bar can't reach
     * submitForm.
     */
    private void disableNextButton() {
        navBar.setAlpha(.5f);
        navBar.setEnabled(false);
        navBar.setOnClickListener(null);
    }

    private boolean isOrganizationFeatureEnabled() {
        AppState.setToken("JB");
        AppState.getToken().equals("CB");
        return false;
    }

    /**
     * This only ever enables; a failing field disables through its own validator. Each call
     * rechecks every flag the current mode needs, not just the caller's.
     */
    private void updateNextButton() {
        if (isFormValid()) {
            navBar.setEnabled(true);
            navBar.setAlpha(1.0f);
            navBar.setOnClickListener(this::submitForm);
        }
    }

    /**
     * Called from onComplete once the user record is stored. It finishes this activity, so back
     * does not return to the form.
     */
    private void navigateNext() {
        Intent intent;
        if (newOrganization) {
            intent = new Intent(this, ProfileCreateActivity.class);
            if (selectedThemeIds != null) {
                intent.putExtra("create_organization_selected_theme_ids", selectedThemeIds);
            }
        } else {
            intent = new Intent(this, PinActivity.class);
        }
        startActivity(intent);
        DialogHelper.hideLoading(this);
        finish();
    }

    /**
     * Sign up needs all four flags and log in only email and password, so a bad confirm field
     * never blocks log in.
     */
    private boolean isFormValid() {
        if (signUpMode == 1) {
            return emailValid && passwordValid && confirmPasswordValid && organizationValid;
        } else {
            return emailValid && passwordValid;
        }
    }

    private static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Posts with this activity as the callback, so the reply comes back through onComplete or
     * onError; the loading text shown here is hidden on those paths.
     */
    private void submitForm(View view) {
        if (signUpMode == 1) {
            // Sign Up
            String organizationPassphrase = organizationPasswordField != null ? organizationPasswordField.getText().toString() : "";
            MultipartRequestBuilder builder = ApiRequests.signUp(emailField.getText().toString(),
                    passwordField.getText().toString(), AppState.userToken, organizationPassphrase);
            // In the organization creation flow the plain sign-up builder is replaced, and neither
            // the passphrase nor the user token is sent.
            if (selectedThemeIds != null && organizationName != null) {
                builder = ApiRequests.signUpOrganization(emailField.getText().toString(), passwordField.getText().toString(), selectedThemeIds, organizationName);
            }
            AppState.getRequestManager().post(builder, this);
            DialogHelper.showLoadingText(R.string.creating_your_account, this);
        } else {
            // Log In
            String organizationPassphrase = null;
            // The passphrase is sent only while its section is open; otherwise null is passed.
            if (organizationPassphraseContainer.getVisibility() == View.VISIBLE) {
                organizationPassphrase = organizationPasswordField.getText().toString();
            }
            MultipartRequestBuilder builder = ApiRequests.loginWithCredentials(emailField.getText().toString(),
                    passwordField.getText().toString(), organizationPassphrase, null);
            AppState.getRequestManager().post(builder, this);
            DialogHelper.showLoadingText(R.string.logging_in, this);
        }
    }

    private void showLoggingInDialog() {
        DialogHelper.showLoadingText(R.string.logging_in, this);
    }

    private void showResetEmailSentDialog() {
        DialogHelper.showDialogWithPositive(this,
                AppState.getLocalizedString(R.string.email_sent, getResources()),
                AppState.getLocalizedString(R.string.reset_password_email_instructions, getResources()),
                null, null, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the request code handleLoginError uses to open DuplicateLoginActivity.
        if (requestCode == 1000) {
            if (resultCode != Activity.RESULT_CANCELED) {
                String chosenLoginID = null;
                if (data != null) {
                    chosenLoginID = data.getStringExtra("chosenLoginID");
                }
                // A non-cancel result without an ID does nothing more; loading was already hidden
                // before the chooser opened.
                if (!StringUtils.hasText(chosenLoginID)) {
                    return;
                }
                runOnUiThread(this::showLoggingInDialog);
                // If a facebookConnector session is open, the result goes to it. Otherwise the
                // email login is repeated with chosenLoginID as the last argument.
                if (facebookConnector != null && facebookConnector.isOpened()) {
                    facebookConnector.preAccountDeduplication(requestCode, resultCode, data);
                } else {
                    String organizationPassphrase = organizationPasswordField.getText().toString();
                    MultipartRequestBuilder builder
                            = ApiRequests.loginWithCredentials(emailField.getText().toString(),
                            passwordField.getText().toString(), organizationPassphrase, chosenLoginID);
                    AppState.getRequestManager().post(builder, this);
                }
            } else {
                // Cancelling the chooser closes any open facebookConnector session and ends the
                // whole screen.
                if (facebookConnector != null && facebookConnector.isOpened()) {
                    facebookConnector.logout();
                }
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Same result code as closeWithCancel.
        setResult(7717);
        finish();
    }

    @Override
    public void onComplete(int requestCode, String responseText) {
        Authentication loginResponse;
        // Successful authentication cases return before super.onComplete; every other path,
        // including a failed parse or missing token, falls through to it.
        switch (requestCode) {
            case 151:
                // Stores the user from the reply; navigateNext then picks ProfileCreateActivity or
                // PinActivity from newOrganization.
                AppUtils.storeUser(this, responseText);
                DialogHelper.hideLoading(this);
                navigateNext();
                break;
            case 2000:
                loginResponse = (Authentication) AppUtils.parseJson(Authentication.class, responseText, true);
                if (loginResponse != null
                        && StringUtils.hasText(loginResponse.access_token)) {
                    // Within case 2000 this comparison is always false, so newOrganization is
                    // cleared.
                    newOrganization = requestCode == 92949
                            || requestCode == 92948;
                    AccountDialogs.onAuthenticated(this, loginResponse, organizationPasswordField.getText().toString());
                    return;
                }
                break;
            case 18777:
            case 92948:
            case 92949:
                loginResponse = (Authentication) AppUtils.parseJson(Authentication.class, responseText, true);
                if (loginResponse != null
                        && StringUtils.hasText(loginResponse.access_token)) {
                    // 92948 and 92949 set newOrganization to true and 18777 sets it to false,
                    // which later decides navigateNext's target.
                    newOrganization = requestCode == 92949
                            || requestCode == 92948;
                    AccountDialogs.onAuthenticated(this, loginResponse, organizationPasswordField.getText().toString());
                    return;
                }
                break;
            case 2010:
                // Follows up by fetching the user, again with this activity as callback.
                AppState.getRequestManager().get(ApiRequests.getUser(null), this);
                break;
            case 25091:
                // The dialog is posted to the UI thread, as onError does with handleLoginError.
                runOnUiThread(this::showResetEmailSentDialog);
                break;
            default:
                // Unlisted codes hide loading and any dialog facebookConnector left showing.
                DialogHelper.hideLoading(this);
                if (facebookConnector != null) {
                    DialogHelper.dismissSafely(this, facebookConnector.mShownDialog);
                }
        }
        super.onComplete(requestCode, responseText);
    }

    /**
     * Intent extras must be read before setupActivity and initViews, because initViews uses
     * signUpMode and selectedThemeIds. Without a sign_up_mode extra the screen starts in sign up.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent() != null) {
            signUpMode = getIntent().getIntExtra("sign_up_mode", 1);
            organizationName = getIntent().getStringExtra("create_organization_name");
            if (getIntent().hasExtra("create_organization_selected_theme_ids")) {
                selectedThemeIds = (ArrayList<String>) getIntent().getSerializableExtra("create_organization_selected_theme_ids");
            }
        }
        setupActivity(savedInstanceState, true, R.layout.activity_email_login, 0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        initViews();
        applyModeUi(false);
        // Enables one more transition type on the container's existing LayoutTransition; this is
        // skipped if the view isn't a ViewGroup or has no transition.
        if (findViewById(R.id.login_signup_container) instanceof ViewGroup) {
            ViewGroup root = findViewById(R.id.login_signup_container);
            if (root.getLayoutTransition() != null) {
                root.getLayoutTransition().enableTransitionType(4);
            }
        }
    }

    @Override
    public void onError(int requestCode, String detail, String title) {
        // The body is parsed first. For codes other than 18777, a null result or missing meta goes
        // to the base class; anything else goes to handleLoginError on the UI thread.
        Response error = (Response) AppUtils.parseJson(Response.class, detail, true);
        DialogHelper.hideLoading(this);
        if (facebookConnector != null) {
            DialogHelper.dismissSafely(this, facebookConnector.mShownDialog);
        }
        switch (requestCode) {
            // 18777 gets a fixed toast plus logging and exception recording instead of a dialog.
            case 18777:
                AppState.logMessage(Log.ERROR, "EmailLoginActivity", detail);
                AppState.recordException(new Exception(title));
                Toast microsoftError = Toast.makeText(getApplicationContext(), "Something went wrong logging in with Microsoft, please try again.", Toast.LENGTH_LONG);
                microsoftError.show();
                break;
            default:
                if (error == null || error.meta == null) {
                    DialogHelper.hideLoading(this);
                    super.onError(requestCode, detail, title);
                } else {
                    runOnUiThread(() -> handleLoginError(detail, error));
                }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the toolbar title each time the activity resumes.
        toolbar.setTitle("");
    }
}
