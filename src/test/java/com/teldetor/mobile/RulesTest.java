/*
 * Unit-checks the app's standalone rules, with Robolectric supplying a Context and a file system.
 * The rules covered are the code check, phone number validation and rewriting, login error
 * details, batch directory listing, and coordinate writing on bytes that are not an image. setUp
 * resets AppFlow's shared state before each test. phoneNumbers sets the static
 * Log.phoneCountryCode itself and leaves it set to "+33".
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Before
    public void setUp() throws Exception {
        AppFlow.reset();
    }

    @Test
    public void codeChecksum() {
        // ABCDG passes and ABCDH fails although only the last character differs; lowercase input,
        // a four-character code and null are all rejected.
        assertTrue(Utils.isCodeValid("ABCDG"));
        assertTrue(Utils.isCodeValid("ZZZZW"));
        assertFalse(Utils.isCodeValid("ABCDH"));
        assertFalse(Utils.isCodeValid("abcdg"));
        assertFalse(Utils.isCodeValid("ABCD"));
        assertFalse(Utils.isCodeValid(null));
    }

    @Test
    public void phoneNumbers() {
        // The valid numbers are a national 06 number and 06 numbers under the +33, 0033, +32 and
        // +49 prefixes. Rejected are an 08 number, nine digits, "+12", a spaced number, empty
        // input and null.
        for (String valid : new String[] {"0612345678", "+33612345678", "0033612345678", "+32412345678", "+4915112345678"}) {
            assertTrue(valid, Utils.isPhoneNumberValid(valid));
        }
        for (String invalid : new String[] {"0812345678", "+33812345678", "061234567", "+12", "06 12 34 56 78", "", null}) {
            assertFalse(invalid, Utils.isPhoneNumberValid(invalid));
        }
        // With the flag false, +33 and +32 numbers come back in national form with a leading 0,
        // while the +49 number is returned unchanged.
        assertEquals("0612345678", Utils.fixPhoneNumber("+33612345678", false));
        assertEquals("0412345678", Utils.fixPhoneNumber("+32412345678", false));
        assertEquals("+4915112345678", Utils.fixPhoneNumber("+4915112345678", false));
        // With the flag true and no country code set, the national number is unchanged; with "+33"
        // it replaces the leading 0, giving "+33612345678", but a nine-digit number is left as it
        // is.
        Log.phoneCountryCode = null;
        assertEquals("0612345678", Utils.fixPhoneNumber("0612345678", true));
        Log.phoneCountryCode = "+33";
        assertEquals("+33612345678", Utils.fixPhoneNumber("0612345678", true));
        assertEquals("061234567", Utils.fixPhoneNumber("061234567", true));
    }

    @Test
    public void loginErrors() {
        Context context = RuntimeEnvironment.getApplication();
        // Both the no-error code and a null Context give null details.
        assertNull(LoginActivity.loginErrorDetails(context, LoginActivity.LOGIN_ERROR_NONE));
        assertNull(LoginActivity.loginErrorDetails(null, LoginActivity.LOGIN_ERROR_WRONG_LOGIN));
        // Error codes 1 to 7 map by index to these messages, and codes 6 and 7 both give "Unknown
        // error"; the flag is true for the codes reported on the login or phone-number field, and
        // false for codes 3 and 4, the password errors.
        String[] messages = {"Wrong login format", "Unknown login", "Wrong password format", "Wrong password",
                "Wrong phone number format", "Unknown error", "Unknown error"};
        boolean[] onLogin = {true, true, false, false, true, true, true};
        for (int error = 1; error <= 7; error++) {
            LoginActivity.ErrorDetails details = LoginActivity.loginErrorDetails(context, error);
            assertEquals(messages[error - 1], details.message);
            assertEquals(onLogin[error - 1], details.loginOrPhoneNumber);
        }
    }

    @Test
    public void batchListing() throws Exception {
        // Sets up three batches: b1 holds only comments, b2 only a whiteboard file, and b3 a
        // whiteboard file plus two photos whose times are a minute apart; a loose file in the
        // batch root must not count as a batch.
        new File(Log.getBatchDirectory("b1"), "comments.txt").createNewFile();
        String empty = Log.getBatchDirectory("b2");
        new File(empty, "whiteboard.txt").createNewFile();
        String board = Log.getBatchDirectory("b3");
        new File(board, "whiteboard.txt").createNewFile();
        File older = new File(board, "1.jpg");
        File newer = new File(board, "2.jpg");
        older.createNewFile();
        newer.createNewFile();
        older.setLastModified(1000000000000L);
        newer.setLastModified(1000000060000L);
        new File(new File(empty).getParent(), "loose.txt").createNewFile();

        assertEquals(List.of("b1", "b2", "b3"), sorted(Log.listBatches()));
        // Photos come back newest first, so 2.jpg precedes 1.jpg. Listing them deletes b2, the
        // whiteboard batch that has no photo, which is why the second listing drops it while b1
        // stays.
        List<Log.PhotoDetails> photos = Log.listOfflinePhotosToSendUsingWhiteboard();
        assertEquals(2, photos.size());
        assertEquals(newer.getAbsolutePath(), photos.get(0).filename);
        assertEquals(older.getAbsolutePath(), photos.get(1).filename);
        assertFalse(new File(empty).exists());
        assertEquals(List.of("b1", "b3"), sorted(Log.listBatches()));
    }

    @Test
    public void coordinatesAreNotWrittenOnBytesThatAreNoImage() {
        // A short PDF header is not an image, so writing coordinates into it returns null.
        byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
        assertNull(Utils.writeCoordinatesToImage(RuntimeEnvironment.getApplication(), pdf, "48.8584", "2.2945", "0"));
    }

    /**
     * The order of listBatches is not asserted, so results are compared as a sorted copy.
     */
    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        Collections.sort(copy);
        return copy;
    }
}
