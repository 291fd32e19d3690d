package com.teldetor.mobile;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.Main;
import standin.phone.Host;
import standin.phone.Phone;

/**
 * The app as a user starts it, for the tests: one stand-in server per JVM, a fresh app state per test. The start
 * (standin.phone.Start) takes its new process from here too.
 */
public final class AppFlow {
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
        endProcess();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear()
                .putString("preference_endpoint", "http://127.0.0.1:" + port() + "/api/").commit();
        for (String database : app.databaseList()) {
            app.deleteDatabase(database);
        }
        deleteContents(app.getFilesDir());
        deleteContents(app.getExternalFilesDir(null));
        startProcess();
        office("available?on=1");
        expert("hangup");
    }

    /** The app's process ends and starts again (settings and files kept), as after the user quit. */
    static void restart(Host host) throws Exception {
        VisioClient.sInstance.setHandler(null);
        host.finishAll();
        endProcess();
        startProcess();
    }

    private static void endProcess() throws Exception {
        // The stack and its threads end before a new client takes over.
        CountDownLatch destroyed = new CountDownLatch(1);
        // Told on the actions thread as it answers, without the main looper. VisioClient holds its handler
        // weakly, so this one is kept reachable until the answer came.
        Handler answers = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                if (message.what == Messages.VISIO_RESPONSE && message.getData().getInt("action") == Messages.VISIO_DESTROY) {
                    destroyed.countDown();
                }
                return true;
            }
        };
        VisioClient.sInstance.setHandler(answers);
        Thread messages = ReflectionHelpers.getField(VisioClient.sInstance, "mMessagesThread");
        // As the app ends (WelcomeActivity.onDestroy): no thread of a session left calling the stack as it goes.
        AudioClient.sInstance.stop();
        CameraWrapper.releaseInstance();
        VisioClient.sInstance.disconnect(true);
        VisioClient.sInstance.destroy();
        boolean answered = destroyed.await(TIMEOUT, TimeUnit.MILLISECONDS);
        Reference.reachabilityFence(answers);
        check(answered, "visio stack not destroyed");
        if (messages != null) {
            messages.join(TIMEOUT);
        }
        newSingletons();
    }

    /** The app's singletons made anew, as in a new process, once the visio stack has ended. */
    public static void newSingletons() {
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
    }

    private static void startProcess() {
        Application app = RuntimeEnvironment.getApplication();
        newLog(app);
        Phone.install(app);
    }

    /** Log and its flags as a new process has them. */
    public static void newLog(Application app) {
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

    /** Licence accepted, permissions allowed: the login form on top. */
    static Host loginForm() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("license_accepted", true).commit();
        Host host = launchLicense();
        check(host.waitFor(() -> host.top(WelcomeActivity.class) != null
                && Phone.answerPermissions(host.top(), true), TIMEOUT), "no permission request");
        check(host.waitFor(() -> host.top(LoginActivity.class) != null, TIMEOUT), "no login form");
        return host;
    }

    /** Licence accepted, permissions allowed, logged in by login/password on the form, ready on WelcomeActivity. */
    static Host loggedIn() {
        Host host = loginForm();
        signIn(host.top(LoginActivity.class), "tech@example.com", "tech123");
        check(host.waitFor(() -> host.top(WelcomeActivity.class) != null
                && WebClient.sInstance.getStatus() == 2 && VisioClient.sInstance.isConnected(), TIMEOUT), "not ready");
        return host;
    }

    /** The login/password tab of the form. */
    static View form(LoginActivity activity) {
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LoginFragment) {
                return fragment.getView();
            }
        }
        return null;
    }

    /** The login/password tab of the form, filled in and sent. */
    static View signIn(LoginActivity activity, String login, String password) {
        View form = form(activity);
        ((EditText) form.findViewById(R.id.login)).setText(login);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        form.findViewById(R.id.sign_in).performClick();
        return form;
    }

    /** The user picks an item of WelcomeActivity's drawer. */
    static void drawer(Host host, int id) {
        NavigationView navigation = host.top().findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(id, 0);
    }

    /**
     * The user's action ends WelcomeActivity: true when no activity is left and the visio stack is destroyed,
     * its answer (104, action 1, on which WelcomeActivity exits the process) waiting; that answer is dropped.
     */
    static boolean ends(Host host, Runnable action) throws InterruptedException {
        WelcomeActivity welcome = (WelcomeActivity) host.activities().get(0);
        Thread actions = ReflectionHelpers.getField(VisioClient.sInstance, "mActionsThread");
        action.run();
        boolean ended = host.waitFor(() -> host.top() == null, TIMEOUT);
        actions.join(TIMEOUT);
        Handler handler = ReflectionHelpers.getField(welcome, "mHandler");
        boolean exits = handler.hasMessages(Messages.VISIO_RESPONSE);
        handler.removeMessages(Messages.VISIO_RESPONSE);
        return ended && exits && !VisioClientNative.sInstance.isInitialized();
    }

    /** The first view of that class in the tree. */
    static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether a view of the tree shows that text. */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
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
