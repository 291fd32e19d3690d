/*
 * The start: the app running as on a phone, with Robolectric as the host (Host: the activity stack, the clock and
 * main looper, the windows; here also the display, keys and touches). It starts the stand-in servers on loopback,
 * points the app's endpoint setting at them, puts the phone (Phone.install) around the app, launches the launcher
 * activity, and reads a person's commands on standard input (see HELP). Run by ./start; not a test (one Robolectric
 * sandbox, run through JUnitCore from main). When the app has no activity left, its process ends as on a phone (the
 * app's own System.exit is kept from running) and `launch` starts it anew, as the launcher icon does; the phone, its
 * data and the servers stay. Also a finger's swipe, and the phone's events a person causes (a phone call, a headset,
 * location switched off or on) and the Wi-Fi's signal as its RSSI drifts.
 */
package standin.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.teldetor.mobile.AppFlow;
import com.teldetor.mobile.VisioClient;

import standin.Main;

@RunWith(RobolectricTestRunner.class)
public class Start {
    static final String HELP = "Commands: click <id|text>, longclick <id|text>, type <id> <text>, menu <id|title>,"
            + " row [<list id>] <n>, longrow [<list id>] <n>, allow, deny, back, volume up|down, wait <seconds>,"
            + " swipe left|right|up|down [<id>], screen, launch, phonecall ringing|offhook|idle, headset plug|unplug,"
            + " location off|on, help, quit";
    static final File OUT = new File("target/start");
    static final String EOF = new String("end of input");

    public static void main(String[] args) throws Exception {
        Main servers = Main.start(Paths.get(args.length > 0 ? args[0] : "stubs/server/data.txt"));
        System.out.println("Stand-in servers on http://127.0.0.1:" + servers.port() + "/ (expert control at /expert/)");
        System.setProperty("start.port", String.valueOf(servers.port()));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("The start failed: " + failure.getTrace());
        }
        servers.stop();
        // The app's own threads (visio, audio) would keep the JVM alive, as a phone keeps the process.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final LinkedBlockingQueue<String> mInput = new LinkedBlockingQueue<>();
    private Application mApp;
    private Host mHost;
    private View mShownWindow;
    private int mToasts;
    private int mScreens;
    private boolean mSound;
    private long mRendered;
    private boolean mEnded;
    private int mRinger = AudioManager.RINGER_MODE_NORMAL;
    private long mWifiPolled;

