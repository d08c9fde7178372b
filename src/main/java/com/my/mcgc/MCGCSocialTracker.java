/*
 * Forwards the signed-in player's profile and session token to an optional class found by
 * reflection, so this code has no compile-time dependency on it. The class is looked up once, when
 * the lazily created singleton is built; if that lookup failed, sendUserInfo does nothing.
 * MCGCSession calls sendUserInfo after a successful authorization, and the data travel as a Bundle
 * of string and long values.
 */
package com.my.mcgc;

import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

class MCGCSocialTracker {

    private static MCGCSocialTracker mInstance;

    private final Class mReceiver;

    private MCGCSocialTracker() {
        Class receiver;

        // Any failure here, not only a missing class, leaves mReceiver null and is logged only at
        // verbose level.
        try {
            receiver = Class.forName("ru.mail.mrgservice.MRGSSocial");
        } catch (Exception e) {
            receiver = null;
            MCGCLog.verbose("Fail to send social info to MRGS (Probably MRGS does not exist): %s", e.getMessage());
        }

        mReceiver = receiver;
    }

    /**
     * birthday is in seconds since the epoch and is scaled to milliseconds. Day and month are
     * unpadded, and the zero-based month is shifted by one; the default time zone applies. For
     * example, 86400 on a UTC device gives "2/1/1970".
     */
    private static String getBirthdayString(long birthday) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(birthday * 1000));

        return String.format("%d/%d/%d",
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.YEAR));
    }

    private static String getGenderString(MCGCPlayerGender gender) {
        String genderName;

        switch (gender) {
            case FEMALE:
                genderName = "female";
                break;

            case MALE:
                genderName = "male";
                break;

            default:
                genderName = "unknown";
                break;
        }

        return genderName;
    }

    private static Bundle getUserInfoBundle(MCGCPlayer player, String accessToken, long expirationDate) {
        Bundle bundle = new Bundle();

        bundle.putString("social", "mcgc");

        if (player != null) {
            bundle.putString("userId", String.valueOf(player.playerId));
            bundle.putString("name", player.firstName + " " + player.lastName);
            bundle.putString("nick", player.nick);
            bundle.putString("avatarUrl", player.avatarUrl);
            bundle.putString("gender", getGenderString(player.gender));
            bundle.putString("birthDate", getBirthdayString(player.birthday));
        }

        bundle.putString("accessToken", accessToken);
        bundle.putLong("expirationDate", expirationDate);

        return bundle;
    }

    static synchronized MCGCSocialTracker instance() {
        if (mInstance == null) {
            mInstance = new MCGCSocialTracker();
        }
        return mInstance;
    }

    void sendUserInfo(MCGCPlayer player, String accessToken, long expirationDate) {
        if (mReceiver != null) {
            try {
                // setUserInfo must be public and take one Bundle. Invoking it with a null target
                // works only for a static method, and any reflection error is logged and
                // swallowed.
                Method setUserInfo = mReceiver.getMethod("setUserInfo", Bundle.class);
                setUserInfo.invoke(null, getUserInfoBundle(player, accessToken, expirationDate));
            } catch (Exception e) {
                MCGCLog.error("Fail to send social user info to MRGS", e);
            }
        }
    }

}
