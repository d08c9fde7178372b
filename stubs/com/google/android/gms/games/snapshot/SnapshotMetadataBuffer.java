// Stand-in for Google Play services (not to be had here): the saved games an account has.
package com.google.android.gms.games.snapshot;

import java.util.List;

public class SnapshotMetadataBuffer {
    private final List<SnapshotMetadata> mItems;

    SnapshotMetadataBuffer(List<SnapshotMetadata> items) {
        mItems = items;
    }

    public int getCount() {
        return mItems.size();
    }

    /**
     * Empty here; in Play services, release frees the buffer's data.
     */
    public void release() {
    }
}
