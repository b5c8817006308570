/*
 * Fetches the theme list from the API at most once per filled list and refreshes an adapter when
 * the themes arrive. getThemes only sends the request while the local list is empty. The callback
 * parses the JSON response into a Theme object, appends its themes to that list, and then posts an
 * adapter refresh through the activity.
 */
package com.lanretro.joulebug.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.lanretro.joulebug.activity.OnboardingActivity;
import com.lanretro.joulebug.data.Theme;

import api.ApiRequests;
import api.RequestCallback;

import java.util.ArrayList;

import app.main.AppState;
import app.main.AppUtils;

public class OnboardingCreateOrganization extends LinearLayout {

    private OnboardingActivity activity;
    private BaseAdapter adapter;
    private ArrayList<Theme> themes = new ArrayList<>();

    public OnboardingCreateOrganization(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void getThemes() {
        // The empty check stops a second network call once themes have been loaded, but a call
        // made while the first request is still pending will send another request.
        if (themes.isEmpty()) {
            AppState.getRequestManager().getWithCallback(ApiRequests.getThemes(), activity, new RequestCallback() {
                @Override
                public void onComplete(int responseCode, String response) {
                    Theme themeResponse = (Theme) AppUtils.parseJson(Theme.class, response, true);
                    themes.addAll(themeResponse.response.themes);
                    // notifyDataSetChanged has to run on the UI thread, so the refresh is posted
                    // through the activity. The themes are appended first, so the adapter already
                    // sees the new items when it redraws.
                    activity.runOnUiThread(this::refreshAdapter);
                }

                @Override
                public void onError(int responseCode, String errorMessage, String response) {

                }

                private void refreshAdapter() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
}
