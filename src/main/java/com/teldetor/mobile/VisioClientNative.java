package com.teldetor.mobile;

import android.util.Log;

/**
 * Native Visio stack
 */
public class VisioClientNative {
    /**
     * Tag for Android log output, used only until native logging takes over.
     */
    private static final String sTag = "TeldetorMobile";
    private long mNativePointer = 0;
    private static boolean sUseNativeLog = false;

    /* Singleton instance */
    public static VisioClientNative sInstance = new VisioClientNative();

    /* Load library */
    static {
        /* Load the Visio library.
         */
        try {
            // If loading fails, the error is only logged and the class still initializes. Any
            // native method called later would then throw UnsatisfiedLinkError.
            System.loadLibrary("visio-client-jni");
        }
        catch(UnsatisfiedLinkError e) {
            Log.e(sTag, "visio-client-jni not loaded: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /* Remove any static existing object */
    static void releaseInstance() {
        // destroy() resets the pointer to 0, so init() can be called again on this same instance
        // afterwards.
        sInstance.destroy();
    }

    private VisioClientNative() { }

    /**
     * Known whether this object has been initialize
     * @return Whether this object has been initialize
     */
    boolean isInitialized() {
        // A nonzero pointer is the only sign that nativeInit succeeded and nativeDestroy has not
        // run since.
        return (mNativePointer != 0);
    }

    /**
     * Known whether the stack has been initialized and started
     * @return Whether the stack has been initialized and started
     */
    boolean isStarted() {
        // The short-circuit keeps a 0 pointer from ever reaching nativeIsStarted.
        return (mNativePointer != 0 && nativeIsStarted(mNativePointer));
    }

    /* Logs to native once initialized, otherwise to the Android log */
    static void logError(String message) {
        // Messages go to the native logger once init() has run, and to the Android log under sTag
        // before that. The other log levels below follow the same rule.
        if (sUseNativeLog) {
            nativeLogError(message);
        }
        else {
            Log.e(sTag, message);
        }
    }

    static void logWarning(String message) {
        if (sUseNativeLog) {
            nativeLogWarning(message);
        }
        else {
            Log.w(sTag, message);
        }
    }

    static void logDebug(String message) {
        if (sUseNativeLog) {
            nativeLogDebug(message);
        }
        else {
            Log.d(sTag, message);
        }
    }

    static void logVerbose(String message) {
        if (sUseNativeLog) {
            nativeLogVerbose(message);
        }
        else {
            Log.v(sTag, message);
        }
    }

    static void logInfo(String message) {
        if (sUseNativeLog) {
            nativeLogInfo(message);
        }
        else {
            Log.i(sTag, message);
        }
    }

    /* Setup API calls */
    /**
     * Visio Native initialization
     * @param packageName Package name of the application
     * @param logsDirectory Directory of the log files
     * @return Success
     */
    public boolean init(String packageName, String logsDirectory) {
        // A second call returns true without touching native, so its arguments are ignored until
        // destroy() clears the pointer.
        if (mNativePointer != 0)
            return true;

        // nativeInit returns 0 on failure, which leaves the object uninitialized.
        mNativePointer = nativeInit(packageName, logsDirectory);

        sUseNativeLog = true;
        return (mNativePointer != 0);
    }

    /**
     * Set the verbose log enable
     * @param enable true or false to disable the verbose log
     */
    public void enableVerboseLogs(boolean enable) {
        // Does not take the stack pointer, unlike most calls here.
        nativeEnableVerboseLogs(enable);
    }

    /**
     * Destructor
     */
    private void destroy() {
        // The guard makes destroy idempotent: a second call, or a call before init, does nothing.
        if (mNativePointer != 0) {
            nativeDestroy(mNativePointer);
            // Cleared so that isInitialized() and isStarted() report false and init() can run
            // again.
            mNativePointer = 0;
        }
    }

    /**
     * Choose the backend server to the Visio server
     * @param host server's host
     * @param port server's port
     */
    void setServer(String host, int port) {
        // Like most calls below, this passes mNativePointer without checking it, so init() must
        // have returned true first.
        nativeSetServer(mNativePointer, host, port);
    }

    /**
     * Set the path of the public certificate used in SSL communication
     * @param path Absolute path to the SSL certificate
     */
    void setCertificatePath(String path) {
        nativeSetCertificatePath(mNativePointer, path);
    }

    /**
     * Enable or disable DTLS
     * @param use Boolean to use or disable DTLS
     */
    void useDTLS(boolean use) {
        nativeUseDTLS(mNativePointer, use);
    }

    /**
     * Start the stack
     * @return Success
     */
    public boolean start() {
        return nativeStart(mNativePointer);
    }

    /**
     * Try to connect to the Visio back & Authenticate user
     * @param username Visio username
     * @param password Visio UA's password
     * @return success
     */
    public boolean connect(String username, String password) {
        return nativeConnect(mNativePointer, username, password);
    }

    /**
     * Known whether the stack can call or not
     * @return Whether th stack can call or not
     */
    boolean canCall() {
        return nativeCanCall(mNativePointer);
    }

    public boolean disconnect(boolean listenAnsweredCall) {
        return nativeDisconnect(mNativePointer, listenAnsweredCall);
    }

    public String getNewVersion(String os, String version) {
        return nativeGetNewVersion(mNativePointer, os, version);
    }

    /**
     * Stop the stack
     * @return Success
     */
    public boolean stop() {
        return nativeStop(mNativePointer);
    }

    /**
     * List all Contacts connected to Visio back-end
     * @return The contacts list
     */
    Contact[] listContacts() {
        return nativeListContacts(mNativePointer);
    }

    public boolean call(String route) {
        // A null route returns false without reaching native code. callMulti and sendImage follow
        // the same rule.
        return (route == null ? false : nativeCall(mNativePointer, route));
    }

    boolean callMulti(String []route) {
        return (route == null ? false : nativeCallMulti(mNativePointer, route));
    }

    boolean uncall() {
        return nativeUncall(mNativePointer);
    }

    boolean join() {
        return nativeJoin(mNativePointer);
    }

    boolean joinMCU() {
        return nativeJoinMCU(mNativePointer);
    }

    boolean hasJoinedMCU() {
        return nativeHasJoinedMCU(mNativePointer);
    }

    boolean unjoinMCU() {
        return nativeUnjoinMCU(mNativePointer);
    }

    boolean joinWhiteboard() {
        return nativeJoinWhiteboard(mNativePointer);
    }

    boolean hasJoinedWhiteboard() {
        return nativeHasJoinedWhiteboard(mNativePointer);
    }

    boolean unjoinWhiteboard() {
        return nativeUnjoinWhiteboard(mNativePointer);
    }

    /**
     * Return the current session ID of media call
     * @return The current session ID of media call
     */
    int getSessionId() {
        return nativeGetSessionId(mNativePointer);
    }

    /**
     * Return the max videos accepted
     * @return maximum videos accepted
     */
    int getMaxVideos() {
        return nativeGetMaxVideos(mNativePointer);
    }

    /**
     * Set the number of videos
     * @param numVideos Number of videos
     * @return Success of the operation
     */
    boolean setNumVideos(int numVideos) {
        return nativeSetNumVideos(mNativePointer, numVideos);
    }

    /**
     * Return the current count of joined users in the current call
     * @return The current count of joined users in the current call
     */
    int getSessionJoinedUsersCount() {
        return nativeGetSessionJoinedUsersCount(mNativePointer);
    }

    VisioParameters getVisioParameters() {
        return nativeGetVisioParameters(mNativePointer);
    }

    boolean setVisioParameters(VisioParameters visioParameters) {
        // A null argument returns false. Only size, formats and orientation are sent; fps, bit
        // rate, I-frame interval and camera format stay on the Java side.
        return (visioParameters != null && nativeSetVisioParameters(mNativePointer,
                visioParameters.getWidth(), visioParameters.getHeight(),
                visioParameters.getVideoInputFormat(), visioParameters.getVideoOutputFormat(),
                visioParameters.getOrientation(), visioParameters.getAudioInputFormat(),
                visioParameters.getAudioOutputFormat()));
    }

    /**
     * Send video buffer
     * @param buffer   Video buffer
     * @param outLen   Video buffer length
     */
    boolean sendVideoBuffer(byte[] buffer, int outLen) {
        return nativeSendVideoBuffer(mNativePointer, buffer, outLen);
    }

    /**
     * Cache audio buffer
     **/
    boolean cacheSendAudioBuffer(java.nio.ByteBuffer buffer) {
        // Hands native a ByteBuffer for outgoing audio. sendAudioBuffer passes only a length, so
        // the audio bytes travel through this buffer.
        return nativeCacheSendAudioBuffer(mNativePointer, buffer);
    }

    /**
     * Send audio buffer
     * @param  length the length of the buffer
     */
    boolean sendAudioBuffer(int length) {
        // Passes no data, only a length, so cacheSendAudioBuffer must have supplied the buffer
        // first.
        return nativeSendAudioBuffer(mNativePointer, length);
    }

    /**
     * Receive video buffer from Stack
     * @param buffer   frame data
     * @return Video buffer length
     */
    int receiveVideoBuffer(byte[] buffer, int order) {
        return nativeReceiveVideoBuffer(mNativePointer, buffer, order);
    }

    /**
     * Cache audio buffer
     **/
    boolean cacheReceiveAudioBuffer(java.nio.ByteBuffer buffer) {
        // Receiving counterpart of cacheSendAudioBuffer: receiveAudioBuffer passes only a length,
        // so the buffer given here is where the data is exchanged.
        return nativeCacheReceiveAudioBuffer(mNativePointer, buffer);
    }

    /**
     * Receive audio buffer from Stack
     * @param length Audio buffer length
     */
    int receiveAudioBuffer(int length) {
        return nativeReceiveAudioBuffer(mNativePointer, length);
    }

    /**
     * Send image
     * @param data   frame data
     * @param wbId   whiteboard id
     */
    boolean sendImage(byte []data, int wbId) {
        return (data == null ? false : nativeSendImage(mNativePointer, data, wbId));
    }

    /**
     * Use whiteboard
     * @param use Boolean
     */
    void useWhiteboard(boolean use) {
        nativeUseWhiteboard(mNativePointer, use);
    }

    VisioMessage processMessage() {
        return nativeProcessMessage(mNativePointer);
    }

    boolean swapUV(int format, java.nio.ByteBuffer buffer) {
        return nativeSwapUV(mNativePointer, format, buffer);
    }

    boolean setVideo(int pos, String link) {
        return nativeSetVideo(mNativePointer, pos, link);
    }

    boolean unsetVideo(int pos) {
        return nativeUnsetVideo(mNativePointer, pos);
    }

    /**
     * Mute or unmute ourselves
     * @param mute Mute me
     */
    boolean mute(boolean mute) {
        return nativeMute(mNativePointer, mute);
    }

    /**
     * Mute or unmute a user
     * @param link From
     * @param mute Mute the user
     */
    boolean muteUser(String link, boolean mute) {
        return nativeMuteUser(mNativePointer, link, mute);
    }

    /**
     * Static and takes no stack pointer, so it can be called whether or not init() has run.
     */
    static boolean deleteBuffer(java.nio.ByteBuffer buffer) {
        return nativeDeleteBuffer(buffer);
    }

    static boolean setInputVideoAspectRatio(int width, int height) {
        // Static, so it works independently of the stack's lifetime.
        return nativeSetInputVideoAspectRatio(width, height);
    }


    /* The native methods */
    private native long nativeInit(String packageName, String logsDirectory); // Init native Visio stack
    private native void nativeEnableVerboseLogs(boolean enable); // Enable native Verbose logs
    private static native boolean nativeLogError(String msg); // Native Log error
    private static native boolean nativeLogWarning(String msg); // Native Log warning
    private static native boolean nativeLogDebug(String msg); // Native Log debug
    private static native boolean nativeLogVerbose(String msg); // Native Log verbose
    private static native boolean nativeLogInfo(String msg); // Native Log info

    private native void nativeDestroy(long stack); // Destructor
    private native boolean nativeIsStarted(long stack);
    private native void nativeSetServer(long stack, String host, int port); // Set server's host & port
    private native void nativeSetCertificatePath(long stack, String path); // Set certificate's path

    private native void nativeUseDTLS(long stack, boolean use); // Use DTLS or not
    private native boolean nativeStart(long stack);
    private native boolean nativeConnect(long stack, String username, String password); // Authenticate to back-end
    private native boolean nativeCanCall(long stack);
    private native boolean nativeDisconnect(long stack, boolean listenAnsweredCall);
    private native String nativeGetNewVersion(long stack, String os, String version);
    private native boolean nativeStop(long stack);
    private native Contact[] nativeListContacts(long stack);
    private native boolean nativeSetSleep(long stack, int minutes);
    private native boolean nativeCall(long stack, String route); // Call route
    private native boolean nativeCallMulti(long stack, String []route); // Call multi route
    private native boolean nativeUncall(long stack);
    private native boolean nativeJoin(long stack);
    private native boolean nativeJoinMCU(long stack);
    private native boolean nativeHasJoinedMCU(long stack);
    private native boolean nativeUnjoinMCU(long stack);
    private native boolean nativeJoinWhiteboard(long stack);
    private native boolean nativeHasJoinedWhiteboard(long stack);
    private native boolean nativeUnjoinWhiteboard(long stack);

    // Variables
    private native int nativeGetSessionId(long stack);
    private native int nativeGetMaxVideos(long stack);
    private native boolean nativeSetNumVideos(long stack, int numVideos);
    private native int nativeGetSessionJoinedUsersCount(long stack);
    private native VisioParameters nativeGetVisioParameters(long stack);
    private native boolean nativeSetVisioParameters(long stack, int width, int height,
                                                    int videoInput, int videoOutput,
                                                    int orientation,
                                                    int audioInput, int audioOutput);

    private native boolean nativeSendVideoBuffer(long stack, byte []buffer, int outLen);
    private native boolean nativeSendAudioBuffer(long stack, int maxLen);
    private native boolean nativeCacheSendAudioBuffer(long stack, java.nio.ByteBuffer buffer);
    private native int nativeReceiveVideoBuffer(long stack, byte []buffer, int order);
    private native int nativeReceiveAudioBuffer(long stack, int max);
    private native boolean nativeCacheReceiveAudioBuffer(long stack, java.nio.ByteBuffer buffer);

    private native boolean nativeSendImage(long stack, byte []data, int wbId); // Send image
    private native void nativeUseWhiteboard(long stack, boolean use); // Use whiteboard

    private native VisioMessage nativeProcessMessage(long stack);
    private native boolean nativeSwapUV(long stack, int format, java.nio.ByteBuffer buffer);
    private native boolean nativeSetVideo(long stack, int pos, String link);
    private native boolean nativeUnsetVideo(long stack, int pos);
    private native boolean nativeMute(long stack, boolean mute);
    private native boolean nativeMuteUser(long stack, String link, boolean mute);

    private static native boolean nativeDeleteBuffer(java.nio.ByteBuffer data);
    private static native boolean nativeSetInputVideoAspectRatio(int width, int height);
}
