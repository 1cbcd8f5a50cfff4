/*
 * Stand-in for Google Play services' Plus API (sign-in), which no package registry serves: the API
 * and scope names the app asks for, and the account API that clears the signed-in default account.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public class Plus {
    public static final String API = "Plus.API";
    public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
    public static final Accounts AccountApi = new Accounts();

    public static class Accounts {
        /** The account that sign-in chose; null once cleared. */
        public String defaultAccount;

        public void clearDefaultAccount(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            defaultAccount = null;
        }
    }
}
