package com.teldetor.mobile;

import android.media.MediaFormat;

/**
 * Holds the MediaFormat handed to MediaCodecWrapper. It is created by createVideoFormat and
 * dropped by release.
 */
public class MediaFormatWrapper {

    private MediaFormat mMediaFormat;

    MediaFormatWrapper() {
    }

    /**
     * On failure the previous format, if any, is dropped.
     */
    boolean createVideoFormat(String mime, int width, int height) {
        try {
            mMediaFormat = MediaFormat.createVideoFormat(mime, width, height);
            return true;
        }
        catch (Exception exc) {
            Log.e("Exception while creating video format:");
            Log.e(exc);
            mMediaFormat = null;
            return false;
        }
    }

    void setInteger(String key, int value) {
        if (mMediaFormat == null)
            return;

        mMediaFormat.setInteger(key, value);
    }

    boolean isCreated() {
        return mMediaFormat != null;
    }

    void release() {
        mMediaFormat = null;
    }

    Object getNativeObject() {
        return mMediaFormat;
    }

    @Override
    public String toString() {
        return mMediaFormat == null ? "null" : mMediaFormat.toString();
    }
}
