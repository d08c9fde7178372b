// Stand-in for Google Play services (not to be had here): the Google+ entry points.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Plus {
    /**
     * The library's Plus.API is an Api object, not a string.
     */
    public static final Object API = "Plus.API";
    public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    public static final class PlusOptions {
        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }

    /** The signed-in account: its name, and signing out of the app. */
    public static final class Account {
        public String getAccountName(GoogleApiClient client) {
            return client.isConnected() ? client.accountName() : null;
        }

        public void clearDefaultAccount(GoogleApiClient client) {
            GoogleApiClient.clearDefaultAccount();
        }

        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
            GoogleApiClient.signOut(client.accountName());
            // Returns a success status at once, whatever happens.
            return new PendingResult<Status>(new Status(0, "access revoked"));
        }
    }
}
