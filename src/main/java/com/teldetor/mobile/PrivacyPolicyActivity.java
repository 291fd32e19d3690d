package com.teldetor.mobile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the privacy policy, a raw text resource. It needs nothing else, so it also opens from the
 * licence screen.
 */
public class PrivacyPolicyActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy_policy);
        setTitle(R.string.privacy_policy_title);

        TextView text = findViewById(R.id.privacy_policy_text);
        text.setText(Utils.readTextFromResource(this, R.raw.privacy_policy));
    }
}
