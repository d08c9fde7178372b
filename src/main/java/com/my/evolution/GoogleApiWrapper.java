/*
 * Reads save files from Google Drive through the API client of a GameHelper. It can list files in
 * the root folder whose titles contain a string, read a file by exact title, and resolve a Drive
 * id to its title. Each public method first checks sign-in and reports failure through the
 * caller's onError. Every other outcome arrives asynchronously through a ResultCallback and is
 * forwarded to the caller's callback. read chains openExisting, which finds the first root child
 * with the title, into readExisting, which reads one block into a fresh buffer.
 */
package com.my.evolution;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.example.games.basegameutils.GameHelper;

public class GoogleApiWrapper {
    static final String TAG = "GoogleApiWrapper";

    /**
     * Keeps the GameHelper whose API client every Drive call below uses.
     */
    public GoogleApiWrapper(
        Activity activity,
        DriveChangeCallback changeCallback,
        GameHelper helper)
    {
        super();
        helper_ = helper;
    }

    private DriveFolder getFolder()
    {
        // All lookups search only the direct children of the Drive root folder.
        return Drive.DriveApi.getRootFolder(helper_.getApiClient());
    }

    private void readExisting(final DriveFile file, final int bufSize, final ReadCallback result)
    {
        Log.i(TAG, "GoogleApiWrapper.readExisting, id: " + file.getDriveId());

        file.open(helper_.getApiClient(), DriveFile.MODE_READ_ONLY, null).setResultCallback(
            new ResultCallback<DriveApi.DriveContentsResult>() {
                @Override
                public void onResult(DriveApi.DriveContentsResult res) {
                    if (!res.getStatus().isSuccess()) {
                        Log.e(TAG, "GoogleApiWrapper.readExisting, id: " + file.getDriveId() + ", openContents failed: " + res.getStatus().toString());
                        result.onError(new Exception(res.getStatus().toString()));
                    }
                    else {
                        DriveContents contents = res.getDriveContents();
                        final byte[] buffer = new byte[bufSize];
                        int read;
                        try {
                            // A single read call fills at most bufSize bytes, so a longer file is
                            // cut off. Per the InputStream contract, it may return fewer bytes, or
                            // -1 at end of stream, so callers must rely on the returned count
                            // rather than the buffer length.
                            read = contents.getInputStream().read(buffer, 0, bufSize);
                        }
                        catch (Exception e) {
                            Log.e(TAG, "GoogleApiWrapper.readExisting, id: " + file.getDriveId() + ", exception: " + e.toString());
                            result.onError(e);
                            return;
                        }
                        finally {
                            // Runs whether the read succeeded or threw, releasing the opened
                            // contents without committing anything.
                            contents.discard(helper_.getApiClient());
                        }
                        Log.i(TAG, "GoogleApiWrapper.readExisting succeeded, id: " + file.getDriveId() + ", read: " + read);
                        // For example, with bufSize 4096 and a 1000-byte file read in one call,
                        // the callback gets a 4096-byte buffer and a count of 1000.
                        result.onSuccess(buffer, read);
                    }
                }
            });
    }

    private void openExisting(final String fileName, final OpenFileCallback result)
    {
        Log.i(TAG, "GoogleApiWrapper.openExisting, fileName: " + fileName);

        // The match is on the exact title, unlike query, which matches titles containing the
        // string.
        final Query query = new Query.Builder().addFilter(
            Filters.eq(SearchableField.TITLE, fileName)).build();

        getFolder().queryChildren(helper_.getApiClient(), query).setResultCallback(
            new ResultCallback<DriveApi.MetadataBufferResult>() {
                @Override
                public void onResult(DriveApi.MetadataBufferResult res) {
                    if(!res.getStatus().isSuccess()) {
                        Log.e(TAG, "GoogleApiWrapper.openExisting, queryChildren failed: " + res.getStatus().toString());
                        result.onError(new Exception(res.getStatus().toString()));
                        return;
                    }

                    MetadataBuffer buffer = res.getMetadataBuffer();
                    if(buffer == null) {
                        Log.e(TAG, "GoogleApiWrapper.openExisting: null MetadataBuffer");
                        result.onError(new Exception("null MetadataBuffer"));
                    }
                    else if(buffer.getCount() == 0) {
                        // Not found is reported as success with a null file
                        Log.i(TAG, "GoogleApiWrapper.openExisting not found, fileName: " + fileName);
                        result.onSuccess(null);
                        buffer.close();
                    }
                    else {
                        // When several files share the title, only the first in the buffer is
                        // used.
                        DriveId id = buffer.get(0).getDriveId();
                        Log.i(TAG, "GoogleApiWrapper.openExisting succeeded, fileName: " + fileName + ", id: " + id);
                        result.onSuccess(Drive.DriveApi.getFile(helper_.getApiClient(), id));
                        // The buffer is closed only after the callback, which receives a DriveFile
                        // handle built from the id and not any buffer entry.
                        buffer.close();
                    }
                }
            });
    }

