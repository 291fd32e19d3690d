/*
 * Sends headset plug broadcasts to a CameraActivity and checks that plugging in (state 1) turns
 * AudioClient's speaker and the speaker checkbox off, and unplugging (state 0) turns both back on.
 * plug runs the main looper after each broadcast so the receiver has acted before the assertions.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeadsetTest {

    private static void plug(CameraActivity activity, int state) {
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        // Broadcasts are delivered on the main looper, so it is drained before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void headsetPlugTurnsTheSpeakerOffAndUnplugBackOn() {
        // as WelcomeActivity does before a call: no camera permission gives the fake camera
        WebClient.createInstance();
        CameraWrapper.createInstance(RuntimeEnvironment.getApplication(), 0);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        CheckBox speaker = activity.findViewById(R.id.speaker);

        plug(activity, 1);
        assertFalse(AudioClient.sInstance.isSpeakerEnabled());
        assertFalse(speaker.isChecked());

        plug(activity, 0);
        assertTrue(AudioClient.sInstance.isSpeakerEnabled());
        assertTrue(speaker.isChecked());
    }
}
