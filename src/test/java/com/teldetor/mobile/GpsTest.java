/*
 * Runs one offline flow end to end. With location providers off and the back office unavailable,
 * the user passes the license, grants permissions and signs in offline. Answering then shows a
 * prompt to turn on GPS, and the user takes a photo and sends the batch. Location must appear both
 * in the photo's .jpg.txt sidecar and in its EXIF. Once the back office becomes available, a new
 * position must reach it. The test reuses await and window from OfflineSessionTest and position
 * from BackOfficeRequestsTest.
 */
package com.teldetor.mobile;

import static com.teldetor.mobile.AppFlow.TIMEOUT;
import static com.teldetor.mobile.AppFlow.check;
import static com.teldetor.mobile.OfflineSessionTest.await;
import static com.teldetor.mobile.OfflineSessionTest.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.ExifInterface;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.phone.Host;
import standin.phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {
    @Before
    public void setUp() throws Exception {
        AppFlow.reset();
    }

    @Test
    public void promptThenPositionInOfflinePhotoAndSentOnceConnected() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are off so that answering finds no location source and shows the GPS
        // prompt.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The back office is made unavailable, and the welcome message must then start with the
        // offline text.
        AppFlow.office("available?on=0");
        // The licence is already accepted, so launchLicense moves on to WelcomeActivity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("license_accepted", true).commit();
        Host host = AppFlow.launchLicense();
        // The condition is true only once WelcomeActivity is on top and answerPermissions reports
        // a request it answered.
        check(host.waitFor(() -> host.top(WelcomeActivity.class) != null
                && Phone.answerPermissions(host.top(), true), TIMEOUT), "no permission request");
        AppFlow.signIn(await(host, LoginActivity.class), "tech@example.com", "tech123");
        WelcomeActivity welcome = await(host, WelcomeActivity.class);
        TextView message = welcome.findViewById(R.id.message);
        check(host.waitFor(() -> message.getText().toString().startsWith(welcome.getString(R.string.welcome_offline)),
                TIMEOUT), "not offline");

        welcome.findViewById(R.id.reply).performClick();
        View dialog = window(host, welcome);
        assertEquals(welcome.getString(R.string.please_turn_on_gps),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // GPS is turned on before the dialog's neutral button is pressed, so location is available
        // by the time the photo is taken.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        dialog.findViewById(android.R.id.button3).performClick();
        await(host, CameraActivity.class).findViewById(R.id.photo).performClick();
        await(host, CaptureActivity.class).findViewById(R.id.send_batch).performClick();
        await(host, WelcomeActivity.class);

        // whiteboard.txt appearing in the batch directory is the sign the batch was written.
        String batch = Log.getBatchDirectory(WebClient.sInstance.getCurrentBatch());
        check(host.waitFor(() -> new File(batch, "whiteboard.txt").exists(), TIMEOUT), "no batch");
        // Exactly one photo, so exactly one sidecar is expected.
        File[] sidecars = new File(batch).listFiles((dir, name) -> name.endsWith(".jpg.txt"));
        assertEquals(1, sidecars.length);
        assertTrue(Utils.getFileStringContent(sidecars[0].getPath())
                .startsWith("lat=" + Phone.LATITUDE + "&long=" + Phone.LONGITUDE + "&time="));
        float[] position = new float[2];
        // Dropping ".txt" gives the JPEG path. The 1e-4 tolerance allows for EXIF storing
        // coordinates as rationals.
        assertTrue(new ExifInterface(sidecars[0].getPath().replace(".txt", "")).getLatLong(position));
        assertEquals(Phone.LATITUDE, position[0], 1e-4);
        assertEquals(Phone.LONGITUDE, position[1], 1e-4);

        // String.valueOf turns a null snapshot into "null", so the comparison works whether or not
        // a position was known before.
        JSONObject before = BackOfficeRequestsTest.position();
        AppFlow.office("available?on=1");
        check(host.waitFor(() -> BackOfficeRequestsTest.position() != null
                && !BackOfficeRequestsTest.position().toString().equals(String.valueOf(before)), TIMEOUT), "not sent");
    }
}
