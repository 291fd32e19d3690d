/*
 * Checks how the contact picker, CallContactsActivity, takes contact status updates in two cases:
 * when it has no list at all, and after a garbage collection once the list shows the expert. The
 * second test reads the expert's status out of the picker's expandable list adapter. It counts
 * redraws through an observer it registers, then puts the expert back to logged in.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertTrue;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Message;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.phone.Host;

@RunWith(RobolectricTestRunner.class)
public class CallContactsActivityTest {

    @Before
    public void setUp() throws Exception {
        AppFlow.reset();
    }

    private static int expertStatus(Host host) {
        CallContactsActivity picker = host.top(CallContactsActivity.class);
        // With no picker on top, the adapter stays null and the loop never runs, so -1 is
        // returned.
        ExpandableListAdapter adapter = picker == null ? null
                : ((ExpandableListView) picker.findViewById(android.R.id.list)).getExpandableListAdapter();
        for (int group = 0; adapter != null && group < adapter.getGroupCount(); group++) {
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                Contact contact = (Contact) adapter.getChild(group, child);
                if ("expert@example.com".equals(contact.getLogin())) {
                    return contact.getStatus();
                }
            }
        }
        // -1 means the expert was found in no group.
        return -1;
    }

    @Test
    public void contactUpdateWithNoListYetIsTakenWithoutOne() {
        // not logged in and no local contact: no folder to list
        CallContactsActivity picker = Robolectric.buildActivity(CallContactsActivity.class).setup().get();
        Message update = Message.obtain(null, Messages.VISIO_UPDATE_CONTACT);
        Bundle data = new Bundle();
        data.putParcelable("contact", new Contact());
        update.setData(data);
        // handleMessage must still report the message as handled, although there is no list to
        // update.
        assertTrue(picker.handleMessage(update));
    }

    @Test
    public void contactStatusStillUpdatesAfterAGarbageCollection() throws Exception {
        Host host = AppFlow.loggedIn();
        host.top().findViewById(R.id.reply).performClick();
        assertTrue(host.waitFor(() -> expertStatus(host) == Contact.STATUS_LOGGEDIN, AppFlow.TIMEOUT));
        // the list shares its contacts with VisioClient: only the handler's update redraws it
        int[] redrawn = {0};
        ((ExpandableListView) host.top().findViewById(android.R.id.list)).getExpandableListAdapter()
                .registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        redrawn[0]++;
                    }
                });
        // The collection and finalization run between registering the observer and changing the
        // status. The update must therefore still reach the list after objects without strong
        // references are collected.
        System.gc();
        System.runFinalization();

        AppFlow.expert("status?login=expert@example.com&status=" + Contact.STATUS_AWAY);
        try {
            assertTrue(host.waitFor(() -> redrawn[0] > 0 && expertStatus(host) == Contact.STATUS_AWAY, AppFlow.TIMEOUT));
        } finally {
            AppFlow.expert("status?login=expert@example.com&status=" + Contact.STATUS_LOGGEDIN);
        }
    }
}
