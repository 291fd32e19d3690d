/*
 * Holds helpers that other tests import (await, tap, picker, window) and a test that drives one
 * email batch from start to end. The test picks a contact, opens the camera and captures with code
 * entry and comments, rejects one capture and sends. It then checks the progress dialog and the
 * fields and files the back office received. setUp resets AppFlow and CodeDialog before each test.
 */
package com.teldetor.mobile;

import static com.teldetor.mobile.AppFlow.TIMEOUT;
import static com.teldetor.mobile.AppFlow.check;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.phone.Host;

@RunWith(RobolectricTestRunner.class)
public class OfflineSessionTest {
    @Before
    public void setUp() throws Exception {
        AppFlow.reset();
        CodeDialog.reset();
    }

    /**
     * Fails through check with the activity's class name, so a timeout names the screen that never
     * came.
     */
    static <T extends Activity> T await(Host host, Class<T> cls) {
        check(host.waitFor(() -> host.top(cls) != null, TIMEOUT), "no " + cls.getSimpleName());
        return host.top(cls);
    }

    /** Checks a contact of the picker as a tap on its row does. */
    static void tap(CallContactsActivity picker, String name) {
        ExpandableListView list = picker.findViewById(android.R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Looks for the first child whose name matches, across all groups. A collapsed group is
        // expanded first by clicking its row, because a child has a flat list position only while
        // its group is open.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (((Contact) adapter.getChild(g, c)).getName().equals(name)) {
                    if (!list.isGroupExpanded(g)) {
                        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
                    }
                    int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.performItemClick(null, position, c);
                    return;
                }
            }
        }
        // Reached only when no group holds a contact of that name.
        throw new AssertionError("no contact " + name);
    }

    static CallContactsActivity picker(Host host) {
        // Opens the picker from the reply button of whatever activity is on top, then waits for
        // the list's adapter, which is not set at once.
        host.top().findViewById(R.id.reply).performClick();
        CallContactsActivity picker = await(host, CallContactsActivity.class);
        check(host.waitFor(() -> ((ExpandableListView) picker.findViewById(android.R.id.list))
                .getExpandableListAdapter() != null, TIMEOUT), "no contacts");
        return picker;
    }

    /** The front window once it is no longer the activity's own. */
    static View window(Host host, Activity activity) {
        // Compares the front window with the activity's decor view, so any dialog or popup over it
        // counts.
        check(host.waitFor(() -> host.front() != activity.getWindow().getDecorView(), TIMEOUT), "no dialog");
        return host.front();
    }

    private static CaptureActivity photo(Host host) {
        // The photo button on the camera screen leads to CaptureActivity.
        await(host, CameraActivity.class).findViewById(R.id.photo).performClick();
        return await(host, CaptureActivity.class);
    }

    @Test
    public void batchWithCodeAndCommentsSentAfterCapture() throws Exception {
        Host host = AppFlow.loggedIn();
        CallContactsActivity picker = picker(host);
        tap(picker, "Support Desk");
        // Checking a contact enables the email button.
        assertTrue(picker.findViewById(R.id.send_email).isEnabled());
        picker.findViewById(R.id.send_email).performClick();
        await(host, CameraActivity.class);
        // The batch id is read now so the back office entry can be matched later.
        String batch = WebClient.sInstance.getCurrentBatch();

        CaptureActivity capture = photo(host);
        // Without a code, asking for another photo shows the invalid-code toast and keeps the
        // capture screen on top.
        capture.findViewById(R.id.take_another_photo).performClick();
        assertEquals(capture.getString(R.string.code_invalid), ShadowToast.getTextOfLatestToast());
        assertSame(capture, host.top());
        capture.findViewById(R.id.enter_code).performClick();
        View dialog = window(host, capture);
        ((EditText) dialog.findViewById(R.id.code)).setText("abcdh");
        dialog.findViewById(R.id.ok).performClick();
        // "abcdh" is refused with an error on the field and the dialog stays open; "abcdg" is
        // accepted and is sent as "ABCDG".
        assertEquals(capture.getString(R.string.code_invalid),
                ((TextInputLayout) dialog.findViewById(R.id.code_layout)).getError().toString());
        ((EditText) dialog.findViewById(R.id.code)).setText("abcdg");
        dialog.findViewById(R.id.ok).performClick();
        // Lets the dialog close so the capture window is in front again.
        host.pump(100);
        assertSame(capture.getWindow().getDecorView(), host.front());
        ((EditText) capture.findViewById(R.id.comments)).setText("Pump 3 leaks");
        capture.findViewById(R.id.take_another_photo).performClick();

        capture = photo(host);
        // The comment typed on the previous capture is carried over to the next one.
        assertEquals("Pump 3 leaks", ((EditText) capture.findViewById(R.id.comments)).getText().toString());
        capture.findViewById(R.id.reject).performClick();
        capture = photo(host);
        capture.findViewById(R.id.send_batch).performClick();

        await(host, WelcomeActivity.class);
        check(host.waitFor(() -> {
            try {
                // Matches the raw text, so it depends on "complete" directly following the batch
                // id in the back office's JSON.
                return AppFlow.office("batches").contains("\"" + batch + "\",\"complete\":true");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, TIMEOUT), "batch not sent");
        // The latest dialog is the sending progress dialog; its message is checked after the batch
        // completes, and then it must close.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(capture.getString(R.string.sending_photo), shadowOf(progress).getMessage().toString());
        check(host.waitFor(() -> !progress.isShowing(), TIMEOUT), "progress still shown");

        JSONArray batches = new JSONArray(AppFlow.office("batches"));
        // The last entry is the batch just sent.
        JSONObject sent = batches.getJSONObject(batches.length() - 1);
        JSONObject fields = sent.getJSONObject("fields");
        assertEquals(batch, sent.getString("batch"));
        assertEquals("email", fields.getString("type"));
        assertEquals("support@example.com", fields.getString("emails"));
        assertEquals("infinys", fields.getString("email_server"));
        assertEquals("ABCDG", fields.getString("code"));
        JSONArray files = sent.getJSONArray("files");
        // Three captures with one rejected leave three files, with a JPEG at index 1 and
        // comments.txt last.
        assertEquals(3, files.length());
        assertTrue(files.getJSONObject(1).getString("name").endsWith(".jpg"));
        assertEquals("comments.txt", files.getJSONObject(2).getString("name"));
        assertEquals("Pump 3 leaks", AppFlow.office("file?batch=" + batch + "&name=comments.txt"));
    }
}
