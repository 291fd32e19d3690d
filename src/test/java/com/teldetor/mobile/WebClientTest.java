/*
 * Logs in through the phone-number form that AppFlow.loginForm opens and waits for the welcome
 * screen's ready message. It then checks that WebClient holds the login, password and multipoint
 * contacts sent by the back office, and that AudioClient uses the MCU audio type.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import standin.phone.Host;

@RunWith(RobolectricTestRunner.class)
public class WebClientTest {

    @Before
    public void setUp() throws Exception {
        AppFlow.reset();
    }

    @Test
    public void loginByPhoneNumberToTheReadyMessage() throws Exception {
        Host host = AppFlow.loginForm();
        View form = null;
        // The form is the view of the attached PhoneNumberFragment; the number is typed with
        // spaces, which the form accepts.
        for (Fragment fragment : host.top(LoginActivity.class).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PhoneNumberFragment) {
                form = fragment.getView();
            }
        }
        ((EditText) form.findViewById(R.id.phone_number)).setText("06 12 34 56 78");
        form.findViewById(R.id.sign_in).performClick();

        // The login counts as done only when WelcomeActivity is on top and its message contains
        // "is ready"; only then are the client values read.
        assertTrue(host.waitFor(() -> host.top(WelcomeActivity.class) != null
                && ((TextView) host.top().findViewById(R.id.message)).getText().toString().contains("is ready"),
                AppFlow.TIMEOUT));
        // The video server credentials come from the back office in phone-number mode.
        assertEquals("tech@example.com", WebClient.sInstance.getLogin());
        assertEquals("tech123", WebClient.sInstance.getPassword());
        assertEquals(Collections.singletonList("expert@example.com"), WebClient.sInstance.getMultipointContacts());
        assertEquals(AudioClient.AUDIO_MCU, AudioClient.sInstance.getAudioType());
    }
}
