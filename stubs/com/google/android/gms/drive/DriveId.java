// Stand-in for Google Play services (not to be had here): a Drive file's id.
package com.google.android.gms.drive;

public class DriveId {
    final long mId;

    DriveId(long id) {
        mId = id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DriveId && ((DriveId) o).mId == mId;
    }

    @Override
    public int hashCode() {
        return (int) mId;
    }

    @Override
    public String toString() {
        return "DriveId:" + mId;
    }
}
