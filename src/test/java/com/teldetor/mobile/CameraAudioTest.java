/*
 * Robolectric tests of call audio on the camera screen. Each test logs in through AppFlow and lets
 * a simulated expert place a call, which answer() picks up. Each then checks the speaker control,
 * the phone's audio mode, the back office's conference list, or the byte counts on both sides.
 * Playback is measured through mSpeaker, a listener on every shadowed AudioTrack that adds the
 * size of each write to mPlayed. setUp registers it and tearDown removes it, so each test counts
 * only its own playback.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.view.View;

import com.twilio.client.Connection;
import com.twilio.client.ConnectionListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import standin.phone.Host;

@RunWith(RobolectricTestRunner.class)
public class CameraAudioTest {
    /**
     * Running total of bytes the app wrote to shadowed audio tracks; tests wait until it reaches
     * at least the size of what the expert sent.
     */
    private final int[] mPlayed = {0};
    private final ShadowAudioTrack.OnAudioDataWrittenListener mSpeaker = (track, data, format) -> mPlayed[0] += data.length;

    @Before
    public void setUp() throws Exception {
        AppFlow.reset();
        // The listener registry is static, so every track the app creates during the test reports
        // its writes here.
        ShadowAudioTrack.addAudioDataListener(mSpeaker);
    }

    @After
    public void tearDown() throws Exception {
        // Removed before the hang-up so a listener from a finished test keeps no reference in the
        // static registry for the next one.
        ShadowAudioTrack.removeAudioDataListener(mSpeaker);
        // the hang-up stops the audio
        AppFlow.expert("hangup");
        // the data file's audio type
        AppFlow.office("settings?audio_type=2");
    }

    /** The expert calls, the user answers: the camera screen. */
    private static CameraActivity answer(Host host, String expert) throws Exception {
        AppFlow.expert("call?from=" + expert + "&to=tech@example.com");
        AnswerButton reply = host.top().findViewById(R.id.reply);
        // The click comes only after the reply button reports a call, so it answers this call
        // rather than opening anything else.
        assertTrue(host.waitFor(reply::isCalled, AppFlow.TIMEOUT));
        reply.performClick();
        // Answering brings CameraActivity up asynchronously, hence the wait before it is returned.
        assertTrue(host.waitFor(() -> host.top(CameraActivity.class) != null, AppFlow.TIMEOUT));
        return host.top(CameraActivity.class);
    }

    /**
     * Reads the expert side's audioBytes counter; checked exceptions are rethrown unchecked so the
     * waitFor lambdas below can call it directly.
     */
    private static int audioBytesAtServer() {
        try {
            return new JSONObject(AppFlow.expert("state")).getInt("audioBytes");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The back office's conferences as JSON keyed by conference name, each holding an array of
     * participants, which is how the test reads it.
     */
    private static JSONObject conferences() {
        try {
            return new JSONObject(AppFlow.office("conferences"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void twilioCallShowsTheSpeakerWhileConnected() throws Exception {
        // the back office gives Twilio audio at login
        AppFlow.office("settings?audio_type=1");
        Host host = AppFlow.loggedIn();
        // this caller is reached through Twilio, so the answer dials its number
        View speaker = answer(host, "support@example.com").findViewById(R.id.speaker);
        assertTrue(host.waitFor(() -> speaker.getVisibility() == View.VISIBLE, AppFlow.TIMEOUT));

        // the far end hangs up
        ((Connection) ReflectionHelpers.getField(AudioClient.sInstance, "mConnection")).disconnect();
        // Disconnecting the SDK connection through the private mConnection field stands for the
        // far end; the speaker must hide with no UI action.
        assertTrue(host.waitFor(() -> speaker.getVisibility() == View.GONE, AppFlow.TIMEOUT));
        // The expert side is hung up as well, and WelcomeActivity must be on top again before the
        // second answer looks for its reply button.
        AppFlow.expert("hangup");
        assertTrue(host.waitFor(() -> host.top(WelcomeActivity.class) != null, AppFlow.TIMEOUT));

        // this expert's client opens the session's conference, which the answer joins
        CameraActivity camera = answer(host, "expert@example.com");
        View expertSpeaker = camera.findViewById(R.id.speaker);
        assertTrue(host.waitFor(() -> expertSpeaker.getVisibility() == View.VISIBLE, AppFlow.TIMEOUT));
        // The conference name is built from the prefix and the private session id the same way the
        // test expects the app to name it; its participant array must hold the dialled number.
        String conference = "session_" + ReflectionHelpers.getField(AudioClient.sInstance, "mSessionId");
        assertTrue(conferences().getJSONArray(conference).toString().contains("+33612345678"));

        // After a long click on hang-up, the conference disappearing from the back office shows
        // the app ended it there.
        camera.findViewById(R.id.hangup).performLongClick();
        assertTrue(host.waitFor(() -> !conferences().has(conference), AppFlow.TIMEOUT));
    }

    @Test
    public void twilioCallDroppedOnAnErrorRestoresThePhoneMode() throws Exception {
        AppFlow.office("settings?audio_type=1");
        Host host = AppFlow.loggedIn();
        CameraActivity camera = answer(host, "support@example.com");
        View speaker = camera.findViewById(R.id.speaker);
        AudioManager audio = (AudioManager) camera.getSystemService(Context.AUDIO_SERVICE);
        // Waiting for MODE_IN_COMMUNICATION first proves the call set the mode, so the later check
        // that it changed is not trivially true.
        assertTrue(host.waitFor(() -> audio.getMode() == AudioManager.MODE_IN_COMMUNICATION, AppFlow.TIMEOUT));

        // the Twilio SDK reports the call dropped on an error
        ConnectionListener listener = ReflectionHelpers.getField(AudioClient.sInstance, "mTwilioConnectionListener");
        // The listener is called directly with an error code, as the SDK would call it. The mode
        // assertion that follows has no wait, so the mode must be restored inside onDisconnected
        // itself.
        listener.onDisconnected(ReflectionHelpers.getField(AudioClient.sInstance, "mConnection"), 31005, "Connection error");
        assertNotEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(host.waitFor(() -> speaker.getVisibility() == View.GONE, AppFlow.TIMEOUT));
    }

    @Test
    public void mcuAudioGoesBothWaysThroughTheVisioStack() throws Exception {
        Host host = AppFlow.loggedIn();
        // No settings call precedes this login, and the audio type it yields must be AUDIO_MCU.
        assertEquals(AudioClient.AUDIO_MCU, AudioClient.sInstance.getAudioType());
        View speaker = answer(host, "expert@example.com").findViewById(R.id.speaker);
        // shown once the audio threads run
        assertTrue(host.waitFor(() -> speaker.getVisibility() == View.VISIBLE, AppFlow.TIMEOUT));
        // A snapshot, then waiting for growth, shows microphone audio reaching the server;
        // playback of the expert's bytes checks the other direction.
        int before = audioBytesAtServer();
        assertTrue(host.waitFor(() -> audioBytesAtServer() > before, AppFlow.TIMEOUT));

        AppFlow.expert("audio", new byte[8820]);
        // The check is "at least" because any other playback in the test adds to the same counter.
        assertTrue(host.waitFor(() -> mPlayed[0] >= 8820, AppFlow.TIMEOUT));
    }

    @Test
    public void mcuAudioPlaysOnAPhoneBelowLollipop() throws Exception {
        Host host = AppFlow.loggedIn();
        View speaker = answer(host, "expert@example.com").findViewById(R.id.speaker);
        assertTrue(host.waitFor(() -> speaker.getVisibility() == View.VISIBLE, AppFlow.TIMEOUT));
        // SDK_INT is lowered only once the speaker shows, so the call is set up at the real level
        // and only what runs afterwards sees KITKAT; the finally block restores it even when the
        // wait fails.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            AppFlow.expert("audio", new byte[8820]);
            assertTrue(host.waitFor(() -> mPlayed[0] >= 8820, AppFlow.TIMEOUT));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
