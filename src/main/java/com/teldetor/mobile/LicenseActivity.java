/*
 * Entry screen that gates the app behind a license agreement. Acceptance is stored in default
 * shared preferences under license_accepted. Once it is set, onCreate builds no layout and
 * onResume moves straight on to WelcomeActivity. Otherwise the license text is shown, after a
 * choice dialog when the configured license count exceeds one. The buttons accept, refuse
 * (revealing a message with a linked phone number and a quit button) or open the privacy policy.
 */
package com.teldetor.mobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class LicenseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Read from preferences in onCreate; when true, no views are inflated and the view fields stay
     * null.
     */
    private boolean mAccepted = false;

    /**
     * String resource of the license to display; starts at the first license and may be switched
     * by the choice dialog.
     */
    private int mLicenseId = R.string.license;
    private Button mAccept;
    private Button mRefuse;
    private Button mQuit;
    private TextView mLicense;
    private TextView mLicenseRefused;
    private TextView mPrivacyPolicy;
    private AlertDialog mAlertDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mAccepted = prefs.getBoolean("license_accepted", false);
        // The count comes from a string resource and must parse as an integer, or parseInt throws
        // NumberFormatException.
        int nbLicenses = Integer.parseInt(this.getString(R.string.app_licenses_count));
        if (!mAccepted) {
            setContentView(R.layout.activity_license);
            mAccept = (Button) findViewById(R.id.accept);
            mAccept.setOnClickListener(this);
            mRefuse = (Button) findViewById(R.id.refuse);
            mRefuse.setOnClickListener(this);
            mQuit = (Button) findViewById(R.id.quit);
            mQuit.setOnClickListener(this);
            mLicense = (TextView) findViewById(R.id.license);
            mLicenseRefused = (TextView) findViewById(R.id.license_refused);
            // Stays empty until updateLicense runs, which with several licenses waits for a choice
            // in the dialog.
            mLicense.setText(R.string.empty);
            mLicenseRefused.setText(getString(R.string.license_refused, getString(R.string.license_refused_phonenumber)));
            // The quit button and the refusal message stay hidden until the user refuses.
            mQuit.setVisibility(View.GONE);
            mLicenseRefused.setVisibility(View.GONE);
            mPrivacyPolicy = (TextView) findViewById(R.id.privacy_policy);
            mPrivacyPolicy.setOnClickListener(this);
            if (nbLicenses > 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.licences_choice);
                String[] labels = new String[nbLicenses];
                labels[0] = getString(R.string.license_label);
                labels[1] = getString(R.string.license1_label);
                // The -1 preselects nothing. Positions 0 and 1 map to the two license resources in
                // the handler, which then closes the dialog and shows the chosen text.
                builder.setSingleChoiceItems(labels, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alertDialog, int position) {
                    switch(position)
                    {
                        case 0:
                            mLicenseId = R.string.license;
                            break;
                        case 1:
                            mLicenseId = R.string.license1;
                            break;
                    }
                    // The field is assigned right after the builder creates the dialog, before
                    // show, so it is set by the time a choice can be clicked.
                    mAlertDialog.dismiss();
                    updateLicense();
                    }
                });
                mAlertDialog = builder.create();
                mAlertDialog.show();
            } else {
                updateLicense();
            }
            
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including right after onCreate, so an accepted license skips this
        // screen at once.
        if (mAccepted) {
            nextActivity();
        }
    }

    protected void onPause() {
        super.onPause();
    }

    private void updateLicense() {
        String licenseText = getString(mLicenseId);
        // Text with a %s placeholder is read again with the app name filled in; other text is used
        // as it is.
        if (licenseText.contains("%s")) {
            licenseText = getString(mLicenseId, getString(R.string.app_name));
        }
        mLicense.setText(licenseText);
    }

    @Override
    public void onClick(View v) {
        if (v == mAccept) {
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("license_accepted", true);
            // apply writes in the background, so the activity can move on without waiting.
            editor.apply();
            nextActivity();
        } else if (v == mRefuse) {
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // Refusing stores false, so the license is shown again on the next launch.
            editor.putBoolean("license_accepted", false);
            editor.apply();
            // Phone numbers in the refusal message become tappable links.
            Linkify.addLinks(mLicenseRefused, Linkify.PHONE_NUMBERS);
            mLicense.setVisibility(View.GONE);
            mLicenseRefused.setVisibility(View.VISIBLE);
            mAccept.setVisibility(View.GONE);
            mRefuse.setVisibility(View.GONE);
            mQuit.setVisibility(View.VISIBLE);
        } else if (v == mQuit) {
            finish();
        } else if (v == mPrivacyPolicy) {
            startActivity(new Intent(this, PrivacyPolicyActivity.class));
        }
        else {
            android.util.Log.e("VisioDroid", "No button");
        }
    }

    void nextActivity() {
        final Intent intent = new Intent(this, WelcomeActivity.class);
        startActivity(intent);
        // Finishing removes the license screen, so back from the welcome screen does not return
        // here.
        finish();
    }
}
