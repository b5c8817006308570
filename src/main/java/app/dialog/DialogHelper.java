/*
 * Builds and shows the app's dialogs and loading indicators through static methods that take the
 * calling activity or context. Loading feedback comes in two forms: a non-cancelable
 * ProgressDialog tinted with the accent color, and an in-layout overlay that showLoadingText
 * reveals while disabling login and onboarding controls and hideLoading undoes. Several dialogs
 * replace a button's click handler after show() so a click no longer auto-dismisses, keeping them
 * open until input is valid or a request completes. Log-out and account deletion reset static
 * AppState fields, clear shared preferences and route the server reply to a RequestCallback.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.FullScreenPopupActivity;
import com.lanretro.joulebug.activity.OnboardingActivity;
import com.lanretro.joulebug.data.FullScreenPopupData;
import com.lanretro.joulebug.data.ImageSize;
import com.lanretro.joulebug.data.NotificationResponse;
import com.lanretro.joulebug.social.FacebookConnector;
import com.lanretro.joulebug.ui.DensityImageView;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import api.ApiRequests;
import api.MultipartRequestBuilder;
import api.RequestCallback;
import api.WebClient;

import app.main.AppState;
import app.main.AppUtils;

import util.StringUtils;

import java.util.ArrayList;

/**
 * Has no instance state: every field and method is static, so dialogTitle and pendingEmail are
 * shared by all callers in the process and hold whatever the last dialog wrote.
 */
public class DialogHelper {
	/**
	 * Resolved once, when the class is initialized, from the application context and never
	 * re-read; createProgressDialog uses it as the default message, and showLoadingText declares a
	 * local of the same name that hides it.
	 */
	private static final String loadingMessage = AppState.getString(R.string.loading, AppState.appContext);
	/**
	 * Set by buildAndShowDialog before the dialog is built, even if showing then fails; only the
	 * default positive handler resets it to empty, so a caller-supplied positive listener or a
	 * negative button leaves the old title in place.
	 */
	public static String dialogTitle = "";
	/**
	 * Written by the email edit dialog right after the update request is posted and before any
	 * reply arrives, so it can hold an address the server has not accepted.
	 */
	public static String pendingEmail = "";


	/**
	 * A null context or a null or empty text makes this a no-op rather than an error.
	 */
	public static void showToast(final Context context, final String toastText) {
		if (context != null && !TextUtils.isEmpty(toastText)) {
			Toast toast = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
			toast.show();
		}
	}


	/**
	 * Runs on the UI thread via showProgressDialog. A null or blank message keeps the one set in
	 * createProgressDialog; any exception from setMessage or show is recorded through AppState
	 * instead of escaping the posted task.
	 */
	private static void showProgressMessage(String message, ProgressDialog dialog) {
		try {
			if (StringUtils.hasText(message)) {
				dialog.setMessage(message);
			}
			dialog.show();
		} catch (Exception e) {
			AppState.recordException(e);
		}
	}


	/**
	 * Nothing happens for a null activity, a negative id, a blank string or a finishing activity,
	 * and nothing is disabled when the layout lacks a loading_animation view. View changes run
	 * through runOnUiThread so callers need not be on the main thread, and each control is looked
	 * up and skipped if absent, so one helper serves layouts holding only some of these controls.
	 */
	public static void showLoadingText(int messageId, Activity activity) {
		if (activity != null && messageId >= 0) {
			String loadingMessage = activity.getString(messageId);
			if (!StringUtils.hasText(loadingMessage) || activity.isFinishing()) {
				return;
			}
			View loadingView = activity.findViewById(R.id.loading_animation);
			if (loadingView != null) {
				// Show the loading overlay and block the login and onboarding controls while it is visible.
				activity.runOnUiThread(() -> {
					loadingView.setVisibility(View.VISIBLE);
					TextView loadingTextView = (TextView) activity.findViewById(R.id.loading_text);
					if (loadingTextView != null) {
						loadingTextView.setText(loadingMessage);
					}
					Button v = (Button) activity.findViewById(R.id.anon_auth_login);
					if (v != null) {
						v.setEnabled(false);
					}
					v = (Button) activity.findViewById(R.id.facebook_auth_login);
					if (v != null) {
						v.setEnabled(false);
					}
					v = (Button) activity.findViewById(R.id.twitter_auth_login);
					if (v != null) {
						v.setEnabled(false);
					}
					v = (Button) activity.findViewById(R.id.microsoft_auth_login);
					if (v != null) {
						v.setEnabled(false);
					}
					v = (Button) activity.findViewById(R.id.google_auth_login);
					if (v != null) {
						v.setEnabled(false);
					}
					LinearLayout profilePhotoButton = (LinearLayout) activity.findViewById(R.id.profile_photo_button);
					if (profilePhotoButton != null) {
						profilePhotoButton.setEnabled(false);
					}
					ImageView postPhotoButton = (DensityImageView) activity.findViewById(R.id.post_photo_image);
					if (postPhotoButton != null) {
						postPhotoButton.setEnabled(false);
					}
					v = (Button) activity.findViewById(R.id.profile_onboarding_continue);
					if (v != null) {
						v.setEnabled(false);
					}
				});
			}
		}
	}


