/*
 * Checks the phone-number form of a LoginActivity started with ARG_USE_PHONE_NUMBER. A number the
 * validator rejects leaves an error on the field and keeps the activity open. An accepted number
 * typed with separators finishes the activity with RESULT_OK and returns its digits only.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberLoginTest {

    @Test
    public void wrongNumberShowsTheFormatErrorThenRightNumberIsReturned() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra(LoginActivity.ARG_USE_PHONE_NUMBER, true)).setup().get();
        View form = null;
        // The form is the view of the attached PhoneNumberFragment; if none were attached, form
        // would stay null and the next lookup would throw.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PhoneNumberFragment) {
                form = fragment.getView();
            }
        }
        EditText phoneNumber = form.findViewById(R.id.phone_number);

        // Numbers starting with 08 are rejected (RulesTest rejects "0812345678" too), so sign-in
        // sets the format error on the layout instead of finishing.
        phoneNumber.setText("08 12 34 56 78");
        form.findViewById(R.id.sign_in).performClick();
        TextInputLayout layout = form.findViewById(R.id.phone_number_layout);
        assertEquals(activity.getString(R.string.login_error_wrong_phone_number_format), layout.getError());
        assertFalse(activity.isFinishing());

        // Spaces, dashes and parentheses are removed before the number is checked, so the result
        // extras carry "0612345678" and the phone-number flag.
        phoneNumber.setText("06 12-34 (56) 78");
        form.findViewById(R.id.sign_in).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("use_phone_number", false));
        assertEquals("0612345678", result.getStringExtra("phone_number"));
    }
}
