/*
 * Runs screen-level flows through Host and the AppFlow helpers: the about screen's hidden debug
 * entry and its log upload, the debug screen without a login, and critical errors with and without
 * a connection. It also covers address-book add, edit and delete through the context menu, and
 * ringer silencing during a session. setUp replaces the application's mOldHandler with a lambda
 * that stores each throwable in mTerminated, so the tests see the end of the app as list entries.
 * uploaded finds the batch holding a log line by a unique marker.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.phone.Host;

@RunWith(RobolectricTestRunner.class)
public class ScreensFlowTest {
    /**
     * JUnit makes a new test instance for each method, so this list starts empty in every test.
     */
    private final List<Throwable> mTerminated = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppFlow.reset();
        // the handler the app found at its start, which ends the process
        ReflectionHelpers.setField(RuntimeEnvironment.getApplication(), "mOldHandler",
                (Thread.UncaughtExceptionHandler) (thread, e) -> mTerminated.add(e));
    }

    private static String text(Host host, int id) {
        // Reads the text of a view on the top activity; the id must name a TextView there.
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /** The batch uploaded to the back office holding a file whose text contains the marker. */
    private static JSONObject uploaded(String marker) throws Exception {
        // Scans every batch and each of its .log files, fetching each file's text from the back
        // office, and returns the first batch whose log contains the marker, or null; callers
        // dereference the result, so a missing upload shows up as a NullPointerException.
        JSONArray batches = new JSONArray(AppFlow.office("batches"));
        for (int i = 0; i < batches.length(); i++) {
            JSONObject batch = batches.getJSONObject(i);
            JSONArray files = batch.getJSONArray("files");
            for (int j = 0; j < files.length(); j++) {
                String name = files.getJSONObject(j).getString("name");
                if (name.endsWith(".log") && AppFlow.office("file?batch=" + batch.getString("batch") + "&name=" + name).contains(marker)) {
                    return batch;
                }
            }
        }
        return null;
    }

    @Test
    public void aboutThenDebugUploadsTheLogs() throws Exception {
        Host host = AppFlow.loggedIn();
        AppFlow.drawer(host, R.id.menu_about);
        // The licence text fills in after the activity is on top, so the wait covers both.
        assertTrue(host.waitFor(() -> host.top(AboutActivity.class) != null && text(host, R.id.licenses).contains("XVID"), AppFlow.TIMEOUT));
        assertEquals("Version 1.7.1996", text(host, R.id.dialog_about_app_version));
        assertTrue(text(host, R.id.licenses).contains("BOOST"));
        View icon = host.top().findViewById(R.id.dialog_about_icon);
        // After four clicks the toast says one more is needed; pumping the looper then shows that
        // no debug screen opened early, and the fifth click opens it.
        for (int i = 0; i < 4; i++) {
            icon.performClick();
        }
        assertEquals("1 more click to open the debug screen", ShadowToast.getTextOfLatestToast());
        host.pump(10);
        assertTrue(host.top() instanceof AboutActivity);
        icon.performClick();
        assertTrue(host.waitFor(() -> host.top(DebugActivity.class) != null
                && text(host, R.id.content).contains("Logged in as tech@example.com"), AppFlow.TIMEOUT));

        // System.nanoTime makes the marker unique, so uploaded cannot match a log written by an
        // earlier test.
        String marker = "Before upload " + System.nanoTime();
        Log.i(marker);
        host.top().findViewById(R.id.send).performClick();
        // Sending is over when the front window is the debug activity's own decor view again, with
        // nothing left shown above it.
        assertTrue(host.waitFor(() -> host.front() == host.top().getWindow().getDecorView(), AppFlow.TIMEOUT));
        JSONObject batch = uploaded(marker);
        // The matched batch has "logs" as its type field and is marked complete.
        assertEquals("logs", batch.getJSONObject("fields").getString("type"));
        assertTrue(batch.getBoolean("complete"));
    }

    @Test
    public void debugNotConnectedCannotSend() {
        // Launched directly without a login, the debug screen cannot send and says so in a toast.
        Host host = Host.launch(DebugActivity.class);
        host.top().findViewById(R.id.send).performClick();
        assertEquals("Cannot send the log", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void criticalErrorUploadsTheLastLogThenEnds() throws Exception {
        Host host = AppFlow.loggedIn();
        String marker = "Critical " + System.nanoTime();
        // While connected, Log.c does not end the app at once: mTerminated is still empty right
        // after the call, and the termination arrives later with a log holding the marker uploaded
        // and complete.
        Log.c(marker);
        assertTrue(mTerminated.isEmpty());
        assertTrue(host.waitFor(() -> !mTerminated.isEmpty(), AppFlow.TIMEOUT));
        assertEquals("Application requested to be terminated", mTerminated.get(0).getMessage());
        assertTrue(uploaded(marker).getBoolean("complete"));
    }

    @Test
    public void criticalErrorNotConnectedEndsAtOnce() {
        // Offline, the first critical error ends the app at once; a second one adds nothing, so
        // the count stays at one.
        Log.c("Critical offline");
        assertEquals(1, mTerminated.size());
        Log.c("Critical again");
        assertEquals(1, mTerminated.size());
    }

    @Test
    public void addressBookAddEditDelete() throws Exception {
        Host host = AppFlow.loggedIn();
        AppFlow.drawer(host, R.id.menu_contacts);
        assertTrue(host.waitFor(() -> host.top(ContactsActivity.class) != null, AppFlow.TIMEOUT));
        ContactsActivity contacts = host.top(ContactsActivity.class);
        ListView list = contacts.findViewById(android.R.id.list);

        contacts.findViewById(R.id.add_contact).performClick();
        // The add button opens the edit screen, and after OK the list holds exactly one contact.
        edit(host, "Site Manager", "0612345679");
        assertTrue(host.waitFor(() -> host.top() == contacts && list.getCount() == 1, AppFlow.TIMEOUT));

        // Editing keeps a single row and replaces its name.
        contextItem(host, list, "Edit");
        edit(host, "Plant Manager", "0612345679");
        assertTrue(host.waitFor(() -> host.top() == contacts && list.getCount() == 1
                && ((Contact) list.getItemAtPosition(0)).getName().equals("Plant Manager"), AppFlow.TIMEOUT));

        contextItem(host, list, "Delete");
        // Deleting first asks for confirmation; android.R.id.button1 is the dialog's positive
        // button.
        View confirm = host.front();
        assertTrue(AppFlow.shows(confirm, "Delete this contact?"));
        confirm.findViewById(android.R.id.button1).performClick();
        assertTrue(host.waitFor(() -> list.getCount() == 0, AppFlow.TIMEOUT));
    }

    private static void edit(Host host, String name, String phone) {
        // Waits for the edit screen, fills all four fields with the same address for email and
        // login, then presses OK.
        assertTrue(host.waitFor(() -> host.top(EditContactActivity.class) != null, AppFlow.TIMEOUT));
        EditContactActivity edit = host.top(EditContactActivity.class);
        ((EditText) edit.findViewById(R.id.name)).setText(name);
        ((EditText) edit.findViewById(R.id.phone_number)).setText(phone);
        ((EditText) edit.findViewById(R.id.email)).setText("manager@example.com");
        ((EditText) edit.findViewById(R.id.login)).setText("manager@example.com");
        edit.findViewById(R.id.ok).performClick();
    }

    /** A long press on the first row, then the context menu's item. */
    private static void contextItem(Host host, ListView list, String title) {
        // Pumping the looper between steps lets the list lay out its rows and lets the context
        // menu appear before it is searched; the item is matched by its text and clicked with its
        // position and id.
        host.pump(10);
        list.getChildAt(0).performLongClick();
        host.pump(10);
        ListView menu = AppFlow.find(host.front(), ListView.class);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (AppFlow.find(menu.getChildAt(i), TextView.class).getText().toString().equals(title)) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
            }
        }
        host.pump(10);
    }

    @Test
    public void ringerSilencedInSessionThenRestored() throws Exception {
        Host host = AppFlow.loggedIn();
        Context app = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A phone-state broadcast for ringing; outside a session it leaves the ringer mode normal.
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        app.sendBroadcast(ringing);
        host.pump(10);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        AnswerButton reply = host.top().findViewById(R.id.reply);
        // The expert's call makes the reply button report a call, and answering opens the camera
        // screen with a session running.
        AppFlow.expert("call?from=expert@example.com&to=tech@example.com");
        assertTrue(host.waitFor(reply::isCalled, AppFlow.TIMEOUT));
        reply.performClick();
        assertTrue(host.waitFor(() -> host.top(CameraActivity.class) != null && VisioClient.sInstance.isInSession(), AppFlow.TIMEOUT));
        // The same ringing broadcast during a session switches the ringer to silent.
        app.sendBroadcast(ringing);
        host.pump(10);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        // With the client's handler cleared and every screen finished, the ringer mode is normal
        // again.
        VisioClient.sInstance.setHandler(null);
        host.finishAll();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }
}
