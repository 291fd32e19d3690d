package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import standin.Main;

@RunWith(RobolectricTestRunner.class)
public class VisioNativeTest {
    private final List<Message> mMessages = new ArrayList<>();
    // VisioClient holds its handler weakly
    private final Handler mHandler = new Handler(Looper.getMainLooper(), m -> mMessages.add(Message.obtain(m)));

    private Message await(int what, int action) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message message : mMessages) {
                if (message.what == what && (action < 0 || message.getData().getInt("action") == action)) {
                    mMessages.remove(message);
                    return message;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No message " + what);
    }

    private static String expert(Main server, String method, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/expert/" + path).openConnection();
        connection.setRequestMethod(method);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void expertCallReachesTheHandlerAndTheStackLogs() throws Exception {
        Main server = Main.start(Paths.get("stubs/server/data.txt"));
        VisioClient client = VisioClient.sInstance;
        client.setHandler(mHandler);
        try {
            // a stack left by another test goes first, so this one logs into today's logs directory
            client.destroy();
            await(104, 1);
            client.init();
            client.setServer("127.0.0.1", new JSONObject(expert(server, "GET", "state")).getInt("port"));
            client.start();
            client.connect("tech@example.com", "tech123");
            assertTrue(await(104, 4).getData().getBoolean("result"));

            expert(server, "POST", "call?from=expert@example.com&to=tech@example.com");
            Contact caller = await(106, -1).getData().getParcelable("contact");
            assertEquals("expert@example.com", caller.getLogin());
            assertEquals("Remote Expert", caller.getName());
            assertTrue(Log.getLastLogContent().contains("Logged in as tech@example.com"));

            expert(server, "POST", "hangup?login=expert@example.com");
            await(103, -1);
        } finally {
            client.destroy();
            await(104, 1);
            server.stop();
        }
    }
}
