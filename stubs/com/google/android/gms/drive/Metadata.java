// Stand-in for Google Play services (not to be had here): a Drive file's metadata.
package com.google.android.gms.drive;

public class Metadata {
    private final DriveId mId;
    private final String mTitle;

    Metadata(DriveId id, String title) {
        mId = id;
        mTitle = title;
    }

    public DriveId getDriveId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }
}
