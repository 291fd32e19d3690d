package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.Main;

@RunWith(RobolectricTestRunner.class)
public class WebClientTest {
    private static Main sServer;
    private final List<Message> mMain = new ArrayList<>();
    private final List<Message> mCurrent = new ArrayList<>();
    // WebClient holds its handlers weakly.
    private Handler mMainHandler;
    private Handler mCurrentHandler;

    @Before
    public void setUp() throws Exception {
        if (sServer == null) {
            sServer = Main.start(Paths.get("stubs/server/data.txt"));
        }
        WebClient.createInstance();
        WebClient.sInstance.setInternalEndpoint("http://127.0.0.1:" + sServer.port() + "/api/");
        mMainHandler = new Handler(Looper.getMainLooper(), m -> mMain.add(Message.obtain(m)));
        mCurrentHandler = new Handler(Looper.getMainLooper(), m -> mCurrent.add(Message.obtain(m)));
        WebClient.sInstance.setMainActivityHandler(mMainHandler);
        WebClient.sInstance.setCurrentActivityHandler(mCurrentHandler);
    }

    private Message await(List<Message> messages, int what) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message message : messages) {
                if (message.what == what) {
                    messages.remove(message);
                    return message;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No message " + what);
    }

    private Message login(boolean usePhoneNumber, String user) throws InterruptedException {
        WebClient.sInstance.setUsePhoneNumber(usePhoneNumber);
        if (usePhoneNumber) {
            WebClient.sInstance.setPhoneNumber(user);
        } else {
            WebClient.sInstance.setLogin(user);
            WebClient.sInstance.setPassword("tech123");
        }
        WebClient.sInstance.setConnected(true);
        WebClient.sInstance.login();
        return await(mMain, 200);
    }

    private static String office(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + sServer.port() + "/expert/office/" + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void connectionRetriedThenLoginByPhoneAndByLogin() throws Exception {
        // Back office down: 209 false, and the check is repeated until it answers again.
        office("available?on=0");
        WebClient.sInstance.checkConnection(true);
        assertFalse(await(mMain, 209).getData().getBoolean("connection"));
        office("available?on=1");
        assertTrue(await(mMain, 209).getData().getBoolean("connection"));

        Message message = login(true, "0612345678");
        assertTrue(message.getData().getBoolean("result"));
        assertEquals("127.0.0.1", message.getData().getString("server_host"));
        assertTrue(message.getData().getInt("server_port") > 0);
        assertTrue(message.getData().getString("twilio_conference_url").startsWith("http://127.0.0.1:"));
        // The video server credentials come from the back office in phone-number mode.
        assertEquals("tech@example.com", WebClient.sInstance.getLogin());
        assertEquals("tech123", WebClient.sInstance.getPassword());
        assertEquals(Collections.singletonList("expert@example.com"), WebClient.sInstance.getMultipointContacts());
        assertEquals(AudioClient.AUDIO_MCU, AudioClient.sInstance.getAudioType());

        message = login(false, "nobody@example.com");
        assertEquals("User nobody@example.com doesn't exist", message.getData().getString("error"));
    }

    @Test
    public void batchFromCaptureActivityIsUploadedWithItsFiles() throws Exception {
        assertTrue(login(false, "tech@example.com").getData().getBoolean("result"));
        Location location = new Location("gps");
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        location.setTime(1700000000000L);
        WebClient.sInstance.sendCoordinates(location);
        WebClient.sInstance.resetCurrentBatch();
        String batchId = WebClient.sInstance.getCurrentBatch();
        ArrayList<String> emails = new ArrayList<>(Collections.singletonList("expert@example.com"));
        WebClient.sInstance.setEmails(emails);
        CameraActivity.sOfflineMode = false;

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Intent intent = new Intent().putExtra("data", jpeg.toByteArray());
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.comments)).setText("Pump 3 leaks");
        activity.findViewById(R.id.send_batch).performClick();
        WebClient.sInstance.uploadCurrentBatch();

        Message first = await(mMain, 107);
        assertEquals(0, first.getData().getInt("progress"));
        assertTrue(await(mMain, 108).getData().getBoolean("result"));

        JSONArray batches = new JSONArray(office("batches"));
        JSONObject batch = batches.getJSONObject(batches.length() - 1);
        assertEquals(batchId, batch.getString("batch"));
        assertEquals("email", batch.getJSONObject("fields").getString("type"));
        assertEquals("expert@example.com", batch.getJSONObject("fields").getString("emails"));
        JSONArray files = batch.getJSONArray("files");
        assertEquals(2, files.length());
        // The photo (named by its time) sorts before comments.txt.
        assertTrue(files.getJSONObject(0).getString("name").endsWith(".jpg"));
        assertEquals("lat=48.85&long=2.35&time=1700000000000", files.getJSONObject(0).getString("coords"));
        assertEquals("Pump 3 leaks", office("file?batch=" + batchId + "&name=comments.txt"));
        assertEquals(!Log.deleteSentFiles, Log.listBatches().contains(batchId));
    }

    @Test
    public void polledRequestsReachTheirHandlers() throws Exception {
        assertTrue(login(false, "tech@example.com").getData().getBoolean("result"));
        office("command?what=207&url=http%3A%2F%2F127.0.0.1%2Fhelp");
        office("command?what=206&error=Maintenance");

        assertEquals("http://127.0.0.1/help", await(mCurrent, 207).getData().getString("url"));
        assertEquals("Maintenance", await(mMain, 206).getData().getString("error"));
    }
}
