// Stand-in for Google Play services (not to be had here): the account's Drive root folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.drive.query.Query;

public class DriveFolder {
    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        return new PendingResult<DriveApi.MetadataBufferResult>(DriveApi.query(client, query));
    }
}
