/*
 * Stand-in for the phone's camera hardware behind a camera2 capture session (Robolectric's session accepts requests
 * and does nothing): the repeating request exposes the scene of PhoneCamera every 200 ms into its targets (YUV 4:2:0
 * frames into an ImageReader through PhoneImageReader, the picture on a SurfaceView's surface), a single capture
 * completes 100 ms later (a JPEG into a JPEG ImageReader, at the request's quality), 300 ms when it starts the
 * autofocus, which stays locked until a request cancels it; every request's callback gets its result (focus state,
 * exposure converged). Any other setting (flash, torch, zoom) is accepted. Callbacks come on the request's handler,
 * the calling thread's looper when null, as on a phone. Registered in src/test/resources/robolectric.properties.
 */
package standin.phone;

import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.util.Arrays;

@Implements(CameraCaptureSessionImpl.class)
public class PhoneCaptureSession extends ShadowCameraCaptureSessionImpl {
    @RealObject
    private CameraCaptureSessionImpl mSession;
    private CaptureRequest mRepeating;
    private CameraCaptureSession.CaptureCallback mRepeatingCallback;
    private Handler mRepeatingHandler;
    private int mSequence;
    private int mAborts;
    private int mFrameCount;
    private boolean mFocusLocked;
    private boolean mClosed;

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            if (mRepeating == null || mClosed) {
                return;
            }
            expose(mRepeating, mRepeatingCallback);
            mRepeatingHandler.postDelayed(this, PhoneCamera.FRAME_INTERVAL_MS);
        }
    };

    private static Handler handler(Handler handler) {
        return handler != null ? handler : new Handler(Looper.myLooper());
    }

    @Override
    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
            Handler handler) {
        stopRepeating();
        mRepeating = request;
        mRepeatingCallback = callback;
        mRepeatingHandler = handler(handler);
        mRepeatingHandler.postDelayed(mFrame, PhoneCamera.FRAME_INTERVAL_MS);
        return ++mSequence;
    }

    @Override
    @Implementation
    protected int capture(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback,
            Handler handler) {
        final int aborts = mAborts;
        Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        handler(handler).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mClosed && aborts == mAborts) {
                    expose(request, callback);
                }
            }
        }, trigger != null && trigger == CameraMetadata.CONTROL_AF_TRIGGER_START ? PhoneCamera.FOCUS_DELAY_MS
                : PhoneCamera.PICTURE_DELAY_MS);
        return ++mSequence;
    }

    @Implementation
    protected void stopRepeating() {
        if (mRepeatingHandler != null) {
            mRepeatingHandler.removeCallbacks(mFrame);
        }
        mRepeating = null;
    }

    /** The single captures asked before are dropped. */
    @Implementation
    protected void abortCaptures() {
        mAborts++;
    }

    @Override
    @Implementation
    protected void close() {
        if (!mClosed) {
            mClosed = true;
            stopRepeating();
            super.close();
        }
    }

    /** One exposure of the scene into the request's targets, then the request's result. */
    private void expose(CaptureRequest request, CameraCaptureSession.CaptureCallback callback) {
        Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        if (trigger != null && trigger != CameraMetadata.CONTROL_AF_TRIGGER_IDLE) {
            mFocusLocked = trigger == CameraMetadata.CONTROL_AF_TRIGGER_START;
        }
        boolean back = "0".equals(mSession.getDevice().getId());
        int shift = mFrameCount++ * 4;
        long timestamp = SystemClock.elapsedRealtimeNanos();
        for (Surface target : request.getTargets()) {
            ImageReader reader = PhoneImageReader.of(target);
            if (reader != null && reader.getImageFormat() == ImageFormat.JPEG) {
                Byte quality = request.get(CaptureRequest.JPEG_QUALITY);
                PhoneImageReader.queue(reader, timestamp, PhoneCamera.jpeg(reader.getWidth(), reader.getHeight(),
                        quality != null ? quality : 90, shift, back));
            } else if (reader != null) {
                PhoneImageReader.queue(reader, timestamp, frame(reader.getWidth(), reader.getHeight(), shift, back));
            } else if (target instanceof PhoneSurfaceView.HolderSurface) {
                SurfaceHolder holder = ((PhoneSurfaceView.HolderSurface) target).holder;
                Canvas canvas = holder.lockCanvas();
                if (canvas != null) {
                    PhoneCamera.drawScene(canvas, canvas.getWidth(), canvas.getHeight(), shift, back);
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
        if (callback != null) {
            callback.onCaptureStarted(mSession, request, timestamp, mFrameCount);
            callback.onCaptureCompleted(mSession, request, TotalCaptureResultBuilder.newBuilder()
                    .set(CaptureResult.CONTROL_AF_STATE, mFocusLocked ? CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED
                            : CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED)
                    .set(CaptureResult.CONTROL_AE_STATE, CameraMetadata.CONTROL_AE_STATE_CONVERGED).build());
        }
    }

    /** The Y, U and V planes of a YUV 4:2:0 frame: a gradient that moves with each frame, tinted by the camera. */
    private static byte[][] frame(int width, int height, int shift, boolean back) {
        byte[] y = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int x = 0; x < width; x++) {
                y[row * width + x] = (byte) (x + row + shift);
            }
        }
        byte[] u = new byte[width * height / 4];
        byte[] v = new byte[u.length];
        Arrays.fill(u, (byte) 140);
        Arrays.fill(v, (byte) (back ? 110 : 150));
        return new byte[][] {y, u, v};
    }
}
