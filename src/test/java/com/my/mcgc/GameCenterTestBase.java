/*
 * Sets up each Robolectric game-center test against a StandInServer. Before each test it starts
 * the server on StandInServer.port(), registers GAME_ID with SECRET, sets the achievement-list
 * fetch delay to 0 and calls MCGC.init with the server's api.php URL. After each test it closes
 * any current session and stops the server. Asynchronous answers land in a Result, whose get runs
 * the main looper until the callback has fired, so a test reads them in line. login combines these
 * steps into one blocking sign-in.
 */
package com.my.mcgc;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The game's part: the stand-in server, MCGC.init, and waiting for the callbacks. */
public abstract class GameCenterTestBase {
    static final long GAME_ID = 77;
    static final String SECRET = "game-secret";
    final Context context = RuntimeEnvironment.getApplication();
    StandInServer server;

    /** What a callback handed back: its value and its error. */
    static class Result<T> {
        /**
         * done is volatile and is written last in set, so once get sees it true, value and error
         * written before it are visible even if set ran on another thread.
         */
        volatile boolean done;
        T value;
        MCGCException error;

        void set(T v, MCGCException e) {
            value = v;
            error = e;
            done = true;
        }

        T get() {
            // Runs at most 2000 rounds of idling the main looper and sleeping 10 ms, so it waits
            // about 20 seconds before failing with "no callback".
            for (int i = 0; i < 2000 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (!done) sleep(10);
            }
            // Runs one more idle so main-looper tasks still queued after done turned true, or
            // after the wait ran out, are run before the result is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no callback", done);
            return value;
        }

        T ok() {
            T v = get();
            // The exception's text is the assertion message, so a failing test shows why the call
            // failed.
            assertNull(String.valueOf(error), error);
            return v;
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException clears; the sleep
            // just ends early.
            Thread.currentThread().interrupt();
        }
    }

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(StandInServer.port(), context.getCacheDir());
        server.gameCenter().addGame(GAME_ID, SECRET);
        server.start();
        // The field is static, so the 0 also holds in every later test run in the same JVM.
        MCGCSession.FETCH_ACHIEVEMENT_LIST_DELAY_MS = 0;
        // Starts in write mode; a test can call init(true) again to switch to read-only.
        init(false);
    }

    @After
    public void stopServer() {
        // Closes the session left by the test so the next test starts with none.
        if (MCGCSession.currentSession() != null) MCGCSession.currentSession().close();
        server.stop();
    }

    void init(boolean readOnly) {
        MCGC.init(context, GAME_ID, SECRET, readOnly, server.baseUrl() + "/mcgc/api.php");
    }

    /** Signs in with a VK account, closing the session that was current. */
    MCGCSession login(String vkId) {
        // Closing first means the session handed back is the only one open.
        if (MCGCSession.currentSession() != null) MCGCSession.currentSession().close();
        final Result<MCGCSession> r = new Result<MCGCSession>();
        MCGCSession.startWithSocial(new MCGCAuthParamsVk(vkId), new MCGCSession.AuthorizeCallback() {
            public void onAuthorize(MCGCSession session, MCGCException exception) {
                r.set(session, exception);
            }
        });
        // ok blocks until the callback arrives and fails the test if it carried an exception.
        return r.ok();
    }
}
