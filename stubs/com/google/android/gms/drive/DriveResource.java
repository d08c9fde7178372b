// Stand-in for Google Play services (not to be had here): a Drive item whose metadata can be read.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public interface DriveResource {
    PendingResult<MetadataResult> getMetadata(GoogleApiClient client);

    class MetadataResult implements Result {
        private final Status mStatus;
        private final Metadata mMetadata;

        MetadataResult(Status status, Metadata metadata) {
            mStatus = status;
            mMetadata = metadata;
        }

        public Status getStatus() {
            return mStatus;
        }

        public Metadata getMetadata() {
            return mMetadata;
        }
    }
}
