// Stand-in for Google Play services (not to be had here): an opened Drive file's contents.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class DriveContents {
    private final byte[] mBytes;

    DriveContents(byte[] bytes) {
        mBytes = bytes;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(mBytes);
    }

    /** Closes the contents unchanged. */
    public void discard(GoogleApiClient client) {
    }
}
