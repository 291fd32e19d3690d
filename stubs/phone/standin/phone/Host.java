/*
 * Stand-in for what the phone's system does around the app's activities: the activity stack (start the
 * activities the app starts, deliver results, pause/stop/resume/destroy), the clock and main looper running with
 * real time, and the front window (a dialog or popup over the activity, or the activity). Used by the tests
 * and the start, inside the Robolectric sandbox.
 */
package standin.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class Host {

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
    private final Application mApp;
    private long mClock;

    private Host() {
        mApp = RuntimeEnvironment.getApplication();
        mClock = System.nanoTime();
    }

    public static Host launch(Intent intent) {
        Host host = new Host();
        host.start(intent, -1);
        host.manage();
        return host;
    }

    public static Host launch(Class<? extends Activity> cls) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    public Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).activity();
    }

    public <T extends Activity> T top(Class<T> cls) {
        Activity top = top();
        return cls.isInstance(top) ? cls.cast(top) : null;
    }

    /** The activities on the stack, bottom to top. */
    public List<Activity> activities() {
        List<Activity> activities = new ArrayList<>();
        for (Task task : mStack) {
            activities.add(task.activity());
        }
        return activities;
    }

    /** Runs the main looper with real time for about ms milliseconds, keeping the stack. */
    public void pump(long ms) {
        long end = System.nanoTime() + ms * 1000000L;
        do {
            step();
            if (System.nanoTime() >= end) {
                break;
            }
            sleep();
        } while (true);
    }

    /** Pumps until the condition holds (true) or the time is out (false). */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.nanoTime() + timeoutMs * 1000000L;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.nanoTime() >= end) {
                return false;
            }
            sleep();
        }
    }

    /** Destroys every activity of the stack, top first, without resuming those below. */
    public void finishAll() {
        while (!mStack.isEmpty()) {
            Task task = mStack.remove(mStack.size() - 1);
            task.activity().finish();
            pause(task);
            if (!task.stopped) {
                stop(task);
            }
            task.controller.destroy();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void step() {
        long now = System.nanoTime();
        long ms = (now - mClock) / 1000000L;
        mClock += ms * 1000000L;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        manage();
    }

    // ---- The activity stack, as the system keeps it.

    private Task topTask() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
    }

    private void manage() {
        boolean changed = true;
        while (changed) {
            changed = false;
            Task top = topTask();
            ShadowActivity.IntentForResult started;
            while (top != null && (started = shadowOf(top.activity()).getNextStartedActivityForResult()) != null) {
                shadowOf(mApp).getNextStartedActivity();
                start(started.intent, started.requestCode);
                top = topTask();
                changed = true;
            }
            for (int i = mStack.size() - 1; i >= 0; i--) {
                if (mStack.get(i).activity().isFinishing()) {
                    finish(i);
                    changed = true;
                }
            }
        }
    }

    /** Starts an activity of the app; other intents (permission requests, outside apps) are left unanswered. */
    private void start(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> cls;
        if (component == null || !component.getPackageName().equals(mApp.getPackageName())) {
            return;
        }
        try {
            cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            return;
        }
        Task parent = topTask();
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
        Task below = topTask();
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
    public List<View> windows() {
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

    /** The root view of the front window: a dialog or popup, or the top activity's window. */
    public View front() {
        List<View> shown = windows();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    public static Activity ownerActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