	/**
	 * A null activity or dialog, or a finishing activity, makes this a no-op; isDestroyed exists
	 * only from API 17 (JELLY_BEAN_MR1), so older devices rely on isFinishing alone before
	 * dismissing.
	 */
	public static void dismissSafely(final Activity activity, final ProgressDialog progressDialog) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && progressDialog != null) {
				progressDialog.dismiss();
			}
		} else {
			if (activity != null && !activity.isFinishing() && progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}


	/**
	 * Reverses showLoadingText: re-enables the same eight controls and hides the overlay last, all
	 * in one UI-thread task. The activity must be non-null, since findViewById runs before any
	 * check, and there is no isFinishing guard here.
	 */
	public static void hideLoading(Activity activity) {
		View loadingView = activity.findViewById(R.id.loading_animation);
		if (loadingView != null) {
			activity.runOnUiThread(() -> {
				Button v = (Button) activity.findViewById(R.id.anon_auth_login);
				if (v != null) {
					v.setEnabled(true);
				}
				v = (Button) activity.findViewById(R.id.facebook_auth_login);
				if (v != null) {
					v.setEnabled(true);
				}
				v = (Button) activity.findViewById(R.id.twitter_auth_login);
				if (v != null) {
					v.setEnabled(true);
				}
				v = (Button) activity.findViewById(R.id.microsoft_auth_login);
				if (v != null) {
					v.setEnabled(true);
				}
				v = (Button) activity.findViewById(R.id.google_auth_login);
				if (v != null) {
					v.setEnabled(true);
				}
				LinearLayout profilePhotoButton = (LinearLayout) activity.findViewById(R.id.profile_photo_button);
				if (profilePhotoButton != null) {
					profilePhotoButton.setEnabled(true);
				}
				ImageView postPhotoButton = (DensityImageView) activity.findViewById(R.id.post_photo_image);
				if (postPhotoButton != null) {
					postPhotoButton.setEnabled(true);
				}
				v = (Button) activity.findViewById(R.id.profile_onboarding_continue);
				if (v != null) {
					v.setEnabled(true);
				}
				loadingView.setVisibility(View.GONE);
			});
		}
	}


	/**
	 * Returns a dialog built but not shown; back and outside taps cannot close it, so the caller
	 * must dismiss it, for example through dismissSafely. The tint is applied in the show listener
	 * because the ProgressDialog creates its progress bar only when first shown, so the
	 * android.R.id.progress lookup finds nothing earlier.
	 */
	public static ProgressDialog createProgressDialog(Activity activity) {
		ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setOnShowListener(dialog -> {
			View progressView = progressDialog.findViewById(android.R.id.progress);
			if (progressView != null && progressView instanceof ProgressBar) {
				Drawable drawable = ((ProgressBar) progressView).getIndeterminateDrawable();
				if (drawable != null) {
					drawable.setColorFilter(activity.getResources().getColor(R.color.accentColor) , PorterDuff.Mode.SRC_ATOP);
				}
			}
		});
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(loadingMessage);
		return progressDialog;
	}


	/**
	 * The dialog is shown through runOnUiThread, so it may not be visible yet when this returns.
	 * The result is null for a null or finishing activity; otherwise it is the pending dialog,
	 * which callers keep so they can dismiss it later.
	 */
	public static ProgressDialog showProgressDialog(final String message, Activity activity) {
		ProgressDialog result = null;
		ProgressDialog progressDialog = createProgressDialog(activity);
		if (activity != null && !activity.isFinishing()) {
			result = progressDialog;
			activity.runOnUiThread(() -> DialogHelper.showProgressMessage(message, progressDialog));
		}
		return result;
	}


	/**
	 * Default positive action in buildAndShowDialog: dismiss, then clear the shared title.
	 */
	private static void clearTitleAndDismiss(DialogInterface dialog, int which) {
		dialog.dismiss();
		DialogHelper.dialogTitle = "";
	}


	/**
	 * Passes null for both listeners, so buildAndShowDialog shows a single OK button, since it
	 * adds the negative button only when a negative listener is given.
	 */
	public static AlertDialog showOkCancelDialog(Context context, String title, CharSequence message) {
		return buildAndShowDialog(context, title, message, AppState.getString(R.string.ok, context), AppState.getString(R.string.cancel, context), null, null);
	}


	/**
	 * The Cancel button appears only when negativeListener is non-null; a null positiveListener
	 * falls back to dismissing and clearing dialogTitle.
	 */
	public static AlertDialog showDialogWithPositive(final Context context, String title, CharSequence message, String positiveText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		return DialogHelper.buildAndShowDialog(context, title, message, positiveText, AppState.getString(R.string.cancel, context), positiveListener, negativeListener);
	}


	/**
	 * The context must be an Activity: the cast sits outside the try, so any other Context throws
	 * ClassCastException to the caller. Finishing is checked on entry and again just before show.
	 * Positive text falls back to OK when null or empty, but negative text falls back to Cancel
	 * only when null, so an empty string gives a blank label. The dialog is non-cancelable; the
	 * result is null when the activity is finishing or building or showing throws.
	 */
	public static AlertDialog buildAndShowDialog(final Context context, String title, CharSequence message, String positiveText, String negativeText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		if (((Activity)context).isFinishing()) {
			return null;
		}
		DialogHelper.dialogTitle = title;
		if (positiveText == null || positiveText.isEmpty()) {
			positiveText = AppState.getString(R.string.ok, context);
		}
		DialogInterface.OnClickListener usePositiveListener = positiveListener;
		if (usePositiveListener == null) {
			usePositiveListener = (dialog, which) -> clearTitleAndDismiss(dialog, which);
		}
		try {
			ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.Joulebug_Dialog);
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(themedContext);
			dialogBuilder.setTitle(title);
			dialogBuilder.setMessage(message);
			dialogBuilder.setPositiveButton(positiveText, usePositiveListener);
			dialogBuilder.setCancelable(false);
			// For example showNotificationDialog always passes a negative listener, so a
			// notification whose button2Text is null still gets a Cancel button.
			if (null != negativeListener) {
				if (negativeText == null) {
					negativeText = AppState.getString(R.string.cancel, context);
				}
				dialogBuilder.setNegativeButton(negativeText, negativeListener);
			}
			if (!((Activity)context).isFinishing()) {
				return dialogBuilder.show();
			}
		} catch (Exception e) { AppState.recordException(e); }
		return null;
	}


	/**
	 * Shows a one-line email field, prefilled when emailText is non-empty. After show(), the
	 * positive button's click handler is replaced: an entry failing Patterns.EMAIL_ADDRESS, such
	 * as one lacking an @ or a dotted domain, only raises a toast and the dialog stays open, while
	 * a match posts updateEmail with the caller's request callback, records pendingEmail and
	 * dismisses. Setup exceptions are recorded and leave no dialog.
	 */
	public static void showEmailEditDialog(final BaseActivity activity, String emailText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, RequestCallback request) {
		if (activity == null) {
			return;
		}
		DialogInterface.OnClickListener defaultListener = (dialog, which) -> {
			dialog.dismiss();
		};
		DialogInterface.OnClickListener usePositive = positiveListener == null ? defaultListener : positiveListener;
		DialogInterface.OnClickListener useNegative = negativeListener == null ? defaultListener : negativeListener;
		try {
			final EditText editTextEmail = new EditText(activity);
			editTextEmail.setId(R.id.dialog_edit_text);
			editTextEmail.setMaxLines(1);
			editTextEmail.setSingleLine();
			editTextEmail.setTextColor(activity.getResources().getColor(R.color.black));
			editTextEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			if (StringUtils.isNotEmpty(emailText)) {
				editTextEmail.clearComposingText();
				editTextEmail.append(emailText);
			}
			ContextThemeWrapper themedContext = new ContextThemeWrapper(activity, R.style.Joulebug_Dialog);
			AlertDialog.Builder emailEditTextAlertDialog = new AlertDialog.Builder(themedContext);
			emailEditTextAlertDialog.setView(editTextEmail);
			emailEditTextAlertDialog.setTitle(AppState.getString(R.string.edit_email_text, activity));
			// AppState.profile must be non-null here, or the catch records the failure and no
			// dialog appears. For OAuth profiles the field is read-only and a single OK button
			// sits in the negative slot, closing through useNegative without any request.
			if (AppState.profile.hasOAuth()) {
				emailEditTextAlertDialog.setNegativeButton(AppState.getString(R.string.ok, activity), useNegative);
				editTextEmail.setEnabled(false);
			}
			else {
				emailEditTextAlertDialog.setPositiveButton(AppState.getString(R.string.edit_email_ok, activity), usePositive);
				emailEditTextAlertDialog.setNegativeButton(AppState.getString(R.string.cancel, activity), useNegative);
			}
			AlertDialog alert = emailEditTextAlertDialog.show();
			// Unlike the setPositiveButton() method of the AlertDialog.Builder interface,
			// this Button resolves as a live object, not null, and can be overriden safely.
			Button okButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
			okButton.setOnClickListener(v -> {
				String email = editTextEmail.getText().toString();
				if (StringUtils.isNotEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
					WebClient webClient = AppState.getRequestManager();
					webClient.postWithCallback(ApiRequests.updateEmail(email), activity, request);
					pendingEmail = email;
					alert.dismiss();
				} else {
					DialogHelper.showToast(activity, AppState.getString(R.string.valid_email_address, activity));
				}
			});
			AppUtils.showKeyboard(activity, editTextEmail, true);
		} catch (Exception e) { AppState.recordException(e); }
	}


	/**
	 * Same validation pattern as showEmailEditDialog, but always editable, with instructions as
	 * the message; a valid address posts forgotPassword and leaves pendingEmail untouched.
	 */
	public static void showForgotPasswordDialog(final BaseActivity activity, String emailText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		if (activity == null) {
			return;
		}
		DialogInterface.OnClickListener defaultListener = (dialog, which) -> {
			dialog.dismiss();
		};
		DialogInterface.OnClickListener usePositive = positiveListener == null ? defaultListener : positiveListener;
		DialogInterface.OnClickListener useNegative = negativeListener == null ? defaultListener : negativeListener;
		try {
			final EditText editTextEmail = new EditText(activity);
			editTextEmail.setId(R.id.dialog_edit_text);
			editTextEmail.setMaxLines(1);
			editTextEmail.setSingleLine();
			editTextEmail.setTextColor(activity.getResources().getColor(R.color.black));
			editTextEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			if (StringUtils.isNotEmpty(emailText)) {
				editTextEmail.clearComposingText();
				editTextEmail.append(emailText);
			}
			ContextThemeWrapper themedContext = new ContextThemeWrapper(activity, R.style.Joulebug_Dialog);
			AlertDialog.Builder emailEditTextAlertDialog = new AlertDialog.Builder(themedContext);
			emailEditTextAlertDialog.setView(editTextEmail);
			emailEditTextAlertDialog.setTitle(AppState.getString(R.string.forgot_password, activity));
			emailEditTextAlertDialog.setMessage(AppState.getString(R.string.forgot_password_instructions, activity));
			emailEditTextAlertDialog.setPositiveButton(AppState.getString(R.string.reset_password, activity), usePositive);
			emailEditTextAlertDialog.setNegativeButton(AppState.getString(R.string.cancel, activity), useNegative);
			AlertDialog alert = emailEditTextAlertDialog.show();
			// Unlike the setPositiveButton() method of the AlertDialog.Builder interface,
			// this Button resolves as a live object, not null, and can be overriden safely.
			Button okButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
			// As in the email edit dialog, the listener is replaced after show() so the dialog
			// stays open until the address matches the email pattern. The reset request is posted
			// with the activity as its callback, so the reply goes to the activity, not this dialog.
			okButton.setOnClickListener(v -> {
				String email = editTextEmail.getText().toString();
				if (StringUtils.isNotEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
					WebClient webClient = AppState.getRequestManager();
					webClient.post(ApiRequests.forgotPassword(email), activity);
					alert.dismiss();
				} else {
					DialogHelper.showToast(activity, AppState.getString(R.string.valid_email_address, activity));
				}
			});
			AppUtils.showKeyboard(activity, editTextEmail, true);
		} catch (Exception e) { AppState.recordException(e); }
	}


	/**
	 * The password field comes from password_edit_text, whose root must be an EditText for the
	 * cast. The buttons keep their normal auto-dismiss and nothing here reads the typed text; the
	 * listeners receive only the dialog and the button index. A null or empty positiveText becomes
	 * OK, and null listeners fall back to a plain dismiss.
	 */
	public static void showPasswordDialog(Activity activity, String title, String message, String positiveText, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		if (activity == null) {
			return;
		}
		DialogInterface.OnClickListener defaultListener = (dialog, which) -> {
			dialog.dismiss();
		};
		if (TextUtils.isEmpty(positiveText)) {
			positiveText = AppState.getString(R.string.ok, activity);
		}
		try {
			DialogInterface.OnClickListener usePositive = positiveListener == null ? defaultListener : positiveListener;
			DialogInterface.OnClickListener useNegative = negativeListener == null ? defaultListener : negativeListener;
			final EditText editTextEmail = (EditText) View.inflate(activity, R.layout.password_edit_text, null);
			ContextThemeWrapper themedContext = new ContextThemeWrapper(activity, R.style.Joulebug_Dialog);
			AlertDialog.Builder EditTextAlertDialog = new AlertDialog.Builder(themedContext);
			EditTextAlertDialog.setView(editTextEmail);
			EditTextAlertDialog.setTitle(title);
			EditTextAlertDialog.setMessage(message);
			EditTextAlertDialog.setPositiveButton(positiveText, usePositive);
			EditTextAlertDialog.setNegativeButton(AppState.getString(R.string.cancel, activity), useNegative);
			// Backing out of the dialog answers it as cancel does.
			EditTextAlertDialog.setOnCancelListener(dialog -> useNegative.onClick(dialog, DialogInterface.BUTTON_NEGATIVE));
			EditTextAlertDialog.show();
			AppUtils.showKeyboard(activity, editTextEmail, true);
		} catch (Exception e) { AppState.recordException(e); }
	}


	/**
	 * After confirmation the session is torn down in a fixed order: register the Facebook
	 * callback, clear in-memory session values, wipe preferences, post the logout request, show a
	 * progress dialog, clear caches and cancel queued requests, then replace the activity stack
	 * with onboarding. Cancel only closes the dialog.
	 */
	public static void showLogOutDialog(final BaseActivity activity, final FacebookConnector facebookConnector) {
		// Only a successful Facebook login result leads back to onboarding; cancel and error are
		// ignored, and the callback is registered only when a connector is passed.
		final FacebookCallback facebookCallback = new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				AppUtils.returnToOnboarding(activity, null);
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
			}
		};
		ContextThemeWrapper themedContext = new ContextThemeWrapper(activity, R.style.Joulebug_Dialog);
		AlertDialog alertDialog = new AlertDialog.Builder(themedContext).create();
		alertDialog.setTitle(AppState.getString(R.string.log_out, activity));
		alertDialog.setMessage(AppState.getString(R.string.are_you_sure, activity));
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppState.getString(R.string.cancel, activity), (dialog, which) -> {
			dialog.cancel();
		});
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppState.getString(R.string.log_out, activity), (dialog, which) -> {
			if (facebookConnector != null) {
				facebookConnector.addCallback(facebookCallback);
			}
			AppState.lastLevel = -1;
			AppState.sortOrder = -1;
			AppState.selectedPinIndex = -1;
			AppState.lastScore = -1;
			AppState.accessToken = null;
			AppState.tokenId = null;
			AppState.idToken = null;
			// commit() writes synchronously, so the preferences are empty on disk before the
			// activity stack is finished below.
			SharedPreferences.Editor editor = AppState.getPrefs().edit();
			editor.clear();
			editor.commit();
			AppState.loggedIn = false;
			WebClient webClient = AppState.getRequestManager();
			RequestCallback logoutCallback = AppUtils.createLogoutCallback(facebookConnector, activity);
			webClient.postWithCallback(ApiRequests.logout(), activity, logoutCallback);
			activity.progressDialog = DialogHelper.showProgressDialog(AppState.getString(R.string.logging_out, activity), activity);
			AppState.clearCache();
			AppState.getRequestManager().cancelAll();
			// finishAffinity closes this activity and those beneath it in the task sharing its
			// affinity; onboarding is then started from the finishing activity with CLEAR_TOP.
			Intent intent = new Intent(activity, OnboardingActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.finishAffinity();
			activity.startActivity(intent);
		});
		alertDialog.show();
	}


	/**
	 * With no previous dialog and no organization id, the positive button can only reach the
	 * deleteUser branches.
	 */
	public static void showAccountDeleteDialog(final BaseActivity activity, final RequestCallback logoutResponse, final FacebookConnector facebookConnector) {
		showAccountDeleteConfirmation(activity, logoutResponse, facebookConnector, null, null);
	}


	/**
	 * The positive button picks one of four outcomes. A non-empty organizationId posts only
	 * leaveOrganization and leaves AppState alone. Otherwise session values are cleared; then a
	 * profile with id and organization id that passes the token check posts hideCommunity when
	 * previousDialog is set, or deleteUser with both ids when not; a profile with only an id posts
	 * deleteUser with a null organization; without a profile id nothing is posted and no progress
	 * dialog appears. Replies go to logoutResponse.
	 */
	public static void showAccountDeleteConfirmation(final BaseActivity activity, final RequestCallback logoutResponse, final FacebookConnector facebookConnector, final AlertDialog previousDialog, final String organizationId) {
		final FacebookCallback facebookCallback = new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				AppUtils.returnToOnboarding(activity, null);
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
			}
		};
		ContextThemeWrapper themedContext = new ContextThemeWrapper(activity, R.style.Joulebug_Dialog);
		AlertDialog alertDialog = new AlertDialog.Builder(themedContext).create();
		alertDialog.setTitle("");
		alertDialog.setMessage(AppState.getString(R.string.account_delete_confirmation, activity).replace("APP_NAME", AppState.getString(R.string.app_name_short, activity)));
		// With a previous dialog this one cannot be backed out of, so leaving goes through Cancel,
		// which re-shows it; the privacy policy dialog passes itself here and reappears that way.
		if (previousDialog != null) {
			alertDialog.setCancelable(false);
		}
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppState.getString(R.string.cancel, activity), (dialog, which) -> {
			dialog.cancel();
			if (previousDialog != null) {
				previousDialog.show();
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppState.getString(R.string.delete_account_confirm_yes, activity), (dialog, which) -> {
			if (!TextUtils.isEmpty(organizationId)) {
				MultipartRequestBuilder REST = ApiRequests.leaveOrganization(organizationId);
				AppState.getRequestManager().postWithCallback(REST, activity, logoutResponse);
				activity.progressDialog = showProgressDialog(AppState.getString(R.string.delete_account, activity), activity);

			}
			else {
				if (facebookConnector != null) {
					facebookConnector.addCallback(facebookCallback);
				}
				AppState.lastLevel = -1;
				AppState.sortOrder = -1;
				AppState.selectedPinIndex = -1;
				AppState.lastScore = -1;
				AppState.tokenId = null;
				AppState.accessToken = null;
				AppState.idToken = null;
				// AppState.getToken() is read after the three token fields were nulled above and
				// must return non-null, since equals is called on it.
				if (AppState.profile != null && null != AppState.profile.id && null != AppState.profile.organization && null != AppState.profile.organization.id && !AppState.getToken().equals("JB")) {
					if (previousDialog != null) {
						AppState.getRequestManager().postWithCallback(ApiRequests.hideCommunity(AppState.profile.organization.id), activity, logoutResponse);
					}
					else {
						WebClient REST = AppState.getRequestManager();
						REST.delete(ApiRequests.deleteUser(AppState.profile.organization.id, AppState.profile.id), activity, logoutResponse);
					}
					activity.progressDialog = showProgressDialog(AppState.getString(R.string.delete_account, activity), activity);
				}
				else if (AppState.profile != null && null != AppState.profile.id) {
					WebClient REST = AppState.getRequestManager();
					REST.delete(ApiRequests.deleteUser(null, AppState.profile.id), activity, logoutResponse);
					activity.progressDialog = showProgressDialog(AppState.getString(R.string.delete_account, activity), activity);
				}
			}
		});
		// Coloured in the show listener because getButton returns null until the dialog has been
		// shown.
		alertDialog.setOnShowListener(dialogInterface -> {
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(android.R.color.holo_red_light));
		});
		alertDialog.show();
	}


	/**
	 * Preferences are cleared with apply() as soon as this is built, before the user responds, so
	 * the wipe happens even if the dialog is never acknowledged. The button dismisses the progress
	 * dialog the deletion flow left on the activity and returns to onboarding.
	 */
	public static void showDeleteAccountMessage(final BaseActivity activity) {
		ContextThemeWrapper themedContext = new ContextThemeWrapper(activity, R.style.Joulebug_Dialog);
		AlertDialog alertDialog = new AlertDialog.Builder(themedContext).create();
		alertDialog.setTitle("");
		alertDialog.setMessage(AppState.getString(R.string.account_delete_message, activity));
		SharedPreferences.Editor editor = AppState.getPrefs().edit();
		editor.clear();
		editor.apply();
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppState.getString(R.string.delete_account_ok, activity), (dialog, which) -> {
			dismissSafely(activity, activity.progressDialog);
			AppUtils.returnToOnboarding(activity, null);
		});
		alertDialog.show();
	}


	/**
	 * Both buttons acknowledge the notification; the positive one also starts the target view's
	 * intent when one resolves. Both listeners are non-null, so the negative button is always
	 * added, labelled button2Text or Cancel when that is null, and an empty button1Text becomes
	 * OK. notificationResponse.content must be non-null.
	 */
	public static AlertDialog showNotificationDialog(final NotificationResponse notificationResponse, final Activity activity) {
		if (notificationResponse == null || activity == null) {
			return null;
		}
		final DialogInterface.OnClickListener okLocationListener = (dialog, which) -> {
			AppUtils.acknowledgeNotification(notificationResponse, activity);
			Intent intent = AppUtils.getTargetIntent(activity, notificationResponse.content.targetView, null);
			if (null != intent) {
				activity.startActivity(intent);
			}
		};
		final DialogInterface.OnClickListener cancelLocationListener = (dialog, which) -> {
			AppUtils.acknowledgeNotification(notificationResponse, activity);
		};
		return buildAndShowDialog(activity, notificationResponse.content.title, notificationResponse.content.message, notificationResponse.content.button1Text, notificationResponse.content.button2Text, okLocationListener, cancelLocationListener);
	}


	/**
	 * Returns the dialog unshown. The three views from dialog_sponsor are dereferenced without
	 * checks, so the layout must contain them; the image is loaded through setPin with the given
	 * sizes.
	 */
	public static AlertDialog showSponsorDialog(final BaseActivity baseActivity, final ArrayList<ImageSize> sponsorImageSizes, String sponsorTitle, String sponsorText) {
		ContextThemeWrapper themedContext = new ContextThemeWrapper(baseActivity, R.style.Joulebug_Dialog);
		AlertDialog alertDialog = new AlertDialog.Builder(themedContext).create();
		final View mView = baseActivity.getLayoutInflater().inflate(R.layout.dialog_sponsor, null);

		DensityImageView sponsorImage = (DensityImageView) mView.findViewById(R.id.dialog_sponsor_image);
		TextView dialogSponsorTitle = (TextView) mView.findViewById(R.id.dialog_sponsor_title);
		TextView dialogSponsorText = (TextView) mView.findViewById(R.id.dialog_sponsor_message);

		dialogSponsorTitle.setText(sponsorTitle);
		dialogSponsorText.setText(sponsorText);

		sponsorImage.setPin(sponsorImageSizes);

		alertDialog.setView(mView);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppState.getString(R.string.ok, baseActivity).toUpperCase(), (dialog, which) -> {
			dialog.cancel();
		});
		return alertDialog;
	}


	/**
	 * Returns the dialog unshown. Without a negative listener the negative button cancels, which
	 * also fires any OnCancelListener; a null positive listener still yields a button that closes
	 * the dialog.
	 */
	public static AlertDialog createConfirmDialog(String title, String message, String accept, String cancel, Context context, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.Joulebug_Dialog);
		AlertDialog alertDialog = new AlertDialog.Builder(themedContext).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		if (negativeListener != null) {
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, cancel, negativeListener);
		}
		else {
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, cancel, (dialog, which) -> {
				cancelDialog(dialog, which);
			});
		}
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, accept, positiveListener);
		return alertDialog;
	}


	private static void cancelDialog(DialogInterface dialog, int which) {
		dialog.cancel();
	}


	/**
	 * Returns the dialog unshown. OK dismisses; the learnMore button opens FullScreenPopupActivity
	 * with a FullScreenPopupData extra under popup_data, reusing the modal header as the popup
	 * title and carrying the impact URL resource, then dismisses.
	 */
	public static AlertDialog createImpactDialog(final Context context) {

		ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.Joulebug_Dialog);
		AlertDialog alertDialog = new AlertDialog.Builder(themedContext).create();
		final String title = AppState.getString(R.string.impact_modal_header, context);

		alertDialog.setTitle(title);
		alertDialog.setMessage(AppState.getString(R.string.impact_modal_body, context));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppState.getString(R.string.ok, context), (dialog, which) -> {
			dismissDialog(dialog, which);
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, AppState.getString(R.string.learnMore, context), (dialog, which) -> {
			Intent intent = new Intent(context, FullScreenPopupActivity.class);
			FullScreenPopupData popupData = new FullScreenPopupData(title, null, AppState.getString(R.string.impact_popup_body, context), null, AppState.getString(R.string.learnMore, context), AppState.getString(R.string.impact_url, context));
			intent.putExtra("popup_data", popupData);
			context.startActivity(intent);
			dialog.dismiss();
		});
		return alertDialog;
	}


	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}


	/**
	 * Returns a non-cancelable dialog that stays open until terms are accepted or the user moves
	 * to account deletion. The message is tosMessage or a default with APP_NAME replaced; the link
	 * line is HTML with PRIVACY_LINK replaced by tosDestination, which must be non-null for
	 * replace to succeed, and LinkMovementMethod makes its links tappable.
	 */
	public static AlertDialog createPrivacyPolicyDialog(final BaseActivity context, String tosMessage, String tosDestination) {
		ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.Joulebug_Dialog);
		final AlertDialog alertDialog = new AlertDialog.Builder(themedContext).create();
		final View mView = context.getLayoutInflater().inflate(R.layout.dialog_privacy_policy, null);
		TextView titleView;
		TextView messageView = (TextView) mView.findViewById(R.id.dialog_message);
		if (!TextUtils.isEmpty(tosMessage)) {
			messageView.setText(tosMessage);
		}
		else {
			messageView.setText(AppState.getString(R.string.updated_privacy_policy_description, context).replace("APP_NAME", AppState.getString(R.string.app_name, context)));
		}
		titleView = (TextView) mView.findViewById(R.id.dialog_policy_link);
		titleView.setText(Html.fromHtml(AppState.getString(R.string.updated_privacy_policy_link, context).replace("PRIVACY_LINK", tosDestination)));
		titleView.setMovementMethod(LinkMovementMethod.getInstance());
		alertDialog.setView(mView);
		alertDialog.setCancelable(false);
		// An empty listener still gives the button a label so it is created; the real handler is
		// installed in the show listener below.
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppState.getString(R.string.accept, context), (dialog, which) -> {
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppState.getString(R.string.account_delete, context), (dialog, which) -> {
			dialog.cancel();
			// The activity serves as the RequestCallback and this dialog as previousDialog, so
			// Cancel in the confirmation returns here and an organization profile takes the
			// hideCommunity path. A FacebookConnector is created unless AppState.getToken() equals
			// the literal compared here.
			showAccountDeleteConfirmation(context, context, (!"CB".equals(AppState.getToken()) ? new FacebookConnector(context) : null), alertDialog, null);
		});
		alertDialog.setOnShowListener(dialogInterface -> {
			alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(android.R.color.holo_red_light));
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.dialog_accept));
			// Replacing the click handler stops auto-dismiss: acceptTos is posted for the
			// profile's organization, which must be present, and only onComplete clears the stored
			// policy prompt and dismisses; onError does nothing, so the dialog stays up and the
			// button can be tapped again.
			alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
				MultipartRequestBuilder REST = ApiRequests.acceptTos(AppState.profile.organization.id);
				AppState.getRequestManager().postWithCallback(REST, context, new RequestCallback() {
					@Override
					public void onComplete(int responseCode, String responseData) {
						AppState.privacyPolicy = null;
						context.privacyPolicyPrompt = null;
						alertDialog.dismiss();
					}

					@Override
					public void onError(int errorCode, String errorMessage, String errorData) {
					}
				});
			});
		});
		return alertDialog;
	}


	/**
	 * Returns the dialog unshown. The log_in and sign_up buttons both call AppUtils.openLogin with
	 * the activity; Cancel only closes the dialog.
	 */
	public static AlertDialog createLoginPromptDialog(final BaseActivity baseActivity, String message) {
		ContextThemeWrapper themedContext = new ContextThemeWrapper(baseActivity, R.style.Joulebug_Dialog);
		AlertDialog alertDialog = new AlertDialog.Builder(themedContext).create();
		alertDialog.setTitle("");
		alertDialog.setMessage(message);
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppState.getString(R.string.cancel, baseActivity), (dialog, which) -> {
			dialog.cancel();
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, AppState.getString(R.string.log_in, baseActivity), (dialog, which) -> {
			AppUtils.openLogin(baseActivity);
		});
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, AppState.getString(R.string.sign_up, baseActivity), (dialog, which) -> {
			AppUtils.openLogin(baseActivity);
		});
		return alertDialog;
	}
}
