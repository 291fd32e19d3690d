/*
 * Robolectric tests of WelcomeActivity's start-up. Each test builds the activity, takes it past
 * the permission step, either through the rationale dialog or with the permissions granted
 * beforehand, and waits until it starts LoginActivity. Each then checks Log's static flags, so
 * setUp resets those flags before every test, and the cart-mode test resets its own flag at the
 * end.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WelcomeSettingsTest {
    /**
     * The four permissions both tests grant. The rationale test also marks each one as needing a
     * rationale.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION};

    @Before
    public void setUp() {
        // the ringtone the start-up prepares
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Log.permissionsRequested = false;
        // no back office here: whatever WebClient sends stays on loopback
        Log.internalEndpoint = "http://127.0.0.1:9/api/";
        // commit() writes synchronously, so the saved endpoint preference matches
        // Log.internalEndpoint before any activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("preference_endpoint", Log.internalEndpoint).commit();
    }

    /**
     * Polls the condition after each idle of the main looper, which runs work posted by background
     * threads. With 1000 rounds of 20 ms, it sleeps about 20 s in all before failing with an
     * AssertionError.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out");
    }

    // the settings are loaded when the start-up goes on to the login form (no saved credentials)
    private static void awaitLogin(WelcomeActivity activity) throws InterruptedException {
        await(() -> {
            // Drains every started intent until LoginActivity's turns up. Intents for other
            // activities are consumed and lost to later checks.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(LoginActivity.class.getName())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void rationaleDialogGoesOnToThePermissionsThenTheSettings() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        for (String permission : PERMISSIONS) {
            // Marking each permission makes the activity show its rationale dialog rather than
            // request the permissions straight away.
            shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity activity = controller.get();

        DialogFragment rationale = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // The rationale is not cancelable, so only its positive button moves the start-up on.
        assertFalse(rationale.isCancelable());
        ((AlertDialog) rationale.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click, so the permission request is recorded before its
        // request code is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WelcomeActivity.REQUEST_ALL_PERMISSIONS_RATIONALE,
                shadowOf(activity).getLastRequestedPermission().requestCode);

        // Grants in the shadow application first, so permission checks agree with the zero-filled,
        // all-granted result array delivered next.
        shadowOf(application).grantPermissions(PERMISSIONS);
        // all granted (PERMISSION_GRANTED is 0)
        activity.onRequestPermissionsResult(WelcomeActivity.REQUEST_ALL_PERMISSIONS_RATIONALE, PERMISSIONS,
                new int[PERMISSIONS.length]);
        awaitLogin(activity);
        assertTrue(Log.permissionsRequested);
        controller.pause().stop().destroy();
    }

    @Test
    public void preferenceChangedIsAppliedOnReturn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity activity = controller.get();
        awaitLogin(activity);
        // DTLS is on after a default start-up, before the preference change below.
        assertTrue(Log.useDTLS);

        NavigationView navigation = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.menu_preferences));
        // Pausing stands for leaving the welcome screen. The intent the menu item started is then
        // reused to build the preference activity.
        controller.pause();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        VisioPreferenceActivity preferences = Robolectric.buildActivity(VisioPreferenceActivity.class, intent).setup().get();
        ((CheckBoxPreference) preferences.findPreference("preference_dtls")).setChecked(false);
        ((CheckBoxPreference) preferences.findPreference("preference_cart_mode")).setChecked(true);
        preferences.finish();
        // The player is read before resuming, because the field is null once the change has been
        // applied.
        MediaPlayer ringtone = ReflectionHelpers.getField(activity, "mMediaPlayer");

        controller.resume();
        // Resuming makes the welcome activity apply the changed preferences. The wait covers both
        // DTLS turned off and the player dropped.
        await(() -> !Log.useDTLS && ReflectionHelpers.getField(activity, "mMediaPlayer") == null);
        // cart mode rings no more: the ringtone's player is released
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringtone).getState());
        controller.pause().stop().destroy();
        // setUp does not reset this static flag, so the test clears it for the tests that follow.
        Log.useCartMode = false;
    }
}
