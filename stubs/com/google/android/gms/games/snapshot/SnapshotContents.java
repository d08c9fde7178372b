// Stand-in for Google Play services (not to be had here): the bytes of an opened snapshot.
package com.google.android.gms.games.snapshot;

public class SnapshotContents {
    private byte[] mBytes;

    SnapshotContents(byte[] bytes) {
        mBytes = bytes;
    }

    /**
     * Unlike Play services, this readFully never throws IOException.
     */
    public byte[] readFully() {
        return mBytes.clone();
    }

    public boolean writeBytes(byte[] content) {
        mBytes = content.clone();
        return true;
    }
}
