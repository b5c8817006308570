/*
 * Builds the settings rows, sends each tap to a dialog, another screen or an in-app browser page,
 * and reacts when the account requests it started finish. onCreateView wires every row to onClick
 * and shows or hides rows from AppState.profile and the build's debuggable flag. onClick reads the
 * same profile and passes this fragment as the RequestCallback, so onComplete and onError later
 * update the e-mail text or close the host BaseActivity's progress dialog. canGoBack reads that
 * same dialog to tell whether a request is still running.
 */
package com.lanretro.joulebug;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.DevelopmentActivity;
import com.lanretro.joulebug.activity.EnergyActivity;
import com.lanretro.joulebug.activity.FacebookAccountActivity;
import com.lanretro.joulebug.activity.ImpactStatsUnitsActivity;
import com.lanretro.joulebug.activity.PushSettingsActivity;
import com.lanretro.joulebug.activity.TwitterAccountActivity;
import com.lanretro.joulebug.activity.WebBrowserActivity;
import com.lanretro.joulebug.data.Authentication;
import com.lanretro.joulebug.data.BasicContent;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.social.FacebookConnector;

import api.RequestCallback;
import app.dialog.DialogHelper;
import app.main.AccountDialogs;
import app.main.AppState;
import app.main.AppUtils;

