/*
 * Exercises MCSOdnoklassniki inside a running app through the ru.ok.android.sdk.Odnoklassniki
 * class, with no HTTP server of its own. setUp clears the singleton before launching the activity,
 * so every test starts with a fresh, logged-out instance. Login choices are made by pressing the
 * named dialog buttons from await. The tests then check users, friend ids, posts and invites as
 * they reach SocialCallbacks.
 */
package com.my.mcsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import org.robolectric.util.ReflectionHelpers;

import ru.ok.android.sdk.Odnoklassniki;

@RunWith(RobolectricTestRunner.class)
public class MCSOdnoklassnikiTest {
    private final AppDriver driver = new AppDriver();
    private MCSOdnoklassniki ok;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(MCSOdnoklassniki.class, "mInstance", null);
        driver.launch(MainActivity.class);
        ok = MCSOdnoklassniki.instance();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    private SocialCallbacks cb() {
        return new SocialCallbacks(driver);
    }

    @Test
    public void loginAuthInfoAndLogout() {
        SocialCallbacks cancelled = cb();
        ok.login(cancelled);
        // await presses the Cancel button once it shows, and the login must then end with
        // MCSUserCancelException.
        assertTrue(cancelled.await("Cancel").error instanceof MCSUserCancelException);
        assertFalse(ok.isLoggedIn());

        SocialCallbacks login = cb();
        ok.login(login);
        login.await("Allow").ok();
        assertTrue(ok.isLoggedIn());
        String token = ok.getAuthInfo().token();
        // The test pins this network's social id to 3.
        assertEquals(3, ok.getAuthInfo().socialId());
        SocialCallbacks again = cb();
        // A second login with a live session needs no button press and must hand back a new token.
        ok.login(again);
        again.await().ok();
        assertNotEquals(token, ok.getAuthInfo().token());

        ok.logout();
        assertFalse(ok.isLoggedIn());
    }

    @Test
    public void usersFriendsPostsInvitesAndTokenRefresh() {
        SocialCallbacks login = cb();
        ok.login(login);
        login.await("Allow").ok();

        // The token is expired before the next call, yet getCurrentUser is still expected to
        // succeed, so the call has to obtain a new token itself.
        Odnoklassniki.getInstance().expireAccessToken();
        SocialCallbacks me = cb();
        ok.getCurrentUser(me);
        MCSUser user = me.await().ok();
        assertEquals(Odnoklassniki.ME, user.userId());
        assertEquals("Nina Volkova", user.displayName());
        assertEquals("RUSSIA, Kazan", user.location());
        assertEquals(1992, user.birthDate().year());

        SocialCallbacks other = cb();
        ok.getUser("5102", other);
        // User 5102 is expected to have birth month 3.
        assertEquals(3, other.await().<MCSUser>ok().birthDate().month());
        SocialCallbacks missing = cb();
        ok.getUser("1", missing);
        assertTrue(missing.await().error instanceof MCSNotFoundException);

        List<String> ids = new ArrayList<String>();
        // These are 150 generated ids, and one user is expected for each.
        for (int i = 0; i < 150; i++) ids.add(String.valueOf(6000 + i));
        SocialCallbacks users = cb();
        ok.getUsers(ids, users);
        assertEquals(150, users.await().<List<MCSUser>>ok().size());
        SocialCallbacks friends = cb();
        ok.getFriendsIds(friends);
        assertEquals(Arrays.asList("5102", "5103"), friends.await().ok());

        MCSPost post = new MCSPost();
        post.message = "Join my clan";
        SocialCallbacks noLink = cb();
        // A wall post with a message but no link is refused as incomplete, while the same post
        // with a link set succeeds.
        ok.postOnWall(post, noLink);
        assertTrue(noLink.await().error instanceof MCSIncompleteDataException);
        post.link = "https://example.com/evolution";
        SocialCallbacks shared = cb();
        ok.postOnWall(post, shared);
        assertTrue(shared.await().<MCSPost>ok().postId().length() > 0);

        MCSInvite invite = new MCSInvite();
        invite.message = "Play";
        invite.setUserIdsToInvite(Arrays.asList("5102", "6001"));
        SocialCallbacks sent = cb();
        ok.sendInvite(invite, sent);
        // Of the two ids, only 5102, one of the friend ids above, is expected back as invited.
        assertEquals(Arrays.asList("5102"), sent.await().<MCSInvite>ok().invitedUserIds());
    }

    @Test
    public void callsWhileLoggedOutAreRefused() {
        SocialCallbacks user = cb();
        ok.getCurrentUser(user);
        assertTrue(user.await().error instanceof MCSNotLoggedInException);
        SocialCallbacks invite = cb();
        // An empty invite is still refused as not logged in, so the login check must come before
        // any data check.
        ok.sendInvite(new MCSInvite(), invite);
        assertTrue(invite.await().error instanceof MCSNotLoggedInException);
    }
}
