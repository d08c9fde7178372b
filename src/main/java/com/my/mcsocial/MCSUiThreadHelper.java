/*
 * Delivers results of the social-network calls to the app's callbacks on the main thread. Each
 * method wraps one callback call in a Runnable and posts it to a Handler bound to the main looper,
 * so callers on worker threads can report back without switching threads themselves. The methods
 * come in error and success pairs, one pair per callback type, and every delivery passes the
 * MCSocial given at construction as the first argument.
 */
package com.my.mcsocial;

import android.content.Context;
import android.os.Handler;

import java.util.List;

class MCSUiThreadHelper {


    private final Handler mMainHandler;
    private final MCSocial mSocial;

    MCSUiThreadHelper(Context context, MCSocial social){
        // Binding to the main looper, not the caller's, is what makes every posted task run on the
        // main thread whatever thread calls the invoke methods.
        mMainHandler = new Handler(context.getMainLooper());
        mSocial = social;
    }



    /**
     * Posted tasks run later, in the order posted, so each invoke method returns before its
     * callback fires and a callback never runs inside the caller's stack.
     */
    void invokeCustom(Runnable runnable){
        mMainHandler.post( runnable );
    }

    /**
     * Parameters are final because the anonymous Runnable captures them; they are read only when
     * the task runs on the main thread.
     */
    void invokeInviteError(final MCSocial.InviteCallback callback, final MCSocialException exception){
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(mSocial, exception);
            }
        });
    }

    void invokeInviteSuccess(final MCSocial.InviteCallback callback, final MCSInvite invite){
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess( mSocial, invite );
            }
        });
    }




    void invokeLoginError(final MCSocial.LoginCallback callback, final MCSocialException exception){
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError( mSocial, exception );
            }
        });
    }

    void invokeLoginSuccess(final MCSocial.LoginCallback callback){
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess( mSocial );
            }
        });
    }





    void invokePostError(final MCSocial.PostOnWallCallback callback, final MCSocialException exception){
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError( mSocial, exception );
            }
        });
    }

    void invokePostSuccess(final MCSocial.PostOnWallCallback callback, final MCSPost post){
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess( mSocial, post );
            }
        });
    }







    void invokeUserError(final MCSocial.UserCallback callback, final MCSocialException exception){
        mMainHandler.post( new Runnable() {
            @Override
            public void run() {
                callback.onError( mSocial, exception );
            }
        });
    }

    void invokeUserSuccess(final MCSocial.UserCallback callback, final MCSUser user){
        mMainHandler.post( new Runnable() {
            @Override
            public void run() {
                callback.onSuccess( mSocial, user );
            }
        });
    }




    void invokeUserIdsError(final MCSocial.UserIdsCallback callback, final MCSocialException exception){
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError( mSocial, exception );
            }
        });
    }

    /**
     * The list reference is handed to the callback as is, so the caller should not change it after
     * this call, since the callback reads it later.
     */
    void invokeUserIdsSuccess(final MCSocial.UserIdsCallback callback, final List<String> friendIds){
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess( mSocial, friendIds );
            }
        });
    }




    void invokeUserListError(final MCSocial.UserListCallback callback, final MCSocialException exception){
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError( mSocial, exception );
            }
        });
    }

    void invokeUserListSuccess(final MCSocial.UserListCallback callback, final List<MCSUser> friends){
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess( mSocial, friends );
            }
        });
    }
}
