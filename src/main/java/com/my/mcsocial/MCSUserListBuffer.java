package com.my.mcsocial;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the users that several part requests return and answers the callback once: with all
 * users when every part has arrived, or with the first error.
 */
class MCSUserListBuffer {
    private final MCSocial.UserListCallback mCallback;
    private final MCSUiThreadHelper mUiThread;
    private final List<MCSUser> mUsers = new ArrayList<MCSUser>();
    private int mPartsLeft;
    private boolean mAnswered;

    MCSUserListBuffer(int parts, MCSocial.UserListCallback callback, MCSUiThreadHelper uiThread) {
        mCallback = callback;
        mUiThread = uiThread;
        mPartsLeft = parts;
        // With no parts the callback gets an empty list right from the constructor, as no addUsers
        // call will come.
        if (parts == 0) {
            mAnswered = true;
            mUiThread.invokeUserListSuccess(mCallback, mUsers);
        }
    }

    synchronized void addUsers(List<? extends MCSUser> users) {
        // After the single answer, late parts and errors are dropped, so the callback never fires
        // twice.
        if (mAnswered) return;
        mUsers.addAll(users);
        if (--mPartsLeft == 0) {
            mAnswered = true;
            // The list itself is passed, in arrival order; mAnswered stops any later addition to
            // it.
            mUiThread.invokeUserListSuccess(mCallback, mUsers);
        }
    }

    synchronized void onError(MCSocialException exception) {
        if (mAnswered) return;
        mAnswered = true;
        mUiThread.invokeUserListError(mCallback, exception);
    }
}
