// Stand-in for the Facebook SDK (com.facebook.android:facebook-login/-core): the served 16.0.0 needs
// facebook-common, Kotlin and more, and contacts Facebook's servers when it starts.
// There is no Graph API to reach: unless a test points requests at a local stand-in server with
// setGraphUrl, executeAndWait fails at once (null JSON) and no request leaves the machine.
package com.facebook;

import android.util.Log;

import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GraphRequest {
    private static volatile String graphUrl;
    private final AccessToken accessToken;
    private final String graphPath;

    public GraphRequest(AccessToken accessToken, String graphPath) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
    }

    /** Stand-in only: the server that Graph requests go to (null: none, requests fail). */
    public static void setGraphUrl(String url) {
        graphUrl = url;
    }

    public GraphResponse executeAndWait() {
        String base = graphUrl;
        if (base == null) {
            return new GraphResponse(null);
        }
        HttpUrl url = HttpUrl.get(base).newBuilder()
                .addPathSegments(graphPath.replaceFirst("^/", ""))
                .addQueryParameter("access_token", accessToken.getToken())
                .build();
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return new GraphResponse(response.isSuccessful() && response.body() != null
                    ? new JSONObject(response.body().string()) : null);
        } catch (Exception e) {
            Log.w("GraphRequest", "Graph request failed: " + graphPath, e);
            return new GraphResponse(null);
        }
    }
}
