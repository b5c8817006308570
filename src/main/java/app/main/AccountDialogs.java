package app.main;

import auth.AuthErrorType;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.Authentication;
import com.lanretro.joulebug.data.BasicContent;
import com.lanretro.joulebug.social.FacebookConnector;

import api.ApiRequests;
import api.RequestCallback;

import app.dialog.DialogHelper;

import java.util.ArrayList;

/**
 * Builds the org dialogs shown after sign-in and before account deletion. Every method here
 * creates or shows views, so each must run on the UI thread.
 */
public class AccountDialogs {

    /**
     * Configures the button behavior for sign-in confirmation dialogs.
     *
     * @param activity     target activity
     * @param dialog       alert dialog to configure
     * @param org_id       the selected org id for sign-in
     * @param token        plain user token when using mobile token
     * @param user_token   auth token for the selected org
     */
    private static void configureButtons(BaseActivity activity, AlertDialog dialog, String org_id, String token, String user_token) {
		// Maintain goes on the positive button and delete on the negative. The boolean given to
		// each listener is what decides whether the current orgs are kept.
		String maintain =  AppState.getString(R.string.maintain, activity);
		String delete = AppState.getString(R.string.delete, activity);

		dialog.setButton(DialogInterface.BUTTON_POSITIVE, maintain, buttonListener(activity, org_id, token, user_token, true));
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, delete, buttonListener(activity, org_id, token, user_token, false));
		dialog.setOnShowListener(dialog1 -> colorNegativeButton(dialog, activity, dialog1));
	}

    /**
     * Returns the click listener for the maintain and delete buttons.
     *
     * @param activity     target activity
     * @param org_id       the selected org id for sign-in
     * @param token        plain user token when using mobile token
     * @param user_token   auth token for the selected org
     * @param is_maintained whether to keep the existing organizations
     */
    private static DialogInterface.OnClickListener buttonListener(BaseActivity activity, String org_id, String token,
                                                                  String user_token, boolean is_maintained) {
        // Both buttons share one handler, and only is_maintained differs between them.
        return (dialog, which) -> onOrgButtonClicked(activity, org_id, user_token, token, is_maintained, dialog, which);
    }

    /**
     * Handles authentication responses for organizations and user selection.
     *
     * @param activity   target activity
     * @param auth       authentication response
     * @param user_token auth token for the selected org
     */
    public static void handleOrganizations(BaseActivity activity, Authentication auth, String user_token) {
        // With no current orgs, or no named new org, there is nothing to keep or delete. Then more
        // than one current org asks the user to pick one, and zero or one just loads the user. The
        // maintain or delete choice is offered only when current orgs and a named new org both
        // exist.
        if (auth.current_orgs == null || auth.current_orgs.isEmpty()
                || auth.new_org == null || auth.new_org.name == null) {
            if (auth.current_orgs != null && auth.current_orgs.size() > 1) {
                // user with multiple orgs
                activity.runOnUiThread(() -> showOrgSelectDialog(activity, auth));
            } else {
                // regular user or user with a single org
                AppState.getRequestManager().get(ApiRequests.getUser(null), activity);
            }
        } else {
            // Dialog work is posted with runOnUiThread, unlike the getUser branch, which only
            // submits a request.
            activity.runOnUiThread(() -> showNewOrgDialog(activity, auth, user_token));
        }
    }


    private static void colorNegativeButton(AlertDialog dialog, BaseActivity activity, DialogInterface dialog1) {
        // buttons aren't available until the dialog is showing
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(android.R.color.holo_red_light));
    }

    private static void onOrgButtonClicked(BaseActivity activity, String organization_id, String mobile_token, String
            user_token,
                                           boolean maintain, DialogInterface dialog, int which) {
        AccountDialogs.startLogin(activity, organization_id, mobile_token, user_token, maintain);
        dialog.cancel();
        DialogHelper.showLoadingText(R.string.logging_in, activity);
    }

    /**
     * Shows a dialog when the user has a new organization and prompts them to maintain or delete their current ones.
     *
     * @param activity   target activity
     * @param auth       authentication response
     * @param user_token auth token for the selected org
     */
    private static void showNewOrgDialog(BaseActivity activity, Authentication auth, String user_token) {
        // Any loading indicator is hidden first so it is not left showing behind the modal.
        DialogHelper.hideLoading(activity);
        ContextThemeWrapper textStyle = new ContextThemeWrapper(activity, R.style.Joulebug_Dialog);
        AlertDialog alertDialog = new AlertDialog.Builder(textStyle).create();
        // Not cancelable, so back or an outside tap cannot dismiss it. The user must pick maintain
        // or delete.
        alertDialog.setCancelable(false);
        // Replaces the {{new_org}} placeholder in the description string with the new org's name.
        Pair<String, String> new_org_replacement = new Pair<>("{{new_org}}", auth.new_org.name);
        alertDialog.setTitle(AppState.getString(R.string.accountManagement_newOrganizationModal_title, activity));
        // build account list using current_orgs
        StringBuilder messageBuilder = new StringBuilder(AppState.getFormattedString(R.string.accountManagement_newOrganizationModal_description, activity, new_org_replacement));
        // The message is rendered as HTML, so each current org goes on its own bold line after a
        // blank line.
        messageBuilder.append("<br/>");
        for (Authentication.Org org : auth.current_orgs) {
            messageBuilder.append("<br/><b>");
            // Org names are HTML-escaped so characters like < or & show as typed. A null name
            // prints as "null".
            messageBuilder.append(TextUtils.htmlEncode(String.valueOf(org.name)));
            messageBuilder.append("</b>");
        }
        alertDialog.setMessage(Html.fromHtml(messageBuilder.toString()));
        // The new org's id is what either button signs in to. The token argument is null on this
        // path.
        configureButtons(activity, alertDialog, auth.new_org.id, null, user_token);
        alertDialog.show();
    }

    /**
     * which is the tapped row and indexes current_orgs directly, because buildOrgListDialog lists
     * orgs in list order.
     */
    private static void onOrgSelected(Authentication auth, BaseActivity activity, DialogInterface dialog, int which) {
        Authentication.Org org = auth.current_orgs.get(which);
        DialogHelper.showLoadingText(R.string.logging_in, activity);
        // Picking an existing org always keeps the others (is_maintained true) and passes no
        // tokens.
        AccountDialogs.startLogin(activity, org.id, null, null, true);
        dialog.cancel();
    }

    /**
     * Shows a dialog displaying the organizations a user belongs to.
     *
     * @param activity target activity
     * @param auth     authentication response
     */
    private static void showOrgSelectDialog(BaseActivity activity, Authentication auth) {
        DialogHelper.hideLoading(activity);
        String title = AppState.getString(R.string.accountManagement_selectOrganizationModal_title, activity);
        String description = AppState.getString(R.string.accountManagement_selectOrganizationModal_description, activity);
        // MAX_ORGS reuses the same pick list with different wording, and a tap is handled the same
        // way.
        if (auth.error_type == AuthErrorType.MAX_ORGS) {
            title = AppState.getString(R.string.accountManagement_maxAccountsModal_title, activity);
            description = AppState.getString(R.string.accountManagement_maxAccountsModal_description, activity);
        }
        AlertDialog dialog = buildOrgListDialog(activity, title, description, auth.current_orgs, (dialog1, which) -> onOrgSelected(auth, activity, dialog1, which));
        // Not cancelable, so the user must pick an org to continue.
        dialog.setCancelable(false);
        dialog.show();
    }

    private static void onDeleteOrgSelected(BaseActivity activity, RequestCallback callback, FacebookConnector
            facebookConnector, ArrayList<Authentication.Org> orgs, DialogInterface dialog, int which) {
        // The tapped row's org id is passed on, so deletion is confirmed for that one org.
        DialogHelper.showAccountDeleteConfirmation(activity, callback, facebookConnector, null, orgs.get(which).id);
    }

    private static void onDeleteAllClicked(BaseActivity activity, RequestCallback callback, FacebookConnector
            facebookConnector, DialogInterface dialog, int which) {
        // Delete all passes null in place of an org id.
        DialogHelper.showAccountDeleteConfirmation(activity, callback, facebookConnector, null, null);
    }

    /**
     * Shows a dialog displaying organizations a user belongs to for account deletion.
     *
     * @param activity          target activity
     * @param callback          request callback
     * @param orgs              organizations the user belongs to
     * @param fbConnector       Facebook connector
     */
    public static void showDeleteOrgDialog(BaseActivity
                                                   activity, RequestCallback callback, ArrayList<BasicContent> orgs, FacebookConnector fbConnector) {
        FacebookConnector facebookConnector = fbConnector;
        // With no list or a single org there is nothing to choose, so the plain account delete
        // dialog is shown instead.
        if (orgs == null || orgs.size() < 2) {
            DialogHelper.showAccountDeleteDialog(activity, callback, fbConnector);
            return;
        }
        // Converted to Authentication.Org so the shared list builder can be reused. Order is kept,
        // so which still maps to orgs.
        ArrayList<Authentication.Org> auth_orgs = new ArrayList<>();
        for (BasicContent org : orgs) {
            auth_orgs.add(new Authentication.Org(org.id, org.name));
        }
        String title = AppState.getString(R.string.accountManagement_deleteOrganizationModal_title, activity);
        String description = AppState.getString(R.string.accountManagement_deleteOrganizationModal_description, activity);
        AlertDialog dialog = buildOrgListDialog(activity, title, description, auth_orgs, (dialog1, which) -> onDeleteOrgSelected(activity, callback, facebookConnector, auth_orgs, dialog1, which));
        AlertDialog list_dialog = dialog;
        // The positive button is delete all and is colored red once shown. The negative button
        // only closes the dialog.
        list_dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppState.getString(R.string.deleteAll, activity), (dialog1, which) -> onDeleteAllClicked(activity, callback, facebookConnector, dialog1, which));
        list_dialog.setOnShowListener(dialog2 -> colorPositiveButton(list_dialog, activity, dialog2));
        list_dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppState.getString(R.string.cancel, activity), (dialog1, which) -> onCancelClicked(dialog1, which));
        list_dialog.show();
    }

    private static void colorPositiveButton(AlertDialog list_dialog, BaseActivity activity, DialogInterface dialog2) {
        // buttons aren't available until the dialog is showing
        list_dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(android.R.color.holo_red_light));
    }

    private static void onCancelClicked(DialogInterface dialog1, int which) {
        dialog1.cancel();
    }

    /**
     * @return a dialog for selecting an organization.
     */
    private static AlertDialog buildOrgListDialog(BaseActivity activity, String title, String description,
                                                  ArrayList<Authentication.Org> orgs,
                                                  DialogInterface.OnClickListener listener) {
        // An AlertDialog message cannot be shown together with setItems, so title and description
        // go into a custom title view.
        ContextThemeWrapper textStyle = new ContextThemeWrapper(activity, R.style.Joulebug_OrganizationMembershipDialog);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(textStyle);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_select_organization, null);
        TextView titleView = view.findViewById(R.id.select_organization_title);
        TextView descriptionView = view.findViewById(R.id.select_organization_message);
        titleView.setText(title);
        descriptionView.setText(description);
        alertBuilder.setCustomTitle(view);

        // Row i shows orgs.get(i).name, so callers can index their own list with which.
        String[] orgList = new String[orgs.size()];
        for (int i = 0; i < orgs.size(); i++) {
            orgList[i] = orgs.get(i).name;
        }
        alertBuilder.setItems(orgList, listener);
        return alertBuilder.create();
    }

    /**
     * Starts the login process using the given credentials.
     *
     * @param activity        target activity
     * @param organization_id ID confirmed from the dialog if exists
     * @param mobile_token    token from mobile app login, or {@code null}
     * @param user_token      user authentication token from user/login
     * @param is_maintained   true to retain orgs when adding a new org, false to remove them
     */
    private static void startLogin(BaseActivity activity, String organization_id, String mobile_token, String
            user_token, boolean is_maintained) {
        // Cached game data is deleted before the switch request is run.
        AppUtils.clearFile("gamedata.json");
        AppState.getRequestManager().post(ApiRequests.switchOrganization(organization_id, mobile_token, user_token, is_maintained), activity);
    }

    /**
     * Stores the authentication response and its access token, then handles the user's organizations.
     *
     * @param activity   target activity
     * @param auth       authentication response object
     * @param user_token auth token for the selected org
     */
    public static void onAuthenticated(BaseActivity activity, Authentication auth, String user_token) {
        // A null response is ignored: nothing is stored and no dialog appears.
        if (auth != null) {
            AppUtils.writeCacheFile(auth.toString(), "user.json");
            SharedPreferences prefs = AppState.getPrefs();
            // The token is stored in prefs and AppState before handleOrganizations, so anything it
            // triggers sees the new token.
            prefs.edit().putString("access_token", auth.access_token).apply();
            AppState.userToken = auth.access_token;
            handleOrganizations(activity, auth, user_token);
        }
    }

}
