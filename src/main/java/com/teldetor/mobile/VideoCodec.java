/*
 * Drives one hardware video encoder and four per-slot decoders, all built on wrapped Android
 * MediaCodec objects. The parameters passed to setParameters feed the whole chain.
 * checkEncoderParameters picks the encoder mime type, setEncoderFormat and setupEncoder choose a
 * codec and build its format, and createEncoder starts it so encodeFrame can run. setupDecoders
 * builds the single decoder format that createDecoder hands to a slot. Slots are indexed 0 to 3,
 * but mMaxVideos caps which slots the loops and most queries touch. Each slot also carries a
 * login, a used flag and a received-frame flag, so callers can look slots up by login.
 */
package com.teldetor.mobile;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class VideoCodec {

    /**
     * The wait passed to every dequeue call of the encoder and of the decoders, in microseconds,
     * so 500000 is half a second.
     */
    static final long TIMEOUT_USEC = 500000;
    /**
     * Static switch read by checkEncoderParameters; while it is false no encoder mime type is
     * chosen and encoder setup cannot succeed.
     */
    static boolean sUseAndroidH264Encoder;

    static final int
            FormatYUV420Flexible = 2135033992,

            FormatNV12TPhysicalAddress  = 0x7F000001,
            FormatNV12LPhysicalAddress  = 0x7F000002,
            FormatNV12LVirtualAddress   = 0x7F000003,
            FormatNV12Tiled             = 0x7FC00002,
            Format16bitRGB565           = 6,
            Format16bitBGR565           = 7,
            Format24bitRGB888           = 11,
            Format24bitBGR888           = 12,
            Format32bitBGRA8888         = 15,
            Format32bitARGB8888         = 16,
            FormatYUV411Planar          = 17,
            FormatYUV411PackedPlanar    = 18,
            FormatYUV420Planar          = 19,
            FormatYUV420PackedPlanar    = 20,
            FormatYUV420SemiPlanar      = 21,   // 12 bits per pixel
            FormatYUV422Planar          = 22,
            FormatYUV422PackedPlanar    = 23,
            FormatYUV422SemiPlanar      = 24,
            FormatYCbYCr                = 25,
            FormatYCrYCb                = 26,
            FormatCbYCrY                = 27,
            FormatCrYCbY                = 28,
            FormatYUV444Interleaved     = 29,
            FormatRawBayer8bit          = 30,
            FormatRawBayer10bit         = 31,
            FormatRawBayer8bitcompressed= 32,
            FormatYUV420PackedSemiPlanar32m = 0x7FA30C06,
            FormatYUV420PackedSemiPlanar = 39,
            FormatYUV422PackedSemiPlanar = 40,
            FormatSurface               = 0x7F000789;

    /**
     * The one encoder object, reused across createEncoder and destroyEncoder cycles.
     */
    private MediaCodecWrapper mEncoder;
    /**
     * Built by setupEncoder; createEncoder refuses to run until it exists.
     */
    private MediaFormatWrapper mEncoderInputFormat;
    /**
     * Built by setupDecoders; every slot's decoder is handed this same object.
     */
    private MediaFormatWrapper mDecoderInputFormat;
    /**
     * Set only by checkEncoderParameters; while null, selectCodec matches nothing and
     * findCommonEncoderCameraFormats returns null.
     */
    private String mEncoderMimeType;
    /**
     * Set only by setupDecoders; while null, createDecoder fails and isUsingHardwareDecoder
     * reports false.
     */
    private String mDecoderMimeType;


    /**
     * Count of active slots. It must not exceed 4, because the slot loops index mDecoders up to
     * this value without a bound check.
     */
    private int mMaxVideos;
    private VideoDecoder[] mDecoders;
    /**
     * Zero means unset, and setupEncoder refuses to run until it is non-zero.
     */
    private int mEncoderFormat;
    private VisioParameters mParamsInput;

    /**
     * Only its output video format is read here, to choose the bitmap config in
     * createOutputSurfaceBitmaps.
     */
    private VisioParameters mParamsOutput;

    /**
     * Result of selectCodec: the encoder name later passed to createByCodecName, and the matched
     * color that setupEncoder writes to KEY_COLOR_FORMAT.
     */
    private static class RequestedCodecInfo {
        String name;            // Name of request codec

        int color;              // Selected color
    }

    /**
     * Null until setupEncoder finds a match; createEncoder requires it.
     */
    private RequestedCodecInfo mCodecInfo;

    VideoCodec() {

        mMaxVideos = 0;
        mEncoderFormat = 0;

        mEncoderInputFormat = new MediaFormatWrapper();
        mDecoderInputFormat = new MediaFormatWrapper();
        mEncoder = new MediaCodecWrapper();

        // Four slots are always allocated, independent of mMaxVideos, so slot indexes 0 to 3 are
        // valid for the per-slot setters even before setMaxVideos is called.
        mDecoders = new VideoDecoder[4];
        for (int pos = 0; pos < 4; pos++) {
            mDecoders[pos] = new VideoDecoder();
        }
    }

    /**
     * Only RGB565 and ARGB map to a real config. ALPHA_8 is the "unsupported" result that
     * createOutputSurfaceBitmaps checks for.
     */
    private Bitmap.Config convertFormatToBitmapConfig(int format) {
        switch (format) {
            case VisioParameters.VIDEO_FORMAT_RGB565:
                return Bitmap.Config.RGB_565;

            case VisioParameters.VIDEO_FORMAT_ARGB:
                return Bitmap.Config.ARGB_8888;

            default:
                return Bitmap.Config.ALPHA_8;
        }
    }

    /**
     * While this is 0, the constructor's value, every lookup returns -1 or null and every count is
     * 0.
     */
    void setMaxVideos(int maxVideos) {
        mMaxVideos = maxVideos;
    }

    /**
     * Must come before createDecoder for the same slot, because the slot's decoder will not start
     * without a surface. pos must be 0 to 3.
     */
    void setOutputSurfaceHolder(int pos, SurfaceHolder outputSurfaceHolder) {
        mDecoders[pos].setOutputSurfaceHolder(outputSurfaceHolder);
    }

    /**
     * Stores the references as given. If either one is null, the previous pair stays in place and
     * the call returns false.
     */
    boolean setParameters(VisioParameters paramsInput, VisioParameters paramsOutput) {
        if ((paramsInput == null) || (paramsOutput == null)) {
            Log.e("VisioParameters null while calling VideoCodec::setParameters");
            return false;
        }

        mParamsInput = paramsInput;
        mParamsOutput = paramsOutput;

        return true;
    }

    VisioParameters getParametersInput() {
        return mParamsInput;
    }

    /**
     * Returns true only when the static flag is set, the input format is AVC1, and both sizes are
     * multiples of 16. For example, 640x480 passes, but 1920x1080 fails because 1080 % 16 = 8.
     */
    boolean checkEncoderParameters()
    {
        // Android specific
        if (mParamsInput == null) {
            Log.e("You should call setParameters before calling checkEncoderParameters");
            return false;
        }

        // Cleared first so that no earlier mime type survives a failed flag or format check. The
        // size check below fails with the mime type already set.
        mEncoderMimeType = null;
        if (sUseAndroidH264Encoder
                && (mParamsInput.getVideoInputFormat() == VisioParameters.VIDEO_FORMAT_AVC1)) {

            mEncoderMimeType = "video/avc";

            // Encoder width and height must be a multiple of 16
            if ((mParamsInput.getWidth() % 16 != 0) || (mParamsInput.getHeight() % 16 != 0)) {
                Log.e("WARNING: width or height not multiple of 16");
                return false;
            }

            return true;
        }

        return false;
    }

    void setEncoderFormat(int encoderFormat) {
        // This format should be set AFTER checkEncoderParameters
        // b/c we need a mime type before we can query for supported formats
        mEncoderFormat = encoderFormat;
    }

    boolean setupEncoder() {
        // Guards the order of calls: setEncoderFormat, which needs the mime type from
        // checkEncoderParameters, must have run.
        if (mEncoderFormat == 0) {
            Log.e("Encoderformat should set before calling setupEncoder");
            return false;
        }

        // find the appropriate codec for the mime type and color format
        mCodecInfo = selectCodec(mEncoderMimeType, mEncoderFormat);
        // Null when no encoder lists both the mime type and the color. A null mime type also ends
        // here, since equalsIgnoreCase(null) is false.
        if (mCodecInfo == null) {
            Log.e("Unable to find an appropriate codec for mime type " + mEncoderMimeType + " and color format " + mEncoderFormat);
            return false;
        }
        Log.d("Found codec: " + mCodecInfo.name + " with color " + mCodecInfo.color);

        // create a media format
        if (!mEncoderInputFormat.createVideoFormat(mEncoderMimeType, mParamsInput.getWidth(), mParamsInput.getHeight())) {
            Log.e("Unable to create encoder video format from mime type " + mEncoderMimeType + " and size " + mParamsInput.getWidth() + "x" + mParamsInput.getHeight());
            return false;
        }

        // add the color format in the media format
        mEncoderInputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mCodecInfo.color);

        // selected bit rate is multiplied by 1000
        mEncoderInputFormat.setInteger(MediaFormat.KEY_BIT_RATE, mParamsInput.getBitRate() * 1000);
        // The frame rate also drives the I-frame value below, which is the interval divided by fps
        // plus one, in whole seconds. For example, 30 at 15 fps gives 30 / 15 + 1 = 3, and 20 at
        // 15 fps gives 1 + 1 = 2 after integer division.
        mEncoderInputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mParamsInput.getFps());

        // I Frame interval in seconds
        // One second is always added to the interval
        mEncoderInputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, (mParamsInput.getIFrameInterval() / mParamsInput.getFps()) + 1);

        Log.d("Encoder format: " + mEncoderInputFormat);

        // Nothing is started yet; mCodecInfo and mEncoderInputFormat are now ready for
        // createEncoder.
        return true;
    }

    /**
     * Gives each of the four slots its own input-sized bitmap, including slots beyond mMaxVideos.
     * It stops at the first slot that fails, and bitmaps already made stay in place. Once a slot
     * has a bitmap, its decodeFrame draws raw pixels instead of using its hardware decoder.
     */
    boolean createOutputSurfaceBitmaps() {
        Bitmap.Config outputFormat = convertFormatToBitmapConfig(mParamsOutput.getVideoOutputFormat());
        if (outputFormat == Bitmap.Config.ALPHA_8) {
            return false;
        }

        for (int pos = 0; pos < 4; pos++) {
            if (! mDecoders[pos].createBitmap(mParamsInput, outputFormat)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Only output format AVC1 gets a mime type. Any other format returns false and leaves
     * mDecoderMimeType null, which isUsingHardwareDecoder reports.
     */
    boolean setupDecoders() {
        if (mParamsInput == null) {
            Log.e("You should call setParameters before calling setupDecoders");
            return false;
        }

        // Android specific
        mDecoderMimeType = null;
        // The output format is read from the input parameters here, not from mParamsOutput.
        if (mParamsInput.getVideoOutputFormat() == VisioParameters.VIDEO_FORMAT_AVC1) {
            mDecoderMimeType = "video/avc";
        }

        if (mDecoderMimeType == null) {
            return false;
        }

        // create a media format
        if (! mDecoderInputFormat.createVideoFormat(mDecoderMimeType, mParamsInput.getWidth(), mParamsInput.getHeight())) {
            Log.e("Unable to create decoder video format from mime type " + mDecoderMimeType + " and size " + mParamsInput.getWidth() + "x" + mParamsInput.getHeight());
            return false;
        }

        Log.d("Decoder format: " + mDecoderInputFormat);
        return true;
    }

    /**
     * Needs setupEncoder to have succeeded. Any failure after the codec object is made goes
     * through destroyEncoder, which also releases the input format, so setupEncoder should run
     * again before a retry.
     */
    boolean createEncoder()
    {

        if ((! mEncoderInputFormat.isCreated()) || (mCodecInfo == null)) {
            return false;
        }

        // create the encoder
        if (! mEncoder.createByCodecName(mCodecInfo.name)) {
            destroyEncoder();
            return false;
        }

        // configure the encoder
        if (! mEncoder.configureEncoder(mEncoderInputFormat)) {
            destroyEncoder();
            return false;
        }

        // Android specific
        mEncoder.start();

        return true;
    }

    /**
     * Checks isCreated on each object first, so a call when nothing was created does nothing.
     */
    void destroyEncoder()
    {
        // Android
        if (mEncoder.isCreated()) {
            mEncoder.stop();
            mEncoder.release();
        }

        if (mEncoderInputFormat.isCreated()) {
            mEncoderInputFormat.release();
        }
    }

    /**
     * setupDecoders and setOutputSurfaceHolder for this slot must both come first.
     */
    boolean createDecoder(int pos) {
        if ((mDecoderMimeType == null) || (! mDecoderInputFormat.isCreated())) {
            return false;
        }

        return mDecoders[pos].createDecoder(mDecoderMimeType, mDecoderInputFormat);
    }

    /**
     * Reflects only whether setupDecoders chose a mime type; it does not ask the codec anything.
     */
    boolean isUsingHardwareDecoder() {
        return (mDecoderMimeType != null);
    }

    boolean isDecoderCreated(int pos) {
        return mDecoders[pos].isCreated();
    }

    /**
     * Only slots below mMaxVideos are torn down, so bitmaps that createOutputSurfaceBitmaps made
     * for higher slots stay allocated.
     */
    void destroyDecoders() {
        for (int pos = 0; pos < mMaxVideos; pos++) {
            mDecoders[pos].destroyDecoder();
        }
    }

    /**
     * Clears the login, used and received flags of active slots but leaves their codecs and
     * bitmaps as they are.
     */
    void resetDecoders() {
        for (int pos = 0; pos < mMaxVideos; pos++) {
            mDecoders[pos].resetDecoder();
        }
    }

    /**
     * Encodes one camera frame in place. The raw frame is copied into an encoder input buffer and
     * passed to native swapUV, and any encoded output already available is copied back over the
     * start of imageBuffer. It returns 0 for null input or when no encoded data came out, the
     * input length unchanged when no encoder exists, and otherwise the encoded byte count. Input
     * and output are dequeued independently, so the output may belong to an earlier frame.
     */
    int encodeFrame(byte[] imageBuffer) {
        if (imageBuffer == null) {
            return 0;
        }

        if (! mEncoder.isCreated()) {
            return imageBuffer.length;
        }

        // No need to serialize buffer, synchronous API

        int inputBufferIndex = mEncoder.dequeueInputBuffer(TIMEOUT_USEC);
        // A negative index means no input buffer freed up within the half-second wait. The frame
        // is then dropped, but output is still polled below.
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = mEncoder.getInputBuffer(inputBufferIndex);
            inputBuffer.clear();

            // The input buffer must hold the whole frame or put throws; a 640x480 frame at 12 bits
            // per pixel is 640 * 480 * 3 / 2 = 460800 bytes.
            inputBuffer.put(imageBuffer);

            // Android specific
            switch (mParamsInput.getCameraFormat()) {
                case VisioParameters.VIDEO_FORMAT_NV21:
                    if (! VisioClientNative.sInstance.swapUV(VisioParameters.VIDEO_FORMAT_NV21, inputBuffer)) {
                        Log.e("Unable to fix NV21");
                        // On any failure in this switch, the dequeued slot is still queued with
                        // zero size so the codec gets it back, and the frame is dropped with a
                        // return of 0.
                        mEncoder.queueInputBuffer(inputBufferIndex, 0, 0);
                        return 0;
                    }
                    break;

                case VisioParameters.VIDEO_FORMAT_YV12:
                    if (! VisioClientNative.sInstance.swapUV(VisioParameters.VIDEO_FORMAT_YV12, inputBuffer)) {
                        Log.e("Unable to fix YV12");
                        mEncoder.queueInputBuffer(inputBufferIndex, 0, 0);
                        return 0;
                    }
                    break;

                default:
                    Log.e("Unable to fix unknown camera format " + mParamsInput.getCameraFormat());
                    mEncoder.queueInputBuffer(inputBufferIndex, 0, 0);
                    return 0;
            }

            // presentation time in microseconds
            mEncoder.queueInputBuffer(inputBufferIndex, imageBuffer.length, (System.currentTimeMillis() * 1000));
        }
        else {
            Log.d("Input buffer not available");
        }

        // Polled even when no input was queued in this call, which lets output from earlier frames
        // drain.
        int encoderStatus = mEncoder.dequeueOutputBuffer(TIMEOUT_USEC);
        // All three info codes end with a return of 0.
        if (encoderStatus == MediaCodecWrapper.INFO_TRY_AGAIN_LATER) {
            // no output available yet
            Log.d("No output from encoder available");
        }
        else if (encoderStatus == MediaCodecWrapper.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.d("Encoder output buffers changed");
        }
        else if (encoderStatus == MediaCodecWrapper.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.d("Encoder output format changed");
        }
        else if (encoderStatus < 0) {
            Log.e("Unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
        }
        else {
            // encoderStatus now contains the index of the output buffer to process.
            ByteBuffer outputBuffer = mEncoder.getOutputBuffer(encoderStatus);
            if (outputBuffer == null) {
                Log.e("EncoderOutputBuffer " + encoderStatus + " was null");
            }
            else {
                // offset and size are read from the wrapper after dequeueOutputBuffer and bound
                // the encoded bytes. imageBuffer must be at least size bytes long for the copy.
                outputBuffer.position(mEncoder.offset);
                outputBuffer.limit(mEncoder.offset + mEncoder.size);

                outputBuffer.get(imageBuffer, 0, mEncoder.size);
            }

            // Passing false releases the buffer without rendering it.
            mEncoder.releaseOutputBuffer(encoderStatus, false);
            return mEncoder.size;
        }

        return 0;
    }

    /**
     * pos is not range-checked here and must be 0 to 3.
     */
    boolean decodeFrame(int pos, byte[] frameBuffer, int frameBufferSize) {
        return mDecoders[pos].decodeFrame(frameBuffer, frameBufferSize);
    }

    // Android specific
//很关键的一步，主要是选择codeInfo，mime  type 为“video/avc” 的编码个colorformat 必须满足
    private RequestedCodecInfo selectCodec(String mime, int requestedColorFormat) {
        // Returns the first encoder, in codec list order, whose types include mime (case ignored)
        // and whose capabilities list the requested color; the first match ends the search.
        // Returns null when nothing matches.
        int numCodecs = mEncoder.getCodecCount();

        // Loop used codecs, looking for a compatible encoder for selected type
        for (int pos = 0; pos < numCodecs; pos++) {
            MediaCodecInfoWrapper codecInfo = mEncoder.getCodecInfoAt(pos);
            if (! codecInfo.isEncoder()) {
                continue;
            }
//获取支持的类型种类
            String[] types = codecInfo.getSupportedTypes();
            if (types == null) {
                continue;
            }

            for (String type : types) {
                if (type.equalsIgnoreCase(mime)) {
                    MediaCodecInfoWrapper.Capabilities caps = codecInfo.getCapabilitiesForType(mime);
                    if (caps == null) {
                        continue;
                    }

                    for (int color : caps.colorFormats) {
                        if (color == requestedColorFormat) {
                            RequestedCodecInfo ret = new RequestedCodecInfo();
                            ret.name = codecInfo.getName();
                            ret.color = color;
                            return (ret);
                        }
                    }
                }
            }
        }

        return (null);
    }

    /**
     * Collects the union of color formats across every encoder that handles mime. Each format is
     * kept once, in first-seen order, and the result is an empty list when no encoder matches.
     * Every format is also logged per codec.
     */
    private List<Integer> getSupportedColorFormats(String mime) {
        int numCodecs = mEncoder.getCodecCount();

        List<Integer> supportedFormats = new ArrayList<Integer>();
        // Loop used codecs, looking for a compatible encoder for selected type
        for (int pos = 0; pos < numCodecs; pos++) {
            MediaCodecInfoWrapper codecInfo = mEncoder.getCodecInfoAt(pos);
            if (! codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            if (types == null) {
                continue;
            }

            for (String type : types) {
                if (type.equalsIgnoreCase(mime)) {
                    MediaCodecInfoWrapper.Capabilities caps = codecInfo.getCapabilitiesForType(mime);
                    if (caps == null) {
                        continue;
                    }

                    for (int colorFormat : caps.colorFormats) {
                        Log.i("Supported color format for codec " + codecInfo.getName() + ": " + colorFormat);
                        // contains boxes the int, and Integer compares by value, so repeated
                        // formats from several codecs are added only once.
                        if (!supportedFormats.contains(colorFormat)) {
                            supportedFormats.add(colorFormat);
                        }
                    }
                }
            }
        }
        return supportedFormats;
    }

    /**
     * Searches only active slots. It returns -1 for a null login or no match, and the lowest slot
     * when two slots share a login.
     */
    int getPosForLogin(String login) {
        if (login != null) {
            for (int pos = 0; pos < mMaxVideos; pos++) {
                if (login.equals(mDecoders[pos].getLogin())) {
                    return pos;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the lowest active slot not marked used, or -1 when all mMaxVideos slots are taken.
     */
    int getFirstUnusedPos() {
        for (int pos = 0; pos < mMaxVideos; pos++) {
            if (! mDecoders[pos].isUsed()) {
                return pos;
            }
        }

        return -1;
    }

    int getFirstUsedPos() {
        for (int pos = 0; pos < mMaxVideos; pos++) {
            if (mDecoders[pos].isUsed()) {
                return pos;
            }
        }

        return -1;
    }

    /**
     * The range is the four allocated slots, not mMaxVideos, so slots above the active count can
     * still hold a login.
     */
    boolean setLogin(int pos, String login) {
        if ((pos < 0) || (pos >= 4)) {
            return false;
        }

        mDecoders[pos].setLogin(login);
        return true;
    }

    boolean setUsed(int pos, boolean used) {
        if ((pos < 0) || (pos >= 4)) {
            return false;
        }

        // A used mark on an inactive slot is stored as false. With mMaxVideos at 2, setUsed(3,
        // true) stores false but still returns true.
        mDecoders[pos].setUsed(used && (pos < mMaxVideos));
        return true;
    }

    boolean isUsed(int pos) {
        // Out-of-range and inactive slots read as false without touching mDecoders.
        return (pos >= 0) && (pos < mMaxVideos) && mDecoders[pos].isUsed();

    }

    boolean setReceivedFrame(int pos, boolean receivedFrame) {
        if ((pos < 0) || (pos >= 4)) {
            return false;
        }

        // Same clamping as setUsed: a received-frame mark on a slot at or above mMaxVideos is
        // stored as false.
        mDecoders[pos].setReceivedFrame(receivedFrame && (pos < mMaxVideos));
        return true;
    }

    boolean hasReceivedFrame(int pos) {
        return (pos >= 0) && (pos < mMaxVideos) && mDecoders[pos].hasReceivedFrame();

    }

    int getUsedVideoCount() {
        int usedCount = 0;

        for (int pos = 0; pos < mMaxVideos; pos++) {
            if (mDecoders[pos].isUsed()) {
                usedCount++;
            }
        }

        return usedCount;
    }

    /**
     * Bounded by mMaxVideos, unlike setLogin, so a login stored on a higher slot is not returned
     * here.
     */
    String getLoginForPos(int pos) {
        if ((pos < 0) || (pos >= mMaxVideos)) {
            return null;
        }

        return mDecoders[pos].getLogin();
    }

    /**
     * Needs checkEncoderParameters to have set the mime type, and the current camera's supported
     * preview formats. Returns null instead of an empty list.
     */
    List<Integer> findCommonEncoderCameraFormats() {
        if (mParamsInput == null || mEncoderMimeType == null) {
            return null;
        }

        List<Integer> commonFormats = new ArrayList<Integer>();
        List<Integer> encoderFormats =
                getSupportedColorFormats(mEncoderMimeType);
        // The preview formats of the current camera. None are known without camera information.
        CameraWrapper.CameraInfo cameraInfo = CameraWrapper.sInstance.getCameraInfo();
        List<Integer> cameraFormats = (cameraInfo != null && cameraInfo.supportedPreviewFormats != null)
                ? cameraInfo.supportedPreviewFormats : new ArrayList<Integer>();

        // Keeps camera format codes, not encoder codes, in camera order. A camera format whose
        // conversion gives 0 is skipped.
        for (int cameraFormat : cameraFormats) {
            int encoderFormat = VisioParameters.convertCameraToEncoderFormat(cameraFormat);
            if (encoderFormat != 0) {
                boolean supported = false;
                // The loop does not stop at the first match; the outcome is the same either way.
                for (int value : encoderFormats) {
                    if (encoderFormat == value) {
                        supported = true;
                    }
                }
                if (supported) {
                    commonFormats.add(cameraFormat);
                }
            }
        }
        return (commonFormats.size() >= 1) ? commonFormats : null;
    }
}
