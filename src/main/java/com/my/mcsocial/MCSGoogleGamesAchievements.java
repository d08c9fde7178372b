/*
 * Wraps Google Play Games achievements: loading the list, incrementing, revealing, setting steps,
 * unlocking and opening the built-in achievements screen. Each method adds an operation to the
 * queue it shares with MCSGoogleGames, so it runs with the same client and login state. Inside
 * execute a PendingResult is requested and its result callback maps the returned status onto the
 * caller's callback. Connection failures with SIGN_IN_REQUIRED or RESOLUTION_REQUIRED become
 * MCSNotLoggedInException and all others MCSGoogleConnectionException. The overloads taking an
 * MCSAchievement only pass on its achievementId.
 */
package com.my.mcsocial;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import java.util.ArrayList;
import java.util.List;

/**
 * The constructor is package-private; MCSGoogleGames.achievements() creates and caches a single
 * instance bound to its queue.
 */
public class MCSGoogleGamesAchievements {

    /**
     * Borrowed from MCSGoogleGames; this class only adds operations to it and never re-initializes
     * or stops it.
     */
    private final MCSGoogleQueue mQueue;

    MCSGoogleGamesAchievements(MCSGoogleQueue queue) {
        mQueue = queue;
    }

    /**
     * Получить список ачивок
     * @param forceReload
     * @param callback
     */
    public void getList(final boolean forceReload, final AchievementListCallback callback) {
        // forceReload is passed unchanged to Games.Achievements.load.
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient apiClient) {
                PendingResult<Achievements.LoadAchievementsResult> pendingResult = 
                        Games.Achievements.load(apiClient, forceReload);
                pendingResult.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {

                    @Override
                    public void onResult(Achievements.LoadAchievementsResult loadAchievementsResult) {
                        // Only the status decides success. A failed status becomes an error with
                        // code -1 and a fixed message, without the status details.
                        if (loadAchievementsResult.getStatus().isSuccess()) {
                            AchievementBuffer buffer = loadAchievementsResult.getAchievements();
                            // Sized to the buffer count, and filled in buffer index order, so the
                            // list keeps the order the service returned.
                            List<MCSAchievement> list = new ArrayList<MCSAchievement>(buffer.getCount());
                            for (int i = 0; i < buffer.getCount(); i++) {
                                Achievement achievement = buffer.get(i);
                                list.add(new MCSAchievement(achievement));
                            }
                            callback.onSuccess(list);
                        } else {
                            callback.onError(new MCSocialException(-1,
                                                                   "Не удалось получить ачивки"));
                        }
                    }

                });
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                // SIGN_IN_REQUIRED and RESOLUTION_REQUIRED map to MCSNotLoggedInException so the
                // caller can start a login; other codes keep the ConnectionResult.
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(new MCSNotLoggedInException());
                } else {
                    callback.onError(new MCSGoogleConnectionException(result));
                }
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(e);
            }

        });
    }

    /**
     * Delegates with the achievement's id; steps are passed unchanged.
     */
    public void increment(MCSAchievement achievement, int steps, final AchievementCallback callback) {
        increment(achievement.achievementId(), steps, callback);
    }

    /**
     * steps is passed unchanged to incrementImmediate, and both outcomes report the requested
     * achievementId back to the caller.
     */
    public void increment(final String achievementId, final int steps, final AchievementCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient apiClient) {
                PendingResult<Achievements.UpdateAchievementResult> pendingResult =
                        Games.Achievements.incrementImmediate(apiClient, achievementId, steps);
                pendingResult.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {

                    @Override
                    public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                        // A successful status and status code 5 are both taken as success; any
                        // other status becomes an error with code -1.
                        if (updateAchievementResult.getStatus().isSuccess() ||
                                updateAchievementResult.getStatus().getStatusCode() == 5) {
                            // Success is reported only after the id in the result has been
                            // compared with the requested one.
                            if (updateAchievementResult.getAchievementId().equals(achievementId)) {
                                callback.onSuccess(achievementId);
                            }
                        } else {
                            callback.onError(achievementId, new MCSocialException(-1,
                                                                                  "Не удалось увеличить значение многоэтапной ачивки"));
                        }
                    }

                });
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                // Same mapping as the other operations, with the requested id added so the caller
                // can tell which request failed.
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(achievementId, new MCSNotLoggedInException());
                } else {
                    callback.onError(achievementId, new MCSGoogleConnectionException(result));
                }
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(achievementId, e);
            }

        });
    }

    /**
     * Delegates with the achievement's id.
     */
    public void reveal(MCSAchievement achievement, AchievementCallback callback) {
        reveal(achievement.achievementId(), callback);
    }

    /**
     * Asks the service to make the achievement visible to the player, with the same status
     * handling as increment.
     */
    public void reveal(final String achievementId, final AchievementCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient apiClient) {
                PendingResult<Achievements.UpdateAchievementResult> pendingResult =
                        Games.Achievements.revealImmediate(apiClient, achievementId);
                pendingResult.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {

                    @Override
                    public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                        // Status code 5 is accepted as success here as well, the same as in
                        // increment, setSteps and unlock.
                        if (updateAchievementResult.getStatus().isSuccess() ||
                                updateAchievementResult.getStatus().getStatusCode() == 5) {
                            if (updateAchievementResult.getAchievementId().equals(achievementId)) {
                                callback.onSuccess(achievementId);
                            }
                        } else {
                            callback.onError(achievementId, new MCSocialException(-1,
                                                                                  "Не удалось ачивку сделать видимой для игрока"));
                        }
                    }

                });
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(achievementId, new MCSNotLoggedInException());
                } else {
                    callback.onError(achievementId, new MCSGoogleConnectionException(result));
                }
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(achievementId, e);
            }

        });
    }

    public void setSteps(MCSAchievement achievement, int steps, AchievementCallback callback) {
        setSteps(achievement.achievementId(), steps, callback);
    }

    /**
     * steps is passed unchanged to setStepsImmediate; the result handling is the same as for
     * increment.
     */
    public void setSteps(final String achievementId, final int steps, final AchievementCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient apiClient) {
                PendingResult<Achievements.UpdateAchievementResult> pendingResult =
                        Games.Achievements.setStepsImmediate(apiClient, achievementId, steps);
                pendingResult.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {

                    @Override
                    public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                        if (updateAchievementResult.getStatus().isSuccess() ||
                                updateAchievementResult.getStatus().getStatusCode() == 5) {
                            if (updateAchievementResult.getAchievementId().equals(achievementId)) {
                                callback.onSuccess(achievementId);
                            }
                        } else {
                            callback.onError(achievementId, new MCSocialException(-1,
                                                                                  "Не удалось установить значение многоэтапной ачивки"));
                        }
                    }

                });
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(achievementId, new MCSNotLoggedInException());
                } else {
                    callback.onError(achievementId, new MCSGoogleConnectionException(result));
                }
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(achievementId, e);
            }

        });
    }

    /**
     * Показать диалоговое окно со всеми ачивками
     * общение с диалоговым окном происходит через активность игры
     * @param callback
     */
    public void showAll(final ShowAchievementsCallback callback) {
        // The callback has only onError, so opening the screen is never confirmed; errors come
        // only from connection failures or the queue.
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient apiClient) {
                // Without a current activity nothing is opened and no callback fires.
                Activity activity = MCSLifecycle.currentActivity();
                if (activity != null) {
                    // Launched from the game's activity with startActivityForResult, so the
                    // screen's result goes to that activity and not to this class.
                    activity.startActivityForResult(Games.Achievements.getAchievementsIntent(apiClient), 1);
                }
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(new MCSNotLoggedInException());
                } else {
                    callback.onError(new MCSGoogleConnectionException(result));
                }
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(e);
            }

        });
    }

    /**
     * Delegates with the achievement's id.
     */
    public void unlock(MCSAchievement achievement, AchievementCallback callback) {
        unlock(achievement.achievementId(), callback);
    }

    /**
     * Unlocks with unlockImmediate and reports success or failure with the requested id, using the
     * same status handling as the other update methods.
     */
    public void unlock(final String achievementId, final AchievementCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {

            @Override
            public void execute(GoogleApiClient apiClient) {
                PendingResult<Achievements.UpdateAchievementResult> pendingResult =
                        Games.Achievements.unlockImmediate(apiClient, achievementId);
                pendingResult.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {

                    @Override
                    public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                        if (updateAchievementResult.getStatus().isSuccess() ||
                                updateAchievementResult.getStatus().getStatusCode() == 5) {
                            if (updateAchievementResult.getAchievementId().equals(achievementId)) {
                                callback.onSuccess(achievementId);
                            }
                        } else {
                            callback.onError(achievementId, new MCSocialException(-1,
                                                                                  "Не удалось разблокировать ачивку"));
                        }
                    }

                });
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(achievementId, new MCSNotLoggedInException());
                } else {
                    callback.onError(achievementId, new MCSGoogleConnectionException(result));
                }
            }

            @Override
            public void onError(MCSocialException e) {
                callback.onError(achievementId, e);
            }

        });
    }

    /**
     * Receives the whole converted list from getList, or a single error.
     */
    public interface AchievementListCallback {

        void onSuccess(List<MCSAchievement> achievements);

        void onError(MCSocialException e);

    }

    /**
     * Both methods carry the achievement id, so one callback object can serve several requests.
     */
    public interface AchievementCallback {

        void onSuccess(String achievementId);

        void onError(String achievementId, MCSocialException e);

    }

    /**
     * Only failures are reported for showAll.
     */
    public interface ShowAchievementsCallback {

        void onError(MCSocialException e);

    }

}
