package com.lanretro.joulebug.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.MenuRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.material.tabs.TabLayout;
import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.data.Response;
import com.lanretro.joulebug.utils.cropimage.CropImageHelper;

import api.ApiRequests;
import api.MultipartRequestBuilder;
import api.RequestCallback;

import app.dialog.DialogHelper;
import app.dialog.ErrorDialogHandler;
import app.main.AppState;
import app.main.AppUtils;
import app.ui.NavigationItem;

import util.StringUtils;

/**
 * Base of the app's screens. Subclasses do not call super.onCreate; they call setupActivity, which
 * creates the activity, sets the layout, the toolbar (R.id.toolbar) with its menu, and finds the
 * shared header views. It is also the default callback of every request the screen sends.
 */
public class BaseActivity extends AppCompatActivity implements RequestCallback {

    /** The last root screen (see setupActivity); cleared by the screen when it is destroyed. */
    protected static BaseActivity activityInstance;

    public Toolbar toolbar;
    /** The header laid over the content (toolbar and tabs in R.id.toolbar_container); pages leave room for it. */
    public View gemView;
    protected View toolbarContainer;
    /** The part of toolbarContainer above the tabs: the toolbar. */
    protected View headerView;
    protected TabLayout tabLayout;
    /** The drawer of a top-level screen of a signed-in user (see setupActivity), else null. */
    protected DrawerLayout navDrawer;
    protected ViewGroup navDrawerContainer;

    /** The name passed to setupActivity; it is also the title. */
    public String screenName;
    /** True for a screen opened as the root of the app (passed as "true" to setupActivity). */
    public boolean rootActivity;
    protected boolean isCurrentUser;
    public boolean profileEnabled;

    /** The views displayViewAndHideOthers switches between. */
    protected int[] visibleViewIds;

    public ProgressDialog progressDialog;
    protected Dialog dialog;
    /** Shown on back while the send/save action is enabled. */
    protected AlertDialog cancelDialog;
    /** Shown on back while there are unsaved changes. */
    protected AlertDialog unsavedChangesDialog;
    public AlertDialog privacyPolicyPrompt;

    protected CropImageHelper cropHelper;
    protected MenuItem shareItem;

    private int menuRes;
    private boolean onboardingMode;
    private boolean saveEnabled = true;
    private boolean hasChanges;
    private DeepLink deepLink;

    public void setupActivity(Bundle state, boolean showUp, @LayoutRes int layout, @MenuRes int menu) {
        setupActivity(state, showUp, layout, menu, null, null);
    }

    public void setupActivity(Bundle state, boolean showUp, @LayoutRes int layout, @MenuRes int menu, String name) {
        setupActivity(state, showUp, layout, menu, name, null);
    }

