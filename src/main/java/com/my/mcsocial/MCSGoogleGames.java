/*
 * Adapts Google Play Games to the MCSocial interface by running each request that reaches the
 * service through one shared MCSGoogleQueue built from a GoogleApiClient builder. A request wraps
 * its work in a queue operation: execute receives the client and reports the outcome, while
 * onConnectionFailed and onError map failures onto the caller's callback. The queue is given a
 * fresh builder when the current activity changes and when login gets an account name, and the
 * remembered name is reused for later builders. Logout sets a volatile flag that makes
 * isLoggedInAsync answer false until sign-out finishes. The synchronous getAuthInfo and isLoggedIn
 * return fixed values, and their async forms hold the real checks.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;

import java.util.List;

public class MCSGoogleGames extends MCSocial {

    /**
     * Request code passed to startResolutionForResult in login and matched by the activity-result
     * listener registered there; results with any other request code are ignored by that listener.
     */
    private static final int RESOLUTION_REQUEST = 12354;
    /**
     * Lazily created singleton; it stays null while MCSGooglePlus.isEnabled() is false.
     */
    private static MCSGoogleGames mInstance;
    private MCSGoogleGamesLeaderboards mLeaderboards;
    private MCSGoogleGamesAchievements mAchievements;
    /**
     * Used only by isLoggedInAsync, to deliver an answer without going through the queue while a
     * logout is pending.
     */
    private final MCSUiThreadHelper mUiThread = new MCSUiThreadHelper(getAppContext(), this);
    /**
     * The single queue, also handed to the leaderboards and achievements helpers so that they all
     * use the same client; it is re-initialized on login with an account name and on every
     * activity change.
     */
    private final MCSGoogleQueue mQueue = new MCSGoogleQueue();
    /**
     * True from the call to logout() until the sign-out result arrives or the sign-out operation
     * fails; it is written from queue and result callbacks and read by isLoggedInAsync, hence
     * volatile.
     */
    private volatile boolean mLoggingOut;

    /**
     * Account name last given to login; while it is null, builders use the default account.
     */
    private String mAccountName;

    /**
     * Only instance() calls this. The first builder uses the current activity, falling back to the
     * application context when there is none, and the default account. The listener registered
     * here keeps later clients bound to the current activity.
     */
    private MCSGoogleGames() {
        mQueue.init(createApiClientBuilder(MCSLifecycle.currentActivity(), null));
        MCSLifecycle.registerListener(new ActivityListener());
    }

    /**
     * Returns an unconnected builder requesting the Games API and games scope with the connecting
     * popup switched off. A null or empty account name both fall through to useDefaultAccount, so
     * login("") behaves like login(null) here.
     */
    static GoogleApiClient.Builder createApiClientBuilder(Context activityContext, String accountName) {
        Context context = activityContext != null ? activityContext : getAppContext();
        // Google Play Games API without the connecting popup
        Games.GamesOptions gamesOptions = Games.GamesOptions.builder().setShowConnectingPopup(false).build();
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context)
                .addApi(Games.API, gamesOptions)
                .addScope(Games.SCOPE_GAMES);
        if (accountName != null && accountName.length() > 0) {
            builder.setAccountName(accountName);
        } else {
            builder.useDefaultAccount();
        }
        return builder;
    }

    /**
     * Инстанс Google Play Games
     * @return
     */
    public static synchronized MCSGoogleGames instance() {
        // The method is synchronized, so concurrent first calls create one instance. It returns
        // null while Google Plus support is disabled, so callers must check for null.
        if (mInstance == null && MCSGooglePlus.isEnabled()) {
            mInstance = new MCSGoogleGames();
        }
        return mInstance;
    }

    /**
     * Отчеты о достижениях в Google Play Games
     * @return
     */
    public MCSGoogleGamesAchievements achievements() {
        // Created on first call and cached; it shares mQueue, so its requests use the same client
        // and the same login state.
        if (mAchievements == null) {
            mAchievements = new MCSGoogleGamesAchievements(mQueue);
        }
        return mAchievements;
    }

    @Override
    public MCSAuthInfo getAuthInfo() {
        // No token can be returned synchronously, because obtaining it needs a blocking call on a
        // background operation.
        return null; // use getAuthInfoAsync instead
    }

    /**
     * Получить токен авторизации
     * @param callback
     */
    public void getAuthInfoAsync(final MCSGooglePlus.GetAuthInfoCallback callback) {
        // run within background
        mQueue.add(new MCSGoogleQueue.GoogleBackgroundOperation() {

            @Override
            public void execute(final GoogleApiClient apiClient, Handler handler) {
                try {
                    // GoogleAuthUtil.getToken blocks, which is why this is a background operation.
                    // The result is posted back through the handler.
                    final String accessToken = GoogleAuthUtil.getToken(
                            MCSocial.getAppContext(),
                            Games.getCurrentAccountName(apiClient),
                            "oauth2:https://www.googleapis.com/auth/games");
                    // run within ui thread
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.onResult(new MCSAuthInfo(socialId(), accessToken, null, 0L));
                        }

                    });
                } catch (Exception e) {
                    // Any exception, including a missing account name, ends in null, also on the
                    // UI thread.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.onResult(null);
                        }

                    });
                }
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                // Unlike execute, which posts its result through the handler, connection failures
                // and queue errors call back directly with null.
                callback.onResult(null);
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onResult(null);
            }

        });
    }

    @Override
    public void getCurrentUser(final UserCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient apiClient) {
                // The current player is read synchronously from the client; a null player becomes
                // an error with code -1.
                Player player = Games.Players.getCurrentPlayer(apiClient);
                if (player != null) {
                    MCSGoogleGamesUser user = MCSGoogleGamesUser.fromPlayer(player);
                    // Сначала уведомляем логику игры
                    callback.onSuccess(MCSGoogleGames.this, user);
                    // Затем отсылаем данные в трекер
                    MCSocialTracker.instance().sendUserInfo(MCSGoogleGames.this, user);
                } else {
                    callback.onError(MCSGoogleGames.this, new MCSocialException(
                            -1,
                            "Не удалось получить текущего пользователя"));
                }
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                // SIGN_IN_REQUIRED and RESOLUTION_REQUIRED are reported as MCSNotLoggedInException
                // so the caller can start a login; any other code is wrapped together with its
                // ConnectionResult.
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(MCSGoogleGames.this, new MCSNotLoggedInException());
                } else {
                    callback.onError(MCSGoogleGames.this, new MCSGoogleConnectionException(result));
                }
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(MCSGoogleGames.this, e);
            }

        });
    }

    @Override
    public void getFriendsIds(UserIdsCallback callback) {
        // Logs a warning only, and the callback is never invoked.
        MCSLog.w("MCSGoogleGames.getFriendsIds does nothing!");
    }

    @Override
    public void getUser(final String id, final UserCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient apiClient) {
                // The load is asynchronous; the caller's callback runs later from the result
                // callback below.
                PendingResult<Players.LoadPlayersResult> pendingResult = Games.Players.loadPlayer(apiClient, id);
                pendingResult.setResultCallback(new ResultCallback<Players.LoadPlayersResult>() {

                    @Override
                    public void onResult(Players.LoadPlayersResult loadPlayersResult) {
                        boolean isSuccess = false;
                        PlayerBuffer playerBuffer = loadPlayersResult.getPlayers();
                        if (playerBuffer != null) {
                            // Success needs exactly one player: zero or several players, or a null
                            // buffer, end in MCSNotFoundException carrying the requested id. The
                            // user is built by fromPlayer before the buffer is closed.
                            if (playerBuffer.getCount() == 1) {
                                Player player = playerBuffer.get(0);
                                if (player != null) {
                                    isSuccess = true;
                                    callback.onSuccess(MCSGoogleGames.this, MCSGoogleGamesUser.fromPlayer(player));
                                }
                            }
                            playerBuffer.close();
                        }
                        if (!isSuccess) {
                            callback.onError(MCSGoogleGames.this, new MCSNotFoundException("user", id));
                        }
                    }

                });
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(MCSGoogleGames.this, new MCSNotLoggedInException());
                } else {
                    callback.onError(MCSGoogleGames.this, new MCSGoogleConnectionException(result));
                }
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(MCSGoogleGames.this, e);
            }

        });
    }

    @Override
    public void getUsers(List<String> ids, UserListCallback callback) {
        // Logs a warning only, and the callback is never invoked.
        MCSLog.w("MCSGoogleGames.getUsers does nothing!");
    }

    @Override
    public boolean isLoggedIn() {
        // Использовать isLoggedInAsync
        return false;
    }

    /**
     * Проверить, выполнен ли вход в Google Play Games
     * @param callback
     */
    public void isLoggedInAsync(final MCSGooglePlus.IsLoggedInCallback callback) {
        // While a logout is pending, the answer is false without a queued operation, posted
        // through the UI thread helper.
        if (mLoggingOut) {
            // выход ещё не завершён
            mUiThread.invokeCustom(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(false);
                }
            });
        } else {
            mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
                @Override
                public void execute(GoogleApiClient apiClient) {
                    // Any non-null current account name counts as logged in.
                    String account = Games.getCurrentAccountName(apiClient);
                    callback.onResult(account != null);
                }

                @Override
                public void onConnectionFailed(ConnectionResult result) {
                    callback.onResult(false);
                }

                @Override
                public void onError(MCSocialException e) {
                    callback.onResult(false);
                }
            });
        }
    }

    /**
     * Таблицы лидеров из Google Play Games
     * @return
     */
    public MCSGoogleGamesLeaderboards leaderboards() {
        // Created on first call and cached; it shares mQueue with the other helpers.
        if (mLeaderboards == null) {
            mLeaderboards = new MCSGoogleGamesLeaderboards(mQueue);
        }
        return mLeaderboards;
    }

    @Override
    public void login(LoginCallback callback) {
        String[] accountList = MCSGoogleAccount.getAvailableAccounts();
        // Имя аккаунта передаём, только если он единственный
        String accountName = accountList.length == 1 ? accountList[0] : null;
        login(accountName, callback);
    }

    public void login(String accountName, final LoginCallback callback) {
        // A null or empty name leaves mAccountName and the current client unchanged. Otherwise the
        // name is remembered for later activity changes and the queue gets a new builder bound to
        // the current activity before the operation is added.
        if (accountName != null && accountName.length() > 0) {
            // Recreate api client with the given account name
            mAccountName = accountName;
            mQueue.init(createApiClientBuilder(MCSLifecycle.currentActivity(), accountName));
        }

        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient client) {
                // Success is reported as soon as the queued operation executes, and only then is
                // the login tracked.
                callback.onSuccess(MCSGoogleGames.this);
                MCSocialTracker.instance().trackLogin(MCSGoogleGames.this);
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                // A failure that carries a resolution hands control to an activity-result flow
                // whose outcome reaches the listener below; without one, the failure is reported
                // as MCSGoogleConnectionException.
                if (result.hasResolution()) {
                    try {
                        // If startResolutionForResult throws, the error is reported and no result
                        // listener is registered.
                        result.startResolutionForResult(MCSLifecycle.currentActivity(), RESOLUTION_REQUEST);
                    } catch (IntentSender.SendIntentException e) {
                        callback.onError(MCSGoogleGames.this, new MCSocialException(e));
                        return;
                    }

                    // The listener is registered only after the resolution has started, and it
                    // unregisters itself on the first result with RESOLUTION_REQUEST. RESULT_OK
                    // reconnects the queue's client, then reports and tracks success; any other
                    // result code becomes MCSUserCancelException.
                    MCSLifecycle.registerResultListener(new MCSLifecycle.ActivityResultListener() {

                        @Override
                        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                            if (requestCode == RESOLUTION_REQUEST) {
                                MCSLifecycle.unregisterResultListener(this);
                                if (resultCode == Activity.RESULT_OK) {
                                    mQueue.connectApiClient();
                                    callback.onSuccess(MCSGoogleGames.this);
                                    MCSocialTracker.instance().trackLogin(MCSGoogleGames.this);
                                } else {
                                    callback.onError(MCSGoogleGames.this, new MCSUserCancelException());
                                }
                            }
                        }

                    });
                } else {
                    callback.onError(MCSGoogleGames.this, new MCSGoogleConnectionException(result));
                }
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(MCSGoogleGames.this, e);
            }

        });
    }

    @Override
    public void logout() {
        // Set before queuing, so isLoggedInAsync already answers false before the sign-out runs.
        mLoggingOut = true;

        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(final GoogleApiClient apiClient) {
                // The queue is stopped before sign-out is requested; the client itself is
                // disconnected only once the sign-out result arrives.
                mQueue.stop();
                PendingResult<Status> pendingResult = Games.signOut(apiClient);
                pendingResult.setResultCallback(new ResultCallback<Status>() {

                    @Override
                    public void onResult(Status status) {
                        if (status.isSuccess()) {
                            MCSLog.i("Successfully logout from Google Play Games");
                        } else {
                            MCSLog.error("Fail to logout from Google Play Games");
                        }
                        // Disconnect and clearing the flag happen whether sign-out succeeded or
                        // failed; only the log line differs.
                        apiClient.disconnect();
                        mLoggingOut = false;
                    }

                });
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                // A connection failure is taken to mean the user is already signed out. Every path
                // of this operation clears mLoggingOut, so isLoggedInAsync goes back to asking the
                // queue.
                MCSLog.i("Already logged out from Google Play Games");
                mLoggingOut = false;
            }

            @Override
            public void onError(MCSocialException e) {
                MCSLog.error("Fail to logout from Google Play Games", e);
                mLoggingOut = false;
            }

        });
    }

    @Override
    public void postOnUserWall(MCSPost post, String userId, PostOnWallCallback callback) {
        // Logs a warning only, and the callback is never invoked.
        MCSLog.w("MCSGoogleGames.postOnUserWall does nothing!");
    }

    @Override
    public void postOnWall(MCSPost post, PostOnWallCallback callback) {
        // Logs a warning only, and the callback is never invoked.
        MCSLog.w("MCSGoogleGames.postOnWall does nothing!");
    }

    @Override
    public void postOnWallDialog(MCSPost post, PostOnWallCallback callback) {
        // Logs a warning only, and the callback is never invoked.
        MCSLog.w("MCSGoogleGames.postOnWallDialog does nothing!");
    }

    @Override
    public void sendInvite(MCSInvite invite, InviteCallback callback) {
        // Logs a warning only, and the callback is never invoked.
        MCSLog.w("MCSGoogleGames.sendInvite does nothing!");
    }

    @Override
    public int socialId() {
        // Fixed identifier of this network, also placed into the MCSAuthInfo built by
        // getAuthInfoAsync.
        return 7;
    }

    /**
     * Registered once by the constructor, so clients follow whichever activity is current for the
     * lifetime of the singleton.
     */
    private final class ActivityListener implements MCSLifecycle.ActivityListener {

        @Override
        public void onActivityChanged(Activity currentActivity) {
            // A new activity gets a fresh client bound to it with the account given to login, if
            // any. A null activity disconnects the client.
            if (currentActivity != null) {
                mQueue.init(createApiClientBuilder(currentActivity, mAccountName));
            } else {
                mQueue.disconnectApiClient();
            }
        }

    }

}
