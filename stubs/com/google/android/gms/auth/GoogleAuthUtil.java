// Stand-in for Google Play services' GoogleAuthUtil, as GoogleAccountCredential
// (google-api-client-android) calls it: hands out an access token for a Google account
// (AccountManager type "com.google") that exists on the device, the same token for the same
// account and scope until it is invalidated.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    // "account name + newline + scope" -> token
    private static final Map<String, String> tokens = new HashMap<String, String>();

    private GoogleAuthUtil() {
    }

    /**
     * Throws GoogleAuthException when the device has no Google account named accountName.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        boolean found = false;
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                found = true;
                break;
            }
        }
        if (!found) {
            throw new GoogleAuthException("No Google account named " + accountName + " on this device");
        }
        String key = accountName + "\n" + scope;
        synchronized (tokens) {
            String token = tokens.get(key);
            if (token == null) {
                token = "stand-in-token-" + UUID.randomUUID();
                tokens.put(key, token);
            }
            return token;
        }
    }

    /**
     * The token is no longer handed out; the next getToken makes a new one.
     */
    public static void invalidateToken(Context context, String token) {
        synchronized (tokens) {
            Iterator<String> values = tokens.values().iterator();
            while (values.hasNext()) {
                if (values.next().equals(token)) {
                    values.remove();
                }
            }
        }
    }
}
