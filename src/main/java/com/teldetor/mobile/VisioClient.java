/*
 * Runs a video-call client over a native layer, a camera wrapper and an activity handler. UI
 * requests are packed into bundles and queued by addAction. One actions thread takes them in
 * order, calls VisioClientNative, and posts each bundle back to the activity as VISIO_RESPONSE.
 * VISIO_INIT starts a messages thread that polls native messages every mSleep ms and turns them
 * into state changes, queued actions or handler messages. Camera callbacks encode and send preview
 * frames and turn photos into JPEGs, while a receive thread started after the MCU join decodes
 * four incoming video slots. Session flags such as mInSession, mIsCalled, mIsCalling and
 * mLastFrame are plain fields read and written from these threads.
 */
package com.teldetor.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The camera callback methods below receive camera events: opening starts the preview, video start
 * pushes camera parameters, preview frames go to onVideoReceived and photos to onPictureReceived.
 */
public class VisioClient implements CameraWrapper.Callback {
    /**
     * Type codes of the VisioMessage values returned by the native processMessage; processMessage
     * below has one case for each of them.
     */
    private static final int MESSAGE_CONTACT_UPDATED = 2;
    private static final int MESSAGE_DISCONNECTED = 6;
    private static final int MESSAGE_DOWNLOAD_PROGRESS = 9;
    private static final int MESSAGE_ERROR = 1;
    private static final int MESSAGE_FLASH = 14;
    private static final int MESSAGE_NONE = 0;
    private static final int MESSAGE_PHOTO = 13;
    private static final int MESSAGE_RECEIVE_AUDIO = 19;
    private static final int MESSAGE_RECEIVE_IMAGE = 16;
    private static final int MESSAGE_RECEIVE_PDF = 17;
    private static final int MESSAGE_RECEIVE_VIDEO = 18;
    private static final int MESSAGE_RESET = 11;
    private static final int MESSAGE_ROTATE = 12;
    private static final int MESSAGE_SERVER_LOST = 7;
    private static final int MESSAGE_SESSION_CREATED = 3;
    private static final int MESSAGE_SESSION_SHOULD_CLOSE = 5;
    private static final int MESSAGE_SESSION_SHOULD_JOIN = 4;
    private static final int MESSAGE_SWITCH_CAMERA = 15;
    private static final int MESSAGE_UPLOAD_PROGRESS = 8;
    private static final int MESSAGE_USER_STATUS = 20;
    private static final int MESSAGE_ZOOM = 10;
    /**
     * Created when the class loads. The constructor is private, so other code reaches the client
     * through this field.
     */
    public static VisioClient sInstance = new VisioClient();

    /**
     * Pending request bundles, oldest first. The queue object is also the monitor that addAction
     * notifies and processActions waits on.
     */
    private final ConcurrentLinkedQueue<Bundle> mActions = new ConcurrentLinkedQueue<>();
    /**
     * Created lazily by addAction on the first request and cleared by VISIO_DESTROY, so a later
     * request starts a fresh thread.
     */
    private Thread mActionsThread;
    /**
     * Started once by VISIO_INIT; it calls processMessages, then sleeps mSleep ms, until
     * interrupted.
     */
    private Thread mMessagesThread;
    /**
     * Created after a successful MCU join when none exists and cart mode is off; onSessionClosed
     * and VISIO_DESTROY interrupt it and clear it.
     */
    private Thread mReceiveVideoThread;
    /**
     * Replaced as a whole: read from contacts.bin on VISIO_INIT and rebuilt from the native list
     * after a successful connect.
     */
    private Contacts mContacts;
    /**
     * Pause in ms between polling passes of the messages thread. It starts at 10 and
     * setHighPriority replaces it with 100 or 1000.
     */
    private int mSleep;
    /**
     * Parameters read by VISIO_GET_CAMERA_PARAMETERS. setupCamera needs them, and the receive
     * thread sizes its buffer from their width and height.
     */
    private VisioParameters mVisioParametersInput;
    /**
     * Built by setupCamera from what the camera and codec support, then passed to the native layer
     * by VISIO_SET_CAMERA_PARAMETERS during a call.
     */
    private VisioParameters mVisioParametersOutput;
    /**
     * Weak, so the client does not keep the activity's handler alive. Each use checks get() for
     * null before posting.
     */
    private WeakReference<Handler> mActivityHandler;
    /**
     * While true, onVideoReceived sends no frames and remote reset, photo, flash and switch
     * requests are ignored. A join, or an upload progress of 0, clears it.
     */
    private boolean mSendingPhotos;
    /**
     * Upload progress, built up from MESSAGE_UPLOAD_PROGRESS values and reset to 0 when a transfer
     * ends.
     */
    private int mCurrentProgressTotal;
    private int mCurrentProgressValue;
    /**
     * One of the Messages.STATUS_ values. STATUS_CONNECTING is held while the native connect runs,
     * so a second connect request is skipped.
     */
    private int mStatus;
    /**
     * Set when the server link drops during a session. A successful join and a
     * session-should-close message clear it.
     */
    private boolean mConnectionLost;
    private boolean mInSession;
    private int mLastError;
    private int mSessionId;
    /**
     * Time in ms of the last frame sent. 0 disables sending and 1 makes the next frame due at
     * once.
     */
    private long mLastFrame;
    /**
     * Minimum gap in ms between sent frames, computed by setupCamera as 1000 / fps.
     */
    private long mFrameDuration;
    /**
     * Board id used for photos; -1 means none has been chosen yet.
     */
    private int mLastWhiteBoardId;
    /**
     * mIsCalled is set when the native layer reports a created session and cleared by uncall(true)
     * or a disconnect. mIsCalling follows the result of the outgoing call.
     */
    private boolean mIsCalled;
    private boolean mIsCalling;
    private boolean mCanCall;
    private boolean mReceivedVideo;
    private boolean mSentVideo;
    private boolean mIsInitialized;
    private VideoCodec mVideoCodec;

    /**
     * Starts disconnected, out of session, with no board chosen and a 10 ms polling pause.
     * setHandler(null) leaves mActivityHandler non-null with a get() that returns null, so the
     * handler checks work before an activity attaches.
     */
    private VisioClient() {
        mContacts = new Contacts();
        mSleep = 10;
        mSendingPhotos = false;
        mCurrentProgressTotal = 0;
        mCurrentProgressValue = 0;
        mStatus = Messages.STATUS_NONE;
        mConnectionLost = false;
        mInSession = false;
        mLastError = Messages.ERROR_NONE;
        mSessionId = 0;
        mLastFrame = 0;
        mFrameDuration = 0;
        mLastWhiteBoardId = -1;
        mIsCalled = false;
        mIsCalling = false;
        mCanCall = false;
        mReceivedVideo = false;
        mSentVideo = false;
        mIsInitialized = false;
        mVideoCodec = new VideoCodec();
        setHandler(null);
    }

    /**
     * Only drops the handler. The instance, its threads and the native state stay as they are.
     */
    static void releaseInstance() {
        sInstance.setHandler(null);
    }

    VideoCodec getVideoCodec() {
        return mVideoCodec;
    }

    /**
     * Null is accepted. Messages are then dropped until a handler is set again.
     */
    public void setHandler(Handler handler) {
        mActivityHandler = new WeakReference<>(handler);
    }

    void setStatus(int status) {
        mStatus = status;
    }

    boolean isInSession() {
        return mInSession;
    }

    int getStatus() {
        return mStatus;
    }

    boolean isConnectionLost() {
        return mConnectionLost;
    }

    boolean isConnected() {
        return mStatus == Messages.STATUS_CONNECTED;
    }

