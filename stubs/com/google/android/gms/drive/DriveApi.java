// Stand-in for Google Play services (not to be had here): the signed-in account's Drive files, held in memory (title and bytes).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A class here, where the library's DriveApi is an interface reached through Drive.DriveApi; its
 * result types are interfaces there too.
 */
public class DriveApi {
    static final int STATUS_NOT_FOUND = 1502;
    private static final Map<String, Map<DriveId, Object[]>> sAccounts = new HashMap<String, Map<DriveId, Object[]>>();
    private static long sNextId = 1;

    public static class DriveContentsResult implements Result {
        private final Status mStatus;
        private final DriveContents mContents;

        DriveContentsResult(Status status, DriveContents contents) {
            mStatus = status;
            mContents = contents;
        }

        public Status getStatus() {
            return mStatus;
        }

        public DriveContents getDriveContents() {
            return mContents;
        }
    }

    public static class MetadataBufferResult implements Result {
        private final Status mStatus;
        private final MetadataBuffer mBuffer;

        MetadataBufferResult(Status status, MetadataBuffer buffer) {
            mStatus = status;
            mBuffer = buffer;
        }

        public Status getStatus() {
            return mStatus;
        }

        public MetadataBuffer getMetadataBuffer() {
            return mBuffer;
        }
    }

    /** Title and bytes of each file, by id. */
    private static synchronized Map<DriveId, Object[]> files(GoogleApiClient client) {
        String account = client.accountName();
        if (!sAccounts.containsKey(account)) sAccounts.put(account, new LinkedHashMap<DriveId, Object[]>());
        return sAccounts.get(account);
    }

    static synchronized byte[] bytes(GoogleApiClient client, DriveId id) {
        Object[] file = files(client).get(id);
        return file == null ? null : (byte[]) file[1];
    }

    static synchronized Metadata metadata(GoogleApiClient client, DriveId id) {
        Object[] file = files(client).get(id);
        return file == null ? null : new Metadata(id, (String) file[0]);
    }

    static synchronized MetadataBufferResult query(GoogleApiClient client, Query query) {
        List<Metadata> found = new ArrayList<Metadata>();
        for (Map.Entry<DriveId, Object[]> file : files(client).entrySet()) {
            if (query.matches((String) file.getValue()[0])) found.add(new Metadata(file.getKey(), (String) file.getValue()[0]));
        }
        return new MetadataBufferResult(new Status(0, "ok"), new MetadataBuffer(found));
    }

    /**
     * The client is ignored, and queries on this folder match every file the account holds, not
     * only children of the root.
     */
    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder();
    }

    public DriveFile getFile(GoogleApiClient client, DriveId id) {
        return new DriveFile(id);
    }

    /** The stand-in's own call for a test or run: a file the account's Drive holds. */
    public synchronized DriveId putFile(GoogleApiClient client, String title, byte[] bytes) {
        // One counter serves all accounts, so ids are unique across accounts, not per account.
        DriveId id = new DriveId(sNextId++);
        files(client).put(id, new Object[] {title, bytes.clone()});
        return id;
    }
}
