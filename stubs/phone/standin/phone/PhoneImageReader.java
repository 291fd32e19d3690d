/*
 * Stand-in for the buffers that the phone's camera (camera2, PhoneCaptureSession) fills in an ImageReader:
 * Robolectric's native ImageReader only takes what is drawn on its surface with a canvas, so this reader keeps no
 * native buffers and takes preview frames (YUV 4:2:0, planar) and JPEG photos as images of its size and format. Its
 * surface is a plain Surface that names the reader. As on a phone, a frame that finds every buffer taken (maxImages
 * acquired or waiting) is dropped, and the reader's listener is told on its handler (the calling thread's looper when
 * none); a reader without a listener (closed) takes nothing. Registered in src/test/resources/robolectric.properties.
 */
package standin.phone;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

@Implements(ImageReader.class)
public class PhoneImageReader {
    @RealObject
    private ImageReader mReader;
    private final ArrayDeque<Image> mQueued = new ArrayDeque<>();
    private int mAcquired;
    private ImageReader.OnImageAvailableListener mListener;
    private Handler mHandler;
    private Surface mSurface;

    @Implementation
    protected static void __staticInitializer__() {
        // no native library
    }

    /** The reader whose surface that is, or null (the surface of a SurfaceView, say). */
    static ImageReader of(Surface surface) {
        return surface instanceof ReaderSurface ? ((ReaderSurface) surface).reader : null;
    }

    private static class ReaderSurface extends Surface {
        final ImageReader reader;

        ReaderSurface(ImageReader reader) {
            this.reader = reader;
        }
    }

    @Implementation
    protected synchronized Surface getSurface() {
        if (mSurface == null) {
            mSurface = new ReaderSurface(mReader);
        }
        return mSurface;
    }

    /**
     * The camera fills a buffer of the reader: the planes of its format (one for JPEG; Y, U, V for YUV 4:2:0). False
     * when no buffer is free.
     */
    static boolean queue(ImageReader reader, long timestamp, byte[]... planes) {
        PhoneImageReader shadow = Shadow.extract(reader);
        return shadow.queue(timestamp, planes);
    }

    @Implementation
    protected synchronized void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener,
            Handler handler) {
        mListener = listener;
        mHandler = listener == null ? null : handler != null ? handler : new Handler(Looper.myLooper());
    }

    @Implementation
    protected synchronized Image acquireNextImage() {
        Image image = mQueued.poll();
        if (image != null) {
            mAcquired++;
        }
        return image;
    }

    @Implementation
    protected synchronized Image acquireLatestImage() {
        while (mQueued.size() > 1) {
            mQueued.poll();
        }
        return acquireNextImage();
    }

    private synchronized boolean queue(long timestamp, byte[]... planes) {
        if (mListener == null || mAcquired + mQueued.size() >= mReader.getMaxImages()) {
            return false;
        }
        mQueued.add(new Frame(timestamp, planes));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ImageReader.OnImageAvailableListener listener = mListener;
                if (listener != null) {
                    listener.onImageAvailable(mReader);
                }
            }
        });
        return true;
    }

    private synchronized void released() {
        mAcquired--;
    }

    private class Frame extends Image {
        private final long mTimestamp;
        private final Plane[] mPlanes;

        Frame(long timestamp, byte[][] planes) {
            mTimestamp = timestamp;
            mPlanes = new Plane[planes.length];
            boolean jpeg = mReader.getImageFormat() == ImageFormat.JPEG;
            for (int i = 0; i < planes.length; i++) {
                final ByteBuffer buffer = ByteBuffer.wrap(planes[i]);
                final int rowStride = jpeg ? 0 : i == 0 ? getWidth() : getWidth() / 2;
                final int pixelStride = jpeg ? 0 : 1;
                mPlanes[i] = new Plane() {
                    @Override
                    public int getRowStride() {
                        return rowStride;
                    }

                    @Override
                    public int getPixelStride() {
                        return pixelStride;
                    }

                    @Override
                    public ByteBuffer getBuffer() {
                        return buffer;
                    }
                };
            }
            mIsImageValid = true;
        }

        @Override
        public int getFormat() {
            return mReader.getImageFormat();
        }

        @Override
        public int getWidth() {
            return mReader.getWidth();
        }

        @Override
        public int getHeight() {
            return mReader.getHeight();
        }

        @Override
        public long getTimestamp() {
            return mTimestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            throwISEIfImageIsInvalid();
            return mPlanes;
        }

        @Override
        public void close() {
            if (mIsImageValid) {
                mIsImageValid = false;
                released();
            }
        }
    }
}
