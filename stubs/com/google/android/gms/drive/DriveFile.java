// Stand-in for Google Play services (not to be had here): a file of the account's Drive.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class DriveFile implements DriveResource {
    public static final int MODE_READ_ONLY = 268435456;

    private final DriveId mId;

    DriveFile(DriveId id) {
        mId = id;
    }

    public DriveId getDriveId() {
        return mId;
    }

    /**
     * The mode and progress listener are ignored, and the bytes are looked up when open is called
     * rather than later.
     */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, Object progressListener) {
        byte[] bytes = DriveApi.bytes(client, mId);
        return new PendingResult<DriveApi.DriveContentsResult>(bytes == null
                ? new DriveApi.DriveContentsResult(new Status(DriveApi.STATUS_NOT_FOUND, "no such file"), null)
                : new DriveApi.DriveContentsResult(new Status(0, "ok"), new DriveContents(bytes)));
    }

    @Override
    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        Metadata metadata = DriveApi.metadata(client, mId);
        return new PendingResult<MetadataResult>(new MetadataResult(metadata == null
                ? new Status(DriveApi.STATUS_NOT_FOUND, "no such file") : new Status(0, "ok"), metadata));
    }
}
