package com.teldetor.mobile;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the settings WelcomeActivity reads from the default shared preferences; it applies them
 * when it resumes.
 */
public class VisioPreferenceActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
