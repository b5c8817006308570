/*
 * Shows a list of accounts, passed in through the "duplicateUsers" extra, that the user might mean
 * to sign in with, and returns the chosen one to the caller. onCreate fills a ListView with one
 * row per profile, below a non-selectable instructions header. A tap goes through
 * onProfileClicked, which either offers sign-up (email context, current profile tapped) or asks
 * for confirmation through confirmProfileChoice before returnChosenProfile sets the result and
 * finishes. Back press asks before closing without a choice, and onActivityResult handles what
 * comes back from the sign-up flow by posting a Facebook login or saving returned credentials.
 */
package com.lanretro.joulebug.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.Authentication;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.social.FacebookConnector;
import com.lanretro.joulebug.ui.DensityImageView;

import app.dialog.DialogHelper;
import api.ApiRequests;
import auth.AuthProvider;
import app.main.AppState;
import app.main.AppUtils;
import app.adapter.SuggestionListAdapter;

import java.util.ArrayList;

public class DuplicateLoginActivity extends BaseActivity {
    /**
     * Defaults to "email" and is replaced only when the launching intent carries a "context"
     * extra; onProfileClicked compares it against "email".
     */
    private String loginContext = "email";
    public FacebookConnector facebookConnector;

    @Override
    public void onComplete(int requestType, String response) {
        // Only request type 151 is handled: the response text is shown as an error and the screen
        // closes with RESULT_CANCELED; other types are ignored.
        if (requestType == 151) {
            AppUtils.showError(this, response);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Errors from any request are ignored, so a failed login post leaves the list on screen.
     */
    @Override
    public void onError(int requestType, String error, String extra) { }

    private static final int REQ_SIGN_UP = 14;

    /**
     * Caches each row's views so bindHolder avoids repeated lookups when the adapter reuses a row.
     */
    class ViewHolder {
        public View profileView;
        public TextView nameView;
        public DensityImageView picView;
        public TextView pointsView;
        public TextView lastSeenView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.activity_list_view, 0);

        Profile profileResponse = (Profile)getIntent().getSerializableExtra("duplicateUsers");
        // Without a users list there is nothing to pick, so the activity closes before any view is
        // set up and leaves the default result.
        if (profileResponse == null || profileResponse.response == null || profileResponse.response.users == null) {
            finish();
            return;
        }
        if (getIntent().hasExtra("context")) {
            loginContext = getIntent().getStringExtra("context");
        }

        final ArrayList<Profile> _userList = profileResponse.response.users;

        SwipeRefreshLayout srl = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
        if (srl != null) {
            // Pull-to-refresh is disabled because the list comes from the intent and is never
            // reloaded here.
            srl.setEnabled(false);
            srl.setVisibility(View.VISIBLE);
        }
        if (findViewById(R.id.progress_layout) != null) {
            findViewById(R.id.progress_layout).setVisibility(View.GONE);
        }

        ListView listView = (ListView)findViewById(R.id.list_view);
        // The header is added with isSelectable false, but it still occupies list position 0,
        // which onProfileClicked subtracts.
        listView.addHeaderView(View.inflate(this, R.layout.list_header_default, null), null, false);
        findTextView(R.id.header_instructions_text).setText(AppState.getLocalizedString(R.string.account_deduplication_instructions, getResources()));

        listView.setAdapter(new SuggestionListAdapter<Profile, ViewHolder>(this, _userList, R.layout.duplicate_account_view) {
            @Override
            public ViewHolder createHolder(View v) {
                DuplicateLoginActivity.ViewHolder viewHolder = new DuplicateLoginActivity.ViewHolder();
                viewHolder.profileView = v.findViewById(R.id.profile_view);
                viewHolder.nameView = (TextView)v.findViewById(R.id.account_name);
                viewHolder.pointsView = (TextView)v.findViewById(R.id.account_points);
                viewHolder.lastSeenView = (TextView)v.findViewById(R.id.account_last_seen);
                // The picture is looked up inside profileView rather than the row root.
                viewHolder.picView = (DensityImageView)viewHolder.profileView.findViewById(R.id.profile_pic);
                return viewHolder;
            }

            @Override
            public void bindHolder(Profile item, ViewHolder holder, int position) {
                holder.nameView.setText(item.name);
                holder.pointsView.setText(String.valueOf(item.score));
                // If formatDate returns null, the raw lastSeen string is shown instead.
                String timeString = AppUtils.formatDate(item.lastSeen, "hh:mm a MM dd, yyyy");
                holder.lastSeenView.setText(timeString != null ? timeString : item.lastSeen);

                // The image size requested is 40dp converted to pixels for the current screen
                // density, with a default profile drawable passed as well.
                holder.picView.setImageFromSizes(item.imageSizes, R.drawable.content_pic_profile, AppUtils.dpToPx(40.0F, DuplicateLoginActivity.this.getResources().getDisplayMetrics()));
            }
        });

        listView.setOnItemClickListener((parent, view, position, id) -> onProfileClicked(listView, _userList, parent, view, position, id));
    }


    //User wants to exit
    private void showExitConfirmation() {
        // The listener passed first to createConfirmDialog finishes the activity with no choice;
        // the second only cancels the dialog and keeps the list open.
        DialogInterface.OnClickListener dismissDialogListener, closeButtonListener;
        dismissDialogListener = (dialogInterface, i) -> dismissDialog(dialogInterface, i);
        closeButtonListener = (dialogInterface, i) -> closeWithoutChoice(dialogInterface, i);

        DialogHelper.createConfirmDialog(AppState.getLocalizedString(R.string.are_you_sure_title, getResources()), AppState.getLocalizedString(R.string.deduplication_cancel, getResources()),
                AppState.getLocalizedString(R.string.go_back, getResources()), AppState.getLocalizedString(R.string.cancel, getResources()), this, closeButtonListener, dismissDialogListener).show();
    }

    //Asks to confirm logging in with the selected profile
    private void confirmProfileChoice(Profile selectedProfile) {
        // A profile without an id cannot be returned as "chosenLoginID", so the screen just closes
        // with the default result.
        if (selectedProfile == null || selectedProfile.id == null) {
            finish();
        }
        else {
            DialogInterface.OnClickListener confirmButtonListener;

            confirmButtonListener = (dialogInterface, i) -> returnChosenProfile(selectedProfile, dialogInterface, i);
            String name = selectedProfile.name;

            // Confirming runs returnChosenProfile; the negative listener is null, so that button
            // only closes the dialog.
            DialogHelper.createConfirmDialog(AppState.getLocalizedString(R.string.select, getResources()) + " " + name + "?",
                    getString(R.string.deduplication_confirm_message, name),
                    AppState.getLocalizedString(R.string.continue_string, getResources()), AppState.getLocalizedString(R.string.cancel, getResources()), this, confirmButtonListener, null).show();
        }
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    private void closeWithoutChoice(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void returnChosenProfile(Profile selectedProfile, DialogInterface dialogInterface, int i){
        // Callers read result code 1000 together with the "chosenLoginID" extra to learn which
        // account was picked.
        setResult(1000, new Intent().putExtra("chosenLoginID", selectedProfile.id));
        finish();
    }

    @Override
    public void onBackPressed() {
        // The super call is skipped, so back never closes the screen directly; it only opens the
        // exit dialog.
        showExitConfirmation();
    }

    private void openSignUp(DialogInterface dialogInterface, int i) {
        AppUtils.openSignUp(this);
    }

    private void onProfileClicked(ListView listView, ArrayList<Profile> _userList, AdapterView<?> parent, View view, int position, long id) {
        // Converts the ListView position to an index in _userList; with one header, tapping the
        // first user gives 1 - 1 = 0, while tapping the header gives -1 and returns early.
        final int position_ = position - listView.getHeaderViewsCount();
        if (position_ < 0 || position_ >= _userList.size()) return;

        final Profile item = _userList.get(position_);
        //If item is the current profile, and this is the email sign-in process, suggest email sign-up
        if (loginContext.equals("email")) {
            // In the email flow, tapping the profile already signed in (or any row when no profile
            // is loaded) opens a sign-up prompt instead of confirming a choice, and returns.
            if (AppState.profile == null || AppState.profile.id.equals(item.id)) {
                DialogInterface.OnClickListener dialogLoginListener;
                dialogLoginListener = (dialogInterface, i) -> openSignUp(dialogInterface, i);
                DialogHelper.createConfirmDialog(AppState.getLocalizedString(R.string.sign_up, getResources()), AppState.getLocalizedString(R.string.you_have_not_signed_up_yet, getResources()),
                        AppState.getLocalizedString(R.string.ok, getResources()), AppState.getLocalizedString(R.string.cancel, getResources()), this, dialogLoginListener, null).show();
                return;
            }
        }

        confirmProfileChoice(_userList.get(position_));
    }

    private void loginWithFacebook(int resultCode) {
        // The login is posted only when a connector exists and reports an open session and the
        // result code is RESULT_OK; otherwise nothing happens.
        if (facebookConnector != null && facebookConnector.isOpened()) {
            if (resultCode != RESULT_OK) return;
            // Sends the first element of the connector's access token array, with this activity as
            // the callback, so the server's answer arrives in onComplete or onError.
            AppState.getRequestManager().post(ApiRequests.loginWithProvider(AuthProvider.facebook,
                            facebookConnector.getAccessToken()[0], null, null), this);
        }
    }

    void saveAuthentication(Authentication authentication) {
        if (authentication != null) {
            // Null credentials are ignored; otherwise they are cached to "user.json", stored as
            // "access_token" in preferences and copied into AppState.userToken.
            AppUtils.writeCacheFile(authentication.toString(), "user.json");
            SharedPreferences prefs = AppState.getPrefs();
            prefs.edit().putString("access_token", authentication.access_token).apply();
            AppState.userToken = authentication.access_token;
            // Zeroes the stored last-refresh time in a separate edit.
            prefs.edit().putLong("prefs_last_data_refresh", 0L).apply();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (requestCode == REQ_SIGN_UP) {
            // Result code 91581 from the sign-up screen first forwards the returned intent to the
            // connector under request code 64206, then starts the Facebook login.
            if (resultCode == 91581) {
                if (facebookConnector != null) {
                    facebookConnector.onActivityResult(64206, RESULT_OK, result);
                }
                loginWithFacebook(RESULT_OK);
            }
            else if (resultCode == 5) {
                // Result code 5 carries the new credentials in the "user" extra; a missing intent
                // is skipped, and a missing extra reaches saveAuthentication as null, which
                // ignores it.
                if (result != null) {
                    Authentication auth = (Authentication) result.getSerializableExtra("user");
                    saveAuthentication(auth);
                }
            }
        }
    }
}
