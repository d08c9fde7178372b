// Stand-in for Google Play services (not to be had here): the metadata a commit sets.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
    final String mDescription;

    private SnapshotMetadataChange(String description) {
        mDescription = description;
    }

    public static class Builder {
        private String mDescription;

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(mDescription);
        }
    }
}
