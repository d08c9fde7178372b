// Stand-in for Google Play services (not to be had here): result codes of Play Games activities.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
