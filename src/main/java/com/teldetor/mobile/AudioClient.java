/*
 * Runs the audio side of a call in one of three modes: no audio, a Twilio Client call, or raw
 * 16-bit mono PCM at 44100 Hz exchanged with VisioClientNative for the MCU. The setters (context,
 * type, URLs, caller, contacts, session id, login) must be called before start(). In MCU mode,
 * start() builds an AudioRecord and an AudioTrack whose direct buffers are cached in the native
 * client. It then starts one thread that reads the microphone into the send buffer and one that
 * fills the receive buffer and plays it. In Twilio mode, start() initializes the SDK and then logs
 * in on an AsyncTask that fetches a capability token and dials a number or creates or joins a
 * conference. mInSession is shared by both paths and drives the phone-mode switch in
 * updatePhoneMode().
 */
package com.teldetor.mobile;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;
import android.support.v7.app.AppCompatActivity;

import com.twilio.client.Connection;
import com.twilio.client.ConnectionListener;
import com.twilio.client.Device;
import com.twilio.client.DeviceListener;
import com.twilio.client.PresenceEvent;
import com.twilio.client.Twilio;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Audio client
 */

public class AudioClient implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Upper bound for each audio thread join in stopRecording() and stopPlayout(); after it
     * elapses, resources are released whether or not the thread has ended.
     */
    private static final long THREAD_JOIN_TIMEOUT_MS = 2000;
    /**
     * Multiplier from the minimum buffer size to the size given to AudioRecord and AudioTrack. For
     * example, a minimum of 3528 bytes gives the system a 7056-byte buffer, while the direct
     * buffer exchanged with the native client stays at 3528 bytes.
     */
    private static final int BUFFER_SIZE_FACTOR = 2;
    /**
     * Set in the SDK's onInitialized callback and cleared by stop(); when true, startTwilio() logs
     * in again without reinitializing.
     */
    private boolean mTwilioSdkInited;
    /**
     * True between Twilio.initialize() and its callback, so a second start() does not begin a
     * second initialization.
     */
    private boolean mTwilioSdkInitInProgress;
    /**
     * Shared by recording and playout; at 16-bit mono, 44100 Hz is 88200 bytes per second.
     */
    private final int mSamplingRate = 44100;
    /**
     * Weak so the singleton does not keep a Context alive; every user checks get() for null and
     * gives up quietly if it is.
     */
    private WeakReference<Context> mContext;
    private String mAuthUrl;
    /**
     * Stored already URI-encoded by setCallerPhoneNumber() and appended as is to the token and
     * conference URLs.
     */
    private String mCallerPhoneNumber;
    private String mLogin;
    private String mConferenceUrl;
    private List<String> mPhoneNumbers;
    /**
     * Cleared by setContacts(); stop() does nothing while it is null.
     */
    private String mSessionId;
    private Device mDevice;
    private Connection mConnection;
    private AudioRecord mAudioRecord = null;
    private AudioRecordThread mAudioRecordThread = null;
    /**
     * Direct buffer whose capacity is the minimum record size; AudioRecordThread fills it whole
     * before each sendAudioBuffer() call.
     */
    private ByteBuffer mAudioRecordBuffer;
    private AudioTrack mAudioTrack = null;
    private AudioTrackThread mAudioTrackThread = null;
    /**
     * Direct buffer whose capacity is the minimum playout size; the native client fills it and
     * AudioTrackThread writes it to the track.
     */
    private ByteBuffer mAudioTrackBuffer;
    /**
     * First-buffer flags used only for a one-time log line; start() resets both.
     */
    private boolean mSentAudio=false;
    private boolean mReceivedAudio=false;
    /**
     * True while recording is set up or a Twilio connection is up; updatePhoneMode() reads it to
     * switch the phone mode in or out of communication.
     */
    private boolean mInSession = false;
    private boolean mSpeakerEnabled = false;
    /**
     * Mode saved before switching to MODE_IN_COMMUNICATION; MODE_INVALID means there is nothing to
     * restore.
     */
    private int mOldMode=AudioManager.MODE_INVALID;
    private int mAudioType=AUDIO_NONE;
    /**
     * Volatile because stop() sets it on the caller's thread while the conference retry loop reads
     * it on the login task's thread.
     */
    private volatile boolean mLeaveConference=false;
    /**
     * The only instance, created eagerly since the constructor is private.
     */
    public static AudioClient sInstance = new AudioClient();
    private Listener mListener;
    /**
     * Set by setContacts() or setCallAction(); doTwilioLogin() branches on it after the device is
     * ready.
     */
    private int mCallAction=CALL_NONE;
    private AcousticEchoCanceler mAcousticEchoCanceler;
    private NoiseSuppressor mNoiseSuppressor;

    /**
     * Values 0, 1 and 2 for no audio, Twilio audio and MCU audio, compared with mAudioType
     * throughout.
     */
    static final int AUDIO_NONE = 0;
    static final int AUDIO_TWILIO = AUDIO_NONE + 1;
    static final int AUDIO_MCU = AUDIO_TWILIO + 1;

    static final int CALL_NONE=0; // No action
    static final int CALL_DIAL=CALL_NONE+1; // Dial one phone number
    static final int CALL_CREATE_CONFERENCE=CALL_DIAL+1; // Start conference call
    static final int CALL_JOIN_CONFERENCE=CALL_CREATE_CONFERENCE+1; // Join conference call

    /**
     * Cannot be instantiated from outside
     */
    private AudioClient() {
    }

    /**
     * Set context to use
     */
    void setContext(Context p_Context)
    {
        mContext = new WeakReference<>(p_Context);
    }

    /**
     * Set audio type
     *
     * Whether to use no audio (for isolated rooms) or audio transmitted via Twilio
     * or audio transmitted via the MCU.
     *
     */
    void setAudioType(int p_AudioType) {
        // Only records the speaker preference; the route itself is applied later by
        // updateAudioRoute() in start().
        mAudioType = p_AudioType;
        if ( p_AudioType == AUDIO_TWILIO) {
            Log.i("Using audio from Twilio");
            mSpeakerEnabled = true;
        } else if (p_AudioType == AUDIO_MCU) {
            Log.i("Using audio from MCU");
            mSpeakerEnabled = true;
        } else {
            Log.i("Using no audio");
            mSpeakerEnabled = false;
        }
    }

    int  getAudioType() {
        return mAudioType;
    }

    boolean isSpeakerEnabled() {
        return mSpeakerEnabled;
    }

    /**
     * Switch ON/OFF speaker
     */
    void setSpeakerEnabled(boolean p_SpeakerEnabled) {
        // Applies the route at once; if the context or AudioManager is missing, the flag is still
        // kept and is applied at the next start().
        mSpeakerEnabled = p_SpeakerEnabled;
        updateAudioRoute();
    }

    /**
     * Switch audio route to/from loudspeaker
     * @return true if update is done
     */
    private boolean updateAudioRoute() {
        // Returns false without changing the route when the context has been collected or was
        // never set.
        if (mContext == null || mContext.get() == null) {
            Log.e("Context is null when calling updateAudioRoute()");
            return false;
        }

        AudioManager lAudioManager = (AudioManager)mContext.get().getSystemService(Context.AUDIO_SERVICE);
        if ( lAudioManager == null ) {
            Log.e("AudioManager is null when calling updateAudioRoute()");
            return false;
        }

        // Only the speakerphone flag changes here; the call mode is handled separately by
        // updatePhoneMode().
        lAudioManager.setSpeakerphoneOn(mSpeakerEnabled);

        return true;
    }

    /**
     * Update the Android phone mode
     */
    private void updatePhoneMode() {
        if (mContext == null || mContext.get() == null ) {
            return;
        }

        AudioManager lAudioManager = (AudioManager) mContext.get().getSystemService(Context.AUDIO_SERVICE);
        if (lAudioManager == null) {
            Log.e("Unable to get audio manager");
            return;
        }

        // On entry, audio focus is requested on the voice-call stream; a refusal is only logged
        // and the mode switch still goes ahead.
        if ( mInSession ) {
            if ( lAudioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL,
                            AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED ) {
                Log.e("Unable to request audio focus gain");
            }

            int lMode = lAudioManager.getMode();
            // The old mode is saved only when a switch actually happens. Example: NORMAL becomes
            // IN_COMMUNICATION with mOldMode = NORMAL; on leaving, NORMAL is restored and mOldMode
            // returns to MODE_INVALID, so a second leave restores nothing.
            if (lMode != AudioManager.MODE_IN_COMMUNICATION) {
                lAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                mOldMode = lMode;
                Log.d("Changed AudioManager mode to MODE_IN_COMMUNICATION");
            }
        } else if (mOldMode != AudioManager.MODE_INVALID) {
            lAudioManager.setMode(mOldMode);
            mOldMode = AudioManager.MODE_INVALID;
        }
    }

    /**
     * Set the listener
     */
    void setListener(Listener p_Listener) {
        mListener=p_Listener;
    }

    /**
     * Start audio or Twilio
     */
    public boolean start() {
        // Per-session flags are reset so the first-buffer logs fire again; mInSession becomes true
        // again only in initRecording() or onConnected().
        mInSession = false;
        mReceivedAudio=false;
        mSentAudio=false;

        // The native side is muted unless the type is MCU and cart mode is off. For example,
        // Twilio audio gives mute(true), and MCU in cart mode also gives mute(true).
        VisioClientNative.sInstance.mute(mAudioType != AUDIO_MCU
                || Log.useCartMode);

        // Cart mode or AUDIO_NONE skips all local audio, and start() still returns true.
        if (( mAudioType != AUDIO_NONE )&&(!Log.useCartMode)) {

            updateAudioRoute();

            // Audio transmitted from Twilio
            if ( mAudioType == AUDIO_TWILIO) {
                // startTwilio() returns before login finishes, so true here does not mean a call
                // is up; the Listener hears onStarted() from onConnected().
                startTwilio();
            }
            // Audio transmitted from MCU
            else {
                // Both devices are initialized before either is started; short-circuit evaluation
                // skips initPlayout() when initRecording() fails, and skips startPlayout() when
                // startRecording() fails.
                if ( (!initRecording()) || (!initPlayout())) {
                    Log.e("Unable to initialize audio");
                    return false;
                }
                if ( (!startRecording()) || (!startPlayout()) ) {
                    Log.e("Unable to start audio");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Stop audio or Twilio
     */
    public void stop() {
        // Requires a session id, a real audio type and no cart mode; the same conditions as
        // start() apart from the session id.
        if (( mSessionId != null ) && (mAudioType != AUDIO_NONE)&&(!Log.useCartMode)) {
            // Stop notifying the listener
            setListener(null);
            if ( mAudioType==AUDIO_TWILIO ) {
                // Set before disconnecting so that a conference wait loop still running on the
                // login task returns false at its next check, within about a second.
                mLeaveConference = true;

                twilioDisconnect();
                if ( mDevice != null ) {
                    mDevice.disconnectAll();
                    mDevice.release();
                    mDevice = null;
                }
                // The SDK is shut down and the init flag cleared, so the next startTwilio()
                // initializes Twilio again from scratch.
                if (Twilio.isInitialized()) {
                    Twilio.shutdown();
                }

                mTwilioSdkInited = false;
            } else {
                // Recording is stopped before playout; each stop joins its thread before releasing
                // the device that thread uses.
                stopRecording();
                stopPlayout();
            }
        }
    }

    /**
     * Set hardware volume buttons to audio voice
     */
    static void setActivityVoiceVolume(AppCompatActivity p_Activity)
    {
        p_Activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    //--------------------------------------------------- RECORDING ---------------------------------------------------

    /**
     * Initialize audio record
     */
    private boolean initRecording() {
        // mInSession is set before the AudioRecord is created, so the phone is already in
        // MODE_IN_COMMUNICATION when the VOICE_COMMUNICATION source opens.
        mInSession = true;
        updatePhoneMode();

        int lMinBufferSizeRecord = AudioRecord.getMinBufferSize(mSamplingRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        // getMinBufferSize reports failure through these negative codes rather than by throwing.
        if ((lMinBufferSizeRecord == AudioRecord.ERROR_BAD_VALUE) || (lMinBufferSizeRecord == AudioRecord.ERROR) ) {
            Log.e("AudioRecord.getMinBufferSize failed: " + lMinBufferSizeRecord);
            releaseRecordingResources();
            return false;
        }
        Log.i("AudioRecord using at least " + lMinBufferSizeRecord + " bytes buffer");

        // The buffer is cached in the native client here, and sendAudioBuffer() later receives
        // only a byte count, so this must remain the buffer that AudioRecordThread reads into.
        mAudioRecordBuffer=ByteBuffer.allocateDirect(lMinBufferSizeRecord);
        VisioClientNative.sInstance.cacheSendAudioBuffer(mAudioRecordBuffer);

        // For example, a minimum of 3528 bytes gives AudioRecord an internal buffer of 7056 bytes.
        int lActualBufferSize = BUFFER_SIZE_FACTOR * lMinBufferSizeRecord;
        try {
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, mSamplingRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,lActualBufferSize);
        } catch ( IllegalArgumentException l_IAE) {
            Log.e("AudioRecord error: " + l_IAE.getMessage());
            releaseRecordingResources();
            return false;
        }

        // The constructor can return an unusable object without throwing, so its state is checked
        // before use.
        if ( mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED ) {
            Log.e("Failed to create a new AudioRecord instance");
            releaseRecordingResources();
            return false;
        }

        // Only in Android API >= 16
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (!enableNoiseSuppressor()) {
                Log.i("NS not enabled");
            }
            if ( !enableAEC()) {
                Log.i("AEC not enabled");
            }
        }
        else
        {
            Log.i("AEC not available under Android version less than 4.1");
        }

        return true;
    }

    /**
     * Returns true only when the device offers noise suppression, create() returns an effect and
     * setEnabled() reports SUCCESS. The effect is kept in mNoiseSuppressor even when enabling
     * fails, so stopRecording() still releases it.
     */
    private boolean enableNoiseSuppressor() {
        if (!NoiseSuppressor.isAvailable()) {
            Log.i("NS not available on this device");
            return false;
        }
        Log.i("NS available");

        mNoiseSuppressor = NoiseSuppressor.create(mAudioRecord.getAudioSessionId());
        if (mNoiseSuppressor != null) {
            Log.i("NS not already enabled, enabling it");
            int lStatus = mNoiseSuppressor.setEnabled(true);
            if (lStatus != AudioEffect.SUCCESS) {
                Log.i("Unable to enable NS, setEnabled returned: " + lStatus);
                return false;
            }
            AudioEffect.Descriptor lDescriptor = mNoiseSuppressor.getDescriptor();
            Log.i("NS successfully enabled, name: " + lDescriptor.name + ", implementor: "
                    + lDescriptor.implementor + ", uuid: " + lDescriptor.uuid);
            return true;
        }
        Log.i("NS not enabled (AcousticEchoCanceler.create returned null)");
        return false;
    }

    /**
     * Works the same way as enableNoiseSuppressor() on the same session id; the echo canceler is
     * kept in mAcousticEchoCanceler for stopRecording() to disable and release.
     */
    private boolean enableAEC() {
        if ( !AcousticEchoCanceler.isAvailable()) {
            Log.i("AEC not available on this device");
            return false;
        }
        Log.i("AEC available");

        mAcousticEchoCanceler = AcousticEchoCanceler.create(mAudioRecord.getAudioSessionId());
        if (mAcousticEchoCanceler != null) {
            Log.i("AEC not already enabled, enabling it");
            int lStatus = mAcousticEchoCanceler.setEnabled(true);
            if ( lStatus != AudioEffect.SUCCESS) {
                Log.i("Unable to enable AEC, setEnabled returned: " + lStatus);
                return false;
            }
            AudioEffect.Descriptor lDescriptor = mAcousticEchoCanceler.getDescriptor();
            Log.i("AEC successfully enabled, name: " + lDescriptor.name + ", implementor: "
                                    + lDescriptor.implementor + ", uuid: " + lDescriptor.uuid);
            return true;
        }

        Log.i("AEC not enabled (AcousticEchoCanceler.create returned null)");
        return false;
    }

    /**
     * Start recording audio
     */
    private boolean startRecording() {
        // Preconditions: initRecording() has succeeded and no record thread is running; neither
        // failure releases anything.
        if (mAudioRecord == null) {
            Log.e("AudioRecord shouldn't be null");
            return false;
        }
        if (mAudioRecordThread != null) {
            Log.e("SendAudioThread should be null");
            return false;
        }

        try {
            // A start failure releases the record and, through releaseRecordingResources(), leaves
            // session mode.
            mAudioRecord.startRecording();
        } catch ( IllegalStateException e) {
            Log.e("AudioRecord.startRecording failed: " + e.getMessage());
            releaseRecordingResources();
            return false;
        }
        // startRecording() can return without throwing and still not be recording, so the state is
        // checked as well.
        if ( mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING ) {
            Log.e("AudioRecord.startRecording failed - incorrect state :" + mAudioRecord.getRecordingState());
            releaseRecordingResources();
            return false;
        }
        // The thread starts only after recording is confirmed, because its run() exits at once if
        // the record is not recording.
        mAudioRecordThread = new AudioRecordThread();
        mAudioRecordThread.start();

        return true;
    }

    /**
     * Stop recording audio
     */
    private void stopRecording() {
        Log.d("Stop recording");
        // Order matters: the flag ends the loop, the interrupt wakes a blocked thread, and the
        // join lets the thread call AudioRecord.stop() before the record is released below.
        if ( mAudioRecordThread != null ) {
            mAudioRecordThread.stopThread();
            Log.d("Stopping the AudioRecordThread...");
            mAudioRecordThread.interrupt();
            if ( ! Utils.joinUninterruptibly(mAudioRecordThread, THREAD_JOIN_TIMEOUT_MS)) {
                Log.e("Join of AudioRecordThread timed out.");
            }
            Log.d("AudioRecordThread has now been stopped." );
            mAudioRecordThread = null;
        }

        // The effects are disabled and released before the AudioRecord whose session they are
        // attached to.
        if ( mAcousticEchoCanceler != null) {
            mAcousticEchoCanceler.setEnabled(false);
            mAcousticEchoCanceler.release();
            mAcousticEchoCanceler = null;
        }

        if ( mNoiseSuppressor != null) {
            mNoiseSuppressor.setEnabled(false);
            mNoiseSuppressor.release();
            mNoiseSuppressor = null;
        }

        releaseRecordingResources();
    }

    /**
     * Release audio record resources
     */
    private void releaseRecordingResources() {
        // Leaving session mode here restores the saved phone mode, both on a normal stop and on
        // any failed initialization or start.
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }

        mInSession = false;
        updatePhoneMode();
    }

    //--------------------------------------------------- PLAYING ---------------------------------------------------

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static AudioTrack createAudioTrackOnLollipopOrHigher(int sampleRateInHz, int bufferSizeInBytes) {
        Log.d("createAudioTrackOnLollipopOrHigher");
        // The native output rate is compared only to log a warning; the track is still built at
        // the requested rate.
        final int nativeOutputSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL);
        Log.d("nativeOutputSampleRate: " + nativeOutputSampleRate);
        if ( sampleRateInHz != nativeOutputSampleRate) {
            Log.w("Unable to use fast mode since requested sample rate is not native");
        }
        // AUDIO_SESSION_ID_GENERATE gives the track its own new session rather than sharing the
        // record's.
        return new AudioTrack(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
                new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRateInHz)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                bufferSizeInBytes,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE);
    }

    private static AudioTrack createAudioTrackOnLowerThanLollipop(int sampleRateInHz, int bufferSizeInBytes)
    {
        // Before Lollipop, the track is tied to STREAM_VOICE_CALL by stream type instead of by
        // audio attributes.
        return new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRateInHz,
                                    AudioFormat.CHANNEL_OUT_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT,
                                    bufferSizeInBytes,
                                    AudioTrack.MODE_STREAM);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int writeOnLollipop(AudioTrack p_AudioTrack, ByteBuffer p_AudioBuffer, int p_SizeInBytes) {
        return p_AudioTrack.write(p_AudioBuffer, p_SizeInBytes, AudioTrack.WRITE_BLOCKING);
    }

    private int writePreLollipop(AudioTrack p_AudioTrack, ByteBuffer p_AudioBuffer, int p_SizeInBytes) {
        // The buffer is direct, so it has no backing array: the bytes are copied out. The copy
        // advances the buffer position, which the loop rewinds after each write.
        byte[] lBytes = new byte[p_SizeInBytes];
        p_AudioBuffer.get(lBytes);
        // Returns the number of bytes written, or a negative AudioTrack error code, as the
        // Lollipop path does.
        return p_AudioTrack.write(lBytes, 0, p_SizeInBytes);
    }

    /**
     * Initialize audio playing
     */
    private boolean initPlayout() {
        // Sized in the same way as recording: the direct buffer gets the minimum size and the
        // track gets BUFFER_SIZE_FACTOR times that.
        int lMinBufferSizePlaying = AudioTrack.getMinBufferSize(
                mSamplingRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        Log.i("AudioTrack using at least " + lMinBufferSizePlaying + " bytes buffer");

        mAudioTrackBuffer=ByteBuffer.allocateDirect(lMinBufferSizePlaying);
        // The native client fills this cached buffer during receiveAudioBuffer(), so
        // AudioTrackThread must always write from this same buffer.
        VisioClientNative.sInstance.cacheReceiveAudioBuffer(mAudioTrackBuffer);

        int lActualBufferSize = BUFFER_SIZE_FACTOR * lMinBufferSizePlaying;

        // An existing track means playout was not stopped; the call fails without touching it.
        if ( mAudioTrack != null ) {
            Log.e("Conflict with existing AudioTrack");
            return false;
        }
        try {
            // The builder path needs Lollipop; older releases use the stream-type constructor.
            if ( Utils.runningOnLollipopOrHigher()) {
                mAudioTrack = createAudioTrackOnLollipopOrHigher(mSamplingRate, lActualBufferSize);
            } else {
                mAudioTrack = createAudioTrackOnLowerThanLollipop(mSamplingRate, lActualBufferSize);
            }
        } catch ( IllegalArgumentException l_IAE) {
            Log.e("Unable to create audio track: " + l_IAE.getMessage());
            releasePlayoutResources();
            return false;
        }

        // As with recording, a constructed track may still be uninitialized, and it is released if
        // so.
        if ( mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            Log.e("Initialization of audio track failed.");
            releasePlayoutResources();
            return false;
        }

        return true;
    }

    /**
     * Start playing audio
     */
    private boolean startPlayout() {
        Log.d("startPlayout");

        if (mAudioTrack == null) {
            Log.e("AudioTrack shouldn't be null");
            return false;
        }
        if (mAudioTrackThread != null) {
            Log.e("AudioTrackThread should be null");
            return false;
        }

        try {
            // On a play failure, only the track is released; the recording set up earlier by
            // start() is left as it is.
            mAudioTrack.play();
        } catch ( IllegalStateException e) {
            Log.e("AudioTrack.play failed: " + e.getMessage());
            releasePlayoutResources();
            return false;
        }
        // play() can return without throwing while the track is still not playing, so the state is
        // checked.
        if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            Log.e("AudioTrack.play failed - incorrect state :" + mAudioTrack.getPlayState());
            releasePlayoutResources();
            return false;
        }

        // Started last, because AudioTrackThread exits at once unless the track is already
        // playing.
        mAudioTrackThread = new AudioTrackThread();
        mAudioTrackThread.start();

        return true;
    }

    /**
     * Stop audio playing
     */
    private void stopPlayout() {
        Log.d("stopPlayout");
        // Same stop order as stopRecording(): the thread stops the track on exit before
        // releasePlayoutResources() releases it.
        if ( mAudioTrackThread != null ) {
            mAudioTrackThread.stopThread();
            Log.d("Stopping the AudioTrackThread...");
            mAudioTrackThread.interrupt();
            if ( ! Utils.joinUninterruptibly(mAudioTrackThread, THREAD_JOIN_TIMEOUT_MS)) {
                Log.e("Join of AudioTrackThread timed out.");
            }
            Log.d("AudioTrackThread has now been stopped." );
            mAudioTrackThread = null;
        }

        releasePlayoutResources();
    }

    /**
     * Release audio playout resources
     */
    private void releasePlayoutResources() {
        // Safe to call repeatedly; the field is null after the first release.
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    //------------------------------------------------- CONFERENCE ------------------------------------------------

    /**
     * Set the authentication URL
     */
    void setAuthUrl(String p_AuthUrl) {
        mAuthUrl=p_AuthUrl;
    }

    /**
     * Set the conference URL
     */
    void setConferenceUrl(String p_ConferenceUrl) {
        mConferenceUrl=p_ConferenceUrl;
    }

    /**
     * Set the phone numbers
     */
    void setPhoneNumbers(List<String> p_PhoneNumbers) {
        // setContacts() replaces this list with one built from contacts.
        mPhoneNumbers=p_PhoneNumbers;
    }
    /**
     * Set session ID
     */
    void setSessionId(String p_SessionId) {
        mSessionId=p_SessionId;
    }

    /**
     * Set login
     */
    void setLogin(String p_Login) {
        mLogin=p_Login;
    }

    /**
     * Set calling action
     */
    void setCallAction(int p_CallAction) {
        // Takes one of the CALL_ values; any other value makes doTwilioLogin() return false
        // without placing a call.
        mCallAction = p_CallAction;
    }

    /**
     * Get token
     * @return Token, or null in case of error
     */
    private String getCapabilityToken() {
        // The caller number was already URI-encoded by setCallerPhoneNumber(). The login is
        // encoded here. The result is null on error.
        return (Utils.httpGet(mAuthUrl + "?caller=" + mCallerPhoneNumber +"&login=" + Uri.encode(mLogin)));
    }

    /**
     * Keeps each Twilio contact's fixed phone number if it is valid and not yet listed; otherwise
     * it keeps the contact's login if that is a valid email and not yet listed. Example: one valid
     * number plus one contact with an invalid number and an email login gives 1 number and 1
     * email, so CREATE_CONFERENCE. One valid number alone gives DIAL, and no usable contacts gives
     * JOIN_CONFERENCE.
     */
    void setContacts(Contacts p_Contacts) {
        mPhoneNumbers = new ArrayList<>();
        List<String> lEmails=new ArrayList<>();
        if (p_Contacts != null) {
            String lPhone;
            int lSize = p_Contacts.size();
            for (int lIdx = 0; lIdx < lSize; lIdx++) {
                lPhone = Utils.fixPhoneNumber(p_Contacts.get(lIdx).getPhoneNumber(),true);
                String lLogin = p_Contacts.get(lIdx).getLogin();
                if ( p_Contacts.get(lIdx).getTwilio() ) {
                    if (!mPhoneNumbers.contains(lPhone) && (Utils.isPhoneNumberValid(lPhone))) {
                        mPhoneNumbers.add(lPhone);
                    } else if ( !lEmails.contains(lLogin) && (Utils.isEmailValid(lLogin))) {
                        lEmails.add(lLogin);
                    }
                }
            }
        }

        // The session id is cleared here, so setSessionId() must be called after setContacts() or
        // stop() will do nothing.
        mSessionId = null;
        if (( mPhoneNumbers.size() > 1 ) || (lEmails.size()>0 )) {
            setCallAction(CALL_CREATE_CONFERENCE);
        } else if ( mPhoneNumbers.size() == 1 ) {
            setCallAction(CALL_DIAL);
        } else {
            setCallAction(CALL_JOIN_CONFERENCE);
        }
    }

    /**
     * Set the caller phone number
     */
    void setCallerPhoneNumber(String p_CallerPhoneNumber) {
        // Null keeps the previous value. A value that starts with '%' is treated as already
        // encoded; otherwise it is fixed and then encoded. A fixed number starting with '+'
        // therefore becomes '%2B…', and passing the stored value back in leaves it unchanged.
        if ( p_CallerPhoneNumber==null) {
            Log.e("Phone number is null");
        } else if (p_CallerPhoneNumber.startsWith("%")) {
            mCallerPhoneNumber = p_CallerPhoneNumber;
        } else {
            mCallerPhoneNumber = Uri.encode(Utils.fixPhoneNumber(p_CallerPhoneNumber, true));
        }
    }

    /**
     * Get conferenceUrl to call to start the conference
     */
    private String getConferenceUrl( boolean p_AddParticipants )
    {
        // Without a base URL or a caller number, no request can be built, and the callers treat
        // null as failure.
        if ( ( mConferenceUrl == null) || ( mCallerPhoneNumber == null )) {
            return null;
        }

        StringBuilder lUrl=new StringBuilder(mConferenceUrl);

        // Example for session 42 with a login: ?conferenceName=session_42&caller=<encoded
        // caller>&login=<encoded login>&sessionId=42, followed by one &participants[]=<encoded
        // number> for each number when participants are added.
        lUrl.append("?conferenceName=session_").append(mSessionId).append("&caller=").append(mCallerPhoneNumber);
        if (mLogin != null ) {
            lUrl.append("&login=").append(Uri.encode(mLogin));
        }
        if (mSessionId != null) {
            lUrl.append("&sessionId=").append(mSessionId);
        }

        // Participants are sent only when creating a conference; the in-progress check passes
        // false.
        if( (p_AddParticipants) && (mPhoneNumbers != null )) {
            for (String lPhone:  mPhoneNumbers) {
                lUrl.append("&participants[]=").append(Uri.encode(lPhone));
            }
        }

        return lUrl.toString();
    }

    /**
     * Is conference in progress
     */
    private boolean isConferenceInProgress() {
        // Any exception, a null body or any body other than exactly "1" counts as the conference
        // not running.
        try {
            String lUrl = getConferenceUrl(false);
            if (lUrl == null) {
                return false;
            }

            String lResult = Utils.httpGet(lUrl);

            Log.i("Conference session_" + mSessionId + " in progress: " + lResult);

            if (lResult != null) {
                if (lResult.equals("1")) {
                    // Conference in progress
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("Connection failed connecting with error: " + e.toString());
        }

        return false;
    }

    /**
     * Call Twilio to join conference
     */
    private boolean twilioCallConference() {
        // Cleared at each attempt so that only a stop() made during this attempt aborts the wait.
        mLeaveConference = false;

        if ( mDevice == null ) {
            return false;
        }

        if ( ! canMakeOutgoing() ) {
            return false;
        }

        // Joining waits for the conference to exist: up to 5 checks, each followed by five
        // one-second sleeps, for about 25 seconds plus request time. Each sleep is preceded by a
        // check of the leave flag, and an interrupt ends the wait as a failure.
        if ( mCallAction == CALL_JOIN_CONFERENCE) {
            // Check if conference is really running (try 5 times)
            boolean lConferenceCreated=false;
            lRetryLoop:
            for (int lRetry = 0; lRetry < 5; lRetry++ ) {
                lConferenceCreated = isConferenceInProgress();
                if ( lConferenceCreated ) {
                    break;
                }
                for (int lSleep = 0; lSleep < 5; lSleep++ ) {
                    try {
                        if ( mLeaveConference ) {
                            return false;
                        }
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        lConferenceCreated = false;
                        break lRetryLoop;
                    }
                }
            }
            if ( !lConferenceCreated) {
                return false;
            }
        }

        // Any earlier connection is dropped before a new one is made; its onDisconnected callback
        // is then ignored, because mConnection will no longer match it.
        twilioDisconnect();

        Map<String, String> lParams = new HashMap<>();
        // The name matches the conferenceName sent in the URL, so the device joins the same
        // conference that the HTTP request creates or checks.
        lParams.put("ConferenceName", "session_" + mSessionId);
        if ( mSessionId != null ) {
            lParams.put("SessionId", mSessionId);
        }
        if ( mLogin != null ) {
            lParams.put("Login", mLogin);
        }
        // A null connection is only logged, and the method still goes on to send the conference
        // request and return true.
        mConnection = mDevice.connect(lParams, mTwilioConnectionListener);
        if (mConnection == null) {
            Log.e("Unable to create new connection");
        }

        // Reached only for CREATE_CONFERENCE, since doTwilioLogin() calls this method only for
        // create or join; the server reply is logged but not checked.
        if ((mCallAction != CALL_JOIN_CONFERENCE) && ( mPhoneNumbers != null ) ) {
            // Create conference
            try {
                String lUrl = getConferenceUrl(true);
                if ( lUrl == null ) {
                    return false;
                }
                String lResult = Utils.httpGet(lUrl);
                Log.i("Calling conference session_" + mSessionId + " returned " + lResult);
            } catch (Exception e) {
                Log.e("Connection failed connecting with error: " + e.toString());
                return false;
            }
        }

        return true;
    }

    /**
     * Call Twilio to place a direct call to a single peer
     */
    private boolean twilioCall() {
        // Direct calls use only the first number; setContacts() picks DIAL only when exactly one
        // number is kept.
        String lPhoneNumber = mPhoneNumbers.get(0);

        Log.i("Calling phone number " + lPhoneNumber);

        if ( (lPhoneNumber == null) || (lPhoneNumber.length() < 1 ) ) {
            Log.e("Phone number is null or empty");
            return false;
        }

        if ( mDevice == null ) {
            return false;
        }

        if ( ! canMakeOutgoing() ) {
            return false;
        }

        twilioDisconnect();

        Map<String, String> parameters = new HashMap<>();
        // The number goes to the device as the PhoneNumber connect parameter, not through the
        // conference URL.
        parameters.put("PhoneNumber", lPhoneNumber);
        if ( mSessionId != null ) {
            parameters.put("SessionId", mSessionId);
        }
        if ( mLogin != null ) {
            parameters.put("Login", mLogin);
        }

        mConnection = mDevice.connect(parameters, mTwilioConnectionListener);
        if (mConnection == null) {
            Log.e("Unable to create new connection");
        }

        return true;
    }

    /**
     * Listener on Twilio connection
     */
    private ConnectionListener mTwilioConnectionListener = new ConnectionListener() {
        @Override
        public void onConnecting(Connection connection) {
        }

        @Override
        public void onConnected(Connection connection) {
            // Entering session mode switches to MODE_IN_COMMUNICATION before the listener is told
            // that audio started.
            mInSession = true;
            updatePhoneMode();

            if ( mListener != null ) {
                mListener.onStarted();
            }
        }

        @Override
        public void onDisconnected(Connection connection) {
            // Only the current connection ends the session, so a connection replaced by
            // twilioDisconnect() before a new connect() cannot tear down the new call.
            if ( connection == mConnection ) {
                mConnection = null;
                mInSession = false;
                updatePhoneMode();

                if ( mListener != null ) {
                    mListener.onStopped();
                }
            }
        }

        @Override
        public void onDisconnected(Connection connection, int errorCode, String errorMessage) {
            // An error disconnect ends the call as a plain one does: it clears the connection,
            // leaves session mode and notifies the listener.
            if ( connection == mConnection ) {
                Log.e("Unable to disconnect: " + errorMessage + " (" + errorCode + ")");
                onDisconnected(connection);
            }
        }
    };

    /**
     * Start Twilio
     */
    private void startTwilio() {
        // Without a context, Twilio cannot be initialized, so the method returns silently.
        if (mContext == null || mContext.get() == null ) {
            return;
        }

        if (mAuthUrl == null) {
            Log.e("AuthURL not defined");
            return;
        }

        Log.i("Login to Twilio with URL " + mAuthUrl + " and phone number " + mCallerPhoneNumber);

        // Three cases: the SDK is ready and login runs now; an initialization is pending and its
        // callback will log in; or the SDK is not ready, so any leftover instance is shut down and
        // initialization starts, with login in the callback.
        if ( !mTwilioSdkInited ) {
            if ( mTwilioSdkInitInProgress ) {
                return;
            }
            mTwilioSdkInitInProgress=true;
            if (Twilio.isInitialized()) {
                Twilio.shutdown();
            }
            Twilio.initialize(mContext.get(), new Twilio.InitListener() {
                @Override
                public void onInitialized() {
                    mTwilioSdkInited = true;
                    mTwilioSdkInitInProgress = false;
                    reallyLogin();
                }

                @Override
                public void onError(Exception e) {
                    // Clearing the in-progress flag lets a later start() try initialization again.
                    mTwilioSdkInitInProgress = false;
                    Log.e("Twilio error: " + e.toString());
                }
            });
        } else {
            reallyLogin();
        }
    }

    /**
     * Login to Twilio
     * @return True if the login is successful, false otherwise
     */
    private boolean doTwilioLogin() {
        // Runs on the AsyncTask background thread, because the token fetch, the conference checks
        // and the retry sleeps all block.
        if (mContext == null || mContext.get() == null ) {
            return false;
        }

        // A null token, for instance from a failed HTTP request, ends the login before any device
        // is touched.
        String lToken=getCapabilityToken();
        if ( lToken == null ) {
            Log.e("Capability token is null");
            return false;
        }

        try {
            // The first login creates the device; later logins only refresh its token and keep the
            // same device.
            if ( mDevice == null ) {
                mDevice = Twilio.createDevice(lToken, new DeviceListener() {
                    @Override
                    public void onStartListening(Device device) {

                    }

                    @Override
                    public void onStopListening(Device device) {
                    }

                    @Override
                    public void onStopListening(Device p_Device, int p_ErrorCode, String p_ErrorMessage) {
                        Log.e("Device stopped listening with error: " + p_ErrorMessage + " (" + p_ErrorCode + ")");
                    }

                    @Override
                    public boolean receivePresenceEvents(Device device) {
                        return false;
                    }

                    @Override
                    public void onPresenceChanged(Device device, PresenceEvent presenceEvent) {
                        Log.d("onPresenceChanged " + presenceEvent.toString());
                    }
                });
                // Handles createDevice() returning null rather than throwing, which the message
                // ties to an uninitialized SDK.
                if ( mDevice == null ) {
                    Log.e("Unable to call Twilio.createDevice because Twilio.initialize() not called");
                    return false;
                }
            } else {
                mDevice.updateCapabilityToken(lToken);
            }

            Log.d("Login finished");

            // The call is placed only after the device is ready; CALL_NONE falls through to return
            // false.
            if ( mCallAction == CALL_DIAL ) {
                return twilioCall();
            } else if (( mCallAction == CALL_CREATE_CONFERENCE ) || ( mCallAction == CALL_JOIN_CONFERENCE )) {
                return twilioCallConference();
            }
        } catch(Exception e) {
            // On any exception the device is released and dropped, so the next login creates a new
            // one.
            if ( mDevice != null ) {
                mDevice.release();
            }
            mDevice = null;
            Log.e("Exception while creating device: " + e.toString());
            return false;
        }

        return false;
    }

    /**
     * Really do the Twilio login after the SDK is initialized
     */
    private void reallyLogin() {
        // Each call starts a new task; the blocking login work then runs off the calling thread.
        new TwilioLoginTask(this).execute();
    }

    /**
     * Task used to do Twilio login in background
     */
    private static class TwilioLoginTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Weak so a pending task does not by itself keep the client reachable.
         */
        final WeakReference<AudioClient> mAudioClient;

        TwilioLoginTask(AudioClient p_AudioClient) {
            mAudioClient = new WeakReference<>(p_AudioClient);
        }

        protected Boolean doInBackground(Void... p_Voids) {
            return mAudioClient.get().doTwilioLogin();
        }

        /**
         * The login result is not used; the outcome reaches the Listener only through the
         * connection callbacks.
         */
        protected void onPostExecute(Boolean p_IsLoggedIn) {
        }
    }

    /**
     * Disconnect all Twilio connection
     */
    private void twilioDisconnect() {
        if ( mConnection != null ) {
            // mConnection is not cleared here; it becomes null only in onDisconnected() for that
            // same connection.
            mConnection.disconnect();
        }
    }

    /**
     * Can I make outgoing call
     */
    private boolean canMakeOutgoing() {
        if ( mDevice == null ) {
            return false;
        }

        // An outgoing call is allowed only when the OUTGOING key is present and its value is
        // Boolean true.
        Map<Device.Capability, Object> capabilities = mDevice.getCapabilities();

        return capabilities.containsKey(Device.Capability.OUTGOING)
                && (Boolean) capabilities.get(Device.Capability.OUTGOING);
    }

    //---------------------------------------------- Interface ------------------------------------------------

    // Audio focus changes are ignored
    public void onAudioFocusChange(int p_FocusChange) {
    }

    //---------------------------------------------------- INTERNALS ----------------------------------------------

    /**
     * Thread used to receive audio
     */
    final class AudioTrackThread extends Thread {
        /**
         * Volatile because stopPlayout() clears it from another thread while run() polls it.
         */
        private volatile boolean mKeepAlive = true;

        AudioTrackThread() {
            super("AudioTrackThread");
        }

        public void run() {
            Log.d("Start audio track thread");
            // Urgent-audio priority lowers the risk of playout gaps when other threads compete for
            // the CPU.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            int lLengthSent;
            int lLengthReceived;
            // startPlayout() starts this thread only after confirming PLAYSTATE_PLAYING, so this
            // check guards against a track stopped in between.
            if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                Log.e("Error: AudioTrack not playing...");
                return;
            }
            // The listener is called on this audio thread, not on the main thread.
            if ( mListener != null ) {
                mListener.onStarted();
            }

            // Every write sends the full buffer capacity; the received count only decides whether
            // a write happens at all.
            lLengthSent = mAudioTrackBuffer.capacity();
            while(mKeepAlive) {
                // A result of zero or less means no audio is ready; the loop then polls every
                // millisecond, and an interrupt from stopPlayout() only cuts a sleep short before
                // mKeepAlive is checked again.
                lLengthReceived = VisioClientNative.sInstance.receiveAudioBuffer(mAudioTrackBuffer.capacity());
                if (lLengthReceived <= 0) {
                    try {
                        //Nothing to play...sleep a bit
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        Log.w("Sleep interrupted");
                    }
                    continue;
                } else {
                    if (!mReceivedAudio) {
                        mReceivedAudio = true;
                        Log.d("Received first audio buffer");
                    }

                    // After the write, the buffer is rewound so its position is back at 0, ready
                    // for the next write of the same cached buffer.
                    int lStatus;
                    if ( Utils.runningOnLollipopOrHigher() ) {
                        lStatus = writeOnLollipop(mAudioTrack, mAudioTrackBuffer, lLengthSent);
                    } else {
                        lStatus = writePreLollipop(mAudioTrack, mAudioTrackBuffer, lLengthSent);
                    }

                    // A negative status is a write error and ends the loop; a short but positive
                    // write is only logged.
                    if (lStatus != lLengthSent) {
                        if (lStatus < 0) {
                            mKeepAlive = false;
                            Log.e("AudioTrack.write failed: " + lStatus);
                        } else {
                            Log.w("Return length different from sent buffer (" +
                                    lStatus + " and " + lLengthSent + ")");
                        }
                    }

                    ((Buffer) mAudioTrackBuffer).rewind();
                }
            }

            // The thread stops the track itself on exit; stopPlayout() waits for this before
            // releasing the track.
            if ( mAudioTrack != null ) {
                try {
                    mAudioTrack.stop();
                    Log.d("Stop receiving audio");
                } catch (IllegalStateException e) {
                    Log.e("AudioTrack.stop failed: " + e.getMessage());
                }
            }

            // In MCU mode, onStopped() is called on this thread once the loop ends, whether it
            // ended through stopThread() or a write error.
            if (mListener != null) {
                mListener.onStopped();
            }
        }

        /**
         * Stop the thread
         */
        void stopThread() {
            // Only clears the flag; the loop ends after its current iteration, which is why
            // stopPlayout() also interrupts and joins.
            mKeepAlive = false;
        }
    }

    /**
     * Thread used to record and send audio
     */
    final class AudioRecordThread extends Thread {
        /**
         * Volatile for the same reason as in AudioTrackThread: stopRecording() clears it from
         * another thread.
         */
        private volatile boolean mKeepAlive = true;

        AudioRecordThread() {
            super("AudioRecordThread");
        }

        public void run() {
            Log.d("Start audio recording thread");
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            // startRecording() confirms recording before starting this thread; this guards against
            // a state change in between.
            if ( mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING ) {
                Log.e("Error: AudioRecord not recording...");
                return;
            }

            while (mKeepAlive) {
                // Only a read that fills the whole buffer is handed on; sendAudioBuffer() gets
                // just the byte count, because the native side already holds this buffer.
                int lRead = mAudioRecord.read(mAudioRecordBuffer, mAudioRecordBuffer.capacity());
                if (lRead == mAudioRecordBuffer.capacity()) {
                    if (VisioClientNative.sInstance.sendAudioBuffer(lRead)){
                        if (!mSentAudio){
                            mSentAudio = true;
                            Log.d("Sent audio" );
                        }
                    }
                } else {
                    // Short reads and most error codes are logged and retried; only
                    // ERROR_INVALID_OPERATION ends the loop.
                    Log.w("AudioRecord.read failed: " + lRead);
                    if (lRead == AudioRecord.ERROR_INVALID_OPERATION) {
                        mKeepAlive = false;
                        Log.e("AudioRecord.read returned invalid operation");
                    }
                }
            }

            // The record is stopped here, before stopRecording() releases it, provided the join
            // completes in time.
            if (mAudioRecord != null) {
                try {
                    mAudioRecord.stop();
                    Log.d("Stop audio recording thread");
                } catch (IllegalStateException e) {
                    Log.e("AudioRecord.stop failed: " + e.getMessage());
                }
            }
        }

        /**
         * Stop the thread
         */
        void stopThread() {
            mKeepAlive = false;
        }
    }

    //---------------------------------------------------- INTERFACES --------------------------------------------

    /**
     * Listener
     */
    interface Listener {
        /**
         * In MCU mode, both methods are called from AudioTrackThread; in Twilio mode, they come
         * from the connection callbacks. stop() clears the listener before tearing down, so
         * neither method fires during stop().
         */
        void onStarted();
        void onStopped();
    }
}