    public void query(final String prefix, final QueryCallback result)
    {
        Log.i(TAG, "GoogleApiWrapper.query, prefix: " + prefix);

        if(!helper_.isSignedIn()) {
            Log.e(TAG, "GoogleApiWrapper.query: not connected");
            result.onError(new Exception("Not connected"));
            return;
        }

        // contains matches the string anywhere in the title, not only at its start.
        Query query = new Query.Builder().addFilter(Filters.contains(SearchableField.TITLE, prefix)).build();
        getFolder().queryChildren(helper_.getApiClient(), query).setResultCallback(
            new ResultCallback<DriveApi.MetadataBufferResult>() {
                @Override
                public void onResult(DriveApi.MetadataBufferResult res) {
                    if(!res.getStatus().isSuccess()) {
                        Log.e(TAG, "GoogleApiWrapper.query, queryChildren failed: " + res.getStatus().toString());
                        result.onError(new Exception(res.getStatus().toString()));
                        return;
                    }

                    MetadataBuffer buffer = res.getMetadataBuffer();
                    // No matches yield an empty array passed to onSuccess.
                    String[] names = new String[buffer.getCount()];
                    for(int i = 0; i < buffer.getCount(); ++i) {
                        names[i] = buffer.get(i).getTitle();
                        Log.i(TAG, "GoogleApiWrapper.query succeeded, fileName: " + names[i]);
                    }

                    result.onSuccess(names);

                    // Closed after the titles have been copied out as Strings, so the array stays
                    // valid.
                    buffer.close();
                }
            });
    }

    public void read(final String fileName, final int bufSize, final ReadCallback result)
    {
        Log.i(TAG, "GoogleApiWrapper.read, fileName: " + fileName + ", bufSize: " + bufSize);
        if(!helper_.isSignedIn()) {
            Log.e(TAG, "GoogleApiWrapper.read: not connected");
            result.onError(new Exception("Not connected"));
            return;
        }

        openExisting(fileName, new OpenFileCallback() {
            @Override
            public void onSuccess(DriveFile file) {
                // openExisting reports not found as a null file, and read turns that into an
                // error.
                if(file == null) {
                    Log.e(TAG, "GoogleApiWrapper.read file not found, fileName: " + fileName);
                    result.onError(new Exception("File not found"));
                }
                else {
                    // The ReadCallback is passed straight through, so its onSuccess or onError
                    // fires from readExisting's result handler.
                    readExisting(file, bufSize, result);
                }
            }

            @Override
            public void onError(Exception e) {
                // Query or status errors from openExisting are forwarded unchanged.
                result.onError(e);
            }
        });
    }

    public void resolve(final DriveId id, final ResolveCallback result)
    {
        Log.i(TAG, "GoogleApiWrapper.resolve, id: " + id.toString());

        if(!helper_.isSignedIn()) {
            Log.e(TAG, "GoogleApiWrapper.resolve: not connected");
            result.onError(new Exception("Not connected"));
            return;
        }

        // Builds a file handle from the id and fetches its metadata, of which only the title is
        // returned.
        Drive.DriveApi.getFile(helper_.getApiClient(), id).getMetadata(helper_.getApiClient()).setResultCallback(
            new ResultCallback<DriveResource.MetadataResult>() {
                @Override
                public void onResult(DriveResource.MetadataResult metadataResult) {
                    if(!metadataResult.getStatus().isSuccess()) {
                        Log.e(TAG, "GoogleApiWrapper.resolve, id: " + id + ", getMetadata failed: " + metadataResult.getStatus().toString());
                        result.onError(new Exception(metadataResult.getStatus().toString()));
                        return;
                    }

                    String fileName = metadataResult.getMetadata().getTitle();
                    Log.i(TAG, "GoogleApiWrapper.resolve succeeded, id: " + id + ", fileName: " + fileName);
                    result.onSuccess(fileName);
                }
            });
    }

    /**
     * Set once in the constructor, and its API client and sign-in state are read on every call.
     */
    private GameHelper helper_;
}
