/*
 * Defines the contract each social network implements: sign-in state, user and friend lookups,
 * wall posts and invites. Each operation reports back through a callback interface, and all of
 * them share onError through ErrorCallback. The static part keeps the application context and
 * loads network settings through MCSConfig. init must run first, since getAppContext returns null
 * until then.
 */
package com.my.mcsocial;

import android.content.Context;

import java.util.List;

/**
 * Базовый класс социальной сети: вход и выход, пользователи, друзья, посты и приглашения.
 * Перед использованием приложение передаёт контекст через {@link #init(Context)}.
 */
public abstract class MCSocial {

    private static Context mAppContext;

    /**
     * Gives the SDK the application context and reads the networks' settings from the shipped XML.
     */
    public static void init(Context context) {
        // Keeps the application context rather than the one passed in, so no activity is held.
        // Calling init again replaces the context and reloads the config.
        mAppContext = context.getApplicationContext();
        MCSConfig.instance().load(mAppContext);
    }

    static Context getAppContext() {
        return mAppContext;
    }

    public abstract void login(LoginCallback callback);

    public abstract void logout();

    public abstract boolean isLoggedIn();

    public abstract MCSAuthInfo getAuthInfo();

    public abstract void getCurrentUser(UserCallback callback);

    public abstract void getUser(String userId, UserCallback callback);

    public abstract void getUsers(List<String> userIds, UserListCallback callback);

    public abstract void getFriendsIds(UserIdsCallback callback);

    public abstract void postOnWall(MCSPost post, PostOnWallCallback callback);

    public abstract void postOnUserWall(MCSPost post, String userId, PostOnWallCallback callback);

    public abstract void postOnWallDialog(MCSPost post, PostOnWallCallback callback);

    public abstract void sendInvite(MCSInvite invite, InviteCallback callback);

    /** Идентификатор соцсети, которым помечаются посты, приглашения и данные авторизации. */
    public abstract int socialId();

    /**
     * Every callback extends this, so one error handler signature serves all operations, and the
     * MCSocial argument tells which network answered.
     */
    public interface ErrorCallback {
        void onError(MCSocial social, MCSocialException exception);
    }

    public interface LoginCallback extends ErrorCallback {
        void onSuccess(MCSocial social);
    }

    public interface UserCallback extends ErrorCallback {
        void onSuccess(MCSocial social, MCSUser user);
    }

    public interface UserListCallback extends ErrorCallback {
        void onSuccess(MCSocial social, List<MCSUser> users);
    }

    public interface UserIdsCallback extends ErrorCallback {
        void onSuccess(MCSocial social, List<String> userIds);
    }

    public interface PostOnWallCallback extends ErrorCallback {
        void onSuccess(MCSocial social, MCSPost post);
    }

    public interface InviteCallback extends ErrorCallback {
        void onSuccess(MCSocial social, MCSInvite invite);
    }
}
