/*
 * Form that creates or edits a contact and returns it to the caller. A Contact passed as the
 * "contact" extra fills the four fields; without one, a new Contact is used. On OK, every field is
 * checked first, so all errors show at once. Only when all fields are valid are the values written
 * into the contact, which is then returned as the "contact" extra with RESULT_OK. Any other click,
 * which here means cancel, returns RESULT_CANCELED. Either way the activity finishes.
 */
package com.teldetor.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class EditContactActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Never null after onCreate: either the contact from the intent or a new empty Contact.
     */
    private Contact  mContact;
    private EditText mNameEdit;
    private EditText mPhoneNumberEdit;
    private EditText mEmailEdit;
    private EditText mLoginEdit;
    private Button   mButtonOk;


    //////////////////////////////////////////////// PUBLIC METHODS ////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyboard is forced open because the screen is a text form.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setContentView(R.layout.activity_edit_contact);

        mNameEdit = findViewById(R.id.name);
        mPhoneNumberEdit = findViewById(R.id.phone_number);
        mEmailEdit = findViewById(R.id.email);
        mLoginEdit = findViewById(R.id.login);
        mButtonOk = findViewById(R.id.ok);
        mButtonOk.setOnClickListener(this);
        Button cancelButton = findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mContact = extras.getParcelable("contact");
            if (mContact != null) {
                mNameEdit.setText(mContact.getName());
                // Null phone, email or login values leave the field empty instead of passing null
                // to setText.
                if (mContact.getPhoneNumber() != null)
                    mPhoneNumberEdit.setText(mContact.getPhoneNumber());
                if (mContact.getEmail() != null)
                    mEmailEdit.setText(mContact.getEmail());
                if (mContact.getLogin() != null)
                    mLoginEdit.setText(mContact.getLogin());
            }
        }

        if(mContact == null)
            mContact = new Contact();
    }

    @Override
    public void onClick(View view) {
        // Only OK is compared directly. The cancel button, the only other listener here, takes the
        // else branch.
        if(view == mButtonOk) {
            String name = mNameEdit.getText().toString();
            String phoneNumber = mPhoneNumberEdit.getText().toString();
            String email = mEmailEdit.getText().toString();
            String login = mLoginEdit.getText().toString();

            TextInputLayout nameLayout         = findViewById(R.id.name_layout);
            TextInputLayout phoneNumberLayout  = findViewById(R.id.phone_number_layout);
            TextInputLayout loginLayout        = findViewById(R.id.login_layout);
            TextInputLayout emailLayout        = findViewById(R.id.email_layout);


            // Each check runs regardless of earlier failures, so every invalid field gets its
            // error in one pass, not just the first.
            boolean error = false;
            if (name.isEmpty()) {
                nameLayout.setError(getString(R.string.login_error_wrong_name_format));
                error = true;
            }
            else {
                // Turning the error off clears a message left from an earlier failed attempt now
                // that the field is valid.
                nameLayout.setErrorEnabled(false);
            }

            if (!Utils.isPhoneNumberValid(phoneNumber)) {
                phoneNumberLayout.setError(getString(R.string.login_error_wrong_phone_number_format));
                error = true;
            }
            else {
                phoneNumberLayout.setErrorEnabled(false);
            }

            // The login is checked with the email validator, so a login must have the email format
            // to be accepted.
            if (!Utils.isEmailValid(login)) {
                loginLayout.setError(getString(R.string.login_error_wrong_login_format));
                error = true;
            }
            else {
                loginLayout.setErrorEnabled(false);
            }

            if (!Utils.isEmailValid(email)) {
                emailLayout.setError(getString(R.string.login_error_wrong_email_format));
                error = true;
            }
            else {
                emailLayout.setErrorEnabled(false);
            }

            // On any error the activity stays open with no result set, and the user can correct
            // the fields.
            if(error)
                return;


            Bundle extras = new Bundle();
            // The contact is changed only after validation passes, so a rejected attempt leaves
            // the original values untouched.
            mContact.setName(name);
            mContact.setPhoneNumber(phoneNumber);
            mContact.setEmail(email);
            mContact.setLogin(login);
            extras.putParcelable("contact", mContact);

            Intent result = new Intent();
            result.putExtras(extras);
            setResult(RESULT_OK, result);
        }
        else
            setResult(RESULT_CANCELED);

        // Reached for both OK with valid input and cancel. The caller gets the result set above.
        finish();
    }
}
