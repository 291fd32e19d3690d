/*
 * Drives an outgoing call from start to finish with a logged-in Host. The test filters the contact
 * picker and picks three contacts, then presses call. It then uses the AppFlow expert and
 * back-office queries to check three things: the two experts were invited, the camera screen
 * reported its capabilities and flash mode, and an email went to all three addresses. setUp resets
 * the shared app state and adds one address-book contact before each test, so the picker lists it
 * under the local contacts group.
 */
package com.teldetor.mobile;

import static com.teldetor.mobile.AppFlow.TIMEOUT;
import static com.teldetor.mobile.AppFlow.check;
import static com.teldetor.mobile.OfflineSessionTest.await;
import static com.teldetor.mobile.OfflineSessionTest.picker;
import static com.teldetor.mobile.OfflineSessionTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.phone.Host;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
    @Before
    public void setUp() throws Exception {
        AppFlow.reset();
        // This address-book entry is the "Site Manager" tapped later, and its email is the third
        // recipient that the final email assertion expects.
        new ContactsHelper(RuntimeEnvironment.getApplication()).addContact(new Contact("", "Site Manager", "",
                "site@example.com", "0611223344", "", "", 0, false));
    }

    /**
     * Returns the group names the picker's expandable list shows, in adapter order, with each
     * group cast to Folder; the filter checks compare the toString of this list, e.g. "[Support]".
     */
    private static List<String> groups(CallContactsActivity picker) {
        ExpandableListAdapter adapter = ((ExpandableListView) picker.findViewById(android.R.id.list))
                .getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            names.add(((Folder) adapter.getGroup(g)).getName());
        }
        return names;
    }

    @Test
    public void pickedContactsCalledAndSentTheLink() throws Exception {
        Host host = AppFlow.loggedIn();
        CallContactsActivity picker = picker(host);
        // Before any filtering there are three groups; the last label comes from a string
        // resource, so it is read through the activity.
        assertEquals("[Experts, Support, " + picker.getString(R.string.local_contacts) + "]", groups(picker).toString());
        EditText search = picker.findViewById(R.id.search);
        search.setText("supp");
        // The filter applies asynchronously, so waitFor polls until only the matching group is
        // left, and check fails with the message if TIMEOUT passes first.
        check(host.waitFor(() -> groups(picker).toString().equals("[Support]"), TIMEOUT), "not filtered");
        search.setText("");
        check(host.waitFor(() -> groups(picker).size() == 3, TIMEOUT), "filter not cleared");
        // With nothing picked the call button is disabled; after the three taps it is enabled.
        assertFalse(picker.findViewById(R.id.call).isEnabled());
        tap(picker, "Remote Expert");
        tap(picker, "Support Desk");
        tap(picker, "Site Manager");
        assertTrue(picker.findViewById(R.id.call).isEnabled());
        picker.findViewById(R.id.call).performClick();

        // The expert side's state must list the two picked experts as invited, in this order, and
        // the local contact is not among them; a checked exception from the query is wrapped in
        // IllegalStateException so the lambda can pass it on.
        check(host.waitFor(() -> {
            try {
                return AppFlow.expert("state").contains("\"invited\":[\"expert@example.com\",\"support@example.com\"]");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, TIMEOUT), "not called");
        // Accepting as one of the invited experts is what brings up the camera screen awaited
        // next.
        AppFlow.expert("accept?login=expert@example.com");
        CameraActivity camera = await(host, CameraActivity.class);
        // The camera chosen for the call reports its capabilities, then its flash mode.
        check(host.waitFor(() -> DeviceReportTest.device("flash_mode").equals("auto"), TIMEOUT), "no flash mode");
        assertEquals("17,256", DeviceReportTest.device("formats"));
        assertEquals("auto,on,off", DeviceReportTest.device("flash_modes"));
        // One click on the flash button moves the reported mode from auto to on, the next value in
        // the reported list "auto,on,off".
        camera.findViewById(R.id.flash).performClick();
        check(host.waitFor(() -> DeviceReportTest.device("flash_mode").equals("on"), TIMEOUT), "flash not on");

        // The newest email is the last entry of the back office's list; its recipients are the two
        // experts followed by the local contact.
        JSONArray emails = new JSONArray(AppFlow.office("emails"));
        JSONObject email = emails.getJSONObject(emails.length() - 1);
        assertEquals("expert@example.com,support@example.com,site@example.com", email.getString("emails"));
        assertEquals("infinys", email.getString("email_server"));
        assertEquals("tech@example.com", email.getString("user"));
    }
}
