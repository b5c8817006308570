// Stand-in for Google Play services (com.google.android.gms:play-services-base/-auth/-location): play-services-base is not served, so none of these classes can be had.
// There is no Play services process to bind to, so connect() completes at once on the device's own
// services (see LocationServices.FusedLocationApi).
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    private final Context context;
    private volatile boolean connected;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        connected = true;
    }

    public boolean isConnected() {
        return connected;
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The API is not recorded, whereas the library's client serves only the APIs added here.
         */
        public Builder addApi(Api<?> api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}
