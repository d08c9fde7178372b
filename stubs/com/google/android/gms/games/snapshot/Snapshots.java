// Stand-in for Google Play services (not to be had here): the signed-in account's saved games, held in memory: each name has a head
// version; a version committed from another device while one is open becomes a conflict until
// resolveConflict picks the version to keep.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Snapshots {
    private static final Map<String, Map<String, Version[]>> sAccounts = new HashMap<String, Map<String, Version[]>>();
    private static long sNextVersion = 1;

    /** One committed version: its metadata and bytes. */
    private static class Version {
        final SnapshotMetadata metadata;
        final byte[] bytes;

        Version(String name, String description, long time, byte[] bytes) {
            metadata = new SnapshotMetadata(name, sNextVersion++, description, time);
            this.bytes = bytes.clone();
        }

        Snapshot open() {
            return new Snapshot(metadata.freeze(), bytes);
        }
    }

    public static class OpenSnapshotResult implements Result {
        private final Status mStatus;
        private final Snapshot mSnapshot;
        private final Snapshot mConflicting;
        private final String mConflictId;

        OpenSnapshotResult(int status, Snapshot snapshot, Snapshot conflicting, String conflictId) {
            mStatus = new Status(status, GamesStatusCodes.getStatusString(status));
            mSnapshot = snapshot;
            mConflicting = conflicting;
            mConflictId = conflictId;
        }

        public Status getStatus() {
            return mStatus;
        }

        public Snapshot getSnapshot() {
            return mSnapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return mConflicting;
        }

        public String getConflictId() {
            return mConflictId;
        }
    }

    public static class LoadSnapshotsResult implements Result {
        private final Status mStatus;
        private final SnapshotMetadataBuffer mSnapshots;

        LoadSnapshotsResult(int status, List<SnapshotMetadata> snapshots) {
            mStatus = new Status(status, GamesStatusCodes.getStatusString(status));
            mSnapshots = new SnapshotMetadataBuffer(snapshots);
        }

        public Status getStatus() {
            return mStatus;
        }

        public SnapshotMetadataBuffer getSnapshots() {
            return mSnapshots;
        }
    }

    /** Head and, while a conflict is open, the other device's version, by name. */
    private static synchronized Map<String, Version[]> saves(GoogleApiClient client) {
        String account = client.accountName();
        if (!sAccounts.containsKey(account)) sAccounts.put(account, new HashMap<String, Version[]>());
        return sAccounts.get(account);
    }

    private static OpenSnapshotResult opened(String name, Version[] entry) {
        if (entry[1] != null) {
            return new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, entry[0].open(), entry[1].open(), name);
        }
        return new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, entry[0].open(), null, null);
    }

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean create) {
        synchronized (Snapshots.class) {
            Map<String, Version[]> saves = saves(client);
            if (!saves.containsKey(name)) {
                if (!create) {
                    return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null, null));
                }
                saves.put(name, new Version[] {new Version(name, "", System.currentTimeMillis(), new byte[0]), null});
            }
            return new PendingResult<OpenSnapshotResult>(opened(name, saves.get(name)));
        }
    }

    /** Opens the very version the metadata describes, the head or the conflicting one. */
    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, SnapshotMetadata metadata) {
        synchronized (Snapshots.class) {
            Version[] entry = saves(client).get(metadata.mUniqueName);
            for (int i = 0; entry != null && i < 2; i++) {
                if (entry[i] != null && entry[i].metadata.mVersionId == metadata.mVersionId) {
                    return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, entry[i].open(), null, null));
                }
            }
            return open(client, metadata.mUniqueName, false);
        }
    }

    public PendingResult<Status> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        synchronized (Snapshots.class) {
            String name = snapshot.getMetadata().mUniqueName;
            Version[] entry = saves(client).get(name);
            Version head = new Version(name, change.mDescription, System.currentTimeMillis(),
                    snapshot.getSnapshotContents().readFully());
            saves(client).put(name, new Version[] {head, entry == null ? null : entry[1]});
            return new PendingResult<Status>(new Status(GamesStatusCodes.STATUS_OK, "committed"));
        }
    }

    /** Closes an opened snapshot without committing it; its head stays as it was. */
    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
    }

    /** Keeps the given version as the head and ends the conflict. */
    public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        synchronized (Snapshots.class) {
            Version[] entry = saves(client).get(conflictId);
            if (entry == null || entry[1] == null || snapshot == null) {
                return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null, null));
            }
            Version kept = entry[1].metadata.mVersionId == snapshot.getMetadata().mVersionId ? entry[1] : entry[0];
            saves(client).put(conflictId, new Version[] {kept, null});
            return new PendingResult<OpenSnapshotResult>(opened(conflictId, saves(client).get(conflictId)));
        }
    }

    /** The account's saved games; a client that is not signed in gets a reconnect status. */
    public PendingResult<LoadSnapshotsResult> load(GoogleApiClient client, boolean forceReload) {
        synchronized (Snapshots.class) {
            List<SnapshotMetadata> list = new ArrayList<SnapshotMetadata>();
            if (!client.isConnected()) {
                return new PendingResult<LoadSnapshotsResult>(new LoadSnapshotsResult(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, list));
            }
            for (Version[] entry : saves(client).values()) list.add(entry[0].metadata.freeze());
            return new PendingResult<LoadSnapshotsResult>(new LoadSnapshotsResult(GamesStatusCodes.STATUS_OK, list));
        }
    }

    /**
     * The stand-in's own call for a test or run: another device of the same account commits a
     * version of this save; while the save exists, that version conflicts with its head.
     */
    public void commitFromAnotherDevice(GoogleApiClient client, String name, byte[] bytes, String description, long time) {
        synchronized (Snapshots.class) {
            Version[] entry = saves(client).get(name);
            Version other = new Version(name, description, time, bytes);
            saves(client).put(name, entry == null ? new Version[] {other, null} : new Version[] {entry[0], other});
        }
    }
}
