/*
 * Holds the video and audio settings of a call and translates between three format numbering
 * schemes: this class's own VIDEO_FORMAT_ codes, Android camera ImageFormat values and MediaCodec
 * color formats. VisioClientNative.setVisioParameters reads width, height, both video formats,
 * orientation and both audio formats from an instance and hands them to the native stack; fps, bit
 * rate, I-frame interval and camera format are not passed that way. Every convert method returns 0
 * when it has no mapping, and on the VIDEO_FORMAT_ side 0 equals VIDEO_FORMAT_NONE, so callers
 * test for 0 instead of catching errors. The string helpers and getFormatBitsPerPixel switch on
 * the same codes, so a new format needs a case in each.
 */
package com.teldetor.mobile;

import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;

import java.io.Serializable;

/**
 * Visio parameters
 */
class VisioParameters implements Serializable {
    // Video encoder mime
    static final int VIDEO_FORMAT_NONE = 0x00; // No Video
    /**
     * Codes run from 0x01 to 0x14 with no gaps, and these are the values that cross into native
     * code through setVisioParameters.
     */
    static final int VIDEO_FORMAT_I420 = 0x01; // YUV 420 Planar
    static final int VIDEO_FORMAT_YV12 = 0x02; // YUV 420 Planar Inverted
    static final int VIDEO_FORMAT_NV21 = 0x03; // YUV 420 SemiPlanar Inverted
    static final int VIDEO_FORMAT_NV12 = 0x04; // YUV 420 SemiPlanar
    static final int VIDEO_FORMAT_YUY2 = 0x05; // YUV 422 Interleaved
    static final int VIDEO_FORMAT_YVYU = 0x06; // YUV 422 Interleaved Inverted
    static final int VIDEO_FORMAT_YUYV = 0x07; // YUV 422 Interleaved
    static final int VIDEO_FORMAT_UYVY = 0x08; // YUV 422 Interleaved
    static final int VIDEO_FORMAT_NV16 = 0x09; // YUV 422 SemiPlanar
    static final int VIDEO_FORMAT_RGB555 = 0x0A; // RGB 555
    static final int VIDEO_FORMAT_RGB565 = 0x0B; // RGB 565
    static final int VIDEO_FORMAT_RGB = 0x0C; // RGB
    static final int VIDEO_FORMAT_BGR = 0x0D; // BGR
    static final int VIDEO_FORMAT_RGBA = 0x0E; // RGBA
    static final int VIDEO_FORMAT_BGRA = 0x0F; // BGRA
    static final int VIDEO_FORMAT_ABGR = 0x10; // ABGR
    static final int VIDEO_FORMAT_ARGB = 0x11; // ARGB
    static final int VIDEO_FORMAT_XVID = 0x12; // XVID
    static final int VIDEO_FORMAT_H264 = 0x13; // H264
    static final int VIDEO_FORMAT_AVC1 = 0x14; // AVC1

    static final int MAX_PHOTO_WIDTH = 1280;
    static final int MAX_PHOTO_HEIGHT = 1280;
    static final int JPEG_QUALITY = 100;

    /**
     * Audio codes 0 to 3; audioFormatToString names each one and prints any other value as Unknown
     * (n).
     */
    static final int AUDIO_FORMAT_NONE = 0x00;
    static final int AUDIO_FORMAT_PCM = 0x01;
    static final int AUDIO_FORMAT_SPEEX = 0x02;
    static final int AUDIO_FORMAT_OPUS = 0x03;

    /**
     * Java serialization compares this ID when reading an instance back, and a mismatch makes
     * deserialization fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private int mWidth;
    private int mHeight;
    private int mFps;
    /**
     * Not set by either constructor, so it stays 0 until setCameraFormat runs.
     */
    private int mCameraFormat;
    private int mVideoInputFormat;
    private int mVideoOutputFormat;
    private int mAudioInputFormat;
    private int mAudioOutputFormat;
    private int mBitRate;
    private int mIFrameInterval;
    /**
     * Also left at 0 by the constructors; it is sent to native alongside the formats by
     * setVisioParameters.
     */
    private int mOrientation;

    /**
     * Defaults to 640x480 at 15 fps with every format NONE and bit rate and I-frame interval 0, so
     * the formats mean nothing until the setters run.
     */
    VisioParameters() {
        this(640, 480, 15, VIDEO_FORMAT_NONE, VIDEO_FORMAT_NONE, 0, 0, AUDIO_FORMAT_NONE, AUDIO_FORMAT_NONE);
    }

