/*
 * Connects the shared social layer to Google+ through Google Play services, as a lazily created
 * singleton that exists only when the manifest carries a games app id. Most operations are wrapped
 * as operation objects and handed to one MCSGoogleQueue, which owns the GoogleApiClient; each
 * operation's execute runs with a connected client, while onConnectionFailed and onError turn
 * failures into callback errors, mostly mapping sign-in problems to MCSNotLoggedInException. Token
 * calls go through GoogleAuthUtil on background threads, and sharing goes through PlusShare
 * intents whose results come back through MCSLifecycle result listeners keyed by request code.
 * Logging out is tracked by a volatile flag shared with isLoggedInAsync.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MCSGooglePlus extends MCSocial {
    public interface IsLoggedInCallback {
        public void onResult(boolean isLoggedIn);
    }

    public interface GetAuthInfoCallback {
        public void onResult(MCSAuthInfo authInfo);
    }

    public interface IdentificationTokenCallback {
        public void onResult(String token);
    }

    /**
     * Request codes are distinct so that each result listener can pick out its own activity result
     * and ignore the others passing through MCSLifecycle.
     */
    private static final int RESOLUTION_REQUEST = 12354;
    private static final int POST_REQUEST = 12355;
    private static final int INVITE_REQUEST = 12356;

    /**
     * Returns null when isEnabled() is false, so callers must check before use; once created, the
     * same object is returned on every later call.
     */
    public static synchronized MCSGooglePlus instance() {
        if (mInstance == null && isEnabled()) {
            mInstance = new MCSGooglePlus();
        }
        return mInstance;
    }

    /**
     * The meta-data lookup runs at most once: mAppId is set to "" before the lookup, so a missing
     * key or a NameNotFoundException leaves "" cached and later calls return false without asking
     * PackageManager again.
     */
    static boolean isEnabled() {
        if (mAppId == null) {
            mAppId = "";
            try {
                Context context = getAppContext();
                PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (appInfo.metaData != null && appInfo.metaData.containsKey("com.google.android.gms.games.APP_ID")) {
                        mAppId = appInfo.metaData.getString("com.google.android.gms.games.APP_ID");
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        // True only for a non-empty app id read from the manifest meta-data.
        return mAppId.length() > 0;
    }

    /**
     * Returns true only when the exception is a Play services problem, an error PendingIntent
     * exists for its error code, and sending it does not throw CanceledException; every other case
     * returns false without throwing.
     */
    public static boolean tryResolveServiceProblem(MCSGoogleConnectionException exception) {
        boolean success = false;
        if (exception.isServiceProblem()) {
            // The PendingIntent is built against the current activity with request code 123, so
            // any result of the resolution screen arrives in that activity.
            PendingIntent pendingIntent = GooglePlayServicesUtil.getErrorPendingIntent(exception.connectionResult().getErrorCode(), MCSLifecycle.currentActivity(), 123);
            if (pendingIntent != null) {
                try {
                    pendingIntent.send();
                    success = true;
                } catch (PendingIntent.CanceledException ce) {
                    MCSLog.error("Fail to resolve Google Play Services problem", ce);
                }
            }
        }
        return success;
    }

    /* package */ static final String SCOPES = "oauth2:https://www.googleapis.com/auth/plus.login";

    private static MCSGooglePlus mInstance;
    private static String mAppId = null;

    /**
     * Application context from MCSocial, used for tokens, content resolver access and the API
     * client builder, so no activity is kept alive by this singleton.
     */
    private final Context mContext;
    private final MCSUiThreadHelper mUiThread;
    /**
     * Re-initialised by login(String, ...) when an account is given, so operations queued after
     * that use a client bound to the chosen account.
     */
    private MCSGoogleQueue mQueue;

    /**
     * Set at the start of logout() and cleared only in the revoke callback; while it is true
     * isLoggedInAsync answers false without touching the queue.
     */
    private volatile boolean mLoggingOut;

    private MCSGooglePlus() {
        mContext = MCSocial.getAppContext();
        mUiThread = new MCSUiThreadHelper(mContext, this);
        mQueue = new MCSGoogleQueue();
        // The first client uses the device's default account because no account name is passed.
        mQueue.init(createApiClientBuilder(mContext, null));
    }

    /**
     * Writes the bitmap as PNG to a timestamped file under <external storage>/<package name>/,
     * creating the directory if needed, and returns the file, or null when the directory cannot be
     * made, the file is not writable, or an IOException occurs.
     */
    private File bitmapToFile(Bitmap image) {
        try {
            String cachePath = Environment.getExternalStorageDirectory().getPath() + "/";
            // The millisecond timestamp makes names like tmp1700000000000.png, so two shares in
            // the same millisecond would target the same file.
            File tempImageFile = new File(cachePath + mContext.getPackageName(), "/tmp" + System.currentTimeMillis() + ".png");
            if (tempImageFile.getParentFile().exists() || tempImageFile.getParentFile().mkdirs()) {
                tempImageFile.createNewFile();
                if (tempImageFile.exists() && tempImageFile.canWrite()) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument 0 is ignored by Bitmap.compress and
                    // does not lower image quality.
                    image.compress(Bitmap.CompressFormat.PNG, 0, stream);
                    byte[] data = stream.toByteArray();
                    FileOutputStream fo = new FileOutputStream(tempImageFile);
                    try {
                        fo.write(data);
                    } finally {
                        fo.close();
                    }
                    return tempImageFile;
                }
            }
        } catch (IOException e) {
            MCSLog.error("Fail to save tweet image to temporary file", e);
        }
        return null;
    }

    /**
     * Builds a Plus client with the login scope; a null or empty account falls back to
     * useDefaultAccount, otherwise the named account is pinned.
     */
    private static GoogleApiClient.Builder createApiClientBuilder(Context context, String account) {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        Plus.PlusOptions options = Plus.PlusOptions.builder().build();
        builder.addApi(Plus.API, options).addScope(Plus.SCOPE_PLUS_LOGIN);
        if (account != null && account.length() > 0) {
            builder.setAccountName(account);
        } else {
            builder.useDefaultAccount();
        }
        return builder;
    }

    /**
     * Removes the MediaStore image row whose DATA column equals the file's absolute path; returns
     * true when at least one row was deleted and false for a null file or no match.
     */
    private static boolean deleteImage(Context context, File imageFile) {
        boolean res = false;
        if (imageFile != null) {
            String filePath = imageFile.getAbsolutePath();
            ContentResolver resolver = context.getContentResolver();
            int rows = resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + "=? ",
                    new String[]{filePath});
            res = rows > 0;
        }
        return res;
    }

    private static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                Uri baseUri = Uri.parse("content://media/external/images/media");
                return Uri.withAppendedPath(baseUri, "" + id);
            } else if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        } finally {
            // The cursor is closed in finally so that all three return paths, including the early
            // returns, release it.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The listener is registered before the activity starts so that the result cannot arrive
     * unobserved; it ignores other request codes and unregisters itself on the first
     * INVITE_REQUEST result, so each call gets exactly one callback from that result.
     */
    private void startInviteActivity(final MCSInvite invite, final Activity activity, final InviteCallback callback, final Intent intent) {
        MCSLifecycle.registerResultListener(new MCSLifecycle.ActivityResultListener() {
            @Override
            public void onActivityResult(Activity resultActivity, int requestCode, int resultCode, Intent data) {
                if (requestCode == INVITE_REQUEST) {
                    MCSLifecycle.unregisterResultListener(this);
                    // Only RESULT_OK counts as sent; any other result code, including a back
                    // press, is reported as a user cancel and is not tracked.
                    if (resultCode == Activity.RESULT_OK) {
                        invite.setSocialId(socialId());
                        callback.onSuccess(MCSGooglePlus.this, invite);
                        MCSocialTracker.instance().trackInvite(MCSGooglePlus.this, invite);
                    } else {
                        callback.onError(MCSGooglePlus.this, new MCSUserCancelException());
                    }
                }
            }
        });
        activity.startActivityForResult(intent, INVITE_REQUEST);
    }

    /**
     * Same result-listener pattern as startInviteActivity, keyed on POST_REQUEST; file is the
     * temporary image to clean up and may be null when the post has no image.
     */
    private void startPostActivity(final MCSPost post, final Activity activity, final PostOnWallCallback callback, final Intent intent, final File file) {
        MCSLifecycle.registerResultListener(new MCSLifecycle.ActivityResultListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                if (requestCode == POST_REQUEST) {
                    MCSLifecycle.unregisterResultListener(this);
                    if (resultCode == Activity.RESULT_OK) {
                        // The MediaStore entry for the temporary image is removed on both success
                        // and cancel, since the share activity has finished with it either way;
                        // deleteImage tolerates a null file.
                        deleteImage(activity, file);
                        post.setSocialId(socialId());
                        callback.onSuccess(MCSGooglePlus.this, post);
                        MCSocialTracker.instance().trackPost(MCSGooglePlus.this, post);
                    } else {
                        deleteImage(activity, file);
                        callback.onError(MCSGooglePlus.this, new MCSUserCancelException());
                    }
                }
            }
        });
        activity.startActivityForResult(intent, POST_REQUEST);
    }

    @Override
    public MCSAuthInfo getAuthInfo() {
        // Always returns null; auth info for this network is only available through
        // getAuthInfoAsync, because obtaining a token needs a connected client and a blocking
        // call.
        return null;
    }

    /**
     * Runs as a background operation because GoogleAuthUtil.getToken blocks; the token is
     * requested for the client's signed-in account name with SCOPES.
     */
    public void getAuthInfoAsync(final GetAuthInfoCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleBackgroundOperation() {
            @Override
            public void execute(GoogleApiClient client, Handler callbackHandler) {
                try {
                    final String accessToken = GoogleAuthUtil.getToken(mContext, Plus.AccountApi.getAccountName(client), SCOPES);
                    // Results are posted to the handler the queue supplies, so the callback does
                    // not run on the background thread that fetched the token.
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only the access token is filled; the third argument is null and the
                            // fourth is 0L.
                            callback.onResult(new MCSAuthInfo(socialId(), accessToken, null, 0L));
                        }
                    });
                } catch (Exception e) {
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(null);
                        }
                    });
                }
            }

            // Connection failures and queue errors call back directly with null, not through
            // callbackHandler.
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                callback.onResult(null);
            }

            @Override
            public void onError(MCSocialException exception) {
                callback.onResult(null);
            }
        });
    }

    @Override
    public void getCurrentUser(final UserCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
            @Override
            public void execute(GoogleApiClient client) {
                // getCurrentPerson returns null when the profile is not available, which is
                // reported as an error with code -1.
                Person person = Plus.PeopleApi.getCurrentPerson(client);
                if (person != null) {
                    MCSGooglePlusUser user = MCSGooglePlusUser.fromPerson(person);
                    callback.onSuccess(MCSGooglePlus.this, user);
                    // Tracking runs after the caller's callback, so it reports only users that
                    // were delivered successfully.
                    MCSocialTracker.instance().sendUserInfo(MCSGooglePlus.this, user);
                } else {
                    callback.onError(MCSGooglePlus.this, new MCSocialException(-1, "Не удалось получить текущего пользователя"));
                }
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                // SIGN_IN_REQUIRED and RESOLUTION_REQUIRED both mean the user must sign in again,
                // so they become MCSNotLoggedInException; other codes keep the ConnectionResult
                // inside MCSGoogleConnectionException so tryResolveServiceProblem can inspect it.
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED || result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(MCSGooglePlus.this, new MCSNotLoggedInException());
                } else {
                    callback.onError(MCSGooglePlus.this, new MCSGoogleConnectionException(result));
                }
            }

            @Override
            public void onError(MCSocialException exception) {
                callback.onError(MCSGooglePlus.this, exception);
            }
        });
    }

    @Override
    public void getFriendsIds(final UserIdsCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
            @Override
            public void execute(final GoogleApiClient client) {
                // Although queued as a UI operation, the work moves to a background thread because
                // the token call and the HTTP request both block.
                MCSThreadUtil.invokeInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final String token = GoogleAuthUtil.getToken(mContext, Plus.AccountApi.getAccountName(client), SCOPES);
                            // Calls the Google+ REST endpoint for people visible to the user,
                            // asking only for items/id to keep the response small; the access
                            // token is passed as a query parameter.
                            String url = new MCSUrl("https://www.googleapis.com/plus/v1/people/me/people/visible")
                                    .addParam("access_token", token)
                                    .addParam("fields", "items/id")
                                    .build();
                            String response = MCSHttpRequest.get(url);
                            // A response without an items array throws, which the generic catch
                            // turns into an MCSocialException.
                            JSONArray array = new JSONObject(response).getJSONArray("items");
                            List<String> userIds = new ArrayList<String>(array.length());
                            for (int i = 0; i < array.length(); i++) {
                                String id = array.getJSONObject(i).getString("id");
                                userIds.add(id);
                            }
                            // Results go back through mUiThread because this runs off the main
                            // thread; the tracker is told only the number of ids.
                            mUiThread.invokeUserIdsSuccess(callback, userIds);
                            MCSocialTracker.instance().sendFriends(MCSGooglePlus.this, userIds.size(), null);
                        } catch (UserRecoverableAuthException e) {
                            mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
                        } catch (Exception e) {
                            mUiThread.invokeUserIdsError(callback, new MCSocialException(e));
                        }
                    }
                });
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED || result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(MCSGooglePlus.this, new MCSNotLoggedInException());
                } else {
                    callback.onError(MCSGooglePlus.this, new MCSGoogleConnectionException(result));
                }
            }

            @Override
            public void onError(MCSocialException exception) {
                // Unlike the other operations, the queue's exception is wrapped in a new
                // MCSocialException instead of being passed through.
                callback.onError(MCSGooglePlus.this, new MCSocialException(exception));
            }
        });
    }

    @SuppressWarnings("unused")
    public void getIdentificationToken(final String account, final String clientId, final IdentificationTokenCallback _callback) {
        MCSLog.v(String.format("MCSGooglePlus.getIdentificationToken(%s, %s, %s)",
                account, clientId, _callback));
        // Wraps the caller's callback so the result is always delivered on the UI thread of the
        // activity current at delivery time, not on the background worker.
        final IdentificationTokenCallback callback = new IdentificationTokenCallback() {
            @Override
            public void onResult(final String token) {
                MCSLifecycle.currentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _callback.onResult(token);
                    }
                });
            }
        };

        MCSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String scope = String.format("audience:server:client_id:%s", clientId);
                    String token = GoogleAuthUtil.getToken(mContext, account, scope);
                    MCSLog.v("Google+ identification token successfully obtained");
                    callback.onResult(token);
                } catch (Exception e) {
                    MCSLog.v(String.format("Fail to obtain Google+ identification token: %s", e));
                    callback.onResult(null);
                }
            }
        });
    }

    @Override
    public void getUser(final String userId, final UserCallback callback) {
        // Reuses getUsers with a one-element list; success requires exactly one user back, and
        // zero results become MCSNotFoundException naming the requested id.
        getUsers(Arrays.asList(userId), new UserListCallback() {
            @Override
            public void onError(MCSocial social, MCSocialException exception) {
                callback.onError(social, exception);
            }

            @Override
            public void onSuccess(MCSocial social, List<MCSUser> users) {
                if (users.size() == 1) {
                    callback.onSuccess(social, users.get(0));
                } else {
                    callback.onError(social, new MCSNotFoundException("user", userId));
                }
            }
        });
    }

    @Override
    public void getUsers(final List<String> userIds, final UserListCallback callback) {
        // A null or empty id list skips the client entirely and reports an empty list through
        // mUiThread, so callers still get a callback.
        if (userIds != null && userIds.size() != 0) {
            mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
                @Override
                public void execute(GoogleApiClient client) {
                    // People are loaded asynchronously; the result callback converts each Person
                    // in the buffer before it is closed.
                    Plus.PeopleApi.load(client, userIds).setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
                        @Override
                        public void onResult(People.LoadPeopleResult result) {
                            PersonBuffer buffer = result.getPersonBuffer();
                            if (buffer != null) {
                                List<MCSUser> users = new ArrayList<MCSUser>(buffer.getCount());
                                try {
                                    for (int i = 0; i < buffer.getCount(); i++) {
                                        users.add(MCSGooglePlusUser.fromPerson(buffer.get(i)));
                                    }
                                } finally {
                                    // The PersonBuffer must be closed to release its data, so it
                                    // is closed in finally even if a conversion throws, in which
                                    // case onSuccess is never reached.
                                    buffer.close();
                                }
                                callback.onSuccess(MCSGooglePlus.this, users);
                            } else {
                                // A null buffer means the load produced no data and is reported as
                                // an error with code -1.
                                callback.onError(MCSGooglePlus.this, new MCSocialException(-1, "Сервер вернул неожиданный результат"));
                            }
                        }
                    });
                }

                @Override
                public void onConnectionFailed(ConnectionResult result) {
                    if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED || result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                        callback.onError(MCSGooglePlus.this, new MCSNotLoggedInException());
                    } else {
                        callback.onError(MCSGooglePlus.this, new MCSGoogleConnectionException(result));
                    }
                }

                @Override
                public void onError(MCSocialException exception) {
                    callback.onError(MCSGooglePlus.this, exception);
                }
            });
        } else {
            mUiThread.invokeUserListSuccess(callback, new ArrayList<MCSUser>(0));
        }
    }

    @Override
    public boolean isLoggedIn() {
        // Always false; the real check needs a connection, so callers must use isLoggedInAsync.
        return false;
    }

    public void isLoggedInAsync(final IsLoggedInCallback callback) {
        // During a logout the answer is false at once, so a check racing the revoke cannot report
        // a session that is being removed.
        if (mLoggingOut) {
            mUiThread.invokeCustom(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(false);
                }
            });
        } else {
            mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
                @Override
                public void execute(GoogleApiClient client) {
                    // A non-null account name from a connected client counts as logged in;
                    // connection failures and queue errors both count as logged out.
                    String accountName = Plus.AccountApi.getAccountName(client);
                    callback.onResult(accountName != null);
                }

                @Override
                public void onConnectionFailed(ConnectionResult result) {
                    callback.onResult(false);
                }

                @Override
                public void onError(MCSocialException exception) {
                    callback.onResult(false);
                }
            });
        }
    }

    @Override
    public void login(LoginCallback callback) {
        // With exactly one account on the device it is used directly; with zero or several, null
        // is passed so the current client and its default-account choice stay in place.
        String[] accounts = MCSGoogleAccount.getAvailableAccounts();
        String account = accounts.length == 1 ? accounts[0] : null;
        login(account, callback);
    }

    public void login(String account, final LoginCallback callback) {
        // Re-initialising the queue only for a non-empty account keeps the existing client
        // otherwise; this must happen before the add below so the login operation uses the new
        // client.
        if (account != null && account.length() > 0) {
            mQueue.init(createApiClientBuilder(mContext, account));
        }
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
            @Override
            public void execute(GoogleApiClient client) {
                // Reaching execute means the client connected, so the user is already signed in
                // and no UI is shown.
                callback.onSuccess(MCSGooglePlus.this);
                MCSocialTracker.instance().trackLogin(MCSGooglePlus.this);
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                // A resolvable failure, for example an account picker or consent screen, is
                // started on the current activity; the listener is registered afterwards and still
                // sees the result, which arrives later through MCSLifecycle.
                if (result.hasResolution()) {
                    try {
                        result.startResolutionForResult(MCSLifecycle.currentActivity(), RESOLUTION_REQUEST);
                    } catch (IntentSender.SendIntentException e) {
                        callback.onError(MCSGooglePlus.this, new MCSocialException(e));
                        // Returning here skips listener registration, so a failed launch produces
                        // exactly one error callback.
                        return;
                    }
                    MCSLifecycle.registerResultListener(new MCSLifecycle.ActivityResultListener() {
                        @Override
                        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                            if (requestCode == RESOLUTION_REQUEST) {
                                MCSLifecycle.unregisterResultListener(this);
                                // RESULT_OK from the resolution screen is reported as a successful
                                // login and tracked; any other code is a user cancel.
                                if (resultCode == Activity.RESULT_OK) {
                                    callback.onSuccess(MCSGooglePlus.this);
                                    MCSocialTracker.instance().trackLogin(MCSGooglePlus.this);
                                } else {
                                    callback.onError(MCSGooglePlus.this, new MCSUserCancelException());
                                }
                            }
                        }
                    });
                } else {
                    // Failures without a resolution are passed to the caller with the
                    // ConnectionResult so it can try tryResolveServiceProblem.
                    callback.onError(MCSGooglePlus.instance(), new MCSGoogleConnectionException(result));
                }
            }

            @Override
            public void onError(MCSocialException exception) {
                callback.onError(MCSGooglePlus.this, exception);
            }
        });
    }

    @Override
    public void logout() {
        mLoggingOut = true;
        // The flag is raised before queuing, so isLoggedInAsync reports false even while this
        // operation waits its turn.
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
            @Override
            public void execute(final GoogleApiClient client) {
                // The queue is stopped first so that no other queued operation runs against a
                // client that is being revoked.
                mQueue.stop();
                // Clearing the default account stops the next useDefaultAccount client from
                // silently signing in with the same account.
                Plus.AccountApi.clearDefaultAccount(client);
                Plus.AccountApi.revokeAccessAndDisconnect(client).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (status.isSuccess()) {
                            MCSLog.i("Successfully logout from Google+");
                        } else {
                            MCSLog.error("Fail to logout from Google+");
                        }
                        // Disconnect and flag reset happen only in the revoke callback, after the
                        // revoke finished with either outcome.
                        client.disconnect();
                        mLoggingOut = false;
                    }
                });
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                // A failed connection means no signed-in session exists, so there is nothing to
                // revoke and only a log line is written.
                MCSLog.i("Already logged out from Google+");
            }

            @Override
            public void onError(MCSocialException exception) {
                MCSLog.error("Fail to logout from Google+", exception);
            }
        });
    }

    @Override
    public void postOnUserWall(final MCSPost post, final String userId, final PostOnWallCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
            @Override
            public void execute(GoogleApiClient client) {
                final Activity activity = MCSLifecycle.currentActivity();
                final PlusShare.Builder builder = new PlusShare.Builder(activity);
                // text/plain is the starting type; it is replaced by the image's MIME type when an
                // image is attached.
                builder.setType("text/plain");
                if (post.message != null) {
                    builder.setText(post.message);
                }
                if (userId != null && userId.length() > 0) {
                    // A non-empty userId addresses the share to that one person; "_" is passed as
                    // display name because createPerson needs one.
                    builder.setRecipients(Plus.PeopleApi.getCurrentPerson(client), Arrays.asList(PlusShare.createPerson(userId, "_")));
                }
                if (post.image != null) {
                    // Writing the bitmap to storage and querying MediaStore run on a background
                    // thread; the share activity is started from there once the image URI is
                    // ready.
                    MCSThreadUtil.invokeInBackground(new Runnable() {
                        @Override
                        public void run() {
                            final File file = bitmapToFile(post.image);
                            // When the image cannot be saved the share still opens, as text-only
                            // with the earlier text/plain type.
                            if (file != null) {
                                Uri imageUri = getImageContentUri(mContext, file);
                                String mimeType = mContext.getContentResolver().getType(imageUri);
                                builder.setType(mimeType);
                                builder.addStream(imageUri);
                            }
                            startPostActivity(post, activity, callback, builder.getIntent(), file);
                        }
                    });
                } else {
                    // The link is applied only when there is no image, so a post carrying both
                    // shares the image and drops the link.
                    if (post.link != null) {
                        builder.setContentUrl(Uri.parse(post.link));
                    }
                    startPostActivity(post, activity, callback, builder.getIntent(), null);
                }
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED || result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(MCSGooglePlus.this, new MCSNotLoggedInException());
                } else {
                    callback.onError(MCSGooglePlus.this, new MCSGoogleConnectionException(result));
                }
            }

            @Override
            public void onError(MCSocialException exception) {
                callback.onError(MCSGooglePlus.this, exception);
            }
        });
    }

    @Override
    public void postOnWall(MCSPost post, PostOnWallCallback callback) {
        // Only logs a warning and never calls the callback, so callers waiting on it get no
        // result.
        MCSLog.w("MCSGooglePlus.postOnWall does nothing!");
    }

    @Override
    public void postOnWallDialog(MCSPost post, PostOnWallCallback callback) {
        // A null userId means no recipients are set, so the share dialog lets the user pick the
        // audience.
        postOnUserWall(post, null, callback);
    }

    @Override
    public void sendInvite(final MCSInvite invite, final InviteCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
            @Override
            public void execute(GoogleApiClient client) {
                final Activity activity = MCSLifecycle.currentActivity();
                final PlusShare.Builder builder = new PlusShare.Builder(activity);
                // The invite's data string serves as both the JOIN_ME call-to-action target and
                // the content URL, so it must parse as a URI.
                builder.addCallToAction("JOIN_ME", Uri.parse(invite.data), "");
                builder.setContentUrl(Uri.parse(invite.data));
                if (invite.message != null) {
                    builder.setText(invite.message);
                }
                // Recipients are set only when the invite lists user ids; those ids are copied to
                // the invited list before the dialog opens, so they are recorded even though the
                // user can edit recipients in the share dialog.
                if (invite.userIdsToInvite() != null) {
                    List<Person> recipients = new ArrayList<Person>(invite.userIdsToInvite().size());
                    for (String userId : invite.userIdsToInvite()) {
                        recipients.add(PlusShare.createPerson(userId, "_"));
                    }
                    builder.setRecipients(Plus.PeopleApi.getCurrentPerson(client), recipients);
                    invite.setInvitedUserIds(invite.userIdsToInvite());
                }
                startInviteActivity(invite, activity, callback, builder.getIntent());
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED || result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(MCSGooglePlus.this, new MCSNotLoggedInException());
                } else {
                    callback.onError(MCSGooglePlus.this, new MCSGoogleConnectionException(result));
                }
            }

            @Override
            public void onError(MCSocialException exception) {
                callback.onError(MCSGooglePlus.this, exception);
            }
        });
    }

    @Override
    public int socialId() {
        // Network identifier stamped onto posts, invites and auth info produced by this class.
        return 6;
    }
}
