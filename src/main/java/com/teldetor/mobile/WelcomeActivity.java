/*
 * Runs the start screen: it loads settings and saved credentials, logs in to the web service, then
 * starts and connects the native video client and opens the camera screen when a session is
 * joined. Almost every asynchronous result comes back as a Message on mHandler, and handleMessage
 * dispatches it. The usual chain is LoadSettingsPreferencesTask, LoadLoginPreferencesTask,
 * applyLoadedPreferences, loginServer, WEB_CHECK_CONNECTION, WEB_LOGIN, startGCLib, VISIO_START,
 * connectGCLib and finally the VISIO_CONNECT response. Most state lives in shared singletons
 * (WebClient, VisioClient, AudioClient, GpsManager, CameraWrapper). This activity feeds them
 * battery, signal and network readings through receivers that onCreate registers and onDestroy
 * removes.
 */
package com.teldetor.mobile;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * One object serves as click handler, Handler callback, GPS listener and drawer-menu listener. The
 * onCancel, onAccuracyChanged and onGpsUnchanged callbacks have empty bodies.
 */
public class WelcomeActivity extends AppCompatActivity implements
		View.OnClickListener, SensorEventListener, Handler.Callback,
		DialogInterface.OnCancelListener, GpsManager.Listener,
		NavigationView.OnNavigationItemSelectedListener
{
	/**
	 * Video server address taken from the WEB_LOGIN reply and kept across recreation through the
	 * instance bundle. startGCLib refuses to start the client when the host is empty or the port
	 * is 0.
	 */
	protected String mServerHost;
	protected int mServerPort;
	private DrawerLayout mDrawerLayout;
	private AnswerButton mAnswerButton;
	private TextView mMessageLabel;
	/**
	 * Becomes true once applyLoadedPreferences has run. While it is false,
	 * doLoadLoginPreferencesTask reads the saved credentials. After that, onResume reloads only
	 * the settings.
	 */
	private boolean mLoginInitialized = false;
	private Handler mHandler;
	/**
	 * Writes the login mode and credentials to the default shared preferences on a background
	 * thread, under the same keys LoadLoginPreferencesTask reads. The context is held weakly, so a
	 * pending task does not keep a destroyed activity reachable.
	 */
	private static class SavePreferencesTask extends AsyncTask<Void, Void, Void>
	{
		WeakReference<Context> mPContext;
		boolean mPUsePhoneNumber;
		String mPPhoneNumber;
		String mPLogin;
		String mPPassword;

		SavePreferencesTask(Context context, boolean usePhoneNumber, String phoneNumber, String login, String password)
		{
			mPContext = new WeakReference<>(context);
			mPUsePhoneNumber = usePhoneNumber;
			mPPhoneNumber = phoneNumber;
			mPLogin = login;
			mPPassword = password;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			Context context = mPContext.get();
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("preference_use_phone_number", mPUsePhoneNumber);
			editor.putString("preference_phone_number", mPPhoneNumber);
			editor.putString("preference_login", mPLogin);
			editor.putString("preference_password", mPPassword);
			// apply() updates the in-memory preferences at once and writes to disk asynchronously,
			// so the task ends without waiting for the disk write.
			editor.apply();
			return null;
		}
	}
	/**
	 * Login mode and credentials last accepted. They prefill LoginActivity and are what
	 * doSavePreferencesTask persists. mSavedLogin is only set from a login that passes the email
	 * check or comes back from LoginActivity.
	 */
	private boolean mSavedUsePhoneNumber = false;
	private String mSavedLogin;
	private String mSavedPassword;
	/**
	 * Caller of the latest incoming call, replaced from the VISIO_CALLED bundle. The reply button
	 * reads its phone number and flag to choose between dialing and joining a conference. A
	 * successful WEB_LOGIN may set its phone number.
	 */
	private Contact mContact = new Contact();
	private PhoneStateReceiver mPhoneStateReceiver;
	private BroadcastReceiver mWifiBroadcastReceiver;
	/**
	 * Cached on every onResume and exposed through getConnectivityManager.
	 */
	private static ConnectivityManager sConnectivityManager;
	/**
	 * Latest accelerometer and magnetic-field vectors, combined in onSensorChanged into a rotation
	 * matrix.
	 */
	private final float[] mGravity = new float[3];
	private final float[] mGeoMagnetic = new float[3];
	private BroadcastReceiver mBatteryReceiver;
	/**
	 * Battery percentage, -1 until the first battery broadcast. WEB_DEVICE_INFORMATION reports it
	 * only once it is above -1.
	 */
	private int mBattery = -1;
	private PhoneStateListener mPhoneStateListener;
	/**
	 * Ringer mode captured when the phone-state receiver is registered. It is restored, then reset
	 * to -1, when that receiver is unregistered.
	 */
	private int mPreviousRingerMode = -1;
	/**
	 * Signal strength on a 0 to 100 scale, written by the Wi-Fi receiver or the cellular listener
	 * depending on which network is active. It stays at -1 until the first reading.
	 */
	private int mSignal = -1;

	/**
	 * Request codes for startActivityForResult; onActivityResult tells the screens apart by these
	 * values.
	 */
	private static final int REQUEST_CALL_CONTACTS = 1;
	private static final int REQUEST_CAMERA = 2;
	private static final int REQUEST_LOGIN = 3;

	/**
	 * Request codes for permission prompts. They reuse the numbers above without clashing, because
	 * permission results arrive separately in onRequestPermissionsResult.
	 */
	static final int REQUEST_ALL_PERMISSIONS = 1;
	static final int REQUEST_ALL_PERMISSIONS_RATIONALE = 2;

	/**
	 * Set by onUserLeaveHint or quit. While set, onPause stops location updates and lowers client
	 * priority. onResume undoes both and clears the flag.
	 */
	private boolean mBackground = false;
	/**
	 * Set just before any screen is started from here, so onUserLeaveHint does not count that as
	 * going to background; onResume clears it.
	 */
	private boolean mOtherActivity = false;
	/**
	 * Whether outgoing calls are offered. It is computed on a successful VISIO_CONNECT, cleared on
	 * VISIO_DISCONNECT, and read by updateMessage and the call-contacts screen.
	 */
	private boolean mCanCall = false;

	/**
	 * Codes are ordered by speed so they can be compared. WEB_CHECK_CONNECTION refuses anything
	 * below NETWORK_TYPE_3G, which means 2G or the 0 that getNetworkConnectionType returns without
	 * a connectivity service.
	 */
	private static final int NETWORK_TYPE_2G = 1;
	private static final int NETWORK_TYPE_3G = 2;
	private static final int NETWORK_TYPE_4G = 3;
	private static final int NETWORK_TYPE_WIFI = 4;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A Handler built with a Callback runs on the looper of the creating thread (the main
		// thread here) and routes messages to handleMessage. onResume hands it to WebClient and
		// VisioClient.
		mHandler = new Handler(this);
		
		AudioClient.sInstance.setContext(getApplicationContext());

		// Initialize singletons
		WebClient.createInstance();
		// The endpoint is pushed only when one is set, so otherwise the web client keeps its own.
		// LoadSettingsPreferencesTask may later replace it from preferences.
		if (Log.internalEndpoint != null) {
			WebClient.sInstance.setInternalEndpoint(Log.internalEndpoint);
		}
		WebClient.sInstance.setOfflineUseWhiteboard(Log.offlineUseWhiteboard);

		Utils.setScreenLandscapeOrientation(this, Log.useReverseLandscapeScreenOrientation);
		
		setContentView(R.layout.activity_welcome);
		// Keeps the display on while this screen is shown, so the device does not sleep while
		// waiting for a call.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mMessageLabel = findViewById(R.id.message);
		if (mMessageLabel != null && !Log.useEmail) {
			// Converts dp to pixels with rounding. At density 2.0, 10 dp gives (int)(20 + 0.5) =
			// 20 px and 30 dp gives 60 px. The extra padding applies only when email mode is off.
			float scale = getResources().getDisplayMetrics().density;
			int padding = (int) (10 * scale + 0.5f);
			int topPadding = (int) (30 * scale + 0.5f);
			mMessageLabel.setPadding(padding, topPadding, padding, padding);
		}
		mAnswerButton = findViewById(R.id.reply);
		if (mAnswerButton != null) {
			mAnswerButton.setOnClickListener(this);
		}
		// Both identity labels start hidden; updateLogin or updatePhoneNumber later shows exactly
		// one of them.
		TextView hide = findViewById(R.id.login);
		if (hide != null) {
			hide.setVisibility(View.GONE);
		}
		hide = findViewById(R.id.phone_number);
		if (hide != null) {
			hide.setVisibility(View.GONE);
		}
		AppCompatImageButton menu = findViewById(R.id.menu);
		if (menu != null) {
			menu.setOnClickListener(this);
		}
		mDrawerLayout = findViewById(R.id.drawer_layout);
		NavigationView navigationView = findViewById(R.id.nav_view);
		if (navigationView != null) {
			navigationView.setNavigationItemSelectedListener(this);
		}

		CameraActivity.setCanHangUp(Log.canHangUp);

		AudioClient.setActivityVoiceVolume(this);

		// These receivers stay registered for the whole life of the activity, not only while it is
		// visible. Each register method returns early when its receiver already exists.
		registerBatteryCallback();
		registerSignalCallback();
		registerBroadcastReceiver();

		// Restores the fields written by onSaveInstanceState under the same keys. A missing
		// serverPort reads as 0, which startGCLib treats as undefined.
		if (savedInstanceState != null) {
			mSavedLogin = savedInstanceState.getString("savedLogin");
			mPreviousLogin = savedInstanceState.getString("previousLogin");
			mSavedPassword = savedInstanceState.getString("savedPassword");
			mLoginError = savedInstanceState.getInt("loginError", LoginActivity.LOGIN_ERROR_NONE);
			mLoginInitialized = savedInstanceState.getBoolean("loginInitialized", false);
			mSavedUsePhoneNumber = savedInstanceState.getBoolean("savedUsePhoneNumber");

			mBattery = savedInstanceState.getInt("battery", -1);
			mPreviousRingerMode = savedInstanceState.getInt("previousRingerMode", -1);
			mSignal = savedInstanceState.getInt("signal", -1);
			mBackground = savedInstanceState.getBoolean("background", false);
			mOtherActivity = savedInstanceState.getBoolean("otherActivity", false);
			mCanCall = savedInstanceState.getBoolean("canCall", false);
			mServerHost = savedInstanceState.getString("serverHost");
			mServerPort = savedInstanceState.getInt("serverPort");
		}

		// The permission flow started here is what eventually launches settings loading and login.
		initLogs();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Releases the ringtone player and any progress dialog, so neither outlives the window.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		if (GpsManager.sInstance != null) {
			GpsManager.sInstance.unregisterLocationCallback();
		}

		unregisterBatteryCallback();
		unregisterSignalCallback();
		unregisterBroadcastReceiver();

		// Singletons are torn down only when the activity is really finishing. On a configuration
		// change, onCreate runs again and reuses them.
		if (isFinishing()) {
			CameraWrapper.releaseInstance();
			WebClient.releaseInstance();
			PdfDocumentNative.releaseInstance();
			VisioClient.sInstance.disconnect(true);
			VisioClient.sInstance.destroy();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Handlers are reinstalled on every resume, not only in onCreate, so this activity's
		// handler is the one in place whenever it is in front.
		Utils.setCurrentActivity(this);

		GpsManager.sInstance.setListener(this);

		sConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		mOtherActivity = false;

		if (mHandler != null) {
			WebClient.sInstance.setMainActivityHandler(mHandler);
			WebClient.sInstance.setCurrentActivityHandler(mHandler);
			VisioClient.sInstance.setHandler(mHandler);
		} else {
			Log.w("Handler from WelcomeActivity is null!");
		}

		updateMessage();

		// Once login has been initialized, every resume reloads settings such as cart mode, camera
		// API and endpoint. The chained doLoadLoginPreferencesTask then only rebuilds the ringtone
		// player, because mLoginInitialized is already true.
		if (mLoginInitialized) {
			(new LoadSettingsPreferencesTask(this)).execute();
		}

		// Syncs the reply button with the video client's current called state.
		mAnswerButton.setCalled(VisioClient.sInstance.isCalled());

		// Returning from background restarts location updates when location is on or a join is
		// pending. A pending join is performed now, and both clients go back to high priority
		// before the flag is cleared.
		if (mBackground) {
			if (GpsManager.sInstance.isLocationEnabled() || GpsManager.sInstance.shouldJoinSession()) {
				GpsManager.sInstance.registerLocationCallback(false);
				if (GpsManager.sInstance.shouldJoinSession()) {
					joinSession();
				}
			}
			WebClient.sInstance.setHighPriority(true);
			VisioClient.sInstance.setHighPriority(true);
			mBackground = false;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Only a real departure to background (Home, recents or quit) lowers priority and stops
		// location. Opening another screen from here leaves both untouched.
		if (mBackground) {
			GpsManager.sInstance.unregisterLocationCallback();
			WebClient.sInstance.setHighPriority(false);
			VisioClient.sInstance.setHighPriority(false);
		}
	}

	@Override
	public void onUserLeaveHint()
	{
		// Every path that starts another screen sets mOtherActivity first, so leaving for one of
		// those screens is not counted as going to background.
		if (mOtherActivity) {
			return;
		}

		// Home key or left recent apps key
		mBackground = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Key names must match the reads in onCreate.
		savedInstanceState.putString("savedLogin", mSavedLogin);
		savedInstanceState.putString("previousLogin", mPreviousLogin);
		savedInstanceState.putString("savedPassword", mSavedPassword);
		savedInstanceState.putInt("loginError", mLoginError);
		savedInstanceState.putBoolean("loginInitialized", mLoginInitialized);
		savedInstanceState.putBoolean("savedUsePhoneNumber", mSavedUsePhoneNumber);
		savedInstanceState.putInt("battery", mBattery);
		savedInstanceState.putInt("previousRingerMode", mPreviousRingerMode);
		savedInstanceState.putInt("signal", mSignal);
		savedInstanceState.putBoolean("background", mBackground);
		savedInstanceState.putBoolean("otherActivity", mOtherActivity);
		savedInstanceState.putBoolean("canCall", mCanCall);
		savedInstanceState.putString("serverHost", mServerHost);
		savedInstanceState.putInt("serverPort", mServerPort);
	}

	/**
	 * Initializes the native video client once, guarded by isInitialized. Unless
	 * Log.permissionsRequested is already set, it then starts requestPermissions, whose final
	 * branch launches LoadSettingsPreferencesTask.
	 */
	private void initLogs() {
		if (!VisioClient.sInstance.isInitialized()) {
			// Initialize VisioClient/GCLib
			VisioClient.sInstance.init();
		}
		if (!Log.permissionsRequested) {
			requestPermissions(false, false);
		}
	}

	/**
	 * Called after a camera session returns and after an incoming call is closed. Files are
	 * removed in cart mode, or when deletion is enabled and the phone-number login mode is active.
	 */
	private void clearReceivedFilesIfNeeded() {
		if (Log.useCartMode || (Log.deleteReceivedFiles && mSavedUsePhoneNumber)) {
			Log.deleteReceivedFiles();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("Received onActivityResult " + requestCode + " / " + resultCode);

		// Result from CallContactsActivity. Its extras carry an action string and the selected
		// contacts.
		if (requestCode == REQUEST_CALL_CONTACTS) {
			// Make sure the request was successful
			if (resultCode == RESULT_OK) {
				Contacts selectedContacts = null;
				String action = null;
				Bundle extras = data.getExtras();
				if (extras != null) {
					action = extras.getString("action");
					selectedContacts = extras.getParcelable("contacts");
				} else {
					Log.e("Bundle is null in REQUEST_CALL_CONTACTS");
				}
				if (selectedContacts != null) {
					// Adds each contact's email as returned and keeps the last non-empty email
					// server seen. For contacts with servers A, empty and B, emailServer ends as
					// B.
					String emailServer = null;
					ArrayList<String> emails = new ArrayList<>();
					int i = 0, len = selectedContacts.size();
					while (i < len) {
						String email = selectedContacts.get(i).getEmail();
						String contactEmailServer = selectedContacts.get(i).getEmailServer();
						if (!Utils.isEmpty(contactEmailServer)) {
							emailServer = contactEmailServer;
						}
						emails.add(email);
						++i;
					}
					WebClient.sInstance.setEmails(emails);
					WebClient.sInstance.setEmailServer(emailServer);

					// The link email goes out only for the call action, after recipients and
					// server have been stored above.
					if (action != null && action.equals("call")) {
						sendEmail();
					}
				} else {
					WebClient.sInstance.setEmails(null);
					WebClient.sInstance.setEmailServer(null);
				}

				// A real call needs selected contacts, the call action and a button that allows
				// calling. Every other outcome joins the session in offline mode through
				// joinSession.
				if (selectedContacts != null && action != null && action.equals("call") && mAnswerButton.canCall()) {
					VisioClient.sInstance.useWhiteboard();
					AudioClient.sInstance.setContacts(selectedContacts);

					// Logins to call start with the multipoint contacts, then add each selected
					// login longer than one character that is not already listed. For example,
					// multipoint [a@x] with selected a@x and b@y gives [a@x, b@y].
					ArrayList<String> logins = new ArrayList<>();
					ArrayList<String> multipointContacts = WebClient.sInstance.getMultipointContacts();
					if (multipointContacts != null) {
						logins.addAll(multipointContacts);
					}
					int i = 0, len = selectedContacts.size();
					while (i < len) {
						String login = selectedContacts.get(i).getLogin();
						if (login != null && login.length() > 1 && !logins.contains(login)) {
							logins.add(login);
						}
						++i;
					}
					// An empty selection sets offline mode. It must be assigned before
					// setDefaultCamera, which reads it when deciding on the front camera.
					CameraActivity.sOfflineMode = selectedContacts.size() == 0;
					setDefaultCamera();
					if (logins.size() > 0) {
						VisioClient.sInstance.callMulti(logins);
					} else {
						Log.e("No logins to call");
					}
				} else {
					CameraActivity.sOfflineMode = true;
					joinSession();
				}
			}
		} else if (requestCode == REQUEST_CAMERA) {
			// Back from the camera screen: pending uploads are sent, the connection is re-checked
			// if the web client reports none, then received files may be cleared.
			WebClient.sInstance.uploadCurrentBatch();
			if (!WebClient.sInstance.isConnected()) {
				WebClient.sInstance.checkConnection(true);
			}
			clearReceivedFilesIfNeeded();
		} else if (requestCode == REQUEST_LOGIN) {
			if (resultCode == RESULT_OK) {
				// The use_phone_number extra defaults to true when missing. Phone mode stores only
				// the normalized number in the web client. Login mode also keeps login and
				// password in fields, so they can be saved and sent back to LoginActivity.
				mSavedUsePhoneNumber = data.getBooleanExtra("use_phone_number", true);
				String phoneNumber = data.getStringExtra("phone_number");
				String login = data.getStringExtra("login");
				String password = data.getStringExtra("password");
				mLoginError = LoginActivity.LOGIN_ERROR_NONE;
				if (mSavedUsePhoneNumber) {
					WebClient.sInstance.setPhoneNumber(Utils.fixPhoneNumber(phoneNumber, Log.useInternationalPhoneNumber));
					updatePhoneNumber();
				} else {
					WebClient.sInstance.setLogin(login);
					WebClient.sInstance.setPassword(password);
					mSavedLogin = login;
					mSavedPassword = password;
					updateLogin();
				}
				loginServer();
			} else {
				// Leaving the login screen without a result finishes this activity when the video
				// client is not connected.
				if (!VisioClient.sInstance.isConnected()) {
					quit();
				}
			}
		}
	}

	private void sendEmail() {
		if (WebClient.sInstance.sendRtmpLinkByEmail()) {
			Log.i("Sent RTMP link to emails");
		}
	}

	/**
	 * Dispatches messages from WebClient, VisioClient and this activity's own sendEmptyMessage
	 * calls. Returning true marks a message handled. Returning false lets Handler fall back to its
	 * own handleMessage.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case Messages.VISIO_UPDATE_CONTACT:
			break;
		case Messages.VISIO_SESSION_SHOULD_JOIN:
			// Sent by joinSession()
			VisioClient.sInstance.getCameraParameters();
			break;
		// Losing the video link marks the web client disconnected and re-checks connectivity,
		// which restarts the login chain on success.
		case Messages.VISIO_DISCONNECTED:
			WebClient.sInstance.setConnected(false);
			WebClient.sInstance.checkConnection(true);
			break;
		// Replies to client actions carry the action id and a result flag in the bundle; the inner
		// switch handles each action.
		case Messages.VISIO_RESPONSE:
			Bundle response = msg.getData();
			boolean success = response.getBoolean("result");
			int action = response.getInt("action");
			switch (action) {
			case Messages.VISIO_CONNECT:
				if (success) {
					WebClient.sInstance.setStatus(Messages.STATUS_CONNECTED);
					// Calling is offered only when the video client allows it, at least one
					// multipoint contact exists and cart mode is off. The null check comes first,
					// so isEmpty is never called on null.
					mCanCall = VisioClient.sInstance.canCall() && (WebClient.sInstance.getMultipointContacts() != null) && !WebClient.sInstance.getMultipointContacts().isEmpty() && !Log.useCartMode;
					// Remembered so a later startGCLib can tell whether the login changed and a
					// disconnect is needed first.
					mPreviousLogin = WebClient.sInstance.getLogin();
					doSavePreferencesTask();
					updateMessage();
				} else {
					// A failed connect in phone-number mode retries with the web client's number
					// through setPhoneNumber. Otherwise the login screen opens with the
					// wrong-password error.
					mLoginError = LoginActivity.LOGIN_ERROR_WRONG_PASSWORD;
					if (Log.usePhoneNumber) {
						// If we got one, we can use it to login
						setPhoneNumber(WebClient.sInstance.getPhoneNumber());
					} else {
						doShowLoginActivity();
					}
				}
				break;
			case Messages.VISIO_START:
				// The native client has started. On success it connects with the web client's
				// credentials. On failure it goes back through the web login, which leads to
				// startGCLib again.
				if (success) {
					if (!connectGCLib(false)) {
						Log.e("Unable to connect with GCLib");
						mLoginError = LoginActivity.LOGIN_ERROR_UNKNOWN;
						doShowLoginActivity();
					}
				} else {
					WebClient.sInstance.login();
				}
				break;
			case Messages.VISIO_DISCONNECT:
				mCanCall = false;
				break;
			case Messages.VISIO_DESTROY:
				// Ends the process after releasing the client. The handler is cleared first;
				// connectGCLib and joinSession check it for null before posting.
				VisioClient.releaseInstance();
				mHandler = null;
				System.exit(0);
				break;
			case Messages.VISIO_GET_CAMERA_PARAMETERS:
				// Opens the camera screen. Outgoing video goes fullscreen when the current camera
				// faces back or when no videos may be received. The second condition always holds
				// in cart mode, because maxVideos is forced to 0 there.
				mOtherActivity = true;
				int maxVideos = Log.useCartMode ? 0 : VisioClientNative.sInstance.getMaxVideos();
				CameraWrapper.CameraInfo cameraInfo = CameraWrapper.sInstance.getCameraInfo();
				CameraActivity.sSentVideoFullscreen = (cameraInfo != null && cameraInfo.location == CameraWrapper.CAMERA_LOCATION_BACK) || maxVideos == 0;
				startActivityForResult(new Intent(this, CameraActivity.class), REQUEST_CAMERA);
				break;
			default:
				break;
			}
			break;
		case Messages.VISIO_ERROR:
			displayError(Messages.getErrorMessage(msg.getData().getInt("error")));
			break;
		case Messages.WEB_ERROR:
			displayError(msg.getData().getString("error"));
			break;
		case Messages.VISIO_CALLED:
			// Incoming call
			Bundle contactBundle = msg.getData();
			if (contactBundle != null) {
				// The looping ringtone starts only if a player exists; in cart mode
				// doLoadLoginPreferencesTask leaves it null.
				mContact = contactBundle.getParcelable("contact");
			}
			mAnswerButton.setCalled(true);
			if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
				mMediaPlayer.start();
			}
			break;
		case Messages.VISIO_SESSION_CLOSED:
			// Incoming call canceled
			mAnswerButton.setCalled(false);
			AudioClient.sInstance.stop();
			// After stop(), a MediaPlayer must be prepared again before start() works.
			// prepareAsync readies it for the next incoming call.
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				mMediaPlayer.prepareAsync();
			}
			clearReceivedFilesIfNeeded();
			break;
		case Messages.WEB_SEND_COORDINATES:
			// Location updates are started only if not already on, so repeated requests do not
			// register twice.
			if (!GpsManager.sInstance.isLocationEnabled()) {
				GpsManager.sInstance.registerLocationCallback(true);
			}
			break;
		case Messages.WEB_LOGIN:
			// On success, the bundle carries the video server host and port plus optional
			// audio-call URLs and numbers. Missing URLs leave the audio client's values unchanged,
			// and a missing caller number falls back to the web client's phone number. On failure,
			// only an error that equals "User <saved login> doesn't exist" exactly counts as a
			// wrong login.
			success = msg.getData().getBoolean("result");
			if (success) {
				// Registration was successful, we can now login
				if (mSavedUsePhoneNumber) {
					updatePhoneNumber();
				} else {
					updateLogin();
				}
				mServerHost = msg.getData().getString("server_host");
				mServerPort = msg.getData().getInt("server_port");
				AudioClient.sInstance.setLogin(WebClient.sInstance.getLogin());

				String twilioAuthUrl = msg.getData().getString("twilio_auth_url");
				if (twilioAuthUrl != null) {
					AudioClient.sInstance.setAuthUrl(twilioAuthUrl);
				}
				String twilioConferenceUrl = msg.getData().getString("twilio_conference_url");
				if (twilioConferenceUrl != null) {
					AudioClient.sInstance.setConferenceUrl(twilioConferenceUrl);
				}
				String twilioPhoneNumber = msg.getData().getString("twilio_phone_number");
				if (twilioPhoneNumber == null) {
					twilioPhoneNumber = WebClient.sInstance.getPhoneNumber();
				}
				String expertPhoneNumber = msg.getData().getString("expert_phone_number");
				if (expertPhoneNumber != null) {
					mContact.setPhoneNumber(expertPhoneNumber);
				}

				WebClient.sInstance.uploadAllBatches();

				Log.i("Connecting to " + mServerHost + " with login " + WebClient.sInstance.getLogin());
				AudioClient.sInstance.setCallerPhoneNumber(twilioPhoneNumber);
				startGCLib();
			} else {
				String error = msg.getData().getString("error");
				String unknownUser = "User " + mSavedLogin + " doesn't exist";
				if (unknownUser.equals(error)) {
					mLoginError = LoginActivity.LOGIN_ERROR_WRONG_LOGIN;
				} else {
					mLoginError = LoginActivity.LOGIN_ERROR_UNKNOWN;
				}
				doShowLoginActivity();
			}
			break;
		case Messages.WEB_DEVICE_INFORMATION:
			// Reports IMEI, battery and signal, skipping values still at -1. connectGCLib posts
			// this message in offline mode. registerBatteryCallback returns early when already
			// registered.
			registerBatteryCallback();
			if (Log.imei != null) {
				WebClient.sInstance.deviceInformation("imei", Log.imei);
			}
			if (mBattery > -1) {
				WebClient.sInstance.deviceInformation("battery", String.valueOf(mBattery));
			}
			if (mSignal > -1) {
				WebClient.sInstance.deviceInformation("signal", String.valueOf(mSignal));
			}
			break;
		case Messages.WEB_CHECK_CONNECTION:
			// Login goes ahead only when the check succeeded, an active network exists and the
			// type is at least 3G. For example, a connected EDGE link maps to NETWORK_TYPE_2G (1),
			// which is below NETWORK_TYPE_3G (2), so the status stays DISCONNECTED.
			success = msg.getData().getBoolean("connection");
			int status = Messages.STATUS_DISCONNECTED;
			if (success) {
				int type = getNetworkConnectionType();
				String typeStr = getNetworkConnectionTypeString();
				Log.i("Network type: " + typeStr);
				WebClient.sInstance.deviceInformation("connection", typeStr);
				if (!isNetworkAvailable() || type < NETWORK_TYPE_3G) {
					Log.w("Refused to connect to network type: " + type);
				} else {
					WebClient.sInstance.setConnected(true);
					WebClient.sInstance.login();
					status = Messages.STATUS_CONNECTING;
				}
			}
			WebClient.sInstance.setStatus(status);
			updateMessage();
			break;
		case Messages.VISIO_PROGRESS:
			// Messages arriving while the activity is finishing are reported unhandled and show no
			// dialog.
			if (isFinishing()) {
				return false;
			}
			Bundle bundleProgress = msg.getData();
			int progress = bundleProgress.getInt("progress");
			int total = bundleProgress.getInt("total");
			// The dialog is created by the first message with a positive total, advanced by later
			// ones, and dismissed when progress equals total. With total 5: the first message
			// shows it, progress 3 moves the bar, progress 5 closes it.
			if (mProgressDialog != null) {
				if (total == progress) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				} else {
					mProgressDialog.setProgress(progress);
				}
			} else if (total > 0) {
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setMessage(getString(R.string.sending_photo));
				mProgressDialog.setMax(total);
				mProgressDialog.show();
			}
			break;
		case Messages.VISIO_PICTURE_TAKEN:
			// A taken picture ends any photo-sending progress dialog.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			break;
		case Messages.WEB_DISPLAY:
			String url = msg.getData().getString("url");
			// Any open web dialog is dismissed first. A new one opens only for a non-empty URL, so
			// an empty URL just closes the current dialog.
			if (mWebDialog != null) {
				mWebDialog.dismiss();
			}
			if (url != null && url.length() > 0) {
				mWebDialog = new WebDialog(this);
				mWebDialog.setUrl(url);
				mWebDialog.show();
			}
			break;
		default:
			return false;
		}
		
		return true;
	}

	/**
	 * Returns the manager cached in onResume, or null until this activity has resumed at least
	 * once.
	 */
	public static ConnectivityManager getConnectivityManager()
	{
		return sConnectivityManager;
	}

	/**
	 * Prefills LoginActivity with the saved credentials, the current phone number and the error
	 * code to show. Its result returns to onActivityResult under REQUEST_LOGIN.
	 */
	void doShowLoginActivity()
	{
		mOtherActivity = true;
		String phoneNumber = WebClient.sInstance.getPhoneNumber();
		Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
		intent.putExtra("login", mSavedLogin);
		intent.putExtra("password", mSavedPassword);
		intent.putExtra("use_phone_number", mSavedUsePhoneNumber);
		intent.putExtra("phone_number", phoneNumber);
		intent.putExtra("error", mLoginError);
		startActivityForResult(intent, REQUEST_LOGIN);
	}

	/**
	 * Writes the error into the message label, adding the support phone number unless
	 * Log.useErrorWithoutPhoneNumber is set. The next updateMessage call overwrites it.
	 */
	private void displayError(String error)
	{
		if (mMessageLabel != null) {
			if (Log.useErrorWithoutPhoneNumber) {
				mMessageLabel.setText(getString(R.string.error_without_phonenumber, error));
			} else {
				mMessageLabel.setText(getString(R.string.error, getString(R.string.support_phonenumber), error));
			}
		}
	}

	private void startGCLib() {
		// With no host, or with the native client already running, it connects directly. A
		// disconnect happens first only when the current login differs from the last connected
		// one. Otherwise it installs the root certificate, checks host and port, and starts the
		// client; the outcome arrives as VISIO_START.
		if (mServerHost == null || VisioClientNative.sInstance.isStarted())
		{
			Log.d("Already started");
			String login = WebClient.sInstance.getLogin();
			connectGCLib(login != null && !login.equals(mPreviousLogin));
		}
		else
		{
			if (!installRootCertificate()) {
				Log.e("Unable to install root certificate");
				return;
			}
			// An empty host or a port of 0 stops here before the client is configured.
			if ("".equals(mServerHost) || mServerPort == 0) {
				Log.c("Server host empty or port defined to 0, you forgot to define in back-office for login "+ WebClient.sInstance.getLogin());
				return;
			}
			VisioClient.sInstance.setServer(mServerHost, mServerPort);
			VisioClient.sInstance.start();
			Log.d("Start GCLib");
		}
	}

	/**
	 * Returns false without connecting when login or password is null or empty, or when the native
	 * client has not started. Otherwise it asks the client to connect, and the outcome arrives as
	 * a VISIO_CONNECT response.
	 */
	private boolean connectGCLib(boolean disconnect) {
		String login = WebClient.sInstance.getLogin();
		String password = WebClient.sInstance.getPassword();
		if (login == null || password == null || login.length() == 0 || password.length() == 0) {
			Log.e("Login or password empty (login = " + login + ", password " + (Utils.isEmpty(password) ? "empty" : "set") + ")");
			return false;
		}
		if (disconnect) {
			disconnectGCLib();
		} else if (VisioClient.sInstance.isConnected()) {
			Log.w("Already connected");
		}
		// Status and label switch to connecting before the started check runs.
		WebClient.sInstance.setStatus(Messages.STATUS_CONNECTING);
		updateMessage();
		if (!VisioClientNative.sInstance.isStarted()) {
			Log.w("Not started from connect()");
			return false;
		}
		VisioClient.sInstance.connect(login, password);
		if (Log.offlineMode) {
			if (mHandler != null) {
				mHandler.sendEmptyMessage(Messages.WEB_DEVICE_INFORMATION);
			}
		}
		Log.i("Connecting to server...");
		return true;
	}

	private void disconnectGCLib() {
		Log.d("Disconnect");
		VisioClient.sInstance.disconnect(false);
	}

	/**
	 * Chooses the back camera by default, and the front one when it is preferred outside cart and
	 * offline mode. Back-when-called overrides both while a call is pending. With several cameras
	 * the first one at the wanted location is used, and the id stays empty if none matches. A
	 * single camera is used whatever its location.
	 */
	private void setDefaultCamera() {
		int cameraCount = CameraWrapper.sInstance.getCamerasNumber();
		// Pick one camera by default (location 1 is front, 2 is back)
		String id = "";
		int location = CameraWrapper.CAMERA_LOCATION_BACK;
		if (!Log.useCartMode && Log.useCameraFront && !CameraActivity.sOfflineMode) {
			location = CameraWrapper.CAMERA_LOCATION_FRONT;
		}
		if (Log.useCameraBackWhenCalled && VisioClient.sInstance.isCalled()) {
			location = CameraWrapper.CAMERA_LOCATION_BACK;
		}
		if (cameraCount > 1) {
			int i = 0;
			while (i < cameraCount) {
				CameraWrapper.CameraInfo info = CameraWrapper.sInstance.getCameraInfo(i);
				if (info.location == location) {
					id = info.id;
					break;
				}
				++i;
			}
		} else {
			CameraWrapper.CameraInfo info = CameraWrapper.sInstance.getCameraInfo(0);
			if (info != null) {
				id = info.id;
			}
		}
		// Camera information is resent to the client only when the chosen id differs from the
		// current one.
		if (!id.equals(CameraWrapper.sInstance.getCameraId()))
		{
			CameraWrapper.sInstance.setCameraId(id);
			VisioClient.sInstance.sendCameraInformation();
		}
	}

	/**
	 * Picks the camera, clears the pending-join flag and the current upload batch, then posts
	 * VISIO_SESSION_SHOULD_JOIN. Its camera-parameter reply, VISIO_GET_CAMERA_PARAMETERS, opens
	 * the camera screen.
	 */
	private void joinSession() {
		setDefaultCamera();
		GpsManager.sInstance.setShouldJoinSession(false);
		WebClient.sInstance.resetCurrentBatch();
		if (mHandler != null) {
			mHandler.sendEmptyMessage(Messages.VISIO_SESSION_SHOULD_JOIN);
		}
	}

	@Override
	public void onGpsEnabled(boolean enabled) {
		// A location fix that was awaited by the reply button now lets the session start.
		if (enabled) {
			joinSession();
		}
	}

	/**
	 * Phone-state access is asked for only when a SIM is ready. A missing permission goes to the
	 * system prompt, unless Android wants a rationale and showRationale is false; then it goes to
	 * RationaleDialogFragment. On a retry, denied permissions are not asked again. With nothing
	 * left to ask or explain, the flag is set and settings loading starts.
	 */
	public void requestPermissions(boolean showRationale, boolean isRetry) {
		Log.d("Request permissions");
		ArrayList<String> permissions = new ArrayList<>();
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean telephonyReady = telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
		if (telephonyReady) {
			permissions.add(Manifest.permission.READ_PHONE_STATE);
		}
		permissions.add(Manifest.permission.CAMERA);
		permissions.add(Manifest.permission.RECORD_AUDIO);
		permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		ArrayList<String> neededPermissions = new ArrayList<>();
		ArrayList<String> rationalePermissions = new ArrayList<>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				if (showRationale || !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
					Log.d("Permission " + permission + " denied");
					if (!isRetry) {
						neededPermissions.add(permission);
					}
				} else {
					Log.d("Permission " + permission + " should show a request permission rationale");
					rationalePermissions.add(permission);
				}
			} else {
				Log.d("Permission " + permission + " already granted");
			}
		}
		if (!neededPermissions.isEmpty()) {
			// The request code records whether the prompt followed the rationale dialog, which
			// decides what onRequestPermissionsResult does next.
			ActivityCompat.requestPermissions(this, neededPermissions.toArray(new String[0]), showRationale ? REQUEST_ALL_PERMISSIONS_RATIONALE : REQUEST_ALL_PERMISSIONS);
		} else if (!rationalePermissions.isEmpty()) {
			FragmentManager fm = getSupportFragmentManager();
			RationaleDialogFragment newFragment = RationaleDialogFragment.newInstance(rationalePermissions);
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(newFragment, "dialog");
			// commitAllowingStateLoss lets the dialog be added even after state has been saved,
			// where commit() would throw.
			transaction.commitAllowingStateLoss();
		} else {
			Log.permissionsRequested = true;
			(new LoadSettingsPreferencesTask(this)).execute();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		Log.d("onRequestPermissionsResult");
		boolean isRetry = false;
		for (int i = 0, len = permissions.length; i < len; ++i) {
			String permission = permissions[i];
			if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
				Log.w("Permission " + permission + " denied");
				isRetry = true;
			} else {
				Log.i("Permission " + permission + " granted");
			}
		}
		if (requestCode == REQUEST_ALL_PERMISSIONS_RATIONALE) {
			Log.permissionsRequested = true;
			(new LoadSettingsPreferencesTask(this)).execute();
		} else if (requestCode == REQUEST_ALL_PERMISSIONS) {
			if (isRetry) {
				requestPermissions(false, true);
			} else {
				Log.permissionsRequested = true;
				(new LoadSettingsPreferencesTask(this)).execute();
			}
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		// The drawer closes first. Each screen item marks mOtherActivity before starting its
		// screen; doShowLoginActivity sets the flag itself, and quit finishes instead.
		mDrawerLayout.closeDrawers();

		switch (menuItem.getItemId()) {
		case R.id.menu_connect:
			doShowLoginActivity();
			return true;
		case R.id.menu_contacts:
			mOtherActivity = true;
			startActivity(new Intent(WelcomeActivity.this, ContactsActivity.class));
			return true;
		case R.id.menu_gallery:
			mOtherActivity = true;
			startActivity(new Intent(WelcomeActivity.this, GalleryActivity.class));
			return true;
		case R.id.menu_about:
			mOtherActivity = true;
			startActivity(new Intent(WelcomeActivity.this, AboutActivity.class));
			return true;
		case R.id.menu_privacy_policy:
			mOtherActivity = true;
			startActivity(new Intent(WelcomeActivity.this, PrivacyPolicyActivity.class));
			return true;
		case R.id.menu_preferences:
			mOtherActivity = true;
			startActivity(new Intent(WelcomeActivity.this, VisioPreferenceActivity.class));
			return true;
		case R.id.menu_quit:
			quit();
			return true;
		}
		return false;
	}

	private MediaPlayer mMediaPlayer;

	/**
	 * Runs after each settings load. It creates the looping incoming-call ringtone unless cart
	 * mode is on; in cart mode any player is released and the field cleared. Saved credentials are
	 * read only before the first login initialization.
	 */
	void doLoadLoginPreferencesTask() {
		if (!Log.useCartMode) {
			if (mMediaPlayer == null) {
				mMediaPlayer = MediaPlayer.create(WelcomeActivity.this, R.raw.incomingcall);
				mMediaPlayer.setLooping(true);
			}
		} else {
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
			}
			mMediaPlayer = null;
		}
		if (!mLoginInitialized) {
			(new LoadLoginPreferencesTask(this)).execute();
		}
	}

	/**
	 * Drops invalid values to null: a phone number that fails validation, a login that is not a
	 * valid email, a password of one character or less. Phone mode logs in only with a valid
	 * number and no number already in the web client. Login mode needs both login and password.
	 * Otherwise the login screen opens with no error.
	 */
	void applyLoadedPreferences(boolean savedUsePhoneNumber, String phoneNumber, String login, String password) {
		mSavedUsePhoneNumber = savedUsePhoneNumber;

		// Read before the number below is stored, so it tells whether a number existed before this
		// call, as on a later run of this method.
		boolean hadPhoneNumber = WebClient.sInstance.getPhoneNumber() != null;
		if (Utils.isPhoneNumberValid(phoneNumber)) {
			WebClient.sInstance.setPhoneNumber(Utils.fixPhoneNumber(phoneNumber, Log.useInternationalPhoneNumber));
		} else {
			phoneNumber = null;
		}
		if (Utils.isEmailValid(login)) {
			mSavedLogin = login;
		} else {
			login = null;
		}
		if (password != null && password.length() > 1) {
			mSavedPassword = password;
		} else {
			password = null;
		}

		if (savedUsePhoneNumber) {
			if (phoneNumber != null && !hadPhoneNumber) {
				updatePhoneNumber();
				loginServer();
			} else {
				mLoginError = LoginActivity.LOGIN_ERROR_NONE;
				doShowLoginActivity();
			}
		} else {
			if (login != null && password != null) {
				WebClient.sInstance.setLogin(login);
				WebClient.sInstance.setPassword(password);
				updateLogin();
				loginServer();
			} else {
				mLoginError = LoginActivity.LOGIN_ERROR_NONE;
				doShowLoginActivity();
			}
		}

		// In email mode, the current contact's email and server become the default recipients.
		if (Log.useEmail) {
			if (mContact != null && mContact.getEmail() != null) {
				ArrayList<String> emails = new ArrayList<>();
				emails.add(mContact.getEmail());
				WebClient.sInstance.setEmails(emails);
				WebClient.sInstance.setEmailServer(mContact.getEmailServer());
			}
		}

		mLoginInitialized = true;
	}

	/**
	 * Copies the bundled root certificate into app-private storage once. An existing file returns
	 * true without its content being checked. The copy goes 2048 bytes at a time. An IOException
	 * is logged and gives false, and the finally block closes both streams on either path.
	 */
	private boolean installRootCertificate() {
		InputStream in = null;
		FileOutputStream out = null;
		File rootCertificate = getFileStreamPath("RootCertificate.crt");
		if (rootCertificate.exists()) {
			return true;
		}
		try {
			in = getResources().openRawResource(R.raw.rootcertificate);
			out = openFileOutput("RootCertificate.crt", Context.MODE_PRIVATE);
			// write the output wanted
			byte[] buffer = new byte[2048];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			
			out.flush();
			
			return true;
		} catch (IOException e) {
			Log.e(e);
		} finally {
			closeStream(in);
			closeStream(out);
		}
		
		return false;
	}
	
	/**
	 * Closing errors are logged and swallowed, so cleanup in a finally block never throws.
	 */
	private void closeStream(Closeable stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
			Log.e(e);
		}
	}
	
	/**
	 * Reads settings on a background thread into static Log flags and the singletons, then
	 * continues on the main thread with doLoadLoginPreferencesTask. The activity is held weakly.
	 */
	private static class LoadSettingsPreferencesTask extends AsyncTask<String, Integer, Boolean> {
		private final WeakReference<WelcomeActivity> mPActivity;

		LoadSettingsPreferencesTask(WelcomeActivity parent) {
			mPActivity = new WeakReference<>(parent);
		}

		@Override
		protected Boolean doInBackground(String... args) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mPActivity.get());
			int permissionCamera = ContextCompat.checkSelfPermission(mPActivity.get(), Manifest.permission.CAMERA);
			boolean grantedCamera = permissionCamera == PackageManager.PERMISSION_GRANTED;
			boolean useCamera2 = preferences.getBoolean("preference_use_camera2", false);
			Log.useCartMode = preferences.getBoolean("preference_cart_mode", false);
			Log.useClickOnScreenPhoto = preferences.getBoolean("preference_click_on_screen_photo", false);
			Log.useVerboseLogs = preferences.getBoolean("preference_verbose_logs", false);
			Log.useDTLS = preferences.getBoolean("preference_dtls", true);
			VisioClientNative.sInstance.enableVerboseLogs(Log.useVerboseLogs);
			// Camera API: 0 none, 1 camera, 2 camera2; a changed setting takes a new wrapper, as
			// createInstance keeps the one it made.
			if (CameraWrapper.sInstance instanceof Camera2Wrapper != useCamera2) {
				CameraWrapper.releaseInstance();
			}
			// Without camera permission, a fake camera type is created whatever the camera2
			// preference says. The callback is then set to the video client.
			CameraWrapper.createInstance(mPActivity.get(), !grantedCamera ? CameraWrapper.CAMERA_FAKE : (useCamera2 ? CameraWrapper.CAMERA_CAMERA2 : CameraWrapper.CAMERA_CAMERA1));
			CameraWrapper.sInstance.setCallback(VisioClient.sInstance);
			VideoCodec.sUseAndroidH264Encoder = preferences.getBoolean("preference_use_android_h264_encoder", false);
			// The preference defaults to the current internal endpoint. A value of two or more
			// characters that differs replaces it and is pushed to the web client when one exists.
			String endpoint = preferences.getString("preference_endpoint", Log.internalEndpoint);
			if (endpoint != null && endpoint.length() > 1 && !endpoint.equals(Log.internalEndpoint)) {
				Log.internalEndpoint = endpoint;
				if (WebClient.sInstance != null) {
					WebClient.sInstance.setInternalEndpoint(Log.internalEndpoint);
				}
			}
			Log.disableCertificateValidation = preferences.getBoolean("preference_disable_certificate_validation", Log.disableCertificateValidation);
			if (Log.disableCertificateValidation) {
				Utils.trustAllHosts();
			} else {
				Utils.dontTrustAllHosts();
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// doInBackground always returns true, so this always continues to the login
			// preferences.
			if (!result) {
				return;
			}

			mPActivity.get().doLoadLoginPreferencesTask();
		}
	}

	/**
	 * Reads saved credentials and derives IMEI, phone number and country code on a background
	 * thread. It then passes the four values to applyLoadedPreferences on the main thread.
	 */
	private static class LoadLoginPreferencesTask extends AsyncTask<String, Integer, Boolean> {
		private boolean mPSavedUsePhoneNumber;
		private String mPPhoneNumber;
		private String mPLogin;
		private String mPPassword;
		private final WeakReference<WelcomeActivity> mPActivity;

		LoadLoginPreferencesTask(WelcomeActivity parent) {
			mPActivity = new WeakReference<>(parent);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... args) {
			int permissionReadPhoneState = ContextCompat.checkSelfPermission(mPActivity.get(), Manifest.permission.READ_PHONE_STATE);
			boolean grantedReadPhoneState = permissionReadPhoneState == PackageManager.PERMISSION_GRANTED;
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mPActivity.get());
			// A missing setting selects phone-number login.
			mPSavedUsePhoneNumber = preferences.getBoolean("preference_use_phone_number", true);
			mPPhoneNumber = preferences.getString("preference_phone_number", null);

			TelephonyManager telephonyManager = (TelephonyManager) mPActivity.get().getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				if (grantedReadPhoneState) {
					Log.imei = telephonyManager.getDeviceId();
				}
				// The SIM line number is read only when no number was saved, the SIM is ready and
				// phone-state permission was granted.
				if (Utils.isEmpty(mPPhoneNumber)) {
					// Check if we have a SIM card
					int simState = telephonyManager.getSimState();
					if (simState == TelephonyManager.SIM_STATE_READY) {
						if (grantedReadPhoneState) {
							mPPhoneNumber = telephonyManager.getLine1Number();
							if (Utils.isEmpty(mPPhoneNumber)) {
								Log.w("SIM card ready, but no phone number on it");
							} else {
								Log.i("SIM card phone number: " + mPPhoneNumber);
							}
						} else {
							Log.w("Unable to read phone number, permission denied");
						}
					} else {
						Log.w("SIM card not ready, state: " + simState);
					}
				}
				if (Utils.isEmpty(mPPhoneNumber) && Log.tests) {
					mPPhoneNumber = "0612345678";
				}
				// Get country code of SIM card
				Log.countryCode = telephonyManager.getSimCountryIso();
				Log.i("Country code from SIM card is " + (Utils.isEmpty(Log.countryCode) ? "undefined" : Log.countryCode));
				if (Utils.isEmpty(Log.countryCode)) {
					// Get country code of network
					Log.countryCode = telephonyManager.getNetworkCountryIso();
					Log.i("Country code from network is " + Log.countryCode);
				}
			} else {
				Log.e("TelephonyManager is null, unable to get IMEI, phone number and country code");
			}
			// Country code falls back from SIM to network to locale. For example, no SIM ISO and
			// no network ISO on a device with a Belgian locale gives "BE" from Locale.getCountry.
			if (Utils.isEmpty(Log.countryCode)) {
				// Get country code from language/region
				Log.countryCode = mPActivity.get().getResources().getConfiguration().locale.getCountry();
				Log.i("Country code from configuration is " + (Utils.isEmpty(Log.countryCode) ? "undefined" : Log.countryCode));
			}
			// Only the else branch derives phoneCountryCode, so the "fr" default leaves it as it
			// was.
			if (Utils.isEmpty(Log.countryCode)) {
				Log.w("No country code found on SIM card, network or configuration, using France by default");
				Log.countryCode = "fr";
			} else {
				Log.phoneCountryCode = Utils.getPhoneCountryCode(Log.countryCode);
			}

			mPLogin = preferences.getString("preference_login", null);
			mPPassword = preferences.getString("preference_password", null);

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				return;
			}

			mPActivity.get().applyLoadedPreferences(mPSavedUsePhoneNumber, mPPhoneNumber, mPLogin, mPPassword);
		}
	}

	@Override
	public void onClick(View v)
	{
		// On the reply button while called: stop the ringtone, choose direct dialing when the
		// caller has the audio flag and a valid number, else join a conference, then join the
		// session. When not called, only offline mode outside cart mode acts: without calling
		// ability and contacts it opens an offline whiteboard session if allowed; otherwise it
		// opens CallContactsActivity.
		int id = v.getId();
		if (id == R.id.reply)
		{
			if (mAnswerButton.isCalled()) {
				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
					mMediaPlayer.prepareAsync();
				}
				VisioClient.sInstance.useWhiteboard();
				if (mContact.getTwilio() && Utils.isPhoneNumberValid(mContact.getPhoneNumber())) {
					List<String> phones = new ArrayList<>();
					// The caller's number is normalized to international form before dialing,
					// whatever the app-wide setting.
					phones.add(Utils.fixPhoneNumber(mContact.getPhoneNumber(), true));
					AudioClient.sInstance.setPhoneNumbers(phones);
					AudioClient.sInstance.setCallAction(AudioClient.CALL_DIAL);
				} else {
					AudioClient.sInstance.setPhoneNumbers(null);
					AudioClient.sInstance.setCallAction(AudioClient.CALL_JOIN_CONFERENCE);
				}
				CameraActivity.sOfflineMode = false;
				if (WebClient.sInstance.shouldPutCoordsInImage() && !GpsManager.sInstance.isLocationEnabled()) {
					GpsManager.sInstance.setShouldJoinSession(true);
					// We'll start camera after location of user has been updated
					if (GpsManager.sInstance.registerLocationCallback(true)) {
						joinSession();
					}
				} else {
					joinSession();
				}
			} else if (Log.offlineMode && !Log.useCartMode){
				if (!mAnswerButton.canCall() && VisioClient.sInstance.getContacts().isEmpty()) {
					if (WebClient.sInstance.isOfflineUseWhiteboard()) {
						CameraActivity.sOfflineMode = true;
						WebClient.sInstance.setEmails(null);
						// Joins immediately when location is not wanted in offline mode, a call is
						// pending, or location is already on. Otherwise it waits for location, as
						// the called branch does.
						if ((!Log.useGpsInOfflineMode && !WebClient.sInstance.shouldPutCoordsInImage())
							|| VisioClient.sInstance.isCalled()
							|| GpsManager.sInstance.isLocationEnabled())
						{
							joinSession();
						} else {
							GpsManager.sInstance.setShouldJoinSession(true);
							// We'll start camera after location of user has been updated
							if (GpsManager.sInstance.registerLocationCallback(true)) {
								joinSession();
							}
						}
					}
				} else {
					mOtherActivity = true;
					Intent intent = new Intent(this, CallContactsActivity.class);
					intent.putExtra("canCall", mCanCall);
					startActivityForResult(intent, REQUEST_CALL_CONTACTS);
				}
			}
		} else if (id == R.id.menu) {
			NavigationView navigationView =findViewById(R.id.nav_view);
			if (navigationView != null) {
				Menu menu = navigationView.getMenu();
				if (menu != null) {
					// The gallery item is shown only when received files exist, checked each time
					// the drawer opens.
					File[] files = Log.listReceivedFiles();
					menu.findItem(R.id.menu_gallery).setVisible(files != null && files.length > 0);
				}
			}
			mDrawerLayout.openDrawer(Gravity.START);
		}
	}

	/**
	 * Called after a failed connect in phone-number mode. A valid number is stored as given and
	 * logs in again; anything else opens the login screen with no error.
	 */
	private void setPhoneNumber(String phone) {
		boolean validPhoneNumber = false;
		if (Utils.isPhoneNumberValid(phone)) {
			WebClient.sInstance.setPhoneNumber(phone);
			validPhoneNumber = true;
		}

		if (validPhoneNumber) {
			updatePhoneNumber();
			loginServer();
		} else {
			mLoginError = LoginActivity.LOGIN_ERROR_NONE;
			doShowLoginActivity();
		}
	}

	/**
	 * Saves the current mode, the web client's phone number and the saved login and password.
	 */
	void doSavePreferencesTask() {
		(new SavePreferencesTask(this, mSavedUsePhoneNumber, WebClient.sInstance.getPhoneNumber(), mSavedLogin, mSavedPassword)).execute();
	}

	/**
	 * Chooses the login mode from mSavedUsePhoneNumber and requires the matching value in the web
	 * client, or it logs an error and stops. Without a connection it checks connectivity, whose
	 * WEB_CHECK_CONNECTION reply performs the login, and saves preferences right away. With a
	 * connection it logs in at once.
	 */
	private void loginServer() {
		if (mSavedUsePhoneNumber && WebClient.sInstance.getPhoneNumber() != null) {
			WebClient.sInstance.setUsePhoneNumber(true);
		} else if (!mSavedUsePhoneNumber && WebClient.sInstance.getLogin() != null) {
			WebClient.sInstance.setUsePhoneNumber(false);
		} else {
			Log.e("Can't login with a phone number or a login!");
			return;
		}

		if (!WebClient.sInstance.isConnected()) {
			WebClient.sInstance.checkConnection(true);
			doSavePreferencesTask();
		} else {
			WebClient.sInstance.login();
		}
	}

	/**
	 * Shows the login label and hides the phone-number label, keeping the two exclusive. The
	 * default text appears when no login is set.
	 */
	private void updateLogin() {
		String name = WebClient.sInstance.getLogin();
		String message;
		if (name == null) {
			message = getString(R.string.login_default);
		} else {
			message = getString(R.string.login_display, name);
		}
		TextView tv = findViewById(R.id.login);
		tv.setVisibility(View.VISIBLE);
		tv.setText(message);
		tv = findViewById(R.id.phone_number);
		if (tv != null) {
			tv.setVisibility(View.GONE);
		}
	}

	private void updatePhoneNumber() {
		String message;
		if (WebClient.sInstance.getPhoneNumber() == null) {
			message = getString(R.string.phone_number_default);
		} else {
			String template = getString(R.string.your_phone_number);
			// Formats with the number only if the resource text has %s, so a text without it is
			// shown unchanged.
			if (template.contains("%s")) {
				message = getString(R.string.your_phone_number, WebClient.sInstance.getPhoneNumber());
			} else {
				message = template;
			}
		}
		TextView tv = findViewById(R.id.phone_number);
		tv.setVisibility(View.VISIBLE);
		tv.setText(message);
		tv = findViewById(R.id.login);
		if (tv != null) {
			tv.setVisibility(View.GONE);
		}
	}

	private String mPreviousLogin;

	/**
	 * Error code shown by LoginActivity. A successful login result resets it, and each failing
	 * path sets it before opening that screen.
	 */
	private int mLoginError = LoginActivity.LOGIN_ERROR_NONE;

	private ProgressDialog mProgressDialog;
	private WebDialog mWebDialog;

	/**
	 * Support suffix after two newlines: phone and email when both are set, phone alone when only
	 * it is set. It is empty whenever the phone is empty, even if an email exists.
	 */
	private String appendSupport() {
		String support = "";
		String phoneNumber = getString(R.string.support_phonenumber);
		String email = getString(R.string.support_email);
		if (!phoneNumber.isEmpty()) {
			if (!email.isEmpty()) {
				support = "\n\n" + getString(R.string.connection_error_phone_email, phoneNumber, email);
			} else {
				support = "\n\n" + getString(R.string.connection_error_phone, phoneNumber);
			}
		}
		return support;
	}

	/**
	 * Picks one of four states from the web status and the video client's connection-lost flag.
	 * Connecting: spinner, button hidden and disabled. Lost after connecting: error, button with
	 * mCanCall. Not connected: offline welcome with the button, or an error with a spinner, plus
	 * support contacts. Connected: call or plain message. A lost connection while connecting falls
	 * into the not-connected branch.
	 */
	private void updateMessage()
	{
		if (mMessageLabel == null) {
			return;
		}

		ProgressBar progress = findViewById(R.id.progress);
		String appName = getString(R.string.app_name);
		String message;
		mAnswerButton.setOfflineMode(Log.offlineMode);
		if (WebClient.sInstance.getStatus() == Messages.STATUS_CONNECTING && !VisioClient.sInstance.isConnectionLost()) {
			message = getString(R.string.connecting);
			if (message.contains("%s")) {
				message = getString(R.string.connecting, appName);
			}
			if (progress != null) {
				progress.setVisibility(View.VISIBLE);
			}
			mAnswerButton.setVisibility(View.GONE);
			mAnswerButton.setCanCall(false);
		} else if (VisioClient.sInstance.isConnectionLost() && WebClient.sInstance.getStatus() == Messages.STATUS_CONNECTED) {
			message = getString(mCanCall ? R.string.disconnection_error_call : R.string.disconnection_error);
			if (progress != null) {
				progress.setVisibility(View.GONE);
			}
			mAnswerButton.setCartMode(Log.useCartMode);
			mAnswerButton.setVisibility(View.VISIBLE);
			mAnswerButton.setCanCall(mCanCall);
		} else if (WebClient.sInstance.getStatus() != Messages.STATUS_CONNECTED) {
			mAnswerButton.setCartMode(false);
			if (Log.offlineMode) {
				message = getString(R.string.welcome_offline);
				if (progress != null) {
					progress.setVisibility(View.GONE);
				}
				mAnswerButton.setVisibility(View.VISIBLE);
			} else {
				message = getString(R.string.connection_error);
				if (progress != null) {
					progress.setVisibility(View.VISIBLE);
				}
				mAnswerButton.setVisibility(View.GONE);
			}
			message += appendSupport();
			mAnswerButton.setCanCall(false);
		} else {
			if (progress != null) {
				progress.setVisibility(View.GONE);
			}
			mAnswerButton.setCartMode(Log.useCartMode);
			mAnswerButton.setVisibility(View.VISIBLE);
			mAnswerButton.setCanCall(mCanCall);
			int messageId = mCanCall ? R.string.message_call : R.string.message;
			message = getString(messageId);
			if (message.contains("%s")) {
				message = getString(messageId, appName);
			}
		}
		mMessageLabel.setText(message);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	/**
	 * Sets mBackground before finishing, so onPause stops location and lowers client priority.
	 * onDestroy then sees isFinishing and tears down the singletons.
	 */
	private void quit()
	{
		mBackground = true;
		finish();
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Keeps the latest vector of each sensor type. When both give a rotation matrix, it logs
		// the roll, orientation[2], in degrees with the sign flipped. For example, -0.5 rad is
		// -28.6 degrees, which rounds to -29 and is logged as 29.
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			System.arraycopy(event.values, 0, mGravity, 0, 3);
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			System.arraycopy(event.values, 0, mGeoMagnetic, 0, 3);
			break;
		}
		float[] rotation = new float[16];
		float[] inclination = new float[16];
		if (SensorManager.getRotationMatrix(rotation, inclination, mGravity, mGeoMagnetic)) {
			float[] orientation = new float[3];
			SensorManager.getOrientation(rotation, orientation);
			float incl = orientation[2];
			Log.d("Inclination " + (-Math.round((float) (incl * 180.0 / Math.PI))));
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public void onGpsUnchanged()
	{
	}

	/**
	 * Connected Wi-Fi wins. Otherwise the first connected mobile network's subtype maps to 2G, 3G
	 * or 4G. An unknown subtype is logged and the scan continues, and with no match the result is
	 * 4G. Only a missing connectivity service gives 0.
	 */
	private int getNetworkConnectionType() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			Log.e("ConnectivityManager is null in getNetworkConnectionType()");
			return 0;
		}
		NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
				if (ni.isConnected()) {
					return NETWORK_TYPE_WIFI;
				}
			}
		}
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
				if (ni.isConnected()) {
					int subtype = ni.getSubtype();
		             switch (subtype) {
				        case TelephonyManager.NETWORK_TYPE_1xRTT:
		             	case TelephonyManager.NETWORK_TYPE_CDMA:
				        case TelephonyManager.NETWORK_TYPE_EDGE:
		                case TelephonyManager.NETWORK_TYPE_GPRS:
				        case TelephonyManager.NETWORK_TYPE_IDEN:
				            return NETWORK_TYPE_2G;
				
				        case TelephonyManager.NETWORK_TYPE_EHRPD:
				        case TelephonyManager.NETWORK_TYPE_EVDO_0:
				        case TelephonyManager.NETWORK_TYPE_EVDO_A:
				        case TelephonyManager.NETWORK_TYPE_EVDO_B:
		                case TelephonyManager.NETWORK_TYPE_HSPA:
				        case TelephonyManager.NETWORK_TYPE_UMTS:
				            return NETWORK_TYPE_3G;
				
				        case TelephonyManager.NETWORK_TYPE_HSDPA:
				        case TelephonyManager.NETWORK_TYPE_HSPAP:
		                case TelephonyManager.NETWORK_TYPE_HSUPA:
		                case TelephonyManager.NETWORK_TYPE_LTE:
		                    return NETWORK_TYPE_4G;
		
		                default:
		                	Log.w("Unknown mobule network type: " + subtype + ", returning 4G");
		                    break;
		            }
				}
			}
		}
		
		return NETWORK_TYPE_4G;
	}

	/**
	 * Uses the same search order, returning a lowercase name per subtype. Unknown subtypes let the
	 * scan continue, ending in "unknown".
	 */
	private String getNetworkConnectionTypeString() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			Log.e("ConnectivityManager is null in getNetworkConnectionTypeString()");
			return "unknown";
		}
		NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
				if (ni.isConnected()) {
					return "wifi";
				}
			}
		}
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
				if (ni.isConnected()) {
					switch (ni.getSubtype()) {
					case TelephonyManager.NETWORK_TYPE_1xRTT:
						return "1xrtt";
					case TelephonyManager.NETWORK_TYPE_CDMA:
						return "cdma";
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
						return "evdo_0";
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
						return "evdo_a";
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
						return "evdo_b";
					case TelephonyManager.NETWORK_TYPE_EHRPD:
						return "ehrpd";
					case TelephonyManager.NETWORK_TYPE_EDGE:
						return "edge";
					case TelephonyManager.NETWORK_TYPE_GPRS:
						return "gprs";
					case TelephonyManager.NETWORK_TYPE_HSDPA:
						return "hsdpa";
					case TelephonyManager.NETWORK_TYPE_HSPA:
						return "hspa";
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						return "hspap";
					case TelephonyManager.NETWORK_TYPE_HSUPA:
						return "hsupa";
					case TelephonyManager.NETWORK_TYPE_IDEN:
						return "iden";
					case TelephonyManager.NETWORK_TYPE_LTE:
						return "lte";
					case TelephonyManager.NETWORK_TYPE_UMTS:
						return "umts";
					default:
					}
				}
			}
		}
		return "unknown";
	}
	
	/**
	 * Counts any active network as available, whether or not it is connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			Log.e("ConnectivityManager is null in isNetworkAvailable()");
			return false;
		}
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	/**
	 * The percentage is level * 100 / scale, so level 45 on scale 200 gives 22 after integer
	 * division. Only changes are stored and reported. ACTION_BATTERY_CHANGED is sticky, so
	 * registering delivers the current level at once.
	 */
	private void registerBatteryCallback()
	{
		if (mBatteryReceiver != null) {
			return;
		}

		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

		mBatteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				int battery = level * 100 / scale;
				if (battery != mBattery) {
					mBattery = battery;
					Log.i("Battery: " + battery);
					WebClient.sInstance.deviceInformation("battery", String.valueOf(battery));
				}
			}
		};
		registerReceiver(mBatteryReceiver, filter);
	}

	private void unregisterBatteryCallback()
	{
		if (mBatteryReceiver == null) {
			return;
		}
		unregisterReceiver(mBatteryReceiver);
		mBatteryReceiver = null;
	}

	private void registerSignalCallback()
	{
		if (mPhoneStateListener != null) {
			return;
		}

		// Ignored while Wi-Fi is active, when the Wi-Fi receiver reports instead. From Android M
		// the 0 to 4 level maps to 0, 25, 50, 75 or 100. Older GSM readings scale the 0 to 31
		// range and map 99, meaning unknown, to 0; for example, 20 gives 2000 / 31 = 64. CDMA uses
		// the weaker of its dBm and Ec/Io scores.
		mPhoneStateListener = new PhoneStateListener() {
			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {
				if (isUsingWifi()) {
					// We don't use GSM signal if we are using WIFI
					return;
				}
				int signalPrev = mSignal;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// Level value between 0 and 4
					mSignal = Math.min(signalStrength.getLevel(), 4) * 25;
				} else {
					if (signalStrength.isGsm()) {
						int signal = signalStrength.getGsmSignalStrength();
						if (signal == 99) {
							mSignal = 0;
						} else {
							mSignal = signal * 100 / 31;
						}
					} else {
						int snr = signalStrength.getEvdoSnr();
						// EVDO takes the weaker of dBm scaled over 120 and SNR over 8. For
						// example, -90 dBm gives 25 and SNR 4 gives 50, so evdo is 25; a negative
						// SNR forces 0. When one family scores 0, the other is used.
						int evdo = Math.min((signalStrength.getEvdoDbm() + 120) * 100 / 120, snr >= 0 ? snr * 100 / 8 : 0);

						int cdmaDbm = signalStrength.getCdmaDbm();
						int cdmaEcio = signalStrength.getCdmaEcio();
						int cdmaSignal = Math.min((cdmaDbm + 120) * 100 / 120, (cdmaEcio + 160) * 100 / 160);

						if (evdo == 0) {
							mSignal = cdmaSignal;
						} else if (cdmaSignal == 0) {
							mSignal = evdo;
						} else {
							mSignal = Math.min(evdo, cdmaSignal);
						}
					}
				}
				// Only changed values are logged and sent, as with battery.
				if (signalPrev != mSignal) {
					Log.i("GSM signal strength: " + mSignal);
					WebClient.sInstance.deviceInformation("signal", String.valueOf(mSignal));
				}
			}
		};
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		} else {
			Log.e("Unable to get TelephonyManager in registerSignalCallback()");
		}
	}

	private void unregisterSignalCallback()
	{
		if (mPhoneStateListener == null) {
			return;
		}
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		} else {
			Log.e("Unable to get TelephonyManager in unregisterSignalCallback()");
		}
		mPhoneStateListener = null;
	}

	/**
	 * The Wi-Fi receiver maps RSSI to 0 to 99 with calculateSignalLevel(rssi, 100) and reports
	 * changes, sharing mSignal with the cellular listener. The phone-state receiver is paired with
	 * the ringer mode saved here, which unregisterBroadcastReceiver restores.
	 */
	protected void registerBroadcastReceiver() {
		if (mWifiBroadcastReceiver == null) {
			mWifiBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (isUsingWifi()) {
						WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
						if (wifiManager != null) {
							int signal = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 100);
							if (signal != mSignal) {
								Log.d("Wifi strength: " + signal);
								mSignal = signal;
								WebClient.sInstance.deviceInformation("signal", String.valueOf(mSignal));
							}
						}
					}
				}
			};

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
			intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
			intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

			registerReceiver(mWifiBroadcastReceiver, intentFilter);
		}

		if (mPhoneStateReceiver == null) {
			mPreviousRingerMode = ((AudioManager) getSystemService(AUDIO_SERVICE)).getRingerMode();
			mPhoneStateReceiver = new PhoneStateReceiver();
			registerReceiver(mPhoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		}
	}

	protected void unregisterBroadcastReceiver() {
		if (mWifiBroadcastReceiver != null) {
			unregisterReceiver(mWifiBroadcastReceiver);
			mWifiBroadcastReceiver = null;
		}

		if (mPhoneStateReceiver != null) {
			unregisterReceiver(mPhoneStateReceiver);
			// The ringer mode is restored once, and reset to -1 only after a successful restore.
			if (mPreviousRingerMode != -1) {
				AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				if (audioManager != null) {
					audioManager.setRingerMode(mPreviousRingerMode);
					mPreviousRingerMode = -1;
				}
			}
			mPhoneStateReceiver = null;
		}
	}
	
	/**
	 * True only when the active network is Wi-Fi. Both signal sources check it, so only one of
	 * them writes mSignal at a time.
	 */
	private boolean isUsingWifi() {
		boolean isWiFi = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			isWiFi = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
		}
		
		return isWiFi;
	}
}
