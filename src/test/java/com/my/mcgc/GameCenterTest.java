/*
 * Tests the game-center client: sign-in, session restore and close, loading, changing and linking
 * players, leaderboard scores, and achievement progress sync. Callback APIs are turned into
 * assertions by storing each callback's arguments in a Result and reading them back with get or
 * ok. Where a background sync must reach the server, the tests poll with sleeps until the expected
 * data shows, within a bounded number of tries. login, init, sleep and context come from
 * GameCenterTestBase.
 */
package com.my.mcgc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameCenterTest extends GameCenterTestBase {

    /**
     * The caller's Result is reused when given, so the caller can inspect error afterwards. With
     * null, a fresh one is used and only the player comes back.
     */
    private MCGCPlayer loadPlayer(long id, Result<MCGCPlayer> r) {
        final Result<MCGCPlayer> result = r == null ? new Result<MCGCPlayer>() : r;
        MCGCPlayer.loadPlayer(id, new MCGCPlayer.PlayerLoadedCallback() {
            public void onLoaded(MCGCPlayer player, MCGCException exception) {
                result.set(player, exception);
            }
        });
        return result.get();
    }

    @Test
    public void sessionSignsInRestoresAndCloses() {
        // The player signed in with "vk-1" lists that id under VKONTAKTE.
        MCGCSession session = login("vk-1");
        assertTrue(session.isValid());
        long id = session.getCurrentPlayerId();
        assertEquals(id, session.currentPlayer().playerId);
        assertEquals(Arrays.asList("vk-1"), session.currentPlayer().getSocials().get(MCGCSocial.VKONTAKTE));

        MCGCPlayer stored = session.currentPlayer();
        Map<MCGCSocial, List<String>> socials = stored.getSocials();
        // An empty ODNOKLASSNIKI list is added and the player is written to the local database
        // directly. Reading it back must give the same map, empty list included.
        socials.put(MCGCSocial.ODNOKLASSNIKI, new ArrayList<String>());
        stored.setSocials(socials);
        MCGCDatabaseHelper.writePlayer(stored);
        assertEquals(socials, MCGCDatabaseHelper.readPlayer(id).getSocials());

        // close invalidates the session but leaves enough for start to restore the same player.
        // closeAndClear leaves nothing to restore, yet signing in with "vk-1" again still yields
        // the same player id.
        session.close();
        assertFalse(session.isValid());
        MCGCSession restored = MCGCSession.start();
        assertTrue(restored.isValid());
        assertEquals(id, restored.currentPlayer().playerId);
        assertEquals(id, loadPlayer(id, null).playerId);

        restored.closeAndClear();
        assertFalse(MCGCSession.start().isValid());
        assertEquals(id, login("vk-1").getCurrentPlayerId());
    }

    @Test
    public void playersAreLoadedChangedAndLinked() {
        long other = login("vk-2").getCurrentPlayerId();
        MCGCSession session = login("vk-3");
        final Result<List<MCGCPlayer>> list = new Result<List<MCGCPlayer>>();
        MCGCPlayer.loadPlayers(Arrays.asList(other, session.getCurrentPlayerId()), new MCGCPlayer.PlayerListCallback() {
            public void onLoaded(List<MCGCPlayer> players, MCGCException exception) {
                list.set(players, exception);
            }
        });
        // Both ids, one from an earlier session, come back in a single load.
        assertEquals(2, list.ok().size());

        Result<MCGCPlayer> missing = new Result<MCGCPlayer>();
        // An unknown id gives a null player with ERROR_NOT_FOUND instead of a throw.
        assertNull(loadPlayer(424242, missing));
        assertEquals(MCGCException.ERROR_NOT_FOUND, missing.error.getCode());

        MCGCPlayer changes = session.currentPlayer();
        changes.nick = "Brave";
        final Result<MCGCPlayer> changed = new Result<MCGCPlayer>();
        MCGCPlayer.ChangePlayerCallback onChanged = new MCGCPlayer.ChangePlayerCallback() {
            public void onChanged(MCGCPlayer player, MCGCException exception) {
                changed.set(player, exception);
            }
        };
        // The new nick is checked both in the callback's player and in a fresh loadCurrentPlayer,
        // so it must persist beyond the reply.
        MCGCPlayer.changeCurrentPlayerInfo(changes, onChanged);
        assertEquals("Brave", changed.ok().nick);
        final Result<MCGCPlayer> current = new Result<MCGCPlayer>();
        MCGCPlayer.loadCurrentPlayer(new MCGCPlayer.PlayerLoadedCallback() {
            public void onLoaded(MCGCPlayer player, MCGCException exception) {
                current.set(player, exception);
            }
        });
        assertEquals("Brave", current.ok().nick);

        final Result<Boolean> linked = new Result<Boolean>();
        // Linking a second VK id appends it after the first in the current player's socials.
        MCGCPlayer.linkSocialToCurrentPlayer(new MCGCAuthParamsVk("vk-3b"), new MCGCPlayer.LinkSocialCallback() {
            public void onLinked(MCGCException exception) {
                linked.set(true, exception);
            }
        });
        linked.ok();
        assertEquals(Arrays.asList("vk-3", "vk-3b"), session.currentPlayer().getSocials().get(MCGCSocial.VKONTAKTE));

        // After init(true), clearing done lets the same Result and callback be used again. The
        // same change now fails with ERROR_NEED_WRITE_PERMISSIONS.
        init(true);
        changed.done = false;
        MCGCPlayer.changeCurrentPlayerInfo(changes, onChanged);
        changed.get();
        assertEquals(MCGCException.ERROR_NEED_WRITE_PERMISSIONS, changed.error.getCode());
    }

    /** The top scores, once the sync thread has sent the expected count. */
    private MCGCLeaderboardScoreList topScores(MCGCLeaderboard board, int expected) {
        // Polls every 250 ms, up to 80 times, until the first page of up to ten all-time scores
        // holds at least the expected count. If time runs out, it returns the shorter list.
        MCGCLeaderboardScoreList top = null;
        for (int i = 0; i < 80 && (top == null || top.size() < expected); i++) {
            sleep(250);
            final Result<MCGCLeaderboardScoreList> r = new Result<MCGCLeaderboardScoreList>();
            board.loadScores(1, 10, MCGCLeaderboardType.ALL, new MCGCLeaderboard.ScoreListCallback() {
                public void onLoaded(MCGCLeaderboardScoreList scores, MCGCException exception) {
                    r.set(scores, exception);
                }
            });
            top = r.ok();
        }
        return top;
    }

    @Test
    public void submittedScoresReachTheLeaderboard() {
        final Result<List<MCGCLeaderboard>> boards = new Result<List<MCGCLeaderboard>>();
        MCGCLeaderboard.load(new MCGCLeaderboard.LoadCallback() {
            public void onLoaded(List<MCGCLeaderboard> leaderboards, MCGCException exception) {
                boards.set(leaderboards, exception);
            }
        });
        // best_score is not ascending, so higher values rank first.
        MCGCLeaderboard best = boards.ok().get(0);
        assertEquals("best_score", best.leaderboardId());
        assertFalse(best.isAscending());
        assertEquals("Best score", best.getDescription("en").title());

        long first = login("vk-4").getCurrentPlayerId();
        assertTrue(MCGCLeaderboardScore.createForLeaderboard(best).submit(500));
        // Waits for the first score to show on the board before the second player signs in.
        topScores(best, 1);
        long second = login("vk-5").getCurrentPlayerId();
        assertTrue(MCGCLeaderboardScore.createForLeaderboard(best).submit(900));
        MCGCLeaderboardScoreList top = topScores(best, 2);
        assertEquals(2, top.size());
        // 900 beats 500 on this board, so the second player is first and the first player has rank
        // 2.
        assertEquals(second, top.get(0).playerId());
        assertEquals(900, top.get(0).value());
        assertEquals(2, top.get(1).rank());

        final Result<MCGCLeaderboardScoreList> mine = new Result<MCGCLeaderboardScoreList>();
        // Scores can also be loaded for chosen player ids and a board type. The daily list for the
        // first player holds just their 500.
        best.loadScores(Arrays.asList(first), MCGCLeaderboardType.DAILY, new MCGCLeaderboard.ScoreListCallback() {
            public void onLoaded(MCGCLeaderboardScoreList scores, MCGCException exception) {
                mine.set(scores, exception);
            }
        });
        assertEquals(1, mine.ok().size());
        assertEquals(500, mine.value.get(0).value());
        assertEquals(MCGCLeaderboardType.DAILY, mine.value.type());
    }

    private MCGCAchievementProgress progress(String code) {
        final Result<List<MCGCAchievementProgress>> r = new Result<List<MCGCAchievementProgress>>();
        // Loads every progress entry with true as the first argument and returns the one with the
        // given id, or null when none matches.
        MCGCAchievementProgress.load(true, new MCGCAchievementProgress.LoadCallback() {
            public void onLoaded(List<MCGCAchievementProgress> list, MCGCException error) {
                r.set(list, error);
            }
        });
        for (MCGCAchievementProgress p : r.ok()) {
            if (p.achievementId().equals(code)) return p;
        }
        return null;
    }

    @Test
    public void reportedProgressIsSyncedAndMerged() {
        login("vk-6");
        // daily_win's info reaches the local database after sign-in, so this polls up to 200 times
        // at 20 ms while idling the main looper.
        for (int i = 0; i < 200 && MCGCDatabaseHelper.readAchievementInfo("daily_win") == null; i++) {
            sleep(20);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertTrue(MCGCDatabaseHelper.readAchievementInfo("daily_win").isRepeatable());

        MCGCAchievementProgress daily = MCGCAchievementProgress.createForAchievement("daily_win");
        // On the repeatable daily_win, the two reports of 100 each count, while the 40 between
        // them does not, giving a count of 2.
        daily.report(100);
        daily.report(40);
        daily.report(100);
        assertEquals(2, daily.count());
        MCGCAchievementProgress.createForAchievement("first_win").report(60);

        MCGCAchievementProgress fromServer = null;
        // Polls the server copy every 250 ms, up to 80 times, until both completions have synced.
        for (int i = 0; i < 80 && (fromServer == null || fromServer.count() < 2); i++) {
            sleep(250);
            fromServer = progress("daily_win");
        }
        assertEquals(2, fromServer.count());
        // The partial report of 60 on first_win comes back as progress 60.
        assertEquals(60, progress("first_win").progress());
        assertNotNull(fromServer.info());

        // Completed before the sync sends it: reports and a server load keep the unlock time.
        login("vk-7");
        progress("first_win");
        MCGCAchievementProgress.createForAchievement("first_win").report(100);
        long unlocked = MCGCDatabaseHelper.readAchievementProgress("first_win").unlockTime();
        // Sleeping 1.1 seconds puts the second report in a later second, so an unlock time
        // rewritten by that report would differ.
        sleep(1100);
        MCGCAchievementProgress.createForAchievement("first_win").report(100);
        assertEquals(unlocked, MCGCDatabaseHelper.readAchievementProgress("first_win").unlockTime());
        // The server's copy may carry a later unlock time, but not an earlier one.
        assertTrue(progress("first_win").unlockTime() >= unlocked);
    }

    @Test
    public void requestOnAnInvalidSessionFailsAtOnce() {
        // A session started without signing in is invalid, and a request on it fails with
        // ERROR_NOT_VALID_SESSION.
        MCGCSession session = MCGCSession.start();
        assertFalse(session.isValid());
        Result<MCGCPlayer> r = new Result<MCGCPlayer>();
        assertNull(loadPlayer(1, r));
        assertEquals(MCGCException.ERROR_NOT_VALID_SESSION, r.error.getCode());
    }

    @Test
    public void aSessionTheServerRefusesAtStartStillAnswersRequests() {
        // Stores a session under the preference keys read at start, with the token "stale" and an
        // expiry an hour ahead. start accepts it as valid from these local values alone.
        context.getSharedPreferences("my.com.mcgc.session_info", 0).edit().putLong("user_id", 5)
                .putString("token", "stale").putLong("expiration_date", MCGCUtils.unixTimestamp() + 3600).commit();
        assertTrue(MCGCSession.start().isValid());
        Result<MCGCPlayer> r = new Result<MCGCPlayer>();
        // The request still gets its callback, with an error and no player.
        assertNull(loadPlayer(5, r));
        assertNotNull(r.error);
    }
}
