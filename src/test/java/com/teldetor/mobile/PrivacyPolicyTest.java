/*
 * Checks that the licence screen links to the privacy policy. With the licence marked not
 * accepted, clicking the link starts PrivacyPolicyActivity, and building that activity from the
 * recorded intent shows text that begins with "Privacy policy".
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {

    @Test
    public void licenceScreenOpensThePrivacyPolicy() {
        // Sets license_accepted to false and commits synchronously, so LicenseActivity is built as
        // if the licence had not been accepted yet.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("license_accepted", false).commit();
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        license.findViewById(R.id.privacy_policy).performClick();

        // Robolectric records started activities rather than running them, so the intent is read
        // back and used to build the next activity by hand.
        Intent intent = shadowOf(license).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), intent.getComponent().getClassName());
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        TextView text = policy.findViewById(R.id.privacy_policy_text);
        assertTrue(text.getText().toString().startsWith("Privacy policy"));
    }
}
