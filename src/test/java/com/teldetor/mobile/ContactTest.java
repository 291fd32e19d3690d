/*
 * Writes a Contact to an Android Parcel and reads it back through CREATOR. The copy keeps the
 * trimmed login, the email_server value parsed from the options string, the status and the Twilio
 * flag, and its match is case-insensitive. Its checked state comes back false.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    @Test
    public void parcelKeepsFieldsAndEmailServerButNotCheck() {
        Contact contact = new Contact(" expert@example.com ", "Remote Expert", "Experts", "expert@example.com",
                "+33698765432", "Expert", "email_server=infinys", Contact.STATUS_AWAY, true);
        // Checked before writing, so a false value on the copy shows the flag is not parcelled.
        contact.setChecked(true);
        Parcel parcel = Parcel.obtain();
        contact.writeToParcel(parcel, 0);
        // Rewinds to the start; reading from the write position would find no data.
        parcel.setDataPosition(0);
        Contact copy = Contact.CREATOR.createFromParcel(parcel);

        assertEquals("expert@example.com", copy.getLogin());
        assertEquals("infinys", copy.getEmailServer());
        assertEquals(Contact.STATUS_AWAY, copy.getStatus());
        assertTrue(copy.getTwilio());
        assertFalse(copy.isChecked());
        assertTrue(copy.match("EXPERT"));
    }
}