    /**
     * Camera format and orientation are not parameters here and keep the Java default of 0.
     */
    private VisioParameters(int width, int height, int fps, int videoInFormat, int videoOutFormat, int bitRate,
                    int iframePeriod, int audioInFormat, int audioOutFormat) {
        mWidth = width;
        mHeight = height;
        mFps = fps;
        mVideoInputFormat = videoInFormat;
        mVideoOutputFormat = videoOutFormat;
        mBitRate = bitRate;
        mIFrameInterval = iframePeriod;
        mAudioInputFormat = audioInFormat;
        mAudioOutputFormat = audioOutFormat;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    int getFps() {
        return mFps;
    }

    int getCameraFormat() {
        return mCameraFormat;
    }

    void setCameraFormat(int cameraFormat) {
        mCameraFormat = cameraFormat;
    }

    int getVideoInputFormat() {
        return mVideoInputFormat;
    }

    void setVideoInputFormat(int videoFormat) {
        mVideoInputFormat = videoFormat;
    }

    int getVideoOutputFormat() {
        return mVideoOutputFormat;
    }

    void setVideoOutputFormat(int videoFormat) {
        mVideoOutputFormat = videoFormat;
    }

    int getAudioInputFormat() {
        return mAudioInputFormat;
    }

    void setAudioInputFormat(int audioFormat) {
        mAudioInputFormat = audioFormat;
    }

    int getAudioOutputFormat() {
        return mAudioOutputFormat;
    }

    void setAudioOutputFormat(int audioFormat) {
        mAudioOutputFormat = audioFormat;
    }

    int getBitRate() {
        return mBitRate;
    }

    int getIFrameInterval() {
        return mIFrameInterval;
    }

    int getOrientation() {
        return mOrientation;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    /**
     * Looks mCameraFormat up in the table of VIDEO_FORMAT_ codes used by getFormatBitsPerPixel, so
     * any value that is not listed there yields 0.
     */
    int getCameraFormatBitsPerPixel() {
        return getFormatBitsPerPixel(mCameraFormat);
    }

    /* Convert video format to String */
    static String videoFormatToString(int videoFormat) {
        switch (videoFormat) {
            case VIDEO_FORMAT_NONE:
                return "None";
            case VIDEO_FORMAT_NV21:
                return "NV21";
            case VIDEO_FORMAT_NV12:
                return "NV12";
            case VIDEO_FORMAT_I420:
                return "I420";
            case VIDEO_FORMAT_YUY2:
                return "YUY2";
            case VIDEO_FORMAT_YVYU:
                return "YVYU";
            case VIDEO_FORMAT_YUYV:
                return "YUYV";
            case VIDEO_FORMAT_UYVY:
                return "UYVY";
            case VIDEO_FORMAT_RGB:
                return "RGB";
            case VIDEO_FORMAT_BGR:
                return "BGR";
            case VIDEO_FORMAT_RGBA:
                return "RGBA";
            case VIDEO_FORMAT_BGRA:
                return "BGRA";
            case VIDEO_FORMAT_ABGR:
                return "ABGR";
            case VIDEO_FORMAT_ARGB:
                return "ARGB";
            case VIDEO_FORMAT_NV16:
                return "NV16";
            case VIDEO_FORMAT_RGB565:
                return "RGB565";
            case VIDEO_FORMAT_RGB555:
                return "RGB555";
            case VIDEO_FORMAT_XVID:
                return "XVID";
            case VIDEO_FORMAT_H264:
                return "H264";
            case VIDEO_FORMAT_AVC1:
                return "AVC1";
            case VIDEO_FORMAT_YV12:
                return "YV12";
            default:
                return "Unknown (" + videoFormat + ")";
        }
    }

    static String audioFormatToString(int audioFormat) {
        switch (audioFormat) {
            case AUDIO_FORMAT_NONE:
                return "None";
            case AUDIO_FORMAT_PCM:
                return "PCM";
            case AUDIO_FORMAT_SPEEX:
                return "Speex";
            case AUDIO_FORMAT_OPUS:
                return "Opus";
            default:
                return "Unknown (" + audioFormat + ")";
        }
    }

    /**
     * Only NV21 and YV12 produce a MediaCodec color format; the listed JPEG, RGB_565, NV16, YUY2
     * and YUV_420_888 cases fall through to default and return 0 like any unlisted value.
     */
    static int convertCameraToEncoderFormat(int format) {
        switch (format) {
            case ImageFormat.NV21:
                return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            case ImageFormat.YV12:
                return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
            case ImageFormat.JPEG:
            case ImageFormat.RGB_565:
            case ImageFormat.NV16:
            case ImageFormat.YUY2:
            case ImageFormat.YUV_420_888: // YUV_420_888 is new in API level 21
            default:
                return 0;
        }
    }

    /**
     * Exact inverse of convertVideoToCameraFormat for all eight pairs it lists, e.g. YUV_420_888
     * gives I420, which maps back to YUV_420_888. An unlisted camera format returns 0, which reads
     * as VIDEO_FORMAT_NONE.
     */
    static int convertCameraToVideoFormat(int format) {
        switch (format) {
            case ImageFormat.NV21:
                return VIDEO_FORMAT_NV21;
            case ImageFormat.YV12:
                return VIDEO_FORMAT_YV12;
            case ImageFormat.RGB_565: // 4
                return VIDEO_FORMAT_RGB565;
            case ImageFormat.NV16: // 16
                return VIDEO_FORMAT_NV16;
            case ImageFormat.YUY2: // 20
                return VIDEO_FORMAT_YUY2;
            case ImageFormat.YUV_420_888: // YUV_420_888 is new in API level 21 (35)
                return VIDEO_FORMAT_I420;
            case ImageFormat.FLEX_RGBA_8888: // flexible RGBA camera format
                return VIDEO_FORMAT_RGBA;
            case ImageFormat.FLEX_RGB_888: // flexible RGB camera format
                return VIDEO_FORMAT_RGB;
            default:
                return 0;
        }
    }

    /**
     * Returns 0 for every code it does not list, including NV12 and the compressed formats XVID,
     * H264 and AVC1.
     */
    static int convertVideoToCameraFormat(int format) {
        switch (format) {
            case VIDEO_FORMAT_YV12:
                return ImageFormat.YV12;
            case VIDEO_FORMAT_NV21:
                return ImageFormat.NV21;
            case VIDEO_FORMAT_I420:
                return ImageFormat.YUV_420_888; // YUV_420_888 is new in API level 21 (35)
            case VIDEO_FORMAT_YUY2:
                return ImageFormat.YUY2; // 20
            case VIDEO_FORMAT_NV16: // 9
                return ImageFormat.NV16; // 16
            case VIDEO_FORMAT_RGBA: // 14
                return ImageFormat.FLEX_RGBA_8888; // flexible RGBA camera format
            case VIDEO_FORMAT_RGB: // 12
                return ImageFormat.FLEX_RGB_888; // flexible RGB camera format
            case VIDEO_FORMAT_RGB565:
                return ImageFormat.RGB_565; // 4
            default:
                return 0;
        }
    }

    /**
     * Only NV21 and YV12 have a color format here; I420, YUYV, UYVY, NV16, NV12 and the rest all
     * fall to default and return 0.
     */
    public static int convertVideoToEncoderFormat(int format) {
        switch (format) {
            case VIDEO_FORMAT_NV21:
                return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            case VIDEO_FORMAT_YV12:
                return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
            case VIDEO_FORMAT_I420:
            case VIDEO_FORMAT_YUYV:
            case VIDEO_FORMAT_UYVY:
            case VIDEO_FORMAT_NV16:
            case VIDEO_FORMAT_NV12:
            default:
                return 0;
        }
    }

    /**
     * The two standard cases reverse convertVideoToEncoderFormat. The vendor codes collapse to
     * NV12, which convertVideoToEncoderFormat turns into 0, so for them a round trip does not
     * return the original value.
     */
    public static int convertEncoderToVideoFormat(int format) {
        switch (format) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                return VisioParameters.VIDEO_FORMAT_YV12;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                return VisioParameters.VIDEO_FORMAT_NV21;
            // Vendor specific semi-planar encoder formats
            case 2130706433:
            case 2130706434:
            case 2130706435:
            case 2143289346:
                return VisioParameters.VIDEO_FORMAT_NV12;
            default:
                return 0;
        }
    }

    /**
     * For every input this equals convertVideoToCameraFormat(convertEncoderToVideoFormat(f)):
     * Planar gives YV12, SemiPlanar gives NV21, and vendor codes go through NV12 to 0.
     */
    public static int convertEncoderToCameraFormat(int format) {
        switch (format) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                return ImageFormat.YV12;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                return ImageFormat.NV21;
            default:
                return 0;
        }
    }

