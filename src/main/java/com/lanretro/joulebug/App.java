package com.lanretro.joulebug;

import android.app.Application;

import api.MultipartRequestBuilder;
import app.main.AppState;

/**
 * The application: sets the context that AppState hands to every screen before any activity runs.
 */
public class App extends Application {

    /** The setting that points the app at another API server, e.g. one on this machine. */
    public static final String API_BASE_URL_SETTING = "api.base.url";

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so the code below and every screen find the context.
        AppState.appContext = getApplicationContext();
        AppState.setToken("JB"); // the build's flavor marker (getToken), read by the account screens
        String baseUrl = System.getProperty(API_BASE_URL_SETTING);
        // An unset or empty setting keeps the default base URL.
        if (baseUrl != null && !baseUrl.isEmpty()) {
            // A trailing slash is added only when missing, so paths append cleanly.
            MultipartRequestBuilder.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        }
    }
}
