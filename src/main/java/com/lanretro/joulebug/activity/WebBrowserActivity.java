/*
 * Shows a page in an in-app WebView, with back, forward, refresh, share and open-externally
 * buttons in a navigation bar. The options menu repeats the open and refresh actions. The page
 * comes from the "webBrowserUrl" extra, and configureWebView chooses what to load: PDF addresses
 * go through a document viewer, other non-empty addresses load as given, and a missing or blank
 * one loads a default page. The progress callback hides the progress bar at 100 and then enables
 * and tints back and forward from the WebView history. onCreate assigns backButton and
 * forwardButton before creating the WebView, since that callback uses them.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.lanretro.joulebug.R;

import app.dialog.DialogHelper;
import app.main.AppState;
import app.main.AppUtils;

/**
 * Activity for displaying web view.
 */
public class WebBrowserActivity extends BaseActivity implements View.OnClickListener {
    private WebView webView;

    static {
        int screenWidth = AppState.appContext.getResources().getDisplayMetrics().widthPixels;
        AppState.getString(R.string.failed_to_load_data, AppState.appContext);
    }

    private View forwardButton;
    private View navigationBar;
    private View backButton;


    @Override
    public void onClick(final View view) {
        // Back and forward move only when the history allows it, and refresh reloads the current
        // page.
        switch (view.getId()) {
            case R.id.imageButtonBack:
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                break;
            case R.id.imageButtonForward:
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                break;
            case R.id.imageButtonRefresh:
                webView.reload();
                break;
            case R.id.imageButtonBrowser:
                // Opens the original extra, not the page now shown. Uri.parse throws
                // NullPointerException when the extra is missing, and the catch then shows a toast
                // with the current URL.
                try {
                    var uri = Uri.parse(getIntent().getStringExtra("webBrowserUrl"));
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (NullPointerException e) {
                    var s = webView.getUrl();
                    DialogHelper.showToast(this, AppState.getLocalizedString(R.string.could_not_open_url, getResources()) + s);

                    AppState.recordException(e);
                }
                break;
            case R.id.imageButtonShare:
                AppUtils.shareText(this, webView.getUrl());
                break;

            default:
                break;
        }

    }

    /**
     * Returns null when the layout has no web_view, which makes onCreate fall back to a detached
     * WebView.
     */
    private WebView createWebView() {
        WebView mWebView = findViewById(R.id.web_view);
        if (mWebView != null) {
            mWebView.setWebViewClient(new WebViewClient());
            mWebView = configureWebView(mWebView);
        }
        return mWebView;
    }

    private WebView configureWebView(final WebView webView) {
        // A missing extra becomes "", so the trim and substring below never see null.
        var url = getIntent().getStringExtra("webBrowserUrl") != null ?
                getIntent().getStringExtra("webBrowserUrl") :
                "";

        final var progressBar = (ProgressBar) findViewById(R.id.web_browser_progress_bar);

        var isUrlEmpty = url.trim().isEmpty();

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Shows the bar again when a new load starts after an earlier one had hidden it.
                if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }

                if (progress < 100) {
                    progressBar.setProgress(progress);
                } else if (progress == 100) {

                    // On a full load, each of back and forward is tinted light and enabled if
                    // there is history in that direction, and dark-inactive and disabled
                    // otherwise.
                    progressBar.setVisibility(ProgressBar.GONE);
                    if (webView.canGoBack()) {
                        ((ImageButton) backButton)
                                .setImageDrawable(AppUtils.tintDrawable((((ImageButton) backButton).getDrawable()), WebBrowserActivity.this,
                                        R.color.ic_light));
                        backButton.setEnabled(true);
                    } else {
                        ((ImageButton) backButton)
                                .setImageDrawable(AppUtils.tintDrawable((((ImageButton) backButton).getDrawable()), WebBrowserActivity.this,
                                        R.color.ic_dark_inactive));
                        backButton.setEnabled(false);
                    }

                    if (webView.canGoForward()) {
                        ((ImageButton) forwardButton)
                                .setImageDrawable(AppUtils.tintDrawable((((ImageButton) forwardButton).getDrawable()), WebBrowserActivity.this,
                                        R.color.ic_light));
                        forwardButton.setEnabled(true);
                    } else {
                        ((ImageButton) forwardButton)
                                .setImageDrawable(AppUtils.tintDrawable((((ImageButton) forwardButton).getDrawable()), WebBrowserActivity.this,
                                        R.color.ic_dark_inactive));
                        forwardButton.setEnabled(false);
                    }
                }
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Software rendering is used for this view.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);


        // PDFs are shown through the Google Docs viewer
        if(!isUrlEmpty && url.contains(".")
                && url.substring(url.lastIndexOf('.') + 1,
                url.length()).trim().equalsIgnoreCase("pdf")) {
            // The viewer receives the encoded extra, not the trimmed copy.
            webView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(getIntent().getStringExtra("webBrowserUrl")));
        } else if (!isUrlEmpty) {
            // Loads the extra as given, not the trimmed copy.
            webView.loadUrl(getIntent().getStringExtra("webBrowserUrl"));
        } else {
            // Reached when the extra is missing or only whitespace.
            webView.loadUrl("https://app.example/");
        }


        return webView;

    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onCreate(final Bundle savedInstanceState) {
        // Passes the layout, the menu and the "webBrowserTitle" extra as the title.
        super.setupActivity(savedInstanceState, true, R.layout.activity_web_browser, R.menu.activity_web_browser, getIntent().getStringExtra("webBrowserTitle"));
        navigationBar = findViewById(R.id.web_navigation_bar);
       backButton = findViewById(R.id.imageButtonBack);
                backButton.setOnClickListener(this);
                backButton.setEnabled(false);

        ((ImageButton) backButton).setImageDrawable(AppUtils.tintDrawable(
                (((ImageButton) backButton).getDrawable()), WebBrowserActivity.this, R.color.ic_dark_inactive));

        forwardButton = findViewById(R.id.imageButtonForward);
                forwardButton.setOnClickListener(this);
                forwardButton.setEnabled(false);
        ((ImageButton) forwardButton)
                .setImageDrawable(AppUtils.tintDrawable(
                        (((ImageButton) forwardButton).getDrawable()), WebBrowserActivity.this, R.color.ic_dark_inactive));

        var btn_Refresh = findViewById(R.id.imageButtonRefresh);
        btn_Refresh.setOnClickListener(this);

        var btn_Share = findViewById(R.id.imageButtonShare);
        btn_Share.setOnClickListener(this);

        var btn_Browser = findViewById(R.id.imageButtonBrowser);
        btn_Browser.setOnClickListener(this);

        // The fallback WebView is not added to the layout. It keeps webView non-null for the click
        // and menu handlers.
        var webView_tmp = createWebView();
        if (webView_tmp == null) {
            webView = new WebView(getApplicationContext());
        } else {
            webView = webView_tmp;
        }
    }

    /**
     * Returns true for every item, so unmatched ones are also reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.open_new_window:
                try {
                    var uri = Uri.parse(getIntent().getStringExtra("webBrowserUrl"));
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (NullPointerException e) {
                    var s = webView.getUrl();
                    DialogHelper.showToast(this, AppState.getLocalizedString(R.string.could_not_open_url, getResources()) + s);

                    AppState.recordException(e);
                }

                break;

            case R.id.refresh_browser:
                webView.reload();
                break;

            case android.R.id.home:
                this.finish();

                break;

        }
        return true;
    }

    @Override
    protected void onResume() {
        // changes the background color of the navigation bar.
        navigationBar.setBackgroundColor(getResources().getColor(R.color.primaryColor));
        super.onResume();
    }


}
