/*
 * Stand-in for the phone's camera hardware behind android.hardware.Camera (Camera1), which Robolectric's ShadowCamera
 * leaves without frames or photo: while previewing it delivers NV21 frames of the preview size a few times a second
 * through the preview callback (into the queued buffers when set with a buffer), answers autofocus after a short
 * delay, and takePicture gives a real JPEG of the picture size. The scene it films is a moving gradient with the
 * camera's name and the time, also drawn on the preview display. Callbacks come on the looper of the thread that
 * opened the camera, as on a phone. Registered in src/test/resources/robolectric.properties.
 */
package standin.phone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("deprecation")
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
    static final int FRAME_INTERVAL_MS = 200;
    static final int FOCUS_DELAY_MS = 300;
    static final int PICTURE_DELAY_MS = 100;

    private static Camera sLastOpened;

    @RealObject
    private Camera mCamera;
    private int mId;
    private Handler mHandler;
    private boolean mWithBuffer;
    private final ArrayDeque<byte[]> mBuffers = new ArrayDeque<>();
    private int mFrameCount;

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            if (!isPreviewing() || isReleased()) {
                return;
            }
            deliverFrame();
            showPreview();
            mHandler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        PhoneCamera shadow = Shadow.extract(camera);
        shadow.mId = cameraId;
        shadow.mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        // A zoom of five steps, as phones announce it (Robolectric's default parameters have none).
        Camera.Parameters params = camera.getParameters();
        params.set("zoom-supported", "true");
        params.set("max-zoom", 4);
        params.set("zoom", 0);
        params.set("zoom-ratios", "100,150,200,250,300");
        sLastOpened = camera;
        return camera;
    }

    /** The camera opened last (tests reach its shadow with Shadow.extract). */
    public static Camera getLastOpened() {
        return sLastOpened;
    }

    @Resetter
    public static void reset() {
        sLastOpened = null;
        clearCameraInfo();
    }

    @Override
    @Implementation
    protected void startPreview() {
        boolean wasPreviewing = isPreviewing();
        super.startPreview();
        if (!wasPreviewing) {
            mHandler.postDelayed(mFrame, FRAME_INTERVAL_MS);
        }
    }

    @Override
    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        mHandler.removeCallbacks(mFrame);
    }

    @Override
    @Implementation
    protected void release() {
        stopPreview();
        super.release();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback cb) {
        super.setPreviewCallback(cb);
        mWithBuffer = false;
    }

    @Override
    @Implementation
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback cb) {
        super.setPreviewCallbackWithBuffer(cb);
        mWithBuffer = true;
    }

    @Override
    @Implementation
    protected void addCallbackBuffer(byte[] buffer) {
        super.addCallbackBuffer(buffer);
        mBuffers.add(buffer);
    }

    @Override
    @Implementation
    protected void autoFocus(final Camera.AutoFocusCallback cb) {
        super.autoFocus(cb);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hasRequestedAutoFocus() && !isReleased()) {
                    invokeAutoFocusCallback(true, mCamera);
                }
            }
        }, FOCUS_DELAY_MS);
    }

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        takePicture(shutter, raw, null, jpeg);
    }

    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
            final Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
        // As on a phone, the preview stops for the capture; the app restarts it.
        stopPreview();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (raw != null) {
                    raw.onPictureTaken(null, mCamera);
                }
                if (postview != null) {
                    postview.onPictureTaken(null, mCamera);
                }
            }
        });
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (jpeg != null && !isReleased()) {
                    jpeg.onPictureTaken(jpeg(), mCamera);
                }
            }
        }, PICTURE_DELAY_MS);
    }

    /** One NV21 frame of the preview size: a gradient scene that moves with each frame. */
    private void deliverFrame() {
        Camera.Size size = getParameters().getPreviewSize();
        int ySize = size.width * size.height;
        int length = ySize * 3 / 2;
        byte[] frame;
        if (mWithBuffer) {
            frame = mBuffers.poll();
            if (frame == null || frame.length < length) {
                return;
            }
        } else {
            frame = new byte[length];
        }
        int shift = mFrameCount++ * 4;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (x + y + shift);
            }
        }
        for (int i = ySize; i < length; i += 2) {
            frame[i] = (byte) (mId == 0 ? 110 : 150);
            frame[i + 1] = (byte) 140;
        }
        invokePreviewCallback(frame);
    }

    /** The scene in front of the camera, on the preview display when one is set (its surface exists). */
    private void showPreview() {
        SurfaceHolder holder = getPreviewDisplay();
        Canvas canvas = holder != null ? holder.lockCanvas() : null;
        if (canvas != null) {
            drawScene(canvas, canvas.getWidth(), canvas.getHeight(), mFrameCount * 4, mId == 0);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /** The scene before the back or front camera (also PhoneCaptureSession's, for camera2). */
    static void drawScene(Canvas canvas, int width, int height, int shift, boolean back) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new LinearGradient(shift % width, 0, shift % width + width, height,
                back ? Color.rgb(40, 90, 160) : Color.rgb(160, 90, 40), Color.rgb(230, 230, 200),
                Shader.TileMode.MIRROR));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);
        paint.setColor(Color.BLACK);
        paint.setTextSize(height / 12f);
        canvas.drawText((back ? "Back" : "Front") + " camera "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()),
                width / 20f, height / 2f, paint);
    }

    /** A JPEG of the picture size and quality set in the parameters. */
    private byte[] jpeg() {
        Camera.Parameters params = getParameters();
        Camera.Size size = params.getPictureSize();
        String quality = params.get("jpeg-quality");
        return jpeg(size.width, size.height, quality != null ? Integer.parseInt(quality) : 90, mFrameCount * 4,
                mId == 0);
    }

    /** A JPEG of the scene at that size and quality. */
    static byte[] jpeg(int width, int height, int quality, int shift, boolean back) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawScene(new Canvas(bitmap), width, height, shift, back);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
