/*
 * Robolectric tests call AppUtility's static helpers with the test application's context. They
 * check the push notification, values read from the package, OBB paths under external storage, the
 * server list, the device identifier and the string helpers. The server list is read while a
 * StandInServer with one mirror runs, then read again after it stops.
 */
package global.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.my.evolution.MainActivity;
import com.my.evolution.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppUtilityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void pushNotificationOpensTheGame() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        AppUtility.postNotification(context, "", "Title", "Ticker");
        // An empty message posts nothing under id 1, even when a title and ticker are given.
        assertNull(shadowOf(nm).getNotification(1));

        // With a null title and an empty ticker, the checks below show the title falling back to
        // "Evolution" and the ticker to the message.
        AppUtility.postNotification(context, "Your troops are ready", null, "");
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals(R.drawable.icon_1, n.icon);
        assertEquals("Your troops are ready", n.tickerText);
        assertEquals("Evolution", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your troops are ready", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void gameCallsReadTheAppsSettings() throws Exception {
        assertEquals("google", AppUtility.billingType(context));
        assertEquals(12, AppUtility.getPackageVersionCode(context));
        assertEquals("1.2.0", AppUtility.getPackageVersionName(context));
        assertEquals("android", AppUtility.getPlatform(context));
        assertNotNull(AppUtility.getApkFilePath(context));
        assertTrue(AppUtility.hasNetworkConnection(context));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, there is no main OBB path.
        assertNull(AppUtility.getMainObbPath(context));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The patch path is Android/obb/<package>/patch.<version code>.<package>.obb under
        // external storage, so the 12 here matches the version code checked above.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/obb/com.my.evolution/patch.12.com.my.evolution.obb").getPath(),
                AppUtility.getPatchObbPath(context));

        StandInServer server = new StandInServer(StandInServer.port(), new File("target"));
        server.addMirror("http://localhost:" + StandInServer.port());
        server.start();
        try {
            // The list holds the server's base URL first, then the added mirror, in that order.
            assertEquals(Arrays.asList(server.baseUrl(), "http://localhost:" + StandInServer.port()),
                    AppUtility.getServerList(context));
        } finally {
            server.stop();
        }
        // With the server stopped the list is empty, so its contents depend on the running server.
        assertTrue(AppUtility.getServerList(context).isEmpty());

        String id = AppUtility.getDeviceUniqueIdentifier(context);
        // Repeated calls give the same identifier.
        assertEquals(id, AppUtility.getDeviceUniqueIdentifier(context));
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // With a device id set, the result is 32 characters, the length of an MD5 hex digest such
        // as the one md5 returns below.
        assertEquals(32, AppUtility.getDeviceUniqueIdentifier(context).length());
        // A null context gives an empty string instead of throwing.
        assertEquals("", AppUtility.getDeviceUniqueIdentifier(null));
        assertEquals("5d41402abc4b2a76b9719d911017c592", AppUtility.md5("hello"));
        // md5 of an empty string returns an empty string, not a digest.
        assertEquals("", AppUtility.md5(""));
        // limitString cuts a string to the limit and leaves shorter strings unchanged.
        assertEquals("ab", AppUtility.limitString("abc", 2));
        assertEquals("abc", AppUtility.limitString("abc", 10));
        // 36 characters is a UUID string with its four hyphens.
        assertEquals(36, AppUtility.generateUuid().length());
        assertNotNull(AppUtility.newFullWakeLock(context, "game"));
    }
}
