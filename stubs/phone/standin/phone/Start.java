/*
 * The start: the app running as on a phone, with Robolectric as the host (what the phone's system does: the
 * activity stack and lifecycle, the windows, the clock and main looper, keys and touches). It starts the stand-in
 * servers on loopback, points the app's endpoint setting at them, puts the phone (Phone.install) around the app,
 * launches the launcher activity, and reads a person's commands on standard input (see HELP). Run by ./start;
 * not a test (one Robolectric sandbox, run through JUnitCore from main).
 */
package standin.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.Main;

@RunWith(RobolectricTestRunner.class)
public class Start {
    static final String HELP = "Commands: click <id|text>, longclick <id|text>, type <id> <text>, menu <id|title>,"
            + " row [<list id>] <n>, longrow [<list id>] <n>, allow, deny, back, volume up|down, wait <seconds>,"
            + " screen, help, quit";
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

    /** One activity on the stack: its controller, the intent and request code it was started with. */
    static final class Task {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        boolean resumed;
        boolean stopped;

        Task(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final List<Task> mStack = new ArrayList<>();
    private final LinkedBlockingQueue<String> mInput = new LinkedBlockingQueue<>();
    private Application mApp;
    private long mClock;
    private View mShownWindow;
    private int mToasts;
    private int mScreens;
    private boolean mSound;
    private long mRendered;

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

        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        mClock = System.nanoTime();
        launch(launcher, -1);
        while (pump()) {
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

    /** Lets the clock run with real time and the main looper work; keeps the activity stack. False: no app left. */
    private boolean pump() {
        long now = System.nanoTime();
        long ms = (now - mClock) / 1000000L;
        mClock += ms * 1000000L;
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
            manage();
            // The display draws the windows ten times a second, which also runs scrolls and animations.
            if (now - mRendered > 100000000L && !mStack.isEmpty()) {
                mRendered = now;
                render();
            }
        } catch (RuntimeException e) {
            System.out.println("! uncaught on the main thread: " + e);
            e.printStackTrace(ShadowLog.stream);
        }
        report();
        if (mStack.isEmpty()) {
            System.out.println("The app has no activity left.");
            return false;
        }
        return true;
    }

    private void pumpFor(long ms) {
        long end = System.nanoTime() + ms * 1000000L;
        while (System.nanoTime() < end && pump()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // ---- The activity stack, as the system keeps it.

    private Task top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
    }

    private void manage() {
        Task top = top();
        ShadowActivity.IntentForResult started;
        while (top != null && (started = shadowOf(top.activity()).getNextStartedActivityForResult()) != null) {
            shadowOf(mApp).getNextStartedActivity();
            launch(started.intent, started.requestCode);
        }
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Task task = mStack.get(i);
            if (task.activity().isFinishing()) {
                finish(i);
            }
        }
    }

    private void launch(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> cls = null;
        if (component != null && component.getPackageName().equals(mApp.getPackageName())) {
            try {
                cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                cls = null;
            }
        }
        if (cls == null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                System.out.println("-- the app asks for permissions: "
                        + String.join(", ", Phone.pendingPermissions(top().activity()).requestedPermissions)
                        + " (answer: allow or deny)");
            } else {
                System.out.println("-- opened outside the app (nothing here answers it): " + intent);
            }
            return;
        }
        Task parent = top();
        if (parent != null) {
            pause(parent);
        }
        Task task = new Task(Robolectric.buildActivity(cls, intent), intent, requestCode);
        mStack.add(task);
        task.controller.create().start().postCreate(null).resume().postResume().visible().windowFocusChanged(true);
        task.resumed = true;
        if (parent != null && !parent.stopped && !parent.activity().isFinishing()) {
            stop(parent);
        }
    }

    private void pause(Task task) {
        if (task.resumed) {
            task.controller.pause();
            task.resumed = false;
        }
    }

    private void stop(Task task) {
        task.activity().getWindow().getDecorView().setVisibility(View.INVISIBLE);
        task.controller.stop();
        task.stopped = true;
    }

