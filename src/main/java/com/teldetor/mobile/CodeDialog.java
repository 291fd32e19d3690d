/*
 * Dialog for choosing how a photo batch is identified: by a typed patient code, with no patient
 * code, or as a new patient code. The choice lives in static fields, so it persists across dialog
 * instances and is read by CaptureActivity. sLastCodeCheckboxTemp follows the radio buttons while
 * the dialog is open. OK copies it to sLastCodeCheckbox and stores the code, while Cancel, back or
 * an outside touch copy the committed value back. updateRadioButtons redraws the controls from
 * that state, and reset returns it to its defaults.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.Locale;

class CodeDialog extends AppCompatDialog implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    static int NO_PATIENT_CODE = 1;
    static int PATIENT_CODE = 0;
    static int NEW_PATIENT_CODE = 2;

    /**
     * Committed code, upper-cased, and validated when the layout's code_layout view is present. It
     * is null for the other two choices.
     */
    static String sLastCode;
    static int sLastCodeCheckbox = PATIENT_CODE;
    /**
     * Pending choice, changed by the radio buttons and committed only by OK.
     */
    static int sLastCodeCheckboxTemp = PATIENT_CODE;

    private EditText mCodeEdit;

    CodeDialog(Context context) {
        super(context);
        Window window = getWindow();
        // The no-title feature has to be requested before setContentView adds content, or the
        // window throws.
        if (window != null) window.requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_code);
        if (window != null) {
            // Applied after the content is set, so the dialog spans the screen width and fits its
            // content in height.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        mCodeEdit = findViewById(R.id.code);
        RadioButton radioButton = findViewById(R.id.patient_code);
        if (radioButton != null)
            radioButton.setOnCheckedChangeListener(this);
        radioButton = findViewById(R.id.no_patient_code);
        if (radioButton != null)
            radioButton.setOnCheckedChangeListener(this);
        radioButton = findViewById(R.id.new_patient_code);
        if (radioButton != null)
            radioButton.setOnCheckedChangeListener(this);

        // Listeners are attached first, so checking a button here runs onCheckedChanged, which
        // only stores the same pending value again.
        updateRadioButtons();

        Button button = findViewById(R.id.ok);
        if (button != null) button.setOnClickListener(this);

        button = findViewById(R.id.cancel);
        if (button != null) button.setOnClickListener(this);

        // The back key or a touch outside drops the uncommitted choice too.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                sLastCodeCheckboxTemp = sLastCodeCheckbox;
                updateRadioButtons();
            }
        });
    }

    void updateRadioButtons() {
        mCodeEdit.setVisibility(sLastCodeCheckboxTemp == PATIENT_CODE ? View.VISIBLE : View.GONE);
        // Refilled from the committed code, so text typed but not confirmed is discarded.
        mCodeEdit.setText(sLastCode == null ? "" : sLastCode);

        RadioButton radioButton = findViewById(R.id.patient_code);
        if (radioButton != null)
            radioButton.setChecked(sLastCodeCheckboxTemp == PATIENT_CODE);
        radioButton = findViewById(R.id.no_patient_code);
        if (radioButton != null)
            radioButton.setChecked(sLastCodeCheckboxTemp == NO_PATIENT_CODE);
        radioButton = findViewById(R.id.new_patient_code);
        if (radioButton != null)
            radioButton.setChecked(sLastCodeCheckboxTemp == NEW_PATIENT_CODE);
    }

    /**
     * Called once a batch is sent, so the next batch starts from the patient-code choice with no
     * code.
     */
    static void reset() {
        sLastCodeCheckboxTemp = sLastCodeCheckbox = PATIENT_CODE;
        sLastCode = null;
    }

    @Override
    public void onClick(View v) {
        TextInputLayout textInputLayout = findViewById(R.id.code_layout);
        int id = v.getId();

        if (id == R.id.ok) {
            if (sLastCodeCheckboxTemp == PATIENT_CODE) {
                // Upper-casing with Locale.US keeps the result independent of the device language,
                // e.g. "ab12" always becomes "AB12".
                String code = mCodeEdit.getText().toString().toUpperCase(Locale.US);
                if (textInputLayout != null) {
                    // Validation runs only when the code_layout view exists. The early return
                    // keeps the dialog open with the error shown.
                    if (!Utils.isCodeValid(code)) {
                        textInputLayout.setErrorEnabled(true);
                        textInputLayout.setError(getContext().getString(R.string.code_invalid));
                        return;
                    }
                    textInputLayout.setErrorEnabled(false);
                }
                sLastCode = code;
            } else {
                sLastCode = null;
            }
            sLastCodeCheckbox = sLastCodeCheckboxTemp;
            dismiss();
        } else {
            sLastCodeCheckboxTemp = sLastCodeCheckbox;
            if (textInputLayout != null) {
                textInputLayout.setErrorEnabled(false);
            }
            updateRadioButtons();
            cancel();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking events are ignored, so only the button that became checked sets the pending
        // choice and the field's visibility.
        int id = buttonView.getId();

        if (id == R.id.new_patient_code) {
            if (isChecked) {
                mCodeEdit.setVisibility(View.GONE);
                sLastCodeCheckboxTemp = NEW_PATIENT_CODE;
            }
        } else if (id == R.id.no_patient_code) {
            if (isChecked) {
                mCodeEdit.setVisibility(View.GONE);
                sLastCodeCheckboxTemp = NO_PATIENT_CODE;
            }
        } else if (id == R.id.patient_code) {
            if (isChecked) {
                mCodeEdit.setVisibility(View.VISIBLE);
                sLastCodeCheckboxTemp = PATIENT_CODE;
            }
        }
    }
}