    public boolean isCalled() {
        return mIsCalled;
    }

    int getSessionId() {
        return mSessionId;
    }

    boolean canCall() {
        return mCanCall;
    }

    /**
     * true gives 100 ms and false 1000 ms. addAction calls it with true when it starts the actions
     * thread, which replaces the initial 10 ms.
     */
    void setHighPriority(boolean value) {
        mSleep = (value) ? 100 : 1000;
    }

    boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Only tells the activity. Joining happens later, through VISIO_SET_CAMERA_PARAMETERS, once
     * camera parameters are set.
     */
    private void onSessionShouldJoin() {
        // get() is called twice; if the handler is collected in between, the second call can
        // return null.
        if (mActivityHandler.get() != null) {
            mActivityHandler.get().sendEmptyMessage(Messages.VISIO_SESSION_SHOULD_JOIN);
        }
    }

    /**
     * Resets per-session state so the next join starts fresh. mLastFrame 0 stops frame sending and
     * mLastWhiteBoardId -1 forgets the board. mIsCalled is left as is; uncall(true) and disconnect
     * handle it. The actions thread calls this for disconnect, uncall and failed joins, and the
     * messages thread calls it for a server loss.
     */
    private void onSessionClosed() {
        mInSession = false;
        mIsCalling = false;
        mSessionId = 0;
        mLastFrame = 0;
        mReceivedVideo = false;
        mSentVideo = false;
        mLastWhiteBoardId = -1;
        // Read once: the messages and actions threads can both close the session at the same time.
        Thread receiveVideoThread = mReceiveVideoThread;
        if (receiveVideoThread != null) {
            receiveVideoThread.interrupt();
            mReceiveVideoThread = null;
        }
        // Decoders are reset on every close, so the next session's slots start without decoder
        // state.
        mVideoCodec.resetDecoders();
        if (mActivityHandler.get() != null) {
            mActivityHandler.get().sendEmptyMessage(Messages.VISIO_SESSION_CLOSED);
        }
    }

    /**
     * Each request below builds a bundle whose "action" key selects a case in processActions. The
     * same bundle comes back to the activity as a VISIO_RESPONSE message, with a "result" key
     * where the case sets one.
     */
    public void init() {
        Bundle bundle = new Bundle();
        bundle.putInt("action", Messages.VISIO_INIT);
        addAction(bundle);
    }

    /**
     * Always asks for the whiteboard; the processActions case reads the flag back from the bundle.
     */
    void useWhiteboard() {
        Bundle bundle = new Bundle();
        bundle.putInt("action", Messages.VISIO_USE_WHITEBOARD);
        bundle.putBoolean("useWhiteboard", true);
        addAction(bundle);
    }

    /**
     * When processed, stops the receive, messages and actions threads and releases the native
     * instance. Any later request lazily starts a new actions thread.
     */
    void destroy() {
        Bundle bundle = new Bundle();
        bundle.putInt("action", Messages.VISIO_DESTROY);
        addAction(bundle);
    }

    /**
     * The certificate path is set just before the address and port, in the same action.
     */
    void setServer(String address, int port) {
        Bundle bundle = new Bundle();
        bundle.putInt("action", Messages.VISIO_SET_SERVER);
        bundle.putString("address", address);
        bundle.putInt("port", port);
        addAction(bundle);
    }

    public void start() {
        Bundle bundle = new Bundle();
        bundle.putInt("action", Messages.VISIO_START);
        addAction(bundle);
    }

    public void connect(String login, String password) {
        Bundle bundle = new Bundle();
        bundle.putInt("action", Messages.VISIO_CONNECT);
        bundle.putString("login", login);
        bundle.putString("password", password);
        addAction(bundle);
    }

    /**
     * With force true, the native layer is also stopped after disconnecting.
     */
    public void disconnect(boolean force) {
        Bundle bundle = new Bundle();
        bundle.putInt("action", Messages.VISIO_DISCONNECT);
        bundle.putBoolean("force", force);
        addAction(bundle);
    }

    public void call(String login) {
        Bundle bundle = new Bundle();
        bundle.putString("login", login);
        bundle.putInt("action", Messages.VISIO_CALL);
        addAction(bundle);
    }

    /**
     * Converted to an array because the bundle stores string arrays, not lists.
     */
    void callMulti(List<String> list) {
        Bundle bundle = new Bundle();
        bundle.putStringArray("logins", list.toArray(new String[0]));
        bundle.putInt("action", Messages.VISIO_CALL_MULTI);
        addAction(bundle);
    }

    /**
     * sessionClosed true also clears mIsCalled. MESSAGE_SESSION_SHOULD_CLOSE uses true; failed
     * joins use false, which keeps mIsCalled.
     */
    void uncall(boolean sessionClosed) {
        Bundle bundle = new Bundle();
        bundle.putInt("action", Messages.VISIO_UNCALL);
        bundle.putBoolean("sessionClosed", sessionClosed);
        addAction(bundle);
    }

    /**
     * Queued by VISIO_SET_CAMERA_PARAMETERS when connected and not yet in a session. A successful
     * join queues joinMCU, and that queues joinWhiteboard.
     */
    private void join() {
        Bundle bundle = new Bundle();
        bundle.putInt("action", Messages.VISIO_JOIN);
        addAction(bundle);
    }

    private void joinMCU() {
        Bundle bundle = new Bundle();
        bundle.putInt("action", Messages.VISIO_JOIN_MCU);
        addAction(bundle);
    }

    /**
     * Queued after a disconnect or uncall. Its action in turn queues unjoinWhiteboard, undoing the
     * join chain in reverse order.
     */
    private void unjoinMCU() {
        Bundle bundle = new Bundle();
        bundle.putInt("action", Messages.VISIO_UNJOIN_MCU);
        addAction(bundle);
    }

    private void joinWhiteboard() {
        Bundle bundle = new Bundle();
        bundle.putInt("action", Messages.VISIO_JOIN_WHITEBOARD);
        addAction(bundle);
    }

    private void unjoinWhiteboard() {
        Bundle bundle = new Bundle();
        bundle.putInt("action", Messages.VISIO_UNJOIN_WHITEBOARD);
        addAction(bundle);
    }

    /**
     * The response carries the chosen parameters under "parameters". The activity needs them
     * before setupCamera can succeed.
     */
    void getCameraParameters() {
        Bundle bundle = new Bundle();
        bundle.putInt("action", Messages.VISIO_GET_CAMERA_PARAMETERS);
        addAction(bundle);
    }

    private void setCameraParameters() {
        Bundle bundle = new Bundle();
        bundle.putInt("action", Messages.VISIO_SET_CAMERA_PARAMETERS);
        addAction(bundle);
    }

    /**
     * Shares VISIO_SET_VIDEO with unsetVideo. A non-null login selects the native setVideo.
     */
    void setVideo(int pos, String login) {
        Bundle bundle = new Bundle();
        bundle.putInt("action", Messages.VISIO_SET_VIDEO);
        bundle.putInt("pos", pos);
        bundle.putString("login", login);
        addAction(bundle);
    }

    /**
     * No "login" key is put, so getString returns null in the action, which selects unsetVideo.
     */
    void unsetVideo(int pos) {
        Bundle bundle = new Bundle();
        bundle.putInt("action", Messages.VISIO_SET_VIDEO);
        bundle.putInt("pos", pos);
        addAction(bundle);
    }

    /**
     * True while the camera is taking a photo or an upload has not yet reported its end.
     */
    boolean isTakingOrSendingPhotos() {
        return CameraWrapper.sInstance.isTakingPhoto() || mSendingPhotos;
    }

