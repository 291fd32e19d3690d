/*
 * Drives back office command requests against a logged-in phone and checks the effect of each one
 * on the app. The effects are a page loaded in a dialog's web view, an error line on the welcome
 * screen, a newly reported position, and device information carrying the IMEI set here. Each step
 * sends a request through AppFlow.office, then polls with host.waitFor until the effect shows, and
 * check fails the test once TIMEOUT passes.
 */
package com.teldetor.mobile;

import static com.teldetor.mobile.AppFlow.TIMEOUT;
import static com.teldetor.mobile.AppFlow.check;
import static com.teldetor.mobile.OfflineSessionTest.window;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.phone.Host;
import standin.phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class BackOfficeRequestsTest {
    @Before
    public void setUp() throws Exception {
        // Each test begins from AppFlow.reset, as every test in these files does.
        AppFlow.reset();
    }

    /** The last position the back office got from the phone's user, or null. */
    static JSONObject position() {
        try {
            // The list is scanned from its end, so the newest entry for the user wins: for entries
            // A (user), B (other), C (user), C is returned.
            JSONArray all = new JSONArray(AppFlow.office("coordinates"));
            for (int i = all.length() - 1; i >= 0; i--) {
                if (all.getJSONObject(i).getString("user").equals("tech@example.com")) {
                    return all.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            // Any parse or lookup failure, such as an entry without a user key, becomes unchecked,
            // so the lambdas passed to waitFor can call this.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void pageErrorPositionAndDeviceRequests() throws Exception {
        Host host = AppFlow.loggedIn();
        WelcomeActivity welcome = host.top(WelcomeActivity.class);
        String page = "http://127.0.0.1:" + AppFlow.port() + "/expert/office/available";
        AppFlow.office("command?what=207&url=" + page);
        View dialog = window(host, welcome);
        // After the command carrying a url, the web view in the dialog over the welcome screen
        // must have loaded exactly that url.
        assertEquals(page, shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadedUrl());

        AppFlow.office("command?what=206&error=Maintenance+tonight");
        TextView message = welcome.findViewById(R.id.message);
        check(host.waitFor(() -> message.getText().toString().endsWith(": Maintenance tonight"), TIMEOUT), "no error");

        // The position before the request is kept so the wait only succeeds on a new report.
        // String.valueOf turns a null before into "null", which no JSON object's text equals.
        JSONObject before = position();
        AppFlow.office("command?what=204");
        check(host.waitFor(() -> position() != null && !position().toString().equals(String.valueOf(before)), TIMEOUT),
                "no position");
        assertEquals(String.valueOf(Phone.LATITUDE), position().getString("lat"));
        assertEquals(String.valueOf(Phone.LONGITUDE), position().getString("long"));

        // The IMEI is set before the request, so the device report can be matched against it.
        Log.imei = "353918057125679";
        AppFlow.office("command?what=208");
        check(host.waitFor(() -> DeviceReportTest.device("imei").equals(Log.imei), TIMEOUT), "no device information");
    }
}
