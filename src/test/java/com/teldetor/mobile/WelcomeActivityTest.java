/*
 * Checks two WelcomeActivity behaviours with a logged-in Host. First, a Wi-Fi state broadcast
 * makes the app report the Wi-Fi signal to the back office. Second, an incoming call's ringtone
 * stops on hang-up even after another screen opened and closed during the ringing. tearDown clears
 * the static MediaPlayer create listener that the ringtone test installs, so later tests do not
 * keep collecting players.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

import standin.phone.Host;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Before
    public void setUp() throws Exception {
        AppFlow.reset();
    }

    @After
    public void tearDown() {
        ShadowMediaPlayer.setCreateListener(null);
    }

    private static String signal() {
        try {
            JSONObject device = new JSONObject(AppFlow.office("devices")).optJSONObject("tech@example.com");
            return device == null ? null : device.optString("signal", null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void wifiStateBroadcastSendsTheWifiSignal() {
        Host host = AppFlow.loggedIn();
        Application app = RuntimeEnvironment.getApplication();
        // The shadow Wi-Fi connection gets an RSSI of -60, and the expected report is
        // calculateSignalLevel for -60 on a scale of 100 levels, i.e. a value from 0 to 99.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-60);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        String expected = String.valueOf(WifiManager.calculateSignalLevel(-60, 100));

        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        assertTrue(host.waitFor(() -> expected.equals(signal()), AppFlow.TIMEOUT));
    }

    @Test
    public void ringtoneStopsOnHangUpAfterTheHubResumed() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates is collected, so the test can see whether any of them
        // is playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Host host = AppFlow.loggedIn();
        AppFlow.expert("call?from=expert@example.com&to=tech@example.com");
        assertTrue(host.waitFor(() -> players.stream().anyMatch(MediaPlayer::isPlaying), AppFlow.TIMEOUT));
        // a drawer screen opened and closed while it rings
        AppFlow.drawer(host, R.id.menu_privacy_policy);
        assertTrue(host.waitFor(() -> host.top(PrivacyPolicyActivity.class) != null, AppFlow.TIMEOUT));
        host.top().finish();
        assertTrue(host.waitFor(() -> host.top(WelcomeActivity.class) != null, AppFlow.TIMEOUT));
        // A long pump lets the resumed welcome screen settle before the hang-up is sent.
        host.pump(1000);

        AppFlow.expert("hangup?login=expert@example.com");
        // The ringtone has stopped when none of the collected players is playing.
        assertTrue(host.waitFor(() -> players.stream().noneMatch(MediaPlayer::isPlaying), AppFlow.TIMEOUT));
    }
}
