/*
 * Tests that device facts reach the back office under the logged-in user: the IMEI set on the
 * telephony shadow, the battery level from a sticky battery broadcast, the connection type, and
 * the Wi-Fi signal after an RSSI change. device() reads the back office's devices JSON and returns
 * "" for a missing user or key, so waitFor conditions can poll it before anything arrives.
 * tearDown sets the Wi-Fi level back to 1 so the 0.5 used here does not reach other tests.
 */
package com.teldetor.mobile;

import static com.teldetor.mobile.AppFlow.TIMEOUT;
import static com.teldetor.mobile.AppFlow.check;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiManager;

import standin.phone.Host;

@RunWith(RobolectricTestRunner.class)
public class DeviceReportTest {
    @Before
    public void setUp() throws Exception {
        AppFlow.reset();
    }

    /** What the back office holds for the phone's user under that key ("" when nothing). */
    static String device(String key) {
        try {
            // optJSONObject gives null for an unknown user and optString gives "" for a missing
            // key, so polling never throws while the report is pending.
            JSONObject user = new JSONObject(AppFlow.office("devices")).optJSONObject("tech@example.com");
            return user == null ? "" : user.optString(key);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void tearDown() {
        ShadowWifiManager.setSignalLevelInPercent(1f);
    }

    private static void battery(int level) {
        // Sticky, so a receiver registered after the broadcast still gets the last value. With
        // scale 100 the level is already a percentage, and 73 is expected back as "73".
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    @Test
    public void imeiBatterySignalAndNetworkReported() throws Exception {
        // Values of this test only: the back office keeps what earlier tests sent.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("490154203237518");
        // Sent before login, and the sticky broadcast is there once the app starts reporting.
        battery(73);
        Host host = AppFlow.loggedIn();
        // The IMEI arriving is the sign a report came in; battery and connection are then asserted
        // without waiting.
        check(host.waitFor(() -> device("imei").equals("490154203237518"), TIMEOUT), "no IMEI");
        assertEquals("73", device("battery"));
        assertEquals("wifi", device("connection"));

        // The host's Wi-Fi level is a share of the levels asked for, whatever the RSSI.
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        // The RSSI broadcast prompts a new signal reading; the signal and the new battery level
        // are waited for together because they may arrive separately.
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        battery(55);
        check(host.waitFor(() -> device("signal").equals("49") && device("battery").equals("55"), TIMEOUT),
                "no signal or battery");
    }
}
