// Stand-in for Google Play services' PendingResult: a result already worked out by a stand-in
// API, handed to the callback on the client's looper (its handler's, else the main looper), as
// Play services delivers results.
package com.google.android.gms.common.api;

import android.os.Handler;

public class PendingResult<R extends Result> {

    private final GoogleApiClient client;
    private final R result;

    /**
     * Used by the stand-in APIs that answer a call with result.
     */
    public PendingResult(GoogleApiClient client, R result) {
        this.client = client;
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(client.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
