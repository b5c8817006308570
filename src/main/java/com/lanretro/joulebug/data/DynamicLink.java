/*
 * Fetches a shareable link for an item from the server and opens it. getAndShareDynamicLink sends
 * the request and shows a loading dialog. On reply, the JSON is parsed into a DynamicLink whose
 * response holds the returned links, and the first link's url is opened. An empty list or a
 * request error shows a link error instead.
 */
package com.lanretro.joulebug.data;

import android.app.Activity;

import com.lanretro.joulebug.R;
import com.google.gson.annotations.SerializedName;

import app.dialog.DialogHelper;

import app.main.AppState;
import app.main.AppUtils;

import api.ApiRequests;
import api.RequestCallback;

import java.io.Serializable;
import java.util.ArrayList;

public class DynamicLink {
    public DynamicLinkResponse response = new DynamicLinkResponse();
    public String url = "";

    public static class DynamicLinkResponse implements Serializable {
        /**
         * The JSON key contains a hyphen, so the name is mapped explicitly for Gson.
         */
        @SerializedName("dynamic-links")
        public ArrayList<DynamicLink> links = new ArrayList<>();

        public DynamicLinkResponse() {
        }
    }

    public static void getAndShareDynamicLink(final Activity activity, String id) {
        AppState.getRequestManager().getWithCallback(ApiRequests.getBuzzSocial(id), activity, new RequestCallback() {
            @Override
            public void onComplete(int code, String json) {
                DynamicLink dynamicLink = (DynamicLink) AppUtils.parseJson(DynamicLink.class, json, true);
                // The dialog is hidden before either outcome, so neither the opened link nor the
                // error message sits under it.
                DialogHelper.hideLoading(activity);
                if (!dynamicLink.response.links.isEmpty()) {
                    AppUtils.openUrl(activity, dynamicLink.response.links.get(0).url);
                } else {
                    AppUtils.showLinkError(activity);
                }
            }

            @Override
            public void onError(int code, String message, String details) {
                DialogHelper.hideLoading(activity);
                AppUtils.showLinkError(activity);
            }
        });
        // The loading dialog is shown after the request is issued, and both callback paths hide it
        // again.
        DialogHelper.showLoadingText(R.string.loading, activity);
    }
}
