/*
 * Runs MCSTwitter in a running app against a local server seeded with one consumer key and secret.
 * twitter4j is pointed at that server before the singleton is rebuilt. Logins go through the
 * browser to the CALLBACK address with an allow or deny choice, and each answer is awaited through
 * SocialCallbacks. The tests check that the session survives a rebuilt singleton, and they cover
 * reads, friend and following ids, status posts recorded by the server, invites and refusals while
 * logged out.
 */
package com.my.mcsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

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

import standin.StandInServer;
import standin.TwitterApi;

@RunWith(RobolectricTestRunner.class)
public class MCSTwitterTest {
    /**
     * login() browses to this address with the user's choice, allow or deny.
     */
    private static final String CALLBACK = "evolution-twitter://callback";
    private final AppDriver driver = new AppDriver();
    private StandInServer server;
    private MCSTwitter twitter;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(StandInServer.port(), driver.app.getCacheDir());
        server.twitterApi().addApp("evolution-consumer-key", "evolution-consumer-secret");
        server.start();
        // This must run before the singleton is created, so that the instance built below talks to
        // this test's server.
        TwitterApi.pointTwitter4jAt(server.baseUrl());
        ReflectionHelpers.setStaticField(MCSTwitter.class, "mInstance", null);
        driver.launch(MainActivity.class);
        twitter = MCSTwitter.instance();
    }

    @After
    public void tearDown() {
        driver.close();
        server.stop();
    }

    private SocialCallbacks cb() {
        return new SocialCallbacks(driver);
    }

    /**
     * Returns the callback once it has answered, without checking the answer, so callers can
     * assert either success or an error.
     */
    private SocialCallbacks login(String choice) throws Exception {
        SocialCallbacks login = cb();
        twitter.login(login);
        driver.browse(CALLBACK, choice);
        return login.await();
    }

    @Test
    public void loginKeepsTheSessionAcrossARestart() throws Exception {
        // Denying at the callback counts as a user cancel and leaves the instance logged out.
        assertTrue(login("deny").error instanceof MCSUserCancelException);
        assertFalse(twitter.isLoggedIn());

        // A cancel while the token exchange runs gives one answer only.
        SocialCallbacks cancelled = cb();
        twitter.login(cancelled);
        driver.browse(CALLBACK, "allow");
        ShadowDialog.getLatestDialog().cancel();
        // Only a second answer can end this wait before its 2 seconds are up, so a late duplicate
        // answer has time to show.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end && cancelled.answers < 2; ) {
            driver.step();
            AppDriver.sleep(10);
        }
        assertEquals(1, cancelled.answers);

        login("allow").ok();
        assertTrue(twitter.isLoggedIn());
        // The test pins this network's social id to 2 and expects the token to start with the user
        // id TwitterApi.ME followed by a dash.
        assertEquals(2, twitter.getAuthInfo().socialId());
        assertTrue(twitter.getAuthInfo().token().startsWith(TwitterApi.ME + "-"));

        // A rebuilt singleton is still logged in, so the session is kept beyond the object; after
        // logout, another rebuild must come up logged out, so logout also clears what was kept.
        ReflectionHelpers.setStaticField(MCSTwitter.class, "mInstance", null);
        twitter = MCSTwitter.instance();
        assertTrue(twitter.isLoggedIn());
        twitter.logout();
        assertFalse(twitter.isLoggedIn());
        ReflectionHelpers.setStaticField(MCSTwitter.class, "mInstance", null);
        assertFalse(MCSTwitter.instance().isLoggedIn());
    }

    @Test
    public void usersFriendsStatusesAndInvites() throws Exception {
        login("allow").ok();
        SocialCallbacks me = cb();
        twitter.getCurrentUser(me);
        assertEquals("Alex T", me.await().<MCSUser>ok().displayName());
        SocialCallbacks missing = cb();
        twitter.getUser("99", missing);
        // Id 99 is unknown to the server and must come back as MCSNotFoundException.
        assertTrue(missing.await().error instanceof MCSNotFoundException);

        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < 150; i++) ids.add(String.valueOf(30000 + i));
        SocialCallbacks users = cb();
        twitter.getUsers(ids, users);
        // These are 150 generated ids, and one user is expected for each.
        assertEquals(150, users.await().<List<MCSUser>>ok().size());

        SocialCallbacks friends = cb();
        twitter.getFriendsIds(friends);
        assertEquals(Arrays.asList("20002", "20003", "20004", "20005"), friends.await().ok());
        SocialCallbacks followings = cb();
        twitter.getFollowingsIds(followings);
        // The followings are expected to be a subset of the friend ids above, namely 20003 and
        // 20005.
        assertEquals(Arrays.asList("20003", "20005"), followings.await().ok());

        MCSPost post = new MCSPost();
        post.message = "Won the war of Mars";
        SocialCallbacks status = cb();
        twitter.postOnWall(post, status);
        status.await().ok();
        // The same post is sent again with an 8 by 8 bitmap; status 1 on the server is this second
        // post, and it must carry a non-zero count of media bytes.
        post.image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        SocialCallbacks withImage = cb();
        twitter.postOnWall(post, withImage);
        withImage.await().ok();
        assertEquals("Won the war of Mars", server.twitterApi().statuses().get(1).getString("text"));
        assertTrue(server.twitterApi().statuses().get(1).getLong("media_bytes") > 0);

        MCSInvite invite = new MCSInvite();
        invite.message = "Play with me";
        invite.setUserIdsToInvite(Arrays.asList("20002", "99"));
        SocialCallbacks sent = cb();
        twitter.sendInvite(invite, sent);
        // Of 20002 and 99, only 20002 is reported as invited, and 99 is the id shown above not to
        // exist.
        assertEquals(Arrays.asList("20002"), sent.await().<MCSInvite>ok().invitedUserIds());
        SocialCallbacks noTargets = cb();
        MCSInvite empty = new MCSInvite();
        empty.message = "hi";
        // An invite with a message but no target ids is refused as incomplete.
        twitter.sendInvite(empty, noTargets);
        assertTrue(noTargets.await().error instanceof MCSIncompleteDataException);
    }

    @Test
    public void callsWhileLoggedOutAreRefused() {
        SocialCallbacks user = cb();
        twitter.getCurrentUser(user);
        assertTrue(user.await().error instanceof MCSNotLoggedInException);
        SocialCallbacks post = cb();
        // Even an empty post is refused as not logged in, so the login check comes before the data
        // check.
        twitter.postOnWall(new MCSPost(), post);
        assertTrue(post.await().error instanceof MCSNotLoggedInException);
    }
}
