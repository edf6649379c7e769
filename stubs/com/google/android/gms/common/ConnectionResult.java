// Stand-in for Google Play services' ConnectionResult: the outcome of connecting a GoogleApiClient.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int statusCode;
    private final String errorMessage;

    public ConnectionResult(int statusCode, String errorMessage) {
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
    }

    /**
     * The text given when the connection failed, or null for SUCCESS.
     */
    public String getErrorMessage() {
        return statusCode == SUCCESS ? null : errorMessage;
    }
}