    void startSendingPhotos() {
        Log.d("start sending photos");
        mSendingPhotos = true;
    }

    void stopSendingPhotos() {
        Log.d("stop sending photos");
        mSendingPhotos = false;
    }

    /**
     * A negative board id is refused and nothing is taken. Otherwise the id is kept for sending,
     * and the image bytes arrive later through onPictureReceived.
     */
    public boolean photo(int wbId) {
        if (wbId < 0) {
            return false;
        }
        mLastWhiteBoardId = wbId;
        CameraWrapper.sInstance.takePhoto();
        return true;
    }

    /**
     * Tells the activity whether photo bytes exist, before they are sent.
     */
    private void pictureTaken(boolean result) {
        Handler handler = mActivityHandler.get();
        if (handler == null) {
            return;
        }
        Message message = handler.obtainMessage(Messages.VISIO_PICTURE_TAKEN);
        message.getData().putBoolean("result", result);
        handler.sendMessage(message);
    }

    /**
     * Does nothing unless both singletons exist.
     */
    void sendCameraInformation() {
        if (WebClient.sInstance != null && CameraWrapper.sInstance != null) {
            WebClient.sInstance.deviceInformation(CameraWrapper.sInstance.getCameraInformation());
        }
    }

    /**
     * Needs the input parameters from VISIO_GET_CAMERA_PARAMETERS first, and returns false
     * without them. Also returns false when no preview format was found or output bitmaps cannot
     * be created.
     */
    boolean setupCamera() {
        if (mVisioParametersInput == null) {
            return false;
        }
        mVisioParametersOutput = new VisioParameters();
        CameraWrapper.sInstance.openCamera(mVisioParametersInput, mVisioParametersOutput);
        // A square video aspect ratio passes 1,1 to the native side; any other ratio passes 0,0.
        if (CameraWrapper.sInstance.getVideoAspectRatio() == 1.0f) {
            VisioClientNative.setInputVideoAspectRatio(1, 1);
        } else {
            VisioClientNative.setInputVideoAspectRatio(0, 0);
        }
        mVideoCodec.setParameters(mVisioParametersInput, mVisioParametersOutput);
        mVideoCodec.checkEncoderParameters();
        CameraWrapper.CameraInfo cameraInfo = CameraWrapper.sInstance.getCameraInfo();
        // A missing camera info counts as format 0, which stops setup like an unknown format.
        if ((cameraInfo != null ? cameraInfo.previewFormat : 0) == 0) {
            Log.c("Unable to find a compatible camera format");
            return false;
        }
        // The camera's own format becomes the video input format.
        mVisioParametersOutput.setVideoInputFormat(mVisioParametersOutput.getCameraFormat());
        int audioFormat = VisioParameters.AUDIO_FORMAT_PCM;
        // PCM audio is used only with a known login that does not contain "_partner_" and an
        // audio type of AUDIO_MCU. Otherwise both directions use AUDIO_FORMAT_NONE.
        if (WebClient.sInstance.getLogin() == null || WebClient.sInstance.getLogin().contains("_partner_") || AudioClient.sInstance.getAudioType() != AudioClient.AUDIO_MCU) {
            audioFormat = VisioParameters.AUDIO_FORMAT_NONE;
        }
        mVisioParametersOutput.setAudioInputFormat(audioFormat);
        mVisioParametersOutput.setAudioOutputFormat(audioFormat);
        // When decoders cannot be set up, output switches to RGB565 rendered into bitmaps.
        if (!mVideoCodec.setupDecoders()) {
            mVisioParametersOutput.setVideoOutputFormat(VisioParameters.VIDEO_FORMAT_RGB565);
            if (!mVideoCodec.createOutputSurfaceBitmaps()) {
                Log.c("Unable to create bitmaps for output surfaces");
                return false;
            }
        } else {
            mVisioParametersOutput.setVideoOutputFormat(mVisioParametersInput.getVideoOutputFormat());
        }
        // fps below 1 is clamped to 1 so the division below cannot be by zero. Example: 30 fps
        // gives 33 ms and 15 fps gives 66 ms, with integer division.
        int fps = mVisioParametersInput.getFps();
        if (fps < 1) {
            fps = 1;
        }
        mFrameDuration = 1000 / fps;
        return true;
    }

    /**
     * Stops the preview but keeps the camera open, and destroys both encoder and decoders.
     * releaseCamera instead closes the camera and leaves the decoders.
     */
    void stopCamera() {
        mVideoCodec.destroyEncoder();
        mVideoCodec.destroyDecoders();
        CameraWrapper.sInstance.stopPreview();
    }

    void releaseCamera() {
        mVideoCodec.destroyEncoder();
        CameraWrapper.sInstance.closeCamera();
    }

    /**
     * pos is the video slot whose decoded frames go to this surface; detachCodec clears it with
     * null.
     */
    void attachCodec(int pos, SurfaceHolder surfaceHolder) {
        mVideoCodec.setOutputSurfaceHolder(pos, surfaceHolder);
    }

    void detachCodec(int pos) {
        mVideoCodec.setOutputSurfaceHolder(pos, null);
    }

    @Override
    public void onCameraOpened() {
        Log.i("Camera opened 1");
        // The preview starts as soon as the camera reports it is open.
        CameraWrapper.sInstance.startPreview();
    }

    @Override
    public void onCameraClosed() {
    }

    @Override
    public void onPictureStarted() {
    }

    @Override
    public void onPictureStopped() {
    }

    @Override
    public void onFlashChanged(String flashMode) {
        // Each flash mode change is reported to the web client as device information.
        WebClient.sInstance.deviceInformation("flash_mode", flashMode);
    }

    @Override
    public void onVideoStarted() {
        // Queues VISIO_SET_CAMERA_PARAMETERS so the output parameters reach the native side. In a
        // call this can lead to joining the session.
        sInstance.setCameraParameters();
    }

    @Override
    public void onVideoStopped() {
    }

