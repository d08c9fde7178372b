/*
 * Drives MCSMailRu inside a running app against a local HTTP server that each test seeds with an
 * app key and a client secret. The tests then check what reaches the game's callbacks and what the
 * server recorded. setUp starts the server and points the library at it through the
 * mcsocial.httpBase system property. It then clears the singleton before launching the activity,
 * so each test's instance is built after that property is in place. Each call gets a
 * SocialCallbacks that the test waits on with await, except the MCSMyCom login, which answers
 * through MyComResult.
 */
package com.my.mcsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.my.evolution.AppDriver;
import com.my.evolution.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.SocialApis;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MCSMailRuTest {
    /**
     * login() browses to this address and then expects the login to succeed.
     */
    private static final String SUCCESS = "http://connect.mail.ru/oauth/success.html";
    private final AppDriver driver = new AppDriver();
    private StandInServer server;
    private MCSMailRu mailru;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(StandInServer.port(), driver.app.getCacheDir());
        server.socialApis().addMailRuApp("700001", "mailru-private-key");
        server.socialApis().addMyComClient("evolution-client", "mycom-client-secret");
        server.start();
        System.setProperty("mcsocial.httpBase", server.baseUrl());
        // Cleared so that instance() builds a new object in this test instead of reusing one made
        // under an earlier test's server address.
        ReflectionHelpers.setStaticField(MCSMailRu.class, "mInstance", null);
        driver.launch(MainActivity.class);
        mailru = MCSMailRu.instance();
    }

    @After
    public void tearDown() {
        driver.close();
        // Cleared so that this test's server address is not seen by later tests.
        System.clearProperty("mcsocial.httpBase");
        server.stop();
    }

    private SocialCallbacks cb() {
        return new SocialCallbacks(driver);
    }

    /**
     * Starts the flow, browses to SUCCESS and fails the test unless the callback reports success
     * with no error.
     */
    private void login() throws Exception {
        SocialCallbacks login = cb();
        mailru.login(login);
        driver.browse(SUCCESS);
        login.await().ok();
    }

    @Test
    public void loginRefreshAndLogout() throws Exception {
        SocialCallbacks cancelled = cb();
        mailru.login(cancelled);
        // Cancelling the dialog the login opened must end in MCSUserCancelException and leave the
        // instance logged out.
        ShadowDialog.getLatestDialog().cancel();
        assertTrue(cancelled.await().error instanceof MCSUserCancelException);
        assertFalse(mailru.isLoggedIn());

        // With the server's token lifetime set to 3, a second login call is expected to succeed
        // without any browser step and to hand back a different token.
        server.socialApis().setMailRuTokenLifetime(3);
        login();
        assertTrue(mailru.isLoggedIn());
        MCSAuthInfo first = mailru.getAuthInfo();
        // The test pins this network's social id to 4.
        assertEquals(4, first.socialId());
        SocialCallbacks again = cb();
        mailru.login(again);
        again.await().ok();
        assertNotEquals(first.token(), mailru.getAuthInfo().token());
        // Dropping the singleton mimics a restart; the new instance logging in without a browser
        // step shows that the session outlives the object.
        ReflectionHelpers.setStaticField(MCSMailRu.class, "mInstance", null);
        mailru = MCSMailRu.instance();
        SocialCallbacks restarted = cb();
        mailru.login(restarted);
        restarted.await().ok();
        SocialCallbacks me = cb();
        mailru.getCurrentUser(me);
        assertEquals(SocialApis.MAILRU_ME, me.await().<MCSUser>ok().userId());

        // Logout must clear both the logged-in state and the auth info.
        mailru.logout();
        assertFalse(mailru.isLoggedIn());
        assertNull(mailru.getAuthInfo());
    }

    @Test
    public void usersFriendsAndPosts() throws Exception {
        login();
        SocialCallbacks me = cb();
        mailru.getCurrentUser(me);
        MCSUser user = me.await().ok();
        assertEquals(SocialApis.MAILRU_ME, user.userId());
        assertEquals("Oleg Ivanov", user.displayName());
        assertEquals("Russia, Moscow", user.location());
        assertEquals(1988, user.birthDate().year());

        SocialCallbacks missing = cb();
        // An id the server does not know must come back as MCSNotFoundException, not as an empty
        // user.
        mailru.getUser("999999", missing);
        assertTrue(missing.await().error instanceof MCSNotFoundException);

        List<String> ids = new ArrayList<String>();
        // This gives 251 ids in all, 250 generated plus 1002, and the call is expected to return
        // one user for each.
        for (int i = 0; i < 250; i++) ids.add(String.valueOf(5000 + i));
        ids.add("1002");
        SocialCallbacks users = cb();
        mailru.getUsers(ids, users);
        assertEquals(251, users.await().<List<MCSUser>>ok().size());

        SocialCallbacks friends = cb();
        mailru.getFriendsIds(friends);
        assertEquals(Arrays.asList("1002", "1003"), friends.await().ok());

        MCSPost post = new MCSPost();
        post.message = "Conquered Mars";
        SocialCallbacks wall = cb();
        mailru.postOnWall(post, wall);
        // The wall post must come back with a non-empty post id.
        assertTrue(wall.await().<MCSPost>ok().postId().length() > 0);
        post.description = "Come and play";
        SocialCallbacks guestbook = cb();
        mailru.postOnUserWall(post, "1002", guestbook);
        guestbook.await().ok();
        // Index 0 is read as the wall post and index 1 as the post sent for user 1002, matching
        // the order of the two calls.
        assertEquals("1002", server.socialApis().mailRuPosts().get(1).getString("uid"));
        assertEquals("Conquered Mars", server.socialApis().mailRuPosts().get(0).getString("user_text"));

        SocialCallbacks empty = cb();
        // A post with no fields set is refused as incomplete by both wall calls.
        mailru.postOnWall(new MCSPost(), empty);
        assertTrue(empty.await().error instanceof MCSIncompleteDataException);
        SocialCallbacks noDescription = cb();
        mailru.postOnUserWall(new MCSPost(), "1002", noDescription);
        assertTrue(noDescription.await().error instanceof MCSIncompleteDataException);
    }

    @Test
    public void callsWhileLoggedOutAreRefused() {
        // Without a login, both a read and a post are refused with MCSNotLoggedInException.
        SocialCallbacks user = cb();
        mailru.getCurrentUser(user);
        assertTrue(user.await().error instanceof MCSNotLoggedInException);
        MCSPost post = new MCSPost();
        post.message = "hi";
        SocialCallbacks wall = cb();
        mailru.postOnWall(post, wall);
        assertTrue(wall.await().error instanceof MCSNotLoggedInException);
    }

    /** The game's side of a My.com login. */
    private static class MyComResult implements MCSMyCom.LoginCallback {
        /**
         * The fields are volatile so that writes made on another thread are seen by the polling
         * loops.
         */
        volatile MCSMyComAuthInfo info;
        volatile MCSocialException error;
        /**
         * Counts every answer, so the cancel test can tell a second answer from the first.
         */
        volatile int answers;

        public void onSuccess(MCSMyComAuthInfo authInfo) {
            info = authInfo;
            answers++;
        }

        public void onError(MCSocialException exception) {
            error = exception;
            answers++;
        }
    }

    /** The user signs in as the given My.com user, or cancels when null. */
    private MyComResult myComLogin(String uid) throws Exception {
        MyComResult result = new MyComResult();
        MCSMyCom.login(result);
        if (uid != null) driver.browse("mycom-evolution://login", uid);
        else ShadowDialog.getLatestDialog().cancel();
        // Polls for up to 500 rounds of a step plus 10 ms; if no answer comes, the result is
        // returned with both fields null and the caller's assertions fail.
        for (int i = 0; i < 500 && result.info == null && result.error == null; i++) {
            driver.step();
            AppDriver.sleep(10);
        }
        return result;
    }

    @Test
    public void myComLoginGivesTheGameItsAuthInfo() throws Exception {
        MyComResult ok = myComLogin("mc-501");
        assertNull(ok.error);
        assertEquals("mc-501", ok.info.userId());
        assertTrue(ok.info.accessToken().length() > 0);
        // The expiry is compared with the current time in whole seconds, so it must be a time in
        // seconds that lies in the future.
        assertTrue(ok.info.expirationDate() > System.currentTimeMillis() / 1000);
        MyComResult other = myComLogin("mc-502");
        // A second login as another user must return that user's name, not data left over from the
        // first login.
        assertEquals("Anna Smirnova", other.info.userName());

        assertTrue(myComLogin(null).error instanceof MCSUserCancelException);
        // A cancel while the token exchange runs gives one answer only.
        MyComResult cancelled = new MyComResult();
        MCSMyCom.login(cancelled);
        driver.browse("mycom-evolution://login", "mc-501");
        ShadowDialog.getLatestDialog().cancel();
        // Only a second answer ends this wait early, so it normally runs the full 2 seconds, which
        // gives a late answer time to arrive.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end && cancelled.answers < 2; ) {
            driver.step();
            AppDriver.sleep(10);
        }
        assertEquals(1, cancelled.answers);

        // Registers the client id again with another secret; the login that follows is expected to
        // give no auth info and an error caused by a JSONException.
        server.socialApis().addMyComClient("evolution-client", "another-secret");
        MyComResult failed = myComLogin("mc-501");
        assertNull(failed.info);
        assertTrue(failed.error.getCause() instanceof org.json.JSONException);
    }
}
