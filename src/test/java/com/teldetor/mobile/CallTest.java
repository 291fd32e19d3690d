/*
 * Runs a call from the expert through the camera screen using AppFlow's expert endpoints, and
 * checks what the phone shows and sends. This covers ringing and hang-up, the camera screen's
 * views, photos reaching the whiteboard, and remote zoom, flash, switch and reset. It also covers
 * camera2 capture requests, received files, photos queued offline, progress messages, the video
 * grid and encoder formats. Most tests log in, then ringAndAnswer waits until the server's state
 * shows one session joined by the user, and later checks poll state() or boards() with
 * mHost.waitFor. A photo is read back byte for byte with board(index), where the index is the
 * whiteboard count taken just before the photo.
 */
package com.teldetor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.phone.Host;
import standin.phone.PhoneCamera;

/** The expert's call answered, the camera screen, photos, remote commands, files received. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Wait limit for every waitFor in this class.
     */
    private static final long T = AppFlow.TIMEOUT;
    /**
     * Expert request that makes the expert call the phone's user; used by incomingCall and
     * ringAndAnswer.
     */
    private static final String CALL = "call?from=expert@example.com&to=tech@example.com";
    /**
     * Set by each test that logs in. The helpers read it, so AppFlow.loggedIn must run before
     * ringAndAnswer or waiting.
     */
    private Host mHost;

    @Before
    public void setUp() throws Exception {
        AppFlow.reset();
    }

    @Test
    public void incomingCall() throws Exception {
        mHost = AppFlow.loggedIn();
        WelcomeActivity welcome = mHost.top(WelcomeActivity.class);
        AnswerButton reply = welcome.findViewById(R.id.reply);
        AppFlow.expert(CALL);
        // Ringing means the answer button is in its called state and the welcome screen's media
        // player is playing.
        assertTrue(mHost.waitFor(() -> reply.isCalled() && ringing(welcome), T));
        AppFlow.expert("hangup");
        assertTrue(mHost.waitFor(() -> !reply.isCalled() && !ringing(welcome), T));
        // After a hang-up, the next call must still ring and be answerable.
        ringAndAnswer();
    }

    @Test
    public void cameraScreen() throws Exception {
        CameraActivity camera = answer();
        // The count is taken first, so the wait needs more than two new frames rather than a
        // leftover count.
        int frames = state().getInt("videoFrames");
        assertTrue(mHost.waitFor(() -> state().optInt("videoFrames") > frames + 2, T));

        CroppedView input = camera.findViewById(R.id.input_view);
        CroppedView output = camera.findViewById(R.id.output_view1);
        AppFlow.expert("video?show=1");
        // Once the expert's video is shown, the phone's own view goes full screen and the expert's
        // view gets a non-zero width.
        assertTrue(mHost.waitFor(() -> input.isFullscreen() && output.getLayoutParams().width > 0, T));
        // Each long click swaps which of the two views is full screen.
        output.performLongClick();
        assertTrue(output.isFullscreen() && !input.isFullscreen());
        output.performLongClick();
        assertTrue(input.isFullscreen() && !output.isFullscreen());

        CheckBox speaker = camera.findViewById(R.id.speaker);
        AudioManager audio = (AudioManager) camera.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(mHost.waitFor(() -> speaker.getVisibility() == View.VISIBLE, T));
        // The button toggles the speakerphone, so the result is compared with the state before the
        // click rather than with a fixed value.
        boolean on = audio.isSpeakerphoneOn();
        speaker.performClick();
        assertEquals(!on, audio.isSpeakerphoneOn());

        camera.findViewById(R.id.flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, PhoneCamera.getLastOpened().getParameters().getFlashMode());
        camera.findViewById(R.id.switch_camera).performClick();
        // After the switch, camera id "1" is current and video frames keep coming.
        assertTrue(mHost.waitFor(() -> "1".equals(CameraWrapper.sInstance.getCameraId()) && state().optInt("videoFrames") > 0, T));

        AppFlow.expert("hangup");
        assertTrue(mHost.waitFor(() -> mHost.top(WelcomeActivity.class) != null, T));
        // The hang-up closes the camera screen as well as bringing back the welcome screen.
        assertTrue(camera.isDestroyed());
    }

    @Test
    public void photoToWhiteboard() throws Exception {
        mHost = AppFlow.loggedIn();
        // Set through reflection before answering, so the photo taken below has coordinates drawn
        // on it.
        ReflectionHelpers.setField(WebClient.sInstance, "mPutCoordsInImage", true);
        CameraActivity camera = ringAndAnswer();
        int boards = state().getInt("whiteboard");
        camera.findViewById(R.id.photo).performClick();
        assertTrue(mHost.waitFor(() -> state().optInt("whiteboard") > boards && sent(camera), T));
        byte[] jpeg = board(boards);
        // The progress bar's maximum equals the photo's byte length, and some progress must have
        // been reported.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(jpeg.length, progress.getMax());
        assertTrue(progress.getProgress() > 0);
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Counts near-white pixels, those with every channel above 200, in the strip from x 5 to
        // 299 and y 5 to 29. More than 50 of those 7375 pixels must be white.
        int white = 0;
        for (int x = 5; x < 300; x++) {
            for (int y = 5; y < 30; y++) {
                int c = photo.getPixel(x, y);
                white += Math.min(Math.min(Color.red(c), Color.green(c)), Color.blue(c)) > 200 ? 1 : 0;
            }
        }
        assertTrue("coordinates written on the photo: " + white, white > 50);

        // A long click on hang-up ends the call, after which the server must list no sessions.
        camera.findViewById(R.id.hangup).performLongClick();
        assertTrue(mHost.waitFor(() -> mHost.top(WelcomeActivity.class) != null
                && state().optJSONArray("sessions").length() == 0, T));
    }

    @Test
    public void undecodablePhotoSentAsTaken() throws Exception {
        answer();
        int boards = state().getInt("whiteboard");
        // Bytes that no image decoder accepts.
        byte[] bytes = "not a picture".getBytes("US-ASCII");
        // the camera's thread hands over bytes that don't decode
        Thread camera = new Thread(() -> VisioClient.sInstance.onPictureReceived(bytes));
        camera.setDaemon(true);
        camera.start();
        camera.join(T);
        assertFalse(camera.isAlive());
        assertTrue(mHost.waitFor(() -> state().optInt("whiteboard") > boards, T));
        // The whiteboard must hold exactly the bytes handed over.
        assertArrayEquals(bytes, board(boards));
    }

    @Test
    public void cameraClosedWhileFocusing() throws Exception {
        answer();
        int frames = state().getInt("videoFrames");
        assertTrue(mHost.waitFor(() -> state().optInt("videoFrames") > frames + 2, T));
        // The cast is taken before closing, so the background handler can still be reached after
        // closeCamera.
        CameraWrapper.Common wrapper = (CameraWrapper.Common) CameraWrapper.sInstance;
        CameraWrapper.sInstance.takePhoto();
        CameraWrapper.sInstance.closeCamera();
        // Past the autofocus timeout, the camera's thread still runs what is posted to it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        // The latch counts down only if the background thread runs the posted task, so a true
        // await shows the thread still runs posted work after the close.
        CountDownLatch after = new CountDownLatch(1);
        wrapper.mBackgroundHandler.post(after::countDown);
        assertTrue(after.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void remoteCommands() throws Exception {
        CameraActivity camera = answer();
        Camera.Parameters params = PhoneCamera.getLastOpened().getParameters();
        AppFlow.expert("zoom?factor=4");
        // A zoom factor of 4 must raise the camera's zoom index to at least 2.
        assertTrue(mHost.waitFor(() -> params.getZoom() >= 2, T));
        // Zoom 0 followed by reset must bring the index back to 0.
        AppFlow.expert("zoom?factor=0");
        AppFlow.expert("reset");
        assertTrue(mHost.waitFor(() -> params.getZoom() == 0, T));

        int boards = state().getInt("whiteboard");
        // The wb value is carried into the new whiteboard entry, read back at the index equal to
        // the count taken before.
        AppFlow.expert("photo?wb=3");
        assertTrue(mHost.waitFor(() -> boards().length() > boards && sent(camera), T));
        assertEquals(3, boards().getJSONObject(boards).getInt("wb"));

        CheckBox flash = camera.findViewById(R.id.flash);
        AppFlow.expert("flash");
        // The remote flash command must both check the button and turn the wrapper's flash on.
        assertTrue(mHost.waitFor(() -> flash.isChecked() && CameraWrapper.sInstance.getFlash(), T));
        CheckBox front = camera.findViewById(R.id.switch_camera);
        AppFlow.expert("switch");
        assertTrue(mHost.waitFor(() -> front.isChecked() && "1".equals(CameraWrapper.sInstance.getCameraId()), T));
    }

    @Test
    public void callThroughCamera2() throws Exception {
        CameraActivity camera = answerThroughCamera2();
        int frames = state().getInt("videoFrames");
        assertTrue(mHost.waitFor(() -> state().optInt("videoFrames") > frames + 2, T));

        int boards = state().getInt("whiteboard");
        camera.findViewById(R.id.photo).performClick();
        assertTrue(mHost.waitFor(() -> state().optInt("whiteboard") > boards && sent(camera), T));
        byte[] jpeg = board(boards);
        // A width of 1280 matches the sensor rectangle checked at the end of this test.
        assertEquals(1280, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

        CheckBox flash = camera.findViewById(R.id.flash);
        AppFlow.expert("flash");
        assertTrue(mHost.waitFor(() -> flash.isChecked() && CameraWrapper.sInstance.getFlash(), T));
        // Zoom is set and the camera switched before reset, so reset must act on the new camera's
        // session.
        AppFlow.expert("zoom?factor=2");
        camera.findViewById(R.id.switch_camera).performClick();
        int before = state().getInt("videoFrames");
        assertTrue(mHost.waitFor(() -> "1".equals(CameraWrapper.sInstance.getCameraId())
                && state().optInt("videoFrames") > before + 2, T));
        AppFlow.expert("reset");
        // With no zoom, the crop region of the repeating request is the whole sensor area, 1280 by
        // 960.
        Rect sensor = new Rect(0, 0, 1280, 960);
        assertTrue(mHost.waitFor(() -> {
            CaptureRequest preview = repeating();
            return preview != null && sensor.equals(preview.get(CaptureRequest.SCALER_CROP_REGION));
        }, T));
    }

    @Test
    public void camera2PhotosFromReportedResults() throws Exception {
        CameraActivity camera = answerThroughCamera2();
        assertTrue(mHost.waitFor(() -> repeating() != null, T));
        // The callback the wrapper attaches to its video requests, read so the test can feed it
        // results by hand.
        CameraCaptureSession.CaptureCallback results = ReflectionHelpers.getField(CameraWrapper.sInstance,
                "mVideoCaptureCallback");
        // No focus state reported: the partial and the total result take one still picture.
        int boards = state().getInt("whiteboard");
        int aborts = aborts();
        camera.findViewById(R.id.photo).performClick();
        // A result with no keys set.
        TotalCaptureResult noFocusState = TotalCaptureResultBuilder.newBuilder().build();
        results.onCaptureProgressed(null, null, noFocusState);
        results.onCaptureCompleted(null, null, noFocusState);
        // The two results together must raise the abort count by exactly one.
        assertEquals(aborts + 1, aborts());
        assertTrue(mHost.waitFor(() -> state().optInt("whiteboard") > boards && sent(camera), T));

        // Exposure asking for a precapture: its trigger, like the focus ones, stays off the later requests.
        int before = state().getInt("whiteboard");
        camera.findViewById(R.id.photo).performClick();
        // Focus is locked while exposure is still searching, and then exposure reaches precapture;
        // the photo must still arrive after these two results.
        results.onCaptureCompleted(null, null, TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_SEARCHING).build());
        results.onCaptureCompleted(null, null, TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_PRECAPTURE).build());
        assertTrue(mHost.waitFor(() -> state().optInt("whiteboard") > before && sent(camera), T));
        // The flash click comes after the photo, and both triggers must then read idle in the
        // repeating request.
        camera.findViewById(R.id.flash).performClick();
        assertEquals(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE,
                (int) repeating().get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) repeating().get(CaptureRequest.CONTROL_AF_TRIGGER));
    }

    @Test
    public void filesFromExpert() throws Exception {
        CameraActivity camera = answer();
        View gallery = camera.findViewById(R.id.gallery);
        // The gallery stays hidden until files arrive.
        assertEquals(View.GONE, gallery.getVisibility());
        byte[] png = image(Bitmap.CompressFormat.PNG, 0xff00ff00);
        // A tiny PDF body; only its bytes are compared.
        byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes("US-ASCII");
        AppFlow.expert("image", png);
        // The folder part of the name is dropped, so the file lands as report.pdf directly in the
        // received directory.
        AppFlow.expert("pdf?name=docs/report.pdf", pdf);
        File received = new File(Log.receivedFilesDirectory);
        // Exactly two files, the PNG and the PDF, must be present and the gallery must be showing.
        assertTrue(mHost.waitFor(() -> received.list().length == 2 && gallery.getVisibility() == View.VISIBLE, T));
        assertArrayEquals(pdf, Files.readAllBytes(new File(received, "report.pdf").toPath()));
        // The PNG's name is not fixed, so it is found by its extension.
        File[] images = received.listFiles((dir, name) -> name.endsWith(".png"));
        assertArrayEquals(png, Files.readAllBytes(images[0].toPath()));
    }

    @Test
    public void offlinePhotosSentInNextCall() throws Exception {
        mHost = AppFlow.loggedIn();
        byte[][] photos = {image(Bitmap.CompressFormat.JPEG, 0xffff0000), image(Bitmap.CompressFormat.JPEG, 0xff0000ff)};
        // Offline mode is set before the batch is built, so the photos are stored in the batch
        // directory rather than sent.
        CameraActivity.sOfflineMode = true;
        WebClient.sInstance.resetCurrentBatch();
        WebClient.sInstance.addPhotoToCurrentBatch(photos[0]);
        WebClient.sInstance.addTypeTextFileToCurrentBatch();
        WebClient.sInstance.addPhotoToCurrentBatch(photos[1]);
        WebClient.sInstance.addCommentsToCurrentBatch("two photos");
        WebClient.sInstance.addTypeTextFileToCurrentBatch();
        File batch = new File(Log.getBatchDirectory(WebClient.sInstance.getCurrentBatch()));
        // The batch must hold whiteboard.txt and both JPEGs before the call starts.
        assertTrue(mHost.waitFor(() -> new File(batch, "whiteboard.txt").exists() && jpegs(batch) == 2, T));

        int boards = state().getInt("whiteboard");
        CameraActivity camera = ringAndAnswer();
        View photo = camera.findViewById(R.id.photo);
        // With photos queued, the photo button shows its waiting state as soon as the call is
        // joined.
        assertTrue(waiting(photo));
        photo.performClick();
        // One click sends both queued photos: the whiteboard grows by exactly two, the batch holds
        // no JPEG and the button leaves its waiting state.
        assertTrue(mHost.waitFor(() -> state().optInt("whiteboard") == boards + 2 && jpegs(batch) == 0
                && !waiting(photo), T));
        assertTrue(mHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()
                && !VisioClient.sInstance.isTakingOrSendingPhotos(), T));
        // The order of sending is not fixed, so each original photo only has to match one of the
        // two boards.
        List<byte[]> sent = Arrays.asList(board(boards), board(boards + 1));
        for (byte[] jpeg : photos) {
            assertTrue(sent.stream().anyMatch(b -> Arrays.equals(b, jpeg)));
        }
    }

    @Test
    public void progressCounting() throws Exception {
        // No login here: a wrapper is created and messages go straight into processMessage through
        // reflection.
        CameraWrapper.createInstance(RuntimeEnvironment.getApplication(), 1);
        List<int[]> got = new ArrayList<>();
        // Records each progress and total pair that the client posts to the main looper.
        Handler handler = new Handler(Looper.getMainLooper(), m -> got.add(new int[] {m.getData().getInt("progress"),
                m.getData().getInt("total")}));
        VisioClient.sInstance.setHandler(handler);
        VisioClient.sInstance.startSendingPhotos();
        // As the expected pairs show, the first value sets the total and later non-zero values are
        // progress; 0 ends the sending, and the value after it starts a new total. Traced: 500
        // gives (0,500), 200 and 400 give (200,500) and (400,500), 0 gives (500,500), and 300
        // gives (0,300).
        for (int value : new int[] {500, 200, 400, 0, 300}) {
            VisioMessage message = new VisioMessage();
            message.type = 8;
            message.paramInt = value;
            ReflectionHelpers.callInstanceMethod(VisioClient.sInstance, "processMessage",
                    ClassParameter.from(VisioMessage.class, message));
            if (value == 0) {
                assertFalse(VisioClient.sInstance.isTakingOrSendingPhotos());
            }
        }
        // The messages are posted rather than delivered at once, so the looper is drained before
        // comparing.
        shadowOf(Looper.getMainLooper()).idle();
        // Keeps the handler strongly reachable up to this point, so it cannot be collected before
        // its messages are handled.
        Reference.reachabilityFence(handler);
        int[][] expected = {{0, 500}, {200, 500}, {400, 500}, {500, 500}, {0, 300}};
        assertArrayEquals(expected, got.toArray(new int[0][]));
    }

    @Test
    public void videoLayout() {
        CameraWrapper.createInstance(RuntimeEnvironment.getApplication(), 1);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).create().get();
        // A 1920 by 1080 screen is forced so the cell sizes below are fixed.
        ReflectionHelpers.setField(camera, "mScreenWidth", 1920);
        ReflectionHelpers.setField(camera, "mScreenHeight", 1080);
        VideoCodec codec = VisioClient.sInstance.getVideoCodec();
        codec.setMaxVideos(4);
        // Expected left, top, width and height of each output for 1 to 4 used videos. One video
        // gets 1560 by 1170. Two or more get 780 by 585 cells, and a third cell alone sits centred
        // at left 390 on the second row.
        int[][][] cells = {
                {{0, 0, 1560, 1170}},
                {{0, 0, 780, 585}, {780, 0, 780, 585}},
                {{0, 0, 780, 585}, {780, 0, 780, 585}, {390, 585, 780, 585}},
                {{0, 0, 780, 585}, {780, 0, 780, 585}, {0, 585, 780, 585}, {780, 585, 780, 585}}};
        for (int used = 1; used <= 4; used++) {
            // One more video is marked used each round, then the preview update message lays the
            // outputs out.
            codec.setUsed(used - 1, true);
            camera.handleMessage(Message.obtain(null, Messages.VISIO_UPDATE_VIDEO_PREVIEWS));
            for (int pos = 0; pos < 4; pos++) {
                // Unused outputs must have zero width and height; their margins are not checked.
                int[] cell = pos < used ? cells[used - 1][pos] : new int[] {0, 0, 0, 0};
                assertCell(cell, camera.findViewById(getId(camera, "output_view" + (pos + 1))), pos < used);
            }
            // The phone's own view stays 360 by 270 at left 1560 and top 810 every round, which
            // puts it in the bottom-right corner because 1560 + 360 = 1920 and 810 + 270 = 1080.
            assertCell(new int[] {1560, 810, 360, 270}, camera.findViewById(R.id.input_view), true);
        }
    }

    @Test
    public void encoderFormatsInCommonWithTheCamera() {
        // an H.264 encoder taking semi-planar frames, as NV21 previews give
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 640, 480)).setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build()).build());
        CameraWrapper.createInstance(RuntimeEnvironment.getApplication(), 1);
        CameraWrapper.sInstance.setCameraId("0");
        VisioParameters input = new VisioParameters();
        input.setVideoInputFormat(20);
        VideoCodec codec = new VideoCodec();
        codec.setParameters(input, new VisioParameters());
        // The static switch is turned off again in finally, so later tests do not use the Android
        // encoder.
        VideoCodec.sUseAndroidH264Encoder = true;
        try {
            assertTrue(codec.checkEncoderParameters());
            // NV21 must be the only format that both the encoder and the camera offer.
            assertEquals(Arrays.asList(ImageFormat.NV21), codec.findCommonEncoderCameraFormats());
        } finally {
            VideoCodec.sUseAndroidH264Encoder = false;
        }
    }

    private static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    private static void assertCell(int[] cell, View view, boolean positioned) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // Margins count only for positioned outputs; width and height are always compared.
        int[] actual = {positioned ? params.leftMargin : 0, positioned ? params.topMargin : 0, params.width,
                params.height};
        for (int i = 0; i < 4; i++) {
            // Each value may differ by 1, allowing for rounding.
            assertEquals(Arrays.toString(cell) + " " + Arrays.toString(actual), cell[i], actual[i], 1);
        }
    }

    private CameraActivity answer() throws Exception {
        mHost = AppFlow.loggedIn();
        return ringAndAnswer();
    }

    /** Camera2 chosen in the settings, then the call answered. */
    private CameraActivity answerThroughCamera2() throws Exception {
        mHost = AppFlow.loggedIn();
        // The settings are opened from the drawer and left with back, after which the wrapper must
        // have become a Camera2Wrapper.
        AppFlow.drawer(mHost, R.id.menu_preferences);
        assertTrue(mHost.waitFor(() -> mHost.top(VisioPreferenceActivity.class) != null, T));
        VisioPreferenceActivity preferences = mHost.top(VisioPreferenceActivity.class);
        ((CheckBoxPreference) preferences.findPreference("preference_use_camera2")).setChecked(true);
        preferences.onBackPressed();
        assertTrue(mHost.waitFor(() -> CameraWrapper.sInstance instanceof Camera2Wrapper, T));
        return ringAndAnswer();
    }

    /** The repeating request of the camera2 session, as the camera holds it (null when none). */
    private static CaptureRequest repeating() {
        Object session = ReflectionHelpers.getField(CameraWrapper.sInstance, "mCaptureSession");
        return session == null ? null : ReflectionHelpers.getField(Shadow.extract(session), "mRepeating");
    }

    /** How many times the camera2 session dropped its pending captures. */
    private static int aborts() {
        Object session = ReflectionHelpers.getField(CameraWrapper.sInstance, "mCaptureSession");
        // Unlike repeating, this has no null check, so a capture session must already exist when
        // it is called.
        return ReflectionHelpers.getField(Shadow.extract(session), "mAborts");
    }

    /** The expert calls, the user answers: the camera screen joins the session, its MCU and whiteboard. */
    private CameraActivity ringAndAnswer() throws Exception {
        AnswerButton reply = mHost.top().findViewById(R.id.reply);
        AppFlow.expert(CALL);
        // The click comes only once the button shows the call.
        assertTrue(mHost.waitFor(reply::isCalled, T));
        reply.performClick();
        assertTrue(mHost.waitFor(() -> {
            JSONObject state = state();
            JSONArray sessions = state.optJSONArray("sessions");
            // Answered means the camera screen is on top and exactly one session's joined list
            // holds the user. The state must also have an entry for the user in that session with
            // mcu and whiteboard both true, matched on exact JSON text, so key order matters.
            return mHost.top(CameraActivity.class) != null && sessions.length() == 1
                    && sessions.optJSONObject(0).optJSONArray("joined").toString().contains("tech@example.com")
                    && state.toString().contains("{\"login\":\"tech@example.com\",\"session\":"
                    + sessions.optJSONObject(0).optInt("id") + ",\"mcu\":true,\"whiteboard\":true}");
        }, T));
        return mHost.top(CameraActivity.class);
    }

    private static boolean ringing(WelcomeActivity welcome) {
        MediaPlayer player = ReflectionHelpers.getField(welcome, "mMediaPlayer");
        // A null player means no ringtone was started.
        return player != null && player.isPlaying();
    }

    /** The "sending photo" bar was shown and closed, the photo sending ended. */
    private static boolean sent(CameraActivity camera) {
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The latest dialog must be the sending-photo one, already closed, and the client must be
        // done with photos.
        return dialog != null && !dialog.isShowing() && camera.getString(R.string.sending_photo)
                .equals(shadowOf(dialog).getMessage().toString()) && !VisioClient.sInstance.isTakingOrSendingPhotos();
    }

    private static boolean waiting(View photo) {
        // Looks for the app's waiting attribute among the view's drawable states.
        return Arrays.stream(photo.getDrawableState()).anyMatch(s -> s == R.attr.state_waiting);
    }

    private static int jpegs(File batch) {
        String[] names = batch.list((dir, name) -> name.endsWith(".jpg"));
        // list returns null when the directory is missing, which counts as no photos.
        return names == null ? 0 : names.length;
    }

    private static byte[] image(Bitmap.CompressFormat format, int color) {
        // A 64 by 48 bitmap of one colour, compressed at quality 90; PNG ignores the quality.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    private static JSONObject state() {
        try {
            return new JSONObject(AppFlow.expert("state"));
        } catch (Exception e) {
            // Wrapped as unchecked so the lambdas given to waitFor can call it.
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray boards() {
        try {
            return new JSONArray(AppFlow.expert("whiteboard"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] board(int index) throws Exception {
        // Fetches the raw bytes of the whiteboard entry at that index from the local server's
        // port.
        try (InputStream in = new URL("http://127.0.0.1:" + AppFlow.port() + "/expert/whiteboard/" + index).openStream()) {
            return in.readAllBytes();
        }
    }
}