    /**
     * Decodes the bounds, picks a sample size, decodes, scales down to the target size and
     * re-encodes as JPEG at quality 90. Every step that fails keeps the bytes from the step
     * before. If any bytes remain, the photo counts as taken. In a call with joined users it goes
     * to the whiteboard, otherwise to the activity.
     */
    @Override
    public void onPictureReceived(byte[] data) {
        Bitmap bitmap;
        ByteArrayOutputStream jpegStream;
        int width;
        int height;
        Log.d("sendPicture");
        boolean taken = false;
        if (data != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int outWidth = options.outWidth;
            int outHeight = options.outHeight;
            // Target size keeps the aspect ratio with the longer side at 1280 px
            if (outWidth > outHeight) {
                width = VisioParameters.MAX_PHOTO_WIDTH;
                // Example: 4000x3000 gives 1280x960 here, because 3000 * 1280 / 4000 is 960.
                // Square images take the other branch.
                height = (outHeight * VisioParameters.MAX_PHOTO_WIDTH) / outWidth;
            } else {
                width = (outWidth * VisioParameters.MAX_PHOTO_HEIGHT) / outHeight;
                height = VisioParameters.MAX_PHOTO_HEIGHT;
            }
            options.inJustDecodeBounds = false;
            // Sampling picks a power-of-two decode reduction from the width: 6000 gives 4, 4000
            // gives 2 and 1920 gives 1. The exact target size comes from the scaling step after.
            if (outWidth >= 5120) {
                options.inSampleSize = 4;
            } else if (outWidth >= 2560) {
                options.inSampleSize = 2;
            } else {
                options.inSampleSize = 1;
            }
            bitmap = null;
            Bitmap scaledBitmap = null;
            // On out of memory, retry with a larger sample size until it reaches 16
            while (true) {
                if (bitmap != null) {
                    break;
                }
                try {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    // Bytes that do not decode give null: no retry, the original bytes are sent.
                    break;
                } catch (OutOfMemoryError e) {
                    Log.e("OutOfMemory while decoding bitmap with sample size " + options.inSampleSize);
                    // Starting at 1, the sizes tried are 1, 2, 4 and 8, and reaching 16 aborts.
                    // Starting at 4, only 4 and 8 are tried.
                    options.inSampleSize *= 2;
                    if (options.inSampleSize < 16) {
                        continue;
                    }
                    Log.e("Abort image decoding...");
                    break;
                }
            }
            if (bitmap != null) {
                Log.d("Photo in " + outWidth + "x" + outHeight + " will be resized to " + width + "x" + height);
                // Compares the original size, not the decoded one, so a sampled bitmap is still
                // scaled to the target. Images that already fit keep their decoded size.
                if (outWidth > width || outHeight > height) {
                    try {
                        scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                        if (scaledBitmap == null) {
                            Log.e("Bitmap.createScaledBitmap returned null");
                        } else if (bitmap != scaledBitmap) {
                            bitmap.recycle();
                        }
                    } catch (OutOfMemoryError e) {
                        // bitmap is still the decoded one here, so the unscaled version is
                        // compressed.
                        Log.e("OutOfMemory while creating a scaled version of bitmap, using non scaled version");
                    }
                }
                if (scaledBitmap != null) {
                    bitmap = scaledBitmap;
                }
                jpegStream = new ByteArrayOutputStream();
                // If compression fails, data keeps the camera's original bytes.
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpegStream)) {
                    data = jpegStream.toByteArray();
                }
                bitmap.recycle();
            }
        }
        if (data != null) {
            taken = true;
        }
        // Reports success whenever bytes exist, including when decoding failed and the original
        // bytes are kept.
        pictureTaken(taken);
        if (data != null) {
            int sessionJoinedUsersCount = VisioClientNative.sInstance.getSessionJoinedUsersCount();
            Log.d("getSessionJoinedUsersCount() returned " + sessionJoinedUsersCount);
            // The whiteboard path needs an active call flag and at least one joined user.
            // Otherwise progress is reset to 0/0 and the image goes to the activity.
            if ((mIsCalled || mIsCalling) && sessionJoinedUsersCount > 0) {
                // Coordinates are written only when the web client asks for them and a location is
                // known. If writing fails, the image goes without them.
                if (WebClient.sInstance.shouldPutCoordsInImage()) {
                    Location lastLocation = WebClient.sInstance.getLastLocation();
                    if (lastLocation != null) {
                        byte[] imageWithCoordinates = Utils.writeCoordinatesToImage(Utils.getCurrentActivity(), data, String.valueOf(lastLocation.getLatitude()), String.valueOf(lastLocation.getLongitude()), String.valueOf(lastLocation.getTime()));
                        if (imageWithCoordinates != null) {
                            data = imageWithCoordinates;
                        }
                    }
                }
                // With mLastWhiteBoardId still -1, sendImageByWhiteboard uses board 0.
                sendImageByWhiteboard(data, mLastWhiteBoardId);
                return;
            }
            sendProgress(0, 0);
            sendImageByBatch(data);
        }
    }

    /**
     * Sends camera frames at no more than the parameter fps. A mLastFrame of 0 means sending is
     * not enabled. Join and VISIO_SET_CAMERA_PARAMETERS set it to 1, so the first frame after
     * them is always due.
     */
    @Override
    public void onVideoReceived(byte[] frame) {
        // Besides the session and frame checks, the native side must report an MCU join. The
        // receive thread is started by that same join.
        if (mInSession && frame != null && mLastFrame != 0 && VisioClientNative.sInstance.hasJoinedMCU()) {
            long now = System.currentTimeMillis();
            // Example: with mFrameDuration 66 and mLastFrame 1000, a frame at 1050 is skipped and
            // one at 1066 is sent. With mLastFrame 1, the gap is huge, so the frame is due.
            boolean frameDue = now - mLastFrame >= mFrameDuration;
            if (frameDue && !mSendingPhotos && mStatus == Messages.STATUS_CONNECTED && (mIsCalled || mIsCalling)) {
                // encodeFrame returns the encoded length, and that length, not the frame's length,
                // is passed to sendVideoBuffer with the array.
                int encodedLength = mVideoCodec.encodeFrame(frame);
                if (encodedLength > 0) {
                    if (VisioClientNative.sInstance.sendVideoBuffer(frame, encodedLength) && !mSentVideo) {
                        mSentVideo = true;
                        Log.d("Sent video");
                    }
                } else {
                    Log.d("EncodeFrame returned 0, an error occurred");
                }
                // Updated even when encoding failed, so the next attempt waits a full frame
                // duration.
                mLastFrame = now;
            }
        }
    }

    /**
     * Hands the image to the activity as a VISIO_SEND_IMAGE message with the last board id.
     * Returns false when no handler is attached. It is also the fallback of the VISIO_SEND_IMAGE
     * action on the actions thread.
     */
    private boolean sendImageByBatch(byte[] data) {
        Handler handler = mActivityHandler.get();
        if (handler == null) {
            return false;
        }
        Message message = handler.obtainMessage(Messages.VISIO_SEND_IMAGE);
        Bundle bundle = new Bundle();
        bundle.putInt("action", Messages.VISIO_SEND_IMAGE);
        bundle.putByteArray("data", data);
        bundle.putInt("wbId", mLastWhiteBoardId);
        message.setData(bundle);
        handler.sendMessage(message);
        return true;
    }

    /**
     * wbId -1 means the last used board, or board 0 when none was used. Any other id becomes the
     * remembered board. The image is queued, not sent here, and VISIO_SEND_IMAGE falls back to the
     * activity when the native send fails.
     */
    void sendImageByWhiteboard(byte[] data, int wbId) {
        if (wbId == -1) {
            wbId = mLastWhiteBoardId;
            if (wbId <= -1) {
                wbId = 0;
            }
        } else {
            mLastWhiteBoardId = wbId;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("action", Messages.VISIO_SEND_IMAGE);
        bundle.putByteArray("data", data);
        bundle.putInt("wbId", wbId);
        addAction(bundle);
    }

    /**
     * Applies one relative zoom step and re-posts VISIO_ZOOM so the activity keeps zooming. A
     * larger factor repeats faster: factor 4 repeats after 250 ms, factor 1 after 1000 ms. A
     * factor of 0 cancels the pending repeats. Nothing happens without zoom support or without the
     * activity's handler.
     */
    public void zoom(int factor) {
        Handler handler = mActivityHandler.get();
        if (handler != null && CameraWrapper.sInstance.getCameraInfo().zoomSupported) {
            if (factor == 0) {
                handler.removeMessages(Messages.VISIO_ZOOM);
                return;
            }
            CameraWrapper.sInstance.setRelativeZoom(factor);
            Message message = handler.obtainMessage(Messages.VISIO_ZOOM);
            Bundle bundle = new Bundle();
            bundle.putInt("zoom", factor);
            message.setData(bundle);
            // The sign goes to setRelativeZoom for the direction, and the delay uses the
            // magnitude. Example: -2 zooms the other way and repeats after 500 ms. Factors above
            // 1000 give a 0 ms delay.
            handler.sendMessageDelayed(message, 1000 / Math.abs(factor));
        }
    }

    /**
     * Cancels pending zoom repeats, then resets the camera zoom. Nothing happens without zoom
     * support, and a missing handler only skips the cancel.
     */
    void cameraReset() {
        if (CameraWrapper.sInstance.getCameraInfo().zoomSupported) {
            Handler handler = mActivityHandler.get();
            if (handler != null) {
                handler.removeMessages(Messages.VISIO_ZOOM);
            }
            CameraWrapper.sInstance.resetZoom();
        }
    }

    public Contacts getContacts() {
        return mContacts;
    }

    private void addAction(Bundle bundle) {
        // Adding and notifying under the monitor means the actions thread cannot miss the signal
        // between its size check and its wait, which also run under this monitor.
        synchronized (mActions) {
            mActions.add(bundle);
            mActions.notifyAll();
        }
        // The actions thread starts lazily on the first request. VISIO_DESTROY clears the
        // reference, so a later request starts a new thread.
        if (mActionsThread == null) {
            setHighPriority(true);
            mActionsThread = new Thread("VisioClient actions thread") {
                @Override
                public void run() {
                    while (true) {
                        if (isInterrupted()) {
                            break;
                        }
                        // The loop ends when processActions returns false, which happens only when
                        // its wait is interrupted, or when the interrupt flag is set at the top of
                        // a pass.
                        if (!VisioClient.this.processActions()) {
                            break;
                        }
                    }
                }
            };
            mActionsThread.start();
        }
    }

    /**
     * One pass either waits for work or handles one bundle, then posts the bundle back as
     * VISIO_RESPONSE. VISIO_DESTROY interrupts this thread itself. The pass still returns true and
     * posts its response, and the run loop's interrupt check then ends the thread.
     */
    private boolean processActions() {
        Bundle bundle;
        try {
            // Wait for an action to be queued; the wake-up pass itself handles nothing
            synchronized (mActions) {
                if (mActions.size() == 0) {
                    // After a wake-up the bundle is null and the pass returns true, so the next
                    // pass polls the queue.
                    mActions.wait();
                    bundle = null;
                } else {
                    bundle = mActions.poll();
                }
            }
            if (bundle != null) {
                int action = bundle.getInt("action");
                switch (action) {
                    case Messages.VISIO_INIT:
                        // Native init runs only once. Later VISIO_INIT responses carry no "result"
                        // key, but contacts are still reloaded and mIsInitialized set.
                        if (!VisioClientNative.sInstance.isInitialized()) {
                            boolean initialized = VisioClientNative.sInstance.init(Log.packageName, Log.logsDirectory);
                            bundle.putBoolean("result", initialized);
                            Log.logVersions();
                        }
                        // When the file cannot be read, mContacts keeps whatever it held before.
                        if (!Log.useCartMode) {
                            try {
                                mContacts = (Contacts) Utils.deserializeObject(Log.dataDirectory + "/contacts.bin");
                            } catch (ClassNotFoundException | IOException e) {
                                Log.w("File contacts.bin doesn't exist");
                            }
                        }
                        // Created only once per VISIO_INIT cycle. An interrupt during sleep
                        // returns at once, and one between passes is seen by the loop check.
                        if (mMessagesThread == null) {
                            mMessagesThread = new Thread("VisioClient messages thread") {
                                @Override
                                public void run() {
                                    while (true) {
                                        if (isInterrupted()) {
                                            break;
                                        }
                                        VisioClient.this.processMessages();
                                        try {
                                            sleep(mSleep);
                                        } catch (InterruptedException e) {
                                            return;
                                        }
                                    }
                                }
                            };
                            // Runs at minimum priority, unlike the receive thread at normal
                            // priority.
                            mMessagesThread.setPriority(Thread.MIN_PRIORITY);
                            mMessagesThread.start();
                        }
                        mIsInitialized = true;
                        break;
                    // Stops threads in order: video receive, messages, then this actions thread,
                    // whose interrupt takes effect after the response is posted.
                    case Messages.VISIO_DESTROY:
                        if (mReceiveVideoThread != null) {
                            mReceiveVideoThread.interrupt();
                            mReceiveVideoThread = null;
                        }
                        if (mMessagesThread != null) {
                            mMessagesThread.interrupt();
                            mMessagesThread = null;
                        }
                        if (mActionsThread != null) {
                            mActionsThread.interrupt();
                            mActionsThread = null;
                        }
                        VisioClientNative.releaseInstance();
                        bundle.putBoolean("result", true);
                        mIsInitialized = false;
                        break;
                    case Messages.VISIO_SET_SERVER:
                        String address = bundle.getString("address");
                        int port = bundle.getInt("port");
                        VisioClientNative.sInstance.setCertificatePath(Log.dataDirectory);
                        VisioClientNative.sInstance.setServer(address, port);
                        bundle.putBoolean("result", true);
                        break;
                    // When already started, no "result" key is set.
                    case Messages.VISIO_START:
                        if (VisioClientNative.sInstance.isStarted()) {
                            Log.w("Already started");
                            break;
                        } else {
                            boolean started = VisioClientNative.sInstance.start();
                            bundle.putBoolean("result", started);
                            if (!started) {
                                Log.e("Error in VISIO_START");
                                break;
                            }
                        }
                        break;
                    case Messages.VISIO_CONNECT:
                        // STATUS_CONNECTING marks a connection in progress. It is set before the
                        // native connect call.
                        if (mStatus != Messages.STATUS_CONNECTING) {
                            if (VisioClientNative.sInstance.isStarted()) {
                                Log.w("Started, connecting...");
                                // Cart mode passes 0 and other modes -1. Cart mode also sets the
                                // codec's maximum videos to 0 after connecting.
                                VisioClientNative.sInstance.setNumVideos(Log.useCartMode ? 0 : -1);
                                setStatus(Messages.STATUS_CONNECTING);
                                String login = bundle.getString("login");
                                String password = bundle.getString("password");
                                boolean connected = VisioClientNative.sInstance.connect(login, password);
                                bundle.putBoolean("result", connected);
                                if (!connected) {
                                    Log.e("Error in VISIO_CONNECT");
                                }
                                // After a successful connect, the call right, the contacts (cached
                                // to disk unless in cart mode) and the video count are refreshed
                                // before status becomes STATUS_CONNECTED.
                                if (connected) {
                                    sendCameraInformation();
                                    mCanCall = VisioClientNative.sInstance.canCall();
                                    if (!Log.useCartMode) {
                                        mContacts = Contacts.fromArray(VisioClientNative.sInstance.listContacts());
                                        try {
                                            Utils.serializeObject(mContacts, Log.dataDirectory + "/contacts.bin");
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    mVideoCodec.setMaxVideos(Log.useCartMode ? 0 : VisioClientNative.sInstance.getMaxVideos());
                                    // A non-empty result is logged as a download link; either way
                                    // the code only logs.
                                    String newVersion = VisioClientNative.sInstance.getNewVersion(Log.appName, Log.packageVersion);
                                    if (!newVersion.isEmpty()) {
                                        Log.i("A new version has been found for " + Log.appName + ", download link is " + newVersion);
                                    } else {
                                        Log.i("No new version for " + Log.appName);
                                    }
                                }
                                // STATUS_CONNECTED is set only on success, and it is what
                                // isConnected checks. A failure records ERROR_CONNECT and ends the
                                // attempt with STATUS_DISCONNECTED, so a later connect is not taken
                                // as already connecting.
                                if (connected) {
                                    setStatus(Messages.STATUS_CONNECTED);
                                } else {
                                    mLastError = Messages.ERROR_CONNECT;
                                    setStatus(Messages.STATUS_DISCONNECTED);
                                }
                                break;
                            } else {
                                Log.w("Trying to connect while GCLib thread not started");
                                break;
                            }
                        } else {
                            // Already connecting: no result is reported for this action
                            Log.i("Already connecting...");
                            // Returns before the response post, so the activity gets no
                            // VISIO_RESPONSE for this request.
                            return true;
                        }
                    case Messages.VISIO_DISCONNECT:
                        boolean force = bundle.getBoolean("force");
                        // Disconnecting sets STATUS_DISCONNECTED, closes the session and queues the
                        // MCU leave. A forced disconnect also stops the native side, even when it
                        // was not started.
                        if (VisioClientNative.sInstance.isStarted()) {
                            boolean disconnected = VisioClientNative.sInstance.disconnect(force);
                            bundle.putBoolean("result", disconnected);
                            setStatus(Messages.STATUS_DISCONNECTED);
                            onSessionClosed();
                            unjoinMCU();
                        } else {
                            bundle.putBoolean("result", true);
                        }
                        if (force) {
                            VisioClientNative.sInstance.stop();
                            break;
                        }
                        break;
                    // mIsCalling takes the call's result, so a failed call clears it.
                    case Messages.VISIO_CALL:
                        String callLogin = bundle.getString("login");
                        boolean callStarted = VisioClientNative.sInstance.call(callLogin);
                        bundle.putBoolean("result", callStarted);
                        mIsCalling = callStarted;
                        break;
                    case Messages.VISIO_CALL_MULTI:
                        String[] logins = bundle.getStringArray("logins");
                        boolean multiCallStarted = VisioClientNative.sInstance.callMulti(logins);
                        bundle.putBoolean("result", multiCallStarted);
                        mIsCalling = multiCallStarted;
                        break;
                    // The native uncall runs only when a call flag is set; otherwise the result is
                    // true. mIsCalling is cleared inside onSessionClosed, and mIsCalled only when
                    // sessionClosed is true.
                    case Messages.VISIO_UNCALL:
                        boolean sessionClosed = bundle.getBoolean("sessionClosed");
                        mInSession = false;
                        mSessionId = 0;
                        boolean uncallResult = true;
                        if (mIsCalled || mIsCalling) {
                            uncallResult = VisioClientNative.sInstance.uncall();
                            Log.d("Calling native uncall:" + uncallResult);
                        }
                        bundle.putBoolean("result", uncallResult);
                        if (sessionClosed) {
                            mIsCalled = false;
                        }
                        onSessionClosed();
                        unjoinMCU();
                        break;
                    // Success records the session id, arms frame sending with mLastFrame 1, clears
                    // mSendingPhotos and queues the MCU join. Failure closes any open session and
                    // queues uncall(false).
                    case Messages.VISIO_JOIN:
                        boolean joined = VisioClientNative.sInstance.join();
                        bundle.putBoolean("result", joined);
                        if (joined) {
                            mInSession = true;
                            mSessionId = VisioClientNative.sInstance.getSessionId();
                            Log.i("Session ID: " + mSessionId);
                            mConnectionLost = false;
                            mLastFrame = 1;
                            mSendingPhotos = false;
                            joinMCU();
                        } else {
                            Log.e("Error in VISIO_JOIN");
                            if (mInSession) {
                                onSessionClosed();
                            }
                            uncall(false);
                        }
                        break;
                    // The DTLS setting is applied before each MCU join.
                    case Messages.VISIO_JOIN_MCU:
                        VisioClientNative.sInstance.useDTLS(Log.useDTLS);
                        boolean joinedMCU = VisioClientNative.sInstance.joinMCU();
                        bundle.putBoolean("result", joinedMCU);
                        if (joinedMCU) {
                            if (mReceiveVideoThread == null && !Log.useCartMode) {
                                mReceiveVideoThread = new Thread("VideoReceive thread") {
                                    @Override
                                    public void run() {
                                        Log.d("Start receiving video");
                                        // Sized from the input parameters, so
                                        // VISIO_GET_CAMERA_PARAMETERS must have run first.
                                        // Example: 640x480 gives 614,400 bytes.
                                        byte[] buffer = new byte[(mVisioParametersInput.getWidth() * mVisioParametersInput.getHeight() * 2)];
                                        while (!isInterrupted()) {
                                            // Each pass polls slots 0 to 3 into one shared buffer
                                            // and then sleeps 10 ms. An interrupt during the sleep
                                            // ends the thread.
                                            for (int i = 0; i < 4; i++) {
                                                int receivedLength = VisioClientNative.sInstance.receiveVideoBuffer(buffer, i);
                                                if (receivedLength > 0) {
                                                    if (!mReceivedVideo) {
                                                        mReceivedVideo = true;
                                                        Log.d("Received video");
                                                    }
                                                    // A hardware decoder for a used slot is created on
                                                    // its first data, then the activity is asked to
                                                    // refresh its previews.
                                                    if (mVideoCodec.isUsed(i) && mVideoCodec.isUsingHardwareDecoder() && !mVideoCodec.isDecoderCreated(i)) {
                                                        mVideoCodec.createDecoder(i);
                                                        updateVideoPreviews();
                                                    }
                                                    mVideoCodec.decodeFrame(i, buffer, receivedLength);
                                                }
                                            }
                                            try {
                                                sleep(10);
                                            } catch (InterruptedException e) {
                                                break;
                                            }
                                        }
                                        Log.d("Stop receiving video");
                                    }
                                };
                                mReceiveVideoThread.setPriority(Thread.NORM_PRIORITY);
                                mReceiveVideoThread.start();
                            }
                            // The whiteboard is joined only after the MCU join succeeds; a failed
                            // MCU join closes the session and queues uncall(false).
                            joinWhiteboard();
                            break;
                        } else {
                            Log.e("Unable to join MCU");
                            if (mInSession) {
                                onSessionClosed();
                            }
                            uncall(false);
                            break;
                        }
                    case Messages.VISIO_UNJOIN_MCU:
                        bundle.putBoolean("result", VisioClientNative.sInstance.unjoinMCU());
                        // The whiteboard is left after the MCU, whatever the MCU result.
                        unjoinWhiteboard();
                        break;
                    case Messages.VISIO_JOIN_WHITEBOARD:
                        boolean joinedWhiteboard = VisioClientNative.sInstance.joinWhiteboard();
                        bundle.putBoolean("result", joinedWhiteboard);
                        if (!joinedWhiteboard) {
                            Log.e("Unable to connect to whiteboard");
                            break;
                        } else {
                            break;
                        }
                    case Messages.VISIO_UNJOIN_WHITEBOARD:
                        boolean unjoinedWhiteboard = VisioClientNative.sInstance.unjoinWhiteboard();
                        bundle.putBoolean("result", unjoinedWhiteboard);
                        if (!unjoinedWhiteboard) {
                            Log.e("Unable to disconnect from whiteboard");
                            break;
                        } else {
                            break;
                        }
                    // Outside a call the client uses default parameters, and in a call those from
                    // the native layer. Either way the response carries them under "parameters".
                    case Messages.VISIO_GET_CAMERA_PARAMETERS:
                        if (!mIsCalled && !mIsCalling) {
                            mVisioParametersInput = new VisioParameters();
                        } else {
                            mVisioParametersInput = VisioClientNative.sInstance.getVisioParameters();
                        }
                        bundle.putSerializable("parameters", mVisioParametersInput);
                        bundle.putBoolean("result", true);
                        break;
                    // Outside a call this only arms sending; onVideoReceived still needs
                    // mInSession. In a call, success arms sending when already in session or not
                    // connected, and joins when connected without a session. A failure during a
                    // session drops it and queues uncall(false).
                    case Messages.VISIO_SET_CAMERA_PARAMETERS:
                        boolean parametersSet;
                        if (!mIsCalled && !mIsCalling) {
                            mLastFrame = 1;
                            parametersSet = true;
                        } else {
                            parametersSet = VisioClientNative.sInstance.setVisioParameters(mVisioParametersOutput);
                            if (parametersSet) {
                                if (mInSession || mStatus != Messages.STATUS_CONNECTED) {
                                    mLastFrame = 1;
                                } else {
                                    join();
                                }
                            } else if (mInSession) {
                                mInSession = false;
                                uncall(false);
                            }
                        }
                        if (!parametersSet) {
                            Log.e("Error in VISIO_SET_CAMERA_PARAMETERS");
                        }
                        bundle.putBoolean("result", parametersSet);
                        break;
                    case Messages.VISIO_SET_VIDEO:
                        String videoLogin = bundle.getString("login");
                        int pos = bundle.getInt("pos");
                        if (videoLogin != null) {
                            VisioClientNative.sInstance.setVideo(pos, videoLogin);
                        } else {
                            VisioClientNative.sInstance.unsetVideo(pos);
                        }
                        updateVideoPreviews();
                        break;
                    // A missing "data" array leaves sent false, with no fallback.
                    case Messages.VISIO_SEND_IMAGE:
                        boolean sent = false;
                        byte[] data = bundle.getByteArray("data");
                        int wbId = bundle.getInt("wbId");
                        if (data != null) {
                            // The native send is tried only in a call with joined users.
                            // Otherwise, or when it fails, the image goes to the activity through
                            // sendImageByBatch.
                            if ((mIsCalled || mIsCalling) && VisioClientNative.sInstance.getSessionJoinedUsersCount() > 0) {
                                sent = VisioClientNative.sInstance.sendImage(data, wbId);
                            }
                            // Fall back to handing the image to the activity
                            if (!sent) {
                                Log.w("Unable to send image using whiteboard, sending it by email");
                                sent = sendImageByBatch(data);
                            }
                        }
                        bundle.putBoolean("result", sent);
                        break;
                    case Messages.VISIO_USE_WHITEBOARD:
                        boolean useWhiteboard = bundle.getBoolean("useWhiteboard");
                        Log.i("Using whiteboard java ? " + useWhiteboard);
                        VisioClientNative.sInstance.useWhiteboard(useWhiteboard);
                        break;
                    default:
                        Log.w("Action " + action + " not processed");
                        break;
                }
                // Every handled bundle goes back, with or without a "result" key. Only the
                // already-connecting path returns before this.
                if (mActivityHandler.get() != null) {
                    Message message = mActivityHandler.get().obtainMessage(Messages.VISIO_RESPONSE);
                    message.setData(bundle);
                    mActivityHandler.get().sendMessage(message);
                }
            }
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * Drains all queued native messages in one pass; a null message ends the pass until the next
     * poll.
     */
    private void processMessages() {
        while (true) {
            VisioMessage message = VisioClientNative.sInstance.processMessage();
            if (message != null) {
                processMessage(message);
            } else {
                return;
            }
        }
    }

    private void sendProgress(int progress, int total) {
        if (mActivityHandler.get() != null) {
            Message message = mActivityHandler.get().obtainMessage(Messages.VISIO_PROGRESS);
            Bundle bundle = new Bundle();
            bundle.putInt("progress", progress);
            bundle.putInt("total", total);
            message.setData(bundle);
            mActivityHandler.get().sendMessage(message);
        }
    }

    /**
     * Runs on the messages thread; changes that need the native layer are mostly queued as actions
     * rather than called here.
     */
    private void processMessage(VisioMessage visioMessage) {
        boolean used = true;
        switch (visioMessage.type) {
            case MESSAGE_ERROR:
                // The error code is kept in mLastError even when no handler is attached.
                mLastError = visioMessage.paramInt;
                if (mActivityHandler.get() != null) {
                    Message message = mActivityHandler.get().obtainMessage(Messages.VISIO_ERROR);
                    Bundle bundle = new Bundle();
                    bundle.putInt("error", visioMessage.paramInt);
                    message.setData(bundle);
                    mActivityHandler.get().sendMessage(message);
                    return;
                }
                return;
            case MESSAGE_CONTACT_UPDATED:
                Contact contact = (Contact) visioMessage.paramObj1;
                if (mContacts != null && contact != null) {
                    mContacts.updateContact(contact);
                }
                if (mActivityHandler.get() != null) {
                    Message contactMessage = mActivityHandler.get().obtainMessage(Messages.VISIO_UPDATE_CONTACT);
                    Bundle contactBundle = new Bundle();
                    contactBundle.putParcelable("contact", contact);
                    contactMessage.setData(contactBundle);
                    mActivityHandler.get().sendMessage(contactMessage);
                    return;
                }
                return;
            // mIsCalled is set even during a session, but the activity is told of the caller only
            // when not in one.
            case MESSAGE_SESSION_CREATED:
                mIsCalled = true;
                if (!mInSession && mActivityHandler.get() != null) {
                    Message callMessage = mActivityHandler.get().obtainMessage(Messages.VISIO_CALLED);
                    Bundle callBundle = new Bundle();
                    Contact caller = (Contact) visioMessage.paramObj1;
                    if (!(mContacts == null || caller == null)) {
                        mContacts.updateContact(caller);
                    }
                    callBundle.putParcelable("contact", caller);
                    callMessage.setData(callBundle);
                    mActivityHandler.get().sendMessage(callMessage);
                    return;
                }
                return;
            case MESSAGE_SESSION_SHOULD_JOIN:
                onSessionShouldJoin();
                return;
            case MESSAGE_SESSION_SHOULD_CLOSE:
                mConnectionLost = false;
                // uncall(true) clears mIsCalled once processed, unlike the false calls after
                // failed joins.
                uncall(true);
                return;
            // Clears both call flags, marks the connection lost if a session was open, and queues
            // a forced disconnect. That disconnect later stops the native layer, closes the
            // session again and queues the MCU leave. The session is also closed here at once.
            case MESSAGE_DISCONNECTED:
            case MESSAGE_SERVER_LOST:
                mIsCalled = false;
                mIsCalling = false;
                if (mInSession) {
                    mConnectionLost = true;
                }
                setStatus(Messages.STATUS_DISCONNECTED);
                if (mActivityHandler.get() != null) {
                    mActivityHandler.get().sendEmptyMessage(Messages.VISIO_DISCONNECTED);
                }
                disconnect(true);
                if (mInSession) {
                    onSessionClosed();
                    return;
                }
                return;
            case MESSAGE_UPLOAD_PROGRESS:
                // Example: values 500, 200, 400, 0 send 0/500, 200/500, 400/500, then 500/500,
                // after which the totals reset and photo sending stops.
                int progress = visioMessage.paramInt;
                // 0 ends the transfer, the first non-zero value is the total
                if (progress == 0) {
                    mCurrentProgressValue = mCurrentProgressTotal;
                } else if (mCurrentProgressTotal == 0) {
                    mCurrentProgressTotal = progress;
                    mCurrentProgressValue = 0;
                } else {
                    mCurrentProgressValue = progress;
                }
                sendProgress(mCurrentProgressValue, mCurrentProgressTotal);
                if (progress == 0) {
                    mCurrentProgressTotal = 0;
                    mCurrentProgressValue = 0;
                    stopSendingPhotos();
                    return;
                }
                return;
            case MESSAGE_DOWNLOAD_PROGRESS:
                Log.d("Receive progress " + visioMessage.paramInt);
                return;
            case MESSAGE_ZOOM:
                // Remote zoom is used only in a session. It goes out as the same VISIO_ZOOM message
                // that zoom() re-posts.
                if (mActivityHandler.get() == null || !mInSession) {
                    return;
                }
                Message zoomMessage = mActivityHandler.get().obtainMessage(Messages.VISIO_ZOOM);
                Bundle zoomBundle = new Bundle();
                zoomBundle.putInt("zoom", visioMessage.paramInt);
                zoomMessage.setData(zoomBundle);
                mActivityHandler.get().sendMessage(zoomMessage);
                return;
            // Reset, photo, flash and switch requests are dropped outside a session or while a
            // photo is being taken or sent.
            case MESSAGE_RESET:
                if (mActivityHandler.get() != null && mInSession && !isTakingOrSendingPhotos()) {
                    mActivityHandler.get().sendEmptyMessage(Messages.VISIO_RESET);
                    return;
                }
                return;
            case MESSAGE_PHOTO:
                if (mActivityHandler.get() != null && mInSession && !isTakingOrSendingPhotos()) {
                    Log.d("MESSAGE_PHOTO");
                    Message photoMessage = mActivityHandler.get().obtainMessage(Messages.VISIO_PHOTO);
                    Bundle photoBundle = new Bundle();
                    // The remote board id travels to the activity, which can pass it to photo().
                    photoBundle.putInt("wbId", visioMessage.paramInt);
                    photoMessage.setData(photoBundle);
                    mActivityHandler.get().sendMessage(photoMessage);
                    return;
                }
                return;
            case MESSAGE_FLASH:
                if (mActivityHandler.get() != null && mInSession && !isTakingOrSendingPhotos()) {
                    mActivityHandler.get().sendEmptyMessage(Messages.VISIO_FLASH);
                    return;
                }
                return;
            case MESSAGE_SWITCH_CAMERA:
                // Switching also needs Log.useCameraSwitch to be on.
                if (mActivityHandler.get() != null && mInSession && !isTakingOrSendingPhotos() && Log.useCameraSwitch) {
                    mActivityHandler.get().sendEmptyMessage(Messages.VISIO_SWITCH_CAMERA);
                    return;
                }
                return;
            case MESSAGE_RECEIVE_IMAGE:
                String extension;
                Log.d("Received an image");
                if (visioMessage.paramObj1 != null) {
                    ByteBuffer imageBuffer = (ByteBuffer) visioMessage.paramObj1;
                    try {
                        // The buffer's whole capacity is copied, so the saved file is that many
                        // bytes.
                        int capacity = imageBuffer.capacity();
                        byte[] imageData = new byte[capacity];
                        imageBuffer.get(imageData);
                        extension = Utils.getExtensionFromContent(imageData);
                        if (extension == null) {
                            Log.w("Unable to save file because empty");
                            return;
                        }
                        // The name comes from the content's hash plus the detected extension, so
                        // receiving the same image again overwrites the same file.
                        String fileName = Utils.md5(imageData) + "." + extension;
                        Log.i("Received " + fileName + " of " + capacity + " bytes");
                        FileOutputStream imageStream = new FileOutputStream(Log.receivedFilesDirectory + "/" + fileName);
                        try {
                            imageStream.write(imageData);
                        } finally {
                            imageStream.close();
                        }
                        if (mActivityHandler.get() != null) {
                            mActivityHandler.get().sendEmptyMessage(Messages.MESSAGE_SHOW_PHOTOS);
                            return;
                        }
                        return;
                    } catch (IOException e) {
                        Log.e("Unable to save received image: " + e);
                        return;
                    }
                } else {
                    return;
                }
            case MESSAGE_RECEIVE_PDF:
                Log.d("Received a PDF");
                // PDFs are written to the same directory and trigger the same MESSAGE_SHOW_PHOTOS
                // message as images.
                if (visioMessage.paramObj1 != null) {
                    ByteBuffer pdfBuffer = (ByteBuffer) visioMessage.paramObj1;
                    String pdfName = (String) visioMessage.paramObj2;
                    // Keep only the file name part so the file stays in the received files directory
                    if (pdfName != null) {
                        pdfName = new File(pdfName).getName();
                    }
                    try {
                        int pdfCapacity = pdfBuffer.capacity();
                        byte[] pdfData = new byte[pdfCapacity];
                        pdfBuffer.get(pdfData);
                        Log.i("Received " + pdfName + " of " + pdfCapacity + " bytes");
                        FileOutputStream pdfStream = new FileOutputStream(Log.receivedFilesDirectory + "/" + pdfName);
                        try {
                            pdfStream.write(pdfData);
                        } finally {
                            pdfStream.close();
                        }
                        if (mActivityHandler.get() != null) {
                            mActivityHandler.get().sendEmptyMessage(Messages.MESSAGE_SHOW_PHOTOS);
                            return;
                        }
                        return;
                    } catch (IOException e) {
                        Log.e("Unable to save received image: " + e);
                        return;
                    }
                } else {
                    return;
                }
            // Re-sends the login already stored for that slot; a slot with no login is ignored.
            case MESSAGE_RECEIVE_VIDEO:
                int videoPos = visioMessage.paramInt;
                String loginForPos = mVideoCodec.getLoginForPos(videoPos);
                if (loginForPos != null) {
                    VisioClientNative.sInstance.setVideo(videoPos, loginForPos);
                    updateVideoPreviews();
                    return;
                }
                return;
            // paramInt 1 means the login is in use. A known slot is reused, otherwise the first
            // unused one. With no free slot (-1), nothing is marked. A login not in use is unset
            // natively only if it has a slot and a session is open.
            case MESSAGE_USER_STATUS:
                if (visioMessage.paramObj1 != null) {
                    String login = (String) visioMessage.paramObj1;
                    if (visioMessage.paramInt != 1) {
                        used = false;
                    }
                    int posForLogin = mVideoCodec.getPosForLogin(login);
                    if (used) {
                        if (posForLogin == -1) {
                            posForLogin = mVideoCodec.getFirstUnusedPos();
                        }
                        if (posForLogin > -1) {
                            mVideoCodec.setLogin(posForLogin, login);
                            if (mInSession) {
                                // Native video is set only in a session; outside one, the codec
                                // just records the login for the slot.
                                VisioClientNative.sInstance.setVideo(posForLogin, login);
                            }
                        }
                    } else if (posForLogin > -1 && mInSession) {
                        VisioClientNative.sInstance.unsetVideo(posForLogin);
                    }
                    if (posForLogin > -1) {
                        mVideoCodec.setUsed(posForLogin, used);
                        updateVideoPreviews();
                        return;
                    }
                    return;
                }
                return;
            // Rotation requests are only logged.
            case MESSAGE_ROTATE:
                Log.d("Received a rotation request");
                return;
            // MESSAGE_NONE and MESSAGE_RECEIVE_AUDIO are accepted and ignored.
            case MESSAGE_NONE:
            case MESSAGE_RECEIVE_AUDIO:
                return;
            default:
                Log.w("Message " + visioMessage.type + " unknown");
                return;
        }
    }

    /**
     * Asks the activity to refresh its previews; called after slot, login or decoder changes.
     */
    private void updateVideoPreviews() {
        if (mActivityHandler.get() != null) {
            mActivityHandler.get().sendEmptyMessage(Messages.VISIO_UPDATE_VIDEO_PREVIEWS);
        }
    }
}
