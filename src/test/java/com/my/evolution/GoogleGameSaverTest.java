/*
 * Exercises the game-save requests that MainActivity's request stub accepts as method names with
 * JSON arguments. The tests cover writing a save and reading it back, listing names, falling back
 * to Drive files, refusing calls without an account, and settling snapshot conflicts. Each request
 * goes through call(), which hands a Reply to the stub and then steps AppDriver until the reply
 * arrives. The account is added to the shadow AccountManager before launch. client() connects a
 * second GoogleApiClient on the same account, so tests can seed snapshots and Drive files as if
 * they came from elsewhere.
 */
package com.my.evolution;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.widget.ListView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;

import global.utility.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleGameSaverTest {
    private final AppDriver driver = new AppDriver();
    private MainActivity main;
    /**
     * A nanoTime suffix gives each test instance a distinct account name.
     */
    private final String account = "player" + System.nanoTime() + "@example.com";

    /** The game script's callback. */
    private class Reply implements ResponseCallback {
        /**
         * These fields are volatile because await polls them in a loop while the stub's callback
         * is what sets them.
         */
        volatile JSONObject result;
        volatile Exception error;

        public void onSuccess(JSONObject r) {
            result = r;
        }

        public void onError(Exception e) {
            error = e;
        }

        /**
         * Steps the app about every 10 ms until a result or an error arrives, giving up after 500
         * rounds. One more step afterwards runs anything the callback posted. On timeout the Reply
         * is still returned, with both fields null.
         */
        Reply await() {
            for (int i = 0; i < 500 && result == null && error == null; i++) {
                driver.step();
                AppDriver.sleep(10);
            }
            driver.step();
            return this;
        }
    }

    private void start(boolean signedIn) {
        if (signedIn) {
            shadowOf(AccountManager.get(driver.app)).addAccount(new Account(account, GoogleApiClient.ACCOUNT_TYPE));
        }
        // The launch comes after the account is added, so the activity starts with the account
        // already present.
        main = (MainActivity) driver.launch(MainActivity.class);
    }

    @After
    public void tearDown() {
        driver.close();
    }

    private GoogleApiClient client() {
        // blockingConnect returns only once connected, so callers can seed data with the client at
        // once.
        GoogleApiClient client = new GoogleApiClient.Builder(driver.app).setAccountName(account).build();
        client.blockingConnect();
        return client;
    }

    private Reply call(String method, String args) {
        Reply reply = new Reply();
        main.getRequestsStub().invoke(method, args, reply);
        return reply.await();
    }

    private Reply write(byte[] bytes, int level) {
        // The JSON is built by hand: bytes as Base64, size as a number and level as a quoted
        // string. For {5,6,7} at level 12, size is 3 and level is "12".
        return call("WriteGoogleDrive", "{\"bytes\":\"" + Base64.encode(bytes) + "\",\"size\":" + bytes.length + ",\"level\":\"" + level + "\"}");
    }

    /**
     * buf can be longer than the data, so only the first "read" bytes are kept. With bufSize 2 on
     * the 4-byte old_save_1, read is 2 and {1,2} is returned.
     */
    private byte[] read(String name, int bufSize, boolean forceDrive) throws Exception {
        Reply r = call("ReadGoogleDrive", "{\"fileName\":\"" + name + "\",\"bufSize\":" + bufSize + ",\"forceDrive\":" + forceDrive + "}");
        assertEquals(null, r.error);
        byte[] buf = Base64.decode(r.result.getString("buf"));
        byte[] read = new byte[r.result.getInt("read")];
        System.arraycopy(buf, 0, read, 0, read.length);
        return read;
    }

    private JSONArray query(String prefix, boolean forceDrive) throws Exception {
        Reply r = call("QueryGoogleDrive", "{\"prefix\":\"" + prefix + "\",\"forceDrive\":" + forceDrive + "}");
        assertEquals(null, r.error);
        return r.result.getJSONArray("fileNames");
    }

    @Test
    public void writtenSaveIsReadBack() throws Exception {
        start(true);
        assertEquals(null, write(new byte[] {5, 6, 7}, 12).error);
        assertArrayEquals(new byte[] {5, 6, 7}, read(GoogleGameSaver.SAVE_FILE_NAME, 100, false));
    }

    @Test
    public void aLoadThatFindsNoSaveAnswersWithAnError() {
        start(true);
        // A snapshot exists but under another name, so the load without forceDrive answers with
        // the not-found status instead of falling back.
        Games.Snapshots.commitFromAnotherDevice(client(), "another_save", new byte[] {1}, "tablet", 1000);
        Reply r = call("ReadGoogleDrive", "{\"fileName\":\"x\",\"bufSize\":4}");
        assertEquals("Error load! Status - STATUS_SNAPSHOT_NOT_FOUND", r.error.getMessage());
    }

    @Test
    public void queryNamesTheSnapshotOnceASaveExists() throws Exception {
        start(true);
        // Before any save, nothing is listed. After one write, the listing holds just the save
        // file name, even for an unrelated prefix.
        assertEquals(0, query("commy", false).length());
        write(new byte[] {1}, 1);
        assertEquals("[\"" + GoogleGameSaver.SAVE_FILE_NAME + "\"]", query("anything", false).toString());
    }

    @Test
    public void driveIsTheFallback() throws Exception {
        start(true);
        // With no save snapshot yet, reads and queries without forceDrive reach these Drive files.
        // "save" matches both old_save names but not "other", though neither name starts with it.
        Drive.DriveApi.putFile(client(), "old_save_1", new byte[] {1, 2, 3, 4});
        Drive.DriveApi.putFile(client(), "old_save_10", new byte[] {9});
        Drive.DriveApi.putFile(client(), "other", new byte[] {8});
        assertArrayEquals(new byte[] {1, 2}, read("old_save_1", 2, false));
        assertEquals("[\"old_save_1\",\"old_save_10\"]", query("save", false).toString());

        // Once a save snapshot exists, forceDrive is what reaches the Drive files. A missing Drive
        // name then fails with File not found.
        write(new byte[] {7}, 3);
        assertArrayEquals(new byte[] {9}, read("old_save_10", 16, true));
        assertEquals("[\"other\"]", query("oth", true).toString());
        assertEquals("File not found", call("ReadGoogleDrive", "{\"fileName\":\"nope\",\"bufSize\":4,\"forceDrive\":true}").error.getMessage());
    }

    @Test
    public void notSignedInAndUnknownMethodsAreRefused() {
        start(false);
        // Without an account, read and query both answer Not connected, while an unknown method
        // name gets its own refusal.
        assertEquals("Not connected", call("ReadGoogleDrive", "{\"fileName\":\"x\",\"bufSize\":4}").error.getMessage());
        assertEquals("Not connected", call("QueryGoogleDrive", "{\"prefix\":\"x\"}").error.getMessage());
        assertEquals("Invalid method name", call("DeleteGoogleDrive", "{}").error.getMessage());
    }

    @Test
    public void conflictsResolveByTimeOnSaveAndByTheUsersPickOnLoad() throws Exception {
        start(true);
        write(new byte[] {1}, 1);
        // A remote commit stamped a minute ahead conflicts with the next write. The write still
        // succeeds, no chooser replaces MainActivity, and reading back gives the local {3}.
        Games.Snapshots.commitFromAnotherDevice(client(), GoogleGameSaver.SAVE_FILE_NAME, new byte[] {2}, "tablet", System.currentTimeMillis() + 60000);
        assertEquals(null, write(new byte[] {3}, 3).error);
        assertTrue(driver.top() instanceof MainActivity);
        assertArrayEquals(new byte[] {3}, read(GoogleGameSaver.SAVE_FILE_NAME, 16, false));

        // A remote commit with an old timestamp makes the next load open SelectSnapshotActivity
        // instead of answering. The loop waits up to 500 steps for the chooser to reach the top.
        Games.Snapshots.commitFromAnotherDevice(client(), GoogleGameSaver.SAVE_FILE_NAME, new byte[] {4}, "tablet", 1000);
        Reply load = new Reply();
        main.getRequestsStub().invoke("ReadGoogleDrive", "{\"fileName\":\"x\",\"bufSize\":16}", load);
        for (int i = 0; i < 500 && !(driver.top() instanceof SelectSnapshotActivity); i++) {
            driver.step();
            AppDriver.sleep(10);
        }
        String screen = driver.screen();
        // The chooser shows the local save, labelled with level 3 from the last write, next to the
        // other device's entry.
        assertTrue(screen, screen.contains("Save of Evolution, Level: 3") && screen.contains("tablet"));
        ListView list = (ListView) driver.top().findViewById(R.id.snapshotList);
        // Row 1 is the other device's entry here, so the load answers with {4}, and later plain
        // reads return it too.
        list.performItemClick(list.getChildAt(1), 1, 1);
        load.await();
        assertEquals(null, load.error);
        assertArrayEquals(new byte[] {4}, Base64.decode(load.result.getString("buf")));
        assertArrayEquals(new byte[] {4}, read(GoogleGameSaver.SAVE_FILE_NAME, 16, false));

        // Backing out of the choice answers the load too.
        Games.Snapshots.commitFromAnotherDevice(client(), GoogleGameSaver.SAVE_FILE_NAME, new byte[] {5}, "tablet", 2000);
        Reply cancelled = new Reply();
        main.getRequestsStub().invoke("ReadGoogleDrive", "{\"fileName\":\"x\",\"bufSize\":16}", cancelled);
        // This wait is bounded by five seconds of wall time instead of a step count. If the
        // chooser never shows, driver.top() on the next line is not the chooser.
        for (long end = System.currentTimeMillis() + 5000; !(driver.top() instanceof SelectSnapshotActivity) && System.currentTimeMillis() < end; ) {
            driver.step();
            AppDriver.sleep(10);
        }
        driver.top().onBackPressed();
        assertEquals("Snapshot choice cancelled", cancelled.await().error.getMessage());
    }
}
