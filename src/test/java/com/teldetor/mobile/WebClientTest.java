package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebClientTest {
    private final List<Message> mMain = new ArrayList<>();
    // WebClient holds its handler weakly.
    private Handler mMainHandler;

    @Before
    public void setUp() throws Exception {
        AppFlow.reset();
        WebClient.createInstance();
        WebClient.sInstance.setInternalEndpoint("http://127.0.0.1:" + AppFlow.port() + "/api/");
        mMainHandler = new Handler(Looper.getMainLooper(), m -> mMain.add(Message.obtain(m)));
        WebClient.sInstance.setMainActivityHandler(mMainHandler);
    }

    private Message await(int what) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message message : mMain) {
                if (message.what == what) {
                    return message;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No message " + what);
    }

    @Test
    public void loginByPhoneNumberGivesTheVisioCredentials() throws Exception {
        WebClient.sInstance.setUsePhoneNumber(true);
        WebClient.sInstance.setPhoneNumber("0612345678");
        WebClient.sInstance.setConnected(true);
        WebClient.sInstance.login();

        Message message = await(200);
        assertTrue(message.getData().getBoolean("result"));
        assertEquals("127.0.0.1", message.getData().getString("server_host"));
        assertTrue(message.getData().getInt("server_port") > 0);
        assertTrue(message.getData().getString("twilio_conference_url").startsWith("http://127.0.0.1:"));
        // The video server credentials come from the back office in phone-number mode.
        assertEquals("tech@example.com", WebClient.sInstance.getLogin());
        assertEquals("tech123", WebClient.sInstance.getPassword());
        assertEquals(Collections.singletonList("expert@example.com"), WebClient.sInstance.getMultipointContacts());
        assertEquals(AudioClient.AUDIO_MCU, AudioClient.sInstance.getAudioType());
    }
}
