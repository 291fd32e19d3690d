package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

    private static void awaitCount(ContactsActivity activity, int count) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (activity.getListAdapter() != null && activity.getListAdapter().getCount() == count) {
                return;
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void deletingTheLastContactEmptiesTheList() throws Exception {
        ContactsHelper helper = new ContactsHelper(RuntimeEnvironment.getApplication());
        helper.addContact(new Contact("", "Site Office", "", "office@example.com", "+33600000002", "", "", 0, false));
        helper.closeDatabase();
        ContactsActivity activity = Robolectric.setupActivity(ContactsActivity.class);
        awaitCount(activity, 1);
        assertEquals(1, activity.getListAdapter().getCount());

        shadowOf(activity.getListView()).performItemClick(0);
        activity.onDialogConfirmClick(true);
        awaitCount(activity, 0);
        assertEquals(0, activity.getListAdapter().getCount());
    }
}
