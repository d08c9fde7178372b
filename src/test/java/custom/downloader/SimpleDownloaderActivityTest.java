/*
 * Robolectric tests run the game's installer from LauncherActivity through to MainActivity. setUp
 * writes two seeded random OBB files into a temporary folder, serves that folder over HTTP with
 * StandInServer and builds an AppDriver with 1 GiB of free storage. Tests then press buttons by id
 * name, advance queued work with step or settle, and read the screen back as text. Downloaded
 * files are compared byte for byte with the arrays setUp kept, and tearDown closes the driver
 * before it stops the server.
 */
package custom.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.my.evolution.AppDriver;
import com.my.evolution.LauncherActivity;
import com.my.evolution.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SimpleDownloaderActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private AppDriver driver;
    /**
     * The exact bytes written to main.obb and patch.obb, kept so downloads can be compared without
     * reading the served files again.
     */
    private byte[] main, patch;

    @Before
    public void setUp() throws Exception {
        main = write(folder.newFile("main.obb"), 6 * 1024 * 1024);
        patch = write(folder.newFile("patch.obb"), 100 * 1024);
        server = new StandInServer(StandInServer.port(), folder.getRoot());
        server.start();
        // 1L << 30 is 1,073,741,824 bytes, enough free space for both files;
        // notEnoughSpaceTellsTheShortfall lowers it before launching.
        driver = new AppDriver().storage(1L << 30);
    }

    @After
    public void tearDown() {
        driver.close();
        server.stop();
    }

    /**
     * Seeding Random with the size makes each file's content the same on every run, and main and
     * patch differ because their sizes differ.
     */
    private static byte[] write(File file, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return data;
    }

    private String allow() {
        // Read from the app's resources so the checks follow whatever text the string resource
        // holds.
        return driver.app.getString(com.my.evolution.R.string.installer_download_allow);
    }

    @Test
    public void confirmScreenShowsTheAllowMessageAndNetwork() {
        driver.launch(LauncherActivity.class);
        assertTrue(driver.top() instanceof SimpleDownloaderActivity);
        // The whole screen must match: the allow message, the network type, the roaming state, the
        // OK button and the app name, each followed by a newline.
        assertEquals(allow() + "\nNetwork: mobile\nRoaming: off\nOK\nEvolution\n", driver.screen());
    }

    @Test
    public void okDownloadsBothFilesAndStartsTheGame() throws Exception {
        android.app.Activity downloader = driver.launch(LauncherActivity.class);
        // The boolean from press is asserted so that a missing button fails here instead of in a
        // later check.
        assertTrue(driver.press("installerBtnOk"));
        assertTrue(driver.screen().contains("Downloading game data"));
        driver.settle();
        TextView loaded = (TextView) downloader.findViewById(com.my.evolution.R.id.progressTextView);
        // The text is passed as the failure message. Main and patch together are 6,291,456 +
        // 102,400 = 6,393,856 bytes, which divided by 1,048,576 is about 6.098 and rounds to 6.1;
        // main alone would give 6.0.
        assertTrue(loaded.getText().toString(), loaded.getText().toString().endsWith("/6.1 MB"));
        assertTrue(((TextView) downloader.findViewById(com.my.evolution.R.id.speedTextView)).getText().toString().endsWith("/s"));
        // After settle the progress bar must have left indeterminate mode.
        assertFalse(((ProgressBar) downloader.findViewById(com.my.evolution.R.id.installerProgressBar)).isIndeterminate());
        assertArrayEquals(main, Files.readAllBytes(driver.mainObb().toPath()));
        assertArrayEquals(patch, Files.readAllBytes(driver.patchObb().toPath()));
        // Once both files are complete, the game screen is on top.
        assertTrue(driver.top() instanceof MainActivity);
    }

    @Test
    public void cancelReturnsToConfirmAndOkAgainDownloads() throws Exception {
        driver.launch(LauncherActivity.class);
        driver.press("installerBtnOk");
        // A single step instead of settle, so cancel is pressed before the queued work has run to
        // its end.
        driver.step();
        assertTrue(driver.press("installerBtnCancel"));
        // Cancel brings back the confirm screen.
        assertTrue(driver.screen().startsWith(allow()));
        driver.settle();
        assertTrue(driver.top() instanceof SimpleDownloaderActivity);
        // No main OBB remains after the cancel, so the second OK has to fetch it again in full.
        assertFalse(driver.mainObb().exists());
        assertTrue(driver.press("installerBtnOk"));
        driver.settle();
        assertArrayEquals(main, Files.readAllBytes(driver.mainObb().toPath()));
        assertTrue(driver.top() instanceof MainActivity);
    }

    @Test
    public void failureShowsTheFailedMessage() {
        // Removing patch.obb from the served folder makes its download fail while main.obb is
        // still served.
        new File(folder.getRoot(), "patch.obb").delete();
        driver.launch(LauncherActivity.class);
        driver.press("installerBtnOk");
        driver.settle();
        assertTrue(driver.screen().startsWith(driver.app.getString(com.my.evolution.R.string.installer_download_failed)));
        // OK is pressed on the failed screen; patch.obb is still missing when the next step
        // unmounts storage.
        assertTrue(driver.press("installerBtnOk"));
        driver.settle();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // No settle follows, so the failed message must show as soon as OK is pressed with storage
        // unmounted.
        assertTrue(driver.press("installerBtnOk"));
        assertTrue(driver.screen().startsWith(driver.app.getString(com.my.evolution.R.string.installer_download_failed)));
    }

    @Test
    public void notEnoughSpaceTellsTheShortfall() {
        // 100 * 1024 * 1024 = 104,857,600 bytes free, set before launch so the space check sees
        // it.
        driver.storage(100L * 1024 * 1024);
        driver.launch(LauncherActivity.class);
        driver.press("installerBtnOk");
        assertTrue(driver.screen().startsWith("Not enough disk space: free up 400 MB and try again."));
        // No service was started, so the download never began.
        assertNull(shadowOf(driver.app).getNextStartedService());
    }

    @Test
    public void partialDownloadIsResumedWithRange() throws Exception {
        // The first 1000 bytes of the partial file are all 7s, unlike the real patch bytes. If the
        // patch were fetched from the start, they would be overwritten and the first assertion
        // below would fail.
        byte[] head = Arrays.copyOf(patch, 1000);
        Arrays.fill(head, (byte) 7);
        // The partial file sits next to the final path with ".download" added, which is where a
        // resume is expected to find it.
        File temp = new File(driver.patchObb().getPath() + ".download");
        Files.write(temp.toPath(), head);
        driver.launch(LauncherActivity.class);
        driver.press("installerBtnOk");
        driver.settle();
        byte[] got = Files.readAllBytes(driver.patchObb().toPath());
        assertArrayEquals(head, Arrays.copyOf(got, 1000));
        // The rest must be the patch from byte 1000 on, so only the remaining range was fetched
        // and appended to the kept head.
        assertArrayEquals(Arrays.copyOfRange(patch, 1000, patch.length), Arrays.copyOfRange(got, 1000, got.length));
        // The partial file is gone once the final file exists.
        assertFalse(temp.exists());
    }

    @Test
    public void notificationShowsOnlyWhileTheScreenIsStopped() {
        NotificationManager nm = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        driver.launch(LauncherActivity.class);
        driver.press("installerBtnOk");
        driver.step();
        // While the screen is in front, no download notification is posted.
        assertNull(shadowOf(nm).getNotification(SimpleDownloaderActivity.DOWNLOADING_NOTIFY_ID));
        // Pausing and stopping the activity moves it to the background before the download is
        // allowed to finish.
        driver.controller().pause().stop();
        driver.settle();
        Notification done = shadowOf(nm).getNotification(SimpleDownloaderActivity.DOWNLOADING_NOTIFY_ID);
        assertEquals("Completed", shadowOf(done).getContentText());
        // The finished notification lacks FLAG_ONGOING_EVENT, so it is not shown as ongoing.
        assertEquals(0, done.flags & Notification.FLAG_ONGOING_EVENT);
        // The game still starts even though the installer screen was stopped.
        assertTrue(driver.top() instanceof MainActivity);
    }
}
