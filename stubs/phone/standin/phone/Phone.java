/*
 * Stand-in for the phone around the app, what Robolectric's device lacks: a back (id 0) and a front (id 1) camera
 * (frames and photos from PhoneCamera, surfaces from PhoneSurfaceView, both registered in robolectric.properties;
 * the same cameras through camera2 from PhoneCamera2, PhoneCaptureSession and PhoneImageReader, registered there too),
 * a connected Wi-Fi network with its type name, a mobile network, playable media, a SIM with its country and IMEI,
 * a GPS with a position, a charged battery, a microphone, and the user's answers to permission requests.
 * Tests and the start call Phone.install(application) once, before launching an activity.
 * Also what the system tells the app when a person acts on the phone (a phone call, a headset plugged, location
 * switched in the quick settings) and the Wi-Fi's signal (its RSSI, broadcast when its level changes).
 */
package standin.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class Phone {
    public static final String IMEI = "356938035643809";
    public static final double LATITUDE = 48.8584;
    public static final double LONGITUDE = 2.2945;

    private static ShadowActivity.PermissionsRequest sAnswered;
    private static final List<ShadowMediaPlayer> sPlayers = new ArrayList<>();

    private Phone() {
    }

    @SuppressWarnings("deprecation")
    public static void install(Application app) {
        PhoneCamera.reset();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        PhoneCamera2.install(app);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, 0, "WIFI", "", true);
        NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "MOBILE", "LTE",
                false);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        connectWifi(app);

        // The ringtone and other sounds: every data source plays for two seconds, on the loudspeaker.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        sPlayers.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sPlayers.add(shadow));

        // The microphone: silence at the recording's pace (44.1 kHz, 16-bit mono).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(sizeInBytes / 88);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimCountryIso("fr");
        shadowOf(tm).setNetworkCountryIso("fr");
        shadowOf(tm).setDeviceId(IMEI);
        shadowOf(tm).setImei(IMEI);

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location(app, true);

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        sAnswered = null;
    }

    /** Whether the loudspeaker plays a sound (a media player is started). */
    public static boolean soundPlaying() {
        for (ShadowMediaPlayer player : sPlayers) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                return true;
            }
        }
        return false;
    }

    // ---- The Wi-Fi's signal, and what a person does to the phone, as the system tells the app.

    /** The RSSI (dBm) of the connected Wi-Fi at each poll, as it drifts in a person's hand. */
    private static final int[] WIFI_RSSI = {-60, -62, -64, -66, -68, -66, -64, -62};
    private static int sWifiPoll;
    private static int sWifiLevel;

    private static void connectWifi(Application app) {
        sWifiPoll = 0;
        sWifiLevel = -1;
        pollWifi(app);
    }

    /**
     * The system's RSSI poll of the connected Wi-Fi (Android polls every 3 s): the connection's RSSI, and
     * RSSI_CHANGED_ACTION when its level (of 5) changes, as when it connects. Robolectric's calculateSignalLevel
     * gives a share of the levels asked for: that share follows the RSSI as on Android (-100 to -55 dBm).
     */
    public static void pollWifi(Application app) {
        int rssi = WIFI_RSSI[sWifiPoll++ % WIFI_RSSI.length];
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setRssi(rssi);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ShadowWifiManager.setSignalLevelInPercent(Math.max(0, Math.min(1, (rssi + 100) / 45f)));
        int level = Math.max(0, Math.min(4, (rssi + 100) * 4 / 45));
        if (level != sWifiLevel) {
            sWifiLevel = level;
            app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, rssi));
        }
    }

    /** A phone call's state changes (TelephonyManager.EXTRA_STATE_RINGING, _OFFHOOK or _IDLE). */
    public static void phoneCall(Application app, String state) {
        int callState = state.equals(TelephonyManager.EXTRA_STATE_RINGING) ? TelephonyManager.CALL_STATE_RINGING
                : state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) ? TelephonyManager.CALL_STATE_OFFHOOK
                : TelephonyManager.CALL_STATE_IDLE;
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(callState);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    /** A wired headset (with a microphone) plugged in or out: the sticky broadcast the system keeps. */
    @SuppressWarnings("deprecation")
    public static void headset(Application app, boolean plugged) {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(plugged);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0)
                .putExtra("name", "Headset").putExtra("microphone", 1));
    }

    /**
     * Location switched off or on in the quick settings: no provider enabled and no last known position while off;
     * once on, the GPS gets a fix at the phone's position.
     */
    @SuppressWarnings("deprecation")
    public static void location(Application app, boolean on) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(on);
        if (!on) {
            for (String provider : lm.getAllProviders()) {
                shadowOf(lm).setLastKnownLocation(provider, null);
            }
            return;
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LATITUDE);
        fix.setLongitude(LONGITUDE);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    /** The permission request the activity is waiting on, or null. */
    public static ShadowActivity.PermissionsRequest pendingPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        return request == sAnswered ? null : request;
    }

    /**
     * The user answers the activity's pending permission request; a denied permission then asks for a rationale,
     * as on a phone. Returns false when nothing is pending.
     */
    public static boolean answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = pendingPermissions(activity);
        if (request == null) {
            return false;
        }
        sAnswered = request;
        String[] permissions = request.requestedPermissions;
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            if (allow) {
                shadowOf(activity.getApplication()).grantPermissions(permissions[i]);
            } else {
                shadowOf(activity.getApplication()).denyPermissions(permissions[i]);
                shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[i], true);
            }
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // As the system answers: a result for the activity's permission request, which also ends that request.
        Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
        return true;
    }

    @SuppressWarnings("deprecation")
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        PhoneCamera.addCameraInfo(id, info);
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo network(int type, int subtype, String typeName, String subtypeName, boolean connected) {
        // NetworkInfo's own constructor fails under Robolectric (its static state map is left out), and the
        // shadow's factory leaves the type names unset.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, subtype, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
        return info;
    }
}
