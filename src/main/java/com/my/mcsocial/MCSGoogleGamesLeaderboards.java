package com.my.mcsocial;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps Google Play Games leaderboard calls. Every operation is queued and reports to a
 * caller-supplied callback with the leaderboard ID involved; the int constants match the values
 * the Games API expects for time span, collection and paging direction.
 */
public class MCSGoogleGamesLeaderboards
{
    /** Social collection type. */
    public static final int COLLECTION_SOCIAL = 1;

    /** Public collection type. */
    public static final int COLLECTION_PUBLIC = 0;

    /** Next page direction for scores. */
    public static final int PAGE_DIRECTION_NEXT = 0;

    /** Previous page direction for scores. */
    public static final int PAGE_DIRECTION_PREV = 1;

    /** All time leaderboard period. */
    public static final int TIME_SPAN_ALL_TIME = 2;

    /** Daily leaderboard period. */
    public static final int TIME_SPAN_DAILY = 0;

    /** Weekly leaderboard period. */
    public static final int TIME_SPAN_WEEKLY = 1;

    /**
     * Every public operation goes through this queue; this class never holds a client of its own.
     */
    private final MCSGoogleQueue mQueue;

    /**
     * Package-private, so instances are created only inside this package with a shared queue.
     */
    MCSGoogleGamesLeaderboards(MCSGoogleQueue queue)
    {
        mQueue = queue;
    }

    //==============================================================================================
    // Public interface
    //==============================================================================================

    /**
     * Gets current player score.
     * @param leaderboard The MCSLeaderboard instance.
     * @param timeSpan The time span to be used to load scores.
     * @param collection The collection type to be used to load scores.
     * @param callback The callback for receiving information.
     */
    public void getCurrentPlayerScore(@NonNull MCSLeaderboard leaderboard,
                                      final int timeSpan,
                                      final int collection,
                                      @NonNull final GetScoreCallback callback)
    {
        // This overload only unwraps the ID; the delegated method does all the work.
        getCurrentPlayerScore(leaderboard.leaderboardId(), timeSpan, collection, callback);
    }

    /**
     * Gets current player score.
     * @param leaderboardId ID of the leaderboard where object of interest is placed.
     * @param timeSpan The time span to be used to load scores.
     * @param collection The collection type to be used to load scores.
     * @param callback The callback for receiving information.
     */
    public void getCurrentPlayerScore(@NonNull final String leaderboardId,
                                      final int timeSpan,
                                      final int collection,
                                      @NonNull final GetScoreCallback callback)
    {
        // The request is queued rather than made at once; the queue supplies a GoogleApiClient to
        // execute or, if it cannot connect, calls onConnectionFailed or onError, so each request
        // ends in exactly one of these paths.
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation()
        {
            @Override
            public void execute(GoogleApiClient client)
            {
                // timeSpan takes one of the TIME_SPAN_* constants and collection one of the
                // COLLECTION_* constants; both are passed straight to the service without checks.
                Games.Leaderboards.loadCurrentPlayerLeaderboardScore(client, leaderboardId,
                        timeSpan, collection).setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>()
                {
                    @Override
                    public void onResult(@NonNull Leaderboards.LoadPlayerScoreResult result)
                    {
                        if (result.getStatus().isSuccess())
                        {
                            LeaderboardScore score = result.getScore();
                            // The score is wrapped together with the requested leaderboardId, not
                            // an ID read back from the result.
                            callback.onSuccess(new MCSLeaderboardScore(score, leaderboardId));
                        }
                        else
                        {
                            // A failed status is reported with code -1 and the service status code
                            // is dropped, unlike the score-list methods, which forward it.
                            callback.onError(leaderboardId, new MCSocialException(
                                    -1,
                                    "Не удалось получить результат текущего игрока в рейтинге"
                            ));
                        }
                    }
                });
            }

            @Override
            public void onConnectionFailed(ConnectionResult result)
            {
                // SIGN_IN_REQUIRED and RESOLUTION_REQUIRED both mean the user must act before the
                // call can succeed, so both map to MCSNotLoggedInException; every other connection
                // error keeps its ConnectionResult inside MCSGoogleConnectionException. Each
                // operation in this class repeats the same mapping.
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED)
                {
                    callback.onError(leaderboardId, new MCSNotLoggedInException());
                }
                else
                {
                    callback.onError(leaderboardId, new MCSGoogleConnectionException(result));
                }
            }