/**
 * The settings list of SettingsActivity (declared in its layout as R.id.settings_fragment): the
 * account (e-mail, Facebook, Twitter, organizations, deleting it, logging out), notifications, the
 * home energy profile, impact units, the policies and, in debuggable builds, the development screen.
 * It is the callback of the e-mail change and of deleting the account or leaving an organization.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, RequestCallback {

    private TextView emailText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Every id here gets this fragment as its click listener, so a new row needs its id added
        // here and a branch in onClick.
        int[] rows = {R.id.settings_email, R.id.settings_facebook, R.id.settings_twitter, R.id.settings_push,
                R.id.settings_energy, R.id.settings_units, R.id.settings_switch_organization,
                R.id.settings_leave_organization, R.id.settings_delete_account, R.id.settings_privacy_policy,
                R.id.settings_terms, R.id.settings_development, R.id.settings_log_out};
        for (int row : rows) {
            view.findViewById(row).setOnClickListener(this);
        }
        emailText = view.findViewById(R.id.settings_email_text);
        Profile profile = AppState.profile;
        // With no profile loaded, the e-mail text stays empty and the organization rows keep the
        // visibility set in the layout.
        if (profile != null) {
            emailText.setText(profile.contact.email);
            // Switching needs a choice: with two or more organizations the row shows; with none,
            // one or a null list it is hidden.
            boolean switchable = profile.allOrganizations != null && profile.allOrganizations.size() > 1;
            view.findViewById(R.id.settings_switch_organization).setVisibility(switchable ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.settings_leave_organization).setVisibility(profile.organization != null ? View.VISIBLE : View.GONE);
        }
        // Checks the FLAG_DEBUGGABLE bit, so the development row appears only in debuggable
        // builds.
        boolean debuggable = (inflater.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        view.findViewById(R.id.settings_development).setVisibility(debuggable ? View.VISIBLE : View.GONE);
        return view;
    }

    /** Back stays on the screen while logging out or deleting the account is in progress. */
    public boolean canGoBack() {
        BaseActivity activity = (BaseActivity) getActivity();
        // A detached fragment or a missing or hidden dialog allows going back; only a progress
        // dialog that is showing blocks it.
        return activity == null || activity.progressDialog == null || !activity.progressDialog.isShowing();
    }

    private FacebookConnector facebookConnector(BaseActivity activity) {
        // Yields null unless the profile is linked to Facebook, so the log-out and delete flows
        // get a connector only for Facebook users.
        return AppState.profile != null && AppState.profile.facebook ? new FacebookConnector(activity) : null;
    }

    @Override
    public void onClick(View v) {
        // The host must be a BaseActivity. The e-mail, organization and delete branches read
        // AppState.profile directly, so it has to be loaded before those rows are tapped.
        BaseActivity activity = (BaseActivity) getActivity();
        Profile profile = AppState.profile;
        int id = v.getId();
        if (id == R.id.settings_email) {
            DialogHelper.showEmailEditDialog(activity, profile.contact.email, null, null, this);
        } else if (id == R.id.settings_facebook) {
            startActivity(new Intent(activity, FacebookAccountActivity.class));
        } else if (id == R.id.settings_twitter) {
            startActivity(new Intent(activity, TwitterAccountActivity.class));
        } else if (id == R.id.settings_push) {
            startActivity(new Intent(activity, PushSettingsActivity.class));
        } else if (id == R.id.settings_energy) {
            startActivity(new Intent(activity, EnergyActivity.class));
        } else if (id == R.id.settings_units) {
            startActivity(new Intent(activity, ImpactStatsUnitsActivity.class));
        } else if (id == R.id.settings_switch_organization) {
            // The organizations the user belongs to, offered as after a sign-in with several.
            Authentication auth = new Authentication();
            // Copies each membership into current_orgs; with the user token, handleOrganizations
            // shows the same organization choice as after a sign-in with several.
            for (BasicContent organization : profile.allOrganizations) {
                auth.current_orgs.add(new Authentication.Org(organization.id, organization.name));
            }
            AccountDialogs.handleOrganizations(activity, auth, AppState.userToken);
        } else if (id == R.id.settings_leave_organization) {
            // Leaving passes the current organization's id to the delete confirmation; deleting
            // the whole account instead offers the list of all organizations.
            DialogHelper.showAccountDeleteConfirmation(activity, this, facebookConnector(activity), null, profile.organization.id);
        } else if (id == R.id.settings_delete_account) {
            AccountDialogs.showDeleteOrgDialog(activity, this, profile.allOrganizations, facebookConnector(activity));
        } else if (id == R.id.settings_privacy_policy) {
            openPage(activity, AppUtils.getPrivacyPolicyLink(activity), R.string.settings_privacy_policy);
        } else if (id == R.id.settings_terms) {
            openPage(activity, AppState.getString(R.string.terms_link, activity), R.string.settings_terms);
        } else if (id == R.id.settings_development) {
            startActivity(new Intent(activity, DevelopmentActivity.class));
        } else if (id == R.id.settings_log_out) {
            DialogHelper.showLogOutDialog(activity, facebookConnector(activity));
        }
    }

    private void openPage(BaseActivity activity, String url, int titleRes) {
        Intent intent = new Intent(activity, WebBrowserActivity.class);
        // The browser screen reads the page from these two extras; the title is resolved from its
        // string resource here, not by the receiver.
        intent.putExtra("webBrowserUrl", url);
        intent.putExtra("webBrowserTitle", AppState.getString(titleRes, activity));
        startActivity(intent);
    }

    /**
     * 12498: the e-mail change went through. 666: the account was deleted. 2011: the organization
     * was left, and the app starts over as the remaining account.
     */
    @Override
    public void onComplete(int requestCode, String response) {
        BaseActivity activity = (BaseActivity) getActivity();
        // A response that comes back after the fragment has been detached is dropped, since there
        // are no views to update.
        if (activity == null) {
            return;
        }
        // Posted to the UI thread so that the text view and dialogs are always touched there,
        // whichever thread delivers the response.
        activity.runOnUiThread(() -> {
            if (requestCode == 12498 && AppState.profile != null) {
                // The new address comes from DialogHelper.pendingEmail, not from the response
                // body, and is written to both the cached profile and the row.
                AppState.profile.contact.email = DialogHelper.pendingEmail;
                emailText.setText(DialogHelper.pendingEmail);
            } else if (requestCode == 666) {
                DialogHelper.showDeleteAccountMessage(activity);
            } else if (requestCode == 2011) {
                // Closes the progress dialog before returnToStart so that it does not outlive the
                // activity.
                DialogHelper.dismissSafely(activity, activity.progressDialog);
                AppUtils.returnToStart(activity, null);
            }
        });
    }

    @Override
    public void onError(int requestCode, String response, String message) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            // An error only closes the progress dialog; this fragment shows no message of its own.
            DialogHelper.dismissSafely(activity, activity.progressDialog);
        }
    }
}
