package com.my.evolution;

import com.google.android.gms.drive.DriveFile;

/**
 * Receives the opened file, or null when no file has the name.
 */
public interface OpenFileCallback {
    /**
     * file is null when no file has the name, so check before use.
     */
    void onSuccess(DriveFile file);

    void onError(Exception e);
}
