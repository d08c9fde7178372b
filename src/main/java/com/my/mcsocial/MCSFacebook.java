/*
 * Wraps the Facebook Android SDK session and Graph API behind the MCSocial interface. A lazily
 * created singleton, configured beforehand through setParams or the XML ExternalSDK reader, keeps
 * an active Session whose token is cached in shared preferences and reopened on construction.
 * Login, the extra publish permission and the web dialogs use the current activity, and
 * ActivityResultListener forwards activity results to the active session. Graph requests built
 * here go through executeRequestUiIfNeeded so they start on the main thread, and their callbacks
 * turn Facebook errors into MCSocialException subclasses. getFriendsIds fills the mFriends cache
 * that getUsers reads, and logout clears it.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MCSFacebook extends MCSocial {

    /**
     * Application id from setParams or the AppId attribute; isEnabled, and therefore instance(),
     * stays off until it is non-empty, and every session built by createNewSession uses it.
     */
    private static String APP_ID;
    /**
     * Extra login permissions placed before public_profile and user_friends by
     * getLoginPermissions; null means only those two are requested.
     */
    private static String[] APP_ADDITIONAL_PERMISSIONS;
    /**
     * Singleton built by instance(); it stays null while no app id is configured.
     */
    private static MCSFacebook mInstance;
    /**
     * Runs error callbacks and custom runnables on the main thread.
     */
    private final MCSUiThreadHelper mUiThread;
    /**
     * Application context, not an activity, used to build sessions and the token cache.
     */
    private Context mContext;

    // данные друзей, формируется при вызове getFriendsIds
    // необходимо для работы getUsers
    // если данные друзей будут нужны до обращения к getFriendsIds
    // то нужно поменять их на использование getUser
    private Map<String, MCSUser> mFriends;

    /**
     * Private so that only instance() creates it; MCSocial must already hold the application
     * context, and any active session is replaced by a fresh one built from APP_ID.
     */
    private MCSFacebook() {
        MCSLog.v("Facebook instance created");
        mContext = MCSocial.getAppContext();
        mUiThread = new MCSUiThreadHelper(mContext, this);
        Session session = createNewSession();
        // A token found in the shared-preferences cache leaves the new session in
        // CREATED_TOKEN_LOADED; opening it here with no request reuses that token, so isLoggedIn
        // can become true without a login call.
        if (session.getState() == SessionState.CREATED_TOKEN_LOADED) {
            // Открываем сессию, если токен загружен из кэша.
            session.openForRead(null);
        }
    }

    /**
     * Closes the previous active session, then builds a session for APP_ID with a
     * shared-preferences token cache and makes it the active one; the caller gets that same
     * session back.
     */
    private Session createNewSession() {
        // закрываем старую сессию, если она открыта
        Session currentSession = Session.getActiveSession();
        if (currentSession == null || currentSession.isClosed() == false) {
            if (currentSession != null)
                currentSession.close();
        }
        // создаем новую сессию
        Session session = new Session.Builder(mContext).setApplicationId(APP_ID)
                .setTokenCachingStrategy(new SharedPreferencesTokenCachingStrategy(mContext)).build();
        Session.setActiveSession(session);
        return session;
    }

    /**
     * Starts the request asynchronously from the main thread: directly when already on it,
     * otherwise by posting through mUiThread, so callers on any thread can use it.
     */
    private void executeRequestUiIfNeeded(final Request request) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
            request.executeAsync();
        else
            mUiThread.invokeCustom(new Runnable() {
                @Override
                public void run() {
                    request.executeAsync();
                }
            });
    }

    /**
     * Asks for publish_actions and sends the request only if the session comes back opened. A
     * failure with an exception is reported, with a cancel mapped to MCSUserCancelException; a
     * non-open state without an exception is also reported as a cancel.
     */
    private void executeRequestWithPublishPermission(final Request request, final ErrorCallback callback) {
        // Uses whatever activity MCSLifecycle reports as current at call time to show the
        // permission screen.
        Session.NewPermissionsRequest publishRequest = new Session.NewPermissionsRequest(
                MCSLifecycle.currentActivity(), Arrays.asList(new String[]{"publish_actions"}));
        publishRequest.setCallback(new Session.StatusCallback() {

            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (session != null && session.isOpened())
                    request.executeAsync();
                else if (exception != null) {
                    MCSocialException ex;
                    if (exception instanceof FacebookOperationCanceledException)
                        ex = new MCSUserCancelException(exception);
                    else
                        ex = new MCSocialException(exception);
                    callback.onError(MCSFacebook.this, ex);
                } else callback.onError(MCSFacebook.this, new MCSUserCancelException());
            }

        });
        // The listener is registered before the permission request starts, so the result of the
        // activity it opens reaches the active session.
        MCSLifecycle.registerResultListener(new ActivityResultListener());
        Session.getActiveSession().requestNewPublishPermissions(publishRequest);
    }

    /**
     * Looks up each requested id in the friend cache and keeps the request order, skipping unknown
     * ids; for example ids [a, x] with only a cached give [a]. With no cache loaded the result is
     * empty.
     */
    private List<MCSUser> getCachedFriends(List<String> ids) {
        List<MCSUser> res = new ArrayList<MCSUser>(ids.size());
        if (mFriends != null) {
            for (String id : ids) {
                if (mFriends.containsKey(id)) res.add(mFriends.get(id));
            }
        }
        return res;
    }

    /**
     * Encodes the bitmap as PNG into a byte array; PNG is lossless, so the quality value 100 has
     * no effect. This encoding is the work that postOnWall moves to a background thread.
     */
    private static byte[] getImageBytes(Bitmap image) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Builds a new mutable list on each call: additional permissions first, then the two defaults,
     * so [email] gives [email, public_profile, user_friends]. Duplicates are not removed.
     */
    static List<String> getLoginPermissions() {
        List<String> permissions;
        if (APP_ADDITIONAL_PERMISSIONS != null)
            permissions = new ArrayList<String>(Arrays.asList(APP_ADDITIONAL_PERMISSIONS));
        else permissions = new ArrayList<String>(2);
        permissions.add("public_profile");
        permissions.add("user_friends");
        return permissions;
    }

    /**
     * Copies only non-null post fields. A bitmap goes in as PNG bytes under photo, and to is added
     * only for a target user, so one bundle serves both the feed dialog and the /me/feed request.
     */
    private static Bundle getPostParameters(MCSPost post, String to) {
        Bundle params = new Bundle();
        if (post.message != null) params.putString("message", post.message);
        if (post.name != null) params.putString("name", post.name);
        if (post.caption != null) params.putString("caption", post.caption);
        if (post.description != null) params.putString("description", post.description);
        if (post.link != null) params.putString("link", post.link);
        if (post.imageURL != null) params.putString("picture", post.imageURL);
        if (post.image != null) params.putByteArray("photo", getImageBytes(post.image));
        if (to != null) params.putString("to", to);
        return params;
    }

    /**
     * A photo upload to /me/photos carries only the message and the PNG bytes under picture; every
     * other post field is left out.
     */
    private Request getPostWithImageRequest(Session session, MCSPost post, Request.Callback callback) {
        Bundle params = new Bundle();
        if (post.message != null) params.putString("message", post.message);
        if (post.image != null) params.putByteArray("picture", getImageBytes(post.image));
        return new Request(session, "/me/photos", params, HttpMethod.POST, callback);
    }

    /**
     * Feed post to /me/feed with all post fields and no target user.
     */
    private Request getPostWithUrlRequest(Session session, MCSPost post, Request.Callback callback) {
        Bundle params = getPostParameters(post, null);
        return new Request(session, "/me/feed", params, HttpMethod.POST, callback);
    }

    /**
     * Synchronized lazy creation; returns null while isEnabled is false, so the configuration must
     * be set before the first call.
     */
    public static synchronized MCSFacebook instance() {
        if (mInstance == null && MCSFacebook.isEnabled()) mInstance = new MCSFacebook();
        return mInstance;
    }

    /**
     * Reports Open Graph validation and login errors through mUiThread instead of calling the
     * callback directly.
     */
    private void invokeOpenGraphErrorUIIfNeeded(final OpenGraphCallback callback, final MCSocialException ex) {
        mUiThread.invokeCustom(new Runnable() {

            @Override
            public void run() {
                callback.onError(ex);
            }

        });
    }

    /**
     * True only for a non-null, non-empty app id.
     */
    static boolean isEnabled() {
        return APP_ID != null && APP_ID.length() > 0;
    }

    /**
     * The dialog result names recipients under to[0], to[1] and so on; reading stops at the first
     * missing index, so keys to[0] and to[1] give two ids and a bundle without to[0] gives an
     * empty list.
     */
    private static List<String> parseInvitedUserIds(Bundle bundle) {
        String key = "to";
        List<String> ids = new ArrayList<String>();
        String id;
        while ((id = bundle.getString(key + "[" + ids.size() + "]")) != null)
            ids.add(id);
        return ids;
    }

    /**
     * additionalPermissions must be non-null because its length is read for the copy; the copy
     * keeps later changes to the caller's array out of the login permissions.
     */
    public static void setParams(String appId, String[] additionalPermissions) {
        MCSLog.v("MCSFacebook.setParams('%s', %s)", appId, additionalPermissions);
        APP_ID = appId;
        APP_ADDITIONAL_PERMISSIONS = Arrays.copyOf(additionalPermissions, additionalPermissions.length);
    }

    /**
     * Возвращает данные авторизации.
     * @return MCSAuthInfo или null, если нет активной сессии.
     */
    @Override
    public MCSAuthInfo getAuthInfo() {
        MCSAuthInfo authInfo = null;
        // Returns auth info for any active session, opened or not.
        if (Session.getActiveSession() != null) {
            String token = Session.getActiveSession().getAccessToken();
            // The expiration date is turned from milliseconds into whole seconds; for example
            // 1500999 ms becomes 1500.
            long expirationTime = Session.getActiveSession().getExpirationDate().getTime() / 1000;
            authInfo = new MCSAuthInfo(socialId(), token, null, expirationTime);
        }
        return authInfo;
    }

    @Override
    public void getCurrentUser(final UserCallback callback) {
        // The not-logged-in error goes through mUiThread, while request outcomes arrive from the
        // request callback.
        if (isLoggedIn() == false) mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
        else {
            Request request = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {

                @Override
                public void onCompleted(GraphUser user, Response response) {
                    FacebookRequestError error = response.getError();
                    if (error != null) callback.onError(MCSFacebook.this, MCSocialException.fromFacebook(error));
                    else if (user != null) {
                        MCSFbUser result = MCSFbUser.fromGraphUser(user);
                        callback.onSuccess(MCSFacebook.this, result);
                        // The tracker is told only after the caller has its result.
                        MCSocialTracker.instance().sendUserInfo(MCSFacebook.this, result);
                    }
                }

            });
            executeRequestUiIfNeeded(request);
        }
    }

    /**
     * Асинхронно возвращает идентификаторы друзей пользователя.
     * Загруженные друзья кэшируются для функции getUsers.
     * @param callback - обратный вызов.
     */
    @Override
    public void getFriendsIds(final UserIdsCallback callback) {
        // The cache is dropped first, so a getUsers call made while this request is pending does
        // not read the old friends; it starts a load of its own instead.
        mFriends = null;
        if (isLoggedIn() == false) mUiThread.invokeUserIdsError(callback, new MCSNotLoggedInException());
        else {
            Request request = Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {

                @Override
                public void onCompleted(List<GraphUser> friends, Response response) {
                    FacebookRequestError error = response.getError();
                    if (error != null) callback.onError(MCSFacebook.this, MCSocialException.fromFacebook(error));
                    else if (friends != null) {
                        List<String> ids = new ArrayList<String>(friends.size());
                        // Hashtable because the cache is written on the request callback thread
                        // and read from whatever thread calls getUsers; a duplicate id keeps the
                        // last user.
                        // The cache is shown to getUsers only once it is full.
                        Hashtable<String, MCSUser> cache = new Hashtable<String, MCSUser>();
                        for (GraphUser friend : friends) {
                            MCSUser fbUser = MCSFbUser.fromGraphUser(friend);
                            cache.put(fbUser.userId(), fbUser);
                            ids.add(fbUser.userId());
                        }
                        mFriends = cache;
                        callback.onSuccess(MCSFacebook.this, ids);
                        // The friend count is sent to the tracker after the caller's callback.
                        MCSocialTracker.instance().sendFriends(MCSFacebook.this, ids.size(), null);
                    }
                }

            });
            Bundle params = new Bundle();
            // Requests these profile fields so the cached MCSFbUser objects already carry them
            // when getUsers returns them, with no per-user request.
            params.putString("fields", "name, first_name, last_name, middle_name, gender, birthday, location");
            request.setParameters(params);
            executeRequestUiIfNeeded(request);
        }
    }

    @Override
    public void getUser(final String userId, final UserCallback callback) {
        if (isLoggedIn() == false) mUiThread.invokeUserError(callback, new MCSNotLoggedInException());
        else {
            Request.Callback requestCallback = new Request.Callback() {

                @Override
                public void onCompleted(Response response) {
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        // A 400 status with error code 100 is reported as MCSNotFoundException for
                        // userId; any other error is converted by fromFacebook.
                        if (error.getRequestStatusCode() == 400 && error.getErrorCode() == 100)
                            callback.onError(MCSFacebook.this, new MCSNotFoundException("user", userId));
                        else callback.onError(MCSFacebook.this, MCSocialException.fromFacebook(error));
                    } else if (response.getGraphObject() != null) {
                        GraphUser result = null;
                        try {
                            // The cast and the conversion can throw inside the SDK callback, so
                            // any failure is caught and passed to the callback as an
                            // MCSocialException.
                            result = response.getGraphObject().cast(GraphUser.class);
                            callback.onSuccess(MCSFacebook.this, MCSFbUser.fromGraphUser(result));
                        } catch (Exception ex) {
                            MCSLog.error("Fail to cast GraphObject to GraphUser inside getUser()", ex);
                            callback.onError(MCSFacebook.this, 
                                    new MCSocialException("Не удалось получить пользователя", ex));
                        }
                    }
                }

            };
            // GET-запрос без параметров
            Request request = new Request(Session.getActiveSession(), "/" + userId, null, HttpMethod.GET, requestCallback);
            executeRequestUiIfNeeded(request);
        }
    }

    /**
     * Функция асинхронно возвращает набор пользователей из списка друзей.<br>
     * Если список друзей ещё не загружен, он предварительно загружается через <b>getFriendsIds</b>.
     * @param userIds - идентификаторы пользователей, которых необходимо вернуть.
     * @param callback - обратный вызов.
     */
    @Override
    public void getUsers(final List<String> userIds, final UserListCallback callback) {
        // Served from the cache when it exists; otherwise friends are loaded first and the
        // requested ids are then filtered. In both cases, ids that are not friends are left out of
        // the result without an error.
        if (isLoggedIn() == false) mUiThread.invokeUserListError(callback, new MCSNotLoggedInException());
        else if (mFriends != null) {
            List<MCSUser> res = getCachedFriends(userIds);
            // Only the cached path is routed through mUiThread; the loading path calls the
            // callback from the friend request's callback.
            mUiThread.invokeUserListSuccess(callback, res);
        } else getFriendsIds(new MCSocial.UserIdsCallback() {

            @Override
            public void onError(MCSocial socialInstance, MCSocialException exception) {
                callback.onError(socialInstance, exception);
            }

            @Override
            public void onSuccess(MCSocial socialInstance, List<String> friendIds) {
                List<MCSUser> users = getCachedFriends(userIds);
                callback.onSuccess(socialInstance, users);
            }

        });        
    }

    /**
     * Возвращает <b>true</b>, если пользователь уже авторизован с помощью MCSocial.login().<br>
     * @return true, если пользователь авторизован.
     */
    @Override
    public boolean isLoggedIn() {
        // An active session that holds a cached token but has not been opened does not count as
        // logged in.
        Session session = Session.getActiveSession();
        return session != null && session.isOpened();
    }

    /**
     * Пользователь вводит имя и пароль и разрешает доступ к информации.
     * @param callback - обратный вызов.
     */
    @Override
    public void login(final LoginCallback callback) {
        // An already-open session succeeds at once, on the calling thread.
        if (isLoggedIn() == true) callback.onSuccess(this);
        else {
            Session session;
            // если сессия только создана, то используем ее
            if (Session.getActiveSession().getState() != SessionState.CREATED)
                session = createNewSession();
            else session = Session.getActiveSession();
            // Only a session still in CREATED is opened with the login UI; the result listener is
            // registered first so the login activity's result reaches the session.
            if (session.getState() == SessionState.CREATED) {
                MCSLifecycle.registerResultListener(new ActivityResultListener());
                // The status callback can fire several times; it removes itself once the session
                // opens or fails, and intermediate states without an exception are ignored.
                session.openForRead(new Session.OpenRequest(MCSLifecycle.currentActivity()).setCallback(new Session.StatusCallback() {

                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        if (state.isOpened() == true) {
                            session.removeCallback(this);
                            callback.onSuccess(MCSFacebook.this);
                        } else if (exception != null) {
                            session.removeCallback(this);
                            MCSocialException exc;
                            if (exception instanceof FacebookOperationCanceledException)
                                exc = new MCSUserCancelException(exception);
                            else exc = new MCSocialException(exception);
                            callback.onError(MCSFacebook.this, exc);
                        }
                    }

                }).setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK).setPermissions(getLoginPermissions()));
            }
        }
    }

    /**
     * Пользователь выходит из приложения.
     * Если активной сессии нет, то данный метод ничего не делает.
     */
    @Override
    public void logout() {
        Session currentSession = Session.getActiveSession();
        if (currentSession != null) {
            // Closes the session and removes its token, and also clears the shared-preferences
            // cache so no later session picks up the old token; the friend cache is dropped with
            // it.
            currentSession.closeAndClearTokenInformation();
            new SharedPreferencesTokenCachingStrategy(mContext).clear();
            mFriends = null;
        }
    }

    /**
     * Написать сообщение пользователю на его стене.
     * При необходимости работы с UI, метод сам переключается в главный поток.
     * Публикация выполняется через диалог Facebook.
     * @param post - сообщение, которое необходимо отправить.
     * @param toUserId - идентификатор пользователя, на стену которого нужно отправить сообщение.
     * @param callback - обратный вызов.
     */
    @Override
    public void postOnUserWall(final MCSPost post, String toUserId, final PostOnWallCallback callback) {
        if (isLoggedIn() == false) mUiThread.invokePostError(callback, new MCSNotLoggedInException());
        else {
            // The same bundle as the Graph feed post; with a null toUserId no to parameter is
            // added, which is how postOnWallDialog reuses this method.
            final Bundle params = getPostParameters(post, toUserId);
            final WebDialog.FeedDialogBuilder builder = (WebDialog.FeedDialogBuilder) new WebDialog.FeedDialogBuilder(
                    MCSLifecycle.currentActivity(), Session.getActiveSession(), params)
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                        @Override
                        public void onComplete(Bundle values, FacebookException exception) {
                            if (exception == null) {
                                // A completed dialog that returns no post_id is treated as a user
                                // cancel.
                                final String postId = values.getString("post_id");
                                if (postId != null) {
                                    post.setId(postId);
                                    post.setSocialId(MCSFacebook.this.socialId());
                                    callback.onSuccess(MCSFacebook.this, post);
                                    MCSocialTracker.instance().trackPost(MCSFacebook.this, post);
                                } else callback.onError(MCSFacebook.this, new MCSUserCancelException());
                            } else {
                                MCSocialException mcsException;
                                if (exception instanceof FacebookOperationCanceledException)
                                    mcsException = new MCSUserCancelException(exception);
                                else mcsException = new MCSocialException("Не удалось отправить пост. Возможно возникли проблемы с сетью.", exception);
                                callback.onError(MCSFacebook.this, mcsException);
                            }
                        }

                    });
            // The bundle and builder are prepared on the calling thread, including the PNG
            // encoding, while building and showing the dialog happens on the main thread.
            mUiThread.invokeCustom(new Runnable() {

                @Override
                public void run() {
                    builder.build().show();
                }

            });
        }
    }

    /**
     * Отправляет пост на стену пользователя без диалога.
     * При отсутствии права publish_actions оно запрашивается перед отправкой.
     * @param post - сообщение, которое необходимо отправить.
     * @param callback - обратный вызов.
     */
    @Override
    public void postOnWall(final MCSPost post, final PostOnWallCallback callback) {
        if (isLoggedIn() == false) mUiThread.invokePostError(callback, new MCSNotLoggedInException());
        else {
            // On success, the id of the new Graph object is stored on the post, together with this
            // network's id, before the post is tracked.
            final Request.Callback requestCallback = new Request.Callback() {

                @Override
                public void onCompleted(Response response) {
                    FacebookRequestError error = response.getError();
                    if (error != null) callback.onError(MCSFacebook.this, MCSocialException.fromFacebook(error));
                    else if (response.getGraphObject() != null) {
                        post.setId((String) response.getGraphObject().getProperty("id"));
                        post.setSocialId(MCSFacebook.this.socialId());
                        callback.onSuccess(MCSFacebook.this, post);
                        MCSocialTracker.instance().trackPost(MCSFacebook.this, post);
                    }
                }

            };
            // запрос готовится в фоновом потоке, так как изображение кодируется в PNG
            MCSThreadUtil.invokeInBackground(new Runnable() {

                @Override
                public void run() {
                    Request request;
                    // The endpoint depends on whether a bitmap is present: photo upload or feed
                    // post.
                    if (post.image != null)
                        request = getPostWithImageRequest(Session.getActiveSession(), post, requestCallback);
                    else request = getPostWithUrlRequest(Session.getActiveSession(), post, requestCallback);
                    // Without publish_actions the permission request comes first, and the prepared
                    // request runs only if the session is opened again afterwards.
                    if (Session.getActiveSession().getPermissions().contains("publish_actions"))
                        executeRequestUiIfNeeded(request);
                    else executeRequestWithPublishPermission(request, callback);
                }

            });
        }
    }

    /**
     * Отправка поста через диалог. Позволяет пользователю вводить собственный текст.
     * При необходимости работы с UI, метод сам переключается в главный поток.
     * @param post - сообщение, которое необходимо отправить.
     * @param callback - обратный вызов.
     */
    @Override
    public void postOnWallDialog(final MCSPost post, final PostOnWallCallback callback) {
        // A null target user keeps the to parameter out of the feed dialog.
        postOnUserWall(post, null, callback);
    }

    /**
     * Публикует действие Open Graph.
     * @param openGraphRequest — сведения о запросе: пространство имен, действие и параметры.
     * @param callback — обратный вызов.
     */
    public void publishOpenGraphTimeline(final MCSOpenGraphRequest openGraphRequest, final OpenGraphCallback callback) {
        // Checks namespace, then action, then login, and reports only the first problem found.
        if (openGraphRequest.namespace == null || openGraphRequest.namespace.length() == 0)
            invokeOpenGraphErrorUIIfNeeded(callback, new MCSIncompleteDataException(
                    MCSOpenGraphRequest.class.getSimpleName(), "namespace"));
        else if (openGraphRequest.action == null || openGraphRequest.action.length() == 0)
            invokeOpenGraphErrorUIIfNeeded(callback, new MCSIncompleteDataException(
                    MCSOpenGraphRequest.class.getSimpleName(), "action"));
        else if (isLoggedIn() == false)
            invokeOpenGraphErrorUIIfNeeded(callback, new MCSNotLoggedInException());
        else {
            Bundle postParams = new Bundle();
            // Each Open Graph parameter is sent as a string; params must be non-null because it is
            // iterated directly.
            for (Map.Entry<String, String> entry : openGraphRequest.params.entrySet())
                postParams.putString(entry.getKey(), entry.getValue());
            // The Graph path joins namespace and action; for example namespace game with action
            // beat gives me/game:beat.
            String appNamespace = String.format("me/%s:%s", openGraphRequest.namespace, openGraphRequest.action);
            Request request = new Request(Session.getActiveSession(), appNamespace, postParams, HttpMethod.POST,
                    new Request.Callback() {

                        @Override
                        public void onCompleted(Response response) {
                            FacebookRequestError error = response.getError();
                            // Request results reach the callback from the request callback, not
                            // through mUiThread as the validation errors do.
                            if (error != null) callback.onError(MCSocialException.fromFacebook(error));
                            else {
                                // The id of the created action is written back into the request
                                // object that the caller passed in.
                                openGraphRequest.requestId = (String) response.getGraphObject().getProperty("id");
                                callback.onSuccess(openGraphRequest);
                            }
                        }

                    });
            executeRequestUiIfNeeded(request);
        }
    }

    /**
     * Отправляет приглашение выбранным пользователям.
     * При необходимости работы с UI, метод сам переключается в главный поток.
     * Приглашение представляет собой Dialog в котором пользователь может выбрать друзей.
     * Параметр <b>frictionless</b> передается, если заданы пользователи для приглашения.
     * @param invite - данные приглашения.
     * @param callback - обратный вызов.
     */
    @Override
    public void sendInvite(final MCSInvite invite, final InviteCallback callback) {
        // The message is required and is checked before login.
        if (invite.message == null || invite.message.length() == 0)
            mUiThread.invokeInviteError(callback, new MCSIncompleteDataException(
                    MCSInvite.class.getSimpleName(), "message"));
        else if (isLoggedIn() == false)
            mUiThread.invokeInviteError(callback, new MCSNotLoggedInException());
        else {
            Bundle params = new Bundle();
            params.putString("message", invite.message);
            if (invite.data != null) params.putString("data", invite.data);
            // Recipients are sent as one comma-separated string, and frictionless is sent only
            // when explicit recipients are present.
            if (invite.userIdsToInvite() != null && invite.userIdsToInvite().size() > 0) {
                params.putString("to", MCSUtils.listToString(invite.userIdsToInvite(), ","));
                params.putString("frictionless", invite.frictionless ? "1" : "0");
            }
            final WebDialog.RequestsDialogBuilder builder = (WebDialog.RequestsDialogBuilder) new WebDialog.RequestsDialogBuilder(
                    MCSLifecycle.currentActivity(), Session.getActiveSession(), params)
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                        @Override
                        public void onComplete(Bundle values, FacebookException error) {
                            if (error != null) {
                                if (error instanceof FacebookOperationCanceledException)
                                    callback.onError(MCSFacebook.this, new MCSUserCancelException(error));
                                else callback.onError(MCSFacebook.this, new MCSocialException("Ошибка сети", error));
                            } else {
                                // A request id under request marks a sent invitation, and
                                // recipients are read from the to[i] keys; a result with no
                                // request id is treated as a user cancel.
                                String invitationId = values.getString("request");
                                if (invitationId != null) {
                                    invite.setInviteId(invitationId);
                                    invite.setInvitedUserIds(parseInvitedUserIds(values));
                                    invite.setSocialId(MCSFacebook.this.socialId());
                                    callback.onSuccess(MCSFacebook.this, invite);
                                    MCSocialTracker.instance().trackInvite(MCSFacebook.this, invite);
                                } else callback.onError(MCSFacebook.this, new MCSUserCancelException());
                            }
                        }

                    });
            mUiThread.invokeCustom(new Runnable() {

                @Override
                public void run() {
                    builder.build().show();    
                }

            });
        }
    }

    /**
     * Возвращает идентификатор соцсети Facebook.
     */
    @Override
    public int socialId() {
        // Fixed identifier that tags auth info, posts and invites as coming from this class.
        return 1;
    }
    
    /**
     * Callback функция для Open Graph
     */
    public interface OpenGraphCallback {

        /**
         * Вызывается, когда не удалось выполнить действие
         * @param exception — информация об ошибке
         */
        void onError(MCSocialException exception);

        /**
         * Вызывается, если публикация выполнена успешно
         * @param openGraph — выполненный запрос Open Graph
         */
        void onSuccess(MCSOpenGraphRequest openGraph);

    }
    
    /**
     * Forwards activity results to the active session and unregisters itself once the session
     * accepts one; login and the permission request each register a new instance before starting.
     */
    private static final class ActivityResultListener implements MCSLifecycle.ActivityResultListener {

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            boolean result = Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
            if (result == true) MCSLifecycle.unregisterResultListener(this);
        }

    }
    
    static class ExternalSDK implements MCSConfig.ExternalSDK {

        @Override
        public String getSdkName() {
            return "Facebook";
        }

        @Override
        public void readSettings(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
            String name = getSdkName();
            // The parser must sit on a start tag named Facebook. AppId and AdditionalPermissions
            // set the static configuration, and other attributes are ignored.
            xmlParser.require(XmlPullParser.START_TAG, null, name);
            int count = xmlParser.getAttributeCount();
            for (int i = 0; i < count; ++i) {
                String key = xmlParser.getAttributeName(i);
                String value = xmlParser.getAttributeValue(i);
                if ("AppId".equals(key))
                    APP_ID = value;
                if ("AdditionalPermissions".equals(key))
                    APP_ADDITIONAL_PERMISSIONS = value.split(",");
            }
            // The element must be empty: the next tag has to be its end tag, otherwise require
            // throws.
            xmlParser.nextTag();
            xmlParser.require(XmlPullParser.END_TAG, null, name);
        }
        
    }
}
