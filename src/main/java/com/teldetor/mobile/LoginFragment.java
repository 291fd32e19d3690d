/*
 * Shows a sign-in form with login and password fields and reports the outcome to the host activity
 * as an activity result. onCreate loads the login, password and error code, and onViewCreated puts
 * them into the fields and shows the error. onClick either cancels the activity or checks the
 * input and returns the credentials. The error code is kept in mError, and updateError turns it
 * into a field error through LoginActivity.loginErrorDetails.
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

public class LoginFragment extends Fragment implements View.OnClickListener {

    public static final String ARG_LOGIN = "login";
    public static final String ARG_PASSWORD = "password";
    public static final String ARG_ERROR = "error";

    private String mLogin;
    private String mPassword;
    private int mError;

    /**
     * Stores the three values under the same keys that onCreate reads back, so a fragment made
     * here starts with a prefilled form and error.
     */
    public static LoginFragment newInstance(String login, String password, int error) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LOGIN, login);
        args.putString(ARG_PASSWORD, password);
        args.putInt(ARG_ERROR, error);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A saved-state bundle takes priority over the creation arguments; if both are null the
        // fields keep their defaults (null strings and error 0).
        if (savedInstanceState == null)
            savedInstanceState = args;

        if (savedInstanceState != null) {
            mLogin = savedInstanceState.getString(ARG_LOGIN);
            mPassword = savedInstanceState.getString(ARG_PASSWORD);
            mError = savedInstanceState.getInt(ARG_ERROR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText login = view.findViewById(R.id.login);
        EditText password = view.findViewById(R.id.password);
        // Only on a fresh view are the fields filled and the error shown; when state is being
        // restored, the text fields are left as the framework restored them.
        if (savedInstanceState == null) {
            login.setText(mLogin);
            password.setText(mPassword);

            // getView() already returns the inflated view at this point, so updateError does not
            // return early here.
            updateError();
        }

        Button loginButton = view.findViewById(R.id.sign_in);
        loginButton.setOnClickListener(this);

        Button cancelButton = view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        ImageView logo = view.findViewById(R.id.logo);
        if (logo != null) {
            // The logo is optional in the layout, and the static Log.displayLogoInLoginActivity
            // flag decides whether it is shown or takes no space.
            logo.setVisibility(Log.displayLogoInLoginActivity ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Both layouts receive the same message, but only one has its error enabled: the login layout
     * when loginOrPhoneNumber is true, the password layout otherwise. A null result from
     * loginErrorDetails turns both errors off.
     */
    private void updateError() {
        View view = getView();
        // Before a view exists nothing is drawn, but mError still holds the code and onViewCreated
        // shows it later.
        if (view == null) {
            return;
        }

        LoginActivity.ErrorDetails errorDetails = LoginActivity.loginErrorDetails(getContext(), mError);
        TextInputLayout loginLayout = view.findViewById(R.id.login_layout);
        if (errorDetails != null) {
            loginLayout.setError(errorDetails.message);
        }
        loginLayout.setErrorEnabled(errorDetails != null && errorDetails.loginOrPhoneNumber);

        TextInputLayout passwordLayout = view.findViewById(R.id.password_layout);
        if (errorDetails != null) {
            passwordLayout.setError(errorDetails.message);
        }
        passwordLayout.setErrorEnabled(errorDetails != null && !errorDetails.loginOrPhoneNumber);
    }

    @Override
    public void onClick(View view) {
        View root = getView();
        if (root == null) {
            return;
        }

        int id = view.getId();
        Activity activity = getActivity();
        switch (id) {
            case R.id.cancel: {
                if (activity != null) {
                    activity.setResult(Activity.RESULT_CANCELED);
                    activity.finish();
                }
                break;
            }
            case R.id.sign_in: {
                EditText loginField = root.findViewById(R.id.login);
                EditText passwordField = root.findViewById(R.id.password);
                String login = loginField.getText().toString();
                String password = passwordField.getText().toString();
                // The login is checked before the password, so an invalid login with an empty
                // password reports LOGIN_ERROR_WRONG_LOGIN_FORMAT, not LOGIN_ERROR_WRONG_PASSWORD_FORMAT.
                if (!Utils.isEmailValid(login)) {
                    // Returning early keeps the new error in mError, so the reset at the end of
                    // onClick is skipped and the message stays shown.
                    mError = LoginActivity.LOGIN_ERROR_WRONG_LOGIN_FORMAT;
                    updateError();
                    return;
                }
                if (password.isEmpty()) {
                    mError = LoginActivity.LOGIN_ERROR_WRONG_PASSWORD_FORMAT;
                    updateError();
                    return;
                }
                // With no activity attached, nothing is returned, but the method still falls
                // through to reset mError.
                if (activity != null) {
                    Intent result = new Intent();
                    // These extra keys are what the receiving activity reads; use_phone_number is
                    // always false on this path because the login was checked as an email address.
                    result.putExtra("use_phone_number", false);
                    result.putExtra("login", login);
                    result.putExtra("password", password);
                    activity.setResult(Activity.RESULT_OK, result);
                    activity.finish();
                }
                break;
            }
        }
        // Reached only after cancel or a successful sign-in, because both validation failures
        // return before this line.
        mError = LoginActivity.LOGIN_ERROR_NONE;
    }
}
