/*
 * Shows the login screen in one of two shapes, chosen by the Log.usePhoneNumber flag that Log.init
 * reads from a string resource: either a single phone-number form, or a two-tab pager holding a
 * phone-number form and a login/password form. Prefilled values and an error code arrive as intent
 * extras and are passed to the fragments, which can use loginErrorDetails to turn the code into a
 * message and decide which field it belongs to. The privacy policy button opens
 * PrivacyPolicyActivity.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * A login screen that offers login via phone number or login/password.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * Codes read from the "error" intent extra; LOGIN_ERROR_NONE makes loginErrorDetails return
	 * null so no message is shown.
	 */
	public final static int LOGIN_ERROR_NONE = 0;
	public final static int LOGIN_ERROR_WRONG_LOGIN_FORMAT = 1;
	public final static int LOGIN_ERROR_WRONG_LOGIN = 2;
	public final static int LOGIN_ERROR_WRONG_PASSWORD_FORMAT = 3;
	public final static int LOGIN_ERROR_WRONG_PASSWORD = 4;
	public final static int LOGIN_ERROR_WRONG_PHONE_NUMBER_FORMAT = 5;
	public final static int LOGIN_ERROR_UNKNOWN = 6;

	public static final String ARG_USE_PHONE_NUMBER = "use_phone_number";

	static class ErrorDetails
	{
		String message;
		/**
		 * True when the error belongs to the login or phone number field, false when it belongs to
		 * the password field.
		 */
		boolean loginOrPhoneNumber = true;
	}

	static ErrorDetails loginErrorDetails(final Context context, final int error)
	{
		if (context == null || error == LOGIN_ERROR_NONE)
			return null;
		final ErrorDetails details = new ErrorDetails();
		// Codes the switch does not match, such as LOGIN_ERROR_UNKNOWN or 7, keep this
		// unknown-error message and leave loginOrPhoneNumber true.
		int id = R.string.login_error_unknown;
		switch (error)
		{
			case LOGIN_ERROR_WRONG_LOGIN_FORMAT:
				id = R.string.login_error_wrong_login_format;
				break;

			case LOGIN_ERROR_WRONG_LOGIN:
				id = R.string.login_error_wrong_login;
				break;

			case LOGIN_ERROR_WRONG_PASSWORD_FORMAT:
				id = R.string.login_error_wrong_password_format;
				details.loginOrPhoneNumber = false;
				break;

			case LOGIN_ERROR_WRONG_PASSWORD:
				id = R.string.login_error_wrong_password;
				details.loginOrPhoneNumber = false;
				break;

			case LOGIN_ERROR_WRONG_PHONE_NUMBER_FORMAT:
				id = R.string.login_error_wrong_phone_number_format;
				break;
		}
		details.message = context.getString(id);
		return details;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String phoneNumber = null;
		String login = null;
		String password = null;
		int loginError = LOGIN_ERROR_NONE;
		// Defaults to true so that, with no intent or no extra, the pager opens on the phone
		// number tab.
		boolean usePhoneNumber = true;

		final Intent intent = getIntent();

		if (intent != null)
		{
			phoneNumber = intent.getStringExtra("phone_number");
			login = intent.getStringExtra("login");
			password = intent.getStringExtra("password");
			loginError = intent.getIntExtra("error", LOGIN_ERROR_NONE);
			usePhoneNumber = intent.getBooleanExtra(ARG_USE_PHONE_NUMBER, true);
		}

		// When this flag is set, the login, password and use_phone_number extras are ignored and
		// only the phone number form is built.
		if (Log.usePhoneNumber)
		{
			// Use only phone number form
			setContentView(R.layout.activity_phone_number);
			// On recreation the fragment manager restores the existing fragment, so it is not
			// replaced by a new one built from the intent values.
			if (savedInstanceState == null)
			{
				final PhoneNumberFragment fragment = PhoneNumberFragment.newInstance(phoneNumber, loginError);
				final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.container, fragment);
				transaction.commit();
			}
		}
		else
		{
			setContentView(R.layout.activity_login);
			final SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(),
				phoneNumber, login, password, usePhoneNumber, loginError);

			// Set up the ViewPager with the sections adapter.
			final ViewPager viewPager = findViewById(R.id.container);
			viewPager.setAdapter(sectionsPagerAdapter);

			final TabLayout tabLayout = findViewById(R.id.tabs);
			viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
			tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
			// Opens the tab chosen by the intent: page 0 is the phone number form, page 1 the
			// login form.
			viewPager.setCurrentItem(sectionsPagerAdapter.getCurrentPage());
		}

		final Button privacyPolicy = findViewById(R.id.privacy_policy);
		privacyPolicy.setOnClickListener(this);
	}

	@Override
	public void onClick(final View v)
	{
		final Intent intent = new Intent(this, PrivacyPolicyActivity.class);
		startActivity(intent);
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter
	{
		private final int mCurrentPage;
		private final Fragment[] mFragments;

		SectionsPagerAdapter(final FragmentManager fm, final String phoneNumber,
		                     final String login, final String password, final boolean usePhoneNumber, final int error)
		{
			super(fm);
			// Indexes match mFragments: 0 for the phone number form, 1 for the login form.
			mCurrentPage = usePhoneNumber ? 0 : 1;
			mFragments = new Fragment[2];
			int phoneNumberError = LOGIN_ERROR_NONE;
			int loginError = LOGIN_ERROR_NONE;
			// The error goes only to the form that was used; for example usePhoneNumber false with
			// error 4 gives LoginFragment 4 and PhoneNumberFragment LOGIN_ERROR_NONE.
			if (error != LOGIN_ERROR_NONE)
				if (usePhoneNumber)
					phoneNumberError = error;
				else
					loginError = error;
			mFragments[0] = PhoneNumberFragment.newInstance(phoneNumber, phoneNumberError);
			mFragments[1] = LoginFragment.newInstance(login, password, loginError);
		}

		int getCurrentPage()
		{
			return mCurrentPage;
		}

		@Override
		public Fragment getItem(final int position)
		{
			// Fragments are built once in the constructor, so each call for a position returns the
			// same instance.
			return mFragments[position];
		}

		@Override
		public int getCount()
		{
			return mFragments.length;
		}
	}
}
