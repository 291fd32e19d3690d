/*
 * Runs the landscape call screen of a video session: it shows the local camera preview and up to
 * four remote video views, lays them out as one fullscreen view plus thumbnails or as a grid, and
 * drives photo capture and upload. Control arrives as clicks and long clicks on its views and as
 * messages that VisioClient, WebClient and AudioClient post to mHandler, all of which
 * handleMessage processes on the thread that built the handler. Photos are taken live through
 * VisioClient.photo, or, when offline photos are queued, sent one at a time from mPhotosQueue,
 * with VISIO_PROGRESS messages advancing the queue. onResume registers the handler and listeners
 * and reopens the camera after a pause, and onPause closes the camera and sets mProximityHack so
 * onResume knows to set it up again. Static flags shared with other code decide hang-up
 * visibility, offline mode and whether the sent video starts fullscreen.
 */
package com.teldetor.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The activity is its own click, long-click, handler and GPS listener, so one instance receives
 * both UI events and background messages; its GPS callbacks do nothing.
 */
public class CameraActivity extends AppCompatActivity
    implements View.OnClickListener,
    View.OnLongClickListener,
    Handler.Callback,
    GpsManager.Listener {
    /**
     * Request code for CaptureActivity, which is started on VISIO_SEND_IMAGE; onActivityResult
     * hangs up when that screen returns RESULT_SEND_BATCH.
     */
    public static final int REQUEST_CAPTURE = 3;
    /**
     * onActivityResult only logs this request code, and no activity in this class is started with
     * it.
     */
    public static final int REQUEST_PHOTOS = 4;

    /**
     * Points to the running activity from onCreate until onDestroy, which then replaces it with a
     * reference to a fresh instance created with new rather than with null.
     */
    public static WeakReference<com.teldetor.mobile.CameraActivity> sInstance = new WeakReference<>(new com.teldetor.mobile.CameraActivity());

    /**
     * Read only in onCreate: when it is false and the app is not offline, the hang-up button is
     * hidden instead of getting its long-click listener. setCanHangUp sets it.
     */
    static boolean sCanHangUp = true;
    /**
     * Set by switchCamera and read by getDefaultFullscreenVideo, where true makes the input view
     * fullscreen unless the front camera is in use.
     */
    static boolean sSentVideoFullscreen = false;

    /**
     * Offline mode makes the input view the default fullscreen view, keeps the hang-up button with
     * a cross icon, and skips building the offline photo queue in onCreate.
     */
    static boolean sOfflineMode = false;

    /**
     * Set by onPause so that onResume gives the input holder back to CameraWrapper and sets the
     * camera up again; each input surface callback clears it, so onResume skips that setup once a
     * surface event has occurred.
     */
    private boolean mProximityHack = false;

    /**
     * Screen size in pixels, read on the first layout pass only; -1 means it has not been measured
     * yet.
     */
    private int mScreenWidth = -1;
    private int mScreenHeight = -1;

    private SurfaceHolder mInputHolder;
    private ImageButton mHangUpButton;
    private CameraPhotoButton mPhotoButton;
    private ImageButton mGalleryButton;
    private CheckBox mFlashButton;
    private CheckBox mSwitchCameraButton;
    private CheckBox mSpeakerButton;

    private CroppedView mInputView;
    private CroppedView[] mOutputViews;
    private SurfaceView[] mOutputSurfaceViews;

    /**
     * Set when VISIO_UNCALL or VISIO_SESSION_CLOSED arrives; the hang-up watchdog forces a
     * disconnect only while this is still false.
     */
    private boolean mUncalled = false;

    private WebDialog mWebDialog;
    private ProgressDialog mProgressDialog;
    private Handler mHandler;
    private HeadsetReceiver mHeadsetReceiver;
    /**
     * Offline photos waiting to be sent. The head is sent but is removed only once an upload
     * reports completion, and a non-empty queue keeps the photo button in its waiting state.
     */
    private ArrayList<Log.PhotoDetails> mPhotosQueue = new ArrayList<>();
    /**
     * True while audio is running, which is when the speaker toggle may be shown; only the audio
     * listener's messages change it, through handleMessage.
     */
    private boolean mShowSpeaker = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Publishes this activity through sInstance for the rest of its life.
        sInstance = new WeakReference<>(this);

        Utils.setScreenLandscapeOrientation(this, Log.useReverseLandscapeScreenOrientation);

        // A new activity starts with no uncall received, so a later hang-up watchdog is able to
        // act.
        mUncalled = false;
        // The handler takes handleMessage as its callback and runs on the thread calling onCreate;
        // onResume hands it to WebClient and VisioClient.
        mHandler = new Handler(this);
        mHeadsetReceiver = new HeadsetReceiver();

        setContentView(R.layout.activity_camera);

        Window window = getWindow();
        if (window != null) {
            // Fullscreen.
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Keep screen on.
            window.setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        mHangUpButton = findViewById(R.id.hangup);
        if (mHangUpButton != null) {
            if (sCanHangUp || sOfflineMode) {
                mHangUpButton.setOnLongClickListener(this);
            } else {
                mHangUpButton.setVisibility(View.GONE);
            }
            // The icon is a cross in offline mode and a hang-up symbol otherwise, and it is set
            // even when the button is hidden.
            Drawable drawable = getResources().getDrawable(sOfflineMode ? R.drawable.button_camera_cross : R.drawable.button_camera_hangup);
            mHangUpButton.setBackgroundDrawable(drawable);
        }
        mSpeakerButton = findViewById(R.id.speaker);
        if (mSpeakerButton != null) {
            mSpeakerButton.setOnClickListener(this);
            // Hidden until MESSAGE_SHOW_SPEAKER reports audio started.
            mSpeakerButton.setVisibility(View.GONE);
        }
        mPhotoButton = findViewById(R.id.photo);
        if (mPhotoButton != null) {
            mPhotoButton.setOnClickListener(this);
            // Starts out not waiting; createOfflinePhotosQueue switches it on when photos are
            // queued.
            mPhotoButton.setWaiting(false);
        }
        mGalleryButton = findViewById(R.id.gallery);
        if (mGalleryButton != null) {
            mGalleryButton.setOnClickListener(this);
            // The gallery stays hidden until a MESSAGE_SHOW_PHOTOS message arrives, and it never
            // appears in cart mode.
            mGalleryButton.setVisibility(View.GONE);
        }
        mSwitchCameraButton = findViewById(R.id.switch_camera);
        if (mSwitchCameraButton != null) {
            mSwitchCameraButton.setOnClickListener(this);
            mSwitchCameraButton.setVisibility(View.GONE);
            // The checked state mirrors whether the current camera faces front; the button is
            // shown only after surfaceCreated finds more than one camera.
            mSwitchCameraButton.setChecked(isFrontCameraUsed());
        }
        mFlashButton = findViewById(R.id.flash);
        if (mFlashButton != null) {
            mFlashButton.setOnClickListener(this);
            // surfaceCreated and switchCamera show it only when the active camera supports flash.
            mFlashButton.setVisibility(View.GONE);
        }

        mInputView = findViewById(R.id.input_view);
        if (mInputView != null) {
            // Long click on the input view toggles it fullscreen; a plain click takes a photo only
            // when Log.useClickOnScreenPhoto is set.
            mInputView.setOnClickListener(this);
            mInputView.setOnLongClickListener(this);
        }
        SurfaceView inputSurface = findViewById(R.id.input_surface);
        if (inputSurface != null) {
            mInputHolder = inputSurface.getHolder();
            mInputHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            mInputHolder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    mProximityHack = false;
                    // The holder goes to CameraWrapper before setupCamera, so the preview has its
                    // target. The flash and switch buttons are then shown according to whether
                    // setup worked and what the camera supports.
                    CameraWrapper.sInstance.setSurfaceHolder(mInputHolder);
                    boolean success = VisioClient.sInstance.setupCamera();
                    mFlashButton.setVisibility((success && CameraWrapper.sInstance.getCameraInfo().flashSupported) ? View.VISIBLE : View.GONE);
                    if (Log.useCameraSwitch && !Log.useCartMode) {
                        // Switching is offered only with camera switch enabled, outside cart mode,
                        // after a successful setup and with at least two cameras.
                        mSwitchCameraButton.setVisibility((!success || CameraWrapper.sInstance.getCamerasNumber() <= 1) ? View.GONE : View.VISIBLE);
                    }
                    Log.d("Surface created input");
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    mProximityHack = false;
                    Log.d("Surface changed input " + width + "x" + height);
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    mProximityHack = false;
                    // The camera is stopped and released when its preview surface goes away.
                    VisioClient.sInstance.stopCamera();
                    VisioClient.sInstance.releaseCamera();
                    Log.d("Surface destroyed input");
                }
            });
        }

        // There are four output slots. Ids are looked up by name, output_view1 to output_view4 and
        // output_surface1 to output_surface4, so a layout without one of them leaves that entry
        // null and it gets no listener or callback.
        mOutputViews = new CroppedView[4];
        mOutputSurfaceViews = new SurfaceView[4];
        for (int pos = 0 ; pos < 4 ; pos++) {
            mOutputViews[pos] = findViewById(getResources().getIdentifier("output_view" + (pos + 1), "id", getPackageName()));
            mOutputSurfaceViews[pos] = findViewById(getResources().getIdentifier("output_surface" + (pos + 1), "id", getPackageName()));
            if (mOutputViews[pos] != null) {
                mOutputViews[pos].setOnClickListener(this);
                mOutputViews[pos].setOnLongClickListener(this);
            }
            if (mOutputSurfaceViews[pos] != null) {
                // Each surface gets its own callback carrying its slot index, so the codec for
                // that slot is attached and detached along with the surface.
                mOutputSurfaceViews[pos].getHolder().addCallback(new OutputSurfaceCallback(pos));
            }
        }

        // Picks the starting fullscreen view before anything is sized; onResume computes the sizes
        // later.
        updateFullscreenVideos(getDefaultFullscreenVideo());

        AudioClient.setActivityVoiceVolume(this);

        // Offline photos are queued for whiteboard upload only when the app is not offline and
        // WebClient reports isOfflineUseWhiteboard.
        if (!sOfflineMode && WebClient.sInstance.isOfflineUseWhiteboard()) {
            createOfflinePhotosQueue();
        }

        // Audio callbacks only post MESSAGE_SHOW_SPEAKER/MESSAGE_HIDE_SPEAKER; the handler was
        // created in onCreate, so the speaker button is updated from handleMessage. The null check
        // drops callbacks after onDestroy cleared mHandler.
        AudioClient.sInstance.setListener(new AudioClient.Listener() {
            @Override
            public void onStarted() {
                Log.d("Audio started");
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(Messages.MESSAGE_SHOW_SPEAKER);
                }
            }

            @Override
            public void onStopped() {
                Log.d("Audio stopped");
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(Messages.MESSAGE_HIDE_SPEAKER);
                }
            }
        });
    }

    /**
     * Appends each photo that Log lists to the queue without clearing earlier entries, and marks
     * the photo button waiting when anything is queued; a null list leaves everything unchanged.
     */
    void createOfflinePhotosQueue() {
        ArrayList<Log.PhotoDetails> photos = Log.listOfflinePhotosToSendUsingWhiteboard();
        if (photos == null) {
            return;
        }
        for (Log.PhotoDetails photo : photos) {
            Log.i("Processing photo " + photo);
            mPhotosQueue.add(photo);
        }
        if (mPhotoButton != null && !mPhotosQueue.isEmpty()) {
            mPhotoButton.setWaiting(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera background thread starts before any camera setup below, and the handler is
        // registered with WebClient and VisioClient so their messages reach handleMessage while
        // the screen is visible.
        Utils.setCurrentActivity(this);
        CameraWrapper.sInstance.startBackgroundThread();
        mHeadsetReceiver.register(this);
        GpsManager.sInstance.setListener(this);
        updateSurfacesPositionsAndSizes();
        updateSpeakerIcon();
        // updateSpeakerIcon has just copied AudioClient's speaker state into the toggle, and this
        // call pushes that state back, so the toggle and the audio output agree.
        AudioClient.sInstance.setSpeakerEnabled(mSpeakerButton.isChecked());
        WebClient.sInstance.setCurrentActivityHandler(mHandler);
        VisioClient.sInstance.setHandler(mHandler);
        // The camera is set up here only after a pause; on first launch surfaceCreated does it.
        if (!mProximityHack) {
            return;
        }
        CameraWrapper.sInstance.setSurfaceHolder(mInputHolder);
        VisioClient.sInstance.setupCamera();
        mProximityHack = false;
    }

    @Override
    protected void onPause() {
        // The camera closes before its background thread stops, and the flag set next tells
        // onResume to reopen it.
        CameraWrapper.sInstance.closeCamera();
        CameraWrapper.sInstance.stopBackgroundThread();
        mHeadsetReceiver.unregister(this);
        mProximityHack = true;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        sInstance = new WeakReference<>(new com.teldetor.mobile.CameraActivity());

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        mHandler = null;
        // Dropping the speaker button makes updateSpeakerIcon return at once from here on.
        mSpeakerButton = null;
        mShowSpeaker = false;

        Log.i("CameraActivity destroyed");
    }

    @Override
    public void onBackPressed() {
        // Back is ignored on this screen.
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // In cart mode either volume key takes a photo on key down and the event is consumed, so
        // the volume does not change; key-up events and other keys fall through to the default
        // handling.
        if (Log.useCartMode) {
            int action = event.getAction();
            int keyCode = event.getKeyCode();
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                    && action == KeyEvent.ACTION_DOWN) {
                photo(0);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Messages that arrive while the activity is finishing have no effect and are reported as
        // not handled.
        if (isFinishing()) {
            return false;
        }

        Bundle data;
        String url;
        int action;

        switch (message.what) {
            case Messages.VISIO_SEND_IMAGE:
                data = message.getData();
                // The image bytes under the key data go unchanged to CaptureActivity, and
                // onActivityResult checks its result.
                byte[] byteArray = data.getByteArray("data");
                Intent intent = new Intent(this, CaptureActivity.class);
                intent.putExtra("data", byteArray);
                startActivityForResult(intent, REQUEST_CAPTURE);
                return true;

            case Messages.WEB_DISPLAY:
                url = message.getData().getString("url");
                // Any open web dialog is dismissed first, so a missing or empty url just closes it
                // without opening another.
                if (mWebDialog != null) {
                    mWebDialog.dismiss();
                }
                if (url != null && url.length() > 0) {
                    mWebDialog = new WebDialog(this);
                    mWebDialog.setUrl(url);
                    mWebDialog.show();
                }
                return true;

            // Actions VISIO_SET_CAMERA_PARAMETERS and VISIO_SEND_IMAGE are deliberately ignored;
            // unknown ones are logged.
            case Messages.VISIO_RESPONSE:
                data = message.getData();
                action = data.getInt("action");
                switch (action) {
                    // Joining the MCU starts audio, and joining a session hands VisioClient's
                    // session id to audio as a string.
                    case Messages.VISIO_JOIN_MCU:
                        AudioClient.sInstance.start();
                        break;
                    case Messages.VISIO_JOIN:
                        String sessionId = String.valueOf(VisioClient.sInstance.getSessionId());
                        AudioClient.sInstance.setSessionId(sessionId);
                        break;
                    case Messages.VISIO_UNCALL:
                        Log.i("Received VISIO_UNCALL in CameraActivity");
                        // Setting this makes the pending MESSAGE_HANGUP_TIMEOUT watchdog do
                        // nothing.
                        mUncalled = true;
                        break;
                    case Messages.VISIO_SET_CAMERA_PARAMETERS:
                    case Messages.VISIO_SEND_IMAGE:
                        break;
                    default:
                        Log.w("VISIO_RESPONSE " + action + " not processed in CameraActivity");
                        break;
                }
                return true;

            case Messages.MESSAGE_SHOW_SPEAKER:
                // AudioClient started, allow to update speaker icon.
                mShowSpeaker = true;
                updateSpeakerIcon();
                return true;

            case Messages.MESSAGE_HIDE_SPEAKER:
                // AudioClient stopped, don't offer the speaker.
                mShowSpeaker = false;
                updateSpeakerIcon();
                return true;

            case Messages.MESSAGE_SHOW_PHOTOS:
                if (!Log.useCartMode) {
                    mGalleryButton.setVisibility(View.VISIBLE);
                }
                return true;

            case Messages.VISIO_UPDATE_VIDEO_PREVIEWS:
                // Video usage has changed. A view the user made fullscreen by long click stays
                // fullscreen while its slot is in use; otherwise the default choice applies, and
                // then every view is resized.
                updateFullscreenVideos(getManuallyFullscreenVideo());
                updateSurfacesPositionsAndSizes();
                return true;

            case Messages.VISIO_PHOTO:
                data = message.getData();
                // This is a remote photo request carrying a whiteboard id; photo ignores it while
                // a capture or upload is running.
                photo(data.getInt("wbId"));
                return true;

            case Messages.VISIO_PICTURE_TAKEN:
                data = message.getData();
                boolean success = data.getBoolean("result");
                // Ends the taking-photo spinner; a failed result is shown as an autofocus timeout.
                hideProgressDialog();
                if (!success) {
                    Toast.makeText(this, R.string.autofocus_timeout, Toast.LENGTH_LONG).show();
                }
                return true;

            case Messages.VISIO_ZOOM:
                data = message.getData();
                int zoom = data.getInt("zoom");
                VisioClient.sInstance.zoom(zoom);
                return true;

            case Messages.VISIO_RESET:
                VisioClient.sInstance.cameraReset();
                return true;

            case Messages.VISIO_FLASH:
                // Remote flash and camera-switch requests write the resulting state into the check
                // boxes, because no click toggled them.
                mFlashButton.setChecked(toggleFlash());
                return true;

            case Messages.VISIO_SWITCH_CAMERA:
                mSwitchCameraButton.setChecked(switchCamera());
                return true;

            case Messages.VISIO_DISCONNECTED:
                // On a lost connection WebClient is marked disconnected and asked to check the
                // connection again, and audio stops, but the activity stays open.
                WebClient.sInstance.setConnected(false);
                WebClient.sInstance.checkConnection(false);
                AudioClient.sInstance.stop();
                return true;

            case Messages.VISIO_SESSION_CLOSED:
                // When the server closes the session, mUncalled disarms any pending watchdog and
                // the activity finishes with RESULT_OK.
                mUncalled = true;
                AudioClient.sInstance.stop();
                setResult(Activity.RESULT_OK);
                finish();
                return true;

            case Messages.MESSAGE_HANGUP_TIMEOUT:
                // No uncall confirmation received in time.
                if (!mUncalled) {
                    VisioClient.sInstance.disconnect(true);
                    VisioClient.sInstance.destroy();
                }
                return true;

            // Upload progress from VisioClient. Without a dialog, a positive total starts sending
            // and opens the bar; a total of 0 or less stops sending. With a dialog, a fresh start
            // (size 0, total > 0) rebuilds it with the new max, replacing the "taking photo"
            // spinner. When size reaches total, an empty queue ends the upload; otherwise the
            // queued head counts as sent only if at least its recorded size went out. It is then
            // deleted and dropped, and the next head (or the same one again) is sent with wbId -1;
            // once the last one is dropped, the upload ends.
            case Messages.VISIO_PROGRESS:
                data = message.getData();
                int size = data.getInt("progress");
                int total = data.getInt("total");
                if (mProgressDialog != null) {
                    // Example: with the spinner from photo(0) open, progress 0 of 52000 replaces
                    // it with a horizontal bar whose maximum is 52000.
                    if (size == 0 && total > 0) {
                        hideProgressDialog();
                        showProgressDialog(total);
                    } else if (total == size) {
                        if (mPhotosQueue.isEmpty()) {
                            // End of sending photo to the server.
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                            VisioClient.sInstance.stopSendingPhotos();
                        } else if (total > 0) {
                            Log.PhotoDetails photo = mPhotosQueue.get(0);
                            // Example: a queued photo recorded as 52000 bytes counts as sent once
                            // progress reaches 52000. If the transfer finished at 51000, the photo
                            // stays at the head and the else branch below sends it again.
                            if (size >= photo.size) {
                                Log.i("Same file size " + photo.size + " of " + photo);
                                File file = new File(photo.filename);
                                if (!file.delete()) {
                                    Log.e("Unable to delete " + photo);
                                }
                                mPhotosQueue.remove(0);
                                if (mPhotoButton != null) {
                                    mPhotoButton.setWaiting(!mPhotosQueue.isEmpty());
                                }
                            }
                            if (mPhotosQueue.isEmpty()) {
                                // End of sending photo to the server.
                                hideProgressDialog();
                                VisioClient.sInstance.stopSendingPhotos();
                            } else {
                                sendOfflinePhotoUsingWhiteboard(-1);
                            }
                        }
                    } else {
                        // Progress.
                        mProgressDialog.setProgress(size);
                    }
                } else {
                    // Example: progress 0 of 0 with no dialog open stops sending in VisioClient
                    // and shows nothing.
                    if (total > 0) {
                        VisioClient.sInstance.startSendingPhotos();
                        showProgressDialog(total);
                    } else {
                        VisioClient.sInstance.stopSendingPhotos();
                    }
                }
                return true;

            default:
                // Returning false lets the Handler fall back to its own handleMessage for unknown
                // codes.
                Log.w("Message " + message.what + " not processed in CameraActivity");
                return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CAPTURE:
                // Sending the batch from the capture screen hangs up.
                if (resultCode == CaptureActivity.RESULT_SEND_BATCH) {
                    uncall();
                }
                return;
            case REQUEST_PHOTOS:
                Log.i("REQUEST_PHOTOS");
                return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are only logged on this screen.
        Log.w("onRequestPermissionsResult in CameraActivity");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity itself are hit-tested against each view's own rectangle,
        // and when the finger lifts the first view hit gets a click. The input view is tested
        // before the outputs, and the null check keeps the first output in slot order.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                int x = (int) event.getX();
                int y = (int) event.getY();

                CroppedView view = null;
                if (mInputView.isInside(x, y)) {
                    view = mInputView;
                }
                for (int pos = 0 ; pos < 4 ; pos++) {
                    if (mOutputViews[pos].isInside(x, y) && view == null) {
                        view = mOutputViews[pos];
                    }
                }

                if (view != null) {
                    // When overlapping, only pick one (the first).
                    view.performClick();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View view) {
        if (view == mPhotoButton) {
            photo(0);
        } else if (view == mSwitchCameraButton) {
            // Unlike the remote VISIO_FLASH and VISIO_SWITCH_CAMERA messages, these clicks do not
            // write the result back to the check box, which has already toggled itself.
            switchCamera();
        } else if (view == mFlashButton) {
            toggleFlash();
        } else if (view == mSpeakerButton) {
            // The speaker check box has already toggled, so its new checked state is what gets
            // applied.
            AudioClient.sInstance.setSpeakerEnabled(mSpeakerButton.isChecked());
        } else if (view == mGalleryButton) {
            Intent intent = new Intent(this, GalleryActivity.class);
            startActivity(intent);
        } else {
            // Views left over here are the input and output video views, reached directly or
            // through onTouchEvent.
            if (Log.useClickOnScreenPhoto) {
                photo(0);
            }
        }
    }

    /**
     * Asks the server to uncall and arms a 10000 ms (10 s) watchdog message
     * MESSAGE_HANGUP_TIMEOUT. Returns true so the hang-up long click counts as consumed.
     */
    public boolean uncall() {
        VisioClient.sInstance.uncall(false);
        // The watchdog does nothing if VISIO_UNCALL or VISIO_SESSION_CLOSED sets mUncalled before
        // it fires after 10 seconds.
        mHandler.sendEmptyMessageDelayed(Messages.MESSAGE_HANGUP_TIMEOUT, 10000L);
        return true;
    }

    @Override
    public boolean onLongClick(View view) {
        if (view == mHangUpButton) {
            // When an email batch is pending, hanging up deletes the current batch before the
            // uncall.
            if (WebClient.sInstance.mustSendEmail()) {
                Log.deleteBatch(WebClient.sInstance.getCurrentBatch());
                Log.i("Click on hang up button, deleting current batch " + WebClient.sInstance.getCurrentBatch());
            }
            return uncall();
        } else if (view == mInputView) {
            // Long click toggles the view. One that is not fullscreen becomes the single manually
            // chosen fullscreen view, and one that is fullscreen loses the manual flag and the
            // default choice is restored.
            boolean manual = mInputView.isFullscreen();
            updateManuallyVideos(mInputView, !manual);
            updateFullscreenVideos(manual ? getDefaultFullscreenVideo() : mInputView);
            updateSurfacesPositionsAndSizes();
            return true;
        } else {
            // Output views toggle the same way; any other view falls through to the warning and is
            // not consumed.
            for (int pos = 0 ; pos < 4 ; pos++) {
                if (view == mOutputViews[pos]) {
                    boolean manual = mOutputViews[pos].isFullscreen();
                    updateManuallyVideos(mOutputViews[pos], !manual);
                    updateFullscreenVideos(manual ? getDefaultFullscreenVideo() : mOutputViews[pos]);
                    updateSurfacesPositionsAndSizes();
                    return true;
                }
            }
        }
        Log.w("No button");
        return false;
    }

    /**
     * Creates the dialog only if none is open, as non-cancelable, and otherwise restyles the open
     * one. Total 0 gives an indeterminate spinner with the taking-photo text, and any other total
     * gives a horizontal bar with the sending text and that maximum.
     */
    public void showProgressDialog(int total) {
        Log.d("showProgressDialog");
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.setProgressStyle(total == 0 ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setIndeterminate(total == 0);
        mProgressDialog.setMessage(getString(total == 0 ? R.string.taking_photo : R.string.sending_photo));
        mProgressDialog.setMax(total);
        mProgressDialog.show();
    }

    /**
     * Dismisses and forgets the dialog; VISIO_PROGRESS takes a null dialog to mean no progress bar
     * is showing.
     */
    public void hideProgressDialog() {
        Log.d("hideProgressDialog");
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Sends the head of the queue without removing it; removal happens only when VISIO_PROGRESS
     * reports the upload complete. Always returns true, including for an empty queue or an
     * unreadable file, in which case nothing is sent.
     */
    public boolean sendOfflinePhotoUsingWhiteboard(int wbId) {
        if (mPhotosQueue.isEmpty()) {
            return true;
        }
        Log.PhotoDetails photo = mPhotosQueue.get(0);
        byte[] content = Utils.getFileContent(photo.filename);
        if (content != null) {
            if (WebClient.sInstance.shouldPutCoordsInImage()) {
                // Coordinates sit beside the photo in a file with the same name plus .txt, holding
                // name=value pairs joined by &. Only lat, long and time are read, and a pair
                // without exactly one = is skipped; example: lat=1.5&long=2.5 gives latitude 1.5,
                // longitude 2.5 and a null time.
                byte[] coords = Utils.getFileContent(photo.filename + ".txt");
                if (coords != null) {
                    try {
                        String[] args = new String(coords, "UTF-8").split("&");
                        // No way to know order.
                        String latitude = null;
                        String longitude = null;
                        String dateTime = null;
                        for (String arg : args) {
                            String[] splits = arg.split("=");
                            if (splits.length == 2) {
                                String name = splits[0];
                                String value = splits[1];
                                switch (name) {
                                    case "lat":
                                        latitude = value;
                                        break;
                                    case "long":
                                        longitude = value;
                                        break;
                                    case "time":
                                        dateTime = value;
                                        break;
                                }
                            }
                        }
                        // Missing keys are passed as null. A null result keeps the original bytes,
                        // and a non-null one also updates photo.size, which the VISIO_PROGRESS
                        // completion check compares against.
                        byte[] result = Utils.writeCoordinatesToImage(this, content, latitude, longitude, dateTime);
                        if (result != null) {
                            content = result;
                            // Just in case the size has changed.
                            photo.size = content.length;
                        }
                    } catch(UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The head stays in the queue after this call; VISIO_PROGRESS decides when it is sent
            // and removed.
            VisioClient.sInstance.sendImageByWhiteboard(content, wbId);
        }
        return true;
    }

    /**
     * Returns false and does nothing while VisioClient is already taking or sending photos. With
     * an empty queue it opens the spinner and asks VisioClient for a live photo, closing the
     * spinner again if the request is refused; otherwise the queued head is sent with this
     * whiteboard id instead of taking a new picture.
     */
    public boolean photo(int wbId) {
        if (VisioClient.sInstance.isTakingOrSendingPhotos()) {
            return false;
        }
        if (mPhotosQueue.isEmpty()) {
            showProgressDialog(0);
            if (!VisioClient.sInstance.photo(wbId)) {
                hideProgressDialog();
                return false;
            }
            return true;
        }
        return sendOfflinePhotoUsingWhiteboard(wbId);
    }

    /**
     * Flips the flash on the active camera and returns the new state. Without camera info or flash
     * support nothing changes and false is returned, which unchecks the button in VISIO_FLASH.
     */
    protected boolean toggleFlash() {
        CameraWrapper.CameraInfo cameraInfo = CameraWrapper.sInstance.getCameraInfo();
        boolean on = false;
        if (cameraInfo != null && cameraInfo.flashSupported) {
            on = !CameraWrapper.sInstance.getFlash();
            CameraWrapper.sInstance.setFlash(on);
        }
        return on;
    }

    /**
     * Picks the first camera whose id differs from the current one and returns whether it has
     * location CAMERA_LOCATION_FRONT, the value isFrontCameraUsed treats as front. With one
     * camera or fewer nothing changes and false is returned.
     */
    protected boolean switchCamera() {
        int camerasNumber = CameraWrapper.sInstance.getCamerasNumber();
        if (camerasNumber <= 1) {
            return false;
        }
        String currentCameraId = CameraWrapper.sInstance.getCameraId();
        boolean front = false;
        String usedCameraId = null;
        CameraWrapper.CameraInfo cameraInfo = null;
        for (int pos = 0 ; pos < camerasNumber && usedCameraId == null ; pos++) {
            cameraInfo = CameraWrapper.sInstance.getCameraInfo(pos);
            if (cameraInfo != null && !cameraInfo.id.equals(currentCameraId)) {
                usedCameraId = cameraInfo.id;
                if (cameraInfo.location == CameraWrapper.CAMERA_LOCATION_FRONT) {
                    front = true;
                    break;
                }
            }
        }
        if (usedCameraId == null) {
            // No other camera could be read, so nothing is switched and true is returned.
            return true;
        }

        // getMaxVideos is queried only outside cart mode.
        int max = Log.useCartMode ? 0 : VisioClientNative.sInstance.getMaxVideos();
        // True for a camera with location CAMERA_LOCATION_BACK, or whenever max is 0, which is
        // always the case in cart mode.
        sSentVideoFullscreen = cameraInfo.location == CameraWrapper.CAMERA_LOCATION_BACK || max == 0;

        // The old camera closes before the id changes so that setupCamera opens the new one.
        // Layout is then redone because sSentVideoFullscreen can change which view is fullscreen
        // by default.
        CameraWrapper.sInstance.closeCamera();
        CameraWrapper.sInstance.setCameraId(usedCameraId);
        VisioClient.sInstance.setupCamera();
        updateFullscreenVideos(getDefaultFullscreenVideo());
        updateSurfacesPositionsAndSizes();

        // The flash button follows the new camera's flash support.
        mFlashButton.setVisibility(cameraInfo.flashSupported ? View.VISIBLE : View.GONE);

        return front;
    }

    /**
     * Returns false when no camera info is available.
     */
    protected boolean isFrontCameraUsed() {
        CameraWrapper.CameraInfo cameraInfo = CameraWrapper.sInstance.getCameraInfo();
        return cameraInfo != null && cameraInfo.location == CameraWrapper.CAMERA_LOCATION_FRONT;
    }

    /**
     * Takes effect at the next onCreate, the only place sCanHangUp is read.
     */
    public static void setCanHangUp(boolean value) {
        sCanHangUp = value;
    }

    /**
     * Syncs the toggle's checked state with AudioClient and shows the toggle only while
     * mShowSpeaker is true; after onDestroy it returns at once because the button is null.
     */
    public void updateSpeakerIcon() {
        if (mSpeakerButton == null) {
            return;
        }
        mSpeakerButton.setChecked(AudioClient.sInstance.isSpeakerEnabled());
        mSpeakerButton.setVisibility(mShowSpeaker ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onGpsUnchanged() {
    }

    @Override
    public void onGpsEnabled(boolean isGpsEnabled) {
    }

    /**
     * Leaves at most one view flagged as manually chosen: the given view gets the value of
     * manually and every other view is cleared, so passing false clears them all.
     */
    private void updateManuallyVideos(CroppedView manuallyView, boolean manually) {
        if (mInputView != null) {
            mInputView.setManually(manuallyView == mInputView && manually);
        }
        for (int pos = 0 ; pos < 4 ; pos++) {
            if (mOutputViews[pos] != null) {
                mOutputViews[pos].setManually(manuallyView == mOutputViews[pos] && manually);
            }
        }
    }

    /**
     * Marks the given view fullscreen and clears the flag on the others, and an output keeps the
     * flag only while its slot is in use. With null, a lone used output is still made fullscreen;
     * example: usedCount 1 with slot 2 used makes output 2 fullscreen.
     */
    private void updateFullscreenVideos(CroppedView fullscreenView) {
        if (mInputView != null) {
            mInputView.setFullscreen(fullscreenView == mInputView);
        }
        VideoCodec videoCodec = VisioClient.sInstance.getVideoCodec();
        int usedCount = videoCodec.getUsedVideoCount();
        for (int pos = 0 ; pos < 4 ; pos++) {
            boolean used = videoCodec.isUsed(pos);
            if (mOutputViews[pos] != null) {
                // Keep the output fullscreen when the only one.
                mOutputViews[pos].setFullscreen(used && (fullscreenView == mOutputViews[pos] || (fullscreenView == null && usedCount == 1)));
            }
        }
    }

    /**
     * Prefers a view the user made fullscreen by long click, so a change in videos does not
     * override that choice. The input view is checked first, then used outputs in slot order, and
     * otherwise the default applies.
     */
    private CroppedView getManuallyFullscreenVideo() {
        // If the input view is fullscreen and manually.
        if (mInputView.isFullscreen() && mInputView.isManually()) {
            return mInputView;
        }

        // If one output view is fullscreen and manually (used in any case).
        VideoCodec videoCodec = VisioClient.sInstance.getVideoCodec();
        for (int pos = 0 ; pos < 4 ; pos++) {
            if (mOutputViews[pos] != null && videoCodec.isUsed(pos) && mOutputViews[pos].isFullscreen() && mOutputViews[pos].isManually()) {
                return mOutputViews[pos];
            }
        }

        return getDefaultFullscreenVideo();
    }

    /**
     * Returns the view to show fullscreen by default: the input view when its
     * video is sent fullscreen from a non-front camera or when offline,
     * otherwise the only used output view, or null.
     */
    private CroppedView getDefaultFullscreenVideo() {
        if ((sSentVideoFullscreen && !isFrontCameraUsed()) || sOfflineMode) {
            return mInputView;
        }
        // If only one output video is used, return it as fullscreen.
        VideoCodec videoCodec = VisioClient.sInstance.getVideoCodec();
        if (videoCodec.getUsedVideoCount() == 1) {
            // getFirstUsedPos can report -1, and then null is returned.
            int pos = videoCodec.getFirstUsedPos();
            if (pos > -1) {
                return mOutputViews[pos];
            }
        }
        return null;
    }

    /**
     * Computes a pixel rectangle for the input view and each output view and writes it into the
     * view's RelativeLayout parameters and original rectangle. The screen splits into a right
     * column of thumbnails a quarter of the screen height tall and a left fullscreen area. When
     * nothing is fullscreen and 0, 2, 3 or 4 outputs are used, the outputs tile the fullscreen
     * area instead.
     */
    private void updateSurfacesPositionsAndSizes() {
        if (mScreenWidth == -1) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            mScreenWidth = metrics.widthPixels;
            mScreenHeight = metrics.heightPixels;
        }

        VideoCodec videoCodec = VisioClient.sInstance.getVideoCodec();
        int usedCount = videoCodec.getUsedVideoCount();

        int width = 4;
        int height = 3;
        if (videoCodec.getParametersInput() != null) {
            width = videoCodec.getParametersInput().getWidth();
            height = videoCodec.getParametersInput().getHeight();
        }
        // defaultRatio comes from the codec's input parameters and falls back to 4:3. It sizes the
        // thumbnails, the fullscreen area and every output view, while the input view's content
        // uses the camera's own ratio.
        float defaultRatio = (float) width / height;

        // The first call, the parameters might not be set, return a default ratio anyway.
        float usedRatio = CameraWrapper.sInstance.getVideoAspectRatio();
        if (usedRatio == 0f) {
            usedRatio = defaultRatio;
        }

        mInputView.setVideoRatio(usedRatio);

        // Thumbnails are a quarter of the screen height on the right side,
        // the rest of the width is used by the fullscreen area.
        int margin = mScreenHeight / 4;

        // Example: a 1920x1080 screen with 640x480 input gives a ratio of 1.333, a margin of 270
        // and 360x270 thumbnails, leaving a fullscreen area 1560 wide and about 1170 tall.
        int thumbWidth = (int) (margin * defaultRatio);
        int thumbHeight = margin;

        int fullscreenWidth = mScreenWidth - thumbWidth;
        int fullscreenHeight = (int) (fullscreenWidth / defaultRatio);

        int nextPosition = 0;
        int thumbPosition = 0;

        boolean visible = mInputView.isVisible();
        int inputWidth = 0;
        int inputHeight = 0;
        int inputX = 0;
        int inputY = 0;
        if (mInputView.isFullscreen()) {
            // With no outputs in use, a fullscreen input simply fills its parent.
            if (usedCount == 0) {
                inputWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                inputHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                inputWidth = fullscreenWidth;
                inputHeight = fullscreenHeight;
            }
        } else {
            inputWidth = thumbWidth;
            inputHeight = thumbHeight;
            // A non-fullscreen input takes the bottom thumbnail slot of the right column.
            inputX = mScreenWidth - thumbWidth;
            inputY = mScreenHeight - margin;
        }
        RelativeLayout.LayoutParams inputParams = (RelativeLayout.LayoutParams) mInputView.getLayoutParams();
        inputParams.alignWithParent = true;
        inputParams.leftMargin = inputX;
        inputParams.topMargin = inputY;
        inputParams.width = inputWidth;
        inputParams.height = inputHeight;
        mInputView.setLayoutParams(inputParams);
        mInputView.setOriginalRect(inputX, inputY, inputWidth, inputHeight);

        // The visibility read before the layout change is applied again, with a hidden view set to
        // INVISIBLE rather than GONE.
        mInputView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        // Any output flagged fullscreen switches the loop below from tiling to
        // fullscreen-plus-thumbnail placement.
        boolean hasOutputViewFullscreen = false;
        for (int pos = 0 ; pos < 4 ; pos++) {
            if (mOutputViews[pos].isFullscreen()) {
                hasOutputViewFullscreen = true;
                break;
            }
        }

        int lateralPosition = 0;
        int topPosition = 0;
        int outputWidth = 0;
        int outputHeight = 0;

        for (int pos = 0 ; pos < 4 ; pos++) {
            boolean used = videoCodec.isUsed(pos);

            if (mOutputSurfaceViews[pos] != null) {
                mOutputViews[pos].setVideoRatio(defaultRatio);

                visible = used && mOutputViews[pos].isVisible();

                // Tiling applies only when nothing is fullscreen and the used count is not 1,
                // because a lone output is made fullscreen elsewhere. nextPosition counts the used
                // slots before this one, so tiles go to used videos in slot order, and unused
                // slots end up with zero size.
                if (!mInputView.isFullscreen() && !hasOutputViewFullscreen && usedCount != 1) {
                    switch (usedCount) {
                        case 0: {
                            lateralPosition = 0;
                            topPosition = 0;
                            outputWidth = 0;
                            outputHeight = 0;
                            break;
                        }
                        case 2: {
                            // Two videos sit side by side at the top; example: a 1560 wide area
                            // gives two tiles 780 wide, at x 0 and x 780.
                            outputWidth = fullscreenWidth / 2;
                            outputHeight = (int) (fullscreenWidth / 2 / defaultRatio);
                            lateralPosition = 0;
                            topPosition = 0;
                            if (nextPosition != 0) {
                                lateralPosition = outputWidth;
                                topPosition = 0;
                            }
                            break;
                        }
                        case 3: {
                            // Three videos: two across the top and the third centred below them,
                            // each half the fullscreen height tall.
                            outputWidth = (int) (fullscreenHeight / 2 * defaultRatio);
                            outputHeight = fullscreenHeight / 2;
                            if (nextPosition == 0) {
                                lateralPosition = 0;
                                topPosition = 0;
                            } else if (nextPosition == 1) {
                                lateralPosition = outputWidth;
                                topPosition = 0;
                            } else {
                                lateralPosition = (fullscreenWidth - outputWidth) / 2;
                                topPosition = outputHeight;
                            }
                            break;
                        }
                        case 4: {
                            // Four videos form a 2x2 grid: positions 1 and 3 move right, and
                            // positions 2 and 3 move down.
                            outputWidth = (int) (fullscreenHeight / 2 * defaultRatio);
                            outputHeight = fullscreenHeight / 2;
                            lateralPosition = 0;
                            topPosition = 0;
                            if (nextPosition == 1 || nextPosition == 3) {
                                lateralPosition = outputWidth;
                            }
                            if (nextPosition == 2 || nextPosition == 3) {
                                topPosition = fullscreenHeight / 2;
                            }
                            break;
                        }
                        default: {
                            if (usedCount > 0) {
                                Log.e("Shouldn't go there, used count " + usedCount + ", pos " + pos);
                            }
                            lateralPosition = 0;
                            topPosition = 0;
                            outputWidth = 0;
                            outputHeight = 0;
                            break;
                        }
                    }
                } else if (mOutputViews[pos].isFullscreen()) {
                    // The fullscreen output fills the left area. Every other slot stacks in the
                    // right column one margin apart, so with a margin of 270 the first gets y 0
                    // and the second y 270.
                    outputWidth = fullscreenWidth;
                    outputHeight = fullscreenHeight;
                    lateralPosition = 0;
                    topPosition = 0;
                } else {
                    outputWidth = thumbWidth;
                    outputHeight = thumbHeight;
                    lateralPosition = fullscreenWidth;
                    topPosition = thumbPosition * margin;
                    thumbPosition++;
                }

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mOutputViews[pos].getLayoutParams();
                layoutParams.alignWithParent = true;
                if (visible) {
                    layoutParams.leftMargin = lateralPosition;
                    layoutParams.topMargin = topPosition;
                    layoutParams.width = outputWidth;
                    layoutParams.height = outputHeight;
                } else {
                    // A hidden output gets zero size but keeps its earlier margins, and its
                    // original rectangle is still recorded.
                    layoutParams.width = 0;
                    layoutParams.height = 0;
                }
                mOutputViews[pos].setOriginalRect(lateralPosition, topPosition, outputWidth, outputHeight);
                mOutputViews[pos].setLayoutParams(layoutParams);
            }

            // Counted after placement, so the next used slot takes the next tile.
            if (used) {
                nextPosition++;
            }
        }
    }

    /**
     * Ties the codec of one output slot to the lifetime of its surface: the codec is attached to
     * the holder when the surface is created and detached when it is destroyed.
     */
    private static class OutputSurfaceCallback implements SurfaceHolder.Callback {
        private final int mPos;

        OutputSurfaceCallback(int pos) {
            mPos = pos;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            VisioClient.sInstance.attachCodec(mPos, holder);
            Log.d("Surface created output " + mPos);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d("Surface changed output " + mPos + " (" + width + "x" + height + ")");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            VisioClient.sInstance.detachCodec(mPos);
            Log.d("Surface destroyed output " + mPos);
        }
    }
}
