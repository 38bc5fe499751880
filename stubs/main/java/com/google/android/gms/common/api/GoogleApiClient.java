/*
 * Stand-in for Google Play services' GoogleApiClient: connect() succeeds only where Play services
 * are available on the device, and tells the listeners either way.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationServices;

/**
 * Imitates GoogleApiClient, but connect() checks only that the Play services package is installed
 * and calls the listener before it returns, whereas Play services connects asynchronously.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private ConnectionCallbacks connectionCallbacks;
        private OnConnectionFailedListener connectionFailedListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The API argument is ignored, so every client behaves the same whatever it adds.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            connectionFailedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Builder settings;
    private boolean connected = false;

    private GoogleApiClient(Builder settings) {
        this.settings = settings;
    }

    public Context getContext() {
        return settings.context;
    }

    public void connect() {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(settings.context);
        connected = (code == ConnectionResult.SUCCESS);
        if (connected) {
            if (settings.connectionCallbacks != null)
                settings.connectionCallbacks.onConnected(null);
        } else if (settings.connectionFailedListener != null) {
            settings.connectionFailedListener.onConnectionFailed(new ConnectionResult(code));
        }
    }

    /** Disconnecting ends this client's mock mode, as in Play services. */
    public void disconnect() {
        if (connected)
            LocationServices.FusedLocationApi.setMockMode(this, false);
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
