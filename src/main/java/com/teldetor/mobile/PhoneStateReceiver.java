package com.teldetor.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

/**
 * Logs the phone state and silences the ringer when a phone call rings during a visio session.
 * WelcomeActivity registers it and restores the previous ringer mode when it unregisters it.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction()))
            return;

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        Log.i("Phone state: " + state);

        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) && VisioClient.sInstance.isInSession()) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                Log.i("Silencing the ringer during the session");
                am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            }
        }
    }
}
