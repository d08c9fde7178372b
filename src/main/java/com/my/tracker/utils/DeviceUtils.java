package com.my.tracker.utils;

import android.os.Build;

/**
 * Работа с устройством.
 */
public final class DeviceUtils {
    /**
     * Является ли устройство Xiaomi или Meizu.
     * @return true, если производитель устройства Xiaomi или Meizu.
     */
    public static boolean isXiaomiOrMeizu() {
        // The comparison ignores case, so "XIAOMI" and "meizu" both match; a null manufacturer
        // gives false.
        String manufacturer = Build.MANUFACTURER;
        return "Xiaomi".equalsIgnoreCase(manufacturer) || "Meizu".equalsIgnoreCase(manufacturer);
    }
}
