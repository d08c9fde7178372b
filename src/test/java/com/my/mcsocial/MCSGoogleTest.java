/*
 * Tests MCSGooglePlus, MCSGoogleGames and the achievements and leaderboards of MCSGoogleGames
 * inside the launched MainActivity. Robolectric's AccountManager shadow holds the device accounts,
 * and a StandInServer answers HTTP at the base URL set in the "mcsocial.httpBase" system property.
 * setUp gives each test new account names and clears the default GoogleApiClient account and both
 * singletons, so no sign-in carries over. Calls report into SocialCallbacks, and loggedIn and
 * authInfo wrap the async checks. Tests that open a Play services screen wait for
 * GoogleServicesActivity on top, then read or press it through AppDriver.
 */
package com.my.mcsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.GoogleServicesActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.People;
import com.my.evolution.AppDriver;
import com.my.evolution.MainActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MCSGoogleTest {
    private final AppDriver driver = new AppDriver();
    private StandInServer server;
    private String first, second;

    @Before
    public void setUp() throws Exception {
        // A System.nanoTime suffix makes both account names differ from those of any earlier test.
        long n = System.nanoTime();
        first = "ann" + n + "@example.com";
        second = "bob" + n + "@example.com";
        server = new StandInServer(StandInServer.port(), driver.app.getCacheDir());
        server.start();
        // Set in setUp, before any test launches the app.
        System.setProperty("mcsocial.httpBase", server.baseUrl());
        GoogleApiClient.setDefaultAccount(null);
        // Both singleton fields are cleared by name so the next instance() call does not return an
        // object from an earlier test.
        ReflectionHelpers.setStaticField(MCSGooglePlus.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MCSGoogleGames.class, "mInstance", null);
    }

    @After
    public void tearDown() {
        // Some tests set a failing service state, which is static, so it is put back to SUCCESS
        // for the tests that follow.
        GooglePlayServicesUtil.setServiceState(ConnectionResult.SUCCESS);
        driver.close();
        System.clearProperty("mcsocial.httpBase");
        server.stop();
    }

    /** The accounts come to the device once the app runs, so the app has no default account before its own sign-ins. */
    private void start(String... accounts) {
        driver.launch(MainActivity.class);
        for (String account : accounts) {
            // Added with GoogleApiClient.ACCOUNT_TYPE, the type the sign-in tests choose accounts
            // from.
            shadowOf(AccountManager.get(driver.app)).addAccount(new Account(account, GoogleApiClient.ACCOUNT_TYPE));
        }
    }

    /** Plays the system until a Play services screen is on top, for several seconds at most. */
    private void awaitServicesScreen() {
        // Gives up silently after 10 seconds, so a missing screen shows up only in the caller's
        // later assertions.
        long end = System.currentTimeMillis() + 10000;
        while (!(driver.top() instanceof GoogleServicesActivity) && System.currentTimeMillis() < end) {
            driver.step();
            AppDriver.sleep(10);
        }
    }

    private SocialCallbacks cb() {
        return new SocialCallbacks(driver);
    }

    /**
     * Checks MCSGoogleGames when games is true and MCSGooglePlus otherwise; both take the same
     * MCSGooglePlus callback type.
     */
    private boolean loggedIn(boolean games) {
        final SocialCallbacks r = cb();
        MCSGooglePlus.IsLoggedInCallback callback = new MCSGooglePlus.IsLoggedInCallback() {
            public void onResult(boolean isLoggedIn) {
                r.set(isLoggedIn);
            }
        };
        if (games) MCSGoogleGames.instance().isLoggedInAsync(callback);
        else MCSGooglePlus.instance().isLoggedInAsync(callback);
        return r.await().<Boolean>ok();
    }

    private MCSAuthInfo authInfo(boolean games) {
        final SocialCallbacks r = cb();
        MCSGooglePlus.GetAuthInfoCallback callback = new MCSGooglePlus.GetAuthInfoCallback() {
            public void onResult(MCSAuthInfo authInfo) {
                r.set(authInfo);
            }
        };
        if (games) MCSGoogleGames.instance().getAuthInfoAsync(callback);
        else MCSGooglePlus.instance().getAuthInfoAsync(callback);
        return r.await().ok();
    }

    @Test
    public void googlePlusSignsInReadsPeopleSharesAndSignsOut() throws Exception {
        start(first, second);
        // Puts 200001 and 200002 in the second account's circles; these are the friend ids
        // expected after signing in with it.
        People.addToCircles(second, "200001", "200002");
        MCSGooglePlus plus = MCSGooglePlus.instance();
        SocialCallbacks notYet = cb();
        plus.getCurrentUser(notYet);
        assertTrue(notYet.await().error instanceof MCSNotLoggedInException);

        SocialCallbacks login = cb();
        plus.login(login);
        // With two accounts on the device, the label chooses the second.
        login.await(second).ok();
        assertTrue(loggedIn(false));
        assertTrue(authInfo(false).token().startsWith("ya29."));
        final SocialCallbacks idToken = cb();
        plus.getIdentificationToken(second, "evolution-server", new MCSGooglePlus.IdentificationTokenCallback() {
            public void onResult(String token) {
                idToken.set(token);
            }
        });
        assertTrue(idToken.await().<String>ok().startsWith("id."));

        SocialCallbacks me = cb();
        plus.getCurrentUser(me);
        // The display name is the part of the address before '@': for "bob" plus the nanoTime
        // suffix plus "@example.com" it is "bob" plus the suffix.
        assertEquals(second.substring(0, second.indexOf('@')), me.await().<MCSUser>ok().displayName());
        SocialCallbacks users = cb();
        plus.getUsers(Arrays.asList("200001", "200002"), users);
        assertEquals(2, users.await().<List<MCSUser>>ok().size());
        SocialCallbacks maria = cb();
        plus.getUser("200001", maria);
        assertEquals("Porto", maria.await().<MCSUser>ok().location());
        SocialCallbacks missing = cb();
        plus.getUser("999", missing);
        assertTrue(missing.await().error instanceof MCSNotFoundException);
        SocialCallbacks friends = cb();
        plus.getFriendsIds(friends);
        assertEquals(Arrays.asList("200001", "200002"), friends.await().ok());

        MCSPost post = new MCSPost();
        post.message = "Mars is ours";
        SocialCallbacks shared = cb();
        plus.postOnUserWall(post, "200001", shared);
        assertEquals(6, shared.await("Share").<MCSPost>ok().socialId());
        SocialCallbacks cancelled = cb();
        plus.postOnWallDialog(post, cancelled);
        assertTrue(cancelled.await("Cancel").error instanceof MCSUserCancelException);
        MCSInvite invite = new MCSInvite();
        invite.message = "Join";
        invite.data = "https://example.com/evolution";
        // Unlike the Facebook invite, this one names its users, and the result lists exactly those
        // ids.
        invite.setUserIdsToInvite(Arrays.asList("200002"));
        SocialCallbacks invited = cb();
        plus.sendInvite(invite, invited);
        assertEquals(Arrays.asList("200002"), invited.await("Share").<MCSInvite>ok().invitedUserIds());

        plus.logout();
        // After logout the account is signed in again by name, and this login is awaited with no
        // label.
        assertFalse(loggedIn(false));
        SocialCallbacks named = cb();
        plus.login(first, named);
        named.await().ok();
        assertTrue(loggedIn(false));
    }

    @Test
    public void aServiceProblemIsOfferedForResolution() {
        start(first);
        // With this state the login fails with a connection exception that counts as a service
        // problem.
        GooglePlayServicesUtil.setServiceState(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
        SocialCallbacks login = cb();
        MCSGooglePlus.instance().login(login);
        MCSGoogleConnectionException problem = (MCSGoogleConnectionException) login.await().error;
        assertTrue(problem.isServiceProblem());
        // tryResolveServiceProblem returns true when it takes up the problem; the test then waits
        // up to 50 steps for the services screen.
        assertTrue(MCSGooglePlus.tryResolveServiceProblem(problem));
        for (int i = 0; i < 50 && !(driver.top() instanceof GoogleServicesActivity); i++) driver.step();
        assertTrue(driver.press("Update"));
        // The service state is not reset here, so the test expects the "Update" press alone to let
        // the retried login succeed.
        SocialCallbacks again = cb();
        MCSGooglePlus.instance().login(again);
        again.await().ok();
    }

    @Test
    public void playGamesSignsInReadsPlayersAndSignsOut() {
        start(first);
        MCSGoogleGames games = MCSGoogleGames.instance();
        SocialCallbacks login = cb();
        games.login(login);
        login.await().ok();
        assertTrue(loggedIn(true));
        assertTrue(authInfo(true).token().startsWith("ya29."));
        SocialCallbacks me = cb();
        games.getCurrentUser(me);
        String myId = me.await().<MCSUser>ok().userId();
        // Stops the activity and restarts it; the user lookups after this check that the signed-in
        // state survives the restart.
        driver.controller().pause().stop();
        driver.controller().restart().start().resume();
        SocialCallbacks user = cb();
        games.getUser(myId, user);
        assertEquals(myId, user.await().<MCSUser>ok().userId());
        SocialCallbacks person = cb();
        games.getUser("200001", person);
        assertEquals("Maria Silva", person.await().<MCSUser>ok().displayName());
        SocialCallbacks missing = cb();
        games.getUser("p99", missing);
        assertTrue(missing.await().error instanceof MCSNotFoundException);
        games.logout();
        assertFalse(loggedIn(true));
        // About 50 steps with 10 ms sleeps let the sign-out take effect before getCurrentUser is
        // checked.
        for (int i = 0; i < 50; i++) {
            driver.step();
            AppDriver.sleep(10);
        }
        SocialCallbacks signedOut = cb();
        games.getCurrentUser(signedOut);
        assertTrue(signedOut.await().error instanceof MCSNotLoggedInException);
        // A sign-out that cannot reach the services does not stop a later sign-in.
        GooglePlayServicesUtil.setServiceState(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
        games.logout();
        assertFalse(loggedIn(true));
        GooglePlayServicesUtil.setServiceState(ConnectionResult.SUCCESS);
        SocialCallbacks again = cb();
        games.login(again);
        // After logout the login is awaited with the account name as its label.
        again.await(first).ok();
        assertTrue(loggedIn(true));
    }

    /**
     * Adapts SocialCallbacks to AchievementCallback: success records the achievement id, and an
     * error is passed on with a null first argument.
     */
    private MCSGoogleGamesAchievements.AchievementCallback achievementCallback(final SocialCallbacks r) {
        return new MCSGoogleGamesAchievements.AchievementCallback() {
            public void onSuccess(String achievementId) {
                r.set(achievementId);
            }

            public void onError(String achievementId, MCSocialException e) {
                r.onError(null, e);
            }
        };
    }

    /** The achievements view that the game opens, as the player sees it; closed again. */
    private String achievementsView(MCSGoogleGamesAchievements achievements) {
        // The error callback does nothing, so a failure to show the view appears only as
        // awaitServicesScreen timing out.
        achievements.showAll(new MCSGoogleGamesAchievements.ShowAchievementsCallback() {
            public void onError(MCSocialException e) {
            }
        });
        awaitServicesScreen();
        // The screen text is read before "Close" is pressed; the step after the press lets the
        // close take effect.
        String screen = driver.screen();
        driver.press("Close");
        driver.step();
        return screen;
    }

    @Test
    public void achievementsAreListedUnlockedIncrementedAndRevealed() {
        start(first);
        MCSGoogleGames games = MCSGoogleGames.instance();
        SocialCallbacks login = cb();
        games.login(login);
        login.await().ok();
        MCSGoogleGamesAchievements achievements = games.achievements();
        final SocialCallbacks list = cb();
        achievements.getList(true, new MCSGoogleGamesAchievements.AchievementListCallback() {
            public void onSuccess(List<MCSAchievement> items) {
                list.set(items);
            }

            public void onError(MCSocialException e) {
                list.onError(null, e);
            }
        });
        List<MCSAchievement> items = list.await().ok();
        // The list order matters: index 1 is "ach_collector", and indexes 0 and 2 are used below.
        assertEquals("ach_collector", items.get(1).achievementId());

        SocialCallbacks unlock = cb();
        achievements.unlock("ach_first_victory", achievementCallback(unlock));
        unlock.await().ok();
        SocialCallbacks again = cb();
        // This unlock is by achievement object rather than by id, and it succeeds right after the
        // unlock by id.
        achievements.unlock(items.get(0), achievementCallback(again));
        again.await().ok();
        SocialCallbacks increment = cb();
        achievements.increment(items.get(1), 3, achievementCallback(increment));
        increment.await().ok();
        SocialCallbacks more = cb();
        // Increments of 3 and then 2 add up to the "Collector: 5/10" that the view shows.
        achievements.increment("ach_collector", 2, achievementCallback(more));
        more.await().ok();
        String view = achievementsView(achievements);
        assertTrue(view, view.contains("First victory: unlocked; Collector: 5/10; hidden achievement"));
        SocialCallbacks steps = cb();
        // Setting the steps to 10 fills Collector, so the next view lists it as unlocked.
        achievements.setSteps(items.get(1), 10, achievementCallback(steps));
        steps.await().ok();
        SocialCallbacks reveal = cb();
        // Revealing item 2 makes the next view show "Secret base: locked" where it showed "hidden
        // achievement".
        achievements.reveal(items.get(2), achievementCallback(reveal));
        reveal.await().ok();
        SocialCallbacks unknown = cb();
        achievements.unlock("ach_nothing", achievementCallback(unknown));
        // An id the game does not have gives an error, whichever exception it is.
        assertTrue(unknown.await().error != null);
        view = achievementsView(achievements);
        assertTrue(view, view.contains("Collector: unlocked; Secret base: locked"));
    }

    /**
     * Adapts SocialCallbacks to GetScoreListCallback, in the same way achievementCallback does.
     */
    private MCSGoogleGamesLeaderboards.GetScoreListCallback scoresInto(final SocialCallbacks r) {
        return new MCSGoogleGamesLeaderboards.GetScoreListCallback() {
            public void onError(String leaderboardId, MCSocialException error) {
                r.onError(null, error);
            }

            public void onSuccess(MCSLeaderboardScoreList scores) {
                r.set(scores);
            }
        };
    }

    /**
     * Copies the score values in list order, so a page can be compared with a long array.
     */
    private static long[] values(MCSLeaderboardScoreList scores) {
        long[] values = new long[scores.size()];
        for (int i = 0; i < values.length; i++) values[i] = scores.get(i).value();
        return values;
    }

    @Test
    public void leaderboardsTakeScoresAndPageThem() {
        start(first);
        // Puts 200002 in the first account's circles before the social leaderboard query below.
        People.addToCircles(first, "200002");
        MCSGoogleGames games = MCSGoogleGames.instance();
        SocialCallbacks login = cb();
        games.login(login);
        login.await().ok();
        MCSGoogleGamesLeaderboards boards = games.leaderboards();
        final SocialCallbacks list = cb();
        boards.getList(true, new MCSGoogleGamesLeaderboards.LeaderboardListCallback() {
            public void onError(MCSocialException error) {
                list.onError(null, error);
            }

            public void onSuccess(List<MCSLeaderboard> items) {
                list.set(items);
            }
        });
        MCSLeaderboard high = list.await().<List<MCSLeaderboard>>ok().get(0);
        // The leaderboard is not ascending, so the top page lists the highest score first: 1500,
        // 1200, 900.
        assertFalse(high.isAscending());

        final SocialCallbacks none = cb();
        MCSGoogleGamesLeaderboards.GetScoreCallback scoreCallback = new MCSGoogleGamesLeaderboards.GetScoreCallback() {
            public void onError(String leaderboardId, MCSocialException error) {
                none.onError(null, error);
            }

            public void onSuccess(MCSLeaderboardScore score) {
                none.set(score);
            }
        };
        boards.getCurrentPlayerScore(high, MCSGoogleGamesLeaderboards.TIME_SPAN_ALL_TIME, MCSGoogleGamesLeaderboards.COLLECTION_PUBLIC, scoreCallback);
        // Before any submission the player has no score.
        assertFalse(none.await().<MCSLeaderboardScore>ok().hasScore());

        final SocialCallbacks submitted = cb();
        boards.submitScore(high, 1200, new MCSGoogleGamesLeaderboards.SubmitScoreCallback() {
            public void onError(String leaderboardId, MCSocialException error) {
                submitted.onError(null, error);
            }

            public void onSuccess(String leaderboardId, long score) {
                submitted.set(score);
            }
        });
        submitted.await().ok();
        // Resets done so the same callback and Result can be reused; await would otherwise return
        // the earlier value at once.
        none.done = false;
        boards.getCurrentPlayerScore(high, MCSGoogleGamesLeaderboards.TIME_SPAN_ALL_TIME, MCSGoogleGamesLeaderboards.COLLECTION_PUBLIC, scoreCallback);
        // With 1200 submitted, only 1500 ranks above it, which gives rank 2.
        assertEquals(2, none.await().<MCSLeaderboardScore>ok().rank());

        SocialCallbacks top = cb();
        boards.getTopScores(high, MCSGoogleGamesLeaderboards.TIME_SPAN_ALL_TIME, MCSGoogleGamesLeaderboards.COLLECTION_PUBLIC, 3, true, scoresInto(top));
        MCSLeaderboardScoreList page = top.await().ok();
        assertTrue(Arrays.equals(new long[] {1500, 1200, 900}, values(page)));
        SocialCallbacks next = cb();
        // The next page of three, after 1500, 1200 and 900, holds 800, 700 and 600.
        boards.getMoreScores(page, 3, MCSGoogleGamesLeaderboards.PAGE_DIRECTION_NEXT, scoresInto(next));
        assertTrue(Arrays.equals(new long[] {800, 700, 600}, values(next.await().<MCSLeaderboardScoreList>ok())));
        SocialCallbacks mine = cb();
        // Five scores are asked for from the daily social collection, but only 1200 and 900 come
        // back.
        boards.getPlayerCenteredScores(high, MCSGoogleGamesLeaderboards.TIME_SPAN_DAILY, MCSGoogleGamesLeaderboards.COLLECTION_SOCIAL, 5, true, scoresInto(mine));
        assertTrue(Arrays.equals(new long[] {1200, 900}, values(mine.await().<MCSLeaderboardScoreList>ok())));

        // The error callback does nothing; the check is that the opened screen shows the
        // leaderboard's name.
        boards.show(high, new MCSGoogleGamesLeaderboards.ShowLeaderboardCallback() {
            public void onError(String leaderboardId, MCSocialException error) {
            }
        });
        awaitServicesScreen();
        assertTrue(driver.screen().contains("High score"));
    }
}
