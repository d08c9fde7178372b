// Stand-in for Google Play services (not to be had here): the status codes of Play Games calls.
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
    public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
    public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
    public static final int STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE = 4002;
    public static final int STATUS_SNAPSHOT_CONFLICT = 4004;
    public static final int STATUS_SNAPSHOT_FOLDER_UNAVAILABLE = 4005;

    /**
     * Only the six codes above get names here, while Play Games names many more.
     */
    public static String getStatusString(int status) {
        switch (status) {
        case STATUS_OK: return "STATUS_OK";
        case STATUS_CLIENT_RECONNECT_REQUIRED: return "STATUS_CLIENT_RECONNECT_REQUIRED";
        case STATUS_SNAPSHOT_NOT_FOUND: return "STATUS_SNAPSHOT_NOT_FOUND";
        case STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE: return "STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE";
        case STATUS_SNAPSHOT_CONFLICT: return "STATUS_SNAPSHOT_CONFLICT";
        case STATUS_SNAPSHOT_FOLDER_UNAVAILABLE: return "STATUS_SNAPSHOT_FOLDER_UNAVAILABLE";
        default: return "unknown status: " + status;
        }
    }
}
