/*
 * Sends logins, device details, locations, e-mail requests and photo batches to the back office
 * over HTTP. Callers on any thread add action bundles to mActions, and the actions thread takes
 * them in processActions and runs the matching do* method. Each method builds a form that starts
 * with identity() and passes it to request. A batch is a directory from Log.getBatchDirectory that
 * holds photos, coordinate sidecars, comments and a type marker file; uploadBatches sends its
 * files and then its metadata. The polling thread runs connection checks and, once the client is
 * connected and logged in, fetches back-office commands and posts them to the handlers.
 */
package com.teldetor.mobile;

import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Singleton client of the back office. Public calls only queue action bundles, which one
 * background thread handles in order (file writes, requests and uploads). A second thread checks
 * the connection and polls the back office for its requests. Results reach the activities through
 * handlers that are held weakly.
 */
class WebClient {
    /**
     * Action codes go under the "action" key of a queued bundle and are dispatched by the switch
     * in processActions; an unknown code is skipped.
     */
    private static final int ACTION_LOGIN = 0;
    private static final int ACTION_DEVICE_INFORMATION = 1;
    private static final int ACTION_COORDINATES = 2;
    private static final int ACTION_ADD_PHOTO = 3;
    private static final int ACTION_ADD_COMMENTS = 4;
    private static final int ACTION_ADD_TYPE = 5;
    private static final int ACTION_UPLOAD_CURRENT_BATCH = 6;
    private static final int ACTION_UPLOAD_ALL_BATCHES = 7;
    private static final int ACTION_UPLOAD_BATCH = 8;
    private static final int ACTION_SEND_EMAIL = 9;
    /**
     * Batch type markers, first match wins. logs.txt is written by Log.uploadLogs.
     */
    private static final String[] BATCH_TYPES = {"whiteboard", "email", "photos", "logs"};
    /**
     * Written into a batch after a successful upload when Log.deleteSentFiles is off;
     * doUploadAllBatches skips any batch that has it.
     */
    private static final String SENT_MARKER = "sent.txt";
    /**
     * Milliseconds between attempts of a repeated connection check that keeps failing.
     */
    private static final int CHECK_RETRY_DELAY = 3000;

    /**
     * Created eagerly: Log.c uses it before WelcomeActivity creates it and after it releases it.
     */
    static WebClient sInstance = new WebClient();

    /**
     * Although the queue is concurrent, every access goes through its monitor, because
     * processActions waits on it and stop clears it.
     */
    private final ConcurrentLinkedQueue<Bundle> mActions = new ConcurrentLinkedQueue<>();
    /**
     * Used only to park the polling thread between passes and to wake it early from
     * checkConnection.
     */
    private final Object mPollLock = new Object();
    /**
     * Device details not yet acknowledged by the back office, guarded by its own monitor;
     * doSendDeviceInformation removes the entries it has sent.
     */
    private final HashMap<String, String> mDeviceInformation = new HashMap<>();
    private Thread mActionsThread;
    private Thread mPollThread;
    /**
     * Each handler setter replaces the whole reference; the reference itself is never null, only
     * its target.
     */
    private volatile WeakReference<Handler> mMainHandler = new WeakReference<>(null);
    private volatile WeakReference<Handler> mCurrentHandler = new WeakReference<>(null);
    private volatile String mEndpoint;
    /**
     * Pause of the polling thread between passes, in milliseconds.
     */
    private volatile int mSleep = 1000;
    private volatile boolean mCheckConnection;
    /**
     * Read by the polling thread after a failed ping, to decide between retrying and giving up.
     */
    private volatile boolean mCheckRepeat;
    private volatile boolean mConnected;
    /**
     * Set only by a successful doLogin and cleared by a failed login or by setConnected(false);
     * device, coordinates and polling traffic depend on it.
     */
    private volatile boolean mLoggedIn;
    private volatile int mStatus;
    private volatile boolean mUsePhoneNumber;
    private volatile String mPhoneNumber;
    private volatile String mLogin;
    private volatile String mPassword;
    private volatile boolean mOfflineUseWhiteboard;
    private volatile ArrayList<String> mEmails;
    private volatile String mEmailServer;
    private volatile String mEmailCode;
    private volatile int mEmailNoCode;
    private volatile ArrayList<String> mMultipointContacts;
    /**
     * Three states: null until it is first read from the file or set by a login, then true or
     * false.
     */
    private volatile Boolean mPutCoordsInImage;
    /**
     * Null until resetCurrentBatch runs; each batch action copies the id when it is queued, so a
     * reset does not move actions that are already waiting.
     */
    private volatile String mCurrentBatch;
    private volatile Location mLastLocation;
    /**
     * Set by each new location, cleared just before the coordinates request, and set again if that
     * request fails.
     */
    private volatile boolean mLocationPending;

