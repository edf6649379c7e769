// Stand-in for Google Play services' GoogleApiClient: "connecting" checks that the device has a
// location service (LocationManager, which the stand-in location APIs use) and reports the outcome
// to the callbacks on the client's handler (else the main looper).
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {

        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    private static final int API_UNAVAILABLE = 16;

    private final Context context;
    private final List<Api> apis;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> connectionFailedListeners;
    private final Handler handler;

    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.apis = new ArrayList<Api>(builder.apis);
        this.connectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.connectionCallbacks);
        this.connectionFailedListeners = new ArrayList<OnConnectionFailedListener>(builder.connectionFailedListeners);
        this.handler = new Handler(builder.handler != null ? builder.handler.getLooper() : Looper.getMainLooper());
    }

    public static final class Builder {

        private final Context context;
        private final List<Api> apis = new ArrayList<Api>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> connectionFailedListeners = new ArrayList<OnConnectionFailedListener>();
        private Handler handler;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            connectionFailedListeners.add(listener);
            return this;
        }

        public Builder setHandler(Handler handler) {
            this.handler = handler;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    /**
     * Returns at once; onConnected or onConnectionFailed follows on the client's looper. A client
     * that is connected or connecting is left as it is.
     */
    public synchronized void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                finishConnect();
            }
        });
    }

    private void finishConnect() {
        synchronized (this) {
            if (!connecting) {
                // disconnected before the connection finished
                return;
            }
            connecting = false;
            // Unlike Play services, where connecting goes through the Google Play services app,
            // this stub connects whenever the context returns a LocationManager for
            // LOCATION_SERVICE. Otherwise it reports failure with the fixed API_UNAVAILABLE code.
            connected = context.getSystemService(Context.LOCATION_SERVICE) instanceof LocationManager;
        }
        if (isConnected()) {
            for (ConnectionCallbacks callbacks : connectionCallbacks) {
                callbacks.onConnected(null);
            }
        } else {
            ConnectionResult result = new ConnectionResult(API_UNAVAILABLE, "No location service on this device");
            for (OnConnectionFailedListener listener : connectionFailedListeners) {
                listener.onConnectionFailed(result);
            }
        }
    }

    public synchronized void disconnect() {
        connecting = false;
        connected = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * True when the client is connected and was built with api.
     */
    public synchronized boolean hasConnectedApi(Api api) {
        return connected && apis.contains(api);
    }

    public Context getContext() {
        return context;
    }

    public Looper getLooper() {
        return handler.getLooper();
    }
}