    @Test
    public void run() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        OUT.mkdirs();
        File logcat = new File(OUT, "logcat.txt");
        ShadowLog.stream = new PrintStream(new FileOutputStream(logcat), true, "UTF-8");
        Phone.install(mApp);
        String endpoint = "http://127.0.0.1:" + System.getProperty("start.port") + "/api/";
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("preference_endpoint", endpoint).commit();
        System.out.println("Endpoint setting: " + endpoint + "; Android log in " + logcat.getAbsolutePath());
        System.out.println(HELP);

        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    mInput.put(line);
                }
            } catch (Exception e) {
                // end of input
            }
            mInput.add(EOF);
        }, "start-input");
        reader.setDaemon(true);
        reader.start();

        mHost = Host.launch(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
        while (true) {
            pump();
            String line = mInput.poll(20, TimeUnit.MILLISECONDS);
            if (line == null) {
                continue;
            }
            if (line == EOF || line.trim().equals("quit")) {
                break;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                command(line);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
                e.printStackTrace(ShadowLog.stream);
            }
        }
        System.out.println("The start ends.");
    }

    /** Lets the phone run a moment (Host) and the display draw; tells what changed; ends the app's process. */
    private void pump() {
        try {
            mHost.pump(0);
            // The display draws the windows ten times a second, which also runs scrolls and animations.
            long now = System.nanoTime();
            if (now - mRendered > 100000000L && mHost.top() != null) {
                mRendered = now;
                render();
            }
            // The system polls the Wi-Fi's RSSI every 3 seconds.
            if (now - mWifiPolled > 3000000000L) {
                mWifiPolled = now;
                Phone.pollWifi(mApp);
            }
        } catch (RuntimeException e) {
            System.out.println("! uncaught on the main thread: " + e);
            e.printStackTrace(ShadowLog.stream);
        }
        report();
        if (mHost.top() == null && !mEnded) {
            mEnded = true;
            System.out.println("-- the app has ended (launch starts it again)");
            newProcess();
        }
    }

    /**
     * The app's process ends, as on a phone where WelcomeActivity's System.exit (on the visio stack's answer to the
     * destroy it asks for) ends it: here, once the visio threads have ended, what they left for the app's handler
     * (that answer too) is dropped; then, as in a new process, the app's singletons are made anew and Log.init runs
     * (AppFlow's, as for the tests). The phone, the app's data (settings, files) and the servers stay.
     */
    @SuppressWarnings("unchecked")
    private void newProcess() {
        try {
            Handler handler = ((WeakReference<Handler>) ReflectionHelpers.getField(VisioClient.sInstance,
                    "mActivityHandler")).get();
            VisioClient.sInstance.setHandler(null);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("VisioClient ")) {
                    thread.join(20000);
                }
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            AppFlow.newSingletons();
            AppFlow.newLog(mApp);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private void pumpFor(long ms) {
        long end = System.nanoTime() + ms * 1000000L;
        while (System.nanoTime() < end) {
            pump();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // ---- Windows: the shown one on top is the front activity, or a dialog or popup over it.

    private String windowName(View root) {
        Activity top = mHost.top();
        if (top != null && root == top.getWindow().getDecorView()) {
            return top.getClass().getSimpleName();
        }
        Activity owner = Host.ownerActivity(root.getContext());
        return "window over " + (owner != null ? owner.getClass().getSimpleName() : "the app");
    }

    /** Tells what the person would notice: another screen in front, a toast. */
    private void report() {
        for (Intent intent; (intent = mHost.nextUnanswered()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()) && mHost.top() != null
                    && Phone.pendingPermissions(mHost.top()) != null) {
                System.out.println("-- the app asks for permissions: "
                        + String.join(", ", Phone.pendingPermissions(mHost.top()).requestedPermissions)
                        + " (answer: allow or deny)");
            } else {
                System.out.println("-- opened outside the app (nothing here answers it): " + intent);
            }
        }
        View front = mHost.front();
        if (front != null && front != mShownWindow) {
            mShownWindow = front;
            System.out.println("-- now showing: " + windowName(front));
        }
        if (Phone.soundPlaying() != mSound) {
            mSound = !mSound;
            System.out.println(mSound ? "-- the phone plays a sound" : "-- the sound stops");
        }
        int ringer = ((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
        if (ringer != mRinger) {
            mRinger = ringer;
            System.out.println("-- the ringer is " + (ringer == AudioManager.RINGER_MODE_SILENT ? "silent"
                    : ringer == AudioManager.RINGER_MODE_VIBRATE ? "on vibrate" : "normal"));
        }
        List<Toast> toasts = shadowOf(mApp).getShownToasts();
        for (; mToasts < toasts.size(); mToasts++) {
            System.out.println("-- toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(mToasts)), "text"));
        }
    }

    // ---- Commands.

    private void command(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String verb = words[0];
        String rest = words.length > 1 ? words[1] : "";
        View front = mHost.front();
        if (front == null && !verb.matches("wait|help|launch|phonecall|headset|location")) {
            System.out.println("The app is not running (launch starts it).");
            return;
        }
        switch (verb) {
            case "click":
            case "longclick": {
                tap(find(front, rest, true), verb.equals("longclick"));
                break;
            }
            case "type": {
                String[] parts = rest.split(" ", 2);
                View view = find(front, parts[0], false);
                if (!(view instanceof EditText)) {
                    throw new IllegalArgumentException(parts[0] + " is not a text field");
                }
                view.requestFocus();
                ((EditText) view).setText(parts.length > 1 ? parts[1] : "");
                ((EditText) view).setSelection(((EditText) view).length());
                break;
            }
            case "menu":
                menu(front, rest);
                break;
            case "row":
            case "longrow":
                row(front, rest, verb.equals("longrow"));
                break;
            case "allow":
            case "deny": {
                if (!Phone.answerPermissions(mHost.top(), verb.equals("allow"))) {
                    System.out.println("No permission request is waiting.");
                }
                break;
            }
            case "back":
                key(front, KeyEvent.KEYCODE_BACK);
                break;
            case "volume":
                key(front, rest.equals("up") ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN);
                break;
            case "wait":
                pumpFor((long) (Double.parseDouble(rest.isEmpty() ? "1" : rest) * 1000));
                break;
            case "screen":
                screen(front);
                break;
            case "swipe":
                swipe(front, rest);
                break;
            case "launch":
                if (!mEnded) {
                    System.out.println("The app is running.");
                    break;
                }
                mEnded = false;
                mShownWindow = null;
                mHost = Host.launch(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
                break;
            case "phonecall":
                if (!rest.matches("ringing|offhook|idle")) {
                    throw new IllegalArgumentException("phonecall ringing|offhook|idle");
                }
                Phone.phoneCall(mApp, rest.toUpperCase());
                break;
            case "headset":
                if (!rest.matches("plug|unplug")) {
                    throw new IllegalArgumentException("headset plug|unplug");
                }
                Phone.headset(mApp, rest.equals("plug"));
                break;
            case "location":
                if (!rest.matches("off|on")) {
                    throw new IllegalArgumentException("location off|on");
                }
                Phone.location(mApp, rest.equals("on"));
                break;
            case "help":
                System.out.println(HELP);
                break;
            default:
                System.out.println("Unknown command. " + HELP);
        }
    }

    private void key(View front, int code) {
        long now = SystemClock.uptimeMillis();
        front.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        front.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
    }

    private int idOf(String name) {
        if (name.startsWith("android:")) {
            return mApp.getResources().getIdentifier(name.substring(8), "id", "android");
        }
        int id = mApp.getResources().getIdentifier(name, "id", mApp.getPackageName());
        return id != 0 ? id : mApp.getResources().getIdentifier(name, "id", "android");
    }

    /** A shown view of the window by id name, or else (for clicks) the clickable view showing that text. */
    private View find(View root, String name, boolean byText) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        int id = idOf(name);
        for (View view : views) {
            if (id != 0 && view.getId() == id) {
                return view;
            }
        }
        if (byText) {
            for (View view : views) {
                if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(name)) {
                    return view;
                }
            }
        }
        throw new IllegalArgumentException("No shown view " + name + " on this screen");
    }

    /** Whether the view shows at least in part (not hidden, not scrolled or paged out of its window). */
    private static boolean shows(View view) {
        return view.getVisibility() == View.VISIBLE && view.getGlobalVisibleRect(new Rect());
    }

    /** A touch on the view: the first clickable one from it up, or the list row it is in. */
    private void tap(View view, boolean longClick) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                tapRow((AdapterView<?>) v.getParent(), v, longClick);
                return;
            }
            if (longClick ? v.isLongClickable() : v.isClickable()) {
                break;
            }
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (longClick ? v.isLongClickable() : v.isClickable()) {
                view = v;
                break;
            }
        }
        if (!view.isEnabled()) {
            // A touch doesn't reach a disabled view's listeners.
            System.out.println("-- " + (name(view.getId()) != null ? name(view.getId()) : "that view") + " is disabled");
            return;
        }
        if (longClick) {
            view.performLongClick();
        } else {
            view.performClick();
        }
    }

    private void tapRow(AdapterView<?> list, View row, boolean longClick) {
        int position = list.getPositionForView(row);
        long id = list.getItemIdAtPosition(position);
        if (!longClick) {
            list.performItemClick(row, position, id);
        } else if (list.getOnItemLongClickListener() == null
                || !list.getOnItemLongClickListener().onItemLongClick(list, row, position, id)) {
            list.showContextMenuForChild(row);
        }
    }

    /**
     * A finger drawn across the view (or the window) through its middle, over 60 % of its width or height, in 200 ms:
     * touch events delivered through the window as the screen delivers them. "left" moves the finger to the left.
     */
    private void swipe(View front, String args) {
        String[] parts = args.split("\\s+");
        View view = parts.length > 1 ? find(front, parts[1], false) : front;
        float dx = parts[0].equals("left") ? -0.6f : parts[0].equals("right") ? 0.6f : 0;
        float dy = parts[0].equals("up") ? -0.6f : parts[0].equals("down") ? 0.6f : 0;
        if (dx == 0 && dy == 0) {
            throw new IllegalArgumentException("swipe left|right|up|down [<view id>]");
        }
        dx *= view.getWidth();
        dy *= view.getHeight();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + (view.getWidth() - dx) / 2;
        float y = at[1] + (view.getHeight() - dy) / 2;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * 20, action, x + dx * i / 10, y + dy * i / 10, 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            front.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static void collect(View view, List<View> out) {
        if (!shows(view)) {
            return;
        }
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** An item of the open drawer (the NavigationView shown in the front activity), or of the shown context menu. */
    private void menu(View front, String name) {
        List<View> views = new ArrayList<>();
        collect(front, views);
        for (View view : views) {
            if (view instanceof NavigationView) {
                Menu menu = ((NavigationView) view).getMenu();
                int id = idOf(name);
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.isVisible() && (item.getItemId() == id || name.equalsIgnoreCase(String.valueOf(item.getTitle())))) {
                        menu.performIdentifierAction(item.getItemId(), 0);
                        return;
                    }
                }
                throw new IllegalArgumentException("No drawer item " + name);
            }
        }
        tap(find(front, name, true), false);
    }

    private void row(View front, String args, boolean longClick) {
        String[] parts = args.split("\\s+");
        int position = Integer.parseInt(parts[parts.length - 1]);
        AdapterView<?> list = null;
        if (parts.length > 1) {
            list = (AdapterView<?>) find(front, parts[0], false);
        } else {
            List<View> views = new ArrayList<>();
            collect(front, views);
            for (View view : views) {
                if (view instanceof AdapterView) {
                    list = (AdapterView<?>) view;
                    break;
                }
            }
        }
        if (list == null || position < 0 || position >= list.getCount()) {
            throw new IllegalArgumentException("No such list row");
        }
        list.setSelection(position);
        pump();
        tapRow(list, list.getChildAt(position - list.getFirstVisiblePosition()), longClick);
    }

    // ---- The screen: texts of the front window and a screenshot of what shows.

    private void screen(View front) throws Exception {
        System.out.println("== " + windowName(front));
        print(front, "  ");
        File file = new File(OUT, String.format("screen-%03d.png", ++mScreens));
        try (FileOutputStream out = new FileOutputStream(file)) {
            render().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file.getAbsolutePath());
    }

    /** What the display shows: the front activity's window, then the windows over it (dimmed behind dialogs). */
    private Bitmap render() {
        List<View> shown = mHost.windows();
        View base = mHost.top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : shown.subList(Math.max(0, shown.indexOf(base)), shown.size())) {
            if (root != base) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
                if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawARGB((int) (255 * params.dimAmount), 0, 0, 0);
                }
            }
            canvas.save();
            canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f,
                    root == base ? 0 : (bitmap.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    private void print(View view, String indent) {
        if (!shows(view)) {
            return;
        }
        String id = view.getId() > 0 ? name(view.getId()) : null;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence hint = text.getHint();
            for (ViewParent parent = view.getParent(); hint == null && parent != null; parent = parent.getParent()) {
                hint = parent instanceof TextInputLayout ? ((TextInputLayout) parent).getHint() : null;
            }
            String line = text.getText().length() > 0 ? "\"" + text.getText() + "\""
                    : hint != null ? "<" + hint + ">" : null;
            if (line != null || view instanceof EditText) {
                System.out.println(indent + (id != null ? id + ": " : "") + (line != null ? line.replace("\n", "\n" + indent + "  ") : "\"\"")
                        + (view instanceof Checkable ? (((Checkable) view).isChecked() ? " [x]" : " [ ]") : "")
                        + (view.isEnabled() ? "" : " (disabled)"));
            }
        } else if (id != null && (view.isClickable() || view.isLongClickable())) {
            System.out.println(indent + id + " (" + view.getClass().getSimpleName() + ")"
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (view instanceof AdapterView) {
                    System.out.println(indent + "row " + (((AdapterView<?>) view).getFirstVisiblePosition() + i) + ":");
                    print(child, indent + "  ");
                } else {
                    print(child, indent);
                }
            }
        }
    }

    private String name(int id) {
        try {
            return mApp.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
