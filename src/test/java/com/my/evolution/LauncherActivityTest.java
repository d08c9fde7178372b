/*
 * Checks how the launcher routes at start. When the main OBB file exists, it starts MainActivity
 * with billing and services extras and finishes. When the file is absent, it starts
 * SimpleDownloaderActivity for a result and checks for the file again when that returns. It
 * refuses to start either while a MainActivity is alive. Each test uses an AppDriver given 1 GiB
 * of storage, and touch creates the file that driver.mainObb() names.
 */
package com.my.evolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import custom.downloader.SimpleDownloaderActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private AppDriver driver;

    @Before
    public void setUp() {
        // 1L << 30 is 1,073,741,824 bytes of storage for the driver.
        driver = new AppDriver().storage(1L << 30);
    }

    /**
     * Parent directories are made first, then three bytes are written, so the file exists and is
     * not empty.
     */
    static void touch(File file) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[] {1, 2, 3});
        out.close();
    }

    @Test
    public void obbPresentStartsMainActivityWithItsExtras() throws Exception {
        touch(driver.mainObb());
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent main = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("google", main.getStringExtra("billingType"));
        assertTrue(main.getBooleanExtra("useGoogleServices", false));
        // Each flag must be present and false. hasExtra rejects a missing key, and the default of
        // true makes any value other than false fail.
        for (String flag : new String[] {"useSingleApk", "useAmazonServices", "useIDreamSky", "useGameClub"}) {
            assertTrue(flag, main.hasExtra(flag) && !main.getBooleanExtra(flag, true));
        }
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void obbMissingOpensTheDownloaderAndRechecksOnReturn() throws Exception {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The downloader is started for a result with request code 1, which the launcher's result
        // handling receives back.
        ShadowActivity.IntentForResult download = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(SimpleDownloaderActivity.class.getName(), download.intent.getComponent().getClassName());
        assertEquals(1, download.requestCode);

        // A cancelled download while the file is still missing ends with the launcher finishing,
        // and no further activity start is queued after the one taken off.
        shadowOf(launcher).receiveResult(download.intent, Activity.RESULT_CANCELED, null);
        shadowOf(launcher).getNextStartedActivity();
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertTrue(launcher.isFinishing());

        Activity second = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        download = shadowOf(second).getNextStartedActivityForResult();
        // The file appears only after the downloader has started, so the RESULT_OK return is what
        // leads the launcher to find it and start MainActivity.
        touch(driver.mainObb());
        shadowOf(second).receiveResult(download.intent, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.isFinishing());
    }

    @Test
    public void secondLaunchIsRefusedWhileMainActivityRuns() {
        // MainActivity stays alive during the launch attempt and is torn down in finally, so a
        // failed assertion does not leave it running.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            assertTrue(launcher.isFinishing());
            assertNull(shadowOf(launcher).getNextStartedActivityForResult());
        } finally {
            main.pause().stop().destroy();
        }
    }
}