            // Errors the queue raises itself, before the client is reached, are passed through
            // with this request's leaderboard ID.
            @Override
            public void onError(MCSocialException e)
            {
                callback.onError(leaderboardId, e);
            }
        });
    }

    /**
     * Gets the list of all configured leaderboards for this application.
     * @param forceReload If true, this call will clear any locally cached data and attempt to
     * fetch the latest data
     * from the server. Use this parameter only when necessary.
     * @param callback The callback for receiving information.
     */
    public void getList(final boolean forceReload, @NonNull final LeaderboardListCallback callback)
    {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation()
        {
            @Override
            public void execute(GoogleApiClient client)
            {
                // When forceReload is true, the local cache is cleared and the metadata is fetched
                // from the server again.
                Games.Leaderboards.loadLeaderboardMetadata(client, forceReload).
                        setResultCallback(new ResultCallback<Leaderboards.LeaderboardMetadataResult>()
                        {
                            @Override
                            public void onResult(@NonNull Leaderboards.LeaderboardMetadataResult result)
                            {
                                if (result.getStatus().isSuccess())
                                {
                                    LeaderboardBuffer leaderboardsBuffer = result.getLeaderboards();
                                    // The list is sized from the buffer count, and each
                                    // Leaderboard is wrapped in an MCSLeaderboard inside the loop
                                    // while the buffer is in use. An empty buffer yields an empty
                                    // list and still goes to onSuccess.
                                    List<MCSLeaderboard> list = new ArrayList<>(leaderboardsBuffer
                                            .getCount());
                                    for (int i = 0; i < leaderboardsBuffer.getCount(); ++i)
                                    {
                                        Leaderboard leaderboard = leaderboardsBuffer.get(i);
                                        MCSLeaderboard mcsLeaderboard = new MCSLeaderboard(leaderboard);
                                        list.add(mcsLeaderboard);
                                    }
                                    callback.onSuccess(list);
                                }
                                else
                                {
                                    // Code -1 here, too, discards the service status code.
                                    callback.onError(new MCSocialException(-1,
                                            "Не удалось получить список рейтингов игроков"));
                                }
                            }
                        });
            }

            @Override
            public void onConnectionFailed(ConnectionResult result)
            {
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED)
                {
                    callback.onError(new MCSNotLoggedInException());
                }
                else
                {
                    callback.onError(new MCSGoogleConnectionException(result));
                }
            }

            @Override
            public void onError(MCSocialException e)
            {
                callback.onError(e);
            }
        });
    }

    /**
     * Gets additional results if they are available.
     * @param previousResult The previous result;
     * @param maxResult The maximum number of results to return;
     * @param pageDirection The direction to go.
     * @param callback The callback for receiving information.
     */
    public void getMoreScores(@NonNull final MCSLeaderboardScoreList previousResult,
                              final int maxResult,
                              final int pageDirection,
                              @NonNull final GetScoreListCallback callback)
    {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation()
        {
            @Override
            public void execute(GoogleApiClient client)
            {
                // Paging continues from previousResult.buffer(), so that buffer must still be
                // usable when the queued operation runs; the direction is PAGE_DIRECTION_NEXT or
                // PAGE_DIRECTION_PREV.
                Games.Leaderboards.loadMoreScores(client, previousResult.buffer(), maxResult,
                        pageDirection).setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>()
                {
                    @Override
                    public void onResult(@NonNull Leaderboards.LoadScoresResult result)
                    {
                        if (result.getStatus().isSuccess())
                        {
                            Leaderboard leaderboard = result.getLeaderboard();
                            // When the returned leaderboard ID differs from the requested one,
                            // neither onSuccess nor onError is called, so the caller gets no
                            // callback for this request.
                            if (leaderboard.getLeaderboardId().equals(previousResult.leaderboardId()))
                            {
                                // The new list keeps the leaderboard ID of previousResult, so
                                // further pages can be requested by passing this result back into
                                // getMoreScores.
                                callback.onSuccess(new MCSLeaderboardScoreList(previousResult
                                        .leaderboardId(), result.getScores()));
                            }
                        }
                        else
                        {
                            // The score-loading methods pass the service status code on to the
                            // caller, while the other operations in this class report -1.
                            callback.onError(previousResult.leaderboardId(),
                                    new MCSocialException(result.getStatus().getStatusCode(),
                                    "Не удалось загрузить результаты игроков"));
                        }
                    }
                });
            }

            @Override
            public void onConnectionFailed(ConnectionResult result)
            {
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED)
                {
                    callback.onError(previousResult.leaderboardId(), new MCSNotLoggedInException());
                }
                else
                {
                    callback.onError(previousResult.leaderboardId(),
                            new MCSGoogleConnectionException(result));
                }
            }

            @Override
            public void onError(MCSocialException e)
            {
                callback.onError(previousResult.leaderboardId(), e);
            }
        });
    }

    /**
     * Loads scores for leaderboard centered on the player's score. The scores loaded may be
     * cached data.
     * @param leaderboard The MCSLeaderboard instance.
     * @param timeSpan The time span to be used to load scores.
     * @param collection The collection type to be used to load scores.
     * @param maxResult The maximum number of results to return.
     * @param forceReload If true, this call will clear any locally cached data and attempt to
     * fetch the latest data
     * from the server. Use this parameter only when necessary.
     * @param callback The callback for receiving information.
     */
    public void getPlayerCenteredScores(@NonNull MCSLeaderboard leaderboard,
                                        final int timeSpan,
                                        final int collection,
                                        final int maxResult,
                                        final boolean forceReload,
                                        @NonNull final GetScoreListCallback callback)
    {
        // Delegates by ID, so both overloads behave the same.
        getPlayerCenteredScores(leaderboard.leaderboardId(), timeSpan, collection, maxResult,
                forceReload, callback);
    }

    /**
     * Loads scores for leaderboard centered on the player's score. The scores loaded may be
     * cached data.
     * @param leaderboardId ID of the leaderboard where object of interest is placed.
     * @param timeSpan The time span to be used to load scores.
     * @param collection The collection type to be used to load scores.
     * @param maxResult The maximum number of results to return.
     * @param forceReload If true, this call will clear any locally cached data and attempt to
     * fetch the latest data
     * from the server. Use this parameter only when necessary.
     * @param callback The callback for receiving information.
     */
    public void getPlayerCenteredScores(@NonNull final String leaderboardId,
                                        final int timeSpan,
                                        final int collection,
                                        final int maxResult,
                                        final boolean forceReload,
                                        @NonNull final GetScoreListCallback callback)
    {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation()
        {
            @Override
            public void execute(GoogleApiClient client)
            {
                Games.Leaderboards.loadPlayerCenteredScores(client, leaderboardId, timeSpan,
                        collection, maxResult, forceReload).
                        setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>()
                        {
                            @Override
                            public void onResult(@NonNull Leaderboards.LoadScoresResult result)
                            {
                                if (result.getStatus().isSuccess())
                                {
                                    Leaderboard leaderboard = result.getLeaderboard();
                                    // When the returned leaderboard ID differs from leaderboardId,
                                    // the callback is never invoked: a successful status with a
                                    // mismatched leaderboard produces no success and no error.
                                    if (leaderboard.getLeaderboardId().equals(leaderboardId))
                                    {
                                        callback.onSuccess(new MCSLeaderboardScoreList(leaderboardId,
                                                result.getScores()));
                                    }
                                }
                                else
                                {
                                    callback.onError(leaderboardId,
                                            new MCSocialException(result.getStatus().getStatusCode(),
                                            "Не удалось загрузить результаты игроков"));
                                }
                            }
                        });
            }

            @Override
            public void onConnectionFailed(ConnectionResult result)
            {
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED)
                {
                    callback.onError(leaderboardId, new MCSNotLoggedInException());
                }
                else
                {
                    callback.onError(leaderboardId, new MCSGoogleConnectionException(result));
                }
            }

            @Override
            public void onError(MCSocialException e)
            {
                callback.onError(leaderboardId, e);
            }
        });
    }

    /**
     * Loads scores for a leaderboard, with the top scores at the beginning of the ScoreBuffer.
     * The scores loaded may be cached data.
     * @param leaderboard The MCSLeaderboard instance.
     * @param timeSpan The time span to be used to load scores.
     * @param collection The collection type to be used to load scores.
     * @param maxResult The maximum number of results to return.
     * @param forceReload If true, this call will clear any locally cached data and attempt to
     * fetch the latest data
     * from the server. Use this parameter only when necessary.
     * @param callback The callback for receiving information.
     */
    public void getTopScores(@NonNull MCSLeaderboard leaderboard,
                             final int timeSpan,
                             final int collection,
                             final int maxResult,
                             final boolean forceReload,
                             @NonNull final GetScoreListCallback callback)
    {
        // Delegates by ID, so both overloads behave the same.
        getTopScores(leaderboard.leaderboardId(), timeSpan, collection, maxResult, forceReload,
                callback);
    }

    /**
     * Loads scores for a leaderboard, with the top scores at the beginning of the ScoreBuffer.
     * The scores loaded may be cached data.
     * @param leaderboardId ID of the leaderboard where object of interest is placed.
     * @param timeSpan The time span to be used to load scores.
     * @param collection The collection type to be used to load scores.
     * @param maxResult The maximum number of results to return.
     * @param forceReload If true, this call will clear any locally cached data and attempt to
     * fetch the latest data
     * from the server. Use this parameter only when necessary.
     * @param callback The callback for receiving information.
     */
    public void getTopScores(@NonNull final String leaderboardId, final int timeSpan, final int
            collection, final int maxResult, final boolean forceReload, @NonNull final GetScoreListCallback callback)
    {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation()
        {
            @Override
            public void execute(GoogleApiClient client)
            {
                Games.Leaderboards.loadTopScores(client, leaderboardId, timeSpan, collection,
                        maxResult, forceReload).
                        setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>()
                        {
                            @Override
                            public void onResult(@NonNull Leaderboards.LoadScoresResult result)
                            {
                                if (result.getStatus().isSuccess())
                                {
                                    Leaderboard leaderboard = result.getLeaderboard();
                                    // When the returned leaderboard ID differs from leaderboardId,
                                    // the callback is never invoked, so callers waiting on either
                                    // outcome get nothing.
                                    if (leaderboard.getLeaderboardId().equals(leaderboardId))
                                    {
                                        callback.onSuccess(new MCSLeaderboardScoreList(leaderboardId,
                                                result.getScores()));
                                    }
                                }
                                else
                                {
                                    callback.onError(leaderboardId, new MCSocialException(
                                            result.getStatus().getStatusCode(),
                                            "Не удалось загрузить результаты игроков"
                                    ));
                                }
                            }
                        });
            }

            @Override
            public void onConnectionFailed(ConnectionResult result)
            {
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED)
                {
                    callback.onError(leaderboardId, new MCSNotLoggedInException());
                }
                else
                {
                    callback.onError(leaderboardId, new MCSGoogleConnectionException(result));
                }
            }

            @Override
            public void onError(MCSocialException e)
            {
                callback.onError(leaderboardId, e);
            }
        });
    }

    /**
     * Shows the leaderboard specified. The leaderboard ID must be provided.
     * @param leaderboard The MCSLeaderboard instance.
     * @param callback The callback for error handling.
     */
    public void show(@NonNull MCSLeaderboard leaderboard, @NonNull ShowLeaderboardCallback callback)
    {
        // Delegates by ID, so both overloads behave the same.
        show(leaderboard.leaderboardId(), callback);
    }

    /**
     * Shows the leaderboard specified. The leaderboard ID must be provided.
     * @param leaderboardId ID of the leaderboard where object of interest is placed.
     * @param callback The callback for error handling.
     */
    public void show(@NonNull final String leaderboardId, @NonNull final ShowLeaderboardCallback callback)
    {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation()
        {
            @Override
            public void execute(GoogleApiClient client)
            {
                Activity activity = MCSLifecycle.currentActivity();
                // With no current activity nothing is shown and the callback is not invoked, so a
                // caller cannot tell this case from a successful show.
                if (activity != null)
                {
                    Intent i = Games.Leaderboards.getLeaderboardIntent(client, leaderboardId);
                    // Request code 3 is what any onActivityResult handler sees for this screen;
                    // showAll uses 2, so the two screens are distinguishable only as long as the
                    // codes differ.
                    activity.startActivityForResult(i, 3);
                }
            }

            @Override
            public void onConnectionFailed(ConnectionResult result)
            {
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED)
                {
                    callback.onError(leaderboardId, new MCSNotLoggedInException());
                }
                else
                {
                    callback.onError(leaderboardId, new MCSGoogleConnectionException(result));
                }
            }

            @Override
            public void onError(MCSocialException e)
            {
                callback.onError(leaderboardId, e);
            }
        });
    }

    /**
     * Shows all leaderboards for this application.
     * @param callback The callback for receiving information.
     */
    public void showAll(@NonNull final ShowLeaderboardCallback callback)
    {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation()
        {
            @Override
            public void execute(GoogleApiClient client)
            {
                Activity activity = MCSLifecycle.currentActivity();
                // With no current activity nothing is shown and the callback is not invoked; this
                // case is silent, unlike a connection failure.
                if (activity != null)
                {
                    Intent i = Games.Leaderboards.getAllLeaderboardsIntent(client);
                    // Request code 2 is what any onActivityResult handler sees for this screen and
                    // differs from the 3 used by show.
                    activity.startActivityForResult(i, 2);
                }
            }

            @Override
            public void onConnectionFailed(ConnectionResult result)
            {
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED)
                {
                    // No single leaderboard is involved here, so every error path reports an empty
                    // string as the leaderboard ID to fit the shared ShowLeaderboardCallback
                    // signature.
                    callback.onError("", new MCSNotLoggedInException());
                }
                else
                {
                    callback.onError("", new MCSGoogleConnectionException(result));
                }
            }

            @Override
            public void onError(MCSocialException e)
            {
                callback.onError("", e);
            }
        });
    }

    /**
     * Submits a score to a leaderboard. The submit will be completed immediately and will post to
     * the server.
     * @param leaderboard The MCSLeaderboard instance.
     * @param score The raw score for the current leaderboard that is being submitted.
     * @param callback The callback for receiving information.
     */
    public void submitScore(@NonNull MCSLeaderboard leaderboard,
                            final long score,
                            @NonNull final SubmitScoreCallback callback)
    {
        // Delegates by ID, so both overloads behave the same.
        submitScore(leaderboard.leaderboardId(), score, callback);
    }

    /**
     * Submits a score to a leaderboard. The submit will be completed immediately and will post to
     * the server.
     * @param leaderboardId ID of the leaderboard where object of interest is placed.
     * @param score The raw score for the current leaderboard that is being submitted.
     * @param callback The callback for receiving information.
     */
    public void submitScore(@NonNull final String leaderboardId,
                            final long score,
                            @NonNull final SubmitScoreCallback callback)
    {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation()
        {
            @Override
            public void execute(GoogleApiClient client)
            {
                // submitScoreImmediate posts to the server right away instead of batching the
                // submission, so the result callback reflects the server's answer.
                Games.Leaderboards.submitScoreImmediate(client, leaderboardId, score).
                        setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>()
                        {
                            @Override
                            public void onResult(@NonNull Leaderboards.SubmitScoreResult result)
                            {
                                if (result.getStatus().isSuccess())
                                {
                                    // If the score data reports a different leaderboard ID,
                                    // neither onSuccess nor onError fires, so the caller gets no
                                    // result for this submission.
                                    if (result.getScoreData().getLeaderboardId().equals(leaderboardId))
                                    {
                                        // onSuccess echoes the submitted score rather than a value
                                        // read back from the result.
                                        callback.onSuccess(leaderboardId, score);
                                    }
                                }
                                else
                                {
                                    // Failure is reported with code -1; the service status code is
                                    // not forwarded.
                                    callback.onError(leaderboardId,
                                            new MCSocialException(-1,
                                            "Не удалось отправить игровые очки"));
                                }
                            }
                        });
            }

            @Override
            public void onConnectionFailed(ConnectionResult result)
            {
                if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED)
                {
                    callback.onError(leaderboardId, new MCSNotLoggedInException());
                }
                else
                {
                    callback.onError(leaderboardId, new MCSGoogleConnectionException(result));
                }
            }

            @Override
            public void onError(MCSocialException e)
            {
                callback.onError(leaderboardId, e);
            }
        });
    }


    /** The callback for receiving the list of leaderboards. **/
    public interface LeaderboardListCallback
    {
        /**
         * Called when error occurs.
         * @param error The error.
         */
        void onError(@NonNull MCSocialException error);

        /**
         * Called when the list of leaderboards downloads successfully.
         * @param items The list of leaderboards.
         */
        void onSuccess(@NonNull List<MCSLeaderboard> items);
    }

    /** The callback for receiving player's score. **/
    public interface GetScoreCallback
    {
        /**
         * Called when error occurs.
         * @param leaderboardId ID of the leaderboard where object of interest is placed.
         * @param error The error.
         */
        void onError(@NonNull String leaderboardId, @NonNull MCSocialException error);

        /**
         * Called when player's score downloads successfully.
         * @param score The player's score.
         */
        void onSuccess(@NonNull MCSLeaderboardScore score);
    }

    /** The callback for receiving the list of player scores. **/
    public interface GetScoreListCallback
    {
        /**
         * Called when error occurs.
         * @param leaderboardId ID of the leaderboard where object of interest is placed.
         * @param error The error.
         */
        void onError(@NonNull String leaderboardId, @NonNull MCSocialException error);

        /**
         * Called when the list of player scores download successfully.
         * @param scores The list of player scores.
         */
        void onSuccess(@NonNull MCSLeaderboardScoreList scores);
    }

    /** The callback for error handling. **/
    public interface ShowLeaderboardCallback
    {
        /**
         * Called when error occurs.
         * @param leaderboardId ID of the leaderboard where object of interest is placed.
         * @param error The error.
         */
        void onError(@NonNull String leaderboardId, @NonNull MCSocialException error);
    }

    /** The callback for informing user of the result of submitting score. **/
    public interface SubmitScoreCallback
    {
        /**
         * Called when error occurs.
         * @param leaderboardId ID of the leaderboard where object of interest is placed.
         * @param error The error.
         */
        void onError(@NonNull String leaderboardId, @NonNull MCSocialException error);

        /**
         * Called when score submit successfully.
         * @param leaderboardId ID of the leaderboard where object of interest is placed.
         * @param score The score that was sent to a leaderboard.
         */
        void onSuccess(@NonNull String leaderboardId, long score);
    }
}
