package com.teldetor.mobile;

import android.app.Application;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import standin.Main;
import standin.phone.Host;
import standin.phone.Phone;

/** The app as a user starts it, for the tests: one stand-in server per JVM, a fresh app state per test. */
final class AppFlow {
    static final long TIMEOUT = 20000;
    private static Main sServer;
    private static Host sHost;

    private AppFlow() {
    }

    static int port() {
        if (sServer == null) {
            try {
                sServer = Main.start(Paths.get("stubs/server/data.txt"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return sServer.port();
    }

    /** Call in @Before: the phone, the settings, the files and the app's singletons as on a first start. */
    static void reset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A previous test's activities belong to its application, gone now: they are dropped, not destroyed.
        sHost = null;
        // The stack and its threads end before a new client takes over.
        VisioClient.sInstance.setHandler(null);
        Thread messages = ReflectionHelpers.getField(VisioClient.sInstance, "mMessagesThread");
        VisioClient.sInstance.destroy();
        Thread actions = ReflectionHelpers.getField(VisioClient.sInstance, "mActionsThread");
        for (Thread thread : new Thread[] {actions, messages}) {
            if (thread != null) {
                thread.join(TIMEOUT);
            }
        }
        VisioClient.sInstance = ReflectionHelpers.callConstructor(VisioClient.class);
        WebClient.releaseInstance();
        WebClient.sInstance = ReflectionHelpers.callConstructor(WebClient.class);
        AudioClient.sInstance.stop();
        AudioClient.sInstance = ReflectionHelpers.callConstructor(AudioClient.class);
        CameraWrapper.releaseInstance();
        GpsManager.sInstance = ReflectionHelpers.callConstructor(GpsManager.class);
        CameraActivity.sInstance = new WeakReference<>(new CameraActivity());
        CameraActivity.sCanHangUp = true;
        CameraActivity.sSentVideoFullscreen = false;
        CameraActivity.sOfflineMode = false;
        Utils.setCurrentActivity(null);

        PreferenceManager.getDefaultSharedPreferences(app).edit().clear()
                .putString("preference_endpoint", "http://127.0.0.1:" + port() + "/api/").commit();
        for (String database : app.databaseList()) {
            app.deleteDatabase(database);
        }
        deleteContents(app.getFilesDir());
        deleteContents(app.getExternalFilesDir(null));
        Log.init(app);
        Log.application = (VisioApplication) app;
        Log.criticalErrorReceived = false;
        Log.criticalErrorThread = null;
        Log.permissionsRequested = false;
        Log.useCartMode = false;
        Log.useClickOnScreenPhoto = false;
        Log.useVerboseLogs = false;
        Log.useDTLS = true;
        Log.imei = null;

        Phone.install(app);
        office("available?on=1");
        expert("hangup");
    }

    private static void deleteContents(File directory) {
        File[] files = directory != null ? directory.listFiles() : null;
        if (files == null) {
            return;
        }
        for (File file : files) {
            deleteContents(file);
            file.delete();
        }
    }

    static Host launchLicense() {
        sHost = Host.launch(LicenseActivity.class);
        return sHost;
    }

    /** Licence accepted, permissions allowed, logged in by login/password on the form, ready on WelcomeActivity. */
    static Host loggedIn() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("license_accepted", true).commit();
        Host host = launchLicense();
        check(host.waitFor(() -> host.top(WelcomeActivity.class) != null
                && Phone.answerPermissions(host.top(), true), TIMEOUT), "no permission request");
        check(host.waitFor(() -> host.top(LoginActivity.class) != null, TIMEOUT), "no login form");
        signIn(host.top(LoginActivity.class), "tech@example.com", "tech123");
        check(host.waitFor(() -> host.top(WelcomeActivity.class) != null
                && WebClient.sInstance.getStatus() == 2 && VisioClient.sInstance.isConnected(), TIMEOUT), "not ready");
        return host;
    }

    /** The login/password tab of the form, filled in and sent. */
    static View signIn(LoginActivity activity, String login, String password) {
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        View form = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LoginFragment) {
                form = fragment.getView();
            }
        }
        ((EditText) form.findViewById(R.id.login)).setText(login);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        form.findViewById(R.id.sign_in).performClick();
        return form;
    }

    static void check(boolean condition, String what) {
        if (!condition) {
            throw new AssertionError(what);
        }
    }

    static String expert(String pathAndQuery) throws Exception {
        return expert(pathAndQuery, new byte[0]);
    }

    static String expert(String pathAndQuery, byte[] body) throws Exception {
        HttpURLConnection connection = open("/expert/" + pathAndQuery);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return read(connection);
    }

    static String office(String pathAndQuery) throws Exception {
        return read(open("/expert/office/" + pathAndQuery));
    }

    private static HttpURLConnection open(String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port() + path).openConnection();
    }

    private static String read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