    /**
     * The only instance is sInstance.
     */
    private WebClient() {
    }

    /**
     * Keeps the existing instance and its state; only restarts the polling thread.
     */
    static void createInstance() {
        // Does nothing when a polling thread is already running.
        sInstance.startPolling();
    }

    /**
     * Stops the polling and the queued work and drops the handlers. The instance stays, so the
     * crash path can still use it.
     */
    static void releaseInstance() {
        sInstance.stop();
    }

    void setInternalEndpoint(String endpoint) {
        // Adds the separator that request needs before the path: "base" becomes "base/", so
        // request("ping") goes to "base/ping". A null endpoint is stored as null, and request then
        // gives up.
        if (endpoint != null && !endpoint.endsWith("/")) {
            endpoint += "/";
        }
        mEndpoint = endpoint;
    }

    void setOfflineUseWhiteboard(boolean value) {
        mOfflineUseWhiteboard = value;
    }

    boolean isOfflineUseWhiteboard() {
        return mOfflineUseWhiteboard;
    }

    void setMainActivityHandler(Handler handler) {
        mMainHandler = new WeakReference<>(handler);
    }

    void setCurrentActivityHandler(Handler handler) {
        mCurrentHandler = new WeakReference<>(handler);
    }

    void setHighPriority(boolean value) {
        // Pause of the polling thread between passes: 1 s in front, 10 s in background.
        mSleep = (value) ? 1000 : 10000;
    }

    void setEmails(List<String> emails) {
        // The list is copied, so later changes by the caller do not change the recipients; null
        // and empty both mean there is no e-mail to send.
        mEmails = (emails != null) ? new ArrayList<>(emails) : null;
    }

    void setEmailServer(String emailServer) {
        mEmailServer = emailServer;
    }

    String getEmailServer() {
        return mEmailServer;
    }

    ArrayList<String> getMultipointContacts() {
        return mMultipointContacts;
    }

    boolean isConnected() {
        return mConnected;
    }

    void setConnected(boolean connected) {
        mConnected = connected;
        // Dropping the connection also drops the login, so polling, device details and coordinates
        // wait for the next doLogin.
        if (!connected) {
            mLoggedIn = false;
        }
    }

    void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    String getPhoneNumber() {
        return mPhoneNumber;
    }

    void setLogin(String login) {
        mLogin = login;
    }

    String getLogin() {
        return mLogin;
    }

    void setPassword(String password) {
        mPassword = password;
    }

    String getPassword() {
        return mPassword;
    }

    void setUsePhoneNumber(boolean value) {
        mUsePhoneNumber = value;
    }

    void setStatus(int status) {
        mStatus = status;
    }

    int getStatus() {
        return mStatus;
    }

    void setEmailCode(String code) {
        mEmailCode = code;
    }

    void setEmailNoCode(int noCode) {
        mEmailNoCode = noCode;
    }

    boolean mustSendEmail() {
        // The volatile field is read once, so the null check and the isEmpty call see the same
        // list.
        ArrayList<String> emails = mEmails;
        return emails != null && !emails.isEmpty();
    }

    void resetCurrentBatch() {
        // Batch bundles queued before the reset keep the previous id.
        mCurrentBatch = Utils.getNewBatchId();
    }

    String getCurrentBatch() {
        return mCurrentBatch;
    }

    /**
     * The last value the back office sent, kept in a file for the offline mode.
     */
    boolean shouldPutCoordsInImage() {
        // Read lazily from the file doLogin writes: content "1" gives true, and any other content
        // gives false.
        if (mPutCoordsInImage == null) {
            mPutCoordsInImage = "1".equals(Utils.getFileStringContent(Log.dataDirectory + "/put_coords_in_image.txt"));
        }
        return mPutCoordsInImage;
    }

    Location getLastLocation() {
        return mLastLocation;
    }

    /**
     * Checks in the background whether the back office answers and posts WEB_CHECK_CONNECTION. With repeat, the
     * check is retried until it succeeds.
     */
    void checkConnection(boolean repeat) {
        // Both flags are set before the wake-up, so the woken thread sees a pending check.
        mCheckRepeat = repeat;
        mCheckConnection = true;
        startPolling();
        synchronized (mPollLock) {
            // Cuts short the polling thread's current wait, so the check runs now instead of after
            // up to mSleep or CHECK_RETRY_DELAY.
            mPollLock.notifyAll();
        }
    }

