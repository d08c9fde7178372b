/*
 * Computes the MD5 digest of a string's bytes in the platform default charset and returns it as
 * lowercase hex, or null if any step throws, including a null input.
 */
package com.my.tracker.utils;

import java.security.MessageDigest;

/**
 * Хэш-функции.
 */
public final class HashUtils {
    /**
     * Вычислить MD5-хэш.
     * @param data Данные.
     * @return MD5-хэш.
     */
    public static String md5Hex(String data) {
        String md5 = null;
        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            md.update(data.getBytes());
            byte[] result = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte item : result) {
                // Each byte becomes two uppercase hex digits, so the 16-byte digest gives 32
                // characters; byte 0x0A becomes "0A", then "0a" after lowercasing below.
                sb.append(String.format("%02X", item));
            }
            md5 = sb.toString().toLowerCase();
        } catch (Exception e) {
            // Silently
        }
        return md5;
    }
}