    private void finish(int index) {
        Task task = mStack.remove(index);
        boolean wasTop = index == mStack.size();
        pause(task);
        Task below = top();
        if (wasTop && below != null) {
            if (below.stopped) {
                below.controller.restart();
                below.stopped = false;
            }
            if (task.requestCode >= 0) {
                ShadowActivity finished = shadowOf(task.activity());
                shadowOf(below.activity()).receiveResult(task.intent, finished.getResultCode(), finished.getResultIntent());
            }
            below.activity().getWindow().getDecorView().setVisibility(View.VISIBLE);
            below.controller.resume().postResume().windowFocusChanged(true);
            below.resumed = true;
        }
        if (!task.stopped) {
            stop(task);
        }
        task.controller.destroy();
    }

    // ---- Windows: the shown one on top is the front activity, or a dialog or popup over it.

    /** The shown windows, bottom to top: each running activity's own window, then its dialogs and popups. */
    @SuppressWarnings("unchecked")
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        for (View root : (List<View>) ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews")) {
            if (root.isAttachedToWindow() && root.getVisibility() == View.VISIBLE) {
                roots.add(root);
            }
        }
        List<View> shown = new ArrayList<>();
        List<View> decors = new ArrayList<>();
        for (Task task : mStack) {
            View decor = task.activity().getWindow().peekDecorView();
            decors.add(decor);
            if (task.stopped || decor == null || !roots.contains(decor)) {
                continue;
            }
            shown.add(decor);
            for (View root : roots) {
                if (root != decor && ownerActivity(root.getContext()) == task.activity()) {
                    shown.add(root);
                }
            }
        }
        for (View root : roots) {
            if (ownerActivity(root.getContext()) == null && !decors.contains(root)) {
                shown.add(root);
            }
        }
        return shown;
    }

    private View frontWindow() {
        List<View> shown = windows();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private String windowName(View root) {
        Task top = top();
        if (top != null && root == top.activity().getWindow().getDecorView()) {
            return top.activity().getClass().getSimpleName();
        }
        Activity owner = ownerActivity(root.getContext());
        return "window over " + (owner != null ? owner.getClass().getSimpleName() : "the app");
    }

    private static Activity ownerActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** Tells what the person would notice: another screen in front, a toast. */
    private void report() {
        View front = frontWindow();
        if (front != null && front != mShownWindow) {
            mShownWindow = front;
            System.out.println("-- now showing: " + windowName(front));
        }
        if (Phone.soundPlaying() != mSound) {
            mSound = !mSound;
            System.out.println(mSound ? "-- the phone plays a sound" : "-- the sound stops");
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
        View front = frontWindow();
        switch (verb) {
            case "click":
            case "longclick": {
                View view = find(front, rest, true);
                if (verb.equals("click")) {
                    view.performClick();
                } else {
                    view.performLongClick();
                }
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
                Task top = top();
                if (top == null || !Phone.answerPermissions(top.activity(), verb.equals("allow"))) {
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
                    View target = view;
                    while (!target.isClickable() && !target.isLongClickable() && target.getParent() instanceof View) {
                        target = (View) target.getParent();
                    }
                    return target.isClickable() || target.isLongClickable() ? target : view;
                }
            }
        }
        throw new IllegalArgumentException("No shown view " + name + " on this screen");
    }

    /** Whether the view shows at least in part (not hidden, not scrolled or paged out of its window). */
    private static boolean shows(View view) {
        return view.getVisibility() == View.VISIBLE && view.getGlobalVisibleRect(new Rect());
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

    /** A drawer item (the NavigationView of the front activity), or an item of the shown context menu. */
    private void menu(View front, String name) {
        List<View> views = new ArrayList<>();
        Task top = top();
        collect(top.activity().getWindow().getDecorView(), views);
        if (front == top.activity().getWindow().getDecorView()) {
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
        }
        find(front, name, true).performClick();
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
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        if (longClick) {
            child.performLongClick();
        } else {
            list.performItemClick(child, position, list.getItemIdAtPosition(position));
        }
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
        List<View> shown = windows();
        View base = top().activity().getWindow().getDecorView();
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
