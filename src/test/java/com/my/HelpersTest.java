/*
 * Robolectric unit tests for small helpers: resource id lookup through AppResources, the tracker's
 * CSV, hash and device utilities, and the VK SDK's parameter joining. Each test checks concrete
 * inputs against expected outputs.
 */
package com.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.my.evolution.MainActivity;
import com.my.evolution.R;
import com.my.tracker.providers.entries.ProviderEntry;
import com.my.tracker.utils.CsvUtils;
import com.my.tracker.utils.DeviceUtils;
import com.my.tracker.utils.HashUtils;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.util.VKStringJoiner;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void appResourcesFindIdsOnceTheGameHasStarted() {
        // Clearing the stored context shows that, before the game has started, every name gives 0.
        // After MainActivity runs through its lifecycle, the test expects known names to resolve
        // and unknown ones still to give 0.
        AppResources.context = null;
        assertEquals(0, AppResources.getId("string", "evo_app_name"));
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertEquals(R.string.evo_app_name, AppResources.getId("string", "evo_app_name"));
        assertEquals(R.id.installerBtnOk, AppResources.getId("id", "installerBtnOk"));
        assertEquals(0, AppResources.getId("string", "no_such_name"));
    }

    @Test
    public void trackerUtils() {
        assertEquals("a,b", CsvUtils.joinNames(Arrays.asList(new ProviderEntry("a"), new ProviderEntry("b"))));
        assertEquals("", CsvUtils.joinNames(Collections.<ProviderEntry>emptyList()));
        // joinOffsets subtracts the base 1000 from each value, giving 0 and 5, and parseLongs
        // skips the empty and non-numeric fields and treats null as an empty list.
        assertEquals("0,5", CsvUtils.joinOffsets(Arrays.asList(1000L, 1005L), 1000));
        assertEquals(Arrays.asList(1L, 3L), CsvUtils.parseLongs("1,,3,x"));
        assertTrue(CsvUtils.parseLongs(null).isEmpty());
        assertEquals("5d41402abc4b2a76b9719d911017c592", HashUtils.md5Hex("hello"));
        // MANUFACTURER is a final static field, so it is set through reflection, and a null
        // manufacturer must give false rather than throw.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "XIAOMI");
        assertTrue(DeviceUtils.isXiaomiOrMeizu());
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", null);
        assertFalse(DeviceUtils.isXiaomiOrMeizu());
    }

    @Test
    public void vkStringJoiner() {
        VKAttachments attachments = new VKAttachments();
        attachments.add("photo1_2");
        attachments.add("video3_4");
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("message", "hi there");
        params.put("attachments", attachments);
        // joinParams leaves values raw and joins attachments with commas, while joinUriParams
        // percent-encodes the space and the comma.
        assertEquals("message=hi there&attachments=photo1_2,video3_4", VKStringJoiner.joinParams(params));
        assertEquals("message=hi%20there&attachments=photo1_2%2Cvideo3_4", VKStringJoiner.joinUriParams(params));
        assertEquals("a-b", VKStringJoiner.join(new String[] {"a", "b"}, "-"));
    }
}