    void login() {
        Bundle bundle = new Bundle();
        bundle.putInt("action", ACTION_LOGIN);
        addAction(bundle);
    }

    void deviceInformation(String key, String value) {
        // A null key or value is dropped without queueing anything.
        if (key == null || value == null) {
            return;
        }
        synchronized (mDeviceInformation) {
            // A newer value for the same key replaces one that has not been sent yet.
            mDeviceInformation.put(key, value);
        }
        // Queued only when logged in; otherwise the values stay in the map, and doLogin sends them
        // after the next successful login.
        sendDeviceInformation();
    }

    void deviceInformation(Map<String, String> information) {
        if (information == null) {
            return;
        }
        synchronized (mDeviceInformation) {
            for (Map.Entry<String, String> entry : information.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    mDeviceInformation.put(entry.getKey(), entry.getValue());
                }
            }
        }
        sendDeviceInformation();
    }

    void sendCoordinates(Location location) {
        if (location == null) {
            return;
        }
        mLastLocation = location;
        // The location is marked pending even when not logged in, so doLogin's call to
        // doSendCoordinates sends it later.
        mLocationPending = true;
        if (mLoggedIn) {
            Bundle bundle = new Bundle();
            bundle.putInt("action", ACTION_COORDINATES);
            addAction(bundle);
        }
    }

    /**
     * Queued with the recipients known now. Returns false when there is nobody to send to.
     */
    boolean sendRtmpLinkByEmail() {
        if (!mustSendEmail()) {
            return false;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("action", ACTION_SEND_EMAIL);
        // The recipients are joined with commas now; later calls to setEmails do not change this
        // request.
        bundle.putString("emails", Utils.join(mEmails, ","));
        bundle.putString("email_server", mEmailServer);
        addAction(bundle);
        return true;
    }

    void addPhotoToCurrentBatch(byte[] data) {
        // The batch id is copied when the photo is queued, not when it is written.
        Bundle bundle = newBatchAction(ACTION_ADD_PHOTO);
        bundle.putByteArray("data", data);
        // Coordinates are the last known location at queue time; without one, doAddPhoto writes no
        // sidecar and no EXIF GPS tags.
        Location location = mLastLocation;
        if (location != null) {
            bundle.putDouble("lat", location.getLatitude());
            bundle.putDouble("long", location.getLongitude());
            bundle.putLong("time", location.getTime());
        }
        addAction(bundle);
    }

    void addCommentsToCurrentBatch(String comments) {
        Bundle bundle = newBatchAction(ACTION_ADD_COMMENTS);
        bundle.putString("comments", comments);
        addAction(bundle);
    }

    /**
     * Offline whiteboard photos wait for the next call; the others are e-mail or plain photo
     * batches. The marker keeps the recipients and the code for a later upload.
     */
    void addTypeTextFileToCurrentBatch() {
        Bundle bundle = newBatchAction(ACTION_ADD_TYPE);
        String type = "photos";
        // E-mail wins over whiteboard: offline with the whiteboard on but recipients set, the type
        // is "email".
        if (mustSendEmail()) {
            type = "email";
        } else if (CameraActivity.sOfflineMode && mOfflineUseWhiteboard) {
            type = "whiteboard";
        }
        bundle.putString("type", type);
        StringBuilder info = new StringBuilder();
        // The info is a form-encoded string read back by batchForm; with no recipients, server or
        // code it is "emails=&email_server=&code=&no_code=0".
        info.append("emails=").append(mustSendEmail() ? Uri.encode(Utils.join(mEmails, ",")) : "");
        info.append("&email_server=").append(mEmailServer != null ? Uri.encode(mEmailServer) : "");
        info.append("&code=").append(mEmailCode != null ? Uri.encode(mEmailCode) : "");
        info.append("&no_code=").append(mEmailNoCode);
        bundle.putString("info", info.toString());
        addAction(bundle);
    }

    void uploadCurrentBatch() {
        // The single actions thread keeps queue order, so this runs after the photo, comment and
        // type actions queued before it for the same batch.
        addAction(newBatchAction(ACTION_UPLOAD_CURRENT_BATCH));
    }

    void uploadAllBatches() {
        Bundle bundle = new Bundle();
        bundle.putInt("action", ACTION_UPLOAD_ALL_BATCHES);
        addAction(bundle);
    }

    /**
     * Returns true only when the upload is queued: connected and the batch exists.
     */
    boolean uploadBatch(String batchId) {
        // The batch list is checked on the caller's thread, so a missing or unknown id is refused
        // without queueing.
        ArrayList<String> batches = Log.listBatches();
        if (!mConnected || batchId == null || batches == null || !batches.contains(batchId)) {
            return false;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("action", ACTION_UPLOAD_BATCH);
        bundle.putString("batch", batchId);
        addAction(bundle);
        return true;
    }

    /**
     * When no batch has been started, mCurrentBatch is null, and batchDirectory logs and skips the
     * action.
     */
    private Bundle newBatchAction(int action) {
        Bundle bundle = new Bundle();
        bundle.putInt("action", action);
        bundle.putString("batch", mCurrentBatch);
        return bundle;
    }

    private void sendDeviceInformation() {
        if (mLoggedIn) {
            Bundle bundle = new Bundle();
            bundle.putInt("action", ACTION_DEVICE_INFORMATION);
            addAction(bundle);
        }
    }

    /**
     * Synchronized with stop, so at most one polling thread is referenced at a time.
     */
    private synchronized void startPolling() {
        if (mPollThread != null) {
            return;
        }
        mPollThread = new Thread("WebClient polling thread") {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    boolean retry = false;
                    if (mCheckConnection) {
                        // The empty form makes request send a GET; any JSON answer counts as a
                        // connection.
                        boolean connection = request("ping", "", null) != null;
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("connection", connection);
                        sendMessage(mMainHandler, Messages.WEB_CHECK_CONNECTION, bundle);
                        // A one-shot check ends after one attempt whatever its result, while a
                        // repeated check ends only when the ping succeeds.
                        if (connection || !mCheckRepeat) {
                            mCheckConnection = false;
                        } else {
                            retry = true;
                        }
                    } else if (mConnected && mLoggedIn) {
                        poll();
                    }
                    try {
                        // A check asked for meanwhile runs at once; checkConnection also wakes it.
                        synchronized (mPollLock) {
                            // Skips the wait when a check was asked for during this pass; a failed
                            // repeated check waits CHECK_RETRY_DELAY instead of mSleep.
                            if (retry || !mCheckConnection) {
                                mPollLock.wait(retry ? CHECK_RETRY_DELAY : mSleep);
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt from stop ends the thread here.
                        return;
                    }
                }
            }
        };
        mPollThread.start();
    }

    private synchronized void stop() {
        if (mPollThread != null) {
            // The thread stops at its next wait or loop test; clearing the field lets startPolling
            // start a new one.
            mPollThread.interrupt();
            mPollThread = null;
        }
        mCheckConnection = false;
        synchronized (mActions) {
            // Actions not yet taken are dropped, and the lock keeps addAction from adding one in
            // the middle.
            mActions.clear();
            if (mActionsThread != null) {
                // A new actions thread is created by the next addAction.
                mActionsThread.interrupt();
                mActionsThread = null;
            }
        }
        // Until new handlers are set, results and progress are posted nowhere.
        setMainActivityHandler(null);
        setCurrentActivityHandler(null);
    }

    /**
     * Posts the back office's requests: WEB_DISPLAY goes to the screen in front, the others to the hub.
     */
    private void poll() {
        // The answer is expected to be a JSON object holding a "commands" array of objects, each
        // with an int "what".
        JSONObject answer = request("poll", identity(), null);
        JSONArray commands = (answer != null) ? answer.optJSONArray("commands") : null;
        if (commands == null) {
            return;
        }
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.optJSONObject(i);
            if (command == null) {
                continue;
            }
            // A missing "what" reads as 0 and goes through the same checks.
            int what = command.optInt("what");
            Bundle bundle = new Bundle();
            if (what == Messages.WEB_DISPLAY) {
                bundle.putString("url", command.optString("url", ""));
                sendMessage(mCurrentHandler, what, bundle);
            } else if (what == Messages.WEB_SEND_COORDINATES || what == Messages.WEB_ERROR || what == Messages.WEB_DEVICE_INFORMATION) {
                if (what == Messages.WEB_ERROR) {
                    bundle.putString("error", command.optString("error", ""));
                }
                sendMessage(mMainHandler, what, bundle);
            } else {
                // Commands of any other kind are logged and skipped.
                Log.w("Back-office request " + what + " not processed");
            }
        }
    }

    private void addAction(Bundle bundle) {
        synchronized (mActions) {
            mActions.add(bundle);
            // Wakes processActions if it is waiting on an empty queue.
            mActions.notifyAll();
            // Started lazily, so the crash path works before createInstance and after release.
            if (mActionsThread == null) {
                mActionsThread = new Thread("WebClient actions thread") {
                    @Override
                    public void run() {
                        while (!isInterrupted()) {
                            // Returns false only when interrupted while waiting, which ends the
                            // thread after stop.
                            if (!WebClient.this.processActions()) {
                                break;
                            }
                        }
                    }
                };
                mActionsThread.start();
            }
        }
    }

    /**
     * Handles one action per call. Returns false only when interrupted while waiting.
     */
    private boolean processActions() {
        Bundle bundle;
        try {
            synchronized (mActions) {
                // The loop guards against wake-ups that find the queue still empty.
                while (mActions.isEmpty()) {
                    mActions.wait();
                }
                // The bundle is taken under the lock, so it is never null at this point.
                bundle = mActions.poll();
            }
        } catch (InterruptedException e) {
            return false;
        }
        // Null for actions that carry no batch, such as login.
        String batchId = bundle.getString("batch");
        switch (bundle.getInt("action")) {
            case ACTION_LOGIN:
                doLogin();
                break;
            case ACTION_DEVICE_INFORMATION:
                doSendDeviceInformation();
                break;
            case ACTION_COORDINATES:
                doSendCoordinates();
                break;
            case ACTION_ADD_PHOTO:
                doAddPhoto(batchId, bundle);
                break;
            case ACTION_ADD_COMMENTS:
                String comments = bundle.getString("comments");
                String directory = batchDirectory(batchId);
                // Empty comments write no file.
                if (directory != null && comments != null && !comments.isEmpty()) {
                    Utils.putFileStringContent(directory + "/comments.txt", comments);
                }
                break;
            case ACTION_ADD_TYPE:
                directory = batchDirectory(batchId);
                if (directory != null) {
                    // The marker file is named after the type, such as "email.txt", and holds the
                    // info string that batchForm reads at upload time.
                    Utils.putFileStringContent(directory + "/" + bundle.getString("type") + ".txt", bundle.getString("info"));
                }
                break;
            case ACTION_UPLOAD_CURRENT_BATCH:
                ArrayList<String> batches = Log.listBatches();
                // A batch that is no longer listed, for example one already deleted, is skipped
                // without a message.
                if (batchId == null || batches == null || !batches.contains(batchId)) {
                    break;
                }
                directory = Log.getBatchDirectory(batchId);
                String[] files = new File(directory).list(new Utils.ImageAndLogsFilter());
                if (files == null || files.length == 0) {
                    Log.i("Nothing to upload in batch " + batchId);
                } else if (new File(directory + "/whiteboard.txt").exists()) {
                    Log.i("Keeping whiteboard batch " + batchId + " for the next call");
                } else if (!mConnected) {
                    // The batch stays on disk, and the next doUploadAllBatches picks it up.
                    Log.i("Not connected, batch " + batchId + " will be uploaded later");
                } else {
                    uploadBatches(Arrays.asList(batchId), mMainHandler);
                }
                break;
            case ACTION_UPLOAD_ALL_BATCHES:
                doUploadAllBatches();
                break;
            case ACTION_UPLOAD_BATCH:
                // Logs sent from the Debug screen report to it; other uploads to the hub.
                boolean logs = new File(Log.getBatchDirectory(batchId) + "/logs.txt").exists();
                uploadBatches(Arrays.asList(batchId), logs ? mCurrentHandler : mMainHandler);
                // The application is ended only after this upload has been tried, so the logs go
                // first.
                if (Log.criticalErrorReceived && Log.application != null) {
                    Log.application.terminateApplication();
                }
                break;
            case ACTION_SEND_EMAIL:
                String form = identity() + "&emails=" + Uri.encode(bundle.getString("emails"))
                        + "&email_server=" + encode(bundle.getString("email_server"));
                // A failure is only logged; the e-mail is not queued again.
                if (request("email", form, null) == null) {
                    Log.e("Unable to send the stream link by e-mail");
                }
                break;
            default:
                break;
        }
        return true;
    }

    private String batchDirectory(String batchId) {
        if (batchId == null) {
            Log.e("No current batch");
            return null;
        }
        return Log.getBatchDirectory(batchId);
    }

    private void doLogin() {
        StringBuilder form = new StringBuilder();
        // Gives a form such as
        // "use_phone_number=1&phone=…&imei=…&country_code=…&app_name=…&app_version=…".
        form.append("use_phone_number=").append(mUsePhoneNumber ? 1 : 0);
        if (mUsePhoneNumber) {
            form.append("&phone=").append(encode(mPhoneNumber));
        } else {
            form.append("&login=").append(encode(mLogin)).append("&password=").append(encode(mPassword));
        }
        form.append("&imei=").append(encode(Log.imei));
        form.append("&country_code=").append(encode(Log.countryCode));
        form.append("&phone_country_code=").append(encode(Log.phoneCountryCode));
        form.append("&app_name=").append(encode(Log.appName));
        form.append("&app_version=").append(encode(Log.packageVersion));
        JSONObject answer = request("login", form.toString(), null);
        Bundle bundle = new Bundle();
        // Cleared before the answer is read, so any failure leaves the client logged out.
        mLoggedIn = false;
        if (answer == null) {
            bundle.putBoolean("result", false);
            bundle.putString("error", "Unable to reach the back office");
        } else if (!answer.optBoolean("result")) {
            bundle.putBoolean("result", false);
            bundle.putString("error", answer.optString("error"));
        } else {
            if (mUsePhoneNumber) {
                // The video server credentials come from the back office.
                mLogin = answer.optString("login", null);
                mPassword = answer.optString("password", null);
            } else if (!answer.isNull("phone_number")) {
                // In login-and-password mode, the back office may send the phone number, which is
                // stored in the form fixPhoneNumber gives it.
                mPhoneNumber = Utils.fixPhoneNumber(answer.optString("phone_number"), Log.useInternationalPhoneNumber);
            }
            ArrayList<String> contacts = new ArrayList<>();
            JSONArray array = answer.optJSONArray("multipoint_contacts");
            for (int i = 0; array != null && i < array.length(); i++) {
                contacts.add(array.optString(i));
            }
            // Replaced by a new list, empty when the answer has no "multipoint_contacts".
            mMultipointContacts = contacts;
            mPutCoordsInImage = answer.optBoolean("put_coords_in_image");
            // Also written to a file, so shouldPutCoordsInImage still knows the value in offline
            // mode.
            Utils.putFileStringContent(Log.dataDirectory + "/put_coords_in_image.txt", mPutCoordsInImage ? "1" : "0");
            // Falls back to AUDIO_NONE when the answer has no "audio_type".
            AudioClient.sInstance.setAudioType(answer.optInt("audio_type", AudioClient.AUDIO_NONE));
            bundle.putBoolean("result", true);
            bundle.putString("server_host", answer.optString("server_host"));
            bundle.putInt("server_port", answer.optInt("server_port"));
            // Only keys present with a non-null value go into the bundle, so the receiver can tell
            // a missing key from an empty one.
            for (String key : new String[]{"twilio_auth_url", "twilio_conference_url", "twilio_phone_number", "expert_phone_number"}) {
                if (!answer.isNull(key)) {
                    bundle.putString(key, answer.optString(key));
                }
            }
            mLoggedIn = true;
        }
        // The result message goes out before the follow-up requests; on success the stored device
        // details and any pending location are sent right after.
        sendMessage(mMainHandler, Messages.WEB_LOGIN, bundle);
        if (mLoggedIn) {
            doSendDeviceInformation();
            doSendCoordinates();
        }
    }

    private void doSendDeviceInformation() {
        HashMap<String, String> information;
        synchronized (mDeviceInformation) {
            // The map is copied under the lock, so the network request runs without holding it.
            information = new HashMap<>(mDeviceInformation);
        }
        if (!mLoggedIn || information.isEmpty()) {
            return;
        }
        StringBuilder form = new StringBuilder(identity());
        for (Map.Entry<String, String> entry : information.entrySet()) {
            form.append('&').append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(entry.getValue()));
        }
        if (request("device", form.toString(), null) != null) {
            // Values changed meanwhile stay cached for the next send.
            synchronized (mDeviceInformation) {
                for (Map.Entry<String, String> entry : information.entrySet()) {
                    // An entry is removed only if it still holds the value that was sent:
                    // "battery"="50" sent, then changed to "40" meanwhile, stays for the next
                    // send.
                    if (entry.getValue().equals(mDeviceInformation.get(entry.getKey()))) {
                        mDeviceInformation.remove(entry.getKey());
                    }
                }
            }
        }
    }

    private void doSendCoordinates() {
        Location location = mLastLocation;
        if (!mLoggedIn || !mLocationPending || location == null) {
            return;
        }
        // Cleared before the request, so a location that arrives during it marks itself pending
        // again; a failure sets the flag back.
        mLocationPending = false;
        String form = identity() + "&lat=" + location.getLatitude() + "&long=" + location.getLongitude()
                + "&accuracy=" + location.getAccuracy() + "&time=" + location.getTime()
                + "&provider=" + encode(location.getProvider());
        if (request("coordinates", form, null) == null) {
            mLocationPending = true;
        }
    }

    /**
     * Writes the photo with a coordinates sidecar and EXIF GPS tags when a location is known.
     */
    private void doAddPhoto(String batchId, Bundle bundle) {
        String directory = batchDirectory(batchId);
        byte[] data = bundle.getByteArray("data");
        if (directory == null || data == null) {
            return;
        }
        // Named after the current time in milliseconds; if "1000.jpg" exists, "1001.jpg" is tried
        // next, and so on.
        long name = System.currentTimeMillis();
        File file = new File(directory + "/" + name + ".jpg");
        while (file.exists()) {
            file = new File(directory + "/" + (++name) + ".jpg");
        }
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(data);
            outputStream.close();
            // Only bundles that had a location at queue time get the sidecar and the EXIF tags.
            if (bundle.containsKey("lat")) {
                double latitude = bundle.getDouble("lat");
                double longitude = bundle.getDouble("long");
                // The sidecar "<photo>.jpg.txt" is what uploadBatches sends as the photo's coords
                // parameter.
                Utils.putFileStringContent(file.getPath() + ".txt", "lat=" + latitude + "&long=" + longitude + "&time=" + bundle.getLong("time"));
                ExifInterface exif = new ExifInterface(file.getPath());
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, Utils.degreesToDMS(latitude));
                // The hemisphere letters come from the sign of each coordinate: negative latitude
                // gives S, negative longitude gives W.
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, Utils.degreesToDMS(longitude));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude < 0 ? "W" : "E");
                exif.saveAttributes();
            }
        } catch (IOException e) {
            Log.e("Unable to write photo " + file);
            Log.e(e);
        }
    }

    private void doUploadAllBatches() {
        ArrayList<String> batches = Log.listBatches();
        // Nothing is done when not connected, so unsent batches stay on disk.
        if (batches == null || !mConnected) {
            return;
        }
        ArrayList<String> toUpload = new ArrayList<>();
        for (String batchId : batches) {
            String directory = Log.getBatchDirectory(batchId);
            // Whiteboard batches are skipped only while the whiteboard setting is on; with it off,
            // they upload like any other batch.
            if (mOfflineUseWhiteboard && new File(directory + "/whiteboard.txt").exists()) {
                continue;
            }
            if (new File(directory + "/" + SENT_MARKER).exists()) {
                continue;
            }
            String[] files = new File(directory).list(new Utils.ImageAndLogsFilter());
            if (files == null || files.length == 0) {
                Log.i("Deleting empty batch " + batchId);
                // A batch with no uploadable files is deleted rather than uploaded.
                Log.deleteBatch(batchId);
                continue;
            }
            toUpload.add(batchId);
        }
        if (!toUpload.isEmpty()) {
            // All batches go in one call, so the handler sees one progress sequence and one
            // result.
            uploadBatches(toUpload, mMainHandler);
        }
    }

    /**
     * Uploads each file, then the batch's metadata. Progress counts each file as its length plus
     * one and each batch's metadata as one: first (0,total), then the amounts, last
     * (total,total), then VISIO_PICTURE_TAKEN.
     */
    private void uploadBatches(List<String> batchIds, WeakReference<Handler> handler) {
        // Each file list is built once and reused in the sending loop, so the total matches the
        // files that are sent.
        HashMap<String, String[]> files = new HashMap<>();
        int total = 0;
        for (String batchId : batchIds) {
            String directory = Log.getBatchDirectory(batchId);
            String[] list = new File(directory).list(new Utils.ImageAndLogsFilter());
            if (list == null) {
                list = new String[0];
            }
            // Sorted so the files are sent in name order.
            Arrays.sort(list);
            files.put(batchId, list);
            for (String file : list) {
                // The extra 1 makes empty files count: files of 1000 and 0 bytes add 1001 + 1, and
                // the metadata brings the total to 1003.
                total += new File(directory + "/" + file).length() + 1;
            }
            total++;
        }
        // DebugActivity reads a maximum of 100 as "no progress received yet".
        if (total == 100) {
            total++;
        }
        int progress = 0;
        boolean result = true;
        sendProgress(handler, 0, total);
        for (String batchId : batchIds) {
            String directory = Log.getBatchDirectory(batchId);
            String[] list = files.get(batchId);
            boolean sent = true;
            for (String file : list) {
                String path = directory + "/" + file;
                byte[] content = Utils.getFileContent(path);
                String query = "?batch=" + Uri.encode(batchId) + "&name=" + Uri.encode(file)
                        + "&md5=" + encode(Utils.md5(content)) + "&coords=" + encode(Utils.getFileStringContent(path + ".txt"));
                // A file that can't be read, or a failed request, stops the batch before its
                // metadata is sent.
                if (content == null || request("upload" + query, null, content) == null) {
                    sent = false;
                    break;
                }
                progress += content.length + 1;
                sendProgress(handler, progress, total);
            }
            if (sent) {
                // The metadata request goes out only when every file went through.
                sent = request("batch", batchForm(batchId, directory, list.length), null) != null;
            }
            if (!sent) {
                Log.e("Unable to upload batch " + batchId);
                result = false;
                // The first failing batch ends the whole upload; it and any later batches stay on
                // disk without a sent marker.
                break;
            }
            Log.i("Batch " + batchId + " uploaded");
            // A sent batch is either deleted or marked with SENT_MARKER, so doUploadAllBatches
            // does not send it twice.
            if (Log.deleteSentFiles) {
                Log.deleteBatch(batchId);
            } else {
                Utils.putFileStringContent(directory + "/" + SENT_MARKER, "sent");
            }
        }
        // The final progress goes out even after a failure, so the receiver can close its progress
        // display.
        sendProgress(handler, total, total);
        Bundle bundle = new Bundle();
        bundle.putBoolean("result", result);
        // The overall result always goes to the main handler, whatever handler received the
        // progress.
        sendMessage(mMainHandler, Messages.VISIO_PICTURE_TAKEN, bundle);
    }

    private String batchForm(String batchId, String directory, int count) {
        StringBuilder form = new StringBuilder(identity());
        form.append("&batch=").append(Uri.encode(batchId)).append("&files=").append(count);
        // The first marker in BATCH_TYPES order wins: a batch with both email.txt and photos.txt
        // is sent as type=email.
        for (String type : BATCH_TYPES) {
            String info = Utils.getFileStringContent(directory + "/" + type + ".txt");
            if (info != null) {
                form.append("&type=").append(type);
                // The marker's content is already form-encoded, except logs.txt.
                form.append('&').append(info.contains("=") ? info : "info=" + Uri.encode(info));
                break;
            }
        }
        return form.toString();
    }

    private String identity() {
        // Missing values give empty fields, for example "login=&phone=…&imei=…".
        return "login=" + encode(mLogin) + "&phone=" + encode(mPhoneNumber) + "&imei=" + encode(Log.imei);
    }

    private static String encode(String value) {
        // Null becomes an empty string, so each form key is always present.
        return value == null ? "" : Uri.encode(value);
    }

    /**
     * Sends a form (POST), raw content (POST) or nothing (GET) and returns the JSON answer, or
     * null on any failure.
     */
    private JSONObject request(String path, String form, byte[] content) {
        // The endpoint is read once, so a change made during the request does not mix two values.
        String endpoint = mEndpoint;
        if (endpoint == null) {
            Log.e("No back-office endpoint");
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = Utils.getUrlConnection(new URL(endpoint + path));
            if (connection == null) {
                return null;
            }
            // 10 s to connect and 30 s to read; a timeout ends as an IOException, and the method
            // returns null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            // Raw content takes precedence over a form; an empty or null form with no content
            // sends no body.
            byte[] body = (content != null) ? content : (form != null && !form.isEmpty()) ? form.getBytes("UTF-8") : null;
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", content != null ? "application/octet-stream" : "application/x-www-form-urlencoded");
                // The length is known in advance, so the body is streamed with that fixed length.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(body);
                outputStream.close();
            }
            int responseCode = connection.getResponseCode();
            // Any status other than 200 is treated as a failure.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.w("Got error code " + responseCode + " from back office for " + path);
                return null;
            }
            InputStream inputStream = connection.getInputStream();
            byte[] answer = Utils.bytesFromInputStream(inputStream);
            inputStream.close();
            // The answer must parse as a JSON object; anything else raises JSONException, and the
            // method returns null.
            return (answer == null) ? null : new JSONObject(new String(answer, "UTF-8"));
        } catch (IOException | JSONException e) {
            Log.w("Back-office request " + path + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                // The connection is disconnected on every path, including failures.
                connection.disconnect();
            }
        }
    }

    private void sendProgress(WeakReference<Handler> handler, int progress, int total) {
        Bundle bundle = new Bundle();
        bundle.putInt("progress", progress);
        bundle.putInt("total", total);
        sendMessage(handler, Messages.VISIO_PROGRESS, bundle);
    }

    private void sendMessage(WeakReference<Handler> reference, int what, Bundle bundle) {
        // Messages to a handler that has been garbage-collected or cleared are dropped.
        Handler handler = reference.get();
        if (handler != null) {
            Message message = handler.obtainMessage(what);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }
}
