// Stand-in for Google Play services (not to be had here): a snapshot version's metadata, parcelable so it can travel in an Intent.
package com.google.android.gms.games.snapshot;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * In Play Games services SnapshotMetadata is an interface with more getters, such as cover image
 * and played time; this class keeps only name, version, description and time.
 */
public class SnapshotMetadata implements Parcelable {
    final String mUniqueName;
    final long mVersionId;
    final String mDescription;
    final long mLastModified;

    SnapshotMetadata(String uniqueName, long versionId, String description, long lastModified) {
        mUniqueName = uniqueName;
        mVersionId = versionId;
        mDescription = description;
        mLastModified = lastModified;
    }

    public SnapshotMetadata freeze() {
        return new SnapshotMetadata(mUniqueName, mVersionId, mDescription, mLastModified);
    }

    public String getUniqueName() {
        return mUniqueName;
    }

    public String getDescription() {
        return mDescription;
    }

    public long getLastModifiedTimestamp() {
        return mLastModified;
    }

    @Override
    public String toString() {
        return mUniqueName + " v" + mVersionId + " (" + mDescription + ", " + mLastModified + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mUniqueName);
        out.writeLong(mVersionId);
        out.writeString(mDescription);
        out.writeLong(mLastModified);
    }

    public static final Parcelable.Creator<SnapshotMetadata> CREATOR = new Parcelable.Creator<SnapshotMetadata>() {
        public SnapshotMetadata createFromParcel(Parcel in) {
            return new SnapshotMetadata(in.readString(), in.readLong(), in.readString(), in.readLong());
        }

        public SnapshotMetadata[] newArray(int size) {
            return new SnapshotMetadata[size];
        }
    };
}
