/*
 * Holds two values, mPhoneNumber and mError. They come from the creation arguments or from the
 * saved state, go back out in onSaveInstanceState, and reach the view only when it is first built
 * or through updateError. A sign-in click replaces the number with its formatted form. A number
 * that fails the check sets the wrong-format code and leaves the screen open. A valid number, or a
 * cancel, ends the hosting activity with a result and clears the error.
 */
package com.teldetor.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Phone number login screen that hands the number back to its activity as a result, or cancels.
 * The number is cleaned and checked locally before anything is returned.
 */
public class PhoneNumberFragment extends Fragment implements View.OnClickListener {

    /**
     * ARG_PHONE_NUMBER is also the extra key of the result intent, so the caller reads the number
     * back under the same name.
     */
    public static final String ARG_PHONE_NUMBER = "phone_number";
    /**
     * Holds a LoginActivity error code; getInt falls back to 0 when the key is missing.
     */
    public static final String ARG_ERROR = "error";

    /**
     * Kept in its formatted form after a sign-in click, even when the check then fails.
     */
    private String mPhoneNumber;
    /**
     * A LoginActivity login error code; LoginActivity.loginErrorDetails turns it into the text
     * under the field.
     */
    private int mError;

    /**
     * The arguments set here are read in onCreate only when there is no saved state, so a restored
     * fragment keeps its later number and error.
     */
    public static PhoneNumberFragment newInstance(String phoneNumber, int error) {
        PhoneNumberFragment fragment = new PhoneNumberFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PHONE_NUMBER, phoneNumber);
        args.putInt(ARG_ERROR, error);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved state wins over the creation arguments; both use the same keys.
        if (savedInstanceState == null)
            savedInstanceState = getArguments();

        // Null when the fragment was built without arguments and has no saved state; the fields
        // then stay null and 0.
        if (savedInstanceState != null) {
            mPhoneNumber = savedInstanceState.getString(ARG_PHONE_NUMBER);
            mError = savedInstanceState.getInt(ARG_ERROR);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are saved so that a recreated fragment restarts from what the user last
        // submitted rather than from the creation arguments.
        outState.putString(ARG_PHONE_NUMBER, mPhoneNumber);
        outState.putInt(ARG_ERROR, mError);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_phone_number, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A recreated view keeps its own restored field text and error.
        if (savedInstanceState == null) {
            EditText phoneNumber = view.findViewById(R.id.phone_number);
            phoneNumber.setText(mPhoneNumber);

            // The view has already been returned by onCreateView at this point, so updateError
            // finds it and shows the error passed in at creation.
            updateError();
        }

        Button signInButton = view.findViewById(R.id.sign_in);
        signInButton.setOnClickListener(this);

        Button cancelButton = view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        ImageView logo = view.findViewById(R.id.logo);
        // The layout may have no logo view, hence the null check before the Log flag chooses its
        // visibility.
        if (logo != null) {
            logo.setVisibility(Log.displayLogoInLoginActivity ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing until the view exists.
     */
    private void updateError() {
        View view = getView();
        if (view == null) {
            return;
        }

        // Null details mean there is no message for this code; the layout's error slot is then
        // turned off, which also clears an earlier message.
        LoginActivity.ErrorDetails errorDetails = LoginActivity.loginErrorDetails(getContext(), mError);
        TextInputLayout phoneNumberLayout = view.findViewById(R.id.phone_number_layout);
        if (errorDetails != null) {
            // The message is set before setErrorEnabled, so enabling shows the new text.
            phoneNumberLayout.setError(errorDetails.message);
        }
        phoneNumberLayout.setErrorEnabled(errorDetails != null);
    }

    @Override
    public void onClick(View view) {
        // Clicks that arrive after the view is gone are ignored and leave mError unchanged.
        View root = getView();
        if (root == null) {
            return;
        }

        // Null when the fragment is detached; the click then sets no result and finishes nothing.
        Activity activity = getActivity();
        switch (view.getId()) {
            case R.id.cancel: {
                if (activity != null) {
                    activity.setResult(Activity.RESULT_CANCELED);
                    activity.finish();
                }
                break;
            }
            case R.id.sign_in: {
                EditText phoneNumberField = root.findViewById(R.id.phone_number);
                // Stored before the check, so onSaveInstanceState keeps the formatted text even
                // when it is rejected.
                mPhoneNumber = Utils.formatPhoneNumber(phoneNumberField.getText().toString());
                if (!Utils.isPhoneNumberValid(mPhoneNumber)) {
                    mError = LoginActivity.LOGIN_ERROR_WRONG_PHONE_NUMBER_FORMAT;
                    updateError();
                    // Returning here skips the reset at the end, so the wrong-format code survives
                    // a configuration change and is shown again.
                    return;
                }
                if (activity != null) {
                    Intent result = new Intent();
                    // Tells the receiving activity that this login uses a phone number rather than
                    // a login and password.
                    result.putExtra(LoginActivity.ARG_USE_PHONE_NUMBER, true);
                    result.putExtra(ARG_PHONE_NUMBER, mPhoneNumber);
                    activity.setResult(Activity.RESULT_OK, result);
                    activity.finish();
                }
                break;
            }
        }
        // Reached after a cancel or a valid sign-in, so no earlier error is saved for a screen
        // that is closing.
        mError = LoginActivity.LOGIN_ERROR_NONE;
    }
}
