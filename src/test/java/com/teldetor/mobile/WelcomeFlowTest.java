/*
 * Follows WelcomeActivity through start-up and connection states. It covers login with saved
 * credentials or a saved phone number, and the login form's format and server errors ending in
 * cancel. It also covers loss and return of the server, a refused visio connection that brings the
 * form back, and quitting from the drawer. messages records the successive texts a welcome screen
 * shows. In the login waits, the flag in form[0] stays set once a LoginActivity shows, so seeing
 * the form fails the test even if the ready state follows. READY and SUPPORT are the exact texts
 * compared against.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.phone.Host;
import standin.phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class WelcomeFlowTest {
    static final String READY = "Teldetor Mobile is ready. Press the button to call.";
    /**
     * Appended to both the offline and the unreachable messages.
     */
    static final String SUPPORT = "\n\nSupport: +33100000000, support@example.com";

    @Before
    public void setUp() throws Exception {
        AppFlow.reset();
    }

    /** The texts the next WelcomeActivity shows in its message label. */
    private static List<String> messages() {
        List<String> texts = new ArrayList<>();
        // The callbacks are registered on the application before the launch and stay registered.
        // Only the first WelcomeActivity started while the list is empty gets the watcher, so
        // later welcome screens do not add to it.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity activity) {
                if (activity instanceof WelcomeActivity && texts.isEmpty()) {
                    ((TextView) activity.findViewById(R.id.message)).addTextChangedListener(new TextWatcher() {
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        public void afterTextChanged(Editable s) {
                            // A text equal to the last one recorded is skipped, so the list holds
                            // each distinct message once per change.
                            if (texts.isEmpty() || !s.toString().equals(texts.get(texts.size() - 1))) {
                                texts.add(s.toString());
                            }
                        }
                    });
                }
            }

            public void onActivityCreated(Activity activity, Bundle state) {
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
        return texts;
    }

    private static String message(Host host) {
        return ((TextView) host.top().findViewById(R.id.message)).getText().toString();
    }

    private static TextInputLayout loginError(Host host, LoginActivity previous) {
        // Each failed server login brings up a new LoginActivity, so this waits for one other than
        // previous (null accepts any) and returns the login field's layout holding the error.
        assertTrue(host.waitFor(() -> host.top(LoginActivity.class) != null && host.top() != previous, AppFlow.TIMEOUT));
        return AppFlow.form(host.top(LoginActivity.class)).findViewById(R.id.login_layout);
    }

    @Test
    public void secondStartLogsInWithSavedCredentials() throws Exception {
        // The verbose-logs preference set before the first login becomes Log.useVerboseLogs; the
        // first host is then restarted so the second launch starts from the saved state.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preference_verbose_logs", true).commit();
        Host first = AppFlow.loggedIn();
        assertTrue(Log.useVerboseLogs);
        AppFlow.restart(first);

        // Called before the launch so the watcher is attached when the welcome screen starts.
        List<String> texts = messages();
        Host host = AppFlow.launchLicense();
        WelcomeActivity welcome = host.top(WelcomeActivity.class);
        boolean[] form = {false};
        // The |= keeps form[0] true once the login form is seen at any poll, so assertFalse
        // catches it even when status 2 and READY are reached afterwards.
        assertTrue(host.waitFor(() -> (form[0] |= host.top(LoginActivity.class) != null)
                || (WebClient.sInstance.getStatus() == 2 && message(host).equals(READY)), AppFlow.TIMEOUT));
        assertFalse(form[0]);
        // The welcome screen starts in offline mode, then shows the connecting message, then
        // READY.
        assertEquals(Arrays.asList("Offline mode: press the button to take photos." + SUPPORT,
                "Connecting to Teldetor Mobile…", READY), texts);
        AnswerButton answer = welcome.findViewById(R.id.reply);
        assertEquals(View.VISIBLE, answer.getVisibility());
        assertTrue(answer.canCall());
        assertEquals("Logged in as tech@example.com", ((TextView) welcome.findViewById(R.id.login)).getText().toString());
    }

    @Test
    public void savedPhoneNumberLogsInWithoutTheForm() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("license_accepted", true).putBoolean("preference_use_phone_number", true)
                .putString("preference_phone_number", "+33612345678").commit();
        Host host = AppFlow.launchLicense();
        // Permissions are granted from the top screen when asked; the saved phone number then logs
        // in without the form.
        assertTrue(host.waitFor(() -> Phone.answerPermissions(host.top(), true), AppFlow.TIMEOUT));
        boolean[] form = {false};
        assertTrue(host.waitFor(() -> (form[0] |= host.top(LoginActivity.class) != null)
                || (WebClient.sInstance.getStatus() == 2 && message(host).equals(READY)), AppFlow.TIMEOUT));
        assertFalse(form[0]);
    }

    @Test
    public void formShowsFormatAndServerErrorsThenCancelQuits() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("license_accepted", true).commit();
        Host host = AppFlow.launchLicense();
        assertTrue(host.waitFor(() -> Phone.answerPermissions(host.top(), true), AppFlow.TIMEOUT));
        assertTrue(host.waitFor(() -> host.top(LoginActivity.class) != null, AppFlow.TIMEOUT));
        LoginActivity form = host.top(LoginActivity.class);

        // "tech" is not an email address, so it fails locally with a format error and the form
        // stays open; the unknown address then goes to the server and comes back as a new form
        // showing "Unknown login".
        View fields = AppFlow.signIn(form, "tech", "tech123");
        assertEquals("Wrong login format", ((TextInputLayout) fields.findViewById(R.id.login_layout)).getError());
        assertFalse(form.isFinishing());

        AppFlow.signIn(form, "nobody@example.com", "tech123");
        TextInputLayout error = loginError(host, form);
        assertEquals("Unknown login", error.getError());

        LoginActivity second = host.top(LoginActivity.class);
        // A wrong password for a known login comes back as "Unknown error", not "Wrong password".
        AppFlow.signIn(second, "tech@example.com", "wrong");
        error = loginError(host, second);
        assertEquals("Unknown error", error.getError());

        // Pressing Cancel on the latest form must end the app, as AppFlow.ends checks.
        assertTrue(AppFlow.ends(host, () -> AppFlow.form(host.top(LoginActivity.class)).findViewById(R.id.cancel).performClick()));
    }

    @Test
    public void connectionErrorAndServerLossThenReconnection() throws Exception {
        Host host = AppFlow.loggedIn();
        // With the back office unavailable and the expert connection dropped, the welcome screen
        // first reports offline mode.
        AppFlow.office("available?on=0");
        AppFlow.expert("drop");
        assertTrue(host.waitFor(() -> message(host).equals("Offline mode: press the button to take photos." + SUPPORT), AppFlow.TIMEOUT));
        // Clearing Log.offlineMode switches the message to "Cannot reach the server" and hides the
        // reply button while disconnected.
        Log.offlineMode = false;
        assertTrue(host.waitFor(() -> message(host).equals("Cannot reach the server." + SUPPORT), AppFlow.TIMEOUT));
        assertFalse(VisioClient.sInstance.isConnected());
        assertEquals(View.GONE, host.top().findViewById(R.id.reply).getVisibility());

        // Once the back office is available again the client reconnects without help, shows READY,
        // and the reply button can call again.
        AppFlow.office("available?on=1");
        assertTrue(host.waitFor(() -> VisioClient.sInstance.isConnected() && message(host).equals(READY), AppFlow.TIMEOUT));
        assertTrue(((AnswerButton) host.top().findViewById(R.id.reply)).canCall());
    }

    @Test
    public void connectionRefusedThenSignInAgain() throws Exception {
        Host host = AppFlow.loggedIn();
        // the visio server refuses a connection: the form comes back
        VisioClient.sInstance.connect("tech@example.com", "wrong");
        loginError(host, null);
        AppFlow.signIn(host.top(LoginActivity.class), "tech@example.com", "tech123");
        assertTrue(host.waitFor(() -> VisioClient.sInstance.isConnected() && message(host).equals(READY), AppFlow.TIMEOUT));
    }

    @Test
    public void quitFromTheDrawerEndsTheApp() throws Exception {
        Host host = AppFlow.loggedIn();
        // The quit entry in the drawer must end the app.
        assertTrue(AppFlow.ends(host, () -> AppFlow.drawer(host, R.id.menu_quit)));
    }
}
