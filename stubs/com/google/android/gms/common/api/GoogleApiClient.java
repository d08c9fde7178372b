// Stand-in for Google Play services (not to be had here): the connection to the device's Google account. It connects when the
// device has a Google account (AccountManager type "com.google"); the account's cloud data lives
// in memory in Snapshots and DriveApi, keyed by the account name.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class GoogleApiClient {
    public static final String ACCOUNT_TYPE = "com.google";

    private final Context mContext;
    private Account mAccount;

    GoogleApiClient(Context context) {
        mContext = context;
    }

    public static class Builder {
        private final Context mContext;

        public Builder(Context context) {
            mContext = context;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext);
        }
    }

    /** Signs in with the device's first Google account; false when the device has none. */
    public boolean connect() {
        Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
        mAccount = accounts.length > 0 ? accounts[0] : null;
        return mAccount != null;
    }

    public void disconnect() {
        mAccount = null;
    }

    public boolean isConnected() {
        return mAccount != null;
    }

    /** The signed-in account's name, whose cloud data the calls use. */
    public String accountName() {
        if (mAccount == null) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return mAccount.name;
    }
}
