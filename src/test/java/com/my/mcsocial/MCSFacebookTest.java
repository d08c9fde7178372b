/*
 * Tests MCSFacebook inside the launched MainActivity through AppDriver, comparing its results with
 * the data read through com.facebook.Graph. setUp clears the static mInstance by reflection before
 * launch so the test does not reuse an MCSFacebook left by an earlier one. Each call reports into
 * a SocialCallbacks. Its await may take a label such as "Allow", "Share" or "Cancel", and the
 * label decides how the call ends, as the cancel cases show. tearDown closes the app after each
 * test.
 */
package com.my.mcsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.facebook.Graph;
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

@RunWith(RobolectricTestRunner.class)
public class MCSFacebookTest {
    private final AppDriver driver = new AppDriver();
    private MCSFacebook facebook;

    @Before
    public void setUp() {
        // Clears the singleton field by name; renaming mInstance in MCSFacebook would make this
        // reflection fail.
        ReflectionHelpers.setStaticField(MCSFacebook.class, "mInstance", null);
        driver.launch(MainActivity.class);
        facebook = MCSFacebook.instance();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    private SocialCallbacks cb() {
        return new SocialCallbacks(driver);
    }

    /**
     * Logs in by answering "Allow" and fails the test if login reports an error.
     */
    private void login() {
        SocialCallbacks login = cb();
        facebook.login(login);
        login.await("Allow").ok();
    }

    @Test
    public void loginAuthInfoAndLogout() {
        SocialCallbacks cancelled = cb();
        facebook.login(cancelled);
        // Cancelling the login gives MCSUserCancelException and leaves the user logged out.
        assertTrue(cancelled.await("Cancel").error instanceof MCSUserCancelException);
        assertFalse(facebook.isLoggedIn());

        login();
        assertTrue(facebook.isLoggedIn());
        MCSAuthInfo auth = facebook.getAuthInfo();
        assertEquals(1, auth.socialId());
        assertTrue(auth.token().length() > 0);
        // expires is compared with the current time in seconds, so the token must expire later
        // than now.
        assertTrue(auth.expires() > System.currentTimeMillis() / 1000);

        facebook.logout();
        assertFalse(facebook.isLoggedIn());
    }

    @Test
    public void usersAndFriends() {
        login();
        SocialCallbacks me = cb();
        facebook.getCurrentUser(me);
        MCSUser user = me.await().ok();
        assertEquals(Graph.ME, user.userId());
        assertEquals("Alex Mitchell", user.displayName());
        assertEquals(1990, user.birthDate().year());
        assertEquals("Lisbon", user.location());

        SocialCallbacks users = cb();
        facebook.getUsers(Arrays.asList("100003", "100004"), users);
        List<MCSUser> friends = users.await().ok();
        assertEquals(1, friends.size());
        assertEquals("Ivan", friends.get(0).firstName());

        SocialCallbacks ids = cb();
        facebook.getFriendsIds(ids);
        // Only 100002 and 100003 are friend ids, yet getUser below still finds 100004.
        assertEquals(Arrays.asList("100002", "100003"), ids.await().ok());

        SocialCallbacks other = cb();
        facebook.getUser("100004", other);
        assertEquals("Lena Berg", other.await().<MCSUser>ok().displayName());
        SocialCallbacks missing = cb();
        facebook.getUser("999", missing);
        assertTrue(missing.await().error instanceof MCSNotFoundException);
    }

    @Test
    public void postsInvitesAndOpenGraph() {
        login();
        MCSPost post = new MCSPost();
        post.message = "Level 5 done";
        SocialCallbacks wall = cb();
        facebook.postOnWall(post, wall);
        String id = wall.await("Allow").<MCSPost>ok().postId();
        // Reads the post back from Graph by its id to check that the message was stored.
        assertEquals("Level 5 done", Graph.get().object(id).optString("message"));

        MCSPost photo = new MCSPost();
        photo.message = "my base";
        // A 4x4 bitmap attaches an image to the post; this post is awaited with no label.
        photo.image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        SocialCallbacks photoPost = cb();
        facebook.postOnWall(photo, photoPost);
        assertTrue(photoPost.await().<MCSPost>ok().postId().length() > 0);

        SocialCallbacks dialog = cb();
        facebook.postOnWallDialog(post, dialog);
        // A post made through the dialog gets an id prefixed with the wall owner's id: Graph.ME
        // for the user's own wall, "100002" for the friend's.
        assertTrue(dialog.await("Share").<MCSPost>ok().postId().startsWith(Graph.ME + "_"));
        SocialCallbacks friendWall = cb();
        facebook.postOnUserWall(post, "100002", friendWall);
        assertTrue(friendWall.await("Share").<MCSPost>ok().postId().startsWith("100002_"));
        SocialCallbacks dialogCancel = cb();
        facebook.postOnWallDialog(post, dialogCancel);
        assertTrue(dialogCancel.await("Cancel").error instanceof MCSUserCancelException);

        MCSInvite invite = new MCSInvite();
        invite.message = "Join me";
        SocialCallbacks sent = cb();
        facebook.sendInvite(invite, sent);
        // The invite names no users, and the test expects it to go to exactly the friend ids
        // 100002 and 100003.
        assertEquals(Arrays.asList("100002", "100003"), sent.await("Send").<MCSInvite>ok().invitedUserIds());
        SocialCallbacks noMessage = cb();
        facebook.sendInvite(new MCSInvite(), noMessage);
        assertTrue(noMessage.await().error instanceof MCSIncompleteDataException);

        // One-element arrays let the anonymous callback record its outcome in variables the test
        // can read.
        final MCSOpenGraphRequest[] published = new MCSOpenGraphRequest[1];
        final MCSocialException[] failed = new MCSocialException[1];
        MCSFacebook.OpenGraphCallback og = new MCSFacebook.OpenGraphCallback() {
            public void onError(MCSocialException exception) {
                failed[0] = exception;
            }

            public void onSuccess(MCSOpenGraphRequest openGraph) {
                published[0] = openGraph;
            }
        };
        MCSOpenGraphRequest action = new MCSOpenGraphRequest();
        action.action = "conquer";
        facebook.publishOpenGraphTimeline(action, og);
        // Takes up to 100 steps for the error: with no namespace the action is rejected with
        // MCSIncompleteDataException.
        for (int i = 0; i < 100 && failed[0] == null; i++) driver.step();
        assertTrue(failed[0] instanceof MCSIncompleteDataException);
        action.namespace = "evolution";
        action.putParam("planet", "Mars");
        facebook.publishOpenGraphTimeline(action, og);
        // Takes up to 500 steps with 10 ms sleeps, about 5 seconds, for the publish to succeed.
        for (int i = 0; i < 500 && published[0] == null; i++) {
            driver.step();
            AppDriver.sleep(10);
        }
        // The published request's id looks up the stored object in Graph, which must carry the
        // "planet" param.
        assertEquals("Mars", Graph.get().object(published[0].getRequestId()).optString("planet"));
    }

    @Test
    public void callsWhileLoggedOutAreRefused() {
        SocialCallbacks user = cb();
        facebook.getCurrentUser(user);
        assertTrue(user.await().error instanceof MCSNotLoggedInException);
        SocialCallbacks post = cb();
        facebook.postOnWall(new MCSPost(), post);
        assertTrue(post.await().error instanceof MCSNotLoggedInException);
        SocialCallbacks ids = cb();
        facebook.getFriendsIds(ids);
        assertTrue(ids.await().error instanceof MCSNotLoggedInException);
    }
}
