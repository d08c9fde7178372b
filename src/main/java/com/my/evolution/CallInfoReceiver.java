/*
 * Mutes the music audio stream while a call is outgoing, ringing or in progress, and unmutes it
 * when the phone goes idle. The audio manager is fetched from the Unity activity on the first
 * broadcast that finds one. It is kept in static fields along with the last applied mute state, so
 * every receiver instance shares both.
 */
package com.my.evolution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

public class CallInfoReceiver extends BroadcastReceiver
{
    static private AudioManager mAudioManager = null;
    /**
     * Last state applied; Mute only calls setStreamMute when the requested state differs, so
     * repeated broadcasts for the same state send nothing.
     */
    static private Boolean mMute = false;

    private void Mute(Boolean mute)
    {
        if(mAudioManager != null && mMute != mute)
        {
            mMute = mute;
            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(mAudioManager == null) {
            // With no Unity activity yet, the broadcast is ignored, and the next broadcast tries
            // again.
            if (UnityPlayer.currentActivity == null) return;
            mAudioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
        }

        if(intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL"))
        {
            Mute(true);
        }
        else
        {
            // Any other action is handled as a phone state change, judged by the current call
            // state and not by intent extras.
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch(manager.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                {
                    Mute(true);
                    break;
                }

                // Idle is the only state that unmutes.
                case TelephonyManager.CALL_STATE_IDLE:
                {
                    Mute(false);
                    break;
                }

                case TelephonyManager.CALL_STATE_OFFHOOK:
                {
                    Mute(true);
                    break;
                }
            }
        }
    }
}