    /**
     * Gives bits per pixel for uncompressed layouts, so a frame needs width*height*depth/8 bytes.
     * A 640x480 frame takes 460800 bytes at 12 bits for 4:2:0 and 614400 bytes at 16 bits for
     * 4:2:2 or RGB565; NONE and the compressed formats give 0.
     */
    private static int getFormatBitsPerPixel(int format) {
        int depth;
        switch (format) {
            case VIDEO_FORMAT_I420:
            case VIDEO_FORMAT_YV12:
            case VIDEO_FORMAT_NV21:
            case VIDEO_FORMAT_NV12:
                depth = 12;
                break;
            case VIDEO_FORMAT_YUY2:
            case VIDEO_FORMAT_YVYU:
            case VIDEO_FORMAT_YUYV:
            case VIDEO_FORMAT_UYVY:
            case VIDEO_FORMAT_NV16:
            case VIDEO_FORMAT_RGB555:
            case VIDEO_FORMAT_RGB565:
                depth = 16;
                break;
            case VIDEO_FORMAT_RGB:
            case VIDEO_FORMAT_BGR:
                depth = 24;
                break;
            case VIDEO_FORMAT_RGBA:
            case VIDEO_FORMAT_BGRA:
            case VIDEO_FORMAT_ABGR:
            case VIDEO_FORMAT_ARGB:
                depth = 32;
                break;
            default:
                depth = 0;
                break;
        }

        return depth;
    }
}
