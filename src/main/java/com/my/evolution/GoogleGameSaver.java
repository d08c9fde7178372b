/*
 * Connects requests from the game engine to Google Play Games saved games, with a second storage
 * path through a wrapper object for reads and queries. createRequestsStub registers a dispatcher:
 * a write stores the decoded bytes in mSaveGame and opens the snapshot on a background task, a
 * read either loads the snapshot or reads through the wrapper, and a query either lists the save
 * name or falls back to the wrapper. Open results pass through processSnapshotOpenResult, which
 * resolves conflicts itself for saves and hands them to a picker activity for loads; the picker's
 * answer comes back through onActivityResult. Outcomes reach the caller through the
 * ResponseCallback held in mSaveGame, so mSaveGame must be set before any save, load or resolve
 * step runs, and each new request replaces it.
 */
package com.my.evolution;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.example.games.basegameutils.GameHelper;

import global.utility.Base64;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGameSaver {

    /**
     * Number of automatic conflict-resolution rounds allowed before the choice passes to the user.
     * It is also the default count read from a result intent that lacks one, so such an intent
     * starts at the limit.
     */
    static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;
    /**
     * Unique snapshot name used for every save and every open by name, and the only file name
     * newQuerySave reports.
     */
    public static final String SAVE_FILE_NAME = "commyevolutionsavegame";
    /**
     * Request codes passed to startActivityForResult for the picker and matched again in
     * onActivityResult. RC_SAVE_SNAPSHOT also makes processSnapshotOpenResult resolve conflicts
     * without the user.
     */
    private static final int RC_SAVE_SNAPSHOT = 9004;
    private static final int RC_LOAD_SNAPSHOT = 9005;
    private GoogleApiWrapper mGoogleWrapper;
    private UnityRequestsStub mRequestsStub;
    /**
     * State of the request in progress: its callback and, for writes, the bytes and level.
     * Background tasks read this field when they run, so only one request's state is held at a
     * time.
     */
    private SaveGame mSaveGame;
    final static  String TAG ="GoogleGameSaver";

    private GameHelper mHelper;
    private Activity mActivity;

    /**
     * One request's callback and payload. level only feeds the snapshot description and stays
     * "unknown" when it is not set, as on reads.
     */
    private class SaveGame {
        final ResponseCallback callback;
        int size;
        byte[] data;
        String name;
        String level = "unknown";

        SaveGame(ResponseCallback cb) {
            callback = cb;
        }
    }

    /**
     * Every Games call below uses mHelper.getApiClient(), so the helper's client must be connected
     * before any request arrives. The wrapper and the request stub are created later by their own
     * methods.
     */
    public GoogleGameSaver(Activity activity,GameHelper helper)
    {
        mActivity = activity;
        mHelper = helper;
    }

    /**
     * Writes mSaveGame.data into an opened snapshot, sets a description naming the level, and
     * commits it. The commit reports success or failure to the callback asynchronously, after this
     * method has returned. The returned string only feeds a log line. A null snapshot writes
     * nothing and reports nothing; processSnapshotOpenResult returns null after a conflict, whose
     * handling continues elsewhere, and after an error it has already reported.
     */
    private String writeSnapshot(Snapshot snapshot) {
        if (snapshot == null)
            return "null";

        snapshot.getSnapshotContents().writeBytes(mSaveGame.data);
        String desc = "Save of Evolution, Level: " + mSaveGame.level;
        SnapshotMetadataChange metadataChange =
                new SnapshotMetadataChange.Builder()
                        .setDescription(desc)
                        .build();

        // Commit the operation. Success is reported once the commit's result comes back.
        final ResponseCallback callback = mSaveGame.callback;
        Games.Snapshots.commitAndClose(
                mHelper.getApiClient(), snapshot, metadataChange).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (status.isSuccess())
                    callback.onSuccess(new JSONObject());
                else
                    callback.onError(new Exception("Error save! Status - " + status.getStatusMessage()));
            }
        });
        return snapshot.toString();
    }

    /**
     * Opens the save on a background thread and writes it on the UI thread. With null metadata it
     * opens SAVE_FILE_NAME with create set to true, so the first save makes the file. With
     * metadata, as replayed from a picker or resolver result, it opens that exact snapshot.
     */
    void saveSnapshot(final SnapshotMetadata snapshotMetadata) {
        // Open the snapshot, creating if necessary
        AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> task =
                new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {
                    @Override
                    protected Snapshots.OpenSnapshotResult doInBackground(Void... params) {
                        Snapshots.OpenSnapshotResult open = null;

                        // Open the saved game by name or by metadata.
                        try {
                            if (snapshotMetadata == null) {
                                Log.i(TAG, "Save Opening snapshot by name: " + SAVE_FILE_NAME);

                                open = Games.Snapshots.open(
                                        mHelper.getApiClient(),
                                        SAVE_FILE_NAME, true).await();
                            } else {
                                Log.i(TAG, "Save Opening snapshot by metadata: " + snapshotMetadata);

                                open = Games.Snapshots.open(
                                        mHelper.getApiClient(),
                                        snapshotMetadata).await();
                            }

                        } catch (Exception e) {
                            Log.e(TAG, "Exception on Save", e);
                            // This reports from the background thread, and the null return then
                            // stops onPostExecute so that the error is not reported twice.
                            mSaveGame.callback.onError(e);
                        }
                        return open;
                    }

                    @Override
                    protected void onPostExecute(Snapshots.OpenSnapshotResult result) {
                        // Null means the open threw, and that error was already reported in
                        // doInBackground.
                        if (result == null)
                            return;

                        try {
                            // The count starts at 0 and processSnapshotOpenResult increments it,
                            // so the first automatic resolution runs as round 1.
                            final Snapshot snapshot = processSnapshotOpenResult(RC_SAVE_SNAPSHOT, result, 0);
                            Log.i(TAG, "Save - " + writeSnapshot(snapshot));

                        } catch (Exception e) {
                            e.printStackTrace();
                            mSaveGame.callback.onError(e);
                        }
                    }
                };
        task.execute();
    }

    /**
     * Turns an open result into a usable snapshot or starts conflict handling. OK and
     * contents-unavailable both return the snapshot. A conflict returns null and either resolves
     * it on a background task (save requests) or opens the picker with both versions (any other
     * request code). Any other status is sent to the callback as an error and returns null. The
     * count is incremented on entry and carried into the resolution path. For example, a save
     * opened with 0 reaches resolveSnapshotConflict with 1.
     */
    Snapshot processSnapshotOpenResult(int requestCode, Snapshots.OpenSnapshotResult result, int retryCount){
        retryCount++;

        int status = result.getStatus().getStatusCode();

        Log.i(TAG, "Save Result status: " + status + " is  - " + result.getStatus().getStatusMessage());

        Snapshot snapshot = null;

        if (status == GamesStatusCodes.STATUS_OK) {
            snapshot = result.getSnapshot();
        } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
            // The contents were unavailable, but the snapshot metadata is available.
            snapshot = result.getSnapshot();
        } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
            // There was a conflict.  Create a list of conflicting snapshots, first.
            Snapshot localSnapshot = result.getSnapshot();
            Snapshot conflictSnapshot = result.getConflictingSnapshot();

            ArrayList<Snapshot> snapshotList =
                    new ArrayList<Snapshot>(2);
            snapshotList.add(localSnapshot);
            snapshotList.add(conflictSnapshot);

            // Saves settle conflicts without the user, and loads show the picker at once.
            if (RC_SAVE_SNAPSHOT == requestCode) {
                resolveSnapshotConflict(requestCode, result.getConflictId(),
                        retryCount, localSnapshot, conflictSnapshot);
            } else {
                selectSnapshotItem(requestCode, snapshotList, result.getConflictId(),
                        retryCount);
            }
        }
        else {
            // Opening failed, so report the error to the caller.
            mSaveGame.callback.onError(new Exception ("Error save! Status - " + GamesStatusCodes.getStatusString(status)));
        }
        return snapshot;
    }



    /**
     * Launches SelectSnapshotActivity with the frozen metadata of the candidates, the conflict id
     * and the round count. Its answer is handled by onActivityResult under the same request code,
     * where the presence of the conflict id routes it to resolution instead of a plain save or
     * load. These extra names must match the ones read there.
     */
    private void selectSnapshotItem(int requestCode, ArrayList<Snapshot> snapshotList, String conflictId, int retryCount) {
        ArrayList<SnapshotMetadata> snapshotMetadataList = new ArrayList<SnapshotMetadata>(snapshotList.size());

        for (Snapshot snapshot : snapshotList) {
            // We use freeze() to prevent the contents' descriptor from changing when
            // the snapshot is released.
            snapshotMetadataList.add(snapshot.getMetadata().freeze());
        }

        Intent intent = new Intent(mActivity, SelectSnapshotActivity.class);
        intent.putParcelableArrayListExtra("snapshotmetaList", snapshotMetadataList);
        intent.putExtra("conflictId", conflictId);
        intent.putExtra("retrycount", retryCount);
        mActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Automatic resolution. On a background thread it keeps whichever of the two versions has the
     * later last-modified timestamp, or the local one on a tie, and commits it as the resolution.
     * For example, a local copy modified at 100 and a conflicting one at 200 resolves to the
     * conflicting copy. The outcome is examined again on the UI thread, which may start another
     * round.
     */
    private void resolveSnapshotConflict(final int requestCode, final String conflictId, final int retryCount, final Snapshot snapshot, final Snapshot conflictSnapshot) {
        Log.i(TAG, "Resolving conflict retry count = " + retryCount);

        new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {
            @Override
            protected Snapshots.OpenSnapshotResult doInBackground(Void... void_param) {
                // Resolve between conflicts by selecting the newest of the conflicting snapshots.
                final Snapshot resolvedSnapshot =
                        (snapshot.getMetadata().getLastModifiedTimestamp() <
                                conflictSnapshot.getMetadata().getLastModifiedTimestamp()) ?
                                conflictSnapshot : snapshot;

                return Games.Snapshots.resolveConflict(mHelper.getApiClient(), conflictId,
                                resolvedSnapshot).await();
            }

            @Override
            protected void onPostExecute(Snapshots.OpenSnapshotResult result) {
                // With the limit at 3, rounds 1 and 2 retry on their own. At round 3 a conflict that
                // remains is given to the user.
                if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES
                        || result.getStatus().getStatusCode() != GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
                    // A new conflict here re-enters this method through processSnapshotOpenResult
                    // with the count one higher. Below the limit any status passes, and at the
                    // limit only non-conflict results pass, such as OK in round 3.
                    Snapshot openedSnapshot = processSnapshotOpenResult(requestCode, result, retryCount);
                Log.d(TAG, "resolved snapshot conflict - snapshot is " + snapshot);

                    // the snapshot may be null if the data was unavailable AND
                    // no app callback has been set yet
                    if (openedSnapshot != null) {
                        // we have a new snapshot to consume
                        Intent intent = new Intent("");
                        // The metadata is frozen before discardAndClose so that it stays valid
                        // after release. The snapshot is closed unwritten, and its metadata is
                        // replayed as a result with no conflict id, so onActivityResult reopens it
                        // through saveSnapshot and writes the pending data there.
                        intent.putExtra("snapshotmeta",
                                openedSnapshot.getMetadata().freeze());
                        Games.Snapshots.discardAndClose(mHelper.getApiClient(), openedSnapshot);
                        onActivityResult(requestCode, Activity.RESULT_OK, intent);
                    }
                } else {
                    // The limit has been reached and a conflict remains, so both versions go to
                    // the picker under the conflict id of this latest result.
                    ArrayList<Snapshot> snapshots =
                            new ArrayList<Snapshot>(2);
                    snapshots.add(result.getSnapshot());
                    snapshots.add(result.getConflictingSnapshot());
                    selectSnapshotItem(requestCode, snapshots, result.getConflictId(), retryCount);
                }
            }
        }.execute();

    }

    /**
     * Resolves a conflict with the snapshot chosen in the picker. It opens that snapshot by its
     * metadata, or SAVE_FILE_NAME with create when the metadata has no unique name, and commits it
     * under conflictId. The outcome goes through processSnapshotOpenResult with the count from the
     * intent. For example, a count of 3 becomes 4, so a save that conflicts again gets one more
     * automatic round before it returns to the picker.
     */
    private void resolveSnapshotConflict(final int requestCode, final String conflictId, final int retryCount, final SnapshotMetadata snapshotMetadata) {
        Log.i(TAG, "Resolving conflict retry count = " + retryCount);

        new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>() {
            @Override
            protected Snapshots.OpenSnapshotResult doInBackground(Void... void_param) {

                Snapshots.OpenSnapshotResult result;


                if (snapshotMetadata.getUniqueName() != null) {
                    result =
                            Games.Snapshots.open(mHelper.getApiClient(), snapshotMetadata).await();
                } else {
                    result =
                            Games.Snapshots.open(
                                    mHelper.getApiClient(),
                                    SAVE_FILE_NAME, true).await();
                }

                Log.d(TAG, "opening from metadata - tesult is " + result.getStatus());

                // The snapshot opened here is what gets committed as the resolution. An open that
                // gave no snapshot is handed on as it is, so its error reaches the callback.
                if (result.getSnapshot() == null)
                    return result;
                return Games.Snapshots.resolveConflict(mHelper.getApiClient(), conflictId,
                                result.getSnapshot()).await();
            }

            @Override
            protected void onPostExecute(Snapshots.OpenSnapshotResult result) {
                // A null result after a conflict means that processSnapshotOpenResult has already
                // started another round or opened the picker.
                Snapshot snapshot = processSnapshotOpenResult(requestCode, result, retryCount);
                Log.d(TAG, "resolved snapshot conflict - snapshot is " + snapshot);

                // the snapshot may be null if the data was unavailable AND
                // no app callback has been set yet
                if (snapshot != null) {
                    // we have a new snapshot to consume
                    Intent intent = new Intent("");
                    intent.putExtra("snapshotmeta",
                            snapshot.getMetadata().freeze());
                    // Replayed with no conflict id: a save reopens and writes through
                    // saveSnapshot, and a load reads through loadFromSnapshot.
                    onActivityResult(requestCode, Activity.RESULT_OK, intent);
                }
            }
        }.execute();

    }

    /**
     * Handles picker answers and the replays from the resolvers. For both request codes, RESULT_OK
     * needs a snapshotmeta extra: with a conflictId it resolves that conflict, and without one it
     * loads or saves the chosen snapshot. RECONNECT_REQUIRED reconnects the client and does not
     * call the callback. A cancel reports an error. Other request codes do nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_LOAD_SNAPSHOT) {
            Log.d(TAG, "Loading a snapshot resultCode = " + resultCode);

            // Load a snapshot.
            if (resultCode == Activity.RESULT_OK) {
                // Get the Snapshot metadata.
                if (data != null && data.hasExtra("snapshotmeta")) {
                    String conflictId = data.getStringExtra("conflictId");
                    // A missing count defaults to the limit, so a resolution started from such an
                    // intent gets at most one further automatic round.
                    int retryCount = data.getIntExtra("retrycount", MAX_SNAPSHOT_RESOLVE_RETRIES);

                    SnapshotMetadata snapshotMetadata = data.getParcelableExtra("snapshotmeta");
                    if (conflictId == null) {
                        // Load the game data from the Snapshot
                        loadFromSnapshot(snapshotMetadata);
                    } else {
                        Log.d(TAG, "resolving " + snapshotMetadata);
                        resolveSnapshotConflict(requestCode, conflictId, retryCount, snapshotMetadata);
                    }
                }
            } else if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                Log.d(TAG, "LOAD: Resolution was RECONNECT_REQUIRED, so reconnecting.");
                mHelper.reconnectClient();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                mSaveGame.callback.onError(new Exception("Snapshot choice cancelled"));
            }
        } else if (requestCode == RC_SAVE_SNAPSHOT) {
            if (resultCode == Activity.RESULT_OK) {
                // Save a snapshot.
                // Get the Snapshot metadata.
                if (data != null && data.hasExtra("snapshotmeta")) {
                    String conflictId = data.getStringExtra("conflictId");
                    int retryCount = data.getIntExtra("retrycount", MAX_SNAPSHOT_RESOLVE_RETRIES);

                    SnapshotMetadata snapshotMetadata = data.getParcelableExtra("snapshotmeta");
                    if (conflictId == null) {
                        // Save the game data to the Snapshot
                        saveSnapshot(snapshotMetadata);
                    } else {
                        Log.d(TAG, "resolving " + snapshotMetadata);
                        resolveSnapshotConflict(requestCode, conflictId, retryCount, snapshotMetadata);
                    }
                }
            } else if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                Log.d(TAG, "SAVE: Resolution was RECONNECT_REQUIRED, so reconnecting.");
                mHelper.reconnectClient();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                mSaveGame.callback.onError(new Exception("Snapshot choice cancelled"));
            }
        }

    }

    /**
     * Opens the save on a background thread without creating it, by the metadata when it has a
     * unique name and otherwise by SAVE_FILE_NAME, and reads it on that thread. OK reads at once.
     * A conflict goes through processSnapshotOpenResult, which for a load opens the picker and
     * returns null, so the status stays the conflict code. Any other status is reported to the
     * callback. The status is passed to the UI thread only to choose a toast.
     */
    void loadFromSnapshot(final SnapshotMetadata snapshotMetadata) {
        // Based on the success or failure of the snapshot, display the
        // corresponding message.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                Snapshots.OpenSnapshotResult open = null;

                int status;
                Snapshot snapshot = null;

                // Open the saved game by metadata or by name.
                if (snapshotMetadata != null && snapshotMetadata.getUniqueName() != null) {
                    Log.i(TAG, "Opening snapshot by metadata: " + snapshotMetadata);
                    open = Games.Snapshots.open(mHelper.getApiClient(), snapshotMetadata).await();
                } else {
                    Log.i(TAG, "Opening snapshot by name: " + SAVE_FILE_NAME);
                    open = Games.Snapshots.open(mHelper.getApiClient(), SAVE_FILE_NAME, false).await();
                }

                // open is never null here, because both branches assign the awaited result.
                status = open.getStatus().getStatusCode();

                if (status == GamesStatusCodes.STATUS_OK) {
                    snapshot = open.getSnapshot();
                } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
                    snapshot = processSnapshotOpenResult(RC_LOAD_SNAPSHOT, open, 0);
                    if (snapshot != null) {
                        status = GamesStatusCodes.STATUS_OK;
                    }else {
                        Log.w(TAG, "Conflict was not resolved automatically");
                    }
                }else{
                    Log.e(TAG, "Error while loading: " + status);
                    // Not-found and unavailable statuses are reported here and are also shown as
                    // toasts in onPostExecute.
                    mSaveGame.callback.onError(new Exception("Error load! Status - " + GamesStatusCodes.getStatusString(status)));
                }


                // readSavedGame reports success or failure itself, so no further callback follows
                // from this task.
                if (snapshot != null)
                    readSavedGame(snapshot);

                return status;
            }

            @Override
            protected void onPostExecute(Integer status) {

                Log.i(TAG, "Snapshot loaded: " + status);
                // Only these three statuses reach the user as a toast. The callback has been told of
                // every failure.
                if (status == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND) {
                    Log.i(TAG, "Error: Snapshot not found");
                    Toast.makeText(mActivity.getBaseContext(),"Error: Snapshot not found", Toast.LENGTH_SHORT).show();
                } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
                    Log.i(TAG, "Error: Snapshot contents unavailable");
                    Toast.makeText(mActivity.getBaseContext(),"Error: Snapshot contents unavailable", Toast.LENGTH_SHORT).show();
                } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_FOLDER_UNAVAILABLE) {
                    Log.i(TAG, "Error: Snapshot folder unavailable");
                    Toast.makeText(mActivity.getBaseContext(),"Error: Snapshot folder unavailable.", Toast.LENGTH_SHORT).show();
                }
            }

        }.execute();

    }


    /**
     * Reads all the bytes into mSaveGame.data and returns them Base64-encoded under "buf", with
     * their count under "read". This is the same shape that a wrapper read returns. The snapshot
     * is discarded and closed whether or not the read succeeded, because nothing was changed.
     */
    private void readSavedGame(Snapshot snapshot) {
        try {


            mSaveGame.data  = snapshot.getSnapshotContents().readFully();
            JSONObject result = new JSONObject();
            result.put("buf", Base64.encode(mSaveGame.data));
            result.put("read", mSaveGame.data.length);

            mSaveGame.callback.onSuccess(result);
        } catch  (Exception e) {
            Log.e(TAG,"readSavedGame exception ", e);
            mSaveGame.callback.onError(e);
        }
        Games.Snapshots.discardAndClose(mHelper.getApiClient(), snapshot);


    }

    /**
     * Blocking check, through await, of whether the snapshot path should serve a read. It returns
     * true when at least one snapshot is listed, and also when the contents or the folder are
     * unavailable. It returns false for not-found, and for any other status with an empty list.
     * Passing false as forceReload allows cached data. The buffer is released on every path that
     * returns.
     */
    private boolean checkSave() {
        Snapshots.LoadSnapshotsResult result = Games.Snapshots.load(mHelper.getApiClient(), false).await();
        int status = result.getStatus().getStatusCode();

        Log.i(TAG,"Check Save status " + status);
        boolean retval = false;
        if (status == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND) {
            Log.i(TAG, "Error: Snapshot not found");

        } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
            Log.i(TAG, "Error: Snapshot contents unavailable");
            retval = true;
        } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_FOLDER_UNAVAILABLE) {
            Log.i(TAG, "Error: Snapshot folder unavailable");
            retval = true;
        } else {
            if (result.getSnapshots().getCount() > 0) {
                Log.i(TAG,"Check Save return true");
                retval = true;
            }
        }
        result.getSnapshots().release();
        return retval;

    }

    /**
     * Answers a query from the snapshot list: one or more snapshots yield fileNames holding only
     * SAVE_FILE_NAME. It returns true once it has answered the callback with an error or a
     * success. A false result (not-found, or an empty list) leaves the callback unanswered so that
     * the dispatcher can fall back to oldQueryDrive.
     */
    private boolean newQuerySave(final ResponseCallback cb) throws JSONException {
        Snapshots.LoadSnapshotsResult result = Games.Snapshots.load(mHelper.getApiClient(), false).await();
        int status = result.getStatus().getStatusCode();

        boolean retval = false;
        if (status == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND) {
            Log.i(TAG, "Error: Snapshot not found");

        } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
            Log.i(TAG, "Error: Snapshot contents unavailable");

            cb.onError(new Exception("Save content unavalable"));
            retval = true;
        } else if (status == GamesStatusCodes.STATUS_SNAPSHOT_FOLDER_UNAVAILABLE) {
            Log.i(TAG, "Error: Snapshot folder unavailable");


            cb.onError(new Exception("Save folder unavalable"));
            retval = true;
        } else {
            if (result.getSnapshots().getCount() > 0) {

                JSONObject response = new JSONObject();
                JSONArray files = new JSONArray();
                files.put(SAVE_FILE_NAME);

                response.put("fileNames", files);
                cb.onSuccess(response);

                retval = true;
            }
        }
        result.getSnapshots().release();
        return retval;
    }

    /**
     * Lists names with the given prefix through the wrapper and answers asynchronously with
     * fileNames. It always returns true. createGoogleApiWrapper must have run first; otherwise the
     * call on the null wrapper throws, and the dispatcher's catch reports the exception.
     */
    private boolean oldQueryDrive( String prefix, final ResponseCallback cb) {
        mGoogleWrapper.query(prefix, new QueryCallback() {
            @Override
            public void onSuccess(String[] names) {
                try {
                    JSONObject response = new JSONObject();
                    JSONArray files = new JSONArray();

                    for (String name : names) {
                        files.put(name);
                    }
                    response.put("fileNames", files);
                    cb.onSuccess(response);
                }catch (Exception e) {
                    cb.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                cb.onError(e);
            }
        });

        return true;
    }

    /**
     * Must run before any read or query that uses the wrapper.
     */
    public void createGoogleApiWrapper(DriveChangeCallback callback)
    {
        mGoogleWrapper = new GoogleApiWrapper(mActivity,callback,mHelper);
    }

    /**
     * Registers the dispatcher for three method names; any other name is answered with an error.
     * Each branch catches its own exceptions, including JSON errors from missing arguments, and
     * passes them to cb.
     */
    public void createRequestsStub() {
        mRequestsStub = new UnityRequestsStub(new RequestDispatcher() {
            @Override
            public void invoke(String method, JSONObject args, final ResponseCallback cb) {

                if (method.equals("WriteGoogleDrive")) {
                    try {

                        // A fresh SaveGame per write replaces the previous one, so any task still
                        // reading mSaveGame now reports to this callback.
                        mSaveGame = new SaveGame(cb);
                        mSaveGame.name = SAVE_FILE_NAME;
                        // The payload arrives Base64-encoded under "bytes". size is only logged,
                        // and level goes into the snapshot description.
                        mSaveGame.data = Base64.decode(args.getString("bytes"));
                        mSaveGame.size = args.getInt("size");
                        mSaveGame.level = args.getString("level");

                        Log.d(TAG,"Write save size " + mSaveGame.size);

                        // Null metadata makes saveSnapshot open, or create, the file by name.
                        saveSnapshot(null);
                    }
                    catch (Exception e) {
                        cb.onError(e);
                    }
                } else if (method.equals("ReadGoogleDrive")) {
                    try {
                        final String name = args.getString("fileName");
                        final int bufSize = args.getInt("bufSize");
                        // forceDrive is optional and counts as false when it is absent.
                        final boolean bForceDrive = (args.has("forceDrive") && args.getBoolean("forceDrive"));

                        mSaveGame = new SaveGame(cb);
                        mSaveGame.size = bufSize;

                        // The wrapper is read when forced or when checkSave finds no snapshot.
                        // Otherwise the snapshot named SAVE_FILE_NAME is loaded, and the fileName
                        // argument is not used.
                        if (bForceDrive || !checkSave()) {

                            mGoogleWrapper.read(name, bufSize, new ReadCallback() {
                                @Override
                                public void onSuccess(byte[] buf, int read) {
                                    try {
                                        JSONObject result = new JSONObject();
                                        result.put("buf", Base64.encode(buf));
                                        result.put("read", read);

                                        cb.onSuccess(result);
                                    } catch (Exception e) {
                                        cb.onError(e);
                                    }
                                }

                                @Override
                                public void onError(Exception e) {
                                    cb.onError(e);
                                }
                            });
                        } else {
                            loadFromSnapshot(null);
                        }
                    } catch (Exception e) {
                        cb.onError(e);
                    }
                } else if (method.equals("QueryGoogleDrive")) {
                    try {
                        final boolean bForceDrive = (args.has("forceDrive") && args.getBoolean("forceDrive"));

                        // Short-circuit order: unless forced, newQuerySave runs first, and
                        // oldQueryDrive runs only when that returned false. With forceDrive, only
                        // oldQueryDrive runs. As a result, "prefix" is required only when the
                        // wrapper is queried, and the log line runs before any asynchronous answer
                        // arrives.
                        if ((!bForceDrive && newQuerySave(cb))
                                || oldQueryDrive(args.getString("prefix"), cb)) {
                            Log.i(TAG, "Save complete");
                        }
                    }
                    catch (Exception e) {
                        cb.onError(e);
                    }
                }
                else {
                    cb.onError(new Exception("Invalid method name"));
                }
            }
        });
    }

    /**
     * Null until createRequestsStub has run.
     */
    public UnityRequestsStub getRequestsStub() {
        return mRequestsStub;
    }

}
