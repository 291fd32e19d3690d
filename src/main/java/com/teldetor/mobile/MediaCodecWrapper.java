/*
 * Wraps a platform MediaCodec and hides the API 21 split in buffer access. On older releases the
 * input and output buffer arrays are fetched once after start and refreshed when the codec reports
 * new output buffers; newer releases fetch each buffer by index. A caller creates the codec by
 * name or type, configures it as decoder or encoder, starts it, exchanges buffers by index and
 * finally stops and releases it. dequeueOutputBuffer also copies the buffer offset and size into
 * public fields for the caller to read.
 */
package com.teldetor.mobile;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaCodecWrapper {

    private MediaCodec mMediaCodec;
    private MediaCodec.BufferInfo mBufferInfo;

    /**
     * Filled only below API 21; on newer releases they stay null and are never read.
     */
    private ByteBuffer[] mCachedInputBuffers;
    private ByteBuffer[] mCachedOutputBuffers;

    /**
     * Overwritten from mBufferInfo on every dequeueOutputBuffer call, including calls that return
     * an info code rather than a buffer index.
     */
    public int offset;
    public int size;

    static final int INFO_TRY_AGAIN_LATER = MediaCodec.INFO_TRY_AGAIN_LATER;
    static final int INFO_OUTPUT_FORMAT_CHANGED = MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
    static final int INFO_OUTPUT_BUFFERS_CHANGED = MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED;

    MediaCodecWrapper() {
        init();
    }

    public void init() {
        mBufferInfo = new MediaCodec.BufferInfo();
    }

    public final void start() {
        if (mMediaCodec == null)
            return;

        mMediaCodec.start();
        // The arrays are fetched after start, because before API 21 they are only valid for a
        // started codec.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mCachedInputBuffers = mMediaCodec.getInputBuffers();
            mCachedOutputBuffers = mMediaCodec.getOutputBuffers();
        }
    }

    public final void stop() {
        if (mMediaCodec == null)
            return;

        mMediaCodec.stop();
    }

    public final void release() {
        if (mMediaCodec == null)
            return;

        mMediaCodec.release();
        // Clearing the reference makes later start, stop and release calls no-ops and makes
        // isCreated return false.
        mMediaCodec = null;
    }

    final boolean createByCodecName(String name) {
        try {
            // On IOException the previous mMediaCodec value is left unchanged and false is
            // returned.
            mMediaCodec = MediaCodec.createByCodecName(name);
            return true;
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    final boolean createDecoderByType(String type) {
        try {
            mMediaCodec = MediaCodec.createDecoderByType(type);
            return true;
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    boolean configureDecoder(MediaFormatWrapper format, Surface surface) {
        try {
            // Decoder output goes to the given surface, with no crypto and no flags.
            mMediaCodec.configure((android.media.MediaFormat)format.getNativeObject(), surface, null, 0);
            return true;
        }
        catch (Exception exc) {
            Log.e("Exception while configuring codec on surface:");
            Log.e(exc);
        }

        return false;
    }

    boolean configureEncoder(MediaFormatWrapper format) {
        try {
            // An encoder gets no output surface and needs CONFIGURE_FLAG_ENCODE to be configured
            // in the encoding direction.
            mMediaCodec.configure((android.media.MediaFormat)format.getNativeObject(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return true;
        }
        catch (Exception exc) {
            Log.e("Exception while configuring codec:");
            Log.e(exc);
        }

        return false;
    }

    ByteBuffer getInputBuffer(int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return mMediaCodec.getInputBuffer(index);
        // Before API 21 the index must come from dequeueInputBuffer and is used directly as the
        // array position.
        return mCachedInputBuffers[index];
    }

    ByteBuffer getOutputBuffer(int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return mMediaCodec.getOutputBuffer(index);
        return mCachedOutputBuffers[index];
    }

    final int dequeueInputBuffer(long timeout) {
        return mMediaCodec.dequeueInputBuffer(timeout);
    }

    final int dequeueOutputBuffer(long timeout) {
        // A negative result is one of the INFO_ codes rather than a buffer index; for example
        // INFO_TRY_AGAIN_LATER means no buffer was ready before the timeout.
        int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, timeout);
        offset = mBufferInfo.offset;
        size = mBufferInfo.size;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The cached array becomes stale when the codec reports new output buffers, so it is
            // fetched again before the caller asks for any by index.
            if (index == INFO_OUTPUT_BUFFERS_CHANGED)
                mCachedOutputBuffers = mMediaCodec.getOutputBuffers();
        }

        return index;
    }

    final void queueInputBuffer(int index, int size, long presentationTimeUs) {
        // Input is always taken from offset 0 of the buffer, with no flags.
        mMediaCodec.queueInputBuffer(index, 0, size, presentationTimeUs, 0);
    }

    final void releaseOutputBuffer(int index, boolean render) {
        mMediaCodec.releaseOutputBuffer(index, render);
    }

    final int getCodecCount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A new list is built on each call, in both this method and getCodecInfoAt, so valid
            // indexes run from 0 to the returned count minus one.
            MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            return mediaCodecList.getCodecInfos().length;
        }

        return MediaCodecList.getCodecCount();
    }

    final MediaCodecInfoWrapper getCodecInfoAt(int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            MediaCodecInfo codecInfo = mediaCodecList.getCodecInfos()[index];
            return new MediaCodecInfoWrapper(codecInfo);
        }

        // Below API 21 the static MediaCodecList methods are used.
        android.media.MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(index);
        return new MediaCodecInfoWrapper(codecInfo);
    }

    boolean isCreated() {
        return mMediaCodec != null;
    }
}
