/*
 * Tests the license screen. Choosing the second of two licences shows its text, and accepting
 * opens WelcomeActivity and is remembered, so a second launch goes straight there. Refusing shows
 * the support text and hides the accept button. Quitting closes the app, and a new launch does not
 * reach WelcomeActivity.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.phone.Host;

@RunWith(RobolectricTestRunner.class)
public class LicenseFlowTest {
    @Before
    public void setUp() throws Exception {
        AppFlow.reset();
    }

    @Test
    public void chosenLicenceAcceptedIsRemembered() {
        Host host = AppFlow.launchLicense();
        Activity license = host.top();
        ListView choices = AppFlow.find(host.front(), ListView.class);
        assertEquals(2, choices.getCount());
        // Lets the list lay out its rows, so getChildAt(1) returns a view to click.
        host.pump(50);
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        host.pump(50);
        // The front window is the license activity's own again, so the choice dialog has closed.
        assertEquals(license.getWindow().getDecorView(), host.front());
        assertEquals("Evaluation licence of Teldetor Mobile. By accepting, you agree to use this application for evaluation only.",
                ((TextView) license.findViewById(R.id.license)).getText().toString());

        license.findViewById(R.id.accept).performClick();
        assertTrue(host.waitFor(() -> host.top() instanceof WelcomeActivity, AppFlow.TIMEOUT));
        // WelcomeActivity is the only activity left, so the license activity finished.
        assertEquals(1, host.activities().size());

        // A fresh launch reaching WelcomeActivity with a single activity shows the acceptance was
        // stored.
        Host second = Host.launch(LicenseActivity.class);
        assertTrue(second.waitFor(() -> second.top() instanceof WelcomeActivity, AppFlow.TIMEOUT));
        assertEquals(1, second.activities().size());
    }

    @Test
    public void refusedLicenceShowsSupportThenQuits() {
        Host host = AppFlow.launchLicense();
        Activity license = host.top();
        license.findViewById(R.id.refuse).performClick();
        TextView refused = license.findViewById(R.id.license_refused);
        assertEquals(View.VISIBLE, refused.getVisibility());
        assertEquals("You refused the licence. To use the application, call support at +33100000000.", refused.getText().toString());
        assertEquals(View.GONE, license.findViewById(R.id.accept).getVisibility());

        license.findViewById(R.id.quit).performClick();
        assertTrue(host.waitFor(() -> host.top() == null, AppFlow.TIMEOUT));
        Host again = Host.launch(LicenseActivity.class);
        // After a refusal and quit, a new launch must not reach WelcomeActivity.
        assertNull(again.top(WelcomeActivity.class));
    }
}
