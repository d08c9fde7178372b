/*
 * Collects the single answer a social call gives the game, whichever callback interface the call
 * uses, and lets a test wait for it by stepping the app.
 */
package com.my.mcsocial;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.my.evolution.AppDriver;

import java.util.List;

/** The game's side of a social call: whatever callback it is, what it got back. */
class SocialCallbacks implements MCSocial.LoginCallback, MCSocial.UserCallback, MCSocial.UserListCallback,
        MCSocial.UserIdsCallback, MCSocial.PostOnWallCallback, MCSocial.InviteCallback {
    private final AppDriver driver;
    /**
     * This is written last in set and onError, and since all three fields are volatile, a thread
     * that sees done as true also sees value or error.
     */
    volatile boolean done;
    volatile Object value;
    volatile MCSocialException error;
    /**
     * Counts the answers so that tests can check a call answered only once.
     */
    volatile int answers;

    SocialCallbacks(AppDriver driver) {
        this.driver = driver;
    }

    void set(Object v) {
        value = v;
        answers++;
        done = true;
    }

    public void onError(MCSocial social, MCSocialException exception) {
        error = exception;
        answers++;
        done = true;
    }

    public void onSuccess(MCSocial social) {
        set(social);
    }

    public void onSuccess(MCSocial social, MCSUser user) {
        set(user);
    }

    public void onSuccess(MCSocial social, MCSPost post) {
        set(post);
    }

    public void onSuccess(MCSocial social, MCSInvite invite) {
        set(invite);
    }

    @SuppressWarnings("rawtypes")
    public void onSuccess(MCSocial social, List list) {
        set(list);
    }

    /** Plays the system until the callback is answered; presses the named buttons as they show. */
    SocialCallbacks await(String... presses) {
        // Index of the next button to press; it moves on only when press reports that the button
        // was found.
        int next = 0;
        // Runs up to 1000 rounds of a step, an optional press and a 10 ms sleep.
        for (int i = 0; i < 1000 && !done; i++) {
            driver.step();
            if (next < presses.length && driver.press(presses[next])) next++;
            AppDriver.sleep(10);
        }
        // One more step runs after the loop, whether or not the answer came.
        driver.step();
        assertTrue("no callback", done);
        return this;
    }

    @SuppressWarnings("unchecked")
    <T> T ok() {
        // Fails with the error's text if the call failed; the cast is unchecked, so a wrong
        // expected type fails only where the caller uses the value.
        assertNull(String.valueOf(error), error);
        return (T) value;
    }
}
