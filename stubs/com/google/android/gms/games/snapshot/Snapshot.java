// Stand-in for Google Play services (not to be had here): an opened snapshot version: its metadata and contents.
package com.google.android.gms.games.snapshot;

public class Snapshot {
    private final SnapshotMetadata mMetadata;
    private final SnapshotContents mContents;

    Snapshot(SnapshotMetadata metadata, byte[] bytes) {
        mMetadata = metadata;
        mContents = new SnapshotContents(bytes);
    }

    public SnapshotMetadata getMetadata() {
        return mMetadata;
    }

    public SnapshotContents getSnapshotContents() {
        return mContents;
    }

    @Override
    public String toString() {
        return "Snapshot{" + mMetadata + "}";
    }
}
