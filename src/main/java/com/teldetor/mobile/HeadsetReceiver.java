package com.teldetor.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Turns the speaker off when a headset is plugged and back on when it is unplugged, then updates
 * the camera screen's speaker button. The plug broadcast is sticky, so the current state arrives
 * right after registering.
 */
public class HeadsetReceiver extends BroadcastReceiver {
    private boolean mRegistered = false;

    void register(Context context) {
        if (mRegistered)
            return;

        context.registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        mRegistered = true;
    }

    void unregister(Context context) {
        if (!mRegistered)
            return;

        context.unregisterReceiver(this);
        mRegistered = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra("state", -1);
        if (state == 1) {
            Log.i("Headset plugged");
            AudioClient.sInstance.setSpeakerEnabled(false);
        } else if (state == 0) {
            Log.i("Headset unplugged");
            AudioClient.sInstance.setSpeakerEnabled(true);
        } else {
            return;
        }

        CameraActivity activity = CameraActivity.sInstance.get();
        if (activity != null) {
            activity.updateSpeakerIcon();
        }
    }
}