    /**
     * @param showUp false for the top-level screens, which show no Up arrow
     * @param menu the options menu, 0 for none
     * @param name the screen's title, or its class-like screen name; null keeps the default title
     * @param root "true" for a screen opened as the root of the app
     */
    public void setupActivity(Bundle state, boolean showUp, @LayoutRes int layout, @MenuRes int menu, String name, String root) {
        super.onCreate(state);
        if (!showUp && !onboardingMode && !(this instanceof OnboardingActivity) && StringUtils.isNotEmpty(AppState.userToken)) {
            navDrawer = (DrawerLayout) getLayoutInflater().inflate(R.layout.nav_drawer, null);
            getLayoutInflater().inflate(layout, navDrawer.findViewById(R.id.nav_content));
            setContentView(navDrawer);
            navDrawerContainer = navDrawer.findViewById(R.id.nav_drawer_container);
            fillNavDrawer();
            // The unread count arrives with later replies: the entries are redrawn each time the drawer opens.
            navDrawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerOpened(View drawerView) {
                    fillNavDrawer();
                }
            });
        } else {
            setContentView(layout);
        }
        menuRes = menu;
        screenName = name;
        rootActivity = Boolean.parseBoolean(root);
        if (rootActivity) {
            activityInstance = this;
        }
        cropHelper = new CropImageHelper(this);

        toolbar = findViewById(R.id.toolbar);
        toolbarContainer = findViewById(R.id.toolbar_container);
        gemView = toolbarContainer;
        headerView = toolbar;
        tabLayout = findViewById(R.id.tab_layout);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(showUp && !onboardingMode);
            if (navDrawer != null) {
                new ActionBarDrawerToggle(this, navDrawer, toolbar, R.string.nav_drawer_open, R.string.nav_drawer_close).syncState();
            }
            // The menu is filled now, so its items (shareItem) can be used during onCreate and onResume.
            onCreateOptionsMenu(toolbar.getMenu());
        }
        // A class-like screen name ("ChallengeReviewActivity") names the screen only; other names are titles.
        if (name != null && !name.endsWith("Activity")) {
            setTitle(name);
        }
    }

    /** One entry per screen the drawer leads to; the current screen's is highlighted and does nothing. */
    private void fillNavDrawer() {
        navDrawerContainer.removeAllViews();
        int unread = AppState.notificationCounts != null ? AppState.notificationCounts.notificationCenter : 0;
        NavigationItem[] items = {
                new NavigationItem(AppState.getLocalizedString(R.string.buzz_activity, getResources()), R.drawable.ic_jb_buzz_grayinactive_24dp, PinActivity.class),
                new NavigationItem(AppState.getLocalizedString(R.string.feed, getResources()), R.drawable.ic_jb_social_grayinactive_24dp, FeedActivity.class),
                new NavigationItem(AppState.getLocalizedString(R.string.profile, getResources()), R.drawable.ic_jb_profile_grayinactive_24dp, ProfileActivity.class),
                new NavigationItem(AppState.getLocalizedString(R.string.challenge_activity, getResources()), R.drawable.ic_jb_challenge_grayinactive_24dp, ChallengeActivity.class),
                new NavigationItem(AppState.getLocalizedString(R.string.notification_center, getResources()) + (unread > 0 ? " (" + unread + ")" : ""), R.drawable.ic_jb_badge_grayinactive_24dp, NotificationActivity.class),
                new NavigationItem(AppState.getLocalizedString(R.string.communities, getResources()), R.drawable.ic_jb_community_grayinactive_24dp, CommunityActivity.class),
                new NavigationItem(AppState.getLocalizedString(R.string.nav_settings, getResources()), R.drawable.ic_jb_settings_grayinactive_24dp, SettingsActivity.class)};
        for (NavigationItem item : items) {
            TextView entry = (TextView) getLayoutInflater().inflate(R.layout.nav_item, navDrawerContainer, false);
            entry.setText(item.getTitle());
            entry.setCompoundDrawablesWithIntrinsicBounds(item.getId(), 0, 0, 0);
            if (item.matches(this)) {
                entry.setBackgroundResource(R.color.bg_color_secondary);
            } else {
                entry.setOnClickListener(v -> {
                    navDrawer.closeDrawers();
                    startActivity(new Intent(this, item.getType()));
                });
            }
            navDrawerContainer.addView(entry);
        }
    }

    /** Onboarding screens show no Up arrow; set before setupActivity. */
    public void setOnboardingMode(boolean onboardingMode) {
        this.onboardingMode = onboardingMode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menuRes != 0) {
            getMenuInflater().inflate(menuRes, menu);
            MenuItem share = menu.findItem(R.id.share_pin_detail);
            if (shareItem == null) {
                shareItem = share;
            } else if (share != null) {
                // A rebuilt menu has a new share item: its taps go to the first one, which keeps
                // the listener the screen set on shareItem.
                MenuItem first = shareItem;
                share.setOnMenuItemClickListener(item -> ((MenuItemImpl) first).invoke());
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setEnabled(saveEnabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (navDrawer != null && navDrawer.isDrawerOpen(navDrawerContainer)) {
            navDrawer.closeDrawer(navDrawerContainer);
        } else if (hasChanges && unsavedChangesDialog != null) {
            unsavedChangesDialog.show();
        } else if (saveEnabled && cancelDialog != null) {
            cancelDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    /** Enables or disables the menu's action (save, send). */
    public void setSaveEnabled(boolean enabled) {
        saveEnabled = enabled;
        invalidateOptionsMenu();
    }

    /** With changes, back shows unsavedChangesDialog when the screen has set one. */
    public void setHasChanges(boolean hasChanges) {
        this.hasChanges = hasChanges;
    }

    public void refreshOptionsState() {
        invalidateOptionsMenu();
    }

    /** Redraws what shows AppState.notificationCounts. */
    public void refreshNotificationCount() {
        invalidateOptionsMenu();
        if (navDrawerContainer != null) {
            fillNavDrawer();
        }
    }

    /** Redraws what shows the signed-in profile after AppState.profile was replaced. */
    public void onProfileUpdated() {
        refreshNotificationCount();
    }

    /** Shows the view and hides the other views of visibleViewIds; safe from any thread. */
    public void displayViewAndHideOthers(final View view) {
        runOnUiThread(() -> {
            if (visibleViewIds != null) {
                for (int id : visibleViewIds) {
                    View other = findViewById(id);
                    if (other != null && other != view) {
                        other.setVisibility(View.GONE);
                    }
                }
            }
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    public void displayViewAndHideOthers(@IdRes int id) {
        displayViewAndHideOthers(findViewById(id));
    }

    /** Shows or hides R.id.progress_layout. */
    public void setProgressVisible(boolean visible) {
        View progress = findViewById(R.id.progress_layout);
        if (progress != null) {
            progress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public Button findButton(@IdRes int id) {
        return findViewById(id);
    }

    public TextView findTextView(@IdRes int id) {
        return findViewById(id);
    }

    public boolean hasGemHeader() {
        return gemView != null;
    }

    public void setScrollView(Scrollable scrollView) {
        setupScrollCallbacks(scrollView);
    }

    /** By default the action bar hides while the content scrolls up and returns when it scrolls down. */
    protected void setupScrollCallbacks(Scrollable scrollable) {
        if (scrollable == null) {
            return;
        }
        scrollable.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
            @Override
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
            }

            @Override
            public void onDownMotionEvent() {
            }

            @Override
            public void onUpOrCancelMotionEvent(ScrollState state) {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar == null) {
                    return;
                }
                if (state == ScrollState.UP) {
                    actionBar.hide();
                } else if (state == ScrollState.DOWN) {
                    actionBar.show();
                }
            }
        });
    }

    /** The link this screen was opened with (the intent's data), or the one given to handleDeepLink. */
    public DeepLink getDeepLink() {
        if (deepLink == null && getIntent() != null && getIntent().getData() != null) {
            deepLink = new DeepLink(getIntent().getData().toString());
        }
        return deepLink;
    }

    public void handleDeepLink(DeepLink deepLink) {
        this.deepLink = deepLink;
    }

    /** Picks or takes a photo through cropHelper; the result comes back to onActivityResult. */
    public void pickPhoto() {
        cropHelper.startPhotoSelection();
    }

    /**
     * Sends a successful Google sign-in to the server (request 699): it links Google to the signed-in
     * user, or logs in with it when there is none.
     */
    public void handleGoogleSignIn(GoogleSignInResult result, Activity activity) {
        if (result == null || !result.isSuccess() || result.getSignInAccount() == null) {
            Toast.makeText(activity, AppState.getLocalizedString(R.string.google_sign_in_error, getResources()), Toast.LENGTH_LONG).show();
            return;
        }
        AppState.idToken = result.getSignInAccount().getIdToken();
        AppState.getPrefs().edit().putString("google_token", AppState.idToken).apply();
        MultipartRequestBuilder request = StringUtils.isNotEmpty(AppState.userToken) && AppState.profile != null
                ? ApiRequests.loginGoogle(AppState.profile.id, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET")
                : ApiRequests.loginGoogleWithToken(AppState.idToken, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
        AppState.getRequestManager().post(request, activity);
    }

    /**
     * Takes the notifications, counts and privacy policy a reply carries into AppState (parseJson
     * does that) and asks for the policy to be accepted when the server sent one.
     */
    @Override
    public void onComplete(int requestCode, String response) {
        AppUtils.parseJson(Response.class, response, false);
        if (AppState.privacyPolicy == null) {
            return;
        }
        runOnUiThread(() -> {
            if (AppState.privacyPolicy != null && privacyPolicyPrompt == null && !isFinishing()) {
                privacyPolicyPrompt = DialogHelper.createPrivacyPolicyDialog(this,
                        AppState.privacyPolicy.policyMessage, AppState.privacyPolicy.policyURL);
                privacyPolicyPrompt.show();
            }
        });
    }

    /** Errors WebClient passes on without a dialog (wrong password, …) get theirs here. */
    @Override
    public void onError(int requestCode, String response, String message) {
        ErrorDialogHandler.handleResponse(requestCode, response, this);
    }
}
