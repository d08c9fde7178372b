// Stand-in for the Facebook SDK 3.x (a sign-in service, not to be had here): a user's session with the app. Signing in opens LoginActivity for a result, where the
// user allows the app or cancels; the token is kept by the caching strategy.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {
    static final int LOGIN_REQUEST_CODE = 64206;
    private static Session sActiveSession;

    private final SharedPreferencesTokenCachingStrategy mCache;
    private final List<StatusCallback> mCallbacks = new CopyOnWriteArrayList<StatusCallback>();
    private SessionState mState;
    private String mToken = "";
    private long mExpires = Long.MIN_VALUE;
    private List<String> mPermissions = new ArrayList<String>();
    private NewPermissionsRequest mPendingPermissions;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        final Activity mActivity;
        StatusCallback mCallback;
        List<String> mPermissions = new ArrayList<String>();

        public OpenRequest(Activity activity) {
            mActivity = activity;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }

        /**
         * The behavior is ignored and sign-in always opens LoginActivity, while the SDK uses it to
         * choose between the Facebook app and a web dialog.
         */
        public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            mPermissions = permissions;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        final Activity mActivity;
        final List<String> mPermissions;
        StatusCallback mCallback;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            mActivity = activity;
            mPermissions = permissions;
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }
    }

    public static class Builder {
        private final Context mContext;
        private SharedPreferencesTokenCachingStrategy mCache;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * The id is dropped, while the SDK uses it to identify the app at sign-in.
         */
        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Builder setTokenCachingStrategy(SharedPreferencesTokenCachingStrategy cache) {
            mCache = cache;
            return this;
        }

        public Session build() {
            return new Session(mCache != null ? mCache : new SharedPreferencesTokenCachingStrategy(mContext));
        }
    }

    private Session(SharedPreferencesTokenCachingStrategy cache) {
        mCache = cache;
        String token = cache.token();
        if (token != null && cache.expires() > System.currentTimeMillis() && Graph.get().isValid(token)) {
            mToken = token;
            mExpires = cache.expires();
            mPermissions = cache.permissions();
            mState = SessionState.CREATED_TOKEN_LOADED;
        } else {
            mState = SessionState.CREATED;
        }
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public SessionState getState() {
        return mState;
    }

    public boolean isOpened() {
        return mState.isOpened();
    }

    public boolean isClosed() {
        return mState.isClosed();
    }

    public String getAccessToken() {
        return mToken;
    }

    public Date getExpirationDate() {
        return new Date(mExpires);
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(mPermissions);
    }

    public void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    private void setState(SessionState state, Exception exception) {
        mState = state;
        for (StatusCallback callback : mCallbacks) {
            callback.call(this, state, exception);
        }
    }

    private static Intent loginIntent(Activity activity, List<String> permissions) {
        return new Intent(activity, LoginActivity.class)
                .putStringArrayListExtra(LoginActivity.EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
    }

    /** Without a request, a session whose token was loaded opens at once. */
    public void openForRead(OpenRequest request) {
        if (request == null) {
            if (mState == SessionState.CREATED_TOKEN_LOADED) mState = SessionState.OPENED;
            return;
        }
        if (request.mCallback != null) mCallbacks.add(request.mCallback);
        setState(SessionState.OPENING, null);
        request.mActivity.startActivityForResult(loginIntent(request.mActivity, request.mPermissions), LOGIN_REQUEST_CODE);
    }

    /**
     * No state check is made here, while the SDK throws when the session is not open or another
     * permissions request is still pending.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        mPendingPermissions = request;
        request.mActivity.startActivityForResult(loginIntent(request.mActivity, request.mPermissions), LOGIN_REQUEST_CODE);
    }

    /** Takes LoginActivity's answer; false for any other activity's result. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE) return false;
        boolean allowed = resultCode == Activity.RESULT_OK && data != null;
        NewPermissionsRequest pending = mPendingPermissions;
        mPendingPermissions = null;
        if (pending != null) {
            Exception exception = null;
            if (allowed) {
                Graph.get().grant(mToken, pending.mPermissions);
                mPermissions.addAll(pending.mPermissions);
                mCache.save(mToken, mExpires, mPermissions);
                mState = SessionState.OPENED_TOKEN_UPDATED;
            } else {
                exception = new FacebookOperationCanceledException("User canceled the permissions request");
            }
            if (pending.mCallback != null) pending.mCallback.call(this, mState, exception);
        } else if (allowed) {
            mToken = data.getStringExtra(LoginActivity.EXTRA_TOKEN);
            mExpires = data.getLongExtra(LoginActivity.EXTRA_EXPIRES, 0);
            mPermissions = data.getStringArrayListExtra(LoginActivity.EXTRA_PERMISSIONS);
            mCache.save(mToken, mExpires, mPermissions);
            setState(SessionState.OPENED, null);
        } else {
            setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("User canceled log in"));
        }
        return true;
    }

    public void close() {
        if (!mState.isClosed()) setState(SessionState.CLOSED, null);
    }

    public void closeAndClearTokenInformation() {
        Graph.get().revoke(mToken);
        mCache.clear();
        mToken = "";
        mPermissions = new ArrayList<String>();
        close();
    }
}
