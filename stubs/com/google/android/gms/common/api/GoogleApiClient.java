// Stand-in for Google Play services (not to be had here): the connection to a Google account of the device (AccountManager type
// "com.google"). A client for a named account signs in to it; otherwise it uses the app's default
// account (the one its last sign-in used or the user picked), and without one the failure's resolution asks the user to pick. An
// account signed out of the app must be picked again. The account's cloud data lives in memory
// in the stand-in's APIs, keyed by the account name.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.GoogleServicesActivity;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public static final String ACCOUNT_TYPE = "com.google";
    private static volatile String sDefaultAccount;
    private static final java.util.Set<String> sSignedIn = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final java.util.Set<String> sSignedOut = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context mContext;
    private final String mAccountName;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private volatile Account mAccount;
    private volatile boolean mConnecting;

    GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mAccountName = builder.mAccountName;
        mCallbacks = builder.mCallbacks;
        mFailedListeners = builder.mFailedListeners;
    }

    public static class Builder {
        private final Context mContext;
        private String mAccountName;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Object api, Object options) {
            return this;
        }

        public Builder addScope(Object scope) {
            return this;
        }

        public Builder setAccountName(String accountName) {
            mAccountName = accountName;
            return this;
        }

        public Builder useDefaultAccount() {
            mAccountName = null;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        /**
         * This builds with no API; Play services' build() throws unless addApi() was called.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    /** The app's default account, as the account picker records it. */
    public static void setDefaultAccount(String accountName) {
        sDefaultAccount = accountName;
        if (accountName != null) sSignedOut.remove(accountName);
    }

    public static void clearDefaultAccount() {
        sDefaultAccount = null;
    }

    /** The account leaves the app: it is no longer the default and has to be picked again. */
    public static void signOut(String accountName) {
        sSignedIn.remove(accountName);
        sSignedOut.add(accountName);
        if (accountName.equals(sDefaultAccount)) sDefaultAccount = null;
    }

    /** True while the account is signed in to the app. */
    public static boolean isSignedIn(String accountName) {
        return accountName != null && sSignedIn.contains(accountName);
    }

    private Account deviceAccount(String name) {
        for (Account account : AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(name)) return account;
        }
        return null;
    }

    /** Null when signed in; else why not. */
    private ConnectionResult signIn() {
        int service = GooglePlayServicesUtil.serviceState();
        if (service != ConnectionResult.SUCCESS) return new ConnectionResult(service, null);
        String name = mAccountName != null ? mAccountName : sDefaultAccount;
        Account account = name == null || sSignedOut.contains(name) ? null : deviceAccount(name);
        if (account == null) {
            Intent picker = new Intent(mContext, GoogleServicesActivity.class)
                    .putExtra(GoogleServicesActivity.EXTRA_MODE, GoogleServicesActivity.MODE_PICK)
                    .putExtra(GoogleServicesActivity.EXTRA_TEXT, "choose an account");
            return new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, picker);
        }
        mAccount = account;
        sSignedIn.add(account.name);
        sDefaultAccount = account.name;
        return null;
    }

    /** Signs in on the main thread's next turn and tells the listeners. */
    public void connect() {
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ConnectionResult failure = signIn();
                mConnecting = false;
                if (failure == null) {
                    for (ConnectionCallbacks callbacks : mCallbacks) callbacks.onConnected(null);
                } else {
                    for (OnConnectionFailedListener listener : mFailedListeners) listener.onConnectionFailed(failure);
                }
            }
        });
    }

    /** Signs in at once; false when that needs the user or Play services. */
    public boolean blockingConnect() {
        // This returns a boolean, not a ConnectionResult as Play services does, and runs on any
        // thread, where the real call throws on the main thread.
        return signIn() == null;
    }

    public void disconnect() {
        mAccount = null;
        mConnecting = false;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isConnected() {
        return mAccount != null;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    /** The signed-in account's name, whose cloud data the calls use. */
    public String accountName() {
        Account account = mAccount;
        if (account == null) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return account.name;
    }
}
