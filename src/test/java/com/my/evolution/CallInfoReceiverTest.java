/*
 * Checks that phone-call broadcasts mute the music stream while a call rings or is active, and
 * unmute it once the line is idle. The test starts MainActivity so that its receiver is in place.
 * Each case then goes through afterBroadcast, which sets the shadow call state, sends the
 * broadcast and drains the main looper before it reads the mute flag.
 */
package com.my.evolution;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CallInfoReceiverTest {
    private AudioManager audio;
    private Context app;

    /**
     * The call state is set before sending so that the receiver sees it when the broadcast
     * arrives. Idling the main looper delivers the broadcast, so the mute check sees its effect.
     */
    private boolean afterBroadcast(String action, int callState) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(callState);
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return audio.isStreamMute(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void callStatesMuteAndUnmuteTheGameMusic() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        app = main.get().getApplicationContext();
        audio = (AudioManager) main.get().getSystemService(Context.AUDIO_SERVICE);
        String state = TelephonyManager.ACTION_PHONE_STATE_CHANGED;
        assertTrue(afterBroadcast(state, TelephonyManager.CALL_STATE_RINGING));
        assertTrue(afterBroadcast(state, TelephonyManager.CALL_STATE_OFFHOOK));
        assertFalse(afterBroadcast(state, TelephonyManager.CALL_STATE_IDLE));
        // An outgoing-call broadcast mutes even though the reported state is still idle, so only
        // the next idle phone-state broadcast unmutes.
        assertTrue(afterBroadcast(Intent.ACTION_NEW_OUTGOING_CALL, TelephonyManager.CALL_STATE_IDLE));
        assertFalse(afterBroadcast(state, TelephonyManager.CALL_STATE_IDLE));
        main.pause().stop().destroy();
    }
}
