/*
 * Owns one output slot and renders frames onto a surface in one of two ways. When a bitmap has
 * been created, raw pixels are copied into it and drawn on the surface canvas; otherwise encoded
 * frames go through a wrapped MediaCodec decoder configured to render straight to that surface.
 * The surface holder is held weakly and must be set before createDecoder, since both starting and
 * decoding need it. Except for the constructor and the private recreateDecoder, which runs only
 * from synchronized callers, every method synchronizes on the instance, including the login, used
 * and received-frame accessors.
 */
package com.teldetor.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class VideoDecoder {

    private String mMimeType;
    private MediaFormatWrapper mMediaFormat;
    /**
     * Weak, so the slot does not keep a surface alive; a cleared reference makes decodeFrame and
     * recreateDecoder return false.
     */
    private WeakReference<SurfaceHolder> mOutputSurfaceHolder;
    /**
     * When non-null it takes priority, and decodeFrame then uses the bitmap path without touching
     * mDecoder.
     */
    private Bitmap mOutputBitmap;
    private final Object mLock = new Object();

    private boolean mUsed;
    private boolean mReceivedFrame;
    private String mLogin;

    private MediaCodecWrapper mDecoder;

    VideoDecoder() {

        mOutputSurfaceHolder = new WeakReference<>(null);

        mUsed = false;
        mReceivedFrame = false;

        mDecoder = new MediaCodecWrapper();
    }


    /**
     * The size comes from the input parameters. Frames passed to decodeFrame must hold at least
     * the bitmap's byte count, or the pixel copy throws; 640x480 in RGB_565 needs 640 * 480 * 2 =
     * 614400 bytes.
     */
    synchronized boolean createBitmap(VisioParameters paramsInput, Bitmap.Config outputFormat) {
        mOutputBitmap = Bitmap.createBitmap(paramsInput.getWidth(), paramsInput.getHeight(), outputFormat);

        return (mOutputBitmap != null);
    }

    /**
     * Keeps the mime type and format so recreateDecoder can rebuild the codec after an error
     * without the caller passing them again.
     */
    synchronized boolean createDecoder(String mime, MediaFormatWrapper format) {
        mMimeType = mime;
        mMediaFormat = format;

        return recreateDecoder();
    }

    /**
     * Returns false without creating anything when the holder is gone; a configure failure leaves
     * the created codec unstarted.
     */
    private boolean recreateDecoder() {

        if (mOutputSurfaceHolder.get() == null) {
            return false;
        }

        // create the decoder
        if (!mDecoder.createDecoderByType(mMimeType)) {
            Log.c("Unable to create decoder with " + mMimeType);
            return false;
        }

        // configure and start the decoder
        if (!mDecoder.configureDecoder(mMediaFormat, mOutputSurfaceHolder.get().getSurface())) {
            Log.c("Unable to configure decoder with " + mMediaFormat);
            return false;
        }
        mDecoder.start();

        return true;
    }

    public synchronized boolean isCreated() {
        return mDecoder.isCreated();
    }

    synchronized void destroyDecoder(){

        // Dropping the holder first makes every later decodeFrame return false until a new holder
        // is set.
        mOutputSurfaceHolder = new WeakReference<SurfaceHolder>(null);

        if (mDecoder != null) {
            mDecoder.stop();
            mDecoder.release();
        }

        if (mOutputBitmap != null) {
            mOutputBitmap.recycle();
            mOutputBitmap = null;
        }

        Log.d("Destroy decoder");
    }

    /**
     * Clears only the slot bookkeeping; the codec and bitmap stay.
     */
    synchronized void resetDecoder() {
        mUsed = false;
        mReceivedFrame = false;
        mLogin = null;

        Log.d("Reset decoder");
    }

    synchronized boolean decodeFrame(byte[] frameBuffer, int frameBufferSize) {
        if (mOutputSurfaceHolder.get() == null) {
            return false;
        }

        // from Bitmap
        if (mOutputBitmap != null) {
            synchronized (mLock) {
                Canvas canvas = mOutputSurfaceHolder.get().lockCanvas();
                if (canvas != null) {
                    try {
                        // Only frameBufferSize bytes are wrapped. Drawing with a null source
                        // rectangle into the clip bounds scales the whole bitmap onto the visible
                        // area.
                        mOutputBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(frameBuffer, 0, frameBufferSize));
                        canvas.drawBitmap(mOutputBitmap, null, canvas.getClipBounds(), null);
                    } finally {
                        // Posting in finally unlocks the surface even if the copy throws.
                        mOutputSurfaceHolder.get().unlockCanvasAndPost(canvas);
                    }
                }
            }
        }

            // from encoder
        else {
            if (!mDecoder.isCreated()) {
                return false;
            }

            int decoderStatus;
            try {
                decoderStatus = mDecoder.dequeueInputBuffer(VideoCodec.TIMEOUT_USEC);
            } catch (IllegalStateException e) {
                Log.w("Unable to dequeue decoder input buffer");
                // An IllegalStateException here rebuilds the codec from the stored mime type and
                // format, then decodes the same frame again on the new codec.
                mDecoder.release();
                return recreateDecoder() ? decodeFrame(frameBuffer, frameBufferSize) : false;
            }
            if (decoderStatus >= 0) {
                ByteBuffer decoderInputBuffer = mDecoder.getInputBuffer(decoderStatus);
                decoderInputBuffer.clear();

                decoderInputBuffer.put(frameBuffer, 0, frameBufferSize);
                //视频帧解码到nativewindow
                mDecoder.queueInputBuffer(decoderStatus, frameBufferSize, (System.currentTimeMillis() * 1000));
            } else {
                Log.d("No input index buffer for decoder");
            }

            try {
                // Polled even when no input was queued, so pending frames still reach the surface.
                decoderStatus = mDecoder.dequeueOutputBuffer(VideoCodec.TIMEOUT_USEC);
            } catch (IllegalStateException e) {
                Log.w("Unable to dequeue decoder output buffer");
                return false;
            }

            if (decoderStatus == MediaCodecWrapper.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                Log.d("No output from decoder available");
            } else if (decoderStatus == MediaCodecWrapper.INFO_OUTPUT_BUFFERS_CHANGED) {
                Log.d("Decoder output buffers changed");
            } else if (decoderStatus == MediaCodecWrapper.INFO_OUTPUT_FORMAT_CHANGED) {
                Log.d("Decoder output format changed");
            } else if (decoderStatus < 0) {
                Log.e("Unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
            } else { // decoderStatus >= 0
                // true renders the decoded buffer onto the configured surface.
                mDecoder.releaseOutputBuffer(decoderStatus, true);
            }
        }

        return true;
    }

    synchronized boolean isUsed() {
        return mUsed;
    }

    synchronized void setUsed(boolean used) {
        mUsed = used;
    }

    synchronized String getLogin() {
        return mLogin;
    }

    synchronized void setLogin(String login) {
        mLogin = login;
    }

    synchronized boolean hasReceivedFrame() {
        return mReceivedFrame;
    }

    synchronized void setReceivedFrame(boolean receivedFrame) {
        mReceivedFrame = receivedFrame;
    }

    synchronized void setOutputSurfaceHolder(SurfaceHolder surfaceHolder) {
        mOutputSurfaceHolder = new WeakReference<>(surfaceHolder);
    }
}
